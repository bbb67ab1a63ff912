/*
 * Prices a bottle from its kind, star count, age and sips left. The full price is the base,
 * doubled for rare wines, times the stars and the age factor; it is then prorated over four sips
 * and rounded up.
 */
package dev.rennetro.drinks.vineyard;

/**
 * Le prix d'une bouteille : base du vin (double pour un vin rare), fois les étoiles,
 * fois le facteur d'âge, au prorata des gorgées restantes.
 */
public final class WinePrice {

    /** Base des vins courants. */
    public static final int ORDINARY_BASE = 1;

    /** Base des vins rares (glace, raisin, nether). */
    public static final int RARE_BASE = 2;

    /** La base du prix selon le vin. */
    public static int base(WineKind kind) {
        return kind.rare() ? RARE_BASE : ORDINARY_BASE;
    }

    /** Le multiplicateur du vieillissement. */
    public static double vintageFactor(Vintage.Age age) {
        // A missing age is priced like NEW.
        if (age == null) return 1.0;
        return switch (age) {
            case NEW -> 1.0;
            case YOUNG -> 1.25;
            case GOOD -> 1.5;
            case GREAT -> 2.0;
        };
    }

    /** Le prix de la bouteille entière (à quatre gorgées). */
    public static int price(WineKind kind, int stars, Vintage.Age age) {
        return price(kind, stars, age, Sips.PER_BOTTLE);
    }

    /**
     * Le prix au remplissage partiel : le plein au prorata des gorgées restantes.
     */
    public static int price(WineKind kind, int stars, Vintage.Age age, int sipsLeft) {
        // Stars are clamped to 1..5 and sips to 0..4, so only an empty bottle can price at 0.
        int s = Math.max(1, Math.min(PressRhythm.MAX_STARS, stars));
        double full = base(kind) * s * vintageFactor(age);
        int left = Math.max(0, Math.min(Sips.PER_BOTTLE, sipsLeft));
        // Example: a rare wine with 3 stars, GREAT age and 3 sips gives 2 * 3 * 2.0 = 12 full and
        // 9 for the rest. The 1e-9 stops an exact product from rounding up on floating error.
        if (left == 0) return 0;
        // Jamais moins d'une unité tant qu'il reste du vin.
        return Math.max(1, (int) Math.ceil(full * left / Sips.PER_BOTTLE - 1e-9));
    }

    private WinePrice() {}
}
