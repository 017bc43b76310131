package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsLog;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;

import java.util.Date;
import java.util.List;

/**
 * Manage usage statistics
 * 
 */
public interface StatisticsService {
    /**
     * Start a new session using the context information provided
     * 
     * @param userLogin
     *            user login
     * @param deploymentId
     *            identifier of deployment
     * @param productType
     *            product type
     * @param sessionAddress
     *            session address
     * @param function
     *            non-null function type if known at the time of creating the
     *            session
     * @param startDate
     *            the user facing start date of the session which can be
     *            different to when the session is saved to the database
     * 
     * @return session identifier
     */
    long _initialiseSessionStatistics(String userLogin, Integer deploymentId,
            SessionProductType productType, String sessionAddress,
            SessionFunctionType function, Date startDate)
            throws HubServiceException;

    /**
     * As above, for the given version number of the deployment (its activated version when null).
     */
    long _initialiseSessionStatistics(String userLogin, Integer deploymentId, Integer deploymentVersion,
            SessionProductType productType, String sessionAddress,
            SessionFunctionType function, Date startDate)
            throws HubServiceException;

    /**
     * Find a session stats
     * 
     * @param sessionStatsId
     * 
     * @return the session statistics or null it doesn't exist
     */
    SessionStatisticsLog _findSessionStatistics(Long sessionStatsId)
            throws HubServiceException;

    /**
     * Record session details
     * 
     * @param sessionStatistics 
     *            the updated session statistic
     */
    void _updateSessionStatistics(
            SessionStatisticsLog sessionStatistics)
            throws HubServiceException;

    /**
     * Returns aggregated session usage trends for deployments visible to the caller's permission
     * context. A HubPermissionException is thrown when the context is not entitled to the
     * statistics, and a HubRuntimeException is thrown for storage failures.
     */
    List<SessionStatisticsAggregate> getDeploymentSessionsUsageTrend(PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
    
    /**
	 * Get a list of StatisticsCharts that represent the Deployment Overview Statistics
	 * @param permissionContext
	 * @return List<StatisticsChart>
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	List<StatisticsChart> findDeploymentOverviewStatisticsCharts(PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
    
	/**
	 * Finds a StatisticsChart in the Deployment Overview Statistics
	 * @param chartId
	 * @param permissionContext
	 * @return StatisticsChart
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	StatisticsChart findDeploymentOverviewStatisticsChart(int chartId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
	
    /**
     * Add or update a Deployment Overview StatisticsChart 
     * @param chartId
     * @param statisticsChart
     * @param permissionContext
     * @throws HubRuntimeException
     * @throws HubPermissionException
     */
    void saveDeploymentOverviewStatisticsChart(int chartId, StatisticsChart statisticsChart, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
	 * Get a list of StatisticsCharts that represent the Deployment Specific Statistics
	 * @param deploymentId
	 * @param permissionContext
	 * @return List<StatisticsChart>
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	List<StatisticsChart> findDeploymentSpecificStatisticsCharts(String deploymentId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
    
    /**
	 * Finds a StatisticsChart in the Deployment Specific Statistics
	 * @param deploymentId
	 * @param chartId
	 * @param permissionContext
	 * @return StatisticsChart
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	StatisticsChart findDeploymentSpecificStatisticsChart(String deploymentId, int chartId, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;

    /**
     * Add or update a StatisticsChart 
     * @param deploymentId
     * @param chartId
     * @param statisticsChart
     * @param permissionContext
     * @throws HubRuntimeException
     * @throws HubPermissionException
     */
    void saveDeploymentSpecificStatisticsChart(String deploymentId, int chartId, StatisticsChart statisticsChart, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
    
    /**
	 * Get the data to display for a StatisticsChart
	 * @param statisticsChart
	 * @param permissionContext
	 * @return StatisticsData
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	StatisticsData getStatisticsData(StatisticsChart statisticsChart, PermissionContext permissionContext) throws HubRuntimeException, HubPermissionException;
}
