package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerImage;

/**
 * An image file, whose layer is a LayerImage.
 */
public class ImageFile {

  public ImageFile() {
  }

  /** Returns a new layer for this file. */
  public Layer getLayer() {
    return new LayerImage();
  }

  /** Closes the file, which holds nothing open. */
  public void close() {
  }
}
