/*
 * Turns a cask's contents into items for spilling it out. mug builds a one-mug Wort from the
 * cask's current quality and phase, without changing the cask. lay splits a mug count into stacks,
 * first filling the given free slots and dropping the rest.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

public final class CaskSpill {

    private CaskSpill() {
    }

    /**
     * Empty or null casks count as 0 mugs.
     */
    public static int mugs(Cask cask) {
        return cask == null || cask.empty() ? 0 : cask.mugs();
    }

    /**
     * The cap is applied to the phase-adjusted quality. Grand cru is then judged on that capped
     * value and on whether the cask is AGED.
     */
    public static BrewItems.Wort mug(Cask cask, long now, long fermentMs,
                                     long ageMs, IntUnaryOperator cap) {
        if (cask == null || cask.empty()) {
            return null;
        }
        int quality = cap.applyAsInt(cask.quality(now, fermentMs, ageMs));
        boolean grand = BrewRules.grandCru(cask.phase(now, fermentMs, ageMs) == Cask.Phase.AGED, quality);
        return new BrewItems.Wort(cask.brew(), quality, 1, cask.brewer(), cask.boost(), grand, cask.origin());
    }

    /**
     * Each list entry is one stack size, in the order lay built it.
     */
    public record Laying(List<Integer> kept, List<Integer> dropped) {
        public Laying {
            kept = List.copyOf(kept);
            dropped = List.copyOf(dropped);
        }
    }

    /**
     * Example: 10 mugs, maxStack 4 and 2 free slots give kept [4, 4] and dropped [2]. A maxStack
     * below 1 is treated as 1, and negative counts are treated as 0.
     */
    public static Laying lay(int mugs, int maxStack, int freeSlots) {
        int stack = Math.max(1, maxStack);
        int left = Math.max(0, mugs);
        int room = Math.max(0, freeSlots);
        List<Integer> kept = new ArrayList<>();
        List<Integer> dropped = new ArrayList<>();
        // Fill free slots first; whatever does not fit is dropped.
        while (left > 0) {
            int n = Math.min(stack, left);
            if (kept.size() < room) {
                kept.add(n);
            } else {
                dropped.add(n);
            }
            left -= n;
        }
        return new Laying(kept, dropped);
    }
}
