/* Stand-in for the Paper API: an anvil's two inputs and result. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class AnvilInventory extends Inventory {
    public AnvilInventory(InventoryHolder holder) {
        super(holder, InventoryType.ANVIL, 3, null);
    }
}
