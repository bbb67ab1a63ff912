/* Stand-in for the Paper API: kinds of inventory with their default sizes. */
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27), PLAYER(41), CRAFTING(5), WORKBENCH(10), BARREL(27), CHISELED_BOOKSHELF(6), BREWING(5), ANVIL(3),
    GRINDSTONE(3), HOPPER(5), DISPENSER(9), ENDER_CHEST(27);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() { return size; }
}
