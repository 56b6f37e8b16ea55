package nxm.iq.test.junit.core;

import java.util.Random;

import nxm.ice.core.AWG;
import nxm.ice.core.LRS;
import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.DMOD;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/** DMOD demodulates AWG output (with and without LRS noise) back to the symbols sent. */
public class DMODTest extends NMTestCase {

	public DMODTest(String test) {
		this(test, null);
	}

	public DMODTest(String test, Midas comp) {
		super(test, comp);
	}

	static Value val(String s) {
		Value v = new Value();
		v.fromS(s);
		return v;
	}

	/** Runs words through core c in chunks, polling now and then; returns the output words. */
	static int[] run(Core c, int[] in) {
		Stream si = new Stream(256, 32, 32), so = new Stream(256, 32, 32);
		int[] out = new int[1024];
		int k = 0, n = 0;
		while (k < in.length || si.rok) {
			while (k < in.length && si.wok) si.wrL(in[k++]);
			c.process(si, so);
			for (; so.rok; n++) {
				if (n == out.length) out = java.util.Arrays.copyOf(out, 2 * n);
				out[n] = so.rdL();
			}
			if ((k & 0x3FFF) < 256) c.poll();
		}
		return java.util.Arrays.copyOf(out, n);
	}

	/** nw random data words. */
	static int[] words(int nw) {
		Random rnd = new Random(9);
		int[] data = new int[nw];
		for (int i = 0; i < nw; i++) data[i] = rnd.nextInt();
		return data;
	}

	/** The symbols AWG sends for data: bits taken LSB first, bits per symbol at a time. */
	static int[] symbols(int[] data, int bits) {
		int[] sym = new int[data.length * 32 / bits];
		for (int i = 0, bit = 0; i < sym.length; i++, bit += bits) {
			long w = (data[bit / 32] & 0xFFFFFFFFL) | ((bit / 32 + 1 < data.length) ? (long)data[bit / 32 + 1] << 32 : 0);
			sym[i] = (int)((w >>> (bit % 32)) & ((1 << bits) - 1));
		}
		return sym;
	}

	/** AWG samples at fs for the data words, plus LRS noise of rms noise counts. */
	static int[] modulate(String mod, double fs, double fsym, int[] data, int noise) {
		AWG.CORE awg = new AWG.CORE();
		awg.initSub(1, new Core.Halo());
		awg.set("S:MOD", val(mod));
		awg.set("D:FS", val("" + fs));
		awg.set("D:FSYM", val("" + fsym));
		awg.open();
		LRS.CORE lrs = new LRS.CORE();
		lrs.initSub(2, awg.halo);
		lrs.set("L:GAIN", val("" + noise));
		lrs.open();
		return run(lrs, run(awg, data));
	}

	/**
	 * Counts decisions (after the first skip) that differ from the symbols sent, for the best
	 * alignment and the best quarter-turn rotation (the equaliser and carrier loop cannot tell
	 * those apart without framing).
	 */
	static int errors(int type, int[] dec, int[] sent, int skip) {
		int bits = Modems.getBitsPerSym(type), m = 1 << bits;
		float[] x = new float[m], y = new float[m];
		Modems.getSymbolMap(type, 2, 1.0, 1.0, 2, x, y);
		int best = dec.length;
		for (int r = 0; r < 4; r++) {
			int[] rot = new int[m];
			for (int s = 0; s < m; s++) {
				float px = (r == 0) ? x[s] : (r == 1) ? -y[s] : (r == 2) ? -x[s] : y[s];
				float py = (r == 0) ? y[s] : (r == 1) ? x[s] : (r == 2) ? -y[s] : -x[s];
				float bd = 9;
				for (int q = 0; q < m; q++) {
					float d = (px - x[q]) * (px - x[q]) + (py - y[q]) * (py - y[q]);
					if (d < bd) { bd = d; rot[s] = q; }
				}
			}
			// The alignment is where 64 decisions from skip on nearly all match.
			for (int off = -skip; off < sent.length - skip; off++) {
				int bad = 0;
				for (int i = skip; i < skip + 64 && bad < 8; i++) {
					int j = i + off;
					if (j >= sent.length || rot[sent[j]] != dec[i]) bad++;
				}
				if (bad >= 8) continue;
				int err = 0;
				for (int i = skip; i < dec.length && i + off < sent.length; i++)
					if (rot[sent[i + off]] != dec[i]) err++;
				best = Math.min(best, err);
			}
		}
		return best;
	}

	/** DMOD opened for mod at FS 10e6 and fsym, with the format key set to fmt. */
	static DMOD.JVM dmod(String mod, double fsym, String key, String fmt) {
		DMOD.JVM dm = new DMOD.JVM();
		assertEquals(0, dm.set("MOD", val(mod)));
		dm.set("FS", val("10e6"));
		dm.set("FSYM", val("" + fsym));
		dm.set(key, val(fmt));
		dm.open();
		return dm;
	}

