/* Stand-in for the Paper API: a player filling a bucket. */
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final ItemStack itemStack;
    /**
     * Always HAND here, while Bukkit reports the hand actually used, which can be OFF_HAND.
     */
    private final org.bukkit.inventory.EquipmentSlot hand = org.bukkit.inventory.EquipmentSlot.HAND;
    private boolean cancelled;

    public PlayerBucketFillEvent(Player player, Block block, ItemStack itemStack) {
        super(player);
        this.block = block;
        this.itemStack = itemStack;
    }

    public Block getBlock() { return block; }
    public ItemStack getItemStack() { return itemStack; }
    public org.bukkit.inventory.EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
