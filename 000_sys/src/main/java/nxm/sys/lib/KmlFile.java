package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerKML;

/**
 * A KML (Keyhole Markup Language) file, whose layer is a LayerKML.
 */
public class KmlFile {

  public KmlFile() {
  }

  /** Returns a new layer for this file. */
  public Layer getLayer() {
    return new LayerKML();
  }

  /** Closes the file, which holds nothing open. */
  public void close() {
  }
}
