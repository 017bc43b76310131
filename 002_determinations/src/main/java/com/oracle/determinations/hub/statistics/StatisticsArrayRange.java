/*
 * Walks a fixed array in order and turns each element into a group whose display value and hash
 * key are both the element's string form.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

public class StatisticsArrayRange implements StatisticsRange {

  private final String name;
  private final StatisticsGroupType type;
  private final Object[] range;
  /**
   * Index of the next element to return; first() rewinds it to zero.
   */
  private int pos;

  public StatisticsArrayRange(final String name,final StatisticsGroupType type,final Object[] range) {
    this.pos = 0;
    this.name = name;
    this.type = type;
    this.range = range;
  }

  public void first() {
    this.pos = 0;
  }

  public boolean hasNext() {
    return this.pos < this.range.length;
  }

  public StatisticsGroup buildGroup(final Object value) {
    // A null value gives null for both the display value and the hash key rather than failing.
    final String displayValue = value == null ? null : value.toString();
    return new StatisticsGroup(this.name,this.type,value,displayValue,displayValue);
  }

  public StatisticsGroup next() {
    return this.buildGroup(this.range[this.pos++]);
  }

}
