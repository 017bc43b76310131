/*
 * Writes rows to the LOG_ENTRY table and reads them back, choosing the SQL dialect by DBType.
 * ORACLE draws ids from a sequence; every other type lets the table assign them. addEntry flattens
 * line breaks in the message, inserts it with the current time, and retries once with a shortened
 * message when the insert fails and the message exceeds the database chunk size. It then deletes
 * rows older than the newest MAX_LOG_ENTRIES. getAllLogEntries reverses the line-break escaping
 * and returns the newest id first. The chunk size is read once through DbServerDAO and cached.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CustomerLogEntry;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.hub.storage.LogEntryDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Supports reading and adding rows to the LOG_ENTRY table
 *
 */
public final class LogEntryDAOImpl implements LogEntryDAO {

    /**
     * Both insert forms bind the same five parameters in the same order, so addEntry can fill
     * either one the same way.
     */
    private static final String INSERT_LOG_MYSQL = "INSERT INTO LOG_ENTRY (entry_timestamp, entry_type, code, origin, message) VALUES (?, ?, ?, ?, ?)";
    private static final String INSERT_LOG_ORACLE = "INSERT INTO LOG_ENTRY (log_entry_id, entry_timestamp, entry_type, code, origin, message) VALUES (log_entry_seq.NEXTVAL, ?, ?, ?, ?, ?)";

    private static final Logger log = Logger.getLogger(LogEntryDAOImpl.class);

    /**
     * Row cap used by both overflow deletes.
     */
    private static final int MAX_LOG_ENTRIES = 1000;
    /**
     * Takes the oldest timestamp among the 1000 newest rows and deletes rows strictly older than
     * it. Rows that share that cutoff timestamp are all kept.
     */
    private static final String DELETE_OVERFLOW_MYSQL = "DELETE FROM LOG_ENTRY WHERE entry_timestamp < "
        + "(SELECT Min(l.entry_timestamp) FROM "
        + "(SELECT entry_timestamp FROM LOG_ENTRY ORDER BY entry_timestamp DESC LIMIT " + MAX_LOG_ENTRIES + ") as l)";

    //The inner query returns the newest entries,
    //then it selects their minimum timestamp and the older remainder of the table is deleted
    private static final String DELETE_OVERFLOW_ORACLE =
            "DELETE FROM LOG_ENTRY WHERE entry_timestamp < " +
            "(SELECT Min(entry_timestamp) FROM " +
                "(SELECT * FROM (SELECT * FROM LOG_ENTRY ORDER BY entry_timestamp DESC) " +
                    "WHERE ROWNUM < " + MAX_LOG_ENTRIES + "))";

    private final ConnectionFactory connectionFactory;
    /**
     * Built in the constructor over the same factory and type; used only to read the chunk size.
     */
    private final DbServerDAO dbServerDAO;

    //Max size of one chunk
    private int _maxChunkSize = 0; // 0=uninitialized

    // Database's type in the matter of DB specific SQL syntax, functions
    private final DBType type;

