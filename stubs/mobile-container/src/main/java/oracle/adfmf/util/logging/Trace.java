// Stand-in for the mobile container's trace logger.
package oracle.adfmf.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Trace {
  public static void log(Logger logger, Level level, Class<?> callingClass, String method, Object message) {
    if (message instanceof Throwable) {
      logger.logp(level, callingClass.getName(), method, "", (Throwable) message);
    } else {
      logger.logp(level, callingClass.getName(), method, String.valueOf(message));
    }
  }
}
