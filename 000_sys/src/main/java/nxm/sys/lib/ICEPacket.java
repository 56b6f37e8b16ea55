package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The header that opens each frame of a packet stream: the data format, the frame size and bytes
 * per atom, a 32-bit frame count, the time code of the frame's first sample and user data slots
 * (slot 0 holds XDelta, slot 1 XStart).
 * <p>
 * In a datagram the header takes {@link #BYTES} bytes, big-endian:
 * <pre>
 *  0  format      2 ASCII characters
 *  2  tcMode      1 byte
 *  3  tcStatus    1 byte
 *  4  count       unsigned 32-bit
 *  8  frameSize   32-bit
 * 12  bpa         32-bit float
 * 16  tcOffset    64-bit float
 * 24  tcWSec      64-bit float, whole seconds since 1950
 * 32  tcFSec      64-bit float, fractional seconds
 * 40  userData    4 x 64-bit float
 * </pre>
 */
public class ICEPacket {

  /** Number of user data slots. */
  public static final int USER_DATA_SLOTS = 4;
  /** Bytes the header takes in a datagram. */
  public static final int BYTES = 40 + 8 * USER_DATA_SLOTS;

  private String format;
  private int frameSize;
  private double bpa;
  private long count;
  private int tcMode;
  private int tcStatus;
  private double tcOffset;
  private final Time tc = new Time();
  private final double[] userData = new double[USER_DATA_SLOTS];

  /** A header for frames of frameSize atoms in the given format; BPA starts at the bytes of one atom of it. */
  public ICEPacket(String format, int frameSize, long count) {
    this.format = format;
    this.bpa = DataFile.bytesOf(format);
    this.frameSize = frameSize;
    setCount(count);
  }

  /** Reads a header laid out as the class describes from buf at off. */
  public ICEPacket(byte[] buf, int off) {
    ByteBuffer b = ByteBuffer.wrap(buf, off, BYTES);
    byte[] f = new byte[2];
    b.get(f);
    format = new String(f, StandardCharsets.US_ASCII);
    tcMode = b.get();
    tcStatus = b.get();
    count = b.getInt() & 0xFFFFFFFFL;
    frameSize = b.getInt();
    bpa = b.getFloat();
    tcOffset = b.getDouble();
    tc.set(b.getDouble(), b.getDouble());
    for (int i = 0; i < USER_DATA_SLOTS; i++) userData[i] = b.getDouble();
  }

  /** Writes the header into buf at off, as the class describes. */
  public void pack(byte[] buf, int off) {
    ByteBuffer b = ByteBuffer.wrap(buf, off, BYTES);
    b.put((format + "  ").substring(0, 2).getBytes(StandardCharsets.US_ASCII));
    b.put((byte) tcMode).put((byte) tcStatus).putInt((int) count).putInt(frameSize).putFloat((float) bpa);
    b.putDouble(tcOffset).putDouble(tc.getWSec()).putDouble(tc.getFSec());
    for (double d : userData) b.putDouble(d);
  }

  /** Sets the time code of the frame's first sample. */
  public void setTC(int tcMode, int tcStatus, double tcOffset, double wsec, double fsec) {
    this.tcMode = tcMode;
    this.tcStatus = tcStatus;
    this.tcOffset = tcOffset;
    tc.set(wsec, fsec);
  }

  /** Returns the time code of the frame's first sample. */
  public Time getTC() {
    return tc;
  }

  public void setFormat(String format) {
    this.format = format;
  }

  public void setBPA(double bpa) {
    this.bpa = bpa;
  }

  /** Returns the frame count, 0 to 2^32-1. */
  public long getUnsignedCount() {
    return count;
  }

  /** Sets the frame count; only its low 32 bits are kept, so -2 is 0xFFFFFFFE. */
  public void setCount(long count) {
    this.count = count & 0xFFFFFFFFL;
  }

  /** Returns the data bytes of the frame: frame size times BPA. */
  public int getBytes() {
    return (int) Math.round(frameSize * bpa);
  }

  public double getUserDataD(int slot) {
    return userData[slot];
  }

  public void setUserData(double value, int slot) {
    userData[slot] = value;
  }

  @Override
  public String toString() {
    return "ICEPacket{format=" + format + ", frameSize=" + frameSize + ", bpa=" + bpa + ", bytes=" + getBytes()
        + ", count=" + count + ", tc=" + tc + " (mode " + tcMode + ", status " + tcStatus + ", offset " + tcOffset
        + "), xdelta=" + userData[0] + ", xstart=" + userData[1] + "}";
  }
}
