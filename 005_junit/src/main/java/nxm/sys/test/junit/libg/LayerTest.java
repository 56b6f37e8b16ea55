package nxm.sys.test.junit.libg;

import nxm.sys.lib.CsvFile;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.GeoJSONFile;
import nxm.sys.lib.ImageFile;
import nxm.sys.lib.KmlFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.ShapeFile;
import nxm.sys.libg.Layer;
import nxm.sys.libg.Layer1D;
import nxm.sys.libg.Layer2D;
import nxm.sys.libg.LayerGeoJSON;
import nxm.sys.libg.LayerImage;
import nxm.sys.libg.LayerKML;
import nxm.sys.libg.LayerMulti;
import nxm.sys.libg.LayerShape;
import nxm.sys.libg.LayerT5;
import nxm.sys.test.junit.NMTestCase;

public final class LayerTest extends NMTestCase {

	public LayerTest(String methodName) {
		this(methodName, null);
	}

	public LayerTest(String methodName, Midas midas) {
		super(methodName, midas);
	}

	/*
	 * Test of getLayer() on the different file types.
	 * 
	 * Tests will verify that the method returns the proper Layer based on the
	 * type of File it is called on:
	 * 
	 * KmlFile: LayerKML GeoJSONFile: LayerGeoJSON ImageFile: LayerImage
	 * ShapeFile: LayerShape CsvFile: LayerMulti DataFile:
	 * 
	 * t1000 files produce Layer1D t2000 files produce Layer2D t5000 files
	 * produce LayerT5
	 * 
	 * TODO add more data file types
	 */
	public void testGetLayer() {
		// test with KmlFile
		KmlFile kmlFile = new KmlFile();
		// test with GeoJSONFile
		GeoJSONFile jsonFile = new GeoJSONFile();
		// test with ImageFile
		ImageFile imageFile = new ImageFile();
		// test with shapeFile
		ShapeFile shapeFile = new ShapeFile();
		// test with CsvFile
		CsvFile csvFile = new CsvFile();
		// test with t5000 DataFile
		DataFile t5000File = new DataFile(getMidas(), urlDat + "ellipse5000.prm");
		// The DataFiles are opened before getLayer(). The expected layer class follows the type of
		// the file, so each file must be opened first.
		t5000File.open();
		// test with t2000 DataFile
		DataFile t2000File = new DataFile(getMidas(), urlDat + "apenny.prm");
		t2000File.open();
		// test with t1000 DataFile
		DataFile t1000File = new DataFile(getMidas(), urlDat + "fm_capture_t1000.prm");
		t1000File.open();

		Layer lay = kmlFile.getLayer();
		assertEquals("getLayer() correct for KmlFile", LayerKML.class, lay.getClass());
		kmlFile.close();

		lay = jsonFile.getLayer();
		assertEquals("getLayer() correct for GeoJSONFile", LayerGeoJSON.class, lay.getClass());
		jsonFile.close();

		lay = imageFile.getLayer();
		assertEquals("getLayer() correct for ImageFile", LayerImage.class, lay.getClass());
		imageFile.close();

		lay = shapeFile.getLayer();
		assertEquals("getLayer() correct for ShapeFile", LayerShape.class, lay.getClass());
		shapeFile.close();

		lay = csvFile.getLayer();
		assertEquals("getLayer() correct for CsvFile", LayerMulti.class, lay.getClass());
		csvFile.close();

		lay = t5000File.getLayer();
		assertEquals("getLayer() correct for T5000 DataFile", LayerT5.class, lay.getClass());
		t5000File.close();

		lay = t2000File.getLayer();
		assertEquals("getLayer() correct for T2000 DataFile", Layer2D.class, lay.getClass());
		t2000File.close();

		lay = t1000File.getLayer();
		assertEquals("getLayer() correct for T1000 DataFile", Layer1D.class, lay.getClass());
		t1000File.close();
	}

	/**
	 * Each result is the smallest min and largest max over the last autoL entries of minMaxValues,
	 * up to and including reportIndex. The buffer is buffLength long, and autoL can switch to
	 * newAutoL at indexResetAutoL.
	 */
	public void testTestSlidingMinMax() {
		// column indices of the min and max in the returned smallestMinLargestMax
		final int colMin = 0;
		final int colMax = 1;
		// the sliding values to test on, one {min, max} pair per entry
		double[][] minMaxValues = { { -1, 1 }, { -20, 2 }, { -3, 30 }, { -4, 4 }, { -5, .5 },
				{ -.6, 6 }, { -7, .7 }, { -80, 80 }, { -9, .9 }, { -10, 10 }, { -11, 1.1 },
				{ -120, 12 }, { -1.3, 13 }, { -14, 1.4 }, { -1.5, 15 }, { -16, 16 }, { -1.7, 1.7 },
				{ -18, -1.8 }, { -1.9, 1.9 }, { -2, 2 }, { -2.1, 2.1 } };
		// min buffer size/length
		int buffLength = 8;
		// the current number of values to min/max in the buffer
		int autoL = 6;
		// the index at which autoL is changed to newAutoL
		int indexResetAutoL = 40;
		// when newAutoL is not < 0 it is the new value for autoL
		int newAutoL = -1;

		// the index into minMaxValues at which the result is reported
		int reportIndex = 6;

		// With autoL 6 at index 6 the window is indices 1..6. The min -20 comes from index 1 and
		// the max 30 from index 2.
		double[] expected = { -20, 30 };

		double[] smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL,
				newAutoL, minMaxValues, reportIndex);

