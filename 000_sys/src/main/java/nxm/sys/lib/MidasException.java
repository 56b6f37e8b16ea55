package nxm.sys.lib;

/**
 * An error raised by the Midas library.
 */
public class MidasException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public MidasException(String msg) {
    super(msg);
  }

  public MidasException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
