/*
 * Gathers the pure calculations behind vodka: sizing a batch from loaded potatoes, counting shots
 * and the wear a bottle shows, stacking prank durations under a cap, and deciding whether a bottle
 * may be given. Limits all come from VodkaSettings. GiveCooldown is the only stateful part: an
 * in-memory map of the last gift time per recipient.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Les règles pures de la vodka — les calculs de batch, de bouteille, de durée d'effet
 * et de cadeau. POJO testable.
 */
public final class VodkaRules {

    private VodkaRules() {
    }

    /**
     * Le dimensionnement d'une chaudière : ce que donnent les patates chargées, et ce
     * qui reste.
     *
     * @param bottles  bouteilles produites (0 = rien ne part)
     * @param used     patates consommées (bouteilles × {@code potatoes-per-bottle} ≤ {@code max-potatoes})
     * @param leftover patates restantes
     */
    public record Batch(int bottles, int used, int leftover) {
    }

    /**
     * Dimensionne la chaudière sur {@code potatoes} patates : au plus {@code max-potatoes}
     * sont utilisables, par paquets entiers de {@code potatoes-per-bottle} ; le reste est
     * rendu. Aucune bouteille sur un reservoir trop maigre.
     */
    public static Batch batch(int potatoes, VodkaSettings s) {
        // Negative input counts as 0. With 3 per bottle and a max of 9, 8 potatoes give 2 bottles,
        // 6 used and 2 leftover, while 20 give 3 bottles and 11 leftover, since everything above
        // the cap is returned.
        int p = Math.max(0, potatoes);
        int usable = Math.min(p, s.maxPotatoes());
        // VodkaSettings clamps potatoesPerBottle to at least 1, so the division is never by zero.
        int bottles = usable / s.potatoesPerBottle();
        int used = bottles * s.potatoesPerBottle();
        return new Batch(bottles, used, p - used);
    }

    /** Nombre de verres d'une bouteille pleine. */
    public static int fullBottle(VodkaSettings s) {
        return s.shotsPerBottle();
    }

    /** Les verres restants après un verre bu, jamais sous zéro. */
    public static int afterShot(int shotsLeft) {
        return Math.max(0, shotsLeft - 1);
    }

    /**
     * L'usure affichée d'une bouteille : la durabilité maximale vaut {@code shotsPerBottle},
     * chaque verre bu enlève un point.
     *
     * @param maxDamage durabilité maximale de l'item (≥ 1)
     * @param damage    dégâts à écrire — {@code maxDamage - 1} au dernier verre, 0 plein
     */
    public record Wear(int maxDamage, int damage) {
    }

    /**
     * Calcule l'usure d'une bouteille à partir des verres restants, bornés entre 1 et
     * {@code shotsPerBottle}.
     */
    public static Wear wear(int shotsLeft, int shotsPerBottle) {
        // Both values are clamped to at least 1. With 6 shots per bottle, a full bottle gives
        // damage 0, one shot left gives 5, and 0 shots left also gives 5, the same as the last
        // shot.
        int max = Math.max(1, shotsPerBottle);
        int left = Math.max(1, Math.min(max, shotsLeft));
        return new Wear(max, max - left);
    }

    /**
     * Cumule la durée d'effet d'une vodka :
     * l'échéance courante {@code currentEndMillis} (ou maintenant si elle est passée)
     * avance de {@code effectSeconds}, plafonnée à {@code now + capSeconds} — le plafond
     * n'est jamais inférieur à la durée d'un seul effet.
     *
     * @return la nouvelle échéance en ms epoch
     */
    public static long stackPrank(long now, long currentEndMillis, int effectSeconds, int capSeconds) {
        // Multiplying by 1000L keeps the arithmetic in long; negative effect seconds count as 0.
        long duration = Math.max(0L, effectSeconds * 1000L);
        long cap = Math.max(duration, capSeconds * 1000L);
        // Example: now 10000, end 180000, a 45 s effect and a 180 s cap give min(225000, 190000) =
        // 190000. An end already in the past restarts from now.
        return Math.min(Math.max(now, currentEndMillis) + duration, now + cap);
    }

