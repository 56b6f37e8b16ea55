/*
 * Checks that a FeatureGroupMap refuses Java serialization. An empty map is written to a temporary
 * file through object streams and then read back. The test passes only if an
 * UnsupportedOperationException with the exact expected text comes out. Reaching the end of the
 * round trip, or any other exception, fails it.
 */
package nxm.sys.test.junit.libg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import nxm.sys.lib.Midas;
import nxm.sys.libg.FeatureGroupMap;
import nxm.sys.test.junit.NMTestCase;

import org.junit.Before;

public class FeatureGroupMapTest extends NMTestCase {

	private FeatureGroupMap featureGroupMap;

	public FeatureGroupMapTest(String methodName) {
		this(methodName, null);
	}

	public FeatureGroupMapTest(String methodName, Midas midas) {
		super(methodName, midas);
	}

	@Override
	@Before
	public void setUp() {
		this.featureGroupMap = new FeatureGroupMap();
	}

	// TODO also test other add and load methods, plot presentations, etc.

	public void testUnserializable() {
		File ramFile = null;
		FileOutputStream fos = null;
		try {
			// The temporary file gives the round trip real file streams; the finally block deletes
			// it whatever the outcome.
			ramFile = File.createTempFile("featuregroupmapserializationtest", "temp");
			fos = new FileOutputStream(ramFile);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			oos.writeObject(this.featureGroupMap);
			oos.flush();
			// clean up streams
			fos.close();

			FileInputStream fis = new FileInputStream(ramFile);
			ObjectInputStream ois = new ObjectInputStream(fis);

			ois.readObject();

			// clean up streams
			fis.close();
			// Reaching this line means neither writeObject nor readObject threw, so the refusal
			// never happened.
			fail("FeatureGroupMap was serialized and read back, but serialization should be refused");
		} catch (UnsupportedOperationException e) {
			// only care that this is the exact exception unserializable is
			String expected = "java.lang.UnsupportedOperationException: nxm.sys.libg.FeatureGroupMap does NOT currently support Java Serialization";
			// Comparing toString() checks the exception class name and the message together, so
			// any change to either wording breaks the test.
			assertEquals("FeatureGroupMap can not serialize unserializable class",
					expected, e.toString());
			return;
		} catch (Exception e) {
			// Stream errors such as IOException or ClassNotFoundException land here and fail the
			// test rather than counting as a refusal.
			fail("Unexpected Exception during serialization:" + e);
			return;
		} finally {
			// The close inside the try is skipped when writeObject throws, so the stream is closed
			// here, and close errors are ignored.
			if (fos != null) try { fos.close(); } catch (IOException e) { }
			ramFile.delete();
		}
	}
}
