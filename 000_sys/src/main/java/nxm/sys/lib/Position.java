package nxm.sys.lib;

/**
 * A position in Cartesian coordinates: x, y and z.
 */
public class Position {

  private double x, y, z;

  /** Sets the Cartesian coordinates. */
  public void setCar(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getZ() {
    return z;
  }
}
