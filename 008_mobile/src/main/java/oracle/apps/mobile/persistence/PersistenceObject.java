/*
 * Holds one business-object row from a REST service as a map from attribute names to values, and
 * loads missing parts of it the first time they are read. The constructors copy a JSON item into
 * the map, take or build the row's self link and fix its row key; writes made before they finish
 * fire no events, and the recorded original values are cleared at the end so loaded values do not
 * count as changes. The overridden get fetches LOV lists, child collections and attachment files
 * over REST or from OfflineCache. put and put_internal record original and checkpoint values, fire
 * change events, refresh LOV display values and rebuild dependent LOVs. The payload methods walk
 * changed attributes, child rows and deferred deletes to build JSON for updates, local storage and
 * batch requests, while static maps shared by all instances limit background child fetches to one
 * per URL every 15 seconds and stop duplicate attachment downloads.
 */
package oracle.apps.mobile.persistence;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import javax.microedition.io.HttpConnection;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.CacheException;
import oracle.apps.mobile.persistence.offline.cache.LOVDescrip;
import oracle.apps.mobile.persistence.offline.cache.ManyToManyRelDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.scripts.CXScriptConfigurationManager;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.util.CXEventContextImpl;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.ui.bean.Scope;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.UrlUtil;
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
     * Carries the parent of a row being built, either as a whole PersistenceObject or as only its
     * TypeDefinition, so one private constructor can serve both kinds of caller; each constructor
     * sets exactly one of the two fields.
     */
    private static class ParentObject {
        ParentObject (PersistenceObject po) {
            _po = po;
        }
        ParentObject (TypeDefinition def) {
            _def = def;
        }
        /**
         * With only a definition known, a new empty PersistenceObject is built from it on every
         * call; that object has no self link, because the definition-only constructor never sets
         * one.
         */
        PersistenceObject getPersistenceObject () {
            if (_po != null) {
                return _po;
            }
            return new PersistenceObject(_def);
        }
        /**
         * The parent object's own definition is used when a parent object was given, so both
         * constructor forms report the parent type the same way.
         */
        TypeDefinition getTypeDefinition () {
            if (_po != null) {
                return _po.getTypeDefinition();
            }
            return _def;
        }
        private PersistenceObject _po;
        private TypeDefinition _def;
    }


    /**
     * Attribute metadata for this row; put_internal, get, populate and the payload builders all
     * read it, and many of them cast it to AdfBCTypeDefinition, so rows are expected to carry that
     * definition type.
     */
    private TypeDefinition definition = null;

    /**
     * For each attribute changed since the last populate, default fill or reset, the value it had
     * before its first change; later changes to the same attribute keep the first entry. A
     * non-empty map makes isDirty report true, reset writes these values back, and the payload
     * builders compare against them.
     */
    protected Map<String, Object> originalValues =
        new HashMap<String, Object>();

    /**
     * The "links" array of the JSON item, or null when the item had none; get uses its presence to
     * choose between walking these links and building child URLs from selfLink, and putLOV
     * searches it for an LOV link.
     */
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

    /**
     * Counter shared by every instance, used for row keys when no primary key value is available;
     * each use takes the current value and increments it, so such keys read "0", "1", "2" and so
     * on in order of use.
     */
    private static int nextKey = 0;

    /**
     * The link whose rel is "self"; its href is the base for every child, LOV and enclosure URL
     * built in get, putLOV, fetchChildObjects and loadFileContent, and delete parts take the row
     * id from its last path segment.
     */
    private AdfBCLink selfLink = null;

    /**
     * Public so bound UI can listen; put_internal, putAttribute, get and the attachment download
     * thread fire attribute-level changes through it.
     */
    public PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    /**
     * Marks a row created on the device; such rows send no primary key in update payloads, are
     * removed instead of reset on rollback, become create parts in batch payloads and are never
     * queued for deferred delete.
     */
    private boolean newObject = false;

    /**
     * False while a constructor fills the map, so put_internal then stores values without firing
     * events, refreshing LOV display values or recalculating dependent LOVs. The JSON constructors
     * set it at their end; the definition-only constructor leaves it false.
     */
    private boolean isInitDone = false;

    /**
     * Definition of the parent row when this row is a child, null for a root; it selects
     * parent-specific default values, limits defaults to the parent's child fields, locates
     * many-to-many grandchildren and supplies the parent key for update payloads.
     */
    private TypeDefinition parentTypeDefinition = null;

    /* The JSONObject that was used by the PersistenceObject to obtain the
     * object's attribute names and values.
     */
    public JSONObject persistenceObject = null;

    /**
     * Row key returned by getKey and by get("key") or get("rowKey"); initializeMyKey replaces this
     * starting value in every constructor.
     */
    private String myKey = "0";

    /**
     * Read from the self link's "changeIndicator" property, set to the fixed text
     * STATIC_CHANGE_INDICATOR when a constructor builds the self link itself, and empty otherwise.
     */
    private String changeIndicator = "";

    /**
     * Existing child rows removed with deffered set; any entry makes isDirty true and, for rows
     * that are not new, needsBatch true; createDefferedObjectsPayload turns each into a delete
     * part, and reset empties the list.
     */
    private java.util.ArrayList<PersistenceObject> defferedDeleteList =
        new java.util.ArrayList<PersistenceObject>();


    /*This is data stored with an object and never persisted (for example signatures)*/
    private Object transientData = null;

    /**
     * Caller-assigned number; addNewChildRow puts it in front of a new child's row key to form its
     * local primary key, and get exposes it under "__objectId".
     */
    private int objectId;

    /**
     * True when the JSON item's primary key is a local one per Utility.isLocalPrimaryKey, or after
     * setLocal(true); get skips its whole link-based fetching section for such rows.
     */
    private boolean local;

    /**
     * Set only on the temporary row in fetchLOV, where it makes fetchChildObject use the network
     * even when the data fetch policy is LOCAL; fetchLOV's finally block restores the earlier
     * value.
     */
    private boolean ignoreDataSource = false;

    /**
     * Maps a child or LOV URL to the time in milliseconds its last background fetch started,
     * shared by all instances so one URL is fetched in the background at most once per 15 seconds.
     * Example: after a start at time t, a request at t + 10000 starts nothing and one at t + 16000
     * starts a new thread. resetToCheckPoint clears it.
     */
    private static final Map<String, Long> childBackgroundFetchTimes =
        new ConcurrentHashMap<String, Long>();

    /**
     * 15 seconds in milliseconds, used by fetchChildObject; get and fetchChildObjects apply the
     * same 15000 ms limit written as literals.
     */
    private static final long BACKGROUND_LOV_REFRESH_THRESHOLD = 15000L;

    /**
     * Row limit passed to UrlUtil.getURI when more child rows are fetched in the background;
     * populateLOVs appends the same limit as the literal "limit=500".
     */
    private static final int CHILD_FETCH_LIMIT = 500;

    /**
     * populateLOVs compares the last URL segment against this same text written as a literal and
     * then appends the interactive filter, also written there as a literal.
     */
    private static final String SVC_CHANNELTYPE_REST = "svcChannelTypeLookups?finder=IsActiveIsEnabledFinder";

    private static final String SVC_CHANNELTYPE_ADD_FILTER = "&q=InteractiveFlag=true";


    /**
     * Leaves definition null, so initializeMyKey takes its counter branch; calls that read the
     * definition, such as put_internal, throw NullPointerException until a definition exists.
     */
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
        // Called before any value exists, so this key always comes from the counter; the JSON
        // constructors call initializeMyKey again once the primary key is loaded.
        initializeMyKey();
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX PersistenceObject constructor(def) called");
        }
        local = false;
        definition = def;
        // Every attribute name enters the map with a null value so keySet lists all attributes
        // even when the JSON lacks them; isInitDone is still false, so no events fire.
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
        // A root row: with no parent definition, a missing self link is built from the service
        // endpoint rather than from a parent href.
        this(def, item, isCreate, null /* no parent */);
    }


    public PersistenceObject(TypeDefinition def, JSONObject item,
            Boolean isCreate, TypeDefinition parentTypeDefinition) {
        // A null parent definition stays null so the private constructor builds a root self link;
        // otherwise the definition is wrapped in a ParentObject.
        this(def, item, parentTypeDefinition == null ? null : new ParentObject (parentTypeDefinition), isCreate);
    }


    private PersistenceObject(TypeDefinition def, JSONObject item,
            ParentObject parent, Boolean isCreate) {
        // Seeds all attribute keys with null before the JSON is applied.
        this(def);
        // Check if the item has local primary key which means this is a newly created object
        try {
            // A primary key value that Utility.isLocalPrimaryKey accepts marks a row created
            // offline. Any failure here, such as a definition that is not an AdfBCTypeDefinition
            // or an item without the key, is swallowed and leaves local false.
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
        // Assigned only after this(def), so the seeding puts above ran without a parent
        // definition.
        parentTypeDefinition = parent == null ? null : parent.getTypeDefinition();
        try {
            // A links array from the server wins: its first link with rel "self" becomes selfLink
            // and supplies changeIndicator. Without links, a self link is built from the key value
            // so preloaded offline rows can still build child and enclosure URLs. Any failure in
            // either path leaves selfLink null and construction continues.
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
                            // The alternate key is preferred when the definition has one; item
                            // members are compared to it case-insensitively and the loop stops at
                            // the first match.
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
                                // Root row: the href joins endpoint, base type name and key value
                                // with "/"; endpoint E, base type Things and key 42 give
                                // "E/Things/42".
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
                                    // Child row: the href extends the parent's href; parent href
                                    // "E/Things/42", type Notes and key 7 give
                                    // "E/Things/42/child/Notes/7". The base type name is used when
                                    // set, the type name otherwise.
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
                                // Matches the change indicator written into the built link's
                                // properties.
                                changeIndicator = "STATIC_CHANGE_INDICATOR";
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        // Values are loaded after the links are settled; defaults then fill only attributes still
        // null, and both steps clear originalValues so loaded values are not changes.
        populate(def, item);
        if (isCreate) { 
            populateDefaultValues( def);
        }
        // Recomputed now that the primary key is loaded, so rows with a key get a stable
        // hash-based key in place of the counter value taken by this(def).
        initializeMyKey();
        // From here on put_internal fires property changes and recalculates LOVs.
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
        // Unlike the public forms, this one needs the actual parent row, reads no local flag and
        // applies no default values; parentPO must be non-null because its definition is read
        // directly.
        this(def);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("XXX PersistenceObject constructor(def, item) called");
        }

        // Assigned before links are read so createChildLink is chosen whenever the parent
        // definition exists.
        parentTypeDefinition = parentPO.getTypeDefinition();
        try {
            // Same link rule as the main constructor, delegated to extractAndSaveLinksFromJSON,
            // createSelfLink and createChildLink.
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
     * Takes the first link with rel "self" from the item's links array as selfLink, plus its
     * "changeIndicator" property when present; later self links are ignored.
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
     * Builds a self link from the connection's endpoint, base type name and key value; endpoint E,
     * base type Things and key 42 give the href "E/Things/42". Errors from the adapter or JSON
     * parsing reach the caller.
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
     * Builds a child self link under the parent's href; parent href "E/Things/42", type Notes and
     * key 7 give "E/Things/42/child/Notes/7". The parent must already have a self link, because
     * its href is read directly.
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
        // With a non-empty primary key value the key is the decimal hashCode of the key value
        // followed by the type name, so it stays the same across reloads of the row and may be
        // negative; value "300" and type Notes give the hash of "300Notes". Every other case, and
        // any exception, uses the shared counter.
        try {
            if (definition instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfBCTypeDef =
                    (AdfBCTypeDefinition)definition;
                if ((adfBCTypeDef.getPrimaryKey() != null) &&
                    (get(adfBCTypeDef.getPrimaryKey()) != null) &&
                    (get(adfBCTypeDef.getPrimaryKey()).toString().length() >
                     0)) {
                    // get returns scalar values as Strings, so this cast also holds for numeric
                    // keys.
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
        // Replaces the row key directly; nothing recomputes it afterwards, and lookups such as
        // rollbackChild and deleteChild match on the new value.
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
        // The flag false is passed unchanged to the definition's lookup.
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
        // Lists attributes changed since the last populate or reset, read from originalValues;
        // changes inside child rows and deferred deletes are not included.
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
        // Pending deferred deletes count first. Then each child row inside an ArrayList value is
        // checked with the full isDirty(); with includeNewChildren false a dirty child counts only
        // when it is not new and its type defines a primary key name. Finally any recorded
        // original value makes this row dirty.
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
        // Original values are written back with super.put, so no events fire and nothing is
        // recorded again; emptying the map then leaves the row clean.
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
        // Children are reset first; dropping the deferred queue does not put the removed rows back
        // into their collections.
        clearDefferedObjects();
    }


    
    /**
     * Each child row of every list value returns to its own checkpoint; rows added after the
     * checkpoint stay in the list.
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


    /**
     * Walks each list from the end so removing a row does not shift rows not yet visited; rows
     * created on the device are removed and the others are reset recursively.
     */
    private void resetChildren() {
        for (Iterator<String> it = this.keySet().iterator(); it.hasNext(); ) {
            String k = it.next();
            Object currentValue = super.get(k);
            if (currentValue instanceof ArrayList) {
                java.util.List list = (java.util.List)currentValue;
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
        // Keeps the item for later LOV lookups by putLOV and get, then copies each JSON member
        // into the map through put_internal with the conversions below.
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
                // Unknown attributes keep the placeholder type NOTYPE, which matches none of the
                // type checks below.
                Attribute attr = def.getAttribute(k);
                if (attr != null) {
                    attributeType = attr.getType();
                }

                //Check for items stored in list
                if (attributeValue instanceof JSONObject) {
                    JSONObject jso = (JSONObject)attributeValue;
                    // A member shaped {"items": [...]} is replaced by its array, so child
                    // collections and LOV lists reach put_internal as plain JSON arrays.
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
                    // For a non-empty array that is the LOV list of a nullable single-choice
                    // attribute, a "none" row is put in front. It has the first row's keys:
                    // Meaning gets the translated NoneSelected text, nested arrays become empty
                    // arrays and other members "(none)". Example: [{"Code":"A","Meaning":"Alpha"}]
                    // becomes [{"Code":"(none)","Meaning":NoneSelected text}, {"Code":"A",...}].
                    if (attributeValue instanceof JSONArray) {
                        JSONArray lovCollection = (JSONArray)attributeValue;
                        if ((lovCollection != null) &&
                            (lovCollection.length() > 0)) {
                            String[] attrArray =
                                definition.getAttributeNames();
                            for (String attributeName : attrArray) {
                                Attribute theAttribute =
                                    definition.getAttribute(attributeName);
                                if ((theAttribute != null) &&
                                    theAttribute.isNullable() &&
                                        (!this.isAttributeMultiChoice(theAttribute))) {
                                    AdfBCLov theAttributeLOV =
                                        theAttribute.getLov();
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
                                            // Rows are copied down starting from the last, so each
                                            // is moved before its slot is overwritten; three rows
                                            // grow to four with index 0 free for the placeholder.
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
                // Attachment members other than FileContents hold Base64 text that is decoded and
                // stored as a String in the platform default charset, so "aGk=" is stored as "hi";
                // FileContents is stored as received.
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
                    attributeValue = new Long(Math.round(tempVal));
                } else if ((attr != null) &&
                           (attr.getLov() != null)) {
                }

                // A JSON null is stored as an empty string, not null, so populateDefaultValues
                // later treats the attribute as set.
                if (item.isNull(k)) {
                    this.put_internal(k, "");
                } else {
                    this.put_internal(k, attributeValue);
                }
            }

        }
        
        // Loaded values are the new baseline: they are not changes, and any earlier checkpoint
        // snapshot no longer applies.
        originalValues.clear();
        checkPointValues.clear();
        
    }


    protected void putLOV(Attribute attr, JSONObject item, Object newValue, boolean fireRefresh) {
        // Without an alternate LOV name the display text goes under the attribute's own name plus
        // "_lov".
        putLOV(attr, item, newValue, fireRefresh, null);
    }


    /**
     *  Populate the LOV and LOV description for the specified attribute
     *
     * @param attr - Attribute to get the LOV formatted attribute for
     * @param item - JSONObject representing the persistence object this attribute is in
     * @param newValue - current raw value, which we are looking to find a match for so
     *                    we can populate the display value
     * @param fireRefresh - if true, stores the value through putAttribute instead of putXXX
     * @param alternateLOVName - lov name if there is an alternate LOV
     */
    protected void putLOV(Attribute attr, JSONObject item, Object newValue, boolean fireRefresh, String alternateLOVName) {
        // Finds the display text for newValue and stores it under field + "_lov". LOV rows come
        // from the item's JSON array when the item has the LOV member, else from the list under
        // the LOV child reference in this map, which get may fetch over REST. Every row also feeds
        // lovSourceDisplayMap for multi-choice values, and when no row matches the backend is
        // queried with a filter. fireRefresh chooses putAttribute, which fires a change event,
        // over the silent putXXX.
        String field = (alternateLOVName != null) ? alternateLOVName : attr.getName();
        AdfBCLov lov = attr.getLov();
        boolean foundMatch = false;
        boolean isAttrMultiChoice = isAttributeMultiChoice(attr);
        /*
         * Lookup map of LOV source values to display values, built while
         * parsing the LOV data and reused for the multichoice handling below.
         */
        Map<String, String> lovSourceDisplayMap = new WeakHashMap<String, String>();
        
        if (lov != null && lov.getChildRef() != null && lov.getAttributeMap() != null && lov.getDisplayAttributes() != null) {
            if (item.has(lov.getChildRef())) {
                JSONArray lovCollection = null;
                
                // Get the raw value from the parsed JSON
                Object lovData = get(lov.getChildRef());
                // A list already in the map, which may hold PersistenceObjects, is preferred to
                // the raw JSON; org.json turns each row, being a Map, into a JSONObject.
                if (lovData != null && lovData instanceof ArrayList) {
                    lovCollection = new JSONArray((ArrayList)lovData);
                }
                else
                    lovCollection = item.getJSONArray(lov.getChildRef());

                // The source attribute is the one whose attribute map entry targets this field;
                // when several entries target it the last one wins. The scan stops at the first
                // row lacking that attribute.
                for (int index = 0; index< lovCollection.length(); index++) {
                    JSONObject lovItem = lovCollection.getJSONObject(index);
                    String sourceAttribute = "";
                    
                    for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                        AdfBCLov.AttributeMap lovAttributeMapItem = lov.getAttributeMap().get(sourceIndex);
                        if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                            sourceAttribute = lovAttributeMapItem.getSource(); 
                        }
    
                    }
                    if (sourceAttribute == "" || !lovItem.has(sourceAttribute))
                    {
                        break;
                    }
                    // Values are compared as strings here, so a raw value 5 matches an LOV value
                    // "5"; multi-choice attributes never match here and rely on the map built
                    // below.
                    String lovValue = lovItem.get(sourceAttribute).toString();

                    //
                    // if it was a multichoice attribute, all better results are found by querying
                    // based on values and not doing string compare at the time of fetch from backend
                    //
                    if (!isAttrMultiChoice && newValue != null && newValue.toString().equals(lovValue)) {
                        // Found it, now get the appropriate lov description attribute and save into _lov attribute
                        String displayAttribute = lov.getDisplayAttributes().getString(0);
                        foundMatch = true;
                        if(!fireRefresh)
                            putXXX(field + "_lov", lovItem.getString(displayAttribute));
                        else
                            putAttribute(field + "_lov", lovItem.getString(displayAttribute));
                    }
                    // Every row adds its source-to-display pair, including rows after a match.
                    String displayAttribute = lov.getDisplayAttributes().getString(0);
                    lovSourceDisplayMap.put(lovItem.getString(sourceAttribute),
                                            lovItem.getString(displayAttribute));
                    
                } // for
            }
            else {
                // Without the LOV in the item, an existing row looks for a link named after the
                // LOV child reference and otherwise builds one as its self href plus "/lov/" plus
                // that name, e.g. "H/lov/Codes" for self href H and reference Codes. Rows created
                // on the device skip links and search the list already in the map.
                AdfBCLink link = null;
                // Fault in LOV data if we haven't already got it
                if (!isNewObject()) {
                    if (links != null) {
                        boolean foundLink = false;
                        for(int i=0;i<links.length(); i++) {
                            AdfBCLink adfBClink = new AdfBCLink(links.getJSONObject(i));
                            if(adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                                link = adfBClink;
                                foundLink = true;
                                break;
                            }
                        }
                        if(!foundLink) {
                            String linkURL = selfLink.getHref()+"/lov/"+lov.getChildRef();
                            AdfBCLink adfBClink = new AdfBCLink(new JSONObject( "{\n" + 
                                "    \"rel\" : \"lov\",\n" + 
                                "    \"href\" : \""+linkURL+"\",\n" + 
                                "    \"name\" : \""+lov.getChildRef()+"\",\n" + 
                                "    \"kind\" : \"collection\"\n" + 
                                "  }" ));
                            if(adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                                link = adfBClink;
                            }
                        }
                    } else {
                        String linkURL = selfLink.getHref()+"/lov/"+lov.getChildRef();
                        AdfBCLink adfBClink = new AdfBCLink(new JSONObject("{\n" +
                            "    \"rel\" : \"lov\",\n" +
                            "    \"href\" : \"" + linkURL + "\",\n" +
                            "    \"name\" : \"" + lov.getChildRef() +
                            "\",\n" + "    \"kind\" : \"collection\"\n" +
                            "  }"));
                        if (adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                            link = adfBClink;
                        }
                    }
                    if(link != null){
                        try {
                            // Get the raw value from the parsed JSON, which would have already been faulted in
                            Object faultedInLOVObject = null;
                            // With dependencies the list is read under the link's name, otherwise
                            // under the LOV child reference; for a built link the two are equal.
                            // Reading through get fetches and caches the list when it is not yet
                            // present.
                            String[] dependencies = Utility.getAttributeDependencies(attr, definition.getAttributes());
                            if(dependencies != null && dependencies.length != 0 ) {
                                faultedInLOVObject = get(link.getName());
                            } else {
                                faultedInLOVObject = get(lov.getChildRef());
                            }
                            
                            if (faultedInLOVObject instanceof ArrayList) {
                                ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                                for (PersistenceObject lovPO: faultedInLOVList) {
                                    String sourceAttribute = "";
                                    for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                                        AdfBCLov.AttributeMap lovAttributeMapItem = lov.getAttributeMap().get(sourceIndex);
                                        if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                                            sourceAttribute = lovAttributeMapItem.getSource(); 
                                        }

                                    }
                                    if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                                    {
                                        break;
                                    }
                                    String lovValue = lovPO.get(sourceAttribute).toString();
                                    
                                    try {
                                        // Boolean attributes compare both sides through
                                        // Utility.toBoolean, so different spellings of the same
                                        // truth value can match; other types use equals against
                                        // the row's string value, so newValue must be a String
                                        // with the same text.
                                        boolean match = "boolean".equalsIgnoreCase(attr.getType()) ?
                                                            (Utility.toBoolean(String.valueOf(newValue)) == Utility.toBoolean(lovValue)):
                                                            newValue.equals(lovValue);
                                        if (!isAttrMultiChoice && match) {
                                            // Found it, now get the appropriate lov description attribute and save into _lov attribute
                                            String displayAttribute = lov.getDisplayAttributes().getString(0);
                                            foundMatch = true;
                                            if(!fireRefresh)
                                                putXXX(field + "_lov", lovPO.get(displayAttribute));
                                            else
                                                putAttribute(field + "_lov", lovPO.get(displayAttribute));
                                        }
                                    } catch (Exception ex) {
                                        if (logger.isLoggable(Level.INFO)) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    
                                    String displayAttribute = lov.getDisplayAttributes().getString(0);
                                    lovSourceDisplayMap.put((String)lovPO.get(sourceAttribute),
                                                            (String)lovPO.get(displayAttribute));
                                    
                                }
                            }
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.warning("XXX: Exception while faulting in child LOVs");
                            }
                            if (logger.isLoggable(Level.WARNING)) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                //Process for create operation
                else {
                    // Get the raw value from the parsed JSON
                    Object faultedInLOVObject = get(lov.getChildRef());
                    // Only a list already held in this map is searched, since rows created on the
                    // device have no links to fetch through.
                    if (faultedInLOVObject instanceof ArrayList) {
                        ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                        for (PersistenceObject lovPO: faultedInLOVList) {
                            String sourceAttribute = "";
                            for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                                AdfBCLov.AttributeMap lovAttributeMapItem = lov.getAttributeMap().get(sourceIndex);
                                
                                if (lovAttributeMapItem.getSource()!= null && lovAttributeMapItem.getTarget() != null &&  lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                                    sourceAttribute = lovAttributeMapItem.getSource(); 
                                }
                                
                            }
                            
                            if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                            {
                                break;
                            }
                            String lovValue = lovPO.get(sourceAttribute).toString();
                            
                            if (!isAttrMultiChoice && newValue != null && newValue.equals(lovValue)) {
                                // Found it, now get the appropriate lov description attribute and save into _lov attribute
                                String displayAttribute = lov.getDisplayAttributes().getString(0);
                                foundMatch = true;
                                if(!fireRefresh)
                                    putXXX(field + "_lov", lovPO.get(displayAttribute));
                                else
                                    putAttribute(field + "_lov", lovPO.get(displayAttribute));
                            }
                            String displayAttribute = lov.getDisplayAttributes().getString(0);
                            lovSourceDisplayMap.put((String)lovPO.get(sourceAttribute),
                                                    (String)lovPO.get(displayAttribute));
                        }
                    }
                    
                }
                
            }
        }

        // Multi-choice values are comma-separated keys whose display texts are joined with ", ";
        // value "A,B" with map {A: Alpha, B: Beta} gives "Alpha, Beta". A match counts only when
        // every key was found.
        if (isAttrMultiChoice) {
            String valueString = newValue == null ? "" : newValue.toString();
            String lovValue = getMultiChoiceLOVString(valueString, ",", lovSourceDisplayMap);
            foundMatch = foundAllKeys(valueString, ",", lovSourceDisplayMap);
            if (!fireRefresh) {
                putXXX(field + "_lov", lovValue);
            } else {
                putAttribute(field + "_lov", lovValue);
            }
        }
        // Without a match the backend is queried for the display text; if that finds nothing, the
        // value that was queried, or an empty string for null, becomes the display text.
        if(!foundMatch)
        {
            // We didn't find a match.
            if (isAttributeMultiChoice(attr)) {
                // Multi-choice keys go to the query as URL-encoded values joined with "+OR+".
                String queryValue = getMultiChoiceQueryValue((String)newValue, ",");
                newValue = queryForLOVDispalyValue(attr, lov, field, queryValue);
            }
            else {
                newValue = queryForLOVDispalyValue(attr, lov, field, newValue);
            }

            if(!fireRefresh)
                putXXX(field + "_lov", newValue == null ? "":newValue);
            else
                putAttribute(field + "_lov", newValue == null ? "":newValue);
        }
    }


    /**
     *  Param: attr Attribute to check for multi-choice.
     */
    private boolean isAttributeMultiChoice(Attribute attr) {
        // Multi-choice is declared by the attribute property IsMultiselectPicklist set to Y in any
        // case; a missing property or properties object means single choice.
        String isAttrMultiChoice = null; /* Default is not MultiChoice */

        if (attr != null && attr.getProperties() != null) 
        {
            isAttrMultiChoice = (String) attr.getProperties().opt("IsMultiselectPicklist");   
        }
        return "Y".equalsIgnoreCase(isAttrMultiChoice);
    }


    /**
     * keyValue is set of delimiter separated keys. Returns true if every key
     * is found in the lookup map.
     */
    private boolean foundAllKeys(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
        // True when every key in keyValue appears in the lookup map; a null keyValue or map leaves
        // nothing to check and gives true.
        Set<String> missingKeys = getMissingLovKeys( keyValue,  delimiter,  lookupMap);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" foundAllKeys--- missingKeys :" + missingKeys);
        }
        return (missingKeys != null && missingKeys.size() == 0);
    }

    /**
     * keyValue is set of delimiter separated keys. Returns the keys that are
     * not found in the lookup map.
     */
    private Set<String> getMissingLovKeys(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
        // Returns the input keys minus the map's keys: "A,B,C" against keys {A, C} gives {B}. The
        // delimiter is a regular expression for String.split and the parts are not trimmed, so "A,
        // B" yields the key " B".
        if (keyValue == null || lookupMap == null)
            return new HashSet<String>(); /* Nothing to check */

        String[] keys = keyValue.split(delimiter);
        Set<String> lookupKeySet = new HashSet<String>(lookupMap.keySet());
        Set<String> inputKeySet = new HashSet<String>(Arrays.asList(keys));
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" getMissingLovKeys--- lookupKeySet :" + lookupKeySet);
            logger.info(" getMissingLovKeys--- inputKeySet before :" + inputKeySet);
        }
        inputKeySet.removeAll(lookupKeySet);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" getMissingLovKeys--- inputKeySet after :" + inputKeySet);
        }
        // inputKeySet now only has the keys that were not found in lookuMap
        return inputKeySet;
    }


    /**
     * Maps each key to its display text in input order, keeping duplicates; a key missing from the
     * map contributes the text "null", so "A,C" with only A known gives "Alpha, null".
     */
    private String getMultiChoiceLOVString(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
      if (keyValue == null) return null;
      String[] keys = keyValue.split(delimiter);

      List<String> values = new ArrayList<String>();

      for(String k : keys) {
        String v = lookupMap.get(k);
        values.add(v);
      }

      return values.stream().collect(Collectors.joining(", "));
    }


        
    /**
     * Splits on the delimiter, drops duplicate keys, URL-encodes each in UTF-8 and joins them with
     * "+OR+"; an encoding failure contributes an empty string. Because a HashSet holds the keys,
     * their order in the result is not fixed: "A B,C" gives "A+B+OR+C" or "C+OR+A+B".
     */
    private String getMultiChoiceQueryValue(String keyValue, String delimiter)
    {
        if (keyValue == null)
            return ""; /* Null, do nothing: but don't fail either. */

        /* Avoid duplicates */
        Set<String> queryKeys = new HashSet<String>(Arrays.asList(keyValue.split(delimiter)));
        /*
         * Convert key to URL encoded form.
         * This part is done before we attempt to query the
         * backend.
         */
        Function<String,String> f = new Function<String, String>() {
            public String apply(String k) {
                try {
                    return URLEncoder.encode(k, "UTF-8");
                } catch (Exception e) {
                    return "";
                }}};
        
        return queryKeys.stream().map(f).collect(Collectors.joining("+OR+"));
    }


    /**
     * Asks the backend for the LOV row whose source attribute equals newValue and returns its
     * first display attribute; null or empty input, a missing source mapping, no match or any
     * exception returns newValue unchanged. For multi-choice attributes the display values of all
     * returned rows are joined with ", ".
     */
    private Object queryForLOVDispalyValue(Attribute attr, AdfBCLov lov, String field, Object newValue)
    {
        if(attr == null || lov == null || newValue == null)
            return newValue; /* Null, do nothing: but don't fail either. */

        if (newValue instanceof String && ((String)newValue).length() == 0)
            return newValue; /* empty key: do nothing */

        try {
            String sourceAttribute = "";
            for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                AdfBCLov.AttributeMap lovAttributeMapItem = lov.getAttributeMap().get(sourceIndex);
                if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                    sourceAttribute = lovAttributeMapItem.getSource(); 
                }
                
            }

            if (sourceAttribute == null || sourceAttribute.length() == 0)
                return newValue; /* lov not found for this field, so no error. */

            // For a BusinessUnitId source the filter and row comparison use the name BUId, and a
            // Name display attribute is read as BUName.
            if ("BusinessUnitId".equalsIgnoreCase(sourceAttribute))
                sourceAttribute= "BUId";
            
            // The filter is source=value, URL-encoded for single choice, while multi-choice values
            // arrive already encoded from getMultiChoiceQueryValue; source Code and value "A B"
            // give "Code=A+B".
            Object faultedInLOVObject = populateLOVs(attr.getLov().getLovResourcePath(), null, attr.isNullable() && !attr.isMandatory(), 
                    sourceAttribute+"="+
                    (isAttributeMultiChoice(attr) ? newValue.toString() : URLEncoder.encode(newValue.toString(), "UTF-8")));
            
            if (faultedInLOVObject instanceof ArrayList) {
                ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                List<String> multiChoiceLOVList = new ArrayList<String>();
                for (PersistenceObject lovPO: faultedInLOVList) {
                    // Scanning stops at the first row lacking the source attribute.
                    if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                    {
                        break;
                    }
                    String lovValue = lovPO.get(sourceAttribute).toString();
                    
                    // Found it, now get the appropriate lov description attribute
                    String displayValue = lov.getDisplayAttributes().getString(0);
                    // Business unit lookups carry the name as BUName
                    if("BUId".equalsIgnoreCase(sourceAttribute) && "Name".equalsIgnoreCase(displayValue))
                    {
                        displayValue="BUName";
                    }
                    
                    if (!isAttributeMultiChoice(attr)) {
                        if (newValue != null && newValue.toString().equals(lovValue)) {
                            return lovPO.get(displayValue);
                        }
                    }
                    else
                    {
                        multiChoiceLOVList.add((String)lovPO.get(displayValue));
                    }
                }
                if (isAttributeMultiChoice(attr))
                {
                    return multiChoiceLOVList.stream().collect(Collectors.joining(", "));
                }
            }
        } catch (Exception e) {
            /* On failure, return the key. */
            return newValue;
        }
        /* If no match: return the newValue key. */
        return newValue;
    }


    /**
     * Builds an LOV URL from the resource path and fetches its rows. The first path element names
     * an LOV link of this definition; without lovLinks or that link the result is null. Each later
     * element i is reached through dependencies[n - i - 1], n being the path length: that
     * dependency's value selects a row of its own LOV, and the last segment of that row's self
     * href becomes the key. Example: path [Countries, States] with dependencies [CountryCode] set
     * to US, whose row href ends in /US, gives countriesHref + "/US/child/States".
     */
    private Object populateLOVs(ArrayList<AdfBCLov.LovResourcePath> lovResourcePath, String dependencies[], boolean isNullable, Object optionalQueryPart) {

        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)definition;
        
         Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
         if( lovLinks == null )
             return null;
        
        AdfBCLink lovLink = lovLinks.get(lovResourcePath.get(0).getResource());
         if(lovLink == null )
             return null;
        

        String href = lovLink.getHref();
        

        String url = href;

        // A one-element path, or no dependencies, takes the else branch and adds only the first
        // element's filter.
        if ((lovResourcePath.size() > 0) && (dependencies != null)) {
            for (int lovResourcePathIndex=1; lovResourcePathIndex < lovResourcePath.size(); lovResourcePathIndex++) {
                
                String dependentOn = dependencies[lovResourcePath.size() - lovResourcePathIndex -1];
                
                Object dependentOnValue = get(dependentOn);

                // When the dependency has no value, its own LOV list is read through get, which
                // may fetch it; the returned list is not used here.
                if (dependentOnValue == null)
                {
                    String dependentLOVField = dependencies[lovResourcePath.size() - lovResourcePathIndex - 1];
                    try {
                        get(definition.getAttribute(dependentLOVField).getLov().getChildRef());   
                    }
                    catch (Exception e) {
                        // dependent LOV data not present in get response
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("XXX: Exception processing dependent LOVs while faulting in");
                        }
                        if (logger.isLoggable(Level.WARNING)) {
                            e.printStackTrace();
                        }
                    }
                }
                // The raw dependency value is the default key; a matching row of the dependency's
                // LOV replaces it with the server's row id from that row's self href.
                dependentOnValue = getXXX(dependentOn);
                
                Attribute dependentOnAttribute= adfbcTypeDef.getAttribute(dependentOn);
                
                         
                if (dependentOnAttribute != null) {
                    ArrayList<PersistenceObject> dependentOnValuesCollection = (ArrayList<PersistenceObject>)get(dependentOnAttribute.getLov().getChildRef());
                    // If the key is still null, empty or "(none)" after the scan, an empty
                    // collection is returned without any request, since the dependent list cannot
                    // be chosen yet.
                    Object key = getXXX(dependencies[lovResourcePath.size() - lovResourcePathIndex - 1]);
                        
                    if (dependentOnValuesCollection != null) {
                        for (PersistenceObject dependentOnLOVPO: dependentOnValuesCollection)  {
                            String source = dependentOnAttribute.getLov().getAttributeMap().get(0).getSource();
                            if("BusinessUnitId".equalsIgnoreCase(source)) 
                            {
                                source = "BUId";
                            }
                            Object value = dependentOnLOVPO.getXXX(source) ;
                            try {
                                // Values are compared as strings; any failure, such as a row
                                // without a self link, keeps the key found so far.
                                if (String.valueOf(dependentOnValue).equals(String.valueOf(value))) {
                                    String dependentOnLOVPOHref = dependentOnLOVPO.getSelfLink().getHref();
                                    if (dependentOnLOVPOHref != null) {
                                        String[] parts = dependentOnLOVPOHref.split("/");
                                         // Last part, after final forward slash
                                        key = parts[parts.length - 1];
                                    }
                                }
                            } catch (Exception e) {
                                // We don't have the parent field. We will get something back but most likely unfiltered data
                            }
                        }
                    }

                    // If we don't have a key, that is usually the dependent attribute is still null, then return an
                    // empty list
                    if ((key == null) || ("".equals(key)) || ("(none)".equalsIgnoreCase(String.valueOf(key)))) {
                        // Just got a blank string back (or null), assume defaulted field not set
                        return new CollectionOfPersistenceObjects();
                    }


                    // Key K and resource States extend the URL by "/K/child/States"; the filter of
                    // the last path element closes it.
                    url += "/"+key+"/child/";
                    url += lovResourcePath.get(lovResourcePathIndex).getResource();
                    
                    if(lovResourcePathIndex == lovResourcePath.size()-1 && lovResourcePath.get(lovResourcePathIndex).getFilter() != null) {
                        url += lovResourcePath.get(lovResourcePathIndex).getFilter();
                    }
                }
            }
    
        } else {
            // When the channel type finder is the last URL segment, an extra query narrows it to
            // interactive channel types.
            if (lovResourcePath.get(0).getFilter() != null) {
                url += lovResourcePath.get(0).getFilter();
    
                String[] urlArray = url.split("/");
                String lastPartOfUrl = urlArray[urlArray.length - 1];
                if ("svcChannelTypeLookups?finder=IsActiveIsEnabledFinder".equals(lastPartOfUrl)) {
                    // Only interactive channel types.
                    url +="&q=InteractiveFlag=true";
                }
            }
        }
        
        // Append the optional query filter
        if ( null != optionalQueryPart ) {
            // The extra filter is added as q after "?" or "&", depending on whether the URL has a
            // query yet; a text that is empty or contains "null" anywhere is skipped.
            String queryPartStr = optionalQueryPart.toString();
            if ( null != queryPartStr &&  false == queryPartStr.isEmpty() && false == queryPartStr.contains("null")) {
                if (!url.contains("?")) {
                    url += "?q=" + queryPartStr;
                } else {
                    url += "&q=" + queryPartStr;
                }
            }
        }
        
        // Every LOV request asks for at most 500 rows.
        if (!url.contains("?")) {
            url += "?limit=500";
        } else {
            url += "&limit=500";
        }
        
        ModelStats.getInstance().startTransaction("Fault in lov "+url);
        // No child name is passed, so rows are built with this row's definition and raw JSON
        // members, led by a "(none)" row when isNullable.
        ArrayList<PersistenceObject> fakeArray  = getChildObjects(url, null, true, isNullable);
        ModelStats.getInstance().endTransaction();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Successfully faulted in lov "+url);
        }
        return fakeArray;
    }


    /**
     * Fetches the many-to-many rows of a child collection: the parent URL is the self href cut
     * before its "child" segment, so "E/Things/42/child/Notes/7" gives "E/Things/42", and UrlUtil
     * adds the child name and target resource. A null URL from UrlUtil gives null.
     */
    private JSONArray _populateChildWithTargetRelation(String childName, String targetResource) {
        int childIndex = getSelfLink().getHref().indexOf("child");

        String parentUrl = childIndex > 0 ? getSelfLink().getHref().substring(0, childIndex-1) : getSelfLink().getHref();

        String url = UrlUtil.getURIForChildWithTargetResource(parentUrl, childName, targetResource);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Successfully faulted in child with target relationship "+url);
        }
        
        if(url == null )
            return null;

        ModelStats.getInstance().startTransaction("Fault in child with target resource " + url);
        JSONArray fakeArray  = _getChildObjectWithTargetResource(url);
        ModelStats.getInstance().endTransaction();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("xxxx fake array in poourlate childget relation : "+fakeArray);
        }
        return fakeArray;
    }


    /**
     * Checks whether the attribute is one of this object's child fields in the
     * parent type definition.
     *
     * @param attributeName - the name of the attribute whose parent needs to be
     *                      checked
     * @return - true if attribute or if we cannot determine the parent shape;
     *          otherwise, false
     */
    protected boolean childAttributeInParentShape(String attributeName) {
        // Root rows accept every attribute. For a child, an attribute counts only when the
        // parent's child field list for this type names it exactly, case-sensitively; a type
        // without a list accepts none.
        if (parentTypeDefinition == null) {
            // This is the root object, so all the attributes are in its shape.
            return true;
        }

        String[] childFields = parentTypeDefinition.getChildFields().get(definition.getTypeName());
        if (childFields != null) {
            for (int i=0; i<childFields.length; i++) {
                if (childFields[i].equals(attributeName)) {
                    // Found it
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns on checkpoint recording in put_internal; only checkPoint assigns it, and always to
     * true.
     */
    private boolean checkPointFlag;


    /**
     * This populates the default values of the fields that are not set yet.
     * @param def definition in which to update the field
     */
    protected void populateDefaultValues(TypeDefinition def)
    {
        // Fills attributes that are still null with defaults for the current parent type; a
        // non-empty client default replaces the regular default, and attributes outside the
        // parent's child fields are skipped. Percent defaults are scaled like populated values but
        // truncated, so "0.125" becomes 12.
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
                
                
                
              // An empty string counts as set, so attributes whose JSON value was null get no
              // default.
              if (defValue != null && defValue.length() > 0 && super.get(attributeNames[i]) ==null && childAttributeInParentShape(attributeNames[i])==true )
                {                    
                    
                     String fType = a.getType();
                     JSONObject prop = a.getProperties();
                    if ("percent".equalsIgnoreCase(fType))
                     {                     
                        Double tempVal = new Double(defValue) * 100;
                        defValue = (new Long(tempVal.longValue())).toString();                    
                        
                     } 
                       
                   put_internal(attributeNames[i], defValue);
                 }
                else  
                {
                  // When the first rule does not apply, types with a grandchild override still get
                  // the parent-independent default for attributes that are still null.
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
        // Defaults belong to the baseline, so they do not make the row dirty.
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
        // For each LOV attribute whose first dependency is the changed key (case-insensitive),
        // rebuilds its LOV list and re-picks its value. Example: State depends on [Country];
        // setting Country refetches the State list and resets State through populateLOVAttributes
        // with hasValueChanged true. When the key was cleared the list becomes empty without a
        // request. Failures are logged per attribute and the loop goes on.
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
                            // Stored through put_internal, which keeps a list under a
                            // non-attribute key and fires a provider refresh for it; a null list
                            // from populateLOVs is not stored.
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
     * Fills LOV_MAPPINGS, which ties an LOV name to the attribute holding its key; every lookup
     * refills it, which only repeats the same two entries.
     */
    private static void initializeLOVMapping() {
        LOV_MAPPINGS.put("SalesMethod", "SalesMethodId");
        LOV_MAPPINGS.put("SalesStage", "SalesStageId");
    }

    /**
     * "SalesMethod" gives "SalesMethodId"; names without an entry give null.
     */
    private static String getLOVMapping(String key){
        initializeLOVMapping();        
        return LOV_MAPPINGS.get(key);    
    }

    /**
     * Reverse lookup returning the first LOV name mapped to value: "SalesStageId" gives
     * "SalesStage", other names null.
     */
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
     * Decides from the call stack whether a change came from the user. Frames are read from the
     * innermost outwards: a frame of the framework's Model class first means user input; a frame
     * of AdfmfJavaUtilities first means a programmatic change unless the very next frame, its
     * caller, is ListOfValuesBean. With neither class on the stack the change counts as user
     * input.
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

    
    /**
     * Runs the field change script only for user input; the event is an edit on this row, run for
     * the feature of this row's definition with a new BaseMobileDataControl. Handler errors are
     * logged; other exceptions reach put's caller.
     */
    private void raiseOnFieldValueChangeEvent(String key) {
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


    /**
     * Reads the feature's comma list of fields locked against script updates; a field named there
     * exactly is not updatable by scripts. A missing list, one equal to the feature id plus
     * "Detail", or any exception leaves the field updatable. Example: list "A,B" locks B but not
     * C.
     */
    public boolean isFieldUpatableInScript(String fieldName) {
        boolean isFieldUpatableInScript = true;
        AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) this.getTypeDefinition();
        String feature = Utility.getFeatureIdForTypeDef(adfbcDef);
        
        try
           {
               EventContext ctxt = new CXEventContextImpl();   
               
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
     * Public write path: stores through put_internal, then raises the field change script event
     * when scripts are enabled and a handler exists for this feature and key. putAll, remove and
     * internal code call put_internal directly and raise no script event.
     */
    @Override
    public Object put(String key, Object value)
    {
        Object retVal = put_internal(key, value);
        AdfBCTypeDefinition adfbcDef =
            (AdfBCTypeDefinition) this.getTypeDefinition();
        String featureId = Utility.getFeatureIdForTypeDef(adfbcDef);
        if (Utility.isScriptsEnabled() &&
            CXScriptConfigurationManager.getInstance().hasOnFieldValueChangeEventForType(featureId,key)) {
            raiseOnFieldValueChangeEvent(key);
        }
        return retVal;
    }

    
    /**
     * Stores one value and keeps derived state in step. Attribute keys are normalised, recorded
     * for dirty and checkpoint tracking and, after construction, announced and used to refresh LOV
     * display and dependent lists. Other keys accept only child collections, as JSON arrays or
     * ArrayLists; any other value for a non-attribute key is not stored and null is returned.
     */
    public Object put_internal(String key, Object value)
    {
        // "__transientData" lives in a field outside the map, so it never appears in payloads.
        if (key.equalsIgnoreCase("__transientData"))
        {
            setTransientData(value);
            return null;
        }
        Attribute dateAttribute = definition.getAttribute(key);
        // Date attributes given as timestamps with milliseconds and a zone are cut to their
        // calendar day "yyyy-MM-dd" in the device's default time zone, so a late-evening UTC time
        // can become the next day east of UTC. Values that do not parse, such as ones already in
        // day form, are kept and an info line is logged.
        if(value != null && dateAttribute != null) {
          if( "date".equals(dateAttribute.getType()) ){        
              try {
                              String v = value.toString();
                              String MAF_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
                              DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                              DateFormat mafDateFormat = new SimpleDateFormat(MAF_FORMAT);
                              value = dateFormat.format(mafDateFormat.parse(v));  
                                          
              } catch (Exception e){                  
                            logger.info("Date not of type yyyy-MM-dd'T'HH:mm:ss.SSSX");
              }
            }
          
        }
      
        // "(none)" clears an LOV or nullable attribute and "::NULL::" clears any key; the flag
        // makes calculateDependentLOVs empty dependent lists instead of fetching them.
        boolean isSetToNull = false;
        // "(none)" and "::NULL::" mark a cleared value
        
        if ( ("(none)".equals(value) && definition.getAttribute(key) != null
             && (definition.getAttribute(key).getLov() != null ||  definition.getAttribute(key).isNullable() ) )
              || (value != null && value.equals("::NULL::")))
        {
            isSetToNull = true;
        }
        if (definition.attributes.containsKey(key))
        {
            //capture the original value for updating the database
            if (originalValues != null && !originalValues.containsKey(key))
            {
                // Records the value before the first change, read through get so it is in the form
                // get returns; repeated changes keep that first entry.
                originalValues.put(key, this.get(key));
            }
            
            // setting the attribute value in the check point  
              if( checkPointFlag && !checkPointValues.containsKey(key) )  {
                  // After checkPoint, the raw value before the first later change is kept so
                  // resetToCheckPoint can restore it.
                  checkPointValues.put(key, super.get(key));
              } 

            
            //If initialization is not done, do not make the property change
            Object returnValue = null;
            if (isInitDone)
            {
                // A FileContents value shaped "$$...$$" on a picture attachment row is copied into
                // local storage and stored raw, without events or LOV refresh.
                if (value != null && value instanceof String &&
                    _storeLocallyIfPictureAttachment(key, (String) value))
                {
                    return super.put(key, value);
                }
                // The old value is read through get, so listeners get its converted form, and the
                // event fires once the map holds the new value.
                Object oldValue = this.get(key);
                returnValue = super.put(key, value);
                propertyChangeSupport.firePropertyChange(key, oldValue, value);

                // LOV display text is recomputed only when a "_lov" entry already exists for this
                // key, that is after the display was read once. Mapped keys use their LOV name, so
                // a change to SalesMethodId refreshes "SalesMethod_lov".
                Attribute attribute = definition.getAttribute( key );
                // LOV handling
                String lovKey = key;
                if (getInverseLOVMapping(key) != null)
                    lovKey = getInverseLOVMapping(key);
                String transientLOVField = lovKey + "_lov";

                if (attribute != null &&
                    attribute.getLov() != null && containsKey(transientLOVField))
                {
                    putLOV(attribute, persistenceObject, value, true,
                           (getInverseLOVMapping(key) != null ?
                            lovKey : null));
                }
            }
            else
            {
                returnValue = super.put(key, value);
            }
            if (isInitDone)
            {
                // Runs after the new value is stored, so dependent LOV URLs are built from it.
                calculateDependentLOVs(key, isSetToNull);
            }

            return returnValue;
        }
        
        // Non-attribute keys: an {"items": [...], "hasMore": b} object is unwrapped to its array
        // and b is kept; a hasMore that is not a boolean is ignored.
        boolean foundCollection = false;
        boolean hasMore = false;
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
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) definition;
            Map<String, AdfBCTypeDefinition> childTypes =
                adfbcDef.getChildTypes();
            
            // A child collection key turns each JSON object into a child row whose parent is this
            // row, so a child without links gets a self link under this row's href; entries that
            // are not objects are skipped.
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

                        PersistenceObject p =
                            new PersistenceObject(childType, jsonObject,
                                                  new ParentObject(this),
                                                  Boolean.valueOf(false));

                        fakeArray.add(p);
                    }

                }
                // Without a server hasMore flag, a page of 25 or more rows is taken to have more:
                // 25 rows give true, 24 give false.
                if (foundCollection)
                {
                    fakeArray.setHasMore(hasMore);
                }
                else
                {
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
                // Otherwise, in a child row whose parent declares a "target" property for this
                // type, the array holds many-to-many grandchildren. Each object gets a throwaway
                // definition treating every member as a String attribute, and the collection is
                // stored under this row's type name rather than under key, marked as having more
                // rows. Failures are logged and give null.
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
                            
                             fakeArray.setHasMore(true);
                            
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
                // Arrays for keys that are neither child collections nor many-to-many
                // grandchildren are not stored.
                return null;
            }
        } // value instanceof JSONArray

        // deposit the list in the map
        else if (value instanceof ArrayList) {
          // Lists, such as fetched LOV rows, are stored as given; a provider refresh for the key
          // and a flush let bound lists redraw.
          Object returnValue =super.put(key, value);
          providerChangeSupport.fireProviderRefresh(key);
          AdfmfJavaUtilities.flushDataChangeEvent();
          return returnValue;
          
        }

        return null;
    }


    /**
     * Need to listen to the underlying CollectionOfPersistenceObjects and notice any provider refreshes
     */
    protected ProviderChangeSupport providerChangeSupport =
        new ProviderChangeSupport(this);

    /**
     * Listeners get provider refreshes named after a collection key when a list is stored through
     * put_internal, when rows are added, rolled back or deleted, and when a background reload
     * finishes.
     */
    public void addProviderChangeListener(ProviderChangeListener l)
    {
        providerChangeSupport.addProviderChangeListener(l);
    }

    
    public void removeProviderChangeListener(ProviderChangeListener l)
    {
        providerChangeSupport.removeProviderChangeListener(l);
    }

    
    /**
     * Each entry goes through put_internal, so normalisation and tracking apply but no script
     * events fire; keys must be Strings.
     */
    @Override
    public void putAll(Map m)
    {
        Iterator it = m.keySet().iterator();
        while (it.hasNext())
        {
            String k = (String) it.next();
            put_internal(k, m.get(k));
        }
    }


    /**
     * Sets the attribute to null instead of removing the key, so keySet still lists it; for a
     * non-attribute key nothing changes. The result is the previous raw value for attributes and
     * null otherwise.
     */
    @Override
    public Object remove(Object key)
    {
        return put_internal((String) key, null);
    }


    /**
     * Debug text "[def=Type, [properties=k=v;...]]" built from raw map values, bypassing get.
     */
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
     * JSON-like text of raw values, each quoted through toString without escaping, such as
     * {"A":"1","B":"null"}; collections appear as their own toString, so the text is not meant to
     * be parsed.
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

    
    /**
     * Raw map write with no normalisation, tracking, events or LOV work; used for fetched data,
     * display values under "_lov" keys and other values that are not user changes.
     */
    public void putXXX(String key, Object value)
    {
        super.put(key, value);
    }

    
    /**
     * Raw map write that still fires a property change; the old value is read through get, which
     * may fetch data.
     */
    protected void putAttribute(String key, Object value)
    {
        Object oldValue = get(key);
        super.put(key, value);
        propertyChangeSupport.firePropertyChange(key, oldValue, value);
    }

  
 
  /**
   * Runs fetchAdditionalChildObjects on its own thread for the URL and child name captured at
   * creation; failures are only logged.
   */
  class ChildAdditionalRowsFetchThread implements Runnable {
    String url;
    Object childName;

    public ChildAdditionalRowsFetchThread(final String url, final Object childName) {
      this.url = url;
      this.childName = childName;
    }

    @Override
    public void run() {
      try {
          fetchAdditionalChildObjects(url, childName);
      } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("Something went wrong while doing a background fetch for additional rows");
        if (logger.isLoggable(Level.WARNING))
          logger.warning(e.toString());
      }
    }
  }

  /**
   * Public text of the last cache time; get and entrySet expose it under "__lastCachedDateTime"
   * although it is not in the map.
   */
  public String __lastCachedDateTime;



  /**
   * Reads a value, loading it on first use when it is missing. Order: pseudo keys, the stored
   * value, "Child__Field" projections, "compositeKey:" joins, "_lov" display values, LOV lists,
   * child collections of new rows, attachments and children through links or the self link, then
   * conversion of found values and the offline "_prefetchedURL" fallback. Any exception gives
   * null.
   */
  @Override
  public Object get(Object key) {
    try {
      // "key" and "rowKey" return the row key, not map entries.
      if ("key".equals(key) || "rowKey".equals(key)) {
        return getKey();
      }
      String strKey;
      String[] attributeSet;
      Map<String, Attribute> attributes;
      Object result;
      // A null or empty key gives null; a key that is not a String fails the cast and ends in the
      // catch, also giving null.
      if (key == null || "".equals((String)key)) {
        return null;
      }      
      strKey = (String)key;
      
      if (strKey.equalsIgnoreCase("__lastCachedDateTime")) {
        return __lastCachedDateTime;
      }

      if (strKey.equalsIgnoreCase("__transientData")) {
        return getTransientData();
      }
      
      if (strKey.equalsIgnoreCase("__objectId")) {
        return getObjectId();
      }

      // Returned as the text "true" or "false".
      if (strKey.equalsIgnoreCase("__local")) {
        try {
          return String.valueOf(isLocal());
        } catch (Exception e) {
          return false;
        }
      }

      result = getXXX(key);
      // A "Child__Field" key with no stored value is first tried as a many-to-many grandchild
      // field.
      if (result == null && strKey.contains("__") && !strKey.startsWith("__")) {
        logger.info("xxx trying to handle MM");
       result = handleMMRelationship(key);
      }
      // Otherwise, when Child is a child type, the value is Field of the first child row, fetching
      // the collection if needed, and it is cached under the full key, as "" when null.
      // "Notes__Title" gives the first note's Title; an empty collection gives null.
      if (result == null && strKey.contains("__") && !strKey.startsWith("__")) {
        String[] parts = strKey.split("__");
        String childCollectionName = parts[0];
        boolean hasChildType = false;
        
        if (definition instanceof AdfBCTypeDefinition) {
          AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)definition;        
          Map<String, AdfBCTypeDefinition> childTypes = adfbcTypeDef.getChildTypes();
          
          if (childTypes != null && childTypes.containsKey(childCollectionName)) {
            hasChildType = true;
          }
        }
        if (hasChildType) {
          Object obj = get(childCollectionName);
          
          if (obj instanceof ArrayList) {
            ArrayList children = (ArrayList)obj;
            
            if (children.size() > 0) {
              PersistenceObject child = (PersistenceObject)children.get(0);
              if (child.get(parts[1]) == null ){
                super.put(strKey, "");
              } else {
                super.put(strKey, child.get(parts[1]));
              }
              return child.get(parts[1]);              
            } else {
              return null;
            }
          } else return (null);
        }
      }

      // "compositeKey:A:B" joins the raw values of A and B with ":", so A=1 and B=x give "1:x"; a
      // missing part contributes "null".
      if (result == null && strKey.startsWith("compositeKey:")) {
        String[] tokens = strKey.split(":");
        String retVal = "";

        for (int i = 1; i < tokens.length; i++) {
          if (i > 1) {
            retVal = retVal + ":";
          }
          retVal = retVal + super.get(tokens[i]);
        }

        return (retVal);
      }

      if (result == null) {
        // A "_lov" key drops its last four characters, maps the name through LOV_MAPPINGS, and
        // computes the display value with putLOV from the raw JSON value or, failing that, the
        // stored one; the stored display entry is then returned.
        if (strKey.contains("_lov")) {
          String realLOVAttribute = strKey.substring(0, strKey.length() - 4);
          if (getLOVMapping(realLOVAttribute) != null) {
            realLOVAttribute = getLOVMapping(realLOVAttribute);
          }
          if (null != persistenceObject && null != realLOVAttribute && !persistenceObject.isNull(realLOVAttribute)) {
            putLOV(definition.getAttribute(realLOVAttribute), persistenceObject, persistenceObject.get(realLOVAttribute),
                   false, getLOVMapping(realLOVAttribute) != null ? realLOVAttribute
                                                                  : null);
          } else if (super.get(realLOVAttribute) != null) {
            putLOV(definition.getAttribute(realLOVAttribute), persistenceObject, super.get(realLOVAttribute),
                   false,
                   getLOVMapping(realLOVAttribute) !=
                   null ? realLOVAttribute : null);
          }
          return (super.get(strKey));
        }

        attributes = definition.getAttributes();
        attributeSet = definition.getAttributeNames();

        // Reading an LOV child reference fetches that LOV. Dependencies come from
        // CascadingParentChoiceList, else the attribute's dependency array, else its
        // comma-separated Dependencies property.
        for (String theAttributeName : attributeSet) {
          Attribute theAttribute = attributes.get(theAttributeName);

          if (theAttribute.getLov() != null) {
            AdfBCLov theLov = theAttribute.getLov();

            if (key.equals(theLov.getChildRef())) {
              if (theLov.getLovResourcePath() != null) {
                String[] dependencies = (String[])null;

                if (theAttribute.getProperties() != null &&
                    theAttribute.getProperties().has("CascadingParentChoiceList") &&
                    theAttribute.getProperties().getString("CascadingParentChoiceList") != null) {
                  dependencies =
                    Utility.getCascadingParentChoiceList(theAttribute, attributes);
                } else {
                  if (theAttribute.getDependencies() != null) {
                    JSONArray depArray = theAttribute.getDependencies();

                    dependencies = new String[depArray.length()];

                    for (int i = 0; i < depArray.length(); i++) {
                      dependencies[i] = depArray.getString(i);
                    }
                  } else if (theAttribute.getProperties() != null &&
                             theAttribute.getProperties().has("Dependencies") &&
                             theAttribute.getProperties().getString("Dependencies") != null) {
                    dependencies =
                        theAttribute.getProperties().getString("Dependencies").split(",");
                  }
                }

                Object lovData =
                  this.populateLOVs(theLov.getLovResourcePath(), dependencies,
                                    theAttribute.isNullable() && !theAttribute.isMandatory(),
                                    null);

                putXXX((String)key, lovData); // write in the original key - otherwise we will re-fetch it next time.
                Object theAttributeValueOld = super.get(theAttributeName);
                // The attribute's value is re-picked without the change flag, so an existing value
                // stays unless it is not in the new list, and one change event reports the
                // outcome.
                this.populateLOVAttributes(theAttributeName, lovData, false);
                propertyChangeSupport.firePropertyChange(theAttributeName,
                                                         theAttributeValueOld,
                                                         super.get(theAttributeName));

                return lovData;
              } else {
                if (logger.isLoggable(Level.WARNING)) {
                  logger.warning("XXXXX Something went wrong trying to figure out the lov url");
                }
              }
            }
          }
        }

        // A new row without links cannot fetch children, so reading a child collection creates an
        // empty list in the map and returns it.
        if (this.links == null && this.isNewObject()) {
          if (definition instanceof AdfBCTypeDefinition) {
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
            Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();

            if (childTypes != null) {
              AdfBCTypeDefinition childType = childTypes.get(key);

              if (childType != null) {
                if (logger.isLoggable(Level.FINE)) {
                  logger.fine("XXXXX get() trying to create new row for child " +
                              key);
                }

                ArrayList<PersistenceObject> fakeArray =
                  new ArrayList<PersistenceObject>();

                putXXX((String)key, fakeArray);

                return super.get(key);
              }
            }
          }
        } else {
          // Rows with a local key skip this whole fetch section.
          if (!local) {
            if (this.links != null) {
              for (int i = 0; i < this.links.length(); i++) {
                JSONObject item = this.links.getJSONObject(i);
                AdfBCLink link = new AdfBCLink(item);
              // A self link whose name contains "attachment" marks an attachment row: the key,
              // stripped of a "_prefetchedURL" suffix, names an enclosure under that link.
              if (link.getName().toLowerCase().contains("attachment") &&
                  "self".equalsIgnoreCase(link.getRelationship())) { 
                  // really want to check for prefetch content key
                  key = strKey.contains("_prefetchedURL")?strKey.substring(0, strKey.indexOf("_prefetchedURL")):key;
                  // nothing to fault in without a key
                  if ((key == null) || "".equals(key)) {
                    continue;
                  }
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX Faulting in enclosure for key " + key);
                  }
                  // Self href H and key FileContents give "H/enclosure/FileContents"; the offline
                  // cache is searched for that URL.
                  String url = link.getHref() + "/enclosure/" + key;
                  String filePath = "";
                  OfflineCache cache = new OfflineCache();
                  UrlDescrip existingUrlDescrip = cache.findUrl(url);
                  /*check if url already exists in urllocator table*/
                  if(existingUrlDescrip.getUrl()!=null){
                     // A cached URL read through a "_prefetchedURL" key gives the cache's file
                     // URL, cached under the full key.
                     if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                      key = strKey; //use this key instead                     
                      String attachmentIdentifier =
                        Utility.generateAttachmentId(url);
                      filePath =
                          cache.getAttachmentFileURL(attachmentIdentifier);
                      if (logger.isLoggable(Level.INFO)) {
                        logger.info("TRC : Reconstructed Key :" + key +
                                    " : attachmentIdentifier " +
                                    attachmentIdentifier + " filePath =" +
                                    filePath);
                      }
                     
                     } else {
                     // For FileContents online, a missing file path starts a download: picture
                     // attachments load in the background and "" is returned now, others download
                     // before returning. An existing picture file older than one minute (60 * 1000
                     // ms) is refreshed in the background and the old path returned meanwhile.
                     AttachmentDescrip attachmentDescrip =
                       cache.getAttachment(existingUrlDescrip.getId());
                     filePath = attachmentDescrip.getFilePath();
                       /* Handling Picture Attachments by downloading the latest one in background and return the existing url*/
                       if (!Utility.isOffline() && attributes.containsKey(key)) {
                         Attribute attrDef = attributes.get(key);
                         if ("attachment".equals(attrDef.getType()) &&
                         "FileContents".equalsIgnoreCase(strKey)) {                
                          String attachmentIdentifier =
                           Utility.generateAttachmentId(url); 
                         if(filePath == null ||
                             "".equals(filePath)) { 
                           filePath =
                             this._getFilePath(attachmentIdentifier);              
                          if("pictureattachment".equalsIgnoreCase(link.getName())) {
                          downloadAttachmentInBG(existingUrlDescrip.getId(),
                                                              url,
                                                              filePath, strKey,
                                                              attachmentIdentifier,
                                                              true);
                             return "";
                          }else {                          
                             //prefetch thumbnail
                              this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                           this.downloadAttachmentStream(url,filePath),
                                                           attachmentIdentifier);
                              putXXX(strKey, filePath);
                             return filePath;
                          }                  
                         }else {
                          if("pictureattachment".equalsIgnoreCase(link.getName()) &&
                            attachmentDescrip.getTimestamp()>0 &&
                             new Date().getTime()-attachmentDescrip.getTimestamp()>(60*1000)){                     
                             String newFilePath = this._getFilePath(attachmentIdentifier);                        
                             downloadAttachmentInBG(existingUrlDescrip.getId(),
                                                           url,
                                                           newFilePath,
                                                           strKey,
                                                           attachmentIdentifier,
                                                           true);
                             return filePath; //return the old filePath for now
                          }
                        } 
                       } 
                      
                    }
                   
                  }
                  // A non-empty path is cached so the next read returns it without the cache
                  // lookup.
                  if(filePath!=null && !"".equals(filePath)){
                     putXXX((String)key, filePath);
                  }
                  return  filePath; 
                  }
                    
                  // Not cached and online: a "_prefetchedURL" key uses the cache's file URL,
                  // falling back to the decoded offline copy named by FileName; FileContents of an
                  // attachment attribute downloads as above. Offline with nothing cached, the
                  // empty path is returned.
                  if (!Utility.isOffline()) {                    
                     filePath = null;
                     if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                      key = strKey; //use this key instead
                      String attachmentIdentifier =
                        Utility.generateAttachmentId(url);
                     filePath =
                      cache.getAttachmentFileURL(attachmentIdentifier);
                     if (null == filePath || filePath.isEmpty()) { 
                         String mFileName = (String)super.get("FileName");
                         String mFileNameForDecodeImage = Utility.retreiveOfflineDecodeAttachment(mFileName);
                         // fall back to the offline copy named by FileName
                         if (null != mFileNameForDecodeImage) {
                           filePath = mFileNameForDecodeImage;
                         }
                     } 
                     if (logger.isLoggable(Level.INFO)) {
                       logger.info("TRC : Reconstructed Key -:" + key +
                                   " : attachmentIdentifier " +
                                   attachmentIdentifier + " filePath =" +
                                   filePath);
                     }
                   } else if (attributes.containsKey(key)) {                                
                        Attribute attrDef = attributes.get(key);
                        if ("attachment".equals(attrDef.getType()) &&
                          "FileContents".equalsIgnoreCase(strKey)) {                
                         String attachmentIdentifier =
                           Utility.generateAttachmentId(url);
                         if (filePath == null ||
                             "".equals(filePath)) {
                            filePath =
                            this._getFilePath(attachmentIdentifier);              
                         } 
                         if ("pictureattachment".equalsIgnoreCase(link.getName())) {
                         downloadAttachmentInBG(this._storeUrlLocally(url),
                                              url, filePath, (String)key,
                                              attachmentIdentifier, true);
                         return "";
                        }else{
                         this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                      this.downloadAttachmentStream(url,
                                                                                    filePath),
                                                      attachmentIdentifier);
                        putXXX(strKey, filePath);
                        return filePath;
                       }
                     }
                   }
                 if(filePath!=null && !"".equals(filePath)){
                   putXXX((String)key, filePath);                   
                 }
                return filePath;
               }
              
                }
                else {
                // Any other link leads here: key is looked up as an LOV link name, then a child
                // type, then an attachment attribute, giving the "/lov/", "/child/" or
                // "/enclosure/" suffix under the self href. When none applies the loop moves on to
                // the next link.
                AdfBCTypeDefinition adfbcTypeDef =
                  (AdfBCTypeDefinition)this.definition;
                Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
                Map<String, AdfBCTypeDefinition> childDefinitions =
                  adfbcTypeDef.getChildTypes();
                String collectionType = "";
                String kind = "";
                String rel = "";
                if (lovLinks != null && lovLinks.containsKey(key)) {
                  collectionType = "/lov/";
                  kind = "collection";
                  rel = "lov";
                } else {
                  if (childDefinitions != null &&
                      childDefinitions.containsKey(key)) {
                    collectionType = "/child/";
                    kind = "collection";
                    rel = "child";
                  } else {
                      /*
                       * enclosure added by body - we need to fault it in using the enclosure.
                       */
                    Attribute attribute =
                      adfbcTypeDef.getAttribute(key.toString());
                    if (attribute != null &&
                        "attachment".equalsIgnoreCase(attribute.getType())) {
                      collectionType = "/enclosure/";
                      kind = "other";
                      rel = "enclosure";
                    }
                  }
                }

                ModelStats.getInstance().startTransaction("Fault in child " +
                                                          key);
                try {
                  if (collectionType.length() > 0) {
                    item =
                        new JSONObject("{\n    \"rel\" : \"" + rel + "\",\n" +
                                        "    \"href\" : \"" + selfLink.getHref() + collectionType + key + "\",\n" + 
                                        "    \"name\" : \"" + key + "\",\n" +
                                        "    \"kind\" : \"" + kind + "\"\n" +
                                        "  }");
                    link = new AdfBCLink(item);
                    String url = link.getHref();

                    // Attribute keys return the enclosure text for attachment types and "" for
                    // other types; an existing map entry, even a null one, makes it return null
                    // without a request.
                    if (attributes.containsKey(key)) {
                      Attribute attrDef = attributes.get(key);

                      if ("attachment".equals(attrDef.getType())) {
                        if (logger.isLoggable(Level.INFO)) {
                          logger.info("XXX2 Faulting in enclosure for key " +
                                      key);
                        }

                        if (this.containsKey(key.toString())) {
                          // shouldn't get here, but if does, we can't overwrite an existing value with an empty string.
                          return null; // don't override existing value in this case.
                        }
                        String enclosureText =
                          fetchEnclosureAsString(url);
                        putXXX((String)key, enclosureText);
                        return (enclosureText);
                      } else {
                        if (logger.isLoggable(Level.WARNING)) {
                          logger.warning("XXX Attempting to fault in an unknown type.... Return empty string... key is " +
                                         key + " type is " +
                                         attrDef.getType());
                        }

                        return ("");
                      }
                    }

                    AdfBCTypeDefinition lovTypeDef =
                      (AdfBCTypeDefinition)definition;
                    // LOV and child collections are fetched as rows of the child type named by key
                    // and cached under key.
                    boolean isLOV = "lov".equalsIgnoreCase(link.getRelationship());
                    ArrayList<PersistenceObject> fakeArray =
                      this.getChildObjects(url, key, isLOV, false);
                    ModelStats.getInstance().endTransaction();

                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX Successfully faulted in key " + key);
                    }

                    putXXX((String)key, fakeArray);

                    return fakeArray;
                  }

                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX Exception when faulting in " + key +
                                   ": " + e.toString());
                  }
                }
                }
              }
            } else if (!isNewObject() && this.selfLink != null) {
              // Without links, an existing row with a self link builds the link itself:
              // FileContents keys point to "/child/Attachment", anything else to "/child/" plus
              // the key.
              boolean isAttachment = strKey.contains("FileContents");
              String linkURL =
                this.selfLink.getHref() + (isAttachment ? "/child/Attachment" : ("/child/" + key));
              JSONObject item =
                new JSONObject("{\n    \"rel\" : \"" + (isAttachment ? "self" : "child") + "\",\n    \"href\" : \"" +
                               linkURL +
                               "\",\n    \"name\" : \"" + (isAttachment ? "attachment" : key) + "\",\n" +
                               "    \"kind\" : \"item\"\n  }");
              AdfBCLink link = new AdfBCLink(item);
              if ((link.getName().toLowerCase()).contains("attachment") &&
                "self".equalsIgnoreCase(link.getRelationship())) { 
                // really want to check for prefetch content key
                key = strKey.contains("_prefetchedURL")?strKey.substring(0, strKey.indexOf("_prefetchedURL")):key;
                if (logger.isLoggable(Level.INFO)) {
                  logger.info("XXX3 Faulting in enclosure for key " + key);
                }
                // Self href H and key FileContents give
                // "H/child/Attachment/enclosure/FileContents". A cached entry returns its stored
                // path; online, a prefetch key returns the cache's file URL, otherwise the file
                // downloads before its path is returned.
                String url = link.getHref() + "/enclosure/" + key;
                String filePath = ""; 
                String attachmentIdentifier =
                  Utility.generateAttachmentId(url);
                OfflineCache cache = new OfflineCache();
                UrlDescrip existingUrlDescrip = cache.findUrl(url);
                if(existingUrlDescrip.getUrl()!=null){
                   if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                    key = strKey; //use this key instead
                    filePath = 
                             cache.getAttachmentFileURL(attachmentIdentifier);
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("TRC : Reconstructed Key. :" + key +
                                  " : attachmentIdentifier " +
                                  attachmentIdentifier + " filePath =" +
                                  filePath);
                    }                 
                  } else {
                  AttachmentDescrip attachmentDescrip =
                    cache.getAttachment(existingUrlDescrip.getId());
                  filePath = attachmentDescrip.getFilePath();
                 }
                 putXXX((String)key, filePath); 
                 return filePath;              
                } 
                if (!Utility.isOffline()) {
                 if (strKey.contains("_prefetchedURL")) { // create a new key - use its url
                       key = strKey; //use this key instead
                       filePath =
                               cache.getAttachmentFileURL(attachmentIdentifier);
                   if (logger.isLoggable(Level.INFO)) {
                     logger.info("TRC : Reconstructed Key. -:" + key +
                                 " : attachmentIdentifier " +
                                 attachmentIdentifier + " filePath =" +
                                 filePath);
                   }                 
                 } else {
                   logger.info("/nxxx Store attachment locally: " + url +
                               ", to: " + filePath);
                   filePath = _getFilePath(attachmentIdentifier);
                   this._storeAttachmentLocally(this._storeUrlLocally(url),
                                                this.downloadAttachmentStream(url,
                                                                              filePath),
                                                attachmentIdentifier);
                 }
                  putXXX((String)key, filePath);                  
                  return filePath;
                }
              } else if (key.equals(link.getName())) {
                // Non-attachment keys match the link name built from them; attribute keys then
                // behave as in the links branch, and child types are fetched and cached under key.
                ModelStats.getInstance().startTransaction("Fault in child " +
                                                          key);
                try {
                  String url = link.getHref();

                  if (attributes.containsKey(key)) {
                    Attribute attrDef = attributes.get(key);

                    if ("attachment".equals(attrDef.getType())) {
                      if (logger.isLoggable(Level.INFO)) {
                        logger.info("XXX4 Faulting in enclosure for key " +
                                    key);
                      }

                      if (this.containsKey(key.toString())) {
                        // shouldn't get here, but if does, we can't overwrite an existing value with an empty string.
	                        return null; // don't override existing value in this case.
                      }

                      String enclosureText =
                        fetchEnclosureAsString(url);
                      putXXX((String)key, enclosureText);

                      return (enclosureText);
                    } else {
                      if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("XXX2 Attempting to fault in an unknown type.... Return empty string... key is " +
                                       key + " type is " +
                                       attrDef.getType());
                      }

                      return ("");
                    }
                  }

                  AdfBCTypeDefinition def =
                    (AdfBCTypeDefinition)definition;

                  if (def.getChildTypes() != null &&
                      def.getChildTypes().containsKey(key)) {
                    boolean isLOV =
                      "lov".equalsIgnoreCase(link.getRelationship());
                    ArrayList<PersistenceObject> fakeArray =
                      this.getChildObjects(url, key, isLOV, false);
                    ModelStats.getInstance().endTransaction();

                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX5 Successfully faulted in key " + key);
                    }

                    putXXX((String)key, (Object)fakeArray);

                    return (Object)fakeArray;
                  }
                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX2 Exception when faulting in " + key +
                                   ": " + e.toString());
                  }
                }
              }
            }

            // Falling through leaves result null, so the prefetch fallback at the end decides the
            // value.
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("XXX Did not find child link for " + key);
            }
          }
        }
      }

      // Found values are post-processed: collections flagged hasMore start a background fetch for
      // more rows, the text "null" becomes "", and string, date and attachment attributes are
      // converted for display.
      if (result != null) {
        if (result instanceof CollectionOfPersistenceObjects) {
          CollectionOfPersistenceObjects collection =
            (CollectionOfPersistenceObjects)result;
          // Clearing hasMore first means one read triggers the fetch; later reads return the rows
          // as they are until the background thread replaces the collection. LOV collections are
          // excluded and the 15-second per-URL limit applies.
          if(collection.isHasMore() && this.links != null) {

            String url = this.selfLink.getHref() + "/child/" + key;
            AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)this.definition;
            Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
            //No need to trigger background fetch process when we are trying to get more lov links
            if (lovLinks != null && !lovLinks.containsKey(key) && url != null) {
              ModelStats.getInstance().startTransaction("Fault in child additional rows" +
                                                        key);
                try {
                  collection.setHasMore(false);
                  if (!childBackgroundFetchTimes.containsKey(url) || new Date().getTime() - childBackgroundFetchTimes.get(url).longValue() > 15000) {
                    Thread childAdditionalRowsFetchTherad = new Thread(new ChildAdditionalRowsFetchThread(url, key));
                    childAdditionalRowsFetchTherad.start();
                    childBackgroundFetchTimes.put(url, Long.valueOf(new Date().getTime()));
                  }
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX Successfully faulted in additional rows for " + key);
                  }
                  return result;
                } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXX Exception when faulting in " + key + ": " + e.toString());
                  }
                  return result;
                }

            }
          }
          return result;
        } else if (result instanceof ArrayList) {
          return result;
        } else if ("null".equals(result.toString())) {
          super.put(strKey, "");
          return "";
        } 
        else {
          if (definition.attributes.containsKey(strKey) && result != null && result instanceof String) {
                String attributeType = this.definition.getAttribute(strKey).getType();
                if (attributeType != null) {
                    if ("string".equals(attributeType)) {
                        // Undoes the escaping of handleMultiLineString: a doubled backslash
                        // becomes one, and the two-character sequences backslash-n and backslash-r
                        // become real line breaks; stored a, backslash, n, b reads as "a", a line
                        // break, "b".
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\\\"), Matcher.quoteReplacement("\\"));
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\n"), Matcher.quoteReplacement("\n"));
                        result =
                                ((String)result).replaceAll(Matcher.quoteReplacement("\\r"), Matcher.quoteReplacement("\r"));
                    } else if ("date".equals(attributeType)) {
                        // A stored day "yyyy-MM-dd" is read as local midnight and returned with
                        // the local offset, the day followed by T00:00:00+02:00 in a UTC+2 zone;
                        // an empty value is returned as it is, and an unparseable one becomes the
                        // current time.
                        DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");                        
                        result = result.toString().isEmpty() ? result : dateTimeFormat.format(_convertDateToLocalTimeZone(result)); //convert to the local time zone
                    } else if ("attachment".equals(attributeType)) {
                        String fileContentURL = result.toString();
                        // Values marked "$$...$$" are offline attachments and return their decoded
                        // local path.
                        if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
                            return Utility.decodeOfflineAttachment(fileContentURL);
                        }
                    }
                }
            }
          // Every other stored value is returned as a String, except bytes (a note's text), which stay bytes.
          return result instanceof byte[] ? result : result.toString();
        }
      }

      // With no value found, only keys containing "_prefetchedURL" on write-enabled devices go
      // further; everything else gives null.
      if (!Utility.isWriteEnabled() || !strKey.contains("_prefetchedURL")) {
        return null;
      }
      // offline: resolve the prefetched url from the stored attachment value
      strKey = strKey.substring(0, strKey.indexOf("_prefetchedURL"));
      // The base attribute's "$$...$$" value gives its decoded path and any other String gives
      // null; without a String value, the decoded offline copy named by FileName is used.
      result = super.get(strKey);
      if (result != null && result instanceof String) {
        String fileContentURL = result.toString();
        if (fileContentURL.startsWith("$$") && fileContentURL.endsWith("$$")) {
          result = Utility.decodeOfflineAttachment(fileContentURL);
          if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Offline _prefetchedURL key : " + strKey + " value : " + result);
          }
          return result;
        }
        return null;
      }
      String mFileName = (String)super.get("FileName");
      String mFileNameForDecodeImage = Utility.retreiveOfflineDecodeAttachment(mFileName);
      if (null == mFileNameForDecodeImage) {
        return null;
      }
      return mFileNameForDecodeImage;
    } catch (Exception e) { // returns null
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
      return null;
    }
  }


    /**
     * Reads an attribute directly from the map, bypassing get().
     */
    public Object getXXX(Object key) {
        // Raw map read without pseudo keys, fetching or conversion, so values keep their stored
        // types.
        return super.get(key);
    }



    private String downloadAttachmentStream(String url,
                                            String filePath) {
       // Uses this row's connection settings.
       return downloadAttachmentStream(this.definition, url, filePath);
    }

    
    
    /**
     * Downloads url into filePath and returns filePath, or null when the download fails or demo
     * mode is on. The request asks for no content encoding so the stored bytes are the file
     * itself.
     */
    public static String downloadAttachmentStream(TypeDefinition definition, String url,
                                            String filePath) {
        try {
            RestServiceAdapterFactory factory =
                RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter =
                factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            String connectionName = definition.getConnectionName();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Faulting enclosure connection name is " +
                            connectionName);
            }
            if (connectionName != null && connectionName.length() > 0) {
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            url = Utility.rewriteURLForDebug(url);
            Map<String, ?> httpHeadersValue = new HashMap<String, String>();
            if (Utility.isDemoMode()) {
                return null;
            }
            
            HttpConnection conn =
                restServiceAdapter.getHttpConnection("GET",
                                                     url, httpHeadersValue);
            conn.setRequestProperty("Accept-Encoding",
                                    "identity");
            // Download goes to a sibling temp file named with the current millis, then is moved
            // over filePath, so a reader of filePath never sees a half-written file. If the copy
            // fails, the exception is logged and null is returned.
            String tempFilePath = filePath + System.currentTimeMillis();
            try (FileOutputStream fos = new FileOutputStream(tempFilePath)) {
                try (InputStream is = conn.openDataInputStream()) {
                    // Copies in 4096-byte blocks until read returns -1, then flushes before the
                    // move.
                    int length = 4096 * 1;
                    int count;
                    byte[] byteArray = new byte[length];
                    while (true) {
                        count = is.read(byteArray);
                        if (count == -1) {
                            break;
                        }
                        fos.write(byteArray, 0, count);
                    }
                    fos.flush();
                    Files.move(Paths.get(tempFilePath), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning(e.toString());
                }
                return null;
            }
            return filePath;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(e.toString());
            }
            return null;
        }
    }



    /**
     * True when s contains a comma, semicolon, colon or space, as in "A B" or "A,B"; false for
     * null or "AB". Such values count as several keys and are not reset against an LOV list.
     */
    private boolean isMultiValuedString(String s) {
            if(s != null)
                if(s.indexOf(',') >= 0 || s.indexOf(';') >= 0 || s.indexOf(':') >= 0 || s.indexOf(' ') >= 0)
                    return true;
        return false;
    }

    
    /**
     * Picks the row with the smallest DisplaySequence, keeping the earlier row on ties; sequences
     * 3, 1, 2 give the row with 1. A first row without a sequence returns the first row, a later
     * row without one returns the lowest so far, and a non-Integer sequence returns the row where
     * it occurred. The list must not be empty, because its first element is read before any check.
     */
    private PersistenceObject lowestValueInList(String lovName, ArrayList lovDataList) {

        PersistenceObject po;
        PersistenceObject lowestLovPo = (PersistenceObject)lovDataList.get(0);
        Integer displaySequence;
        try {
            Integer lowestDisplaySequence = null;
            if (lovDataList != null && !lovDataList.isEmpty()) {

                Iterator lovDataListIterator = lovDataList.iterator();

                while (lovDataListIterator.hasNext()) {
                    final Object obj =
                        (PersistenceObject)lovDataListIterator.next();
                    po = (PersistenceObject)obj;
                    try {
                        displaySequence = (Integer)po.getXXX("DisplaySequence");
                        if(displaySequence == null)
                            return lowestLovPo;
                        if(lowestDisplaySequence == null) {
                            lowestDisplaySequence = displaySequence;
                            continue;
                        }
                        int i = displaySequence.compareTo(lowestDisplaySequence);
                        if(i < 0) {
                            lowestDisplaySequence = displaySequence;
                            lowestLovPo = po;
                            continue;
                        }
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.info("lowestValueInList error " +
                                        e.getMessage());
                            logger.info("The persistence object may not have DisplaySequence attribute or DisplaySeqence may not be an Integer, in such a case use the first value in the list.");
                        }
                        lowestLovPo = po;
                        return lowestLovPo;
                    }
                }
                
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("lowestValueInList error " + e.getMessage());
            }
        }
        return lowestLovPo;
        
    }

    
    /**
     * True when some row's first mapped source value equals currentValue by equals, so types must
     * match: a String "1" does not match an Integer 1. Any error gives false.
     */
    private boolean attributeValueExists(String lovName, Object lovData,
                                        Object currentValue) {

        PersistenceObject po = null;
        Object lovValue;
        boolean currentValueInList = false;
        try {

            Attribute attribute = definition.getAttribute(lovName);
            String source = attribute.getLov().getAttributeMap().get(0).getSource();
            ArrayList lovDataList = (ArrayList)lovData;
            if (lovDataList != null && !lovDataList.isEmpty()) {

                Iterator lovDataListIterator = lovDataList.iterator();

                while (lovDataListIterator.hasNext()) {
                    final Object obj =
                        (PersistenceObject)lovDataListIterator.next();
                    po = (PersistenceObject)obj;
                    lovValue = po.getXXX(source);
                    if (currentValue.equals(lovValue)) {
                        currentValueInList = true;
                        break;
                    }
                }
                
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("attributeValueExists error " + e.getMessage());
            }
        }
        return currentValueInList;
        
    }

    
    /**
     * After an LOV list loads, chooses the row that supplies the target attribute. Rows flagged as
     * default win for SalesMethodId and for PrimaryOrganizationId, BusinessUnitId and BUOrgId;
     * otherwise a non-empty single current value missing from the list falls back to the lowest
     * DisplaySequence, and every other case to the first row. Lists built by populateLOVs for
     * nullable attributes start with the "(none)" row.
     */
    private void populateLOVAttributes(String lovName, Object lovData,
                                        boolean hasValueChanged) {
        try {

            PersistenceObject po = null;
            final Attribute theAttribute = definition.getAttribute(lovName);
            String source =
                theAttribute.getLov().getAttributeMap().get(0).getSource();
            if ("BusinessUnitId".equalsIgnoreCase(source)) {
                source = "BUId";
            }
            String target =
                theAttribute.getLov().getAttributeMap().get(0).getTarget();
            String displayValue =
                theAttribute.getLov().getDisplayAttributes().getString(0);


            if (lovData != null) {
                ArrayList theLOVData = (ArrayList)lovData;
                if (theLOVData != null && !theLOVData.isEmpty()) {

                    if ("SalesMethodId".equals(lovName)) {
                        po = this._getDefaultPOForLOV(theLOVData, "DefaultSalesMethodFlag");
                    } else if ("PrimaryOrganizationId".equals(lovName) || "BusinessUnitId".equals(lovName) || "BUOrgId".equals(lovName) ) {
                        po = this._getDefaultPOForLOV(theLOVData, "DefaultBUFlag");
                    } else {
                        final Object currentAttributeValue = super.get(lovName);
                        if (currentAttributeValue != null && currentAttributeValue.toString().length() > 0 && !isMultiValuedString(currentAttributeValue.toString()) && !attributeValueExists(lovName, lovData, currentAttributeValue)  && !"null".equals(currentAttributeValue.toString())) {
                            po = lowestValueInList(lovName, theLOVData);
                            if (po == null)
                                po = (PersistenceObject)theLOVData.get(0);                           
                        } else {
                            po = (PersistenceObject)theLOVData.get(0);
                        }
                    }
                    if (po != null && !po.isEmpty()) {
                        Object lovValue = po.getXXX(source);
                        // After a change of the attribute this list depends on, optional
                        // attributes (nullable and not mandatory) are cleared and required ones
                        // take the chosen row's value, both through put_internal so events and
                        // further dependent recalculation follow.
                        if (hasValueChanged) {
                            if (!theAttribute.isMandatory() &&
                                theAttribute.isNullable()) {
                                this.put_internal(target, null);
                            } else {
                                this.put_internal(target, lovValue);
                            }
                        } else {

                            // On a first load nothing fires: an unset target becomes null when
                            // optional, or the chosen value plus its display text when required; a
                            // set target is replaced only when the current non-empty single value
                            // is not in the list.
                            if (this.getXXX(target) == null) {
                                if (!theAttribute.isMandatory() &&
                                    theAttribute.isNullable()) {
                                    this.putXXX(target, null);
                                } else {
                                    this.putXXX(target, lovValue);
                                    this.putXXX(target+"_lov", po.getXXX(displayValue));
                                }
                            } else {
                                if (super.get(lovName) != null && super.get(lovName).toString().length() > 0 && !isMultiValuedString(super.get(lovName).toString()) && !attributeValueExists(lovName, lovData, super.get(lovName)) && !"null".equals(super.get(lovName).toString())) {
                                    this.put_internal(target, lovValue);
                                }
                            }
                        }

                    }
                } else if (theLOVData == null || theLOVData.isEmpty()) {
                    // An empty or missing list after a change sets the target to the "none" text,
                    // translated when the target is Meaning; without a change an unset target is
                    // only made null.
                    if (hasValueChanged) {
                        if("Meaning".equalsIgnoreCase(target)) {
                            this.put_internal(target, Utility.getTranslatedString("NoneSelected"));
                        } else {
                            this.put_internal(target, "(none)");
                        }
                    } else {
                        if (this.getXXX(target) == null) {
                            this.putXXX(target, null);
                        }
                    }
                }
            } else if (lovData == null) {
                if (hasValueChanged) {
                    if("Meaning".equalsIgnoreCase(target)) {
                        this.put_internal(target, Utility.getTranslatedString("NoneSelected"));
                    } else {
                        this.put_internal(target, "(none)");
                    }
                } else {
                    if (this.getXXX(target) == null) {
                        this.putXXX(target, null);
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * Returns the first row whose flag reads "true" in any case through Boolean.valueOf, so
     * spellings such as "Y" do not count, or the first row when none does; an empty flag name
     * gives null.
     */
    private PersistenceObject _getDefaultPOForLOV(ArrayList theLOVData, String defaultValueAttribute) {
        
        PersistenceObject po = null;
        if(defaultValueAttribute != null && defaultValueAttribute.length() > 0)
        {
            Iterator theLOVDataIterator = theLOVData.iterator();
            boolean foundDefault = false;
            while (theLOVDataIterator.hasNext()) {
                po = (PersistenceObject)theLOVDataIterator.next();
                Object obj = po.get(defaultValueAttribute);
                if (obj != null && Boolean.valueOf(obj.toString())) {
                    foundDefault = true;
                    break;
                }
            }
            if (!foundDefault) {
                po =
                        (PersistenceObject)theLOVData.get(0);
            }
        }
        return po;
    }


    /**
     * Adds an empty child row at the top of the named collection, creating the collection if
     * absent, with defaults for this parent type. When writes are enabled it gets a local primary
     * key "((" + objectId + rowKey + "))", so objectId 12 and key "57" give "((1257))", plus a
     * cache time. The page flow rowKey then points at it.
     */
    public void addNewChildRow(String childTypeName) {
        try {
            AdfBCTypeDefinition adfbcDef =
                (AdfBCTypeDefinition)this.definition;

            Map<String, AdfBCTypeDefinition> childTypes =
                adfbcDef.getChildTypes();
            AdfBCTypeDefinition childType = childTypes.get(childTypeName);
            JSONObject empty = Utility.readJsonFromString("{}");

            PersistenceObject p =
                new PersistenceObject(childType, empty, true, this.definition);
            p.setNewObject(true);
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            if (array == null) {
                array = new CollectionOfPersistenceObjects();
                super.put(childTypeName, array);
            }
            array.add(0, p);
            if (Utility.isWriteEnabled()) {
                String primaryKey =
                    ((AdfBCTypeDefinition)(p.definition)).getPrimaryKey();
                String localId =
                    "((" + this.getObjectId() + p.getKey() + "))";
                if (primaryKey != null && localId != null) {
                    // Set through put_internal after construction, so it is recorded as a change
                    // and the new row reports dirty; the row key computed during construction is
                    // not recomputed.
                    p.put_internal(primaryKey, localId);
                }
                SimpleDateFormat sdf =
                    new SimpleDateFormat(OfflineCache.getTimeFormat());
                p.set__LastCachedDateTime(sdf.format(new Date()));
            }
            providerChangeSupport.fireProviderRefresh(childTypeName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", p.getKey());
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding new child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }


    /**
     * A checkpointed row returns to its checkpoint; otherwise a new row is dropped and a changed
     * existing row is reset. Clean rows and unknown keys change nothing.
     */
    public void rollbackChild(String childTypeName, String rowKey) {
        try {
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            PersistenceObject po = _getPOFromRowKey(array, rowKey);
            if (po != null) {
                if (po.isCheckPointed()) {
                    po.resetToCheckPoint();
                    providerChangeSupport.fireProviderRefresh(childTypeName);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                } else if (po.isDirty() || po.isNewObject()) {
                    if(po.isNewObject()) {
                        array.remove(po);
                    } else {
                        po.reset();
                    }
                    providerChangeSupport.fireProviderRefresh(childTypeName);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding rolling back child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
    }

    
    /**
     * First row whose key equals rowKey, or null; a null list also gives null.
     */
    private PersistenceObject _getPOFromRowKey(ArrayList<PersistenceObject> pos, String rowKey) {

        if(pos == null)
            return null;
                        
        for(int i = 0; i < pos.size(); i++) {
            PersistenceObject po = pos.get(i);
            if(po.getKey().equals(rowKey))
                return po;
        }
        return null;
    }


    /**
     * Removes the row and returns it when it exists on the server, so the caller can delete it
     * there; new rows and unknown keys give null.
     */
    public PersistenceObject deleteChild(String childTypeName, String rowKey) {
        try {
            ArrayList<PersistenceObject> array =
                (ArrayList<PersistenceObject>)super.get(childTypeName);
            PersistenceObject po = _getPOFromRowKey(array, rowKey);
            if (array != null && po != null && array.contains(po)) {
                array.remove(po);
            } else {
                return null;
            }
            providerChangeSupport.fireProviderRefresh(childTypeName);
            AdfmfJavaUtilities.flushDataChangeEvent();
            if (po.isNewObject()) {
                return null;
            } else {
                return po;
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when adding rolling back child row");
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
        return null;        
    }

    
    /**
     * With deffered, an existing removed row is queued so the next batch payload deletes it.
     */
    public PersistenceObject deleteChild(String childTypeName, String rowKey, boolean deffered) {
       PersistenceObject childPO = deleteChild(childTypeName, rowKey);
       //collect the removed child for deferred processing
       if(deffered && childPO != null) {
            collectDeferredObjects(childPO);
       }
       return childPO;
    }



    /**
     * Static utility method that populates the LOVs of an attribute.
     */
    public static void fetchLOV(TypeDefinition def, String url, Attribute attribute, String dependent) {
        // Warms the offline cache with an attribute's LOV. A temporary row with ignoreDataSource
        // set sends the request to the network even when the fetch policy is LOCAL, which lets
        // _getRemoteChildObject store the LOV response in the cache. The given url only serves to
        // skip the work when offline mode is on and it is already cached; populateLOVs builds the
        // request from the definition's LOV links. All errors are swallowed.
        PersistenceObject po = null;
        Boolean tempIgnoreDataSource = null;
        try {
            po = new PersistenceObject(def);
            tempIgnoreDataSource = po.ignoreDataSource;
            po.ignoreDataSource = true;
            url = oracle.apps.mobile.util.UrlUtil.getReWrittenURLForTerritories(url, (url.contains("?")));
            OfflineCache cache = new OfflineCache();
            UrlDescrip existingUrlDescrip = cache.findUrl(url);
            if (Utility.isOfflineEnabled() && existingUrlDescrip.getUrl() != null) return;            
            
            String[] dependencies = null;            
            JSONArray depArray = null;
            if(attribute.getDependencies() != null) {
                depArray = attribute.getDependencies();
                dependencies = new String[depArray.length()];
                for(int i = 0; i < depArray.length(); i++) {
                    dependencies[i] = depArray.getString(i);
                }
            } else if(attribute.getProperties() != null) {
                if(attribute.getProperties().has("Dependencies"))
                    dependencies = attribute.getProperties().getString("Dependencies").split(",");
                else if(attribute.getProperties().has("CascadingParentChoiceList"))
                    dependencies = Utility.getCascadingParentChoiceList(attribute, def.getAttributes());
            }
            
            try {
                Object lovData = new ArrayList<PersistenceObject>();
                lovData = po.populateLOVs(attribute.getLov().getLovResourcePath(), dependencies, (attribute.isNullable() && !attribute.isMandatory()), null);
            }
            catch (Exception e) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("XXXXX: Something went wrong in processing dependent LOVs :" +
                                   attribute.getName());
                }                
             }                    
        } catch (Exception ex) {
            if(logger.isLoggable(Level.INFO));
        } finally
        {
            if(po != null && tempIgnoreDataSource != null)
                po.ignoreDataSource = tempIgnoreDataSource;
        }
    }


    /**
     * Fetches url with GET and returns the body as text; any failure is logged and gives "".
     */
    private String fetchEnclosureAsString(String url) {
        try {
            RestServiceAdapterFactory factory =
                RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter =
                factory.createRestServiceAdapter();
            restServiceAdapter.clearRequestProperties();
            String connectionName = definition.getConnectionName();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Faulting enclosure connection name is " +
                            connectionName);
            }
            if (connectionName != null && connectionName.length() > 0) {
                restServiceAdapter.getConnectionEndPoint(connectionName);
            }
            url = Utility.rewriteURLForDebug(url);
            Map<String, ?> httpHeadersValue = new HashMap<String, String>();
            HttpConnection conn =
                restServiceAdapter.getHttpConnection("GET",
                                                     url, httpHeadersValue);
            conn.setRequestProperty("Accept-Encoding",
                                    "identity");
            InputStream is = restServiceAdapter.getInputStream(conn);
            String result = Utility.readAsString(is);
            is.close();
            return result;
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX Exception when faulting in url " + url + ": " +
                               e.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                e.printStackTrace();
            }
        }
        return "";
    }



    /**
     * Starts a background reload of the named child collection, subject to the 15-second per-URL
     * limit; does nothing for rows without links or keys that are not child types.
     */
    public void fetchChildObjects(String key) {
        if (links != null) {
            AdfBCTypeDefinition adfbcTypeDef =
                (AdfBCTypeDefinition)this.definition;
            Map<String, AdfBCTypeDefinition> childDefinitions =
                adfbcTypeDef.getChildTypes();
            if (childDefinitions != null &&
                childDefinitions.containsKey(key)) {
                AdfBCLink link =
                    new AdfBCLink(new JSONObject("{\n" + "    \"rel\" : \"child\",\n" +
                                                 "    \"href\" : \"" + selfLink.getHref() +
                                                 "/child/" + key + "\",\n" +
                                                 "    \"name\" : \"" + key +
                                                 "\",\n" +
                                                 "    \"kind\" : \"collection\"\n" +
                                                 "  }"));
                ModelStats.getInstance().startTransaction("Fault in child additional rows" + key); 
                try {
                    String url = link.getHref();
                    if(!childBackgroundFetchTimes.containsKey(url) || ((new Date().getTime()) - (childBackgroundFetchTimes.get(url))) > 15*1000) {
                        Thread childAdditionalRowsFetchTherad = new Thread(new ChildAdditionalRowsFetchThread(url, key));
                        childAdditionalRowsFetchTherad.start();
                        childBackgroundFetchTimes.put(url, new Long((new Date()).getTime()));
                    }
                    
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info("XXX Successfully faulted in additional rows for " + key);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("XXX Exception when faulting in " + key +
                                       ": " + e.toString());
                    }
                } 
            } 
        }
    }


  /**
   * Refreshes a URL on its own thread; the response is not returned, but _getRemoteChildObject
   * writes LOV and target-resource data into the offline cache.
   */
  class LOVDataFetchThread implements Runnable {
    String url;
    boolean isLOV;
    boolean hasTargetResource;

    public LOVDataFetchThread(final String url, final boolean isLOV) {
      this.url = url;
      this.isLOV = isLOV;
      this.hasTargetResource = false;
    }
    
    public LOVDataFetchThread(final String url, final boolean isLOV, final boolean hasTargetResource) {
      this.url = url;
      this.isLOV = isLOV;
      this.hasTargetResource = hasTargetResource;
    }

    @Override
    public void run() {
      try {
        _getRemoteChildObject(url, isLOV, hasTargetResource);
      } catch (Exception e) {
        logger.warning("Something went wrong while doing a background refresh");
        if (logger.isLoggable(Level.WARNING))
          logger.warning(e.toString());
      }
    }
  }


  /**
   * Immutable two-value holder used by findGrandChildProperties.
   */
  private final class Pair<T, U> {
    public final T first;
    public final U second;

    public Pair(final T t, final U u) {
      this.first = t;
      this.second = u;
    }
  }

  
  /**
   * Resolves a "Child__Field" key in a child row through its parent's many-to-many child
   * properties; null when this row has no parent or nothing matches.
   */
  private Object handleMMRelationship(final Object key) {
    TypeDefinition parentTypeDef = parentTypeDefinition;
    if (parentTypeDef == null)
      return null;

    if (parentTypeDef.getChildProperties() != null) {
      String strKey = String.valueOf(key);
      final Pair<String, HashMap<String, String>> childFound = findGrandChildProperties(parentTypeDef, strKey);
      if (childFound != null) {
        if (childFound.first != null && childFound.second.size() > 0) {
          return getMMRelationshipObject(childFound.second, childFound.first, strKey);
        }
      }
    }

    return null;
  }

  
  /**
   * Returns the first child property of the parent whose type is "relationship" in any case and
   * whose target equals the part before "__". Key "Tags__Name" matches a property {type:
   * relationship, target: Tags} named X and gives (X, that property map).
   */
  private Pair<String,HashMap<String, String>> findGrandChildProperties(TypeDefinition parentTypeDef, String grandChildName) {
    if (parentTypeDef.getChildProperties() != null) {
      for (String childPropertyName : parentTypeDef.getChildProperties().keySet()) {
        HashMap<String, String> childProperty =
                                                parentTypeDef.getChildProperties().get(childPropertyName);
        if (childProperty != null && childProperty.size() > 0 && childProperty.get("target") != null &&
            childProperty.get("target").equals(extractKeyContainingDoubleUnderscores(grandChildName)) &&
            "relationship".equalsIgnoreCase(childProperty.get("type"))) {
          Pair<String, HashMap<String, String>> retVal =
                                                new Pair<String, HashMap<String, String>>(childPropertyName, childProperty);
          return retVal;
        }
      }
    }
    return null;
  }



  /**
   * Fetches the rows of child childName through its target resource, finds the one whose primary
   * key equals this row's by case-insensitive string compare, and returns Field from the first
   * entry of its Child array. The value is cached under the full key and a provider refresh fires
   * for childName; no match gives null.
   */
  private Object getMMRelationshipObject(HashMap<String, String> properties, String childName, 
                                         String grandChildName) {

    try {
      if (properties != null) {
        String childPropertyType = properties.get("type");
        String targetName = properties.get("target");
        
        if ("relationship".equalsIgnoreCase(childPropertyType) &&
            targetName.equals(extractKeyContainingDoubleUnderscores(grandChildName))) {
          if (logger.isLoggable(Level.INFO)) {
            logger.info("**** : childName: " + childName);
            logger.info("**** : grandChildName: " + grandChildName);
            logger.info("**** : targetName : " + targetName);
          }

          JSONArray grandChildData = _populateChildWithTargetRelation(childName, targetName);

          if (grandChildName != null && grandChildData != null &&
              grandChildName.contains("__") && ! grandChildName.startsWith("__")) {
            String[] nameParts = grandChildName.split("__");
            String grandChildType = nameParts[0];
            String grandChildFieldName = nameParts[1];
            AdfBCTypeDefinition childDef = (AdfBCTypeDefinition)getTypeDefinition();
            String childPrimaryKey = childDef.getPrimaryKey();
            Object childPrimaryKeyValue = getXXX(childPrimaryKey);

            if (logger.isLoggable(Level.INFO)) {
              logger.info("**** : JSON current childPrimaryKey : " + childPrimaryKey);
              logger.info("**** : current childPrimaryKeyValue : " + childPrimaryKeyValue);

              logger.info("**** : current grandChildFieldName : " + grandChildFieldName);
              logger.info("**** : current childData size : " + grandChildData.length());
              logger.info("**** : grand child Type : " + grandChildType);
            }

            for (int index = 0; index < grandChildData.length(); index++) {
              JSONObject gandChildJson = grandChildData.getJSONObject(index);
              Object primaryKeyValue = gandChildJson.get(childDef.getPrimaryKey());
              if (logger.isLoggable(Level.INFO)) {
                logger.info("**** : Checking child JSON: " + gandChildJson.names());
                
                for (int ii = 0; ii < gandChildJson.names().length(); ii++) {
                  String key = gandChildJson.names().getString(ii);
                  logger.info("key: " + key + ", value: " + gandChildJson.get(key));
                }
                logger.info("**** : Checking primaryKeyValue: " + String.valueOf(primaryKeyValue));
              }

              // if the current child entry primary key value equals this grand child primary key value
              if (childPrimaryKeyValue != null && primaryKeyValue != null &&
                  childPrimaryKeyValue.toString().equalsIgnoreCase(primaryKeyValue.toString())) {
                logger.info("**** : Matched child primary key value");
                try {
                  // get the grand child type and check for the relevant field
                  JSONArray grandChildItems = (JSONArray)gandChildJson.get(grandChildType);

                  if (grandChildItems != null && grandChildItems.length() > 0) {
                    JSONObject grandChildItem = grandChildItems.getJSONObject(0);
                    putXXX(grandChildName, grandChildItem.get(grandChildFieldName));
                      providerChangeSupport.fireProviderRefresh(childName);
                    return grandChildItem.get(grandChildFieldName);
                  }
                } catch (Exception ex) {
                  // this indicates that the value in this JSON field was not a child's table
                  logger.info("**** childJson not type: " + grandChildType);
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.INFO)) {
        e.printStackTrace();
      }
    }
    logger.info("xxxx Did not find grand child object");
    return null;
  }


  /**
   * Reloads a child collection with up to 500 rows when online and the fetch policy is not LOCAL,
   * replacing the stored collection without events; a response without items replaces it with an
   * empty one. The UI refresh then runs on the framework executor.
   */
  private void fetchAdditionalChildObjects(String url, final Object childName) {
    try {
      if (childName == null)
        return;

      JSONObject result = new JSONObject();

      if (!Utility.isOffline() && (TypeLibrary.DATA_FETCH_SOURCE.LOCAL !=
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()))) {
        url = url + UrlUtil.getURI(definition, null, 0, CHILD_FETCH_LIMIT, null, null, (String)childName);
        if (logger.isLoggable(Level.FINEST))
          logger.finest("VIK : fetchAdditionalChildObjects final url = " + url);
        result = getRemoteChildObject(url, false);

        if (result != null) {
          JSONArray items = result.optJSONArray("items");
          CollectionOfPersistenceObjects fakeArray = new CollectionOfPersistenceObjects();
          if (items != null && items.length() > 0) {
            for (int ii = 0; ii < items.length(); ii++) {
              Object itemObject = items.get(ii);
              if (itemObject instanceof JSONObject) {
                PersistenceObject p = null;
                if (childName != null) {
                  if (definition instanceof AdfBCTypeDefinition) {
                    AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
                    Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
                    if (childTypes != null) {
                      JSONObject jsonObject = (JSONObject)itemObject;
                      AdfBCTypeDefinition childType = childTypes.get(childName);
                      p = new PersistenceObject(childType, jsonObject, false, definition);
                    }
                  }
                }
                
                if (p != null) {
                  fakeArray.add(p);
                }
              }
            }
          }
          ModelStats.getInstance().endTransaction();
          super.put(childName.toString(), fakeArray);
          MafExecutorService.execute(new UIDataRefreshThread(childName.toString()));
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
  }

  
  /**
   * Fires the provider refresh and flush for one key when run on the framework executor.
   */
  class UIDataRefreshThread implements Runnable {
      String key;
      
      public UIDataRefreshThread(String key){
        this.key = key;
      }

      public void run() {
          logger.finest("VIK : UIDataRefreshThread : fireProviderRefresh called for " + key);
          if (key != null) {
              providerChangeSupport.fireProviderRefresh(key);
              AdfmfJavaUtilities.flushDataChangeEvent();
          }
      }
  }


  /**
   * Plain child or LOV fetch without a target resource.
   */
  private JSONObject fetchChildObject(final String url, final boolean isLOV) throws Exception {

    return fetchChildObject(url, isLOV, false);
  }


  /**
   * Returns cached data first and refreshes it from the network. Cached LOV or many-to-many data
   * is read when offline mode is on and the URL is cached. The network is used when online and
   * ignoreDataSource is set, the fetch policy is not LOCAL, or the policy is LOCAL for an LOV
   * under a "/child/" URL. With cached data, target-resource requests refetch at once and others
   * refresh in the background at most every 15 seconds; without it the call blocks. Otherwise the
   * cached data or an empty object is returned.
   */
  private JSONObject fetchChildObject(String url, final boolean isLOV, final boolean hasTargetResource) {
    // rewrite the URL for territories
    url = UrlUtil.getReWrittenURLForTerritories(url, url.contains("?"));

    OfflineCache cache = new OfflineCache();
    UrlDescrip existingUrlDescrip = cache.findUrl(url);
    JSONObject result = new JSONObject();

    // first priority: show the locally cached value
    if (isLOV && Utility.isOfflineEnabled() && (existingUrlDescrip.getUrl() != null)) {
      final LOVDescrip lovDescrip = cache.getLOV(existingUrlDescrip.getId());
      result = lovDescrip.getData();
    } else if (hasTargetResource && Utility.isOfflineEnabled() && (existingUrlDescrip.getUrl() != null)) {
      final ManyToManyRelDescrip childRelationshipDescrip = cache.getManyToManyRelation(existingUrlDescrip.getId());
      result = childRelationshipDescrip.getData();
    }

    // Only go to the network when online and the fetch policy allows it
    if (!Utility.isOffline() &&
        (ignoreDataSource || (TypeLibrary.DATA_FETCH_SOURCE.LOCAL !=
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy())) || 
        (TypeLibrary.DATA_FETCH_SOURCE.LOCAL == 
         TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy())) && isLOV &&
        url.contains("/child/"))) {// second priority is to hit the network to get
      // the latest data
      if (result != null && result.length() > 0) {
        if (hasTargetResource) {
          result = _getRemoteChildObject(url, false, true);
        } else if (!childBackgroundFetchTimes.containsKey(url) ||
                   ((new Date().getTime() - (childBackgroundFetchTimes.get(url)).longValue()) > BACKGROUND_LOV_REFRESH_THRESHOLD)) {
          final Thread dataFetchThread = new Thread(new LOVDataFetchThread(url, isLOV));
          dataFetchThread.start();
          childBackgroundFetchTimes.put(url, new Long(new Date().getTime()));
        }
      } else {
        // third priority is to simply to do a blocking call and fetch the data
        if (hasTargetResource) {
          result = _getRemoteChildObject(url,false,true);
        }else {
          result = getRemoteChildObject(url, isLOV);
        }
      }
    }

    return result;
  }


  // Builds the child rows (optionally led by an empty "none" row) from the fetched JSON
  private ArrayList<PersistenceObject> getChildObjects(final String url, final Object childName,
                                                       final boolean isLOV, boolean isNullable) {
    // Turns the "items" of a fetch into rows: with a child name, typed child rows whose parent is
    // this row's definition; without one, LOV rows of this definition holding the raw JSON
    // members. A null response gives an empty collection and an exception gives null.
    try {

      JSONObject result = fetchChildObject(url, isLOV);
      if (result == null) {
        return new CollectionOfPersistenceObjects();
      }

      JSONArray items = result.optJSONArray("items");
      CollectionOfPersistenceObjects fakeArray = new CollectionOfPersistenceObjects();
      if (items != null && items.length() > 0) {
        for (int ii = 0; ii < items.length(); ii++) {
          Object itemObject = items.get(ii);
          if (itemObject instanceof JSONObject) {
            PersistenceObject p = null;
            if (childName != null) {
              if (definition instanceof AdfBCTypeDefinition) {
                AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)definition;
                Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
                if (childTypes != null) {
                  JSONObject jsonObject = (JSONObject)itemObject;
                  AdfBCTypeDefinition childType = childTypes.get(childName);
                  p = new PersistenceObject(childType, jsonObject, false, definition);
                }
              }
            } else {
              // LOV rows are built with a null item, so besides the JSON members they hold this
              // definition's attribute names with null values from the seeding constructor.
              p = new PersistenceObject(definition, null, false);
              // set the property values into the object
              JSONObject jsonObject = (JSONObject)itemObject;
              try {
                p.persistenceObject = jsonObject;
                if (jsonObject != null && jsonObject.has("links")) {
                  Object o = jsonObject.get("links");
                  if (o instanceof JSONArray) {
                    JSONArray array = (JSONArray)o;
                    p.links = array;
                    if (array != null) {
                      for (int i = 0; i < array.length(); i++) {
                        AdfBCLink link = new AdfBCLink(array.getJSONObject(i));
                        if ("self".equals(link.getRelationship())) {
                          // adding the selfLink info to each PO instance
                          p.selfLink = link;
                          JSONObject properties = link.getProperties();
                          if (properties != null && properties.has("changeIndicator")) {
                            p.changeIndicator = properties.getString("changeIndicator");
                          }
                          break;
                        }
                      }
                    }
                  }
                }
              } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING))
                  logger.warning("Unable to set self link while getting child objects");
              }
              Iterator<String> it = jsonObject.keys();
              while (it.hasNext()) {
                String k = it.next();
                p.putXXX(k, jsonObject.get(k));
              }
              // For nullable LOVs a "(none)" row shaped like the first item goes to index 0:
              // Meaning gets the translated NoneSelected text, arrays become empty arrays and
              // other members "(none)".
              if (p != null && ii == 0 && isNullable) {
                PersistenceObject emptyPO = new PersistenceObject(definition, null, false);
                Iterator<String> it1 = jsonObject.keys();
                while (it1.hasNext()) {
                  String k = it1.next();
                  if (!(jsonObject.get(k) instanceof JSONArray))
                    if ("Meaning".equalsIgnoreCase(k))
                      emptyPO.putXXX(k, Utility.getTranslatedString("NoneSelected"));
                    else
                      emptyPO.putXXX(k, "(none)");
                  else
                    emptyPO.putXXX(k, new JSONArray());
                }
                if (emptyPO != null) {
                  fakeArray.add(0, emptyPO);
                }
              }
            }
            if (p != null) {
              fakeArray.add(p);
            }
          }
        }
      }
      ModelStats.getInstance().endTransaction();
      return fakeArray;
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
    return null;
  }


  /**
   * Returns the "items" array of a target-resource fetch, or null when there is no response or an
   * error occurs.
   */
  private JSONArray _getChildObjectWithTargetResource(final String url) {
    try {
      logger.info("xxx _getChildObjectWithTargetResource xxx Target url: " + url);
      JSONObject result = fetchChildObject(url, false, true);
      if (result == null) {
        return null;
      }

      return result.optJSONArray("items");

    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("XXX Exception when faulting in url " + url + ": " + e.toString());
      if (logger.isLoggable(Level.WARNING))
        e.printStackTrace();
    }
    return null;
  }


  private JSONObject getRemoteChildObject(final String url, final boolean isLOV) {
    // forward call
    return _getRemoteChildObject(url, isLOV, false);
  }


  /**
   * Performs the GET for child and LOV data. Demo mode answers from DemoAction; a definition
   * without a connection name gives null without a request. The request asks for no content
   * encoding and sends the default locale as Accept-Language with "_" turned into "-", so en_US
   * becomes en-US. LOV and target-resource responses go into the offline cache when offline mode
   * is on and the device is online. Any failure is logged and rethrown as CacheException.
   */
  private JSONObject _getRemoteChildObject(String url, final boolean isLOV, final boolean hasTargetResource) {

    // If in demo mode, forward call to DemoAction
    if (Utility.isDemoMode()) {
      return (DemoAction.getInstance().getRemoteChildObject(url));
    }

    RestBasedResponse response = null;
    RestServiceAdapter restServiceAdapter =
      RestServiceAdapterFactory.newFactory().createRestServiceAdapter();
    restServiceAdapter.clearRequestProperties(); // Clear request properties from last
     String connectionName= definition.getConnectionName();
     if (logger.isLoggable(Level.INFO))
     {
       logger.info("XXX Faulting child connection name is " + connectionName);
       logger.info("XXX is LOV - " + isLOV + ", url: " + url);
     }      
     if (connectionName != null && connectionName.length() > 0) {
       try {
  restServiceAdapter.getConnectionEndPoint(connectionName);
         
  url = Utility.rewriteURLForDebug(url);
  // do a REST call to fetch the remote data
  final HashMap httpHeadersValue = new HashMap();        

  if(logger.isLoggable(Level.INFO))
    logger.info("getRemoteChildObject url: " + url);
        
  HttpConnection conn = restServiceAdapter.getHttpConnection("GET", url, httpHeadersValue);
  conn.setRequestProperty("Accept-Encoding", "identity");
  Locale locale = Locale.getDefault();
  conn.setRequestProperty("Accept-Language", locale.toString().replace('_', '-'));
  final InputStream is = restServiceAdapter.getInputStream(conn);
  
  JSONObject result = null;
  
  if (is != null) {
    result = Utility.readJson(is);
    is.close();
    
    // cache LOVs and many-to-many relationships locally
    if (isLOV && Utility.isOfflineEnabled() && !Utility.isOffline()) {
      _storeLOVLocally(_storeUrlLocally(url), result);
    } else if (hasTargetResource && Utility.isOfflineEnabled() && !Utility.isOffline()) {
      _storeChildRelationshipLocally(_storeUrlLocally(url), result);
    }
  } else {
    if (logger.isLoggable(Level.INFO))
      logger.info("XXX: Unable to fetch child objects remotely for url: " + url);
  }
    
  return result;
       } catch (Exception e) {
         if (logger.isLoggable(Level.SEVERE))
    logger.stackTrace(e);
         throw new CacheException("XXX: Unable to fetch child objects remotely");
       }
     }
    return null;
  }


  /**
   * Registers url in the offline cache and returns the id the cache assigns, which LOV,
   * relationship and attachment records are stored under.
   */
  private int _storeUrlLocally(final String url) {
    OfflineCache cache = new OfflineCache();
    UrlDescrip urlDescrip = new UrlDescrip();
    urlDescrip.url = url;
    return cache.addUrl(urlDescrip);
  }


  /**
   * Stores an LOV response under a cached URL id.
   */
  private void _storeLOVLocally(final int urlId, final JSONObject result) {
    OfflineCache cache = new OfflineCache();
    LOVDescrip lovDescrip = new LOVDescrip();
    lovDescrip.setUrlId(urlId);
    lovDescrip.setData(result);
    cache.addLOV(lovDescrip);
  }


  /**
   * Stores a many-to-many relationship response under a cached URL id.
   */
  private void _storeChildRelationshipLocally(final int urlId, final JSONObject result) {
    OfflineCache cache = new OfflineCache();
    ManyToManyRelDescrip cChildRelationshipDescrip = new ManyToManyRelDescrip();
    cChildRelationshipDescrip.setUrlId(urlId);
    cChildRelationshipDescrip.setData(result);
    cache.addManyToManyRelation(cChildRelationshipDescrip);
  }


  private void _storeAttachmentLocally(final int urlId, final String filePath, final String documentId) {
    _storeAttachmentLocally(urlId, filePath, documentId, false);
  }


  /**
   * Records a downloaded file for a URL id; a null path, as returned by a failed or demo download,
   * stores nothing.
   */
  private void _storeAttachmentLocally(final int urlId, final String filePath, final String documentId,
                                       boolean appendTimeStampToFilePath) {
    if (filePath != null) {
      OfflineCache cache = new OfflineCache();
      AttachmentDescrip attachmentDescrip = new AttachmentDescrip();
      attachmentDescrip.setDocumentId(documentId);
      attachmentDescrip.setFilePath(filePath);
      attachmentDescrip.setUrlId(urlId);
      cache.addAttachment(attachmentDescrip, appendTimeStampToFilePath);
    }
  }

  
  /**
   * Builds the child part of an update body: each collection with qualifying dirty rows gives
   * "Key" : [row,row], with commas between rows and between collections. Rows qualify when dirty
   * and, unless includeNewChildren, existing and of a type with a primary key name. This row is
   * passed as parent so child bodies can carry its key.
   */
  public String getChildUpdatePayload(boolean includeNewChildren) {
    StringBuilder sb = new StringBuilder();
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    Iterator<String> keysIter = keySet().iterator();
      while (keysIter.hasNext()) {
        String k = keysIter.next();
        Object originalValue = originalValues.get(k); 
        Object currentValue = super.get(k);
        
        if (currentValue instanceof ArrayList) {
          List list = (List)currentValue;
          boolean childAdded = false;
          for(int i=0; i<list.size(); i++) {
            Object o = list.get(i);
            if (o instanceof PersistenceObject) {
              PersistenceObject po = (PersistenceObject)o;
              //only dirty children; new or keyless children only when includeNewChildren is set
              if (po.isDirty() && (includeNewChildren || (!po.isNewObject() && hasPrimaryKey(po)))) { 
                if (valueAdded) sb.append(",");
                
                if (!childAdded) {
                  childAdded = true;
                  valueAdded = true;
                  sb.append("\"");
                  sb.append(k);
                  sb.append("\" : [");
                }
  
                //we pass in "this" as the parentPO and we will look for the parents type definition and key and add the Id
                //to the object when we generate the payload
                sb.append(po.getUpdatePayload(true, this));              
              }
            }
          }
          if (childAdded) sb.append("]");
        }
      }   
      
      return sb.toString();
  }

  
  /**
   * Same layout as getChildUpdatePayload, but every dirty child contributes its local payload.
   */
  public String getChildLocalPayload() {
    StringBuilder sb = new StringBuilder();
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      
      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        boolean childAdded = false;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            if (po.isDirty()) {
              if (valueAdded) sb.append(",");
              
              if (!childAdded) {
                childAdded = true;
                valueAdded = true;
                sb.append("\"");
                sb.append(k);
                sb.append("\" : [");
              }

              sb.append(po.getLocalPayload());
            }
          }
        }
        if (childAdded) sb.append("]");
      }
    }  
    
    return sb.toString();
  }

  
  public ArrayList<String> getChildBatchCreatePayloads(String baseHref) {
    return getChildBatchCreatePayloads(baseHref, null);
  }

  
  /**
   * Builds batch parts for child rows, numbered from part2: each dirty new child becomes a create
   * at baseHref/child/Key, each dirty existing child whose type defines no primary key an update
   * at its own self href, and deferred deletes follow with the next numbers. baseHref B and one
   * new note give { "id": "part2", "path": "B/child/Notes", "operation": "create", "payload":
   * {...}}.
   */
  public ArrayList<String> getChildBatchCreatePayloads(String baseHref, ArrayList<PersistenceObject> objectsToSkip) {
    ArrayList<String> payloads = new ArrayList<String>();
    int partNumber = 2;
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      
      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            if (po.isDirty() && po.isNewObject()) {
              StringBuilder sb = new StringBuilder();
              String childHref = baseHref + "/child/"+k;
              
              sb.append("\n  { \"id\": \"part"+(partNumber++)+"\", \"path\": \""+ childHref +"\", \"operation\": \"create\", \"payload\": ");

              sb.append(po.getUpdatePayload());
              sb.append("}");
              
              payloads.add(sb.toString());            
            }
            //a dirty existing child without a primary key is updated through its own self link
            if (po.isDirty() && !po.isNewObject() && !hasPrimaryKey(po)) {
              StringBuilder sb = new StringBuilder();
              String childHref = baseHref + "/child/"+k;
              
              sb.append("\n  { \"id\": \"part"+(partNumber++)+"\", \"path\": \""+ po.getSelfLink().getHref() +"\", \"operation\": \"update\", \"payload\": ");
              
              sb.append(po.getUpdatePayload());
              sb.append("}");
              
              payloads.add(sb.toString());            
            }
          }
        }
      }
    }   
    
    //deferred objects get their own parts after the child parts
    if (containsDefferedObjects()) {
      createDefferedObjectsPayload(payloads, partNumber, baseHref, objectsToSkip);
    }
    
    return payloads;
  }

  
  
  /**
   * A batch is needed when an existing row has deferred deletes or a dirty child that is new or
   * whose type has no primary key name; new rows give false.
   */
  public boolean needsBatch() {
    
    //a new object never needs a batch
    if (newObject) {
      return false;
    }
    
    if (containsDefferedObjects()) {
      return true;
    }
    
    //for every child, check for if any child is dirty, and that dirty child has no entry in the PK column.
    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      Object currentValue = super.get(k);

      if (currentValue instanceof ArrayList) {
        List list = (List)currentValue;
        for(int i=0; i<list.size(); i++) {
          Object o = list.get(i);
          if (o instanceof PersistenceObject) {
            PersistenceObject po = (PersistenceObject)o;
            //returns true if there is a dirty object in a child collection that has no primary key
            if (po.isDirty() && !hasPrimaryKey(po)) {
              return true;
            }
            //a dirty new child also needs a batch
            if (po.isDirty() && po.isNewObject()) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  
  
  /**
   * Full update body including new children, with no parent key.
   */
  public String getUpdatePayload() {
    return getUpdatePayload(true, null);
  }

  
  public String getUpdatePayload(boolean includeNewChildren) {
    return getUpdatePayload(includeNewChildren, null);
  }

  
  
  
  /**
   * Builds the JSON body for this row. An existing row's primary key comes first, quoted only for
   * string keys, followed by the parent's key when the definition asks for it and a parent is
   * given. Changed, updatable attributes follow, grouped by dependency count, and the child
   * payload closes the object.
   */
  public String getUpdatePayload(boolean includeNewChildren, PersistenceObject parentPO) {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    String primaryKeyName = "";
    boolean primaryKeyAdded = false;
    //for records with a locally generated primary key, attributes that have an entry in originalValues are sent too
    boolean isLocalRecord = false;

    
    //only ADFBC definitions carry a primary key
    if (definition instanceof AdfBCTypeDefinition) {
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      primaryKeyName = adfbcType.getPrimaryKey();
      if (primaryKeyName != null && primaryKeyName.length() > 0 && !newObject) {
         Object primaryKeyValue = this.get(primaryKeyName);
         String primaryKeyType = definition.getAttribute(primaryKeyName).getType();
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            sb.append("\"");
            sb.append(primaryKeyName);
            sb.append("\" : ");
            
            if ("string".equalsIgnoreCase(primaryKeyType)) {
              sb.append("\"");
              sb.append(primaryKeyValue);
              sb.append("\"");
            } else {
              sb.append(primaryKeyValue);
            }
            valueAdded = true;
            primaryKeyAdded = true;
            isLocalRecord = Utility.isLocalPrimaryKey(primaryKeyValue.toString());
         } 
    
         //add the parent's primary key to the payload
         if (adfbcType.getIncludeParentId()) {
           if (logger.isLoggable(Level.FINE)) {
             logger.fine("XXX Need to insert parent objects id for "+adfbcType.getTypeName());
           }
           if (parentPO != null && parentTypeDefinition != null && parentTypeDefinition instanceof AdfBCTypeDefinition) {
             AdfBCTypeDefinition adfbcParentDef = (AdfBCTypeDefinition)parentTypeDefinition;
             String parentKey = adfbcParentDef.getPrimaryKey();
             if (parentKey != null && parentKey.length() > 0) { 
               Object parentKeyValue = parentPO.get(parentKey);
               String parentKeyType = adfbcParentDef.getAttribute(parentKey).getType();
               
               if (parentKeyValue != null && parentKeyValue.toString().length() > 0) {
                 
                 if (valueAdded) sb.append(",\"");
                 else sb.append("\"");

                 sb.append(parentKey);
                 sb.append("\" : ");
               
                 if ("string".equalsIgnoreCase(parentKeyType)) {
                   sb.append("\"");
                   sb.append(parentKeyValue);
                   sb.append("\"");
                 } else {
                   sb.append(parentKeyValue);
                 }
                 valueAdded = true;
               } 
             }
           }
         }
      }
    }
    
    List<AttributeLevel> attributeListToInclude = new ArrayList<AttributeLevel>();
    int maxDependencyLevel = 0; 
    Iterator<String> keysIter = keySet().iterator();
      while (keysIter.hasNext()) {
        String k = keysIter.next();
        // The primary key already written above is not repeated.
        if (k.equals(primaryKeyName) && primaryKeyAdded) continue; 
        Object originalValue = originalValues.get(k); 
        Object currentValue = super.get(k);
        //case 1: currentValue is collection, dont add it, do it in getChildUpdatePayload
        //case 2: selfLink != null, original value == null, don't add it
        //case 3: if what was stored in originalValues is the same as the map value, don't add
        
        if ((currentValue instanceof ArrayList) || 
            ((selfLink != null && (originalValue == null && (!isLocalRecord || !(originalValues.containsKey(k)))))) || 
            (originalValue == currentValue)) {
          
          // Skipped: collections, which go into the child payload; attributes whose recorded
          // original is null on rows with a self link, except recorded ones on local records; and
          // values that are still the same object as the original. Rows without a self link
          // therefore send every non-null attribute, subject to the checks below.
          continue; 
        }
        //case 4: this is a new object and the current value == default value, in which case we don't add the value
        Attribute attr = definition.getAttribute(k);
        // New rows leave out values that are still the very default object of the attribute.
        if (attr != null && attr.getDefaultValue() == currentValue && isNewObject()) {
            continue;
        }


              
        if (definition instanceof AdfBCTypeDefinition) {

            // Attachment values holding a "$$...$$" marker are sent as they are, others
            // Base64-encoded from their default-charset bytes; the basic encoder emits no line
            // breaks, so the newline stripping only touches passed-through values.
            if (definition.getAttribute(k) != null && "attachment".equalsIgnoreCase(definition.getAttribute(k).getType())) { 
                //encode the file content as base64 format if it is not encoded yet, else use it as is.
                String encodedValue = "";
                
                if(((String)currentValue).matches("(?s).*\\Q$$\\E.*\\Q$$\\E.*")){
                  encodedValue = currentValue.toString();
                }
                else{
                      byte[] encodedByteArray = Base64.getEncoder().encode(currentValue.toString().getBytes());
                      encodedValue = new String(encodedByteArray); 
                }
                    //strip new lines from the encoded value
                    while (true) {
                        int indexOfNewLine = encodedValue.indexOf("\n");
                        if (indexOfNewLine <= 0) {
                          break;
                        }
                        encodedValue = encodedValue.substring(0, indexOfNewLine) + encodedValue.substring(indexOfNewLine + 1);
                    }
                    currentValue = encodedValue;
            } 
          // Percent values go back to fractions: a stored 25 is sent as "0.25".
          if (definition.getAttribute(k) != null && "percent".equalsIgnoreCase(definition.getAttribute(k).getType())) {
            if (currentValue != null && currentValue instanceof Long) {
              currentValue = String.valueOf(currentValue);
            }
            double tempVal = Double.parseDouble(String.valueOf(currentValue));
            tempVal = tempVal / 100;
            currentValue = Double.toString(tempVal);

          } 
        }
        //need to check attribute updatable before adding to the payload.
        boolean isUpdatable= true;
        // New rows send attributes updatable onCreate or always, existing rows those updatable
        // onUpdate or always; attributes without metadata are never sent, and ResponseCode of a
        // new activities row is held back.
        if (attr != null && isNewObject() && ("onCreate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))){
            isUpdatable = true;
        } else if (attr != null && !(isNewObject()) && ("onUpdate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))) {
            isUpdatable = true;
        } else {
            isUpdatable = false;
        }
        //special case, ResponseCode is only updatable after a create.
        if (isNewObject() && "activities".equalsIgnoreCase(definition.getBaseTypeName()) && "ResponseCode".equalsIgnoreCase(k)) {
          isUpdatable = false;
        }
                
        if (isUpdatable) {
            // "::NULL::" becomes JSON null; "(none)" becomes null for LOV, nullable or integer
            // attributes and is sent as text otherwise.
            if (currentValue != null) {
          
              //"::NULL::" and "(none)" stand for an empty value
              if ("::NULL::".equals(currentValue)) {
                currentValue = null;
              } else if ("(none)".equals(currentValue)) {
                if (attr.getLov() != null  || attr.isNullable()) {
                  currentValue = null;
                } else if ("integer".equalsIgnoreCase(attr.getType())){
                  currentValue = null;
                }
              }
            }
          
            String[] dependencies = Utility.getAttributeDependencies(attr, definition.getAttributes());
            // An attribute already queued is not added twice.
            boolean foundDuplicate = false;
            for (AttributeLevel theAttribute : attributeListToInclude) {
              if (k.equalsIgnoreCase(theAttribute.getKey())) {
                foundDuplicate = true;
                break;
              }
            }
            if (!foundDuplicate) {
              attributeListToInclude.add(new AttributeLevel(k, currentValue, dependencies==null?0:dependencies.length));
            }
            if (dependencies != null && maxDependencyLevel < dependencies.length) {
              maxDependencyLevel = dependencies.length;
            }
            
            //the attribute named by the copyOf property gets the same value
            if (attr.getProperties() != null  && attr.getProperties().has("copyOf")) {
                // A copyOf property sends the same value under the named attribute too,
                // overwriting a queued entry for it or adding one at this attribute's level.
                String copyOfAttribute = attr.getProperties().getString("copyOf");
                if (copyOfAttribute != null && copyOfAttribute.length() > 0) {
                    boolean foundDuplicateKey = false;
                    for (AttributeLevel theAttribute : attributeListToInclude) {
                        if (copyOfAttribute.equalsIgnoreCase(theAttribute.getKey())) {
                            theAttribute.value = currentValue;
                            foundDuplicateKey = true;
                            break;
                        }
                    }
                    if (!foundDuplicateKey) {
                        attributeListToInclude.add(new AttributeLevel(copyOfAttribute, currentValue, dependencies==null?0:dependencies.length));
                    }
                }
            }
   
        } 
      }
    
    
      //attributes with fewer dependencies are written first
      for (int level = 0; level <= maxDependencyLevel; level++) {
        // Levels are written from 0 upwards, so attributes with fewer dependencies come first, and
        // within a level later-queued attributes come first. Every value is written as a quoted,
        // escaped string, so a number 5 is sent as "5"; null is written bare.
        for (int  index = attributeListToInclude.size()-1; index >= 0; index--) {
          AttributeLevel attributeLevel = attributeListToInclude.get(index);
          if (attributeLevel.getDependencyLevel() == level) {
            if (valueAdded) sb.append(",");
            sb.append("\"");
            sb.append(attributeLevel.getKey());

              if (attributeLevel.getValue() ==null) {
                sb.append("\":null");
              } else {
                sb.append("\":\"");
                sb.append(handleMultiLineString(attributeLevel.getValue()));
                sb.append("\"");
              }
            valueAdded = true;
            // Removing by index while walking backwards keeps the remaining indexes valid.
            attributeListToInclude.remove(index);
          }
        }
      }
    
    // Children follow this row's attributes, with a comma only when something precedes them.
    String childPayload = getChildUpdatePayload(includeNewChildren);  
    if (childPayload.length() > 0) {
      if (valueAdded) sb.append(",");
      sb.append(childPayload);
    }
    
    sb.append("}");
    
    if (logger.isLoggable(Level.FINEST)) {
      logger.finest("XXX: trying to get update payload : "+sb.toString());
    }
    
    return sb.toString();
  }

  
  /**
   * One queued body entry: attribute name, value to send and the dependency count used for
   * ordering.
   */
  class AttributeLevel {
    
    String key;
    Object value;
    int dependencyLevel;
    
    AttributeLevel(String key, Object value, int dependencyLevel) {
      this.key = key;
      this.value = value;
      this.dependencyLevel = dependencyLevel;
    }
    
    String getKey() {
      return this.key;
    }
    
    Object getValue() {
      return this.value;
    }
    
    int getDependencyLevel() {
      return this.dependencyLevel;
    }
  }


  /**
   * Builds the body kept for local storage. Child rows start with their primary key; changed
   * attributes that are not updatable in the current state follow, with percent values turned back
   * into fractions, then the local payloads of dirty children. An exception returns what was built
   * so far, possibly without its closing brace.
   */
  public String getLocalPayload() {
    StringBuilder sb = new StringBuilder();
    
    try {


      sb.append("{");
    Map<String, String> metadataMap = new HashMap<String, String>();
    boolean valueAdded = false;
    boolean isLocalRecord = false;
    
    //only ADFBC definitions carry a primary key
    if (definition instanceof AdfBCTypeDefinition) {
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      String primaryKeyName = adfbcType.getPrimaryKey();
      if (primaryKeyName != null && primaryKeyName.length() > 0 && !newObject) {
         Object primaryKeyValue = this.get(primaryKeyName);
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            isLocalRecord = Utility.isLocalPrimaryKey(primaryKeyValue.toString());
         }
      }
    }
    
    String childPrimaryKeyName = "";
    boolean childPrimaryKeyAdded = false;
    if (parentTypeDefinition != null) {
      AdfBCTypeDefinition adfbcType = (AdfBCTypeDefinition)definition;
      childPrimaryKeyName = adfbcType.getPrimaryKey();
      if (childPrimaryKeyName != null && childPrimaryKeyName.length() > 0) {
         Object primaryKeyValue = this.get(childPrimaryKeyName);
         String primaryKeyType = definition.getAttribute(childPrimaryKeyName).getType();
        
         if (primaryKeyValue != null && primaryKeyValue.toString().length() > 0) {
            sb.append("\"");
            sb.append(childPrimaryKeyName);
            sb.append("\" : ");
            
            if ("string".equalsIgnoreCase(primaryKeyType)) {
              sb.append("\"");
              sb.append(primaryKeyValue);
              sb.append("\"");
            } else {
              sb.append(primaryKeyValue);
            }
            valueAdded = true;
            childPrimaryKeyAdded = true;
         } 
      }
    }

    Iterator<String> keysIter = keySet().iterator();
    while (keysIter.hasNext()) {
      String k = keysIter.next();
      // A child row's primary key, already written, is not repeated.
      if (parentTypeDefinition != null && k.equals(childPrimaryKeyName) && childPrimaryKeyAdded) continue; 
      Object originalValue = originalValues.get(k); 
      Object currentValue = super.get(k);
      if ((currentValue instanceof ArrayList) || 
        ((selfLink != null && (originalValue == null && (!isLocalRecord || !(originalValues.containsKey(k)))))) || 
              (originalValue == currentValue)) {
        continue; 
      }
      if (definition instanceof AdfBCTypeDefinition) {

        if (definition.getAttribute(k) != null && "percent".equalsIgnoreCase(definition.getAttribute(k).getType())) {
          if (currentValue != null && currentValue instanceof Long) {
            currentValue = String.valueOf(currentValue);
          }
          double tempVal = Double.parseDouble(String.valueOf(currentValue));
          tempVal = tempVal / 100;
          currentValue = Double.toString(tempVal);

        } 
      }
      //need to check attribute updatable before adding to the payload.
      boolean isUpdatable= true;
      Attribute attr = definition.getAttribute(k);
        if (attr != null && isNewObject() && ("onCreate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))){
            isUpdatable = true;
        } else if (attr != null && !(isNewObject()) && ("onUpdate".equals(attr.isUpdatable()) || "always".equals(attr.isUpdatable()))) {
            isUpdatable = true;
        } else {
            isUpdatable = false;
        }
      //we want to add if isUpdatable is false
      if (!isUpdatable) {
        if (valueAdded) sb.append(",");
        sb.append("\"");
        sb.append(k);

        if (currentValue ==null) {
          sb.append("\":null");
        } else {
          sb.append("\":\"");
          sb.append(handleMultiLineString(currentValue));
          sb.append("\"");
        }
        valueAdded = true;            
      } 
    }
    
    String childPayload = getChildLocalPayload();  
    if (childPayload.length() > 0) {
      if (valueAdded) sb.append(",");
      sb.append(childPayload);
    }

    sb.append("}");
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("XXX: trying to get local payload : "+sb.toString());
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception while trying to get local payload");
      }
    }
    
    return sb.toString();
  }

  
 
  
  /**
   * Escapes a value for a quoted JSON string: lines split on \n or \r\n are rejoined with the two
   * characters backslash-n after escaping backslashes and then quotes, so say "hi", a line break,
   * x\y becomes say \"hi\"\nx\\y. String.split drops trailing empty lines, so a final line break
   * is lost; other types are returned unchanged.
   */
  private Object handleMultiLineString(Object o) {
    if (o instanceof byte[]) {
      // bytes (a note's text) are sent Base64 encoded, as the server keeps them
      return Base64.getEncoder().encodeToString((byte[]) o);
    }
    if (o instanceof String) {
      String s = (String)o;
      String[] lines = s.split("\\r?\\n");//splits on \n and \r\n
      if (lines.length > 0) {
        StringBuilder sb = new StringBuilder();
        for(int i=0; i<lines.length; i++) {
          if (i>0) sb.append("\\n");
          String escapedValue = lines[i].replaceAll(Matcher.quoteReplacement("\\"), Matcher.quoteReplacement("\\\\"));
          escapedValue = escapedValue.replaceAll(Matcher.quoteReplacement("\""), Matcher.quoteReplacement("\\\""));
          sb.append(escapedValue);
        }
        return sb.toString();
      }
    }
    return o;
  }

  
  /**
   * Null when the row has no self link, such as rows created on the device.
   */
  public AdfBCLink getSelfLink () {
    return this.selfLink;
  }

  
  public String getChangeIndicator () {
      return this.changeIndicator;
  }

  /**
   * Timestamp pattern with milliseconds, tried by _convertDateTimeToLocalTimeZone after the
   * pattern without them.
   */
  private static final String MILLSEC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

  
    
  /**
   * Parses a timestamp with seconds and zone offset, then with milliseconds; null or unparseable
   * input gives the current time.
   */
  private Date _convertDateTimeToLocalTimeZone(Object date) {
    DateFormat dateFormat;
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
      
    try {
    if (date != null)
        return dateFormat.parse(date.toString());
    else {
        return dateFormat.parse("");
    }
    } catch (Exception e) {
    
      //retry with milliseconds
      try {
      DateFormat dateFormatInMillisec = new SimpleDateFormat(MILLSEC_FORMAT);
      if (date != null) {
        return dateFormatInMillisec.parse(date.toString());
      }
      else {
          return dateFormat.parse("");
      }   
      } catch (Exception ex) {
        if (logger.isLoggable(Level.WARNING)) {
          e.printStackTrace();
        }
      } 
    }
    
      return new Date();
  }


  /*
   * Formats the date as yyyy-MM-dd'T'HH:mm:ssXXX
   */
  private String _convertDateTimeToServerTimeZone(Date date) throws ParseException {
    // Null input or a formatting error gives the current time in Date.toString form, not in the
    // ISO pattern.
    DateFormat dateFormat;
    dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    try {
    if (date != null) {
        return dateFormat.format(date);
    }
    } catch (Exception  e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.toString());
      }
    } 
    
    return new Date().toString();
  }

  
  /**
   * Parses a day "yyyy-MM-dd" as local midnight; null or unparseable input gives the current time.
   */
  private Date _convertDateToLocalTimeZone(Object date) {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    try {
    if (date != null)
      return dateFormat.parse(date.toString());
    else {
        return dateFormat.parse("");
    }
    } catch (Exception  e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.toString());
      }
    } 
    
    return new Date();
  }


	  private String _convertDateToServerTimeZone(Date date) throws ParseException {

	  /**
	   * Formats the date as yyyy-MM-dd; falls back to the current date's string form
	   * when the date is null or cannot be formatted.
	   */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	try {
	      if (date != null)
	        return dateFormat.format(date);
	   
	}catch(Exception e){
	      if (this.logger.isLoggable(Level.WARNING)) logger.warning(e.toString());
	    }
	 
	    return new Date().toString();

	  }



	  /**
	   * "Tags__Name" gives "Tags" and "A__B__C" gives "A"; "__local" and "Plain" are returned
	   * unchanged.
	   */
	  private String extractKeyContainingDoubleUnderscores(String strKey) {

	    /**
	     * Remove any portion of the Key String containing two adjacent underscores '__', but 
	     * ignore the special 'meta' keys which begin with double underscores.
	     * 
	     */
	    if (strKey != null && strKey.contains("__")) {
	      if ( !strKey.startsWith("__") ) {
	        String[] keyParts = strKey.split("__");
	        return keyParts[0];
	      }
	    }
	    return strKey;

	  }


	  /**
	   * Checks required attributes: those mandatory but not conditionally so, updatable "always"
	   * and without a default expression must have a non-blank value. A blank but non-null value
	   * is rewritten to "" through put_internal so the UI is notified, and the first failure
	   * returns false. New or dirty children of other types are then validated recursively.
	   */
	  public boolean validate() {

	    String[] attributes = definition.getAttributeNames();
	    for (String attribute: attributes) {
	      boolean isMandatory =
	        (definition.getAttribute(attribute).isMandatory() && !definition.getAttribute(attribute).isMandatoryConditional());
	      boolean doNotSendNULLonPOST =
	        "always".equalsIgnoreCase(definition.getAttribute(attribute).isUpdatable());
	      if ((isMandatory) && (doNotSendNULLonPOST)) {
                // skip mandatory check for expression based attributes -- no need to validate, this will always have a default value
	        if (!definition.getAttribute(attribute).isHasDefaultValueExpression()) {	       
				  String value = (String)get(attribute);
				  if (value == null || value.trim().length() == 0) {
				    if (value != null)
				      put_internal(attribute, ""); // show field is required
				    return false;
				  }
		}
	      }
	    }
	    // check any contained children
	   for (String k : keySet()) {
	      Object currentValue = super.get(k);
	      if (currentValue instanceof java.util.ArrayList) {
	        java.util.List list = (java.util.List)currentValue;

	        for (int i = 0; i < list.size(); i++) {
	          Object o = list.get(i);
	          if (o instanceof PersistenceObject) {
	            PersistenceObject po = (PersistenceObject) o;
	            if (po.getTypeDefinition() != this.definition) {
	              if (po.isNewObject() || po.isDirty() ){  
	                if (!po.validate()) { // recursively validate children
	                  return false;
	                }
	              }
	            }
	          }
	        }
	      }
	   }
	    return true;

	  }


