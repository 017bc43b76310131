/*
 * Gathers the literal strings the web interview shares between Java code, Velocity templates and
 * configuration files: template file names, keys for the template context, configuration names,
 * request and session keys, and screen property values. The strings are what count, because
 * templates and properties files repeat the same literals. Because every field is a compile-time
 * constant, classes compiled against an old value keep that value until they are recompiled.
 * UTF8_CHARACTER_ENCODING is the charset name that EncodingUtils.urlEncode passes to URLEncoder.
 */
package com.oracle.determinations.interview.web.common.util;

/**
 * Common constants for use in the web interview. 
 * 
 */
public final class WebConstants
{
    /** string constants */
    public static final String CONTENT_TEMPLATE_KEY             = "screen-content-template";
    /**
     * Unlike CONTENT_TEMPLATE_KEY just above, this is a template file name, not a lookup key.
     */
    public static final String SCREEN_TEMPLATE                  = "screen.vm";

    /** content templates */
    public static final String INTERVIEW_CONTENT_VM             = "interview-content.vm";
    public static final String ERROR_CONTENT_VM                 = "error-content.vm";
    public static final String WARNING_CONTENT_VM               = "warning-content.vm";
    public static final String CHECKPOINT_CONTENT_VM            = "checkpoint-content.vm";
    /**
     * A plain HTML page name with no .vm extension, unlike the content templates in this group.
     */
    public static final String DEFAULT_PAGE                     = "index.html";

    
    /** character encoding */
    public static final String UTF8_CHARACTER_ENCODING          = "utf-8";
    

    /** Velocity context keys */
    public static final String SCREEN_OBJECT                    = "screen";

    /**
     * A template reads these values by their exact strings, so changing one means changing every
     * template that uses it.
     */
    public static final String PROGRESS_OBJECT                  = "progress";
    public static final String DYNAMIC_CONDITIONS               = "dynamic-conditions";
    
    public static final String LIST_FILTERS                     ="list-filters";
    public static final String RULEBASE_TIMEZONE                = "rulebase-timezone";

    public static final String PROGRESS_HAS_STAGES              = "progress-has-stages";
    public static final String PROGRESS_STAGES_OBJECT           = "progress-stages";
    public static final String PROGRESS_STAGESCREENS_OBJECT     = "progress-stagescreens";

    public static final String SCREEN_BACK_URL                  = "back-button-url";
    public static final String SCREEN_BACK_HAS_URL              = "back-button-has-url";
    public static final String SCREEN_BEFORE_FENCE              = "screen-before-fence";
    public static final String ALTERNATE_STYLE_SHEET            = "alternate-css-file";
    public static final String DISABLE_THEME_CONTROLS           = "disable-theme-controls";
    public static final String EXTRA_CSS_FILES                  = "extra-css-files";
    public static final String EXTRA_JS_FILES                   = "extra-js-files";
    public static final String SESSION_ATTRIBUTES               = "session-attributes";
    public static final String CONTEXT_ROOT_KEY                 = "context-root-path";
    public static final String STATIC_RESOURCES_ROOT_KEY        = "static-resources-root";
    public static final String RESOURCES_ROOT_KEY               = "resources-root";
    public static final String RULEBASE_KEY                     = "rulebase";
    public static final String LOCALE_KEY                       = "locale";
    public static final String ENCODER                          = "encoder";
    public static final String FORM_POST_URI_KEY                = "post-uri";
    public static final String RULEBASE_VERSION                 = "rulebase-version";
    public static final String RULEBASE_BUILD_TIME              = "rulebase-build-time";
    public static final String OPM_VERSION                      = "opm-version";
    public static final String WARN_UNSUMBITTED_PAGE            = "warn-unsubmitted-pages";
    public static final String VERSION_KEY                      = "version";
    public static final String GOAL_STATE_KEY                   = "goal-state";
    /**
     * A MIME type rather than a context key, though it sits in this group.
     */
    public static final String HTML_CONTENT_TYPE                = "text/html";

    /** configuration */
    public static final String APPEARANCE_CONFIGURATION         = "appearance";
    /**
     * These configuration names carry no file extension; the extension is held apart in
     * PROPERTIES_EXTENSION.
     */
    public static final String REGIONAL_CONFIGURATION           = "regional";
    public static final String MESSAGES_CONFIGURATION           = "messages";
    public static final String PROPERTIES_EXTENSION             = ".properties";
    public static final String TIMEOUT_WARNING_KEY              = "timeout-warning";
    

    /** general */
    public static final String ID_SEPARATOR                     = "_";
    public static final String UNCERTAIN_OPTION                 = "";
    public static final String BLANK_OPTION                     = "<!@?opa-blank?@!>";
    public static final String SECURE_URL_PARAM                 = "secure";
    public static final String DEBUG_PROPERTY                   = "debug";

    // ACS integration
    public static final String QUERY_PARAM_ACS_IP_ADDRESS       = "ACS-IP-Address";
    /**
     * These parameter names mix case and hyphens, and a lookup by name must use exactly these
     * strings.
     */
    public static final String QUERY_PARAM_ACS_AGENT_ID         = "ACS-Agent-ID";
    public static final String QUERY_PARAM_ACS_SESSION_ID       = "ACS-Session-ID";
    public static final String QUERY_PARAM_ACS_DEPLOY_NAME      = "ACS-Deploy-Name";
    /**
     * Built by concatenation: "opa." + "ACS-Session-ID" gives "opa.ACS-Session-ID". It still
     * counts as a compile-time constant, so it follows any change to QUERY_PARAM_ACS_SESSION_ID
     * when this class is recompiled.
     */
    public static final String ACS_SESSION_ID_SESSION_KEY       = "opa." + QUERY_PARAM_ACS_SESSION_ID;
    /**
     * The ACS log keys that follow have no "opa." prefix, unlike the session ID key above them.
     */
    public static final String ACS_LOG_RECORD_REQUEST_KEY       = "ACSLogRecord";
    public static final String ACS_LOG_JSON_SESSION_KEY         = "ACSLogJSON";
    public static final String ACS_LOG_CONFIG1_SESSION_KEY      = "ACSLogConfig1";
    public static final String ACS_LOG_CONFIG2_SESSION_KEY      = "ACSLogConfig2";
    
    /// Populate screen properties
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_KEY        = "__display-style";
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_LANDSCAPE  = "landscape";
    public static final String PROPERTY_ENTITY_DISPLAY_STYLE_PORTRAIT   = "portrait";

}
