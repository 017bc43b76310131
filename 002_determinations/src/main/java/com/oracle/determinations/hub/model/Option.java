/*
 * Fixed registry of named options, each with an OptionType and a localizable title. Every public
 * constant is built through registerOption, which records it in OPTIONS_BY_NAME under its name.
 * valueOf reads that map back, and toString returns the name, so a name written out can be turned
 * back into the same instance. The constructor is private and equals is not overridden, so each
 * option exists once and can be compared by identity or used as a map key.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.util.Localizer;
import com.oracle.determinations.util.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Tracks the available options for various pieces of information.
 * </p>
 */
public class Option {

	/**
	 * This must be declared above the constants: static fields initialize in textual order, and
	 * registerOption would otherwise find this map still null and fail class initialization.
	 */
	private static final Map<String, Option> OPTIONS_BY_NAME = new HashMap<>();
	/**
	 * Reading back after the put returns the new instance. A repeated name would replace the
	 * earlier entry, so valueOf would then return only the later option.
	 */
	private static final Option registerOption(final OptionType type, final String name, final LocalizableMessage title) {
		OPTIONS_BY_NAME.put(name, new Option(type, name, title));
		return OPTIONS_BY_NAME.get(name);
	}
	/**
	 * Lookup is exact and case-sensitive: "GROUP_BY_DAY" resolves, while "group_by_day" or null
	 * throws IllegalArgumentException.
	 */
	public static final Option valueOf(final String name) { // used for deserialization from string.
		if(!OPTIONS_BY_NAME.containsKey(name)) {
			throw new IllegalArgumentException("Unknown option: " + name);
		}
		return OPTIONS_BY_NAME.get(name);
	}
	
	/**
	 * Each registered name matches its field name, so the serialized form reads the same as the
	 * constant.
	 */
	public static final Option COLOUR_STYLE_TWENTY = registerOption(OptionType.BOOLEAN, "COLOUR_STYLE_TWENTY", new LocalizableMessage("Twenty Colour Style"));
	public static final Option COLOUR_STYLE_BREWER = registerOption(OptionType.BOOLEAN, "COLOUR_STYLE_BREWER", new LocalizableMessage("Brewer Colour Style"));
	public static final Option COLOUR_STYLE_GO_STOP_OTHER = registerOption(OptionType.BOOLEAN, "COLOUR_STYLE_GO_STOP_OTHER", new LocalizableMessage("Go-Stop-Other Colour Style"));
	
	public static final Option SERIES_DEPLOYMENT = registerOption(OptionType.LIST, "SERIES_DEPLOYMENT", new LocalizableMessage("Deployment Name"));
	public static final Option SERIES_DEPLOYMENT_VERSION = registerOption(OptionType.LIST, "SERIES_DEPLOYMENT_VERSION", new LocalizableMessage("Deployment version as series"));
	public static final Option INCLUDE_NON_AGENT_INTERVIEWS = registerOption(OptionType.BOOLEAN, "INCLUDE_NON_AGENT_INTERVIEWS", new LocalizableMessage("Non-agent interviews"));
	public static final Option INCLUDE_AGENT_INTERVIEWS = registerOption(OptionType.BOOLEAN, "INCLUDE_AGENT_INTERVIEWS", new LocalizableMessage("Agent interviews"));
	public static final Option INCLUDE_WEB_SERVICES = registerOption(OptionType.BOOLEAN, "INCLUDE_WEB_SERVICES", new LocalizableMessage("Web services"));
	public static final Option INCLUDE_JAVASCRIPT_SESSIONS = registerOption(OptionType.BOOLEAN, "INCLUDE_JAVASCRIPT_SESSIONS", new LocalizableMessage("JavaScript sessions"));
	
