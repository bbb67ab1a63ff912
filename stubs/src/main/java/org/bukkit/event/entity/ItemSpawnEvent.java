/* Stand-in for the Paper API: an item appearing in the world. */
package org.bukkit.event.entity;

import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;

    public ItemSpawnEvent(Item entity) {
        super(entity);
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    @Override
    public Item getEntity() { return (Item) super.getEntity(); }
}
