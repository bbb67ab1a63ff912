/*
 * Holds the pure arithmetic behind a recipe's powers: timers in epoch milliseconds, ceiling
 * push-down, scale clamping and fit checks, XP scaling, lava timing and damage rules, per-tick
 * climbing decisions, and what survives milk. Callers pass in the current time, positions, health
 * and random rolls, so each method depends only on its arguments. The time helpers are meant to be
 * combined: extend or stack produce an end time, which secondsLeft and countdown then read.
 */
package dev.rennetro.drinks.brewery;

import java.util.EnumSet;
import java.util.Set;

/**
 * The decision layer for a recipe's powers: pure arithmetic with no Bukkit
 * types — durations, height above ground, scale, XP gain, lava and climbing.
 */
public final class PowerRules {

    // --- geometry ------------------------------------------------------------

    /** How many blocks down the ground scan looks. */
    public static final int GROUND_SCAN = 64;
    /** A player's height at scale 1. */
    public static final double PLAYER_HEIGHT = 1.8;

    // --- size ----------------------------------------------------------------

    /** Seconds to wait before retrying a size restore. */
    public static final int RESTORE_RETRY_SECONDS = 3;

    /** The largest scale a drinker may grow to. */
    public static final double MAX_SCALE = 2.0;

    /** The smallest scale a drinker may shrink to. */
    public static final double MIN_SCALE = 0.25;

    /** The health lava leaves the drinker with. */
    public static final double LAVA_SPARE_HEALTH = 4.0;

    private PowerRules() {}

    /**
     * How long a power runs, from the brew's quality.
     *
     * @param quality      the brew's quality
     * @param baseSeconds  seconds of power at the lowest quality
     * @param stepSeconds  seconds added per quality step
     */
    public static int seconds(int quality, int baseSeconds, int stepSeconds) {
        // Delegates to BrewRules.buffSeconds with the same arguments.
        return BrewRules.buffSeconds(quality, baseSeconds, stepSeconds);
    }

    /**
     * Extends {@code currentEnd} by {@code durationMs}, capped at
     * {@code now} plus a percentage (at least 100) of that duration.
     *
     * @param capPercent the most a power may bank, as a percentage of one duration
     */
    public static long extend(long now, long currentEnd, long durationMs, int capPercent) {
        // A negative duration is treated as 0.
        durationMs = Math.max(0, durationMs);
        // Starting from the later of now and the current end extends a running power and restarts
        // an expired one from now.
        long start = Math.max(now, currentEnd);
        // A capPercent below 100 is treated as 100, so one duration always fits. With now 0, end
        // 50000, duration 60000 and capPercent 150, the cap is 90000 and the result is min(110000,
        // 90000) = 90000.
        long cap = now + Math.max(durationMs, durationMs * Math.max(100, capPercent) / 100);
        return Math.min(start + durationMs, cap);
    }

    /**
     * Stacks {@code additionMs} onto the remaining time, capped at {@code now}
     * plus the larger of the addition and {@code capMs}.
     */
    public static long stack(long now, long currentEnd, long additionMs, long capMs) {
        additionMs = Math.max(0, additionMs);
        long start = Math.max(now, currentEnd);
        // With now 0, end 20000, an addition of 10000 and capMs 25000, the result is min(30000,
        // 25000) = 25000; a capMs smaller than the addition still lets one full addition through.
        long cap = now + Math.max(additionMs, capMs);
        return Math.min(start + additionMs, cap);
    }

    /** The whole seconds left until {@code end} (0 once it has passed), rounded up. */
    public static int secondsLeft(long now, long end) {
        if (end <= now) return 0;
        // Rounds up: 1 ms or 1000 ms left gives 1, and 1001 ms gives 2.
        return (int) ((end - now + 999) / 1000);
    }

    // --- ceiling -------------------------------------------------------------

    /**
     * How high the drinker's feet are above the ground below them.
     *
     * @param feetY      the drinker's Y
     * @param groundTopY the top of the ground below, or {@code Double.NaN} when
     *                   no ground was found
     * @return blocks above the ground, floored at 0; {@code POSITIVE_INFINITY}
     *         when no ground was found
     */
    public static double heightAboveGround(double feetY, double groundTopY) {
        // Checked first because Math.max returns NaN when either argument is NaN, so the floor
        // below would not catch it.
        if (Double.isNaN(groundTopY)) return Double.POSITIVE_INFINITY;
        return Math.max(0.0, feetY - groundTopY);
    }

