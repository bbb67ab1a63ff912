/*
 * Works out how old a wine is and which age band it falls in. aged() adds cellar time, scaled by
 * the cellar factor when cool() says the cellar is cool, to the stored age. age() turns that total
 * into a band using the day thresholds from the settings. vintage() picks the oldest harvest date,
 * and date() formats it for a label.
 */
package dev.rennetro.drinks.vineyard;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collection;

/**
 * The age of a wine and the cellar rules that drive it.
 */
public final class Vintage {

    public static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Vintage() {
    }

    /** Age bands, each with a duration factor and a defect divisor. */
    public enum Age {
        NEW(1.0, 1),
        YOUNG(1.15, 1),
        GOOD(1.3, 2),
        GREAT(1.5, 0);

        private final double durationFactor;
        private final int defectDivisor;

        Age(double durationFactor, int defectDivisor) {
            this.durationFactor = durationFactor;
            this.defectDivisor = defectDivisor;
        }

        public double durationFactor() {
            return durationFactor;
        }

        public int defectDivisor() {
            return defectDivisor;
        }
    }

    /**
     * Checks the highest band first, so each threshold works as a floor; with the default 1, 3 and
     * 7 days, an age of 4 days is GOOD and 0 days is NEW. A negative age counts as zero.
     */
    public static Age age(long agedMs, VineyardSettings settings) {
        long days = Math.max(0, agedMs) / DAY_MS;
        if (days >= settings.greatDays()) {
            return Age.GREAT;
        }
        if (days >= settings.goodDays()) {
            return Age.GOOD;
        }
        if (days >= settings.youngDays()) {
            return Age.YOUNG;
        }
        return Age.NEW;
    }

    /** Whole days, never negative. */
    public static long days(long agedMs) {
        return Math.max(0, agedMs) / DAY_MS;
    }

    /** A cellar is cool when there is no sky above it or ice against it. */
    public static boolean cool(boolean skyAbove, boolean iceAgainst) {
        return !skyAbove || iceAgainst;
    }

    /** The new age after a stretch of cellar time: the old age plus the time spent, scaled by the
     *  cellar factor. */
    public static long aged(long agedBefore, long storedAt, long now, boolean cool,
                            VineyardSettings settings) {
        // Time running backwards counts as no time spent.
        long spent = Math.max(0, now - storedAt);
        // With the default 25 percent, four hours in a cool cellar adds five hours of age.
        return Math.max(0, agedBefore) + Math.round(spent * settings.cellarFactor(cool));
    }

    /**
     * The vintage of a blend: the date of its oldest grape, or -1 when there is none.
     */
    public static long vintage(Collection<Long> harvestDates) {
        long oldest = Long.MAX_VALUE;
        // Null dates are skipped, so an empty or all-null collection gives -1.
        for (Long date : harvestDates) if (date != null && date < oldest) oldest = date;
        return oldest == Long.MAX_VALUE ? -1 : oldest;
    }

    /** Label dates are rendered as {@code dd/MM/yyyy}. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    public static String date(long epochMs, ZoneId zone) {
        return DATE.format(Instant.ofEpochMilli(epochMs).atZone(zone));
    }
}
