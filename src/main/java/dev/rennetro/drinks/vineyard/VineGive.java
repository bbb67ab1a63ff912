/*
 * Turns the words of the vineyard command into checked values without touching Bukkit. verbs
 * filters the sub-command lists by prefix. parse reads the arguments after give from left to right
 * and returns either a Give or, at the first bad argument, a message key. completeGive offers
 * candidates for one argument position. number is the shared integer reader for both the stars and
 * the days arguments.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parsing of the vineyard command, free of Bukkit so it is unit-testable: which sub-commands a player
 * or an op may run, the arguments of a {@code /vineyard give …} parsed into a {@link Give}, and the tab
 * completion offered at each position.
 *
 * <p>{@code /vineyard give <wine> [stars] [terroir] [days]}: stars default to 3, terroir to
 * {@link Terroir#CLASSIC} and days to 0.
 */
public final class VineGive {

    /** @param days the days argument, from 0 to 3650. */
    public record Give(WineKind kind, int stars, Terroir terroir, int days) {}

    /** Parsed command: the {@link #give}, or an {@link #error} message key plus the offending arg. */
    public record Parsed(Give give, String error, String arg) {
        /**
         * parse never fills both the give and the error, so ok alone tells which one a Parsed
         * carries.
         */
        public boolean ok() {
            return give != null;
        }
    }

    /** Vineyard sub‑commands anyone may run — just {@code carnet}. */
    public static final List<String> PLAYER_VERBS = List.of("carnet");

    /** The {@code /vineyard} sub‑commands an op may run. */
    public static final List<String> ADMIN_VERBS = List.of("carnet", "kit", "baton", "give", "forget");

    private VineGive() {}

    /** The {@code /vineyard} sub‑commands starting with {@code start}. {@code null} {@code start} returns all. */
    public static List<String> verbs(boolean admin, String start) {
        // The prefix is lowercased with Locale.ROOT, so KI matches kit. Results keep the order of
        // the chosen list.
        String s = start == null ? "" : start.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String v : (admin ? ADMIN_VERBS : PLAYER_VERBS)) {
            if (v.startsWith(s)) out.add(v);
        }
        return out;
    }

    /** Parse the arguments that follow {@code give} (wine, then the optional stars, terroir, days). */
    public static Parsed parse(List<String> args) {
        // A bare give with no wine gets the usage key rather than a failed wine lookup.
        if (args == null || args.isEmpty()) {
            return new Parsed(null, "vineyard.cmd.give-usage", "");
        }
        WineKind kind = WineKind.byId(args.get(0));
        if (kind == null) return new Parsed(null, "vineyard.cmd.no-wine", args.get(0));

        int stars = 3;
        // Positions are fixed: stars must come before a terroir, and a terroir before days. For
        // example, a wine followed by 6 fails here with bad-stars and arg 6, while a wine followed
        // by ' 4 ' passes because number trims.
        if (args.size() >= 2) {
            Integer n = number(args.get(1));
            if (n == null || n < 1 || n > PressRhythm.MAX_STARS) {
                return new Parsed(null, "vineyard.cmd.bad-stars", args.get(1));
            }
            stars = n;
        }
        Terroir terroir = Terroir.CLASSIC;
        if (args.size() >= 3) {
            terroir = Terroir.byId(args.get(2));
            if (terroir == null) return new Parsed(null, "vineyard.cmd.no-terroir", args.get(2));
        }
        int days = 0;
        if (args.size() >= 4) {
            Integer n = number(args.get(3));
            // at most ten years back
            if (n == null || n < 0 || n > 3650) return new Parsed(null, "vineyard.cmd.bad-days", args.get(3));
            days = n;
        }
        // Arguments past the fourth are never read.
        return new Parsed(new Give(kind, stars, terroir, days), null, null);
    }

    /**
     * Tab completion for {@code give &lt;wine&gt; &lt;stars&gt; &lt;terroir&gt; &lt;days&gt;}: every wine,
     * the stars 1–5, every terroir, and a few common day counts (any whole number from 0 to 3650 is accepted).
     */
    public static List<String> completeGive(int index, String start) {
        String s = start == null ? "" : start.toLowerCase(Locale.ROOT);
        List<String> all = new ArrayList<>();
        // The index is the zero-based position after give. Index 0 lists wine ids, 2 lists terroir
        // ids, and any index from 4 up yields nothing. Candidates are kept only when they start
        // with the lowercased prefix.
        switch (index) {
            case 0 -> { for (WineKind k : WineKind.values()) all.add(k.id()); }
            case 1 -> all.addAll(List.of("1", "2", "3", "4", "5"));
            case 2 -> { for (Terroir t : Terroir.values()) all.add(t.id()); }
            case 3 -> all.addAll(List.of("0", "1", "3", "7"));
            default -> { /* nothing further */ }
        }
        return all.stream().filter(v -> v.startsWith(s)).toList();
    }

    /**
     * Returns null instead of throwing for text that is not an integer after trimming. Callers
     * then test one value for both unparseable and out-of-range input.
     */
    private static Integer number(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
