package nxm.sys.libg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.PredicateType;

/**
 * A point of a type 5000 layer: a position (POS: longitude and latitude in degrees, altitude) and
 * a name.
 */
public class Point3D {

  private final double lon;
  private final double lat;
  private final double alt;
  private final String name;

  /**
   * @param pos {lon, lat, alt}
   * @param name the name, or null
   */
  public Point3D(double[] pos, String name) {
    this.lon = pos[0];
    this.lat = pos[1];
    this.alt = pos[2];
    this.name = name;
  }

  public double getPosLon() {
    return lon;
  }

  public double getPosLat() {
    return lat;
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
}
