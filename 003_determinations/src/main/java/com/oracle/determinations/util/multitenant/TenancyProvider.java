package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Resolves a tenant from a request and finds the configuration provider for that tenant.
 */
public interface TenancyProvider {

    /**
     * Automatically discover the hub used for the tenant and cache
     * the result.
     *
     * If Hub discovery is not possible, do nothing.
     *
     * @param r The current HTTP servlet request.
     */
    public void autoDiscoverHub(HttpServletRequest r);

    /**
     * Return the current tenant for the request,
     * without instancing the RuntimeConfigurationProvider object.
     *
     * @param r The current request.
     * @return The tenant.
     */
    public Tenant getTenantForRequest(HttpServletRequest r);

    /**
     * Return the current tenant configuration for the given tenant,
     * instancing if necessary.
     *
     * @param tenantName The ID of the tenant to return.
     * @return The RuntimeConfigurationProvider for the tenant.
     */
    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenantName);

    /**
     * Return the current tenant configuration for a request,
     * instancing if necessary.
     *
     * @param request The current request.
     * @return The RuntimeConfigurationProvider for the tenant.
     */
    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request);

}
