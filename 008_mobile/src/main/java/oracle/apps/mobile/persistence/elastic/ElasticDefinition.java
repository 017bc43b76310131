/*
 * Loads the list of search entities from the "Elastic" REST connection, or from a cached copy on
 * disk, and keeps those that are documents, are enabled and map to a resource named in the type
 * XML, keyed by that resource name. loadElasticDefinition reads the cache file when it exists and
 * no cache write is flagged; otherwise it fetches through ElasticSearchAction and then writes a
 * trimmed cache with storeElasticDefinitionLocal. fetchElasticEntity answers per-type lookups on
 * the shared instance and triggers the load on first use. isElasticEnabledForType adds the
 * feature, online and demo checks in front of that lookup.
 */
package oracle.apps.mobile.persistence.elastic;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.RestBasedResponse;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ElasticDefinition {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ElasticDefinition.class);
    
    /**
     * Keys are mapped resource names, or the entity's own name as a fallback; values are the
     * parsed entities that passed the document and enabled filter.
     */
    private Map<String, ElasticEntity> entityMap = new HashMap<String, ElasticEntity>();
    
    private static ElasticDefinition elasticDefInstance = null;    

    /**
     * Set only when a load finishes without an exception; fetchElasticEntity uses it to decide
     * whether a load is still needed.
     */
    private boolean initialized;
    private static ExecutorService _fieldThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Shared across instances: while true, a load skips the cache file and goes to the network. It
     * is set just before a cache write and cleared in loadElasticDefinition's finally block.
     */
    private static AtomicBoolean writeInProgress = new AtomicBoolean(false);


    public ElasticDefinition() {
        super();
      
    }

    /**
     * Created lazily on the first call; later calls return the same object, whose map and
     * initialized flag serve all lookups.
     */
    public static ElasticDefinition getInstance() {
        if (elasticDefInstance == null) {
            elasticDefInstance = new ElasticDefinition();
        }
        return elasticDefInstance;
    }

    public Map<String, ElasticEntity> getEntityMap() {
        return entityMap;
    }

    public void setEntityMap(Map<String, ElasticEntity> entityMap) {
        this.entityMap = entityMap;
    }

    /**
     * Returns at once while the load runs on a new thread; callers learn that it has finished only
     * through isInitialized.
     */
    public void loadElasticDefinitionBackground() {

        Thread t = new Thread() {
            public void run() {
                loadElasticDefinition();
                
            }
        };
        t.start();

    }
    public void loadElasticDefinition() {
        try {
            JSONObject result = null;
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            
            String connectionName = Utility.getSupportedConnectionName("Elastic");
            
            // The full URL, including the 500-entity limit, is also the key for the cache file
            // name, so each connection endpoint gets its own cache.
            String endPoint = restServiceAdapter.getConnectionEndPoint(connectionName) + "/entities?limit=500" ;
            
            File cacheFile = new File(TypeLibrary.getCacheFileName(endPoint));

             // Cached path: used only when a cache file exists and no write is flagged; otherwise
             // the entity list is fetched over the network below.
             if (cacheFile.exists() && !writeInProgress.get()) {
                FileInputStream fis = new FileInputStream(TypeLibrary.getCacheFileName(endPoint));
                result = RestBasedProvider.getFromStream(fis);
                fis.close();
            } else {
                // Timing and stats are recorded only for the network fetch, not for cache reads.
                ModelStats.getInstance().startEvent(ModelStats.REQUEST_RESPONSE);
                Monitor mReq = MonitorFactory.getInstance().getMonitor("Utility-monitor-0", Level.INFO, "Load elastic entities");
                mReq.start();

                ElasticSearchAction elasticAction = ElasticSearchAction.getInstance();
                // A GET with a null payload sends no body; the casts expect the action to return a
                // RestBasedResponse holding a JSONObject.
                RestBasedResponse rbe = (RestBasedResponse) elasticAction.invoke(endPoint, null, "GET");
                result = (JSONObject) rbe.getResult();
                mReq.addObservation();
                ModelStats.getInstance().endEvent();
            }

            if (null != result) {
                JSONArray items = result.getJSONArray("items");
                if (items != null && items.length() > 0) {
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);

                        String currEntity = item.optString("entityName", "");

                        // The entity is kept only when its mapped resource name appears among the
                        // resourceName attributes in the type XML.
                        String adfbcResource = Utility.getMappingADFBCResource(currEntity);

                        ArrayList<String> adfbcResourcesList = getTypeAdfBcResourceNames();

                        if (adfbcResourcesList.contains(adfbcResource)) {

                            ElasticEntity entity = new ElasticEntity(item);
                            // Entities that are not documents, or are disabled, are parsed but
                            // never stored.
                            if (entity.isDocument() && entity.isEnabled()) {
                                if (null != adfbcResource)
                                    getEntityMap().put(adfbcResource, entity);
                                else
                                    getEntityMap().put(entity.getEntityName(), entity);
                            }
                        } 
                    }
                    // Raising the flag before the write makes any load that checks it meanwhile
                    // fetch from the network rather than read the cache file; the finally block
                    // below clears it even if the load fails.
                    writeInProgress.set(true);
                    // The map is filled before this call, which then prunes items out of the same
                    // result object for the cache copy.
                    storeElasticDefinitionLocal(result, endPoint);
                }
            }
            // Also reached when the result is null or has no items, so an empty map still counts
            // as loaded and no reload is attempted.
            this.initialized = true;
            
        } catch (Exception e) {
            logger.severe("Exception in loading elastic definition" + e);
        } finally {
            writeInProgress.set(false);
        }
        return;

    }

    /**
     * Writes only when no cache file exists yet; an existing cache is never rewritten here.
     */
    private void storeElasticDefinitionLocal(JSONObject json, String endpoint) {
        File cacheFile = new File(TypeLibrary.getCacheFileName(endpoint));

        if (!cacheFile.exists()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info("XXX Caching elastic object output for " + endpoint);
            }
           
            PrintWriter writer = null;
            
            try {
                JSONArray items = json.getJSONArray("items");

                if (items != null && items.length() > 0) {
                    // Walks backwards so that removing index i shifts only items already visited:
                    // removing index 2 of 5 moves items 3 and 4 down, and both were handled
                    // earlier.
                    for (int i = items.length() - 1; i >= 0; i--) {
                        JSONObject item = items.getJSONObject(i);

                        String currEntity = item.optString("entityName", "");
                        String adfbcResource = Utility.getMappingADFBCResource(currEntity);
                        ArrayList<String> adfbcResourcesList = getTypeAdfBcResourceNames();
                        boolean document = item.optBoolean("isDocument",false);
                        boolean enabled = item.optBoolean("isEnabled",false);

                        // Same filter as the load, but it reads the raw isDocument and isEnabled
                        // flags; kept items lose every link except "self" and their entityUuid
                        // before being written.
                        if (adfbcResourcesList.contains(adfbcResource) && document && enabled) {
                            stripLinks(item);
                            stripAttributes(item);
                        } else {
                            items.remove(i);
                        }
                    }
                }        
                writer = new PrintWriter(TypeLibrary.getCacheFileName(endpoint), "UTF-8");
               
                writer.print(json.toString());
                
            } catch (Exception ex) {
                if (logger.isLoggable(Level.INFO)) {
                    logger.info("Store elastic locally exception : " + endpoint);
                }    
            } finally {
                if (writer != null) writer.close();
            } 
           
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Returns the elastic entity for the type's base type name, or null if the type is not elastic enabled
    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    public static ElasticEntity fetchElasticEntity(TypeDefinition def) {
        
        // The page-flow value decides whether CallsToLog is excluded below.
        String selectedValue = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.SelectedValue}");

        // Three cases return null, which makes them count as not search-enabled: CallsToLog only
        // when the selected value is "Calls to Log", ActivityTimelineMaster always, and any type
        // whose base type name is "resources".
        if (("CallsToLog".equals(def.getTypeName()) && (selectedValue != null && selectedValue.equals("Calls to Log")) ) || "ActivityTimelineMaster".equals(def.getTypeName()) ||
            "resources".equals(def.getBaseTypeName())) {
            return null;
        }
        
        ElasticDefinition elasticDef = ElasticDefinition.getInstance();

        // The first call loads synchronously on the caller's thread; if that load throws,
        // initialized stays false and the next call tries again.
        if (!elasticDef.isInitialized()) {
            elasticDef.loadElasticDefinition();
        }
        // Looks up by base type name, so the name must equal the resource name used as the map
        // key.
        return elasticDef.getEntityMap().get(def.getBaseTypeName());
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Collects, in document order, the resourceName attribute of each "type" element in the type
     * XML and skips elements without one. Duplicate names are kept.
     */
    private ArrayList<String> getTypeAdfBcResourceNames(){
        Node typeNode = null;
        NodeList typeNodeList = TypeLibrary.getTypeXmlDocument().getDocumentElement().getElementsByTagName("type");
        
        ArrayList<String> adfbcResources = new ArrayList<String>();
            for (int i = 0; i < typeNodeList.getLength(); i++) {
                typeNode = typeNodeList.item(i);
                
                if (typeNode != null && typeNode.getNodeType() == Node.ELEMENT_NODE) {
                    if ("type".equals(typeNode.getNodeName()) && (null != typeNode.getAttributes().getNamedItem("resourceName") && (null != typeNode.getAttributes().getNamedItem("resourceName").getNodeValue()))) {
                        adfbcResources.add(typeNode.getAttributes().getNamedItem("resourceName").getNodeValue());
                    }
                }
            } 
            
        return adfbcResources;
    }
    
   /**
    * Keeps only links named "self"; a link with no name defaults to "uknown" and is removed. The
    * loop walks backwards so removals do not skip entries.
    */
   private void stripLinks(JSONObject json) {
    JSONArray links = json.getJSONArray("links");
    
    if (null != links) {
        
        for (int i = links.length() - 1; i >= 0; i--) {
            JSONObject link = links.getJSONObject(i);

            String name = link.optString("name", "uknown"); 
            if (!"self".equals(name)) {
                links.remove(i);
            }
            
        }
    }
   }
    
    
    /**
     * Removes entityUuid from the item that will be written to the cache.
     */
    private void stripAttributes(JSONObject json) {
        if (json.has("entityUuid")) {
            json.remove("entityUuid");
        }
        
        
    }
    

    
    
    /**
     * Returns true only when search is enabled, the app is online, demo mode is off and an entity
     * is found; the lookup may trigger a synchronous definition load.
     */
    public static boolean isElasticEnabledForType(TypeDefinition typeDef) {
        boolean isElasticEnabled = false;
        
        if (Utility.isElasticSearchEnabled() && !Utility.isOffline() && !Utility.isDemoMode()) {
            
            ElasticEntity elasticEntity = fetchElasticEntity(typeDef);
            if (null != elasticEntity)
                isElasticEnabled = true;

        }
        return isElasticEnabled;
    }
        
    
}
