package nxm.sys.libg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.PredicateType;

/**
 * A point of a type 5000 layer: a position (POS: longitude and latitude in degrees, altitude),
 * an optional error ellipse (ELPS: semi-major and semi-minor axes, orientation in degrees) and a
 * name.
 */
public class Point3D {

  private final double lon;
  private final double lat;
  private final double alt;
  private final double[] elps;
  private final String name;

  /**
   * @param pos {lon, lat, alt}
   * @param elps {semi-major, semi-minor, orientation}, or null for none
   * @param name the name, or null
   */
  public Point3D(double[] pos, double[] elps, String name) {
    this.lon = pos[0];
    this.lat = pos[1];
    this.alt = pos[2];
    this.elps = (elps == null) ? null : elps.clone();
    this.name = name;
  }

  public double getPosLon() {
    return lon;
  }

  public double getPosLat() {
    return lat;
  }

  public double getPosAlt() {
    return alt;
  }

  /** Returns {semi-major, semi-minor, orientation}, or null when the point has no ellipse. */
  public double[] getEllipse() {
    return (elps == null) ? null : elps.clone();
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the value at a field path: POS.LON, POS.LAT and POS.ALT as Double, NAME as String
   * (any case).
   */
  public Object getValue(String path) {
    switch (path.toUpperCase()) {
      case "POS.LON": return lon;
      case "POS.LAT": return lat;
      case "POS.ALT": return alt;
      case "NAME": return name;
      default: throw new MidasException("Point3D has no field " + path);
    }
  }

  /** Tells whether every predicate passes on the value at its field path (see {@link #getValue}). */
  public boolean matches(Map<String, PredicateType> filters) {
    for (Map.Entry<String, PredicateType> f : filters.entrySet()) {
      if (!f.getValue().test(getValue(f.getKey()))) return false;
    }
    return true;
  }

  /** Returns, in order, the points that match every filter (see {@link #matches}). */
  public static List<Point3D> getPointsMatchingFilter(List<Point3D> points,
      Map<String, PredicateType> filters) {
    List<Point3D> matching = new ArrayList<>();
    for (Point3D p : points) {
      if (p.matches(filters)) matching.add(p);
    }
    return matching;
  }

  @Override
  public String toString() {
    return name + " (" + lon + ", " + lat + ", " + alt + ")";
  }
}
