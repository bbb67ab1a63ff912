/*
 * Checks the journal and tavern rules the drinking, tavern and journal-menu jobs rest on: what a sip
 * or a taste teaches, what a held brew reveals, rumours, daily counters, the saved row read back, and
 * the tavern's pool and beer of the day, which never repeats two days running.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JournalTest {

    /**
     * Leaves every optional field empty and makes the given aromas the main combination.
     */
    private static Recipe recipe(String id, Recipe.Category category, List<String> aromas, Recipe.Variant... variants) {
        return new Recipe(id, category, aromas, 0, "STONE", List.of(), null, null, null, null, null, null, List.of(variants));
    }

    /**
     * a is APPLE with a WHEAT variant capped at quality 3, b is COD+SUGAR, and s is a secret
     * recipe.
     */
    private static final RecipeBook BOOK = new RecipeBook(List.of(
            recipe("a", Recipe.Category.NORMAL, List.of("APPLE"), new Recipe.Variant(List.of("WHEAT"), 3)),
            recipe("b", Recipe.Category.NORMAL, List.of("COD", "SUGAR")),
            recipe("s", Recipe.Category.SECRET, List.of("EMERALD"))));

    @Test
    void sipsAndTastesTeachAndAHeldBrewShowsOnlyWhatIsKnown() {
        Journal j = new Journal();
        // Combinations are read regardless of case, spaces and order, as the later APPLE, dirt and
        // sugar+cod calls show.
        assertEquals(Journal.Outcome.DISCOVERED, j.drink("apple", BOOK));
        // WHEAT is a's variant, so it adds a combination to a recipe already found.
        assertEquals(Journal.Outcome.NEW_COMBINATION, j.drink("wheat", BOOK));
        assertEquals(Journal.Outcome.KNOWN, j.drink(" APPLE", BOOK));
        // A combination that is no recipe fails, and a second try reports FAILED_KNOWN.
        assertEquals(Journal.Outcome.FAILED_NEW, j.drink("DIRT", BOOK));
        assertEquals(Journal.Outcome.FAILED_KNOWN, j.drink("dirt", BOOK));
        assertEquals(Journal.Outcome.TASTED, j.taste("sugar+cod", BOOK));
        assertEquals(Journal.Outcome.KNOWN, j.taste("COD+SUGAR", BOOK));
        assertEquals(Journal.Outcome.KNOWN, j.taste("DIRT", BOOK));
        assertEquals(Journal.Sight.KNOWN, j.view("COD+SUGAR", BOOK).sight());
        assertEquals(Journal.Sight.FAILED, j.view("DIRT", BOOK).sight());
        // a and b count as known but the secret s does not; greatFound counts only a, whose main
        // combination was drunk, since b was only tasted.
        assertEquals(2, j.publicKnown(BOOK));
        assertEquals(1, j.greatFound(BOOK));
        // Tasting does not count as finding: the first sip still discovers.
        assertEquals(Journal.Outcome.DISCOVERED, j.drink("COD+SUGAR", BOOK));

        Journal k = new Journal();
        k.drink("WHEAT", BOOK);
        // Finding only the variant does not reveal the main combination, so APPLE stays unknown
        // and shows no recipe.
        Journal.View other = k.view("APPLE", BOOK);
        assertEquals(Journal.Sight.UNKNOWN, other.sight());
        assertNull(other.recipe());
        // The found variant carries its quality ceiling of 3 and false.
        assertEquals(List.of(new Journal.Found("WHEAT", 3, false)), k.foundCombos(BOOK.byId("a")));
        // One journal's failures do not carry over to another, so for k DIRT is unknown.
        assertEquals(Journal.Sight.UNKNOWN, k.view("DIRT", BOOK).sight());

        Journal m = new Journal();
        m.taste("COD+SUGAR", BOOK);
        // With b already tasted, learnAll reports 2, and after it the secret s counts as known.
        assertEquals(2, m.learnAll(BOOK));
        assertEquals(1, m.secretKnown(BOOK));
    }

    @Test
    void rumoursComeFromUnknownPublicRecipesAndHideOnceFound() {
        Journal j = new Journal();
        // The function picks among the candidates; 99 and -1 land on b's SUGAR and a's APPLE.
        assertEquals(new Journal.Rumor("b", "SUGAR"), j.nextRumor(BOOK, n -> 99));
        assertEquals(new Journal.Rumor("a", "APPLE"), j.nextRumor(BOOK, n -> -1));
        assertTrue(j.addRumor(new Journal.Rumor("b", "SUGAR")));
        assertFalse(j.addRumor(new Journal.Rumor("b", "SUGAR")));
        // A held rumour leaves the pool, so the same pick now gives COD.
        assertEquals(new Journal.Rumor("b", "COD"), j.nextRumor(BOOK, n -> 99));
        List<Journal.RumorGroup> groups = j.rumorGroups(BOOK);
        // A group lists b's aromas in order, with null for each one not yet heard.
        assertEquals(List.of(new Journal.RumorGroup("b", java.util.Arrays.asList(null, "SUGAR"))), groups);
        assertFalse(groups.get(0).complete());
        // Finding a by its variant alone is enough to end its rumours.
        j.drink("WHEAT", BOOK);
        j.drink("COD+SUGAR", BOOK);
        assertTrue(j.rumors(BOOK).isEmpty());
        assertNull(j.nextRumor(BOOK, n -> 0));
    }

    @Test
    void countersRestartEachDayAndTheSavedRowIsReadBackCleaned() {
        Journal j = new Journal();
        j.recordDaily("d1", 2);
        j.recordDaily("d1", 1);
        assertEquals(3, j.dailyOn("d1"));
        // A negative amount leaves 0, and the new day resets d1 too, so only the latest day is
        // kept.
        j.recordDaily("d2", -4);
        assertEquals(0, j.dailyOn("d2"));
        assertEquals(0, j.dailyOn("d1"));

        Journal.Row saved = new Journal.Row(List.of("wheat+apple", "APPLE+WHEAT"), List.of("wheat", "dirt"),
                List.of("a|APPLE", "broken"), "d1", -3, true, List.of("b"), "d1", 2, " Left ", 1500, -3, false, "lista");
        Journal r = Journal.fromRow(saved);
        Journal.Row row = r.toRow();
        // Combinations are upper-cased, sorted and merged. The broken rumour is dropped, each -3
        // becomes 0, 1500 becomes 1000 and lista becomes list.
        assertEquals(new Journal.Row(List.of("APPLE+WHEAT"), List.of("WHEAT", "DIRT"), List.of("a|APPLE"), "d1", 0,
                true, List.of("b"), "d1", 2, "left", 1000, 0, false, "list"), row);
        assertEquals(row, Journal.fromRow(row).toRow());
        // WHEAT has become a recipe since it failed: it is no failure any more.
        assertEquals(List.of("DIRT"), r.failedCombos(BOOK));
        assertEquals(Journal.Sight.UNKNOWN, r.view("WHEAT", BOOK).sight());
        // An unknown side is stored as null, and null numbers and an unknown mode word still load.
        assertNull(Journal.fromRow(new Journal.Row(List.of(), List.of(), List.of(), null, 0, false, List.of(), null, 0,
                "up", null, null, false, "nope")).toRow().hudSide());
        // The HUD tip is given once; resetting the HUD does not bring it back and clears the left
        // setting.
        assertTrue(r.takeHudTip());
        assertFalse(r.takeHudTip());
        r.resetHud();
        assertFalse(r.takeHudTip());
        assertNull(r.hudLeft());
    }

    @Test
    void theDailyBeerComesFromThePoolAndNeverRepeatsTwoDaysRunning() {
        List<Recipe> book = RecipeBook.defaultRecipes();
        List<Recipe> pool = TavernRules.pool(book, Set.of(Recipe.Category.NORMAL, Recipe.Category.NEGATIVE));
        // One aroma, of the families asked for: not rampart (none), black_honey (two) nor soar (power).
        assertEquals(List.of("fury", "rotgut"), pool.stream().map(Recipe::id)
                .filter(List.of("rampart", "fury", "black_honey", "soar", "rotgut")::contains).toList());
        List<Recipe> three = pool.subList(0, 3);
        // With the same 42 and pool, each of the 119 following days is compared with the day
        // before.
        Recipe yesterday = TavernRules.dailyBeer(TavernRules.ANCHOR, 42, three);
        for (int d = 1; d < 120; d++) {
            Recipe today = TavernRules.dailyBeer(TavernRules.ANCHOR.plusDays(d), 42, three);
            assertNotEquals(yesterday, today, "day " + d);
            yesterday = today;
        }
        // A pool of one has to repeat, so it gives its only beer.
        assertEquals(pool.get(0), TavernRules.dailyBeer(LocalDate.of(2027, 1, 1), 7, pool.subList(0, 1)));
        assertNull(TavernRules.dailyBeer(TavernRules.ANCHOR, 7, List.of()));
        // 7 used leaves 0 of a limit of 5, and a negative count still leaves no more than 5.
        assertEquals(0, TavernRules.dailyLeft(5, 7));
        assertEquals(5, TavernRules.dailyLeft(5, -2));
    }
}
