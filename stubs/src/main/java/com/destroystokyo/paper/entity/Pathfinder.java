/* Stand-in for the Paper API: a mob's path to a target; the stand-in walks it straight there. */
package com.destroystokyo.paper.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

public class Pathfinder {
    private final Mob mob;

    public Pathfinder(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity target, double speed) {
        return mob.teleport(target.getLocation());
    }

}
