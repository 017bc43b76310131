/*
 * Checks that TenantSingletons hands out one instance per class per tenant. Without multitenancy
 * the no-tenant call uses the single tenant, and with it the current tenant comes from the request
 * context started around the call.
 */
package com.oracle.determinations.util.multitenant;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class TenantSingletonsTest {

    /**
     * Has no state; only object identity is compared.
     */
    public static class Counter {
        public Counter() {
        }
    }

    /**
     * Multitenancy and the cached singletons are global state, so they are reset after each test.
     */
    @After
    public void reset() {
        Tenant.activateMultitenancy(false);
        TenantSingletons.clearAll();
    }

    @Test
    public void eachTenantHasItsOwnSingletons() {
        Counter single = TenantSingletons.getTenantSingleton(Counter.class);
        assertSame(single, TenantSingletons.getTenantSingleton(Tenant.SINGLE_TENANT, Counter.class));

        Tenant.activateMultitenancy(true);
        RequestContext.startRequestContext(new Tenant("a"));
        Counter a;
        try {
            a = TenantSingletons.getTenantSingleton(Counter.class);
            assertSame(a, TenantSingletons.getTenantSingleton(Counter.class));
        } finally {
            RequestContext.completeRequestContext();
        }
        // A new Tenant with the same name finds the instance made inside the request context.
        assertSame("tenants are known by name", a, TenantSingletons.getTenantSingleton(new Tenant("a"), Counter.class));
        assertNotSame(a, TenantSingletons.getTenantSingleton(new Tenant("b"), Counter.class));
        assertNotSame(a, single);
    }
}
