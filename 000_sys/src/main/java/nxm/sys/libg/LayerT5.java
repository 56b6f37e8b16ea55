package nxm.sys.libg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Table;

/**
 * A layer of the records of a type 5000 file, one point per record from its POS field (longitude,
 * latitude, altitude) and NAME field. A deleted point leaves a null slot whose index is kept,
 * smallest first, for the next point added.
 */
public class LayerT5 extends Layer {

  private final List<Point3D> points = new ArrayList<>();
  private final PriorityQueue<Integer> pointsNulled = new PriorityQueue<>();
  private Map<String, PredicateType> filters;

  public LayerT5() {
  }

  /**
   * Sets the file whose records {@link #process} reads, and the filters a record's point must
   * pass to be kept. The FILTERDATAFIELDS entry of filterInfo lists the fields (comma-separated)
   * that the filters may test; a filter on a field path outside them is refused.
   *
   * @param filters field paths such as "POS.LON" to predicates, or null to keep every point
   */
  public void setFile(DataFile df, Table filterInfo, Map<String, PredicateType> filters) {
    if (filters != null) {
      String fields = (filterInfo == null) ? null : filterInfo.getS("FILTERDATAFIELDS");
      List<String> allowed = Arrays.asList(fields == null ? new String[0]
          : fields.toUpperCase().split("\\s*,\\s*"));
      for (String path : filters.keySet()) {
        if (!allowed.contains(path.toUpperCase().split("\\.")[0])) {
          throw new MidasException("Filter on " + path + " is outside FILTERDATAFIELDS=" + fields);
        }
      }
    }
    setFile(df);
    this.filters = filters;
  }

  /**
   * Reads the records of the file from the current one to the end into points, each added in the
   * smallest nulled slot or at the end, and keeps those that pass the filters. The records need a
   * POS field; NAME is optional. Returns false when there is no file or no record.
   */
  public boolean process() {
    if (df == null) return false;
    int pos = field("POS", true, 3);
    int name = field("NAME", false, 1);
    byte[] rec = new byte[df.getBPE()];
    boolean any = false;
    while (df.read(rec, 0, rec.length) == rec.length) {
      Point3D p = new Point3D(values(rec, pos), (name < 0) ? null : df.getFieldS(rec, name));
      if (filters == null || p.matches(filters)) addPoint(p);
      any = true;
    }
    return any;
  }

  /**
   * Returns the index of a record field of at least {@code values} values, or -1 when it is
   * absent and not needed.
   */
  private int field(String name, boolean needed, int values) {
    int i = df.findField(name);
    if (i < 0 && needed) throw new MidasException(df.getName() + " has no field " + name);
    String f = (i < 0) ? null : df.getFieldFormat(i);
    if (f != null && DataFile.bytesOf(f) / DataFile.bytesOf("S" + f.charAt(1)) < values) {
      throw new MidasException("Field " + name + " of " + df.getName() + " needs " + values + " values");
    }
    return i;
  }

  private double[] values(byte[] rec, int field) {
    return new double[] { df.getFieldD(rec, field, 0), df.getFieldD(rec, field, 1),
        df.getFieldD(rec, field, 2) };
  }

  /** Removes every point and every nulled slot. */
  public void clear() {
    points.clear();
    pointsNulled.clear();
  }

  /**
   * Sets the point at index from a table with POS=(lon,lat,alt) and optionally NAME. Slots added
   * below index are nulled.
   */
  public void setPoint(int index, Table t) {
    setPoint(index, new Point3D(tuple(t.get("POS"), "POS"), t.getS("NAME")));
  }

  private void setPoint(int index, Point3D p) {
    while (points.size() <= index) {
      pointsNulled.add(points.size());
      points.add(null);
    }
    if (points.set(index, p) == null) pointsNulled.remove(index);
  }

  /** Adds a point in the smallest nulled slot, or at the end when there is none. */
  private void addPoint(Point3D p) {
    setPoint(pointsNulled.isEmpty() ? points.size() : pointsNulled.peek(), p);
  }

  /** Returns the number of slots, nulled ones included. */
  public int getPointsSize() {
    return points.size();
  }

  /** Returns the number of nulled slots. */
  public int getPointsNulledSize() {
    return pointsNulled.size();
  }

  /** Returns the point at i, or null when the slot is nulled or past the end. */
  public Point3D getPoint(int i) {
    return (i >= 0 && i < points.size()) ? points.get(i) : null;
  }

  /** Nulls the slot at i in place; later points keep their index. */
  public void deletePoint(int i) {
    if (points.set(i, null) != null) pointsNulled.add(i);
  }

  /** Nulls the slots from..to, both included. */
  public void deletePoints(int from, int to) {
    for (int i = from; i <= to; i++) deletePoint(i);
  }

  /** Returns the smallest nulled index, which the next added point takes, or -1 when none. */
  public int peekAtNextNulledIndex() {
    return pointsNulled.isEmpty() ? -1 : pointsNulled.peek();
  }

  /** Returns the points that are not nulled, in index order. */
  public List<Point3D> getPointsAsList() {
    List<Point3D> list = new ArrayList<>();
    for (Point3D p : points) {
      if (p != null) list.add(p);
    }
    return list;
  }

  /** Reads a 3-number tuple written "(a,b,c)". */
  private static double[] tuple(Object value, String key) {
    String s = String.valueOf(value).trim();
    if (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1);
    String[] parts = s.split(",");
    if (parts.length != 3) throw new MidasException(key + " needs 3 values, not " + value);
    double[] v = new double[3];
    for (int i = 0; i < 3; i++) {
      try {
        v[i] = Double.parseDouble(parts[i].trim());
      } catch (NumberFormatException e) {
        throw new MidasException(key + " has a value that is not a number: " + value, e);
      }
    }
    return v;
  }
}
