/*
 * Keeps the app's type definitions and routes reads and writes of their objects between demo data,
 * the server's REST actions and the offline cache. getInstance builds a single library lazily and
 * publishes it before loading the type document, so the factory's callbacks reach the same
 * instance; shapes named in the document are built on first request through getTypeDefinition.
 * Reads choose a source from DATA_FETCH_SOURCE and the online state, and cache server rows under
 * the query's URL tail. Writes go to the server when online; offline with writes enabled, they go
 * into the cache together with a pending transaction. processPendingTransactions later replays
 * those transactions in queue order, mapping local keys to server keys as creates succeed.
 */
package oracle.apps.mobile.persistence;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeFactory;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.persistence.offline.OfflineException;
import oracle.apps.mobile.persistence.offline.cache.ObjectDescrip;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQDescrip;
import oracle.apps.mobile.persistence.offline.cache.UrlDescrip;
import oracle.apps.mobile.persistence.offline.sync.IProcessPendingTransactionCallback;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

import org.w3c.dom.Document;

/**
 * The registry of type definitions and the router of data between the server (REST actions), the
 * offline cache with its pending-transaction queue, and the demo data.
 *
 * <p>On first use it reads the type document ({@code .adf/META-INF/TypeLibrary.xml} under the active
 * directory) and has {@link AdfBCTypeFactory} build a definition for each type from the server's
 * describe (cached as a file, see {@link #getCacheFileName(String)}).
 */
public class TypeLibrary {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(TypeLibrary.class);

    /** Where a read is served from. */
    public enum DATA_FETCH_SOURCE {
        /** the offline cache only */
        LOCAL,
        /** the server only */
        REMOTE,
        /** the cache at once, refreshed from the server in the background */
        BOTH,
        /** the cache when it holds the data, else the server */
        REMOTE_IF_NOT_LOCAL,
        /** the server when online, else the cache */
        REMOTE_IF_ONLINE
    }

    /** Marker file, in the cache folder, written when the first full download into the cache has finished. */
    public static final String INITIAL_CACHE_LOAD_COMPLETE_FILE = "initialCacheLoadComplete";

    /**
     * Appended to the active storage directory's path to locate the type document on disk.
     */
    private static final String TYPE_XML = "/.adf/META-INF/TypeLibrary.xml";
    private static final String CACHE_DIR = "/typeLibraryCache";
    /**
     * In deleteCacheFiles, a cache file whose name ends with this counts as a type describe; every
     * other file counts as a cached response.
     */
    private static final String DESCRIBE_SUFFIX = "describe";

    /**
     * Volatile, so a thread that sees it non-null outside the lock also sees the built object. It
     * is published before its types are loaded, so seeing it does not mean loading has finished.
     */
    private static volatile TypeLibrary instance;
    /** The library this thread works in, whatever the current one is (see use). */
    private static final ThreadLocal<TypeLibrary> inUse = new ThreadLocal<TypeLibrary>();

    /**
     * Maps type name to definition. A ConcurrentHashMap rejects null keys, so the lookups below
     * test for a null name before touching the map.
     */
    private final Map<String, TypeDefinition> types = new ConcurrentHashMap<String, TypeDefinition>();
    /**
     * Copy-on-write, so processPendingTransactions can iterate over the listeners while others are
     * added or removed.
     */
    private final List<IProcessTransactionListener> processTransactionListeners =
        new CopyOnWriteArrayList<IProcessTransactionListener>();
    /**
     * Keeps replays from overlapping. It is set under this object's lock in
     * processPendingTransactions and cleared in that method's finally block.
     */
    private volatile boolean _isPendingTxnProcessInProgress = false;
    /** The thread loading the types of the document, and the latch it opens when they are loaded. */
    private volatile Thread loader;
    /**
     * One latch per instance, opened after loadTypes returns or throws, so threads waiting in
     * loadShapedType are never left blocked by a failed load.
     */
    private final CountDownLatch typesLoaded = new CountDownLatch(1);

    private TypeLibrary() {
    }

    /**
     * The library, built on first use. The types are loaded after the instance is published, since
     * loading calls back into getInstance (also from the factory's worker threads).
     */
    public static TypeLibrary getInstance() {
        // A thread bound by use gets its own library first, even after removeInstance. Otherwise,
        // once the shared instance is set, it is returned without locking.
        TypeLibrary library = inUse.get() != null ? inUse.get() : instance;
        if (library != null) {
            return library;
        }
        boolean load = false;
        synchronized (TypeLibrary.class) {
            // Only the first caller inside the lock creates the instance and records itself as
            // loader. A thread arriving during the load gets the same instance, not yet loaded,
            // and does not load it.
            if (instance == null) {
                instance = new TypeLibrary();
                instance.loader = Thread.currentThread();
                load = true;
            }
            library = instance;
        }
        // Loading runs outside the class lock, so getInstance calls made during the load (on this
        // thread or the factory's workers) return the published instance instead of blocking.
        if (load) {
            try {
                library.loadTypes();
            } finally {
                // loader is cleared before the latch opens, so a thread woken in loadShapedType,
                // or one arriving later, sees no load in progress.
                library.loader = null;
                library.typesLoaded.countDown();
            }
        }
        return library;
    }

    /**
     * Has this thread work in the given library (null: the current one again): getInstance gives it,
     * even after removeInstance, and its getTypeDefinition loads no type it lacks. A store works in the
     * library it resolved its types in before taking the offline cache's lock, since a load takes that
     * lock too; a shape is built into the library it was asked of, since a library loaded meanwhile
     * would wait for the shape's own claim.
     */
    public static void use(TypeLibrary library) {
        // A ThreadLocal, so the binding affects only the calling thread and lasts until that
        // thread calls use(null).
        inUse.set(library);
    }

    /** Forgets the library; the next getInstance reads the types again. */
    public static synchronized void removeInstance() {
        synchronized (TypeLibrary.class) {
            // Only the shared reference is dropped. Threads still bound by use keep their library,
            // and the next getInstance builds a fresh library with a new latch.
            instance = null;
        }
        // The factory's loading status is reset together with the instance, so the next load
        // starts with both reset.
        AdfBCTypeFactory.resetLoadingStatus();
    }

