/*
 * Drives one rig's pose over time from two layers: a base clip, usually one of several idle
 * variants that take turns lap by lap, and an optional action clip blended on top bone by bone.
 * Every method takes an absolute time; base and play record start times, stop records a stop time,
 * and pose, action and holding first drop an expired overlay before they answer. pose samples the
 * base through RigMath, then moves each animated bone's rotation, position and scale toward the
 * action's sample by a weight that eases in and out over FADE.
 */
package dev.rennetro.tavernvine.rig;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyframe layer on top of {@link RigMath#pose}: idle is a BASE; actions overlay it and return to it.
 *
 * <p>An action OVERLAYS: it writes the bones it animates, the base keeps the rest, and the handover is a short weight fade rather than a
 * clock swap.
 */
public final class RigAnimator {

    /** Seconds the overlay fades in on start and out on stop. */
    public static final double FADE = 0.1;

    /**
     * Clips come from here by name; base, play and the constructor look up every name they are
     * given.
     */
    private final RigDefinition rig;
    // Picks the idle variant for each lap and, when desynced, the starting phase.
    private final long seed;
    // Whether the idle starts at a seeded phase, so NPCs of one kind do not move in lockstep.
    private final boolean desync;

    /**
     * Filled once in the constructor: idle, then idle_2, idle_3 and so on up to the first name
     * that is missing or has zero length. It is empty when the rig has no idle clip, and the first
     * entry is kept even if its own length is zero.
     */
    private final List<RigDefinition.Animation> idles = new ArrayList<>();
    /**
     * Laps completed since idle last started; together with the seed it picks the variant for each
     * lap.
     */
    private long idleLap;
    private RigDefinition.Animation base;
    /**
     * The absolute time at which the base clip's time zero falls; pose samples the base at now
     * minus this, so it can lie before the call that set it.
     */
    private double baseStart;

    /**
     * The overlay clip, or null; play replaces it at once and expire clears it.
     */
    private RigDefinition.Animation action;
    private double actionStart;
    /**
     * Whether the overlay rests on its last frame instead of expiring; set by the hold flag or by
     * a HOLD clip.
     */
    private boolean actionHold;
    /** The absolute time the action was told to stop; NaN while it runs on. */
    private double actionStop = Double.NaN;

    public RigAnimator(
            RigDefinition rig) {
        this(rig, 0, false);
    }

    /** Seeded: idle variants and the idle's starting phase follow the seed. */
    public RigAnimator(
            RigDefinition rig,
            long seed) {
        this(rig, seed, true);
    }

    private RigAnimator(
            RigDefinition rig,
            long seed,
            boolean desync) {
        this.rig = rig;
        this.seed = seed;
        this.desync = desync;
        RigDefinition.Animation first = rig.animation(RigLife.IDLE);
        if (first != null) {
            this.idles.add(first);
            // Counting starts at 2 because the plain idle name is the first variant.
            for (int k = 2; ; k++) {
                RigDefinition.Animation more = rig.animation(RigLife.IDLE + "_" + k);
                if (more == null || more.length() <= 0) {
                    break;
                }
                this.idles.add(more);
            }
        }
    }

    /** Start a base clip (idle). Starting the one already playing does NOT restart it - idle must flow on, not hitch on every state write. */
    public void base(
            String name, double now) {
        // Checked before the lookup because the current base may be a chosen variant such as
        // idle_2, not the clip named idle, so the identity test below would not catch it and idle
        // would restart.
        if (RigLife.IDLE.equals(name) && this.idling()) {
            return;
        }
        RigDefinition.Animation next = this.rig.animation(name);
        // An unknown name leaves the current base running.
        if (next == null || next == this.base) {
            return;
        }
        this.base = next;
        this.baseStart = now;
        if (RigLife.IDLE.equals(name)) {
            // Idle varies per lap; the lap number feeds the pick so a seed repeats the same sequence.
            this.idleLap = 0;
            this.base = this.idles.get(RigLife.idleVariant(this.seed, this.idleLap, this.idles.size()));
            if (this.desync) {
                // Moves the start back by a seeded share of the clip: a phase of 0.25 on a
                // 2-second clip puts baseStart half a second before now, so the clip begins a
                // quarter of the way in.
                this.baseStart = now - RigLife.idlePhase(this.seed) * this.base.length();
            }
        }
    }

    /** The base clip's name, or null when there is none. */
    public String baseName() {
        return this.base == null ? null : this.base.name();
    }

    /** Whether the base is one of the idle variants. */
    public boolean idling() {
        return this.base != null && this.idles.contains(this.base);
    }

    /** Move to the next idle variant once the current lap is spent. */
    private void nextIdle(
            double now) {
        // A single variant needs no switching, and a zero length would make the loop below run
        // forever.
        if (this.idles.size() <= 1 || !this.idling() || this.base.length() <= 0) {
            return;
        }
        // Whole lengths are added so the leftover carries over without drift; after a long gap
        // several laps pass at once, each picking its own variant from its lap number.
        while (now - this.baseStart >= this.base.length()) {
            this.baseStart += this.base.length();
            this.idleLap++;
            this.base = this.idles.get(RigLife.idleVariant(this.seed, this.idleLap, this.idles.size()));
        }
    }

    /** Play one over the base once. False when the clip is absent. */
    public boolean play(
            String name, double now) {
        return this.play(name, now, false);
    }

    /**
     * {@code hold} keeps the final pose after a ONCE clip instead of letting it expire. A HOLD clip holds under either flag.
     */
    public boolean play(
            String name, double now, boolean hold) {
        RigDefinition.Animation next = this.rig.animation(name);
        if (next == null) {
            return false;
        }
        // Any previous overlay is replaced outright; because actionStart is reset, the new one
        // fades in from weight 0.
        this.action = next;
        this.actionStart = now;
        this.actionHold = hold || next.loop() == RigDefinition.Loop.HOLD;
        // Clears a pending stop, so replaying a clip after stopping it runs it on.
        this.actionStop = Double.NaN;
        return true;
    }

    /**
     * Take the overlay back: an unheld ONCE clip is dropped at once, anything else fades out from now. No-op unless the named action is the one
     * on top - a stale stop from an overwritten action must not cancel the current one.
     */
    public void stop(
            String name, double now) {
        if (this.action == null || !this.action.name().equals(name)) {
            return;
        }
        // An unheld ONCE clip would end by itself anyway, so it is dropped with no fade.
        if (this.action.loop() == RigDefinition.Loop.ONCE && !this.actionHold) {
            this.action = null;
        } else if (Double.isNaN(this.actionStop)) {
            this.actionStop = now;
        }
    }

    /** The overlay action's name, if any, after dropping an expired one. */
    public String action(
            double now) {
        this.expire(now);
        return this.action == null ? null : this.action.name();
    }

    /** True once a held overlay has played to its end and rests on its final frame. */
    public boolean holding(
            double now) {
        this.expire(now);
        return this.action != null && this.actionHold && now - this.actionStart >= this.action.length();
    }

    /** Drop a finished overlay (an unheld ONCE at its end) or a stopped one whose fade-out is over. */
    private void expire(
            double now) {
        if (this.action == null) {
            return;
        }
        double t = now - this.actionStart;
        // Tested first so a stopped held or looping clip can leave; those clips never expire by
        // length.
        if (!Double.isNaN(this.actionStop) && now - this.actionStop >= FADE) {
            // A stopped overlay is out after its fade, however much length it had left.
            this.action = null;
        } else if (!this.actionHold && this.action.loop() == RigDefinition.Loop.ONCE && t >= this.action.length()) {
            this.action = null;
        }
    }

    /** The overlay's current weight in [0,1]: eased in, and eased out {@link #FADE} before the end of an unheld ONCE clip or after a stop. */
    double weight(
            double now) {
        if (this.action == null) {
            return 0.0;
        }
        double t = now - this.actionStart;
        // With FADE at 0.1, an action 0.05 seconds in weighs 0.5.
        double w = Math.min(1.0, t / FADE);
        if (!this.actionHold && this.action.loop() == RigDefinition.Loop.ONCE) {
            // Fades out ahead of the end: a 1-second ONCE clip at 0.95 seconds also weighs 0.5,
            // and a clip shorter than twice FADE never reaches full weight.
            w = Math.min(w, (this.action.length() - t) / FADE);
        }
        if (!Double.isNaN(this.actionStop)) {
            // 0.05 seconds after a stop this caps the weight at 0.5, and it reaches 0 once FADE
            // has passed.
            w = Math.min(w, 1.0 - (now - this.actionStop) / FADE);
        }
        // Clamped because the ramps go negative past the end of a fade or when now lies before the
        // start.
        return Math.max(0.0, Math.min(1.0, w));
    }

    /** Written pose at {@code now}: the base clip with the overlay lerped in on the bones it animates. */
    public double[][] pose(
            double now) {
        // Expire runs first so a finished overlay is not blended, and the idle advances before
        // sampling so the base time stays inside the current lap.
        this.expire(now);
        this.nextIdle(now);
        double[][] pose = RigMath.pose(this.rig, this.base, now - this.baseStart);
        if (this.action == null) {
            return pose;
        }
        double w = this.weight(now);
        if (w <= 0.0) {
            return pose;
        }
        // The action is sampled on its own clock, separate from the base's.
        double at = RigMath.animationTime(this.action, now - this.actionStart);
        RigDefinition.Track[] tracks = this.action.tracks();
        // Each pose row holds rotation at 0 to 2, position at 3 to 5 and scale at 6 to 8, matching
        // the offsets passed to blend; tracks is indexed by bone, the same as the pose rows.
        for (int b = 0; b < pose.length; b++) {
            RigDefinition.Track track = tracks[b];
            if (track == null) {
                continue; // The overlay does not animate this bone; the base keeps it.
            }
            blend(pose[b], 0, RigMath.sample(track.rotation(), at), w);
            blend(pose[b], 3, RigMath.sample(track.position(), at), w);
            blend(pose[b], 6, RigMath.sample(track.scale(), at), w);
        }
        return pose;
    }

    /** Blend in place so a missing channel leaves the base's value untouched (a null sample is "this clip declared nothing", not zero). */
    private static void blend(
            double[] into, int at, double[] value, double w) {
        if (value == null) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            // Linear blend: a base of 10, a sample of 30 and a weight of 0.5 give 20; a weight of
            // 1 takes the sample outright.
            into[at + i] += (value[i] - into[at + i]) * w;
        }
    }
}
