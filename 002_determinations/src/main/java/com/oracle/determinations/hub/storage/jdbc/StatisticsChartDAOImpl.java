/*
 * Stores and loads statistics charts over JDBC. Each chart's type and JSON definition live in one
 * shared chart table, and a link row ties the chart either to an overview slot by chart number or
 * to a deployment by deployment id and chart number. Each public method takes its own connection
 * from the factory and closes it in a finally block, along with its statement and result set; SQL
 * errors are logged and rethrown as HubStorageException. Creating a chart inserts the shared row
 * first, then the link row carrying the returned key, and returns the link row's id. The database
 * type picks between sequence-based and database-assigned insert forms.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsDataType;
import com.oracle.determinations.hub.storage.StatisticsChartDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes go through the factory's connections; the selected database type only affects
 * how new rows get their ids.
 */
public class StatisticsChartDAOImpl implements StatisticsChartDAO {

    private static final Logger LOGGER = Logger.getLogger(StatisticsChartDAOImpl.class);

    /**
     * The id column is left out, so the database must assign it; the new value is read back
     * through the statement's generated keys.
     */
    private static final String SQL_INSERT_STATISTICS_CHART_MYSQL = "insert into STATISTICS_CHART (chart_type, chart_data) values (?, ?)";

    /**
     * The id is drawn from a sequence inside the statement, yet it is still read back through
     * generated keys, requested by column name.
     */
    private static final String SQL_INSERT_STATISTICS_CHART_ORACLE = "insert into STATISTICS_CHART (statistics_chart_id, chart_type, chart_data) values (statistics_chart_seq.nextval, ?, ?)";

    private static final String SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_MYSQL = "insert into DEPLOYMENT_STATS_CHART (statistics_chart_id, deployment_id, chart_number) values (?, ?, ?)";

    private static final String SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_ORACLE = "insert into DEPLOYMENT_STATS_CHART (deployment_stats_chart_id, statistics_chart_id, deployment_id, chart_number) values (deployment_stats_chart_seq.nextval, ?, ?, ?)";

    private static final String SQL_INSERT_OVERVIEW_STATISTICS_CHART_MYSQL = "insert into OVERVIEW_STATS_CHART (statistics_chart_id, chart_number) values (?, ?)";

    private static final String SQL_INSERT_OVERVIEW_STATISTICS_CHART_ORACLE = "insert into OVERVIEW_STATS_CHART (overview_stats_chart_id, statistics_chart_id, chart_number) values (overview_stats_chart_seq.nextval, ?, ?)";

    private static final String SQL_UPDATE_STATISTICS_CHART = "update STATISTICS_CHART set chart_type=?, chart_data=? ";

    /**
     * Addressed by the link row's id, not the chart's own id. The subquery maps one to the other,
     * so the same id returned by createDeploymentChart can be passed here.
     */
    private static final String SQL_UPDATE_DEPLOYMENT_STATISTICS_CHART = "update STATISTICS_CHART set chart_type=?, chart_data=? where statistics_chart_id = (select statistics_chart_id from DEPLOYMENT_STATS_CHART where deployment_stats_chart_id=?)";

    private static final String SQL_UPDATE_OVERVIEW_STATISTICS_CHART = "update STATISTICS_CHART set chart_type=?, chart_data=?  where statistics_chart_id = (select statistics_chart_id from OVERVIEW_STATS_CHART where overview_stats_chart_id=?)";

    /**
     * Column order is fixed: link id, chart number, type, data. buildOverviewChart reads these by
     * position, so any change here must be matched there.
     */
    private static final String SQL_SELECT_OVERVIEW_CHART = "select  o.overview_stats_chart_id, o.chart_number, c.chart_type, c.chart_data from OVERVIEW_STATS_CHART o join STATISTICS_CHART c on c.statistics_chart_id = o.statistics_chart_id";

    private static final String SQL_SELECT_OVERVIEW_CHART_BY_CHART_NUMBER = "select  o.overview_stats_chart_id, o.chart_number, c.chart_type, c.chart_data from OVERVIEW_STATS_CHART o join STATISTICS_CHART c on c.statistics_chart_id = o.statistics_chart_id where o.chart_number=?";

    /**
     * Columns are read by position in buildDeploymentChart: link id, deployment id, chart number,
     * type, data.
     */
    private static final String SQL_SELECT_DEPLOYMENT_CHART = "select  d.deployment_stats_chart_id, d.deployment_id, d.chart_number, c.chart_type, c.chart_data from DEPLOYMENT_STATS_CHART d join STATISTICS_CHART c on c.statistics_chart_id = d.statistics_chart_id";

    private static final String SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID = "select  d.deployment_stats_chart_id, d.deployment_id, d.chart_number, c.chart_type, c.chart_data from DEPLOYMENT_STATS_CHART d join STATISTICS_CHART c on c.statistics_chart_id = d.statistics_chart_id where d.deployment_id = ?";

