package nxm.ice.core;

import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent;

/**
 * Filter components shared by the IQ cores: moving-average smoothers, a complex IIR, a comb, a
 * phase PLL, and the FIR prototypes of the polyphase resamplers. Phases are in cycles.
 */
public class Filters {

	/**
	 * Moving average over the last length values (at most 2^ORDER-1). The running total is a
	 * double, and an invalid sample is stored without advancing, so the next call replaces it.
	 */
	public static class Smooth extends CoreComponent {
		float[] ax;
		int mask, len, offa, offb;
		float scale;
		double fx;
		boolean full;

		public Smooth(int ORDER) {
			mask = (1 << ORDER) - 1;
			ax = new float[mask + 1];
			setLength(mask);
		}

		/** Clears the window; lengths above 2^ORDER-1 are clipped, and 0 acts as 1. */
		public void setLength(int length) {
			len = length;
			if (len > mask) {
				System.out.printf("Smoother length reduced from desired len=%d to max len=%d\n", len, mask);
				len = mask;
			}
			if (len < 1) len = 1;
			scale = 1f / len;
			offa = 0;
			offb = (offa - len) & mask;
			full = false;
			fx = 0;
		}

		/** Fills the window with v, so the average starts at v. Call after setLength. */
		public void setInitial(float v) {
			java.util.Arrays.fill(ax, v);
			full = true;
			fx = (double)v * len;
		}

		public float process(float fin, boolean valid) {
			ax[offa] = fin;
			float fb = full ? ax[offb] : 0;
			full = full || offb == mask;
			if (valid) {
				offa = (offa + 1) & mask;
				offb = (offb + 1) & mask;
				fx += f2d(fin - fb);
			}
			return d2f(fx * scale);
		}
	}

	/**
	 * Moving average over a power-of-two window, 2^ORDER until setLength asks for less. The
	 * output is the sum shifted down by log2 of the length.
	 */
	public static class SmoothP2 extends CoreComponent {
		float[] ax;
		int mask, len, olen, offa, offb;
		double fx;
		boolean full, ext;

		public SmoothP2(int ORDER) {
			mask = (1 << ORDER) - 1;
			ax = new float[mask + 1];
			setLength(mask + 1);
		}

		/** Rounds length up to a power of two (at most 2^ORDER) and clears the window. */
		public void setLength(int length) {
			for (len = 1, olen = 0; len < length && len <= mask; len *= 2, olen++) ;
			if (len != length)
				System.out.printf("Smoother length modified from desired len=%d to len=%d\n", length, len);
			reset();
		}

		/** Clears the history. */
		public void reset() {
			offa = 0;
			offb = (offa - len) & mask;
			full = false;
			fx = 0;
			java.util.Arrays.fill(ax, 0);
		}

		/** Adds fin when valid; the value leaving the window is read before fin is stored. */
		public float process(float fin, boolean valid) {
			if (valid) {
				float fb = full ? ax[offb] : 0;
				full = full || offb == mask;
				ax[offa] = fin;
				offa = (offa + 1) & mask;
				offb = (offb + 1) & mask;
				fx = ext ? fx + (fin - fb) : (float)(fx + (fin - fb));
			}
			return divfp2(d2f(fx), olen);
		}
	}

	/** SmoothP2 over 2^ORDER values with an extended (double) running sum that does not drift. */
	public static class SmoothP2X extends SmoothP2 {
		public SmoothP2X(int ORDER) {
			super(ORDER);
			ext = true;
		}
	}

	/**
	 * Complex IIR of three cascaded sections whose delays are STRIDE samples. Order 3 uses three
	 * first-order complex sections (one pole and zero each); order 5 uses one second-order section
	 * per conjugate pair (-2Re, |z|^2) plus a first-order real section. The gain is spread evenly
	 * as (gain*8)^(1/3) per section.
	 */
	public static class CxIIR extends CoreComponent {
		int STR, LEN, iN, iM;
		float g;
		float[] b1x = new float[3], b1y = new float[3], b2 = new float[3];
		float[] a1x = new float[3], a1y = new float[3], a2 = new float[3];
		float[][] hx, hy;    // input of section s is row s, its output row s+1

		public CxIIR(int ORDER, int STRIDE) {
			STR = STRIDE;
			LEN = 2 * STRIDE;
			hx = new float[4][LEN];
			hy = new float[4][LEN];
		}

