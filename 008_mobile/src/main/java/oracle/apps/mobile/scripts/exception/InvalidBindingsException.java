/*
 * Subtype of EventHandlerException that only forwards message and cause through the same four
 * constructors, so any catch of EventHandlerException also receives it.
 */
package oracle.apps.mobile.scripts.exception;

public class InvalidBindingsException extends EventHandlerException {

    private static final long serialVersionUID = 1L;

    public InvalidBindingsException() {
        super();
    }

    public InvalidBindingsException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public InvalidBindingsException(String string) {
        super(string);
    }

    public InvalidBindingsException(Throwable throwable) {
        super(throwable);
    }
}
