/*
 * Checks that GPrimitive recognises a plottester and a plot, and that it finds their window and
 * graphics container by reflection. setUp wires both primitives to one MWindow whose panel is an
 * MJPanel. The assertions then compare against those same objects. On a headless JVM, setUp only
 * sets a flag and builds nothing, so each test logs a message and returns first.
 */
package nxm.sys.test.junit.libg;

import java.awt.Container;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.libg.GPrimitive;
import nxm.sys.libg.MJPanel;
import nxm.sys.libg.MWindow;
import nxm.sys.prim.plot;
import nxm.sys.test.junit.NMTestCase;
import nxm.sys.test.plottester;

import org.junit.Before;

public class GPrimitiveTest extends NMTestCase {

	Midas midas = this.getMidas();

	plottester pt;
	plot plot;

	MWindow mw;
	Container panel;

	public GPrimitiveTest(String methodName) {
		this(methodName, null);
	}

	public GPrimitiveTest(String methodName, Midas midas) {
		super(methodName, midas);
	}

	// all GPrimitive tests uses GraphicalPrimitives, so they will be skipped if
	// not on GUI-supportive JVM, set this in setUp()
	boolean skippingBecauseHeadless = false;

	@Override
	@Before
	public void setUp() {
		// no GUI elements on headless systems
		if (Shell.isHeadless()) {
			// pt, plot, mw and panel stay null on this path, so every test must check this flag
			// before touching them.
			skippingBecauseHeadless = true;
			return;
		}

		pt = new plottester();

		plot = new plot();

		panel = new MJPanel();

		// Both primitives share this one window, so the lookups for either primitive must return
		// the same mw and panel.
		mw = new MWindow();
		// put in a mwindow
		mw.panel = panel;

		// hook plot and pt up to parent mw
		pt.MW = mw;
		plot.MW = mw;
	}

	public void testIsInstance() {
		if (this.skippingBecauseHeadless) {
			this.getMidas().info("Skipping testIsInstance because HEADLESS");
			return;
		}
		assertTrue(GPrimitive.isInstance(pt));
		assertTrue(GPrimitive.isInstance(plot));
	}

	public void testGetMWindowViaReflection() {
		if (this.skippingBecauseHeadless) {
			this.getMidas().info("Skipping testGetMWindowViaReflection because HEADLESS");
			return;
		}
		// The window found by reflection must be the exact MWindow assigned to the MW fields in
		// setUp.
		assertEquals(mw, GPrimitive.getMWindowViaReflection(plot));
		assertEquals(mw, GPrimitive.getMWindowViaReflection(pt));
	}

	public void testGetGraphicsContainerViaReflection() {
		if (this.skippingBecauseHeadless) {
			this.getMidas().info("Skipping testGetGraphicsContainerViaReflection because HEADLESS");
			return;
		}
		// The container expected is mw.panel, the MJPanel built in setUp, not the window itself.
		assertEquals(panel, GPrimitive.getGraphicsContainerViaReflection(plot));
		assertEquals(panel, GPrimitive.getGraphicsContainerViaReflection(pt));
	}
}
