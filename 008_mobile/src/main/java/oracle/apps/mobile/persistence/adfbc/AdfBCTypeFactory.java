/*
 * Builds type definitions from XML type elements and the JSON describe documents of REST
 * resources, and keeps a stripped copy of each describe in a cache file named after its endpoint.
 * The bulk loaders hand describe fetches to fixed thread pools of AdfBcTypeDescribe tasks, which
 * fill the cache and may call loadType at once. loadType creates base types from the describe's
 * Resources map, applies the XML overrides to them and builds the one shaped type that was asked
 * for, all while holding the TypeLibrary instance's lock. A static loadingMap, locked on itself,
 * together with wait and notify on loadingMessage, keeps two threads from loading the same type id
 * at the same time; removeLoadingRegistration releases an id and wakes one waiter. Describe
 * retrieval and authorization go through an OperatingMode chosen in the constructor: NormalMode
 * reads the cache, calls REST and checks an EL privilege, and DemoMode reads demo data files and
 * authorizes everything.
 */
package oracle.apps.mobile.persistence.adfbc;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ValueExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.mobile.persistence.AssociatedType;
import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.DisplayAttribute;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeFactory;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.persistence.offline.cache.CacheException;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.savedSearch.SavedSearch;
import oracle.apps.mobile.persistence.savedSearch.SavedSearchAttribute;
import oracle.apps.mobile.ui.bean.SavedSearchBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A TypeFactory whose describe source is swappable: the enclosing instance owns one OperatingMode
 * in _opMode, and the inner, non-static classes (the describe task and both modes) call back into
 * it for getDescribe, stripContent, loadType and the shared logger.
 */
public class AdfBCTypeFactory extends TypeFactory
{

    // our logger
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(AdfBCTypeFactory.class);

  /**
   * Construct the type factory and set the operating mode based on the demo param
  */
  public AdfBCTypeFactory()
  {
    // The mode is fixed when the factory is built; every later getDescribe and
    // isUserAuthorizedForService call delegates to it, so it changes only if setDemoMode or
    // setNormalMode is called again.
    if (oracle.apps.mobile.util.Utility.isDemoMode())
    {
      setDemoMode();
    }
    else
    {
      setNormalMode();
    }
  }
  
  // Number of threads to use to retrieve Type libraries.
  private static final int TYPES_THREAD_POOL_SIZE = 2;

  /**
   * Priority describes get three threads from the default factory, one more than the two
   * low-priority daemon threads used for all other types, so the ids a caller needs first are
   * fetched with more parallelism.
   */
  private static final int PRIO_TYPES_THREAD_POOL_SIZE = 3;

  /**
   * Task that makes sure one endpoint's describe is in the cache and, when convertToType is set,
   * turns it straight into base types through loadType. It is an inner class because it calls the
   * enclosing factory's getDescribe, stripContent and loadType.
   */
  public class AdfBcTypeDescribe implements Runnable {
      
        private String connectionName="";
        private String typeConnectionURL="";
        /**
         * True for tasks from loadTypes and for priority types in loadTypesOnPriority; false for
         * regular types there, which only fill the cache and leave type creation to a later
         * loadType call.
         */
        private boolean convertToType = false;
        /**
         * The type element that loadType reads when convertToType is true; it is ignored
         * otherwise.
         */
        Node node=null;
        /**
         * Key in the static loadingMap; both loaders pass the element's id attribute here, which
         * is the same key loadType registers under, so a task and a loadType on the same element
         * block each other.
         */
        private String typeId;

        public AdfBcTypeDescribe ( String connectionName, 
                    String typeConnectionURL, boolean convertToType,
                    Node node, String typeId)
        {
            super();
            this.connectionName = connectionName;
            this.typeConnectionURL = typeConnectionURL;
            this.convertToType = convertToType;
            this.node = node;
            this.typeId = typeId;
        }

        /**
         * Exits at once, without registering, when the cache file already exists. Otherwise it
         * claims typeId, and if another thread holds it this task gives up instead of waiting as
         * loadType does, because that other thread is already producing the same describe.
         */
        public void run() 
        {                    
            // The monitor exists only when the performance logger accepts INFO; m stays null
            // otherwise and the finally block checks for that before recording an observation.
            Monitor m = null;
            if ( oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO) )
            {
                m = MonitorFactory.getInstance().getMonitor("AdfBcTypeDescribe.run",
                typeConnectionURL,Level.INFO,"AdfBcTypeDescribe.run");
                m.start();
            }

