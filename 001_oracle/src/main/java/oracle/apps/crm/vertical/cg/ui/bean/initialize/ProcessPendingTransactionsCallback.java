/*
 * Runs when the pending transaction queue finishes. It marks REST sync as done and clears the
 * foreground upsync flag, and only when the package upload is also complete does it go on. It then
 * closes the popup, recomputes the offline flag, and routes the user. If a download was requested,
 * it checks the queue for failed items and either shows the failed popup or switches to the
 * Initialize feature. If only an upload was done, it refreshes the PendingSync page.
 * invokeContactsApp, which opens the contacts app with a stored profile URI, runs before
 * navigation on both success paths.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.persistence.offline.sync.IProcessPendingTransactionCallback;
import oracle.apps.mobile.util.Utility;

public class ProcessPendingTransactionsCallback implements IProcessPendingTransactionCallback {
    
    private final Class LOG_CLASS = this.getClass();
    
    public ProcessPendingTransactionsCallback() {
    }

    /**
     * Sets the two completion flags first, then does nothing more unless UploadPkgComplete is
     * exactly TRUE; null or false ends the method there.
     */
    public void completedProcessingPendingTransactionQ() {
        final String LOG_METHOD = "completedProcessingPendingTransactionQ()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        CommonLoggingUtils.logSevere(getClass(), LOG_METHOD, 
                                        "Finish REST Payload ... =================== END ======================");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}", true);
        AdfmfJavaUtilities.setELValue("#{applicationScope.ForegroundUpsyncInProgress}", "N");
        
        Boolean pkgUploadComplete = (Boolean)
                AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.UploadPkgComplete}");
        
        if (Boolean.TRUE.equals(pkgUploadComplete)) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                        "popupUtilsShowPopup", new Object[] { "closePopUp" });
                
            // isOffline becomes the negation of the write-when-network-available setting; for
            // example a true setting gives false. Utility.recalculateIsOffline then runs after the
            // flag is written.
            boolean mWriteWhenNetworkAvailable = !(AppUtilBean.isWriteWhenNetworkAvailable());
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                          mWriteWhenNetworkAvailable);
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Offline Flag :: " +  mWriteWhenNetworkAvailable);
            Utility.recalculateIsOffline();

            Boolean syncDownload =
                (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.syncDownload}");

            //If download was initiated, go to initialize feature and display appropriate dialog...
            if (null != syncDownload && syncDownload.equals(Boolean.TRUE)) {
                CommonLoggingUtils.logSevere(getClass(), LOG_METHOD,
                                                "syncDownload :: " +
                                                syncDownload.toString());
                boolean failedPtq = false;
                ArrayList<PendingTransactionQItem> ptqItemList =
                        new ArrayList<PendingTransactionQItem>();
                ptqItemList = new PendingTransactionQItems().getPendingTransactions();

                // Walks the queue from last item to first and stops at the first status equal to
                // "failed", ignoring case. Any failed item anywhere sets the flag, and an empty
                // queue leaves it false.
                for (int i = ptqItemList.size() - 1; i != -1; i--) {
                    PendingTransactionQItem ptqItem = ptqItemList.get(i);
                    String transStatus = ptqItem.getTransactionStatus();
                    if ("failed".equalsIgnoreCase(transStatus)) {
                        failedPtq = true;
                        break;
                    }
                }

                // Cleared before branching, so both the failed and the success path leave it
                // false.
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownloadFromInit}",
                                              false);

                //if there are failed PTQs, DO NOT go to Initialize. Show message that there were Failed PTQs.
                if (failedPtq) {
                    CommonLoggingUtils.logSevere(getClass(), LOG_METHOD,
                                                 "One or more Pending Transactions failed.");
                    // With syncDownload cleared, a later completion takes the upload-only branch,
                    // and initiateFullSync is also reset to null.
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownload}",false);
                    AdfmfJavaUtilities.setELValue("#{applicationScope.initiateFullSync}",null);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                                                AdfmfJavaUtilities.getFeatureId(),
                                                "popupUtilsShowPopup",new Object[] { "showFailedPopUp"});
                } else {
                    // The contacts app is launched before the switch to Initialize.
                    invokeContactsApp();
                    CommonLoggingUtils.logSevere(getClass(), LOG_METHOD,
                                                 "Sync Success :: Go to Initialize feature for download.");
                    //Download was successful. Move to Initialize and display sync success message
                    AppUtilBean.resetNewFeatureAndDisableOldFeature(
                            "Initialize",AdfmfJavaUtilities.getFeatureId());
                }
            } else {
                invokeContactsApp();
                CommonLoggingUtils.logSevere(getClass(), LOG_METHOD,
                                                "Upload Success :: Only Upload so go to PendingSync feature.");
                //Only upload done. Display success message on PendingSync page
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { "refreshPendingSync" });
            }
        }
    }
    
/*
  * Launches the contacts app with the stored contact profile URI, if any
  */
     public void invokeContactsApp(){
         final String LOG_METHOD = "invokeContactsApp()";
         CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
         String uriContactProfileVal =  (String)AdfmfJavaUtilities.getELValue("#{applicationScope.uriContactProfileVal}");
         // Nothing is launched when the stored value is null, empty, or the literal text "NULL".
         if(null != uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)){
             String urlText = uriContactProfileVal+"?action=upload&onReturn=cg://";
             CommonLoggingUtils.logSevere(getClass(), LOG_METHOD,"urlText: "+urlText);
             AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                       "launchContactApp",
                                                                       new Object[] { urlText });
         }
    }
}
