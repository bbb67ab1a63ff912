/* Stand-in for the Paper API: a crafting grid (slot 0 is the result). */
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.event.inventory.InventoryType;

public class CraftingInventory extends Inventory {
    public CraftingInventory(InventoryHolder holder, int size) {
        super(holder, size == 5 ? InventoryType.CRAFTING : InventoryType.WORKBENCH, size, null);
    }

    public ItemStack getResult() { return getItem(0); }
    public void setResult(ItemStack result) { setItem(0, result); }
    public ItemStack[] getMatrix() { return Arrays.copyOfRange(getContents(), 1, getSize()); }
}
