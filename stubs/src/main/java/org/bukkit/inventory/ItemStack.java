/*
 * Stand-in for the Paper API: a stack of one material with an amount, a meta and data components.
 * getItemMeta hands out a copy; setItemMeta stores one.
 */
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import io.papermc.paper.datacomponent.DataComponentType;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;
    private Map<DataComponentType<?>, Object> data = new HashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public static ItemStack empty() { return new ItemStack(Material.AIR, 0); }

    public Material getType() { return type; }
    /**
     * Drops the meta, so a name or lore is lost; Bukkit converts the existing meta to the new
     * material instead.
     */
    public void setType(Material type) { this.type = type; this.meta = null; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean isEmpty() { return type.isAir() || amount <= 0; }
    public int getMaxStackSize() { return meta != null ? meta.getMaxStackSize() : type.getMaxStackSize(); }

    public boolean hasItemMeta() { return meta != null && !meta.equals(blankMeta(type)); }

    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? blankMeta(type) : meta.clone();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        // Accepts any meta for any material, where Bukkit returns false for meta that cannot apply
        // to the type.
        return true;
    }

    private static ItemMeta blankMeta(Material type) {
        return standin.Metas.blank(type);
    }

    public <T> void setData(DataComponentType<T> component, T value) { data.put(component, value); }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType<T> component) { return (T) data.get(component); }

    public ItemStack asOne() { return asQuantity(1); }

    public ItemStack asQuantity(int n) {
        ItemStack c = clone();
        c.amount = n;
        return c;
    }

    /** Same material, meta and components; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.getItemMeta(), getItemMeta()) && other.data.equals(data);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            c.meta = meta == null ? null : meta.clone();
            c.data = new HashMap<>(data);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack s && s.amount == amount && isSimilar(s); }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return amount + " " + type; }
}
