/* Stand-in for the Paper API: a painting or frame broken by an entity. */
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/**
 * Extends Event directly, unlike Bukkit, where it is a HangingBreakEvent.
 */
public class HangingBreakByEntityEvent extends Event implements Cancellable {
    private final Entity entity;
    private final Entity remover;
    private boolean cancelled;

    public HangingBreakByEntityEvent(Entity entity, Entity remover) {
        this.entity = entity;
        this.remover = remover;
    }

    public Entity getEntity() { return entity; }
    public Entity getRemover() { return remover; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
