/*
 * Checks how XmlFile turns XML into a Table: text-only elements kept as values or wrapped under a
 * key, repeated sibling names numbered, sibling names matched without regard to case, and
 * mismatched tags refused with a "Bad XML" message.
 */
package nxm.sys.test.junit.lib;

import nxm.sys.lib.Midas;
import nxm.sys.lib.MidasException;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.XmlFile;
import nxm.sys.test.junit.NMTestCase;

/**
 * An XML file with nested and repeated elements converts to the Table the XmlFile rules give.
 */
public class XmlNestingTest extends NMTestCase {

  public XmlNestingTest(String name) {
    this(name, null);
  }

  public XmlNestingTest(String name, Midas midas) {
    super(name, midas);
  }

  public void testNestedAndRepeated() {
    // The input file is read from the system test-data folder that NMTestCase finds.
    TextFile file = new TextFile(getMidas(), urlSysTest + "nested_repeated.xml");
    assertEquals("compressed, repeated names counted from 1",
        "{NAME=\"main\",SHELF_1={ID=\"a\",BOOK_1={LANG=\"en\",TITLE=\"Dune\",TAG_1=\"sf\",TAG_2=\"classic\"},"
            + "BOOK_2={TITLE=\"Emma & Co\"}},SHELF_2={ID=\"b\"}}",
        XmlFile.fastXmlFileToTable(file).toString());
    // With these arguments the text of each element goes under a TEXT key and numbering starts at
    // 0, as the expected string shows.
    assertEquals("wrapped text, repeated names counted from 0",
        "{NAME=\"main\",SHELF_0={ID=\"a\",BOOK_0={LANG=\"en\",TITLE={TEXT=\"Dune\"},TAG_0={TEXT=\"sf\"},"
            + "TAG_1={TEXT=\"classic\"}},BOOK_1={TITLE={TEXT=\"Emma & Co\"}}},SHELF_1={ID=\"b\"}}",
        XmlFile.fastXmlFileToTable(file, null, "TEXT", 0, false).toString());
  }

  public void testBadXml() {
    try {
      // <B> is still open when </A> closes its parent.
      XmlFile.fastXmlToTable("<A><B></A>", null, null, 1, true);
      fail("mismatched tags must raise a MidasException");
    } catch (MidasException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Bad XML"));
    }
  }

  /** Sibling names that differ only in case are repeats of one table key. */
  public void testNamesDifferingInCase() {
    // unit and UNIT count as one name, numbered 1 and 2 in document order.
    assertEquals("{UNIT_1=\"kg\",UNIT_2=\"lb\"}",
        XmlFile.fastXmlToTable("<R><unit>kg</unit><UNIT>lb</UNIT></R>", null, null, 1, true).toString());
  }
}
