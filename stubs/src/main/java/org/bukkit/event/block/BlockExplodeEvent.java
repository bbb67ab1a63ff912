/* Stand-in for the Paper API: a block exploding. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockExplodeEvent extends BlockEvent implements Cancellable {
    private final List<Block> blocks;
    private float yield;
    private boolean cancelled;

    public BlockExplodeEvent(Block block, List<Block> blocks, float yield) {
        super(block);
        this.blocks = blocks;
        this.yield = yield;
    }

    public float getYield() { return yield; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public List<Block> blockList() { return blocks; }
    public void setYield(float yield) { this.yield = yield; }
}
