/* Stand-in for the Paper API: a creature spawning. */
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private final SpawnReason spawnReason;
    private boolean cancelled;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason spawnReason) {
        super(entity);
        this.spawnReason = spawnReason;
    }

    public SpawnReason getSpawnReason() { return spawnReason; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    /**
     * Paper's SpawnReason has many more values; only these four exist here.
     */
    public enum SpawnReason { NATURAL, CUSTOM, SPAWNER_EGG, COMMAND }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) super.getEntity(); }
    public Location getLocation() { return getEntity().getLocation(); }
}
