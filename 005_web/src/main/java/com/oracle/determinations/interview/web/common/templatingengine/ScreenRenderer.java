/*
 * Produces the HTML for an interview screen by merging "screen.vm" with layered template
 * properties. The NativeScreen overload checks for an active session and a non-null screen, adds
 * the screen to the caller's properties, and delegates with "interview-content.vm" and the
 * session's locale. The general overload starts from getApplicationProperties, which supplies
 * paths, encoder, debug flag, locale, version and model metadata. It then adds CSS and script
 * resource lists, the post URI, and regional, appearance and message configuration. It finishes
 * with a calendar-icon swap for the compatibility stylesheet, session attributes and debugger
 * overrides before merging.
 */
package com.oracle.determinations.interview.web.common.templatingengine;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.web.common.LocalVersion;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.exceptions.error.MissingResourceError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.RedirectResponse;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.util.text.StringUtils;

public final class ScreenRenderer {

    public static String getHTMLPage(final SessionContext ctx, final NativeScreen screen,
                                     final URI postURI, final URI currentRequest,
                                     final OPAExtendedProperties extraProperties) {
        // An active session is required because the locale passed on is read from the interview
        // session; a null screen is likewise rejected with IllegalArgumentException.
        if (!ctx.hasActiveSession())
            throw new IllegalArgumentException("A screen must be rendered in the " +
                    "context of an an active session");

        if (screen == null)
            throw new IllegalArgumentException("Cannot render null-valued screen.");

        final ResourceManager resourceManager = ctx.getResourceManager();

        var template = "interview-content.vm";
        var props = new OPAExtendedProperties();
        // Caller properties are optional here; "screen" is added after them.
        if (extraProperties != null) {
            props.combine(extraProperties);
        }
        props.addProperty("screen", screen);

        return getHTMLPage(ctx, resourceManager, ctx.getInterviewSession().getLocale(),
                props, template, postURI, currentRequest);
    }

    /**
     * Usable with any content template and, unlike the overload above, without an active session;
     * regional configuration is then skipped and the locale comes from the application default.
     */
    public static String getHTMLPage(final SessionContext ctx, final ResourceManager resourceManager,
                                         final String locale,
                                         final OPAExtendedProperties extraProperties,
                                         final String contentTemplate,
                                         final URI postURI,
                                         final URI currentRequest) {
        final OPAExtendedProperties properties = getApplicationProperties(ctx, currentRequest);
        properties.combine(extraProperties);
        properties.addProperty("extra-css-files",
                resourceManager.getResourceNamesByType("text/css"));
        properties.addProperty("extra-js-files",
                resourceManager.getResourceNamesByType("text/javascript"));

        // "post-uri" is set only when a post URI is given, encoded relative to the virtual context
        // path.
        if (postURI != null)
            properties.addProperty("post-uri",
                    RedirectResponse.makeEncodedURIString(ctx.getVirtualContextPath(),
                    postURI));

        // Appearance and message properties are combined after the application properties
        final OPAExtendedProperties appearanceProperties =
                resourceManager.getConfiguration("appearance");
        final OPAExtendedProperties messagesProperties =
                resourceManager.getMessageService(locale).getAllMessageProperties();

        // Both appearance and message properties must exist for the locale; if either is missing,
        // MissingResourceError is thrown before any rendering.
        if (appearanceProperties == null)
            throw new MissingResourceError("Expected styling properties file for Locale '" +
                locale + "'.");

        if (messagesProperties == null)
            throw new MissingResourceError(
                    "Expected message properties or default locale file for Locale '" +
                            locale + "'.");

        if (ctx.hasActiveSession()) {
            // Regional properties are only added when there is an active session
            final OPAExtendedProperties formatterProps =
                    resourceManager.getConfiguration("regional");
            properties.combine(formatterProps);
        }

        properties.combine(appearanceProperties);
        properties.combine(messagesProperties);
        // The content template name is written after all configuration has been combined;
        // "screen.vm" is given this name as "screen-content-template".
        properties.addProperty("screen-content-template", contentTemplate);

        /*
         * When the compatibility stylesheet is used, swap the default calendar icon
         * for its compatible variant, unless an external calendar icon is configured.
         */
        if (properties.containsKey("alternate-css-file") &&
                properties.getString("alternate-css-file").equals("compat1221.css") &&
                !properties.getBoolean("calendar-icon-external") &&
                properties.containsKey("calendar-icon") &&
                properties.getString("calendar-icon").equals("calendar.png")) {
             // For example, a model built with 12.2.1 or lower gets "compat1221.css" from
             // getApplicationProperties. With "calendar.png" configured and no external icon, the
             // icon becomes "calendar1221.png"; any other icon name is left unchanged.
             properties.setProperty("calendar-icon", "calendar1221.png");
        }

        // Session attributes are added only when there are some, so templates see no key at all
        // rather than an empty collection.
        if (!ctx.getSessionAttributes().isEmpty()) {
            properties.addProperty("session-attributes", ctx.getSessionAttributes());
        }

        // Runs after every combine, so the debugger switches are the last values written before
        // the merge.
        setDebuggerOverrides(ctx, properties);

        final TemplatingEngine engine = resourceManager.getTemplateEngine();
        return engine.mergeTemplate("screen.vm", properties);
    }

