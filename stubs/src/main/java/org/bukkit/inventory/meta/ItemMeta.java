/*
 * Stand-in for the Paper API: an item's name, lore, flags, wear, model and data container. Stacks
 * hand out copies; a changed meta counts once it is set back on the stack.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public abstract class ItemMeta implements Cloneable {
    private final Material material;
    private Component displayName;
    private List<Component> lore;
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Boolean glint;
    private boolean hideTooltip;
    private Integer maxStackSize;
    private boolean unbreakable;
    private int damage;
    private Integer maxDamage;
    private PersistentDataContainer pdc = new PersistentDataContainer();

    protected ItemMeta(Material material) {
        this.material = material;
    }

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }
    public void lore(List<? extends Component> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    public void addItemFlags(ItemFlag... add) { flags.addAll(List.of(add)); }
    public void setEnchantmentGlintOverride(Boolean glint) { this.glint = glint; }
    public void setHideTooltip(boolean hide) { this.hideTooltip = hide; }
    public void setMaxStackSize(Integer size) { this.maxStackSize = size; }
    /**
     * When no size has been set, this stub falls back to the material's stack size. Paper's meta
     * instead throws IllegalStateException unless hasMaxStackSize is true.
     */
    public int getMaxStackSize() { return maxStackSize == null ? material.getMaxStackSize() : maxStackSize; }
    public boolean isUnbreakable() { return unbreakable; }
    public PersistentDataContainer getPersistentDataContainer() { return pdc; }

    public boolean hasDamage() { return damage > 0; }
    public int getDamage() { return damage; }
    public void setDamage(int damage) { this.damage = Math.max(0, damage); }
    public boolean hasMaxDamage() { return maxDamage != null || material.getMaxDurability() > 0; }
    /**
     * When no max damage has been set, this stub falls back to the material's durability. Paper
     * throws IllegalStateException unless hasMaxDamage is true.
     */
    public int getMaxDamage() { return maxDamage != null ? maxDamage : material.getMaxDurability(); }
    public void setMaxDamage(Integer maxDamage) { this.maxDamage = maxDamage; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta c = (ItemMeta) super.clone();
            c.lore = lore == null ? null : new ArrayList<>(lore);
            c.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            c.pdc = pdc.copy();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && m.getClass() == getClass() && Objects.equals(m.displayName, displayName)
                && Objects.equals(m.lore, lore) && m.flags.equals(flags) && Objects.equals(m.glint, glint)
                && m.hideTooltip == hideTooltip && Objects.equals(m.maxStackSize, maxStackSize) && m.damage == damage
                && Objects.equals(m.maxDamage, maxDamage) && m.pdc.equals(pdc) && m.unbreakable == unbreakable;
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, damage, pdc); }
}
