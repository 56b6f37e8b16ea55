package nxm.sys.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nxm.sys.libg.Layer;
import nxm.sys.libg.Layer1D;
import nxm.sys.libg.Layer2D;
import nxm.sys.libg.LayerT5;

/**
 * A binary data file: a fixed header that describes the data, the data, and a trailer with the
 * time line entries. The file is on disk or, for names with {@code {AUX=RAM}} or {@code ram:},
 * in memory (see {@link FileName}), where a closed file stays for other DataFiles to open.
 *
 * <p>Types: 1000 is a run of elements along x (one atom each); 2000 is a run of frames, each of
 * {@link #getFrameSize()} atoms along x, the frames along y; 5000 is a run of records along y,
 * each made of the named fields added with {@link #addField}.
 *
 * <p>Formats are two characters, mode then type. Mode: S scalar (1 value), C complex (2), V
 * vector (3), Q quad (4), M matrix (9), or a digit 1-9 for that many values. Type: B int8, I
 * int16, L int32, X int64, F float32, D float64, A one ASCII character. So "CF" is a complex
 * float pair (8 bytes) and "8A" eight characters. Values are big-endian.
 *
 * <p>Layout (big-endian): the 96-byte fixed header
 * <pre>
 *  0 "NXMD"           4 int type           8 format (2 chars)  10 short field count
 * 12 int xunits      16 (4 bytes spare)   20 int frame size
 * 24 long data start 32 long data size in bytes
 * 40 double xstart   48 double xdelta     56 double ystart     64 double ydelta
 * 72 int time line entries                76 (20 bytes spare)
 * </pre>
 * then 24 bytes per record field (16 ASCII name bytes, blank padded; 2 format chars; 2 spare;
 * int byte offset in the record), then the data at the data start, then 24 bytes per time line
 * entry (double element offset, double whole seconds, double fractional seconds).
 *
 * <p>Times: element k lies at {@code start + k * delta} seconds since 1950 (x axis for type 1000,
 * y axis otherwise) unless {@link #setTimeAt} pinned the time of an element at or before it.
 */
public class DataFile {

  /** Mode of {@link #open(int)}: read an existing file. */
  public static final int INPUT = 1;
  /** Mode of {@link #open(int)}: create the file and write it. */
  public static final int OUTPUT = 2;

  private static final byte[] MAGIC = "NXMD".getBytes(StandardCharsets.US_ASCII);
  private static final int HEADER = 96;
  private static final int FIELD = 24;
  private static final int NAME = 16;

  private final Midas M;
  private final FileName fn;
  private SeekableByteChannel ch;
  private int mode;

  private int type = 1000;
  private String format = "SF";
  private int xunits;
  private int frameSize = 1;
  private double xstart;
  private double xdelta = 1;
  private double ystart;
  private double ydelta = 1;
  private long dataStart = HEADER;
  private long dataSize;
  private final List<String> fieldNames = new ArrayList<>();
  private final List<String> fieldFormats = new ArrayList<>();
  private final List<Integer> fieldOffsets = new ArrayList<>();
  private int recordSize;
  private TimeLine timeLine = new TimeLine(new Time(), 1);

  /** A data file of the given name, not yet open; the header holds the defaults (1000, SF). */
  public DataFile(Midas M, String name) {
    this.M = M;
    this.fn = new FileName(name);
  }

  /** Opens the file for input and reads its header. */
  public void open() {
    open(INPUT);
  }

  /**
   * Opens the file: for {@link #INPUT} reads the header and goes to the first element; for
   * {@link #OUTPUT} creates the file, writes the header as set so far and starts the data.
   */
  public void open(int mode) {
    if (ch != null) close();
    if (mode != INPUT && mode != OUTPUT) throw new MidasException("Bad open mode " + mode);
    ch = fn.open(M, mode == OUTPUT);
    this.mode = mode;
    try {
      if (mode == OUTPUT) {
        dataStart = HEADER + FIELD * fieldNames.size();
        dataSize = 0;
        writeHeader(0);
      } else {
        readHeader();
      }
      ch.position(dataStart);
    } catch (IOException | RuntimeException e) {
      closeQuietly();
      throw new MidasException("Cannot open " + fn + ": " + e.getMessage(), e);
    }
  }

