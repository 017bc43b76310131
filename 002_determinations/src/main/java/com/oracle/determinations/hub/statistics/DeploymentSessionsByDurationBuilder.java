/*
 * Builds a percentage-of-sessions chart bucketed by session duration. The "limit" date range only
 * filters which sessions count, while the category axis is a numeric range of durations. Each
 * aggregate contributes its series id, numeric category and percentage as one domain row. Storage
 * failures are logged and wrapped in HubRuntimeException.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;

import java.util.List;

import org.apache.log4j.Logger;

public class DeploymentSessionsByDurationBuilder extends DeploymentStatisticsBuilder {
	
	private static final Logger LOGGER = Logger.getLogger(DeploymentSessionsByDurationBuilder.class);

	private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Percentage of Sessions");
	private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Duration (Minutes)");
	
	private final SessionStatisticsDAO sessionStatisticsDAO;

	public DeploymentSessionsByDurationBuilder(DeploymentFinder deploymentFinder, SessionStatisticsDAO sessionStatisticsDAO, StatisticsChart chart) {
		super(deploymentFinder, chart);
		this.sessionStatisticsDAO = sessionStatisticsDAO;
	}

	@Override
	protected StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesValues, StatisticsRange seriesRange)
	throws HubRuntimeException {
		try {
			// Defaults to minute grouping. The group is passed both to the date range and to the
			// DAO, which uses it for the duration buckets.
			Option group = getGroup() != null ? getGroup() : Option.GROUP_BY_MINUTE;
			StatisticsDateRange dateRange = getDateRange("limit", group);
			// The axis is a numeric range rather than a date range, so the categories returned by
			// the DAO are used as they are, without date parsing.
			StatisticsLongRange categoryRange = new StatisticsLongRange("category");
			StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
			
			List<Integer> deploymentIds = getAvailableDeploymentIds();
			
			// getInclusions is the inherited set, and deploymentIds limits the query to
			// deployments available to this builder.
			for (SessionStatisticsAggregate aggregate :
				sessionStatisticsDAO.aggregateSessionsByDuration(
					seriesOption, seriesValues, group, getInclusions(), dateRange.getStartDate(), dateRange.getEndDate(),
					deploymentIds))
			{
				domain.addDataRow(aggregate.getSeriesId(), aggregate.getCategory(), aggregate.getPercentage().doubleValue());
			}
			
			return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
			
		} catch (HubStorageException ex) {
			String message = "Storage exception occurred while building statistics data";
			LOGGER.error(message, ex);
			throw new HubRuntimeException(message, ex);
		}
	}

}
