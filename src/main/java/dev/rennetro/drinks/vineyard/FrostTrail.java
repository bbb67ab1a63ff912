/*
 * Keeps a short-lived trail of block-centred points behind a moving position. The clock and
 * coordinates are supplied by the caller. step adds a point only when the walker enters a new
 * block, and it trims the deque to the newest 40. Expiry happens only through melt, which step
 * also calls first. touches and bounds read the live points, so a caller should melt before
 * querying if time has passed without a step. The last-block fields are shared state that suppress
 * duplicate points while standing in one block.
 */
package dev.rennetro.drinks.vineyard;

/** A trail of points left behind a walker, each melting after a while. Pure -
 *  the clock and the position are passed in. */
public final class FrostTrail {

  public record Point(String world, double x, double y, double z, long until) {}

  private final java.util.Deque<Point> points = new java.util.ArrayDeque<>();
  private String lastWorld;
  /**
   * Integer.MIN_VALUE as the last block means the first step never matches it, so that step always
   * lays a point.
   */
  private int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE, lastZ = Integer.MIN_VALUE;

  /** Record a step. Returns whether anything new was laid. A new point only
   *  where the block changed. */
  public boolean step(String world, double x, double y, double z, long now, long lastsMs) {
    // Expired points are cleared before anything else, so the size cap below counts only live
    // points.
    melt(now);
    int bx = (int) Math.floor(x), by = (int) Math.floor(y), bz = (int) Math.floor(z);
    if (bx == lastX && by == lastY && bz == lastZ && world.equals(lastWorld)) return false;
    // The block is remembered even when lastsMs is not positive. Standing still afterwards then
    // lays nothing, while a new block still takes a new lasting value.
    lastWorld = world; lastX = bx; lastY = by; lastZ = bz;
    if (lastsMs <= 0) return false;
    // x and z are snapped to the block centre, while y keeps the walker's exact height.
    points.addLast(new Point(world, bx + 0.5, y, bz + 0.5, now + lastsMs));
    while (points.size() > WineRules.ICE_MAX_POINTS) points.removeFirst(); // keep only the newest 40
    return true;
  }

  /** Drop everything that has slipped past its time. */
  public void melt(long now) {
    points.removeIf(p -> p.until() <= now);
  }

  /**
   * A copy is handed out, so callers can iterate without being affected by later steps or melting.
   */
  public java.util.List<Point> points() { return new java.util.ArrayList<>(points); }

  public boolean isEmpty() { return points.isEmpty(); }

  /**
   * Clearing lastWorld is enough to force the next step to lay a point, because a world name never
   * equals null.
   */
  public void clear() { points.clear(); lastWorld = null; lastX = Integer.MIN_VALUE; }

  /** Whether a position is within one block horizontally and 1.5 blocks
   *  vertically of any point in the same world. */
  public boolean touches(String world, double px, double py, double pz) {
    for (Point p : points) {
      if (!p.world().equals(world)) continue;
      double dx = p.x() - px, dz = p.z() - pz;
      // Squared horizontal distance against a radius of 1 block, which avoids a square root.
      if (dx * dx + dz * dz > WineRules.ICE_TOUCH_RADIUS * WineRules.ICE_TOUCH_RADIUS) continue;
      if (Math.abs(p.y() - py) <= 1.5) return true;
    }
    return false;
  }

  /** The whole trail as one box {minX, minY, minZ, maxX, maxY, maxZ}, with a
   *  margin around it; null when there is no trail. */
  public double[] bounds() {
    if (points.isEmpty()) return null;
    // The box starts inverted so that the first point sets every bound.
    double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                  -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (Point p : points) {
      b[0] = Math.min(b[0], p.x());  b[1] = Math.min(b[1], p.y());  b[2] = Math.min(b[2], p.z());
      b[3] = Math.max(b[3], p.x());  b[4] = Math.max(b[4], p.y());  b[5] = Math.max(b[5], p.z());
    }
    double r = 1.0;
    // The margin is asymmetric: 1 block out horizontally, 1.5 below and 2 above. Points at y 64
    // and 66 give a box from 62.5 to 68.
    return new double[] {b[0] - r, b[1] - 1.5, b[2] - r, b[3] + r, b[4] + 2.0, b[5] + r};
  }
}
