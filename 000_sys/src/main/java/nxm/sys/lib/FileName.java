package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A file name as the library takes it, split into folder, name and qualifiers.
 * The forms understood are:
 * <ul>
 * <li>a path, absolute or relative: {@code /data/x.prm};</li>
 * <li>a bare name, found in the write aux folder of the context: {@code x.prm};</li>
 * <li>a dotted name whose leading parts name a package folder on the class path:
 * {@code nxm.sys.test.test_outoforder.tmp} is {@code nxm/sys/test/test_outoforder.tmp} (when
 * no such folder exists the name is a bare one);</li>
 * <li>an in-memory (RAM) file, as {@code ram:x.tmp} or with the qualifier {@code x.tmp{AUX=RAM}}.</li>
 * </ul>
 * Qualifiers follow the name in braces, as comma-separated {@code KEY=VALUE} pairs; the keys are
 * kept in upper case. {@code AUX=RAM} makes a RAM file.
 */
public class FileName {

  private final String folder;
  private final String name;
  private final Map<String, String> quals = new LinkedHashMap<>();

  /** Parses a name given in any of the forms above. */
  public FileName(String name) {
    String s = name.trim();
    if (s.endsWith("}") && s.indexOf('{') >= 0) {
      int b = s.lastIndexOf('{');
      for (String q : s.substring(b + 1, s.length() - 1).split(",")) {
        int eq = q.indexOf('=');
        if (eq > 0) quals.put(q.substring(0, eq).trim().toUpperCase(), q.substring(eq + 1).trim());
      }
      s = s.substring(0, b).trim();
    }
    if (s.regionMatches(true, 0, "ram:", 0, 4)) {
      quals.put("AUX", "RAM");
      s = s.substring(4);
    }
    int slash = Math.max(s.lastIndexOf('/'), s.lastIndexOf(File.separatorChar));
    folder = (slash < 0) ? "" : s.substring(0, slash + 1);
    this.name = s.substring(slash + 1);
  }

  /** The name of a file on disk. */
  public FileName(File file) {
    this(file.getAbsolutePath());
  }

  /** Returns the name with its extension, without folder or qualifiers. */
  public String getName() {
    return name;
  }

  /** Tells whether this names an in-memory file. */
  public boolean isRam() {
    return "RAM".equalsIgnoreCase(quals.get("AUX"));
  }

  /**
   * Returns the file on disk this names: a dotted name goes to its package folder on the class
   * path when that folder exists, and a name with no folder to the write aux folder.
   */
  public File getFile(Midas M) {
    if (isRam()) throw new MidasException("RAM file " + name + " is not on disk");
    if (!folder.isEmpty()) return new File(folder, name);
    int dot = name.lastIndexOf('.');
    int pkg = (dot < 0) ? -1 : name.lastIndexOf('.', dot - 1);
    if (pkg > 0) {
      URL url = FileName.class.getClassLoader().getResource(name.substring(0, pkg).replace('.', '/'));
      if (url != null && "file".equals(url.getProtocol())) {
        return new File(url.getPath().replace("%20", " "), name.substring(pkg + 1));
      }
    }
    return new File(M.io.getAuxPath(M.io.getWriteAux()), name);
  }

  /**
   * Opens the file for reading or, when {@code write} is set, creates it afresh for writing. A
   * RAM file is kept (by name) until it is created again.
   */
  public SeekableByteChannel open(Midas M, boolean write) {
    if (isRam()) return RamFile.open(name, write);
    File f = getFile(M);
    try {
      return write ? Files.newByteChannel(f.toPath(), StandardOpenOption.CREATE,
          StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ, StandardOpenOption.WRITE)
          : Files.newByteChannel(f.toPath(), StandardOpenOption.READ);
    } catch (IOException e) {
      throw new MidasException("Cannot open " + f + ": " + e.getMessage(), e);
    }
  }

  /** Returns the name with its extension, without folder or qualifiers. */
  @Override
  public String toString() {
    return name;
  }
}
