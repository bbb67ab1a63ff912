/*
 * Pure checks and arithmetic behind vat use: permission from admin status, ownership and town, the
 * displayed fill level, how many grapes a click loads, whether a load is big enough to tread, and
 * the day bucket for a harvest time. mayTread builds on bestVariety; the other methods stand
 * alone.
 */
package dev.rennetro.drinks.vineyard;

/**
 * The vineyard's pure rules, free of Bukkit so they stay unit-testable: who may use a vat, how full a
 * vat reads, how many grapes one use loads, and whether a load may be trodden.
 */
public final class VineRules {

    /** Number of fill levels a vat shows. */
    public static final int MAX_PRESS_LEVEL = 6;

    private VineRules() {}

    /**
     * Whether this player may use the vat: admins and the owner always, anyone else only when in the
     * owner's town.
     *
     * @param playerTown the player's town, or {@code null}
     */
    public static boolean mayUse(boolean admin, boolean owner, String ownerTown, String playerTown) {
        if (admin || owner) return true;
        // Another player is allowed only when the owner's town is non-null and equal to theirs, so
        // an owner with no town admits nobody else.
        return ownerTown != null && ownerTown.equals(playerTown);
    }

    /** How many of the vat's fill levels show: {@code ceil(grapes * 6 / capacity)}, and at least
     * one whenever a single grape is in it. */
    public static int pressLevel(int grapes, int capacity) {
        // Grapes are capped at capacity, and capacity is raised to at least one before scaling.
        // For example, 5 grapes in 16 give ceil(1.875) = 2, 1 in 100 gives ceil(0.06) = 1, and 20
        // in 16 give 6.
        if (grapes <= 0) return 0;
        int cap = Math.max(1, capacity);
        int level = (int) Math.ceil(Math.min(grapes, cap) * (double) MAX_PRESS_LEVEL / cap);
        return Math.max(1, Math.min(MAX_PRESS_LEVEL, level));
    }

    /**
     * How many grapes one use loads: a single grape on a plain click, the whole handful when sneaking.
     * Never more than in hand, never over the remaining capacity.
     */
    public static int toLoad(int inHand, int loaded, int capacity, boolean sneaking) {
        int room = Math.max(0, capacity - loaded);
        // For example, 10 in hand, 14 loaded, capacity 16 and sneaking gives room 2 and wanted 10,
        // so 2 are loaded. Without sneaking, wanted is 1, or 0 with an empty hand, and an overfull
        // vat has room 0.
        int wanted = sneaking ? inHand : Math.min(1, inHand);
        return Math.max(0, Math.min(room, wanted));
    }

    /**
     * The count of the more numerous variety in the load (red against everything else).
     *
     * @return that count, {@code 0} when nothing is loaded
     */
    public static int bestVariety(java.util.List<Grapes.Grape> load) {
        int red = 0;
        int white = 0;
        for (Grapes.Grape g : load == null ? java.util.List.<Grapes.Grape>of() : load) {
            // Any grape that is not RED counts toward the other side.
            if (g.variety() == VineCycle.Variety.RED) red++;
            else white++;
        }
        return Math.max(red, white);
    }

    /**
     * The start of the day containing {@code epochMs} in {@code zone}, as epoch milliseconds.
     *
     * @param epochMs a wall-clock instant (epoch milliseconds)
     */
    public static long harvestDay(long epochMs, java.time.ZoneId zone) {
        // Any two instants on the same local date in zone map to the same value, so the result can
        // serve as a per-day key.
        return java.time.Instant.ofEpochMilli(epochMs)
                .atZone(zone)
                .toLocalDate()
                .atStartOfDay(zone)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Whether the load may be trodden: at least {@code min} grapes (and at least one) of one variety.
     */
    public static boolean mayTread(java.util.List<Grapes.Grape> load, int min) {
        // A min of zero or less still needs one grape, so an empty load can never be trodden.
        return bestVariety(load) >= Math.max(1, min);
    }
}
