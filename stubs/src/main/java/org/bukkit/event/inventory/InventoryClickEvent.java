/* Stand-in for the Paper API: a click in an open inventory. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private final InventoryAction action;
    private final int hotbarButton;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click, InventoryAction action, int hotbarButton) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
        this.action = action;
        this.hotbarButton = hotbarButton;
    }

    public ClickType getClick() { return click; }
    public InventoryAction getAction() { return action; }
    public int getHotbarButton() { return hotbarButton; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public HumanEntity getWhoClicked() { return getView().getPlayer(); }
    public Inventory getClickedInventory() { return rawSlot < 0 ? null : getView().getInventory(rawSlot); }
    public int getSlot() { return rawSlot < 0 ? rawSlot : getView().convertSlot(rawSlot); }
    public ItemStack getCurrentItem() { return rawSlot < 0 ? null : getView().getItem(rawSlot); }
    public ItemStack getCursor() { return getView().getCursor(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    public boolean isLeftClick() { return click.isLeftClick(); }
    public boolean isRightClick() { return click.isRightClick(); }
}
