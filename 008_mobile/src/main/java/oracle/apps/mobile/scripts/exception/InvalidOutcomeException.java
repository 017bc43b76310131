/*
 * Subtype of EventHandlerException that only forwards message and cause through the same four
 * constructors, so any catch of EventHandlerException also receives it.
 */
package oracle.apps.mobile.scripts.exception;

public class InvalidOutcomeException extends EventHandlerException {
    
    private static final long serialVersionUID = 1L;
    
    public InvalidOutcomeException() {
        super();
    }

    public InvalidOutcomeException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public InvalidOutcomeException(String string) {
        super(string);
    }

    public InvalidOutcomeException(Throwable throwable) {
        super(throwable);
    }
}
