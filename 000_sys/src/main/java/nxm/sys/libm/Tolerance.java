package nxm.sys.libm;

/**
 * Comparisons of floating-point values within a tolerance.
 */
public class Tolerance {

  /** The default absolute tolerance. */
  private static final double DEFAULT_TOLERANCE = 1e-9;

  private Tolerance() {
  }

  /** Returns the default absolute tolerance. */
  public static double getTolerance() {
    return DEFAULT_TOLERANCE;
  }

  /** Tells whether a and b differ by no more than tol. */
  public static boolean equalsWithAbsTol(double a, double b, double tol) {
    return Math.abs(a - b) <= tol;
  }
}
