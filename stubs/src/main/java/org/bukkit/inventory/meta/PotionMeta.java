/* Stand-in for the Paper API: a potion's colour. */
package org.bukkit.inventory.meta;

import java.util.Objects;

import org.bukkit.Color;
import org.bukkit.Material;

/**
 * Holds only a colour; Paper's potion meta also keeps a base potion and effects.
 */
public abstract class PotionMeta extends ItemMeta {
    private Color color;

    protected PotionMeta(Material material) {
        super(material);
    }

    public void setColor(Color color) { this.color = color; }
    public boolean hasColor() { return color != null; }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(((PotionMeta) o).color, color);
    }

    @Override
    public int hashCode() { return super.hashCode(); }
}
