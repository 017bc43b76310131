/*
 * Stores and looks up login security tokens in the SECURITY_TOKEN table over JDBC, taking a fresh
 * connection from the factory in each method and handing it back for closing before returning. A
 * token is tied to a user through an authentication_id looked up in AUTHENTICATION by user name,
 * and a row whose authentication_id is null serves as the system token. Expiry is judged by
 * comparing verified_date with cutoffs the caller supplies, with separate cutoffs for regular and
 * long-term tokens. updateAccess pushes verified_date forward so a token keeps passing those
 * checks, and SQL errors raised while running statements come back as HubStorageException.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public final class SecurityTokenDAOImpl implements SecurityTokenDAO {

    private static final Logger log = Logger.getLogger(SecurityTokenDAOImpl.class);
    
    /**
     * Oracle takes the new id from security_token_seq, while the MySQL form leaves the id column
     * out for the database to fill. In both, if no AUTHENTICATION row has the user name, the
     * subselect yields NULL and the row is stored as the system token.
     */
    private static final String ORALCE_INSERT = "INSERT INTO SECURITY_TOKEN (security_token_id, authentication_id, token_value, issue_date, verified_date, is_long_term) VALUES (security_token_seq.NEXTVAL, (SELECT authentication_id from AUTHENTICATION WHERE user_name=?), ?, ?, ?, ?)";
    private static final String MYSQL_INSERT = "INSERT INTO SECURITY_TOKEN (authentication_id, token_value, issue_date, verified_date, is_long_term) VALUES ((SELECT authentication_id from AUTHENTICATION WHERE user_name=?), ?, ?, ?, ?)";

    private final ConnectionFactory connectionFactory;
    /**
     * Only ORACLE picks the Oracle statements; any other value falls through to the MySQL forms.
     */
    private final DBType type;

    public SecurityTokenDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    /**
     * Binds the user name first because the subselect holds placeholder 1, and returns the
     * generated key read from result column 1, the first key column requested by new int[]{1}. A
     * null issue or verified date fails with a NullPointerException at getTime before any SQL
     * runs.
     */
    @Override
    public int create(SecurityToken t) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String insertSQL = type == DBType.ORACLE ? ORALCE_INSERT : MYSQL_INSERT;
            ps = connection.prepareStatement(insertSQL, new int[]{1});
            ps.setString(1, t.getUserName());
            ps.setString(2, t.getTokenValue());
            ps.setTimestamp(3, new Timestamp(t.getIssueDate().getTime()));
            ps.setTimestamp(4, new Timestamp(t.getLastVerifiedDate().getTime()));
            ps.setBoolean(5, t.isLongTerm());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // This HubStorageException is not an SQLException, so the catch below does not rewrap
            // it, but the finally block still closes all three resources.
            if (!rs.next()) {
                throw new HubStorageException("Generated keys not returned");
            }
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Reads columns by name, so each query that feeds it must produce exactly these aliases. That
     * is why the system-token query selects NULL AS user_name.
     */
    private static final SecurityToken buildSecurityToken(ResultSet rs) throws SQLException {
        String userName = rs.getString("user_name");
        String tokenValue = rs.getString("token_value");
        Timestamp issueDate = rs.getTimestamp("issue_date");
        Timestamp verifiedDate = rs.getTimestamp("verified_date");
        boolean isLongTerm = rs.getBoolean("is_long_term");
        return new SecurityToken(userName, tokenValue, issueDate, verifiedDate, isLongTerm);
    }

    @Override
    public SecurityToken readSystemToken() throws HubStorageException {
        // The system token has no user, so no join is needed. If several rows have a null
        // authentication_id, only the first row the database returns is used, and null is returned
        // when there are none.
        String queryStr = "SELECT NULL AS user_name, S.token_value, S.issue_date, S.verified_date, S.is_long_term FROM SECURITY_TOKEN S WHERE S.authentication_id IS NULL";
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ResultSet rs = ctx.select(queryStr);
            SecurityToken token = null;
            if (rs.next()) {
                token = buildSecurityToken(rs);
            }
            return token;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
    }

    /**
     * A cutoff is the earliest verified_date still accepted. For example, with a regular cutoff of
     * 09:30, a regular token last verified at 10:00 matches and one verified at 09:00 does not.
     * The outer join keeps the system token, giving it a null user name.
     */
    @Override
    public SecurityToken readFromTokenValue(String tokenValue, Date regularExpiryTime, Date longTermExpiryTime) throws HubStorageException {
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ResultSet rs;
            // With no long-term cutoff, the regular cutoff applies to every token whatever its
            // is_long_term flag.
            if (longTermExpiryTime == null) {
                String queryStr = "SELECT A.user_name, S.token_value, S.issue_date, S.verified_date, S.is_long_term FROM SECURITY_TOKEN S LEFT OUTER JOIN AUTHENTICATION A ON S.authentication_id = A.authentication_id  WHERE token_value=? AND S.VERIFIED_DATE >= ?";
                rs = ctx.select(queryStr, tokenValue, regularExpiryTime);
            } else {
                // Here is_long_term, stored as 0 or 1, chooses which of the two cutoffs applies to
                // each row.
                String queryStr = "SELECT A.user_name, S.token_value, S.issue_date, S.verified_date, S.is_long_term FROM SECURITY_TOKEN S LEFT OUTER JOIN AUTHENTICATION A ON S.authentication_id = A.authentication_id  WHERE token_value=? AND ((S.is_long_term = 0 AND S.VERIFIED_DATE >= ?) OR (S.is_long_term = 1 AND S.VERIFIED_DATE >= ?))";
                rs = ctx.select(queryStr, tokenValue, regularExpiryTime, longTermExpiryTime);
            }
            if (!rs.next()) {
                return null;
            }
            SecurityToken token = buildSecurityToken(rs);
            return token;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
    }

    @Override
    public void deleteAll() throws HubStorageException {
        log.debug("Deleting all security tokens");
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("DELETE FROM SECURITY_TOKEN");
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("Error deleting all security tokens", ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Removes the rows created when create's user lookup found no match.
     */
    @Override
    public void deleteSystemToken() throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("DELETE FROM SECURITY_TOKEN WHERE authentication_id IS NULL");
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * A token value that matches no row is not an error, so the statement simply deletes nothing.
     */
    @Override
    public void deleteByTokenValue(String tokenValue) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("DELETE FROM SECURITY_TOKEN WHERE token_value=?");
            ps.setString(1, tokenValue);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * This is the complement of readFromTokenValue's two-cutoff filter. Its strict less-than means
     * a token verified exactly at the cutoff is kept here and still readable there. System tokens
     * are never removed, because a null authentication_id never equals the subselect.
     */
    @Override
    public void expireByUserName(String userName, Date regularExpiryTime, Date longTermExpiryTime) throws HubStorageException {
        SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            String sqlStr = "DELETE FROM SECURITY_TOKEN WHERE authentication_id=(SELECT authentication_id FROM AUTHENTICATION WHERE user_name=?) AND ((is_long_term = 0 AND verified_date < ?) OR (is_long_term = 1 AND verified_date < ?))";
            final int rowCount = ctx.update(sqlStr, userName, regularExpiryTime, longTermExpiryTime);
            if (rowCount != 0) {
                log.debug("Expired " + rowCount + " tokens for " + userName);
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
    }

    /**
     * Returns true only when exactly one row changed. An unknown token gives false, and if several
     * rows share the value, all of them are updated but the result is still false.
     */
    @Override
    public boolean updateAccess(String tokenValue, Date currentDate) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE SECURITY_TOKEN SET verified_date=? WHERE token_value=?");
            ps.setTimestamp(1, new Timestamp(currentDate.getTime()));
            ps.setString(2, tokenValue);
            final int rowCount = ps.executeUpdate();
            return (rowCount == 1);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }
}
