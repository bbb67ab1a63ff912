/* Stand-in for the Paper API: a splash potion landing. */
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.ThrownPotion;
import org.bukkit.event.Cancellable;

public class PotionSplashEvent extends EntityEvent implements Cancellable {
    private final Map<LivingEntity, Double> intensities;
    private boolean cancelled;

    public PotionSplashEvent(ThrownPotion entity, Map<LivingEntity, Double> intensities) {
        super(entity);
        this.intensities = intensities;
    }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }

    public ThrownPotion getPotion() { return (ThrownPotion) getEntity(); }
    public Collection<LivingEntity> getAffectedEntities() { return new ArrayList<>(intensities.keySet()); }
    public double getIntensity(LivingEntity entity) { return intensities.getOrDefault(entity, 0.0); }
    /**
     * Keeps intensities above 1 and accepts a null entity, while Bukkit caps at 1.0 and rejects
     * null.
     */
    public void setIntensity(LivingEntity entity, double intensity) {
        if (intensity <= 0) intensities.remove(entity);
        else intensities.put(entity, intensity);
    }
}
