/* Stand-in for the Paper API: a bell ringing. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper's event, this one carries no direction the bell was struck from.
 */
public class BellRingEvent extends BlockEvent implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public BellRingEvent(Block block, Entity entity) {
        super(block);
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
