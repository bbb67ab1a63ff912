/* Stand-in for the Paper API: a display entity: transformation, interpolation, view range, light. */
package org.bukkit.entity;

import org.bukkit.Color;
import org.bukkit.util.Transformation;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    /** Block and sky light levels, 0 to 15. */
    public record Brightness(int blockLight, int skyLight) {
    }

    private Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private int interpolationDelay;
    private int interpolationDuration;
    private int teleportDuration;
    private float viewRange = 1;
    private float shadowRadius;
    private float displayWidth;
    private float displayHeight;
    private Brightness brightness;
    private Billboard billboard = Billboard.FIXED;
    private Color glowColorOverride;

    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation t) { this.transformation = t; }

    /** Splits the matrix into translation, rotation and scale, as the game does. */
    public void setTransformationMatrix(Matrix4f m) {
        // All rotation goes into the left rotation and column lengths become the scale, while the
        // game splits the matrix by singular value decomposition into left rotation, scale and
        // right rotation, so sheared or rotate-then-scale matrices come out differently.
        Vector3f translation = m.getTranslation(new Vector3f());
        Vector3f scale = m.getScale(new Vector3f());
        Quaternionf rotation = m.getUnnormalizedRotation(new Quaternionf()).normalize();
        this.transformation = new Transformation(translation, rotation, scale, new Quaternionf());
    }

    public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
    public void setTeleportDuration(int ticks) { this.teleportDuration = ticks; }
    public void setViewRange(float range) { this.viewRange = range; }
    public void setShadowRadius(float radius) { this.shadowRadius = radius; }
    public void setDisplayWidth(float width) { this.displayWidth = width; }
    public void setDisplayHeight(float height) { this.displayHeight = height; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public void setGlowColorOverride(Color color) { this.glowColorOverride = color; }

    @Override
    public double getHeight() { return 0; }

    @Override
    public double getWidth() { return 0; }
}
