/*
 * Collects usage records through three public entry points (a JSON object, a string map, or
 * "key:value" text) and saves them on the device for a later upload. A handler pool adds device
 * info, a timestamp, the region, a hashed user name and an offline flag to each record, then puts
 * it in a bounded queue. A processor pool drains the queue in batches and merges each batch into
 * the JSON file "usagelog", which holds an application-info header and a logRecords array. The
 * read/write lock coordinates these writes with a single background sync thread. About every five
 * seconds that thread checks whether the last upload fell on an earlier calendar day; if so and
 * the device is online, it renames the file, gzips and double Base64-encodes the records, and
 * posts them. The first log call lazily creates the pools and caches the user and application info
 * through _begin, and two further helpers only turn internal object names into display text.
 */
package oracle.apps.mobile.usage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.zip.GZIPOutputStream;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.RestBasedProvider;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UsageMonitor provide the ability to log internal usage information to the users device and to sync it to the
 * server. It is able to handle usage of multiple features at the same time in separate threads.
 *
 *
 */
public final class UsageMonitor {
    private static final ADFMobileLogger _LOGGER =
        ADFMobileLogger.createLogger(UsageMonitor.class);
    /**
     * Set to true by _begin only after the queue and both pools exist; each log entry point checks
     * it to decide whether initialisation is still needed.
     */
    private static AtomicBoolean _started =
        new AtomicBoolean();
    /**
     * Five threads that run the enrichment and queueing of each record, so callers never wait on a
     * full queue.
     */
    private static ExecutorService _logHandlerPool =
        null;
    /**
     * Five threads that run LogProcessor tasks, each draining the queue and writing the file.
     */
    private static ExecutorService _logProcessorPool =
        null;
    /**
     * Holds at most 50 enriched records between _log and a LogProcessor; created in _begin.
     */
    private static LinkedBlockingQueue<JSONObject> _pendingLogs =
        null;
    /**
     * True while a LogProcessor is draining the queue; _log skips submitting another processor
     * while it is set.
     */
    private static AtomicBoolean _processingLogs =
        new AtomicBoolean();

    /**
     * Runnable and thread of the one sync loop; _startSync creates both and _stopSync clears them.
     */
    private static MonitorSyncService _monitorSyncService =
        null;
    private static Thread _syncService =
        null;
    /**
     * Guards the sync thread so that at most one is started at a time.
     */
    private static AtomicBoolean _syncStarted =
        new AtomicBoolean();
    /**
     * Read once in _begin; only its hashCode goes into records.
     */
    private static String _userName=null;

    /**
     * Application fields, filled by _initializeApplicationInfo, form the header of each newly
     * started log file.
     */
    private static String _applicationId;

    private static String _applicationName;

    private static String _applicationVersion;

    private static String _applicationVendor;

    /**
     * Shared by LogProcessor, which takes the read lock to read usagelog and the write lock to
     * rewrite it, and by the sync thread, which takes the write lock to rename it.
     */
    private static final ReentrantReadWriteLock _LOG_FILE_LOG =
        new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock _LOG_FILE_READ_LOCK =
        _LOG_FILE_LOG.readLock();
    private static final ReentrantReadWriteLock.WriteLock _LOG_FILE_WRITE_LOCK =
        _LOG_FILE_LOG.writeLock();
    
    /**
     * Connection name that resolves to the upload base URL; the resource name is appended after a
     * slash.
     */
    private static final String SALES_API_CONNECTION = "salesApi";
    private static final String MOBILE_USAGE_RESOURCE = "mobileUsages";
    /**
     * OfflineCache property holding the time of the last upload as epoch milliseconds in text.
     */
    private static final String LAST_SYNC_USAGE_TIME_KEY = "last_sync_usage";

