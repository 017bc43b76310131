/*
 * Builds chart data counting agents per date bucket for a set of series. It takes the grouping
 * from the request or derives it from the limit, then queries aggregates within the category date
 * range, restricted to the available deployments. Each numeric category is turned back into a Date
 * for the grouping's Calendar field and added as a row to a StatisticsDomain. For a deployment
 * series, legacy aggregates are merged in when stored statistics are absent or start after the
 * range. Storage failures are logged and rethrown as HubRuntimeException.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeploymentSessionUsersByDateBuilder extends DeploymentStatisticsBuilder {

	private static final Logger LOGGER = Logger.getLogger(DeploymentSessionUsersByDateBuilder.class);
	
	private static final LocalizableMessage VALUE_TITLE = new LocalizableMessage("Number of Agents");
	private static final LocalizableMessage CATEGORY_TITLE = new LocalizableMessage("Date");
	
	private final SessionStatisticsDAO sessionStatisticsDAO;
	
	public DeploymentSessionUsersByDateBuilder(DeploymentFinder deploymentFinder, SessionStatisticsDAO sessionStatisticsDAO, StatisticsChart chart) {
		super(deploymentFinder, chart);
		this.sessionStatisticsDAO = sessionStatisticsDAO;
	}
	
	/**
	 * Maps the grouping to the Calendar field that the truncated numeric category encodes. Only
	 * year, month, day and hour are accepted, so GROUP_BY_MINUTE or a null group reaches the
	 * throw.
	 */
	private static final int getGroupCalendarField(Option group) {
		if (Option.GROUP_BY_YEAR == group) {
			return Calendar.YEAR;
		}
		if (Option.GROUP_BY_MONTH == group) {
			return Calendar.MONTH;
		}
		if (Option.GROUP_BY_DAY == group) {
			return Calendar.DATE;
		}
		if (Option.GROUP_BY_HOUR == group) {
			return Calendar.HOUR_OF_DAY;
		}
		
		throw new IllegalArgumentException("Unsupported grouping option for session creation data: " + group);
	}
	
	/**
	 * A null category becomes a null date. A non-numeric value or a parse failure raises
	 * IllegalArgumentException, which buildStatisticsData does not catch, so it propagates
	 * unwrapped. The explicit throw inside the try is not a ParseException, so it is not
	 * rewrapped.
	 */
	private static final Date parseCategoryValue(Object categoryValue, int calendarField) throws IllegalArgumentException {
		if (categoryValue == null) {
			return null;
		}
		
		try {
			if (! (categoryValue instanceof Number)) {
				throw new IllegalArgumentException(
					"Cannot parse non-numeric category value as session creation date: " + categoryValue);
			}
			Number number = (Number) categoryValue;
			return DateUtil.parseFromTruncatedLong(number.longValue(), calendarField);
			
		} catch (ParseException ex) {
			throw new IllegalArgumentException(
				"Cannot parse category value as session creation date: " + categoryValue);
		}
	}
	
	/**
	 * Returns a fresh set holding only INCLUDE_AGENT_INTERVIEWS, so this chart always counts agent
	 * interviews whatever inclusions the base class would give.
	 */
	@Override
	public Set<Option> getInclusions() {
		Set<Option> result = new HashSet<Option>();
		result.add(Option.INCLUDE_AGENT_INTERVIEWS);
		return result;
	}
	
	@Override
	protected StatisticsData buildStatisticsData(Option seriesOption, List<Integer> seriesValues, StatisticsRange seriesRange)
	throws HubRuntimeException {
		try {
			Set<Option> inclusions = getInclusions();
			// An explicit group wins; only when none is set is a group derived from the limit. The
			// same group drives the category range, the DAO bucketing and the Calendar field.
			Option group = getGroup() != null ? getGroup() : getDateGroupFromLimit();
			StatisticsDateRange categoryRange = getDateRange("category", group);
			StatisticsDomain domain = new StatisticsDomain(seriesRange, categoryRange);
			
			List<Integer> allowedDeployments = getAvailableDeploymentIds();
			
			// Computed once before the loop, so an unsupported group fails before the DAO is
			// queried.
			int calendarField = getGroupCalendarField(group);
			for (SessionStatisticsAggregate aggregate :
				sessionStatisticsDAO.aggregateUsersByDate(
					seriesOption, seriesValues, group, inclusions, categoryRange.getStartDate(), categoryRange.getEndDate(),
					allowedDeployments)) {
				
				domain.addDataRow(
					aggregate.getSeriesId(), parseCategoryValue(aggregate.getCategory(), calendarField),
					aggregate.getCount().doubleValue());
			}
			
			// Legacy data is merged only for deployment series, because the legacy query takes
			// deployment ids and no series option. If the earliest record is the 10th and the
			// range starts on the 1st, legacy rows are added. If the earliest record equals the
			// start, after() is false and they are skipped.
			if (seriesOption == Option.SERIES_DEPLOYMENT) {
				Date earliestDate = sessionStatisticsDAO.findEarliestSessionStatisticsDate();
				if ((earliestDate == null) || earliestDate.after(categoryRange.getStartDate())) {
					// Legacy values are only unioned in when there are no statistics records yet,
					// or the earliest record date is after the range's start date.
					
					List<Integer> deploymentSubset = new ArrayList<Integer>(seriesValues);
					// Works on a copy so the caller's seriesValues is untouched. For example,
					// series [1,2,3] with allowed [2,3,4] queries legacy data for [2,3] only.
					deploymentSubset.retainAll(allowedDeployments);
					
					for (SessionStatisticsAggregate aggregate :
						sessionStatisticsDAO.aggregateLegacyDataUsersByDate(
							deploymentSubset, group, inclusions, categoryRange.getStartDate(), categoryRange.getEndDate())) {
						
						// Legacy rows go into the same domain as current rows, so both feed the
						// resulting chart data.
						domain.addDataRow(
							aggregate.getSeriesId(), parseCategoryValue(aggregate.getCategory(), calendarField),
							aggregate.getCount().doubleValue());
					}
				}
			}
			
			return new StatisticsData(getChart(), VALUE_TITLE, CATEGORY_TITLE, domain.getDomain());
			
		} catch (HubStorageException ex) {
			String message = "Storage exception while building statistics data";
			LOGGER.error(message, ex);
			throw new HubRuntimeException(message, ex);
		}
	}

}
