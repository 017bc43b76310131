/*
 * Handler for the CUSTOM event that runs no script: execute yields null, and call checks the
 * bindings given earlier through setBindings before returning an empty DefaultEventOutcome.
 */
package oracle.apps.mobile.scripts.events;

import java.util.Map;

import javax.script.Bindings;

import oracle.apps.mobile.scripts.api.EventHandler;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.InvalidBindingsException;

public class CustomEventHandler implements EventHandler {

    private Bindings _bindings = null;

    public CustomEventHandler(final Object _content) {
    }

    public CustomEventHandler() {
    }

    public Event getEvent() {
        return Event.CUSTOM;
    }
    
    public void setContent(final String content) {
    }

    public void setBindings(final Bindings bindings) {
        this._bindings = bindings;
    }

    @Override
    public boolean setAndValidateBindings(final Map<String, Object> bindings) throws InvalidBindingsException {
        // Checks the field set by setBindings, not the argument; a null or empty field throws, and
        // anything else returns false.
        if (_bindings != null && !_bindings.isEmpty()) {
        } else
            throw new InvalidBindingsException("Bindings cannot be null or empty.");
        return false;
    }

    @Override
    public Object call() throws Exception {
        // Throws here unless setBindings first received a non-empty Bindings.
        setAndValidateBindings(null);
        return new DefaultEventOutcome();
    }

    @Override
    public EventOutcome execute() throws EventHandlerException {
        return null;
    }

}
