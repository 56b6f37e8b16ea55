package nxm.sys.libg;

import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;

/**
 * Prescaling of a plot: tells whether the plot's scale can be set from a data file before it
 * is drawn. For type 1000 files that holds only for the modes that show the data as stored:
 * the auto mode, Real for scalar data, RnI for complex data and, for spectra (frequency
 * X units), the magnitude modes Mag, 10Log and 20Log.
 */
public class PrescaleSupport {

  /** The X units of frequency data (Hz). */
  private static final int XUNITS_FREQ = 3;

  private Midas midas;
  private MPlot plot;
  private String fileName;
  private int type, xunits;
  private String format = "";

  /** Sets the context, the plot and the name of the file to prescale; the arguments are not read. */
  public boolean initPrescale(Midas midas, MPlot plot, Args args, String fileName) {
    this.midas = midas;
    this.plot = plot;
    this.fileName = fileName;
    return true;
  }

  /** Opens the file and reads the type, format and X units from its header. */
  public boolean open() {
    DataFile df = new DataFile(midas, fileName);
    df.open();
    type = df.getType();
    format = df.getFormat();
    xunits = df.getXUnits();
    df.close();
    return true;
  }

  /** Tells whether a type 1000 file is prescaled in the plot's current mode. */
  public boolean isSupported1000Mode() {
    if (type / 1000 != 1) return false;
    String mode = plot.getMode();
    char dataMode = format.isEmpty() ? 'S' : format.charAt(0);
    switch (mode) {
      case "":
        return true;
      case "Real":
        return dataMode == 'S';
      case "RnI":
        return dataMode == 'C';
      case "Mag":
      case "10Log":
      case "20Log":
        return xunits == XUNITS_FREQ;
      default:
        return false;
    }
  }
}
