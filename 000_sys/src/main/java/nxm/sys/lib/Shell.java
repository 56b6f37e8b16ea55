package nxm.sys.lib;

import java.awt.GraphicsEnvironment;

/**
 * The shell that holds the current Midas context.
 */
public class Shell {

  private static final Midas CONTEXT = new Midas();

  private Shell() {
  }

  /** Returns the current Midas context. */
  public static Midas getMidasContext() {
    return CONTEXT;
  }

  /** Tells whether this build runs under Gradle; Maven builds say no. */
  public static boolean isGradleBuild() {
    return System.getProperty("org.gradle.test.worker") != null;
  }

  /** Tells whether there is no display. */
  public static boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  /** Logs a warning through the current context. */
  public static void warning(String msg) {
    CONTEXT.warning(msg);
  }
}
