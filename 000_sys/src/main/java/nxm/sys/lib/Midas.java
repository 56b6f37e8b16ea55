package nxm.sys.lib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A Midas context: the options, the aux folders and the log of one session.
 */
public class Midas {

  private static final Logger LOG = Logger.getLogger(Midas.class.getName());

  /** The I/O settings of this context. */
  public final IO io = new IO();

  /** Logs an information line. */
  public void info(String msg) {
    LOG.info(msg);
  }

  /** Logs a warning line. */
  public void warning(String msg) {
    LOG.warning(msg);
  }

  /**
   * The I/O settings of a context: its named options and its aux folders.
   */
  public static class IO {

    private final Set<String> options = new LinkedHashSet<>();
    private final String[] auxPaths = { addSeparator(System.getProperty("java.io.tmpdir")) };
    private int writeAux = 0;

    /** Returns the options that are on, as a comma-separated list that setOptions takes back. */
    public String getOptions() {
      return String.join(",", options);
    }

    /**
     * Changes the options. Each comma-separated name with a "+" prefix is turned on and with a
     * "-" prefix turned off. When no name has a prefix, the list replaces every option.
     */
    public void setOptions(String list) {
      String[] names = list.trim().isEmpty() ? new String[0] : list.split(",");
      boolean replace = true;
      for (String name : names) {
        name = name.trim();
        if (name.startsWith("+") || name.startsWith("-")) replace = false;
      }
      if (replace) options.clear();
      for (String name : names) {
        name = name.trim();
        if (name.startsWith("-")) options.remove(name.substring(1));
        else if (name.startsWith("+")) options.add(name.substring(1));
        else options.add(name);
      }
    }

    /** Tells whether the named option is on. */
    public boolean getOption(String name) {
      return options.contains(name);
    }

    /** Returns the number of the aux folder that output goes to. */
    public int getWriteAux() {
      return writeAux;
    }

    /** Returns the folder path of an aux, ending in a separator. */
    public String getAuxPath(int aux) {
      return auxPaths[aux];
    }

    /**
     * Returns the names (with extension, without folder) of the files in {@code dir} named
     * {@code name.ext}; {@code ext} comes without its dot. Never null.
     */
    public String[] listFiles(String dir, String name, String ext) {
      String want = name + "." + ext;
      String[] names = new File(dir).list((d, n) -> n.equals(want) && new File(d, n).isFile());
      return (names == null) ? new String[0] : names;
    }

    /**
     * Returns the files in {@code dir} whose bare name (with extension) the filter accepts, in
     * name order. Never null.
     */
    public FileName[] listFileNames(String dir, FilenameFilter filter) {
      String[] names = new File(dir).list(filter);
      if (names == null) return new FileName[0];
      Arrays.sort(names);
      FileName[] out = new FileName[names.length];
      for (int i = 0; i < names.length; i++) out[i] = new FileName(new File(dir, names[i]));
      return out;
    }

    private static String addSeparator(String dir) {
      return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }
  }
}
