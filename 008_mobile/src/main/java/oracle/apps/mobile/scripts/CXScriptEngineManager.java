package oracle.apps.mobile.scripts;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.api.EventHandler;
import oracle.apps.mobile.scripts.api.EventHandler.Event;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.events.EventHandlerFactory;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.security.ScriptClassFilter;
import oracle.apps.mobile.scripts.util.CXEventContextImpl;
import oracle.apps.mobile.scripts.util.ScriptUtil;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;

/**
 * Enum that manages the state of the JavaScript engine. The JavaScript engine is used for
 * customization within applications.
 *
 */
public enum CXScriptEngineManager {
    INSTANCE;

    /**
     * A single shared engine. Null until init() and again after reset().
     */
    private static ScriptEngine _engine;
    
    private static ADFMobileLogger _logger =
         ADFMobileLogger.createLogger(CXScriptEngineManager.class);
        
    public static void init() throws EventHandlerException {
        // Without synchronization, two concurrent first calls can each build an engine.
        if (_engine == null) {
            long timestamp = System.currentTimeMillis();
            _engine = prepareJavascriptEngine();
            ScriptUtil.logInfo(_logger, 
                "CXScriptEngineManager.init(): initial load of engine complete in time: " + Long.toString(System.currentTimeMillis() - timestamp));
            // The config is loaded together with the engine, so event lookups are ready once
            // init() returns.
            CXScriptConfigurationManager.getInstance();
        } else{
            ScriptUtil.logInfo(_logger, "CXScriptEngineManager.init(): Engine is already loaded; skipping init..");
        }
    }
    
    public static void reset() {
        if (_engine != null) {
            // The config is cleared only when an engine existed, so reset() before init() leaves
            // any loaded config in place.
            _engine = null;
            CXScriptConfigurationManager.reset();
        }
    }

    /**
     * Prepares an instance of the JavaScript Engine with default customizations for CXM environment:
     * evaluates cxlib.js from the packaged JAR and, if present, the utility functions script.
     * Returns it to the manager method init() of this enum type, which tracks a single instance.
     * @return ScriptEngine: the prepared script engine
     */
    private static ScriptEngine prepareJavascriptEngine() throws EventHandlerException {
        //Initialize engine and validate scripts by setting up class filter context 
        ScriptEngine _engine =
            new NashornScriptEngineFactory().getScriptEngine(new ScriptClassFilter());
        //Compose path of lib file and load the lib; we use the packaged JAR file as the source
        String libLocation =
            Utility.getStorageLocations().getActiveDirectory() ;
            
      libLocation += "/FARs/ApplicationController/lib/MobileApplicationController.jar!/oracle/apps/mobile/scripts/util/cxlib.js";                    
            
        // The "!" separates the jar file from the entry inside it, as the jar: URL scheme
        // requires.
        String libLocationUrl = "jar:file:"+libLocation;        
        
        InputStream libContent = null;
        try {
            URL url = new URL(libLocationUrl);
            libContent = url.openStream(); 
            //bind the different objects for use by cxlib.js for its functioning
            Bindings engineBindings = _engine.createBindings();
            Map<String, Object> bindings = new HashMap<String, Object>();
            //pass an instance of BaseMobileDataControl
            bindings.put(CXScriptConstants.DC_BINDING_ACCESSOR, new BaseMobileDataControl());
            bindings.put(CXScriptConstants.EVENT_CONTEXT_BINDING_ACCESSOR, new CXEventContextImpl());
            bindings.put(CXScriptConstants.PO_BINDING_ACCESSOR, new PersistenceObject());
            //set them as engine level bindings while cxlib.js is evaluated
            engineBindings.putAll(bindings);
            _engine.setBindings(engineBindings, ScriptContext.ENGINE_SCOPE);
            _engine.eval(new InputStreamReader(libContent));
            //clear off the bindings for good measure
            _engine.getBindings(ScriptContext.ENGINE_SCOPE).clear();
        }catch (Exception e) {
            // handle any error arising from eval etc.
            throw new EventHandlerException("Could not prepare ScriptEngine due to exception in evaluating cxlib.js: ", e);
        }
        String utilityScriptPath = Utility.getStorageLocations().getActiveDirectory()+"/FARs/ViewController/public_html/oracle/apps/crm/mobile/scripts/utilityFunctions.xml";
        File tempFile = new File(utilityScriptPath);
        // The utility functions file is optional. If it is absent, the engine has only cxlib.js.
        if(tempFile.exists()){
            try {                      
                  JSONObject scriptContent = 
                      oracle.apps.mobile.util.Utility.readJsonFromXML(utilityScriptPath);
                  String encodedScript = scriptContent.getJSONObject("utilityFunctions").getString("content");
                  //Decode and cleanup for execution by script engine object
                  String scriptForExecution = new String(Base64.getDecoder().decode(encodedScript)) ;           
                  _engine.eval(scriptForExecution);            
              } catch (Exception e) {
                  // handle any error arising from eval etc.
                    throw new EventHandlerException("Could not prepare ScriptEngine due to exception in evaluating utilityFunctions: ",
                                              e);
                            }
            }
        return _engine;
    }
  
