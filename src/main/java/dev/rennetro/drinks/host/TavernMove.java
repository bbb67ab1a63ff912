/*
 * A host-supplied handle on one inventory slot: slot names it, item reads it, mayMove checks the
 * player, and lift takes the item out. blocker is passed through as an opaque Object.
 */
package dev.rennetro.drinks.host;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * A move of the item in one slot, provided by the host.
 */
public interface TavernMove {
    int slot();

    /** Whether {@code player} may make the move. */
    boolean mayMove(Player player, Object blocker);

    /** What is in the slot right now; may be {@code null}. */
    ItemStack item(Player player);

    /**
     * Lifts it.
     *
     * @return whether something was taken.
     */
    boolean lift(Player player, Object blocker);
}
