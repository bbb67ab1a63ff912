/*
 * Brings the loaded plugin configuration up to date in two passes that share one change flag. The
 * first pass compares it with the config.yml bundled in the jar. The second hands the
 * brewery.recipes rows to RecipeUpgrade and writes back whatever comes out. apply runs the passes
 * in that order and logs what each one did. It then calls saveConfig once at the end, and only if
 * either pass changed something. missing and shipped are the helpers for the first pass.
 */
package dev.rennetro.tavernvine;

import dev.rennetro.drinks.brewery.RecipeUpgrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Config-file upgrades. Two things, both conservative:
 * <ul>
 *   <li>Every leaf key the shipped template has but the file on disk
 *       lacks is added with its shipped value.</li>
 *   <li>{@code brewery.recipes}: {@link RecipeUpgrade} adds missing shipped
 *       beers and moves rows still at an old shipped value to the new one.</li>
 * </ul>
 * The file is saved only when something changed.
 */
final class ConfigUpgrade {

    /**
     * Only static members; no instances are made.
     */
    private ConfigUpgrade() {}

    /**
     * Works on plugin.getConfig() directly, so later reads of the config see the added keys even
     * before the file is saved.
     */
    static void apply(TavernVinePlugin plugin) {
        // Null when the jar has no config.yml or it cannot be read; the leaf-key pass is then
        // skipped.
        YamlConfiguration jar = shipped(plugin);
        boolean changed = false;
        List<String> added = new ArrayList<>();

        if (jar != null) {
            // Deep keys on both sides. A jar key a.b.c is added when the disk config lacks a.b.c,
            // even if it has a or a.b.
            for (String key : missing(plugin.getConfig().getKeys(true), jar)) {
                plugin.getConfig().set(key, jar.get(key));
                added.add(key);
            }
            // The recipe pass below can only set this to true, never back to false.
            changed = !added.isEmpty();
        }

        // Runs even when the jar could not be read. A brewery.recipes list that the leaf pass just
        // copied from the jar counts as set here, so it goes through RecipeUpgrade too.
        if (plugin.getConfig().isSet("brewery.recipes")) {
            RecipeUpgrade.Result r = RecipeUpgrade.upgrade(plugin.getConfig().getMapList("brewery.recipes"));
            if (r.changed()) {
                // The whole list is replaced with the rows RecipeUpgrade returned.
                plugin.getConfig().set("brewery.recipes", r.rows());
                changed = true;
                if (!r.added().isEmpty()) {
                    plugin.getLogger().warning("Tavern & Vine: " + r.added().size()
                            + " shipped beer(s) were missing from brewery.recipes and have been added: "
                            + String.join(", ", r.added())
                            + ". Nothing you had was changed; delete any row you do not want.");
                }
                if (!r.updated().isEmpty()) {
                    plugin.getLogger().warning("Tavern & Vine: brewery.recipes rows still at an "
                            + "old shipped value were moved to the new one: "
                            + String.join(", ", r.updated())
                            + ". Fields you had edited were left alone.");
                }
            }
        }

        // Logged at info level, unlike the recipe messages, which are warnings.
        if (!added.isEmpty()) {
            plugin.getLogger().info("Tavern & Vine: " + added.size()
                    + " setting(s) missing from config.yml were added with their default value: "
                    + added + ".");
        }
        // A single save covers both passes; an unchanged file is never rewritten.
        if (changed) plugin.saveConfig();
    }

    // -- leaf-key pass ---------------------------------------------------

    /** Leaf keys {@code jar} has that {@code onDisk} lacks; parents excluded. */
    static List<String> missing(Set<String> onDisk, YamlConfiguration jar) {
        // Keys come back in the order the jar's getKeys(true) yields them.
        List<String> out = new ArrayList<>();
        for (String key : jar.getKeys(true)) {
            // Section keys are skipped, so only leaf values are ever copied and a section the user
            // already has is never replaced wholesale.
            if (!jar.isConfigurationSection(key) && !onDisk.contains(key)) out.add(key);
        }
        return out;
    }

    private static YamlConfiguration shipped(TavernVinePlugin plugin) {
        try (InputStream in = plugin.getResource("config.yml")) {
            // No bundled config.yml reads as null, the same as a read failure.
            if (in == null) return null;
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                // Read as UTF-8 whatever the platform default charset is.
                return YamlConfiguration.loadConfiguration(reader);
            }
        } catch (IOException e) {
            // An I/O failure while opening or closing the stream also reads as null, so apply just
            // skips the leaf pass.
            return null;
        }
    }
}