		assertEquals("SlidingMinMax no wrap test, smallest Min", expected[colMin],
				smallestMinLargestMax[colMin]);
		assertEquals("SlidingMinMax no wrap test, largest Max", expected[colMax],
				smallestMinLargestMax[colMax]);

		// call again with reportIndex changed to 15
		autoL = 8;
		indexResetAutoL = 40;
		newAutoL = -1;
		// the previous largest max of 30 has just been overwritten
		reportIndex = 15;
		// The window is indices 8..15. Index 7 (80) has just dropped out, so the max is 16 at
		// index 15 and the min is -120 at index 11.
		expected[colMin] = -120;
		expected[colMax] = 16;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals("SlidingMinMax largest max just overwritten, smallest Min", expected[colMin],
				smallestMinLargestMax[colMin]);
		assertEquals("SlidingMinMax largest max just overwritten, largest Max", expected[colMax],
				smallestMinLargestMax[colMax]);

		// call again with reportIndex changed to 12
		autoL = 6;
		indexResetAutoL = 40;
		newAutoL = -1;
		// the buffer has wrapped, but the largest max (80) is still near its end
		reportIndex = 12;
		// The window is indices 7..12, which still holds index 7 (80) and index 11 (-120).
		expected[colMin] = -120;
		expected[colMax] = 80;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals("SlidingMinMax wrapped and largest max at end of buffer, smallest Min",
				expected[colMin], smallestMinLargestMax[colMin]);
		assertEquals("SlidingMinMax wrapped and largest max at end of buffer, largest Max",
				expected[colMax], smallestMinLargestMax[colMax]);

		// call again with reportIndex changed to 0
		autoL = 6;
		indexResetAutoL = 40;
		newAutoL = -1;
		// only 1 value in the buffer
		reportIndex = 0;
		// Only entry 0 has been added, so its own pair is returned.
		expected[colMin] = -1;
		expected[colMax] = 1;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals("SlidingMinMax only 1 value added, smallest Min", expected[colMin],
				smallestMinLargestMax[colMin]);
		assertEquals("SlidingMinMax only 1 value added, largest Max", expected[colMax],
				smallestMinLargestMax[colMax]);

		// now run the auto length change tests

		// autoL changes from 2 to 6 at the report index
		autoL = 2;
		indexResetAutoL = 6;
		newAutoL = 6;
		reportIndex = 6;
		// Widening from 2 to 6 at index 6 covers indices 1..6. Entries already in the buffer count
		// again, giving -20 and 30 as in the first case.
		expected[colMin] = -20;
		expected[colMax] = 30;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals(
				"SlidingMinMax auto length change that affects min and max, smallest Min",
				expected[colMin], smallestMinLargestMax[colMin]);
		assertEquals(
				"SlidingMinMax auto length change that affects min and max, largest Max",
				expected[colMax], smallestMinLargestMax[colMax]);

		// the change index is never reached, so autoL stays at 2
		autoL = 2;
		indexResetAutoL = 40;
		newAutoL = 6;
		reportIndex = 6;
		// With autoL still 2 the window is indices 5..6, giving min -7 from index 6 and max 6 from
		// index 5.
		expected[colMin] = -7;
		expected[colMax] = 6;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals("SlidingMinMax no auto length change, smallest Min", expected[colMin],
				smallestMinLargestMax[colMin]);
		assertEquals("SlidingMinMax no auto length change, largest Max", expected[colMax],
				smallestMinLargestMax[colMax]);

		// autoL changes from 6 to 5, affecting only the min
		autoL = 6;
		indexResetAutoL = 6;
		newAutoL = 5;
		reportIndex = 6;
		// Narrowing to 5 gives indices 2..6. This drops -20 at index 1 but keeps 30 at index 2.
		expected[colMin] = -7;
		expected[colMax] = 30;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals(
				"SlidingMinMax auto length change that affects only min, smallest Min",
				expected[colMin], smallestMinLargestMax[colMin]);
		assertEquals(
				"SlidingMinMax auto length change that affects only min, largest Max",
				expected[colMax], smallestMinLargestMax[colMax]);

		// autoL of 9 exceeds the buffer length and is capped
		autoL = 9;
		indexResetAutoL = 20;
		newAutoL = 5;
		reportIndex = 20;
		// After the switch to 5 at index 20 the window is indices 16..20, giving min -18 (index
		// 17) and max 2.1 (index 20). An 8-wide window would have reached index 15 and given a max
		// of 16.
		expected[colMin] = -18;
		expected[colMax] = 2.1;

		smallestMinLargestMax = Layer.testSlidingMinMax(buffLength, autoL, indexResetAutoL, newAutoL,
				minMaxValues, reportIndex);

		assertEquals(
				"SlidingMinMax capping of autoL to buffer size, smallest Min",
				expected[colMin], smallestMinLargestMax[colMin]);
		assertEquals(
				"SlidingMinMax capping of autoL to buffer size, largest Max",
				expected[colMax], smallestMinLargestMax[colMax]);
	}
}
