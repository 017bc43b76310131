/*
 * Declares storage for statistics charts in two scopes: overview charts not tied to a deployment,
 * and charts that belong to one deployment. Each scope supports listing, fetching one chart,
 * creating a chart together with the creating user's id, and updating by chart id.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.StatisticsChart;

import java.util.List;

public interface StatisticsChartDAO
{
    public List<StatisticsChart> findOverviewCharts()
    throws HubStorageException;

    public StatisticsChart findOverviewChart(
        final int chartid)
    throws HubStorageException;

    public int createOverviewChart(
        final int userId,
        final StatisticsChart chart)
    throws HubStorageException;

    public void updateOverviewChart(
        final int chartid,
        final StatisticsChart chart)
    throws HubStorageException;

    public List<StatisticsChart> findDeploymentCharts(
        final int deploymentId)
    throws HubStorageException;

    public StatisticsChart findDeploymentChart(
        final int deploymentId,
        final int chartid)
    throws HubStorageException;

    public int createDeploymentChart(
        final int deploymentId,
        final int userId,
        final StatisticsChart chart)
    throws HubStorageException;

    /**
     * Unlike findDeploymentChart, the update takes no deployment id, so the chart id alone names
     * the chart to change.
     */
    public void updateDeploymentChart(
        final int chartid,
        final StatisticsChart chart)
    throws HubStorageException;
}
