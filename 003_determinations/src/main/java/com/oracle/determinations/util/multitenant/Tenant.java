/*
 * Identifies a tenant by its name alone and holds one process-wide switch that tells whether
 * multitenancy is active. Equality and hashing use only the name, so tenants can serve as map
 * keys.
 */
package com.oracle.determinations.util.multitenant;

import java.util.Objects;

/**
 * A tenant of the runtime, known by its name. Two tenants with the same name are the same tenant.
 * When multitenancy is not activated every request belongs to {@link #SINGLE_TENANT}.
 */
public final class Tenant {

    /**
     * Any tenant later built with the same name equals this one, since equality looks only at the
     * name.
     */
    public static final Tenant SINGLE_TENANT = new Tenant("");

    /**
     * Volatile so a switch made on one thread is seen by requests on every other thread.
     */
    private static volatile boolean multitenancyActivated = false;

    private final String name;

    public Tenant(String name) {
        // A null name is refused here, which lets equals and hashCode use the name without checks.
        this.name = Objects.requireNonNull(name);
    }

    public String getName() {
        return name;
    }

    public static void activateMultitenancy(boolean activate) {
        multitenancyActivated = activate;
    }

    public static boolean isMultitenancyActivated() {
        return multitenancyActivated;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tenant && ((Tenant) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
