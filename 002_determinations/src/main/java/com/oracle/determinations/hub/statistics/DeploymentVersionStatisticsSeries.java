/*
 * Base type for series that name a deployment and a resolved version, created from JSON by static
 * factories. An entry with "deploymentState" produces a dynamic series for the currently activated
 * version. Otherwise an entry with "deploymentVersion" produces a static series pinned to that
 * version number, and an entry with neither key is rejected. A failed lookup leaves the version
 * null instead of raising an error, so callers check getDeploymentVersion. Subclasses supply the
 * chart label through getDisplayValue.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.util.json.JSONObject;

/**
 * Represents a request for historical statistics on a particular deployment
 * version.
 *
 */
public abstract class DeploymentVersionStatisticsSeries {

    public static final String JSON_KEY_DEPLOYMENT_NAME = "deploymentName";
    public static final String JSON_KEY_DEPLOYMENT_VERSION = "deploymentVersion";
    public static final String JSON_KEY_DEPLOYMENT_STATE = "deploymentState";

    private final String deploymentName;
    private final DeploymentVersion version;

    public DeploymentVersionStatisticsSeries(String deploymentName, DeploymentVersion version) {
        this.deploymentName = deploymentName;
        this.version = version;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public DeploymentVersion getDeploymentVersion() {
        return version;
    }

    /**
     * Null whenever the version was not resolved.
     */
    public Integer getDeploymentVersionId() {
        return (version != null) ? version.getId() : null;
    }

    public abstract Object getDisplayValue();

    public static final DeploymentVersionStatisticsSeries getDeploymentVersionStatisticsSeries(
            DeploymentFinder deploymentFinder, JSONObject jsonSeries) throws HubRuntimeException {
        // The state key is checked first, so an entry with both keys is treated as dynamic.
        // valueOf throws IllegalArgumentException for any name other than a declared State.
        if (jsonSeries.has(JSON_KEY_DEPLOYMENT_STATE)) {
            DynamicDeploymentVersionStatisticsSeries.State state =
                    DynamicDeploymentVersionStatisticsSeries.State.valueOf(jsonSeries.getString(JSON_KEY_DEPLOYMENT_STATE));
            return getDynamicDeploymentVersionStatisticsSeries(deploymentFinder,
                    jsonSeries.getString(JSON_KEY_DEPLOYMENT_NAME), state);
        }
        else if (jsonSeries.has(JSON_KEY_DEPLOYMENT_VERSION)) {
            return getStaticDeploymentVersionStatisticsSeries(deploymentFinder,
                    jsonSeries.getString(JSON_KEY_DEPLOYMENT_NAME),
                    jsonSeries.getInt(JSON_KEY_DEPLOYMENT_VERSION));
        }
        else
            throw new HubRuntimeException("Deployment version or deployment state must be provided for statistics series");
    }

    /**
     * The version stays null when the deployment is unknown, but the requested number is still
     * passed to the series.
     */
    public static final DeploymentVersionStatisticsSeries getStaticDeploymentVersionStatisticsSeries(DeploymentFinder deploymentFinder,
            String deploymentName, int deploymentVersion) throws HubStorageException {
        Deployment deployment = deploymentFinder.findDeploymentByName(deploymentName);
        DeploymentVersion version = (deployment == null) ? null :
                    deploymentFinder.getDeploymentVersionByVersionNo(deployment, deploymentVersion);

        return new StaticDeploymentVersionStatisticsSeries(deploymentName, deploymentVersion, version);
    }

    public static final DeploymentVersionStatisticsSeries getDynamicDeploymentVersionStatisticsSeries(
            DeploymentFinder deploymentFinder, String deploymentName,
            DynamicDeploymentVersionStatisticsSeries.State state) throws HubStorageException {
        Deployment deployment = null;
        DeploymentVersion version = null;

        // Every state goes through the default branch, which resolves a version only when the
        // deployment exists and is activated; otherwise the series carries a null version.
        switch (state) {
            default:
                deployment = deploymentFinder.findDeploymentByName(deploymentName);
                version = (deployment == null || !deployment.isActivated()) ? null :
                            deploymentFinder.getActivatedDeploymentVersion(deployment);
                return new DynamicDeploymentVersionStatisticsSeries(deploymentName, state, version);
        }
    }
}
