package nxm.sys.libg;

/**
 * A layer of the features of a GeoJSON file.
 */
public class LayerGeoJSON extends Layer {

  public LayerGeoJSON() {
  }
}
