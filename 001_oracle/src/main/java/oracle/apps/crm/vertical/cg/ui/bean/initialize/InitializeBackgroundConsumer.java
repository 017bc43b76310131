/*
 * accept looks up the task id stored in application scope under
 * BackgroundProcessDownloadTransactionTaskId, ends that task through AdfmfContainerUtilities and
 * clears the entry; the argument it receives is only logged, and entry, progress and exit are
 * logged around the work.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.util.function.Consumer;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

/**
 * Consumer that ends the background download task.
 */
public class InitializeBackgroundConsumer implements Consumer {
    final Class LOG_CLASS = InitializeBackgroundConsumer.class;
    public InitializeBackgroundConsumer() {
        super();
    }

    @Override
    public void accept(Object t) {
        final String LOG_METHOD = "accept()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);          
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
        "******************** Executing accept of InitializeBackgroundConsumer Consumer to end background task ******************** "); 
        if (null != t) {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Object t Value :: "+t.toString());
        }
        Object taskId = null;
        try{
            // If no id is stored, nothing is ended, so a call with no task pending only logs.
            taskId = AdfmfJavaUtilities.getELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}");
            if(null != taskId){
              CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
            "******************** endBackgroundTask donwload taskId ******************** :: "+taskId);
              AdfmfContainerUtilities.endBackgroundTask(taskId);
              // Clearing the id after ending the task means a second accept finds null and does
              // not end the same task again.
              AdfmfJavaUtilities.setELValue("#{applicationScope.BackgroundProcessDownloadTransactionTaskId}",null);
            }
            
        } catch(Exception ex) {
            // A failure in lookup, end or clear is only logged; if endBackgroundTask throws, the
            // id stays stored for a later call.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);     
        }
        taskId = null;
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
        "******************** Execution complete of InitializeBackgroundConsumer Consumer ********************");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);   
    }
    
}
