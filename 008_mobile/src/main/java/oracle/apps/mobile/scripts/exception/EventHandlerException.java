/*
 * Checked exception for failures while handling script events; all four constructors pass message
 * and cause straight to Exception, and the event exceptions extend it.
 */
package oracle.apps.mobile.scripts.exception;

public class EventHandlerException extends Exception {
    
    static final long serialVersionUID = 1L;
    
    public EventHandlerException(Throwable cause) {
        super(cause);
    }

    public EventHandlerException(String msg) {
        super(msg);
    }

    public EventHandlerException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public EventHandlerException() {
        super();
    }
}
