/* Stand-in for the Paper API: the six book slots of a chiseled bookshelf. */
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;

public class ChiseledBookshelfInventory extends Inventory {
    public ChiseledBookshelfInventory(InventoryHolder holder) {
        super(holder, InventoryType.CHISELED_BOOKSHELF, 6, null);
    }
}
