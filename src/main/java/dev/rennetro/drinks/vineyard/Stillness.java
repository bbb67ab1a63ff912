/*
 * Tracks whether a player has held a sneak in one spot for 1.5 seconds. update is fed each tick.
 * The first sneaking tick, or one that moved, stores the position as an anchor and restarts the
 * clock. Later ticks compare against that anchor, so slow drift accumulates until it passes the
 * tolerance.
 */
package dev.rennetro.drinks.vineyard;

/** Standing still while sneaking. Pure - the caller passes in whether the
 *  player is sneaking and where they are; this decides when the stillness has
 *  been held long enough. */
public final class Stillness {

  private long stillSince = -1;   // -1 = moving or not sneaking
  private String world; private double x, y, z;

  /** Feed a tick. Returns true while the player has stayed sneaking and still
   *  for at least 1.5 seconds. Unsneaking, a world change or moving more than
   *  [tolerance] blocks restarts the count. */
  public boolean update(boolean sneaking, String world, double x, double y, double z, long now) {
    // Releasing sneak clears the timer at once. The next sneaking tick then re-anchors.
    if (!sneaking) { stillSince = -1; return false; }
    double tolerance = WineRules.WHITE_STILL_EPSILON;
    boolean moved = stillSince < 0 || !world.equals(this.world) ||
        (x - this.x) * (x - this.x) + (y - this.y) * (y - this.y) + (z - this.z) * (z - this.z) > tolerance * tolerance;
    // A moved tick re-anchors at the new position and reports false, so the 1.5 s count runs from
    // here.
    if (moved) { stillSince = now; this.world = world; this.x = x; this.y = y; this.z = z; return false; }
    return now - stillSince >= WineRules.WHITE_STILL_MS; // 1.5s of being still & sneaking
  }

  public void reset() { stillSince = -1; }
}
