/*
 * Acts as the process-wide buffer that takes statistics records from the plug-ins and processes
 * them in batches. The lazily created singleton reads its feature flag and properties from the
 * config service and registers with the runtime monitor. Those listeners keep enabled and interval
 * current and undo the registration at shutdown. log queues records while statistics are enabled
 * and attaches a heartbeat listener. When a heartbeat arrives after at least one interval, the
 * queue is drained, the heartbeat listener is detached, and each record's process method runs
 * outside the lock.
 */
package com.oracle.determinations.hub.runtime.instrumentation;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.DeploymentStatisticsProperties;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.runtime.instrumentation.event.HubSessionStatisticsEvent;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeMonitorHeartbeatListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertiesChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeShutdownListener;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.log4j.Logger;

public class HubSessionStatisticsLogger 
{
    private static final Logger LOGGER = Logger.getLogger(HubSessionStatisticsLogger.class);
    private static final Logger HUB_LOGGER = Logger.getLogger("OPAHubLogger");
    private static final int MILLIS_PER_SEC = 1000;    
    
    /**
     * Guarded by the class lock, both in getInstance and in the shutdown listener. Shutdown clears
     * it so the next getInstance builds a new logger.
     */
    private static HubSessionStatisticsLogger INSTANCE = null;
    
    /**
     * volatile lets log, which takes no lock, see the feature flag most recently written by the
     * feature set listener.
     */
    private volatile boolean enabled;
    /**
     * Stored in milliseconds. It is read without a lock by the heartbeat listener to decide
     * whether to flush.
     */
    private volatile long interval;    
    private volatile DeploymentStatisticsProperties properties;
   
    private HubSessionStatisticsFeatureSetChangeListener featureSetListener = null;
    private HubSessionStatisticsPropertiesChangeListener propertyListener = null;
    private HubSessionStatisticsHeartbeatListener heartbeatListener = null;

    /**
     * LinkedList is not thread-safe on its own, so every access goes through the synchronized
     * enqueue and dequeue.
     */
    private final Queue<HubSessionStatisticsEvent> queue = new LinkedList<>();
    
    /**
     * The first call builds the logger from the config service and registers its monitor
     * listeners. Any failure there is wrapped in HubRuntimeException, which callers such as the
     * batch plug-in's getInstance rethrow.
     */
    public static final synchronized HubSessionStatisticsLogger getInstance() throws HubRuntimeException {
        if (INSTANCE == null) {
            LOGGER.info("Initialising session statistics logger");
            try {
                ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
                INSTANCE = new HubSessionStatisticsLogger(service._getHubFeatureSet(), service._getDeploymentStatisticsProperties());
                INSTANCE.init();
            } catch (Exception ex) {
                LOGGER.error("Error initialising session statistics logger", ex);
                throw new HubRuntimeException(ex.getMessage(), ex);
            }            
        }
        
        return INSTANCE;
    }
    
    /**
     * Both setters run before init. Listeners therefore never see an instance without a flag or
     * properties.
     */
    private HubSessionStatisticsLogger(HubFeatureSet featureSet, DeploymentStatisticsProperties properties) 
    {
        setEnabled(featureSet);
        setProperties(properties);
        LOGGER.debug("New instance created: enabled=" + this.enabled + ", interval=" + this.interval + "ms");
    }
    
    private synchronized void setEnabled(HubFeatureSet featureSet) {
        this.enabled = featureSet.isEnabledDeploymentStats();
    }
    
    private synchronized void setProperties(DeploymentStatisticsProperties properties) {
        this.properties = properties;
        // A logging interval of 60 seconds becomes 60000 ms.
        this.interval = properties.getLoggingInterval() * MILLIS_PER_SEC;
    }
    
    public DeploymentStatisticsProperties getProperties() {
        return properties;
    }
    
    /**
     * Only feature set and property listeners are attached here. The heartbeat listener is
     * attached later, once records are waiting.
     */
    private void init() 
    {
        HubRuntimeMonitor monitor = HubRuntimeMonitor.getInstance();
        
        LOGGER.debug("Attaching feature set listener and properties listener to runtime monitor");
        featureSetListener = new HubSessionStatisticsFeatureSetChangeListener();
        monitor.addHubFeatureSetChangeListener(featureSetListener);
        propertyListener = new HubSessionStatisticsPropertiesChangeListener();
        monitor.addStatisticsLoggingPropertiesChangeListener(propertyListener);
        
        // The shutdown callback detaches all three listeners so the monitor no longer calls into
        // this logger.
        monitor.addShutdownListener(new HubRuntimeShutdownListener() {
            @Override
            public void shutdown() {
                stopHeartbeatListener();
                monitor.removeHubFeatureSetChangeListener(featureSetListener);
                featureSetListener = null;                    
                monitor.removeStatisticsLoggingPropertiesListener(propertyListener);
                propertyListener = null;
                
                // Compares identity so that shutting down an old logger cannot clear a newer one
                // that getInstance has since created.
                synchronized (HubSessionStatisticsLogger.class) {
                    if (INSTANCE == HubSessionStatisticsLogger.this) {
                        INSTANCE = null;
                    }
                }
                
            }
        }
        );
    }
    
