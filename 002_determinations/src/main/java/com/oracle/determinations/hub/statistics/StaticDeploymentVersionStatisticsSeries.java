/*
 * Deployment-version series that also carries a fixed version number, passed in alongside the
 * deployment name and version that go to the parent series.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.DeploymentVersion;

public class StaticDeploymentVersionStatisticsSeries extends DeploymentVersionStatisticsSeries {

  private final int deploymentVersionNumber;

  public StaticDeploymentVersionStatisticsSeries(final String deploymentName,
                                                 final int deploymentVersionNumber,
                                                 final DeploymentVersion version) {
    super(deploymentName,version);
    this.deploymentVersionNumber = deploymentVersionNumber;
  }

  public int getDeploymentVersionNumber() {
    return this.deploymentVersionNumber;
  }

  /**
   * The label joins the name and the number with a colon, so deployment "claims" at version number
   * 3 shows as "claims:3".
   */
  public Object getDisplayValue() {
    return this.getDeploymentName() + ":" + this.deploymentVersionNumber;
  }

}
