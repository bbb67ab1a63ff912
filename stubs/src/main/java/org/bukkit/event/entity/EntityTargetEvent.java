/* Stand-in for the Paper API: a mob choosing a target. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityTargetEvent extends EntityEvent implements Cancellable {
    /**
     * Fixed here with no setter, while Bukkit lets listeners change the target with setTarget.
     */
    private final Entity target;
    private final TargetReason reason;
    private boolean cancelled;

    public EntityTargetEvent(Entity entity, Entity target, TargetReason reason) {
        super(entity);
        this.target = target;
        this.reason = reason;
    }

    public Entity getTarget() { return target; }
    public TargetReason getReason() { return reason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum TargetReason { CLOSEST_PLAYER, TARGET_ATTACKED_ENTITY, TARGET_ATTACKED_NEARBY_ENTITY, FORGOT_TARGET, CUSTOM }
}
