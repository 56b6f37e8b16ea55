package nxm.ice.test.junit.core;

import java.util.Random;

import nxm.ice.core.Modems;
import nxm.ice.core.RFP;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/**
 * Each FEC family: RFP.CORE encodes random words, errors are put into the channel bits, and
 * Modems.IFEC, started a few bits into the stream, finds the alignment and returns the data.
 */
public class IFECTest extends NMTestCase {

	public IFECTest(String test) {
		this(test, null);
	}

	public IFECTest(String test, Midas comp) {
		super(test, comp);
	}

	static final int NW = 120, DROP = 3;
	final Random rnd = new Random(5);
	int[] data;
	int reported;

	/** Channel bits (one per entry) RFP.CORE makes of NW random words, without framing. */
	int[] encode(String fec, String scr) {
		data = new int[NW];
		for (int i = 0; i < NW; i++) data[i] = rnd.nextInt();
		RFP.CORE r = new RFP.CORE();
		r.initSub(1, new Core.Halo());
		Value v = new Value();
		v.fromS(fec);
		r.set("S:FEC", v);
		v.fromS(scr);
		r.set("S:SCR", v);
		r.open();
		Stream si = new Stream(NW, 32, 32), so = new Stream(8 * NW, 32, 32);
		for (int w : data) si.wrL(w);
		r.process(si, so);
		int[] bits = new int[32 * 8 * NW];
		int n = 0;
		for (; so.rok; n += 32) {
			int w = so.rdL();
			for (int i = 0; i < 32; i++) bits[n + i] = w >>> i & 1;
		}
		return java.util.Arrays.copyOf(bits, n);
	}

	/**
	 * Decodes the channel values (0..15, 0..7 with 3-bit soft) from bit DROP on, two per call;
	 * returns the number of wrong data bits after the first skip decoded ones, or -1 if the
	 * output cannot be lined up with the data.
	 */
	int decode(String fec, int vflg, int[] val, int skip) {
		Value v = new Value();
		v.fromS(fec);
		Modems.IFEC f = new Modems.IFEC(9);
		f.open(v.toItem(FECS), 0, vflg);
		int bpd = ((vflg & 1) != 0) ? 3 : ((vflg & 2) != 0) ? 4 : 1;
		int[] out = new int[32 * NW];
		int n = 0;
		reported = 0;
		for (int i = DROP; i + 1 < val.length; i += 2) {
			int sh = (bpd == 1) ? 3 : 0;		// hard input takes the top bit
			int r = f.process(val[i] >> sh | (val[i + 1] >> sh) << bpd, 2 * bpd);
			for (int c = 0; c < (r >> 16 & 15); c++) out[n++] = r >> c & 1;
			reported += r >> 24 & 15;
		}
		for (int off = 0; off < 200; off++) {
			int bad = 0;
			for (int j = skip; j < n && j + off < 32 * NW; j++)
				if (out[j] != (data[(j + off) / 32] >>> (j + off) % 32 & 1)) bad++;
			if (bad < (n - skip) / 4) return bad;
		}
		return -1;
	}

	static final String FECS = "NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23";

	/** Hard values with t errors at random places in every 4th n-bit block. */
	int[] blockErrors(int[] bits, int n, int t) {
		int[] val = new int[bits.length];
		for (int i = 0; i < bits.length; i++) val[i] = 15 * bits[i];
		for (int b = 0; b + n <= bits.length; b += 4 * n)
			for (int e = 0; e < t; e++) val[b + (e * n + rnd.nextInt(n)) / t] ^= 15;
		return val;
	}

	/** Hard values with each bit wrong with probability p. */
	int[] randomErrors(int[] bits, double p) {
		int[] val = new int[bits.length];
		for (int i = 0; i < bits.length; i++) val[i] = 15 * (bits[i] ^ (rnd.nextDouble() < p ? 1 : 0));
		return val;
	}

	private void block(String fec, int n, int t) {
		assertEquals(fec, 0, decode(fec, 0, blockErrors(encode(fec, "NONE"), n, t), 800));
		assertTrue(fec, reported > 0);
	}

	public void testRepetition() {
		block("REP1", 3, 1);
		block("REP3", 7, 3);
	}

	public void testHammingAndSecDed() {
		block("HAM74", 7, 1);
		block("HAM128", 12, 1);
		block("SD7264", 72, 1);
		// A double error in a SEC-DED word is reported as more than one correction.
		Modems.IFEC f = new Modems.IFEC(9);
		f.open(5, 0, 0);
		int r = f.process(0x06, 8);
		assertEquals(2, r >> 24 & 15);
	}

	public void testGolay() {
		block("GLY2412", 24, 3);
	}

	public void testConvolutional() {
		assertEquals(0, decode("V27", 0, randomErrors(encode("V27", "NONE"), 0.02), 600));
		assertEquals(0, decode("V27P78", 0, randomErrors(encode("V27P78", "NONE"), 0.002), 600));
		assertTrue(reported > 0);
		// Soft input: 10% of the bits arrive wrong but unsure (6 or 9), which only the soft
		// metric can outvote.
		int[] bits = encode("V29P23", "NONE"), val = new int[bits.length];
		for (int i = 0; i < bits.length; i++)
			val[i] = (rnd.nextDouble() < 0.1) ? 6 + 3 * (1 - bits[i]) : 15 * bits[i];
		assertEquals(0, decode("V29P23", 2, val, 600));
		assertTrue(decode("V29P23", 0, randomErrors(bits, 0.1), 600) != 0);
		bits = encode("V39", "NONE");
		val = new int[bits.length];
		for (int i = 0; i < bits.length; i++)
			val[i] = (rnd.nextDouble() < 0.15) ? 3 + 1 - bits[i] : 7 * bits[i];
		assertEquals(0, decode("V39", 1, val, 600));
	}

	public void testLowRate() {
		assertEquals(0, decode("V615", 0, randomErrors(encode("V615", "NONE"), 0.03), 600));
	}

	/** 8PSK labels (3 bits each, LSB first) moved by step points, on a random fraction p of them. */
	int[] labelErrors(int[] bits, double p, int step) {
		int[] val = new int[bits.length];
		for (int i = 0; i + 2 < bits.length; i += 3) {
			int z = bits[i] | bits[i + 1] << 1 | bits[i + 2] << 2;
			if (rnd.nextDouble() < p) z = (z + step) & 7;
			for (int b = 0; b < 3; b++) val[i + b] = 15 * (z >> b & 1);
		}
		return val;
	}

	public void testTcm() {
		// Neighbouring points in place of 2% of the symbols.
		assertEquals(0, decode("TCM23", 0, labelErrors(encode("TCM23", "NONE"), 0.02, 1), 600));
		assertTrue(reported > 0);
		// Every point turned half a turn: the differential code still decodes.
		assertEquals(0, decode("DTCM23", 0, labelErrors(encode("DTCM23", "NONE"), 1, 4), 600));
	}

	public void testScrambler() {
		int[] bits = encode("NONE", "V35");
		int diff = 0;
		for (int i = 0; i < bits.length; i++) diff += bits[i] ^ (data[i / 32] >>> i % 32 & 1);
		assertTrue(diff > bits.length / 4);
		assertEquals(0, decode("NONE", 0x08, randomErrors(bits, 0), 100));
	}
}
