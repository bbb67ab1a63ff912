/*
 * Holds one player's open cauldron screen as an InventoryHolder: the cauldron's spot and block,
 * the viewer, and the fixed layout of a 45-slot inventory. The five ingredient slots map by
 * position onto the ingredients array. The stir game fields keep the running game, its scheduled
 * task and the brew settings it was started with. The inventory is attached after construction, so
 * getInventory returns null until attach is called.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class CauldronMenu implements InventoryHolder {

    /**
     * Positions in INGREDIENT_SLOTS and ingredients; for example, AROMA_1 = 3 maps to slot 14.
     */
    static final int MALT = 0;
    static final int SUGAR = 1;
    static final int YEAST = 2;
    static final int AROMA_1 = 3;
    static final int AROMA_2 = 4;
    static final int[] INGREDIENT_SLOTS = { 10, 11, 12, 14, 15 };

    static final int SLOT_INFO = 4;
    static final int SLOT_FIRE = 19;
    static final int SLOT_WATER = 20;
    static final int SLOT_PREVIEW = 22;
    static final int SLOT_JOURNAL = 25;
    static final int BAR_START = 27;
    static final int SLOT_STIR = 38;
    static final int SLOT_POUR = 40;
    static final int SLOT_BUCKET = 42;
    static final int SIZE = 45;

    static final int[] INNER = { 13, 16, 21, 23, 24 };

    final String spot;
    final Block block;
    final Player viewer;

    /**
     * Shares its indexing with INGREDIENT_SLOTS, so ingredients[i] is the item in slot
     * INGREDIENT_SLOTS[i].
     */
    final ItemStack[] ingredients = new ItemStack[INGREDIENT_SLOTS.length];
    final List<ItemStack> reserved = new ArrayList<>();

    StirGame game;
    BukkitTask gameTask;
    String gameBrew;
    boolean gameHoney;
    /**
     * Starts true, unlike the other game flags.
     */
    boolean gameYeast = true;
    int gameBoost;

    private Inventory inventory;

    CauldronMenu(String spot, Block block, Player viewer) {
        this.spot = spot;
        this.block = block;
        this.viewer = viewer;
    }

    void attach(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * False when no game has started or the game has finished.
     */
    boolean running() {
        return game != null && !game.finished();
    }

    /**
     * The bar covers BrewRules.BAR_LENGTH slots, starting at slot 27.
     */
    static boolean isBar(int slot) {
        return slot >= BAR_START && slot < BAR_START + BrewRules.BAR_LENGTH;
    }

    /**
     * Gives the ingredient index for an inventory slot, for example slot 12 gives 2 (YEAST); any
     * other slot gives -1.
     */
    static int ingredientAt(int slot) {
        for (int i = 0; i < INGREDIENT_SLOTS.length; i++) {
            if (INGREDIENT_SLOTS[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    static boolean isAromaIndex(int index) {
        return index == AROMA_1 || index == AROMA_2;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
