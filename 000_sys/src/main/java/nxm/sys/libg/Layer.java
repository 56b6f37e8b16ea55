package nxm.sys.libg;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.MidasException;

/**
 * A layer of a plot: one data source. It holds and prepares the data and draws nothing itself.
 */
public abstract class Layer {

  /** The file the layer reads, or null. */
  protected DataFile df;
  /** Elements per frame (line) of the layer's data. */
  protected int frame = 1;

  /** Sets the (open) file the layer reads. */
  public void setFile(DataFile df) {
    this.df = df;
  }

  /** Sets the number of elements per frame. */
  public void setFrame(int frame) {
    if (frame < 1) throw new MidasException("Frame must be at least 1, not " + frame);
    this.frame = frame;
  }

  /**
   * Feeds a sliding min/max buffer of {@code buffLength} entries with the {min,max} pairs of
   * {@code minMaxValues} up to and including {@code reportIndex}, over a window of {@code autoL}
   * entries that becomes {@code newAutoL} (when that is not negative) at {@code indexResetAutoL}.
   * Returns {smallest min, largest max} of the window after the last pair.
   */
  public static double[] testSlidingMinMax(int buffLength, int autoL, int indexResetAutoL,
      int newAutoL, double[][] minMaxValues, int reportIndex) {
    SlidingMinMax smm = new SlidingMinMax(buffLength);
    smm.setLength(autoL);
    for (int i = 0; i <= reportIndex; i++) {
      if (i == indexResetAutoL && newAutoL >= 0) smm.setLength(newAutoL);
      smm.add(minMaxValues[i][0], minMaxValues[i][1]);
    }
    return new double[] { smm.getMin(), smm.getMax() };
  }

  /**
   * A ring buffer of the last {min,max} pairs. Its min and max are taken over the newest
   * {@code length} pairs, where the length is capped by the buffer size and by the pairs added.
   */
  public static class SlidingMinMax {

    private final double[] mins;
    private final double[] maxs;
    private int length;
    private int count;
    private int next;

    public SlidingMinMax(int size) {
      if (size < 1) throw new MidasException("Buffer size must be at least 1, not " + size);
      mins = new double[size];
      maxs = new double[size];
      length = size;
    }

    /** Sets how many of the newest pairs count; past the buffer size it is capped. */
    public void setLength(int length) {
      this.length = Math.max(1, Math.min(length, mins.length));
    }

    /** Adds a pair, dropping the oldest once the buffer is full. */
    public void add(double min, double max) {
      mins[next] = min;
      maxs[next] = max;
      next = (next + 1) % mins.length;
      if (count < mins.length) count++;
    }

    /** Returns the smallest min of the window, or NaN when nothing was added. */
    public double getMin() {
      return extreme(mins, -1);
    }

    /** Returns the largest max of the window, or NaN when nothing was added. */
    public double getMax() {
      return extreme(maxs, 1);
    }

    private double extreme(double[] values, int sign) {
      int n = Math.min(length, count);
      if (n == 0) return Double.NaN;
      double best = 0;
      for (int k = 1; k <= n; k++) {
        double v = values[(next - k + values.length) % values.length];
        if (k == 1 || Double.compare(v, best) * sign > 0) best = v;
      }
      return best;
    }
  }
}
