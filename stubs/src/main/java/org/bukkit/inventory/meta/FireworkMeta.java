/* Stand-in for the Paper API: a firework rocket's flight power and bursts. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.FireworkEffect;
import org.bukkit.Material;

public abstract class FireworkMeta extends ItemMeta {
    private int power = 1;
    private List<FireworkEffect> effects = new ArrayList<>();

    protected FireworkMeta(Material material) {
        super(material);
    }

    public int getPower() { return power; }
    /**
     * Stores any power; Bukkit rejects values below zero or above 255.
     */
    public void setPower(int power) { this.power = power; }
    public void addEffect(FireworkEffect effect) { effects.add(effect); }

    @Override
    public FireworkMeta clone() {
        FireworkMeta c = (FireworkMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }
}
