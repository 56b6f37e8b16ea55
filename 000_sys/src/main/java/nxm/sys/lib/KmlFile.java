package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerKML;

/**
 * A KML (Keyhole Markup Language) file, drawn by a LayerKML.
 */
public class KmlFile {

  public KmlFile() {
  }

  /** Returns a new layer that draws this file. */
  public Layer getLayer() {
    return new LayerKML();
  }

  /** Closes the file; one that was never opened holds nothing to release. */
  public void close() {
  }
}
