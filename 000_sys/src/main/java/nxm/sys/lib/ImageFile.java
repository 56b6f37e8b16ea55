package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerImage;

/**
 * An image file, drawn by a LayerImage.
 */
public class ImageFile {

  public ImageFile() {
  }

  /** Returns a new layer that draws this file. */
  public Layer getLayer() {
    return new LayerImage();
  }

  /** Closes the file; one that was never opened holds nothing to release. */
  public void close() {
  }
}
