/*
 * Keeps at most one pending request per Key in a map. offer stores or merges a request, and its
 * return value tells the caller whether to schedule work. take removes the merged request so that
 * work can run it.
 */
package dev.rennetro.tavernvine.felling;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Coalesces pending fell requests per key: the first offer under a key is admitted, later offers
 * merge into it until it is taken.
 */
public final class FellingQueue<T> {
    /** A pending request: the block cap and the test for whether to keep going. */
    public record Ask<T>(int cap, Predicate<T> keepGoing) {
        public Ask {
            Objects.requireNonNull(keepGoing, "keepGoing");
        }

        /** Merge two requests: the larger cap, and either keep-test. */
        public Ask<T> merge(Ask<T> other) {
            // For example, caps 10 and 40 merge to 40, and the merged test passes whenever either
            // original test passes.
            return other == null ? this
                    : new Ask<>(Math.max(cap, other.cap), keepGoing.or(other.keepGoing));
        }
    }

    /** The coalescing unit: a player and a block position in a world. */
    public record Key(UUID player, String world, int x, int y, int z) {}

    private final Map<Key, Ask<T>> flights = new HashMap<>();

    /**
     * Add a request under {@code key}, merging it into any pending one. Returns {@code true} only when
     * nothing was pending, i.e. when the caller should schedule the work.
     */
    public boolean offer(Key key, Ask<T> ask) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(ask, "ask");
        Ask<T> prior = flights.get(key);
        // The merged request replaces the stored one, so the pending state ends only at take.
        flights.put(key, prior == null ? ask : prior.merge(ask));
        return prior == null;
    }

    /** Remove and return the pending request under {@code key}; null when there is none. */
    public Ask<T> take(Key key) {
        return flights.remove(key);
    }

    public int size() {
        return flights.size();
    }
}
