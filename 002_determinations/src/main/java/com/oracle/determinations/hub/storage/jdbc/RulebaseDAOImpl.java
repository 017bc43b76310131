/*
 * Stores rulebase snapshot text in DEPLOYMENT_RULEBASE_REPOS and builds RulebaseData from
 * deployment rows. On write, create picks by database type: one row holding the whole text, or a
 * run of numbered chunks sized from dbServerDAO. On read, getStringBySnapshotId joins the chunks
 * in sequence order. The three query methods join DEPLOYMENT with DEPLOYMENT_VERSION and pass each
 * row to createRulebaseData, which can fetch and Base64-decode the content on a second connection.
 * The feature set from configDAO decides whether JavaScript sessions count in filters and
 * channels.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class RulebaseDAOImpl implements RulebaseDAO
{
    private final ConnectionFactory connectionFactory;
    /**
     * Supplies the maximum chunk size that createMysql uses to split snapshot text.
     */
    private final DbServerDAO dbServerDAO;
    /**
     * Read on every query to get the HubFeatureSet that gates the JavaScript sessions flag.
     */
    private final ConfigPropertyDAOImpl configDAO;
    /**
     * Chooses between the single-row and the chunked insert path in create.
     */
    private final DBType type;

    /**
     * Joins each deployment to all its versions; callers append a WHERE clause to pick the row.
     * The aliases current_snapshot and activated_snapshot are the column names createRulebaseData
     * reads.
     */
    private static final String SELECT_FIELDS_REPOS =
            "SELECT d.deployment_name, d.compatibility_mode, ds.deployment_version, ds.deployment_version_id as current_snapshot, d.activated_version_id as activated_snapshot, d.activated_interview, d.activated_javascript_sessions, d.activated_webservice, d.activated_mobile, ds.opa_version FROM DEPLOYMENT d JOIN DEPLOYMENT_VERSION ds ON d.deployment_id = ds.deployment_id";
    /**
     * Ordering by chunk sequence is what lets getStringBySnapshotId rebuild the text by plain
     * concatenation.
     */
    private static final String SELECT_ALL_FIELDS_DRS =
            "SELECT DRS.id, DRS.deployment_version_id, DRS.chunk_sequence, DRS.chunk_slice, DRS.uploaded_date FROM DEPLOYMENT_RULEBASE_REPOS DRS WHERE deployment_version_id = ? ORDER BY CHUNK_SEQUENCE ASC";

    public RulebaseDAOImpl(ConnectionFactory connectionFactory, DBType type)
    {
        super();

        this.connectionFactory = connectionFactory;
        this.type = type;

        this.dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
        this.configDAO = new ConfigPropertyDAOImpl(connectionFactory, type);
    }

    @Override
    public void create(int projectSnapshotId, char[] snapshotStr) throws HubStorageException
    {
        // Opens and closes its own connection; the overload below lets a caller supply a
        // connection, which that overload does not close.
        Connection connection = connectionFactory.getConnection();
        try
        {
            create(connection, projectSnapshotId, snapshotStr);
        }
        finally
        {
            DataSourceUtil.close(connection);
        }
    }

    public void create(Connection connection,int projectSnapshotId, char[] snapshotStr) throws HubStorageException
    {
        // DBType.ORACLE stores the text as one streamed row; every other type goes through
        // createMysql's chunking.
        if (type == DBType.ORACLE)
        {
            createOracle(connection, projectSnapshotId, snapshotStr);
        }
        else
        {
            createMysql(connection, projectSnapshotId, snapshotStr);
        }
    }

    private void createOracle(Connection connection,int projectSnapshotId, char[] snapshotStr) throws HubStorageException
    {
        PreparedStatement createStatement = null;
        ResultSet rs = null;
        try
        {
            // The int array asks the driver to return the generated key from column 1, which is
            // checked after the insert.
            createStatement = connection.prepareStatement("INSERT INTO DEPLOYMENT_RULEBASE_REPOS (ID, DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, UPLOADED_DATE, CHUNK_SLICE) VALUES (deployment_rulebase_repos_seq.NEXTVAL, ?, ?, ?, ?)", new int[] {1});
            // Null or empty text inserts no row at all.
            if (snapshotStr != null && snapshotStr.length > 0)
            {
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                createStatement.setInt(1, projectSnapshotId);
                // The whole snapshot is stored as chunk 1, matching the first index written by
                // createMysql, so both layouts read back the same way.
                createStatement.setInt(2, 1);
                createStatement.setTimestamp(3, timestamp);
                createStatement.setCharacterStream(4, new CharArrayReader(snapshotStr), snapshotStr.length);
                createStatement.executeUpdate();
                rs = createStatement.getGeneratedKeys();
                if (!rs.next())
                {
                    throw new HubStorageException("Generated keys not returned");
                }
            }
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL error occurred: "+ex.getMessage(), ex);
        }
        finally
        {
            DataSourceUtil.close(rs, createStatement);
        }
    }

    public void createMysql(Connection connection,int projectSnapshotId, char[] snapshotStr) throws HubStorageException
    {
        int sizeInserted = 0;
        int index = 0;
        String chunkStr;
        // Chunk length in characters is the server limit less 100000. For example, a limit of
        // 1100000 gives 1000000, and a 2500000-character snapshot is stored as chunks 1, 2 and 3
        // of 1000000, 1000000 and 500000 characters.
        int maxAllowedPacket = dbServerDAO.getMaxChunkSize() - 100000;
        PreparedStatement createStatement = null;
        try
        {
            createStatement = connection.prepareStatement("INSERT INTO DEPLOYMENT_RULEBASE_REPOS (DEPLOYMENT_VERSION_ID, CHUNK_SEQUENCE, CHUNK_SLICE, UPLOADED_DATE) VALUES (?, ?, ?, ?)", new int[] {1});

            // Null text becomes an empty chunk, so the loop never runs and nothing is inserted; an
            // empty array ends the same way.
            if (snapshotStr == null)
            {
                chunkStr = "";
            }
            else
            if (snapshotStr.length > maxAllowedPacket)
            {
                chunkStr = new String(snapshotStr, 0, maxAllowedPacket);
            } else
            {
                chunkStr = new String(snapshotStr);
            }

            // Store the data as a sequence of chunks no larger than the allowed packet size
            while (chunkStr.length() > 0)
            {
                Timestamp timestamp = new Timestamp(System.currentTimeMillis());
                createStatement.setInt(1, projectSnapshotId);
                // Sequence numbers start at 1 and rise by one per chunk, which
                // SELECT_ALL_FIELDS_DRS relies on to restore the order.
                index++;
                createStatement.setInt(2, index);
                createStatement.setString(3, chunkStr);
                createStatement.setTimestamp(4, timestamp);
                createStatement.executeUpdate();
                ResultSet rs = createStatement.getGeneratedKeys();
                if (!rs.next())
                {
                    throw new HubStorageException("Generated keys not returned");
                }

                sizeInserted += chunkStr.length();
                // Counts the characters still unsent. When it reaches 0 the loop ends; otherwise
                // the next chunk is either a full-size slice or the shorter tail.
                int remainder = snapshotStr.length - sizeInserted;
                if (remainder == 0)
                {
                    chunkStr = "";
                }
                else
                if (remainder > maxAllowedPacket)
                {
                    chunkStr = new String(snapshotStr, sizeInserted, maxAllowedPacket);
                } else
                {
                    chunkStr = new String(snapshotStr, sizeInserted, remainder);
                }
            }
        }
        catch (SQLException ex)
        {
            throw new HubStorageException("SQL error occurred: "+ex.getMessage(), ex);
        }
        finally
        {
            DataSourceUtil.close(createStatement);
        }
    }

    @Override
    public String getStringBySnapshotId(int projectSnapshotId) throws HubStorageException
    {
        Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // With no chunk rows this returns an empty string, not null.
        StringBuffer snapshotSb = new StringBuffer(8192);

        try
        {
            ps = connection.prepareStatement(SELECT_ALL_FIELDS_DRS);
            ps.setInt(1, projectSnapshotId);

            rs = ps.executeQuery();
            while(rs.next())
            {
                String data = rs.getString("chunk_slice");
                snapshotSb.append(data);
            }
            return snapshotSb.toString();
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

    @Override
	public List<RulebaseData> getActivatedRulebases(boolean includeWebservice, boolean includeInterview, boolean includeData)
			throws HubStorageException
	{
        final HubFeatureSet featureSet = configDAO.getHubFeatureSet();
        Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
		// Only rows whose version is the activated version are considered.
		String sql = SELECT_FIELDS_REPOS + " WHERE ds.deployment_version_id = d.activated_version_id";
		String javascriptSessionsCheck = "";
		// The JavaScript sessions flag is OR-ed only into conditions that include interviews, and
		// only when the feature is enabled.
		if (featureSet.isEnabledJavaScriptSessions()) {
			javascriptSessionsCheck = " OR d.activated_javascript_sessions = 1";
		}
		// For example, webservice only yields " AND d.activated_webservice = 1", while interview
		// only with the feature enabled yields " AND (d.activated_interview = 1 OR
		// d.activated_javascript_sessions = 1)". Requesting neither raises an exception.
		if(includeWebservice && includeInterview)
		{
			sql += " AND (d.activated_webservice = 1 OR d.activated_interview = 1" + javascriptSessionsCheck + ")";
		}
		else if(includeWebservice)
		{
			sql += " AND d.activated_webservice = 1";
		}
		else if(includeInterview)
		{
			sql += " AND (d.activated_interview = 1" + javascriptSessionsCheck + ")";
		}
		else
		{
			throw new HubStorageException("No runtimes requested");
		}
		
		ArrayList<RulebaseData> snapshots = new ArrayList<>();
		sql += " ORDER BY d.deployment_name";
        try
        {
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            while(rs.next())
            {
                snapshots.add(createRulebaseData(rs, featureSet, includeData));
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

		return snapshots;
    }

    @Override
	public RulebaseData getActivatedRulebaseByDeploymentName(String projectName, boolean includeData)
        throws HubStorageException
	{
        final HubFeatureSet featureSet = configDAO.getHubFeatureSet();
		Connection connection = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = SELECT_FIELDS_REPOS + " WHERE d.deployment_name = ? AND ds.deployment_version_id = d.activated_version_id";

		try
		{
			RulebaseData projectSnapshot = null;
			ps = connection.prepareStatement(sql);
			ps.setString(1, projectName);

			rs = ps.executeQuery();
			// Returns null when the deployment has no activated version; only the first row is
			// used.
			if(rs.next())
			{
                projectSnapshot = createRulebaseData(rs, featureSet, includeData);
                }
			return projectSnapshot;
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

	@Override
	public RulebaseData getRulebaseVersionIfActivatable(String projectName, int projectVersion)
        throws HubStorageException
    {
        final HubFeatureSet featureSet = configDAO.getHubFeatureSet();
		Connection connection = this.connectionFactory.getConnection();
		PreparedStatement ps = null;
        ResultSet rs = null;
		// Matches an exact version number that is marked activatable, whether or not it is the
		// activated one. Content is always loaded here.
		String sql = SELECT_FIELDS_REPOS + " WHERE d.deployment_name = ? AND ds.deployment_version = ? AND ds.activatable = 1";

        try
        {
			ps = connection.prepareStatement(sql);
        ps.setString(1, projectName);
        ps.setInt(2, projectVersion);
        
        rs = ps.executeQuery();
			RulebaseData projectSnapshot = null;
			if(rs.next())
			{
                projectSnapshot = createRulebaseData(rs, featureSet, true);
			}
			return projectSnapshot;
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

    private RulebaseData createRulebaseData(ResultSet rs, HubFeatureSet featureSet, boolean includeData)
        throws HubStorageException
    {
        try
        {
            String projectName = rs.getString("deployment_name");
            int currentSnapshot = rs.getInt("current_snapshot");
            // Compatibility mode is set only when the column is 1 and opa_version is not reported
            // as the current version.
            boolean compatibilityMode = rs.getInt("compatibility_mode") == 1;
            boolean currentDeployment = false;
            if (RulebaseData.isRulebaseForCurrentVersion(rs.getString("opa_version")))
            {
                compatibilityMode = false;
            }
            final int deployedSnapshot = rs.getInt("activated_snapshot");
            // getInt returns 0 for SQL NULL, so wasNull separates "never activated" from a real
            // id. Without the check, a null activation could match a snapshot id of 0.
            if (!rs.wasNull())
            {
                currentDeployment = currentSnapshot == deployedSnapshot;
            }
            final int projectVersion = rs.getInt("deployment_version");
            byte[] content = null;
            if (includeData)
            {
                // Reads the chunks on a separate connection from the connection factory, then
                // Base64-decodes them into the content bytes.
                content = getDecodedData(getStringBySnapshotId(currentSnapshot));
            }
            final EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
            // Channels are filled only when this row's version is the activated one, so a
            // non-activated version comes back with an empty set.
            if (currentDeployment)
            {
                if (rs.getInt("activated_interview") == 1)
                {
                    channels.add(DeploymentChannel.INTERVIEW);
                }
                if (featureSet.isEnabledJavaScriptSessions() && rs.getInt("activated_javascript_sessions") == 1)
                {
                    channels.add(DeploymentChannel.JAVASCRIPT_SESSIONS);
                }
                if (rs.getInt("activated_webservice") == 1)
                {
                    channels.add(DeploymentChannel.WEBSERVICE);
                }
                if (rs.getInt("activated_mobile") == 1)
                {
                    channels.add(DeploymentChannel.MOBILE);
                }
            }
            return new RulebaseData(projectName, projectVersion, content, channels, compatibilityMode);
        }
        catch(SQLException ex)
        {
            throw new HubStorageException("Error creating rulebasedata from ResultSet", ex);
        }
    }

    /**
     * Turns invalid Base64 into a HubStorageException so callers handle a single exception type.
     */
    private static byte[] getDecodedData(String projectData) throws HubStorageException
    {
        try
        {   final byte[] fileBytes = Base64.decode(projectData);
            return fileBytes;
        }
        catch(InvalidBase64DataException e)
        {
            throw new HubStorageException("Error decoding snapshot data", e);
        }
    }

    /**
     * Parses the project bytes into a SnapshotView and takes its compiled rulebase. It loads that
     * rulebase once only to check that it is valid, then discards the loaded object and returns
     * the compiled bytes unchanged. A parse failure, a missing rulebase or any load failure raises
     * HubStorageException.
     */
    public static byte[] getInterviewFromProjectData(byte[] projectData) throws HubStorageException
	{
		SnapshotView snapshotView;
		try
        {
			snapshotView = new SnapshotView(projectData);
		}
		catch (IOException e)
		{

			throw new HubStorageException("error loading the project as a zip stream",e);
		}
		byte[] compiledRulebase = snapshotView.getCompiledRulebase();
		if(compiledRulebase==null)
		{
			throw new HubStorageException("No interview found in project");
		}
		try
        {
			Rulebase.getRulebase(new ByteArrayInputStream(compiledRulebase));
		}
        catch (Exception e)
		{
			throw new HubStorageException("Error loading interview. The interview does not seem to be valid",e);
        }
        return compiledRulebase;
    }
}
