package oracle.apps.mobile.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An implementation of providing an in memory object model mapped to  REST service call results.
 */
public class PersistenceObject extends HashMap<String, Object> {
    private static final String UPLOADED_FILE_CONTENT_TYPE = "UploadedFileContentType";
    /**
     * Holds either an existing parent object or only a parent type definition. Without an object,
     * getPersistenceObject returns a new empty object of that type on each call.
     */
    private static class ParentObject {
        ParentObject (PersistenceObject po) {
            _po = po;
        }
        ParentObject (TypeDefinition def) {
            _def = def;
        }
        PersistenceObject getPersistenceObject () {
            if (_po != null) {
                return _po;
            }
            return new PersistenceObject(_def);
        }
        TypeDefinition getTypeDefinition () {
            if (_po != null) {
                return _po.getTypeDefinition();
            }
            return _def;
        }
        private PersistenceObject _po;
        private TypeDefinition _def;
    }

    private TypeDefinition definition = null;
    protected Map<String, Object> originalValues =
        new HashMap<String, Object>();
    protected JSONArray links = null;

    /*
     * checkPointValues are used to resume the changes to the given checkpoint.
     * First the current state of attribute values is saved, the changes during 
     * the session are applied, and if the changes need to be reverted to the 
     * checkpoint, the saved attribute values reverts the session changes.
     */ 
    private Map<String, Object> checkPointValues =
        new HashMap<String, Object>();    

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(PersistenceObject.class);
    private static final long serialVersionUID = 7101103828660832036L;
    private static int nextKey = 0;
    private AdfBCLink selfLink = null;
    public PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);
    private boolean newObject = false;
    private boolean isInitDone = false;
    private TypeDefinition parentTypeDefinition = null;
    /* The JSONObject that was used by the PersistenceObject to obtain the
     * object's attribute names and values.
     */
    public JSONObject persistenceObject = null;
    private String myKey = "0";
    private String changeIndicator = "";
    private java.util.ArrayList<PersistenceObject> defferedDeleteList =
        new java.util.ArrayList<PersistenceObject>();

    /*This is data stored with an object and never persisted (for example signatures)*/
    private Object transientData = null;
    private int objectId;
    private boolean local;
    private boolean ignoreDataSource = false;
    /**
     * Shared across all instances and threads, hence the concurrent map.
     */
    private static final Map<String, Long> childBackgroundFetchTimes =
        new ConcurrentHashMap<String, Long>();
    private static final long BACKGROUND_LOV_REFRESH_THRESHOLD = 15000L;
    private static final int CHILD_FETCH_LIMIT = 500;
    private static final String SVC_CHANNELTYPE_REST = "svcChannelTypeLookups?finder=IsActiveIsEnabledFinder";
    private static final String SVC_CHANNELTYPE_ADD_FILTER = "&q=InteractiveFlag=true";

    public PersistenceObject () {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX Default PersistenceObject constructor called");
        }
        initializeMyKey();
    }

    /**
     * Constructor.
     * @param def A TypeDefinition object.
     */
    public PersistenceObject(TypeDefinition def) {
        initializeMyKey();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX PersistenceObject constructor(def) called");
        }
        local = false;
        definition = def;
        // Every defined attribute is present as a key with a null value, so keySet covers the full
        // definition even before data is loaded.
        if (def.attributes != null) {
            for (Iterator<String> it = def.attributes.keySet().iterator();
                 it.hasNext(); ) {
                String k = it.next();
                this.put_internal(k, null);
            }
        }
    }

    /**
     * Constructor.
     * @param def A TypeDefinition object.
     * @param item a JSON object holding key/value pairs for each attribute of the business
     * object.
     * @param isCreate A boolean indicating whether the PersistenceObject is being
     * created currently or has already been created.
     */
    public PersistenceObject(TypeDefinition def, JSONObject item,
            Boolean isCreate) {
        this(def, item, isCreate, null /* no parent */);
    }

    public PersistenceObject(TypeDefinition def, JSONObject item,
            Boolean isCreate, TypeDefinition parentTypeDefinition) {
        this(def, item, parentTypeDefinition == null ? null : new ParentObject (parentTypeDefinition), isCreate);
    }

    private PersistenceObject(TypeDefinition def, JSONObject item,
            ParentObject parent, Boolean isCreate) {
        this(def);
        // Check if the item has local primary key which means this is a newly created object
        try {
            if (item != null && 
                Utility.isLocalPrimaryKey( 
                    item.getString( ( ( AdfBCTypeDefinition )def ).getPrimaryKey() )) ) {
                local = true;
            } 
        } catch (Exception e) {
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX PersistenceObject constructor(def, item) called");
        }
        // The parent's type definition decides below whether the generated self link is a
        // top-level href or a "/child/" href under the parent's self link.
        parentTypeDefinition = parent == null ? null : parent.getTypeDefinition();
        try {
            // A self link delivered by the service wins; only the first link with rel "self" is
            // used and its changeIndicator property, if present, is kept.
            if ((item != null) && (item.has("links"))) { //Hierarchical data has sub objects with their own self links
                                                                                //That are described with the child/ in the href. This case is handled here
                Object o = item.get("links");
                if (o instanceof org.json.JSONArray) {
                    links = (org.json.JSONArray)o;
                    if (links != null) {
                        for (int i = 0; i < links.length(); i++) {
                            AdfBCLink l = new AdfBCLink(links.getJSONObject(i));
                            if ("self".equals(l.getRelationship())) {
                                selfLink = l;
                                JSONObject props = l.getProperties();
                                if (props != null) {
                                    if (props.has("changeIndicator")) {
                                        this.changeIndicator =
                                                props.getString("changeIndicator");
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            else {
                //selfLink is null. It needs to be created for preloaded offline data
                //retrieve service endpoint
                String connectionName = definition.getConnectionName();                
                if (item != null) {
                    if (definition instanceof AdfBCTypeDefinition) {
                        for (Iterator<String> it = item.keys();
                             it.hasNext(); ) {
                            String k = it.next();
                            AdfBCTypeDefinition adfBCTypeDef =
                                (AdfBCTypeDefinition)definition;
                            String key =
                                (adfBCTypeDef.getAlternateKey() != null ?
                                 adfBCTypeDef.getAlternateKey() :
                                 adfBCTypeDef.getPrimaryKey());
                            if (k.equalsIgnoreCase(key)) {
                                RestServiceAdapterFactory factory =
                                    RestServiceAdapterFactory.newFactory();
                                RestServiceAdapter restServiceAdapter =
                                    factory.createRestServiceAdapter();
                                String attributeValue = item.get(k).toString();
                                if (parent == null) {
                                    selfLink =
                                            new AdfBCLink(new JSONObject("{\n" +
                                                                         "    \"rel\" : \"self\",\n" +
                                                                         "    \"href\" : \"" +
                                                                         restServiceAdapter.getConnectionEndPoint(connectionName) +
                                                                         "/" +
                                                                         definition.getBaseTypeName() +
                                                                         "/" +
                                                                         attributeValue +
                                                                         "\",\n" +
                                                                         "    \"name\" : \"" +
                                                                         definition.getBaseTypeName() +
                                                                         "\",\n" +
                                                                         "    \"kind\" : \"item\",\n" +
                                                                         "    \"properties\" : {\n" +
                                                                         "      \"changeIndicator\" : \"" +
                                                                         "STATIC_CHANGE_INDICATOR" +
                                                                         "\"\n" +
                                                                         "    }\n" +
                                                                         "  }"));
                                } else {
                                    // With a parent type only (no parent object),
                                    // getPersistenceObject builds a new empty object whose self
                                    // link is null, so getHref throws here; the surrounding catch
                                    // then leaves selfLink null.
                                    PersistenceObject poToGetSelfLink = parent.getPersistenceObject();
                                    AdfBCLink link =
                                        poToGetSelfLink.getSelfLink();
                                    String href = link.getHref();
                                    String typeName = definition.getBaseTypeName() == null ? definition.getTypeName() : definition.getBaseTypeName();
                                    selfLink =
                                            new AdfBCLink(new JSONObject("{\n" +
                                                                         "    \"rel\" : \"self\",\n" +
                                                                         "    \"href\" : \"" +
                                                                         href +
                                                                         "/child/" +
                                                                         typeName +
                                                                         "/" +
                                                                         attributeValue +
                                                                         "\",\n" +
                                                                         "    \"name\" : \"" +
                                                                         typeName +
                                                                         "\",\n" +
                                                                         "    \"kind\" : \"item\",\n" +
                                                                         "    \"properties\" : {\n" +
                                                                         "      \"changeIndicator\" : \"" +
                                                                         "STATIC_CHANGE_INDICATOR" +
                                                                         "\"\n" +
                                                                         "    }\n" +
                                                                         "  }"));
                                }
                                changeIndicator = "STATIC_CHANGE_INDICATOR";
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // Default values are applied after populate so that, for a new object, they override what
        // the JSON supplied.
        populate(def, item);
        if (isCreate) { 
            populateDefaultValues( def);
        }
        // The key is recomputed after populate because it depends on the primary key value, which
        // is only present once the JSON attributes are loaded.
        initializeMyKey();
        isInitDone = true;
    }

    /**
     * Constructor.
     * @param def A TypeDefinition object.
     * @param item a JSON object holding key/value pairs for each attribute of the business
     * object.
     * @param parentPO A PersitenceObject representing the parent object.
     */
    private PersistenceObject(TypeDefinition def, JSONObject item,
            PersistenceObject parentPO) {
        this(def);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX PersistenceObject constructor(def, item) called");
        }

        // parentPO must not be null; it is dereferenced before the try block.
        parentTypeDefinition = parentPO.getTypeDefinition();
        try {
            if ((item != null) && (item.has("links"))) { //Hierarchical data has sub objects with their own self links
                //That are described with the child/ in the href. This case is handled here
                extractAndSaveLinksFromJSON (item);
            }
            else {
                //selfLink is null. It needs to be created for preloaded offline data
                if (item != null) {
                    if (definition instanceof AdfBCTypeDefinition) {
                        for (Iterator<String> it = item.keys();
                             it.hasNext(); ) {
                            String k = it.next();
                            AdfBCTypeDefinition adfBCTypeDef =
                                (AdfBCTypeDefinition)definition;
                            String key =
                                (adfBCTypeDef.getAlternateKey() != null ?
                                 adfBCTypeDef.getAlternateKey() :
                                 adfBCTypeDef.getPrimaryKey());
                            if (k.equalsIgnoreCase(key)) {
                                Object attributeValue = item.get(k);
                                if (parentTypeDefinition == null) {
                                    selfLink = createSelfLink (attributeValue.toString());
                                } else {
                                    selfLink = createChildLink (item, attributeValue.toString(), parentPO);
                                }
                                changeIndicator = "STATIC_CHANGE_INDICATOR";
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        populate(def, item);
        initializeMyKey();
        isInitDone = true;
    }

    /**
     * Only the first "self" entry is taken; a links value that is not a JSONArray leaves links and
     * selfLink unchanged.
     */
    private void extractAndSaveLinksFromJSON (JSONObject item) {
        Object o = item.get("links");
        if (o instanceof org.json.JSONArray) {
            links = (org.json.JSONArray)o;
            if (links != null) {
                for (int i = 0; i < links.length(); i++) {
                    AdfBCLink l = new AdfBCLink(links.getJSONObject(i));
                    if ("self".equals(l.getRelationship())) {
                        selfLink = l;
                        JSONObject props = l.getProperties();
                        if (props != null) {
                            if (props.has("changeIndicator")) {
                                this.changeIndicator =props.getString("changeIndicator");
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds an href of the form endpoint/baseTypeName/keyValue for an item that has no
     * server-supplied links.
     */
    private AdfBCLink createSelfLink (String attributeValue) throws Exception {
        RestServiceAdapterFactory factory =
            RestServiceAdapterFactory.newFactory();
        RestServiceAdapter restServiceAdapter =
            factory.createRestServiceAdapter();
        String connectionName = definition.getConnectionName();
        return new AdfBCLink(new JSONObject("{\n" +
                                     "    \"rel\" : \"self\",\n" +
                                     "    \"href\" : \"" +
                                     restServiceAdapter.getConnectionEndPoint(connectionName) +
                                     "/" +
                                     definition.getBaseTypeName() +
                                     "/" +
                                     attributeValue +
                                     "\",\n" +
                                     "    \"name\" : \"" +
                                     definition.getBaseTypeName() +
                                     "\",\n" +
                                     "    \"kind\" : \"item\",\n" +
                                     "    \"properties\" : {\n" +
                                     "      \"changeIndicator\" : \"" +
                                     "STATIC_CHANGE_INDICATOR" +
                                     "\"\n" +
                                     "    }\n" +
                                     "  }"));
   }
    
    /**
     * Builds parentHref/child/typeName/keyValue; the base type name is preferred and the type name
     * is used when there is none.
     */
    private AdfBCLink createChildLink (JSONObject item, String attributeValue, PersistenceObject parentPO) throws Exception {
        AdfBCLink link =parentPO.getSelfLink();
        String href = link.getHref();
        String typeName = definition.getBaseTypeName() == null ? definition.getTypeName() : definition.getBaseTypeName();
        return new AdfBCLink(new JSONObject("{\n" +
                                     "    \"rel\" : \"self\",\n" +
                                     "    \"href\" : \"" +
                                     href +
                                     "/child/" +
                                     typeName +
                                     "/" +
                                     attributeValue +
                                     "\",\n" +
                                     "    \"name\" : \"" +
                                     typeName +
                                     "\",\n" +
                                     "    \"kind\" : \"item\",\n" +
                                     "    \"properties\" : {\n" +
                                     "      \"changeIndicator\" : \"" +
                                     "STATIC_CHANGE_INDICATOR" +
                                     "\"\n" +
                                     "    }\n" +
                                     "  }"));
     }

    /**
     * Create key to identify individial records of data collection types (for example lists).
     */
    public void initializeMyKey() {
        try {
            if (definition instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfBCTypeDef =
                    (AdfBCTypeDefinition)definition;
                if ((adfBCTypeDef.getPrimaryKey() != null) &&
                    (get(adfBCTypeDef.getPrimaryKey()) != null) &&
                    (get(adfBCTypeDef.getPrimaryKey()).toString().length() >
                     0)) {
                    // The cast assumes a String primary key value; any other type throws
                    // ClassCastException and falls through to the counter.
                    String primaryKeyValue =
                        (String)get(adfBCTypeDef.getPrimaryKey());
                    String typeName =
                        definition.getBaseTypeName() == null ? definition.getTypeName() :
                        definition.getBaseTypeName();
                    myKey =
                            "" + (primaryKeyValue + typeName).hashCode();
                } else { //No primary key value: use the running counter
                    myKey = "" + nextKey++;
                }
            } else {
                myKey = "" + nextKey++;
            }
        } catch (java.lang.Exception e) {
            //The primary key could not be read: use the running counter
            myKey = "" + nextKey++;
        }
    }

    /**
     * Returns the object key.
     * @return A String representation of this objects unique identifier
     */
    public String getKey() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX getKey called... returning " + myKey);
        }
        return myKey;
    }
    
    /**
     * Sets the object key.
     * @param newKey A String representation of this object's unique identifier
     */
    public void setKey(String newKey) {
        myKey = newKey;
    }

    /**
     * Sets the object as a newly created object.
     * @param newObject A boolean indicating if the object is newly created.  A
     * true value indicates that it is a new object.
     */
    public void setNewObject(boolean newObject) {
        this.newObject = newObject;
    }

    /**
     * Indicates if the object has been newly created.
     * @return A boolean indicating if the object is newly created.  A
     * true value indicates that it is a new object.
     */
    public boolean isNewObject() {
        return newObject;
    }

    /**
     * Adds a property change listener object to this object.
     * @param l A PropertyChangeLister object. 
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Removes a property change listener object from this object.
     * @param l A PropertyChangeLister object.
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Returns the actions configured for this object.
     * @return A String array of action names.
     */
    public String[] getActionNames() {
        return definition.getItemActionNames();
    }

    /**
     * Returns an Action class instance cooresponding to the given name string.
     * @param name A String representation of the action name
     * @return An instance of the Action class.
     */
    public Action getAction(String name) {
        return definition.getAction(name, false);
    }

    /**
     * Returns the object type definition.
     * @return An extended TypeDefinition object. 
     */
    public TypeDefinition getTypeDefinition() {
        return definition;
    }

    /**
     * Returns a list of fields that have been modified since the last refresh.
     * @return A String array of modified field names.
     */
    public synchronized String[] dirtyFields() {
        return originalValues.keySet().toArray(new String[originalValues.size()]);
    }

    /**
     * Indicates if the object has been modified.
     * @return A boolean indicating if the object has been modified.  A true
     * value indicates it has been modified (dirty).
     */
    public boolean isDirty() {
        return isDirty(true);
    }

    /**
     * Indicates if the object has been modified.
     * @param includeNewChildren A boolean indicating if the newly created
     * children should be included in the modified check.  A true value indicates that
     * they should also be checked.  
     * @return A boolean indicating if the object has been modified.  A true
     * value indicates it has been modified (dirty).
     */
    public synchronized boolean isDirty(boolean includeNewChildren) {
        if (containsDefferedObjects()) {
            return true;
        }
        for (Iterator<String> it = this.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            Object currentValue = super.get(k);
            if (currentValue instanceof ArrayList) {
                java.util.List list = (java.util.List)currentValue;
                for (int i = 0; i < list.size(); i++) {
                    Object o = list.get(i);
                    if (o instanceof PersistenceObject) {
                        PersistenceObject po = (PersistenceObject)o;
                        if (po.isDirty()) {
                            if (includeNewChildren) {
                                return true;
                            } else if (!po.isNewObject()) {
                                if (hasPrimaryKey(po)) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return (originalValues != null) && (originalValues.size() > 0);
    }

    /**
     * Removes all modified attributes data and reverts back to the original values
     */
    public synchronized void reset() {
        // Each saved original value is written back with super.put so the revert itself is not
        // recorded as a change, then the record is cleared.
        synchronized (originalValues) {
            for (Iterator<String> it = originalValues.keySet().iterator();
                 it.hasNext(); ) {
                String k = it.next();
                super.put(k, this.originalValues.get(k));
            }
            originalValues.clear();
        }
        // revert all persistence object children
        resetChildren();
        clearDefferedObjects();
    }

    
    /**
     * Walks child lists backwards and reverts each child to its own checkpoint; unlike
     * resetChildren, new children are not removed.
     */
    private void resetToCheckPointChildren() {
        for (Iterator<String> it = this.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            Object currentValue = super.get(k);
            if (currentValue instanceof ArrayList) {
                java.util.List list = (java.util.List)currentValue;
                for (int i = list.size() - 1; i >= 0; i--) {
                    Object o = list.get(i);
                    if (o instanceof PersistenceObject) {
                        PersistenceObject po = (PersistenceObject)o;
                        po.resetToCheckPoint();
                    }
                }
            }
        }

    }

    private void resetChildren() {
        for (Iterator<String> it = this.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            Object currentValue = super.get(k);
            if (currentValue instanceof ArrayList) {
                java.util.List list = (java.util.List)currentValue;
                // Iterating from the end keeps the indexes of unvisited elements valid when new
                // children are removed from the list.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Object o = list.get(i);
                    if (o instanceof PersistenceObject) {
                        PersistenceObject po = (PersistenceObject)o;
                        //Reset this object by removing any new objects from the collection if they are
                        //new objects
                        //Otherwise, reset it with original values
                        if (po.isNewObject()) {
                            list.remove(po);
                        } else {
                            po.reset();
                        }
                    }
                }
            }
        }
    }

    /*
     * populate the object with the attributes from JSON
     */
    protected void populate(TypeDefinition def, JSONObject item) {
        persistenceObject = item;
        String attachmentFileName = "";

        if (item != null) {
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String k = it.next();
                Object attributeValue = item.get(k);

                //Save the FileName value
                if ("FileName".equalsIgnoreCase(k) && !item.isNull(k)) {
                    attachmentFileName = item.getString(k);
                }
                
                // If the attribute is a attachment type, base64 decode the contents
                String attributeType = "NOTYPE";
                Attribute attr = def.getAttribute(k);
                if (attr != null) {
                    attributeType = attr.getType();
                }

                //Check for items stored in list
                if (attributeValue instanceof JSONObject) {
                    // A nested object carrying "items" is a child collection; its JSONArray
                    // replaces the wrapper so it is treated as a list below.
                    JSONObject jso = (JSONObject)attributeValue;
                    if (jso.has("items")) { //attribute is associated with a list.  Swap out the attribute value for the list content
                        Object o = jso.get("items");
                        if (o instanceof org.json.JSONArray) {
                            attributeValue = o;
                        }
                    }
                }

                //Add none selected option to JSon LOV arrays
                //JSonLOV Arrays close can contain other Arrays of Objects or single Objects
                //The code has to differentiate between both                                    
                if (attributeValue != null) {
                    if (attributeValue instanceof JSONArray) {
                        JSONArray lovCollection = (JSONArray)attributeValue;
                        if ((lovCollection != null) &&
                            (lovCollection.length() > 0)) {
                            String[] attrArray =
                                definition.getAttributeNames();
                            for (String attributeName : attrArray) {
                                Attribute theAttribute =
                                    definition.getAttribute(attributeName);
                                // Only nullable, single-choice attributes whose LOV childRef
                                // matches this JSON key get a "none selected" row; multi-choice
                                // attributes and required attributes are left without one.
                                if ((theAttribute != null) &&
                                    theAttribute.isNullable() &&
                                        (!this.isAttributeMultiChoice(theAttribute))) {
                                    AdfBCLov theAttributeLOV =
                                        (AdfBCLov)theAttribute.getLov();
                                    if ((theAttributeLOV != null) &&
                                        k.equalsIgnoreCase(theAttributeLOV.getChildRef())) {
                                        JSONObject emptyElementJSONLov =
                                            new JSONObject();
                                        boolean insertEmptyElementJSONLov =
                                            false;
                                        Iterator<String> emptyElementLovIter =
                                            lovCollection.getJSONObject( 0 ).keys();
                                        while (emptyElementLovIter.hasNext()) {
                                            String emptyElementJSONLovKey =
                                                emptyElementLovIter.next();
                                            // Nested LOV arrays get an empty JSONArray rather than
                                            // a string so the empty row keeps the same shape as
                                            // the real rows for code that reads those keys as
                                            // arrays.
                                            if (!(lovCollection.getJSONObject( 0 ).get( emptyElementJSONLovKey ) instanceof JSONArray)) {
                                                if ("Meaning".equalsIgnoreCase(emptyElementJSONLovKey)) { 
                                                    emptyElementJSONLov.put( emptyElementJSONLovKey,
                                                                             Utility.getTranslatedString("NoneSelected") );
                                                                             
                                                }
                                                else { 
                                                    emptyElementJSONLov.put( emptyElementJSONLovKey,
                                                                             "(none)" );
                                                }
                                            }
                                            else {
                                                // Use an empty JSONArray for attributes that are LOV arrays
                                                emptyElementJSONLov.put( emptyElementJSONLovKey,
                                                                         new JSONArray() );
                                            }
                                            insertEmptyElementJSONLov = true;
                                        }
                                        //Make sure that we don't insert bogus collections:
                                        //i.e. if lovCollection.getJSONObject( 0 ) already 
                                        //represents an empty element JSON LOV.
                                        if (lovCollection.getJSONObject( 0 ).toString().equals( emptyElementJSONLov.toString() )) {
                                            insertEmptyElementJSONLov = false;
                                        }
                                        if (insertEmptyElementJSONLov) {
                                            //Shift all opened collection rows down
                                            //Increment their index by 1
                                            int lovCollectionLength =
                                                lovCollection.length();
                                            for (int lovIndex =
                                                 lovCollectionLength - 1;
                                                 lovIndex >= 0; 
                                                 lovIndex--) {
                                                lovCollection.put( lovIndex +
                                                                   1,
                                                                   lovCollection.getJSONObject( lovIndex ) );
                                            }
                                            //Insert the empty element JSON LOV as
                                            //the first row in the open collection
                                            lovCollection.put( 0,
                                                               emptyElementJSONLov );
                                            attributeValue = lovCollection;                            
                                        } //end if (insertEmptyElementJSONLov)
                                    } //end if lovCollection array is of attribute LOV type
                                } //end if lov attribute
                            } //end for definition attributes
                        }
                    }
                }    
                // Attachment values other than FileContents are base64 decoded into a String and
                // stored directly, so the later null and percent handling is skipped for them by
                // the continue.
                if ((attributeValue != null) && !item.isNull(k) && "attachment".equalsIgnoreCase(attributeType)) {
                // Decode and save as string
                    if (!k.equalsIgnoreCase("FileContents")) {
                        java.util.Base64.Decoder decoder = java.util.Base64.getDecoder();
                        byte[] decodedArray = decoder.decode(item.getString(k));
                        attributeValue = new String(decodedArray);
                        this.put_internal(k, attributeValue);
                        continue;
                    
                    }
                    
                }
                // If the attribute is a percent type, x 100 as we are storing the attributes as whole numbers not decimals.
                else if ((attributeValue != null) && !item.isNull(k) && "percent".equalsIgnoreCase(attributeType)) {
                    Double tempVal;
                    if (attributeValue instanceof Integer) {
                        int intVal = ((Integer) attributeValue).intValue();
                        tempVal = intVal * 100.0;
                    } else {
                        tempVal = Double.parseDouble(String.valueOf(attributeValue)) * 100;
                    }
                    attributeValue = new Long(tempVal.longValue());
                } else if ((attr != null) &&
                           (attr.getLov() != null)) {
                }

                // JSON null is stored as an empty string rather than null, so callers see "" for
                // attributes the service returned as null.
                if (item.isNull(k)) {
                    this.put_internal(k, "");
                } else {
                    this.put_internal(k, attributeValue);
                }
            }

        }
        
        // Loading from JSON defines a fresh baseline, so both the dirty tracking and the
        // checkpoint are cleared; values put during populate never count as modifications.
        originalValues.clear();
        checkPointValues.clear();
        
    }

    protected void putLOV(Attribute attr, JSONObject item, Object newValue, boolean fireRefresh) {
        putLOV(attr, item, newValue, fireRefresh, null);
    }
}
