package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

/** Transmit-side framer and FEC encoder: the counterpart of the receive framer IQRFP. */
public class RFP extends CoreFactory {

	static final int COMMA = 0x1CE1CEBB;	// Sync word IQRFP searches for
	static final int FRAME = 16;			// Words per frame, the sync word included

	/**
	 * 32-bit data words in, channel bits out, packed LSB first into 32-bit words (the first bit
	 * in bit 0), as AWG takes them. With an RFP type other than NONE a sync word 0x1CE1CEBB
	 * starts every frame of FRAME words. The bits of each word, LSB first, then pass the
	 * scrambler (V35 and IES both use the V.35 polynomial, the one IQRFP's decoder undoes; NONE
	 * and LRS leave them as they are) and the FEC encoder (Modems.IFEC describes the codes).
	 *
	 * <p>Keys: S:RFP (NONE,ICE,ETH,DVBS,DVBX,GSM), S:FEC (the IQRFP list), S:SCR
	 * (NONE,LRS,V35,IES; unset means LRS without FEC and NONE with FEC, as in IQRFP).</p>
	 */
	public static class CORE extends Core {
		public int rfp, fec, scr;
		int[] blk, cnv, tcm;
		Modems.IFEC.Scrambler scrambler;
		int nwd, nbk, dat, sreg, step, dz;
		long chk;
		byte[] q = new byte[512];		// channel bits not yet written
		int qr, qn;

		public int init() {
			rfp = 0;
			fec = 0;
			scr = -1;
			return 0;
		}

		public int set(String key, Value value) {
			if (isMatch(key, "S:RFP")) rfp = value.toItem("NONE,ICE,ETH,DVBS,DVBX,GSM");
			else if (isMatch(key, "S:FEC")) fec = value.toItem("NONE,REP1,REP2,REP3,HAM74,HAM84,HAM128,GLY2412,SD2216,SD3932,SD7264,V27,V27P12,V27P23,V27P34,V27P45,V27P56,V27P67,V27P78,V29,V29P12,V29P23,V29P34,V29P45,V29P56,V29P67,V29P78,V39,V615,TCM,TCM23,DTCM23");
			else if (isMatch(key, "S:SCR")) scr = value.toItem("NONE,LRS,V35,IES");
			else return super.set(key, value);
			return 0;
		}

		public int open() {
			if (scr < 0)
				scr = (fec == 0) ? 1 : 0;
			blk = Modems.IFEC.blockCode(fec);
			cnv = Modems.IFEC.convCode(fec);
			tcm = Modems.IFEC.tcmCode(fec);
			scrambler = (scr > 1) ? new Modems.IFEC.Scrambler() : null;
			nwd = nbk = dat = sreg = step = dz = qr = qn = 0;
			chk = 0;
			halo.state = 1;
			return 0;
		}

		void emit(int bit) {
			q[(qr + qn++) % q.length] = (byte)bit;
		}

		/** Scrambles and encodes one data bit. */
		void encode(int bit) {
			if (scrambler != null)
				bit = scrambler.scramble(bit);
			if (blk != null) {
				// Data bits go out at once; the check bits, the XOR of the columns of the set
				// data bits, follow the k-th one.
				int n = blk[0], k = blk[1];
				emit(bit);
				if (bit != 0)
					chk ^= blk[3 + nbk];
				if (++nbk == k) {
					for (int i = 0; i < n - k; i++) emit((int)(chk >> i) & 1);
					nbk = 0;
					chk = 0;
				}
			} else if (cnv != null) {
				int nout = cnv[1], m = cnv[3 + nout + step];
				sreg = (sreg << 1 | bit) & ((1 << cnv[0]) - 1);
				for (int j = 0; j < nout; j++)
					if ((m >> j & 1) != 0) emit(Integer.bitCount(sreg & cnv[3 + j]) & 1);
				step = (step + 1) % cnv[2];
			} else if (tcm != null) {
				// Two data bits give one 8PSK label: z0 from the state, then x1 and x2 (or x2
				// differentially encoded).
				if (nbk == 0) {
					dat = bit;
					nbk = 1;
					return;
				}
				dz = (tcm[3] != 0) ? dz ^ bit : bit;
				int z = (sreg & 1) | dat << 1 | dz << 2;
				for (int i = 0; i < 3; i++) emit(z >> i & 1);
				sreg = Modems.IFEC.tcmNext(tcm, sreg, z);
				nbk = 0;
			} else {
				emit(bit);
			}
		}

		public int process(Stream si, Stream so) {
			while (so.wok) {
				if (qn >= 32) {
					int w = 0;
					for (int i = 0; i < 32; i++, qn--) {
						w |= q[qr] << i;
						qr = (qr + 1) % q.length;
					}
					so.wrL(w);
					continue;
				}
				int w;
				if (rfp > 0 && nwd == 0)
					w = COMMA;
				else if (si.rok)
					w = si.rdL();
				else
					break;
				nwd = (nwd + 1) % FRAME;
				for (int i = 0; i < 32; i++) encode(w >>> i & 1);
			}
			return 0;
		}

		public int close() {
			halo.state = 0;
			return 0;
		}
	}
}
