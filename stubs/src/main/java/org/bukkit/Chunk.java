/* Stand-in for the Paper API: a 16x16 column of a world. */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Entity;

/**
 * Bukkit's Chunk is an interface, while this stub is a constructible class.
 */
public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getZ() { return z; }

    public Entity[] getEntities() {
        List<Entity> in = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) in.add(e);
        }
        return in.toArray(Entity[]::new);
    }
}
