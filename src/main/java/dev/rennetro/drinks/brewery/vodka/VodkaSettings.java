/*
 * Holds the vodka tuning values in an immutable record whose compact constructor clamps every
 * field, so the rest of the code can rely on those ranges. read builds an instance from a
 * key/default lookup over brewery.vodka.* keys, and fromMap flattens a nested configuration
 * section into that lookup. defaults supplies the fallback for every key. Per-variant effect
 * durations live in a map filled for every catalogue id.
 */
package dev.rennetro.drinks.brewery.vodka;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * Les réglages de la vodka : la chaudière, la durée d'effet par variante, la bouteille,
 * le cadeau et le combat. POJO pur — les bornes sont appliquées à la construction,
 * valeurs hasardeuses comprises.
 */
public record VodkaSettings(
        int heatSeconds,
        int shakes,
        int potatoesPerBottle,
        int maxPotatoes,
        int shotsPerBottle,
        int drunkPerShot,
        int natureDrunkPerShot,
        int giveCooldownSeconds,
        int combatTagSeconds,
        Map<String, Integer> effects,
        int maxStackSeconds
) {

    public static final String PREFIX = "brewery.vodka.";
    public static final String HEAT = "heat-seconds";
    public static final String SHAKES = "shakes";
    public static final String POTATOES_PER_BOTTLE = "potatoes-per-bottle";
    public static final String MAX_POTATOES = "max-potatoes";
    public static final String SHOTS = "shots-per-bottle";
    public static final String DRUNK = "drunk-per-shot";
    public static final String NATURE_DRUNK = "nature-drunk-per-shot";
    public static final String GIVE_COOLDOWN = "give-cooldown-seconds";
    public static final String COMBAT_TAG = "combat-tag-seconds";
    public static final String EFFECT = "effect-seconds";
    public static final String MAX_STACK = "max-stack-seconds";
    public static final String ENABLED = "enabled";
    public static final String LABEL_STYLE = "label-style";

    /**
     * Order matters: potatoesPerBottle is clamped before maxPotatoes, whose lower bound it sets,
     * so a full batch can always produce at least one bottle.
     */
    public VodkaSettings {
        heatSeconds = clamp(heatSeconds, 1, 3600);
        shakes = clamp(shakes, 1, 100);
        potatoesPerBottle = clamp(potatoesPerBottle, 1, 64);
        maxPotatoes = clamp(maxPotatoes, potatoesPerBottle, 576);
        shotsPerBottle = clamp(shotsPerBottle, 1, 64);
        drunkPerShot = clamp(drunkPerShot, 0, 20);
        natureDrunkPerShot = clamp(natureDrunkPerShot, 0, 20);
        giveCooldownSeconds = clamp(giveCooldownSeconds, 0, 600);
        combatTagSeconds = clamp(combatTagSeconds, 0, 600);
        // effects is rebuilt from the catalogue. Ids missing from the input take the recipe
        // default, unknown ids are dropped, every value lands in 5 to 600, and Map.copyOf makes
        // the result unmodifiable.
        Map<String, Integer> e = new HashMap<>();
        for (VodkaRecipes.Vodka v : VodkaRecipes.ALL) {
            Integer s = effects == null ? null : effects.get(v.id());
            e.put(v.id(), clamp((s == null ? v.defaultEffectSeconds() : s), 5, 600));
        }
        effects = Map.copyOf(e);
        maxStackSeconds = clamp(maxStackSeconds, 5, 900);
    }

    /**
     * Les réglages par défaut.
     */
    public static VodkaSettings defaults() {
        // Arguments follow the record order, and the empty effects map sends every variant to its
        // catalogue default.
        return new VodkaSettings(60, 10, 3, 9, 6, 2, 4, 3, 10, Map.of(), 180);
    }

    /**
     * Durée d'effet d'une variante (secondes), après bornage ; 0 si la variante est inconnue.
     */
    public int effectSeconds(String vodkaId) {
        Integer s = effects.get(vodkaId);
        // The constructor fills every catalogue id, so 0 appears only for an id outside the
        // catalogue.
        return s == null ? 0 : s;
    }

    /**
     * Lit les réglages via une source de configuration (clés {@code brewery.vodka.*}).
     */
    public static VodkaSettings read(BiFunction<String, Integer, Integer> ints) {
        // Each key is looked up with the matching default as its fallback, for example
        // brewery.vodka.heat-seconds with 60; the constructor then clamps whatever comes back.
        VodkaSettings d = defaults();
        Map<String, Integer> e = new HashMap<>();
        for (VodkaRecipes.Vodka v : VodkaRecipes.ALL) {
            e.put(v.id(), ints.apply(PREFIX + EFFECT + "." + v.id(), v.defaultEffectSeconds()));
        }
        return new VodkaSettings(
                ints.apply(PREFIX + HEAT, d.heatSeconds()),
                ints.apply(PREFIX + SHAKES, d.shakes()),
                ints.apply(PREFIX + POTATOES_PER_BOTTLE, d.potatoesPerBottle()),
                ints.apply(PREFIX + MAX_POTATOES, d.maxPotatoes()),
                ints.apply(PREFIX + SHOTS, d.shotsPerBottle()),
                ints.apply(PREFIX + DRUNK, d.drunkPerShot()),
                ints.apply(PREFIX + NATURE_DRUNK, d.natureDrunkPerShot()),
                ints.apply(PREFIX + GIVE_COOLDOWN, d.giveCooldownSeconds()),
                ints.apply(PREFIX + COMBAT_TAG, d.combatTagSeconds()),
                e,
                ints.apply(PREFIX + MAX_STACK, d.maxStackSeconds())
        );
    }

    /**
     * Aplatit une section de configuration en clés {@code brewery.vodka.*} — les durées
     * d'effet imbriquées deviennent {@code brewery.vodka.effect-seconds.<id>}, les valeurs
     * non entières sont ignorées — puis relaie à {@link #read read}.
     */
    public static VodkaSettings fromMap(Map<String, ?> section) {
        if (section == null) {
            return defaults();
        }
        Map<String, Integer> flat = new HashMap<>();
        for (Map.Entry<String, ?> en : section.entrySet()) {
            // Only the effect-seconds entry is treated as nested, and its entries become
            // brewery.vodka.effect-seconds.<id>. An effect-seconds value that is not a map falls
            // into the flat branch instead.
            if (EFFECT.equals(en.getKey()) && en.getValue() instanceof Map<?, ?> m) {
                for (Map.Entry<?, ?> eff : m.entrySet()) {
                    Integer n = toInt(eff.getValue());
                    if (n != null) {
                        flat.put(PREFIX + EFFECT + "." + eff.getKey(), n);
                    }
                }
            } else {
                // Values that are neither numbers nor parseable strings are skipped, so the
                // default passed by read applies instead.
                Integer n = toInt(en.getValue());
                if (n != null) {
                    flat.put(PREFIX + en.getKey(), n);
                }
            }
        }
        // Keys absent from the flattened map fall back to the defaults that read passes in.
        return read((key, def) -> flat.getOrDefault(key, def));
    }

    private static Integer toInt(Object o) {
        // Unlike VodkaPot's intOf, failure yields null rather than 0, which lets fromMap tell a
        // missing value from a real zero.
        if (o instanceof Number n) {
            return n.intValue();
        }
        if (o instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
}
