package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.security.KeyStore;
import java.util.Collections;
import java.util.Map;

/**
 * This class contains the ability to get a PrivateKey reference from some KeyStoreBuilder.
 */
public final class PrivateKeyStoreCache {
    
    public static PrivateKeyStoreCache getCache() {
        // One instance per tenant, as resolved by TenantSingletons.
        return TenantSingletons.getTenantSingleton(PrivateKeyStoreCache.class);
    }
    
    /**
     * Volatile so that a map replaced by setEntries is seen by all threads; the map itself is held
     * by reference, not copied, so callers must not mutate it afterwards.
     */
    private volatile Map<String, KeyStore.Builder> keyStoreEntries = Collections.emptyMap();
    
    /**
     * Sets the entries to attempt to gather keys from. This operation
     * is safe for multiple threads to access.
     * @param keyStoreEntries The key store entries.
     */
    public void setEntries(Map<String, KeyStore.Builder> keyStoreEntries) {
        this.keyStoreEntries = keyStoreEntries;
    }
    
    /**
     * Gets the private key entry builder.
     * @param name The key to lookup.
     * @return The PrivateKeyStoreBuilder.
     */
    public KeyStore.Builder getPrivateKeyBuilder(String name) {
        // Returns null when the name has no entry.
        return keyStoreEntries.get(name);
    }
}
