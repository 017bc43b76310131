package oracle.apps.mobile.cli.exception;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.adfmf.util.Utility;

/**
 * Unchecked exception carrying a message, a normalized severity and a type, which is the concrete
 * class name.
 */
public class AdfException extends RuntimeException {
  private static final long serialVersionUID = -6096237579578941049L;
  private static final String SEVERITY_PROPERTY_FILENAME =
  "oracle/adfmf/framework/message/severity.map";
  public static final String INFO = "INFO";
  public static final String WARNING = "WARNING";
  public static final String ERROR = "ERROR";
  public static final String FATAL = "FATAL";

  private static final String MESSAGE_KEY = "message";

  private static final String INTERNAL_ERROR = "Internal Error";

  private String message = null;

  private String severity = null;

  private String type = null;

  private static Properties s_severityMap = null;

  private boolean exception = true;

  /**
   * Default Constructor. Provided so that an Exception object can be created without any arguments.
   */
  public AdfException() {
    this(INTERNAL_ERROR, FATAL);
  }

  /**
   * Constructor.
   *
   * @param message the message for the exception.
   * @param severity the severity of this exception.
   */
  public AdfException(String message, String severity) {
    setException(message, severity);
  }

  /**
   * Constructor.
   *
   * @param t the exception from which this exception is created.
   */
  public AdfException(Throwable t) {
    // Severity is taken from the mapping file keyed by the cause's class name, defaulting to
    // ERROR.
    this(t, lookupSeverityMapping(t.getClass().getName(), ERROR));
  }

  /**
   * Constructor.
   *
   * @param t the exception from which this exception is created.
   * @param severity the severity of this exception.
   */
  public AdfException(Throwable t, String severity) {
    if (null != t) {
      // Uses the class name when the cause has no message, so the message is never null here.
      String errMsg = (t.getMessage() != null) ? t.getMessage() : t.getClass().getName();
      setException(errMsg, severity);
    } else {
      throw new IllegalArgumentException("invalid argument: t");
    }
  }

  // ------------------------------------------------------------------------
  // Instance Methods
  // ------------------------------------------------------------------------

  /**
   * Gets the exception message.
   * @return exception message.
   */
  @Override
  public String getMessage() {
    return message;
  }

  /**
   * Sets the exception message.
   * @param message exception message.
   */
  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * Gets the exception severity.
   * @return exception severity.
   */
  public String getSeverity() {
    return severity;
  }

  /**
   * Sets the exception severity.
   * @param sev exception severity.
   */
  public void setSeverity(String sev) {
    if (INFO.equalsIgnoreCase(sev)) {
      severity = INFO;
    } else if (WARNING.equalsIgnoreCase(sev)) {
      severity = WARNING;
    } else if (ERROR.equalsIgnoreCase(sev)) {
      severity = ERROR;
    } else if (FATAL.equalsIgnoreCase(sev)) {
      severity = FATAL;
    } else {
      // Any value other than the four levels, including null, is rejected. Every constructor path
      // goes through here, so severity is always one of the constants.
      throw new IllegalArgumentException(FATAL);
    }
  }

  /**
   * Gets the exception type.
   * @return exception type.
   */
  public String getType() {
    return type;
  }

  /**
   * Sets the exception type.
   * @param type exception type.
   */
  public void setType(String type) {
    this.type = type;
  }

  /**
   * Indicates whether this object represents an exception.
   * @return true if this represents an exception, false otherwise.
   */
  public boolean isException() {
    return exception;
  }

  /**
   * Sets the indicator that this object represents an exception.
   * @param exception true if exception, false otherwise.
   */
  public void setException(boolean exception) {
    this.exception = exception;
  }

  /**
   * Sets the exception message and severity
   * @param message the exception message.
   * @param severity the exception severity.
   */
  private void setException(String message, String severity) {
    setException(true);
    setMessage(message);
    setSeverity(severity);
    // Records the runtime subclass name, so subclasses report their own type.
    setType(this.getClass().getName());
  }

  private static String lookupSeverityMapping(String key, String defaultValue) {
    // The map is loaded lazily once and not synchronized. Concurrent first calls may each build
    // and load a map.
    if (s_severityMap == null) {
      s_severityMap = new Properties();
      try {
        InputStream is =
          Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() +
                                                "/" + SEVERITY_PROPERTY_FILENAME);
        // A missing file or a read failure leaves the map empty, so every lookup returns the
        // default.
        if (is != null) {
          s_severityMap.load(is);
        }
      } catch (IOException e) {
      }
    }
    return s_severityMap.getProperty(key, defaultValue);
  }

  @Override
  public String toString() {
    return severity + " [" + type + "] - " + message;
  }
}
