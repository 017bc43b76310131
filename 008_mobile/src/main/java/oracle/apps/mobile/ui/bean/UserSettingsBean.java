package oracle.apps.mobile.ui.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.TypeLibrary.DATA_FETCH_SOURCE;
import oracle.apps.mobile.persistence.opModeUtils.IOpMode;
import oracle.apps.mobile.persistence.opModeUtils.OpModeFactory;
import oracle.apps.mobile.persistence.opModeUtils.OpModeFactory.MODE;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class is responsible for getting the UserSettings values
 * from the cloud and keep in hashmap for later retrieval.
 */
public class UserSettingsBean {
  
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(UserSettingsBean.class);
  private static String DEFAULT_QUERY = "default";
  private static String REST_CONNECTION_NAME = "salesApi";

  private static volatile UserSettingsBean userSettingsInstance = null;
  //Load user settings rest properties
  private static final String USER_SETTINGS_SHAPED_TYPE_TAG = "UserSettingsList";
  private static final String USER_SETTINGS_FIELDS_TAG = "UserSettingsList_fields";
  private static final String FIELD_TAG = "field";
  private static final String FIELDS_TAG = "fields";
  private static final String FINDER_TAG = "finder";
  private static final String PARAM_TAG = "param";
  private static final String PRIOFILE_OPTIONS_FINDER_NAME = "ProfileOptionsFinder";
  private static final String ATTR_ID = "id";

  /**
   * This returns an instance of UserSettingsBean class if it exists 
   * and if not creates new instance and returns.
   * 
   * @return an instance of UserSettingsBean class.
   */
  
   public static UserSettingsBean getInstance() {
    // The mode is picked fresh on every call; demo mode wins over offline, and online is used only
    // when neither applies.
    MODE mode = MODE.Online;

    if (Utility.isDemoMode()) {
      mode = MODE.Demo;
    }
    else if (Utility.isOffline()) {
      mode = MODE.Offline;
    }

    // Locks on the current mode object, and _mode is reassigned below, so two callers may hold
    // different locks at once.
    synchronized (_mode) {
      if (userSettingsInstance == null) {
        userSettingsInstance = new UserSettingsBean(mode);
      }
      //Check if we have changed modes
      else if (_mode != mode) {
        reset();
        userSettingsInstance = new UserSettingsBean(mode);
      }
    }
    // Assigned outside the lock, so the next call compares against the mode just used.
    _mode = mode;

    return userSettingsInstance;
  }
   
   private UserSettingsBean(MODE mode){
     
     try{
       
       Document typeXmlDoc = TypeLibrary.getTypeXmlDocument();
       Element eUserSettings = null;
       StringBuilder url = new StringBuilder();
       
       if(typeXmlDoc!= null){
          eUserSettings = getUserSettingElement(typeXmlDoc);
        
          if(eUserSettings!= null){
            String strFields = parseUserSettingFields(eUserSettings);
            // With no fields and no finder the URL suffix is just "?".
            if(strFields.length() > 0){
              url.append("?").append(strFields);
            }
            String strFinder = parseUserSettingFinder(eUserSettings);
            //the finder only needs a leading "&" when the fields were already added
            if(url.length() == 0){
              url.append("?").append(strFinder);
            }
            else if(strFinder.length() > 0){
              url.append("&").append(strFinder);
            }
          }
       } 

       RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
       RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
       restServiceAdapter.clearRequestProperties();  
       String connectionEndPoint = restServiceAdapter.getConnectionEndPoint(Utility.getSupportedConnectionName(REST_CONNECTION_NAME)) + "/userSettings"+ url.toString() ;
         
       // Demo mode skips the query string and uses the raw connection name instead of the
       // supported one.
       if (mode == MODE.Demo)
         connectionEndPoint = restServiceAdapter.getConnectionEndPoint(REST_CONNECTION_NAME) + "/userSettings";
         
       _modeOperator = OpModeFactory.getInstance(mode);
       _json = _modeOperator.getJsonByUrl(connectionEndPoint, Utility.getSupportedConnectionName(REST_CONNECTION_NAME));
     } 
     catch (Exception ex) {
       logger.severe("***** Failed to get UserSettings: " + ex.getMessage());
       Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
     }
   }
   /**
    * This method will give the unpruned JSON object when the user settings are fetched from the server.
    * @return unpruned JSON object
    */
   public JSONObject fetchUnprunedUserSettings(){
     RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
     RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
     restServiceAdapter.clearRequestProperties(); 
     String connectionEndPoint = restServiceAdapter.getConnectionEndPoint(Utility.getSupportedConnectionName(REST_CONNECTION_NAME)) + "/userSettings";
     // Always uses the offline operator, whatever the current mode, and it replaces the shared
     // static operator too.
     _modeOperator = OpModeFactory.getInstance(MODE.Offline);
     JSONObject json = _modeOperator.getJsonByUrl(connectionEndPoint, Utility.getSupportedConnectionName(REST_CONNECTION_NAME));  
     return json;
   }
  
