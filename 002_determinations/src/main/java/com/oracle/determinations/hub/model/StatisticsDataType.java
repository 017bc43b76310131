/*
 * Defines a fixed registry of statistics types, each with a title, colour style, number format,
 * default chart type and lists of allowed chart types and series, group, limit and inclusion
 * options. Each public constant is created through registerStatisticsType, which stores it in a
 * name-keyed map, and the static block then fills its option lists. Declaration order therefore
 * matters: the map and the title constants must be initialized before the constants that use them.
 * Callers look types up by name with valueOf or by series option with getAllTypesForSeriesOption.
 * toJsonObject turns one type into a localized JSON description, hiding the JavaScript inclusion
 * option unless the hub feature set enables it.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.Localizer;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsDataType
{
	/**
	 * Shared registry filled during class initialization. It must stay declared above the type
	 * constants, because a static field initialized further down would still be null when
	 * registerStatisticsType runs. HashMap iteration order is not declaration order.
	 */
	private static final Map<String, StatisticsDataType> TYPES_BY_NAME = new HashMap<>();
	
	/**
	 * Count values carry no decimal places, while VALUE_FORMAT_PERCENT keeps one. The chosen
	 * format is exposed only through getValueFormat and is not written by toJsonObject.
	 */
	private static final String VALUE_FORMAT_COUNT = "#,##0";
	private static final String VALUE_FORMAT_PERCENT = "#,##0.0";
	
	/**
	 * Creates a type, records it under its name and returns the stored instance. A second
	 * registration with the same name would replace the map entry, so valueOf would then return
	 * only the later instance while the earlier constant stayed in its field.
	 */
	private static final StatisticsDataType registerStatisticsType(String name, LocalizableMessage title, Option colourStyle, String valueFormat, ChartType defaultChartType)
	{
		TYPES_BY_NAME.put(name, new StatisticsDataType(name, title, colourStyle, valueFormat, defaultChartType));
		return TYPES_BY_NAME.get(name);
	}
	
	/**
	 * Looks a type up by its registered name; for example, "INTERVIEWS_BY_LENGTH" returns
	 * INTERVIEWS_BY_LENGTH. Any unregistered name, including null since no null key is ever
	 * stored, fails with IllegalArgumentException rather than returning null.
	 */
	public static final StatisticsDataType valueOf(String name)
	{
		if (!TYPES_BY_NAME.containsKey(name))
		{
			throw new IllegalArgumentException("Unknown statistics type: " + name);
		}
		return TYPES_BY_NAME.get(name);
	}

	/**
	 * Scans every registered type and keeps those whose series list holds the option, returning a
	 * new list in map iteration order that is empty when nothing matches. With the lists set
	 * below, SERIES_DEPLOYMENT matches the four types other than the two screen types, and
	 * SERIES_DEPLOYMENT_VERSION matches all six.
	 */
	public static final List<StatisticsDataType> getAllTypesForSeriesOption(Option seriesOption)
	{
		List<StatisticsDataType> result = new ArrayList<>();
		for (StatisticsDataType statisticsType: TYPES_BY_NAME.values())
		{
			if (statisticsType.seriesOptions.contains(seriesOption))
			{
				result.add(statisticsType);
			}
		}
		return result;
	}

	/**
	 * Titles are declared before the type constants that pass them in. Static fields initialize in
	 * textual order, so moving these below would register types with null titles.
	 */
	private static final LocalizableMessage SESSIONS_BY_DATE_TITLE = new LocalizableMessage("Sessions by Date");
	private static final LocalizableMessage AGENTS_BY_DATE_TITLE = new LocalizableMessage("Agents by Date");
	private static final LocalizableMessage INTERVIEWS_BY_DURATION_TITLE = new LocalizableMessage("Interviews by Duration");
	private static final LocalizableMessage INTERVIEWS_BY_LENGTH_TITLE = new LocalizableMessage("Interviews by Length");
	private static final LocalizableMessage INTERVIEWS_BY_SCREEN_STATE_TITLE = new LocalizableMessage("Interview Screens by Type of Visit");
	private static final LocalizableMessage INTERVIEWS_BY_SCREEN_DURATION_TITLE = new LocalizableMessage("Interview Screens by Time Spent");
	
	// Sessions by Date
	private static final String DEPLOYMENT_SESSIONS_BY_DATE_NAME = "DEPLOYMENT_SESSIONS_BY_DATE";
	/**
	 * Session counts by date default to a line chart. The static block below adds this type's
	 * allowed chart types and options after registration.
	 */
	public static final StatisticsDataType DEPLOYMENT_SESSIONS_BY_DATE = registerStatisticsType(DEPLOYMENT_SESSIONS_BY_DATE_NAME, SESSIONS_BY_DATE_TITLE, Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);

	// Agents by Date
	private static final String DEPLOYMENT_AGENTS_BY_DATE_NAME = "DEPLOYMENT_AGENTS_BY_DATE";
	public static final StatisticsDataType DEPLOYMENT_AGENTS_BY_DATE = registerStatisticsType(DEPLOYMENT_AGENTS_BY_DATE_NAME, AGENTS_BY_DATE_TITLE, Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);

	// Interviews by Duration
	private static final String INTERVIEWS_BY_DURATION_NAME = "INTERVIEWS_BY_DURATION";
	public static final StatisticsDataType INTERVIEWS_BY_DURATION = registerStatisticsType(INTERVIEWS_BY_DURATION_NAME, INTERVIEWS_BY_DURATION_TITLE, Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_COUNT, ChartType.LINE);

	// Interviews by Screen Visit Count
	private static final String INTERVIEWS_BY_LENGTH_NAME = "INTERVIEWS_BY_LENGTH";
	/**
	 * Screen visit count uses the one-decimal percent format, unlike the count-based types above
	 * it.
	 */
	public static final StatisticsDataType INTERVIEWS_BY_LENGTH = registerStatisticsType(INTERVIEWS_BY_LENGTH_NAME, INTERVIEWS_BY_LENGTH_TITLE, Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_PERCENT, ChartType.LINE);

	// Interviews by Screen Visit Type
	private static final String INTERVIEWS_BY_SCREEN_STATE_NAME = "INTERVIEWS_BY_SCREEN_STATE";
	/**
	 * Screen state is the one type using the go/stop/other colour style. Like the screen duration
	 * type, it defaults to a stacked bar and offers only the deployment version series.
	 */
	public static final StatisticsDataType INTERVIEWS_BY_SCREEN_STATE = registerStatisticsType(INTERVIEWS_BY_SCREEN_STATE_NAME, INTERVIEWS_BY_SCREEN_STATE_TITLE, Option.COLOUR_STYLE_GO_STOP_OTHER, VALUE_FORMAT_PERCENT, ChartType.STACKED_BAR);

	// Interviews by Screen Duration
	private static final String INTERVIEWS_BY_SCREEN_DURATION_NAME = "INTERVIEWS_BY_SCREEN_DURATION";
	public static final StatisticsDataType INTERVIEWS_BY_SCREEN_DURATION = registerStatisticsType(INTERVIEWS_BY_SCREEN_DURATION_NAME, INTERVIEWS_BY_SCREEN_DURATION_TITLE, Option.COLOUR_STYLE_TWENTY, VALUE_FORMAT_PERCENT, ChartType.STACKED_BAR);
	
	/**
	 * Runs after all six constants above exist and fills their option lists through the private
	 * setters. Each default chart type given at registration also appears in that type's chart
	 * list.
	 */
	static
	{
		DEPLOYMENT_SESSIONS_BY_DATE.setChartTypes(new ChartType[] { ChartType.LINE, ChartType.COLUMN, ChartType.TABLE });
		DEPLOYMENT_SESSIONS_BY_DATE.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION });
		DEPLOYMENT_SESSIONS_BY_DATE.setGroupOptions(new Option[] { Option.GROUP_BY_HOUR, Option.GROUP_BY_DAY, Option.GROUP_BY_MONTH });
		// All six types share the same eight limit options, from the last 24 hours up to the last
		// 2 years.
		DEPLOYMENT_SESSIONS_BY_DATE.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		// Sessions by date is the only type offering INCLUDE_JAVASCRIPT_SESSIONS.
		DEPLOYMENT_SESSIONS_BY_DATE.setInclusionOptions(new Option[]{Option.INCLUDE_AGENT_INTERVIEWS, Option.INCLUDE_NON_AGENT_INTERVIEWS, Option.INCLUDE_WEB_SERVICES, Option.INCLUDE_JAVASCRIPT_SESSIONS});

		DEPLOYMENT_AGENTS_BY_DATE.setChartTypes(new ChartType[] { ChartType.LINE, ChartType.COLUMN, ChartType.TABLE });
		DEPLOYMENT_AGENTS_BY_DATE.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION });
		DEPLOYMENT_AGENTS_BY_DATE.setGroupOptions(new Option[] { Option.GROUP_BY_HOUR, Option.GROUP_BY_DAY, Option.GROUP_BY_MONTH });
		DEPLOYMENT_AGENTS_BY_DATE.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		// Agents by date has no inclusion options, so its JSON carries an empty inclusionOptions
		// array.
		DEPLOYMENT_AGENTS_BY_DATE.setInclusionOptions(new Option[] { });
		
		INTERVIEWS_BY_DURATION.setChartTypes(new ChartType[] { ChartType.LINE, ChartType.COLUMN, ChartType.TABLE });
		INTERVIEWS_BY_DURATION.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION });
		// Duration and length each allow a single grouping, by minute and by screen visit
		// respectively, instead of the hour, day and month choices.
		INTERVIEWS_BY_DURATION.setGroupOptions(new Option[] { Option.GROUP_BY_MINUTE });
		INTERVIEWS_BY_DURATION.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		INTERVIEWS_BY_DURATION.setInclusionOptions(new Option[] { Option.INCLUDE_AGENT_INTERVIEWS, Option.INCLUDE_NON_AGENT_INTERVIEWS });

		INTERVIEWS_BY_LENGTH.setChartTypes(new ChartType[] { ChartType.LINE, ChartType.COLUMN, ChartType.TABLE });
		INTERVIEWS_BY_LENGTH.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT, Option.SERIES_DEPLOYMENT_VERSION });
		INTERVIEWS_BY_LENGTH.setGroupOptions(new Option[] { Option.GROUP_BY_SCREEN_VISIT });
		INTERVIEWS_BY_LENGTH.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		INTERVIEWS_BY_LENGTH.setInclusionOptions(new Option[] { Option.INCLUDE_AGENT_INTERVIEWS, Option.INCLUDE_NON_AGENT_INTERVIEWS });

		INTERVIEWS_BY_SCREEN_STATE.setChartTypes(new ChartType[] { ChartType.STACKED_BAR, ChartType.TABLE });
		INTERVIEWS_BY_SCREEN_STATE.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT_VERSION });
		INTERVIEWS_BY_SCREEN_STATE.setGroupOptions(new Option[] { Option.GROUP_BY_SCREEN_NAME });
		INTERVIEWS_BY_SCREEN_STATE.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		INTERVIEWS_BY_SCREEN_STATE.setInclusionOptions(new Option[] { Option.INCLUDE_AGENT_INTERVIEWS, Option.INCLUDE_NON_AGENT_INTERVIEWS });

		INTERVIEWS_BY_SCREEN_DURATION.setChartTypes(new ChartType[] { ChartType.STACKED_BAR, ChartType.TABLE });
		INTERVIEWS_BY_SCREEN_DURATION.setSeriesOptions(new Option[] { Option.SERIES_DEPLOYMENT_VERSION });
		INTERVIEWS_BY_SCREEN_DURATION.setGroupOptions(new Option[] { Option.GROUP_BY_SCREEN_NAME });
		INTERVIEWS_BY_SCREEN_DURATION.setLimitOptions(new Option[] { Option.LIMIT_TO_LAST_24_HOURS, Option.LIMIT_TO_LAST_48_HOURS, Option.LIMIT_TO_LAST_72_HOURS, Option.LIMIT_TO_LAST_07_DAYS, Option.LIMIT_TO_LAST_14_DAYS, Option.LIMIT_TO_LAST_30_DAYS, Option.LIMIT_TO_LAST_1_YEARS, Option.LIMIT_TO_LAST_2_YEARS });
		INTERVIEWS_BY_SCREEN_DURATION.setInclusionOptions(new Option[] { Option.INCLUDE_AGENT_INTERVIEWS, Option.INCLUDE_NON_AGENT_INTERVIEWS });
	}	
	
	/**
	 * Keys for the object built by toJsonObject. valueFormat has no key and is not serialized.
	 */
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_COLOUR_STYLE = "colourStyle";
	private static final String JSON_KEY_DEFAULT_CHART_TYPE = "defaultChartType";
	private static final String JSON_KEY_CHART_TYPES = "chartTypes";
	private static final String JSON_KEY_SERIES_OPTIONS = "seriesOptions";
	private static final String JSON_KEY_GROUP_OPTIONS = "groupOptions";
	private static final String JSON_KEY_LIMIT_OPTIONS = "limitOptions";
	private static final String JSON_KEY_INCLUSION_OPTIONS = "inclusionOptions";
	
	private final String name;
	private final LocalizableMessage title;
	private final Option colourStyle;
	private final String valueFormat;
	private final ChartType defaultChartType;
	/**
	 * The five lists start empty and are filled only by the private setters in the static block.
	 * No getter returns them, so code outside this class cannot change them.
	 */
	private final List<ChartType> chartTypes = new ArrayList<>();
	private final List<Option> seriesOptions = new ArrayList<>();
	private final List<Option> groupOptions = new ArrayList<>();
	private final List<Option> limitOptions = new ArrayList<>();
	private final List<Option> inclusionOptions = new ArrayList<>();
	
	private StatisticsDataType(String name, LocalizableMessage title, Option colourStyle, String valueFormat, ChartType defaultChartType)
	{
		this.name = name;
		this.title = title;
		this.colourStyle = colourStyle;
		this.valueFormat = valueFormat;
		this.defaultChartType = defaultChartType;
	}
	
	public String getName()
	{
		return name;
	}
	
	public LocalizableMessage getTitle()
	{
		return title;
	}
	
	public String getValueFormat()
	{
		return valueFormat;
	}
	
	public ChartType getDefaultChartType()
	{
		return defaultChartType;
	}
	
	/**
	 * Replaces the list contents rather than appending, so calling it again for the same type
	 * leaves only the new values, in array order. The other four setters below follow the same
	 * clear-then-add pattern.
	 */
	private void setChartTypes(ChartType[] chartTypes)
	{
		this.chartTypes.clear();
		this.chartTypes.addAll(Arrays.asList(chartTypes));
	}
	
	private void setSeriesOptions(Option[] seriesOptions)
	{
		this.seriesOptions.clear();
		this.seriesOptions.addAll(Arrays.asList(seriesOptions));
	}
	
	private void setGroupOptions(Option[] groupOptions)
	{
		this.groupOptions.clear();
		this.groupOptions.addAll(Arrays.asList(groupOptions));
	}
	
	private void setLimitOptions(Option[] limitOptions)
	{
		this.limitOptions.clear();
		this.limitOptions.addAll(Arrays.asList(limitOptions));
	}
	
	private void setInclusionOptions(Option[] inclusionOptions)
	{
		this.inclusionOptions.clear();
		this.inclusionOptions.addAll(Arrays.asList(inclusionOptions));
	}
	
	/**
	 * Builds the description from the name, localized title, colour style and default chart type,
	 * then adds one array per option list. Each entry is serialized through the localizer in list
	 * order, and each array is obtained from JSONUtil.addNewArray under its key before being
	 * filled.
	 */
	public JSONObject toJsonObject(Localizer localizer, HubFeatureSet hubFeatures)
	{
		final JSONObject result = new JSONObject();
		result.put(JSON_KEY_NAME, name);
		result.put(JSON_KEY_TITLE, localizer.localize(title));
		result.put(JSON_KEY_COLOUR_STYLE, colourStyle.toJsonObject(localizer));
		result.put(JSON_KEY_DEFAULT_CHART_TYPE, defaultChartType.toJsonObject(localizer));
		final JSONArray chartTypes = JSONUtil.addNewArray(result, JSON_KEY_CHART_TYPES);
		for (ChartType chartType: this.chartTypes)
		{
			chartTypes.put(chartType.toJsonObject(localizer));
		}
		final JSONArray seriesOptions = JSONUtil.addNewArray(result, JSON_KEY_SERIES_OPTIONS);
		for (Option option: this.seriesOptions)
		{
			seriesOptions.put(option.toJsonObject(localizer));
		}
		final JSONArray groupOptions = JSONUtil.addNewArray(result, JSON_KEY_GROUP_OPTIONS);
		for (Option option: this.groupOptions)
		{
			groupOptions.put(option.toJsonObject(localizer));
		}
		final JSONArray limitOptions = JSONUtil.addNewArray(result, JSON_KEY_LIMIT_OPTIONS);
		for (Option option: this.limitOptions)
		{
			limitOptions.put(option.toJsonObject(localizer));
		}
		// Only add the inclusion option for JavaScript if the Hub feature is enabled
		final JSONArray filterOptions = JSONUtil.addNewArray(result, JSON_KEY_INCLUSION_OPTIONS);
		for (Option option: this.inclusionOptions)
		{
			// The && stops before hubFeatures is read for any other option, so for the five types
			// without the JavaScript option it is never consulted. For sessions by date with the
			// feature off, four inclusion options go in and three are written.
			if (option == Option.INCLUDE_JAVASCRIPT_SESSIONS && !hubFeatures.isEnabledJavaScriptSessions())
				continue;
			filterOptions.put(option.toJsonObject(localizer));
		}
		return result;
	}
}
