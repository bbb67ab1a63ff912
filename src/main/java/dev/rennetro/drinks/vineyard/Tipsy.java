/*
 * Tracks a drinker's tipsy points and the time their wear-off is counted from. at() removes one
 * point per full decay step, sip() adds a point after that wear-off, and msStillTipsy() projects
 * when the count drops below the threshold. The static helpers for sway, courage and speech
 * scrambling read the settings but keep no state.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Tipsy points that wear off over time, with the sway, courage and
 * scrambled-speech helpers.
 */
public record Tipsy(int points, long since) {

    public static final double COURAGE_HEALTH = 0.3;
    public static final double COURAGE_FACTOR = 1.2;
    /** peak swerve in degrees */
    public static final double SWAY_DEGREES = 1.5;
    /** one sway period in ticks */
    public static final int SWAY_PERIOD_TICKS = 80;
    /** ticks between two sway steps */
    public static final int SWAY_STEP_TICKS = 4;
    /** a recent hit pulls you up out of the swerve */
    public static final long SWAY_PAUSE_MS = 3000;
    /** one in this many words scrambled when tipsy speaks */
    public static final int SCRAMBLE_ONE_IN = 4;

    public static Tipsy sober() {
        return new Tipsy(0, 0);
    }

    /** points after the wear-off of the time between since and now */
    public Tipsy at(long now, VineyardSettings s) {
        // Zero or negative points collapse to sober, with the clock reset to now.
        if (points <= 0) return new Tipsy(0, now);
        // tipsyDecayMinutes must be positive, or the division below throws ArithmeticException.
        long step = s.tipsyDecayMinutes() * 60_000L;
        // A now earlier than since counts as no time passed.
        long elapsed = Math.max(0, now - since);
        long worn = elapsed / step;
        if (worn >= points) return new Tipsy(0, now);
        // Example: 5 points, 10-minute step, since 0, now 25 min: worn is 2, giving 3 points since
        // 20 min, so the 5 minutes already served still count toward the next step.
        return new Tipsy(points - (int) worn, since + worn * step); // keep the sub-step remainder
    }

    /** the points after drinking one more, the wear-off run first */
    public Tipsy sip(long now, VineyardSettings s) {
        Tipsy t = at(now, s);
        // From sober the clock starts at this sip; otherwise the old since is kept so a
        // part-served step is not lost.
        return new Tipsy(t.points + 1, t.points == 0 ? now : t.since);
    }

    public boolean tipsy(VineyardSettings s) {
        // Checks the raw points with no wear-off; msStillTipsy calls it on at()'s result.
        return points >= s.tipsyThreshold();
    }

    /** How long to the wear-off down below the tipsy line (0 when already sober). */
    public long msStillTipsy(long now, VineyardSettings s) {
        Tipsy t = at(now, s);
        if (!t.tipsy(s)) return 0;
        long step = s.tipsyDecayMinutes() * 60_000L;
        // Points must fall by points minus threshold plus one to drop below the line. Example: 5
        // points, threshold 3, 10-minute step: 3 steps, 30 minutes after since.
        long end = t.since + (t.points - s.tipsyThreshold() + 1) * step;
        return Math.max(0, end - now);
    }

    /**
     * The swerve to add this tick: nothing when off, or when hit within
     * the last 3 seconds, and pulsed by the sway period.
     */
    public static double sway(long tick, long lastHitMs, long nowMs, VineyardSettings s) {
        if (!s.tipsySway()) return 0;
        // A negative lastHitMs means no hit to pause for; swayDeltas passes -1.
        if (lastHitMs >= 0 && nowMs - lastHitMs < SWAY_PAUSE_MS) return 0;
        // floorMod keeps the phase in 0..79 even for negative ticks; the sine peaks at +1.5
        // degrees at phase 20 and -1.5 at phase 60.
        return SWAY_DEGREES * Math.sin(2 * Math.PI * Math.floorMod(tick, SWAY_PERIOD_TICKS) / SWAY_PERIOD_TICKS);
    }

    /**
     * The per-step yaw increments along one sway period starting at start:
     * each is the change of sway() over one step.
     */
    public static double[] swayDeltas(long start, VineyardSettings s) {
        // 80 / 4 gives 20 steps per period.
        int steps = SWAY_PERIOD_TICKS / SWAY_STEP_TICKS;
        double[] out = new double[steps];
        double applied = sway(start, -1, 0, s); // current offset, no pause
        for (int k = 1; k <= steps; k++) {
            double target = sway(start + k * (long) SWAY_STEP_TICKS, -1, 0, s);
            // Each delta is the change from the last applied offset, so the 20 deltas sum to zero
            // and the yaw ends where it began; with sway off every delta is 0.
            out[k - 1] = target - applied;
            applied = target;
        }
        return out;
    }

    /** courage rides only the tipsy buff and only under the health line */
    public static double courage(double drinkerHealth, double drinkerMaxHealth, boolean tipsy) {
        // A max health of zero or less skips the division and gives no boost.
        if (!tipsy || drinkerMaxHealth <= 0) return 1.0;
        // COURAGE_HEALTH with a small tolerance
        return drinkerHealth / drinkerMaxHealth <= 0.300000001 ? COURAGE_FACTOR : 1.0;
    }

    /** Scramble a sentence: about one word in four gets two adjacent letters swapped. */
    public static String scramble(String message, Random random) {
        // Null and empty messages come back unchanged.
        if (message == null || message.isEmpty()) return message;
        StringBuilder out = new StringBuilder(message);
        int i = 0;
        int n = message.length();
        while (i < n) {
            // Words are runs of letters, so "don't" splits into "don" and "t".
            if (!Character.isLetter(message.charAt(i))) { i++; continue; }
            int start = i;
            while (i < n && Character.isLetter(message.charAt(i))) i++;
            int end = i; // [start, end) is one word
            // Words under three letters never draw from random; longer ones each draw once, a
            // one-in-four chance.
            if (end - start < 3 || random.nextInt(SCRAMBLE_ONE_IN) != 0) continue;
            // swap two distinct adjacent letters so the scramble always shows
            List<Integer> pairs = new ArrayList<>();
            for (int k = start; k < end - 1; k++) {
                // Reads the original message, which still matches out inside this word because
                // each swap stays within its own word. The lower-case compare keeps "Aa" from
                // counting as a visible swap.
                if (Character.toLowerCase(message.charAt(k)) != Character.toLowerCase(message.charAt(k + 1))) pairs.add(k);
            }
            if (pairs.isEmpty()) continue; // "aaa..." has nothing worth swapping
            // Example "hello": pairs sit at 0, 1 and 3 (the "ll" at 2 is skipped); picking 1 gives
            // "hlelo".
            int k = pairs.get(random.nextInt(pairs.size()));
            char c = out.charAt(k);
            out.setCharAt(k, out.charAt(k + 1));
            out.setCharAt(k + 1, c);
        }
        return out.toString();
    }
}
