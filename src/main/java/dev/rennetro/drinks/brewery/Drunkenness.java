/*
 * One player's drunkenness, kept in memory only: a level that every drink raises by one and that
 * falls by one per full decay step, counted from the time in since (the part-served step is kept,
 * as in vineyard Tipsy). Reaching the drunk threshold owes a hangover, which falls due at the next
 * dawn of the world's full time (a multiple of 24000 ticks) and is handed out once by
 * takeHangover. Milk moves the decay clock forward through advance.
 */
package dev.rennetro.drinks.brewery;

/**
 * Mutable drunkenness of one player.
 */
final class Drunkenness {

    /** One Minecraft day in ticks; full time 0, 24000, ... is dawn. */
    private static final long DAY_TICKS = 24_000L;

    private int level;
    /** Wall-clock ms the current decay step is counted from. */
    private long since;
    /** World full time at which the owed hangover lands; -1 when none is owed. */
    private long hangoverAt = -1;

    /** One drink: the decay first, then one level more; the drunk threshold owes a hangover. */
    void drink(long nowMs, long decayMs, long worldFullTime, int drunkThreshold) {
        decay(nowMs, decayMs);
        // From sober the clock starts at this drink; otherwise a part-served step is kept.
        if (level == 0) since = nowMs;
        level++;
        if (level >= drunkThreshold && hangoverAt < 0) {
            hangoverAt = (Math.floorDiv(worldFullTime, DAY_TICKS) + 1) * DAY_TICKS;
        }
    }

    /** Drops one level per full decay step since the last one. */
    void decay(long nowMs, long decayMs) {
        if (level <= 0) {
            level = 0;
            since = nowMs;
            return;
        }
        // A clock that went backwards counts as no time passed.
        long worn = Math.max(0, nowMs - since) / decayMs;
        if (worn >= level) {
            level = 0;
            since = nowMs;
        } else {
            level -= (int) worn;
            since += worn * decayMs;
        }
    }

    int level() {
        return level;
    }

    /** How long until the level has decayed to 0; 0 when sober. */
    long msUntilSober(long nowMs, long decayMs) {
        return level <= 0 ? 0 : Math.max(0, since + level * decayMs - nowMs);
    }

    /** True once, when an owed hangover is due at this world time. */
    boolean takeHangover(long worldFullTime) {
        if (hangoverAt < 0 || worldFullTime < hangoverAt) return false;
        hangoverAt = -1;
        return true;
    }

    /** Sober with nothing owed: the entry can be dropped. */
    boolean forgettable() {
        return level == 0 && hangoverAt < 0;
    }

    /** Passes ms of decay at once, as if that much time had gone by. */
    void advance(long ms) {
        since -= Math.max(0, ms);
    }
}
