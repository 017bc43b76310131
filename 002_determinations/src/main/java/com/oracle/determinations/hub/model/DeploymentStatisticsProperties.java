/*
 * Immutable pair of statistics settings, a logging interval and a count of batch cases per
 * session. Either may be null.
 */
package com.oracle.determinations.hub.model;

public class DeploymentStatisticsProperties {

    private final Integer loggingInterval;
    private final Integer batchCasesPerSession;

    public DeploymentStatisticsProperties(Integer loggingInterval, Integer batchCasesPerSession) {
        this.loggingInterval = loggingInterval;
        this.batchCasesPerSession = batchCasesPerSession;
    }

    public Integer getLoggingInterval() {
        return loggingInterval;
    }

    public Integer getBatchCasesPerSession() {
        return batchCasesPerSession;
    }
}
