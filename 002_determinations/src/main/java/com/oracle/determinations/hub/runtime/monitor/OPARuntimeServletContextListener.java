package com.oracle.determinations.hub.runtime.monitor;

import com.oracle.determinations.hub.runtime.rightnow.RNConnectionDetailsProvider;
import com.oracle.determinations.hub.runtime.truststore.TrustStoreCacheUpdater;
import com.oracle.determinations.hub.service.ServiceLocator;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;

/**
 * A lifetime scoped listener at the web application level, which starts the trust store updater and helps organise the proper shutdown and removal of objects
 */
public class OPARuntimeServletContextListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // Shuts down background services before the service locator is destroyed, since they may
        // still use located services.
        RNConnectionDetailsProvider.shutdown();
        TrustStoreCacheUpdater.shutdown();
        HubRuntimeMonitor.shutdown();
        ServiceLocator.destroy();

        // The logging system is shut down last, so log output from the earlier shutdown calls is
        // still written.
        LogManager.shutdown();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {
        TrustStoreCacheUpdater.getInstance();
    }
}
