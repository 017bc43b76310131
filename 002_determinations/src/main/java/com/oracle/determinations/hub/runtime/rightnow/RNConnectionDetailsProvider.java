/*
 * Keeps one lazily created instance that looks up the RIGHT_NOW data service through the
 * ServiceLocator and caches it for repeated calls to getRNDataService. Creating the instance
 * registers a listener with the HubRuntimeMonitor, and each data service change event reloads the
 * cache through the same lookup. shutdown unregisters that listener and drops the instance, so the
 * next getInstance builds a new one with an empty cache.
 */
package com.oracle.determinations.hub.runtime.rightnow;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeDataServiceChangeListener;
import com.oracle.determinations.hub.service.ServiceLocator;

import org.apache.log4j.Logger;

public final class RNConnectionDetailsProvider
{
   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Fields

   private static final Logger log = Logger.getLogger(RNConnectionDetailsProvider.class);
   /**
    * Null until the first getInstance call, and null again after shutdown.
    */
   private static RNConnectionDetailsProvider INSTANCE;


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Fields


   private DataService cachedService;
   /**
    * Kept so shutdown can remove the same listener from the same monitor it was added to.
    */
   private HubRuntimeMonitor monitor;
   private HubRuntimeDataServiceChangeListener listener;


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Life Cycle


   private RNConnectionDetailsProvider()
   {
      init();
   }


   private void init()
   {
      monitor = HubRuntimeMonitor.getInstance();
      listener = new RBConnectionDetailsDataServiceChangeListener();
      monitor.addDataServiceListener(listener);
   }


   public static void shutdown()
   {
      // The null check lets shutdown run before any getInstance call, or twice in a row, without
      // error.
      if (INSTANCE != null) {
         INSTANCE.monitor
            .removeDataServiceListener(INSTANCE.listener);
      }

      INSTANCE = null;
   }


   public static RNConnectionDetailsProvider getInstance()
   {
      if (INSTANCE == null) {
         INSTANCE = new RNConnectionDetailsProvider();
      }

      return INSTANCE;
   }


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Public Methods


   public DataService getRNDataService()
   {
      DataService retVal = null;

      try {
         // A null cache is looked up again on every call, so a lookup that fails or returns null
         // is retried next time rather than remembered.
         if (cachedService == null) {
            log.debug("Getting dataservice from hub Service, and caching");
            cachedService = ServiceLocator.getInstance().getDataServiceService()._getByType(DataServiceType.RIGHT_NOW);
         }
         retVal = cachedService;
      }
      catch (HubRuntimeException e) {
         // The cache is still null here, so the next call retries the lookup; callers must handle
         // a null result.
         retVal = null;
         log.error("Cannot retrieve RightNow connection details: ", e);
      }

      return retVal;
   }


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Private Methods


   private void notify(HubRuntimeDataServiceChangeEvent event)
   {
      DataServiceMeta dsMeta = event.getDataServiceMeta();

      // An event whose meta is the DataServiceMeta.EMPTY instance, compared by identity, leaves
      // the cache as it is. Any other event reloads the RIGHT_NOW service, whichever data service
      // the event concerns.
      if (DataServiceMeta.EMPTY != dsMeta) {
         try {
            cachedService = ServiceLocator.getInstance().getDataServiceService()._getByType(DataServiceType.RIGHT_NOW);
         }
         catch (Exception e) {
            // On a failed reload the previously cached service is kept.
            log.error("error retrieving data service", e);
         }
      }
   }


   //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
   // Nested Types


   private final class RBConnectionDetailsDataServiceChangeListener
      implements HubRuntimeDataServiceChangeListener
   {
      public void notify(HubRuntimeDataServiceChangeEvent event)
      {
         // As an inner class it reaches the outer instance and replaces that instance's
         // cachedService.
         RNConnectionDetailsProvider.this.notify(event);
      }
   }
}
