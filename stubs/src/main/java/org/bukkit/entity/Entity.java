/*
 * Stand-in for the Paper API: any entity: where it is, its id, name, motion, fire and frost, riders
 * and data. A spawned entity is valid until removed.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class Entity {
    private UUID id = UUID.randomUUID();
    private Location location;
    private boolean removed;
    private final PersistentDataContainer pdc = new PersistentDataContainer();
    private Component customName;
    private boolean customNameVisible;
    private boolean persistent = true;
    private boolean glowing;
    private boolean invulnerable;
    private boolean silent;
    private boolean visibleByDefault = true;
    private Vector velocity = new Vector();
    private int fireTicks;
    private int freezeTicks;
    private float fallDistance;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    public UUID getUniqueId() { return id; }
    /** Stand-in: a player keeps the id of their name. */
    protected void setUniqueId(UUID id) { this.id = id; }
    public Server getServer() { return Bukkit.getServer(); }
    public Location getLocation() { return location == null ? null : location.clone(); }

    public Location getLocation(Location into) {
        into.setWorld(location.getWorld());
        into.set(location.getX(), location.getY(), location.getZ());
        return into.setYaw(location.getYaw()).setPitch(location.getPitch());
    }

    public World getWorld() { return location == null ? null : location.getWorld(); }
    /**
     * The class's simple name, not the custom or type display name Paper gives.
     */
    public String getName() { return getClass().getSimpleName(); }

    public boolean teleport(Location to) {
        World old = getWorld();
        location = to.clone();
        if (old != null && old != to.getWorld() && !removed) {
            old.forget(this);
            to.getWorld().add(this);
        }
        for (Entity p : passengers) p.location = to.clone();
        // Always true here and moves riders along, while Paper refuses removed entities or ones
        // carrying passengers and dismounts a rider first.
        return true;
    }

    public void setRotation(float yaw, float pitch) {
        location.setYaw(yaw);
        location.setPitch(pitch);
    }

    public boolean isValid() { return !removed && location != null && !isDead(); }
    public boolean isDead() { return removed; }

    public void remove() {
        // Riders keep this entity as their vehicle here, while the game dismounts them on removal.
        removed = true;
        if (getWorld() != null) getWorld().forget(this);
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = null;
    }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public Component customName() { return customName; }
    public void customName(Component name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { this.customNameVisible = visible; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { this.silent = silent; }
    public boolean isVisibleByDefault() { return visibleByDefault; }
    public void setVisibleByDefault(boolean visible) { this.visibleByDefault = visible; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { this.velocity = v.clone(); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    public int getFreezeTicks() { return freezeTicks; }
    /**
     * Negative ticks are raised to 0 here, while Paper throws IllegalArgumentException.
     */
    public void setFreezeTicks(int ticks) { this.freezeTicks = Math.max(0, ticks); }
    public int getMaxFreezeTicks() { return 140; }
    public void setFallDistance(float d) { this.fallDistance = d; }
    /**
     * Always 1 by 1 unless a subclass overrides it, while the game gives each type its own size.
     */
    public double getHeight() { return 1; }
    public double getWidth() { return 1; }

    public BoundingBox getBoundingBox() {
        Location l = location;
        double w = getWidth() / 2;
        return new BoundingBox(l.getX() - w, l.getY(), l.getZ() - w, l.getX() + w, l.getY() + getHeight(), l.getZ() + w);
    }

    public boolean isOnGround() {
        Location l = location;
        return !l.getWorld().getBlockAt(l.getBlockX(), (int) Math.floor(l.getY() - 0.01), l.getBlockZ()).isPassable();
    }

    public boolean isInWater() { return location.getBlock().getType() == org.bukkit.Material.WATER; }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    public boolean addPassenger(Entity passenger) {
        if (passenger.vehicle != null) passenger.vehicle.passengers.remove(passenger);
        passenger.vehicle = this;
        passenger.location = location.clone();
        // There is no check against riding itself, which Paper rejects with
        // IllegalArgumentException.
        return passengers.add(passenger);
    }

    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    @Override
    public String toString() { return getClass().getSimpleName() + " " + id; }
}
