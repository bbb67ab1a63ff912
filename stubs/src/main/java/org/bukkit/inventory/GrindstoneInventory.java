/* Stand-in for the Paper API: a grindstone's two inputs and result. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class GrindstoneInventory extends Inventory {
    public GrindstoneInventory(InventoryHolder holder) {
        super(holder, InventoryType.GRINDSTONE, 3, null);
    }
}
