/* Stand-in for the Paper API: a player finishing eating or drinking the held item. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private ItemStack item;
    private final EquipmentSlot hand;
    private boolean cancelled;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /**
     * Hands out the stored stack itself, unlike Bukkit, whose getItem gives a copy that only
     * setItem can make count.
     */
    public ItemStack getItem() { return item; }
    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    private ItemStack replacement;

    public void setItem(ItemStack item) { this.item = item; }
    public ItemStack getReplacement() { return replacement; }
    public void setReplacement(ItemStack replacement) { this.replacement = replacement; }
}
