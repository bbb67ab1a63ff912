/*
 * Builds the display name and lore lines for a vodka bottle from a DrinkText lookup, a recipe and
 * a distilled flag. Recipe-specific text is shown only when the bottle is distilled and the recipe
 * is non-null; in every other case the unknown name is used and the extra lore line is left out.
 * distiller turns a stored UUID string into the name that bottleLore takes as who.
 */
package dev.rennetro.drinks.brewery.vodka;

import dev.rennetro.drinks.brewery.BrewItems;
import dev.rennetro.drinks.brewery.DrinkText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * The text of a vodka bottle: its name and its lore lines.
 */
public final class VodkaText {

    private VodkaText() {}

    /**
     * The bottle's name, or the unknown-vodka name when the recipe is not
     * known or missing.
     */
    public static Component bottleName(DrinkText t,
        VodkaRecipes.Vodka v, boolean distilled) {
        // Both conditions are needed: a distilled bottle whose recipe is null still gets the
        // unknown name, so nameKey is never called on null.
        return distilled && v != null
            ? t.line("brewery.vodka.bottle-name", Map.of("name", t.part(v.nameKey())))
            : t.line("brewery.vodka.unknown-name");
    }

    /**
     * The bottle's lore: shots left, the recipe's extra line when known,
     * who distilled it, and the hint.
     *
     * @param who who made it, as a name, or {@code null} to leave that line out
     */
    public static List<Component> bottleLore(DrinkText t,
        VodkaRecipes.Vodka v, boolean distilled, String who, int stored, int max) {
        List<Component> lore = new ArrayList<>();
        // The numbers are shown as given, with no clamping: stored 3 and max 5 fill "shots" with
        // "3" and "max" with "5".
        lore.add(t.line("brewery.vodka.bottle-shots",
            Map.of("shots", Integer.toString(stored), "max", Integer.toString(max))));
        if (distilled && v != null) {
            // Muted grey, not italic: a quiet extra line.
            lore.add(t.coloured("&7", v.prankKey()).decoration(
                TextDecoration.ITALIC, false));
        }
        // A null who leaves the distiller line out; distiller returns null for a null UUID, so its
        // result can be passed straight in.
        if (who != null) lore.add(t.line("brewery.vodka.bottle-distiller", Map.of("player", who)));
        // Not gated on whether there are shots left.
        lore.add(t.line("brewery.vodka.bottle-hint"));
        return lore;
    }

    /** @return the distiller's name, or {@code null} when there is no UUID. */
    public static String distiller(String uuid) {
        // Null passes straight through, which makes bottleLore skip the distiller line.
        return uuid == null ? null : BrewItems.nameOf(uuid);
    }
}
