/*
 * Saves binary snapshots as base-64 text split across numbered SNAPSHOT_CHUNK rows that hang off a
 * SNAPSHOT row, and rebuilds them by project version, deployment version or snapshot id. Writing
 * runs on an SQLContext the caller supplies and does not close, so the inserts join whatever other
 * work the caller does on that context. Each reader opens its own context from the connection
 * factory, joins the chunk text in chunk_sequence order and closes the context in finally. All
 * three byte readers decode the joined text, while getProjectVersionAsBase64 returns it as is. The
 * chunk size comes from the database server through dbServerDAO.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class SnapshotDAOImpl implements SnapshotDAO {

    private static final String INSERT_SNAPSHOT_MYSQL = "insert into SNAPSHOT (uploaded_date) VALUES (?)";
    /**
     * Oracle draws snapshot_id from snapshot_seq. MySQL omits the column so the database generates
     * it.
     */
    private static final String INSERT_SNAPSHOT_ORACLE = "insert into SNAPSHOT (snapshot_id, uploaded_date) VALUES (snapshot_seq.NEXTVAL, ?)";

    private final ConnectionFactory connectionFactory;
    private final DBType type;
    /**
     * Built with the same factory and type, and used only to learn the server's largest allowed
     * chunk.
     */
    private final DbServerDAOImpl dbServerDAO;

    public SnapshotDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
        dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
    }

    /**
     * Inserts the SNAPSHOT row first so its generated snapshot_id can key every chunk. Empty data
     * leaves a SNAPSHOT row with no chunks, which the readers turn back into empty text.
     */
    public int create(SQLContext ctx, ByteBuffer snapshotData) throws SQLException {
        char[] snapshotStr = Base64.encode(snapshotData);

        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        String insertSQL = type == DBType.ORACLE ? INSERT_SNAPSHOT_ORACLE : INSERT_SNAPSHOT_MYSQL;
        int newSnapshotId = ctx.insertRow(insertSQL, "snapshot_id", timestamp);

        int sizeInserted = 0;
        int chunkIndex = 0;
        // Leave 100K spare in each chunk for overheads, rounded down to a multiple of 4
        // so every chunk holds whole base-64 groups.
        int maxAllowedPacket = ((dbServerDAO.getMaxChunkSize(ctx) - 100000) / 4) * 4;
        // Example: if getMaxChunkSize returns 1,048,576, each chunk holds 948,576 characters. A
        // 2,000,000-character encoding is then stored as chunks 1 and 2 of 948,576 characters and
        // chunk 3 of 102,848.
        while (sizeInserted < snapshotStr.length) {
            String chunkStr;
            if ((snapshotStr.length - sizeInserted) > maxAllowedPacket) {
                chunkStr = new String(snapshotStr, sizeInserted, maxAllowedPacket);
            } else {
                chunkStr = new String(snapshotStr, sizeInserted, (snapshotStr.length - sizeInserted));
            }
            // The pre-increment numbers chunks from 1, and the readers sort on this number to put
            // the text back in order.
            ctx.execute("INSERT INTO SNAPSHOT_CHUNK (snapshot_id, chunk_sequence, chunk_slice) VALUES (?, ?, ?)", newSnapshotId, ++chunkIndex, chunkStr);
            sizeInserted += chunkStr.length();
        }
        return newSnapshotId;
    }
    
    /**
     * ByteBuffer.wrap shares the array without copying it.
     */
    public int create(SQLContext ctx, byte[] snapshotData) throws SQLException {
        return create(ctx, ByteBuffer.wrap(snapshotData));
    }

    /**
     * No matching project version yields an empty string rather than an exception.
     */
    @Override
    public String getProjectVersionAsBase64(int projectId, int projectVersion) throws HubStorageException {
        final String sql = "select ch.chunk_slice from PROJECT_VERSION v join SNAPSHOT_CHUNK ch on v.project_snapshot_id=ch.snapshot_id where v.project_id=? and v.project_version=? order by ch.chunk_sequence";
        StringBuilder snapshotStr = new StringBuilder();
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ResultSet rs = ctx.select(sql, projectId, projectVersion);
            // All rows are consumed inside the try, so the text is complete before the context is
            // closed in finally.
            while (rs.next()) {
                snapshotStr.append(rs.getString("chunk_slice"));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        return snapshotStr.toString();
    }

    /**
     * Runs the same query as getProjectVersionAsBase64, then decodes the joined text after the
     * context is closed.
     */
    @Override
    public byte[] getProjectVersionAsByteArray(int projectId, int projectVersion) throws HubStorageException {
        final String sql = "select ch.chunk_slice from PROJECT_VERSION v join SNAPSHOT_CHUNK ch on v.project_snapshot_id=ch.snapshot_id where v.project_id=? and v.project_version=? order by ch.chunk_sequence";
        StringBuilder snapshotStr = new StringBuilder();
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ResultSet rs = ctx.select(sql, projectId, projectVersion);
            while (rs.next()) {
                snapshotStr.append(rs.getString("chunk_slice"));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        try {
            // Decoding happens outside the SQL try, so bad data raises its own HubStorageException
            // separate from SQL errors.
            return Base64.decode(snapshotStr);
        } catch (InvalidBase64DataException ex) {
            throw new HubStorageException("Project version has invalid base-64 data", ex);
        }
    }

    /**
     * Finds the snapshot through the deployment's name and version number, not through an id.
     */
    @Override
    public byte[] getDeploymentVersion(String deploymentName, int deploymentVersion) throws HubStorageException {
        final String sql = "select ch.chunk_slice from DEPLOYMENT d join DEPLOYMENT_VERSION v on d.deployment_id = v.deployment_id join SNAPSHOT_CHUNK ch on v.snapshot_id = ch.snapshot_id where d.deployment_name = ? and v.deployment_version = ? order by ch.chunk_sequence";
        StringBuilder snapshotStr = new StringBuilder();
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ResultSet rs = ctx.select(sql, deploymentName, deploymentVersion);
            while (rs.next()) {
                snapshotStr.append(rs.getString("chunk_slice"));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        try {
            return Base64.decode(snapshotStr);
        } catch (InvalidBase64DataException ex) {
            throw new HubStorageException("snapshot has invalid base-64 data", ex);
        }
    }

    /**
     * Reads chunks straight by snapshot id, with no join.
     */
    @Override
    public byte[] getBySnapshotId(int snapshotId) throws HubStorageException {
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        StringBuilder snapshotStr = new StringBuilder();
        final String queryStr = "SELECT snapshot_id, chunk_sequence, chunk_slice FROM SNAPSHOT_CHUNK WHERE snapshot_id = ? ORDER BY chunk_sequence ASC";
        try {
            ResultSet rs = ctx.select(queryStr, snapshotId);
            while (rs.next()) {
                snapshotStr.append(rs.getString("chunk_slice"));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        try {
            return Base64.decode(snapshotStr);
        } catch (InvalidBase64DataException ex) {
            throw new HubStorageException("snapshot has invalid base-64 data", ex);
        }
    }

}
