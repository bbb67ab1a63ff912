/*
 * Maps vineyard state (grape stage or maturity, variety, wine kind, terroir) to resource-pack
 * model ids and tint colours, and builds the display transforms and dressed items and GUI titles
 * that use them. Every item and title builder first checks enabled() and then returns null, or the
 * given stack or title unchanged, when the pack is off; the lookups and transform maths never
 * check it. Items are built through display, which makes a fresh stack and applies the model and
 * then the tints through DrinkLook. Transforms are built through scaled, which puts the turn in
 * the left rotation and leaves the right rotation as identity.
 */
package dev.rennetro.drinks.vineyard;

import dev.rennetro.drinks.look.DrinkLook;

import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The resource-pack look for the vineyard: model ids, tints, display transforms and the
 * pack-dressed items and GUI titles. Every builder is a no-op (or returns null) while the pack
 * is disabled.
 */
public final class VineyardPack {

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private VineyardPack() {}

    /** Whether the resource pack is in use. */
    public static boolean enabled() { return DrinkLook.packEnabled(); }

    // ---- models ----
    public static final String VINE_WRAP     = "tavernvine:vineyard/vine_wrap";
    /**
     * Model ids in namespace:path form; the bunch and grape lookups below choose among these four
     * by stage or maturity and variety.
     */
    public static final String GRAPES_GREEN  = "tavernvine:vineyard/grapes_green";   // sour grapes
    public static final String GRAPES_RED    = "tavernvine:vineyard/grapes_red";     // ripe, non-white variety
    public static final String GRAPES_WHITE  = "tavernvine:vineyard/grapes_white";   // ripe, white variety
    public static final String GRAPES_RAISIN = "tavernvine:vineyard/grapes_raisin";  // raisins
    public static final String PRESS         = "tavernvine:vineyard/press";
    public static final String VAT           = "tavernvine:vineyard/vat";
    public static final String RACK      = "tavernvine:vineyard/wine_rack";   // wine rack panel
    public static final String VAT_LIQUID    = "tavernvine:vineyard/vat_liquid";     // liquid surface in the vat (tinted)
    public static final String BOTTLE        = "tavernvine:vineyard/wine_bottle";    // wine bottle (liquid + band tints)
    public static final String BOTTLE_GRAND  = "tavernvine:vineyard/wine_bottle_grand";
    /** The unlabelled bottle for an unknown wine. */
    public static final String BOTTLE_UNKNOWN = "tavernvine:vineyard/wine_bottle_unknown";
    /** The empty wine bottle. */
    public static final String BOTTLE_EMPTY   = "tavernvine:vineyard/wine_bottle_empty";
    // The journal's book sprite (on a writable_book base).
    public static final String JOURNAL_BOOK  = "tavernvine:vineyard/journal_book";
    public static final String TAB           = "tavernvine:vineyard/journal_tab";      // the journal's wine tab
    public static final String TAB_ACTIVE    = "tavernvine:vineyard/journal_tab_active"; // the active tab
    // The font the journal and cellar GUI titles use for their background glyphs.
    public static final String GUI_FONT         = "tavernvine:vineyard_gui";
    /**
     * These characters draw as the pack's images only in text that carries the GUI font; titled
     * builds that font key from its two parts instead of reading GUI_FONT, so a change to one must
     * be made to both.
     */
    public static final String GLYPH_JOURNAL_BG = "\uE200";          // journal background
    public static final String GLYPH_BACK_8     = "\uE201";
    public static final String GLYPH_BACK_169   = "\uE203";
    /** Prefix baked into the journal title: {@code \ue201\ue200\ue203}. */
    public static final String JOURNAL_TITLE_PREFIX     = GLYPH_BACK_8 + GLYPH_JOURNAL_BG + GLYPH_BACK_169;
    /** The cellar GUI background glyph. */
    public static final String GLYPH_CELLAR_BG    = "\uE204";
    /** Prefix baked into the cellar-GUI title: {@code \ue201\ue204\ue203}. */
    public static final String CELLAR_TITLE_PREFIX      = GLYPH_BACK_8 + GLYPH_CELLAR_BG + GLYPH_BACK_169;
    /** Dark journal ink (#3B2414), the journal title colour. */
    static final int INK_TITLE = 0x3B2414;

