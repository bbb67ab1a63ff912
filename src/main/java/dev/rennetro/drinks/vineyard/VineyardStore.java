/*
 * Loads and saves the whole vineyard snapshot under one fixed name in the drink store. Neither
 * direction passes on a null: load falls back to an empty state, and saving null writes an empty
 * state.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.store.DrinkStore;

/**
 * The vineyard's state, saved as one document in the drink store.
 */
public final class VineyardStore {

    private static final String NAME = "vineyard";

    private final DrinkStore store;

    public VineyardStore(DrinkStore store) {
        this.store = store;
    }

    public VineyardState load() {
        VineyardState state = store.load(NAME, VineyardState.class, VineyardState::empty);
        // Covers a backing store that returns null despite being given the empty supplier.
        return state == null ? VineyardState.empty() : state;
    }

    public void save(VineyardState state) {
        store.save(NAME, state == null ? VineyardState.empty() : state);
    }

    /** The journal store on the same backing store. */
    public VineJournalStore journals() {
        return new VineJournalStore(store);
    }
}
