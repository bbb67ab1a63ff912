/*
 * Keeps one player's record of wines tasted, wines only seen, terroirs learned and the first food
 * paired with each wine. It converts that record to and from a string-keyed Row for storage. The
 * mutators return true only when something new was learned, and VineJournals uses that to decide
 * whether a save is due. A wine lives in either wines or seen, never both: tasting removes it from
 * seen, seen refuses tasted wines, and fromRow applies the same rule.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A player's cellar memory: the wines they have tasted or seen, the terroirs they know, and the
 * food recorded for each wine. Counts and names only — nothing here touches Minecraft.
 */
public final class VineJournal {

    /** The best stars of one wine, its oldest age, and how many times it was tasted. */
    public record WineNote(int bestStars, Vintage.Age bestAge, int sips) {}

    /**
     * Enum-keyed maps and sets iterate in declaration order, so toRow writes ids in a stable
     * order.
     */
    private final Map<WineKind, WineNote> wines = new EnumMap<>(WineKind.class);
    private final Set<Terroir> terroirs = EnumSet.noneOf(Terroir.class);
    private final Map<WineKind, String> pairings = new EnumMap<>(WineKind.class);
    /** Wines seen but never tasted. */
    private final Set<WineKind> seen = EnumSet.noneOf(WineKind.class);

    /**
     * Record one sip.
     *
     * @return {@code true} only the first time this wine is taken in.
     */
    public boolean tasted(WineKind kind, int stars, Vintage.Age age) {
        if (kind == null) return false;
        WineNote was = wines.get(kind);
        Vintage.Age a = age == null ? Vintage.Age.NEW : age;
        // Stars are clamped to 1..5 and a null age counts as NEW. For example, a sip with stars 7
        // and a later age, on a wine noted (3, NEW, 2), gives (5, that age, 3). The age with the
        // higher ordinal is the one kept.
        int s = Math.max(1, Math.min(PressRhythm.MAX_STARS, stars));
        // once tasted, a wine is no longer only seen
        seen.remove(kind);
        if (was == null) {
            wines.put(kind, new WineNote(s, a, 1));
            return true;
        }
        wines.put(kind, new WineNote(
                Math.max(was.bestStars(), s),
                a.ordinal() > was.bestAge().ordinal() ? a : was.bestAge(),
                was.sips() + 1));
        return false;
    }

    /**
     * Note that this wine was seen. A wine already tasted is not recorded as seen.
     *
     * @return {@code true} only the first time this wine is seen without having been tasted.
     */
    public boolean seen(WineKind kind) {
        // The order of the && chain matters: seen.add runs only for a wine not yet tasted, so a
        // tasted wine never lands in seen.
        return kind != null && !wines.containsKey(kind) && seen.add(kind);
    }

    /** Whether this wine was seen or tasted. */
    public boolean sawOrDrank(WineKind kind) {
        return wines.containsKey(kind) || seen.contains(kind);
    }

    /**
     * Learn a terroir; {@link Terroir#BLEND} is never learned.
     *
     * @return {@code true} only the first time this terroir is discovered.
     */
    public boolean discover(Terroir terroir) {
        return terroir != null && terroir != Terroir.BLEND && terroirs.add(terroir);
    }

    /**
     * Remember what a wine was taken with.
     *
     * @return {@code true} only the first time a food is recorded for this wine.
     */
    public boolean pairing(WineKind kind, String food) {
        // Only the first food sticks; a later pairing for the same wine is ignored and reports
        // false.
        if (kind == null || food == null || pairings.containsKey(kind)) return false;
        pairings.put(kind, food);
        return true;
    }

    public WineNote wine(WineKind kind) { return wines.get(kind); }
    public boolean knows(Terroir terroir) { return terroirs.contains(terroir); }
    public String pairingFood(WineKind kind) { return pairings.get(kind); }

    public int winesKnown() { return wines.size(); }
    public int winesSeen() { return seen.size(); }
    public int terroirsKnown() { return terroirs.size(); }
    public int pairingsKnown() { return pairings.size(); }

