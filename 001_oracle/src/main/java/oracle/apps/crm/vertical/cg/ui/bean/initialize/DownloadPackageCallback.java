/*
 * Callback for the end of an offline package download: it logs the end and starts synchronization
 * through Synchronize.getInstance(), reporting to the listener held in the public listener field.
 * It also keeps a list of executors that callers register and read back.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.offline.offlinePackage.IDownloadPackageCallback;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;

/**
 * Callback called at the end of a package download.
 * It starts a synchronization.
 */
public class DownloadPackageCallback implements IDownloadPackageCallback {
    public TraversalListener listener = new TraversalListener();
    List<ExecutorService> executorsList = new ArrayList<ExecutorService>();
    public DownloadPackageCallback() {
        super();
    }
    
    @Override
    public void endedDownloadProcess() {
        CommonLoggingUtils.logSevere(this.getClass(), "Finish Downdload Package ...",
                                     "=================== END ======================");
        Synchronize sync = Synchronize.getInstance();                                    
        sync.startSynchronization(listener);
    }
    
    public void addExecutor(ExecutorService e) {
        executorsList.add(e);        
    }
    /**
     * Returns the live list itself, so additions through it or through addExecutor are seen by
     * every caller.
     */
    public List<ExecutorService> getAllExecutors() {
        return executorsList;
    }

}
