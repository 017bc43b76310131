package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.LocalizableMessage;

/**
 * Represents a request for statistics on a particular deployment version that
 * varies over time (e.g. the active deployment version).
 *
 */
public class DynamicDeploymentVersionStatisticsSeries extends DeploymentVersionStatisticsSeries {

    /**
     * The possible statuses of the deployment version to be described with this
     * series (e.g. active deployment version).
     */
    public enum State { ACTIVE };

    private final State state;

    public DynamicDeploymentVersionStatisticsSeries(String deploymentName, State state, DeploymentVersion version) {
        super(deploymentName, version);
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    public LocalizableMessage getDisplayValue() {
        // Every state currently falls to the default label, the deployment name followed by
        // ":Active".
        switch (state) {
            default:
                return new LocalizableMessage("{0}:Active", new Object[] { getDeploymentName() });
        }
    }
}
