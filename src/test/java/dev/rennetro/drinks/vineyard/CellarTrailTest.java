/*
 * Checks the geometry and trackers the cellar and wine-effect jobs rest on: where bottle slots and
 * panels sit on each face of a shelf, the ice wine's frost trail, and the white wine's stillness.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Positions are checked against exact fractions, with a tolerance of 1e-9 where doubles are
 * compared.
 */
class CellarTrailTest {

    @Test
    void slotsSitTopLeftFirstAsSeenFromOutsideOnEveryFace() {
        // Slot 0 on the north face sits at the high x edge, which is top-left seen from outside,
        // and 0.02 outside the block.
        assertArrayEquals(new double[] {0.84375, 0.75, -0.02}, CellarGeometry.position("north", 0), 1e-9);
        assertArrayEquals(new double[] {1.02, 0.75, 0.15625}, CellarGeometry.position("east", 2), 1e-9);
        assertArrayEquals(new double[] {-0.02, 0.25, 0.15625}, CellarGeometry.position("west", 3), 1e-9);
        // Slot 6 is past the last slot, and a null face also gives null.
        assertNull(CellarGeometry.position("north", 6));
        assertNull(CellarGeometry.position(null, 0));
        assertEquals(new CellarGeometry.Pose(0.3125, -0.25, 0.52, 0), CellarGeometry.bottle("south", 5));
        // North mirrors south in x and z, and east swaps the axes and turns by 90.
        assertEquals(new CellarGeometry.Pose(-0.3125, -0.25, -0.52, 0), CellarGeometry.bottle("north", 5));
        assertEquals(new CellarGeometry.Pose(0.52, -0.25, -0.3125, 90), CellarGeometry.bottle("east", 5));
        assertEquals(new CellarGeometry.Pose(-0.51, 0, 0, 90), CellarGeometry.panel("west"));
        assertEquals(0.49, CellarGeometry.from(CellarGeometry.panel("north"), "north").tz(), 1e-9);
        // "down" is not a shelf face, so no pose is mapped back.
        assertNull(CellarGeometry.from(CellarGeometry.panel("north"), "down"));
        assertArrayEquals(new double[] {0, 0, 1, -90}, CellarGeometry.layDown("east"));
    }

    @Test
    void frostTrailLaysOnePointPerNewBlockMeltsAndKeepsTheNewestForty() {
        FrostTrail trail = new FrostTrail();
        assertTrue(trail.step("w", -0.5, 64.2, 3.9, 0, 1000));
        // x and z are snapped to the block centre (3.9 becomes 3.5, and −0.5 stays), while y is
        // kept as given.
        assertEquals(new FrostTrail.Point("w", -0.5, 64.2, 3.5, 1000), trail.points().get(0));
        // A step within the same block lays nothing; the same coordinates in another world do lay
        // a point.
        assertFalse(trail.step("w", -0.1, 64.5, 3.2, 10, 1000));
        assertTrue(trail.step("x", -0.1, 64.5, 3.2, 10, 1000));
        // A zero last argument lays nothing.
        assertFalse(trail.step("w", 5, 66, 5, 20, 0));
        assertFalse(trail.step("w", 5.5, 66, 5.5, 30, 1000));
        // The expected answers fit a reach of 1.5 above the point: 64.2 + 1.5 = 65.7 touches and
        // 65.8 misses. x 0.6 is 1.1 from −0.5 and misses.
        assertTrue(trail.touches("w", 0.2, 65.7, 3.5));
        assertFalse(trail.touches("w", 0.2, 65.8, 3.5));
        assertFalse(trail.touches("w", 0.6, 64, 3.5));
        assertArrayEquals(new double[] {-1.5, 62.7, 2.5, 0.5, 66.5, 4.5}, trail.bounds(), 1e-9);
        // Points laid at 0 and 10 with a 1000 life have all melted by 1010.
        trail.melt(1010);
        assertTrue(trail.isEmpty());
        assertNull(trail.bounds());
        trail.clear();
        assertTrue(trail.step("w", 5.5, 66, 5.5, 40, 1000));
        for (int x = 0; x < 45; x++) trail.step("w", 10 + x, 64, 0, 50, 1000);
        assertEquals(40, trail.points().size());
        // The 46 points drop their oldest 6 (the 5.5 point and x 10 to 14), so the first left is x
        // 15, snapped to 15.5.
        assertEquals(15.5, trail.points().get(0).x());
    }

    @Test
    void stillnessNeedsASneakHeldInOneSpotForASecondAndAHalf() {
        Stillness still = new Stillness();
        // The hold starts at 0, and a 0.1 drift still counts as the same spot, so it succeeds at
        // exactly 1500.
        assertFalse(still.update(true, "w", 0, 64, 0, 0));
        assertFalse(still.update(true, "w", 0.1, 64, 0, 1499));
        assertTrue(still.update(true, "w", 0.1, 64, 0, 1500));
        // Drift is measured from the anchor, so small steps add up.
        assertFalse(still.update(true, "w", 0.2, 64, 0, 1600));
        // The 0.2 drift re-anchors at 1600, so stillness returns only at 1600 + 1500 = 3100.
        assertFalse(still.update(true, "w", 0.2, 64, 0, 3000));
        assertTrue(still.update(true, "w", 0.2, 64, 0, 3100));
        // A change of world or letting go of sneak resets the hold, so 5100 is too soon.
        assertFalse(still.update(true, "x", 0.2, 64, 0, 3200));
        assertFalse(still.update(false, "x", 0.2, 64, 0, 5000));
        assertFalse(still.update(true, "x", 0.2, 64, 0, 5100));
    }
}
