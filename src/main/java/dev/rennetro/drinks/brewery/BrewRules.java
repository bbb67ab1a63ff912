/*
 * Brewing arithmetic shared by the brewery code: ingredient amounts, gauge scoring, quality and
 * its bounds, durations, blends, table readiness, ingredient kinds and text bars. Every method is
 * static and keeps no state, and quality values pass through clamp so they stay within 1 to 5. The
 * three blocker overloads all start from the five-argument check. They add the aroma test either
 * from counts or from a flag the caller computed, for instance with aromasEnough.
 */
package dev.rennetro.drinks.brewery;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The brewing rules, in numbers. No Bukkit types: only counts, qualities and material names.
 */
public final class BrewRules {
    // --- Ingredients ------------------------------------------------------------
    public static final int MALT_PER_BREW = 3;
    public static final int SUGAR_PER_BREW = 1;
    public static final int YEAST_PER_BREW = 1;
    public static final int AROMA_PER_BREW = 1;

    // --- Quality ----------------------------------------------------------------
    public static final int MIN_QUALITY = 1;
    public static final int MAX_QUALITY = 5;

    // --- The gauge ---------------------------------------------------------------
    public static final int BAR_LENGTH = 9;
    /** The middle cell of the gauge. */
    public static final int GREEN = 4;
    public static final int ATTEMPTS = 3;

    private BrewRules() {
    }

    /** Center of the gauge is the only winning cell. */
    public static int score(int position) {
        // Only GREEN (4) scores 1; every other value, including ones outside the bar, scores 0.
        return position == GREEN ? 1 : 0;
    }

    /** Whether the position is right next to the center. */
    public static boolean close(int position) {
        // True for 3 and 5 only; GREEN itself is not close.
        return Math.abs(position - GREEN) == 1;
    }

    public static int quality(int greens, boolean blueFire) {
        // Assumes yeast is present, so the noYeastMax of 3 is never read.
        return quality(greens, blueFire, true, 3);
    }

    /** Greens set the base (at most 3, or {@code noYeastMax} without yeast); blue fire adds one. */
    public static int quality(int greens, boolean blueFire, boolean yeast, int noYeastMax) {
        // Without yeast the cap is noYeastMax held within 1..3; e.g. noYeastMax 2 with 3 greens
        // gives base 2, and blue fire then makes 3.
        int cap = yeast ? 3 : Math.max(1, Math.min(3, noYeastMax));
        // Zero or negative greens still give base 1, so a brew never starts below MIN_QUALITY.
        int base = Math.max(1, Math.max(0, Math.min(cap, greens)));
        // The cap of 3 plus blue fire makes 4 the highest result here; clamp only keeps bounds.
        return clamp(base + (blueFire ? 1 : 0));
    }

    /** What an ingredient leaves behind once used, or null. */
    public static String leftover(String materialName) {
        // Only lava buckets and honey bottles leave something; any other name, or null, gives
        // null.
        return materialName == null ? null : LEFTOVERS.get(materialName);
    }

    private static final Map<String, String> LEFTOVERS = Map.of("LAVA_BUCKET", "BUCKET", "HONEY_BOTTLE", "GLASS_BOTTLE");

    public static int roundCost(int served, int maxMugs) {
        // Serves at most maxMugs (itself at least 1) per round and never a negative count: served
        // 5 with maxMugs 3 costs 3, served -2 costs 0.
        return Math.max(0, Math.min(served, Math.max(1, maxMugs)));
    }

    /** A tick count between min and max, picked by a roll in [0, 1). */
    public static int stirTicks(int min, int max, double roll) {
        // Swapped bounds still work, and lo is never below 1. E.g. min 20, max 40, roll 0.5:
        // floor(0.5 * 21) = 10, giving 30; a roll of 1 or more is capped at hi.
        int lo = Math.max(1, Math.min(min, max));
        int hi = Math.max(lo, Math.max(min, max));
        return lo + Math.min(hi - lo, (int) Math.floor(Math.max(0.0, roll) * (hi - lo + 1)));
    }

    /** Yaw facing the player, snapped to a quarter turn. */
    public static int tapYaw(float playerYaw) {
        // Adding 180 turns the player's yaw around to face them. E.g. yaw -30 gives 150, 150 / 90
        // rounds to 2, so 180; yaw 170 gives 350, which rounds to 4, 360, and floorMod makes 0.
        double facing = playerYaw + 180.0;
        int quarter = (int) Math.round(facing / 90.0);
        return Math.floorMod(quarter * 90, 360);
    }

