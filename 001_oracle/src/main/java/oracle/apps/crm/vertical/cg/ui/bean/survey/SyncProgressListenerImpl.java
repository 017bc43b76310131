/*
 * Listens to survey sync progress. It logs each progress, status, start and finish notice at info
 * level. An error is logged at severe level, and `error` then throws an `AdfException` with a
 * fixed message for the user. That exception propagates back to the code that reported the error.
 */
package oracle.apps.crm.vertical.cg.ui.bean.survey;

import com.oracle.determinations.mobile.event.SyncProgressListener;

import oracle.adfmf.framework.exception.AdfException;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;

public class SyncProgressListenerImpl implements SyncProgressListener {

    private final Class LOG_CLASS = getClass();

    public void progress(int percent) {
        CommonLoggingUtils.logInfo(LOG_CLASS, "progress()","SyncProgressListenerImpl progress() called " +
                             percent + "% complete");
    }
    public void status(String currentStatus) {
        CommonLoggingUtils.logInfo(LOG_CLASS, "progress()","SyncProgressListenerImpl Status call. Current status: " +
                             currentStatus);
    }
    public void started() {
        CommonLoggingUtils.logInfo(LOG_CLASS, "progress()","SyncProgressListenerImpl started() called");
    }
    public void finished() {
        CommonLoggingUtils.logInfo(LOG_CLASS, "progress()","SyncProgressListenerImpl finished() called");
    }
    @Override
    public void error(String errorMessage) {
        CommonLoggingUtils.logSevere(LOG_CLASS, "error()","SyncProgressListenerImpl error() called. Error Message: " +
                                 errorMessage);
        // The caller's message goes only to the log. The exception always carries the same fixed
        // text with severity "ERROR".
        throw new AdfException("OPA download error. Please contact administrator.", "ERROR");    
    }
}
