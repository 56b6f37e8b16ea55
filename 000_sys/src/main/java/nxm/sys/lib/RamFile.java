package nxm.sys.lib;

import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory (RAM) file. The contents are kept by name for the life of the JVM, so a file
 * written and closed can be opened again by name; each open gives a channel with its own
 * position over the one shared contents.
 */
public class RamFile implements SeekableByteChannel {

  /** The bytes of one RAM file. */
  private static class Contents {
    byte[] buf = new byte[256];
    int size;
  }

  private static final Map<String, Contents> FILES = new ConcurrentHashMap<>();

  private final Contents c;
  private long pos;
  private boolean open = true;

  private RamFile(Contents c) {
    this.c = c;
  }

  /**
   * Opens the RAM file of the given name. With {@code create} set, any old contents are dropped
   * and an empty file made; otherwise the file must exist.
   */
  public static RamFile open(String name, boolean create) {
    Contents c = create ? new Contents() : FILES.get(name);
    if (c == null) throw new MidasException("No RAM file " + name);
    if (create) FILES.put(name, c);
    return new RamFile(c);
  }

  @Override
  public int read(ByteBuffer dst) throws ClosedChannelException {
    check();
    synchronized (c) {
      if (pos >= c.size) return -1;
      int n = (int) Math.min(dst.remaining(), c.size - pos);
      dst.put(c.buf, (int) pos, n);
      pos += n;
      return n;
    }
  }

  @Override
  public int write(ByteBuffer src) throws ClosedChannelException {
    check();
    synchronized (c) {
      int n = src.remaining();
      long end = pos + n;
      if (end > Integer.MAX_VALUE) throw new MidasException("RAM file over 2 GB");
      if (end > c.buf.length) c.buf = Arrays.copyOf(c.buf, (int) Math.min(Integer.MAX_VALUE, Math.max(end, 2L * c.buf.length)));
      if (pos > c.size) Arrays.fill(c.buf, c.size, (int) pos, (byte) 0);
      src.get(c.buf, (int) pos, n);
      pos = end;
      c.size = (int) Math.max(c.size, end);
      return n;
    }
  }

  @Override
  public long position() {
    return pos;
  }

  @Override
  public RamFile position(long newPosition) {
    pos = newPosition;
    return this;
  }

  @Override
  public long size() {
    synchronized (c) {
      return c.size;
    }
  }

  @Override
  public RamFile truncate(long size) {
    synchronized (c) {
      c.size = (int) Math.min(c.size, size);
      pos = Math.min(pos, size);
    }
    return this;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public void close() {
    open = false;
  }

  private void check() throws ClosedChannelException {
    if (!open) throw new ClosedChannelException();
  }
}
