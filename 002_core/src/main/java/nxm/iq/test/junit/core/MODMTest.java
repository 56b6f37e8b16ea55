package nxm.iq.test.junit.core;

import nxm.ice.core.RFP;
import nxm.ice.lib.Core;
import nxm.iq.core.DMOD;
import nxm.iq.core.MODM;
import nxm.iq.demo.ModemLoop;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/**
 * MODM returns the data words it is given, after sync, and DMOD recovers them from RFP.CORE and
 * AWG output; with noise the uncoded run shows bit errors that the FEC codes correct.
 */
public class MODMTest extends NMTestCase {

	public MODMTest(String test) {
		this(test, null);
	}

	public MODMTest(String test, Midas comp) {
		super(test, comp);
	}

	/**
	 * ModemLoop's bit errors of the received words against the sent ones; -1 if none is found or
	 * fewer than a third come back.
	 */
	static int bitErrors(int[] sent, int[] got) {
		return got.length < sent.length / 3 ? -1 : ModemLoop.bitErrors(sent, got, 0);
	}

	private int modm(String mod, String fec, int noise, int nw) {
		int[] data = DMODTest.words(nw);
		MODM.JVM m = new MODM.JVM();
		m.set("S:MOD", DMODTest.val(mod));
		m.set("D:FS", DMODTest.val("10e6"));
		m.set("D:FSYM", DMODTest.val("2.5e6"));
		m.set("S:RFP", DMODTest.val("ICE"));
		m.set("S:FEC", DMODTest.val(fec));
		m.set("S:FMT", DMODTest.val("Hard"));
		m.set("L:NOISE", DMODTest.val("" + noise));
		m.open();
		int[] out = DMODTest.run(m, data);
		m.close();
		return bitErrors(data, out);
	}

	public void testRoundTrip() {
		assertEquals(0, modm("QPSK", "NONE", 0, 6000));
		// Noise levels at which the uncoded words carry bit errors: a few dozen here, each word
		// counted against the sent word it lines up with.
		int err = modm("QPSK", "NONE", 3300, 8000);
		assertTrue("bit errors " + err, err > 0 && err < 200);
		assertEquals(0, modm("QPSK", "V27P34", 3300, 8000));
		assertEquals(0, modm("QPSK", "HAM74", 3300, 8000));
		assertTrue(modm("16QAM", "NONE", 1600, 8000) > 0);
		assertEquals(0, modm("16QAM", "V27", 1600, 8000));
		assertEquals(0, modm("16QAM", "GLY2412", 1600, 8000));
	}

	/** Framed (and, with a FEC, encoded) AWG samples through DMOD with the same RFP, FEC and SCR; bit errors. */
	private static int framedDmod(String fec) {
		int[] data = DMODTest.words(6000);
		RFP.CORE rfp = new RFP.CORE();
		rfp.initSub(1, new Core.Halo());
		rfp.set("S:RFP", DMODTest.val("ICE"));
		if (fec != null) rfp.set("S:FEC", DMODTest.val(fec));
		rfp.set("S:SCR", DMODTest.val("V35"));
		rfp.open();
		int[] samples = DMODTest.modulate("QPSK", 10e6, 4e6, DMODTest.run(rfp, data), 0);
		DMOD.JVM dm = new DMOD.JVM();
		dm.set("MOD", DMODTest.val("QPSK"));
		dm.set("FS", DMODTest.val("10e6"));
		dm.set("FSYM", DMODTest.val("4e6"));
		dm.set("FMT", DMODTest.val("Hard"));
		dm.set("RFP", DMODTest.val("ICE"));
		if (fec != null) dm.set("FEC", DMODTest.val(fec));
		dm.set("SCR", DMODTest.val("V35"));
		dm.open();
		int[] out = DMODTest.run(dm, samples);
		dm.close();
		return bitErrors(data, out);
	}

	/** DMOD with RFP and FEC set takes framed, encoded AWG samples back to the data words. */
	public void testDmodFraming() {
		assertEquals(0, framedDmod("V29P23"));
	}

	/** A scrambler without FEC: DMOD descrambles the framed words and passes them on. */
	public void testDmodScramblerNoFec() {
		assertEquals(0, framedDmod(null));
	}
}
