/* Stand-in for the Paper API: a lingering cloud with a radius and a duration. */
package org.bukkit.entity;

import org.bukkit.Particle;
import org.bukkit.projectiles.ProjectileSource;

public class AreaEffectCloud extends Entity {
    private float radius = 3;
    private float radiusPerTick;
    private float radiusOnUse;
    private int waitTime = 10;
    private int duration = 600;
    private Particle particle;
    private ProjectileSource source;

    public void setRadius(float radius) { this.radius = radius; }
    /**
     * This stub only stores the growth rate; nothing ever changes the radius over time, as the
     * game does.
     */
    public void setRadiusPerTick(float r) { this.radiusPerTick = r; }
    public void setRadiusOnUse(float r) { this.radiusOnUse = r; }
    public void setWaitTime(int ticks) { this.waitTime = ticks; }
    public int getDuration() { return duration; }
    public void setDuration(int ticks) { this.duration = ticks; }
    public void setParticle(Particle particle) { this.particle = particle; }
    public ProjectileSource getSource() { return source; }
    public void setSource(ProjectileSource source) { this.source = source; }
}
