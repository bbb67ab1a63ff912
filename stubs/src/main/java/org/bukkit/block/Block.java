/* Stand-in for the Paper API: one block place of a world; its type, data and state live in the world. */
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;

public class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    public Material getType() { return world.slot(x, y, z).data.getMaterial(); }
    public BlockData getBlockData() { return world.slot(x, y, z).data.clone(); }
    public boolean isEmpty() { return getType().isAir(); }
    public boolean isLiquid() { return getType() == Material.WATER || getType() == Material.LAVA; }
    public boolean isPassable() { return !getType().isSolid(); }
    public boolean isSolid() { return getType().isSolid(); }
    /**
     * Full sky light at or above the column's highest block and none below, while the game spreads
     * and dims it.
     */
    public byte getLightFromSky() { return (byte) (world.getHighestBlockYAt(x, z) <= y ? 15 : 0); }
    /**
     * Always 0 here, while Paper reports the light that blocks give off.
     */
    public byte getLightFromBlocks() { return 0; }

    public void setType(Material type) {
        setBlockData(type.createBlockData());
    }

    public void setBlockData(BlockData data) {
        world.setSlot(x, y, z, data.clone());
    }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }
    public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }
    public Block getRelative(BlockFace face, int distance) {
        return getRelative(face.getModX() * distance, face.getModY() * distance, face.getModZ() * distance);
    }

    /** The block's state; containers hand out their live inventory. */
    public BlockState getState() { return world.slot(x, y, z).state(this); }
    /**
     * The argument is ignored, while Paper returns a live state when it is false.
     */
    public BlockState getState(boolean useSnapshot) { return getState(); }

    public BoundingBox getBoundingBox() {
        return isPassable() ? new BoundingBox(x, y, z, x, y, z) : new BoundingBox(x, y, z, x + 1, y + 1, z + 1);
    }

    /** Breaks the block as a player's tool would, dropping the block as an item. */
    public boolean breakNaturally() {
        Material type = getType();
        if (type.isAir()) return false;
        setType(Material.AIR);
        // Drops one item of the block's own type, not the loot-table drops Paper uses.
        if (type.isItem()) world.dropItemNaturally(getLocation().add(0.5, 0.5, 0.5), new org.bukkit.inventory.ItemStack(type));
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return Objects.hash(world.getName(), x, y, z); }

    @Override
    public String toString() { return getType() + "@" + x + "," + y + "," + z; }
}
