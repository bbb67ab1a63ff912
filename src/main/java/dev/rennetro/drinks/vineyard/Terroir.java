/*
 * Maps soil to grape-growing behaviour. Each constant carries growth factors, a cold-family flag
 * and its default soil block names, and the enum resolves config ids, picks a grape variety, and
 * reduces a batch of grape terroirs to one tag, with BLEND for a tie. Table turns per-terroir
 * block lists into a block-to-terroir lookup; defaults() seeds it from each constant's own
 * defaultBlocks, and material names are trimmed and upper-cased on both the way in and the way
 * out.
 */
package dev.rennetro.drinks.vineyard;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Terroir: the soil a vine is planted in. It carries factors on the cycle
 * and the grape variety, red or white, the grapes ripen to. Classic soil is
 * the 1.0 baseline.
 */
public enum Terroir {
    /**
     * Arguments run id, durationFactor, strength, ripenFactor, cold-family flag, then any number
     * of default block names.
     */
    CLASSIC("classic",  1.0, 1.00, 1.0, false, "DIRT", "GRASS_BLOCK", "FARMLAND", "PODZOL", "COARSE_DIRT", "ROOTED_DIRT"),
    AMPLE  ("ample",    1.5, 1.00, 1.0, false, "CLAY"),
    ROCKY  ("rocky",    0.6, 1.30, 1.0, false, "STONE", "COBBLESTONE", "ANDESITE", "DIORITE", "GRANITE", "TUFF", "DEEPSLATE"),
    MINERAL("mineral",  1.0, 1.00, 1.0, false, "GRAVEL"),
    /**
     * SOLAR is the only terroir whose ripenFactor differs from 1.0.
     */
    SOLAR  ("solar",    0.85,1.00, 0.7, false, "SAND", "RED_SAND"),
    CHALK  ("chalk",    1.0, 1.00, 1.0, false, "CALCITE"),
    UNDERGROWTH("undergrowth", 1.0, 1.0, 1.0, false, "MOSS_BLOCK", "MUD", "PACKED_MUD"),
    // cold family
    GLACIER("glacier", 1.0, 1.0, 1.0, true, "SNOW_BLOCK", "ICE", "PACKED_ICE", "BLUE_ICE"),
    EMBER  ("ember",   1.0, 1.0, 1.0, true, "NETHERRACK", "SOUL_SAND", "SOUL_SOIL", "CRIMSON_NYLIUM", "WARPED_NYLIUM"),
    /** Display only: never on a vine, the tag for a mixed bottle. */
    BLEND("blend", 1.0, 1.0, 1.0, false);

    public static final int CHALK_FREE_SIP_PERCENT = 20;

    private final String id;
    /** growth-phase length factor: higher is slower */
    private final double durationFactor;
    /** grape nursing strength: classic 1, rocky higher */
    private final double strength;
    /**
     * 1.0 everywhere except SOLAR's 0.7.
     */
    private final double ripenFactor;
    /** cold family (glacier, ember) */
    private final boolean coldFamily;
    /** default soil blocks for this terroir: CLASSIC is the dirt family */
    private final List<String> defaultBlocks;

    /**
     * The block varargs may be empty, as for BLEND, which then has an empty defaultBlocks list.
     */
    Terroir(String id, double durationFactor, double strength, double ripenFactor, boolean coldFamily, String... defaultBlocks) {
        this.id = id;
        this.durationFactor = durationFactor;
        this.strength = strength;
        this.ripenFactor = ripenFactor;
        this.coldFamily = coldFamily;
        // List.of copies the array into an unmodifiable list, so defaultBlocks() can hand it out
        // directly.
        this.defaultBlocks = List.of(defaultBlocks);
    }

    public String id() { return id; }
    public double durationFactor() { return durationFactor; }
    public double strength() { return strength; }
    public double ripenFactor() { return ripenFactor; }

    /** true for the cold family (glacier, ember) */
    public boolean coldFamily() { return coldFamily; }

    /** Defect roll divisor: mineral halves the odds. */
    public int defectDivisor() { return this == MINERAL ? 2 : 1; }

    /** Food pairing factor: undergrowth pairs strongest. */
    public double pairingFactor() { return this == UNDERGROWTH ? 2.0 : 1.5; }

    public List<String> defaultBlocks() { return defaultBlocks; }

