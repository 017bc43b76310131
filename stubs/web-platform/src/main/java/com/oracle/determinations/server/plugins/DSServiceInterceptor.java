/*
 * Stand-in for the rule-execution server host: a plugin that may take over a request by naming
 * the service that should answer it instead (null leaves the request to the host).
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.util.plugins.Plugin;

public interface DSServiceInterceptor extends Plugin
{
    DSServiceInterceptor getInstance(ServletContextRegisterArgs args);

    DSServicePlugin getDSService(String serviceEndpoint, ServiceRequest request);

    void destroy();
}
