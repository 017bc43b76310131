package oracle.apps.mobile.persistence.offline.cache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.DisplayAttribute;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.offlinePackage.PackageUtilities;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.DataMerger;
import oracle.apps.mobile.util.UrlUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores cached server objects as JSON rows in the object table, with per-object access and
 * favourite data in object_access. Reads and writes are coordinated by one read/write lock shared
 * by every instance.
 */
public class OfflineCache
{
    /**
     * A cache over the shared database; instances share their connection and locks, so a new one
     * serves as well as any.
     */
    public static OfflineCache getInstance() {
        return new OfflineCache();
    }


    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);

    public static List<String> objectsWithIndices = new ArrayList<String>();


    /**
     * User-facing texts shown when the offline storage limit is reached or nearly reached.
     */
    public static enum Message
    {
        MEMROY_FULL_MESSAGE("Your offline storage is full. New objects will not be stored. Please go to Settings to increase your storage limit."),
        MEMROY_ALMOST_FULL_MESSAGE("You have used more than 90% of your offline storage. Please go to Settings to increase your storage limit.");

        private String _text;

        Message(String text)
        {
            _text = text;
        }

        public String getText()
        {
            return _text;
        }
    }


    public final static String TIME_FORMAT = "MMM d hh:mm aaa";

 // date time format

    private static String dateTimeFormat = null;


    private DataMerger _dataMerger = new DataMerger();


    /**
     * Static so that every OfflineCache instance uses the same database lock. Readers can share
     * it, but a writer holds it alone.
     */
    private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();

    private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();

    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();


    /**
     * Map for local id to primary key. This map is to create reference to the local id generated
     * purely in the table for cross entity relationships
     */
    private static final ConcurrentHashMap<String, String> _localIdToPrimaryKeyMap =
        new ConcurrentHashMap<String, String>();


    /**
     * 24 * 60 * 60 * 1000 = 86400000 milliseconds.
     */
    private static final long MS_IN_A_DAY = 86400000L;

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

    /**
     * 1024 * 1024 = 1048576 bytes, the factor for converting byte counts to megabytes.
     */
    private static final double MEG = 1.048576E06;


    /**
     * Returns null when no connection can be obtained. The failure is only logged, so callers
     * receive the null.
     */
    private Connection _getDBConnection()
    {
        try
        {
            return DBConnectionFactory.getConnection();
        }
        catch (Exception _e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Error getting _getDBConnection() " + _e.toString());
        }
        return null;
    }


    /**
     * Prunes the payload and optionally merges it with the stored copy under the read lock, then
     * saves it under the write lock. Returns the obj_id of the stored row.
     */
    public int addObject(ObjectDescrip descrip, boolean doMerge)
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)){
            m=MonitorFactory.getInstance().getMonitor("OfflineCache.addObject", "", Level.INFO, "OfflineCache.addObject");
            m.start();
        }
        
    	// The merge only reads the database, so concurrent readers are allowed here. The same
    	// connection is reused for the write below.
    	_dbReadLock.lock();
        Connection connection = _getDBConnection();
        
        // Any failure during merge or prune is logged and swallowed, so the payload is saved
        // anyway, possibly unmerged.
        try
        {
            // Compare the with the version in the database and set the has canonical flag
            handleMergeAndPrune(descrip, doMerge, connection);
        }
        catch (Exception ex)
        {
            // Catch any exceptions here to ensure cached data is still saved
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception merging and pruning payload " + ex.toString());
        }
        finally
        {            
            // The read lock must be fully released before the write lock is taken. A
            // ReentrantReadWriteLock cannot upgrade a held read lock to a write lock; trying to do
            // so blocks this thread forever.
            if (_dbLock.getReadHoldCount() > 0)
            {
                _dbReadLock.unlock();
            }
        }
        
        // Between releasing the read lock and acquiring this lock, another writer may change the
        // row that was just merged against.
        _dbWriteLock.lock();
        
        try
        {
            int generatedObjectId = _addObject(descrip, connection);

            // insert now object has been added into the database, create corresponding
            // object_id_index tables for foreign keys for add object

            _addObjectIndices(descrip, connection);

            if (logger.isLoggable(Level.INFO))
                logger.info("Add object to Offline Cache: " + generatedObjectId + ", payload: " +
                            descrip.payloadAsString());
            return generatedObjectId;
        }
        finally
        {
            // Unlocks only when the lock was actually acquired. A CacheException from _addObject
            // still passes through to the caller after the unlock.
            if (_dbWriteLock.isHeldByCurrentThread())
            {
                _dbWriteLock.unlock();
            }
            if(m!=null){
                m.addObservation();
            }
        }
    }

    
    /**
     * Strips non-"self" links from the top-level object and from each object held directly in one
     * of its arrays. Objects nested deeper are left untouched.
     */
    private void prunePayload(JSONObject jo){
        if (jo != null){
            stripLinks (jo); 
            // Search for embedded JSON arrays and prune those
            String tname = "";
            Iterator it = jo.keys(); 
            while(it.hasNext()){
                tname = (String) it.next();
                Object obj = jo.get(tname);
                if (obj instanceof JSONArray){
                    // The top-level links array was already handled by stripLinks, so it is
                    // skipped here.
                    if ( !("links".equals(tname))){
                        JSONArray ja = jo.getJSONArray(tname);
                        int arraySize = ja.length();
                        for(int i=0;i<arraySize;i++){
                            Object o = ja.get(i);
                            if (o instanceof JSONObject){
                            //  json arrays contain one of:
                            //  String, Number, JSONObject, JSONArray, Boolean, JSONObject.NULL
                                stripLinks((JSONObject) o);
                            }
                        }
                    } // not links     
                }            
            }  // while       
        }     
    }

    /**
     * Keeps only the link entries whose rel is "self". Entries with no rel are also kept.
     */
    private void stripLinks(JSONObject jo){
        if (jo != null && !jo.has("links")){
            return; // Optimization: do nothing if no links exist
        }
        JSONArray links = jo.getJSONArray("links");
        if ( links != null){
            int linkCount = links.length();
            // Walks backwards so that removing entry i does not shift the indices of entries still
            // to be visited.
            for(int i = linkCount-1;i>=0;i--){                                    
                JSONObject ljo = (JSONObject) links.get(i);
                if(ljo.has("rel")){      
                    // remove all links except those
                    // with a rel of "self"                                            
                    if( !(ljo.getString("rel").equals("self"))){
                        // remove all items but the self item
                        links.remove(i);
                    
                    }
                }
                
            }
        }             
    }

    
    /**
     * With doMerge, the new payload is merged over the stored one and keeps the stored
     * has_canonical flag. A brand-new object keeps whatever flag it arrived with. Without doMerge,
     * the payload is treated as canonical ("y").
     */
    private void handleMergeAndPrune(ObjectDescrip descrip, boolean doMerge,
                                           Connection connection)
    {
        // Get the type definition for what we are dealing with here
        TypeDefinition def =
            TypeLibrary.getInstance().getTypeDefinition(descrip.getObjectType());
        // Strip Links from the payload
        prunePayload(descrip.payload);        
        if (doMerge)
        {
        // Get the payload from the database                
            ObjectDescrip existingDescrip =
            _getObject(descrip, 0, connection, false, false);
            descrip.payload =
                    oracle.apps.mobile.util.Utility.mergeData(descrip.getPayload(),
                        existingDescrip != null ? existingDescrip.getPayload() :
                        null, def);
            
            // Keep the has_canonical state of what was there
            if (existingDescrip != null)
                descrip.hasCanonical = existingDescrip.hasCanonical;
        }
        else
        {
            descrip.hasCanonical = "y";
        }
    }

    
    

    /**
     * 
     * @param descrip
     * @param connection
     * @return the assigned by the DB object id
     * @throws CacheException
     */
    protected int _addObject(ObjectDescrip descrip, Connection connection)
        throws CacheException
    {
        Monitor m =null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)){
            m=MonitorFactory.getInstance().getMonitor("OfflineCache._addObject", "", Level.INFO, "OfflineCache._addObject");
            m.start();
        }
        TypeLibrary.getInstance().getTypeDefinition(descrip.getObjectType());

        // Rejects any write, including an update, once the storage limit is exceeded.
        if (isOverStorageLimit() )
        {
                if(m!=null){
                    m.addObservation();
                }
                throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
        }

        PreparedStatement stmt = null;
        try
        {
            // get access count and last_accessed
            // we read these value to ensure that the values remain the same even after add Object
            int count = 0;
            long lastAccessed = 0;
            String isFavourite = "n";
            // Stays 0 when no row matches; 0 then means "not stored yet".
            int dbObjectId = 0;
            
            try(PreparedStatement _accessStmt = connection.prepareStatement("SELECT count,last_accessed,is_favourite from object_access WHERE obj_type = ? AND pri_key = ? ")){
                _accessStmt.setString(1, descrip.getObjectType());
                _accessStmt.setString(2, descrip.primaryKey);
                
                ResultSet rs = _accessStmt.executeQuery();
                
                if(rs.first()){
                    count = rs.getInt(1);
                    lastAccessed = rs.getLong(2);
                    isFavourite = rs.getString(3);
                }           
                rs.close();
            }
            
            try(PreparedStatement _idStmt = connection.prepareStatement("SELECT obj_id from object WHERE obj_type = ? AND pri_key = ? ")){
                _idStmt.setString(1, descrip.getObjectType());
                _idStmt.setString(2, descrip.primaryKey);
                    
                ResultSet rs = _idStmt.executeQuery();
                if(rs.first()){
                    dbObjectId = rs.getInt(1);
                }
                rs.close();
            }
            
            // Add keyword only when this is a new item and not previously existing in DB
            try
            {                                              

                    if(descrip.getPayload() != null)
                    {
                        if("contacts".equalsIgnoreCase(descrip.getObjectType()))
                        {                                                       
                            // For contacts and accounts, the favourite flag comes from the payload
                            // and overrides the stored one.
                            isFavourite = _getFavoriteFieldValueFromPayload(descrip, "FavoriteContactFlag"); 
                            
                            // if record not existing in DB, add a keyword entry
                            if (dbObjectId == 0)
                            {
                                if(descrip.getPayload().has("JobTitle") && descrip.getPayload().get("JobTitle") != null)
                                {
                                    Object fieldValue = descrip.getPayload().get("JobTitle");
                                
                                    if(fieldValue instanceof String)
                                    {
                                      _addOrUpdateKeywordStore(String.valueOf(fieldValue), "JobTitle", connection);  
                                    }                               
                                }
                            }                                                                                 
                        }
                        else if("accounts".equalsIgnoreCase(descrip.getObjectType()))
                           {
                            isFavourite = _getFavoriteFieldValueFromPayload(descrip, "FavoriteAccountFlag"); 
                           }                        
                    }                         
            }                           
            catch (Exception _e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception while processing favorite field or adding keyword to database");
            }
            
              // An existing row is updated in place rather than duplicated. The update itself
              // takes the write lock again, which is reentrant for this thread.
              if(dbObjectId!=0){
                // update the data we have in the database here
                // Update then the obj_id to prevent a double entry
                descrip.objectId = dbObjectId;
                                
                // Invoke the shared update object code here, may be from the many entrances
                _updateObject(descrip, connection);
                return descrip.objectId;                                                         
              }
            else{
                // delete rows from the database for the
                // (obj_type, pri_key) tuple 
                // to alleviate ambiguity of stale rows in the database remaining
                // that have overlapping primary keys in the database
                try(PreparedStatement _delStmt = connection.prepareStatement(""
                + "DELETE FROM object\n" + " WHERE obj_type = ? AND pri_key = ?"))
                {            
                    _delStmt.setString(1, descrip.getObjectType());
                    _delStmt.setString (2, descrip.primaryKey);
                    _delStmt.executeUpdate();                    
                }
                                
                try(PreparedStatement _delStmt = connection.prepareStatement(""
                + "DELETE FROM object_access\n" + " WHERE obj_type = ? AND pri_key = ?"))
                {            
                    _delStmt.setString(1, descrip.getObjectType());
                    _delStmt.setString (2, descrip.primaryKey);
                    _delStmt.executeUpdate();                    
                }                   
                                
                // if we already have a reference to the local id 
                // replace this
                if(descrip.getObjectId() > 0) 
                    _localIdToPrimaryKeyMap.remove("((" + descrip.getObjectId() + "))");
                
                // INSERT INTO object
                stmt =
                    connection.prepareStatement("INSERT INTO object\n" + "  " +
                                                "( obj_type, pri_key, timestamp, data, etag, has_canonical, transient_data)\n" +
                                                "  " + "VALUES ( ?, ?, ?, ?, ?, ?, ?)");

                // The current time in milliseconds acts as a placeholder pri_key so that the new
                // row can be found again right after the insert. For example, "1700000000000" is
                // used until the obj_id is known.
                String tempPrimaryKey = String.valueOf(new Date().getTime());

                String payloadString = descrip.payloadAsString();

                stmt.setQueryTimeout(30);
                stmt.setString(1, descrip.getObjectType());
                stmt.setString(2, descrip.primaryKey == null ? tempPrimaryKey : descrip.primaryKey);
                stmt.setLong(3, _getTimeStamp());
                stmt.setString(4, payloadString);
                stmt.setInt(5, descrip.etag);
                stmt.setString(6, descrip.hasCanonical);
                stmt.setObject(7, descrip.transientData);
                stmt.executeUpdate();

                // Matches on pri_key alone, whatever the obj_type. If several rows share the key,
                // the first one returned is used.
                stmt = connection.prepareStatement("SELECT obj_id FROM object\n" + "  WHERE pri_key = ?");
                stmt.setString(1, descrip.primaryKey == null ? tempPrimaryKey : descrip.primaryKey);

                ResultSet results = stmt.executeQuery();

                int generatedObjectId = -1;

                if (results.next())
                {
                    generatedObjectId = results.getInt(1);
                }

                results.close();

                stmt =
                        connection.prepareStatement("INSERT INTO object_access\n" + "  " +
                                                    "( obj_type, pri_key, count, last_accessed, is_favourite)\n" +
                                                    "  " + "VALUES ( ?, ?, ?, ?, ?)");
                stmt.setString(1, descrip.getObjectType());
                stmt.setString(2, descrip.primaryKey == null ? tempPrimaryKey : descrip.primaryKey);
                stmt.setInt(3, count);
                stmt.setLong(4, lastAccessed);
                stmt.setString(5, isFavourite);
                stmt.executeUpdate();

                // Rows with no server key get the local key "((n))" built from their own obj_id.
                // For example, obj_id 42 gives "((42))". Both tables are rewritten from the
                // placeholder.
                if (descrip.primaryKey == null)
                {
                    // use a dummy/fake primary key (local) for now until we have something better to separate
                    // local offline data from online data
                    String localPrimaryKey = "((" + String.valueOf(generatedObjectId) + "))";

                    // update object table
                    stmt = connection.prepareStatement("UPDATE object SET pri_key = ?\n" + "  WHERE obj_id = ?");
                    stmt.setString(1, localPrimaryKey);
                    stmt.setInt(2, generatedObjectId);
                    stmt.executeUpdate();

                    // update object access table
                    stmt = connection.prepareStatement("UPDATE object_access SET pri_key = ?\n" + "  WHERE pri_key = ?");
                    stmt.setString(1, localPrimaryKey);
                    stmt.setString(2, tempPrimaryKey);
                    stmt.executeUpdate();
                }

                if (logger.isLoggable(Level.INFO))
                    logger.info("XXX: generated object id : " + generatedObjectId);

                // add the obj id into the local id map
                if(generatedObjectId > -1)
                    if (descrip.primaryKey != null)
                        _localIdToPrimaryKeyMap.put("((" + generatedObjectId + "))",descrip.primaryKey);
                return generatedObjectId;
            }
        }
        catch (SQLException e)
        {
            if (logger.isLoggable(Level.FINE))
                oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), 
                                                           oracle.apps.mobile.util.Utility.TRACE.OFF);

            if (logger.isLoggable(Level.WARNING))
            logger.warning("XXX Offline: error in addObject");
            if (logger.isLoggable(Level.WARNING))
            logger.warning("XXX   object type is " + descrip.getObjectType());
            if (logger.isLoggable(Level.WARNING))
            logger.warning("XXX   primaryKey is " + descrip.primaryKey);
            if (logger.isLoggable(Level.WARNING))
            logger.warning("XXX   timestamp is " + _getTimeStamp());
            if (logger.isLoggable(Level.WARNING))
            logger.warning("Error in SQL statment: " + (stmt != null ? stmt.toString() : "Not initialized"));

            if (logger.isLoggable(Level.WARNING))
                e.printStackTrace();

            throw new CacheException("Add Object failed", e);
        }
        finally
        {
            // Runs on success and failure alike, so the recorded database size follows every
            // attempted write.
            updateDBSize();
            if (stmt != null)
            {
                try
                {
                    stmt.close();
                }
                catch (SQLException ex)
                {
                    logger.warning("stmt close failed in _addObject");
                    throw new CacheException("close failed", ex);
                }
            }
            
            if(m!=null){
                m.addObservation();
            }
        }
    }

    
    /**
     * Returns "y" only for a Boolean true or a String equal to "true" or "y", ignoring case. A
     * missing, null or any other value gives "n".
     */
    private String _getFavoriteFieldValueFromPayload(ObjectDescrip descrip, String favoriteFieldName)
    {
        if (descrip.getPayload() != null && descrip.getPayload().has(favoriteFieldName))
        {
            Object fieldValue = descrip.getPayload().get(favoriteFieldName);
            if (fieldValue instanceof Boolean && ((Boolean) fieldValue).booleanValue())
            {
                return "y";
            }
            if (fieldValue instanceof String &&
                ("true".equalsIgnoreCase(String.valueOf(fieldValue)) || "y".equalsIgnoreCase(String.valueOf(fieldValue))))
            {
                return "y";
            }
        }
        return "n";
    }



    /**
     * Rewrites only is_favourite in object_access. Types other than contacts and accounts are
     * always reset to "n". All errors are logged and swallowed.
     */
    private void _updateObjectAccess(ObjectDescrip descrip, Connection connection)
    {
        try
        {
            descrip.isFavourite = "n";
        
            if("contacts".equalsIgnoreCase(descrip.getObjectType()))
            {
                descrip.isFavourite = _getFavoriteFieldValueFromPayload(descrip, "FavoriteContactFlag");                       
            }
            else if("accounts".equalsIgnoreCase(descrip.getObjectType()))
               {
                descrip.isFavourite = _getFavoriteFieldValueFromPayload(descrip, "FavoriteAccountFlag");
               }
        
            try (PreparedStatement _stmt=  connection.prepareStatement(""
                    +"UPDATE object_access\n"
                    +"  SET is_favourite = ?\n"
                    +"  WHERE obj_type = ? AND pri_key = ?"))
            {    
                _stmt.setQueryTimeout(30);
                _stmt.setString(1, descrip.isFavourite);
                _stmt.setString (2, descrip.getObjectType());
                _stmt.setString(3, descrip.getPrimaryKey());
                _stmt.executeUpdate();
            }
            catch (SQLException ex)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("SQL Exception in _updateObjectAccess: "+ ex.getMessage());
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in _updateObjectAccess: "+  e.getMessage());
        }
    }


    /**
     * Writes the row selected by obj_id, replacing its key, data, timestamp, etag and
     * has_canonical. Also points the "((id))" local id mapping at the current primary key.
     */
    private void _theUpdateObject(ObjectDescrip descrip, Connection connection)
            throws SQLException
    {
            try (PreparedStatement _stmt =
                connection.prepareStatement("UPDATE object\n" + "  " +
                                            "SET pri_key = ?, data = ?, timestamp = ?,\n" +
                                            "  " + "etag = ?, has_canonical = ?\n" + "  " +
                                            "WHERE obj_id = ?"))
        {

            String payloadString = descrip.payloadAsString();
            if (logger.isLoggable(Level.INFO))
                logger.info("\nDebug payloadString: "+payloadString);

            _stmt.setQueryTimeout(30);
            _stmt.setString(1, descrip.getPrimaryKey());
            _stmt.setString(2, payloadString);
            _stmt.setLong(3, _getTimeStamp());
            _stmt.setInt(4, descrip.etag);
            _stmt.setString(5, descrip.hasCanonical);            
            _stmt.setInt(6, descrip.getObjectId());

            _stmt.executeUpdate();
            _localIdToPrimaryKeyMap.put("((" + descrip.getObjectId() + "))", descrip.primaryKey);
        }
        catch (SQLException ex)
        {
            if (logger.isLoggable(Level.FINE))
                oracle.apps.mobile.util.Utility.debugTrace(ex.getMessage(), 
                                                           oracle.apps.mobile.util.Utility.TRACE.OFF);
            throw ex;
        }

    }

    /**
     * Updates the row identified by descrip.objectId under the write lock. SQL failures are logged
     * and not rethrown.
     */
    protected void _updateObject(ObjectDescrip descrip, Connection connection)
    {
        Monitor m=null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)){
            m=MonitorFactory.getInstance().getMonitor("OfflineCache._updateObject", "", Level.INFO, "OfflineCache._updateObject");
            m.start();
        }

        // Reentrant: when called from _addObject, the write lock is already held, and this adds
        // one more hold, which the finally block releases.
        _dbWriteLock.lock();

            try
            {
                _theUpdateObject(descrip, connection);
            }
            catch (SQLException ex)
            {
                if (logger.isLoggable(Level.FINE))
                    oracle.apps.mobile.util.Utility.debugTrace(ex.getMessage(),
                                                               oracle.apps.mobile.util.Utility.TRACE.OFF);
                try
                {
                    // todo: this is very hacky, but a first pass
                    //  atomic replacement  for a JSON document.  We
                    //  can't really update a single row/single column
                    //  in the database, because the JSON document
                    //  must be parsed/unparsed.   So, if a
                    //  replacement is to be done, we need to actually remove
                    //  the old one, and then insert the new one.
                    //
                    // todo: This implementation is not atomic.  There are two SQL statements issued.
                    //  It would be better in the future to execute these two as one transaction
                    try(PreparedStatement _stmt =
                                connection.prepareStatement("SELECT obj_id FROM object " +
                                                            " WHERE pri_key = ? AND obj_type = ?"))
                    {
                        _stmt.setString(1, descrip.getPrimaryKey());
                        _stmt.setString(2, descrip.getObjectType());
                        ResultSet results = _stmt.executeQuery();
                        // If a row with the same key and type exists, it is deleted and the update
                        // by objectId is attempted again. Any failure in this second attempt is
                        // only traced.
                        if (results.next())
                        {
                            int theObjectId = results.getInt(1);

                            PreparedStatement deleteStatement
                                    = connection.prepareStatement("DELETE FROM object where obj_id = ?");
                            deleteStatement.setInt(1, theObjectId);
                            deleteStatement.executeUpdate();
                            _theUpdateObject(descrip, connection);
                        }
                        results.close();
                    }
                }
                catch (Exception e)
                {
                    if (logger.isLoggable(Level.FINE))
                        oracle.apps.mobile.util.Utility.debugTrace(ex.getMessage(),
                                                                   oracle.apps.mobile.util.Utility.TRACE.OFF);
                }
            }
            finally
            {

                updateDBSize();

                // A single unlock releases only the hold taken in this method. An outer hold, such
                // as the one from addObject, stays in place.
                if (_dbWriteLock.isHeldByCurrentThread())
                {
                    _dbWriteLock.unlock();
                }
                
                if(m!=null){
                    m.addObservation();
                }
            }
    }


  public ObjectDescrip getDeletedObject(ObjectDescrip descrip)
  {
    Monitor m = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      m =
          MonitorFactory.getInstance().getMonitor("OfflineCache.getDeletedObject", "", Level.INFO,
                                                  "OfflineCache.getDeletedObject");
      m.start();
    }

    ObjectDescrip cachedRecord = new ObjectDescrip();
    Connection connection = this._getDBConnection();
    _dbReadLock.lock();

    try
    {
      PreparedStatement stmt = null;

      if (descrip.getObjectId() > 0)
      {
        stmt =
            connection.prepareStatement("SELECT obj_type, etag, timestamp, " +
                                        "data, has_canonical, transient_data, obj_id, pri_key\n" +
                                        "  FROM object\n" +
                                        " WHERE obj_id = ? AND is_deleted == 'y'");
        stmt.setInt(1, descrip.getObjectId());

      }
      else
      {
        stmt =
            connection.prepareStatement("SELECT obj_type, etag, timestamp, " +
                                        "data, has_canonical, transient_data, obj_id, pri_key\n" +
                                        "  FROM object\n" +
                                        " WHERE obj_type = ? AND pri_key = ? AND is_deleted == 'y'");
        stmt.setString(1, descrip.getObjectType());
        stmt.setString(2, descrip.primaryKey);
      }


      ResultSet results = stmt.executeQuery();
      if (results.next())
      {
        cachedRecord.objectType = results.getString(1);
        cachedRecord.etag = results.getInt(2);
        cachedRecord.timestamp = results.getLong(3);
        cachedRecord.payloadFromString(results.getString(4));
        cachedRecord.hasCanonical = results.getString(5);
        cachedRecord.transientData = results.getObject(6);
        cachedRecord.objectId = results.getInt(7);
        cachedRecord.primaryKey = results.getString(8);
      }
      results.close();
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get object failed", e);
    }
    finally
    {
      if (_dbLock.getReadHoldCount() > 0)
      {
        _dbReadLock.unlock();
      }
      updateDBSize();
      if (m != null)
      {
        m.addObservation();
      }
    }

    return cachedRecord;
  }


  public ObjectDescrip getObject(final ObjectDescrip descrip, int offset)
  {
    Monitor m = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      m =
          MonitorFactory.getInstance().getMonitor("OfflineCache.getObject", "", Level.INFO,
                                                  "OfflineCache.getObject");
      m.start();
    }
    Connection connection = this._getDBConnection();
    ObjectDescrip cachedRecord = new ObjectDescrip();

    try
    {
      cachedRecord = this._getObject(descrip, offset, connection, true, true);
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
    }
    finally
    {
      if (m != null)
      {
        m.addObservation();
      }
      // Returning from here also swallows any error thrown above.
      return cachedRecord;
    }
  }


  private ObjectDescrip _getObject(final ObjectDescrip descrip, int offset, Connection connection,
                                   boolean acquireLock, boolean doAccessUpdate)
  {
    Monitor m = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
    {
      m =
          MonitorFactory.getInstance().getMonitor("OfflineCache._getObject", "", Level.FINE,
                                                  "OfflineCache._getObject");
      m.start();
    }
    ObjectDescrip cachedRecord = new ObjectDescrip();
    if (acquireLock)
    {
      _dbReadLock.lock();
    }

    try
    {
      boolean isDetailedViewAccessed = false;
      PreparedStatement stmt = null;

      if (descrip.getObjectId() > 0)
      {
        stmt =
            connection.prepareStatement("SELECT object.obj_type, etag, object.timestamp, data, " +
                                        "has_canonical, transient_data, obj_id, object.pri_key\n" +
                                        " FROM object\n" +
                                        " LEFT JOIN deleted_records\n" +
                                        " ON object.pri_key = deleted_records.pri_key AND object.obj_type = deleted_records.obj_type \n" +
                                        " WHERE obj_id = ? AND deleted_records.obj_type IS NULL AND deleted_records.pri_key IS NULL \n" +
                                        " AND (is_deleted != 'y' OR is_deleted ISNULL)");
        stmt.setInt(1, descrip.getObjectId());

      }
      else
      {
        stmt =
            connection.prepareStatement("SELECT object.obj_type, etag, object.timestamp, data, " +
                                        "has_canonical, transient_data, obj_id, object.pri_key\n" +
                                        " FROM object\n" +
                                        " LEFT JOIN deleted_records\n" +
                                        " ON object.pri_key = deleted_records.pri_key AND object.obj_type = deleted_records.obj_type \n" +
                                        " WHERE object.obj_type = ? AND object.pri_key = ? AND deleted_records.obj_type IS " +
                                        "NULL AND deleted_records.pri_key IS NULL \n" +
                                        " AND (is_deleted != 'y' OR is_deleted ISNULL)");
        stmt.setString(1, descrip.getObjectType());
        stmt.setString(2, descrip.primaryKey);
      }

      ResultSet results = stmt.executeQuery();
      if (results.next())
      {
        cachedRecord.objectType = results.getString(1);
        descrip.etag = results.getInt(2);
        cachedRecord.timestamp = results.getLong(3);
        cachedRecord.payloadFromString(results.getString(4));
        cachedRecord.hasCanonical = results.getString(5);
        cachedRecord.transientData = results.getObject(6);
        cachedRecord.objectId = results.getInt(7);
        cachedRecord.primaryKey = results.getString(8);
        if (offset == -1)
        {
          isDetailedViewAccessed = true;
        }
      }
      results.close();

      if (isDetailedViewAccessed)
      {
        TypeDefinition def =
          TypeLibrary.getInstance().getTypeDefinition(cachedRecord.objectType);
        if (null != def && !def.isIgnoreSmartAccess())
        {
          PreparedStatement st = null;
          long currentTime = _getTimeStamp();
          boolean updateCount = false;
          String objectType = null;
          String primaryKey = null;

          if (descrip.getObjectId() > 0)
          {
            st =
                connection.prepareStatement("SELECT obj_type, pri_key FROM object\n" +
                                            "  WHERE obj_id = ?");
            st.setInt(1, descrip.getObjectId());

            ResultSet resultSet = st.executeQuery();
            if (resultSet.next())
            {
              objectType = resultSet.getString(1);
              primaryKey = resultSet.getString(2);
            }
            resultSet.close();
          }
          else 
          {
            objectType = descrip.getObjectType();
            primaryKey = descrip.primaryKey;
          }

          if ((null != objectType) && (null != primaryKey))
          {
            st =
                connection.prepareStatement("SELECT last_accessed FROM object_access\n" +
                                            " WHERE obj_type = ? AND pri_key = ?");
            st.setString(1, objectType);
            st.setString(2, primaryKey);

            // Check how long its been since last access.
            // If more than 30 seconds, update object access stats.

            ResultSet result = st.executeQuery();
            if (result.next())
            {
              if (((currentTime - result.getLong(1)) / 1000) > 30)
              {

                st =
                    connection.prepareStatement("UPDATE object_access\nSET count = count+1,\nlast_accessed = ?\n" +
                                                " WHERE obj_type = ? AND pri_key = ?");
                st.setString(2, objectType);
                st.setString(3, primaryKey);

                updateCount = true;
              }
            }
          }

          if ((descrip.getObjectId() > -1) && (null != descrip.primaryKey))
          {
            _localIdToPrimaryKeyMap.put("((" + descrip.getObjectId() + "))", descrip.primaryKey);
          }

          if ((doAccessUpdate) && (updateCount))
          {
            // Have to acquire write lock
            if ((acquireLock) && (_dbLock.getReadHoldCount() > 0))
            {
              _dbReadLock.unlock();
            }
            if (acquireLock)
            {
              _dbWriteLock.lock();
            }
            try
            {
              st.setLong(1, currentTime);
              st.executeUpdate();

              if ((acquireLock) && (_dbWriteLock.isHeldByCurrentThread()))
              {
                _dbWriteLock.unlock();
              }

              if (!oracle.apps.mobile.util.Utility.isAndroid())
              {
                Thread locationMonitorThread = new Thread(new Runnable() {
                  @Override
                  public void run()
                  {
                    OfflineCache.this.findAndStoreLocation(descrip.objectType,
                                                           descrip.primaryKey);
                  }
                });
                locationMonitorThread.start();
              }
            }
            finally
            {
              if ((acquireLock) && (_dbWriteLock.isHeldByCurrentThread()))
              {
                _dbWriteLock.unlock();
              }
            }

          }
        }
      }
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get object failed", e);
    }
    finally
    {
      if ((acquireLock) && (_dbLock.getReadHoldCount() > 0))
      {
        _dbReadLock.unlock();
      }
      updateDBSize();
      if (m != null)
      {
        m.addObservation();
      }
    }

    return cachedRecord;
  }


  public List<ObjectDescrip> getObjects(final ObjectDescrip descrip, final TypeDefinition def)
  {
    return getObjects(descrip, null, def);
  }


  public List<ObjectDescrip> getObjects(final ObjectDescrip descrip,
                                        final LinkedHashMap<String, String[]> querySet,
                                        final TypeDefinition def)
  {
    Monitor m = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      m =
          MonitorFactory.getInstance().getMonitor("OfflineCache.getObjects", "", Level.INFO,
                                                  "OfflineCache.getObjects");
      m.start();
    }
    List<ObjectDescrip> resultSet = new ArrayList<ObjectDescrip>();
    Connection connection = this._getDBConnection();
    _dbReadLock.lock();

    try
    {
      long startTime = System.currentTimeMillis();
      if (null != objectsWithIndices &&
          objectsWithIndices.contains(getTableName(descrip)))
      {
        List<String[]> columns = getColumnsOfTable(descrip, connection);

        if (!columns.isEmpty() && null != querySet && !querySet.isEmpty())
        {
          // get the generated query string from the constructed constructQueryString method
          String appendQuery = constructQueryString(descrip, querySet, columns);
          String tableName = getTableName(descrip);
          if (logger.isLoggable(Level.INFO))
          {
            logger.info("\n**** Debug appendQuery: " + appendQuery);
          }
          try (PreparedStatement stmt =
            connection.prepareStatement("SELECT object.obj_type, object.etag, object.timestamp, " +
                                        "object.data, object.transient_data, object.obj_id\n" +
                                        "FROM object\n" +
                                        "INNER JOIN " + tableName + "\n" +
                                        "ON object.pri_key = " + tableName + ".pri_key \n" +
                                        "LEFT JOIN deleted_records\n" +
                                        "ON object.pri_key = deleted_records.pri_key AND object.obj_type = deleted_records.obj_type \n" +
                                        "WHERE object.obj_type = ? AND (object.is_deleted != 'y' OR object.is_deleted ISNULL) \n" +
                                        "AND deleted_records.obj_type IS NULL AND deleted_records.pri_key IS NULL \n" +
                                        (((appendQuery != null) && (appendQuery.trim().length() > 0)) ?
                                         " AND " + appendQuery : "")))
          {
            stmt.setString(1, descrip.getObjectType());

            ResultSet results = stmt.executeQuery();
            long payloadTime = 0;

            while (results.next())
            {
              ObjectDescrip cachedRecord = new ObjectDescrip();
              long payloadTime1 = _getTimeStamp();
              cachedRecord.payloadFromString(results.getString(4));
              long payloadTime2 = _getTimeStamp();
              cachedRecord.timestamp = results.getLong(3);
              cachedRecord.etag = results.getInt(2);
              cachedRecord.objectType = results.getString(1);
              payloadTime += payloadTime2 - payloadTime1;
              cachedRecord.transientData = results.getObject(5);
              cachedRecord.objectId = results.getInt(6);
              resultSet.add(cachedRecord);
            }
            results.close();
            long endTime = System.currentTimeMillis();
            if (logger.isLoggable(Level.FINE))
            {
              logger.fine("XXX: Time spent in getObjects : " + (endTime - startTime));
            }
            if (logger.isLoggable(Level.FINE))
            {
              logger.fine("XXX: Time spent in payload conversion in getObjects : " + payloadTime);
            }
            return resultSet;
          }
        }
      }
      if (null == querySet || querySet.isEmpty() || null == objectsWithIndices ||
          !objectsWithIndices.contains(getTableName(descrip)))
      {
        try (PreparedStatement stmt =
          connection.prepareStatement("SELECT object.obj_type, etag, object.timestamp, data, transient_data, obj_id\n" +
                                      "FROM object\n" +
                                      "LEFT JOIN deleted_records\n" +
                                      "ON object.pri_key = deleted_records.pri_key AND object.obj_type = deleted_records.obj_type \n" +
                                      "WHERE object.obj_type = ? AND (is_deleted != 'y' OR is_deleted ISNULL) \n" +
                                      "AND deleted_records.obj_type IS NULL AND deleted_records.pri_key IS NULL \n"))
        {
          stmt.setString(1, descrip.getObjectType());

          ResultSet results = stmt.executeQuery();
          boolean hasQuerySet = (null != querySet) && (!querySet.isEmpty());

          while (results.next())
          {

            ObjectDescrip cachedRecord = new ObjectDescrip();
            cachedRecord.payloadFromString(results.getString(4));
            cachedRecord.timestamp = results.getLong(3);
            cachedRecord.etag = results.getInt(2);
            cachedRecord.objectType = results.getString(1);
            cachedRecord.transientData = results.getObject(5);
            cachedRecord.objectId = results.getInt(6);

            if (!hasQuerySet)
            {
              resultSet.add(cachedRecord);
              continue;
            }

            // Match the query terms by hand against the record's JSON payload.

            JSONObject existingData = cachedRecord.payload;
            int queryCount = querySet.size();
            Iterator<String> it = querySet.keySet().iterator();
            while (it.hasNext())
            {
              String k = it.next();
              
              if ((!existingData.has(k)) || (existingData.isNull(k)))
              {
                continue;
              }
              String operator = querySet.get(k)[0];
              String value = querySet.get(k)[1];
              Object existingAttributeValue = existingData.get(k);

              if (existingAttributeValue instanceof String)
              {
                String stringValue =
                  existingAttributeValue.toString().toLowerCase();
                value = URLDecoder.decode(value, "UTF-8");
                value = value.toLowerCase();
                switch (operator.toLowerCase())
                {
                    case "is":
                    case "equals":
                      if (stringValue.equalsIgnoreCase(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "isnot":
                    case "notequals":
                      if (!stringValue.equalsIgnoreCase(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "contains":
                      if (stringValue.contains(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "startswith":
                      if (stringValue.startsWith(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "endswith":
                      if (stringValue.endsWith(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "like":
                      if (stringValue.equalsIgnoreCase(value))
                      {
                        queryCount--;
                      }
                      break;
                    case "in":
                      if (value.contains(stringValue))
                      {
                        queryCount--;
                      }
                      break;

                }

              }
              else if (existingAttributeValue instanceof Integer)
              {
                int intValue = (Integer) existingAttributeValue;

                if (("equals".equalsIgnoreCase(operator) ||
                     "is".equalsIgnoreCase(operator)) &&
                    (intValue == Integer.parseInt(value)))
                {
                  queryCount--;
                }
                else if (("notequals".equalsIgnoreCase(operator) ||
                          "isnot".equalsIgnoreCase(operator)) &&
                         (intValue != Integer.parseInt(value)))
                {
                  queryCount--;
                }
                else if ("between".equalsIgnoreCase(operator))
                {
                  String[] values = value.split("::");
                  if (null != values &&
                      2 == values.length &&
                      intValue >= Integer.parseInt(values[0]) &&
                      intValue <= Integer.parseInt(values[1]))
                  {
                    queryCount--;
                  }
                }
              }
              else if (existingAttributeValue instanceof Long)
              {
                long longValue = (Long) existingAttributeValue;
                if (("equals".equalsIgnoreCase(operator) ||
                     "is".equalsIgnoreCase(operator)) &&
                    (longValue == Long.parseLong(value)))
                {
                  queryCount--;
                }
                else if (("notequals".equalsIgnoreCase(operator) ||
                          "isnot".equalsIgnoreCase(operator)) &&
                         (longValue != Long.parseLong(value)))
                {
                  queryCount--;
                }
                else if ("between".equalsIgnoreCase(operator))
                {
                  String[] values = value.split("::");
                  if (null != values &&
                      2 == values.length &&
                      longValue >= Long.parseLong(values[0]) &&
                      longValue <= Long.parseLong(values[1]))
                  {
                    queryCount--;
                  }
                }
              }
              else if (existingAttributeValue instanceof Date)
              {

                Date dateValue = (Date) existingAttributeValue;
                if (("equals".equalsIgnoreCase(operator) ||
                     "is".equalsIgnoreCase(operator)) &&
                    (dateValue.compareTo(new Date(value)) == 0))
                {
                  queryCount--;
                }
                else if (("notequals".equalsIgnoreCase(operator) ||
                          "isnot".equalsIgnoreCase(operator)) &&
                         (dateValue.compareTo(new Date(value)) != 0))
                {
                  queryCount--;
                }
                else if ("between".equalsIgnoreCase(operator))
                {
                  String[] values = value.split("::");
                  if (null != values &&
                      2 == values.length &&
                      (dateValue.compareTo(new Date(values[0])) >= 0) &&
                      (dateValue.compareTo(new Date(values[1])) <= 0))
                  {
                    queryCount--;
                  }
                }
              }
            }

            if (queryCount == 0)
            {
              resultSet.add(cachedRecord);
            }
          }
          results.close();
          return resultSet;
        }
      }
    }
    catch (SQLException e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      if (logger.isLoggable(Level.WARNING))
        logger.warning("SQLException in getObjects " + e.toString());
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get object failed", e);
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.FINE))
      {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Exception in getObjects " + e.toString());
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get object failed", e);
    }
    finally
    {
      if (_dbLock.getReadHoldCount() > 0)
      {
        _dbReadLock.unlock();
      }
      updateDBSize();
      if (m != null)
      {
        m.addObservation();
      }
    }
    return resultSet;
  }


  /**
   * Returns the queued pending transactions for objects of this type that match querySet. The
   * result is empty when the type's table is not in objectsWithIndices, the table has no columns
   * or querySet is empty. Rows whose is_deleted is 'y' are skipped, and rows where it is NULL are
   * kept.
   */
  public List<PendingTransactionQDescrip> getObjectsThatHavePendingTransactions(ObjectDescrip descrip, LinkedHashMap<String, String[]> querySet,
                                                                                TypeDefinition def) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.getObjectsThatHavePendingTransactions", "", Level.INFO,
                                             "OfflineCache.getObjectsThatHavePendingTransactions");
      m.start();
    }
    List<PendingTransactionQDescrip> resultSet = new ArrayList<PendingTransactionQDescrip>();
    Connection connection = _getDBConnection();
    // Reads run under the shared read lock, so they can overlap with each other but not with
    // storeObjects' write phase.
    OfflineCache._dbReadLock.lock();
    try {
      long startTime = 0L;
      long endTime = 0L;

      startTime = System.currentTimeMillis();
      // first look for any index for the object type.  if we find none, return now
      if(((null == objectsWithIndices) || (!objectsWithIndices.contains(getTableName(descrip))))) {
        return resultSet;
      }
      List<String[]> columns = getColumnsOfTable(descrip, connection);
      if(columns.isEmpty()) {
        return resultSet;
      }
      if(querySet.isEmpty()) {
        return resultSet;
      }
      // construct the query portion based on the input query set
      String appendQuery = constructQueryString(descrip, querySet, columns);
      String tableName = getTableName(descrip);
      long payloadTime = 0L;
      if (logger.isLoggable(Level.INFO)) {
        logger.info("\n**** Debug appendQuery: " + appendQuery);
      }
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT pending_transaction_q.modified_data, pending_transaction_q.type," +
                                       "pending_transaction_q.obj_id, pending_transaction_q.obj_type," +
                                       "pending_transaction_q.pri_key, pending_transaction_q.shaped_type_name," +
                                       "pending_transaction_q.local_data, pending_transaction_q.seq_no\n" +
                                       "FROM object\n"+
                                       "INNER JOIN " + tableName + "\n" +
                                       "ON object.pri_key = " + tableName + ".pri_key \n" +
                                       "INNER JOIN pending_transaction_q\n" +
                                       "ON object.pri_key = pending_transaction_q.pri_key AND " +
                                       "object.obj_type = pending_transaction_q.obj_type \n" +
                                       "WHERE object.obj_type = ? AND (object.is_deleted != 'y' OR object.is_deleted ISNULL) \n" +
                                       (((appendQuery != null) && (appendQuery.trim().length() > 0))?(" AND " + appendQuery):"")); ) {
        // Only the object type is bound as a parameter. The table name and the appended filter are
        // built into the SQL text.
        stmt.setString(1, descrip.getObjectType());
        ResultSet results = stmt.executeQuery();
        long payloadTime1 = 0L;
        while(results.next()) {

          PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
          payloadTime1 = _getTimeStamp();
          ptqDescrip.modifiedPayloadFromString(results.getString(1));
          long payloadTime2 = _getTimeStamp();

          ptqDescrip.type = results.getString(2);
          ptqDescrip.objId = results.getInt(3);
          ptqDescrip.objectType = results.getString(4);
          ptqDescrip.primaryKey = results.getString(5);
          ptqDescrip.typeName = results.getString(6);
          payloadTime += payloadTime2 - payloadTime1;
          ptqDescrip.localPayloadFromString(results.getString(7));
          ptqDescrip.seqNo = results.getInt(8);

          resultSet.add(ptqDescrip);
        }
        results.close();
      }
      endTime = System.currentTimeMillis();
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("XXX: Time spent in getObjectsThatHavePendingTransactions : " + (endTime - startTime));
      }
      if(logger.isLoggable(Level.FINE)) {
        logger.fine("XXX: Time spent in payload conversion in getObjectsThatHavePendingTransactions : " +
                             payloadTime);
      }
    } catch (SQLException e) {
      if(logger.isLoggable(Level.FINE)) {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      if(logger.isLoggable(Level.WARNING)) {
        logger.warning("SQLException in getObjectsThatHavePendingTransactions " + e.toString());
      }
      // Both failure paths set this page flag before throwing, so the page can show that the
      // offline data is unavailable.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get object failed", e);
    } catch (Exception e) {
      if(logger.isLoggable(Level.FINE)) {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      if(logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in getObjectsThatHavePendingTransactions " + e.toString());
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.offlineObjectNotAvailable}", "Y");
      throw new CacheException("Get Objects That Have Pending Transactions failed", e);
    } finally {
      // The early returns also pass through here. The hold count check means the lock is released
      // only if this thread holds it.
      if(OfflineCache._dbLock.getReadHoldCount() > 0) {
        OfflineCache._dbReadLock.unlock();
      }

      updateDBSize();
      if (null != m) {
        m.addObservation();
      }
    }
    return resultSet;
  }


  /**
   * Builds one SQL condition for a column. A String value is URL-decoded first and may then be
   * rewritten by the sysdate and boolean mappings below. An unknown operator falls back to plain
   * equality.
   */
  private String _calculateQueryOnColumn(String columnName, String columnTypeName, String operator, Object value) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._calculateQueryOnColumn", "", Level.FINE,
                                             "OfflineCache._calculateQueryOnColumn");
      m.start();
    }
    try {
      if(value instanceof String && null != value) {
        try {
          value = URLDecoder.decode(value.toString(), "UTF-8");
        } catch(UnsupportedEncodingException e) {
        }
        // For "between", the sysdate rewrite is applied later to each bound separately, so the
        // combined value is not rewritten here.
        if(!"between".equalsIgnoreCase(operator)) {
          // handle sysdate polymorphic value
          if(value.toString().startsWith("[$sysdate") && value.toString().endsWith("]")) {
            value = _calculateReplacementSysDateValue(value.toString());
          }
        }
        // map boolean value
        if("integer".equalsIgnoreCase(columnTypeName)) {
          if("Y".equalsIgnoreCase(value.toString()) || "true".equalsIgnoreCase(value.toString())) {
            value = 1;
          } else if("N".equalsIgnoreCase(value.toString()) || "false".equalsIgnoreCase(value.toString())) {
            value = 0;
          }
        }
      }
      // single quotes are doubled so the value cannot leave its SQL string literal
      String literal = String.valueOf(value).replace("'", "''");
      // Equality ignores case by wrapping both sides in lower().
      if("equals".equalsIgnoreCase(operator)) {
        return ("lower(" + columnName + ")=lower('" + literal + "')");
      } else if("like".equalsIgnoreCase(operator)) {
        return (columnName + " LIKE '" + literal + "'");
      } else if("startsWith".equalsIgnoreCase(operator)) {
        return (columnName + " LIKE '" + literal + "%'");
      } else if("contains".equalsIgnoreCase(operator)) {
        return (columnName + " LIKE '%" + literal + "%'");
      } else if("notEquals".equalsIgnoreCase(operator)) {
        // Rows with a NULL column also count as "not equal", because a plain != comparison never
        // matches NULL.
        return ("(lower(" + columnName + ")!=lower('" + literal + "') OR " + columnName + " ISNULL)");
      } else if("gt".equalsIgnoreCase(operator)) {
        return (columnName + ">'" + literal + "'");
      } else if("lt".equalsIgnoreCase(operator)) {
        return (columnName + "<'" + literal + "'");
      } else if("gte".equalsIgnoreCase(operator)) {
        return (columnName + ">='" + literal + "'");
      } else if("lte".equalsIgnoreCase(operator)) {
        return (columnName + "<='" + literal + "'");
      } else if("between".equalsIgnoreCase(operator)) {
        String stringValue = value.toString().replace("'", "''");
        String[] values = stringValue.split("::");
        return (columnName + " BETWEEN '" + _calculateReplacementSysDateValue(values[0]) + "' AND '" +
                _calculateReplacementSysDateValue(values[1]) + "'");
      } else if("in".equalsIgnoreCase(operator)) {
        return (columnName + " IN (" + _toInList(String.valueOf(value)) + ")");
      } else if("is".equalsIgnoreCase(operator)) {
        // A literal null is emitted unquoted, giving "col IS null", so it tests for SQL NULL
        // rather than the string 'null'. For "isnot", null likewise gives "col IS NOT null".
        if(null != value && "null".equalsIgnoreCase(value.toString())) {
          return (columnName + " IS " + value);
        }
        return (columnName + " IS '" + literal + "'");
      } else if("isnot".equalsIgnoreCase(operator)) {
        if(null != value && "null".equalsIgnoreCase(value.toString())) {
          return (columnName + " IS NOT " + value);
        }
        return (columnName + " IS NOT '" + literal + "'");
      }
      return columnName + "='" + literal + "'";
    } catch(Exception e) {
      // If anything above throws, the condition falls back to plain equality on the quoted value.
      return columnName + "='" + String.valueOf(value).replace("'", "''") + "'";
    } finally {
      if (null != m) {
        m.addObservation();
      }
    }
  }


  /**
   * Turns a comma-separated list into SQL IN items. A single-quoted item keeps its inner text, and
   * a doubled quote inside it stands for one quote. An unquoted item is trimmed. Integers and
   * decimals are emitted bare, and everything else is re-quoted with its quotes doubled. For
   * example, "1, 'a''b', x" becomes 1,'a''b','x'. Empty text yields an empty string.
   */
  private String _toInList(String text) {
    StringBuilder list = new StringBuilder();
    int i = 0;
    int n = text.length();
    while(i < n) {
      while(i < n && Character.isWhitespace(text.charAt(i))) {
        i++;
      }
      StringBuilder item = new StringBuilder();
      boolean quoted = i < n && text.charAt(i) == '\'';
      if(quoted) {
        i++;
        while(i < n) {
          char c = text.charAt(i++);
          if(c == '\'') {
            if(i < n && text.charAt(i) == '\'') {
              item.append(c);
              i++;
            } else {
              break;
            }
          } else {
            item.append(c);
          }
        }
        // Anything after the closing quote, up to the next comma, is discarded.
        while(i < n && text.charAt(i) != ',') {
          i++;
        }
      } else {
        while(i < n && text.charAt(i) != ',') {
          item.append(text.charAt(i++));
        }
      }
      // Steps past the comma. At the end of the text this moves i past n, which ends the outer
      // loop.
      i++;
      String token = quoted ? item.toString() : item.toString().trim();
      if(list.length() > 0) {
        list.append(',');
      }
      if(!quoted && token.matches("-?\\d+(\\.\\d+)?")) {
        list.append(token);
      } else {
        list.append('\'').append(token.replace("'", "''")).append('\'');
      }
    }
    return list.toString();
  }


  /**
   * Replaces a token "[$sysdate]" or "[$sysdate+N]" / "[$sysdate-N]" with a yyyy-MM-dd date N days
   * from now. For example, "[$sysdate+3]" gives the date three days ahead. Input that is not a
   * token, or whose offset fails to parse, is returned unchanged.
   */
  private String _calculateReplacementSysDateValue(String input) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._calculateReplacementSysDateValue", "", Level.FINE,
                                             "OfflineCache._calculateReplacementSysDateValue");
      m.start();
    }
    try {
      if(input.startsWith("[$sysdate") && input.endsWith("]")) {
        // The substring starts at index 9, which is the length of "[$sysdate". This leaves only
        // the "+N" or "-N" part between the prefix and the closing bracket.
        String plusMinus = input.substring(9, input.length() - 1);
        Date sysdate = new Date();
        Calendar calendar = Calendar.getInstance();
        // A bare "+" or "-" has length 1, so it is treated as no offset.
        if(null != plusMinus && plusMinus.length() > 1) {
          if(plusMinus.startsWith("+")) {
            String s = plusMinus.substring(1);
            int days = new Integer(s).intValue();
            // The long constant forces the millisecond arithmetic into long, so large day counts
            // do not overflow int.
            sysdate.setTime(sysdate.getTime() + days * 86400000L);
          }
          if(plusMinus.startsWith("-")) {
            String s = plusMinus.substring(1);
            int days = new Integer(s).intValue();
            sysdate.setTime(sysdate.getTime() - days * 86400000L);
          }
          calendar.setTime(sysdate);
          calendar.set(Calendar.HOUR, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          calendar.set(Calendar.MILLISECOND, 0);
          sysdate.setTime(calendar.getTimeInMillis());
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(sysdate);
      } else {
        return input;
      }
    } catch(Exception e) {}
    finally {
      if (null != m) {
        m.addObservation();
      }
    }
    return input;
  }


  /**
   * Stores a page of objects for urlId. Merge and prune work runs under the read lock first. Then,
   * under the write lock and in one transaction, the old records for urlId are removed and the new
   * ones written. Returns the full or almost-full storage message, or null when neither applies.
   */
  public Message storeObjects(int urlId, CollectionOfPersistenceObjects pos, AdfBCTypeDefinition def, boolean doMerge) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.storeObjects", "", Level.INFO,
                                             "OfflineCache.storeObjects");
      m.start();
    }
    Connection connection = _getDBConnection();
    ArrayList<ObjectDescrip> objectDescrips = new ArrayList<ObjectDescrip>(pos.size());
    ObjectDescrip objDescrip = null;
    String objectType = "UNKNOWN";
    String[] objectTypes = null;
    AdfBCTypeDefinition displayAttributesDef = def;
    TypeLibrary library = null;
    try {
      // The type name is chosen in this order: alias, then base type, then the type name itself. A
      // comma-separated name means several types; display attributes come from the first one. If
      // lookup fails, def's own display attributes are used.
      objectType =
          def.getAliasTypeName() != null ? def.getAliasTypeName() : def.getBaseTypeName() == null ? def.getTypeName() :
          def.getBaseTypeName();
      objectTypes = objectType.split(",");
      library = TypeLibrary.getInstance();
      displayAttributesDef = (AdfBCTypeDefinition)library.getTypeDefinition(objectTypes[0]);
    } catch(Exception e) {}
    // Each object's type is resolved before the lock is taken, and the store keeps to this library
    // under it (see TypeLibrary.use), even when the library is reset meanwhile.
    for(PersistenceObject po : pos) {
      try {
        library.getTypeDefinition(_calculateObjectType(objectType, po));
      } catch(Exception e) {}
    }
    TypeLibrary.use(library);
    OfflineCache._dbReadLock.lock();
    try {
      for(PersistenceObject po : pos) {
        objDescrip = new ObjectDescrip();
        objDescrip.objectType = _calculateObjectType(objectType, po);
        objDescrip.primaryKey = (String)po.get(def.getPrimaryKey());
        objDescrip.payload = po.persistenceObject;
        // The change indicator is kept only as its hash, and -1 means there is none.
        objDescrip.etag = null != po.getChangeIndicator() ? po.getChangeIndicator().hashCode() : -1;
        objDescrip.transientData = po.getTransientData();

        // Objects without a primary key are never merged.
        if(null != objDescrip.primaryKey && !objDescrip.primaryKey.isEmpty()) {
          handleMergeAndPrune(objDescrip, doMerge, connection);
        } else {
          handleMergeAndPrune(objDescrip, false, connection);
        }
        objectDescrips.add(objDescrip);
      }

    } catch(Exception e) {
      if(logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception creating object descrips in storeObjects " + e.toString());
      }
    } finally {
      if(OfflineCache._dbLock.getReadHoldCount() > 0) {
        OfflineCache._dbReadLock.unlock();
      }
    }


    OfflineCache._dbWriteLock.lock();
    try {
      connection.setAutoCommit(false);
      // seqNo also advances for skipped objects, so each stored record keeps its position in the
      // input order.
      int seqNo = 1;
      removeRecords(connection, urlId);
      Map<String, DisplayAttribute> displayAttributes = new HashMap<String, DisplayAttribute>();
      for(DisplayAttribute displayAttribute : displayAttributesDef.getDisplayAttributes()) {
        if("primary".equalsIgnoreCase(displayAttribute.getImportance())) {
          displayAttributes.put("primary", displayAttribute);
        } else if("secondary".equalsIgnoreCase(displayAttribute.getImportance())) {
          displayAttributes.put("secondary", displayAttribute);
        } else if("tertiary".equalsIgnoreCase(displayAttribute.getImportance())) {
          displayAttributes.put("tertiary", displayAttribute);
        }
      }
      int count = 0;
      for(PersistenceObject po : pos) {
        // Objects are paired with their descriptors by index, in the same order the first loop
        // added them.
        objDescrip = objectDescrips.get(count++);
        if(null != objDescrip.primaryKey && !objDescrip.primaryKey.isEmpty()) {
          _storeObject(urlId, objDescrip, connection, seqNo++, displayAttributes, po, def);
          po.setObjectId(objDescrip.getObjectId());
        } else {
          if(logger.isLoggable(Level.FINE)) {
            logger.fine("**** skipping addition of " + objDescrip.objectType + " due to null primary key");
          }
          seqNo++;
        }
      }

    } catch(Exception e) {
      if(logger.isLoggable(Level.WARNING)) {
        logger.warning("CachecException before commit in storeObjects ");
      }
    } finally {
      // The commit runs even after an exception above, so any writes completed before the failure
      // are kept.
      try {
        connection.commit();
      } catch(SQLException e) {
        if(logger.isLoggable(Level.WARNING)) {
          logger.warning("SQLException on commit in storeObjects ");
        }
        if(logger.isLoggable(Level.WARNING)) {
          e.printStackTrace();
        }
      } finally {
        // The write lock is released only after the commit attempt, so readers never see the
        // transaction half-written.
        if(OfflineCache._dbWriteLock.isHeldByCurrentThread()) {
          OfflineCache._dbWriteLock.unlock();
        }
        TypeLibrary.use(null);
      }

      try {
        connection.setAutoCommit(true);
      } catch(SQLException e) {
        logger.warning("SQLException trying to set auto commit back to true");
      }

      updateDBSize();
      if (null != m) {
        m.addObservation();
      }
      Message retMsg  = null;
      if(this.isOverStorageLimit()) {
        retMsg = Message.MEMROY_FULL_MESSAGE;
      } else if(this.isCacheMemoryWarning()) {
        retMsg = Message.MEMROY_ALMOST_FULL_MESSAGE;
      }
      return retMsg;
    }
  }


  /**
   * For a composite (comma-separated) type, each object's ActivityFunctionCode picks its concrete
   * type: TASK, APPOINTMENT or CALLREPORT, or "activities" when the code is null. Any other code
   * leaves the composite name unchanged.
   */
  private String _calculateObjectType(String objectType, PersistenceObject po) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._calculateObjectType", "", Level.FINE,
                                             "OfflineCache._calculateObjectType");
      m.start();
    }
    try {
      if(null == objectType || objectType.contains(",")) {
        String type = (String)po.getXXX("ActivityFunctionCode");
        if(null == type) {
          return "activities";
        }
        if("TASK".equalsIgnoreCase(type)) {
          return "tasks";
        }
        if("APPOINTMENT".equalsIgnoreCase(type)) {
          return "appointments";
        }
        if("CALLREPORT".equalsIgnoreCase(type)) {
          return "callreports";
        }
      }
      return objectType;
    } catch(Exception e) {}
    finally {
      if (null != m) {
        m.addObservation();
      }
    }
    return objectType;
  }


  /**
   * Deletes every record row for urlId. A negative urlId means there are no records to clear, so
   * nothing is deleted.
   */
  private void removeRecords(Connection connection, int urlId) {
    Monitor m = null;
    if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.removeRecords", "", Level.FINE,
                                             "OfflineCache.removeRecords");
      m.start();
    }
    try {
      if(urlId < 0) {
        return;
      }
      try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM record WHERE url_id = ?")) {
        stmt.setQueryTimeout(30); // set timeout to 30 sec.
        stmt.setInt(1, urlId);
        stmt.executeUpdate();
      }
    } catch(SQLException e) {
      throw new CacheException("Remove object failed " + urlId, e);
    } finally {
      updateDBSize();
      if (null != m) {
        m.addObservation();
      }
    }
  }


  /**
   * Store an object from a URL
   *
   * @param urlId
   * @param objDescrip
   * @param connection
   * @param seqNo
   * @param displayAttributes
   * @param po
   * @param def
   */
  private void _storeObject(int urlId, ObjectDescrip objDescrip, Connection connection, int seqNo,
                            Map<String, DisplayAttribute> displayAttributes, PersistenceObject po,
                            AdfBCTypeDefinition def) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._storeObject", "", Level.INFO,
                                                  "OfflineCache._storeObject");
      m.start();
    }

    try {
      // The generated object id is written back into the descriptor before the record, display
      // object and indices are added, since those steps read it from objDescrip.
      int newObjectId = _addObject(objDescrip, connection);
      objDescrip.objectId = newObjectId;

      addRecord(urlId, seqNo, objDescrip.getObjectType(), objDescrip.getPrimaryKey(), connection);
      addDisplayObject(objDescrip, displayAttributes, connection, po, def);
      _addObjectIndices(objDescrip, connection);
    } catch (CacheException ex) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Cache exception in _storeObject " + ex.toString());
      }
      throw ex;
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in _storeObject " + e.toString());
      }
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Add a url to the DB under the write lock, or update it when it is already cached.
   *
   * @param descrip
   * @return url descrip id
   */
  public int addUrl(UrlDescrip descrip) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.addUrl", "", Level.INFO,
                                                  "OfflineCache.addUrl");
      m.start();
    }

    // stmt is never assigned here and stays null; statements are created and closed inside
    // _addUrl.
    PreparedStatement stmt = null;
    Connection connection = _getDBConnection();
    _dbWriteLock.lock();
    try {
      return _addUrl(connection, descrip);
    } catch (Exception e) {
      oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(),
                                                 oracle.apps.mobile.util.Utility.TRACE.OFF);
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in addUrl " + e.toString());
      }
      throw new CacheException("Add URL failed" + descrip.url, e);
    } finally {
      // The unlock is guarded because the lock is taken after _getDBConnection; if acquiring it
      // never happened, unlocking would throw.
      if (_dbWriteLock.isHeldByCurrentThread()) {
        _dbWriteLock.unlock();
      }
      // The database size is refreshed after every add attempt, successful or not, so the storage
      // limit check in addRecord sees current figures.
      updateDBSize();

      if (m != null) {
        m.addObservation();
      }

      if (stmt != null) {
        try {
          stmt.close();
        } catch (SQLException e) {
          logger.warning("Error closing statement in addUrl");
          throw new CacheException("close failed " + descrip.url, e);
        }
      }
    }
  }


  /**
   * Private, actual implementation. Call within a transaction to add a url to DB. Used
   * to add urls as results with multiple data are cached - first add the url, than store the
   * objects.
   *
   * @param connection
   * @param descrip
   * @return url descrip id
   */
  private int _addUrl(Connection connection, UrlDescrip descrip) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._addUrl", "", Level.FINE,
                                                  "OfflineCache._addUrl");
      m.start();
    }

    PreparedStatement stmt = null;
    try {
      UrlDescrip existingUrlDescrip = findUrl(descrip.getUrl());
      boolean urlExists = false;
      // findUrl never returns null; when no row matches it returns an empty descriptor whose url
      // is null, which is how "not yet cached" is told apart from an existing entry.
      if (existingUrlDescrip.getUrl() != null) {
        urlExists = true;
      }

      if (urlExists) {
        stmt = connection.prepareStatement("  UPDATE url\n" + "  SET url = ?,\n" +
                                           "  timestamp = ?,\n" + "  has_more = ?\n" +
                                           "  WHERE url_id = ?");
        // Parameter 4 only exists in the UPDATE form; parameters 1 to 3 are shared by both
        // statements and bound below.
        stmt.setLong(4, existingUrlDescrip.getId());
      } else {
        stmt = connection.prepareStatement("INSERT INTO url ( url, timestamp, has_more )\n" +
                                           "  VALUES ( ?, ?, ? )");
      }

      stmt.setQueryTimeout(30);
      // The URL is stored in normalized form so that lookups through findUrl, which normalize the
      // same way, match the stored row.
      stmt.setString(1, normalizeURL(descrip.url));
      stmt.setLong(2, _getTimeStamp());
      stmt.setBoolean(3, descrip.hasMore);
      stmt.executeUpdate();
      if (urlExists) {
        return existingUrlDescrip.getId();
      } else {
        // For a new row the id comes from last_insert_rowid(), so this must run on the same
        // connection as the INSERT and before any other insert on it.
        return _getGeneratedKey(connection);
      }
    } catch (SQLException e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("SQLException in addUrl " + e.toString());
      }
      throw new CacheException("Add URL failed" + descrip.url, e);
    } catch (Exception e) {
      if (logger.isLoggable(Level.FINE)) {
        oracle.apps.mobile.util.Utility.debugTrace(e.getMessage(),
                                                   oracle.apps.mobile.util.Utility.TRACE.OFF);
      }
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in addUrl " + e.toString());
      }
      throw new CacheException("Add URL failed" + descrip.url, e);
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Get timestamp to be stored in DB
   *
   * @return
   */
  private long _getTimeStamp() {
    // Timestamps are milliseconds since the epoch, the unit the 30-second access check relies on.
    return new Date().getTime();
  }


  /**
   * Simple method for reading the last row id
   *
   * @param conn database connection
   * @return Index of the newly inserted record. If not found it throws runtime exception,
   * because we can not recover from that.
   */
  private static int _getGeneratedKey(Connection conn) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._getGeneratedKey", "", Level.FINE,
                                                  "OfflineCache._getGeneratedKey");
      m.start();
    }

    try {
      try (Statement stmt = conn.createStatement()) {
        ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()");
        if (rs.next()) {
          // SQLite row ids are 64-bit; the cast keeps only the low 32 bits, so ids above
          // Integer.MAX_VALUE would wrap.
          return (int)rs.getLong(1);
        } else {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning("Error retrieving generated key in _getGeneratedKey");
          }
          // With no row returned the new id cannot be known, so the failure is unrecoverable and
          // surfaces as an unchecked exception.
          throw new RuntimeException("Error retrieving generated key");
        }
      }
    } catch (SQLException e) {
      throw new RuntimeException(e);
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Get a list of objects associated with a URL, returned in order of appearance.
   *
   * <p>Note: we do not return deleted records.
   *
   * @param urlId
   * @param offset
   * @return
   */
  public List<ObjectDescrip> getObjectsFromUrl(int urlId, int offset) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.getObjectsFromUrl", "", Level.INFO,
                                                  "OfflineCache.getObjectsFromUrl");
      m.start();
    }

    List<ObjectDescrip> resultSet = new ArrayList<ObjectDescrip>();

    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      // Records come back sorted by sequence number, so the objects are returned in the order they
      // appeared in the URL's result.
      List<RecordDescrip> records = findRecordsFromURL(urlId, connection);
      for (final RecordDescrip record : records) {
        // Objects are skipped when a matching row exists in deleted_records or when is_deleted is
        // 'y'; a NULL is_deleted counts as not deleted.
        try (final PreparedStatement stmt =
             connection.prepareStatement("SELECT object.obj_type, etag, object.timestamp, data, transient_data, obj_id\n" +
                                         "  FROM object\n" +
                                         "  LEFT JOIN deleted_records\n" +
                                         "  ON object.pri_key = deleted_records.pri_key AND object.obj_type = deleted_records.obj_type \n" +
                                         "  WHERE object.pri_key = ? AND object.obj_type = ? \n" +
                                         "  AND deleted_records.obj_type IS NULL AND deleted_records.pri_key IS NULL \n" +
                                         "  AND (is_deleted != 'y' OR is_deleted ISNULL)")) {
          stmt.setString(1, record.primaryKey);
          stmt.setString(2, record.objectType);
          ResultSet results = stmt.executeQuery();

          // Only a call with offset -1 records access statistics; any other offset reads the
          // objects without touching object_access.
          if (offset == -1 && record.objectType != null) {
            TypeDefinition def =
              TypeLibrary.getInstance().getTypeDefinition(record.getObjectType());
            if (def != null && !def.isIgnoreSmartAccess()) {
              long currentTime = _getTimeStamp();
              PreparedStatement st =
                connection.prepareStatement("SELECT last_accessed FROM object_access\n" +
                                            "  WHERE obj_type = ? AND pri_key = ?");
              st.setString(1, record.objectType);
              st.setString(2, record.primaryKey);
              ResultSet result = st.executeQuery();

              // count an access at most once every 30 seconds
              if (result.next() && (currentTime - result.getLong(1)) / 1000 > 30) {
                // A read lock cannot be upgraded to the write lock; calling lock() on the write
                // lock while this thread still holds the read lock would block forever, so the
                // read lock is dropped first and the rest of the loop runs without it.
                if (_dbLock.getReadHoldCount() > 0) {
                  _dbReadLock.unlock();
                }
                _dbWriteLock.lock();
                try {
                  st =
                      connection.prepareStatement("UPDATE object_access\n" + "SET count = count+1,\n" +
                                                  "last_accessed = ?\n" +
                                                  " WHERE obj_type = ? AND pri_key = ?");
                  st.setLong(1, currentTime);
                  st.setString(2, record.objectType);
                  st.setString(3, record.primaryKey);
                  st.executeUpdate();
                  st.close();
                  // The write lock is released before starting the location thread so that
                  // thread's work is not serialized behind this one; the finally block below then
                  // finds the lock free and skips the unlock.
                  if (_dbWriteLock.isHeldByCurrentThread()) {
                    _dbWriteLock.unlock();
                  }
                  if (!oracle.apps.mobile.util.Utility.isAndroid()) {
                    // The access location lookup runs on its own thread, off the calling thread,
                    // and only on platforms other than Android.
                    Thread locationMonitorThread =
                      new Thread(new Runnable() {
                          @Override
                          public void run() {
                            OfflineCache.this.findAndStoreLocation(record.objectType,
                                                                   record.primaryKey);
                          }
                        });
                    locationMonitorThread.start();
                  }
                } finally {
                  if (_dbWriteLock.isHeldByCurrentThread()) {
                    _dbWriteLock.unlock();
                  }
                }
              }
            }
          }

          while (results.next()) {
            ObjectDescrip cachedRecord = new ObjectDescrip();
            // Columns are read by position in the SELECT list: 1 obj_type, 2 etag, 3 timestamp, 4
            // data, 5 transient_data, 6 obj_id.
            cachedRecord.payloadFromString(results.getString(4));
            cachedRecord.timestamp = results.getLong(3);
            cachedRecord.etag = results.getInt(2);
            cachedRecord.objectType = results.getString(1);
            cachedRecord.transientData = results.getObject(5);
            cachedRecord.objectId = results.getInt(6);
            resultSet.add(cachedRecord);
          }
        }
      }
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in getObjectsFromUrl " + e.toString());
      }
    } finally {
      // The read lock may already have been released for an access-count update in the loop, so it
      // is unlocked only when this thread still holds it; an unconditional unlock would throw
      // IllegalMonitorStateException.
      if (_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();
      }

      if (m != null) {
        m.addObservation();
      }

    }
    return resultSet;
  }


  /**
   * Get a list of records associated with a URL, returned in order of appearance
   *
   * @param urlId
   * @return
   */
  private List<RecordDescrip> findRecordsFromURL(int urlId, Connection connection) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.findRecordsFromURL", "", Level.FINE,
                                                  "OfflineCache.findRecordsFromURL");
      m.start();
    }

    List<RecordDescrip> records = new ArrayList<RecordDescrip>();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT seq_no, pri_key, obj_type\n" + "  FROM record\n" +
                                       " WHERE url_id = ?")) {
        stmt.setLong(1, urlId);
        ResultSet results = stmt.executeQuery();

        while (results.next()) {
          RecordDescrip descrip = new RecordDescrip();
          descrip.urlId = urlId;
          descrip.seqNo = results.getInt(1);
          descrip.primaryKey = results.getString(2);
          descrip.objectType = results.getString(3);
          records.add(descrip);
        }
        results.close();
      }
      // Sorting happens in memory because the query has no ORDER BY.
      Collections.sort(records, new RecordSort());
    } catch (SQLException e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in findRecordsFromURL " + e.toString());
      }
      throw new CacheException("Get records failed", e);
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
    return records;
  }


  /**
   * Simple implementation to sort Records by sequence number.
   */
  class RecordSort implements Comparator<RecordDescrip> {
    @Override
    public int compare(RecordDescrip o1, RecordDescrip o2) {
      int seqNo1 = o1.getSeqNo();
      int seqNo2 = o2.getSeqNo();

      // Compares explicitly rather than subtracting, so seq_no values far apart cannot overflow
      // into a wrong sign.
      return seqNo1 > seqNo2 ? 1 : (seqNo1 < seqNo2 ? -1 : 0);
    }
  }


  /**
   * Find a URL from DB. Used to retrieve information about already cached urls.
   *
   * @param url
   * @return
   */
  public UrlDescrip findUrl(String url) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.findUrl", "", Level.INFO,
                                                  "OfflineCache.findUrl");
      m.start();
    }

    // When no row matches, this empty descriptor is returned rather than null; callers test its
    // url for null.
    UrlDescrip descrip = new UrlDescrip();

    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT url_id, timestamp, has_more, url\n" +
                                       "  FROM url\n" + " WHERE url = ?")) {
        stmt.setString(1, normalizeURL(url));
        ResultSet results = stmt.executeQuery();

        // Only the first matching row is used; duplicate url rows would be ignored beyond it.
        if (results.next()) {
          descrip = new UrlDescrip();
          descrip.id = results.getInt(1);
          descrip.timestamp = results.getLong(2);
          descrip.hasMore = results.getBoolean(3);
          descrip.url = results.getString(4);
        }
        results.close();
      }
      return descrip;
    } catch (SQLException e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("SQLException in findUrl " + e.toString());
      }
      throw new CacheException("Get URL failed: " + url, e);
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("Exception in findUrl " + e.toString());
      }
      throw new CacheException("Get URL failed: " + url, e);
    } finally {
      if (_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();
      }
      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Stores a single record id in the database
   *
   * @param urlId
   * @param seqNo
   * @param objectType
   * @param primaryKey
   * @param connection
   */
  private void addRecord(int urlId, int seqNo, String objectType, String primaryKey,
                         Connection connection) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache.addRecord", "", Level.FINE,
                                                  "OfflineCache.addRecord");
      m.start();
    }

    try {
      // A negative urlId means the object has no owning URL, so no record row is written and the
      // storage limit is not checked.
      if (urlId < 0) {
        return;
      }

      // The limit is checked before inserting, so once storage is full no new record is written
      // and the caller gets the full-storage message.
      if (isOverStorageLimit()) {
        throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
      }

      try (PreparedStatement stmt =
           connection.prepareStatement("INSERT INTO record\n" +
                                       "  ( url_id, seq_no, obj_type, pri_key )\n" +
                                       "  VALUES ( ?, ?, ?, ? )")) {
        stmt.setQueryTimeout(30);
        stmt.setInt(1, urlId);
        stmt.setInt(2, seqNo);
        stmt.setString(3, objectType);
        stmt.setString(4, primaryKey);
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("SQLException in addRecord " + e.toString());
      }
      throw new CacheException("Add Record failed", e);
    } finally {
      // Runs even when the insert failed or was skipped, keeping the cached size in step with the
      // database.
      updateDBSize();

      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Update the display objects primary key when the object is stored with a new primary key. Update
   * DisplayObject primary key
   *
   * @param objectDescrip
   * @param connection
   * @param existingPrimaryKey existing primary key from the DB
   */
  private void _updateDisplayObjectPrimaryKey(ObjectDescrip objectDescrip, Connection connection,
                                              String existingPrimaryKey) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._updateDisplayObjectPrimaryKey",
                                                  "", Level.FINE,
                                                  "OfflineCache._updateDisplayObjectPrimaryKey");
      m.start();
    }

    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("UPDATE display_object\n" +
                                       "SET pri_key = ? WHERE obj_type = ? AND pri_key = ?")) {
        // Rows are matched by the old key together with the type, so only this object's display
        // row is re-keyed; a failure is logged at INFO and does not stop the caller.
        stmt.setQueryTimeout(30); // set timeout to 30 sec.
        stmt.setString(1, objectDescrip.primaryKey);
        stmt.setString(2, objectDescrip.objectType);
        stmt.setString(3, existingPrimaryKey);
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Update DisplayObject failed");
      }
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
  }


  /**
   * Update ObjectAccess primary key as the object is stored with a new primary key.
   *
   * @param objectDescrip
   * @param connection
   * @param existingPrimaryKey existing primary key from the DB
   */
  private void _updateObjectAccessPrimaryKey(ObjectDescrip objectDescrip, Connection connection,
                                             String existingPrimaryKey) {
    Monitor m = null;

    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      m = MonitorFactory.getInstance().getMonitor("OfflineCache._updateObjectAccessPrimaryKey",
                                                  "", Level.FINE,
                                                  "OfflineCache._updateObjectAccessPrimaryKey");
      m.start();
    }

    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("UPDATE object_access\n" +
                                       "SET pri_key = ? WHERE obj_type = ? AND pri_key = ?")) {
        // Same matching as for display objects, keeping access counts attached to the object after
        // its key changes; failures are logged and swallowed.
        stmt.setQueryTimeout(30); // set timeout to 30 sec.
        stmt.setString(1, objectDescrip.primaryKey);
        stmt.setString(2, objectDescrip.objectType);
        stmt.setString(3, existingPrimaryKey);
        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      if (logger.isLoggable(Level.INFO)) {
        logger.info("Update ObjectAccess failed");
      }
    } finally {
      if (m != null) {
        m.addObservation();
      }
    }
  }


    /**
     * Points location rows that were stored under existingPrimaryKey to the object's current
     * primary key. A failure is logged and not rethrown, so the caller continues.
     */
    private void _updateLocationsPrimaryKey(ObjectDescrip objectDescrip, Connection connection, String existingPrimaryKey) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._updateLocationsPrimaryKey", "", Level.FINE, "OfflineCache._updateLocationsPrimaryKey");
            m.start();
        }
        
        try (PreparedStatement stmt = connection.prepareStatement(
        "UPDATE locations\n" +
        "SET pri_key = ? WHERE obj_type = ? AND pri_key = ?"
        ) ) {
            stmt.setQueryTimeout(30);
            stmt.setString(1, objectDescrip.primaryKey);
            stmt.setString(2, objectDescrip.objectType);
            stmt.setString(3, existingPrimaryKey);
            stmt.executeUpdate();
        } catch (SQLException e) {
            if(logger.isLoggable(Level.INFO))
                logger.info("Update Locations failed");
        } finally{
            if(m != null)
            m.addObservation();
        }
        
    }


    private Object getDisplayAttributeValue(PersistenceObject po, AdfBCTypeDefinition def, String displayAttributeField,
                                            JSONObject payload) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getDisplayAttributeValue", "", Level.FINE, "OfflineCache.getDisplayAttributeValue");
            m.start();
        }
        
        // Payload.get on a key that does not exist would throw; addDisplayObject calls this only
        // after checking payload.has.
        Object value = payload.get(displayAttributeField);
        // For an attribute that has an LOV, the value from the "_lov" field is preferred when it
        // is not null. Otherwise the raw payload value is used.
        if (po != null && def != null && def.getAttribute(displayAttributeField) != null &&
            def.getAttribute(displayAttributeField).getLov() != null) {
            value = po.getXXX(displayAttributeField + "_lov");
            if (value != null) {
                if(m != null)
                m.addObservation();
                return value;
            }
        }
        if(m != null)
        m.addObservation();
        return value;
    }


    private Object getDisplayAttributePrefixSuffixValue(PersistenceObject po, AdfBCTypeDefinition def,
                                                        DisplayAttribute displayAttribute, String type) {
        Object prefixSuffixFieldValue = null;
        String prefixSuffixAttribute;
        // Returns null when def is null, when neither a prefix nor a suffix is set, or when the
        // requested kind is not set. A literal given in the prefix or suffix is returned as is,
        // before any attribute lookup.
        if (def != null && (displayAttribute.getPrefix() != null || displayAttribute.getSuffix() != null)) {
            if ("prefix".equals(type) && displayAttribute.getPrefix() != null) {
                prefixSuffixAttribute = displayAttribute.getPrefix();
            } else if ("suffix".equals(type) && displayAttribute.getSuffix() != null) {
                prefixSuffixAttribute = displayAttribute.getSuffix();
            } else {
                return prefixSuffixFieldValue;
            }

            String literalString = oracle.apps.mobile.util.Utility.getFieldLiteralString(prefixSuffixAttribute);
            if (literalString != null) {
                return literalString;
            }

            // A value is read from po only when the name is a defined attribute and po holds that
            // key. Otherwise the result is null.
            if (po != null && def.getAttribute(prefixSuffixAttribute) != null &&
                po.containsKey(prefixSuffixAttribute)) {
                prefixSuffixFieldValue = po.getXXX(prefixSuffixAttribute);
            }
        }
        return prefixSuffixFieldValue;
    }


    private void addDisplayObject(ObjectDescrip objectDescrip, Map<String,DisplayAttribute> displayAttribute,
                                  Connection connection) {
        addDisplayObject(objectDescrip, displayAttribute, connection, null, null);
    }


    private void addDisplayObject(ObjectDescrip objectDescrip, Map<String,DisplayAttribute> displayAttribute,
                                      Connection connection, PersistenceObject po, AdfBCTypeDefinition def) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addDisplayObject", "", Level.FINE, "OfflineCache.addDisplayObject");
            m.start();
        }
        try {
            // The storage limit is checked before any write. The resulting CacheException is
            // caught by the generic catch below and rethrown wrapped as "Add DisplayObject
            // failed".
            if (isOverStorageLimit()) {
                throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
            }

            Object primaryField = null, secondaryField = null, tertiaryField = null, 
                   primaryPrefixField = null, secondaryPrefixField = null, tertiaryPrefixField = null,
                   primarySuffixField = null, secondarySuffixField = null,
                   tertiarySuffixField = null, primaryDisplayType = null, 
                   secondaryDisplayType = null, tertiaryDisplayType = null;
            // Each slot (primary, secondary, tertiary) is filled only when it is configured, names
            // an attribute, and that attribute is present in the payload. Otherwise all four of
            // its columns are inserted as null.
            if (displayAttribute != null) {
                if(displayAttribute.containsKey("primary")&&displayAttribute.get("primary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("primary").getAttributeName())) {
                    primaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("primary").getAttributeName(), objectDescrip.payload);
                    primaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("primary"),"prefix");
                    primarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("primary"),"suffix");
                    if(displayAttribute.get("primary").getDisplayType() != null ){
                        primaryDisplayType =displayAttribute.get("primary").getDisplayType();
                    }
                }
                if(displayAttribute.containsKey("secondary")&&displayAttribute.get("secondary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("secondary").getAttributeName())) {
                    secondaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("secondary").getAttributeName(), objectDescrip.payload);
                    secondaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("secondary"),"prefix");
                    secondarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("secondary"),"suffix");
                    if(displayAttribute.get("secondary").getDisplayType() != null ){
                            secondaryDisplayType =displayAttribute.get("secondary").getDisplayType();
                    }
                }
                if(displayAttribute.containsKey("tertiary")&&displayAttribute.get("tertiary").getAttributeName() != null &&
                    objectDescrip.payload.has(displayAttribute.get("tertiary").getAttributeName())) {
                    tertiaryField =
                            getDisplayAttributeValue(po, def, displayAttribute.get("tertiary").getAttributeName(), objectDescrip.payload);
                    tertiaryPrefixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("tertiary"),"prefix");
                    tertiarySuffixField= getDisplayAttributePrefixSuffixValue(po, def, displayAttribute.get("tertiary"),"suffix");
                    if(displayAttribute.get("tertiary").getDisplayType() != null ){
                            tertiaryDisplayType =displayAttribute.get("tertiary").getDisplayType();
                    }
                }
            }
           

            // The old display row is deleted by type and key or by object id before the new one is
            // inserted. This keeps at most one display row per object, even after its key changes.
            try (PreparedStatement stmt =
                      connection.prepareStatement("DELETE FROM display_object\n" +
                                                 " WHERE (obj_type = ? AND pri_key = ?) OR obj_id = ?")) {
                stmt.setString(1, objectDescrip.getObjectType());
                stmt.setString(2, objectDescrip.primaryKey);
                stmt.setInt(3, objectDescrip.objectId);
                stmt.executeUpdate();
            }
            
            if(logger.isLoggable(Level.INFO))
                logger.info("\nxxx addDisplayObject - primaryField: " + primaryField +
                    ", secondaryField: " + secondaryField + ", tertiaryField: " +
                    tertiaryField);
            
            try (PreparedStatement stmt = connection.prepareStatement(
                    "INSERT INTO display_object\n" +
                    "  ( obj_type, pri_key, primary_field, primary_prefix_field, primary_suffix_field, primary_display_type, " +
                    " secondary_field, secondary_prefix_field, secondary_suffix_field, secondary_display_type, " +
                    " tertiary_field, tertiary_prefix_field, tertiary_suffix_field, tertiary_display_type, obj_id )\n" +
                    "  VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? )"
                    ) ) {
                stmt.setQueryTimeout(30);
                stmt.setString(1, objectDescrip.objectType);
                stmt.setString(2, objectDescrip.primaryKey);
                stmt.setObject(3, primaryField);
                stmt.setObject(4, primaryPrefixField);
                stmt.setObject(5, primarySuffixField);
                stmt.setObject(6, primaryDisplayType);                
                stmt.setObject(7, secondaryField);
                stmt.setObject(8, secondaryPrefixField);
                stmt.setObject(9, secondarySuffixField);
                stmt.setObject(10, secondaryDisplayType);                                

                stmt.setObject(11, tertiaryField);
                stmt.setObject(12, tertiaryPrefixField);
                stmt.setObject(13, tertiarySuffixField);
                stmt.setObject(14, tertiaryDisplayType);                                                

                stmt.setObject(15, Integer.valueOf(objectDescrip.objectId));
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in addDisplayObject " + e.toString());
            throw new CacheException("Add DisplayObject failed for " + objectDescrip.primaryKey, e);
        } catch (Exception e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("Exception in addDisplayObject " + e.toString());
            throw new CacheException("Add DisplayObject failed", e);
        } finally{
            // The database size is refreshed even when the insert fails, because the delete above
            // may already have changed it.
            updateDBSize();
            if(m != null)
            m.addObservation();
        }
    }


    /**
     * Returns each column of the type's index table as {name, declared type}, in table order,
     * leaving out the first column. "LIMIT 0" reads only the metadata, no rows.
     */
    public List<String[]> getColumnsOfTable(ObjectDescrip objDescrip, Connection connection) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getColumnsOfTable", "", Level.INFO, "OfflineCache.getColumnsOfTable");
            m.start();
        }      
        
        List<String[]> columns = new ArrayList<String[]>();
        // Table names cannot be bound as statement parameters
        try (PreparedStatement stmt = connection.prepareStatement(
        "SELECT * FROM " + getTableName(objDescrip) + " \n" +
        "LIMIT 0") ) {
            ResultSet result = stmt.executeQuery();
            ResultSetMetaData resultSetMetaData = result.getMetaData();
            for (int i = 1; i <= resultSetMetaData.getColumnCount(); i++) {
                String[] columnDetails = new String[2];
                columnDetails[0] = resultSetMetaData.getColumnName(i);
                columnDetails[1] = resultSetMetaData.getColumnTypeName(i);
                columns.add(i - 1, columnDetails);
            }
            //Remove pri_key column from the list of columns
            columns.remove(0);
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in getColumnsOfTable " + e.toString());
            } catch (Exception e) {
                if(logger.isLoggable(Level.WARNING))
                    logger.warning("Exception in getColumnsOfTable " + e.toString());
            }finally{
                if(m != null)
                m.addObservation();
            }
        return columns;
    }


    /**
     * The index table for a type is its type name plus "_indices". Returns null when the
     * descriptor or its object type is null.
     */
    private String getTableName(ObjectDescrip objDescrip) {
        if (objDescrip != null && objDescrip.getObjectType() != null) {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(objDescrip.getObjectType());
            return def.getTypeName() + "_indices";
        }
        return null;
    }


    private void _addObjectIndices(ObjectDescrip objDescrip,
                                   Connection connection) {
        _addObjectIndices(objDescrip, connection, null);
    }


    private void _addObjectIndices(ObjectDescrip objDescrip,
                                   Connection connection, String localPrimaryKey) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._addObjectIndices", "", Level.FINE, "OfflineCache._addObjectIndices");
            m.start();
        }        

        try {
            if (isOverStorageLimit()) {
                throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
            }
            // Only types whose index table name is listed in objectsWithIndices get index rows. A
            // type that is not listed is skipped without any error.
            if(objectsWithIndices!=null && objectsWithIndices.contains(getTableName(objDescrip))){
            
                List<String[]> columns = getColumnsOfTable(objDescrip, connection);
                StringBuilder appendQuery = new StringBuilder();
                StringBuilder valueQuery = new StringBuilder();
                List<Object> values = new ArrayList<Object>();

                for (int i = 0; i < columns.size(); i++) {
                    if (objDescrip.payload.has(columns.get(i)[0]) &&
                        !(objDescrip.payload.isNull(columns.get(i)[0]))) {
                        // Non-integer, non-date, non-datetime, non-boolean columns take the
                        // payload value as its string form, so a JSON number bound to a text
                        // column is stored as text, for example 42 becomes "42".
                        if (!"integer".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"date".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"datetime".equalsIgnoreCase(columns.get(i)[1]) &&
                            !"boolean".equalsIgnoreCase(columns.get(i)[1])) {
                            appendQuery.append("," + columns.get(i)[0]);
                            String strTest = objDescrip.payload.get(columns.get(i)[0]).toString();
                            valueQuery.append(",?");
                            values.add(strTest);
                        } else {
                            Object value = objDescrip.payload.get(columns.get(i)[0]);
                            // Empty strings are skipped for integer, date, datetime and boolean
                            // columns, so the column is left out of the INSERT instead of being
                            // bound to an empty value.
                            if (value != null &&
                                (!(value instanceof String) || value.toString().length() != 0)) {
                                appendQuery.append("," + columns.get(i)[0]);

                                // Booleans are stored as 1 or 0, so true binds as 1.
                                if (value instanceof Boolean) {
                                    if ((Boolean)value) {
                                        value = 1;
                                    } else
                                        value = 0;
                                }

                                // For integer columns a string "Y" or "true" binds as 1 and "N" or
                                // "false" as 0, in any case. Any other string, for example "7", is
                                // bound unchanged.
                                if (value instanceof String &&
                                    "integer".equalsIgnoreCase(columns.get(i)[1])) {
                                    if ("Y".equalsIgnoreCase(value.toString()) ||
                                        "true".equalsIgnoreCase(value.toString())) {
                                        value = 1;
                                    } else if ("N".equalsIgnoreCase(value.toString()) ||
                                               "false".equalsIgnoreCase(value.toString())) {
                                        value = 0;
                                    }
                                }
                                valueQuery.append(",?");
                                values.add(value);
                            }
                        }
                    }
                }
         
                // Rows under the local key are removed first, so an object that has been given a
                // new primary key does not keep a second index row under its old key.
                if (null != localPrimaryKey &&
                    !localPrimaryKey.isEmpty()) {
                    try (PreparedStatement stmt =
                              connection.prepareStatement("DELETE FROM " + getTableName(objDescrip) + " WHERE pri_key = ?")) {
                        stmt.setString(1, localPrimaryKey);
                        stmt.executeUpdate();
                }
                }
                    
                // Rows under the current key are also removed, so the INSERT below replaces any
                // earlier row for the object instead of adding a duplicate.
                if (null != objDescrip && null != objDescrip.primaryKey &&
                    !objDescrip.primaryKey.isEmpty()) {

                    try (PreparedStatement stmt =
                              connection.prepareStatement("DELETE FROM " + getTableName(objDescrip) + " WHERE pri_key = ?")) {
                        stmt.setString(1, objDescrip.primaryKey);
                        stmt.executeUpdate();
                }
                }
                 logger.info("\n***addObjectIndices - " +                                 values.toString());    
                // The column list and the placeholder list grow together in the loop, so they
                // always have the same count. For example, two kept columns give "(pri_key ,a,b)
                // VALUES (? ,?,?)".
                String recentQuery =
                    "INSERT INTO " + getTableName(objDescrip) + " \n" + "(pri_key " + appendQuery.toString() +
                    ")\n" + "VALUES (? " + valueQuery.toString() + ")";

                try (PreparedStatement stmt = connection.prepareStatement(recentQuery)) {
                    stmt.setQueryTimeout(30);
                    stmt.setString(1, objDescrip.primaryKey);
                    // Parameter 1 is pri_key, so the payload values start at index 2.
                    for (int j = 0; j < values.size(); j++) {
                        stmt.setObject(j + 2, values.get(j));
                    }
                    stmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX Offline: error in addObjectIndices");
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   object type is " + objDescrip.getObjectType());
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   tableName is " + getTableName(objDescrip));
            if(logger.isLoggable(Level.WARNING))
            logger.warning("XXX   primaryKey is " + objDescrip.primaryKey);
            if(logger.isLoggable(Level.WARNING))
            logger.warning("SQLException in addObjectIndices " + e.toString());
        } catch (Exception e) {
            if(logger.isLoggable(Level.WARNING))
               logger.warning("Exception in addObjectIndices " + e.toString());
           throw new CacheException("Add Object Index failed", e);
        } finally {
            if(m != null)
            m.addObservation();        
        }
    }


  private List<ObjectDescrip> getLocationList(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getLocationList", "", Level.FINE,
                             "OfflineCache.getLocationList");
      monitor.start();
    }
    List<ObjectDescrip> locationResultSet = new ArrayList<ObjectDescrip>();
    // On Android no location lookup runs at all. The method then returns an empty list, and
    // favorites fall back to count and recency only.
    if (!oracle.apps.mobile.util.Utility.isAndroid())
    {
      Connection connection = _getDBConnection();
      _dbReadLock.lock();
      try
      {
        // This waits up to 1000 for a position fix, and the second argument asks for a cached
        // position to be accepted. Any failure here is caught below, and an empty list is
        // returned.
        Location location =
          DeviceManagerFactory.getDeviceManager().getCurrentPosition(1000, true);

        double currentLatitude = location.getLatitude();
        double currentLongitude = location.getLongitude();

        // Location hits need only 3 accesses within 60 days, while getFavorites needs more than 5
        // for count-based hits.
        int countThreshold = 3;
        long time = _getTimeStamp();
        int recordLimit = 20;
        int noOfDays = 60;
        double distanceThreshold = 5.0;

        String locationQuery =
          "SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
          "object_access.count, object_access.last_accessed, " + " " +
          "display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
          "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
          "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type, " +
          "object_access.is_favourite, locations.latitude, locations.longitude" +
          "\n FROM object" + "\n INNER JOIN display_object" +
          "\n ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type" +
          "\n INNER JOIN object_access" +
          "\n ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type" +
          "\n INNER JOIN locations" +
          "\n ON display_object.obj_type = locations.obj_type AND display_object.pri_key = locations.pri_key" +
          "\n WHERE locations.count >= ? AND (? - locations.last_accessed)/(1000*60*60*24)< ? AND locations.last_accessed IS NOT NULL " +
          "\n ORDER BY locations.count DESC" + "\nLIMIT ?" +
          (objectType != null ? " AND obj_type = ?" : "");

        PreparedStatement stmt = connection.prepareStatement(locationQuery);

        stmt.setInt(1, countThreshold);
        stmt.setLong(2, time);
        stmt.setInt(3, noOfDays);
        stmt.setInt(4, recordLimit);
        if (objectType != null)
          stmt.setString(5, objectType);
        ResultSet locationResults = stmt.executeQuery();
        while (locationResults.next())
        {
          ObjectDescrip locationRecord = new ObjectDescrip();
          double distance =
            getDistanceInMiles(currentLatitude, currentLongitude,
                               locationResults.getDouble(21),
                               locationResults.getDouble(22));
          // Records 5 miles away or farther are dropped before any columns are read.
          if (distance < distanceThreshold)
          {
            locationRecord.objectType = locationResults.getString(1);
            locationRecord.primaryKey = locationResults.getString(5);
            locationRecord.count = locationResults.getInt(6);
            locationRecord.lastAccessed = locationResults.getLong(7);
            locationRecord.primaryField = locationResults.getString(8);
            locationRecord.primaryPrefixField = locationResults.getString(9);
            locationRecord.primarySuffixField = locationResults.getString(10);
            locationRecord.primaryDisplayType = locationResults.getString(11);
            locationRecord.secondaryField = locationResults.getString(12);
            locationRecord.secondaryPrefixField = locationResults.getString(13);
            locationRecord.secondarySuffixField = locationResults.getString(14);
            locationRecord.secondaryDisplayType = locationResults.getString(15);
            locationRecord.tertiaryField = locationResults.getString(16);
            locationRecord.tertiaryPrefixField = locationResults.getString(17);
            locationRecord.tertiarySuffixField = locationResults.getString(18);
            locationRecord.tertiaryDisplayType = locationResults.getString(19);
            locationRecord.isFavourite = locationResults.getString(20);
            // Closer records score higher. A record 2.5 miles away scores ceil(10/2.5) = 4, and
            // one 0.3 miles away scores 34. Only distances under 5 miles reach this point, so the
            // lowest score is 3.
            locationRecord.score = Math.ceil(10.0/distance);
            boolean isDuplicate = false;
            // Eliminating duplicate entries. Also, only those records are kept 
            // which have highest geographical proximity in case of duplicates
            for (ObjectDescrip objDescrip : locationResultSet)
            {
              if (objDescrip.objectType.equalsIgnoreCase(locationRecord.objectType) &&
                  objDescrip.primaryKey.equalsIgnoreCase(locationRecord.primaryKey))
              {
                isDuplicate = true;
                if (objDescrip.score < locationRecord.score){
                  // The loop breaks right after modifying the list, so the iterator is not
                  // advanced past the change.
                  locationResultSet.remove(objDescrip);
                  locationResultSet.add(locationRecord);
                }
                break;
              }             
            }
            if (!isDuplicate)
            {
              locationResultSet.add(locationRecord);
            }            
          }
        }
      }
      catch (SQLException e)
      {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("SQLException in getLocationList " + e.toString());
      }
      catch (Exception e)
      {
        if (logger.isLoggable(Level.WARNING))
          logger.warning("Exception in getLocationList " + e.toString());
      }
      finally
      {
        // The unlock runs only when this thread holds a read lock. So an exception thrown before
        // the lock is taken does not cause an unlock.
        if (_dbLock.getReadHoldCount() > 0)
          _dbReadLock.unlock();
      }
    }
    if (monitor != null)
      monitor.addObservation();

    return locationResultSet;
  }


  public List<ObjectDescrip> getFavorites()
  {
    return getFavorites(null);
  }


  /**
   * Gets favorite objects from the cache.
   * @see #getRecents
   * @return A List of ObjectDescrip records. The objects appear in descending 
   * order of score.
   */
  public List<ObjectDescrip> getFavorites(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getFavorites", "", Level.INFO,
                             "OfflineCache.getFavorites");
      monitor.start();
    }
    // countResultSet is the returned list. If any exception occurs, whatever it holds so far is
    // returned, which may be empty.
    List<ObjectDescrip> countResultSet = new ArrayList<ObjectDescrip>();
    List<ObjectDescrip> accessResultSet = new ArrayList<ObjectDescrip>();
    List<ObjectDescrip> locationResultSet = new ArrayList<ObjectDescrip>();

    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try
    {
      int countThreshold = 5;
      long time = _getTimeStamp();
      int recordLimit = 20;
      int noOfDays = 60;
      // This is called while the read lock is already held. A ReentrantReadWriteLock lets the same
      // thread take the read lock again, and getLocationList releases only its own hold.
      locationResultSet = getLocationList(objectType);
      String recentQuery =
        "SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
        "object_access.count, object_access.last_accessed, " + " " +
        "display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
        "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
        "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type, " +
        "object_access.is_favourite" + "\n FROM object" +
        "\n INNER JOIN display_object" +
        "\n ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type" +
        "\n INNER JOIN object_access" +
        "\n ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type" +
        "\n WHERE ((object_access.count > ? AND (? - object_access.last_accessed)/(1000*60*60*24)< ? AND object_access.last_accessed IS NOT NULL ) OR (object_access.is_favourite = 'y')) " +
        (objectType != null ? " AND object.obj_type = ?" : "") +
        "\n ORDER BY object_access.count DESC" + "\nLIMIT ?";

      PreparedStatement stmt = connection.prepareStatement(recentQuery);

      stmt.setInt(1, countThreshold);
      stmt.setLong(2, time);
      stmt.setInt(3, noOfDays);
      if (objectType != null)
        stmt.setString(4, objectType);
      stmt.setInt(objectType != null ? 5 : 4, recordLimit);

      ResultSet results = stmt.executeQuery();

      int currentCount = 0;
      // Jumping to the last row gives the row count, so the top rank equals the number of rows.
      // beforeFirst rewinds the cursor so the loop below starts at the first row. This needs a
      // scrollable result set.
      results.last();
      int scores = results.getRow();
      results.beforeFirst();

      // Scores are a dense rank over the count-ordered rows, starting at the total row count. For
      // counts 9, 9, 7, 6 the four rows get 4, 4, 3, 2. Equal counts share a score, and each new
      // count lowers it by one.
      while (results.next())
      {
        ObjectDescrip countRecord = new ObjectDescrip();
        countRecord.objectType = results.getString(1);
        countRecord.primaryKey = results.getString(5);
        countRecord.count = results.getInt(6);
        countRecord.lastAccessed = results.getLong(7);
        countRecord.primaryField = results.getString(8);
        countRecord.primaryPrefixField = results.getString(9);
        countRecord.primarySuffixField = results.getString(10);
        countRecord.primaryDisplayType = results.getString(11);
        countRecord.secondaryField = results.getString(12);
        countRecord.secondaryPrefixField = results.getString(13);
        countRecord.secondarySuffixField = results.getString(14);
        countRecord.secondaryDisplayType = results.getString(15);
        countRecord.tertiaryField = results.getString(16);
        countRecord.tertiaryPrefixField = results.getString(17);
        countRecord.tertiarySuffixField = results.getString(18);
        countRecord.tertiaryDisplayType = results.getString(19);
        countRecord.isFavourite = results.getString(20);
        // currentCount starts at 0, so the first row never lowers the score. A later row with
        // count 0 also leaves the score unchanged.
        if (currentCount != 0 && currentCount != countRecord.count)
          scores--;
        countRecord.score = scores;
        currentCount = countRecord.count;
        countResultSet.add(countRecord);
      }

      if (!locationResultSet.isEmpty())
      {
        for (ObjectDescrip locationDescrip : locationResultSet)
        {
          boolean isDuplicateRecord = false;
          for (ObjectDescrip effectiveDescrip : countResultSet)
          {
            if (effectiveDescrip.objectType.equalsIgnoreCase(locationDescrip.objectType)
                && effectiveDescrip.primaryKey.equalsIgnoreCase(locationDescrip.primaryKey))
            {
              // A record found both by count and by location keeps the product of both scores. So
              // being close by multiplies its weight instead of adding a second entry.
              effectiveDescrip.score *= locationDescrip.score;
              isDuplicateRecord = true;
              break;
            }
          }
          
          if (!isDuplicateRecord){
            // A record found only by location enters with its proximity score alone.
            countResultSet.add(locationDescrip);
          }
        }
      }
      
      if (countResultSet.size() > 0)
      {
        // This sort orders records by count-and-proximity score. The recency pass below reorders
        // the same objects in a separate list.
        Collections.sort(countResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.score < ob2.score)
                return 1;
              else if (ob1.score > ob2.score)
                return -1;
              else
                return 0;
            }
          });
      }
      // This is a second view over the same objects, sorted by last access time with the newest
      // first. It is used only to hand out recency factors.
      accessResultSet.addAll(countResultSet);
      if (accessResultSet.size() > 0)
      {
        Collections.sort(accessResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.lastAccessed < ob2.lastAccessed)
                return 1;
              else if (ob1.lastAccessed > ob2.lastAccessed)
                return -1;
              else
                return 0;
            }
          });
      }
      // The recency rank again starts from the query's row count, not from the merged list size.
      // Location-only records beyond that count drive the exponent to zero or below. For example,
      // with 3 query rows and 5 merged records, the exponents are 3, 2, 1, 0, -1.
      results.last();
      scores = results.getRow();
      results.beforeFirst();
      Map<ObjectDescrip, Double> recencyFactors = new IdentityHashMap<ObjectDescrip, Double>();
      for (ObjectDescrip accessRecord : accessResultSet)
      {
        // The exponential makes recency dominate the earlier count and proximity factors. The most
        // recent of n records gets e^n, and each following one gets about 2.7 times less.
        recencyFactors.put(accessRecord, Math.exp(scores));
        scores--;
      }
      // accessResultSet holds the same objects as countResultSet. When this loop finds a match, it
      // is the record itself, so its score is multiplied by its own recency factor.
      for (ObjectDescrip objectDescripFromCountResult : countResultSet)
      {
        for (ObjectDescrip objectDescripFromAccessResult : accessResultSet)
        {
          if (objectDescripFromCountResult.primaryKey.equalsIgnoreCase(objectDescripFromAccessResult.primaryKey) &&
              objectDescripFromCountResult.objectType.equalsIgnoreCase(objectDescripFromAccessResult.objectType))
          {
            objectDescripFromCountResult.score *=
                recencyFactors.get(objectDescripFromAccessResult);
            break;
          }
        }
      }
      // put favourites at the top
      for (ObjectDescrip descrip : countResultSet)
      {
        if ("y".equalsIgnoreCase(descrip.isFavourite))
        {
          // Adding 1E08 lifts every favourite above any unflagged record, as long as non-favourite
          // scores stay below that value. Favourites are still ordered among themselves by their
          // remaining score.
          descrip.score += 1E08;
        }
      }
      if (countResultSet.size() > 0)
      {
        // This is the final ordering, highest score first. It is what the getFavorites javadoc
        // promises.
        Collections.sort(countResultSet, new Comparator<ObjectDescrip>()
          {
            public int compare(ObjectDescrip ob1, ObjectDescrip ob2)
            {
              if (ob1.score < ob2.score)
                return 1;
              else if (ob1.score > ob2.score)
                return -1;
              else
                return 0;
            }
          });
      }
      results.close();
      // Trimming happens after the final sort, so the records dropped are those with the lowest
      // scores. At most recordLimit records are returned, even though location records can push
      // the merged list past it.
      if (countResultSet.size() > recordLimit)
      {
        for (int i = countResultSet.size() - 1; i >= recordLimit; i--)
        {
          countResultSet.remove(i);
        }
      }
    }
    catch (SQLException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("SQLException in getFavorites " + e.toString());
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Exception in getFavorites " + e.toString());
    }
    finally
    {
      // The read hold count check keeps unlock from throwing when the lock was never taken.
      if (_dbLock.getReadHoldCount() > 0)
        _dbReadLock.unlock();
      
      if (monitor != null)
        monitor.addObservation();
    }
    
    return countResultSet;
  }


  public List<ObjectDescrip> getRecents()
  {
    return getRecents(null);
  }


  /**
   * Gets recent objects from the cache.
   * @see #getFavorites
   * @return A List of ObjectDescrip records. The first objects in the list
   *          correspond to the most recently accessed objects.
   */
  public List<ObjectDescrip> getRecents(String objectType)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor =
          factory.getMonitor("OfflineCache.getRecents", "", Level.INFO,
                             "OfflineCache.getRecents");
      monitor.start();
    }
    List<ObjectDescrip> resultSet = new ArrayList<ObjectDescrip>();
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try
    {
      // Rows come back newest first because of the ORDER BY. Records with a last access of zero or
      // null are excluded, so objects that were never opened never appear.
      int recordLimit = 20;
      try (PreparedStatement stmt =
        connection.prepareStatement("SELECT object.obj_type, object.etag, object.timestamp, object.data, object.pri_key, " +
                                    " display_object.primary_field, display_object.primary_prefix_field, display_object.primary_suffix_field, display_object.primary_display_type, " +
                                    "display_object.secondary_field, display_object.secondary_prefix_field, display_object.secondary_suffix_field, display_object.secondary_display_type, " +
                                    "display_object.tertiary_field, display_object.tertiary_prefix_field, display_object.tertiary_suffix_field, display_object.tertiary_display_type " +
                                    "FROM object\n" +
                                    " INNER JOIN display_object\n" +
                                    " ON object.pri_key = display_object.pri_key AND object.obj_type = display_object.obj_type\n" +
                                    " INNER JOIN object_access\n" +
                                    " ON object.pri_key = object_access.pri_key AND object.obj_type = object_access.obj_type\n" +
                                    " WHERE object_access.last_accessed IS NOT NULL AND object_access.last_accessed > 0\n" +
                                    (objectType != null ?
                                     " AND object.obj_type = ?\n" :
                                     "") +
                                    " ORDER BY object_access.last_accessed DESC" +
                                    "\nLIMIT ?"))
      {
        if (objectType != null)
          stmt.setString(1, objectType);
        stmt.setInt(objectType != null ? 2 : 1, recordLimit);
        ResultSet results = stmt.executeQuery();
        while (results.next())
        {
          ObjectDescrip cachedRecord = new ObjectDescrip();
          cachedRecord.objectType = results.getString(1);
          cachedRecord.primaryKey = results.getString(5);
          cachedRecord.primaryField = results.getString(6);
          cachedRecord.primaryPrefixField = results.getString(7);
          cachedRecord.primarySuffixField = results.getString(8);
          cachedRecord.primaryDisplayType = results.getString(9);
          cachedRecord.secondaryField = results.getString(10);
          cachedRecord.secondaryPrefixField = results.getString(11);
          cachedRecord.secondarySuffixField = results.getString(12);
          cachedRecord.secondaryDisplayType = results.getString(13);
          cachedRecord.tertiaryField = results.getString(14);
          cachedRecord.tertiaryPrefixField = results.getString(15);
          cachedRecord.tertiarySuffixField = results.getString(16);
          cachedRecord.tertiaryDisplayType = results.getString(17);
          resultSet.add(cachedRecord);
        }
        results.close();
      }
    }
    catch (SQLException e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("SQLException in getRecents " + e.toString());
    }
    catch (Exception e)
    {
      if (logger.isLoggable(Level.WARNING))
        logger.warning("Exception in getRecents " + e.toString());
    }
    finally
    {
      if (_dbLock.getReadHoldCount() > 0)
        _dbReadLock.unlock();
      
      if (monitor != null)
        monitor.addObservation();
    }

    return resultSet;
  }


  /**
   * This method is used to update the favourite cache where lower is the 
   * object which was moved to a higher slot and higher is the object where
   * it has been moved.
   * 
   * @param lower
   * @param higher
   */
  public void moveFavouriteObjects(ObjectDescrip lower,
                                   ObjectDescrip higher)
  {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
    {
      MonitorFactory factory = MonitorFactory.getInstance();
      monitor = factory.getMonitor("OfflineCache.moveFavouriteObjects", "", Level.INFO, "OfflineCache.moveFavouriteObjects");
      monitor.start();
    }

    long lastAccessedLower = lower.lastAccessed;
    long lastAccessedHigher = higher.lastAccessed;
    // lower object hasn't been accessed for more than 50 days from now and was last accessed more than 10 days before higher.
    if (((_getTimeStamp() - lastAccessedLower) / (1000 * 60 * 60 * 24) >
        50L) &&
        ((lastAccessedHigher - lastAccessedLower) / (1000 * 60 * 60 * 24) >
         10L))
    {
      // This list is fetched with no type filter and is then used only to walk scores upward from
      // the minimum.
      List<ObjectDescrip> list = getFavorites(null); // descending order of scores
      ObjectDescrip minObject =
        list.stream().min(Comparator.comparingDouble(ObjectDescrip::getScore)).get();

      // The reshuffle runs only when lower is currently the lowest-scored favorite. Otherwise,
      // lower gets neither the 15-day bump nor the score swap.
      if (minObject.primaryKey.equalsIgnoreCase(lower.primaryKey))
      {

        boolean flag = false;

        // Each pass removes the current minimum and takes the next lowest. The walk stops either
        // on reaching higher or on finding a score below higher's score.
        while (!minObject.primaryKey.equalsIgnoreCase(higher.primaryKey))
        {
          list.remove(minObject);
          minObject =
              list.stream().min(Comparator.comparingDouble(ObjectDescrip::getScore)).get();
          // Scores here come from a fresh getFavorites call, but higher.score comes from the
          // caller's copy. The two may have been computed differently.
          if (minObject.score < higher.score)
          {
            flag = true;
            break;
          }
        }

        if (flag)
        {
          // The write lock keeps the three updates together against readers that use the same
          // lock.
          _dbWriteLock.lock();
          try
          {
            Connection connection = _getDBConnection();

            try (PreparedStatement stmt =
              connection.prepareStatement("UPDATE object_access\n" + "SET count = ?,\n" +
                                          "last_accessed = ?\n" +
                                          "WHERE obj_type = ? AND pri_key = ?"))
            {
              // write higher's values to lower's record

              stmt.setInt(1, higher.count);
              stmt.setLong(2, higher.lastAccessed);
              stmt.setString(3, lower.objectType);
              stmt.setString(4, lower.primaryKey);
              stmt.executeUpdate();

              // write minObject's values to higher's record

              stmt.setInt(1, minObject.count);
              stmt.setLong(2, minObject.lastAccessed);
              stmt.setString(3, higher.objectType);
              stmt.setString(4, higher.primaryKey);
              stmt.executeUpdate();

              // write lower's values to minObject's record

              stmt.setInt(1, lower.count);
              stmt.setLong(2, lower.lastAccessed);
              stmt.setString(3, minObject.objectType);
              stmt.setString(4, minObject.primaryKey);
              stmt.executeUpdate();
            }

            // Returning here skips the 15-day bump and the score swap below. The finally block
            // still records the monitor observation.
            return;
          }
          catch (SQLException e)
          {
            if (logger.isLoggable(Level.WARNING))
              logger.warning("SQLException in moveFavouriteObjects " +
                             e.toString());
          }
          catch (Exception e)
          {
            if (logger.isLoggable(Level.WARNING))
              logger.warning("Exception in moveFavouriteObjects " + e.toString());
          }
          finally
          {
            if (_dbWriteLock.isHeldByCurrentThread())
              _dbWriteLock.unlock();
            
            if (monitor != null)
            {
              monitor.addObservation();
              // Clearing the monitor stops the observation from being recorded a second time at
              // the end of the method. This matters when an exception falls through to the code
              // below.
              monitor = null;
            }
          }
        }
        // increase the effective last accessed of lower's record by 15 days
        lower.lastAccessed +=
            (15 * 24 * 60 * 60 * 1000L);
        interchangeScores(lower, higher);
      }
    }
    else
    {
      // When lower is neither stale nor well behind higher, only the two scores are swapped.
      interchangeScores(lower, higher);
    }

    if (monitor != null)
      monitor.addObservation();
  }


    /**
     * Swaps count and last_accessed between two rows so the rows trade places in any ordering by
     * those columns. For example, if lower has count 3 and higher has count 7, lower's row ends up
     * with 7 and higher's with 3.
     */
    public void interchangeScores(ObjectDescrip lower, ObjectDescrip higher) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.interchangeScores", "", Level.INFO,
                                                        "OfflineCache.interchangeScores");
            m.start();
        }

        // Both updates run under one write lock so no reader sees only half of the swap. Each
        // update's values come from the in-memory descriptors, not the rows, so the order of the
        // two updates does not matter.
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();

        try {
            // swap count and last access time between the two objects
            try (PreparedStatement stmt =
                connection.prepareStatement("UPDATE object_access\nSET count = ?,\nlast_accessed = ?\nWHERE obj_type = ? AND pri_key = ?")) {
                stmt.setInt(1, higher.count);
                stmt.setLong(2, higher.lastAccessed);
                stmt.setString(3, lower.objectType);
                stmt.setString(4, lower.primaryKey);

                stmt.executeUpdate();

                stmt.setInt(1, lower.count);
                stmt.setLong(2, lower.lastAccessed);
                stmt.setString(3, higher.objectType);
                stmt.setString(4, higher.primaryKey);

                stmt.executeUpdate();
            }
        } catch (SQLException ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("SQLException in interchangeScores " + ex.toString());
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in interchangeScores " + ex.toString());
            }
        } finally {
            // The lock is released only if this thread holds it. This keeps the finally block from
            // throwing IllegalMonitorStateException if lock() was never reached.
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            if (m != null) {
                m.addObservation();
            }
        }
    }



    public void createTablesForObjects(Map<String, Set<String>> set, AdfBCTypeDefinition adfbcTypeDef) {

        // The storage check runs before any lock is taken, and it throws rather than logging. A
        // full cache therefore stops table creation completely instead of creating only some of
        // the tables.
        if (isOverStorageLimit()) {
            throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();

        try {
            String object;
            Iterator<String> iter = set.keySet().iterator();

            while (iter.hasNext()) {
                object = iter.next();
                Set<String> objectFields = set.get(object);

                // An object with no fields gets no table and is not added to objectsWithIndices.
                if (!objectFields.isEmpty()) {
                    String appendQuery = "";

                    for (String s : objectFields) {
                        // A field with no attribute in adfbcTypeDef is left out of the table.
                        // Integer and boolean map to INTEGER, date and datetime map to DATETIME,
                        // and every other type maps to VARCHAR(100).
                        if (adfbcTypeDef.getAttribute(s) != null) {
                            if ("integer".equalsIgnoreCase(adfbcTypeDef.getAttribute(s).getType())) {
                                appendQuery = appendQuery + s + " INTEGER, \n";
                            } else if ("datetime".equalsIgnoreCase(adfbcTypeDef.getAttribute(s).getType()) ||
                                       "date".equalsIgnoreCase(adfbcTypeDef.getAttribute(s).getType())) {
                                appendQuery = appendQuery + s + " DATETIME, \n";
                            } else if ("boolean".equalsIgnoreCase(adfbcTypeDef.getAttribute(s).getType())) {
                                appendQuery = appendQuery + s + " INTEGER, \n";
                            } else {
                                appendQuery = appendQuery + s + " VARCHAR(100), \n";
                            }
                        }
                    }
                    // a table name cannot be a bind parameter, so it is part of the statement text
                    try (PreparedStatement stmt =
                        connection.prepareStatement("CREATE TABLE IF NOT EXISTS " + object + "_indices (\npri_key VARCHAR( 100 ) NOT NULL, \n" +
                                                    appendQuery + "CONSTRAINT p_key PRIMARY KEY (pri_key)\n);")) {
                        stmt.executeUpdate();
                    }
                    // The name is added even when the table already existed, because of IF NOT
                    // EXISTS. Calling this again for the same object adds the same name again. If
                    // one CREATE fails, the remaining objects in the map are not processed.
                    objectsWithIndices.add(object + "_indices");
                }
            }

        } catch (SQLException ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("SQLException in createTablesForObjects " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to createTablesForObjects");
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in createTablesForObjects " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to createTablesForObjects");
            }
        } finally {
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            // The stored size is refreshed even after a failure, because a failure may come after
            // some tables were already created.
            updateDBSize();
        }
    }


    private boolean isCacheMemoryWarning() {
        // The limit and the size are both in MB. For example, a 50 MB limit gives a 45 MB
        // threshold. The check uses strictly greater than, so a size of exactly 45.00 MB does not
        // warn.
        double threshold = oracle.apps.mobile.util.Utility.offlineStorageLimit() * 0.90;

        // getDBSize is in bytes here, so dividing by 1024 * 1024 gives MB. For example, 52428800
        // bytes is 50.0 MB.
        double dbSize = (double)DBConnectionFactory.getDBSize() / (1024 * 1024);
        String usage = String.format("%-3.2f MB", dbSize);

        boolean retVal = dbSize > threshold;
        if (retVal && logger.isLoggable(Level.FINE)) {
            logger.fine("XXXX Offline DB Size over 90% limit: " + usage);
        }

        return retVal;
    }


    private boolean isOverStorageLimit() {
        // The same MB conversion is used as in isCacheMemoryWarning. The cache counts as over the
        // limit only when the size is strictly greater than the limit.
        double dbSize = (double)DBConnectionFactory.getDBSize() / (1024 * 1024);

        boolean retVal = dbSize > oracle.apps.mobile.util.Utility.offlineStorageLimit();
        if (retVal && logger.isLoggable(Level.INFO)) {
            logger.info("XXXX Offline DB Size over limit: " + dbSize);
        }

        return retVal;
    }


    public void addLOV(LOVDescrip lovDescrip) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addLOV", "", Level.INFO, "OfflineCache.addLOV");
            m.start();
        }

        Connection connection = _getDBConnection();
        try {
            _dbWriteLock.lock();

            // If the existence check fails, foundURL stays false, and an INSERT is attempted
            // instead of an UPDATE.
            boolean foundURL = false;
            try (PreparedStatement stmt = connection.prepareStatement("SELECT url_id\n  FROM list_of_values\n WHERE url_id = ?")) {
                stmt.setInt(1, lovDescrip.getUrlId());
                ResultSet results = stmt.executeQuery();
                if (results.next()) {
                    foundURL = true;
                }
                results.close();
            } catch (Exception ex) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Exception in addLOV while trying to check if the url already exists " +
                                   lovDescrip.toString());
                }
                oracle.apps.mobile.util.Utility.debugTrace(ex.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
            }
            // The payload is pruned before dataAsString is written, so the stored data is the
            // pruned form.
            prunePayload(lovDescrip.data);
            if (!foundURL) {
                try (PreparedStatement stmt =
                    connection.prepareStatement("INSERT INTO list_of_values\n  ( url_id, timestamp, data)\n  VALUES ( ?, ?, ? )")) {
                    stmt.setInt(1, lovDescrip.getUrlId());
                    stmt.setLong(2, _getTimeStamp());
                    stmt.setString(3, lovDescrip.dataAsString());
                    stmt.executeUpdate();
                }
            } else {
                try (PreparedStatement stmt =
                    connection.prepareStatement("UPDATE list_of_values\n  SET timestamp = ?, data = ?\n  WHERE url_id = ?")) {
                    stmt.setLong(1, _getTimeStamp());
                    stmt.setString(2, lovDescrip.dataAsString());
                    stmt.setInt(3, lovDescrip.getUrlId());
                    stmt.executeUpdate();
                }
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in addLOV " + lovDescrip.toString());
            }
            oracle.apps.mobile.util.Utility.debugTrace(ex.getMessage(), oracle.apps.mobile.util.Utility.TRACE.OFF);
        } finally {
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            updateDBSize();

            if (m != null) {
                m.addObservation();
            }
        }
    }



    public LOVDescrip getLOV(int urlId) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getLOV", "", Level.INFO, "OfflineCache.getLOV");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbReadLock.lock();

        try {
            // When no row matches urlId, an empty descriptor is returned rather than null. Callers
            // cannot tell a miss from this return value alone.
            LOVDescrip cachedLOVDescrip = new LOVDescrip();

            try (PreparedStatement stmt = connection.prepareStatement("SELECT data\n  FROM list_of_values\n WHERE url_id = ?")) {
                stmt.setInt(1, urlId);
                ResultSet results = stmt.executeQuery();
                if (results.next()) {
                    cachedLOVDescrip.dataFromString(results.getString(1));
                }
                results.close();
            }
            return cachedLOVDescrip;
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in getLOV " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to get LOV");
            }
            // Unlike the add methods, which log and carry on, read failures are rethrown as
            // CacheException.
            throw new CacheException("Get lov failed", ex);
        } finally {
            // getReadHoldCount counts only this thread's read holds, so a read lock taken by
            // another thread is never released here.
            if (_dbLock.getReadHoldCount() > 0) {
                _dbReadLock.unlock();
            }

            if (m != null) {
                m.addObservation();
            }
        }
    }


    public void addManyToManyRelation(ManyToManyRelDescrip manyToManyRelDescrip) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
