/* Stand-in for the Paper API: a server recipe and what it makes. */
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