    private void loadTypes() {
        Document document = getTypeXmlDocument();
        // An absent or unreadable document leaves the library empty rather than failing.
        // getTypeDefinition then throws UnknownTypeException for every name, since loadShapedType
        // finds no document either.
        if (document == null) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("No type document " + TYPE_XML + ": no types are loaded");
            }
            return;
        }
        TypeFactory factory = new AdfBCTypeFactory();
        // Only the root element's direct children are passed on; this method itself puts nothing
        // into types.
        factory.loadTypes(document.getDocumentElement().getChildNodes());
    }

    /** The type document, or null when it is absent or unreadable. */
    public static Document getTypeXmlDocument() {
        try {
            InputStream in =
                oracle.adfmf.util.Utility.getResourceAsStreamFromDisk(oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory() +
                                                                      TYPE_XML);
            // A null stream means the file is missing. That case returns null without a warning,
            // unlike a parse failure.
            if (in == null) {
                return null;
            }
            try {
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                try {
                    // External entities are turned off before parsing. A parser that rejects
                    // either feature is still used with its defaults.
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    // parser does not support these features
                }
                DocumentBuilder builder = dbFactory.newDocumentBuilder();
                Document document = builder.parse(in);
                // normalize merges adjacent text nodes and drops empty ones, so readers of the
                // tree see each text value as one node.
                document.getDocumentElement().normalize();
                return document;
            } finally {
                // The stream is closed whether parsing succeeds or throws. The outer catch turns
                // any failure, including one from close, into a logged null.
                in.close();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to read the type document: " + e);
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ file caches

    /** The folder of the describe and response caches. */
    public static String getCacheDirName() {
        // Missing folders are created on every call, so callers get a path whose folder exists
        // whenever the file system allows it.
        File dir = new File(AdfmfJavaUtilities.getDirectoryPathRoot(1) + CACHE_DIR);
        dir.mkdirs();
        return dir.getPath();
    }

    /** The cache file of a URL: the URL with every character other than letters, digits, '.', '-' and '_' replaced. */
    public static String getCacheFileName(String url) {
        // String.valueOf turns a null URL into the name "null". For example, items/1?q=x becomes
        // items_1_q_x.
        String name = String.valueOf(url).replaceAll("[^A-Za-z0-9._-]", "_");
        // Keep names within file system limits; the hash tells long URLs apart.
        if (name.length() > 200) {
            // A 250-character name keeps its last 180 characters, then '_' and the URL's hash in
            // hex, for at most 189 characters. Two long URLs with the same tail differ only
            // through that hash.
            name = name.substring(name.length() - 180) + "_" + Integer.toHexString(url.hashCode());
        }
        return getCacheDirName() + "/" + name;
    }

    private static void deleteCacheFiles(boolean describes) {
        // listFiles gives null when the folder cannot be listed, and then nothing is deleted.
        File[] files = new File(getCacheDirName()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean isDescribe = file.getName().endsWith(DESCRIBE_SUFFIX);
            // With describes true, only files ending in describe are deleted; with false, only the
            // others. Subfolders and the initial-load marker are always kept, and delete's result
            // is not used.
            if (file.isFile() && isDescribe == describes && !file.getName().equals(INITIAL_CACHE_LOAD_COMPLETE_FILE)) {
                file.delete();
            }
        }
    }

    /** Deletes the cached server responses (not the type describes). */
    public static void clearCache() {
        deleteCacheFiles(false);
    }

    /** Deletes the cached type describes, so types are described by the server again. */
    public static void clearTypeCache() {
        deleteCacheFiles(true);
    }

    // ------------------------------------------------------------------ types

    public void addDefinition(String name, TypeDefinition definition) {
        // Replaces any earlier definition of the same name. A null name or definition makes the
        // ConcurrentHashMap throw NullPointerException.
        types.put(name, definition);
    }

    public TypeDefinition getTypeDefinition(String name) {
        // A null name skips the map, which rejects null keys, and ends in an UnknownTypeException
        // that names "null".
        TypeDefinition definition = name == null ? null : types.get(name);
        // A miss tries a shaped type, except on a thread bound to this library by use. That
        // exception keeps a shape being built, or a store working in its resolved library, from
        // starting another shape load.
        if (definition == null && name != null && inUse.get() != this) {
            definition = loadShapedType(name);
        }
        if (definition == null) {
            throw new UnknownTypeException("Unknown type " + name);
        }
        return definition;
    }

    /**
     * Builds a shaped type of the type document on its first use: the factory defers each shape until
     * it is asked for by name. Null when the document names no such shape.
     */
    private final ThreadLocal<String> buildingShape = new ThreadLocal<String>();

    private TypeDefinition loadShapedType(String name) {
        // A type asked for while another thread loads the document's types is looked up once they
        // are loaded: building it beside that load claims the type the load waits for.
        Thread loading = loader;
        // If another thread is loading the document's types, this waits on its latch and then
        // serves the name if that load produced it. The loading thread itself goes past this wait,
        // since waiting on its own latch would never return.
        if (loading != null && loading != Thread.currentThread()) {
            try {
                typesLoaded.await();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the interrupt flag is restored and the lookup
                // continues without the full load.
                Thread.currentThread().interrupt();
            }
            if (types.containsKey(name)) {
                return types.get(name);
            }
        }
        // The document is read and parsed again on each miss. A missing document means no shape,
        // so the caller throws.
        Document document = getTypeXmlDocument();
        if (document == null) {
            return null;
        }
        org.w3c.dom.NodeList shapes = document.getElementsByTagName("shapedType");
        for (int i = 0; i < shapes.getLength(); i++) {
            org.w3c.dom.Element shape = (org.w3c.dom.Element) shapes.item(i);
            // Shape names are matched without regard to case, against the name attribute of every
            // shapedType element anywhere in the document.
            if (name.equalsIgnoreCase(shape.getAttribute("name"))) {
                TypeFactory factory = new AdfBCTypeFactory();
                // While the factory builds the shape, this thread records the shape's exact name
                // for getTypeDefinitionNoFault and is bound to this library. Any getInstance or
                // getTypeDefinition call the build makes then stays here and starts no further
                // shape load.
                buildingShape.set(shape.getAttribute("name"));
                use(this);
                try {
                    factory.loadType(shape.getParentNode(), null, shape.getAttribute("name"));
                } finally {
                    // Both marks are removed even if building throws. use(null) leaves the thread
                    // on the shared instance afterwards.
                    buildingShape.remove();
                    use(null);
                }
                // Null when the factory registered nothing under this name, in which case
                // getTypeDefinition throws.
                return types.get(name);
            }
        }
        return null;
    }

    public TypeDefinition getTypeDefinitionNoFault(String name) {
        // While a shape is built on first use, the factory asks for it here and creates it on
        // UnknownTypeException.
        if (name != null && !types.containsKey(name) && name.equals(buildingShape.get())) {
            throw new UnknownTypeException("Unknown type " + name);
        }
        // Outside that case, an unknown or null name gives null instead of throwing.
        return name == null ? null : types.get(name);
    }

    public boolean hasType(String name) {
        return name != null && types.containsKey(name);
    }

    public Map<String, TypeDefinition> getTypes() {
        // The live map itself is returned, so callers see later additions and can change it.
        return types;
    }

    /** The type name under which the cache keeps objects of a type: alias, else base type, else the type. */
    private static String cacheObjectType(TypeDefinition def) {
        // For a definition with alias A, base type B and name C, the cache type is A; with only
        // base type B, it is B; with neither, it is C.
        if (def.getAliasTypeName() != null) {
            return def.getAliasTypeName();
        }
        return def.getBaseTypeName() != null ? def.getBaseTypeName() : def.getTypeName();
    }

    private static String primaryKeyField(TypeDefinition def) {
        // Only AdfBC definitions have a primary key field here. For any other definition this is
        // null, and the key-based steps below are skipped.
        return def instanceof AdfBCTypeDefinition ? ((AdfBCTypeDefinition) def).getPrimaryKey() : null;
    }

    // ------------------------------------------------------------------ reads

    public CollectionOfPersistenceObjects getPersistenceObjects(String typeName, ArrayList<String> queryNames,
                                                                int offset, int limit, String orderBy,
                                                                DataRefreshCallback callback,
                                                                DATA_FETCH_SOURCE source) throws OfflineException {
        // Defaults are no query values and storeLocally false, so caching follows
        // Utility.isOfflineEnabled alone.
        return getPersistenceObjects(typeName, queryNames, offset, limit, orderBy, callback, source, null, false);
    }

    public CollectionOfPersistenceObjects getPersistenceObjects(String typeName, ArrayList<String> queryNames,
                                                                int offset, int limit, String orderBy,
                                                                DataRefreshCallback callback,
                                                                DATA_FETCH_SOURCE source,
                                                                Map<String, String> queryValues) throws OfflineException {
        return getPersistenceObjects(typeName, queryNames, offset, limit, orderBy, callback, source, queryValues,
                                     false);
    }

    /**
     * Reads a collection from the source asked for. Server results are kept in the offline cache when
     * offline storage is on (always when storeLocally is set), under the URL tail of the query.
     *
     * @throws OfflineException when only the server can serve the read and the device is offline
     */
    public CollectionOfPersistenceObjects getPersistenceObjects(final String typeName,
                                                                final ArrayList<String> queryNames,
                                                                final int offset, final int limit,
                                                                final String orderBy,
                                                                final DataRefreshCallback callback,
                                                                DATA_FETCH_SOURCE source,
                                                                final Map<String, String> queryValues,
                                                                boolean storeLocally) throws OfflineException {
        // The type is resolved first, so an unknown type throws UnknownTypeException before any
        // source is chosen, even in demo mode.
        final TypeDefinition def = getTypeDefinition(typeName);
        if (Utility.isDemoMode()) {
            try {
                // Demo mode answers every source from demo data using the full URI. Any failure,
                // including a cast of a definition that is not AdfBC, is wrapped in an
                // OfflineException.
                return DemoAction.getInstance().getCollection((AdfBCTypeDefinition) def,
                                                              UrlUtil.getURI(def, queryNames, offset, limit,
                                                                             orderBy, queryValues, null));
            } catch (Exception e) {
                throw new OfflineException("Demo data for " + typeName + " could not be read", e);
            }
        }
        // The URL tail is the cache key of this query's rows, used both for lookup and for
        // storing.
        final String cacheUrl = UrlUtil.getUrlTail(def, queryNames, offset, limit, orderBy, queryValues);
        // store decides both whether BOTH looks in the cache and whether server rows are written
        // to it.
        final boolean store = storeLocally || Utility.isOfflineEnabled();
        boolean offline = Utility.isOffline();
        if (source == null) {
            source = DATA_FETCH_SOURCE.BOTH;
        }
        switch (source) {
            case LOCAL:
                // LOCAL never touches the server; a query that was never cached gives an empty
                // collection.
                return orEmpty(def, getLocalObjects(def, cacheUrl, offset, queryNames, queryValues));
            case REMOTE:
                // REMOTE has no fallback, so offline it throws instead of reading the cache.
                if (offline) {
                    throw new OfflineException("The device is offline; " + typeName + " cannot be read from the server");
                }
                return fetchRemote(def, queryNames, offset, limit, orderBy, queryValues, cacheUrl, store);
            case REMOTE_IF_ONLINE:
                if (offline) {
                    return orEmpty(def, getLocalObjects(def, cacheUrl, offset, queryNames, queryValues));
                }
                return fetchRemote(def, queryNames, offset, limit, orderBy, queryValues, cacheUrl, store);
            case REMOTE_IF_NOT_LOCAL: {
                // REMOTE_IF_NOT_LOCAL reads the cache whatever store says. An empty cached result
                // counts as a miss: online it goes to the server, offline it returns that empty
                // result or a new empty one.
                CollectionOfPersistenceObjects local = getLocalObjects(def, cacheUrl, offset, queryNames, queryValues);
                if (local != null && !local.isEmpty()) {
                    return local;
                }
                if (offline) {
                    return orEmpty(def, local);
                }
                return fetchRemote(def, queryNames, offset, limit, orderBy, queryValues, cacheUrl, store);
            }
            case BOTH:
            default: {
                // BOTH only looks in the cache when caching is on. Offline with caching off,
                // nothing can serve the read, hence the exception.
                CollectionOfPersistenceObjects local = store ? getLocalObjects(def, cacheUrl, offset, queryNames, queryValues) : null;
                if (offline) {
                    if (!store) {
                        throw new OfflineException("The device is offline and " + typeName + " is not cached");
                    }
                    return orEmpty(def, local);
                }
                if (local != null && !local.isEmpty()) {
                    // Show the cached rows now, refresh them from the server in the background.
                    MafExecutorService.execute(new Runnable() {
                        public void run() {
                            try {
                                CollectionOfPersistenceObjects remote =
                                    fetchRemote(def, queryNames, offset, limit, orderBy, queryValues, cacheUrl,
                                                true);
                                if (callback != null) {
                                    callback.updatedData(typeName, remote, false, null, remote.getCount(),
                                                         offset);
                                }
                            } catch (Exception e) {
                                if (logger.isLoggable(Level.WARNING)) {
                                    logger.warning("Background refresh of " + typeName + " failed: " + e);
                                }
                            }
                        }
                    });
                    // The caller gets the cached rows at once; the refreshed rows reach only the
                    // callback.
                    return local;
                }
                // With nothing cached, the caller waits for the server read.
                return fetchRemote(def, queryNames, offset, limit, orderBy, queryValues, cacheUrl, store);
            }
        }
    }

    private static CollectionOfPersistenceObjects orEmpty(TypeDefinition def, CollectionOfPersistenceObjects pos) {
        // Callers on the cache paths never get null: a miss becomes an empty collection of the
        // type.
        return pos != null ? pos : new CollectionOfPersistenceObjects(def);
    }

    private CollectionOfPersistenceObjects fetchRemote(TypeDefinition def, ArrayList<String> queryNames, int offset,
                                                       int limit, String orderBy, Map<String, String> queryValues,
                                                       String cacheUrl, boolean store) throws OfflineException {
        // The second argument is false here and for create but true for the item actions (single
        // GET, update, delete), so this is the collection GET.
        Action action = def.getAction("GET", false);
        if (action == null) {
            throw new OfflineException("Type " + def.getTypeName() + " has no GET action");
        }
        Object result;
        try {
            // Invoked with no item key or payload. Any failure, checked or not, becomes an
            // OfflineException that keeps the cause.
            result = action.invoke(null, null, queryNames, offset, limit, orderBy, queryValues, null);
        } catch (Exception e) {
            throw new OfflineException("Reading " + def.getTypeName() + " from the server failed", e);
        }
        CollectionOfPersistenceObjects pos;
        // A collection is used as is and a single object is wrapped. Anything else, such as null,
        // gives an empty collection.
        if (result instanceof CollectionOfPersistenceObjects) {
            pos = (CollectionOfPersistenceObjects) result;
        } else {
            pos = new CollectionOfPersistenceObjects(def);
            if (result instanceof PersistenceObject) {
                pos.add((PersistenceObject) result);
            }
        }
        // Only AdfBC definitions are cached. The URL tail is given an id and the rows are stored
        // under that id.
        if (store && def instanceof AdfBCTypeDefinition) {
            try {
                OfflineCache cache = new OfflineCache();
                int urlId = OfflineCache.storeUrlLocally(cacheUrl);
                cache.storeObjects(urlId, pos, (AdfBCTypeDefinition) def, true);
            } catch (RuntimeException e) {
                // A cache failure fails the read only when Utility.isRelayCacheException asks for
                // it to be rethrown. Otherwise it is logged and the server rows are still
                // returned.
                if (Utility.isRelayCacheException()) {
                    throw e;
                }
                logger.warning("Unable to cache " + def.getTypeName() + ": " + e);
            }
        }
        return pos;
    }

    private PersistenceObject toPersistenceObject(TypeDefinition def, ObjectDescrip descrip) throws Exception {
        // Built through the type's runtime constructor with its provider. A null cached payload
        // becomes an empty JSON object.
        PersistenceObject po =
            def.getRuntimeConstructor2().newInstance(def.getProvider(),
                                                     descrip.getPayload() == null ? new JSONObject() :
                                                     descrip.getPayload(), false);
        po.setObjectId(descrip.getObjectId());
        // The object is marked local when its cached key is a local key, as offline creates
        // produce.
        po.setLocal(Utility.isLocalPrimaryKey(descrip.getPrimaryKey()));
        // the object's client-only data (kept beside its payload in the cache)
        po.setTransientData(descrip.getTransientData());
        return po;
    }

    /** The cached rows of a query, or null when the query was never cached. */
    private CollectionOfPersistenceObjects getLocalObjects(TypeDefinition def, String cacheUrl, int offset,
                                                          List<String> queryNames, Map<String, String> queryValues) {
        try {
            OfflineCache cache = new OfflineCache();
            UrlDescrip url = cache.findUrl(cacheUrl);
            List<ObjectDescrip> descrips;
            // A query read from the server before: its stored rows from the offset on, with a
            // negative offset counting as 0.
            if (url != null && url.getUrl() != null) {
                descrips = cache.getObjectsFromUrl(url.getId(), Math.max(offset, 0));
            } else if (def instanceof AdfBCTypeDefinition && offset <= 0) {
                // Never read from the server under this query (e.g. stored from an offline package):
                // the cached objects of the type that the query's conditions match.
                java.util.LinkedHashMap<String, String[]> querySet = new java.util.LinkedHashMap<String, String[]>();
                // Conditions from each named query that the type defines are merged in order. A
                // later query's condition replaces an earlier one under the same name, and unknown
                // query names are skipped.
                Map<String, oracle.apps.mobile.persistence.adfbc.AdfBCQuery> queries = ((AdfBCTypeDefinition) def).getQueryMap();
                for (int i = 0; queryNames != null && queries != null && i < queryNames.size(); i++) {
                    if (queries.get(queryNames.get(i)) != null) {
                        querySet.putAll(queries.get(queryNames.get(i)).calculateQBEQuerySet(queryValues));
                    }
                }
                ObjectDescrip typeDescrip = new ObjectDescrip();
                // The lookup descriptor carries only the cache type, so all cached objects of that
                // type are filtered by the merged conditions.
                typeDescrip.objectType = cacheObjectType(def);
                descrips = cache.getObjects(typeDescrip, querySet, def);
                // An empty match returns null, meaning "never cached". The URL path above can
                // instead return an empty collection.
                if (descrips.isEmpty()) {
                    return null;
                }
            } else {
                // A paged read (offset above 0) of a never-cached query, and any read of a
                // non-AdfBC type, has no cache fallback.
                return null;
            }
            CollectionOfPersistenceObjects pos = new CollectionOfPersistenceObjects(def);
            for (ObjectDescrip descrip : descrips) {
                pos.add(toPersistenceObject(def, descrip));
            }
            // The cached page is presented as complete: count and limit equal the number of rows
            // found and hasMore is false.
            pos.setCount(pos.size());
            pos.setOffset(Math.max(offset, 0));
            pos.setLimit(pos.size());
            pos.setHasMore(false);
            return pos;
        } catch (Exception e) {
            // Any failure, including building an object, is logged and treated the same as not
            // cached.
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to read cached " + def.getTypeName() + ": " + e);
            }
            return null;
        }
    }

    public PersistenceObject getPersistenceObject(String typeName, String key) {
        // The fetch policy name must match a DATA_FETCH_SOURCE constant exactly, or valueOf throws
        // IllegalArgumentException. The key is used as the primary key.
        return getPersistenceObject(typeName, null, key, DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()),
                                    null);
    }

    /**
     * One object by its primary key (else its alternate key): from the cache when the source or the
     * network says so, else from the server through the item GET action.
     */
    public PersistenceObject getPersistenceObject(String typeName, String alternateKey, String primaryKey,
                                                  DATA_FETCH_SOURCE source, BaseMobileDataControl dataControl) {
        // The primary key wins when both keys are given.
        String key = primaryKey != null ? primaryKey : alternateKey;
        // Demo mode looks up by type name and key only, before the type is resolved.
        if (Utility.isDemoMode()) {
            return DemoAction.getInstance().getPersistenceObject(typeName, key);
        }
        TypeDefinition def = getTypeDefinition(typeName);
        // The cache is tried only with offline storage on. Even then it is tried only when
        // offline, for LOCAL, BOTH or REMOTE_IF_NOT_LOCAL, or for a local key. REMOTE and
        // REMOTE_IF_ONLINE with a server key, online, go straight to the server.
        boolean useCache = Utility.isOfflineEnabled() &&
            (Utility.isOffline() || source == DATA_FETCH_SOURCE.LOCAL || Utility.isLocalPrimaryKey(key) ||
             source == DATA_FETCH_SOURCE.BOTH || source == DATA_FETCH_SOURCE.REMOTE_IF_NOT_LOCAL);
        if (useCache) {
            try {
                ObjectDescrip cached = new OfflineCache().getObject(cachedObject(def, key), 0);
                // A cached entry without a payload counts as a miss.
                if (cached != null && cached.getPayload() != null) {
                    return toPersistenceObject(def, cached);
                }
            } catch (Exception e) {
                logger.warning("Unable to read cached " + typeName + " " + key + ": " + e);
            }
            // A miss ends here when offline or when the source is LOCAL. Otherwise it falls
            // through to the server read.
            if (Utility.isOffline() || source == DATA_FETCH_SOURCE.LOCAL) {
                return null;
            }
        }
        Action action = def.getAction("GET", true);
        // No item GET action, or no key, gives null rather than an error. Server failures below
        // are logged and also give null.
        if (action == null || key == null) {
            return null;
        }
        try {
            return (PersistenceObject) action.invoke(key, null, null, -1, -1, null);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to read " + typeName + " " + key + ": " + e);
            }
            return null;
        }
    }

    // ------------------------------------------------------------------ writes

    /** Whether a write goes to the pending-transaction queue instead of the server. */
    private static boolean writeLocally() {
        // All three conditions must hold. Offline with offline storage or writes disabled, a write
        // heads for the server and checkOnline then throws.
        return Utility.isOffline() && Utility.isOfflineEnabled() && Utility.isWriteEnabled();
    }

    private static void checkOnline(String what) throws OfflineException {
        // Thrown before any request, so callers get an OfflineException rather than a network
        // error.
        if (Utility.isOffline()) {
            throw new OfflineException("The device is offline; " + what + " cannot be sent to the server");
        }
    }

    private static HashMap<String, DisplayAttribute> displayAttributes(TypeDefinition def) {
        HashMap<String, DisplayAttribute> map = new HashMap<String, DisplayAttribute>();
        if (def.getDisplayAttributes() != null) {
            for (DisplayAttribute attribute : def.getDisplayAttributes()) {
                // Keyed by importance, so among several attributes with the same importance only
                // the last is kept.
                map.put(attribute.getImportance(), attribute);
            }
        }
        return map;
    }

    private static JSONObject json(String payload) {
        // Null and empty strings both give an empty object. Other text is parsed by org.json,
        // which throws JSONException if it is not a JSON object.
        return payload == null || payload.length() == 0 ? new JSONObject() : new JSONObject(payload);
    }

    /** The server URL of an object (its self link), else its primary key value. */
    private static String itemId(TypeDefinition def, PersistenceObject po) {
        AdfBCLink self = null;
        // A getSelfLink that throws is treated like a missing link.
        try {
            self = po.getSelfLink();
        } catch (Exception e) {
            self = null;
        }
        // An object that has a self href is addressed by it. Otherwise it is addressed by its
        // primary key value, and without a key field or value by po.getKey().
        if (self != null && self.getHref() != null) {
            return self.getHref();
        }
        String field = primaryKeyField(def);
        Object key = field == null ? null : po.get(field);
        return key == null ? po.getKey() : key.toString();
    }

    private PendingTransactionQDescrip pendingTransaction(String typeName, TypeDefinition def, String type,
                                                          PersistenceObject po) {
        PendingTransactionQDescrip ptq = new PendingTransactionQDescrip();
        ptq.setType(type);
        ptq.setObjectType(cacheObjectType(def));
        ptq.typeName = typeName;
        // Every queued write starts out pending. modifiedPayload is what replay later sends;
        // localPayload goes to the cache with the row.
        ptq.transactionStatus = Constants.OFFLINE_TRANSACTION_STATE_PENDING;
        ptq.modifiedPayload = json(po.getUpdatePayload());
        ptq.localPayload = json(po.getLocalPayload());
        return ptq;
    }

    private ObjectDescrip objectDescrip(TypeDefinition def, PersistenceObject po) {
        ObjectDescrip descrip = new ObjectDescrip();
        descrip.objectType = cacheObjectType(def);
        String field = primaryKeyField(def);
        Object key = field == null ? null : po.get(field);
        // The key is read from the type's primary key field, so a type without one, or an object
        // without a value in it, gets a null key.
        descrip.primaryKey = key == null ? null : key.toString();
        descrip.objectId = po.getObjectId();
        // Stamped with the current time each time a descriptor is built.
        descrip.timestamp = System.currentTimeMillis();
        descrip.payload = json(po.getLocalPayload());
        descrip.transientData = po.getTransientData();
        return descrip;
    }

    public PersistenceObject createPersistenceObject(String typeName, PersistenceObject po,
                                                     ArrayList<String> queryNames, int offset, int limit,
                                                     String orderBy) throws Exception {
        return createPersistenceObject(typeName, po, queryNames, offset, limit, orderBy, false);
    }

    /**
     * Creates an object: on the server (POST to the collection), or, offline with writes allowed, in
     * the cache with a local key ((n)) and a pending "c" transaction.
     */
    public PersistenceObject createPersistenceObject(String typeName, PersistenceObject po,
                                                     ArrayList<String> queryNames, int offset, int limit,
                                                     String orderBy, boolean forceForeground) throws Exception {
        if (Utility.isDemoMode()) {
            return DemoAction.getInstance().createPersistenceObject(typeName, po, queryNames, offset, limit, orderBy);
        }
        // Resolved before choosing a path, so an unknown type throws on both the offline and
        // online paths.
        TypeDefinition def = getTypeDefinition(typeName);
        if (writeLocally()) {
            PendingTransactionQDescrip ptq = pendingTransaction(typeName, def, Constants.OFFLINE_TRANSACTION_TYPE_CREATE, po);
            // The cache stores the new row as its local payload merged over the sent one, child rows with no key
            // to match taken from the local payload alone: it holds the sent values too, so the row keeps them.
            ptq.localPayload = Utility.mergeData(json(po.getUpdatePayload()), ptq.localPayload, def);
            // its key is the local key the cache gives it, not one the app set
            ptq.localPayload.remove(primaryKeyField(def));
            // createObjectLocally takes the transaction and the descriptor and returns the local
            // key that the stored row carries.
            String localKey =
                new OfflineCache().createObjectLocally(ptq, objectDescrip(def, po), primaryKeyField(def),
                                                       displayAttributes(def), po);
            // An empty or null local key, or a type without a key field, leaves the object's key
            // untouched.
            if (primaryKeyField(def) != null && localKey != null && localKey.length() > 0) {
                po.put_internal(primaryKeyField(def), localKey);
            }
            // The object takes the id the transaction carries after the cache call, and is marked
            // local and not new.
            po.setObjectId(ptq.getObjId());
            po.setLocal(true);
            po.setNewObject(false);
            // the row as stored (online: the server's row), so nothing in it is left to send again
            PersistenceObject stored = getPersistenceObject(typeName, null, localKey, DATA_FETCH_SOURCE.LOCAL, null);
            // Read back with LOCAL. writeLocally guarantees offline storage is on and the device
            // is offline, so this only looks in the cache; on a miss it returns null and the
            // updated po is returned instead.
            return stored != null ? stored : po;
        }
        // On the online path, a device that is offline with offline writes not allowed is refused
        // before any request.
        checkOnline("the new " + typeName);
        Action action = def.getAction("CREATE", false);
        if (action == null) {
            throw new OfflineException("Type " + typeName + " has no create action");
        }
        // Only the update payload is posted. A result that is not an object, such as null, returns
        // the caller's po as it is.
        Object result = action.invoke(null, new Object[] { po.getUpdatePayload() }, null, -1, -1, null);
        return result instanceof PersistenceObject ? (PersistenceObject) result : po;
    }

    public PersistenceObject updatePersistenceObject(String typeName, PersistenceObject po,
                                                     ArrayList<String> queryNames, int offset, int limit,
                                                     String orderBy) throws Exception {
        return updatePersistenceObject(typeName, po, queryNames, offset, limit, orderBy, false);
    }

    /**
     * Updates an object: on the server (PATCH of its item), or, offline with writes allowed, in the
     * cache with a pending "u" transaction.
     */
    public PersistenceObject updatePersistenceObject(String typeName, PersistenceObject po,
                                                     ArrayList<String> queryNames, int offset, int limit,
                                                     String orderBy, boolean forceForeground) throws Exception {
        if (Utility.isDemoMode()) {
            return DemoAction.getInstance().updatePersistenceObject(typeName, po, queryNames, offset, limit, orderBy);
        }
        TypeDefinition def = getTypeDefinition(typeName);
        if (writeLocally()) {
            // The descriptor is built before the dirty check because the transient-data path needs
            // it too.
            ObjectDescrip descrip = objectDescrip(def, po);
            if (!po.isDirty()) {
                // only the object's client-only data changed: it is kept in the cache, nothing goes to the server
                new OfflineCache().updateTransientDataForObject(descrip);
                return po;
            }
            // A dirty object queues a pending update carrying its object id and primary key, and
            // rewrites its cached row.
            PendingTransactionQDescrip ptq = pendingTransaction(typeName, def, Constants.OFFLINE_TRANSACTION_TYPE_UPDATE, po);
            ptq.setObjId(descrip.objectId);
            ptq.setPrimaryKey(descrip.primaryKey);
            new OfflineCache().updateObjectLocally(ptq, descrip, displayAttributes(def), po);
            return po;
        }
        checkOnline("the change of " + typeName);
        Action action = def.getAction("UPDATE", true);
        if (action == null) {
            throw new OfflineException("Type " + typeName + " has no update action");
        }
        // The item is addressed by its self href or key (see itemId), and its update payload is
        // sent.
        Object result =
            action.invoke(itemId(def, po), new Object[] { po.getUpdatePayload() }, null, -1, -1, null);
        return result instanceof PersistenceObject ? (PersistenceObject) result : po;
    }

    /** Updates an object and its children in one request (the payload holds the parts). */
    public PersistenceObject batchUpdatePersistenceObject(String typeName, PersistenceObject po,
                                                          ArrayList<String> queryNames, int offset, int limit,
                                                          String orderBy, boolean forceForeground) throws Exception {
        if (Utility.isDemoMode()) {
            return DemoAction.getInstance().batchUpdatePersistenceObject(typeName, po, queryNames, offset, limit,
                                                                         orderBy);
        }
        // Outside demo mode, a batch update is an ordinary update of the parent, whose payload
        // already holds the parts.
        return updatePersistenceObject(typeName, po, queryNames, offset, limit, orderBy, forceForeground);
    }

    public void deletePersistenceObject(String typeName, String key) throws Exception {
        TypeDefinition def = getTypeDefinition(typeName);
        // A bare object that carries only the key, which is enough for itemId and the cache
        // descriptor. Without a key field it has no key, and itemId falls back to po.getKey().
        PersistenceObject po = new PersistenceObject(def);
        String field = primaryKeyField(def);
        if (field != null) {
            po.put_internal(field, key);
        }
        deletePersistenceObject(typeName, po);
    }

    public void deletePersistenceObject(String typeName, PersistenceObject po) throws Exception {
        deletePersistenceObject(typeName, po, null);
    }

    /**
     * Deletes an object: on the server (DELETE of its item), or, offline with writes allowed, in the
     * cache with a pending "d" transaction. A child (parentPO given, typeName the parent's type) is
     * the parent's child item {@code <parent>/child/<child type>/<child key>}: offline it is queued on
     * the parent as a batch ("b") delete part of that path under the parent's item, and it leaves the
     * parent's cached row.
     */
    public void deletePersistenceObject(String typeName, PersistenceObject po, PersistenceObject parentPO)
        throws Exception {
        if (Utility.isDemoMode()) {
            if (parentPO == null) {
                DemoAction.getInstance().deletePersistenceObject(typeName, po);
            } else {
                DemoAction.getInstance().deletePersistenceObject(typeName, po, parentPO);
            }
            return;
        }
        TypeDefinition def = getTypeDefinition(typeName);
        TypeDefinition childDef = po.getTypeDefinition();
        Object childKey = parentPO == null ? null : po.get(primaryKeyField(childDef));
        // For a child of type Lines with key 7, child is /child/Lines/7. For a top-level delete it
        // is empty, and the key is not read.
        String child = parentPO == null ? "" : "/child/" + childDef.getTypeName() + "/" + childKey;
        // An offline child delete becomes one batch transaction on the parent, with a single part
        // part1 carrying the path and the delete operation. The parent's cached row is then
        // rewritten.
        if (writeLocally() && parentPO != null) {
            PendingTransactionQDescrip ptq = pendingTransaction(typeName, def, Constants.OFFLINE_TRANSACTION_TYPE_BATCH, parentPO);
            ptq.modifiedPayload = new JSONObject().put(Constants.BATCH_PAYLOAD_PARTS, new org.json.JSONArray().put(
                new JSONObject().put(Constants.BATCH_PAYLOAD_PARTS_ID, "part1").put(Constants.BATCH_PAYLOAD_PARTS_PATH, child)
                .put(Constants.BATCH_PAYLOAD_PARTS_OP, Constants.BATCH_PAYLOAD_PART_OP_DELETE)));
            new OfflineCache().updateObjectLocally(ptq, objectDescrip(def, parentPO), displayAttributes(def), parentPO);
            // Runs after the parent's row is updated, so the child leaves the row that was just
            // stored.
            dropCachedChild(objectDescrip(def, parentPO), child);
            return;
        }
        if (writeLocally()) {
            // An offline top-level delete removes the object's cached row and queues its delete.
            new OfflineCache().deleteObjectLocally(objectDescrip(def, po), typeName);
            return;
        }
        checkOnline("the deletion of " + typeName);
        Action action = def.getAction("DELETE", true);
        if (action == null) {
            throw new OfflineException("Type " + typeName + " has no delete action");
        }
        try {
            // Online, a child is deleted at the parent's item plus the child path, and a top-level
            // object at its own item.
            action.invoke(parentPO == null ? itemId(def, po) : itemId(def, parentPO) + child, null, null, -1, -1, null);
        } catch (Exception e) {
            // A delete answers without a body; only a failed request is an error.
            if (e instanceof java.io.IOException) {
                // Any other exception, checked or runtime, is ignored here.
                throw e;
            }
        }
    }

    /** Takes a child row (path /child/<child type>/<key>: the row holding the key) out of its parent's cached row. */
    private static void dropCachedChild(ObjectDescrip parent, String path) throws Exception {
        // Splitting /child/Lines/7 gives "", "child", "Lines", "7": index 2 names the parent's
        // array and index 3 the key.
        String[] child = path.split("/");
        OfflineCache cache = new OfflineCache();
        ObjectDescrip stored = cache.getObject(parent, 0);
        // No cached parent, no payload, or no such array leaves the cache untouched.
        org.json.JSONArray children = stored == null || stored.getPayload() == null ? null : stored.getPayload().optJSONArray(child[2]);
        // Walks backward so removing a row does not shift the rows still to be checked.
        for (int i = children == null ? -1 : children.length() - 1; i >= 0; i--) {
            JSONObject row = children.getJSONObject(i);
            // A row is removed when any of its values, as a string, equals the key. For example, a
            // row whose LineId is the number 7 matches key 7.
            if (row.keySet().stream().anyMatch(name -> child[3].equals(String.valueOf(row.opt(name))))) {
                children.remove(i);
            }
        }
        // The row is written back whenever the array exists, even if no row matched.
        if (children != null) {
            cache.updateObject(stored);
        }
    }

    public void batchDeletePersistenceObject(String typeName, CollectionOfPersistenceObjects pos) throws Exception {
        if (Utility.isDemoMode()) {
            DemoAction.getInstance().batchDeletePersistenceObject(typeName, pos);
            return;
        }
        // Objects are deleted one by one in collection order. The first exception stops the rest,
        // and objects already deleted stay deleted.
        for (PersistenceObject po : pos) {
            deletePersistenceObject(typeName, po);
        }
    }

    /** Runs a custom action of a type on the server. */
    public Object invokeCustomMethod(String typeName, String actionName, Map attributeSet) throws Exception {
        // The online check runs before the type lookup, so an offline call fails with
        // OfflineException even for an unknown type. Non-AdfBC types return null.
        checkOnline(actionName);
        TypeDefinition def = getTypeDefinition(typeName);
        if (!(def instanceof AdfBCTypeDefinition)) {
            return null;
        }
        return ((AdfBCTypeDefinition) def).invokeCustomMethod(actionName, attributeSet);
    }

    /** Posts a log payload with the create action of a type, straight to the server. */
    public Object _invokeCreateForLogUpload(TypeDefinition def, String payload) throws Exception {
        checkOnline("the log");
        Action action = def.getAction("CREATE", false);
        if (action == null) {
            throw new OfflineException("Type " + def.getTypeName() + " has no create action");
        }
        return action.invoke(null, new Object[] { payload }, null, -1, -1, null);
    }

    // ------------------------------------------------------------------ pending transactions

    public void addProcessTransactionListener(IProcessTransactionListener listener) {
        // The contains check keeps a listener from being added twice, so it hears each event once.
        if (!processTransactionListeners.contains(listener)) {
            processTransactionListeners.add(listener);
        }
    }

    public void removeProcessTransactionListener(IProcessTransactionListener listener) {
        processTransactionListeners.remove(listener);
    }

    public boolean get_isPendingTxnProcessInProgress() {
        return _isPendingTxnProcessInProgress;
    }

    public void set_isPendingTxnProcessInProgress(boolean inProgress) {
        _isPendingTxnProcessInProgress = inProgress;
    }

    /**
     * Sends the queued offline writes to the server in queue order. A sent transaction leaves the
     * queue (a create maps its local key to the server's key); a refused one is marked failed.
     * Listeners hear of each object and transaction; the callback is told when the queue is done.
     */
    public void processPendingTransactions(Object unused, IProcessPendingTransactionCallback callback) {
        // The check and the set share this object's lock, so only one run proceeds. A second call
        // returns at once without invoking its callback.
        synchronized (this) {
            if (_isPendingTxnProcessInProgress) {
                return;
            }
            _isPendingTxnProcessInProgress = true;
        }
        try {
            OfflineCache cache = new OfflineCache();
            // Only transactions pending at the start are read. Failed ones are not retried, and
            // ones queued during the run wait for the next run.
            List<PendingTransactionQDescrip> queue =
                cache.getPendingTransactionQ(new String[] { Constants.OFFLINE_TRANSACTION_STATE_PENDING });
            // Queue order matters: a create replayed earlier maps its local key, so later
            // transactions that name that key reach the server key.
            for (int index = 0; index < queue.size(); index++) {
                PendingTransactionQDescrip ptq = queue.get(index);
                try {
                    String serverKey = replay(ptq);
                    // A create whose local key is known has that key mapped to the server's key
                    // before the transaction leaves the queue.
                    if (Constants.OFFLINE_TRANSACTION_TYPE_CREATE.equals(ptq.getType()) && serverKey != null &&
                        ptq.getPrimaryKey() != null) {
                        cache.addToLocalKeyMap(ptq.getPrimaryKey(), serverKey);
                    }
                    cache.deleteFromPendingTransactionQ(ptq, false);
                    for (IProcessTransactionListener listener : processTransactionListeners) {
                        // Listeners get the server key when known, else the queued key, together
                        // with the object id as text.
                        listener.processingOfObjectComplete(index, serverKey != null ? serverKey : ptq.getPrimaryKey(),
                                                            String.valueOf(ptq.getObjId()));
                    }
                } catch (Exception e) {
                    // A failure keeps its message on the transaction and marks it failed, and the
                    // loop goes on with the next one.
                    ptq.exception = String.valueOf(e.getMessage());
                    cache.markPendingTransactionAsFailed(ptq);
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Pending transaction " + ptq.getSeqNo() + " failed: " + e);
                    }
                }
                // processingOfTransactionComplete is sent for every index, whether it succeeded or
                // failed.
                for (IProcessTransactionListener listener : processTransactionListeners) {
                    listener.processingOfTransactionComplete(index);
                }
            }
        } finally {
            // The flag is cleared and the callback called even if reading the queue throws.
            _isPendingTxnProcessInProgress = false;
            if (callback != null) {
                callback.completedProcessingPendingTransactionQ();
            }
        }
    }

    /** Sends one queued write; returns the object's server key (for a create). */
    private String replay(PendingTransactionQDescrip ptq) throws Exception {
        // The queued type name is preferred; a transaction without one falls back to its object
        // type.
        TypeDefinition def = getTypeDefinition(ptq.getTypeName() != null ? ptq.getTypeName() : ptq.getObjectType());
        String field = primaryKeyField(def);
        // The payload is copied through its text, so mapping keys below does not change the queued
        // payload.
        JSONObject payload = ptq.getModifiedPayload() == null ? new JSONObject() : new JSONObject(ptq.getModifiedPayload().toString());
        // Local keys the payload holds (the object's own, or one it refers to) are mapped as in the URL.
        for (String name : new ArrayList<String>(payload.keySet())) {
            // The key set is copied before the loop, which replaces values. A value that is a
            // local key with a known server key is swapped for that server key, for example a
            // reference to an object whose create was replayed earlier.
            String value = payload.optString(name, null);
            String remote = Utility.isLocalPrimaryKey(value) ? new OfflineCache().getRemoteKeyForLocalKey(value) : null;
            if (remote != null) {
                payload.put(name, remote);
            }
        }
        String type = ptq.getType();
        if (Constants.OFFLINE_TRANSACTION_TYPE_CREATE.equals(type)) {
            // A create never sends its local key, so the server assigns the key.
            if (field != null && Utility.isLocalPrimaryKey(payload.optString(field, null))) {
                payload.remove(field);
            }
            Object result = def.getAction("CREATE", false).invoke(null, new Object[] { payload.toString() }, null, -1, -1,
                                                                   null);
            // The server key is read from the returned object's key field. Without it, null is
            // returned and no mapping is stored.
            if (result instanceof PersistenceObject && field != null && ((PersistenceObject) result).get(field) != null) {
                return ((PersistenceObject) result).get(field).toString();
            }
            return null;
        }
        String key = ptq.getPrimaryKey();
        // Updates and deletes of an object created offline use its server key once its create has
        // been replayed; otherwise the local key is sent as it is.
        if (Utility.isLocalPrimaryKey(key)) {
            String remote = new OfflineCache().getRemoteKeyForLocalKey(key);
            if (remote != null) {
                key = remote;
            }
        }
        if (Constants.OFFLINE_TRANSACTION_TYPE_BATCH.equals(type)) {
            // a child's delete, queued on its parent: the part's path is the child under the parent's item
            String path = payload.getJSONArray(Constants.BATCH_PAYLOAD_PARTS).getJSONObject(0).getString(Constants.BATCH_PAYLOAD_PARTS_PATH);
            // For a batch, the path is appended to the parent's key, so key 42 with path
            // /child/Lines/7 deletes 42/child/Lines/7.
            def.getAction("DELETE", true).invoke(key + path, null, null, -1, -1, null);
            // an update replayed before it may have stored the server's parent with the child again
            dropCachedChild(cachedObject(def, ptq.getPrimaryKey()), path);
        } else if (Constants.OFFLINE_TRANSACTION_TYPE_DELETE.equals(type)) {
            def.getAction("DELETE", true).invoke(key, null, null, -1, -1, null);
        } else {
            def.getAction("UPDATE", true).invoke(key, new Object[] { payload.toString() }, null, -1, -1, null);
        }
        // The possibly mapped key is returned. For non-creates, processPendingTransactions uses it
        // only to report to listeners.
        return key;
    }

    // ------------------------------------------------------------------ cache helpers

    public String getPreferenceFromDB(String key) {
        // Each of these helpers opens a new OfflineCache for a single call.
        return new OfflineCache().getPreference(key);
    }

    public void setPreferenceInDB(String key, String value) {
        new OfflineCache().addPreference(key, value);
    }

    public void toggleFavoriteForPersistenceObject(String objectType, String primaryKey) {
        new OfflineCache().toggleFavorite(objectType, primaryKey);
    }

    public void addToKeywordStore(String fieldValue, String fieldName) {
        new OfflineCache().addOrUpdateKeywordStore(fieldValue, fieldName);
    }

    /** Drops cached objects of a type by primary key. */
    public void removeCachedObjects(String typeName, ArrayList<String> primaryKeys) {
        TypeDefinition def = getTypeDefinition(typeName);
        OfflineCache cache = new OfflineCache();
        for (String key : primaryKeys) {
            // Each key is deleted through a descriptor that carries only the cache type and that
            // key.
            cache.deleteObject(cachedObject(def, key));
        }
    }

    /** The cached object of a type by its primary key. */
    private static ObjectDescrip cachedObject(TypeDefinition def, String key) {
        // Only the type and key are set, which is enough to find or delete a cached row. The cache
        // type is the alias or base type name when one exists.
        ObjectDescrip descrip = new ObjectDescrip();
        descrip.objectType = cacheObjectType(def);
        descrip.primaryKey = key;
        return descrip;
    }
}
