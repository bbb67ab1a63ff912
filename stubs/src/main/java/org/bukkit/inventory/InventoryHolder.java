/* Stand-in for the Paper API: something that owns an inventory (menus implement it). */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