    /** Mug-weighted quality of two mixed batches, rounded. */
    public static int blend(int mugsA, int qualityA, int mugsB, int qualityB) {
        int a = Math.max(0, mugsA);
        int b = Math.max(0, mugsB);
        // With no mugs on either side the second batch's quality wins.
        if (a + b == 0) return clamp(qualityB);
        double mean = ((double) a * qualityA + (double) b * qualityB) / (a + b);
        // Adding 0.5 before flooring rounds halves up: 2 mugs at 3 and 2 at 4 average 3.5, giving
        // 4.
        return clamp((int) Math.floor(mean + 0.5));
    }

    public static int buffSeconds(int quality, int baseSeconds, int stepSeconds) {
        // Quality 1 gives baseSeconds and each star above adds stepSeconds: base 60, step 30,
        // quality 5 gives 180; never below 1.
        return Math.max(1, baseSeconds + stepSeconds * (clamp(quality) - 1));
    }

    // --- The table -------------------------------------------------------------------

    /** What keeps a brew from starting, in check order. */
    public enum Blocker {
        /**
         * Declared in the order blocker tests them; READY means nothing blocks.
         */
        READY, NO_FIRE, NO_WATER, NO_MALT, NO_SUGAR, NO_AROMA
    }

    /** Checks fire, water, malt and sugar in that order; yeast is not checked. */
    public static Blocker blocker(boolean fire, boolean fullWater, int malt, int sugar, int yeast) {
        if (!fire) return Blocker.NO_FIRE;
        if (!fullWater) return Blocker.NO_WATER;
        // Thresholds come from the per-brew constants, 3 malt and 1 sugar.
        if (malt < MALT_PER_BREW) return Blocker.NO_MALT;
        if (sugar < SUGAR_PER_BREW) return Blocker.NO_SUGAR;
        return Blocker.READY;
    }

    public static Blocker blocker(boolean fire, boolean fullWater, int malt, int sugar, int yeast,
                                  int aroma, int aromaNeeded) {
        Blocker first = blocker(fire, fullWater, malt, sugar, yeast);
        if (first != Blocker.READY) return first;
        // Aroma is tested only once everything else is ready, so no fire is reported before
        // missing aroma.
        return aroma < aromaNeeded ? Blocker.NO_AROMA : Blocker.READY;
    }

    /** How many of one aroma a brew takes: the need, capped by the stack size, at least one. */
    public static int aromaTake(int need, int maxStack) {
        // E.g. need 4 with a stack size of 1 takes 1; a need of 0 still takes 1.
        return Math.max(1, Math.min(need, Math.max(1, maxStack)));
    }

    /** Whether every aroma that is present at all is present in the amount a brew takes. */
    public static boolean aromasEnough(int[] amounts, int[] maxStacks, int need) {
        for (int i = 0; i < amounts.length; i++) {
            // Absent aromas (0 or less) are skipped; maxStacks must be at least as long as
            // amounts. E.g. 2 of an aroma with need 4 and stack 64 must reach 4, so false.
            if (amounts[i] > 0 && amounts[i] < aromaTake(need, maxStacks[i])) return false;
        }
        return true;
    }

    /** Same reading as above, with the aroma check already decided. */
    public static Blocker blocker(boolean fire, boolean fullWater, int malt, int sugar, int yeast,
                                  boolean aromasEnough) {
        Blocker first = blocker(fire, fullWater, malt, sugar, yeast);
        // Same order as the counted overload: the aroma flag only matters once the base check is
        // READY.
        return first != Blocker.READY ? first : aromasEnough ? Blocker.READY : Blocker.NO_AROMA;
    }

    /**
     * Ticks of an effect after adding more: a running effect of the same amplifier is extended up to
     * the cap, otherwise the new duration replaces it.
     */
    public static int stackTicks(int existingTicks, int existingAmplifier, int addTicks, int amplifier, int capTicks) {
        int add = Math.max(0, addTicks);
        // A running effect of the same amplifier sums up to capTicks, but never below add, so a
        // cap under one dose still grants the dose; the long sum cannot overflow. E.g. 100 + 200
        // with cap 240 gives 240.
        if (existingTicks > 0 && existingAmplifier == amplifier) {
            return (int) Math.min((long) existingTicks + add, Math.max(add, capTicks));
        }
        // A different amplifier or an expired effect is replaced, and its remaining ticks are
        // dropped.
        return add;
    }

    /** Admins and owners always may; others only in the owner's town. */
    public static boolean mayUse(boolean admin, boolean owner, String ownerTown, String playerTown) {
        // Town match is case-sensitive, and a null owner town never matches, even when the player
        // has no town either.
        return admin || owner || (ownerTown != null && ownerTown.equals(playerTown));
    }

