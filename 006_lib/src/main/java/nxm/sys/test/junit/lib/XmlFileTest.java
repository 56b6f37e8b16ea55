/*
 * Exercises XmlFile's conversions between XML text and Table or MapKBT structures, using one
 * three-row sample XML string and several expected table strings. The fastXmlToTable and
 * fastXmlFileToTable overloads turn the XML into tables, and each result is compared by toString
 * with a Table built from an expected string. The expected forms differ in row numbering, in
 * whether each leaf is wrapped under a content key, and in which key that is. The file-based
 * checks write the XML to a temporary file in the write aux directory through createTestXmlFile
 * and erase it afterwards. testFromXML checks the nested map and list tree built by fromXML,
 * including element names that contain dots.
 */
package nxm.sys.test.junit.lib;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import nxm.sys.inc.MapKBT;
import nxm.sys.lib.FileName;
import nxm.sys.lib.MaskValue;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;
import nxm.sys.lib.Table;
import nxm.sys.lib.TextFile;
import nxm.sys.lib.XmlFile;
import nxm.sys.test.junit.NMTestCase;

public final class XmlFileTest extends NMTestCase {

	/**
	 * Expected table for content key TESTDATA without compression: rows are numbered ROW_0 to
	 * ROW_2, and each leaf is a table holding its text under TESTDATA.
	 */
	private final String sampleTableStringWithCNameCompressionFalse =
            "{ROW_0={ID={TESTDATA=\"1\"},DATE={TESTDATA=\"2008-07-18\"},ITEM={TESTDATA=\"GOOD Morning\"}},ROW_1={ID={TESTDATA=\"2\"},DATE={TESTDATA=\"2008-07-24\"},ITEM={TESTDATA=\"HI THERE\"}},ROW_2={ID={TESTDATA=\"3\"},DATE={TESTDATA=\"2008-07-18\"},ITEM={TESTDATA=\"Hello World\"}}}";

	/**
	 * Expected compressed form: each leaf is a plain string, and rows are numbered ROW_1 to ROW_3.
	 */
	private final String sampleTableStringCompressionTrue =
	    "{"+
		 "ROW_1={ID=\"1\",DATE=\"2008-07-18\",ITEM=\"GOOD Morning\"},"+
		 "ROW_2={ID=\"2\",DATE=\"2008-07-24\",ITEM=\"HI THERE\"},"+
		 "ROW_3={ID=\"3\",DATE=\"2008-07-18\",ITEM=\"Hello World\"}}";

	/**
	 * Expected uncompressed form when no content key is given: each leaf holds its text under
	 * CDATA, and rows start at ROW_1.
	 */
	private final String sampleTableStringWithCNameNullCompressionFalse =
        "{"+
        "ROW_1={ID={CDATA=\"1\"},DATE={CDATA=\"2008-07-18\"},ITEM={CDATA=\"GOOD Morning\"}},"+
        "ROW_2={ID={CDATA=\"2\"},DATE={CDATA=\"2008-07-24\"},ITEM={CDATA=\"HI THERE\"}},"+
        "ROW_3={ID={CDATA=\"3\"},DATE={CDATA=\"2008-07-18\"},ITEM={CDATA=\"Hello World\"}}}";


	/**
	 * Source for every conversion and the expected output of fastTableToXml: three ROW elements
	 * under the RESULTS root, each with ID, DATE and ITEM.
	 */
	private final String sampleXmlString=
	    "<RESULTS><ROW><ID>1</ID><DATE>2008-07-18</DATE><ITEM>GOOD Morning</ITEM></ROW><ROW><ID>2</ID><DATE>2008-07-24</DATE><ITEM>HI THERE</ITEM></ROW><ROW><ID>3</ID><DATE>2008-07-18</DATE><ITEM>Hello World</ITEM></ROW></RESULTS>";
	
	/**
	 * Compared with the ROOTNAME entry that the IncludeRootName option adds.
	 */
	private final String sampleXmlRootName="RESULTS";
	
