/*
 * Stores deployments, their numbered versions with snapshot data, activation history and
 * per-collection default channels in a relational database, issuing SQL for either Oracle or MySQL
 * depending on the DBType given at construction. Most public methods open a connection from the
 * shared ConnectionFactory, run their statements and close it before returning, and SQL failures
 * surface as HubStorageException. Channel state is kept as integer flag columns and turned into
 * EnumSet values by the row-mapping helpers. Deletion only sets timestamps, and most reads filter
 * those rows out. createVersion, activateDeployment and deactivateDeployment make several writes
 * on one SQLContext between delayCommit and commit.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class DeploymentDAOImpl implements DeploymentDAO {
	private static final Logger log = Logger.getLogger(DeploymentDAOImpl.class);

	/**
	 * The MySQL insert leaves deployment_id out of the column list, while the Oracle variant below
	 * fills it from deployment_seq.NEXTVAL; insertDeployment picks one of the pair by DBType.
	 */
	private static final String INSERT_DEPLOYMENT_MYSQL = "INSERT INTO DEPLOYMENT (deployment_name, deployment_description, last_updated) "
			+ "VALUES (?, ?, ?)";

	private static final String INSERT_DEPLOYMENT_ORACLE = "INSERT INTO DEPLOYMENT (deployment_id, deployment_name, deployment_description, last_updated) "
			+ "VALUES (deployment_seq.NEXTVAL, ?, ?, ?)";

	/**
	 * The alias d lets getActivatedDeploymentsForDataServiceId append a JOIN that refers to
	 * d.activated_version_id; the other callers append only a WHERE clause.
	 */
	private static final String SELECT_DEPLOYMENT = "SELECT * from DEPLOYMENT d";

	private static final String SELECT_DEPLOYMENT_VERSION = "SELECT * FROM DEPLOYMENT_VERSION";

	/**
	 * Same Oracle/MySQL split as the deployment inserts: only the Oracle form names
	 * deployment_version_id and takes it from a sequence, so the MySQL form has one fewer
	 * placeholder before the shared eleven values.
	 */
	private final static String INSERT_DEPLOYMENT_VERSION_MYSQL = "INSERT INTO DEPLOYMENT_VERSION "
			+ "(deployment_id, deployment_version, snapshot_id, user_name, opa_version, description, activatable, snapshot_date, mapping_type, data_service_id, data_service_used)"
			+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	private final static String INSERT_DEPLOYMENT_VERSION_ORACLE = "INSERT INTO DEPLOYMENT_VERSION "
			+ "(deployment_version_id, deployment_id, deployment_version, snapshot_id, user_name, opa_version, description, activatable, snapshot_date, mapping_type, data_service_id, data_service_used)"
			+ " VALUES (deployment_version_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Activation and deactivation share these history inserts; the four status columns record
	 * which channels were switched on, and deactivateDeployment writes 0 to all four.
	 */
	private static final String INSERT_ACT_HISTORY_MYSQL = "INSERT INTO DEPLOYMENT_ACTIVATION_HISTORY (deployment_id, deployment_version_id, user_name, activation_date, status_webservice, status_interview, status_javascript_sessions, status_mobile"
			+ ") VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

	private static final String INSERT_ACT_HISTORY_ORACLE = "INSERT INTO DEPLOYMENT_ACTIVATION_HISTORY (deployment_activation_hist_id, deployment_id, deployment_version_id, user_name, activation_date, status_webservice, status_interview, status_javascript_sessions, status_mobile"
			+ ") VALUES (deployment_activation_hist_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?)";

	/**
	 * Rows here hold a collection's default channel flags plus defaults_can_override;
	 * setDefaultChannelsForCollection binds the six placeholders in this column order.
	 */
	private static final String INSERT_DEF_CHANNEL_MYSQL = "INSERT INTO DEPLOYMENT_CHANNEL_DEFAULT (collection_id, default_interview, default_webservice, default_mobile, default_javascript_sessions, defaults_can_override"
			+ ") VALUES (?, ?, ?, ?, ?, ?)";

	private static final String INSERT_DEF_CHANNEL_ORACLE = "INSERT INTO DEPLOYMENT_CHANNEL_DEFAULT (channel_default_id, collection_id, default_interview, default_webservice, default_mobile, default_javascript_sessions, defaults_can_override"
			+ ") VALUES (DEPLOYMENT_CHANNEL_DEFAULT_SEQ.NEXTVAL, ?, ?, ?, ?, ?, ?)";

	private final ConnectionFactory connectionFactory;
	private final DBType type;
	/**
	 * Both helper DAOs are built from the same factory and DBType, so snapshot and rulebase
	 * statements target the same database dialect as this class.
	 */
	private final SnapshotDAOImpl snapshotDAO;
	private final RulebaseDAOImpl rulebaseDAO;

	public DeploymentDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = type;
		// The helpers are created here rather than injected, so each instance of this class owns
		// its own pair.
		this.snapshotDAO = new SnapshotDAOImpl(connectionFactory, type);
		this.rulebaseDAO = new RulebaseDAOImpl(connectionFactory, type);
	}

	/**
	 * Create a deployment summary Object using the data from the ResultSet
	 * cursor pointed at a row in the result set from a deployment query
	 * 
	 * @throws HubStorageException
	 * 
	 */
	private Deployment createDeploymentObject(ResultSet rs) throws HubStorageException {

		// Callers must already have moved the cursor onto a row with rs.next(); this method reads
		// only the current row and never advances it.
		Deployment deployment = null;
		try {
			int id = rs.getInt("deployment_id");
			String name = rs.getString("deployment_name");
			String description = rs.getString("deployment_description");
			// getInt returns 0 for an SQL NULL, so wasNull is checked right after to tell "no
			// activated version" (null) apart from a real id; later getInt calls would overwrite
			// that flag.
			Integer activatedVersionId = rs.getInt("activated_version_id");
			if (rs.wasNull()) {
				activatedVersionId = null;
			}
			Date lastUpdated = rs.getTimestamp("last_updated");

			// Any non-zero flag counts as active, so a row with activated_webservice=1 and
			// activated_mobile=1 yields {WEBSERVICE, MOBILE}.
			EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
			if (rs.getInt("activated_webservice") != 0) {
				channels.add(DeploymentChannel.WEBSERVICE);
			}
			if (rs.getInt("activated_interview") != 0) {
				channels.add(DeploymentChannel.INTERVIEW);
			}
			if (rs.getInt("activated_javascript_sessions") != 0) {
				channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
			}
			if (rs.getInt("activated_mobile") != 0) {
				channels.add(DeploymentChannel.MOBILE);
			}

			// The stored integer is the enum ordinal written by updateDeploymentLegacyMode, and
			// fromOrdinal turns it back into the CompatibilityType.
			CompatibilityType compatibilityMode = CompatibilityType.fromOrdinal(rs.getInt("compatibility_mode"));
			Date deletedDate = rs.getTimestamp("deleted_timestamp");
			
			deployment = new Deployment(id, name, description, activatedVersionId, channels, lastUpdated,
					compatibilityMode, deletedDate);

		} catch (SQLException ex) {
			throw new HubStorageException("Error creating deployment summary from ResultSet", ex);
		}

		return deployment;
	}

	@Override
	public Deployment findDeployment(String deploymentName) throws HubStorageException {
		// The connection is taken before the try block, so the finally close only runs once a
		// connection was actually obtained.
		Connection connection = connectionFactory.getConnection();
		Deployment summary = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The DELETED_TIMESTAMP filter hides soft-deleted rows; because deleteDeployment also
			// renames the row, the old name can match only a live deployment. Only the first
			// matching row is mapped, and null is returned when none match.
			ps = connection
					.prepareStatement(SELECT_DEPLOYMENT + " WHERE DEPLOYMENT_NAME = ? AND DELETED_TIMESTAMP IS NULL");
			ps.setString(1, deploymentName);
			rs = ps.executeQuery();
			if (rs.next()) {
				summary = createDeploymentObject(rs);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return summary;
	}

	@Override
	public Deployment findDeployment(int deploymentId) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		Deployment summary = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection
					.prepareStatement(SELECT_DEPLOYMENT + " WHERE DEPLOYMENT_ID = ? AND DELETED_TIMESTAMP IS NULL");
			ps.setInt(1, deploymentId);
			rs = ps.executeQuery();
			if (rs.next()) {
				summary = createDeploymentObject(rs);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return summary;
	}

	@Override
	public List<Deployment> getDeploymentsSortedByName() throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Deployment> summaries = new ArrayList<Deployment>();
		try {
			// Returns an empty list rather than null when no live deployments exist.
			ps = connection.prepareStatement(SELECT_DEPLOYMENT + " WHERE DELETED_TIMESTAMP IS NULL ORDER BY deployment_name ASC");
			rs = ps.executeQuery();
			while (rs.next()) {
				summaries.add(createDeploymentObject(rs));
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return summaries;
	}

	@Override
	public int insertDeployment(String name, String description) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		// The same three bound values are passed for both dialects; only the Oracle SQL adds the
		// sequence-generated id column.
		String insertSql = (type == DBType.ORACLE ? INSERT_DEPLOYMENT_ORACLE : INSERT_DEPLOYMENT_MYSQL);
		try {
			// insertRow is given the key column name and its return value is handed back as the
			// new deployment id.
			int newDeploymentId = ctx.insertRow(insertSql, "deployment_id", name, description, new Date());
			return newDeploymentId;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
	}

	@Override
	public void updateDeploymentLegacyMode(int deploymentId, CompatibilityType compatibilityMode) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			// compatibilityMode.ordinal() is what createDeploymentObject later decodes, so
			// reordering the CompatibilityType constants would change the meaning of stored rows.
			int updatedRows = ctx.update("UPDATE DEPLOYMENT SET last_updated=?, compatibility_mode=? WHERE deployment_id=?",
					new Date(), compatibilityMode.ordinal(), deploymentId);
			if (updatedRows != 1) {
				throw new HubStorageException("Deployment summary not updated");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
	}

	@Override
	public void deleteDeployment(int deploymentId, String newName, Date timestamp) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			// Soft delete: the row stays, gets deleted_timestamp and last_updated set to the same
			// instant and takes newName, after which the finders that filter on DELETED_TIMESTAMP
			// no longer return it. Exactly one row must change or a HubStorageException is thrown.
			int rowsUpdated = ctx.update("UPDATE DEPLOYMENT SET deleted_timestamp=?, last_updated=?, deployment_name=? WHERE deployment_id=?",
					timestamp, timestamp, newName, deploymentId);
			if (rowsUpdated != 1) {
				throw new HubStorageException("Deployment summary not updated");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
	}

	@Override
	public void updateDataServiceInfo(int deploymentVersionId, String mappingType, Integer dataServiceId, int dataServiceUsed) throws HubStorageException {
		try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
			// A null dataServiceId is passed straight through to data_service_id; zero or several
			// matching rows are reported as a HubStorageException.
			final int rowsUpdated = ctx.update(
					"UPDATE DEPLOYMENT_VERSION SET mapping_type=?, data_service_id=?, data_service_used=? WHERE deployment_version_id=?",
					mappingType, dataServiceId, dataServiceUsed, deploymentVersionId);

			if (rowsUpdated != 1) {
				throw new HubStorageException("Deployment data service information not updated");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
	}

	@Override
	public List<Deployment> getActivatedDeploymentsForDataServiceId(int dataServiceId) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Deployment> summaries = new ArrayList<Deployment>();
		try {
			// Returns deployments whose currently activated version has data_service_used = 2 and
			// the given data_service_id, sorted by name; deleted_timestamp is not filtered here.
			ps = connection.prepareStatement(SELECT_DEPLOYMENT
					+ " JOIN DEPLOYMENT_VERSION v on v.deployment_version_id = d.activated_version_id "
					+ " WHERE v.data_service_used = 2 AND d.activated_version_id = v.deployment_version_id " + " AND v.data_service_id = ?"
					+ " ORDER BY deployment_name ASC");
			ps.setInt(1, dataServiceId);
			rs = ps.executeQuery();
			while (rs.next()) {
				summaries.add(createDeploymentObject(rs));
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return summaries;
	}

	@Override
	public int createVersion(DeploymentVersion deploymentVersion, byte[] projectData) throws HubStorageException {
		// Wraps the array without copying and delegates to the ByteBuffer overload.
		return createVersion(deploymentVersion, ByteBuffer.wrap(projectData));
	}

	@Override
	public int createVersion(DeploymentVersion deploymentVersion, ByteBuffer projectData) throws HubStorageException {
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			// Every step below runs on this one context before the commit call, so the snapshot,
			// the version row and the deployment timestamp are written together.
			context.delayCommit();

			/*
			 * First add the snapshot
			 */
			int snapshotId = snapshotDAO.create(context, projectData);

			// The snapshot id from snapshotDAO.create is needed before the version row can be
			// inserted, which fixes the order of these steps.
			ResultSet rs;
			Timestamp timestamp = new Timestamp(deploymentVersion.getSnapshotDate().getTime());
			// MAX over this deployment's versions always yields exactly one row, so rs.next() is
			// not tested; soft-deleted versions still count, so numbers are not reused.
			rs = context.select("SELECT max(deployment_version) from DEPLOYMENT_VERSION v where v.deployment_id = ?",
					deploymentVersion.getDeploymentId());
			rs.next();
			// With versions 1 to 3 stored MAX is 3 and the new version is 4; with none, MAX is
			// NULL, getInt gives 0 and the first version becomes 1.
			int nextVersion = rs.getInt(1) + 1;

			String insertSql = (type == DBType.ORACLE ? INSERT_DEPLOYMENT_VERSION_ORACLE : INSERT_DEPLOYMENT_VERSION_MYSQL);

			// Activatable is stored as 1 or 0, and the snapshot date converted above is used as
			// snapshot_date; the returned value is the new deployment_version_id.
			int projectSnapshotId = context.insertRow(
					insertSql, "deployment_version_id", deploymentVersion.getDeploymentId(), nextVersion, snapshotId,
					deploymentVersion.getCreatorUserName(), deploymentVersion.getOpaVersion(), deploymentVersion.getDescription(),
					(deploymentVersion.isActivatable() ? 1 : 0), timestamp, deploymentVersion.getMappingType(),
					deploymentVersion.getDataServiceId(), deploymentVersion.getDataServiceUsed());

			/*
			 * Also update the deployment last update time
			 */
			context.update("UPDATE DEPLOYMENT SET last_updated=? WHERE deployment_id=?", timestamp,
					deploymentVersion.getDeploymentId());

			// The deployment's last_updated just above uses the same snapshot timestamp, not the
			// current time.
			context.commit();

			// The caller's object is filled in only after the commit; if any statement throws, it
			// keeps its previous version number, snapshot id and id.
			deploymentVersion.setDeploymentVersion(nextVersion);
			deploymentVersion.setSnapshotId(snapshotId);
			deploymentVersion.setId(projectSnapshotId);

			return projectSnapshotId;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		} finally {
			context.close();
		}
	}

	/**
	 * Create a project Object using the data from the ResultSet cursor pointed
	 * at a row in the result set from a project query
	 * 
	 * @throws HubStorageException
	 * 
	 */
	private DeploymentVersion createDeploymentVersionObject(ResultSet rs)
			throws HubStorageException {

		DeploymentVersion deploymentVersion = null;
		try {
			// Reads every DEPLOYMENT_VERSION column this class writes, plus
			// snapshot_deleted_timestamp, which is null for versions that were never deleted.
			deploymentVersion = new DeploymentVersion();
			deploymentVersion.setId(rs.getInt("deployment_version_id"));
			deploymentVersion.setDeploymentVersion(rs.getInt("deployment_version"));
			deploymentVersion.setDeploymentId(rs.getInt("deployment_id"));
			deploymentVersion.setSnapshotId(rs.getInt("snapshot_id"));
			deploymentVersion.setCreatorUserName(rs.getString("user_name"));
			deploymentVersion.setOpaVersion(rs.getString("opa_version"));
			deploymentVersion.setActivatable(rs.getInt("activatable") != 0);
			deploymentVersion.setMappingType(rs.getString("mapping_type"));
			deploymentVersion.setDescription(rs.getString("description"));
			deploymentVersion.setSnapshotDate(rs.getTimestamp("snapshot_date"));
			deploymentVersion.setDeletedDate(rs.getTimestamp("snapshot_deleted_timestamp"));
			// wasNull refers to this data_service_id read, mapping an SQL NULL to a null id
			// instead of 0.
			deploymentVersion.setDataServiceId(rs.getInt("data_service_id"));
			if( rs.wasNull() ) {
				deploymentVersion.setDataServiceId(null);
			}
			// data_service_used gets no null check, so an SQL NULL becomes 0.
			deploymentVersion.setDataServiceUsed(rs.getInt("data_service_used"));
		} catch (SQLException ex) {
			throw new HubStorageException("Error creating project from ResultSet", ex);
		}

		return deploymentVersion;
	}

	@Override
	public List<DeploymentVersion> getDeploymentVersions(int deploymentId) throws HubStorageException {
		// -1 for both offset and limit is the sentinel that turns paging off in the overload
		// below.
		return getDeploymentVersions(deploymentId, -1, -1);
	}
	
	@Override
	public List<DeploymentVersion> getDeploymentVersions(int deploymentId, int offset, int limit) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		ArrayList<DeploymentVersion> versions = new ArrayList<DeploymentVersion>();
		try {
			List<Object> args = new ArrayList<>();
			// Newest version first, and soft-deleted versions are excluded.
			String sql = SELECT_DEPLOYMENT_VERSION + " WHERE deployment_id = ? AND snapshot_deleted_timestamp IS NULL ORDER BY deployment_version desc";
			
			args.add(deploymentId);
			// Paging applies only when both values differ from -1; if either is -1 the full list
			// is returned.
			if (offset != -1 && limit != -1) {
				if (type == DBType.ORACLE) {
					// ROWNUM must be fixed in an inner query before filtering on a lower bound
					sql = "SELECT * FROM (SELECT q.*, ROWNUM rn FROM (" + sql + ") q) WHERE rn > ? and rn <= ?";
					// The Oracle bounds are exclusive lower, inclusive upper: offset 20 and limit
					// 10 give rn > 20 and rn <= 30, rows 21 to 30.
					args.add(offset);
					args.add(offset + limit);
				} else {
					// MySQL's LIMIT offset,count takes the limit itself rather than an upper row
					// number, so offset 20 and limit 10 also returns rows 21 to 30.
					sql += " LIMIT ?,?";
					args.add(offset);
					args.add(limit);
				}
			}
			
			ResultSet rs = ctx.select(sql, args.toArray());
			while (rs.next()) {
				DeploymentVersion version = createDeploymentVersionObject(rs);
				versions.add(version);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
		return versions;
	}

	@Override
	public int getDeploymentVersionCount(int deploymentId) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		int snapshotCount = 0;
		try {
			// COUNT(*) counts every version row for the deployment, including rows with
			// snapshot_deleted_timestamp set, and yields 0 when there are none.
			ResultSet rs = ctx.select("SELECT COUNT(*) AS snapshot_count FROM DEPLOYMENT_VERSION WHERE deployment_id = ?",
					deploymentId);
			while (rs.next()) {
				snapshotCount = rs.getInt("snapshot_count");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
		return snapshotCount;

	}

	@Override
	public String getDeploymentMappingType(int deploymentId) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		String mappingType = null;
		try {
			// Looks up the mapping type of the deployment's currently activated version; null is
			// returned if nothing is activated or that version has been soft-deleted.
			ResultSet rs = ctx.select("SELECT ds.mapping_type FROM DEPLOYMENT d" +
	               " JOIN DEPLOYMENT_VERSION ds on ds.deployment_version_id = d.activated_version_id" +
					" WHERE d.deployment_id = ? and ds.snapshot_deleted_timestamp is null", deploymentId);
			// At most one row is expected from the join on activated_version_id; if more came
			// back, the last one read would win.
			while (rs.next()) {
				mappingType = rs.getString("mapping_type");
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
		return mappingType;
	}

	@Override
	public DeploymentVersion getDeploymentVersionById(int deploymentVersionId) throws HubStorageException {

		SQLContext context = new SQLContext(connectionFactory.getConnection());

		try {
			// Unlike getDeploymentVersionByNumber, this lookup has no snapshot_deleted_timestamp
			// filter, so a soft-deleted version is still returned; null means no such id.
			ResultSet rs = context.select(SELECT_DEPLOYMENT_VERSION + " WHERE deployment_version_id = ?", deploymentVersionId);

			DeploymentVersion version = null;
			if (rs.next()) {
				version = createDeploymentVersionObject(rs);
			}

			return version;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			context.close();
		}
	}

	@Override
	public DeploymentVersion getDeploymentVersionByNumber(int deploymentId, int projectVersion) throws HubStorageException {
		SQLContext context = new SQLContext(connectionFactory.getConnection());
		try {
			// Matches on the per-deployment version number rather than the row id, and skips
			// soft-deleted versions.
			String sql = SELECT_DEPLOYMENT_VERSION + " WHERE deployment_id = ? AND deployment_version = ? AND snapshot_deleted_timestamp IS NULL";

			ResultSet rs = context.select(sql, deploymentId, projectVersion);

			DeploymentVersion deploymentVersion = null;
			if (rs.next()) {
				deploymentVersion = createDeploymentVersionObject(rs);
			}

			return deploymentVersion;
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			context.close();
		}
	}

	@Override
	public void deleteDeploymentVersion(int deploymentVersionId, Date timestamp) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		try {
			// Soft delete of a version: only snapshot_deleted_timestamp is set, and the row count
			// is not checked, so an unknown id changes nothing and raises no error.
			ps = connection.prepareStatement("UPDATE DEPLOYMENT_VERSION set snapshot_deleted_timestamp=? WHERE deployment_version_id = ?");
			Timestamp now = new Timestamp(timestamp.getTime());
			ps.setTimestamp(1, now);
			ps.setInt(2, deploymentVersionId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(ps, connection);
		}
	}

	@Override
	public byte[] getDeploymentVersionSnapshotByVersionId(int versionId) throws HubStorageException {
		// Two steps: the version row gives the snapshot id, which snapshotDAO then uses to load
		// the stored project bytes.
		DeploymentVersion version = getDeploymentVersionById(versionId);
		return snapshotDAO.getBySnapshotId(version.getSnapshotId());
	}

	@Override
	public void activateDeployment(int deploymentId, int activatedVersionId, String userName, Set<DeploymentChannel> activeChannels)
			throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			ctx.delayCommit();

			// If no rulebase is stored for this version yet, extract it from the
			// project data and store it
			if (rulebaseDAO.getStringBySnapshotId(activatedVersionId).length() == 0) {

				byte[] projectData = getDeploymentVersionSnapshotByVersionId(activatedVersionId);
				byte[] rulebaseData = RulebaseDAOImpl.getInterviewFromProjectData(projectData);

				// The interview data pulled from the project snapshot is Base64-encoded into
				// characters before being stored through the rulebase DAO.
				char[] encodedRulebase = Base64.encode(rulebaseData);

				// Passing this context's connection lets the rulebase insert join the same pending
				// commit as the deployment update and history row below.
				rulebaseDAO.create(ctx.getConnection(), activatedVersionId, encodedRulebase);
			}

			Date now = new Date();

			// Channel membership is bound as booleans; the parameter order follows this column
			// list (interview before webservice), which differs from the history insert below.
			ctx.update("UPDATE DEPLOYMENT set last_updated=?, activated_version_id=?, activated_interview=?,"
					+ " activated_webservice=?, activated_javascript_sessions=?, activated_mobile=?, user_name=?"
					+ " WHERE deployment_id=?", now, activatedVersionId,
					activeChannels.contains(DeploymentChannel.INTERVIEW), activeChannels.contains(DeploymentChannel.WEBSERVICE),
					activeChannels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS), activeChannels.contains(DeploymentChannel.MOBILE),
					userName, deploymentId);

			String insertSQL = (type == DBType.ORACLE ? INSERT_ACT_HISTORY_ORACLE : INSERT_ACT_HISTORY_MYSQL);

			// A null key column tells insertRow that no generated id is wanted; the same now value
			// is used so the history row's activation_date equals the deployment's last_updated.
			ctx.insertRow(insertSQL, null, deploymentId, activatedVersionId, userName, now,
					activeChannels.contains(DeploymentChannel.WEBSERVICE),
					activeChannels.contains(DeploymentChannel.INTERVIEW),
					activeChannels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS),
					activeChannels.contains(DeploymentChannel.MOBILE));

			// The UPDATE row count is not checked, so an unknown deploymentId still gets a history
			// row.
			ctx.commit();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}

	}

	@Override
	public void deactivateDeployment(int deploymentId, int deactivatedVersionId, String userName) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			// Deactivation writes the deployment update and the optional history row on one
			// context, committed together.
			ctx.delayCommit();
			Date now = new Date();

			// The extra activated_version_id condition makes this a no-op unless the given version
			// is the one currently active: with version 12 active, a call for version 11 updates 0
			// rows. The activated_* flag columns are not changed, but getNumberOfActivations and
			// the rulebase queries require an activated version, so they no longer count this row.
			int rowsUpdated = ctx.update(
					"UPDATE DEPLOYMENT SET last_updated=?, activated_version_id=null, user_name=? WHERE deployment_id=? and activated_version_id=?",
					now, userName, deploymentId, deactivatedVersionId);

			if (rowsUpdated == 1) {
				// Only add history if we actually updated the activated version
				String insertSQL = (type == DBType.ORACLE ? INSERT_ACT_HISTORY_ORACLE : INSERT_ACT_HISTORY_MYSQL);
				// All four status values are 0, which createFromHistoryResultSet reads back as an
				// empty channel set, marking the entry as a deactivation.
				ctx.insertRow(insertSQL, null, deploymentId, deactivatedVersionId, userName, now, 0, 0, 0, 0);
			}
			ctx.commit();
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
	}

	@Override
	public List<DeploymentActivation> getActivationHistory(int deploymentId, int offset, int limit) throws HubStorageException {
		List<DeploymentActivation> results = new ArrayList<>();
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			List<Object> args = new ArrayList<>();
			// The join supplies the version number and description for each history entry; entries
			// are listed newest first.
			String sql = "SELECT dh.*, v.deployment_version, v.description"
					+ " FROM DEPLOYMENT_ACTIVATION_HISTORY dh" + " JOIN DEPLOYMENT_VERSION v on v.deployment_version_id = dh.deployment_version_id"
					+ " WHERE dh.deployment_id = ?" + " ORDER BY dh.activation_date DESC ";

			args.add(deploymentId);
			// Same paging rules and -1 sentinel as getDeploymentVersions.
			if (offset != -1 && limit != -1) {
				if (type == DBType.ORACLE) {
					// ROWNUM must be fixed in an inner query before filtering on a lower bound
					sql = "SELECT * FROM (SELECT q.*, ROWNUM rn FROM (" + sql + ") q) WHERE rn > ? and rn <= ?";
					args.add(offset);
					args.add(offset + limit);
				} else {
					sql += " LIMIT ?,?";
					args.add(offset);
					args.add(limit);
				}
			}

			ResultSet rs = ctx.select(sql, args.toArray());

			while (rs.next()) {
				results.add(createFromHistoryResultSet(rs));
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
		return results;
	}

	@Override
	public int getActivationHistoryCount(int deploymentId) throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			// Counts every history entry, activations and deactivations alike.
			ResultSet rs = ctx.select("SELECT COUNT(*) FROM DEPLOYMENT_ACTIVATION_HISTORY WHERE deployment_id=?", deploymentId);
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			ctx.close();
		}
		// Reached only if the COUNT query yields no row.
		return 0;
	}

	@Override
	public int getNumberOfActivations() throws HubStorageException {
		SQLContext ctx = new SQLContext(connectionFactory.getConnection());
		try {
			// Adds up three channel flags across deployments that have an activated version; the
			// mobile flag is not part of the sum. Example: rows (interview 1, js 0, ws 1) and (1,
			// 1, 0) give 4. With no rows SUM is NULL and getInt gives 0.
			ResultSet rs = ctx.select(
					"SELECT (SUM(activated_interview) + SUM(activated_javascript_sessions) + SUM(activated_webservice)) from DEPLOYMENT where activated_version_id IS NOT NULL");
			if (rs.next()) {
				return rs.getInt(1);
			}
			// HubStorageException is not an SQLException, so this passes through the catch below
			// unchanged.
			throw new HubStorageException("Could not get active deployment count");
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred active deployment count ", ex);
		} finally {
			ctx.close();
		}
	}

	@Override
	public Map<String, Integer> getAllActivatedWebServiceRulebaseVersions() throws HubStorageException {
		// Map keys are deployment names and values the activated version number, limited to
		// deployments with the web service flag set.
		return getAllActivatedRulebaseVersions("activated_webservice=1");
	}

	@Override
	public Map<String, Integer> getAllActivatedInterviewRulebaseVersions() throws HubStorageException {
		// Interview and JavaScript sessions channels are grouped together, so a deployment with
		// either flag set appears.
		return getAllActivatedRulebaseVersions("activated_interview=1 or activated_javascript_sessions=1");
	}

	@Override
	public Set<String> getAllActivatedCompatibilityDeployments() throws HubStorageException {
		// The concatenation builds "(activated_interview=1 OR activated_javascript_sessions=1 OR
		// activated_webservice=1) AND compatibility_mode=1", and only the deployment names are
		// kept.
		return getAllActivatedRulebaseVersions("(activated_interview=" + 1 + " OR activated_javascript_sessions=" + 1
				+ " OR activated_webservice=" + 1 + ") AND compatibility_mode=" + 1).keySet();
	}

	@Override
	public Map<String, Set<String>> getAllActiveDeploymentCollectionsByDataServiceId(int dsId) throws HubStorageException {
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;

		Map<String, Set<String>> deploymentCollections = new HashMap<>();

		try {

			// One row per activated version using the data service and per collection its
			// deployment belongs to, so a deployment in three collections yields three rows.
			ps = connection.prepareStatement(
					"SELECT D.deployment_name, C.collection_name FROM DEPLOYMENT_VERSION V JOIN DEPLOYMENT D ON D.deployment_id = V.deployment_id"
							+ " JOIN DEPLOYMENT_COLL DC ON D.deployment_id = DC.deployment_id JOIN COLLECTION C ON DC.collection_id = C.collection_id"
							+ " WHERE D.activated_version_id = V.deployment_version_id AND data_service_id=?");
			ps.setInt(1, dsId);

			rs = ps.executeQuery();

			while (rs.next()) {
				final String deployName = rs.getString(1);
				final String collectionName = rs.getString(2);
				// Rows are grouped by deployment name: (A, c1), (A, c2), (B, c1) become {A=[c1,
				// c2], B=[c1]}, and a repeated pair is stored once by the HashSet.
				Set<String> collections = deploymentCollections.get(deployName);
				if (collections == null) {
					collections = new HashSet<>();
					deploymentCollections.put(deployName, collections);
				}
				collections.add(collectionName);
			}
		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return deploymentCollections;
	}

	@Override
	public void setDefaultChannelsForCollection(String collectionName, EnumSet<DeploymentChannel> channels, boolean allowOverrides)
			throws HubStorageException {
		// Try-with-resources closes the result set, the statements and the connection even when
		// the "no active collection" exception is thrown.
		try (Connection connection = connectionFactory.getConnection()) {
			final int collectionId;

			// Only collections with collection_status 0 are accepted; the id found here is used by
			// both the delete and the insert below.
			try (PreparedStatement selPS = connection.prepareStatement("SELECT collection_id FROM COLLECTION WHERE collection_name=? and collection_status=0")) {
				selPS.setString(1, collectionName);

				try (ResultSet rs = selPS.executeQuery()) {
					if (rs.next()) {
						collectionId = rs.getInt(1);
					} else {
						throw new HubStorageException("No active collection with the specified name: " + collectionName);
					}
				}
			}

			// The old default row is deleted before the insert, so repeated calls through this
			// method leave one default row per collection.
			try (PreparedStatement deletePS = connection.prepareStatement("DELETE FROM DEPLOYMENT_CHANNEL_DEFAULT where collection_id = ?")) {
				deletePS.setInt(1, collectionId);
				deletePS.executeUpdate();
			}

			String insertSql = (type == DBType.ORACLE ? INSERT_DEF_CHANNEL_ORACLE : INSERT_DEF_CHANNEL_MYSQL);

			try (PreparedStatement insertPS = connection.prepareStatement(insertSql)) {
				insertPS.setInt(1, collectionId);
				// Flags are bound as 1 or 0 in the insert's column order: interview, webservice,
				// mobile, javascript sessions, then allowOverrides.
				insertPS.setInt(2, channels.contains(DeploymentChannel.INTERVIEW) ? 1 : 0);
				insertPS.setInt(3, channels.contains(DeploymentChannel.WEBSERVICE) ? 1 : 0);
				insertPS.setInt(4, channels.contains(DeploymentChannel.MOBILE) ? 1 : 0);
				insertPS.setInt(5, channels.contains(DeploymentChannel.JAVASCRIPT_SESSIONS) ? 1 : 0);
				insertPS.setInt(6, allowOverrides ? 1 : 0);
				insertPS.executeUpdate();
			}

		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean canOverrideDefaultChannels(String collectionName) throws HubStorageException {
		try (Connection connection = connectionFactory.getConnection()) {
			try (PreparedStatement ps = connection.prepareStatement(
					"SELECT D.defaults_can_override FROM DEPLOYMENT_CHANNEL_DEFAULT D JOIN COLLECTION C ON D.collection_id = C.collection_id"
							+ " WHERE C.collection_name = ? AND C.collection_status = 0")) {
				ps.setString(1, collectionName);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						// Any non-zero defaults_can_override counts as true.
						return (rs.getInt(1) != 0);
					}
				}
			}

		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}
		// When the collection has no default row, or is not active, overriding is allowed.
		return true;
	}

	@Override
	public EnumSet<DeploymentChannel> getDefaultChannelsForCollection(String collectionName) throws HubStorageException {
		try (Connection connection = connectionFactory.getConnection()) {
			try (PreparedStatement ps = connection.prepareStatement(
					"SELECT D.default_interview, D.default_webservice, D.default_mobile, D.default_javascript_sessions"
							+ " FROM DEPLOYMENT_CHANNEL_DEFAULT D JOIN COLLECTION C ON D.collection_id = C.collection_id"
							+ " WHERE C.collection_name = ? AND C.collection_status = 0")) {
				ps.setString(1, collectionName);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {

						// Columns are read by position in the SELECT order: interview, webservice,
						// mobile, javascript sessions.
						EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
						if (rs.getInt(1) != 0) {
							channels.add(DeploymentChannel.INTERVIEW);
						}
						if (rs.getInt(2) != 0) {
							channels.add(DeploymentChannel.WEBSERVICE);
						}
						if (rs.getInt(3) != 0) {
							channels.add(DeploymentChannel.MOBILE);
						}
						if (rs.getInt(4) != 0) {
							channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
						}
						return channels;
					}
				}
			}

		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}

		// null means no default row exists for an active collection of that name, which callers
		// can tell apart from an empty set of defaults.
		return null;
	}
	
	@Override
	public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(String collectionName) throws HubStorageException {
		try (Connection connection = connectionFactory.getConnection()) {
			// Same query as getDefaultChannelsForCollection plus defaults_can_override = 0, so
			// channels are returned only when the defaults may not be overridden.
			try (PreparedStatement ps = connection.prepareStatement(
					"SELECT D.default_interview, D.default_webservice, D.default_mobile, D.default_javascript_sessions" +
							" FROM DEPLOYMENT_CHANNEL_DEFAULT D JOIN COLLECTION C ON D.collection_id = C.collection_id" +
							" WHERE C.collection_name = ? AND D.defaults_can_override = 0 AND C.collection_status = 0")) {
				ps.setString(1, collectionName);

				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {

						EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
						if (rs.getInt(1) != 0) {
							channels.add(DeploymentChannel.INTERVIEW);
						}
						if (rs.getInt(2) != 0) {
							channels.add(DeploymentChannel.WEBSERVICE);
						}
						if (rs.getInt(3) != 0) {
							channels.add(DeploymentChannel.MOBILE);
						}
						if (rs.getInt(4) != 0) {
							channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
						}
						return channels;
					}
				}
			}

		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		}

		// null covers both a missing default row and defaults that are allowed to be overridden.
		return null;
	}

	/**
	 * whereClause is concatenated directly into the SQL text, so callers pass only fixed
	 * conditions on DEPLOYMENT columns with no bind parameters.
	 */
	private Map<String, Integer> getAllActivatedRulebaseVersions(String whereClause) throws HubStorageException {
		log.debug("Getting all activated versions with clause " + whereClause);
		Map<String, Integer> versions = new HashMap<>();
		// The join on activated_version_id means only deployments with an activated version
		// appear.
		String sql = "SELECT d.deployment_name, v.deployment_version from DEPLOYMENT d"
				+ " JOIN DEPLOYMENT_VERSION v ON d.activated_version_id = v.deployment_version_id" + " WHERE " + whereClause;
		Connection connection = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = connection.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				String name = rs.getString("deployment_name");
				Integer version = rs.getInt("deployment_version");

				// A repeated name is logged as an error and the later row's version replaces the
				// earlier one in the map.
				if (versions.containsKey(name)) {
					log.error("Found to active deployments with the same name '" + name + "'");
				}
				versions.put(name, version);
			}

		} catch (SQLException ex) {
			throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
		} finally {
			DataSourceUtil.close(rs, ps, connection);
		}
		return versions;
	}

	private DeploymentActivation createFromHistoryResultSet(ResultSet rs) throws SQLException {
		// The Oracle name matches the id column in INSERT_ACT_HISTORY_ORACLE; the MySQL insert
		// does not name its id column, so its name is only read here.
		String idCol = (type == DBType.ORACLE ? "deployment_activation_hist_id" : "deployment_activation_history_id");
		int historyId = rs.getInt(idCol);
		int deploymentSnapshotId = rs.getInt("deployment_version_id");
		int deploymentId = rs.getInt("deployment_id");
		int deploymentVersion = rs.getInt("deployment_version");
		String deploymentDescription = rs.getString("description");
		String userName = rs.getString("user_name");
		Date lastUpdated = rs.getTimestamp("activation_date");

		EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
		// History status flags count only when exactly 1, unlike createDeploymentObject, which
		// treats any non-zero value as active.
		if (rs.getInt("status_webservice") == 1) {
			channels.add(DeploymentChannel.WEBSERVICE);
		}
		if (rs.getInt("status_interview") == 1) {
			channels.add(DeploymentChannel.INTERVIEW);
		}

		if (rs.getInt("status_javascript_sessions") == 1) {
			channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
		}
		if (rs.getInt("status_mobile") == 1) {
			channels.add(DeploymentChannel.MOBILE);
		}

		// The deployment_version_id column is passed as the snapshot id argument, next to the
		// version number and description taken from the joined DEPLOYMENT_VERSION row.
		DeploymentActivation d = new DeploymentActivation(historyId, deploymentId, deploymentSnapshotId, deploymentVersion,
				deploymentDescription, userName, lastUpdated, channels);

		return d;
	}
}
