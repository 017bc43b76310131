// Stand-in for the mobile container's AdfException: an unchecked exception with a severity, printed as
// "SEVERITY [type] - message" where the type is the runtime class name.
package oracle.adfmf.framework.exception;

public class AdfException extends RuntimeException {
  private static final long serialVersionUID = 1L;
  public static final String INFO = "INFO";
  public static final String WARNING = "WARNING";
  public static final String ERROR = "ERROR";
  public static final String FATAL = "FATAL";

  private String message;
  private String severity;
  private final String type;

  public AdfException() {
    this("Internal Error", FATAL);
  }

  public AdfException(String message, String severity) {
    this.message = message;
    setSeverity(severity);
    this.type = getClass().getName();
  }

  public AdfException(Throwable t) {
    this(t, ERROR);
  }

  public AdfException(Throwable t, String severity) {
    this(t.getMessage() != null ? t.getMessage() : t.getClass().getName(), severity);
    initCause(t);
  }

  @Override
  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getSeverity() {
    return severity;
  }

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
      throw new IllegalArgumentException(FATAL);
    }
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return severity + " [" + type + "] - " + message;
  }
}