    /** Storage row for one wine, by stable id. */
    public record WineRow(int stars, String age, int sips) {}

    /** Storage shape, string-keyed so an unknown id is dropped on load. */
    public record Row(Map<String, WineRow> wines, List<String> terroirs, Map<String, String> pairings,
                      List<String> seen) {
        /**
         * Lists are copied with null entries removed and maps are copied, so the row does not
         * follow later changes to the arguments. Null arguments become empty collections. Map
         * values may still be null, and fromRow skips those.
         */
        public Row {
            wines = wines == null ? Map.of() : new LinkedHashMap<>(wines);
            terroirs = terroirs == null ? List.of() : List.copyOf(terroirs.stream().filter(t -> t != null).toList());
            pairings = pairings == null ? Map.of() : new LinkedHashMap<>(pairings);
            seen = seen == null ? List.of() : List.copyOf(seen.stream().filter(t -> t != null).toList());
        }

        /** A row with nothing seen yet. */
        public Row(Map<String, WineRow> wines, List<String> terroirs, Map<String, String> pairings) {
            this(wines, terroirs, pairings, List.of());
        }
    }

    /** Storage shape: {@code players: uuid → row}. */
    public record State(Map<String, Row> players) {
        /**
         * Entries with a null key or a null row are dropped, and insertion order is kept.
         */
        public State {
            Map<String, Row> kept = new LinkedHashMap<>();
            if (players != null) {
                players.forEach((k, v) -> { if (k != null && v != null) kept.put(k, v); });
            }
            players = kept;
        }

        public static State empty() { return new State(Map.of()); }
    }

    /** Flatten into its storage shape. */
    public Row toRow() {
        Map<String, WineRow> w = new LinkedHashMap<>();
        // The age is stored as the lowercased enum name, and age() reads it back
        // case-insensitively.
        wines.forEach((k, n) -> w.put(k.id(), new WineRow(n.bestStars(), n.bestAge().name().toLowerCase(Locale.ROOT), n.sips())));
        List<String> t = new ArrayList<>();
        terroirs.forEach(x -> t.add(x.id()));
        Map<String, String> p = new LinkedHashMap<>();
        pairings.forEach((k, f) -> p.put(k.id(), f));
        List<String> v = new ArrayList<>();
        seen.forEach(k -> v.add(k.id()));
        return new Row(w, t, p, v);
    }

    /** Rebuild from the storage shape, dropping ids that are no longer known. */
    public static VineJournal fromRow(Row row) {
        VineJournal j = new VineJournal();
        if (row == null) return j;
        row.wines().forEach((id, w) -> {
            WineKind k = WineKind.byId(id);
            if (k != null && w != null) {
                // Stored values are clamped the same way tasted clamps them, with sips floored at
                // 0, so an edited row cannot bring stars outside 1..5.
                j.wines.put(k, new WineNote(Math.max(1, Math.min(5, w.stars())),
                        age(w.age()), Math.max(0, w.sips())));
            }
        });
        for (String id : row.terroirs()) {
            Terroir t = Terroir.byId(id);
            // BLEND is filtered here as in discover, keeping the rule that it is never known.
            if (t != null && t != Terroir.BLEND) j.terroirs.add(t);
        }
        row.pairings().forEach((id, food) -> {
            WineKind k = WineKind.byId(id);
            if (k != null && food != null) j.pairings.put(k, food);
        });
        for (String id : row.seen()) {
            WineKind k = WineKind.byId(id);
            // Seen is read after wines, so a wine listed in both parts of a row ends up only as
            // tasted.
            if (k != null && !j.wines.containsKey(k)) j.seen.add(k);
        }
        return j;
    }

    /**
     * Matches the trimmed name case-insensitively; null or unknown text falls back to NEW instead
     * of failing the load.
     */
    private static Vintage.Age age(String name) {
        if (name != null) {
            for (Vintage.Age a : Vintage.Age.values()) {
                if (a.name().equalsIgnoreCase(name.trim())) return a;
            }
        }
        return Vintage.Age.NEW;
    }
}
