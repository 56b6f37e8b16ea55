package nxm.sys.libg;

import java.awt.Container;

import javax.swing.JPanel;

import nxm.sys.lib.MidasException;

/**
 * A plot: a panel that shows data in one of the plot modes. It is built and opened without a
 * window, so it also works with no display.
 */
public class MPlot extends JPanel {

  private static final long serialVersionUID = 1L;

  /** The plot modes; "" picks the mode from the data. */
  public static final String[] MODES = { "", "Mag", "Phase", "Real", "Imag", "RnI", "RvI",
      "10Log", "20Log", "X", "Y", "Z" };

  private final Container parent;
  private String mode = "";

  /** Makes a plot of the given name, to be placed in the parent container (may be null). */
  public MPlot(String name, Container parent) {
    setName(name);
    this.parent = parent;
  }

  /** Opens the plot, placing it in its parent container if it has one. */
  public boolean open() {
    if (parent != null) parent.add(this);
    return true;
  }

  /** Sets the plot mode, one of {@link #MODES} in any case. */
  public void setMode(String mode) {
    for (String m : MODES) {
      if (m.equalsIgnoreCase(mode.trim())) {
        this.mode = m;
        return;
      }
    }
    throw new MidasException("Unknown plot mode: " + mode);
  }

  /** Returns the plot mode, as written in {@link #MODES}. */
  public String getMode() {
    return mode;
  }
}
