/*
 * Models the saved vineyard as plain rows of strings and numbers that round-trip through the
 * store. Nested records convert to and from the live types: of() builds a row from a live value,
 * and the value methods rebuild it, returning null when a stored id no longer resolves. Every
 * constructor turns null lists into empty ones and strips null entries, so readers never see null
 * inside a list. Locations are kept as colon-joined spot strings, which Spot.parse splits back
 * into a world and coordinates.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The vineyard's saved state as one snapshot: vines, presses and cellars.
 *
 * <p>Rows that carry library types ({@link Grapes.Grape}, {@link Pressing.Vat}) translate to and
 * from them on the record itself.</p>
 */
public record VineyardState(List<VineRow> vines, List<PressRow> presses, List<String> cellars) {

    /**
     * Applied to every construction path, including a deserialized snapshot, so a document missing
     * a list or holding null rows still loads.
     */
    public VineyardState {
        vines = vines == null ? List.of() : List.copyOf(clean(vines));
        presses = presses == null ? List.of() : List.copyOf(clean(presses));
        cellars = cellars == null ? List.of() : List.copyOf(clean(cellars));
    }

    /**
     * Accepts snapshots that carry no cellar list; cellars becomes empty.
     */
    public VineyardState(List<VineRow> vines, List<PressRow> presses) {
        this(vines, presses, List.of());
    }

    public static VineyardState empty() {
        return new VineyardState(List.of(), List.of(), List.of());
    }

    /** One planting: where it stands, what it grows, and the bunches it is carrying. */
    public record VineRow(String base, int height, String variety, String terroir, String planter,
                          List<BunchRow> bunches) {
        /**
         * Only the bunch list is normalized; base, variety, terroir and planter may still be null.
         */
        public VineRow {
            bunches = bunches == null ? List.of() : List.copyOf(clean(bunches));
        }
        /** Null when the row holds a variety this build no longer names. */
        public VineCycle.Variety varietyValue() { return VineCycle.Variety.byId(variety); }
        public Terroir terroirValue() { return Terroir.byId(terroir); }
    }

    /** The growth of one bunch, with its stage durations stored alongside its birth time. */
    public record BunchRow(long bornAt, long greenMs, long ripeMs, long raisinMs, boolean dries) {
        /**
         * Copies all five fields, so bunch() rebuilds an equal Bunch from the row.
         */
        public static BunchRow of(VineCycle.Bunch bunch) {
            return new BunchRow(bunch.bornAt(), bunch.greenMs(), bunch.ripeMs(),
                    bunch.raisinMs(), bunch.dries());
        }
        public VineCycle.Bunch bunch() {
            return new VineCycle.Bunch(bornAt, greenMs, ripeMs, raisinMs, dries);
        }
    }

    /** One press: where it stands, who owns it, what it holds, and the vat it is making. */
    public record PressRow(String spot, String owner, List<GrapeRow> load, VatRow vat,
                           String front, Boolean built, int generated) {
        /**
         * Only load is normalized; vat, front and built may be null, and a null vat stays null.
         */
        public PressRow {
            load = load == null ? List.of() : List.copyOf(clean(load));
        }
        /** A row from before the later fields existed. */
        public PressRow(String spot, String owner, List<GrapeRow> load, VatRow vat) {
            // Chains through the six-field constructor, which sets generated to 0, so older rows
            // load with front and built null and a generated count of zero.
            this(spot, owner, load, vat, null, null);
        }
        public PressRow(String spot, String owner, List<GrapeRow> load, VatRow vat, String front) {
            this(spot, owner, load, vat, front, null);
        }
        public PressRow(String spot, String owner, List<GrapeRow> load, VatRow vat,
                        String front, Boolean built) {
            this(spot, owner, load, vat, front, built, 0);
        }
        /** A missing value counts as built. */
        public boolean builtValue() { return built == null || built; }
    }

