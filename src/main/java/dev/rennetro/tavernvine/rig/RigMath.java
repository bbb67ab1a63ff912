/*
 * The rig's arithmetic, with no server in it. pose samples a clip into one row per bone of
 * rotation, position and scale; animationTime turns elapsed seconds into clip time; sample
 * interpolates one channel's keys. displays chains the body yaw, the size and the bone hierarchy
 * into one item-display matrix per bone, and tagPoint reads the tag bone's posed pivot off the same
 * chain.
 */
package dev.rennetro.tavernvine.rig;

import org.joml.Matrix4d;

/**
 * Keyframe sampling and bone matrices for a {@link RigDefinition}.
 *
 * <p>Conventions: the model's front is -Z and y = 0 is the feet. Pivots and positions are pixels, 16 to a block. Rotations are
 * right-handed degrees applied X, then Y, then Z (the matrix Rz·Ry·Rx), each bone turning about its pivot; a posed rotation adds to the
 * rest rotation, a posed position moves the pivot in the parent's axes, and a posed scale scales the bone and its children. A bone's pack
 * model holds its cubes in the manifest's axes with the pivot at 8,8,8, shrunk by the bone's {@code fit}.
 */
public final class RigMath {

    private RigMath() {
    }

    /**
     * A fresh, mutable row per bone: rotX..Z (degrees), posX..Z (pixels), scaleX..Z, in keyframe space; 0,0,0, 0,0,0, 1,1,1 for a null
     * clip, a bone without a track or a channel the clip leaves out.
     */
    static double[][] pose(
            RigDefinition rig, RigDefinition.Animation clip, double t) {
        double[][] pose = new double[rig.bones().size()][];
        for (int b = 0; b < pose.length; b++) {
            pose[b] = new double[] { 0, 0, 0, 0, 0, 0, 1, 1, 1 };
        }
        if (clip == null) {
            return pose;
        }
        double at = animationTime(clip, t);
        for (int b = 0; b < pose.length; b++) {
            RigDefinition.Track track = clip.tracks()[b];
            if (track == null) {
                continue;
            }
            RigDefinition.Key[][] channels = { track.rotation(), track.position(), track.scale() };
            for (int c = 0; c < 3; c++) {
                double[] value = sample(channels[c], at);
                if (value != null) {
                    System.arraycopy(value, 0, pose[b], 3 * c, 3);
                }
            }
        }
        return pose;
    }

    /** Clip time for {@code t} seconds of play: a LOOP clip wraps, ONCE and HOLD stop on their last frame. */
    static double animationTime(
            RigDefinition.Animation clip, double t) {
        double length = clip.length();
        if (clip.loop() == RigDefinition.Loop.LOOP && length > 0) {
            // Floored, so 2.5 seconds into a 2-second loop is 0.5; the elapsed time may grow without end.
            return t - Math.floor(t / length) * length;
        }
        // A zero length pins any clip to 0.
        return Math.max(0, Math.min(t, length));
    }

    /**
     * One channel at clip time {@code t}, as a new {@code double[3]}, or null when the clip declared no keys. Before the first key and after
     * the last the end key holds; between two keys the earlier key's {@link RigDefinition.Interp} decides.
     */
    static double[] sample(
            RigDefinition.Key[] keys, double t) {
        if (keys == null) {
            return null;
        }
        // i ends on the last key at or before t; of keys sharing a time the later wins, so the
        // segment after i never has zero length.
        int i = 0;
        while (i + 1 < keys.length && keys[i + 1].time() <= t) {
            i++;
        }
        RigDefinition.Key a = keys[i];
        if (t <= a.time() || i + 1 == keys.length || a.interp() == RigDefinition.Interp.STEP) {
            return vec(a);
        }
        // Catmull-Rom also reads the keys either side of the segment, repeating the end keys.
        double[] p0 = vec(keys[Math.max(0, i - 1)]), p1 = vec(a), p2 = vec(keys[i + 1]);
        double[] p3 = vec(keys[Math.min(keys.length - 1, i + 2)]);
        double u = (t - a.time()) / (keys[i + 1].time() - a.time());
        for (int c = 0; c < 3; c++) {
            p1[c] = a.interp() == RigDefinition.Interp.LINEAR ? p1[c] + (p2[c] - p1[c]) * u
                    : 0.5 * (2 * p1[c] + (p2[c] - p0[c]) * u + (2 * p0[c] - 5 * p1[c] + 4 * p2[c] - p3[c]) * u * u
                            + (3 * p1[c] - p0[c] - 3 * p2[c] + p3[c]) * u * u * u);
        }
        return p1;
    }

    /**
     * Each bone's item-display transformation relative to the host's feet, as 16 values in column-major order (one row per bone, drawn or
     * not). The displays stand at the feet with yaw 0, so the body yaw is in the matrix.
     */
    public static double[][] displays(
            RigDefinition rig, double[][] pose, double yaw, double size) {
        Matrix4d[] frames = frames(rig, pose, yaw, size);
        double[][] out = new double[frames.length][];
        for (RigDefinition.Bone bone : rig.bones()) {
            // 1 / fit undoes the shrink the pack model was saved with; the half turn undoes the one
            // an item display gives its model about Y inside this matrix.
            out[bone.index()] = new Matrix4d(frames[bone.index()]).scale(1 / bone.fit()).rotateY(Math.PI).get(new double[16]);
        }
        return out;
    }

    /** The posed pivot of the {@value RigDefinition#TAG_BONE} bone in blocks, world axes, from the host's feet; null when the rig has none. */
    public static double[] tagPoint(
            RigDefinition rig, double[][] pose, double yaw, double size) {
        if (rig.tagBone() < 0) {
            return null;
        }
        Matrix4d frame = frames(rig, pose, yaw, size)[rig.tagBone()];
        return new double[] { frame.m30(), frame.m31(), frame.m32() };
    }

    /** Each bone's frame in blocks from the feet: the origin on its posed pivot, the axes turned and scaled by it and every bone above it. */
    private static Matrix4d[] frames(
            RigDefinition rig, double[][] pose, double yaw, double size) {
        // Turning by 180 - yaw takes the model's front (-Z) to Minecraft's facing (-sin yaw, 0,
        // cos yaw): yaw 0 faces +Z, yaw 90 faces -X.
        Matrix4d body = new Matrix4d().rotationY(Math.toRadians(180 - yaw)).scale(size);
        Matrix4d[] frames = new Matrix4d[rig.bones().size()];
        for (RigDefinition.Bone bone : rig.bones()) {
            double[] p = pose[bone.index()], pivot = bone.pivot(), rest = bone.rotation();
            // Parents come first, so theirs is built; a root hangs off the feet, whose pivot is 0,0,0.
            boolean root = bone.parent() < 0;
            double[] from = root ? new double[3] : rig.bones().get(bone.parent()).pivot();
            frames[bone.index()] = (root ? body : frames[bone.parent()])
                    .translate((pivot[0] - from[0] + p[3]) / 16, (pivot[1] - from[1] + p[4]) / 16, (pivot[2] - from[2] + p[5]) / 16,
                            new Matrix4d())
                    .rotateZYX(Math.toRadians(rest[2] + p[2]), Math.toRadians(rest[1] + p[1]), Math.toRadians(rest[0] + p[0]))
                    .scale(p[6], p[7], p[8]);
        }
        return frames;
    }

    private static double[] vec(
            RigDefinition.Key key) {
        return new double[] { key.x(), key.y(), key.z() };
    }
}
