/*
 * Rules for one sip from a bottle: which effect tier it reaches, how long the effect and any
 * defect last, the cooldown between sips, whether a sip is used up, and the item damage that shows
 * what is left. Tasting.sip combines tier, seconds and defectSeconds, while callers use ready,
 * consumes, left and wear around it.
 */
package dev.rennetro.drinks.vineyard;

/** The drinking of a bottle: four sips. Pure. */
public final class Sips {
  private Sips() {}

  public static final int PER_BOTTLE = 4;

  /** Which tier the next sip sits on. It climbs only while the same wine is
   *  still running; the last sip always sits on tier 4. */
  public static int tier(int previousTier, boolean effectRunning, boolean sameWine, boolean lastSip) {
    // The last sip jumps straight to tier 4 even when nothing is running.
    if (lastSip) return WineKind.TIERS;
    // The tier climbs one step per sip of the same running wine, up to 4. Otherwise it restarts at
    // 1.
    if (effectRunning && sameWine && previousTier > 0) return Math.min(WineKind.TIERS, previousTier + 1);
    return 1;
  }

  /** How long this sip's effect lasts: the stars' duration times the terroir,
   *  age and pairing factors, clamped to 1..maxEffectSeconds. */
  public static int seconds(int stars, Terroir terroir, Vintage.Age age, double pairingFactor,
                            VineyardSettings s) {
    double t = terroir == null ? 1.0 : terroir.durationFactor();
    double a = age == null ? 1.0 : age.durationFactor();
    // A pairing factor below 1 is raised to 1, so pairing can only lengthen. With 60 s base,
    // terroir 1.2, age 1.0 and pairing 1.5, the raw value is 108.
    long raw = Math.round(s.secondsAt(stars) * t * a * Math.max(1.0, pairingFactor));
    return (int) Math.max(1, Math.min(s.maxEffectSeconds(), raw));
  }

  /** The defect after the last sip: the effect duration divided by the age
   *  and terroir divisors; an age divisor of 0 means no defect. */
  public static int defectSeconds(int effectSeconds, Terroir terroir, Vintage.Age age) {
    int ad = age == null ? 1 : age.defectDivisor();
    if (ad == 0) return 0;
    int td = terroir == null ? 1 : terroir.defectDivisor();
    // Integer division rounds down. An effect of 108 s with divisors 2 and 3 leaves an 18 s
    // defect.
    return Math.max(0, effectSeconds / (ad * td));
  }

  /** May the player sip again? True before any sip or once the cooldown is over. */
  public static boolean ready(long lastSipAtMs, long now, VineyardSettings s) {
    // A negative last-sip time means there has been no sip yet.
    return lastSipAtMs < 0 || now - lastSipAtMs >= s.sipCooldownSeconds() * 1000L;
  }

  /** How long until the next sip is allowed. */
  public static long waitMs(long lastSipAtMs, long now, VineyardSettings s) {
    if (lastSipAtMs < 0) return 0;
    return Math.max(0, s.sipCooldownSeconds() * 1000L - (now - lastSipAtMs));
  }

  /** A sip is consumed, except that CHALK saves it one time in five. */
  public static boolean consumes(Terroir terroir, java.util.Random rng) {
    // rng is only drawn from for CHALK. Values 0 to 19 out of 100 save the sip, so 80% of CHALK
    // sips are consumed.
    return terroir != Terroir.CHALK || rng.nextInt(100) >= Terroir.CHALK_FREE_SIP_PERCENT;
  }

  /** Sips left after a sip: 0..4. */
  public static int left(int sipsBefore, boolean consumed) {
    // The input is clamped to 0..4 first, so an out-of-range count cannot leave more than a full
    // bottle.
    int b = Math.max(0, Math.min(PER_BOTTLE, sipsBefore));
    return consumed ? Math.max(0, b - 1) : b;
  }

  /** Item damage that shows the sips left: a full bottle is undamaged. */
  public record Wear(int maxDamage, int damage) {}

  public static Wear wear(int sipsLeft) {
    // Sips left are treated as at least 1, so damage ranges from 0 when full to 3. For example, 2
    // sips left gives damage 2.
    int left = Math.max(1, Math.min(PER_BOTTLE, sipsLeft));
    return new Wear(PER_BOTTLE, PER_BOTTLE - left);
  }
}
