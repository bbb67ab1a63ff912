/* Stand-in for the Paper API: a display showing an item. */
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public class ItemDisplay extends Display {
    public enum ItemDisplayTransform { NONE, THIRDPERSON_LEFTHAND, THIRDPERSON_RIGHTHAND, FIRSTPERSON_LEFTHAND,
        FIRSTPERSON_RIGHTHAND, HEAD, GUI, GROUND, FIXED }

    private ItemStack item;
    private ItemDisplayTransform transform = ItemDisplayTransform.NONE;

    /**
     * With no item set this stub gives null, where Paper gives an empty air stack.
     */
    public ItemStack getItemStack() { return item == null ? null : item.clone(); }
    public void setItemStack(ItemStack item) { this.item = item == null ? null : item.clone(); }
    public ItemDisplayTransform getItemDisplayTransform() { return transform; }
    public void setItemDisplayTransform(ItemDisplayTransform transform) { this.transform = transform; }
}
