/*
 * Places six bottle slots and a flat panel on one face of a cellar block, for whichever cardinal
 * direction the face looks. position works in fractions of the block measured from its corner.
 * panel and bottle instead go through onFace and give offsets from the block centre plus a yaw.
 * from re-expresses such a pose relative to the neighbouring block that anchor names. Every entry
 * point upper-cases the facing with the root locale and returns null for anything other than the
 * four cardinals, so callers must handle null.
 */
package dev.rennetro.drinks.vineyard;

/** A cellar wall is six slots in two rows of three. Slot 0 is top-left.
 *  Pure: the caller turns these fractions into block-relative offsets. */
public final class CellarGeometry {

  /** Column centre at left, middle, right, as a fraction of the wall's width. */
  private static final double[] COLUMNS = {0.15625, 0.5, 0.84375};
  /** Row centre for the top and bottom row, as a fraction from the floor. */
  private static final double[] ROWS = {0.75, 0.25};

  /** How far a slot sits off the wall, in blocks. */
  public static final double OUT = 0.02;
  public static final float SCALE = 0.5f;
  public static final double PANEL_OUT = 0.01;

  private CellarGeometry() {}

  /** The centre of slot [slot] on a wall facing [shopFacing], as unit
   *  fractions of the block: {x, y, z} with y measured from the floor (so the
   *  top row is the larger y) and pushed [OUT] blocks off the wall.
   *  Returns null for a slot outside 0..5 or a facing that is not a cardinal. */
  public static double[] position(String shopFacing, int slot) {
    // A null facing is caught here because the switch below would otherwise throw on it.
    if (slot < 0 || slot > 5 || shopFacing == null) return null;
    // Three slots per row: the remainder picks the column and the quotient picks the row. For
    // example, slot 4 gives column 1 (0.5) and row 1 (0.25, the bottom row).
    double u = COLUMNS[slot % 3];
    double v = ROWS[slot / 3];

    return switch (shopFacing.toUpperCase(java.util.Locale.ROOT)) {
      // Mirror the column, so slot 0 stays top-left as seen from outside.
      case "NORTH" -> new double[] {1.0 - u,           v, -OUT};
      // South is the reference face, so the column fraction is used unmirrored and the slot is
      // pushed just past the z = 1 face.
      case "SOUTH" -> new double[] {       u,           v, 1.0 + OUT};
      // On the east and west faces the wall runs along z, so u lands on z, mirrored for east and
      // straight for west, and OUT goes along x.
      case "EAST"  -> new double[] {1.0 + OUT, v, 1.0 - u};
      case "WEST"  -> new double[] {-OUT,      v,       u};
      default      -> null;
    };
  }

  /** The [axisX, axisY, axisZ, degrees] that lays a head-on panel flat: a
   *  90 degree turn about the horizontal axis in its plane. Null for a
   *  non-cardinal. */
  public static double[] layDown(String shopFacing) {
    // Null is mapped to an empty string so that it falls through to the null default rather than
    // throwing.
    return switch (shopFacing == null ? "" : shopFacing.toUpperCase(java.util.Locale.ROOT)) {
      case "NORTH" -> new double[] {1, 0, 0, -90};
      case "SOUTH" -> new double[] {1, 0, 0,  90};
      case "EAST"  -> new double[] {0, 0, 1, -90};
      case "WEST"  -> new double[] {0, 0, 1,  90};
      default      -> null;
    };
  }

  /** Bottle centres on a 16-pixel wall, per column and per row. */
  private static final double[] END_X = {3, 8, 13};
  /**
   * Pixel centres measured down from the top of a 16-pixel face: row 0 at 4, row 1 at 12.
   */
  private static final double[] END_Y = {4, 12};

  /** A translation relative to the block centre, plus a yaw in degrees. */
  public record Pose(double tx, double ty, double tz, float yaw) {}

  /** The pane: centred on the wall, just off it. */
  public static Pose panel(String shopFacing) {
    // 0.51 from the centre is just past the face at 0.5, so the pane sits 0.01 proud of the wall.
    return onFace(shopFacing, 0, 0, 0.51);
  }

  /** The [slot]'s bottle, in its cell: which column, which row, and just in
   *  front of the pane. Null for a slot outside 0..5. */
  public static Pose bottle(String shopFacing, int slot) {
    if (slot < 0 || slot > 5) return null;
    // Pixels are converted to offsets from the centre. For slot 5, x is 13/16 - 0.5 = 0.3125 and y
    // is 0.5 - 12/16 = -0.25, lower right.
    double u = END_X[slot % 3] / 16.0 - 0.5;
    double v = 0.5 - END_Y[slot / 3] / 16.0;
    // 0.52 is one hundredth further out than the panel's 0.51, which keeps the bottle in front of
    // the pane.
    return onFace(shopFacing, u, v, 0.52);
  }

  /** The horizontal {x, z} offset of the neighbouring block the face looks
   *  towards. Null for a non-cardinal. */
  public static double[] anchor(String shopFacing) {
    return switch (shopFacing == null ? "" : shopFacing.toUpperCase(java.util.Locale.ROOT)) {
      case "NORTH" -> new double[] {0, -1};
      case "SOUTH" -> new double[] {0,  1};
      case "EAST"  -> new double[] {1,  0};
      case "WEST"  -> new double[] {-1, 0};
      default      -> null;
    };
  }

  /** A pose re-seated relative to the anchor, plane components only - y is
   *  left as it is. */
  public static Pose from(Pose p, String shopFacing) {
    double[] a = anchor(shopFacing);
    if (p == null || a == null) return null;
    // Subtracting the anchor moves the origin to the neighbour's centre. A north panel's tz of
    // -0.51 becomes -0.51 - (-1) = 0.49.
    return new Pose(p.tx() - a[0], p.ty(), p.tz() - a[1], p.yaw());
  }

  /** Maps (u across the wall, v up it, out along its outward normal) onto the
   *  block axes for the given facing. */
  private static Pose onFace(String shopFacing, double u, double v, double out) {
    if (shopFacing == null) return null;
    return switch (shopFacing.toUpperCase(java.util.Locale.ROOT)) {
      // The north face negates u, the same mirroring that position uses. This keeps the first
      // column on the left as seen from outside.
      case "NORTH" -> new Pose(-u, v, -out, 0);
      case "SOUTH" -> new Pose(u, v,  out, 0);
      // Faces along x turn the pose by 90 degrees of yaw. The outward push goes on x and the
      // across-wall offset goes on z.
      case "EAST"  -> new Pose(out, v, -u, 90);
      case "WEST"  -> new Pose(-out, v, u, 90);
      default      -> null;
    };
  }
}
