/*
 * Checks the recipe rules the brewery's book rests on: RecipeBook.parse warning about and skipping
 * bad config rows while keeping the rest with their defaults, the constructor's clash filtering and
 * quality caps, and Recipe's variants and effect specs.
 */
package dev.rennetro.drinks.brewery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RecipeBookTest {

    /**
     * Starts from a valid row whose id is taken from kv[1], so callers put id first, then lays the
     * pairs over it so that a later pair replaces a default.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>(Map.of("id", kv[1], "category", "normal", "color", "#E8B54A",
                "effects", List.of("speed")));
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void parseWarnsAboutEachBadRowAndKeepsTheOthersWithDefaults() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // Rows 1 to 9 are each broken in one field, and none of them reaches the book.
        rows.add(null);
        rows.add(row("id", "Black Honey"));
        rows.add(row("id", "b", "category", "odd"));
        rows.add(row("id", "c", "aromas", List.of("APPLE", "WHEAT", "SUGAR")));
        rows.add(row("id", "d", "aromas", "apple-pie"));
        rows.add(row("id", "e", "color", "#fff"));
        rows.add(row("id", "f", "category", "power", "power", "frost"));
        rows.add(row("id", "g", "power", "fanfare"));
        rows.add(row("id", "h", "effects", List.of("speed+:3")));
        // good mixes valid and invalid values, which are repaired or dropped one by one.
        rows.add(row("id", "good", "category", " ", "aromas", "apple", "color", 0x1E8B54A,
                "effects", List.of(" Speed:3+ ", "speed:x"), "mugs", 0, "step-seconds", -5, "seconds", "4.9",
                "variants", List.of("x", Map.of("aromas", List.of("wheat"), "max-quality", 7),
                        Map.of("aromas", List.of("wheat"), "max-quality", 2), Map.of("aromas", List.of("a-b"), "max-quality", 2),
                        Map.of("aromas", List.of()))));
        // A second good follows, then other, whose APPLE good already has, and third, whose only
        // variant clashes with good's WHEAT.
        rows.add(row("id", "good", "aromas", "melon"));
        rows.add(row("id", "other", "aromas", List.of(" apple ")));
        rows.add(row("id", "third", "aromas", "melon", "variants", List.of(Map.of("aromas", "WHEAT", "max-quality", 1))));
        RecipeBook.Parsed parsed = RecipeBook.parse(rows);

        // Cuts the row position, with the id in brackets when one is given, out of each warning.
        List<String> where = parsed.warnings().stream().map(w -> w.substring(17, w.indexOf(':'))).toList();
        // Row 9 warns twice and good four times; the last four warnings carry no id.
        assertEquals(List.of("1", "2", "3 (b)", "4 (c)", "5 (d)", "6 (e)", "7 (f)", "8 (g)", "9 (h)", "9 (h)",
                "10 (good)", "10 (good)", "10 (good)", "10 (good)",
                "10", "11", "12", "13"), where, String.join("\n", parsed.warnings()));
        // Index 14 names good's repeated WHEAT variant.
        assertTrue(parsed.warnings().get(14).contains("variant [WHEAT] already makes a beer"));

        RecipeBook book = parsed.book();
        assertEquals(List.of("good", "third"), book.recipes().stream().map(Recipe::id).toList());
        Recipe good = book.byId("good");
        // A blank category becomes NORMAL, and a single aroma string becomes an upper-cased list.
        assertEquals(Recipe.Category.NORMAL, good.category());
        assertEquals(List.of("APPLE"), good.aromas());
        // The integer colour 0x1E8B54A keeps only its low 24 bits, 0xE8B54A.
        assertEquals(0xE8B54A, good.rgb());
        assertEquals(RecipeBook.NEUTRAL_LIQUID, good.liquid());
        // Only the valid effect survives, read with level 3 and the + flag; speed:x is dropped.
        assertEquals(List.of(new Recipe.EffectSpec("speed", 3, true)), good.effects());
        // mugs 0 becomes 1, a negative step becomes 0, and the text 4.9 gives no seconds at all.
        assertEquals(1, good.mugs());
        assertEquals(0, good.stepSeconds());
        assertNull(good.seconds());
        // One WHEAT variant, its ceiling held to 4; the repeat is dropped by the constructor, and so
        // is third's clashing variant, though third itself is kept.
        assertEquals(List.of(new Recipe.Variant(List.of("WHEAT"), 4)), good.variants());
        assertTrue(book.byId("third").variants().isEmpty());
        // isAroma expects the upper-case form.
        assertTrue(book.isAroma("WHEAT"));
        assertFalse(book.isAroma("wheat"));
    }

    @Test
    void findCapsVariantsAndReadsCombinationsInAnyForm() {
        Recipe beer = new Recipe("beer", Recipe.Category.NORMAL, List.of("SWEET_BERRIES", "COCOA_BEANS"), 0, "STONE",
                List.of(), null, null, null, null, null, null,
                List.of(new Recipe.Variant(List.of("WHEAT"), 0), new Recipe.Variant(List.of("WHEAT"), 3)));
        Recipe clash = new Recipe("clash", Recipe.Category.NORMAL, List.of("WHEAT"), 0, "STONE",
                List.of(), null, null, null, null, null, null, List.of());
        // clash's WHEAT is already beer's variant, so clash is dropped.
        RecipeBook book = new RecipeBook(List.of(beer, clash));
        // The later recipe on a taken combination is dropped whole.
        assertEquals(1, book.size());
        RecipeBook.Match main = book.find(" sweet_berries + cocoa_beans");
        assertTrue(main.great());
        // The main combination caps at 5 even when 9 is asked for.
        assertEquals(5, main.cap(9));
        RecipeBook.Match variant = book.find("wheat");
        assertFalse(variant.great());
        // The WHEAT variant's ceiling is 1, so asking for 4 gives 1.
        assertEquals(1, variant.cap(4));
        // combos lists the main combination sorted, then the variant.
        assertEquals(List.of("COCOA_BEANS+SWEET_BERRIES", "WHEAT"), book.recipes().get(0).combos());
        assertEquals(1, beer.maxQuality(" wheat"));
        assertEquals(5, beer.maxQuality("COCOA_BEANS+SWEET_BERRIES"));
        assertNull(book.find("APPLE"));
    }

    @Test
    void effectSpecsParseTheWrittenFormAndRaiseTheLevelAtFive() {
        Recipe.EffectSpec spec = Recipe.EffectSpec.parse(" Speed:3+ ");
        // Level 3 is amplifier 2 at quality 4, and the + raises it to 3 at quality 9.
        assertEquals(2, spec.amplifier(4));
        assertEquals(3, spec.amplifier(9));
        assertEquals("speed:3+", spec.written());
        assertEquals(spec, Recipe.EffectSpec.parse(spec.written()));
        // Level 1 is left out of the written form.
        assertEquals("haste", Recipe.EffectSpec.parse("HASTE:1").written());
        // Rejected forms: + before the colon, a non-number, levels 0 and 11, a bare +, and plain
        // words.
        for (String bad : List.of("speed+:3", "speed:x", "speed:0", "speed:11", "+", "no effect")) {
            assertNull(Recipe.EffectSpec.parse(bad), bad);
        }
    }
}
