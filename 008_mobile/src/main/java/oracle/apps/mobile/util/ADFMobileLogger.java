/*
 * Wraps a java.util.logging Logger named after a class's full name, and every method forwards to
 * it. The stack-trace helper renders a throwable into a single SEVERE message.
 */
package oracle.apps.mobile.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger of the framework: a thin wrapper over java.util.logging, one per class.
 */
public class ADFMobileLogger {
  private final Logger logger;

  /**
   * The constructor is private, so createLogger is the only way to obtain an instance.
   */
  private ADFMobileLogger(Logger logger) {
    this.logger = logger;
  }

  public static ADFMobileLogger createLogger(Class clazz) {
    // Logger.getLogger returns the same Logger for the same name, so two wrappers for one class
    // share its level and handlers.
    return new ADFMobileLogger(Logger.getLogger(clazz.getName()));
  }

  public boolean isLoggable(Level level) {
    return logger.isLoggable(level);
  }

  public void finest(String message) {
    logger.finest(message);
  }

  public void fine(String message) {
    logger.fine(message);
  }

  public void info(String message) {
    logger.info(message);
  }

  public void warning(String message) {
    logger.warning(message);
  }

  public void severe(String message) {
    logger.severe(message);
  }

  public void severe(Throwable t) {
    // The message is the throwable's toString, or "null" when t is null, and the throwable itself
    // is attached so handlers can print its trace.
    logger.log(Level.SEVERE, String.valueOf(t), t);
  }

  /** Logs the stack trace of a throwable at SEVERE. */
  public void stackTrace(Throwable t) {
    // Skips the costly rendering of the trace when there is nothing to log or SEVERE is disabled.
    if (t == null || !logger.isLoggable(Level.SEVERE)) {
      return;
    }
    StringWriter trace = new StringWriter();
    t.printStackTrace(new PrintWriter(trace));
    logger.severe(trace.toString());
  }
}
