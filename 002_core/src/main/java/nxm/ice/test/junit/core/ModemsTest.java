package nxm.ice.test.junit.core;

import nxm.ice.core.Modems;
import nxm.iq.core.IQMMAX;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/** The symbol maps every demodulator stage and the modulator share. */
public class ModemsTest extends NMTestCase {

	public ModemsTest(String test) {
		this(test, null);
	}

	public ModemsTest(String test, Midas comp) {
		super(test, comp);
	}

	/**
	 * For every type and bit mapping: as many bits as getBitsPerSym, distinct points inside the
	 * [-1,1) LUT square, and the same point set as the plain geometry up to the mapping's mirror.
	 */
	public void testSymbolMaps() {
		float[] x = new float[1024], y = new float[1024], gx = new float[1024], gy = new float[1024];
		for (int type = 0; type < 25; type++) {
			int bits = Modems.getBitsPerSym(type), n = 1 << bits;
			assertEquals(bits, Modems.getSymbolMap(type, -1, 1.0, 2.0, 16, gx, gy));
			float spacing = 1f / Modems.getGridSF(type);   // QAM point spacing
			for (int map = 0; map < 8; map++) {
				assertEquals(bits, Modems.getSymbolMap(type, map, 1.0, 1.0, 2, x, y));
				double sum = 0, gsum = 0;
				for (int s = 0; s < n; s++) {
					assertTrue(x[s] >= -1 && x[s] < 1 && y[s] >= -1 && y[s] < 1);
					for (int t = 0; t < s; t++)
						assertTrue(type + "/" + map, Math.hypot(x[s] - x[t], y[s] - y[t]) > 0.05);
					sum += x[s] * x[s] + y[s] * y[s];
					gsum += gx[s] * gx[s] + gy[s] * gy[s];
				}
				assertEquals(gsum, sum, 1e-4 * n);
			}
			// BRGC: points one QAM spacing apart (or PSK neighbours) differ in exactly one bit
			if (type == 7 || type == 12 || type == 18 || type == 20) {
				Modems.getSymbolMap(type, 1, 1.0, 1.0, 2, x, y);
				float near = (type == 12) ? 0.55f : spacing * 1.01f;
				for (int s = 0; s < n; s++)
					for (int t = 0; t < n; t++)
						if (s != t && Math.hypot(x[s] - x[t], y[s] - y[t]) < near)
							assertEquals(type + ": " + s + "," + t, 1, Integer.bitCount(s ^ t));
			}
		}
	}

	/** IQMMAX's search stops at the first type above F:SNR, so minimum SNRs must rise along it. */
	public void testMinSnrRisesAlongSearch() {
		int[] order = IQMMAX.CORE.automt;
		for (int i = 1; order[i] != 0; i++)
			assertTrue(order[i] + "", Modems.getMinSNR(order[i - 1]) <= Modems.getMinSNR(order[i]));
	}
}
