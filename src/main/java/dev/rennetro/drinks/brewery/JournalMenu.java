/*
 * Holds the state of one open journal chest: the viewer, an owner key, the chapter shown and the
 * page. The menu is built first, and attach stores the inventory that getInventory later returns,
 * which is null until attach has run. The slot constants lay out a 54-slot chest: tabs along the
 * top row from slot 0, close at slot 8, paging controls on the bottom row, and 24 entry slots in
 * two blocks.
 */
package dev.rennetro.drinks.brewery;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The player's brewery journal menu: a chest with one tab per chapter. This
 * holder marks the menu as the journal's and carries the viewed chapter and page.
 */
public final class JournalMenu implements InventoryHolder {

    static final int SIZE = 54;

    /** The first tab slot; the tabs follow in chapter order. */
    static final int TAB_START = 0;

    /** The close button. */
    static final int SLOT_CLOSE = 8;
    static final int SLOT_PREV = 45;
    static final int SLOT_PAGE = 49;
    static final int SLOT_NEXT = 53;

    /** The 24 entry slots, in filing order. */
    static final int[] ENTRIES = {10, 11, 12, 19, 20, 21, 28, 29, 30, 37, 38, 39,
            14, 15, 16, 23, 24, 25, 32, 33, 34, 41, 42, 43};

    final Player viewer;
    JournalChapter chapter = JournalChapter.SUMMARY;
    final String owner;
    int page;
    private Inventory inventory;

    JournalMenu(Player viewer, String owner) {
        this.viewer = viewer;
        this.owner = owner;
    }

    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    /** Whether a slot is one of the chapter tabs. */
    static boolean isTab(int slot) {
        // With 8 chapters the tabs cover slots 0 to 7; one more chapter would make slot 8, the
        // close button, count as a tab too.
        return slot >= TAB_START && slot < TAB_START + JournalChapter.values().length;
    }

    /** The entry slot's index within its page, or -1 for any other slot. */
    static int entryIndex(int slot) {
        // A linear search over the 24 slots; tabs, buttons and border slots return -1.
        for (int i = 0; i < ENTRIES.length; i++) {
            if (ENTRIES[i] == slot) return i;
        }
        return -1;
    }

    /** Pages a chapter of {@code entries} fills. */
    static int pages(int entries) {
        // The same ceiling rule as JournalChapter.pages at 24 per page: 24 entries fill 1 page, 25
        // fill 2 and 0 still give 1.
        return Math.max(1, (entries + ENTRIES.length - 1) / ENTRIES.length);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
