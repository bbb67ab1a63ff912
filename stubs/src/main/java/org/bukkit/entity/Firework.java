/* Stand-in for the Paper API: a firework rocket. */
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.meta.FireworkMeta;

public class Firework extends ProjectileEntity {
    private FireworkMeta meta = (FireworkMeta) standin.Metas.blank(Material.FIREWORK_ROCKET);

    public FireworkMeta getFireworkMeta() { return meta.clone(); }
    /**
     * Unlike Paper, setting the meta here does not reset the flight time from its power.
     */
    public void setFireworkMeta(FireworkMeta meta) { this.meta = meta.clone(); }
}