		private void stage(int s, float px, float py, float zx, float zy, boolean pair) {
			if (pair) {
				b1x[s] = -2 * zx; b1y[s] = 0; b2[s] = zx * zx + zy * zy;
				a1x[s] = -2 * px; a1y[s] = 0; a2[s] = px * px + py * py;
			} else {
				b1x[s] = -zx; b1y[s] = -zy; b2[s] = 0;
				a1x[s] = -px; a1y[s] = -py; a2[s] = 0;
			}
		}

		/** poles and zeros hold (re, im) pairs; unsupported orders print and pass nothing. */
		public void open(int order, float gain, float[] poles, float[] zeros) {
			g = powf(gain * 8, 1.0f / 3);
			if (order == 3) {
				stage(0, poles[0], poles[1], zeros[0], zeros[1], false);
				stage(1, poles[2], poles[3], zeros[2], zeros[3], false);
				stage(2, poles[4], 0, zeros[4], 0, false);
			} else if (order == 5) {
				stage(0, poles[0], poles[1], zeros[0], zeros[1], true);
				stage(1, poles[4], poles[5], zeros[4], zeros[5], true);
				stage(2, poles[8], 0, zeros[8], 0, false);
			} else {
				System.out.printf("Unsupported IIR filter order=%d\n", order);
				g = 0;
			}
			iN = 0;
			iM = LEN - STR;
			for (int s = 0; s < 4; s++) {
				java.util.Arrays.fill(hx[s], 0);
				java.util.Arrays.fill(hy[s], 0);
			}
		}

		public int process(CoreCommon.CxFloat ci, CoreCommon.CxFloat co) {
			float x = ci.x, y = ci.y;
			for (int s = 0; s < 3; s++) {
				// Index iM holds the value STR calls ago and iN, before it is overwritten, 2*STR.
				float x1 = hx[s][iM], y1 = hy[s][iM], x2 = hx[s][iN], y2 = hy[s][iN];
				float u1 = hx[s + 1][iM], v1 = hy[s + 1][iM], u2 = hx[s + 1][iN], v2 = hy[s + 1][iN];
				hx[s][iN] = x;
				hy[s][iN] = y;
				float tbx = x + b1x[s] * x1 - b1y[s] * y1 + b2[s] * x2;
				float tby = y + b1x[s] * y1 + b1y[s] * x1 + b2[s] * y2;
				float tax = a1x[s] * u1 - a1y[s] * v1 + a2[s] * u2;
				float tay = a1x[s] * v1 + a1y[s] * u1 + a2[s] * v2;
				x = tbx * g - tax;
				y = tby * g - tay;
			}
			hx[3][iN] = x;
			hy[3][iN] = y;
			co.x = x;
			co.y = y;
			iN = (iN + 1) % LEN;
			iM = (iM + 1) % LEN;
			return 1;
		}
	}

	/** Complex moving average over the last 2^ORDER samples; returns true once the window is full. */
	public static class CxComb extends CoreComponent {
		int off, lenm1;
		float fx, fy, scale;
		float[] ax, ay;
		boolean full;

		public CxComb(int ORDER) {
			ax = new float[1 << ORDER];
			ay = new float[1 << ORDER];
			lenm1 = ax.length - 1;
			scale = 1f / ax.length;
		}

		public boolean process(CoreCommon.CxFloat fi, CoreCommon.CxFloat fo) {
			float axi = full ? ax[off] : 0;
			float ayi = full ? ay[off] : 0;
			ax[off] = fi.x;
			ay[off] = fi.y;
			fx += fi.x - axi;
			fy += fi.y - ayi;
			fo.x = fx * scale;
			fo.y = fy * scale;
			full = full || off == lenm1;
			off = off < lenm1 ? off + 1 : 0;
			return full;
		}
	}

	/**
	 * Second-order phase PLL. process returns the NCO phase (cycles) that tracks the phase of its
	 * input; the loop filter is the bilinear form of K, bw (Hz), zeta at the rate Fs.
	 */
	public static class CxPhasePLL extends CoreComponent {
		static final int BNSHF = 20;   // B0 and B1 are held scaled by 2^BNSHF
		float B0, B1;
		float adl;
		double nco, uF;