    // ---- grape layer constants ----
    /** Scale of the overlay drawn over the original model. */
    public static final float OVERLAY_SCALE   = 1.002f;
    // ---- surface/bunch layer constants ----
    public static final float SURFACE_WIDTH = 0.734375f;
    /**
     * surfaceTransform scales the unit quad to SURFACE_WIDTH across and SURFACE_THICKNESS tall,
     * then raises it SURFACE_LIFT above the requested height.
     */
    public static final float SURFACE_THICKNESS = 0.01f;
    public static final float SURFACE_LIFT = 0.005f;
    /** How far out from the centre a bunch sits, per unit of cell offset. */
    public static final float BUNCH_OUT = 0.27f;
    /** The bunch model's display scale. */
    public static final float BUNCH_SCALE = 0.7f;

    /** The must-surface band in the vat, in block units (empty .. full). */
    public static final double VAT_BOTTOM = 0.25625;
    /**
     * vatSurfaceY interpolates linearly between the two values, so the must's travel from empty to
     * full is 0.68125 of a block.
     */
    public static final double VAT_TOP    = 0.9375;

    /** The bunch model for a stage, or null if it takes none (a fallen bunch). */
    public static String bunchModel(VineCycle.Stage stage, VineCycle.Variety variety) {
        // A null stage gets no model, the same as FALLEN.
        if (stage == null) return null;
        return switch (stage) {
            case GREEN -> GRAPES_GREEN;
            // Only WHITE picks the white bunch, so a null or any other variety falls to the red
            // one.
            case RIPE -> variety == VineCycle.Variety.WHITE ? GRAPES_WHITE : GRAPES_RED;
            case RAISIN -> GRAPES_RAISIN;
            // FALLEN has no model, which is what makes bunch() return no item for it.
            case FALLEN -> null;
        };
    }

    /** The grape item model for a maturity (same variety logic as the bunch). */
    public static String grapeModel(VineCycle.Maturity maturity, VineCycle.Variety variety) {
        // grapeModel uses the same WHITE-versus-rest test as bunchModel, with SOUR standing in for
        // GREEN.
        if (maturity == null) return null;
        return switch (maturity) {
            case SOUR -> GRAPES_GREEN;
            case RIPE -> variety == VineCycle.Variety.WHITE ? GRAPES_WHITE : GRAPES_RED;
            case RAISIN -> GRAPES_RAISIN;
        };
    }

    /** The wine-bottle model: the grand bottle for a great wine. */
    public static String bottleModel(boolean great) {
        return great ? BOTTLE_GRAND : BOTTLE;
    }

    /** The band tint of a wine kind (the red band when the kind is null). */
    public static int band(WineKind kind) {
        // The null case returns the same value as RED.
        if (kind == null) return 0x6A1424;
        return switch (kind) {
            case RED -> 0x6A1424;
            case WHITE -> 0x2E5A2A;
            case ROSE -> 0xC0607A;
            case ICE -> 0x3A6A9A;
            case RAISIN -> 0x7A4A10;
            case NETHER -> 0x2A1010;
        };
    }

    // ---- transforms ----

    /** The overlay drawn a hair larger than the model beneath it. */
    public static Transformation overlayTransform() {
        return scaled(new Vector3f(), OVERLAY_SCALE, OVERLAY_SCALE, OVERLAY_SCALE, new Quaternionf());
    }

    /** The wrapped vine at unit scale, unrotated. */
    public static Transformation vineTransform() {
        return vineTransform(0);
    }

