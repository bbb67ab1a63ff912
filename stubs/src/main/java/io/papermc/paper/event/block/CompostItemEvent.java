/* Stand-in for the Paper API: an item put in a composter. */
package io.papermc.paper.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Paper's event, this stub declares no HandlerList or getHandlerList.
 */
public class CompostItemEvent extends BlockEvent implements Cancellable {
    private ItemStack item;
    private boolean willRaiseLevel;
    private boolean cancelled;

    public CompostItemEvent(Block block, ItemStack item, boolean willRaiseLevel) {
        super(block);
        this.item = item;
        this.willRaiseLevel = willRaiseLevel;
    }

    public ItemStack getItem() { return item; }
    public boolean isWillRaiseLevel() { return willRaiseLevel; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public void setWillRaiseLevel(boolean raise) { this.willRaiseLevel = raise; }
}
