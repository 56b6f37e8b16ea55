package nxm.iq.test.junit.core;

import nxm.ice.core.Modems;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.IQUWB;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/** The wide-band demodulator recovers AWG QPSK at 1.6 samples per symbol. */
public class IQUWBTest extends NMTestCase {

	public IQUWBTest(String test) {
		this(test, null);
	}

	public IQUWBTest(String test, Midas comp) {
		super(test, comp);
	}

	public void testQpsk() {
		int[] data = DMODTest.words(2500);
		int[] samples = DMODTest.modulate("QPSK", 16e6, 10e6, data, 500);
		IQUWB.JVM uwb = new IQUWB.JVM();
		assertEquals(0, uwb.set("S:MOD", DMODTest.val("QPSK")));   // loads the table, IQ_MOD included
		uwb.set("D:FS", DMODTest.val("16e6"));
		uwb.set("D:FSYM", DMODTest.val("10e6"));
		uwb.set("D:PADJ", DMODTest.val("1e-4"));   // timing step per symbol: a faster pull-in
		uwb.set("F:MINCV", DMODTest.val("-10"));   // lock below -10 dB
		uwb.open();
		int[] out = DMODTest.run(uwb, java.util.Arrays.copyOf(samples, samples.length & ~1));
		uwb.close();
		// Each output word is one symbol as complex int16; decide the nearest QPSK point.
		float[] x = new float[4], y = new float[4];
		Modems.getSymbolMap(7, 2, 1.0, 1.0, 2, x, y);
		int[] dec = new int[out.length];
		for (int i = 0; i < out.length; i++) {
			float fx = (short)out[i], fy = (short)(out[i] >> 16);
			for (int q = 1; q < 4; q++)
				if (fx * x[q] + fy * y[q] > fx * x[dec[i]] + fy * y[dec[i]]) dec[i] = q;
		}
		assertTrue("outputs " + out.length, out.length > 30000);
		assertEquals(0, DMODTest.errors(7, dec, DMODTest.symbols(data, 2), 12000));
		Value v = new Value();
		assertEquals(0, uwb.get("F:CVAR", v));
		assertTrue("CVAR " + v.toF(), v.toF() < -10);
	}

	/** An equalizer level set before open stays in use after an unlocked poll resets the equalizer. */
	public void testEqKeptAfterReset() {
		int[] samples = DMODTest.modulate("QPSK", 16e6, 10e6, DMODTest.words(2500), 500);
		IQUWB.JVM uwb = new IQUWB.JVM();
		uwb.set("S:MOD", DMODTest.val("QPSK"));
		uwb.set("D:FS", DMODTest.val("16e6"));
		uwb.set("D:FSYM", DMODTest.val("10e6"));
		uwb.set("D:PADJ", DMODTest.val("1e-4"));
		uwb.set("L:EQ", DMODTest.val("3"));
		uwb.open();
		uwb.set("F:MINCV", DMODTest.val("-70"));   // never locked: the fourth poll resets
		for (int i = 0; i < 4; i++) uwb.poll();
		uwb.set("F:MINCV", DMODTest.val("-10"));
		DMODTest.run(uwb, java.util.Arrays.copyOf(samples, samples.length & ~1));
		uwb.close();
		Value v = new Value();
		assertEquals(0, uwb.get("F:CVAR", v));
		assertTrue("CVAR " + v.toF(), v.toF() < -12);   // about -10.5 with the fixed unity tap
	}
}
