package nxm.sys.lib;

/**
 * String helpers.
 */
public class StringUtil {

  private StringUtil() {
  }

  /** Joins the parts with the separator between them. */
  public static String join(String[] parts, String sep) {
    return String.join(sep, parts);
  }
}
