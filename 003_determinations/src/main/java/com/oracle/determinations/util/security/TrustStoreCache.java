package com.oracle.determinations.util.security;

import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class caches the TrustStore for use with client SSL connections.
 */
public final class TrustStoreCache {
    private static final Logger log = LogManager.getLogger(TrustStoreCache.class);
    
    public static TrustStoreCache getCache() {
        return TenantSingletons.getTenantSingleton(TrustStoreCache.class);
    }
    
    /**
     * Not volatile, so a store set by one thread is not guaranteed to be visible to others.
     */
    private KeyStore keyStore;
    
    public TrustStoreCache() {
        // May be null if a JCEKS keystore cannot be created, so getTrustStore can return null.
        keyStore = emptyTrustStore();
    }
    
    /**
     * Sets the TrustStore for SSL client connections.
     * @param keyStore The TrustStore for ClientSSL connections.
     */
    public void setTrustStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
    
    /**
     * Looks up the TrustStore for use in SSL client connections.
     * @return The TrustStore.
     */
    public KeyStore getTrustStore() {
        if (log.isDebugEnabled()) {
            log.debug("Getting TrustStore for connection");
        }
        return keyStore;
    }
    
    /**
     * Creates an empty TrustStore.
     * @return The trust store, or null if it cannot be created. 
     */
    public static KeyStore emptyTrustStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("JCEKS");
            // A keystore must be loaded before use; loading with null makes it empty.
            keyStore.load(null, null);
            return keyStore;
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            log.error("KeyStore cannot be created", e);
        }
        return null;
    }
    
}
