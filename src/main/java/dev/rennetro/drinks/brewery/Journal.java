/*
 * Keeps one player's brewing knowledge as insertion-ordered string sets, plus day-stamped counters
 * and HUD choices, and converts it to and from the flat saved Row through fromRow and toRow. A sip
 * goes through drink, which looks the combination up with RecipeBook.find and records it in found
 * or failed. A barrel taste goes through taste, which records the recipe id in tasted. A recipe
 * counts as known when any of its combinations is in found (knowsRecipe) or its id is in tasted
 * (knowsBeer), and view, knownRecipes, the counts and the rumour methods all read these same sets
 * back. The daily and sales counters restart by themselves: reading or recording with a different
 * day string starts from zero.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntUnaryOperator;

/**
 * One player's notebook: found and failed combinations, tasted beers, heard
 * rumours, the daily counters and the HUD preferences.
 *
 * <p>No Bukkit here: the journal is pure data so it can be stored and restored.
 */
public final class Journal {

    /** What one sip changed. */
    public enum Outcome {
        /** First combination found for a recipe not known before. */
        DISCOVERED,
        /** A different combination of a recipe already known. */
        NEW_COMBINATION,
        /** Already known. */
        KNOWN,
        /** The combination is not a recipe, and this is the first failure with it. */
        FAILED_NEW,
        /** The combination is not a recipe, and it had failed before. */
        FAILED_KNOWN,
        /** Tasted from a barrel: a taste, not a recipe. */
        TASTED
    }

    /** What the journal says about a held brew. */
    public enum Sight {
        /** A real beer the player knows. */
        KNOWN,
        /** Known to be nonsense. */
        FAILED,
        /** Not seen. */
        UNKNOWN
    }

    /**
     * The result of reading a held brew: how much of it the journal reveals,
     * and the recipe match if the brew is known.
     */
    public record View(Sight sight, RecipeBook.Match match) {

        public boolean known() {
            return sight == Sight.KNOWN;
        }

        public Recipe recipe() {
            // Null whenever match is null, which view produces for every sight except KNOWN.
            return match == null ? null : match.recipe();
        }
    }

    /**
     * The flat shape this journal is saved in. Combinations are stored as
     * strings and only canonised in {@link #fromRow}.
     *
     * <p>The shorter constructors fill the missing trailing fields with their
     * defaults (null, 0, false or empty).
     */
    public record Row(List<String> found, List<String> failed, List<String> rumors,
                      String salesDay, int sales, boolean wheatHinted,
                      List<String> tasted, String dailyDay, int daily,
                      String hudSide, Integer hudOffset, Integer hudTop,
                      boolean hudTipShown, String hudMode) {

        /**
         * List.copyOf throws NullPointerException on a null element, so a Row can never hold a
         * null entry; null lists become empty lists, and the copies are unmodifiable.
         */
        public Row {
            found = found == null ? List.of() : List.copyOf(found);
            failed = failed == null ? List.of() : List.copyOf(failed);
            rumors = rumors == null ? List.of() : List.copyOf(rumors);
            tasted = tasted == null ? List.of() : List.copyOf(tasted);
        }

        /** A row without a HUD mode. */
        public Row(List<String> found, List<String> failed, List<String> rumors,
                   String salesDay, int sales, boolean wheatHinted,
                   List<String> tasted, String dailyDay, int daily,
                   String hudSide, Integer hudOffset, Integer hudTop, boolean hudTipShown) {
            // Each shorter constructor hands on to the next longer one, ending at the canonical
            // constructor, so the null-to-empty normalisation always runs.
            this(found, failed, rumors, salesDay, sales, wheatHinted, tasted,
                    dailyDay, daily, hudSide, hudOffset, hudTop, hudTipShown, null);
        }

        /** A row without any HUD fields. */
        public Row(List<String> found, List<String> failed, List<String> rumors,
                   String salesDay, int sales, boolean wheatHinted,
                   List<String> tasted, String dailyDay, int daily) {
            this(found, failed, rumors, salesDay, sales, wheatHinted, tasted,
                    dailyDay, daily, null, null, null, false);
        }

        /** A row without daily commissions. */
        public Row(List<String> found, List<String> failed, List<String> rumors,
                   String salesDay, int sales, boolean wheatHinted, List<String> tasted) {
            this(found, failed, rumors, salesDay, sales, wheatHinted, tasted, null, 0);
        }

        /** A row without tasted beers. */
        public Row(List<String> found, List<String> failed, List<String> rumors,
                   String salesDay, int sales, boolean wheatHinted) {
            this(found, failed, rumors, salesDay, sales, wheatHinted, List.of());
        }

        /** A row with only found and failed combinations. */
        public Row(List<String> found, List<String> failed) {
            this(found, failed, List.of(), null, 0, false);
        }

        /** A row with found and failed combinations and rumours. */
        public Row(List<String> found, List<String> failed, List<String> rumors) {
            this(found, failed, rumors, null, 0, false);
        }

    }

