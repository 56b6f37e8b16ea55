package nxm.sys.libg;

/**
 * A layer of one-dimensional (type 1000) data.
 */
public class Layer1D extends Layer {

  public Layer1D() {
  }
}
