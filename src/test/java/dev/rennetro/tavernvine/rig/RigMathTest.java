/*
 * Checks RigMath on a small manifest read by RigDefinition.parse, sampling through RigAnimator where
 * it can: each interpolation mode, clip time for looping and ending clips, the bone matrices under a
 * turned parent and a turned body, and the tag point.
 */
package dev.rennetro.tavernvine.rig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class RigMathTest {

    // The body is turned a quarter round at rest, the arm stands half a block in front of it with
    // its model shrunk to half, and tag_name is 8 pixels above the arm.
    private static final String RIG = """
            {"format": 1, "model": "test", "bounds": {"min": [-8, 0, -8], "max": [8, 32, 8]},
             "bones": [
              {"name": "body", "pivot": [0, 16, 0], "rotation": [0, 90, 0], "item": "body"},
              {"name": "arm", "parent": "body", "pivot": [0, 16, -8], "rotation": [0, 0, 0], "item": "arm", "fit": 0.5},
              {"name": "tag_name", "parent": "arm", "pivot": [0, 24, -8], "rotation": [0, 0, 0]}],
             "animations": [
              {"name": "idle", "loop": "loop", "length": 2, "bones": {"arm": {
                "rotation": [[0, 0, 0, 0], [1, 10, 20, 30]],
                "position": [[0, 0, 0, 0, "step"], [1, 4, 4, 4]],
                "scale": [[0, 1, 1, 1, "catmullrom"], [1, 2, 2, 2], [2, 5, 5, 5]]}}},
              {"name": "wave", "loop": "once", "length": 1, "bones": {}},
              {"name": "sit", "loop": "hold", "length": 1, "bones": {}}]}
            """;

    private static final double[] IDENTITY = { 0, 0, 0, 0, 0, 0, 1, 1, 1 };

    @Test
    void poseSamplesEachInterpolationOnTheClipClock() {
        RigDefinition rig = RigDefinition.parse(RIG);
        RigAnimator animator = new RigAnimator(rig);
        animator.base("idle", 0);
        // 4.5 s into the 2 s loop is 0.5: rotation lerps halfway, position still steps on its
        // first key, scale follows Catmull-Rom (1.3125 where a straight line gives 1.5).
        double[][] pose = animator.pose(4.5);
        assertArrayEquals(new double[] { 5, 10, 15, 0, 0, 0, 1.3125, 1.3125, 1.3125 }, pose[1], 1e-9);
        assertArrayEquals(IDENTITY, pose[0]);
        // No clip gives identity, in fresh rows the animator may edit.
        RigMath.pose(rig, null, 0)[1][0] = 45;
        assertArrayEquals(IDENTITY, RigMath.pose(rig, null, 0)[1]);

        RigDefinition.Key[] keys = rig.animation("idle").tracks()[1].rotation();
        assertArrayEquals(new double[] { 0, 0, 0 }, RigMath.sample(keys, -1));
        assertArrayEquals(new double[] { 10, 20, 30 }, RigMath.sample(keys, 9));
        assertNull(RigMath.sample(null, 0));
        // Two keys at one time: the later one holds from then on, with no division by zero.
        RigDefinition.Key[] jump = { key(0, 0), key(1, 10), key(1, 20), key(2, 30) };
        assertArrayEquals(new double[] { 20, 20, 20 }, RigMath.sample(jump, 1));
        assertArrayEquals(new double[] { 25, 25, 25 }, RigMath.sample(jump, 1.5), 1e-9);
    }

    @Test
    void loopingClipsWrapAndEndingClipsStop() {
        RigDefinition rig = RigDefinition.parse(RIG);
        assertEquals(0.5, RigMath.animationTime(rig.animation("idle"), 6.5), 1e-9);
        assertEquals(1.0, RigMath.animationTime(rig.animation("wave"), 7));
        assertEquals(1.0, RigMath.animationTime(rig.animation("sit"), 7));
        assertEquals(0.0, RigMath.animationTime(rig.animation("sit"), -1));
    }

    @Test
    void displaysChainBodyYawSizeAndParents() {
        RigDefinition rig = RigDefinition.parse(RIG);
        double[][] pose = RigMath.pose(rig, null, 0);
        // Facing west (yaw 90) at size 2, the body's quarter turn swings the arm from its front to
        // its left, which is south. Read column-major, as KeeperRig reads it.
        Matrix4d arm = new Matrix4d().set(RigMath.displays(rig, pose, 90f, 2)[1]);
        near(0, 2, 1, arm.transformPosition(new Vector3d()));
        // The client draws the model turned half round inside the matrix; the model's front then
        // points the arm's way, scaled by size / fit = 4.
        near(0, 0, 4, arm.rotateY(Math.PI).transformDirection(new Vector3d(0, 0, -1)));

        // With the body's rest turn undone by the pose, the arm is in front: at yaw 0 that is south.
        pose[0][1] -= 90;
        near(0, 2, 1, new Matrix4d().set(RigMath.displays(rig, pose, 0f, 2)[1]).transformPosition(new Vector3d()));
        // The tag sits 8 px (1 block at size 2) above the arm; the arm's fit does not reach it.
        assertArrayEquals(new double[] { 0, 3, 1 }, RigMath.tagPoint(rig, pose, 0f, 2), 1e-9);
        assertNull(RigMath.tagPoint(RigDefinition.parse(RIG.replace("tag_name", "hat")), pose, 0f, 2));
        // A body stretched twice as tall lifts the tag 1 more; the arm moved 8 px forward carries it 1 south.
        pose[0][7] = 2;
        pose[1][5] = -8;
        assertArrayEquals(new double[] { 0, 4, 2 }, RigMath.tagPoint(rig, pose, 0f, 2), 1e-9);

        // X then Y then Z: a head pitched 30 up and turned 60 still looks 30 up, as RigLife.apply means.
        double[][] look = RigMath.pose(rig, null, 0);
        look[1][0] = 30;
        look[1][1] = 60;
        Vector3d front = new Matrix4d().set(RigMath.displays(rig, look, 0f, 2)[1]).rotateY(Math.PI)
                .transformDirection(new Vector3d(0, 0, -1)).normalize();
        assertEquals(0.5, front.y, 1e-9);
    }

    private static RigDefinition.Key key(double t, double v) {
        return new RigDefinition.Key(t, v, v, v, RigDefinition.Interp.LINEAR);
    }

    private static void near(double x, double y, double z, Vector3d v) {
        assertTrue(v.equals(new Vector3d(x, y, z), 1e-9), v.toString());
    }
}
