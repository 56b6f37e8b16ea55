package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerGeoJSON;

/**
 * A GeoJSON file, whose layer is a LayerGeoJSON.
 */
public class GeoJSONFile {

  public GeoJSONFile() {
  }

  /** Returns a new layer for this file. */
  public Layer getLayer() {
    return new LayerGeoJSON();
  }

  /** Closes the file, which holds nothing open. */
  public void close() {
  }
}
