package nxm.sys.lib;

import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerMulti;

/**
 * A CSV (comma-separated values) file, drawn by a LayerMulti.
 */
public class CsvFile {

  public CsvFile() {
  }

  /** Returns a new layer that draws this file. */
  public Layer getLayer() {
    return new LayerMulti();
  }

  /** Closes the file; one that was never opened holds nothing to release. */
  public void close() {
  }
}
