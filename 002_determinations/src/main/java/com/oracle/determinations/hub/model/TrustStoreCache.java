package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.service.X509CertificateService;

import java.security.KeyStore;

import org.apache.log4j.Logger;

/**
 * TrustStore local cache unique per host Java VM.
 */
public final class TrustStoreCache {

  /**
   * The singleton instance of this type.
   */
  private static final TrustStoreCache CACHE = new TrustStoreCache();

  /**
   * The logger for instances of this type.
   */
  private static final Logger log = Logger.getLogger(TrustStoreCache.class);

  /**
   * Volatile so that an updated keystore is visible to all threads.
   */
  private volatile KeyStore keyStore;

  /**
   * Private constructor to init an empty trust store keystore on VM startup
   */
  private TrustStoreCache() {
    // The cache starts with an empty trust store, so getTrustStore never returns null before the
    // first update.
    keyStore = X509CertificateService.emptyTrustStore();
  }

  /**
   * @return The local VM cache.
   */
  public static TrustStoreCache getCache() {
    return CACHE;
  }

  /**
   * Replaces the cached trust store with one created by the given service.  Any failure is
   * logged and the existing trust store is kept.
   *
   * @param svc An X509 reference.
   */
  public void updateCache(X509CertificateService svc) throws HubRuntimeException {
    log.info("Updating trust store from X509CertificateService");
    try {
      // The new store is assigned only after it has been created in full, so readers see either
      // the old store or the complete new one.
      keyStore = svc.createTrustStore();
    } catch (Throwable e) {
      log.error("Cannot update trust store", e);
    }
  }

  /**
   * @return The cached KeyStore object.
   */
  public KeyStore getTrustStore() {
    if (log.isDebugEnabled()) {
      log.debug("Getting TrustStore for connection");
    }
    return keyStore;
  }
}
