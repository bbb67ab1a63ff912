/* Stand-in for the Paper API: a player's food level changing. */
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class FoodLevelChangeEvent extends EntityEvent implements Cancellable {
    private int foodLevel;
    private ItemStack item;
    private boolean cancelled;

    public FoodLevelChangeEvent(HumanEntity entity, int foodLevel, ItemStack item) {
        super(entity);
        this.foodLevel = foodLevel;
        this.item = item;
    }

    public int getFoodLevel() { return foodLevel; }
    public ItemStack getItem() { return item; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * Stores any value here, while Bukkit clamps the level to 0 through 20.
     */
    public void setFoodLevel(int level) { this.foodLevel = level; }
}