    /**
     * Monitors JSON log entries to be saved to the device
     * @param info
     */
    public static void logJSONInfo(final JSONObject info) {
        // Null or empty objects are ignored. The given object is itself modified later on a pool
        // thread, when _addMandatoryInfoToLogRecord adds fields to it.
        if ((null != info) && (info.length() > 0)) {
            // Several callers can see false here at once; _begin is synchronized so only one of
            // them creates the pools, and the flag is set only once they exist.
            if (!_started.get()) {
                _begin();
            }
            // The caller returns at once; enrichment and a possibly blocking enqueue happen on a
            // handler thread.
            _logHandlerPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        _log(info);
                    }
                });
        }
    }
    /**
     * Monitors map of data to be saved as a JSON log entry to the device
     * @param info
     */
    public static void logMapInfo(final Map<String,String> info) {
        // The map is read only when the handler task runs, so changes made to it before then show
        // up in the record.
        if ((null != info) && (info.size() > 0)) {
            if (!_started.get()) {
                _begin();
            }
            _logHandlerPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Each entry becomes a top-level string field of a fresh record.
                        JSONObject logRecord =
                            new JSONObject();
                        Set<Map.Entry<String,String>> entries =
                            info.entrySet();
                        for(Map.Entry<String,String> entry : entries) {
                            logRecord.put(entry.getKey(),
                                          entry.getValue());
                        }
                        _log(logRecord);
                    }
                });
        }
    }

    /**
     * Requires text to be formatted in the following manner: key1:value1,key2:value2,etc..
     * @param info
     */
    public static void logTextInfo(final String info) {
        // An empty string passes this check but yields no pairs and so no record.
        if (null != info) {
            if (!_started.get()) {
                _begin();
            }
            _logHandlerPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject logRecord =
                            new JSONObject();
                        // For "screen:Home,action:open" this gives screen=Home and action=open. A
                        // piece with no colon, such as "junk", is skipped, only the first colon
                        // splits, so "t:1:2" gives t="1:2", and "a:" gives a="".
                        String[] values =
                            info.split(",");
                        for(String value : values) {
                            int colIdx =
                                value.indexOf(":");
                            if((-1 != colIdx) && (colIdx < value.length())) {
                                logRecord.put(value.substring(0,
                                                              colIdx),
                                              value.substring(colIdx + 1));
                            }
                        }
                        // Text without any valid pair produces no record at all.
                        if(logRecord.length() > 0) {
                            _log(logRecord);
                        }
                    }
                });
        }
    }

    /**
     * Begin the UsageMonitor
     */
    private static synchronized void _begin() {
        // Only the first thread to enter builds the queue and pools; the flag is set after they
        // are assigned, so the others never reach the submit before the pools exist.
        if (!_started.get()) {
            // With capacity 50, _log's offer fails when the queue is full and falls back to a
            // blocking put, so handler threads wait until a processor drains it.
            _pendingLogs =
                    new LinkedBlockingQueue<JSONObject>(50);
            _logHandlerPool =
                    Executors.newFixedThreadPool(5);
            _logProcessorPool =
                    Executors.newFixedThreadPool(5);
            // The user name and application info are read once here and reused for every record
            // until _end clears them.
            _userName = _getLoggedInUserName();
           _initializeApplicationInfo();
            _started.set(true);
        }
    }

    /**
     * End the UsageMonitor
     */
    private static void _end() {
        // Clearing the flag first makes the next log call rebuild the pools through _begin.
        _started.set(false);
        if (null != _logHandlerPool) {
            try {
                _logHandlerPool.shutdown();
                // Waits up to 300 seconds for handler tasks already submitted; shutdown does not
                // cancel them, so tasks still running then are left running and only the reference
                // is dropped.
                _logHandlerPool.awaitTermination(300L,
                                                 TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                if (_LOGGER.isLoggable(Level.WARNING)) {
                    _LOGGER.warning("_end(): " + e.getMessage());
                }
            } finally {
                _logHandlerPool = null;
            }
        }
        // The final drain, and the clearing of the queue, processor pool, user name and
        // application info in its finally block, happen only when records remain and no processor
        // is draining.
        if (!_processingLogs.get() && null != _pendingLogs &&
            _pendingLogs.size() > 0) {
            try {
                // Let's make sure we process the rest of them!
                _logProcessorPool.submit(new LogProcessor());
                _logProcessorPool.shutdown();
                _logProcessorPool.awaitTermination(300L,
                                                   TimeUnit.SECONDS);
            } catch (Exception e) {
                if (_LOGGER.isLoggable(Level.WARNING)) {
                    _LOGGER.warning("_end(): " + e.getMessage());
                }
            } finally {
                _userName=null;
                _pendingLogs = null;
                _processingLogs.set(false);
                _logProcessorPool = null;
                _deinitializeApplicationInfo();
            }
        }
    }
    
    //This method get the logged in user name using EL expression
    private static String _getLoggedInUserName()
    {
     // Reads the user name from the application preference scope through an EL expression; the
     // cast expects a String or null.
     return (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.userName}");
     
    }

    private static boolean _isOffline() {
        return Utility.isOffline();
    }

    private static void _initializeApplicationInfo() {
        ApplicationInformation appInfo =
            AdfmfContainerUtilities.getApplicationInformation();
        _applicationId =
                appInfo.getId();
        _applicationName =
                appInfo.getName();
        _applicationVersion =
                appInfo.getVersion();
        _applicationVendor =
                appInfo.getVendor();
    }

    private static void _deinitializeApplicationInfo() {
        _applicationId =
                null;
        _applicationName =
                null;
        _applicationVersion =
                null;
        _applicationVendor =
                null;
    }

    /**
     * These four values are written once per log file, as its header, and not into each record.
     */
    private static void _addApplicationInfo(JSONObject jsonObject) {
        jsonObject.put("applicationId",
                       _applicationId);
        jsonObject.put("applicationName",
                       _applicationName);
        jsonObject.put("applicationVersion",
                       _applicationVersion);
        jsonObject.put("applicationVendor",
                       _applicationVendor);
    }

    /**
     * Device values come from UsageConstants and are added to every record.
     */
    private static void _addDeviceInfo(JSONObject jsonObject) {
        jsonObject.put("deviceName",
                       UsageConstants.DEVICE_NAME);
        jsonObject.put("deviceModel",
                       UsageConstants.DEVICE_MODEL);
        jsonObject.put("devicePlatform",
                       UsageConstants.DEVICE_PLATFORM);
        jsonObject.put("deviceOSName",
                       UsageConstants.DEVICE_OS_NAME);
        jsonObject.put("deviceOSVersion",
                       UsageConstants.DEVICE_OS_Version);
    }

    /**
     * Returns "US" when the Territory setting is null, empty, or its lookup throws, so records and
     * the upload always carry a region.
     */
    private static String _getRegion() {
        try {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String territory = (String)userSettingsBean.get("Territory");
            if (null == territory || territory.length() <= 0) {
                territory = "US";
            }
            return territory;
        } catch (Exception e) {
            return "US";
        }
    }
    
    private static JSONObject _getInitialLogJSON() {
        JSONObject logObject = new JSONObject();
        _addApplicationInfo(logObject);
        return logObject;
    }

    private static void _addMandatoryInfoToLogRecord(JSONObject logRecord) {
        // Now let's add some critical infomation that must always be present
        _addDeviceInfo(logRecord);
        // The pattern gives month/day/year and a 12-hour clock with an AM/PM marker, in the
        // device's local time zone; the Locale.US argument fixes the marker text.
        logRecord.put("timestamp",
                      new SimpleDateFormat("MM/dd/yyyy h:mm:ss a",
                                           Locale.US).format(new Date()));
        logRecord.put("region",
                      _getRegion());
        logRecord.put("username", (_userName!=null)? _userName.hashCode():-1); //Only the hash of the user name is logged, -1 when unknown
        logRecord.put("isOffline",
                      _isOffline());
    }

    private static void _log(JSONObject logRecord) {
        // Fields are added to the record in place before it is queued.
        _addMandatoryInfoToLogRecord(logRecord);
       
        // offer returns false once 50 records are waiting; put then blocks this handler thread
        // until a processor frees space. An interrupt during the wait logs a warning and the
        // record is not queued.
        if (!_pendingLogs.offer(logRecord)) {
            try {
                _pendingLogs.put(logRecord);
            } catch (InterruptedException e) {
                if (_LOGGER.isLoggable(Level.WARNING)) {
                    _LOGGER.warning("_log(JSONObject): " + e.getMessage());
                }
            }
        }
        // Skips the submit while a processor is draining, relying on that processor's loop to take
        // this record as well.
        if (!_processingLogs.get()) {
            _logProcessorPool.submit(new LogProcessor());
        }
    }

    /**
     * Returns the existing usagelog file or null; null tells the writer to start a fresh log
     * object.
     */
    private static File _getLogFile() {
        File cacheDir = new File(_getLogFileDirName());
        // When the log directory is missing it is created and null is returned at once, since no
        // file can exist in it yet.
        if(!cacheDir.exists()) {
          cacheDir.mkdir();
        return null;
        }else {
            File logFile = new File(_getLogFileName());
            if(logFile.exists()) {
                return logFile;
            }
        }
        return null;
    }

    private static String _getLogFileName() {
        return _getLogFileDirName() + "/usagelog";
    }

    private static String _getLogFileDirName() {
        // The directory is the path root from AdfmfJavaUtilities for the argument 2, plus "/log";
        // both usage files below live in it.
        return AdfmfJavaUtilities.getDirectoryPathRoot(2) +
            "/log";
    }

    /**
     * The sync thread moves usagelog to this name, so new batches start a fresh usagelog while
     * this batch is uploaded.
     */
    private static String _getLogSyncFileName() {
        return _getLogFileDirName() + "/usageLogSync";
    }

    /**
     * Drains every queued record into one batch, merges that batch into the log file and then
     * makes sure the sync thread is running.
     */
    private static class LogProcessor implements Runnable {

        private static final ADFMobileLogger _LOGGER =
            ADFMobileLogger.createLogger(LogProcessor.class);

        @Override
        public void run() {
            // The busy flag covers only draining the queue, not the file write, so a second
            // processor can start while one writes; _writeLogs lets one write at a time.
            _processingLogs.set(true);
            JSONArray logRecords = new JSONArray();
            while (!_pendingLogs.isEmpty()) {
                // The records keep their queue order within the batch.
                logRecords.put(_pendingLogs.poll());
            }
            _processingLogs.set(false);
            _writeLogs(logRecords);
        }

        /**
         * Static and synchronized, so across all processor threads only one batch is merged and
         * written at a time; an empty batch does nothing and does not even start the sync.
         */
        private static synchronized void _writeLogs(JSONArray logRecords) {
            if (null != logRecords && logRecords.length() > 0) {
                try {
                    // Does the log file exist?
                    File logFile =
                        _getLogFile();
                    JSONObject log = null;
                    // No log file yet, let's start a new log
                    if (null == logFile) {
                        // A new log object is the application header plus the batch, shaped like
                        // {applicationId, applicationName, applicationVersion, applicationVendor,
                        // logRecords:[r1, r2]}.
                        log =
                                _getInitialLogJSON();
                        log.put("logRecords",
                              logRecords);
                    }else if (logFile.exists()) {
                        try {
                            _LOG_FILE_READ_LOCK.lock();
                            // Okay, its there and some logs have already been captured. We need to read the file and
                            // append these logs to that file.
                            FileInputStream fis =
                                new FileInputStream(logFile);
                            // The read lock keeps the sync thread from renaming the file while it
                            // is read; the sync thread can still move the file between this read
                            // and the write below.
                            log = Utility.readJson(fis);
                            fis.close();
                        } finally {
                            _LOG_FILE_READ_LOCK.unlock();
                        }
                        // Log file was empty
                        if (null == log) {
                            log =
                                    _getInitialLogJSON();
                            log.put("logRecords",
                                  logRecords);
                        } else if (log.has("applicationId") &&
                            log.has("logRecords")) {
                            JSONArray existingLogRecords =
                                log.getJSONArray("logRecords");
                            for(int i = 0; i < logRecords.length(); i++) {
                                existingLogRecords.put(logRecords.get(i));
                            }
                            log.put("logRecords",
                                    existingLogRecords);
                        }
                    }
                    if(null != log) {
                        try {
                            // The write lock keeps the sync thread from moving the file mid-write;
                            // PrintWriter replaces the whole file content with the merged object
                            // in UTF-8.
                            _LOG_FILE_WRITE_LOCK.lock();
                            // Now lets write it out
                            PrintWriter writer =
                                new PrintWriter(_getLogFileName(),
                                                "UTF-8");
                            writer.print(log.toString());
                            writer.close();
                        } finally {
                            if (_LOG_FILE_WRITE_LOCK.isHeldByCurrentThread()) {
                                _LOG_FILE_WRITE_LOCK.unlock();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Read, parse and write failures are only logged; the batch is not put back in
                    // the queue.
                    if (_LOGGER.isLoggable(Level.WARNING)) {
                        _LOGGER.warning("_writeLogs(JSONArray): " +
                                        e.getMessage());
                    }
                } finally {
                    // Runs whether or not the write succeeded; _startSync does nothing if the sync
                    // thread is already running.
                    _startSync();
                }
            }
        }
    }

    private static void _startSync() {
        // compareAndSet lets exactly one caller create and start the thread; the flag stays true
        // until _stopSync clears it.
        if (_syncStarted.compareAndSet(false,
                                       true)) {
            _monitorSyncService =
                    new MonitorSyncService();
            _syncService =
                    new Thread(_monitorSyncService);
            _syncService.start();
        }
    }

    private static void _stopSync() throws InterruptedException {
        // Only the caller that flips the flag back stops the loop and waits for the thread; the
        // references are cleared even when the wait throws.
        if (_syncStarted.compareAndSet(true,
                                       false)) {
            try {
                _monitorSyncService.stop();
                _syncService.join();
            } finally {
                _monitorSyncService =
                        null;
                _syncService =
                        null;
            }
        }
    }


    /**
     * Takes effect only while the sync thread exists, and setInterval ignores any value up to
     * 60000 ms.
     */
    public static void setSyncIntervalInMillis(final long millis) {
        if (_syncStarted.get()) {
            _monitorSyncService.setInterval(millis);
        }
    }

    /**
     * Background loop that uploads the saved usage log once the stored time of the last upload
     * falls on an earlier calendar day, and only while the device is online.
     */
    private static class MonitorSyncService implements Runnable {
        private static final ADFMobileLogger logger =
            ADFMobileLogger.createLogger(MonitorSyncService.class);

        /**
         * Lower bound for setInterval and the starting value of _sleepTime.
         */
        private static final long _MINIMUM_SYNC_INTERVAL = 60000L;

        private AtomicBoolean _run =
            new AtomicBoolean();
        private AtomicLong _sleepTime =
            new AtomicLong(_MINIMUM_SYNC_INTERVAL);

        @Override
        public void run() {
            _run.set(true);
            try {
                while (_run.get()) {
                    try {
                    	// Now check the  Last Sync time
                    	OfflineCache cache = new OfflineCache();
                    	String lastSyncUsageTime = cache.getProperty(LAST_SYNC_USAGE_TIME_KEY);
                    	boolean doSync = false;
                    	
                        // No stored time means no upload has been recorded yet, so a sync is due.
                        if(lastSyncUsageTime == null || lastSyncUsageTime.length() == 0) {
                        	doSync = true;
                        }
                    	else
                    	{
                    		Calendar lastUsageSync = Calendar.getInstance();
                    		// Long.valueOf throws on non-numeric text; the outer catch logs it and
                    		// the pass ends.
                    		lastUsageSync.setTimeInMillis(Long.valueOf(lastSyncUsageTime));
                    		
                    		Calendar today = Calendar.getInstance();
                    		today.setTime(new Date());
                    		
                    		//Check if Day is diff
                    		if((lastUsageSync.get(Calendar.YEAR) < today.get(Calendar.YEAR)) ||
                    			((lastUsageSync.get(Calendar.DAY_OF_YEAR) < today.get(Calendar.DAY_OF_YEAR)) &&
                    			(lastUsageSync.get(Calendar.YEAR) == today.get(Calendar.YEAR)))
                    		){
                    			// If the last upload was on day 364 of one year and today is day 2
                    			// of the next, the year test fires. For day 40 and day 41 of the
                    			// same year, the day test fires. On the same day neither fires, so
                    			// the next upload waits for the next day.
                    			doSync = true;
                    		}
                    	}
                    	
                    	if(!_isOffline() && doSync) {
	                        File logFile = _getLogFile();
	                        if(null != logFile && logFile.exists()) {
	                            try {
	                                // Taking the write lock means the rename never overlaps a
	                                // LogProcessor reading or rewriting usagelog.
	                                _LOG_FILE_WRITE_LOCK.lock();
	                                // let's rename the file so no other logs get added while we sync;
	                                // a batch left unsent by a failed upload is sent first, the new
	                                // records wait in usagelog
	                                if (!new File(_getLogSyncFileName()).exists()) {
	                                    Files.move(logFile.toPath(), Paths.get(_getLogSyncFileName()),
	                                               StandardCopyOption.REPLACE_EXISTING);
	                                }
	                            } catch (Exception e) {
	                                if (logger.isLoggable(Level.WARNING)) {
	                                    logger.warning(e.getMessage());
	                                }
	                            } finally {
	                                if (_LOG_FILE_WRITE_LOCK.isHeldByCurrentThread()) {
	                                    _LOG_FILE_WRITE_LOCK.unlock();
	                                }
	                            }
	                            // A failed move is only logged; the sync file opened here can then
	                            // be the unsent batch of an earlier pass or run, or missing, which
	                            // throws into the outer catch.
	                            File logSyncFile =
	                                new File(_getLogSyncFileName());
	                            FileInputStream fis =
	                                new FileInputStream(logSyncFile);
	                            // readJson's result is passed straight to _getUsagePayload, which
	                            // returns an empty string for a null or empty object, and that
	                            // skips the post.
	                            String usagePayload =
	                                _getUsagePayload(Utility.readJson(fis));
	                            fis.close();
	                            if(null != usagePayload && usagePayload.length() > 0) {
	                                RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
	                                RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
	                                // The endpoint is the salesApi connection's URL with
	                                // "/mobileUsages" appended.
	                                String connectionEndPoint =
	                                    restServiceAdapter.getConnectionEndPoint(SALES_API_CONNECTION) + "/" + MOBILE_USAGE_RESOURCE;
	                                // The body is the single JSON object built by
	                                // _getUsagePayload, sent with the ADF resource item JSON media
	                                // type.
	                                RestBasedProvider.getResponseFromPost(connectionEndPoint,
								       SALES_API_CONNECTION,
                                                      usagePayload,
                                                      "application/vnd.oracle.adf.resourceitem+json");
                                    
			 						//When we reach this step, it is assumed that the upload was successfull and
									//so update the sync time here.
	                                cache.setProperty(LAST_SYNC_USAGE_TIME_KEY,  String.valueOf(new Date().getTime()));
	                            }
	                            // sent (or empty): the next move may take its place
	                            logSyncFile.delete();
	                        }
                    	}
                    } catch (Exception e) {
                        // If any step of the pass throws, including the post, the remaining steps
                        // are skipped, so the sync file is not deleted and is sent again on a
                        // later pass.
                        e.printStackTrace();
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("Monitor Sync service failed with an exception. Error message: " +
                                           e.getMessage());
                            
                            Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
                        }
                    }
                    try {
                        // Passes are a fixed five seconds apart; when no sync is due, a pass costs
                        // only one cache read.
                        Thread.sleep(5000L);
                    } catch (Exception e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("Thread sleep failure in Monitor Sync service with an exception. Error message: " +
                                           e.getMessage());
                            
                            Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
                        }
                    }
                }
            } finally {
                try {
                    // Runs when the loop ends or an error escapes it.
                    _stopSync();
                } catch (Exception ex) {
                    logger.warning("Not able to stop Usage Monitor");
                }
            }
        }

        public void stop() {
            // Only switches a running loop off; the loop notices at its next check, after the
            // current pass and its sleep.
            _run.compareAndSet(true,
                               false);
        }

        public void setInterval(final long millis) {
            // For example, 30000 is ignored and 120000 is stored.
            if (millis > _MINIMUM_SYNC_INTERVAL) {
                _sleepTime.set(millis);
            }
        }

        /**
         * Builds the upload body by hand: the ApplicationId from the file header, today's date as
         * yyyy-MM-dd, the region, and EventLogRecord, which holds the logRecords array as JSON
         * text, gzipped and then Base64-encoded twice.
         */
        private String _getUsagePayload(JSONObject log) {
            // An empty string tells the caller to skip the upload.
            if(null == log || log.length() == 0) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append("\""); sb.append("ApplicationId");
            sb.append("\""); sb.append(" : ");
            // getString throws when the header lacks applicationId, which ends the pass in the
            // caller's catch.
            sb.append("\""); sb.append(log.getString("applicationId"));
            sb.append("\"");
            sb.append(","); sb.append("\""); sb.append("EventLogDate");
            sb.append("\""); sb.append(" : ");
            // The date is today's local date when the upload is built, not the dates of the
            // records.
            sb.append("\""); sb.append(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            sb.append("\"");
            sb.append(","); sb.append("\""); sb.append("EventLogCountry");
            sb.append("\""); sb.append(" : ");
            sb.append("\""); sb.append(_getRegion());
            sb.append("\"");
            sb.append(","); sb.append("\""); sb.append("EventLogRecord");
            sb.append("\""); sb.append(" : ");
            sb.append("\"");
            JSONArray logRecordsList = log.getJSONArray("logRecords");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                // getBytes uses the platform's default charset.
                gzip.write(logRecordsList.toString().getBytes());
                gzip.close();
            } catch (IOException e) {
                // After a gzip error the buffer is replaced with an empty one, so the record field
                // encodes zero bytes.
                out = new ByteArrayOutputStream();
                if (logger.isLoggable(Level.WARNING)) {
                    logger.warning("Unable to gzip usage payload : " + e.getMessage());
                }
            }
            // The gzip bytes become Base64 text, and the bytes of that text are Base64-encoded
            // again, so the field carries Base64 of Base64 of the gzip data.
            byte[] encodedByteArray = Base64.getEncoder().encode(out.toByteArray());
            String encodedValue = new String(encodedByteArray);
            
            //Encode the base64 text a second time
            encodedValue = new String(Base64.getEncoder().encode(encodedValue.getBytes()));
            
            //Remove new lines from the encoded text
            String logRecords = "";
            int indexOfNewLine = 0;
            while((indexOfNewLine = encodedValue.indexOf("\n")) > 0){
                logRecords = encodedValue.substring(0, indexOfNewLine) + encodedValue.substring(indexOfNewLine + 1);
            }
            logRecords  = encodedValue;
                
            // The value contains only Base64 characters, so it needs no JSON escaping inside the
            // quotes.
            sb.append(logRecords);
            sb.append("\"");
            sb.append("}");
            return sb.toString();
        }
    }
    
    /**
     * @param cardType
     * @param crmObject
     * @return display name of the view
     */
    public static String getViewName(String cardType,String crmObject)
    {
        // Builds a readable view name from a card type through word swaps and then a space at each
        // lower-to-upper case boundary. A null card type returns null, and any exception returns
        // the name as changed so far.
        try{
              if(cardType == null)
                  {
                    return cardType;
                  }
              
              // The Person and Organization swaps apply only to the contacts or accounts objects,
              // matched case-insensitively, and replace every occurrence.
              if("contacts".equalsIgnoreCase(crmObject)|| "accounts".equalsIgnoreCase(crmObject))
                 {
                    if(cardType.contains("Person"))
                       {
                         cardType = cardType.replace("Person","Contact");
                       }
                    if(cardType.contains("Organization"))
                       {
                         cardType = cardType.replace("Organization","Account");
                       }
                 }
              if(cardType.endsWith("SelectManyListOfValues"))
                    {
                        cardType = cardType.replace("SelectManyListOfValues","MultiSelectPicker") ;
                    }
              else if(cardType.endsWith("SelectOneListOfValues"))
                
                { 
                    cardType = cardType.replace("SelectOneListOfValues","SingleSelectPicker");
                }
                
                
              // "NearbyCustomersMaster" with "nearbyCustomers" becomes "CustomersMap", then
              // "AccountsMap", and after the final spacing "Accounts Map".
              if(cardType.startsWith("Nearby") && cardType.endsWith("Master"))
                {
                  cardType =  cardType.replace("Nearby","").replace("Master", "Map");
				  if(cardType.contains("Customer") && "nearbyCustomers".equalsIgnoreCase(crmObject))
				  {
					  cardType = cardType.replace("Customer", "Account");
				  }
                }
              else if(cardType.startsWith("Conversation") && "conversations".equalsIgnoreCase(crmObject))
                {  
                 // The Conversation case also needs the "conversations" object; the two catalog
                 // cases check only the prefix and replace the whole name.
                 cardType = "Social" ;
                }
             else if(cardType.startsWith("CatalogProductGroups"))
                {
                  
                 cardType = "ProductGroups" ; 
                }
             else if(cardType.startsWith("CatalogProductItems"))
                {  
                  cardType = "ProductItems" ;
                }       
             // With "contacts", "PersonSelectOneListOfValues" becomes
             // "ContactSelectOneListOfValues", then "ContactSingleSelectPicker", and here "Contact
             // Single Select Picker".
             cardType  = cardType.replaceAll("([a-z])([A-Z])", "$1 $2");
             return cardType;
            }catch(Exception e)
                {
                   return cardType;
                }   
              
    }
    /**
     * @param crmObject
     * @return display name of the object type
     */
    public static String getMappedObjectType(String crmObject)
    {
        try{
              if(crmObject == null)
                  {
                      return crmObject;
                  }
               // These fixed names are matched case-insensitively and returned as they are,
               // without passing through _formatText.
               if("conversations".equalsIgnoreCase(crmObject))
               {   
                   return "Social";
               }
                else if("catalogProductGroups".equalsIgnoreCase(crmObject))
               {   
                   return "Product Groups";
               }
                else if("catalogProductItems".equalsIgnoreCase(crmObject))
               {   
                   return "Product Items";
               }
                else if("sourcecodes".equalsIgnoreCase(crmObject))
                {   
                    return "Campaign";
                }
               else if(crmObject.startsWith("nearby"))
               {
                   crmObject =  crmObject.replace("nearby", "");
				   if(crmObject.contains("Customers"))
					{
						crmObject =  crmObject.replace("Customers", "accounts");
					}
               }
			   // Any other name only gets the first letter of each word capitalised;
			   // "opportunities" becomes "Opportunities".
			   crmObject = _formatText(crmObject);  //cascaded Format text for all the other business objects
               return crmObject;
            }catch(Exception e)
                {
                   return crmObject;
                }   
              
    }
	
	/**
	 * Capitalises the first character of each whitespace-separated word, keeps the rest as it is,
	 * drops empty pieces and joins with single spaces. "sales  leads" splits into "sales", "" and
	 * "leads" and gives "Sales Leads"; null or empty input gives an empty string.
	 */
	private static String _formatText(String inputText){
		StringBuilder formatedTextBuilder = new StringBuilder();
		try{
			if(inputText != null && !inputText.isEmpty()){
				String [] wordsInText = inputText.split("\\s");
				for(String word : wordsInText){
					if(!word.isEmpty()){
						formatedTextBuilder.append(String.valueOf(word.charAt(0)).toUpperCase() + word.substring(1) + " "); //Space for next word
					}
				}
			}
		}
		catch(Exception e){ 
			return "";
		}
		return formatedTextBuilder.toString().trim(); //remove last space
	}
	
	
}
