/*
 * Lookup interface the statistics builders use to resolve a deployment by name or id, pick its
 * activated version or a numbered version, and list every deployment id; each method can raise
 * HubStorageException.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentVersion;

import java.util.List;

public interface DeploymentFinder {
	public Deployment findDeploymentByName(String deploymentName) throws HubStorageException;
	public Deployment findDeploymentById(int deploymentId) throws HubStorageException;
	public DeploymentVersion getActivatedDeploymentVersion(Deployment deployment) throws HubStorageException;
	public DeploymentVersion getDeploymentVersionByVersionNo(Deployment deployment, int versionNo) throws HubStorageException;
	public List<Integer> getDeploymentIds() throws HubStorageException;
}
