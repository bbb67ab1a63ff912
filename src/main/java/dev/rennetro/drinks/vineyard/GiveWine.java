/*
 * Times a give-hold that completes after durationMs unless it breaks first. The caller must keep
 * calling touch while the touch is detected and call tick each round with its own validity check.
 * tick is the only place the hold becomes DONE or CANCELLED from timing. cancel ends it at once,
 * and once the state leaves RUNNING it never changes again. inReach and gauge are stateless
 * helpers for the caller's checks and display.
 */
package dev.rennetro.drinks.vineyard;

/** Handing a bottle to another player: a hold that must be kept up for a
 *  while. Pure - the caller asks whether the hold is still valid and passes
 *  the answer in. */
public final class GiveWine {

  /** A 3-block reach, compared squared. */
  public static final double REACH_SQUARED = 3.0 * 3.0;
  /** How long a touch may go missing before the hold is cancelled. */
  public static final long GRACE_MS = 450L;
  public static final int LOOK_RANGE = 4;

  public enum State { RUNNING, DONE, CANCELLED }

  private final long start;
  private final long durationMs;
  private long lastTouch;
  private State state = State.RUNNING;

  public GiveWine(long now, long durationMs) {
    this.start = now;
    this.lastTouch = now;
    // Clamping to at least 1 ms keeps progress from dividing by zero.
    this.durationMs = Math.max(1, durationMs);
  }

  /** Keep the hold alive. */
  public void touch(long now) {
    // Touches after the hold has ended are ignored.
    if (state == State.RUNNING) lastTouch = now;
  }

  /** Re-check the hold. [stillOk] is whether the hold is still valid. Past
   *  the grace since the last touch, the hold is cancelled. Returns the state. */
  public State tick(long now, boolean stillOk) {
    if (state != State.RUNNING) return state;
    // Cancellation is checked before completion. With start 0, duration 2000 and a last touch at
    // 1500, a tick at 2000 is 500 ms past the touch, which exceeds the 450 ms grace, so the hold
    // is cancelled, not done.
    if (!stillOk || now - lastTouch > GRACE_MS) { state = State.CANCELLED; return state; }
    if (now - start >= durationMs) state = State.DONE;
    return state;
  }

  /** Cancel at once, with no grace. */
  public void cancel() {
    if (state == State.RUNNING) state = State.CANCELLED;
  }

  /** Fraction held, 0..1. */
  public double progress(long now) {
    // Progress depends only on elapsed time, not on state, so a cancelled hold still reports how
    // far it got.
    return Math.max(0.0, Math.min(1.0, (double) (now - start) / durationMs));
  }

  public State state() { return state; }

  /** Whether a squared distance is inside the hold's reach. */
  public static boolean inReach(boolean sameWorld, double distanceSquared) {
    return sameWorld && distanceSquared <= REACH_SQUARED;
  }

  /** A bar of [len] cells, filled to [fraction], plus the percentage. */
  public static String gauge(double fraction, int len) {
    double f = Math.max(0, Math.min(1, fraction));
    // Partial cells round down. A fraction of 0.46 over 10 cells gives 4 filled, 6 empty and "46
    // %".
    int full = (int) Math.floor(f * len);
    return "■".repeat(full) + "□".repeat(Math.max(0, len - full)) + " " + (int) Math.floor(f * 100) + " %";
  }
}