MonitorFactory.getInstance().getMonitor("OfflineCache.addManyToManyRelation", "", Level.INFO, "OfflineCache.addManyToManyRelation");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();

        try {
            // This always inserts, with no existence check like the one in addLOV. A second call
            // for the same urlId adds another row, or fails on a key constraint if the table has
            // one.
            try (PreparedStatement stmt =
                connection.prepareStatement("INSERT INTO many_to_many_rel\n  ( url_id, timestamp, data)\n  VALUES ( ?, ?, ? )")) {
                stmt.setInt(1, manyToManyRelDescrip.getUrlId());
                stmt.setLong(2, _getTimeStamp());
                stmt.setString(3, manyToManyRelDescrip.dataAsString());
                stmt.executeUpdate();
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in addManyToManyRelation " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to add many to many relation");
            }
        } finally {
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            updateDBSize();

            if (m != null) {
                m.addObservation();
            }
        }
    }



    public ManyToManyRelDescrip getManyToManyRelation(int urlId) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
MonitorFactory.getInstance().getMonitor("OfflineCache.getManyToManyRelation", "", Level.INFO, "OfflineCache.getManyToManyRelation");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbReadLock.lock();

        try {
            ManyToManyRelDescrip cachedManyToManyRelDescrip = new ManyToManyRelDescrip();

            try (PreparedStatement stmt = connection.prepareStatement("SELECT data\n  FROM many_to_many_rel\n WHERE url_id = ?")) {
                stmt.setInt(1, urlId);
                ResultSet results = stmt.executeQuery();
                if (results.next()) {
                    cachedManyToManyRelDescrip.dataFromString(results.getString(1));
                }
                results.close();
            }
            return cachedManyToManyRelDescrip;
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in getManyToManyRelation " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to get many-to-many relation");
            }
            throw new CacheException("Get many-to-many relation failed", ex);
        } finally {
            if (_dbLock.getReadHoldCount() > 0) {
                _dbReadLock.unlock();
            }

            if (m != null) {
                m.addObservation();
            }
        }
    }


    /**
     * Normalize the URL
     * @param url URL from the operation
     * @return normalized URL
     */
    private String normalizeURL(String url) {
        // remove host, port
        if (url != null && url.startsWith("http")) {
            try {
                int indexOfThirdSlash = url.indexOf("/", url.indexOf("/", url.indexOf("/", 0) + 1) + 1);
                url = url.substring(indexOfThirdSlash + 1);

            } catch (Exception ex) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Exception in normalizeURL " + ex.toString());
                }
            }
        }

        return url;
    }



    public void addAttachment(AttachmentDescrip attachmentDescrip) {
        addAttachment(attachmentDescrip, false);
    }


    /**
     * Add or update attachment entry in the cache.
     * @param attachmentDescrip attachment descriptor
     * @param appendTimeStampToFilePath should timestamp be appended to file path
     */
    public void addAttachment(AttachmentDescrip attachmentDescrip, boolean appendTimeStampToFilePath) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addAttachment", "", Level.INFO, "OfflineCache.addAttachment");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();

        try {
            PreparedStatement stmt = null;

            // getAttachment takes the read lock while this thread already holds the write lock. A
            // ReentrantReadWriteLock lets the holder of the write lock also acquire the read lock.
            // A non-null documentId is what marks an existing entry.
            AttachmentDescrip existingAttachmentDescrip = getAttachment(attachmentDescrip.getUrlId());
            boolean attachmentExists = false;
            if (existingAttachmentDescrip.getDocumentId() != null) {
                attachmentExists = true;
            }

            if (attachmentExists) {
                if (appendTimeStampToFilePath) {
                    // The same timeStamp value goes into both the column and the file path query.
                    // Any earlier query string is removed first, so repeated updates do not stack
                    // "?timestamp=" suffixes.
                    stmt =
connection.prepareStatement("UPDATE attachment\n  SET timestamp = ?,\n  file_path = ?  WHERE url_id = ?");
                    long timeStamp = _getTimeStamp();
                    stmt.setLong(1, timeStamp);
                    stmt.setString(2, UrlUtil.removeQueryString(attachmentDescrip.getFilePath()) + "?timestamp=" + timeStamp);
                    stmt.setInt(3, attachmentDescrip.getUrlId());

                } else {
                    // An update changes only the timestamp. The document_id and file_path stored
                    // with the first insert are kept.
                    stmt = connection.prepareStatement("UPDATE attachment\n  SET timestamp = ?\n  WHERE url_id = ?");
                    stmt.setLong(1, _getTimeStamp());
                    stmt.setInt(2, attachmentDescrip.getUrlId());
                }
            } else {
                stmt =
connection.prepareStatement("INSERT INTO attachment\n  ( url_id, timestamp, document_id, file_path)\n  VALUES ( ?, ?, ?, ?)");
                stmt.setInt(1, attachmentDescrip.getUrlId());
                stmt.setLong(2, _getTimeStamp());
                stmt.setString(3, attachmentDescrip.getDocumentId());
                stmt.setString(4, attachmentDescrip.getFilePath());
            }
            stmt.executeUpdate();
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in addAttachment " + ex.toString());
            }
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("XXX: unable to store attachments in the db");
            }
        } finally {
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            if (m != null) {
                m.addObservation();
            }
        }
    }



    public void deleteAllDocuments() {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
MonitorFactory.getInstance().getMonitor("OfflineCache.deleteAllDocuments", "", Level.INFO, "OfflineCache.deleteAllDocuments");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();

        try {
            try (PreparedStatement stmt = connection.prepareStatement("DELETE FROM document")) {
                stmt.executeUpdate();
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception in deleteAllDocuments " + ex.toString());
            }
            // This method rethrows instead of swallowing the error, so callers learn that the
            // documents may still be stored.
            throw new CacheException("Unable to delete documents stored");

        } finally {
            if (_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();
            }

            if (m != null) {
                m.addObservation();
            }
        }
    }


    /* *************************************
     * Attachment table related methods 
     * *************************************/
    public AttachmentDescrip getAttachment(int urlId)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.getAttachment", "", 
                                                          Level.INFO, "OfflineCache.getAttachment");
            mon.start();
        }
        AttachmentDescrip attachmentDescrip = new AttachmentDescrip();
        Connection conn = _getDBConnection();
        _dbReadLock.lock();
        try
        {
            try (PreparedStatement attachmentPreparedStatement = 
                 conn.prepareStatement("SELECT file_path, document_id, timestamp\n" + 
                                       " FROM attachment\n" + 
                                       " WHERE url_id = ?"))
            {
                attachmentPreparedStatement.setInt(1, urlId);
                ResultSet rs = attachmentPreparedStatement.executeQuery();
                if (rs.next())
                {
                    attachmentDescrip.setFilePath(rs.getString(1));
                    attachmentDescrip.setDocumentId(rs.getString(2));
                    attachmentDescrip.setTimestamp(rs.getLong(3));
                }

                rs.close();
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getAttachment " + e.toString());
            throw new CacheException("Unable to read attachments stored");
        }
        finally
        {
            if( _dbLock.getReadHoldCount() > 0 ) {
                _dbReadLock.unlock();
            }
            if (mon!=null)
                mon.addObservation();
        }
        return attachmentDescrip;
    }


    public String getAttachmentFileURL(String documentId)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.getAttachmentFileURL", "", 
                                                          Level.INFO, "OfflineCache.getAttachmentFileURL");
            mon.start();
        }
        String filePath = "";
        Connection conn = _getDBConnection();
        _dbReadLock.lock();
        try
        {
            try (PreparedStatement attachmentPreparedStatement = 
                 conn.prepareStatement("SELECT file_path\n" + 
                                       " FROM attachment\n" + 
                                       " WHERE document_id = ?"))
            {
                attachmentPreparedStatement.setString(1, documentId);
                ResultSet rs = attachmentPreparedStatement.executeQuery();
                if (rs.next())
                    filePath = rs.getString(1);

                rs.close();
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getAttachmentFileURL " + e.toString());
            throw new CacheException("Unable to read attachments stored");
        }
        finally
        {
            if( _dbLock.getReadHoldCount() > 0 ) 
                _dbReadLock.unlock();
            if (mon!=null)
                mon.addObservation();
        }
        return filePath;
    }


    /* *************************************
     * Document table related methods
     * *************************************/
    public void addDocument(DocumentDescrip documentDescrip)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.addDocument", "", 
                                                          Level.INFO, "OfflineCache.addDocument");
            mon.start();
        }
        Connection conn = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            try (PreparedStatement docPreparedStatement = 
                 conn.prepareStatement("INSERT INTO document\n" + 
                                       "  ( timestamp, document_name, file_path)\n" + 
                                       "  VALUES ( ?, ?, ?)"))
            {
                docPreparedStatement.setLong(1, _getTimeStamp());
                docPreparedStatement.setString(2, 
                                               documentDescrip.getDocumentName());
                docPreparedStatement.setString(3, 
                                               documentDescrip.getFilePath());

                docPreparedStatement.executeUpdate();
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in addDocument " + e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning("XXX: unable to store documents in the db");
        }
        finally
        {
            if( _dbWriteLock.isHeldByCurrentThread() ) {
                _dbWriteLock.unlock();
            }
            if (mon!=null)
                mon.addObservation();
        }
    }


    public List<DocumentDescrip> getDocument(String documentName, 
                                             String operator)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.addDocument", "", 
                                                          Level.INFO, "OfflineCache.addDocument");
            mon.start();
        }
        List<DocumentDescrip> documentDescrips = 
            new ArrayList<DocumentDescrip>();
        Connection conn = _getDBConnection();
        _dbReadLock.lock();
        try
        {
            String docQuery = 
                "SELECT file_path, document_id, timestamp, document_name FROM document WHERE ";
            docQuery = 
                    docQuery + _calculateQueryOnColumn("document_name", null, 
                                                       operator, documentName);

            try (PreparedStatement docPreparedStatement = 
                 conn.prepareStatement(docQuery))
            {
                ResultSet rs = docPreparedStatement.executeQuery();
                while (rs.next())
                {
                    DocumentDescrip documentDescrip = new DocumentDescrip();
                    documentDescrip.setFilePath(rs.getString(1));
                    documentDescrip.setDocumentId(rs.getInt(2));
                    documentDescrip.setTimestamp(rs.getLong(3));
                    documentDescrip.setDocumentName(rs.getString(4));
                    documentDescrips.add(documentDescrip);
                }
                rs.close();
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getDocument " + e.toString());
            throw new CacheException("Unable to read document stored");
        }
        finally
        {
            if( _dbLock.getReadHoldCount() > 0 ) 
                _dbReadLock.unlock();
            if (mon!=null)
                mon.addObservation();
        }
        return documentDescrips;
    }


    private void _addDeletedRecords(ObjectDescrip objectDescrip, 
                                    Connection conn)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache._addDeletedRecords", "", 
                                                          Level.INFO, "OfflineCache._addDeletedRecords");
            mon.start();
        }
        try
        {
            try (PreparedStatement recordPreparedStatement = 
                 conn.prepareStatement("INSERT INTO deleted_records (obj_type, pri_key, timestamp) VALUES (?, ?, ?)"))
            {
                recordPreparedStatement.setString(1, 
                                                  objectDescrip.getObjectType());
                recordPreparedStatement.setString(2, 
                                                  objectDescrip.getPrimaryKey());
                recordPreparedStatement.setLong(3, _getTimeStamp());
                recordPreparedStatement.executeUpdate();
            }
        }
        catch (SQLException se)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in _addDeletedRecords " + se.toString());
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in _addDeletedRecords " + e.toString());
        }
        finally
        {
            if (mon!=null)
                mon.addObservation();
        }
    }


    public void deleteObject(ObjectDescrip objectDescrip)
    {
        this.deleteObject(objectDescrip, false);
    }


    public void deleteObject(ObjectDescrip objectDescrip, 
                             boolean isRemoteDeleted)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.deleteObject", "", 
                                                          Level.INFO, "OfflineCache.deleteObject");
            mon.start();
        }
        Connection conn = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            conn.setAutoCommit(false);
            _deleteObject(objectDescrip, conn);
            if (isRemoteDeleted)
                _addDeletedRecords(objectDescrip, conn);
            conn.commit();
        }
        catch (SQLException se)
        {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("SQLException in deleteObject " + 
                        se.toString());
            }
        }
        finally
        {
            try {        
                conn.setAutoCommit(true);
            }
            catch (SQLException se)
            {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Exception while setting auto commit to true in deleteObject");
                }
            }
            if( _dbWriteLock.isHeldByCurrentThread() ) {
                _dbWriteLock.unlock();
            }
            if (mon!=null)
                mon.addObservation();
        }
    }


    private void _deleteObject(ObjectDescrip objectDescrip, Connection conn)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache._deleteObject", "", 
                                                          Level.FINE, "OfflineCache._deleteObject");
            mon.start();
        }
        try
        {
            conn.setAutoCommit(false);
            try (PreparedStatement objectPreparedStatement = 
                 conn.prepareStatement("DELETE FROM object\n" + 
                                       " WHERE obj_type = ? AND pri_key = ?"))
            {
                objectPreparedStatement.setString(1, 
                                                  objectDescrip.getObjectType());
                objectPreparedStatement.setString(2, 
                                                  objectDescrip.getPrimaryKey());
                objectPreparedStatement.executeUpdate();
            }
            try (PreparedStatement recordPreparedStatement = 
                 conn.prepareStatement("DELETE FROM record\n" + 
                                       " WHERE obj_type = ? AND pri_key = ?"))
            {
                recordPreparedStatement.setString(1, 
                                                  objectDescrip.getObjectType());
                recordPreparedStatement.setString(2, 
                                                  objectDescrip.getPrimaryKey());
                recordPreparedStatement.executeUpdate();
            }

            try
            {
                String indexTable = getTableName(objectDescrip);
                try (PreparedStatement indexPreparedStatement = 
                     conn.prepareStatement("DELETE FROM " + indexTable + 
                                           "\n WHERE pri_key = ?"))
                {
                    indexPreparedStatement.setString(1, 
                                                     objectDescrip.getPrimaryKey());
                    indexPreparedStatement.executeUpdate();
                }
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception in deleteObject " + 
                                   e.toString());
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("XXX: Unable to find or delete from : " + 
                                   objectDescrip.getObjectType() + "_indices table");
            }

            try
            {
                try (PreparedStatement displayObjectPreparedStatement = 
                     conn.prepareStatement("DELETE FROM display_object\n" + 
                                           " WHERE pri_key = ?"))
                {
                    displayObjectPreparedStatement.setString(1, 
                                                             objectDescrip.getPrimaryKey());
                    displayObjectPreparedStatement.executeUpdate();
                }
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception in deleteObject " + 
                                   e.toString());
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("XXX: Unable to find or delete from : " + 
                                   "display_object table");
            }
            try
            {
                try (PreparedStatement locationsPreparedStatement = 
                     conn.prepareStatement("DELETE FROM locations\n" + 
                                           " WHERE pri_key = ?"))
                {
                    locationsPreparedStatement.setString(1, 
                                                         objectDescrip.getPrimaryKey());
                    locationsPreparedStatement.executeUpdate();
                }
            }
            catch (Exception e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception in deleteObject " + 
                                   e.toString());
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("XXX: Unable to find or delete from : " + 
                                   "locations table");
            }
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in deleteObject " + e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning("XXX: Unable to delete object from cache");
        }
        finally
        {
            try
            {        
                conn.commit();
            }
            catch (SQLException e)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception comitting in deleteObject " + 
                                   e.toString());        
            }
            try
            {        
                conn.setAutoCommit(true);
            }
            catch (SQLException se)
            {
                if (logger.isLoggable(Level.WARNING))
                    logger.warning("Exception while setting auto commit to trun in deleteObject");
            }
            if (mon!=null)
                mon.addObservation();
        }
    }



    /* *************************************
     * Preferences table related methods 
     * *************************************/
    public void addPreference(String key, String value)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.addPreference", "", 
                                                          Level.INFO, "OfflineCache.addPreference");
            mon.start();
        }
        Connection conn = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            try (PreparedStatement resultsPreparedStatement = 
                 conn.prepareStatement("SELECT value FROM preferences\n" + 
                                       "  WHERE key=?"))
            {
                resultsPreparedStatement.setQueryTimeout(30);
                resultsPreparedStatement.setString(1, key);
                ResultSet results = resultsPreparedStatement.executeQuery();
                if (results.first()) // key exists - update the row
                {
                    try (PreparedStatement updatePreparedStatement = 
                         conn.prepareStatement("UPDATE preferences\n" + 
                                               " SET value = ?\n" + 
                                               "  WHERE key = ?"))
                    {
                        updatePreparedStatement.setQueryTimeout(30);
                        updatePreparedStatement.setString(1, value);
                        updatePreparedStatement.setString(2, key);
                        updatePreparedStatement.executeUpdate();
                    }
                }
                else
                {
                    // insert new pref
                    try (PreparedStatement insertPreparedStatement = 
                         conn.prepareStatement("INSERT INTO preferences\n" + 
                                               "  ( key, value )\n" + 
                                               "  VALUES ( ?, ? )"))
                    {
                        insertPreparedStatement.setQueryTimeout(30);
                        insertPreparedStatement.setString(1, key);
                        insertPreparedStatement.setString(2, value);
                        insertPreparedStatement.executeUpdate();
                    }
                }
            }
        }
        catch (SQLException se)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in addPreference " + 
                               se.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Error establishing connection to database");
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in addPreference " + e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning(e.getStackTrace().toString());
        }
        finally
        {
            if( _dbWriteLock.isHeldByCurrentThread() ) 
                _dbWriteLock.unlock();
            if (mon!=null)
                mon.addObservation();
        }
    }


    public String getPreference(String key)
    {
        Monitor mon = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            mon = MonitorFactory.getInstance().getMonitor("OfflineCache.getPreference", "", 
                                                          Level.INFO, "OfflineCache.getPreference");
            mon.start();
        }
        Connection conn = _getDBConnection();
        _dbReadLock.lock();
        String str = null;
        try
        {
            try (PreparedStatement pst = 
                 conn.prepareStatement("SELECT value\n" + 
                                       "  FROM preferences\n" + 
                                       " WHERE key = ?"))
            {
                pst.setString(1, key);
                ResultSet rs = pst.executeQuery();
                if (rs.next())
                    str = rs.getString(1);
            }

            return str;
        }
        catch (SQLException se)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in getPreference " + 
                               se.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Error establishing connection to database");
        }
        catch (Exception e)
        {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getPreference " + e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning(e.getStackTrace().toString());

        }
        finally
        {
            if( _dbLock.getReadHoldCount() > 0 ) 
                _dbReadLock.unlock();
            if (mon!=null)
                mon.addObservation();
        }
        return str;
    }


    private void updateDBSize()
    {
    }


    private void _addToPendingTransactionQ(Connection connection,
                                           PendingTransactionQDescrip ptqDescrip) {    
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        // The monitor is created and started only when FINE performance logging is enabled. The
        // finally block records an observation only if it was started.
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache._addToPendingTransactionQ", "", Level.FINE,
                                         "OfflineCache._addToPendingTransactionQ");
            m.start();
        }
        try {
            
            try(PreparedStatement stmt =
                connection.prepareStatement("INSERT INTO pending_transaction_q\n" +
                                            "  ( obj_id, modified_data, type, timestamp, obj_type, pri_key, transaction_status, shaped_type_name, local_data )\n" +
                                            "  VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )")) {
                
                stmt.setInt(1, ptqDescrip.objId);
                stmt.setString(2, ptqDescrip.modifiedPayloadAsString());
                stmt.setString(3, ptqDescrip.type);
                // The timestamp comes from _getTimeStamp at insert time, not from the descriptor.
                stmt.setLong(4, _getTimeStamp());
                stmt.setString(5, ptqDescrip.objectType);
                stmt.setString(6, ptqDescrip.primaryKey);
                
                String transactionStatus = ptqDescrip.transactionStatus;
                // A null or empty status is stored as "pending".
                if( transactionStatus == null || transactionStatus.length() == 0 ) {
                    transactionStatus = "pending";
                }
                stmt.setString(7, transactionStatus);
                // A typeName containing a comma is refused before the insert. The SQLException is
                // caught below and only logged, so no row is written.
                if( ptqDescrip.typeName != null && ptqDescrip.typeName.contains(",")) {
                    throw new SQLException("Incorrect alias set");
                }
                stmt.setString(8, ptqDescrip.typeName);
                stmt.setString(9, ptqDescrip.localPayloadAsString());
                
                stmt.executeUpdate();
            }
        } catch (SQLException sqle) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in adding to pending transaction q " + sqle.toString());
            if (logger.isLoggable(Level.WARNING))        
                logger.warning("Error establishing connection to database");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in adding to pending transaction q " + e.toString());
            if (logger.isLoggable(Level.WARNING))        
                logger.warning(e.getStackTrace().toString());
        } finally {
            if (m != null) {
                m.addObservation();
            }
        }
    }


    private void _deleteFromPendingTransactionQ(Connection connection, int deleteIdentifier, boolean deleteObject) { 
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingTransactionQ", "", Level.FINE,
                                         "OfflineCache._deleteFromPendingTransactionQ");
            m.start();
        }
        try {
            
            PreparedStatement stmt = null;
            // With deleteObject true, every queue row for that object id is removed. With false,
            // deleteIdentifier is treated as a seq_no and at most one entry is removed.
            if(deleteObject) {
            stmt = 
                        connection.prepareStatement("DELETE FROM pending_transaction_q\n" +
                                                    "  WHERE obj_id = ?");
            stmt.setInt(1, deleteIdentifier);
            } else {
            stmt =
                connection.prepareStatement("DELETE FROM pending_transaction_q\n" +
                                            "  WHERE seq_no = ?");
            stmt.setInt(1, deleteIdentifier);
            }
            // The delete is limited to 30 seconds, and any failure is only logged.
            stmt.setQueryTimeout(30);
            stmt.executeUpdate();

        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception while trying to delete from pending transaction q"); 
        } finally {
            if ( m != null ) {
                m.addObservation();
            }
        }
    }


    public List<PendingTransactionQDescrip> getPendingTransactionQForObjects(List<ObjectDescrip> objectDescrips) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        // Public entry points are monitored at INFO, and the private helpers they call are
        // monitored at FINE.
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache.getPendingTransactionQForObjects", "", Level.INFO,
                                         "OfflineCache.getPendingTransactionQForObjects");
            m.start();
        }
        Connection connection = _getDBConnection();
        // The connection is fetched before the read lock is taken, so a failure in
        // _getDBConnection leaves no lock held.
        _dbReadLock.lock();
        try {
            return _getPendingTransactionQForObjects(objectDescrips, connection);
        } finally {
            // getReadHoldCount counts only the current thread's holds, so this unlocks only when
            // this thread actually holds a read lock.
            if( _dbLock.getReadHoldCount() > 0 ) {
                _dbReadLock.unlock();
            }
            if ( m != null ) {
                m.addObservation();
            }
        }
    }


    private List<PendingTransactionQDescrip> _getPendingTransactionQForObjects(List<ObjectDescrip> objectDescrips, Connection connection) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache._getPendingTransactionQForObjects", "", Level.FINE,
                                         "OfflineCache._getPendingTransactionQForObjects");
            m.start();
        }
        // Builds a comma-separated id list for the IN clause, e.g. object ids 4, 7 and 9 give
        // "4,7,9". The ids are written into the SQL text, not bound as parameters.
        StringBuilder objIds = new StringBuilder();
        boolean hasAddedObjId = false;
        for( ObjectDescrip objectDescrip : objectDescrips ) {
            if( hasAddedObjId ) {
                objIds.append(",");
            }
            objIds.append(objectDescrip.objectId);
            
            hasAddedObjId = true;
        }
        List<PendingTransactionQDescrip> ptqDescrips = new ArrayList<PendingTransactionQDescrip>();
        // An empty input list produces no ids, so no query runs and an empty list is returned.
        if( objIds.length() > 0 ) {
            try {
                
                try (PreparedStatement stmt =
                    connection.prepareStatement("SELECT modified_data, type, obj_id, obj_type, pri_key, shaped_type_name, local_data, seq_no, transaction_status\n" +
                                                "  FROM pending_transaction_q\n" +
                                                "  WHERE obj_id IN (" +
                                                objIds + ")")) {
                    
                    ResultSet results = stmt.executeQuery();
                    // Each row becomes one descriptor, with columns read by position, so the order
                    // here must match the SELECT list above.
                    while (results.next()) {
                        PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
                        ptqDescrip.modifiedPayloadFromString(results.getString(1));
                        ptqDescrip.type = results.getString(2);
                        ptqDescrip.objId = results.getInt(3);
                        ptqDescrip.objectType = results.getString(4);
                        ptqDescrip.primaryKey = results.getString(5);
                        ptqDescrip.typeName = results.getString(6);
                        ptqDescrip.localPayloadFromString(results.getString(7));
                        ptqDescrip.seqNo = results.getInt(8);
                        ptqDescrip.transactionStatus = results.getString(9);
                        ptqDescrips.add(ptqDescrip);
                    }
                }
            } catch (SQLException sqle) {
                if (logger.isLoggable(Level.WARNING))  
                    logger.warning("SQLException in getting from pending transaction q " + sqle.toString());
                logger.warning("Error establishing connection to database");
            } catch (Exception e) {
                if (logger.isLoggable(Level.WARNING))  
                    logger.warning("Exception in getting from pending transaction q " + e.toString());
                if (logger.isLoggable(Level.WARNING))  
                    logger.warning(e.getStackTrace().toString());
            } finally {
                if ( m != null ) {
                    m.addObservation();
                }
            }
        } else if ( m != null ) {
            m.addObservation();
        }
        return ptqDescrips;
    }

    
    public List<PendingTransactionQDescrip> getPendingTransactionQForObject(String objectType) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache.getPendingTransactionQForObject", "", Level.INFO,
                                         "OfflineCache.getPendingTransactionQForObject");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbReadLock.lock();
        try {
            return _getPendingTransactionQForObject(objectType, connection);
        } finally {
            if( _dbLock.getReadHoldCount() > 0 ) {
                _dbReadLock.unlock();
            }
            if ( m != null ) {
                m.addObservation();
            }
        }
    }


    private List<PendingTransactionQDescrip> _getPendingTransactionQForObject(String objectType, Connection connection) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache._getPendingTransactionQForObject", "", Level.FINE,
                                         "OfflineCache._getPendingTransactionQForObject");
            m.start();
        }
        List<PendingTransactionQDescrip> ptqDescrips = new ArrayList<PendingTransactionQDescrip>();
        try {
                
            try (PreparedStatement stmt =
                connection.prepareStatement("SELECT modified_data, type, obj_id, obj_type, pri_key, shaped_type_name, local_data, seq_no\n" +
                                            "  FROM pending_transaction_q\n" +
                                            "  WHERE obj_type = ?")) {
                
                stmt.setString(1, objectType);
                
                ResultSet results = stmt.executeQuery();
                while (results.next()) {
                    PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
                    ptqDescrip.modifiedPayloadFromString(results.getString(1));
                    ptqDescrip.type = results.getString(2);
                    ptqDescrip.objId = results.getInt(3);
                    ptqDescrip.objectType = results.getString(4);
                    ptqDescrip.primaryKey = results.getString(5);
                    ptqDescrip.typeName = results.getString(6);
                    ptqDescrip.localPayloadFromString(results.getString(7));
                    ptqDescrip.seqNo = results.getInt(8);
                    ptqDescrips.add(ptqDescrip);
                }
            }
        } catch (SQLException sqle) {
            if (logger.isLoggable(Level.WARNING))  
                logger.warning("SQLException in getting from pending transaction q " + sqle.toString());
            if (logger.isLoggable(Level.WARNING))  
                logger.warning("Error establishing connection to database");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))  
                logger.warning("Exception in getting from pending transaction q " + e.toString());
            if (logger.isLoggable(Level.WARNING))  
                logger.warning(e.getStackTrace().toString());
        } finally {
            if ( m != null ) {
                m.addObservation();
            }
        }
        return ptqDescrips;
    }

    
    
    public List<PendingTransactionQDescrip> getPendingTransactionQ() {
        // Passing null applies no status filter.
        return getPendingTransactionQ(null);    
    }

    
    public List<PendingTransactionQDescrip> getPendingTransactionQ(String[] transactionStates) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache.getPendingTransactionQ", "", Level.INFO,
                                         "OfflineCache.getPendingTransactionQ");
            m.start();
        }
        Connection connection = _getDBConnection();
        List<PendingTransactionQDescrip> ptqDescrips = new ArrayList<PendingTransactionQDescrip>();
        // The inner join keeps only queue rows that match a display_object, either by pri_key plus
        // obj_type or by obj_id. Rows with no match are dropped, and a row matching several
        // display_object rows appears once per match.
        String pendingTransactionQuery = "SELECT pending_transaction_q.modified_data, pending_transaction_q.type, pending_transaction_q.obj_id, pending_transaction_q.seq_no,\n" +
            "  pending_transaction_q.obj_type, pending_transaction_q.pri_key,  pending_transaction_q.transaction_status, pending_transaction_q.timestamp,  pending_transaction_q.shaped_type_name, pending_transaction_q.exception, pending_transaction_q.local_data,  display_object.primary_field\n" +
            "  FROM pending_transaction_q  INNER JOIN display_object\n" +
            "  ON  ((pending_transaction_q.pri_key = display_object.pri_key AND pending_transaction_q.obj_type = display_object.obj_type) OR ( pending_transaction_q.obj_id = display_object.obj_id)) \n" +
            "  WHERE pending_transaction_q.transaction_status != 'ignore_write'";
        // transaction states bound to the IN (...) placeholders
        List<String> queryParams = new ArrayList<String>();
        // A null or empty array adds no status filter. Every row except 'ignore_write' is
        // returned.
        if( transactionStates != null && transactionStates.length > 0) {

            // A single "trycount" entry is a keyword, not a status. It selects pending or failed
            // rows still below the configured retry limit. For example, a maxRetryCount of 3 keeps
            // rows whose try_count is 0, 1 or 2.
            if (transactionStates.length == 1 && "trycount".equalsIgnoreCase(transactionStates[0])) {
                // get the currently configured retry count
                ApplicationConfiguration.getInstance();
                // Unboxing throws NullPointerException if "maxRetryCount" is absent. This happens
                // before the read lock is taken and outside the try block, so it propagates to the
                // caller.
                int maxRetryCount = (Integer) ApplicationConfiguration.offlineSettings.get("maxRetryCount");
                pendingTransactionQuery +=  " AND pending_transaction_q.transaction_status IN ('pending','failed')"
                    + " AND pending_transaction_q.try_count < " + maxRetryCount;
            }
            else {
                // Adds one "?" per requested state, and each value goes into queryParams in the
                // same order. For example, {"pending","failed"} gives "IN (?,?)", with "pending"
                // bound to parameter 1 and "failed" to parameter 2.
                StringBuilder transactionStatesToQueryOn = new StringBuilder();
                boolean hasAdded = false;
                for(String transactionState : transactionStates) {
                    
                if( hasAdded ) {
                    transactionStatesToQueryOn.append(",");
                }
                transactionStatesToQueryOn.append("?");
                queryParams.add(transactionState);
                
                hasAdded = true;
            }
            pendingTransactionQuery += " AND pending_transaction_q.transaction_status IN (" + transactionStatesToQueryOn.toString() + ")";

            }

        }
        _dbReadLock.lock();
        try {
                
            try (PreparedStatement stmt = connection.prepareStatement(pendingTransactionQuery)) {
                
                // JDBC parameters are 1-based, so list index i is bound to placeholder i + 1.
                for (int i = 0; i < queryParams.size(); i++) {
                    stmt.setString(i + 1, queryParams.get(i));
                }
                ResultSet results = stmt.executeQuery();
                // Column positions here follow this query's own SELECT order, which differs from
                // the other readers: seq_no is column 4 and the join's primary_field is column 12.
                while (results.next()) {
                    PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
                    ptqDescrip.modifiedPayloadFromString(results.getString(1));
                    ptqDescrip.type = results.getString(2);
                    ptqDescrip.objId = results.getInt(3);
                    ptqDescrip.seqNo = results.getInt(4);
                    ptqDescrip.objectType = results.getString(5);
                    ptqDescrip.primaryKey = results.getString(6);
                    ptqDescrip.transactionStatus = results.getString(7);
                    ptqDescrip.timestamp = results.getLong(8);
                    ptqDescrip.typeName = results.getString(9);
                    ptqDescrip.exception = results.getString(10);
                    ptqDescrip.localPayloadFromString(results.getString(11));
                    String recordName = results.getString(12);
                    // display_object.primary_field may be null, and recordName is then set to an
                    // empty string instead of null.
                    if (recordName != null) {                       
                        ptqDescrip.recordName = recordName;
                    } else {
                         ptqDescrip.recordName = "";
                    }
                    
                    ptqDescrips.add(ptqDescrip);
                }
            }
        } catch (SQLException sqle) {
            if (logger.isLoggable(Level.WARNING))                
                logger.warning("SQLException in getting from pending transaction q " + sqle.toString());
            if (logger.isLoggable(Level.WARNING))                
                logger.warning("Error establishing connection to database");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getting from pending transaction q " + e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning(e.getStackTrace().toString());
        } finally {
            if( _dbLock.getReadHoldCount() > 0 ) {
                _dbReadLock.unlock();
            }
            if ( m != null ) {
                m.addObservation();
            }
        }
        return ptqDescrips;
    }

    
    public List<PendingNotificationQDescrip> getPendingNotificationQ(){
        // Passing null lists notifications of all object types.
        return getPendingNotificationQForObject(null);
        
    }

    
    public List<PendingNotificationQDescrip> getPendingNotificationQForObject(String objectType) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        List<PendingNotificationQDescrip> pnqDescrips = new ArrayList<PendingNotificationQDescrip>();
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache.getPendingNotificationQForObject", "", Level.INFO,
                                         "OfflineCache.getPendingNotificationQForObject");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbReadLock.lock();
        try {
            // Any exception from the helper is logged here, and the empty list created above is
            // returned.
            pnqDescrips = _getPendingNotificationQForObject(objectType, connection);
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getPendingNotificationQForObject");
        } finally {
            if( _dbLock.getReadHoldCount() > 0 ) {
                _dbReadLock.unlock();
            }
            if ( m != null ) {
                m.addObservation();
            }
        }
        return pnqDescrips;
    }


    private List<PendingNotificationQDescrip> _getPendingNotificationQForObject(String objectType,
                                                                                Connection connection) {
        // Instrumentation: Use the monitor factory to obtain the monitor.
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
 MonitorFactory.getInstance().getMonitor("OfflineCache._getPendingNotificationQForObject", "", Level.FINE,
                                         "OfflineCache._getPendingNotificationQForObject");
            m.start();
        }
        List<PendingNotificationQDescrip> pendingNotificationDescrips =
            new ArrayList<PendingNotificationQDescrip>();
        try {
            try (PreparedStatement stmt =
                    connection.prepareStatement("SELECT obj_type, pri_key, timestamp, message, seq_no\n" +
                                                "  FROM pending_notification_q" +
                                                "\n " + (objectType != null ? " WHERE obj_type = ?" : "") + 
                                                "  \nORDER BY timestamp DESC")) {
                if (objectType != null) {
                    stmt.setString(1, objectType);
                }
                ResultSet results = stmt.executeQuery();
                while (results.next()) {
                    PendingNotificationQDescrip pnqDescrip = new PendingNotificationQDescrip();
                    pnqDescrip.objectType = results.getString(1);
                    pnqDescrip.primaryKey = results.getString(2);
                    pnqDescrip.timestamp = results.getLong(3);
                    pnqDescrip.message = results.getString(4);
                    pnqDescrip.seqNo = results.getInt(5);
                    pendingNotificationDescrips.add(pnqDescrip);
                }
            }
        } catch (SQLException sqle) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("SQLException in getting from pending notification q " +
                               sqle.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Error establishing connection to database");
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception in getting from pending notification q " +
                               e.toString());
            if (logger.isLoggable(Level.WARNING))
                logger.warning(e.getStackTrace().toString());
        } finally {
            if (m != null) {
                m.addObservation();
            }
        }
        return pendingNotificationDescrips;
    }


    public void addToPendingNotificationQ(PendingNotificationQDescrip pnqDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addToPendingNotificationQ", "", Level.FINE, "OfflineCache.addToPendingNotificationQ");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            _addToPendingNotificationQ(connection, pnqDescrip);
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in addToPendingNotificationQ");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            if (m != null) m.addObservation();
        }
    }

    
    private void _addToPendingNotificationQ(Connection connection, PendingNotificationQDescrip pnqDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._addToPendingNotificationQ", "", Level.FINE, "OfflineCache._addToPendingNotificationQ");
            m.start();
        }

        try 
        {
            try (PreparedStatement stmt = connection.prepareStatement(
                "INSERT INTO pending_notification_q\n" +
                "  ( timestamp, obj_type, pri_key, message )\n" +
                "  VALUES ( ?, ?, ?, ? )"))
            {
                stmt.setLong(1, _getTimeStamp());
                stmt.setString(2, pnqDescrip.objectType);
                stmt.setString(3, pnqDescrip.primaryKey);
                stmt.setString(4, pnqDescrip.message);
                stmt.executeUpdate();
            }
        }
        catch(SQLException e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException in adding to pending notification q " + e.toString()); 
            if (logger.isLoggable(Level.WARNING)) logger.warning("Error establishing connection to database");
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in adding to pending notification q " + e.toString());
            if (logger.isLoggable(Level.WARNING)) logger.warning(e.getStackTrace().toString());
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }


    public void deleteFromPendingNotificationQ(List<Integer> notificationSeqNos)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingNotificationQ", "", Level.FINE, "OfflineCache._deleteFromPendingNotificationQ");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            _deleteFromPendingNotificationQ(connection, notificationSeqNos);
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in _deleteFromPendingNotificationQ");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            if (m != null) m.addObservation();
        }
    }

    
    private void _deleteFromPendingNotificationQ(Connection connection, List<Integer> notificationSeqNos)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingNotificationQ", "", Level.FINE, "OfflineCache._deleteFromPendingNotificationQ");
            m.start();
        }

        try
        {
            StringBuilder seqNos = new StringBuilder();
            boolean hasAddedSeqNo = false;
            if(notificationSeqNos != null)
            {
                for(int notificationSeqNo : notificationSeqNos)
                {
                    if(hasAddedSeqNo)
                    {
                        seqNos.append(",");
                    }
                    seqNos.append(notificationSeqNo);
                    hasAddedSeqNo = true;
                }

                if(seqNos.length() > 0)
                {
                    PreparedStatement stmt = 
                        connection.prepareStatement(
                            "DELETE FROM pending_notification_q\n"+
                            "  WHERE seq_no IN ("+ seqNos.toString() + ")");
                    stmt.executeUpdate();
                }
            }
            else
            {
                // no sequence numbers given: clear the whole queue
                PreparedStatement stmt = 
                    connection.prepareStatement(
                        "DELETE FROM pending_notification_q\n");    
                stmt.executeUpdate();
            }
        }
        catch(SQLException e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException in deleting from pending notification q " + e.toString()); 
            if (logger.isLoggable(Level.WARNING)) logger.warning("Error establishing connection to database");
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Exception in deleting from pending notification q " + e.toString());
            if (logger.isLoggable(Level.WARNING)) logger.warning(e.getStackTrace().toString());
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }


    private void _markObjectForDelete(Connection connection, ObjectDescrip objectDescrip)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._markObjectForDelete", "", Level.FINE, "OfflineCache._markObjectForDelete");
            m.start();
        }

        try
        {
            PreparedStatement stmt = 
                connection.prepareStatement(
                    "UPDATE object\n" +
                    "SET is_deleted = 'y'\n" +
                    " WHERE obj_type = ? AND pri_key = ?");
            stmt.setString(1, objectDescrip.objectType);
            stmt.setString(2, objectDescrip.primaryKey);
            stmt.executeUpdate();
        }
        catch(Exception e)
        {
            // failures are silently ignored
        }
        finally
        {
            updateDBSize();
            if (m != null) m.addObservation();
        }
    }


    private String constructQueryString(ObjectDescrip descrip, LinkedHashMap<String, String[]> querySet, List<String[]> columns)

    {        
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.constructQueryString", "", Level.FINE, "OfflineCache.constructQueryString");
            m.start();
        }

        String strQuery = "";
        String queryFields[] = new String[columns.size()];
        int i;
        for(i = 0;i < columns.size(); i++)
        {
            queryFields[i] = "";
        }
        List<Integer>colIndex = new ArrayList<Integer> ();
        for (String k: querySet.keySet())
        {
           for(i = 0;i < columns.size(); i++)
           {
                if(k.equalsIgnoreCase(columns.get(i)[0]))
                {
                    queryFields[i] = querySet.get(k)[1];
                    colIndex.add(i);
                    break;
                }
           }
        }
        
        boolean addConjunction = false;
        List<String> queryList = new ArrayList<String>();
        queryList.add(" ");
        int openParanthesisIndex = 0;
        boolean handlingOR = false;
        for(Integer ii: colIndex)
        {
            i = ii.intValue();
            boolean orParenthesis = false;
            if(!queryFields[i].isEmpty())
            {
                if(addConjunction)
                {
                    String conjunction = querySet.get(columns.get(i)[0])[2];
                    if("or".equalsIgnoreCase(conjunction))
                    {
                        // wrap the run of OR-ed conditions in parentheses
                        if(!handlingOR)
                        {
                            openParanthesisIndex = queryList.size()-1;
                        }
                        handlingOR = true;
                        queryList.set(openParanthesisIndex, "(" + queryList.get(openParanthesisIndex));                        
                        orParenthesis = true;
                    }
                    else 
                    {  
                        handlingOR = false;
                    }
                    queryList.add(querySet.get(columns.get(i)[0])[2] + " ");
                }
                queryList.add(_calculateQueryOnColumn(getTableName(descrip) + "." + columns.get(i)[0], columns.get(i)[1], querySet.get(columns.get(i)[0])[0], queryFields[i]));
                if(orParenthesis)
                {
                    queryList.add(")");
                }
                addConjunction = true;
            }
        }
        strQuery = "";
        for(String str : queryList)
        {
            strQuery = strQuery + " " + str;
        }     
        
        if (m != null) m.addObservation();
        return strQuery;
    }


    private static String escapeSQLString(String str)
    {
        if (str == null)
        {
            return str;
        }
        else
        {
            String strReturn;
            strReturn = str.replaceAll("'", "''");
            return strReturn;
        }
    }


    public static String getTimeFormat()
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getTimeFormat", "", Level.INFO, "OfflineCache.getTimeFormat");
            m.start();
        }

        try 
        {
            UserSettingsBean userSettings = 
                        UserSettingsBean.getInstance();
            if( (userSettings.get("DateFormat") != null) && (userSettings.get("TimeFormat") != null))
            {   
                return (String) userSettings.get("DateFormat") + " " + (String) userSettings.get("TimeFormat");
            }
            else
            {
                return "MMM d hh:mm aaa";
            }
        }
        catch(Exception e)
        {
            return "MMM d hh:mm aaa";
        }
        finally
        {
            if (m != null) m.addObservation();
        }
    }


    
    public String createObjectLocally(PendingTransactionQDescrip ptqDescrip, ObjectDescrip objectDescrip, String primaryKeyField, HashMap<String, DisplayAttribute> displayAttributes, PersistenceObject po)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.createObjectLocally", "", Level.INFO, "OfflineCache.createObjectLocally");
            m.start();
        }

        Connection connection = _getDBConnection();
        String createdPrimaryKey = "";
        _dbWriteLock.lock();
        try
        {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(objectDescrip.getObjectType());
            objectDescrip.hasCanonical = "y";
            int objectId = _addObject(objectDescrip, connection);
            objectDescrip.objectId = objectId;
            // locally created objects get a temporary key of the form ((objectId))
            objectDescrip.primaryKey = "((" + String.valueOf(objectId) + "))";
            JSONObject modifiedPayload = ptqDescrip.getModifiedPayload();
            modifiedPayload.put(primaryKeyField, objectDescrip.primaryKey);
            if("contacts".equalsIgnoreCase(objectDescrip.getObjectType()))
            {
                JSONObject localPayload = ptqDescrip.getLocalPayload();
                if(localPayload == null)
                {
                    localPayload = new JSONObject();
                }
                localPayload.put("PartyId", objectDescrip.primaryKey);
                ptqDescrip.localPayload = localPayload;
            }
            ptqDescrip.setObjId(objectId);
            ptqDescrip.primaryKey = objectDescrip.primaryKey;
            ptqDescrip.modifiedPayload = modifiedPayload;
            ptqDescrip.setObjId(objectId);
            if(ptqDescrip.getType() == null)
            {
                ptqDescrip.setType("c");
            }
            _addToPendingTransactionQ(connection, ptqDescrip);
            objectDescrip.payload = oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getLocalPayload(), modifiedPayload, def);
            _updateObject(objectDescrip, connection);
            addDisplayObject(objectDescrip, displayAttributes, connection, po, (AdfBCTypeDefinition)def);
            _addObjectIndices(objectDescrip, connection);
            _updateObjectAccess(objectDescrip, connection);
            connection.commit();
            createdPrimaryKey = objectDescrip.primaryKey;
            return createdPrimaryKey;
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to create object locally");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            try
            {
                if(connection != null)
                {
                    connection.setAutoCommit(true);
                }                               
            }
            catch(SQLException e)
            {
               logger.warning("SQLException trying to set auto commit back to true");
            }  
            updateDBSize();
            if (m != null) m.addObservation();
        }
        return createdPrimaryKey;
    }


    public void deleteObjectLocally(ObjectDescrip objectDescrip, String typeName)
    {
        deleteObjectLocally(objectDescrip, false, typeName);
    }

    public void deleteObjectLocally(ObjectDescrip objectDescrip, boolean ignoreWrite, String typeName)
    {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.deleteObjectLocally", "", Level.INFO, "OfflineCache.deleteObjectLocally");
            m.start();
        }

        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            ObjectDescrip dbObjectDescrip = getObject(objectDescrip, 0);
            objectDescrip.objectId = dbObjectDescrip.getObjectId();
            connection.setAutoCommit(false);
            int objectId = objectDescrip.getObjectId();
            if(objectId > 0)
            {
                _deleteFromPendingTransactionQ(connection, objectId, true);
                // objects that only exist locally are removed outright, others are marked and queued for deletion
                if(("((" + String.valueOf(objectId) + "))").equals(objectDescrip.getPrimaryKey()))
                {
                    _deleteObject(objectDescrip, connection);
                }
                else
                {
                    _markObjectForDelete(connection, objectDescrip);
                    PendingTransactionQDescrip ptqDescrip = new PendingTransactionQDescrip();
                    ptqDescrip.setType("d");
                    ptqDescrip.setObjId(objectId);
                    ptqDescrip.primaryKey = objectDescrip.primaryKey;
                    ptqDescrip.transactionStatus = PackageUtilities.selectPendingStatus(objectDescrip.objectType);
                    ptqDescrip.objectType = objectDescrip.objectType;
                    if(ignoreWrite)
                    {
                        ptqDescrip.transactionStatus = "ignore_write";
                    }
                    ptqDescrip.typeName = typeName;
                    _addToPendingTransactionQ(connection, ptqDescrip);
                }
                connection.commit();
            }
        }
        catch(Exception e)
        {
            if (logger.isLoggable(Level.WARNING)) logger.warning("Unable to delete object locally");
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
            {
                 _dbWriteLock.unlock();
            }
            try
            {
                if(connection != null)
                {
                    connection.setAutoCommit(true);
                }                               
            }
            catch(SQLException e)
            {
               if (logger.isLoggable(Level.WARNING)) logger.warning("SQLException trying to set auto commit back to true");
            }  
            updateDBSize();
            if (m != null) m.addObservation();
        }
    }


    /**
     * Update an object that was saved locally for a create or update
     * @param ptqDescrip
     * @param objectDescrip
     * @param displayAttributes
     * @param po
     */
    public void updateObjectLocally(PendingTransactionQDescrip ptqDescrip,
                                     ObjectDescrip objectDescrip, HashMap<String, DisplayAttribute> displayAttributes,
                                     PersistenceObject po) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.updateObjectLocally",
                                                        "", Level.INFO,
                                                        "OfflineCache.updateObjectLocally");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            TypeDefinition def = TypeLibrary.getInstance().getTypeDefinition(objectDescrip.getObjectType());
            // A transaction with no type is treated as an update, "u". This drives the payload
            // merge further down.
            if(ptqDescrip.getType()==null){
                ptqDescrip.setType("u");
            }
            if (objectDescrip.getTransientData() != null) {
                //save any transient data that's present for the object
                updateTransientDataForObject(objectDescrip);
            }
            // The object is re-read from the database here so that its stored id and primary key,
            // not the caller's values, are copied onto the pending transaction below.
            objectDescrip = _getObject(objectDescrip, -1, connection, false, true);
            // Auto-commit stays off from here until commit, so the queue edits and object refresh
            // are committed together. The finally block always turns auto-commit back on for the
            // shared connection.
            connection.setAutoCommit(false);
            ptqDescrip.objId = objectDescrip.getObjectId();
            ptqDescrip.primaryKey = objectDescrip.primaryKey;
            
            boolean foundFailedMatch = false;
            List<ObjectDescrip> objectDescripsToGetPtq = new ArrayList<ObjectDescrip>();
            objectDescripsToGetPtq.add(objectDescrip);
            List<PendingTransactionQDescrip> pendingTransactionsForObjectId =
            _getPendingTransactionQForObjects(objectDescripsToGetPtq, connection);
            //A failed record in the PTQ is matched before any other pending create/update.
            for(PendingTransactionQDescrip ptqDescripForObjectId: pendingTransactionsForObjectId) {
                // Only the first failed record absorbs the new change. Any later failed record for
                // the same object falls through to the else branch and has the merged attributes
                // removed from it.
                if(("failed".equalsIgnoreCase(ptqDescripForObjectId.getTransactionStatus()) && !foundFailedMatch)) {
                    PendingTransactionQDescrip failedPtqDescrip = ptqDescripForObjectId;
                    // A failed batch record is skipped and nothing is merged into it
                    if ("b".equalsIgnoreCase(failedPtqDescrip.getType()) &&
                        ("b".equalsIgnoreCase(ptqDescrip.getType())==false ||
                         "c".equalsIgnoreCase(failedPtqDescrip.getType())==false)) {
                        continue;
                    }
                    // In mergeData the first argument's attributes take priority. The new change
                    // therefore overwrites matching attributes in the failed record, and the
                    // failed record's other attributes are kept.
                    failedPtqDescrip.modifiedPayload = 
                            oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getModifiedPayload(), 
                            failedPtqDescrip.getModifiedPayload(),
                            def);
                    failedPtqDescrip.localPayload = 
                            oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getLocalPayload(), 
                            failedPtqDescrip.getLocalPayload(),
                            def);
                    _updatePendingTransaction(failedPtqDescrip, connection);
                    foundFailedMatch = true;
                }else{
                    // If there was already a pending saved locally and there is a failed record that matches,
                    // any duplicate data in the pending saved locally is removed since it is already
                    // in the failed transaction.
                   if(foundFailedMatch) {
                       // Batch payloads have a different layout from single-object payloads, so
                       // they need the batch-specific removal. Local payloads always use the plain
                       // removal.
                       if ("b".equalsIgnoreCase(ptqDescripForObjectId.getType())==false) {
                           oracle.apps.mobile.util.Utility.removeMatchingAttributeFromExistingData(ptqDescrip.modifiedPayload, ptqDescripForObjectId.modifiedPayload, def);
                       }else{
                           oracle.apps.mobile.util.Utility.removeMatchingAttributeFromExistingBatchData(ptqDescrip.modifiedPayload, ptqDescripForObjectId.modifiedPayload, def);
                       }
                       oracle.apps.mobile.util.Utility.removeMatchingAttributeFromExistingData(ptqDescrip.localPayload, ptqDescripForObjectId.localPayload, def);
                       _updatePendingTransaction(ptqDescripForObjectId, connection);
                   }
                }
            }
            
            //For an update, first merge all local saved pending data in order,
            //then the new data is merged in to the existing payload as well
            if("u".equals(ptqDescrip.getType())){
               // The failed and following records were rewritten above, so the list is read again
               // to merge their stored payloads, not the stale in-memory copies.
               if(foundFailedMatch){
                   pendingTransactionsForObjectId =
                   _getPendingTransactionQForObjects(objectDescripsToGetPtq, connection);
               }
                // Each pending record is merged over the object in list order, so a later record's
                // attributes win over an earlier one's. Within a record, modified data wins over
                // its local data.
                for(PendingTransactionQDescrip ptqDescripForObjectId: pendingTransactionsForObjectId) {
                    JSONObject mergedPendingPayload =
                        oracle.apps.mobile.util.Utility.mergeData(ptqDescripForObjectId.getModifiedPayload(),
                                                      ptqDescripForObjectId.getLocalPayload(),
                                                      def);
                    objectDescrip.payload = oracle.apps.mobile.util.Utility.mergeData(mergedPendingPayload,
                                                                                      objectDescrip.payload,
                                                                                      def);
                }
                //We want the latest to be merged in after the obj
                objectDescrip.payload =
                        oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getModifiedPayload(),
                                                                  objectDescrip.payload,
                                                                  def);
                
                //any local data needs to overwrite anything else, most recent of local data always gets priority
                objectDescrip.payload =
                        oracle.apps.mobile.util.Utility.mergeData(ptqDescrip.getLocalPayload(),
                                                                  objectDescrip.payload,
                                                                  def);
                // The stored row, its indices, the display object and access are refreshed only
                // for updates, because only updates change objectDescrip.payload.
                _updateObject(objectDescrip, connection);
                _addObjectIndices(objectDescrip, connection);
                addDisplayObject(objectDescrip,displayAttributes, connection, po,
                                                    (AdfBCTypeDefinition)def);
                _updateObjectAccess(objectDescrip, connection);
            }

            // When a failed record absorbed the change, no new queue row is added; the failed
            // record now carries it. Otherwise the change is queued as a new entry.
            if(!foundFailedMatch){
                _addToPendingTransactionQ(connection, ptqDescrip);
            }
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to update object locally");
            }
        }finally{
            // The guard avoids an IllegalMonitorStateException in the unlock call if the lock was
            // never taken.
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
            updateDBSize();
            if(m != null)
                m.addObservation();
        }
    }

    /**
     * Mark a PendingTransaction as failed and count the try
     * @param ptqDescrip
     */
    public void markPendingTransactionAsFailed(PendingTransactionQDescrip ptqDescrip) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.markPendingTransactionAsFailed",
                                                        "", Level.INFO,
                                                        "OfflineCache.markPendingTransactionAsFailed");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            connection.setAutoCommit(false);
            // try_count grows by one on every failure. retryPendingTransaction resets it to 0.
            PreparedStatement stmt =
                connection.prepareStatement("UPDATE pending_transaction_q\n" +
                                            " SET try_count = try_count + 1,\n" +
                                            " transaction_status = ?,\n" +
                                            " exception = ?\n" +
                                            " WHERE seq_no = ?");

            stmt.setString(1, "failed");
            stmt.setString(2, ptqDescrip.getException());
            stmt.setInt(3, ptqDescrip.getSeqNo());
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to mark pending transaction as failed");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    
    /**
     * Mark a PendingTransaction as sent to the server as part of a package
     * @param ptqDescrip
     */
    public void markPackagePendingTransactionAsSent(PendingTransactionQDescrip ptqDescrip) {
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            connection.setAutoCommit(false);
            PreparedStatement stmt =
                connection.prepareStatement("UPDATE pending_transaction_q\n" +
                                            " SET transaction_status = ?\n" +
                                            " WHERE seq_no = ?");
            // "package_sent" marks a record that was sent as part of a package. It differs from
            // "failed" and "pending", so retryPendingTransaction leaves it alone.
            stmt.setString(1, "package_sent");
            stmt.setInt(2, ptqDescrip.getSeqNo());
            stmt.executeUpdate();
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to mark pending transaction as package sent");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
        }
    }


    /**
     * Delete from Pending Transaction Queue based on OjectId or SeqNo.
     * Setting deleteObject to true will delete identifiedby the ObjId
     * field in the ptqDescrip PendingTransactionQDescrip.
     * Setting deleteObject to false will delete identifiedby the SeqNo
     * on the PendingTransactionQDescrip.
     * @param ptqDescrip
     * @param deleteObject
     */
    public void deleteFromPendingTransactionQ(PendingTransactionQDescrip ptqDescrip, boolean deleteObject) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.deleteFromPendingTransactionQ",
                                                        "", Level.INFO,
                                                        "OfflineCache.deleteFromPendingTransactionQ");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            connection.setAutoCommit(false);
            // With deleteObject true, every row for the object id is targeted. With false, only
            // the row with this sequence number is targeted.
            _deleteFromPendingTransactionQ(connection,deleteObject?ptqDescrip.getObjId():ptqDescrip.getSeqNo(),deleteObject);
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to delete from pending transaction q");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    /**
     * Update transient data for an object
     * @param objDescrip
     */
    public void updateTransientDataForObject(ObjectDescrip objDescrip) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.updateTransientDataForObject",
                                                        "", Level.INFO,
                                                        "OfflineCache.updateTransientDataForObject");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            // Ids of 0 or below are treated as unknown. The row is then found by type and primary
            // key instead.
            if (objDescrip.getObjectId() > 0) {
                //if we have the objId, use it for query
                PreparedStatement stmt =
                    connection.prepareStatement("UPDATE object SET transient_data = ?\n" +
                                                "  WHERE obj_id = ?");
                // This method never touches auto-commit, so each update is committed as soon as it
                // runs.
                stmt.setObject(1, objDescrip.getTransientData());
                stmt.setInt(2, objDescrip.getObjectId());
                stmt.executeUpdate();
            } else {
                //use primary key and object type instead
                PreparedStatement stmt =
                    connection.prepareStatement("UPDATE object SET transient_data = ?\n" +
                                                "  WHERE obj_type = ? and pri_key = ?");
                stmt.setObject(1, objDescrip.getTransientData());
                stmt.setString(2, objDescrip.getObjectType());
                stmt.setString(3, objDescrip.getPrimaryKey());
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to update Transient Data For Object");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    /**
     * Update an object along with its indices, display object, access and location primary keys.
     * @param descrip
     */
    public void updateObject(ObjectDescrip descrip) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.updateObject", "", Level.INFO,
                                                        "OfflineCache.updateObject");
            m.start();
        }
        try{
        // Pruning happens before the lock is taken. A failure here is logged, and the unpruned
        // payload is still saved.
        prunePayload(descrip.payload);
        }catch(Exception e){
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception pruning payload in updateObject " + e.toString());
            }
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            connection.setAutoCommit(false);
            _updateObject(descrip, connection);
            // The local primary key is derived from the object id. The related rows that were
            // stored under it are re-keyed to the object's primary key.
            String localPrimaryKey =
                oracle.apps.mobile.util.Utility.getPrimaryKeyFromObjectId(descrip.getObjectId());
            _addObjectIndices(descrip, connection, localPrimaryKey);
            _updateDisplayObjectPrimaryKey(descrip, connection,
                                           localPrimaryKey);
            _updateObjectAccessPrimaryKey(descrip, connection, localPrimaryKey);
            _updateLocationsPrimaryKey(descrip, connection, localPrimaryKey);
            _updateObjectAccess(descrip, connection);
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to mark pending transaction as failed");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    /**
     * Get a pending transaction by its sequence number
     * @param seqNo
     * @return a PendingTransactionQDescrip object
     */
    public PendingTransactionQDescrip getPendingTransactionQ(int seqNo) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.getPendingTransactionQ", "",
                                                        Level.INFO,
                                                        "OfflineCache.getPendingTransactionQ");
            m.start();
        }
        Connection connection = _getDBConnection();
        PreparedStatement stmt;
        ResultSet results;
        PendingTransactionQDescrip ptqDescrip =
            new PendingTransactionQDescrip();
        _dbReadLock.lock();
        try {
            stmt =
 connection.prepareStatement("SELECT type, obj_id, seq_no, obj_type, pri_key, transaction_status, timestamp, exception\n" +
                             "  FROM pending_transaction_q\n" +
                             "  WHERE seq_no = ?");
            stmt.setInt(1, seqNo);
            results = stmt.executeQuery();
            // A sequence number normally matches one row. If none matches, the returned descriptor
            // keeps its default field values, so callers cannot tell a miss from an empty row.
            while (results.next()) {
                ptqDescrip.type = results.getString(1);
                ptqDescrip.objId = results.getInt(2);
                ptqDescrip.seqNo = results.getInt(3);
                ptqDescrip.objectType = results.getString(4);
                ptqDescrip.primaryKey = results.getString(5);
                ptqDescrip.transactionStatus = results.getString(6);
                ptqDescrip.timestamp = results.getLong(7);
                ptqDescrip.exception = results.getString(8);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to select pending transaction with seq no");
            }
        } finally {
            // The read lock is released only if this thread still holds it. ReentrantReadWriteLock
            // has no isHeldByCurrentThread for read locks, so the hold count is used instead.
            if (_dbLock.getReadHoldCount() > 0) {
                _dbReadLock.unlock();
            }
            if(m != null)
                m.addObservation();
        }
        return ptqDescrip;
    }

    
    /**
     * Delete from Pending Transaction Queue based on list of PTQ Items.
     * @param ptqItems
     */
    public void deleteFromPendingTransactionQ(List<PendingTransactionQItem> ptqItems) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.deleteFromPendingTransactionQ",
                                                        "", Level.INFO,
                                                        "OfflineCache.deleteFromPendingTransactionQ");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            connection.setAutoCommit(false);
            for(PendingTransactionQItem ptqItem : ptqItems) {
                // For a create that is dropped from the queue, the locally created object is
                // deleted too. For a delete, the object's delete mark is cleared so it shows
                // again.
                if("c".equalsIgnoreCase(ptqItem.getTransactionType())){
                    ObjectDescrip objectDescrip = new ObjectDescrip();
                    objectDescrip.primaryKey = ptqItem.getPrimaryKey();
                    objectDescrip.objectType = ptqItem.getObjectName();
                    _deleteObject(objectDescrip, connection);
                }else if("d".equalsIgnoreCase(ptqItem.getTransactionType())){
                    ObjectDescrip objectDescrip = new ObjectDescrip();
                    objectDescrip.primaryKey = ptqItem.getPrimaryKey();
                    objectDescrip.objectType = ptqItem.getObjectName();
                    _unmarkObjectForDelete(objectDescrip, connection);
                }   
            }
            // The queue rows are removed in the same transaction as the object changes above, so
            // both are committed together.
            _deleteFromPendingTransactionQ(ptqItems,connection);
            connection.commit();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to mark pending transaction as failed");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
            try{
                if (connection != null) {
                    //Set the autocommit back to true
                    connection.setAutoCommit(true);
                }
            }catch(SQLException e){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("SQLException trying to set auto commit back to true");
                }
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    /**
     * Delete based on list of PendingTransactionQItems
     * @param ptqItems
     * @param connection
     */
    private void _deleteFromPendingTransactionQ(List<PendingTransactionQItem> ptqItems, Connection connection) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache._deleteFromPendingTransactionQ",
                                                        "", Level.FINE,
                                                        "OfflineCache._deleteFromPendingTransactionQ");
            m.start();
        }
        try {
            //One delete statement with a list of ids
            StringBuilder seqNos = new StringBuilder();
            boolean hasAddedSeqNo = false;
            // The sequence numbers are ints, so they are joined straight into the SQL. For
            // example, seq nos 3, 7 and 12 give "seq_no IN (3,7,12)".
            for(PendingTransactionQItem ptqItem : ptqItems) {
                if(hasAddedSeqNo){
                    seqNos.append(",");
                }
                seqNos.append(ptqItem.getSeqNo());
                hasAddedSeqNo = true;
            }
            // An empty list produces no statement, because "IN ()" is not valid SQL.
            if(seqNos.length() > 0){
                PreparedStatement stmt =
                    connection.prepareStatement("DELETE FROM pending_transaction_q\n" +
                                                "  WHERE seq_no IN (" + seqNos.toString() + ")");
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("SQLException trying to _deleteFromPendingTransactionQ");
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Exception trying to _deleteFromPendingTransactionQ");
            }
        }finally{
            if(m != null)
                m.addObservation();
        }
    }

    /**
     * Only a failed record is reset to "pending" with try_count 0. Records in any other status are
     * left unchanged.
     */
    public void retryPendingTransaction(int seqNo) {
        Monitor m = null;
        if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m =
                MonitorFactory.getInstance().getMonitor("OfflineCache.retryPendingTransaction",
                                                        "", Level.INFO,
                                                        "OfflineCache.retryPendingTransaction");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            // No auto-commit change is made here, so this single update commits on its own.
            PreparedStatement stmt =
                connection.prepareStatement("UPDATE pending_transaction_q\n" +
                                            "  SET transaction_status = ?, try_count = ?\n" +
                                            "  WHERE seq_no = ? AND transaction_status = ?");
            stmt.setString(1, "pending");
            stmt.setInt(2, 0);
            stmt.setInt(3, seqNo);
            stmt.setString(4, "failed");
            stmt.executeUpdate();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Unable to retry pending transaction");
            }
        }finally{
            if (_dbWriteLock.isHeldByCurrentThread()) {
            _dbWriteLock.unlock();
            }
                updateDBSize();
                if(m != null)
                    m.addObservation();
        }
    }

    
    public void retryPendingTransactions()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.retryPendingTransactions", "", 
	    			  Level.INFO, "OfflineCache.retryPendingTransactions");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Every failed transaction is set back to pending with its try count reset to 0, so
    		// all of them are retried again from scratch.
    		PreparedStatement stmt = connection.prepareStatement("UPDATE pending_transaction_q\n  SET transaction_status = ?, try_count = ?\n  WHERE transaction_status = ?");
    		
    		stmt.setString(1, "pending");
			stmt.setInt(2, 0); //no. of times.
			stmt.setString(3, "failed");
			stmt.executeUpdate();
			
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to retry pending transactions");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
 }

    
   
    public static void cleanup()
    {
    	objectsWithIndices.clear();
    	_localIdToPrimaryKeyMap.clear();
    }

    
    /**
     * Store a URL in the local cache
     *
     * @param  url The URL to store
     *
     * @return The id of the stored URL.
     */
    public static int storeUrlLocally(String url)
    {
        // use the cache database for storing
        OfflineCache cache = new OfflineCache();
        UrlDescrip   urlDescrip = new UrlDescrip();
        urlDescrip.url = url;

        return cache.addUrl(urlDescrip);
    }


    /**
     * A null file path stores nothing; the document id and url id are not checked.
     */
    public static void storeAttachmentLocally(int urlId, String filePath, String documentId)
    {
        if (filePath != null)
        {
            OfflineCache        cache = new OfflineCache();
            AttachmentDescrip attachmentDescrip = new AttachmentDescrip();
            attachmentDescrip.setDocumentId(documentId);
            attachmentDescrip.setFilePath(filePath);
            attachmentDescrip.setUrlId(urlId);
            cache.addAttachment(attachmentDescrip);
        }
    }

    
    /** 
     * Adds or updates the URL record and replaces its records with the primary keys
     * of the given objects, stored under the given object type.
     * @param url -URL 
     * @param pos - CollectionOfPersistenceObjects records
     * @param primaryKey - Primary key coloumn of object
     * @param objectType
     */
	public void addURLAndRecordForAlternateType(String url, CollectionOfPersistenceObjects pos, String primaryKey, String objectType) {
		Monitor m = null;
		if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addURLAndRecordForAlternateType", "", 
	    			  Level.INFO, "OfflineCache.addURLAndRecordForAlternateType");
	    	  m.start();
	    }
    	
    	Connection connection = _getDBConnection();
    	_dbWriteLock.lock();
    	try {
    		int seqNo = 1;
    		// Auto-commit is turned off so the URL row, the removal and every record insert commit
    		// together; the finally block turns it back on because the connection is shared by the
    		// other methods.
    		connection.setAutoCommit(false);
    		
    		UrlDescrip urlDescrip = new UrlDescrip();
            urlDescrip.url = url;
            urlDescrip.hasMore = pos.isHasMore();
    		int urlId = _addUrl(connection, urlDescrip);

    		// Remove the old records stored for this URL
    		removeRecords(connection, urlId);
    		
    		for (PersistenceObject po : pos) {
    			String primaryKeyValue = (String) po.get(primaryKey);
    			// A null or empty key skips the record but still consumes a sequence number, so
    			// seq_no keeps each stored key at its position in the incoming collection, with
    			// gaps where keys were missing.
    			if (primaryKeyValue == null || primaryKeyValue.isEmpty()) {
    				seqNo++;
    				continue;
    			}
    			
    			addRecord(urlId, seqNo++, objectType, primaryKeyValue, connection);
    		}

    		// If any step throws, commit is never reached and the exception is only logged; no
    		// rollback is issued here.
    		connection.commit();
    	} catch (Exception e) {
    		if(logger.isLoggable(Level.WARNING)) {
    			logger.warning("Unable to addURLAndRecordForAlternateType");
    		}
    	}
    	finally
    	{
    		// The lock is released only if this thread holds it, so the finally block is harmless
    		// when lock() itself did not complete.
    		if (_dbWriteLock.isHeldByCurrentThread()) {
    			_dbWriteLock.unlock();
    		}
    		try {
    			if (connection != null) {
    				connection.setAutoCommit(true);
    			}
    		}
    		catch (SQLException e) {
    			if (logger.isLoggable(Level.WARNING)) {
                    	logger.warning("SQLException trying to set auto commit back to true");
                }
    		}
    		this.updateDBSize();
    		
    		if (m != null) {
    			m.addObservation();
    		}
    	}
    	
	}

	
    public int addTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.addTransactionGroup");
	    	  m.start();
	    }
    	    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		PreparedStatement stmt = connection.prepareStatement("INSERT INTO transaction_group\n  ( timestamp )\n  VALUES ( ? )");
			// The timestamp is both the stored value and the lookup key for the follow-up SELECT.
			long localKey = _getTimeStamp();
			stmt.setQueryTimeout(30);
			stmt.setLong(1, localKey);
			stmt.executeUpdate();
			// The new group's id is found by reading back the row with the timestamp just
			// inserted; this relies on that timestamp matching no other row in transaction_group.
			stmt = connection.prepareStatement("SELECT group_id\n  FROM transaction_group\n  WHERE timestamp = ?");
			stmt.setLong(1, localKey);
			ResultSet rs = stmt.executeQuery();
			// -1 is returned when no row is found or any exception occurs, so callers must treat
			// -1 as no group.
			int groupId = -1;
			if (rs.first())
			{
				groupId = rs.getInt(1);
			}
			
			rs.close();
			return groupId;
    		
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to addTransactionGroup");
    		}
    		return -1;
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
	}

	
    public void closeTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.closeTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.closeTransactionGroup");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	    	
    	try
    	{
    		// The connection monitor is held as well as the write lock, so the select and update
    		// are not interleaved with other code synchronizing on this connection.
    		synchronized (connection)
    		{
        		PreparedStatement stmt = connection.prepareStatement("SELECT group_id\n FROM transaction_group\n WHERE group_status = ?");
    			stmt.setString(1, "open");
    			ResultSet rs = stmt.executeQuery();
    			int groupId = -1;
    			// Only the first open group found is closed; any further open rows stay open.
    			if (rs.first())
    			{
    				groupId = rs.getInt(1);	
    			}
    			
    			rs.close();
    			
    			if (groupId != -1)
    			{
    				stmt = connection.prepareStatement("UPDATE transaction_group\n  SET group_status = ?\n  WHERE group_id = ?");
    				stmt.setQueryTimeout(30);
    				stmt.setString(1, "closed");
    				stmt.setInt(2, groupId);
    				stmt.executeUpdate();
    			}
    		}
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to closeTransactionGroup");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		this.updateDBSize();
    	    if (m!= null)
    		{
    		    m.addObservation();
    		}
    	}
    }


    public void cancelTransactionGroup()
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.cancelTransactionGroup", "", 
	    			  Level.INFO, "OfflineCache.cancelTransactionGroup");
	    	  m.start();
	    }
    	
    	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Auto-commit is switched off and a commit is issued straight away with no statements
    		// between; the finally block restores auto-commit.
    		connection.setAutoCommit(false);
       		connection.commit();
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to addURLAndRecordForAlternateType");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		try 
    		{
    			if (connection != null)
    			{
    				connection.setAutoCommit(true);
    			}
    		} catch (SQLException e)
    		{
    			if (logger.isLoggable(Level.WARNING)) {
                	logger.warning("SQLException trying to set auto commit back to true");
                }
    		}

    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
        }
    }


    public void updatePendingTransaction(PendingTransactionQDescrip ptqDescrip)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.updatePendingTransaction", "", 
	    			  Level.INFO, "OfflineCache.updatePendingTransaction");
	    	  m.start();
	    }
    	
	   	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		this._updatePendingTransaction(ptqDescrip, connection);
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to updatePendingTransaction");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}
    		
    		this.updateDBSize();
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }


    private void _updatePendingTransaction(PendingTransactionQDescrip ptqDescrip, Connection connection)
    {
    	try
    	{
    		// If the modified payload exists, then update the payloads
    		//in the pending transaction q. Otherwise delete the pending transaction
    		//from the q (we do not need to retry this any more).
    		JSONObject modifiedPayload = ptqDescrip.getModifiedPayload();
    		// An empty modified payload means the transaction no longer needs retrying, so it is
    		// removed from the queue instead of updated.
    		if (modifiedPayload.length() > 0)
    		{
    			PreparedStatement stmt = connection.prepareStatement("UPDATE pending_transaction_q  SET modified_data = ?,\n  local_data = ?  WHERE seq_no = ?");
        		stmt.setString(1, ptqDescrip.modifiedPayloadAsString());
        		stmt.setString(2, ptqDescrip.localPayloadAsString());
        		stmt.setInt(3, ptqDescrip.seqNo);
        		stmt.executeUpdate();
    		}
    		else
    		{
    			// The pending transaction is removed by seq_no of the descriptor rather than
    			// updated in place.
    			this.deleteFromPendingTransactionQ(ptqDescrip, false);
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to _updatePendingTransaction");
    		}
    	}
    }


    public static String getPrimaryKey(String localId)
    {
    	// Keys not already in local form are wrapped in double parentheses before lookup, because
    	// the map is keyed by the wrapped local id.
    	String strLocalId = oracle.apps.mobile.util.Utility.isLocalPrimaryKey(localId) ? localId : "(("+localId+"))";
        
        return _localIdToPrimaryKeyMap.get(strLocalId);
    }

	
	private double getDistanceInMiles(double lat1, double long1, double lat2, double long2)
	{
		// Haversine great-circle distance on a sphere of radius 3958.75 miles. Example: two points
		// 1 degree of latitude apart on the same meridian give about 3958.75 * 0.01745 = 69.1
		// miles.
		double earthRadius = 3958.75;
		double diffLat = Math.toRadians(lat2 - lat1);
		double diffLong = Math.toRadians(long2 - long1);
		double sinDiffLat = Math.sin(diffLat / 2);
		double sinDiffLong = Math.sin(diffLong / 2);
		
		double temp = Math.pow(sinDiffLat, 2) + Math.pow(sinDiffLong, 2)
		       * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
		
		// atan2 of sqrt(temp) and sqrt(1 - temp) gives the central angle in radians and stays
		// stable for very small distances.
		double effectiveDistance = 2 * Math.atan2(Math.sqrt(temp), Math.sqrt(1-temp));
		
		double distance = earthRadius * effectiveDistance;
		
		return distance;
	}

	
	   
    private void findAndStoreLocation(String objectType, String primaryKey)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.findAndStoreLocation",  "", Level.FINE,  "OfflineCache.findAndStoreLocation");
      	  m.start();
    	}
    	
    	try
    	{
    		//Use deviceManager to get the current location.
    		DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
		    
    		// Waits at most 1000 ms for a position fix; any failure, including no fix, is only
    		// logged and no location is stored.
    		Location location = deviceManager.getCurrentPosition(1000, true);
		    
    		double currentLatitude = location.getLatitude();		
    		double currentLongitude = location.getLongitude();
		  
		    addGeoLocation(objectType, primaryKey, currentLatitude, currentLongitude);
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Unable to get location and exception type is : "+e.getClass());
    		}
    	}
    	finally
    	{
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }


    private void addGeoLocation(String objectType, String primaryKey, double currentLatitude, double currentLongitude)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.addGeoLocation",  "", Level.FINE,  "OfflineCache.addGeoLocation");
      	  m.start();
    	}
    	
	   	Connection connection = this._getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		
    		// Stored locations within one mile count as the same place; the nearest one inside
    		// that radius has its count raised, otherwise a new row is inserted.
    		int distanceThreshold = 1; //(In miles)
    		
      	    double nearestLocationLatitude ;
    	    double nearestLocationLongitude;  
    	    double distance;
    	    double minDistance = Double.MAX_VALUE;
    	    
    	    PreparedStatement stmt = connection.prepareStatement("SELECT latitude, longitude, count, last_accessed\n FROM locations\n WHERE obj_type = ? AND pri_key = ?");
			stmt.setString(1, objectType);
			stmt.setString(2, primaryKey);
			
			ResultSet results = stmt.executeQuery();				

			boolean foundNearestLocation = false;
			nearestLocationLatitude = currentLatitude;
		    nearestLocationLongitude = currentLongitude;
			
			// Every stored location for this object is scanned and the closest one within the
			// threshold is kept; rows farther than one mile are ignored even if they are the
			// closest.
			while (results.next())
			{ 	
			    distance = getDistanceInMiles(currentLatitude, 
				  currentLongitude, results.getDouble(1), results.getDouble(2));
				
			    if (distance <= distanceThreshold && distance < minDistance)
			    {
			    	minDistance = distance;
			    	nearestLocationLatitude = results.getDouble(1);
	    		    nearestLocationLongitude = results.getDouble(2);
			        foundNearestLocation = true;
			    }   
			}
			results.close();
			
			if(foundNearestLocation)
			{
				// The row is matched by exact latitude and longitude read from the table, so the
				// values set here must be the stored doubles unchanged.
				stmt = connection.prepareStatement("UPDATE locations\n SET count = count+1,\nlast_accessed = ?\n WHERE obj_type = ? AND pri_key = ? AND latitude = ? AND longitude = ?");
				stmt.setLong(1, _getTimeStamp());
				stmt.setString(2, objectType);
				stmt.setString(3, primaryKey);
				stmt.setDouble(4, nearestLocationLatitude);
				stmt.setDouble(5, nearestLocationLongitude);
				stmt.executeUpdate();
			}
			else
			{
				stmt = connection.prepareStatement("INSERT INTO locations\n (obj_type, pri_key, latitude, longitude, last_accessed) VALUES (?,?,?,?,?)");
				stmt.setString(1, objectType);
				stmt.setString(2, primaryKey);
				stmt.setDouble(3, currentLatitude);
				stmt.setDouble(4, currentLongitude);
				stmt.setLong(5, _getTimeStamp());
				stmt.executeUpdate();
			}	
    	} 
    	catch (SQLException e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("SQLException in addGeoLocation");
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception in addGeoLocation");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }

        
    public void toggleFavorite(String objectType, String primaryKey)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
	    	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.toggleFavorite", "", 
	    			  Level.INFO, "OfflineCache.toggleFavorite");
	    	  m.start();
	    }
    	
    	Connection connection =  _getDBConnection();
    	_dbWriteLock.lock();
    	
    	try
    	{
    		// Only a flag of 'n' becomes 'y'; any other value, including 'y' and null, becomes
    		// 'n'. Nothing changes if there is no object_access row for the key.
    		PreparedStatement stmt = connection.prepareStatement("UPDATE object_access\n SET is_favourite = ( CASE  WHEN is_favourite = 'n' THEN 'y' ELSE 'n' END ) WHERE obj_type = ? AND pri_key = ?");
    		stmt.setString(1, objectType);
    		stmt.setString(2, primaryKey);
			stmt.executeUpdate();
    	} 
    	catch (SQLException e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("SQL Exception in  toggleFavorite");
    		}
    	}
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception in  toggleFavorite");
    		}
    	}
    	finally
    	{
    		if (_dbWriteLock.isHeldByCurrentThread())
    		{
    			_dbWriteLock.unlock();
    		}

    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }

    
    
    /**
     * Runs on the caller's connection and takes no lock itself, so the caller is expected to hold
     * the write lock.
     */
    private void _unmarkObjectForDelete(ObjectDescrip objectDescrip, Connection connection)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) 
    	{
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache._unmarkObjectForDelete", "", 
      			Level.FINE, "OfflineCache._unmarkObjectForDelete");
      	  m.start();
    	}
    	
    	try
    	{
    		PreparedStatement stmt = connection.prepareStatement("UPDATE object\nSET is_deleted = 'n'\n WHERE obj_type = ? AND pri_key = ?");
			stmt.setString(1, objectDescrip.objectType);
			stmt.setString(2, objectDescrip.primaryKey);
			stmt.executeUpdate();
    	} 
    	catch (Exception e)
    	{
    		if(logger.isLoggable(Level.WARNING))
    		{
    			logger.warning("Exception while trying to unmark deleted record");
    		}
    	}
    	finally
    	{
    		this.updateDBSize();
    		if (m != null)
    		{
    		    m.addObservation();
    		}
    	}
    }

    
    public List<JSONObject> getRecommendations(String baseObjectType, Map<String, Object> relationshipData, String unknownObjectType)
    {
    	Monitor m = null;
    	if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
      	  m = MonitorFactory.getInstance().getMonitor("OfflineCache.getRecommendations", "", 
      			  Level.INFO, "OfflineCache.getRecommendations");
      	  m.start();
    	}
    	if (baseObjectType != null)
    	{
    	    AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition) TypeLibrary.getInstance().getTypeDefinition(baseObjectType);
    	    // A base type with no child of the given unknown type yields a null child definition
    	    // here, which is passed on to the recommendation builder.
    	    AdfBCTypeDefinition childadfbcTypeDef = adfbcTypeDef.getChildTypes().get(unknownObjectType);

    	    ObjectDescrip currentObjectDescrip = new ObjectDescrip();
    	    currentObjectDescrip.objectType = baseObjectType;

    	    JSONArray childObjectsOfUnknownType;
    	    // The child array is taken out of relationshipData so that it is not used as a filter
    	    // when looking up primary keys in the indices table; this changes the caller's map.
    	    if (relationshipData.containsKey(unknownObjectType) && relationshipData.get(unknownObjectType) instanceof JSONArray)
    	    {
    	        childObjectsOfUnknownType = (JSONArray)relationshipData.get(unknownObjectType);
    	        relationshipData.remove(unknownObjectType);
    	    }
    	    else
    	    {
    	        childObjectsOfUnknownType = new JSONArray();
    	    }
            
    	    List<String> primaryKeys = this._getPrimaryKeysFromIndicesTable(getTableName(currentObjectDescrip), relationshipData);

    	    // With no matching primary keys, or with a null base type, an empty list is returned;
    	    // null is never returned.
    	    if(primaryKeys.size() > 0)
    	    {
    	        List<ObjectDescrip> associatedObjects = this._getObjectsUsingPrimaryKeys(primaryKeys);
        	    // The monitor observation is recorded on each return path because this method has
        	    // no finally block.
        	    if (m != null)
        		{
        		    m.addObservation();
        		}
    	        return this._getListOfRecommendedObjects(associatedObjects, childObjectsOfUnknownType, unknownObjectType, childadfbcTypeDef);
    	    }
    	    else
    	    {
        	    if (m != null)
        		{
        		    m.addObservation();
        		}
    	        return new ArrayList<JSONObject>();
    	    }
    	}
    	else
    	{
    	    if (m != null)
    		{
    		    m.addObservation();
    		}
            return new ArrayList<JSONObject>();
    	}
    }


    /**
     * Returns primary keys from the given indices table whose rows match any of the given relationship values
     * @param tableName
     * @param relationshipData
     * @return
     */
    private List<String> _getPrimaryKeysFromIndicesTable(String tableName, Map<String, Object> relationshipData)
    {
        // The monitor is created only when performance capture is enabled at FINE. Every later
        // addObservation call is therefore guarded by a null check.
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._getPrimaryKeysFromIndicesTable", "",
                                                        Level.FINE, "OfflineCache._getPrimaryKeysFromIndicesTable");
            m.start();
        }
        List<String> primaryKeyOfAssociatedObjects = new ArrayList<String>();
        // A null or empty map skips the query and returns an empty list.
        if(relationshipData != null && relationshipData.size() > 0)
        {
            int count = 0;
            StringBuilder appendQuery = new StringBuilder();
            List<String> relationshipValues = new ArrayList<String>();
            int numberOfRelationships = relationshipData.size();
            // Keys are written into the SQL text as column names, and values are bound in the same
            // loop, so placeholder i always matches value i. For example, {a=1, b=2} gives "a = ?
            // OR b = ?" with the binds "1" and "2".
            for(String key : relationshipData.keySet())
            {
                count++;
                // Every value is bound as text through String.valueOf, so a null map value is
                // bound as the string "null".
                relationshipValues.add(String.valueOf(relationshipData.get(key)));
                if(count < numberOfRelationships)
                {
                    appendQuery.append(key + " = ? OR ");
                }
                else
                {
                    appendQuery.append(key + " = ?");
                }
            }
            Connection connection = _getDBConnection();
            // The read lock is taken before the try block, so the finally block releases it on
            // every path once it was acquired.
            _dbReadLock.lock();
            try
            {
                // Table names cannot be bound as parameters
                PreparedStatement stmt = connection.prepareStatement("SELECT pri_key FROM " + tableName + "\n WHERE " + appendQuery);
                for(int i = 0; i < relationshipValues.size(); i++)
                {
                    stmt.setString(i + 1, relationshipValues.get(i));
                }
                ResultSet results = stmt.executeQuery();
                while(results.next())
                {
                    primaryKeyOfAssociatedObjects.add(results.getString(1));
                }
            }
            catch(SQLException e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("SQL Exception in getPrimaryKeysFromIndicesTable");
                }
            }
            catch(Exception e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("Exception in getPrimaryKeysFromIndicesTable");
                }
            }
            finally
            {
                // getReadHoldCount counts only this thread's holds, so this releases only the hold
                // taken above.
                if(_dbLock.getReadHoldCount() > 0)
                {
                    _dbReadLock.unlock();
                }
            }
        }
        if(m != null)
        {
            m.addObservation();
        }
        return primaryKeyOfAssociatedObjects;
    }


    /**Returns list of objects based on there primary keys
     * @param primaryKeyOfAssociatedObjects
     * @return
     */
    private List<ObjectDescrip> _getObjectsUsingPrimaryKeys(List<String> primaryKeyOfAssociatedObjects)
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache._getObjectsUsingPrimaryKeys", "", Level.FINE,
                                                        "OfflineCache._getObjectsUsingPrimaryKeys");
            m.start();
        }
        List<ObjectDescrip> associatedObjectDescrips = new ArrayList<ObjectDescrip>();
        {
            int count = 0;
            StringBuilder appendQuery = new StringBuilder();
            int numberOfMatchingObjects = primaryKeyOfAssociatedObjects.size();
            // One "pri_key = ?" term is built per key, joined with OR. Three keys give "pri_key =
            // ? OR pri_key = ? OR pri_key = ?".
            for(String key : primaryKeyOfAssociatedObjects)
            {
                count++;
                if(count < numberOfMatchingObjects)
                {
                    appendQuery.append("pri_key = ? OR ");
                }
                else
                {
                    appendQuery.append("pri_key = ?");
                }
            }
            Connection connection = _getDBConnection();
            _dbReadLock.lock();
            try
            {
                PreparedStatement stmt = connection.prepareStatement("SELECT pri_key, data FROM object\n WHERE " + appendQuery);
                for(int i = 0; i < numberOfMatchingObjects; i++)
                {
                    stmt.setString(i + 1, primaryKeyOfAssociatedObjects.get(i));
                }
                ResultSet results = stmt.executeQuery();
                while(results.next())
                {
                    ObjectDescrip objDescrip = new ObjectDescrip();
                    objDescrip.primaryKey = results.getString(1);
                    // The stored data column is parsed into the descriptor's payload. A parse
                    // failure is caught below, and the rows already collected are still returned.
                    objDescrip.payloadFromString(results.getString(2));
                    associatedObjectDescrips.add(objDescrip);
                }
            }
            catch(SQLException e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("SQL Exception in getObjectsUsingPrimaryKeys");
                }
            }
            catch(Exception e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("Exception in getObjectsUsingPrimaryKeys");
                }
            }
            finally
            {
                if(_dbLock.getReadHoldCount() > 0)
                {
                    _dbReadLock.unlock();
                }
            }
        }
        if(m != null)
        {
            m.addObservation();
        }
        return associatedObjectDescrips;
    }


    /**Returns List of Recommended objects. 
     * @param associatedObjects
     * @param childObjectsOfUnknownType
     * @param unknownObjectType
     * @param childadfbcTypeDef
     * @return
     */
    private List<JSONObject> _getListOfRecommendedObjects(List<ObjectDescrip> associatedObjects, JSONArray childObjectsOfUnknownType,String unknownObjectType, AdfBCTypeDefinition childadfbcTypeDef) {

        // The two maps share keys, which are the child's primary key value turned to a string. One
        // holds the first JSON object seen for that key, the other counts later repeats.
        Map<String, JSONObject> dataForUnknownTypeFromObject = new HashMap<String,JSONObject>();
        Map<String, Integer> frequencyOfUnknownTypeMatch = new HashMap<String, Integer>();
        String primaryKeyField = childadfbcTypeDef.getPrimaryKey();
        for(ObjectDescrip objDescrip : associatedObjects)
        {
            // Count how often each child object of the unknown type occurs in the associated objects
            if(objDescrip.payload != null && objDescrip.payload.has(unknownObjectType) && 
               objDescrip.payload.get(unknownObjectType) instanceof JSONArray)
            {
                JSONArray jsonArray = (JSONArray)objDescrip.payload.get(unknownObjectType);
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject currentJSONObject = jsonArray.getJSONObject(i);
                    // Child entries lacking the primary key field are ignored.
                    if(currentJSONObject.has(primaryKeyField))
                    {
                        if(!dataForUnknownTypeFromObject.containsKey(currentJSONObject.get(primaryKeyField).toString()))
                        {
                            dataForUnknownTypeFromObject.put(currentJSONObject.get(primaryKeyField).toString(), 
                                                                currentJSONObject);
                            // The first sighting is stored as 0, so the count is occurrences minus
                            // one. A child found in three associated objects ends with 2.
                            frequencyOfUnknownTypeMatch.put(currentJSONObject.get(primaryKeyField).toString(), 0);
                        }
                        else
                        {
                            frequencyOfUnknownTypeMatch.put(currentJSONObject.get(primaryKeyField).toString(), 
                                                            frequencyOfUnknownTypeMatch.get(currentJSONObject.get(primaryKeyField).toString()) + 1);
                        }

                    }

                }
            }
        }
        return _getUniqueJSONObjects(dataForUnknownTypeFromObject,frequencyOfUnknownTypeMatch,primaryKeyField,childObjectsOfUnknownType);
    }



    /** Returns UniqueJSONObjects
     * @param jsonObjects
     * @param occurence
     * @param primaryKeyField
     * @param childObjectsOfUnknownType
     * @return List<JSONObject>
     */
    private List<JSONObject> _getUniqueJSONObjects(Map<String,JSONObject> jsonObjects, final Map<String, Integer> occurence, String primaryKeyField, JSONArray childObjectsOfUnknownType) {

        // Children the caller already has are removed from the candidates, so only objects not yet
        // present can be recommended. This changes the occurence map passed in.
        for(int i = 0; i < childObjectsOfUnknownType.length(); i++)
        {
            JSONObject jsonObject = childObjectsOfUnknownType.getJSONObject(i);
            if(jsonObject.has(primaryKeyField) && occurence.containsKey(jsonObject.get(primaryKeyField).toString()))
            {
                occurence.remove(jsonObject.get(primaryKeyField).toString());
            }
        }
        List<JSONObject> listOfJSONObjects = new LinkedList<JSONObject>();
        //create a a list for the keys in the map
        List<Object> sortedList = new ArrayList<Object>(occurence.keySet());

        //sort the list using an anonymous Comparator
        Collections.sort(sortedList,new Comparator<Object>() {
            public int compare(Object ob1, Object ob2) {
                //get the values and compare them
                if(occurence.get(ob1) < occurence.get(ob2))
                {
                    return 1;
                }
                else if(occurence.get(ob1) > occurence.get(ob2))
                {
                    return -1;
                }
                else
                {
                    return 0;
                }
            }
        });

        for(Object key : sortedList)
        {
            // At most three objects are returned, the most frequent first. Fewer are returned if
            // fewer candidates remain.
            if(listOfJSONObjects.size()>=3)
            {
                break;
            }
            listOfJSONObjects.add(jsonObjects.get(key));

        }
        return listOfJSONObjects;
    }

    
    /**
     * This method returns the primaryKey for the given objectId
     * @param objectId 
     * @return String - primaryKey
     */
    public String getPrimaryKeyForObjectId(int objectId)
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getPrimaryKeyForObjectId", "", Level.INFO,
                                                        "OfflineCache.getPrimaryKeyForObjectId");
            m.start();
        }
        // The result stays empty if no row matches obj_id or the query fails. If several rows
        // match, the last one read wins.
        String primaryKey = "";
        Connection connection = _getDBConnection();
        _dbReadLock.lock();
        try
        {
            PreparedStatement stmt = connection.prepareStatement("SELECT pri_key FROM object\n WHERE obj_id = ?");
            stmt.setInt(1, objectId);
            ResultSet results = stmt.executeQuery();
            while(results.next())
            {
                primaryKey = results.getString(1);
            }
        }
        catch(SQLException e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("SQL Exception in getPrimaryKeyForObjectId");
            }
        }
        catch(Exception e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("Exception in getPrimaryKeyForObjectId");
            }
        }
        finally
        {
            if(_dbLock.getReadHoldCount() > 0)
            {
                _dbReadLock.unlock();
            }
            if(m != null)
            {
                m.addObservation();
            }
            // Returning from finally means this method never throws. Any exception raised above is
            // dropped in favour of the current primaryKey value.
            return primaryKey;
        }
    }


    /**
     *This method is used to retrive Access Count List
     *to be used for the recordsStore
     * @return String
     */
    public String getCachedRecordsContent()
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.getCachedRecordsContent", "", Level.INFO,
                                                        "OfflineCache.getCachedRecordsContent");
            m.start();
        }
        JSONObject cachedRecords = new JSONObject();
        JSONArray listOfObjects = new JSONArray();
        Connection connection = _getDBConnection();
        _dbReadLock.lock();
        try
        {
            // Only records that were accessed at least once or are marked favourite with 'y' are
            // exported.
            PreparedStatement stmt =
                connection.prepareStatement("SELECT obj_type, pri_key, count, last_accessed, is_favourite FROM object_access\n" +
                                            "WHERE count > 0 OR is_favourite = 'y'");
            ResultSet results = stmt.executeQuery();
            while(results.next())
            {
                JSONObject objectInfo = new JSONObject();
                {
                    objectInfo.put("objectType", results.getString(1));
                    objectInfo.put("primaryKey", results.getString(2));
                    objectInfo.put("count", results.getInt(3));
                    objectInfo.put("lastAccessed", results.getLong(4));
                    objectInfo.put("isFavorite", results.getString(5));
                    
                    JSONArray listOfLocations = new JSONArray();
                    // The location lookup runs once per object row, inside the same read lock and
                    // while the outer result set is still open.
                    PreparedStatement stmt1 =
                        connection.prepareStatement("SELECT latitude, longitude, count, last_accessed FROM locations\n" + 
                                                    "WHERE obj_type = ? AND pri_key = ?");
                    stmt1.setString(1, results.getString(1));
                    stmt1.setString(2, results.getString(2));
                    ResultSet locationResults = stmt1.executeQuery();
                    while(locationResults.next())
                    {
                        JSONObject locationInfo = new JSONObject();
                        locationInfo.put("latitude", locationResults.getDouble(1));
                        locationInfo.put("longitude", locationResults.getDouble(2));
                        locationInfo.put("count", locationResults.getInt(3));
                        locationInfo.put("lastAccessed", locationResults.getLong(4));
                        listOfLocations.put(locationInfo);
                    }
                    locationResults.close();
                    objectInfo.put("locationInfo", listOfLocations);
                }
                listOfObjects.put(objectInfo);
            }
            results.close();
            // The "objects" key is added only when at least one row was found.
            if(listOfObjects.length() > 0)
            {
                cachedRecords.put("objects", listOfObjects);
            }
        }
        catch(SQLException e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("SQL Exception in getCachedRecordsContent");
            }
        }
        catch(Exception e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("Exception in getCachedRecordsContent");
            }
        }
        finally
        {
            if(_dbLock.getReadHoldCount() > 0)
            {
                _dbReadLock.unlock();
            }
            if(m != null)
            {
                m.addObservation();
            }
            // Because this return sits in finally, a failure part-way still yields whatever was
            // built. An empty JSON object is returned as the empty string, not as "{}".
            if(cachedRecords.length() > 0)
            {
                return cachedRecords.toString();
            }
            else
            {
                return "";
            }
        }
    }


    /**
     * This method is used to retain previous fetched records or favorited records
     * in the device cache
     * @param cachedRecords
     */
    public void writeRecordsStoreContentToCache(String cachedRecords)
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.writeRecordsStoreContentToCache", "", Level.INFO,
                                                        "OfflineCache.writeRecordsStoreContentToCache");
            m.start();
        }
        // The storage limit is checked before anything is parsed or locked. When over the limit,
        // the monitor is closed and a CacheException carries the full-storage text to the caller.
        if(isOverStorageLimit())
        {
            if(m != null)
            {
                m.addObservation();
            }
            throw new CacheException(Message.MEMROY_FULL_MESSAGE.getText());
        }
        // Malformed input makes the JSONObject constructor throw here, outside the try block, so
        // that error reaches the caller and no lock is held.
        JSONObject cachedRecordsJSON = new JSONObject(cachedRecords);
        Object cachedRecordsObjects =
            cachedRecordsJSON != null && cachedRecordsJSON.has("objects") ? cachedRecordsJSON.get("objects") : null;
        JSONArray listOfObjects = null;
        if(cachedRecordsObjects != null && cachedRecordsObjects instanceof JSONArray)
            listOfObjects = (JSONArray)cachedRecordsObjects;
        // A missing, non-array or empty "objects" value makes this method do nothing. updateDBSize
        // is not called in that case.
        if(listOfObjects != null && listOfObjects.length() > 0)
        {
            Connection connection = _getDBConnection();
            _dbWriteLock.lock();
            try
            {
                PreparedStatement stmt =
                    connection.prepareStatement("INSERT INTO object_access\n" + 
                                                " ( count, last_accessed, is_favourite, obj_type, pri_key) VALUES (?,?,?,?,?)");
                PreparedStatement stmtUpdate =
                    connection.prepareStatement("UPDATE object_access\n" + 
                                                " SET count = ?, last_accessed = ?, is_favourite = ? \n" + 
                                                " WHERE obj_type = ? AND pri_key = ?");
                for(int objectIndex = 0; objectIndex < listOfObjects.length(); objectIndex++)
                {
                    JSONObject objectInfo = listOfObjects.getJSONObject(objectIndex);
                    stmtUpdate.setInt(1, objectInfo.getInt("count"));
                    stmtUpdate.setLong(2, objectInfo.getLong("lastAccessed"));
                    stmtUpdate.setString(3, objectInfo.getString("isFavorite"));
                    stmtUpdate.setString(4, objectInfo.getString("objectType"));
                    stmtUpdate.setString(5, objectInfo.getString("primaryKey"));
                    // The UPDATE is tried first and the INSERT runs only when no row matched, so
                    // an object_access row is written at most once per type and key pair.
                    int rowsAffected = stmtUpdate.executeUpdate();
                    if(rowsAffected <= 0)
                    {
                        stmt.setInt(1, objectInfo.getInt("count"));
                        stmt.setLong(2, objectInfo.getLong("lastAccessed"));
                        stmt.setString(3, objectInfo.getString("isFavorite"));
                        stmt.setString(4, objectInfo.getString("objectType"));
                        stmt.setString(5, objectInfo.getString("primaryKey"));
                        stmt.executeUpdate();
                    }
                    // getJSONArray throws when "locationInfo" is missing. The catch below then
                    // stops the loop, and the rows written for earlier objects remain.
                    JSONArray listOfLocations = objectInfo.getJSONArray("locationInfo");
                    if(listOfLocations != null && listOfLocations.length() > 0)
                    {
                        // Locations are always inserted and never merged, so writing the same
                        // content twice stores its locations twice.
                        PreparedStatement stmt1 =
                            connection.prepareStatement("INSERT INTO locations\n" + 
                                                        " (obj_type, pri_key, latitude, longitude, count, last_accessed) VALUES (?,?,?,?,?,?)");
                        for(int locationIndex = 0; locationIndex < listOfLocations.length(); locationIndex++)
                        {
                            JSONObject locationInfo = listOfLocations.getJSONObject(locationIndex);
                            stmt1.setString(1, objectInfo.getString("objectType"));
                            stmt1.setString(2, objectInfo.getString("primaryKey"));
                            stmt1.setDouble(3, locationInfo.getDouble("latitude"));
                            stmt1.setDouble(4, locationInfo.getDouble("longitude"));
                            stmt1.setInt(5, locationInfo.getInt("count"));
                            stmt1.setLong(6, locationInfo.getLong("lastAccessed"));
                            stmt1.executeUpdate();
                        }
                    }
                }
            }
            catch(SQLException e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("SQL Exception in writeRecordsStoreContentToCache");
                }
            }
            catch(Exception e)
            {
                if(logger.isLoggable(Level.WARNING))
                {
                    logger.warning("Exception in writeRecordsStoreContentToCache");
                }
            }
            finally
            {
                // The write lock is released before updateDBSize runs. That call runs on both
                // success and failure once the lock was taken.
                if(_dbWriteLock.isHeldByCurrentThread())
                    _dbWriteLock.unlock();
                updateDBSize();
                if(m != null)
                {
                    m.addObservation();
                }
            }
        }
    }


    /**
     * This method stores the mapping of a local key to its remote key
     * @param localKey
     * @param remoteKey
     */
    public void addToLocalKeyMap(String localKey, String remoteKey)
    {
        Monitor m = null;
        if(Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO))
        {
            m = MonitorFactory.getInstance().getMonitor("OfflineCache.addToLocalKeyMap", "", Level.INFO,
                                                        "OfflineCache.addToLocalKeyMap");
            m.start();
        }
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try
        {
            // The timestamp comes from _getTimeStamp at insert time, not from the caller. SQL
            // errors, such as a clash with an existing row, are logged and not thrown.
            PreparedStatement stmt =
                connection.prepareStatement("INSERT INTO local_key_map\n" + " (local_key, remote_key, timestamp) VALUES (?,?,?)");
            stmt.setString(1, localKey);
            stmt.setString(2, remoteKey);
            stmt.setLong(3, _getTimeStamp());
            stmt.executeUpdate();
        }
        catch(SQLException e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("SQLException Unable to add to local key map : " + e.getMessage());
            }
        }
        catch(Exception e)
        {
            if(logger.isLoggable(Level.WARNING))
            {
                logger.warning("Unable to add to local key map : " + e.getMessage());
            }
        }
        finally
        {
            if(_dbWriteLock.isHeldByCurrentThread())
                _dbWriteLock.unlock();
            // The stored size is refreshed after each attempt, so the storage-limit check sees the
            // latest database size.
            updateDBSize();
            if(m != null)
            {
                m.addObservation();
            }
        }
    }



  /* Looks up the remote key mapped to the given local key, or null if there is none. */
  public String getRemoteKeyForLocalKey(String localKey) {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.getRemoteKeyForLocalKey", "",
                                                      Level.INFO, "OfflineCache.getRemoteKeyForLocalKey");             
      monitor.start();
    }
    String remoteKey = null;
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    // Readers share the lock and are excluded only while a writer holds the write lock. On any
    // failure the method logs it and returns null, so null can mean either no mapping or an error.
    _dbReadLock.lock();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT " + "remote_key\n" + "  FROM local_key_map\n" +
                                       "  WHERE local_key = ?")) {
        stmt.setString(1, localKey);
        ResultSet results = stmt.executeQuery();
        // Only the first matching row is used. If there are duplicates, which one is returned
        // depends on the database.
        if (results.next()){
          remoteKey = results.getString(1);
        }
        results.close();
      } catch (SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in getRemoteKeyForLocalKey " + sqlException.toString());
        }
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception in getRemoteKeyForLocalKey " + e.toString());
      }
    } finally {
      // Releases only if this thread still holds a read lock, so an exception thrown before or
      // during locking does not cause an IllegalMonitorStateException.
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
      if(monitor != null) {
        monitor.addObservation();
      }      
    }
    return remoteKey;
  }


  // Stores the value for the cache key, updating the existing entry if there is one.
  public void addToCacheKeyMap(String cacheKey, String value) {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.addToCacheKeyMap", "",
                                                      Level.INFO, "OfflineCache.addToCacheKeyMap");             
      monitor.start();
    }  
    //TODO: Production code should use a connection pool. 
    Connection connection = _getDBConnection();
    // The existence check runs under the read lock, and the lock is released before the write lock
    // is taken. A ReentrantReadWriteLock cannot upgrade a read lock held by the same thread, so
    // taking the write lock first would deadlock. Because of this gap, another writer can insert
    // the same key between the check and the insert.
    _dbReadLock.lock();
     boolean foundCacheKey = false;
    try {
      try (PreparedStatement stmt0 =
           connection.prepareStatement("SELECT cache_key FROM cache_key_map WHERE cache_key = ?"  )) {
        stmt0.setString(1, cacheKey);
        ResultSet rs = stmt0.executeQuery();
        // Any row for the key means the entry exists. If the query fails, the flag stays false and
        // the code falls through to an INSERT.
        if (rs.first()) {
          foundCacheKey = true;
        }
        rs.close();
      } catch (SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in addToCacheKeyMap while reading existing value " + sqlException.toString());
        }
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception in addToCacheKeyMap while reading existing value " + e.toString());
      }
    } finally {
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
    }
    // Update or insert runs under the exclusive lock. Both stamp the row with the current time, so
    // the timestamp always reflects the last write.
    _dbWriteLock.lock();
    try {
      
        /* Check if there is an existing entry in the database and either update or insert accordingly */
        if (foundCacheKey) {
          PreparedStatement stmt =
            connection.prepareStatement("UPDATE cache_key_map SET value = ?, timestamp = ?\n" +
                                        "  WHERE cache_key = ?");
                stmt.setString(1, value);
                stmt.setLong(2, _getTimeStamp());
                stmt.setString(3, cacheKey);
                stmt.executeUpdate();
        } else {
          PreparedStatement stmt =
            connection.prepareStatement("INSERT INTO cache_key_map\n (cache_key, value, timestamp) VALUES (?,?,?)");
          stmt.setString(1, cacheKey);
          stmt.setString(2, value);
          stmt.setLong(3, _getTimeStamp());
          stmt.executeUpdate();
        }
    } catch (SQLException sqlException) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("SQLException Unable to add to cache key map : " + sqlException.getMessage());
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Unable to add to cache key map : " + e.getMessage());
      }
    } finally {
      // Guards the unlock so that a failure in lock() does not throw again from the finally block.
      if(_dbWriteLock.isHeldByCurrentThread()) {
        _dbWriteLock.unlock();  
      }
      // Runs after the write lock is released, even when the write failed.
      updateDBSize();
      if(monitor != null) {
        monitor.addObservation();
      }       
    }
  }


  /** Returns the value stored for the cache key by addToCacheKeyMap(), or null if there is none. */
  public String getValueForCacheKey(String cacheKey) {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.getValueForCacheKey", "",
                                                      Level.INFO, "OfflineCache.getValueForCacheKey");
      monitor.start();
    }
    String value = null;
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT " + "value\n" + "  FROM cache_key_map\n" +
                                       "  WHERE cache_key = ?")) {
      stmt.setString(1, cacheKey);
      ResultSet results = stmt.executeQuery();
      if (results.next()) {
        value = results.getString(1);
        }
      results.close();
      } catch (SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in getValueForCacheKey " + sqlException.toString());
        }
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception in getValueForCacheKey " + e.toString());
      }
    } finally {
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
      if(monitor != null) {
        monitor.addObservation();
      }
    }
    return value;
  }



  /**
   * Maps each keyword value of the field type to its count. Returns an empty map if there are no
   * rows or if an error occurs.
   */
  public Map<String, Integer> getKeywordsForField(String fieldName){
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.getKeywordsForField", "",
                                                      Level.INFO, "OfflineCache.getKeywordsForField");             
      monitor.start();
    }
    Map<String, Integer>  keywords = new HashMap<>();
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT " + "field_value, count\n" + "  FROM keywords_store\n" +
                                       "  WHERE field_type = ?")) {
        stmt.setString(1, fieldName);
        ResultSet results = stmt.executeQuery();
        while (results.next()) {
          // A NULL count is read as 0 by getInt. If the same value appears twice, the later row
          // overwrites the earlier one.
          keywords.put(results.getString(1), results.getInt(2));
        }
        results.close();
      } catch (SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in getKeywordsForField " + sqlException.toString());
        }
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception in getKeywordsForField " + e.toString());
      }
    } finally {
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
      if(monitor != null) {
        monitor.addObservation();
      }
    }
    return keywords;
  }

  
    /**
     * Expects the caller to already hold the write lock. The method takes no lock itself and logs
     * failures instead of throwing them.
     */
    private void _addOrUpdateKeywordStore(String fieldValue, String fieldName, Connection connection) {
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache._addOrUpdateKeywordStore", "",
                                                      Level.INFO, "OfflineCache._addOrUpdateKeywordStore");             
      monitor.start();
    }     
    try {      
        PreparedStatement stmt = connection.prepareStatement("UPDATE keywords_store\n" +
                                                             " SET count = count+1 \n" +
                                                             " WHERE field_type = ? and field_value = ?");
        stmt.setString(1,fieldName);
        stmt.setString(2,fieldValue);
        int rowsAffected = stmt.executeUpdate();
        // A count of zero means no row exists yet for this field type and value pair, so a new row
        // starts at count 1. Callers must hold the write lock so the update and the insert act as
        // one step.
        if(rowsAffected <= 0){
          stmt = connection.prepareStatement("INSERT INTO keywords_store\n" +
                                           " (field_type, field_value, count) \n" +
                                           " VALUES (?,?,?)");
          stmt.setString(1,fieldName);
          stmt.setString(2,fieldValue);
          stmt.setInt(3,1);
          stmt.executeQuery();
        }
    } catch(SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in _addOrUpdateKeywordStore : " + sqlException.getMessage());
        }  
    } catch(Exception e) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("Exception in _addOrUpdateKeywordStore : " + e.getMessage());
        }  
    } finally {
      if(monitor != null) {
        monitor.addObservation();
      }
    }
  }

  
  public void addOrUpdateKeywordStore(String fieldValue, String fieldName){
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.addOrUpdateKeywordStore", "",
                                                      Level.INFO, "OfflineCache.addOrUpdateKeywordStore");             
      monitor.start();
    }
        Connection connection = _getDBConnection();
        // The write lock covers both the increment and the possible insert, so two callers cannot
        // both insert the same pair.
        _dbWriteLock.lock();
        try {
            _addOrUpdateKeywordStore(fieldValue, fieldName, connection);
        } catch(Exception e) {
            if(logger.isLoggable(Level.WARNING)){
              logger.warning("Exception in addOrUpdateKeywordStore : " + e.getMessage());
            }  
        } finally {
            if(_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();  
            }
            updateDBSize();
            if(monitor != null){
              monitor.addObservation();
            }       
        }
  }

   

  public void storeKeywordsInDatabase(InputStream keywordsInputStream, String keywordsFieldType) {
    StringBuilder appendQuery = new StringBuilder();
    try {
        // A null stream or field type makes this a no-op. A read failure part way through keeps
        // the batches already written and drops the rest.
        if (keywordsInputStream != null && keywordsFieldType != null) {
        BufferedReader br = new BufferedReader(new InputStreamReader(keywordsInputStream));
        // Values are inlined as SQL literals, so single quotes are doubled
        String escapedFieldType = keywordsFieldType.replace("'", "''");
        String output;
        int counter = 0;
        while ((output = br.readLine()) != null) {
            counter++;
            // Each line is trimmed and its single quotes doubled before it becomes a literal. For
            // example, the line  O'Neil  becomes the tuple ('O''Neil','type'), followed by a
            // comma.
            appendQuery.append("('" + output.trim().replace("'", "''") + "','" + escapedFieldType + "'),");
            // Flushes a batch every 500 lines, so one INSERT never carries more than 500 value
            // tuples. The length check is always true here, since the counter only reaches 500
            // after appends.
            if (counter == 500 && appendQuery.length() > 0) {
                // Drops the trailing comma left by the last appended tuple, so the VALUES list
                // ends on a closing parenthesis.
                appendQuery.deleteCharAt(appendQuery.length() - 1);  
                _writeKeywordstoDatabase(appendQuery.toString());
                counter = 0;
                appendQuery =  new StringBuilder();
            }
        }
        // Writes the final partial batch. When the line count is an exact multiple of 500, the
        // builder is empty here and nothing more is sent.
        if (appendQuery.length() > 0) {
            appendQuery.deleteCharAt(appendQuery.length() - 1);
            _writeKeywordstoDatabase( appendQuery.toString());
        }
    }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception trying to read keywords file and construct appendQuery : " + e.getMessage());
      }  
    }
  }


  private void _writeKeywordstoDatabase(String query){
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache._writeKeywordstoDatabase", "",
                                                      Level.INFO, "OfflineCache._writeKeywordstoDatabase");             
      monitor.start();
    }
    
        Connection connection = _getDBConnection();
        _dbWriteLock.lock();
        try {
            if (query.length() > 0) {
                // The tuples are spliced into the SQL text rather than bound as parameters, so
                // callers must pass only text built by storeKeywordsInDatabase. The count column
                // is not set by this insert.
                PreparedStatement stmt = connection.prepareStatement("INSERT INTO keywords_store\n" +
                                              "(field_value, field_type) \n" +
                                              "VALUES "  + query);
                stmt.executeQuery();
            }
        } catch(SQLException sqlException) {
            if(logger.isLoggable(Level.WARNING)){
              logger.warning("SQLException in _writeKeywordstoDatabase : " + sqlException.getMessage());
            }  
        } catch(Exception e) {
           if(logger.isLoggable(Level.WARNING)){
             logger.warning("Exception in _writeKeywordstoDatabase : " + e.getMessage());
           }  
        } finally {
            if(_dbWriteLock.isHeldByCurrentThread()) {
                _dbWriteLock.unlock();  
            }
            updateDBSize();
            if(monitor != null){
              monitor.addObservation();
            }       
        } 
  }


  /* Returns the primary keys of all cached objects of the given type. */
  public Set<String> getPrimaryKeysForObjectByType(String objectType){
    Monitor monitor = null;
    if (Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) { 
      monitor = MonitorFactory.getInstance().getMonitor("OfflineCache.getPrimaryKeysForObjectByType", "",
                                                      Level.INFO, "OfflineCache.getPrimaryKeysForObjectByType");             
      monitor.start();
    }    
    Set<String> primaryKeys = new HashSet<String>();
    
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      try (PreparedStatement stmt =
           connection.prepareStatement("SELECT " + "pri_key\n" + "  FROM object\n" +
                                       "  WHERE obj_type = ?")) {
        stmt.setString(1, objectType);
        ResultSet results = stmt.executeQuery();
        while (results.next()) {
          primaryKeys.add(results.getString(1));
        }
        results.close();
      } catch (SQLException sqlException) {
        if(logger.isLoggable(Level.WARNING)){
          logger.warning("SQLException in getPrimaryKeysForObjectByType " + sqlException.toString());
        }
      }
    } catch (Exception e) {
      if(logger.isLoggable(Level.WARNING)){
        logger.warning("Exception in getPrimaryKeysForObjectByType " + e.toString());
      }
    } finally {
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
      if(monitor != null) {
        monitor.addObservation();
      }
    }
    return primaryKeys;
  }




  /**
   * Unlike the cache getters, a SQL failure here is rethrown as a CacheException instead of being
   * swallowed. A missing key returns null.
   */
  public String getProperty(String key) {
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    _dbReadLock.lock();
    try {
      String value = null;
      PreparedStatement stmt =
        connection.prepareStatement("SELECT value\n" + "  FROM config\n" + " WHERE key = ?");
      // Limits the query to 30 seconds, after which the driver raises an SQLException that becomes
      // a CacheException.
      stmt.setQueryTimeout(30);
      stmt.setString(1, key);
      ResultSet results = stmt.executeQuery();
      if (results.next())
        value = results.getString(1);
      results.close();
      return value;
    } catch (SQLException sqlException) {
      throw new CacheException("Get property failed: " + key, sqlException);
    } finally { 
      if(_dbLock.getReadHoldCount() > 0) {
        _dbReadLock.unlock();  
      }
    }
  }


  /**
   * A null value deletes the key. Otherwise the value is updated in place, or inserted if no row
   * changed.
   */
  public void setProperty(String key, String value) {
    //TODO: Production code should use a connection pool.
    Connection connection = _getDBConnection();
    _dbWriteLock.lock();
    try {
      PreparedStatement stmt;
      if (value == null) {
        stmt = connection.prepareStatement("DELETE FROM config WHERE key = ?");
        stmt.setString(1, key);
        stmt.execute();
      } else {
        stmt =
            connection.prepareStatement("UPDATE config\n" + "   SET value = ?\n" + " WHERE key = ?");
        stmt.setQueryTimeout(30);
        stmt.setString(1, value);
        stmt.setString(2, key);
        stmt.execute();
        // An update count of 0 means the key was absent, so the row is inserted with a timestamp.
        // The timestamp is not refreshed on later updates.
        if (stmt.getUpdateCount() == 0) {
          stmt =
              connection.prepareStatement("INSERT INTO config ( key, value, timestamp )\n" +
                                          " VALUES ( ?, ?, ? )");
          stmt.setQueryTimeout(30);
          stmt.setString(1, key);
          stmt.setString(2, value);
          stmt.setLong(3, _getTimeStamp());
          stmt.execute();
        }
      }
    } catch (SQLException sqlException) {
      throw new CacheException("Set property failed: " + key, sqlException);
    } finally {
      if(_dbWriteLock.isHeldByCurrentThread()) {
        _dbWriteLock.unlock();  
      }
    }
  }
}
