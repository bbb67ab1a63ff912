/*
 * Stand-in server: what the world does on its own each tick: the clock, effects running down,
 * players picking up items near them and moving by their velocity, thrown things flying until they
 * hit, fuses burning down.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Firework;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.ProjectileEntity;
import org.bukkit.entity.SmallFireball;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.entity.EntityCombustByEntityEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Runs the world one tick at a time. tick() first advances the world clock. It then visits every
 * entity that is still valid, and players even when they are not. For each one it counts the
 * entity's age in ticks in the ages map and ticks it if it is living. Players and items are moved
 * by their velocity. Items, projectiles, primed TNT and effect clouds are then handed to pickup,
 * flight, fuse or expiry. Age entries for entities that are gone are dropped at the end. Hits and
 * blasts reach the plugin only through the events fired here.
 */
final class Physics {
    private final Server server;
    private final World world;
    private final Map<Entity, Integer> ages = new HashMap<>();

    Physics(Server server, World world) {
        this.server = server;
        this.world = world;
    }

    private static <T extends Event> T call(T e) {
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    void tick() {
        world.tick();
        for (Entity e : world.getEntities()) {
            if (!e.isValid() && !(e instanceof Player)) continue;
            int age = ages.merge(e, 1, Integer::sum);
            if (e instanceof LivingEntity living) living.tick();
            if (e instanceof Player || e instanceof Item) move(e);
            if (e instanceof Item item) pickup(item);
            else if (e instanceof ProjectileEntity shot) fly(shot, age);
            else if (e instanceof TNTPrimed tnt) fuse(tnt);
            else if (e instanceof AreaEffectCloud cloud && age >= cloud.getDuration()) cloud.remove();
        }
        ages.keySet().removeIf(e -> !e.isValid() && !(e instanceof Player));
    }

    /** A player or item pushed by a velocity moves by it: stopped by solid blocks, pulled down, slowed by the ground. */
    private void move(Entity moving) {
        Vector v = moving.getVelocity();
        if (v.isZero() || moving instanceof Player flier && flier.isFlying()) return;
        Location at = moving.getLocation();
        Location side = at.clone().add(v.getX(), 0, v.getZ());
        if (side.getBlock().isPassable() && side.clone().add(0, 1, 0).getBlock().isPassable()) at = side;
        else v.setX(0).setZ(0);
        Location up = at.clone().add(0, v.getY(), 0);
        if (v.getY() < 0 && !up.getBlock().isPassable()) {
            at.setY(Math.floor(up.getY()) + 1);
            v.setY(0);
        } else if (v.getY() > 0 && !up.clone().add(0, 1, 0).getBlock().isPassable()) {
            v.setY(0);
        } else {
            at = up;
            v.setY(v.getY() - 0.08);
        }
        v.setX(Math.abs(v.getX()) < 0.005 ? 0 : v.getX() * 0.6).setZ(Math.abs(v.getZ()) < 0.005 ? 0 : v.getZ() * 0.6);
        moving.teleport(at);
        moving.setVelocity(v);
    }

    private void pickup(Item item) {
        if (item.getPickupDelay() > 0) {
            item.setPickupDelay(item.getPickupDelay() - 1);
            return;
        }
        for (Player p : world.getPlayers()) {
            if (!item.canPlayerPickup() || p.getLocation().distanceSquared(item.getLocation()) > 2.25) continue;
            EntityPickupItemEvent e = call(new EntityPickupItemEvent(p, item));
            if (e.isCancelled() || !item.isValid()) continue;
            Map<Integer, ItemStack> left = p.getInventory().addItem(item.getItemStack());
            if (left.isEmpty()) item.remove();
            else item.setItemStack(left.get(0));
            return;
        }
    }

    /** Moves a projectile along its motion; it stops at the first block or creature it meets. */
    private void fly(ProjectileEntity shot, int age) {
        if (shot instanceof Firework fw) {
            // A firework's flight here is fixed at 10 + 10 × power ticks with no random part, so
            // power 1 always bursts at age 20. In the game a few random ticks are added to that
            // lifetime.
            if (age >= 10 + 10 * fw.getFireworkMeta().getPower()) burst(shot, 5, 4, DamageCause.ENTITY_EXPLOSION);
            return;
        }
        Vector v = shot.getVelocity();
        if (v.isZero() || age > 200) {
            shot.remove();
            return;
        }
        Location at = shot.getLocation();
        for (int step = 0; step < 10; step++) {
            at.add(v.clone().multiply(0.1));
            Block b = at.getBlock();
            LivingEntity hit = null;
            for (Entity e : world.getNearbyEntities(at, 1, 2, 1)) {
                if (e instanceof LivingEntity le && e != shot.getShooter() && e.getBoundingBox().contains(at.getX(), at.getY(), at.getZ())) hit = le;
            }
            if (hit != null || !b.isPassable()) {
                shot.teleport(at);
                land(shot, hit, b);
                return;
            }
        }
        shot.teleport(at);
        if (!(shot instanceof SmallFireball)) v.setY(v.getY() - 0.05);
        shot.setVelocity(v);
    }

    private void land(ProjectileEntity shot, LivingEntity hit, Block block) {
        if (shot instanceof ThrownPotion potion) {
            Map<LivingEntity, Double> near = new HashMap<>();
            for (Entity e : world.getNearbyEntities(shot.getLocation(), 4, 2, 4)) {
                double d = e.getLocation().distance(shot.getLocation());
                if (e instanceof LivingEntity le && d < 4) near.put(le, e == hit ? 1.0 : 1 - d / 4);
            }
            // The plugin's splash potions carry no effects of their own: what they do is the listeners'.
            call(new PotionSplashEvent(potion, near));
        } else if (shot instanceof SmallFireball ball) {
            if (hit != null) {
                hit.hurt(new EntityDamageByEntityEvent(ball, hit, DamageCause.PROJECTILE, 5));
                if (!call(new EntityCombustByEntityEvent(ball, hit, 5)).isCancelled()) hit.setFireTicks(100);
            } else if (ball.isIncendiary()) {
                Block fire = block.getRelative(org.bukkit.block.BlockFace.UP);
                if (fire.getType().isAir() && !call(new BlockIgniteEvent(fire, ball)).isCancelled()) fire.setType(Material.FIRE);
            }
        } else if (hit != null) {
            hit.hurt(new EntityDamageByEntityEvent(shot, hit, DamageCause.PROJECTILE, 2));
        }
        shot.remove();
    }

    private void fuse(TNTPrimed tnt) {
        tnt.setFuseTicks(tnt.getFuseTicks() - 1);
        if (tnt.getFuseTicks() > 0) return;
        List<Block> blocks = new ArrayList<>();
        Location at = tnt.getLocation();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block b = at.clone().add(dx, dy, dz).getBlock();
                    // Every non-air block except bedrock within distance 2 of the TNT is taken.
                    // Blast resistance is ignored and no rays are cast, unlike the game's
                    // explosion.
                    if (!b.getType().isAir() && b.getType() != Material.BEDROCK && dx * dx + dy * dy + dz * dz <= 4) blocks.add(b);
                }
            }
        }
        EntityExplodeEvent e = call(new EntityExplodeEvent(tnt, at, blocks, tnt.getYield()));
        if (!e.isCancelled()) {
            for (Block b : e.blockList()) {
                // A blown-up container spills what it held, as in the game.
                if (b.getState() instanceof org.bukkit.block.Container c) {
                    for (ItemStack s : c.getInventory().getContents()) if (s != null) world.dropItem(b.getLocation().add(0.5, 0.5, 0.5), s);
                }
                b.setType(Material.AIR);
            }
            burst(tnt, 6, 12, DamageCause.ENTITY_EXPLOSION);
        }
        tnt.remove();
    }

    /** Hurts the creatures around an entity, less with distance, then removes it. */
    private void burst(Entity source, double radius, double damage, DamageCause cause) {
        for (Entity e : world.getNearbyEntities(source.getLocation(), radius, radius, radius)) {
            double d = e.getLocation().distance(source.getLocation());
            if (e instanceof LivingEntity le && d < radius) le.hurt(new EntityDamageByEntityEvent(source, le, cause, damage * (1 - d / radius)));
        }
        source.remove();
    }
}
