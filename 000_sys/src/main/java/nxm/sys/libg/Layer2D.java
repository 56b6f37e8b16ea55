package nxm.sys.libg;

import java.lang.reflect.Array;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;

/**
 * A layer of framed (type 2000) data, one image line per frame. A buffer holds
 * {@code lpi} lines of {@code frame} elements; compression reduces groups of samples along a line
 * (X) or across lines (Y) by MAX, AVG or MIN and writes each group's value to all its slots.
 * Byte data is kept in byte buffers, any other scalar type in int buffers.
 */
public class Layer2D extends Layer {

  private static final int MAX = 0;
  private static final int AVG = 1;
  private static final int MIN = 2;
  private static final String[] COMPRESSIONS = { "MAX", "AVG", "MIN" };

  /** Lines per image (buffer). */
  private int lpi = 1;
  /** The compression type: MAX, AVG or MIN. */
  private int compression = MAX;
  /** Compression factors along lines (X) and across lines (Y). */
  private int xcmp = 1;
  private int ycmp = 1;
  /** The data buffer and the compressed (view) buffer, lpi lines of frame elements each. */
  private Object buf;
  private Object bufv;

  public Layer2D() {
  }

  /** Sets the file, its frame size as the frame and its whole length as the lines per image. */
  @Override
  public void setFile(DataFile df) {
    if (df.getType() / 1000 != 2) throw new MidasException(df.getName() + " is not type 2000");
    if (df.getFormat().charAt(0) != 'S') {
      throw new MidasException("Layer2D draws scalar data, not " + df.getFormat());
    }
    super.setFile(df);
    setFrame(df.getFrameSize());
    lpi = Math.max(1, (int) df.getSize());
  }

  /** Sets the compression type (MAX, AVG or MIN) and the factors along and across lines. */
  public void setCompression(String type, int xcmp, int ycmp) {
    if (xcmp < 1 || ycmp < 1) throw new MidasException("Bad compression " + xcmp + "x" + ycmp);
    setCompression(type);
    this.xcmp = xcmp;
    this.ycmp = ycmp;
  }

  /**
   * Reads the next lpi lines of the file into the buffer and compresses them into the view
   * buffer. Returns false at the end of the file.
   */
  public boolean process() {
    if (df == null) return false;
    Object b = getBuffer();
    int bpa = df.getBPA();
    byte[] raw = new byte[frame * lpi * bpa];
    if (df.read(raw, 0, raw.length) != raw.length) return false;
    if (b instanceof byte[]) {
      System.arraycopy(raw, 0, b, 0, raw.length);
      compressByte((byte[]) b, 0, (byte[]) bufv, 0, frame, lpi, xcmp, ycmp, false);
    } else {
      int[] ib = (int[]) b;
      char t = df.getFormat().charAt(1);
      for (int i = 0; i < ib.length; i++) ib[i] = (int) DataFile.getD(raw, i * bpa, t);
      compressInt(ib, 0, (int[]) bufv, 0, frame, lpi, xcmp, ycmp, false);
    }
    return true;
  }

  /** Returns a copy of the view buffer of the last {@link #process}, as ints. */
  public int[] getView() {
    if (bufv instanceof int[]) return ((int[]) bufv).clone();
    byte[] b = (byte[]) bufv;
    int[] v = new int[b.length];
    for (int i = 0; i < b.length; i++) v[i] = b[i];
    return v;
  }

  /** Sets the compression type, one of MAX, AVG or MIN (any case). */
  private void setCompression(String type) {
    for (int i = 0; i < COMPRESSIONS.length; i++) {
      if (COMPRESSIONS[i].equalsIgnoreCase(type)) {
        compression = i;
        return;
      }
    }
    throw new MidasException("Unknown compression " + type + ", use MAX, AVG or MIN");
  }

