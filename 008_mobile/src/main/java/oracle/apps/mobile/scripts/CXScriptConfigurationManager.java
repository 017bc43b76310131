package oracle.apps.mobile.scripts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apps.mobile.scripts.api.EventHandler.Event;
import oracle.apps.mobile.scripts.exception.ScriptConfigLoaderException;
import oracle.apps.mobile.scripts.util.ScriptUtil;
import oracle.apps.mobile.ui.bean.ConditionEvaluator;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class CXScriptConfigurationManager {
  private static ADFMobileLogger _logger =
    ADFMobileLogger.createLogger(CXScriptEngineManager.class);
  private static Map<String, List<String>> _resourceEventMap = null;
  private static CXScriptConfigurationManager _scriptConfigManager = null;

  /**
   * Loading happens once, in the constructor. Call reset() and then getInstance() again to reread
   * the file.
   */
  private CXScriptConfigurationManager() {
    loadConfig();
  }

  public static CXScriptConfigurationManager getInstance() {
    // Double-checked locking on a field that is not volatile. Keep construction inside the
    // synchronized block.
    if (_scriptConfigManager == null) {
      synchronized (CXScriptConfigurationManager.class) {
        if (_scriptConfigManager == null) {
          _scriptConfigManager = new CXScriptConfigurationManager();
        }
      }
    }
    return _scriptConfigManager;
  }

  /**
   * The next getInstance() builds a new instance and reloads the config.
   */
  public static void reset() {
    _scriptConfigManager = null;
    _resourceEventMap = null;
  }

  /**
   * Return the location/path where scripts are available for the type and event specified for
   * execution.
   * @param resourceName
   * @param fieldName
   * @param eventType
   */
  List<String> getExecutableScripts(String resourceName, String fieldName, String eventType) {
    // Throws NullPointerException if no config was loaded (scripts disabled, or the file failed to
    // read), since the map is then still null. Returns null when nothing is registered under the
    // key.
    List<String> scripts = _resourceEventMap.get(_getResourceEventMapKey(resourceName, fieldName,
                                                                         eventType));

    return scripts;
  }


  /**
   * Check if type has any OnCreateEvent registered for it, defined in scriptsConfig.xml file.
   * @param typeName
   * @return true if OnCreate event map has a key for typeName event otherwise false
   */
  public boolean hasOnCreateEventForType(String typeName) {
    String key = _getResourceEventMapKey(typeName, null, Event.ONCREATE.toString());
    return hasEvent(key);
  }

  /**
   * Check if field in type has any OnFieldValueChange event registered for it, defined in
   * scriptsConfig.xml file.
   * @param typeName
   * @param fieldName - dependent field name
   * @return true if OnFieldValueChange event map has a key for typeName event otherwise false
   */
  public boolean hasOnFieldValueChangeEventForType(String typeName, String fieldName) {
    String key = _getResourceEventMapKey(typeName, fieldName, Event.ONFIELDVALUECHANGE.toString());
    return hasEvent(key);
  }

  /**
   * Check if type has any BeforeSave event registered for it, defined in scriptsConfig.xml file.
   * @param typeName
   * @return true if BeforeSave event map has a key for typeName event otherwise false
   */
  public boolean hasBeforeSaveEventForType(String typeName) {
    String key = _getResourceEventMapKey(typeName, null, Event.BEFORESAVE.toString());
    return hasEvent(key);
  }

  /**
   * Check if type has any AfterSave event registered for it, defined in scriptsConfig.xml file.
   * @param typeName
   * @return true if AfterSave event map has a key for typeName event otherwise false
   */
  public boolean hasAfterSaveEventForType(String typeName) {
    String key = _getResourceEventMapKey(typeName, null, Event.AFTERSAVE.toString());
    return hasEvent(key);
  }

  /**
   * Check if type has any BeforeDelete event registered for it, defined in scriptsConfig.xml file.
   * @param typeName
   * @return true if BeforeDelete event map has a key for typeName event otherwise false
   */
  boolean hasBeforeDeleteEventForType(String typeName) {
    String key = _getResourceEventMapKey(typeName, null, Event.BEFOREDELETE.toString());
    return hasEvent(key);
  }

  /**
   * Keys are plain concatenations with no separator: resource "Lead", field "Status", event
   * "ONCREATE" gives "LeadStatusONCREATE". Distinct triples can therefore collide. A null field,
   * not an empty one, gives the two-part key.
   */
  private String _getResourceEventMapKey(String resourceName, String fieldName, String eventType) {
    if (fieldName != null && resourceName != null && eventType != null) {
      // An empty fieldName still takes this branch, and "" + ... yields the same text as the
      // two-part key. That is why callers that pass "" find the type-level events.
      return resourceName + fieldName + eventType;
    } else if (resourceName != null && eventType != null) {
      return resourceName + eventType;
    }
    // A null key never matches in hasEvent. HashMap would store it as a real key if it were passed
    // to put.
    return null;
  }

  private boolean hasEvent(String key) {
    // A null or empty map is treated as "no event", so these checks never throw before the config
    // is loaded.
    return (key != null && _resourceEventMap != null && _resourceEventMap.size() > 0) ? _resourceEventMap.containsKey(key) : false;
  }

  private boolean _isAllowedToCall() {
    return true;
  }

  private void loadConfig() {

    if (_isAllowedToCall()) {
      if (oracle.apps.mobile.util.Utility.isScriptsEnabled()) {
        String realScriptsConfigfilePath =
          oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() + "/" + CXScriptConstants.SCRIPT_CONFIG_FILEPATH;
        try {
          _loadConfig(realScriptsConfigfilePath);
        } catch (ScriptConfigLoaderException e) {
          // A failure is only logged. The manager stays usable, with an empty or partly filled
          // map, or a null one if the read failed.
          ScriptUtil.logInfo(_logger, e.getMessage());
        }
      }else{
            ScriptUtil.logInfo(_logger, "CXM: Client-side scripts are disabled for this application.");
         }
    }
  }

  private void _loadConfig(String realScriptsConfigfilePath) throws ScriptConfigLoaderException {

    // An IOException is wrapped in a ScriptConfigLoaderException. Runtime JSON errors propagate
    // unchanged.
    if (realScriptsConfigfilePath != null) {
      /**load the scriptsconfig file and initialize the resourceEventMap**/
      try {
        JSONObject config = oracle.apps.mobile.util.Utility.readJsonFromXML(realScriptsConfigfilePath);
        // The map is replaced before parsing, so a config that fails partway leaves the entries
        // loaded so far in place rather than the previous map.
        _resourceEventMap = new HashMap<String, List<String>>();
        if (config != null) {
          JSONObject scriptsConfig = config.getJSONObject(CXScriptConstants.SCRIPTS_CONFIG);
          Object resources = scriptsConfig.get(CXScriptConstants.RESOURCES);
          if (resources != null) {
            if (resources instanceof JSONArray) {
              JSONArray resourcesArray = (JSONArray)resources;
              for (int i = 0; i < resourcesArray.length(); i++) {
                // Each element must be a JSON object, or the cast throws ClassCastException, which
                // is not caught here.
                _loadResourceConfig((JSONObject)resourcesArray.get(i));
              }
            } else if (resources instanceof JSONObject) {
              _loadResourceConfig((JSONObject)resources);
            }
          }
        }
      } catch (IOException e) {
        throw new ScriptConfigLoaderException(String.format("CXM: Cannot load the scripts-config file from path %s.",
                                                            realScriptsConfigfilePath), e);
      }
    }
  }

  private void _loadResourceConfig(JSONObject resource) throws ScriptConfigLoaderException {
    if (resource == null) {
      return;
    }

    // The map is keyed by resource id, not by this name. The name is only used in error messages
    // about empty script locations.
    String resourceName = resource.getString(CXScriptConstants.RESOURCE_NAME);
    String resourceId = resource.getString(CXScriptConstants.RESOURCE_ID);

    if (resourceName == null || resourceId == null) {
      throw new ScriptConfigLoaderException("CXM: Resource name or id cannot be null.");
    }

    Object eventObj = resource.get(CXScriptConstants.EVENT);
    JSONArray events = new JSONArray();
    // A single event element parses as an object and a repeated one as an array, so both are
    // normalised to an array here.
    if (eventObj instanceof JSONArray) {
      events = (JSONArray)eventObj;
    } else if (eventObj instanceof JSONObject) {
      events.put((JSONObject)eventObj);
    }

    if (events != null && events.length() > 0) {
      for (int i = 0; i < events.length(); i++) {
        JSONObject event = events.getJSONObject(i);
        String eventType = event.getString(CXScriptConstants.EVENT_TYPE);
        List<String> filteredScriptPaths = _filterScripts(event, resourceName, eventType);
        if (filteredScriptPaths != null && !filteredScriptPaths.isEmpty()) {
          // Event types match case-insensitively, but keys are always built from the enum's own
          // spelling. An unknown type is silently ignored.
          if (Event.ONCREATE.toString().equalsIgnoreCase(eventType)) {
            _resourceEventMap.put(_getResourceEventMapKey(resourceId, null,
                                                          Event.ONCREATE.toString()),
                                  filteredScriptPaths);
          } else if (Event.BEFORESAVE.toString().equalsIgnoreCase(eventType)) {
            _resourceEventMap.put(_getResourceEventMapKey(resourceId, null,
                                                          Event.BEFORESAVE.toString()),
                                  filteredScriptPaths);
          } else if (Event.AFTERSAVE.toString().equalsIgnoreCase(eventType)) {
            _resourceEventMap.put(_getResourceEventMapKey(resourceId, null,
                                                          Event.AFTERSAVE.toString()),
                                  filteredScriptPaths);
          } else if (Event.BEFOREDELETE.toString().equalsIgnoreCase(eventType)) {
            _resourceEventMap.put(_getResourceEventMapKey(resourceId, null,
                                                          Event.BEFOREDELETE.toString()),
                                  filteredScriptPaths);
          } else if (Event.ONFIELDVALUECHANGE.toString().equalsIgnoreCase(eventType)) {
            String dependentField = event.getString(CXScriptConstants.DEPENDENT);
            if (dependentField == null) {
              throw new ScriptConfigLoaderException("CXM: Dependent field name cannot be null for OnFieldValueChangeEvent.");
            }
            // A later event of the same type and key overwrites an earlier one rather than merging
            // their script lists.
            _resourceEventMap.put(_getResourceEventMapKey(resourceId, dependentField,
                                                          Event.ONFIELDVALUECHANGE.toString()),
                                  filteredScriptPaths);
          }
        }
      }
    }
  }

  @Deprecated
  private void removeConfig() {
    if (_isAllowedToCall()) {
      _resourceEventMap.clear();
    }
  }

  private List<String> _filterScripts(JSONObject event, String resourceName,
                                                   String eventType) throws ScriptConfigLoaderException{
    // Returns at most two paths: the first active global script, then the first active script
    // whose region condition is met. Global always comes first.
    List<String> filteredScriptPaths = new ArrayList<String>();
    Object scriptObject = event.get(CXScriptConstants.SCRIPTS);
    JSONArray scripts = new JSONArray();
    if (scriptObject instanceof JSONArray) {
      scripts = (JSONArray)scriptObject;
    } else if (scriptObject instanceof JSONObject) {
      scripts.put((JSONObject)scriptObject);
    }
    if (scripts == null || !(scripts.length() > 0)) {
      return filteredScriptPaths;
    }

    JSONArray globalScripts = null;
    JSONArray regionalScripts = null;
    for (int j = 0; j < scripts.length(); j++) {
      JSONObject scriptObj = scripts.getJSONObject(j);
      // A script with no "active" key is treated as inactive.
      if (!isActive(scriptObj)) {
        //Continue to next object in case the script is not active
        continue;
      }
      //We will filter out the scripts on basis of priority.
      /*
       * Priority order to load and execute: 
         1. region="global" 
         2. region-based scripts
      */
     
      //If Script is applicable to global regions, add that to the priority list as 1 to be executed as first.
      if (isScriptApplicableForAllRegions(scriptObj)) {            
              if (globalScripts == null) { 
                globalScripts = new JSONArray();
              }
            globalScripts.put(scriptObj);              
      }
      else if (isScriptApplicableForUserRegion(scriptObj)) {           
              if (regionalScripts == null) {
                  regionalScripts = new JSONArray();
              }
            regionalScripts.put(scriptObj); 
      }    
    }

    //Now we add the filtered scripts based on their priority
    
   
    if (globalScripts != null) {
        //add the valid global script
        filteredScriptPaths.add(getScriptLocation((JSONObject)globalScripts.get(0), resourceName,
                                                          eventType));      
    }
 
    if (regionalScripts != null) {
        //add the valid region script
        filteredScriptPaths.add(getScriptLocation((JSONObject)regionalScripts.get(0), resourceName,
                                                          eventType));      
    }
    return filteredScriptPaths;
  }

  private boolean isActive(JSONObject scriptObj) {

    if (scriptObj.has(CXScriptConstants.ACTIVE)) {
      // Check if the script is in Active state
      boolean isActiveScript = Boolean.valueOf(scriptObj.get(CXScriptConstants.ACTIVE).toString());
      return isActiveScript ? true : false;
    }
    return false;
  }

  private boolean isScriptApplicableForAllRegions(JSONObject scriptObj) {
    String condition = "";
    if(scriptObj.has(CXScriptConstants.REGION)) {      
      condition =  scriptObj.get(CXScriptConstants.REGION).toString();
      if(condition.length() > 0 && condition.indexOf("}") > condition.indexOf("{")){
          // Takes the text between the first "{" and the first "}": "${global}" gives "global". A
          // value with no "}" after the first "{" is compared as it is.
          condition = condition.substring(condition.indexOf("{") +1 , condition.indexOf("}"));
      }
    }
      
    if (scriptObj.has(CXScriptConstants.REGION) &&
        condition.equalsIgnoreCase("global")){
      return true;
    }
    return false;
  }

  private boolean isScriptApplicableForUserRegion(JSONObject scriptObj) {
    //"region" exists in scripInfo
    //If condition for "region" like "${row['xyz']==abc}${global}", this to be evaluated
    if (scriptObj.has(CXScriptConstants.REGION) &&
        scriptObj.get(CXScriptConstants.REGION) instanceof String){
       // The whole region string, for example "${row['xyz']==abc}${global}", is passed to
       // ConditionEvaluator.
       return (ConditionEvaluator.evaluateRegion(scriptObj.getString(CXScriptConstants.REGION)));        
    }
    return false;
  }

  private boolean isScriptApplicableForAllRoles(JSONObject scriptObj) {
    // A script with no roles key applies to every role.
    if(!scriptObj.has(CXScriptConstants.ROLES)){
       return true;
    }
    return false;    
  }
     
  private boolean isScriptApplicableForUserRole(JSONObject scriptObj) {
    //"roles" exists in scripInfo
    //If condition for "roles" like "${row['xyz']==abc}${Sales Person}", this to be evaluated
    if(scriptObj.has(CXScriptConstants.ROLES)
       && scriptObj.get(CXScriptConstants.ROLES) instanceof String)        
       return (ConditionEvaluator.evaluateRole(scriptObj.getString(CXScriptConstants.ROLES)));      
    return false;
    }

  private String getScriptLocation(JSONObject script, String resource, String eventType) throws ScriptConfigLoaderException{
       String location = "";
        if (script != null) {
            if (script.has(CXScriptConstants.LOCATION)) {
              JSONObject loc = script.getJSONObject(CXScriptConstants.LOCATION);
                 if (loc.has(CXScriptConstants.CONTENT))
                     location = loc.getString(CXScriptConstants.CONTENT);
            }        
         }
        // A script with no location, or no content inside its location, aborts loading of the
        // whole config with this exception.
        if(location.isEmpty()){
            throw new ScriptConfigLoaderException("Script location for Script - " + 
                                    resource.concat("_").concat(eventType) + " is empty");
        }
        return location;
    }
}
