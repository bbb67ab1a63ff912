/*
 * Checks the text rules every message rests on: a player's client locale resolved to a shipped
 * language, a message cut around its first marker, and a key's placeholder order across languages.
 */
package dev.rennetro.tavernvine.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.rennetro.drinks.brewery.DrinkLang;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each check below feeds fixed input to a static helper and compares the exact result.
 */
class TextRulesTest {

    @Test
    void localesResolveByTheirLanguageThroughAliasesToEnglish() {
        // Spaces are trimmed and the region after the underscore is dropped, so pt_BR gives pt.
        assertEquals("pt", PlayerLanguage.resolve(" pt_BR "));
        // A hyphen splits the locale as an underscore does, in upper case too.
        assertEquals("de", PlayerLanguage.resolve("BAR-DE"));
        assertEquals("pl", PlayerLanguage.resolve("szl_pl"));
        // A language with no shipped file falls back to en.
        assertEquals("en", PlayerLanguage.resolve("nl-NL"));
        // An empty language part gives en even though the region names a shipped language.
        assertEquals("en", PlayerLanguage.resolve("_fr"));
        assertEquals("en", PlayerLanguage.resolve(" "));
        assertEquals("fr", PlayerLanguage.resolve("fr"));
        // isSupported does not fold case, though resolve accepts upper-case input such as BAR-DE.
        assertFalse(PlayerLanguage.isSupported("EN"));
        assertEquals("messages_en.yml", PlayerLanguage.fileName("nl"));
    }

    @Test
    void messagesSplitAtTheFirstMarkerAndPlaceholdersKeepFirstAppearanceOrder() {
        // Only the first {x} splits; the later one stays as text in the second piece.
        assertEquals(List.of("a ", " b {x}"), MessageSplit.around("a {x} b {x}", "x"));
        // A message that is only the marker gives two empty pieces.
        assertEquals(List.of("", ""), MessageSplit.around("{x}", "x"));
        assertEquals(List.of("a {x}"), MessageSplit.around("a {x}", "y"));
        assertEquals(List.of("a {x}"), MessageSplit.around("a {x}", ""));
        // A null message still gives one piece, the empty string.
        assertEquals(List.of(""), MessageSplit.around(null, "x"));
        // Names are taken in first-appearance order across all messages: null entries are skipped,
        // a repeat adds nothing, dotted names count, and {not one} with its space does not.
        assertEquals(List.of("player", "count", "item.name"),
                DrinkLang.order(Arrays.asList("{player} has {count}", null, "{count}x {item.name} {player} {not one}")));
    }
}
