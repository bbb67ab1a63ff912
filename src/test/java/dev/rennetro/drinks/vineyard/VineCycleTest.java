/*
 * Checks the growing rules the planting and harvesting jobs rest on: a bunch's stages and regrowth,
 * the fence column and its soil, the vat's permission, fill level and loading, and the terroirs
 * a batch of grapes shares.
 */
package dev.rennetro.drinks.vineyard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class VineCycleTest {

    /** A Random whose doubles are always d and whose ints are always i. */
    static Random fixed(double d, int i) {
        // Only nextDouble() and nextInt(int) are fixed, and the bound is ignored; every other draw
        // still comes from a real generator.
        return new Random() {
            @Override
            public double nextDouble() {
                return d;
            }

            @Override
            public int nextInt(int bound) {
                return i;
            }
        };
    }

    @Test
    void bunchesRipenDryFallAndRegrowFromWhereTheyFell() {
        // From birth at 0, spans of 600 000, 300 000 and 200 000 ms put ripeness at 600 000,
        // raisins at 900 000 and the fall at their sum, 1 100 000, because this bunch dries.
        VineCycle.Bunch drying = new VineCycle.Bunch(0, 600_000, 300_000, 200_000, true);
        assertEquals(1_100_000, drying.fallsAt());
        assertEquals(VineCycle.Stage.RIPE, drying.stage(600_000));
        assertEquals(VineCycle.Stage.RAISIN, drying.stage(900_000));
        assertEquals(VineCycle.Stage.FALLEN, drying.stage(1_100_000));
        // Without drying there is no raisin span, so the same bunch has already fallen at 900 000.
        assertEquals(VineCycle.Stage.FALLEN, new VineCycle.Bunch(0, 600_000, 300_000, 200_000, false).stage(900_000));
        assertNull(VineCycle.harvest(VineCycle.Stage.FALLEN));

        // Only the ripen setting reads as 10; every other number keeps its default and no list is
        // set.
        VineyardSettings s = VineyardSettings.read((k, d) -> k.equals(VineyardSettings.RIPEN_KEY) ? 10 : d, (k, d) -> d, k -> null);
        // Fixed draws of 0.75 and 34 make the result exact: birth at 5, 462 000 ms green, then
        // ripe and raisin spans of 20 and 10 minutes.
        VineCycle.Bunch solar = VineCycle.fresh(5, Terroir.SOLAR, s, fixed(0.75, 34));
        assertEquals(new VineCycle.Bunch(5, 462_000, 20 * 60_000, 10 * 60_000, true), solar);
        assertFalse(VineCycle.fresh(5, null, s, fixed(0.0, 35)).dries());

        // Without drying this bunch falls at 1000 + 1000 = 2000, so asked for at 2500 it is
        // replaced by one born at 2000, when it fell, not at 2500.
        VineCycle.Bunch regrown = VineCycle.current(new VineCycle.Bunch(0, 1000, 1000, 1000, false), 2500, null, s, fixed(0.5, 99));
        assertEquals(2000, regrown.bornAt());
        // Even a hundred days past the first fall, current hands back a bunch that has not fallen
        // at that instant.
        VineCycle.Bunch late = VineCycle.current(drying, 100L * Vintage.DAY_MS, null, s, fixed(0.5, 99));
        assertTrue(late.stage(100L * Vintage.DAY_MS) != VineCycle.Stage.FALLEN);
    }

    @Test
    void columnsAreMeasuredBoundedAndSortedBySoil() {
        Terroir.Table table = Terroir.Table.defaults();
        // The clicked y 66 sits mid-run, so the walk goes both ways to base 65 and height 3; the
        // soil is read at 64, and lower-case dirt still maps to CLASSIC.
        VineColumn.Result ok = VineColumn.find(66, y -> y >= 65 && y <= 67, y -> y == 64 ? "dirt" : "AIR", 3, table);
        assertEquals(new VineColumn.Result(VineColumn.Outcome.OK, 65, 3, Terroir.CLASSIC, "dirt"), ok);
        // An endless run of fences is walked only so far each way.
        assertEquals(9, VineColumn.find(0, y -> true, y -> "DIRT", 3, table).height());
        // Too tall is judged before the soil, and a max of 0 refuses every column.
        assertEquals(new VineColumn.Result(VineColumn.Outcome.TOO_TALL, 65, 1, null, "GLASS"),
                VineColumn.find(65, y -> y == 65, y -> "GLASS", 0, table));
    }

    @Test
    void vatsAdmitTheirTownFillByLevelsAndLoadWithinRoom() {
        assertFalse(VineRules.mayUse(false, false, null, null));
        // Levels top out at 6: 5 of 16 gives 2, while 20 of 16 and a capacity of 0 both give 6.
        assertEquals(2, VineRules.pressLevel(5, 16));
        assertEquals(6, VineRules.pressLevel(20, 16));
        assertEquals(6, VineRules.pressLevel(1, 0));
        // Only the 2 free places of 16 are filled from 10; with the flag false one grape goes in;
        // a load already past capacity gets 0, not a negative count.
        assertEquals(2, VineRules.toLoad(10, 14, 16, true));
        assertEquals(1, VineRules.toLoad(10, 0, 16, false));
        assertEquals(0, VineRules.toLoad(5, 20, 16, true));
        Grapes.Grape red = new Grapes.Grape(VineCycle.Variety.RED, VineCycle.Maturity.RIPE, Terroir.CLASSIC, 0, "a");
        Grapes.Grape white = new Grapes.Grape(VineCycle.Variety.WHITE, VineCycle.Maturity.RIPE, Terroir.CLASSIC, 0, "a");
        List<Grapes.Grape> load = List.of(red, white, red, white, red);
        // Three reds beat two whites, so the best count is 3, which meets a minimum of 3 but not
        // 4.
        assertEquals(3, VineRules.bestVariety(load));
        assertTrue(VineRules.mayTread(load, 3));
        assertFalse(VineRules.mayTread(load, 4));
    }

    @Test
    void terroirsResolveAndTheMajorityNeedsNoTie() {
        assertEquals(Terroir.ROCKY, Terroir.byId(" Rocky "));
        // A winner needs more votes than any other terroir, so a 2-2 tie gives BLEND.
        assertEquals(Terroir.ROCKY, Terroir.majority(List.of(Terroir.CLASSIC, Terroir.AMPLE, Terroir.ROCKY, Terroir.ROCKY)));
        assertEquals(Terroir.BLEND, Terroir.majority(List.of(Terroir.ROCKY, Terroir.ROCKY, Terroir.CLASSIC, Terroir.CLASSIC)));
        assertEquals(Terroir.CLASSIC, Terroir.majority(List.of(Terroir.CLASSIC, Terroir.CLASSIC, Terroir.ROCKY)));
        // Arrays.asList because List.of rejects null elements; the null is not counted, leaving
        // SOLAR.
        assertEquals(Terroir.SOLAR, Terroir.majority(Arrays.asList(null, Terroir.SOLAR)));
    }
}
