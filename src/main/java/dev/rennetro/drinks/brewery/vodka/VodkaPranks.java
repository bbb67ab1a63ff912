/*
 * Holds stateless helpers for the vodka prank effects; each takes the Random or text it needs and
 * returns a value, leaving timing and execution to the caller. The chat transforms pass blank
 * messages and commands starting with / through unchanged. pickTeleport searches a shuffled grid
 * of offsets through a SafeSpot supplied by the caller, and the remaining helpers are small
 * numeric checks.
 */
package dev.rennetro.drinks.brewery.vodka;

import dev.rennetro.drinks.brewery.DrunkRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Les logiques pures des farces de vodka — tout ce qui dépend du hasard ou du texte
 * vit ici en « quoi » ; l'exécution reste à l'appelant.
 */
public final class VodkaPranks {

    private VodkaPranks() {
    }

    /** Prochain hoquet : un intervalle aleatoire de 60 à 120 ticks (3 à 6 s). */
    public static int nextHiccupTicks(Random random) {
        // nextInt(61) yields 0 to 60, giving 60 to 120 inclusive.
        return 60 + random.nextInt(61);
    }

    /** Un éclat de rire aléatoire : 3 à 6 « HA », parfois suivis d'un point d'exclamation. */
    public static String laugh(Random random) {
        // nextInt(4) yields 0 to 3, so HA repeats 3 to 6 times; a draw of 2 gives HAHAHAHAHA.
        String s = "HA".repeat(3 + random.nextInt(4));
        return random.nextBoolean() ? s + "!" : s;
    }

    /**
     * Le chat tremble : la première lettre de chaque mot de 2 caractères ou plus commençant
     * par une lettre est bégayée (« Bonjour » → « B-b-bonjour »). Les commandes filent intactes
     * (on casserait {@code /home} en {@code /h-h-home}), tout comme les mots à apostrophe.
     */
    public static String shiver(String message) {
        if (message == null || message.isBlank() || message.startsWith("/")) {
            return message;
        }
        // Splitting on single spaces with limit -1 keeps empty strings for leading, trailing or
        // repeated spaces, so the join restores the original spacing.
        String[] words = message.split(" ", -1);
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (w.length() >= 2 && Character.isLetter(w.charAt(0))
                    && w.indexOf('\'') < 0 && w.indexOf('\u2019') < 0) {
                String first = w.substring(0, 1);
                String low = first.toLowerCase(Locale.ROOT);
                // The first letter keeps its case and both repeats are lowercased; trailing
                // punctuation stays in the rest of the word.
                words[i] = first + "-" + low + "-" + low + w.substring(1);
            }
        }
        return String.join(" ", words);
    }

    /**
     * Le chat de baryton : tout en minuscules, chaque mot d'au moins 4 lettres triple sa
     * première voyelle (« baritone » → « baaaritone »), et le message finit par « ... ».
     * Les commandes filent intactes.
     */
    public static String baritone(String message) {
        if (message == null || message.isBlank() || message.startsWith("/")) {
            return message;
        }
        // The whole message is lowercased before splitting, so even words that get no extra vowels
        // come out in lowercase.
        String[] words = message.toLowerCase(Locale.ROOT).split(" ", -1);
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            // Only letters count toward the four-letter threshold, so digits and punctuation
            // cannot make a short word qualify.
            int letters = 0;
            for (int k = 0; k < w.length(); k++) {
                if (Character.isLetter(w.charAt(k))) {
                    letters++;
                }
            }
            if (letters >= 4) {
                for (int k = 0; k < w.length(); k++) {
                    char c = w.charAt(k);
                    // y and accented vowels count too, so rythme becomes ryyythme; a word with no
                    // vowel from the list stays as it is.
                    if (VOWELS.indexOf(c) >= 0) {
                        words[i] = w.substring(0, k + 1) + c + c + w.substring(k + 1);
                        break;
                    }
                }
            }
        }
        String out = String.join(" ", words);
        // A message that already ends in ... does not get a second ellipsis.
        return out.endsWith("...") ? out : out + "...";
    }

    /**
     * Lowercase only, which is enough because baritone lowercases the message before searching it.
     */
    private static final String VOWELS = "aeiouyàâäéèêëîïôöùûü";

    /** Dit si un décalage autour du joueur est un endroit sûr où le téléporter. */
    @FunctionalInterface
    public interface SafeSpot {

        /** Vrai si le décalage ({@code dx}, {@code dy}, {@code dz}) tient un joueur debout. */
        boolean isSafe(int dx, int dy, int dz);
    }

    /** Décalage de teleportation autour du joueur. */
    public record Offset(int dx, int dy, int dz) {
    }

    /**
     * Choisit une destination de téléportation : parmi les décalages d'un carré de 7 × 7
     * autour du buveur (sa propre colonne exclue, hauteur -1 à +1), tirés au hasard, le
     * premier que {@code safe} accepte.
     *
     * @param safe prédicat du décalage ({@code dx}, {@code dy}, {@code dz}) vrai quand le joueur y tient debout
     * @return le décalage retenu, ou {@code null} si rien ne convient
     */
    public static Offset pickTeleport(Random random, SafeSpot safe) {
        List<Offset> candidates = new ArrayList<>();
        // 7 × 7 columns minus the drinker's own leaves 48, and three heights each gives at most
        // 144 candidates.
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                if (dx == 0 && dz == 0) {
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    candidates.add(new Offset(dx, dy, dz));
                }
            }
        }
        // Shuffling with the caller's Random spreads choices over the whole square instead of
        // favouring the first offsets; null means none of the 144 passed.
        Collections.shuffle(candidates, random);
        for (var c : candidates) {
            if (safe.isSafe(c.dx(), c.dy(), c.dz())) {
                return c;
            }
        }
        return null;
    }

    /** Le monde à l'envers : le pitch inversé, borné à ±90 degrés. */
    public static float invertPitch(float pitch) {
        // Negating flips the view, and the clamp only matters for an incoming pitch outside ±90;
        // for example, 100 becomes -90.
        return Math.max(-90f, Math.min(90f, -pitch));
    }

    /** Vrai quand un sursaut tombe sur ce tick (tous les {@code everyTicks} ticks). */
    public static boolean joltDue(long tick, int everyTicks) {
        // An everyTicks of 0 or less never fires and avoids a modulo by zero; with 40, ticks 0, 40
        // and 80 fire.
        return everyTicks > 0 && tick % everyTicks == 0;
    }

    /** Vrai quand une bousculade est permise, selon {@link DrunkRules}. */
    public static boolean pushAllowed(int drop, boolean lava) {
        // Delegates unchanged, so pranks apply the same push rule as DrunkRules.
        return DrunkRules.pushAllowed(drop, lava);
    }
}
