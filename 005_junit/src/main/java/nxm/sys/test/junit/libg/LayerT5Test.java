/*
 * Exercises point storage in LayerT5. setUp loads ellipse5000.prm with POS as the filter field and
 * processes it. It then clears the layer and places three named points at indices 0 to 2. The
 * tests check clearing, deletion that nulls a slot and records it as nulled, and list export that
 * skips nulled slots. They also check filtering the exported points by longitude and latitude
 * ranges.
 */
package nxm.sys.test.junit.libg;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Table;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.Point3D;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Before;
import org.junit.Test;

public class LayerT5Test extends NMTestCase {

	private LayerT5 lt5;

	public LayerT5Test(String methodName) {
		this(methodName, null);
	}

	public LayerT5Test(String methodName, Midas midas) {
		super(methodName, midas);
	}

	@Override
	@Before
	public void setUp() {
		lt5 = new LayerT5();
		DataFile df = new DataFile(getMidas(), urlDat + "ellipse5000.prm");
		df.open();
		Table filterInfo = new Table("{FILTERDATAFIELDS=POS}");
		lt5.setFile(df, filterInfo, null);
		lt5.process();

		// Clearing drops the points loaded from the file, so every test starts from exactly the
		// three points set below.
		lt5.clear();
		// POS holds longitude first, then latitude; the filter test expects BIRCH, POS (60,15), to
		// report lon 60 and lat 15.
		Table pnt = new Table("{POS=(60.0,0,0),ELPS=(30000.0, 7000.0, 0),NAME=ALDER}");
		lt5.setPoint(0, pnt);
		pnt = new Table("{POS=(60.0,15.0,0),ELPS=(30000.0, 7000.0, 60),NAME=BIRCH}");
		lt5.setPoint(1, pnt);
		pnt = new Table("{POS=(105,15.0,0),ELPS=(30000.0, 7000.0, 105.0),NAME=CEDAR}");
		lt5.setPoint(2, pnt);
		df.close();
	}

	@Test
	public void testClear() {
		lt5.clear();
		assertEquals("The count of points should be 0", 0, lt5.getPointsSize());
		assertEquals("the size of pointsNulled should be 0", 0, lt5.getPointsNulledSize());
		assertNull("after clearing, the first point should be null", lt5.getPoint(0));
	}

	@Test
	public void testDeletePoint() {
		assertNotNull(lt5.getPoint(1));
		lt5.deletePoint(1);
		assertNull(lt5.getPoint(1));
		assertEquals("The size of points nulled should be 1", 1, lt5.getPointsNulledSize());
		// The deleted index 1 is expected to be the next nulled index reported.
		assertEquals("The next index should be 1", 1, lt5.peekAtNextNulledIndex());
	}

	@Test
	public void testDeletePoints() {
		// Both ends of the range are deleted, so indices 0 and 1 become null while index 2
		// remains.
		lt5.deletePoints(0, 1);
		for (int i = 0; i < 2; ++i) {
			assertNull(lt5.getPoint(i));
		}
		assertEquals("the size of pointsNulled should be 2", 2, lt5.getPointsNulledSize());
		assertNotNull("We should still have a point at index 2", lt5.getPoint(2));
	}

	@Test
	public void testGetPointsAsList() {
		lt5.deletePoint(1);
		List<Point3D> layT5Pts = lt5.getPointsAsList();
		for (Point3D point : layT5Pts) {
			assertNotNull("Nulled point should not be included when getting points as a List", point);
		}
	}

	@Test
	public void testGetPointsAsListAndFilter() {
		// Only BIRCH passes both ranges. ALDER (60,0) fails latitude 10..20, and CEDAR (105,15)
		// fails longitude 50..70, which leaves exactly one match.
		Predicate<Double> lonGE = d -> d >= 50;
		Predicate<Double> lonLE = d -> d <= 70;
		Predicate<Double> latGE = d -> d >= 10;
		Predicate<Double> latLE = d -> d <= 20;
		Predicate<Double> lonRange = lonGE.and(lonLE);
		Predicate<Double> latRange = latGE.and(latLE);
		PredicateType lonRangePT = new PredicateType(lonRange, Double.class,
				"longitude range check");
		PredicateType latRangePT = new PredicateType(latRange, Double.class,
				"latitude range check");
		Map<String, PredicateType> rangeMap = PredicateType.getNewPredicateTypeMap();
		// The keys name the POS sub-fields that each predicate is applied to.
		rangeMap.put("POS.LON", lonRangePT);
		rangeMap.put("POS.LAT", latRangePT);

		List<Point3D> t5points = lt5.getPointsAsList();
		List<Point3D> pointsMatching = Point3D.getPointsMatchingFilter(t5points, rangeMap);
		assertEquals("the size of points matching filter", 1, pointsMatching.size());
		Point3D firstPointMatching = pointsMatching.get(0);
		assertEquals("point matching filter lat", 15.0, firstPointMatching.getPosLat());
		assertEquals("point matching filter lon", 60.0, firstPointMatching.getPosLon());
	}
}