/**
   * Validates against the mandatory 
   * visibility derived from the current 
   * pageflow scope object UIHints.
   * Returns true if all the mandatory fields
   * have required values
   * @return
   */
	  public boolean UIHintsValidate() {

	    // Checks attributes that the page's UIHints mark mandatory under "Type___Attr___mandatory"
	    // with three underscores, such as "Notes___Title___mandatory". A null or blank value, or
	    // "(none)" on an LOV attribute, fails; a failing non-null value is rewritten to "" through
	    // put_internal so the field is flagged.
	    String[] attributes = definition.getAttributeNames();
	    for (String attribute: attributes) {
	      String mandatory_key = definition.getTypeName() + "___" + attribute + "___mandatory";
	      boolean mandatory_value = this.getUIHint(mandatory_key);
		if (mandatory_value) {
			String value = (String)get(attribute);
			boolean isLovSetToNull = false;
			if("(none)".equals(value) && definition.getAttribute(attribute)!=null && definition.getAttribute(attribute).getLov()!=null) {
				isLovSetToNull = true;				
	}
			if (value == null || value.trim().length() == 0 || isLovSetToNull) {
	      if (value != null)
	        put_internal(attribute, ""); // show field is required
	      return false;
	    }
	}
	  }
	    return true;

	  }

	  
	  /**
     * Getter for a UIHints key of the page flow scope, eg UIHints[key]
     * @param key
     * @return boolean whether the hint is set to true
     */
    public boolean getUIHint(String key) {

      // True only when the pageFlowScope UIHints Scope holds the text "true" in any case for key;
      // a missing bean or value gives false.
      boolean value = false;

      Object bean = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UIHints}");
      if (bean != null && bean instanceof Scope) {
          Scope scope = (Scope)bean;
          value = (Boolean.valueOf((String) scope.get(key)));
      }
      return value;

    }

	  
	/**
	 * Returns the absolute path of an attachment file in the attachment directory, creating
	 * missing parent folders; on UWP devices the shared directory setting is first reset under the
	 * framework's directory root. The file itself is not created.
	 */
	public static String _getFilePath(String documentId) {
					
		try {
		    	 
		         if("UWP".equals(DeviceManagerFactory.getDeviceManager().getOs())) {
		        	 Constants.ATTACHMENT_DIRECTORY = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "/attachments/" ;
		         }
		        } catch(Exception e) {
		        	logger.warning("Something went wrong while updating ATTACHMENT_DIRECTORY for windows");
		        } 
		
		String filePath = Constants.ATTACHMENT_DIRECTORY + documentId;
		File file = new File(filePath);
		
		if (!file.exists()) {
		   File directory = file.getParentFile();
		   directory.mkdirs();
		}
		
		return file.getAbsolutePath();
	}

	  
	 /**
	  * Fires a change for "__lastCachedDateTime" so bound views see the new cache time.
	  */
	 public void set__LastCachedDateTime(String __lastCachedDateTime) {
	    String __oldLastCachedDateTime = this.__lastCachedDateTime; 
	    this.__lastCachedDateTime = __lastCachedDateTime;
	    propertyChangeSupport.firePropertyChange("__lastCachedDateTime", __oldLastCachedDateTime, __lastCachedDateTime);
	  }


	  // url ids whose attachment download is currently running
	  private static final Set<Integer> existingAttachmentDownloads = ConcurrentHashMap.newKeySet();


	  /**
	   * Starts a download thread only when the URL id is not already in the shared set of running
	   * downloads; the thread removes the id when it ends.
	   */
	  public void downloadAttachmentInBG(int urlId, String url, String filePath, String key, String attachmentIdentifier,
	                                     boolean appendTimeStampToFilePath) {
	    if (!existingAttachmentDownloads.contains(urlId)) {
	      existingAttachmentDownloads.add(urlId);
	      new AttachmentDataFetchThread(urlId, url, filePath, key, attachmentIdentifier, appendTimeStampToFilePath).start();
	    }
	  }


	  /**
	   * Downloads an attachment off the calling thread, records it in the offline cache, stores
	   * the cache's file URL under key and then fires the change on the framework executor.
	   */
	  class AttachmentDataFetchThread extends Thread {
	    int urlId;
	    String url;
	    String filePath;
	    String key;
	    String attachmentIdentifier;
	    boolean appendTimeStampToFilePath;

	    public AttachmentDataFetchThread(int urlId, String url, String filePath, String key,
	                                     String attachmentIdentifier, boolean appendTimeStampToFilePath) {
	      this.urlId = urlId;
	      this.url = url;
	      this.filePath = filePath;
	      this.key = key;
	      this.attachmentIdentifier = attachmentIdentifier;
	      this.appendTimeStampToFilePath = appendTimeStampToFilePath;
	    }

	    @Override
	    public void run() {
	      try {
	        // The query string is dropped from the target path; with appendTimeStampToFilePath the
	        // cache may store another path, so the stored path is read back from the cache.
	        PersistenceObject.this._storeAttachmentLocally(urlId,
	            PersistenceObject.this.downloadAttachmentStream(url, UrlUtil.removeQueryString(filePath)),
	            attachmentIdentifier, appendTimeStampToFilePath);
	        OfflineCache cache = new OfflineCache();
	        String newFilePath = cache.getAttachmentFileURL(attachmentIdentifier);
	        // The event reports the old path only when it differs from the new one, else "".
	        String oldFilePath = filePath != null && !filePath.equals(newFilePath) ? filePath : "";
	        PersistenceObject.this.putXXX(key, newFilePath);
	        // notify listeners on the framework's executor
	        MafExecutorService.execute(new Runnable() {
	          @Override
	          public void run() {
	            PersistenceObject.this.propertyChangeSupport.firePropertyChange(AttachmentDataFetchThread.this.key,
	                                                                            oldFilePath, newFilePath);
	            AdfmfJavaUtilities.flushDataChangeEvent();
	          }
	        });
	      } catch (Exception e) {
	        PersistenceObject.logger.warning("Something went wrong while doing a background fetch of attachment data.");
	        if (PersistenceObject.logger.isLoggable(Level.WARNING)) PersistenceObject.logger.warning(e.toString());
	        return;
	      } finally {
	        // Runs on success and failure, so a later read can start another download for this id.
	        PersistenceObject.existingAttachmentDownloads.remove(urlId);
	      }
	    }
	  }


	  /**
	   * Starts a new checkpoint for this row and its children; values are captured by put_internal
	   * just before each attribute's first change after this call.
	   */
	  public void checkPoint() {

	    checkPointValues.clear();
	    this.checkPointFlag = true;
	    checkPointChildren();

	  }


	  public boolean isCheckPointed() {
		  return checkPointFlag;
	  }



	public void resetToCheckPoint() {

	    // Restores captured values with super.put, so no events fire and originalValues stays as
	    // it was; children follow, and the shared background fetch times are cleared so the next
	    // read can refetch at once.
	    synchronized (checkPointValues) {
	Iterator<String> iter = checkPointValues.keySet().iterator();
      while (iter.hasNext()) {
	Object k = iter.next();
	super.put((String)k, checkPointValues.get(k));
	    }
	      checkPointValues.clear();
}
	    resetToCheckPointChildren();

	    PersistenceObject.childBackgroundFetchTimes.clear();

	  }


	  /**
	   * Checkpoints one child row found by row key; unknown keys are ignored.
	   */
	  public void checkPointChild(String childTypeName, String rowKey) {

	    try {
	      ArrayList<PersistenceObject> array = (ArrayList<PersistenceObject>) super.get(childTypeName);
PersistenceObject po = _getPOFromRowKey(array, rowKey);
	    if (po != null) {
	          po.checkPoint();
	      }
}
	catch (Exception e) {
	if (logger.isLoggable(Level.WARNING))  logger.warning("XXX Exception when adding rolling back child row");
	    if (logger.isLoggable(Level.WARNING)) logger.warning(e.toString());
	    }

	}


