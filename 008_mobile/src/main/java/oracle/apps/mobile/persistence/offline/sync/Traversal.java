/*
 * Downloads the entities listed in the offline "objectTraversal" settings, with their related
 * records, lists of values and attachments, into the offline cache. traverse resolves each enabled
 * entity's type definition while polling the shared shutdown flag, then hands the entity to
 * LoadEntityThread on a three-thread pool. That worker fetches the records and queues LOV loads on
 * a two-thread pool, and _traverseRelatedEntity and _fetchRelatedEntity walk the nested related
 * entities recursively. After both pools drain, SimpleThread downloads attachments for the records
 * collected in _poList. The static _shutDown flag, _traversedRelatedRecords and the loaded-LOV
 * sets are shared by every worker thread.
 */
package oracle.apps.mobile.persistence.offline.sync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.apps.mobile.persistence.Attribute;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.TypeLibrary.DATA_FETCH_SOURCE;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCQueryParam;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.LOVLoader;
import oracle.apps.mobile.persistence.offline.LOVLoader.ChildLOV;
import oracle.apps.mobile.persistence.offline.cache.AttachmentDescrip;
import oracle.apps.mobile.persistence.offline.cache.ObjectDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.Entity;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.Lov;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.ObjectTraversal;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.Query;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration.RelatedEntity;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

// -- Object Traversal --
//
public class Traversal
{
    /**
     * Singleton: Create a new 'Traversal' instance.
     * If the previous 'instance' exists, shutdown
     */
    synchronized public static Traversal newInstance()
    {
        // shutdown raises the static flag so workers of the old instance stop at their next check,
        // and it clears _instance. The new instance's constructor then lowers the flag again.
        if (_instance != null)
        {
            shutdown();
        }

        // Creating the instance resets _shutDown to false in the constructor, so a traversal can
        // start after an earlier shutdown.
        _instance = new Traversal();

        return _instance;
    }

    /**
     * Return instance
     * @return Singleton
     */
    synchronized public static Traversal getInstance()
    {
        // Returns null until newInstance has run, and again after shutdown clears the field.
        return _instance;
    }

    /**
     * Calculate the percentage complete
     */
    public int percentComplete()
    {
        // With no enabled entities the result is 100, which also avoids a division by zero.
        if (activeEntities == 0)
            return 100;
        else
        {
            // Integer arithmetic truncates the result. For example, 2 of 3 completed gives 200 / 3
            // = 66. entitiesCompleted rises in LoadEntityThread's finally block, so failed and
            // early-returning workers still count.
            return (entitiesCompleted * 100) / activeEntities;
        }
    }

    /**
     * Set when traverse starts and read by the FINE timing logs of both the entity phase and the
     * attachment phase.
     */
    private long _startTime = 0;

    /**
     * Private constructor. Initialize the 'Shutdown' state
     */
    private Traversal()
    {
        // The flag is static and shared by all instances, so this clears any shutdown left over
        // from a previous instance.
        _shutDown.set(false);
    }

    /**
     * Runs a traversal that reports status only; it passes no progress listener.
     */
    protected void traverse(ITraversalListener listener)
    {
        traverse(listener, null);
    }

    /**
     * Runs a traversal that reports progress only; it passes no status listener.
     */
    protected void traverse(ITraversalProgessListener progressListener)
    {
        traverse(null, progressListener);
    }

    /**
     *
     * @param listener: listener to report the status of the traversal
     */
    protected void traverse(ITraversalListener listener, ITraversalProgessListener progressListener)
    {
        // A fresh map for each run means related records marked as traversed in an earlier run are
        // fetched again. Every entity worker of this run shares the map.
        _traversedRelatedRecords = Collections.synchronizedMap(new HashMap<String,String>());

        // offlineSettings must hold an ObjectTraversal under "objectTraversal". A missing entry
        // leaves traversal null and throws a NullPointerException at getEntities.
        Map offlineSettings = ApplicationConfiguration.offlineSettings;

        TypeLibrary typeLib = TypeLibrary.getInstance();

        // The listener is told about the start before any entity is checked. With an empty entity
        // list, finishLoadingEntity is never sent and no attachment phase runs.
        if (listener != null)
            listener.startLoadingEntity();

        logger.info("Start Traversal ...");
        _startTime = System.currentTimeMillis();

        ObjectTraversal traversal = (ObjectTraversal)offlineSettings.get("objectTraversal");
        ArrayList<Entity> entities = traversal.getEntities();

        if (entities != null && entities.size() > 0)
        {
            // At most three entities load at once. LOV loads for every entity and related entity
            // share the two-thread pool.
            ExecutorService entityExecutor = Executors.newFixedThreadPool(3);

            ExecutorService fetchLOVExecutor = Executors.newFixedThreadPool(2);

            if (listener != null)
            {
                // Both pools are registered with the listener, as the attachment pool is later.
                listener.addExecutor(entityExecutor);
                listener.addExecutor(fetchLOVExecutor);
            }

            // Both counters are reset, and the active count is fully computed before any worker
            // starts. This gives percentComplete its full denominator from the first report.
            activeEntities = 0;
            entitiesCompleted = 0;

            for (Entity entity : entities)
            {
                if (!entity.isDisabled())
                    activeEntities++;
            }

            for (Entity entity : entities)
            {
                if (entity.isDisabled())
                    continue;

                final String typeName = entity.getTypeName();
                logger.severe("Starting entity download for loop: "+typeName);

                TypeDefinition typeDef = null;

                try
                {
                    // Start reading the type definition on a separate thread.
                    //
                    ReadTypeDefRuunable readTypeDef = new ReadTypeDefRuunable(typeLib, typeName);

                    // A new single-thread executor is created for each entity. readThread is only
                    // handed to it as a Runnable and is never started itself, so its state stays
                    // NEW and each polling pass sleeps.
                    ExecutorService executor = Executors.newSingleThreadExecutor();

                    Thread readThread = new Thread(readTypeDef);
                    executor.execute(readThread);

                    try
                    {
                        // Poll every half second until the type definition is available
                        while (readTypeDef.getTypeDef() == null)
                        {
                            // Returning here skips the remaining entities, the wait on the pools,
                            // finishLoadingEntity and the attachment phase. Workers already
                            // submitted keep running until their own flag checks.
                            if (_shutDown.get() == true)
                            {
                                // Get out, return from the method, do not try this again
                                executor.shutdownNow();
                                return;
                            }

                            if (readThread.getState() != Thread.State.TERMINATED)
                            {
                                // use the polling time span to wait on this thread
                                Thread.sleep(500); // half second
                            }
                        }

                        // Type definition available
                        typeDef = readTypeDef.getTypeDef();
                    }
                    catch (UnknownTypeException ex)
                    {
                        // The exception is rethrown so the outer catch can log it and skip this
                        // entity.
                        ex.printStackTrace();
                        executor.shutdownNow();

                        throw ex;
                    }
                }

                catch(Exception ute)
                {
                    // Any failure while resolving the type skips only this entity. It stays
                    // counted in activeEntities but never reaches entitiesCompleted, so
                    // percentComplete stays below 100 in that case.
                    ute.printStackTrace();

                    if (logger.isLoggable(Level.SEVERE) == true)
                    {
                        logger.severe(Traversal.class.getName()
                                      +"XXX: Exception while fetching type definition for shapedType "+typeName);
                    }

                    continue;
                }

                // The polling loop exits normally only once a definition is set, so this test
                // passes whenever that loop completed.
                if (typeDef != null)
                {
                    try
                    {
                        // The worker receives the shared LOV pool. When all three entity threads
                        // are busy, execute queues the worker instead of blocking this loop.
                        LoadEntityThread worker = new LoadEntityThread(
                            typeLib, entity, typeName, listener, progressListener, fetchLOVExecutor);
                        entityExecutor.execute(worker);
                    }
                    catch(Exception e)
                    {
                        logger.severe("Error entity download for loop: "+typeName);
                        e.printStackTrace();
                        Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
                    }
                }
                logger.severe("Ending entity download for loop: "+typeName);
            }

            try
            {
                // The entity pool is stopped and awaited first because its workers still submit
                // LOV loads. Shutting the LOV pool earlier would reject those submissions.
                entityExecutor.shutdown();
                // awaitTermination returns true when the pool finished within the limit and false
                // on timeout. So, despite the names, these flags are true on success.
                boolean isEntityExecTimeout=entityExecutor.awaitTermination(20,TimeUnit.MINUTES);
                fetchLOVExecutor.shutdown();
                boolean isLOVExecTimeout=fetchLOVExecutor.awaitTermination(10,TimeUnit.MINUTES);

                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("isEntityExecTimeout: "+isEntityExecTimeout+" and isLOVExecTimeout:"+isLOVExecTimeout);

                // A timeout is only logged. Processing continues to finishLoadingEntity and the
                // attachment phase either way.
                if(!isEntityExecTimeout || !isLOVExecTimeout)
                {
                    // either of above method call timed out, so inform user that download failed to satisfy client
                    logger.severe("Data download timed out...Inform user.");
                }

                if (logger.isLoggable(Level.INFO))
                    logger.info("XXX Finished download all entities");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
                if (logger.isLoggable(Level.SEVERE))
                    logger.severe("XXX: XXX: Exception while shutting down thread pools");
            }

            // Sent after both waits, even when one of them timed out.
            if (listener != null)
                listener.finishLoadingEntity();

            logger.severe("Finish loading entity...");

            if (logger.isLoggable(Level.FINE))
            {
                long currentTime = System.currentTimeMillis();
                long timeTaken = currentTime - _startTime;
                // Measured from _startTime, so it covers type resolution, entity loads and LOV
                // loads.
                logger.fine("Traverse all enetity in " +timeTaken+"milsec");
                }

            // The attachment phase runs on its own executor and traverse returns without waiting
            // for it. It reads _poList as filled by the entity and related-entity workers.
            SimpleThread attachmentThread = new SimpleThread(typeLib, listener);
            Thread t = new Thread(attachmentThread);
            ExecutorService attachmentThreadExec = Executors.newSingleThreadExecutor();
            attachmentThreadExec.execute(t);
            if (listener != null)
                listener.addExecutor(attachmentThreadExec);
    }
    }

