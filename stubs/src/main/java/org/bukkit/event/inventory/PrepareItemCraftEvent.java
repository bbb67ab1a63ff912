/* Stand-in for the Paper API: a crafting grid working out its result. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryView;

public class PrepareItemCraftEvent extends InventoryEvent {
    private final boolean repair;

    public PrepareItemCraftEvent(InventoryView view, boolean repair) {
        super(view);
        this.repair = repair;
    }

    public boolean isRepair() { return repair; }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }
}
