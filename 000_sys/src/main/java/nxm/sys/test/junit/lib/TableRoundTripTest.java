package nxm.sys.test.junit.lib;

import java.util.Locale;

import nxm.sys.lib.Data;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.Time;
import nxm.sys.test.junit.NMTestCase;

/**
 * A table read from text, changed and written back out reads back the same.
 */
public class TableRoundTripTest extends NMTestCase {

  public TableRoundTripTest(String methodName) {
    this(methodName, null);
  }

  public TableRoundTripTest(String methodName, Midas context) {
    super(methodName, context);
  }

  public void testReadChangeWriteRead() {
    Table t = new Table("{NAME=\"tab\\there\",COUNT=L:3,RATE=2.5,"
        + "SUB={K=\"a,b}\",WHEN=T:2020:02:29::01:02:03.5}}");
    t.put("SUB.NEW", (short) 7);
    t.remove("RATE");
    t.put("NOTE", "say \"hi\" // not a comment");
    assertEquals(new Time("2020:02:29::01:02:03.5"), t.get("SUB.WHEN"));

    TextFile tf = new TextFile(getMidas(), "ram:table_round_trip.tbl");
    t.toTextFile(tf);
    Table back = new Table();
    back.fromTextFile(tf);
    assertEquals(t, back);
    assertEquals(new Data((short) 7), back.get("SUB.NEW"));
    assertEquals("tab\there", back.get("NAME"));
    assertEquals(t.toString(), back.toString());

    byte[] bytes = back.toBytes();
    assertArrayEquals("bytes read back", bytes, new Table(bytes).toBytes());
  }

  /** A read-only table is left as it was by rename. */
  public void testReadOnlyRename() {
    Table t = new Table("{A=1,B=\"b\"}");
    t.setFlags("+ReadOnly");
    t.rename("A", "C");
    assertEquals(new Table("{A=1,B=\"b\"}"), t);
  }

  /** An integer past the long range reads as a Data D. */
  public void testHugeInteger() {
    assertEquals(new Data(1e20), new Table("{HUGE=99999999999999999999}").get("HUGE"));
  }

  /** A string Data holding a comma and a brace reads back as itself. */
  public void testStringData() {
    Table t = new Table();
    t.put("S", new Data("a,b}"));
    t.put("AFTER", 1);
    assertEquals(t, new Table(t.toString()));
  }

  /** Times are written with a decimal point under a decimal-comma locale, the rounded second carried. */
  public void testTimeText() {
    Locale def = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      Table t = new Table("{T=T:2001:02:03::04:05:06.25}");
      assertEquals(t, new Table(t.toBytes()));
      assertEquals("00:01:41", new Time(100, 0.99999999999999).toString());
    } finally {
      Locale.setDefault(def);
    }
  }
}
