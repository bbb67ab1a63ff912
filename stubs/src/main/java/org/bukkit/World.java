/*
 * Stand-in for the Paper API: a world holding the blocks that were set (air elsewhere, a grass floor
 * at y=64), its entities and its clock. Sounds reach the players within hearing.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

import standin.BlockSlot;

public class World {
    public static final int FLOOR_Y = 64;
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, BlockSlot> blocks = new HashMap<>();
    private final Map<Long, Chunk> chunks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private long fullTime = 1000;
    private boolean pvp = true;

    public World(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }
    public long getFullTime() { return fullTime; }
    public long getTime() { return fullTime % 24000; }
    public boolean getPVP() { return pvp; }
    /**
     * Derived from the world name, not a generated seed as on Paper.
     */
    public long getSeed() { return name.hashCode(); }
    /**
     * Always true here; on Paper it depends on which chunks are loaded.
     */
    public boolean isChunkLoaded(int x, int z) { return true; }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    /** Stand-in: the data and state kept at a block place. */
    public BlockSlot slot(int x, int y, int z) {
        BlockSlot slot = blocks.get(key(x, y, z));
        if (slot != null) return slot;
        return new BlockSlot((y == FLOOR_Y ? Material.GRASS_BLOCK : Material.AIR).createBlockData(), null);
    }

    /** Stand-in: sets the data at a block place, keeping a container's inventory while its type stays. */
    public void setSlot(int x, int y, int z, org.bukkit.block.data.BlockData data) {
        blocks.put(key(x, y, z), BlockSlot.of(data, blocks.get(key(x, y, z))));
    }

    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Block getBlockAt(Location at) { return getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ()); }

    public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!slot(x, y, z).data.getMaterial().isAir()) return y;
        }
        return getMinHeight();
    }

    public int getHighestBlockYAt(Location at) { return getHighestBlockYAt(at.getBlockX(), at.getBlockZ()); }

    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent((long) x << 32 | (z & 0xFFFFFFFFL), k -> new Chunk(this, x, z));
    }

    // ---- entities

    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) out.add(p);
        return out;
    }

    public <T> Collection<T> getEntitiesByClass(Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) if (type.isInstance(e)) out.add(type.cast(e));
        return out;
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz) {
        return getNearbyEntities(at, dx, dy, dz, null);
    }

    public Collection<Entity> getNearbyEntities(Location at, double dx, double dy, double dz, Predicate<? super Entity> filter) {
        return getNearbyEntities(new BoundingBox(at.getX() - dx, at.getY() - dy, at.getZ() - dz,
                at.getX() + dx, at.getY() + dy, at.getZ() + dz), filter);
    }

    public Collection<Entity> getNearbyEntities(BoundingBox box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            Location l = e.getLocation();
            // Tests each entity's location point against the box, where Paper tests whether the
            // entity's bounding box overlaps it.
            if (box.getMinX() <= l.getX() && l.getX() <= box.getMaxX() && box.getMinY() <= l.getY() && l.getY() <= box.getMaxY()
                    && box.getMinZ() <= l.getZ() && l.getZ() <= box.getMaxZ() && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    public <T extends Entity> Collection<T> getNearbyEntitiesByType(Class<? extends T> type, Location at, double radius) {
        List<T> out = new ArrayList<>();
        for (Entity e : getNearbyEntities(at, radius, radius, radius)) {
            if (type.isInstance(e) && e.getLocation().distanceSquared(at) <= radius * radius) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> T spawn(Location at, Class<T> type) {
        return spawn(at, type, null);
    }

    /** Creates the entity, lets the consumer set it up, then adds it to the world. */
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> setup) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot spawn " + type.getSimpleName(), e);
        }
        entity.teleport(at.clone());
        if (setup != null) setup.accept(entity);
        add(entity);
        return entity;
    }

    /** Stand-in: puts an entity (a joining player, a spawned mob) into this world. */
    public void add(Entity entity) {
        entity.teleport(new Location(this, entity.getLocation().getX(), entity.getLocation().getY(),
                entity.getLocation().getZ(), entity.getLocation().getYaw(), entity.getLocation().getPitch()));
        entities.put(entity.getUniqueId(), entity);
        Bukkit.getServer().track(entity);
    }

    /** Stand-in: takes an entity out of this world. */
    public void forget(Entity entity) {
        entities.remove(entity.getUniqueId());
    }

    /** The item appears, then ItemSpawnEvent is called; a cancelled spawn takes it away again. */
    public Item dropItem(Location at, ItemStack stack) {
        Item item = spawn(at, Item.class, i -> i.setItemStack(stack.clone()));
        org.bukkit.event.entity.ItemSpawnEvent e = new org.bukkit.event.entity.ItemSpawnEvent(item);
        Bukkit.getPluginManager().callEvent(e);
        if (e.isCancelled()) item.remove();
        return item;
    }

    public Item dropItemNaturally(Location at, ItemStack stack) {
        // Drops at the exact spot, without the random offset and motion Paper gives a natural
        // drop.
        return dropItem(at, stack);
    }

    // ---- effects

    public void playSound(Location at, Sound sound, float volume, float pitch) {
        playSound(at, sound, SoundCategory.MASTER, volume, pitch);
    }

    public void playSound(Location at, Sound sound, SoundCategory category, float volume, float pitch) {
        double range = 16 * Math.max(1, volume);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(at) <= range * range) p.playSound(at, sound, category, volume, pitch);
        }
    }

    /**
     * Every spawnParticle overload has an empty body, so nothing is shown. The data is not checked
     * against the particle's data type, where Paper throws IllegalArgumentException on a mismatch.
     */
    public void spawnParticle(Particle particle, Location at, int count) {
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz) {
    }

    public void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed) {
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, T data) {
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, T data) {
    }

    public <T> void spawnParticle(Particle particle, Location at, int count, double dx, double dy, double dz, double speed, T data) {
    }

    /** Walks the ray in small steps and reports the first solid block it enters. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluids, boolean ignorePassable) {
        Vector step = direction.clone().normalize().multiply(0.05);
        Vector at = start.toVector();
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block b = getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
            boolean fluid = b.isLiquid();
            // Any non-air block counts as a full cube; Paper tests the block's actual collision
            // shape.
            if (!b.getType().isAir() && (fluid ? fluids != FluidCollisionMode.NEVER : !(ignorePassable && b.isPassable()))) {
                // The result carries only the hit point, without the block and face Paper reports.
                return new RayTraceResult(at.clone());
            }
            at.add(step);
        }
        return null;
    }

    /** Stand-in: one tick of the world clock. */
    public void tick() {
        fullTime++;
    }

    @Override
    public String toString() { return name; }
}
