/*
 * Keeps every player's VineJournal by UUID and tracks a dirty flag so that save skips writing when
 * nothing changed. The record methods create a journal on demand through of and forward the call
 * to it. They raise the flag only when the journal reports something new, except tasted, which
 * always raises it because the sip count changes. load replaces everything in memory and clears
 * the flag.
 */
package dev.rennetro.drinks.vineyard;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cellar journals of every player, in memory. Owns load and save; saving only writes when
 * something changed, unless forced.
 */
public final class VineJournals {

    private final VineJournalStore store;
    private final Map<UUID, VineJournal> journals = new HashMap<>();
    private boolean dirty;

    VineJournals(VineJournalStore store) {
        this.store = store;
    }

    void load() {
        journals.clear();
        for (Map.Entry<String, VineJournal.Row> e : store.load().players().entrySet()) {
            try {
                // UUID.fromString throws IllegalArgumentException for a malformed key, and
                // catching it stops one bad entry from blocking the rest.
                journals.put(UUID.fromString(e.getKey()), VineJournal.fromRow(e.getValue()));
            } catch (IllegalArgumentException ignored) {
                // a garbage key is dropped rather than failing the load
            }
        }
        dirty = false;
    }

    void save(boolean force) {
        if (!dirty && !force) return;
        Map<String, VineJournal.Row> rows = new LinkedHashMap<>();
        // Every journal is written, not just changed ones, because all players share one document.
        journals.forEach((id, j) -> rows.put(id.toString(), j.toRow()));
        store.save(new VineJournal.State(rows));
        dirty = false;
    }

    /** The player's journal, created on first touch. */
    public VineJournal of(UUID player) {
        // Creating a journal here does not set dirty, so a new untouched journal is written only
        // by a later save.
        return journals.computeIfAbsent(player, id -> new VineJournal());
    }

    /** Record one sip and learn its terroir. */
    public void tasted(UUID player, WineKind kind, int stars, Vintage.Age age, Terroir terroir) {
        VineJournal j = of(player);
        j.tasted(kind, stars, age);
        j.discover(terroir);
        dirty = true;
    }

    /** Mark a wine as seen. */
    public void seen(UUID player, WineKind kind) {
        if (of(player).seen(kind)) dirty = true;
    }

    /** Learn a terroir from a harvest. */
    public void harvested(UUID player, Terroir terroir) {
        if (of(player).discover(terroir)) dirty = true;
    }

    /** Remember what a wine was taken with. */
    public void pairing(UUID player, WineKind kind, String food) {
        if (of(player).pairing(kind, food)) dirty = true;
    }

    /** Wipe one player's journal. */
    public void forget(UUID player) {
        if (journals.remove(player) != null) dirty = true;
    }
}
