/*
 * Pure helpers for the tavern: filtering a recipe book down to a daily pool, picking a seeded beer
 * of the day from that pool, and counting the purchases left for the day.
 */
package dev.rennetro.drinks.brewery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class TavernRules {

    public static final LocalDate ANCHOR = LocalDate.of(2026, 1, 1);

    private TavernRules() {}

    public static List<Recipe> pool(List<Recipe> book,
                                    Set<Recipe.Category> families) {
        List<Recipe> out = new ArrayList<>();
        for (Recipe r : book) {
            if (r.aromas().size() == 1 && families.contains(r.category())) out.add(r);
        }
        return out;
    }

    /**
     * Deterministic beer of the day. From {@link #ANCHOR} on, each day draws
     * among the other entries, so the same beer never comes up two days in a row.
     */
    public static Recipe dailyBeer(LocalDate day, long seed, List<Recipe> pool) {
        if (pool == null || pool.isEmpty()) return null;
        int n = pool.size();
        if (n == 1) return pool.get(0);
        if (day.isBefore(ANCHOR)) {
            return pool.get(draw(day.toEpochDay(), seed, n));
        }
        // From the anchor on, the pick is replayed day by day, so the cost grows with the days
        // since the anchor. Each day draws among n - 1 choices and shifts draws at or above
        // yesterday's index up by one. With n = 4 and yesterday at 2, a draw of 2 becomes 3 and a
        // draw of 1 stays 1.
        int index = draw(ANCHOR.toEpochDay(), seed, n);
        for (long d = ANCHOR.toEpochDay() + 1; d <= day.toEpochDay(); d++) {
            int j = draw(d, seed, n - 1);
            index = j >= index ? j + 1 : j;
        }
        return pool.get(index);
    }

    public static int dailyLeft(int limit, int boughtToday) {
        // Negative purchases count as zero and the result never drops below zero: limit 5 with 7
        // bought gives 0.
        return Math.max(0, limit - Math.max(0, boughtToday));
    }

    private static int draw(long epochDay, long seed, int bound) {
        // Mixes seed and day with multiplies and xor-shifts; floorMod keeps the result in [0,
        // bound) even when z is negative.
        long z = seed * 0x9E3779B97F4A7C15L + epochDay * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z ^= z >>> 31;
        return (int) Math.floorMod(z, (long) bound);
    }
}
