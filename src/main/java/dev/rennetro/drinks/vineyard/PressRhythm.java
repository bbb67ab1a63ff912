/*
 * Grades jumps on a press by their distance to a repeating beat and tallies the grades until the
 * run's jump count is used up. Callers feed the current tick to jump for each attempt and may poll
 * paused. When finished, score and juiceStars turn the tallies into 1 to 4 juice stars, and
 * wineStars adjusts them into wine stars for Pressing.
 */
package dev.rennetro.drinks.vineyard;

/** The press as a rhythm: a beat, and jumps graded by how close they land to
 *  it. Pure: the tick is passed in. */
public final class PressRhythm {

  public static final int PERFECT_TICKS = 1;   // within one tick of the beat
  public static final int GOOD_TICKS = 3;      // within three ticks of the beat
  public static final int MAX_STARS = 5;

  public enum Grade { PERFECT, GOOD, MISSED }

  private final long origin;   // a beat falls where (tick - origin) % beatTicks == 0
  private final int jumps;     // how many jumps the run has
  private final int pauseTicks; // how long without a jump counts as a pause

  private int perfect, good, missed;
  /** When the last jump fell; Long.MIN_VALUE before the first one. */
  private long lastJump = Long.MIN_VALUE;

  /**
   * Beat length, jump count and pause are all clamped to at least 1, which keeps the modulo and
   * the score division defined.
   */
  public PressRhythm(long origin, int beatTicks, int jumps, int pauseTicks) {
    this.origin = origin;
    this.beatTicks = Math.max(1, beatTicks);
    this.jumps = Math.max(1, jumps);
    this.pauseTicks = Math.max(1, pauseTicks);
  }

  private final int beatTicks;

  /** Built from the settings; the pause is converted from seconds to ticks. */
  public static PressRhythm of(long origin, VineyardSettings s) {
    // The pause setting is in seconds and is multiplied by 20 ticks per second.
    return new PressRhythm(origin, s.beatTicks(), s.pressJumps(), s.pressPauseSeconds() * 20);
  }

  /** Is [tick] exactly on a beat? */
  public boolean beatAt(long tick) {
    // floorMod keeps the result non-negative for ticks before the origin.
    return Math.floorMod(tick - origin, beatTicks) == 0;
  }

  /** How far the nearest beat is, in ticks, either side. 0 is dead on. */
  public int distance(long tick) {
    int d = Math.floorMod(tick - origin, beatTicks);
    // The nearest beat may lie behind or ahead. With a 10-tick beat and a tick 17 past the origin,
    // d is 7, so the distance is min(7, 3) = 3.
    return Math.min(d, beatTicks - d);
  }

  /** How a jump would be graded at this tick - the timing alone, without
   *  counting it. */
  public Grade grade(long tick) {
    int d = distance(tick);
    // With a beat of 2 or 3 ticks the distance can never exceed 1, so every jump grades PERFECT.
    if (d <= PERFECT_TICKS) return Grade.PERFECT;
    if (d <= GOOD_TICKS) return Grade.GOOD;
    return Grade.MISSED;
  }

  /** A jump attempted at this tick. Returns how it landed, or null once the
   *  press is over (more jumps do nothing). */
  public Grade jump(long tick) {
    if (finished()) return null;
    Grade g = grade(tick);
    switch (g) {
      case PERFECT -> perfect++;
      case GOOD -> good++;
      case MISSED -> missed++;
    }
    // Missed jumps also set lastJump, so any attempt, not only a good one, holds off a pause.
    lastJump = tick;
    return g;
  }

  /** Whether at least [pauseTicks] have passed since the last jump. False
   *  before the first jump. */
  public boolean paused(long tick) {
    return lastJump != Long.MIN_VALUE && tick - lastJump >= pauseTicks;
  }

  public int perfect() { return perfect; }
  public int good() { return good; }
  public int missed() { return missed; }
  public int done() { return perfect + good + missed; }
  public int jumps() { return jumps; }

  public boolean finished() { return done() >= jumps; }

  /** 1.0 = every jump perfect; a good counts half. */
  public double score() {
    // Dividing by the planned jump count means an unfinished run scores low. For 10 jumps with 6
    // perfect and 2 good, the score is (6 + 1) / 10 = 0.7.
    return (perfect + good / 2.0) / jumps;
  }

  /** The juice is scored 1..4 stars. */
  public int juiceStars() {
    return juiceStars(score());
  }

  public static int juiceStars(double score) {
    // The small epsilon lets a score such as 8/10 that lands a hair under 0.8 in floating point
    // still count for the higher tier. A score of 0.7 gives 3 stars.
    if (score >= 0.8 - 1e-9) return 4;
    if (score >= 0.5 - 1e-9) return 3;
    if (score >= 0.25 - 1e-9) return 2;
    return 1;
  }

  /** The wine's stars: the juice stars, one more for raisin wine, one less
   *  when at least half the grapes were sour, kept within 1..MAX_STARS. */
  public static int wineStars(int juiceStars, WineKind kind, int sourGrapes, int totalGrapes) {
    int s = juiceStars + (kind == WineKind.RAISIN ? 1 : 0);
    // Sour grapes cost a star when they are half or more: 3 sour of 6 triggers it, and 2 of 6 does
    // not.
    if (totalGrapes > 0 && sourGrapes * 2 >= totalGrapes) s -= 1; // half of it sour
    // Juice stars of 4 plus the raisin bonus would reach 5, which MAX_STARS allows. The floor of 1
    // stops the sour penalty going below one star.
    return Math.max(1, Math.min(MAX_STARS, s));
  }
}
