/* Stand-in for the Paper API: a player's 36 storage slots, four armour slots and off hand. */
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class PlayerInventory extends Inventory {
    private static final int OFF_HAND = 40;
    private int held;

    public PlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, null);
    }

    @Override
    public HumanEntity getHolder() { return (HumanEntity) super.getHolder(); }

    @Override
    protected int storageSize() { return 36; }

    @Override
    public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }

    public int getHeldItemSlot() { return held; }
    /**
     * Takes any slot, without the 0 to 8 check that Bukkit makes.
     */
    public void setHeldItemSlot(int slot) { held = slot; }

    public ItemStack getItemInMainHand() {
        ItemStack s = getItem(held);
        return s == null ? ItemStack.empty() : s;
    }

    public void setItemInMainHand(ItemStack item) { setItem(held, item); }

    public ItemStack getItemInOffHand() {
        ItemStack s = getItem(OFF_HAND);
        return s == null ? ItemStack.empty() : s;
    }

    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public ItemStack getHelmet() { return getItem(39); }

    public ItemStack getItem(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> getItemInMainHand();
            case OFF_HAND -> getItemInOffHand();
            case FEET -> getItem(36);
            case LEGS -> getItem(37);
            case CHEST -> getItem(38);
            case HEAD -> getItem(39);
        };
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
            case HAND -> setItemInMainHand(item);
            case OFF_HAND -> setItemInOffHand(item);
            case FEET -> setItem(36, item);
            case LEGS -> setItem(37, item);
            case CHEST -> setItem(38, item);
            case HEAD -> setItem(39, item);
        }
    }
}
