package nxm.sys.libg;

/**
 * A layer of a picture from an image file.
 */
public class LayerImage extends Layer {

  public LayerImage() {
  }
}
