/*
 * Stand-in for the Paper API: what a player has open: a top inventory over their own, raw slots
 * counting the top first, and the stack on the cursor.
 */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;

public class InventoryView {
    private final Inventory top;
    private final HumanEntity player;
    private ItemStack cursor;

    public InventoryView(Inventory top, HumanEntity player) {
        this.top = top;
        this.player = player;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public org.bukkit.event.inventory.InventoryType getType() { return top.getType(); }
    public Component title() { return top.title(); }
    public ItemStack getCursor() { return cursor; }
    public void setCursor(ItemStack item) { cursor = item == null || item.isEmpty() ? null : item; }

    /** The inventory a raw slot lies in. */
    public Inventory getInventory(int rawSlot) { return rawSlot < top.getSize() ? top : getBottomInventory(); }

    /** The slot index inside its own inventory; the player's hotbar comes after the 27 upper slots. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) return rawSlot;
        int s = rawSlot - top.getSize();
        return s >= 27 ? s - 27 : s + 9;
    }

    public ItemStack getItem(int rawSlot) { return getInventory(rawSlot).getItem(convertSlot(rawSlot)); }
    public void setItem(int rawSlot, ItemStack item) { getInventory(rawSlot).setItem(convertSlot(rawSlot), item); }
}
