/*
 * Ranges over a list of deployments, kept in the given order for iteration and also indexed by
 * identity, so a data row can name a deployment either by object or by id. Each group uses the
 * deployment's name as both display value and hash key. As a result, two deployments with the same
 * name fall into the same domain cell.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public class StatisticsDeploymentRange implements StatisticsRange {

  private final String name;
  private final List<Integer> deploymentIds;
  private final List<Deployment> deployments;
  private final Map<Integer,Deployment> deploymentsById;
  /**
   * Starts at zero by default; first() resets it before each pass.
   */
  private int position;

  public StatisticsDeploymentRange(final String name,final List<Deployment> deployments) {
    super();
    this.deploymentIds = new ArrayList<Integer>();
    this.deployments = new ArrayList<Deployment>();
    this.deploymentsById = new HashMap<Integer,Deployment>();
    this.name = name;
    // Deployments are copied into this range's own collections, so later changes to the caller's
    // list do not affect iteration. A repeated identity appears twice in the iteration order, but
    // the id map keeps only the last deployment with that identity.
    for (final Deployment deployment : deployments) {
      this.deployments.add(deployment);
      this.deploymentIds.add(deployment.getIdentity());
      this.deploymentsById.put(deployment.getIdentity(),deployment);
    }
  }

  public void first() {
    this.position = 0;
  }

  public boolean hasNext() {
    return this.position < this.deployments.size();
  }

  public List<Integer> getDeploymentIds() {
    return this.deploymentIds;
  }

  private StatisticsGroup buildGroupFromId(final Integer id) {
    if (this.deploymentsById.containsKey(id)) return this.buildGroupFromDeployment(this.deploymentsById.get(id));
    throw new IllegalArgumentException("Could not find deployment with id: "+id);
  }

  private StatisticsGroup buildGroupFromDeployment(final Deployment deployment) {
    return new StatisticsGroup(this.name,StatisticsGroupType.STRING,deployment,deployment.getName(),deployment.getName());
  }

  public StatisticsGroup buildGroup(final Object value) {
    if (value instanceof Deployment) return this.buildGroupFromDeployment((Deployment)value);
    if (value instanceof Integer) return this.buildGroupFromId((Integer)value);
    throw new IllegalArgumentException("Value must be a deployment, or deployment identifier: "+value);
  }

  public StatisticsGroup next() {
    return this.buildGroupFromDeployment(this.deployments.get(this.position++));
  }

}
