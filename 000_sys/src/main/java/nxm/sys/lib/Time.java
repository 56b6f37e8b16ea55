package nxm.sys.lib;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * A time held as whole and fractional seconds since the epoch 1950:01:01::00:00:00 UTC, kept
 * apart so that picoseconds survive.
 */
public class Time implements Serializable {

  private static final long serialVersionUID = 1L;
  /** Seconds from 1950-01-01 to 1970-01-01. */
  public static final long J1950_TO_J1970 = 631152000L;

  private double wsec;
  private double fsec;

  /** The epoch itself. */
  public Time() {
  }

  public Time(double wsec, double fsec) {
    set(wsec, fsec);
  }

  /** Parses {@code yyyy:mm:dd::hh:mm:ss[.f]}, where the date may use '-' for ':'. */
  public Time(String text) {
    String s = text.trim();
    int split = s.indexOf("::");
    if (split < 0) throw new MidasException("Bad time: " + text);
    String[] d = s.substring(0, split).split("[:-]");
    String clock = s.substring(split + 2);
    int dot = clock.indexOf('.');
    String[] c = (dot < 0 ? clock : clock.substring(0, dot)).split(":");
    try {
      LocalDateTime t = LocalDateTime.of(Integer.parseInt(d[0]), Integer.parseInt(d[1]),
          Integer.parseInt(d[2]), Integer.parseInt(c[0]), c.length > 1 ? Integer.parseInt(c[1]) : 0,
          c.length > 2 ? Integer.parseInt(c[2]) : 0);
      wsec = t.toEpochSecond(ZoneOffset.UTC) + J1950_TO_J1970;
      fsec = (dot < 0) ? 0 : Double.parseDouble("0" + clock.substring(dot));
    } catch (RuntimeException e) {
      throw new MidasException("Bad time: " + text, e);
    }
  }

  /** Returns the time now. */
  public static Time currentTime() {
    long ms = System.currentTimeMillis();
    return new Time(Math.floorDiv(ms, 1000L) + J1950_TO_J1970, Math.floorMod(ms, 1000L) / 1000.0);
  }

  /** Sets the time, carrying whole seconds out of the fraction. */
  public Time set(double wsec, double fsec) {
    double whole = Math.floor(fsec);
    this.wsec = Math.floor(wsec) + whole;
    this.fsec = (wsec - Math.floor(wsec)) + (fsec - whole);
    if (this.fsec >= 1) {
      this.fsec -= 1;
      this.wsec += 1;
    }
    return this;
  }

  /** Returns the whole seconds since the epoch. */
  public double getWSec() {
    return wsec;
  }

  /** Returns the fractional seconds, in [0,1). */
  public double getFSec() {
    return fsec;
  }

  /** Returns the seconds since the epoch. */
  public double getSec() {
    return wsec + fsec;
  }

  /** Returns this time less the other, in seconds. */
  public double diff(Time other) {
    return (wsec - other.wsec) + (fsec - other.fsec);
  }

  /** Returns a copy moved by the seconds given. */
  public Time addSec(double sec) {
    return new Time(wsec + Math.floor(sec), fsec + (sec - Math.floor(sec)));
  }

  @Override
  public boolean equals(Object o) {
    return (o instanceof Time) && ((Time) o).wsec == wsec && ((Time) o).fsec == fsec;
  }

  @Override
  public int hashCode() {
    return Double.hashCode(wsec) * 31 + Double.hashCode(fsec);
  }

  /**
   * Returns {@code hh:mm:ss[.f]} on the epoch day and {@code yyyy:mm:dd::hh:mm:ss[.f]} after it,
   * the fraction without trailing zeros.
   */
  @Override
  public String toString() {
    String f = fraction().substring(1).replaceAll("0+$", "");
    return (wsec < 86400 ? clock("HH:mm:ss") : clock("yyyy:MM:dd::HH:mm:ss")) + (f.equals(".") ? "" : f);
  }

  /** Returns {@code yyyy:mm:dd::hh:mm:ss.ffffffffffff}, with twelve fraction digits. */
  public String toStringTColon() {
    return clock("yyyy:MM:dd::HH:mm:ss") + fraction().substring(1);
  }

  /** Returns the fraction to twelve digits: {@code 0.ffffffffffff}, or {@code 1.000000000000} rounded up. */
  private String fraction() {
    return String.format(Locale.ROOT, "%.12f", fsec);
  }

  private String clock(String pattern) {
    long carry = fraction().charAt(0) - '0';
    LocalDateTime t = LocalDateTime.ofEpochSecond((long) wsec + carry - J1950_TO_J1970, 0, ZoneOffset.UTC);
    return t.format(DateTimeFormatter.ofPattern(pattern));
  }
}
