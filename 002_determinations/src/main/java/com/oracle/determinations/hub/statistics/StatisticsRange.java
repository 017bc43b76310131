package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;

/**
 * Iterator interface which can be used when building a statistics domain. The range can be thought of as a linearized
 * array of values.
 */
public interface StatisticsRange {

  public void first();

  public boolean hasNext();

  public StatisticsGroup buildGroup(Object value);

  public StatisticsGroup next();

}
