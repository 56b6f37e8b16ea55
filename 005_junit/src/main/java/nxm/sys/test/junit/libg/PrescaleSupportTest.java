package nxm.sys.test.junit.libg;

import nxm.sys.lib.Args;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.PrescaleSupport;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Test;

public class PrescaleSupportTest extends NMTestCase {

	public PrescaleSupportTest(String methodName) {
		this(methodName, null);
	}

	public PrescaleSupportTest(String methodName, Midas midas) {
		super(methodName, midas);
	}

	/**
	 * Checks for each combination of X units, data format and plot mode
	 * whether a type 1000 file is auto-prescaled.
	 */
	@Test
	public void testIsSupported1000Mode() {
		// arrays that must be same size
		String[] tests = { "xunit_freq_scalar", "xunit_freq_complex", "xunit_time_scalar",
				"xunit_time_complex", };
		int[] xunits = { 3, 3, 1, 1, };
		String[] formats = { "SF", "CF", "SF", "CF", };
		// There is one row per entry of tests and one column per entry of modes. Both arrays must
		// stay aligned with expected.
		boolean[][] expected = { { true, true, false, true, false, false, false, true, true, false,
				false, false },
				{ true, true, false, false, false, true, false, true, true, false, false, false },
				{ true, false, false, true, false, false, false, false, false, false, false, false },
				{ true, false, false, false, false, true, false, false, false, false, false,
						false }, };

		// plot modes to check, one per column of expected
		String modeList = ",Mag,Phase,Real,Imag,RnI,RvI,10Log,20Log,X,Y,Z";
		// split keeps the leading empty string, so modes[0] is "" and there are 12 modes, matching
		// the 12 columns.
		String[] modes = modeList.split(",");

		MPlot MP = new MPlot("MP4MODE", null);
		MP.open();
		Args MA = new Args(getMidas());
		// for each data file type test
		for (int testNum = 0; testNum < tests.length; ++testNum) {
			// create a DataFile in RAM with this test's XUnit and format
			DataFile df = new DataFile(getMidas(), tests[testNum] + ".tmp{AUX=RAM}");
			df.setXUnits(xunits[testNum]);
			df.setFormat(formats[testNum]);
			df.setType(1000);
			// The file is written and closed before PrescaleSupport opens it by the same RAM name.
			// It must therefore exist with the xunits, format and type set above.
			df.open(DataFile.OUTPUT);
			df.close();

			// get a testing prescale support
			PrescaleSupport support = new PrescaleSupport();
			// The support object is rebuilt for each file. The same MPlot is reused, and only its
			// mode changes per check.
			support.initPrescale(getMidas(), MP, MA, tests[testNum] + ".tmp{AUX=RAM}");
			support.open();
			// for each mode
			for (int modeNum = 0; modeNum < modes.length; ++modeNum) {
				// set the mode on the plot
				MP.setMode(modes[modeNum]);

				boolean autoPrescale = support.isSupported1000Mode();
				assertEquals(tests[testNum] + "with XUnits " + xunits[testNum] + " & "
						+ formats[testNum].charAt(0) + " data auto-prescales", expected[testNum][modeNum],
						autoPrescale);
			}

		}
	}
}
