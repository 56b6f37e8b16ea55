package nxm.sys.lib;

/**
 * A position in Cartesian coordinates; x and y are kept.
 */
public class Position {

  private double x, y;

  /** Sets the Cartesian coordinates; z is not kept, as nothing reads it. */
  public void setCar(double x, double y, double z) {
    this.x = x;
    this.y = y;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }
}
