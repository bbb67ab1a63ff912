/*
 * Computes where a grape bunch and its sprite sit on a vat and which faces of a draped vine are
 * drawn, from a per-block hash and which of the four sides are linked. hash mixes block
 * coordinates into one int. bunch uses that hash to pick a free side or a corner plus a model
 * turn, and sprite turns the resulting Bunch into an offset, yaw and scale. vineQuarter and
 * vanillaVineFaces read other bit ranges of the same hash, so those choices vary on their own.
 * Sides index N/E/S/W through NORMALS.
 */
package dev.rennetro.drinks.vineyard;

/**
 * The geometry of a vat's grape bunch and of draped vines — pure, so it is unit-testable.
 *
 * <p>Sides are the integers {@code 0..3} for N/E/S/W. Yaws are in degrees.
 */
public final class VinePose {

    private VinePose() {}

    /** Side indices. */
    public static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;

    /** How far a side bunch stands out from its face. */
    public static final float FACE_OUT = 0.27f;
    /** Scale of a side bunch. */
    public static final float FACE_SCALE = 0.70f;

    /** How far a corner bunch reaches out of its corner. */
    public static final float CORNER_OUT = 0.265625f;
    /** Scale of a corner bunch. */
    public static final float CORNER_SCALE = 0.5f;

    /** How far a side sprite stands off its face, along the side's outward normal. */
    public static final double SPRITE_OUT = 0.20;
    /** Height of a sprite above the block's origin. */
    public static final double SPRITE_Y = 0.42;
    /** Scale of a side sprite. */
    public static final float SPRITE_SCALE = 0.45f;

    /** How far a corner sprite stands out of its corner, along each axis. */
    public static final double CORNER_SPRITE_OUT = 0.22;
    /** Scale of a corner sprite. */
    public static final float CORNER_SPRITE_SCALE = 0.30f;

    /** Height of the vine skirt. */
    public static final float SKIRT_HEIGHT = 0.34375f; // 5.5/16

    /** Mixes block coordinates into a deterministic hash. */
    public static int hash(int x, int y, int z) {
        // Integer multiplication wraps on overflow, so the result may be negative; callers reduce
        // it with floorMod or take bit fields with >>>. The same coordinates always give the same
        // value.
        int h = x * 522133279 ^ y * 1540483477 ^ z * 668265261;
        h ^= h >>> 15;
        h *= 739982445;
        h ^= h >>> 12;
        h *= 695872825;
        h ^= h >>> 15;
        return h;
    }

    /** The outward normal {@code {dx, dz}} of a side; any int is wrapped into {@code 0..3}. */
    public static int[] normal(int side) {
        int[] n = NORMALS[Math.floorMod(side, 4)];
        // A fresh array is returned so callers cannot change the shared NORMALS rows.
        return new int[]{n[0], n[1]};
    }

    /**
     * A bunch's seating. {@code side} is {@code 0..3} (N/E/S/W) for a side bunch, or {@code -1} for a corner
     * bunch.
     *
     * <ul>
     *   <li>{@code dx}, {@code dz} — the outward normal of {@code side}; for a corner, the diagonal to the
     *       corner, each component {@code ±1}.</li>
     *   <li>{@code quarter} — the model's quarter turn about +Y.</li>
     * </ul>
     */
    public record Bunch(int side, int dx, int dz, int quarter) {

        /** Whether this bunch stands in a corner rather than on a side. */
        public boolean corner() {
            return side < 0;
        }

        /** The model's turn about +Y in degrees. */
        public float spin() {
            return 90f * quarter;
        }
    }

    /**
     * A sprite's pose: anchored at {@code (dx, y, dz)} off the block's origin, turned by {@code yaw} and
     * sized by {@code scale}.
     */
    public record Sprite(double dx, double y, double dz, float yaw, float scale) {}

    /**
     * Pick where this vat's bunch stands, from {@code linked} — whether a neighbouring block is linked on
     * each side ({@code N/E/S/W}). A free side is chosen by {@code hash}; if every side is linked, the bunch
     * goes into a corner instead.
     *
     * @param hash a deterministic per-vat hash
     */
    public static Bunch bunch(boolean[] linked, int hash) {
        int[] free = new int[4];
        int n = 0;
        // Free sides are gathered in N/E/S/W order. For example, linked {true,false,true,false}
        // with hash 5 gives free {1,3} and floorMod(5,2)=1, so side 3 (WEST). Bit eight of 5 is
        // clear, giving quarter 3 and Bunch(3,-1,0,3).
        for (int s = 0; s < 4; s++) if (!linked(linked, s)) free[n++] = s;
        if (n > 0) {
            int side = free[Math.floorMod(hash, n)];
            // bit eight of the hash picks the straight or the half-turned model
            int quarter = (hash >>> 8 & 1) == 0 ? side : (side + 2) % 4;
            return new Bunch(side, NORMALS[side][0], NORMALS[side][1], quarter);
        }
        // Boxed in: corner index (hash>>>4)&3 runs 0→(+x,+z), 1→(-x,+z), 2→(-x,-z), 3→(+x,-z).
        int corner = (hash >>> 4) & 3;
        int dx = corner == 0 || corner == 3 ? 1 : -1;
        int dz = corner < 2 ? 1 : -1;
        // the corner bunch takes its turn from bits ten and eleven of the hash
        return new Bunch(-1, dx, dz, hash >>> 10 & 3);
    }

