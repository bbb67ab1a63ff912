/* Stand-in for the Paper API: wear on an item. */
package org.bukkit.inventory.meta;

public interface Damageable {
    boolean hasDamage();

    int getDamage();

    void setDamage(int damage);

    boolean hasMaxDamage();

    int getMaxDamage();

    void setMaxDamage(Integer maxDamage);
}
