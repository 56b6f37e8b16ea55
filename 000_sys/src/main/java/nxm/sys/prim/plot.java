package nxm.sys.prim;

import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.MWindow;

/**
 * The plot primitive: it holds the graphics window it draws in.
 */
public class plot implements GPrimitive {

  /** The window this primitive draws in. */
  public MWindow MW;
}
