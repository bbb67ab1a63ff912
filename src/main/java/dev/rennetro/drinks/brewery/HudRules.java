/*
 * The pure layout rules of the brew HUD: which side the panel sits on, trimming the timer list to
 * its line limit, the header, time and bullet-line text, the pixel width of that text in the
 * default font, and the padding that puts a centred bossbar title on its anchor. A bossbar title
 * is centred on the screen, so text on the left side gets spacers after it and text on the right
 * gets them before, together twice the offset (pixels from the screen centre to the panel edge).
 * Spacers are glyphs of the pack font tavernvine:brew_hud: U+E300 + n advances 2^n pixels
 * (n = 0..10, "space" provider), and the pack must define them so.
 */
package dev.rennetro.drinks.brewery;

import java.util.List;
import java.util.Locale;

/**
 * Layout helpers for the brew HUD.
 */
final class HudRules {

    private HudRules() {}

    /** The first spacer glyph, one pixel wide; each next one is twice as wide. */
    private static final char SPACER = '\ue300';
    /** Pixels from a side panel's outer edge to the screen edge, used by autoOffset. */
    private static final int MARGIN = 40;
    /**
     * Glyph advances of the default font, the 1 px gap included, by index; other glyphs count 6
     * (@ counts 7).
     */
    private static final String[] NARROW = {"", "", "!',.:;i|", "`l", " \"I[]t", "()<>fk{}"};

    enum Side {
        LEFT, CENTER, RIGHT;

        String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** The side by its id, case and spaces ignored; null when unknown. */
        static Side parse(String s) {
            if (s == null) return null;
            for (Side side : values()) if (side.id().equals(s.trim().toLowerCase(Locale.ROOT))) return side;
            return null;
        }
    }

    /** One timer: what it is (for colouring), its name and the seconds left. */
    record Entry(String key, String name, int secondsLeft) {}

    /** The entries shown, and how many more did not fit. */
    record Lines(List<Entry> shown, int more) {}

    /** Spacer pixels before and after a title's text. */
    record Pad(int before, int after) {}

    static Lines lines(List<Entry> entries, int max) {
        int n = Math.max(0, Math.min(max, entries.size()));
        return new Lines(List.copyOf(entries.subList(0, n)), entries.size() - n);
    }

    /** The header text with {count} filled by the number of timers. */
    static String header(String header, int brewCount) {
        return header.replace("{count}", Integer.toString(brewCount));
    }

    /** {@code m:ss}; negative counts as 0. */
    static String time(int seconds) {
        int s = Math.max(0, seconds);
        return s / 60 + ":" + String.format(Locale.ROOT, "%02d", s % 60);
    }

    /** The plain text of a timer bar as BrewHud draws it. */
    static String bulletLine(Entry e) {
        return "• " + e.name() + "  " + time(e.secondsLeft());
    }

    /** Pixel width of plain text in the default font (no bold). */
    static int width(String text) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int advance = c == '@' ? 7 : 6;
            for (int n = 2; n < NARROW.length; n++) if (NARROW[n].indexOf(c) >= 0) advance = n;
            w += advance;
        }
        return w;
    }

    /** Padding that puts text of this width against its anchor; none when centred or too wide. */
    static Pad pad(int width, int offset, Side side) {
        int room = Math.max(0, 2 * offset - width);
        return switch (side) {
            case LEFT -> new Pad(0, room);
            case RIGHT -> new Pad(room, 0);
            case CENTER -> new Pad(0, 0);
        };
    }

    /** Spacer glyphs worth px pixels, widest first. */
    static String spacer(int px) {
        StringBuilder out = new StringBuilder();
        for (; px >= 1024; px -= 1024) out.append((char) (SPACER + 10));
        for (int n = 9; n >= 0; n--) if (px > 0 && (px & (1 << n)) != 0) out.append((char) (SPACER + n));
        return out.toString();
    }

    /**
     * The offset that brings a side panel to MARGIN pixels from the screen edge at this GUI scale
     * (held to 1..maxScale); 1920 px at scale 4 gives 200, the default offset.
     */
    static int autoOffset(int guiScale, int screenWidth, int maxScale) {
        int scale = Math.max(1, Math.min(maxScale, guiScale));
        return Math.max(0, screenWidth / (2 * scale) - MARGIN);
    }

    /** The journal's side when it has one, else the base side. */
    static Side sideFor(Side journalSide, Side base) {
        return journalSide != null ? journalSide : base;
    }
}
