/*
 * Checks the drunkenness rules the drinkers' jobs rest on: Drunkenness' decay clock and the
 * hangover owed once at the next dawn, and DrunkRules' tiers, push, sleep and drop checks, misses and
 * slurred chat.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;

import org.junit.jupiter.api.Test;

class DrunkRulesTest {

    @Test
    void levelsDecayByFullStepsAndTheHangoverFallsDueOnceAtTheNextDawn() {
        // Two drinks 500 ms apart with a 1000 ms step give level 2; decaying to 1500 removes only
        // one full step.
        Drunkenness d = new Drunkenness();
        d.drink(0, 1000, 30_000, 3);
        d.drink(500, 1000, 30_000, 3);
        d.decay(1500, 1000);
        assertEquals(1, d.level());
        // The part-served step is kept: sober at 2000, not 2500.
        assertEquals(500, d.msUntilSober(1500, 1000));
        // A clock that went backwards takes nothing off.
        d.decay(0, 1000);
        assertEquals(1, d.level());
        d.drink(1600, 1000, 30_000, 3);
        d.drink(1700, 1000, 30_000, 3);
        assertEquals(3, d.level());
        // With dawn due at 48_000, the hangover is taken exactly then and only once.
        assertFalse(d.takeHangover(47_999));
        assertTrue(d.takeHangover(48_000));
        assertFalse(d.takeHangover(48_001));
        d.advance(3000);
        d.decay(1700, 1000);
        // Once both the level is 0 and the hangover is taken, the state can be forgotten.
        assertEquals(0, d.level());
        assertTrue(d.forgettable());

        // At dawn itself the hangover waits for the next one.
        Drunkenness e = new Drunkenness();
        e.drink(0, 1000, 24_000, 1);
        assertFalse(e.forgettable());
        assertFalse(e.takeHangover(47_999));
        assertTrue(e.takeHangover(48_000));
    }

    @Test
    void tiersAllowDriftPushesNapsDropsAndMisses() {
        // The defaults start tipsy at 2, merry at 5, toasted at 6 and drunk at 9.
        DrunkRules.Thresholds t = DrunkRules.Thresholds.defaults();
        assertEquals(DrunkRules.Tier.SOBER, DrunkRules.tier(1, t));
        assertEquals(DrunkRules.Tier.TIPSY, DrunkRules.tier(2, t));
        assertEquals(DrunkRules.Tier.MERRY, DrunkRules.tier(5, t));
        assertEquals(DrunkRules.Tier.TOASTED, DrunkRules.tier(6, t));
        assertEquals(DrunkRules.Tier.DRUNK, DrunkRules.tier(9, t));
        assertEquals(DrunkRules.Tier.WASTED, DrunkRules.tier(99, t));
        // Even with all-zero thresholds, a negative level stays sober.
        assertEquals(DrunkRules.Tier.SOBER, DrunkRules.tier(-1, new DrunkRules.Thresholds(0, 0, 0, 0, 0)));
        assertEquals(0.1, DrunkRules.drift(DrunkRules.Tier.MERRY));
        assertTrue(DrunkRules.pushAllowed(2, false));
        assertFalse(DrunkRules.pushAllowed(3, false));
        assertFalse(DrunkRules.pushAllowed(1, true));
        assertFalse(DrunkRules.sleepAllowed(true, false, true));
        assertTrue(DrunkRules.dropAllowed(true, 1, false));
        assertFalse(DrunkRules.dropAllowed(true, 2, false));
        // The last argument is the roll: merry never misses, and toasted at 100 percent misses
        // below 0.5 but not at 0.5.
        assertFalse(DrunkRules.misses(DrunkRules.Tier.MERRY, 100, 0.0));
        assertTrue(DrunkRules.misses(DrunkRules.Tier.TOASTED, 100, 0.49));
        assertFalse(DrunkRules.misses(DrunkRules.Tier.TOASTED, 100, 0.5));
        assertTrue(DrunkRules.misses(DrunkRules.Tier.WASTED, 60, 0.89));
    }

    @Test
    void slurringSwapsTwoDifferentLettersInWordsOfThreeOrMore() {
        // Always returning 0 makes the swaps deterministic.
        Random always = new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
        // "hello" swaps its first two letters; "to" is too short; "aaa" has no two different
        // letters; "Aab" skips the equal pair and swaps a and b; "don't" becomes "odn't".
        assertEquals("ehllo to aaa, Aba odn't", DrunkRules.garble("hello to aaa, Aab don't", always));
        assertEquals("", DrunkRules.garble("", always));
    }
}
