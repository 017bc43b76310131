/*
 * Backs mobile pages with a map from type name to CollectionOfPersistenceObjects, which are
 * loaded, paged, saved and refreshed through TypeLibrary. Fetch entry points build a list of query
 * names, reset the type's offset in queryRange and call the paged fetchObjects. That method stores
 * the first page, sets the "hasMore" entries of properties and may start a DataThread that loads
 * the next page into preLoadedPagedSet; rangeChange appends that page when the list scrolls to its
 * end, and pagingRequestRunning allows one such background request at a time. TypeLibrary calls
 * back into updatedData and processingOfObjectComplete, which compare or mark rows and fire
 * provider events through providerChangeSupport, mostly via DataUpdateThread on
 * MafExecutorService. Commit, rollback and checkpoint walk the associated types recorded by
 * fetchAssociatedTypes before the types in typeNameList, while lastQuery and lastOrderBy carry the
 * current search into reload, sort, reset and paging.
 */
package oracle.apps.mobile.persistence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.RangeChangeEvent;
import oracle.adfmf.amx.event.RangeChangeListener;
import oracle.adfmf.bindings.dbf.AmxBindingContainer;
import oracle.adfmf.bindings.dbf.AmxBindingContext;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.java.beans.PropertyChangeEvent;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.persistence.offline.cache.CacheException;
import oracle.apps.mobile.persistence.savedSearch.SavedSearch;
import oracle.apps.mobile.scripts.CXScriptConfigurationManager;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.api.EventContext;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.ScriptDataAccess;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.scripts.exception.EventOutcomeFailException;
import oracle.apps.mobile.scripts.util.CXEventContextImpl;
import oracle.apps.mobile.scripts.util.ScriptUtil;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.ui.bean.SavedSearchBean;
import oracle.apps.mobile.ui.bean.Scope;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;
import oracle.apps.mobile.usage.UsageConstants;
import oracle.apps.mobile.usage.UsageMonitor;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * The UI range, refresh, transaction, property and script callbacks are implemented on the same
 * object that holds the data, so TypeLibrary and the script engine are handed this instance
 * directly. get is overridden so that "objects", "savedSearches", "properties" and
 * "sortableFieldSet" resolve to derived values, while other keys look up stored collections by
 * type name.
 */
