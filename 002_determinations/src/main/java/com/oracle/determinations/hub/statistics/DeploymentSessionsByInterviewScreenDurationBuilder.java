/*
 * Builds average seconds spent per interview screen for one or more deployment versions. The
 * requested JSON series are resolved to version series, falling back to the active version of the
 * builder's deployment. Each version's statistics template supplies its screens for the category
 * axis. The screen-duration aggregates are then mapped from screen GUID back to screen template,
 * and the milliseconds are converted to seconds. Only SERIES_DEPLOYMENT_VERSION is accepted, and
 * storage failures are logged and wrapped in HubRuntimeException.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.LocalizableMessage;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.SessionScreenTemplate;
import com.oracle.determinations.hub.model.SessionStatisticsAggregate;
import com.oracle.determinations.hub.model.SessionStatisticsTemplate;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeploymentSessionsByInterviewScreenDurationBuilder extends StatisticsBuilder {
	
	private static final Logger LOGGER = Logger.getLogger(DeploymentSessionsByInterviewScreenDurationBuilder.class);

	private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Average Time per Session (seconds)");
	private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Interview Screen");
	
	private final DeploymentFinder deploymentFinder;
	private final SessionStatisticsDAO sessionStatisticsDAO;

	public DeploymentSessionsByInterviewScreenDurationBuilder(
		DeploymentFinder deploymentFinder, SessionStatisticsDAO sessionStatisticsDAO, StatisticsChart chart)
	{
		super(chart);
		this.deploymentFinder = deploymentFinder;
		this.sessionStatisticsDAO = sessionStatisticsDAO;
	}
	
	/**
	 * Entries that do not resolve to a series are skipped. If none survive, the active version of
	 * getDeploymentId's deployment is used, and that fallback may also yield nothing, leaving the
	 * list empty.
	 */
	private List<DeploymentVersionStatisticsSeries> getDeploymentVersionSeries(List<JSONObject> jsonSeriesList)
	throws HubRuntimeException {
		List<DeploymentVersionStatisticsSeries> result = new ArrayList<DeploymentVersionStatisticsSeries>();
		
		for (JSONObject jsonSeries : jsonSeriesList) {
			DeploymentVersionStatisticsSeries series =
				DeploymentVersionStatisticsSeries.getDeploymentVersionStatisticsSeries(deploymentFinder, jsonSeries);
			if (series != null) {
				result.add(series);
			}
		}
		
		if (result.isEmpty()) {
			LOGGER.debug("No deployment versions specified. Defaulting to active deployment");
			Deployment defaultDeployment = deploymentFinder.findDeploymentById(getDeploymentId());
			DeploymentVersionStatisticsSeries series =
				DeploymentVersionStatisticsSeries.getDynamicDeploymentVersionStatisticsSeries(
					deploymentFinder, defaultDeployment.getName(), DynamicDeploymentVersionStatisticsSeries.State.ACTIVE);
			if (series != null) {
				result.add(series);
			}
		}
		
		return result;
	}

	@Override
	public StatisticsData buildChartData() throws HubRuntimeException {
		OptionValue optionValue = getSeries();
		Option option = optionValue.getOption();
		
		// Any other series option is rejected before storage is touched.
		if (Option.SERIES_DEPLOYMENT_VERSION != option) {
			String message = "Series option must be " + Option.SERIES_DEPLOYMENT_VERSION.getName();
			LOGGER.error(message);
			throw new HubRuntimeException(message);
		}
		
		try {
			// The series value must be a List of JSONObject for this cast and the loop over it to
			// succeed.
			List<DeploymentVersionStatisticsSeries> seriesList = getDeploymentVersionSeries((List<JSONObject>) optionValue.getValue());
			List<Integer> seriesValues = new ArrayList<Integer>();
			List<SessionScreenTemplate> screenTemplates = new ArrayList<SessionScreenTemplate>();
			Map<Integer, SessionStatisticsTemplate> sessionTemplatesByVersionId = new HashMap<Integer, SessionStatisticsTemplate>();
			
			for (DeploymentVersionStatisticsSeries series : seriesList) {
				DeploymentVersion version = series.getDeploymentVersion();
				// A version with no id lookup or no template is left out of the query and the map.
				// It stays in seriesList, so it still appears as a series with no rows.
				SessionStatisticsTemplate template =
					(version != null) ? sessionStatisticsDAO.findTemplate(version.getId()) : null;
				if (template != null) {
					// A version listed twice adds its id and screens twice, and the map keeps the
					// last template put for that id.
					seriesValues.add(version.getId());
					screenTemplates.addAll(template.getScreenTemplates());
					sessionTemplatesByVersionId.put(version.getId(), template);
				}
			}
			
			StatisticsDateRange limitRange = getDateRange("limit", Option.GROUP_BY_HOUR);
			StatisticsRange seriesRange = new StatisticsDeploymentVersionRange("series", seriesList);
			StatisticsRange categoryRange;
			// With no screens there is nothing to categorise, so an empty range replaces the
			// screen template range.
			if (screenTemplates.isEmpty()) {
				categoryRange = new StatisticsEmptyRange();
			} else {
				categoryRange = new StatisticsScreenTemplateRange("category", screenTemplates);
			}
			StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
			
			// This takes every deployment id from the finder, not a restricted available list as
			// the deployment builders do.
			List<Integer> availableDeployments = deploymentFinder.getDeploymentIds();
			
			// The query is skipped when no version has a template, and the chart is then built
			// with no data rows.
			if (! sessionTemplatesByVersionId.isEmpty()) {
				for (SessionStatisticsAggregate aggregate :
					sessionStatisticsDAO.aggregateSessionsByInterviewScreenDuration(
						Option.SERIES_DEPLOYMENT_VERSION, seriesValues, getInclusions(),
						limitRange.getStartDate(), limitRange.getEndDate(),
						availableDeployments))
				{
					// Rows whose series id has no template in the map are dropped.
					SessionStatisticsTemplate sessionTemplate = sessionTemplatesByVersionId.get(aggregate.getSeriesId());
					if (sessionTemplate != null) {
						// The category of each row is a screen GUID string, resolved within the
						// template of the row's own version.
						SessionScreenTemplate screenTemplate =
							sessionTemplate.getScreenTemplateByScreenGuid((String) aggregate.getCategory());
						
						LOGGER.debug(
							"Adding data row: series=" + aggregate.getSeriesId() +
							", guid=" + screenTemplate.getGuid() + ", screen=" + screenTemplate.getTitle());
						// The average is treated as milliseconds, so 4500 becomes 4.5 on the
						// seconds axis.
						domain.addDataRow(aggregate.getSeriesId(), screenTemplate, (aggregate.getAverage().doubleValue()/1000d));
					}
				}
			}
			
			return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
			
		} catch (HubStorageException ex) {
			String message = "Storage exception occurred while aggregating session statistics by interview screen";
			LOGGER.error(message, ex);
			throw new HubRuntimeException(message, ex);
		}
	}
}
