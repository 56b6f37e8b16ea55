package nxm.sys.test.junit;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import junit.framework.TestCase;
import nxm.sys.lib.Midas;
import nxm.sys.lib.Shell;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;

/**
 * Base of the library's JUnit 3 style tests: gives each test a Midas context and the folders of
 * the test data. Methods annotated {@code @Before} or {@code @After} (other than setUp and
 * tearDown, which TestCase runs itself) run around each test too.
 */
public abstract class NMTestCase extends TestCase {

  /** The system test-data folder, ending in a separator. */
  protected final String urlSysTest = testDir();
  /** The data-file folder, ending in a separator. */
  protected final String urlDat = urlSysTest + "dat" + File.separator;

  private final Midas midas;

  public NMTestCase(String methodName, Midas midas) {
    super(methodName);
    this.midas = (midas != null) ? midas : Shell.getMidasContext();
  }

  /** Returns this test's Midas context; it is set before any subclass field is. */
  public Midas getMidas() {
    return midas;
  }

  /** Returns this test's Midas context. */
  public Midas getMidasContext() {
    return midas;
  }

  public void info(String msg) {
    midas.info(msg);
  }

  public void warn(String msg) {
    midas.warning(msg);
  }

  public static void assertArrayEquals(String msg, byte[] expected, byte[] actual) {
    Assert.assertArrayEquals(msg, expected, actual);
  }

  public static void assertArrayEquals(String msg, int[] expected, int[] actual) {
    Assert.assertArrayEquals(msg, expected, actual);
  }

  @Override
  public void runBare() throws Throwable {
    Throwable failure = null;
    try {
      runAnnotated(Before.class);
      super.runBare();
    } catch (Throwable t) {
      failure = t;
    }
    try {
      runAnnotated(After.class);
    } catch (Throwable t) {
      if (failure == null) failure = t;
    }
    if (failure != null) throw failure;
  }

  private void runAnnotated(Class<? extends Annotation> type) throws Throwable {
    for (Method m : getClass().getMethods()) {
      String name = m.getName();
      if (m.isAnnotationPresent(type) && m.getParameterCount() == 0
          && !name.equals("setUp") && !name.equals("tearDown")) {
        try {
          m.invoke(this);
        } catch (InvocationTargetException e) {
          throw e.getCause();
        }
      }
    }
  }

  /** The folder that the build names, else the one found on the class path. */
  private static String testDir() {
    String dir = System.getProperty("nxm.test.dir");
    if (dir == null) {
      URL url = NMTestCase.class.getClassLoader().getResource("nxm/sys/test/dat");
      dir = (url != null) ? new File(url.getPath()).getParent() : ".";
    }
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
  }
}