    /** True when the height is above {@code maxHeight}. */
    public static boolean aboveCeiling(double height, int maxHeight) {
        // Strictly greater: standing exactly at maxHeight is allowed, and an infinite height is
        // always above.
        return height > maxHeight;
    }

    /**
     * The downward velocity to apply when the drinker is above the ceiling,
     * growing with how far over they are and bounded at 1.5. Zero when they are
     * not too high; an infinite height counts as 10 blocks over.
     *
     * @return a downward (negative) velocity, or zero
     */
    public static double pushDown(double height, int maxHeight) {
        if (!aboveCeiling(height, maxHeight)) return 0;
        // With maxHeight 10 and height 13, over is 3 and the push is -(0.4 + 0.45) = -0.85. From
        // about 7.3 blocks over, including the infinite case's 10, the push is held at -1.5.
        double over = Double.isInfinite(height) ? 10.0 : (height - maxHeight);
        return -Math.min(1.5, 0.4 + 0.15 * over);
    }

    // --- scale ---------------------------------------------------------------

    /**
     * The clamped scale a percentage asks for, never below natural: a
     * percentage of 60 still gives {@code 1.0}.
     */
    public static double giantScale(int percent) {
        // 150 gives 1.5, and 300 is held at 2.0.
        return Math.max(1.0, Math.min(MAX_SCALE, percent / 100.0));
    }

    /**
     * The clamped scale a percentage asks for, never above natural: a
     * percentage of 140 still gives {@code 1.0}.
     */
    public static double tinyScale(int percent) {
        // 50 gives 0.5, and 10 is held at 0.25.
        return Math.min(1.0, Math.max(MIN_SCALE, percent / 100.0));
    }

    /**
     * The room between the drinker's feet and the ceiling above them.
     *
     * @param ceilingBottomY the lowest face overhead; {@code NaN} when there is none
     */
    public static double headroom(double feetY, double ceilingBottomY) {
        if (Double.isNaN(ceilingBottomY)) return Double.POSITIVE_INFINITY;
        // A ceiling face below the feet gives 0 headroom rather than a negative value.
        return Math.max(0.0, ceilingBottomY - feetY);
    }

    /** Whether a body at {@code scale} fits in {@code headroom}. */
    public static boolean fits(double headroom, double scale) {
        // Scale 1 needs 1.8 blocks and scale 2 needs 3.6; the 1e-6 slack stops rounding from
        // rejecting an exact fit.
        return (PLAYER_HEIGHT * scale) <= headroom + 1e-6;
    }

    /** What to do with a scale target. */
    public enum SizeStep {
        /** Apply the target. */
        APPLY,
        /** Keep the current scale and ask again later. */
        WAIT
    }

    /**
     * Shrinking always applies; growing applies only when the grown body fits
     * in the headroom.
     */
    public static SizeStep resize(double currentScale, double targetScale, double headroom) {
        // An equal target counts as shrinking and applies at once; an infinite headroom lets any
        // growth apply.
        if (targetScale <= currentScale) return SizeStep.APPLY;
        return fits(headroom, targetScale) ? SizeStep.APPLY : SizeStep.WAIT;
    }

    /** True inside the final {@code warnSeconds} before {@code end}. */
    public static boolean countdown(long now, long end, int warnSeconds) {
        // With warnSeconds 5, 5000 ms left gives 5 and is true, 5001 ms gives 6 and is false, and
        // a passed end gives 0 and is false.
        int left = secondsLeft(now, end);
        return left > 0 && left <= warnSeconds;
    }

    // --- experience ------------------------------------------------------------

    /**
     * The XP percentage for a quality: from the minimum (at least 100) at the
     * lowest quality up to the maximum at the highest.
     */
    public static int xpPercent(int quality, int minGainPercent, int maxGainPercent) {
        quality = BrewRules.clamp(quality);
        int min = Math.max(100, minGainPercent);
        // Reaches min at quality 1 and the max at quality 5, with a max below min raised to min;
        // integer division truncates. With min 100 and max 200, quality 3 gives 100 + 100 * 2 / 4
        // = 150.
        return min + (Math.max(min, maxGainPercent) - min) * (quality - 1) / 4;
    }

