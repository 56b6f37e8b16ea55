package nxm.sys.libg;

import nxm.sys.lib.MidasException;

/**
 * A layer of framed (type 2000) data drawn as a raster image, one line per frame. A buffer holds
 * {@code lpi} lines of {@code frame} elements; compression reduces groups of samples along a line
 * (X) or across lines (Y) by MAX, AVG or MIN and writes each group's value to all its slots.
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
  /** The data buffer and the compressed (view) buffer, lpi lines of frame elements each. */
  private byte[] buf;
  private byte[] bufv;

  public Layer2D() {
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

  /** Returns the data buffer of lpi lines of frame elements, sized anew when either changed. */
  private byte[] getBuffer() {
    int size = frame * lpi;
    if (buf == null || buf.length != size) {
      buf = new byte[size];
      bufv = new byte[size];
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
