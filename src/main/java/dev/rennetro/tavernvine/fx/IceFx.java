/*
 * Looks up a fixed set of optional ice sounds and one particle in the server's registries once,
 * and keeps the result in a single shared snapshot. init passes the Bukkit registries to the
 * generic resolve, which treats any failed lookup as missing, then publishes the result and logs a
 * one-line summary. play and freezing read that snapshot on every call and return false when their
 * effect was not found, so the caller knows to use its own. Until init has run, or after it fails,
 * the snapshot is empty and every call reports false.
 */
package dev.rennetro.tavernvine.fx;

import java.util.EnumMap;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.World;

/**
 * Optional ice sounds and the {@code minecraft:freezing} particle, resolved once at startup. Whatever the server does not register is simply
 * left out, and callers fall back to their own effects.
 */
public final class IceFx {

    /**
     * The particle's registry key, looked up in the minecraft namespace by init.
     */
    static final String PARTICLE_KEY = "freezing";

    /** Playable cues, each named by its sound key. */
    public enum Cue {
        /**
         * Each key is looked up in the minecraft namespace, so a cue the server does not register
         * ends up with no sound rather than an error.
         */
        ICE_BREAK("block.ice.break"),
        ICE_BALL_BREAK("entity.ice_ball.break"),
        BRITTLE_ICE_BREAK("block.brittle_ice.break"),
        BRITTLE_ICE_CRACK("block.brittle_ice.crack"),
        ICE_HIT("block.ice.hit");

        private final String key;

        Cue(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /** What the registry lookups produced; a missing cue has no sound, a null particle means no particle. */
    record Resolved<S, P>(
            java.util.Map<Cue, S> sounds,
            P particle) {

        /**
         * The map is copied so a later change to the EnumMap built in resolve cannot alter a
         * published snapshot; Map.copyOf also rejects null entries, and resolve never puts any in.
         */
        Resolved {
            sounds = java.util.Map.copyOf(sounds);
        }

        S sound(
                Cue cue) {
            return this.sounds.get(cue);
        }

        int soundCount() {
            return this.sounds.size();
        }
    }

    /**
     * The empty snapshot: no sounds and no particle, so play and freezing both return false.
     */
    private static final Resolved<Sound, Particle> NONE = new Resolved<>(java.util.Map.of(), null);
    /**
     * Volatile so a snapshot written by init on one thread is seen whole by play and freezing on
     * others; it is only ever replaced as a unit, never changed in place.
     */
    private static volatile Resolved<Sound, Particle> resolved = NONE;

    private IceFx() {
    }

    /** Looks up every cue and the freezing particle. A lookup that throws counts as missing, and a particle that fails
     * {@code plainParticle} is dropped. */
    static <S, P> Resolved<S, P> resolve(
            java.util.function.Function<String, S> soundLookup,
            java.util.function.Function<String, P> particleLookup,
            java.util.function.Predicate<P> plainParticle) {
        // Only cues whose lookup returned non-null get an entry, so a missing cue is simply absent
        // from the map.
        java.util.Map<Cue, S> sounds = new EnumMap<>(Cue.class);
        for (Cue cue : Cue.values()) {
            S hit = null;
            try {
                hit = soundLookup.apply(cue.key());
            } catch (RuntimeException | LinkageError ignored) {
                // A throwing lookup is the same as "not registered" here.
            }
            if (hit != null) {
                sounds.put(cue, hit);
            }
        }
        P particle = null;
        try {
            particle = particleLookup.apply(PARTICLE_KEY);
            // In init this test keeps only particles whose data type is Void, because freezing
            // spawns the particle with no data argument.
            if (particle != null && !plainParticle.test(particle)) {
                particle = null;
            }
        } catch (RuntimeException | LinkageError ignored) {
            particle = null;
        }
        return new Resolved<>(sounds, particle);
    }

    /**
     * Builds the startup log line from the snapshot. For example, three of five sounds plus the
     * particle reads 3/5 and present, with classic effects kept where missing; nothing found drops
     * the "where missing" tail; all five plus the particle reports the ice effects used.
     */
    static <S, P> String summary(
            Resolved<S, P> r) {
        boolean particle = r.particle() != null;
        boolean all = r.soundCount() == Cue.values().length && particle;
        return "Ice effects: Minecraft 26.4 ice sounds " + r.soundCount() + "/" + Cue.values().length +
                ", freezing particle " + (particle ? "present" : "absent") +
                (all ? " - 26.4 ice effects used" : " - classic frost effects kept" + (r.soundCount() > 0 || particle ? " where missing" : ""));
    }

    /** Resolve the effects once, at enable; any failure leaves none resolved. */
    public static void init(
            Logger log) {
        Resolved<Sound, Particle> r;
        try {
            r = resolve(key -> Registry.SOUNDS.get(NamespacedKey.minecraft(key)),
                    key -> Registry.PARTICLE_TYPE.get(NamespacedKey.minecraft(key)),
                    p -> p.getDataType() == Void.class);
        } catch (RuntimeException | LinkageError e) {
            // Reached only for a failure outside the per-lookup guards, such as a registry class
            // failing to load; the snapshot is then set to the empty one.
            r = NONE;
        }
        // Assigned only after the whole snapshot is built, so readers see either the old snapshot
        // or the complete new one.
        resolved = r;
        // A null logger just skips the summary.
        if (log != null) {
            log.info(summary(r));
        }
    }

    /** Play a cue; true when it sounded (so a caller can skip its own fallback), false when absent. */
    public static boolean play(
            World world, Location at, Cue cue, float volume, float pitch) {
        // A sound is non-null here only if init found it, so the world is never asked to play a
        // cue the server lacks.
        Sound s = resolved.sound(cue);
        if (s == null) {
            return false;
        }
        world.playSound(at, s, volume, pitch);
        return true;
    }

    /** Spawn the freezing particle; true when it played, false when the caller's own particle should. */
    public static boolean freezing(
            World world, Location at, int count, double dx, double dy, double dz, double speed) {
        Particle p = resolved.particle();
        if (p == null) {
            return false;
        }
        world.spawnParticle(p, at, count, dx, dy, dz, speed);
        return true;
    }

    /** Test hook: back to the state with nothing resolved. */
    static void resetForTests() {
        resolved = NONE;
    }
}
