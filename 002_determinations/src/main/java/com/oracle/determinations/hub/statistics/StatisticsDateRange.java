/*
 * Walks a span of dates one calendar-field unit at a time and yields one date group per step, with
 * the date formatted to that field's precision. first() must be called before hasNext or next,
 * because it places the calendar at the start date truncated to the field. next() returns the
 * current truncated date and then advances the calendar by one unit. hasNext() stops once the
 * calendar passes the end date.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;
import com.oracle.determinations.hub.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
public class StatisticsDateRange implements StatisticsRange {

  private static final Logger LOGGER = Logger.getLogger(StatisticsDateRange.class);

  private final String name;
  private final Date startDate;
  private final Date endDate;
  private final int intervalField;
  /**
   * Iteration cursor changed by first() and next(); each range has only one, so interleaved passes
   * over the same range disturb each other.
   */
  private final Calendar calendar;

  public StatisticsDateRange(final String name,final int intervalField,final Date startDate,final Date endDate) {
    this.calendar = Calendar.getInstance();
    this.name = name;
    this.startDate = startDate;
    this.endDate = endDate;
    this.intervalField = intervalField;
  }

  public void first() {
    try {
      this.calendar.setTime(DateUtil.truncate(this.startDate,this.intervalField));
    } catch (final Exception ex) {
      StatisticsDateRange.LOGGER.warn("Ignoring unexpected exception occurred while truncating start date.");
      this.calendar.setTime(this.startDate);
    }
  }

  @Override
  public boolean hasNext() {
    // The end date is inclusive, so a step that lands exactly on it is still returned.
    return this.calendar.getTimeInMillis() <= this.endDate.getTime();
  }

  public Date getStartDate() {
    return this.startDate;
  }

  public Date getEndDate() {
    return this.endDate;
  }

  private String generateDisplayValue(final Date value) {
    return DateUtil.formatAsTruncatedString(value,this.intervalField);
  }

  private StatisticsGroup buildGroupFromDate(final Date date) {
    final String displayValue = this.generateDisplayValue(date);
    return new StatisticsGroup(this.name,StatisticsGroupType.DATE,date,displayValue,displayValue);
  }

  /**
   * Accepts only Date values; any other value, null included, throws IllegalArgumentException.
   */
  public StatisticsGroup buildGroup(final Object value) {
    if (value instanceof Date) return this.buildGroupFromDate((Date)value);
    throw new IllegalArgumentException("Value '"+value+"' is not a date.");
  }

  public StatisticsGroup next() {
    Date next = null;
    try {
      // Truncation happens on the returned value as well; the calendar steps from the
      // truncated start, so a start of 10:30 with hourly steps gives 10:00, 11:00 and so on.
      next = DateUtil.truncate(this.calendar.getTime(),this.intervalField);
    } catch (final Exception ex) {
      StatisticsDateRange.LOGGER.warn("Ignoring unexpected exception occurred while truncating dates for next value.");
      next = this.calendar.getTime();
    }
    this.calendar.add(this.intervalField,1);
    return this.buildGroupFromDate(next);
  }

}
