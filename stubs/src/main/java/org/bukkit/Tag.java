/* Stand-in for the Paper API: named groups of materials, worked out from the material names. */
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Predicate;

public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> PLANKS = materials("planks", n -> n.endsWith("_PLANKS"));
    Tag<Material> WOODEN_FENCES = materials("wooden_fences", n -> n.endsWith("_FENCE") && !n.startsWith("NETHER_BRICK"));
    /**
     * Only names ending _LOG or _STEM match, so wood and hyphae blocks, which the game's logs tag
     * holds, are left out.
     */
    Tag<Material> LOGS = materials("logs", n -> n.endsWith("_LOG") || n.endsWith("_STEM") && !n.startsWith("MUSHROOM"));
    Tag<Material> LEAVES = materials("leaves", n -> n.endsWith("_LEAVES"));

    boolean isTagged(T item);

    Set<T> getValues();

    private static Tag<Material> materials(String key, Predicate<String> names) {
        Set<Material> values = EnumSet.noneOf(Material.class);
        for (Material m : Material.values()) if (names.test(m.name())) values.add(m);
        NamespacedKey id = NamespacedKey.minecraft(key);
        return new Tag<>() {
            @Override public boolean isTagged(Material item) { return values.contains(item); }
            @Override public Set<Material> getValues() { return values; }
            @Override public NamespacedKey getKey() { return id; }
        };
    }
}
