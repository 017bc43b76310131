package oracle.apps.mobile.persistence.offline.cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.DisplayAttribute;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.ADFMobileLogger;

public class OfflineCache {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);

  /**
   * Enum to hold Storage messages
   */
  public static enum Message {
    MEMROY_FULL_MESSAGE("Your offline storage is full. New objects will not be stored. Please go to Settings to increase your storage limit."),
    MEMROY_ALMOST_FULL_MESSAGE("You have used more than 90% of your offline storage. Please go to Settings to increase your storage limit.");

    private String _text;

    private Message(String text) {
      this._text = text;
    }

    public String getText() {
      return this._text;
    }
  }

  private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
  private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();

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
}
