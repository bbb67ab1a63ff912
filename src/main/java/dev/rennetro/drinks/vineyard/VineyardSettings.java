/*
 * Holds every vineyard tunable as one immutable record, with the config keys and defaults it is
 * built from. A caller supplies three lookup functions to read(), one for ints, one for flags and
 * one for lists. read() asks each for a key and its default, then clamps the answer into a fixed
 * range, so the record always holds bounded values. scalarDefaults() and additionRows() go the
 * other way and list keys with defaults for writing. The instance helpers at the end turn the
 * stored tables into per-call answers such as seconds for a star count or a bottle count.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Every tunable of the vineyard, with its config key and default.
 *
 * <p>{@link #scalarDefaults()} holds the single-level keys; {@link #additionRows()} spells out the
 * full written set, including the per-terroir block lists, the seconds table and the pairings.</p>
 */
public record VineyardSettings(
        boolean enabled,
        int maxHeight, int ripenMinutes, int ripenJitterPercent, int ripeWindowMinutes,
        int raisinChancePercent, int raisinWindowMinutes, Terroir.Table terroirs,
        int pressCapacity, int pressMinGrapes, int beatTicks, int pressJumps,
        int pressPauseSeconds, int fermentMinutes, int grapesPerBottle, List<Integer> secondsByStars,
        int maxEffectSeconds, int sipCooldownSeconds,
        int youngDays, int goodDays, int greatDays, int coolCellarPercent,
        int pairingSeconds, Map<WineKind, List<String>> pairings,
        int tipsyThreshold, int tipsyDecayMinutes, boolean tipsySway, int giveDrinkMillis) {

    public static final String ENABLED_KEY = "vineyard.enabled";
    public static final String MAX_HEIGHT_KEY = "vineyard.max-height";
    public static final String RIPEN_KEY = "vineyard.ripen-minutes";
    public static final String RIPEN_JITTER_KEY = "vineyard.ripen-jitter-percent";
    public static final String RIPE_WINDOW_KEY = "vineyard.ripe-window-minutes";
    /**
     * Holds a percentage despite the key name; read() clamps it to 0..100.
     */
    public static final String RAISIN_CHANCE_KEY = "vineyard.raisin-chance";
    public static final String RAISIN_WINDOW_KEY = "vineyard.raisin-window-minutes";
    public static final String TERROIRS_KEY = "vineyard.terroirs";
    public static final String PRESS_CAPACITY_KEY = "vineyard.press-capacity";
    public static final String PRESS_MIN_GRAPES_KEY = "vineyard.press-min-grapes";
    public static final String BEAT_TICKS_KEY = "vineyard.beat-ticks";
    public static final String PRESS_JUMPS_KEY = "vineyard.press-jumps";
    public static final String PRESS_PAUSE_KEY = "vineyard.press-pause-seconds";
    public static final String FERMENT_KEY = "vineyard.ferment-minutes";
    public static final String GRAPES_PER_BOTTLE_KEY = "vineyard.grapes-per-bottle";
    public static final String SECONDS_BY_STARS_KEY = "vineyard.seconds-by-stars";
    public static final String MAX_EFFECT_KEY = "vineyard.max-effect-seconds";
    public static final String SIP_COOLDOWN_KEY = "vineyard.sip-cooldown-seconds";
    public static final String YOUNG_DAYS_KEY = "vineyard.young-days";
    public static final String GOOD_DAYS_KEY = "vineyard.good-days";
    public static final String GREAT_DAYS_KEY = "vineyard.great-days";
    public static final String COOL_CELLAR_KEY = "vineyard.cool-cellar-percent";
    public static final String PAIRING_SECONDS_KEY = "vineyard.pairing-seconds";
    public static final String PAIRINGS_KEY = "vineyard.pairings";
    public static final String TIPSY_THRESHOLD_KEY = "vineyard.tipsy-threshold";
    public static final String TIPSY_DECAY_KEY = "vineyard.tipsy-decay-minutes";
    public static final String TIPSY_SWAY_KEY = "vineyard.tipsy.sway";
    public static final String GIVE_DRINK_KEY = "vineyard.give-drink-millis";

    public static final boolean DEFAULT_ENABLED = true;

    public static final int DEFAULT_MAX_HEIGHT = 3;

    public static final int DEFAULT_RIPEN_MINUTES = 25;
    public static final int DEFAULT_RIPEN_JITTER = 20;

    public static final int DEFAULT_RIPE_WINDOW_MINUTES = 20;
    public static final int DEFAULT_RAISIN_CHANCE = 35;
    public static final int DEFAULT_RAISIN_WINDOW_MINUTES = 10;

    public static final int DEFAULT_PRESS_CAPACITY = 8;
    public static final int DEFAULT_PRESS_MIN_GRAPES = 4;
    public static final int DEFAULT_BEAT_TICKS = 14;
    public static final int DEFAULT_PRESS_JUMPS = 12;
    public static final int DEFAULT_PRESS_PAUSE_SECONDS = 5;
    public static final int DEFAULT_FERMENT_MINUTES = 20;
    public static final int DEFAULT_GRAPES_PER_BOTTLE = 2;

    /** Two minutes for one star up to six for five. */
    public static final List<Integer> DEFAULT_SECONDS_BY_STARS = List.of(120, 180, 240, 300, 360);

    public static final int DEFAULT_MAX_EFFECT_SECONDS = 600;
    public static final int DEFAULT_SIP_COOLDOWN_SECONDS = 5;
    public static final int DEFAULT_YOUNG_DAYS = 1;
    public static final int DEFAULT_GOOD_DAYS = 3;
    public static final int DEFAULT_GREAT_DAYS = 7;
    public static final int DEFAULT_COOL_CELLAR = 25;
    public static final int DEFAULT_PAIRING_SECONDS = 60;
    public static final int DEFAULT_TIPSY_THRESHOLD = 3;
    public static final int DEFAULT_TIPSY_DECAY_MINUTES = 2;

    public static final boolean DEFAULT_TIPSY_SWAY = false;

    public static final int DEFAULT_GIVE_DRINK_MILLIS = 1_500;

    /**
     * Nests a per-terroir key under the terroirs key, so a terroir with id "x" gives
     * "vineyard.terroirs.x"; the bare terroirs and pairings keys never appear as scalars for this
     * reason.
     */
    public static String terroirKey(Terroir terroir) {
        return TERROIRS_KEY + "." + terroir.id();
    }

    public static String pairingKey(WineKind kind) {
        return PAIRINGS_KEY + "." + kind.id();
    }

    /** The single-level keys and their defaults, in order. */
    public static Map<String, Object> scalarDefaults() {
        // LinkedHashMap keeps insertion order, so callers that iterate get the keys in the order
        // written below; the seconds table and the nested lists are absent because they are not
        // single values.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(ENABLED_KEY, DEFAULT_ENABLED);
        m.put(MAX_HEIGHT_KEY, DEFAULT_MAX_HEIGHT);
        m.put(RIPEN_KEY, DEFAULT_RIPEN_MINUTES);
        m.put(RIPEN_JITTER_KEY, DEFAULT_RIPEN_JITTER);
        m.put(RIPE_WINDOW_KEY, DEFAULT_RIPE_WINDOW_MINUTES);
        m.put(RAISIN_CHANCE_KEY, DEFAULT_RAISIN_CHANCE);
        m.put(RAISIN_WINDOW_KEY, DEFAULT_RAISIN_WINDOW_MINUTES);
        m.put(PRESS_CAPACITY_KEY, DEFAULT_PRESS_CAPACITY);
        m.put(PRESS_MIN_GRAPES_KEY, DEFAULT_PRESS_MIN_GRAPES);
        m.put(BEAT_TICKS_KEY, DEFAULT_BEAT_TICKS);
        m.put(PRESS_JUMPS_KEY, DEFAULT_PRESS_JUMPS);
        m.put(PRESS_PAUSE_KEY, DEFAULT_PRESS_PAUSE_SECONDS);
        m.put(FERMENT_KEY, DEFAULT_FERMENT_MINUTES);
        m.put(GRAPES_PER_BOTTLE_KEY, DEFAULT_GRAPES_PER_BOTTLE);
        m.put(MAX_EFFECT_KEY, DEFAULT_MAX_EFFECT_SECONDS);
        m.put(SIP_COOLDOWN_KEY, DEFAULT_SIP_COOLDOWN_SECONDS);
        m.put(YOUNG_DAYS_KEY, DEFAULT_YOUNG_DAYS);
        m.put(GOOD_DAYS_KEY, DEFAULT_GOOD_DAYS);
        m.put(GREAT_DAYS_KEY, DEFAULT_GREAT_DAYS);
        m.put(COOL_CELLAR_KEY, DEFAULT_COOL_CELLAR);
        m.put(PAIRING_SECONDS_KEY, DEFAULT_PAIRING_SECONDS);
        m.put(TIPSY_THRESHOLD_KEY, DEFAULT_TIPSY_THRESHOLD);
        m.put(TIPSY_DECAY_KEY, DEFAULT_TIPSY_DECAY_MINUTES);
        m.put(TIPSY_SWAY_KEY, DEFAULT_TIPSY_SWAY);
        m.put(GIVE_DRINK_KEY, DEFAULT_GIVE_DRINK_MILLIS);
        return m;
    }

    /** Every key with its default, in the order written: the flat keys, the terroir lists, the
     *  seconds table and the pairings. */
    public static List<Map.Entry<String, Object>> additionRows() {
        // Flat values are looked up here by key, so every key named in the loops below must also
        // be put in scalarDefaults(); a missing one gives a null value, and Map.entry throws on
        // null.
        Map<String, Object> scalars = scalarDefaults();
        List<Map.Entry<String, Object>> rows = new ArrayList<>();

        // The loops interleave flat keys with the nested blocks so the written order groups
        // growing, pressing, drinking and tipsy settings together.
        for (String key : List.of(ENABLED_KEY, MAX_HEIGHT_KEY, RIPEN_KEY, RIPEN_JITTER_KEY,
                RIPE_WINDOW_KEY, RAISIN_CHANCE_KEY, RAISIN_WINDOW_KEY)) {
            rows.add(Map.entry(key, scalars.get(key)));
        }
        for (Terroir terroir : Terroir.plantable()) {
            rows.add(Map.entry(terroirKey(terroir), terroir.defaultBlocks()));
        }
        for (String key : List.of(PRESS_CAPACITY_KEY, PRESS_MIN_GRAPES_KEY, BEAT_TICKS_KEY,
                PRESS_JUMPS_KEY, PRESS_PAUSE_KEY, FERMENT_KEY, GRAPES_PER_BOTTLE_KEY)) {
            rows.add(Map.entry(key, scalars.get(key)));
        }
        rows.add(Map.entry(SECONDS_BY_STARS_KEY, DEFAULT_SECONDS_BY_STARS));
        for (String key : List.of(MAX_EFFECT_KEY, SIP_COOLDOWN_KEY, YOUNG_DAYS_KEY,
                GOOD_DAYS_KEY, GREAT_DAYS_KEY, COOL_CELLAR_KEY, PAIRING_SECONDS_KEY)) {
            rows.add(Map.entry(key, scalars.get(key)));
        }
        for (WineKind kind : WineKind.values()) {
            rows.add(Map.entry(pairingKey(kind), kind.defaultPairing()));
        }
        for (String key : List.of(TIPSY_THRESHOLD_KEY, TIPSY_DECAY_KEY, TIPSY_SWAY_KEY, GIVE_DRINK_KEY)) {
            rows.add(Map.entry(key, scalars.get(key)));
        }
        // Returns an unmodifiable copy, so callers cannot reorder or extend the written set.
        return List.copyOf(rows);
    }

    /** The defaults with no reader behind them. */
    public static VineyardSettings defaults() {
        // Every lookup hands back the default it is given, and the list lookup returns null, so
        // each list falls back to its built-in default; the clamps still run but leave the
        // defaults untouched.
        return read((key, d) -> d, (key, d) -> d, key -> null);
    }

    /** Reads every key with whatever the writer has, clamping so a nonsense number from a hand-edited
     *  file degrades to something sane. */
    public static VineyardSettings read(
            BiFunction<String, Integer, Integer> ints,
            BiFunction<String, Boolean, Boolean> flags,
            Function<String, List<?>> list) {

        // Only plantable terroirs get a list; EnumMap keeps them in enum order.
        Map<Terroir, List<String>> terroirLists = new EnumMap<>(Terroir.class);
        for (Terroir terroir : Terroir.plantable()) {
            terroirLists.put(terroir, strings(list.apply(terroirKey(terroir)), terroir.defaultBlocks()));
        }

        Map<WineKind, List<String>> pairings = new EnumMap<>(WineKind.class);
        for (WineKind kind : WineKind.values()) {
            pairings.put(kind, strings(list.apply(pairingKey(kind)), kind.defaultPairing()));
        }

        // The three age bands are chained: each lower bound is the previous band, so young <= good
        // <= great always holds; with young 5 and good 3, good becomes 5, and great is pushed up
        // the same way.
        int young = clamp(ints.apply(YOUNG_DAYS_KEY, DEFAULT_YOUNG_DAYS), 0, 365);
        int good = clamp(ints.apply(GOOD_DAYS_KEY, DEFAULT_GOOD_DAYS), young, 365);
        int great = clamp(ints.apply(GREAT_DAYS_KEY, DEFAULT_GREAT_DAYS), good, 365);
        // Capacity is read first because the minimum grape count is bounded by it: capacity 3 with
        // a configured minimum of 4 gives a minimum of 3.
        int capacity = clamp(ints.apply(PRESS_CAPACITY_KEY, DEFAULT_PRESS_CAPACITY), 1, 64);

        return new VineyardSettings(
                flags.apply(ENABLED_KEY, DEFAULT_ENABLED),
                clamp(ints.apply(MAX_HEIGHT_KEY, DEFAULT_MAX_HEIGHT), 1, 3),
                clamp(ints.apply(RIPEN_KEY, DEFAULT_RIPEN_MINUTES), 1, 1440),
                clamp(ints.apply(RIPEN_JITTER_KEY, DEFAULT_RIPEN_JITTER), 0, 50),
                clamp(ints.apply(RIPE_WINDOW_KEY, DEFAULT_RIPE_WINDOW_MINUTES), 1, 1440),
                clamp(ints.apply(RAISIN_CHANCE_KEY, DEFAULT_RAISIN_CHANCE), 0, 100),
                clamp(ints.apply(RAISIN_WINDOW_KEY, DEFAULT_RAISIN_WINDOW_MINUTES), 1, 1440),
                new Terroir.Table(terroirLists),
                capacity,
                clamp(ints.apply(PRESS_MIN_GRAPES_KEY, DEFAULT_PRESS_MIN_GRAPES), 1, capacity),
                clamp(ints.apply(BEAT_TICKS_KEY, DEFAULT_BEAT_TICKS), 8, 40),
                clamp(ints.apply(PRESS_JUMPS_KEY, DEFAULT_PRESS_JUMPS), 1, 64),
                clamp(ints.apply(PRESS_PAUSE_KEY, DEFAULT_PRESS_PAUSE_SECONDS), 1, 60),
                clamp(ints.apply(FERMENT_KEY, DEFAULT_FERMENT_MINUTES), 0, 1440),
                clamp(ints.apply(GRAPES_PER_BOTTLE_KEY, DEFAULT_GRAPES_PER_BOTTLE), 1, 8),
                secondsTable(list.apply(SECONDS_BY_STARS_KEY)),
                clamp(ints.apply(MAX_EFFECT_KEY, DEFAULT_MAX_EFFECT_SECONDS), 10, 3600),
                clamp(ints.apply(SIP_COOLDOWN_KEY, DEFAULT_SIP_COOLDOWN_SECONDS), 0, 60),
                young, good, great,
                clamp(ints.apply(COOL_CELLAR_KEY, DEFAULT_COOL_CELLAR), 0, 200),
                clamp(ints.apply(PAIRING_SECONDS_KEY, DEFAULT_PAIRING_SECONDS), 1, 600),
                Map.copyOf(pairings),
                clamp(ints.apply(TIPSY_THRESHOLD_KEY, DEFAULT_TIPSY_THRESHOLD), 1, 64),
                clamp(ints.apply(TIPSY_DECAY_KEY, DEFAULT_TIPSY_DECAY_MINUTES), 1, 120),
                flags.apply(TIPSY_SWAY_KEY, DEFAULT_TIPSY_SWAY),
                clamp(ints.apply(GIVE_DRINK_KEY, DEFAULT_GIVE_DRINK_MILLIS), 250, 10000));
    }

    /**
     * Clamps the star count into 1..5 before indexing, so 0 reads the one-star entry (120 by
     * default) and 7 reads the five-star entry (360).
     */
    public int secondsAt(int stars) {
        return secondsByStars.get(Math.max(1, Math.min(PressRhythm.MAX_STARS, stars)) - 1);
    }

    /**
     * Any positive grape count yields at least one bottle, and the remainder is dropped: with 2
     * grapes per bottle, 1 grape gives 1 bottle and 5 grapes give 2. read() keeps grapesPerBottle
     * at least 1, so the division cannot be by zero for a record built there.
     */
    public int bottles(int grapes) {
        if (grapes <= 0) return 0;
        return Math.max(1, grapes / grapesPerBottle);
    }

    /**
     * A cool cellar adds its percentage on top of normal time: 25 gives 1.25, and the 200 upper
     * bound gives at most 3.0; a warm cellar always gives 1.0.
     */
    public double cellarFactor(boolean cool) {
        return cool ? 1.0 + coolCellarPercent / 100.0 : 1.0;
    }

    /**
     * read() fills every wine kind, so the empty fallback only matters for a record built
     * directly.
     */
    public List<String> pairing(WineKind kind) {
        return pairings.getOrDefault(kind, List.of());
    }

    /**
     * All or nothing: anything other than exactly five positive numbers discards the whole list
     * for the default table. Decimals are cut by intValue, so 150.9 becomes 150.
     */
    private static List<Integer> secondsTable(List<?> raw) {
        if (raw == null || raw.size() != 5) return DEFAULT_SECONDS_BY_STARS;
        List<Integer> out = new ArrayList<>();
        for (Object o : raw) {
            if (o instanceof Number n && n.intValue() > 0) out.add(n.intValue());
            else return DEFAULT_SECONDS_BY_STARS;
        }
        return List.copyOf(out);
    }

    /**
     * A null list means the key is absent and gives the fallback. Null and blank entries are
     * dropped and the rest trimmed, so [" oak ", "", 3] gives ["oak", "3"]. A list holding only
     * blanks gives an empty list, not the fallback.
     */
    private static List<String> strings(List<?> raw, List<String> fallback) {
        if (raw == null) return fallback;
        List<String> out = new ArrayList<>();
        for (Object o : raw) if (o != null && !o.toString().isBlank()) out.add(o.toString().trim());
        return List.copyOf(out);
    }

    /**
     * A null from the lookup takes the lower bound, not the key's default.
     */
    private static int clamp(Integer value, int min, int max) {
        int v = value == null ? min : value;
        return Math.max(min, Math.min(max, v));
    }
}
