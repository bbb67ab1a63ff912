/* Stand-in for the Paper API: the state of a block; containers extend it. */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public class BlockState {
    private final Block block;
    /** The block's data when the state was taken: a state is a snapshot of type and data. */
    private final BlockData data;

    public BlockState(Block block) {
        this.block = block;
        this.data = block.getBlockData();
    }

    public Block getBlock() { return block; }
    public World getWorld() { return block.getWorld(); }
    public Location getLocation() { return block.getLocation(); }
    public Material getType() { return data.getMaterial(); }
    public BlockData getBlockData() { return data.clone(); }
    public int getX() { return block.getX(); }
    public int getY() { return block.getY(); }
    public int getZ() { return block.getZ(); }
}
