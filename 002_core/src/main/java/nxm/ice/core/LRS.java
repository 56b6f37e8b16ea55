package nxm.ice.core;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreFactory;

/** Noise source from a linear-recursive sequence. */
public class LRS extends CoreFactory {

	/**
	 * Complex int16 samples in, the same samples plus noise out (saturated to 16 bits). The noise
	 * is near-Gaussian: each of I and Q gets the sum of four 16-bit uniform values drawn from a
	 * 32-bit xorshift sequence (a linear recurrence over GF(2), period 2^32-1), scaled so its
	 * standard deviation is GAIN int16 counts. GAIN 0 (the default) adds nothing.
	 *
	 * <p>Key: L:GAIN (noise rms per component in counts).</p>
	 */
	public static class CORE extends Core {
		public int gain;
		int reg;
		float scl;

		public int init() {
			gain = 0;
			return 0;
		}

		public int set(String key, Value value) {
			if (isMatch(key, "L:GAIN")) gain = value.toL();
			else return super.set(key, value);
			return 0;
		}

		public int open() {
			reg = 0x1CE1CEBB;
			// The sum of four uniform values over +-32768 has a standard deviation of 32768*2/sqrt(3).
			scl = (float)(gain * Math.sqrt(3) / 65536);
			halo.state = 1;
			return 0;
		}

		int next() {
			reg ^= reg << 13;
			reg ^= reg >>> 17;
			reg ^= reg << 5;
			return reg;
		}

		/** One noise value: four 16-bit halves of two sequence words, summed. */
		float noise() {
			int a = next(), b = next();
			return scl * ((short)a + (a >> 16) + (short)b + (b >> 16));
		}

		public int process(Stream si, Stream so) {
			while (si.rok && so.wok) {
				int w = si.rdL();
				if (gain == 0) {
					so.wrL(w);
					continue;
				}
				int x = Math.round((short)w + noise());
				int y = Math.round((w >> 16) + noise());
				so.wrCIxy(clipl(x, -32768, 32767), clipl(y, -32768, 32767));
			}
			return 0;
		}

		public int close() {
			halo.state = 0;
			return 0;
		}
	}
}
