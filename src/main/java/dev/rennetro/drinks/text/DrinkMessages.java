/*
 * A lookup contract for message text by dotted key. It returns a plain String, with or without a
 * player and a placeholder map, or a Component for a player with a placeholder token and the
 * value component put in its place.
 */
package dev.rennetro.drinks.text;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/**
 * The module's message strings, looked up by dotted key.
 */
public interface DrinkMessages {
    String msg(String key);

    String msg(String key, Map<String, String> placeholders);

    String msg(Player player, String key);

    String msg(Player player, String key, Map<String, String> placeholders);

    // The Component form of `msg`, for a player.
    Component component(
        Player player,
        String key,
        Map<String, String> placeholders,
        String token,
        Component value
    );

    /**
     * Gives the placeholder names that belong to a key, as an ordered list.
     */
    List<String> placeholderOrder(String key);
}
