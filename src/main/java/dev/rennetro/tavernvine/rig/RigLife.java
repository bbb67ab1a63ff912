/*
 * Holds the look-at and greeting behaviour for a rig-driven NPC. aim turns a player offset into a
 * clamped target yaw and pitch in the NPC's own frame, follow eases this instance's current angles
 * toward that target each tick, and apply adds those angles onto a pose already composed from
 * clips, using the bone indices that bones finds. greet is a per-NPC edge trigger with hysteresis
 * and a cooldown. The static idleVariant and idlePhase derive repeatable choices from a seed for
 * RigAnimator.
 */
package dev.rennetro.tavernvine.rig;

/**
 * The rig-driven npc's look and greeting numbers. A rig either carries the
 * clips these numbers reach for, or it does without.
 */
public final class RigLife {

    /** The look radius in blocks. */
    public static final double LOOK_RANGE = 6.0;

    /** Head limits, degrees. Yaw is clamped to MAX_YAW; past GIVE_UP_YAW the NPC does not look at all. */
    public static final double MAX_YAW = 70;

    public static final double GIVE_UP_YAW = 120;

    /**
     * aim clamps upward pitch to this and downward pitch to MAX_DOWN.
     */
    public static final double MAX_UP = 25;

    public static final double MAX_DOWN = 35;

    /** The share of the yaw the chest bone carries; the head takes the rest. */
    public static final double CHEST_SHARE = 0.25;

    /** Per-second ease rate toward the target. */
    public static final double LOOK_RATE = 5.0;

    /** Below this many degrees on both axes the look counts as at rest. */
    static final double REST = 0.05;

    // Greeting: hysteresis and a cooldown. The player has to get past GREET_AWAY before coming within GREET_NEAR greets again, and the
    // cooldown limits it further.
    public static final double GREET_NEAR = 4.0;

    public static final double GREET_AWAY = 7.0;

    /**
     * Measured in the same units as the now passed to greet.
     */
    public static final double GREET_COOLDOWN = 25.0;

    /** The clip names this module reaches for. */
    public static final String IDLE = "idle";

    public static final String GREET = "greet";

    public static final String INTERACT = "interact";

    public static final String TALK = "talk";

    /**
     * Current look angles in degrees, eased by follow and added to the pose by apply.
     */
    private double yaw;
    private double pitch;
    /**
     * Whether the player has come within GREET_NEAR since last being past GREET_AWAY.
     */
    private boolean near;
    /**
     * Starts at negative infinity so the first greeting is never held back by the cooldown.
     */
    private double lastGreet = Double.NEGATIVE_INFINITY;

    /**
     * The target look direction for an NPC facing {@code bodyYaw}, or null when the player is beyond {@link #LOOK_RANGE}, behind the NPC
     * (past {@link #GIVE_UP_YAW}) or at the same point. {@code result[0]} is yaw degrees, {@code result[1]} pitch degrees up positive.
     */
    public static double[] aim(
            double dx, double dy, double dz, double bodyYaw) {
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Written as "not within range" so a NaN distance is rejected too; a zero offset has no
        // direction to look in.
        if (!(distance <= RigLife.LOOK_RANGE) || distance < 1.0e-6) {
            return null;
        }
        // Rotate the world vector by the body's facing so the math lives in the
        // NPC's own frame.
        double th = Math.toRadians(bodyYaw) - Math.PI;
        double c = Math.cos(th), s = Math.sin(th);
        double mx = c * dx + s * dz;
        double mz = -s * dx + c * dz;
        // Trace: with bodyYaw 0 and the player ahead at dz 1, th is -pi, mx is 0 and mz is -1, so
        // yaw is 0; a player at dx 1 gives mx -1 and yaw 90, which is clamped to 70; a player
        // behind at dz -1 gives 180 and null.
        double yaw = Math.toDegrees(Math.atan2(-mx, -mz));
        if (Math.abs(yaw) > RigLife.GIVE_UP_YAW) {
            return null;
        }
        // The rotation keeps horizontal length, so this is the true elevation angle above the
        // horizontal.
        double pitch = Math.toDegrees(Math.atan2(dy, Math.sqrt(mx * mx + mz * mz)));
        return new double[] {
                clamp(yaw, -RigLife.MAX_YAW, RigLife.MAX_YAW),
                clamp(pitch, -RigLife.MAX_DOWN, RigLife.MAX_UP)
        };
    }

