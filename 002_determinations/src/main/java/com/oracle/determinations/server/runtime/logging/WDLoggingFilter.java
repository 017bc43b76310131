/*
 * Wraps the response in an ACSLoggingResponseWrapper when the action logger is enabled, and passes
 * the request down the filter chain. Afterwards it records one "view" LogRecord, but only if the
 * wrapper reports that it was logged. init obtains the shared ActionLogger, which doFilter and
 * destroy both use, so init must run before any request is filtered; destroy shuts the logger down
 * and clears the field. The record's deployment name, user id and subject come from an
 * "ACSLogRecord" request attribute when one is present and otherwise from request parameters,
 * while network and browser details come from the request, its headers and the session.
 */
package com.oracle.determinations.server.runtime.logging;

import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.hub.runtime.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.hub.runtime.logging.ActionLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class WDLoggingFilter implements Filter {
    private static final Logger log = Logger.getLogger(WDLoggingFilter.class);
    private static final String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private static final String REQUEST_HEADER_REFERRER = "Referer";
    private static final String REQUEST_HEADER_FORWARDED_FOR = "X-Forwarded-For";
    /**
     * Set in init and nulled in destroy; doFilter dereferences it without a check, so it is only
     * usable between those two calls.
     */
    private ActionLogger loggingService;

    public void destroy() {
        log.warn("Filter destroy() called. Logging filter shutdown");
        loggingService.shutdown();
        loggingService = null;
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        ServletResponse chainResponse = servletResponse;
        // The wrapper is only created when logging is enabled, so disabled logging leaves the
        // response untouched.
        if (loggingService.isEnabled()) {
            HttpServletResponse httpResponse = (HttpServletResponse)chainResponse;
            chainResponse = new ACSLoggingResponseWrapper(httpResponse);
        }

        filterChain.doFilter(servletRequest, chainResponse);
        // The instanceof check guards against the logger becoming enabled during the chain call
        // when no wrapper was created; isLogged lets the wrapped response decide whether this
        // request produces a record at all.
        if (loggingService.isEnabled() && chainResponse instanceof ACSLoggingResponseWrapper && ((ACSLoggingResponseWrapper)chainResponse).isLogged()) {
            HttpServletRequest httpRequest = (HttpServletRequest)servletRequest;
            LogRecord logRecord = this.buildLogRecord(httpRequest);

            try {
                this.loggingService.logAction(logRecord);
            } catch (Exception ex) {
                log.error("Error logging action: " + ex.getMessage());
                // A logging failure is rethrown unchecked, so the request fails even though the
                // chain has already produced its response.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

    }

    public void init(FilterConfig filterConfig) throws ServletException {
        try {
            // Catching Throwable turns any start-up failure, errors included, into a
            // ServletException so the container does not start the filter.
            this.loggingService = ActionCaptureServiceActionLogger.getInstance();
            log.warn("Logging service for web determinations initialized");
        } catch (Throwable t) {
            log.error("Could not initialise ACS Logging service", t);
            throw new ServletException("Could not initialise ACS Logging service", t);
        }
    }

    private String getUserId(HttpServletRequest request) {
        String result = null;
        // The request attribute takes precedence over the "ACS-Agent-ID" parameter.
        LogRecord logRecord = (LogRecord)request.getAttribute("ACSLogRecord");
        if (logRecord != null) {
            result = logRecord.getObjectValue();
        } else {
            result = request.getParameter("ACS-Agent-ID");
        }

        // Blank values are normalised to null, e.g. "  " trims to length 0 and becomes null;
        // getDeploymentName applies the same rule.
        if (result != null && result.trim().length() < 1) {
            result = null;
        }

        return result;
    }

    private String getDeploymentName(HttpServletRequest request) {
        String result = null;
        LogRecord logRecord = (LogRecord)request.getAttribute("ACSLogRecord");
        if (logRecord != null) {
            result = logRecord.getDeploymentName();
        } else {
            result = request.getParameter("ACS-Deploy-Name");
        }

        if (result != null && result.trim().length() < 1) {
            result = null;
        }

        return result;
    }

    private String getPageViewSubject(HttpServletRequest request) {
        String result = null;
        LogRecord logRecord = (LogRecord)request.getAttribute("ACSLogRecord");
        String userId;
        if (logRecord != null) {
            String subject = logRecord.getSubject();
            // The subject checks run in order agent, employee, OPA user, and the first match wins;
            // anything else falls back to "page".
            if (ACSUtils.isACSAgentSubject(subject)) {
                result = "agent-page";
            } else if (ACSUtils.isACSEmployeeSubject(subject)) {
                result = "employee-page";
            } else if (ACSUtils.isACSOpaUserSubject(subject)) {
                result = "opa-user-page";
            } else {
                result = "page";
            }
        } else {
            userId = request.getParameter("ACS-Agent-ID");
            // Without the attribute, a trimmed id must be longer than one character: "ab" gives
            // "agent-page", while "a" or a missing parameter gives "page".
            if (userId != null && userId.trim().length() > 1) {
                result = "agent-page";
            } else {
                result = "page";
            }
        }

        return result;
    }

    private LogRecord buildLogRecord(HttpServletRequest request) {
        String deploymentName = this.getDeploymentName(request);
        String userId = this.getUserId(request);
        String subject = this.getPageViewSubject(request);
        // Application name and the "view" action are fixed; only the subject varies per request.
        LogRecord result = new LogRecord("web-determinations", "12.2.9.963", subject, "view");
        result.setDeploymentName(deploymentName);
        result.setObjectValue(userId);
        result.setSessionId(getSessionId(request));
        result.setIpSender(request.getRemoteAddr());
        result.setIpForwardedFor(request.getHeader("X-Forwarded-For"));
        result.setUserAgent(request.getHeader("User-Agent"));
        result.setReferrer(request.getHeader("Referer"));
        result.setUrl(request.getRequestURL().toString());
        return result;
    }

    private static String getSessionId(HttpServletRequest request) {
        // getSession() with no argument creates a session if the request has none, so building a
        // record can start a new session.
        return ACSUtils.getACSSessionId(request.getSession());
    }
}
