package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionScreenActionType;
import com.oracle.determinations.hub.model.SessionScreenLog;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionScreenTransitionType;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.hub.util.DateUtil;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JDBC-based implementation of SessionStatisticsDAO
 */
public class SessionStatisticsDAOImpl implements SessionStatisticsDAO {
	/**
	 * The DB type decides which INSERT text is used. Everything else is shared SQL.
	 */
	public SessionStatisticsDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = type;
	}
	
	private final ConnectionFactory connectionFactory;
	private final DBType type;

	/** The Constant SQL_SESSION_TEMPLATE_SELECT. */
	private static final String SQL_SESSION_TEMPLATE_SELECT = 
			"SELECT session_stats_template_id, deployment_id, deployment_version_id " +
			"FROM SESSION_STATS_TEMPLATE ";
	
	/** The Constant SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID */
	private static final String SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID = 
			SQL_SESSION_TEMPLATE_SELECT + " WHERE deployment_version_id=?";
	
	/** The Constant SQL_SESSION_TEMPLATE_INSERT_MYSQL. */
	private static final String SQL_SESSION_TEMPLATE_INSERT_MYSQL = 
			"INSERT INTO SESSION_STATS_TEMPLATE (deployment_id, deployment_version_id) " +
			"VALUES (?, ?)";
	
	/** The Constant SQL_SESSION_TEMPLATE_INSERT_ORACLE. */
	private static final String SQL_SESSION_TEMPLATE_INSERT_ORACLE =
			"insert into SESSION_STATS_TEMPLATE (session_stats_template_id, deployment_id, deployment_version_id) " +
			"values (session_stats_template_seq.nextval, ?, ?)";
	
	
	/** The Constant SQL_SCREEN_TEMPLATE_SELECT. */
	private static final String SQL_SCREEN_TEMPLATE_SELECT = 
			"SELECT session_screen_template_id, screen_id, screen_title, screen_action_code, screen_order " +
			"FROM SESSION_SCREEN_TEMPLATE ";
	
	/** The Constant SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID. */
	private static final String SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID = 
			SQL_SCREEN_TEMPLATE_SELECT + " WHERE session_stats_template_id=?";
	
	/** The Constant SQL_SCREEN_TEMPLATE_INSERT_MYSQL. */
	private static final String SQL_SCREEN_TEMPLATE_INSERT_MYSQL = 
			"INSERT INTO SESSION_SCREEN_TEMPLATE (session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order) " +
			"VALUES (?, ?, ?, ?, ?)";
	
	/** The Constant SQL_SCREEN_TEMPLATE_INSERT_ORACLE. */
	private static final String SQL_SCREEN_TEMPLATE_INSERT_ORACLE =
			"insert into SESSION_SCREEN_TEMPLATE (session_screen_template_id, session_stats_template_id, screen_id, screen_title, screen_action_code, screen_order) " +
			"values (session_screen_template_seq.nextval, ?, ?, ?, ?, ?)";
	
	
	/** The Constant SQL_SESSION_LOG_SELECT. */
	private static final String SQL_SESSION_LOG_SELECT = 
			"SELECT session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, " +
				"product_code, product_version, product_function_code, created_timestamp, last_modified_timestamp, " +
				"duration_millis, auth_id, completed " +
			"FROM SESSION_STATS_LOG ";
	
	/** The Constant SQL_SESSION_LOG_SELECT_BY_SESSION_LOG_ID. */
	private static final String SQL_SESSION_LOG_SELECT_BY_SESSION_LOG_ID = 
			SQL_SESSION_LOG_SELECT + " WHERE session_stats_log_id=?";
	
	/**
	 * The Constant SQL_SESSION_LOG_INSERT_MYSQL.
	 * Note that screens_visited is defaulted to 0.
	 */
	private static final String SQL_SESSION_LOG_INSERT_MYSQL =
			"INSERT INTO SESSION_STATS_LOG (session_stats_template_id, deployment_id, deployment_version_id, " +
					"product_code, product_version, product_function_code , created_timestamp, created_year, created_month, created_day, created_hour, " +
					"last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, " +
					"duration_millis, duration_sec, duration_min, auth_id, authenticated, completed, screens_visited) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
	
	/** The Constant SQL_SESSION_LOG_INSERT_ORACLE. */
	private static final String SQL_SESSION_LOG_INSERT_ORACLE = 
			"insert into SESSION_STATS_LOG ( "
			+ "session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, "
			+ "product_code, product_version, product_function_code, created_timestamp, created_year, created_month, created_day, created_hour, "
			+ "last_modified_timestamp, last_modified_year, last_modified_month, last_modified_day, last_modified_hour, "
			+ "duration_millis, duration_sec, duration_min, auth_id, authenticated, completed, screens_visited) "
			+ "values (session_stats_log_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0)";
			
	/** The Constant SQL_SESSION_LOG_UPDATE. */
	private static final String SQL_SESSION_LOG_UPDATE =
			"UPDATE SESSION_STATS_LOG l " +
			"SET l.created_timestamp=?, l.created_year=?, l.created_month=?, l.created_day=?, l.created_hour=?, " +
				"l.last_modified_timestamp=?, l.last_modified_year=?, l.last_modified_month=?, l.last_modified_day=?, l.last_modified_hour=?, " +
				"l.duration_millis=?, l.duration_sec=?, l.duration_min=?, " +
				"l.auth_id=?, l.authenticated=?, l.completed=?, " +
				"l.screens_visited=(SELECT COUNT(DISTINCT s.screen_id) FROM SESSION_SCREEN_LOG s WHERE s.session_stats_log_id=l.session_stats_log_id) " +
			"WHERE l.session_stats_log_id=?";
		
	
	/** The Constant SQL_SCREEN_LOG_SELECT. */
	private static final String SQL_SCREEN_LOG_SELECT = 
			"SELECT session_screen_log_id, screen_id, screen_order, screen_action_code, screen_sequence, " +
				"entry_timestamp, entry_transition_code, submit_timestamp, exit_timestamp, exit_transition_code, auth_id " +
			"FROM SESSION_SCREEN_LOG";
	
	/** The Constant SQL_SCREEN_LOG_SELECT_BY_SESSION_LOG_ID. */
	private static final String SQL_SCREEN_LOG_SELECT_BY_SESSION_LOG_ID =
			SQL_SCREEN_LOG_SELECT + " WHERE session_stats_log_id=?";
	
	/** The Constant SQL_SCREEN_LOG_INSERT_MYSQL. */
	private static final String SQL_SCREEN_LOG_INSERT_MYSQL = 
			"INSERT INTO SESSION_SCREEN_LOG ( " +
				" session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, " +
				"product_version, product_function_code, session_created_timestamp, auth_id, authenticated, " +
				"screen_id, screen_order, screen_action_code, screen_sequence, entry_transition_code, entry_timestamp, submit_timestamp, " +
				"exit_transition_code, exit_timestamp, duration_millis, duration_sec, duration_min) " +
			"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/** The Constant SQL_SCREEN_LOG_INSERT_ORACLE. */
	private static final String SQL_SCREEN_LOG_INSERT_ORACLE = 
			"insert into SESSION_SCREEN_LOG ( "
			+ "session_screen_log_id, session_stats_log_id, session_stats_template_id, deployment_id, deployment_version_id, product_code, "
			+ "product_version, product_function_code, session_created_timestamp, auth_id, authenticated, "
			+ "screen_id, screen_order, screen_action_code, screen_sequence, entry_transition_code, entry_timestamp, submit_timestamp, "
			+ "exit_transition_code, exit_timestamp, duration_millis, duration_sec, duration_min) "
			+ "values (session_screen_log_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	
	/** The Constant SQL_SCREEN_LOG_UPDATE. */
	private static final String SQL_SCREEN_LOG_UPDATE = 
			"UPDATE SESSION_SCREEN_LOG l " +
			"SET l.entry_transition_code=?, l.entry_timestamp=?, l.submit_timestamp=?, l.exit_transition_code=?, l.exit_timestamp=?, " +
				"l.duration_millis=?, l.duration_sec=?, l.duration_min=?, l.auth_id=?, l.authenticated=?, " +
				"l.session_created_timestamp = (SELECT s.created_timestamp FROM SESSION_STATS_LOG s WHERE s.session_stats_log_id = l.session_stats_log_id) " +
			"WHERE l.session_screen_log_id=?";
	
	/** Calculates % change in usage between last x days compared to the days prior to those x days. */
	private static final String SQL_SELECT_DEPLOYMENT_SESSION_USAGE_TREND = 
			"select d.deployment_id, c.session_count, p.session_count "
			+ "from DEPLOYMENT d "
			+ "left outer join (select deployment_id, count(1) as session_count from SESSION_STATS_LOG where created_hour < ? and created_hour >= ? group by deployment_id ) c "
			+ "on c.deployment_id = d.deployment_id "
			+ "left outer join (select deployment_id, count(1) as session_count from SESSION_STATS_LOG where created_hour < ? and created_hour >= ? group by deployment_id ) p "
			+ "on p.deployment_id = d.deployment_id "
			+ "group by d.deployment_id, c.session_count, p.session_count";
	
	/**
	 * Reads the earliest hour-truncated creation value, which findEarliestSessionStatisticsDate
	 * parses back into a Date.
	 */
	private static final String SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE = "select min(created_hour) from SESSION_STATS_LOG";

	/** Standard clause to exclude sessions if the deployment has been deleted. */
	private static final String EXCLUDE_DELETED_DEPLOYMENT_CLAUSE = "deployment_id IN (SELECT deployment_id FROM DEPLOYMENT WHERE deleted_timestamp IS NULL)";
	/** Standard clause to exclude sessions if the version has been deleted. */
	private static final String EXCLUDE_DELETED_VERSION_CLAUSE = "deployment_version_id IN (SELECT deployment_version_id FROM DEPLOYMENT_VERSION WHERE snapshot_deleted_timestamp IS NULL)";
	/** Standard clause to exclude sessions if deployment or version have been deleted. */
	private static final String EXCLUDE_DELETED_CLAUSE = "((" + EXCLUDE_DELETED_DEPLOYMENT_CLAUSE + ") AND (" + EXCLUDE_DELETED_VERSION_CLAUSE + "))";
	
	/** Standard clause to include only sessions created between a date range. */
	private static final String INCLUDE_CREATED_TS_RANGE_CLAUSE = "((created_timestamp >= ?) AND (created_timestamp <= ?))";

	/** Standard clause to exclude all sessions for new SESSION_STATS_LOG format */
	private static final String STANDARD_EXCLUDE_ALL_CLAUSE = "product_function_code is null";
	/** 
	 * The standard inclusion clause map used then new SESSION_STATS_LOG is used.  Each OR clause in the underlying SQL query
	 * must be included in their own parentheses if part of a list of options. 
	 */
	private static final Map<Option, String> STANDARD_INCLUSION_CLAUSE_MAP = new HashMap<>();
	
	static {
		// These clauses are built from enum IDs at class load, so the SQL holds literal numbers
		// rather than placeholders.
		STANDARD_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_WEB_SERVICES, 
				"product_function_code in (" + SessionFunctionType.ASSESS.getId() +
					", " + SessionFunctionType.ANSWER.getId() + 
					", " + SessionFunctionType.BATCH.getId() + ")");
	
		STANDARD_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_JAVASCRIPT_SESSIONS,
				"product_function_code = " + SessionFunctionType.REMOTESESSION.getId());
		
		// Interviews are split into agent and non-agent by whether auth_id was recorded. The two
		// clauses are disjoint, so including both covers all INTERVIEW rows once.
		STANDARD_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_NON_AGENT_INTERVIEWS,
				"product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id is null");

		STANDARD_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_AGENT_INTERVIEWS,
				"product_function_code = " + SessionFunctionType.INTERVIEW.getId() + " AND auth_id is not null");

	}
	
	private static final String LEGACY_EXCLUDE_ALL_CLAUSE = "subject is null";
	private static final Map<Option, String> LEGACY_INCLUSION_CLAUSE_MAP = new HashMap<>();
 
	static {
		// The legacy map has no INCLUDE_JAVASCRIPT_SESSIONS entry. Requesting only that option
		// against legacy data falls through to LEGACY_EXCLUDE_ALL_CLAUSE.
		LEGACY_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_WEB_SERVICES, "verb in ('assess', 'answer')");
		LEGACY_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_NON_AGENT_INTERVIEWS, "verb not in ('assess', 'answer') AND user_id is null");
		LEGACY_INCLUSION_CLAUSE_MAP.put(Option.INCLUDE_AGENT_INTERVIEWS, "verb not in ('assess', 'answer') AND user_id is not null");
	}
	
	/**
	 * Find session template by deployment version id.
	 *
	 * @param deploymentVersionId the deployment version id
	 * @return the session statistics template
	 * @throws HubStorageException the determinations hub storage exception
	 */
	@Override
	public SessionStatisticsTemplate findTemplate(int deploymentVersionId) throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		try {
			final SessionStatisticsTemplate result = findSessionTemplate(c, deploymentVersionId);
			// Screen templates are loaded only when a session template exists. Otherwise null is
			// returned.
			if (result != null) {
				populateScreenTemplates(c, result);
			}
			return result;
		}
		finally {
			DataSourceUtil.close(c);
		}
	}

	/**
	 * Find session template.
	 *
	 * @param c the c
	 * @param deploymentVersionId the deployment version id
	 * @return the session statistics template
	 * @throws HubStorageException the determinations hub storage exception
	 */
	private static final SessionStatisticsTemplate findSessionTemplate(
			Connection c, 
			int deploymentVersionId) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			SessionStatisticsTemplate result = null;
			ps = c.prepareStatement(SQL_SESSION_TEMPLATE_SELECT_BY_VERSION_ID);
			ps.setInt(1, deploymentVersionId);
			rs = ps.executeQuery();
			// Only the first matching row is used if several templates share a version ID.
			if (rs.next()) {
				result = buildSessionTemplate(rs);
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred when finding session template";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Builds the session template from the result set.
	 *
	 * @param rs the result set
	 * @return the session statistics template
	 * @throws SQLException the SQL exception
	 */
	private static final SessionStatisticsTemplate buildSessionTemplate(ResultSet rs) 
	throws SQLException 
	{
		int id = rs.getInt(1);
		int deploymentId = rs.getInt(2);
		int versionId = rs.getInt(3);
		SessionStatisticsTemplate result = new SessionStatisticsTemplate(deploymentId, versionId);
		result.setId(id);
		return result;
	}

	/**
	 * Find session screen templates by session statistics template ID.
	 *
	 * @param c the connection
	 * @param sessionTemplate the session statistics template
	 * @throws HubStorageException the determinations hub storage exception
	 */
	private static final void populateScreenTemplates(
			Connection c,
			SessionStatisticsTemplate sessionTemplate) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SCREEN_TEMPLATE_SELECT_BY_TEMPLATE_ID);
			ps.setInt(1, sessionTemplate.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				sessionTemplate.addScreenTemplate(buildSessionScreenTemplate(rs));
			}
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while finding session screen templates";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Find session screen statistics by session statistics ID.
	 *
	 * @param c the connection
	 * @param sessionStatistics the session statistics
	 * @throws HubStorageException the determinations hub storage exception
	 */
	private static final void populateScreenStatistics(
			Connection c,
			SessionStatisticsLog sessionStatistics) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SCREEN_LOG_SELECT_BY_SESSION_LOG_ID);
			ps.setLong(1, sessionStatistics.getId());
			rs = ps.executeQuery();
			while (rs.next()) {
				sessionStatistics.addExistingSessionScreenLog(buildSessionScreenLog(rs));
			}
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while finding session screen statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Builds the session screen template.
	 *
	 * @param rs the result set
	 * @return the session screen template
	 * @throws SQLException the SQL exception
	 */
	private static final SessionScreenTemplate buildSessionScreenTemplate(ResultSet rs) 
	throws SQLException 
	{
		int id = rs.getInt(1);
		String guid = rs.getString(2);
		String title = rs.getString(3);
		int action = rs.getInt(4);
		int order = rs.getInt(5);
		SessionScreenTemplate result = new SessionScreenTemplate(guid, title, SessionScreenActionType.fromId(action), order);
		result.setId(id);
		return result;
	}

	/**
	 * Builds the session screen statistics.
	 *
	 * @param rs the result set
	 * @return the session screen log
	 * @throws SQLException the SQL exception
	 */
	private static final SessionScreenLog buildSessionScreenLog(ResultSet rs) 
	throws SQLException 
	{
		long id = rs.getLong(1);
		String guid = rs.getString(2);
		int order = rs.getInt(3);
		int action = rs.getInt(4);
		int sequence = rs.getInt(5);
		SessionScreenLog result = new SessionScreenLog(guid, order, SessionScreenActionType.fromId(action), sequence);
		result.setId(id);
		// Entry timestamp is read without a null check, so a NULL entry_timestamp throws
		// NullPointerException here.
		result.setEntryDate(new Date(rs.getTimestamp(6).getTime()));
		result.setEntryTransition(SessionScreenTransitionType.fromId(rs.getInt(7)));
		Timestamp submitTimestamp = rs.getTimestamp(8);
		// wasNull refers to the last column read, so each check must come right after its own
		// getter.
		if (!rs.wasNull()) {
			result.setSubmitDate(new Date(submitTimestamp.getTime()));
		}
		Timestamp exitTimestamp = rs.getTimestamp(9);
		if (!rs.wasNull()) {
			result.setExitDate(new Date(exitTimestamp.getTime()));
		}
		// getInt returns 0 for NULL, so wasNull is what tells an absent exit transition from an ID
		// of 0.
		int exitTransition = rs.getInt(10);
		if (!rs.wasNull()) {
			result.setExitTransition(SessionScreenTransitionType.fromId(exitTransition));
		}
		byte[] authId = rs.getBytes(11);
		if (!rs.wasNull()) {
			result.setAuthId(authId);
		}
		
		return result;
	}

	/**
	 * Creates the session template, along with all of it's session screen templates.
	 *
	 * @param template the session statistics template
	 * @throws HubStorageException the determinations hub storage exception
	 */
	@Override
	public int createTemplate(SessionStatisticsTemplate template) throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		try {
			// The session template is inserted first because each screen template row needs its
			// generated ID. Screen templates are then inserted one by one on the same connection.
			int id = createSessionTemplate(c, template);
			for (SessionScreenTemplate screenTemplate : template.getScreenTemplates()) {
				createScreenTemplate(c, id, screenTemplate);
			}

			return id;
		}
		finally {
			DataSourceUtil.close(c);
		}
	}

	/**
	 * Creates the session statistics template.
	 *
	 * @param c the connection
	 * @param template the session statistics template
	 * @return the int
	 * @throws HubStorageException the determinations hub storage exception
	 */
	private final int createSessionTemplate(
			Connection c, 
			SessionStatisticsTemplate template) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String insertSql = (type == DBType.ORACLE ? SQL_SESSION_TEMPLATE_INSERT_ORACLE : SQL_SESSION_TEMPLATE_INSERT_MYSQL);
			ps = c.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, template.getDeploymentId());
			ps.setInt(2, template.getDeploymentVersionId());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			// A missing generated key is raised as a storage error rather than returning a made-up
			// ID.
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new session statistics template");
			}
			
			return rs.getInt(1);
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred when creating session template";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Creates the session screen template.
	 *
	 * @param c the connection
	 * @param sessionTemplateId the session template id
	 * @param screenTemplate the session screen template
	 * @return the int
	 * @throws HubStorageException the determinations hub storage exception
	 */
	private final int createScreenTemplate(
			Connection c, 
			int sessionTemplateId, 
			SessionScreenTemplate screenTemplate) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String insertSql = (type == DBType.ORACLE ? SQL_SCREEN_TEMPLATE_INSERT_ORACLE : SQL_SCREEN_TEMPLATE_INSERT_MYSQL);
			ps = c.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, sessionTemplateId);
			ps.setString(2, screenTemplate.getGuid());
			ps.setString(3, screenTemplate.getTitle());
			ps.setInt(4, screenTemplate.getAction().getId());
			ps.setInt(5, screenTemplate.getOrder());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new session screen template");
			}
			
			return rs.getInt(1);
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred when creating session screen template";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}		
	}

	/**
	 * Finds session statistics by ID.
	 */
	@Override
	public SessionStatisticsLog findSessionStatistics(long sessionStatisticsId) throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			SessionStatisticsLog result = null;
			ps = c.prepareStatement(SQL_SESSION_LOG_SELECT_BY_SESSION_LOG_ID);
			ps.setLong(1, sessionStatisticsId);
			rs = ps.executeQuery();
			// Returns null when no row has this ID, and neither the templates nor the screen logs
			// are loaded in that case.
			if (rs.next()) {
				result = buildSessionStatisticsLog(rs);
				// The template here is built from the log row alone, so its screen templates are
				// loaded separately on the same connection before it is closed.
				populateScreenTemplates(c, result.getTemplate());
				populateScreenStatistics(c, result);
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while finding session statistics by id";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Builds the session statistics log.
	 *
	 * @param rs the result set
	 * @return the session statistics log
	 */
	private static final SessionStatisticsLog buildSessionStatisticsLog(ResultSet rs) 
	throws SQLException 
	{
		long id = rs.getLong(1);
		int templateId = rs.getInt(2);
		int deploymentId = rs.getInt(3);
		int versionId = rs.getInt(4);
		SessionStatisticsTemplate template = new SessionStatisticsTemplate(deploymentId, versionId);
		template.setId(templateId);
		int productCode = rs.getInt(5);
		String productVersion = rs.getString(6);
		int functionCode = rs.getInt(7);
		// Created and last-modified timestamps are read without null checks and must be present.
		Date createdDate = new Date(rs.getTimestamp(8).getTime());
		Date lastModifiedDate = new Date(rs.getTimestamp(9).getTime());
		long durationMillis = rs.getLong(10);
		byte[] authId = rs.getBytes(11);
		boolean completed = rs.getBoolean(12);
		SessionStatisticsLog result = new SessionStatisticsLog(
				template, SessionProductType.fromId(productCode), productVersion, SessionFunctionType.fromId(functionCode), createdDate);
		result.setId(id);
		result.setLastModififedDate(lastModifiedDate);
		result.setDuration(durationMillis);
		result.setAuthId(authId);
		result.setCompleted(completed);
		return result;
	}

	/**
	 * Create session statistics.
	 */
	@Override
	public long createSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			String insertSql = (type == DBType.ORACLE ? SQL_SESSION_LOG_INSERT_ORACLE : SQL_SESSION_LOG_INSERT_MYSQL);
			ps = c.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
			ps.setInt(1, sessionStatistics.getTemplate().getId());
			ps.setInt(2, sessionStatistics.getTemplate().getDeploymentId());
			ps.setInt(3, sessionStatistics.getTemplate().getDeploymentVersionId());
			ps.setInt(4, sessionStatistics.getProductType().getId());
			ps.setString(5, sessionStatistics.getProductVersion());
			ps.setInt(6, sessionStatistics.getFunctionType().getId());
			
			// Create date and it's associated date group fields.
			long createdMillis = sessionStatistics.getCreatedDate().getTime();
			Timestamp createdTimestamp = new Timestamp(createdMillis);
			ps.setTimestamp(7, createdTimestamp);
			ps.setLong(8, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.YEAR));
			ps.setLong(9, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.MONTH));
			ps.setLong(10, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.DAY_OF_MONTH));
			ps.setLong(11, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.HOUR_OF_DAY));
			
			// Last modified date and it's associated date group fields.
			long lastModifiedMillis = sessionStatistics.getLastModifiedDate().getTime();
			Timestamp lastModifiedTimestamp = new Timestamp(lastModifiedMillis);
			ps.setTimestamp(12, lastModifiedTimestamp);
			ps.setLong(13, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.YEAR));
			ps.setLong(14, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.MONTH));
			ps.setLong(15, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.DAY_OF_MONTH));
			ps.setLong(16, DateUtil.formatAsTruncatedLong(lastModifiedTimestamp, Calendar.HOUR_OF_DAY));
			
			// Duration and it's associated duration group fields.
			long durationMillis = lastModifiedMillis - createdMillis;
			long durationSec = durationMillis / 1000L;
			long durationMin = durationSec / 60L;
			ps.setLong(17, durationMillis);
			ps.setLong(18, durationSec);
			ps.setLong(19, durationMin);
			// auth_id is written only for authenticated sessions, and the authenticated flag
			// always mirrors whether it was written.
			if (sessionStatistics.isAuthenticated()) {
				ps.setBytes(20, sessionStatistics.getAuthId());
				ps.setBoolean(21, Boolean.TRUE);
			} else {
				ps.setNull(20, Types.BINARY);
				ps.setBoolean(21, Boolean.FALSE);
			}
			ps.setBoolean(22, sessionStatistics.isCompleted());
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new HubStorageException("Generated keys not returned when creating new session statistics");
			}
			return rs.getLong(1);
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while creating session statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}	

	/**
	 * Update session statistics by inserting new session screen statistics and then updating it's updated session screen statistics.
	 */
	@Override
	public void updateSessionStatistics(SessionStatisticsLog sessionStatistics) throws HubStorageException {
		Connection c = connectionFactory.getConnection();

		try {
			// New screen logs are inserted before existing ones are updated, all on the one
			// connection that is closed in the finally block.
			for (SessionScreenLog sessionScreen : sessionStatistics.getNewSessionScreenLogs()) {
				insertSessionScreenLog(c, sessionStatistics, sessionScreen);
			}

			for (SessionScreenLog sessionScreen : sessionStatistics.getUpdatedSessionScreenLogs()) {
				updateSessionScreenLog(c, sessionScreen);
			}
			
			// The session row is updated after its screen logs are written because its UPDATE
			// recomputes screens_visited from SESSION_SCREEN_LOG. Updating it first would miss the
			// new screens.
			updateSessionStatistics(c, sessionStatistics);
		}
		finally {
			DataSourceUtil.close(c);
		}
	}

	/**
	 * Update an existing session statistics.
	 *
	 * @param c the connection
	 * @param sessionStatistics the session statistics
	 * @throws HubStorageException the hub storage exception
	 */
	private static final void updateSessionStatistics(
			Connection c, 
			SessionStatisticsLog sessionStatistics) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SESSION_LOG_UPDATE);
			
			// Create date and it's associated date group fields.
			long createdMillis = sessionStatistics.getCreatedDate().getTime();
			Timestamp createdTimestamp = new Timestamp(createdMillis);
			ps.setTimestamp(1, createdTimestamp);
			ps.setLong(2, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.YEAR));
			ps.setLong(3, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.MONTH));
			ps.setLong(4, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.DAY_OF_MONTH));
			ps.setLong(5, DateUtil.formatAsTruncatedLong(createdTimestamp, Calendar.HOUR_OF_DAY));
			
			// Last modified date and it's associated date group fields.
			long lastModMillis = sessionStatistics.getLastModifiedDate().getTime();
			Timestamp lastModTimestamp = new Timestamp(lastModMillis);
			ps.setTimestamp(6, lastModTimestamp);
			ps.setLong(7, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.YEAR));
			ps.setLong(8, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.MONTH));
			ps.setLong(9, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.DAY_OF_MONTH));
			ps.setLong(10, DateUtil.formatAsTruncatedLong(lastModTimestamp, Calendar.HOUR_OF_DAY));
			
			// Duration and it's associated duration group fields.
			long durationMillis = lastModMillis - createdMillis;
			long durationSec = durationMillis / 1000L;
			long durationMin = durationSec / 60L;
			ps.setLong(11, durationMillis);
			ps.setLong(12, durationSec);
			ps.setLong(13, durationMin);
			
			// Same rule as on insert: no auth_id is stored unless the session is authenticated,
			// and the flag matches.
			if (sessionStatistics.isAuthenticated()) {
				ps.setBytes(14, sessionStatistics.getAuthId());
				ps.setBoolean(15, Boolean.TRUE);
			} else {
				ps.setNull(14, Types.BINARY);
				ps.setBoolean(15, Boolean.FALSE);
			}
			ps.setBoolean(16, sessionStatistics.isCompleted());
			// The row is matched on its ID. If no row matches, executeUpdate changes nothing and
			// no error is raised.
			ps.setLong(17, sessionStatistics.getId());
			ps.executeUpdate();
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while updating session statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Insert a new session screen log.
	 *
	 * @param c the connection
	 * @param sessionStatistics the session statistics
	 * @param sessionScreen the session screen
	 * @return the long
	 * @throws HubStorageException the hub storage exception
	 */
	private final long insertSessionScreenLog(
			Connection c, 
			SessionStatisticsLog sessionStatistics, 
			SessionScreenLog sessionScreen)
	throws HubStorageException 
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Session-level fields are copied onto each screen row so the screen aggregates can apply
		// the same inclusion, series, deployment and deleted clauses directly to
		// SESSION_SCREEN_LOG.
		try {
			String insertSql = (type == DBType.ORACLE ? SQL_SCREEN_LOG_INSERT_ORACLE : SQL_SCREEN_LOG_INSERT_MYSQL);
			ps = c.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
			ps.setLong(1, sessionStatistics.getId());
			ps.setInt(2, sessionStatistics.getTemplate().getId());
			ps.setInt(3, sessionStatistics.getTemplate().getDeploymentId());
			ps.setInt(4, sessionStatistics.getTemplate().getDeploymentVersionId());
			ps.setInt(5, sessionStatistics.getProductType().getId());
			ps.setString(6, sessionStatistics.getProductVersion());
			ps.setInt(7, sessionStatistics.getFunctionType().getId());
			ps.setTimestamp(8, new Timestamp(sessionStatistics.getCreatedDate().getTime()));
			if (sessionStatistics.isAuthenticated()) {
				ps.setBytes(9, sessionStatistics.getAuthId());
				ps.setBoolean(10, Boolean.TRUE);
			} else {
				ps.setNull(9, Types.BINARY);
				ps.setBoolean(10, Boolean.FALSE);
			}
			ps.setString(11, sessionScreen.getGuid());
			ps.setInt(12, sessionScreen.getOrder());
			ps.setInt(13, sessionScreen.getAction().getId());
			ps.setInt(14, sessionScreen.getSequence());
			ps.setInt(15, sessionScreen.getEntryTransition().getId());
			Long entryMillis = sessionScreen.getEntryDate().getTime();
			ps.setTimestamp(16, new Timestamp(entryMillis));
			if (sessionScreen.hasSubmitDate()) {
				ps.setTimestamp(17, new Timestamp(sessionScreen.getSubmitDate().getTime()));
			} else {
				ps.setNull(17, Types.TIMESTAMP);
			}
			// When no exit transition is known, NONE is stored, so the column is always set on
			// insert.
			ps.setInt(18, 
				sessionScreen.hasExitTransition() ? 
						sessionScreen.getExitTransition().getId() : SessionScreenTransitionType.NONE.getId());
			// On insert, a screen without an exit date gets a NULL exit timestamp and zero
			// durations.
			if (sessionScreen.hasExitDate()) {
				long exitMillis = sessionScreen.getExitDate().getTime();
				long durationMillis = exitMillis - entryMillis;
				long durationSec = durationMillis / 1000L;
				long durationMin = durationSec / 60L;
				ps.setTimestamp(19, new Timestamp(exitMillis));
				ps.setLong(20, durationMillis);
				ps.setLong(21, durationSec);
				ps.setLong(22, durationMin);
			} else {
				ps.setNull(19, Types.TIMESTAMP);
				ps.setLong(20, 0L);
				ps.setLong(21, 0L);
				ps.setLong(22, 0L);
			}
			ps.executeUpdate();
			rs = ps.getGeneratedKeys();
			if (!rs.next()) {
				throw new HubStorageException("Generated key not returned for new session screen log");
			}
			
			return rs.getLong(1);
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while inserting session screen log";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Update an existing session screen statistics.
	 *
	 * @param c the connection
	 * @param sessionScreen the session screen
	 * @throws HubStorageException the hub storage exception
	 */
	private static final void updateSessionScreenLog(
			Connection c, 
			SessionScreenLog sessionScreen) 
	throws HubStorageException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = c.prepareStatement(SQL_SCREEN_LOG_UPDATE);
			ps.setInt(1, sessionScreen.getEntryTransition().getId());
			long entryMillis = sessionScreen.getEntryDate().getTime();
			ps.setTimestamp(2, new Timestamp(entryMillis));
			if (sessionScreen.hasSubmitDate()) {
				ps.setTimestamp(3, new Timestamp(sessionScreen.getSubmitDate().getTime()));
			} else {
				ps.setNull(3, Types.TIMESTAMP);
			}
			ps.setInt(4, 
				sessionScreen.hasExitTransition() ? 
						sessionScreen.getExitTransition().getId() : SessionScreenTransitionType.NONE.getId());
			// On update the exit date is preferred. Failing that, the submit date stands in as
			// both the exit timestamp and the end of the duration. With neither, duration is 0.
			if (sessionScreen.hasExitDate()) {
				long exitMillis = sessionScreen.getExitDate().getTime();
				// Duration is measured from entry. For example, entry at 10 000 ms and exit at 75
				// 000 ms gives 65 000 ms, which is 65 sec and 1 min.
				long durationMillis = exitMillis - entryMillis;
				long durationSec = durationMillis / 1000L;
				long durationMin = durationSec / 60L;
				ps.setTimestamp(5, new Timestamp(exitMillis));
				ps.setLong(6, durationMillis);
				ps.setLong(7, durationSec);
				ps.setLong(8, durationMin);
			} else if (sessionScreen.hasSubmitDate()) {
				long submitMillis = sessionScreen.getSubmitDate().getTime();
				long durationMillis = submitMillis - entryMillis;
				long durationSec = durationMillis / 1000L;
				long durationMin = durationSec / 60L;
				ps.setTimestamp(5, new Timestamp(submitMillis));
				ps.setLong(6, durationMillis);
				ps.setLong(7, durationSec);
				ps.setLong(8, durationMin);
			} else {
				ps.setNull(5, Types.TIMESTAMP);
				ps.setLong(6, 0L);
				ps.setLong(7, 0L);
				ps.setLong(8, 0L);
			}
			// Screen auth follows the screen's own auth ID, not the session's flag.
			if (sessionScreen.hasAuthId()) {
				ps.setBytes(9, sessionScreen.getAuthId());
				ps.setBoolean(10, Boolean.TRUE);
			} else {
				ps.setNull(9, Types.BINARY);
				ps.setBoolean(10, Boolean.FALSE);
			}
			// session_created_timestamp is refreshed from the parent row by the UPDATE itself, so
			// the session's created date need not be passed in.
			ps.setLong(11, sessionScreen.getId());
			ps.executeUpdate();
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while updating session screen log";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(ps, rs);
		}
	}

	/**
	 * Determine the percentage change of session usage within one time period compared to another one of equal length. Each period will
	 * end where the other begins.
	 */
	@Override
	public List<SessionStatisticsAggregate> getDeploymentSessionsUsageTrend(int daysToCompare) throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		Calendar cal = Calendar.getInstance();
		// Period bounds are hour-truncated longs in the same form as created_hour. The query
		// filters "created_hour < end AND >= start", so the two periods are half-open and never
		// share an hour. For example, with daysToCompare = 7 the current period is the last 7 days
		// up to the current hour, and the previous period is the 7 days before that.
		long currentPeriodEnd = DateUtil.formatAsTruncatedLong(cal.getTime(), Calendar.HOUR_OF_DAY);
		cal.add(Calendar.DAY_OF_MONTH, -daysToCompare);
		long currentPeriodStart = DateUtil.formatAsTruncatedLong(cal.getTime(), Calendar.HOUR_OF_DAY);
		// The previous period ends exactly where the current one starts.
		long previousPeriodEnd = currentPeriodStart;
		cal.add(Calendar.DAY_OF_MONTH, -daysToCompare);
		long previousPeriodStart = DateUtil.formatAsTruncatedLong(cal.getTime(), Calendar.HOUR_OF_DAY);

		try {
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			// Parameters are bound in query order: the current period end and start, then the
			// previous period end and start.
			ps = c.prepareStatement(SQL_SELECT_DEPLOYMENT_SESSION_USAGE_TREND);
			ps.setLong(1, currentPeriodEnd);
			ps.setLong(2, currentPeriodStart);
			ps.setLong(3, previousPeriodEnd);
			ps.setLong(4, previousPeriodStart);
			rs = ps.executeQuery();

			while (rs.next()) {
				final int deploymentId = rs.getInt(1);
				double currentValue = rs.getDouble(2);
				// A deployment with no sessions in a period gets a null count from the LEFT OUTER
				// JOIN, which is treated as 0.
				Double currentCount = rs.wasNull() ? 0 : new Double(currentValue);
				double previousValue = rs.getLong(3);
				Double previousCount = rs.wasNull() ? 0 : new Double(previousValue);
				double value = 0.0;
				
				// Equal counts, including both being 0, leave the change at 0.0.
				if (!currentCount.equals(previousCount)) {
					// A drop to zero reports -100 and a rise from zero reports 100, which avoids
					// dividing by zero.
					if (currentCount.intValue() == 0) {
						value = -100.0;
					} else if (previousCount.intValue() == 0) {
						value = 100.0;
					} else {
						// For example, 150 sessions now against 100 before gives
						// ((150-100)/100)*100 = 50.0, and 50 against 100 gives -50.0.
						value = ((currentCount - previousCount) / previousCount) * 100;
					}
				}
				SessionStatisticsAggregate aggregate =
						new SessionStatisticsAggregate(deploymentId, null, null, null, null, value);
				result.add(aggregate);
			}

			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while getting sessions percentage change for deployment";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	@Override
	public Date findEarliestSessionStatisticsDate() throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			ps = c.prepareStatement(SQL_SELECT_MIN_SESSION_STATS_CREATED_DATE);
			rs = ps.executeQuery();
			Date result = null;
			
			if (rs.next()) {
				Long l = rs.getLong(1);
				// MIN over an empty table returns a SQL NULL, which becomes a null Date.
				result = rs.wasNull() ? null : DateUtil.parseFromTruncatedLong(l, Calendar.HOUR_OF_DAY);
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		catch (ParseException ex) {
			String message = "Parse exception occurred while finding earliest date from session statistics";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}
	
	/**
	 * Aggregates sessions by the given grouping option between the given range dates.  Only sessions created between
	 * the provided range dates and matching the option inclusion values will be aggregated.  Depending on the specified
	 * series option, the sessions will be aggregated by series values in the deployment ID or 
	 * deployment version ID columns.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by deployment or deployment
	 * version IDs.  If it is an empty list, the series option is ignored. 
	 * @param group the grouping option for created date, used to sub-categorise results.
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @param deploymentIds the deployment IDs to filter for, not used if null.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByDate(
			Option series, 
			List<Integer> seriesValues,
			Option group, 
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo,
			List<Integer> deploymentIds)
	throws HubStorageException 
	{
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The final query will be of the form (shown for MySQL grouped by year):
			 *  
			 * SELECT <series field name>, <group field name>, count(1)
			 * FROM SESSION_STATS_LOG
			 * WHERE ((<inclusion constraints>) AND (<series selector constraints) AND (<deleted constraints>) AND (<created date constraints>))
			 * GROUP BY <series field name>, <group field name>
			 * 
			 * Note that <series selector constraints> aren't required if no series values were provided.
			 * <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 */
			 
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			// With no series values, the literal null is selected and grouped on, which folds all
			// rows into one series with a null ID.
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
			String groupField = getSessionCreatedGroupField(group);
						
			// Will not include the connecting "AND"
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ") ";

			// Will include the connecting "AND", if there are series values to use
			String seriesSelector = hasSeriesValues ? 
					" AND (" + buildSeriesSelector(seriesField, seriesValues) + ") " 
					: "";
		
			// Will include the connecting "AND", if there is something to base the filter on.
			String deploymentSelector = (deploymentIds == null) ? 
					"" :
					" AND (" + buildDeploymentSelector(deploymentIds) + ")";			
			
			// TODO: Do we need to handle null end date?			
			StringBuilder sql = new StringBuilder();
			// The WHERE clause is inclusions, then the optional series and deployment filters,
			// then the deleted and range clauses. Each optional piece carries its own leading AND.
			sql.append("SELECT ").append(seriesField).append(", ").append(groupField).append(", count(1) \n");
			sql.append("FROM SESSION_STATS_LOG \n");
			sql.append("WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(deploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("GROUP BY ").append(seriesField).append(", ").append(groupField);
			
			ps = c.prepareStatement(sql.toString());
			// Only non-null series values are bound, because buildSeriesSelector writes "IS NULL"
			// with no placeholder for a null value. After them come exactly two range timestamps.
			// Deployment IDs are inlined and take no placeholder.
			int parameterIndex = 1;
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			// rangeFrom and rangeTo are inclusive at both ends, and neither may be null.
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				// getInt and getLong return 0 for SQL NULL, so wasNull is used to keep a null
				// series ID or category distinct from 0.
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				long rawCount = rs.getLong(3);
				Long count = rs.wasNull() ? null : new Long(rawCount);
				
				result.add(new SessionStatisticsAggregate(id, category, null, count, null, null));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Builds the deployment constraint used by the aggregate methods.
	 * 
	 * @param deploymentIds The list of deployment IDs.  Not used if null.  
	 * If non-null an IN constraint will be generated for the given deployment IDs, and if empty it 
	 * will be included but be a constraint on the non-existant deployment id -1.
	 * @return A constraint string for the given deployment IDs if non-null, or an empty string.
	 */
	private static String buildDeploymentSelector(List<Integer> deploymentIds) {
		if (deploymentIds == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		builder.append("deployment_id IN (");
		// An empty list still filters, but on -1, which matches no deployment. That yields no
		// rows, whereas writing "IN ()" would be invalid SQL.
		if (deploymentIds.isEmpty()) {
			builder.append("-1");
		} else {
			for (Integer id : deploymentIds) {
				if (!first) {
					builder.append(", ");
				} else {
					first = false;
				}
				// IDs are written into the SQL text rather than bound, so a null element throws
				// NullPointerException here.
				builder.append(id.toString());
			}
		}
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Aggregates sessions from legacy DEPLOYMENT_ACTION_LOG by the given grouping option between the given range dates.  
	 * Only log entries created between the provided range dates and matching the option inclusion values will be aggregated.
	 * Deployment names will be converted to IDs via the DEPLOYMENT table.
	 *
	 * @param deploymentIds the deployment IDs to filter for.
	 * @param group the grouping option for created date, used to sub-categorise results.
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByDateFromLegacyData(
			List<Integer> deploymentIds, 
			Option group, 
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo) 
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			/*
			 * The final query will be of the form:
			 *  
			 * SELECT (<use deployment field name or null>, <group by field name>, count(distinct session_id)
			 * FROM DEPLOYMENT_ACTION_LOG
			 * JOIN DEPLOYMENT
			 * 		ON (DEPLOYMENT.deployment_name = DEPLOYMENT_ACTION_LOG.deployment_name)
			 * WHERE ((<inclusion constraints>) AND (<group by field name> >= <range start>) AND (<group by field name> <= <range end>))
			 * GROUP BY <use deployment field>, <group by field name>
			 * 
			 * Note the <use deployment field name or null> is only used if the queried deployment IDs are provided.
			 * Note that <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 */
			boolean hasDeploymentIds = !deploymentIds.isEmpty();
			// The legacy query filters deployments in the JOIN condition, so only non-deleted
			// deployments matched by name contribute.
			String idField = !hasDeploymentIds ? "null" : "dep.deployment_id"; 
			String groupField = getSessionCreatedGroupFieldForLegacyData(group);

			StringBuilder sql = new StringBuilder();
						
			// Sessions are counted distinctly because the legacy log holds several action rows per
			// session.
			sql.append("SELECT ").append(idField).append(", log.").append(groupField).append(", count(distinct session_id) \n");
			sql.append("FROM DEPLOYMENT_ACTION_LOG log \n");
			sql.append("JOIN DEPLOYMENT dep \n");
			sql.append("	ON dep.deployment_name = log.deployment_name\n");
			sql.append("	AND dep.deleted_timestamp IS NULL\n");
			// One "=" placeholder is written per deployment ID. A null ID would fail at the
			// binding below.
			if (hasDeploymentIds) {
				sql.append("	AND (");
				for (int i = 0; i < deploymentIds.size(); i++) {
					if (i > 0) {
						sql.append(" OR ");
					}
					sql.append("(dep.deployment_id = ?)");
				}
				sql.append("\n)");
			}
			sql.append("WHERE ").append("(").append(buildInclusionSelector(inclusions, LEGACY_INCLUSION_CLAUSE_MAP, LEGACY_EXCLUDE_ALL_CLAUSE)).append(")")
					.append(" AND (").append(groupField).append(" >= ?) AND (").append(groupField).append(" <= ?)\n");
			sql.append("GROUP BY ").append(idField).append(", log.").append(groupField).append("\n");
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			int calendarField = getSessionCreatedGroupCalendarField(group);
			if (hasDeploymentIds) {
				for (Integer id : deploymentIds) {
					ps.setInt(parameterIndex++, id.intValue());
				}
			}
			// Range bounds are truncated to the grouping unit so they compare like-for-like with
			// the action_* column. For example, when grouped by month both ends become month
			// values.
			ps.setLong(parameterIndex++, DateUtil.formatAsTruncatedLong(rangeFrom, calendarField));
			ps.setLong(parameterIndex++, DateUtil.formatAsTruncatedLong(rangeTo, calendarField));
				
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				long rawCount = rs.getLong(3);
				Long count = rs.wasNull() ? null : new Long(rawCount);
				
				result.add(new SessionStatisticsAggregate(id, category, null, count, null, null));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating legacy sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}
	
	/**
	 * Builds the inclusion selector using the given option set.  One of the following will be returned:
	 * 		If inclusion set has options that are in the clause map:
	 * 			(<clause_1>) OR (<clause_2>) OR ...
	 * 
	 * 		If none of the options in the set are also in the clause map:
	 * 			<exclude all clause>
	 * 
	 * But note, this doesn't produce valid SQL because one of the clauses is likely to reference a specific field,
	 * and the field being referenced must exist.
	 * 
	 * @param inclusionOptions The options that should be included in the selector.
	 * @param inclusionClauses The map of inclusion options and their related WHERE clause.
	 * @param excludeAllClause A clause that will resolve any result set to nothing.
	 * @return A constraint string that includes the specified options if found in the map.
	 */
	private static final String buildInclusionSelector(Set<Option> inclusionOptions, Map<Option, String> inclusionClauses, String excludeAllClause) {
		StringBuilder b = new StringBuilder();
		boolean optionIncluded = appendOptions(b, inclusionClauses, inclusionOptions);
		
		// When no requested option has a clause in the map, the exclude-all clause is used so the
		// query still parses and matches nothing.
		if (!optionIncluded) {
			b.append(excludeAllClause);
		}

		return b.toString();
	}

	private static final boolean appendOptions(StringBuilder stringBuilder, Map<Option, String> optionClauses, Set<Option> optionSet) {
		boolean optionClauseAppended = false;

		// HashMap iteration order is unspecified, so the OR clauses may appear in any order. This
		// has no effect on the result because they are only ORed together.
		for (Option option : optionClauses.keySet()) { 
			boolean thisOptionAppended = appendOption(stringBuilder, option, optionSet, optionClauses.get(option), optionClauseAppended);
			optionClauseAppended = optionClauseAppended || thisOptionAppended;
		}
		
		return optionClauseAppended;
	}

	private static final boolean appendOption(StringBuilder stringBuilder, Option checkedOption, Set<Option> setOptions, String clause, boolean isORPrefixRequired) {
		if (setOptions.contains(checkedOption)) {
			// " OR " goes before a clause only once an earlier clause has been appended, so the
			// first clause never has a leading OR.
			if (isORPrefixRequired) {
				stringBuilder.append(" OR ");
			}
			// Each clause is wrapped in parentheses because some contain AND. Without the
			// wrapping, AND would bind tighter than the surrounding ORs and change the filter.
			stringBuilder.append("(").append(clause).append(")");
			return true;
		}
		
		return false;
	}

	/**
	 * Builds the series selector used for the various aggregate methods.
	 * @param seriesField The name of the field used to distinguish between series values.
	 * @param seriesValues The list of values used to identify the series.  Will not be empty when this method is called.
	 * @return A constraint that filters for the series field against the provided series values.
	 */
	private static final String buildSeriesSelector(String seriesField, List<Integer> seriesValues) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < seriesValues.size(); i++) {
			if (i > 0) {
				b.append(" OR ");
			}
			b.append(seriesField);
			if (seriesValues.get(i) == null) {
				b.append(" IS NULL ");
			} else {
				b.append(" = ? ");
			}
		}
		return b.toString();
	}

	/**
	 * Aggregates sessions by the given duration grouping option between the given range dates.  Only sessions created between
	 * the provided range dates and matching the option inclusion values will be aggregated.  Depending on the specified
	 * series option, the sessions will be aggregated by series values in the deployment ID or 
	 * deployment version ID columns.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by specific deployment IDs or 
	 * deployment version IDs.  If it is an empty list, the series option is ignored. 
	 * @param group the duration grouping option, used to sub-categorise results.
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByDuration(
			Option series, 
			List<Integer> seriesValues,
			Option group, 
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo, 
			List<Integer> deploymentIds) 
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The final query will be of the form (shown for MySQL grouped by minute):
			 *  
			 * SELECT s.series_id, s.duration, ((s.session_count/t.session_count)*100)
			 * FROM (
			 * 		SELECT <series field name> series_id, duration_min duration, count(1) session_count
			 * 		FROM SESSION_STATS_LOG
			 * 		WHERE ((<inclusion constraints>) AND (<deleted constraints>) AND (<created date constraints>))
			 * 		GROUP BY <series field name>, duration_min
			 * ) s JOIN (
			 * 		SELECT <series field name> series_id, count(1) session_count
			 * 		FROM SESSION_STATS_LOG
			 * 		WHERE ((<inclusion constraints>) AND (<deleted constraints>) AND (<created date constraints>))
			 * 		GROUP BY <series field name>
			 * ) t ON (s.series_id = t.series_id)
			 * 
			 * Note that <series selector constraints> aren't required if no series values were provided.
			 * <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 */
			 
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
			// Only minute and second groupings are accepted here. Date groupings throw
			// IllegalArgumentException.
			String groupField = getSessionDurationGroupField(group);
			
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ")";

			// Will include the connecting 'AND' and surrounding parentheses, if there are series values to use
			String seriesSelector = hasSeriesValues ? " AND (" + buildSeriesSelector(seriesField, seriesValues) + ") " : "";

			// Will include the connecting "AND", if there is something to base the filter on.
			String andDeploymentSelector = (deploymentIds == null) ? 
					"" :
					" AND (" + buildDeploymentSelector(deploymentIds) + ")";			
			
			StringBuilder sql = new StringBuilder();
			// Each row gives the share of sessions in a duration bucket. For example, 30 sessions
			// of 2 minutes out of 120 in the series gives 25.
			sql.append("SELECT s.series_id, s.duration, ((s.session_count/t.session_count)*100) \n");
			sql.append("FROM (\n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, ").append(groupField).append(" duration, count(1) session_count \n");
			sql.append("	FROM SESSION_STATS_LOG \n");
			sql.append("	WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("	GROUP BY ").append(seriesField).append(", ").append(groupField).append(" \n");
			sql.append(") s \n");
			sql.append("JOIN ( \n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, count(1) session_count \n");
			sql.append("	FROM SESSION_STATS_LOG \n");
			sql.append("	WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("	GROUP BY ").append(seriesField).append(" \n");
			sql.append(") t \n");
			// With no series values, seriesField is the literal null, so t yields a single total
			// row and the JOIN has no ON condition. Every s row is then paired with that overall
			// total.
			if (hasSeriesValues) {
				sql.append("ON s.series_id = t.series_id");
			}
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			// The query text repeats the series and range placeholders once per subquery, so the
			// values are bound twice in the same order.
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				double rawPct = rs.getDouble(3);
				Double pct = rs.wasNull() ? null : new Double(rawPct);
				
				result.add(new SessionStatisticsAggregate(id, category, null, null, null, pct));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Aggregates sessions by the number of screens visited between the given range dates.  Only sessions created between
	 * the provided range dates and matching the option inclusion values will be aggregated.  Depending on the specified
	 * series option, the sessions will be aggregated by series values in the deployment ID or 
	 * deployment version ID columns.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by specific deployment IDs or 
	 * deployment version IDs.  If it is an empty list, the series option is ignored. 
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByInterviewLength(
			Option series, 
			List<Integer> seriesValues,
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo, 
			List<Integer> deploymentIds) 
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The returned data will be of the form:
			 * <Series ID>, <Screen count>, <Percentage>
			 * 
			 * Note that <series selector constraints> aren't required if no series values were provided.
			 * <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 */
			 
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
				
			// The inclusion clause is built once and reused in both subqueries, so s and t always
			// filter identically.
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ")";

			// Will include the connecting 'AND' and surrounding parentheses, if there are series values to use
			String seriesSelector = hasSeriesValues ? " AND (" + buildSeriesSelector(seriesField, seriesValues) + ") " : "";
			
			// Will include the connecting "AND", if there is something to base the filter on.
			String andDeploymentSelector = (deploymentIds == null) ? 
					"" :
					" AND (" + buildDeploymentSelector(deploymentIds) + ") ";			

			
			StringBuilder sql = new StringBuilder();
			// Same shape as the duration query, bucketed by screens_visited. That count is only
			// refreshed by SQL_SESSION_LOG_UPDATE, and the insert sets it to 0.
			sql.append("SELECT s.series_id, s.screens_visited, ((s.session_count/t.session_count)*100) \n");
			sql.append("FROM (\n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, ").append(" screens_visited, count(1) session_count \n");
			sql.append("	FROM SESSION_STATS_LOG \n");
			sql.append("	WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("	GROUP BY ").append(seriesField).append(", screens_visited \n");
			sql.append(") s \n");
			sql.append("JOIN ( \n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, count(1) session_count \n");
			sql.append("	FROM SESSION_STATS_LOG \n");
			sql.append("	WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("	GROUP BY ").append(seriesField).append(" \n");
			sql.append(") t \n");
			if (hasSeriesValues) {
				sql.append("ON s.series_id = t.series_id");
			}
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				double rawPct = rs.getDouble(3);
				Double pct = rs.wasNull() ? null : new Double(rawPct);
				
				result.add(new SessionStatisticsAggregate(id, category, null, null, null, pct));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Aggregates interview sessions by screen state for the given date range.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by specific deployment IDs or 
	 * deployment version IDs.  If it is an empty list, the series option is ignored. 
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByInterviewScreenState(
			Option series, 
			List<Integer> seriesValues,
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo, 
			List<Integer> deploymentIds) 
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The returned data will be of the form:
			 * <Series ID>, <Screen ID>, <Screen State>, <Percentage>
			 * 
			 * Note that <series selector constraints> aren't required if no series values were provided.
			 * <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 * Note that session_created_timestamp is used for the date constraints on the screen log table.
			 * Note that a STOP screen is regarded as 'end', a screen with a POST exit transition as 'continue',
			 * 		and any other screen as 'stop'.
			 */
			 
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
				
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ")";

			// Will include the connecting 'AND'
			String seriesSelector = hasSeriesValues ? " (" + buildSeriesSelector(seriesField, seriesValues) + ") " : "";
			String andSeriesSelector = hasSeriesValues ? " AND " + seriesSelector : "";
		
			// Will include the connecting "AND", if there is something to base the filter on.
			String andDeploymentSelector = (deploymentIds == null) ? 
					"" :
					" AND (" + buildDeploymentSelector(deploymentIds) + ") ";			
			
			StringBuilder sql = new StringBuilder();
			// The percentage is the share of sessions in the series that reached a screen in a
			// given state. For example, 30 of 120 sessions gives (30/120)*100 = 25.
			sql.append("SELECT s.series_id, s.screen_id, s.screen_state, ((s.session_count/t.session_count)*100) \n");
			sql.append("FROM (\n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, screen_id, screen_state, count(1) session_count \n");
			sql.append("	FROM (\n");
			// The CASE sorts each session's visit to a screen into one state. A screen whose
			// action is STOP is 'end'. Otherwise, if any visit to that screen in the session left
			// by a POST transition (MAX over the group), it is 'continue'. Anything else is
			// 'stop'. screen_action_code is in the GROUP BY at the next level so the CASE may
			// refer to it outside an aggregate.
			sql.append("		SELECT ").append(seriesField).append(", session_stats_log_id, screen_id, CASE WHEN screen_action_code = " + SessionScreenActionType.STOP.getId() + " THEN 'end' WHEN MAX(exit_transition_code)=" + SessionScreenTransitionType.POST.getId() + " THEN 'continue' ELSE 'stop' END screen_state \n");
			sql.append("		FROM SESSION_SCREEN_LOG \n");
			// The screen-log table is filtered on session_created_timestamp so screens are counted
			// for sessions created in range, matching the t totals that use created_timestamp.
			sql.append("		WHERE ")
				.append(inclusionSelector)
				.append(andSeriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND (session_created_timestamp >= ?) AND (session_created_timestamp <= ?) \n");
			// Grouping by session and screen counts each session at most once per screen, however
			// many times the screen was re-entered.
			sql.append("		GROUP BY ").append(seriesField).append(", session_stats_log_id, screen_id, screen_action_code \n");
			sql.append("	) screen \n");
			sql.append("	GROUP BY ").append(seriesField).append(", screen_id, screen_state \n");
			sql.append(") s \n");
			sql.append("JOIN ( \n");
			sql.append("	SELECT ").append(seriesField).append(" series_id, count(1) session_count \n");
			sql.append("	FROM SESSION_STATS_LOG \n");
			sql.append("	WHERE ")
				.append(inclusionSelector)
				.append(andSeriesSelector)
				.append(andDeploymentSelector)
				.append(" AND ")
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND (created_timestamp >= ?) AND (created_timestamp <= ?) \n");
			sql.append("	GROUP BY ").append(seriesField).append(" \n");
			sql.append(") t \n");
			if (hasSeriesValues) {
				sql.append("ON s.series_id = t.series_id");
			}
			
			ps = c.prepareStatement(sql.toString());
			// Placeholders are bound in text order: series values and the screen-log range for the
			// inner query, then the same again for the SESSION_STATS_LOG totals. Deployment IDs
			// are written into the SQL text, so they take no placeholder.
			int parameterIndex = 1;
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				String screenId = rs.getString(2);
				screenId = rs.wasNull() ? null : screenId;
				String screenState = rs.getString(3);
				screenState = rs.wasNull() ? null : screenState;
				double rawPct = rs.getDouble(4);
				Double pct = rs.wasNull() ? null : new Double(rawPct);
				
				result.add(new SessionStatisticsAggregate(id, screenId, screenState, null, null, pct));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Aggregates interview sessions by screen duration for the given date range.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by specific deployment IDs or 
	 * deployment version IDs.  If it is an empty list, the series option is ignored. 
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateSessionsByInterviewScreenDuration(
			Option series, 
			List<Integer> seriesValues,
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo, 
			List<Integer> deploymentIds) 
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The returned data will be of the form:
			 * <Series ID>, <Screen ID>, <Average Screen Duration Millis>
			 * 
			 * Note that <series selector constraints> aren't required if no series values were provided.
			 * <inclusion constraints> is okay if it is simply FALSE, as that just means we are excluding all
			 * 							data.
			 * Note that session_created_timestamp is used for the date constraints on the screen log table.
			 */
			 
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
				
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ")";

			// Will include the connecting 'AND'
			String seriesSelector = hasSeriesValues ? " (" + buildSeriesSelector(seriesField, seriesValues) + ") " : "";
			String andSeriesSelector = hasSeriesValues ? " AND " + seriesSelector : "";
		
			// Will include the connecting "AND", if there is something to base the filter on.
			String andDeploymentSelector = (deploymentIds == null) ? 
					"" :
					" AND (" + buildDeploymentSelector(deploymentIds) + ") ";			
			
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT s.series_id, s.screen_id, avg(s.total_duration_millis) avg_duration_millis \n");
			sql.append("FROM (\n");
			// Durations are first summed per session per screen, then averaged across sessions.
			// For example, one session spending 2000 and 3000 ms on a screen and another spending
			// 1000 ms gives avg((5000, 1000)) = 3000.
			sql.append("	SELECT ").append(seriesField).append(" series_id, screen_id, session_stats_log_id, sum(duration_millis) total_duration_millis \n");
			sql.append("	FROM SESSION_SCREEN_LOG \n");
			sql.append("	WHERE ");
			sql.append(inclusionSelector);
			sql.append(andSeriesSelector);
			sql.append(andDeploymentSelector);
			sql.append(" AND ").append(EXCLUDE_DELETED_CLAUSE).append(" AND (session_created_timestamp >= ?) AND (session_created_timestamp <= ?) \n");
			sql.append("	GROUP BY ").append(seriesField).append(", screen_id, session_stats_log_id \n");
			sql.append(") s \n");
			sql.append("GROUP BY s.series_id, s.screen_id");
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				String screenId = rs.getString(2);
				screenId = rs.wasNull() ? null : screenId;
				double rawAvg = rs.getDouble(3);
				Double avg = rs.wasNull() ? null : new Double(rawAvg);
				
				result.add(new SessionStatisticsAggregate(id, screenId, null, null, avg, null));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating sessions by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Aggregates users by the given grouping option between the given range dates.  Only sessions created between
	 * the provided range dates and matching the option inclusion values will be aggregated.  Depending on the specified
	 * series option, the users will be aggregated by series values in the deployment ID or 
	 * deployment version ID columns.
	 *
	 * @param series the series option, used to aggregate data by deployment or deployment version.
	 * @param seriesValues the series values, used to filter the aggregated data by deployment or deployment
	 * version IDs.  If it is an empty list, the series option is ignored. 
	 * @param group the grouping option for created date, used to sub-categorise results.
	 * @param inclusions the inclusion options, used to restrict the data included in the aggregation.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateUsersByDate(
			Option series, 
			List<Integer> seriesValues,
			Option group, 
			Set<Option> inclusions, 
			Date rangeFrom, 
			Date rangeTo, 
			List<Integer> deploymentIds)
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try {
			/*
			 * The final query will be of the form (shown for MySQL by year):
			 *  
			 * SELECT <series field name>, <group field name>, count(distinct auth_id)
			 * FROM SESSION_STATS_LOG
			 * WHERE ((<inclusion constraints>) AND (<series selector constraints) AND (<deleted constraints>) AND (<created date constraints>))
			 * GROUP BY <series field name>, <group field name>
			 * 
			 */
			
			// If no series values were provided then the series option is ignored.
			boolean hasSeriesValues = !seriesValues.isEmpty();
			String seriesField = hasSeriesValues ? getSeriesFieldName(series) : "null";
			String groupField = getSessionCreatedGroupField(group);
						
			// Will include the connecting "AND"
			String inclusionSelector = "(" + buildInclusionSelector(inclusions, STANDARD_INCLUSION_CLAUSE_MAP, STANDARD_EXCLUDE_ALL_CLAUSE) + ") AND ";

			// Will include the connecting "AND" and surrounding parentheses, if there are series values to use
			String seriesSelector = hasSeriesValues ? " (" + buildSeriesSelector(seriesField, seriesValues) + ") AND " : "";
		
			// Will include the connecting "AND" and surrounding parentheses, if there is something to base the filter on.
			String deploymentSelector = (deploymentIds == null) ? 
					"" :
					" (" + buildDeploymentSelector(deploymentIds) + ") AND ";			
			
			// TODO: Do we need to handle null end date?			
			StringBuilder sql = new StringBuilder();
			// Distinct auth_id counts users, not sessions. Rows without auth_id are not counted by
			// count(distinct).
			sql.append("SELECT ").append(seriesField).append(", ").append(groupField).append(", count(distinct auth_id)").append(" \n");
			sql.append("FROM SESSION_STATS_LOG \n");
			sql.append("WHERE ")
				.append(inclusionSelector)
				.append(seriesSelector)
				.append(deploymentSelector)
				.append(EXCLUDE_DELETED_CLAUSE)
				.append(" AND ")
				.append(INCLUDE_CREATED_TS_RANGE_CLAUSE)
				.append("\n");
			sql.append("GROUP BY ").append(seriesField).append(", ").append(groupField);
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			if (hasSeriesValues) {
				for (Integer value : seriesValues) {
					if (value != null) {
						ps.setInt(parameterIndex++, value.intValue());
					}
				}
			}
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeFrom.getTime()));
			ps.setTimestamp(parameterIndex++, new Timestamp(rangeTo.getTime()));
			
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				long rawCount = rs.getLong(3);
				Long count = rs.wasNull() ? null : new Long(rawCount);
				
				result.add(new SessionStatisticsAggregate(id, category, null, count, null, null));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating users by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Aggregates unique user IDs by the given grouping option between the given range dates.  Only log entries created between
	 * the provided range dates will be aggregated.
	 * Deployment names will be converted to IDs via the DEPLOYMENT table.
	 *
	 * @param deploymentIds the deployment IDs to filter for.
	 * @param group the grouping option for created date, used to sub-categorise results.
	 * @param inclusions the inclusion options, not used by this query.
	 * @param rangeFrom the start of the created date range.
	 * @param rangeTo the end of the created date range.
	 * @return the list of aggregated data.
	 * @throws HubStorageException thrown when a storage exception occurs while aggregating the data.
	 */
	@Override
	public List<SessionStatisticsAggregate> aggregateLegacyDataUsersByDate(
			List<Integer> deploymentIds, 
			Option group, 
			Set<Option> inclusions, 
			Date rangeFrom,
			Date rangeTo)
	throws HubStorageException {
		Connection c = connectionFactory.getConnection();
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			/*
			 * The final query will be of the form:
			 *  
			 * SELECT (<use deployment field name or null>, <group by field name>, count(distinct user_id)
			 * FROM DEPLOYMENT_ACTION_LOG
			 * JOIN DEPLOYMENT
			 * 		ON (DEPLOYMENT.deployment_name = DEPLOYMENT_ACTION_LOG.deployment_name)
			 * WHERE ((<group by field name> >= <range start>) AND (<group by field name> <= <range end>))
			 * GROUP BY <use deployment id field or null>, <group by field name>
			 * 
			 * Note the <use deployment id field or null> is only used if the queried deployment IDs are provided.
			 */
			boolean hasDeploymentIds = !deploymentIds.isEmpty();
			String idField = !hasDeploymentIds ? "null" : "dep.deployment_id"; 
			String groupField = getSessionCreatedGroupFieldForLegacyData(group);

			StringBuilder sql = new StringBuilder();
						
			// Counts distinct legacy user_id values. inclusions are not applied to this query.
			sql.append("SELECT ").append(idField).append(", log.").append(groupField).append(", count(distinct user_id) \n");
			sql.append("FROM DEPLOYMENT_ACTION_LOG log \n");
			sql.append("JOIN DEPLOYMENT dep \n");
			sql.append("	ON dep.deployment_name = log.deployment_name\n");
			sql.append("	AND dep.deleted_timestamp IS NULL\n");
			if (hasDeploymentIds) {
				sql.append("	AND (");
				for (int i = 0; i < deploymentIds.size(); i++) {
					if (i > 0) {
						sql.append(" OR ");
					}
					sql.append("(dep.deployment_id = ?)");
				}
				sql.append("\n)");
			}
			// Only the group-unit range filters the rows here. Placeholders are deployment IDs
			// first, then the two truncated bounds.
			sql.append("WHERE (").append(groupField).append(" >= ?) AND (").append(groupField).append(" <= ?)\n");
			sql.append("GROUP BY ").append(idField).append(", log.").append(groupField).append("\n");
			
			ps = c.prepareStatement(sql.toString());
			int parameterIndex = 1;
			int calendarField = getSessionCreatedGroupCalendarField(group);
			if (hasDeploymentIds) {
				for (Integer id : deploymentIds) {
					ps.setInt(parameterIndex++, id.intValue());
				}
			}
			ps.setLong(parameterIndex++, DateUtil.formatAsTruncatedLong(rangeFrom, calendarField));
			ps.setLong(parameterIndex++, DateUtil.formatAsTruncatedLong(rangeTo, calendarField));
				
			rs = ps.executeQuery();
			List<SessionStatisticsAggregate> result = new ArrayList<>();
			while (rs.next()) {
				int rawId = rs.getInt(1);
				Integer id = rs.wasNull() ? null : new Integer(rawId);
				long rawCategory = rs.getLong(2);
				Long category = rs.wasNull() ? null : new Long(rawCategory);
				long rawCount = rs.getLong(3);
				Long count = rs.wasNull() ? null : new Long(rawCount);
				
				result.add(new SessionStatisticsAggregate(id, category, null, count, null, null));
			}
			
			return result;
		}
		catch (SQLException ex) {
			String message = "SQL exception occurred while aggregating legacy users by date";
			LOGGER.error(message, ex);
			throw new HubStorageException(message, ex);
		}
		finally {
			DataSourceUtil.close(c, ps, rs);
		}
	}

	/**
	 * Only deployment and deployment-version series are supported. Any other option, including
	 * null, throws IllegalArgumentException.
	 */
	private static final String getSeriesFieldName(Option seriesOption)
	throws IllegalArgumentException {
		if (Option.SERIES_DEPLOYMENT == seriesOption) {
			return "deployment_id";
		}
		if (Option.SERIES_DEPLOYMENT_VERSION == seriesOption) {
			return "deployment_version_id";
		}
		
		throw new IllegalArgumentException("Unsupported series option provided: " + seriesOption);
	}

	/**
	 * Maps a date grouping to the created_* column written at insert and update. Unsupported
	 * options throw, and a null group throws NullPointerException from getName.
	 */
	private static final String getSessionCreatedGroupField(Option group) 
	throws IllegalArgumentException {
		if (group == Option.GROUP_BY_YEAR) {
			return "created_year";
		}
		if (group == Option.GROUP_BY_MONTH) {
			return "created_month";
		}
		if (group == Option.GROUP_BY_DAY) {
			return "created_day";
		}
		if (group == Option.GROUP_BY_HOUR) {
			return "created_hour";
		}
		throw new IllegalArgumentException("Invalid created date grouping option: " + group.getName());
	}

	/**
	 * This is the legacy equivalent, using the action_* columns of DEPLOYMENT_ACTION_LOG.
	 */
	private static final String getSessionCreatedGroupFieldForLegacyData(Option group) 
	throws IllegalArgumentException {
		if (group == Option.GROUP_BY_YEAR) {
			return "action_year";
		}
		if (group == Option.GROUP_BY_MONTH) {
			return "action_month";
		}
		if (group == Option.GROUP_BY_DAY) {
			return "action_day";
		}
		if (group == Option.GROUP_BY_HOUR) {
			return "action_hour";
		}
		throw new IllegalArgumentException("Invalid created date grouping option: " + group.getName());
	}

	/**
	 * Supplies the Calendar unit used to truncate range bounds. It must stay in step with
	 * getSessionCreatedGroupFieldForLegacyData.
	 */
	private static final int getSessionCreatedGroupCalendarField(Option group) {
		if (Option.GROUP_BY_YEAR == group) {
			return Calendar.YEAR;
		}
		if (Option.GROUP_BY_MONTH == group) {
			return Calendar.MONTH;
		}
		if (Option.GROUP_BY_DAY == group) {
			return Calendar.DAY_OF_MONTH;
		}
		if (Option.GROUP_BY_HOUR == group) {
			return Calendar.HOUR_OF_DAY;
		}
		throw new IllegalArgumentException("Unsupported grouping option for session creation data: " + group);
	}

	/**
	 * Duration buckets reuse the whole minutes or seconds already stored, so no rounding happens
	 * in SQL.
	 */
	private static final String getSessionDurationGroupField(Option group) 
	throws IllegalArgumentException {
		if (group == Option.GROUP_BY_MINUTE) {
			return "duration_min";
		}
		if (group == Option.GROUP_BY_SECOND) {
			return "duration_sec";
		}
		throw new IllegalArgumentException("Invalid duration grouping option: " + group.getName());
	}
	
	/** The Logger. */
	private static final Logger LOGGER = Logger.getLogger(SessionStatisticsDAOImpl.class);

}
