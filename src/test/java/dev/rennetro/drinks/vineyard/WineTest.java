/*
 * Checks the wine rules the cellar and drinking jobs rest on: cellar time, a sip's durations, cooldown
 * and defect, the tasting state carried between sips, tipsiness and its wear-off, pairings, the
 * effect numbers and names.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WineTest {
    private static final VineyardSettings S = VineyardSettings.defaults();
    /**
     * One hour in milliseconds (60 × 60 × 1000), so cellar times read as multiples of hours.
     */
    private static final long H = 3_600_000L;

    @Test
    void cellarTimeAndSipDurationsCooldownsAndDefects() {
        assertEquals(Vintage.Age.YOUNG, Vintage.age(Vintage.DAY_MS, S));
        assertEquals(H, Vintage.aged(H, 5 * H, 4 * H, true, S));
        assertEquals(4 * H, Vintage.aged(-H, 0, 4 * H, false, S));
        assertEquals(216, Sips.seconds(3, Terroir.ROCKY, Vintage.Age.GREAT, 0.5, S));
        assertEquals(600, Sips.seconds(5, Terroir.AMPLE, Vintage.Age.GREAT, 2.0, S));
        assertEquals(0, Sips.defectSeconds(300, null, Vintage.Age.GREAT));
        assertEquals(27, Sips.defectSeconds(108, Terroir.MINERAL, Vintage.Age.GOOD));
        // With a previous time of -1, a sip is ready at time 0.
        assertTrue(Sips.ready(-1, 0, S));
        // Together with the next line this pins the default cooldown edge: from 1000 ms, 5999 is
        // one millisecond short and exactly 6000 is ready.
        assertEquals(1, Sips.waitMs(1000, 5999, S));
        assertTrue(Sips.ready(1000, 6000, S));
        // For CHALK the answer flips between 19 and 20 in the second argument of the fixed cycle;
        // with CLASSIC and no cycle at all, a sip still consumes.
        assertFalse(Sips.consumes(Terroir.CHALK, VineCycleTest.fixed(0, 19)));
        assertTrue(Sips.consumes(Terroir.CHALK, VineCycleTest.fixed(0, 20)));
        assertTrue(Sips.consumes(Terroir.CLASSIC, null));
        assertEquals(3, Sips.left(9, true));
        assertEquals(new Sips.Wear(4, 3), Sips.wear(0));
    }

    @Test
    void tastingCarriesTheTierAndDefectOnlyWhileTheyRun() {
        Tasting.Sip first = Tasting.sip(null, WineKind.RED, Terroir.ROCKY, 3, null, false, false, 0, S);
        assertEquals(144, first.seconds());
        assertEquals(1.3, first.after().strength());
        // At 144_000 ms the first sip's 144 seconds have just run out, so the earlier tier no
        // longer carries over: tier drops to 1 and nothing counts as replaced.
        Tasting.Sip expired = Tasting.sip(first.after(), WineKind.RED, null, 3, null, false, false, 144_000, S);
        assertEquals(1, expired.tier());
        assertFalse(expired.replaced());
        // With both flags set, the defect from this sip lasts 360 seconds.
        Tasting.Sip last = Tasting.sip(expired.after(), WineKind.RED, null, 3, null, true, true, 150_000, S);
        assertEquals(360, last.defectSeconds());
        Tasting.Sip white = Tasting.sip(last.after(), WineKind.WHITE, null, 3, null, false, false, 200_000, S);
        // The white sip at 200_000 ms still carries SLOWNESS at 509_999 ms.
        assertEquals(WineKind.Defect.SLOWNESS, white.after().defect(509_999));
        // The white sip's 240 seconds end at 440_000 ms; at 1001 ms before that, 1.001 seconds
        // remain and the count reads 2, so partial seconds round up.
        assertEquals(2, white.after().secondsLeft(200_000 + 240_000 - 1001));
        Tasting later = Tasting.sip(white.after(), WineKind.WHITE, null, 3, null, false, false, 600_000, S).after();
        // A sip at 600_000 ms leaves no defect, and the tasting is idle 240 seconds after it.
        assertNull(later.defectOf());
        assertTrue(later.idle(600_000 + 240_000));
        assertEquals(new WineKind.Effect(0, 0), Tasting.none().effect());
    }

    @Test
    void tipsinessWearsOffByFullStepsAndSwaysOnlyWhenOn() {
        // The first lookup returns 10 for the decay key, the second turns sway on, and every other
        // key keeps its default; the third lookup returns null for every key.
        VineyardSettings s = VineyardSettings.read((k, d) -> k.equals(VineyardSettings.TIPSY_DECAY_KEY) ? 10 : d,
                (k, d) -> k.equals(VineyardSettings.TIPSY_SWAY_KEY) || d, k -> null);
        long min = 60_000;
        Tipsy five = new Tipsy(5, 0);
        // With decay 10, 25 minutes hold two full 10-minute steps, so 5 drops to 3 and the stamp
        // moves only to 20 minutes, keeping the 5 leftover minutes toward the next step.
        assertEquals(new Tipsy(3, 20 * min), five.at(25 * min, s));
        assertEquals(new Tipsy(0, 60 * min), five.at(60 * min, s));
        // A time before the stamp leaves the state unchanged.
        assertEquals(five, five.at(-min, s));
        // A sip first wears off to 3 at 25 minutes, then adds one, giving 4 stamped at 20 minutes.
        assertEquals(new Tipsy(4, 20 * min), five.sip(25 * min, s));
        assertEquals(new Tipsy(1, 7), Tipsy.sober().sip(7, s));
        // From 5, three 10-minute steps reach 2, which the next assert shows is no longer tipsy;
        // that gives 30 minutes from 0, and 5 minutes left at 25.
        assertEquals(30 * min, five.msStillTipsy(0, s));
        assertEquals(5 * min, five.msStillTipsy(25 * min, s));
        assertEquals(0, new Tipsy(2, 0).msStillTipsy(0, s));
        // Sway is on in these settings: 1.5 with -1 as the second argument at time 0, and 0 for
        // the pair 1000 and 3999.
        assertEquals(1.5, Tipsy.sway(20, -1, 0, s), 1e-9);
        assertEquals(0, Tipsy.sway(20, 1000, 3999, s));
        assertEquals(0, Tipsy.sway(20, -1, 0, S));
        // Courage is 1.2 at exactly 6, and falls back to 1.0 just above 6 or when the second
        // argument is 0.
        assertEquals(1.2, Tipsy.courage(6, 20, true));
        assertEquals(1.0, Tipsy.courage(6.1, 20, true));
        assertEquals(1.0, Tipsy.courage(6, 0, true));
    }

    @Test
    void pairingsEffectNumbersAndNames() {
        // Pairing ignores surrounding spaces and letter case in the food name.
        assertTrue(Pairings.pairs(WineKind.RED, " cooked_beef ", S));
        // Pairing holds from the sip at 1000 ms through 61_000 ms inclusive, not one millisecond
        // later, not before the sip, and not with -1 as the sip time.
        assertTrue(Pairings.paired(WineKind.RED, "COOKED_BEEF", 1000, 61_000, S));
        assertFalse(Pairings.paired(WineKind.RED, "COOKED_BEEF", 1000, 61_001, S));
        assertFalse(Pairings.paired(WineKind.RED, "COOKED_BEEF", 1000, 999, S));
        assertFalse(Pairings.paired(WineKind.RED, "COOKED_BEEF", -1, 0, S));
        assertEquals(0, WineRules.knockbackFactor(new WineKind.Effect(150, 0)));
        // Raisin cases: (10, 11) gives 11, (19, 40) gives 20, and (10, 8) gives 8.
        assertEquals(11, WineRules.queasyLevel(10, 11, WineKind.RAISIN));
        assertEquals(20, WineRules.queasyLevel(19, 40, WineKind.RAISIN));
        assertEquals(8, WineRules.queasyLevel(10, 8, WineKind.RAISIN));
        assertEquals(1000, WineRules.wetBurnMs(WineKind.WHITE));
        // ICE with CLASSIC and RED with EMBER both have no pattern key.
        assertNull(WineName.patternKey(WineKind.ICE, Terroir.CLASSIC));
        assertNull(WineName.patternKey(WineKind.RED, Terroir.EMBER));
    }
}
