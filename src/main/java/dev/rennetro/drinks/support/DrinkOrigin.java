/*
 * Defines the three origin bytes a stamp can carry, and collapses raw stamp numbers, or a whole
 * list of stamps, to one of them. originOf ranks GENERATOR above BOUGHT above NONE and runs
 * normalise on each element.
 */
package dev.rennetro.drinks.support;

import java.util.List;

/**
 * The origin values of a stamp, and how raw stamp values are read.
 */
public final class DrinkOrigin {

    /** Unstamped. */
    public static final byte NONE = 0;
    /** Came out of a generator. */
    public static final byte GENERATOR = 1;
    /** Bought rather than taken from a generator. */
    public static final byte BOUGHT = 2;

    private DrinkOrigin() {}

    /**
     * A raw stamp read off an item: {@code null} or 0 is {@link #NONE},
     * 2 is {@link #BOUGHT}, any other value is {@link #GENERATOR}.
     */
    public static byte normalise(Number raw) {
        if (raw == null || raw.intValue() == 0) return NONE;
        // Every non-zero value other than 2 counts as a generator: 7 and -1 both give GENERATOR.
        // intValue truncates, so 2.9 reads as 2 and gives BOUGHT.
        return raw.intValue() == 2 ? BOUGHT : GENERATOR;
    }

    /**
     * The origin of a set of stamps: {@link #GENERATOR} if any is one,
     * else {@link #BOUGHT} if any is one, else {@link #NONE}.
     */
    public static byte originOf(List<Byte> container) {
        if (container == null || container.isEmpty()) return NONE;
        byte best = NONE;
        for (Byte stamp : container) {
            byte n = normalise(stamp);
            // Nothing can outrank GENERATOR, so the loop stops early. Null elements normalise to
            // NONE and are passed over.
            if (n == GENERATOR) return GENERATOR;
            if (n == BOUGHT) best = BOUGHT;
        }
        return best;
    }
}
