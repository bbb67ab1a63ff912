/*
 * Stand-in for the Paper API: a player clicking a block or the air with the held item; listeners
 * may deny the block's own use or the item's.
 */
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final BlockFace blockFace;
    private final EquipmentSlot hand;
    private final Location interactionPoint;
    private Event.Result useBlock;
    private Event.Result useItem = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player, Action action, ItemStack item, Block clickedBlock, BlockFace blockFace,
            EquipmentSlot hand, Location interactionPoint) {
        super(player);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.blockFace = blockFace;
        this.hand = hand;
        this.interactionPoint = interactionPoint;
        this.useBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Block getClickedBlock() { return clickedBlock; }
    public BlockFace getBlockFace() { return blockFace; }
    public EquipmentSlot getHand() { return hand; }
    public Location getInteractionPoint() { return interactionPoint == null ? null : interactionPoint.clone(); }
    public Event.Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Event.Result result) { this.useBlock = result; }
    public Event.Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Event.Result result) { this.useItem = result; }

    /** Cancelled while the block's use is denied, which a click at the air starts as. */
    @Override
    public boolean isCancelled() { return useBlock == Event.Result.DENY; }

    @Override
    public void setCancelled(boolean cancel) {
        useBlock = cancel ? Event.Result.DENY : useBlock == Event.Result.DENY ? Event.Result.DEFAULT : useBlock;
        useItem = cancel ? Event.Result.DENY : useItem == Event.Result.DENY ? Event.Result.DEFAULT : useItem;
    }
}
