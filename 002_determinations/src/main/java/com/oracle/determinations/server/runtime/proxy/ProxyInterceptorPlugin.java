/*
 * Decides, for each SOAP service call, whether to forward it to a compatibility server through a
 * ProxyServicePlugin instead of serving it locally. getInstance copies the proxy URL, secure flag
 * and compatibility version from the servlet configuration, and getDSService reads those fields,
 * so getInstance must run first. GET requests are never forwarded. A POST is forwarded if its
 * session belongs to the compatibility version (or has no version) and it continues an interview
 * already in progress; otherwise the endpoint's last segment is looked up in the compatibility
 * endpoint map and forwarded only when the map yields a proxied rulebase URL.
 */
package com.oracle.determinations.server.runtime.proxy;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.EndpointMap;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.plugins.DSServiceInterceptor;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.HubPolicyModelLoader;
import com.oracle.determinations.server.plugins.ServletContextRegisterArgs;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import org.apache.log4j.Logger;

public final class ProxyInterceptorPlugin implements DSServiceInterceptor {
    private static final Logger log = Logger.getLogger(ProxyInterceptorPlugin.class);
    private static final String START_INTERVIEW_ELEMENT_NAME = "start-interview-request";
    private static final String GET_DD_ELEMENT_NAME = "get-seed-data-definition-request";
    private static final String RESTORE_SESSION_REQUEST = "restore-session-request";
    /**
     * Used only to fetch the compatibility endpoint map in getProxiedRulebaseURL.
     */
    private HubPolicyModelLoader policyModelLoader = new HubPolicyModelLoader(2);
    private String proxyURL;
    private String compatibilityVersion;
    private boolean proxySecure;

    public DSServicePlugin getDSService(String serviceEndpoint, ServiceRequest request) {
        log.debug("Getting service proxy data for endpoint: " + serviceEndpoint);
        String newLocation = null;
        String newRulebaseURI = null;

        //GET requests are served by the current version
        if (request.getHttpRequest().getMethod().equals("GET")) {
            return null;
        }

        //proxy interview to original version if the request is an interview request
        if (request.hasSession()) {
            String version = (String) request.getSessionAttribute("opa.ods.InterviewSessionVersionKey");
            // A session with no stored version counts as a match; compatibilityVersion must
            // already have been set by getInstance.
            if ((version == null || version.startsWith(this.compatibilityVersion))
                    && this.isInterviewInProgress(serviceEndpoint, request)) {
                log.info("InterviewSession started against previous version of ODS");
                newLocation = this.proxyURL;
                // For a running interview the rulebase name is kept as is: the text after the last
                // occurrence of the separator character.
                newRulebaseURI = serviceEndpoint.substring(serviceEndpoint.lastIndexOf(47) + 1);
            }
        }

        if (newLocation == null) {
            int idx = serviceEndpoint.lastIndexOf(47);
            // Requiring idx > 0 means an endpoint whose only separator is at position 0, or that
            // has none, is never looked up and is served locally.
            if (idx > 0) {
                String rulebase = serviceEndpoint.substring(idx + 1);
                newRulebaseURI = this.getProxiedRulebaseURL(rulebase);
                if (newRulebaseURI != null) {
                    newLocation = this.proxyURL;
                } else {
                    newLocation = null;
                }
            } else {
                newLocation = null;
                newRulebaseURI = null;
            }
        }

        // An empty proxy URL also yields null here, so an unset compatibility URL means no request
        // is proxied.
        if (newLocation != null && newLocation.length() > 0) {
            log.debug("Returning proxy service plugin for " + newRulebaseURI);
            return new ProxyServicePlugin(serviceEndpoint, newLocation, newRulebaseURI, this.proxySecure);
        } else {
            return null;
        }
    }

    private boolean isInterviewInProgress(String serviceEndpoint, ServiceRequest request) {
        // Reads the SOAP envelope, skipping the Header and taking the name of the first element
        // inside Body; any name other than the start, seed-data and restore requests means an
        // interview is already running.
        if (serviceEndpoint.startsWith("/interview") && request.getHttpRequest().getMethod().equals("POST")) {
            try {
                XMLWalker walker = new XMLWalker(request.getRequestContentsAsStream());
                walker.enterRequiredElement("Envelope");
                walker.enterRequiredElement("Header");
                walker.skip();
                walker.leaveElement();
                walker.enterRequiredElement("Body");
                String name = walker.enterElement();
                return !"start-interview-request".equals(name) && !"get-seed-data-definition-request".equals(name) && !"restore-session-request".equals(name);
            } catch (XMLWalkerException e) {
                // Unparseable content is treated as "not in progress" and falls through to the
                // endpoint-map lookup.
                return false;
            }
        } else {
            return false;
        }
    }

    public DSServiceInterceptor getInstance(ServletContextRegisterArgs args) {
        // The same instance is returned and its settings are overwritten on each call, so every
        // caller shares the most recently read configuration.
        synchronized(this) {
            DSServletContext context = args.getContext();
            this.proxyURL = context.getConfig().getCompatibilityProxyURL();
            this.proxySecure = context.getConfig().isCompatibilityProxySecure();
            this.compatibilityVersion = context.getConfig().getCompatibilityVersion();
            return this;
        }
    }

    private String getProxiedRulebaseURL(String rulebaseNameURL) {
        try {
            EndpointMap map = this.policyModelLoader.getCompatibilityRulebaseEndpoints();
            return map.getProxiedRulebaseURLForODS(rulebaseNameURL);
        } catch (HubRuntimeException e) {
            // A lookup failure becomes null, which makes getDSService serve the request locally.
            log.error("Error getting endpoint map");
            return null;
        }
    }

    public void destroy() {
    }

    static String replaceRulebaseURI(String serviceURI, String newRulebaseURI) {
        // Keeps the URI up to and including the last occurrence of the separator character and
        // appends the new name; a URI without that character is returned unchanged.
        int i = serviceURI.lastIndexOf(47);
        return i >= 0 ? serviceURI.substring(0, i + 1) + newRulebaseURI : serviceURI;
    }
}
