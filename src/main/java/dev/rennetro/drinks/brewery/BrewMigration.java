/*
 * Rewrites player journals against a new recipe book and counts what the book change touches in
 * the brewery state. migrate walks each journal row. It drops failed combinations that the new
 * book now finds, and counts found combinations it no longer finds. It then scans cauldrons and
 * barrels, counting those whose combination had no recipe in the old book but has one in the new,
 * and barrels above the given capacity. Every lookup goes through canon, so journal entries and
 * the book use one form. Only the journal state is rebuilt; the brewery state is only read, and
 * all tallies come back in one Result.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One-time migration to a new shipped recipe book.
 *
 * <p>Failed combinations in the journals that the new book now describes are taken off the failed list.
 * Cauldrons and barrels are only counted, never changed, and found combinations that no longer match a
 * recipe are kept.
 */
public final class BrewMigration {
    /** Marks the book version this migration moves to. */
    public static final String MARK = "book-2026-11-17";

    private BrewMigration() {
    }

    /** The book as it was shipped before this migration. */
    public static RecipeBook previousBook() {
        // Parses the shipped rows anew on every call and keeps only the book from the parse
        // result.
        return RecipeBook.parse(ShippedRecipes20261117.ROWS).book();
    }

    /** What the migration changed and counted. */
    public record Result(Journal.State journals, int requalified, int keptOrphans,
                         int cauldronsAttached, int barrelsAttached, int overfullBarrels) {
        /** Whether any journal row was rewritten. */
        public boolean journalsChanged() {
            // Only requalified entries rewrite rows; the other counts are reports and never touch
            // the journals.
            return requalified > 0;
        }

        public String summary() {
            return requalified + " failed combination(s) requalified as recipes, "
                    + barrelsAttached + " barrel(s) and " + cauldronsAttached + " cauldron(s) attached to a recipe, "
                    + overfullBarrels + " barrel(s) above the new capacity kept as they are, "
                    + keptOrphans + " found combination(s) with no recipe any more kept";
        }
    }

    /**
     * Removes from each journal's failed list every combination that is now a recipe, and counts the
     * cauldrons and barrels that gain a recipe, the barrels above {@code capacity} and the found
     * combinations without a recipe.
     */
    public static Result migrate(Journal.State journals, BreweryState state, RecipeBook before, RecipeBook now,
                                 int capacity) {
        // LinkedHashMap keeps players in the same order as the input state.
        Map<String, Journal.Row> players = new LinkedHashMap<>();
        int requalified = 0;
        int orphans = 0;
        // A null journal state is read as empty, which yields no players and zero journal counts.
        Journal.State in = journals == null ? Journal.State.empty() : journals;
        for (Map.Entry<String, Journal.Row> e : in.players().entrySet()) {
            Journal.Row row = e.getValue();
            List<String> failed = new ArrayList<>();
            for (String combo : row.failed()) {
                // Null entries never match and stay in the failed list, so a row whose failed list
                // holds only nulls is kept as it is.
                if (combo != null && now.find(canon(combo)) != null) {
                    requalified++;
                    continue;
                }
                failed.add(combo);
            }
            for (String combo : row.found()) {
                // Orphans are only counted; the found list is passed on unchanged.
                if (combo != null && now.find(canon(combo)) == null) {
                    orphans++;
                }
            }
            // Keep the original row when nothing was requalified.
            players.put(e.getKey(), failed.size() == row.failed().size() ? row
                    : new Journal.Row(row.found(), failed, row.rumors(), row.salesDay(), row.sales(),
                    row.wheatHinted(), row.tasted(), row.dailyDay(), row.daily(),
                    row.hudSide(), row.hudOffset(), row.hudTop(), row.hudTipShown(), row.hudMode()));
        }

        int cauldrons = 0;
        int barrels = 0;
        int overfull = 0;
        BreweryState s = state == null ? BreweryState.empty() : state;
        for (BreweryState.CauldronRow c : s.cauldrons()) {
            if (attached(c.combo(), before, now)) {
                cauldrons++;
            }
        }
        for (BreweryState.BarrelRow b : s.barrels()) {
            if (attached(b.combo(), before, now)) {
                barrels++;
            }
            // Checked apart from attached, so one barrel can add to both tallies; the test is
            // strictly greater, so with capacity 16 a barrel of 16 mugs is not overfull.
            if (b.mugs() > capacity) {
                overfull++;
            }
        }
        return new Result(new Journal.State(players), requalified, orphans, cauldrons, barrels, overfull);
    }

    private static boolean attached(String combo, RecipeBook before, RecipeBook now) {
        // Counts only combinations new to the book: one the old book already found is not
        // attached, even though the new book still finds it.
        return combo != null && before.find(canon(combo)) == null && now.find(canon(combo)) != null;
    }

    private static String canon(String combo) {
        // Splits the combination into aromas and joins them back through RecipeBook, so every
        // lookup uses the book's own form.
        return RecipeBook.combo(RecipeBook.aromasOf(combo));
    }
}
