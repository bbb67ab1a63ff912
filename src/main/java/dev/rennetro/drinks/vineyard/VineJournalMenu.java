/*
 * Holds the per-viewer state of the journal chest: who views whose journal, the current chapter
 * and page, and a back target. It also defines the slot layout used to place and recognise items.
 * As an InventoryHolder it carries this state with the inventory, which must be bound with attach
 * after the inventory is created. pages and ENTRIES together decide how a chapter splits into
 * pages.
 */
package dev.rennetro.drinks.vineyard;

import org.bukkit.inventory.InventoryHolder;

/**
 * Layout and state of the journal chest: chapter tabs in the first slots of the top row, a page of
 * entries, and the navigation bar on the bottom row.
 */
public final class VineJournalMenu implements InventoryHolder {

    /** The player who opened the chest. */
    final org.bukkit.entity.Player viewer;
    /** Whose journal is shown. */
    final String owner;

    Chapter chapter = Chapter.WINES;
    int page;
    /** Where to go back to, or {@code null}. */
    String back;
    private org.bukkit.inventory.Inventory inventory;

    VineJournalMenu(org.bukkit.entity.Player viewer, String owner) {
        this.viewer = viewer;
        this.owner = owner;
    }

    /** Binds the inventory this holder owns. */
    void attach(org.bukkit.inventory.Inventory inventory) {
        this.inventory = inventory;
    }

    /** The inventory this holder owns — {@code null} until attached. */
    @Override
    public org.bukkit.inventory.Inventory getInventory() {
        return inventory;
    }

    /**
     * A 54-slot chest has six rows of nine. Close sits at the top-right corner, and prev, page and
     * next sit at the left end, middle and right end of the bottom row.
     */
    static final int SIZE = 54;
    static final int TAB_START = 0;
    static final int SLOT_CLOSE = 8;
    static final int SLOT_PREV = 45;
    static final int SLOT_PAGE = 49;
    static final int SLOT_NEXT = 53;

    /** The four chapters, in tab order. */
    public enum Chapter {
        WINES(0x8E1E32),
        TERROIRS(0x8A6A3A),
        PAIRINGS(0x4E7A2E),
        /** Wines seen but never tasted. */
        CELLAR(0x4A5A7A);

        /** Trim colour as {@code 0xRRGGBB}. */
        private final int rgb;

        Chapter(int rgb) {
            this.rgb = rgb;
        }

        public int rgb() {
            return rgb;
        }

        /**
         * Maps a tab index to its chapter in declaration order, or null outside 0..3.
         */
        public static Chapter atTab(int tab) {
            return tab >= 0 && tab < values().length ? values()[tab] : null;
        }
    }

    /** Content slots in reading order: a left and a right block of three columns by four rows (24 entries/page). */
    static final int[] ENTRIES = {
            10, 11, 12, 19, 20, 21, 28, 29, 30, 37, 38, 39,
    14, 15, 16, 23, 24, 25, 32, 33, 34, 41, 42, 43,
    };

    /**
     * With TAB_START 0 and four chapters, slots 0 to 3 are tabs.
     */
    static boolean isTab(int slot) {
        return slot >= TAB_START && slot < TAB_START + Chapter.values().length;
    }

    /** Pages a chapter of {@code entries} spills onto — empty chapters still show page one. */
    static int pages(int entries) {
        // Ceiling division by the 24 entries a page holds, raised to at least one. For example, 0
        // entries give 1 page, 24 give 1, and 25 give 2.
        return Math.max(1, (entries + ENTRIES.length - 1) / ENTRIES.length);
    }
}
