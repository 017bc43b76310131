/*
 * Records, per thread, which tenant the current request belongs to, through a ThreadLocal binding.
 * startRequestContext binds a new context, or, if one is already bound, only raises its nesting
 * depth and ignores the tenant passed in. completeRequestContext lowers the depth and unbinds at
 * zero, so starts and completes must be paired on the same thread.
 */
package com.oracle.determinations.util.multitenant;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RequestContext {

    long requestStart;
    Tenant tenant;
    int requestDepth;

    private static ThreadLocal<RequestContext> threadContextBindings
            = new ThreadLocal<RequestContext>();
    private static final Logger log = LogManager.getLogger(RequestContext.class);

    private RequestContext(Tenant tenant) {
        this.tenant = tenant;
        requestStart = System.currentTimeMillis();
        // Depth starts at 1, from the field default of 0, so a single matching complete brings it
        // to zero and unbinds.
        requestDepth++;
    }
    
    public Tenant getTenant() {
        return tenant;
    }

    public static void startRequestContext(Tenant t) {
        RequestContext existingContext = threadContextBindings.get();
        if (existingContext != null) {
            existingContext.requestDepth++;
            return;
        }

        threadContextBindings.set(new RequestContext(t));
    }

    public static void completeRequestContext() {
        RequestContext existingContext = threadContextBindings.get();
        if (existingContext == null) {
            log.error("Thread doesn't have a bound request");
        }
        existingContext.requestDepth--;
        if (existingContext.requestDepth > 0) {
            // Nested request
            return;
        }

        // Worked case: start, nested start, complete, complete takes depth 1, 2, 1, 0, and only
        // the last call reaches this removal. Removing the binding keeps a reused thread from
        // carrying this tenant into its next request.
        threadContextBindings.remove();
    }

    public static RequestContext getCurrentRequestContext() {
        RequestContext existingContext = threadContextBindings.get();
        if (existingContext == null) {
            log.error("Thread doesn't have a bound request");
        }
        return existingContext;
    }

    public static boolean hasRequestContext() {
        RequestContext existingContext = threadContextBindings.get();
        return (existingContext!=null);
    }

}