	public static final Option GROUP_BY_YEAR = registerOption(OptionType.BOOLEAN, "GROUP_BY_YEAR", new LocalizableMessage("Year"));
	public static final Option GROUP_BY_MONTH = registerOption(OptionType.BOOLEAN, "GROUP_BY_MONTH", new LocalizableMessage("Month"));
	public static final Option GROUP_BY_DAY = registerOption(OptionType.BOOLEAN, "GROUP_BY_DAY", new LocalizableMessage("Day"));
	public static final Option GROUP_BY_HOUR = registerOption(OptionType.BOOLEAN, "GROUP_BY_HOUR", new LocalizableMessage("Hour"));
	public static final Option GROUP_BY_MINUTE = registerOption(OptionType.BOOLEAN, "GROUP_BY_MINUTE", new LocalizableMessage("Minute"));
	public static final Option GROUP_BY_SECOND = registerOption(OptionType.BOOLEAN, "GROUP_BY_SECOND", new LocalizableMessage("Second"));
	public static final Option GROUP_BY_SCREEN_VISIT = registerOption(OptionType.BOOLEAN, "GROUP_BY_SCREEN_VISIT", new LocalizableMessage("Screens Visited"));
	public static final Option GROUP_BY_SCREEN_NAME = registerOption(OptionType.BOOLEAN, "GROUP_BY_SCREEN_NAME", new LocalizableMessage("Screen Name"));
	
	/**
	 * The argument array fills the {0} placeholder, so the hour options share one message text and
	 * differ only by argument (24, 48, 72).
	 */
	public static final Option LIMIT_TO_LAST_24_HOURS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_24_HOURS", new LocalizableMessage("The last {0} hours", new Object[]{24}));
	public static final Option LIMIT_TO_LAST_48_HOURS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_48_HOURS", new LocalizableMessage("The last {0} hours", new Object[]{48}));
	public static final Option LIMIT_TO_LAST_72_HOURS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_72_HOURS", new LocalizableMessage("The last {0} hours", new Object[]{72}));
	public static final Option LIMIT_TO_LAST_07_DAYS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_07_DAYS", new LocalizableMessage("The last {0} days", new Object[]{7}));
	public static final Option LIMIT_TO_LAST_14_DAYS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_14_DAYS", new LocalizableMessage("The last {0} days", new Object[]{14}));
	public static final Option LIMIT_TO_LAST_30_DAYS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_30_DAYS", new LocalizableMessage("The last {0} days", new Object[]{30}));
	/**
	 * The single-year option uses fixed text with no argument, unlike the other LIMIT_TO options.
	 */
	public static final Option LIMIT_TO_LAST_1_YEARS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_1_YEARS", new LocalizableMessage("The last year"));
	public static final Option LIMIT_TO_LAST_2_YEARS = registerOption(OptionType.BOOLEAN, "LIMIT_TO_LAST_2_YEARS", new LocalizableMessage("The last {0} years", new Object[]{2}));
	
	// JSON keys
	private static final String JSON_KEY_NAME = "name";
	private static final String JSON_KEY_TITLE = "title";

	private final OptionType type;
	private final String name;
	private final LocalizableMessage title;
	
	/**
	 * Private so that instances come only from registerOption and are always present in the
	 * registry.
	 */
	private Option(final OptionType type, final String name, final LocalizableMessage title) {
		
		this.type = type;
		this.name = name;
		this.title = title;
		
	}
	
	public OptionType getType() { return this.type; }
	public String getName() { return this.name; }
	public LocalizableMessage getTitle() { return this.title; }
	
	@Override
	public String toString() {
		// Returns the bare name, which valueOf accepts, so the two round-trip.
		return this.name;
	}
	
	/**
	 * Produces an object with the name and the localized title; the localizer must not be null.
	 */
	public JSONObject toJsonObject(final Localizer localizer) {
		
		final JSONObject result = new JSONObject();
		result.put(JSON_KEY_NAME, this.name);
		result.put(JSON_KEY_TITLE, localizer.localize(this.title));
		return result;
		
	}
	
}