    /** The wrapped vine at unit scale, turned {@code quarter} quarter-turns about Y. */
    public static Transformation vineTransform(int quarter) {
        // floorMod keeps any quarter count in 0..3, so -1 becomes 3 (a -270 degree turn) and 5
        // becomes 1 (-90 degrees); the angle is negated, so quarters turn the opposite way to
        // JOML's positive Y rotation.
        return scaled(new Vector3f(), 1f, 1f, 1f,
                new Quaternionf().rotationY((float) Math.toRadians(-90.0 * Math.floorMod(quarter, 4))));
    }

    /** A bunch offset by the cell {@code nx,nz} and turned by {@code spin} degrees about Y only. */
    public static Transformation bunchTransform(int nx, int nz, float spin) {
        // The cell offset is multiplied by BUNCH_OUT: nx 1, nz -1 places the bunch at (0.27, 0,
        // -0.27) at scale 0.7, with no height change.
        return scaled(new Vector3f(nx * BUNCH_OUT, 0f, nz * BUNCH_OUT), BUNCH_SCALE, BUNCH_SCALE, BUNCH_SCALE,
                new Quaternionf().rotationY((float) Math.toRadians(-spin)));
    }

    /** The same bunch placed from a {@link VinePose.Bunch}: its own offset, spread and scale, yaw only. */
    public static Transformation bunchTransform(VinePose.Bunch pose) {
        // The spread and scale come from VinePose rather than BUNCH_OUT and BUNCH_SCALE; the yaw
        // is negated as in the cell-offset overload.
        float out = VinePose.packOut(pose);
        float s = VinePose.packScale(pose);
        return scaled(new Vector3f(pose.dx() * out, 0f, pose.dz() * out), s, s, s,
                new Quaternionf().rotationY((float) Math.toRadians(-pose.spin())));
    }

    /** The yaw of a bunch: a hash of the tag picks one of four quarter-turns, stable per tag. */
    public static float bunchYaw(String tag) {
        // A null tag hashes as 0, and 0 stays 0 through the mixing, so it always gets yaw 0.
        int h = tag == null ? 0 : tag.hashCode();
        // The xor-shift and multiply spread the hash's high bits into its low ones before floorMod
        // takes the result modulo 4, so the quarter choice depends on the whole hash; floorMod
        // also keeps negative hashes in 0..3.
        h ^= h >>> 16;
        h *= 0x45d9f3b;
        h ^= h >>> 16;
        return 90f * Math.floorMod(h, 4);
    }

    // ---- vat surface math ----

    /** The must surface for a level (capped at 7), or null when there is none. */
    public static Transformation mustTransform(int level) {
        // Zero and negative levels draw no surface.
        if (level <= 0) return null;
        int l = Math.min(7, level);
        // Each level is two sixteenths above the last: level 1 gives 3/16, level 3 gives 7/16 =
        // 0.4375, and the cap of 7 gives 15/16 = 0.9375, which equals VAT_TOP.
        return surfaceTransform((1.0 + 2.0 * l) / 16.0);
    }

    /** The vat's must surface height for a fill ratio — {@link #VAT_BOTTOM}..{@link #VAT_TOP},
     *  bottom-up (a full vat sits at the top). */
    public static double vatSurfaceY(int remaining, int total) {
        // A non-positive total counts as full, and the ratio is clamped to 0..1; remaining 3 of 4
        // gives 0.25625 + 0.68125 * 0.75 = 0.7671875.
        double frac = total <= 0 ? 1 : Math.max(0, Math.min(1, (double) remaining / total));
        return VAT_BOTTOM + (VAT_TOP - VAT_BOTTOM) * frac;
    }

    /** Lay a flat surface quad at the given surface height (block units). */
    public static Transformation surfaceTransform(double surfaceY) {
        // The height is shifted down half a block and up by SURFACE_LIFT; VAT_TOP 0.9375 becomes a
        // translation of y 0.4425.
        float y = (float) surfaceY - 0.5f + SURFACE_LIFT;
        return scaled(new Vector3f(0, y, 0), SURFACE_WIDTH, SURFACE_THICKNESS, SURFACE_WIDTH,
                new Quaternionf());
    }

