/*
 * Stand-in for the Paper API: a chiseled bookshelf's state, its six slots, and which slot a point on
 * its front falls in (three columns, two rows).
 */
package org.bukkit.block;

import org.bukkit.block.data.Directional;
import org.bukkit.inventory.ChiseledBookshelfInventory;
import org.bukkit.inventory.Inventory;
import org.bukkit.util.Vector;

public class ChiseledBookshelf extends Container {
    public ChiseledBookshelf(Block block, Inventory inventory) {
        super(block, inventory);
    }

    @Override
    public ChiseledBookshelfInventory getInventory() { return (ChiseledBookshelfInventory) super.getInventory(); }

    /** The slot at a point given relative to the block's corner, or -1 off the front face. */
    public int getSlot(Vector position) {
        BlockFace facing = getBlockData() instanceof Directional d ? d.getFacing() : BlockFace.NORTH;
        double across = switch (facing) {
            case NORTH -> 1 - position.getX();
            case SOUTH -> position.getX();
            case WEST -> position.getZ();
            default -> 1 - position.getZ();
        };
        double up = position.getY();
        if (across < 0 || across > 1 || up < 0 || up > 1) return -1;
        int column = across < 0.375 ? 0 : across < 0.6875 ? 1 : 2; // the game's 6, 5 and 5 pixel columns
        return (up >= 0.5 ? 0 : 3) + column;
    }
}
