/*
 * Serves one configuration provider to everyone: every request maps to Tenant.SINGLE_TENANT, and
 * every tenant name returns the provider given at construction. Hub discovery does nothing here.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;

import javax.servlet.http.HttpServletRequest;

public class SingleTenancyProvider implements TenancyProvider {

    private RuntimeConfigurationProvider configProvider;

    public SingleTenancyProvider(RuntimeConfigurationProvider configProvider) {
        this.configProvider = configProvider;
    }

    public void autoDiscoverHub(HttpServletRequest r) {
    }

    public Tenant getTenantForRequest(HttpServletRequest request) {
        return Tenant.SINGLE_TENANT;
    }

    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(String tenant) {
        return configProvider;
    }

    public RuntimeConfigurationProvider getRuntimeConfigurationForTenant(HttpServletRequest request) {
        // Goes through the name lookup, which ignores its argument, so the result is always
        // configProvider.
        return getRuntimeConfigurationForTenant(getTenantForRequest(request).getName()); 
    }
}
