/*
 * Builds a percentage-of-sessions chart by interview length, meaning the number of screens
 * visited. Sessions are filtered by an hour-grained "limit" date range and by the available
 * deployments. Each aggregate's numeric category and percentage become one domain row. Storage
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

public class DeploymentSessionsByInterviewLengthBuilder extends DeploymentStatisticsBuilder {

	private static final Logger LOGGER = Logger.getLogger(DeploymentSessionsByInterviewLengthBuilder.class);
	
	private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Percentage of Sessions");
	private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Screens Visited");
	
	private final SessionStatisticsDAO sessionStatisticsDAO;

	public DeploymentSessionsByInterviewLengthBuilder(DeploymentFinder deploymentFinder, SessionStatisticsDAO sessionStatisticsDAO,
		StatisticsChart chart)
	{
		super(deploymentFinder, chart);
		this.sessionStatisticsDAO = sessionStatisticsDAO;
	}

	@Override
	protected StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesValues, StatisticsRange seriesRange)
	throws HubRuntimeException {
		try {
			// Hour granularity is fixed here and getGroup is ignored, because the categories are
			// screen counts, not dates.
			StatisticsDateRange limitRange = getDateRange("limit", Option.GROUP_BY_HOUR);
			StatisticsLongRange categoryRange = new StatisticsLongRange("category");
			StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
			
			List<Integer> allowedDeployments = getAvailableDeploymentIds();
			
			// Unlike the users-by-date builder, this passes the inherited inclusions and no group
			// to the DAO.
			for (SessionStatisticsAggregate aggregate :
				sessionStatisticsDAO.aggregateSessionsByInterviewLength(
					seriesOption, seriesValues, getInclusions(), limitRange.getStartDate(), limitRange.getEndDate(), allowedDeployments))
			{
				// Categories are added as the DAO returns them; the long range on the category
				// axis holds these screen counts.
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