		public void setup(double K, double bw, double Zeta, double Fs) {
			double wn = bw * Math.PI / Zeta;
			double Tau1 = K / (wn * wn);
			double Tau2 = 2.0 * Zeta / wn;
			double c = 1.0 / tan(1.0 / (2.0 * Tau2 * Fs));
			B0 = mulfp2((float)((1.0 / (2.0 * Tau1 * Fs * Fs)) * (1.0 + c)), BNSHF);
			B1 = mulfp2((float)((1.0 / (2.0 * Tau1 * Fs * Fs)) * (1.0 - c)), BNSHF);
			adl = 0.0f;
			uF = 0.0;
		}

		public float process(CoreCommon.CxFloat fi) {
			float ad = wrapf(atan2cf(fi.y, fi.x) - d2f(nco));
			nco = frac(nco + divp2(uF, BNSHF));
			uF = uF + f2d(B0 * ad + B1 * adl);
			adl = ad;
			return d2f(nco);
		}
	}

	private static double sinc(double x) {
		return x == 0 ? 1 : Math.sin(Math.PI * x) / (Math.PI * x);
	}

	/**
	 * Blackman-windowed low-pass prototype of length real taps, centred on tap (length-1)/2 and
	 * scaled so the taps sum to irfact. bw is the cut-off in cycles per sample when half is
	 * nonzero and the full two-sided width otherwise. A cfreq above 0 moves the band to +-cfreq
	 * (real taps), and the taps are then only multiplied by irfact; -1 or 0 keeps it at 0. The
	 * taps are real, so complex only says the filter is used on complex samples.
	 */
	public static float[] genWindowFilter(int length, int complex, int half, double bw, double cfreq, double irfact) {
		double fc = (half != 0) ? bw : bw / 2;
		double c = (length - 1) / 2.0, sum = 0;
		double[] h = new double[length];
		for (int n = 0; n < length; n++) {
			double t = n - c;
			double w = (length > 1) ? 2 * Math.PI * n / (length - 1) : 0;
			h[n] = 2 * fc * sinc(2 * fc * t) * (0.42 - 0.5 * Math.cos(w) + 0.08 * Math.cos(2 * w));
			if (cfreq > 0) h[n] *= 2 * Math.cos(2 * Math.PI * cfreq * t);
			sum += h[n];
		}
		float[] f = new float[length];
		double s = (cfreq > 0 || sum == 0) ? irfact : irfact / sum;
		for (int n = 0; n < length; n++) f[n] = (float)(h[n] * s);
		return f;
	}

	/**
	 * Kaiser-window FIR of ntaps taps passing the two-sided width bw (cycles per sample) around
	 * cfreq, with the cut-off half a transition width tw beyond the band edge and the window set
	 * for attenDb of stop-band attenuation. The low-pass prototype has unit gain at 0. With complex
	 * set, taps holds (re, im) pairs of the band moved to cfreq; otherwise ntaps real taps.
	 */
	public static void genFirKais(int complex, double bw, double cfreq, double tw, double attenDb, float[] taps, int ntaps) {
		double a = attenDb;
		double beta = (a > 50) ? 0.1102 * (a - 8.7) : (a >= 21) ? 0.5842 * Math.pow(a - 21, 0.4) + 0.07886 * (a - 21) : 0;
		double fc = bw / 2 + tw / 2;
		double c = (ntaps - 1) / 2.0, sum = 0;
		double[] h = new double[ntaps];
		for (int n = 0; n < ntaps; n++) {
			double t = n - c;
			double r = (ntaps > 1) ? t / c : 0;
			h[n] = 2 * fc * sinc(2 * fc * t) * besselI0(beta * Math.sqrt(Math.max(0, 1 - r * r))) / besselI0(beta);
			sum += h[n];
		}
		for (int n = 0; n < ntaps; n++) {
			double v = h[n] / sum, t = n - c;
			if (complex != 0) {
				taps[2 * n] = (float)(v * Math.cos(2 * Math.PI * cfreq * t));
				taps[2 * n + 1] = (float)(v * Math.sin(2 * Math.PI * cfreq * t));
			} else {
				taps[n] = (float)(v * ((cfreq != 0) ? 2 * Math.cos(2 * Math.PI * cfreq * t) : 1));
			}
		}
	}

	/** Modified Bessel function of the first kind, order 0 (power series). */
	private static double besselI0(double x) {
		double s = 1, t = 1, q = x * x / 4;
		for (int k = 1; k < 50 && t > 1e-12 * s; k++) {
			t *= q / (k * k);
			s += t;
		}
		return s;
	}
}