    /** Only a barrel still holding something consents to pour from it. */
    public static boolean holdsBeer(String material, Supplier<String> spot,
                                    Function<String, Cask> caskAt) {
        // Anything other than a barrel returns before spot or caskAt is called; no cask at the
        // spot means no pour.
        if (!"BARREL".equals(material)) return false;
        Cask cask = caskAt.apply(spot.get());
        return cask != null && !cask.empty();
    }

    // --- Ingredient rules ---

    /** Sugar, honeycomb and honey bottles all fill the sugar slot. */
    public static boolean isSugar(String materialName) {
        // Honeycomb counts through isHoney; honey bottles are listed apart, so isHoney is false
        // for them.
        return "SUGAR".equals(materialName) || isHoney(materialName) || "HONEY_BOTTLE".equals(materialName);
    }

    public static boolean isHoney(String materialName) {
        return "HONEYCOMB".equals(materialName);
    }

    /** The yeast slot: any of the four mushrooms and fungi. */
    public static boolean isYeast(String materialName) {
        return "BROWN_MUSHROOM".equals(materialName) || "RED_MUSHROOM".equals(materialName)
                || "CRIMSON_FUNGUS".equals(materialName) || "WARPED_FUNGUS".equals(materialName);
    }

    /** The wort bucket: an empty bucket as base, shown with the lava bucket model. */
    public static final String WORT_MODEL = "lava_bucket";
    public static final String WORT_BASE = "BUCKET";

    public static boolean isWortBase(String materialName) {
        return "BUCKET".equals(materialName);
    }

    /** Lengthen a base duration by a percent; negative percents count as zero. */
    public static int bonus(int seconds, int percent) {
        // E.g. 60 seconds at 25 percent gives 75; the result is rounded and never below 1.
        return Math.max(1, (int) Math.round(seconds * (1.0 + Math.max(0, percent) / 100.0)));
    }

    /** Mug-weighted rounding of two bonus percents. */
    public static int blendBonus(int mugsA, int percentA, int mugsB, int percentB) {
        int a = Math.max(0, mugsA);
        int b = Math.max(0, mugsB);
        // Same weighting as blend, but percents are not clamped except percentB when neither side
        // has mugs.
        return a + b == 0 ? Math.max(0, percentB) : (int) Math.round((a * (double) percentA + b * (double) percentB) / (a + b));
    }

    /** The Grand cru's precondition: aged AND top quality. */
    public static boolean grandCru(boolean aged, int quality) {
        // Quality is clamped first, so any value of 5 or more counts as top.
        return aged && clamp(quality) >= MAX_QUALITY;
    }

    /** A cellar is cool with no sky light above or ice against the barrel. */
    public static boolean coolCellar(int skyLightAbove, boolean iceAgainst) {
        // Any sky light of zero or less counts as cool, whatever the ice.
        return skyLightAbove <= 0 || iceAgainst;
    }

    /** Divide a duration by a tempo factor above 1. */
    public static long scaled(long ms, double factor) {
        // Factors of 1 or less leave ms as is, so this never lengthens; e.g. 1000 ms at 2.5 gives
        // 400.
        return factor <= 1.0 ? ms : Math.round(ms / factor);
    }

    /** The per-brewer quality bar: filled stars over gray. */
    public static String starBar(int q) {
        q = BrewRules.clamp(q);
        // Filled stars use the &6 code, the rest &8; quality 3 shows three and two, and quality 5
        // has no gray part.
        return "&6" + "★".repeat(q) + (q < MAX_QUALITY ? "&8" + "★".repeat(MAX_QUALITY - q) : "");
    }

    /** A bar of filled and empty squares, followed by the percentage. */
    public static String gauge(double fraction, int length) {
        double f = Math.max(0.0, Math.min(1.0, fraction));
        // Floored, so a part cell never shows full: fraction 0.55 at length 10 gives 5 full, 5
        // empty and "55 %".
        int full = (int) Math.floor(f * length);
        return "\u25a0".repeat(full) + "\u25a1".repeat(Math.max(0, length - full)) + " " + (int) Math.floor(f * 100.0)
                + " %";
    }

    /** The shared quality label for every brewery item and chat line. */
    public static String stars(int quality) {
        return "★".repeat(clamp(quality));
    }

    public static int clamp(int quality) {
        // Every quality path ends here, pinning values into MIN_QUALITY..MAX_QUALITY.
        return Math.max(MIN_QUALITY, Math.min(MAX_QUALITY, quality));
    }

}
