package nxm.sys.libg;

import nxm.sys.lib.Table;

/**
 * A named box drawn on a plot. Its table holds NAME and the centre X,Y and full size DX,DY in
 * data coordinates; the feature also keeps the box's place on screen in pixels.
 */
public class Feature {

  private final String name;
  private double xMin, xMax, yMin, yMax;
  /** The box on screen in pixels: left, right, top and bottom. */
  int px1, px2, py1, py2;

  /** Makes a feature from a table with the keys NAME, X, Y, DX and DY. */
  public Feature(Table t) {
    name = t.getS("NAME");
    double x = t.getD("X"), y = t.getD("Y"), dx = t.getD("DX", 0), dy = t.getD("DY", 0);
    setBounds(x - dx / 2, x + dx / 2, y - dy / 2, y + dy / 2);
  }

  /** Returns the table of this feature, which {@link #Feature(Table)} takes back. */
  public Table toTable() {
    Table t = new Table();
    t.put("NAME", name);
    t.put("X", (xMin + xMax) / 2);
    t.put("Y", (yMin + yMax) / 2);
    t.put("DX", xMax - xMin);
    t.put("DY", yMax - yMin);
    return t;
  }

  /** Sets the box on screen in pixels, as a plot would when it draws the feature. */
  public void setPixelLoc4Testing(int x1, int x2, int y1, int y2) {
    px1 = x1;
    px2 = x2;
    py1 = y1;
    py2 = y2;
  }

  /** Sets the bounds in data coordinates. */
  public void setBounds(double xMin, double xMax, double yMin, double yMax) {
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }

  public double getXMin() {
    return xMin;
  }

  public double getXMax() {
    return xMax;
  }

  public double getYMin() {
    return yMin;
  }

  public double getYMax() {
    return yMax;
  }
}
