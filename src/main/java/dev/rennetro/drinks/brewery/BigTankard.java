/*
 * Stateless integer rules for a tankard that holds several portions. They clamp the configured
 * capacity, compute how many portions fit, decrement on each sip, and split a barrel's available
 * portions across several tankards. Callers pass the current counts in and store the results.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.brewery.vodka.VodkaRules;

/**
 * The big tankard: several portions in one item, drunk one at a time until empty.
 */
public final class BigTankard {

    public static final int DEFAULT_PORTIONS = 3;
    public static final int MIN_PORTIONS = 2;
    public static final int MAX_PORTIONS = 9;

    private BigTankard() {}

    public static int capacity(int configured) {
        // Clamps to the range 2..9, so a configured 0 gives 2 and 12 gives 9.
        return Math.max(MIN_PORTIONS, Math.min(MAX_PORTIONS, configured));
    }

    public static int fill(int held, int capacity, int available) {
        // A negative held count is treated as empty. For example, held 1, capacity 3 and available
        // 5 give a room of 2 and return 2. A full tankard returns 0.
        int room = capacity - Math.max(0, held);
        return Math.max(0, Math.min(room, available));
    }

    public static boolean sameBeer(BrewItems.Wort in, BrewItems.Wort barrel) {
        // Portions are the same beer only when brew, quality, grand-cru flag and boost all match.
        // A null on either side never matches.
        return in != null && barrel != null
                && in.brew().equals(barrel.brew())
                && in.quality() == barrel.quality()
                && in.grandCru() == barrel.grandCru()
                && in.boost() == barrel.boost();
    }

    public static int afterSip(int portions) {
        // Never goes below zero, so sipping an empty tankard leaves it at 0.
        return Math.max(0, portions - 1);
    }

    public static boolean emptied(int portions) {
        return portions <= 0;
    }

    public static int take(int portions, int wanted) {
        return Math.max(0, Math.min(portions, wanted));
    }

    public static VodkaRules.Wear wear(int portions, int capacity) {
        return VodkaRules.wear(portions, capacity);
    }

    /**
     * @param held portions already in each tankard
     * @param maxTankards how many tankards may receive portions
     * @return how many portions each tankard receives, in slot order
     */
    public static int[] plan(int[] held, int capacity, int available, int maxTankards) {
        // Greedy in slot order: each tankard takes all that fits before the next one is tried.
        // Full tankards are skipped and do not count against maxTankards. For example, held
        // {3,1,0}, capacity 3, available 4 and max 2 give {0,2,2}.
        int[] takes = new int[held.length];
        int left = available;
        int served = 0;
        for (int i = 0; i < held.length && served < maxTankards && left > 0; i++) {
            int take = fill(held[i], capacity, left);
            if (take > 0) {
                takes[i] = take;
                left -= take;
                served++;
            }
        }
        return takes;
    }
}
