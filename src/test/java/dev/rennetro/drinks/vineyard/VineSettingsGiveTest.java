/*
 * Checks VineyardSettings' clamps, chained bounds and list fall-backs, which every vineyard job reads
 * its numbers through, and the /vin give parse branches the command job leaves out.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class VineSettingsGiveTest {

    @Test
    void settingsClampChainAndFallBack() {
        Map<String, Integer> ints = Map.of(VineyardSettings.YOUNG_DAYS_KEY, 5, VineyardSettings.GOOD_DAYS_KEY, 3,
                VineyardSettings.GREAT_DAYS_KEY, 2, VineyardSettings.PRESS_CAPACITY_KEY, 3,
                VineyardSettings.BEAT_TICKS_KEY, 1, VineyardSettings.COOL_CELLAR_KEY, 900);
        Map<String, List<?>> lists = Map.of(VineyardSettings.SECONDS_BY_STARS_KEY, List.of(10, 20, 30, 40, 150.9),
                VineyardSettings.terroirKey(Terroir.CHALK), Arrays.asList(" oak ", "", 3, null, "dirt"),
                VineyardSettings.terroirKey(Terroir.SOLAR), List.of(" "),
                VineyardSettings.pairingKey(WineKind.ICE), List.of(" Cookie "));
        // The integer reader answers null for max height and otherwise the map's value or the
        // default; no double is set.
        VineyardSettings s = VineyardSettings.read((k, d) -> k.equals(VineyardSettings.MAX_HEIGHT_KEY) ? null : ints.getOrDefault(k, d),
                (k, d) -> d, lists::get);
        // Each age step is raised to at least the one before, so 5, 3 and 2 become 5, 5 and 5.
        assertEquals(List.of(5, 5, 5), List.of(s.youngDays(), s.goodDays(), s.greatDays()));
        // The minimum grapes to tread is cut to the press capacity of 3, the beat is raised to 8
        // ticks, the null height ends as 1 and the cool cellar factor is capped at 3.
        assertEquals(3, s.pressMinGrapes());
        assertEquals(8, s.beatTicks());
        assertEquals(1, s.maxHeight());
        assertEquals(3.0, s.cellarFactor(true));
        assertEquals(1.0, s.cellarFactor(false));
        // Star indexes outside 1 to 5 clamp to the ends, and 150.9 is read as 150.
        assertEquals(10, s.secondsAt(0));
        assertEquals(150, s.secondsAt(7));
        // Chalk's list is trimmed and upper-cased, skips the blank and null entries, turns the
        // number 3 into the block name 3 and leaves dirt with CLASSIC; Solar's lone blank leaves
        // it with no blocks.
        assertEquals(Terroir.CHALK, s.terroirs().of("OAK"));
        assertEquals(Terroir.CHALK, s.terroirs().of("3"));
        assertTrue(s.terroirs().blocks(Terroir.SOLAR).isEmpty());
        assertEquals(Terroir.CLASSIC, s.terroirs().of("DIRT"));
        assertTrue(Pairings.pairs(WineKind.ICE, "COOKIE", s));
        assertEquals(1, s.bottles(1));
        assertEquals(2, s.bottles(5));
        assertEquals(0, s.bottles(0));
        // A list with four entries, a zero or a non-number is dropped whole for the defaults,
        // where stars count from 1, so 3 stars reads the third entry.
        for (List<?> bad : List.of(List.of(1, 2, 3, 4), List.of(1, 2, 0, 4, 5), List.of(1, 2, "3", 4, 5))) {
            VineyardSettings d = VineyardSettings.read((k, v) -> v, (k, v) -> v,
                    k -> k.equals(VineyardSettings.SECONDS_BY_STARS_KEY) ? bad : null);
            assertEquals(VineyardSettings.DEFAULT_SECONDS_BY_STARS.get(2), d.secondsAt(3), bad.toString());
        }
    }

    @Test
    void giveParsesTrimmedNumbersAndRefusesUnreadableOnes() {
        // Stars are trimmed before parsing; terroir and days default to CLASSIC and 0.
        assertEquals(new VineGive.Give(WineKind.RED, 4, Terroir.CLASSIC, 0), VineGive.parse(List.of("RED", " 4 ")).give());
        // A refused parse carries no give, only the message key and the offending argument.
        assertEquals(new VineGive.Parsed(null, "vineyard.cmd.bad-stars", "x"), VineGive.parse(List.of("red", "x")));
        assertEquals(new VineGive.Parsed(null, "vineyard.cmd.bad-days", "-1"), VineGive.parse(List.of("red", "3", "rocky", "-1")));
        // 3650 days is accepted at the top of the range, and a fifth argument is ignored.
        assertEquals(new VineGive.Give(WineKind.ICE, 1, Terroir.BLEND, 3650),
                VineGive.parse(List.of("ice", "1", "blend", "3650", "extra")).give());
    }
}
