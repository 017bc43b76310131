/*
 * Immutable record of session, user and action counts for one named deployment within one
 * statistics group. The group is a type plus a long group value, with toString listing every field
 * for logging.
 */
package com.oracle.determinations.hub.model;

/**
 * Represents the summary statistics for a deployment for a particular time range
 */
public class DeploymentActionAggregate {

    private final DeploymentStatisticsGroupType groupType;
    /**
     * Numeric key of the period. Going by DeploymentStatisticsGroupType's patterns, an HOUR group
     * is yyyyMMddHH and a YEAR group is yyyy.
     */
    private final long groupValue;
    private final String deploymentName;
    private final int sessionCount;
    private final int userCount;
    private final int actionCount;

    public DeploymentActionAggregate(DeploymentStatisticsGroupType groupType,
                                     long groupValue, String deploymentName, int sessionCount, int userCount, int actionCount) {
        this.groupType = groupType;
        this.groupValue = groupValue;
        this.deploymentName = deploymentName;
        this.sessionCount = sessionCount;
        this.userCount = userCount;
        this.actionCount = actionCount;
    }

    public DeploymentStatisticsGroupType getGroupType() {
        return groupType;
    }

    /**
     * @return Group value formatted as a number based on the group type
     */
    public long getGroupValue() {
        return groupValue;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public int getSessionCount() {
        return sessionCount;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getActionCount() {
        return actionCount;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // Uses name() on the group type, so a null groupType makes toString throw.
        b.append("groupType=").append(groupType.name());
        b.append(", groupValue=").append(groupValue);
        b.append(", deploymentName=").append(deploymentName);
        b.append(", sessionCount=").append(sessionCount);
        b.append(", userCount=").append(userCount);
        b.append(", actionCount=").append(actionCount);
        return b.toString();
    }
}
