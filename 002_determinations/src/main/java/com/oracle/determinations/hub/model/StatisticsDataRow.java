/*
 * Holds one data point of a statistics chart: a series and a category fixed at construction, plus
 * an optional group and a numeric value that can be set later. It renders itself as JSON made of
 * the nested group objects, and as a bracketed text form.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

public class StatisticsDataRow implements JsonParseableObject {

  private static final String
      JSON_KEY_SERIES = "series",
      JSON_KEY_CATEGORY = "category",
      JSON_KEY_GROUP = "group",
      JSON_KEY_VALUE = "value";


  private final StatisticsGroup series, category;
  /**
   * Mutable, unlike series and category; null means the row has no group, which hasGroup reports.
   */
  private       StatisticsGroup group;
  private       double                value;


  /**
   * With this constructor the value stays at 0.0 until setValue is called.
   */
  public StatisticsDataRow(StatisticsGroup series,
                           StatisticsGroup category) {
    this.series   = series;
    this.category = category;
  }

  public StatisticsDataRow(StatisticsGroup series,
                           StatisticsGroup category,
                           double                value) {
    this(series, category);
    this.value = value;
  }


  public StatisticsGroup getSeries() {
    return series;
  }

  public StatisticsGroup getCategory() {
    return category;
  }

  public void setGroup(StatisticsGroup group) {
    this.group = group;
  }

  public boolean hasGroup() {
    return group != null;
  }

  public StatisticsGroup getGroup() {
    return group;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public double getValue() {
    return value;
  }


  /**
   * series and category are dereferenced without a check, so both must be non-null here. A missing
   * group is written as an explicit null.
   */
  @Override
  public JSONObject toJsonObject() {
    JSONObject obj = new JSONObject();

    obj.put(JSON_KEY_SERIES,   series.toJsonObject());
    obj.put(JSON_KEY_CATEGORY, category.toJsonObject());
    obj.put(JSON_KEY_GROUP,    (group != null) ? group.toJsonObject() : null);
    obj.put(JSON_KEY_VALUE,    value);

    return obj;
  }


  /**
   * Gives for example series=[x], category=[y], group=[null], value=1.5, using each group's own
   * toString.
   */
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();

    b.append(JSON_KEY_SERIES).append("=[")  .append(series);
    b.append("], ").append(JSON_KEY_CATEGORY).append("=[").append(category);
    b.append("], ").append(JSON_KEY_GROUP)   .append("=[").append(group);
    b.append("], ").append(JSON_KEY_VALUE)   .append('=') .append(value);

    return b.toString();
  }

}
