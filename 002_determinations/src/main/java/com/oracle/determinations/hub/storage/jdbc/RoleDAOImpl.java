/*
 * Reads and writes role data over JDBC: it resolves role names or role ids to Role objects from
 * the ROLE table and replaces or deletes a user's role links in AUTH_ROLE_COLL. Every lookup
 * returns a TreeMap keyed by role_name, so results come back sorted by name.
 * setRolesForUserCollection first calls getRolesByName to turn names into ids, then rewrites the
 * links. getRoleIdsForUserCollection reads role ids on one connection and passes that same open
 * connection to getRolesById.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public final class RoleDAOImpl implements RoleDAO
{
	/**
	 * Source of a new connection for each public call; each method releases what it obtains before
	 * returning.
	 */
	private final ConnectionFactory connectionFactory;

	@SuppressWarnings("unused")
	private final DBType type;

	public RoleDAOImpl(ConnectionFactory connectionFactory, DBType type)
	{
		super();
		this.connectionFactory = connectionFactory;
		this.type = type;
	}

	@Override
	public SortedMap<String,Role> getRolesByName(String... roleNames) throws HubStorageException
	{
		// Keyed by role_name, so a name passed twice, or returned twice, ends up as one entry, and
		// names with no ROLE row are simply absent.
		SortedMap<String,Role> roles = new TreeMap<>();

		// An empty argument array returns the empty map without opening a connection.
		if(roleNames.length>=1)
		{
			Connection connection = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			// Builds one placeholder per name: for three names the loop yields "?, ?, ?", which
			// keeps the IN list sized to the bind loop below.
			StringBuilder params = new StringBuilder("?");
	
			for(int i = 1;i<roleNames.length;i++)
			{
				params.append(", ?");
			}
	
			try
			{
				connection = this.connectionFactory.getConnection();
				ps = connection.prepareStatement("SELECT role_id, role_name FROM ROLE WHERE role_name IN (" + params.toString() + ")");
	
				for(int i = 0;i<roleNames.length;i++)
				{
					// JDBC parameter indexes start at 1, so name i is bound to placeholder i+1.
					ps.setString(i+1, roleNames[i]);
				}
				
				rs = ps.executeQuery();
				while(rs.next())
				{
					int id = rs.getInt("role_id");
					String roleName = rs.getString("role_name");
					roles.put(roleName,new Role(id, roleName));
				}
			}
			catch(SQLException ex)
			{
				throw new HubStorageException("SQL exception occurred: "+ex.getMessage(), ex);
			}
			finally
			{
				DataSourceUtil.close(rs, ps, connection);
			}
		}

		return roles;
	}

	@Override
	public void setRolesForUserCollection(int userId, int collId, Collection<String> roleNames) throws HubStorageException
	{
		// Only names found in ROLE survive this lookup, so unknown names are dropped silently
		// rather than raising an error.
		SortedMap<String, Role> roles = getRolesByName(roleNames.toArray(new String[roleNames.size()]));

		Connection connection = null;
		PreparedStatement ps = null;

		try
		{
			connection = this.connectionFactory.getConnection();
			// Replace semantics: every existing link for this user and collection is removed
			// first, so after the insert the stored roles are exactly the resolved set.
			ps = connection.prepareStatement("DELETE FROM AUTH_ROLE_COLL where authentication_id = ? and collection_id = ?");
			ps.setInt(1, userId);
			ps.setInt(2, collId);
			ps.execute();
			// Closed here because ps is reassigned below and the finally block closes only the
			// last statement.
			ps.close();
			// An empty or wholly unknown name list leaves the pair with no roles at all.
			if (roles.size() > 0)
			{
				ps = connection.prepareStatement("INSERT INTO AUTH_ROLE_COLL " + "(authentication_id, role_id, collection_id) VALUES" + "(?, ?, ?)");
	
				int roleId;
				for (Role r : roles.values())
				{
					roleId = r.getId();
					ps.setInt(1, userId);
					ps.setInt(2, roleId);
					ps.setInt(3, collId);
					// One insert per resolved role, sent to the database together by executeBatch.
					ps.addBatch();
				}
				ps.executeBatch();
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: "+ex.getMessage(), ex);
		}
		finally
		{
			DataSourceUtil.close(ps, connection);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public SortedMap<String, Role> getRoleIdsForUserCollection(int userId, int collId) throws HubStorageException
	{
        try (final Connection connection = connectionFactory.getConnection())
        {
            // The statement and result set are closed in the inner finally, before the still-open
            // connection is reused by getRolesById.
            PreparedStatement ps = null;
            ResultSet rs = null;
            List<Integer> roleIds = new ArrayList<>();
            try
            {
                String sql = "SELECT DISTINCT role_id from AUTH_ROLE_COLL WHERE authentication_id = ? AND collection_id = ? ORDER BY role_id";
                ps = connection.prepareStatement(sql);
                ps.setInt(1, userId);
                ps.setInt(2, collId);
                rs = ps.executeQuery();
                while (rs.next())
                {
                    roleIds.add(rs.getInt(1));
                }
            }
            finally
            {
                DataSourceUtil.close(rs, ps);
            }

            // Although the query orders by role_id, the returned map is ordered by role name.
            return getRolesById(connection, roleIds);
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
	}

	/**
	 * Uses the caller's connection and leaves it open; only its own statement and result set are
	 * closed here. An empty id list returns an empty map without querying.
	 */
	private static SortedMap<String, Role> getRolesById(final Connection connection, final List<Integer> roleIds) throws HubStorageException
	{
		SortedMap<String, Role> roles = new TreeMap<>();
		if (roleIds.isEmpty() == false)
		{
			PreparedStatement ps = null;
			ResultSet rs = null;
			// Same placeholder construction as getRolesByName: two ids give "?, ?".
			StringBuilder params = new StringBuilder("?");

			for (int i = 1; i < roleIds.size(); i++)
			{
				params.append(", ?");
			}

			try
			{
				ps = connection.prepareStatement("SELECT role_id, role_name FROM ROLE WHERE role_id IN (" + params.toString() + ")");

				for (int i = 0; i < roleIds.size(); i++)
				{
					ps.setInt(i + 1, roleIds.get(i));
				}

				rs = ps.executeQuery();
				while (rs.next())
				{
					int id = rs.getInt("role_id");
					String roleName = rs.getString("role_name");
					roles.put(roleName, new Role(id, roleName));
				}
			}
			catch (SQLException ex)
			{
				throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
			}
			finally
			{
				DataSourceUtil.close(rs);
				DataSourceUtil.close(ps);
			}
		}

		return roles;
	}

	@Override
	public void deleteRoleForUserType(String roleName, int userType) throws HubStorageException
	{
        PreparedStatement ps = null;
        try (final Connection connection = connectionFactory.getConnection())
        {
            // Deletes all AUTH_ROLE_COLL rows with matching role_name and user_type
            ps = connection.prepareStatement(
					"DELETE FROM AUTH_ROLE_COLL WHERE authentication_id IN " +
					"(SELECT authentication_id FROM AUTHENTICATION WHERE user_type = ?) AND " +
                            "role_id IN (SELECT role_id FROM ROLE WHERE role_name = ?)");
			ps.setInt(1, userType);
			ps.setString(2, roleName);
            ps.execute();
        }
        catch(SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred: "+ex.getMessage(), ex);
        }
        finally
        {
            DataSourceUtil.close(ps);
        }
	}
}
