/*
 * Measures the vertical run of fence posts through a clicked post and sorts it into OK, too tall,
 * or on soil without a terroir. The caller passes the world lookups as functions, so find reads no
 * world state itself. It walks down and then up, each walk capped, then checks height before
 * looking up the soil under the base.
 */
package dev.rennetro.drinks.vineyard;

import java.util.function.IntFunction;
import java.util.function.IntPredicate;

/**
 * Finds the column of fence posts standing above a soil block. Pure logic — the caller
 * supplies the world queries as functions.
 */
public final class VineColumn {

    private VineColumn() {
    }

    /** The outcome of a column check. */
    public enum Outcome {
        /** A valid column — the soil belongs to a known terroir. */
        OK,
        /** The column is higher than allowed. */
        TOO_TALL,
        /** The soil under the column belongs to no terroir. */
        NO_TERROIR
    }

    /**
     * A found column. {@code soil} is the material below its base.
     */
    public record Result(Outcome outcome, int baseY, int height, Terroir terroir, String soil) {
    }

    /**
     * Walks from a post to the ends of the column.
     *
     * @param clickedY  Y coordinate of the post
     * @param isFence   does a fence stand at {@code y} in this column?
     * @param materialAt material name at {@code y}
     * @param max       longest allowed column
     * @param table     terroir association
     */
    public static Result find(int clickedY, IntPredicate isFence, IntFunction<String> materialAt,
                              int max, Terroir.Table table) {
        // Bounded walk — no endless loop in long fence runs.
        int limit = Math.max(1, max) + 1;
        int base = clickedY;
        // The fence test runs before the step count, so the walk stops at the first non-fence
        // block or after limit moves, whichever comes first.
        for (int steps = 0; isFence.test(base - 1) && steps++ < limit; base--) {
            // walking downward
        }
        int top = clickedY;
        for (int steps = 0; isFence.test(top + 1) && steps++ < limit; top++) {
            // walking upward
        }
        int height = top - base + 1;
        // The soil is always read one block below the base, even for a column that is too tall.
        String soil = materialAt.apply(base - 1);
        // Height is checked before the terroir lookup, so a too-tall column reports a null terroir
        // even on known soil; with max 0 or less every column is too tall.
        if (height > max) {
            return new Result(Outcome.TOO_TALL, base, height, null, soil);
        }
        Terroir terroir = table.of(soil);
        if (terroir == null) {
            return new Result(Outcome.NO_TERROIR, base, height, null, soil);
        }
        return new Result(Outcome.OK, base, height, terroir, soil);
    }
}