    private static final String SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID_AND_CHART_NUMBER = "select  d.deployment_stats_chart_id, d.deployment_id, d.chart_number, c.chart_type, c.chart_data from DEPLOYMENT_STATS_CHART d join STATISTICS_CHART c on c.statistics_chart_id = d.statistics_chart_id where d.deployment_id=? and d.chart_number=?";

    /**
     * Source of a fresh connection for every public call; no connection is held between calls.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Chooses the insert statements; ORACLE selects the sequence-based forms, and every other
     * value selects the forms without an id column.
     */
    private final DBType type;

    public StatisticsChartDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    @Override
    public List<StatisticsChart> findOverviewCharts() throws HubStorageException {
        // Obtained before the try, so a failure here propagates directly and the finally block
        // never runs.
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SELECT_OVERVIEW_CHART);
            rs = ps.executeQuery();
            List<StatisticsChart> result = new ArrayList<>();
            // One chart per joined row. An empty table yields an empty list, never null.
            while (rs.next()) {
                result.add(buildOverviewChart(rs));
            }
            return result;
        } catch (SQLException ex) {
            String message = "SQL exception occurred while finding overview charts";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    @Override
    public StatisticsChart findOverviewChart(int chartNumber) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SELECT_OVERVIEW_CHART_BY_CHART_NUMBER);
            ps.setInt(1, chartNumber);
            rs = ps.executeQuery();
            // Stays null when no overview link has this chart number. If several do, only the
            // first row returned is used, and with no ORDER BY which one that is is not fixed.
            StatisticsChart result = null;
            if (rs.next()) {
                result = buildOverviewChart(rs);
            }
            return result;
        } catch (SQLException ex) {
            String message = "SQL exception occurred while finding overview chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Maps the current row of an overview select into a chart. It relies on the column positions
     * of the overview selects and does not advance the cursor.
     */
    private static final StatisticsChart buildOverviewChart(ResultSet rs) throws SQLException {
        int id = rs.getInt(1);
        int chartNumber = rs.getInt(2);
        String type = rs.getString(3);
        String def = rs.getString(4);
        // The stored JSON supplies the chart's body; the id, number and type set below come from
        // the table columns, so they override whatever the JSON held.
        StatisticsChart result = StatisticsChart.parseFromJSONString(def);
        result.setId(id);
        result.setChartNumber(chartNumber);
        // valueOf needs the stored text to match a constant name exactly. Otherwise it throws
        // IllegalArgumentException, which is not an SQLException and so leaves the caller
        // unwrapped.
        result.setDataType(StatisticsDataType.valueOf(type));
        return result;
    }

    @Override
    public List<StatisticsChart> findDeploymentCharts(int deploymentId) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only links for this deployment are returned; an unknown deployment id gives an empty
            // list.
            ps = c.prepareStatement(SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID);
            ps.setInt(1, deploymentId);
            rs = ps.executeQuery();
            List<StatisticsChart> result = new ArrayList<>();
            while (rs.next()) {
                result.add(buildDeploymentChart(rs));
            }
            return result;
        } catch (SQLException ex) {
            String message = "SQL exception occurred while finding overview charts";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    @Override
    public StatisticsChart findDeploymentChart(int deploymentId, int chartNumber) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = c.prepareStatement(SQL_SELECT_DEPLOYMENT_CHART_BY_DEPLOYMENT_ID_AND_CHART_NUMBER);
            ps.setInt(1, deploymentId);
            ps.setInt(2, chartNumber);
            rs = ps.executeQuery();
            // Null when the pair of deployment id and chart number matches no row; otherwise the
            // first matching row.
            StatisticsChart result = null;
            if (rs.next()) {
                result = buildDeploymentChart(rs);
            }
            return result;
        } catch (SQLException ex) {
            String message = "SQL exception occurred while finding overview chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    /**
     * Same mapping as buildOverviewChart, shifted by one column because the deployment id sits at
     * position 2.
     */
    private static final StatisticsChart buildDeploymentChart(ResultSet rs) throws SQLException {
        int id = rs.getInt(1);
        int deploymentId = rs.getInt(2);
        int chartNumber = rs.getInt(3);
        String type = rs.getString(4);
        String def = rs.getString(5);
        StatisticsChart result = StatisticsChart.parseFromJSONString(def);
        result.setId(id);
        result.setDeploymentId(deploymentId);
        result.setChartNumber(chartNumber);
        result.setDataType(StatisticsDataType.valueOf(type));
        return result;
    }

    /**
     * Inserts the shared chart row on the caller's connection and returns its generated id. It
     * closes only its own statement and result set, never the connection, which stays owned by the
     * caller.
     */
    private final int createStatisticsChart(Connection c, StatisticsChart statisticsChart) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String insertSQL = (this.type == DBType.ORACLE) ? SQL_INSERT_STATISTICS_CHART_ORACLE
                    : SQL_INSERT_STATISTICS_CHART_MYSQL;
            // Naming the key column lets the driver return the id whether the sequence or the
            // database supplied it.
            ps = c.prepareStatement(insertSQL, new String[] { "statistics_chart_id" });
            // The type is stored through getName, and the find methods later read it back through
            // valueOf.
            ps.setString(1, statisticsChart.getDataType().getName());
            ps.setString(2, statisticsChart.toJsonObject().toString());
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            // An insert that reports no key is treated as failure rather than returning 0 from an
            // empty result set.
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new statistics chart");
            }
            return rs.getInt(1);
        } catch (SQLException ex) {
            String message = "SQL exception occurred while inserting new statistics chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(ps, rs);
        }
    }

    @Override
    public int createOverviewChart(int chartNumber, StatisticsChart statisticsChart) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The chart row must exist first because the link row stores its id; both statements
            // run on one connection.
            int statisticsChartId = createStatisticsChart(c, statisticsChart);
            String insertSQL = (this.type == DBType.ORACLE) ? SQL_INSERT_OVERVIEW_STATISTICS_CHART_ORACLE
                    : SQL_INSERT_OVERVIEW_STATISTICS_CHART_MYSQL;
            // The key of the link row, not of the chart row, is what this method returns.
            ps = c.prepareStatement(insertSQL, new String[] { "overview_stats_chart_id" });
            ps.setInt(1, statisticsChartId);
            ps.setInt(2, chartNumber);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException("Generated key not returned for new overview statistics chart");
            }
            // Example: if the chart row gets id 12 and the link row gets id 5, the caller receives
            // 5, the value updateOverviewChart expects.
            return rs.getInt(1);
        } catch (SQLException ex) {
            String message = "SQL exception occurred while inserting overview statistics chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    @Override
    public void updateOverviewChart(int id, StatisticsChart statisticsChart) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // Only the shared chart row is rewritten; the link row's chart number stays as it was.
            ps = c.prepareStatement(SQL_UPDATE_OVERVIEW_STATISTICS_CHART);
            ps.setString(1, statisticsChart.getDataType().getName());
            ps.setString(2, statisticsChart.toJsonObject().toString());
            // Link row id, as returned by createOverviewChart, resolved to the chart id by the
            // subquery.
            ps.setInt(3, id);
            // The row count is ignored, so an unknown id changes nothing and still returns
            // normally.
            ps.executeUpdate();
        } catch (SQLException ex) {
            String message = "SQL exception occurred while updating overview statistics chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps);
        }
    }

    @Override
    public int createDeploymentChart(int deploymentId, int chartNumber, StatisticsChart statisticsChart)
            throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Same two-step order as createOverviewChart, with the deployment id also stored on
            // the link row.
            int statisticsChartId = createStatisticsChart(c, statisticsChart);
            String insertSQL = (this.type == DBType.ORACLE) ? SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_ORACLE
                    : SQL_INSERT_DEPLOYMENT_STATISTICS_CHART_MYSQL;
            ps = c.prepareStatement(insertSQL, new String[] { "deployment_stats_chart_id" });
            ps.setInt(1, statisticsChartId);
            ps.setInt(2, deploymentId);
            ps.setInt(3, chartNumber);
            ps.executeUpdate();
            rs = ps.getGeneratedKeys();
            if (!rs.next()) {
                throw new HubStorageException(
                        "Generated key not returned for new deployment-specific statistics chart");
            }
            // Returns the deployment link id, which updateDeploymentChart and the deployment find
            // results use as the chart's id.
            return rs.getInt(1);
        } catch (SQLException ex) {
            String message = "SQL exception occurred while inserting deployment-specific statistics chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps, rs);
        }
    }

    @Override
    public void updateDeploymentChart(int id, StatisticsChart statisticsChart) throws HubStorageException {
        Connection c = this.connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = c.prepareStatement(SQL_UPDATE_DEPLOYMENT_STATISTICS_CHART);
            ps.setString(1, statisticsChart.getDataType().getName());
            ps.setString(2, statisticsChart.toJsonObject().toString());
            // Expects the deployment link id; the subquery turns it into the shared chart id.
            ps.setInt(3, id);
            // As with overview updates, no check that a row matched; a stale id passes silently.
            ps.executeUpdate();
        } catch (SQLException ex) {
            String message = "SQL exception occurred while updating deployment statistics chart";
            LOGGER.error(message, ex);
            throw new HubStorageException(message, ex);
        } finally {
            DataSourceUtil.close(c, ps);
        }
    }
}
