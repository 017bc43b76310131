package com.oracle.determinations.util.multitenant;

/**
 * Process-wide holder for the tenancy provider. It is unset until setTenancyProvider is called.
 */
public class OPACloudTenancy {

    static TenancyProvider tenancyProvider;

    /**
     * Returns the active tenancy provider.
     *
     * The tenancy provider is used to locate the configuration and other
     * settings for a particular tenant.
     *
     * @return The tenancy provider.
     */
    public static TenancyProvider getTenancyProvider() {
        return tenancyProvider;
    }

    /**
     * Set the tenancy provider and enable/disable multitenancy.
     *
     * @param provider The tenancy provider.
     * @param multitenancy Whether multitenancy is enabled or not
     *
     * If multitenancy is enabled, classes which use the Tenant object
     * will start using the tenant context associated with the current
     * request.
     */
    public static void setTenancyProvider(TenancyProvider provider, boolean multitenancy) {
        // The provider is stored before multitenancy is switched on, so code that reacts to the
        // switch can already find a provider.
        tenancyProvider = provider;
        Tenant.activateMultitenancy(multitenancy);
    }

}