    /** A basket of grapes: what variety, how green, out of which soil, picked when, picked by whom. */
    public record GrapeRow(String variety, String maturity, String terroir, long harvested,
                           String harvester) {
        /**
         * Stores ids rather than enum values, so grape() resolves them again by the same ids.
         */
        public static GrapeRow of(Grapes.Grape grape) {
            return new GrapeRow(grape.variety().id(), grape.maturity().id(), grape.terroir().id(),
                    grape.harvested(), grape.harvester());
        }
        /** Null when any of the three ids are unknown. */
        public Grapes.Grape grape() {
            VineCycle.Variety variety = VineCycle.Variety.byId(variety());
            VineCycle.Maturity maturity = VineCycle.Maturity.byId(maturity());
            Terroir terroir = Terroir.byId(terroir());
            if (variety == null || maturity == null || terroir == null) return null;
            return new Grapes.Grape(variety, maturity, terroir, harvested, harvester);
        }
    }

    /** A vat in the making, with the vintner who made it. */
    public record VatRow(String wine, String terroir, int stars, long vintage, int bottles,
                         long readyAt, String vintner) {
        /**
         * Stores the kind and terroir as ids, which vat() resolves back; stars and bottles are
         * copied as they are.
         */
        public static VatRow of(Pressing.Vat vat) {
            return new VatRow(vat.kind().id(), vat.terroir().id(), vat.stars(), vat.vintage(),
                    vat.bottles(), vat.readyAt(), vat.vintner());
        }
        public WineKind kindValue() { return WineKind.byId(wine); }
        /** Null when the kind or terroir is unknown. A star count out of range is clamped rather than
         *  rejected, and a negative bottle count becomes zero. */
        public Pressing.Vat vat() {
            WineKind kind = WineKind.byId(wine);
            Terroir terroir = Terroir.byId(this.terroir);
            if (kind == null || terroir == null) return null;
            return new Pressing.Vat(kind, terroir, Math.max(1, Math.min(PressRhythm.MAX_STARS, stars)), vintage,
                    Math.max(0, bottles), readyAt, vintner);
        }
    }

    /** The key a spot is stored under, in the {@code world:x:y:z} shape. */
    public static String spot(String world, int x, int y, int z) {
        // For example, world "w" at 1, 64, -3 gives "w:1:64:-3"; Spot.parse reverses this.
        return world + ":" + x + ":" + y + ":" + z;
    }

    /** A stored spot key taken apart again. */
    public record Spot(String world, int x, int y, int z) {

        /** Null when the key is malformed. The three numbers are counted from the end because a world
         *  name may contain a colon. */
        public static Spot parse(String spot) {
            if (spot == null) return null;
            // For "my:world:10:64:-5", split gives five parts; the last three become the
            // coordinates and "my:world" is joined back as the world name.
            String[] parts = spot.split(":");
            if (parts.length < 4) return null;
            try {
                int n = parts.length;
                int x = Integer.parseInt(parts[n - 3]);
                int y = Integer.parseInt(parts[n - 2]);
                int z = Integer.parseInt(parts[n - 1]);
                String world = String.join(":", Arrays.copyOf(parts, n - 3));
                // An empty world, as in ":1:2:3", counts as malformed.
                return world.isEmpty() ? null : new Spot(world, x, y, z);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** The block {@code dy} above. */
        public Spot up(int dy) { return new Spot(world, x, y + dy, z); }

        /** The chunk key of this spot. Coordinates are shifted rather than divided, so negative
         *  coordinates land in the right chunk. */
        public String chunk() {
            // Shifting by four rounds toward negative infinity: x of -1 gives chunk -1 and x of
            // -17 gives -2, whereas division would give 0 and -1.
            return world + ":" + (x >> 4) + ":" + (z >> 4);
        }

        @Override
        public String toString() {
            // Produces the same key that parse() reads, so a Spot survives a store round trip.
            return VineyardState.spot(world, x, y, z);
        }
    }

    /** Drops null rows. */
    private static <T> List<T> clean(List<T> rows) {
        // Sized to the input, since usually no rows are null.
        List<T> out = new ArrayList<>(rows.size());
        for (T row : rows) if (row != null) out.add(row);
        return out;
    }
}
