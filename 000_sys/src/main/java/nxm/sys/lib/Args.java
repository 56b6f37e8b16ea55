package nxm.sys.lib;

/**
 * The arguments of a command; the list is empty.
 */
public class Args {

  /** Makes an empty argument list in the given context. */
  public Args(Midas midas) {
  }
}
