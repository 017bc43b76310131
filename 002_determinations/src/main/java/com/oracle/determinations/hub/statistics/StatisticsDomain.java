package com.oracle.determinations.hub.statistics;

import com.oracle.determinations.hub.model.StatisticsDataRow;
import com.oracle.determinations.hub.model.StatisticsGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Represents a domain of statistical rows where a series value and category value identifies each row. The domain is
 * constructed by adding arbitrary triples (or quadruples if the domain has a group dimension) which represent the
 * actual trends in the statistical data. The {@code StatisticsDomain} series, category and group ranges are used to
 * stitch gaps in the data so that it forms a complete domain which contains empty rows where data value trends did not
 * exist. The domain is ordered according to the ranges that have been specified: the series range is the outermost
 * traversal, then the category range, then the group range.
 * <br/><br/>
 * Each dimension is described by a {@link StatisticsRange}, which supports iteration over the dimension's members and
 * the lookup of groups for individual data values.
 */
@SuppressWarnings({"boxing","nls"})
public class StatisticsDomain {

  private static final Logger LOGGER = Logger.getLogger(StatisticsDomain.class);

  private final StatisticsRange seriesRange;
  private final StatisticsRange categoryRange;
  private final StatisticsRange groupRange;

  private final Map<String,Map<String,Map<String,StatisticsDataRow>>> cache;

  public StatisticsDomain(final StatisticsRange seriesRange,final StatisticsRange categoryRange,final StatisticsRange groupRange) {
    this.cache = new HashMap<String,Map<String,Map<String,StatisticsDataRow>>>();
    this.seriesRange = seriesRange;
    this.categoryRange = categoryRange;
    this.groupRange = groupRange;
  }

  public StatisticsDomain(final StatisticsRange seriesRange,final StatisticsRange categoryRange) {
    this(seriesRange,categoryRange,new StatisticsEmptyRange());
  }

  // Only for a domain built without a group range; the empty string stands in as the single group
  // member.
  public void addDataRow(final Object seriesValue,final Object categoryValue,final double dataValue) throws IllegalArgumentException {
    if (!(this.groupRange instanceof StatisticsEmptyRange)) throw new IllegalArgumentException("Cannot add data row without group dimension to domain that was initialised with a group range");
    this.addDataRow(seriesValue,categoryValue,"",dataValue);
  }

  public void addDataRow(final Object seriesValue,final Object categoryValue,final Object groupValue,final double dataValue) throws IllegalArgumentException {
    // Without a group range only the empty value is accepted as group, so rows cannot silently
    // collapse into the single empty cell.
    if (this.groupRange instanceof StatisticsEmptyRange && !StatisticsEmptyRange.EMPTY_VALUE.equals(groupValue)) throw new IllegalArgumentException("Cannot add data row with group dimension to statistics domain that was initialised without a group range");

    // Each value is turned into a group by its range; ranges throw IllegalArgumentException for
    // values of the wrong kind, and a long range also widens its bounds here.
    final StatisticsGroup series = this.seriesRange.buildGroup(seriesValue);
    final StatisticsGroup category = this.categoryRange.buildGroup(categoryValue);
    final StatisticsGroup group = this.groupRange.buildGroup(groupValue);

    // Rows are cached by series key, then category key, then group key, so rows with equal keys
    // are one cell.
    Map<String,Map<String,StatisticsDataRow>> seriesCache = this.cache.get(series.getHashKey());
    if (seriesCache == null) {
      StatisticsDomain.LOGGER.debug("Adding sub-cache for series value: "+seriesValue);
      seriesCache = new HashMap<String,Map<String,StatisticsDataRow>>();
      this.cache.put(series.getHashKey(),seriesCache);
    }

    Map<String,StatisticsDataRow> categoryCache = seriesCache.get(category.getHashKey());
    if (categoryCache == null) {
      StatisticsDomain.LOGGER.debug("Adding sub-cache for category value: "+categoryValue);
      categoryCache = new HashMap<String,StatisticsDataRow>();
      seriesCache.put(category.getHashKey(),categoryCache);
    }

    StatisticsDataRow summary = categoryCache.get(group.getHashKey());
    if (summary == null) {
      summary = new StatisticsDataRow(series,category,dataValue);
      if (!(this.groupRange instanceof StatisticsEmptyRange)) {
        summary.setGroup(group);
      }
      categoryCache.put(group.getHashKey(),summary);
      StatisticsDomain.LOGGER.debug("Adding new statistics summary: "+summary);
    } else {
      // A repeated series/category/group triple adds its value to the cell instead of replacing
      // it, so 2.0 then 3.0 gives 5.0.
      summary.setValue(summary.getValue()+dataValue);
      StatisticsDomain.LOGGER.debug("Updating existing statistics summary: "+summary);
    }
  }

  // Walks every series, then every category, then every group, so the list has one row per
  // combination in range order; cells with no data get 0.0. Each call restarts all three ranges.
  public List<StatisticsDataRow> getDomain() {
    final List<StatisticsDataRow> result = new ArrayList<StatisticsDataRow>();

    this.seriesRange.first();
    while (this.seriesRange.hasNext()) {
      final StatisticsGroup series = this.seriesRange.next();
      this.categoryRange.first();
      while (this.categoryRange.hasNext()) {
        final StatisticsGroup category = this.categoryRange.next();
        this.groupRange.first();
        while (this.groupRange.hasNext()) {
          final StatisticsGroup group = this.groupRange.next();
          final StatisticsDataRow domainRow = new StatisticsDataRow(series,category);
          // The empty group range is left off the row so two-dimension domains produce rows with
          // no group.
          if (!(this.groupRange instanceof StatisticsEmptyRange)) {
            domainRow.setGroup(group);
          }

          final Map<String,Map<String,StatisticsDataRow>> seriesCache = this.cache.get(series.getHashKey());
          final Map<String,StatisticsDataRow> categoryCache = seriesCache != null ? seriesCache.get(category.getHashKey()) : null;
          final StatisticsDataRow dataRow = categoryCache != null ? categoryCache.get(group.getHashKey()) : null;
          if (dataRow == null) {
            domainRow.setValue(0.0);
            StatisticsDomain.LOGGER.debug("Empty row added to domain: "+domainRow);
          } else {
            domainRow.setValue(dataRow.getValue());
            StatisticsDomain.LOGGER.debug("Value row added to domain: "+domainRow);
          }
          result.add(domainRow);
        }
      }
    }

    return result;
  }

}
