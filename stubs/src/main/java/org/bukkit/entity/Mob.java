/* Stand-in for the Paper API: a creature with a target and a pathfinder. */
package org.bukkit.entity;

import com.destroystokyo.paper.entity.Pathfinder;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private final Pathfinder pathfinder = new Pathfinder(this);

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public Pathfinder getPathfinder() { return pathfinder; }
}
