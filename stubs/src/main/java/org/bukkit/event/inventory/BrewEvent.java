/* Stand-in for the Paper API: a brewing stand finishing. */
package org.bukkit.event.inventory;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.inventory.BrewerInventory;

public class BrewEvent extends BlockEvent implements Cancellable {
    private final BrewerInventory contents;
    private boolean cancelled;

    public BrewEvent(Block block, BrewerInventory contents) {
        super(block);
        this.contents = contents;
    }

    public BrewerInventory getContents() { return contents; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
