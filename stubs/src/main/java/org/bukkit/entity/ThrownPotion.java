/* Stand-in for the Paper API: a thrown splash potion; it splashes where it lands. */
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public class ThrownPotion extends ProjectileEntity {
    private ItemStack item = new ItemStack(Material.SPLASH_POTION);

    public ItemStack getItem() { return item.clone(); }
    public void setItem(ItemStack item) { this.item = item.clone(); }
}
