/*
 * Checks RecipeUpgrade's three-way merge of the recipe rows on disk with the shipped revisions, and
 * BrewMigration's one-time pass over journals and saved brews when the book changes.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every case rebuilds its inputs inline, and each upgrade case checks that a second pass over its
 * own output reports no change.
 */
class RecipeUpgradeTest {

    /**
     * Builds a row from alternating key and value arguments in a LinkedHashMap, so keys keep the
     * order written. An odd count of arguments throws on the missing last value, and a non-String
     * key fails the cast.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void rowsClimbEveryShippedRevisionKeepEditsAndGainMissingRecipes() {
        // first and second are older shipped revisions, handed to upgrade in that order. now is
        // the current book and adds recipe d, which no disk row has.
        List<Map<String, Object>> first = List.of(row("id", "a", "mugs", 2, "old", "x"), row("id", "b", "mugs", 2),
                row("id", "c", "mugs", 2));
        List<Map<String, Object>> second = List.of(row("id", "a", "mugs", 3), row("id", "b", "mugs", 3),
                row("id", "c", "mugs", 3));
        List<Map<String, Object>> now = List.of(row("id", "a", "mugs", 4), row("id", "b", "mugs", 4),
                row("id", "c", "mugs", 4), row("id", "d", "mugs", 1));
        // Each disk row takes a different path. " A " with a Long 2 still matches a's first
        // revision and is expected to climb to 4, keep its id text and lose the "old" key now gone
        // from the book. b's 3.0 matches the second revision numerically. c's 5 matches no
        // revision, so it stays as edited. "mine" and the row with no id pass through unchanged.
        List<Map<String, Object>> disk = List.of(row("id", " A ", "mugs", 2L, "old", "x"), row("id", "b", "mugs", 3.0),
                row("id", "c", "mugs", 5), row("id", "mine", "mugs", 2), row("mugs", 2));
        RecipeUpgrade.Result r = RecipeUpgrade.upgrade(disk, now, List.of(first, second));

        // The disk rows keep their order, and the missing recipe d is appended at the end.
        assertEquals(List.of(row("id", " A ", "mugs", 4), row("id", "b", "mugs", 4), row("id", "c", "mugs", 5),
                row("id", "mine", "mugs", 2), row("mugs", 2), row("id", "d", "mugs", 1)), r.rows());
        // updated reports the matched id trimmed and lower-cased ("a", not " A "); c is absent
        // because its edit was kept.
        assertEquals(List.of("a", "b"), r.updated());
        assertEquals(List.of("d"), r.added());
        // Upgraded rows have nothing left to move.
        assertFalse(RecipeUpgrade.upgrade(r.rows(), now, List.of(first, second)).changed());
        // The single-argument overload, fed the book's own default rows, must find nothing to
        // change either.
        assertFalse(RecipeUpgrade.upgrade(RecipeBook.defaultRows()).changed());
    }

    @Test
    void migrationRequalifiesFailuresAndCountsWhatTheNewBookTouches() {
        Recipe apple = new Recipe("apple", Recipe.Category.NORMAL, List.of("APPLE"), 0, "STONE", List.of(), null,
                null, null, null, null, null, List.of());
        Recipe wheat = new Recipe("wheat", Recipe.Category.NORMAL, List.of("WHEAT"), 0, "STONE", List.of(), null,
                null, null, null, null, null, List.of());
        // wheat is the only recipe in now that before lacks, so the migration has something new to
        // resolve.
        RecipeBook before = new RecipeBook(List.of(apple));
        RecipeBook now = new RecipeBook(List.of(apple, wheat));
        // The second list of p holds " wheat", padded, and "SUGAR". The expected row keeps only
        // SUGAR, so wheat counts as the one requalified entry and SUGAR as the one kept orphan.
        Journal.Row p = new Journal.Row(List.of("APPLE", "MELON"), List.of(" wheat", "SUGAR"), List.of(), null, 0,
                false, List.of(), null, 0, "left", 10, 2, true, "list");
        // q has nothing the new book touches, so the same instance is expected back.
        Journal.Row q = new Journal.Row(List.of(), List.of("SUGAR"));
        // The first barrel holds 17 against the limit of 16 passed to migrate, which is the one
        // overfull barrel expected. One cauldron and one barrel are expected to attach.
        BreweryState state = new BreweryState(
                List.of(new BreweryState.CauldronRow("w:1:1:1", "WHEAT", null, 3, 6, null, 0, 0),
                        new BreweryState.CauldronRow("w:2:1:1", "APPLE", null, 3, 6, null, 0, 0)),
                List.of(new BreweryState.BarrelRow("w:3:1:1", "wheat", null, 3, 17, null, 0, 0, 0, 0),
                        new BreweryState.BarrelRow("w:4:1:1", null, "blonde", 3, 16, null, 0, 0, 0, 0)));

        BrewMigration.Result r = BrewMigration.migrate(new Journal.State(Map.of("p", p, "q", q)), state, before, now, 16);
        assertEquals(1, r.requalified());
        assertEquals(1, r.keptOrphans());
        assertEquals(1, r.cauldronsAttached());
        assertEquals(1, r.barrelsAttached());
        assertEquals(1, r.overfullBarrels());
        assertTrue(r.journalsChanged());
        assertEquals(new Journal.Row(List.of("APPLE", "MELON"), List.of("SUGAR"), List.of(), null, 0,
                false, List.of(), null, 0, "left", 10, 2, true, "list"), r.journals().players().get("p"));
        assertSame(q, r.journals().players().get("q"));
        // With null journals and null state, migrate must still return a result and report no
        // journal change.
        assertFalse(BrewMigration.migrate(null, null, before, now, 16).journalsChanged());
    }
}
