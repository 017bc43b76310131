package oracle.apps.mobile.scripts.events;

import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.scripts.CXScriptConstants;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.api.EventHandler;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.Message;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.InvalidBindingsException;
import oracle.apps.mobile.scripts.util.ScriptUtil;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Runs one script function per execute on a shared engine, with its own bindings and the event
 * name exposed to the script.
 */
public class BaseEventHandler implements EventHandler {

  private static ADFMobileLogger _logger = ADFMobileLogger.createLogger(BaseEventHandler.class);

  
    /** ScriptEngine for function execution */
    private ScriptEngine _engine;
    /** The type of EventHandler that been tendered */
    private Event _eventType;
    /**The JavaScript method as a string to execute*/
    protected String _content = null;
    /** Map containing data-control attributes values (PO) and
     * other information as requested by the script (Map) */
    protected Map<String, Object> _bindings = null;


    /**
     * Constructor
     * @param  eventType Type of event to correspond for this instance of handler
     * @param  engine JavaScrpt ScriptEngine instance bound to the Object requesting
     *         this Script Handler
     */
    BaseEventHandler(final Event eventType, final ScriptEngine engine) throws EventHandlerException {
      _eventType = eventType;
      // The engine must be one that CXScriptEngineManager recognises; any other engine makes
      // construction fail, so no handler ever holds an unknown engine.
      if (CXScriptEngineManager.isTrustedEngine(engine)) {
        _engine = engine;
        ScriptUtil.logInfo(_logger, "CXM: Instantiating Before-Save event handler with empty content.");
      } else 
        throw new EventHandlerException("Engine is not known to CXScriptEngineManager");
    }

    /**
     * Constructor
     * @param  eventType Type of event to correspond for this instance of handler
     * @param  engine JavaScript ScriptEngine instance bound to the Object requesting
     *         this Script Handler
     * @param  content String representation of the bound Javascript function
     */
    BaseEventHandler(final Event eventType, final ScriptEngine engine, final String content) throws EventHandlerException {
        this(eventType, engine);
        setContent(content);
        ScriptUtil.logInfo(_logger, "CXM: Instantiating Before-Save event handler with supplied content.");
    }
    
    public void setContent(final String content) {
        ScriptUtil.logInfo(_logger, "CXM: BaseEventHandler - setting content.");
        // Content is only set while none is held; a second call is ignored until execute clears
        // it, so a handler's script cannot be swapped between set and run.
        if (_content == null)
            _content = content;
    }
    /**
     * Returns the script function as set by the Engine binding
     */
    protected String getContent() {
        return _content;
    }

    /**
     * @return Event type for which this EventHander is tendered
     */
    public Event getEvent() {
        return _eventType;
    }
    
    /**
     * Stores the bindings and validates that they contain the objects
     * expected by the script function
     *
     * @param  bindings map of the object
     * @return boolean TRUE if validation is successful
     */
    @Override
    public boolean setAndValidateBindings(final Map<String, Object> bindings) throws InvalidBindingsException {
        ScriptUtil.logInfo(_logger, "CXM: BaseEventHandler - setting bindings.");
        // Null or empty maps are rejected before storing, so a stored map is never empty; a map
        // that fails validation is still stored.
        if ((bindings == null) || bindings.isEmpty())
            throw new InvalidBindingsException("CXM: Bindings cannot be null or empty.");
            
        _bindings = bindings;
        return validateBindings(bindings);
    }
    
    /**
     * Base execution performs by taking the JS function associated with thie instance
     * and running it within the script engine to which the handler is bound.
     * The function supplied is taken as a String and the runtime script engine of the
     * handler is set to engine Bindings that can be used to access objects that are
     * available in this handler's execution context.
     * @return DefaultEventOutcome
     * @throws EventHandlerException
     */
    
    @Override
    public EventOutcome execute() throws EventHandlerException {
        DefaultEventOutcome eventOutcome = null;
        try {
            Bindings engineBindings = null;
            try {
                engineBindings = this._engine.getBindings(ScriptContext.ENGINE_SCOPE);
                // Caller bindings are copied into the engine's own scope, so getBindings must be
                // non-null here; executing before setAndValidateBindings fails inside this block
                // and is reported as a preparation failure.
                engineBindings.putAll(this.getBindings());
                // The event name is put after the caller bindings, so it overrides any caller
                // entry under the same key.
                engineBindings.put(CXScriptConstants.EVENT_BINDING_ACCESSOR, this.getEvent().toString());
                this._engine.setBindings(engineBindings, ScriptContext.ENGINE_SCOPE);
            } catch (Exception e) {
                throw new EventHandlerException("Could not prepare " + this.getEvent()
                 + " EventHandler due to exception: ", e);
            }
                this._engine.eval(this.getContent());
            
            // Handle outcome and log its messages
            final Object result = this._engine.get(CXScriptConstants.RESULT_BINDING_ACCESSOR);
            // An outcome is read only when the script left a script object under the result key;
            // any other value leaves the returned outcome null.
            if (result instanceof org.openjdk.nashorn.api.scripting.ScriptObjectMirror) {
                // The mirror's value must be a DefaultEventOutcome with a message list; anything
                // else throws and surfaces as a script-execution failure.
                eventOutcome = ((DefaultEventOutcome)((ScriptObjectMirror) result).get(CXScriptConstants.SCRIPT_MIRROR_EVENTOUTCOME_KEY));
                List<Message> msges = eventOutcome.getMessages();
                for (Message msg : msges) {
                    ScriptUtil.logInfo(_logger, msg.getType() + " :: " + msg.getMessage());
                }
                
            }
            
            // reset the bindings for the engine to be re-used
            this._engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
            this._engine.put(CXScriptConstants.RESULT_BINDING_ACCESSOR, null);

        } catch (Exception e) {
            throw new EventHandlerException(this.getEvent() + " Script-execution failed due to exception: ", e);
        }
        
        // Clearing content re-enables setContent; it is reached only after a successful run, so a
        // failed handler keeps its script.
        _content = null;
        return eventOutcome;
    }

    /**
     * Not executed
     */
    @Override
    public Object call() throws Exception {
        return null;
    }
    
    /**
     * Return the bindings map to be bound to the engine context pre-run
     *
     * @return Map<String, Object>
     */
    protected Map<String, Object> getBindings(){
        return _bindings;
    }
    
    /**
     * Base validation of entries in the Map
     * Checks only that the DataCOntrol and PersistenceObject are present
     * No further inspection is performed on the Objects
     *
     * @return boolean TRUE if validation is successful
     */
    protected boolean validateBindings(final Map<String, Object> bindings){
       final Object dcBinding = bindings.get(CXScriptConstants.DC_BINDING_ACCESSOR);
       final Object poBinding = bindings.get(CXScriptConstants.PO_BINDING_ACCESSOR);
        
        // Both entries must be present and of the expected types; instanceof already excludes
        // null.
        if ( (dcBinding != null) && (dcBinding instanceof BaseMobileDataControl)) {
            if ( (poBinding != null) && (poBinding instanceof PersistenceObject))
                return true;
        }
        return false;
    }
}
