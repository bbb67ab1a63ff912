/* Stand-in for the Paper API: a namespace:key pair; a plugin's namespace is its lower-cased name. */
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey implements Key {
    public static final String MINECRAFT = "minecraft";
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Lower-cases both parts, where Paper rejects invalid characters, upper case included,
        // with IllegalArgumentException.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or "key" (minecraft), else null. */
    public static NamespacedKey fromString(String text) {
        // Paper throws for null or empty text and reads ":key" as minecraft; here both give null.
        if (text == null || text.isEmpty()) return null;
        int colon = text.indexOf(':');
        String ns = colon < 0 ? MINECRAFT : text.substring(0, colon);
        String k = colon < 0 ? text : text.substring(colon + 1);
        if (ns.isEmpty() || k.isEmpty() || !k.matches("[a-z0-9/._-]+") || !ns.matches("[a-z0-9._-]+")) return null;
        return new NamespacedKey(ns, k);
    }

    public String getKey() { return key; }
    @Override public String namespace() { return namespace; }
    @Override public String value() { return key; }
    @Override public String asString() { return namespace + ":" + key; }
    @Override public String toString() { return asString(); }
    @Override public boolean equals(Object o) {
        return o instanceof NamespacedKey k && k.namespace.equals(namespace) && k.key.equals(key);
    }
    @Override public int hashCode() { return asString().hashCode(); }
}
