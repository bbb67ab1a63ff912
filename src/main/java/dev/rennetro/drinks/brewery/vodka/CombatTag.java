/*
 * Tracks, per player, the time of the latest hit and answers whether a given moment still falls
 * within a fixed window after it. Callers pass the clock value in and tag on every hit. They call
 * purge now and then to drop lapsed entries, and forget removes a player outright.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Combat tag: a hit keeps a player in combat for {@code tagMillis} after the
 * latest hit. Pure clock logic, testable without a world.
 */
public final class CombatTag {

    private final long tagMillis;
    private final Map<UUID, Long> lastHit = new HashMap<>();

    public CombatTag(long tagMillis) {
        // Negative windows clamp to zero, and a zero window means no one is ever in combat.
        this.tagMillis = Math.max(0, tagMillis);
    }

    public static CombatTag of(VodkaSettings settings) {
        return new CombatTag(settings.combatTagSeconds() * 1000L);
    }

    /** Tag a player as hit at {@code now}; the window only extends, never shrinks. */
    public void tag(UUID id, long now) {
        if (id != null) lastHit.merge(id, now, Math::max);
    }

    /** Still inside the combat window? */
    public boolean inCombat(UUID id, long now) {
        return remainingMillis(id, now) > 0;
    }

    /** Whole milliseconds of combat lock remaining, at least 0. */
    public long remainingMillis(UUID id, long now) {
        Long at = id == null ? null : lastHit.get(id);
        if (at == null || tagMillis <= 0) return 0;
        // A hit at 1000 with a 5000 window, asked at 4000, leaves 2000; from 6000 on it stays 0.
        return Math.max(0, at + tagMillis - now);
    }

    /** Drops the player's tag. */
    public void forget(UUID id) {
        lastHit.remove(id);
    }

    /** Drop entries whose window has lapsed. */
    public void purge(long now) {
        // Uses the same boundary as remainingMillis: an entry is dropped exactly when its
        // remaining time would be 0.
        lastHit.entrySet().removeIf(e -> e.getValue() + tagMillis <= now);
    }

    /** Tagged-player count. */
    public int size() {
        return lastHit.size();
    }
}