    /**
     * Adds debug switches if the debugger is enabled for the application.
     *
     * @param ctx the session context
     * @param templateProperties the template properties
     */
    private static void setDebuggerOverrides(final SessionContext ctx, final OPAExtendedProperties templateProperties) {
        // The same flag drives the "debug" value in getApplicationProperties; here it is written
        // again, together with "warn-unsubmitted-pages", after the configuration properties have
        // been combined.
        if (ctx.getApplicationContext().isEnableDebugger()) {
            templateProperties.setProperty("warn-unsubmitted-pages", "false");
            templateProperties.setProperty("debug", "true");
        }
    }

    /**
     * Base properties for the page; works with or without an active session, but currentRequest
     * must be non-null because its rulebase is read.
     */
    public static OPAExtendedProperties getApplicationProperties(final SessionContext sessionContext,
            final URI currentRequest) {
        final OPAExtendedProperties properties = new OPAExtendedProperties();

        properties.addProperty("context-root-path", sessionContext.getVirtualContextPath());

        // Add URI roots for static resources and for the request's resources
        properties.addProperty("static-resources-root",
                sessionContext.getStaticResourcesRoot());
        properties.addProperty("resources-root",
                sessionContext.getResourcesRoot(currentRequest));
        properties.addProperty("encoder", new EncodingUtils());

        // Debug is stored as the string "true" or "false", not a boolean.
        properties.addProperty("debug", sessionContext.getApplicationContext().isEnableDebugger() ? "true" : "false");
        // Get appropriate locale
        properties.addProperty("locale",
                sessionContext.hasActiveSession() ?
                sessionContext.getInterviewSession().getLocale() :
                sessionContext.getApplicationContext().getDefaultLocale()
        );
        properties.addProperty("version", LocalVersion.getVersion());

        // Model-related properties are added only when the request URI names a non-empty rulebase.
        if (currentRequest.getRulebase() != null &&
                currentRequest.getRulebase().length() > 0) {
            // Commas in the rulebase name are escaped with a backslash, so "a,b" is stored as
            // "a\,b".
            properties.addProperty("rulebase",
                StringUtils.replace(currentRequest.getRulebase(), ",", "\\,"));

            // This checks for an interview session object rather than hasActiveSession, and
            // assumes its rulebase is non-null.
            if (sessionContext.getInterviewSession() != null) {
                final InterviewRulebase rb = sessionContext.getInterviewSession().getRulebase();

                if (rb.getVersion() != null) {
                    properties.addProperty("rulebase-version", rb.getVersion());
                }
                // The build time is formatted as an ISO timestamp in GMT.
                properties.addProperty("rulebase-build-time", DateTimeFormatter.formatISOGMT(rb.getBuildTime()));
                properties.addProperty("opm-version", rb.getPolicyModelingVersion());
                properties.addProperty("timeout-warning", sessionContext.getApplicationContext().isTimeoutWarningActive());
                /*
                 * Policy models built with version 12.2.1 or lower get the compatibility
                 * stylesheet and no theme controls; later ones get theme image CSS if present.
                 */
                if (VersionUtils.isVersionOrLower(rb.getPolicyModelingVersion(), "12.2.1")) {
                    // This value is what triggers the calendar-icon swap in getHTMLPage.
                    properties.addProperty("alternate-css-file", "compat1221.css");
                    properties.addProperty("disable-theme-controls", "true");
                } else {
                    // Each theme image found through the resource manager adds one CSS rule. With
                    // a resources root of "/r", the 1x image gives url(/r/images/theme.png) on
                    // .opm-checkbox and .opm-radio, and the 2x image adds the same rule inside a
                    // high-density media query (pixel ratio 1.25 or 120dpi).
                    var additionalCSS = "";
                    if (null != sessionContext.getResourceManager().getResource(null, "images/theme.png")) {
                        additionalCSS += ".opm-checkbox, .opm-radio " +
                                "{ background-image: url(" + sessionContext.getResourcesRoot(currentRequest) +
                                "/images/theme.png)}";
                    }
                    if (null != sessionContext.getResourceManager().getResource(null, "images/theme@2x.png")) {
                        additionalCSS += "@media (-o-min-device-pixel-ratio: 5/4), " +
                                "(-webkit-min-device-pixel-ratio: 1.25), " +
                                "(min-resolution: 120dpi) { .opm-checkbox, " +
                                ".opm-radio { background-image: url(" +
                                            sessionContext.getResourcesRoot(currentRequest) +
                                            "/images/theme@2x.png); }}";
                    }
                    // The property is set only when at least one theme image was found.
                    if (additionalCSS.length() > 0) {
                        properties.addProperty("additional-css-content", additionalCSS);
                    }
                }
            }
        }

        return properties;
    }
}
