package nxm.sys.libg;

/**
 * A layer of the placemarks of a KML file.
 */
public class LayerKML extends Layer {

  public LayerKML() {
  }
}