public class BaseMobileDataControl extends HashMap<String, Object>
  implements RangeChangeListener, DataRefreshCallback, PropertyChangeListener, IProcessTransactionListener,
             ScriptDataAccess {
  private static ADFMobileLogger logger = 
    ADFMobileLogger.createLogger(BaseMobileDataControl.class);

  /**
   * When true, a first page that reports more rows starts a background fetch of the next page.
   * When false, rangeChange answers every request with no rows and hasMore false, so the list
   * stops at the first page.
   */
  protected boolean preFetchNextPage = true;
  /**
   * Type names split from the comma-separated constructor argument. Element 0 is the primary type
   * that the no-argument overloads and processingOfObjectComplete use.
   */
  protected String[] typeNameList = null;
  /**
   * Names of the types linked to the primary type, rebuilt by each fetchAssociatedTypes call.
   * commit, rollback and checkPoint handle these before the types in typeNameList.
   */
  protected ArrayList<String> assoicatedTypeNames = new ArrayList<String>();
  /**
   * Query name most recently chosen by the fetch methods; several of them assign "default" here
   * before building their query list.
   */
  protected String queryName = null;
  /**
   * Single object loaded by either fetchObject variant; it is also added to that type's
   * collection.
   */
  protected PersistenceObject detailPo = null;
  /**
   * Primary key attribute per type, filled only for AdfBC type definitions. commitType uses it to
   * publish a created row's key, and _fetchObjects uses it to publish the key of a lone result.
   * The script event methods use it to name the row key field, and a missing entry makes them
   * throw.
   */
  protected HashMap<String, String> primaryKeys = new HashMap<String, String>();
  /**
   * Compared case-insensitively with pageType in _fetchObjects; only list pages pick up a saved
   * search.
   */
  private String LIST_PAGE_TYPE = "List";
  private String pageType = null;
  /**
   * Query names of the current search. reload, sort, reset and the rangeChange prefetch rebuild
   * their query lists from it and append the base query again. sort and reset copy it directly, so
   * a list fetch must have set it first.
   */
  private ArrayList<String> lastQuery = null;
  /**
   * Order name reused by reload, advancedSearch and background paging. _fetchObjects and reset set
   * it to "default", sort sets "custom", and search sets "" when the profile option disables
   * sorting.
   */
  private String lastOrderBy = null;
  private static String DEFAULT_QUERY = "default";
  /**
   * Appended last to the query lists of the list fetches and of the background page requests.
   */
  private static String BASE_QUERY = "base";
  /**
   * Query name that search places between the optional parent query and the base query.
   */
  private static String SEARCH_QUERY = "simpleSearch";
  /**
   * Saved searches gathered at construction from the AdfBC types in typeNameList and returned for
   * the "savedSearches" key.
   */
  private List<SavedSearch> savedSearches = null;
  private HashMap<String, ArrayList> _newRows = 
    new HashMap<String, ArrayList>();

  /**
   * Page size. It is passed as the limit of paged fetches and added to queryRange after each first
   * page.
   */
  protected int rangeSize = 15;
  /**
   * String values exposed through get("properties"). "hasMore", and "hasMore" followed by a type
   * name, hold String.valueOf of the collection's more-rows flag. "lastCachedDateTime" is copied
   * from a first page. All of them start as empty strings.
   */
  protected HashMap<String, String> properties = new HashMap<String, String>();
  /**
   * Per type, the offset where the next paged fetch starts. Fetch entry points set it to 0 and a
   * first page adds rangeSize to it. rangeChange sets it to the current row count before
   * prefetching, and updatedData sets it to rangeSize after swapping a collection.
   */
  protected HashMap<String, Integer> queryRange;

  /**
   * Takes the comma-separated type names and the page type from a new FragmentBean instead of from
   * arguments.
   */
  public BaseMobileDataControl() {
      if (logger.isLoggable(Level.INFO)) {
        logger.info("XXXX In BaseMobileDataControl constructor");
      }
    FragmentBean fb = new FragmentBean();
    String typeNames = fb.getType();
    pageType = fb.getPageType();
    _constructorLogic(typeNames);
  }

  /**
   * typeNames is split on commas and must not be null. pageType is compared with the list page
   * type when _fetchObjects picks a saved search.
   */
  public BaseMobileDataControl(String typeNames, String pageType) {
    this.pageType = pageType;
    _constructorLogic(typeNames);
  }
  
  /**
   * Refresh and change events fired here reach the listeners added by addProviderChangeListener.
   * Refreshing the name "properties" signals that the properties map changed.
   */
  protected ProviderChangeSupport providerChangeSupport =
  new ProviderChangeSupport(this);
    
    /**
     * Set while reload runs, so an overlapping reload call returns without fetching.
     */
    private AtomicBoolean _isReloadInProgress = new AtomicBoolean();
 
 /**
  * Active context captured when the control is built. updatedData drops refresh callbacks that
  * arrive while a different context is active.
  */
 protected String activeContextId;
  
  /**
   * Initialises the shared maps. For each type it then records AdfBC primary keys and saved
   * searches and puts an empty collection, so get returns a collection before the first fetch. An
   * UnknownTypeException thrown inside the loop ends it silently, and the types after it get no
   * empty collection.
   */
  private void _constructorLogic(String typeNames){
         activeContextId = AdfmfJavaUtilities.getActiveContextId();
    properties.put("hasMore", "");
    properties.put("lastCachedDateTime", "");
    // String.split returns at least one element, so typeNameList[0] exists. For example
    // "AccountMaster,AccountDetail" gives two types and adds the key "hasMoreAccountMaster".
    typeNameList = typeNames.split("\\,");
    if (typeNameList!=null && typeNameList.length>0){
    properties.put("hasMore"+typeNameList[0], "");
    }
    if(savedSearches == null) {
          savedSearches = new ArrayList<SavedSearch>(); 
    }
    if (queryRange == null)
      queryRange = new HashMap<String, Integer>();
    try {
      for (String shapedType : typeNameList) {
        TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(shapedType);
        // Only AdfBC definitions contribute a primary key and saved searches; other definition
        // types still get an empty collection below.
        if(def instanceof AdfBCTypeDefinition) {
        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)def;
        primaryKeys.put(shapedType, adfbcTypeDef.getPrimaryKey());
            if (logger.isLoggable(Level.FINE)) {
      logger.fine("XXX Primary Key for "+shapedType+" is "+ primaryKeys.get(shapedType));
            }
        // Saved searches of all types are appended to one shared list, in the map's iteration
        // order.
        Map<String, SavedSearch> savedSearchMap = SavedSearchBean.getInstance().getSavedSearchesForShapedType(shapedType);
        if (savedSearchMap != null && savedSearchMap.size() > 0) {
          for (String s: savedSearchMap.keySet()) {
              SavedSearch ss = savedSearchMap.get(s);
              savedSearches.add(ss);
           }
           if(logger.isLoggable(Level.FINEST)) {
               logger.finest("IG:SavedSearch list of saved searches: " + savedSearches);
           }
        }
        }
        createEmptyCollection(shapedType);
      }
    } catch (UnknownTypeException e) { }
  }
 
 /**
  * Fetches a page at the type's current offset, which is 0 when none is recorded. It therefore
  * loads a first page only when queryRange for the type is 0 or absent; any other offset makes the
  * paged method treat the call as a background page. The query names are copied into lastQuery,
  * which callers may then overwrite.
  */
 public void fetchObjects(String typeName, ArrayList<String> queryNames) {
    queryRange.put(typeName, getQueryRange(typeName));
    lastQuery = new ArrayList<String>(); 
    if (queryNames != null)
    lastQuery.addAll(queryNames);
    // Uses the "default" order and the source named by the configured data fetch policy. valueOf
    // throws if the policy string matches no enum constant.
    fetchObjects(typeName, queryNames, queryRange.get(typeName), rangeSize,
                 "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
  }


  /**
   * Returns the fetched collection to the caller without storing it in this map or touching
   * queryRange, hasMore or the prefetch state. An offline error opens the container's
   * offlineSettings dialog with translated text, and any other error is logged; both return the
   * empty collection built before the call. Usage is logged first, as READ, or as MAP for type
   * names starting with "Nearby".
   */
  protected CollectionOfPersistenceObjects fetchObjectsDirectly(String typeName, ArrayList<String> queryNames,
                                        int offset, int limit,
                                        String orderBy,
                                        TypeLibrary.DATA_FETCH_SOURCE fetchSource) {
      Monitor m=null;
          if(oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
          m = MonitorFactory.getInstance().getMonitor("BaseMobileDataControl.fetchObjectsDirectly", typeName,
                                                      Level.INFO, "BaseMobileDataControl.fetchObjectsDirectly");
          m.start();
          }
                                            
      // Capture usage
     
      if (Utility.isUsageTrackingEnabled()) {
          TypeDefinition def = null;
          try {
              def = TypeLibrary.getInstance().getTypeDefinition(_getObjectType(typeName));
          } catch (Exception e) {
              if(logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to get type definition while capturing usage for typeName : " +
                                          typeName);
                }
          }
          
          if (def != null && !def.isIgnoreSmartAccess()) {
            Map<String,String> usageLog = new HashMap<String,String>();
      
            // Type definition base name
            String objType = _getObjectType(typeName);

            usageLog.put("viewName", UsageMonitor.getViewName(typeName, objType));
            if((typeName != null && typeName.startsWith("Nearby"))) {
                usageLog.put("action", UsageConstants.Action.MAP.getValue());
            }
            else
                usageLog.put("action", UsageConstants.Action.READ.getValue());
            
            usageLog.put("objectType",  UsageMonitor.getMappedObjectType(objType));
            UsageMonitor.logMapInfo(usageLog);
          }
      }
      
        TypeLibrary tlib = TypeLibrary.getInstance();
        // Built before the try so the failure paths have an empty collection of the right type to
        // return. A lookup failure on this line is thrown to the caller because it sits outside
        // the try.
        CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(tlib.getTypeDefinition(typeName));
        try {
            pos =
              tlib.getPersistenceObjects(typeName, queryNames, offset, 
                                         limit, orderBy, this, fetchSource);
          } catch (OfflineException offlineException) {
              String message = Utility.getTranslatedString("ConnectionFailed");
              String header = Utility.getTranslatedString("ConnectionError");
              String buttons = Utility.getTranslatedString("OptionsConnectionFailed");
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                        "offlineSettings",
                                                                        new Object[] {
                                                                            message,
                                                                          header,
                                                                          buttons });
              return pos;
          }  catch (Exception e) {
          if(logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX Exception in fetchObjectsDirectly "+e.toString());
            }
          if(logger.isLoggable(Level.WARNING)) {
            e.printStackTrace();
            }
            return pos;
        } finally {
            // Runs on success and on every failure path, so the first-responder message and the
            // monitor observation happen in all cases.
            Utility.fireFirstResponderMessage();
          if(m!=null) {
              m.addObservation();
          }
        }
      return pos;
  }


  /**
   * Central paged fetch, where the offset picks the mode. -1 loads and stores the whole result. 0
   * stores a first page, records hasMore and the cache time, advances queryRange and may start a
   * background prefetch. Any other offset is a background page, kept in preLoadedPagedSet for
   * rangeChange. Failures other than going offline leave an unpaged or first-page type with an
   * empty collection; a failed background page only clears pagingRequestRunning.
   */
  protected void fetchObjects(String typeName, ArrayList<String> queryNames,
                            int offset, int limit,
                            String orderBy,
                            TypeLibrary.DATA_FETCH_SOURCE fetchSource) {
      Monitor m =null;
          if(oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
                m = MonitorFactory.getInstance().getMonitor("BaseMobileDataControl.fetchObjects", typeName,  Level.INFO,
                                                      "BaseMobileDataControl.fetchObjects");
                m.start();
          }
                                            
     // Capture usage
    
      if (Utility.isUsageTrackingEnabled()) {
          TypeDefinition def = null;
          try {
              def = TypeLibrary.getInstance().getTypeDefinition(_getObjectType(typeName));
          } catch (CacheException ce) {
             if (logger.isLoggable(Level.WARNING))
              logger.warning("Cache Exception : Unable to get type definition while capturing usage for typeName : " +
                                        typeName);
              if(Utility.isRelayCacheException())
                throw ce;
          } catch (Exception e) {
              if(logger.isLoggable(Level.WARNING)){
                logger.warning("Unable to get type definition while capturing usage for typeName : " +
                                          typeName);
              }
          }
          
          if (def != null && !def.isIgnoreSmartAccess() ) {
               
            Map<String,String> usageLog = new HashMap<String,String>();
            // Type definition base name
            String objType = _getObjectType(typeName);

            usageLog.put("viewName", UsageMonitor.getViewName(typeName, objType));
            // Voice search takes precedence: a query list containing "voiceSearch" is logged as
            // VOICE even for a "Nearby" type.
            if(queryNames != null && queryNames.contains("voiceSearch")) {
                usageLog.put("action", UsageConstants.Action.VOICE.getValue());
            }
            else if((typeName != null && typeName.startsWith("Nearby"))) {
                usageLog.put("action", UsageConstants.Action.MAP.getValue());
              }
            else
                usageLog.put("action", UsageConstants.Action.READ.getValue());
            
            usageLog.put("objectType", UsageMonitor.getMappedObjectType(objType));
            UsageMonitor.logMapInfo(usageLog);
          }
        }
            
      //init first
      _newRows.put(typeName, new ArrayList());
      
        TypeLibrary tlib = TypeLibrary.getInstance();
    try {
      // Unpaged mode: the whole result replaces the collection and only the two hasMore entries
      // change. queryRange, the cache time and prefetching are left alone.
      if (offset == -1){
      putCollection(typeName,
            tlib.getPersistenceObjects(typeName, queryNames, offset, 
                                       limit, orderBy, this, fetchSource));
      properties.put("hasMore", 
                     String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
        properties.put("hasMore"+typeName, 
                     String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
      } else if (offset == 0) {
          // First-page mode: the collection is replaced, and its hasMore flag and cache time are
          // published before the offset is advanced.
          putCollection(typeName,
                        tlib.getPersistenceObjects(typeName, queryNames,
                                                   offset, limit, orderBy, this, fetchSource));
        properties.put("hasMore", 
                     String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
        properties.put("hasMore"+typeName, 
                       String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
        properties.put("lastCachedDateTime", 
                     ((CollectionOfPersistenceObjects)super.get(typeName)).getLastCachedDateTime());
        // Advances the next-page offset. Callers set it to 0 first, so with rangeSize 15 it
        // becomes 15, which is where the prefetch below starts.
        Integer size = queryRange.get(typeName);
        size = size==null?0:size;
        queryRange.put(typeName, size + rangeSize);
        // Publishes the loaded row count in pageFlowScope under the type name itself.
        Utility.setELValue("#{pageFlowScope."+typeName+"}", ((CollectionOfPersistenceObjects)super.get(typeName)).size());
        // compareAndSet lets only one background page request run at a time. If one is already
        // running, no new thread starts.
        if (((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore() && preFetchNextPage && 
                  pagingRequestRunning.compareAndSet(false, true)) {
          // Load the next page in the background
          Thread fetchThreadNext =  new Thread(new DataThread(typeName, queryRange.get(typeName), limit, queryNames , orderBy, false));
          fetchThreadNext.start();
        }
      }
      else {
        //Background paging operation is complete
          if(logger.isLoggable(Level.FINE)) {
              logger.fine("XXX Background paging request returned.... offset is " +
                               offset + " queryRange is " +
                               queryRange.get(typeName).toString() +
                               " collection has " +
                               ((CollectionOfPersistenceObjects)super.get(typeName)).size());
          }
          // Background pages always use the BOTH source, whatever source the caller passed.
          CollectionOfPersistenceObjects nextPage = tlib.getPersistenceObjects(typeName, queryNames, offset, limit, orderBy, this, TypeLibrary.DATA_FETCH_SOURCE.BOTH);
          // The page is kept only if it starts right after the rows now shown. With 15 rows
          // loaded, a page fetched at offset 15 is kept. If a new search meanwhile replaced the
          // collection with, say, 4 rows, the page is dropped.
          if (offset == ((CollectionOfPersistenceObjects)super.get(typeName)).size()){
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("XXX Applying background page to preLoadedPagedSet");
            }
            // Replaces any earlier preloaded page for the type. rangeChange appends it and then
            // resets the entry to an empty collection.
            preLoadedPagedSet.put(typeName, nextPage);
          } else{
            if(logger.isLoggable(Level.FINE)) {
              logger.fine("XXX Skipping applying this page because it is not longer the correct page");
              }
          }
          // Cleared before replaying the delayed event so that rangeChange can start the following
          // prefetch.
          pagingRequestRunning.set(false);
          // A range change that arrived while this page was loading got no rows and was parked.
          // Replaying it now delivers the page just stored, and the flush is then posted to
          // MafExecutorService rather than run inline.
          if (delayedRangeChangeEvent!=null){
            if (logger.isLoggable(Level.INFO)) {
              logger.info("XXXX Firing delayed rangeChange");
            }
            rangeChange(delayedRangeChangeEvent);
            delayedRangeChangeEvent=null;
            MafExecutorService.execute(new Thread() {
                public void run() {
                  AdfmfJavaUtilities.flushDataChangeEvent();
                }
            });
          }
      }
    } catch (OfflineException offlineException) {
        // Offline: the user is offered the offline settings dialog, and the current collection is
        // kept as it was.
        String message = Utility.getTranslatedString("ConnectionFailed");
        String header = Utility.getTranslatedString("ConnectionError");
        String buttons = Utility.getTranslatedString("OptionsConnectionFailed");
         AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "offlineSettings",
                                                                  new Object[] {
                                                                      message,
                                                                    header,
                                                                    buttons });
        // Background pages hold pagingRequestRunning, so they release it here.
        if (offset != -1 && offset != 0)
          pagingRequestRunning.set(false);
        return;
    } catch (CacheException ce) {
        // On a failed unpaged or first-page fetch the type gets an empty collection, so the UI
        // binds to no rows rather than stale ones. A failed background page only clears the
        // paging flag. The cache exception is rethrown only when Utility says to relay it.
        if (offset == -1 || offset == 0)
          putCollection(typeName, new CollectionOfPersistenceObjects(tlib.getTypeDefinition(typeName)));
        else
          pagingRequestRunning.set(false);
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX Cache Exception in fetchObjects "+ce.toString());
        }
        if(logger.isLoggable(Level.WARNING)) {
          ce.printStackTrace(); 
          }
        if(Utility.isRelayCacheException())
          throw ce;
      } catch (Exception e) {
        // Same handling as a cache failure, except that the exception is never rethrown.
        if (offset == -1 || offset == 0)
          putCollection(typeName, new CollectionOfPersistenceObjects(tlib.getTypeDefinition(typeName)));
        else
          pagingRequestRunning.set(false);
        if (logger.isLoggable(Level.WARNING)) {
          logger.warning("XXX Exception in fetchObjects "+e.toString());
        }
      if(logger.isLoggable(Level.WARNING)) {
            e.printStackTrace();
          }
    } finally {
        // Runs even when a cache exception is rethrown above.
        Utility.fireFirstResponderMessage();
        if(m!=null) {
            m.addObservation();
        }
    }
  }

  /**
   * Replaces the type's collection with one holding the single object found by id, marked as
   * having no more rows. The collection is emptied first, so on failure it stays empty and
   * detailPo keeps its previous value.
   */
  @Deprecated
  protected void fetchObject(String typeName, String id) {
    createEmptyCollection(typeName);

    TypeLibrary tlib = TypeLibrary.getInstance();
    try {
      detailPo = tlib.getPersistenceObject(typeName, id);
      ((CollectionOfPersistenceObjects)super.get(typeName)).add(detailPo);
      ((CollectionOfPersistenceObjects)super.get(typeName)).setHasMore(false);
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)) {
            logger.warning("BaseBeanDC fetchObject exception: " + e.toString());
          }
    }
  }

  /**
   * Same as the deprecated overload, but looks the object up by alternate and primary key with the
   * configured fetch policy and passes this control as the refresh callback.
   */
  protected void fetchObject(String typeName, String alternateKey,
                             String primaryKey) {
    createEmptyCollection(typeName);

    TypeLibrary tlib = TypeLibrary.getInstance();
    try {
      detailPo =
          tlib.getPersistenceObject(typeName, alternateKey, primaryKey, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()),this);
      ((CollectionOfPersistenceObjects)super.get(typeName)).add(detailPo);
      ((CollectionOfPersistenceObjects)super.get(typeName)).setHasMore(false);
      } catch (Exception e) {
          if(logger.isLoggable(Level.WARNING)) {
        logger.warning("BaseBeanDC fetchObject exception: " + e.toString());
      }
    }
  }

  protected void createEmptyCollection() {
            createEmptyCollection(typeNameList[0]);
  }
    /**
     * Puts a new empty collection for the type, replacing any existing one. On failure, such as an
     * unknown type, the map is left unchanged and the error is only logged.
     */
    public void createEmptyCollection(String typeName) {
      
    TypeLibrary tlib = TypeLibrary.getInstance();
        try {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
      putCollection(typeName,new CollectionOfPersistenceObjects(def));
        } catch (Exception e) { 
            if(logger.isLoggable(Level.WARNING)) {
          logger.warning("BaseBeanDC createEmptyCollection exception: " + e.toString());
        }
        }
    }

    /**
     * Navigation form of commit: returns the given outcome on success and "" on failure.
     */
    public String commit(String action) {
        return commit(action, false);
    }

    /**
     * Swallows every commit failure, including a missing mandatory field, and reports the result
     * through pageFlowScope. On failure commitSucceeded and isCommitDisabled both become "N"; on
     * success commitSucceeded becomes "Y".
     */
    public String commit(String action, boolean forceForeground){
       try {
      commit(forceForeground);
      Utility.setELValue("#{pageFlowScope.commitSucceeded}", "Y");
      return action;
       } catch (Exception e) {
         if(logger.isLoggable(Level.WARNING)) {
          logger.warning("XXX: commit failed with exception " + e.getStackTrace());
         }
         if(logger.isLoggable(Level.WARNING)) {
           e.printStackTrace();
           }
      Utility.setELValue("#{pageFlowScope.commitSucceeded}", "N");
      Utility.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
      return "";
    }
    }


    /**
     * Commits with a provider refresh and without forcing foreground processing.
     */
    public void commitType(String typeName) throws Exception {
        commitType(typeName, true, false);
    }

    public void commitType(String typeName, boolean doProviderRefresh) throws Exception {
      commitType(typeName, doProviderRefresh, false);
    }
    
    /**
     * Writes the type's new and changed rows through TypeLibrary and swaps each returned row in at
     * the same index. Rows are walked from the end so that removing or replacing index i leaves
     * the unvisited lower indexes unchanged. The first invalid row or failed write throws; rows at
     * higher indexes are already written, those below stay untouched, and no refresh is fired.
     */
    public void commitType(String typeName, boolean doProviderRefresh, boolean forceForeground) throws Exception {
      CollectionOfPersistenceObjects collection =
        (CollectionOfPersistenceObjects)super.get(typeName);
      TypeLibrary tlib = TypeLibrary.getInstance();
      if (collection != null) {
        PersistenceObject po;
        boolean needRefresh = false;
        for (int i = collection.size() - 1; i >= 0; i--) {
          po = collection.get(i);
          // Validation runs per row inside the loop, so an invalid row is reported only after the
          // rows after it in the list were written.
          if(!po.validate()) {
              throw new MandatoryFieldException();
          }   
          if (po.isNewObject()) {
              try {
                  // For contact types, the job title of a newly created row is added to the
                  // keyword store. Any failure there is ignored and does not stop the create.
                  if ("contacts".equalsIgnoreCase(_getObjectType(typeName))) {
                      if(po.getXXX("JobTitle") != null &&  po.getXXX("JobTitle") instanceof String) {
                          String fieldValue = String.valueOf(po.getXXX("JobTitle"));
                          if(fieldValue.length() > 0) {
                              tlib.addToKeywordStore(fieldValue, "JobTitle");
                          }
                      }
                  }
              } catch(Exception e) {
                  if (logger.isLoggable(Level.WARNING))
                  logger.fine("XXX Unable to add keyword to store");
              }

              if (Utility.isUsageTrackingEnabled()) {
              TypeDefinition def = null;
              try {
                  def = TypeLibrary.getInstance().getTypeDefinition(_getObjectType(typeName));
              } catch (Exception e) {
                  if (logger.isLoggable(Level.WARNING)) {
                      logger.warning("Unable to get type definition while capturing usage for typeName : " +
                                                typeName);
                     }
              }
              
          if (def != null && !def.isIgnoreSmartAccess() ) {
            Map<String,String> usageLog = new HashMap<String,String>();
      
            // Type definition base name
            String objType = _getObjectType(typeName);

            usageLog.put("viewName", UsageMonitor.getViewName(typeName, objType));
            usageLog.put("action", UsageConstants.Action.CREATE.getValue());
            usageLog.put("objectType",  UsageMonitor.getMappedObjectType(objType));
            UsageMonitor.logMapInfo(usageLog);
            }
            }
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXX creating new object in commit");
              }
            ModelStats.getInstance().startTransaction("Creating new " +
                                                      typeName);
            // A null result means the create failed, and the exception below aborts the commit.
            PersistenceObject npo =
              tlib.createPersistenceObject(typeName, po, null, -1, -1, null, forceForeground);
            ModelStats.getInstance().endTransaction();
            if (npo == null) {
              if (logger.isLoggable(Level.INFO)) {
                logger.info("XXX: create in commit failed");
              }
              throw new Exception("Error attempting a create");
            } else {
              if (logger.isLoggable(Level.INFO)) {
                logger.info("XXX: create in commit succeeded");
              }
              // The returned row replaces the local one and is no longer flagged new, so a second
              // commit does not create it again.
              npo.setNewObject(false);
              collection.set(i, npo);
              // Publishes the created row's key in pageFlowScope.itemKey. When several rows are
              // new, the last one processed, the one at the lowest index, wins.
              if (primaryKeys.get(typeName) != null) {
                Object newId = npo.get(primaryKeys.get(typeName));
                Utility.setELValue("#{pageFlowScope.itemKey}", newId);
              }
              needRefresh = true;
            }
          } else if (!po.isDirty() && po.getTransientData() == null) {
            if (po.isNewObject()) {
              logger.info("XXX Removing non-edited new object in commit");
              collection.remove(i);
            }
                        
          } else {
              if (Utility.isUsageTrackingEnabled()) {

                  TypeDefinition def = null;
                  try {
                      def = TypeLibrary.getInstance().getTypeDefinition(_getObjectType(typeName));
                  } catch (Exception e) {
                      if (logger.isLoggable(Level.WARNING)) {
                          logger.warning("Unable to get type definition while capturing usage for typeName : " +
                                                    typeName);
                         }
                  }
                  
                  if (def != null && !def.isIgnoreSmartAccess() ) {
                    Map<String,String> usageLog = new HashMap<String,String>();
              
                    // Type definition base name
                    String objType = _getObjectType(typeName);
        
                    usageLog.put("viewName", UsageMonitor.getViewName(typeName, objType));
                    usageLog.put("action", UsageConstants.Action.UPDATE.getValue());
                    usageLog.put("objectType",  UsageMonitor.getMappedObjectType(objType));
                    UsageMonitor.logMapInfo(usageLog);
                  }
              }
            try {
                // Rows that ask for batch processing go through batchUpdatePersistenceObject,
                // others through updatePersistenceObject. Both paths replace the row in place on
                // success and throw on a null result.
                if (po.needsBatch()) {
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX doing batch update object in commit");
                  }
                  ModelStats.getInstance().startTransaction("Updating (batch) " +
                                                            typeName);
                  PersistenceObject npo =
                    tlib.batchUpdatePersistenceObject(typeName, po, null, -1, -1, null, forceForeground);
                  ModelStats.getInstance().endTransaction();
                  if (npo == null) {
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX: commit failed");
                    }
                    throw new Exception("Error attempting a batch update");
                  } else {
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX: commit succeeded");
                    }
                    npo.setNewObject(false);
                    collection.set(i, npo);
                    needRefresh = true;
                  }
                } else {
                  if (logger.isLoggable(Level.INFO)) {
                    logger.info("XXX doing object update in commit");
                  }
                  ModelStats.getInstance().startTransaction("Updating " +
                                                            typeName);

                  PersistenceObject npo =
                    tlib.updatePersistenceObject(typeName, po, null, -1, -1, null, forceForeground);
                  ModelStats.getInstance().endTransaction();
                  if (npo == null) {
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX: commit failed");
                    }
                    throw new Exception("Error attempting an update");
                  } else {
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("XXX: commit succeeded");
                    }
                    npo.setNewObject(false);
                    collection.set(i, npo);
                    needRefresh = true;
                  }
                }
            } catch (Exception e) {
              if(logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: commit exception " + e.toString());
              }
              // Rethrown so that the commit stops at this row.
              throw e;
            }
          }
        }

        // Refreshes the provider on the executor only when at least one row was created or updated
        // and the caller asked for it.
        if (needRefresh && doProviderRefresh) {
          MafExecutorService.execute(new DataUpdateThread(typeName));
        }
      }
    }

    /**
     * Throws any commit failure to the caller.
     */
    public void commit() throws Exception {
        commit(false);
    }
    
    /**
     * Order matters. With scripts enabled, the first row of the primary type is checked against UI
     * hints and the before-save handlers run. Then associated types are written, then the types in
     * typeNameList, and finally the after-save handlers run. With scripts enabled the primary
     * collection must hold a row, because row 0 is read before anything is written.
     */
    public void commit(boolean forceForeground) throws Exception {
        try {

            String featureId = Utility.getFeatureIdForType(typeNameList[0]);
            String scriptOutcomeMsges= "";
            if(Utility.isScriptsEnabled()) {
                PersistenceObject po =
                    ((CollectionOfPersistenceObjects)super.get(typeNameList[0])).get(0);
                if(!po.UIHintsValidate()) {
                    throw new MandatoryFieldException();
                }
            
                // Before-save messages are collected here but shown only together with the
                // after-save messages, and only when an after-save handler exists.
                if(CXScriptConfigurationManager.getInstance().hasBeforeSaveEventForType(featureId)) {
                    scriptOutcomeMsges = scriptOutcomeMsges.concat(raiseBeforeSaveEvent(typeNameList[0], featureId));
                }   
            }  


            // Associated types go first, matching rollback and checkPoint.
            for (String typeName : assoicatedTypeNames) {
                commitType(typeName, true, forceForeground);
            }

            for (String typeName : typeNameList) {
                commitType(typeName, true, forceForeground);
            }

            if (Utility.isScriptsEnabled() && CXScriptConfigurationManager.getInstance().hasAfterSaveEventForType(featureId)) {
                 scriptOutcomeMsges = scriptOutcomeMsges.concat(raiseAfterSaveEvent(typeNameList[0], featureId));
                  // Shows all collected script messages in one alert; an empty text shows nothing.
                  if (! scriptOutcomeMsges.isEmpty()){
                      this.showAlert("handleAlertPopup", featureId, scriptOutcomeMsges, "Please Review", "OK");
                  }
            }
        } catch(MandatoryFieldException me) {
            // Mandatory-field failures are rethrown without the generic error popup below.
            me.printStackTrace();
            throw me;
        } catch (Exception e) {
              // The popup shows the translated save-failed message, or an English fallback when
              // the translation is empty. A new line follows, then the processed cause, or the
              // exception message when there is no cause.
              String message =
                   e.getCause()!=null?Utility.processExceptionCause(e.getCause().toString()):e.getMessage();
              String exceptionString = Utility.getTranslatedString("ChangesCouldNotBeSaved");
              if(exceptionString.isEmpty()){
                  exceptionString = "Your changes could not be saved.";
              }
              message = exceptionString + "\n" + message;
              SalesCloudLogger.showError(message);
            throw e;
        }
        
    }
    
    /**
     * Runs the before-save script handlers on row 0 of the feature with an edit context and
     * applies each outcome to this control. Each outcome needs the primary key field of the type
     * the context names for the operation. If primaryKeys has none, an EventHandlerException is
     * thrown and reaches commit's generic failure path. Returns the outcome messages concatenated.
     */
    private String raiseBeforeSaveEvent(String typeName,String featureId) throws EventHandlerException {    
        String eventOutcomeMsges ="";
        EventContext ctxt = new CXEventContextImpl();
        ctxt.setOperation("OPERATION_EDIT");          
        List<EventOutcome> outcomes =  CXScriptEngineManager.INSTANCE.executeBeforeSaveEventForObject(this, featureId, 0 , ctxt);
        if (outcomes != null) {
            ScriptUtil.logInfo(logger,  "Outcomes received from Before-Save event-handler for " + featureId);
            for (EventOutcome outcome: outcomes) {
                String currentRowPKeyField = primaryKeys.get(ctxt.getTypeForOperationOnFeature(featureId, ctxt.getOperation()));
                if (currentRowPKeyField == null) {
                    throw new EventHandlerException("Primary key not available in BMDC for type: " +typeName);
                }
                ScriptUtil.handleScriptOutcome(this, featureId, currentRowPKeyField, ctxt, outcome, logger, false);
                eventOutcomeMsges = eventOutcomeMsges.concat(ScriptUtil.getMsgesFromScriptOutcome(outcome));
            }
         } else {
           ScriptUtil.logWarning(logger, "Outcomes NOT received from before-save Event-handler for " + featureId);
        }
        return eventOutcomeMsges;
    }    
    
    /**
     * Same flow as the before-save handler, but it passes true as handleScriptOutcome's last
     * argument. It also catches EventHandlerException itself and returns the messages gathered
     * before the failure, so a missing primary key here does not fail the commit.
     */
    private String raiseAfterSaveEvent(String typeName, String featureId) throws EventHandlerException {
        String eventOutcomeMsges ="";
        try {
        EventContext ctxt = new CXEventContextImpl();
        ctxt.setOperation("OPERATION_EDIT");
        List<EventOutcome> outcomes =  CXScriptEngineManager.INSTANCE.executeAfterSaveEventForObject(this, featureId, 0 , ctxt);
        if (outcomes != null) {
            ScriptUtil.logInfo(logger,  "Outcomes received from Before-Save event-handler for " + featureId);
            for (EventOutcome outcome: outcomes) {
                String currentRowPKeyField = primaryKeys.get(ctxt.getTypeForOperationOnFeature(featureId, ctxt.getOperation()));
                if (currentRowPKeyField == null) {
                    throw new EventHandlerException("Primary key not available in BMDC for type: " +typeName);
                }
                ScriptUtil.handleScriptOutcome(this, featureId, currentRowPKeyField, ctxt, outcome, logger, true);
                eventOutcomeMsges = eventOutcomeMsges.concat(ScriptUtil.getMsgesFromScriptOutcome(outcome));
            }
         } else {
           ScriptUtil.logWarning(logger, "Outcomes NOT received from before-save Event-handler for " + featureId);
        }
        }catch (EventHandlerException e) {
            ScriptUtil.logWarning(logger, "On Create event could not be raised for type " + typeName);
        }
        return eventOutcomeMsges;
    }
    
    /**
     * Runs the on-create handlers for the type's feature on row 0, which _addNewObject has just
     * made the new row, with a create context, applying each outcome. A missing primary key ends
     * the loop and is only logged. Returns the collected messages.
     */
    private String raiseOnCreateEvent(String typeName) {
        String featureId = Utility.getFeatureIdForType(typeName);
        String eventOutcomeMsges ="";
        try {                       
            EventContext ctxt = new CXEventContextImpl();
            ctxt.setOperation("OPERATION_CREATE");          
            List<EventOutcome> outcomes =  CXScriptEngineManager.INSTANCE.executeOnCreateEventForObject(this, featureId, 0 , ctxt);
            if (outcomes != null) {
                ScriptUtil.logInfo(logger,  "Outcomes received from On_Create event-handler for " + typeName);
                for (EventOutcome outcome: outcomes) {
                    String currentRowPKeyField = primaryKeys.get(ctxt.getTypeForOperationOnFeature(featureId, ctxt.getOperation()));
                    if (currentRowPKeyField == null) {
                        throw new EventHandlerException("Primary key not available in BMDC for type: " +typeName);
                    }
                    ScriptUtil.handleScriptOutcome(this, featureId, currentRowPKeyField, ctxt, outcome, logger, false);
                    eventOutcomeMsges = eventOutcomeMsges.concat(ScriptUtil.getMsgesFromScriptOutcome(outcome));                        
                }                    
             } else {
               ScriptUtil.logWarning(logger, "Outcomes NOT received from On-Create Event-handler for " + typeName);
            }
        } catch (EventHandlerException e) {
            ScriptUtil.logWarning(logger, "On Create event could not be raised for type " + typeName);
        }
        
        return eventOutcomeMsges;
    }
    
    /**
     * Runs the before-delete handlers for one row. A failure outcome throws
     * EventOutcomeFailException carrying its messages, which stops deleteItem before anything is
     * deleted.
     */
    private String raiseBeforeDeleteEvent(String typeName, PersistenceObject po) throws EventHandlerException, EventOutcomeFailException {    
        String eventOutcomeMsges ="";
        String featureId = Utility.getFeatureIdForType(typeName);
        EventContext ctxt = new CXEventContextImpl();
        ctxt.setOperation("OPERATION_EDIT");          
        List<EventOutcome> outcomes =  CXScriptEngineManager.INSTANCE.executeBeforeDeleteEventForObject(this, po, featureId , ctxt);
        if (outcomes != null) {
            ScriptUtil.logInfo(logger,  "Outcomes received from Before-Delete event-handler for " + featureId);
            for (EventOutcome outcome: outcomes) {
                if (EventOutcome.OUTCOME_QUALIFIER_FAILURE.equals(outcome.getResultAction())) {
                    throw new EventOutcomeFailException(ScriptUtil.getMsgesFromScriptOutcome(outcome));
                } else {
                    // A failure outcome throws instead and stops the delete.
                    eventOutcomeMsges = eventOutcomeMsges.concat(ScriptUtil.getMsgesFromScriptOutcome(outcome));
                }
            }
         } else {
           ScriptUtil.logWarning(logger, "Outcomes NOT received from before-Delete Event-handler for " + featureId);
        }
        return eventOutcomeMsges;        
    }


    /**
     * Undoes local edits of the type, walking from the end so removals do not shift unvisited
     * rows. A checkpointed row returns to its checkpoint. Otherwise a new row is removed and a
     * dirty existing row is reset.
     */
    public void rollbackType(String typeName) {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("XXX Rollback called for typename " + typeName);
        }
        CollectionOfPersistenceObjects collection =
          (CollectionOfPersistenceObjects)super.get(typeName);
        if (collection != null) {
          for (int i = collection.size() - 1; i >= 0; i--) {
            PersistenceObject po = collection.get(i);
            // The checkpoint wins over the new flag: a new row that was checkpointed stays in the
            // list, restored to its checkpointed values.
            if (po.isCheckPointed()) {
              po.resetToCheckPoint();
            } else if (po.isDirty() || po.isNewObject()) {
              if (po.isNewObject()) {
                  if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Removing new object");
                  }
                collection.remove(i);
              } else {
                if(logger.isLoggable(Level.FINE)) {
                  logger.fine("XXX Rolling back changes on object");
                    }
                po.reset();
              }
            }
          }
        }
      }

    /**
     * Rolls back associated types first, then each type in typeNameList.
     */
    public void rollback() {
        if (logger.isLoggable(Level.INFO)) {
          logger.info("XXX Rollback called...");
        }
        for (String typeName : assoicatedTypeNames) {
            rollbackType(typeName);
        }
        for (String typeName : typeNameList)
        {
            rollbackType(typeName);
        }
    }    

    /**
     * Deletes the object with this id through TypeLibrary only. The collection and the UI are not
     * updated, and a failure is just logged.
     */
    public void deleteObject(String typeName, String id) {
        try {
            TypeLibrary tlib = TypeLibrary.getInstance();
            if (logger.isLoggable(Level.INFO)) {
              logger.info("XXX In deleteObject with " + typeName + " and " +
                                   id);
            }            
            tlib.deletePersistenceObject(typeName, id);

        } catch (Exception e) {
          if(logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX: Unable to deleteObject with typeName : " +
                                 typeName + " and id : " + id);
          }
          if(logger.isLoggable(Level.WARNING)) {
            logger.warning(e.toString());
          }
        }
    }

  /**
   * Creates an empty row, first creating the type's collection if needed, and inserts it at index
   * 0. That is the row the get(0)-based methods, such as addNewChildObject, commit's script checks
   * and prepareDataForSuggestions, act on. prepareRow runs next, then the on-create script when
   * one is configured, and finally the associated types are loaded for the new row.
   */
  private void _addNewObject(String typeName) {
      if (super.get(typeName) == null) {
        createEmptyCollection(typeName);
      }
      TypeLibrary tlib = TypeLibrary.getInstance();
      JSONObject empty = Utility.readJsonFromString("{}");
      PersistenceObject newPo =
        new PersistenceObject(tlib.getTypeDefinition(typeName), empty,true);
      newPo.setNewObject(true);
      
      ((CollectionOfPersistenceObjects)super.get(typeName)).add(0,newPo);
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("XXX addNewObject called... pos count is now" +
                             ((CollectionOfPersistenceObjects)super.get(typeName)).size());
      }
      prepareRow(typeName);
      String featureId = Utility.getFeatureIdForType(typeName);
      if (Utility.isScriptsEnabled() && CXScriptConfigurationManager.getInstance().hasOnCreateEventForType(featureId)) {
        raiseOnCreateEvent(typeName);
      }
      fetchAssociatedTypes(typeName, newPo);
  }
  
    /**
     * Empty hook, called by _addNewObject after the new row sits at index 0 and before the
     * on-create script, so an override can fill in the row first.
     */
    protected void prepareRow(String typeName) {   
  }
  
    /**
     * Copies values into bindings. The argument holds binding names and EL expressions separated
     * by "|||", with each side split on "|"; it must contain the separator and at least as many
     * expressions as names. "Name|Owner|||#{pageFlowScope.n}|#{pageFlowScope.o}" sets
     * #{bindings.Name.inputValue} to the value of #{pageFlowScope.n} and
     * #{bindings.Owner.inputValue} to that of #{pageFlowScope.o}. Expressions without "#{" are
     * skipped, and a failing expression is only logged.
     */
    public void setDefaultValues(String keyValueMap) {
        if (keyValueMap != null && keyValueMap.length() > 0) {
            String splitBy = "\\|\\|\\|";
            String splitByVal = "\\|";
            String[] split = keyValueMap.split(splitBy);
            String values = split[1];
            String keys = split[0];
            String[] getELsSplit = values.split(splitByVal);
            String[] setELsSplit = keys.split(splitByVal);

            for (int i = 0; i < setELsSplit.length; i++) {
                String setExpression = "#{bindings." + setELsSplit[i] + ".inputValue}";
                String getExpression = getELsSplit[i];

                if (getExpression.contains("#{") && setExpression.contains("#{")) {
                    try {
                        AdfmfJavaUtilities.setELValue(setExpression, AdfmfJavaUtilities.getELValue(getELsSplit[i]));
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("XXX EL not resolved " + e.toString());
                        }
                                       
                        getExpression = "";
                        setExpression = "";
                    }
                }
            }
        }
    }

    /**
     * Each listener added also registers this control with TypeLibrary as a transaction listener,
     * which is how processingOfObjectComplete gets called.
     */
    public void addProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.addProviderChangeListener(l);
        try {
              TypeLibrary.getInstance().addProcessTransactionListener(this);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Unable to addProcessTransactionListener : "+e.getMessage());
        }
    }

    /**
     * Each removal also unregisters this control from TypeLibrary, regardless of how many provider
     * listeners remain.
     */
    public void removeProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.removeProviderChangeListener(l);
        try {
              TypeLibrary.getInstance().removeProcessTransactionListener(this);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Unable to removeProcessTransactionListener : "+e.getMessage());
        }
    }

    /**
     * Detail fetch: loads every row of the "default" query for the primary type in unpaged mode,
     * with offset and limit -1, and records that query as lastQuery. It then loads the associated
     * types of the first row; the monitor times the whole sequence.
     */
    public void fetchObject() {
        Monitor m=null;
              if(oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
                  m = MonitorFactory.getInstance().getMonitor("BaseMobileDataControl.fetchObject", typeNameList[0],  Level.INFO,
                                                            "BaseMobileDataControl.fetchObject");
                  m.start();
              }
       queryName = "default";
       ArrayList<String> queryNames = new ArrayList<String>();
       queryNames.add(queryName);
        fetchObjects(typeNameList[0], queryNames, -1, -1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
       lastQuery = new ArrayList();
       lastQuery.add(queryName);
       CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
       if (pos != null && pos.size() > 0) {
           fetchAssociatedTypes(typeNameList[0], pos.get(0));
       }
        if(m!=null) {
            m.addObservation();
        }
    }
    
    /**
     * Like fetchObject, but it always reads with REMOTE_IF_NOT_LOCAL and then adds one new child
     * row per given child type to the first row. When no rows are loaded, the child rows are not
     * added.
     */
    public void fetchObjectWithAddNewChildObject(ArrayList<String> childTypeName) {
        queryName = "default";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(queryName);
        fetchObjects(typeNameList[0], queryNames, -1, -1, null, TypeLibrary.DATA_FETCH_SOURCE.REMOTE_IF_NOT_LOCAL);
        lastQuery = new ArrayList();
        lastQuery.add(queryName);
        CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
        if (pos != null && pos.size() > 0) {
            fetchAssociatedTypes(typeNameList[0], pos.get(0));

        }
        for (String child : childTypeName){
            addNewChildObject(child);
        }        
    }
  
    /**
     * Loads the types associated with the primary type's definition; the typeName argument appears
     * only in the error log. For each associated type whose connecting field on po is non-empty,
     * the value is published in pageFlowScope under the connecting-to field, and the default query
     * is fetched unpaged into this map. This control is also registered on po, so propertyChange
     * can refetch when a connecting field changes.
     */
    protected void fetchAssociatedTypes(String typeName, PersistenceObject po){

      try{
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition tdef = tlib.getTypeDefinition(typeNameList[0]);
        queryName = "default";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(queryName);
        // Rebuilt on every call, so commit and rollback see only the associated types of the
        // latest row loaded.
        assoicatedTypeNames = new ArrayList();
       
        if (tdef instanceof AdfBCTypeDefinition ) {
          AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) tdef;
          ArrayList<AssociatedType> associatedTypes = adfbcDef.getAssociatedTypes();
          if (associatedTypes != null && associatedTypes.size() > 0) {
            po.addPropertyChangeListener(this);
            for (int i=0; i<associatedTypes.size() ; i++) {
              AssociatedType at = associatedTypes.get(i);
            
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXXX Need to fetch assoicatedType " + at.getTypeName() + " with connecting field " + at.getConnectingFieldFrom());
              }
              assoicatedTypeNames.add(at.getTypeName());
              // The connecting value must be a String. Any other type throws, and the outer catch
              // then skips the remaining associated types.
              String connectingFieldValue = (String)po.get(at.getConnectingFieldFrom());
              // Types with an empty connecting value are still listed in assoicatedTypeNames but
              // keep whatever collection they already had.
              if (connectingFieldValue != null && connectingFieldValue.length() > 0) {
                Utility.setELValue("#{pageFlowScope." + at.getConnectingFieldTo() + "}", connectingFieldValue);
                CollectionOfPersistenceObjects associatedPos = tlib.getPersistenceObjects(at.getTypeName(), queryNames, -1, -1, null, this, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
                putCollection(at.getTypeName(), associatedPos);
              }
            }
          }
        }
      }catch(Exception e) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX fetchAssociatedTypes for type " +  typeName + " exception " + e.toString());
          }
          if(logger.isLoggable(Level.WARNING)) {
            e.printStackTrace();
          }
      }
    }

  /**
   * Builds a new primary-type row from the first row of the copy type's default query, after
   * resolving the copy type to its canonical type. Child lists named as child fields of the copy
   * type are copied row by row, and other attributes follow the rule below. The new row goes to
   * index 0 and its associated types are loaded. Any failure, such as an empty source result, is
   * logged and nothing is added.
   */
  public void addObjectFromCopy(String copyTypeName) {
      if(logger.isLoggable(Level.FINE)) {
      logger.fine("XXXX addObjectFromCopy called with type name " + copyTypeName);
      }
    queryName = "default";
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add(queryName);
    TypeLibrary tlib = TypeLibrary.getInstance();
    try {
    //Get child po from canonical type name
      String typeName = copyTypeName;
    TypeDefinition copyTypeNameDef = tlib.getTypeDefinition(copyTypeName);
      if(copyTypeNameDef.getCanonicalType()!= null) {
        typeName=copyTypeNameDef.getCanonicalType();
    }
      TypeDefinition tDef = tlib.getTypeDefinition(typeName);

    CollectionOfPersistenceObjects tempPos =
      tlib.getPersistenceObjects(typeName, queryNames, -1, -1,
                                 null, this, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
    // An empty result throws here, and the catch leaves the collection unchanged.
    PersistenceObject originalPo =tempPos.get(0);
    
    JSONObject empty = Utility.readJsonFromString("{}");
    PersistenceObject newPo =
      new PersistenceObject(tlib.getTypeDefinition(typeNameList[0]), empty, true);
    newPo.setNewObject(true);
      
      TypeDefinition def = tlib.getTypeDefinition(typeNameList[0]);
      String parentKey = "";
      // The primary type's key. It is skipped for child rows and, unless the _c rule below
      // applies, for the new row itself.
      if(def instanceof AdfBCTypeDefinition) {
        parentKey = ((AdfBCTypeDefinition)def).getPrimaryKey();
      }
      Iterator<String> it = originalPo.keySet().iterator();
      while (it.hasNext()) {
         String k=it.next();
          Object currentValue = originalPo.getXXX(k);
          if (currentValue instanceof ArrayList) {
              // List values are copied only for child fields of the copy type; any other list
              // value is skipped by the continue below.
              if (copyTypeNameDef.getChildFields()!=null && copyTypeNameDef.getChildFields().containsKey(k)) {
              ArrayList oldList = (ArrayList)currentValue;
              for (int i=0; i<oldList.size();i++){
                Object o = oldList.get(i);
                if (o instanceof PersistenceObject) {
                    PersistenceObject oldChildPo = (PersistenceObject)o;
                    ArrayList<PersistenceObject> childItems = (ArrayList<PersistenceObject>)newPo.get(k);
                    newPo.addNewChildRow(k);
                    // The row at index 0 after addNewChildRow is taken as the child just added,
                    // and the old child's values are put into it.
                    PersistenceObject newChildPo = childItems.get(0);
                    newChildPo.setNewObject(true);
            Iterator<String> childIt = oldChildPo.keySet().iterator();
            while (childIt.hasNext()) {
                String childK=childIt.next();
                Object childCurrentValue = oldChildPo.get(childK);
                // Skips empty strings, the primary type's key and ObjectiveId in child rows.
                if ((childCurrentValue instanceof String && ("").equals(childCurrentValue)) || childK.equalsIgnoreCase(parentKey) || "ObjectiveId".equalsIgnoreCase(childK)) {
                    continue;
                }
                else {
                  newChildPo.put_internal(childK,childCurrentValue);
                    
                }
              }  
                }
              }
            }    
            continue;
          }
        // Copy known attributes except the parent key, and custom "_c" attributes present on both types
        if ((currentValue instanceof String && ("").equals(currentValue))
            || ((k.equalsIgnoreCase(parentKey) || copyTypeNameDef.getAttribute(k) == null)
                && !(tDef != null && def != null && k.endsWith("_c") && tDef.getAttribute(k) != null && def.getAttribute(k) != null))) {
            continue;
        }
        // Example of the rule above: an attribute Region_c unknown to copyTypeNameDef is still
        // copied when both tDef and def define it, while an empty string value is never copied.
        newPo.put_internal(k,currentValue);
    }
    //Put a copy of parent
    if(super.get(typeNameList[0]) == null) {
        createEmptyCollection(typeNameList[0]);
    }
    ((CollectionOfPersistenceObjects)super.get(typeNameList[0])).add(0,newPo);
      // Loads associated types for the copy, which also replaces assoicatedTypeNames.
      fetchAssociatedTypes(typeNameList[0], newPo);
    }catch(Exception e) {
        if(logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX Exception in addObjectFromCopy " + e.toString());      
        }
    }
  }

    public void addNewObject() {
        _addNewObject(typeNameList[0]);
    }


    public void addNewObject(String typeName) {
        _addNewObject(typeName);
    }

    public void reload() {
        reload(typeNameList[0]);
    }

    /**
     * Re-runs the current search from offset 0 with the last order. A reload already in progress,
     * or a background page request still running, makes the call return without fetching. With no
     * recorded query it uses the type's default saved search, published in pageFlowScope, or else
     * the "default" query, and keeps that choice in lastQuery.
     */
    public void reload(String typeName) {
        // compareAndSet both tests and claims the flag, so two callers cannot both pass.
        if (_isReloadInProgress.compareAndSet(false, true)) {
            // Releases the reload flag before returning; otherwise every later reload would be
            // refused.
            if (pagingRequestRunning.get()) {
                _isReloadInProgress.set(false);
                return;
            }
        try {
        queryRange.put(typeName, 0);
        ArrayList<String> queryNames = new ArrayList<String>();
        
        // A missing or empty lastQuery is filled here once and then reused by later reloads, sorts
        // and resets.
        if (lastQuery == null || lastQuery.size() == 0) {
            lastQuery = new ArrayList();
            String defaultSavedSearch= SavedSearchBean.getInstance().getDefaultSavedSearch(typeName);
            if (defaultSavedSearch == null || defaultSavedSearch.length() == 0) {
                lastQuery.add("default");
            }
            else {
                // A saved-search query name is the saved search name prefixed with "$ss$";
                // _fetchObjects and advancedSearch build it the same way.
                lastQuery.add("$ss$" + defaultSavedSearch);
                Utility.setELValue("#{pageFlowScope.defaultSavedSearch}", defaultSavedSearch);
                Utility.setELValue("#{pageFlowScope.savedSearch}", defaultSavedSearch);
            }
        }
        queryNames.addAll(lastQuery);
        queryNames.add(BASE_QUERY);
        // queryRange was just set to 0, so this is a first-page fetch that restarts paging.
        fetchObjects(typeName, queryNames, queryRange.get(typeName), rangeSize, lastOrderBy, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
        // Refreshes the type's provider and the properties provider, then flushes, so the list and
        // its hasMore flag update together.
        providerChangeSupport.fireProviderRefresh(typeName);
        providerChangeSupport.fireProviderRefresh("properties");
        AdfmfJavaUtilities.flushDataChangeEvent();
        } finally {
            _isReloadInProgress.set(false);
        }
        }
    }
    
        /**
         * Searches the primary type remotely when the data fetch policy is "remote_if_online",
         * ignoring case, and locally for any other policy.
         */
        public void search() {
            search(typeNameList[0], ("remote_if_online".equalsIgnoreCase(Utility.getDataFetchPolicy()))?"remote_if_online":"local");
        }

        public void search(String searchType) {
            search(typeNameList[0], searchType);
        }
        
      /**
       * Runs the simple search from offset 0. The query names are the parentObject query when set,
       * then "simpleSearch", then the base query; lastQuery keeps the first two.
       * pageFlowScope.searchType records "local" when offline or when a local search was asked
       * for, and "remote" otherwise. The fetch source depends only on searchType: LOCAL for
       * "local", REMOTE_IF_ONLINE otherwise.
       */
      public void search(String typeName, String searchType) {
            if (Utility.isOffline() || "local".equalsIgnoreCase(searchType)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchType}", "local");
            }
            else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchType}", "remote");
            }
        ArrayList<String> queryNames = new ArrayList<String>();
        // This local queryName hides the field of the same name, which this method leaves
        // unchanged.
        String queryName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
        if(logger.isLoggable(Level.FINE)) {
          logger.fine("XXXXXXXXXXXX queryName from parentObject EL is " + queryName);
        }
        queryRange.put(typeName, 0);
        if(queryName != null && queryName.length() > 0)
          queryNames.add(queryName);
        queryNames.add(SEARCH_QUERY);
        queryNames.add(BASE_QUERY);
            String orderBy = "default";
        try {
            Object options = UserSettingsBean.getInstance().get("ProfileOptions");
            //Conditionally disabling sort on search if profile option is set
            if(options != null) {
                // Profile options arrive as "KEY:VALUE" pairs separated by ";", and pairs without
                // ":" are dropped. For "ZMS_DISABLE_SORT_ON_SEARCH:Y;OTHER:1" the map holds two
                // keys and sorting is turned off. A repeated key, or an entry ending in ":",
                // throws inside the try, and the search then keeps the default order.
                Map<String, String> optMap =
                Arrays.asList(options.toString().split(";"))
                .stream()
                .filter(option -> option.contains(":"))
                .collect(Collectors.toMap(option -> option.split(":")[0],
                                          option -> option.split(":")[1]));
                String searchSort =  optMap.get("ZMS_DISABLE_SORT_ON_SEARCH");
                if(searchSort != null && "Y".equals(searchSort)) {
                    // The empty order is also stored as lastOrderBy, so later paging and reloads
                    // pass the same empty order.
                    orderBy = "";
                    lastOrderBy = orderBy;
                }
            }
        }catch(Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to read the profile option to conditionally apply the orderBy");
            }
        }
            
        // getQueryRange returns the 0 set above, so this is a first-page fetch.
        fetchObjects(typeName, queryNames, getQueryRange(typeName), rangeSize, orderBy, 
                      ("local".equalsIgnoreCase(searchType))?TypeLibrary.DATA_FETCH_SOURCE.LOCAL:TypeLibrary.DATA_FETCH_SOURCE.REMOTE_IF_ONLINE);
      lastQuery = new ArrayList();
        if(queryName != null && queryName.length() > 0)
          lastQuery.add(queryName);
      lastQuery.add(SEARCH_QUERY);
        providerChangeSupport.fireProviderRefresh(typeName);
        providerChangeSupport.fireProviderRefresh("properties");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    public void sort() {
            sort(typeNameList[0]);
    }

    /**
     * Re-runs the current search with the "custom" order from offset 0, and keeps that order for
     * paging and reload. lastQuery must be set. Only the type's provider is refreshed, not the
     * properties provider.
     */
    public void sort(String typeName) {
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.addAll(lastQuery);
        queryNames.add(BASE_QUERY);
            lastOrderBy = "custom";
        queryRange.put(typeName, 0);
            fetchObjects(typeName, queryNames, queryRange.get(typeName), rangeSize, "custom", TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
            providerChangeSupport.fireProviderRefresh(typeName);
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    public void reset() {
        reset(typeNameList[0]);
    }

    /**
     * Like sort, but it returns to the "default" order and also refreshes the properties provider.
     */
    public void reset(String typeName) {
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.addAll(lastQuery);
        queryNames.add(BASE_QUERY);
            lastOrderBy = "default";
        queryRange.put(typeName, 0);
            fetchObjects(typeName, queryNames, queryRange.get(typeName), rangeSize, lastOrderBy, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
            providerChangeSupport.fireProviderRefresh(typeName);
            providerChangeSupport.fireProviderRefresh("properties");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }


    /**
     * Resolves the special keys before the stored collections. "objects" maps to the primary
     * type's collection; if reading it throws, the lookup falls through to a plain lookup of
     * "objects".
     */
    @Override
    public Object get(Object key) {
        if(logger.isLoggable(Level.FINE)) {
          logger.fine("XXX Get on DC called with key " + key);
        }
        if ("objects".equals(key)) {
          try {
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Get on DC special case translating objects to " + typeNameList[0]);
              }
          return super.get(typeNameList[0]);
          } catch(Exception e) {}
        }
       if ("savedSearches".equals(key)) {
            
                return getSavedSearches();
                }
        if ("properties".equals(key)) {
          return properties;
        }
        if ("sortableFieldSet".equals(key)) {
            return getSortableFieldSet();
        }
        return super.get(key);
    }

    /**
     * Takes the data control name from the first String binding-context key that contains
     * "dataProvider", using the text before its first dot, so "MyDC.dataProvider" gives "MyDC".
     * Without such a key, or on any error such as a key with no dot, it returns
     * "MobileDataControl".
     */
    private String determineDataControlName(){
      String retval = "MobileDataControl";
      
      try {
        AmxBindingContainer container =   AdfmfJavaUtilities.getBindingContainer();
        AmxBindingContext abc = container.getBindingContext();
        Set keys = abc.keySet();
        for (int i=0; i < keys.size(); i++) {
          Object o= keys.toArray()[i];
          
          if (o instanceof String) {
            String s = (String)o;
            if (s.contains("dataProvider")) {
              
              retval = s.substring(0, s.indexOf('.'));
              
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Guessing data control name is " + retval);
              }
              return retval;
            }        
          }
        }
      } catch (Exception e) {
        if(logger.isLoggable(Level.WARNING)) {
          logger.warning("XXX Exception in determineDataControlName " + e.toString());
        }
      }
      return retval;
    }
    
    /**
     * Hands rows to the UI list. On a background thread the call is posted to MafExecutorService,
     * so it runs later and its errors are not seen here. Otherwise it runs inline, and a failure
     * is logged and rethrown.
     */
    private void _addDataControlProviders(final String dcName,final String providerKey,
                                          final String keyAttribute,final Object providers,
                                          final boolean moreDataAvailable) {
      try {
      if (AdfmfJavaUtilities.isBackgroundThread()) {
        MafExecutorService.execute(new Thread() {
            public void run() {
              AdfmfJavaUtilities.addDataControlProviders(dcName, providerKey,keyAttribute, providers,moreDataAvailable);
            }
        });
      } else {
        AdfmfJavaUtilities.addDataControlProviders(dcName, providerKey,keyAttribute, providers,moreDataAvailable);
      }
      } catch (Exception e) {
        if(logger.isLoggable(Level.WARNING)) {
        logger.warning("XXX Exception in _addDataControlProviders "  + e.toString());
        }
        throw e;
      }
    }

  /**
   * Answers the list's request for more rows. The provider key is split on dots, so
   * "MyDC.AccountMaster" gives data control "MyDC" and type "AccountMaster"; if parsing fails, the
   * defaults remain. Rows come only from preLoadedPagedSet, and each served page starts the next
   * prefetch. A request that arrives while a fetch is still running gets no rows with more data
   * flagged, and it is replayed when the page lands.
   */
  public void rangeChange(RangeChangeEvent rangeChangeEvent) {
    String dataControlName = "MobileDataControl";
    String typeName = typeNameList[0];
      Monitor m=null;
         
          if(oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
              m = MonitorFactory.getInstance().getMonitor("BaseMobileDataControl.rangeChange", typeName,  Level.INFO,
                        "BaseMobileDataControl.rangeChange");
              m.start();
          }
    
    try {
      String providerKey = rangeChangeEvent.getProviderKey();
      if(logger.isLoggable(Level.INFO)) {
        logger.info("XXX providerKey in rangeChange is " + providerKey);
      }
      String[] providerKeys = providerKey.split("\\.");
      typeName = providerKeys[providerKeys.length-1];
      
      //Determine Data Control name for add providers call
      dataControlName = providerKeys[0];
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)) {
      logger.warning("XXX Exception when trying to determine dc and typeName in rangeChange "+e.toString());
      }
    }
      if(logger.isLoggable(Level.INFO)) {
    logger.info("XXX rangeChange typeName is " + typeName + " and dc name is " + dataControlName);
      }
    // No collection for the type, no more rows, or prefetching disabled: send no rows and tell the
    // list that nothing more is available.
    if (!super.containsKey(typeName) || !((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore() || !preFetchNextPage) {
      if(logger.isLoggable(Level.INFO)) {
        logger.info("XXX Sending back no providers and has more as false or we are not handling paging");
      }
      _addDataControlProviders(dataControlName, rangeChangeEvent.getProviderKey(),
                               rangeChangeEvent.getKeyAttribute(),
                               new ArrayList<PersistenceObject>(), false);
        if(m!=null) {
            m.addObservation();
        }
      return;
    }
    // Only a request that reports its data exhausted is served. Otherwise nothing is sent and the
    // method just records the monitor.
    if(rangeChangeEvent.isDataExhausted()) {
      if(pagingRequestRunning.get()) {
        if(logger.isLoggable(Level.INFO) && logger.isLoggable(Level.INFO)) {
        logger.info("XXX Background thread still running sending back no providers and has more as true");
        }
          _addDataControlProviders(dataControlName, rangeChangeEvent.getProviderKey(),
                                   rangeChangeEvent.getKeyAttribute(),
                                   new ArrayList<PersistenceObject>(), true);
          // Parked for the background branch of fetchObjects to replay once the page arrives; a
          // newer request replaces an older parked one.
          delayedRangeChangeEvent = rangeChangeEvent;
            if(m!=null) {
                m.addObservation();
            }
          return;
      } else {
            try {
                // After updatedData swaps in a refreshed collection, the preloaded page is empty.
                // The prefetch therefore restarts from the current row count, and this request is
                // parked like the one above. If the preloaded entry is missing, the check throws,
                // the empty catch swallows it and the path below runs.
                if (preLoadedPagedSetResetDueToRefresh && preLoadedPagedSet.get(typeName).size() == 0) {
                    preLoadedPagedSetResetDueToRefresh = false;
                    // Set directly rather than through compareAndSet, because the branch above
                    // already found no request running.
                    pagingRequestRunning.set(true);
                    queryRange.put(typeName, ((CollectionOfPersistenceObjects)super.get(typeName)).size());
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.addAll(lastQuery);
                    queryNames.add(BASE_QUERY);
                    if (logger.isLoggable(Level.INFO)) {
                      logger.info("rangeChange: Refetching next page in background because refreshProvders has been called");
                    }
                    Thread fetchThreadNext = new Thread(new DataThread(typeName, queryRange.get(typeName), rangeSize, queryNames, lastOrderBy, false));
                    fetchThreadNext.start();
                    _addDataControlProviders(dataControlName, rangeChangeEvent.getProviderKey(),
                                             rangeChangeEvent.getKeyAttribute(),
                                             new ArrayList<PersistenceObject>(), true);
                    delayedRangeChangeEvent = rangeChangeEvent;
                    if (m != null) {
                        m.addObservation();
                    }
                    return;
                }
            }catch(Exception e){}
        try{
          CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
            if (logger.isLoggable(Level.FINE)) {
              logger.fine("XXX in RangeChange existing collection has " + existingDataCollection.size() + " queryRange is " +
                            queryRange.get(typeName).toString() + " preloaded size is " + preLoadedPagedSet.get(typeName).size());
            }
          // Appends the preloaded page and takes its hasMore flag. With 15 rows shown and 15
          // preloaded, the collection grows to 30 and the list receives those 15 rows. If more
          // remain, the next prefetch starts at offset 30.
          existingDataCollection.addAll(preLoadedPagedSet.get(typeName));
          existingDataCollection.setHasMore(preLoadedPagedSet.get(typeName).isHasMore());
          // Stores the grown collection back under the type. Only the general "hasMore" entry is
          // updated below, not the per-type one.
          putCollection(typeName,existingDataCollection);
          properties.put("hasMore", 
                         String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
          if(logger.isLoggable(Level.INFO)) {
            logger.info("Adding "+preLoadedPagedSet.size()+" new rows via addDataControlProviders");
          }
          _addDataControlProviders(dataControlName, rangeChangeEvent.getProviderKey(),
                                   rangeChangeEvent.getKeyAttribute(),
                                   (CollectionOfPersistenceObjects)preLoadedPagedSet.get(typeName), 
                                   ((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore());
          TypeLibrary tlib = TypeLibrary.getInstance();
          // Empties the preloaded entry so the same page cannot be appended twice.
          preLoadedPagedSet.put(typeName, new CollectionOfPersistenceObjects(tlib.getTypeDefinition(typeName)));
          // Starts the next prefetch only if none is running. queryRange is set to the grown row
          // count, so the page follows the rows just added.
          if (existingDataCollection.isHasMore() && preFetchNextPage && pagingRequestRunning.compareAndSet(false, true)) {
              queryRange.put(typeName, ((CollectionOfPersistenceObjects)super.get(typeName)).size());
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.addAll(lastQuery);
              queryNames.add(BASE_QUERY);
            if(logger.isLoggable(Level.INFO)) {
              logger.info("Fetching next page in background after addDataControlProviders called in rangeChange");
            }
            Thread fetchThreadNext = new Thread(new DataThread(typeName, queryRange.get(typeName), rangeSize, queryNames, lastOrderBy, false));
            fetchThreadNext.start();
          }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
              logger.warning("Exception in rangeChange " + e.toString());
            }
        }
      }
    }
      if (m != null) {
        m.addObservation();
      }
  }

    /**
     * Returns 0 when no offset is recorded for the type.
     */
    private int getQueryRange(String typeName) {
        return queryRange.get(typeName) != null ? queryRange.get(typeName) : 0;
    }


    /**
     * Called by TypeLibrary when it finishes processing a row. The matching row of the primary
     * type, found by object id, is marked as no longer local, and a provider change is fired for
     * it. On a background thread the event is posted to MafExecutorService and the scan stops at
     * the first match. Otherwise it fires inline and the scan continues.
     */
    @Override
    public void processingOfObjectComplete(int objectId, String primaryKey,
                                           String localKey) {
        String typeName = typeNameList[0];
        CollectionOfPersistenceObjects pos =(CollectionOfPersistenceObjects)super.get(typeName);
        for (PersistenceObject po: pos) {
          if (objectId == po.getObjectId()) {
            po.setLocal(false);
            if (AdfmfJavaUtilities.isBackgroundThread()) {
              MafExecutorService.execute(new Thread() {
                  public void run() {
                      providerChangeSupport.fireProviderChange(typeName, po.getKey(), po);
                      AdfmfJavaUtilities.flushDataChangeEvent();
                  }
              });
              return;
          } else {
              providerChangeSupport.fireProviderChange(typeName, po.getKey(), po);
              AdfmfJavaUtilities.flushDataChangeEvent();
          }
          }
        }
    }
    /**
     * Transaction completion needs no action here.
     */
    @Override
    public void processingOfTransactionComplete(int seqNo){}      
  
  /**
   * Runnable used for every background fetch this control starts: the paged prefetches from
   * fetchObjects and rangeChange, and the unpaged associated-type refetches from propertyChange.
   */
  class DataThread implements Runnable {
    int offset;
    int limit;
    ArrayList queryNames;
    String orderBy;
    String typeName;
      boolean doProviderRefresh = false;

    public DataThread(String typeName, int offset, int limit, ArrayList queryNames, String orderBy, boolean doProviderRefresh) {
      this.offset = offset;
      this.limit = limit;
      this.queryNames = queryNames;
      this.orderBy = orderBy;
      this.typeName = typeName;
        this.doProviderRefresh = doProviderRefresh;
    }
    
    public void run() {
          // Read before the fetch so the property change event carries the old and the new
          // collection. The overridden get runs here, so special keys resolve too.
          Object original = get(typeName);
    // Paged offsets land in the background branch of fetchObjects. The -1 offset from
    // propertyChange replaces the collection directly.
    fetchObjects(typeName, queryNames, offset, limit, orderBy, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
          // Only associated-type refetches ask for this; prefetched pages are delivered by
          // rangeChange instead.
          if (doProviderRefresh) {
            propertyChangeSupport.firePropertyChange(typeName, original, get(typeName));        
            MafExecutorService.execute(new DataUpdateThread(typeName));
          }
    }
  }
  
 /**
  * Per type, the next page already fetched in the background and waiting for rangeChange to append
  * it. An empty collection means no page is ready.
  */
 protected HashMap<String, CollectionOfPersistenceObjects> preLoadedPagedSet = 
    new HashMap();
  /**
   * Set by updatedData when it swaps in a refreshed collection. rangeChange clears it and restarts
   * the prefetch from the current row count.
   */
  protected boolean preLoadedPagedSetResetDueToRefresh=false;

  /**
   * Notifies the listeners added through addPropertyChangeListener when a DataThread replaces an
   * associated type's collection.
   */
  private PropertyChangeSupport propertyChangeSupport =
  new PropertyChangeSupport(this);


  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
      propertyChangeSupport.removePropertyChangeListener(l);
    }
    
    /**
     * True while a background page fetch is outstanding. fetchObjects and rangeChange set it when
     * they start a DataThread, and the background branch of fetchObjects clears it on success or
     * failure. While it is set, reload refuses to run and rangeChange parks requests.
     */
    private AtomicBoolean pagingRequestRunning = new AtomicBoolean();
 /**
  * Latest range request that could not be served because a page was still loading; fetchObjects
  * replays it and then clears it.
  */
 private transient RangeChangeEvent delayedRangeChangeEvent = null;
  
  public ArrayList<Attribute> getSortableFieldSet() {
      return getSortableFieldSet(typeNameList[0]);
  }

  /**
   * Returns the type's sortable attributes in the definition's attribute order. An unknown type
   * gives an empty list; other exceptions are not caught.
   */
  public ArrayList<Attribute> getSortableFieldSet(String typeName) {
      
      
      ArrayList<Attribute> fields = new ArrayList<Attribute>();
      try {
          TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
          String[] fieldsInShapedType = def.getAttributeNames();
          for (String field :fieldsInShapedType) {
              if(def.getAttribute(field).isSortable()) {
                  fields.add(def.getAttribute(field));
              }
          }
      }catch(UnknownTypeException e){
          if(logger.isLoggable(Level.WARNING)) {
              logger.warning("XXX: getSortableFieldSet definition not found");
          }
      }
      return fields;
  }
  
 /**
  * Runs a named custom method of the type through TypeLibrary and returns its result. Success sets
  * pageFlowScope.invokeSucceeded to "Y". Failure shows the processed cause or message in an error
  * popup and returns null, leaving that flag unchanged.
  */
 public Object invoke(String typeName,
                       String actionName, Map attributeSet)    {
        Object invokeResponse=null;

    try {
        TypeLibrary tlib = TypeLibrary.getInstance();
      
        invokeResponse =tlib.invokeCustomMethod(typeName, actionName,attributeSet);
        Utility.setELValue("#{pageFlowScope.invokeSucceeded}", "Y");

    } catch (Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX: Unable to invoke with typeName : " +
                     typeName + " actionName : " + actionName);
        }
        if (logger.isLoggable(Level.WARNING)) {
            e.printStackTrace();
        }
        String message =
            e.getCause()!=null?Utility.processExceptionCause(e.getCause().toString()):e.getMessage();
        SalesCloudLogger.showError(message);
    }
      return invokeResponse;
  }
  
  public void addNewChildObject(String childTypeName){
      addNewChildObject(typeNameList[0], childTypeName);
  }
  
  /**
   * Adds a child row to the type's first row; does nothing when the collection is missing or
   * empty.
   */
  public void addNewChildObject(String typeName, String childTypeName) {
    if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
      PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
      po.addNewChildRow(childTypeName);
    }
  }
    
    public void addNewGrandChildObject(String childTypeName, String grandChildTypeName){
        addNewGrandChildObject(typeNameList[0], childTypeName, grandChildTypeName);
    }
    
    /**
     * Adds a grandchild row under the first child row of the type's first row; does nothing when
     * either level is missing or empty.
     */
    public void addNewGrandChildObject(String typeName,String childTypeName, String grandChildTypeName) {
      if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
        PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
        if(po.get(childTypeName) != null && !((ArrayList)po.get(childTypeName)).isEmpty()) {
            PersistenceObject po2 = ((ArrayList<PersistenceObject>)po.get(childTypeName)).get(0);
            po2.addNewChildRow(grandChildTypeName);
        }
      }
    }

    public void rollbackChild(String childTypeName,String rowKey) {
        rollbackChild(typeNameList[0], childTypeName, rowKey);
    }
    
    /**
     * Rolls back one child row of the type's first row, identified by row key.
     */
    public void rollbackChild(String typeName, String childTypeName,String rowKey) {
      if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
        PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
        po.rollbackChild(childTypeName, rowKey);
      }
    }

  public void rollbackGrandChild(String childTypeName,String grandChildhildTypeName,String rowKey) {
      rollbackGrandChild(typeNameList[0], childTypeName, grandChildhildTypeName, rowKey);
  }
    
  public void rollbackGrandChild(String typeName, String childTypeName, String grandChildTypeName, String rowKey) {
    if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
      PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
      if(po.get(childTypeName) != null && !((ArrayList)po.get(childTypeName)).isEmpty()) {
          PersistenceObject po2 = ((ArrayList<PersistenceObject>)po.get(childTypeName)).get(0);
          po2.rollbackChild(grandChildTypeName, rowKey);
      }
    }
  }

  /**
   * Checkpoints associated types first, then the types in typeNameList, in the same order as
   * commit and rollback.
   */
  public void checkPoint() {
      
    if (logger.isLoggable(Level.INFO)) {
        logger.info("XXX Checkpoint called...");
    }
    for (String typeName : assoicatedTypeNames) {
        checkPoint(typeName);
    }
    for (String typeName : typeNameList)
    {
        checkPoint(typeName);
    }
  } 

  /**
   * Only dirty rows get a checkpoint. rollbackType then restores those rows to it instead of
   * removing or resetting them.
   */
  public void checkPoint(String typeName) {
    if (logger.isLoggable(Level.WARNING)) {
      logger.info("XXX Checkpoint called for typename " + typeName);
    }
    CollectionOfPersistenceObjects collection =
      (CollectionOfPersistenceObjects)super.get(typeName);
    if (collection != null) {
      for (int i = collection.size() - 1; i >= 0; i--) {
        PersistenceObject po = collection.get(i);
        if(po.isDirty()) {
          po.checkPoint();
        }
      }
    }
  }
  
  public void checkPointChild(String childTypeName,String rowKey) {
      checkPointChild(typeNameList[0], childTypeName, rowKey);
  }
    
    /**
     * Checkpoints one child row of the type's first row.
     */
    public void checkPointChild(String typeName, String childTypeName,String rowKey) {
      if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
        PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
        po.checkPointChild(childTypeName, rowKey);
      }
    }

    
    public void deleteItem(String rowKey){
        deleteItem(typeNameList[0], rowKey);
    }
    
    /**
     * Deletes one row by row key. With scripts enabled the before-delete handlers run first, and a
     * failure outcome shows an alert and keeps the row. Otherwise the row is deleted through
     * TypeLibrary, removed from the collection, and both providers are refreshed. Any other
     * exception is swallowed, leaving the collection as it was at the point of failure.
     */
    public void deleteItem(String typeName, String rowKey){
    if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
      PersistenceObject po = _getPOFromRowKey((CollectionOfPersistenceObjects)super.get(typeName), rowKey);
      TypeLibrary tlib = TypeLibrary.getInstance();
      try {
        if(Utility.isScriptsEnabled()) {
          raiseBeforeDeleteEvent(typeName, po);
        }
        
        tlib.deletePersistenceObject(typeName, po);
        ((CollectionOfPersistenceObjects)super.get(typeName)).remove(po);
         providerChangeSupport.fireProviderRefresh(typeName);
         providerChangeSupport.fireProviderRefresh("properties");
    AdfmfJavaUtilities.flushDataChangeEvent();
      } catch (EventOutcomeFailException e) {
          if(logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX: deletePersistenceObject failed");
          }
          if(logger.isLoggable(Level.WARNING)) {
            e.printStackTrace();
          }
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "handleAlertPopup",
                                                                    new Object[] { "This record can't be deleted : "+e.getMessage(), "Ok", "Please Review" } );
      } catch (Exception e){
      }
    }
    }
    
    /**
     * Deletes every row of the type in one batch call, then swaps in an empty collection. A
     * failure is swallowed and leaves the collection unchanged.
     */
    public void deleteItems(String typeName) {
        if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
            CollectionOfPersistenceObjects pos = (CollectionOfPersistenceObjects)super.get(typeName);
            TypeLibrary tlib = TypeLibrary.getInstance();
            try {
                tlib.batchDeletePersistenceObject(typeName, pos);

                // Replace the deleted collection with an empty one
                TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);     
                putCollection(typeName,new CollectionOfPersistenceObjects(def));
               providerChangeSupport.fireProviderRefresh(typeName);
               providerChangeSupport.fireProviderRefresh("properties");
                
                AdfmfJavaUtilities.flushDataChangeEvent();
            } catch (Exception e){
            
           }
        }
    }
    
    /**
     * Linear search by row key. Returns null when the collection is null or no row matches.
     */
    private PersistenceObject _getPOFromRowKey(CollectionOfPersistenceObjects pos, String rowKey){
        if (pos == null ) return null;
        for (int i=0; i < pos.size(); i++) {
            PersistenceObject po = pos.get(i);
            if (po.getKey().equals(rowKey)) {
                return po;
            }
        }
        return null;
    }

    /**
     * Deferred form: the parent row's deleteChild is called with the deferred flag set, and no
     * TypeLibrary delete follows.
     */
    public void markForDeleteChild(String childTypeName,String rowKey) {
        _deleteChild(typeNameList[0], childTypeName, rowKey, true);
    }
    
    public void deleteChild(String childTypeName,String rowKey) {
        deleteChild(typeNameList[0], childTypeName, rowKey);
    }
    
    public void deleteChild(String typeName, String childTypeName,String rowKey) {
        _deleteChild(typeName, childTypeName, rowKey, false);
    }
    