	/**
	 * Empty option set used as a template; every test calls copy() instead of passing this shared
	 * value, and fastXmlToTable3 sets a flag on its own copy.
	 */
	private final static MaskValue<XmlFile.Xml2TblConversionOptions> DEF_XML2TBL_CONVERSION_OPTIONS=MaskValue.constant( XmlFile.Xml2TblConversionOptions.class, 
	        new XmlFile.Xml2TblConversionOptions[] {});

	/**
	 * Passes a null Midas, leaving the choice of context to NMTestCase.
	 */
	public XmlFileTest(String methodName) { this(methodName, null); }
	
	public XmlFileTest(String methodName, Midas midas) {
	    super(methodName, midas);
	}
	
	  
	/**
	 * Reverse direction: the ROW_n keys must come out as plain ROW elements and the TESTDATA
	 * wrappers as element text, giving exactly sampleXmlString with no whitespace.
	 */
	public void testFastTableToXml() {
		
		Table table =new Table(sampleTableStringWithCNameCompressionFalse);
		
		String myXml = new String();		
		myXml = XmlFile.fastTableToXml(table, "RESULTS", null, "TESTDATA", false, false);
	
		assertEquals("Test XmlFile.fastTableToXml", sampleXmlString, myXml);	
	}

	/**
	 * Runs the three in-memory conversion helpers in a fixed order; each one builds its own
	 * expected table.
	 */
	public void testFastXmlToTable(){	
		
		fastXmlToTable1();
		fastXmlToTable2();
		fastXmlToTable3();
	}
	
	public void testFastXmlFileToTable() {
		// Probe file that checks the write aux directory is usable. Each helper creates and erases
		// its own file, and the probe is erased once they finish.
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		if (testXmlFile != null)	{
	    	fastXmlFileToTable1();
	    	fastXmlFileToTable2();
	    	fastXmlFileToTable3();
	    	fastXmlFileToTable4();
	    	fastXmlFileToTable5();
	    	fastXmlFileToTable6();
	    	fastXmlFileToTable7();
	    	
	    	testXmlFile.erase(true);
		} else {
			Shell.warning("testFastXmlFileToTable: No write permission for temporary file. " +
					"Skipping fastXmlFileToTable tests");
		}
	}
	

