package nxm.ice.lib;

/**
 * Complex types and the static math, fixed-point and bit helpers shared by every core and core
 * component. Phases are in cycles (turns) throughout: 1.0 is a full turn.
 */
public abstract class CoreCommon {

	/** Complex float. */
	public static class CxFloat {
		public float x, y;
		public CxFloat() { }
		/** A temporary; always a new object, so callers may keep it. */
		public static CxFloat stk() { return new CxFloat(); }
	}

	/** Complex signed 16-bit integer. */
	public static class CxShort {
		public short x, y;
		public CxShort() { }
		public static CxShort stk() { return new CxShort(); }
	}

	/** One in the fixed-point phase increment, which has 32 fraction bits (see d2dptx). */
	private static final double DPTX_ONE = 4294967296.0;

	// Conversions
	public static int d2i(double d) { return (int)d; }
	public static float d2f(double d) { return (float)d; }
	public static double f2d(float f) { return f; }
	public static int f2i(float f) { return (int)f; }
	public static float i2f(int i) { return i; }
	/** Float to Q15 fixed point, rounded and saturated to [-32768,32767]. */
	public static int F2I(float f) {
		long v = Math.round(f * 32768.0);
		return (int)Math.max(-32768, Math.min(32767, v));
	}
	/** Double to a fixed-point phase increment with 32 fraction bits. */
	public static long d2dptx(double d) { return Math.round(d * DPTX_ONE); }
	public static double dptx2d(long l) { return l / DPTX_ONE; }

	// Math
	public static float sqrtf(float f) { return (float)Math.sqrt(f); }
	public static float log10f(float f) { return (float)Math.log10(f); }
	public static float powf(float x, float y) { return (float)Math.pow(x, y); }
	public static float fabsf(float f) { return Math.abs(f); }
	public static double fabs(double d) { return Math.abs(d); }
	public static float fmaxf(float a, float b) { return Math.max(a, b); }
	public static float fminf(float a, float b) { return Math.min(a, b); }
	public static double fmax(double a, double b) { return Math.max(a, b); }
	public static double fmod(double a, double b) { return a % b; }
	public static double ceil(double d) { return Math.ceil(d); }
	public static double tan(double d) { return Math.tan(d); }
	public static float mulff(float a, float b) { return a * b; }
	public static float invf(float f) { return 1.0f / f; }
	public static float mulfi(float f, int i) { return f * i; }
	public static float divfi(float f, int i) { return f / i; }
	public static float mulfp2(float f, int n) { return f * (float)Math.scalb(1.0, n); }
	public static float divfp2(float f, int n) { return f * (float)Math.scalb(1.0, -n); }
	public static double mulp2(double d, int n) { return Math.scalb(d, n); }
	public static double divp2(double d, int n) { return Math.scalb(d, -n); }
	/** Smallest k with 2^k &gt;= n. */
	public static int pow2ge(int n) {
		int k = 0;
		while ((1L << k) < n) k++;
		return k;
	}
	/** Smallest power of two &gt;= n. */
	public static int power2ge(int n) { return 1 << pow2ge(n); }
	public static float sclipf(float x, float lim) { return Math.max(-lim, Math.min(lim, x)); }
	public static double sclip(double x, double lim) { return Math.max(-lim, Math.min(lim, x)); }
	public static float clipf(float x, float lo, float hi) { return Math.max(lo, Math.min(hi, x)); }
	public static int clipl(int x, int lo, int hi) { return Math.max(lo, Math.min(hi, x)); }
	public static int imin(int a, int b) { return Math.min(a, b); }
	public static int imax(int a, int b) { return Math.max(a, b); }
	public static int iabs(int a) { return Math.abs(a); }

