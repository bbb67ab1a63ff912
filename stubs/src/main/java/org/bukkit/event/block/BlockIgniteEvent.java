/* Stand-in for the Paper API: a block catching fire. */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/**
 * Unlike Paper's event, this one records no ignite cause, igniting block or player.
 */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private final Entity ignitingEntity;
    private boolean cancelled;

    public BlockIgniteEvent(Block block, Entity ignitingEntity) {
        super(block);
        this.ignitingEntity = ignitingEntity;
    }

    public Entity getIgnitingEntity() { return ignitingEntity; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
