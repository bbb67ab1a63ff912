/*
 * Checks the vodka rules the shot and gift jobs rest on: batch sizing, bottle wear, prank stacking,
 * the order of gift refusals and the gift cooldown, and the journal's known/tasted rule and its
 * saved maps.
 */
package dev.rennetro.drinks.brewery.vodka;

import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.COOLDOWN;
import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.EMPTY;
import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.IN_COMBAT;
import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.OK;
import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.SELF;
import static dev.rennetro.drinks.brewery.vodka.VodkaRules.GiveCheck.SPECTATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each rule is a static check fed plain numbers, so no server is needed.
 */
class VodkaRulesTest {
    private static final VodkaSettings S = VodkaSettings.defaults();
    /**
     * Fixed UUIDs make the keys of the saved maps predictable.
     */
    private static final UUID A = new UUID(0, 1);
    private static final UUID B = new UUID(0, 2);

    @Test
    void batchesWearAndPranksStayWithinTheirBounds() {
        // In both cases the second and third values add up to the input, 6 + 2 = 8 and 9 + 11 =
        // 20, with three per unit of the first value.
        assertEquals(new VodkaRules.Batch(2, 6, 2), VodkaRules.batch(8, S));
        assertEquals(new VodkaRules.Batch(3, 9, 11), VodkaRules.batch(20, S));
        assertEquals(new VodkaRules.Wear(6, 5), VodkaRules.wear(0, 6));
        assertEquals(new VodkaRules.Wear(1, 0), VodkaRules.wear(3, 0));
        // The expected values trace as 10 000 + 180 000, 10 000 + 45 000 and 0 + 45 000, with the
        // seconds arguments scaled by 1000.
        assertEquals(190_000, VodkaRules.stackPrank(10_000, 180_000, 45, 180));
        assertEquals(55_000, VodkaRules.stackPrank(10_000, 0, 45, 180));
        assertEquals(45_000, VodkaRules.stackPrank(0, 0, 45, 10));
        assertEquals(4, VodkaRules.drunkPerShot(VodkaRecipes.byId("nature"), S));
        assertEquals(2, VodkaRules.drunkPerShot(VodkaRecipes.byId("laugh"), S));
    }

    @Test
    void giftsAreRefusedInOrderAndWaitForTheRecipientsCooldown() {
        CombatTag combat = new CombatTag(5000);
        VodkaRules.GiveCooldown cooldown = new VodkaRules.GiveCooldown(3000);
        // The order of refusals is fixed: SELF wins even for a spectator, SPECTATOR beats EMPTY,
        // and EMPTY needs a zero count.
        assertEquals(SELF, VodkaRules.canGive(A, A, true, 0, combat, cooldown, 0));
        assertEquals(SPECTATOR, VodkaRules.canGive(A, B, true, 0, combat, cooldown, 0));
        assertEquals(EMPTY, VodkaRules.canGive(A, B, false, 0, combat, cooldown, 0));
        combat.tag(B, 1000);
        cooldown.given(B, 1000);
        // At 2500 the combat tag placed at 1000 with a 5000 span still holds, and it outranks the
        // cooldown.
        assertEquals(IN_COMBAT, VodkaRules.canGive(A, B, false, 1, combat, cooldown, 2500));
        // Passing null skips the combat check, leaving the cooldown to refuse.
        assertEquals(COOLDOWN, VodkaRules.canGive(A, B, false, 1, null, cooldown, 2500));
        // 1000 + 3000 − 2500 = 1500 left, and never below 0 once it has passed.
        assertEquals(1500, cooldown.remainingMillis(B, 2500));
        assertEquals(0, cooldown.remainingMillis(B, 4000));
        assertEquals(OK, VodkaRules.canGive(A, B, false, 1, null, null, 2500));
        combat.tag(A, 6000);
        // A tag on the giver also refuses: 7000 is within 6000 + 5000.
        assertEquals(IN_COMBAT, VodkaRules.canGive(A, B, false, 1, combat, cooldown, 7000));
        // A negative cooldown length is treated as no wait.
        assertEquals(0, new VodkaRules.GiveCooldown(-5).remainingMillis(B, 0));
    }

    @Test
    void journalKeepsKnownOverTastedAndReadsItsMapsBack() {
        VodkaJournal j = new VodkaJournal();
        assertTrue(j.taste(A, "laugh"));
        assertTrue(j.discover(A, "upside_down"));
        // Discovering a vodka that was only tasted counts as new and moves it to known; tasting a
        // known one afterwards returns false.
        assertTrue(j.discover(A, "laugh"));
        assertFalse(j.discover(A, "laugh"));
        assertFalse(j.taste(A, "laugh"));
        assertTrue(j.taste(A, "hiccup"));
        // Known vodkas are listed laugh first, though upside_down was discovered first. laugh no
        // longer appears under tasted.
        assertEquals(Map.of(A.toString(), List.of("laugh", "upside_down")), j.toMap());
        assertEquals(Map.of(A.toString(), List.of("hiccup")), j.tastedMap());
        VodkaJournal.Entry hiccup = j.book(A).get(2);
        assertEquals("brewery.vodka.name.hiccup", hiccup.titleKey());
        // An entry that was only tasted shows UNKNOWN in place of its aroma.
        assertEquals(VodkaJournal.UNKNOWN, hiccup.aroma());

        // The read-back drops the unknown id, the number, the non-UUID key and the non-list value,
        // and tasted laugh, already known, is dropped too.
        VodkaJournal back = VodkaJournal.fromMaps(Map.of(A.toString(), List.of("upside_down", "laugh", "nope", 5), "bad", List.of("pogo"),
                B.toString(), "pogo"), Map.of(A.toString(), List.of("laugh", "hiccup")));
        assertEquals(j.toMap(), back.toMap());
        assertEquals(j.tastedMap(), back.tastedMap());
        j.discover(B, "nature");
        // Once known, nature's missing aroma is shown by the dash character, not UNKNOWN.
        assertEquals("\u2014", j.book(B).get(0).aroma());
    }
}
