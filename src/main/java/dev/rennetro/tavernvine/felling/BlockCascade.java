/*
 * Holds the Bukkit-free core of a cascade: a capped breadth-first search whose membership test the
 * caller supplies, plus two small rules for tool wear and vein counting.
 */
package dev.rennetro.tavernvine.felling;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The shared block cascade: a breadth-first flood search over the three-dimensional neighbourhood
 * around a break, and the tool/vein arithmetic such a search needs.
 */
public final class BlockCascade {
    /** A block position, decoupled from Bukkit's mutable {@code Block} wrapper. */
    public record Pos(int x, int y, int z) {}

    private BlockCascade() {}

    /**
     * Flood-fill breadth-first from {@code origin} — a full 3&times;3&times;3 cube around each step,
     * so diagonal and vertical neighbours are reached — collecting up to {@code cap} members passing
     * {@code member}. The search stops as soon as the cap is reached. The origin itself is never part
     * of the result.
     */
    public static List<Pos> plan(Pos origin, int cap, Predicate<Pos> member) {
        // A null origin or predicate, or a cap of zero or less, gives an empty list without
        // testing any position.
        if (origin == null || cap <= 0 || member == null) return List.of();
        List<Pos> out = new ArrayList<>();
        Set<Pos> seen = new HashSet<>();
        Deque<Pos> queue = new ArrayDeque<>();
        // Marking the origin as seen keeps it out of the result even when it passes member.
        seen.add(origin);
        queue.add(origin);
        // Breadth-first order puts nearer positions first, so a cap cuts off the far end. For
        // example, with cap 3 the result is the first three passing neighbours of the origin in
        // dy, dx, dz order from -1, before any position two steps away.
        while (!queue.isEmpty() && out.size() < cap) {
            Pos at = queue.poll();
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dy == 0 && dz == 0) continue;
                        if (out.size() >= cap) break;
                        Pos next = new Pos(at.x() + dx, at.y() + dy, at.z() + dz);
                        // seen records every tested position, passing or not, so no position is
                        // tested twice.
                        if (!seen.add(next)) continue;
                        if (member.test(next)) {
                            out.add(next);
                            queue.add(next);
                        }
                    }
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Whether a tool still has enough durability left for a cascade step. Unbreakable tools and a
     * {@code maxDurability <= 0} always hold; otherwise the tool holds while
     * {@code maxDurability - damage > 1}, so a step never breaks the tool.
     */
    public static boolean toolHolds(int maxDurability, int damage, boolean unbreakable) {
        if (unbreakable || maxDurability <= 0) return true;
        // For example, max 59 with damage 57 leaves 2 and holds; damage 58 leaves 1 and fails,
        // stopping while one point of durability remains.
        return (maxDurability - damage) > 1;
    }

    /** Whether a broken block counts toward a vein: only breaks not caused by a cascade do. */
    public static boolean countsTowardsVein(boolean brokenByCascade) {
        return !brokenByCascade;
    }
}
