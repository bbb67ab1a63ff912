/* Stand-in for the Paper API: an entity knocked back by an attack. */
package io.papermc.paper.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;
import org.bukkit.util.Vector;

/**
 * Unlike Paper's event, this stub declares no HandlerList or getHandlerList.
 */
public class EntityPushedByEntityAttackEvent extends EntityEvent implements Cancellable {
    private final Entity pushedBy;
    private Vector knockback;
    private boolean cancelled;

    public EntityPushedByEntityAttackEvent(Entity entity, Entity pushedBy, Vector knockback) {
        super(entity);
        this.pushedBy = pushedBy;
        this.knockback = knockback;
    }

    public Entity getPushedBy() { return pushedBy; }
    public Vector getKnockback() { return knockback; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public void setKnockback(Vector knockback) { this.knockback = knockback; }
}