    /** How far the bunch stands out, by kind ({@link #FACE_OUT} / {@link #CORNER_OUT}). */
    public static float packOut(Bunch bunch) {
        return bunch.corner() ? CORNER_OUT : FACE_OUT;
    }

    /** The bunch's scale, by kind ({@link #FACE_SCALE} / {@link #CORNER_SCALE}). */
    public static float packScale(Bunch bunch) {
        return bunch.corner() ? CORNER_SCALE : FACE_SCALE;
    }

    /**
     * The sprite pose for this {@link Bunch}: a side bunch stands {@link #SPRITE_OUT} off its face at
     * {@link #SPRITE_Y}, scaled {@link #SPRITE_SCALE}, its yaw set by the side and half-turned when the
     * quarter differs from the side; a corner bunch stands {@link #CORNER_SPRITE_OUT} out along the diagonal
     * at the same height, scaled {@link #CORNER_SPRITE_SCALE}, at ±45° and half-turned by the quarter.
     */
    public static Sprite sprite(Bunch bunch) {
        // true for quarters 1 and 2
        boolean flip = ((bunch.quarter() ^ (bunch.quarter() >>> 1)) & 1) == 1;
        if (bunch.corner()) {
            // Corners on the dx==dz diagonal take -45 degrees and the others 45. For example, dx
            // 1, dz 1 and quarter 2 flips, giving -45+180 = 135.
            float yaw = bunch.dx() == bunch.dz() ? -45f : 45f;
            return new Sprite(bunch.dx() * CORNER_SPRITE_OUT, SPRITE_Y, bunch.dz() * CORNER_SPRITE_OUT,
                    yaw + (flip ? 180f : 0f), CORNER_SPRITE_SCALE);
        }
        // SOUTH has no case of its own and takes the default of 0 degrees.
        float yaw = switch (bunch.side()) {
            case NORTH -> 180f;
            case EAST -> 90f;
            case WEST -> 270f;
            default -> 0f;
        };
        // bunch() only gives a side bunch a quarter equal to its side or side+2, so a different
        // quarter means half-turned. For example, EAST with quarter 3 gives 90+180 = 270, and WEST
        // half-turned gives 450, reduced to 90 by % 360.
        boolean other = bunch.quarter() != bunch.side();
        return new Sprite(bunch.dx() * SPRITE_OUT, SPRITE_Y, bunch.dz() * SPRITE_OUT,
                (yaw + (other ? 180f : 0f)) % 360f, SPRITE_SCALE);
    }

    /** The quarter turn of a vine model for {@code hash}, so neighbouring vines don't all face one way. */
    public static int vineQuarter(int hash) {
        // Bits 12 and 13 of the hash, giving 0..3.
        return (hash >>> 12) & 3;
    }

    /**
     * Which of the four faces a draped vine draws: every unlinked side. With no unlinked side all four are
     * drawn; with three or more, one of them may be dropped, chosen by {@code hash} (or none).
     *
     * @param linked which sides are linked ({@code [N,E,S,W]})
     * @return which of the four faces to draw
     */
    public static boolean[] vanillaVineFaces(boolean[] linked, int hash) {
        boolean[] drawn = new boolean[4];
        int exposed = 0;
        for (int s = 0; s < 4; s++) {
            drawn[s] = !linked(linked, s);
            if (drawn[s]) exposed++;
        }
        // With every side linked nothing is exposed, yet all four faces are drawn; with one or two
        // exposed faces, every one is kept.
        if (exposed == 0) return new boolean[]{true, true, true, true};
        if (exposed < 3) return drawn;
        // drop ranges over 0..exposed inclusive. A value below exposed removes the drop-th exposed
        // face in N/E/S/W order, and the value exposed removes none. For example, with all four
        // exposed, (hash>>>16) mod 5 = 2 drops SOUTH and = 4 keeps all.
        int drop = Math.floorMod(hash >>> 16, exposed + 1);
        for (int s = 0, k = 0; s < 4; s++) if (drawn[s] && k++ == drop) drawn[s] = false;
        return drawn;
    }

    /** Whether the vine gets a skirt: only when every side is linked. */
    public static boolean vanillaVineSkirt(boolean[] linked) {
        // Agrees with vanillaVineFaces: the skirt appears exactly when that method falls back to
        // drawing all four faces.
        for (int s = 0; s < 4; s++) if (!linked(linked, s)) return false;
        return true;
    }

    private static boolean linked(boolean[] linked, int side) {
        // A null array, or one too short to hold the side, counts that side as unlinked.
        return linked != null && side < linked.length && linked[side];
    }

    // Outward normal per side index (N/E/S/W).
    private static final int[][] NORMALS = {
            {0, -1}, // N faces -Z
            {1, 0}, // E faces +X
            {0, 1}, // S faces +Z
            {-1, 0} // W faces -X
    };
}
