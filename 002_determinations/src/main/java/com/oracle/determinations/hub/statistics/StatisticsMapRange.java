/*
 * Iterates values in the given order and attaches to each a separate display value, looked up by
 * the value itself. The hash key is String.valueOf(value), so null becomes "null" and values with
 * equal strings share a domain cell.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Range of objects where each object is given a 'display' value, which may differ from that of its ID.
 */
@SuppressWarnings("nls")
public class StatisticsMapRange implements StatisticsRange {

  private int pos;
  private final String name;
  private final StatisticsGroupType type;
  private final List<Object> valuesInOrder;
  private final Map<Object,Object> displayValuesByKey;

  /**
   * Both arrays are read by index up to the length of valuesInOrder, so displayValuesInOrder must
   * be at least that long. A repeated value keeps the later display value.
   */
  public StatisticsMapRange(final String name,final StatisticsGroupType type,final Object[] valuesInOrder,final Object[] displayValuesInOrder) {
    this.pos = 0;
    this.valuesInOrder = new ArrayList<Object>();
    this.displayValuesByKey = new HashMap<Object,Object>();
    this.name = name;
    this.type = type;
    for (int i=0;i<valuesInOrder.length;++i) {
      final Object value = valuesInOrder[i];
      final Object display = displayValuesInOrder[i];
      this.valuesInOrder.add(value);
      this.displayValuesByKey.put(value,display);
    }
  }

  public void first() {
    this.pos = 0;
  }

  public boolean hasNext() {
    return this.pos < this.valuesInOrder.size();
  }

  public StatisticsGroup buildGroup(final Object value) {
    // A value not given to the constructor gets a null display value rather than an error.
    final Object displayValue = this.displayValuesByKey.get(value);
    return new StatisticsGroup(this.name,this.type,value,displayValue,String.valueOf(value));
  }

  public StatisticsGroup next() {
    return this.buildGroup(this.valuesInOrder.get(this.pos++));
  }

}
