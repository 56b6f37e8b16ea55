package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

/** Arbitrary waveform generator: the modulator that feeds the demodulator chain. */
public class AWG extends CoreFactory {

	static final String MODS = "NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK,OQPSK,1P4QPSK,3P4QPSK,1P4DQPSK,8PSK,16PSK,16APSK,32APSK,64APSK,8QAM,16QAM,32QAM,64QAM,128QAM,256QAM,512QAM,1024QAM";
	static final String MAPS = "LINEAR,BRGC,BRGCIB,BRGCIX,BRGCIY,BRGCIXY,BRGCNT,BRGCBE";

	/**
	 * Data words in, complex int16 samples (I in bits 15..0, Q in 31..16) at FS out. The bits of
	 * each word are taken LSB first, bits-per-symbol at a time (a symbol may span two words; with
	 * 0 bits per symbol each word gives one symbol). Symbol value s is sent as point s of
	 * Modems.getSymbolMap with the same MAP (default BRGCIB, as IQSDF), shaped by a raised cosine
	 * (roll-off 0.35) spanning NTAP symbols, resampled from FSYM to FS and scaled by GAIN. 1P4QPSK
	 * and 3P4QPSK alternate a +-1/16 or +-3/16 turn, 1P4DQPSK advances 1/8 turn per symbol, and
	 * OQPSK delays Q by half a symbol, which no stage of the demodulator undoes.
	 *
	 * <p>Keys: S:MOD, S:MAP, L:NTAP (default 12), D:GAIN (0.5), D:FS, D:FSYM.</p>
	 */
	public static class CORE extends Core {
		public int mod, map, ntap;
		public double gain, fs, fsym;
		static final double ROLLOFF = 0.35;
		int bps;
		float[] cx = new float[1024], cy = new float[1024];
		float[] hx, hy;       // symbol history, index 0 newest
		long acc;             // unsent bits, LSB first
		int nacc, nsym;
		double mu, dmu;

		public int init() {
			mod = 7;
			map = 2;
			ntap = 12;
			gain = 0.5;
			fs = 10e6;
			fsym = 4e6;
			return 0;
		}

		public int set(String key, Value value) {
			if (isMatch(key, "S:MOD")) mod = value.toItem(MODS);
			else if (isMatch(key, "S:MAP")) map = value.toItem(MAPS);
			else if (isMatch(key, "L:NTAP")) ntap = value.toL();
			else if (isMatch(key, "D:GAIN")) gain = value.toD();
			else if (isMatch(key, "D:FS")) fs = value.toD();
			else if (isMatch(key, "D:FSYM")) fsym = value.toD();
			else return super.set(key, value);
			return 0;
		}

		public int open() {
			bps = Modems.getSymbolMap(mod, map, 1.0, 1.0, 2, cx, cy);
			ntap = imax(ntap, 2);
			hx = new float[ntap];
			hy = new float[ntap];
			acc = 0;
			nacc = 0;
			nsym = 0;
			mu = 1;      // the first output needs a symbol first
			dmu = fsym / fs;
			halo.state = 1;
			return 0;
		}

		/** Raised cosine pulse at t symbols from its centre. */
		static double rc(double t) {
			double a = ROLLOFF, s = (t == 0) ? 1 : Math.sin(Math.PI * t) / (Math.PI * t);
			double d = 1 - 4 * a * a * t * t;
			if (Math.abs(d) < 1e-9) return Math.PI / 4 * s;
			return s * Math.cos(Math.PI * a * t) / d;
		}

		/** Shifts the next symbol into the history; false when the input has too few bits. */
		boolean nextSymbol(Stream si) {
			int b = imax(bps, 1);
			while (nacc < b && si.rok) {
				acc |= (si.rdL() & 0xFFFFFFFFL) << nacc;
				nacc += (bps == 0) ? b : 32;
			}
			if (nacc < b) return false;
			int s = (bps == 0) ? 0 : (int)(acc & ((1 << bps) - 1));
			acc >>>= b;
			nacc -= b;
			float rot = (mod == 9) ? ((nsym & 1) == 0 ? 0.0625f : -0.0625f)
					: (mod == 10) ? ((nsym & 1) == 0 ? 0.1875f : -0.1875f)
					: (mod == 11) ? (nsym & 7) * 0.125f : 0f;
			float c = coscf(rot), sn = sincf(rot);
			System.arraycopy(hx, 0, hx, 1, ntap - 1);
			System.arraycopy(hy, 0, hy, 1, ntap - 1);
			hx[0] = cx[s] * c - cy[s] * sn;
			hy[0] = cx[s] * sn + cy[s] * c;
			nsym++;
			return true;
		}

		public int process(Stream si, Stream so) {
			int half = ntap / 2;
			double qoff = (mod == 8) ? -0.5 : 0;
			while (so.wok) {
				if (mu >= 1) {
					if (!nextSymbol(si)) break;
					mu -= 1;
					continue;
				}
				// The output lies mu symbols after the history entry half, between the
				// symbols at entries half and half-1.
				double ox = 0, oy = 0;
				for (int j = 0; j < ntap; j++) {
					ox += hx[j] * rc(j - half + mu);
					oy += hy[j] * rc(j - half + mu + qoff);
				}
				so.wrCIxy(F2I((float)(ox * gain)), F2I((float)(oy * gain)));
				mu += dmu;
			}
			return 0;
		}

		public int close() {
			halo.state = 0;
			return 0;
		}
	}
}
