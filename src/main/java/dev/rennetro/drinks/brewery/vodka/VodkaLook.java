/*
 * Collects the vodka brewery's resource ids, font glyphs and colours, plus small pure helpers.
 * They pick a bottle or pot model from state, parse label and facing names, and turn yaws into one
 * of four cardinal fronts and back. They also clamp potato counts and format tick counts as a
 * clock. Nothing here keeps state, so every helper gives the same result for the same arguments.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.Locale;

/**
 * The vodka brewery's visual vocabulary: model ids, GUI glyphs and the pure
 * helpers that pick between them.
 */
public final class VodkaLook {

    /** The pot, not heating. */
    public static final String POT = "tavernvine:brewery/vodka_pot";
    /** The pot, heating. */
    public static final String POT_HEATING = "tavernvine:brewery/vodka_pot_heating";
    /** Discovered vodka. */
    public static final String BOTTLE = "tavernvine:brewery/vodka_bottle";
    /** Undiscovered vodka. */
    public static final String BOTTLE_UNKNOWN = "tavernvine:brewery/vodka_bottle_unknown";
    /** Plain label mode — discovered. */
    public static final String BOTTLE_PLAIN = "tavernvine:brewery/vodka_bottle_plain";
    /** Plain label mode — undiscovered. */
    public static final String BOTTLE_UNKNOWN_PLAIN = "tavernvine:brewery/vodka_bottle_unknown_plain";
    /** Tint used for unknown bottles. */
    public static final int UNKNOWN_RGB = 0xB8BCC2;

    /**
     * Font providing the pot/book menu title glyphs: back-button shifts
     * (U+E400/U+E401) and the pot (U+E402) and book (U+E403) backgrounds.
     */
    public static final String GUI_FONT = "tavernvine:vodka_gui";
    public static final String GLYPH_BACK_8 = "\uE400";
    public static final String GLYPH_BACK_169 = "\uE401";
    public static final String GLYPH_POT_BG = "\uE402";
    public static final String GLYPH_BOOK_BG = "\uE403";
    /** Pot title: shift + pot background + shift. */
    public static final String POT_TITLE_PREFIX = GLYPH_BACK_8 + GLYPH_POT_BG + GLYPH_BACK_169;
    /** Book title: shift + book background + shift. */
    public static final String BOOK_TITLE_PREFIX = GLYPH_BACK_8 + GLYPH_BOOK_BG + GLYPH_BACK_169;
    /** Ink colour of the pot/book title text. */
    public static final int TITLE_INK = 0x3A2414;
    /**
     * Key returned by hoverKey only while heating over a fire; otherwise hoverKey returns null.
     */
    public static final String HOVER_HEATING = "brewery.vodka.hover.heating";

    private VodkaLook() {}

    /** Bottle label options. */
    public enum Label {
        SOVIET,
        PLAIN;

        /** Wire / config id. */
        public String id() {
            // Lower-case enum name, so SOVIET becomes soviet.
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** Tolerant parse: unrecognized or absent values fall back to {@link #PLAIN}. */
        public static Label parse(String s) {
            // Parsing trims and ignores case, so " Soviet " gives SOVIET, while null or any other
            // name gives PLAIN. valid runs first, so valueOf never sees an unknown name.
            return valid(s) ? valueOf(s.trim().toUpperCase(java.util.Locale.ROOT)) : PLAIN;
        }

        /** Strict check: true only for a recognized label name. */
        public static boolean valid(String s) {
            if (s == null) return false;
            String t = s.trim().toUpperCase(java.util.Locale.ROOT);
            return t.equals("SOVIET") || t.equals("PLAIN");
        }
    }

    /** Bottle model for a vodka, chosen by journal state and label mode. */
    public static String bottleModel(boolean known, Label label) {
        // Any label other than PLAIN, including null, picks the styled bottles.
        boolean plain = label == Label.PLAIN;
        if (known) return plain ? BOTTLE_PLAIN : BOTTLE;
        return plain ? BOTTLE_UNKNOWN_PLAIN : BOTTLE_UNKNOWN;
    }

    /** Hover text key: shown only while heating with a fire under the pot. */
    public static String hoverKey(VodkaPot.State state, boolean fireUnder) {
        return state == VodkaPot.State.HEATING && fireUnder ? HOVER_HEATING : null;
    }

    /** Pot model for the current state. */
    public static String potModel(boolean heating) {
        return heating ? POT_HEATING : POT;
    }

    /** A horizontal cardinal direction. */
    public enum Front {
        SOUTH,
        WEST,
        NORTH,
        EAST;

        public Front opposite() {
            // The constants run in 90-degree steps of yaw, so two steps round the cycle give the
            // reverse direction: SOUTH gives NORTH and WEST gives EAST.
            return values()[(ordinal() + 2) % 4];
        }

        public static Front parse(String s) {
            if (s == null) return null;
            String t = s.trim().toUpperCase(java.util.Locale.ROOT);
            for (Front f : values()) if (f.name().equals(t)) return f;
            return null;
        }
    }

    /**
     * The cardinal a yaw looks towards: south 0, west 90, north 180,
     * east -90, each covering 45° either side. Non-finite values fall back to
     * south.
     */
    public static Front cardinal(double yaw) {
        if (!Double.isFinite(yaw)) return Front.SOUTH;
        // Shifting by 45 makes each 90-degree band start at a multiple of 90, and the double
        // modulo maps negative yaws into [0, 360). Yaw -90 becomes 315, index 3, EAST; yaw 100
        // becomes 145, index 1, WEST. The min keeps the index within the four constants.
        double y = ((yaw + 45.0) % 360.0 + 360.0) % 360.0;
        return Front.values()[Math.min(3, (int) (y / 90.0))];
    }

    /** The front opposite a parsed facing name, or null if it doesn't parse. */
    public static Front frontFromFacing(String facing) {
        Front looked = Front.parse(facing);
        // Names are matched after trimming and upper-casing, so "north" gives SOUTH.
        return looked == null ? null : looked.opposite();
    }

    /** The front facing back towards a player looking along {@code playerYaw}. */
    public static Front frontFacingPlayer(double playerYaw) {
        return cardinal(playerYaw).opposite();
    }

    /** Display yaw turning a south-facing model to face {@code front}. */
    public static float displayYaw(Front front) {
        // A null front gives 0, the same as SOUTH, the model's unturned direction.
        return front == null ? 0f : switch (front) {
            case SOUTH -> 0f;
            case WEST -> 90f;
            case NORTH -> 180f;
            case EAST -> -90f;
        };
    }

    /** Clamp an offered potato count to the room left in the pot, at least 0. */
    public static int potatoesTaken(int current, int offered, int max) {
        // Room left is max minus current, with a negative current read as zero. Current 5, offered
        // 10, max 8 gives 3; a pot already over max gives 0.
        return Math.max(0, Math.min(offered, max - Math.max(0, current)));
    }

    /** {@code m:ss} for a tick remainder, rounded up so the last second reads. */
    public static String clock(int ticks) {
        // Adding 19 before dividing by 20 rounds up to whole seconds at 20 ticks each: 21 ticks
        // gives 2 seconds, "0:02", and 1200 gives "1:00".
        int seconds = (Math.max(0, ticks) + 19) / 20;
        return (seconds / 60) + ":" + String.format(java.util.Locale.ROOT, "%02d", seconds % 60);
    }
}
