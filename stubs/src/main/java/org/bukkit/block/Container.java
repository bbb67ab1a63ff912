/* Stand-in for the Paper API: a block state with an inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public abstract class Container extends BlockState implements InventoryHolder {
    private final Inventory inventory;

    protected Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() { return inventory; }
}
