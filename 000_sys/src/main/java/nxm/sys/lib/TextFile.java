package nxm.sys.lib;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;

/**
 * A text file, read or written as a whole. It is named as {@link FileName} takes names, so
 * {@code ram:name} is a file held in memory.
 */
public class TextFile {

  /** Open mode: read the file. */
  public static final int INPUT = 1;
  /** Open mode: write the file anew; the text is stored on close. */
  public static final int OUTPUT = 2;

  private final Midas midas;
  private final FileName fn;
  private String content;
  private int pos;
  private StringBuilder out;

  public TextFile(Midas midas, FileName fn) {
    this.midas = (midas != null) ? midas : Shell.getMidasContext();
    this.fn = fn;
  }

  public TextFile(Midas midas, String name) {
    this(midas, new FileName(name));
  }

  public TextFile(String name) {
    this(null, name);
  }

  /** Opens the file for reading. */
  public void open() {
    open(INPUT);
  }

  /**
   * Opens the file for reading ({@link #INPUT}) or writing ({@link #OUTPUT}).
   *
   * @throws MidasException when the file cannot be read
   */
  public void open(int mode) {
    close();
    if (mode == OUTPUT) {
      out = new StringBuilder();
      return;
    }
    try (SeekableByteChannel ch = fn.open(midas, false)) {
      ByteBuffer b = ByteBuffer.allocate((int) ch.size());
      while (b.hasRemaining() && ch.read(b) >= 0) {
        // read on
      }
      content = new String(b.array(), 0, b.position(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new MidasException("Cannot read " + fn + ": " + e.getMessage(), e);
    }
    pos = 0;
  }

  /** Returns the rest of the text of a file opened for reading. */
  public String readAll() {
    if (content == null) throw new MidasException("Not open for reading: " + fn);
    String s = content.substring(pos);
    pos = content.length();
    return s;
  }

  /** Adds a line to a file opened for writing. */
  public void writeln(String line) {
    if (out == null) throw new MidasException("Not open for writing: " + fn);
    out.append(line).append('\n');
  }

  /** Closes the file; a file opened for writing is stored, replacing what was there. */
  public void close() {
    if (out != null) {
      ByteBuffer b = ByteBuffer.wrap(out.toString().getBytes(StandardCharsets.UTF_8));
      out = null;
      try (SeekableByteChannel ch = fn.open(midas, true)) {
        while (b.hasRemaining()) ch.write(b);
      } catch (IOException e) {
        throw new MidasException("Cannot write " + fn + ": " + e.getMessage(), e);
      }
    }
    content = null;
  }

  /**
   * Deletes the file.
   *
   * @param quiet when false, a file that could not be deleted is warned about
   * @return whether the file was deleted
   */
  public boolean erase(boolean quiet) {
    close();
    boolean done = fn.isRam() ? RamFile.delete(fn.getName()) : fn.getFile(midas).delete();
    if (!done && !quiet) midas.warning("Cannot erase " + fn);
    return done;
  }

  /** Returns the name that reopens this file. */
  public String getURL() {
    return fn.isRam() ? "ram:" + fn.getName() : fn.getFile(midas).getPath();
  }
}