    /** Advance toward {@code target} (the {@link #aim} result, or null to return to rest). Frame-rate independent. */
    public void follow(
            double[] target, double dt) {
        // Exponential easing: k depends only on dt, so one 0.1-second step closes the same share
        // of the gap (about 0.39) as two 0.05-second steps (about 0.22 each). A negative dt gives
        // k of 0.
        double k = 1.0 - Math.exp(-RigLife.LOOK_RATE * Math.max(0, dt));
        double ty = target == null ? 0 : target[0];
        double tp = target == null ? 0 : target[1];
        this.yaw += (ty - this.yaw) * k;
        this.pitch += (tp - this.pitch) * k;
        // Snaps to exactly zero once close, so resting stays true and apply stops touching the
        // pose.
        if (target == null && this.resting()) {
            this.yaw = 0;
            this.pitch = 0;
        }
    }

    public double yaw() {
        return this.yaw;
    }

    public double pitch() {
        return this.pitch;
    }

    /** True when both angles are below {@link #REST}. */
    public boolean resting() {
        return Math.abs(this.yaw) < RigLife.REST && Math.abs(this.pitch) < RigLife.REST;
    }

    /**
     * Add the look to a pose the clips already composed: the chest bone, when present, carries {@link #CHEST_SHARE} of the yaw, the head the
     * rest and all of the pitch.
     */
    public void apply(
            double[][] pose, int head, int chest) {
        // Nothing is added when the head bone is missing or the look is at rest.
        if (head < 0 || head >= pose.length || this.resting()) {
            return;
        }
        double headYaw = this.yaw;
        if (chest >= 0 && chest < pose.length) {
            // Rotation x is index 0 and y index 1 of a pose row. A yaw of 40 with a chest bone
            // gives the chest 10 and the head 30.
            pose[chest][1] += this.yaw * RigLife.CHEST_SHARE;
            headYaw = this.yaw * (1.0 - RigLife.CHEST_SHARE);
        }
        pose[head][0] += this.pitch;
        pose[head][1] += headYaw;
    }

    /** The two bones {@link #apply} needs: the "head" bone and its nearest ancestor named "body" or "torso". Missing bones are -1. */
    public static int[] bones(
            RigDefinition rig) {
        int head = -1;
        for (RigDefinition.Bone bone : rig.bones()) {
            // Only the first bone named head is used.
            if ("head".equals(bone.name())) {
                head = bone.index();
                break;
            }
        }
        if (head < 0) {
            return new int[] { -1, -1 };
        }
        int chest = -1;
        // Walks up parent links to a root, whose parent is -1; the manifest order puts every
        // parent earlier, so the walk always ends.
        for (int at = rig.bones().get(head).parent(); at >= 0; at = rig.bones().get(at).parent()) {
            String name = rig.bones().get(at).name();
            if ("body".equals(name) || "torso".equals(name)) {
                chest = at;
                break;
            }
        }
        return new int[] { head, chest };
    }

    /**
     * Edge-triggered greeting: true once when the player comes within GREET_NEAR, then not again until they get past GREET_AWAY and come back,
     * and never within the cooldown. NaN or anything past GREET_AWAY resets the state.
     */
    public boolean greet(
            double distance, double now) {
        if (Double.isNaN(distance) || distance > RigLife.GREET_AWAY) {
            this.near = false;
            return false;
        }
        // Between GREET_NEAR and GREET_AWAY nothing changes, which gives the hysteresis.
        if (this.near || distance > RigLife.GREET_NEAR) {
            return false;
        }
        // near is set even when the cooldown then blocks, so a player who arrives during the
        // cooldown is not greeted until they leave past GREET_AWAY and come back.
        this.near = true;
        if (now - this.lastGreet < RigLife.GREET_COOLDOWN) {
            return false;
        }
        this.lastGreet = now;
        return true;
    }

    /**
     * Which idle runs on this lap, as an index into the idle pool. Seeded and lap-ordered so the sequence is a function of the seed and the
     * lap. Floored modulo over count+1, with both 0 and 1 mapping to the first idle.
     */
    public static int idleVariant(
            long seed, long lap, int count) {
        if (count <= 1) {
            return 0;
        }
        // With count 3, pick runs from 0 to 3: 0 and 1 give variant 0, 2 gives 1 and 3 gives 2, so
        // the first idle comes up about twice as often as each of the others.
        int pick = (int) Math.floorMod(RigLife.mix(seed * 31L + lap), count + 1L);
        return pick <= 1 ? 0 : pick - 1;
    }

    /** A stable 0..1 phase from the seed: where in the loop each NPC starts. */
    public static double idlePhase(
            long seed) {
        // The hash reduced to thousandths, so the phase lies between 0 and 0.999.
        return Math.floorMod(RigLife.mix(seed ^ 0x5deece66dL), 1000L) / 1000.0;
    }

    /** MurmurHash3 64-bit finalizer. */
    private static long mix(
            long z) {
        z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
        z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
        return z ^ (z >>> 33);
    }

    private static double clamp(
            double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