  /** This method retrieves the user setting preference object for a key
   * from the unpruned UserSettings values.
   * @param key
   * @return user setting preference object
   */
  public Object getUserPreference(String key){
    Object value = null;
    JSONObject json = fetchUnprunedUserSettings();
    try{
      // A null json or an empty "items" array throws here and is logged, so the method returns
      // null.
      JSONArray items = json.getJSONArray("items");
       
      // First object in the array is full UserSetting list
      JSONObject jObject = items.getJSONObject(0);
      if(jObject.has(key.toString())){
        
        value = jObject.get(key.toString());
        if (value != null) {
          // if key has more than one value return ArrayList
          if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)value;
            ArrayList<String> list = new ArrayList<String>();
            for(int i = 0; i< jsonArray.length(); i++){
              // Each array entry must be a JSON object; a plain string entry throws and the whole
              // lookup yields null.
              list.add(jsonArray.getJSONObject(i).toString());
            }
            value = list ;
          }
          else value = value.toString();
        }
      }
    }catch(Exception e){
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Unable to get user preference for key : " + key);
      }
    }
    
    return value;
  }
  
  /**
   * Checks whether a value exists for the given key.
   *
   * @param key
   * @return true if a value is found for the key
   */
  public boolean containsKey(Object key) {

    // A null key gives false before get() runs, since key.toString() would throw there.
    if (key == null)
      return false;

    return get(key) != null;

  }

  public boolean containsKey(String key) {
    return containsKey((Object)key);
  }
  
  public Object get(String key) {
    
    if(key == null)
      return null;
    
    return get((Object) key);
  }
  /**
   * Returns the cached value for the key, else the value from the loaded
   * user settings JSON, else the value from the first persistence object.
   *
   * @param key
   * @return the value for the key, or null if none is found
   */
  public Object get(Object key) {

    Object value = null;

    // Only non-null values are cached, so a missing key is looked up again on every call.
    if ((value = _cachedKeyMap.get(key)) != null) {
      return value;
    }

    try {
      // Any failure here, including a null _json after a reset, is silently ignored so the
      // persistence lookup can still run.
      JSONArray items = _json.getJSONArray("items");
      
      // First object in the array is full UserSetting list
      JSONObject jObject = items.getJSONObject(0);
      if(jObject.has(key.toString())){
        
        value = jObject.get(key.toString());
        if (value != null) {
          // if key has more than one value return ArrayList
          if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray)value;
            ArrayList<String> list = new ArrayList<String>();
            for(int i = 0; i< jsonArray.length(); i++){
              list.add(jsonArray.getJSONObject(i).toString());
            }
            value = list ;
          }
          else value = value.toString();
          
          // Writes lock the map, but the read above does not.
          synchronized (_cachedKeyMap) {
            if (logger.isLoggable(Level.INFO)) {
              logger.info("Found userSetting key: " + key +
                          ", value: " + value);
            }
  
            _cachedKeyMap.put(key, value);
          }
        }
      }
    } catch (Exception e) { }

    if (value == null) { 
      // Reached only when the key is absent from the JSON; only the first persistence object is
      // consulted.
      CollectionOfPersistenceObjects pos = loadPOS();
      if (pos.size() != 0) {
        PersistenceObject po = pos.get(0);
        value = po.get(key);
      }
    }

    return value;
  }

  private static CollectionOfPersistenceObjects loadPOS() {
    // Fetched once and then reused until reset() clears it; an empty result is fetched again next
    // time.
    if (_pos.size() == 0) {
      TypeLibrary tlib = TypeLibrary.getInstance();
      try {
        //Set up default query
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(DEFAULT_QUERY);
        
        // Offline reads from both local and remote sources; online reads remote only. At most 15
        // rows are requested.
        if (Utility.isOffline()) {
          _pos =
              tlib.getPersistenceObjects(USER_SETTINGS_SHAPED_TYPE_TAG,
                                         queryNames, 0, 15, null, null,
                                         DATA_FETCH_SOURCE.BOTH);
        } else {
          _pos =
              tlib.getPersistenceObjects(USER_SETTINGS_SHAPED_TYPE_TAG,
                                         queryNames, 0, 15, null, null,
                                         DATA_FETCH_SOURCE.REMOTE);
        }
      } catch (Exception ex) {
        Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
      }
    }

    return _pos;
  }

  /**
   * Resets the bean: clears the instance, the loaded JSON, the cached
   * values and the persistence objects.
   */
  public static synchronized void reset() {
    logger.info("\n**** User Settings Bean clear is called ****");

    // The static state is cleared, but callers still holding the old instance keep using it.
    _modeOperator = null;
    userSettingsInstance = null;
    _json = null;
    synchronized (_cachedKeyMap) {
      _cachedKeyMap.clear();
    }
    synchronized (_pos) {
      _pos.clear();
    }
  }

  /**
   * This method is used to find the userSetting shaped type from 
   * the type library xml document and returns the Element of userSetting type.  
   * 
   * @param typeLibDoc, xml document of type library
   * @return Element of type UserSettingsList. 
   */
  private Element getUserSettingElement(Document typeLibDoc) throws Exception{
    // Read all the shaped types and find UserSettings
    NodeList shapedTypes = typeLibDoc.getElementsByTagName("shapedType");
    for(int i = 0 ; i< shapedTypes.getLength(); i++){
      Node node = shapedTypes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        Element eElement = (Element)node;
        // The id match ignores case, and the first matching shapedType is returned.
        if(USER_SETTINGS_SHAPED_TYPE_TAG.equalsIgnoreCase(eElement.getAttribute(ATTR_ID))){
          return eElement;
        }
      }
    }   
    return null;
  }

  /**
   * This method is used to retrieve the fields from xml document using 
   * the fields tags and forms a query string. 
   * 
   * @param eUserSettings Element corresponds to UserSettings shaped type in the shape doc.
   * @return the fields query string from the shape doc. 
   */
  private String parseUserSettingFields(Element eUserSettings){
    try{
      // Only the first fields element is checked; if its id is not UserSettingsList_fields, no
      // fields are requested.
      Element eFields = (Element)eUserSettings.getElementsByTagName(FIELDS_TAG).item(0);
      //get the fields element for UserSettings
      if(!(USER_SETTINGS_FIELDS_TAG.equalsIgnoreCase(eFields.getAttribute(ATTR_ID)))){
        return "";
      }   
      //loop through all fields and store them in a string
      NodeList fieldList = eFields.getElementsByTagName(FIELD_TAG);
      StringBuilder fieldsBuilder = new StringBuilder("");
      for(int i = 0; i< fieldList.getLength(); i++){
        Node field = fieldList.item(i);
        if (field.getNodeType() == Node.ELEMENT_NODE) {
          // Each field is followed by a comma, e.g. a and b give "a,b," before the trim below.
          fieldsBuilder.append(((Element)field).getTextContent() +",");
        }
      }
      
      if(fieldsBuilder.length() <=0){
        return ""; 
      }
      //remove the last "," and prepend the "fields=" to the generated string
      fieldsBuilder.deleteCharAt(fieldsBuilder.length()-1);
      return "fields="+fieldsBuilder.toString();
    }
    catch(Exception ex){
      Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
    }
    
    return "";
    
  }

  /**
   * This method parses the finder element for UserSettings in the shape doc.
   * It gets the finder of the default query and its parameters.
   * 
   * @param eUserSettings, Element of the userSettings shaped type
   * @return the string with finder and its parameters. 
   */
  private String parseUserSettingFinder(Element eUserSettings){
    try{
      Element queries = (Element)eUserSettings.getElementsByTagName("queries").item(0);
      NodeList query = queries.getElementsByTagName("query");
      
      for(int iQuery = 0; iQuery < query.getLength(); iQuery++){
        Node node = query.item(iQuery);
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          // Reuses the parameter variable for the current query element; the original element is
          // no longer needed.
          eUserSettings = ((Element) node);
          if (DEFAULT_QUERY.equalsIgnoreCase(eUserSettings.getAttribute(ATTR_ID))) {
            logger.info("UserSettingsList element found");
            NodeList finder = eUserSettings.getElementsByTagName(FINDER_TAG);
            // Only the first finder of the default query is used, and only if its id is
            // ProfileOptionsFinder.
            if(finder.getLength() > 0){
              Node finderNode = finder.item(0);
              if(finderNode.getNodeType() == Node.ELEMENT_NODE){
                Element eFinder = (Element)finderNode;
                if(PRIOFILE_OPTIONS_FINDER_NAME.equalsIgnoreCase(eFinder.getAttribute(ATTR_ID))){
                  NodeList paramList = eFinder.getElementsByTagName(PARAM_TAG);
                  return loadUserSettingsFromFinderQuery(paramList);
                }
              }
            }
          }
        }
      }  
    }catch(Exception ex){
      Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
    }
    return "";
  }

  private String loadUserSettingsFromFinderQuery(NodeList paramList) {  
    // Without params no finder is sent, and the offset and limit are dropped as well.
    if (paramList.getLength() == 0) return "";
    
    // Builds e.g. "finder=ProfileOptionsFinder;p1=v1;p2=v2&offset=0&limit=15" for two params. The
    // values are not URL-encoded; a value written as EL (the signed-in user) is evaluated first.
    StringBuilder strQuery = new StringBuilder("finder="+PRIOFILE_OPTIONS_FINDER_NAME);
    for (int i = 0; i < paramList.getLength(); i++) {
     
      strQuery.append(";");
      Element element = (Element) paramList.item(i);
      strQuery.append(element.getAttribute(ATTR_ID)+"=").append(AdfmfJavaUtilities.getELValue(element.getTextContent()));
      
    }
    strQuery.append("&offset=0&limit="+15); //restrict max limit to 15
    return strQuery.toString();
  }


  private static volatile MODE _mode = MODE.Online;
  protected static volatile IOpMode _modeOperator;
  protected static volatile JSONObject _json = null;
  
  /**
   * Shared by all instances and guarded by synchronizing on the map itself.
   */
  protected static HashMap<Object, Object> _cachedKeyMap = new HashMap<Object, Object>();
  protected static volatile CollectionOfPersistenceObjects _pos = new CollectionOfPersistenceObjects();
  

}
