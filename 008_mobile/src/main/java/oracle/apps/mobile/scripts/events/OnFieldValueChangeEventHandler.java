/*
 * Handler fixed to ONFIELDVALUECHANGE that takes its engine check from BaseEventHandler but stores
 * no bindings and runs no script.
 */
package oracle.apps.mobile.scripts.events;

import java.util.Map;

import javax.script.ScriptEngine;

import oracle.apps.mobile.scripts.api.EventHandler;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.InvalidBindingsException;

public class OnFieldValueChangeEventHandler extends BaseEventHandler {

    public OnFieldValueChangeEventHandler(final EventHandler.Event eventType, final ScriptEngine engine) throws EventHandlerException {
        super(eventType, engine);
    }
    
    @Override
    public Event getEvent() {
        // Ignores the eventType passed to the constructor, which the base class still keeps.
        return Event.ONFIELDVALUECHANGE;
    }
    
    @Override
    public boolean setAndValidateBindings(final Map<String, Object> bindings) throws InvalidBindingsException {
        // Returns false without storing the map, so the inherited bindings stay null.
        return false;
    }

    @Override
    public Object call() throws Exception {
        return null;
    }

    @Override
    public EventOutcome execute() throws EventHandlerException {
        return null;
    }
}
