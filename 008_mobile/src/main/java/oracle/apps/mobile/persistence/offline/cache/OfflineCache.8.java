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
import oracle.apps.mobile.util.ADFMobileLogger;

public class OfflineCache 
{
    //Logger
    private static ADFMobileLogger logger = 
    ADFMobileLogger.createLogger(OfflineCache.class);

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

    private static final ReentrantReadWriteLock _dbLock = 
        new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock _dbReadLock = 
        _dbLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = 
        _dbLock.writeLock();

}
