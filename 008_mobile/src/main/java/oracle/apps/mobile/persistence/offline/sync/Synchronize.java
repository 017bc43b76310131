package oracle.apps.mobile.persistence.offline.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.offlinePackage.DownloadPackage;
import oracle.apps.mobile.persistence.offline.offlinePackage.IDownloadPackageCallback;
import oracle.apps.mobile.persistence.offline.offlinePackage.IUploadPackageCallback;
import oracle.apps.mobile.persistence.offline.offlinePackage.UploadPackage;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;

/**
 * Class contains uploading and downloading offline packages.
 * Synchronization is started from here.
 */
public class Synchronize
{
  private static ADFMobileLogger  logger                       = 
    ADFMobileLogger.createLogger(Synchronize.class);
  
  private static boolean _syncInProgress = false;
  private static boolean _packageDownloadInProgress = false;
  private static boolean _packageUploadInProgress = false;
  private static ScheduledExecutorService _syncExecutor = null;

  /**
   * The shared instance.
   */
  private static Synchronize _synchronize = null;
  
  private Synchronize()
  {
    super();
  }

  /**
   * Gets the shared instance
   * @return
   */
  public static Synchronize getInstance()
  {
    // Lazy creation without synchronization, so two threads calling at the same moment may each
    // build their own instance.
    if(_synchronize == null)
      _synchronize = new Synchronize();
    
    return _synchronize;
  }
  
  /**
   * Launches a separate thread and starts 
   * the Download process
   * @param callback
   */
  public void startPackageDownload(IDownloadPackageCallback callback)
  { 
    if(Utility.isOfflineEnabled() && _packageDownloadInProgress!= true) 
    {
      // The flag is set before the worker starts, so a second call in the meantime is ignored;
      // only PackageDownloadThread clears it again.
      _packageDownloadInProgress = true; 
      Thread packageDownloadThread = new Thread(new PackageDownloadThread(callback)); 
  
      // A new single-thread executor is made for every download and handed to the callback, which
      // can then reach it later.
      ExecutorService packageDownloadExec = Executors.newSingleThreadExecutor();
      packageDownloadExec.execute(packageDownloadThread);
      callback.addExecutor(packageDownloadExec); 
      
    }
  }

  /**
   * Launches a separate thread and starts 
   * the Upload process
   * 
   */
  public void startPackageUpload(IUploadPackageCallback callback)
  { 
    if(Utility.isOfflineEnabled() && _packageUploadInProgress!= true) 
    {
      // Cleared only at the end of PackageUploadThread.run, so at most one upload runs at a time.
      _packageUploadInProgress = true; 
      Thread packageUploadThread = new Thread(new PackageUploadThread(callback)); 
      packageUploadThread.start(); 
    }
  }
  
