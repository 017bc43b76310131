/*
 * Keeps password history in the AUTHENTICATION_PWD table over JDBC, with users and API clients
 * sharing one code path because both are keyed by authentication_id. An entity can have many rows:
 * status 1 marks the current password, and status 0 marks a superseded one. Adding a password
 * first demotes the current row and then inserts a new status-1 row stamped with the current time,
 * all inside one transaction. Reads either fetch the status-1 row or list rows newest first. Each
 * database method takes its own connection from the factory and passes it to DataSourceUtil.close
 * in a finally block.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class AuthenticationPasswordDAOImpl implements AuthenticationPasswordDAO
{
    /**
     * The MySQL insert omits the key column, while the Oracle form fills authentication_pwd_id
     * from authentication_pwd_seq.nextval; both bind the same four parameters in the same order.
     */
    private static final String INSERT_PWD_MYSQL =
        "INSERT INTO AUTHENTICATION_PWD" +
        " (authentication_id," +
        " password," +
        " created_date," +
        " status)" +
        " VALUES (?, ?, ?, ?)";

    private static final String INSERT_PWD_ORACLE =
            "INSERT INTO AUTHENTICATION_PWD" +
            " (authentication_pwd_id," +
            " authentication_id," +
            " password," +
            " created_date," +
            " status)" +
            " VALUES (authentication_pwd_seq.nextval, ?, ?, ?, ?)";

    private final ConnectionFactory connectionFactory;
    /**
     * Selects the insert dialect in addPassword; any value other than ORACLE uses the MySQL
     * statement.
     */
    private final DBType type;

    public AuthenticationPasswordDAOImpl(
        final ConnectionFactory connectionFactory,
        final DBType type)
    {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    @Override
    public AuthenticationPassword getPasswordByUserId(
        final int userId)
    throws HubStorageException
    {
        return getPasswordById(userId);
    }

    @Override
    public AuthenticationPassword getPasswordByClientId(
        final int clientId)
    throws HubStorageException
    {
        return getPasswordById(clientId);
    }

    /**
     * Returns the first status-1 row for the id, or null when there is none; the user and client
     * entry points both land here because they share the authentication_id column.
     */
    private AuthenticationPassword getPasswordById(
        final int userId)
    throws HubStorageException
    {
        AuthenticationPassword password = null;

        final Connection connection =
            this.connectionFactory.getConnection();

        PreparedStatement ps = null;

        ResultSet rs = null;

        try
        {
            ps =
                connection.prepareStatement(
                    "SELECT password, created_date FROM AUTHENTICATION_PWD WHERE authentication_id=? AND status=1");

            ps.setInt(1, userId);

            rs = ps.executeQuery();

            if (rs.next())
            {
                password = createFromResultSet(rs);
            }

            return password;
        }
        catch(SQLException e)
        {
            throw new HubStorageException("error getting user password", e);
        }
        finally
        {
            DataSourceUtil.close(
                rs,
                ps,
                connection);
        }
    }

    @Override
    public List<AuthenticationPassword> getAllPasswordsByClientId(
        final int clientId,
        final int max)
    throws HubStorageException
    {
        return getAllPasswordsById(clientId, max);
    }

    @Override
    public List<AuthenticationPassword> getAllPasswordsByUserId(
        final int userId,
        final int max)
    throws HubStorageException
    {
        return getAllPasswordsById(userId, max);
    }

    /**
     * Rows come newest first, and the loop stops after max rows, so max 3 over five stored
     * passwords yields the three latest, and a max of 0 or less returns an empty list. Because
     * rs.next() is tested before the count, the cursor moves one row further than it reads.
     */
    private List<AuthenticationPassword> getAllPasswordsById(
        final int userId,
        final int max)
    throws HubStorageException
    {
        final List<AuthenticationPassword> passwords =
            new ArrayList<AuthenticationPassword>();

        final Connection connection =
            this.connectionFactory.getConnection();

        PreparedStatement ps = null;

        ResultSet rs = null;

        int count = 0;

        try
        {
            ps =
                connection.prepareStatement(
                    "SELECT password, created_date FROM AUTHENTICATION_PWD WHERE authentication_id=? ORDER BY created_date DESC");

            ps.setInt(1, userId);

            rs = ps.executeQuery();

            while (rs.next() && count < max)
            {
                passwords.add(createFromResultSet(rs));

                count++;
            }

            return passwords;
        }
        catch(SQLException e)
        {
            throw new HubStorageException("error getting user passwords", e);
        }
        finally
        {
            DataSourceUtil.close(
                rs,
                ps,
                connection);
        }
    }

    @Override
    public void addUserPassword(
        final int userId,
        final String passwordEncoded)
    throws HubStorageException
    {
        addPassword(userId, passwordEncoded);
    }

    @Override
    public void addClientPassword(
        final int clientId,
        final String passwordEncoded)
    throws HubStorageException
    {
        addPassword(clientId, passwordEncoded);
    }

    /**
     * Auto-commit is switched off so that the demotion and the insert are committed together by
     * the single commit that follows both.
     */
    private void addPassword(
        final int id,
        final String passwordEncoded)
    throws HubStorageException
    {
        PreparedStatement updatePS = null;
        PreparedStatement insertPS = null;

        final Connection connection =
            this.connectionFactory.getConnection();

        try
        {
            final boolean oldAuto = connection.getAutoCommit();
            connection.setAutoCommit(false);

            updatePS =
                connection.prepareStatement(
                    "UPDATE AUTHENTICATION_PWD SET status=? WHERE status=? AND authentication_id=?");

            // Sets status 0 on whichever row currently has status 1 for this id; an entity with no
            // password yet simply updates no rows.
            updatePS.setInt(1, 0);
            updatePS.setInt(2, 1);
            updatePS.setInt(3, id);
            updatePS.executeUpdate();

            final String sqlStr;

            if (this.type == DBType.ORACLE)
            {
                sqlStr = INSERT_PWD_ORACLE;
            }
            else //mySQL
            {
                sqlStr = INSERT_PWD_MYSQL;
            }

            insertPS =
                connection.prepareStatement(sqlStr);

            insertPS.setInt(1, id);

            insertPS.setString(2, passwordEncoded);

            // created_date comes from the application clock, not the database, and it is the
            // column the history query orders by.
            insertPS.setTimestamp(
                3, new Timestamp(Calendar.getInstance().getTimeInMillis()));

            insertPS.setInt(4, 1);

            insertPS.execute();

            // The commit happens only after both statements succeed; an SQLException from either
            // one skips it and is rethrown as HubStorageException.
            connection.commit();

            connection.setAutoCommit(oldAuto);
        }
        catch(SQLException e)
        {
            throw new HubStorageException("error getting user passwords", e);
        }
        finally
        {
            DataSourceUtil.close(
                updatePS,
                insertPS,
                connection);
        }
    }

    /**
     * Resets every entity to the same encoded password in one transaction: all current rows are
     * demoted, then an INSERT ... SELECT adds one status-1 row for each AUTHENTICATION row.
     */
    @Override
    public void addPasswordAllUsers(
        final String passwordEncoded)
    throws HubStorageException
    {
        PreparedStatement updatePS = null;

        PreparedStatement insertPS = null;

        final Connection connection =
            this.connectionFactory.getConnection();

        // Starts as true so the finally block has a value to restore even when reading the
        // auto-commit flag throws.
        boolean oldAuto = true;

        try
        {
            oldAuto = connection.getAutoCommit();

            connection.setAutoCommit(false);

            updatePS =
                connection.prepareStatement(
                    "UPDATE AUTHENTICATION_PWD SET status=? WHERE status=?");

            updatePS.setInt(1, 0);

            updatePS.setInt(2, 1);

            updatePS.executeUpdate();

            insertPS =
                connection.prepareStatement(
                    "INSERT INTO AUTHENTICATION_PWD" +
                    " (authentication_id," +
                    " password," +
                    " created_date," +
                    " status)" +
                    " SELECT authentication_id, ? , ?, ?" +
                    "  FROM AUTHENTICATION;");

            // The three placeholders bind password, created_date and status in that order, while
            // authentication_id is taken from each AUTHENTICATION row.
            insertPS.setString(1, passwordEncoded);

            insertPS.setTimestamp(
                2,
                new Timestamp(Calendar.getInstance().getTimeInMillis()));

            insertPS.setInt(3, 1);

            insertPS.execute();

            connection.commit();
        }
        catch(SQLException e)
        {
            // On failure the partial demotion is rolled back before the rethrow; an error from the
            // rollback is swallowed so that the original SQLException is the one reported.
            try
            {
                connection.rollback();
            }
            catch (SQLException ignored)
            {
            }

            throw new HubStorageException("error getting user passwords", e);
        }
        finally
        {
            // Auto-commit is restored on both the success and failure paths, before the connection
            // is closed.
            try
            {
                connection.setAutoCommit(oldAuto);
            }
            catch (SQLException ignored)
            {
            }

            DataSourceUtil.close(
                updatePS,
                insertPS,
                connection);
        }
    }

    /**
     * Maps the password and created_date columns of the current row, copying created_date into a
     * java.util.Date through its millisecond value.
     */
    private AuthenticationPassword createFromResultSet(
        final ResultSet rs)
    throws SQLException
    {
        final String passwordText = rs.getString("password");

        final Date created =
            new Date(rs.getTimestamp("created_date").getTime());

        return new AuthenticationPassword(passwordText, created);
    }
}
