package oracle.apps.mobile.persistence.offline.cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.DataMerger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores cached server objects as JSON rows in the object table, with per-object access and
 * favourite data in object_access. Reads and writes are coordinated by one read/write lock shared
 * by every instance.
 */
public class OfflineCache
{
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
    };

    public final static String TIME_FORMAT = "MMM d hh:mm aaa"; // date time format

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
}
