/*
 * Holds a storable snapshot of brewery blocks: cauldron rows, barrel rows, a list of dressed
 * entries and a map of facings, with each row keyed by a spot string. The canonical constructor
 * turns null collections into empty ones, removes null rows and keeps immutable copies, so readers
 * never see null. The rows convert to and from the live BrewItems.Wort and Cask objects.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.support.DrinkOrigin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public record BreweryState(List<BreweryState.CauldronRow> cauldrons, List<BreweryState.BarrelRow> barrels,
                           List<String> dressed, Map<String, Integer> facings) {

    /**
     * The clean step must come before List.copyOf, because List.copyOf rejects null elements.
     */
    public BreweryState {
        cauldrons = cauldrons == null ? List.of() : List.copyOf(clean(cauldrons));
        barrels = barrels == null ? List.of() : List.copyOf(clean(barrels));
        dressed = dressed == null ? List.of() : List.copyOf(clean(dressed));
        facings = facings == null ? Map.of() : Map.copyOf(facings);
    }

    /**
     * Convenience form for callers that have no dressed entries or facings.
     */
    public BreweryState(List<CauldronRow> cauldrons, List<BarrelRow> barrels) {
        this(cauldrons, barrels, List.of(), Map.of());
    }

    public static BreweryState empty() {
        return new BreweryState(List.of(), List.of(), List.of(), Map.of());
    }

    private static <T> List<T> clean(List<T> rows) {
        List<T> out = new ArrayList<>(rows.size());
        for (T row : rows) {
            if (row != null) {
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Gives the key format used by the rows' spot field; for example ("w", 1, 64, -3) becomes
     * "w:1:64:-3".
     */
    public static String spot(String world, int x, int y, int z) {
        return world + ":" + x + ":" + y + ":" + z;
    }

    public record CauldronRow(String spot, String brew, String style,
                              int quality, int mugs, String brewer, int boost, int generated) {

        /**
         * A stored brew wins. Only rows without one fall back to RecipeBook.legacyCombo on the
         * style.
         */
        public String combo() {
            return brew != null ? brew : RecipeBook.legacyCombo(style);
        }

        /**
         * Returns null when the row has no combo, no spot or no mugs, so callers must skip such
         * rows. The quality is clamped and the stored generated value is normalised into an origin
         * byte.
         */
        public BrewItems.Wort wort() {
            String combo = combo();
            if (combo == null || spot == null || mugs <= 0) {
                return null;
            }
            return new BrewItems.Wort(combo, BrewRules.clamp(quality), mugs, brewer, boost, false,
                    DrinkOrigin.normalise(Integer.valueOf(generated)));
        }

        /**
         * Leaves style null, so combo() on the saved row always reads the brew.
         */
        public static CauldronRow of(String spot, BrewItems.Wort w) {
            return new CauldronRow(spot, w.brew(), null, w.quality(), w.mugs(), w.brewer(), w.boost(),
                    w.origin());
        }
    }

    public record BarrelRow(String spot, String brew, String style,
                            int quality, int mugs, String brewer,
                            long filledAt, long fermentStart, int boost, int generated) {

        public String combo() {
            return brew != null ? brew : RecipeBook.legacyCombo(style);
        }

        /**
         * Same guard as CauldronRow.wort. The Cask constructor does the quality clamping here.
         */
        public Cask cask() {
            String combo = combo();
            if (combo == null || spot == null || mugs <= 0) {
                return null;
            }
            return new Cask(combo, quality, mugs, brewer, filledAt, fermentStart, boost,
                    DrinkOrigin.normalise(Integer.valueOf(generated)));
        }

        /**
         * Saves brewedQuality, the stored value without the aged bonus, so reloading does not add
         * the bonus twice.
         */
        public static BarrelRow of(String spot, Cask c) {
            return new BarrelRow(spot, c.brew(), null, c.brewedQuality(), c.mugs(), c.brewer(),
                    c.filledAt(), c.fermentStart(), c.boost(), c.origin());
        }
    }
}
