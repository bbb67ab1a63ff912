/* Stand-in for the Paper API: a human: inventory, open view, cursor and game mode. */
package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, InventoryType.ENDER_CHEST, 27, null);
    private final InventoryView crafting = new InventoryView(new CraftingInventory(this, 5), this);
    private InventoryView open;
    private final GameMode gameMode = GameMode.SURVIVAL;

    @Override
    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }
    /**
     * Always survival in this stub, since the mode is fixed and nothing can change it, unlike
     * Paper, where a player's game mode can change.
     */
    public GameMode getGameMode() { return gameMode; }
    public ItemStack getItemInHand() { return inventory.getItemInMainHand(); }

    /** The open view; with nothing open, the player's own crafting view. */
    public InventoryView getOpenInventory() { return open != null ? open : crafting; }

    public void setItemOnCursor(ItemStack item) { getOpenInventory().setCursor(item); }

    /** Opens the inventory after the open event, closing whatever was open first. */
    public InventoryView openInventory(Inventory inv) {
        if (open != null) closeInventory();
        InventoryView view = new InventoryView(inv, this);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return null;
        open = view;
        inv.getViewers().add(this);
        return view;
    }

    public void closeInventory() {
        if (open == null) return;
        InventoryView view = open;
        Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(view));
        if (open == view) {
            open = null;
            view.getTopInventory().getViewers().remove(this);
            ItemStack cursor = view.getCursor();
            if (cursor != null) inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(getLocation(), rest));
        }
    }

    @Override
    public double getHeight() { return 1.8; }

    @Override
    public double getEyeHeight() { return 1.62; }
}
