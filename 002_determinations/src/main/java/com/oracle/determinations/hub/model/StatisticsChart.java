/*
 * Holds one chart definition as plain fields, turns it into a JSON object and back, and works out
 * the time window a relative limit covers. toJsonObject writes only the members that are set:
 * names come from getName(), the series is its own JSON object and range dates are whole days.
 * parseFromJSONString reads the same keys back through valueOf and
 * OptionValue.parseFromJsonObject, so the two methods must agree on key names and on the date
 * pattern. getDateAndTimeRange is static and reads no chart state; callers pass it a limit and the
 * current time. Id, chart number and deployment id never pass through JSON.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The definition of one usage-statistics chart: what data it shows (data type, preset), over which
 * period (a relative limit or an explicit date range), how it is grouped, which series it draws and
 * which kinds of session it includes. It is stored as JSON; the id, chart number and deployment id
 * come from the storage rows and are not part of the stored definition.
 */
public class StatisticsChart implements JsonParseableObject {

    /**
     * Key names of the stored JSON. parseFromJSONString looks only for these keys, so renaming one
     * means definitions stored under the old name lose that member when read.
     */
    private static final String JSON_KEY_PRESET_TYPE = "presetType";
    private static final String JSON_KEY_DATA_TYPE = "dataType";
    private static final String JSON_KEY_LIMIT = "limit";
    private static final String JSON_KEY_GROUP = "group";
    private static final String JSON_KEY_SERIES = "series";
    private static final String JSON_KEY_INCLUSIONS = "inclusions";
    private static final String JSON_KEY_CAPTION = "caption";
    private static final String JSON_KEY_VALUE_FORMAT = "valueFormat";
    private static final String JSON_KEY_RANGE_FROM = "rangeFrom";
    private static final String JSON_KEY_RANGE_TO = "rangeTo";

    /**
     * Explicit range dates are whole days.
     */
    private static final String RANGE_DATE_PATTERN = "yyyy-MM-dd";

    private Integer id;
    private Integer chartNumber;
    private Integer deploymentId;
    private StatisticsPresetType presetType;
    private StatisticsDataType dataType;
    /**
     * Compared by reference against the LIMIT_TO_ constants in getDateAndTimeRange, where null
     * stands for the 30-day window.
     */
    private Option limit;
    private Option group;
    /**
     * Stays null until set. getSeries refuses to return null, while toJsonObject just leaves the
     * key out.
     */
    private OptionValue series;
    /**
     * LinkedHashSet keeps the order in which inclusions were added and drops a repeat, so adding
     * the same option twice stores it once.
     */
    private final Set<Option> inclusions = new LinkedHashSet<Option>();
    private String caption;
    /**
     * Holds only an explicitly chosen format. The data type's default is applied on read by
     * getValueFormat and is never written to JSON.
     */
    private String valueFormat;
    /**
     * Explicit range bounds; only the day survives a round trip through JSON, because the pattern
     * has no time fields.
     */
    private Date rangeFrom;
    private Date rangeTo;

    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public Integer getChartNumber() {
        return chartNumber;
    }

    public void setChartNumber(final Integer chartNumber) {
        this.chartNumber = chartNumber;
    }

    /**
     * Null for an overview chart, which is not tied to one deployment.
     */
    public Integer getDeploymentId() {
        return deploymentId;
    }

    public void setDeploymentId(final Integer deploymentId) {
        this.deploymentId = deploymentId;
    }

    public StatisticsPresetType getPresetType() {
        return presetType;
    }

    public void setPresetType(final StatisticsPresetType presetType) {
        this.presetType = presetType;
    }

    public StatisticsDataType getDataType() {
        return dataType;
    }

    public void setDataType(final StatisticsDataType dataType) {
        this.dataType = dataType;
    }

    public Option getLimit() {
        return limit;
    }

    public void setLimit(final Option limit) {
        this.limit = limit;
    }

    public Option getGroup() {
        return group;
    }

    public void setGroup(final Option group) {
        this.group = group;
    }

    /**
     * The series the chart draws; a chart cannot be built without one.
     *
     * @throws HubRuntimeException when no series has been chosen
     */
    public OptionValue getSeries() throws HubRuntimeException {
        if (series == null) {
            throw new HubRuntimeException("No series has been chosen for the statistics chart");
        }
        return series;
    }

