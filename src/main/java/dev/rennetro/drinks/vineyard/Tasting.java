/*
 * Records one player's wine state as a value. The effect and its defect run on separate clocks, so
 * a defect can outlast or follow the effect. sip is the only transition: it takes the previous
 * state and returns a new Tasting along with the tier and durations that Sips computed. The other
 * methods read the state at a given time, and expiry is decided purely by comparing now with the
 * stored end times.
 */
package dev.rennetro.drinks.vineyard;

/** A player's wine state: which wine's effect is running, at which tier and
 *  strength and until when, and which wine's defect is running and until when.
 *  Pure. */
public record Tasting(WineKind kind, int tier, double strength, long until,
                      WineKind defectOf, long defectUntil) {

  /**
   * The empty state has no wine, tier 0 and a neutral strength of 1.0.
   */
  public static Tasting none() { return new Tasting(null, 0, 1.0, 0, null, 0); }

  /** Whether a wine's effect is still running. */
  public boolean running(long now) { return kind != null && now < until; }

  public WineKind active(long now) { return running(now) ? kind : null; }

  /** Whether a defect is still running, independent of the effect. */
  public boolean defectRunning(long now) { return defectOf != null && now < defectUntil; }

  public WineKind.Defect defect(long now) {
    return defectRunning(now) ? defectOf.defect() : null;
  }

  /** The effect at the current tier and strength. */
  public WineKind.Effect effect() {
    // With no wine a zero effect is returned rather than null. The tier is kept even after expiry,
    // so callers check running first.
    return kind == null ? new WineKind.Effect(0, 0) : kind.effect(tier, strength);
  }

  public long secondsLeft(long now) {
    // Adding 999 rounds up, so 1001 ms left shows as 2 seconds and the count never reads 0 while
    // running.
    return running(now) ? (until - now + 999) / 1000 : 0;
  }

  /** Neither effect nor defect running. */
  public boolean idle(long now) { return !running(now) && !defectRunning(now); }

  /** The outcome of a sip: the new state, the tier and durations, and whether
   *  another running wine was replaced. */
  public record Sip(Tasting after, int tier, int seconds, int defectSeconds, boolean replaced) {}

  /** Take a sip of [kind]. A running defect carries over unless the last sip
   *  starts a new one. */
  public static Sip sip(Tasting before, WineKind kind, Terroir terroir, int stars,
                        Vintage.Age age, boolean paired, boolean lastSip, long now, VineyardSettings s) {
    Tasting b = before == null ? none() : before;
    boolean running = b.running(now);
    // Only a running effect counts as the same wine, so an expired one restarts the tier at 1.
    boolean sameWine = running && b.kind == kind;
    int tier = Sips.tier(b.tier, running, sameWine, lastSip);
    int seconds = Sips.seconds(stars, terroir, age, Pairings.factor(paired, terroir), s);
    int defectSeconds = lastSip ? Sips.defectSeconds(seconds, terroir, age) : 0;

    // An expired defect is dropped rather than carried forward with a stale end time.
    WineKind defectOf = b.defectRunning(now) ? b.defectOf : null;
    long defectUntil = defectOf == null ? 0 : b.defectUntil;
    // A last sip that produces a defect overrides any carried one, with the new wine and a fresh
    // end time.
    if (defectSeconds > 0) { defectOf = kind; defectUntil = now + defectSeconds * 1000L; }

    // Strength comes from this sip's terroir and replaces the previous one.
    double strength = terroir == null ? 1.0 : terroir.strength();
    Tasting after = new Tasting(kind, tier, strength, now + seconds * 1000L, defectOf, defectUntil);
    // Replaced is true only when another wine was still running, not when the earlier effect had
    // already ended.
    boolean replaced = running && !sameWine; // a different wine was still running
    return new Sip(after, tier, seconds, defectSeconds, replaced);
  }
}
