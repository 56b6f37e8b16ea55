package nxm.sys.test.junit.libg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nxm.sys.lib.DataFile;
import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.PredicateType;
import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.FeatureGroupMap;
import nxm.sys.libg.Layer2D;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.Point3D;
import nxm.sys.test.junit.NMTestCase;

/** Layers loaded from data files written with DataFile. */
public class LayerFileTest extends NMTestCase {

  private static final double[][] POS = { { 10, 20, 0 }, { -30.5, 45.25, 100 }, { 120, -5, 7 } };

  public LayerFileTest(String methodName) {
    this(methodName, null);
  }

  public LayerFileTest(String methodName, Midas midas) {
    super(methodName, midas);
  }

  /** Writes a type 5000 RAM file of the POS records with ELPS and NAME, and opens it. */
  private DataFile t5000() {
    DataFile df = new DataFile(getMidas(), "layerfiletest_5000.tmp{AUX=RAM}");
    df.setType(5000);
    df.addField("POS", "VD");
    df.addField("ELPS", "VD");
    df.addField("NAME", "8A");
    df.open(DataFile.OUTPUT);
    for (int r = 0; r < POS.length; r++) {
      ByteBuffer b = ByteBuffer.allocate(56);
      for (double v : POS[r]) b.putDouble(v);
      b.putDouble(900).putDouble(300).putDouble(r).put(("PT" + r + "     ").getBytes(StandardCharsets.US_ASCII));
      df.write(b.array(), 0, 56);
    }
    df.close();
    df.open();
    return df;
  }

  /** Each record becomes a point at its position; a record read later fills a deleted slot. */
  public void testT5000RecordsLoad() {
    DataFile df = t5000();
    LayerT5 lt5 = (LayerT5) df.getLayer();
    assertTrue(lt5.process());
    assertEquals(3, lt5.getPointsSize());
    for (int i = 0; i < POS.length; i++) {
      Point3D p = lt5.getPoint(i);
      assertEquals("lon " + i, POS[i][0], p.getPosLon());
      assertEquals("lat " + i, POS[i][1], p.getPosLat());
      assertEquals("PT" + i, p.getName());
    }
    lt5.deletePoint(1);
    df.close();
    df.open();
    assertTrue(lt5.process());
    assertEquals("the nulled slot is reused", 5, lt5.getPointsSize());
    assertEquals(0, lt5.getPointsNulledSize());
    assertEquals(POS[0][0], lt5.getPoint(1).getPosLon());
    df.close();
  }

  /** Filters keep only matching records and may test only the FILTERDATAFIELDS fields. */
  public void testT5000Filter() {
    DataFile df = t5000();
    LayerT5 lt5 = new LayerT5();
    Map<String, PredicateType> filters = PredicateType.getNewPredicateTypeMap();
    filters.put("POS.LAT", new PredicateType((Double d) -> d > 0, Double.class, "north"));
    lt5.setFile(df, new Table("{FILTERDATAFIELDS=POS}"), filters);
    lt5.process();
    assertEquals(2, lt5.getPointsSize());
    assertEquals(POS[1][1], lt5.getPoint(1).getPosLat());
    try {
      lt5.setFile(df, new Table("{FILTERDATAFIELDS=ELPS}"), filters);
      fail("a filter on POS outside FILTERDATAFIELDS=ELPS");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("POS.LAT"));
    }
    df.close();
  }

  /** Writes a type 2000 RAM file and returns the view of its Layer2D compressed as asked. */
  private int[] view(String format, int frame, byte[] data, String cmp, int xcmp, int ycmp) {
    DataFile df = new DataFile(getMidas(), "layerfiletest_2000.tmp{AUX=RAM}");
    df.setType(2000);
    df.setFormat(format);
    df.setFrameSize(frame);
    df.open(DataFile.OUTPUT);
    df.write(data, 0, data.length);
    df.close();
    df.open();
    Layer2D l2d = (Layer2D) df.getLayer();
    l2d.setCompression(cmp, xcmp, ycmp);
    assertTrue(l2d.process());
    df.close();
    return l2d.getView();
  }

  /**
   * Byte data along lines: AVG of 5 by 2 blends the last pair with the leftover from its truncated
   * average. Int16 data across 3 lines: MAX by 2 blends the pair with the leftover line.
   */
  public void testT2000Compressed() {
    int[] v = view("SB", 5, new byte[] { 1, 2, 3, 6, 10 }, "AVG", 2, 1);
    assertEquals("[1, 1, 6, 6, 10]", Arrays.toString(v));
    ByteBuffer b = ByteBuffer.allocate(12);
    for (int s : new int[] { 1, -5, 4, 2, -3, 7 }) b.putShort((short) s);
    v = view("SI", 2, b.array(), "MAX", 1, 2);
    assertEquals("[4, 7, 4, 7, -3, 7]", Arrays.toString(v));
  }

  /** Serializing a FeatureGroupMap that holds features is refused before any Feature is written. */
  public void testFeatureGroupMapRefused() throws IOException {
    FeatureGroupMap m = new FeatureGroupMap();
    m.put("G", List.of(new Feature(new Table())));
    try {
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(m);
      fail("FeatureGroupMap was serialized");
    } catch (UnsupportedOperationException e) {
      // refused
    }
  }
}
