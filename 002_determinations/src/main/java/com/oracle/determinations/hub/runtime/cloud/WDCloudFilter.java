/*
 * A servlet filter for interview session URIs. When a proxy context path is configured, a
 * startsession request is first answered with a 307 redirect through that proxy, unless it carries
 * a proxy timestamp less than two minutes old. Start and resume requests are then checked against
 * three runtime flags. A blocked request gets a 403 with a JSON error body, plus CORS headers, for
 * the JSON session endpoint, and an HTML body otherwise. The flags and the CORS whitelist are
 * seeded in init and kept current by two monitor listeners, which destroy removes.
 */
package com.oracle.determinations.hub.runtime.cloud;

import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WDCloudFilter implements Filter {
    // Constants

    private static final Logger LOGGER = Logger.getLogger(WDCloudFilter.class);
    /**
     * Init parameter naming the proxy context path; when absent, proxyContextPath stays null and
     * no redirect ever happens.
     */
    private static final String OWD_PROXY_CONTEXT_PATH_INIT_PARAM = "owd_compatibility_proxy_url";
    /**
     * A timestamp older than now minus this many milliseconds is treated as stale, and the request
     * is redirected again.
     */
    private static final long TWO_MINUTES_IN_MILLIS = 120000; //2 mins


    // Instance variables
    private HubRuntimeMonitor monitor = null;
    private HubRuntimePropertyChangeListener propertyListener = null;
    private HubRuntimePropertiesChangeListener wdConfigListener = null;
    private volatile boolean runtimeDisabledForSessions = false;
    private volatile boolean runtimeDisabledForUsers = false;
    private volatile boolean runtimeEnabledForEmployees = false;
    /**
     * Starts as an empty array, so setCorsHeaders sets no headers until a whitelist arrives.
     */
    private String[] corsWhiteList = new String[0];
    private String proxyContextPath = null;

    // Instance methods
    @Override
    public void init(FilterConfig config) throws ServletException {
        this.proxyContextPath = config.getInitParameter(OWD_PROXY_CONTEXT_PATH_INIT_PARAM);
        LOGGER.warn("Initialising filter: proxyContextPath=" + this.proxyContextPath);

        monitor = HubRuntimeMonitor.getInstance();

        propertyListener = new WDCloudFilterPropertyChangeListener();
        // Seeds all three flags from the current properties; any that are missing keep their false
        // defaults.
        Map<String, Property> properties = monitor.addDisablePropertiesListener(propertyListener);

        if (properties != null) {
            Property disableForSessions = properties.get("runtime_disabled_for_sessions");
            if (disableForSessions != null) {
                runtimeDisabledForSessions = disableForSessions.getBooleanValue();
            }

            Property disableForUsers = properties.get("runtime_disabled_for_users");
            if (disableForUsers != null) {
                runtimeDisabledForUsers = disableForUsers.getBooleanValue();
            }

            Property enableForEmployees = properties.get("runtime_enabled_for_employees");
            if (enableForEmployees != null) {
                runtimeEnabledForEmployees = enableForEmployees.getBooleanValue();
            }
        }
        // Handles only interview_cors_whitelist among the changed properties; every other entry in
        // the event is ignored.
        wdConfigListener = new HubRuntimePropertiesChangeListener() {

            @Override
            public void notify(HubRuntimePropertiesChangeEvent event) {
                for (Property p : event.getProperties()) {
                    if (p.getName().equals("interview_cors_whitelist")) {
                        updateInterviewCORSWhiteList(p);
                    }
                }
            }
        };
        // The CORS whitelist is seeded from the returned map too; a missing entry passes null,
        // which yields an empty list.
        properties = monitor.addWDConfigPropsListener(wdConfigListener);
        if (properties != null) {
            updateInterviewCORSWhiteList(properties.get("interview_cors_whitelist"));
        }
    }

    /**
     * Replaces the whole array rather than changing it in place, and is synchronized with the
     * getter, so readers see either the old list or the new one. "a;b" gives ["a","b"], and null
     * or "" gives an empty array.
     */
    private synchronized void updateInterviewCORSWhiteList(Property p) {
        this.corsWhiteList = p == null || p.getStringValue() == null || p.getStringValue().length() == 0 ? new String[0] : p.getStringValue().split(";");
    }

    synchronized String[] getCorsWhiteList() {
        return corsWhiteList;
    }

    @Override
    public void destroy() {
        if (monitor != null) {
            if (propertyListener != null) {
                monitor.removeDisabledProperties(propertyListener);
                propertyListener = null;
            }
            if (wdConfigListener != null) {
                monitor.removeWDConfigPropsListener(wdConfigListener);
                wdConfigListener = null;
            }

            monitor = null;
        }
    }

    /**
     * Unlike a change-only check, every event rewrites and logs its flag even when the value is
     * unchanged; unrecognised names are logged as errors and change nothing.
     */
    private void notify(HubRuntimePropertyChangeEvent event) {
        Property p = event.getProperty(); // assumed to be a boolean

        if ("runtime_disabled_for_sessions".equals(p.getName())) {
            runtimeDisabledForSessions = p.getBooleanValue();

            LOGGER.warn("runtimeDisabledForSessions set to " + runtimeDisabledForSessions);
        } else if ("runtime_disabled_for_users".equals(p.getName())) {
            runtimeDisabledForUsers = p.getBooleanValue();

            LOGGER.warn("runtimeDisabledForUsers set to " + runtimeDisabledForUsers);
        } else if ("runtime_enabled_for_employees".equals(p.getName())) {
            runtimeEnabledForEmployees = p.getBooleanValue();

            LOGGER.warn("runtimeEnabledForEmployees set to " + runtimeEnabledForEmployees);
        } else {
            LOGGER.error("Unknown property in event: " + p.getName());
        }
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        OPACloudRequestWrapper httpRequest = new OPACloudRequestWrapper((HttpServletRequest) request);
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String uri = httpRequest.getPathInfo();
        LOGGER.debug("httpRequest.getPathInfo(): " + uri);
        // All three checks use the path info of the wrapped request, so any path prefix has
        // already been removed.
        boolean isStartSessionURI = isStartSessionURI(uri);
        boolean isResumeSessionURI = isResumeSessionURI(uri);
        boolean isJSONSessionURI = isJSONSessionURI(uri);
        // redirect to the proxy
        boolean isStartSessionRedirectRequired = (this.proxyContextPath != null) && isStartSessionURI;
        if (isStartSessionRedirectRequired) {
            // Zero is the fallback for a missing or non-numeric timestamp (Long.valueOf throws for
            // both), so such a request always counts as stale and is redirected.
            long timestamp = 0;
            try {
                timestamp = Long.valueOf(httpRequest.getOwdProxyParam());
            } catch (Exception ex) {
                LOGGER.info("Bad value for owd proxy param " + httpRequest.getOwdProxyParam());
            }
            // only redirect when the proxy timestamp is missing or older than two minutes
            if (timestamp < (System.currentTimeMillis() - TWO_MINUTES_IN_MILLIS)) {
                // Rebuilds the path below the context path under the proxy path. A request URI
                // "/ctx/x/startsession" with context "/ctx" and proxy "/proxy" gives
                // "/proxy/x/startsession". The query string comes from the wrapper, so the old
                // timestamp is not carried over.
                String redirectURI = httpRequest.getRequestURI().substring(httpRequest.getContextPath().length());
                redirectURI = this.proxyContextPath + (redirectURI.startsWith("/") ? redirectURI : "/" + redirectURI);
                String queryParams = httpRequest.getQueryString();
                if (queryParams != null && queryParams.length() > 0) {
                    redirectURI += "?" + queryParams;
                }
                // The response is 307 with only a Location header: no body is written and the
                // chain does not run.
                httpResponse.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
                httpResponse.setHeader("Location", redirectURI);
                return;
            }
        }

        boolean forbidden = false;
        // Only start and resume URIs are checked; JSONStartOrResumeSession counts as a resume, and
        // every other URI passes through.
        if (isStartSessionURI || isResumeSessionURI) {
            if (uri != null) {
                // Regular session
                if (uri.startsWith("/secure")) {
                    forbidden = runtimeDisabledForUsers;
                } else if (httpRequest.getParameter("opauniqueuser") != null) {
                    // With an opauniqueuser parameter, the request is refused only when users are
                    // disabled and the employee exception is off; for example, users disabled and
                    // employees enabled passes.
                    forbidden = runtimeDisabledForUsers && !runtimeEnabledForEmployees;
                } else {
                    forbidden = runtimeDisabledForSessions;
                }
            }
        }
        if (forbidden) {
            LOGGER.info("URI '" + uri + "' forbidden because the runtime has been disabled for this type of access");
            // setStatus is used rather than sendError so that the body written below reaches the
            // client.
            httpResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
            if (isJSONSessionURI) {
                // The JSON error gets CORS headers so a page from a whitelisted origin can read it
                // in the browser.
                setCorsHeaders(httpRequest, httpResponse);
                httpResponse.setContentType("application/json");
                JSONObject json = new JSONObject();
                JSONArray errors = new JSONArray();
                json.put("errors", errors);
                JSONObject err = new JSONObject();
                err.put("rawMessage", "This site is not authorized for interviews on this channel.");
                err.put("message", "This site is not authorized for interviews on this channel.");
                errors.put(err);
                // Closing the writer through try-with-resources flushes the body and commits the
                // response before the return.
                try (PrintWriter w = httpResponse.getWriter()) {
                    json.write(w);
                }

            } else {
                httpResponse.setContentType("text/html");
                try (PrintWriter w = httpResponse.getWriter()) {
                    w.print("<html><body>This site is not authorized for interviews on this channel. Consult <a href=\"http://documentation.custhelp.com/euf/assets/devdocs/unversioned/PolicyAutomation/en/Default.htm\">the documentation</a> for more details.</body></html>");
                }

            }
            return;
        }
        filterChain.doFilter(httpRequest, httpResponse);
    }

    /**
     * Needs an exact match of the Origin header against a whitelist entry and echoes that entry. A
     * missing header is null, matches nothing, and sets no headers.
     */
    private void setCorsHeaders(HttpServletRequest request, HttpServletResponse response) {

        String origin = request.getHeader("origin");
        for (String server : getCorsWhiteList()) {
            if (server.equals(origin)) {
                response.setHeader("Access-Control-Allow-Origin", server);
                response.setHeader("Access-Control-Allow-Credentials", "true");
                break;
            }
        }
    }

    private static final boolean isStartSessionURI(String uri) {
        return isURIPart(uri, "startsession", 3);
    }

    private static final boolean isResumeSessionURI(String uri) {
        return isURIPart(uri, "resumesession", 3) || isURIPart(uri, "JSONStartOrResumeSession", 3);
    }

    private static final boolean isJSONSessionURI(String uri) {
        return isURIPart(uri, "JSONStartOrResumeSession", 3);
    }

    /**
     * Looks for part among the first maximumDepth path segments. "/a/b/startsession/x" splits into
     * ["","a","b","startsession","x"]; the leading empty segment moves the start to 1, indices 1
     * to 3 are checked, and a match is found at 3. "/a/b/c/startsession" returns false, as do
     * null, "" and "/".
     */
    private static final boolean isURIPart(String uri, String part, int maximumDepth) {
        boolean result = false;
        if (uri != null && uri.length() > 0 && !uri.equals("/")) {
            String[] parts = uri.split("/");
            int startIndex = parts[0].length() > 0 ? 0 : 1;
            int stopIndex = startIndex + maximumDepth;
            for (int index = startIndex; index < parts.length && index < stopIndex; index++) {
                if (parts[index].equals(part)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    // Inner classes
    private final class WDCloudFilterPropertyChangeListener implements HubRuntimePropertyChangeListener {

        /**
         * Forwards property events to the outer filter's private notify, which holds the flags.
         */
        @Override
        public void notify(HubRuntimePropertyChangeEvent event) {
            WDCloudFilter.this.notify(event);
        }
    }
}
