package nxm.sys.test;

import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.MWindow;

/**
 * A graphics primitive for testing plots.
 */
public class plottester implements GPrimitive {

  /** The window this primitive draws in. */
  public MWindow MW;
}
