/* Stand-in for the Paper API: experience mending an item. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/**
 * Carries no repair amount or experience orb, unlike Bukkit.
 */
public class PlayerItemMendEvent extends PlayerEvent implements Cancellable {
    private ItemStack item;
    private boolean cancelled;

    public PlayerItemMendEvent(Player player, ItemStack item) {
        super(player);
        this.item = item;
    }

    public ItemStack getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
