/*
 * Handles the end of an offline upload package, marking the upload complete and going further only
 * once SyncRestComplete is also true. It then refreshes the offline flag. With syncDownload set,
 * it waits for pending-transaction processing and scans the pending queue for failures: a failure
 * shows a popup and stops, while success launches the contacts hook and switches to the Initialize
 * feature. Without syncDownload, it launches the hook and refreshes the pending sync view.
 * invokeContactsApp builds a return URL from an application-scope value and hands it to container
 * JavaScript.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.util.ArrayList;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.persistence.offline.offlinePackage.IUploadPackageCallback;
import oracle.apps.mobile.util.Utility;

public class UploadPackageCallback implements IUploadPackageCallback{

    private final Class LOG_CLASS = this.getClass();

    public UploadPackageCallback() {
        super();
    }

    @Override
    public void endedUploadProcess() {
        final String LOG_METHOD = "endedUploadProcess()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(this.getClass(), "endedUploadProcess()",
                                     "Finish Upload Package ... =================== END ======================");
        // Written before SyncRestComplete is read; if that flag is not true, setting this flag is
        // the only effect of the call.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.UploadPkgComplete}", true);
        Boolean syncRestComplete = 
            (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}");
        // Continues only if SyncRestComplete has been set to true.
        if (Boolean.TRUE.equals(syncRestComplete)) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "popupUtilsShowPopup",
                                                                      new Object[] { "closePopUp" });
            // Same inversion as after a traversal: a true result from isWriteWhenNetworkAvailable
            // stores isOffline as false.
            boolean mWriteWhenNetworkAvailable = !AppUtilBean.isWriteWhenNetworkAvailable();
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                          mWriteWhenNetworkAvailable);
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Offline Flag :: " + mWriteWhenNetworkAvailable);
            Utility.recalculateIsOffline();
            Boolean syncDownload = 
                (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.syncDownload}");
            // A null syncDownload is treated as false and takes the upload-only branch.
            if (null != syncDownload && syncDownload.equals(Boolean.TRUE)) {

                //Wait until pending transaction processing has finished
                TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                // Polls every 5 seconds on the calling thread until processing ends, with a popup
                // shown before the loop and closed after it; an interrupt is logged and the loop
                // keeps polling.
                if (mTypeLibrary.get_isPendingTxnProcessInProgress()) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                 "Process Pending Transaction is Running, so starting a while loop to cause delay. ");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] { "showPopUp" });
                    while(mTypeLibrary.get_isPendingTxnProcessInProgress()){
                        try {
                            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                                         "Sleeping for 5 sec until process pending transaction is complete.");
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);   
                        }
                    }
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] { "closePopUp" });
                }
                CommonLoggingUtils.logSevere(this.getClass(), "endedUploadProcess()",
                                             "syncDownload :: " + syncDownload.toString());
                // Scans the queue from last to first and stops at the first "failed" status,
                // matched case-insensitively. For example, with 3 items i runs 2, 1, 0 and stops
                // at -1. An empty queue skips the loop and leaves failedPtq false.
                boolean failedPtq = false;
                ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
                ptqItemList = new PendingTransactionQItems().getPendingTransactions();
                for(int i = (ptqItemList.size() - 1); i != -1; i--){
                    PendingTransactionQItem ptqItem = ptqItemList.get(i);
                    String transStatus = ptqItem.getTransactionStatus();
                    if("failed".equalsIgnoreCase(transStatus)){
                        failedPtq = true;
                        break;
                    }
                }
                
                // Cleared on both the failure and the success outcome.
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownloadFromInit}", false);
                if(failedPtq){
                    CommonLoggingUtils.logSevere(this.getClass(), "failedPtq",
                                                 "One or more Pending Transactions failed.");
                    // On failure, syncDownload and initiateFullSync are cleared and the failure
                    // popup is shown; the early return skips the contacts hook and the feature
                    // switch.
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownload}", false);
                    AdfmfJavaUtilities.setELValue("#{applicationScope.initiateFullSync}", null);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[] { "showFailedPopUp" });
                    return;
                }                            
                invokeContactsApp();                            
                CommonLoggingUtils.logSevere(this.getClass(), "Sync Success",
                                                 "Go to Initialize feature for download.");
                // Opens Initialize for the download and disables the feature this callback runs
                // in.
                AppUtilBean.resetNewFeatureAndDisableOldFeature("Initialize",
                                                                AdfmfJavaUtilities.getFeatureId());
            } else {
                invokeContactsApp();
                CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD,
                                             "Upload Success :: Only Upload so go to PendingSync feature.");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "popupUtilsShowPopup",
                                                                          new Object[] { "refreshPendingSync" });
            }
        }
    }
    
    public void invokeContactsApp() {
        final String LOG_METHOD = "invokeContactsApp()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String uriContactProfileVal = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.uriContactProfileVal}");
        // Null, empty and the literal text "NULL" all skip the launch.
        if (null != uriContactProfileVal && !"".equals(uriContactProfileVal) && !"NULL".equals(uriContactProfileVal)) {
            String urlText = uriContactProfileVal + "?action=upload&onReturn=cg://";                        
            CommonLoggingUtils.logSevere(this.getClass(), "invokeContactsApp()", "urlText: "+urlText);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "launchContactApp",
                                                                      new Object[] { urlText });
        }                    
    }
}
