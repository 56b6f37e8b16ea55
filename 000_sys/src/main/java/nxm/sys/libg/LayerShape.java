package nxm.sys.libg;

/**
 * A layer of the shapes of a shape file.
 */
public class LayerShape extends Layer {

  public LayerShape() {
  }
}