    public LogEntryDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
        this.dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
    }

    /*
     * The chunk size reported by the database, less a safety margin of 10000.
     */
    private int getMaxChunkSize() throws HubStorageException {
        // Read once and cached; for example, a reported 65535 becomes 55535. A reported value of
        // 10000 leaves 0 and is fetched again on the next call. Anything below 10000 stays cached
        // as a negative number, and every call throws.
        if (_maxChunkSize == 0) {
            _maxChunkSize = dbServerDAO.getMaxChunkSize() - ((int)(10000f));
        }
        if (_maxChunkSize < 1) {
            throw new HubStorageException("error getting chunk size from database");
        }
        return _maxChunkSize;
    }

    /*
     * Returns the message cut to at most maxSizeInBytes UTF-8 bytes.
     */
    private String getTruncatedByBytes(String message, int maxSizeInBytes) throws HubStorageException {
        byte[] messageBytes;
        try {
            // UTF-8 is a charset every JVM must support, so this catch is not expected to run.
            messageBytes = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new HubStorageException("Error trying to get UTF-8 bytes of a string", e);
        }

        if (messageBytes.length <= maxSizeInBytes) {
            return message;
        }

        // Copies the first maxSizeInBytes bytes. A cut inside a multi-byte character leaves a
        // partial sequence, which the decoder replaces with the replacement character.
        byte[] newMessageBytes = new byte[maxSizeInBytes];
        System.arraycopy(messageBytes, 0, newMessageBytes, 0, maxSizeInBytes);
        return new String(newMessageBytes, Charset.forName("UTF-8"));
    }

    @Override
    public void addEntry(String entryType, String code, String message, String origin) throws HubStorageException {
        // Replace all new line carets with escaped ones to have one-line messages
        message = message.replace("\n", "\\n");

        // NO_WAIT, so writing a log entry never blocks the caller for the retry window; a missing
        // DataSource throws at once.
        Connection connection = connectionFactory.getConnection(ConnectionFactory.WaitForConnection.NO_WAIT);

        try {
            // Any type other than ORACLE uses the MySQL syntax.
            String insertSql = (this.type == DBType.ORACLE)?INSERT_LOG_ORACLE:INSERT_LOG_MYSQL;
            try (final PreparedStatement createStatement = connection.prepareStatement(insertSql)) {
                    // The timestamp comes from the JVM clock, not the database.
                    createStatement.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    createStatement.setString(2, entryType);
                    createStatement.setString(3, code);
                    createStatement.setString(4, origin);
                    createStatement.setString(5, message);
                    createStatement.executeUpdate();
            } catch (SQLException e) {
                // Retry once with a truncated message if it is longer than one chunk
                int maxSize = getMaxChunkSize();
                // Only a message longer than the chunk size gets the truncated retry; any other
                // insert failure is rethrown with its cause.
                if (message.length() > maxSize) {
                    log.warn("LOG_ENTRY message is too large to log, truncating...");
                } else {
                    throw new HubStorageException("Failed to add log entry", e);
                }

                // Shortened to at most maxSize UTF-8 bytes, so the retry stores a message no
                // larger than one chunk.
                message = getTruncatedByBytes(message, maxSize);
                // The only difference to the previous try is the message
                try (final PreparedStatement truncatedCreateStatement = connection.prepareStatement(insertSql)) {
                    // A fresh timestamp, so the stored time is the time of the retry.
                    truncatedCreateStatement.setTimestamp(1, new Timestamp(Calendar.getInstance().getTimeInMillis()));
                    truncatedCreateStatement.setString(2, entryType);
                    truncatedCreateStatement.setString(3, code);
                    truncatedCreateStatement.setString(4, origin);
                    truncatedCreateStatement.setString(5, message);
                    truncatedCreateStatement.executeUpdate();
                } catch (Exception e2) {
                    throw new HubStorageException("Failed to add log entry, even after truncation", e2);
                }
            }

            //limiting the overflowing entries
            String delOverflowSql = (this.type == DBType.ORACLE)?DELETE_OVERFLOW_ORACLE:DELETE_OVERFLOW_MYSQL;
            // Trimming runs after each successful insert, on the same connection. A failure here
            // is reported even though the insert already ran.
            try (final PreparedStatement deleteStatement = connection.prepareStatement(delOverflowSql)) {
                deleteStatement.executeUpdate();
            } catch (SQLException e) {
                throw new HubStorageException("Error removing overflow log messages", e);
            }
        } finally {
            // Closes the connection on every path, including throws from the retry and the trim.
            DataSourceUtil.close(connection);
        }
    }

    @Override
    public List<CustomerLogEntry> getAllLogEntries() throws HubStorageException {
        // Uses the NORMAL wait, so a missing DataSource can block for about 30 seconds before
        // failing.
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final ArrayList<CustomerLogEntry> logEntries = new ArrayList<>();

        try {
            ps = connection.prepareStatement("SELECT log_entry_id, entry_timestamp, entry_type, code, origin, message FROM LOG_ENTRY ORDER BY log_entry_id DESC");
            rs = ps.executeQuery();
            while (rs.next()) {
                String message = rs.getString(6);
                if (message != null) {
                    // Undoes the escaping from addEntry, turning each two-character backslash-n
                    // back into a line break.
                    message = message.replace("\\n", "\n");
                }
                // Arguments go id, timestamp, type, code, message, origin. Origin is read from
                // column 5 but passed after the message from column 6.
                final CustomerLogEntry logEntry = new CustomerLogEntry(rs.getInt(1), rs.getTimestamp(2),
                        rs.getString(3), rs.getString(4), message, rs.getString(5));
                logEntries.add(logEntry);
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }

        return logEntries;
    }

    @Override
    public int getLogEntryCount() throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            ps = connection.prepareStatement("SELECT COUNT(*) FROM LOG_ENTRY");
            rs = ps.executeQuery();

            // COUNT(*) returns one row even on an empty table (value 0), so the else branch is not
            // expected to run.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new HubStorageException("could not get count from LOG_ENTRY table. ResultSet was empty");
            }
        } catch (SQLException e) {
            throw new HubStorageException("Error getting count from LOG_ENTRY table", e);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }
}
