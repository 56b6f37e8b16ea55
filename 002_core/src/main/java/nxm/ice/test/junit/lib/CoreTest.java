package nxm.ice.test.junit.lib;

import nxm.ice.lib.CoreComponent.Value;
import nxm.iq.core.DMOD;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.test.junit.NMTestCase;

/** The core framework rules the IQ cores rest on: key routing, values and key tables. */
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
}
