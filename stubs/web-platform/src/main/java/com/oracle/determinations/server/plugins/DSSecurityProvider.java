/*
 * Stand-in for the rule-execution server host: the plugin that authenticates HTTP requests and
 * the WS-Security headers of SOAP requests.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.security.HTTPAuthenticationResponse;
import com.oracle.determinations.server.security.WSSecurity;
import com.oracle.determinations.util.plugins.Plugin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface DSSecurityProvider extends Plugin
{
    DSSecurityProvider getInstance(DSSecurityProviderInitArgs args);

    void initialise();

    HTTPAuthenticationResponse authenticateHTTPRequest(HttpServletRequest request, HttpServletResponse response);

    /**
     * @param deploymentName the rulebase the request is for
     */
    boolean validateWSS(WSSecurity securityHeader, ServiceRequest request, String deploymentName);
}
