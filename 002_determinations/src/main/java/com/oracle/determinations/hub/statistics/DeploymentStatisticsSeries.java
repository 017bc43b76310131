/*
 * Ties a statistics series to one deployment, looked up by the name given in a JSON series entry,
 * and exposes the deployment and its identity.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.util.json.JSONObject;

/**
 * Represents a request for statistics on a particular deployment.
 *
 */
public class DeploymentStatisticsSeries {

    public static final String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";

    private final Deployment deployment;

    public DeploymentStatisticsSeries(Deployment deployment) {
        this.deployment = deployment;
    }

    public Deployment getDeployment() {
        return deployment;
    }

    /**
     * Null when the name lookup found no deployment.
     */
    public Integer getDeploymentId() {
        return (deployment != null) ? deployment.getIdentity() : null;
    }

    /**
     * Requires the "deploymentName" key and throws HubRuntimeException without it. An unknown name
     * still returns a series, holding a null deployment rather than null.
     */
    public static final DeploymentStatisticsSeries getDeploymentStatisticsSeries(
            DeploymentFinder deploymentFinder, JSONObject jsonSeries) throws HubRuntimeException {
        if (jsonSeries.has(JSON_KEY_DEPLOYMENT_NAME)) {
            Deployment deployment = deploymentFinder.findDeploymentByName(
                    jsonSeries.getString(JSON_KEY_DEPLOYMENT_NAME));
            return new DeploymentStatisticsSeries(deployment);
        }
        else
            throw new HubRuntimeException("Deployment name must be provided for the statistics series");
    }
}
