/*
 * Checks the HUD and effect-icon rules the powers/HUD job rests on: HudRules' sides, lines, widths,
 * padding, spacers and auto offset, and EffectRules' mode words, icon families, levels, the
 * borrowed effects that no beer gives, and the plan that never overwrites a real effect.
 */
package dev.rennetro.drinks.brewery;

import static dev.rennetro.drinks.brewery.EffectRules.Slot.COMBAT;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.DEFECT;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.DRUNK;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.HANGOVER;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.MOBILITY;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.SENSES;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.VODKA;
import static dev.rennetro.drinks.brewery.EffectRules.Slot.WINE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HudEffectRulesTest {

    @Test
    void hudLinesWidthsPaddingAndOffsets() {
        // Parsing trims and ignores case, and an unknown word gives null rather than a default
        // side.
        assertEquals(HudRules.Side.LEFT, HudRules.Side.parse(" Left "));
        assertNull(HudRules.Side.parse("up"));
        List<HudRules.Entry> entries = List.of(new HudRules.Entry("a", "Flight", 65), new HudRules.Entry("b", "B", 1));
        // With room for one entry only Flight is kept, and the count is 1, the entry left out; a
        // negative limit leaves both out, so the count is 2.
        assertEquals(new HudRules.Lines(entries.subList(0, 1), 1), HudRules.lines(entries, 1));
        assertEquals(new HudRules.Lines(List.of(), 2), HudRules.lines(entries, -1));
        // 65 seconds print as 1:05 after two spaces, and the next line shows negative seconds
        // clamped to 0:00.
        assertEquals("• Flight  1:05", HudRules.bulletLine(entries.get(0)));
        assertEquals("0:00", HudRules.time(-5));
        // Each character has its own width and the result is their plain sum, 27 for these six.
        assertEquals(2 + 3 + 4 + 5 + 6 + 7, HudRules.width("il fA@"));
        // Text wider than the panel gets no padding; a screen too narrow gives no offset.
        assertEquals(new HudRules.Pad(0, 0), HudRules.pad(500, 200, HudRules.Side.LEFT));
        // A large width is built from repeats of one spacer glyph, while a small one mixes two
        // different glyphs.
        assertEquals("\ue30a\ue30a", HudRules.spacer(2048));
        assertEquals("\ue302\ue300", HudRules.spacer(5));
        assertEquals(0, HudRules.autoOffset(4, 200, 4));
    }

    @Test
    void modeWordsFamiliesAndLevels() {
        // Each mode takes three spellings, and surrounding spaces and capitals are ignored.
        for (String word : List.of("effets", "effects", " Effetti ")) assertEquals(EffectRules.Mode.EFFECTS, EffectRules.Mode.parse(word));
        for (String word : List.of("liste", "list", "lista")) assertEquals(EffectRules.Mode.LIST, EffectRules.Mode.parse(word));
        for (String word : List.of("les-deux", "both", "entrambi")) assertEquals(EffectRules.Mode.BOTH, EffectRules.Mode.parse(word));
        // A stored word that cannot be parsed falls back to EFFECTS; the next lookup answers only
        // HUD_MODE_KEY, so getting BOTH shows which key read asks for.
        assertEquals(EffectRules.Mode.EFFECTS, EffectRules.Mode.read(key -> "tout"));
        assertEquals(EffectRules.Mode.BOTH, EffectRules.Mode.read(key -> key.equals(BrewSettings.HUD_MODE_KEY) ? "both" : null));
        assertEquals(EffectRules.Slot.FUN, EffectRules.familyOf(Recipe.Power.FANFARE));
        assertEquals(MOBILITY, EffectRules.familyOf(Recipe.Power.FLIGHT));
        assertEquals(COMBAT, EffectRules.familyOf(Recipe.Power.FROST));
        assertEquals(SENSES, EffectRules.familyOf(Recipe.Power.WATCH));
        assertEquals(EffectRules.Slot.HARVEST, EffectRules.familyOf(Recipe.Power.MAGNET));
        // Level 3 gives no amplifier, 4 gives 1, and 99 gives only 4.
        assertEquals(0, EffectRules.drunkAmplifier(3));
        assertEquals(1, EffectRules.drunkAmplifier(4));
        assertEquals(4, EffectRules.drunkAmplifier(99));
        // A partial tick rounds up: 51 gives 2.
        assertEquals(1, EffectRules.ticks(1));
        assertEquals(2, EffectRules.ticks(51));
        // Without the flag even BOTH shows no icons, and the list then appears even in EFFECTS
        // mode.
        assertFalse(EffectRules.showsEffects(EffectRules.Mode.LIST, true));
        assertFalse(EffectRules.showsEffects(EffectRules.Mode.BOTH, false));
        assertFalse(EffectRules.showsList(EffectRules.Mode.EFFECTS, true));
        assertTrue(EffectRules.showsList(EffectRules.Mode.EFFECTS, false));
    }

    @Test
    void noIconBorrowsAnEffectAShippedBeerGives() {
        for (Recipe r : RecipeBook.defaultRecipes()) {
            for (Recipe.EffectSpec e : r.effects()) {
                // Each slot key is checked against each effect id in the shipped book.
                for (EffectRules.Slot slot : EffectRules.Slot.values()) assertFalse(slot.key().equals(e.id()), r.id() + " gives " + e.id());
            }
        }
    }

    @Test
    void planSendsChangesRemovesLiveIconsAndLeavesRealEffectsAlone() {
        EffectRules.Desired want = new EffectRules.Desired();
        // DRUNK keeps 6000 at level 1: the higher amplifier beats the longer 9000, and between
        // equal levels the longer time wins. HANGOVER's zero time is dropped.
        want.put(DRUNK, 5000, 1);
        want.put(DRUNK, 6000, 1);
        want.put(DRUNK, 9000, 0);
        want.put(HANGOVER, 0, 3);
        for (EffectRules.Slot slot : List.of(DEFECT, VODKA, COMBAT, SENSES)) want.put(slot, 4000, 0);
        want.put(MOBILITY, 4000, 1);
        assertEquals(new EffectRules.Want(6000, 1), want.wants().get(DRUNK));
        assertFalse(want.wants().containsKey(HANGOVER));
        Map<EffectRules.Slot, EffectRules.Sent> sent = Map.of(HANGOVER, new EffectRules.Sent(5000, 0, 6000),
                WINE, new EffectRules.Sent(3000, 0, 6000), DEFECT, new EffectRules.Sent(5000, 0, 9000),
                VODKA, new EffectRules.Sent(8000, 0, 9000), MOBILITY, new EffectRules.Sent(4000, 0, 10_000),
                COMBAT, new EffectRules.Sent(4000, 1, 9000));
        // COMBAT and SENSES are passed as holding real effects, so neither is sent though both are
        // wanted, and COMBAT's record is forgotten.
        EffectRules.Plan plan = EffectRules.plan(want.wants(), sent, Set.of(COMBAT, SENSES), 10_000, 1000);
        // WINE and HANGOVER are both no longer wanted and differ only in their record's first
        // number, 3000 against 5000; only HANGOVER is removed.
        assertEquals(List.of(WINE, COMBAT), plan.forget());
        assertEquals(List.of(HANGOVER), plan.remove());
        // DRUNK has no record. MOBILITY's record differs only in amplifier. VODKA is sent again
        // while DEFECT, with the same want, is not; their records differ in 8000 against 5000.
        assertEquals(Set.of(DRUNK, VODKA, MOBILITY), plan.send().keySet());
    }
}