  /** Closes the file; an output file gets its time line and final header first. */
  public void close() {
    if (ch == null) return;
    try {
      if (mode == OUTPUT) {
        ByteBuffer b = ByteBuffer.allocate(24 * timeLine.size());
        for (int i = 0; i < timeLine.size(); i++) {
          Time t = timeLine.getEntry(i);
          b.putDouble(timeLine.getOffset(i)).putDouble(t.getWSec()).putDouble(t.getFSec());
        }
        ch.position(dataStart + dataSize);
        writeFully(b.flip());
        ch.truncate(dataStart + dataSize + b.limit());
        writeHeader(timeLine.size());
      }
    } catch (IOException e) {
      throw new MidasException("Cannot close " + fn + ": " + e.getMessage(), e);
    } finally {
      closeQuietly();
    }
  }

  /**
   * Writes {@code len} bytes at the current position; for a time-stamped stream these should be
   * whole elements. Returns the bytes written.
   */
  public int write(byte[] buf, int off, int len) {
    if (mode != OUTPUT || ch == null) throw new MidasException(fn + " is not open for output");
    try {
      writeFully(ByteBuffer.wrap(buf, off, len));
      dataSize = Math.max(dataSize, ch.position() - dataStart);
      return len;
    } catch (IOException e) {
      throw new MidasException("Cannot write " + fn + ": " + e.getMessage(), e);
    }
  }

  /**
   * Reads up to {@code len} bytes of data from the current position. Returns the bytes read, or
   * -1 at the end of the data.
   */
  public int read(byte[] buf, int off, int len) {
    if (ch == null) throw new MidasException(fn + " is not open");
    try {
      long left = dataStart + dataSize - ch.position();
      if (left <= 0) return (len == 0) ? 0 : -1;
      ByteBuffer b = ByteBuffer.wrap(buf, off, (int) Math.min(len, left));
      while (b.hasRemaining() && ch.read(b) >= 0) {
      }
      return b.position() - off;
    } catch (IOException e) {
      throw new MidasException("Cannot read " + fn + ": " + e.getMessage(), e);
    }
  }

  /** Returns the element the next read or write starts at. */
  private double tell() {
    try {
      return (ch == null) ? 0 : (double) (ch.position() - dataStart) / getBPE();
    } catch (IOException e) {
      throw new MidasException("Cannot tell " + fn + ": " + e.getMessage(), e);
    }
  }

  /**
   * Pins the time of the next element written (of the element at the current position). An
   * entry that runs time backwards is handled as {@code notify} says. Returns whether it was kept.
   */
  public boolean setTimeAt(Time t, TimeLine.NotifyInvalidEntry notify) {
    return timeLine().add(tell(), t, notify);
  }

  /**
   * Returns the time of the element at {@code offset}, put in {@code t} when that is given (else
   * in a new Time).
   */
  public Time getTimeAt(double offset, Time t) {
    Time at = timeLine().getTimeAt(offset);
    return (t == null) ? at : t.set(at.getWSec(), at.getFSec());
  }

  private TimeLine timeLine() {
    boolean x = (type == 1000);
    timeLine.set(new Time().addSec(x ? xstart : ystart), x ? xdelta : ydelta);
    return timeLine;
  }

  /**
   * Adds a field at the end of the type 5000 record, {@code format} giving its size (e.g. "VD"
   * for three doubles, "8A" for eight characters).
   */
  public void addField(String name, String format) {
    if (name.length() > NAME) throw new MidasException("Field name over " + NAME + " chars: " + name);
    int size = bytesOf(format);
    fieldNames.add(name.toUpperCase());
    fieldFormats.add(format);
    fieldOffsets.add(recordSize);
    recordSize += size;
  }

