package com.oracle.determinations.util.multitenant;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Provides a mechanism to maintain tenant-specific singleton instances
 * implemented as lazily bound singletons.
 *
 * Instances are maintained in a two-layered cache structure,
 * firstly by tenant and then type.
 *
 * When multitenancy is disabled, the current tenant will always be the 
 * single-tenancy tenant, @see(Tenant#SINGLE_TENANT).
 *
 */
public class TenantSingletons {

    // Per-tenant cache of singletons by type
    private static Map<Tenant, Map<Class<?>, Object>> singletons = new HashMap<>();

    // Singletons of each type across all tenants
    private static Map<Class<?>, Set<?>> singletonsByType = new HashMap<>();

    /**
     * Return the currently activated tenant.
     *
     * 
     * @return The current tenant.
     */
    public static Tenant currentTenant() {
        // In multitenant mode this needs a request context on the thread. Otherwise it fails with
        // NullPointerException.
        if (Tenant.isMultitenancyActivated()) {
            return RequestContext.getCurrentRequestContext().getTenant();
        } else {
            return Tenant.SINGLE_TENANT;
        }
    }

    /**
     * Clear all stored singletons for all tenants.
     */
    public static void clearAll() {
        // Callers that already hold instances keep them. Later lookups build new ones.
        singletons.clear();
        singletonsByType.clear();
    }
    
    /**
     * Return the tenant-specific singleton for the current tenant as returned 
     * by {@code #currentTenant()}.
     *
     * With this option, instances of the singleton will be created using a
     * constructor taking the tenant and an Object[] if available, otherwise
     * a constructor taking only the tenant, otherwise a no-argument constructor.
     *
     * @param <T> The type of the singleton.
     * @param c The class of objects to return the singleton for.
     * @return A singleton for the given class for the current tenant.
     */
    public static <T> T getTenantSingleton(Class<T> c) {
        return getTenantSingleton(currentTenant(), c, null);
    }

    /**
     * Return the tenant-specific singleton for the current tenant as returned 
     * by {@code #currentTenant()}.
     *
     * With this option, instances of the singleton will be created using a
     * constructor taking the tenant and an extra argument of type Object[].
     *
     * @param <T> The type of the singleton.
     * @param c The class of objects to return the singleton for.
     * @return A singleton for the given class for the current tenant.
     */
    public static <T> T getTenantSingleton(Class<T> c, Object[] constructorArgs) {
        return getTenantSingleton(currentTenant(), c, constructorArgs);
    }

    /**
     * Return all created singletons for a particular type.
     *
     * @return A possibly empty set of singletons.
     */
    public static <T> Set<T> getExistingSingletons(Class<T> c) {
        // Unchecked cast, safe because each set is only filled with instances created for class c.
        // The returned set is the live shared set, not a copy.
        Set<T> s = (Set<T>) singletonsByType.get(c);
        return (s != null) ? s : Collections.EMPTY_SET;

    }

    /**
     * Return the tenant-specific singleton for a class for a specific tenant.
     *
     * With this option, instances of the singleton will be created using a
     * constructor taking the tenant and an Object[] if available, otherwise
     * a constructor taking only the tenant, otherwise a no-argument constructor.
     *
     * @param <T> The type of the singleton.
     *
     * @param tenant The tenant.
     * @param c The class of objects to return the singleton for.
     * @return A singleton for the given class for the given tenant.
     */
    public static <T> T getTenantSingleton(Tenant tenant, Class<T> c) {
        return getTenantSingleton(tenant, c, null);
    }

    /**
     * Return the tenant-specific singleton for a class for a specific tenant.
     *
     * With this option, instances of the singleton will be created using a
     * constructor taking the tenant and an extra argument of type Object[].
     * When no arguments are given, constructors taking only the tenant or
     * no arguments are tried as well.
     *
     * @param <T> The type of the singleton.
     *
     * @param tenant The tenant.
     * @param c The class of objects to return the singleton for.
     * @return A singleton for the given class for the given tenant.
     */
    public static <T> T getTenantSingleton(Tenant tenant, Class<T> c, Object[] constructorArgs) {
        Map<Class<?>, Object> singletonMap;
        // Each map is locked only long enough to get or create its entry. The per-tenant map is
        // then locked separately, so building one tenant's singleton doesn't block lookups for
        // other tenants.
        synchronized (singletons) {
            singletonMap = singletons.get(tenant);
            if (singletonMap == null) {
                singletonMap = new HashMap<Class<?>, Object>();
                singletons.put(tenant, singletonMap);
            }
        }

        Set<T> singletonsforType;
        synchronized (singletonsByType) {
            singletonsforType = (Set<T>) singletonsByType.get(c);
            if (singletonsforType == null) {
                singletonsforType = new HashSet<>();
                singletonsByType.put(c, singletonsforType);
            }
        }

        // Holding the tenant's map lock while constructing means a type is built at most once per
        // tenant. A constructor that asks for another singleton of the same tenant reenters the
        // same lock on the same thread, which Java allows.
        synchronized (singletonMap) {
            T singleton = (T) singletonMap.get(c);
            if (singleton == null) {
                try {
                    Constructor<T> constructor = null;
                    try {
                        // Tries (Tenant, Object[]) first. When constructorArgs is null, that
                        // constructor still receives null.
                        constructor = c.getConstructor(Tenant.class, Object[].class);
                        singleton = constructor.newInstance(tenant, constructorArgs);
                    } catch (NoSuchMethodException ex) {
                        // With explicit args, only the (Tenant, Object[]) form is acceptable.
                        // Falling back would silently drop the args.
                        if (constructorArgs != null) {
                            throw ex;
                        }
                        try {
                            constructor = c.getConstructor(Tenant.class);
                            singleton = constructor.newInstance(tenant);
                        } catch (NoSuchMethodException ex2) {
                            constructor = c.getConstructor();
                            singleton = constructor.newInstance();
                        }
                    }
                } catch (InstantiationException | IllegalAccessException | NoSuchMethodException ex) {
                    throw new RuntimeException(ex);
                } catch (InvocationTargetException ex) {
                    // Unwraps the constructor's own exception so callers see the original
                    // RuntimeException and not a reflection wrapper.
                    Throwable cause = ex.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    throw new RuntimeException(cause);
                }
                singletonMap.put(c, singleton);
            }
            // Runs on every lookup. The set ignores duplicates, so repeated gets still register
            // the instance only once.
            synchronized (singletonsforType) {
                singletonsforType.add(singleton);
            }
            return singleton;
        }
    }

    /**
     * Set a class singleton for the single tenant.
     *
     * This is mostly useful for singletons which are set up once, at startup
     * for example.
     *
     * This is not available in multitenant mode.
     *
     * @param c The class for which the singleton is set.
     * @param v The actual singleton.
     */
    public static void setTenantSingleton(Class<?> c, Object v) {
        // The singleton is stored only for SINGLE_TENANT, so in multitenant mode it would never be
        // found.
        if (Tenant.isMultitenancyActivated()) {
            throw new RuntimeException("Invalid operation");
        }
        Tenant tenant = Tenant.SINGLE_TENANT;
        Map<Class<?>, Object> singletonMap;
        synchronized (singletons) {
            singletonMap = singletons.get(tenant);
            if (singletonMap == null) {
                singletonMap = new HashMap<Class<?>, Object>();
                singletons.put(tenant, singletonMap);
            }
        }

        synchronized (singletonsByType) {
            Set<?> singletonsforType = singletonsByType.get(c);
            if (singletonsforType == null) {
                singletonsforType = new HashSet<>();
                singletonsByType.put(c, singletonsforType);
            }
        }

        // v is not added to singletonsByType. Only the next getTenantSingleton call for c
        // registers it there.
        synchronized (singletonMap) {
            singletonMap.put(c, v);
        }

    }

}
