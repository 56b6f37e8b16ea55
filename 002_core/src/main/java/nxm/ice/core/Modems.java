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
	static final float[] MINSNR = {0,0,0,0,10,13,7,10,10,10,10,10,14,16,16,20,23,14,17,20,23,26,29,32,35};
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

	/**
	 * Lowest SNR (dB) at which the type is worth trying; rises along IQMMAX's search order,
	 * which stops at the first type above F:SNR.
	 */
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
	 * FSK tone k is the point at (k-(M-1)/2)/(2M) turns whatever midx and nper, which IQDDC (2, 16)
	 * and AWG and IQSDF (1, 2) pass differently for the same tones.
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
					ph = (p - (n - 1) / 2.0) / (2 * n);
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

	/**
	 * FEC decoder of the receive framer (IQRFP). fec is the position in
	 * NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12..V27P78,
	 * V29,V29P12..V29P78,V39,V615,TCM,TCM23,DTCM23; RFP.CORE encodes with the same codes.
	 *
	 * <p>Block codes are systematic, data bits first (in time) then check bits, and are decoded
	 * by syndrome table from hard decisions. REPn repeats each bit 2n+1 times; HAM74 and HAM128
	 * are Hamming codes, HAM84, SD2216, SD3932 and SD7264 SEC-DED codes (odd-weight columns), and
	 * GLY2412 the extended Golay code (3 errors corrected). V27 and V29 are the rate 1/2 K=7
	 * (171,133 octal) and K=9 (753,561) codes, Pnm punctured to rate n/m; V39 is rate 1/3 K=9
	 * (557,663,711) and V615 rate 1/6 K=15. They are Viterbi decoded from hard or soft input.
	 * TCM, TCM23 and DTCM23 are Ungerboeck codes for 8PSK with the natural (MAP=LINEAR) labels:
	 * two data bits x1, x2 give the 3-bit label z0 z1 z2 (z1 = x1, z2 = x2, z0 from a systematic
	 * feedback encoder with parity-check polynomials h0, h1, h2), sent LSB first. TCM is the
	 * 4-state code (5,2,0 octal), TCM23 the 8-state code (11,2,4) and DTCM23 the 4-state code
	 * with x2 differentially encoded, which makes it transparent to a half-turn rotation. They
	 * are Viterbi decoded on the squared distance between 8PSK points (hard input) or on the
	 * bit soft values.</p>
	 *
	 * <p>The block, puncture or label alignment is found by running one decoder per bit offset
	 * and following the one with the fewest corrections; once it is clearly right only that one
	 * runs, until its errors rise again. Flag 0x08 of vflg adds a V.35 (1+x^-3+x^-20)
	 * self-synchronising descrambler after the decoder (IQRFP sets it for V35 and IES alike).</p>
	 */
	public static class IFEC {
		static final String[] PX = {"1", "10", "101", "1000", "10101", "100101", "1000101"};
		static final String[] PY = {"1", "11", "110", "1111", "11010", "111010", "1111010"};
		static final int[][] POLYS = {{0171, 0133}, {0753, 0561}, {0557, 0663, 0711},
				{042631, 047245, 056507, 073363, 077267, 064537}};

		/** Block code {n, k, t, data columns of the check matrix...}, or null. */
		static int[] blockCode(int fec) {
			if (fec >= 1 && fec <= 3) return new int[] {2 * fec + 1, 1, fec, (1 << (2 * fec)) - 1};
			int[] nkt = (fec == 4) ? new int[] {7, 4, 1} : (fec == 5) ? new int[] {8, 4, 1}
					: (fec == 6) ? new int[] {12, 8, 1} : (fec == 7) ? new int[] {24, 12, 3}
					: (fec == 8) ? new int[] {22, 16, 1} : (fec == 9) ? new int[] {39, 32, 1}
					: (fec == 10) ? new int[] {72, 64, 1} : null;
			if (nkt == null) return null;
			int n = nkt[0], k = nkt[1], r = n - k;
			int[] c = java.util.Arrays.copyOf(nkt, 3 + k);
			if (fec == 7) {                           // Golay g(x) = 0xC75, plus overall parity
				for (int i = 0; i < k; i++) {
					int rem = 1 << (11 + i);
					for (int b = 22; b >= 11; b--)
						if ((rem >> b & 1) != 0) rem ^= 0xC75 << (b - 11);
					c[3 + i] = rem | ((Integer.bitCount(rem) + 1 & 1) << 11);
				}
				return c;
			}
			boolean secded = (fec == 5) || (fec >= 8);
			int i = 0;
			for (int w = 2; w <= r && i < k; w++) {   // by weight, then value
				if (secded && (w & 1) == 0) continue;
				for (int v = 3; v < (1 << r) && i < k; v++)
					if (Integer.bitCount(v) == w) c[3 + i++] = v;
			}
			return c;
		}

		/** Convolutional code {K, n, P, polys (n), step masks (P)}, or null. */
		static int[] convCode(int fec) {
			int g = (fec >= 11 && fec <= 18) ? 0 : (fec >= 19 && fec <= 26) ? 1
					: (fec == 27) ? 2 : (fec == 28) ? 3 : -1;
			if (g < 0) return null;
			int[] p = POLYS[g];
			int n = p.length;
			int pi = (g == 0) ? fec - 12 : (g == 1) ? fec - 20 : -1;
			String px = (pi < 0) ? "1" : PX[pi], py = (pi < 0) ? "1" : PY[pi];
			int[] c = new int[3 + n + px.length()];
			c[0] = (g == 0) ? 7 : (g == 3) ? 15 : 9;
			c[1] = n;
			c[2] = px.length();
			for (int j = 0; j < n; j++)		// the octal taps read newest bit first
				c[3 + j] = Integer.reverse(p[j]) >>> (32 - c[0]);
			for (int s = 0; s < c[2]; s++)
				c[3 + n + s] = (n > 2) ? (1 << n) - 1 : (px.charAt(s) - '0') | (py.charAt(s) - '0') << 1;
			return c;
		}

		/** TCM code {h0, h1, h2, differential}, or null. */
		static int[] tcmCode(int fec) {
			return (fec == 29) ? new int[] {05, 02, 0, 0} : (fec == 30) ? new int[] {011, 02, 04, 0}
					: (fec == 31) ? new int[] {05, 02, 0, 1} : null;
		}

		/** The state after label z (bit 0 of the state is the next z0). */
		static int tcmNext(int[] h, int st, int z) {
			for (int i = 0; i < 3; i++)
				if ((z >> i & 1) != 0) st ^= h[i];
			return st >> 1;
		}

		/** Self-synchronising scrambler 1 + x^-3 + x^-20 (V.35). */
		static final class Scrambler {
			int reg;
			int scramble(int x) {
				int y = x ^ (reg >> 2 & 1) ^ (reg >> 19 & 1);
				reg = reg << 1 | y;
				return y;
			}
			int descramble(int y) {
				int x = y ^ (reg >> 2 & 1) ^ (reg >> 19 & 1);
				reg = reg << 1 | y;
				return x;
			}
		}

		/** A decoder at one bit offset; put takes a soft bit (0 sure 0 .. 15 sure 1). */
		abstract class Dec {
			int skip, errs, nd;
			abstract void put(int v);
			void out(int bit, int nerr) {
				errs += nerr;
				nd++;
				if (this == decs[sel]) {
					perr += nerr;
					if (qn < q.length) {
						q[(qr + qn++) % q.length] = (byte)(scr == null ? bit : scr.descramble(bit));
					}
				}
			}
		}

		/** Hard-decision syndrome decoder of a systematic block code. */
		final class BlockDec extends Dec {
			final int[] bits = new int[n];
			int nb;
			void put(int v) {
				if (skip > 0) { skip--; return; }
				bits[nb++] = (v >= 8) ? 1 : 0;
				if (nb < n) return;
				nb = 0;
				int syn = 0;
				for (int i = 0; i < n; i++)
					if (bits[i] != 0) syn ^= (i < k) ? cols[i] : 1 << (i - k);
				int fix = stab[syn], nerr = 0;
				if (fix < 0)
					nerr = t + 1;
				for (; fix > 0; fix >>= 8, nerr++)
					bits[(fix & 0xFF) - 1] ^= 1;
				for (int i = 0; i < k; i++) {
					out(bits[i], nerr);
					nerr = 0;
				}
			}
		}

		/** Viterbi decoder with traceback depth L; errors are re-encoding mismatches. */
		final class ViterbiDec extends Dec {
			int[] pm = new int[ns], pn = new int[ns], rv = new int[nout];
			long[][] dec = new long[depth][(ns + 63) >> 6];
			int[] rxh = new int[depth + 1], rxm = new int[depth + 1];
			int step, jn, t, enc;
			void put(int v) {
				if (skip > 0) { skip--; return; }
				int m = masks[step];
				while ((m >> jn & 1) == 0) jn++;
				rv[jn++] = v;
				if ((m >> jn) != 0) return;
				acs(m);
				step = (step + 1) % masks.length;
				jn = 0;
			}
			void acs(int m) {
				int[] bm = new int[1 << nout];
				int h = 0;
				for (int j = 0; j < nout; j++)
					if ((m >> j & 1) != 0 && rv[j] >= 8) h |= 1 << j;
				for (int o = 0; o < bm.length; o++)
					for (int j = 0; j < nout; j++)
						if ((m >> j & 1) != 0) bm[o] += ((o >> j & 1) != 0) ? 15 - rv[j] : rv[j];
				long[] d = dec[t % depth];
				java.util.Arrays.fill(d, 0);
				int best = 0, bmin = Integer.MAX_VALUE, half = ns >> 1;
				for (int s = 0; s < ns; s++) {
					int p = s >> 1;
					int m0 = pm[p] + bm[outs[s]], m1 = pm[p | half] + bm[outs[s | ns]];
					if (m1 < m0) {
						m0 = m1;
						d[s >> 6] |= 1L << (s & 63);
					}
					pn[s] = m0;
					if (m0 < bmin) { bmin = m0; best = s; }
				}
				for (int s = 0; s < ns; s++) pm[s] = pn[s] - bmin;
				rxh[t % (depth + 1)] = h;
				rxm[t % (depth + 1)] = m;
				t++;
				if (t <= depth) return;
				int s = best;
				for (int i = 1; i <= depth; i++) {
					long w = dec[(t - i) % depth][s >> 6];
					s = (s >> 1) | (int)(w >> (s & 63) & 1) * half;
				}
				// s is now the state after step t-depth-1, whose input bit is s & 1.
				int bit = s & 1, at = (t - depth - 1) % (depth + 1);
				enc = (enc << 1 | bit) & (2 * ns - 1);
				out(bit, Integer.bitCount((outs[enc] ^ rxh[at]) & rxm[at]));
			}
		}

		/** Viterbi decoder of a TCM code, one step per 3-bit label. */
		final class TcmDec extends Dec {
			int[][] dec = new int[depth + 1][ns];
			int[] pm = new int[ns], pn = new int[ns], rv = new int[3], rxl = new int[depth + 1];
			int nv, t, z2;
			void put(int v) {
				if (skip > 0) { skip--; return; }
				rv[nv++] = v;
				if (nv < 3) return;
				nv = 0;
				int[] bm = new int[8];
				int h = 0;
				for (int c = 0; c < 8; c++)
					for (int i = 0; i < 3; i++)
						bm[c] += ((c >> i & 1) != 0) ? 15 - rv[i] : rv[i];
				for (int i = 0; i < 3; i++)
					if (rv[i] >= 8) h |= 1 << i;
				if ((vflg & 0x03) == 0)			// hard: squared distance between points
					for (int c = 0; c < 8; c++) bm[c] = D2[Math.min((c - h) & 7, (h - c) & 7)];
				int[] d = dec[t % (depth + 1)];
				java.util.Arrays.fill(pn, Integer.MAX_VALUE);
				for (int p = 0; p < ns; p++)
					for (int x = 0; x < 4; x++) {
						int c = (p & 1) | x << 1, n2 = tcmNext(tcm, p, c), m = pm[p] + bm[c];
						if (m < pn[n2]) {
							pn[n2] = m;
							d[n2] = p | c << 16;
						}
					}
				int best = 0;
				for (int s = 1; s < ns; s++)
					if (pn[s] < pn[best]) best = s;
				for (int s = 0; s < ns; s++) pm[s] = pn[s] - pn[best];
				rxl[t % (depth + 1)] = h;
				if (t++ < depth) return;
				int s = best;
				for (int i = 1; i <= depth; i++) s = dec[(t - i) % (depth + 1)][s] & 0xFFFF;
				int at = (t - depth - 1) % (depth + 1), c = dec[at][s] >> 16;
				out(c >> 1 & 1, Integer.bitCount(c ^ rxl[at]));
				out((c >> 2 ^ ((tcm[3] != 0) ? z2 : 0)) & 1, 0);
				z2 = c >> 2;
			}
		}

		/** Squared distances (x 8.5) between 8PSK points 0 to 4 steps apart. */
		static final int[] D2 = {0, 5, 17, 29, 34};

		/** Pass-through (NONE). */
		final class PlainDec extends Dec {
			void put(int v) { out((v >= 8) ? 1 : 0, 0); }
		}

		int fec, vflg, sel, perr, win, nwin, nbit, good;
		boolean track;
		int n = 1, k = 1, t, nout, ns, depth;
		int[] cols, stab, outs, masks, tcm;
		double ratio = 1;
		Dec[] decs;
		Scrambler scr;
		byte[] q;
		int qr, qn;

		/** order: log2 of the decoded-bit queue length. */
		public IFEC(int order) {
			q = new byte[1 << order];
		}

		/**
		 * fec selects the code; upp is not used; vflg bits: 0x01 3-bit soft input, 0x02 4-bit
		 * soft input (else hard), 0x08 descramble (0x04, TCM, follows from fec).
		 */
		public void open(int fec, int upp, int vflg) {
			this.fec = fec;
			this.vflg = vflg;
			int[] b = blockCode(fec), c = convCode(fec);
			int nph = 1;
			tcm = tcmCode(fec);
			cols = outs = null;
			ratio = 1;
			if (fec > 31)
				throw new UnsupportedOperationException("No FEC code " + fec);
			if (b != null) {
				n = b[0];
				k = b[1];
				t = b[2];
				cols = java.util.Arrays.copyOfRange(b, 3, 3 + k);
				stab = new int[1 << (n - k)];
				java.util.Arrays.fill(stab, -1);
				stab[0] = 0;
				for (int w = 1; w <= t; w++) fillTable(0, 0, w, 0);
				ratio = (double)n / k;
				nph = n;
			} else if (c != null) {
				nout = c[1];
				ns = 1 << (c[0] - 1);
				depth = 12 * c[0];
				outs = new int[2 * ns];
				for (int sr = 0; sr < 2 * ns; sr++)
					for (int j = 0; j < nout; j++)
						outs[sr] |= (Integer.bitCount(sr & c[3 + j]) & 1) << j;
				masks = java.util.Arrays.copyOfRange(c, 3 + nout, c.length);
				nph = 0;
				for (int m : masks) nph += Integer.bitCount(m);
				ratio = (double)nph / masks.length;
			} else if (tcm != null) {
				ns = Integer.highestOneBit(tcm[0]);
				depth = 32;
				nph = 3;
				ratio = 1.5;
			}
			scr = ((vflg & 0x08) != 0) ? new Scrambler() : null;
			sel = nwin = nbit = good = perr = qr = qn = 0;
			track = false;
			decs = new Dec[nph];
			for (int i = 0; i < nph; i++) decs[i] = make(i);
			win = Math.max(256, 8 * nph);
		}

		/** A fresh decoder for the blocks or puncture periods starting at bit offset ph. */
		private Dec make(int ph) {
			Dec d = (cols != null) ? new BlockDec() : (outs != null) ? new ViterbiDec()
					: (tcm != null) ? new TcmDec() : new PlainDec();
			d.skip = Math.floorMod(ph - nbit, decs.length);
			return d;
		}

		/** Enters the error patterns of left more bits (positions p0 on) not yet in the table. */
		private void fillTable(int syn, int packed, int left, int p0) {
			if (left == 0) {
				if (stab[syn] < 0) stab[syn] = packed;
				return;
			}
			for (int p = p0; p < n; p++)
				fillTable(syn ^ ((p < k) ? cols[p] : 1 << (p - k)), packed << 8 | (p + 1), left - 1, p + 1);
		}

		/** Channel bits per data bit (1 for NONE). */
		public double getRatio() {
			return ratio;
		}

		/**
		 * Decodes nbits of input (LSB first; 3 or 4 bits per soft bit as vflg says). Returns the
		 * next decoded bits (at most 10) in bits 9..0, LSB first, their count in 19..16 and the
		 * number of corrected channel bits in 27..24.
		 */
		public int process(int bits, int nbits) {
			int bpd = ((vflg & 0x01) != 0) ? 3 : ((vflg & 0x02) != 0) ? 4 : 1;
			for (int i = 0; i + bpd <= nbits; i += bpd) {
				int v = (bits >>> i) & ((1 << bpd) - 1);
				v = (bpd == 1) ? v * 15 : (bpd == 3) ? v * 2 + (v >> 2) : v;
				if (track)
					decs[sel].put(v);
				else
					for (Dec d : decs) d.put(v);
				nbit++;
				if (++nwin >= win) choose();
			}
			int w = 0, c = 0;
			for (; c < 10 && qn > 0; c++, qn--) {
				w |= q[qr] << c;
				qr = (qr + 1) % q.length;
			}
			int e = Math.min(perr, 15);
			perr -= e;
			return w | c << 16 | e << 24;
		}

		/**
		 * While searching, follows the decoder with the fewest errors in the last window (among
		 * those past their start-up delay) if it is clearly better, and after 4 good windows in a
		 * row runs only that one (tracking). More than 1 error in 32 bits while tracking restarts
		 * the search.
		 */
		private void choose() {
			int lim = win / 32;
			if (track) {
				if (decs[sel].errs > lim)
					restart();
			} else {
				int best = -1;
				for (int i = 0; i < decs.length; i++)
					if (decs[i].nd > 0 && (best < 0 || decs[i].errs < decs[best].errs)) best = i;
				if (best >= 0 && (decs[sel].nd == 0 || decs[sel].errs > decs[best].errs * 3 / 2 + 2)) sel = best;
				good = (best >= 0 && decs[sel].errs == decs[best].errs && decs[sel].errs <= lim) ? good + 1 : 0;
				track = good >= 4;
			}
			for (Dec d : decs) d.errs = d.nd = 0;
			nwin = 0;
		}

		/** Back to searching, with fresh decoders at the other offsets. */
		private void restart() {
			if (track)
				for (int i = 0; i < decs.length; i++)
					if (i != sel) decs[i] = make(i);
			track = false;
			good = 0;
		}

		/** Steps to the next bit alignment. */
		public void processRepunc() {
			restart();
			sel = (sel + 1) % decs.length;
			for (Dec d : decs) d.errs = d.nd = 0;
			nwin = 0;
		}
	}
}
