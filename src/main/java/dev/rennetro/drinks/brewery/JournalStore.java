/*
 * Loads and saves every player's journal as one Journal.State under a fixed record name through
 * DrinkStore, replacing a null state on either side with an empty one.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.store.DrinkStore;

/**
 * The journals' persistence: every player's journal lives in one saved record.
 */
public final class JournalStore {

    private static final String NAME = "brewery-journals";

    private final DrinkStore store;

    public JournalStore(DrinkStore store) {
        this.store = store;
    }

    /** The saved state, or an empty one if nothing was ever recorded. */
    public Journal.State load() {
        Journal.State state = store.load(NAME, Journal.State.class, Journal.State::empty);
        // The fallback supplier and this null check both guarantee a non-null State for callers.
        return state == null ? Journal.State.empty() : state;
    }

    /** Records the state, replacing whatever was there. */
    public void save(Journal.State state) {
        store.save(NAME, state == null ? Journal.State.empty() : state);
    }
}
