package nxm.iq.test.junit.core;

import nxm.ice.core.Modems;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon.CxFloat;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.IQAGC;
import nxm.iq.core.IQKMM;
import nxm.iq.core.IQMMA;
import nxm.iq.core.IQMMAX;
import nxm.iq.core.IQSSR;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/** Sub-cores: IQMMAX finds the modulation on AWG output; IQKMM keeps the constellation's scale. */
public class SubCoreTest extends NMTestCase {

	public SubCoreTest(String test) {
		this(test, null);
	}

	public SubCoreTest(String test, Midas comp) {
		super(test, comp);
	}

	/** AGC, SSR then c on samples; returns the number of complex outputs. */
	private static int chain(int[] samples, IQSSR.CORE ssr, Core c) {
		IQAGC.CORE agc = new IQAGC.CORE();
		agc.initSub(1, ssr.halo);
		agc.set("L:FASTINIT", DMODTest.val("1"));
		agc.open();
		Stream a = new Stream(256, 32, 32), b = new Stream(256, 64, 64), d = new Stream(256, 64, 64);
		Stream e = new Stream(256, 64, 64);
		CxFloat f = new CxFloat();
		int k = 0, n = 0;
		while (k < samples.length || a.rok) {
			while (k < samples.length && a.wok) a.wrL(samples[k++]);
			agc.process(a, b);
			ssr.process(b, d);
			c.process(d, e);
			for (; e.rok; n++) e.rdCF(f);
		}
		return n;
	}

	private static IQSSR.JVM ssr(String fs, String fsym) {
		IQSSR.JVM ssr = new IQSSR.JVM();
		ssr.set("D:FS", DMODTest.val(fs));
		ssr.set("D:FSYM", DMODTest.val(fsym));
		ssr.set("F:PLLK", DMODTest.val("1"));
		ssr.set("F:PLLZETA", DMODTest.val("0.707"));
		ssr.set("F:PLLBW", DMODTest.val("1000"));
		ssr.open();
		return ssr;
	}

	public void testMmaxPicks8Psk() {
		int[] samples = DMODTest.modulate("8PSK", 10e6, 4e6, DMODTest.words(4000), 0);
		IQSSR.JVM ssr = ssr("10e6", "4e6");
		IQMMAX.JVM mx = new IQMMAX.JVM();   // no MOD: automatic search
		mx.halo = ssr.halo;
		String[] keys = {"L:SPS=2", "L:TAPS=8", "F:MU=0.001", "L:DESPIN=1", "L:RECYCLE=1024", "F:SNR=14"};
		for (String kv : keys) assertEquals(0, mx.set(kv.split("=")[0], DMODTest.val(kv.split("=")[1])));
		mx.open();
		int n = chain(samples, ssr, mx);
		mx.close();
		assertEquals("8PSK", mx.getMod());
		assertTrue("outputs " + n, n > 1000);   // written only once the search has chosen
	}

	/** The IIR filter with the 5th order table settles, at DC, to the 3rd order's gain of 8. */
	public void testIir5DcGain() {
		IQSSR.CxIIRFilter f = new IQSSR.CxIIRFilter(5, 4);
		f.open(5, IQSSR.iir5gain, IQSSR.iir5poles, IQSSR.iir5zeros);
		CxFloat one = new CxFloat(), o = new CxFloat();
		one.x = 1;
		for (int n = 0; n < 20000; n++) f.process(one, o);
		assertEquals(8, o.x, 0.01);
		assertEquals(0, o.y, 0.01);
	}

	/** Without despin no constellation variance is measured, and the search still moves past QPSK. */
	public void testMmaxPicks16QamWithoutDespin() {
		int[] samples = DMODTest.modulate("16QAM", 10e6, 4e6, DMODTest.words(16000), 0);
		IQSSR.JVM ssr = ssr("10e6", "4e6");
		IQMMAX.JVM mx = new IQMMAX.JVM();
		mx.halo = ssr.halo;
		String[] keys = {"L:SPS=2", "L:TAPS=8", "F:MU=0.001", "L:RECYCLE=1024", "F:SNR=18"};
		for (String kv : keys) assertEquals(0, mx.set(kv.split("=")[0], DMODTest.val(kv.split("=")[1])));
		mx.open();
		int n = chain(samples, ssr, mx);
		mx.close();
		assertEquals("16QAM", mx.getMod());
		assertTrue("outputs " + n, n > 1000);
	}

	/** IQMMA opens for 1P4DQPSK, whose points all lie on one ring, and equalises it. */
	public void testMma1p4Dqpsk() {
		int[] samples = DMODTest.modulate("1P4DQPSK", 10e6, 4e6, DMODTest.words(1000), 0);
		IQSSR.JVM ssr = ssr("10e6", "4e6");
		IQMMA.JVM mma = new IQMMA.JVM();
		mma.halo = ssr.halo;
		String[] keys = {"S:MOD=1P4DQPSK", "L:SPS=2", "L:TAPS=8", "F:MU=0.001"};
		for (String kv : keys) assertEquals(0, mma.set(kv.split("=")[0], DMODTest.val(kv.split("=")[1])));
		mma.open();
		int n = chain(samples, ssr, mma);
		assertTrue("outputs " + n, n > 9000);   // as many as for QPSK
	}

	/** 32QAM on IQDDC's grid, 14 dB above the noise, comes out of IQKMM at the same scale. */
	public void testKmm32QamScale() {
		float[] x = new float[32], y = new float[32];
		Modems.getSymbolMap(19, -1, 1, 2, 16, x, y);
		IQKMM.JVM kmm = new IQKMM.JVM();
		kmm.set("S:MOD", DMODTest.val("32QAM"));
		kmm.set("L:KMBS", DMODTest.val("8192"));
		kmm.open();
		Stream si = new Stream(256, 64, 64), so = new Stream(256, 64, 64);
		CxFloat c = new CxFloat();
		java.util.Random rnd = new java.util.Random(1);
		for (int i = 0; i < 8192; ) {
			for (; i < 8192 && si.wok; i++) {
				c.x = x[i % 32] + (float)(0.105 * rnd.nextGaussian());   // mean symbol power 0.556
				c.y = y[i % 32] + (float)(0.105 * rnd.nextGaussian());
				si.wrCF(c);
			}
			kmm.process(si, so);
			while (so.rok) so.rdCF(c);
		}
		kmm.process(si, so);   // latches the block's moments
		kmm.poll();
		Value v = new Value();
		assertEquals(0, kmm.get("F:MFACT", v));
		assertEquals(1, v.toF(), 0.004);
	}
}
