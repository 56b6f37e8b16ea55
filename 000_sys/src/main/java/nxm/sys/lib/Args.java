package nxm.sys.lib;

/**
 * The arguments of a command, read in the Midas context that runs it.
 */
public class Args {

  private final Midas midas;

  /** Makes an empty argument list in the given context. */
  public Args(Midas midas) {
    this.midas = midas;
  }

  /** Returns the context the arguments belong to. */
  public Midas getMidas() {
    return midas;
  }
}
