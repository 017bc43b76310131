/*
 * Forwards each RuntimeConfigurationProvider call to the provider of whichever tenant is current
 * at the moment of the call, so one instance can serve every tenant. Each method resolves the
 * target again through getCurrentProvider, which asks the tenancy provider held by OPACloudTenancy
 * for the configuration of TenantSingletons.currentTenant(). OPACloudTenancy.setTenancyProvider
 * must have run first, and in multitenant mode the calling thread needs a bound RequestContext.
 */
package com.oracle.determinations.util.multitenant;

import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProvider;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.configuration.RuntimeIntegrationConfiguration;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.InputStream;

public class MultitenantRuntimeConfigurationProvider implements RuntimeConfigurationProvider {
    
    /**
     * Resolved on every call and never cached, so the same object follows the tenant of each
     * request. With multitenancy off, currentTenant is SINGLE_TENANT. With it on and no context
     * bound, getCurrentRequestContext returns null and getTenant throws NullPointerException.
     */
    private RuntimeConfigurationProvider getCurrentProvider() {
        return OPACloudTenancy.getTenancyProvider().getRuntimeConfigurationForTenant(TenantSingletons.currentTenant().getName());
    }

    public void refresh() {
        getCurrentProvider().refresh();
    }

    public InputStream loadPolicyModel(String identifier) {
        return getCurrentProvider().loadPolicyModel(identifier);
    }

    public RuntimeConfigurationProperties getRuntimeConfiguration() {
        return getCurrentProvider().getRuntimeConfiguration();
    }

    public RuntimeDeployments getDeployments() {
        return getCurrentProvider().getDeployments();
    }

    public RuntimeDataServices getDataServices() {
        return getCurrentProvider().getDataServices();
    }

    public HttpResponse requestRuntimeAuth(JSONObject request) {
        return getCurrentProvider().requestRuntimeAuth(request);
    }

    public RuntimeACSConfiguration getACSConfiguration() {
        return getCurrentProvider().getACSConfiguration();
    }

    /**
     * The listener goes to the current tenant's provider only. removeListener must run while the
     * same tenant is current, or it reaches a different provider.
     */
    public void addListener(String configKey,Runnable listener) {
        getCurrentProvider().addListener(configKey,listener);
    }

    public void removeListener(String configKey,Runnable listener) {
        getCurrentProvider().removeListener(configKey,listener);
    }

    public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier) {
        return getCurrentProvider().getIntegrationConfiguration(identifier);
    }

    public RuntimeSecurityProvider getSecurityProvider() {
        return getCurrentProvider().getSecurityProvider();
    }
    
}