/**
 * Parent type name, or "" for a root row.
 */
public String getParentType() {

	    if (parentTypeDefinition == null)
	      return "";
	    else
	      return parentTypeDefinition.getTypeName();

	  }


	

	  /**
	   * Loads an attachment file for key and returns its local path. FileContents maps to
	   * "/child/Attachment/enclosure/FileContents" under the self href; other keys build a "child"
	   * link, which the attachment check rejects, so they give "". A cached URL returns its stored
	   * path, online the file downloads first, and offline with nothing cached the result is "".
	   */
	  public String loadFileContent(String key) {
	    String filePath = "";
	    boolean isAttachment = "FileContents".equals(key);
	    String linkURL = selfLink.getHref() + (isAttachment ? "/child/Attachment" : ("/child/" + key));
	    AdfBCLink link = new AdfBCLink(
	        new JSONObject("{\n" + "    \"rel\" : \"" + (isAttachment ? "self" : "child") + "\",\n" + "    \"href\" : \"" +
	                       linkURL + "\",\n" +
	                       "    \"name\" : \"" + (isAttachment ? "attachment" : key) + "\",\n" +
	                       "    \"kind\" : \"item\"\n" + "  }"));
	    if (link.getName().toLowerCase().contains("attachment") && "self".equalsIgnoreCase(link.getRelationship())) {
	              
	         String url = link.getHref() + "/enclosure/" + key;
		      if (logger.isLoggable(Level.INFO))
	          logger.info("XXX3 Faulting in enclosure for key " + key + ", url: " + url);
	      

		      String attachmentIdentifier = Utility.generateAttachmentId(url );
	      OfflineCache cache = new OfflineCache();
	      UrlDescrip existingUrlDescrip = cache.findUrl(url);

	      if (existingUrlDescrip.getUrl() != null) { // previously downloaded
	        AttachmentDescrip attachmentDescrip = cache.getAttachment(existingUrlDescrip.getId());
			        filePath = attachmentDescrip.getFilePath();
	        // file already in the local store
	        putXXX(key, filePath);
	        return filePath;
	      }

	      if (!Utility.isOffline()) {
	        if (logger.isLoggable(Level.INFO))
	          logger.info("/nxxx Store attachment locally: " + url + ", to: " + filePath);
		        filePath = _getFilePath(attachmentIdentifier);
	        _storeAttachmentLocally(_storeUrlLocally(url), downloadAttachmentStream(url, filePath),attachmentIdentifier);
	        putXXX(key, filePath);
	      
	        }
	}

	      return filePath;

	  }

	  

	/**
	   * While storing the data related to collection, if any attachment is a part of the collection 
	   * it is handled separately by this method
	   * 
	   * Most of the portion of this method is a duplicate of existing loadFileContent method but for 
	   * the url related portion. This url specific portion is modified to handle the collection 
	   * attachment.
	   * 
	   * @param key
	   * @return
	   */
		public String loadChildAttachment(String key) {
	    // take the first child that has a self link whose name matches the key
	    Object o = super.get(key);
	    // Searches the child collection under key for the first row with a self link named key and
	    // loads that row's FileContents enclosure, returning the cached or downloaded path; null
	    // when no row matches.
	    if (o instanceof CollectionOfPersistenceObjects) {
	      CollectionOfPersistenceObjects co = (CollectionOfPersistenceObjects)o;
	      for (PersistenceObject po : co) {
	        if (po.links != null) {
	          String url = null;
	          for (int i = 0; i < po.links.length(); i++) {
	            AdfBCLink link = new AdfBCLink(po.links.getJSONObject(i));
	            if (key.equals(link.getName()) && "self".equals(link.getRelationship())) {
				              url = link.getHref() + "/enclosure/FileContents";
	              break;
	}
	}
	          if (url != null) {
	           if (logger.isLoggable(Level.INFO)){
				                  logger.info("XXX Faulting in enclosure for key " + key + ", url: " + url);
				}
	            // check url exists in Url Cache, if not call get
			    String attachmentIdentifier = Utility.generateAttachmentId(url);
	            OfflineCache cache = new OfflineCache();
	            UrlDescrip existingUrlDescrip = cache.findUrl(url);
	            String filePath = null;
	            
	            if (existingUrlDescrip.getUrl() != null) { // previously
			        // downloaded
	              AttachmentDescrip attachmentDescrip = cache.getAttachment(existingUrlDescrip.getId());
			            filePath = attachmentDescrip.getFilePath();
	              // file already in the local store
	              putXXX(key, filePath);
	            }

				if(Utility.isOffline()==false) {
						if (logger.isLoggable(Level.INFO))
							logger.info("/nxxx Store attachment locally: " + url + ", to: " + filePath);
						filePath = _getFilePath(attachmentIdentifier);		
						_storeAttachmentLocally(_storeUrlLocally(url), downloadAttachmentStream(url, filePath),attachmentIdentifier);
						
						putXXX(key, filePath);
	            }
	            return filePath;
	          }
	        }
	      }
	    }

	    return null;

	  }

	
	 /**
	  * @param key for the field to handle
	  * @param newValue picture attachment data in the format $$<filename>$$
	  * @return true if key was a picture attachment else false
	  */
	private boolean _storeLocallyIfPictureAttachment(String key, String newValue) {
	    // Handles a new picture: a "$$...$$" FileContents value on a row with a self link whose
	    // name contains "pictureattachment" is decoded to a local file, copied into the attachment
	    // directory under the enclosure URL's id and registered in the cache with a timestamp. A
	    // failed copy returns false, and the value is then stored the normal way.
	    if ("FileContents".equalsIgnoreCase(key) && newValue != null && newValue.startsWith("$$") &&
	        newValue.endsWith("$$") && links != null) {
	      for (int i = 0; i < links.length(); i++) {
	
	        AdfBCLink link = new AdfBCLink(links.getJSONObject(i));
	        if (link.getName().toLowerCase().contains("pictureattachment") &&
	            "self".equalsIgnoreCase(link.getRelationship())) {
	          String url = link.getHref() + "/enclosure/" + key;
	          String decodedFilePath = Utility.decodeOfflineAttachment(newValue);
	          String attachmentIdentifier = Utility.generateAttachmentId(url);
			          String filePath = _getFilePath(attachmentIdentifier);
	          try {
	            Files.copy(Paths.get(decodedFilePath), Paths.get(filePath), StandardCopyOption.REPLACE_EXISTING);
	          } catch (IOException ioe) {
	            ioe.printStackTrace();
	            return false;
	          }
	          OfflineCache cache = new OfflineCache();
	          UrlDescrip existingUrlDescrip = cache.findUrl(url);
	          if (existingUrlDescrip.getUrl() == null)
	            existingUrlDescrip.id = _storeUrlLocally(url);
	          _storeAttachmentLocally(existingUrlDescrip.getId(), filePath, attachmentIdentifier, true);
	          return true;
	        }
	      }
	    }
	    return false;
	  }


