package nxm.sys.lib;

import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging through the java.util.logging logger named after a class. Messages take {0}, {1}, ...
 * placeholders, filled as by java.text.MessageFormat.
 */
public class LogUtilities {

  private LogUtilities() {
  }

  /** Logs a message with its arguments at the level given, if the class's logger takes that level. */
  public static void log(Class<?> cls, Level level, String msg, Object... args) {
    Logger logger = Logger.getLogger(cls.getName());
    if (logger.isLoggable(level)) {
      logger.logp(level, cls.getName(), null, msg, args);
    }
  }

  /** Logs a message built only if the class's logger takes the level given. */
  public static void log(Class<?> cls, Level level, Supplier<String> msg) {
    Logger.getLogger(cls.getName()).logp(level, cls.getName(), null, msg);
  }
}
