package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The times of a data file's elements: a start time with a constant step per element, corrected
 * by entries that pin the exact time of chosen elements. An element's time is taken from the
 * last entry at or before it (or from the start when there is none), stepped forward.
 */
public class TimeLine {

  /** What to do with an entry that would make time run backwards. */
  public enum NotifyInvalidEntry {
    /** Drop it and log a warning. */
    WARNING,
    /** Throw a MidasException. */
    EXCEPTION
  }

  private final List<Double> offsets = new ArrayList<>();
  private final List<Time> times = new ArrayList<>();
  private Time start;
  private double delta;

  /** A time line starting at {@code start}, {@code delta} seconds per element. */
  public TimeLine(Time start, double delta) {
    this.start = start;
    this.delta = delta;
  }

  /** Sets the start time and the seconds per element, keeping the entries. */
  public void set(Time start, double delta) {
    this.start = start;
    this.delta = delta;
  }

  /** Returns the number of entries. */
  public int size() {
    return offsets.size();
  }

  /** Returns the element offset of entry i. */
  public double getOffset(int i) {
    return offsets.get(i);
  }

  /** Returns the time of entry i. */
  public Time getEntry(int i) {
    return times.get(i);
  }

  /**
   * Pins the time of the element at {@code offset}. An entry at the offset of the last one
   * replaces it. An entry at an element before the last entry's, or at a time before it, is
   * invalid and is handled as {@code notify} says; the result tells whether it was kept.
   */
  public boolean add(double offset, Time t, NotifyInvalidEntry notify) {
    int n = offsets.size();
    if (n > 0 && offset == offsets.get(n - 1)) {
      offsets.remove(n - 1);
      times.remove(n - 1);
      n--;
    }
    if (n > 0 && (offset < offsets.get(n - 1) || t.diff(times.get(n - 1)) < 0)) {
      String msg = "Time line entry " + t + " at element " + offset + " runs back from "
          + times.get(n - 1) + " at element " + offsets.get(n - 1);
      if (notify == NotifyInvalidEntry.EXCEPTION) throw new MidasException(msg);
      if (notify == NotifyInvalidEntry.WARNING) Shell.warning(msg);
      return false;
    }
    offsets.add(offset);
    times.add(new Time(t.getWSec(), t.getFSec()));
    return true;
  }

  /** Returns the time of the element at {@code offset}. */
  public Time getTimeAt(double offset) {
    int i = offsets.size() - 1;
    while (i >= 0 && offsets.get(i) > offset) i--;
    return (i < 0) ? start.addSec(offset * delta) : times.get(i).addSec((offset - offsets.get(i)) * delta);
  }
}
