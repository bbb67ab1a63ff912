/*
 * Defines the fixed vodka catalogue and the lookups that map an aroma string or a stable id to a
 * Vodka. Aromas are compared after normalize (trimmed, uppercased, prefix before the first colon
 * removed). A missing or blank aroma means the nature recipe, which is where byAroma and isAroma
 * differ. VodkaPot, VodkaSettings and VodkaRules all resolve variants through these lookups.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.List;
import java.util.Locale;

/**
 * Les 11 variantes de vodka — l'arôme que le joueur met dans la chaudière
 * ({@code null} = nature, la patate seule). POJO pur.
 */
public final class VodkaRecipes {

    private VodkaRecipes() {
    }

    /**
     * Une variante de vodka.
     *
     * @param id                   identifiant stable ; la nature vaut {@code nature}
     * @param aroma                nom du matériau qui parfume, ou {@code null} pour la nature
     * @param rgb                  couleur 0xRRGGBB de la vodka
     * @param defaultEffectSeconds durée d'effet par défaut (sections {@code effect-seconds})
     */
    public record Vodka(String id, String aroma, int rgb, int defaultEffectSeconds) {

        public boolean isNature() {
            return aroma == null;
        }

        /** Clé du nom i18n ({@code brewery.vodka.name.*}). */
        public String nameKey() {
            // The id is appended as-is, so upside_down gives brewery.vodka.name.upside_down.
            return "brewery.vodka.name." + id;
        }

        /** Clé du message de farce ({@code brewery.vodka.prank.*}). */
        public String prankKey() {
            return "brewery.vodka.prank." + id;
        }
    }

    /** Les 11 vodkas dans l'ordre du catalogue. */
    public static final List<Vodka> ALL = List.of(
            new Vodka("nature", null, 0xE8EEF2, 60),
            new Vodka("laugh", "SWEET_BERRIES", 0xD23A4E, 45),
            new Vodka("hiccup", "MELON_SLICE", 0x6FCB4B, 40),
            new Vodka("paranoia", "GLOW_BERRIES", 0xF2B53A, 60),
            new Vodka("sneeze", "BEETROOT_SEEDS", 0x9C2E52, 40),
            new Vodka("blink", "CHORUS_FRUIT", 0x9B6BC4, 30),
            new Vodka("pogo", "SLIME_BALL", 0x7DD87D, 30),
            new Vodka("balloon", "PUFFERFISH", 0xF0D24A, 45),
            new Vodka("shiver", "ICE", 0x9FD8F2, 45),
            new Vodka("baritone", "COCOA_BEANS", 0x7A4A2A, 60),
            new Vodka("upside_down", "COBWEB", 0xC9C9C9, 30)
    );

    /**
     * Retrouve une vodka par l'arôme posé dans la chaudière ; {@code null} ou vide = nature.
     *
     * @return la variante, ou {@code null} si l'arôme n'en est pas une
     */
    public static Vodka byAroma(String aroma) {
        // For example, " ns:ice " normalizes to ICE and finds shiver; an unknown name returns
        // null, not nature.
        String a = normalize(aroma);
        if (a == null) {
            return byId("nature");
        }
        for (Vodka v : ALL) {
            if (a.equals(v.aroma())) {
                return v;
            }
        }
        return null;
    }

    /** Vrai si ce matériau est un aromatisant valide (nature exclue). */
    public static boolean isAroma(String aroma) {
        // The normalize check excludes nature, which byAroma would otherwise return for a null or
        // blank input.
        return normalize(aroma) != null && byAroma(aroma) != null;
    }

    /**
     * Retrouve une vodka par son id stable.
     *
     * @return la variante, ou {@code null} si l'id n'existe pas
     */
    public static Vodka byId(String id) {
        if (id == null) {
            return null;
        }
        // Ids match exactly and case-sensitively, with no normalization.
        for (Vodka v : ALL) {
            if (v.id().equals(id)) {
                return v;
            }
        }
        return null;
    }

    /** Réduit un nom d'aromatisant à son matériau nu : sans espaces autour, en majuscules, sans préfixe {@code xxx:}. */
    static String normalize(String aroma) {
        if (aroma == null || aroma.isBlank()) {
            return null;
        }
        // Only the text after the first colon is kept, so a:b:c gives B:C.
        String a = aroma.trim().toUpperCase(Locale.ROOT);
        int colon = a.indexOf(':');
        return colon >= 0 ? a.substring(colon + 1) : a;
    }
}
