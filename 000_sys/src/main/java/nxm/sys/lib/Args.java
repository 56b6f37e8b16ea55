package nxm.sys.lib;

/**
 * The arguments of a command; the list is empty, as nothing reads arguments yet.
 */
public class Args {

  /** Makes an empty argument list in the given context. */
  public Args(Midas midas) {
  }
}
