package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A text file, read or written as a whole. A name that starts with {@code ram:} names a file
 * held in memory for the life of the program; a {@code file:} prefix is dropped.
 */
public class TextFile {

  /** Open mode: read the file. */
  public static final int INPUT = 1;
  /** Open mode: write the file anew; the text is stored on close. */
  public static final int OUTPUT = 2;

  private static final String RAM_PREFIX = "ram:";
  private static final Map<String, String> RAM = new ConcurrentHashMap<>();

  private final Midas midas;
  private final String name;
  private String content;
  private int pos;
  private StringBuilder out;

  public TextFile(Midas midas, String name) {
    this.midas = midas;
    this.name = name.startsWith("file:") ? name.substring(5) : name;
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
    if (isRam()) {
      content = RAM.get(name.substring(RAM_PREFIX.length()));
      if (content == null) throw new MidasException("No such ram file: " + name);
    } else {
      try {
        content = new String(Files.readAllBytes(new File(name).toPath()), StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new MidasException("Cannot read " + name + ": " + e.getMessage(), e);
      }
    }
    pos = 0;
  }

  /** Returns the rest of the text of a file opened for reading. */
  public String readAll() {
    if (content == null) throw new MidasException("Not open for reading: " + name);
    String s = content.substring(pos);
    pos = content.length();
    return s;
  }

  /** Adds a line to a file opened for writing. */
  public void writeln(String line) {
    if (out == null) throw new MidasException("Not open for writing: " + name);
    out.append(line).append('\n');
  }

  /** Closes the file; a file opened for writing is stored, replacing what was there. */
  public void close() {
    if (out != null) {
      String text = out.toString();
      out = null;
      if (isRam()) {
        RAM.put(name.substring(RAM_PREFIX.length()), text);
      } else {
        try {
          Files.write(new File(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          throw new MidasException("Cannot write " + name + ": " + e.getMessage(), e);
        }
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
    boolean done = isRam() ? RAM.remove(name.substring(RAM_PREFIX.length())) != null
        : new File(name).delete();
    if (!done && !quiet) {
      (midas != null ? midas : Shell.getMidasContext()).warning("Cannot erase " + name);
    }
    return done;
  }

  /** Returns the name that reopens this file. */
  public String getURL() {
    return name;
  }

  private boolean isRam() {
    return name.startsWith(RAM_PREFIX);
  }
}
