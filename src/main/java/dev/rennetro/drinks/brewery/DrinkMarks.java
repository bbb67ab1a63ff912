/*
 * Wraps the host's DrinkStamp to read, combine and apply origin marks on drink items. When the
 * host has no stamp, reads give 0 and writes return the stack as given. current checks a drink's
 * name and lore with the origin mark removed, so a marked item is judged on the same text as an
 * unmarked one.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.host.DrinkHost;
import dev.rennetro.drinks.host.DrinkStamp;
import dev.rennetro.drinks.support.DrinkOrigin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class DrinkMarks {

    private final DrinkHost host;

    public DrinkMarks(DrinkHost host) {
        this.host = host;
    }

    /**
     * Asks the host on every call, so each method uses whatever stamp the host has at that moment.
     */
    public DrinkStamp stamp() {
        return host.stamp();
    }

    public byte originOf(ItemStack stack) {
        DrinkStamp stamp = stamp();
        return stamp == null ? (byte) 0 : stamp.origin(stack);
    }

    /**
     * Combines the origins of all stacks through DrinkOrigin.originOf; a null collection or a
     * missing stamp gives 0.
     */
    public byte originOf(Collection<ItemStack> stacks) {
        DrinkStamp stamp = stamp();
        if (stamp == null || stacks == null) {
            return 0;
        }
        List<Byte> origins = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            origins.add(stamp.origin(stack));
        }
        return DrinkOrigin.originOf(origins);
    }

    /**
     * An origin of 0 leaves the stack unstamped.
     */
    public ItemStack marked(ItemStack stack, byte origin) {
        DrinkStamp stamp = stamp();
        return stamp == null || stack == null || origin == 0 ? stack : stamp.stamp(stack, origin);
    }

    /**
     * Combines two origins by the same rule that Cask.pour uses when blending.
     */
    public static byte merged(byte a, byte b) {
        return DrinkOrigin.originOf(List.of(a, b));
    }

    /**
     * Items without meta count as not current.
     */
    public boolean current(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return false;
        }
        DrinkStamp stamp = stamp();
        // Judge the text without the origin mark attached.
        ItemStack judged = stamp != null && stamp.origin(stack) != 0
                ? stamp.withoutMark(stack) : stack;
        ItemMeta meta = judged.getItemMeta();
        return meta != null && DrinkText.current(meta.displayName(), meta.lore());
    }
}