  /**
   * Returns the data buffer of lpi lines of frame elements, made anew when its size changed: a
   * byte[] for byte data (or no file), else an int[].
   */
  private Object getBuffer() {
    int size = frame * lpi;
    boolean bytes = (df == null || df.getFormat().charAt(1) == 'B');
    if (buf == null || Array.getLength(buf) != size
        || (buf instanceof byte[]) != bytes) {
      buf = bytes ? new byte[size] : new int[size];
      bufv = bytes ? new byte[size] : new int[size];
    }
    return buf;
  }

  /**
   * Compresses the nx by ny bytes of buf from boff into bufv from bvoff, by icmp along lines and
   * jcmp across lines, written transposed (column by column) when asked.
   */
  private void compressByte(byte[] buf, int boff, byte[] bufv, int bvoff, int nx, int ny,
      int icmp, int jcmp, boolean transpose) {
    int[] work = new int[nx * ny];
    for (int i = 0; i < work.length; i++) work[i] = buf[boff + i];
    compress(work, nx, ny, icmp, jcmp);
    for (int y = 0; y < ny; y++) {
      for (int x = 0; x < nx; x++) {
        bufv[bvoff + (transpose ? x * ny + y : y * nx + x)] = (byte) work[y * nx + x];
      }
    }
  }

  /** The int counterpart of {@link #compressByte}. */
  private void compressInt(int[] buf, int boff, int[] bufv, int bvoff, int nx, int ny,
      int icmp, int jcmp, boolean transpose) {
    int[] work = new int[nx * ny];
    System.arraycopy(buf, boff, work, 0, work.length);
    compress(work, nx, ny, icmp, jcmp);
    for (int y = 0; y < ny; y++) {
      for (int x = 0; x < nx; x++) {
        bufv[bvoff + (transpose ? x * ny + y : y * nx + x)] = work[y * nx + x];
      }
    }
  }

  /** Compresses the rows of work by icmp, then its columns by jcmp, in place. */
  private void compress(int[] work, int nx, int ny, int icmp, int jcmp) {
    if (icmp > 1) {
      for (int y = 0; y < ny; y++) reduceLine(work, y * nx, 1, nx, icmp);
    }
    if (jcmp > 1) {
      for (int x = 0; x < nx; x++) reduceLine(work, x, nx, ny, jcmp);
    }
  }

  /**
   * Reduces the n samples of a line (at off, stride apart) in groups of c. Each full group's
   * value fills its c slots. When n % c = rem leaves samples over, those rem slots get the value of
   * the leftovers alone, and the slots from rem-1 into the last full group to its end get the
   * value of that group together with the leftovers (for AVG: the group's truncated average times
   * c, plus the leftovers, over c + rem).
   */
  private void reduceLine(int[] a, int off, int stride, int n, int c) {
    int full = n / c;
    int rem = n % c;
    int[] in = new int[n];
    for (int i = 0; i < n; i++) in[i] = a[off + i * stride];
    for (int g = 0; g < full; g++) fill(a, off, stride, g * c, g * c + c, reduce(in, g * c, c));
    if (rem == 0) return;
    fill(a, off, stride, n - rem, n, reduce(in, n - rem, rem));
    if (full == 0) return;
    int s = (full - 1) * c;
    int blend;
    if (compression == AVG) {
      blend = (sum(in, s, c) / c * c + sum(in, n - rem, rem)) / (c + rem);
    } else {
      blend = reduce(in, s, c + rem);
    }
    fill(a, off, stride, s + rem - 1, s + c, blend);
  }

  /** Returns the MAX, AVG or MIN of in[from..from+len-1]. */
  private int reduce(int[] in, int from, int len) {
    if (compression == AVG) return sum(in, from, len) / len;
    int v = in[from];
    for (int i = from + 1; i < from + len; i++) {
      v = (compression == MAX) ? Math.max(v, in[i]) : Math.min(v, in[i]);
    }
    return v;
  }

  private static int sum(int[] in, int from, int len) {
    int s = 0;
    for (int i = from; i < from + len; i++) s += in[i];
    return s;
  }

  private static void fill(int[] a, int off, int stride, int from, int to, int v) {
    for (int i = from; i < to; i++) a[off + i * stride] = v;
  }
}
