/*
 * Fixed set of look-back windows for deployment statistics, from the last 24 hours to the last 5
 * years.
 */
package com.oracle.determinations.hub.model;

public enum DeploymentStatisticsRangeType {
    LAST_24_HOURS, LAST_48_HOURS, LAST_72_HOURS, LAST_7_DAYS, LAST_14_DAYS, LAST_30_DAYS, LAST_YEAR, LAST_2_YEARS, LAST_5_YEARS
}
