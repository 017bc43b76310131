/*
 * Builds chart data giving, for each chosen deployment version and each interview screen, the
 * percentage of sessions that continued past the screen, stopped there, or reached the end screen.
 * buildChartData accepts only the deployment-version series option. It resolves the JSON series
 * entries into version series, and loads each version's session statistics template to collect its
 * screen templates. It then sets up a three-axis domain (series, screen category, visited-state
 * group) and asks the DAO for aggregated percentages within the "limit" date range. Each aggregate
 * whose version has a loaded template becomes a data row. Storage failures are logged and rethrown
 * as HubRuntimeException.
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
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.hub.storage.SessionStatisticsDAO;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Historical statistics builder for displaying the percentage of sessions that visited
 * each screen with a given state (end screen, continued to the next screen, stopped).
 *
 */
public class DeploymentSessionsByInterviewScreenStateBuilder extends StatisticsBuilder {

    private static final Logger LOGGER = Logger.getLogger(DeploymentSessionsByInterviewScreenStateBuilder.class);

    /**
     * Codes for the three visited states that make up the chart's group axis.
     */
    private static final String GROUP_CODE_CONTINUED = "continue";
    private static final String GROUP_CODE_STOP = "stop";
    private static final String GROUP_CODE_END = "end";

    /**
     * Paired by index with GROUP_MESSAGES when the group range is built, so the two arrays must
     * keep the same length and order.
     */
    private static final String[] GROUP_CODES = {
        GROUP_CODE_CONTINUED,
        GROUP_CODE_STOP,
        GROUP_CODE_END
    };

    private static final LocalizableMessage GROUP_MESSAGE_CONTINUED = new LocalizableMessage("Continued past");
    private static final LocalizableMessage GROUP_MESSAGE_STOP = new LocalizableMessage("Did not continue past");
    private static final LocalizableMessage GROUP_MESSAGE_END = new LocalizableMessage("End screen reached");

    private static final LocalizableMessage[] GROUP_MESSAGES = {
        GROUP_MESSAGE_CONTINUED,
        GROUP_MESSAGE_STOP,
        GROUP_MESSAGE_END
    };

