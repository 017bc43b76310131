/*
 * Assembles the JSON configuration objects for a web interview from the rulebase, the application
 * settings and the current session. Every method is static and independent, so they share no state
 * and may be called in any order. Several of them look for a rulebase-specific resource first and
 * fall back to an application default when there is none.
 */
package com.oracle.determinations.interview.web.v2_0.json;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeEnumeration;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EnumValue;
import com.oracle.determinations.engine.FormatterConfiguration;
import com.oracle.determinations.engine.ModelItem;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.util.Map;

public final class JSONConfigWriter
{

	/**
	 * Looks up a per-locale file in the rulebase, e.g. locale "en-US" gives "messages.en-US.json".
	 * The application's default message JSON is used when there is no rulebase, the locale is null
	 * or that file is absent.
	 */
	public static JSONObject getMessageProps(final ResourceManager manager, final String locale)
	{
		JSONObject json = null;
		if (manager.getRulebase() != null && locale != null) {
			json = manager.getRulebase().getJsonConfig("messages." + locale + ".json");
		}
		return (json != null) ? json : manager.getAppResourceLoader().getDefaultMessageJSON();
	}

	/**
	 * Passes a null locale, so the overload works out the locale from the session or the
	 * application default.
	 */
	public static JSONObject getInterviewProps(final ApplicationContext applicationContext, final SessionContext context, final InterviewRulebase rb)
	{
		return getInterviewProps(applicationContext, context, rb, null);
	}

	public static JSONObject getInterviewProps(final ApplicationContext applicationContext, final SessionContext context, final InterviewRulebase rb,
			String locale)
	{
		// Starts from an object built from the rulebase's appearance.json when one exists,
		// otherwise from an empty object; the keys below are put on top of it.
		JSONObject appearanceJSON = (rb != null) ? rb.getJsonConfig("appearance.json") : null;
		final JSONObject json = (appearanceJSON != null) ? new JSONObject(appearanceJSON, null) : new JSONObject();
		if (rb != null) {
			json.put("rulebase", rb.getName());
			json.put("opmVersion", rb.getPolicyModelingVersion());
			for (final String loc : rb.getLocales()) {
				// append gathers one entry per rulebase locale into a list under supportedLocales.
				json.append("supportedLocales", loc);
			}
		}
		// Locale precedence: the explicit argument first, then the active session's locale, then
		// the application default.
		if (locale == null) {
			if (context != null && context.hasActiveSession()) {
				locale = context.getInterviewSession().getLocale();
			}
			else {
				locale = applicationContext.getDefaultLocale();
			}
		}
		json.put("locale", locale);

		json.put("debugMode", applicationContext.isEnableDebugger()).put("attachmentFileSizeLimit", applicationContext.getConfiguration().getAttachmentMaxMBSingle()).put("attachmentsTotalSizeLimit", applicationContext.getConfiguration().getAttachmentMaxMBTotal());

		// resourcesBasePath needs the rulebase name, so it is only set when rb is present.
		if (context != null) {
			json.put("contextPath", context.getVirtualContextPath())
				.put("staticResourceBasePath", URIUtils.generateStaticResourceBaseUri(context));
			if (rb != null) {
				json.put("resourcesBasePath", URIUtils.generateResourceBaseUri(context.getVirtualContextPath(), rb.getName(), locale));
			}
		}

		// The session timeout (in minutes) is only reported when the timeout warning is
		// active, the debugger is off and a positive timeout is configured; otherwise 0
		final double timeout;
		// getInterviewTimeout is divided by 60 to give minutes, e.g. 1800 becomes 30.0; a
		// non-positive value leaves the timeout at 0.
		if (!applicationContext.isEnableDebugger() && applicationContext.isTimeoutWarningActive() && context != null && context.getInterviewTimeout() > 0) {
			timeout = context.getInterviewTimeout() / 60.0;
		}
		else {
			timeout = 0.0;
		}
		// If the timeout is 10 minutes or less, set warning time equal to timeout / 2 (ex. 10 minute timeout has a 5 minute warning, 4 minute timeout 
		// has a 2 minute warning).  Otherwise, set the warning time to 5 minutes before the timeout.
		final double warningTime;
		// Worked case beyond the examples above: a 30-minute timeout warns at 25. When the timeout
		// is 0.0 the warning is also 0.0, which keeps both values consistent when the warning is
		// off.
		if (timeout <= 10) {
			warningTime = timeout / 2.0;
		}
		else {
			warningTime = timeout - 5.0;
		}
		json.put("sessionExpireTime", timeout).put("sessionExpireWarning", warningTime);

		return json;
	}

