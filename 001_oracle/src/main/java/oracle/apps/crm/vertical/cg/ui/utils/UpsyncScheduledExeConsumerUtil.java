/*
 * A Consumer that ends the same pending-transaction background task as UpsyncPendingSyncCallback,
 * reading and clearing the same application-scope key. The accepted argument is logged only when
 * it is non-null and has no effect on whether the task is ended. If both classes run, the first
 * ends the task and the second finds no id and does nothing.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.function.Consumer;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;

/**
 * Raw Consumer, so accept receives a plain Object of any type.
 */
public class UpsyncScheduledExeConsumerUtil implements Consumer {
    final Class LOG_CLASS = UpsyncScheduledExeConsumerUtil.class;
    @Override
    public void accept(Object t) {
        final String LOG_METHOD = "accept()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** " + "Executing accept of UpsyncScheduledExeConsumerUtil Consumer to end background task" +
                                     " " + "******************** ");
        
        if(null != t){
            // Logs the argument's toString at info level; a null argument is skipped, not logged.
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,  "Object t Value :: "+ t.toString());
        }
        try {
            //End the pending background task, if any
            Object taskId = AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}");
            if(null != taskId){
                final String endBackgroundTaskStr = "******************** " + "" + "endBackgroundTask upsync taskId" + " " + "******************** :: "+ taskId;
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, endBackgroundTaskStr);
                // The task is ended before the key is cleared, so a failure here leaves the id in
                // place for a later attempt to find.
                AdfmfContainerUtilities.endBackgroundTask(taskId);
                AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessPendingTransactionTaskId}", null);
            }
            taskId =null;
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // This completion message is written even when ending the task failed, because the catch
        // above only logs the error.
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** " + "Execution complete of UpsyncScheduledExeConsumerUtil Consumer" + " " + "******************** ");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
