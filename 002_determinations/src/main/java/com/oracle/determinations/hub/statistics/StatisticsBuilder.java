/*
 * Base for per-chart builders: it reads the series, limit, group, inclusions and deployment from
 * the chart it wraps, and turns the chart's dates into date ranges. getDateExtent uses the chart's
 * explicit from and to dates when both are set, widening them to whole days. Otherwise it derives
 * the span from the limit option, measured back from now. getDateRange pairs that extent with the
 * calendar field for a group option, giving a StatisticsDateRange that steps one field unit at a
 * time. Subclasses supply buildChartData, which produces the chart's data.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Option;
import com.oracle.determinations.hub.model.OptionValue;
import com.oracle.determinations.hub.model.StatisticsChart;
import com.oracle.determinations.hub.model.StatisticsData;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Specialized builder for a single chart that is capable of constructing a domain of statistics rows. The statistics
 * domain comprises rows that have been grouped into discrete ranges along so-called series, category and group axis. The
 * generated domain supports the visualization of a wide variety of chart types, including whitespaces and other 'gap'
 * effects that can occur when the domain contains dimension members that are missing data.
 */
@SuppressWarnings("nls")
public abstract class StatisticsBuilder {

  public static final String RANGE_NAME_SERIES = "series";
  public static final String RANGE_NAME_CATEGORY = "category";
  public static final String RANGE_NAME_GROUP = "group";

  public static final String RANGE_NAME_LIMIT = "limit";

  /**
   * Gives each "last N" limit a matching group size: limits up to 72 hours step by hour, 7 to 30
   * days step by day, and 1 or 2 years step by month.
   */
  private static final Map<Option,Option> DATE_GROUP_OPTION_BY_LIMIT = new HashMap<Option,Option>();
  static {
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_24_HOURS,Option.GROUP_BY_HOUR);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_48_HOURS,Option.GROUP_BY_HOUR);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_72_HOURS,Option.GROUP_BY_HOUR);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_07_DAYS,Option.GROUP_BY_DAY);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_14_DAYS,Option.GROUP_BY_DAY);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_30_DAYS,Option.GROUP_BY_DAY);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_1_YEARS,Option.GROUP_BY_MONTH);
    StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.put(Option.LIMIT_TO_LAST_2_YEARS,Option.GROUP_BY_MONTH);
  }

  private final StatisticsChart chart;

  public StatisticsBuilder(final StatisticsChart chart) {
    this.chart = chart;
  }

  public StatisticsChart getChart() {
    return this.chart;
  }

  public OptionValue getSeries() throws HubRuntimeException {
    return this.chart.getSeries();
  }

  public Option getLimit() {
    return this.chart.getLimit();
  }

  public Option getGroup() {
    return this.chart.getGroup();
  }

  /**
   * Returns null when the limit has no entry in the map, which includes a null limit.
   */
  public Option getDateGroupFromLimit() {
    return StatisticsBuilder.DATE_GROUP_OPTION_BY_LIMIT.get(this.getLimit());
  }

  public Set<Option> getInclusions() {
    return this.chart.getInclusions();
  }

  public Integer getDeploymentId() {
    return this.chart.getDeploymentId();
  }

  /**
   * Year, month, day, hour, minute and second groups map to their Calendar fields; any other
   * option, null included, throws IllegalArgumentException.
   */
  private static final int getCalendarFieldFromGroup(final Option group) {
    if (group == Option.GROUP_BY_YEAR)   return Calendar.YEAR;
    if (group == Option.GROUP_BY_MONTH)  return Calendar.MONTH;
    if (group == Option.GROUP_BY_DAY)    return Calendar.DAY_OF_MONTH;
    if (group == Option.GROUP_BY_HOUR)   return Calendar.HOUR_OF_DAY;
    if (group == Option.GROUP_BY_MINUTE) return Calendar.MINUTE;
    if (group == Option.GROUP_BY_SECOND) return Calendar.SECOND;
    throw new IllegalArgumentException("Unsupported group option for determining calendar field: " + group);
  }

  /**
   * Copies the date into a calendar in the default zone and overwrites only the time-of-day
   * fields, so the calendar date stays the same.
   */
  private static final Date setTime(final Date target,final int hours,final int minutes,final int seconds,final int millis) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(target);
    cal.set(Calendar.HOUR_OF_DAY,hours);
    cal.set(Calendar.MINUTE,minutes);
    cal.set(Calendar.SECOND,seconds);
    cal.set(Calendar.MILLISECOND,millis);
    return cal.getTime();
  }

  public Date[] getDateExtent() {
    final Date rangeFrom = this.chart.getRangeFrom();
    final Date rangeTo = this.chart.getRangeTo();
    // An explicit range needs both bounds; if either is null, the limit decides the extent. The
    // start moves to 00:00:00.000 and the end to 23:59:59.999, so each chosen day is covered
    // completely.
    if (rangeFrom != null && rangeTo != null) {
      return new Date[]{StatisticsBuilder.setTime(rangeFrom,0,0,0,0),StatisticsBuilder.setTime(rangeTo,23,59,59,999)};
    }
    return StatisticsChart.getDateAndTimeRange(this.getLimit(),new Date());
  }

  /**
   * The group option sets the step size; for example, GROUP_BY_DAY gives a range that steps by
   * Calendar.DAY_OF_MONTH from extent[0] through extent[1].
   */
  public StatisticsDateRange getDateRange(final String name,final Option group) {
    final Date[] extent = this.getDateExtent();
    final int groupField = StatisticsBuilder.getCalendarFieldFromGroup(group);
    return new StatisticsDateRange(name,groupField,extent[0],extent[1]);
  }

  public abstract StatisticsData buildChartData() throws HubRuntimeException;

}
