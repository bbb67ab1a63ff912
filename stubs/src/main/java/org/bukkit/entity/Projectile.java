/* Stand-in for the Paper API: a shot entity and who shot it. */
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile {
    ProjectileSource getShooter();

    void setShooter(ProjectileSource shooter);
}
