/* Stand-in for the Paper API: a player tiring. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;

/**
 * getEntity is inherited here and typed as Entity, unlike Bukkit, where this event returns a
 * HumanEntity.
 */
public class EntityExhaustionEvent extends EntityEvent implements Cancellable {
    private float exhaustion;
    private boolean cancelled;

    public EntityExhaustionEvent(HumanEntity entity, float exhaustion) {
        super(entity);
        this.exhaustion = exhaustion;
    }

    public float getExhaustion() { return exhaustion; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
}