    public void setSeries(final OptionValue series) {
        this.series = series;
    }

    /**
     * A read-only view in the order the inclusions were added.
     */
    public Set<Option> getInclusions() {
        return Collections.unmodifiableSet(inclusions);
    }

    public void addInclusion(final Option inclusion) {
        inclusions.add(inclusion);
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(final String caption) {
        this.caption = caption;
    }

    /**
     * The chosen value format, else that of the data type, else null.
     */
    public String getValueFormat() {
        if (valueFormat == null && dataType != null) {
            return dataType.getValueFormat();
        }
        return valueFormat;
    }

    public void setValueFormat(final String valueFormat) {
        this.valueFormat = valueFormat;
    }

    public Date getRangeFrom() {
        return rangeFrom;
    }

    public void setRangeFrom(final Date rangeFrom) {
        this.rangeFrom = rangeFrom;
    }

    public Date getRangeTo() {
        return rangeTo;
    }

    public void setRangeTo(final Date rangeTo) {
        this.rangeTo = rangeTo;
    }

    /**
     * Works out the period a relative limit stands for, ending at now: {from, now}. A null limit
     * counts as the last 30 days, the limit the presets use.
     *
     * @throws IllegalArgumentException for an option that is not a limit
     */
    public static Date[] getDateAndTimeRange(final Option limit, final Date now) {
        // Uses the default time zone and locale. Day and year steps move the local calendar date
        // and keep the time of day, so with now at noon a 7-day limit gives a from of noon seven
        // days earlier.
        final Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Limits are matched by reference. The first branch also takes null, so a chart with no
        // limit gets the 30-day window.
        if (limit == null || limit == Option.LIMIT_TO_LAST_30_DAYS) {
            cal.add(Calendar.DAY_OF_MONTH, -30);
        } else if (limit == Option.LIMIT_TO_LAST_24_HOURS) {
            cal.add(Calendar.HOUR_OF_DAY, -24);
        } else if (limit == Option.LIMIT_TO_LAST_48_HOURS) {
            cal.add(Calendar.HOUR_OF_DAY, -48);
        } else if (limit == Option.LIMIT_TO_LAST_72_HOURS) {
            cal.add(Calendar.HOUR_OF_DAY, -72);
        } else if (limit == Option.LIMIT_TO_LAST_07_DAYS) {
            cal.add(Calendar.DAY_OF_MONTH, -7);
        } else if (limit == Option.LIMIT_TO_LAST_14_DAYS) {
            cal.add(Calendar.DAY_OF_MONTH, -14);
        } else if (limit == Option.LIMIT_TO_LAST_1_YEARS) {
            cal.add(Calendar.YEAR, -1);
        } else if (limit == Option.LIMIT_TO_LAST_2_YEARS) {
            cal.add(Calendar.YEAR, -2);
        } else {
            // Every option not listed above ends here, so a new limit constant needs its own
            // branch.
            throw new IllegalArgumentException("Unsupported limit option: " + limit);
        }
        // From comes first. The second element is the same Date object that was passed in, not a
        // copy.
        return new Date[] { cal.getTime(), now };
    }

    /**
     * The stored definition. Unset members are left out.
     */
    @Override
    public JSONObject toJsonObject() {
        final JSONObject result = new JSONObject();
        if (presetType != null) {
            // Members stored by getName() are read back with valueOf, so the round trip works only
            // when getName gives the name valueOf accepts.
            result.put(JSON_KEY_PRESET_TYPE, presetType.getName());
        }
        if (dataType != null) {
            result.put(JSON_KEY_DATA_TYPE, dataType.getName());
        }
        if (limit != null) {
            result.put(JSON_KEY_LIMIT, limit.getName());
        }
        if (group != null) {
            result.put(JSON_KEY_GROUP, group.getName());
        }
        if (series != null) {
            result.put(JSON_KEY_SERIES, series.toJsonObject());
        }
        // Inclusions are always written, in insertion order, as an empty array when there are
        // none.
        final JSONArray array = new JSONArray();
        for (final Option inclusion : inclusions) {
            array.put(inclusion.getName());
        }
        result.put(JSON_KEY_INCLUSIONS, array);
        if (caption != null) {
            result.put(JSON_KEY_CAPTION, caption);
        }
        if (valueFormat != null) {
            result.put(JSON_KEY_VALUE_FORMAT, valueFormat);
        }
        if (rangeFrom != null) {
            // A fresh SimpleDateFormat is made on each call because an instance keeps mutable
            // state and cannot be shared across threads. Formatting uses the default time zone and
            // drops the time of day.
            result.put(JSON_KEY_RANGE_FROM, new SimpleDateFormat(RANGE_DATE_PATTERN).format(rangeFrom));
        }
        if (rangeTo != null) {
            result.put(JSON_KEY_RANGE_TO, new SimpleDateFormat(RANGE_DATE_PATTERN).format(rangeTo));
        }
        return result;
    }

    /**
     * Reads a definition written by {@link #toJsonObject()}. Unknown preset, data type or option
     * names throw IllegalArgumentException.
     */
    public static StatisticsChart parseFromJSONString(final String json) {
        // Only the keys that are present are applied. A missing key leaves its member null, or the
        // inclusions empty, which mirrors the way toJsonObject leaves out unset members.
        final JSONObject source = new JSONObject(json);
        final StatisticsChart chart = new StatisticsChart();
        if (source.has(JSON_KEY_PRESET_TYPE)) {
            chart.setPresetType(StatisticsPresetType.valueOf(source.getString(JSON_KEY_PRESET_TYPE)));
        }
        if (source.has(JSON_KEY_DATA_TYPE)) {
            chart.setDataType(StatisticsDataType.valueOf(source.getString(JSON_KEY_DATA_TYPE)));
        }
        if (source.has(JSON_KEY_LIMIT)) {
            chart.setLimit(Option.valueOf(source.getString(JSON_KEY_LIMIT)));
        }
        if (source.has(JSON_KEY_GROUP)) {
            chart.setGroup(Option.valueOf(source.getString(JSON_KEY_GROUP)));
        }
        if (source.has(JSON_KEY_SERIES)) {
            // The series is rebuilt by OptionValue.parseFromJsonObject, the counterpart of the
            // series' own toJsonObject used when writing.
            chart.setSeries(OptionValue.parseFromJsonObject(source.getJSONObject(JSON_KEY_SERIES)));
        }
        if (source.has(JSON_KEY_INCLUSIONS)) {
            final JSONArray array = source.getJSONArray(JSON_KEY_INCLUSIONS);
            for (int i = 0; i < array.length(); i++) {
                // A name repeated in the array is stored once, because the set drops duplicates.
                chart.addInclusion(Option.valueOf(array.getString(i)));
            }
        }
        if (source.has(JSON_KEY_CAPTION)) {
            chart.setCaption(source.getString(JSON_KEY_CAPTION));
        }
        if (source.has(JSON_KEY_VALUE_FORMAT)) {
            chart.setValueFormat(source.getString(JSON_KEY_VALUE_FORMAT));
        }
        // Both range dates go through parseRangeDate, which returns null when the key is absent.
        chart.setRangeFrom(parseRangeDate(source, JSON_KEY_RANGE_FROM));
        chart.setRangeTo(parseRangeDate(source, JSON_KEY_RANGE_TO));
        return chart;
    }

    /**
     * Parses a range date in the default time zone, giving local midnight of that day. Text that
     * cannot be parsed becomes an IllegalArgumentException naming the key.
     */
    private static Date parseRangeDate(final JSONObject source, final String key) {
        if (!source.has(key)) {
            return null;
        }
        final String value = source.getString(key);
        try {
            return new SimpleDateFormat(RANGE_DATE_PATTERN).parse(value);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid chart range date '" + value + "' for " + key, e);
        }
    }

    @Override
    public String toString() {
        // Embeds the JSON definition. toJsonObject reads the series field directly rather than
        // calling getSeries, so this does not throw when no series is set.
        return "StatisticsChart { id = " + id + ", chartNumber = " + chartNumber + ", deploymentId = " + deploymentId
                + ", definition = " + toJsonObject() + " }";
    }
}
