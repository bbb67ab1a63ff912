/* Stand-in for the Paper API: an effect with a duration in ticks and an amplifier. */
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect {
    public static final int INFINITE_DURATION = -1;
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isInfinite() { return duration == INFINITE_DURATION; }

    /** The same effect with another duration. */
    public PotionEffect withDuration(int ticks) { return new PotionEffect(type, ticks, amplifier, ambient, particles, icon); }

    @Override
    public boolean equals(Object o) {
        // Ambient, particles and icon are ignored here, while Paper's equality compares them too.
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier;
    }

    @Override
    public int hashCode() { return Objects.hash(type, duration, amplifier); }

    @Override
    public String toString() { return type + " " + (amplifier + 1) + " " + (isInfinite() ? "inf" : duration / 20 + "s"); }
}