    /**
     * Queues LOV loading for one type on the shared LOV pool; types that are not AdfBC definitions
     * are ignored. A non-empty configured LOV list is submitted as is. Otherwise every attribute
     * with a LOV, plus the child LOVs named in childFields, is gathered. Already-loaded entries
     * are skipped through _loadedLovs and _loadedChildLovs, and a loader is submitted only if
     * something new remains.
     */
    private void _fetchLOVs(TypeLibrary typeLib, String entityTypeName,
        List<Lov> listLOVs, ExecutorService fetchLOVExecutor) throws Exception
    {
        TypeDefinition def = typeLib.getTypeDefinition(entityTypeName);

        if (def instanceof AdfBCTypeDefinition)
        {
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)def;

            if (listLOVs.size()>0)
            {
                Thread threadFetchLOVs = new Thread(new LOVLoader(typeLib, listLOVs));
                fetchLOVExecutor.execute(threadFetchLOVs);
            }
            else
            {   // Not requested by config, fetch all lovs
                // Every name returned by getAttributeNames is expected to have an entry in this
                // map, since the LOV check dereferences the looked-up attribute.
                Map<String, Attribute> attributes = adfbcDef.getAttributes();
                // Fetch top level attribute lovs
                String attributeSet[] = adfbcDef.getAttributeNames();
                HashSet<String> lovs = new HashSet<String>();

                for (String theAttributeName : attributeSet)
                {
                    Attribute theAttribute = attributes.get(theAttributeName);

                    if (theAttribute.getLov() != null)
                    {
                        // The key uses the base type name when one exists, so types sharing a base
                        // share one LOV load. For example, base type T and attribute A give the
                        // key "T_A".
                        String typeName = (def.getBaseTypeName() == null) ? entityTypeName : def.getBaseTypeName();

                        String loadedLOVKey = typeName + "_" + theAttribute.getName();

                        // _loadedLovs lives for the instance, not for one run, so a later traverse
                        // on the same instance skips LOVs already queued.
                        if (!_loadedLovs.contains(loadedLOVKey))
                        {
                            _loadedLovs.add(loadedLOVKey);
                            lovs.add(theAttribute.getName());
                        }
                    }
                }

                // Child LOVs collected across each child name are loaded together with the
                // top-level LOVs in a single LOVLoader.
                HashSet<ChildLOV> childLovs = new HashSet<ChildLOV>();

                Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
                List<String> whichChildNames = adfbcDef.getChildNames();
         
                for (String childName : whichChildNames)
                {
                    // Each child name is expected to map to a child type, because
                    // addChildLovToList reads the child's attributes.
                    AdfBCTypeDefinition childDef = childTypes.get(childName);
                    addChildLovToList(adfbcDef, childDef, childName, childLovs);
                }

                // Fetch child lovs
                if (lovs.size() > 0 || childLovs.size() > 0)
                {
                    Thread threadFetchLOVs = new Thread(new LOVLoader(typeLib, entityTypeName, lovs.stream().collect(Collectors.toList()), childLovs.stream().collect(Collectors.toList())));
                    fetchLOVExecutor.execute(threadFetchLOVs);
                }
            }
        }
    }

    /**
     * Adds to lovs the LOV-bearing attributes of one child that the parent's childFields lists for
     * that child name. Each pair is added only once per instance, through _loadedChildLovs.
     */
    private void addChildLovToList(AdfBCTypeDefinition parentTypeDef, AdfBCTypeDefinition childTypeDef, String childName, HashSet<ChildLOV> lovs)
    {
        Map<String, Attribute> attributes = childTypeDef.getAttributes();

        if (parentTypeDef.getChildFields() != null && parentTypeDef.getChildFields().containsKey(childName) == true)
        {
            // childFields maps a child name to the attribute names of that child
            String[] lovAttributeNames = parentTypeDef.getChildFields().get(childName);

            for (String theAttributeName : lovAttributeNames)
            {
                // Names listed in childFields may not exist on the child type, so a null attribute
                // is skipped rather than treated as an error.
                Attribute theAttribute = attributes.get(theAttributeName);

                // NOTE, this is specific to VO child attribute, the theAttribute may be null
                if (theAttribute != null && theAttribute.getLov() != null)
                {
                    ChildLOV lov = new ChildLOV(childName, theAttributeName);

                    if (!_loadedChildLovs.contains(lov))
                    {
                        _loadedChildLovs.add(lov);
                        lovs.add(lov);
                    }
                }
            }
        }
    }

    /**
     * A related entity whose cardinality matches this value (ignoring case) gets batched fetches;
     * any other cardinality is fetched one parent at a time.
     */
    private static String CARDINALITY_M_1 = "m_1";
    /**
     * Attribute name appended to an attachment's self URL to address its file content.
     */
    private static final String FILECONTENTS = "FileContents";

    /**
     * A record is skipped only when a cache key is configured, the value is non-null, and the
     * cache value stored under "type_value" equals the remote record's cache-key value, ignoring
     * case. For example, type T and value 42 look up "T_42". A stored "v1" against a remote "V1"
     * returns true.
     */
    private boolean _getIsRecordIgnored(Object value, String cacheKey, String typeName, Object remoteCacheKeyValue)
    {
        if (cacheKey != null && cacheKey.length() > 0 && value != null)
        {
            String cacheMapKey = typeName + "_" + value.toString();
            OfflineCache cache = new OfflineCache();

            String localCacheKeyValue = cache.getValueForCacheKey(cacheMapKey);

            if (localCacheKeyValue != null && remoteCacheKeyValue != null && localCacheKeyValue.equalsIgnoreCase(remoteCacheKeyValue.toString()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds one parent value to the batch state kept in queryParameters and fetches when the batch
     * reaches groupSize. queryValue joins every new value with "+[OR]+". remoteQueryValue holds
     * only values not yet traversed this run, and localQueryValue holds records skipped by cache
     * key when orphans are cleared. The caller must pass back the returned object on the next call
     * and flush any leftovers after the loop.
     */
    private JSONObject _constructQueriesAndFetchEntity(RelatedEntity relatedEntity, TypeLibrary typeLib,
        ExecutorService fetchLOVExecutor, AdfBCTypeDefinition adfBCTypeDef,
        HashSet<String> listOfActiveRelatedEntityRecords, boolean ignoreRecord,
        Object value, JSONObject queryParameters, String cacheKey, Object remoteCacheKeyValue)
    {
        try
        {
            // Missing keys fall back to empty strings, false flags, a zero count and a group size
            // of 25, so an empty JSONObject starts a fresh batch.
            String queryValue = (queryParameters.has("queryValue")) ? queryParameters.getString("queryValue") : "";
            String remoteQueryValue = (queryParameters.has("remoteQueryValue")) ? queryParameters.getString("remoteQueryValue") : "";
            String localQueryValue = (queryParameters.has("localQueryValue")) ? queryParameters.getString("localQueryValue") : "";
            boolean valueAdded = (queryParameters.has("valueAdded")) ? queryParameters.getBoolean("valueAdded") : false;
            boolean remoteValueAdded = (queryParameters.has("remoteValueAdded")) ? queryParameters.getBoolean("remoteValueAdded") : false;
            boolean localValueAdded = (queryParameters.has("localValueAdded") ? queryParameters.getBoolean("localValueAdded") : false);
            int count = (queryParameters.has("count")) ? queryParameters.getInt("count") : 0;
            int groupSize = (queryParameters.has("groupSize")) ? queryParameters.getInt("groupSize") : 25;

            // The lists are stored as plain objects, so the same ArrayList is read back here. Any
            // other stored type is replaced by a new empty list.
            ArrayList<String> cacheKeyValues = (queryParameters.has("cacheKeyValues") && queryParameters.get("cacheKeyValues") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("cacheKeyValues") : new ArrayList<String>();
            ArrayList<String> remoteValueList = (queryParameters.has("remoteValueList") && queryParameters.get("remoteValueList") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("remoteValueList") : new ArrayList<String>();
            // recordsInTheGroup is never cleared when a batch is flushed. It therefore holds every
            // value seen for this related entity across the whole parent collection, and a
            // repeated value is added only once.
            List<String> recordsInTheGroup = (queryParameters.has("recordsInTheGroup") && queryParameters.get("recordsInTheGroup") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("recordsInTheGroup") : new ArrayList<String>();

            boolean doClearOrphans = relatedEntity.isClearOrphans();

            // A record skipped by its cache key is still re-read locally when orphans are cleared,
            // so its primary key counts as active and it is not deleted. These values are neither
            // de-duplicated nor batched.
            if (doClearOrphans == true && ignoreRecord == true)
            {
                if (localValueAdded == true)
                {
                    localQueryValue = localQueryValue+"+[OR]+";
                }

                localQueryValue = localQueryValue+value;
                localValueAdded = true;
            }

            // Check if value from the related record is already under process
            if(ignoreRecord == false && recordsInTheGroup.contains(value.toString()) == false)
            {
                if(valueAdded)
                {
                    queryValue = queryValue+"+[OR]+";
                }

                // A value already traversed in this run joins only queryValue, which is served
                // locally when present. For example, values 1 and 2 with 2 already traversed give
                // queryValue "1+[OR]+2" and remoteQueryValue "1".
                String key = _getTraversedRecordKey(relatedEntity.getTypeName(), relatedEntity.getQuery(), value);

                if(_traversedRelatedRecords.containsKey(key) == false)
                {
                    if(remoteValueAdded)
                    {
                        remoteQueryValue = remoteQueryValue+"+[OR]+";
                    }
                    remoteQueryValue = remoteQueryValue+value;
                    remoteValueAdded = true;
                    remoteValueList.add(key);
                }
                queryValue = queryValue+value;
                valueAdded = true;

                recordsInTheGroup.add(value.toString());

                if (cacheKey != null && cacheKey.length() > 0)
                {
                    // One entry is added for each value appended to queryValue, with null keeping
                    // the position. _fetchRelatedEntity later pairs entry i with the i-th
                    // OR-separated value.
                    cacheKeyValues.add((remoteCacheKeyValue != null) ? remoteCacheKeyValue.toString() : null);
                }

                // With the default group size, the 25th new value triggers the fetch and the state
                // below is reset for the next batch.
                if (++count == groupSize)
                {
                    _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, queryValue, cacheKeyValues, remoteQueryValue, listOfActiveRelatedEntityRecords);

                    // Keys are marked as traversed only after their fetch has run, so later
                    // batches and parents in this run query them locally instead of remotely.
                    for (String remoteValueKey: remoteValueList)
                    {
                        _traversedRelatedRecords.put(remoteValueKey, "traversed");
                    }

                    // Reset the flags
                    queryValue = "";
                    remoteQueryValue = "";
                    valueAdded = false;
                    remoteValueAdded = false;
                    count = 0;
                    cacheKeyValues = new ArrayList<String>();
                    remoteValueList = new ArrayList<String>();
                }
            }

            // All state is written back because the caller keeps only this object between calls.
            queryParameters.put("queryValue", queryValue);
            queryParameters.put("remoteQueryValue", remoteQueryValue);
            queryParameters.put("localQueryValue", localQueryValue);
            queryParameters.put("valueAdded", valueAdded);
            queryParameters.put("remoteValueAdded", remoteValueAdded);
            queryParameters.put("localValueAdded", localValueAdded);
            queryParameters.put("count", count);
            queryParameters.put("cacheKeyValues", (Object)cacheKeyValues);
            queryParameters.put("remoteValueList", (Object)remoteValueList);
            queryParameters.put("recordsInTheGroup", (Object)recordsInTheGroup);
        }
        catch (Exception e)
        {
            // An exception, including one thrown by the batch fetch, is logged and not rethrown.
            // The strings, flags and count keep their values from before this call, while the
            // shared lists may already hold the value.
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception while trying to construct queries and fetch related entity: "+e.getMessage());
        }

        return queryParameters;
    }

    /**
     * For each configured related entity, reads parent-ID values from the given records and
     * fetches the matching related records. The m_1 cardinality batches the values through
     * queryParameters; other cardinalities fetch once per parent. Each fetch recurses into nested
     * related entities through _fetchRelatedEntity. With clearOrphans, cached objects of the type
     * whose primary key was not seen are then deleted.
     */
    private void _traverseRelatedEntity(CollectionOfPersistenceObjects pos, ArrayList<RelatedEntity> relatedEntities,
        TypeLibrary typeLib, ExecutorService fetchLOVExecutor) throws Exception
    {
        for (RelatedEntity relatedEntity: relatedEntities)
        {
            /*********** Check for interruption ****************/
            stopThreadIfInterrupted();

            String relatedTypeName = relatedEntity.getTypeName();
            // Collects the primary keys of every related record fetched or re-read during this
            // call. It is the keep-list for orphan deletion.
            HashSet<String> listOfActiveRelatedEntityRecords = new HashSet<String>();

            boolean doClearOrphans = relatedEntity.isClearOrphans();

            TypeDefinition relatedTypeDef = typeLib.getTypeDefinition(relatedTypeName);
            // The related type must be an AdfBC definition; any other type ends this call with a
            // ClassCastException.
            AdfBCTypeDefinition adfBCTypeDef = (AdfBCTypeDefinition)relatedTypeDef;

            // Without a query map or parent ID nothing is fetched. Orphan cleanup below still
            // runs, and with an empty keep-list it deletes every cached object of the type.
            if (adfBCTypeDef.getQueryMap() != null && relatedEntity.getParentId() != null)
            {
                if(CARDINALITY_M_1.equalsIgnoreCase(relatedEntity.getCardinality()) == true)
                {
                    String queryValue = "";
                    String remoteQueryValue = "";
                    String localQueryValue = "";
                    boolean valueAdded = false;
                    boolean remoteValueAdded = false;
                    boolean localValueAdded = false;

                    ArrayList<String> remoteValueList = new ArrayList<String>();
                    ArrayList<String> cacheKeyValues = new ArrayList<String>();

                    String cacheKey = relatedEntity.getCacheKey();
                    int count = 0;
                    int groupSize = 25;

                    List<String> recordsInTheGroup = new ArrayList<String>();

                    try
                    {
                        if (relatedEntity.getGroupSize() != null && relatedEntity.getGroupSize().length() > 0)
                        {
                            // An empty or unparsable group size leaves the default of 25, because
                            // the parse exception is ignored.
                            groupSize = Integer.parseInt(relatedEntity.getGroupSize());
                        }
                    }
                    catch (Exception ex)
                    {}

                    // We need to use JSONObject to store queryValue and it's flag parameters because we need to call method _constructQueriesAndFetchEntity in loop.
                    // We cannot pass by reference so passing the params in JSONObject
                    JSONObject queryParameters = new JSONObject();
                    queryParameters.put("queryValue", queryValue);
                    queryParameters.put("remoteQueryValue", remoteQueryValue);
                    queryParameters.put("localQueryValue", localQueryValue);
                    queryParameters.put("valueAdded", valueAdded);
                    queryParameters.put("remoteValueAdded", remoteValueAdded);
                    queryParameters.put("localValueAdded", localValueAdded);
                    queryParameters.put("count", count);
                    queryParameters.put("groupSize", groupSize);
                    queryParameters.put("cacheKeyValues", (Object)cacheKeyValues);
                    queryParameters.put("remoteValueList", (Object)remoteValueList);
                    queryParameters.put("recordsInTheGroup", (Object)recordsInTheGroup);

                    for (PersistenceObject po : pos)
                    {// Loop through parents

                        Object parentIdValue = po.get(relatedEntity.getParentId());
                        // A parent ID of the form "child:attr" takes values from attribute attr of
                        // each record in the list held under child. Without a colon, the parent's
                        // own attribute value is used directly.
                        String[] childNameAndId = relatedEntity.getParentId().split(":");

                        if (childNameAndId != null && childNameAndId.length > 1)
                        {
                            // In the child form, a parent lacking that child contributes nothing;
                            // it does not fall back to the direct branch.
                            if (po.containsKey(childNameAndId[0]))
                            {   // Loop through child POs
                                if (po.get(childNameAndId[0]) instanceof ArrayList<?>)
                                {
                                    ArrayList<PersistenceObject> childPOs = (ArrayList<PersistenceObject>)po.get(childNameAndId[0]);
                                    for (PersistenceObject childPO : childPOs)
                                    {
                                        if (childPO.get(childNameAndId[1]) != null)
                                        {
                                            Object value = childPO.get(childNameAndId[1]);
                                            Object remoteCacheKeyValue = childPO.get(cacheKey);
                                            boolean ignoreRecord = _getIsRecordIgnored(value, cacheKey, relatedEntity.getTypeName(), remoteCacheKeyValue);

                                            queryParameters = _constructQueriesAndFetchEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, listOfActiveRelatedEntityRecords, ignoreRecord, value, queryParameters, cacheKey, remoteCacheKeyValue);
                                            // Re-read after each call because a flushed batch
                                            // replaces the list with a new one.
                                            cacheKeyValues = (queryParameters.has("cacheKeyValues") && queryParameters.get("cacheKeyValues") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("cacheKeyValues") : new ArrayList<String>();
                                        }
                                    }
                                }
                            }
                        }
                        else if (parentIdValue != null && parentIdValue.toString().length() > 0)
                        {
                            Object remoteCacheKeyValue = po.get(cacheKey);
                            boolean ignoreRecord = _getIsRecordIgnored(parentIdValue, cacheKey, relatedEntity.getTypeName(), remoteCacheKeyValue);

                            queryParameters = _constructQueriesAndFetchEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, listOfActiveRelatedEntityRecords, ignoreRecord, parentIdValue, queryParameters, cacheKey, remoteCacheKeyValue);
                        }
                    }

                    // get the updated query params
                    queryValue = (queryParameters.has("queryValue")) ? queryParameters.getString("queryValue") : "";
                    remoteQueryValue = (queryParameters.has("remoteQueryValue")) ? queryParameters.getString("remoteQueryValue") : "";
                    localQueryValue = (queryParameters.has("localQueryValue")) ? queryParameters.getString("localQueryValue") : "";
                    localValueAdded = (queryParameters.has("localValueAdded")) ? queryParameters.getBoolean("localValueAdded") : false;
                    cacheKeyValues = (queryParameters.has("cacheKeyValues") && queryParameters.get("cacheKeyValues") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("cacheKeyValues") : new ArrayList<String>();
                    remoteValueList = (queryParameters.has("remoteValueList") && queryParameters.get("remoteValueList") instanceof ArrayList) ? (ArrayList<String>)queryParameters.get("remoteValueList") : new ArrayList<String>();

                    // Fetch left over records
                    if (queryValue.length() > 0)
                    {
                        _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, queryValue, cacheKeyValues, remoteQueryValue, listOfActiveRelatedEntityRecords);

                        for (String remoteValueKey: remoteValueList)
                        {
                            _traversedRelatedRecords.put(remoteValueKey, "traversed");
                        }
                    }

                    // The local re-read passes a null remote value and null cache-key list, so
                    // only the REMOTE_IF_NOT_LOCAL query runs and no cache keys are updated.
                    if (localValueAdded == true)
                    {
                        _fetchRelatedEntity(relatedEntity, typeLib, null, adfBCTypeDef, localQueryValue, null, null, listOfActiveRelatedEntityRecords);
                    }
                }
                else
                {
                    // Fetches once per parent, or once per child value, with no batching.
                    OfflineCache cache = new OfflineCache();

                    for (PersistenceObject po : pos)
                    {
                        // A new list for each parent, holding at most that parent's remote
                        // cache-key value. It is passed to each fetch made for the parent.
                        ArrayList<String> cacheKeyValues = new ArrayList<String>();
                        boolean ignoreRecord = false;

                        String cacheKey = relatedEntity.getCacheKey();
                        if (cacheKey != null && cacheKey.length() > 0)
                        {
                            Object remoteCacheKeyValue = po.get(cacheKey);
                            Object parentIdValue = po.get(relatedEntity.getParentId());

                            // This is the same cache-key comparison as _getIsRecordIgnored, done
                            // inline on the parent ID value.
                            if (parentIdValue != null)
                            {
                                String cacheMapKey = relatedEntity.getTypeName() + "_" + parentIdValue.toString();
                                String localCacheKeyValue = cache.getValueForCacheKey(cacheMapKey);

                                if (localCacheKeyValue != null && remoteCacheKeyValue != null && localCacheKeyValue.equalsIgnoreCase(remoteCacheKeyValue.toString()))
                                {
                                    ignoreRecord = true;
                                }
                            }

                            cacheKeyValues.add((remoteCacheKeyValue != null) ? remoteCacheKeyValue.toString() : null);
                        }

                        // In the child form, ignoreRecord is not consulted, so every non-null
                        // child value is fetched.
                        String[] childNameAndId = relatedEntity.getParentId().split(":");
                        if (childNameAndId != null && childNameAndId.length > 1)
                        {
                            if (po.containsKey(childNameAndId[0]))
                            {
                                if (po.get(childNameAndId[0]) instanceof ArrayList<?>)
                                {
                                    ArrayList<PersistenceObject> childPOs = (ArrayList<PersistenceObject>)po.get(childNameAndId[0]);
                                    for (PersistenceObject childPO : childPOs)
                                    {
                                        if (childPO.get(childNameAndId[1]) != null)
                                        {
                                            Object value = childPO.get(childNameAndId[1]);
                                            String key = _getTraversedRecordKey(relatedEntity.getTypeName(), relatedEntity.getQuery(), value);

                                            // A first sighting passes the value as the remote
                                            // value as well. Since both values are equal, only the
                                            // remote query runs. Later sightings pass null, so the
                                            // record is served locally when present.
                                            if (_traversedRelatedRecords.containsKey(key) == false)
                                            {
                                                _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, value, cacheKeyValues, value, listOfActiveRelatedEntityRecords);
                                                _traversedRelatedRecords.put(key, "traversed");
                                            }
                                            else
                                            {
                                                _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, value, cacheKeyValues, null, listOfActiveRelatedEntityRecords);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if (po.get(relatedEntity.getParentId()) != null && po.get(relatedEntity.getParentId()) != "")
                        {
                            if (ignoreRecord == false)
                            {
                                Object value = po.get(relatedEntity.getParentId());
                                String key = _getTraversedRecordKey(relatedEntity.getTypeName(), relatedEntity.getQuery(), value);

                                if (_traversedRelatedRecords.containsKey(key) == false)
                                {
                                    _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, value, cacheKeyValues, value, listOfActiveRelatedEntityRecords);
                                    _traversedRelatedRecords.put(key, "traversed");
                                }
                                else
                                {
                                    _fetchRelatedEntity(relatedEntity, typeLib, fetchLOVExecutor, adfBCTypeDef, value, cacheKeyValues, null, listOfActiveRelatedEntityRecords);
                                }
                            }
                            else
                            {
                                // A parent skipped by cache key is re-read only to register its
                                // related keys as active for orphan cleanup.
                                if (doClearOrphans == true)
                                {
                                    Object value = po.get(relatedEntity.getParentId());
                                    _fetchRelatedEntity(relatedEntity, typeLib, null, adfBCTypeDef, value, null, null, listOfActiveRelatedEntityRecords);
                                }
                            }
                        }
                    }
                }
            }

            // The cache type name prefers the alias, then the base type, then the related type
            // name. For example, cached keys {A, B, C} against an active set {A, C} delete B.
            if (doClearOrphans == true)
            {
                OfflineCache cache = new OfflineCache();

                String typeName = (adfBCTypeDef.getBaseTypeName() == null) ? relatedTypeName : adfBCTypeDef.getBaseTypeName();
                typeName = (adfBCTypeDef.getAliasTypeName() != null) ? adfBCTypeDef.getAliasTypeName() : typeName;

                Set<String> primaryKeysForObject = cache.getPrimaryKeysForObjectByType(typeName);

                for (String primaryKey : primaryKeysForObject)
                {
                    if (listOfActiveRelatedEntityRecords.contains(primaryKey) == false)
                    {
                        ObjectDescrip objectDescrip = new ObjectDescrip();
                        objectDescrip.primaryKey = primaryKey;
                        objectDescrip.objectType = typeName;

                        cache.deleteObject(objectDescrip);
                    }
                }
            }
        }
    }

    /**
     * Builds the key "type:query:value" used in _traversedRelatedRecords. For example, type T,
     * query Q and value 42 give "T:Q:42".
     */
    private String _getTraversedRecordKey(String typeName, String queryName, Object value)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(typeName);
        sb.append(":");
        sb.append(queryName);
        sb.append(":");
        sb.append(value);

        return sb.toString();
    }

    /**
     * Runs up to two fetches for a related entity: a remote query for a non-empty
     * remoteQueryValue, then a REMOTE_IF_NOT_LOCAL query when queryValue differs from it. When
     * both run, the second result replaces the first for the later steps. The method then stores
     * cache-key values, records primary keys for orphan cleanup, queues records with documents,
     * and recurses into nested related entities.
     */
    private void _fetchRelatedEntity(RelatedEntity relatedEntity, TypeLibrary typeLib, ExecutorService fetchLOVExecutor, AdfBCTypeDefinition adfBCTypeDef, Object queryValue, ArrayList<String> cacheKeyValues, Object remoteQueryValue, HashSet<String> listOfActiveRelatedEntityRecords) throws Exception
    {
        // Check for interruption
        stopThreadIfInterrupted();

        String relatedTypeName = relatedEntity.getTypeName();
        boolean doClearOrphans = relatedEntity.isClearOrphans();

        // LOVs are queued before the records are fetched, on the executor passed by the caller.
        _fetchLOVs(typeLib, relatedEntity.getTypeName(), relatedEntity.getLOVsToBeFetched(), fetchLOVExecutor);

            CollectionOfPersistenceObjects relatedPOS = new CollectionOfPersistenceObjects();

            if(remoteQueryValue != null && remoteQueryValue.toString().length() > 0)
            {
                // Results start at offset 0 and are capped by the configured traversal limit.
                // Every QBE parameter bound with "#{" receives the full OR-joined value.
                relatedPOS = typeLib.getPersistenceObjects(relatedTypeName, _getQuerySets(relatedEntity),0,((ObjectTraversal)ApplicationConfiguration.offlineSettings.get("objectTraversal")).getTraversalLimit(),relatedEntity.getOrderBy(),null, DATA_FETCH_SOURCE.REMOTE, _getQueryValues(relatedEntity, adfBCTypeDef, remoteQueryValue), true);
            }

            // Uses equals, so a batch whose values were all new has an equal remote string, and
            // the second query is skipped.
            if (queryValue != null && !queryValue.equals(remoteQueryValue))
            {
                relatedPOS = typeLib.getPersistenceObjects(relatedTypeName,_getQuerySets(relatedEntity),0,((ObjectTraversal)ApplicationConfiguration.offlineSettings.get("objectTraversal")).getTraversalLimit(),relatedEntity.getOrderBy(),null, DATA_FETCH_SOURCE.REMOTE_IF_NOT_LOCAL, _getQueryValues(relatedEntity, adfBCTypeDef, queryValue), true);
            }


            if (relatedEntity.getCacheKey() != null && cacheKeyValues != null && queryValue != null)
            {
                OfflineCache cache = new OfflineCache();

                // With several entries, queryValue is split on the literal "+[OR]+" and paired by
                // index. For example, "5+[OR]+7" with ["a", "b"] stores "T_5" as "a" and "T_7" as
                // "b". Each entry needs a matching split part.
                if (cacheKeyValues.size() > 1)
                {
                    String[] queryValueSet = queryValue.toString().split("\\+\\[OR\\]\\+");

                    for(int index = 0; index<cacheKeyValues.size(); index++)
                    {
                        String cacheKeyValue = cacheKeyValues.get(index);
                        if (cacheKeyValue != null)
                        {
                            String cacheKey = relatedTypeName + "_" + queryValueSet[index];
                            cache.addToCacheKeyMap(cacheKey, cacheKeyValue);
                        }
                    }
                }
                else if (cacheKeyValues.size() > 0)
                {
                    // A single entry keys the whole queryValue, which then holds exactly one
                    // value.
                    String cacheKeyValue = cacheKeyValues.get(0);
                    if (cacheKeyValue != null)
                    {
                        String cacheKey = relatedTypeName + "_" + queryValue.toString();
                        cache.addToCacheKeyMap(cacheKey, cacheKeyValue);
                    }
                }
            }

            if (doClearOrphans == true)
            {
                String primaryKey = adfBCTypeDef.getPrimaryKey();

                for (PersistenceObject po : relatedPOS)
                {
                    // Primary key values are read through getXXX; records with no value are not
                    // added to the keep-list.
                    Object primaryKeyValue = po.getXXX(primaryKey);

                    if (primaryKeyValue != null)
                    {
                        listOfActiveRelatedEntityRecords.add(primaryKeyValue.toString());
                    }
                }
            }

            // Records with document children are queued in _poList for the attachment phase after
            // all entities finish.
            cachePOsWhichContainAttachments(relatedPOS);

            // Recursively call for its child type
            if (relatedEntity.getRelatedEntities() != null && relatedEntity.getRelatedEntities().size() > 0)
            {
                // The fetched records become the parents of the nested entities. Each such call
                // runs its own orphan cleanup, using only the records found under this batch of
                // parents.
                _traverseRelatedEntity(relatedPOS, relatedEntity.getRelatedEntities(), typeLib, fetchLOVExecutor);
            }
    }

    /**
     * Maps each QBE parameter of the configured query whose value starts with "#{" to the same
     * queryValue. An unknown query name or a query without QBE parameters yields an empty map.
     */
    private Map<String, String> _getQueryValues(RelatedEntity relatedEntity, AdfBCTypeDefinition adfBCTypeDef, Object queryValue)
    {
        Map queryValues = new HashMap();

        String queryName = relatedEntity.getQuery();
        if (adfBCTypeDef.getQueryMap().containsKey(queryName) == true)
        {
            AdfBCQuery query = adfBCTypeDef.getQueryMap().get(queryName);
            ArrayList<AdfBCQueryParam> qbeParams = query.getQbeParams();
            if (qbeParams != null)
            {
                for (int qbeParamIndex = 0; qbeParamIndex < qbeParams.size(); qbeParamIndex++)
                {
                    AdfBCQueryParam param = qbeParams.get(qbeParamIndex);
                    if (param.getParamValue() != null && param.getParamValue().startsWith("#{"))
                    {
                        queryValues.put(param.getParamValue(), queryValue);
                    }
                }
            }
        }

        return queryValues;
    }

    /**
     * Collects the names of the entity's configured queries. An exception ends the collection
     * early and returns the names gathered so far, after a debug trace.
     */
    private ArrayList<String> _getQuerySets(Entity entity)
    {
        ArrayList<String> querySets = new ArrayList<String>();
        try
        {
            if (entity.getQueries() != null)
            {
                for (Query query : entity.getQueries())
                {
                    querySets.add(query.getName());
                }
            }
        }
        catch (Exception e)
        {
            Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
        }
        return querySets;
    }

    /**
     * Returns the related entity's one query name, or an empty list for a null argument.
     */
    private ArrayList<String> _getQuerySets(RelatedEntity relatedEntity)
    {
        ArrayList<String> querySets = new ArrayList<String>();

        if (relatedEntity != null)
        {
            querySets.add(relatedEntity.getQuery());
        }

        return querySets;
    }



    /**
     * Adds each record that has at least one document child to _poList. A child counts as a
     * document by its own type or by the parent's "type" property for it, and break keeps one
     * record from being added twice.
     */
    private void cachePOsWhichContainAttachments(CollectionOfPersistenceObjects pos)
    {
        for (PersistenceObject po : pos)
        {
            AdfBCTypeDefinition def = (AdfBCTypeDefinition)po.getTypeDefinition();

            Map<String, AdfBCTypeDefinition> childTypes = def.getChildTypes();

            for (String childName : childTypes.keySet())
            {
                AdfBCTypeDefinition childDef = childTypes.get(childName);

                // In case childDef was resolved as doc, or childName was resolved as doc
                if ("document".equals(childDef.getType()) == true
                    || "document".equals(def.getChildProperty(childDef.getTypeName(), "type")) == true)
                {
                    _poList.add(po);
                    break;
                }
            }
        }
    }

    /**
     * Holds the list's lock for the whole iteration, as iterating a Collections.synchronizedList
     * requires. It submits one AttachmentThread per document child of each record. An exception
     * stops the submission loop and is logged.
     */
    private void processAttachment(List<PersistenceObject> listPo,
                                   TypeLibrary typeLib,
                                   ExecutorService attachmentExecutor)
    {
        OfflineCache cache = new OfflineCache();
        synchronized (listPo)
        {
            try
            {
                for (PersistenceObject po : listPo)
                {
                  AdfBCTypeDefinition typeDef = (AdfBCTypeDefinition)po.getTypeDefinition();

                  for (String childName : typeDef.getChildTypes().keySet())
                  {
                    AdfBCTypeDefinition childDef = typeDef.getChildTypes().get(childName);

                    // In case childDef was resolved as doc, or childName was resolved as doc
                    if ("document".equals(childDef.getType()) == true
                      || "document".equals(typeDef.getChildProperty(childDef.getTypeName(), "type")) == true)
                    { // For each LOB attribute of the parent

                      AttachmentThread worker = new AttachmentThread(po, childName);
                      attachmentExecutor.execute(worker);
                    }
                  }
                }
            }
            catch(Exception ex)
            {
                logger.stackTrace(ex);
            }
        }
    }

    /**
     * Sets the shared flag and drops the singleton. The pools are not stopped here; workers stop
     * at their own checks, at task start, between related entities and before each fetch.
     */
    public static void shutdown()
    {
        // On the shutdown event, set _shutdown.
        _shutDown.set(true);
        _instance = null;
    }

    private static void traversalDone()
    {
        logger.severe("Traversal Done .....");
    }

    /**
     * Returns true only when an instance exists and the flag is set. It reads under the same class
     * lock as newInstance and getInstance.
     */
    public static boolean isInterrupted()
    {
        // Check for valid instance before checking the interrupt
        // Synchronize
        synchronized(Traversal.class)
        {
            return ((_instance != null) && _shutDown.get());
        }
    }

    /**
     * Checks only the flag, not the instance, and throws to unwind the current worker.
     * LoadEntityThread.run catches it and records it in the callback.
     */
    public static void stopThreadIfInterrupted()
      throws TraversalInterruptException
      {
        if (_shutDown.get())
        {
          throw new TraversalInterruptException();
        }
      }

    /**
     * Resolves one type definition off the traversal thread. The result or UnknownTypeException is
     * stored for the polling loop, and _typeDef is volatile so the poller sees the value written
     * by the executor thread.
     */
    class ReadTypeDefRuunable implements Runnable
    {
        public ReadTypeDefRuunable(TypeLibrary typeLib, String typeName)
        {
            _typeName = typeName;
            _typeLib = typeLib;
        }

        public void run()
        {
            try
            {
                // Only UnknownTypeException is captured; any other exception ends run with both
                // fields still null.
                _typeDef = _typeLib.getTypeDefinition(_typeName);
            }
            catch(UnknownTypeException ex)
            {
                _ex = ex;
            }
        }

        public TypeDefinition getTypeDef() throws UnknownTypeException
        {
            // if exception, it will hurl it to calling thread
            if (_ex != null) throw _ex;

            return _typeDef;
        }

        private String _typeName = null;
        private TypeLibrary _typeLib = null;
        private volatile TypeDefinition _typeDef = null;
        private UnknownTypeException _ex = null;
    }

    /**
     * Loads one configured entity on the entity pool. The callback is registered with the listener
     * while the worker runs. Failures are stored in the callback instead of being thrown, and
     * completion is always counted and reported.
     */
    class LoadEntityThread implements Runnable
    {
        public LoadEntityThread(TypeLibrary typeLib, Entity entity, String typeName, ITraversalListener listener, ITraversalProgessListener progressListener, ExecutorService fetchLOVExecutor)
        {
            this.typeLib = typeLib;
            this.entity = entity;
            this.typeName = typeName;
            this.listener = listener;
            this.progressListener = progressListener;
            this.fetchLOVExecutor = fetchLOVExecutor;

            // The callback is created per worker from the entity id.
            callback = new InfoCallback(entity.getId());
        }

        public void run()
        {
            if (listener != null)
                listener.addTraversalCallback(callback);

            try
            {
                // A shutdown before the work starts returns at once, but the finally block still
                // counts the entity as completed.
                if (Traversal._shutDown.get() == true)
                    return;

                fetchEntity(typeLib, entity, typeName, fetchLOVExecutor);
            }
            catch (Exception ex)
            {
                // Continue processing the traversal
                Thread.currentThread().interrupted();

                if (logger.isLoggable(Level.WARNING))
                {
                    logger.warning(ex.getMessage());
                }
                Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);

                // Let the caller know that an exception happened
                callback.setException(ex);
            }
            finally
            {
                // Reached for success, failure and early return alike, which keeps percentComplete
                // moving.
                entitiesCompleted++;

                if (listener != null)
                    listener.removeTraversalCallback(callback);

                try
                {
                    // Progress listener failures are ignored so they cannot stop the worker.
                    if (progressListener != null)
                        progressListener.entityLoaded();
                }
                catch(Exception ex){}
            }
        }

        /**
         * Fetches all of the entity's configured queries from the remote source, from offset 0 up
         * to the traversal limit. Its LOVs are queued first. The records are also cached under an
         * alternate type when one is configured, records with documents are queued, and related
         * entities are walked when any records came back.
         */
        private void fetchEntity(TypeLibrary typeLib, Entity entity, String typeName, ExecutorService fetchLOVExecutor) throws Exception
        {
            /*********** Check for interruption ****************/
            stopThreadIfInterrupted();

            _fetchLOVs(typeLib, entity.getTypeName(), entity.getLOVsToBeFetched(), fetchLOVExecutor);
            CollectionOfPersistenceObjects pos = typeLib.getPersistenceObjects(typeName,_getQuerySets(entity),0,((ObjectTraversal)ApplicationConfiguration.offlineSettings.get("objectTraversal")).getTraversalLimit(),entity.getOrderBy(),null, DATA_FETCH_SOURCE.REMOTE, null, true);

            // The same records are stored under a URL built from the alternate type's definition
            // and queries. The object type is the alias when set, otherwise the base type name.
            if(entity.getAlternateTypeName() != null && entity.getAlternateTypeName().length()>0)
            {
                String  alternateTypeName = entity.getAlternateTypeName();
                TypeDefinition def = typeLib.getTypeDefinition(alternateTypeName);
                // A null definition ends the method early, so attachments and related entities of
                // this entity are skipped.
                if(def == null)
                {
                    logger.warning("Cannot find TypeDefinition for alternateTypeName");
                    return;
                }
                if(def instanceof AdfBCTypeDefinition)
                {
                    AdfBCTypeDefinition adfBCTypeDef = (AdfBCTypeDefinition)def;
                    String objectType = (adfBCTypeDef.getAliasTypeName()!=null)?adfBCTypeDef.getAliasTypeName():adfBCTypeDef.getBaseTypeName();
                    OfflineCache cache =new OfflineCache();
                    String url = UrlUtil.getUrlTail(typeLib.getTypeDefinition(alternateTypeName),_getQuerySets(entity),0,((ObjectTraversal)ApplicationConfiguration.offlineSettings.get("objectTraversal")).getTraversalLimit(),entity.getOrderBy(),null);
                    cache.addURLAndRecordForAlternateType(url,pos, adfBCTypeDef.getPrimaryKey(), objectType);
                }

            }

            cachePOsWhichContainAttachments(pos);

            // Recursively call for its child type
            if (entity.getRelatedEntities() != null  && pos != null && pos.size() > 0)
            {
                _traverseRelatedEntity(pos, entity.getRelatedEntities(), typeLib, fetchLOVExecutor);
            }
        }


        TypeLibrary typeLib;
        Entity entity;
        String typeName;
        ITraversalListener listener;
        ITraversalProgessListener progressListener;
        ExecutorService fetchLOVExecutor;
        InfoCallback callback;
    }

    // **************
    // Uses to fetch all Attachments
    private class SimpleThread implements Runnable
    {
        public SimpleThread(TypeLibrary typeLib, ITraversalListener listener)
        {
            _typeLib = typeLib;
            _listener = listener;
        }

        public void run()
        {
            try
            {
                if (_shutDown.get() == true)
                {
                    return;
                }

                if (_listener != null)
                    _listener.startLoadingAttachments();
                logger.severe("Start loading Attachments...");
                // A one-thread pool downloads attachments one at a time.
                ExecutorService attachmentExecutor = Executors.newFixedThreadPool(1);
                processAttachment(_poList, _typeLib, attachmentExecutor);
                attachmentExecutor.shutdown();

                do
                {
                    // Waits in 10-minute slices until the pool finishes, and stops waiting once
                    // shutdown is signalled. Queued downloads are not cancelled but return early
                    // on the flag.
                    boolean status = attachmentExecutor.awaitTermination(10, TimeUnit.MINUTES);

                    if(status == true)
                    {
                        return; // Executor service completed it's task.
                    }

                    logger.info("attachmentExecutor.awaitTermination()...");

                }while(_shutDown.get() == false);

                logger.info("_shutDown.get() == true");
            }
            catch(InterruptedException e)
            {
                e.printStackTrace();
                // Thread.interrupted clears the interrupt status of this thread.
                Thread.currentThread().interrupted();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Utility.debugTrace(ex.getMessage(), Utility.TRACE.OFF);
            }
            finally
            {
                logger.severe("Finished loading attachments...");
                if (logger.isLoggable(Level.FINE))
                {
                    long currentTime = System.currentTimeMillis();
                    // Measured from traverse start, so this covers the whole traversal including
                    // attachments.
                    long timeTaken = currentTime - _startTime;
                    logger.fine("Traversal taken " +timeTaken+"milsec");
                    }
                if (_listener != null)
                    _listener.finishLoadingAttachments();
                // Traversal done
                traversalDone();
            }
        }
        private TypeLibrary _typeLib;
        private ITraversalListener _listener;
    }
    // Thread to load  record attachment
    class AttachmentThread implements Runnable
    {
        public AttachmentThread(PersistenceObject po, String attachmentId)
        {
            _po = po;
            _attachmentId = attachmentId;
        }
        @Override
        public void run()
        {
            if (_shutDown.get() == true)
                return;

        	Object result = _po.get(_attachmentId);

        	try
            {
        		ArrayList listPo = (ArrayList)result;
                if (listPo == null || listPo.size() >= 1)
                {
                    if (listPo != null)
                    {
                        int size = listPo.size();
                        // At most _attachmentSize records are downloaded, from the highest index
                        // down. For example, 8 records with a limit of 5 process indices 4 down to
                        // 0.
                        if (size > _attachmentSize)
                        {
                            if (logger.isLoggable(Level.WARNING))
                                logger.warning("\nWarning **** Attachment size above limit: " +size);
                            size = _attachmentSize;
                        }
                        for(int i=size-1;i>-1;i--)
                        {
                            PersistenceObject child = (PersistenceObject)listPo.get(i);
                            try
                            {
                                if (logger.isLoggable(Level.INFO))
                                    logger.info("\nXXX Found attachment.... "+child.getSelfLink().getHref());
                                // Each failure is logged and the remaining attachments are still
                                // processed.
                                loadFileContent(child, FILECONTENTS);
                            }
                            catch(Exception ex)
                            {
                                if(logger.isLoggable(Level.SEVERE))
                                    logger.stackTrace(ex);
                            }
                        }
                    }
                }
            }
            catch (ClassCastException ex)
            {
            	if (logger.isLoggable(Level.INFO))
            	{
            		logger.info("No attachment type for " + _po.getSelfLink().getHref());
            	}
            }
        }

        /**
         * Builds a self link from the record's href and appends "/enclosure/" and the attribute
         * name to get the content URL. JSONObject.quote escapes the href inside the JSON text.
         * When online, the content is downloaded to a path derived from the attachment id, and the
         * URL and attachment are stored in the cache.
         */
        private void loadFileContent(PersistenceObject po, String key)
        {
            String linkURL = po.getSelfLink().getHref();
            JSONObject jo= new JSONObject("{\n" +
                                                       "    \"rel\" : \"self\",\n" +
                                                       "    \"href\" : "+JSONObject.quote(String.valueOf(linkURL))+",\n" +
                                                       "    \"name\" : \"attachment\",\n" +
                                                       "    \"kind\" : \"item\"\n" +
                                                       "  }");
            AdfBCLink link = new AdfBCLink(jo);
            String filePath = "";
            if(link.getName().toLowerCase().contains("attachment") &&
               "self".equalsIgnoreCase(link.getRelationship()))
            {
                // Find the LOB specific url by tacking on /enclosure/<attribute name> onto the self url
                //
                String url = link.getHref() + "/enclosure/" + key;

                if (logger.isLoggable(Level.INFO))
                {
                    logger.info("XXX3 Faulting in enclosure for key "+key+", url: "+url);
                }

                String attachmentIdentifier = Utility.generateAttachmentId(url);

                OfflineCache cache = new OfflineCache();
                // findUrl is expected to return a descriptor whose getUrl is null when the URL is
                // not cached yet.
                UrlDescrip existingUrlDescrip = cache.findUrl(url);
                if (existingUrlDescrip.getUrl() != null)
                {
                    AttachmentDescrip attachmentDescrip = cache.getAttachment(existingUrlDescrip.getId());
                    filePath = attachmentDescrip.getFilePath();
                }

                // When offline nothing is downloaded, and any previously cached attachment stays
                // as it is.
                if (!Utility.isOffline())
                {   // Replace the existing attachment
                    if (logger.isLoggable(Level.INFO))
                    {
                        logger.info("/nxxx Store attachment locally: "+url+", to: "+filePath);
                    }

                    // The cached path found above is only logged; the download path is always
                    // derived from the attachment identifier.
                    filePath =  PersistenceObject._getFilePath(attachmentIdentifier);
                    OfflineCache.storeAttachmentLocally(OfflineCache.storeUrlLocally(url),
                        PersistenceObject.downloadAttachmentStream(po.getTypeDefinition(), url, filePath),
                        attachmentIdentifier);
                }
            }
        }
        PersistenceObject _po;
        private String _attachmentId;
        /**
         * Read when each attachment task is built. offlineSettings must hold an Integer under
         * "attachmentSize", or construction fails.
         */
        private int _attachmentSize = ((Integer)ApplicationConfiguration.offlineSettings.get("attachmentSize")).intValue();
    }
    // *************

    public class InfoCallback implements TraversalCallback
    {
        public InfoCallback(String id)
        {
            _id = id;
        }

        /**
         * Returns null regardless of the id passed to the constructor.
         */
        public String getEntityId()
        {
            return null;
        }

        public void setException(Exception ex)
        {
            _ex = ex;
        }

        public Exception getException()
        {
            return _ex;
        }


        private String _id;
        private Exception _ex = null;
    }

    /**
     * Filled by entity workers and read under its own lock by processAttachment. It belongs to the
     * instance and is never cleared.
     */
    private List<PersistenceObject> _poList = Collections.synchronizedList(new ArrayList<PersistenceObject>());

    /**
     * Written by traverse and the entity workers, and read by percentComplete.
     */
    private int activeEntities = 0;
    private int entitiesCompleted = 0;

    /**
     * volatile because traverse replaces the map at the start of each run while workers read the
     * field.
     */
    private volatile Map<String, String> _traversedRelatedRecords = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Singleton slot, guarded by the class lock in newInstance, getInstance and isInterrupted.
     */
    private static Traversal _instance = null;
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(Traversal.class);

    /**
     * A single flag shared by every instance and worker thread. Set by shutdown and cleared by the
     * constructor.
     */
    private static AtomicBoolean _shutDown = new AtomicBoolean(false);
    /**
     * Holds "type_attribute" keys of top-level LOVs already queued. It is shared by all threads
     * and lives as long as the instance.
     */
    Set<String> _loadedLovs = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Child LOVs already queued, so each child attribute's LOV is loaded once per instance.
     */
    Set<ChildLOV> _loadedChildLovs = Collections.synchronizedSet(new HashSet<ChildLOV>());
}
