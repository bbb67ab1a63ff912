/* Stand-in for the Paper API: the items a broken block drops. */
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class BlockDropItemEvent extends BlockEvent implements Cancellable {
    private final BlockState blockState;
    private final Player player;
    private final List<Item> items;
    private boolean cancelled;

    public BlockDropItemEvent(Block block, BlockState blockState, Player player, List<Item> items) {
        super(block);
        this.blockState = blockState;
        this.player = player;
        this.items = items;
    }

    public BlockState getBlockState() { return blockState; }
    public Player getPlayer() { return player; }
    /**
     * Paper forbids adding items to this list; the stub returns the caller's list unchecked.
     */
    public List<Item> getItems() { return items; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