  /** Returns the index of the named record field, or -1. */
  public int findField(String name) {
    return fieldNames.indexOf(name.toUpperCase());
  }

  public String getFieldFormat(int i) {
    return fieldFormats.get(i);
  }

  /**
   * Returns value k of field i (see {@link #findField}) of a record read with {@link #read}, as a
   * double.
   */
  public double getFieldD(byte[] rec, int i, int k) {
    char t = fieldFormats.get(i).charAt(1);
    return getD(rec, fieldOffsets.get(i) + k * bytesOf("S" + t), t);
  }

  /** Returns the ASCII field i of a record read with {@link #read}, blanks trimmed. */
  public String getFieldS(byte[] rec, int i) {
    return new String(rec, fieldOffsets.get(i), bytesOf(fieldFormats.get(i)),
        StandardCharsets.US_ASCII).trim();
  }

  /** Returns the value of type t (B, I, L, X, F or D) at byte off of buf. */
  public static double getD(byte[] buf, int off, char t) {
    ByteBuffer b = ByteBuffer.wrap(buf);
    switch (Character.toUpperCase(t)) {
      case 'B': return b.get(off);
      case 'I': return b.getShort(off);
      case 'L': return b.getInt(off);
      case 'X': return b.getLong(off);
      case 'F': return b.getFloat(off);
      case 'D': return b.getDouble(off);
      default: throw new MidasException("No number of type " + t);
    }
  }

  /** Returns the bytes of one value of the two-character format (mode count × type size). */
  public static int bytesOf(String format) {
    if (format == null || format.length() != 2) throw new MidasException("Bad format " + format);
    char m = Character.toUpperCase(format.charAt(0));
    int count = "SCVQ".indexOf(m) + 1;
    if (m == 'M') count = 9;
    if (m >= '1' && m <= '9') count = m - '0';
    int size = "BIXLFDA".indexOf(Character.toUpperCase(format.charAt(1)));
    if (count == 0 || size < 0) throw new MidasException("Bad format " + format);
    return count * new int[] { 1, 2, 8, 4, 4, 8, 1 }[size];
  }

  /**
   * Returns a new layer for this file, by its type: 1000 a Layer1D, 2000 a Layer2D, 5000
   * a LayerT5. Call it once the file is open.
   */
  public Layer getLayer() {
    Layer layer;
    switch (type / 1000) {
      case 1: layer = new Layer1D(); break;
      case 2: layer = new Layer2D(); break;
      case 5: layer = new LayerT5(); break;
      default: throw new MidasException("No layer for type " + type);
    }
    layer.setFile(this);
    return layer;
  }

  /** Returns the name, without folder or qualifiers. */
  public String getName() {
    return fn.getName();
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    if (type != 1000 && type != 2000 && type != 5000) throw new MidasException("Bad type " + type);
    this.type = type;
  }

  /** Returns the two-character format; its first char is the mode (S scalar, C complex...). */
  public String getFormat() {
    return format;
  }

  public void setFormat(String format) {
    bytesOf(format);
    this.format = format.toUpperCase();
  }

  /** Returns the units code of x (1 time in s, 3 frequency in Hz...). */
  public int getXUnits() {
    return xunits;
  }

  public void setXUnits(int xunits) {
    this.xunits = xunits;
  }

  /** Returns the atoms per frame of a type 2000 file; 1 for the other types. */
  public int getFrameSize() {
    return (type == 2000) ? frameSize : 1;
  }

  public void setFrameSize(int frameSize) {
    if (frameSize < 1) throw new MidasException("Bad frame size " + frameSize);
    this.frameSize = frameSize;
  }

  public double getXStart() {
    return xstart;
  }

  public void setXStart(double xstart) {
    this.xstart = xstart;
  }

  public double getXDelta() {
    return xdelta;
  }

  public void setXDelta(double xdelta) {
    this.xdelta = xdelta;
  }

