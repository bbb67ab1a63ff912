/*
 * Turns vat state into View records for the wine-making menu and works out cellar aging times,
 * with no state of its own. viewOf picks the view by precedence: fermenting or ready wine through
 * ofVat, grapes being trodden through ofLoad, then the empty view for a built vat. The aging
 * helpers find the next age gate, the real time left to it under the cellar factor, and a one-day
 * skip applied to a list of bottles. terroirIcon and split format values for display.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.List;

/**
 * The wine-making menu's view data, and the maths behind it, as pure
 * functions.
 */
public final class VatInfo {

    /**
     * Holds only static helpers, so it cannot be instantiated.
     */
    private VatInfo() {
    }

    public enum Stage {EMPTY, TREADING, FERMENTING, READY}

    /**
     * Everything one frame shows. Fields unused in a stage are zero.
     */
    public record View(
            WineKind wine, Stage stage, long msLeft, int stars, int maxStars,
            int bottles, int grapes, int capacity, int bestVariety, int minGrapes) {
    }

    /** Whether an empty vat opens: only when built, with the main hand, and with an empty hand. */
    public static boolean opensEmptyVat(boolean built, boolean mainHand, boolean emptyHand) {
        return built && mainHand && emptyHand;
    }

    /** The view of a built, empty vat. */
    public static View ofEmpty(VineyardSettings s) {
        // No wine yet, but capacity and minimum grapes are filled in so the menu can show the
        // limits.
        return new View(null, Stage.EMPTY, 0, 0, 0, 0, 0, s.pressCapacity(), 0, s.pressMinGrapes());
    }

    /**
     * The vat's view: the wine in it wins, else the load (treading), else
     * the empty view when built, else null.
     */
    public static View viewOf(
            Pressing.Vat vat, List<Grapes.Grape> load, boolean built,
            long now, VineyardSettings s) {
        // Wine in the vat wins even when a load is also present.
        if (vat != null) return ofVat(vat, now);
        View loaded = ofLoad(load, s);
        if (loaded != null) return loaded;
        return built ? ofEmpty(s) : null;
    }

    public static View ofVat(Pressing.Vat vat, long now) {
        // Fermented wine's stars are fixed, so the same value fills both stars and maxStars; the
        // load fields stay zero.
        Stage stage = vat.ready(now) ? Stage.READY : Stage.FERMENTING;
        return new View(vat.kind(), stage, vat.msLeft(now), vat.stars(), vat.stars(),
                vat.bottles(), 0, 0, 0, 0);
    }

    /**
     * The treading view of the loaded grapes; null when nothing is loaded.
     * maxStars comes from the load itself.
     */
    public static View ofLoad(List<Grapes.Grape> load, VineyardSettings s) {
        if (load == null || load.isEmpty()) return null;
        var grapes = new ArrayList<WineKind.Grape>(load.size());
        int sour = 0;
        for (Grapes.Grape g : load) {
            grapes.add(g.forWine());
            // Sour grapes are counted across the whole load.
            if (g.maturity() == VineCycle.Maturity.SOUR) sour++;
        }
        WineKind kind = WineKind.decide(grapes);
        // Only the cap is known while treading: wineStars gets 5, the kind and the sour share of
        // the load, and stars stays 0 in this view.
        int max = PressRhythm.wineStars(PressRhythm.MAX_STARS, kind, sour, load.size());
        return new View(kind, Stage.TREADING, 0, 0, max,
                s.bottles(load.size()), load.size(), s.pressCapacity(),
                VineRules.bestVariety(load), s.pressMinGrapes());
    }

    /** The age gates in order: the next age, or null at the top. */
    public static Vintage.Age next(Vintage.Age age) {
        // The switch has no default, so a new age will not compile until it is placed in the
        // chain.
        return switch (age) {
            case NEW -> Vintage.Age.YOUNG;
            case YOUNG -> Vintage.Age.GOOD;
            case GOOD -> Vintage.Age.GREAT;
            case GREAT -> null;
        };
    }

    /**
     * Real time until the bottle turns: the missing days to the next gate
     * divided by the cellar factor. -1 at the top.
     */
    public static long msToNextAge(long agedMs, boolean cool, VineyardSettings s) {
        Vintage.Age next = next(Vintage.age(agedMs, s));
        if (next == null) return -1;
        // The default arm covers GREAT, the only remaining value, since a null next has already
        // returned.
        int days = switch (next) {
            case YOUNG -> s.youngDays();
            case GOOD -> s.goodDays();
            default -> s.greatDays();
        };
        // Example: goodDays 3, aged 1 day, cellar factor 2: 2 days missing, 172,800,000 ms,
        // becomes 86,400,000 ms of real time. Negative ages count as 0.
        long missing = Math.max(0, days * Vintage.DAY_MS - Math.max(0, agedMs));
        // Rounding up keeps the wait from coming out a fraction short.
        return (long) Math.ceil(missing / s.cellarFactor(cool));
    }

    /** The real time one in-world day costs here. */
    public static long skipOneDay(boolean cool, VineyardSettings s) {
        // Example: a cellar factor of 2 makes one day cost 43,200,000 ms.
        return (long) Math.ceil(Vintage.DAY_MS / s.cellarFactor(cool));
    }

    /** The bottles one day older, and the youngest of them. */
    public record DayOlder(List<Pressing.Bottle> after, Pressing.Bottle youngest) {
    }

    /**
     * Skip one in-world day, pure: each bottle aged by one day, the defects
     * riding along, null when there is no bottle.
     */
    public static DayOlder dayOlder(List<Pressing.Bottle> bottles, boolean cool, VineyardSettings s) {
        // An empty list also ends up null below, because no youngest is ever found.
        if (bottles == null) return null;
        long skip = skipOneDay(cool, s);
        var after = new ArrayList<Pressing.Bottle>(bottles.size());
        Pressing.Bottle youngest = null;
        for (Pressing.Bottle b : bottles) {
            // Null slots stay in place so positions in the result match the input.
            if (b == null) { after.add(null); continue; }
            // Only the age changes: the skip is fed to Vintage.aged as real time, and every other
            // field is copied.
            var older = new Pressing.Bottle(b.kind(), b.terroir(), b.stars(), b.vintage(),
                    b.sips(), b.vintner(), Vintage.aged(b.aged(), 0, skip, cool, s), b.defect());
            after.add(older);
            // Strictly less keeps the first of equally aged bottles.
            if (youngest == null || older.aged() < youngest.aged()) youngest = older;
        }
        return youngest == null ? null : new DayOlder(after, youngest);
    }

    /**
     * The soil block shown for a terroir: the table's first block, else the
     * default's, BUNDLE for the blend or when there is none.
     */
    public static String terroirIcon(Terroir terroir, Terroir.Table table) {
        if (terroir == null || terroir == Terroir.BLEND) return "BUNDLE";
        List<String> blocks = table == null ? List.of() : table.blocks(terroir);
        // A table can hold an empty list for a terroir, so the constant's own defaults are tried
        // next.
        if (blocks.isEmpty()) blocks = terroir.defaultBlocks();
        return blocks.isEmpty() ? "BUNDLE" : blocks.get(0);
    }

    /** Days, hours, minutes and seconds of a duration. */
    public static long[] split(long ms) {
        // Negative durations show as zero. Example: 90,061,000 ms gives 1 day, 1 hour, 1 minute, 1
        // second.
        long t = Math.max(0, ms);
        return new long[] {
                t / Vintage.DAY_MS, t % Vintage.DAY_MS / 3_600_000L,
                t % 3_600_000L / 60_000L, t % 60_000L / 1_000L};
    }

}