	/**
	 * Emits one object per enumeration available for the locale, each holding its name, data type,
	 * optional child enumeration name and a "values" list. Each value is converted with the
	 * enumeration's value type and the rulebase's time zone, so date-like values match the rest of
	 * the session data.
	 */
	public static JSONArray writeEnumerations(final SessionContext context, final Rulebase rulebase, final String locale)
	{
		final JSONArray jEnums = new JSONArray();
		final Map<String, AttributeEnumeration> enumsForLocale = rulebase.getEnumerations(locale);
		for (final AttributeEnumeration attrEnum : enumsForLocale.values()) {
			final JSONObject jEnum = new JSONObject().put("name", attrEnum.getName()).put("dataType", AttributeType.toString(attrEnum.getValueType()));
			if (attrEnum.getChildEnumeration() != null) {
				jEnum.put("childName", attrEnum.getChildEnumeration().getName());
			}
			for (final EnumValue val : attrEnum.getValues()) {
				final JSONObject jEv = new JSONObject()
						.put("value", JSONSessionData.attrValToJSON(val.getValue(), attrEnum.getValueType(), rulebase.getTimeZone()))
						.put("rawDescription", val.getDisplayName())
						.put("nodeDepth", val.getNodeDepth());
				// An explicit URL takes precedence over a file; a file is resolved as a resource
				// under "images/", e.g. "tick.png" becomes the resource URI for "images/tick.png".
				// The unchecked image below follows the same rule.
				if (val.getCheckedUrl() != null || val.getCheckedFile() != null) {
					final String imgUrl = (val.getCheckedUrl() != null) ? val.getCheckedUrl() : URIUtils.generateResourceUri(context, "images/" + val.getCheckedFile());
					jEv.put("checkedSource", imgUrl);
				}
				if (val.getUncheckedUrl() != null || val.getUncheckedFile() != null) {
					final String imgUrl = (val.getUncheckedUrl() != null) ? val.getUncheckedUrl() : URIUtils.generateResourceUri(context, "images/" + val.getUncheckedFile());
					jEv.put("uncheckedSource", imgUrl);
				}
				for (final EnumValue childVal : val.getChildValues()) {
					// Child values are converted with the child enumeration's type, so any value
					// with children requires getChildEnumeration to be non-null.
					jEv.append("childValues", JSONSessionData.attrValToJSON(childVal.getValue(), attrEnum.getChildEnumeration().getValueType(), rulebase.getTimeZone()));
				}
				jEnum.append("values", jEv);
			}
			jEnums.put(jEnum);
		}

		return jEnums;
	}

