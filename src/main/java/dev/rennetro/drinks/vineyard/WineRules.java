/*
 * Turns a wine's Effect values and defect strengths into game numbers: factors, durations in
 * milliseconds or ticks, chance checks against a caller's roll, and damage adjustments. Cause and
 * material names are compared in upper case, so their case does not matter. The methods keep no
 * state, and nextParanoia draws only from the Random it is given.
 */
package dev.rennetro.drinks.vineyard;

import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Les chiffres des effets et des défauts des vins : chaque méthode lit l'effet du
 * palier ou le vin, et rend une valeur ou un tirage.
 */
public final class WineRules {

    // ---------- constantes ----------

    /** Durée d'immobilité après laquelle le joueur est considéré à l'arrêt. */
    public static final long WHITE_STILL_MS = 1_500L;

    /** Plafond des silhouettes affichées. */
    public static final int WHITE_MAX_SILHOUETTES = 12;

    /** Déplacement en dessous duquel le joueur est considéré immobile. */
    public static final double WHITE_STILL_EPSILON = 0.15;

    /** Rayon de contact du gel, en blocs. */
    public static final double ICE_TOUCH_RADIUS = 1.0;

    /** Nombre maximal de points de traîne gelée. */
    public static final int ICE_MAX_POINTS = 40;

    /** Attente minimale et étendue aléatoire avant la prochaine paranoïa. */
    public static final long PARANOIA_MIN_MS = 6_000L;
    /**
     * Together with PARANOIA_MIN_MS, this puts the next episode 6 to 15 seconds after now.
     */
    public static final long PARANOIA_SPREAD_MS = 9_000L;

    /** Secondes du compte à rebours. */
    public static final int COUNTDOWN_SECONDS = 5;

    /** Les causes de dégâts de feu. */
    private static final Set<String> FIRE_CAUSES =
            Set.of("FIRE", "FIRE_TICK", "HOT_FLOOR", "CAMPFIRE");

    /** Les causes de dégâts au corps à corps. */
    private static final Set<String> MELEE_CAUSES =
            Set.of("ENTITY_ATTACK", "ENTITY_SWEEP_ATTACK");

    // ---------- effets ----------

    /** Facteur de recul restant, entre 0 et 1. */
    public static double knockbackFactor(WineKind.Effect e) {
        // Example: RED at tier 2 (30) leaves 0.7 of the knockback. Any value over 100 clamps to 0.
        return clamp01(1 - e.primary() / 100);
    }

    /** Rayon du blanc, en blocs. */
    public static double whiteRadius(WineKind.Effect e) {
        return Math.max(0, e.primary());
    }

    /** Tirage d'un minerai en plus. */
    public static boolean extraOre(WineKind.Effect e, double roll) {
        // Passes when roll * 100 is below the percentage. With a roll uniform in [0, 1), a primary
        // of 15 passes about 15% of the time.
        return roll * 100 < e.primary();
    }

    /** Tirage d'une émeraude. */
    public static boolean emerald(WineKind.Effect e, double roll) {
        return roll * 100 < e.secondary();
    }

    /** Durée de traîne, en millisecondes. */
    public static long trailMs(WineKind.Effect e) {
        // Seconds to milliseconds, with negatives treated as 0: 3 seconds gives 3000.
        return Math.round(Math.max(0, e.primary()) * 1_000);
    }

    /** Durée de gel, en millisecondes. */
    public static long freezeMs(WineKind.Effect e) {
        return Math.round(Math.max(0, e.secondary()) * 1_000);
    }

    /** La part de vie prélevée sur les dégâts portés. */
    public static double lifeSteal(WineKind.Effect e, double damage) {
        // Example: RAISIN at tier 4 (15) on 8 damage gives 1.2.
        return Math.max(0, damage) * Math.max(0, e.primary()) / 100;
    }

    /** La durée d'incendie, en ticks. */
    public static int fireTicks(WineKind.Effect e) {
        // Seconds times 20, so a 3-second effect gives 60 ticks.
        return (int) Math.round(Math.max(0, e.primary()) * 20);
    }

    /**
     * Les dégâts de feu restants après réduction.
     */
    public static double fireDamage(WineKind.Effect e, double damage) {
        // Example: NETHER at tier 4 (secondary 100) cuts fire damage to 0, while tier 1 (25) keeps
        // 75%.
        return Math.max(0, damage) * clamp01(1 - e.secondary() / 100);
    }

    /** Vrai si la cause est un feu. */
    public static boolean shieldedFire(String cause) {
        return cause != null && FIRE_CAUSES.contains(cause.toUpperCase(Locale.ROOT));
    }

    /** Vrai si la cause est un coup au corps à corps. */
    public static boolean melee(String cause) {
        return cause != null && MELEE_CAUSES.contains(cause.toUpperCase(Locale.ROOT));
    }

    /** Vrai si le matériau est un minerai. */
    public static boolean ore(String material) {
        return material != null && material.toUpperCase(Locale.ROOT).endsWith("_ORE");
    }

    // ---------- les défauts ----------

    /** Le % de lenteur, en scalaire négatif d'attribut. */
    public static double slownessScalar(WineKind kind) {
        // RED's 8 becomes -0.08.
        return -kind.defectValue() / 100.0;
    }

    /** Le % de maladresse des mains nues, même scalaire. */
    public static double numbScalar(WineKind kind) {
        return -kind.defectValue() / 100.0;
    }

    /** Le facteur appliqué à la faim. */
    public static float hungerFactor(WineKind kind) {
        // ROSE's 130 gives 1.3.
        return kind.defectValue() / 100f;
    }

    /** La nausée : seule une part du gain est gardée (au moins un point, au plus 20). */
    public static int queasyLevel(int before, int after, WineKind kind) {
        int gain = after - before;
        // Losses and no change pass through as is; only gains are reduced.
        if (gain <= 0) return after;
        // Example: RAISIN keeps 50%, so going from 10 to 16 keeps 3 and returns 13. A gain of 1
        // still keeps 1, and the total is capped at 20.
        int kept = (int) Math.max(1, Math.round(gain * kind.defectValue() / 100.0));
        return Math.min(20, before + kept);
    }

    /**
     * La durée de la brûlure humide, en millisecondes (au moins une seconde).
     */
    public static long wetBurnMs(WineKind kind) {
        // NETHER's 4 gives 4000 ms. A strength of 0 or less still gives 1000.
        return Math.max(1, kind.defectValue()) * 1_000L;
    }

    // ---------- la paranoïa (blanc) ----------

    /** Le prochain moment de paranoïa, tiré dans la fenêtre. */
    public static long nextParanoia(long now, Random random) {
        // nextDouble lies in [0, 1), so the spread adds from 0 up to just under 9000 ms.
        return now + PARANOIA_MIN_MS + (long) (random.nextDouble() * PARANOIA_SPREAD_MS);
    }

    private static double clamp01(double v) {
        return Math.max(0, Math.min(1, v));
    }

    private WineRules() {
    }
}
