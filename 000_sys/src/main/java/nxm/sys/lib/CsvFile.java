package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerMulti;

/**
 * A CSV (comma-separated values) file, whose layer is a LayerMulti.
 */
public class CsvFile {

  public CsvFile() {
  }

  /** Returns a new layer for this file. */
  public Layer getLayer() {
    return new LayerMulti();
  }

  /** Closes the file, which holds nothing open. */
  public void close() {
  }
}
