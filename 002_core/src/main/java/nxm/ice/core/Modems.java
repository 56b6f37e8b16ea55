package nxm.ice.core;

/** Compile-only placeholder for the dsp helper's Modems (replaced by branch dsp). */
public class Modems {
	public static int getSymbolMap(int type, int map, double scale, double midx, int nper, float[] x, float[] y) {
		throw new UnsupportedOperationException();
	}
	public static int getGridSF(int type) { throw new UnsupportedOperationException(); }
	public static float getMinSNR(int type) { throw new UnsupportedOperationException(); }
	public static int getBitsPerSym(int type) { throw new UnsupportedOperationException(); }

	public static class IFEC {
		public IFEC(int order) { }
		public void open(int fec, int upp, int vflg) { }
		public double getRatio() { throw new UnsupportedOperationException(); }
		public int process(int bits, int nbits) { throw new UnsupportedOperationException(); }
		public void processRepunc() { }
	}
}
