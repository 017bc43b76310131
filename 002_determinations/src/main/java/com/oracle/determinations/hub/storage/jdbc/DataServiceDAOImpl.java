/*
 * Stores and reads data service records in the DATA_SERVICE table over JDBC. Each public method
 * borrows a connection from the factory, runs its SQL and closes what it opened. The private
 * helpers instead run on a connection the caller passes in, so several writes can share one
 * transaction or one open result set. Rows are turned into DataService objects by a single mapper.
 * Rows with status 0 are the ones that the lookups, getAll and lastUpdate return by default. The
 * key methods walk every row's encoded password and secrets, trying the old, new and default
 * encoders in turn, either to check that each value can be decoded or to re-encode it under the
 * new encoder.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public final class DataServiceDAOImpl implements DataServiceDAO {

    /**
     * Shared by all instances; its debug lines name each service being checked but never log
     * decoded values.
     */
    private static final Logger log = Logger.getLogger(DataServiceDAOImpl.class);
    /**
     * Supplies a fresh connection for each public call; the private helpers never take connections
     * from it.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Picks the insert dialect in create: only ORACLE uses the sequence-based insert, and only
     * MYSQL fills the upsert's second parameter block.
     */
    private final DBType type;
    
    /**
     * The column list must match the names read in dataServiceFromResultSet. Callers append their
     * own WHERE clause, so the string must stay free of one.
     */
    private static final String DATA_SERVICE_SELECT = "SELECT data_service_id, service_name, "
            + "service_type, version, url, cx_site_name, last_updated, service_user, "
            + "service_pass, shared_secret, rn_shared_secret, status, soap_action_pattern, bearer_token_param, use_wss, wss_use_timestamp, metadata, use_trust_store FROM DATA_SERVICE";
    /**
     * The sixteen upsert parameters repeat the sixteen insert values in the same order, so create
     * binds each field twice, at n and n+16. With an existing key the row is updated rather than
     * rejected.
     */
    private static final String DATA_SERVICE_INSERT_MYSQL = "INSERT INTO DATA_SERVICE (service_name, "
        + "service_type, version, url, service_user, service_pass, shared_secret, rn_shared_secret,"
        + " cx_site_name, last_updated, soap_action_pattern, bearer_token_param,  use_wss, wss_use_timestamp, metadata, use_trust_store) VALUES "
        + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE service_name = ?, "
        + "service_type = ?, version = ?, url = ?, service_user = ?, service_pass = ?,  shared_secret = ?, rn_shared_secret = ?,  "
        + "cx_site_name = ?, last_updated = ?, soap_action_pattern = ?, bearer_token_param = ?, use_wss = ?, wss_use_timestamp = ?, metadata = ?, use_trust_store = ?";
    /**
     * The id comes from data_service_seq, so it has no placeholder; parameter 1 is service_name
     * and the numbering matches the MySQL insert for the first sixteen.
     */
    private static final String DATA_SERVICE_INSERT_ORACLE = "INSERT INTO DATA_SERVICE (data_service_id, service_name, "
        + "service_type, version, url, service_user, service_pass, shared_secret, rn_shared_secret,"
        + " cx_site_name, last_updated, soap_action_pattern, bearer_token_param, use_wss, wss_use_timestamp, metadata, use_trust_store) VALUES "
        + "(data_service_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Reads only the id, the name and the three encoded columns, which are all that testUserKey
     * and updateUserKey need.
     */
    private static final String DATA_SERVICE_SELECT_KEYS = "SELECT data_service_id, "
            + "service_name, service_pass, shared_secret, rn_shared_secret FROM DATA_SERVICE";
    
    public DataServiceDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    /**
     * Returns only rows with status 0, because this always passes includeDisabled as false. The
     * result is an empty list, not null, when no row matches.
     */
    @Override
    public List<DataService> getAll() throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        try {
            // The private overload leaves the connection open, so it is closed here once the list
            // has been built.
            return getAll(connection, false);
        } finally {
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Only 0 and 1 are accepted, and any other value fails before a connection is taken. Unlike
     * the other updates, this one leaves last_updated as it is, so lastUpdate sees the change only
     * through its count of status-0 rows.
     */
    @Override
    public void updateStatus(Integer id, int status) throws HubStorageException {
        if (status != 0 && status != 1) {
            throw new HubStorageException("unknown status " + status);
        } else {
            final Connection connection = this.connectionFactory.getConnection();
            PreparedStatement ps = null;
            try {
                ps = connection.prepareStatement("UPDATE DATA_SERVICE SET status=? WHERE data_service_id =?", new int[]{Statement.RETURN_GENERATED_KEYS});
                ps.setInt(1, status);
                // An id with no matching row updates nothing and raises no error.
                ps.setInt(2, id);
                ps.executeUpdate();
            } catch (SQLException ex) {
                throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
            } finally {
                DataSourceUtil.close(ps, connection);
            }
        }
    }

    /**
     * Sets the service user and stamps last_updated with the current time, so lastUpdate reports
     * the change. An unknown id updates nothing without raising an error.
     */
    @Override
    public void updateServiceUser(Integer id, String newServiceUser) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET service_user=?, "
                + "last_updated=? WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, newServiceUser);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating service user for connection", ex);
        } finally {
            // Closing the statement before the connection releases the statement first; it is
            // still null if prepareStatement threw.
            DataSourceUtil.close(ps);
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Runs the shared private helper on its own connection, which makes this a single-statement
     * update that also moves last_updated forward.
     */
    @Override
    public void updatePassword(Integer id, String newEncodedPassword) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        try {
            updatePassword(connection, id, newEncodedPassword);
        } finally {
            DataSourceUtil.close(connection);
        }
    }
    
    /**
     * Delegates to the connection-taking helper so that updateServiceDetails and updateUserKey can
     * run the same SQL inside their own transaction or loop.
     */
    @Override
    public void updateSharedSecret(Integer serviceId, String newEncodedSharedSecret) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        try {
            updateSharedSecret(connection, serviceId, newEncodedSharedSecret);
        } finally {
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Same pattern as updateSharedSecret, but for the rn_shared_secret column.
     */
    @Override
    public void updateRNSharedSecret(Integer serviceId, String newEncodedRNSharedSecret) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        try {
            updateRNSharedSecret(connection, serviceId, newEncodedRNSharedSecret);
        } finally {
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Inserts a new row and returns its generated id, or fails with HubStorageException when the
     * driver gives back no key. On MySQL, a duplicate key turns the insert into an update of the
     * existing row.
     */
    @Override
    public int create(DataService service) throws HubStorageException {
        log.debug("inserting new data service");
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement createStatement = null;
        ResultSet rs = null;
        try {
            final String insertSQL;
            if (this.type == DBType.ORACLE) {
                insertSQL = DATA_SERVICE_INSERT_ORACLE;
            } else {
                insertSQL = DATA_SERVICE_INSERT_MYSQL;
            }
            
            // Generated keys are requested here so that getGeneratedKeys further down can return
            // the new row's id.
            createStatement = connection.prepareStatement(insertSQL, 
                    new int[] {Statement.RETURN_GENERATED_KEYS});
            createStatement.setString(1, service.getName());
            createStatement.setString(2, service.getType().toString());
            // A service with no version is stored as SQL NULL, and the mapper reads NULL back as a
            // null version.
            if (null == service.getVersion()) {
                createStatement.setNull(3, java.sql.Types.VARCHAR);
            } else {
                createStatement.setString(3, service.getVersion().toString());
            }
            createStatement.setString(4, service.getUrl());
            createStatement.setString(5, service.getServiceUser());
            createStatement.setString(6, service.getEncodedServicePassword());
            createStatement.setString(7, service.getEncodedSharedSecret());
            createStatement.setString(8, service.getEncodedRNSharedSecret());
            createStatement.setString(9, service.getCxSiteName());
            // The insert time becomes last_updated, which is what lastUpdate takes its maximum
            // over.
            createStatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            createStatement.setString(11, service.getSOAPActionPattern());
            // An empty bearer token is stored as NULL: "" becomes NULL, "tok" stays "tok", and
            // null stays NULL.
            createStatement.setString(12, service.getBearerTokenParam()!= null && service.getBearerTokenParam().length() != 0 ? service.getBearerTokenParam(): null);
            // The WS-Security mode is stored as its numeric type code; dataServiceFromResultSet
            // turns that code back into the enum with fromType.
            createStatement.setInt(13, service.getWssUseType().getType());
            createStatement.setBoolean(14, service.isUseWSSTimestamp());
            createStatement.setString(15, service.getMetadata());
            // The flag is written as 1 or 0, and the mapper treats any non-zero value as true.
            createStatement.setInt(16, service.useTrustStore()?1:0);
            // Only the MySQL statement has the ON DUPLICATE KEY UPDATE placeholders 17 to 32.
            // Binding them for the Oracle insert would fail, because that statement has just
            // sixteen.
            if (this.type == DBType.MYSQL) {
                createStatement.setString(17, service.getName());
                createStatement.setString(18, service.getType().toString());
                if (null == service.getVersion()) {
                    createStatement.setNull(19, java.sql.Types.VARCHAR);
                } else {
                    createStatement.setString(19, service.getVersion().toString());
                }
                createStatement.setString(20, service.getUrl());
                createStatement.setString(21, service.getServiceUser());
                createStatement.setString(22, service.getEncodedServicePassword());
                createStatement.setString(23, service.getEncodedSharedSecret());
                createStatement.setString(24, service.getEncodedRNSharedSecret());
                createStatement.setString(25, service.getCxSiteName());
                createStatement.setTimestamp(26, new Timestamp(System.currentTimeMillis()));
                createStatement.setString(27, service.getSOAPActionPattern());
                createStatement.setString(28, service.getBearerTokenParam()!= null && service.getBearerTokenParam().length() != 0 ?service.getBearerTokenParam(): null);
                createStatement.setInt(29, service.getWssUseType().getType());
                createStatement.setBoolean(30, service.isUseWSSTimestamp());
                createStatement.setString(31, service.getMetadata());
                createStatement.setBoolean(32, service.useTrustStore());
            }
            createStatement.executeUpdate();
            
            rs = createStatement.getGeneratedKeys();
            // The first generated key is taken as the new data_service_id.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new HubStorageException("Generated keys not returned");
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, createStatement, connection);
        }
    }

    /**
     * Finds an enabled service by exact name and returns null when none matches. If several rows
     * match, only the first one the database returns is mapped.
     */
    @Override
    public DataService getByName(String serviceName) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(DATA_SERVICE_SELECT + " WHERE service_name = ? AND status = 0");
            ps.setString(1, serviceName);
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }
    
    @Override
    public DataService getById(Integer serviceId) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(DATA_SERVICE_SELECT + " WHERE data_service_id = ? AND status = 0");
            ps.setInt(1, serviceId.intValue());
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }
    
    /**
     * Same as the three-argument form with disabled rows excluded and the factory's NORMAL wait.
     */
    @Override
    public DataService getByType(DataServiceType serviceType) throws HubStorageException {
        return getByType(serviceType, false);
    }

    @Override
    public DataService getByType(DataServiceType serviceType, boolean includeDisabled) throws HubStorageException {
        return getByType(serviceType, includeDisabled, ConnectionFactory.WaitForConnection.NORMAL);
    }

    /**
     * Returns the first row of the given type, or null. Without an ORDER BY, which row comes first
     * is up to the database when several share a type.
     */
    @Override
    public DataService getByType(DataServiceType serviceType, boolean includeDisabled, ConnectionFactory.WaitForConnection waitForConnection) throws HubStorageException {
        // The wait mode goes to the factory, so the caller controls how this call waits for a
        // connection.
        final Connection connection = this.connectionFactory.getConnection(waitForConnection);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = DATA_SERVICE_SELECT + " WHERE service_type = ?";
            // When includeDisabled is true the status filter is left off, so a row with status 1
            // can be returned.
            if(!includeDisabled) {
                sql = sql + " AND status=0";
            }
            ps = connection.prepareStatement(sql);
            ps.setString(1, serviceType.toString());
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }
    
    /**
     * Removes the row outright rather than setting its status, so getByType with includeDisabled
     * can no longer find it either. An unknown id is not an error.
     */
    @Override
    public void deleteService(Integer id) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("DELETE FROM DATA_SERVICE WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Updates the connection details and sets status back to 0, which re-enables a disabled
     * service. Secrets, user and type are left as they are.
     */
    @Override
    public void updateServiceDetails(Integer id, String newServiceName, WebDataServiceVersion version, String newUrl, String cxSiteName, boolean useTrustStore)
            throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET url=?, "
                + "version=?, service_name=?, cx_site_name=?, last_updated=?, use_trust_store=?, status=0 WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, newUrl);
            // A null version clears the column, matching how create stores a missing version.
            if (version != null) {
                ps.setString(2, version.toString());
            } else {
                ps.setNull(2, java.sql.Types.VARCHAR);
            }
            ps.setString(3, newServiceName);
            ps.setString(4, cxSiteName);
            ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
            ps.setBoolean(6, useTrustStore);
            ps.setInt(7, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating service details", ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }
    
    /**
     * Rewrites every editable column and sets status to 0. The shared secret and password are
     * written only when their flags are true, so a false flag keeps the stored value even if the
     * matching argument is null.
     */
    @Override
    public void updateServiceDetails(Integer id, DataServiceType serviceType, String newServiceName, 
            WebDataServiceVersion version, String newUrl, String user, String cxSiteName, 
            boolean updateSharedSecret, String encodedSharedSecret,
            boolean updatePassword, String encodedPassword, String soapActionPattern, String bearerTokenParam, WSSecurityUseType wssUseType,
            boolean wssUseTimestamp, String metadata, boolean useTrustStore) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // Autocommit is switched off so that the main update and the optional secret and
            // password updates commit or roll back together.
            connection.setAutoCommit(false);
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET service_type=?, "
                + "url=?, version=?, service_name=?, service_user=?, cx_site_name=?, "
                + "last_updated=?, soap_action_pattern=?, bearer_token_param=?, use_wss=?, wss_use_timestamp=?, metadata=?, use_trust_store=?, status=0 WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, serviceType.toString());
            ps.setString(2, newUrl);
            if (version != null) {
                ps.setString(3, version.toString());
            } else {
                ps.setNull(3, java.sql.Types.VARCHAR);
            }
            ps.setString(4, newServiceName);
            ps.setString(5, user);
            ps.setString(6, cxSiteName);
            ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
            ps.setString(8, soapActionPattern);
            // Same empty-to-NULL rule for the bearer token as in create.
            ps.setString(9, bearerTokenParam!= null && bearerTokenParam.length() != 0 ?bearerTokenParam: null);
            // A null wssUseType throws a NullPointerException here, which the catch below rolls
            // back and wraps.
            ps.setInt(10, wssUseType.getType());
            ps.setBoolean(11, wssUseTimestamp);
            ps.setString(12, metadata);
            ps.setBoolean(13, useTrustStore);
            ps.setInt(14, id);
            ps.executeUpdate();
            
            // Pass the connection, so everything is in the same transaction
            if (updateSharedSecret) {
                updateSharedSecret(connection, id, encodedSharedSecret);
            }
            
            if (updatePassword) {
                updatePassword(connection, id, encodedPassword);
            }
            
            // Nothing written since setAutoCommit(false) is kept until this commit succeeds.
            connection.commit();
        } catch (Exception ex) {
            log.error("Error updating data servive", ex);
            try {
                connection.rollback();
            } catch (SQLException ex2) {
                log.error("Error rolling back failed dataservice update",ex2);
                // If the rollback itself fails, that failure is reported and the original
                // exception is only logged.
                throw new HubStorageException("Error rolling back failed update", ex2);
            }
            // A HubStorageException from the helpers is passed on unchanged instead of being
            // wrapped again.
            if (ex instanceof HubStorageException) {
                throw (HubStorageException)ex;
            }
            throw new HubStorageException("error updating service details", ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Reports the newest last_updated and the number of enabled rows, or EMPTY when there are
     * none. With three enabled rows stamped at t1 < t2 < t3, the result is (t3, 3). Because
     * updateStatus leaves last_updated untouched, disabling a row changes the count and can lower
     * the maximum.
     */
    @Override
    public DataServiceMeta lastUpdate() throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement("SELECT MAX(last_updated), COUNT(*) FROM DATA_SERVICE WHERE status =0");
            rs = ps.executeQuery();
            // An aggregate query without GROUP BY returns one row, even on an empty table, so the
            // count is what tells the two cases apart.
            if (rs.next()) {
                final int rows = rs.getInt(2);
                // With zero rows MAX(last_updated) is NULL, so EMPTY is returned instead of a meta
                // with a null date.
                if (rows > 0) {
                    final Date modified = rs.getTimestamp(1);
                    return new DataServiceMeta(modified, rows);
                } else {
                    return DataServiceMeta.EMPTY;
                }
            } else {
                return DataServiceMeta.EMPTY;
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }        
    }

    /**
     * Checks, without writing anything, that every stored secret and password can be decoded by at
     * least one of the three encoders. The decoded values are thrown away. The first value that
     * none of them can decode stops the scan.
     */
    @Override
    public void testUserKey(DecodingEncoder oldEncoder, DecodingEncoder newEncoder, DecodingEncoder defaultEncoder) throws HubStorageException, HubIncorrectKeyEncodingException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
            rs = ps.executeQuery();
            // Each row is checked in full, and a later row is reached only if every earlier value
            // decoded.
            while(rs.next()) {
                Integer id = rs.getInt("data_service_id");
                String name = rs.getString("service_name");
                log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);

                String sharedSecret = rs.getString("shared_secret");
                // wasNull refers to the column just read. NULL and all-blank values are skipped,
                // since there is nothing to decode.
                if (!rs.wasNull() && sharedSecret.trim().length() > 0) {
                    try {
                        // The order is old, then new, then default; the next encoder is tried only
                        // after an incorrect-key failure.
                        oldEncoder.decode(sharedSecret);
                        log.debug("Shared Secret successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException e) {
                        try {
                            newEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException e2) {
                            // If the default encoder also reports an incorrect key, that exception
                            // leaves the method as declared. Any HubEncodingException is wrapped
                            // by the outer catch instead.
                            defaultEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using default encoder");
                        }
                    } 
                }

                // Same three-step check as the shared secret, applied to the rn_shared_secret
                // column.
                String rnSharedSecret = rs.getString("rn_shared_secret");
                if (!rs.wasNull() && rnSharedSecret.trim().length() > 0) {
                    try {
                        oldEncoder.decode(rnSharedSecret);
                        log.debug("RN Shared Secret successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException e) {
                        try {
                            newEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException e2) {
                            defaultEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using default encoder");
                        }
                    }
                }

                // Same check again for the service password.
                String servicePassword = rs.getString("service_pass");
                if (!rs.wasNull() && servicePassword.trim().length() > 0) {
                    try {
                        oldEncoder.decode(servicePassword);
                        log.debug("Service pass successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException e) {
                        try {
                            newEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException e2) {
                            defaultEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded default encoder");
                        }
                    }                    
                }
            }
        } catch (HubEncodingException e) {
            throw new HubStorageException("Error using encoder", e);
        } catch (SQLException e) {
            throw new HubStorageException("Error retrieving encoded keys", e);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Re-encodes every stored secret and password under newEncoder. A value the new encoder
     * already decodes is left alone. Otherwise the plaintext is recovered with the old encoder, or
     * with the default encoder as a last resort, and then encoded with the new one and written
     * back. Returns 1 if any value had to be cleared because clearOnFail was set, or 0 otherwise.
     */
    @Override
    public int updateUserKey(DecodingEncoder oldEncoder, DecodingEncoder newEncoder, DecodingEncoder defaultEncoder, boolean clearOnFail) throws HubStorageException, HubIncorrectKeyEncodingException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Stays 0 unless a value is cleared. Several cleared values still give 1, not a count.
        int result = 0;
        try {
            ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
            rs = ps.executeQuery();
            // Writes go through the same connection while this result set is still open. Each
            // write changes only one row's own columns, and there is no commit or rollback
            // handling here.
            while(rs.next()) {
                Integer id = rs.getInt("data_service_id");
                String name = rs.getString("service_name");
                log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);
                
                String sharedSecret = rs.getString("shared_secret");
                // Blank or NULL values are skipped, as in testUserKey.
                if (!rs.wasNull() && sharedSecret.trim().length() > 0) {
                    try {
                        // Success here means the value is already under the new key, so it is not
                        // rewritten and its last_updated stays the same.
                        newEncoder.decode(sharedSecret);
                        log.debug("Shared Secret successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
                        String oldSharedSecret = null;
                        try {
                            oldSharedSecret = oldEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using old encoder.");
                        }   catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
                            try {
                                oldSharedSecret = defaultEncoder.decode(sharedSecret);
                                log.debug("Shared Secret successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                                log.debug("Could not decode dataservice data");
                                // With clearOnFail the undecodable secret is set to NULL, and
                                // oldSharedSecret stays null, so no re-encode follows.
                                if (clearOnFail) {
                                    updateSharedSecret(connection, id, null);
                                    result = 1;
                                    log.debug("Cleared Shared secret because 'clearOnFail' set to true");
                                } else {
                                    log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                                    // Without clearOnFail the scan stops with the earlier
                                    // old-encoder failure. An incorrect-key type leaves the
                                    // method, and an encoding type is wrapped by the outer catch.
                                    throw e2;
                                }
                            }
                        }
                        // Example: a secret stored under the old key fails the new decode, decodes
                        // with the old encoder, and is then encoded with newEncoder and saved
                        // together with a new last_updated.
                        if (oldSharedSecret != null) {
                            String newSharedSecret = newEncoder.encodeToString(oldSharedSecret);
                            updateSharedSecret(connection, id, newSharedSecret);
                            log.debug("Successfully updated shared secret");
                        }
                    } 
                }
                
                // The same new, then old, then default sequence, applied to rn_shared_secret.
                String rnSharedSecret = rs.getString("rn_shared_secret");
                if (!rs.wasNull() && rnSharedSecret.trim().length() > 0) {
                    try {
                        newEncoder.decode(rnSharedSecret);
                        log.debug("RN Shared Secret successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
                        String oldRnSharedSecret = null;
                        try {
                            oldRnSharedSecret = oldEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using old encoder.");
                        } catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
                            try {
                                oldRnSharedSecret = defaultEncoder.decode(rnSharedSecret);
                                log.debug("RN Shared Secret successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                                log.debug("Could not decode dataservice data");
                                if (clearOnFail) {
                                    updateRNSharedSecret(connection, id, null);
                                    result = 1;
                                    log.debug("Cleared RN Shared secret because 'clearOnFail' set to true");
                                } else {
                                    log.debug("Throwing error on RN shared secret because 'clearOnFail' set to false");
                                    // As with the shared secret, the old-encoder failure is what
                                    // gets rethrown when clearOnFail is false.
                                    throw e2;
                                }
                            }
                        }
                        if (oldRnSharedSecret != null) {
                            String newRnSharedSecret = newEncoder.encodeToString(oldRnSharedSecret);
                            updateRNSharedSecret(connection, id, newRnSharedSecret);
                            log.debug("Successfully updated RN shared secret");
                        }
                    }
                }
                
                // The same sequence for service_pass, using the private updatePassword on the
                // shared connection.
                String servicePassword = rs.getString("service_pass");
                if (!rs.wasNull() && servicePassword.trim().length() > 0) {
                    try {
                        newEncoder.decode(servicePassword);
                        log.debug("Service pass successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
                        String oldServicePassword = null;
                        try {
                            oldServicePassword = oldEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded using old encoder.");
                        } catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
                            try {
                                oldServicePassword = defaultEncoder.decode(servicePassword);
                                log.debug("Service pass successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                                log.debug("Could not decode dataservice data");
                                if (clearOnFail) {
                                    updatePassword(connection, id, null);
                                    result = 1;
                                    log.debug("Cleared service pass because 'clearOnFail' set to true");
                                } else {
                                    log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                                    // For the password, the default-encoder failure is the one
                                    // rethrown.
                                    throw e3;
                                }
                            }
                        }
                        if (oldServicePassword != null) {
                            String newServicePassword = newEncoder.encodeToString(oldServicePassword);
                            updatePassword(connection, id, newServicePassword);
                            log.debug("Successfully updated service pass");
                        }
                    }                    
                }
            }
            // Reached only after every row has been handled. Any writes already made stay in place
            // when a later row throws.
            return result;
        } catch (HubEncodingException e) {
            // At this level this catches failures that the inner multi-catches do not, such as
            // those from encodeToString, plus any encoding-type exception rethrown above.
            throw new HubStorageException("error re-encrypting data service.", e);
        } catch (SQLException e) {
            throw new HubStorageException("SQL error re-encrypting data service.", e);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Sets the password and both secrets to NULL on every row, with no WHERE clause and no
     * last_updated change, so lastUpdate reports the same values afterwards.
     */
    @Override
    public void clearEncoded() throws HubStorageException {
        final Connection conn = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("UPDATE DATA_SERVICE set service_pass=null, "
                    + "shared_secret=null, rn_shared_secret=null");
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new HubStorageException("error clearing encoded datas", e);
        } finally {
            DataSourceUtil.close(ps, conn);
        }
    }
    
    /**
     * Caller owns the connection. Only the result set and statement are closed here, so the
     * connection can be reused.
     */
    private List<DataService> getAll(Connection connection, boolean includeDisabled) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The appended WHERE depends on DATA_SERVICE_SELECT having no WHERE of its own.
            final String sql = includeDisabled ? DATA_SERVICE_SELECT : DATA_SERVICE_SELECT + " WHERE status = 0";
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            final List<DataService> services = new ArrayList<>();
            while (rs.next()) {
                final DataService ds = dataServiceFromResultSet(rs);
                services.add(ds);
            }
            return services;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps);
        }
    }
    
    /**
     * Runs on the caller's connection and takes part in its transaction when autocommit is off.
     * Only the statement is closed. A null value writes SQL NULL, which is how updateUserKey
     * clears a secret.
     */
    private void updateSharedSecret(Connection connection, Integer serviceId, String encodedSharedSecret) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET shared_secret = ?, "
                    + "last_updated=? WHERE data_service_id =?", 
                    new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, encodedSharedSecret);
            // Every secret change also moves last_updated, so lastUpdate notices re-keyed rows.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, serviceId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("Error updating shared secret", ex);
        } finally {
            DataSourceUtil.close(ps);
        }        
    }

    /**
     * Works like updateSharedSecret, but writes the rn_shared_secret column.
     */
    private void updateRNSharedSecret(Connection connection, Integer serviceId,
            String encodedRNSharedSecret) throws HubStorageException {
        log.debug("Updating rn_shared_secret");
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET rn_shared_secret = ?, "
                    + "last_updated=? WHERE data_service_id =?", 
                    new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, encodedRNSharedSecret);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, serviceId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("Error updating rn shared secret", ex);
        } finally {
            DataSourceUtil.close(ps);
        }        
    }
    
    /**
     * Connection-scoped password write used by the public updatePassword, updateServiceDetails and
     * updateUserKey. It stamps last_updated and closes only its statement.
     */
    private void updatePassword(Connection connection, Integer id, String newEncodedPassword) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET service_pass=?, "
                + "last_updated=? WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setString(1, newEncodedPassword);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        } finally {
            DataSourceUtil.close(ps);
        }                
    }
    
    /**
     * Maps the current row by column name, so it needs every column listed in DATA_SERVICE_SELECT.
     * The encoded secrets are passed through without being decoded.
     */
    private DataService dataServiceFromResultSet(ResultSet rs) throws HubStorageException {
        try {
            // getInt gives 0 for a NULL column, so NULL ids, statuses and flags read as 0.
            final Integer id =rs.getInt("data_service_id");
            final String serviceName = rs.getString("service_name");
            final DataServiceType type = DataServiceType.fromString(rs.getString("service_type"));
        WebDataServiceVersion version = null;
        final String versionStr = rs.getString("version");
        // A NULL version stays null instead of being parsed.
        if (versionStr != null) {
            version = WebDataServiceVersion.fromString(versionStr);
        }
            final String username = rs.getString("service_user");
            String url = rs.getString("url");
            // A NULL url becomes the empty string, so a mapped service never carries a null url.
            if(url == null) {
                url = "";
            }
            final String cxSiteName = rs.getString("cx_site_name");
            final String servicePass = rs.getString("service_pass");
            final String sharedSecret = rs.getString("shared_secret");
            final String rnSharedSecret = rs.getString("rn_shared_secret");
            final String bearerTokenParam = rs.getString("bearer_token_param");
            final boolean useWSSTimestamp = rs.getBoolean("wss_use_timestamp");
            // The stored code is narrowed to a byte before lookup. For example, 2 maps to whatever
            // WSSecurityUseType.fromType gives for 2.
            final WSSecurityUseType wssUseType = WSSecurityUseType.fromType((byte)rs.getInt("use_wss"));

            final Date lastUpdated = rs.getTimestamp("last_updated");
            final int status = rs.getInt("status");
            final String soapActionPattern = rs.getString("soap_action_pattern");
            final String metadata = rs.getString("metadata");
            // Any non-zero value counts as true, so rows written by setInt(1) and by
            // setBoolean(true) both read back as true.
            final boolean useTrustStore = rs.getInt("use_trust_store") != 0;
            return new DataService(id, serviceName, type, version, username, url, cxSiteName, lastUpdated, servicePass, sharedSecret, rnSharedSecret, soapActionPattern, bearerTokenParam, wssUseType, useWSSTimestamp, status, metadata, useTrustStore);
        } catch (SQLException e) {
            throw new HubStorageException("Error getting DataService.", e);
        }
    }

    /**
     * Stamps only last_updated with the current time, so lastUpdate reports a change without any
     * other column changing.
     */
    @Override
    public void updateDataServiceLastUpdate(Integer id) throws HubStorageException {
        final Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET  last_updated=? WHERE data_service_id =?", 
                new int[] {Statement.RETURN_GENERATED_KEYS});
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }
}
