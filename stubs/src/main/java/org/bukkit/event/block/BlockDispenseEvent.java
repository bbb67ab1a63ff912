/* Stand-in for the Paper API: a dispenser shooting out an item. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class BlockDispenseEvent extends BlockEvent implements Cancellable {
    private ItemStack item;
    private final Vector velocity;
    private boolean cancelled;

    public BlockDispenseEvent(Block block, ItemStack item, Vector velocity) {
        super(block);
        this.item = item;
        this.velocity = velocity;
    }

    /**
     * Unlike Paper, a listener cannot replace the item or the velocity here.
     */
    public ItemStack getItem() { return item; }
    public Vector getVelocity() { return velocity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
