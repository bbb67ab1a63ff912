/*
 * Groups the two Bukkit inventory holders of the vodka brewery: Pot, for a placed pot's menu, and
 * Book, for a journal view. Each holder is built first and then given its inventory through
 * attach. getInventory returns null until then, so attach must run before anything reads it.
 */
package dev.rennetro.drinks.brewery;

import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

final class VodkaMenus {

    private VodkaMenus() {}

    /**
     * The open pot's interior: potatoes, aroma, result, heat and book slots.
     *
     * <p>Everything session-bound rides on the holder — a click handler must
     * never need to re-find a session from a position.
     */
    static final class Pot implements InventoryHolder {
        static final int SIZE = 27;
        static final int SLOT_POTATOES = 10;
        static final int SLOT_AROMA = 12;
        static final int SLOT_RESULT = 14;
        static final int SLOT_HEAT = 16;
        static final int SLOT_BOOK = 22;

        /**
         * Location key of the pot session; together with block and viewer, this is all a click
         * handler reads.
         */
        final String spot;
        final Block block;
        final Player viewer;
        private Inventory inventory;

        Pot(String spot, Block block, Player viewer) {
            this.spot = spot;
            this.block = block;
            this.viewer = viewer;
        }

        void attach(Inventory inventory) { this.inventory = inventory; }

        @Override
        public Inventory getInventory() { return inventory; }
    }

    /**
     * An open vodka journal, showing the journal of {@code owner} to {@code viewer}.
     */
    static final class Book implements InventoryHolder {
        static final int SIZE = 54;
        /**
         * Close button at the end of the first row, count display in the middle of the sixth row.
         */
        static final int SLOT_CLOSE = 8;
        static final int SLOT_COUNT = 49;

        final Player viewer;
        /**
         * Whose journal is shown; it can differ from the viewer.
         */
        final UUID owner;
        private Inventory inventory;

        Book(Player viewer, UUID owner) {
            this.viewer = viewer;
            this.owner = owner;
        }

        void attach(Inventory inventory) { this.inventory = inventory; }

        @Override
        public Inventory getInventory() { return inventory; }
    }
}