    public List<EventOutcome> executeOnCreateEventForObject(BaseMobileDataControl dc,String featureName,int rowId,EventContext ctxt) throws EventHandlerException{
        //look up the configured on create scripts
        List<String> scripts =
            CXScriptConfigurationManager.getInstance().getExecutableScripts(featureName, "", Event.ONCREATE.toString());
        // Unlike the before-delete path, this one does not check whether scripts are enabled.
        // A missing entry gives null scripts and a null result.
        if (scripts == null) {
            return null;
        }
        EventHandler handler = EventHandlerFactory.getEventHandler(Event.ONCREATE, _engine);
        ScriptUtil.logInfo(_logger, ">>> CXM: Executing ONCREATE scripts for : " + featureName);
        return prepareAndExecuteScripts(dc, null, scripts, handler, ctxt, featureName, rowId);        
    }
    
    public List<EventOutcome> executeBeforeDeleteEventForObject(BaseMobileDataControl dc,PersistenceObject po,String featureName,EventContext ctxt) throws EventHandlerException{
        
        // Returns null, not an empty list, when scripts are disabled or no before-delete event is
        // registered for the type.
        if(!oracle.apps.mobile.util.Utility.isScriptsEnabled() || !CXScriptConfigurationManager.getInstance().hasBeforeDeleteEventForType(featureName))
        {
            return null;
        }
        
        //look up the configured before delete scripts
        List<String> scripts =
            CXScriptConfigurationManager.getInstance().getExecutableScripts(featureName, "", Event.BEFOREDELETE.toString());
           
        EventHandler handler = EventHandlerFactory.getEventHandler(Event.BEFOREDELETE, _engine);
        ScriptUtil.logInfo(_logger, ">>> CXM: Executing BEFOREDELETE scripts for : " + featureName);
        return prepareAndExecuteScripts(dc, po, scripts, handler, ctxt, featureName, 0);        
    }
               
  public List<EventOutcome> executeOnFieldValueChangeEventForObject(BaseMobileDataControl dc, 
                                                          PersistenceObject po,
                                                          String featureName, String fieldName,
                                                          EventContext ctxt) throws EventHandlerException {

    //look up the configured on field value change scripts
    List<String> scripts =
      CXScriptConfigurationManager.getInstance().getExecutableScripts(featureName, fieldName,
                                                                   Event.ONFIELDVALUECHANGE.toString());
    EventHandler handler =
      EventHandlerFactory.getEventHandler(Event.ONFIELDVALUECHANGE, _engine);

    ScriptUtil.logInfo(_logger, ">>> CXM: Executing ONCREATE scripts for : " + featureName);
    return prepareAndExecuteScripts(dc, po, scripts, handler, ctxt, featureName, 0);
  }
      
    public List<EventOutcome> executeBeforeSaveEventForObject(BaseMobileDataControl dc,String featureName,int rowId,EventContext ctxt) throws EventHandlerException{
        //look up the configured onBeforeSave scripts
        List<String> scripts =
            CXScriptConfigurationManager.getInstance().getExecutableScripts(featureName, "", Event.BEFORESAVE.toString());
        EventHandler handler = EventHandlerFactory.getEventHandler(Event.BEFORESAVE, _engine);
        ScriptUtil.logInfo(_logger, ">>> CXM: Executing BEFORESAVE scripts for : " + featureName);
        return prepareAndExecuteScripts(dc, null, scripts, handler, ctxt, featureName, rowId);        
    }
    
    public List<EventOutcome> executeAfterSaveEventForObject(BaseMobileDataControl dc,String featureName,int rowId,EventContext ctxt) throws EventHandlerException{
        //look up the configured onAfterSave scripts
        List<String> scripts =
            CXScriptConfigurationManager.getInstance().getExecutableScripts(featureName, "", Event.AFTERSAVE.toString());
        EventHandler handler = EventHandlerFactory.getEventHandler(Event.AFTERSAVE, _engine);
        ScriptUtil.logInfo(_logger, ">>> CXM: Executing AFTERSAVE scripts for : " + featureName);
        return prepareAndExecuteScripts(dc, null, scripts, handler, ctxt, featureName, rowId);        
    }
    /**
     * Indicates if the NashornScriptEngine was loaded on behalf of this enum manager or other.
     * @param engine: the script engine instance to be evaluated
     * @returns boolean: indicates if the instance given in param is same instance as the one managed by this enum
     */
    public static boolean isTrustedEngine(ScriptEngine engine) {
        if (_engine != null) {
            return _engine.equals(engine);
        }
        return false;
    }
    
