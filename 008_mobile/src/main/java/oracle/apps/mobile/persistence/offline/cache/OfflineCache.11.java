package oracle.apps.mobile.persistence.offline.cache;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
import org.json.JSONObject;

public class OfflineCache {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(OfflineCache.class);
    /**
     * One static lock is shared by every OfflineCache instance. All writes to the local database
     * are serialized, and reads are allowed only while no write is in progress.
     */
    private static final ReentrantReadWriteLock _dbLock =
        new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock _dbReadLock =
        _dbLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock =
        _dbLock.writeLock();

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
                // Indices, the display object and access are refreshed only for updates, because
                // only updates change objectDescrip.payload.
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

}
