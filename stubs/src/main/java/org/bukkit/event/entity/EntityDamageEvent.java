/* Stand-in for the Paper API: an entity taking damage. */
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) {
        super(entity);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public enum DamageCause { CONTACT, ENTITY_ATTACK, ENTITY_SWEEP_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK,
        LAVA, DROWNING, BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, MAGIC, WITHER, FREEZE, HOT_FLOOR, STARVATION, SUICIDE,
        KILL, POISON, CUSTOM }

    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Returns the raw damage in this stub, while Bukkit returns the damage after modifiers such as
     * armor.
     */
    public double getFinalDamage() { return damage; }
}
