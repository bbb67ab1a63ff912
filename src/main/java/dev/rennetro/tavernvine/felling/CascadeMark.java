/*
 * Keeps a static set of players whose cascade is in progress: only the felling package can change
 * it, and any code can read it through cascading.
 */
package dev.rennetro.tavernvine.felling;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The re-entrancy guard for block-break cascades: {@code begin}/{@code end} bracket a loop of
 * {@code player.breakBlock} calls, so break listeners can tell cascade breaks from the player's own.
 */
public final class CascadeMark {
    /** Players currently mid-cascade. Main-thread only. */
    private static final Set<UUID> CASCADING = new HashSet<>();

    private CascadeMark() {}

    /** Whether this player is in the middle of a cascade. */
    public static boolean cascading(UUID player) {
        // A null player is never cascading.
        return player != null && CASCADING.contains(player);
    }

    static void begin(UUID player) {
        // A set, not a counter: one end clears the mark however many begins came before it.
        CASCADING.add(player);
    }

    static void end(UUID player) {
        CASCADING.remove(player);
    }
}
