package nxm.sys.libg;

import java.awt.Container;

/**
 * The window of a graphics primitive: it holds the container the primitive draws into.
 */
public class MWindow {

  /** The container that the primitive draws into. */
  public Container panel;
}
