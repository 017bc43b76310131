/*
 * Stores and reads authentication records, interactive users and API clients, in an AUTHENTICATION
 * table over JDBC, with login passwords read from AUTHENTICATION_PWD and role links deleted from
 * AUTH_ROLE_COLL. Each public method takes a fresh connection from the ConnectionFactory, runs one
 * prepared statement or batch, and releases its resources before returning. No state is kept
 * between calls apart from the factory and the DBType fixed at construction. The DBType picks
 * between Oracle-style and MySQL-style SQL for the insert and the login lookup. Rows become User
 * objects when user_type is 0 and ApiClient objects otherwise, through one shared mapper that also
 * range-checks the stored codes, and every SQLException is rethrown as HubStorageException.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Declared final, so subclasses cannot override its JDBC behaviour.
 */
public final class UserDAOImpl implements UserDAO {

    private static final Logger log = Logger.getLogger(UserDAOImpl.class);
    /**
     * The MySQL form leaves authentication_id out, so the database assigns it on insert and create
     * reads it back as a generated key.
     */
    private static final String INSERT_AUTH_MYSQL = "INSERT INTO AUTHENTICATION (user_name, full_name, email, status, hub_admin, user_type) "
            + "VALUES (?, ?, ?, ?, ?, ?)";
    /**
     * The Oracle form takes the id from authentication_seq.NEXTVAL; the six placeholders keep the
     * same order in both forms, so create binds them identically whichever is chosen.
     */
    private static final String INSERT_AUTH_ORACLE = "INSERT INTO AUTHENTICATION (authentication_id, user_name, full_name, email, status, hub_admin, user_type) "
            + "VALUES (authentication_seq.NEXTVAL, ?, ?, ?, ?, ?, ?)";

    private final ConnectionFactory connectionFactory;
    /**
     * Set once in the constructor; only ORACLE selects the sequence insert and the ROWNUM login
     * query, and every other value falls through to the MySQL forms.
     */
    private final DBType type;

    public UserDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    /**
     * Delegates to getAuthForLogin and keeps the record only when its type code is 0, the code the
     * row mapper turns into a User; any other type gives null.
     */
    @Override
    public UserAuth getUserForLogin(String userName) throws HubStorageException {
        UserAuth user = getAuthForLogin(userName);
        if (user.getAuthType() == 0) {
            return user;
        } else {
            return null;
        }
    }

    /**
     * Mirror of getUserForLogin: keeps the record only when its type code is non-zero, the codes
     * the row mapper turns into an ApiClient, and otherwise returns null.
     */
    @Override
    public UserAuth getClientForLogin(String identifier) throws HubStorageException {
        UserAuth client = getAuthForLogin(identifier);
        if (client.getAuthType() != 0) {
            return client;
        } else {
            return null;
        }
    }

