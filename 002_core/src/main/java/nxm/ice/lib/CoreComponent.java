package nxm.ice.lib;

/**
 * Base of every core and core component: the key value carrier, the streams that connect cores,
 * and the tap, RAM, ROM and queue building blocks.
 */
public abstract class CoreComponent extends CoreCommon {

	/**
	 * A key value, held as text or as a number. Reading it never changes it, so one Value may
	 * be handed to several cores.
	 */
	public static class Value {
		private String s;
		private double d;

		public Value() { }

		public void fromS(String v) { s = v; d = 0; }
		public void fromL(int v) { s = null; d = v; }
		public void fromF(float v) { s = null; d = v; }
		public void fromD(double v) { s = null; d = v; }

		public double toD() {
			if (s == null) return d;
			try {
				return Double.parseDouble(s.trim());
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Not a number: " + s);
			}
		}
		public float toF() { return (float)toD(); }
		public int toL() {
			if (s != null) {
				try {
					return Integer.parseInt(s.trim());
				} catch (NumberFormatException e) { /* fall through: 1e3, 2.0 */ }
			}
			return (int)toD();
		}
		public String toS() {
			if (s != null) return s;
			return (d == (long)d) ? Long.toString((long)d) : Double.toString(d);
		}
		/**
		 * The 0-based position of the value in a comma list (case-insensitive). A number
		 * stands for itself; a name not in the list gives -1.
		 */
		public int toItem(String list) {
			String v = toS().trim();
			String[] items = list.split(",");
			for (int i = 0; i < items.length; i++) {
				if (items[i].trim().equalsIgnoreCase(v)) return i;
			}
			try {
				return (int)Double.parseDouble(v);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
	}

	/**
	 * A FIFO of 32-bit words connecting two cores. An element is inbits/32 words on the write
	 * side and outbits/32 words on the read side; size is the capacity in elements. rok is true
	 * while an element can be read, wok while one can be written; both are refreshed after every
	 * call. A few spare words beyond size take the second write of loops that check wok once
	 * and write twice. Reading an empty stream gives 0.
	 */
	public static class Stream {
		public boolean rok, wok;
		private final int[] buf;
		private final int cap, inw, outw;
		private int rd, count;

		public Stream(int size, int inbits, int outbits) {
			inw = Math.max(1, inbits / 32);
			outw = Math.max(1, outbits / 32);
			cap = size * inw;
			buf = new int[cap + 4 * inw + 4];
			update();
		}

		private void update() {
			rok = count >= outw;
			wok = cap - count >= inw;
		}

		private void put(int w) {
			if (count >= buf.length) throw new IllegalStateException("Stream overflow");
			buf[(rd + count++) % buf.length] = w;
		}
		private int take() {
			if (count == 0) return 0;
			int w = buf[rd];
			rd = (rd + 1) % buf.length;
			count--;
			return w;
		}

		public int rdL() { int w = take(); update(); return w; }
		public void wrL(int w) { put(w); update(); }
		public void rdCF(CxFloat c) {
			c.x = Float.intBitsToFloat(take());
			c.y = Float.intBitsToFloat(take());
			update();
		}
		public void wrCF(CxFloat c) {
			put(Float.floatToRawIntBits(c.x));
			put(Float.floatToRawIntBits(c.y));
			update();
		}
		/** Reads a complex int16 word (I in bits 15..0, Q in 31..16) as x, y. */
		public void rdCI(CxShort c) {
			int w = take();
			c.x = (short)w;
			c.y = (short)(w >> 16);
			update();
		}
		/** Reads a complex int16 word scaled by 2^-15. */
		public void rdCIF(CxFloat c) {
			int w = take();
			c.x = (short)w / 32768.0f;
			c.y = (short)(w >> 16) / 32768.0f;
			update();
		}
		public void rdCIFA(CxFloat[] a, int n) {
			for (int i = 0; i < n; i++) rdCIF(a[i]);
		}
		public void wrCIxy(int x, int y) { put((x & 0xFFFF) | (y << 16)); update(); }
		/** Writes n complex floats as complex int16 words (Q15). */
		public void wrCFIA(CxFloat[] a, int n) {
			for (int i = 0; i < n; i++) wrCIxy(F2I(a[i].x), F2I(a[i].y));
		}
	}

	/** Complex tap delay line; index 0 is the newest sample. */
	public static class CxTapBuf {
		private final float[] bx, by;
		private int head;

		public CxTapBuf(int order, int nrow, int length, int fpd) {
			int n = Math.max(Math.max(nrow, 1) << order, length + 1);
			bx = new float[n];
			by = new float[n];
		}
		/** The line keeps every tap get() can reach, so the length changes nothing. */
		public void setLength(int n) { }
		private int at(int i) { return (head + i) % bx.length; }
		public void setxy(int i, float x, float y) { bx[at(i)] = x; by[at(i)] = y; }
		public void load(CxFloat c) {
			head = (head + bx.length - 1) % bx.length;
			bx[head] = c.x;
			by[head] = c.y;
		}
		/** Shifts in a[0]..a[n-1]; a[n-1] becomes the newest. */
		public void loadA(CxFloat[] a, int n) {
			for (int i = 0; i < n; i++) load(a[i]);
		}
		public void get(int i, CxFloat o) { o.x = bx[at(i)]; o.y = by[at(i)]; }
		public void get2(int i, CxFloat a, CxFloat b) { get(i, a); get(i + 1, b); }
	}

	/**
	 * Complex random-access memory of 2^order entries. setRdOnly bit 0 freezes the real parts
	 * and bit 1 the imaginary parts against set(); setxy writes regardless.
	 */
	public static class CxRamBuf {
		private final float[] bx, by;
		private int len, rdOnly;

		public CxRamBuf(int order, int a, int b) {
			bx = new float[1 << order];
			by = new float[1 << order];
			len = bx.length;
		}
		public void setLength(int n) { len = n; }
		public void setxy(int i, float x, float y) { bx[i] = x; by[i] = y; }
		public void get(int i, CxFloat o) { o.x = bx[i]; o.y = by[i]; }
		public void set(int i, CxFloat v) {
			if ((rdOnly & 1) == 0) bx[i] = v.x;
			if ((rdOnly & 2) == 0) by[i] = v.y;
		}
		public void setRdOnly(int mask) { rdOnly = mask; }
		public void print() {
			for (int i = 0; i < len; i++) System.out.printf("%3d: %12.6f %12.6f\n", i, bx[i], by[i]);
		}
	}

	/** Real tap delay line; no core reads or loads it, so it holds nothing. */
	public static class TapBuf {
		public TapBuf(int order, int nrow, int length, int fpd) { }
		public void setLength(int n) { }
	}

	/**
	 * Polyphase coefficient ROM: 2^order phases (rows) by taps (columns), stored tap-major so
	 * that phase r of tap j is at j*2^order + r.
	 */
	public static class RomF2Di {
		private final float[] rom;
		private final int nph;

		public RomF2Di(int order, int order2, int length) {
			nph = 1 << order;
			rom = new float[Math.max(1 << order2, length) * nph];
		}
		public void set(int row, int col, float v) { rom[col * nph + row] = v; }
		/** Coefficient of tap col at the nearest phase to r (0..1); 0 outside the ROM. */
		public float getrN(float r, int col) {
			int idx = col * nph + (int)Math.floor(r * nph + 0.5f);
			return (idx >= 0 && idx < rom.length) ? rom[idx] : 0;
		}
	}

	/** Small FIFO of complex, real or count entries. */
	public static class Queue {
		private final float[] qx, qy;
		private int rd, count;

		public Queue(int depth, int llen, int intw, int fpd) {
			qx = new float[depth];
			qy = new float[depth];
		}
		public boolean rok() { return count > 0; }
		public boolean wok() { return count < qx.length; }
		private int wi() {
			if (count >= qx.length) throw new IllegalStateException("Queue overflow");
			return (rd + count++) % qx.length;
		}
		private int ri() {
			if (count == 0) throw new IllegalStateException("Queue underflow");
			int i = rd;
			rd = (rd + 1) % qx.length;
			count--;
			return i;
		}
		public void wrCF(CxFloat c) { int i = wi(); qx[i] = c.x; qy[i] = c.y; }
		public void rdCF(CxFloat c) { int i = ri(); c.x = qx[i]; c.y = qy[i]; }
		public void wrF(float f) { qx[wi()] = f; }
		public float rdF() { return qx[ri()]; }
		public void wrB(int b) { qx[wi()] = b; }
		public int rdB() { return (int)qx[ri()]; }
	}
}
