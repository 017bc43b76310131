/*
 * Declares a checked exception whose constructors pass the message, cause and stack-trace options
 * straight to Exception.
 */
package oracle.apps.mobile.persistence.offline;

public class OfflineException extends Exception {
    /**
     * Lets a caller turn off recording of suppressed exceptions and capture of the stack trace, as
     * Exception allows.
     */
    public OfflineException(String message, Throwable cause,
                            boolean enableSuppression,
                            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public OfflineException(Throwable cause) {
        super(cause);
    }

    public OfflineException(String message, Throwable cause) {
        super(message, cause);
    }

    public OfflineException(String message) {
        super(message);
    }

    public OfflineException() {
        super();
    }
}