    /** A half-scale bottle lying down on a shelf face, turned as {@link CellarGeometry#layDown}
     *  gives it (axis and angle), or null when the face gives no turn. */
    public static Transformation shelfTransform(String face) {
        // The array is read as axis x, y, z in entries 0 to 2 and an angle in degrees in entry 3.
        double[] turn = CellarGeometry.layDown(face);
        if (turn == null) return null;
        Quaternionf q = new Quaternionf().rotationAxis(
                (float) Math.toRadians(turn[3]), (float) turn[0], (float) turn[1], (float) turn[2]);
        return scaled(new Vector3f(), 0.5f, 0.5f, 0.5f, q);
    }

    /** A {@link CellarGeometry.Pose} as a display Transformation: its translation, then its
     *  yaw about Y, at unit scale. */
    public static Transformation shelfPose(CellarGeometry.Pose pose) {
        if (pose == null) return null;
        // Unlike the bunch transforms, this yaw is not negated before rotationY.
        return scaled(new Vector3f((float) pose.tx(), (float) pose.ty(), (float) pose.tz()),
                1f, 1f, 1f, new Quaternionf().rotationY((float) Math.toRadians(pose.yaw())));
    }

    /** The wine rack panel on a paper base, or null without the pack. */
    public static ItemStack rackPanel() {
        return !enabled() ? null : display(Material.PAPER, RACK, null);
    }

    /** One bottle lying on a shelf face: the lying rotation and scale of {@link #shelfTransform},
     *  moved to the geometry's bottle position for the slot; null if either is missing. */
    public static Transformation shelfBottlePose(String face, int slot) {
        // Only the rotation and scale of the lying transform are kept; its zero translation is
        // replaced by the slot's position.
        Transformation lying = shelfTransform(face);
        CellarGeometry.Pose pose = CellarGeometry.from(CellarGeometry.bottle(face, slot), face);
        if (lying == null || pose == null) return null;
        return new Transformation(new Vector3f((float) pose.tx(), (float) pose.ty(), (float) pose.tz()),
                lying.getLeftRotation(), lying.getScale(), new Quaternionf());
    }

    /**
     * The press yaw: a quarter-turn per index of the first solid side, else 0.
     */
    public static float pressYaw(boolean[] solid) {
        if (solid != null) {
            // Only the first four entries are examined: index 0 gives 0 degrees, and index 2 gives
            // 180; a null or all-false array gives 0.
            for (int i = 0; i < Math.min(4, solid.length); i++) if (solid[i]) return 90f * i;
        }
        return 0f;
    }

    // ---- the four sides, by index ----
    private static final String[] SIDE_NAMES = {"north", "east", "south", "west"};

    /** The side the front faces for a player's yaw: the side the player looks toward, turned
     *  a half-turn. */
    public static int frontToward(float playerYaw) {
        // Rounding yaw / 90 snaps to the nearest quarter, and floorMod folds negative yaws in: yaw
        // 0 looks south (2), yaw 95 rounds to 1 and looks west (3), and yaw -170 rounds to -2,
        // folds to 2 and looks north (0).
        int looks = switch (Math.floorMod(Math.round(playerYaw / 90f), 4)) {
            case 0 -> 2;
            case 1 -> 3;
            case 2 -> 0;
            default -> 1;
        };
        // The front is opposite the look direction, so it faces the player: looking west (3) gives
        // east (1).
        return (looks + 2) % 4;
    }

    /** The front's yaw for a side: a half-turn from the side's own quarter. */
    public static float frontYaw(int side) {
        // Side 0 gives 180, side 1 gives 270, side 2 gives 0 and side 3 gives 90; any other int is
        // folded by floorMod first.
        return 90f * Math.floorMod(side + 2, 4);
    }

