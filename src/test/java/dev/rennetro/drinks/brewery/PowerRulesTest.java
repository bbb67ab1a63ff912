/*
 * Checks the power arithmetic the power beers rest on: banked and stacked timers, the flight
 * ceiling, size changes and their fit, XP gain, lava, the keg and climbing.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PowerRulesTest {

    @Test
    void timersBankUpToTheirCapAndCountDownRoundingUp() {
        // The results fit a bank capped at a percent of one dose. 50_000 plus 60_000 is held to
        // 150% of 60_000, giving 90_000. A 50% cap still grants one full dose, and a start of
        // 100_000 past the old end simply adds 60_000.
        assertEquals(90_000, PowerRules.extend(0, 50_000, 60_000, 150));
        assertEquals(60_000, PowerRules.extend(0, 0, 60_000, 50));
        assertEquals(160_000, PowerRules.extend(100_000, 50_000, 60_000, 150));
        // Twenty thousand plus 10_000 is held to 25_000, and a cap below one dose still gives the
        // dose.
        assertEquals(25_000, PowerRules.stack(0, 20_000, 10_000, 25_000));
        assertEquals(10_000, PowerRules.stack(0, 0, 10_000, 5_000));
        // 1001 ms rounds up to 2 seconds, so the countdown fires at 5000 ms but not at 5001, which
        // rounds up to 6.
        assertEquals(2, PowerRules.secondsLeft(0, 1001));
        assertEquals(0, PowerRules.secondsLeft(10, 10));
        assertTrue(PowerRules.countdown(0, 5000, 5));
        assertFalse(PowerRules.countdown(0, 5001, 5));
    }

    @Test
    void ceilingPushAndSizeChangesFollowTheRoomLeft() {
        assertEquals(Double.POSITIVE_INFINITY, PowerRules.heightAboveGround(70, Double.NaN));
        assertEquals(0, PowerRules.pushDown(10, 10));
        // There is no push at the ceiling and a push above it, and the fixed -1.5 applies when no
        // ground was found.
        assertEquals(-0.85, PowerRules.pushDown(13, 10), 1e-9);
        assertEquals(-1.5, PowerRules.pushDown(Double.POSITIVE_INFINITY, 10));
        assertEquals(2.0, PowerRules.giantScale(300));
        assertEquals(0.25, PowerRules.tinyScale(10));
        assertEquals(0, PowerRules.headroom(65, 64));
        // Shrinking needs no room; growing from 1 to 2 waits at 3.59 of headroom and applies with
        // headroom(64, 67.6).
        assertEquals(PowerRules.SizeStep.APPLY, PowerRules.resize(2.0, 1.0, 0));
        assertEquals(PowerRules.SizeStep.WAIT, PowerRules.resize(1.0, 2.0, 3.59));
        assertEquals(PowerRules.SizeStep.APPLY, PowerRules.resize(1.0, 2.0, PowerRules.headroom(64, 67.6)));
    }

    @Test
    void xpLavaKegAndClimbing() {
        assertEquals(150, PowerRules.xpPercent(3, 100, 200));
        assertEquals(100, PowerRules.xpPercent(1, 50, 200));
        assertEquals(150, PowerRules.xpPercent(5, 150, 120));
        // 7 at 150% is 10.5, and the roll decides the half: 0.4 gives 11 and 0.6 gives 10. At 50%
        // the base 7 stays.
        assertEquals(11, PowerRules.xpGain(7, 150, 0.4));
        assertEquals(10, PowerRules.xpGain(7, 150, 0.6));
        assertEquals(7, PowerRules.xpGain(7, 50, 0.0));
        assertFalse(PowerRules.lavaIgnites(4.0));
        assertTrue(PowerRules.lavaSpares(10, 6));
        assertFalse(PowerRules.lavaSpares(10, 5.9));
        assertEquals(10_000, PowerRules.nextLava(0, 20, 10, 0));
        // The bounds work in either order: a roll of 0 gives 10 seconds, and a roll of 1.0 gives
        // 20_999 ms.
        assertEquals(20_999, PowerRules.nextLava(0, 10, 20, 1.0));
        assertTrue(PowerRules.kegHurts(true, true, false));
        assertFalse(PowerRules.kegHurts(false, true, true));
        assertTrue(PowerRules.kegHurts(false, false, true));
        assertEquals(PowerRules.Climb.FALL, PowerRules.climb(false, true, true, false));
        assertEquals(PowerRules.Climb.HOLD, PowerRules.climb(true, false, true, false));
        assertEquals(PowerRules.Climb.FALL, PowerRules.climb(true, false, false, false));
        assertEquals(PowerRules.Climb.HOLD, PowerRules.climb(true, true, false, true));
        assertEquals(PowerRules.Climb.CLIMB, PowerRules.climb(true, true, false, false));
    }
}
