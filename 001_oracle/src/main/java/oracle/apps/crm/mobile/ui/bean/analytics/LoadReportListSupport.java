/*
 * Runs report-list loads for each entity name one at a time. loadReportList takes the entity's
 * LockObject, queues a LoadReportsListThread and starts a TaskScheduler, either on a single-thread
 * executor or in the caller's thread when doWait is set. The scheduler drains that entity's queue
 * and runs each task on its own thread with a 30-second limit; when notifyErrors is set, failures
 * go to the data control's errorCallback. Requests that arrive while the lock is held are queued
 * instead, and the running scheduler picks them up. The lock and queue maps are static, so all
 * instances share them by entity name.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import oracle.apps.mobile.util.ADFMobileLogger;

public class LoadReportListSupport {


	private static ADFMobileLogger logger = ADFMobileLogger.createLogger(LoadReportListSupport.class);
	private static final int THREAD_TIMEOUT = 30; // Threshold in seconds
	private static final int QUEUE_MAX_SIZE = 1;
	/**
	 * An entity's lock is created on its first request and never removed, so later requests reuse
	 * it.
	 */
	private static Map<String, LockObject> threadLockObjects = new HashMap<>();
	private static Map<String, List<Callable>> threadQueue = new HashMap<>(); // keeps track of pending tasks per
	// entity
	private AnalyticsReports dataControl = null;

	public LoadReportListSupport(AnalyticsReports dataControl) {
		this.dataControl = dataControl;
	}

	/**
	 * This method adds a pending thread task to the task list of the entity.
	 * Task sequence is maintained by this list. The number of entries in the
	 * queue is limited to QUEUE_MAX_SIZE.
	 *
	 * @param entityName
	 * @param callable
	 */
	public synchronized void addToThreadQueue(String entityName, Callable callable) {
		// The entity's list is created on first use.
		List<Callable> queueList = threadQueue.get(entityName);
		if (queueList == null) {
			queueList = new ArrayList<>();
			threadQueue.put(entityName, queueList);
		}
		// With QUEUE_MAX_SIZE at 1, at most one task waits per entity. A request made while a task
		// is already waiting is logged and dropped.
		if (queueList.size() < QUEUE_MAX_SIZE) {
			queueList.add(callable);
		}
		else if (logger.isLoggable(Level.SEVERE)) {
			logger.severe(
					"Can't add to queue for " + entityName + ". Max capacity " + QUEUE_MAX_SIZE
					+ " hit.");
		}
	}

	/**
	 * Removes from Thread Queue.
	 *
	 * @param entityName
	 * @return the first pending task, or null if there is none
	 */
	public synchronized Callable removeFromThreadQueue(String entityName) {
		Callable callable = null;
		List<Callable> queueList = threadQueue.get(entityName);
		if (queueList == null) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("QueueList null for " + entityName + ".");
			}
		}
		if (queueList != null && queueList.size() > 0) {
			// Taking index 0 keeps first-in, first-out order, and a null return ends the
			// TaskScheduler loop.
			callable = (Callable) queueList.remove(0);
		}
		else {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("Thread queue empty for " + entityName + ".");
			}
		}
		return callable;
	}

	public void loadReportList(String entityName, boolean doWait, boolean notifyErrors, Map<String, String> params) {

		ExecutorService executor = Executors.newSingleThreadExecutor();
		LockObject lockInstance = null;
		try {
			// The class monitor makes the lock lookup, the busy check and the enqueue one step.
			// TaskScheduler checks for pending tasks under the same monitor before releasing, so a
			// request is either queued for the running scheduler or finds the lock free.
			synchronized (LoadReportListSupport.class) {
				lockInstance = getLockObject(entityName);
				if (lockInstance == null) {
					lockInstance = new LockObject();
					putLockObject(entityName, lockInstance);
				}
				else {
					// If the lock is busy, the scheduler holding it will run the queued task, so
					// this call returns without starting another.
					if (lockInstance.viewLock()) {
						if (logger.isLoggable(Level.SEVERE)) {
							logger.severe("Thread for " + entityName + " is busy."
									+ "Adding to queue if possible.");
						}
						addToThreadQueue(entityName,
								new LoadReportsListThread(entityName, notifyErrors, params));
						return;
					}
				}
			}
			// A new or free lock is taken outside the class monitor; acquireLock waits if another
			// caller took it in between.
			lockInstance.acquireLock();
			addToThreadQueue(entityName, new LoadReportsListThread(entityName, notifyErrors, params));
			TaskScheduler dispatcherThread = new TaskScheduler(entityName, notifyErrors);
			if (!doWait) {
				executor.submit(dispatcherThread);
			}
			else {
				// With doWait, the whole queue is drained in the calling thread before this method
				// returns.
				dispatcherThread.call();
			}

		}
		catch (Exception e) {
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe(e.getClass().getName());
				e.printStackTrace();
			}
			if (notifyErrors) {
				dataControl.errorCallback(entityName, e);
			}
		}
		finally {
			// shutdown lets a submitted scheduler finish but accepts no new work, so the executor
			// thread ends once its scheduler ends.
			executor.shutdown();

		}
	}

	private synchronized void putLockObject(String entityName, LockObject lockInstance) {
		threadLockObjects.put(entityName, lockInstance);
	}


	private synchronized LockObject getLockObject(String entityName) {
		return threadLockObjects.get(entityName);
	}

	/**
	 * Runs the queued tasks of an entity one after another, each with a
	 * timeout, and releases the entity lock when the queue is empty.
	 */
	class TaskScheduler implements Callable<String> {
		private String entityName;
		private boolean notifyErrors;

		public TaskScheduler(String entityName, boolean notifyErrors) {
			this.entityName = entityName;
			this.notifyErrors = notifyErrors;
		}

		@Override
		public String call() throws Exception {

			LoadReportsListThread loadReportsThread;
			while ((loadReportsThread =
					(LoadReportsListThread) LoadReportListSupport.this.removeFromThreadQueue(entityName)) != null) {
				// Each task runs on its own thread, so the scheduler can stop waiting for it after
				// THREAD_TIMEOUT seconds.
				FutureTask future = new FutureTask(loadReportsThread);
				Thread loadthread = new Thread(future);
				loadthread.start();
				try {
					future.get(THREAD_TIMEOUT, TimeUnit.SECONDS);
				}
				catch (TimeoutException | InterruptedException e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe(e.getClass().getName());
						e.printStackTrace();
					}
					if (notifyErrors) {
						dataControl.errorCallback(entityName,
								new TimeoutException(e.getLocalizedMessage()));
					}
				}
				catch (ExecutionException e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe(e.getClass().getName());
						e.printStackTrace();
					}
					if (notifyErrors) {
						// The cause is unwrapped so the callback sees the task's own exception
						// rather than the FutureTask wrapper.
						dataControl.errorCallback(entityName, e.getCause() != null ? e.getCause() : e);
					}
				}
				catch (Exception e) {
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe(e.getClass().getName());
						e.printStackTrace();
					}
					if (notifyErrors) {
						dataControl.errorCallback(entityName, e);
					}
				}
				finally {
					// cancel(true) interrupts a task that is still running after a timeout; it has
					// no effect on a task that has finished.
					future.cancel(true);
				}
			}
			if (logger.isLoggable(Level.SEVERE)) {
				logger.severe("All threads for " + entityName
						+ " are complete.Releasing lock on master thread.");
			}
			LockObject lockInstance = LoadReportListSupport.this.getLockObject(entityName);
			boolean morePending;
			// Tasks may be queued after the loop's last empty poll. Because this check uses the
			// same class monitor as loadReportList, the lock is released only when nothing is
			// pending; otherwise call() runs again to drain the new tasks.
			synchronized (LoadReportListSupport.class) {
				List<Callable> pending = threadQueue.get(entityName);
				morePending = pending != null && !pending.isEmpty();
				if (!morePending && lockInstance != null) {
					lockInstance.releaseLock();

				}
			}
			if (morePending) {
				return call();
			}
			return "";
		}
	}

	/**
	 * Loads the report list data of an entity.
	 */
	class LoadReportsListThread implements Callable<String> {
		private String entityName;
		private boolean notifyErrors;
		private Map<String, String> params;

		public LoadReportsListThread(String entityName, boolean notifyErrors, Map<String, String> params) {
			this.entityName = entityName;
			this.notifyErrors = notifyErrors;
			this.params = params;
		}

		@Override
		public String call() {
			// mark the beginning of the thread
			long beginTime = System.nanoTime();
			try {
				dataControl.loadReportListData(entityName, params);
				// skip the completion notification if the task was interrupted
				if (!Thread.currentThread().isInterrupted()) {
					dataControl.loadingReportListCompleted(entityName);
					if (logger.isLoggable(Level.SEVERE)) {
						logger.severe("Time taken by " + entityName + ":" + (System.nanoTime() - beginTime));
						return "SUCCESS";
					}
				}
				return "SUCCESS";
			}
			catch (InterruptedException e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe(e.getClass().getName());
					e.printStackTrace();
				}
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Time taken for failure of " + entityName + ":" + (System.nanoTime() - beginTime));
				}
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe(e.getClass().getName());
					e.printStackTrace();
				}
				if (notifyErrors) {
					dataControl.errorCallback(entityName, e);
				}
				if (logger.isLoggable(Level.SEVERE)) {
					logger.severe("Time taken for failure of " + entityName + ":" + (System.nanoTime() - beginTime));
				}
			}
			return "";
		}

	}

	/**
	 * Class to control AnalyticsReportsDataControl Thread Execution.
	 *
	 *
	 */
	public static class LockObject {
		private boolean locked = false;

		public boolean viewLock() {
			return locked;
		}

		/**
		 * Clears the flag and wakes one thread waiting in acquireLock.
		 */
		public synchronized void releaseLock() {
			locked = false;
			notify();
		}

		/**
		 * Waits at most once, for a releaseLock notify or an interrupt (which is ignored), and
		 * then marks the lock as held.
		 */
		public synchronized void acquireLock() {
			if (this.locked) {
				try {
					wait();
				}
				catch (InterruptedException ex) {
					// do nothing
				}
			}
			this.locked = true;
		}
	}

}