    /**
     * Axis titles for the value, category and group axes handed to StatisticsData.
     */
    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Sessions Visiting Screen (%)");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Interview Screen");
    private static final LocalizableMessage GROUP_TITLE = new LocalizableMessage("Visited State");

    private final DeploymentFinder deploymentFinder;
    private final SessionStatisticsDAO sessionStatisticsDAO;

    public DeploymentSessionsByInterviewScreenStateBuilder(DeploymentFinder deploymentFinder,
            SessionStatisticsDAO sessionStatisticsDAO, StatisticsChart chart) {
        super(chart);
        this.deploymentFinder = deploymentFinder;
        this.sessionStatisticsDAO = sessionStatisticsDAO;
    }

    /**
     * Turns each JSON series entry into a version series through the shared factory, keeping only
     * non-null results. If nothing is left, including when the input list is empty, it adds a
     * dynamic ACTIVE series for the deployment found by getDeploymentId(). That entry's version is
     * null when the deployment is not activated, and buildChartData then leaves it out of the
     * query.
     */
    private List<DeploymentVersionStatisticsSeries> getDeploymentVersionSeries(
            List<JSONObject> jsonSeriesList) throws HubRuntimeException {

        List<DeploymentVersionStatisticsSeries> result = new ArrayList<DeploymentVersionStatisticsSeries>();

        for (JSONObject jsonSeries : jsonSeriesList) {
            DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDeploymentVersionStatisticsSeries(
                            deploymentFinder, jsonSeries);
            if (series != null)
                result.add(series);
        }

        if (result.isEmpty()) {
            LOGGER.debug("No deployment versions specified. Defaulting to active deployment");

            Deployment defaultDeployment = deploymentFinder.findDeploymentById(getDeploymentId());
            DeploymentVersionStatisticsSeries series =
                    DeploymentVersionStatisticsSeries.getDynamicDeploymentVersionStatisticsSeries(
                            deploymentFinder, defaultDeployment.getName(), DynamicDeploymentVersionStatisticsSeries.State.ACTIVE);
            if (series != null)
                result.add(series);
        }

        return result;
    }

    @Override
    public StatisticsData buildChartData() throws HubRuntimeException {
        OptionValue optionValue = getSeries();
        Option option = optionValue.getOption();

        // Only version-based series are supported; any other option is logged and rejected before
        // storage is touched.
        if (Option.SERIES_DEPLOYMENT_VERSION != option) {
            String message = "Series option must be " + Option.SERIES_DEPLOYMENT_VERSION.getName();
            LOGGER.error(message);
            throw new HubRuntimeException(message);
        }

        try {
            // The option value is cast unchecked to a list of JSON objects; an element of another
            // type fails with ClassCastException once the loop in getDeploymentVersionSeries
            // reaches it.
            @SuppressWarnings("unchecked")
            List<DeploymentVersionStatisticsSeries> seriesList = getDeploymentVersionSeries(
                    (List<JSONObject>) optionValue.getValue());

            // Three collections filled together: version ids for the DAO query, the screens of
            // every version for the category axis, and a lookup so each aggregate row can find its
            // version's template.
            List<Integer> seriesValues = new ArrayList<Integer>();
            List<SessionScreenTemplate> screenTemplates = new ArrayList<SessionScreenTemplate>();
            Map<Integer, SessionStatisticsTemplate> sessionTemplatesByVersionId = new HashMap<Integer, SessionStatisticsTemplate>();

            // A series with a null version or no stored template is left out of all three
            // collections but stays in seriesList, so it still appears in the series range. For
            // example, with two series where only the first has a template, seriesValues is
            // [firstId] while the series range holds both.
            for (DeploymentVersionStatisticsSeries series : seriesList) {
                DeploymentVersion version = series.getDeploymentVersion();
                SessionStatisticsTemplate template = (version != null) ?
                        sessionStatisticsDAO.findTemplate(version.getId()) : null;
                if (template != null) {
                    seriesValues.add(version.getId());
                    screenTemplates.addAll(template.getScreenTemplates());
                    sessionTemplatesByVersionId.put(version.getId(), template);
                }
            }

            // The "limit" date range, read with hourly grouping, bounds the aggregation query
            // through its start and end dates.
            StatisticsDateRange limitRange = getDateRange("limit", Option.GROUP_BY_HOUR);
            StatisticsRange seriesRange = new StatisticsDeploymentVersionRange("series", seriesList);
            // An empty category range is used when no template contributed screens, so the domain
            // still has a category axis.
            StatisticsRange categoryRange = screenTemplates.isEmpty() ? new StatisticsEmptyRange() :
                    new StatisticsScreenTemplateRange("category", screenTemplates);
            StatisticsRange groupRange = new StatisticsMapRange("group", StatisticsGroupType.LOCALIZABLE_MESSAGE,
                    GROUP_CODES, GROUP_MESSAGES);
            StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange, groupRange);

            // The finder's deployment ids are passed to the query as the available deployments.
            List<Integer> availableDeployments = deploymentFinder.getDeploymentIds();

            // The query is skipped when no version had a template, so an empty id list never
            // reaches the DAO and the chart is returned with no data rows.
            if (!sessionTemplatesByVersionId.isEmpty()) {
                for (SessionStatisticsAggregate aggregate: sessionStatisticsDAO.aggregateSessionsByInterviewScreenState(
                        Option.SERIES_DEPLOYMENT_VERSION, seriesValues, getInclusions(),
                        limitRange.getStartDate(), limitRange.getEndDate(), availableDeployments)) {

                    // The aggregate's series id is the version id used as the key in the lookup.
                    @SuppressWarnings("boxing")
                    SessionStatisticsTemplate sessionTemplate = sessionTemplatesByVersionId.get(aggregate.getSeriesId());
                    // Rows for a version with no loaded template are dropped.
                    if (sessionTemplate != null) {
                        // The aggregate category is cast to String and treated as a screen GUID,
                        // and the matching screen template becomes the row's category value.
                        SessionScreenTemplate screenTemplate =
                                sessionTemplate.getScreenTemplateByScreenGuid((String) aggregate.getCategory());
                        domain.addDataRow(aggregate.getSeriesId(), screenTemplate, aggregate.getGroup(), aggregate.getPercentage().doubleValue());
                    }
                }
            }

            // Unlike the date-based chart, this one passes a group title because its domain has a
            // third axis.
            return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, GROUP_TITLE, domain.getDomain());

        } catch (HubStorageException ex) {
            // Checked storage errors from the template lookup or aggregation are logged with their
            // cause and wrapped unchecked.
            String message = "Storage exception occurred while aggregating session statistics by interview screen";
            LOGGER.error(message, ex);
            throw new HubRuntimeException(message, ex);
        }
    }
}
