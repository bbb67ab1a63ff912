package dev.rennetro.drinks.host;

import org.bukkit.inventory.ItemStack;

/**
 * The host's origin stamp on items, as this module reads and writes it.
 */
public interface DrinkStamp {
    /** The origin the item is stamped with. */
    byte origin(ItemStack item);

    /** Returns the item stamped with {@code origin}. */
    ItemStack stamp(ItemStack item, byte origin);

    /** Returns the item with any stamp taken off. */
    ItemStack withoutMark(ItemStack item);
}
