/*
 * Holds one immutable row of aggregated session statistics: a series id, category and group keys,
 * and a count, average and percentage. Every value is boxed or an Object, so any of them may be
 * null, and the category and group can be of any type.
 */
package com.oracle.determinations.hub.model;

public class SessionStatisticsAggregate {

    private final Integer seriesId;

    private final Object category;

    private final Object group;

    private final Long count;

    private final Double average;

    private final Double percentage;


    public SessionStatisticsAggregate(final Integer seriesId,
                                      final Object category,
                                      final Object group,
                                      final Long count,
                                      final Double average,
                                      final Double percentage) {
        this.seriesId = seriesId;
        this.category = category;
        this.group = group;
        this.count = count;
        this.average = average;
        this.percentage = percentage;
    }

    public Integer getSeriesId() {
        return this.seriesId;
    }

    public Object getCategory() {
        return this.category;
    }

    public Object getGroup() {
        return this.group;
    }

    public Long getCount() {
        return this.count;
    }

    public Double getAverage() {
        return this.average;
    }

    public Double getPercentage() {
        return this.percentage;
    }

    /**
     * Writes the numbers before the category and group, and null values print as "null". Example
     * output: seriesId:1, count:null, average:2.5, percentage:null, category:A, group:null.
     */
    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("seriesId:").append(this.seriesId);
        b.append(", count:").append(this.count);
        b.append(", average:").append(this.average);
        b.append(", percentage:").append(this.percentage);
        b.append(", category:").append(this.category);
        b.append(", group:").append(this.group);
        return b.toString();
    }
}
