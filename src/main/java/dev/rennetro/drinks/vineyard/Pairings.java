/*
 * Decides whether a food matches a wine's liked foods, whether the bite is recent enough to count,
 * and what duration multiplier results. paired combines the time window with pairs, and factor
 * turns the outcome into the multiplier used for effect duration.
 */
package dev.rennetro.drinks.vineyard;

/** Food and drink against each other. Pure. */
public final class Pairings {
  private Pairings() {}

  /** Does this wine pair with the food, according to the settings? Names are
   *  compared trimmed and case-insensitively. */
  public static boolean pairs(WineKind kind, String food, VineyardSettings s) {
    if (kind == null || food == null) return false;
    String eaten = food.trim().toUpperCase(java.util.Locale.ROOT);
    // Each configured name is trimmed and upper-cased too, so stray spaces or case in the settings
    // still match.
    for (String liked : s.pairing(kind)) {
      if (liked.trim().toUpperCase(java.util.Locale.ROOT).equals(eaten)) return true;
    }
    return false;
  }

  /** Is the drink paired right now? True while the pairing window since the
   *  bite is open; false for no bite or a bite stamped in the future. */
  public static boolean paired(WineKind kind, String food, long eatenAt, long now, VineyardSettings s) {
    // A negative eatenAt means no bite. The window is inclusive in milliseconds: with 30 seconds
    // and a bite at 1000, now 31000 is still paired and 31001 is not.
    if (eatenAt < 0 || now < eatenAt || now - eatenAt > s.pairingSeconds() * 1000L) return false;
    return pairs(kind, food, s);
  }

  /** The duration factor a pairing gives: 1.0 when unpaired, the terroir's
   *  factor when paired, and 1.5 when paired without a terroir. */
  public static double factor(boolean paired, Terroir terroir) {
    if (!paired) return 1.0;
    return terroir == null ? 1.5 : terroir.pairingFactor();
  }
}
