/* Stand-in for the Paper API: a barrel's state and its 27-slot inventory. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Barrel extends Container {
    public Barrel(Block block, Inventory inventory) {
        super(block, inventory);
    }
}
