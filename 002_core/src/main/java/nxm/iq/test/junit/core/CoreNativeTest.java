/*
 * Checks that the CPU and ICE variants of DMOD, and the three IQAGC variants, give exactly the
 * same output as the JVM variant on the same modulated QPSK samples, and that DMOD's verbose
 * printing matches as well. Each helper sets fixed keys, opens the core, feeds the samples through
 * and closes it. The samples, words and stream loop come from DMODTest.
 */
package nxm.iq.test.junit.core;

import static nxm.iq.test.junit.core.DMODTest.modulate;
import static nxm.iq.test.junit.core.DMODTest.val;
import static nxm.iq.test.junit.core.DMODTest.words;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import nxm.ice.lib.Core;
import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent.Stream;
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

	/**
	 * The same keys and input go to every variant, so any difference between results comes from
	 * the variant itself. Each call leaves the core closed.
	 */
	private static int[] demod(Core dm, int[] samples) {
		dm.set("MOD", val("QPSK"));
		dm.set("FS", val("10e6"));
		dm.set("FSYM", val("4e6"));
		dm.set("FMT", val("Auto"));
		dm.open();
		int[] out = DMODTest.run(dm, samples);
		dm.close();
		return out;
	}

	public void testDmodVariants() {
		int[] samples = modulate("QPSK", 10e6, 4e6, words(2000), 0);
		int[] jvm = demod(new DMOD.JVM(), samples);
		assertTrue(jvm.length > 1000);
		assertTrue(Arrays.equals(jvm, demod(new DMOD.CPU(), samples)));
		DMOD.ICE ice = new DMOD.ICE();
		assertTrue(Arrays.equals(jvm, demod(ice, samples)));
		// demod has already closed ice, so it is opened again here only to read the halo state.
		ice.open();
		assertEquals(1, ice.halo.state);   // the native core's open reached this halo
		ice.close();
	}

	public void testNoEngine() {
		try {
			// The anonymous subclass's open must throw IllegalStateException. Any other exception
			// propagates and fails the test.
			new DMOD.CPU() { }.open();
			fail();
		} catch (IllegalStateException e) {
			// CoreNative's own error, no pending lookup error
		}
	}

	/** Returns what demod prints with halo.vbpr = 1. */
	private static String printed(Core dm, int[] samples) {
		// System.out is restored in finally, so the console comes back even if demod throws.
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		dm.halo.vbpr = 1;
		try {
			demod(dm, samples);
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	public void testVerboseVariants() {
		int[] samples = modulate("QPSK", 10e6, 4e6, words(100), 0);
		String jvm = printed(new DMOD.JVM(), samples);
		assertTrue(jvm.contains("MMA"));   // a sub-core's line
		assertEquals(jvm, printed(new DMOD.CPU(), samples));
	}

	/** Runs samples through an AGC and returns its complex float output as bits. */
	private static int[] agc(Core agc, int[] in) {
		agc.set("F:AMDES", val("0.5"));
		agc.set("L:BAVGSZ", val("256"));
		agc.set("L:FASTINIT", val("1"));
		agc.open();
		// The output stream has 64-bit entries, one complex float each. Both parts are kept as raw
		// float bits, so Arrays.equals compares exactly, with no tolerance.
		Stream si = new Stream(256, 32, 32), so = new Stream(256, 64, 64);
		CoreCommon.CxFloat f = new CoreCommon.CxFloat();
		int[] out = new int[2 * in.length];
		int k = 0, n = 0;
		// The loop goes on while the input stream still holds words, not just until every word has
		// been written.
		while (k < in.length || si.rok) {
			while (k < in.length && si.wok) si.wrL(in[k++]);
			agc.process(si, so);
			for (; so.rok; n += 2) {
				so.rdCF(f);
				out[n] = Float.floatToIntBits(f.x);
				out[n + 1] = Float.floatToIntBits(f.y);
			}
		}
		agc.close();
		return Arrays.copyOf(out, n);
	}

	public void testSubCoreVariants() {
		int[] samples = modulate("QPSK", 10e6, 4e6, words(500), 0);
		int[] jvm = agc(new IQAGC.JVM(), samples);
		assertTrue(jvm.length > 0);
		assertTrue(Arrays.equals(jvm, agc(new IQAGC.CPU(), samples)));
		assertTrue(Arrays.equals(jvm, agc(new IQAGC.ICE(), samples)));
	}
}