            // Set only after this thread's registerLoading succeeded, so the finally block never
            // removes a registration another thread owns; the early returns above it leave the map
            // alone.
            boolean removeFromLoadingMap = false;
            try
            {
                // The file name comes from the endpoint URL through TypeLibrary.getCacheFileName,
                // the same name NormalMode.getDescribe reads and loadType deletes on failure, so
                // all three agree on one cache entry per endpoint.
                File cacheFile = new File(TypeLibrary.getCacheFileName(typeConnectionURL));
                if (cacheFile.exists())
                  return;

                // We want to make sure that we don't try to fetch the describe
                // on this typeId more than once even if the background task is 
                // looping back to fetch another describe.
                int loadingReturn = registerLoading(typeId);
                // LOADING_WAIT means another task or a loadType already has this id, so fetching
                // it again here would only repeat that work.
                if (loadingReturn == LOADING_WAIT)
                {
                  if (logger.isLoggable(Level.INFO))
                      logger.info("Skipping background load of " + typeId + " LM: " + loadingMap.get(typeId));
                  return;
                }
                removeFromLoadingMap = true;
                
                if (logger.isLoggable(Level.INFO))
                  logger.info("Proceeding with background load of " + typeId);
                
                // Here we get the json describe from the endpoint.
                JSONObject json = getDescribe(typeConnectionURL, connectionName);
                // The file is written only if nothing created it in the meantime;
                // NormalMode.getDescribe stores the describes it fetches itself, and in that case
                // this branch, including the loadType call, is skipped.
                if (json != null && !cacheFile.exists())
                {                          
                  // store the stripped describe in the cache
                  stripContent(json);
                          
                  // The describe has just been stripped in place, so the file holds the reduced
                  // JSON that later loads will read back.
                  PrintWriter writer = new PrintWriter(TypeLibrary.getCacheFileName(typeConnectionURL), "UTF-8");
                  writer.print(json.toString());
                  writer.close();
                          
                  // Passing the describe makes loadType skip registerLoading, because this thread
                  // already holds the id and registering again would return LOADING_WAIT and wait
                  // on its own claim. With a null shape name only base types and overrides are
                  // handled. loadType removes the registration when it ends, so the finally
                  // removal then finds nothing left.
                  if (convertToType)
                    loadType(node, json, null);
                }
                
                if (logger.isLoggable(Level.INFO))
                  logger.info("Finished with background load of " + typeId);
            }
            catch (Exception e)
            {
                // since this is a background thread, just swallow any exceptions
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("XXX AdfBcTypeDescribe.run() failed with execption " + e.toString());  
                if (logger.isLoggable(Level.WARNING))
                    e.printStackTrace();
            }
            finally
            {
                if ( m != null )
                {
                    m.addObservation();
                }
                // Releasing the id also notifies one thread waiting on loadingMessage, so a
                // loadType blocked on this id checks the map again.
                if (removeFromLoadingMap)
                  removeLoadingRegistration(typeId);
            }
        }
    }

  /**
   * Method takes in type dom nodes and loads the types, currently using REST endpoints.
   * From the type node, it is expected to be able to find the describe and insert the
   * base type into the type library. After this method completes the type should be in the
   * library
   * @param nodeList
   */
  protected int loadTypes(NodeList nodeList)
  {
    // Performance monitoring starts only when its logger accepts INFO; the observation is recorded
    // in the outer finally whichever branch returns.
    Monitor m = null;
    if ( oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO) )
    {
        m = MonitorFactory.getInstance().getMonitor("AdfBCTypeFactory.loadTypes",Level.INFO,
        "AdfBCTypeFactory.loadTypes");
        m.start();
    }

    try
    {

        // While the current feature is DownloadConfig no types are loaded at all. Both branches
        // return 0, so the return value never carries a count.
        String mFeatureId = AdfmfJavaUtilities.getFeatureId();
        if ( ! "DownloadConfig".equals(mFeatureId) )
        {
            // instantiate threads.  Make them low priority.
            ExecutorService executor =
                Executors.newFixedThreadPool(TYPES_THREAD_POOL_SIZE,
                                                    _sLowPriorityThreadFactory);
            
            // First pass: submits one describe task per type element the user may access;
            // non-element nodes such as text and comments, and elements with other names, are
            // skipped.
            int size = nodeList.getLength();
            for (int i = 0; i < size; i++)
            {
                Node node = nodeList.item(i);
                if (Node.ELEMENT_NODE == node.getNodeType() &&
                    "type".equals(node.getNodeName()))
                {
                    // getNamedItem returns null for a missing attribute, so a type element without
                    // id, connectionName or resourceName throws here, outside the inner try, and
                    // the exception leaves loadTypes.
                    String resourceId = node.getAttributes().getNamedItem("id").getNodeValue();
                    String connectionName =
                        Utility.getSupportedConnectionName(node.getAttributes().getNamedItem("connectionName").getNodeValue());
                     String resourceName =
                        node.getAttributes().getNamedItem("resourceName").getNodeValue();
                    String connectionEndPoint = "";
                  try
                  {
                    RestServiceAdapterFactory factory =
                      RestServiceAdapterFactory.newFactory();
                    RestServiceAdapter restServiceAdapter =
                      factory.createRestServiceAdapter();
                    connectionEndPoint =
                        restServiceAdapter.getConnectionEndPoint(connectionName) + "/" +
                        resourceName + "/describe";
                    
                    // Unauthorized resources get no task; in the second pass loadType runs the
                    // same check and creates no base type for them either.
                    if (isUserAuthorizedForService(connectionEndPoint))
                        executor.submit(new AdfBcTypeDescribe( connectionName,
                         connectionEndPoint, true, node, resourceId));
                  }
                  catch (Exception e)
                  {
                    if (logger.isLoggable(Level.WARNING))
                      logger.warning("loadTypes() exception loading " + resourceName + ": " + e.toString());
                  }
                }
            }
            
            // shutdown lets queued tasks finish but takes no new ones; awaitTermination then
            // blocks up to 300 seconds, and if tasks still run after that the method goes on
            // anyway, so loadType in the second pass may wait on ids that are still registered.
            executor.shutdown();
            try
            {
                // wait 5 minutes for the threads to finish...
                executor.awaitTermination(300, TimeUnit.SECONDS);
            }
            catch (InterruptedException ie)
            {
                // The interrupt is logged and swallowed, and catching it clears the thread's
                // interrupt flag, so callers can't see it.
                if (logger.isLoggable(Level.INFO))
                    logger.info("XXX : Thread interrupted in loadTypes.  Should not occur");
                // this is unexcepted
            }
            
            // once all the types are loaded
            // run through the type nodes and register them now that the types have loaded
            int size1 = nodeList.getLength();
            // Second pass, after the describes are cached: each type element, in document order,
            // goes through loadType with no describe and no shape name, which creates base types
            // from the cache files and applies the XML overrides.
            for (int i=0;i< size1;i++)
            {
                Node node = nodeList.item(i);
             
                if (node.getNodeType() == Node.ELEMENT_NODE &&
                    "type".equals(node.getNodeName()))
                    loadType(node, null, null);
            }
            return 0;
       }
        else
        {
            return 0;
        }
    }
    finally
    {
        if ( m != null )
        {
            m.addObservation();
        }
    }
  }

   /**
    * Fetches the describes of the ids in priorityTypes first and blocks until they have been
    * turned into base types, then queues the other describes on low-priority daemon threads and
    * returns without waiting for them. Unlike loadTypes it does not call loadType for the regular
    * types.
    */
   @Override
   protected int loadTypesOnPriority( List<String> priorityTypes,
                                      NodeList nodeList) {
       Monitor m = null;
       if ( oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO) )
       {
           m = MonitorFactory.getInstance().getMonitor("AdfBCTypeFactory.loadTypesOnPriority",Level.INFO,
           "AdfBCTypeFactory.loadTypesOnPriority");
           m.start();
       }
       try {
           String mFeatureId = AdfmfJavaUtilities.getFeatureId();
           if ( ! "DownloadConfig".equals(mFeatureId) ) {
               
               /*
                * Separate the priority type Nodes and describe calls
                * from regular type Nodes and describe calls.  This also
                * assigns the priority type Nodes to a thread pool.
                */
               List<Node> priorityNodes = new ArrayList<Node>(PRIO_TYPES_THREAD_POOL_SIZE);
               // Regular tasks are collected instead of submitted right away so that none starts
               // before the priority pool has finished or timed out.
               List<AdfBcTypeDescribe> regularTypes = new ArrayList<AdfBcTypeDescribe>(32);
               // This pool uses the default thread factory, so its threads are non-daemon and of
               // normal priority, unlike the low-priority daemon threads of typesExecutor.
               ExecutorService prioTypesExecutor = Executors.newFixedThreadPool(PRIO_TYPES_THREAD_POOL_SIZE);
               ExecutorService typesExecutor =
                   Executors.newFixedThreadPool(TYPES_THREAD_POOL_SIZE,
                                                       _sLowPriorityThreadFactory);
               
               int size = nodeList.getLength();
               for (int i = 0; i < size; i++) {
                   Node node = nodeList.item(i);
                   if (Node.ELEMENT_NODE == node.getNodeType() &&
                       "type".equals(node.getNodeName())) {
                       
                       String resourceId = node.getAttributes().getNamedItem("id").getNodeValue();
                       String connectionName = 
                           Utility.getSupportedConnectionName(node.getAttributes().getNamedItem("connectionName").getNodeValue());
                       String resourceName = 
                           node.getAttributes().getNamedItem("resourceName").getNodeValue();
                       String connectionEndPoint = "";
                       
                       try {
                           RestServiceAdapterFactory factory =
                               RestServiceAdapterFactory.newFactory();
                           RestServiceAdapter restServiceAdapter =
                               factory.createRestServiceAdapter();
                           connectionEndPoint = restServiceAdapter.getConnectionEndPoint(connectionName) + "/" +
                           resourceName + "/describe";
                           
                        if (isUserAuthorizedForService(connectionEndPoint))
                        {
                            // Reads the same id attribute as resourceId. Membership is an exact,
                            // case-sensitive List.contains, e.g. priorityTypes holding Orders
                            // matches id Orders but not orders.
                            String typeId = node.getAttributes().getNamedItem("id").getNodeValue();
                            if ( priorityTypes.contains(typeId) )
                            {
                                prioTypesExecutor.submit(new AdfBcTypeDescribe( connectionName,
                                    connectionEndPoint, true, node, resourceId));
                                priorityNodes.add(node);
                            }
                            else
                            {
                                // convertToType false: these tasks only put the stripped describe
                                // in the cache, so a later loadType reads the file instead of
                                // calling the server.
                                regularTypes.add(new AdfBcTypeDescribe( connectionName,
                                   connectionEndPoint, false, node, resourceId));
                            }
                        }
                   } catch (Exception e) {
                         if (logger.isLoggable(Level.WARNING)) {
                             logger.warning("loadTypesOnPriority exception for " +
                                            resourceName + ": " + e.toString());
                         }
                       }
                   }
               }
          
               // Waits up to 300 seconds for the priority tasks, which also create their base
               // types through loadType; regular tasks are submitted only after this returns or
               // times out.
               prioTypesExecutor.shutdown();
               try {
                   // wait 5 minutes for the threads to finish...
                   prioTypesExecutor.awaitTermination(300, TimeUnit.SECONDS);
               } catch (InterruptedException ie) {
                   if (logger.isLoggable(Level.INFO))
                       logger.info("XXX : Thread interrupted in loadTypes.  Should not occur");
                   // this is unexcepted
               }
               
               // Regular describes run on the two low-priority daemon threads, one per free
               // thread, in the order the type elements appeared.
               for ( AdfBcTypeDescribe typeDescribe : regularTypes ) 
               {
                   typesExecutor.submit(typeDescribe);
               }
               
               // shutdown only refuses new tasks; the queued regular describes keep running after
               // this method has returned 0, and nothing here waits for them.
               typesExecutor.shutdown();
               
               return 0;
           } else {
               return 0;
           }
       } finally {
           if (m != null) {
               m.addObservation();
           }
       }
   }
  
  /**
   * Sort direction used for a sort criteria whose sortType attribute is missing or empty.
   */
  private static String DEFAULT_SORT_ORDER = "asc";

  /**
   * LOADING_WAIT and LOADING_PROCEED are the results of registerLoading and checkLoading;
   * LOADING_STATUS_IN_PROGRESS is the only value ever stored in loadingMap, so presence of a key
   * is what matters.
   */
  private static final int LOADING_WAIT = 1;
  private static final int LOADING_PROCEED = 2;
  private static final int LOADING_STATUS_IN_PROGRESS = 1;

  /**
   * Static, so registrations are shared by every factory instance and every thread. All reads and
   * writes lock the map object itself; the field is private and is never reassigned, and
   * resetLoadingStatus only clears it.
   */
  private static volatile HashMap<String, Integer> loadingMap = new HashMap<String, Integer>();

  /**
   * Monitor used only for wait and notify between waiting loadType calls and
   * removeLoadingRegistration. It carries no state, so a thread that wakes must look at loadingMap
   * again to learn whether its id is free.
   */
  private static Object loadingMessage = new Object();

  /**
   * Drops every registration without notifying anyone; a waiting loadType notices the cleared map
   * at its next timed wake-up, at most a minute later.
   */
  public static void resetLoadingStatus()
  {
    synchronized (loadingMap)
    {
      loadingMap.clear();
    }
  }

  /**
   * Atomic test-and-set under the map lock: the first caller for an id stores it and gets
   * LOADING_PROCEED, and every later caller gets LOADING_WAIT until the id is removed. A null id
   * becomes the key UNKNOWN, so all null ids share one registration.
   */
  private int registerLoading(String resourceId)
  {
    if (resourceId == null)
      resourceId = "UNKNOWN";

    int retValue = LOADING_PROCEED;
    synchronized (loadingMap)
    {
      Integer value = loadingMap.get(resourceId);
      if (value == null)
      {
        loadingMap.put(resourceId, new Integer(LOADING_STATUS_IN_PROGRESS));
      }
      else
        retValue = LOADING_WAIT;
    }
    return retValue;
  }

  /**
   * Read-only form of registerLoading: reports LOADING_WAIT while the id is registered but does
   * not claim it when it is free, so a waiter that gets LOADING_PROCEED goes on without holding a
   * registration.
   */
  private int checkLoading(String resourceId)
  {
    if (resourceId == null)
      resourceId = "UNKNOWN";

    int retValue = LOADING_PROCEED;
    synchronized (loadingMap)
    {
      Integer value = loadingMap.get(resourceId);
      if (value != null)
      {
        retValue = LOADING_WAIT;
      }
      else
        retValue = LOADING_PROCEED;
    }
   return retValue;
  }

  /**
   * Removes the id and then wakes one thread waiting on loadingMessage. notify wakes a single
   * waiter, which may be waiting for a different id; others rely on the one-minute timed wait in
   * loadType to check again.
   */
  private void removeLoadingRegistration(String resourceId)
  {
    if (resourceId == null)
      resourceId = "UNKNOWN";

    synchronized (loadingMap)
    {
      loadingMap.remove(resourceId);
    }
    try
    {
        // notify may only be called while holding the object's monitor, hence the synchronized
        // block; calling it without the lock would throw IllegalMonitorStateException.
        synchronized (loadingMessage)
        {
          if (logger.isLoggable(Level.INFO))
            logger.info("Notifying " + resourceId);
          loadingMessage.notify();
        }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Execption on Notify " + e);
    }
  }

  /**
   * Method takes in type dom node and loads the type, currently using REST endpoints.
   * Uses the cached describe when present, else fetches it from the server.
   * @param node
   */
  protected int loadType(Node node)
  {
    // Same call the bulk second pass makes: with no describe it registers the id, waiting if
    // another thread has it, and with no shape name it creates only base types and applies
    // overrides.
    return loadType(node,  null, null);
  }

  /**
   * Loads the type represented by the Dom node, along with the shaped type
   * named typeNameToLoad.
   * @param node
   * @return the number of base types added to the type library.
   */
  protected int loadType(Node node, JSONObject passedInDescribe,
                         String typeNameToLoad)
  {
    // These defaults keep the registration and log keys non-null when the id or resourceName
    // attribute can't be read; resourceName then stays UNKNOWN for the type-library lookups below.
    String resourceId = "UNKNOWN";
    String resourceName = "UNKNOWN";
    
    try
    {    
      resourceId = node.getAttributes().getNamedItem("id").getNodeValue();
      resourceName = node.getAttributes().getNamedItem("resourceName").getNodeValue();
    }
    catch (Exception e)
    {
      logger.severe("Unable to determine resourceId or resourceName for node in loadType");
    }
    
    if (logger.isLoggable(Level.INFO))
      logger.info("In loadType with typeNameToLoad " + typeNameToLoad + " for resourceId " + resourceId); 
    
    int loadingReturn = LOADING_PROCEED;
    // A describe passed in comes from AdfBcTypeDescribe.run, which already holds the registration
    // for this id; registering again would return LOADING_WAIT and make the thread wait on its own
    // claim.
    if (passedInDescribe == null)
      loadingReturn = registerLoading(resourceId);
    
    if (loadingReturn == LOADING_WAIT)
    {
      // Waits on loadingMessage for at most a minute per round, then checks the map again, until
      // the id is no longer registered. Afterwards this thread holds no registration; the
      // TypeLibrary lock below is what keeps it from running at the same time as another loader.
      while (loadingReturn == LOADING_WAIT)
      {
        if (logger.isLoggable(Level.INFO))
          logger.info("Waiting for loadType of " + resourceId);
        
        try
        {
          synchronized (loadingMessage)
          {
            // A notify that arrives before this wait starts is lost, but then the loop only sleeps
            // until the one-minute timeout and re-checks.
            loadingMessage.wait(60000); // a minute
          }
        }
        catch (Exception e)
        {
          if (logger.isLoggable(Level.WARNING))
            logger.warning("Exception in wait " + e);
        }
        loadingReturn = checkLoading(resourceId);
      }
      if (logger.isLoggable(Level.INFO))
        logger.info("Done waiting for loadType of " + resourceId);
    }
    
    if (logger.isLoggable(Level.INFO))
      logger.info("Proceeding with loadType for resource" + resourceId);
   
    // need to synchronize on the TypeLibrary instance, else can potentially have
    // deadlock due to multiple threads in TypeFactory or RestBasedProvider creating
    // new relationships into the TypeLibrary
    synchronized(TypeLibrary.getInstance())
    {
      // All type creation and override work runs under the lock of the TypeLibrary instance, so
      // loadType calls from the describe pools and other callers run this block one at a time.
      TypeLibrary tlib = TypeLibrary.getInstance();

    // Counts only base types created from the describe's Resources map; shaped types added below
    // are not counted, so loading a shape of an already known base returns 0.
    int count = 0;      
    // A node that is not a type element skips all work and returns 0, though
    // removeLoadingRegistration still runs for its id.
    if (node.getNodeType() == Node.ELEMENT_NODE &&
      "type".equals(node.getNodeName()))
    {
      String connectionName =
        Utility.getSupportedConnectionName(node.getAttributes().getNamedItem("connectionName").getNodeValue());
       
        // The monitor name joins connection, resource and shape name, e.g. conn.Orders.null when
        // no shape was asked for.
        Monitor m = null;
        if ( oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO) )
        {
            m = MonitorFactory.getInstance().getMonitor("AdfBCTypeFactory.loadType",
               connectionName + "." + resourceName + "." + typeNameToLoad,Level.INFO,
               "AdfBCTypeFactory.loadType");
             m.start();
        }

        try
        {           
            // Each of the three flags comes from an optional attribute. Boolean.valueOf treats
            // anything but a case-insensitive true as false, e.g. ignoreWrite="yes" gives false.
            // The flags are copied onto every base type this describe creates.
            boolean ignoreSmartAccess = false;
            Node ignoreSmartAccessNode =
                node.getAttributes().getNamedItem("ignoreSmartAccess");
            if (ignoreSmartAccessNode != null) {
                try {
                    ignoreSmartAccess = Boolean.valueOf(ignoreSmartAccessNode.getNodeValue());
                } catch (Exception e) {
                    //Default value to false.
                    ignoreSmartAccess = false;
                }
            }
            
            boolean ignoreWrite = false;
            Node ignoreWriteNode =
                node.getAttributes().getNamedItem("ignoreWrite");
            if (ignoreWriteNode != null) {
                try {
                    ignoreWrite = Boolean.valueOf(ignoreWriteNode.getNodeValue());
                } catch (Exception e) {
                    //Default value to false.
                    ignoreWrite = false;
                }
            }
    
            boolean deferClear = false;
            Node deferClearNode =
                node.getAttributes().getNamedItem("deferClear");
            if (deferClearNode != null) {
                try {
                    deferClear = Boolean.valueOf(deferClearNode.getNodeValue());
                } catch (Exception e) {
                    //Default value to false.
                    deferClear = false;
                }
            }
    
            if (logger.isLoggable(Level.INFO))
                logger.info("XXX In loadType with connection " + connectionName +
                        " and resource name : " + resourceName);          
    
            // Stays empty when the base type was already known; the catch blocks test it so they
            // delete a cache file only when this call was working with that endpoint's describe.
            String endpoint = "";
            // Checked by resource name: when several type elements map to the same resource, the
            // first call creates the base type and applies the base-level overrides, and later
            // calls go straight to building their shaped type.
            boolean needToLoadBaseType = true;
            try
            {
              // see if we already have the base type (multiple client objects will be mapping to the same type)
                if (tlib.hasType(resourceName))
                    needToLoadBaseType = false;
                
                if (needToLoadBaseType)
                {
                  RestServiceAdapterFactory factory =
                      RestServiceAdapterFactory.newFactory();
                  RestServiceAdapter restServiceAdapter =
                      factory.createRestServiceAdapter();
                  endpoint = restServiceAdapter.getConnectionEndPoint(connectionName) + "/" +
                                                                resourceName + "/describe";
    
                  // needToLoadBaseType stays true when the user is not authorized or the describe
                  // is null, so the override steps below still run on such calls.
                  boolean isAuthroized = isUserAuthorizedForService(endpoint);
                  if ( isAuthroized ) {                                                                                  
                      // A describe passed in by AdfBcTypeDescribe is used unchanged; otherwise it
                      // comes from the operating mode, which in normal mode reads the cache file
                      // before going to the network.
                      JSONObject describe = passedInDescribe;
                      if (isAuthroized  && describe == null) {
                          describe = getDescribe(endpoint, connectionName);
                      }
    
                      if (describe != null) {
                          // Resources maps type names to JSON definitions. One describe may define
                          // several types, and each name not yet in the library becomes its own
                          // base type, so count can exceed 1.
                          JSONObject resources =
                              describe.getJSONObject("Resources"); // FIX ME: shouldn't use this literal
    
                          String tname = "";
                          Iterator it = resources.keys();
                          while (it.hasNext()) {
                              tname = (String)it.next();
                                
                              // we may have processed an object that this base type is related to
                              if (tlib.hasType(tname))
                              {
                                if (logger.isLoggable(Level.INFO))
                                  logger.info("XXX Skipping already known base type " + tname);
                                continue;
                              }
                                
                              if (logger.isLoggable(Level.INFO))
                                logger.info("XXX Creating new base type " + tname);
    
                              JSONObject def = resources.getJSONObject(tname);          
                              // The definition is built from the JSON entry; connection name and
                              // the three flags are set on it before it is passed to addDefinition
                              // under tname.
                              AdfBCTypeDefinition newTypeDef =
                                  new AdfBCTypeDefinition(tname, def);
    
                              newTypeDef.setConnectionName(connectionName);
                              newTypeDef.setIgnoreWrite(ignoreWrite);
                              newTypeDef.setDeferClear(deferClear);
                              newTypeDef.setIgnoreSmartAccess(ignoreSmartAccess);
                              addDefinition(tname, newTypeDef);
    
                              count++;
                          } // iterator for base types
                      } else {
                          if (logger.isLoggable(Level.WARNING))
                              logger.warning("XXX : Describe is null for " +
                                              endpoint);
                      }
                  }
                  else {
                      if (logger.isLoggable(Level.INFO))
                          logger.info("!! User is not Authorized to access " +
                                          endpoint);
                  }
                } // need to load base type

              // The type element's children hold both the base-level override sections and the
              // shapedType elements; the same list is walked once per kind of section below.
              NodeList shapedNodeList = node.getChildNodes();
              
             
              // Fix Attribute overrides for base objects
              if (needToLoadBaseType)
              {
                  // Runs only on the call that found the base type missing, so overrides are
                  // applied once per resource. The order is attribute overrides, relationships,
                  // display attributes, keys, then indices.
                  handleAttributeOverride(shapedNodeList, resourceName, tlib);
                  
                  // need to fix up relationships on the base type definition
                  int size = shapedNodeList.getLength();
                  for (int index = 0; index < size; index++)
                  {
                      Node relationshipsNode = shapedNodeList.item(index);
                      if (relationshipsNode.getNodeType() == Node.ELEMENT_NODE &&
                          "relationships".equals(relationshipsNode.getNodeName()))
                      {
                          Element elem = (Element)relationshipsNode;
                          // getElementsByTagName searches all descendants, not only direct
                          // children, so relationship elements nested at any depth under this
                          // section are collected.
                          NodeList relationshipNodeList = elem.getElementsByTagName("relationship");
                          Map<String, String> relationships = new HashMap<String, String>();
                          
                          int size2 = relationshipNodeList.getLength();
                          for (int f = 0; f < size2; f++)
                          {
                             Node relationshipNode = relationshipNodeList.item(f);
                             if (relationshipNode != null  &&
                                 relationshipNode.getNodeType() == Node.ELEMENT_NODE &&
                                 "relationship".equals(relationshipNode.getNodeName()))
                             {
                               String relationshipName = relationshipNode.getAttributes().getNamedItem("name").getNodeValue();
                               String relationshipKey = relationshipNode.getAttributes().getNamedItem("key").getNodeValue();
                               // A later relationship with the same name overwrites the earlier
                               // one, e.g. two entries named Owner keep only the second key.
                               relationships.put(relationshipName, relationshipKey);
       
                             }
                          }
                          
                          // for virtual types add relationships to base type relaionships array
                          if (resourceName.length() >= 0 && !relationships.isEmpty())
                          {
                              // Called once for each relationships section that produced entries,
                              // each time with only that section's map.
                              AdfBCTypeDefinition baseTypeDefinition = (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(resourceName);
                              baseTypeDefinition.setRelationships(relationships);
                          }
                      }
                  }
                  
                  // need to fix up display attributes on the base type definition
                  int size2 = shapedNodeList.getLength();
                  for (int index = 0; index < size2; index++)
                  {
                      Node defaulValueNode = shapedNodeList.item(index);
                      if (defaulValueNode.getNodeType() == Node.ELEMENT_NODE &&
                          "displayAttributes".equals(defaulValueNode.getNodeName()))
                      {
                          Element elem = (Element)defaulValueNode;
                          // Each field must have id and importance; prefix, suffix and displayType
                          // are optional and stay null when absent. A field with empty importance,
                          // or whose id is not an attribute of the base type, is left out, e.g. id
                          // Foo on a type without Foo.
                          NodeList fieldNodeList = elem.getElementsByTagName("field");
                          List<DisplayAttribute> displayAttributes = new ArrayList<DisplayAttribute>();
                          
                          int size3 = fieldNodeList.getLength();
                          for (int f = 0; f < size3; f++)
                          {
                             Node fieldNode = fieldNodeList.item(f);

                             if (fieldNode != null && 
                                 fieldNode.getNodeType() == Node.ELEMENT_NODE &&
                                 "field".equals(fieldNode.getNodeName()))
                             {
                               String attributeName = fieldNode.getAttributes().getNamedItem("id").getNodeValue();
                               String importance = fieldNode.getAttributes().getNamedItem("importance").getNodeValue();
                               String prefix = null;
                               String suffix = null;
                               String displayType = null;
                               if (fieldNode.getAttributes().getNamedItem("prefix") != null)
                               prefix = fieldNode.getAttributes().getNamedItem("prefix").getNodeValue();
                               if (fieldNode.getAttributes().getNamedItem("suffix") != null)
                                   suffix = fieldNode.getAttributes().getNamedItem("suffix").getNodeValue();
                               if (fieldNode.getAttributes().getNamedItem("displayType") != null)
                                       displayType = fieldNode.getAttributes().getNamedItem("displayType").getNodeValue();
                               
                               // for virtual types add display attributes to base type display attributes array
                                if (resourceName.length() >= 0 && importance != null && importance.length() > 0)
                                {
                                    AdfBCTypeDefinition baseTypeDefinition = (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(resourceName);
                                    // The display attribute is kept only if the base type really
                                    // has that attribute, so display metadata can't name a column
                                    // the describe lacks.
                                    if (baseTypeDefinition.getAttribute(attributeName) != null)
                                    {
                                        DisplayAttribute displayAttribute = new DisplayAttribute();
                                        displayAttribute.setAttributeName(attributeName);
                                        displayAttribute.setImportance(importance);
                                        displayAttribute.setPrefix(prefix);
                                        displayAttribute.setSuffix(suffix);
                                        displayAttribute.setDisplayType(displayType);
                                        displayAttributes.add(displayAttribute);
                                    }
                                }
                             }
                          }
    
                          if (resourceName.length() >= 0 && !displayAttributes.isEmpty())
                          {
                              AdfBCTypeDefinition baseTypeDefinition =
                                      (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(resourceName);
                              // Called once per displayAttributes section that kept at least one
                              // field, with the attributes of that section in document order.
                              baseTypeDefinition.setDisplayAttributes(displayAttributes);
                          }
                      }
                  }            
  
                  // Key overrides accept only ids that are attributes of the base type as it
                  // stands after the attribute overrides above.
                  handlePrimaryKeyOverride(shapedNodeList, resourceName, tlib);                 
                  
                  try
                  {
                    // Index creation goes through the offline cache. A CacheException is logged
                    // and rethrown only when Utility.isRelayCacheException says so; the outer
                    // CacheException handler then deletes this endpoint's cached describe.
                    handleObjectIndicies(shapedNodeList, resourceName, tlib);
                  }
                  catch (CacheException ce)
                  {
                      if (logger.isLoggable(Level.WARNING))
                        logger.warning("Cache Exception while invoking handleObjectIndicies in loadType");

                      if (Utility.isRelayCacheException())
                        throw ce;
                  }
              }
                            
              // Builds a shaped type only for the shapedType element whose name equals
              // typeNameToLoad, ignoring case; other shapes wait for later calls, and a null
              // typeNameToLoad builds none.
              int size2 = shapedNodeList.getLength();
              for (int j=0; j< size2; j++)
              {
                Node shapedNode = shapedNodeList.item(j);                
                if (shapedNode.getNodeType() == Node.ELEMENT_NODE &&
                    "shapedType".equals(shapedNode.getNodeName()))
                {
                    Element elem = (Element)shapedNode;
                    
                    // The parent of a shapedType is the type element itself, so the baseTypeId
                    // read next equals this call's resourceId and is stored on the shaped
                    // definition.
                    String shapedName = shapedNode.getAttributes().getNamedItem("name").getNodeValue();                    
                    
                    // grab the base type name from the parent element
                    String baseTypeId = shapedNode.getParentNode().getAttributes().getNamedItem("id").getNodeValue();
                    
                    // Defer loading other types until they are actually needed. 
                    // Only load the type requested in the parameter.
                    if (shapedName.equalsIgnoreCase(typeNameToLoad))
                    {
                      if (logger.isLoggable(Level.INFO))
                        logger.info("loadType loading shape " + shapedName);
                      
                      // parse shape info
                      String classname = elem.getElementsByTagName("class").item(0).getChildNodes().item(0).getNodeValue();
                      String bname =
                          elem.getElementsByTagName("base").item(0).getChildNodes().item(0).getNodeValue(); // this is the base type
                      
                      // aliasTypeName is used for child types and is the name you would find in the attribute.type field
                      String aliasTypeName = shapedNode.getAttributes().getNamedItem("aliasTypeName") != null ? shapedNode.getAttributes().getNamedItem("aliasTypeName").getNodeValue() : bname;
                      // canonicalType is used for child types and is the name you would find in the childrenProperties.type field                      
                      String canonicalType = shapedNode.getAttributes().getNamedItem("canonicalType") != null ? shapedNode.getAttributes().getNamedItem("canonicalType").getNodeValue() : null;
                      
                      // Only field elements whose direct parent is named fields (any case) go in
                      // here, so fields under child, defaultValues or other sections of the shape
                      // are excluded.
                      ArrayList fieldArrayList = new ArrayList();

                      // Only the text of the first requestModifier element is used; it stays null
                      // when the shape has none.
                      String requestModifier = null;
                      NodeList modifierNodeList = elem.getElementsByTagName("requestModifier");                
                      if (modifierNodeList != null && modifierNodeList.getLength() > 0)
                        requestModifier = modifierNodeList.item(0).getChildNodes().item(0).getNodeValue();
                      
                      // Each associatedType needs id, connectingFieldFrom and connectingFieldTo
                      // attributes; they are kept in document order.
                      ArrayList<AssociatedType> associatedTypes = new ArrayList<AssociatedType>();
                      NodeList associatedTypeList = elem.getElementsByTagName("associatedType");
                      
                      int size3 = associatedTypeList.getLength();
                      for (int f = 0; f < size3; f++)
                      {
                         Node associatedNode = associatedTypeList.item(f);                
                         String associatedTypeName = associatedNode.getAttributes().getNamedItem("id").getNodeValue();
                         String connectingFieldFrom = associatedNode.getAttributes().getNamedItem("connectingFieldFrom").getNodeValue();
                         String connectingFieldTo = associatedNode.getAttributes().getNamedItem("connectingFieldTo").getNodeValue();                    
                         associatedTypes.add(new AssociatedType(associatedTypeName, connectingFieldFrom, connectingFieldTo));
                      }
                      
                      
                      NodeList fieldNodeList = elem.getElementsByTagName("field");
                      
                      int size31 = fieldNodeList.getLength();
                      for (int f = 0; f < size31; f++)
                      {
                         Node fieldNode = fieldNodeList.item(f);                
                         
                         if (fieldNode != null 
                             && fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
                         {
                          Element fieldElem = (Element)fieldNode;
                            
                          if ( "fields".equalsIgnoreCase(fieldElem.getParentNode().getNodeName()) ) {
                              String fieldName = fieldElem.getTextContent();
                              fieldArrayList.add(fieldName);
                          }
                        }
                      }
                      AdfBCTypeDefinition baseTypeDefinition = (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(resourceName);
                      // Display attributes of the base type are appended when missing, e.g. fields
                      // [Name] with display attributes [Name, Status] become [Name, Status].
                      if ( baseTypeDefinition != null && fieldArrayList != null ) 
                      {
                          //Always add any attributes that are in the display
                          //attribute list to the shape if they do not exist.
                          List<DisplayAttribute> dispAttrList = baseTypeDefinition.getDisplayAttributes();
                          for ( DisplayAttribute da : dispAttrList )
                          {
                              if ( da != null && da.getAttributeName() != null )
                              {
                                  if ( !fieldArrayList.contains(da.getAttributeName()) )
                                  {
                                      fieldArrayList.add(da.getAttributeName());
                                  }
                              }
                          }
                      }
                      
                      //Always add the alternate key to the shape, 
                      //if it is not already there.
                      if ( baseTypeDefinition != null && fieldArrayList != null )
                      {
                          // The alternate key is appended last, after the listed fields and the
                          // display attributes, e.g. [Name, Status, AltId].
                          if ( !fieldArrayList.contains(baseTypeDefinition.getAlternateKey()) )
                          {
                              fieldArrayList.add(baseTypeDefinition.getAlternateKey());
                          }
                      }
                      // Copies the list into an array in the same order; the casts expect every
                      // entry to be a String.
                      String[] fields = new String[fieldArrayList.size()];
                      for (int f=0;f<fieldArrayList.size();f++)
                        fields[f] = (String)fieldArrayList.get(f);
                      
                            // if children were specified add them
                            HashMap<String, String[]> childFields = new HashMap<String, String[]>();
                            // Child names in document order, the names used as keys of childFields
                            // and childrenProperties.
                            ArrayList<String> childNames = new ArrayList<String>();
                            HashMap<String, HashMap<String, String>> childrenProperties =
                                new HashMap<String, HashMap<String, String>>();
                                
                            // grab the children properties
                            // so type member can be filled
                            // in later
                            NodeList childNodeList = elem.getElementsByTagName("child");
                            // A child element supplies a name (its name attribute, else its id),
                            // optional type and target properties, and its field texts;
                            // childFields gets an entry only when the child lists at least one
                            // field.
                            if (childNodeList != null)
                                {                      
                                  int size32 = fieldNodeList.getLength();
                                  for (int f = 0; f < size32; f++)
                                  {
                                      Node childNode = childNodeList.item(f);
                                      
                                      if (childNode != null && 
                                          childNode.getNodeType() == Node.ELEMENT_NODE &&
                                          "child".equals(childNode.getNodeName()))                              
                              {
                                Element childElem = (Element)childNode;
                                HashMap<String, String> childProperty= new HashMap<String, String>(4);
                                NamedNodeMap childAttrs = childElem.getAttributes();
                                // name wins over id, e.g. a child with id Lines and name
                                // OrderLines is recorded as OrderLines.
                                String childName =
                                        childAttrs.getNamedItem("name")!=null ? childAttrs.getNamedItem("name").getNodeValue() :
                                        childAttrs.getNamedItem("id").getNodeValue();
                                childProperty.put("name",childName);
                                childNames.add(childName);
                                
                                if (childAttrs.getNamedItem("type")!=null)
                                  childProperty.put("type", childAttrs.getNamedItem("type").getNodeValue());          
                                
                                if (childAttrs.getNamedItem("target")!=null)
                                  childProperty.put("target", childAttrs.getNamedItem("target").getNodeValue());
                                
                                childrenProperties.put(childName, childProperty);
                                
                                // grab the fields
                                    ArrayList childFieldArrayList = new ArrayList();
                                    
                                // getElementsByTagName also returns field elements of children
                                // nested inside this one, so their names are included in this
                                // child's field list.
                                NodeList childFieldNodeList = childElem.getElementsByTagName("field");
                                    
                                      int size4 = childFieldNodeList.getLength();
                                      for (int cf = 0; cf < size4; cf++)
                                      {
                                         Node fieldNode = childFieldNodeList.item(cf);
                                         if (fieldNode != null && 
                                             fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
                                         {
                                          Element fieldElem = (Element)fieldNode;
                                          String fieldName = fieldElem.getTextContent();
                                          childFieldArrayList.add(fieldName);
                                        }
                                      }
                              
                                    String[] childFieldsSet = new String[childFieldArrayList.size()];
                                      
                                      int size41 = childFieldArrayList.size();
                                      for (int cf=0;cf<size41;cf++)
                                   childFieldsSet[cf] = (String)childFieldArrayList.get(cf);
                                    
                                if (childFieldsSet.length > 0)
                                    childFields.put(childName,  childFieldsSet);
                              }
                                }                      
                                } // child nodes
                            
                            // allow parsing of query info
                            LinkedHashMap<String, AdfBCQuery> queryMap = new LinkedHashMap<String, AdfBCQuery>();
                           
                           // Queries keep document order in the LinkedHashMap. A later query with
                           // the same id replaces the earlier one but keeps the earlier position,
                           // since re-putting a key does not move it.
                           NodeList queryList = elem.getElementsByTagName("query");
                           if (queryList != null)
                            {
                             int size32 = queryList.getLength();
                             for (int q = 0; q < size32; q++)
                             {
                               AdfBCQuery newQuery = new AdfBCQuery();
                               Node queryNode = queryList.item(q);
                               String queryId = queryNode.getAttributes().getNamedItem("id").getNodeValue();
                               Element queryElem = (Element)queryNode;
                               
                               NodeList qbeList = queryElem.getElementsByTagName("qbe");
                               if (qbeList != null)
                                {
                                    int size4 = qbeList.getLength();
                                    for (int qbe = 0; qbe < size4; qbe++)
                                    {
                                        Node qbeNode = qbeList.item(qbe);
                                        
                                        // the qbe id is read but not used in the query
                                        qbeNode.getAttributes().getNamedItem("id").getNodeValue();
                                        Element qbeElem = (Element)qbeNode;
                                        NodeList paramList = qbeElem.getElementsByTagName("param");
                                        if (paramList != null)
                                        {
                                            int size5 = paramList.getLength();
                                            for (int p = 0; p < size5; p++)
                                            {
                                                Node paramNode = paramList.item(p);
                                                // _getQBEParamId turns a bracketed parameter id into
                                                // the name inside the brackets; ids that do not fit
                                                // the pattern are used unchanged.
                                                String paramId = _getQBEParamId(paramNode.getAttributes().getNamedItem("id").getNodeValue());
                                                String paramOp = paramNode.getAttributes().getNamedItem("op").getNodeValue();
                                                
                                                // conjunction default to AND
                                                Node conjunctionNode = paramNode.getAttributes().getNamedItem("conjunction");
                                                // The conjunction defaults to AND and is
                                                // upper-cased, so conjunction="or" is stored as OR.
                                                String paramConjunction = "AND";
                                                if (conjunctionNode != null)
                                                 paramConjunction = conjunctionNode.getNodeValue();
                                                paramConjunction = paramConjunction.toUpperCase();
                                              
                                                Element paramElem = (Element)paramNode;                                
                                                // The value is the text of the param element's first
                                                // child node; an empty param element has no child,
                                                // item(0) returns null and the dereference throws.
                                                String paramValue = paramElem.getChildNodes().item(0).getNodeValue();
                                                
                                                // add the query parameter
                                                newQuery.addQueryParam(paramId, paramValue, paramOp, paramConjunction);
                                            }
                                        }
                                    }
                                }
                               
                               // finder info
                               NodeList finderList = queryElem.getElementsByTagName("finder");
                               if (finderList != null)
                                {
                                    int size4 = finderList.getLength();
                                    for (int f = 0; f < size4; f++)
                                    {
                                        Node finderNode = finderList.item(f);
                                        // Finder parameters keep their ids as written and carry no
                                        // conjunction, unlike qbe parameters.
                                        String finderId = finderNode.getAttributes().getNamedItem("id").getNodeValue();
                                        newQuery.addFinder(finderId);
                                        
                                        Element finderElem = (Element)finderNode;
                                        NodeList paramList = finderElem.getElementsByTagName("param");
                                        if (paramList != null)
                                        {
                                            int size5 = paramList.getLength();
                                            for (int p = 0; p < size5; p++)
                                            {
                                                Node paramNode = paramList.item(p);
                                                String paramId = paramNode.getAttributes().getNamedItem("id").getNodeValue();
                                                String paramOp = paramNode.getAttributes().getNamedItem("op").getNodeValue();
                                                
                                                Element paramElem = (Element)paramNode;                                
                                                String paramValue = paramElem.getChildNodes().item(0).getNodeValue();
                                                
                                                // add the finder parameter
                                                newQuery.addFinderParam(paramId, paramValue, paramOp);
                                            }
                                        }
                                    }
                                }
                                
                                // add the query
                                queryMap.put(queryId, newQuery);
                               if (logger.isLoggable(Level.INFO))
                                 logger.info("\n**** New Query " + queryId + ": " +
                                             newQuery.toString());
                             }
                            }
                            
                            // allow parsing of sort info
                          HashMap<String, AdfBCOrderBy> orderByMap = new HashMap<String, AdfBCOrderBy>();
                          
                          // Each sort element maps its id to an order-by built from its criteria
                          // in document order; a criteria without sortType or with an empty one
                          // sorts asc. A repeated sort id keeps only the last one.
                          NodeList sortList = elem.getElementsByTagName("sort");
                          if (sortList != null)
                            {
                                int size4 = sortList.getLength();
                              for (int q = 0; q < size4; q++)
                              {
                                AdfBCOrderBy newOrderBy = new AdfBCOrderBy();
                                Node sortNode = sortList.item(q);
                                String sortId = sortNode.getAttributes().getNamedItem("id").getNodeValue();
                                Element sortElem = (Element)sortNode;
                                
                                NodeList paramList = sortElem.getElementsByTagName("criteria");
                                if (paramList != null)
                                  {
                                      int size5 = paramList.getLength();
                                      for (int p = 0; p < size5; p++)
                                      {
                                          Node paramNode = paramList.item(p);
                                          String paramName = paramNode.getAttributes().getNamedItem("columnName").getNodeValue();
                                          Node sortTypeNode = paramNode.getAttributes().getNamedItem("sortType");
                                          String paramType = DEFAULT_SORT_ORDER;
                                          if (sortTypeNode != null)
                                              paramType = sortTypeNode.getNodeValue();
                                          
                                          if (sortTypeNode == null ||
                                              paramType == null ||
                                              paramType.length() <= 0)
                                              paramType = DEFAULT_SORT_ORDER;
                                        
                                          // add the order by parameter
                                          newOrderBy.addOrderByClause(paramName, paramType);
                                      }
                                  }
                                
                                // add the sort
                                orderByMap.put(sortId, newOrderBy);                         
                              }
                            }
                            
                          // may have already been created if a collection
                          // and item type are both requested
                          TypeDefinition def = null;
                          // getTypeDefinitionNoFault throws UnknownTypeException when the shape is
                          // not yet in the library, and only then is a new definition built; a
                          // definition already there just gets its runtime class set again.
                          try
                          {
                            def = tlib.getTypeDefinitionNoFault(shapedName);                               
                            setRuntimeClass(def, classname);
                          }
                          catch (UnknownTypeException ute)
                          {
                              // The base comes from the base element's text, which need not equal
                              // resourceName; if it names a type missing from the library the
                              // lookup throws and one of the handlers below runs.
                              AdfBCTypeDefinition base =
                                (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(bname);
      
                              // pass in all the associations
                              def =
                                  createShapedDefinition(base, baseTypeId,
                                                         shapedName, classname,
                                                         fields, childFields,
                                                         childrenProperties,
                                                         requestModifier,
                                                         queryMap, orderByMap,
                                                         associatedTypes,
                                                         aliasTypeName,
                                                         canonicalType, 
                                                         childNames);
                              def.setConnectionName(connectionName);
                              
                              // used by server to assign defaults (hasDefaultValueExpression)
                              // since REST doesn't support this type capability
                              // and default values might be specified in secondary meta data
                              // that must be known client side (e.g. in a container that
                              // the type is associated with
                              applyDefaultOverrides(elem, (AdfBCTypeDefinition)def);
                              
                              // Defaults are applied to the definition before addDefinition
                              // receives it under the shape name.
                              addDefinition(shapedName, def);
                            
                    }                            
                    }
                } // if shape instance
              } // for loop shape 
            } // good describe
            catch (CacheException ce)
            {
              // The cache file is deleted only when endpoint was set, that is when this call went
              // for the describe, so the next load fetches a fresh describe instead of reusing the
              // one that failed.
              if (logger.isLoggable(Level.WARNING))
                logger.warning("Cache Exception in loadType");
            
              if (logger.isLoggable(Level.WARNING))
                ce.printStackTrace();
            
              // invalidate describe
              if (endpoint.length() > 0)
              {
                if (logger.isLoggable(Level.INFO))
                  logger.info("XXX Cache Exception : Removing cache file for " + connectionName);
                
                File cacheFile = new File(TypeLibrary.getCacheFileName(endpoint));
                cacheFile.delete();
              }
                
              if (Utility.isRelayCacheException())
                throw ce;
            }
            catch (Exception e)
            {            
              // Any other exception, including missing XML attributes and JSON errors, is logged
              // and swallowed; loadType then returns the count of base types created before the
              // failure.
              if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in loadType");
            
              if (logger.isLoggable(Level.WARNING))
                e.printStackTrace();
            
              // invalidate describe
              if (endpoint.length() > 0)
              {
                if (logger.isLoggable(Level.INFO))
                  logger.info("XXX Removing cache file for " + connectionName);
                File cacheFile = new File(TypeLibrary.getCacheFileName(endpoint));
                cacheFile.delete();
              }
                                
            } // catch in loadType
            } finally {
            if ( m != null ) {
                m.addObservation();
            }
        }               
    } // if node
        // Runs even when no registration was taken here, e.g. when a describe was passed in or
        // after waiting; it also wakes one waiting thread.
        removeLoadingRegistration(resourceId);

      // Returned while still inside the TypeLibrary lock block.
      return count;
    }
  }
    
  /**
   * Gathers the attribute names used by qbe parameters in all shapes of the type, plus the search
   * attributes of saved searches without a finder name for those shapes, and passes them to
   * OfflineCache.createTablesForObjects for the base type.
   */
  protected void handleObjectIndicies(NodeList shapedNodeList,
                                      String resourceName, TypeLibrary tlib)
  {
    // A set, so a name used by several queries or saved searches appears once, e.g. Status in two
    // shapes gives one entry.
    Set<String> objectFields = new HashSet<String>();
    Map<String, Set<String>> indices = new HashMap<String, Set<String>>();

    int size2 = shapedNodeList.getLength();
    for (int j = 0; j < size2; j++)
    {
      Node shapedNode = shapedNodeList.item(j);
      if (shapedNode.getNodeType() == Node.ELEMENT_NODE &&
          "shapedType".equals(shapedNode.getNodeName()))
      {
        Element elem = (Element)shapedNode;

        // parse out columns used in finders
        NodeList queryList = elem.getElementsByTagName("query");
        if (queryList != null)
        {
          int size3 = queryList.getLength();
          for (int q = 0; q < size3; q++)
          {
            Node queryNode = queryList.item(q);
            Element queryElem = (Element)queryNode;
            NodeList qbeList = queryElem.getElementsByTagName("qbe");
            if (qbeList != null)
            {
              int size4 = qbeList.getLength();
              for (int qbe = 0; qbe < size4; qbe++)
              {
                Node qbeNode = qbeList.item(qbe);
                Element qbeElem = (Element)qbeNode;
                NodeList paramList = qbeElem.getElementsByTagName("param");
                if (paramList != null)
                {
                  int size5 = paramList.getLength();
                  for (int p = 0; p < size5; p++)
                  {
                    Node paramNode = paramList.item(p);
                    // Same id normalization as the query parsing in loadType.
                    String paramId = _getQBEParamId(paramNode.getAttributes().getNamedItem("id").getNodeValue());

                    objectFields.add(paramId);
                  }
                }
              }
            }
          }
        }
        
        if ( shapedNode.getAttributes() != null && 
             shapedNode.getAttributes().getNamedItem("name") != null &&  
             shapedNode.getAttributes().getNamedItem("name").getNodeValue() != null )
        {
            String shapedName = shapedNode.getAttributes().getNamedItem("name").getNodeValue();
            // Saved searches are looked up by shape name from the SavedSearchBean instance; only
            // those whose finder name is null contribute attribute names.
            Map<String, SavedSearch> savedSearchMap = SavedSearchBean.getInstance().getSavedSearchesForShapedType(shapedName);
            if ( savedSearchMap != null && savedSearchMap.size() > 0 )
            {
                for ( String ssKey : savedSearchMap.keySet() )
                {
                    SavedSearch savedSearch = savedSearchMap.get(ssKey);
                    if ( savedSearch != null && savedSearch.getFinderName() == null )
                    {
                        if ( savedSearch.getSearchAttributes() != null )
                        {
                            List<SavedSearchAttribute> savedSearchAttributes = savedSearch.getSearchAttributes();
                            for ( SavedSearchAttribute savedSearchAttribute : savedSearchAttributes )
                            {
                                if ( savedSearchAttribute.getName() != null )
                                {
                                    objectFields.add(savedSearchAttribute.getName());
                                }
                            }
                        }
                    }
                }
            }
        }
      }
    }

    
    // The map has one key, the resource name; its set may be empty, and tables are still requested
    // in that case.
    indices.put(resourceName, objectFields);
    AdfBCTypeDefinition baseTypeDefinition =
      (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(resourceName);

    // create indicies
    OfflineCache c = new OfflineCache();
    c.createTablesForObjects(indices, baseTypeDefinition);

  }

  /**
   * Applies attributeOverrides sections to the base type and its child types. An optional
   * attribute overrides a property only when present: "true" sets a flag and any other value
   * clears it, while isUpdatable maps true to always, false to never and passes other values
   * through, e.g. isUpdatable="create" stays create.
   */
  protected void handleAttributeOverride(NodeList shapedNodeList, String tname,
                                         TypeLibrary tlib)
  {
    for (int index = 0; index < shapedNodeList.getLength(); index++)
    {
      Node attributeOverrides = shapedNodeList.item(index);
      if (attributeOverrides.getNodeType() == Node.ELEMENT_NODE &&
          "attributeOverrides".equals(attributeOverrides.getNodeName()))
      {
        Element elem = (Element)attributeOverrides;
        // Direct children only, so field elements inside child elements are not treated as base
        // fields here; the child loop below handles them.
        NodeList fieldNodeList = elem.getChildNodes();
        
        for (int f = 0; f < fieldNodeList.getLength(); f++)
        {
          Node fieldNode = fieldNodeList.item(f);
          if (fieldNode != null && 
              fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
          {
            String attributeName = fieldNode.getAttributes().getNamedItem("id").getNodeValue();
            String type = null;
            String isMandatory = null;
            String isUpdatable = null;
            String defaultValue = null;
            String isSortable = null;
            String isNullable = null;
            if (fieldNode.getAttributes().getNamedItem("type") != null)
                type = fieldNode.getAttributes().getNamedItem("type").getNodeValue();
            if (fieldNode.getAttributes().getNamedItem("isMandatory") != null)
                isMandatory = fieldNode.getAttributes().getNamedItem("isMandatory").getNodeValue();
            if (fieldNode.getAttributes().getNamedItem("isUpdatable") != null)
                isUpdatable = fieldNode.getAttributes().getNamedItem("isUpdatable").getNodeValue();
            if (fieldNode.getAttributes().getNamedItem("defaultValue") != null)
                defaultValue = fieldNode.getAttributes().getNamedItem("defaultValue").getNodeValue();
            if (fieldNode.getAttributes().getNamedItem("isSortable") != null)
                isSortable = fieldNode.getAttributes().getNamedItem("isSortable").getNodeValue();
            if (fieldNode.getAttributes().getNamedItem("isNullable") != null)
                isNullable = fieldNode.getAttributes().getNamedItem("isNullable").getNodeValue();
            
            // apply the overrides to the base type attribute
             if (tname.length() >= 0)
             {
                 AdfBCTypeDefinition baseTypeDefinition = (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                 // Fields naming an attribute the base type does not have are ignored.
                 if (baseTypeDefinition.getAttribute(attributeName) != null)
                 {
                    if (type != null)
                    {
                        baseTypeDefinition.getAttribute(attributeName).setType(type);
                        // whenever the type is changed, the LOV must be reset to null
                        // because the LOV for the base type is wrong for the overriden type
                        baseTypeDefinition.getAttribute(attributeName).setLov(null);
                    }
                    if (isMandatory != null && "true".equals(isMandatory))
                        baseTypeDefinition.getAttribute(attributeName).setMandatory(true);
                    else if (isMandatory != null)
                        baseTypeDefinition.getAttribute(attributeName).setMandatory(false);
                    if (isUpdatable != null && "true".equals(isUpdatable))
                        // no ref to UPDATABLE_ALWAYS in this class
                        baseTypeDefinition.getAttribute(attributeName).setUpdatable("always");
                    else if (isUpdatable != null && "false".equals(isUpdatable))
                        // no ref to UPDATABLE_NEVER in this class
                        baseTypeDefinition.getAttribute(attributeName).setUpdatable("never");
                    else if (isUpdatable != null)
                        baseTypeDefinition.getAttribute(attributeName).setUpdatable(isUpdatable);
                    if (isSortable != null && "true".equals(isSortable))
                        baseTypeDefinition.getAttribute(attributeName).setSortable(true);
                    else if (isSortable != null)
                        baseTypeDefinition.getAttribute(attributeName).setSortable(false);
                    if (isNullable != null && "true".equals(isNullable))
                        baseTypeDefinition.getAttribute(attributeName).setNullable(true);
                    else if (isNullable != null)
                        baseTypeDefinition.getAttribute(attributeName).setNullable(false);
                    if (defaultValue != null)
                        baseTypeDefinition.getAttribute(attributeName).setClientDefaultValue(defaultValue);
                 }
             }
          }
        }

        // getElementsByTagName returns child elements at every depth, so a nested child also
        // appears in this list; it is only applied when its id is also a key of the base type's
        // child types.
        NodeList childNodeList = elem.getElementsByTagName("child");
        if (childNodeList != null)
        {                      
          for (int f = 0; f < fieldNodeList.getLength(); f++)
          {
            Node childNode = childNodeList.item(f);
            
            if (childNode != null && childNode.getNodeType() == Node.ELEMENT_NODE &&
                "child".equals(childNode.getNodeName()))                              
          {
            Element childElem = (Element)childNode;
            String childName =
                    childElem.getAttributes().getNamedItem("id").getNodeValue();
            String includeParentId = null;
            
            // Only the literal true marks the child type; this method never sets the flag to
            // false.
            if (childElem.getAttributes().getNamedItem("includeParentId") != null)
            {
              includeParentId = childElem.getAttributes().getNamedItem("includeParentId").getNodeValue();
              
              if (logger.isLoggable(Level.FINE))
                logger.fine("XXX Found includeParentId on " + childName + " value is " + includeParentId);
              
              if (includeParentId != null && "true".equals(includeParentId))
              {
                AdfBCTypeDefinition baseTypeDefinition =
                    (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                if (baseTypeDefinition.getChildTypes() != null &&
                    baseTypeDefinition.getChildTypes().containsKey(childName))
                {
                    AdfBCTypeDefinition childTypeDefinition = baseTypeDefinition.getChildTypes().get(childName);
                    if (logger.isLoggable(Level.FINE))
                      logger.fine("XXX Going to set to includeParentId for child " + childName);
                    
                    childTypeDefinition.setIncludeParentId(true);
                }
              }
            }
            NodeList childFieldNodeList = childElem.getElementsByTagName("field");
            for (int cf = 0; cf < childFieldNodeList.getLength(); cf++)
            {
               Node fieldNode = childFieldNodeList.item(cf);
               if (fieldNode != null && 
                   fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
               {                          
                 String attributeName =
                        fieldNode.getAttributes().getNamedItem("id").getNodeValue();
                 String type = null;
                 String isMandatory = null;
                 String isUpdatable = null;
                 String defaultValue = null;
                 String isNullable = null;
                 if (fieldNode.getAttributes().getNamedItem("type") != null) 
                 {
                     type = fieldNode.getAttributes().getNamedItem("type").getNodeValue();
                     // A document type changes the type of the child definition itself as well as
                     // the attribute's type.
                     if ( "document".equalsIgnoreCase(type) && tname != null ) {
                         AdfBCTypeDefinition baseTypeDefinition =
                             (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                         AdfBCTypeDefinition childTypeDefinition =
                             baseTypeDefinition.getChildTypes().get(childName);
                         childTypeDefinition.setType("document");
                     }
                 }
                 if (fieldNode.getAttributes().getNamedItem("isMandatory") != null)
                     isMandatory = fieldNode.getAttributes().getNamedItem("isMandatory").getNodeValue();
                 if (fieldNode.getAttributes().getNamedItem("isUpdatable") != null)
                     isUpdatable = fieldNode.getAttributes().getNamedItem("isUpdatable").getNodeValue();
                 if (fieldNode.getAttributes().getNamedItem("defaultValue") != null)
                     defaultValue = fieldNode.getAttributes().getNamedItem("defaultValue").getNodeValue();
                 if (fieldNode.getAttributes().getNamedItem("isNullable") != null)
                     isNullable = fieldNode.getAttributes().getNamedItem("isNullable").getNodeValue();
                 

                 // The child must be one of the base type's child types and must have the
                 // attribute; otherwise the field is skipped.
                 if (tname.length() >= 0)
                 {
                    AdfBCTypeDefinition baseTypeDefinition =
                        (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                     if (baseTypeDefinition.getChildTypes() != null &&
                         baseTypeDefinition.getChildTypes().containsKey(childName))
                    {
                        AdfBCTypeDefinition childTypeDefinition = baseTypeDefinition.getChildTypes().get(childName);
                         if (childTypeDefinition.getAttribute(attributeName) != null)
                         {
                          if (type != null) 
                          {
                                baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setType(type);
                                // whenever the type is changed, the LOV must be reset to null
                                // because the LOV for the base type is wrong for the overriden type
                                baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setLov(null);
                          }
                             
                          if (isMandatory != null && "true".equals(isMandatory))
                                baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setMandatory(true);
                          else if (isMandatory != null)
                                baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setMandatory(false);
                             
                          if (isUpdatable != null && "true".equals(isUpdatable))
                              // no ref to UPDATABLE_ALWAYS in this class.  use "always"
                              baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setUpdatable("always");
                          else if (isUpdatable != null && "false".equals(isUpdatable))
                              // no ref to UPDATABLE_NEVER in this class.  use "never"
                              baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setUpdatable("never");
                          else if (isUpdatable != null)
                              baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setUpdatable(isUpdatable);
                             if (defaultValue != null)
                                 baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setClientDefaultValue(defaultValue);
                             
                             if (isNullable != null && "true".equals(isNullable))
                                 baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setNullable(true);
                             else if (isNullable != null)
                                 baseTypeDefinition.getChildTypes().get(childName).getAttribute(attributeName).setNullable(false);                            
                         }
                    }
                } // if exists
              } // field
            } // for each field
            // recursively handle grandchildren
            NodeList grandchildNodeList = childElem.getElementsByTagName("child");
            // Nested child elements are looked up by id among this child type's own child types
            // and handed to handleDescendantNodeAttributeOverride, which recurses; a missing child
            // type yields null and is skipped there.
            if ( grandchildNodeList != null ) 
            {
                for ( int f2 = 0; f2 < grandchildNodeList.getLength(); f2++ ) 
                {
                    Node grandchildNode = grandchildNodeList.item(f2);
                    AdfBCTypeDefinition grandChildTypeDef = null;
                
                    if (grandchildNode != null && 
                        grandchildNode.getNodeType() == Node.ELEMENT_NODE &&
                        "child".equals(grandchildNode.getNodeName())) {
                        
                        Element grandchildElem = (Element)grandchildNode;
                        AdfBCTypeDefinition baseTypeDefinition =
                                (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                        AdfBCTypeDefinition childTypeDefinition = null;
                        if ( baseTypeDefinition.getChildTypes() != null &&
                             baseTypeDefinition.getChildTypes().containsKey(childName) ) 
                        {
                            childTypeDefinition = baseTypeDefinition.getChildTypes().get(childName);
                        }
                        String grandchildName =
                                grandchildElem.getAttributes().getNamedItem("id").getNodeValue();
                        grandChildTypeDef = getChildTypeDefByName(grandchildName, childTypeDefinition);
                        handleDescendantNodeAttributeOverride(grandchildNode, grandChildTypeDef);
                    } //child
                } //for each child
            } // if grandchild node list
          } // child node
          } // for each child node
          
        } // if childNodeList is not null
      }
    }
          
  }

  /**
   * Applies field overrides from one nested child element to its type definition and then recurses
   * into nested child elements. Unlike the base-level pass it keeps the LOV when the type changes,
   * and a default value also sets hasGrandchildOverride.
   */
  private void handleDescendantNodeAttributeOverride(Node childNode, AdfBCTypeDefinition childTypeDefinition) 
  {
    if (childNode == null)
      return;
    if (childTypeDefinition == null)
      return;
    
    Element childElem = (Element)childNode;
        
    // getElementsByTagName collects fields at every depth under this element, so fields of deeper
    // descendants are also tried against this definition; they take effect only where an attribute
    // of that name exists here.
    NodeList childFieldNodeList = childElem.getElementsByTagName("field");
    for (int cf = 0; cf < childFieldNodeList.getLength(); cf++)
    {  
       Node fieldNode = childFieldNodeList.item(cf);
       if (fieldNode != null && 
           fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
       {                          
         String attributeName =
                fieldNode.getAttributes().getNamedItem("id").getNodeValue();
         String type = null;
         String isMandatory = null;
         String isUpdatable = null;
         String defaultValue = null;
         String isNullable = null;
         if (fieldNode.getAttributes().getNamedItem("type") != null)
         {
             type = fieldNode.getAttributes().getNamedItem("type").getNodeValue();
             if ( "document".equalsIgnoreCase(type) ) 
             {
                childTypeDefinition.setType("document");
             }
         }
         if (fieldNode.getAttributes().getNamedItem("isMandatory") != null)
             isMandatory = fieldNode.getAttributes().getNamedItem("isMandatory").getNodeValue();
         if (fieldNode.getAttributes().getNamedItem("isUpdatable") != null)
             isUpdatable = fieldNode.getAttributes().getNamedItem("isUpdatable").getNodeValue();
         if (fieldNode.getAttributes().getNamedItem("defaultValue") != null)
             defaultValue = fieldNode.getAttributes().getNamedItem("defaultValue").getNodeValue();
         if (fieldNode.getAttributes().getNamedItem("isNullable") != null)
             isNullable = fieldNode.getAttributes().getNamedItem("isNullable").getNodeValue();
         
         if (childTypeDefinition.getAttribute(attributeName) != null)
         {
          if (type != null) childTypeDefinition.getAttribute(attributeName).setType(type);
             
          if (isMandatory != null && "true".equals(isMandatory))
              childTypeDefinition.getAttribute(attributeName).setMandatory(true);
          else if (isMandatory != null)
              childTypeDefinition.getAttribute(attributeName).setMandatory(false);
             
          if (isUpdatable != null && "true".equals(isUpdatable))
              // no ref to UPDATABLE_ALWAYS in this class.  use "always"
              childTypeDefinition.getAttribute(attributeName).setUpdatable("always");
          else if (isUpdatable != null && "false".equals(isUpdatable))
              // no ref to UPDATABLE_NEVER in this class.  use "never"
              childTypeDefinition.getAttribute(attributeName).setUpdatable("never");
          else if (isUpdatable != null)
              childTypeDefinition.getAttribute(attributeName).setUpdatable(isUpdatable);
             if (defaultValue != null)
             {
                 childTypeDefinition.getAttribute(attributeName).setClientDefaultValue(defaultValue);
                 // flag that this descendant carries a client default value
                 childTypeDefinition.setHasGrandchildOverride(true);
             }

             if (isNullable != null && "true".equals(isNullable))
                 childTypeDefinition.getAttribute(attributeName).setNullable(true);
             else if (isNullable != null)
                 childTypeDefinition.getAttribute(attributeName).setNullable(false);                            
         } // if attribute exists         
       } // field
   } // for each field
    
    // recursively handle grandchildren
    NodeList grandchildNodeList = childElem.getElementsByTagName("child");
    // Recursion follows the XML nesting; each level looks up the next definition by id among the
    // current definition's child types.
    if ( grandchildNodeList != null ) 
    {
        for ( int f2 = 0; f2 < grandchildNodeList.getLength(); f2++ ) 
        {
            Node grandchildNode = grandchildNodeList.item(f2);
            AdfBCTypeDefinition grandChildDef = null;
            if (grandchildNode != null && 
                grandchildNode.getNodeType() == Node.ELEMENT_NODE &&
                "child".equals(grandchildNode.getNodeName())) {
                
                Element grandchildElem = (Element)grandchildNode;
                String grandchildName =
                        grandchildElem.getAttributes().getNamedItem("id").getNodeValue();
                grandChildDef = getChildTypeDefByName(grandchildName, childTypeDefinition);
                handleDescendantNodeAttributeOverride(grandchildNode, grandChildDef);
            }
        }
    }
    
  }

  /**
   * Returns null for a null name, a null parent, a parent without child types or an unknown child,
   * so the recursion above just stops at any gap.
   */
  private AdfBCTypeDefinition getChildTypeDefByName(String childName,
                                                    AdfBCTypeDefinition parentTypeDef) 
  {
    if (childName == null)
      return null;
    if (parentTypeDef == null)
      return null;
    AdfBCTypeDefinition ctype = null;
    if (parentTypeDef.getChildTypes() != null && parentTypeDef.getChildTypes().containsKey(childName))
    {
     ctype = parentTypeDef.getChildTypes().get(childName);
    }
    return ctype;
  }
  
  /**
   * Reads keys sections under the type element: the first primaryKey and the first alternateKey
   * are applied when they name an existing base attribute, a compositeKey replaces the primary key
   * with a joined name, and child elements with a primaryKey attribute set keys on child types.
   */
  protected void handlePrimaryKeyOverride(NodeList shapedNodeList, String tname, TypeLibrary tlib)
  {
      for (int index=0;index<shapedNodeList.getLength();index++)
      {
          Node keysNode = shapedNodeList.item(index);
          if (keysNode.getNodeType() == Node.ELEMENT_NODE && "keys".equals(keysNode.getNodeName()))
          {            
              Element elem = (Element)keysNode;              
                      
              // <primaryKey id="a2t1_PartNumber_c"/>
              NodeList primaryKeyList = elem.getElementsByTagName("primaryKey");
              if (primaryKeyList != null && primaryKeyList.getLength() > 0)
              {
                  Element primaryKeyElement = (Element)primaryKeyList.item(0);
                  
                  if (tname.length() >= 0)
                  {
                      AdfBCTypeDefinition baseTypeDefinition = (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);                      
                      // An id that is not a base attribute is ignored, leaving the key from the
                      // describe unchanged.
                      if (baseTypeDefinition.getAttribute(primaryKeyElement.getAttribute("id")) != null)
                        baseTypeDefinition.setPrimaryKey(primaryKeyElement.getAttribute("id"));
                  }
              }
                      
              NodeList alternateKeyList = elem.getElementsByTagName("alternateKey");
              if (alternateKeyList != null && alternateKeyList.getLength() > 0)
              {
                  Element alternateKeyElement = (Element)alternateKeyList.item(0);
                  if (tname.length() >= 0)
                  {
                      AdfBCTypeDefinition baseTypeDefinition =
                          (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                      if (baseTypeDefinition.getAttribute(alternateKeyElement.getAttribute("id")) != null)
                          baseTypeDefinition.setAlternateKey(alternateKeyElement.getAttribute("id"));
                  }
              }
          
              // Handled after primaryKey, so when both are present the composite name is what
              // remains set.
              NodeList compositeKeyList = elem.getElementsByTagName("compositeKey");
              if (compositeKeyList != null && compositeKeyList.getLength() > 0)
              {
                  Element compositeKeyElement = (Element)compositeKeyList.item(0);
                  if (tname.length() >= 0)
                  {
                      String key1 = compositeKeyElement.getAttribute("key1");
                      String key2 = compositeKeyElement.getAttribute("key2");
                      String key3 = compositeKeyElement.getAttribute("key3");
                      
                      AdfBCTypeDefinition baseTypeDefinition =
                          (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                      // the composite key is stored as "compositeKey:key1:key2[:key3]"
                      if (key1 != null && key1.length() > 0 &&
                          key2 != null && key2.length() > 0)
                      {
                          // Needs key1 and key2 non-empty, e.g. key1 OrderId, key2 LineId and no
                          // key3 give compositeKey:OrderId:LineId; getAttribute returns an empty
                          // string for a missing attribute, which the length checks treat as
                          // absent.
                          String compositeKeyName = "compositeKey:" + key1 + ":" + key2;
                          if (key3 != null && key3.length() > 0)
                            compositeKeyName = compositeKeyName + ":" + key3;
                              baseTypeDefinition.setPrimaryKey(compositeKeyName);
                      }
                  }
              }
              // <child id="a2t1_Versions" primaryKey="a2t1_VersionNumber_c"/>
              NodeList childPrimaryKeyList = elem.getElementsByTagName("child");
              // The list contains child elements at any depth under keys; each id is matched
              // against the base type's child types and unknown ids are skipped.
              for (int childPrimaryKeyIndex = 0; childPrimaryKeyIndex < childPrimaryKeyList.getLength(); childPrimaryKeyIndex++)
              {
                  Element childPrimaryKeyElement = (Element)childPrimaryKeyList.item(childPrimaryKeyIndex);                      
                  String childName = childPrimaryKeyElement.getAttribute("id");                  
                  String childPrimaryKey = childPrimaryKeyElement.getAttribute("primaryKey");
                  
                  if (childName != null && childPrimaryKey != null)
                  {
                      if (tname.length() >= 0)
                      {
                          AdfBCTypeDefinition baseTypeDefinition =
                          (AdfBCTypeDefinition)tlib.getTypeDefinitionNoFault(tname);
                          
                          if (baseTypeDefinition.getChildTypes() != null &&
                              baseTypeDefinition.getChildTypes().containsKey(childName))
                          {
                              AdfBCTypeDefinition childTypeDefinition =
                              baseTypeDefinition.getChildTypes().get(childName);
                              if (childTypeDefinition != null)
                                childTypeDefinition.setPrimaryKey(childPrimaryKey);
                          }
                      }
                  }
              }
          }
      }
  }

  /**
   * Applies client default values declared in the shape metadata.
   * @param inputElem the def element
   * @param shapedDef the shaped type definition to update
   */
  protected void applyDefaultOverrides(Element inputElem, AdfBCTypeDefinition shapedDef)
  {
    // Reads defaultValues sections anywhere under the shapedType element and applies their field
    // defaults to the shaped definition and its child types.
    NodeList defaultValuesNodeList = inputElem.getElementsByTagName("defaultValues");
    if (defaultValuesNodeList == null)
      return;

    for (int index = 0; index < defaultValuesNodeList.getLength(); index++)
    {
      Node defaulValueNode = defaultValuesNodeList.item(index);
      if (defaulValueNode.getNodeType() == Node.ELEMENT_NODE &&
          "defaultValues".equals(defaulValueNode.getNodeName()))
      {
        Element elem = (Element)defaulValueNode;
        NodeList fieldNodeList = elem.getElementsByTagName("field");
        
        for (int f = 0; f < fieldNodeList.getLength(); f++)
        {
          Node fieldNode = fieldNodeList.item(f);

          if (fieldNode != null && 
              fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
          {
            String attributeName =
                fieldNode.getAttributes().getNamedItem("id").getNodeValue();
            // An empty defaultValue leaves the attribute as it was.
            String defaultValue =
                fieldNode.getAttributes().getNamedItem("defaultValue").getNodeValue();

            if (defaultValue != null && defaultValue.length() > 0)
            {                
              Attribute attribute = shapedDef.getAttribute(attributeName);
              if (attribute != null)
              {
                  // recreate the attribute with the default value
                  Attribute newAttribute = new Attribute(
                                                        attribute.getName(),
                                                        attribute.getType(),
                                                        attribute.getPrecision(),
                                                        attribute.isMandatory(),
                                                        attribute.isQueryable(),
                                                        attribute.isUpdatable(),
                                                        attribute.isSortable(),
                                                        attribute.getLabel(),
                                                        attribute.getLov(),
                                                        attribute.getDefaultValue(),
                                                        attribute.getProperties(),
                                                        attribute.getDependencies(),
                                                        attribute.isNullable(), 
                                                        attribute.isHasDefaultValueExpression(),
                                                        defaultValue,
                                                        attribute.isMandatoryConditional());       
                  
                  // The attribute is rebuilt with every property copied from the old one except
                  // the client default, which takes the new value, and replaces the old one under
                  // the same name.
                  shapedDef.setAttribute(attributeName,newAttribute);
                  
                  // Handle if there is an attribute with a copyOf property and this default value is supposed to be persisted in that attribute
                  //  -> loop through and look for properties with copyOf = {attributeName} and make sure there is a clientDefault set as well            
                  for (String theAttributeName:shapedDef.getAttributeNames())
                  {
                      Attribute theAttribute = shapedDef.getAttribute(theAttributeName);
                      // e.g. an attribute whose copyOf property is Status also receives the
                      // default given for Status.
                      if (null != theAttribute && theAttribute.getProperties() != null
                          && theAttribute.getProperties().has("copyOf") && theAttribute.getProperties().get("copyOf").equals(attributeName))
                      {        
                          Attribute newTheA = new Attribute(
                                                             theAttribute.getName(),
                                                             theAttribute.getType(),
                                                             theAttribute.getPrecision(),
                                                             theAttribute.isMandatory(),
                                                             theAttribute.isQueryable(),
                                                             theAttribute.isUpdatable(),
                                                             theAttribute.isSortable(),
                                                             theAttribute.getLabel(),
                                                             theAttribute.getLov(),
                                                             theAttribute.getDefaultValue(),
                                                             theAttribute.getProperties(),
                                                             theAttribute.getDependencies(),
                                                             theAttribute.isNullable(), 
                                                             theAttribute.isHasDefaultValueExpression(),
                                                             defaultValue,
                                                             theAttribute.isMandatoryConditional());       
                          
                          // The loop breaks right after this replacement, so the attribute names
                          // are not iterated again once the definition has changed.
                          shapedDef.setAttribute(theAttributeName,newTheA);
                          break; // only the first attribute that is a copyOf the attributeName is updated
                      }                    
                  }                      
              }
            }
          }
        }

        // Child type definitions are shared with the base and its other shapes, since
        // createShapedDefinition copies the childTypes reference, so the default is set through
        // the two-argument setClientDefaultValue with this shaped type's name instead of by
        // rebuilding the attribute.
        NodeList childNodeList = elem.getElementsByTagName("child");
        if (childNodeList != null)
        {
          for (int f = 0; f < fieldNodeList.getLength(); f++)
          {
            Node childNode = childNodeList.item(f);
            if (childNode!=null && childNode.getNodeType() == Node.ELEMENT_NODE && "child".equals(childNode.getNodeName()))
            {
              Element childElem = (Element)childNode;
              String childName = childElem.getAttributes().getNamedItem("name").getNodeValue();
              
              NodeList childFieldNodeList = childElem.getElementsByTagName("field");
              for (int cf=0;cf<childFieldNodeList.getLength();cf++)
              {                  
                  Node fieldNode = childFieldNodeList.item(cf);
                  if (fieldNode!=null && fieldNode.getNodeType() == Node.ELEMENT_NODE && "field".equals(fieldNode.getNodeName()))
                  {                          
                      String attributeName =
                          fieldNode.getAttributes().getNamedItem("id").getNodeValue();
                      String defaultValue =
                          fieldNode.getAttributes().getNamedItem("defaultValue").getNodeValue();

                      // The child is matched by its name attribute against the shaped type's child
                      // types; empty defaults and unknown children are skipped.
                      if (defaultValue != null && defaultValue.length() > 0 && shapedDef.getChildTypes() != null &&
                          shapedDef.getChildTypes().containsKey(childName))
                      {
                          AdfBCTypeDefinition childTypeDefinition =
                              shapedDef.getChildTypes().get(childName);
                          if (childTypeDefinition.getAttribute(attributeName)!=null)
                          {                              
                              Attribute attribute = childTypeDefinition.getAttribute(attributeName);
                              if (attribute != null)
                              {
                                  // set the client default value
                                  attribute.setClientDefaultValue(shapedDef.getTypeName(),
                                                                  defaultValue);

                              }
                          }
                      }
                  }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Builds the shaped definition through the superclass, then links it to the base: it shares the
   * base's link maps, primary key, child types and label, stores the shape's queries, sorts,
   * associations, child names and ids, and wraps every base action in a new action for the shape.
   */
  public TypeDefinition createShapedDefinition(AdfBCTypeDefinition base,
                                               String baseTypeId, String name,
                                               String classname,
                                               String[] fields,
                                               HashMap<String, String[]> childFields,
                                               HashMap<String, HashMap<String, String>> childProperties,                                               
                                               String requestModifier,
                                               LinkedHashMap<String, AdfBCQuery> queryMap,
                                               HashMap<String, AdfBCOrderBy> orderByMap,
                                               ArrayList<AssociatedType> associatedTypes,
                                               String aliasTypeName,
                                               String canonicalType,
                        ArrayList<String> childNames)
  {
    AdfBCTypeDefinition def =
        (AdfBCTypeDefinition)super.createShapedDefinition(base, name, classname,
                                                          fields, childFields, requestModifier,
                                                          aliasTypeName, canonicalType);

    // Plain reference copies, so the shape and its base share the same link maps and child type
    // map; a change made later through one, e.g. a child type's primary key, is seen through the
    // other.
    def.collectionLinks = base.collectionLinks;
    def.itemLinks = base.itemLinks;
    def.lovLinks = base.lovLinks;
    def.queryMap = queryMap;
    def.orderByMap = orderByMap;
    // Copied when the shape is built, so it reflects key overrides only if they ran earlier;
    // loadType applies handlePrimaryKeyOverride before building any shape.
    def.primaryKey = base.primaryKey;
    def.childTypes = base.childTypes;
    def.childNames = childNames;
    def.setChildProperties(childProperties);
    
    def.label = base.label;
    
    // needed to resolve lookups
    def.setBaseTypeName(base.getTypeName());
    
    // used for lookups
    def.associatedTypes = associatedTypes;
    
    // used to retreive the describe needed for adding and further registering 
    // base object.
    def.setBaseTypeId(baseTypeId);
    
    // copy the base type's collection and item actions to the shaped type.
    if (base != null)
    {
      // getActionNames(false) gives collection actions and getActionNames(true) item actions; each
      // is wrapped in a new action constructed with the shaped definition, e.g. a base with two
      // collection actions gives the shape two AdfBCCollectionAction entries.
      String[] cactions = base.getActionNames(false);
      String[] iactions = base.getActionNames(true);

      for (int i = 0; i < cactions.length; i++)
        def.addAction(new AdfBCCollectionAction(def,
                                                (AdfBCAction)base.getAction(cactions[i],
                                                                         false)));
      for (int i = 0; i < iactions.length; i++)
        def.addAction(new AdfBCItemAction(def,
                                          (AdfBCAction)base.getAction(iactions[i],
                                                                      true)));
    }
    
    return def;
  }

  /**
   * Appended to the lower-cased resource name to name demo describe files, e.g. resource Orders
   * reads orders_describe.
   */
  private static String DESCRIBE_SUFFIX = "_describe";

  // used to determine how we get the describe and how we handle authorization.

  public abstract class OperatingMode
  {
    /**
     * May return null when no describe is available; both callers in this class treat null as no
     * describe and create no types.
     */
    public abstract JSONObject getDescribe(String endpoint,
                                           String connectionName) throws Exception;
    public abstract boolean isUserAuthorizedForService(String endpoint);
  }

  /**
   * Reads the describe from the endpoint's cache file when present, otherwise fetches it over REST
   * and caches a stripped copy; authorization is an EL privilege check when Utility.ACS_ENABLED is
   * set.
   */
  public class NormalMode extends OperatingMode
  {
    /**
     * Results keyed by service name and locked on the map itself. Each check first removes the
     * entry and later writes the new result; the map is not consulted before evaluating, so every
     * call evaluates the expression again.
     */
    HashMap<String, Boolean> authorizedMap = new HashMap<String, Boolean>();
    
    public NormalMode()
    {
      super();
    }

    public JSONObject getDescribe(String endpoint,
                                  String connectionName) throws Exception
    {
      // check to see if describe is available in cache
      // before going to server.
      File cacheFile = new File(TypeLibrary.getCacheFileName(endpoint));
      // A cached file is parsed with RestBasedProvider.getFromStream; if that yields null the
      // method goes on to the network.
      if (cacheFile.exists())
      {
        // if we have file just read it and return.
        FileInputStream fis = new FileInputStream(TypeLibrary.getCacheFileName(endpoint));
        JSONObject json = RestBasedProvider.getFromStream(fis);
        fis.close();
        if (json != null)
          return json;
      }
      // no local describe. must get from server.
      
      endpoint = Utility.rewriteURLForDebug(endpoint);
      
      // Timing covers only the network call and is logged in milliseconds.
      Date start = new Date();
      
      if (logger.isLoggable(Level.INFO))
        logger.info("getDescribe fetching endpoint " + endpoint + " thread " + Thread.currentThread().getName());
      
      JSONObject ret = RestBasedProvider.get(endpoint, connectionName);
      
      Date end = new Date();
      long diff = end.getTime() - start.getTime();
      if (logger.isLoggable(Level.INFO))
        logger.info("getDescribe fetched endpoint " + endpoint + " in " + diff + " thread " + Thread.currentThread().getName());
      
      // storeDescribeLocally strips this same object in place, so when it writes a file the
      // describe returned here is already stripped too.
      if (ret != null) // will store the describe if one wasn't found locally and file doesn't exist
        storeDescribeLocally(ret, connectionName, endpoint);
                
      return ret;
    }

    public boolean isUserAuthorizedForService(String endpoint)
    {
      if (!Utility.ACS_ENABLED)
        return true;

      Boolean userAuthorized = false;
      if (endpoint != null)
      {
        String[] tokens = endpoint.split("/");
        final String serviceName = tokens[tokens.length - 2];
        final String acsExpr =
          "#{securityContext.userGrantedPrivilege['RestServiceResourceType:get:" +
            serviceName + "']}";
        // A one-element array so the anonymous Runnable can write the result; the latch tells the
        // calling thread when evaluation has finished.
        final Boolean[] result = new Boolean[] { Boolean.FALSE };
        final CountDownLatch done = new CountDownLatch(1);
        synchronized (authorizedMap)
        {
          authorizedMap.remove(serviceName);
        }
        boolean isBackground = AdfmfJavaUtilities.isBackgroundThread();
        // On a background thread the EL is evaluated through MafExecutorService, and this thread
        // polls every 50 ms until that evaluation has finished. No timeout is applied.
        if (isBackground) // spawn a thread to evaluate so we can avoid using queue
        {
          // On a background thread the expression is evaluated through MafExecutorService; any
          // failure there counts as not authorized.
          MafExecutorService.execute(new Runnable()
            {
              public void run()
              {
                try
                {
                  ValueExpression ve =
                    AdfmfJavaUtilities.getValueExpression(acsExpr, Boolean.class);
                  result[0] = (Boolean)ve.getValue(AdfmfJavaUtilities.getELContext());
                  synchronized (authorizedMap)
                  {
                    authorizedMap.put(serviceName, result[0]);
                  }
                }
                catch (Exception e)
                {
                  e.printStackTrace();
                  result[0] = false;
                  synchronized (authorizedMap)
                  {
                    authorizedMap.put(serviceName, false);
                  }
                }
                finally
                {
                  done.countDown();
                }
              }
            });
          while (done.getCount() > 0)
          {
            try
            {
              Thread.sleep(50);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        else // evaluate now
        {
          // On other threads the expression is evaluated directly on the calling thread, and a
          // failure again counts as not authorized.
          try
          {

            ValueExpression ve =
              AdfmfJavaUtilities.getValueExpression(acsExpr, Boolean.class);
            result[0] = (Boolean)ve.getValue(AdfmfJavaUtilities.getELContext());
            synchronized (authorizedMap)
            {
              authorizedMap.put(serviceName, result[0]);
            }
          }
          catch (Exception e)
          {
            e.printStackTrace();
            result[0] = false;
            synchronized (authorizedMap)
            {
              authorizedMap.put(serviceName, false);
            }
          }
        }
        userAuthorized = result[0];
      }
      return userAuthorized;
    }

    /**
     * Writes only when no file exists for the endpoint, so the first stored describe stays until
     * something deletes it, such as loadType's exception handlers. The describe is stripped in
     * place before writing.
     */
    public void storeDescribeLocally(JSONObject describe, String connectionName, String endpoint)
    {
      // instead of just storing the entire describe we could look at the Resources element and store
      // only the ones we care about if a cache entry already exists.
      File cacheFile = new File(TypeLibrary.getCacheFileName(endpoint));
      if (!cacheFile.exists())
      {
        stripContent(describe);
        
        if (logger.isLoggable(Level.INFO))
          logger.info("XXX Caching describe output for " + connectionName);
        
        PrintWriter writer = null;
        try
        {
          // PrintWriter with UTF-8 creates or truncates the file; a failure is only logged at
          // INFO, and the caller still returns the describe.
          writer = new PrintWriter(TypeLibrary.getCacheFileName(endpoint), "UTF-8");
          writer.print(describe.toString());
        }
        catch (Exception ex)
        {
          if (logger.isLoggable(Level.INFO))
            logger.info("Store describe locally exception " + connectionName + " : " + endpoint);
        }
        finally
        {
          if (writer != null)
            writer.close();
        }
      }
    }
  }

  /**
   * Reads describes from demo data files and authorizes every endpoint, so demo runs need no
   * server or privileges.
   */
  public class DemoMode extends OperatingMode
  {
    public DemoMode()
    {
      super();
    }

    public JSONObject getDescribe(String endpoint,
                                  String connectionName) throws Exception
    {
      try
      {
        String[] items = endpoint.split("/");
        int i = 0;
        for (String item : items)
        {
          if ("describe".equalsIgnoreCase(item))
            break;
          i++;
        }

        return DemoAction.readDataFile(items[i - 1].toLowerCase() +
                                       DESCRIBE_SUFFIX);
      }
      catch (Exception ex)
      {
        if (logger.isLoggable(Level.WARNING))
        {
          logger.warning("Failed to read Demo Describe: " +
                         connectionName.toLowerCase());
          Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
        }
        return null;
      }
    }

    public boolean isUserAuthorizedForService(String endpoint)
    {
      return true;
    }
  }

  /**
   * The field initializer runs before the constructor body, so setNormalMode then finds a
   * NormalMode and keeps it, while setDemoMode replaces it.
   */
  private OperatingMode _opMode = new NormalMode();

  /**
   * Replaces the mode only when it is of another class, so repeated calls keep the same instance.
   */
  protected void setDemoMode()
  {
    if (!(_opMode instanceof DemoMode))
    {
      _opMode = new DemoMode();
    }
    if (logger.isLoggable(Level.INFO))
      logger.info("\nAdfBCTypeFactory in Demod Mode");
  }

  protected void setNormalMode()
  {
    if (!(_opMode instanceof NormalMode))
    {
      _opMode = new NormalMode();
    }
    if (logger.isLoggable(Level.INFO))
      logger.info("\nAdfBCTypeFactory in Normal Mode");
  }

  /**
   * Every describe goes through the current mode; exceptions it throws reach the caller unchanged.
   */
  private JSONObject getDescribe(String endpoint,
                                 String connectionName) throws Exception
  {    
    if (logger.isLoggable(Level.INFO))
    {
      logger.info("\nXXXX Describe endpoint: " + endpoint);
      logger.info("XXXX Describe endpoint: " + connectionName);
      logger.info("XXX Mode: " + _opMode.getClass().getName());
    }
    return _opMode.getDescribe(endpoint, connectionName);
  }

  private boolean isUserAuthorizedForService(String endpoint)
  {
    return _opMode.isUserAuthorizedForService(endpoint);
  }

  /**
   * Threads are daemon threads at minimum priority, so background describe fetches yield to other
   * work and do not keep the process alive.
   */
  private static class LowPriorityThreadFactory implements ThreadFactory
  {

    public Thread newThread(Runnable r)
    {
      Thread thread = new Thread(r);
      thread.setDaemon(true);
      thread.setPriority(Thread.MIN_PRIORITY);
      return thread;
    }
  }

  /**
   * One shared static instance; it holds no state, so all factories can use it.
   */
  private static final ThreadFactory _sLowPriorityThreadFactory =
    new LowPriorityThreadFactory();

  // removes unnecessary attributes from the describe
  private void stripContent(JSONObject json)
  {
    // Strips every entry of Resources in place. Any exception, e.g. a describe without Resources
    // or a definition missing a required key, is swallowed and stops the loop, leaving the
    // remaining resources unstripped.
    try
    {
        JSONObject resources = json.getJSONObject("Resources");
        String tname = "";
        Iterator it = resources.keys();
        while (it.hasNext())
        {
            tname = (String)it.next();
            JSONObject def = resources.getJSONObject(tname);
            stripEntity(def,tname,0);
        }
    }
    catch(Exception e){}
  }
    
    /**
     * Each definition must have attributes, collection, item and links: these org.json getters
     * throw when a key is missing, which ends stripping through stripContent's catch.
     */
    private void stripEntity(JSONObject def, String typeName, int depth)
    {
        JSONArray attributes = def.getJSONArray("attributes");
        JSONObject collection = def.getJSONObject("collection");
        def.getJSONObject("item");
        def.getJSONArray("links");
        stripAttributes(attributes);
      
        // Children are stripped recursively with depth plus one; a definition deeper than 3 loses
        // its children object. A resource is depth 0 and its children depth 1, so a depth-4
        // definition keeps its attributes but drops everything nested below it.
        if (def.has("children"))
        {
                JSONObject children = def.getJSONObject("children");
                if (children!=null)
                {
                    if ( depth > 3 )
                    {
                        def.remove("children");
                    }
                    else 
                    {
                    String[] childNames = JSONObject.getNames(children);
                    for (int i= 0; i < childNames.length; i++)
                    {
                        String childName = childNames[i];
                        JSONObject childObj =
                            children.getJSONObject(childName);
                        
                        stripEntity(childObj, childName, depth + 1);
                    }
                }
            }
        }
        
        // Finders are scanned from the end so removing index i does not shift entries not yet
        // visited; only the finder named PrimaryKey survives, and a finder without a name is
        // removed.
        JSONArray finders = collection.getJSONArray("finders");
        if (finders != null)
        {
                for (int i = finders.length() - 1; i >= 0; i--)
                {
                    JSONObject finder = finders.getJSONObject(i);
                    String name = finder.optString("name", "uknown");
                    if (!"PrimaryKey".equals(name))
                        finders.remove(i);
                }
        }
    }
    
  // Removes server-side overrides and unneeded properties from the describe attributes.
  private void stripAttributes(JSONArray attributes)
  {
    // These keys are dropped from every attribute, so the cached describe carries no mandatory or
    // updatable flags of its own; XML overrides set such flags later in handleAttributeOverride.
    if (attributes != null)
      for (int i = 0; i < attributes.length(); i++)
      {
        JSONObject attribute = attributes.getJSONObject(i);
        attribute.remove("mandatory");
        attribute.remove("updatable");
        attribute.remove("annotations");
        attribute.remove("controlType");
        attribute.remove("maxLength");
        attribute.remove("allowChanges");
        
        //
        // Remove all properties except for
        // "AttributeType"
        // "IsMultiselectPicklist"
        // "copyOf"
        // "Dependencies" - Used to configure picklist querying on Mobile
        // "DefaultQueryValue"
        // "CascadingParentChoiceList" - Used to determine if the picklist cascades
        if (attribute.has("properties"))
        {            
            JSONObject properties = attribute.getJSONObject("properties");
            if ( properties != null ) {
                // The names are taken once up front, so removing properties during the loop does
                // not disturb it; only the six listed property names are kept.
                String[] propertyNames = JSONObject.getNames(properties);
                for ( int j = 0; j < propertyNames.length; j++ ) {
                    String propertyName = propertyNames[j];
                    if ( !"Dependencies".equals(propertyName) && 
                         !"CascadingParentChoiceList".equals(propertyName) &&
                         !"copyOf".equals(propertyName) && 
                         !"AttributeType".equals(propertyName) &&
                         !"IsMultiselectPicklist".equals(propertyName) &&
                         !"DefaultQueryValue".equals(propertyName) ) {                         
                             properties.remove(propertyName);                        
                    }
                }
            }
        }
      }
  }
  
  /**
   * Returns the name between a [ and a following ]_, e.g. Foo[Status_c]_value gives Status_c: the
   * lazy name group grows until the optional _c and the ]_ lookahead fit, and group() returns the
   * whole match including _c. Without a match the input comes back unchanged.
   */
  private String _getQBEParamId(String paramId)
  {
      try
      {
          String regex = "(?<=\\[)([a-zA-Z0-9_]+?)(_c)?(?=\\]_)";
          Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
          Matcher matcher = pattern.matcher(paramId);
          if (matcher.find())
          {
              paramId = matcher.group().trim();
          }
      }
      catch (Exception e)
      {
          if (logger.isLoggable(Level.WARNING))
              logger.warning("Exception in getQBEParamId: " + e.getMessage());
      }
      return paramId;
  }

}
