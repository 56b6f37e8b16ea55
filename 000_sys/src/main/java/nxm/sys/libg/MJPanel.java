package nxm.sys.libg;

import javax.swing.JPanel;

/**
 * The Swing panel that a graphics window draws into.
 */
public class MJPanel extends JPanel {

  private static final long serialVersionUID = 1L;
}
