package nxm.sys.lib;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A number, a vector of numbers, or a string, with its format type char: B (byte), I (short),
 * L (int), X (long), F (float), D (double) or A (string). Integer types hold their values
 * exactly as longs; F and D hold doubles (F rounded to float).
 */
public class Data implements Serializable {

  private static final long serialVersionUID = 1L;

  private final char type;
  private final long[] lv;
  private final double[] dv;
  private final String sv;

  private Data(char type, long[] lv, double[] dv, String sv) {
    this.type = type;
    this.lv = lv;
    this.dv = dv;
    this.sv = sv;
  }

  public Data(byte v) {
    this('B', new long[] { v }, null, null);
  }

  public Data(short v) {
    this('I', new long[] { v }, null, null);
  }

  public Data(int v) {
    this('L', new long[] { v }, null, null);
  }

  public Data(long v) {
    this('X', new long[] { v }, null, null);
  }

  public Data(float v) {
    this('F', null, new double[] { v }, null);
  }

  public Data(double v) {
    this('D', null, new double[] { v }, null);
  }

  /** A string Data, type A. */
  public Data(String v) {
    this('A', null, null, v);
  }

  /**
   * Parses the value text that {@link #toString()} writes: a scalar such as {@code 1.23} or a
   * vector such as {@code (1,1,1)}, as the given type. Type A keeps the text as a string.
   *
   * @param text the value text
   * @param type the format type char
   * @param ctx the Midas context, unused (may be null)
   * @throws MidasException for an unknown type or a value that is not a number
   */
  public static Data fromString(String text, char type, Midas ctx) {
    if (type == 'A') return new Data(text);
    String s = text.trim();
    if (s.length() > 1 && s.charAt(0) == '(' && s.charAt(s.length() - 1) == ')') {
      s = s.substring(1, s.length() - 1);
    }
    String[] parts = s.split(",", -1);
    long[] l = null;
    double[] d = null;
    try {
      switch (type) {
        case 'B': case 'I': case 'L': case 'X':
          l = new long[parts.length];
          for (int i = 0; i < l.length; i++) l[i] = narrow(type, parseLong(parts[i].trim()));
          break;
        case 'F': case 'D':
          d = new double[parts.length];
          for (int i = 0; i < d.length; i++) {
            d[i] = Double.parseDouble(parts[i].trim());
            if (type == 'F') d[i] = (float) d[i];
          }
          break;
        default:
          throw new MidasException("Unknown Data type " + type);
      }
    } catch (NumberFormatException e) {
      throw new MidasException("Bad number for Data type " + type, e);
    }
    return new Data(type, l, d, null);
  }

  private static long parseLong(String s) {
    try {
      return Long.parseLong(s);
    } catch (NumberFormatException e) {
      return (long) Double.parseDouble(s);
    }
  }

  private static long narrow(char type, long v) {
    switch (type) {
      case 'B': return (byte) v;
      case 'I': return (short) v;
      case 'L': return (int) v;
      default: return v;
    }
  }

  /** Returns the format type char: B, I, L, X, F, D or A. */
  public char getFormatTypeChar() {
    return type;
  }

  /** Returns the first value as a double. */
  public double toD() {
    if (dv != null) return dv[0];
    if (lv != null) return lv[0];
    return Double.parseDouble(sv.trim());
  }

  /** Returns the first value as a long, exact for the integer types. */
  public long toX() {
    if (lv != null) return lv[0];
    if (sv != null) return parseLong(sv.trim());
    return (long) dv[0];
  }

  public float toF() {
    return (float) toD();
  }

  public int toL() {
    return (int) toX();
  }

  public short toI() {
    return (short) toX();
  }

  public byte toB() {
    return (byte) toX();
  }

  /**
   * Returns the first value as the Java box of the type: Byte (B), Short (I), Integer (L),
   * Long (X), Float (F) or Double (D and A).
   */
  public Number toNumber() {
    switch (type) {
      case 'B': return toB();
      case 'I': return toI();
      case 'L': return toL();
      case 'X': return toX();
      case 'F': return toF();
      default: return toD();
    }
  }

  /** Returns the value text that {@link #fromString} reads: {@code 21}, {@code 1.1}, {@code (1.0,1.0,1.0)}. */
  @Override
  public String toString() {
    if (sv != null) return sv;
    int n = (lv != null) ? lv.length : dv.length;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) {
      if (i > 0) sb.append(',');
      if (lv != null) sb.append(lv[i]);
      else if (type == 'F') sb.append((float) dv[i]);
      else sb.append(dv[i]);
    }
    return (n == 1) ? sb.toString() : "(" + sb + ")";
  }

  /** Equal when the type and every value match. */
  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Data)) return false;
    Data d = (Data) o;
    return type == d.type && Arrays.equals(lv, d.lv) && Arrays.equals(dv, d.dv)
        && (sv == null ? d.sv == null : sv.equals(d.sv));
  }

  @Override
  public int hashCode() {
    return type + 31 * (Arrays.hashCode(lv) + 31 * Arrays.hashCode(dv))
        + (sv == null ? 0 : sv.hashCode());
  }
}
