/*
 * Backs a pending-sync screen: it reads the offline queue of pending transactions, turns it into
 * display rows and per-account store-visit groupings published to pageFlowScope, and starts
 * uploads. The sync actions retry queued work, check server reachability, then start the pending
 * REST push (unless one is already running) and the package upload. They coordinate through EL
 * preference and application-scope flags. getPtqItemList publishes psPaymentIdList, which
 * syncActionListener later reads to create route attachments. The export path writes failed queue
 * items to a CSV, zips it with copied log files, uploads the bundle as a log record and, only on
 * success, deletes the failed items from the queue.
 */
package oracle.apps.crm.vertical.cg.ui.bean.pendingSync;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import lombok.SneakyThrows;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.ui.bean.attachment.AttachmentUtil;
import oracle.apps.crm.vertical.cg.connection.ConnectionOverrideUtils;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.initialize.ProcessPendingTransactionsCallback;
import oracle.apps.crm.vertical.cg.ui.bean.initialize.UploadPackageCallback;
import oracle.apps.crm.vertical.cg.ui.bean.setting.SettingBean;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DeviceInfo;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItem;
import oracle.apps.mobile.persistence.offline.cache.PendingTransactionQItems;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingSyncBean {
    
    /**
     * Localized label bundle, loaded once per class. Its keys supply the operation words and
     * display texts in getPtqItemList and the action labels that pendingSyncActionListener
     * compares against.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");   
    /**
     * Runtime class of this instance, passed as the logging source together with each method's
     * LOG_METHOD name.
     */
    private final Class LOG_CLASS = this.getClass();
 
    public PendingSyncBean() {
        super();
    }
    
    /**
     * Runs the container's JavaScript popup helper with its refreshPendingSync action so the
     * pending list is rebuilt. The event argument is not read.
     */
    public void failedOkListener(ActionEvent actionEvent) {

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[]{ "refreshPendingSync" });
    }
    
    /**
     * No-argument form for callers without an event. It passes null, which works because the event
     * is only forwarded to syncActionListener and is never read along the way.
     */
    public void syncDownloadActionListener() {
        
        syncDownloadActionListener(null);
    }
    
    /**
     * Sync-and-download entry point. Only when the server answers does it set the syncDownload
     * preference and the syncDownloadAction application flag, then run the ordinary sync.
     * Otherwise it shows a network alert and leaves every flag unchanged.
     */
    public void syncDownloadActionListener(ActionEvent actionEvent) {
        CommonLoggingUtils.logSevere(this.getClass(), "Entering syncDownloadActionListener method ...","");
        ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
        // Reachability is checked here and again inside syncActionListener, so a plain sync
        // without download gets the same network guard.
        boolean serverReachable = mConnectionOverrideUtils.isServerReachable();
        if(serverReachable){
            CommonLoggingUtils.logSevere(this.getClass(), "Starting Upload Package ...","=================== START ======================");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.syncDownload}",
                                      true);
            AdfmfJavaUtilities.setELValue("#{applicationScope.syncDownloadAction}",
                                      true);
        
        
            syncActionListener(actionEvent);

       
        }else{
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[]{"Please check your network connection.",
                                                                                   null,
                                                                                   "Network unavailable",
                                                                                   "OK"});
        
        }
    }
    
    /**
     * Main sync routine. It retries queued work and marks the app online. It then either refuses
     * to sync while a finished route settlement report exists, or, with the server reachable,
     * prepares payment attachments, decides whether the pending REST queue must be pushed and
     * starts the package upload. Every exception is logged and swallowed, so the caller gets no
     * failure signal.
     */
    public void syncActionListener(ActionEvent actionEvent) {
        
        String LOG_METHOD = "syncActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
                    
            // Retrying pending transactions and clearing isOffline happen before the reachability
            // check, so both run even when the method later stops with a network alert.
            OfflineCache offCache = new OfflineCache();
            offCache.retryPendingTransactions();
            
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Set Retail Execution Application Online");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                        false);

            String routeSettleStarted = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
            String generatedSettlementReport = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.generatedRouteSettlementReport}");
            // Sync is blocked only when both preferences match exactly: the report flag is YES and
            // the route status is FINISHED. Any other combination, including unset values, goes
            // ahead. In the blocked case the else branch shows a localized warning and nothing is
            // uploaded.
            if (!("YES".equals(generatedSettlementReport) && "FINISHED".equals(routeSettleStarted))){
                CommonLoggingUtils.logSevere(this.getClass(), "Starting Upload Package ...","=================== START ======================");
                ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
                boolean serverReachable = mConnectionOverrideUtils.isServerReachable();
                // On an unreachable server the method returns right after the alert. This skips
                // both uploads and the method-exit log line.
                if(!serverReachable){
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "navigator.notification.alert",
                                                                              new Object[]{"Please check your network connection.",
                                                                                           null,
                                                                                           "Network unavailable",
                                                                                           "OK"});
                                            return;
                } else {
                    try {
                        // psPaymentIdList is filled by getPtqItemList with payment keys whose
                        // payload mentions Attachment. When the value is null or empty, no route
                        // attachments are created.
                        ArrayList<String> mPaymentIds =(ArrayList) AdfmfJavaUtilities.getELValue("#{pageFlowScope.psPaymentIdList}");
                        if (null != mPaymentIds && mPaymentIds.size() > 0){
                            AppointmentDataControl apptDataControl = new AppointmentDataControl("__ORACO__PaymentDSD_cDetail", "Detail");
                            for (String mPaymentId : mPaymentIds) {
                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                             "Creating route attachment from payment attachment.");
                                apptDataControl.createPaymentAttachmentInRoute(mPaymentId);
                            }
                        }
                        // Assessments are deleted only after every listed payment attachment has
                        // been handled. A failure in either step is logged, and the sync still
                        // continues below.
                        SurveyService.deleteAllAssessments();
                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                    }
                    OfflineCache offCache2 = new OfflineCache();
                    // Copies the stored route id preference into pageFlowScope.RouteId before
                    // either upload starts.
                    String routeId = offCache2.getPreference("__ORACO__Route_Id_c");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
                }	
            
                // pendingRest ends true when at least one queue item has status pending in any
                // letter case. The backward scan stops at the first match, so its direction does
                // not change the outcome.
                boolean pendingRest = false;
                
                ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();                  
                ptqItemList = new PendingTransactionQItems().getPendingTransactions();
                for(int i=ptqItemList.size()-1;i!=-1;i--)
                {
                       PendingTransactionQItem ptqItem =  ptqItemList.get(i);
                       String transStatus = ptqItem.getTransactionStatus();
                        if ("pending".equalsIgnoreCase(transStatus)){
                            pendingRest = true;
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                         "Pending changes found.");
                            break;
                        }
                }  
                // Both completion flags are reset to false before either upload starts.
                // SyncRestComplete is set back to true below whenever this method does not start a
                // REST push of its own.
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}",
                                              false);
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.UploadPkgComplete}",
                                              false);
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Recalculating IsOffline Value vi recalculateIsOffline api.");
                // isOffline is recalculated after the flags are reset and before any Synchronize
                // call.
                Utility.recalculateIsOffline();
                
                Synchronize sync = Synchronize.getInstance();
                if (pendingRest) {
                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    // When a pending-transaction run is already in progress, a second one is not
                    // started. Instead the REST part is reported as complete here, and the REST
                    // items are left to the run already in progress.
                    Boolean isPendingTxnProcessInProgress = mTypeLibrary.get_isPendingTxnProcessInProgress();
                    if(!isPendingTxnProcessInProgress){
                
                        // ForegroundUpsyncInProgress is set to Y just before the REST push starts
                        // with a ProcessPendingTransactionsCallback.
                        AdfmfJavaUtilities.setELValue("#{applicationScope.ForegroundUpsyncInProgress}","Y");
                        
                        
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                     "Starting Pending Trasactions via manual upload process. Using callback class as ProcessPendingTransactionsCallback.");
                        sync.processPendingTransactions(new ProcessPendingTransactionsCallback());
                    } else{
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                     "Incremental Sync is in progress. Rest enabled object will be pushed to server.");
                        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}",
                                                      true);                       
                        
                        }
                } else {
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}",
                                                  true);
                }
                // The package upload starts in every branch that reaches this point, whether or
                // not REST items were pending.
                UploadPackageCallback uploadCallback = new UploadPackageCallback();
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Starting Upload Package Trasactions.");
                sync.startPackageUpload(uploadCallback);   
                String isFullSync = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.initiateFullSync}");  
                // The progress popup is shown unless initiateFullSync is exactly the string true.
                // A null or any other value still shows it.
                if(!"true".equals(isFullSync)){
                    Object result =
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "popupUtilsShowPopup",
                                                                                  new Object[] { "showPopUp" });
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,  "Result from js call::"+result);
                }
            }
            else{
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                         "navigator.notification.alert",
                                                                         new Object[]{CommonUtilBean.getMessage("ACO_ROUTE_SETTLE_INPRGRES_SYNC"),
                                                                         null,
                                                                         CommonUtilBean.getMessage("Header.Warning1"),
                                                                         CommonUtilBean.getMessage("Action.Close2")});
            }
        }
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Returns the label of the type definition registered for objType; it forms the object part of
     * display texts. Any exception, including a definition that is not an AdfBCTypeDefinition,
     * falls back to the raw objType.
     */
    private String getObjectName(String objType){
    
        String retObjName = null;
        try{
            TypeLibrary typeLib = TypeLibrary.getInstance();
            TypeDefinition typeDef = typeLib.getTypeDefinition(objType);
            AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)typeDef;
            retObjName = adfbcDef.getLabel();
        } catch (Exception e){
            retObjName= objType;
            e.printStackTrace();
        }
        return retObjName;
    }
    
    /**
     * Maps a one-letter transaction code to an operation word for the CSV. c gives create, u and b
     * both give update, and d gives delete. Any other code is returned unchanged, so x stays x.
     */
    private String getActionName(String actionType){
       
        String retObjName = null;
        switch(actionType){
        case "c":
            retObjName = "create";
            break;
        case "u":
            retObjName = "update";
            break;
        case "b":
            retObjName = "update";
            break;
        case "d":
            retObjName = "delete";
            break;
        default: 
            retObjName= actionType;
            break;
        }
        return retObjName;
    }
   
    @SneakyThrows
    public void getPtqItemList(){
    String LOG_METHOD = "getPtqItemList()";
        ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();
        
        ArrayList<String> paymentIDList = new ArrayList<String>();
        long psCnt = 0;
        long failedCnt = 0;
        ArrayList<PendingSyncOthers> psOthersList = new ArrayList<PendingSyncOthers>();
        // Maps each store visit's ActivityId to its Subject so activity rows can show the visit
        // name. A duplicate id keeps the last subject seen.
        HashMap<String,String> activityNameMap = new HashMap<String,String>();
        AppointmentDataControl apptDataControl =
            new AppointmentDataControl("ActivityMaster", "Master");
        CollectionOfPersistenceObjects curStoreVisitsList =
            apptDataControl.fetchStoreVisitList();
        if(null != curStoreVisitsList){
            for(int sv=0; sv<curStoreVisitsList.size(); sv++){                
        
                String activityId =
                    (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("ActivityId"));
                String activityName = (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("Subject"));
                activityNameMap.put(activityId, activityName);
            }
        }

        // Reverse index order means rows appear opposite to the order in which
        // getPendingTransactions returns them.
        for(int i=ptqItemList.size()-1;i!=-1;i--)
        {
            PendingTransactionQItem ptqItem =  ptqItemList.get(i);
            String objType = ptqItem.getObjectName();
            String transStatus = ptqItem.getTransactionStatus();
            String exceptionStr = ptqItem.getException();
            
            try {
                // When the exception text contains the marker ,Response Header:, only the part
                // from index 14 up to the marker is kept. For example, with the marker at index
                // 30, characters 14 through 29 remain. If the marker sits before index 14,
                // substring throws, the catch logs it and the full text is kept.
                if (!StringUtils.isEmpty(exceptionStr)) {
                    int responseHeaderIndex = exceptionStr.indexOf(",Response Header:");
                    if (responseHeaderIndex != -1) {
                        exceptionStr = exceptionStr.substring(14, responseHeaderIndex);
                    }
                }
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            } finally {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "exceptionStr is:"+exceptionStr);
            }

            
            // Shopping-cart items, matched without regard to case, are never listed here. They
            // appear only in the per-visit grouping built by getPendingStoreVisitList.
            if("__ORACO__ShoppingCart_c".equalsIgnoreCase(objType) )
            {
                continue;
               
            }
            // Items already sent in a package are left out of both the rows and the counts.
            if(transStatus.equals("package_sent"))
            {
                continue;
            }
            
                
           String transType = ptqItem.getTransactionType();
           String objKey = ptqItem.getPrimaryKey();
           String parimaryKey = ptqItem.getPrimaryKey();
           JSONObject payloadJson = ptqItem.getModifiedPayload();
           // A payment whose payload text contains Attachment anywhere has its primary key
           // recorded once. The list is published as psPaymentIdList for syncActionListener.
           if("__ORACO__PaymentDSD_c".equals(objType) && null != payloadJson){
               if(payloadJson.toString().contains("Attachment") && !(paymentIDList.contains(parimaryKey)) ){
                   paymentIDList.add(parimaryKey);
                   }
           }
           // psCnt counts every listed item, failed or not, and failedCnt counts only the failed
           // ones. For statuses pending, failed and failed, the counts end at psCnt 3 and
           // failedCnt 2.
           if(!(transStatus.equals("failed")))
           {
            psCnt++;
           }

            if(transStatus.equals("failed"))
            { 
                failedCnt++;
                psCnt++;
            }
            
           // The operation word comes from the transaction code: c is created, u or b is updated,
           // and d is deleted.
           String operation = null;
           if(transType.equals("c"))
               operation = resourceBundle.getString("OLabel.Created6"); //"Created";
           if(transType.equals("u") || transType.equals("b"))
               operation = resourceBundle.getString("OText.Updated2");//"Updated";
           if(transType.equals("d"))
               operation = resourceBundle.getString("OLabel.Deleted");//"Deleted";

           String cgObjType = null;
           String accountId = null;
           
           // The default text is the operation word followed by the type label from getObjectName.
           // The activity branch below may replace it.
           String psDisplayText = operation + " " + getObjectName(objType);
           // For activity updates, the kind of change is read from the payload's JSON text. A
           // parts payload touching /child/Note or /child/Attachments is a note or photo create or
           // delete. A payload without parts that carries NoteTxt or FileName is a note or photo
           // update. Because this is plain text matching, a field value containing one of these
           // words also selects a branch.
           if ((transType.equals("b") || transType.equals("u")) && objType.equals("activities")) {
                  
               String payloadStr = payloadJson.toString();
               if (payloadStr.contains("parts") && payloadStr.contains("/child/Note")) {
                   cgObjType = "ActivityNote";
                   // A note payload containing delete is shown as a deleted note and its code
                   // becomes d. Otherwise the code becomes c and the row shows a created note.
                   if(payloadStr.contains("delete")){
                       psDisplayText = "Deleted Activity Note";
                       psDisplayText = resourceBundle.getString("OLabel.DeletedActivityNote");
                       transType = "d"; 
                       operation = resourceBundle.getString("OLabel.Deleted");//"Deleted";
                   } else {
                       psDisplayText = "Created Activity Note";
                       psDisplayText = resourceBundle.getString("OLabel.CreatedActivityNote");
                       transType = "c";
                       operation = resourceBundle.getString("OLabel.Created6");
                   }
               } else if (payloadStr.contains("parts") && payloadStr.contains("/child/Attachments")) {
                   cgObjType = "ActivityPhoto";
                   // A photo payload containing delete gets the deleted-photo label, and the other
                   // photo case gets the created-photo label. Both set the code to c.
                   if(payloadStr.contains("delete")){
                       psDisplayText = "Deleted Activity Photo";
                       psDisplayText = resourceBundle.getString("OLabel.DeletedActivityPhoto");
                       transType = "c";
                       operation = resourceBundle.getString("OLabel.Deleted");//"Deleted";
                   } else {
                       psDisplayText = "Created Activity Photo";
                       psDisplayText = resourceBundle.getString("OLabel.CreatedActivityPhoto");
                       transType = "c";
                       operation = resourceBundle.getString("OLabel.Created6");
                   }
               } else if (!payloadStr.contains("parts") && payloadStr.contains("NoteTxt")){
                   cgObjType = "ActivityNote";                   
                   psDisplayText = "Updated Activity Note";
                   psDisplayText = resourceBundle.getString("OLabel.UpdatedActivityNote");
                   operation = resourceBundle.getString("OText.Updated2");
               } else if (!payloadStr.contains("parts") && payloadStr.contains("FileName")){
                   cgObjType = "ActivityPhoto";                   
                   psDisplayText = "Updated Activity Photo";
                   psDisplayText = resourceBundle.getString("OLabel.UpdatedActivityPhoto");
                   operation = resourceBundle.getString("OText.Updated2");
               }

               // The visit subject is looked up by the item's primary key and appended after a
               // colon when found, so localized text T with subject S becomes T: S.
               String activityName = (String)activityNameMap.get(ptqItem.getPrimaryKey());
               if(null != activityName)
                psDisplayText = psDisplayText + ": "+activityName;
               // The account id for activities comes from the AccountId column of the activities
               // index table.
               accountId = getAccountId(objType, "AccountId",objKey);
           }
           if(objType.equals("__ORACO__ShoppingCart_c"))
           {
               if(transType.equals("c"))
               {
                   JSONObject payloadStr = ptqItem.getModifiedPayload();
                   accountId = payloadStr.getString("Organization_Id___ORACO__Account_ShoppingCart");  
               }    
               if(transType.equals("u") || transType.equals("d"))
               {   
                   accountId = getAccountId(objType, "Organization_Id___ORACO__Account_ShoppingCart",objKey);
               }   
           }
           
           // Inventory rows get an account id only for update or delete, by looking up the key in
           // the inventory index table. A create keeps null.
           if(objType.equals("__ORACO__Inventory_c"))
           {
             if(transType.equals("u") || transType.equals("d"))
               {   
                   accountId = getAccountId(objType, "Organization_Id___ORACO__Account_Inventory",objKey);
               }
           } 
           // Orders created offline carry the account id in their payload; getString throws if the
           // key is missing, which ends the method. Updates and deletes read the account id from
           // the order index table.
           if(objType.equals("__ORACO__OrderDSD_c") && !transStatus.equals("package_sent"))
           {
               if(transType.equals("c"))
               {
                   JSONObject payloadStr = ptqItem.getModifiedPayload();
                   accountId = payloadStr.getString("__ORACO__Account_Id_c");  
               }  
               if(transType.equals("u") || transType.equals("d"))
               {   
                   accountId = getAccountId(objType, "__ORACO__Account_Id_c",objKey);
               }
           }
            // Order lines need two lookups for updates and deletes. The line's index row gives its
            // order id, and that order's index row gives the account id. If the line is not found,
            // the second lookup runs with a null key and also yields null.
            if(objType.equals("__ORACO__OrderLineDSD_c") && !transStatus.equals("package_sent"))
            {
                if(transType.equals("c"))
                {
                    JSONObject payloadStr = ptqItem.getModifiedPayload();
                    accountId = payloadStr.getString("__ORACO__Account_Id_c");  
                }    
                if(transType.equals("u") || transType.equals("d"))
                {   
                    String orderId = getAccountId(objType, "__ORACO__Order_Id_c",objKey);
                    accountId = getAccountId("__ORACO__OrderDSD_c", "__ORACO__Account_Id_c", orderId);
                }    
            }        
            PendingSyncOthers pso = new PendingSyncOthers();
            pso.setPsDisplayText(psDisplayText);
            // Items timestamped today show only the time from formatDisplayTimestamp, such as 2:05
            // PM. Older items use the queue's own display timestamp.
            Date psDate = new Date(ptqItem.getTimestamp());
            if (DateTimeUtil.isToday(psDate)) {
                pso.setPsDisplayTimestamp(formatDisplayTimestamp(ptqItem.getTimestamp()));
            } else {
                pso.setPsDisplayTimestamp(ptqItem.getDisplayTimestamp());
            }            
            pso.setPsTransactionType(transType);
            pso.setPsTransactionStatus(transStatus);
            pso.setPsException(exceptionStr);
            pso.setPsSeqNo(ptqItem.getSeqNo());            
            pso.setAccountId(accountId);
            pso.setObjType(objType);
            pso.setCgObjType(cgObjType);
            psOthersList.add(pso);
        }
        // The row list, both counts, the OTHERS list type and the payment ids are all published
        // together before any follow-up sync starts.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.psOthersList}",psOthersList);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.psSize}",psCnt);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.failedCnt}",failedCnt);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ptqType}","OTHERS");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.psPaymentIdList}",paymentIDList);
        // When the syncDownloadFromInit preference is TRUE, building the list immediately triggers
        // a sync with download. This happens after psPaymentIdList is published, so the sync can
        // read it.
        Boolean syncDownloadFromInit =
            (Boolean)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.applicationSettings.syncDownloadFromInit}");
        if (null != syncDownloadFromInit &&
            syncDownloadFromInit.equals(Boolean.TRUE)) {
            syncDownloadActionListener(new ActionEvent());
        }
          
    }
    
    /**
     * Formats epoch milliseconds as hour, minutes and AM/PM marker in the default time zone, for
     * example 2:05 PM. Zero or negative values, and any formatting error, give an empty string.
     */
    public String formatDisplayTimestamp(long timestamp){
           if(timestamp > 0){
               try{
                   Date date = new Date(timestamp);
                   DateFormat format = new SimpleDateFormat("h:mm a"); 
                   return format.format(date);
               }catch(Exception e){
                   return "";
               }   
               
           }
           return "";
       } 
    
    /**
     * Groups queued items by account and attaches them to store visits. Every item except
     * package_sent ones goes into a bucket keyed by an account id taken from its payload or an
     * index lookup. Items with no matching rule land in a null-key bucket. The first visit for
     * each AccountId then gets that account's inventory, cart and order items. Visits whose
     * account has no bucket are left out. The result is published as pendingStorVisitList.
     */
    @SneakyThrows
    public void getPendingStoreVisitList(){
        ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();                  
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();
        
        HashMap<String,ArrayList<PendingTransactionQItem>> ptqByAccountIdList = new HashMap<String,ArrayList<PendingTransactionQItem>>();
        
        
        for(int i=0;i<ptqItemList.size();i++)
        {
            PendingTransactionQItem ptqItem =  ptqItemList.get(i);
            String objType = ptqItem.getObjectName();
            String transType = ptqItem.getTransactionType();
            String objKey = ptqItem.getPrimaryKey();
            String transStatus = ptqItem.getTransactionStatus();
            if(transStatus.equals("package_sent"))
            {
             continue;
            }
        
        String accountId = null;
        if(objType.equals("__ORACO__ShoppingCart_c"))
        {
            if(transType.equals("c"))
            {
                JSONObject payloadStr = ptqItem.getModifiedPayload();
                accountId = payloadStr.getString("Organization_Id___ORACO__Account_ShoppingCart");  
                System.out.println("******** Create Cart AccountId: "+accountId + " : objKey: " +objKey);
            }    
            if(transType.equals("u"))
            {
                // The key of each updated cart is written to shoppingCartId; with several, the
                // last one in queue order wins. Inventory updates do the same for inventoryId
                // below.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.shoppingCartId}",objKey);
                  accountId = getAccountId(objType, "Organization_Id___ORACO__Account_ShoppingCart",objKey);              
                  System.out.println("******** Update Cart AccountId: "+accountId + " : objKey: " +objKey);
            }   
        }
        
        if(objType.equals("__ORACO__Inventory_c") && 
           transType.equals("u"))
        {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryId}",objKey);
                  accountId = getAccountId(objType, "Organization_Id___ORACO__Account_Inventory",objKey);              
                  System.out.println("******** Update Inventory AccountId: "+accountId + " : objKey: " +objKey);
        }
        
        // Only created orders are grouped by account here, using the payload's account id. Order
        // updates and order lines fall into the null bucket.
        if(objType.equals("__ORACO__OrderDSD_c") && !transStatus.equals("package_sent") && transType.equals("c"))
        {
                JSONObject payloadStr = ptqItem.getModifiedPayload();
                accountId = payloadStr.getString("__ORACO__Account_Id_c");  
                System.out.println("******** Create Order AccountId: "+accountId + " : objKey: " +objKey);
        }
        
        // HashMap accepts a null key, so all items without an account share one bucket. No visit
        // matches that bucket unless the visit's AccountId is itself null.
        ArrayList<PendingTransactionQItem> curPTQForAccountId = ptqByAccountIdList.get(accountId);
        if(null == curPTQForAccountId){
            curPTQForAccountId = new ArrayList<PendingTransactionQItem>();             
            curPTQForAccountId.add(ptqItem);

            ptqByAccountIdList.put(accountId, curPTQForAccountId);
        } else {
            curPTQForAccountId.add(ptqItem);
            ptqByAccountIdList.put(accountId, curPTQForAccountId);
        }        
        }        
        
        ArrayList<PendingSyncStoreVisit> pendingStorVisitList = new ArrayList<PendingSyncStoreVisit>();
        // accountVec ensures each account produces at most one visit row, taken from the first
        // visit with that AccountId.
        Vector accountVec = new Vector();
        AppointmentDataControl apptDataControl =
            new AppointmentDataControl("ActivityMaster", "Master");
        CollectionOfPersistenceObjects curStoreVisitsList =
            apptDataControl.fetchStoreVisitList();
        if(null != curStoreVisitsList){
            for(int sv=0; sv<curStoreVisitsList.size(); sv++){
        
                String psAccountId =
                    (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("AccountId"));
                if(!accountVec.contains(psAccountId)){
                    accountVec.add(psAccountId);

                    PendingSyncStoreVisit psStoreVisit = new PendingSyncStoreVisit();
                    String activityId =
                        (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("ActivityId"));
                    String activityName =
                        (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("Subject"));

                    String activityStatus =
                        (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("__ORACO__VisitStatusFCL_c"));

                    String activityDate =
                        (String)(((PersistenceObject)curStoreVisitsList.get(sv)).get("ActivityStartDate"));
        
                    psStoreVisit.setAccountId(psAccountId);
                    psStoreVisit.setActivityId(activityId);
                    psStoreVisit.setActivityName(activityName);
                    psStoreVisit.setActivityStatus(activityStatus);
                    psStoreVisit.setActivityDate(activityDate);
        
                    ArrayList<PendingTransactionQItem> inventoryList = new ArrayList<PendingTransactionQItem>();
                    ArrayList<PendingTransactionQItem> cartList = new ArrayList<PendingTransactionQItem>();
                    ArrayList<PendingTransactionQItem> orderList = new ArrayList<PendingTransactionQItem>();
                    ArrayList<PendingTransactionQItem> curPTQForAccountId =
                        ptqByAccountIdList.get(psAccountId);
                    // Only visits with queued items for their account are added. Within an
                    // account, items are split by object type into inventory, cart and order
                    // lists, keeping queue order.
                    if (null != curPTQForAccountId) {
                        for (int i = 0; i < curPTQForAccountId.size(); i++) {
                            PendingTransactionQItem ptqItem =
                                curPTQForAccountId.get(i);
                            String objType = ptqItem.getObjectName();
                            if (objType.equals("__ORACO__Inventory_c")) {
                                inventoryList.add(ptqItem);
                            }
                            if (objType.equals("__ORACO__ShoppingCart_c")) {
                                cartList.add(ptqItem);
                            }
                            if (objType.equals("__ORACO__OrderDSD_c")) {
                                orderList.add(ptqItem);
                            }
                        }
                        psStoreVisit.setInventoryList(inventoryList);
                        psStoreVisit.setOrderList(orderList);
                        psStoreVisit.setCartList(cartList);
                        pendingStorVisitList.add(psStoreVisit);
                    }
                }
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.pendingStorVisitList}",pendingStorVisitList);
    }
    /**
     * Reads one column from the local index table named objType plus _indices, for the row whose
     * pri_key equals objKey. For example, __ORACO__Inventory_c with
     * Organization_Id___ORACO__Account_Inventory reads from __ORACO__Inventory_c_indices. Only the
     * key is a bound parameter; table and column go into the SQL text. Every caller here passes
     * literals, or a type already compared to a literal.
     */
    public String getAccountId(String objType, String colName,String objKey)
    {
        String retAccountId = null;
        Connection connection = null;
        try
        {
            connection = DBConnectionFactory.getConnection();
        }
        catch(Exception e)
        {

        }
        // Statements on the shared connection are serialized by locking on the connection object.
        synchronized (connection)
        {
            try
            {
                PreparedStatement stmt = connection.prepareStatement("SELECT "+colName+" FROM " + objType+"_indices" + " WHERE pri_key = ?");
                stmt.setString(1, objKey);
                ResultSet results = stmt.executeQuery();
                // If several rows match, the last row's value is returned. No row, or any SQL
                // error (which is swallowed), gives null.
                while (results.next())
                {
                     retAccountId = results.getString(1);
                }
            }
            catch (Exception e)
            {

            }
         }
         return retAccountId;
     }
    
    
    /**
     * Copies the app log, and its .bak file when present, into a shared directory root. It then
     * returns the list that SettingBean.getLogFileList builds for that copy. A failed copy is only
     * logged and the list is still built; any other error gives an empty string.
     */
    public String getLogFiles()
    {
        String LOG_METHOD = "getLogFiles()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String LogFileList = "";

        try
        {
            SettingBean settingBean = new SettingBean();
            DeviceInfo.dumpDeviceDetails();
            String logFilePath = SettingBean.getPathToLogFile().toString();
            String mailAccessiblePath = null;
            DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
            // On UWP the copy goes to directory root 1 with a backslash separator. Other platforms
            // use root 2, with a trailing forward slash ensured.
            if ("UWP".equalsIgnoreCase(deviceManager.getOs()))
            {
                mailAccessiblePath = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "\\";
            }
            else
            {
                mailAccessiblePath = oracle.adfmf.util.Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
            }
            String targetFileNameAndPath = new StringBuilder().append(mailAccessiblePath).append("Retail Execution").append(".log").toString();
            try
            {
                // Earlier cached copies are removed before copying, so the target holds only the
                // current log.
                settingBean.removeCachedLogFiles(targetFileNameAndPath);

                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Trying to copy " + logFilePath + " to " + targetFileNameAndPath);
                oracle.adfmf.util.Utility.copy(new File(logFilePath), new File(targetFileNameAndPath));
                File bakFile = new File(logFilePath+ ".bak" );		
                if (bakFile.exists()) {		
                    oracle.adfmf.util.Utility.copy(bakFile, new File(targetFileNameAndPath+ ".bak" ));		
                }
                                

            }
            catch (IOException e)
            {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not copy file " + logFilePath + " to " + targetFileNameAndPath);
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }

            LogFileList = settingBean.getLogFileList(targetFileNameAndPath);

        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, "shareLogs", e);
        }

        return LogFileList;
    }

    /**
     * Export action. With the server reachable, it can first require failed items to exist. It
     * then writes the failed-item CSV, bundles it with the log copies into diagnostic zips and
     * uploads them as a __ORACO__MobileLog_c record. Only a successful upload deletes the failed
     * items from the queue, and every outcome ends with an alert.
     */
    public void exportAllGenerateCSVAndPostRecord(ActionEvent actionEvent) {
            String LOG_METHOD = "exportAllGenerateCSVAndSendEmail()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        

            ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
            boolean serverReachable = mConnectionOverrideUtils.isServerReachable();
            if(serverReachable){
            
                try {
                String checkFailedRecordFlag =
                    AppUtilBean.getUserProfileValue("__ORACO__DISABLE_EMPTY_EXPORTALL");
                // When the __ORACO__DISABLE_EMPTY_EXPORTALL profile value is Y in any letter case,
                // the export stops with a warning if no failed item exists.
                if ("Y".equalsIgnoreCase(checkFailedRecordFlag)) {
                    CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                               "Failed sync record checking Profile Option is set");
                    boolean isFailedRecordFound = checkForFailedRecords();
                    if(!isFailedRecordFound){
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                   "No failed records found");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "navigator.notification.alert",
                                                                                  new Object[]{"No failed record to export",
                                                                                               null,
                                                                                               "Warning",
                                                                                               "OK"});
                        return;
                    }
            
                }
                // Index 0 of the returned list is the CSV path. Any later entries are decoded
                // attachment files from FileContents attributes, so the whole list goes into the
                // ExportCSV group.
                List<String> attachmentList = generatePSExtendedCSV();
                String mCSVFilePath = attachmentList.get(0);
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                           "File path for email ::" +
                                           mCSVFilePath);
                String logFilesList = getLogFiles();
                    
                if (null != mCSVFilePath) {

                    boolean sendSucc = true;

                    // Bundle the log files and the exported CSV into diagnostic zips and upload them
                    HashMap<String, List<String> > logGenMap = new HashMap<String, List<String> >(1);
                        logGenMap.put("shareLogs",
                                      Arrays.asList(logFilesList.split(",")));
                        logGenMap.put("ExportCSV", attachmentList);

                    String typeName = "__ORACO__MobileLog_c";
                    List<String> shareLogZipPaths = AttachmentUtil.generateDiagnosticZips(logGenMap);
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    TypeDefinition def = tlib.getTypeDefinition(typeName);
                    try {
                        CGBaseDataControl baseDataControl = new CGBaseDataControl();                
                        String payload = baseDataControl.getLogPayLoad(shareLogZipPaths,"Pending Sync Log");
        
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, payload);
                        // The upload is made through the type library's create call for the log
                        // type. Any exception here marks the export as failed, and the finally
                        // block deletes the ExportCSV trace either way.
                        tlib._invokeCreateForLogUpload(def, payload);
        
                    } catch (Exception e) {
                        
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                        sendSucc = false;        
                    }finally{
                        AttachmentUtil.deleteLogTrace("ExportCSV");
                    }
        
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[]{ "closeExprtPopUp" });
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                   "Send Email Success Flag ::" +
                                                   sendSucc);
                    if (sendSucc) {
                        // Failed items are removed only after a successful upload, so a failed
                        // upload leaves them in the queue for another attempt.
                        deleteFailedPendingSyncItems();
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "navigator.notification.alert",
                                                                                  new Object[]{"Data was successfully exported",
                                                                                               null,
                                                                                               "Success",
                                                                                               "OK"});
                    } else {
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "navigator.notification.alert",
                                                                                  new Object[]{"Please try again later",
                                                                                               null,
                                                                                               "Export Operation Failed",
                                                                                               "OK"});
                    }                
                }
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[]{"Error occured. Please contact your administrator",
                                                                                       null,
                                                                                       "Error occured",
                                                                                       "OK"});
            }
        }else{
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[]{"Please check your network connection.",
                                                                                       null,
                                                                                       "Network unavailable",
                                                                                       "OK"});
                
            }
    }
    
    
    /**
     * Opens the device e-mail composer with the given file attached and a subject ending in the
     * current date as MM-dd-yyyy. Returns true when the call does not throw; otherwise it logs and
     * returns false.
     */
    private boolean sendEmail(String filePath) throws Exception
        {
        String LOG_METHOD = "sendEmail()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        DateFormat mDateFormat = new SimpleDateFormat("MM-dd-yyyy");
        boolean mSuccess = false;
        try {
            DeviceManager dm = DeviceManagerFactory.getDeviceManager();
            String subject =
                "Retail_Execution_Pending_Sync_Data_" + DateTimeUtil.getCurrentDate(mDateFormat);
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                   "filePath: " + filePath);
            dm.sendEmail(null, null, subject, null, null, filePath, null);
            mSuccess = true;
        } catch (Exception e) {
            mSuccess = false;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                   "Send Email Success Flag ::" + mSuccess);
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        return mSuccess;
        }

    /**
     * Writes every failed queue item to a CSV in directory root 2 and returns the CSV path
     * followed by decoded attachment paths. Rows are built in memory first, collecting every
     * attribute name seen into mAttributeSuperSet. The file then gets seven fixed columns plus one
     * column per collected name. An error while building rows is rethrown as RuntimeException, so
     * no file is written. Write errors are only logged, and the path is still returned.
     */
    private List<String> generatePSExtendedCSV() 
    {
            String LOG_METHOD = "generatePSExtendedCSV()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            
            String mFilePathForCSV = null;
            String mBaseObjectType = null;
            String mObjectType = null;
            String mActionType = null;
            String mActionName = null;
            String mTransactionStatus = null;
            String mBaseObjectId = null;
            String mAttributeData = null;
            String mValue = null;
            String mException = null;
            StringBuilder mPendingSyncHeaderBuilder = new StringBuilder();
            ArrayList<String> mAttributeSuperSet = new ArrayList<String>();
            ArrayList<HashMap> mChildAttributeNameValueList = new ArrayList<HashMap>();
            ArrayList<String> files = new ArrayList<String>();
            
            HashMap<String, String> mAttributeValueData = new HashMap<String, String>();
            HashMap<String, String> mParentAttributeNameValue = new HashMap<String, String>();
            HashMap<String, String> mChildAttributeNameValue = new HashMap<String, String>();
           
            JSONObject mBasePayloadJSON = null;
            JSONObject mJSONDataPayload = null;
            JSONObject mChildJsonObject = null;
            String [] mChildAttributeNames = null;
            DateFormat mDateFormat = new SimpleDateFormat("MM-dd-yyyy");
            ArrayList<PendingSyncExportDataBean> mPendingSyncExportDataBeanList = new ArrayList<PendingSyncExportDataBean>();
        
            // The file name ends with the current date in MM-dd-yyyy, so a second export on the
            // same day replaces the first file.
            mFilePathForCSV =
                    AdfmfJavaUtilities.getDirectoryPathRoot(2) +
                "/" + "Retail_Execution_Pending_Sync_Data" + "_" + DateTimeUtil.getCurrentDate(mDateFormat) +
                ".csv";


            try {
                ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
                ptqItemList = new PendingTransactionQItems().getPendingTransactions();
                // key is the CSV Sequence value. It starts at 1 and grows by one per row written,
                // not per queue item.
                int key = 1;
                for (PendingTransactionQItem mPendingTransactionQItem : ptqItemList) 
                {
                    mTransactionStatus = mPendingTransactionQItem.getTransactionStatus();     
                        
                    if ("failed".equals(mTransactionStatus)) 
                    {
                        // Text fields are CSV-quoted by wrapping them in double quotes and
                        // doubling inner quotes, so a"b becomes "a""b". A null field stays null
                        // and is written as the text null by the string concatenation.
                        mBaseObjectType =
                                mPendingTransactionQItem.getObjectName() != null ? "\"" + mPendingTransactionQItem.getObjectName().replaceAll("\"","\"\"") + "\"" : null;
                        mBaseObjectId = mPendingTransactionQItem.getPrimaryKey() != null ? "\"" + mPendingTransactionQItem.getPrimaryKey().replaceAll("\"","\"\"") + "\"" : null;
                        mBasePayloadJSON = mPendingTransactionQItem.getModifiedPayload();
                        mActionType = mPendingTransactionQItem.getTransactionType();
                        mException = mPendingTransactionQItem.getException() !=null ? "\"" + mPendingTransactionQItem.getException().replaceAll("\"","\"\"") + "\"" : null;
                        mActionName = getActionName(mActionType);
                        boolean mChildFound = false;
                        // A payload with a parts array gives one row per part. The row's object
                        // type comes from the child name in the part's path, its data from the
                        // part's payload, and its operation word from the part's operation,
                        // replacing the mapped action name.
                        if (mBasePayloadJSON != null && mBasePayloadJSON.has("parts")) {
                            JSONArray parts =
                                mBasePayloadJSON.getJSONArray("parts");
                            for (int partIndex = 0; partIndex <
                                 parts.length(); partIndex++) {
                                if (parts.get(partIndex) instanceof JSONObject) {
                                    JSONObject part =
                                        (JSONObject)parts.get(partIndex);
                                    // mObjectType, mJSONDataPayload and mActionName live outside
                                    // the loops, so a part without a path or payload keeps the
                                    // values from the part or item before it.
                                    if (part.has("operation")) {
                                        String path =
                                            part.getString("path"); // find child resource name
                                        mObjectType =
                                                findChildResourceName(path);
                                    }
                                    if (part.has("payload")) {

                                        mJSONDataPayload =
                                                (JSONObject)part.get("payload");
                                    }
                                    if (part.has("operation")) {
                                        mActionName =
                                                part.has("operation") ? part.get("operation").toString() :
                                                null;
                                    }
                                }
            // The payload's attribute names are added to mAttributeSuperSet in first-seen order,
            // so the header columns follow the order in which names first appear across all rows.
            String[] mFinalJSONAttributeNames =
                getJSONAttributeNames(mJSONDataPayload);
                                mAttributeValueData.clear();
                                for (String mName : mFinalJSONAttributeNames) 
                                {
                                    if (!mAttributeSuperSet.contains(mName)) {
                                        mAttributeSuperSet.add(mName);
                                    }
                                    mAttributeData = null;
                                    Object mAttributeObjData =
                                            mJSONDataPayload.get(mName);
                                    if (null != mAttributeObjData) {
                                        mAttributeData =
                                                convertObjectToString(mAttributeObjData,
                                                                      mName);
                                        
                                        if (null != mAttributeObjData) {
                                            mAttributeData =
                                                    convertObjectToString(mAttributeObjData, mName);
                                            // save file data to path and add path to files arraylist
                                            if ("FileContents".equals(mName)) {
                                                String filepath =
                                                    AttachmentUtil.getDecodedFilePath(Constants.ATTACHMENT_DIRECTORY +
                                                                                      mAttributeData.replace("$$",
                                                                                                             ""));
                                                if (null != filepath) {
                                                    files.add(filepath);
                                                }
                                            }
                                            
                                        }
                                    }
                                    // mAttributeValueData is cleared per part and reused.
                                    // createNewPendingSyncExportDataRow copies its entries, so
                                    // clearing it later leaves the rows already built untouched.
                                    mAttributeValueData.put(mName, "\"" + mAttributeData.replaceAll("\"","\"\"") + "\"");
                                }
                                PendingSyncExportDataBean mPendingSyncExportDataBean =
                                    createNewPendingSyncExportDataRow(key,
                                                                      mBaseObjectType,
                                                                      mBaseObjectId,
                                                                      mObjectType,
                                                                      mTransactionStatus,
                                                                      mActionName,
                                                                      mException,
                                                                      mAttributeValueData);
            mPendingSyncExportDataBeanList.add(mPendingSyncExportDataBean);
                                key++;
           System.out.println(mPendingSyncExportDataBean.toString());
                            }
                        } else {
                            if (null != mBasePayloadJSON) {
                                mParentAttributeNameValue.clear();
                                mChildAttributeNameValueList.clear();
                                String[] attributeNames = getJSONAttributeNames(mBasePayloadJSON);
                                for (String mAttributeName : attributeNames) {
                                    // Without parts, an attribute whose value is a JSON array is
                                    // treated as a child collection. Its name becomes the
                                    // ObjectType, and each element becomes one map of child
                                    // values. All other attributes are parent values, quoted for
                                    // CSV.
                                    if (mBasePayloadJSON.has(mAttributeName) &&
                                        mBasePayloadJSON.get(mAttributeName) instanceof JSONArray) {
                                        // Compsoite Object Parent detected, parse for child node and save an array
                                        mObjectType = mAttributeName;
                                        mChildFound = true;
                                        JSONArray mChildparts =
                                            mBasePayloadJSON.getJSONArray(mAttributeName);
                                        System.out.println(mChildparts.length());

                                        for (int childItemIndex = 0;
                                             childItemIndex < mChildparts.length();
                                             childItemIndex++) {
                                            mChildAttributeNameValue.clear();
                                            mChildJsonObject = null;
                                            mChildJsonObject =
                                                    mChildparts.getJSONObject(childItemIndex);
                                            mChildAttributeNames =
                                                    getJSONAttributeNames(mChildJsonObject);
                                            for (String mChildAttributeName : mChildAttributeNames) {
                                                Object mObj =
                                                    mChildJsonObject.get(mChildAttributeName);
                                                mValue =
                                                        convertObjectToString(mObj,
                                                                              mChildAttributeName);
                                                mChildAttributeNameValue.put(mChildAttributeName,
                                                                             mValue);
                                                if (!mAttributeSuperSet.contains(mChildAttributeName)) {

                                                    mAttributeSuperSet.add(mChildAttributeName);
                                                }
                                            }
                                            HashMap<String, String> intermiddiateMap =
                                                new HashMap<String,String>();
                                            intermiddiateMap.putAll(mChildAttributeNameValue);
                                            mChildAttributeNameValueList.add(intermiddiateMap);
                                        }
                                    } else {
                                        Object mObj =
                                            mBasePayloadJSON.get(mAttributeName);
                                        mValue =
                                                convertObjectToString(mObj, mAttributeName);
                        mParentAttributeNameValue.put(mAttributeName, "\"" +
                            mValue.replaceAll("\"","\"\"") +
                            "\"");
                                        if (!mAttributeSuperSet.contains(mAttributeName)) {

                                            mAttributeSuperSet.add(mAttributeName);
                                        }
                                    }
                                }
                                // With no array attribute, the row's ObjectType is the quoted base
                                // object type.
                                if(!mChildFound){
                                    mObjectType = mBaseObjectType;
                                }
                                // Each child element gives one row holding the child's values plus
                                // every parent value. Parent values are added last, so the parent
                                // wins when a name is shared. For parent Name A with lines
                                // [{Qty:1},{Qty:2}], this gives two rows with ObjectType lines,
                                // Qty 1 and Qty 2, both with Name A.
                                if (null != mChildAttributeNameValueList &&
                                    mChildAttributeNameValueList.size() > 0) {
                                    for (HashMap<String, String> mChildMap :
                                         mChildAttributeNameValueList) {
                                        mAttributeValueData.clear();
                                        mAttributeValueData.putAll(mChildMap);
                                        mAttributeValueData.putAll(mParentAttributeNameValue);
                                        PendingSyncExportDataBean mPendingSyncExportDataBean =
                                            createNewPendingSyncExportDataRow(key,
                                                                              mBaseObjectType,
                                                                              mBaseObjectId,
                                                                              mObjectType,
                                                                              mTransactionStatus,
                                                                              mActionName,
                                                                              mException,
                                                                              mAttributeValueData);
                    mPendingSyncExportDataBeanList.add(mPendingSyncExportDataBean);
                                        key++;
                                        System.out.println(mPendingSyncExportDataBean.toString());
                                    }
                                } else {
                                    // Without children, the item gives a single row of parent
                                    // values.
                                    mAttributeValueData.clear();
                                    mAttributeValueData.putAll(mParentAttributeNameValue);
                                    PendingSyncExportDataBean mPendingSyncExportDataBean =
                                        createNewPendingSyncExportDataRow(key,
                                                                          mBaseObjectType,
                                                                          mBaseObjectId,
                                                                          mObjectType,
                                                                          mTransactionStatus,
                                                                          mActionName,
                                                                          mException,
                                                                          mAttributeValueData);
                                    mPendingSyncExportDataBeanList.add(mPendingSyncExportDataBean);
                                    key++;
                                    System.out.println(mPendingSyncExportDataBean.toString());
                                }
                            }
                        } 
                    }
                }

            } catch (Exception ex) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                throw new RuntimeException(ex);
            }
                FileOutputStream fops = null;

                try {

                    File exportFile = null;
                    exportFile = new File(mFilePathForCSV);

                    if (exportFile.exists()) {
                        exportFile = new File(mFilePathForCSV);
                    }
                    // Parent folders are created only when directory root 2 itself does not exist.
                    if (!new File(AdfmfJavaUtilities.getDirectoryPathRoot(2)).exists()) {
                        exportFile.getParentFile().mkdirs();
                    }

                    // An existing file is deleted and recreated, so the new content never mixes
                    // with an older export.
                    if (!exportFile.exists()) {
                        exportFile.createNewFile();
                    } else {
                        exportFile.delete();
                        exportFile.createNewFile();
                    }

                    fops = new FileOutputStream(exportFile);

                    // The header has seven fixed columns, then one per collected attribute. Every
                    // column, including the last, is followed by a comma.
                    mPendingSyncHeaderBuilder.append("Sequence,ParentObjectType,ParentObjectId,ObjectType,Status,Operation,Exception,");
                    for (String mHeaderVal : mAttributeSuperSet) {
                        mPendingSyncHeaderBuilder.append(mHeaderVal).append(",");
                    }
                    mPendingSyncHeaderBuilder.append("\n");

            byte[] contentInBytes =
                mPendingSyncHeaderBuilder.toString().getBytes();
                    fops.write(contentInBytes);

                    for (PendingSyncExportDataBean mEachRow :
                         mPendingSyncExportDataBeanList) {
                        StringBuilder mPendingSyncDataBuilder =
                            new StringBuilder();
            // dont change the order of the attributes   
            mPendingSyncDataBuilder.append(Integer.toString(mEachRow.getSequenceNumber())+","+mEachRow.getBaseObjectType()+","+mEachRow.getBaseObjectId()+","+mEachRow.getObjectType()+","+mEachRow.getTransactionStatus()+","+mEachRow.getOperationName()+","+mEachRow.getExceptionValue()+",");
                        HashMap<String, String> mMapVal =
                            mEachRow.getPayloadAttributeValueMap();
                        // Each row writes its values in header order and leaves an empty cell
                        // where it lacks an attribute. With header names Name and Qty and a row
                        // holding only Qty 2, the tail after the fixed columns is ,2, on that
                        // line.
                        for (String mHeaderVal : mAttributeSuperSet) {
                            if (mMapVal.containsKey(mHeaderVal)) {
                                mPendingSyncDataBuilder.append(mMapVal.get(mHeaderVal)).append(",");
                            } else {
                                mPendingSyncDataBuilder.append("").append(",");
                            }

                        }
                        mPendingSyncDataBuilder.append("\n");
                        // Each line is turned into bytes with getBytes, which uses the platform
                        // default charset.
                        contentInBytes =
                                mPendingSyncDataBuilder.toString().getBytes();
                        fops.write(contentInBytes);
                    }

                } catch (FileNotFoundException fnfe) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, fnfe);
                } catch (IOException ioe) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ioe);
                }
            // The CSV path is put first because the export reads index 0 as the CSV file. The path
            // is returned even when writing failed.
            files.add(0, mFilePathForCSV);
            return files;

        }
    
    /**
     * Builds one export row from the given fields. The row's attribute map is cleared and filled
     * with a copy of the passed entries, which keeps it independent of the caller's reused map.
     */
    private PendingSyncExportDataBean createNewPendingSyncExportDataRow(
                                                                       int key,
                                                                       String
                                                                       mBaseObjectType,
                                                                       String
                                                                       mBaseObjectId,
                                                                       String
                                                                       mObjectType,
                                                                       String
                                                                       mTransactionStatus,
                                                                       String
                                                                       mActionName,
                                                                       String
                                                                       mExceptionValue,
                                                                       HashMap<String, String> mAttributeValueData) {
        PendingSyncExportDataBean mPendingSyncExportDataBean =
            new PendingSyncExportDataBean();
        mPendingSyncExportDataBean.sequenceNumber = key;
        mPendingSyncExportDataBean.baseObjectType = mBaseObjectType;
        mPendingSyncExportDataBean.baseObjectId = mBaseObjectId;
        mPendingSyncExportDataBean.objectType = mObjectType;
        mPendingSyncExportDataBean.transactionStatus = mTransactionStatus;
        mPendingSyncExportDataBean.operationName = mActionName;
        mPendingSyncExportDataBean.exceptionValue = mExceptionValue;
        mPendingSyncExportDataBean.payloadAttributeValueMap.clear();
        mPendingSyncExportDataBean.payloadAttributeValueMap.putAll(mAttributeValueData);
        return mPendingSyncExportDataBean;

    }
    
    /**
     * Turns a JSON value into CSV text. Long and Double use their own string forms, and anything
     * else uses toString. A NoteTxt value is treated as Base64 and replaced by its decoded text in
     * the platform charset. Text that is not valid Base64 makes the decoder throw, which aborts
     * the whole CSV build.
     */
    private String convertObjectToString(Object pObject,
                                                String pAtttributeName) {
        String mValueString = null;
        if (pObject instanceof Long) {
            Long mVal = (Long)pObject;
            mValueString = Long.toString(mVal.longValue());
        } else if (pObject instanceof Double) {
            Double mVal = (Double)pObject;
            mValueString = Double.toString(mVal.doubleValue());
        } else {

            mValueString = pObject.toString();
            
            if ("NoteTxt".equals(pAtttributeName)) {                
                byte[] mNoteByte = Base64.getDecoder().decode(mValueString);
                if(mNoteByte != null && mNoteByte.length > 0){
                    mValueString = new String(mNoteByte);
                }            
            }
        }
        return mValueString;
    }
    
    /**
     * Returns the path segment after /child/, up to the next slash or the end of the path. For
     * example, /x/1/child/Note/2 gives Note, and /x/1/child/Attachments gives Attachments. A null
     * path, or one without /child/, gives null.
     */
    private String findChildResourceName(String path) 
    {
        if (path != null && path.indexOf("/child/") != -1) {
            int nameBeginIdx =
                path.indexOf("/child/") + "/child/".length();
            return path.indexOf('/', nameBeginIdx) ==
                    -1 ? path.substring(nameBeginIdx) :
                    path.substring(nameBeginIdx,
                                   path.indexOf('/',
                                                nameBeginIdx));
        }
        return null;
    }
    
    /**
     * Collects the key names of a JSON object into an array sized to its length, in the iterator's
     * order. An empty object gives null rather than an empty array.
     */
    private String[] getJSONAttributeNames(JSONObject pPayload) {
        int length = pPayload.length();
        if (length == 0) {

            return null;
        }
        Iterator<String> iterator = pPayload.keys();
        String[] names = new String[length];
        int i = 0;
        while (iterator.hasNext()) {
            names[i] = iterator.next();
            i++;
        }
        return names;
    }
    
    /**
     * Maps an object type to a shape type name. The listed types get fixed names, so activities
     * gives ActivityCanonical. Any other type gets Canonical appended, so contacts gives
     * contactsCanonical.
     */
    private String returnShapeTypeName(String pObjectType) 
    {
        String mShapeTypeName = null;
        switch (pObjectType) {
        case "activities":
            mShapeTypeName = "ActivityCanonical";
            break;
        case "accounts":
            mShapeTypeName = "OrganizationCanonical";
            break;
        case "__ORACO__Inventory_c":
            mShapeTypeName = "__ORACO__Inventory_cCanonical";
            break;
        case "__ORACO__ShoppingCart_c":
            mShapeTypeName = "__ORACO__ShoppingCart_cCanonical";
            break;
        case "__ORACO__OrderDSD_c":
            mShapeTypeName = "__ORACO__OrderDSD_cCanonical";
            break;
        case "__ORACO__OrderLineDSD_c":
            mShapeTypeName = "__ORACO__OrderLineDSD_cCanonical";
            break;
        case "__ORACO__Route_c":
            mShapeTypeName = "__ORACO__Route_cCanonical";
            break;
        case "surveyResults":
            mShapeTypeName = "SurveyResultsCanonical";
            break;
        default:
            mShapeTypeName = pObjectType + "Canonical";
        }
        return mShapeTypeName;
    }
    
    /**
     * Deletes every file in directory root 2 whose name contains the export CSV base name,
     * removing all dated exports. A failed delete of one file is logged and the loop continues. If
     * the directory cannot be listed, listFiles returns null and the outer catch logs the
     * resulting error.
     */
    private void removeExistingExportCSVFile() {
        String LOG_METHOD = "removeExistingExportCSVFile()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String filePath = null;
        File appDir = null;
        File[] filesList = null;
        try {
            filePath = AdfmfJavaUtilities.getDirectoryPathRoot(2);
            appDir = new File(filePath);
            filesList = appDir.listFiles();
            for (File file : filesList) {
                try {
                    if (file.getName().contains("Retail_Execution_Pending_Sync_Data")) {
                        file.delete();
                    }
                } catch (Exception e) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
        
        
        
    /**
     * Formats epoch milliseconds as MM/dd/yyyy HH:mm in 24-hour time and the default time zone, so
     * a quarter past two in the afternoon shows 14:15 after the date.
     */
    public String convertTimeStampToString(long time) {
                 Date date = new Date(time);
                 Format format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
                 return format.format(date);
             }
  
    /**
     * Deletes, by sequence number, each queue item whose status is failed in any letter case. It
     * then has the page refresh its pending-sync popup.
     */
    private void deleteFailedPendingSyncItems() {
            
        String LOG_METHOD = "deleteFailedPendingSyncItems()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();
        for (PendingTransactionQItem mPendingTransactionQItem : ptqItemList) 
        {
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                       mPendingTransactionQItem.getTransactionStatus());
            if ("failed".equalsIgnoreCase(mPendingTransactionQItem.getTransactionStatus())) 
            {

                PendingTransactionQItems mPendingTransactionQItems = new PendingTransactionQItems();
                mPendingTransactionQItems.deletePendingTransaction(mPendingTransactionQItem.getSeqNo());
                
            }
        }
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "popupUtilsShowPopup",
                                                                  new Object[]{ "refreshPendingSync" });
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    
    
    
    /**
     * Dispatches a tapped action by comparing its label with the localized Sync, Sync and Download
     * and Export All labels. An unknown label does nothing, and the method always returns an empty
     * string.
     */
    public String pendingSyncActionListener(String actionType){
        System.out.println("Inside getPendingSyncActionListener: " + actionType);
        String SYNC = resourceBundle.getString("Action.Sync");
        String SYNC_AND_DOWNNLOAD = resourceBundle.getString("Action.SyncandDownload");
        String EXPORT_ALL = resourceBundle.getString("Action.ExportAll1");

        
        if(SYNC.equals(actionType)){
            syncActionListener(new ActionEvent());
        } else if(SYNC_AND_DOWNNLOAD.equals(actionType)){
            syncDownloadActionListener(new ActionEvent());
        } else if(EXPORT_ALL.equals(actionType)){
            exportAllGenerateCSVAndPostRecord(new ActionEvent());            
        }  
       return "";
    }
    
    /**
     * Returns true at the first item whose status is exactly failed. If reading the statuses
     * throws, it also returns true, so the export goes ahead. It returns false only after the
     * whole queue has been checked.
     */
    private boolean checkForFailedRecords() {
        String LOG_METHOD = "checkForFailedRecords()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<PendingTransactionQItem> ptqItemList = new ArrayList<PendingTransactionQItem>();
        ptqItemList = new PendingTransactionQItems().getPendingTransactions();

        try {
            for (PendingTransactionQItem mPendingTransactionQItem : ptqItemList)
            {
            if ("failed".equals(mPendingTransactionQItem.getTransactionStatus())) 
            {
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                           "Pending failed records found");
                return true;
                } 
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return true;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return false;
    }
}
