/*
 * Carries the per-view state of one barrel inventory: the spot and block it shows, who is viewing,
 * and whether the view is read-only or awaiting an empty confirmation. The holder is built first
 * and the inventory is bound later through attach, so getInventory returns null until attach runs.
 */
package dev.rennetro.drinks.brewery;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The ageing-barrel inventory.
 */
public final class BarrelMenu implements InventoryHolder {

    /**
     * Slot indices on a 45-slot grid of nine per row. GAUGE walks the first column from the bottom
     * row up to the top row.
     */
    static final int[] GAUGE = {36, 27, 18, 9, 0};

    static final int SLOT_BREWER = 11;
    static final int SLOT_BEER = 13;
    static final int SLOT_CLOCK = 15;
    /**
     * The progress bar covers PROGRESS_LENGTH consecutive slots starting at 19, that is 19 through
     * 25.
     */
    static final int PROGRESS_START = 19;
    static final int PROGRESS_LENGTH = 7;
    static final int SLOT_DRAW = 38;
    static final int SLOT_DRAW_ALL = 39;
    static final int SLOT_INFO = 41;
    /** "How to drink it" help slot. */
    static final int SLOT_MUG_HELP = 40;
    static final int SLOT_EMPTY = 43;
    static final int SIZE = 45;

    static final int[] INNER = {10, 12, 14, 16, 28, 29, 30, 31, 32, 33, 34};

    final String spot;
    final Block block;
    final Player viewer;
    boolean readOnly;

    /** Whether emptying the barrel is waiting for a confirming click. */
    boolean confirmEmpty;

    private Inventory inventory;

    BarrelMenu(String spot, Block block, Player viewer) {
        this.spot = spot;
        this.block = block;
        this.viewer = viewer;
    }

    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
