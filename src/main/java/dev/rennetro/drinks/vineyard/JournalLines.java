/*
 * Builds journal text from a wine kind and the settings: effect values per tier, durations per
 * star count, the soil a wine requires and a lang key. Numbers are formatted with the root locale,
 * so the output does not vary with the server's locale.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lines for the journal page, built from the wine tables and settings. Pure. */
public final class JournalLines {
  private JournalLines() {}

  /** Four tiers - primary, or primary/secondary, dot-joined. */
  public static String tiers(WineKind kind) {
    List<String> out = new ArrayList<>();
    for (int t = 1; t <= WineKind.TIERS; t++) {
      WineKind.Effect e = kind.effect(t);
      // A secondary of exactly 0 is treated as absent, so only the primary is shown.
      out.add(e.secondary() == 0 ? num(e.primary())
          : num(e.primary()) + "/" + num(e.secondary()));
    }
    return String.join(" · ", out);
  }

  /** Effect duration for one to five stars, as m:ss, dot-joined. */
  public static String durations(VineyardSettings s) {
    List<String> out = new ArrayList<>();
    for (int stars = 1; stars <= PressRhythm.MAX_STARS; stars++) {
      int sec = s.secondsAt(stars);
      // Seconds become minutes and zero-padded seconds, for example 75 becomes "1:15".
      out.add("★".repeat(stars) + " " + String.format(Locale.ROOT, "%d:%02d", sec / 60, sec % 60));
    }
    return String.join(" · ", out);
  }

  /** The soil a wine needs, or null if it needs none in particular. */
  public static Terroir soil(WineKind kind) {
    return switch (kind) {
      case NETHER -> Terroir.EMBER;
      case ICE -> Terroir.GLACIER;
      default -> null;
    };
  }

  /** The lang key of a wine's making line. */
  public static String makeKey(WineKind kind) {
    return "vineyard.journal.wine-make-" + kind.id();
  }

  private static String num(double v) {
    // Whole values print without decimals ("2" rather than "2.0"). Anything else gets one decimal,
    // such as "2.5".
    return v == Math.rint(v) ? Long.toString((long) v) : String.format(Locale.ROOT, "%.1f", v);
  }
}
