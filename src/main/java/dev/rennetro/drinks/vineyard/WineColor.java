/*
 * Computes 0xRRGGBB colors for wines, grapes and terroir labels. A base color comes from a wine
 * kind or a grape constant and goes through nuanced. nuanced converts it to HSV with hsv, looks up
 * the terroir's four-number nuance, turns the hue toward a target by at most a fixed step, scales
 * saturation and value with a cap of 1, then converts back with rgb. A null terroir counts as
 * BLEND, which changes nothing beyond rounding. band is separate: a fixed label color per terroir
 * with no HSV work.
 */
package dev.rennetro.drinks.vineyard;

public final class WineColor {

    // ---------- nuance du terroir ----------

    /** Nuance du terroir sur la teinte d'origine : { cible de teinte (-1 = inchangée), portée de glissement (°), facteurs saturation, valeur }. */
    private static double[] nuance(Terroir t) {
        // Each array has exactly four entries, read by index in nuanced. A hue target of -1 skips
        // the hue shift, so only the two scale factors apply.
        return switch (t == null ? Terroir.BLEND : t) {
            case BLEND      -> new double[] {-1,      0,   1.00, 1.00};
            case CLASSIC    -> new double[] {-1,      0,   0.80, 0.86};
            case AMPLE      -> new double[] {-1,      0,   1.10, 0.68};
            case ROCKY      -> new double[] {-1,      0,   1.30, 1.15};
            case MINERAL    -> new double[] {220,     16,  0.60, 0.95};
            case SOLAR      -> new double[] { 40,     14,  1.15, 1.10};
            case CHALK      -> new double[] {-1,      0,   0.50, 1.22};
            case UNDERGROWTH -> new double[] { 30,    12,  0.75, 0.66};
            case GLACIER    -> new double[] {200,     14,  0.75, 1.12};
            case EMBER      -> new double[] { 10,     10,  1.25, 0.85};
        };
    }

    // ---------- le vin ----------

    /**
     * Couleur du vin : la couleur du type de vin (rouge par défaut), nuancée par le terroir.
     */
    public static int of(WineKind kind, Terroir terroir) {
        // A null kind falls back to RED's color before the nuance is applied.
        return nuanced((kind == null ? WineKind.RED : kind).color(), terroir);
    }

    // ---------- le raisin ----------

    /**
     * Couleur du raisin selon sa maturité : -1 s'il est encore vert (ou inconnu), sinon
     * la teinte du raisin sec, du blanc ou du rouge, nuancée par le terroir.
     */
    public static int grape(VineCycle.Maturity maturity, VineCycle.Variety variety, Terroir terroir) {
        // -1 is a sentinel for no color, not an RGB value, so callers must test for it before
        // drawing.
        if (maturity == null || maturity == VineCycle.Maturity.SOUR) {
            return -1;
        }
        // RAISIN maturity wins over the variety, and any variety other than WHITE uses the red
        // base.
        int base = maturity == VineCycle.Maturity.RAISIN ? GRAPE_RAISIN
                : variety == VineCycle.Variety.WHITE ? GRAPE_WHITE : GRAPE_RED;
        return nuanced(base, terroir);
    }

    /** Même couleur, à partir du stade de la vigne ; -1 sans stade. */
    public static int grape(VineCycle.Stage stage, VineCycle.Variety variety, Terroir terroir) {
        // Maps the stage to a maturity with VineCycle.harvest, so the same null and SOUR rule
        // still yields -1.
        return stage == null ? -1 : grape(VineCycle.harvest(stage), variety, terroir);
    }

    /** Teinte de base du raisin rouge. */
    public static final int GRAPE_RED = 0x8A4A78;
    /** Teinte de base du raisin blanc. */
    public static final int GRAPE_WHITE = 0xE6E08A;
    /** Teinte de base du raisin sec. */
    public static final int GRAPE_RAISIN = 0x8E5A2C;

    // ---------- nuance du terroir ----------

    /** Applique la nuance du terroir : glisse la teinte vers la cible, puis ajuste saturation et valeur. */
    public static int nuanced(int base, Terroir terroir) {
        double[] hsv = hsv(base);
        double[] n = nuance(terroir);
        double h = hsv[0];
        if (n[0] >= 0) {
            // Adding 540 before the modulo keeps the operand positive, and the result lies in
            // [-180, 180), the shortest signed turn. Example: MINERAL's target 220 from hue 300
            // gives (220 - 300 + 540) % 360 - 180 = -80.
            double d = (n[0] - h + 540) % 360 - 180;          // écart signé vers la cible, le plus court
            // The turn is clamped to n[1] degrees, so in the example -80 becomes -16 and the hue
            // becomes 284. Adding 360 first keeps a hue near 0 from going negative.
            h = (h + Math.max(-n[1], Math.min(n[1], d)) + 360) % 360;
        }
        return rgb(h, Math.min(1, hsv[1] * n[2]), Math.min(1, hsv[2] * n[3]));
    }

    /** Couleur d'identification d'un terroir. */
    public static int band(Terroir terroir) {
        return switch (terroir == null ? Terroir.BLEND : terroir) {
            case BLEND       -> 0x5A2A4A;
            case CLASSIC     -> 0x6A4A2A;
            case AMPLE       -> 0x9A5A3A;
            case ROCKY       -> 0x5A5A60;
            case MINERAL     -> 0x7A7A6A;
            case SOLAR       -> 0xC8A040;
            case CHALK       -> 0xD8D2C0;
            case UNDERGROWTH -> 0x4A6A2A;
            case GLACIER     -> 0x5A8AB0;
            case EMBER       -> 0x7A1A14;
        };
    }

    // ---------- HSV ----------

    static double[] hsv(int rgb) {
        double r = ((rgb >> 16) & 0xFF) / 255.0;
        double g = ((rgb >> 8) & 0xFF) / 255.0;
        double b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b));
        double min = Math.min(r, Math.min(g, b));
        double d = max - min;
        double h;
        // A gray, where max equals min, has no hue and gets 0.
        if (d == 0) h = 0;
        else if (max == r) h = 60 * (((g - b) / d) % 6);
        else if (max == g) h = 60 * ((b - r) / d + 2);
        else h = 60 * ((r - g) / d + 4);
        // Returns {hue in degrees, saturation 0..1, value 0..1}. Black gets saturation 0 so that
        // nothing is divided by zero.
        return new double[] {(h + 360) % 360, max == 0 ? 0 : d / max, max};
    }

    static int rgb(double h, double s, double v) {
        double c = v * s;
        double x = c * (1 - Math.abs(((h / 60) % 2) - 1));
        double m = v - c;
        double r, g, b;
        // Picks one of six 60-degree sectors. The modulo maps a hue of exactly 360 back to sector
        // 0.
        switch ((int) (h / 60) % 6) {
            case 0 -> { r = c; g = x; b = 0; }
            case 1 -> { r = x; g = c; b = 0; }
            case 2 -> { r = 0; g = c; b = x; }
            case 3 -> { r = 0; g = x; b = c; }
            case 4 -> { r = x; g = 0; b = c; }
            default -> { r = c; g = 0; b = x; }
        }
        // Rounding and then clamping keep each channel within 0..255 when floating error pushes a
        // channel slightly outside.
        int ri = (int) Math.round((r + m) * 255), gi = (int) Math.round((g + m) * 255), bi = (int) Math.round((b + m) * 255);
        return (clamp(ri) << 16) | (clamp(gi) << 8) | clamp(bi);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private WineColor() {
    }
}
