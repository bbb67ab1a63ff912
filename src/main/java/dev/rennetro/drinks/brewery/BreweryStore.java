/*
 * Persists brewery data through a shared DrinkStore under fixed names. Loading falls back to an
 * empty state, and saving stores null as an empty state. A migration marker is kept under its own
 * name, and vodka and journal stores are built on the same DrinkStore.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.store.DrinkStore;

public final class BreweryStore {

    private static final String NAME = "brewery";

    private final DrinkStore store;

    public BreweryStore(DrinkStore store) {
        this.store = store;
    }

    public BreweryState load() {
        BreweryState state = store.load(NAME, BreweryState.class, BreweryState::empty);
        return state == null ? BreweryState.empty() : state;
    }

    public VodkaStore vodka() {
        return new VodkaStore(store);
    }

    public JournalStore journals() {
        return new JournalStore(store);
    }

    /**
     * The done field is null until markMigrated has stored a value.
     */
    public record Mark(String done) {
    }

    /**
     * Returns null when no marker has been saved yet.
     */
    public String migrationMark() {
        Mark mark = store.load("brewery-migration", Mark.class, () -> new Mark(null));
        return mark == null ? null : mark.done();
    }

    public void markMigrated(String mark) {
        store.save("brewery-migration", new Mark(mark));
    }

    public void save(BreweryState state) {
        store.save(NAME, state == null ? BreweryState.empty() : state);
    }
}
