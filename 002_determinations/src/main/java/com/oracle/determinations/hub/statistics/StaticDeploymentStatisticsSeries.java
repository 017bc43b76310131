/*
 * Immutable holder for one deployment name, set in the constructor and returned by its only
 * getter.
 */
package com.oracle.determinations.hub.statistics;

public class StaticDeploymentStatisticsSeries {

    private final String deploymentName;

    public StaticDeploymentStatisticsSeries(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public String getDeploymentName() {
        return deploymentName;
    }
}