/**
 * Checkpoints every child row of every list value.
 */
private void checkPointChildren() {
	Iterator<String> iter = keySet().iterator();
	    while (iter.hasNext()) {
		      Object k = iter.next();
	      Object currentValue = super.get(k);
	      if (currentValue instanceof java.util.ArrayList) {
	        java.util.List list = (java.util.List)currentValue;
	        for (int i = list.size()-1; i >= 0; i--) {
	          Object o = list.get(i);
	          if (o instanceof PersistenceObject) {
	            PersistenceObject po = (PersistenceObject) o;
	            po.checkPoint();
	          }
	        }
	      }
	    }
	}


	/**
	 * The live map, not a copy.
	 */
	public Map<String, Object> getCheckPointValues() {
    	return checkPointValues;
	  }


	  
	  	 
	/**
	 * Wraps a map entry so getValue goes through the overridden get and yields converted or
	 * fetched values, while setValue writes the raw wrapped entry.
	 */
	private class POEntry implements Entry<String, Object> {
	    private Entry<String, Object> _wrappedEntry;


	POEntry(Entry<String, Object> wrapped) {
	      this._wrappedEntry = wrapped;
}

	    public String getKey() {
	      return this._wrappedEntry.getKey();
	}

	    public Object getValue() {
	      return PersistenceObject.this.get(_wrappedEntry.getKey());
	    }

	    public Object setValue(Object newValue) {
	      return this._wrappedEntry.setValue(newValue);
	    }
}


	  @Override
	  public Set<Entry<String,Object>> entrySet() {
	    // A new set on each call, so changing it leaves the map as it is; "__lastCachedDateTime"
	    // and "__transientData" are added when set, "__objectId" and "__local" on every call.
	    Set<Entry<String,Object>> entries = super.entrySet();
	    Set<Entry<String,Object>> result = new HashSet<Entry<String,Object>>(entries.size());
	    for (Entry<String,Object> entry : entries) {
	      result.add(new POEntry(entry));
	    }
	    if (this.__lastCachedDateTime != null) {
	      result.add(new POEntry(new MyEntry<String, Object>("__lastCachedDateTime",
	                                                                this.__lastCachedDateTime)));
	    }
	    if (this.getTransientData() != null) {
	      result.add(new POEntry(new MyEntry<String, Object>("__transientData", getTransientData())));
	    }
	    result.add(new POEntry(new MyEntry<String, Object>("__objectId", getObjectId())));
	    result.add(new POEntry(new MyEntry<String, Object>("__local", isLocal() + "")));
	    return result;
	  }


	/**
	 * Checks only that po's type defines a primary key name, not that po has a key value;
	 * definitions other than AdfBCTypeDefinition give false.
	 */
	protected boolean hasPrimaryKey(PersistenceObject po) {
	    if (po != null && po.getTypeDefinition() instanceof AdfBCTypeDefinition) {
	      AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition) po.getTypeDefinition();
	      String primaryKey = adfbcTypeDef.getPrimaryKey();
	      if (primaryKey != null && primaryKey.length() > 0)
	        return true;
	    }
	    return false;
	  }


	protected void collectDeferredObjects(PersistenceObject po) {
	    // Rows created on the device have nothing to delete on the server, so they are not queued.
	    if (po.isNewObject())
	      return;
defferedDeleteList.add(po);
	

	  }