/**
 * Deletes the child through TypeLibrary against its parent. If the delete fails, the child is
 * appended back at the end of the parent's child list, and the child provider is refreshed so it
 * reappears.
 */
private void _performDelete(String typeName, String childTypeName, PersistenceObject childPO, PersistenceObject parentPO){
    TypeLibrary tlib = TypeLibrary.getInstance();

    PersistenceObject po = parentPO;

    try {
        tlib.deletePersistenceObject(typeName, childPO, po);

    } catch (Exception e) {
        // Put the child back when the delete fails
        ArrayList<PersistenceObject> childObjects =
          (ArrayList<PersistenceObject>)po.get(childTypeName);
        if (childObjects != null) {
          childObjects.add(childPO);
          providerChangeSupport.fireProviderRefresh(childTypeName);
          AdfmfJavaUtilities.flushDataChangeEvent();
        }
    }
}

/**
 * Uses the type's first row as the parent. Its deleteChild returns the removed child, or null when
 * nothing matched. Only an immediate delete that returned a child goes on to TypeLibrary.
 */
private void _deleteChild(String typeName, String childTypeName, String rowKey, boolean deffered){
  if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
    PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
    PersistenceObject childPO=null;
    childPO = po.deleteChild(childTypeName, rowKey, deffered);

    if (childPO!=null && !deffered) {
        _performDelete(typeName, childTypeName, childPO, po);
    }
  }
}

    /**
     * Initial list fetch for each type. The query names are "default" only when there is no
     * parent, filter or saved search; then the parentObject query, the filter query with "_f"
     * appended, and the saved search as "$ss$" plus its name only when nothing else was added.
     * "base" always ends the list. Saved searches apply only on list pages, with
     * pageFlowScope.savedSearch preferred over the type's default. A failure for one type is
     * logged and the next type is tried.
     */
    protected String _fetchObjects() {

        for (String shapedType : typeNameList) {
            try {
              ModelStats.getInstance().startTransaction("Fetch collection " +
                                                        shapedType);
              String parentQuery = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
              String filterQuery = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObject}");
              String defaultSavedSearch = null;
              if (pageType.equalsIgnoreCase(LIST_PAGE_TYPE)) {
              String defaultSearch= SavedSearchBean.getInstance().getDefaultSavedSearch(shapedType);
              Utility.setELValue("#{pageFlowScope.defaultSavedSearch}", defaultSearch);
              if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") != null) {
                defaultSavedSearch = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
              }
              else {
                defaultSavedSearch =  defaultSearch;
              }

              if (defaultSavedSearch != null && defaultSavedSearch.length() > 0) {
                  Utility.setELValue("#{pageFlowScope.savedSearch}", defaultSavedSearch);
                }
              }
              
              // Example: parentObject "ByAccount" and filterObject "Open" give ["ByAccount",
              // "Open_f", "base"], while lastQuery below becomes ["Open_f", "ByAccount"], with the
              // filter first.
              if ((parentQuery == null || parentQuery.length() == 0) && (filterQuery== null || filterQuery.length() == 0) && (defaultSavedSearch== null || defaultSavedSearch.length() == 0)){
                queryName = "default";
              }
            else
                queryName = null;
              ArrayList<String> queryNames = new ArrayList<String>();
              if (queryName != null && queryName.length() != 0) {
                  queryNames.add(queryName);
              }
              if (parentQuery != null && parentQuery.length() != 0)
                queryNames.add(parentQuery);
              if(filterQuery != null && filterQuery.length() != 0)
                  queryNames.add(filterQuery+"_f");
              if(defaultSavedSearch != null && defaultSavedSearch.length() != 0 && queryNames.size() == 0)
                  queryNames.add("$ss$" + defaultSavedSearch);
              
              // Offset 0, so fetchObjects takes the first-page path and restarts paging.
              queryRange.put(shapedType, 0);
              queryNames.add(BASE_QUERY);
              fetchObjects(shapedType, queryNames);
              lastQuery = new ArrayList();

              if (queryName != null && queryName.length() != 0) {
                lastQuery.add(queryName);
	      }
              if(filterQuery != null && filterQuery.length() != 0)
                  lastQuery.add(filterQuery+"_f");
              if (parentQuery != null && parentQuery.length() != 0)
                lastQuery.add(parentQuery);
              if(defaultSavedSearch != null && defaultSavedSearch.length() != 0 && lastQuery.size() == 0)
                  lastQuery.add("$ss$" + defaultSavedSearch); 
              lastOrderBy = "default";
              ModelStats.getInstance().endTransaction();
                // A single-type control whose result has exactly one row publishes that row's key
                // in pageFlowScope.itemKey and returns "One"; fetchObjects() turns that into
                // "Detail". Any other outcome returns "Many".
                if (typeNameList.length == 1 && ((CollectionOfPersistenceObjects)super.get(shapedType)).getCount() == 1) {
                    Utility.setELValue("#{pageFlowScope.itemKey}",((CollectionOfPersistenceObjects)super.get(shapedType)).get(0).get(primaryKeys.get(shapedType))); 
                    return "One";
                   }
            } catch (Exception e) {
              if(logger.isLoggable(Level.WARNING)) {
                logger.warning("BaseMobileDataControl fetchObjects exception: " +
                                     e.toString());
              }
            }
        }
    return "Many"; 
    }

    /**
     * Maps the result of _fetchObjects to "Detail" or "Master" and stores it in
     * pageFlowScope.MasterOrDetail.
     */
    public String fetchObjects() {
    String value = "One".equalsIgnoreCase(_fetchObjects())?"Detail":"Master";
    Utility.setELValue("#{pageFlowScope.MasterOrDetail}",value);
      return value;
  }


    /**
     * TypeLibrary's refresh callback with newer data for a type. AppointmentMaster,
     * AppointmentDetail and CallReportDetail are ignored, as are callbacks from a context other
     * than the one this control was built in. If _areCollectionsSame finds a real difference, the
     * new collection replaces the old and the next-page offset becomes rangeSize. The preloaded
     * page is also cleared and flagged for rangeChange, and a full provider refresh is scheduled.
     */
    @Override
    public void updatedData(String typeName,
                          CollectionOfPersistenceObjects thePos,
                          boolean isItem, ArrayList<String> queryNames,
                          int offset, int limit) {
        if(logger.isLoggable(Level.FINE)) {
        logger.fine("XXX: In updatedData for typeName " + typeName +
                        " Collection size is " + thePos.size());
        }
        if ("AppointmentMaster".equals(typeName) || "AppointmentDetail".equals(typeName) || "CallReportDetail".equals(typeName))
          return;

        
        if(!(AdfmfJavaUtilities.getActiveContextId().equalsIgnoreCase(activeContextId))){
            return;
        }
        
      // _areCollectionsSame may already have patched changed rows in place and scheduled their
      // events, so a true result needs nothing more here.
      if (_areCollectionsSame(thePos, (CollectionOfPersistenceObjects)super.get(typeName), typeName, offset, limit)) {
        if(logger.isLoggable(Level.INFO)) {
          logger.info("XXX: current data and refreshed data are the same and not refreshing");
            }
      } else {
        putCollection(typeName,thePos);
        queryRange.put(typeName, rangeSize);
        preLoadedPagedSetResetDueToRefresh = true;
        preLoadedPagedSet.put(typeName,new CollectionOfPersistenceObjects(TypeLibrary.getInstance().getTypeDefinition(typeName)));
        properties.put("hasMore", 
                       String.valueOf(((CollectionOfPersistenceObjects)super.get(typeName)).isHasMore()));
        if(logger.isLoggable(Level.INFO)) {
        logger.info("XXX: In updatedData for typeName " + typeName +
                        " going to fire refresh.  Collection size is " + thePos.size());
        }
        Utility.setELValue("#{pageFlowScope." + typeName + "}",thePos.size());
        MafExecutorService.execute(new DataUpdateThread(typeName));
      }
    } 

    /**
     * Decides whether refreshed data can be merged into the current collection; false means
     * replace it. A first page with more rows than are now shown always counts as different.
     * Otherwise rows are compared pairwise from the offset. A changed primary key on the first
     * page means the order changed. A changed change indicator swaps the new row into place under
     * the old row's key and schedules an event for it. OrganizationDetail always counts as
     * different, and any exception returns false.
     */
    private boolean _areCollectionsSame(CollectionOfPersistenceObjects newSet,
                                        CollectionOfPersistenceObjects oldSet,
                                        String typeName, int offset,
                                        int limit) {
        if (newSet!= null && oldSet!=null && offset==0 && newSet.size() > oldSet.size()) {
            return false;
        }
        try {

            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
          // Example: 30 rows are shown, refreshed data arrives for offset 30, and a preloaded page
          // is waiting. The new data becomes the preloaded page and the list is not refreshed.
          if ((offset > 0) && (oldSet.size()==offset)
              && (preLoadedPagedSet.get(typeName) != null) && (preLoadedPagedSet.get(typeName).size()>0)){
            //in this scenario we will avoid firing a provider refresh during paging
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("XXX Replacing preloaded paged set with new one from server");
              }
              preLoadedPagedSet.put(typeName, newSet);
            return true;
          }
          boolean areSame = true;
          for (int poIndex = 0; poIndex < newSet.size(); poIndex++) {
            if ((poIndex + offset) >= oldSet.size() ){    
              if(logger.isLoggable(Level.FINE)) {
                logger.fine("_areCollectionsSame: newSet bigger than oldSet");
              }
              break;
            }

            PersistenceObject newPO = newSet.get(poIndex);
            // A negative offset, such as -1 for an unpaged fetch, compares from index 0.
            PersistenceObject oldPO  = oldSet.get(poIndex + (offset < 0 ? 0 : offset));
              // Rows with a static or empty change indicator are never compared.
              if ( "STATIC_CHANGE_INDICATOR".equalsIgnoreCase(newPO.getChangeIndicator()) || "STATIC_CHANGE_INDICATOR".equalsIgnoreCase(oldPO.getChangeIndicator()) || "".equalsIgnoreCase(newPO.getChangeIndicator()) || "".equalsIgnoreCase(oldPO.getChangeIndicator())) continue;
                if (def instanceof AdfBCTypeDefinition) {
                    AdfBCTypeDefinition adfBCTypeDef = (AdfBCTypeDefinition)def;
                    String primaryKey = adfBCTypeDef.getPrimaryKey();
                    // On a later page a key mismatch just skips that row. Only on the first or an
                    // unpaged page does it make the collections differ.
                    if (!newPO.get(primaryKey).equals(oldPO.get(primaryKey))) {
                      if(offset > 0){
                            if(logger.isLoggable(Level.FINE)) {
                              logger.fine("XXX Skipping different record when offset > 0 in _areCollectionsSame");
                            }
                            continue;
                        }else {
                            if(logger.isLoggable(Level.FINE)) {
                              logger.fine("XXX Collection order changed.. returning false");
                            }
        return false;
                        }
        }
                    if (!newPO.getChangeIndicator().equals(oldPO.getChangeIndicator())) {
                        if (logger.isLoggable(Level.FINE)) {
                            logger.fine("XXX Firing a selective provider change");
                        }

                            // Keeping the old row key lets the provider change target the row the
                            // list already shows. For each changed row, unpaged collections get a
                            // full refresh and paged ones a single-row change, and the method
                            // still reports the collections as the same.
                            newPO.setKey(oldPO.getKey());
        oldSet.set(poIndex + (offset < 0 ? 0 : offset), newPO);
                            if(offset == -1) {
                                MafExecutorService.execute(new DataUpdateThread(typeName));
                            }
                            else {
                                MafExecutorService.execute(new DataUpdateThread(typeName, newPO));
                            }
        }
                }
            }
            // OrganizationDetail is always reported as changed, so updatedData always replaces it.
            if("OrganizationDetail".equalsIgnoreCase(typeName)) {
                areSame = false;
            }

          return areSame;
        }catch(Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning( "XXX: There was an exception while checking if the collections are the same");
            }
            return false;
        }

    }
  
  /**
   * Runnable posted to MafExecutorService. Built with a row, it fires a change for that row;
   * otherwise it refreshes the whole type. In both cases it then refreshes "properties" and
   * flushes.
   */
  class DataUpdateThread implements Runnable {
    String typeName;
    PersistenceObject po = null;
    
    public DataUpdateThread(String typeName) {
      this.typeName = typeName;
    }
    
    public DataUpdateThread(String typeName, PersistenceObject po) {
      this.typeName = typeName;
      this.po = po;
    }
    
    public void run() {

      if (po != null) {
        if(logger.isLoggable(Level.INFO)) {
          logger.info("XXX Firing provider change for " + typeName + " po key " + po.getKey());
          }
        providerChangeSupport.fireProviderChange(typeName, po.getKey(), po);
      } else {
        if(logger.isLoggable(Level.INFO)) {
          logger.info("XXX Attempting provider refresh for " + typeName);
        }
        providerChangeSupport.fireProviderRefresh(typeName);
      }
       providerChangeSupport.fireProviderRefresh("properties");
      AdfmfJavaUtilities.flushDataChangeEvent();
    }
  }
  
  
    public Map socialData(){
        return socialData(typeNameList[0]);
      
    }
  
    /**
     * Loads the "default" ConversationMaster query into this map through the two-argument
     * fetchObjects, which also overwrites lastQuery. It then copies from the first conversation
     * row the values of every attribute defined on typeName, not on the conversation type. Returns
     * an empty map when no conversation is found.
     */
    public Map socialData(String typeName){
      
      Map<String, Object>  socialData = new HashMap<String, Object> ();
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      
      String conversationShapedTypeName = "ConversationMaster";
      fetchObjects(conversationShapedTypeName, queryNames);

      if(((CollectionOfPersistenceObjects)super.get(conversationShapedTypeName)).getCount()>0) {
          PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(conversationShapedTypeName)).get(0);
          TypeDefinition def =TypeLibrary.getInstance().getTypeDefinition(typeName);
          String[] fieldsInShapedType= def.getAttributeNames();
          for (String field: fieldsInShapedType){
              socialData.put(field,po.get(field));
              
          }
      }
      return socialData;
    }
  
  /**
   * Refreshes the connection status and publishes it in pageFlowScope.isOffline. When offline it
   * also sets applicationScope.synchronizationInProgress to "n". Returns the status.
   */
  public boolean offline(){
    Utility.updateConnectionStatus();
    boolean isOffline = Utility.isOffline();
    Utility.setELValue("#{pageFlowScope.isOffline}", isOffline);
    if(isOffline)
        Utility.setELValue("#{applicationScope.synchronizationInProgress}", "n");
    return isOffline;

  }
  
  
    public void advancedSearch() {
            advancedSearch(typeNameList[0]);
    }
    /**
     * Runs the saved search named in pageFlowScope.savedSearch from offset 0 with the last order,
     * optionally narrowed by the parentObject query. The query list is the parent query when set,
     * "$ss$" plus the saved search name, then "base", and lastQuery keeps all but "base". A null
     * saved search name yields the query name "$ss$null".
     */
    public void advancedSearch(String typeName) {
    ArrayList<String> queryNames = new ArrayList<String>();
    String queryName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}");
        queryRange.put(typeName, 0);
    if(queryName != null && queryName.length() > 0)
      queryNames.add(queryName);
    String savedSearchQuery = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
    savedSearchQuery = "$ss$" + savedSearchQuery;
    queryNames.add(savedSearchQuery);
    queryNames.add(BASE_QUERY);
    fetchObjects(typeName, queryNames, getQueryRange(typeName), rangeSize, lastOrderBy, TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
    lastQuery = new ArrayList();
    if(queryName != null && queryName.length() > 0)
      lastQuery.add(queryName);
    lastQuery.add(savedSearchQuery);
      providerChangeSupport.fireProviderRefresh(typeName);
      providerChangeSupport.fireProviderRefresh("properties");
    AdfmfJavaUtilities.flushDataChangeEvent();
  }
    
    /**
     * The list is built as an ArrayList in the constructor, so the cast holds. Callers get the
     * field's own list.
     */
    public ArrayList<SavedSearch> getSavedSearches() {
      
      return (ArrayList<SavedSearch>)savedSearches;
    }
  
  /**
   * Publishes the name as pageFlowScope.defaultSavedSearch and records it through SavedSearchBean
   * as the type's default, which reload and _fetchObjects consult.
   */
  public void markSavedSearchAsDefault(String typeName, String savedSearchName){
      Utility.setELValue("#{pageFlowScope.defaultSavedSearch}", savedSearchName);
      SavedSearchBean.getInstance().markSavedSearchAsDefault(typeName, savedSearchName);
  }
  
    /**
     * Listens on the row passed to fetchAssociatedTypes. When a property that connects to an
     * associated type changes to a non-empty String, the value is published in pageFlowScope under
     * the connecting-to field. That type is then refetched unpaged on a DataThread with provider
     * refresh. The early return compares references, so an equal but distinct value still triggers
     * a refetch.
     */
    public void propertyChange(PropertyChangeEvent evt) {
      // Ignore events that don't change the value
      if (evt.getNewValue() == evt.getOldValue()) {
        return;
      }
      try{
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition tdef = tlib.getTypeDefinition(typeNameList[0]);
        queryName = "default";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(queryName);
        queryNames.add(BASE_QUERY);
        if (tdef instanceof AdfBCTypeDefinition ) {
          AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition) tdef;
          ArrayList<AssociatedType> associatedTypes = adfbcDef.getAssociatedTypes();
          if (associatedTypes != null && associatedTypes.size() > 0) {
              for (int i=0; i<associatedTypes.size() ; i++) {
                AssociatedType at = associatedTypes.get(i);
    
                if (evt.getPropertyName().equals(at.getConnectingFieldFrom())) {
                  // A non-String new value throws, and the catch below skips the remaining
                  // associated types.
                  String newValue = (String)evt.getNewValue(); 
                  if(newValue!= null && newValue.length()!=0) {
                    Utility.setELValue("#{pageFlowScope." + at.getConnectingFieldTo() + "}", newValue);
                  // Run the query to fetch the new values
                  Thread fetchThreadNext =  new Thread(new DataThread(at.getTypeName(), -1, -1, queryNames , null, true));
                    fetchThreadNext.start();
                }
              }
            }
          }
      }
      }catch(Exception e) {
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("XXX Excpetion while fetching new associated type in property change "+e.toString());
        }
      }
    }

    /**
     * Returns "" when the primary collection is missing or reading it fails.
     */
    public String getLastCachedDateTime(){
        try {
            return ((CollectionOfPersistenceObjects)super.get(typeNameList[0])).getLastCachedDateTime();
          } catch (Exception ex) {
            ex.printStackTrace();
          }
          return "";
    }

    /**
     * Copies each defined attribute from source to destination, also setting the list of values
     * for attributes that have one. Each list-valued entry of the source, such as child rows, is
     * then passed to the destination as the same list instance, and a provider refresh keyed by
     * that entry's name is scheduled.
     */
    private void deepCopy(PersistenceObject sourcePO, PersistenceObject destinationPO, String typeName) {
        TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
        String[] fieldsInShapedType = def.getAttributeNames();
        for (String field: fieldsInShapedType) {
            Attribute attribute = def.getAttribute(field);
            destinationPO.putAttribute(field, sourcePO.get(field));       
            if(attribute!= null && attribute.getLov()!= null) {
                destinationPO.putLOV(attribute, destinationPO.persistenceObject,
                                     sourcePO.get(field),true);
            }
        }
        Iterator<String> it = sourcePO.keySet().iterator();
        while (it.hasNext()) {
           String k=it.next();
            Object currentValue = sourcePO.get(k);
            if (currentValue instanceof ArrayList) {
                destinationPO.putAttribute(k, currentValue);
                MafExecutorService.execute(new DataUpdateThread(k));
            }
        }}
    
    /**
     * Calls the named container JavaScript function of the feature with the message, header and
     * buttons in that order. commit uses it to show script messages.
     */
    @Override
  public void showAlert(String jsFunctionName, String featureId, String message,String header, String buttons) {
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, jsFunctionName, new Object[] { message, header, buttons } );
  }


    /**
     * Toggles the favorite flag of the row with this primary key, under the base type name or,
     * when there is none, the type's own name. Empty or null keys are ignored.
     */
    public void toggleFavorite(String primaryKey){
        if(primaryKey != null && primaryKey.length() > 0) {
            TypeLibrary tlib = TypeLibrary.getInstance();
            TypeDefinition tdef = tlib.getTypeDefinition(typeNameList[0]);
            String objectType = (tdef.getBaseTypeName()!= null) ? tdef.getBaseTypeName() : tdef.getTypeName();
            tlib.toggleFavoriteForPersistenceObject(objectType, primaryKey);
        }
    }

    /**
     * Builds a JSON description for suggestions and stores it as a string in
     * pageFlowScope.relatedData, but only when the primary collection has a row. The primary type
     * and its base type must both be AdfBC definitions; otherwise the cast throws. relatedData
     * holds, from the first row, each non-null value named by the base type's relationships plus
     * the unknownType value, alongside unknownType, unknownTypeAttributes and baseType.
     */
    public void prepareDataForSuggestions(String unknownType, String unknownTypeAttributes) {

        String typeName = typeNameList[0];
        TypeDefinition tdef = TypeLibrary.getInstance().getTypeDefinition(typeName);
        if (super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
            PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);

            AdfBCTypeDefinition def = (AdfBCTypeDefinition)tdef; 
            AdfBCTypeDefinition adfbcTypeDef =(AdfBCTypeDefinition)TypeLibrary.getInstance().getTypeDefinition(def.getBaseTypeName());
            JSONObject preparedData = new JSONObject();
            preparedData.put("unknownType", unknownType);
            preparedData.put("unknownTypeAttributes", unknownTypeAttributes);
            preparedData.put("baseType", def.getBaseTypeName());
            
            Map<String, String> relationships = adfbcTypeDef.getRelationships();
            JSONObject relatedData = new JSONObject();
            // The relationship map's values, not its keys, are used as attribute names on the row.
            for(String key : relationships.values()) {
                if(po.getXXX(key) != null) {
                    relatedData.put(key, po.getXXX(key));
                }
            }
            if(po.getXXX(unknownType) != null) {
                relatedData.put(unknownType, po.getXXX(unknownType));
            }
            preparedData.put("relatedData", relatedData);
            Utility.setELValue("#{pageFlowScope.relatedData}", preparedData.toString());
        }
    }

    /**
     * Prefers the alias type name over the base type name and returns null on any lookup failure.
     * The usage-logging callers wrap the following definition lookup in a try, so a null name only
     * skips usage logging.
     */
    private String _getObjectType(String typeName) {
        try {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(typeName);
            return (def.getAliasTypeName() != null) ? def.getAliasTypeName() : def.getBaseTypeName();
        } catch (Exception e) {
            if(logger.isLoggable(Level.WARNING)){
                logger.warning("_getObjectType(String): "+e.getMessage());
            }
            return null;
        }
    }
    
    /**
     * Fills the primary type's first row from text read off a business card image and returns that
     * text as JSON. fields lists contact attributes separated by "|". addressFields is the address
     * child attribute, a dash, then its fields separated by "|", as in "Addresses-City|Country".
     * Only non-empty values are copied. The first address child row receives the address values
     * and becomes the child list's only row, and a SCAN usage entry is logged. Returns null for an
     * empty image or on any error, such as addressFields without a dash.
     */
    public JSONObject scanBusinessCardText(String fields, String addressFields, String base64EncodedImage) {
        try {
            String[] contactFields = fields.split("\\|");
            String contactAddressType = addressFields.split("-")[0].trim();
            String[] contactAddressFields = addressFields.split("-")[1].split("\\|");    
           
            if (base64EncodedImage != null && base64EncodedImage.length() > 0) {
                String typeName = typeNameList[0];
                CardReader cardReader = new CardReader();
                JSONObject contactInfo = cardReader.getTextFromBusinessCard(base64EncodedImage);
                if (contactInfo != null && super.get(typeName) != null && !((CollectionOfPersistenceObjects)super.get(typeName)).isEmpty()) {
                    PersistenceObject po = ((CollectionOfPersistenceObjects)super.get(typeName)).get(0);
                    if (contactFields != null && contactFields.length > 0) {
                        for (int i = 0; i < contactFields.length; i++) {
                            if (contactInfo.has(contactFields[i]) && contactInfo.getString(contactFields[i]).length() > 0) {
                                po.putXXX(contactFields[i], contactInfo.getString(contactFields[i]));
                            }
                        }
                    }
                    if (contactAddressType != null) {
                        PersistenceObject contactAddressPO =
                            (PersistenceObject)((ArrayList)po.getXXX(contactAddressType)).get(0);
                        if (contactAddressFields != null && contactAddressFields.length > 0) {
                            for (int i = 0; i < contactAddressFields.length; i++) {
                                if (contactInfo.has(contactAddressFields[i]) &&
                                    contactInfo.getString(contactAddressFields[i]).length() > 0)
                                    contactAddressPO.putXXX(contactAddressFields[i],contactInfo.getString(contactAddressFields[i]));
                            }
                        }
                        ArrayList contactAddressPOList = new ArrayList();
                        contactAddressPOList.add(contactAddressPO);
                        po.putXXX(contactAddressType, contactAddressPOList);
                    }
                }
                
                if(Utility.isUsageTrackingEnabled()) {
                    TypeDefinition def = null;                        
                    try {
                        def = TypeLibrary.getInstance().getTypeDefinition(_getObjectType(typeName));
                    } catch (Exception e) {
                        if(logger.isLoggable(Level.WARNING)) {
                            logger.warning("Unable to get type definition while capturing usage for typeName : " + typeName);
                        }
                    }
                    
                    if (def != null && !def.isIgnoreSmartAccess()) {
                        Map<String, String> usageLog = new HashMap<String, String>();
               
                        // Type definition base name
                        String objType = _getObjectType(typeName);
               
                        usageLog.put("viewName", UsageMonitor.getViewName(typeName, objType));            
                        usageLog.put("action", UsageConstants.Action.SCAN.getValue());
                        usageLog.put("objectType", UsageMonitor.getMappedObjectType(objType));
                        UsageMonitor.logMapInfo(usageLog);
                    }
                }
                
                return contactInfo;                                                                         
            }                                                                               
        } catch (Exception e) {
            logger.warning("Exception in scanBusinessCard in BaseMobileDC: "+e.getMessage());
        }
        return null;
    } 
    
    public void removeCachedObjects(ArrayList<String> primaryKeys) {
      removeCachedObjects(typeNameList[0], primaryKeys);
    }
    
    /**
     * Asks TypeLibrary to drop the cached objects with these primary keys. The collections held
     * here are not changed, and failures are only logged.
     */
    public void removeCachedObjects(String typeName, ArrayList<String> primaryKeys) {
        try {
            TypeLibrary tlib = TypeLibrary.getInstance();
            tlib.removeCachedObjects(typeName,primaryKeys);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to remove cached objects for typeName : " + typeName); 
                e.printStackTrace();
            }
        }
    } 

    /**
     * Stores the collection through the map's own put. pos must not be null when INFO logging is
     * on, because its key is read for the log line.
     */
    private void putCollection(String typeName, CollectionOfPersistenceObjects pos) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info("xxx Putting PO: " + pos.getKey() + " for type: "+ typeName);
        }

        super.put(typeName, pos);
    }
    
    
 /**
  * Loads UI hints for the primary type into the pageFlowScope.UIHints bean, if that bean is a
  * Scope.
  */
 public void loadTypeUIHints() {
        Object bean = AdfmfJavaUtilities.getELValue( "#{pageFlowScope.UIHints}" );
        if (bean != null && bean instanceof Scope) {
            Scope scope = (Scope) bean;
            scope.load(typeNameList[0]);
        }
    }
    
 /**
  * Sets one UI hint on the same bean; nothing happens when the bean is absent or is not a Scope.
  */
 public void updateUIHint(String key, String value) {
        Object bean = AdfmfJavaUtilities.getELValue( "#{pageFlowScope.UIHints}" );
        if (bean != null && bean instanceof Scope) {
            Scope scope = (Scope) bean;
            scope.put(key, value);
        }
    }
 
    /**
     * Script hook that returns a fresh new row, either of the type or of a child type under it.
     * The row is not added to any collection.
     */
    @Override
    public PersistenceObject createNewRow(Boolean isChild, String typeName, String childTypeName) {
       PersistenceObject newPo;
        if(!isChild){
            newPo = createRow(typeName);
        } else {
            newPo = createChildRow(typeName, childTypeName);
        }
        return newPo;
    }

    /**
     * Makes sure the type has a collection, then returns an empty row marked new without adding
     * it.
     */
    protected PersistenceObject createRow(String typeName) {
        if (super.get(typeName) == null) {
            createEmptyCollection(typeName);
        }
        TypeLibrary tlib = TypeLibrary.getInstance();
        JSONObject empty = Utility.readJsonFromString("{}");
        PersistenceObject newPo = new PersistenceObject(tlib.getTypeDefinition(typeName), empty,true);
        newPo.setNewObject(true);

        return newPo;
    }

    /**
     * The parent type must be an AdfBC definition. The child definition is looked up by name among
     * its child types, and the new row is marked new.
     */
    protected PersistenceObject createChildRow(String parentTypeName, String childTypeName) {
        TypeDefinition parentTypeDefinition = TypeLibrary.getInstance().getTypeDefinition(parentTypeName);
        AdfBCTypeDefinition parentDefinition = (AdfBCTypeDefinition)parentTypeDefinition;
        
        Map<String, AdfBCTypeDefinition> childTypes = parentDefinition.getChildTypes();
        AdfBCTypeDefinition childDefinition = childTypes.get(childTypeName);
        
        JSONObject empty = Utility.readJsonFromString("{}");
        PersistenceObject childPo = new PersistenceObject(childDefinition, empty, true, parentTypeDefinition);
        childPo.setNewObject(true);
        return childPo;
    }

    /**
     * Runs the type's "queryForScripts" query against local data only, with the given values, as a
     * first page of rangeSize rows. queryRange for the type is reset to 0, and the result is
     * returned without being stored here. A failure returns null.
     */
    @Override
    public CollectionOfPersistenceObjects executeScriptQuery(String typeName, Map<String, String> queryValues) {
        CollectionOfPersistenceObjects pos = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        String queryName = "queryForScripts";
        queryRange.put(typeName ,0);
        if (queryName != null && queryName.length() > 0) {
            queryNames.add(queryName);
        }
        String orderBy = "default";
        TypeLibrary tlib = TypeLibrary.getInstance();
        try {
            pos = tlib.getPersistenceObjects(typeName, queryNames,
                    getQueryRange(typeName), rangeSize, orderBy, this,
                    TypeLibrary.DATA_FETCH_SOURCE.LOCAL, queryValues);
        } catch(Exception e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("Unable to query cached objects for typeName - " +typeName + ":" +e.toString());
        }
        return pos;
    }

    /**
     * Returns the type's "queryForScripts" query definition, or null when it has none. The type
     * must be an AdfBC definition.
     */
    @Override
    public AdfBCQuery getScriptQuery(String typeName) {
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition typeDef = tlib.getTypeDefinition(typeName);
        AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)typeDef;
        Map<String, AdfBCQuery> queryMap = adfbcDef.getQueryMap();
        return queryMap.get("queryForScripts");
    }

    /**
     * The stored user setting must be a String or null; otherwise the cast throws.
     */
    @Override
    public String getUserPreferenceForKey(String key) {
        return (String)UserSettingsBean.getInstance().get(key);
    }

    @Override
    public DeviceManager getDeviceInformation() {
        return DeviceManagerFactory.getDeviceManager();
    }
}
