package oracle.apps.mobile.persistence.offline.sync;

/**
 * this class defines the contract that is needed to determine when we are done
 * with processing the pending transaction queue.
 */
public interface IProcessPendingTransactionCallback
{
  /**
   * Called once the pending transaction queue has been processed, so the caller knows the queue
   * work is finished.
   */
  public void completedProcessingPendingTransactionQ();
}
