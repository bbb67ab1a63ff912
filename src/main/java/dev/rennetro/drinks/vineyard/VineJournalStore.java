/*
 * Loads and saves the whole VineJournal.State under the single document name NAME through a
 * DrinkStore. A null on either side is replaced by an empty state.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.store.DrinkStore;

/**
 * Persists every player's cellar journal as one document.
 */
public final class VineJournalStore {

    private static final String NAME = "vineyard-journals";
    private final DrinkStore store;

    public VineJournalStore(DrinkStore store) {
        this.store = store;
    }

    /** The saved state, or empty when nothing has been written. */
    public VineJournal.State load() {
        // State::empty is handed to the store, and a null result is still turned into an empty
        // state.
        VineJournal.State state = store.load(NAME, VineJournal.State.class, VineJournal.State::empty);
        return state == null ? VineJournal.State.empty() : state;
    }

    public void save(VineJournal.State state) {
        store.save(NAME, state == null ? VineJournal.State.empty() : state);
    }
}
