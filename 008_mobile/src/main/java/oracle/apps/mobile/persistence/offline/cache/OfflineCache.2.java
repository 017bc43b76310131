package oracle.apps.mobile.persistence.offline.cache;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;
import org.json.JSONObject;

public class OfflineCache
{
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);
  public static List<String> objectsWithIndices = new ArrayList<String>();
  private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
  private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();
  private static final ConcurrentHashMap<String, String> _localIdToPrimaryKeyMap = new ConcurrentHashMap<String, String>();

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
      if (null == querySet || querySet.isEmpty())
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
}
