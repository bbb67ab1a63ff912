/* Stand-in for the Paper API: a brewing stand's bottles, ingredient and fuel. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class BrewerInventory extends Inventory {
    public BrewerInventory(InventoryHolder holder) {
        super(holder, InventoryType.BREWING, 5, null);
    }

}
