/*
 * Defines the six wines. Each has an id, a display color, primary values for each of four tiers,
 * optional secondary values, a defect with its strength, and default pairing material names.
 * effect turns a tier and a strength into an Effect pair, clamping the tier and capping some
 * values at 100. decide picks the wine made from a batch of pressed grapes, checking the terroir
 * majority before the grape counts.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** Les six vins : leurs effets gradués et leur défaut. */
public enum WineKind {

    /**
     * Arguments in order: id, color, primary per tier, secondary per tier or null, defect, defect
     * strength, then pairing material names.
     */
    RED("red", 0x7B1E2B,
            new double[] {20, 30, 40, 50},     // % de réduction du recul
            null,
            Defect.SLOWNESS, 8,
            "COOKED_BEEF", "COOKED_PORKCHOP", "COOKED_MUTTON"),

    WHITE("white", 0xE8D77A,
            new double[] {8, 12, 16, 24},      // rayon en blocs
            null,
            Defect.PARANOIA, 0,
            "COOKED_COD", "COOKED_SALMON"),

    ROSE("rose", 0xF29CB0,
            new double[] {5, 10, 15, 25},      // % de minerai en plus
            new double[] {1, 2, 3, 5},         // % d'émeraude
            Defect.HUNGER, 130,                // facteur de faim %
            "PUMPKIN_PIE"),

    ICE("ice", 0xA8D8F0,
            new double[] {3, 4, 5, 6},         // secondes de traîne
            new double[] {2, 3, 4, 7},         // secondes de gel
            Defect.NUMB_HANDS, 10,             // % de maladresse des mains nues
            "COOKIE"),

    RAISIN("raisin", 0xC8892A,
            new double[] {5, 8, 12, 15},       // % de vol de vie
            null,
            Defect.QUEASY, 50,                 // nausée gardée %
            "APPLE"),

    NETHER("nether", 0xB0281A,
            new double[] {2, 3, 4, 5},         // braises, secondes
            new double[] {25, 50, 75, 100},    // % de réduction du feu subi
            Defect.WET_BURN, 4,                // durée en secondes
            "COOKED_RABBIT", "RABBIT_STEW");

    /** Le défaut propre à chaque vin. */
    public enum Defect {
        SLOWNESS, PARANOIA, HUNGER, NUMB_HANDS, QUEASY, WET_BURN
    }

    /**
     * Every primary and secondary array has exactly this many entries, one per tier.
     */
    public static final int TIERS = 4;

    /** Les effets remontés à l'emploi, leur sens dépendant du vin. */
    public record Effect(double primary, double secondary) {}

    private final String id;
    private final int color;
    /** Primaire par palier (voir {@link #effect}), indexée de 0 à {@link #TIERS} moins un. */
    private final double[] primary;
    /**
     * Null for wines with no secondary effect, in which case effect reports 0.
     */
    private final double[] secondary;
    private final Defect defect;
    /** Force du défaut, en %. */
    private final int defectValue;
    private final List<String> defaultPairing;

    WineKind(String id, int color, double[] primary, double[] secondary,
             Defect defect, int defectValue, String... defaultPairing) {
        this.id = id;
        this.color = color;
        this.primary = primary;
        this.secondary = secondary;
        this.defect = defect;
        this.defectValue = defectValue;
        // List.of makes the pairing list immutable and rejects null names.
        this.defaultPairing = List.of(defaultPairing);
    }

    public String id() { return id; }
    public int color() { return color; }
    public Defect defect() { return defect; }
    public int defectValue() { return defectValue; }
    public List<String> defaultPairing() { return defaultPairing; }

    /** Vin rare : glace, raisin ou nether. */
    public boolean rare() {
        return this == ICE || this == RAISIN || this == NETHER;
    }

    /** Le vin par son {@link #id()}, ou nul. */
    public static WineKind byId(String id) {
        if (id == null) return null;
        // Matching ignores surrounding spaces and case, so " Red " finds RED. An unknown id gives
        // null rather than an exception.
        String wanted = id.trim().toLowerCase(Locale.ROOT);
        for (WineKind k : values()) {
            if (k.id.equals(wanted)) return k;
        }
        return null;
    }

    /**
     * L'effet du palier (borné de 1 à {@link #TIERS}), à force normale.
     */
    public Effect effect(int tier) {
        return effect(tier, 1.0);
    }

    /**
     * Même effet, multiplié par {@code strength} : rouge, raisin et rosé plafonnent le
     * primaire à 100, rosé et nether le secondaire.
     */
    public Effect effect(int tier, double strength) {
        // The tier is clamped to 1..4 before it becomes an index, so an out-of-range tier uses the
        // nearest one. Example: RED at tier 9 with strength 3 gives index 3 and 50 * 3 = 150,
        // which the next lines cap to 100.
        int i = Math.max(1, Math.min(TIERS, tier)) - 1;
        double p = primary[i] * strength;
        double s = secondary == null ? 0 : secondary[i] * strength;
        // Only an upper cap is applied, so a negative strength yields negative values.
        if (this == RED || this == RAISIN || this == ROSE) p = Math.min(100, p);
        if (this == ROSE || this == NETHER) s = Math.min(100, s);
        return new Effect(p, s);
    }

    /** Un grain pressé : son cépage, sa maturité et son terroir. */
    public record Grape(VineCycle.Variety variety, VineCycle.Maturity maturity, Terroir terroir) {}

    /**
     * Le vin de la cuvée, nul sans grains. Un terroir majoritaire de braise donne le
     * nether, de glacier la glace ; sinon trois quarts de raisins secs donnent le vin de
     * raisin, au moins un quart de chaque cépage le rosé, et à défaut le cépage dominant.
     */
    public static WineKind decide(Collection<Grape> grapes) {
        // Empty input gives null, which callers must handle.
        if (grapes.isEmpty()) return null;
        List<Terroir> terroirs = new ArrayList<>();
        int raisins = 0, red = 0, white = 0;
        for (Grape g : grapes) {
            terroirs.add(g.terroir());
            if (g.maturity() == VineCycle.Maturity.RAISIN) raisins++;
            // Any variety other than RED is counted as white.
            if (g.variety() == VineCycle.Variety.RED) red++;
            else white++;
        }
        int total = grapes.size();

        // Terroir is checked first, so an EMBER or GLACIER majority wins even over a batch of
        // raisins.
        Terroir major = Terroir.majority(terroirs);
        if (major == Terroir.EMBER) return NETHER;
        if (major == Terroir.GLACIER) return ICE;

        // Integer cross-multiplication avoids fractions. Example: 6 raisins out of 8 gives 24 >=
        // 24, so RAISIN.
        if (raisins * 4 >= total * 3) return RAISIN;
        // Example: 2 red and 6 white out of 8 gives 8 >= 8 and 24 >= 8, so ROSE.
        if (red * 4 >= total && white * 4 >= total) return ROSE;
        // A tie between red and white goes to RED.
        return red >= white ? RED : WHITE;
    }
}