  /**
   * This will kick off processing all the transactions that are queued to go to the
   * server if the device is online and writing is enabled.
   */
  public void processPendingTransactions(final IProcessPendingTransactionCallback callback) {
    // Returns without calling the callback when the device is offline or writing is disabled, so
    // callers must not wait on it in that case.
    if (Utility.isOffline()  || !Utility.isWriteEnabled()) {
      return;
    }
    TypeLibrary lib = TypeLibrary.getInstance();
    try {
      // A failure here is only logged; the callback may then never be called.
      lib.processPendingTransactions(null, callback);
    } catch (Exception ex) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning("XXX: XXX: Exception while procesing pending transaction q via sync.");
        }
      }
    
  }

  /**
   * Launches a separate thread and starts the traversal.
   * @param listener
   */
  public void startSynchronization(ITraversalListener listener)
  { 
    startSynchronization(listener, 0);
  }

  /**
   * Launches a separate thread and starts the traversal
   * after a delay(ms) of the parameter delay. 
   * @param listener
   * @param delay Millisecond delay to start traversal from starting it.
   */
  public void startSynchronization(ITraversalListener listener, int delay)
  {
    startSynchronization(listener, null, delay);
  }

  /**
   * Launches a separate thread and starts the traversal
   * after a delay(ms). If a sync interval is configured the traversal
   * is repeated at that interval (minutes).
   * @param listener
   * @param delay Millisecond delay to start traversal from starting it.
   */
  public void startSynchronization(ITraversalListener listener, ITraversalProgessListener traversalProgressListener,
                                   int delay)
  {
    if (Utility.isOfflineEnabled()) 
    {
      if(logger.isLoggable(Level.INFO))
        logger.info("Utility.isOfflineEnabled()");
      
      if (_syncInProgress != true) 
      {
        if(logger.isLoggable(Level.INFO))
          logger.info("!_syncInProgress");
        
        // Cleared by TraverseThread when a run ends, or from outside through setSyncInProgress.
        _syncInProgress = true;
        Thread traverseThread = 
            new Thread(new TraverseThread(listener, traversalProgressListener, delay));
  
        // The value -1 means no repeating interval; it stays -1 when the setting is missing or is
        // not a number.
        long syncInterval = -1;
        try
        {
          String syncIntervalStr = ApplicationConfiguration.offlineSettings.get("syncInterval").toString();
          syncInterval = Long.parseLong(syncIntervalStr);
        }
        catch(Exception e)
        {
          // Log the exception
          logger.warning("XXX: Error while trying to queue traversal");
          logger.warning(e.getStackTrace().toString());
        }
        
        if(syncInterval <= 0)
        {
          if(logger.isLoggable(Level.INFO))
            logger.info("syncInterval == -1");
          
          traverseThread.start();
        }
        else
        {
          if(_syncExecutor != null)
            _syncExecutor.shutdown();
          ScheduledExecutorService executor = 
            Executors.newScheduledThreadPool(1);          
          _syncExecutor = executor;
          // Each scheduled run reuses the same Thread object only as a Runnable. Its run clears
          // _syncInProgress after every pass, so a later call can start a new schedule, which
          // replaces this one.
          executor.scheduleAtFixedRate(traverseThread, 0L, syncInterval, TimeUnit.MINUTES);
        }
      } 
    }
  }

  /**
   * This method is run on a background thread and performs the traversal
   * 
   * @param listener 
   * @param delay Millisecond delay to start traversal from starting it.
   */
  private static void _traverse(ITraversalListener listener, ITraversalProgessListener traversalProgressListener, int delay)
  {
    if (!Utility.isOffline())
    {
      // Accept the delay
      try
      {
        if(logger.isLoggable(Level.INFO))
          logger.info("Trying Thread.sleep(delay)" + delay);
        
        // The delay is in milliseconds; a negative delay makes Thread.sleep throw
        // IllegalArgumentException, which the interrupt handler does not catch.
        Thread.sleep(delay);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
        if (logger.isLoggable(Level.WARNING))
        {
          logger.warning("XXX: XXX: Exception while delaying start of traversal with delay : "+delay);
          Utility.debugTrace(e.getMessage(),Utility.TRACE.OFF);
        }
        // Clears the interrupted status of the thread
        Thread.interrupted();
      }
      finally
      {
        // Even if the thread got interrupted we want to continue traversal
        if(Traversal.isInterrupted()!=true)
        {
          if(logger.isLoggable(Level.INFO))
            logger.info("!Traversal.isInterrupted()");
          
          Traversal traversal = Traversal.newInstance();
          traversal.traverse( listener, traversalProgressListener);
        }
        else
        {
          // Stop the traversal
          logger.severe("Traversal.isInterrupted()!!!");
        }
      }
    }
  }

  public static void setSyncInProgress(boolean _syncInProgress)
  {
    Synchronize._syncInProgress = _syncInProgress;
  }

  public static boolean isSyncInProgress()
  {
    return _syncInProgress;
  }

  static class TraverseThread implements Runnable
  {
    int _delay;
    private ITraversalListener _listerner;
    private ITraversalProgessListener _progressListener;

    public TraverseThread(ITraversalListener listener, ITraversalProgessListener progressListener, int delay )
    {
      _listerner = listener;
      _progressListener = progressListener;
      _delay = delay;
    }

    public void run()
    {
      try
      {
        System.out.println("TraverseThread.run()");
        Synchronize._traverse(_listerner, _progressListener, _delay);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      // Reached even when the traversal throws, because the exception is caught above.
      _syncInProgress = false;
    }
  } // end class TraverseThread
  
  static class PackageDownloadThread implements Runnable
  {
    private IDownloadPackageCallback _callback; 
    
    /**
     * Constructor
     */
    public PackageDownloadThread(IDownloadPackageCallback callback)
    {
      _callback = callback;
    }
    
    public void run()
    {
      try
      { 
        DownloadPackage dp = new DownloadPackage(_callback);
        dp.processPackages(); 
      }
      catch(Exception e)
      { 
      } 
      // The flag is reset after any failure too, since every exception is swallowed, so a new
      // download can always be started.
      _packageDownloadInProgress = false;
    }
  } // end class PackageDownloadThread
  
  static class PackageUploadThread implements Runnable
  {
    private IUploadPackageCallback _callback; 
    
    /**
     * Constructor
     */
    public PackageUploadThread(IUploadPackageCallback callback)
    {
      _callback = callback;
    }
    
    public void run()
    {
      try
      { 
        UploadPackage up = new UploadPackage(_callback);
        up.processPackages(); 
      }
      catch(Exception e)
      { 
      } 
      // As with downloads, failures are swallowed and the flag is always cleared.
      _packageUploadInProgress = false;
    }
  } // end class PackageUploadThread
  
} // end class Synchronize
