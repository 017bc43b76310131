/*
 * Runs a background loop that, while a user is logged in, checks the offline pending-transaction
 * queue every few minutes and hands pending changes to Synchronize.processPendingTransactions when
 * incremental write sync is enabled. getInstance() returns one shared instance, and start()
 * submits it to a static single-thread executor. On that executor, run() sets the running flag,
 * resets the sleep interval to three minutes and loops until the flag is cleared. Each pass reads
 * application-scope EL values and the offline settings, and begins a container background task
 * before uploading. stop() clears the flag and ends that task through the id run() stored in
 * application scope.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;

public class UpsyncScheduledExeServiceUtil implements Runnable {

    /**
     * Static and public, so one executor is shared by every instance and by outside code; start()
     * replaces it only when it is null or shut down, and run() shuts it down on its
     * incremental-sync-off and interrupt paths.
     */
    public static ExecutorService upsyncExecutor;
    /**
     * Loop guard tested at the top of each pass in run(); startRunning() sets it true and stop()
     * sets it false, possibly from another thread, and the AtomicBoolean makes that change visible
     * to the loop thread.
     */
    private AtomicBoolean upsyncRunning = new AtomicBoolean(false);

    final Class LOG_CLASS = UpsyncScheduledExeServiceUtil.class;
    /**
     * Created lazily by getInstance(); every caller that goes through getInstance() gets this one
     * object, so its running flag and sleep interval are shared.
     */
    private static UpsyncScheduledExeServiceUtil _mUpsyncScheduledExeServiceUtil = null;
    /**
     * Minutes to sleep between passes; run() converts it with TimeUnit.MINUTES, so 3 becomes
     * 180000 ms, and 0 makes passes follow one another with no pause.
     */
    private AtomicInteger mIncrementalSyncSleepDuration = new AtomicInteger(0);

    /**
     * Returns the shared instance, building it on the first call or whenever the field is still
     * null; later calls return that same object.
     */
    public static UpsyncScheduledExeServiceUtil getInstance() {
        CommonLoggingUtils.logSevere(UpsyncScheduledExeServiceUtil.class,
                                     "UpsyncScheduledExeServiceUtil",
                                     "******************** getInstance ********************");
        if (_mUpsyncScheduledExeServiceUtil == null) {
            CommonLoggingUtils.logSevere(UpsyncScheduledExeServiceUtil.class,
                                         "UpsyncScheduledExeServiceUtil",
                                         "******************** getInstance --- Create a new instance of UpsyncScheduledExeServiceUtil class. ********************");
            _mUpsyncScheduledExeServiceUtil = new UpsyncScheduledExeServiceUtil();
        }
        return _mUpsyncScheduledExeServiceUtil;
    }

    public void start() {
        final String LOG_METHOD = "start()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** upsyncExecutor ******************** :: " +
                                     upsyncExecutor);
        // The executor is created when missing or shut down. Each call to start() submits this same instance
        // again, so a second start() queues a second run() behind the first on the single thread.
        if (upsyncExecutor == null || upsyncExecutor.isShutdown()) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "******************** upsyncExecutor is null. Create a newSingleThreadExecutor ********************");
            upsyncExecutor = Executors.newSingleThreadExecutor();
        }
        // submit returns at once and run() proceeds on the executor's thread, so start() never
        // waits on the upload loop.
        upsyncExecutor.submit(this);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void stop() {
        final String LOG_METHOD = "stop()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Clearing the flag does not interrupt run(); the loop sees it only after its current
        // sleep, so up to one full interval can pass before it exits. stop() leaves the executor
        // alive.
        this.upsyncRunning.set(false);

        /**
         * Look up the MAF background task id of a running upload
         * so that the background task can be ended.
         **/

        Object taskId = AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}");
        // run() stores the id here when it begins a background task.
        if (null != taskId) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "******************** endBackgroundTask taskId ******************** :: " +
                                         taskId);
            AdfmfContainerUtilities.endBackgroundTask(taskId);
            // Clearing the scope value keeps a second stop() from ending the same task again.
            AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}",
                                          null);
        }
        taskId = null;
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void startRunning() {
        /**
         * Marks the upsync loop as running.
         **/
        final String LOG_METHOD = "startRunning()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // run() also calls this on entry, so a stop() made while a run is still queued on the
        // executor does not keep that run from looping.
        this.upsyncRunning.set(true);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public boolean isRunning() {
        final String LOG_METHOD = "isRunning()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // Reports only the flag: after stop() it returns false even while run() may still be
        // sleeping before it exits.
        return upsyncRunning.get();
    }

    /**
     * True only when writeEnabled is true and writeWhenNetworkAvailable is true or absent. Values
     * go through toString() and Boolean.valueOf, so only text equal to "true", ignoring case,
     * counts; for example "TRUE" with writeEnabled "yes" gives false. A missing key or any
     * exception while reading falls back to isWriteEnabled() alone.
     */
    public boolean isWriteWhenNetworkAvailable() {
        final String LOG_METHOD = "isWriteWhenNetworkAvailable()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ApplicationConfiguration applicationConfiguration =
                ApplicationConfiguration.getInstance();
            Object writeWhenNetworkAvailable =
                applicationConfiguration.offlineSettings.get("writeWhenNetworkAvailable");
            if (writeWhenNetworkAvailable != null) {
                boolean b =
                    (Boolean.valueOf(writeWhenNetworkAvailable.toString())).booleanValue();
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "writeWhenNetworkAvailable flag :: " +
                                           b);
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return (b && isWriteEnabled());
            } else {
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return isWriteEnabled();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return isWriteEnabled();
        }
    }

    /**
     * Parses the writeEnabled offline setting the same way as the method above; a missing key or
     * any exception gives false, so write sync stays off unless the setting reads true.
     */
    public boolean isWriteEnabled() {
        final String LOG_METHOD = "isWriteEnabled()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ApplicationConfiguration applicationConfiguration =
                ApplicationConfiguration.getInstance();
            Object writeEnabled =
                applicationConfiguration.offlineSettings.get("writeEnabled");
            if (writeEnabled != null) {
                boolean b =
                    (Boolean.valueOf(writeEnabled.toString())).booleanValue();
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "writeEnabled flag :: " + b);
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return b;
            } else {
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return false;
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return false;
        }
    }

    /**
     * Scans the queue from its last item back to the first and stops at the first item whose
     * status is "pending" in any letter case. An empty queue skips the loop, because the start
     * index size() - 1 is already -1, and gives false.
     */
    public boolean isThereAnyPendingSyncRecords() {
        final String LOG_METHOD = "isThereAnyPendingSyncRecords()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean pendingRest = false;
        ArrayList<PendingTransactionQItem> ptqItemList =
            new ArrayList<PendingTransactionQItem>();
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();
        for (int index = ptqItemList.size() - 1; index != -1; index--) {
            PendingTransactionQItem ptqItem = ptqItemList.get(index);
            String transStatus = ptqItem.getTransactionStatus();
            if ("pending".equalsIgnoreCase(transStatus)) {
                pendingRest = true;
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "Found Pending Change in PendingTransaction Table.");
                break;
            }
        }
        return pendingRest;
    }

    /**
     * run() reads this value afresh before every sleep, so a change made while it loops takes
     * effect at the next sleep; run() resets it to 3 when it starts, so a value set before start()
     * is replaced. A negative value makes Thread.sleep throw IllegalArgumentException, which the
     * outer catch in run() logs, ending run() with the flag still set.
     */
    public void populateSleepDurationInterval(int pDuration) {
        final String LOG_METHOD = "defaultSleepDurationInerval()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Provided Duration :: " + pDuration);
        mIncrementalSyncSleepDuration.set(pDuration);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * This Sleep Interval will be default to 3 mins.
     * It can be changed with populateSleepDurationInterval.
     **/
    public void defaultSleepDurationInterval() {
        final String LOG_METHOD = "defaultSleepDurationInerval()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Default Duraton is set to 3 min.");
        mIncrementalSyncSleepDuration.set(3);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * It checks at every sleep interval (3 min by default) if there are any
     * pending records which need to be pushed.
     * If yes then based on some application level setting,
     * it triggers oracle.apps.mobile.persistence.offline.sync.Synchronize.processPendingTransactions() Method
     * in Background.
     *
     */
    public void run() {
        final String LOG_METHOD = "run()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Taken once before the loop, so the elapsed time logged after each sleep counts from the
        // start of run(), not from the start of that pass.
        long startTimeinIf = 0;
        long endTimeinIf = 0;

        startTimeinIf = System.currentTimeMillis();
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "Starting Upsync Process.");
        // Both calls happen on the executor thread each time run() starts: the flag is set again
        // and any interval given earlier through populateSleepDurationInterval() is replaced by 3
        // minutes.
        this.startRunning();
        this.defaultSleepDurationInterval();
        try {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "******************** RUN ********************");
            // Each pass checks login and settings, may start one upload, then sleeps; the flag is
            // tested only here, so stop() takes effect after the sleep that follows it.
            while (this.upsyncRunning.get()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "******************** Executing WHILE Loop ******************** upsyncExecutor :: " +
                                             upsyncExecutor);
                // Exceptions inside a pass are logged and the loop goes on to sleep and try again.
                // These include a failed cast of an EL value or an error from the queue or sync
                // calls.
                try {
                    String isUserLoggedIn =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.isCGUserLoggedIn}");
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                               "Is User Logged In :: " +
                                               isUserLoggedIn);
                    // Only the exact string "Y" counts as logged in; null or any other value skips
                    // straight to the sleep.
                    if ((null != isUserLoggedIn) &&
                        ("Y".equals(isUserLoggedIn))) {

                        Boolean incrementalSyncWriteWhenNetworkAvailable =
                            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.incrementalSyncWriteWhenNetworkAvailable}");

                        // The scope value acts as a cache: configuration is read only while it is
                        // null, so later passes reuse the stored Boolean until something else
                        // clears or changes it.
                        if (null == incrementalSyncWriteWhenNetworkAvailable) {
                            boolean mWriteWhenNetworkAvailable =
                                this.isWriteWhenNetworkAvailable();
                            AdfmfJavaUtilities.setELValue("#{applicationScope.incrementalSyncWriteWhenNetworkAvailable}",
                                                          mWriteWhenNetworkAvailable);
                            incrementalSyncWriteWhenNetworkAvailable =
                                    mWriteWhenNetworkAvailable;
                        }
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                   "Is Incremental Sync Enable :: " +
                                                   incrementalSyncWriteWhenNetworkAvailable);

                        // Unboxing needs a non-null value, which the branch above ensures when the
                        // scope held null.
                        if (incrementalSyncWriteWhenNetworkAvailable) {
                            boolean mPendingChanges =
                                this.isThereAnyPendingSyncRecords();
                            String mForegroundUpsyncInProgress =
                                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.ForegroundUpsyncInProgress}");
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                       "Is Pending Transaction Table has any changes ? :: " +
                                                       mPendingChanges);
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                       "Is Upload Process is manually running by user :: " +
                                                       mForegroundUpsyncInProgress);
                            // An upload starts only when the queue has a pending item and the
                            // foreground flag is exactly "N"; a null flag or any other value skips
                            // this pass.
                            if ((mPendingChanges) &&
                                (null != mForegroundUpsyncInProgress) &&
                                ("N".equals(mForegroundUpsyncInProgress))) {

                                Synchronize sync =
                                    Synchronize.getInstance();
                                TypeLibrary mTypeLibrary =
                                    TypeLibrary.getInstance();
                                Boolean isPendingTxnProcessInProgress =
                                    mTypeLibrary.get_isPendingTxnProcessInProgress();
                                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                           "Is Pending Upload Process is Running in Background ? :: " +
                                                           isPendingTxnProcessInProgress);
                                // When the library reports a pending-transaction run in progress,
                                // this pass starts nothing; a null value throws
                                // NullPointerException on unboxing, which the pass catch logs.
                                if (!isPendingTxnProcessInProgress) {
                                    CommonLoggingUtils.logInfo(LOG_CLASS,
                                                               LOG_METHOD,
                                                               "Starting Background Task MAF Process.");

                                    // The background task is begun and its id stored in
                                    // application scope before the upload, so that stop() can end
                                    // it; processPendingTransactions is then called from this
                                    // executor thread with the callback.
                                    Object mProcessPendingTransactionTaskId =
                                        AdfmfContainerUtilities.beginBackgroundTask("Starting Upsync Process",
                                                                                    new UpsyncScheduledExeConsumerUtil());

                                    AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}",
                                                                  mProcessPendingTransactionTaskId);

                                    CommonLoggingUtils.logInfo(LOG_CLASS,
                                                               LOG_METHOD,
                                                               "Background TaskId Value :: " +
                                                               mProcessPendingTransactionTaskId);
                                    CommonLoggingUtils.logSevere(LOG_CLASS,
                                                                 LOG_METHOD,
                                                                 "******************** mProcessPendingTransactionTaskId ******************** :: " +
                                                                 mProcessPendingTransactionTaskId);
                                    mProcessPendingTransactionTaskId = null;
                                    CommonLoggingUtils.logSevere(this.getClass(),
                                                                 LOG_METHOD,
                                                                 "Startinng REST Payload ... =================== START ======================");
                                    sync.processPendingTransactions(new UpsyncPendingSyncCallback());
                                }
                            }
                        } else {
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                       "STOP and SHUTDOWN UpsyncScheduledExeServiceUtil thread because Incremental Sync is OFF.");
                            // When incremental sync is off, the flag is cleared and the executor
                            // is shut down. The current sleep still runs, and then the loop exits.
                            // A later start() creates a new executor, because a shut-down
                            // executor is not reused.
                            this.stop();
                            upsyncExecutor.shutdown();
                        }
                    }
                } catch (Exception ex) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                    ex);
                }
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Sleep Duration :: " +
                                             this.mIncrementalSyncSleepDuration.get());
                // The sleep follows every pass, whether it uploaded, skipped or failed; an
                // interrupt here, such as from shutdownNow() on the executor, jumps to the
                // InterruptedException handler.
                Thread.sleep(TimeUnit.MINUTES.toMillis(this.mIncrementalSyncSleepDuration.get()));

                endTimeinIf = System.currentTimeMillis();
                // For example, 185250 ms gives min = 3, sec = 185 - 180 = 5 and milisec = 185250 -
                // 180000 - 5000 = 250, logged as "3 min, 5 sec, 250 milisec".
                long pTimeInMilis = endTimeinIf - startTimeinIf;
                long min = TimeUnit.MILLISECONDS.toMinutes(pTimeInMilis);
                long sec =
                    TimeUnit.MILLISECONDS.toSeconds(pTimeInMilis) - TimeUnit.MINUTES.toSeconds(min);
                long milisec =
                    TimeUnit.MILLISECONDS.toMillis(pTimeInMilis) - TimeUnit.MINUTES.toMillis(min) -
                    TimeUnit.SECONDS.toMillis(sec);
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Time Running Upload Process :: " +
                                             String.format("%d min, %d sec, %d milisec",
                                                           min, sec,
                                                           milisec));
            }
        } catch (InterruptedException ie) {
            // An interrupted sleep ends the loop: the flag is cleared, any stored background task
            // is ended and the executor is shut down, so the next start() must create a new
            // executor.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ie);
            this.stop();
            upsyncExecutor.shutdown();
        } catch (Exception ex) {
            // Any other exception escaping the loop, such as an IllegalArgumentException from
            // Thread.sleep, is only logged; run() then returns with the flag still set and the
            // executor left running.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
    }
}
