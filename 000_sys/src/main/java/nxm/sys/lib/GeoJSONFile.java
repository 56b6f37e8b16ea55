package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerGeoJSON;

/**
 * A GeoJSON file, drawn by a LayerGeoJSON.
 */
public class GeoJSONFile {

  public GeoJSONFile() {
  }

  /** Returns a new layer that draws this file. */
  public Layer getLayer() {
    return new LayerGeoJSON();
  }

  /** Closes the file; one that was never opened holds nothing to release. */
  public void close() {
  }
}
