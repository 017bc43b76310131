package com.oracle.determinations.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Class maintains a shared reference to a ScheduledExecutorService with a core pool of one thread.
 */
public class StaticExecutor
{
    private static ScheduledThreadPoolExecutor INSTANCE;
    /**
     * Lazily creates the shared executor; all access methods in this class
     * are synchronized to maintain thread safety.
     * @return a reference to the ScheduledExecutorService
     */
    public static synchronized ScheduledExecutorService getExecutor() {

        if (INSTANCE == null) {
            INSTANCE =  new ScheduledThreadPoolExecutor(1);    
            // ScheduledThreadPoolExecutor grows only to its core size, so the maximum of ten and
            // the keep-alive do not add threads here.
            INSTANCE.setMaximumPoolSize(10);           
            INSTANCE.setKeepAliveTime(10, TimeUnit.SECONDS);
        }
        return INSTANCE;
    }
    
    /**
     * Calls the {@code shutdown} method on the Scheduler.
     */
    public  synchronized static void shutdownExecutor() {
        if (INSTANCE != null) {
            INSTANCE.shutdown();
            // Clearing the reference lets the next getExecutor call create a fresh executor after
            // shutdown.
            INSTANCE = null;
        }
    }

    /**
     * Calls the {@code shutdownNow} method on the Scheduler.
     */
    public  synchronized static void shutdownExecutorNow() {
        if (INSTANCE != null) {
            INSTANCE.shutdownNow();
            INSTANCE = null;
        }
    }
}
