package nxm.sys.test.junit.libg;

import nxm.sys.lib.Midas;
import nxm.sys.lib.Position;
import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.ResizeBox;
import nxm.sys.test.junit.NMTestCase;

/**
 * Drags a Feature through ResizeBox's handles in the XY view (X up the screen, Y across it).
 */
public class FeatureResizeTest extends NMTestCase {

	public FeatureResizeTest(String methodName) {
		this(methodName, null);
	}

	public FeatureResizeTest(String methodName, Midas midas) {
		super(methodName, midas);
	}

	public void testDragHandles() {
		// x 0..10, y 16..24, drawn at pixels 100..180 across and 50..150 down
		Feature feat = new Feature(new Table("{NAME=BOX,X=5,Y=20,DX=10,DY=8}"));
		feat.setPixelLoc4Testing(100, 180, 50, 150);
		Position pos = new Position();

		// the SE corner in XY is low X and high Y: XMin and YMax follow the cursor
		pos.setCar(-2, 30, 0);
		drag(feat, 181, 149, pos);
		assertBounds("SE", feat, -2, 10, 16, 30);

		// 3 px off the centre picks no handle, so nothing moves
		pos.setCar(50, 50, 0);
		drag(feat, 143, 103, pos);
		assertBounds("NONE", feat, -2, 10, 16, 30);

		// the centre moves the box, size kept, and the bounds survive the table round trip
		pos.setCar(0, 0, 0);
		drag(feat, 140, 100, pos);
		assertBounds("MOVE", new Feature(feat.toTable()), -6, 6, -7, 7);
	}

	private static void drag(Feature feat, int px, int py, Position pos) {
		ResizeBox.Handle h = ResizeBox.getHandle(feat, px, py);
		ResizeBox.updateBounds(feat, ResizeBox.directionFromHandleView(h, 5), pos);
	}

	private static void assertBounds(String msg, Feature f, double x1, double x2, double y1, double y2) {
		assertEquals(msg + " XMin", x1, f.getXMin(), 0);
		assertEquals(msg + " XMax", x2, f.getXMax(), 0);
		assertEquals(msg + " YMin", y1, f.getYMin(), 0);
		assertEquals(msg + " YMax", y2, f.getYMax(), 0);
	}
}
