package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides asynchronous services for the uploading, updating, and deleting of Checkpoint objects in a Service Cloud.
 * Enqueues the requested Checkpoint modification and runs it asynchronously.
 *
 */
public final class AsynchronousCheckpointService {

    /**
     * Static entry points only; the class is never instantiated.
     */
    private AsynchronousCheckpointService() {}

    /**
     * Queue a request to set the Checkpoint attachment to a Session API snapshot on a separate thread
     * and continue current Service Client thread. If the Checkpoint queue already has another set/delete checkpoint
     * thread for the current Service Client the previous set request will be queued to be removed at the
     * same time the current set request is queued to be added.
     *
     * @param context Session Connector Context
     * @param sessionSnapshot Interview Session snapshot as byte array to be stored to Service Cloud
     */
    public static void setCheckpoint(ConnectorContext context, byte[] sessionSnapshot) {
        // The constructor queues and starts the worker thread itself, so the new object needs no
        // reference kept here.
        new AsyncCheckpointOperation(context, sessionSnapshot);
    }

    /**
     * Queue a request to delete the Checkpoint attachment on a separate thread and
     * continue current Service Client thread. If the Checkpoint queue already has
     * another set/delete checkpoint thread for the current Service Client the previous set request
     * will be queued to be removed at the same time the current set request is queued to be added.
     *
     * @param context Session Connector Context
     */
    public static void deleteCheckpoint(ConnectorContext context) {
        // A null snapshot is what marks the operation as a delete rather than a set.
        new AsyncCheckpointOperation(context, null);
    }

    /**
     * Internal class queues and executes the Checkpoint modification requests sequentially
     */
    private static class AsyncCheckpointOperation implements Runnable {

        private final static Logger logger =
                LogManager.getLogger(AsynchronousCheckpointService.class);

        /**
         * 300,000 ms is 1,500 polls of SLEEP_MS before a waiting thread stops deferring to the
         * head of the queue.
         */
        private static final int MAX_WAIT_MS = 300_000; // five minutes
        private static final int SLEEP_MS = 200; // poll five times per second

        private final ConnectorContext m_Context;
        private final byte[] m_SessionSnapshot;
        /**
         * Shared per context; every read and write of it must hold its monitor, since each
         * operation runs on its own thread.
         */
        private final List<Thread> m_Queue;
        private Thread m_Thread;

        public AsyncCheckpointOperation(ConnectorContext context, byte[] sessionSnapshot) {
            m_Context = context;
            m_SessionSnapshot = sessionSnapshot;
            // All operations for one context share this list, which is what serialises their
            // writes against each other.
            m_Queue = m_Context.getAsynchronousCheckpointQueue();
            m_Thread = new Thread(this);
            logger.debug("[CHECKPOINT QUEUED] " + m_Thread.getName() + " queued to asynchronously "
                    + (m_SessionSnapshot == null ? "delete" : "set") + " checkpoint for " + context.getContextSummary());
            synchronized (m_Queue) {
                // Index 0 is the running or next-to-run thread and is never removed here; anything
                // at index 1 is a pending request that the newer one makes stale, so the queue
                // holds at most two after the add.
                if (m_Queue.size() > 1) {
                    Thread removedThread = m_Queue.remove(1);
                    logger.debug("[CHECKPOINT SUPERSEDED] " + removedThread.getName() + " queued to "
                            + (m_SessionSnapshot == null ? "delete" : "set") + " checkpoint for " + m_Context.getContextSummary()
                            + " was superseded (and removed) by checkpoint thread " + m_Thread.getName());
                }
                m_Queue.add(m_Thread);
            }
            // Started only after it is in the queue, so run() always finds itself there unless it
            // was superseded meanwhile.
            m_Thread.start();
        }

        /**
         * Wait until thread is at top of queue and then execute the operation pulled from the queue
         * or force execute after MAX_WAIT_MS milliseconds to prevent an endless wait/queue state if
         * unexpected errors occur in queue management
         */
        @Override
        public void run() {

            // sleep in a loop until this thread is at the top of the operations queue
            int timeToWaitMs = 0;
            while (true) {
                synchronized (m_Queue) {
                    // uh-oh, this thread was removed without getting executed through some unexpected error. So, just die.
                    if ((m_Queue.size() == 0) || !(m_Queue.contains(m_Thread))) {
                        return;
                    }
                    // this thread is at top, get out of loop and execute it
                    if (m_Queue.get(0) == m_Thread) {
                        break;
                    }
                    // else this thread has waited five minutes: drop the thread at the top of the queue
                    // and force execute this thread. Something really bad happened for this to happen
                    if (timeToWaitMs >= MAX_WAIT_MS) {
                        // Drops whatever thread is at the head without stopping it, so that thread
                        // may still be running alongside this one.
                        m_Queue.remove(0);
                        break;
                    }
                }
                try {
                    timeToWaitMs += SLEEP_MS;
                    // The previous thread interrupts the new head when it finishes, which cuts
                    // this sleep short; the swallowed InterruptedException is that wake-up signal.
                    Thread.sleep(SLEEP_MS);
                } catch (InterruptedException e) { /* */ }
            }

            TransactionResult result;
            boolean concurrentRequests = false;
            try {
                // execute the operation enqueued by setCheckpoint() or deleteCheckpoint()
                if (m_SessionSnapshot == null) {
                    // Passing true routes failures to the asynchronous service logger.
                    result = CheckpointService.actuallyDeleteCheckpoint(m_Context, true);
                } else {
                    result = CheckpointService.actuallySetCheckpoint(m_Context, m_SessionSnapshot, true);
                }
            } finally {
                // Dequeue and hand-off run in finally so an exception from the call cannot leave
                // this thread at the head and block later requests until the timeout.
                synchronized (m_Queue) {
                    // de-queue this thread first so that next thread in the queue can start as quickly as possible
                    if (!m_Queue.remove(m_Thread)) {
                        // Only false when a forced timeout in another thread already removed this
                        // one, meaning two operations overlapped.
                        concurrentRequests = true;
                    }
                    // notify the next thread in line (i.e. the next thread at the top of the queue) that this thread
                    // just completed and the next thread in line can commence.
                    if (m_Queue.size() > 0) {
                        try {
                            // Wakes the new head from its poll sleep instead of waiting out the
                            // rest of the 200 ms interval.
                            m_Queue.get(0).interrupt();
                        } catch (Exception e) { /*no-op*/ }
                    }
                }
            }
            // log success/failure of operation with optional notification that the operation might be out of date
            // because of continuous queuing of checkpoint modification requests
            if (result.isSuccess()) {
                logger.debug("[CHECKPOINT COMPLETE] " + m_Thread.getName() + " completed task to asynchronously "
                        + (m_SessionSnapshot == null ? "delete" : "set") + " checkpoint for " + m_Context.getContextSummary()
                        + (concurrentRequests ? ". Note: a second thread to set/delete a checkpoint for the same context began "
                        + "before this operation completed." : "."));
            } else {
                logger.error("[CHECKPOINT FAILED] " + m_Thread.getName() + " failed task to asynchronously "
                        + (m_SessionSnapshot == null ? "delete" : "set") + " checkpoint for " + m_Context.getContextSummary()
                        + (concurrentRequests ? ". Note: a second thread to set/delete a checkpoint for the same context began "
                        + "before this operation completed." : "."));
            }
        }
    }
}
