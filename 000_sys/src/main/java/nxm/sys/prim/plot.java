package nxm.sys.prim;

import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.MWindow;

/**
 * The plot primitive: draws data files in a graphics window.
 */
public class plot implements GPrimitive {

  /** The window this primitive draws in. */
  public MWindow MW;
}
