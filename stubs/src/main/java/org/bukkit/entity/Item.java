/* Stand-in for the Paper API: a dropped item stack lying in the world. */
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private ItemStack stack;
    private int pickupDelay = 10;
    private UUID owner;
    private boolean canPlayerPickup = true;

    public ItemStack getItemStack() { return stack == null ? null : stack.clone(); }
    public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    public int getPickupDelay() { return pickupDelay; }
    public void setPickupDelay(int ticks) { this.pickupDelay = ticks; }
    public UUID getOwner() { return owner; }
    public void setOwner(UUID owner) { this.owner = owner; }
    /**
     * Always true in this stub, which has no setter, unlike Paper's.
     */
    public boolean canPlayerPickup() { return canPlayerPickup; }

    @Override
    public double getHeight() { return 0.25; }

    @Override
    public double getWidth() { return 0.25; }
}
