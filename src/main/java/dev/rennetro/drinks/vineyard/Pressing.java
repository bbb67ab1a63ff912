/*
 * Takes grapes from harvest to vat to bottle. press decides the wine kind, terroir, stars and
 * vintage from the grapes and sets a ready time from the fermentation setting. The Vat record is
 * replaced rather than changed: finished and bottleTaken return new copies. bottle makes a full,
 * unaged Bottle from a vat. The helpers map a kind to a block name and stars to label text.
 */
package dev.rennetro.drinks.vineyard;

import java.util.ArrayList;
import java.util.List;

/** From grapes to bottle: the press fills a vat, the vat ferments until a
 *  time, and the vat is bottled. Pure. */
public final class Pressing {
  private Pressing() {}

  /** A fermenting vat. Immutable. */
  public record Vat(WineKind kind, Terroir terroir, int stars, long vintage,
                    int bottles, long readyAt, String vintner) {
    public boolean ready(long now) { return now >= readyAt; }
    public long msLeft(long now) { return Math.max(0, readyAt - now); }
    public boolean empty() { return bottles <= 0; }

    /** The same vat, ready no later than [now]. */
    public Vat finished(long now) {
      // Math.min means finishing can only bring the ready time forward, never push it later.
      return new Vat(kind, terroir, stars, vintage, bottles, Math.min(readyAt, now), vintner);
    }

    public Vat bottleTaken() {
      // The bottle count stops at 0, so taking from an empty vat leaves it empty.
      return new Vat(kind, terroir, stars, vintage, Math.max(0, bottles - 1), readyAt, vintner);
    }
  }

  /** A bottle off the vat. */
  public record Bottle(WineKind kind, Terroir terroir, int stars, long vintage,
                       int sips, String vintner, long aged, WineKind.Defect defect) {}

  /** Press grapes into a vat. Null if there are no grapes. */
  public static Vat press(java.util.List<Grapes.Grape> grapes, int juiceStars, long now,
                          String vintner, VineyardSettings s) {
    // Null or empty input yields no vat.
    if (grapes == null || grapes.isEmpty()) return null;
    List<WineKind.Grape> forWine = new ArrayList<>(grapes.size());
    List<Terroir> terroirs = new ArrayList<>(grapes.size());
    List<Long> dates = new ArrayList<>(grapes.size());
    int sour = 0;
    for (Grapes.Grape g : grapes) {
      forWine.add(g.forWine());
      terroirs.add(g.terroir());
      dates.add(g.harvested());
      if (g.maturity() == VineCycle.Maturity.SOUR) sour++;
    }
    WineKind kind = WineKind.decide(forWine);
    // Stars combine the caller's juice stars with the raisin bonus and the sour penalty, counted
    // over all grapes.
    int stars = PressRhythm.wineStars(juiceStars, kind, sour, grapes.size());
    return new Vat(kind, Terroir.majority(terroirs), stars, Vintage.vintage(dates),
        s.bottles(grapes.size()), now + (long) s.fermentMinutes() * 60_000L, vintner);
  }

  /** One full, unaged bottle from a vat. */
  public static Bottle bottle(Vat vat) {
    return new Bottle(vat.kind(), vat.terroir(), vat.stars(), vat.vintage(),
        Sips.PER_BOTTLE, vat.vintner(), 0, vat.kind().defect());
  }

  /** The block material that shows a wine's colour. */
  public static String surface(WineKind kind) {
    // Kinds missing from the map get null.
    return SURFACES.get(kind);
  }

  private static final java.util.Map<WineKind, String> SURFACES = java.util.Map.of(
      WineKind.RED, "RED_CONCRETE", WineKind.WHITE, "YELLOW_CONCRETE",
      WineKind.ROSE, "PINK_CONCRETE", WineKind.ICE, "LIGHT_BLUE_CONCRETE",
      WineKind.RAISIN, "ORANGE_CONCRETE", WineKind.NETHER, "NETHER_WART_BLOCK");

  /** Stars as read on the label. */
  public static String stars(int stars) {
    int n = Math.max(1, Math.min(PressRhythm.MAX_STARS, stars));
    // Out-of-range stars are clamped first, so 3 gives three filled and two empty stars, and 0
    // shows as one.
    return "★".repeat(n) + "☆".repeat(PressRhythm.MAX_STARS - n);
  }
}
