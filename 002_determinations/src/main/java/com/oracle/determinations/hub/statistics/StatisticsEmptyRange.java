package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroupType;

/**
 * Convenience class for when statistics require a three dimension domain, but only two dimensions were specified.
 * The third dimension will be filled with an empty cell.
 */
@SuppressWarnings("boxing")
public class StatisticsEmptyRange extends StatisticsArrayRange {

  public static final String EMPTY_NAME = "empty";
  public static final String EMPTY_VALUE = "";

  public StatisticsEmptyRange() {
    super(StatisticsEmptyRange.EMPTY_NAME,StatisticsGroupType.STRING,new String[]{StatisticsEmptyRange.EMPTY_VALUE});
  }

}
