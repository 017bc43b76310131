/*
 * Checked exception outside the EventHandlerException hierarchy, so catching event-handler
 * failures never catches this one; its constructors forward message and cause directly to
 * Exception.
 */
package oracle.apps.mobile.scripts.exception;

public class ScriptConfigLoaderException extends Exception {

    static final long serialVersionUID = 1L;
    
    public ScriptConfigLoaderException(Throwable cause) {
        super(cause);
    }

    public ScriptConfigLoaderException(String msg) {
        super(msg);
    }

    public ScriptConfigLoaderException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    public ScriptConfigLoaderException() {
        super();
    }
    

}
