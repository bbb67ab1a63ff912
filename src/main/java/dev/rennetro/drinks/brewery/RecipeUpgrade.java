/*
 * Merges recipe rows read from disk with the recipes this build ships, using earlier shipped
 * tables to tell untouched defaults apart from owner edits. Each disk row is copied and matched by
 * lower-cased id to its current and past shipped rows. Any field that still equals a past default
 * which has since changed takes the current value. Shipped recipes with no row on disk are
 * appended afterwards, and the ids touched are reported in a Result.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Upgrades recipe rows loaded from disk against the recipe revisions the
 * plugin has shipped.
 *
 * <p>Each recipe field on disk is compared with <em>each</em> past shipped
 * revision: where the value on disk equals that past default and the current
 * default differs, the owner never chose it, so the current default replaces
 * it. Edited values are left untouched. Recipes shipped now but missing on disk
 * are added.</p>
 */
public final class RecipeUpgrade {

    private RecipeUpgrade() {}

    /** The upgraded recipe maps plus the ids that were added or updated. */
    public record Result(List<Map<String, Object>> rows, List<String> added, List<String> updated) {
        /**
         * True when at least one recipe was appended or had a field replaced.
         */
        public boolean changed() { return !added.isEmpty() || !updated.isEmpty(); }
    }

    /** Past shipped recipe revisions, oldest first. */
    public static List<List<Map<String, Object>>> history() {
        // The order matters to upgrade, which checks these tables oldest first.
        return List.of(ShippedRecipes20261117.ROWS, ShippedRecipes20261118.ROWS);
    }

    public static Result upgrade(List<? extends Map<?, ?>> onDisk) {
        return upgrade(onDisk, RecipeBook.defaultRows(), history());
    }

    /** Three-way merge: {@code shipped} is what this build ships, {@code history}
     *  the revisions shipped before. */
    public static Result upgrade(List<? extends Map<?, ?>> onDisk,
                                 List<Map<String, Object>> shipped,
                                 List<List<Map<String, Object>>> history) {
        // Both lookups keep only the first row for each id, so a repeated id within one shipped
        // table is ignored.
        Map<String, Map<String, Object>> now = byId(shipped);
        List<Map<String, Map<String, Object>>> before = new ArrayList<>();
        for (List<Map<String, Object>> book : history) before.add(byId(book));

        List<Map<String, Object>> rows = new ArrayList<>();
        List<String> updated = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Map<?, ?> raw : onDisk == null ? List.<Map<?, ?>>of() : onDisk) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Keys are turned into strings so that rows read with non-string keys can still be
            // matched by field name.
            for (Map.Entry<?, ?> e : raw.entrySet()) row.put(String.valueOf(e.getKey()), e.getValue());
            String id = id(row);
            // A row with no usable id is kept unchanged, since it cannot match any shipped recipe.
            if (id == null) { rows.add(row); continue; }
            seen.add(id);
            // Recipes no longer shipped have no current row and pass through unchanged; they are
            // never removed.
            Map<String, Object> current = now.get(id);
            boolean moved = false;
            if (current != null) {
                // Going oldest first lets a row climb several revisions: with past mugs 2 then 3
                // and current 4, a disk value of 2 is replaced from the first table, a disk value
                // of 3 from the second, and a disk value of 5 matches neither and stays.
                for (Map<String, Map<String, Object>> book : before) {
                    Map<String, Object> old = book.get(id);
                    if (old == null) continue;
                    Set<String> fields = new LinkedHashSet<>(old.keySet());
                    fields.addAll(current.keySet());
                    fields.remove("id");
                    for (String field : fields) {
                        Object was = norm(old.get(field));
                        // A shipped change the owner kept: they never chose that
                        // value, so it is not an edit of theirs.
                        if (!Objects.equals(was, norm(current.get(field)))
                                && Objects.equals(was, norm(row.get(field)))) {
                            // A field the current default no longer has is removed rather than set
                            // to null.
                            if (current.get(field) == null) row.remove(field);
                            else row.put(field, current.get(field));
                            moved = true;
                        }
                    }
                }
            }
            if (moved) updated.add(id);
            rows.add(row);
        }

        List<String> added = new ArrayList<>();
        // Appended rows are copies taken in shipped order and placed after every disk row, so the
        // order on disk is kept.
        for (Map.Entry<String, Map<String, Object>> e : now.entrySet()) {
            if (seen.contains(e.getKey())) continue;
            rows.add(new LinkedHashMap<>(e.getValue())); // a new shipped recipe arrives with any new variants
            added.add(e.getKey());
        }
        return new Result(rows, List.copyOf(added), List.copyOf(updated));
    }

    private static Map<String, Map<String, Object>> byId(List<Map<String, Object>> rows) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map<String, Object> row : rows) {
            String id = id(row);
            if (id != null) out.putIfAbsent(id, row);
        }
        return out;
    }

    private static String id(Map<String, Object> row) {
        Object id = row.get("id");
        if (id == null) return null;
        // Ids are trimmed and lower-cased, so "Stout " on disk matches "stout" as shipped; an id
        // that is blank after trimming counts as missing.
        String s = String.valueOf(id).trim().toLowerCase(Locale.ROOT);
        return s.isEmpty() ? null : s;
    }

    /** Normalises a value for comparison: whole numbers of any type compare
     *  equal, map keys become strings, other scalars become strings. */
    static Object norm(Object v) {
        if (v instanceof Number n) {
            double d = n.doubleValue();
            // Example: Integer 3, Long 3 and Double 3.0 all become Long 3, while 2.5 stays a
            // Double, so the numeric type a value was read as never decides equality.
            return d == Math.rint(d) ? (Object) Long.valueOf((long) d) : (Object) Double.valueOf(d);
        }
        if (v instanceof Map<?, ?> m) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), norm(e.getValue()));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(norm(o));
            return out;
        }
        // Other scalars compare by text, so Boolean true equals the string "true", but the string
        // "3" never equals the number 3, which became a Long above.
        return v == null ? null : String.valueOf(v);
    }
}
