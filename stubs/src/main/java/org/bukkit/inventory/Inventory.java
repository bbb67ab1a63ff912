/* Stand-in for the Paper API: slots of item stacks with a holder and a title. */
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class Inventory implements Iterable<ItemStack> {
    private InventoryHolder holder;
    private final InventoryType type;
    private final Component title;
    private final ItemStack[] items;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public Inventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public InventoryType getType() { return type; }
    public InventoryHolder getHolder() { return holder; }
    /**
     * Ignores useSnapshot and gives the one stored holder, where Paper may take a fresh
     * block-state snapshot when it is true.
     */
    public InventoryHolder getHolder(boolean useSnapshot) { return holder; }
    /** Stand-in: the holder, once the block state or entity exists. */
    public void setHolder(InventoryHolder holder) { this.holder = holder; }
    /** Stand-in: the title this inventory was made with. */
    public Component title() { return title; }
    /**
     * Stays empty unless a caller adds to the returned list; Paper lists the players who have the
     * inventory open.
     */
    public List<HumanEntity> getViewers() { return viewers; }
    /**
     * Only a block-state holder gives a location here; Paper also gives one for an entity holder,
     * such as a player.
     */
    public Location getLocation() { return holder instanceof BlockState s ? s.getLocation() : null; }

    public ItemStack getItem(int slot) {
        ItemStack s = items[slot];
        return s == null || s.isEmpty() ? null : s;
    }

    public void setItem(int slot, ItemStack item) { items[slot] = item == null || item.isEmpty() ? null : item; }
    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) out[i] = getItem(i);
        return out;
    }
    public ItemStack[] getStorageContents() { return getContents(); }

    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    public void clear() { java.util.Arrays.fill(items, null); }
    public void clear(int slot) { items[slot] = null; }

    public boolean isEmpty() {
        for (ItemStack s : items) if (s != null) return false;
        return true;
    }

    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) if (getItem(i) == null) return i;
        return -1;
    }

    public int first(Material type) {
        for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].getType() == type) return i;
        return -1;
    }

    public boolean contains(Material type) { return first(type) >= 0; }

    public boolean containsAtLeast(ItemStack item, int amount) {
        int n = 0;
        for (ItemStack s : items) if (s != null && s.isSimilar(item)) n += s.getAmount();
        return n >= amount;
    }

    /** The slots that addItem fills; a player's armour and off hand are left out. */
    protected int storageSize() { return items.length; }

    /** Tops up similar stacks, then fills empty slots; returns what did not fit by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a].clone();
            int rest = item.getAmount();
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(item)) {
                    int put = Math.min(rest, s.getMaxStackSize() - s.getAmount());
                    if (put > 0) {
                        s.setAmount(s.getAmount() + put);
                        rest -= put;
                    }
                }
            }
            for (int i = 0; i < storageSize() && rest > 0; i++) {
                if (getItem(i) == null) {
                    int put = Math.min(rest, item.getMaxStackSize());
                    setItem(i, item.asQuantity(put));
                    rest -= put;
                }
            }
            if (rest > 0) left.put(a, item.asQuantity(rest));
        }
        return left;
    }

    /** Takes similar stacks away; returns what could not be found by argument index. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < remove.length; a++) {
            int rest = remove[a].getAmount();
            for (int i = 0; i < items.length && rest > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(remove[a])) {
                    int take = Math.min(rest, s.getAmount());
                    s.setAmount(s.getAmount() - take);
                    if (s.getAmount() <= 0) items[i] = null;
                    rest -= take;
                }
            }
            if (rest > 0) left.put(a, remove[a].asQuantity(rest));
        }
        return left;
    }

    public Map<Integer, ItemStack> all(Material type) {
        Map<Integer, ItemStack> out = new HashMap<>();
        for (int i = 0; i < items.length; i++) if (getItem(i) != null && items[i].getType() == type) out.put(i, items[i]);
        return out;
    }

    @Override
    public java.util.Iterator<ItemStack> iterator() { return java.util.Arrays.asList(getContents()).iterator(); }
}
