/* Stand-in for the Paper API: a creature dying, with its drops. */
package org.bukkit.event.entity;

import java.util.List;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    private final List<ItemStack> drops;

    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) {
        super(entity);
        this.drops = drops;
    }

    public List<ItemStack> getDrops() { return drops; }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
}
