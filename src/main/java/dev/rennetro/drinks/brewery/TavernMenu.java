/*
 * Bukkit inventory holder for one tavern menu. It carries the viewing player and an optional move
 * target, so click handling can read them off the open inventory. The inventory must be attached
 * after creation, and hasMove reports whether a target was given.
 */
package dev.rennetro.drinks.brewery;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * One open tavern menu. Holds the viewer and the optional move target, so a
 * click handler has everything it needs on the holder.
 */
public final class TavernMenu implements InventoryHolder {

    /** Single-page button grid. */
    static final int SIZE = 27;

    /** Double-size variant used when a move target is present. */
    static final int SIZE_WITH_MOVE = 54;
    /**
     * Button slots 10, 12, 14 and 16 sit on every other column of the second nine-slot row.
     */
    static final int SLOT_SELL = 10;
    static final int SLOT_DAILY = 12;
    static final int SLOT_BUY = 14;
    static final int SLOT_JOURNAL = 16;

    final Player viewer;
    final Object moveTown;
    private Inventory inventory;

    TavernMenu(Player viewer) { this(viewer, null); }

    TavernMenu(Player viewer, Object moveTown) {
        this.viewer = viewer;
        this.moveTown = moveTown;
    }

    boolean hasMove() { return moveTown != null; }

    void attach(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }
}
