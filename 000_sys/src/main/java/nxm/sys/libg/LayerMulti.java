package nxm.sys.libg;

/**
 * A layer of several traces (the columns of a CSV file).
 */
public class LayerMulti extends Layer {

  public LayerMulti() {
  }
}
