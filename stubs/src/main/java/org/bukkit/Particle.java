/* Stand-in for the Paper API: the particles this plugin shows; DUST takes DustOptions. */
package org.bukkit;

import java.util.Locale;

public enum Particle implements Keyed {
    BUBBLE_POP, CLOUD, DUST, FLAME, HAPPY_VILLAGER, NOTE, PORTAL, SNOWFLAKE, WITCH;

    @Override
    public NamespacedKey getKey() { return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT)); }

    public Class<?> getDataType() { return this == DUST ? DustOptions.class : Void.class; }

    public static class DustOptions {
        private final float size;

        public DustOptions(Color color, float size) {
            this.size = size;
        }

        public float getSize() { return size; }
    }
}