	private void demod(String mod, int type, double fsym, int nw, int noise, int skip) {
		int[] data = words(nw);
		int[] samples = modulate(mod, 10e6, fsym, data, noise);
		DMOD.JVM dm = dmod(mod, fsym, "FMT", "Auto");   // SDF writes [word, symbol] pairs, RFP passes them on
		int[] out = run(dm, samples);
		dm.close();
		int[] dec = new int[out.length / 2];
		for (int i = 0; i < dec.length; i++) dec[i] = out[2 * i + 1];
		assertTrue("decisions " + dec.length, dec.length > skip + 2000);
		assertEquals(0, errors(type, dec, symbols(data, Modems.getBitsPerSym(type)), skip));
		Value v = new Value();
		assertEquals(0, dm.get("CVAR", v));
		assertTrue("CVAR " + v.toF(), v.toF() < -20);
		assertEquals(0, dm.get("COFF", v));
		assertTrue("COFF " + v.toF(), Math.abs(v.toF()) < 1000);
		assertEquals(0, dm.get("MFACT", v));
		assertTrue("MFACT " + v.toF(), v.toF() > 0.8 && v.toF() < 1.25);
	}

	public void testQpsk() {
		demod("QPSK", 7, 4e6, 4000, 0, 20000);
	}

	public void test16QamNoisy() {
		demod("16QAM", 18, 4e6, 8000, 600, 45000);
	}

	/** At 4 samples per symbol the 16QAM table's MMA_AMDES lets the equaliser lock within 10000 symbols. */
	public void test16QamLock() {
		demod("16QAM", 18, 2.5e6, 2000, 600, 10000);
	}

	/** The AM table keeps the envelope: index 0.5 at 5 kHz comes back as 0.5. */
	public void testAmIndex() {
		int[] s = new int[400000];
		for (int i = 0; i < s.length; i++) s[i] = (int)(8000 * (1 + 0.5 * Math.cos(2 * Math.PI * 5e3 * i / 10e6)));
		DMOD.JVM dm = dmod("AM", 2.5e6, "FMT", "RawIQ");
		int[] out = run(dm, s);
		dm.close();
		// Two magnitudes at FSYM per word, the older in the low half; the index is the tone over the mean.
		double dc = 0, re = 0, im = 0;
		for (int i = 2 * out.length - 50000; i < 2 * out.length; i++) {
			int v = (i & 1) == 0 ? (short)out[i / 2] : out[i / 2] >> 16;
			dc += v;
			re += v * Math.cos(2 * Math.PI * 5e3 * i / 2.5e6);
			im += v * Math.sin(2 * Math.PI * 5e3 * i / 2.5e6);
		}
		assertEquals(0.5, 2 * Math.hypot(re, im) / dc, 0.01);
	}

	public void test4Fsk() {
		demod("4FSK", 5, 4e6, 2000, 0, 10000);
	}

	/** A carrier offset read from COFF (in Hz) and set back leaves the loop where it was. */
	public void testCoffSetBack() {
		int[] data = words(8000);
		int[] s = modulate("16QAM", 10e6, 4e6, data, 0);
		for (int i = 0; i < s.length; i++) {   // 3 kHz carrier offset
			double x = (short)s[i], y = s[i] >> 16, p = 2 * Math.PI * 3e3 * i / 10e6;
			s[i] = ((int)Math.round(x * Math.cos(p) - y * Math.sin(p)) & 0xFFFF) | (int)Math.round(x * Math.sin(p) + y * Math.cos(p)) << 16;
		}
		DMOD.JVM dm = dmod("16QAM", 4e6, "FMT", "Auto");
		run(dm, java.util.Arrays.copyOf(s, s.length / 2));
		Value v = new Value();
		assertEquals(0, dm.get("COFF", v));
		assertEquals(3e3, v.toF(), 50);
		dm.set("COFF", v);
		int[] out = run(dm, java.util.Arrays.copyOfRange(s, s.length / 2, s.length));
		int[] dec = new int[out.length / 2];
		for (int i = 0; i < dec.length; i++) dec[i] = out[2 * i + 1];
		assertEquals(0, errors(18, dec, symbols(data, 4), 0));
	}

	/** Each FMT name, to DMOD (SDF and RFP) or to SDF alone, acts as its place from 1. */
	public void testFmtNames() {
		int[] samples = modulate("QPSK", 10e6, 4e6, words(300), 0);
		String[] names = {"RawIQ", "Auto", "Hard", "VHard", "Soft", "VSoft", "Soft3", "VSoft3"};
		for (String key : new String[] {"FMT", "SDF_FMT"})
			for (int i = 0; i < 8; i++)
				assertTrue(key + "=" + names[i], java.util.Arrays.equals(run(dmod("QPSK", 4e6, key, names[i]), samples),
						run(dmod("QPSK", 4e6, key, "" + (i + 1)), samples)));
	}
}
