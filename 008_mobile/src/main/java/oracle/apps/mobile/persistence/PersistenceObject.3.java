package oracle.apps.mobile.persistence;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.scripts.CXScriptConfigurationManager;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.util.CXEventContextImpl;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class to encapsulate the map of all fields in the data persistence
 * layer.
 * <p>Objects of this class are created using the definition in the
 * associated TypeDefinition object.
 * <p>Two types of keys are supported:<br>
 * <ul>
 * <li>Keys representing fields (attributes) listed in the TypeDefinition</li>
 * <li>Keys representing fields (collections) listed as children</li>
 * </ul>
 */
public class PersistenceObject extends HashMap<String, Object>
{
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(PersistenceObject.class);
    public PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);
    private boolean isInitDone = false;
    private TypeDefinition parentTypeDefinition = null;
    public JSONObject persistenceObject = null;
    
    /**
     * Type definition of this PersistenceObject.
     */
    private TypeDefinition definition = null;

    protected Map<String, Object> originalValues = 
        new HashMap<String, Object>();

    private Map<String, Object> checkPointValues =
        new HashMap<String, Object>();
    private boolean checkPointFlag;

    /**
     * Parent of a PersistenceObject, given either as an object
     * or only as a type definition.
     */
    private static class ParentObject
    {
        private PersistenceObject _po;
        private TypeDefinition _def;

        ParentObject(PersistenceObject po)
        {
            _po = po;
        }

        ParentObject(TypeDefinition def)
        {
            _def = def;
        }

        PersistenceObject getPersistenceObject()
        {
            if (_po != null)
            {
                return _po;
            }
            // With no parent object, a new empty object of the parent type is built on every call,
            // so changes to it are not shared.
            return new PersistenceObject(_def);
        }

        TypeDefinition getTypeDefinition()
        {
            if (_po != null)
            {
                return _po.getTypeDefinition();
            }
            return _def;
        }
    }

    /**
     * This populates the default values of the fields that are not set yet.
     * @param def definition in which to update the field
     */
    protected void populateDefaultValues(TypeDefinition def)
    {
        String[] attributeNames = def.getAttributeNames();
        if (attributeNames != null)
        {
            for (int i = 0; i < attributeNames.length; i++)
            {
                Attribute a = def.getAttribute(attributeNames[i]);
                String defValue =
                    a.getDefaultValue(parentTypeDefinition == null? null : parentTypeDefinition.getTypeName());
                // A non-empty client default value overrides the default value
                String clientDefaultValue = a.getClientDefaultValue( parentTypeDefinition == null? null : parentTypeDefinition.getTypeName());
                if( clientDefaultValue != null ){
                   if( clientDefaultValue.length() > 0 ){
                       defValue = clientDefaultValue ;
                   }                    
                }   
                
                
                
              // A default is applied only to an empty field that belongs in the parent's shape. A
              // non-empty client default takes precedence over the server default.
              if (defValue != null && defValue.length() > 0 && super.get(attributeNames[i]) ==null && childAttributeInParentShape(attributeNames[i])==true )
                {                    
                    
                     String fType = a.getType();
                     Map prop = a.getProperties();
                    // Percent defaults are scaled to whole numbers and truncated, so "0.255"
                    // becomes "25".
                    if ("percent".equalsIgnoreCase(fType))
                     {                     
                        Double tempVal = new Double(defValue) * 100;
                        defValue = (new Long(tempVal.longValue())).toString();                    
                        
                     } 
                       
                   put_internal(attributeNames[i], defValue);
                 }
                else  
                {
                  // Otherwise, an AdfBC definition with a grandchild override falls back to the
                  // default that is not specific to the parent.
                  if (def instanceof AdfBCTypeDefinition)
                  {            
                       AdfBCTypeDefinition adfBCTypeDef = (AdfBCTypeDefinition) def;
                       defValue = a.getDefaultValue();
                                                 

                       if ( adfBCTypeDef.getHasGrandchildOverride() && defValue != null && defValue.length() > 0 && super.get(attributeNames[i]) == null)
                       put_internal(attributeNames[i], defValue);
                  }
                   
                }
                
           }
        }
        // Defaults are loaded through put_internal, which records original values. Clearing them
        // here keeps defaults from being reported as user changes.
        originalValues.clear();
    }

    /**
     * This re-calculates the underlying list of LOVs in case one of these
     * LOVs are dependent to the current field.
     * @param key field whose value has changed
     * @param isSetToNull true if the field has been cleared
     */
    private void calculateDependentLOVs(String key, boolean isSetToNull)
    {
        for (String attributeName : definition.getAttributeNames())
        {
            Attribute attribute = definition.getAttribute(attributeName);
            if (attribute.getLov() != null)
            {
                String[] dependencies =
                    Utility.getAttributeDependencies(attribute,
                                                     definition.getAttributes());
                if (dependencies != null)
                {
                    try
                    {
                        // Only the first dependency drives the recalculation. When the field is
                        // cleared, the dependent LOV is reset to an empty list rather than
                        // queried.
                        if (dependencies[0].equalsIgnoreCase(key))
                        {
                            String childRef =
                                attribute.getLov().getChildRef();
                            Object lovData = new ArrayList<>();
                            if (!isSetToNull)
                            {
                                lovData =
                                        populateLOVs(attribute.getLov().getLovResourcePath(),
                                                     dependencies,
                                                     (attribute.isNullable() &&
                                                      !attribute.isMandatory() ?
                                                      true : false), null);
                            }
                            put_internal(childRef, lovData);
                            populateLOVAttributes(attributeName, lovData,
                                                  true);
                        }
                    }
                    catch (Exception e)
                    {
                        if (logger.isLoggable(Level.WARNING))
                            logger.warning("XXXXX: Something went wrong in processing dependent LOVs for key : " +
                                           key + " for attribute : " +
                                           attributeName);
                    }
                }
            }
        }
    }

    // Maps LOV names to the attributes holding their keys
    private static HashMap<String, String> LOV_MAPPINGS = new HashMap();
    /**
     * This runs on every lookup. Putting the same two entries again is harmless because the map is
     * overwritten with identical values.
     */
    private static void initializeLOVMapping() {
        LOV_MAPPINGS.put("SalesMethod", "SalesMethodId");
        LOV_MAPPINGS.put("SalesStage", "SalesStageId");
    }
    private static String getLOVMapping(String key){
        initializeLOVMapping();        
        return LOV_MAPPINGS.get(key);    
    }
    private static String getInverseLOVMapping(String value) {
        initializeLOVMapping();        
        Set<String> keySet = LOV_MAPPINGS.keySet();
        for (String key : keySet) {
            if (LOV_MAPPINGS.containsKey(key) && LOV_MAPPINGS.get(key).equals(value)) {
                 return key;
            }            
        }
        return null;
    }
    
    /**
     * This walks the current stack to decide whether a change comes from the UI. A call through
     * the framework Model counts as user input. A call through AdfmfJavaUtilities does not, unless
     * the very next frame is the list of values bean. If neither appears, the change counts as
     * user input.
     */
    private boolean isUserInput() {
      boolean isUserInput =true;
      boolean checkForLOV= false;
        StackTraceElement[] stackTraceElements =
            Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTraceElements)
        {
        if( !checkForLOV ) {              
          if ("oracle.adfmf.framework.api.AdfmfJavaUtilities".equalsIgnoreCase(element.getClassName()))
          {
            isUserInput = false;  
            checkForLOV = true;
          } else if ("oracle.adfmf.framework.api.Model".equalsIgnoreCase(element.getClassName()))
          {
            isUserInput = true;             
            break ;
          }
        } else{
         // the caller of AdfmfJavaUtilities decides whether the change comes from a list of values
         if ("oracle.apps.crm.mobile.ui.bean.ListOfValuesBean".equalsIgnoreCase(element.getClassName()))
         {
             isUserInput = true;             
         }
          break ;
        }          
        }        
        return isUserInput;        
    }
    
    private void raiseOnFieldValueChangeEvent(String key) {
        // Scripted field-change handlers run only for changes made by the user, so that
        // programmatic updates, including those from scripts, do not trigger handlers again.
        if( !isUserInput()  ) return;
                
        AdfBCTypeDefinition adfbcDef =
            (AdfBCTypeDefinition) this.getTypeDefinition();
        String featureId = Utility.getFeatureIdForTypeDef(adfbcDef);        
        try
            {
                EventContext ctxt = new CXEventContextImpl();                
                ctxt.setOperation("OPERATION_EDIT");
                CXScriptEngineManager.INSTANCE.executeOnFieldValueChangeEventForObject(new BaseMobileDataControl(), this,
                    featureId, key, ctxt);             
            }
            catch (EventHandlerException e)
            {
                if (logger.isLoggable(Level.WARNING))
                {
                    logger.warning("XXX Exception in raiseOnFieldValueChangeEvent for " + key +
                                   ": " + e.toString());
                }
            }
        
    }

    public boolean isFieldUpatableInScript(String fieldName) {
        boolean isFieldUpatableInScript = true;
        AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) this.getTypeDefinition();
        String feature = Utility.getFeatureIdForTypeDef(adfbcDef);
        
        try
           {
               EventContext ctxt = new CXEventContextImpl();   
               
              // The configured value is a comma-separated list of field names that scripts may not
              // update. A missing value, or one equal to the feature name plus "Detail", leaves
              // every field updatable. Any failure also yields true.
              String fieldListStr = ctxt.getTypeForOperationOnFeature(feature, "DISABLE_SCRIPT_UPDATE");
              String tmpStr = feature+"Detail";           
              if( null == fieldListStr || fieldListStr.equals(tmpStr))
                 { return isFieldUpatableInScript;}
              String[] fieldList = fieldListStr.split(",");
              
              ArrayList<String> fieldsArrayList = new ArrayList( Arrays.asList(fieldList));
              if(null!=fieldsArrayList && fieldsArrayList.contains(fieldName)) { isFieldUpatableInScript = false; } 
           }
         catch(Exception e)
           {
              if (logger.isLoggable(Level.WARNING))
              {
                 logger.warning("XXX Exception in isFieldUpatableInScript for " + fieldName + ": " +e.toString());
              }
           }   
        return isFieldUpatableInScript;
    }
    
    
    
    /**
     * Unlike put_internal, this can additionally fire the script field-change event. Internal
     * population uses put_internal so that no scripts are triggered.
     */
    @Override
    public Object put(String key, Object value)
    {
        Object retVal = put_internal(key, value);
        // This cast throws ClassCastException for any definition that is not an
        // AdfBCTypeDefinition.
        AdfBCTypeDefinition adfbcDef =
            (AdfBCTypeDefinition) this.getTypeDefinition();
        String featureId = Utility.getFeatureIdForTypeDef(adfbcDef);
        if (Utility.isScriptsEnabled() &&
            CXScriptConfigurationManager.getInstance().hasOnFieldValueChangeEventForType(featureId,key)) {
            raiseOnFieldValueChangeEvent(key);
        }
        return retVal;
    }
    
    public Object put_internal(String key, Object value)
    {
        // This key is intercepted before any attribute lookup, so it never lands in the map and
        // fires no change event.
        if (key.equalsIgnoreCase("__transientData"))
        {
            setTransientData(value);
            return null;
        }
        Attribute dateAttribute = definition.getAttribute(key);
        if(value != null && dateAttribute != null) {
          if( "date".equals(dateAttribute.getType()) ){        
              try {
                              // Both formats are created on every call, so no SimpleDateFormat
                              // instance is shared between threads. A value such as
                              // "2020-05-01T10:15:00.000Z" is stored as "2020-05-01"; a value that
                              // does not parse is kept unchanged and only logged.
                              String v = (String)value.toString();
                              String MAF_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
                              DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                              DateFormat mafDateFormat = new SimpleDateFormat(MAF_FORMAT);
                              value = dateFormat.format(mafDateFormat.parse(v));  
                                          
              } catch (Exception e){                  
                            logger.info("Date not of type yyyy-MM-dd'T'HH:mm:ss.SSSX");
              }
            }
          
        }
      
        boolean isSetToNull = false;
        // "(none)" and "::NULL::" mark a cleared value
        
        if ( ("(none)".equals(value) && definition.getAttribute(key) != null
             && (definition.getAttribute(key).getLov() != null ||  definition.getAttribute(key).isNullable() ) )
              || (value != null && value.equals("::NULL::")))
        {
            isSetToNull = true;
        }
        // Only keys declared as attributes take this branch; child collections and list values
        // fall through to the JSON and ArrayList handling below.
        if (definition.attributes.containsKey(key))
        {
            //capture the original value for updating the database
            if (originalValues != null && !originalValues.containsKey(key))
            {
                originalValues.put(key, this.get(key));
            }
            
            // setting the attribute value in the check point  
              if( checkPointFlag && !checkPointValues.containsKey(key) )  {
                  checkPointValues.put(key, super.get(key));
              } 

            
            //If initialization is not done, do not make the property change
            Object returnValue = null;
            // Before initialisation is done, values are stored silently, without property change
            // events or LOV recalculation.
            if (isInitDone)
            {
                // When the picture attachment helper handles the value, it is stored without a
                // property change event and without LOV handling.
                if (value != null && value instanceof String &&
                    _storeLocallyIfPictureAttachment(key, (String) value))
                {
                    return super.put(key, value);
                }
                // The old value must be read before super.put replaces it, so that the event
                // carries both values.
                Object oldValue = this.get(key);
                returnValue = super.put(key, value);
                propertyChangeSupport.firePropertyChange(key, oldValue, value);

                Attribute attribute = definition.getAttribute( key );
                // LOV handling
                String lovKey = key;
                // An attribute holding an LOV key, such as SalesStageId, is handled under its LOV
                // name, such as SalesStage, so the transient field looked up is "SalesStage_lov".
                if (getInverseLOVMapping(key) != null)
                    lovKey = getInverseLOVMapping(key);
                String transientLOVField = lovKey + "_lov";

                if (attribute != null &&
                    attribute.getLov() != null && containsKey(transientLOVField))
                {
                    putLOV(attribute, (JSONObject) persistenceObject, value, true,
                           (getInverseLOVMapping(key) != null ?
                            lovKey : null));
                }
            }
            else
            {
                returnValue = super.put(key, value);
            }
            // Dependent LOVs are recalculated after the new value is stored, since populateLOVs
            // may read it.
            if (isInitDone)
            {
                calculateDependentLOVs(key, isSetToNull);
            }

            return returnValue;
        }
        
        boolean foundCollection = false;
        boolean hasMore = false;
        // A wrapper object with "items" is unwrapped to its array. The collection's hasMore flag
        // is taken from the payload only when "hasMore" is present and reads as a boolean;
        // otherwise it is guessed below.
        if (value instanceof JSONObject)
        {
            JSONObject jso = (JSONObject) value;
            if (jso.has("items"))
            {

                Object o = jso.get("items");
                if (o instanceof JSONArray)
                {
                    value = o;
                }
                if (jso.has("hasMore"))
                {
                    try
                    {
                        hasMore = jso.getBoolean("hasMore");
                        foundCollection = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        if (value instanceof JSONArray)
        {
            HashMap<String, String[]> childSets =
                definition.getChildFields();
            // This cast assumes any definition receiving a JSONArray is an AdfBCTypeDefinition;
            // any other kind throws ClassCastException.
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) definition;
            Map<String, AdfBCTypeDefinition> childTypes =
                adfbcDef.getChildTypes();
            
            if (childSets != null && childSets.containsKey(key))
            {
                AdfBCTypeDefinition childType = childTypes.get(key);
                JSONArray items = (JSONArray) value;
                CollectionOfPersistenceObjects fakeArray =
                    new CollectionOfPersistenceObjects();
                for (int ii = 0; ii < items.length(); ii++)
                {
                    Object itemObject = items.get(ii);
                    if (itemObject instanceof JSONObject)
                    {
                        JSONObject jsonObject = (JSONObject) itemObject;

                        // Each child is built with this object as its parent, so that children can
                        // see the parent's type for parent-specific defaults.
                        PersistenceObject p =
                            new PersistenceObject(childType, jsonObject,
                                                  new ParentObject(this),
                                                  Boolean.valueOf(false));

                        fakeArray.add(p);
                    }

                }
                if (foundCollection)
                {
                    fakeArray.setHasMore(hasMore);
                }
                else
                {
                    // Without an explicit flag, a page holding 25 or more rows is assumed to have
                    // more to fetch.
                    fakeArray.setHasMore(fakeArray.size() >= 25 ? true :
                                         false);
                }
                return super.put(key, fakeArray);
            }
            /**
             * we got a JSONArray as a value to an ArrayList attribute. This is a M:M grandchild
             * Look up the childName from the MM definition
             */
            else if (parentTypeDefinition != null &&
                     parentTypeDefinition.getChildProperties() != null &&
                     definition != null && definition.getTypeName() != null)
            {
                try
                {
                    String childName = definition.getTypeName();
                    String childTargetProperty =
                        parentTypeDefinition.getChildProperty(childName,
                                                              "target");
                    if (childTargetProperty != null &&
                        childTargetProperty.length() > 0)
                    {

                        if (logger.isLoggable(Level.INFO))
                        {
                            logger.info("Put childName:" + childName);
                            logger.info("Testing in Put MM parentTypeDefinition for key: " +
                                        key + " *****\n" +
                                        String.valueOf(parentTypeDefinition).replace(";", ";\n\t"));
                            logger.info("childTargetProperty: " +
                                        childTargetProperty);
                        }
                        /**
                         * AdfBCTypeDefinition in which grandchild type name can be found.
                         * This may be different from the current parent definition
                         */
                        Map<String, AdfBCTypeDefinition> theChildTypes =
                            ((AdfBCTypeDefinition) parentTypeDefinition).getChildTypes();
                        if (theChildTypes != null &&
                            theChildTypes.containsKey(childName))
                        {
                              TypeDefinition grandChildTempDef = null;
                              PersistenceObject p = null;
                              
                              JSONArray items = (JSONArray) value;
                              CollectionOfPersistenceObjects fakeArray = new CollectionOfPersistenceObjects();
                              for (int ii = 0; ii < items.length(); ii++) 
                              {
                                  
                                  Object itemObject = items.get(ii);
                                  if (itemObject instanceof JSONObject) {
                                      
                                      JSONObject jsonObject =
                                          (JSONObject) itemObject;
                                      // Important - need to dynamically 
                                      // "guess" the M:M types
                                      // from the incoming JSONObject
                                      
                                     // create a type definition                                      
                                      grandChildTempDef= new AdfBCTypeDefinition(childName);
                                                     
                                      Iterator<String> it = jsonObject.keys();
                                      while (it.hasNext())
                                      {
                                          String k = it.next();
                                         
                                       Attribute a =
                                             new Attribute(k, "String", 0, false, true, "Always",
                                                           true, k, null, null, null, null, false,
                                                           false, null, false);

                                         grandChildTempDef.setAttribute(k, a);
                                          
                                      
                                      }

                                      
                                       p = new PersistenceObject(grandChildTempDef, jsonObject, Boolean.valueOf(false));
                                       fakeArray.add( p );
                    
                                  }
                              }
                            
                             // Grandchild collections are always marked as having more, whatever
                             // their size.
                             fakeArray.setHasMore(true);
                            
                             // The collection is stored under the grandchild type name rather than
                             // under the key given, while the refresh is fired for the given key.
                             super.put(childName, fakeArray);
                            
                            providerChangeSupport.fireProviderRefresh(key);
                            
                            return fakeArray;
                        }
                    }
                }
                catch (Exception e)
                {
                    if (logger.isLoggable(Level.WARNING))
                    {
                        logger.warning("XXX: Unable to process M:M grand-child");
                    }
                }
                // An array that matches neither a declared child nor a grandchild is dropped and
                // null is returned.
                return null;
            }
        } // value instanceof JSONArray

        // deposit the list in the map
        else if (value instanceof ArrayList) {
          // Lists such as LOV data are stored without change tracking. Listeners are told about
          // them through a provider refresh, and the change is flushed to the UI at once.
          Object returnValue =super.put(key, value);
          providerChangeSupport.fireProviderRefresh(key);
          AdfmfJavaUtilities.flushDataChangeEvent();
          return returnValue;
          
        }

        // Any other value under a key that is not an attribute is ignored, not stored.
        return null;
    }

    /**
     * Need to listen to the underlying CollectionOfPersistenceObjects and notice any provider refreshes
     */
    protected ProviderChangeSupport providerChangeSupport =
        new ProviderChangeSupport(this);
    public void addProviderChangeListener(ProviderChangeListener l)
    {
        providerChangeSupport.addProviderChangeListener(l);
    }
    
    public void removeProviderChangeListener(ProviderChangeListener l)
    {
        providerChangeSupport.removeProviderChangeListener(l);
    }
    
    @Override
    public void putAll(Map m)
    {
        // Every entry goes through put_internal, so bulk loads never fire script field-change
        // events.
        Iterator it = (Iterator) m.keySet().iterator();
        while (it.hasNext())
        {
            String k = (String) it.next();
            put_internal(k, m.get(k));
        }
    }

    @Override
    public Object remove(Object key)
    {
        // Removing a key stores null through put_internal rather than deleting it, so the key
        // stays in the map and change tracking still applies.
        return put_internal((String) key, null);
    }

    public String __toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("[def=");
        sb.append(definition.getClass().getSimpleName());
        sb.append(", [properties=");
        Iterator<String> it = keySet().iterator();
        while (it.hasNext())
        {
            String k = it.next();
            sb.append(k);
            sb.append("=");
            sb.append(super.get(k));
            sb.append(";");
        }
        sb.append("]");
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Values are always quoted and not escaped, so the output is JSON-like only when no value
     * contains quotes.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        sb.append("{");
        Iterator<String> it = keySet().iterator();
        while (it.hasNext())
        {
            String k = it.next();
            if (!first)
            {
                sb.append(",");
            }
            sb.append("\"");
            sb.append(k);
            sb.append("\"");
            sb.append(":");
            sb.append("\"");
            sb.append(super.get(k));
            sb.append("\"");
            first = false;
        }
        sb.append("}");
        return sb.toString();
    }
    
    public void putXXX(String key, Object value)
    {
        super.put(key, value);
    }
    
    /**
     * This stores the value directly and fires a change event. It bypasses LOV handling,
     * original-value capture and the checkpoint.
     */
    protected void putAttribute(String key, Object value)
    {
        Object oldValue = get(key);
        super.put(key, value);
        propertyChangeSupport.firePropertyChange(key, oldValue, value);
    }
}