	public void fastXmlFileToTable1() {
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringCompressionTrue);
		// The context-plus-URL overload with no options is expected to give the compressed form.
		Table resultsTable=XmlFile.fastXmlFileToTable(getMidasContext(), testXmlFile.getURL());
		assertEquals("Test XmlFile.fastXmlFileToTable(Object,String)", expTable.toString(), resultsTable.toString());
		testXmlFile.erase(true);
	}
	public void fastXmlFileToTable2() {
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringCompressionTrue);
		// The TextFile overload with no options is also expected to give the compressed form.
		Table resultsTable=XmlFile.fastXmlFileToTable(testXmlFile);
		assertEquals("Test XmlFile.fastXmlFileToTable(TextFile)", expTable.toString(), resultsTable.toString());
		testXmlFile.erase(true);
	}
	
	public void fastXmlFileToTable3() {
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringWithCNameCompressionFalse);
		// Content key TESTDATA with the boolean false gives the uncompressed form, with rows
		// numbered from ROW_0.
		Table resultsTable=XmlFile.fastXmlFileToTable(testXmlFile, null, "TESTDATA", 0, false);
		assertEquals("Test fastXmlFileToTable(TextFile, String, String, int , boolean ) ", expTable.toString(), resultsTable.toString());
		testXmlFile.erase(true);
	}
	

	public void fastXmlFileToTable4() {		
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringWithCNameNullCompressionFalse);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
		    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
		// An empty option mask with no content key gives CDATA wrappers and ROW_1 numbering,
		// unlike the compressed result of the overload without options in fastXmlFileToTable1.
		Table resultsTable=XmlFile.fastXmlFileToTable(getMidasContext(), testXmlFile.getURL(), xml2TblconversionOptions);
		assertEquals("Test fastXmlFileToTable(Object, String, MaskValue<Xml2TblConversionOptions>)",
				expTable.toString(), resultsTable.toString());	
		testXmlFile.erase(true);
	}
	

	
	public void fastXmlFileToTable5() {
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringWithCNameNullCompressionFalse);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
		    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
		Table resultsTable=XmlFile.fastXmlFileToTable(testXmlFile,xml2TblconversionOptions );
		assertEquals("Test fastXmlFileToTable(TextFile, String, MaskValue<Xml2TblConversionOptions>)",
				expTable.toString(), resultsTable.toString());	
		testXmlFile.erase(true);
	}
	

	public void fastXmlFileToTable6() {	
		TextFile testXmlFile= createTestXmlFile(sampleXmlString);
		Table expTable=new Table(sampleTableStringWithCNameCompressionFalse);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
		    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
		// The same arguments as fastXmlFileToTable3, but with an empty mask in place of false,
		// must give the same table.
		Table resultsTable=XmlFile.fastXmlFileToTable(testXmlFile, null,"TESTDATA", 0, xml2TblconversionOptions);
		assertEquals("Test fastXmlFileToTable(TextFile, String, String, int, MaskValue<Xml2TblConversionOptions>)",
				expTable.toString(), resultsTable.toString());
		testXmlFile.erase(true);
	}
	

	public void fastXmlFileToTable7() {	
		// Fixed resource whose element names contain dots.
		TextFile testXmlFile= new TextFile(getMidas(), urlSysTest+ "test_convert_dot_in_key.xml");
		String expectedTblStr="{RELEASE.SERIES_0={VERSION.NUMBER=\"4.0.X\",TYPE.OF.RELEASE=\"stable series\"}," +
		                                     "RELEASE.SERIES_1={VERSION.NUMBER=\"4.1.X\",TYPE.OF.RELEASE=\"beta series\"}}";
		Table expSuggestedTable=new Table(expectedTblStr);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
	    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
		Table actTable= XmlFile.fastXmlFileToTable(testXmlFile,null, "TESTDATA", 0, xml2TblconversionOptions);
		assertEquals("Test fastXmlFileToTable with '.' in keys table", expSuggestedTable.toString(), actTable.toString());
		// A lookup with the full dotted key must return the second row itself, as a nested Table.
		Object entry=actTable.get("RELEASE.SERIES_1");
		assertEquals("Test fastXmlFileToTable with '.' in keys entry", "{VERSION.NUMBER=\"4.1.X\",TYPE.OF.RELEASE=\"beta series\"}",  entry.toString());
		assertEquals("Test fastXmlFileToTable with '.' in keys entry", "class nxm.sys.lib.Table",  entry.getClass().toString());

	}
	
	public void fastXmlToTable1(){	
		// This empty table is replaced by the conversion result below.
		Table resultsTable=new Table();
		Table expTable=new Table(sampleTableStringWithCNameCompressionFalse);
		resultsTable=XmlFile.fastXmlToTable(sampleXmlString, null, "TESTDATA", 0, false);
		assertEquals("Test fastXmlToTable(String, String, String, int, boolean)  ",
		    expTable.toString(), resultsTable.toString());		
	}

	
	public  void fastXmlToTable2() {
		Table expTable=new Table(sampleTableStringWithCNameCompressionFalse);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
		    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
		// An empty mask is expected to match the boolean false form from fastXmlToTable1.
		Table resultsTable=XmlFile.fastXmlToTable(sampleXmlString, null, "TESTDATA", 0, xml2TblconversionOptions);
		assertEquals("Test fastXmlToTable(String, String, String, int, MaskValue<Xml2TblConversionOptions>)",
				expTable.toString(), resultsTable.toString());	
		
	}
	
	public void fastXmlToTable3() {
		Table expTable=new Table(sampleTableStringWithCNameCompressionFalse);
		MaskValue<XmlFile.Xml2TblConversionOptions> xml2TblconversionOptions=
		    DEF_XML2TBL_CONVERSION_OPTIONS.copy();
        // With IncludeRootName set, the result gains a ROOTNAME entry holding the root element's
        // name.
        xml2TblconversionOptions.set(XmlFile.Xml2TblConversionOptions.IncludeRootName);
        Table resultsTable=XmlFile.fastXmlToTable(sampleXmlString, null, "TESTDATA", 0, xml2TblconversionOptions);
        String rootName = resultsTable.getS("ROOTNAME");
		// Removed so the rest of the table can be compared with the form that has no root name.
		resultsTable.remove("ROOTNAME");

		assertEquals("Test fastXmlToTable(String, String, String, int, MaskValue<Xml2TblConversionOptions>) IncludeRootName=true",
				sampleXmlRootName, rootName);
		assertEquals("Test fastXmlToTable(String, String, String, int, MaskValue<Xml2TblConversionOptions>) IncludeRootName=true",
				expTable.toString(), resultsTable.toString());	

	}
	
	/**
	 * Creates a temporary XML file for testing. (Note: The temp file will always be created in
	 * the write aux directory.)
	 *  
	 * @param xmlString The XML String to write to the file.
	 * @return The TextFile representation of the XML file, or null if it could not be created.
	 */
	private TextFile createTestXmlFile(String xmlString) {	
		// Stays null when the directory is not writable, so that case returns null just as a
		// failure does.
		TextFile tf = null;
		try {
			// Resolves the current write aux index to a filesystem path.
			String writeAuxPath = getMidasContext().io.getAuxPath(getMidasContext().io.getWriteAux());
			File path = new File(writeAuxPath);
			
			if (path.canWrite()) {
				// createTempFile picks a unique name with this prefix and suffix, so the probe
				// file and each helper's file do not collide.
				File newTextFile = File.createTempFile("xmlfiletest_", ".xml", path);
				FileWriter fileWriter = new FileWriter(newTextFile);
				fileWriter.write(xmlString);
				// Closing flushes the XML to disk before TextFile wraps the file for reading.
				fileWriter.close();		
				FileName fn = new FileName(newTextFile);
				tf = new TextFile(getMidasContext(),fn);
			}
			
			return tf;
		} catch (Exception e) {
			// Any failure is only logged, and null tells the caller to skip the file-based checks.
			Shell.warning("Unable to create XML for test: " + e.getMessage());
			return null;
		}
	}
	
	
	public void testFromXML() {
		// The input ends with an XML comment after the root element; the checks below require the
		// parsed rows to come through intact despite it.
		MapKBT mkbt = XmlFile.fromXML("<RESULTS><ROW><ID>1</ID><DATE>2008-07-18</DATE><ITEM>GOOD Morning</ITEM></ROW><ROW><ID>2</ID><DATE>2008-07-24</DATE><ITEM>HI THERE</ITEM></ROW><ROW><ID>3</ID><DATE>2008-07-18</DATE><ITEM>Hello World</ITEM></ROW></RESULTS><!--this is commented out-->");
		// Repeated ROW elements become an ArrayList under key ROW inside the RESULTS map, in
		// document order, and each leaf's text is read back as a String.
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "1", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(0)).get("ID"));
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "GOOD Morning", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(0)).get("ITEM"));
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "2", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(1)).get("ID"));
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "HI THERE", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(1)).get("ITEM"));
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "3", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(2)).get("ID"));
		assertEquals("The should hold the same data - mapkbt="+mkbt+" |||| xmlstring ="+sampleXmlString, "Hello World", ((MapKBT)((ArrayList)((MapKBT)mkbt.get("RESULTS")).get("ROW")).get(2)).get("ITEM"));
		// Same dotted-key resource as fastXmlFileToTable7, built here without a Midas context. It
		// is opened before readAll and closed at the end.
		TextFile testXmlFile= new TextFile(urlSysTest+ "test_convert_dot_in_key.xml");
		testXmlFile.open();
		String xmlString=testXmlFile.readAll();
		mkbt = XmlFile.fromXML(xmlString);
		// Dotted names stay whole as map keys: the root XML maps RELEASE.SERIES to a list, and
		// index 1 is the second series.
		Object entry=((ArrayList)((MapKBT)mkbt.get("XML")).get("RELEASE.SERIES")).get(1);
		// The list element's runtime class is expected to be the nested AbstractMapKBT type.
		assertEquals("MapKBT with '.' in Keys inner class is MapKBT", "class nxm.sys.inc.MapKBT$AbstractMapKBT",  entry.getClass().toString());
		assertEquals("MapKBT with '.' in Keys values correct", "beta series",  ((MapKBT)entry).get("TYPE.OF.RELEASE"));
		testXmlFile.close();
	}
}
