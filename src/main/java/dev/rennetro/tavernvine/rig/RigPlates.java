/*
 * Stateless yes-or-no and position helpers for the rig's display plates; they take plain values
 * only, so each rule can be checked without a world.
 */
package dev.rennetro.tavernvine.rig;

/**
 * Pure decisions behind the rig's display plates.
 */
public final class RigPlates {

    /** The smallest move worth sending; {@link #moveTo} compares squared distance against its square. */
    static final double MOVE_EPSILON = 1.0e-3;

    private RigPlates() {
    }

    /** True while the owner is not dead. */
    public static boolean keep(boolean dead) {
        return !dead;
    }

    /** A plate is stray when its owner is this host but it is not one of ours. */
    public static boolean stray(String host, String owner, boolean ours) {
        // A null owner is never stray.
        return owner != null && owner.equals(host) && !ours;
    }

    /** Keep a plate only when it is not already kept and its owner is not dead. */
    public static boolean keep(boolean alreadyKept, boolean dead) {
        return !alreadyKept && !dead;
    }

    /** The tag position raised by {@code lift}. */
    public static double[] offset(double[] tag, double lift) {
        // Only y is raised, and the result is a new array.
        return new double[] { tag[0], tag[1] + lift, tag[2] };
    }

    public static double[] translation() {
        // A fresh array on every call, so callers may change it.
        return new double[] { 0.0, 0.0, 0.0 };
    }

    /** Whether a plate at {@code placed} needs moving to {@code next}; always true when it has not been placed yet. */
    public static boolean moveTo(double[] placed, double[] next) {
        if (placed == null) {
            return true;
        }
        double dx = next[0] - placed[0];
        double dy = next[1] - placed[1];
        double dz = next[2] - placed[2];
        // 1.0e-6 is MOVE_EPSILON squared: a 0.0005 step in x gives 2.5e-7 and is skipped, while a
        // 0.002 step gives 4e-6 and is sent.
        return dx * dx + dy * dy + dz * dz > MOVE_EPSILON * MOVE_EPSILON;
    }
}
