package oracle.apps.mobile.persistence.offline.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Reads and writes the offline pending transaction and pending notification queue tables. Public
 * readers take the shared read lock of the class-wide lock around their queries, and the private
 * helpers run on a connection the caller supplies, without locking.
 */
public class OfflineCache {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);
    private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock _dbReadLock = OfflineCache._dbLock.readLock();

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


}
