/*
 * Gives drink items and block display items a resource-pack look, but only while DrinkLook reports
 * the pack as enabled. When the pack is disabled, the item methods hand back their input unchanged
 * and the display factories return null. Potions and buckets get a model id through
 * DrinkLook.packModel and then a colour through DrinkLook.packTint. Unrevealed drinks get the
 * unknown model and no tint. The transform factories build Transformation values for display
 * entities that sit on a cauldron or barrel: a slightly enlarged overlay, a thin liquid surface
 * and a gauge that grows upward.
 */
package dev.rennetro.drinks.brewery;

import dev.rennetro.drinks.look.DrinkLook;

import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BreweryPack {

    public static final String MUG = "tavernvine:brewery/beer_mug";
    public static final String MUG_GRAND_CRU = "tavernvine:brewery/beer_mug_grand_cru";
    public static final String MUG_UNKNOWN = "tavernvine:brewery/beer_mug_unknown";
    public static final String WORT_BUCKET = "tavernvine:brewery/wort_bucket";
    public static final String CAULDRON = "tavernvine:brewery/brew_cauldron";
    public static final String BARREL = "tavernvine:brewery/brew_barrel";
    public static final String LIQUID = "tavernvine:brewery/brew_liquid";
    public static final String GAUGE = "tavernvine:brewery/brew_gauge";
    public static final String MUG_EMPTY = "tavernvine:brewery/beer_mug_empty";

    public static final String BIG_TANKARD = "tavernvine:brewery/big_tankard";
    public static final String BIG_TANKARD_GRAND_CRU = "tavernvine:brewery/big_tankard_grand_cru";
    public static final String BIG_TANKARD_UNKNOWN = "tavernvine:brewery/big_tankard_unknown";
    public static final String BIG_TANKARD_EMPTY = "tavernvine:brewery/big_tankard_empty";

    public static final String MALT = "tavernvine:brewery/malt";
    public static final String JOURNAL_BOOK = "tavernvine:brewery/journal_book";
    public static final String TAB = "tavernvine:brewery/journal_tab";
    public static final String TAB_ACTIVE = "tavernvine:brewery/journal_tab_active";

    public static final String GUI_FONT = "tavernvine:brewery_gui";
    public static final String GLYPH_JOURNAL_BG = "";
    public static final String GLYPH_BACK_8 = "";
    public static final String GLYPH_BACK_169 = "";
    public static final String JOURNAL_TITLE_PREFIX = "";

    public static final String GLYPH_CAULDRON_BG = "";
    public static final String GLYPH_BARREL_BG = "";
    public static final String CAULDRON_TITLE_PREFIX = "";
    public static final String BARREL_TITLE_PREFIX = "";

    public static final String GLYPH_FRAME_BACK = "";
    public static final String GLYPH_FRAME_JOIN = "";
    public static final String GLYPH_FRAME_FORWARD = "";

    public static final String TAVERN_TITLE_PREFIX = "";
    public static final String TAVERN_MOVE_TITLE_PREFIX = "";

    /**
     * A uniform scale just over 1, so the overlay comes out 0.2% larger than the unscaled model;
     * gaugeTransform reuses it as the gauge's base scale.
     */
    public static final float OVERLAY_SCALE = 1.002f;
    /**
     * Used as both the x and z scale of the liquid surface in surfaceTransform; y is fixed at
     * 0.01.
     */
    public static final float SURFACE_WIDTH = 0.734375f;

    /**
     * Gives the downward shift of an empty gauge: at fill 0 the gauge moves down by 0.3125 ×
     * 1.002, about 0.313.
     */
    private static final float GAUGE_HALF = 0.3125f;

    private BreweryPack() {
    }

    public static boolean enabled() {
        return DrinkLook.packEnabled();
    }

    /**
     * Disabled pack, null or air input returns the potion as given. An unrevealed drink returns
     * packModel's result with the unknown model and no colour. A revealed one picks the grand cru
     * or plain model, and the stack returned is the one packTint gives back.
     */
    public static ItemStack mug(ItemStack potion, int rgb, boolean revealed, boolean grandCru, Logger log) {
        if (!enabled() || potion == null || potion.getType().isAir()) {
            return potion;
        }
        if (!revealed) {
            return DrinkLook.packModel(potion, MUG_UNKNOWN, log);
        }
        DrinkLook.packModel(potion, grandCru ? MUG_GRAND_CRU : MUG, log);
        return DrinkLook.packTint(potion, rgb, log);
    }

    /**
     * Same flow as mug, but with the big tankard model ids.
     */
    public static ItemStack bigTankard(ItemStack potion, int rgb, boolean revealed, boolean grandCru, Logger log) {
        if (!enabled() || potion == null || potion.getType().isAir()) {
            return potion;
        }
        if (!revealed) {
            return DrinkLook.packModel(potion, BIG_TANKARD_UNKNOWN, log);
        }
        DrinkLook.packModel(potion, grandCru ? BIG_TANKARD_GRAND_CRU : BIG_TANKARD, log);
        return DrinkLook.packTint(potion, rgb, log);
    }

    /**
     * Buckets always get the wort model and the tint; there is no revealed or grand cru branch.
     */
    public static ItemStack wort(ItemStack bucket, int rgb, Logger log) {
        if (!enabled() || bucket == null || bucket.getType().isAir()) {
            return bucket;
        }
        DrinkLook.packModel(bucket, WORT_BUCKET, log);
        return DrinkLook.packTint(bucket, rgb, log);
    }

    /**
     * Only "cauldron" and "barrel" give a stack, on a matching block material; any other key, a
     * null key or a disabled pack gives null.
     */
    public static ItemStack overlay(String which) {
        if (!enabled() || which == null) {
            return null;
        }
        return switch (which) {
            case "cauldron" -> display(Material.CAULDRON, CAULDRON, null);
            case "barrel" -> display(Material.BARREL, BARREL, null);
            default -> null;
        };
    }

    /**
     * A new paper stack carrying the tinted liquid model, or null while the pack is disabled.
     */
    public static ItemStack liquid(int rgb) {
        return enabled() ? display(Material.PAPER, LIQUID, rgb) : null;
    }

    /**
     * Same as liquid but with the gauge model; gaugeTransform sizes it.
     */
    public static ItemStack gauge(int rgb) {
        return enabled() ? display(Material.PAPER, GAUGE, rgb) : null;
    }

    /**
     * No translation and no rotation, so only the OVERLAY_SCALE enlargement applies.
     */
    public static Transformation overlayTransform() {
        return new Transformation(
                new Vector3f(),
                new Quaternionf(),
                new Vector3f(OVERLAY_SCALE, OVERLAY_SCALE, OVERLAY_SCALE),
                new Quaternionf());
    }

    /**
     * Measures y down from -0.5, so recess 0.2 gives y = -0.3. The surface is SURFACE_WIDTH wide
     * and 0.01 thick.
     */
    public static Transformation surfaceTransform(double recess) {
        float y = (float) recess - 0.5f;
        return new Transformation(
                new Vector3f(0f, y, 0f),
                new Quaternionf(),
                new Vector3f(SURFACE_WIDTH, 0.01f, SURFACE_WIDTH),
                new Quaternionf());
    }

    /**
     * Fill is clamped to 0..1. For fill 0.5: y scale = 1.002 × 0.5 = 0.501 and shift = -0.3125 ×
     * 1.002 × 0.5 ≈ -0.157. For fill 0 the y scale floors at 0.0001, so it never reaches zero.
     */
    public static Transformation gaugeTransform(double fill) {
        float f = (float) Math.max(0.0, Math.min(1.0, fill));
        float k = OVERLAY_SCALE;
        // Shift down so the gauge grows upward from its bottom edge.
        return new Transformation(
                new Vector3f(0f, -GAUGE_HALF * k * (1f - f), 0f),
                new Quaternionf(),
                new Vector3f(k, Math.max(0.0001f, k * f), k),
                new Quaternionf());
    }

    /**
     * Builds a new stack on each call and passes a null logger to DrinkLook. A null rgb skips the
     * tint, which is how overlay models stay uncoloured.
     */
    private static ItemStack display(Material base, String model, Integer rgb) {
        ItemStack stack = new ItemStack(base);
        DrinkLook.packModel(stack, model, null);
        if (rgb != null) {
            DrinkLook.packTint(stack, rgb, null);
        }
        return stack;
    }
}
