/* Stand-in for the Paper API: the shared part of the projectiles: who shot them. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public class ProjectileEntity extends Entity implements Projectile {
    private ProjectileSource shooter;

    @Override public ProjectileSource getShooter() { return shooter; }
    @Override public void setShooter(ProjectileSource shooter) { this.shooter = shooter; }

    @Override
    public double getHeight() { return 0.25; }

    @Override
    public double getWidth() { return 0.25; }
}