    public static String sideName(int side) {
        // Indices outside 0..3 give null rather than throwing.
        return side >= 0 && side <= 3 ? SIDE_NAMES[side] : null;
    }

    public static int sideOf(String name) {
        for (int i = 0; i < 4; i++) {
            // The match is case-insensitive on the trimmed name, so " East" gives 1; null is
            // compared as an empty string and never matches, and an unmatched name gives -1.
            if (SIDE_NAMES[i].equalsIgnoreCase(name == null ? "" : name.trim())) return i;
        }
        return -1;
    }

    /** translation, left rotation, scale, right rotation. */
    private static Transformation scaled(Vector3f at, float x, float y, float z, Quaternionf turn) {
        // Bukkit's Transformation applies the scale before the left rotation, so the scale is
        // along the model's own axes and the turn comes after it.
        return new Transformation(at, turn, new Vector3f(x, y, z), new Quaternionf());
    }

    // ---- item builders ----

    /**
     * Dress a grape item: the model for its maturity and variety, and the grape tint.
     * No-op without the pack.
     */
    public static ItemStack grape(ItemStack stack, VineCycle.Maturity maturity, VineCycle.Variety variety, Logger log) {
        // Delegates with no terroir, so the colour comes from WineColor with a null terroir.
        return grape(stack, maturity, variety, null, log);
    }

    /**
     * The same with the terroir folded into the tint; a negative tint leaves the stack untinted.
     */
    public static ItemStack grape(ItemStack stack, VineCycle.Maturity maturity, VineCycle.Variety variety,
                                  Terroir terroir, Logger log) {
        // With the pack off or a null stack, the same stack comes back undressed.
        if (!enabled() || stack == null) return stack;
        DrinkLook.packModel(stack, grapeModel(maturity, variety), log);
        int color = WineColor.grape(maturity, variety, terroir);
        // The model is applied before the tint check, so a negative colour still leaves the grape
        // model set.
        return color < 0 ? stack : DrinkLook.packTint(stack, color, log);
    }

    /**
     * Dress a bottle with its wine: the bottle model, the wine's color tint and its band.
     */
    public static ItemStack bottle(ItemStack stack, WineKind kind, boolean great, Logger log) {
        // A null kind leaves the stack unchanged, because both the colour and the band are read
        // from the kind.
        if (!enabled() || stack == null || kind == null) return stack;
        DrinkLook.packModel(stack, bottleModel(great), log);
        // The two tints are passed in the order liquid colour, then band.
        return DrinkLook.packTints(stack, new int[]{kind.color(), band(kind)}, log);
    }

    /** The bottle with its terroir folded in: the colour and band come from {@link WineColor}. */
    public static ItemStack bottle(ItemStack stack, WineKind kind, Terroir terroir,
                                   boolean great, Logger log) {
        if (!enabled() || stack == null || kind == null) return stack;
        DrinkLook.packModel(stack, bottleModel(great), log);
        // Here the band depends only on the terroir, not on the kind.
        return DrinkLook.packTints(stack, new int[]{WineColor.of(kind, terroir), WineColor.band(terroir)}, log);
    }

    /** The wrapped-vine display item. */
    public static ItemStack vineWrap() {
        return !enabled() ? null : display(Material.PAPER, VINE_WRAP, null);
    }

    /** A bunch display item for a stage, or null when it takes no model. */
    public static ItemStack bunch(VineCycle.Stage stage, VineCycle.Variety variety) {
        return bunch(stage, variety, null);
    }

    /** The bunch tinted for its terroir; a negative tint leaves it untinted. */
    public static ItemStack bunch(VineCycle.Stage stage, VineCycle.Variety variety,
                                  Terroir terroir) {
        // A disabled pack and a stage with no model both end in null.
        String model = enabled() ? bunchModel(stage, variety) : null;
        if (model == null) return null;
        int color = WineColor.grape(stage, variety, terroir);
        // A negative colour passes null tints, so display skips tinting and the bunch keeps the
        // model's own colours.
        return display(Material.SWEET_BERRIES, model, color < 0 ? null : new int[]{color});
    }

