package oracle.apps.mobile.persistence.offline.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.UrlUtil;

public class OfflineCache {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(OfflineCache.class);

    public static List<String> objectsWithIndices = new ArrayList<String>();

    /**
     * The lock is static, so it is shared by every OfflineCache instance that uses the database.
     * Writers take the write lock and readers take the read lock.
     */
    private static final ReentrantReadWriteLock _dbLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock _dbReadLock = _dbLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock _dbWriteLock = _dbLock.writeLock();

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
                connection.prepareStatement("UPDATE object\nSET count = ?,\nlast_accessed = ?\nWHERE obj_type = ? AND pri_key = ?")) {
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

    public enum Message {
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
}
