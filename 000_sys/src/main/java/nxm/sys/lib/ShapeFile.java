package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerShape;

/**
 * A shape file, whose layer is a LayerShape.
 */
public class ShapeFile {

  public ShapeFile() {
  }

  /** Returns a new layer for this file. */
  public Layer getLayer() {
    return new LayerShape();
  }

  /** Closes the file, which holds nothing open. */
  public void close() {
  }
}