    /**
     * Scales an XP amount by a percentage (at least 100). The fractional part
     * is added as one extra point with matching probability; at exactly 100%
     * the amount is returned unchanged.
     *
     * @param roll a uniform draw in [0,1)
     */
    public static int xpGain(int amount, int percent, double roll) {
        // Zero and negative amounts are returned unchanged.
        if (amount <= 0) return amount;
        // Multiplying in long keeps amount * percent from overflowing int. With amount 7 at 150%,
        // scaled is 1050, whole is 10 and fraction is 50, so a roll below 0.5 gives 11. At 100%
        // the fraction is 0, so no extra point is ever added.
        long scaled = (long) amount * Math.max(100, percent);
        int whole = (int) (scaled / 100);
        int fraction = (int) (scaled % 100);
        return whole + (roll * 100 < fraction ? 1 : 0);
    }

    // --- lava -----------------------------------------------------------------

    /** Lava ignites only a drinker with more than {@link #LAVA_SPARE_HEALTH}. */
    public static boolean lavaIgnites(double health) {
        return health > LAVA_SPARE_HEALTH;
    }

    /** Whether this damage would take the drinker to {@link #LAVA_SPARE_HEALTH} or below. */
    public static boolean lavaSpares(double health, double damage) {
        // Landing exactly on LAVA_SPARE_HEALTH counts as spared.
        return health - damage <= LAVA_SPARE_HEALTH;
    }

    /**
     * The next lava time, a random point within the window.
     *
     * @param roll a uniform draw in [0,1]
     * @return the time in epoch millis
     */
    public static long nextLava(long now, int minSeconds, int maxSeconds, double roll) {
        int lo = Math.min(minSeconds, maxSeconds);
        int hi = Math.max(minSeconds, maxSeconds);
        // A reversed window is swapped. With lo 10, hi 20 and roll 0.5, the wait is 10 + 0.5 * (11
        // - 1e-9) ≈ 15.5 s, i.e. 15500 ms; a roll of 1 lands just under 21 s, so the whole final
        // second of hi is reachable.
        return now + (long) ((lo + roll * (hi - lo + 1 - 1e-9)) * 1000);
    }

    /** Whether the keg hurts an entity: the drinker, or a hostile non-player. */
    public static boolean kegHurts(boolean drinker, boolean player,
                                   boolean hostile) {
        // The drinker is always hurt, other players never are, and non-players are hurt only when
        // hostile is true.
        return drinker || (!player && hostile);
    }

    // --- climbing -------------------------------------------------------------

    /** What one tick of climbing should do with its player. */
    public enum Climb {
        /** Push up: a wall ahead, moving forward, nothing above. */
        CLIMB,
        /** Hold in place: sneaking at a wall, or a ceiling above. */
        HOLD,
        /** Fall: no wall ahead, or not moving forward. */
        FALL
    }

    /**
     * The climb decision for one tick: fall without a wall; hold while
     * sneaking; climb when moving forward unless a ceiling is above, then hold;
     * otherwise fall.
     */
    public static Climb climb(boolean frontWall, boolean forward, boolean sneaking,
                              boolean solidAboveWall) {
        // Order matters: the wall is checked first, and sneaking is checked before forward
        // movement, so a sneaking player at a wall holds even while standing still.
        if (!frontWall) return Climb.FALL;
        if (sneaking) return Climb.HOLD;
        if (!forward) return Climb.FALL;
        return solidAboveWall ? Climb.HOLD : Climb.CLIMB;
    }

    // --- milk ----------------------------------------------------------------

    /**
     * The powers that survive drinking milk: only Tiny, and only when there
     * is no room to stand at full size.
     *
     * @param running     the powers running when the milk is drunk
     * @param roomToStand whether there is room to grow back
     */
    public static Set<Recipe.Power> afterMilk(Set<Recipe.Power> running,
                                              boolean roomToStand) {
        // Builds a new set, leaving running unchanged, and every running power other than TINY is
        // left out.
        Set<Recipe.Power> left = EnumSet.noneOf(Recipe.Power.class);
        if (running.contains(Recipe.Power.TINY) && !roomToStand) {
            left.add(Recipe.Power.TINY);
        }
        return left;
    }

}
