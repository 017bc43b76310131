package oracle.apps.mobile.scripts.events;

import javax.script.ScriptEngine;

import oracle.apps.mobile.scripts.api.EventHandler;
import oracle.apps.mobile.scripts.exception.EventHandlerException;

/**
 * Factory implementation to ensure that an EventHandler is always a product
 * of the Factory when initialised with a scriptlet function
 */
public class EventHandlerFactory {

    public EventHandlerFactory() {
        super();
    }
  
    /**
     * Always returns a BaseEventHandler with no content; the caller must set content and bindings
     * before execute.
     */
    public static EventHandler getEventHandler(final EventHandler.Event eventType, final ScriptEngine engine) throws EventHandlerException {
        return new BaseEventHandler(eventType, engine);
    }
}