private void clearDefferedObjects() {
			// Only empties the queue; the removed rows are not put back into their collections.
			if (this.containsDefferedObjects()) {
		this.defferedDeleteList.clear();
			}
		}


public boolean containsDefferedObjects() {
	    return !defferedDeleteList.isEmpty();
  }

  
/**
 * The live queue, not a copy.
 */
public ArrayList<PersistenceObject> getDefferedObjects() {
	    return this.defferedDeleteList;
	  }

	
	/**
	   * Creates a delete payload part for each deffered delete object, skipping the
	   * objects in objectsToSkip and those whose primary key is local.
	   * @param payloads
	   * @param partNumber
	   * @param baseHref
	   * @param objectsToSkip
	   */
	  protected void createDefferedObjectsPayload(ArrayList<String> payloads, int partNumber,
	                                              String baseHref, ArrayList<PersistenceObject> objectsToSkip) {
	    // Part numbers continue from partNumber; rows in objectsToSkip and rows whose primary key
	    // is local are left out. Each path is baseHref + "/child/" + the row's type name + "/" +
	    // its id.
	    ArrayList<PersistenceObject> poList = this.defferedDeleteList;    
	    for (PersistenceObject childDefferedPO : poList) {
	            if (objectsToSkip != null && objectsToSkip.contains(childDefferedPO)) {
	              continue;
	            }
	            // if this object's key is local, skip
	            AdfBCTypeDefinition childDef = (AdfBCTypeDefinition)childDefferedPO.getTypeDefinition();
	            if (childDef != null) {
	              String primaryKeyName = childDef.getPrimaryKey();
	              if (primaryKeyName != null) {
	                Object childKeyValue = childDefferedPO.getXXX(primaryKeyName);
	                if (childKeyValue != null) {
	                  String childKeyValueString = childKeyValue.toString();
	                  if (Utility.isLocalPrimaryKey(childKeyValueString))
	                    continue;
	                }
	              }
	            }
	            String defferedPayloadString =
	              createBatchPayloadForDeletePart(childDefferedPO, partNumber++, baseHref +
	              						"/child/" + childDefferedPO.getTypeDefinition().getTypeName());
	            payloads.add(defferedPayloadString);
	  }
	   
	  }

	  /**
	   * The id is the last segment of the row's self href, so href "B/child/Notes" and a self href
	   * ending "/Notes/7" give { "id": "part5", "path": "B/child/Notes/7", "operation": "delete" }
	   * with no payload. The row must have a self link.
	   */
	  protected String createBatchPayloadForDeletePart(PersistenceObject po, int partNumber, String href) {
	    String childSelfUrl = po.selfLink.getHref();
	    String id = childSelfUrl.substring(childSelfUrl.lastIndexOf("/") + 1);
      
      String relativeUrl = href + "/" + id;
      
	    StringBuffer sb = new StringBuffer();
	    sb.append("\n  { " + "\"id\": \"" + "part" + partNumber + "\", " + "\"path\": \"" + relativeUrl +
	              "\", \"operation\": \"delete\" }");
	    return sb.toString();
	  }


	  /**
	   * Kept outside the map, so it never appears in payloads; get, put_internal and entrySet
	   * reach it through "__transientData".
	   */
	  public void setTransientData(Object transientData) {
	    this.transientData = transientData;
	  }


public Object getTransientData() {
	    return transientData;
	  }


	public void setObjectId(int objectId) {
	    this.objectId = objectId;
	  }


	public int getObjectId() {
	    return objectId;
	  }


  /**
   * Fires the change under both "local" and "__local" with boolean values, while get returns
   * "__local" as text.
   */
  public void setLocal(boolean local) {
    boolean oldLocal = this.local;
	    this.local = local;
    propertyChangeSupport.firePropertyChange("local", oldLocal, local);
	    propertyChangeSupport.firePropertyChange("__local", oldLocal, local);
  }


  

  public boolean isLocal() {
    return this.local;

  }



 /**
  * Mutable detached entry used for pseudo keys in entrySet; setting its value does not touch the
  * map.
  */
 private final class MyEntry<K, V> implements Entry<K, V> {

    private final K key;
    private V value;

    public MyEntry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(V value) {
      V old = this.value;
      this.value = value;
      return old;
    }
  }
}
