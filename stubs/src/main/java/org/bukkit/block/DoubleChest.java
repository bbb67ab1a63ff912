/* Stand-in for the Paper API: the holder of a large chest's inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class DoubleChest implements InventoryHolder {
    private final Inventory inventory;

    public DoubleChest(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
