/* Stand-in for the Paper API: an RGB colour. */
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color GRAY = fromRGB(0x808080);
    /**
     * Bukkit's Color has no DARK_GRAY, GOLD or LIGHT_PURPLE constant; they exist only in this
     * stub.
     */
    public static final Color DARK_GRAY = fromRGB(0x404040);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);
    public static final Color GOLD = fromRGB(0xFFD700);
    public static final Color LIGHT_PURPLE = fromRGB(0xFF55FF);

    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /**
     * Bits above the low 24 are masked off here, whereas Bukkit's fromRGB throws
     * IllegalArgumentException.
     */
    public static Color fromRGB(int rgb) {
        return new Color(0xFF000000 | (rgb & 0xFFFFFF));
    }

    /**
     * Each part is masked to eight bits, so 256 becomes 0; Bukkit throws for values outside 0 to
     * 255.
     */
    public static Color fromRGB(int r, int g, int b) {
        return fromRGB((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public static Color fromARGB(int a, int r, int g, int b) {
        return new Color((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
    }

    public int getAlpha() { return argb >>> 24; }
    public int getRed() { return argb >> 16 & 0xFF; }
    public int getGreen() { return argb >> 8 & 0xFF; }
    public int getBlue() { return argb & 0xFF; }
    @Override public boolean equals(Object o) { return o instanceof Color c && c.argb == argb; }
    @Override public int hashCode() { return argb; }
    @Override public String toString() { return String.format("#%08X", argb); }
}
