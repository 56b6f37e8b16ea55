package nxm.ice.test.junit.lib;

import nxm.ice.lib.CoreCommon;
import nxm.ice.lib.CoreComponent.Stream;
import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.DMOD;
import nxm.iq.core.IQAGC;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.test.junit.NMTestCase;

/** The core framework rules the IQ cores rest on: key routing, values and streams. */
public class CoreTest extends NMTestCase {

	public CoreTest(String test) {
		this(test, null);
	}

	public CoreTest(String test, Midas comp) {
		super(test, comp);
	}

	private static Value val(String s) {
		Value v = new Value();
		v.fromS(s);
		return v;
	}

	/** Tags are ignored, names compare exactly, SUB. and SUB_ reach the sub-cores. */
	public void testKeyRouting() {
		DMOD.JVM dm = new DMOD.JVM();
		Value v = new Value();
		assertEquals(0, dm.set("AGC.F:AMDES", val("0.5")));
		assertEquals(0, dm.get("agc_amdes", v));
		assertEquals(0.5f, v.toF());
		assertEquals(0, dm.set("IQ.AGC_L:BAVGSZ", val("64")));
		assertEquals(0, dm.get("L:AGC.BAVGSZ", v));
		assertEquals(64, v.toL());
		assertEquals(-1, dm.set("AGC.NOSUCHKEY", val("1")));
		assertEquals(-1, dm.get("AGC", v));   // a bare prefix is not a sub-key
		// FS and FSYM are distinct names, neither an abbreviation of the other
		dm.set("D:FSYM", val("1e6"));
		dm.set("FS", val("4e6"));
		assertEquals(1e6, dm.fSym);
		assertEquals(4e6, dm.fS);
		assertTrue(dm.isSubMatch("S:IQ_MOD", "IQ"));
		assertEquals("S:MOD", dm.subKey("S:IQ_MOD"));
		assertEquals("S:MOD", dm.subKey("IQ.S:MOD"));
	}

	/** A key table is applied in order through set(); a missing one is only warned about. */
	public void testKeyFile() {
		DMOD.JVM dm = new DMOD.JVM();
		Value v = new Value();
		dm.setKeyFile("nxm.sys.test.coretest.tbl", true);
		assertEquals(0, dm.get("AGC.AMDES", v));
		assertEquals(0.25f, v.toF());
		assertEquals(0, dm.get("AGC.BAVGSZ", v));
		assertEquals(64, v.toL());
		dm.set("MOD", val("NOSUCHMOD"));
		try {
			dm.setKeyFile("nxm.sys.test.nosuch.tbl", true);
			fail("a missing table must throw when it must exist");
		} catch (MidasException e) {
			assertTrue(e.getMessage().contains("nosuch"));
		}
	}

	/** List items are 0-based, case-insensitive; a number stands for itself; no match is -1. */
	public void testToItem() {
		String list = "NONE,CW,AM,FM,FSK,4FSK,BPSK,QPSK";
		assertEquals(7, val("qpsk").toItem(list));
		assertEquals(-1, val("AUTO").toItem(list));
		assertEquals(3, val("3").toItem(list));
		Value n = new Value();
		n.fromL(2);
		assertEquals(2, n.toItem(list));
		assertEquals("2", n.toS());
	}

	/** Stream words, complex int16 layout, rok/wok refresh and the write slack. */
	public void testStream() {
		Stream s = new Stream(2, 32, 32);
		assertFalse(s.rok);
		assertTrue(s.wok);
		s.wrCIxy(-2, 3);
		s.wrCIxy(CoreCommon.F2I(2.0f), CoreCommon.F2I(-0.5f));
		assertTrue(s.rok);
		assertFalse(s.wok);
		s.wrL(0x7fff8000);    // a loop that checked wok once may write one more
		CoreCommon.CxShort c = new CoreCommon.CxShort();
		s.rdCI(c);
		assertEquals(-2, c.x);
		assertEquals(3, c.y);
		CoreCommon.CxFloat f = new CoreCommon.CxFloat();
		s.rdCIF(f);
		assertEquals(32767 / 32768f, f.x);   // saturated
		assertEquals(-0.5f, f.y);
		s.rdCIF(f);
		assertEquals(-1.0f, f.x);
		assertEquals(32767 / 32768f, f.y);
		assertFalse(s.rok);
		assertEquals(0, s.rdL());
		Stream cf = new Stream(4, 64, 64);
		f.x = 1.25f; f.y = -7e-9f;
		cf.wrCF(f);
		CoreCommon.CxFloat g = new CoreCommon.CxFloat();
		cf.rdCF(g);
		assertEquals(f.x, g.x);
		assertEquals(f.y, g.y);
		assertFalse(cf.rok);
	}

	/** IQAGC driven as a caller would: the mean output magnitude settles at AMDES. */
	public void testAgcSettles() {
		IQAGC.JVM agc = new IQAGC.JVM();
		agc.set("F:AMDES", val("0.6"));
		agc.set("L:BAVGSZ", val("256"));
		agc.open();
		Stream si = new Stream(256, 32, 32), so = new Stream(256, 64, 64);
		CoreCommon.CxFloat f = new CoreCommon.CxFloat();
		double sum = 0;
		int n = 0;
		for (int i = 0; i < 200000; i++) {
			double p = i * 0.137;
			si.wrCIxy(CoreCommon.F2I((float)(0.05 * Math.cos(p))), CoreCommon.F2I((float)(0.05 * Math.sin(p))));
			while (!si.wok && si.rok) {
				agc.process(si, so);
				while (so.rok) {
					so.rdCF(f);
					if (i > 150000) {
						sum += Math.hypot(f.x, f.y);
						n++;
					}
				}
			}
		}
		agc.close();
		assertTrue(n > 10000);
		assertEquals(0.6, sum / n, 0.02);
	}
}
