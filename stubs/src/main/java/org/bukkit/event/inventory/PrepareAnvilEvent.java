/* Stand-in for the Paper API: an anvil working out its result. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.AnvilInventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends InventoryEvent {
    private ItemStack result;

    public PrepareAnvilEvent(InventoryView view, ItemStack result) {
        super(view);
        this.result = result;
    }

    public ItemStack getResult() { return result; }

    @Override
    public AnvilInventory getInventory() { return (AnvilInventory) super.getInventory(); }
    public void setResult(ItemStack result) { this.result = result; }
}
