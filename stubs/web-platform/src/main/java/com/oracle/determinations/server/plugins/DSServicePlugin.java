/*
 * Stand-in for the rule-execution server host: a service the server offers at an endpoint.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.DSWsdl;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.ServiceResponse;
import com.oracle.determinations.util.plugins.Plugin;

public interface DSServicePlugin extends Plugin
{
    DSServicePlugin getInstance(DSServicePluginInitArgs args);

    String getName();

    String getEndpoint();

    DSWsdl getWsdl();

    ServiceResponse processRequest(DSServletContext context, ServiceRequest request);

    void destroy();
}
