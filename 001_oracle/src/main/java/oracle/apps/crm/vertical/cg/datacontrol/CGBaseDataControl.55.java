package oracle.apps.crm.vertical.cg.datacontrol;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {

    private final Class LOG_CLASS = this.getClass();

    public static final String ATTACHMENT_DIRECTORY = Constants.ATTACHMENT_DIRECTORY;

    // Find the list of LOVs for Task Drop down values

    public ArrayList<SelectItem> fetchLOVList(String lookupType, String taskCode){
        String LOG_METHOD = "fetchLOVList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Input lookupType: "+ lookupType);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Input taskCode: "+ taskCode);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("byLookupType");
                
        // The lookup type is placed in page flow scope before the fetch so the byLookupType query
        // can read it. At most rows 0 to 499 are fetched, sorted by displaySequence.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.lookupType}", lookupType);
        this.fetchObjects("Lookups",queryNames, 0, 499, "displaySequence", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
                
        ArrayList<SelectItem> lovList = new ArrayList<SelectItem>();
        CollectionOfPersistenceObjects typeLookups = (CollectionOfPersistenceObjects)super.get("Lookups");


        String label;
        String value;
        SelectItem si = new SelectItem("NULL","");

        //With a task code, the blank entry carries the task code as prefix
        if (!"NONE".equals(taskCode)) si = new SelectItem(taskCode + ":"+	"NULL","");

        //Without a task code, the blank entry reads "(none)"
        if ("NONE".equals(taskCode)){
            si = new SelectItem("(none)","(none)");
        }   

        lovList.add(si);
                
        // With no lookups loaded, the list still holds the blank entry.
        if( typeLookups != null ) {
            for (int i=0;i<typeLookups.size(); i++) {
                label = (String) ((PersistenceObject) typeLookups.get(i)).get("Meaning");
                value = (String) ((PersistenceObject) typeLookups.get(i)).get("LookupCode");
                
                //Keep the taskCode + reason pair as the value
                if (!"NONE".equals(taskCode)) value =taskCode + ":"+ value;
                si = new SelectItem(value,label);
                lovList.add(si);
            }
        }

        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "XXXXXX Exiting AppointmentDataControl.fetchLOVList method ..." + lookupType + " : "+ lovList.size());
        return lovList;
        
    }

    /**
     * Toggles or updates one store visit task of an activity, then rebuilds the task list, the
     * next open task and the mandatory-task flag before committing. A non-null taskReason only
     * sets the reason; a null taskReason flips the completed flag instead. Exceptions are logged
     * and swallowed, so callers never see a failure, and the exit log still runs.
     */
    public void commitCompletedTasks(String activityId, String taskId, String taskReason){
        String LOG_METHOD = "commitCompletedTasks()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Input activityId    : "+ activityId);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Input taskId      : "+ taskId);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Input taskReason    : "+ taskReason);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        try{
            // Without an explicit id, the activity from the current check-in is used.
            if(null == activityId){
                activityId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInActivityId}");
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "NEW activityId    : "+ activityId);
            }
            // parentId is set before the fetch so the "default" query loads this activity. Only
            // the first row, range 0 to 1, is fetched.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",activityId);
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            this.fetchObjects("ActivityDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
            if(null == currentActivity) return;
            PersistenceObject activityPO = null;
            activityPO = (PersistenceObject) currentActivity.get(0);
            if(null != activityPO){
                ArrayList<PersistenceObject> storeVisitColl = (ArrayList<PersistenceObject>)activityPO.get("__ORACO__StoreVisitTasksCollection_c");
                //Commit the Store Visit Tasks Collection 
                if(null != storeVisitColl && !storeVisitColl.isEmpty()) {
                    for (PersistenceObject storeVisit : storeVisitColl) {
                        if(storeVisit.get("Id").equals(taskId)){
                            if(null != taskReason) {
                                // "NULL" is the value of the blank dropdown entry, so picking it
                                // clears the stored reason instead of saving the text "NULL".
                                if("NULL".equals(taskReason)) taskReason = null;
                                storeVisit.put("__ORACO__Reason_c", taskReason);
                            } else {
                                String completedFlagStr = (String) storeVisit.get("__ORACO__Completed_c");
                                // A missing flag counts as not completed, so the first toggle
                                // marks the task complete.
                                if(null == completedFlagStr) {
                                  completedFlagStr = "false";
                                }
                                if(null != completedFlagStr) {
                                    Boolean completedFlag = Boolean.parseBoolean(completedFlagStr);
                                    if (completedFlag) {
                                        storeVisit.put("__ORACO__Completed_c", Boolean.FALSE);
                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.curTaskCompleted}", Boolean.FALSE);
                                      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "__ORACO__Completed_c set to FALSE");
                                    }
                                    else {
                                        storeVisit.put("__ORACO__Completed_c", Boolean.TRUE);
                                        // Marking a task complete drops any reason that was given
                                        // for not doing it.
                                        storeVisit.put("__ORACO__Reason_c", null);
                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.curTaskCompleted}", Boolean.TRUE);
                                      CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "__ORACO__Completed_c set to TRUE");
                                    }
                                }
                            }
                            // Only the first task with a matching Id is changed.
                            break;
                        }
                    }
                    boolean nextTaskFound = false;
                    boolean reqTaskNotComplete = false;
                    ArrayList<StoreVisit> storeVisitList = new ArrayList<StoreVisit>();
                    for (PersistenceObject task : storeVisitColl) {
                        StoreVisit storeVisitObj = new StoreVisit();
                        storeVisitObj.setTaskId((String)task.get("Id"));
                        storeVisitObj.setTaskCode((String)task.get("__ORACO__Code_c"));
                        storeVisitObj.setTaskName((String)task.get("__ORACO__Name_c"));
                        storeVisitObj.setTaskCompleted((String)task.get("__ORACO__Completed_c"));
                        storeVisitObj.setActivityId((String)task.get("__ORACO__Activity_Id_c"));
                        storeVisitObj.setTaskMandatory((String)task.get("__ORACO__Mandatory_c"));
                        storeVisitObj.setRawTaskReason((String)task.get("__ORACO__Reason_c"));
                        storeVisitObj.setAccountTaskDetailsId((String)task.get("__ORACO__AccountTaskDetails_Id_c"));
                        storeVisitObj.setIsOwner((String)task.get("IsOwner"));
                        
                        String tskCompleted = (String)task.get("__ORACO__Completed_c");
                        String tskMandatory = (String)task.get("__ORACO__Mandatory_c");
                        String tskReason = (String)task.get("__ORACO__Reason_c");

                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "tskCompleted: "+ tskCompleted);
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "tskMandatory: "+ tskMandatory);
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "tskReason: "+ tskReason);
                        
                        // A mandatory task blocks only when it is explicitly "FALSE" and has no
                        // reason. A task with a missing completed flag never sets
                        // reqTaskNotComplete, because the case-insensitive compare against null is
                        // false.
                        if(null != tskMandatory &&                                                
                                "TRUE".equalsIgnoreCase(tskMandatory) &&
                                "FALSE".equalsIgnoreCase(tskCompleted) && 
                               (null == tskReason || "".equals(tskReason))){
                            reqTaskNotComplete = true;
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Setting reqTaskNotComplete to TRUE - "+ reqTaskNotComplete);
                        }
                        // "NULL" stands in for an empty reason so the value matches the blank
                        // entry built by fetchLOVList. For example, task "T1" with no reason gives
                        // "T1:NULL".
                        if(null == tskReason || "".equals(tskReason)) tskReason = "NULL" ;

                        storeVisitObj.setTaskReason((String)task.get("Id") + ":" + tskReason);
                        storeVisitList.add(storeVisitObj);
                        if(!nextTaskFound){
                            String nextTaskStatus = (String)task.get("__ORACO__Completed_c");
                            String nextTaskCode   = (String)task.get("__ORACO__Code_c");
                            String nextTaskId     = (String)task.get("Id");
                            
                            // The next task is the first one, in collection order, whose completed
                            // flag is missing or "FALSE" in any case. Completed tasks are skipped
                            // until one is found; after that, later tasks are no longer examined
                            // for this.
                            if(null != nextTaskStatus && !"FALSE".equals(nextTaskStatus.toUpperCase())){
                                continue;
                            } else{
                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "nextTaskId: "+ nextTaskId);
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskId}", nextTaskId);
                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "nextTaskCode: "+ nextTaskCode);
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.TaskCode}", nextTaskCode);
                                if("STD_ORA_ACCOUNT_TASK".equals(nextTaskCode)){
                                    String accountTaskDetailsId = (String)task.get("__ORACO__AccountTaskDetails_Id_c");
                                    AdfmfJavaUtilities.setELValue("#{applicationScope.accountTaskDetailsId}",accountTaskDetailsId);
                                }
                                nextTaskFound = true;
                            }
                        }
                    }
                    // A true result from the before-save event stops the commit. In that case the
                    // page's taskCompleted value is flipped back, so the checkbox returns to its
                    // state before the tap while the in-memory task keeps the change.
                    if(!raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)){
                        super.commitType("ActivityDetail");
                        raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}",storeVisitList);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}",reqTaskNotComplete);
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "applicationScope.reqTaskNotComplete: "+ reqTaskNotComplete);
                    } else{
                        String curValue = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskCompleted}");
                        if(curValue.equalsIgnoreCase("TRUE")){
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.taskCompleted}","FALSE");
                        }else{
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.taskCompleted}","TRUE");
                        }
                    }
                    // Reloads the activity after the save attempt so later reads see the stored
                    // state.
                    this.fetchObjects("ActivityDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                }
            }
            ScriptingUtil.showAlert(scriptOutcomeMsgs);

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
   }

    
    /**
     * Only logs the task list stored by commitCompletedTasks. Nothing is written.
     */
    public void saveTaskProgress(){
        CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "Entering saveTaskProgress method ...");
        try {
            ArrayList<StoreVisit> storeVisitList = new ArrayList<StoreVisit>();
            storeVisitList = (ArrayList<StoreVisit>)AdfmfJavaUtilities.getELValue("#{applicationScope.StoreVisitList}");
            CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "xxxxxxxxxx storeVisitList.size(): "+ storeVisitList.size());

            for(int i = 0; i < storeVisitList.size(); i++){
                Object tempObj = storeVisitList.get(i);
                StoreVisit storeVisitObj = (StoreVisit)tempObj;
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "ActivityId : "+ storeVisitObj.getActivityId());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "TaskCode   : "+ storeVisitObj.getTaskCode());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "TaskName   : "+ storeVisitObj.getTaskName());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "Completed  : "+ storeVisitObj.getTaskCompleted());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "Mandatory  : "+ storeVisitObj.getTaskMandatory());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "Reason     : "+ storeVisitObj.getTaskReason());
                CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "__ORACO__AccountTaskDetails_Id_c     : "+ storeVisitObj.getAccountTaskDetailsId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        CommonLoggingUtils.logSevere(this.getClass(), "saveTaskProgress", "Exiting saveTaskProgress method ...");
    }

    /**
     * Closes the visit on the current activity. It records the check-out time, duration, retry
     * count, geofence distance and an optional signature attachment, then runs the check-out rule
     * and commits. A rule error ends the method before any save.
     */
    public void checkOutFromTask(){
        String LOG_METHOD = "checkOutFromTask()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String taskActivityId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityId}");
        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",taskActivityId);
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            this.fetchObjects("ActivityDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
            if(CommonUtilBean.isEmpty(currentActivity)) return;
            PersistenceObject activityPO  = null;

            activityPO = (PersistenceObject) currentActivity.get(0);
            if(null != activityPO){    
                String mSubject = (String) activityPO.get("Subject");
                // Check-out time is taken first because the visit duration is measured from
                // check-in to this value.
                String mCheckoutTime = DateTimeUtil.getCurrentDate();
                  ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__CheckOutTime_c",mCheckoutTime);
                  String profileName = "__ORACO__ACTIVITY_STATUS_CHANGE";
                  String profileValue = getUserProfileValue(profileName);
                  // When the profile value is "Y", the visit status is left as it is; otherwise it
                  // is set to completed here.
                  if (!"Y".equals(profileValue)){
                    ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__VisitStatusFCL_c","ORA_ACO_VISIT_STATUS_COMPLETED");
                  }

                String mCheckinTime = (String) ((PersistenceObject)currentActivity.get(0)).get("__ORACO__CheckInTime_c");
                // Pattern for ISO timestamps with an offset such as "+05:30". The difference is
                // reported in whole minutes as a string.
                DateFormat mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
                String visitDurationString = String.valueOf(DateTimeUtil.getDiffInMinutes(mCheckinTime, mCheckoutTime, mDateTimeFormat));
                //Save SignatureRetryCount from the transient data to the activity
                try
                {   String signatureRetryCount = null;
                    String mTransientData = (String) activityPO.getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    // With no transient data the retry count is written as null. A parse or cast
                    // failure writes 0 instead.
                    if (null != mTransientData && mTransientData.length() > 0 ) {
                        mTransientJson = Utility.readJsonFromString(mTransientData);
                        signatureRetryCount = (String)mTransientJson.get("SignatureRetryCount");
                    }
                    ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__SignatureRetryCount_c",signatureRetryCount);
                } catch (Exception ex) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                    ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__SignatureRetryCount_c",0);
                }
              ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__VisitDuration_c",visitDurationString);
                //Save the geofence distance on check out
                String geofenceDistance = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.geofenceDistance}");
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Check Out Radius: "+ geofenceDistance);
                // The distance is stored only when one was captured.
                if (!StringUtils.isEmpty(geofenceDistance)) ((PersistenceObject)currentActivity.get(0)).put_internal("__ORACO__CheckOutGeofencingDistance_c",geofenceDistance); 
                
                
              
                try {
                    String signature = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
                    String mOriginalSignatureCanvas = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.OriginalSignatureCanvas}");
                    String storeManager = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.storeManager}");
                    
                    // A signature equal to the untouched canvas is treated as not signed, so no
                    // attachment is made.
                    if(null != signature && !signature.isEmpty() && !signature.equals(mOriginalSignatureCanvas)) {
                        // Drops everything up to the first comma, such as a data URI header,
                        // leaving the encoded image.
                        signature = signature.substring(signature.indexOf(",") + 1);
                      
                        if(storeManager!=null)
                            storeManager = storeManager.replaceAll("\\s+","");
                        else
                            storeManager = "";
                        String todayDateString = DateTimeUtil.dateToString(new Date());

                        String signatureValidationProfVal = getUserProfileValue("__ORACO__ENABLE_SIGNATURE_VALIDATION");

                        if ("Y".equalsIgnoreCase(signatureValidationProfVal)){
                            // With validation on, characters not allowed in file names are
                            // stripped from the manager name, and the date gets a time part so
                            // repeated check-outs on one day give different names.
                            storeManager = storeManager.replaceAll("[\\\\/:\\s*?\"<>|]", "");
                    todayDateString = new SimpleDateFormat("yyyy-MM-dd_HHmmss").format(new Date());
                        }

                        String title = "CheckOut_Signature_"+todayDateString +".png";
                        // The manager name is used as a file name prefix only when something of it
                        // remains after stripping.
                        if(null != storeManager && !storeManager.isEmpty())
                            title = storeManager + "_CheckOut_Signature_"+todayDateString +".png";
                        String fileName = title;
                    String filePath = ATTACHMENT_DIRECTORY + fileName;
                    saveSignatureAttachment(filePath, signature);
                    // FileContents holds the name relative to the attachment directory, wrapped in
                    // "$$" markers.
                    filePath = filePath.substring(ATTACHMENT_DIRECTORY.length());
                    filePath = "$$" + filePath + "$$";
                    activityPO.addNewChildRow("Attachments");
                    ArrayList<PersistenceObject> actiityAttachment = (ArrayList<PersistenceObject>)activityPO.get("Attachments");
                    // The row at index 0 is taken as the one just added.
                    PersistenceObject activityAttachmentPO = (PersistenceObject)actiityAttachment.get(0);
                    activityAttachmentPO.put("FileName", fileName);
                    activityAttachmentPO.put("Title", title);
                    activityAttachmentPO.put("FileContents", filePath);
                    activityAttachmentPO.put("Description", "Signature signed by  "+storeManager);
                }
                // Signature inputs are cleared even if no attachment was made, so they do not
                // carry over to the next visit.
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.OriginalSignatureCanvas}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
                    
                } catch (Exception ex) {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
                }
                HashMap<String, CollectionOfPersistenceObjects> objColMap = new HashMap<String, CollectionOfPersistenceObjects>();
                objColMap.put("Activity", currentActivity);
                this.executeOPARule("ORA_ACO_ACTIVITY", "ORA_ACO_CHECK_OUT", "Activity", objColMap);
                // The rule reports failure through page flow scope rather than a return value.
                if("Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) return;
                super.put("ActivityDetail",currentActivity);
                // beforeSaveFailureActivity records for the page whether the before-save event
                // blocked the commit.
                if(!raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)){
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}", "N");// Before save for the activity did not fail
                    super.commitType("ActivityDetail");
                    raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
                }
                else{
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}", "Y");// Before save for the activity has failed
                }
                if (scriptOutcomeMsgs.length() > 0){
                    String messages = scriptOutcomeMsgs.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
}