    /**
     * Called only from enqueue under the instance lock. A listener that is already attached is
     * reused, so repeated records do not register duplicates.
     */
    private void startHeartbeatListener() 
    {
        if (heartbeatListener == null) 
        {
            LOGGER.debug("Attaching heartbeat listener to runtime monitor");
            heartbeatListener = new HubSessionStatisticsHeartbeatListener();
            HubRuntimeMonitor.getInstance().addHeartbeatListener(heartbeatListener);
        }
    }
    
    private void stopHeartbeatListener() 
    {
        if (heartbeatListener != null) 
        {
            LOGGER.debug("Detatching heartbeat listener from runtime monitor");
            HubRuntimeMonitor.getInstance().removeHeartbeatListener(heartbeatListener);
            heartbeatListener = null;
        }
    }
    
    /**
     * A disabled logger discards the record instead of keeping it. Records sent while the feature
     * is off are never processed later.
     */
    public void log(HubSessionStatisticsEvent event) 
    {
        if (!enabled) {
            LOGGER.debug("Ignoring log request. Logger is disabled");
            return;
        }
        
        LOGGER.debug("Adding event to asynchronous queue");
        enqueue(event);
    }
    
    /**
     * Adding and attaching under one lock means a waiting record always has a heartbeat listener
     * to flush it.
     */
    private synchronized void enqueue(HubSessionStatisticsEvent event) 
    {
        queue.add(event);
       	startHeartbeatListener();
    }
 
    /**
     * Draining and detaching happen under the same lock as enqueue. A record added afterwards
     * starts a new listener, and its timer begins from that listener's creation.
     */
    private synchronized List<HubSessionStatisticsEvent> dequeue() 
    {
        List<HubSessionStatisticsEvent> result = new ArrayList<>();
        while (!queue.isEmpty()) {
            result.add(queue.poll());
        }
        stopHeartbeatListener();
        return result;
    }

    /**
     * Records run one by one in queue order after the lock is released, so new records can be
     * queued while processing runs. A HubServiceException ends the loop, and the remaining records
     * of that drained batch are not queued again.
     */
    private void processQueue() 
    {
        try {
            LOGGER.debug("Checking asynchronous queue for events");
            List<HubSessionStatisticsEvent> events = dequeue();
            if (events.size() == 0) {
                LOGGER.debug("No session statistics events to process");
            } else {
                LOGGER.debug("Processing " + events.size() + " events retrieved from queue");
                for(HubSessionStatisticsEvent event : events) {
                    event.process();
                }
            }
        }
        catch (HubServiceException ex) {
            String message = "Service error occurred while merging interview session statistics";
            LOGGER.error(message, ex);
            throw new RuntimeException(message, ex);
        }
    }

    /**
     * Reloads the statistics properties from the config service on each change, which also
     * recomputes the interval. Errors are logged to the hub log and not rethrown into the monitor.
     */
    private final class HubSessionStatisticsPropertiesChangeListener implements HubRuntimePropertiesChangeListener 
    {
        @Override
        public void notify(HubRuntimePropertiesChangeEvent event) 
        {
            try {
                LOGGER.debug("Handling property change event");
                ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
                setProperties(service._getDeploymentStatisticsProperties());
            } catch (Throwable ex) {
                HUB_LOGGER.error("Unexpected exception occurred while handling deployment statistics properties change", ex);
            }            
        }
    }
    
    /**
     * Switches logging on or off from the feature set carried by the event. Errors are logged and
     * not rethrown.
     */
    private final class HubSessionStatisticsFeatureSetChangeListener implements HubRuntimeFeatureSetChangeListener {
        @Override
        public void notify(HubRuntimeFeatureSetChangeEvent event) {
            try {
                LOGGER.debug("Handling feature set change event");
                setEnabled(event.getFeatureSet());
            } catch (Throwable ex) {
                HUB_LOGGER.error("Unexpected exception occurred while handling deployment statistics feature set change", ex);
            }
        }
    }

    /**
     * Throttles flushing. Heartbeats within one interval of the last check do nothing, and a later
     * heartbeat drains the queue.
     */
    private final class HubSessionStatisticsHeartbeatListener implements HubRuntimeMonitorHeartbeatListener 
    {
        /**
         * Set when the listener is created, so the first flush waits a full interval after the
         * listener was attached.
         */
        private long lastCheckTime = System.currentTimeMillis();

        @Override
		public void notify(HubRuntimeMonitorHeartbeatEvent event) 
		{
            // Example: with a 60000 ms interval, a heartbeat 60000 ms after the last check is
            // still skipped, and one at 60001 ms flushes.
            if (System.currentTimeMillis() - lastCheckTime <= interval) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Logging interval has not yet passed. Ignoring heartbeat event");
                }
                return;
            }
            try {
                processQueue();
            } catch (Throwable ex) {
                HUB_LOGGER.error("Unexpected exception when processing asynchronous interview statistics", ex);
            } finally {
                // The timer is reset even when processing fails, so a failing batch is not retried
                // until the next interval has passed.
                lastCheckTime = System.currentTimeMillis();
            }
        }
    }
}
