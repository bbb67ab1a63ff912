/*
 * Stand-in for the Paper API: an entity with health, potion effects, attributes and a line of
 * sight. Damage goes through the damage events; at no health it dies.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.Vector;

public class LivingEntity extends Entity implements ProjectileSource {
    private double health = 20;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private boolean ai = true;
    private boolean invisible;
    private Player killer;
    private boolean dead;

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = Math.max(0, Math.min(health, getAttribute(Attribute.MAX_HEALTH).getValue())); }
    public AttributeInstance getAttribute(Attribute a) { return attributes.computeIfAbsent(a, AttributeInstance::new); }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    /** Stand-in: nothing here pushes entities or despawns them, so these two keep nothing. */
    public void setCollidable(boolean collidable) { }
    public void setRemoveWhenFarAway(boolean remove) { }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public Player getKiller() { return killer; }
    /**
     * These four are always false in this stub, unlike Paper, where they follow the entity's
     * actual state.
     */
    public boolean isHandRaised() { return false; }
    public boolean isSwimming() { return false; }
    public boolean isGliding() { return false; }
    public boolean isInRain() { return false; }
    public float getBodyYaw() { return getLocation().getYaw(); }
    /**
     * Derived here as 0.85 of the height, so 1.95 gives 1.6575; Paper instead reports each entity
     * type's own eye height.
     */
    public double getEyeHeight() { return getHeight() * 0.85; }

    @Override
    public boolean isDead() { return dead || super.isDead(); }

    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }

    // ---- effects

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect, boolean force) { return addPotionEffect(effect); }

    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }
    public boolean clearActivePotionEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    /** Stand-in: one game tick: effects, fire and frost run down. */
    public void tick() {
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.isInfinite()) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), e.withDuration(e.getDuration() - 1));
        }
        if (getFireTicks() > 0) setFireTicks(getFireTicks() - 1);
        if (getFreezeTicks() > 0) setFreezeTicks(getFreezeTicks() - 2);
    }

    // ---- damage

    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    public void damage(double amount, Entity source) {
        if (source == null) {
            damage(amount);
            return;
        }
        hurt(new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount));
    }

    /** Stand-in: applies a damage event once the listeners have had it; dies at no health. */
    public void hurt(EntityDamageEvent event) {
        if (isDead() || isInvulnerable() && !(this instanceof Player)) return;
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (event instanceof EntityDamageByEntityEvent by && by.getDamager() instanceof Player p) killer = p;
        health = Math.max(0, health - event.getFinalDamage());
        if (health <= 0) {
            die();
            return;
        }
        if (event instanceof EntityDamageByEntityEvent by) knockedBack(by.getDamager());
    }

    /** Stand-in: an attack's knockback (0.4 away from the attacker and 0.4 up), after Paper's push event. */
    private void knockedBack(Entity by) {
        Vector away = getLocation().toVector().subtract(by.getLocation().toVector()).setY(0);
        away = away.lengthSquared() < 1e-6 ? new Vector() : away.normalize().multiply(0.4);
        io.papermc.paper.event.entity.EntityPushedByEntityAttackEvent push =
                new io.papermc.paper.event.entity.EntityPushedByEntityAttackEvent(this, by, away.setY(0.4));
        Bukkit.getPluginManager().callEvent(push);
        if (!push.isCancelled()) setVelocity(getVelocity().add(push.getKnockback()));
    }

    /** Stand-in: death: the death event, then the body goes. */
    protected void die() {
        dead = true;
        EntityDeathEvent death = new EntityDeathEvent(this, new ArrayList<>());
        Bukkit.getPluginManager().callEvent(death);
        for (ItemStack drop : death.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
        remove();
    }

    /** Stand-in: brings a dead player back with full health. */
    protected void revive() {
        dead = false;
        health = getAttribute(Attribute.MAX_HEALTH).getValue();
        effects.clear();
        setFireTicks(0);
        setFreezeTicks(0);
    }

    // ---- sight

    /** The first solid block along the line of sight within the distance. */
    public Block getTargetBlockExact(int distance) {
        // Samples points 0.05 apart instead of tracing the ray exactly, so a block corner the line
        // only grazes can be missed, unlike Paper's exact ray trace.
        Vector dir = getLocation().getDirection().multiply(0.05);
        Location at = getEyeLocation();
        for (double d = 0; d <= distance; d += 0.05) {
            Block b = at.getBlock();
            if (!b.isPassable()) return b;
            at.add(dir);
        }
        return null;
    }

    /** The nearest entity whose box the line of sight crosses within the distance. */
    public Entity getTargetEntity(int distance) {
        Vector dir = getLocation().getDirection().multiply(0.1);
        Location at = getEyeLocation();
        List<Entity> near = getNearbyEntities(distance, distance, distance);
        for (double d = 0; d <= distance; d += 0.1) {
            if (!at.getBlock().isPassable()) return null;
            for (Entity e : near) {
                if (e.getBoundingBox().contains(at.getX(), at.getY(), at.getZ())) return e;
            }
            at.add(dir);
        }
        return null;
    }

    public <T extends Projectile> T launchProjectile(Class<? extends T> type) {
        return launchProjectile(type, getLocation().getDirection());
    }

    /** Spawns the projectile at the eyes, moving along the vector, shot by this entity. */
    public <T extends Projectile> T launchProjectile(Class<? extends T> type, Vector velocity) {
        T shot = type.cast(getWorld().spawn(getEyeLocation(), type.asSubclass(Entity.class)));
        ((Entity) shot).setVelocity(velocity == null ? getLocation().getDirection() : velocity);
        shot.setShooter(this);
        return shot;
    }

    /**
     * Every living entity in this stub is 1.95 high and 0.6 wide unless a subclass overrides it,
     * unlike Paper, where the size depends on the entity type.
     */
    @Override
    public double getHeight() { return 1.95; }

    @Override
    public double getWidth() { return 0.6; }
}
