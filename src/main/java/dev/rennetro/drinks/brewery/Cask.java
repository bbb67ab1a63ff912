/*
 * Models the mutable contents of one barrel: the brew, quality, mug count, brewer, boost, origin
 * and two timestamps. Pouring either fills an empty cask or blends into a cask of the same brew.
 * Every pour restarts the fermentation clock. The phase comes from the time since fermentStart,
 * measured against the fermentation and ageing times the caller passes in. An AGED cask reports
 * one extra quality point. Drawing the last mug clears every field.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.support.DrinkOrigin;

import java.util.List;

public final class Cask {

    public enum Phase {
        EMPTY, FERMENTING, READY, AGED
    }

    private String brew;
    private int quality;
    private int mugs;
    private String brewer;
    private long filledAt;
    private long fermentStart;
    private int boost;
    /**
     * An origin byte kept normalised by DrinkOrigin; 0 is the value after clear.
     */
    private byte origin = 0;

    public Cask() {
    }

    public Cask(String brew, int quality, int mugs, String brewer, long filledAt, long fermentStart) {
        this(brew, quality, mugs, brewer, filledAt, fermentStart, 0);
    }

    public Cask(String brew, int quality, int mugs, String brewer,
                long filledAt, long fermentStart, int boost) {
        this(brew, quality, mugs, brewer, filledAt, fermentStart, boost, (byte) 0);
    }

    /**
     * Boost and mugs are floored at 0 and quality is clamped, so any stored values enter in range.
     */
    public Cask(String brew, int quality, int mugs, String brewer,
                long filledAt, long fermentStart, int boost, byte origin) {
        this.boost = Math.max(0, boost);
        this.brew = brew;
        this.quality = BrewRules.clamp(quality);
        this.mugs = Math.max(0, mugs);
        this.brewer = brewer;
        this.filledAt = filledAt;
        this.fermentStart = fermentStart;
        this.origin = DrinkOrigin.normalise(origin);
    }

    /**
     * A cask counts as empty if either it has no mugs or no brew; the pour, draw and phase logic
     * all rely on this.
     */
    public boolean empty() {
        return mugs <= 0 || brew == null;
    }

    /**
     * Example: with capacity 16, a cask holding 10 mugs of the same brew has room for 6. A
     * different brew has room for 0, and an empty cask has room for the full capacity.
     */
    public int room(String incoming, int capacity) {
        if (empty()) {
            return Math.max(0, capacity);
        }
        if (!brew.equals(incoming)) {
            return 0;
        }
        return Math.max(0, capacity - mugs);
    }

    public int blendPreview(int add, int addQuality) {
        return empty() ? BrewRules.clamp(addQuality) : BrewRules.blend(mugs, quality, add, addQuality);
    }

    public void pour(String incoming, int addQuality, int add, String pourer, long now) {
        pour(incoming, addQuality, add, pourer, now, 0);
    }

    public void pour(String incoming, int addQuality, int add, String pourer, long now, int addBoost) {
        pour(incoming, addQuality, add, pourer, now, addBoost, (byte) 0);
    }

    /**
     * Origin and boost are worked out before the fill branch because all three read empty(); once
     * brew and mugs are set, the cask would no longer count as empty. Resetting fermentStart makes
     * the whole cask ferment again.
     */
    public void pour(String incoming, int addQuality, int add, String pourer, long now,
                     int addBoost, byte addOrigin) {
        if (add <= 0) {
            return;
        }
        this.origin = empty()
                ? DrinkOrigin.normalise(Byte.valueOf(addOrigin))
                : DrinkOrigin.originOf(java.util.List.of(origin, addOrigin));
        this.boost = empty() ? Math.max(0, addBoost)
                : BrewRules.blendBonus(mugs, boost, add, addBoost);
        if (empty()) {
            this.brew = incoming;
            this.quality = BrewRules.clamp(addQuality);
            this.mugs = add;
            this.brewer = pourer;
            this.filledAt = now;
        } else {
            this.quality = BrewRules.blend(mugs, quality, add, addQuality);
            this.mugs += add;
        }
        this.fermentStart = now;
    }

    /**
     * Example: asking for 5 from 3 mugs takes 3 and clears the cask. A negative n takes 0.
     */
    public int draw(int n) {
        int taken = Math.max(0, Math.min(n, mugs));
        mugs -= taken;
        if (mugs <= 0) {
            clear();
        }
        return taken;
    }

    public void clear() {
        brew = null;
        boost = 0;
        quality = 0;
        mugs = 0;
        brewer = null;
        filledAt = 0;
        fermentStart = 0;
        origin = 0;
    }

    public byte origin() {
        return origin;
    }

    /**
     * Moves fermentStart back so that elapsed time equals fermentMs + ageMs, which puts phase()
     * straight into AGED.
     */
    public void skip(long now, long fermentMs, long ageMs) {
        fermentStart = now - fermentMs - ageMs;
    }

    /**
     * Makes the elapsed time exactly fermentMs, so the cask reaches READY, or AGED if ageMs is 0
     * or less.
     */
    public void finishFermentation(long now, long fermentMs) {
        fermentStart = now - fermentMs;
    }

    /**
     * Example with fermentMs 1000 and ageMs 500: elapsed 900 gives FERMENTING, 1200 gives READY
     * and 1500 gives AGED. A negative ageMs counts as 0.
     */
    public Phase phase(long now, long fermentMs, long ageMs) {
        if (empty()) {
            return Phase.EMPTY;
        }
        long elapsed = now - fermentStart;
        if (elapsed < fermentMs) {
            return Phase.FERMENTING;
        }
        return elapsed < fermentMs + Math.max(0, ageMs) ? Phase.READY : Phase.AGED;
    }

    public boolean drawable(long now, long fermentMs, long ageMs) {
        Phase phase = phase(now, fermentMs, ageMs);
        return phase == Phase.READY || phase == Phase.AGED;
    }

    /**
     * Only the AGED phase adds the +1, and it is still clamped by BrewRules.
     */
    public int quality(long now, long fermentMs, long ageMs) {
        if (empty()) {
            return 0;
        }
        return phase(now, fermentMs, ageMs) == Phase.AGED ? BrewRules.clamp(quality + 1) : quality;
    }

    /**
     * Gives the milliseconds until the next phase. With the example in phase(), elapsed 1200
     * leaves 300. A cask that is EMPTY or AGED gives 0.
     */
    public long remaining(long now, long fermentMs, long ageMs) {
        Phase phase = phase(now, fermentMs, ageMs);
        long elapsed = now - fermentStart;
        return switch (phase) {
            case FERMENTING -> fermentMs - elapsed;
            case READY -> fermentMs + ageMs - elapsed;
            default -> 0;
        };
    }

    /**
     * Reports full progress for an empty cask or a fermentMs of 0 or less; otherwise the fraction
     * is clamped to 0..1.
     */
    public double fermentProgress(long now, long fermentMs) {
        if (empty() || fermentMs <= 0) {
            return 1.0;
        }
        return Math.max(0.0, Math.min(1.0, (now - fermentStart) / (double) fermentMs));
    }

    public String brew() {
        return brew;
    }

    public int boost() {
        return boost;
    }

    /**
     * The stored quality, without the aged bonus that quality(now, ...) adds.
     */
    public int brewedQuality() {
        return quality;
    }

    public int mugs() {
        return mugs;
    }

    public String brewer() {
        return brewer;
    }

    public long filledAt() {
        return filledAt;
    }

    public long fermentStart() {
        return fermentStart;
    }
}
