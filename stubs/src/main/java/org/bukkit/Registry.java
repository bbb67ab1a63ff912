/* Stand-in for the Paper API: lookups of keyed game values by key. */
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bukkit.potion.PotionEffectType;

public interface Registry<T extends Keyed> extends Iterable<T> {
    Registry<Sound> SOUNDS = of(Arrays.asList(Sound.values()));
    Registry<Particle> PARTICLE_TYPE = of(Arrays.asList(Particle.values()));
    Registry<PotionEffectType> EFFECT = of(PotionEffectType.values());
    Registry<PotionEffectType> MOB_EFFECT = EFFECT;

    /** The value for a key, or null when none is registered. */
    T get(NamespacedKey key);

    private static <T extends Keyed> Registry<T> of(List<T> values) {
        Map<NamespacedKey, T> byKey = new HashMap<>();
        for (T value : values) byKey.put(value.getKey(), value);
        return new Registry<>() {
            @Override public T get(NamespacedKey key) { return byKey.get(key); }
            @Override public Iterator<T> iterator() { return values.iterator(); }
        };
    }
}
