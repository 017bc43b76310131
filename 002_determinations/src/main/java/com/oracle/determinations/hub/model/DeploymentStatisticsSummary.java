/*
 * Immutable record of session, user and action counts for one named deployment in one statistics
 * group, with JSON and string forms. toJsonObject nests the group's own JSON object under "group",
 * while toString reuses the JSON key names as labels for a flat comma-separated line.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

/**
 * Represents a deployment statistics summary
 *
 */
public class DeploymentStatisticsSummary implements JsonParseableObject {

    private final static String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";
    private final static String JSON_KEY_GROUP = "group";
    private final static String JSON_KEY_SESSION_COUNT = "sessionCount";
    private final static String JSON_KEY_USER_COUNT = "userCount";
    private final static String JSON_KEY_ACTION_COUNT = "actionCount";

    private final String deploymentName;
    private final DeploymentStatisticsGroup group;
    private final int sessionCount;
    private final int userCount;
    private final int actionCount;

    public DeploymentStatisticsSummary(String deploymentName, DeploymentStatisticsGroup group, int sessionCount, int userCount, int actionCount) {
        this.deploymentName = deploymentName;
        this.group = group;
        this.sessionCount = sessionCount;
        this.userCount = userCount;
        this.actionCount = actionCount;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public DeploymentStatisticsGroup getGroup() {
        return group;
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
    public JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put(JSON_KEY_DEPLOYMENT_NAME, deploymentName);
        // The group is serialised by its own toJsonObject, giving a nested object with groupType,
        // value and displayValue. A null group throws here.
        obj.put(JSON_KEY_GROUP, group.toJsonObject());
        obj.put(JSON_KEY_SESSION_COUNT, sessionCount);
        obj.put(JSON_KEY_USER_COUNT, userCount);
        obj.put(JSON_KEY_ACTION_COUNT, actionCount);
        return obj;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(JSON_KEY_DEPLOYMENT_NAME).append('=').append(deploymentName);
        // Uses the group's toString rather than its JSON form, so this line can differ from the
        // JSON output for the same summary.
        b.append(',').append(JSON_KEY_GROUP).append('=').append(group.toString());
        b.append(',').append(JSON_KEY_SESSION_COUNT).append('=').append(sessionCount);
        b.append(',').append(JSON_KEY_USER_COUNT).append('=').append(userCount);
        b.append(',').append(JSON_KEY_ACTION_COUNT).append('=').append(actionCount);
        return b.toString();
    }
}
