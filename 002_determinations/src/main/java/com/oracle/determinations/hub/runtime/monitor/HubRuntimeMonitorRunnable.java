package com.oracle.determinations.hub.runtime.monitor;

import org.apache.log4j.Logger;

/**
 * Thread body and logic for the {@link HubRuntimeMonitor}.
 * Each refresh occurs after the sleepTime interval has elapsed.
 *
 * @see HubRuntimeMonitor
 *
 * @protection protected hub [*]
 */
final class HubRuntimeMonitorRunnable implements Runnable {

    /**
     * Messages from the monitor thread are logged under this class.
     */
    private static final Logger log = Logger.getLogger(HubRuntimeMonitorRunnable.class);

    /**
     * The thread will finish the while loop is keepAlive is false, (thereby allowing the thread to complete naturally)
     */
    private volatile boolean keepAlive = false;

    /**
     * A handle to that which is monitored.
     */
    private final HubRuntimeMonitor monitor;

    /**
     * The number of milliseconds to sleep between refreshes
     */
    private final long sleepTime;


    /**
     * Constructor. The Runnable should be passed to a Thread.
     *
     * @param monitor handle to that which is monitored.
     * @param sleepTimeMs the number of milliseconds to sleep between refreshes
     *
     * @protection protected hub [*]
     */
    HubRuntimeMonitorRunnable(HubRuntimeMonitor monitor, long sleepTimeMs) {
        // The monitor reference is final and refresh is called on it every loop, so it must not be
        // null.
        this.monitor = monitor;
        // A sleep time of zero makes the loop refresh back to back with no pause.
        this.sleepTime = sleepTimeMs;
    }


    /**
     * @return true if the thread will continue running, i.e. if the run() while loop is running.
     *
     * @protection protected hub [*]
     */
    public boolean isKeepAlive() {
        // Reads the volatile flag, so the value reflects the latest setKeepAlive from any thread.
        return keepAlive;
    }


    /**
     * The thread will finish the while loop is keepAlive is false, (thereby allowing the thread to complete naturally)
     *
     * @protection protected hub [*]
     */
    public void setKeepAlive(boolean keepAlive) {
        // Setting false stops the loop only after the current sleep and refresh finish, because
        // the flag is checked at the top of each pass.
        this.keepAlive = keepAlive;
    }


    /**
     * Main thread run body.
     *
     * @protection protected hub [*]
     */
    @Override
    public void run() {

        // keepAlive starts false, so setKeepAlive(true) must be called before the thread starts or
        // the loop never runs.
        log.info("HubRuntimeMonitor thread starting.");

        while (! Thread.currentThread().isInterrupted() && keepAlive) {

            // Sleep before every refresh, including the first loop

            try {
                // The sleep comes before the refresh, so the first refresh happens one full
                // interval after the thread starts.
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException ex) {
                // Thread.sleep clears the interrupt flag when it throws, so after this catch the
                // loop condition cannot see the interrupt and keeps running; only keepAlive stops
                // it.
                log.debug("Monitor caught interrupt exception. Ignoring", ex);
            }

            try {
                // The refresh still runs after an interrupted sleep, so it may come earlier than
                // the interval.
                monitor.refresh();
            }
            catch (Throwable ex) {
                // Catching Throwable keeps a single failed refresh, even an Error, from ending the
                // thread.
                log.error("Hub Runtime Monitor encountered a problem", ex);
                // log and catch, so the monitor thread keeps operating
            }
        }

        log.info("HubRuntimeMonitor thread ending. keepAlive set to " + keepAlive);
    }
}
