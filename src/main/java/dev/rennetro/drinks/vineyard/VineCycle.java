/*
 * Time rules for a grape bunch, with the Random passed in by the caller. A Bunch holds a start
 * time and the lengths of its green, ripe and raisin windows, and stage compares a time against
 * those bounds. fresh rolls a new bunch, current steps forward through fallen bunches so each new
 * one starts where the last fell, and harvest maps a stage to the maturity picked.
 */
package dev.rennetro.drinks.vineyard;

import java.util.Locale;
import java.util.Random;

/**
 * The grape cycle as pure rules — timed stages of a bunch and the variety draw, without a
 * Bukkit dependency.
 */
public final class VineCycle {

    /** Grape colour of a vine. */
    public enum Variety {
        RED,
        WHITE;

        /** Lower-case name: "red"/"white". */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Trims and ignores case, so " Red " finds RED; null, blank or unknown ids give null.
         */
        public static Variety byId(String id) {
            for (Variety v : values()) {
                if (v.id().equalsIgnoreCase(id == null ? "" : id.trim())) {
                    return v;
                }
            }
            return null;
        }
    }

    /** Stages of a bunch, computed from its clocks. */
    public enum Stage {
        /** Not ripe yet. */
        GREEN,
        /** Ripe. */
        RIPE,
        /** Drying on the vine. */
        RAISIN,
        /** Berries gone. */
        FALLEN
    }

    /**
     * Maturity of a harvested bunch.
     */
    public enum Maturity {
        /** Harvested before ripening. */
        SOUR,
        RIPE,
        /** Harvested while drying. */
        RAISIN;

        /** Lower-case name. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Same lookup as Variety.byId: trimmed, case-insensitive, and null when nothing matches.
         */
        public static Maturity byId(String id) {
            for (Maturity m : values()) {
                if (m.id().equalsIgnoreCase(id == null ? "" : id.trim())) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * The clocks of one bunch: green, then ripe, then — if it dries — raisin, starting at
     * {@code bornAt}.
     */
    public record Bunch(long bornAt, long greenMs, long ripeMs, long raisinMs, boolean dries) {

        /** When the berries ripen. */
        public long ripeAt() {
            return bornAt + greenMs;
        }

        /** When the berries fall — after the ripe window and, if drying, the raisin window. */
        public long fallsAt() {
            // For example bornAt 0, greenMs 600000, ripeMs 300000 and raisinMs 200000 fall at
            // 1100000 when drying and at 900000 when not.
            return ripeAt() + ripeMs + (dries ? raisinMs : 0);
        }

        /**
         * Each upper bound is exclusive, so at exactly ripeAt the bunch is RIPE, not GREEN.
         */
        public Stage stage(long now) {
            if (now < ripeAt()) {
                return Stage.GREEN;
            }
            if (now < ripeAt() + ripeMs) {
                return Stage.RIPE;
            }
            // A bunch that does not dry goes straight from RIPE to FALLEN.
            if (dries && now < fallsAt()) {
                return Stage.RAISIN;
            }
            return Stage.FALLEN;
        }
    }

    private VineCycle() {
    }

    /** Draws the colour of a new vine — 50/50. */
    public static Variety drawVariety(Random random) {
        return random.nextBoolean() ? Variety.RED : Variety.WHITE;
    }

    /**
     * A fresh bunch — the green clock is jittered and scaled by the terroir's ripening
     * factor; whether the bunch dries is rolled as well.
     */
    public static Bunch fresh(long now, Terroir terroir, VineyardSettings settings, Random random) {
        double jitter = settings.ripenJitterPercent() / 100.0;
        // The draw lies in [1 - jitter, 1 + jitter); with 20 percent, 10 ripen minutes, draw 1.1
        // and factor 1.5, green is 10 * 60000 * 1.1 * 1.5 = 990000 ms, and never under 1000.
        double draw = 1.0 + (random.nextDouble() * 2.0 - 1.0) * jitter;
        double factor = terroir == null ? 1.0 : terroir.ripenFactor();
        long green = Math.max(1000, Math.round(settings.ripenMinutes() * 60_000.0 * draw * factor));
        // nextInt(100) gives 0 to 99, so 0 percent never dries and 100 always does.
        boolean dries = random.nextInt(100) < settings.raisinChancePercent();
        // Only the green window is jittered and scaled; the ripe and raisin windows come straight
        // from the settings in minutes.
        return new Bunch(now, green, settings.ripeWindowMinutes() * 60_000L,
                settings.raisinWindowMinutes() * 60_000L, dries);
    }

    /**
     * The bunch as of {@code now} — fallen bunches are replaced by fresh ones, each starting
     * when the previous one fell.
     */
    public static Bunch current(Bunch bunch, long now, Terroir terroir, VineyardSettings settings, Random random) {
        Bunch b = bunch;
        // Bounded catching up — no endless loop with corrupted data.
        for (int regrowths = 0; b.stage(now) == Stage.FALLEN && regrowths++ < 10_000; ) {
            b = fresh(b.fallsAt(), terroir, settings, random);
        }
        return b;
    }

    /**
     * Shifts the bunch so that it ripens right now.
     */
    public static Bunch ripenNow(Bunch b, long now) {
        // Moving bornAt back by greenMs makes ripeAt equal now, so stage(now) is RIPE when ripeMs
        // is positive; the window lengths and the drying roll are kept.
        return new Bunch(now - b.greenMs(), b.greenMs(), b.ripeMs(), b.raisinMs(), b.dries());
    }

    /** Which harvest a stage yields — or {@code null} once fallen. */
    public static Maturity harvest(Stage stage) {
        // A null result means a fallen bunch yields no harvest.
        return switch (stage) {
            case GREEN -> Maturity.SOUR;
            case RIPE -> Maturity.RIPE;
            case RAISIN -> Maturity.RAISIN;
            case FALLEN -> null;
        };
    }

    /**
     * Whether harvesting without shears crushes the berries — true for ripe and raisin
     * bunches.
     */
    public static boolean crushedWithoutShears(Stage stage) {
        // Green bunches, and fallen ones, are never counted as crushed.
        return stage == Stage.RIPE || stage == Stage.RAISIN;
    }
}
