/*
 * Runs when the offline sync layer finishes its queue of pending transactions. It ends the
 * background task whose id is kept in application scope under
 * BackgroundProcessPendingTransactionTaskId, then clears that entry so a later call finds nothing
 * to end. With no stored id it only logs. Errors are logged rather than passed back to the sync
 * layer.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.persistence.offline.sync.IProcessPendingTransactionCallback;

public class UpsyncPendingSyncCallback implements IProcessPendingTransactionCallback {

    /**
     * The runtime class, used as the logging class.
     */
    private final Class  LOG_CLASS  = this.getClass();

    public UpsyncPendingSyncCallback() {
        super();
    }

    @Override
    public void completedProcessingPendingTransactionQ() {
        final String LOG_METHOD = "completedProcessingPendingTransactionQ()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, 
                                     "Finish REST Payload ... ===================" + " END "  + "======================");

        try {
            //End the pending background task, if any
            Object taskId = AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}");
            if(null != taskId){
                final String endBackgroundTaskStr = "******************** " + "" + "endBackgroundTask taskId" + " " + "******************** :: "+ taskId;
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, endBackgroundTaskStr);
                // The task is ended before the id is cleared. If endBackgroundTask throws, the id
                // stays stored and the catch below logs the error.
                AdfmfContainerUtilities.endBackgroundTask(taskId);
                AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}", null);
            }
            taskId =null;
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