    /** Lookup by config id (trimmed, case-insensitive); null when it names no terroir. */
    public static Terroir byId(String id) {
        if (id == null) return null;
        // Every id is lower case, so lower-casing the input makes the match case-insensitive;
        // Locale.ROOT keeps locale case rules out. "blend" also matches, so this can return BLEND
        // even though it is never plantable.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (Terroir t : values()) if (t.id.equals(wanted)) return t;
        return null;
    }

    /** The grape variety a terroir buds; null for BLEND. */
    public VineCycle.Variety variety() {
        // The switch has no default, so a new constant will not compile until it is given a
        // variety here.
        return switch (this) {
            case CLASSIC, AMPLE, ROCKY, UNDERGROWTH, EMBER -> VineCycle.Variety.RED;
            case MINERAL, SOLAR, CHALK, GLACIER -> VineCycle.Variety.WHITE;
            case BLEND -> null;
        };
    }

    /** The plantable terroirs, in display order (BLEND is never one). */
    public static List<Terroir> plantable() {
        // This order also decides which terroir keeps a block that two lists claim in Table.
        return List.of(CLASSIC, AMPLE, ROCKY, MINERAL, SOLAR, CHALK, UNDERGROWTH, GLACIER, EMBER);
    }

    /** The terroir most of the grapes share, BLEND on a tie or when there are none. */
    public static Terroir majority(Collection<Terroir> grapes) {
        var counts = new EnumMap<Terroir, Integer>(Terroir.class);
        // Null entries are skipped rather than counted.
        for (Terroir t : grapes) if (t != null) counts.merge(t, 1, Integer::sum);
        Terroir best = BLEND;
        int bestCount = 0;
        boolean tied = false;
        // EnumMap iterates in declaration order, and a higher count clears the tie flag. For
        // CLASSIC, AMPLE, ROCKY, ROCKY: CLASSIC leads at 1, AMPLE ties it, ROCKY's 2 clears the
        // tie, so ROCKY wins.
        for (var e : counts.entrySet()) {
            if (e.getValue() > bestCount) { best = e.getKey(); bestCount = e.getValue(); tied = false; }
            else if (e.getValue() == bestCount) tied = true;
        }
        // An empty or all-null collection leaves bestCount at 0 and gives BLEND.
        return tied || bestCount == 0 ? BLEND : best;
    }

    /** The soil registry: which terroir each soil block grows; the first terroir
     *  to list a block keeps it (BLEND is never a soil). */
    public static final class Table {
        private final Map<String, Terroir> byBlock;
        private final Map<Terroir, List<String>> lists;

        public Table(Map<Terroir, List<String>> lists) {
            var blocks = new LinkedHashMap<String, Terroir>();
            var kept = new EnumMap<Terroir, List<String>>(Terroir.class);
            // Only plantable keys are read, so a BLEND entry in the input is ignored and a missing
            // terroir gets an empty list.
            for (Terroir t : plantable()) {
                var raw = lists.getOrDefault(t, List.of());
                var names = raw.stream()
                        .filter(s -> s != null && !s.isBlank())
                        .map(s -> s.trim().toUpperCase(Locale.ROOT))
                        .toList();
                // Each terroir keeps its whole cleaned list, so blocks(t) can name a block that
                // of() maps to an earlier terroir.
                kept.put(t, names);
                for (String b : names) blocks.putIfAbsent(b, t);
            }
            // Map.copyOf is unmodifiable and has no defined iteration order, so the insertion
            // order of blocks is not carried over.
            this.byBlock = Map.copyOf(blocks);
            this.lists = kept;
        }

        public static Table defaults() {
            var lists = new EnumMap<Terroir, List<String>>(Terroir.class);
            for (Terroir t : plantable()) lists.put(t, t.defaultBlocks());
            return new Table(lists);
        }

        public Terroir of(String material) {
            // Normalised like the constructor, so " dirt" finds DIRT; unknown names give null.
            return material == null ? null : byBlock.get(material.trim().toUpperCase(Locale.ROOT));
        }

        public List<String> blocks(Terroir terroir) {
            // BLEND, or a terroir with no kept list, yields an empty list.
            return lists.getOrDefault(terroir, List.of());
        }

        public List<String> allBlocks() {
            // Order is unspecified because byBlock comes from Map.copyOf.
            return List.copyOf(byBlock.keySet());
        }
    }
}
