package nxm.ice.core;

/**
 * Modulation tables of the IQ cores. A modulation type is its position in the list
 * NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,
 * 64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM, and a bit mapping its position in
 * LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE.
 *
 * <p>Symbol points lie in the [-1,1) square the demodulator LUTs cover. QAM points are the cell
 * centres +-(2k+1)/(2 gsf) of a 2gsf x 2gsf grid (cross QAM folds the ends of a 2:1 rectangle
 * onto the top and bottom rows). Every other type uses gsf 1 (APSK 2), and its outer ring has
 * radius R (gsf-0.5)/gsf, with R the radius of the demodulator ring tables: 1.414 for PSK and the
 * 8QAM corners, 1 for APSK.</p>
 */
public class Modems {

	static final int[] BITS = {0,0,0,0,1,2,1,2,2,2,2,2,3,4,4,5,6,3,4,5,6,7,8,9,10};
	static final int[] GSF  = {1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,2,2,1,2,3,4,6,8,12,16};
	static final float[] MINSNR = {0,0,0,0,10,13,7,10,10,10,10,10,14,20,16,20,24,14,17,20,23,26,29,32,35};
	static final int[][] APSK_N = {{4,12}, {4,12,16}, {4,12,20,28}};
	static final float[][] APSK_R = {{1/2.57f,1}, {0.23255813f,0.58837205f,1}, {0.18867923f,0.47735846f,0.75471693f,1}};

	/** Bits per symbol (log2 of the point count; 0 for NONE, CW, AM and FM). */
	public static int getBitsPerSym(int type) {
		return (type >= 0 && type < BITS.length) ? BITS[type] : 0;
	}

	/** Grid scale factor: half the number of QAM grid cells per axis, 1 for PSK, 2 for APSK. */
	public static int getGridSF(int type) {
		return (type >= 0 && type < GSF.length) ? GSF[type] : 1;
	}

	/** Lowest SNR (dB) at which the type is worth trying; rises with the order. */
	public static float getMinSNR(int type) {
		return (type >= 0 && type < MINSNR.length) ? MINSNR[type] : 0;
	}

	private static int invGray(int g) {
		int p = 0;
		for (; g != 0; g >>= 1) p ^= g;
		return p;
	}

	/**
	 * Fills x[s], y[s] with the point sent for symbol value s (s below 2^bits), scaled by scale,
	 * and returns bits. map below 0 gives the BRGC geometry. LINEAR numbers the points in order,
	 * BRGC Gray-codes them (per axis for QAM), BRGCIB inverts every bit, BRGCIX, BRGCIY and
	 * BRGCIXY mirror the I, Q or both axes, BRGCNT swaps I and Q, BRGCBE reverses the bit order.
	 * FSK tone k is the point at (k-(M-1)/2) midx/(M nper) turns, its phase step per sample over M
	 * so that the M tones stay apart.
	 * NONE, CW, AM and FM have the one point (R,0).
	 */
	public static int getSymbolMap(int type, int map, double scale, double midx, int nper, float[] x, float[] y) {
		int b = getBitsPerSym(type);
		int n = 1 << b, mask = n - 1;
		int gsf = getGridSF(type);
		double sc = (gsf - 0.5) / gsf;
		boolean lin = map == 0;
		for (int s = 0; s < n; s++) {
			int v = (map == 2) ? ~s & mask : s;
			if (map == 7) v = Integer.reverse(s) >>> (32 - b);
			double px, py;
			if (type >= 18) {
				int bx = (b + 1) / 2, by = b / 2;     // I takes the low bits
				int ix = v & ((1 << bx) - 1), iy = v >> bx;
				if (!lin) { ix = invGray(ix); iy = invGray(iy); }
				int cx = 2 * ix - (1 << bx) + 1, cy = 2 * iy - (1 << by) + 1;
				int h = 3 << (by - 1);                // half width of the cross in odd units
				if (bx > by && Math.abs(cx) > h) {
					int d = Math.abs(cx) - h;
					int ny = Integer.signum(cy) * ((1 << by) + d);
					cx = Integer.signum(cx) * ((1 << by) - Math.abs(cy));
					cy = ny;
				}
				px = cx / (2.0 * gsf);
				py = cy / (2.0 * gsf);
			} else {
				int p = lin ? v : invGray(v);
				double r, ph;
				if (type == 17) {                     // 8QAM: 4 points on the axes, 4 corners
					r = (p < 4) ? 0.587725 : 1.414214;
					ph = (p & 3) / 4.0 + ((p < 4) ? 0 : 0.125);
				} else if (type >= 14) {              // APSK rings, inner first
					int[] rn = APSK_N[type - 14];
					int ring = 0;
					for (; p >= rn[ring]; ring++) p -= rn[ring];
					r = APSK_R[type - 14][ring];
					ph = (p + 0.5) / rn[ring];
				} else if (type == 4 || type == 5) {
					r = 1.414;
					ph = (p - (n - 1) / 2.0) * midx / (n * nper);
				} else if (type >= 6) {               // BPSK, the QPSK family, 8PSK, 16PSK
					r = 1.414;
					ph = (type >= 12) ? (double)p / n : (type == 6) ? p / 2.0 : (p + 0.5) / 4;
				} else {
					r = 1.414;
					ph = 0;
				}
				px = r * Math.cos(2 * Math.PI * ph) * sc;
				py = r * Math.sin(2 * Math.PI * ph) * sc;
			}
			if (map == 3 || map == 5) px = -px;
			if (map == 4 || map == 5) py = -py;
			if (map == 6) { double t = px; px = py; py = t; }
			x[s] = (float)(px * scale);
			y[s] = (float)(py * scale);
		}
		return b;
	}

	/** Minimal stand-in until the FEC issue: every code acts as NONE (bits pass unchanged). */
	public static class IFEC {
		public IFEC(int order) { }
		public void open(int fec, int upp, int vflg) { }
		public double getRatio() { return 1.0; }
		/** Bits 9..0 the input bits, 19..16 their count (at most 10), 27..24 no errors. */
		public int process(int bits, int nbits) { return (bits & 0x3FF) | (Math.min(nbits, 10) << 16); }
		public void processRepunc() { }
	}
}