    /** One rumour: one aroma of a recipe, written as {@code recipeId|aroma}. */
    public record Rumor(String recipeId, String aroma) {
        /**
         * rumors(book) splits the stored form at the first '|', so everything after that bar is
         * read back as the aroma.
         */
        String written() {
            return recipeId + "|" + aroma;
        }
    }

    /**
     * Maps a player key to that player's saved Row; clean must run before Map.copyOf, because
     * Map.copyOf throws on null keys or values.
     */
    public record State(Map<String, Row> players) {
        public State {
            players = players == null ? Map.of() : Map.copyOf(clean(players));
        }

        public static State empty() {
            return new State(Map.of());
        }

        /**
         * The LinkedHashMap order is not kept once Map.copyOf builds the result, since that copy
         * has no defined iteration order.
         */
        private static Map<String, Row> clean(Map<String, Row> in) {
            Map<String, Row> out = new LinkedHashMap<>();
            for (var e : in.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) out.put(e.getKey(), e.getValue());
            }
            return out;
        }
    }

    /**
     * Canonical combinations that matched a recipe when drunk; insertion order is what toRow
     * writes out.
     */
    private final Set<String> found = new LinkedHashSet<>();
    /**
     * Canonical combinations that matched no recipe when drunk.
     */
    private final Set<String> failed = new LinkedHashSet<>();
    /** Ids of recipes tasted from a barrel. */
    private final Set<String> tasted = new LinkedHashSet<>();
    /**
     * Heard rumours in their written recipeId|aroma form; every entry must contain a '|' for
     * rumors(book) to split it.
     */
    private final Set<String> rumors = new LinkedHashSet<>();
    /** The day {@link #sales} was counted on. */
    private String salesDay;
    /**
     * Meaningful only together with salesDay; salesOn reports 0 for any other day.
     */
    private int sales;
    /** The day {@link #daily} was counted on. */
    private String dailyDay;
    /** Daily commissions claimed on {@link #dailyDay}. */
    private int daily;
    /** Whether the once-only wheat tip has been delivered. */
    private boolean wheatHinted;
    /**
     * HUD preferences. A null value means the player never chose, so the
     * plugin default applies.
     */
    private String hudSide;
    /**
     * Kept in range by both the setters and fromRow: offset 0..1000, top 0..10; null means the
     * player never chose.
     */
    private Integer hudOffset, hudTop;
    private boolean hudTipShown;
    /**
     * Holds an EffectRules.Mode id, or null when never chosen.
     */
    private String hudMode;

    /** Restores a journal from its saved flat form. */
    public static Journal fromRow(Row row) {
        // A null row gives an empty journal with zero counters and no HUD choices.
        Journal j = new Journal();
        if (row == null) return j;
        // Saved combinations are canonised again, so two saved spellings that canonise alike merge
        // into one set entry.
        for (String combo : row.found()) if (combo != null) j.found.add(canon(combo));
        for (String combo : row.failed()) if (combo != null) j.failed.add(canon(combo));
        j.salesDay = row.salesDay();
        // Negative saved counts are raised to 0.
        j.sales = Math.max(0, row.sales());
        j.wheatHinted = row.wheatHinted();
        j.dailyDay = row.dailyDay();
        // HUD fields keep only what parses; offsets are clamped to their range.
        j.hudSide = HudRules.Side.parse(row.hudSide()) == null ? null : HudRules.Side.parse(row.hudSide()).id();
        // For example, a saved offset of 1500 becomes 1000 and one of -3 becomes 0.
        j.hudOffset = row.hudOffset() == null ? null
                : Math.max(0, Math.min(1000, row.hudOffset()));
        j.hudTop = row.hudTop() == null ? null : Math.max(0, Math.min(10, row.hudTop()));
        j.hudTipShown = row.hudTipShown();
        j.hudMode = EffectRules.Mode.parse(row.hudMode()) == null ? null
                : EffectRules.Mode.parse(row.hudMode()).id();
        j.daily = Math.max(0, row.daily());
        // Tasted ids are kept as saved and are not checked against any book; knowsBeer compares
        // them with recipe ids.
        for (String id : row.tasted()) if (id != null) j.tasted.add(id);
        // Malformed rumours (no separator) are dropped.
        for (String rumor : row.rumors()) {
            // rumors(book) takes the substring before indexOf('|'), which would throw at -1, so
            // this check keeps every stored rumour splittable.
            if (rumor != null && rumor.contains("|")) j.rumors.add(rumor);
        }
        return j;
    }

    /** Flattens to the saved row. */
    public Row toRow() {
        // The sets are copied into lists in their insertion order, and the Row constructor then
        // makes its own unmodifiable copies.
        return new Row(new java.util.ArrayList<>(found), new java.util.ArrayList<>(failed),
                new java.util.ArrayList<>(rumors), salesDay, sales, wheatHinted,
                new java.util.ArrayList<>(tasted), dailyDay, daily,
                hudSide, hudOffset, hudTop, hudTipShown, hudMode);
    }

    private static String canon(String combo) {
        // Rebuilds a combination from its aromas through RecipeBook, so stored and looked-up
        // combinations go through the same conversion.
        return RecipeBook.combo(RecipeBook.aromasOf(combo));
    }

    /** Reads a held brew through the journal. */
    public View view(String combo, RecipeBook book) {
        // A matched recipe is shown as KNOWN when this exact combination was found or the recipe
        // was tasted; finding a different combination of the same recipe does not reveal this one.
        // Otherwise the match is withheld as UNKNOWN.
        String c = canon(combo);
        RecipeBook.Match match = book.find(c);
        if (match != null) {
            return found.contains(c) || tasted.contains(match.recipe().id())
                    ? new View(Sight.KNOWN, match)
                    : new View(Sight.UNKNOWN, null);
        }
        // FAILED is reported only when no recipe matches, so a failed combination that now matches
        // a recipe is judged by the recipe branch above.
        return failed.contains(c) ? new View(Sight.FAILED, null) : new View(Sight.UNKNOWN, null);
    }

    /** Records a sip and reports what, if anything, was new. */
    public Outcome drink(String combo, RecipeBook book) {
        String c = canon(combo);
        RecipeBook.Match match = book.find(c);
        // Set.add returns false when the combination is already there, which separates a repeat
        // failure from a first one.
        if (match == null) return failed.add(c) ? Outcome.FAILED_NEW : Outcome.FAILED_KNOWN;
        // Read before found.add, so the new combination itself cannot make the recipe look already
        // known; knowsRecipe ignores tasted, so drinking a recipe that was only tasted reports
        // DISCOVERED.
        boolean knewRecipe = knowsRecipe(match.recipe());
        // A combination already in found reports KNOWN even for a recipe that was also tasted.
        if (!found.add(c)) return Outcome.KNOWN;
        return knewRecipe ? Outcome.NEW_COMBINATION : Outcome.DISCOVERED;
    }

    /** A sip from a barrel: a taste, never a recipe. */
    public Outcome taste(String combo, RecipeBook book) {
        String c = canon(combo);
        RecipeBook.Match match = book.find(c);
        // A recipe already known — whether tasted or learned another way —
        // teaches nothing from the cask.
        if (match == null || knowsBeer(match.recipe())) return Outcome.KNOWN;
        // tasted.add returns false only for an id already present, which knowsBeer has already
        // excluded above.
        return tasted.add(match.recipe().id()) ? Outcome.TASTED : Outcome.KNOWN;
    }

    public boolean knowsCombo(String combo) {
        // Canonises the argument; knowsRecipe instead compares recipe.combos() with found directly
        // and relies on them being in the same form.
        return found.contains(canon(combo));
    }

    /** Whether at least one combination of the recipe has been found. */
    public boolean knowsRecipe(Recipe recipe) {
        // Any one found combination is enough; tasted is not consulted here, and knowsBeer adds
        // it.
        for (String c : recipe.combos()) {
            if (found.contains(c)) return true;
        }
        return false;
    }

    /**
     * Ticks every combination of a recipe as found.
     *
     * @return whether any combination was newly added
     */
    public boolean learn(Recipe recipe) {
        boolean added = false;
        // The |= keeps the loop running over every combination, where a short-circuit || would
        // stop adding after the first one.
        for (String c : recipe.combos()) added |= found.add(c);
        return added;
    }

    /**
     * Ticks the whole book as found.
     *
     * @return how many recipes were not known before
     */
    public int learnAll(RecipeBook book) {
        int added = 0;
        for (Recipe r : book.recipes()) {
            // Read before learn and judged by knowsBeer, so a recipe that was only tasted is not
            // counted as new, although its combinations are still added.
            boolean knew = knowsBeer(r);
            learn(r);
            if (!knew) added++;
        }
        return added;
    }

    /** Forgets all found, failed, tasted and rumoured entries. */
    public void clear() {
        // Counters, the wheat hint and the HUD settings are left untouched.
        found.clear();
        failed.clear();
        tasted.clear();
        rumors.clear();
    }

    /** Public recipes known (found or tasted). */
    public int publicKnown(RecipeBook book) {
        // Goes through knownRecipes, so tasted recipes count.
        return (int) knownRecipes(book).stream().filter(r -> !r.isSecret()).count();
    }

    /** Secrets known (found or tasted). */
    public int secretKnown(RecipeBook book) {
        return (int) knownRecipes(book).stream().filter(Recipe::isSecret).count();
    }

    /** Known public recipes whose own combination has been found. */
    public int greatFound(RecipeBook book) {
        // foundGreat requires the recipe's own combination in found, so tasting alone never counts
        // here.
        return (int) knownRecipes(book).stream()
                .filter(r -> !r.isSecret() && foundGreat(r)).count();
    }

    /**
     * Picks a rumour not yet heard about a public recipe not yet known.
     *
     * @param pick given the number of candidates, returns the index to take
     * @return the rumour, or null when there is nothing left to hear
     */
    public Rumor nextRumor(RecipeBook book, IntUnaryOperator pick) {
        // Candidates are every aroma of every public recipe without a found combination, minus
        // rumours already heard; a recipe that was only tasted still qualifies, because
        // knowsRecipe ignores tasted.
        List<Rumor> candidates = new ArrayList<>();
        for (Recipe r : book.recipes()) {
            if (!r.isSecret() && !knowsRecipe(r)) {
                for (String aroma : r.aromas()) {
                    Rumor rumor = new Rumor(r.id(), aroma);
                    if (!rumors.contains(rumor.written())) candidates.add(rumor);
                }
            }
        }
        if (candidates.isEmpty()) return null;
        // The chosen index is clamped: with 3 candidates a pick of 7 gives index 2 and -1 gives 0.
        // The rumour is not recorded here, so it stays a candidate until passed to addRumor.
        int i = pick.applyAsInt(candidates.size());
        return candidates.get(Math.max(0, Math.min(candidates.size() - 1, i)));
    }

    /** Returns true once: the first time the HUD tip should be shown. */
    public boolean takeHudTip() {
        // Once set, the flag stays set: resetHud does not clear it, and fromRow restores it.
        if (hudTipShown) return false;
        hudTipShown = true;
        return true;
    }

    /** Whether the HUD sits on the left, or null when never chosen. */
    public Boolean hudLeft() {
        // Any stored side other than exactly "left", including "right", reads as FALSE.
        return hudSide == null ? null : Boolean.valueOf(hudSide.equals("left"));
    }

    public HudRules.Side hudSide() {
        return HudRules.Side.parse(hudSide);
    }

    public void setHudSide(HudRules.Side side) {
        hudSide = side == null ? null : side.id();
    }

    public Integer hudOffset() {
        return hudOffset;
    }

    public Integer hudTop() {
        return hudTop;
    }

    public void setHudSide(boolean left) {
        // Writes the plain strings "left" and "right"; hudLeft reads "left" back.
        hudSide = left ? "left" : "right";
    }

    public void setHudOffset(int offset) {
        // For example, 1200 is stored as 1000 and -5 as 0.
        hudOffset = Math.max(0, Math.min(1000, offset));
    }

    public void setHudTop(int lines) {
        // The same bounds fromRow applies to saved values.
        hudTop = Math.max(0, Math.min(10, lines));
    }

    public EffectRules.Mode hudMode() {
        return EffectRules.Mode.parse(hudMode);
    }

    public void setHudMode(EffectRules.Mode mode) {
        hudMode = mode == null ? null : mode.id();
    }

    /** Forgets the HUD layout choices, so the defaults apply again. */
    public void resetHud() {
        // hudTipShown is kept, so clearing the layout does not bring the tip back.
        hudMode = null;
        hudSide = null;
        hudOffset = null;
        hudTop = null;
    }

    /** Returns true once: the first time the wheat tip should be shown. */
    public boolean takeWheatHint() {
        if (wheatHinted) return false;
        wheatHinted = true;
        return true;
    }

    /** Daily commissions claimed on the given day. */
    public int dailyOn(String day) {
        // A null day never matches, even when dailyDay is null. With 3 claimed on day A,
        // dailyOn(A) is 3 and dailyOn(B) is 0.
        return day != null && day.equals(dailyDay) ? daily : 0;
    }

    /** Adds claimed commissions for the day, restarting the count on a new day. */
    public void recordDaily(String day, int n) {
        // dailyOn runs before dailyDay is overwritten. With 2 claimed on day A, recordDaily(A, 1)
        // gives 3, and recordDaily(B, 4) then gives 4 on day B. A negative n adds 0 but still
        // moves the day, which restarts the count.
        daily = dailyOn(day) + Math.max(0, n);
        dailyDay = day;
    }

    /** Sales counted on the given day. */
    public int salesOn(String day) {
        return day != null && day.equals(salesDay) ? sales : 0;
    }

    /** Adds sales for the day, restarting the count on a new day. */
    public void recordSales(String day, int n) {
        // Same rule as recordDaily: the count carries over only when the day string matches, and a
        // negative n adds nothing.
        sales = salesOn(day) + Math.max(0, n);
        salesDay = day;
    }

    public record RumorGroup(String recipeId, List<String> aromas) {
        /** Whether every aroma of the recipe has been heard. */
        public boolean complete() {
            // True when no slot was left null by rumorGroups; a recipe with no aromas counts as
            // complete.
            return !aromas.contains(null);
        }
    }

    /** Rumours grouped by recipe, one slot per recipe aroma; unheard slots are null. */
    public List<RumorGroup> rumorGroups(RecipeBook book) {
        // Groups in first-heard order. rumors(book) has already dropped rumours of missing or
        // known recipes, so byId below finds each recipe.
        Map<String, List<String>> heard = new LinkedHashMap<>();
        for (var r : rumors(book)) heard.computeIfAbsent(r.recipeId(), ignored -> new java.util.ArrayList<>()).add(r.aroma());
        List<RumorGroup> out = new java.util.ArrayList<>();
        for (var e : heard.entrySet()) {
            Recipe recipe = book.byId(e.getKey());
            // One heard aroma fills one matching slot.
            List<String> left = new java.util.ArrayList<>(e.getValue());
            List<String> slots = new java.util.ArrayList<>();
            for (String aroma : recipe.aromas()) {
                slots.add(left.remove(aroma) ? aroma : null);
            }
            out.add(new RumorGroup(recipe.id(), java.util.Collections.unmodifiableList(slots)));
        }
        return out;
    }

    /** Rumours whose recipe is still unknown, in heard order. */
    public List<Rumor> rumors(RecipeBook book) {
        List<Rumor> out = new java.util.ArrayList<>();
        for (String written : rumors) {
            // Never -1, because fromRow and Rumor.written both guarantee a bar.
            int bar = written.indexOf('|');
            Recipe r = book.byId(written.substring(0, bar));
            // Rumours of unknown ids or of recipes found since stay stored but are hidden; a
            // recipe that was only tasted still shows its rumours.
            if (r != null && !knowsRecipe(r)) {
                out.add(new Rumor(r.id(), written.substring(bar + 1)));
            }
        }
        return out;
    }

    /** Stores a heard rumour if it is not null and new. */
    public boolean addRumor(Rumor rumor) {
        // Returns false for a rumour already heard.
        return rumor != null && rumors.add(rumor.written());
    }

    /** Whether the recipe has been found or tasted. */
    public boolean knowsBeer(Recipe recipe) {
        return knowsRecipe(recipe) || tasted.contains(recipe.id());
    }

    /** Recipes this journal knows, in book order. */
    public List<Recipe> knownRecipes(RecipeBook book) {
        List<Recipe> out = new java.util.ArrayList<>();
        for (Recipe r : book.recipes()) if (knowsBeer(r)) out.add(r);
        return out;
    }

    /** A found combination with the best quality it can reach. */
    public record Found(String combo, int maxQuality, boolean great) {}

    /** The found combinations of one recipe, for display. */
    public List<Found> foundCombos(Recipe recipe) {
        List<Found> out = new java.util.ArrayList<>();
        for (String c : recipe.combos()) {
            if (found.contains(c)) {
                // A combination counts as great when its reachable quality is at least 5.
                int max = recipe.maxQuality(c);
                out.add(new Found(c, max, max >= BrewRules.MAX_QUALITY));
            }
        }
        return out;
    }

    /** Whether the recipe's own combination has been found. */
    public boolean foundGreat(Recipe recipe) {
        return found.contains(recipe.combo());
    }

    /** Failed combinations that are still not a recipe. */
    public List<String> failedCombos(RecipeBook book) {
        List<String> out = new java.util.ArrayList<>();
        // Filtered when read: an entry that has since become a recipe stays in failed but is not
        // listed.
        for (String combo : failed) if (book.find(combo) == null) out.add(combo);
        return out;
    }

    public boolean empty() {
        // Counters and HUD settings do not make a journal non-empty.
        return found.isEmpty() && failed.isEmpty() && rumors.isEmpty() && tasted.isEmpty();
    }

}
