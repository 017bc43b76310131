/*
 * Lets the owner of a download run learn when the run ends and collect the executors it started.
 */
package oracle.apps.mobile.persistence.offline.offlinePackage;

import java.util.List;
import java.util.concurrent.ExecutorService;

public interface IDownloadPackageCallback
{
	public void endedDownloadProcess();
	public void addExecutor(ExecutorService exec);
	public List<ExecutorService> getAllExecutors();
}
