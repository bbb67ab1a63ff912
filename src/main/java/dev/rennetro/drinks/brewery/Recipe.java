/*
 * Holds one brew recipe as an immutable record and turns it back into the ordered map written to
 * disk. Aroma sets are reduced to combo strings through RecipeBook, and a combo is matched against
 * the base set and any variants to choose a quality ceiling. Effects are parsed from a short text
 * form and written back in that form. Categories and powers map to lower-case ids that serve both
 * on disk and in locale keys.
 */
package dev.rennetro.drinks.brewery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One brewable drink: its aroma set, colour and liquid, plus what it does when
 * drunk.
 *
 * <p>A recipe either lists {@code effects} (potion effect ids with a level of
 * 1-10) or names one {@code power}. Its {@code category} tells normal, Power,
 * negative and Secret brews apart.</p>
 *
 * <p>A recipe may also carry {@code variants}: other aroma sets that brew the
 * same named drink, each with its own quality ceiling.</p>
 */
public record Recipe(
        String id,
        Recipe.Category category,
        List<String> aromas,
        int rgb,
        String liquid,
        List<Recipe.EffectSpec> effects,
        Recipe.Power power,
        Integer seconds,
        Integer stepSeconds,
        Integer aromaCount,
        Integer fermentMinutes,
        Integer mugs,
        List<Recipe.Variant> variants
) {
    /**
     * Null lists become empty and the others are copied into unmodifiable lists, so later edits to
     * the caller's lists never reach the recipe and every list accessor is non-null; List.copyOf
     * also rejects null elements.
     */
    public Recipe {
        aromas = aromas == null ? List.of() : List.copyOf(aromas);
        effects = effects == null ? List.of() : List.copyOf(effects);
        variants = variants == null ? List.of() : List.copyOf(variants);
    }

    /** An alternate aroma set that brews this same named drink. */
    public record Variant(List<String> aromas, int maxQuality) {
        public Variant {
            // Sorted, so the order the file lists the aromas in does not matter;
            // the quality ceiling is kept within 1-4.
            List<String> sorted = new ArrayList<>(aromas == null ? List.of() : aromas);
            Collections.sort(sorted);
            aromas = List.copyOf(sorted);
            // A ceiling of 7 becomes 4 and one of 0 becomes 1, so a variant always caps below the
            // 5 that maxQuality returns when no variant matches.
            maxQuality = Math.max(1, Math.min(4, maxQuality));
        }

        /** Canonical combo form of this variant's aromas. */
        public String combo() { return RecipeBook.combo(aromas); }
    }

    /** The canonical combo first, then the interchangeable variants. */
    public List<String> combos() {
        // Index 0 is always the base combo; a variant whose combo repeats the base or another
        // variant is still listed again.
        List<String> out = new ArrayList<>();
        out.add(combo());
        for (Variant v : variants) out.add(v.combo());
        return out;
    }

    /** The quality ceiling of the variant matching {@code combo}, or 5 when no
     *  variant matches. */
    public int maxQuality(String combo) {
        // The incoming combo is split into aromas and rebuilt, so it is compared in the same
        // canonical form the variants produce; the first matching variant wins, and the base combo
        // gets 5 unless a variant repeats it.
        String c = RecipeBook.combo(RecipeBook.aromasOf(combo));
        for (Variant v : variants) if (v.combo().equals(c)) return v.maxQuality();
        return BrewRules.MAX_QUALITY;
    }

    /** The kind of brew a recipe is. */
    public enum Category {
        NORMAL, POWER, NEGATIVE, SECRET;

        /** Lower-case id, used in locale keys {@code brewery.category.<id>}. */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        public String nameKey() { return "brewery.category." + id(); }

        public String rumorKey() { return "brewery.rumor-family." + id(); }

        /** NORMAL for a missing or blank id, null for an unknown one. */
        public static Category byId(String id) {
            if (id == null || id.isBlank()) return NORMAL;
            // Matching trims and ignores case, so " Secret " gives SECRET, while an unknown id
            // gives null rather than NORMAL, leaving the caller free to reject it.
            for (Category c : values()) if (c.id().equalsIgnoreCase(id.trim())) return c;
            return null;
        }
    }

    /** The skills a Power beer can grant. */
    public enum Power {
        FLIGHT, WATCH, MAGNET, LEAP, GIANT, TINY, TRUCE, WISDOM, GHAST, DRAGON_BREATH, ABYSS, STEALTH,
        SHELL, GUST, BLINK, WITHER, RALLY,
        /**
         * Declaration order matters here: ofOrdinaryBeer counts every non-cosmetic constant from
         * FROST onward, so moving a constant across FROST changes its result, and SPIDER, just
         * before FROST, is excluded.
         */
        SPIDER, FROST, DELIRIUM, ALERT, GRIP, SECOND_WIND, NIGHT_WARD, GREEN_THUMB, LUMBERJACK, ANGLER, MINER_EYE,
        BALLOON, GIANT_VOICE, DRAGON_BURP, BLACK_CAT, DANCE, LEAD_FEET, SLIPPERY, MAD_COMPASS, CHICKEN_MAGNET, COOP, FIREWORKS,
        PUMPKIN_HEAD, POWDER_KEG,
        LAVA, FANFARE, SHOUT,
        HICCUP, ECHO, CLOUD, RAINBOW, MERCHANT;

        /** True for the cosmetic powers. */
        public boolean cosmetic() {
            return switch (this) { case FANFARE, SHOUT, HICCUP, ECHO, CLOUD, RAINBOW, MERCHANT -> true;
                default -> false; };
        }

        /** True for the non-cosmetic powers declared from FROST onward. */
        public boolean ofOrdinaryBeer() { return !cosmetic() && ordinal() >= FROST.ordinal(); }

        /** Lower-case id, used in locale keys {@code brewery.power.<id>}. */
        public String id() { return name().toLowerCase(Locale.ROOT); }

        public String nameKey() { return "brewery.power." + id(); }

        public String loreKey() { return "brewery.power-lore." + id(); }

        /** True for the skills that shrink or grow (the giant and the tiny). */
        public boolean scale() { return this == GIANT || this == TINY; }

        public static Power byId(String id) {
            if (id == null) return null;
            // Unlike Category.byId there is no default: null, blank and unknown ids all give null,
            // since no constant has a blank id; matching trims and ignores case.
            for (Power p : values()) if (p.id().equalsIgnoreCase(id.trim())) return p;
            return null;
        }
    }

    /**
     * One potion effect with a level of 1-10. A trailing "+" raises the effect
     * by one level when quality reaches 5.
     */
    public record EffectSpec(String id, int level, boolean plusAtFive) {

        /** Parses "effect[:level][+]"; null when unusable (format, range). */
        public static EffectSpec parse(String raw) {
            if (raw == null) return null;
            // Example: " Speed:3+ " lowercases to "speed:3+", loses its trailing "+" so plusAtFive
            // is true, then splits at the colon into level 3 and id "speed". The "+" is only
            // recognised at the very end, so "speed+:3" fails the id pattern and gives null.
            String s = raw.trim().toLowerCase(Locale.ROOT);
            boolean plus = s.endsWith("+");
            if (plus) s = s.substring(0, s.length() - 1).trim();
            int level = 1;
            int colon = s.indexOf(':');
            if (colon >= 0) {
                try {
                    // A non-numeric level such as "speed:x" gives null here instead of throwing; a
                    // level outside 1-10 is rejected by the check below.
                    level = Integer.parseInt(s.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
                s = s.substring(0, colon).trim();
            }
            if (s.isEmpty() || !s.matches("[a-z0-9_]+")
                    || level < 1 || level > 10) return null;
            return new EffectSpec(s, level, plus);
        }

        /** The MC amplifier (0 = I) at the given brew quality. */
        public int amplifier(int quality) {
            // Example: "speed:3+" gives amplifier 2 below quality 5 and 3 at quality 5 or above,
            // judged after BrewRules.clamp; without the "+" the quality plays no part.
            return level - 1 + (plusAtFive && BrewRules.clamp(quality) >= BrewRules.MAX_QUALITY ? 1 : 0);
        }

        /** Canonical written form: "speed", "speed:5" or "speed:3+". */
        public String written() {
            // Level 1 is left out, so the written form parses back through parse to an equal
            // EffectSpec.
            return id + (level > 1 ? ":" + level : "") + (plusAtFive ? "+" : "");
        }
    }

    /** Locale key for this recipe's name ({@code brewery.recipe.<id>}). */
    public String nameKey() { return "brewery.recipe." + id; }

    /** True for the Power beers. */
    public boolean isPower() { return category == Category.POWER; }

    /** True for the hidden Secret beers. */
    public boolean isSecret() { return category == Category.SECRET; }

    /** True when the brew grants a power instead of potion effects. */
    public boolean hasPower() { return power != null; }

    /** The canonical aroma combo of the base recipe. */
    public String combo() { return RecipeBook.combo(aromas); }

    /**
     * The drink's buff duration at the given quality. Per-recipe
     * {@code seconds}/{@code step-seconds} override the defaults.
     */
    public int seconds(int quality, int defaultSeconds, int defaultStep) {
        // Each override is chosen on its own, so a recipe may set seconds yet keep the default
        // step.
        return BrewRules.buffSeconds(quality,
                seconds != null ? seconds : defaultSeconds,
                stepSeconds != null ? stepSeconds : defaultStep);
    }

    /** The on-disk map form. */
    public Map<String, Object> toMap() {
        // A LinkedHashMap keeps the keys in the order they are put here, so every recipe is laid
        // out the same way.
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("category", category.id());
        m.put("aromas", new ArrayList<>(aromas));
        // Only the low 24 bits are written, as six upper-case hex digits: rgb 0xFF8000 gives
        // "#FF8000", and any bits above them are dropped.
        m.put("color", String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));
        m.put("liquid", liquid);
        // A power takes the place of effects: when one is set, the effects list is not written at
        // all, even if it is non-empty.
        if (power != null) {
            m.put("power", power.id());
        } else {
            List<String> written = new ArrayList<>();
            for (EffectSpec e : effects) written.add(e.written());
            m.put("effects", written);
        }
        // Optional numbers that are null are left out of the map rather than written as null.
        putIf(m, "seconds", seconds);
        putIf(m, "step-seconds", stepSeconds);
        putIf(m, "aroma-count", aromaCount);
        putIf(m, "ferment-minutes", fermentMinutes);
        putIf(m, "mugs", mugs);
        // Variants are written only when there are any, each as an ordered map of its sorted
        // aromas and its clamped ceiling.
        if (!variants.isEmpty()) {
            List<Object> written = new ArrayList<>();
            for (Variant v : variants) {
                Map<String, Object> vm = new LinkedHashMap<>();
                vm.put("aromas", new ArrayList<>(v.aromas()));
                vm.put("max-quality", v.maxQuality());
                written.add(vm);
            }
            m.put("variants", written);
        }
        return m;
    }

    private static void putIf(Map<String, Object> m, String key, Integer value) {
        if (value != null) m.put(key, value);
    }
}
