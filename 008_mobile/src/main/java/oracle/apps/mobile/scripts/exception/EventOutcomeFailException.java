/*
 * Event-handler exception thrown by ScriptUtil when a script outcome reports failure or committing
 * its modified objects fails; the message holds the script messages or the commit error.
 */
package oracle.apps.mobile.scripts.exception;

public class EventOutcomeFailException extends EventHandlerException {

    private static final long serialVersionUID = 1L;

    public EventOutcomeFailException() {
        super();
    }

    public EventOutcomeFailException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public EventOutcomeFailException(String string) {
        super(string);
    }

    public EventOutcomeFailException(Throwable throwable) {
        super(throwable);
    }
}