    /**
     * Returns at most one row: password rows joined to their AUTHENTICATION record, with real_user
     * set to 1 where user_name equals the identifier, sorted so a matching row comes first. When
     * no name matches, the top row is whichever other record the database lists first, so the
     * result carries realUser false while holding the caller's identifier; null comes back only
     * when the query yields no rows.
     */
    @Override
    public UserAuth getAuthForLogin(String identifier) throws HubStorageException {

        log.debug("getUserForLogin identifier=" + identifier);
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;

        String sql;
        // Oracle has no LIMIT, so the sorted query is wrapped and ROWNUM is applied outside it,
        // after ORDER BY has run; ROWNUM in the same level would be assigned before the sort.
        if (type == DBType.ORACLE) {
            sql = "SELECT * FROM ( "
                    + "SELECT a.*, p.password, p.created_date, (CASE when user_name=? THEN 1 ELSE 0 END) AS real_user "
                    + "FROM AUTHENTICATION_PWD p "
                    + "LEFT JOIN AUTHENTICATION a "
                    + "ON a.authentication_id = p.authentication_id "
                    + "WHERE p.status=1 "
                    + "ORDER BY real_user DESC) "
                    + "WHERE ROWNUM <= 1";
        } else {
            // LIMIT 1 keeps only the top row once real_user DESC has put a name match first.
            sql = "SELECT a.*, p.password, p.created_date, (CASE when user_name=? THEN 1 ELSE 0 END) AS real_user "
                    + "FROM AUTHENTICATION_PWD p "
                    + "LEFT JOIN AUTHENTICATION a "
                    + "ON a.authentication_id = p.authentication_id AND p.status=1 "
                    + "ORDER BY real_user DESC "
                    + "LIMIT 1";
        }

        try {
            ps = connection.prepareStatement(sql);
            // The single placeholder feeds the CASE comparison, not a WHERE filter, so the
            // identifier only ranks rows and never removes them.
            ps.setString(1, identifier);
            rs = ps.executeQuery();

            UserAuth user = null;

            boolean realUser = false;
            if (rs.next()) {
                int userId = rs.getInt("authentication_id");
                int status = rs.getInt("status");

                // Login accepts status codes 0 to 3; any other stored value aborts the lookup with
                // an exception instead of building a record.
                if (status < 0 || status > 3) {
                    throw new HubStorageException("Invalid value for user status " + status);
                }

                // Rejects change_password codes outside 0 to 3 before the record is built.
                int changePwd = rs.getInt("change_password");
                if (changePwd < 0 || changePwd > 3) {
                    throw new HubStorageException("Invalid value for user change_password " + changePwd);
                }

                int invalidLogins = rs.getInt("invalid_logins");
                Timestamp ts = rs.getTimestamp("last_login_timestamp");
                // wasNull reports on the column read last, last_login_timestamp, so a NULL column
                // gives a null Date instead of dereferencing a null Timestamp.
                Date lastLogin = rs.wasNull() ? null : new java.util.Date(ts.getTime());

                String password = rs.getString("password");
                Date passwordCreated = rs.getDate("created_date");
                // real_user is 1 only for a row whose user_name matched the identifier, and the
                // ordering placed such a row first when one exists.
                realUser = rs.getInt("real_user") == 1;
                int authType = rs.getInt("user_type");

                // The identifier stored is the one the caller passed, not the fetched row's
                // user_name; the two differ whenever realUser is false.
                user = new UserAuth(
                        realUser,
                        identifier,
                        userId,
                        authType,
                        password,
                        status,
                        invalidLogins,
                        lastLogin,
                        passwordCreated);
            }
            return user;

        } catch (SQLException ex) {
            // Driver errors surface as HubStorageException with the driver message in the text and
            // the SQLException kept as cause.
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            // Runs on success and on failure, handing the result set, statement and connection to
            // DataSourceUtil.close.
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Inserts a new AUTHENTICATION row with status 0 and returns the key the database generated
     * for it.
     */
    @Override
    public int create(AuthenticationEntity auth) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement createUserPS = null;
        ResultSet rs = null;
        try {
            // Only users carry a full name and email; for an API client both columns are bound as
            // SQL NULL.
            String fullName = auth.isUser() ? ((User) auth).getFullName() : null;
            String email = auth.isUser() ? ((User) auth).getEmail() : null;
            
            String insertSQL = type == DBType.ORACLE ? INSERT_AUTH_ORACLE : INSERT_AUTH_MYSQL;

            // new int[]{1} asks the driver to report the table's first column as the generated
            // key, which create returns as the new id.
            createUserPS = connection.prepareStatement(insertSQL, new int[]{1});

            createUserPS.setString(1, auth.getIdentifier());
            createUserPS.setString(2, fullName);
            createUserPS.setString(3, email);
            // Every new record starts with status 0, whatever status the entity object holds.
            createUserPS.setInt(4, 0);
            // hub_admin is stored as 1 or 0, the only two values the row mapper accepts when
            // reading it back.
            createUserPS.setInt(5, auth.isHubAdmin() ? 1 : 0);
            createUserPS.setInt(6, auth.getType());

            createUserPS.execute();
            rs = createUserPS.getGeneratedKeys();
            // Without a generated-key row the new id cannot be reported, so the insert is treated
            // as a storage failure rather than returning a default.
            if (rs.next()) {
                return rs.getInt(1);
            } else {
                throw new HubStorageException("Generated keys not returned");
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, createUserPS, connection);
        }
    }

    /**
     * Rewrites user name, full name, email and admin flag of the record with the entity's id;
     * status, type, change_password and login counters stay as they are. An id that matches
     * nothing updates zero rows without error.
     */
    @Override
    public void update(AuthenticationEntity authEntity) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET user_name = ?, full_name = ?, email = ?, hub_admin = ? WHERE authentication_id = ?");
            ps.setString(1, authEntity.getIdentifier());
            // As in create, a non-user entity sets full_name and email to NULL.
            ps.setString(2, authEntity.isUser() ? ((User) authEntity).getFullName() : null);
            ps.setString(3, authEntity.isUser() ? ((User) authEntity).getEmail() : null);
            ps.setInt(4, authEntity.isHubAdmin() ? 1 : 0);
            ps.setInt(5, authEntity.getId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Builds the WHERE clause from the three flags and returns every matching record ordered by
     * user_name, or an empty list. Example: includeUsers true, includeClients false,
     * includeDisabled false gives SELECT_USER + " WHERE user_type = 0 AND status <> 1 ORDER BY
     * user_name".
     */
    @Override
    public List<AuthenticationEntity> getAuthEntityAll(final boolean includeDisabled,
            final boolean includeUsers, boolean includeClients) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final List<AuthenticationEntity> auths = new ArrayList<AuthenticationEntity>();

        try {
            // Records whether a WHERE has been written, so the status filter joins with AND
            // instead of opening a second WHERE.
            boolean whereAdded = false;
            StringBuffer sql = new StringBuffer(SELECT_USER);
            // A type filter is written only when exactly one of the two flags is true; with both
            // true, or both false, no user_type condition is added and every type is returned.
            if (!includeUsers || !includeClients) {
                if (includeClients) {
                    sql.append(" WHERE user_type > ").append(0);
                    whereAdded = true;
                } else if (includeUsers) {
                    sql.append(" WHERE user_type = ").append(0);
                    whereAdded = true;
                }
            }
            if (!includeDisabled) {
                if (whereAdded) {
                    sql.append(" AND");
                } else {
                    sql.append(" WHERE");
                }
                // Status 1 is the code this query drops when disabled records are excluded.
                sql.append(" status <> ").append(1);
            }
            sql.append(" ORDER BY user_name");
            ps = connection.prepareStatement(sql.toString());
            rs = ps.executeQuery();
            while (rs.next()) {
                auths.add(createAuthEntityFromResultSet(rs));
            }
            return auths;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Looks the record up by id and returns null when absent; a record that is not an ApiClient
     * raises HubStorageException instead of failing the cast.
     */
    @Override
    public ApiClient getClientById(final int id) throws HubStorageException {
        final AuthenticationEntity auth = getAuthEntityById(id);
        if (auth != null && !(auth instanceof ApiClient)) {
            throw new HubStorageException("Authentication Entity with id " + id + " is not a User");
        }
        return (ApiClient) auth;
    }

    /**
     * Same pattern as getClientById: null for an unknown id, an exception when the record is an
     * ApiClient rather than a User.
     */
    @Override
    public User getUserById(int userId) throws HubStorageException {
        final AuthenticationEntity auth = getAuthEntityById(userId);
        if (auth != null && !(auth instanceof User)) {
            throw new HubStorageException("Authentication Entity with id " + userId + " is not a User");
        }
        return (User) auth;
    }

    /**
     * Maps the first row with that authentication_id, or returns null when the id is unknown.
     */
    @Override
    public AuthenticationEntity getAuthEntityById(int userId) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // SELECT_USER is declared further down, but as a compile-time constant String it is
            // already set when this runs.
            ps = connection.prepareStatement(SELECT_USER + " WHERE authentication_id = ?");
            ps.setInt(1, userId);
            rs = ps.executeQuery();

            AuthenticationEntity auth = null;
            if (rs.next()) {
                auth = createAuthEntityFromResultSet(rs);
            }
            return auth;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Name lookup through getAuthEntityByIdentifier; null when absent, an exception when the name
     * belongs to an API client.
     */
    @Override
    public User getUserByName(String userName) throws HubStorageException {
        final AuthenticationEntity auth = getAuthEntityByIdentifier(userName);
        if (auth != null && !(auth instanceof User)) {
            throw new HubStorageException("Authentication Entity with identifier " + userName + " is not a User");
        }
        return (User) auth;
    }

    /**
     * Name lookup that returns null when absent and throws when the name belongs to a User instead
     * of an ApiClient.
     */
    @Override
    public ApiClient getApiClientByIdentifier(final String identifir) throws HubStorageException {
        final AuthenticationEntity auth = getAuthEntityByIdentifier(identifir);
        if (auth != null && !(auth instanceof ApiClient)) {
            throw new HubStorageException("Authentication Entity with identifier " + identifir + " is not an ApiClient");
        }
        return (ApiClient) auth;
    }

    /**
     * Exact match on USER_NAME; if several rows share the name, only the first one returned is
     * mapped.
     */
    @Override
    public AuthenticationEntity getAuthEntityByIdentifier(String userName)
            throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_USER + " WHERE USER_NAME = ?");
            ps.setString(1, userName);
            rs = ps.executeQuery();

            AuthenticationEntity user = null;
            if (rs.next()) {
                user = createAuthEntityFromResultSet(rs);
            }
            return user;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Unlike getApiClientByIdentifier, the type check is in SQL, so a user record with this name
     * gives null rather than an exception.
     */
    @Override
    public ApiClient getClientByIdentifier(String identifier) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_USER + " WHERE user_name = ? AND user_type > 0");
            ps.setString(1, identifier);
            rs = ps.executeQuery();

            ApiClient client = null;
            if (rs.next()) {
                // The cast holds because user_type > 0 makes the mapper build an ApiClient for
                // this row.
                client = (ApiClient) createAuthEntityFromResultSet(rs);
            }
            return client;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Stores the value as given with no range check; the row mapper later rejects values other
     * than 0 and 1 when reading the row of a User.
     */
    @Override
    public void setChangePassword(int id, int changePassword) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET change_password = ? WHERE authentication_id = ?");
            ps.setInt(1, changePassword);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * No WHERE clause: every AUTHENTICATION row, users and API clients alike, gets the same
     * change_password value.
     */
    @Override
    public void setChangePasswordAllUsers(int changePassword) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET change_password = ?");
            ps.setInt(1, changePassword);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Writes the status code unchecked; both read paths reject stored codes outside 0 to 3.
     */
    @Override
    public void changeUserStatus(int id, int status) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET status = ? WHERE authentication_id = ?");
            ps.setInt(1, status);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * The timestamp comes from this JVM's clock via System.currentTimeMillis, not from the
     * database server.
     */
    @Override
    public void updateLoginTimestamp(int id) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET last_login_timestamp = ? WHERE authentication_id = ?");
            Timestamp now = new Timestamp(System.currentTimeMillis());
            ps.setTimestamp(1, now);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Counts records whose last login is strictly after the given instant; records with a NULL
     * last_login_timestamp never satisfy the comparison and are not counted.
     */
    @Override
    public int getLoginsSince(Date date) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement("SELECT COUNT(*) from AUTHENTICATION where last_login_timestamp > ?");
            Timestamp ts = new Timestamp(date.getTime());
            ps.setTimestamp(1, ts);
            rs = ps.executeQuery();

            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            return count;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Adds one to invalid_logins and, when lockUser is set, writes status 3, as two separate
     * statements on one connection.
     */
    @Override
    public void incrementInvalidLogin(int id, boolean lockUser,
            boolean fakeUpdate) throws HubStorageException {

        final Connection connection = connectionFactory.getConnection();
        try {

            PreparedStatement psUpdate = null;
            try {
                // The fake form's WHERE clause can never be true, so the statement is still sent
                // and executed but changes zero rows, and the id is not bound.
                if (fakeUpdate) {
                    psUpdate = connection.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins = (invalid_logins +1) "
                            + "WHERE authentication_id = -1 AND authentication_id <> -1");
                } else {
                    psUpdate = connection.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins = (invalid_logins +1) "
                            + "WHERE authentication_id = ?");
                    psUpdate.setInt(1, id);
                }
                psUpdate.executeUpdate();
            } finally {
                // Each statement is closed in its own finally, so a failure in the first still
                // releases it before the connection is released in the outer finally.
                DataSourceUtil.close(psUpdate);
            }

            // Status 3 is the value written to lock the record; the lock statement also has a fake
            // form that matches no rows.
            if (lockUser) {
                PreparedStatement psLock = null;
                try {
                    if (fakeUpdate) {
                        psLock = connection.prepareStatement("UPDATE AUTHENTICATION SET status = 3"
                                + " WHERE authentication_id = -1 AND authentication_id <> -1");
                    } else {
                        psLock = connection.prepareStatement("UPDATE AUTHENTICATION SET status = 3"
                                + " WHERE authentication_id = ?");
                        psLock.setInt(1, id);
                    }
                    psLock.executeUpdate();
                } finally {
                    DataSourceUtil.close(psLock);
                }
            }
        } catch (SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);

        } finally {
            DataSourceUtil.close(connection);
        }
    }

    /**
     * Overwrites the counter with the given value, for example 0 to reset it after a successful
     * login.
     */
    @Override
    public void setInvalidLogin(int id, int value) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET invalid_logins =? "
                    + "WHERE authentication_id = ?");
            ps.setInt(1, value);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Sets email to NULL on every row, users and API clients alike.
     */
    @Override
    public void clearAllUserEmail() throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION SET email=null");
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Shared by every lookup: reads one row of SELECT_USER's columns, builds a User for user_type
     * 0 and an ApiClient for 1 or 2, and throws HubStorageException on any stored code outside its
     * range instead of returning a partial object.
     */
    private static AuthenticationEntity createAuthEntityFromResultSet(
            ResultSet rs) throws SQLException, HubStorageException {

        int type = rs.getInt("user_type");
        if (type < 0 || type > 2) {
            throw new HubStorageException("Invalid value for user user_type " + type);
        }
        AuthenticationEntity entity;
        // Only User objects get full name, email, reset-password flag and invalid-login count; an
        // ApiClient receives just the common fields set below.
        if (type == 0) {
            User user = new User();
            entity = user;
            user.setFullName(rs.getString("full_name"));

            int changePwd = rs.getInt("change_password");
            // change_password must be 0 or 1 here, and 1 maps to resetPassword true.
            if (changePwd < 0 || changePwd > 1) {
                throw new HubStorageException("Invalid value for user change_password " + changePwd);
            }
            user.setResetPassword(changePwd == 1);

            user.setEmail(rs.getString("email"));
            user.setInvalidLogins(rs.getInt("invalid_logins"));
        } else {
            entity = new ApiClient();
        }

        // The raw type code is kept as well, so an ApiClient still records whether its code was 1
        // or 2.
        entity.setType(rs.getInt("user_type"));
        entity.setId(rs.getInt("authentication_id"));
        entity.setIdentifier(rs.getString("user_name"));

        int status = rs.getInt("status");
        if (status < 0 || status > 3) {
            throw new HubStorageException("Invalid value for user status " + status);
        }
        entity.setStatus(status);

        int hubAdmin = rs.getInt("hub_admin");
        if (hubAdmin < 0 || hubAdmin > 1) {
            throw new HubStorageException("Invalid value for hub admin " + hubAdmin);
        }
        entity.setHubAdmin(hubAdmin == 1);

        Timestamp ts = rs.getTimestamp("last_login_timestamp");
        // Same wasNull check as the login path, turning a NULL column into a null Date.
        Date d = rs.wasNull() ? null : new java.util.Date(ts.getTime());
        entity.setLastLogin(d);

        return entity;
    }

    /**
     * The column list the mapper relies on; a column missing here makes the named getters in
     * createAuthEntityFromResultSet throw SQLException.
     */
    private static final String SELECT_USER = "SELECT authentication_id, user_name, full_name, email, status, invalid_logins, "
            + "change_password, hub_admin, user_type, last_login_timestamp FROM AUTHENTICATION";

    /**
     * Accepts only type codes 0 to 2, the range the row mapper allows, and throws before any
     * statement is prepared for other values.
     */
    @Override
    public void changeUserType(Integer id, int userType) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        if (userType < 0 || userType > 2) {
            throw new HubStorageException("Invalid value for user user_type " + userType);
        }
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION set user_type =? where authentication_id = ?");
            ps.setInt(1, userType);
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Each id adds one parameter set to a single batch, and all updates are sent with one
     * executeBatch call.
     */
    @Override
    public void changeUserStatus(Integer[] userIds, int status) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE AUTHENTICATION set status =? where authentication_id = ?");
            for (int id : userIds) {
                ps.setInt(1, status);
                ps.setInt(2, id);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Deletes each id's role links, password rows and AUTHENTICATION row. The three batches are
     * filled in one loop and then executed in that order, so an id's rows in AUTH_ROLE_COLL and
     * AUTHENTICATION_PWD are removed before its AUTHENTICATION row.
     */
    @Override
    public void deleteUsers(Integer[] userIds) throws HubStorageException {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement deleteRolesPs = null;
        PreparedStatement deletePwdPs = null;
        PreparedStatement deleteUserPs = null;
        try {
            deleteRolesPs = connection.prepareStatement("DELETE FROM AUTH_ROLE_COLL where authentication_id = ?");
            deletePwdPs = connection.prepareStatement("DELETE FROM AUTHENTICATION_PWD where authentication_id = ?");
            deleteUserPs = connection.prepareStatement("DELETE FROM AUTHENTICATION where authentication_id = ?");
            for (int id : userIds) {
                deleteRolesPs.setInt(1, id);
                deleteRolesPs.addBatch();
                deletePwdPs.setInt(1, id);
                deletePwdPs.addBatch();
                deleteUserPs.setInt(1, id);
                deleteUserPs.addBatch();
            }
            deleteRolesPs.executeBatch();
            deletePwdPs.executeBatch();
            deleteUserPs.executeBatch();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(deleteRolesPs, deletePwdPs, deleteUserPs, connection);
        }
    }

    /**
     * Sets status for every record of one user_type, optionally skipping one id, and returns the
     * number of rows changed. Example: status 1, userType 0 and excludeUser 7 update every type-0
     * row except id 7.
     */
    @Override
    public int changeAllUserStatus(int status, int userType, Integer excludeUser)
            throws HubStorageException {
        String sql = excludeUser != null ? "UPDATE AUTHENTICATION SET status = ? where user_type=? AND authentication_id != ?" : "UPDATE AUTHENTICATION SET status = ? where user_type=?";

        // try-with-resources closes the statement and then the connection on every path, including
        // when an exception is thrown.
        try (Connection conn = connectionFactory.getConnection();
                PreparedStatement ps = conn.prepareStatement(sql)) {

            ps.setInt(1, status);
            ps.setInt(2, userType);
            // The third placeholder exists only in the excluding form of the SQL, so it is bound
            // only when excludeUser is non-null.
            if (excludeUser != null) {
                ps.setInt(3, excludeUser);
            }
            return ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException(
                    "SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
}
