package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerShape;

/**
 * A shape file, drawn by a LayerShape.
 */
public class ShapeFile {

  public ShapeFile() {
  }

  /** Returns a new layer that draws this file. */
  public Layer getLayer() {
    return new LayerShape();
  }

  /** Closes the file; one that was never opened holds nothing to release. */
  public void close() {
  }
}
