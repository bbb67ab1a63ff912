/*
 * Relabels drink items in place in any inventory, and tells whether an inventory belongs to
 * something in the world. sweep gives each non-air stack that has meta to a Converter and writes
 * back only the stacks it reports as changed. It returns the number of stacks it wrote back.
 */
package dev.rennetro.drinks.brewery;

import org.bukkit.block.BlockState;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class DrinkRelabel {

    private DrinkRelabel() {
    }

    /**
     * A null inventory gives 0.
     */
    public static int sweep(Player holder, Inventory inv, Converter converter) {
        if (inv == null) {
            return 0;
        }
        ItemStack[] contents = inv.getContents();
        int changed = 0;
        for (int i = 0; i < contents.length; i++) {
            ItemStack stack = contents[i];
            if (stack != null
                    && !stack.getType().isAir()
                    && stack.hasItemMeta()
                    && converter.relabel(holder, stack)) {
                // Writes the changed stack back into slot i so the inventory holds the relabelled
                // item.
                inv.setItem(i, stack);
                changed++;
            }
        }
        return changed;
    }

    public static boolean worldContainer(Inventory inv) {
        if (inv == null) {
            return false;
        }
        InventoryHolder holder = inv.getHolder(false);
        // A Player is an Entity, so player inventories count here along with block and
        // double-chest inventories.
        return holder instanceof BlockState || holder instanceof DoubleChest || holder instanceof Entity;
    }

    @FunctionalInterface
    public interface Converter {

        /**
         * Returns true only when the stack was changed and should be written back.
         */
        boolean relabel(Player holder, ItemStack stack);
    }
}
