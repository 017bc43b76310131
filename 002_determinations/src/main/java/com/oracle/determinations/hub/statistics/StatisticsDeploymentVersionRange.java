/*
 * Ranges over deployment-version series, iterated in the order supplied and also indexed by
 * version id for lookups from raw integer values. Each group shows the series' own display value
 * but is keyed by deployment name plus version id. Series with the same label but different
 * versions therefore stay distinct.
 */
package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsGroup;
import com.oracle.determinations.hub.model.StatisticsGroupType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public class StatisticsDeploymentVersionRange implements StatisticsRange {

  private final String name;
  private final List<DeploymentVersionStatisticsSeries> seriesList;
  /**
   * Several series can share a version id, so each id maps to a list kept in insertion order.
   */
  private final Map<Integer,List<DeploymentVersionStatisticsSeries>> seriesById;
  private int pos;

  public StatisticsDeploymentVersionRange(final String name,final List<DeploymentVersionStatisticsSeries> seriesList) {
    this.seriesList = new ArrayList<DeploymentVersionStatisticsSeries>();
    this.seriesById = new HashMap<Integer,List<DeploymentVersionStatisticsSeries>>();
    this.pos = 0;
    this.name = name;
    for (final DeploymentVersionStatisticsSeries series : seriesList) {
      this.seriesList.add(series);

      final Integer seriesId = series.getDeploymentVersionId();
      List<DeploymentVersionStatisticsSeries> l = this.seriesById.get(seriesId);
      if (l == null) {
        l = new ArrayList<DeploymentVersionStatisticsSeries>();
        this.seriesById.put(seriesId,l);
      }
      l.add(series);
    }
  }

  public void first() {
    this.pos = 0;
  }

  public boolean hasNext() {
    return this.pos < this.seriesList.size();
  }

  private StatisticsGroup buildGroupFromSeries(final DeploymentVersionStatisticsSeries series) {
    final Object displayValue = series.getDisplayValue();
    // For example, deployment "claims" with version id 12 gets the key "[name]claims[version]12".
    final String hashKey = "[name]"+series.getDeploymentName()+"[version]"+series.getDeploymentVersionId();
    return new StatisticsGroup(this.name,StatisticsGroupType.STRING,series,displayValue,hashKey);
  }

  private StatisticsGroup buildGroupFromVersionId(final int versionId) {
    final List<DeploymentVersionStatisticsSeries> list = this.seriesById.get(versionId);
    // A lookup by id uses the first series registered for that id; an unknown id throws
    // IllegalArgumentException.
    if (list != null && !list.isEmpty()) return this.buildGroupFromSeries(list.get(0));
    throw new IllegalArgumentException("No deployment version registered for id: "+versionId);
  }

  public StatisticsGroup buildGroup(final Object value) {
    if (value instanceof DeploymentVersionStatisticsSeries) return this.buildGroupFromSeries((DeploymentVersionStatisticsSeries)value);
    if (value instanceof Integer) return this.buildGroupFromVersionId((Integer)value);
    throw new IllegalArgumentException("Value must be a deployment version series or deployment version identifier: "+value);
  }

  /**
   * There is no bounds check: calling next() after hasNext() returns false throws
   * IndexOutOfBoundsException from the list.
   */
  public StatisticsGroup next() {
    return this.buildGroupFromSeries(this.seriesList.get(this.pos++));
  }

}