	// Phase in cycles
	public static float coscf(float p) { return (float)Math.cos(2 * Math.PI * p); }
	public static float sincf(float p) { return (float)Math.sin(2 * Math.PI * p); }
	public static void sincoscf(float p, CxFloat o) { o.x = coscf(p); o.y = sincf(p); }
	public static float atan2cf(float y, float x) { return (float)(Math.atan2(y, x) / (2 * Math.PI)); }
	/** Wraps to [-0.5,0.5). */
	public static float wrapf(float p) { return p - (float)Math.floor(p + 0.5); }
	/** Fraction in [0,1). */
	public static float fracf(float p) { return p - (float)Math.floor(p); }
	public static double frac(double p) { return p - Math.floor(p); }
	public static void pol2recf(float mag, float p, CxFloat o) { o.x = mag * coscf(p); o.y = mag * sincf(p); }

	// Bits
	private static int mask(int n) { return n >= 32 ? -1 : (1 << n) - 1; }
	public static int setBit(int w, int bit, boolean v) { return v ? (w | (1 << bit)) : (w & ~(1 << bit)); }
	public static boolean getBit(int w, int bit) { return ((w >>> bit) & 1) != 0; }
	public static int getBits(int w, int hi, int lo) { return (w >>> lo) & mask(hi - lo + 1); }
	public static int setBits(int w, int hi, int lo, int v) {
		int m = mask(hi - lo + 1) << lo;
		return (w & ~m) | ((v << lo) & m);
	}
	/** Appends bits hi..lo of v to acc. */
	public static int getPBS(int acc, int v, int hi, int lo) {
		int n = hi - lo + 1;
		return (n >= 32 ? 0 : acc << n) | getBits(v, hi, lo);
	}
	/** Appends the low n bits of v to acc. */
	public static int getPABS(int acc, int v, int n) { return (n >= 32 ? 0 : acc << n) | (v & mask(n)); }
	public static int getPBBS(int acc, boolean b) { return (acc << 1) | (b ? 1 : 0); }

	// Complex
	/** o = a * conj(b). */
	public static void mulccj(CxFloat a, CxFloat b, CxFloat o) {
		float x = a.x * b.x + a.y * b.y;
		float y = a.y * b.x - a.x * b.y;
		o.x = x; o.y = y;
	}
	/** Quadrant q in 0..3 with arg(z) - q*90deg in (-45,45]. */
	public static int qwrap2z(CxFloat z) {
		if (z.x > 0 && z.y <= z.x && z.y > -z.x) return 0;
		if (z.y > 0 && z.x < z.y && z.x >= -z.y) return 1;
		if (z.x < 0 && z.y >= z.x && z.y < -z.x) return 2;
		if (z.y < 0 && z.x > z.y && z.x <= -z.y) return 3;
		return 0;
	}
	/** o = z * e^(-j*q*pi/2). */
	public static void qrotcc(CxFloat z, int q, CxFloat o) {
		float x = z.x, y = z.y;
		switch (q & 3) {
			case 1:  o.x = y;  o.y = -x; break;
			case 2:  o.x = -x; o.y = -y; break;
			case 3:  o.x = -y; o.y = x;  break;
			default: o.x = x;  o.y = y;
		}
	}
	public static void dupcc(CxFloat src, CxFloat dst) { dst.x = src.x; dst.y = src.y; }
	/** o[i] = s * a[i], i &lt; n. */
	public static void mulccA(CxFloat s, CxFloat[] a, CxFloat[] o, int n) {
		for (int i = 0; i < n; i++) {
			float x = s.x * a[i].x - s.y * a[i].y;
			float y = s.x * a[i].y + s.y * a[i].x;
			o[i].x = x; o[i].y = y;
		}
	}
	public static void mulfc(float f, CxFloat a, CxFloat o) { o.x = f * a.x; o.y = f * a.y; }
	public static float mag2f(CxFloat a) { return a.x * a.x + a.y * a.y; }

	// Misc
	/** Wall-clock seconds (UTC) since 1970. */
	public static double cpuTime() { return System.currentTimeMillis() / 1000.0; }
	public static String cpuDate() { return new java.util.Date().toString(); }
	/**
	 * The index-th (0-based) item of a comma list, trimmed. Out of range gives "" when mode is
	 * negative and null otherwise.
	 */
	public static String getListItem(String list, int index, int mode) {
		String[] items = list.split(",");
		if (index >= 0 && index < items.length) return items[index].trim();
		return mode < 0 ? "" : null;
	}
}