    /**
     * Registers custom events against a type name identified using event type.
     * Not yet implemented.
     * @param TypeName: the exposed resource name
     * @param eventType: custom event type 
     */
    @Deprecated
    private boolean _registerEventForType(String TypeName,Event eventType){
        return false;
    }
    
    /**
     * Un-registers an existing custom event against a type name identified using event type.
     * Not yet implemented.
     * @param TypeName: the exposed resource name
     * @param eventType: the event type identifier
     */
    @Deprecated
    private boolean _unregisterEventForType(String TypeName,Event eventType){
        return false;
    }
    
    /**
     * Executes a registered event for type synchronously.
     * Not yet implemented.
     * @param resourceName: the exposed resource name
     * @param eventType: the event type identifier
     */
    @Deprecated
    private EventOutcome _executeEvent(Event eventType,String resourceName){
       return null;
    }
    
    /**
     * Executes a registered event for type asynchronously.
     * Not yet implemented.
     * 
     * @param resourceName: the exposed resource name
     * @param eventType: the event type identifier
     */
    @Deprecated
    private Future _asyncExecuteEvent(Event eventType,String resourceName){
        return null;
    }

    /**
     * Executes scripts as per the configuration read from the client side 
     * scriptsConfig.xml file. 
     * 
     * @param dc : BaseMobileDataControl instance 
     * @param po : PersistenceObject instance
     * @param scripts : Path to the scripts that are configured
     * @param handler : Event Handler instance
     * @param ctxt : Event Context instance
     * @param featureName : Feature/resource name for which event execution is done
     * @param rowId : Selected row id. Used if po instance passed is null
     * 
     * @return A list of message objects generated by the executed scripts. Null if no script is executed as part of the event.
     * 
     * @throws EventHandlerException
     */
    private List<EventOutcome> prepareAndExecuteScripts(BaseMobileDataControl dc,
                                       PersistenceObject po,
                                       List<String> scripts,
                                       EventHandler handler,
                                       EventContext ctxt,
                                       String featureName,
                                       int rowId)
                                                                                               throws EventHandlerException{
        List<EventOutcome> outcomes = null;    
        // Scripts run in config order: global before regional. Each one sees the same engine, so
        // globals defined by an earlier script stay visible to later ones.
        for (int i = 0; i < scripts.size(); i++) {
            String scriptPath = scripts.get(i);
            JSONObject scriptContent = null; 
            try {                      
                scriptContent = 
                    oracle.apps.mobile.util.Utility.readJsonFromXML(Utility.getStorageLocations().getActiveDirectory()
                                          + scriptPath.replaceFirst("Projects", "FARs"));
            } catch (Exception e) {
                throw new EventHandlerException("Could not read scriptContent. Cause: " , e);
          }
          // The script file wraps its Base64 body in a nested content.content element.
          String encodedScript = scriptContent.getJSONObject("content").getString("content");
           //Decode and cleanup for execution by script engine object
          String scriptForExecution = new String(Base64.getDecoder().decode(encodedScript)) ;
          Map<String, Object> bindings = new HashMap<String, Object>();
          //When this method is called to execute Before Delete event then po will be passed as an input of the method. 
          //while in other case po will be null, so we need to get po from dc for the selected row 
          if(po == null) {
            ArrayList<PersistenceObject> objects = (ArrayList<PersistenceObject>) dc.get(ctxt.getTypeForOperationOnFeature(featureName,ctxt.getOperation()));
            // rowId indexes the list of objects for the type in dc. An out-of-range id throws
            // IndexOutOfBoundsException.
            po = objects.get(rowId);
          }        
          
          bindings.put(CXScriptConstants.DC_BINDING_ACCESSOR, dc);
          bindings.put(CXScriptConstants.EVENT_CONTEXT_BINDING_ACCESSOR, ctxt);
          bindings.put(CXScriptConstants.PO_BINDING_ACCESSOR, po);          
            
          handler.setContent(scriptForExecution);
          handler.setAndValidateBindings(bindings);
          EventOutcome eo = handler.execute();
          // Null outcomes are dropped. The result stays null if no script returns an outcome.
          if(eo != null) {
            if(outcomes == null)
              outcomes = new ArrayList<>();
              outcomes.add(eo);
          }        
        }
        return outcomes;      
    }
}
