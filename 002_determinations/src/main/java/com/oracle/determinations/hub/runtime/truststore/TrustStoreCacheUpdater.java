/*
 * Keeps the shared TrustStoreCache in step with the certificate service through a lazily created
 * singleton. Construction registers a listener for SSL certificate change events with the
 * HubRuntimeMonitor and then loads the cache once. Each later event reloads the whole cache from
 * the X509CertificateService, whatever the event holds. shutdown removes the listener and clears
 * the instance, so a later getInstance registers again and reloads.
 */
package com.oracle.determinations.hub.runtime.truststore;

import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeSSLCertificateChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;

import org.apache.log4j.Logger;

public final class TrustStoreCacheUpdater
{
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Fields

   private static final Logger log = Logger.getLogger(TrustStoreCacheUpdater.class);
   private static TrustStoreCacheUpdater INSTANCE;


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Fields


   private HubRuntimeMonitor monitor;
   private TrustStoreCacheChangeListener listener;


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Life Cycle


   private TrustStoreCacheUpdater()
   {
      init();
   }


   private void init()
   {
      monitor = HubRuntimeMonitor.getInstance();
      listener = new TrustStoreCacheChangeListener();
      // The listener is registered before the first load. The forced load that follows passes a
      // null event, which notify never reads.
      monitor.addSSLCertificateListener(listener);
      // force a first update
      notify((HubRuntimeSSLCertificateChangeEvent) null);
   }


   public static void shutdown()
   {
      // Guards against shutdown being called when no instance exists.
      if (INSTANCE != null) {
         INSTANCE.monitor
            .removeSSLCertificateListener(INSTANCE.listener);
      }

      INSTANCE = null;
   }


   public static TrustStoreCacheUpdater getInstance()
   {
      if (INSTANCE == null) {
         INSTANCE = new TrustStoreCacheUpdater();
      }

      return INSTANCE;
   }


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Private Methods


   private void notify(HubRuntimeSSLCertificateChangeEvent event)
   {

      // The event argument is unused, so the null event from init and real change events both go
      // through this same full reload.
      try {
         X509CertificateService service = ServiceLocator.getInstance().getCertificateService();
         TrustStoreCache.getCache().updateCache(service);
      }
      catch (Throwable e) {
         // Catching Throwable means even an Error during the reload is only logged, so
         // construction through init still completes.
         log.error("error retrieving trust store certificate", e);
      }

   }


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Nested Types


   private final class TrustStoreCacheChangeListener
      implements HubRuntimeSSLCertificateChangeListener
   {
      public void notify(HubRuntimeSSLCertificateChangeEvent event)
      {
         // Delegates to the outer instance's notify, which does the reload.
         TrustStoreCacheUpdater.this.notify(event);
      }
   }


}
