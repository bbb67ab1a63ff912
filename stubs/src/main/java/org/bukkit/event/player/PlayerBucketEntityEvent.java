/* Stand-in for the Paper API: a player scooping a creature into a bucket. */
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class PlayerBucketEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity entity;
    private final ItemStack originalBucket;
    private boolean cancelled;

    public PlayerBucketEntityEvent(Player player, Entity entity, ItemStack originalBucket) {
        super(player);
        this.entity = entity;
        this.originalBucket = originalBucket;
    }

    public Entity getEntity() { return entity; }
    public ItemStack getOriginalBucket() { return originalBucket; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
