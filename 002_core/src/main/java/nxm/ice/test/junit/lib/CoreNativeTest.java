package nxm.ice.test.junit.lib;

import java.util.Arrays;
import java.util.Random;

import nxm.ice.core.AWG;
import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.DMOD;
import nxm.iq.core.IQAGC;
import nxm.sys.lib.Midas;
import nxm.sys.test.junit.NMTestCase;

/** The CPU and ICE variants, computed through the native library, match the JVM variant. */
public class CoreNativeTest extends NMTestCase {

	public CoreNativeTest(String test) {
		this(test, null);
	}

	public CoreNativeTest(String test, Midas comp) {
		super(test, comp);
	}

	private static Value val(String s) {
		Value v = new Value();
		v.fromS(s);
		return v;
	}

	/** Runs words through core c and returns the output words; complex floats as their bits. */
	private static int[] run(Core c, int[] in, int obw) {
		Stream si = new Stream(256, 32, 32), so = new Stream(256, obw, obw);
		CoreCommon.CxFloat f = new CoreCommon.CxFloat();
		int[] out = new int[in.length * 4];
		int k = 0, n = 0;
		while (k < in.length || si.rok) {
			while (k < in.length && si.wok) si.wrL(in[k++]);
			c.process(si, so);
			while (so.rok) {
				if (n + 1 >= out.length) out = Arrays.copyOf(out, 2 * n);
				if (obw == 32) {
					out[n++] = so.rdL();
				} else {
					so.rdCF(f);
					out[n++] = Float.floatToIntBits(f.x);
					out[n++] = Float.floatToIntBits(f.y);
				}
			}
			c.poll();
		}
		return Arrays.copyOf(out, n);
	}

	/** QPSK samples at 10 MHz for 4 MHz symbols. */
	private static int[] qpsk(int nw) {
		Random rnd = new Random(3);
		int[] data = new int[nw];
		for (int i = 0; i < nw; i++) data[i] = rnd.nextInt();
		AWG.CORE awg = new AWG.CORE();
		awg.initSub(1, new Core.Halo());
		awg.set("S:MOD", val("QPSK"));
		awg.set("D:FS", val("10e6"));
		awg.set("D:FSYM", val("4e6"));
		awg.open();
		return run(awg, data, 32);
	}

	private static int[] demod(Core dm, int[] samples) {
		dm.set("MOD", val("QPSK"));
		dm.set("FS", val("10e6"));
		dm.set("FSYM", val("4e6"));
		dm.set("FMT", val("Hard"));
		dm.open();
		int[] out = run(dm, samples, 32);
		dm.close();
		return out;
	}

	public void testDmodVariants() {
		int[] samples = qpsk(2000);
		int[] jvm = demod(new DMOD.JVM(), samples);
		assertTrue(jvm.length > 1000);
		assertTrue(Arrays.equals(jvm, demod(new DMOD.CPU(), samples)));
		DMOD.ICE ice = new DMOD.ICE();
		assertTrue(Arrays.equals(jvm, demod(ice, samples)));
		assertEquals(0, ice.halo.state);   // the native core's close reached this halo
	}

	public void testSubCoreVariants() {
		int[] samples = qpsk(500);
		Core[] agcs = { new IQAGC.JVM(), new IQAGC.CPU(), new IQAGC.ICE() };
		int[][] out = new int[3][];
		for (int i = 0; i < 3; i++) {
			agcs[i].set("F:AMDES", val("0.5"));
			agcs[i].set("L:BAVGSZ", val("256"));
			agcs[i].set("L:FASTINIT", val("1"));
			agcs[i].open();
			out[i] = run(agcs[i], samples, 64);
			agcs[i].close();
		}
		assertTrue(out[0].length > 0);
		assertTrue(Arrays.equals(out[0], out[1]));
		assertTrue(Arrays.equals(out[0], out[2]));
	}
}
