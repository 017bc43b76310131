package oracle.apps.mobile.persistence.offline.cache;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

public class OfflineCache {

  /**
   * A single static lock is shared by every instance, because they all use the same database.
   * Reads run concurrently and writes run exclusively.
   */
  private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
  private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();

  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);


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
