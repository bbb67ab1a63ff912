/* Stand-in for the Paper API: a potion's colour and extra effects. */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffect;

public abstract class PotionMeta extends ItemMeta {
    private Color color;
    private List<PotionEffect> effects = new ArrayList<>();

    protected PotionMeta(Material material) {
        super(material);
    }

    public void setColor(Color color) { this.color = color; }
    public Color getColor() { return color; }
    public boolean hasColor() { return color != null; }
    public List<PotionEffect> getCustomEffects() { return List.copyOf(effects); }
    public boolean hasCustomEffects() { return !effects.isEmpty(); }

    public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
        effects.removeIf(e -> e.getType() == effect.getType());
        return effects.add(effect);
    }

    public boolean clearCustomEffects() {
        boolean had = !effects.isEmpty();
        effects.clear();
        return had;
    }

    @Override
    public PotionMeta clone() {
        PotionMeta c = (PotionMeta) super.clone();
        c.effects = new ArrayList<>(effects);
        return c;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((PotionMeta) o).color, color) && ((PotionMeta) o).effects.equals(effects);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