  public double getYStart() {
    return ystart;
  }

  public void setYStart(double ystart) {
    this.ystart = ystart;
  }

  public void setYDelta(double ydelta) {
    this.ydelta = ydelta;
  }

  /** Returns the bytes per atom: one value of the format, or one record for type 5000. */
  public int getBPA() {
    return (type == 5000) ? recordSize : bytesOf(format);
  }

  /** Returns the bytes per element: an atom, a frame (frame size × BPA) or a record. */
  public int getBPE() {
    return getFrameSize() * getBPA();
  }

  /** Returns the number of whole elements in the data. */
  public double getSize() {
    int bpe = getBPE();
    return (bpe == 0) ? 0 : dataSize / bpe;
  }

  private void writeHeader(int entries) throws IOException {
    ByteBuffer b = ByteBuffer.allocate((int) dataStart);
    b.put(MAGIC).putInt(type).put(format.getBytes(StandardCharsets.US_ASCII))
        .putShort((short) fieldNames.size()).putInt(xunits).putInt(0).putInt(frameSize)
        .putLong(dataStart).putLong(dataSize).putDouble(xstart).putDouble(xdelta)
        .putDouble(ystart).putDouble(ydelta).putInt(entries).position(HEADER);
    for (int i = 0; i < fieldNames.size(); i++) {
      b.put(String.format("%-" + NAME + "s", fieldNames.get(i)).getBytes(StandardCharsets.US_ASCII))
          .put(fieldFormats.get(i).getBytes(StandardCharsets.US_ASCII)).putShort((short) 0)
          .putInt(fieldOffsets.get(i));
    }
    ch.position(0);
    writeFully(b.flip());
  }

  private void readHeader() throws IOException {
    ByteBuffer b = readAt(0, HEADER);
    byte[] magic = new byte[4];
    b.get(magic);
    if (!Arrays.equals(magic, MAGIC)) throw new MidasException("not a data file");
    type = b.getInt();
    format = ascii(b, 2);
    int fields = b.getShort();
    xunits = b.getInt();
    b.getInt();
    frameSize = b.getInt();
    dataStart = b.getLong();
    dataSize = b.getLong();
    xstart = b.getDouble();
    xdelta = b.getDouble();
    ystart = b.getDouble();
    ydelta = b.getDouble();
    int entries = b.getInt();
    fieldNames.clear();
    fieldFormats.clear();
    fieldOffsets.clear();
    recordSize = 0;
    b = readAt(HEADER, FIELD * fields);
    for (int i = 0; i < fields; i++) {
      String name = ascii(b, NAME).trim();
      String fmt = ascii(b, 2);
      b.getShort();
      addField(name, fmt);
      if (b.getInt() != fieldOffsets.get(i)) throw new MidasException("bad offset of field " + name);
    }
    b = readAt(dataStart + dataSize, 24 * entries);
    timeLine = new TimeLine(new Time(), 1);
    for (int i = 0; i < entries; i++) {
      double offset = b.getDouble();
      timeLine.add(offset, new Time(b.getDouble(), b.getDouble()), TimeLine.NotifyInvalidEntry.WARNING);
    }
  }

  private ByteBuffer readAt(long pos, int len) throws IOException {
    ByteBuffer b = ByteBuffer.allocate(len);
    ch.position(pos);
    while (b.hasRemaining()) {
      if (ch.read(b) < 0) throw new MidasException("file ends inside its header or trailer");
    }
    return b.flip();
  }

  private static String ascii(ByteBuffer b, int len) {
    byte[] s = new byte[len];
    b.get(s);
    return new String(s, StandardCharsets.US_ASCII);
  }

  private void writeFully(ByteBuffer b) throws IOException {
    while (b.hasRemaining()) ch.write(b);
  }

  private void closeQuietly() {
    try {
      ch.close();
    } catch (IOException e) {
      M.warning("Cannot close " + fn + ": " + e.getMessage());
    }
    ch = null;
  }
}
