/*
 * Builds chart data counting the sessions created in each date bucket for each deployment or
 * deployment-version series. It implements buildStatisticsData from DeploymentStatisticsBuilder,
 * so it receives an already resolved series option, id list and series range. The bucket size
 * comes from the explicit group option, or otherwise from the limit. Each aggregate category is a
 * truncated millisecond time that is turned back into a Date for that bucket. For deployment
 * series, counts from legacy data are added as well when the newer statistics do not reach back to
 * the start of the range.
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
import com.oracle.determinations.hub.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeploymentSessionsCreatedByDateBuilder extends DeploymentStatisticsBuilder {

    private static final Logger LOGGER = Logger.getLogger(DeploymentSessionsCreatedByDateBuilder.class);

    private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Number of Sessions Created");
    private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");

    private final SessionStatisticsDAO sessionStatisticsDAO;

    public DeploymentSessionsCreatedByDateBuilder(DeploymentFinder deploymentFinder,
            SessionStatisticsDAO sessionStatisticsDAO, StatisticsChart chart) {
        super(deploymentFinder, chart);
        this.sessionStatisticsDAO = sessionStatisticsDAO;
    }

    /**
     * Maps a group option to the Calendar field used when parsing bucket values, for example
     * GROUP_BY_MONTH to Calendar.MONTH. Any other option, including null, throws
     * IllegalArgumentException, which is unchecked and so passes through the HubStorageException
     * handler in buildStatisticsData.
     */
    private static final int getGroupCalendarField(Option group) {
        if (Option.GROUP_BY_YEAR == group)
            return Calendar.YEAR;
        else if (Option.GROUP_BY_MONTH == group)
            return Calendar.MONTH;
        else if (Option.GROUP_BY_DAY == group)
            return Calendar.DATE;
        else if (Option.GROUP_BY_HOUR == group)
            return Calendar.HOUR_OF_DAY;
        else
            throw new IllegalArgumentException("Unsupported grouping option for session creation data: " + group);
    }


    /**
     * A null category gives a null date. A non-numeric category, or a ParseException from
     * DateUtil, becomes IllegalArgumentException. The number is read as a long millisecond time
     * truncated to the given calendar field.
     */
    private static final Date parseCategoryValue(Object categoryValue, int calendarField) throws IllegalArgumentException {
        if (categoryValue == null)
            return null;

        try {
            if (!(categoryValue instanceof Number))
                throw new IllegalArgumentException("Cannot parse non-numeric category value as session creation date: " + categoryValue);

            long timeMillis = ((Number) categoryValue).longValue();
            return DateUtil.parseFromTruncatedLong(timeMillis, calendarField);
        }
        catch (ParseException ex) {
            throw new IllegalArgumentException("Cannot parse category value as session creation date: " + categoryValue);
        }
    }

    @Override
    protected StatisticsData buildStatisticsData(Option seriesOption,
            List<Integer> seriesValues, StatisticsRange seriesRange)
                    throws HubRuntimeException {

        try {
            Set<Option> inclusions = getInclusions();
            // An explicit group takes precedence; without one, the grouping is derived from the
            // limit.
            Option group = (getGroup() != null) ?
                    getGroup() :
                    getDateGroupFromLimit();
            // The start and end dates of this range bound both the new and the legacy queries.
            StatisticsDateRange categoryRange = getDateRange("category", group);

            StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);

            List<Integer> allowedDeployments = getAvailableDeploymentIds();

            // Load data from new aggregates
            int calendarField = getGroupCalendarField(group);
            // Each new aggregate adds one row keyed by series id and bucket date, with the session
            // count as its value.
            for (SessionStatisticsAggregate aggregate :
                sessionStatisticsDAO.aggregateSessionsByDate(seriesOption, seriesValues, group,
                        inclusions, categoryRange.getStartDate(), categoryRange.getEndDate(), allowedDeployments))
                domain.addDataRow(aggregate.getSeriesId(), parseCategoryValue(aggregate.getCategory(), calendarField), aggregate.getCount().doubleValue());

            // Load legacy data and include
            if (seriesOption == Option.SERIES_DEPLOYMENT) {
                Date cutoffDate = sessionStatisticsDAO.findEarliestSessionStatisticsDate();
                // Legacy data is queried when no new statistics exist, or when the earliest new
                // statistics date falls after the range start. For example, if the earliest new
                // record is on day 10 and the range starts on day 1, the legacy query runs for the
                // whole range, not just days 1 to 9.
                if (cutoffDate == null || cutoffDate.after(categoryRange.getStartDate())) {
                    // Copying keeps retainAll from changing seriesValues; the legacy query gets
                    // only the requested ids that are also available deployments, while the new
                    // query receives both lists separately.
                    List<Integer> deploymentSubset = new ArrayList<Integer>(seriesValues);
                    deploymentSubset.retainAll(allowedDeployments);

                    for (SessionStatisticsAggregate aggregate :
                        sessionStatisticsDAO.aggregateSessionsByDateFromLegacyData(deploymentSubset, group,
                                inclusions, categoryRange.getStartDate(), categoryRange.getEndDate()))
                        domain.addDataRow(aggregate.getSeriesId(), parseCategoryValue(aggregate.getCategory(), calendarField), aggregate.getCount().doubleValue());
                }
            }

            // No group title is passed because this domain has only series and category axes.
            return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());

        } catch (HubStorageException ex) {
            String message = "Storage exception occurred while building statistics data";
            LOGGER.error(message, ex);
            throw new HubRuntimeException(message, ex);
        }
    }
}
