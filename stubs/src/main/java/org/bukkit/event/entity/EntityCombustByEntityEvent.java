/* Stand-in for the Paper API: an entity set on fire by another. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityCombustByEntityEvent extends EntityEvent implements Cancellable {
    private final Entity combuster;
    private final float duration;
    private boolean cancelled;

    public EntityCombustByEntityEvent(Entity combuster, Entity entity, float duration) {
        super(entity);
        this.combuster = combuster;
        this.duration = duration;
    }

    public Entity getCombuster() { return combuster; }
    /**
     * Unlike Paper, a listener cannot change the burn duration here.
     */
    public float getDuration() { return duration; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
