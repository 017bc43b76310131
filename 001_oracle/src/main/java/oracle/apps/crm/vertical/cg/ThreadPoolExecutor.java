/*
 * Wraps a lazily created singleton pool of five worker threads and keeps the Future of each
 * submitted task in one of two lists, one for general tasks and one for route settlement tasks.
 * Callers submit work through executeThread or executeRouteSettlementThread, then poll
 * areAllThreadsDone or block in areAllRouteThreadsDone, and empty the general list with
 * clearActiveThreadList between batches. shutdownAndAwaitCompletion stops the pool; afterwards
 * only executeThread builds a new one.
 */
package oracle.apps.crm.vertical.cg;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

/**
 * Shares its simple name with java.util.concurrent.ThreadPoolExecutor, which is not imported here;
 * code that uses both must qualify one of them.
 */
public class ThreadPoolExecutor {

    private final Class LOG_CLASS = getClass();
    private ExecutorService executor;
    private static ThreadPoolExecutor threadObj;
    /**
     * Futures from executeThread stay here until clearActiveThreadList runs; routeFutures has no
     * clearing method in this class.
     */
    List<Future<?>> futures = new ArrayList<Future<?>>();
    List<Future<?>> routeFutures = new ArrayList<Future<?>>();

    private ThreadPoolExecutor() {
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * The constructor is private, so this is the only way to get an instance; the first call
     * creates it and later calls reuse it.
     */
    public static ThreadPoolExecutor getInstance() {
        if (threadObj == null) {
            threadObj = new ThreadPoolExecutor();
        }
        return threadObj;
    }

    public synchronized void executeThread(Runnable worker) {
        final String LOG_METHOD = "executeThread()";
        try {
            // Check and re-create the executor if need be
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(5);
            }
            if (executor.isShutdown() == false) {
                Future<?> f = executor.submit(worker);
                futures.add(f);
            } else {
                new Thread(worker).start();
            }
        } catch (Exception e) {
            // Any exception from submit is logged and that worker does not run.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* Thread finished running *************");
    }

    public void executeRouteSettlementThread(Runnable worker) {
        final String LOG_METHOD = "executeThread()";
        try {
            // Unlike executeThread this never rebuilds the pool: once it is shut down, route work
            // runs on a new unpooled thread and no Future is kept for it.
            if (executor.isShutdown() == false) {
                Future<?> f = executor.submit(worker);
                routeFutures.add(f);
            } else {
                new Thread(worker).start();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     Thread.currentThread().getName() +
                                     "************* Thread finished running *************");
    }

    public boolean areAllThreadsDone() {
        boolean allDone = true;
        // Does not block: it ANDs isDone over every recorded future, so an empty list gives true,
        // one unfinished task gives false, and cancelled or failed tasks count as done.
        for (Future<?> future : futures) {
            allDone &= future.isDone(); // check if future is done
        }
        return allDone;
    }

    public boolean areAllRouteThreadsDone() {
        final String LOG_METHOD = "areAllRouteThreadsDone()";
        boolean allDone = true;
        // Blocks on future.get() for each route task in order, so it returns only after every
        // recorded route task has ended. A task that threw shows up as ExecutionException and is
        // printed, not rethrown.
        for (Future<?> future : routeFutures) {
            try {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "Future result is -  - " + future.get() +
                                           "; And Task done is " +
                                           future.isDone());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        return allDone;
    }

    public void clearActiveThreadList() {
        futures.clear();
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public void shutdownAndAwaitCompletion() {
        final String LOG_METHOD = "shutdownAndAwaitCompletion()";
        try {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       "Calling Shutdown on the threads invoked from complete cache api.");
            // shutdown lets queued and running tasks finish but accepts no new ones. The loop then
            // waits in five-minute slices until the pool terminates, so the call can block for a
            // long time; an interrupt ends the wait and is logged.
            executor.shutdown();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                       "Waiting on all the threads to complete which were invoked from complete cache api.");
            while (!executor.awaitTermination(5, TimeUnit.MINUTES)) {
            }
        } catch (InterruptedException e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

    }

}
