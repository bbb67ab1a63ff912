/*
 * Checks the brewing arithmetic the cauldron and barrel jobs rest on: BrewRules' quality caps,
 * blockers, round cost, stacking, blends and text bars, and a Cask's fermenting and ageing clock,
 * blending pours and draws.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.rennetro.drinks.support.DrinkOrigin;

import org.junit.jupiter.api.Test;

class BrewRulesTest {

    @Test
    void qualityIsCappedByGreensYeastAndBlueFire() {
        // The cases expect caps on quality: 9 comes back as 4, and 0 with no yeast comes back as
        // 1.
        assertEquals(4, BrewRules.quality(9, true));
        assertEquals(1, BrewRules.quality(0, false));
        assertEquals(3, BrewRules.quality(3, true, false, 2));
        // The last argument decides the cap: 9 leaves the quality at 3, and 0 pulls it down to 1.
        assertEquals(3, BrewRules.quality(3, false, false, 9));
        assertEquals(1, BrewRules.quality(3, false, false, 0));
        assertTrue(BrewRules.grandCru(true, 7));
    }

    @Test
    void blockersComeInCheckOrderAndAromasMustReachWhatABrewTakes() {
        // Each case supplies what the one before it lacked, so the blockers are expected in the
        // order fire, water, malt, sugar, aroma.
        assertEquals(BrewRules.Blocker.NO_FIRE, BrewRules.blocker(false, false, 0, 0, 0, false));
        assertEquals(BrewRules.Blocker.NO_WATER, BrewRules.blocker(true, false, 0, 0, 0, false));
        assertEquals(BrewRules.Blocker.NO_MALT, BrewRules.blocker(true, true, 2, 0, 0, false));
        assertEquals(BrewRules.Blocker.NO_SUGAR, BrewRules.blocker(true, true, 3, 0, 0, false));
        assertEquals(BrewRules.Blocker.NO_AROMA, BrewRules.blocker(true, true, 3, 1, 0, false));
        assertEquals(BrewRules.Blocker.READY, BrewRules.blocker(true, true, 3, 1, 0, true));
        // An absent aroma is skipped; one that does not stack needs only one.
        assertTrue(BrewRules.aromasEnough(new int[] {0, 1}, new int[] {64, 1}, 4));
        assertFalse(BrewRules.aromasEnough(new int[] {2}, new int[] {64}, 4));
        // A requirement of 0 is met by any aroma amount.
        assertTrue(BrewRules.aromasEnough(new int[] {1}, new int[] {64}, 0));
    }

    @Test
    void roundsStacksBlendsAndBars() {
        assertEquals(3, BrewRules.roundCost(5, 3));
        // A negative round count costs nothing, and a cost of 0 still charges 1.
        assertEquals(0, BrewRules.roundCost(-2, 3));
        assertEquals(1, BrewRules.roundCost(2, 0));
        assertEquals(240, BrewRules.stackTicks(100, 0, 200, 0, 240));
        // Changing the second argument from 0 to 1 drops the result from 240 to 200.
        assertEquals(200, BrewRules.stackTicks(100, 1, 200, 0, 240));
        assertEquals(200, BrewRules.stackTicks(100, 0, 200, 0, 50));
        assertEquals(4, BrewRules.blend(2, 3, 2, 4));
        assertEquals(4, BrewRules.blend(0, 3, -1, 4));
        // 60 raised by 25 % gives 75; a negative bonus leaves 60 as it is.
        assertEquals(75, BrewRules.bonus(60, 25));
        assertEquals(60, BrewRules.bonus(60, -10));
        // Either order of the bounds gives the midpoint 30 at 0.5.
        assertEquals(30, BrewRules.stirTicks(20, 40, 0.5));
        assertEquals(30, BrewRules.stirTicks(40, 20, 0.5));
        assertEquals(0, BrewRules.tapYaw(170));
        // 1000 divided by 2.5 gives 400.
        assertEquals(400, BrewRules.scaled(1000, 2.5));
        // 0.55 of 10 cells fills 5. A value above 1 fills every cell and prints 100 %.
        assertEquals("■■■■■□□□□□ 55 %", BrewRules.gauge(0.55, 10));
        assertEquals("■■ 100 %", BrewRules.gauge(1.5, 2));
        // Three gold stars then two grey ones, five in all, as & colour codes.
        assertEquals("&6★★★&8★★", BrewRules.starBar(3));
        assertTrue(BrewRules.coolCellar(0, false));
        assertFalse(BrewRules.coolCellar(5, false));
        assertTrue(BrewRules.coolCellar(5, true));
        assertFalse(BrewRules.mayUse(false, false, null, null));
        assertEquals("BUCKET", BrewRules.leftover("LAVA_BUCKET"));
    }

    @Test
    void caskFermentsAgesBlendsAndEmpties() {
        Cask cask = new Cask("APPLE", 3, 6, "alice", 0, 0);
        // One millisecond before fermentation ends the cask is still fermenting with 1 ms left. At
        // the end it turns READY with the 2000 ms of ageing to go.
        assertEquals(Cask.Phase.FERMENTING, cask.phase(999, 1000, 2000));
        assertEquals(1, cask.remaining(999, 1000, 2000));
        assertEquals(Cask.Phase.READY, cask.phase(1000, 1000, 2000));
        assertEquals(2000, cask.remaining(1000, 1000, 2000));
        assertEquals(Cask.Phase.AGED, cask.phase(3000, 1000, 2000));
        assertEquals(4, cask.quality(3000, 1000, 2000));

        // Room is 0 for a different brew, and 16 less the 6 mugs held for the same one.
        assertEquals(0, cask.room("WHEAT", 16));
        assertEquals(10, cask.room("APPLE", 16));
        // Blending 2 mugs of 4 into 6 of 3 gives (18 + 8) / 8 = 3.25, expected as 3.
        assertEquals(3, cask.blendPreview(2, 4));
        // A pour of 0 mugs changes nothing, leaving 6.
        cask.pour("APPLE", 4, 0, "bob", 5000, 20, DrinkOrigin.GENERATOR);
        assertEquals(6, cask.mugs());
        cask.pour("APPLE", 4, 2, "bob", 5000, 20, DrinkOrigin.BOUGHT);
        assertEquals(3, cask.brewedQuality());
        assertEquals(8, cask.mugs());
        assertEquals(5, cask.boost());
        assertEquals(DrinkOrigin.BOUGHT, cask.origin());
        // A top-up keeps the first brewer but takes the later pour's origin.
        assertEquals("alice", cask.brewer());
        // A pour restarts fermentation.
        assertEquals(Cask.Phase.FERMENTING, cask.phase(5500, 1000, 2000));
        cask.skip(5500, 1000, 2000);
        assertEquals(Cask.Phase.AGED, cask.phase(5500, 1000, 2000));

        // Asking for 10 mugs draws only the 8 there are.
        assertEquals(8, cask.draw(10));
        assertTrue(cask.empty());
        // An empty cask reports origin 0.
        assertEquals(0, cask.origin());
        // The empty cask expects 5, not 7, for one mug of 7.
        assertEquals(5, cask.blendPreview(1, 7));
        // A pour into an empty cask takes its brewer, time and origin afresh.
        cask.pour("WHEAT", 2, 3, "bob", 7000, 0, DrinkOrigin.GENERATOR);
        assertEquals("bob", cask.brewer());
        assertEquals(7000, cask.filledAt());
        assertEquals(DrinkOrigin.GENERATOR, cask.origin());
    }
}