    /** The overlay item: the press on a composter base, or the vat on a cauldron base. */
    public static ItemStack overlay(boolean press) {
        if (!enabled()) return null;
        // The base material differs per overlay: composter for the press, cauldron for the vat.
        return press ? display(Material.COMPOSTER, PRESS, null) : display(Material.CAULDRON, VAT, null);
    }

    /** The vat liquid surface, tinted to the given colour. */
    public static ItemStack liquid(int color) {
        return enabled() ? display(Material.PAPER, VAT_LIQUID, new int[]{color}) : null;
    }

    /** A wine bottle for the shelf display. */
    public static ItemStack shelfBottle(WineKind kind, boolean great) {
        if (!enabled() || kind == null) return null;
        // Builds a new potion-based stack with the same model and tints that bottle() puts on a
        // given stack.
        return display(Material.POTION, bottleModel(great), new int[]{kind.color(), band(kind)});
    }

    /** The shelf bottle with its terroir folded into colour and band. */
    public static ItemStack shelfBottle(WineKind kind, Terroir terroir, boolean great) {
        if (!enabled() || kind == null) return null;
        return display(Material.POTION, bottleModel(great), new int[]{WineColor.of(kind, terroir), WineColor.band(terroir)});
    }

    /** The journal's wine tab, tinted, in its active or normal form. */
    public static ItemStack tab(int color, boolean active) {
        return enabled() ? display(Material.PAPER, active ? TAB_ACTIVE : TAB, new int[]{color}) : null;
    }

    /** The journal book item. */
    public static ItemStack journalBook() {
        return enabled() ? display(Material.WRITABLE_BOOK, JOURNAL_BOOK, null) : null;
    }

    /** The unlabelled bottle for an unknown wine. */
    public static ItemStack unknownBottle() {
        return enabled() ? display(Material.GLASS_BOTTLE, BOTTLE_UNKNOWN, null) : null;
    }

    /**
     * Prefix a cellar-GUI title with its background glyphs, the text in light ink (#F0E0C0).
     * Returns the original title when the pack is off or title is null.
     */
    public static Component cellarTitle(Component title) {
        // The title text is drawn in the light ink colour given here, and the glyph prefix comes
        // from CELLAR_TITLE_PREFIX.
        return titled(title, CELLAR_TITLE_PREFIX, 0xF0E0C0);
    }

    /**
     * Prefix a journal GUI title with its background glyphs, the text in the dark ink
     * ({@link #INK_TITLE}). Returns the original title when the pack is off or title is null.
     */
    public static Component journalTitle(Component title) {
        return titled(title, JOURNAL_TITLE_PREFIX, INK_TITLE);
    }

    // The title is flattened to plain text and drawn in the default font after the glyphs.
    private static Component titled(Component title, String prefix, int ink) {
        // Returning the argument itself when the pack is off leaves the caller's title untouched.
        if (!enabled() || title == null) return title;
        Component bg = Component.text(prefix, NamedTextColor.WHITE)
                .font(Key.key("tavernvine", "vineyard_gui"));
        // Flattening to plain text drops the title's own colours, styles and events; only its
        // characters survive.
        String plain = PlainTextComponentSerializer.plainText().serialize(title);
        // The default font is set explicitly because the appended text would otherwise inherit the
        // GUI font from the glyph component; the glyphs are white so their images keep their own
        // colours.
        return bg.append(Component.text(plain, TextColor.color(ink))
                .font(Key.key("minecraft", "default")));
    }

    /**
     * Makes a fresh stack on every call; the DrinkLook calls get a null logger.
     */
    private static ItemStack display(Material base, String model, int[] tints) {
        ItemStack stack = new ItemStack(base);
        // The model is set before any tints are applied.
        DrinkLook.packModel(stack, model, null);
        if (tints != null) DrinkLook.packTints(stack, tints, null);
        return stack;
    }
}