	/**
	 * Groups the rulebase's extension items by entity, keyed by "global" for the global entity and
	 * by entity name otherwise. The entry for an entity is created the first time it is seen and
	 * reused for its later items.
	 */
	public static JSONObject writeExtensionMetadata(final InterviewRulebase rulebase)
	{
		final JSONObject ents = new JSONObject();
		for (final ModelItem item : rulebase.getExtensionData()) {
			final Entity ent = item.getEntity();
			final String name = ent.isGlobal() ? "global" : ent.getName();
			final JSONObject jEnt;
			if (ents.has(name)) {
				jEnt = ents.getJSONObject(name);
			}
			else {
				jEnt = new JSONObject()
					.put("name", ent.getName())
					.put("attributes", new JSONArray())
					.put("relationships", new JSONArray());
				ents.put(name, jEnt);
			}
			// Any item that is not an Attribute is cast to Relationship; no other ModelItem kind
			// is handled.
			if (item instanceof Attribute) {
				final Attribute attr = (Attribute)item;
				jEnt.append("attributes", attr.getName());
			}
			else {
				final Relationship rel = (Relationship)item;
				// isContainment is true only for a containment relationship seen in its primary
				// direction, so the reverse side of the same relationship reports false.
				jEnt.append("relationships", new JSONObject()
						.put("name", rel.getName())
						.put("targetEntity", rel.getTargetEntity().getName())
						.put("isContainment", rel.isContainmentRelationship() && rel.isPrimaryDirection()));
			}
		}
		return ents;
	}
	
	/**
	 * Copies each session attribute into a flat JSON object, keeping its key and its string value.
	 */
	public static JSONObject writeSessionAttributes(final SessionContext context) {
		final JSONObject jAttr = new JSONObject();
		final Map<String,String> attributes =context.getSessionAttributes();
		for (final String key : attributes.keySet()) {
			jAttr.put(key, attributes.get(key));
		}
		return jAttr;
	}

	/**
	 * Prefers the rulebase's "__customStyles_.json" and falls back to the application's
	 * "defaultStyles.json" when there is no rulebase or that file is absent; the chosen content is
	 * then parsed into a JSONObject.
	 */
	public static JSONObject writeStyles(final ApplicationContext appContext, final InterviewRulebase rb)
	{
		BufferedResource styles = null;
		if (rb != null) {
			styles = rb.getResourceFile("__customStyles_.json");
		}
		if (styles == null) {
			styles = appContext.getAppResourceLoader().getResource("defaultStyles.json");
		}
		return new JSONObject(new JSONTokener(styles.getContent()));
	}

	/**
	 * Maps the locale's formatter strings (keys such as "true-val") and the configuration's
	 * region, separators, currency and input/output formats onto the client-side key names. Each
	 * list of input formats becomes a JSONArray.
	 */
	public static JSONObject writeFormatterProps(final FormatterConfiguration config, final String locale)
	{
		final Map<String ,String> localeStrings = config.getFormatterStrings(locale);
		final JSONObject json = new JSONObject();
		// The "" + concatenation turns the decimal separator into a String before it is stored.
		json.put("trueText", localeStrings.get("true-val")).put("falseText", localeStrings.get("false-val")).put("unknownText", localeStrings.get("unknown-val")).put("uncertainText", localeStrings.get("uncertain-val")).put("temporalFromText", localeStrings.get("temporal-from"))
				.put("region", config.getRegion()).put("getTimezone", config.getTimeZone()).put("groupingSeparators", new JSONArray(config.getGroupingSeparators())).put("decimalSeparator", "" + config.getDecimalSeparator()).put("currencySymbol", config.getCurrencySymbol())
				.put("currencyInputFormats", new JSONArray(config.getCurrencyInputFormats().toArray())).put("currencyOutputFormat", config.getCurrencyOutputFormat()).put("numberInputFormats", new JSONArray(config.getNumberInputFormats().toArray())).put("numberOutputFormat", config.getNumberOutputFormat())
				.put("dateTimeInputFormats", new JSONArray(config.getDatetimeInputFormats().toArray())).put("dateTimeOutputFormat", config.getDateTimeOutputFormat()).put("dateInputFormats", new JSONArray(config.getDateInputFormats().toArray())).put("dateOutputFormat", config.getDateOutputFormat())
				.put("timeInputFormats", new JSONArray(config.getTimeInputFormats().toArray())).put("timeOutputFormat", config.getTimeOutputFormat());

		return json;
	}

}
