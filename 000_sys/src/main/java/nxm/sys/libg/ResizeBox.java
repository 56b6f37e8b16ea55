package nxm.sys.libg;

import nxm.sys.lib.Position;

/**
 * The handles that move and resize a feature's box on a plot. A handle is picked by where the
 * cursor sits in pixels; in a plot view it becomes a direction in data coordinates, which then
 * changes the feature's bounds as the cursor is dragged.
 */
public class ResizeBox {

  /** The hot spots of a box: the corners, the edge midpoints, the centre (MOVE) and none. */
  public enum Handle { NW, N, NE, W, E, SW, S, SE, MOVE, NONE }

  /** The bounds a drag changes: +1 moves the max edge of an axis, -1 the min edge. */
  public enum Direction {
    POSX(1, 0), NEGX(-1, 0), POSY(0, 1), NEGY(0, -1), POSXY(1, 1), NEGXY(-1, -1),
    POSXNEGY(1, -1), NEGXPOSY(-1, 1), MOVE(0, 0), NONE(0, 0);

    final int dx, dy;

    Direction(int dx, int dy) {
      this.dx = dx;
      this.dy = dy;
    }
  }

  /** How far (in pixels) from a hot spot the cursor may be and still pick it. */
  private static final int HOT = 2;

  /** The hot spots by row (top, middle, bottom) and column (left, middle, right). */
  private static final Handle[][] SPOTS = { { Handle.NW, Handle.N, Handle.NE },
      { Handle.W, Handle.MOVE, Handle.E }, { Handle.SW, Handle.S, Handle.SE } };

  /**
   * The axes of the supported views by view code: the vertical axis first, then the horizontal
   * one, each with an "i" when it is inverted on screen. The lon/lat map views act like YX.
   */
  private static final String[] VIEWS = { null, "YX", "iYX", "YiX", "iYiX", "XY", "iXY", "XiY",
      "iXiY", null, null, "YX", null, null, "YX", null };

  private ResizeBox() {
  }

  /** Returns the handle under the pixel (x,y) of the feature's box. */
  public static Handle getHandle(Feature f, int x, int y) {
    int[] xs = { f.px1, (f.px1 + f.px2) / 2, f.px2 };
    int[] ys = { f.py1, (f.py1 + f.py2) / 2, f.py2 };
    for (int r = 0; r < 3; r++) {
      for (int c = 0; c < 3; c++) {
        if (Math.abs(x - xs[c]) <= HOT && Math.abs(y - ys[r]) <= HOT) return SPOTS[r][c];
      }
    }
    return Handle.NONE;
  }

  /** Returns the name of the cursor that shows a handle. */
  public static String cursorFromHandle(Handle h) {
    switch (h) {
      case NONE:
        return "Default";
      case MOVE:
        return "MOVE";
      default:
        return h.name() + "Resize";
    }
  }

  /** Tells whether features can be resized in the view of this code. */
  public static boolean isSupportedView(int view) {
    return view > 0 && view < VIEWS.length && VIEWS[view] != null;
  }

  /** Returns the direction in data coordinates of a handle in a view; NONE if unsupported. */
  public static Direction directionFromHandleView(Handle h, int view) {
    if (h == Handle.MOVE || h == Handle.NONE || !isSupportedView(view)) {
      return (h == Handle.MOVE) ? Direction.MOVE : Direction.NONE;
    }
    String name = h.name();
    int right = name.contains("E") ? 1 : name.contains("W") ? -1 : 0;
    int up = (name.charAt(0) == 'N') ? 1 : (name.charAt(0) == 'S') ? -1 : 0;
    String v = VIEWS[view];
    int i = 0;
    if (v.charAt(i) == 'i') {
      up = -up;
      i++;
    }
    boolean xUp = v.charAt(i++) == 'X';
    if (v.charAt(i) == 'i') right = -right;
    int dx = xUp ? up : right;
    int dy = xUp ? right : up;
    for (Direction d : Direction.values()) {
      if (d.dx == dx && d.dy == dy && d != Direction.MOVE) return d;
    }
    return Direction.NONE;
  }

  /** Drags the feature's bounds in a direction to the data position pos. */
  public static void updateBounds(Feature f, Direction dir, Position pos) {
    double x = pos.getX(), y = pos.getY();
    double xMin = f.getXMin(), xMax = f.getXMax(), yMin = f.getYMin(), yMax = f.getYMax();
    if (dir == Direction.MOVE) {
      double hw = (xMax - xMin) / 2, hh = (yMax - yMin) / 2;
      f.setBounds(x - hw, x + hw, y - hh, y + hh);
      return;
    }
    if (dir.dx > 0) xMax = x;
    if (dir.dx < 0) xMin = x;
    if (dir.dy > 0) yMax = y;
    if (dir.dy < 0) yMin = y;
    f.setBounds(xMin, xMax, yMin, yMax);
  }
}
