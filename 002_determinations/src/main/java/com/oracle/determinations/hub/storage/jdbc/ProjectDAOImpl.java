/*
 * Stores projects, their numbered versions, the per-version record of changed objects, and
 * per-object authoring locks in a relational database, picking Oracle or MySQL SQL from the
 * configured DBType. Each public method opens its own SQLContext from the connection factory, runs
 * its statements, rethrows any SQLException as HubStorageException and closes the context in a
 * finally block. createVersion and trySetObjectStatus delay the commit so that their several
 * writes are committed together. createVersion also writes the project data through the shared
 * SnapshotDAOImpl on the same context. Reads build Project and ProjectVersion objects from result
 * rows, and getChangedObjects folds the change history into one net change per object.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ChangeType;
import com.oracle.determinations.hub.model.Project;
import com.oracle.determinations.hub.model.ProjectVersion;
import com.oracle.determinations.hub.model.WorkSite;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ProjectDAOImpl implements ProjectDAO
{
	/**
	 * In each Oracle/MySQL pair, the Oracle form fills the id column from a named sequence and the
	 * MySQL form leaves the id out; both take the same ? parameters in the same order, so one
	 * parameter array serves either database.
	 */
	private static final String INSERT_PROJECT_MYSQL           = "INSERT INTO PROJECT (project_name, project_description, last_updated) values (?,?,?)";
	private static final String INSERT_PROJECT_ORACLE          = "INSERT INTO PROJECT (project_id, project_name, project_description, last_updated) values (project_seq.NEXTVAL,?,?,?)";
	private static final String INSERT_PROJECT_VERSION_MYSQL   = "INSERT INTO PROJECT_VERSION (project_id, project_version, project_snapshot_id, user_name, opa_version, description, creation_date) values (?,?,?,?,?,?,?)";
	private static final String INSERT_PROJECT_VERSION_ORACLE  = "INSERT INTO PROJECT_VERSION (project_version_id, project_id, project_version, project_snapshot_id, user_name, opa_version, description, creation_date) values (project_version_seq.NEXTVAL,?,?,?,?,?,?,?)";
	private static final String INSERT_PO_STATUS_MYSQL         = "INSERT into PROJECT_OBJECT_STATUS (project_id, object_name, lock_machine, lock_folder, lock_user, lock_timestamp) values (?,?,?,?,?,?)";
	private static final String INSERT_PO_STATUS_ORACLE        = "INSERT into PROJECT_OBJECT_STATUS (project_object_status_id, project_id, object_name, lock_machine, lock_folder, lock_user, lock_timestamp) values (project_object_status_seq.NEXTVAL,?,?,?,?,?,?)";
	
	private final ConnectionFactory connectionFactory;
	private final DBType type;
	/**
	 * Built with the same factory and type as this DAO; createVersion passes its own context to it
	 * so the snapshot row goes through that context before the delayed commit.
	 */
	private final SnapshotDAOImpl snapshotDAO;
	
	public ProjectDAOImpl(final ConnectionFactory connectionFactory, final DBType type)
	{
		this.connectionFactory = connectionFactory;
		this.type = type;
		snapshotDAO = new SnapshotDAOImpl(connectionFactory, type);
	}

	@Override
	public Project findProjectByName(final String name) throws HubStorageException
	{
		List<Project> projects = selectProjects(name);
		// Returns the first matching row, or null when no live project has that name; deleted
		// projects never match because selectProjects requires deleted_timestamp to be null.
		return projects.size() > 0 ? projects.get(0) : null;
	}
	
	@Override
	public List<Project> getAllProjects() throws HubStorageException
	{
		return selectProjects(null);
	}
	
	@Override
	public int getUploadsSince(final Date date) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// Counts every version row created strictly after the given date, with no check of
			// deleted_timestamp; count(*) always yields one row, so the result of rs.next() is not
			// checked.
			java.sql.ResultSet rs = context.select("SELECT count(*) from PROJECT_VERSION where creation_date > ?", new Object[] {date});
			rs.next();
			return rs.getInt(1);
		}
		catch(SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}
	
	private List<Project> selectProjects(final String projectName) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		List<Project> projects = new ArrayList<Project>();
		try
		{
            // The left join keeps projects that have no version yet, because "v.deleted_timestamp
            // is null" is also true when no version row matched; only the row whose number equals
            // latest_version is joined, so each project gives at most one row.
            String sql = "SELECT p.project_id, project_name, project_description, latest_version, last_updated, " +
                         "v.project_version_id, v.project_version, v.description, v.creation_date, v.user_name from PROJECT p " +
                         "left join PROJECT_VERSION v on v.project_id = p.project_id and v.project_version = p.latest_version " +
                         "where p.deleted_timestamp is null and v.deleted_timestamp is null";
            ResultSet rs;
            // With a name, the query filters to that project; with null, it returns all live
            // projects sorted by name, which is how getAllProjects works.
            if (projectName != null)
            {
            	rs = context.select(sql + " and project_name=?", new Object[] { projectName });
            }
            else
            {
            	rs = context.select(sql + " order by project_name", new Object[0]);
            }

			while(rs.next())
			{
				Project proj = createProjectObject(rs);
				projects.add(proj);
			}
			return projects;
		}
		catch(SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}
	
	private Project createProjectObject(final ResultSet rs) throws SQLException
	{
		Project proj = new Project();
		proj.setId(rs.getInt("project_id"));
		proj.setName(rs.getString("project_name"));
		proj.setDescription(rs.getString("project_description"));
		proj.setLastUpdated(rs.getTimestamp("last_updated"));
		// getInt returns 0 for SQL NULL, so wasNull is what shows whether the project has any
		// version; the joined version columns are read only when it does.
		int latestVersion = rs.getInt("latest_version");
		if (!rs.wasNull())
		{
			proj.setLatestVersionNumber(latestVersion);
			proj.setLatestVersion(createVersionObject(rs));
		}
		return proj;
	}
	
	/**
	 * Reads columns by name, so it works both on the joined rows from selectProjects and on the
	 * "select *" rows from getProjectVersions.
	 */
	private ProjectVersion createVersionObject(final ResultSet rs) throws SQLException
	{
		ProjectVersion version = new ProjectVersion();
		version.setVersionNumber(rs.getInt("project_version"));
		version.setId(rs.getInt("project_version_id"));
		version.setCreationDate(rs.getTimestamp("creation_date"));
		version.setDescription(rs.getString("description"));
		version.setCreatorUserName(rs.getString("user_name"));
		return version;
	}

	@Override
	public Project createProject(final String name, final String description) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		Project proj;
		try
		{
			// The same timestamp is stored in last_updated and set on the returned Project, so the
			// returned object matches the stored row.
			Timestamp creationTimestamp = new java.sql.Timestamp(new java.util.Date().getTime());
			String insertSQL = type == DBType.ORACLE ? INSERT_PROJECT_ORACLE : INSERT_PROJECT_MYSQL;
			// The int returned by insertRow for the "project_id" column is used as the new
			// project's id.
			int projectId = context.insertRow(insertSQL, "project_id", new Object[] { name, description, creationTimestamp });
			proj = new Project();
			proj.setId(projectId);
			proj.setName(name);
			proj.setDescription(description);
			proj.setLastUpdated(creationTimestamp);
		}
		catch(SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
		return proj;
	}

	@Override
	public void deleteProject(final int projectId, final String replacementName, final Date deletionTimestamp) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// Soft delete: the row is kept but renamed and stamped with deleted_timestamp, which
			// hides it from selectProjects; a count other than 1, such as 0 for an unknown id,
			// raises HubStorageException, which the SQLException handler below does not catch.
			int updatedRows = context.update("update PROJECT set project_name=?, deleted_timestamp=? where project_id=?",
					new Object[] {replacementName, deletionTimestamp, projectId});
			if (updatedRows != 1)
			{
				throw new HubStorageException("Project was not deleted.");
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}
	
	@Override
	public List<ProjectVersion> getProjectVersions(final int projectId) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		ArrayList<ProjectVersion> versions = new ArrayList<ProjectVersion>();
		// Unlike selectProjects, this query has no deleted_timestamp filter, so it lists every
		// version of the project in ascending number order.
		String sql = "select * from PROJECT_VERSION v where v.project_id = ? order by v.project_version";
		try
		{
			ResultSet rs = context.select(sql, new Object[] { projectId });
			while(rs.next())
			{
				versions.add(createVersionObject(rs));
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
		return versions;
	}

	@Override
	public ProjectVersion createVersion(final int projectId, final int reconciledProjectVersion, final byte[] projectData, final java.util.Map<String,ChangeType> changes,
			final String description, final String userName, final String opaVersion) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// The snapshot, version row, change rows and project update form one unit that is
			// committed only at context.commit(); any exception before it skips the commit and
			// goes straight to close.
			context.delayCommit();
			
			int snapshotId = snapshotDAO.create(context, projectData);
			
			// max() over no rows is NULL and getInt turns that into 0, so a project's first
			// version is 1; if the highest is 3, the new one is 4.
			ResultSet rs = context.select("SELECT max(project_version) from PROJECT_VERSION v where v.project_id = ?", new Object[] { projectId });
			rs.next();
			int nextVersion = rs.getInt(1);
			nextVersion++;
			
			Timestamp creationTimestamp = new java.sql.Timestamp(new java.util.Date().getTime());
			String insertSQL = type == DBType.ORACLE ? INSERT_PROJECT_VERSION_ORACLE : INSERT_PROJECT_VERSION_MYSQL;
			int versionId = context.insertRow(insertSQL, "project_version_id", new Object[] { projectId, nextVersion, snapshotId, userName, opaVersion, description, creationTimestamp });
			
			// An empty map writes no change rows; the map must not be null because size() is
			// called on it.
			if (changes.size() > 0)
			{
				List<Object[]> changeRows = new ArrayList<Object[]>();
				for (Map.Entry<String,ChangeType> projectObject : changes.entrySet())
				{
					// Each row is version id, object name and the ChangeType's int value, which
					// getChangedObjects turns back with ChangeType.fromValue.
					changeRows.add(new Object[] { versionId, projectObject.getKey(), projectObject.getValue().value() });
				}
				
				// For MySQL, all rows go to one INSERT as a single array parameter for the "values
				// ?" placeholder; for Oracle, each row is inserted separately so the sequence
				// supplies each id.
				if (type == DBType.MYSQL)
				{
					context.execute("INSERT INTO PROJECT_VERSION_CHANGE (project_version_id, object_name, change_type) values ?",
						new Object[] { changeRows.toArray() });
				}
				else
				{
					for (Object[] row : changeRows)
					{
						context.execute("INSERT INTO PROJECT_VERSION_CHANGE (project_version_change_id, project_version_id, object_name, change_type) values " +
								"(project_change_seq.NEXTVAL,?,?,?)", row);
					}
				}
			}
			
			int rowsUpdated = 0;
			String updateSql = "UPDATE PROJECT set last_updated=?,latest_version=? where project_id=? ";
			// Optimistic check: -1 means the caller worked from a project with no version, so the
			// update applies only while latest_version is still null; otherwise latest_version
			// must still equal the caller's number. Example: reconciled 3 with latest 3 moves
			// latest to 4, but if another upload already made 4, no row matches.
			if (reconciledProjectVersion == -1)
			{
				rowsUpdated = context.update(updateSql + " and latest_version is null", new Object[] { creationTimestamp, nextVersion, projectId });
			}
			else
			{
				rowsUpdated = context.update(updateSql + " and latest_version=?", new Object[] { creationTimestamp, nextVersion, projectId, reconciledProjectVersion });
			}
			// Zero rows means the check failed or the project id does not exist; throwing here
			// skips the commit.
			if (rowsUpdated == 0)
			{
				throw new HubStorageException("Project is not reconciled against latest version.");
			}
			
			context.commit();
			
			// The result is built from local values rather than read back, so it carries no OPA
			// version or snapshot id.
			ProjectVersion version = new ProjectVersion();
			version.setId(versionId);
			version.setVersionNumber(nextVersion);
			version.setCreationDate(creationTimestamp);
			version.setDescription(description);
			version.setCreatorUserName(userName);
			return version;
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}

	@Override
	public Map<String, ChangeType> getChangedObjects(final int projectId, final int snapshotVersionFrom, final int snapshotVersionTo)
			throws HubStorageException
	{
		List<Object> sqlParams = new ArrayList<Object>();
		String sql = "SELECT project_version, object_name, change_type from PROJECT_VERSION_CHANGE c join PROJECT_VERSION v on c.project_version_id = v.project_version_id where project_id = ?";
		sqlParams.add(projectId);
		// -1 leaves that end unbounded; otherwise the range is from exclusive, to inclusive, so
		// from 2 to 5 covers versions 3, 4 and 5.
		if (snapshotVersionFrom != -1)
		{
			sql += " and project_version > ?";
			sqlParams.add(snapshotVersionFrom);
		}
		if (snapshotVersionTo != -1)
		{
			sql += " and project_version <= ?";
			sqlParams.add(snapshotVersionTo);
		}
		// Ascending version order is needed because the fold below treats each row as later than
		// the ones before it.
		sql += " order by project_version";

		Map<String,ChangeType> changes = new HashMap<String,ChangeType>();
		
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			ResultSet rs = context.select(sql, sqlParams.toArray());
			
			// Fold successive changes of each object into one net change
			while (rs.next())
			{
				String objectName = rs.getString("object_name");
				ChangeType change = ChangeType.fromValue(rs.getInt("change_type"));
				ChangeType existingChange = changes.get(objectName);
				if (existingChange == null)
				{
					changes.put(objectName, change);
				}
				else if (existingChange == ChangeType.MODIFY)
				{
					// MODIFY followed by DELETE becomes DELETE; MODIFY followed by ADD or MODIFY
					// stays MODIFY.
					if (change == ChangeType.DELETE)
					{
						changes.put(objectName, change);
					}
				}
				else if (existingChange == ChangeType.ADD)
				{
					// ADD then DELETE cancels out and removes the entry, so a later ADD of the
					// same name starts again as ADD; ADD then MODIFY stays ADD.
					if (change == ChangeType.DELETE)
					{
						changes.remove(objectName);
					}
				}
				else if (existingChange == ChangeType.DELETE)
				{
					// DELETE then ADD nets to MODIFY, since the object existed before the range
					// and exists after it.
					if (change == ChangeType.ADD)
					{
						changes.put(objectName, ChangeType.MODIFY);
					}
				}
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
		
		return changes;
	}

	@Override
	public boolean trySetObjectStatus(final int projectId, final String objectName, final WorkSite requestSite, final boolean lock, final boolean force, final int userId)
			throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			ResultSet rs = context.select("SELECT p.lock_machine, p.lock_folder from PROJECT_OBJECT_STATUS p where p.project_id=? and p.object_name=?",
					new Object[] { projectId, objectName });
			WorkSite currentLockSite = null;
			// If several rows match, the last one read decides the current lock.
			while (rs.next())
			{
				currentLockSite = new WorkSite(rs.getString(1), rs.getString(2), null);
			}
			
			// A lock held by another site blocks both locking and unlocking unless force is set;
			// the result is false and nothing is written.
			if (currentLockSite != null && !currentLockSite.isSameWorkSite(requestSite) && !force)
			{
				return false;
			}
			// No-op cases: locking what this site already holds, or unlocking when there is no
			// lock or another site holds it; even with force, an unlock from a different site
			// leaves that site's lock in place.
			if ((lock && (currentLockSite != null && currentLockSite.isSameWorkSite(requestSite))) ||
				(!lock && (currentLockSite == null || !currentLockSite.isSameWorkSite(requestSite))))
			{
				// Already done, don't do anything
				return true;
			}
			
			// The delete and insert are committed together, so a forced takeover replaces the
			// other site's lock in one step, and an unlock by the holding site only deletes.
			context.delayCommit();
			if (currentLockSite != null)
			{
				context.execute("DELETE from PROJECT_OBJECT_STATUS where project_id=? and object_name=?",
						new Object[] { projectId, objectName });
			}
			if (lock)
			{
				String insertSql = type == DBType.ORACLE ? INSERT_PO_STATUS_ORACLE : INSERT_PO_STATUS_MYSQL;
				context.execute(insertSql,
						new Object[] { projectId, objectName, requestSite.getMachine(), requestSite.getWorkFolder(), userId, new Timestamp(new java.util.Date().getTime()) });
			}
			context.commit();
			return true;			
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}

	@Override
	public Map<String, WorkSite> getAuthoringStatus(final int projectId) throws HubStorageException
	{
		Map<String,WorkSite> locks = new HashMap<String, WorkSite>();
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// The inner join leaves out locks whose lock_user has no AUTHENTICATION row; the map
			// is keyed by object name, so a later row for the same object replaces an earlier one.
			ResultSet rs = context.select("SELECT l.object_name, u.user_name, l.lock_machine, l.lock_folder FROM " +
					"PROJECT_OBJECT_STATUS l join AUTHENTICATION u on l.lock_user = u.authentication_id where l.project_id=?",
					new Object[] { projectId });
			while (rs.next())
			{
				String objectName = rs.getString(1);
				String lockedBy = rs.getString(2);
				String lockMachine = rs.getString(3);
				String lockFolder = rs.getString(4);
				locks.put(objectName, new WorkSite(lockMachine, lockFolder, lockedBy));
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
		return locks;
	}
	
	@Override
	public Map<String, WorkSite> getAuthoringStatus(final String projectName) throws HubStorageException
	{
		Map<String,WorkSite> locks = new HashMap<String, WorkSite>();
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// Same as the id overload but matches the project by its current name, with no
			// deleted_timestamp filter on PROJECT.
			ResultSet rs = context.select("SELECT l.object_name, u.user_name, l.lock_machine, l.lock_folder FROM " +
					"PROJECT_OBJECT_STATUS l join AUTHENTICATION u on l.lock_user = u.authentication_id " +
					"join PROJECT p on p.project_id = l.project_id " +
					"where p.project_name=?", 
					new Object[] { projectName });
			while (rs.next())
			{
				String objectName = rs.getString(1);
				String lockedBy = rs.getString(2);
				String lockMachine = rs.getString(3);
				String lockFolder = rs.getString(4);
				locks.put(objectName, new WorkSite(lockMachine, lockFolder, lockedBy));
			}
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
		return locks;
	}
	
	@Override
	public void releaseAllObjects(final int projectId, final WorkSite requestSite) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// Removes every lock that this machine and folder hold in the project; having none to
			// remove is not an error.
			context.execute("DELETE from PROJECT_OBJECT_STATUS where project_id=? and lock_machine=? and lock_folder=?",
					new Object[] { projectId, requestSite.getMachine(), requestSite.getWorkFolder() });
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}
	
	@Override
	public void releaseAllObjectsByUser(final int userId) throws HubStorageException
	{
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try
		{
			// Removes the user's locks across all projects, whatever site they were taken from.
			context.execute("DELETE from PROJECT_OBJECT_STATUS where lock_user=?",
					new Object[] { userId });
		}
		catch (SQLException ex)
		{
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		finally
		{
			context.close();
		}
	}
}
