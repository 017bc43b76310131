package oracle.apps.mobile.persistence.offline.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides methods to store, modify and fetch data in the offline storage cache
 *
 */
public class OfflineCache
{

    /**
     * The Logger instance
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);
    
    //------------------------------------------------------//
    //                      MEMBERS
    //------------------------------------------------------//
    
    private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
    /**
     * The lock pair is static, so every OfflineCache instance shares one database lock. Readers
     * can run together, while writers run alone.
     */
    private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();

    /**
     * Texts shown to the user when offline storage reaches or nears its limit. MEMROY_FULL_MESSAGE
     * becomes the text of the CacheException thrown by writeRecordsStoreContentToCache.
     */
    public enum Message {
        MEMROY_FULL_MESSAGE("Your offline storage is full. New objects will not be stored. " + 
            "Please go to Settings to increase your storage limit."),
        MEMROY_ALMOST_FULL_MESSAGE("You have used more than 90% of your offline storage. " + 
            "Please go to Settings to increase your storage limit.");

        private String _text;

        Message(String text) {
           _text = text;
        }
        public String getText() {
             return _text;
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
}
