/*
 * Keeps two per-player sets of vodka ids, known and tasted, and known always takes precedence:
 * discover removes a tasted entry and taste refuses a known id. Both reject null players and ids
 * that VodkaRecipes.byId does not find. book turns the state into one Entry per roster vodka for
 * display. toMap, tastedMap and fromMaps convert to and from string-keyed maps of id lists for
 * storage.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What a player has learned about vodka, per vodka id:
 * <ul>
 *   <li><b>tasted</b> — the book shows the name but <b>hides the aroma</b>;</li>
 *   <li><b>known</b> — the full card is shown.</li>
 * </ul>
 * Known wins over tasted everywhere (discovering a vodka drops its tasted entry).
 */
public final class VodkaJournal {

    /** Placeholder shown in place of still-locked text. */
    public static final String UNKNOWN = "???";

    /**
     * Player to learned ids; an id held here is never also kept in tasted.
     */
    private final Map<UUID, Set<String>> known = new HashMap<>();
    private final Map<UUID, Set<String>> tasted = new HashMap<>();

    /**
     * One journal card — the single source of truth for what a page may
     * display.
     *
     * @param known seen fully in the book
     * @param tasted tasted or known — the book shows at least the title
     */
    public record Entry(VodkaRecipes.Vodka vodka, boolean known, boolean tasted) {

        /**
         * The short form sets tasted equal to known, so a known card is also visible and an
         * unknown one is hidden entirely.
         */
        public Entry(VodkaRecipes.Vodka vodka, boolean known) {
            this(vodka, known, known);
        }

        /** Any journal knowledge at all — the entry may be opened. */
        public boolean visible() {
            return known || tasted;
        }

        /** Title line: real name once known or tasted, placeholder otherwise. */
        public String titleKey() {
            return visible() ? vodka.nameKey() : UNKNOWN;
        }

        /** Aroma line: hidden unless known. */
        public String aroma() {
            if (!known) return UNKNOWN;
            // Nature vodkas show a fixed dash in place of an aroma even when known.
            return vodka.isNature() ? "\u2014" : vodka.aroma();
        }

        /** The vodka's prank key, or the placeholder when not visible. */
        public String prankKey() {
            return visible() ? vodka.prankKey() : UNKNOWN;
        }
    }

    /** Marks a vodka as known, dropping any tasted-only entry. */
    public boolean discover(UUID player, String vodkaId) {
        if (player == null || VodkaRecipes.byId(vodkaId) == null) return false;
        Set<String> t = tasted.get(player);
        if (t != null) t.remove(vodkaId);
        // Returns true only when the id was newly added to the known set.
        return known.computeIfAbsent(player, k -> new HashSet<>()).add(vodkaId);
    }

    /** Sipped: a taste-preview entry. No-op for a learned vodka or an unknown id. */
    public boolean taste(UUID player, String vodkaId) {
        if (player == null || VodkaRecipes.byId(vodkaId) == null
                || knows(player, vodkaId)) return false;
        return tasted.computeIfAbsent(player, k -> new HashSet<>()).add(vodkaId);
    }

    /** Tasted or learned. */
    public boolean tasted(UUID player, String vodkaId) {
        Set<String> s = tasted.get(player);
        // Knowing implies tasted here, which is what lets book show the title of a known vodka.
        return knows(player, vodkaId) || s != null && s.contains(vodkaId);
    }

    public boolean knows(UUID player, String vodkaId) {
        Set<String> s = known.get(player);
        return s != null && s.contains(vodkaId);
    }

    /** Number of vodkas the player has learned. */
    public int knownCount(UUID player) {
        Set<String> s = known.get(player);
        return s == null ? 0 : s.size();
    }

    /** Every vodka in roster order with the player's discovery state applied. */
    public List<Entry> book(UUID player) {
        List<Entry> out = new ArrayList<>();
        // Order comes from VodkaRecipes.ALL, not from the player's sets, so every player's book
        // lists the same vodkas in the same order.
        for (VodkaRecipes.Vodka v : VodkaRecipes.ALL) out.add(new Entry(v,
                knows(player, v.id()), tasted(player, v.id())));
        return out;
    }

    /** Serializable form: {@code uuid -> [vodka ids]}, roster order kept. */
    public Map<String, List<String>> toMap() {
        return write(known);
    }

    /** Serializable form of the tasted-only entries. */
    public Map<String, List<String>> tastedMap() {
        return write(tasted);
    }

    private static Map<String, List<String>> write(Map<UUID, Set<String>> source) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (Map.Entry<UUID, Set<String>> e : source.entrySet()) {
            List<String> ids = new ArrayList<>();
            for (VodkaRecipes.Vodka v : VodkaRecipes.ALL) {
                // Walking the roster rather than the set gives a stable roster order and leaves
                // out ids no longer in the roster.
                if (e.getValue().contains(v.id())) ids.add(v.id());
            }
            // Players with no listed ids are left out of the map.
            if (!ids.isEmpty()) m.put(e.getKey().toString(), ids);
        }
        return m;
    }

    /** Inverse of {@link #toMap()} — unknown ids and bad uuids are skipped. */
    public static VodkaJournal fromMap(Map<?, ?> m) {
        return fromMaps(m, null);
    }

    /** Inverse of {@link #toMap()} plus {@link #tastedMap()} — bad ids skipped. */
    public static VodkaJournal fromMaps(Map<?, ?> discovered, Map<?, ?> tastedOnly) {
        VodkaJournal j = new VodkaJournal();
        // Discoveries are read first, so taste refuses a tasted entry for an already-known id and
        // the id stays known only.
        read(j, discovered, true);
        read(j, tastedOnly, false);
        return j;
    }

    private static void read(VodkaJournal j, Map<?, ?> m, boolean discover) {
        if (m == null) return;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            UUID id;
            try {
                // A null key becomes the string null, which fails parsing like any malformed key,
                // and the entry is skipped.
                id = UUID.fromString(String.valueOf(e.getKey()));
            } catch (IllegalArgumentException bad) {
                continue;
            }
            // Values that are not lists, and list items that are not strings, are skipped;
            // discover and taste then reject unknown ids.
            if (!(e.getValue() instanceof List<?> list)) continue;
            for (Object o : list) {
                if (o instanceof String s) {
                    if (discover) j.discover(id, s);
                    else j.taste(id, s);
                }
            }
        }
    }
}
