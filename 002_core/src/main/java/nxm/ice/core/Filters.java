package nxm.ice.core;

import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent;

/** Compile-only placeholder for the dsp helper's Filters (replaced by branch dsp). */
public class Filters {
	public static class Smooth extends CoreComponent {
		public Smooth(int order) { }
		public void setLength(int n) { }
		public void setInitial(float v) { }
		public float process(float x, boolean valid) { throw new UnsupportedOperationException(); }
	}
	public static class SmoothP2 extends CoreComponent {
		public SmoothP2(int order) { }
		public void setLength(int n) { }
		public float process(float x, boolean valid) { throw new UnsupportedOperationException(); }
		public void reset() { }
	}
	public static class SmoothP2X extends CoreComponent {
		public SmoothP2X(int order) { }
		public float process(float x, boolean valid) { throw new UnsupportedOperationException(); }
		public void reset() { }
	}
	public static class CxIIR extends CoreComponent {
		public CxIIR(int order, int stride) { }
		public void open(int order, float gain, float[] poles, float[] zeros) { }
		public int process(CxFloat in, CxFloat out) { throw new UnsupportedOperationException(); }
	}
	public static class CxComb extends CoreComponent {
		public CxComb(int order) { }
		public boolean process(CxFloat in, CxFloat out) { throw new UnsupportedOperationException(); }
	}
	public static class CxPhasePLL extends CoreComponent {
		public CxPhasePLL() { }
		public void setup(double k, double bw, double zeta, double fs) { }
		public float process(CxFloat in) { throw new UnsupportedOperationException(); }
	}
	public static float[] genWindowFilter(int length, int complex, int half, double bw, double cfreq, double irfact) {
		throw new UnsupportedOperationException();
	}
	public static void genFirKais(int complex, double bw, double cfreq, double tw, double attenDb, float[] taps, int ntaps) {
		throw new UnsupportedOperationException();
	}
}
