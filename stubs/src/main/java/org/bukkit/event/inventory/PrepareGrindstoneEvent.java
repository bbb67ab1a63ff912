/* Stand-in for the Paper API: a grindstone working out its result. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.GrindstoneInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareGrindstoneEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareGrindstoneEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getResult() { return result; }

    @Override
    public GrindstoneInventory getInventory() { return (GrindstoneInventory) super.getInventory(); }
    public void setResult(ItemStack result) { this.result = result; }
}