    /** Vrai quand la bouteille n'a plus aucun verre. */
    public static boolean emptied(int shotsLeft) {
        return shotsLeft <= 0;
    }

    /** Vrai tant qu'il reste au moins un verre à boire. */
    public static boolean canDrink(int shotsLeft) {
        return shotsLeft > 0;
    }

    /**
     * L'ivresse ajoutée par un verre de vodka : {@code nature-drunk-per-shot} pour la nature,
     * {@code drunk-per-shot} pour toute autre variante ou si la recette manque.
     */
    public static int drunkPerShot(VodkaRecipes.Vodka vodka, VodkaSettings s) {
        if (vodka != null && vodka.isNature()) {
            return s.natureDrunkPerShot();
        }
        return s.drunkPerShot();
    }

    /** Pourquoi une vodka ne peut pas partir en cadeau. */
    public enum GiveCheck {
        OK,
        SELF,
        SPECTATOR,
        EMPTY,
        IN_COMBAT,
        COOLDOWN;

        /** Clé de message ({@code brewery.vodka.give-refused.*}). */
        public String reasonKey() {
            // For example, IN_COMBAT becomes brewery.vodka.give-refused.in-combat.
            return "brewery.vodka.give-refused." + name().toLowerCase(Locale.ROOT).replace('_', '-');
        }
    }

    /**
     * Vérifie qu'un cadeau peut partir. Ordre des refus : d'abord le destinataire (soi,
     * spectateur), puis la bouteille (vide), puis les garde-fous (combat de l'un ou de
     * l'autre, délai du destinataire). {@code combat} et {@code cooldown} peuvent être
     * {@code null} : la vérification correspondante est alors sautée.
     *
     * @param shotsLeft verres restants dans la bouteille tenue
     */
    public static GiveCheck canGive(UUID giver, UUID target, boolean targetSpectator,
                                    int shotsLeft, CombatTag combat, GiveCooldown cooldown, long now) {
        // A null giver skips this check.
        if (giver != null && giver.equals(target)) {
            return GiveCheck.SELF;
        }
        if (targetSpectator) {
            return GiveCheck.SPECTATOR;
        }
        if (shotsLeft <= 0) {
            return GiveCheck.EMPTY;
        }
        // Both parties are checked, so the gift is refused if either one is in combat at now.
        if (combat != null && (combat.inCombat(giver, now) || combat.inCombat(target, now))) {
            return GiveCheck.IN_COMBAT;
        }
        // Only the recipient's delay is consulted. canGive records nothing, so the delay starts
        // only when given is called after delivery.
        if (cooldown != null && cooldown.remainingMillis(target, now) > 0) {
            return GiveCheck.COOLDOWN;
        }
        return GiveCheck.OK;
    }

    /**
     * L'anti-spam du cadeau : le dernier cadeau est mémorisé par destinataire ; celui-ci
     * ne peut pas en recevoir un autre avant la fin du délai. Mémoire en session seulement,
     * rien n'est persisté.
     */
    public static final class GiveCooldown {
        private final long millis;
        private final Map<UUID, Long> lastGiven = new HashMap<>();

        public GiveCooldown(long millis) {
            // A negative duration becomes 0, and remainingMillis then always returns 0.
            this.millis = Math.max(0, millis);
        }

        public static GiveCooldown of(VodkaSettings s) {
            return new GiveCooldown(s.giveCooldownSeconds() * 1000L);
        }

        /**
         * Enregistre un cadeau livré à {@code target}.
         */
        public void given(UUID target, long now) {
            if (target != null) {
                // A repeat gift overwrites the earlier time and restarts the delay.
                lastGiven.put(target, now);
            }
        }

        /**
         * Le temps restant avant que {@code target} puisse recevoir un autre cadeau (0 = libre).
         */
        public long remainingMillis(UUID target, long now) {
            Long at = target == null ? null : lastGiven.get(target);
            // Example: given at 1000 with a 3000 ms delay, a call at 2500 returns 1500, and from
            // 4000 on it returns 0.
            return at == null ? 0L : Math.max(0L, (at + millis) - now);
        }

        /**
         * Oublie le dernier cadeau reçu par {@code target}.
         */
        public void forget(UUID target) {
            lastGiven.remove(target);
        }
    }
}
