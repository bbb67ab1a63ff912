/*
 * Wraps a DrinkStore to load and save the vodka brewery's two stored objects, pot rows and player
 * journals, under fixed keys. Loads fall back to an empty value whenever the store yields null.
 * Saves replace a null argument with an empty value, so callers never receive null and null is
 * never written.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.store.DrinkStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Persistence for the Vodka brewery — two objects in the {@link DrinkStore}:
 *
 * <ul>
 *   <li>{@link #POTS} — one row per placed pot: its spot, owner, brewer,
 *       the pot's state map and its front.</li>
 *   <li>{@link #JOURNALS} — discovered and tasted vodkas per player.</li>
 * </ul>
 */
public final class VodkaStore {

    static final String POTS = "vodka";
    static final String JOURNALS = "vodka-journals";

    private final DrinkStore store;

    public VodkaStore(DrinkStore store) {
        this.store = store;
    }

    /**
     * @param spot  the pot's location key
     * @param owner creator's UUID
     * @param brewer creator's name
     * @param pot   the pot's state map
     * @param front the pot's facing, may be null
     */
    public record PotRow(String spot, String owner, String brewer, Map<String, Object> pot,
                         String front) {
        /** Row without a stored front. */
        public PotRow(String spot, String owner, String brewer, Map<String, Object> pot) {
            this(spot, owner, brewer, pot, null);
        }
    }

    public record Pots(List<PotRow> pots) {
        public Pots {
            // Drops null rows and rows without a spot, then freezes the list, so every kept pot
            // has a location key and the list cannot be changed afterwards.
            List<PotRow> clean = new ArrayList<>();
            if (pots != null) {
                for (PotRow row : pots) if (row != null && row.spot() != null) clean.add(row);
            }
            pots = List.copyOf(clean);
        }

        public static Pots empty() { return new Pots(List.of()); }
    }

    public record Journals(Map<String, List<String>> players,
                           Map<String, List<String>> tasted) {
        public Journals {
            // Null maps become empty maps; otherwise the maps are copied into insertion-ordered
            // maps, so later changes to the caller's maps do not reach this record.
            players = players == null ? Map.of() : new LinkedHashMap<>(players);
            tasted = tasted == null ? Map.of() : new LinkedHashMap<>(tasted);
        }

        /** Discovery-only shape, with no tasted entries. */
        public Journals(Map<String, List<String>> players) {
            this(players, Map.of());
        }

        public static Journals empty() { return new Journals(Map.of(), Map.of()); }
    }

    public Pots loadPots() {
        // The supplier gives the store its fallback; the null check below still guards against a
        // null result.
        Pots pots = store.load(POTS, Pots.class, Pots::empty);
        return pots == null ? Pots.empty() : pots;
    }

    public void savePots(Pots pots) {
        // A null argument is saved as an empty row list rather than skipped.
        store.save(POTS, pots == null ? Pots.empty() : pots);
    }

    public Journals loadJournals() {
        Journals j = store.load(JOURNALS, Journals.class, Journals::empty);
        return j == null ? Journals.empty() : j;
    }

    public void saveJournals(Journals journals) {
        store.save(JOURNALS, journals == null ? Journals.empty() : journals);
    }
}
