package oracle.apps.mobile.persistence.offline.cache;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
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
import oracle.apps.mobile.util.ADFMobileLogger;

public class OfflineCache {
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);
  public static List<String> objectsWithIndices = new ArrayList<String>();
  private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
  private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
  private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();

  public enum Message {
    MEMROY_FULL_MESSAGE("Your offline storage is full. New objects will not be stored. Please go to Settings to increase your storage limit."),
    MEMROY_ALMOST_FULL_MESSAGE("You have used more than 90% of your offline storage. Please go to Settings to increase your storage limit.");

    private String _text;

    Message(String text) {
      this._text = text;
    }

    public String getText() {
      return this._text;
    }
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
        // rather than the string 'null'. Note that "isnot" with null also produces IS, not IS NOT.
        if(null != value && "null".equalsIgnoreCase(value.toString())) {
          return (columnName + " IS " + value);
        }
        return (columnName + " IS '" + literal + "'");
      } else if("isnot".equalsIgnoreCase(operator)) {
        if(null != value && "null".equalsIgnoreCase(value.toString())) {
          return (columnName + " IS " + value);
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
    try {
      // The type name is chosen in this order: alias, then base type, then the type name itself. A
      // comma-separated name means several types; display attributes come from the first one. If
      // lookup fails, def's own display attributes are used.
      objectType =
          def.getAliasTypeName() != null ? def.getAliasTypeName() : def.getBaseTypeName() == null ? def.getTypeName() :
          def.getBaseTypeName();
      objectTypes = objectType.split(",");
      displayAttributesDef = (AdfBCTypeDefinition)TypeLibrary.getInstance().getTypeDefinition(objectTypes[0]);
    } catch(Exception e) {}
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
        objDescrip = (ObjectDescrip)objectDescrips.get(count++);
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
}
