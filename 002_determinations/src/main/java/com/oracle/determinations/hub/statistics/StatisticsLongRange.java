/*
 * Whole-number range whose bounds are learned from the values passed to buildGroup, so data must
 * be added before iterating. Iteration then yields every whole number between the padded lowest
 * and highest values seen.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

@SuppressWarnings({"unchecked","nls"})
public class StatisticsLongRange implements StatisticsRange {

  private final String name;
  private long current;
  private long calculatedMinimum;
  private long calculatedMaximum;

  public StatisticsLongRange(final String name) {
    this.current = 0;
    this.calculatedMinimum = 0;
    this.calculatedMaximum = 0;
    this.name = name;
  }

  public void first() {
    this.current = this.calculatedMinimum;
  }

  public boolean hasNext() {
    return this.current <= this.calculatedMaximum;
  }

  public StatisticsGroup buildGroup(final Object value) {
    if (value instanceof Number) {
      Long longValue = ((Number)value).longValue();
      // Bounds start at zero and are padded, and only positive values are lowered by one. For
      // example, adding 5 gives 0..6, while adding -3 gives -3..0.
      this.calculatedMinimum = Math.min(this.calculatedMinimum,longValue > 0 ? longValue-1 : longValue);
      this.calculatedMaximum = Math.max(this.calculatedMaximum,longValue+1);
      return this.buildGroupFromNumber(longValue);
    }
    throw new IllegalArgumentException("Value is not a number: "+value);
  }

  private StatisticsGroup buildGroupFromNumber(final Long value) {
    final Long longValue = value.longValue();
    final String stringValue = value.toString();
    return new StatisticsGroup(this.name,StatisticsGroupType.LONG,longValue,stringValue,stringValue);
  }

  public StatisticsGroup next() {
    return this.buildGroupFromNumber(this.current++);
  }

}
