package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__StoreVisitTasksCollection_c.__ORACO__StoreVisitTasksCollection_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Contains the Appointments specific features.
 *
 * @dataControlInterface AppointmentDataControl
 **/
public class AppointmentDataControl extends CGBaseDataControl {

  /**
   * Runtime class of the instance, so a subclass logs under its own name.
   */
  private final Class LOG_CLASS = this.getClass();

  /**
   * Deletes the specified row in the ReturnProductContainer collection.
   *
   * @return void
   * @param pRowKey
   * @throws none
   **/
  @Override
  public void deleteContainerClassTxnInReturnContainer(
    String pRowKey) {
    final String LOG_METHOD = "deleteContainerClassTxnInReturnContainer()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Logs entry and exit around the inherited behaviour without changing it; the same pattern
    // repeats in the overrides below.
    super.deleteContainerClassTxnInReturnContainer(pRowKey);
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Restores the quantity values of the products in ReturnProductContainer collection in their actual values.
   *
   * @return void
   * @param pRowKey
   * @throws none
   **/
  @Override
  public void restoreQuantityValueInReturnContainer(
    String pRowKey) {
    final String LOG_METHOD = "restoreQuantityValueInReturnContainer()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.restoreQuantityValueInReturnContainer(pRowKey);
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Commits a return asset container component loaned during an activity.
   *
   * @ui.hints hideOffline=true
   **/
  @Override
  public void commitCntnrClssTrnsctnInRtrnCntnr() {
    final String LOG_METHOD = "commitCntnrClssTrnsctnInRtrnCntnr()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.commitCntnrClssTrnsctnInRtrnCntnr();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * This method will populate the Container Transaction for the Accounts to whom products are returned.
   *
   * @param pAccountId
   * @param pProductQuantityHashMap
   * @ui.hints category=javause
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void populateContainerTransactionForReturnProducts(
    String pAccountId , HashMap<String, String> pProductQuantityHashMap) {
    final String LOG_METHOD = "populateContainerTransactionForReturnProducts()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.populateContainerTransactionForReturnProducts(pAccountId, pProductQuantityHashMap);
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Retrieve the first chunk of records for the organizations List Of Value.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void fetchOrganizationListOfValues() {
    final String LOG_METHOD = "fetchOrganizationListOfValues()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.fetchOrganizationListOfValues();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Retrieve the first chunk of records based on search syntax for the organizations List Of Value.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void searchOrganizationListOfValues() {
    final String LOG_METHOD = "searchOrganizationListOfValues()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.searchOrganizationListOfValues();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Resets offline for organizations List Of Value.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  public void resetOfflineForOrganizationListOfValues() {
    final String LOG_METHOD = "resetOfflineForOrganizationListOfValues()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.resetOfflineForOrganizationListOfValues();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Fetches activityCreateEdit assets.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void fetchActivityCreateEdit() {
    final String LOG_METHOD = "fetchActivityCreateEdit()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.fetchActivityCreateEdit();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Loads activity context and fetches the data for the Create Edit flow.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void loadActivityCreateObject() {
    final String LOG_METHOD = "loadActivityCreateObject()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.loadActivityCreateObject();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Loads activity context and fetches the data.
   *
   * @return void
   * @ui.hints hideOffline=true
   **/
  @Override
  @SuppressWarnings("rawtypes")
  public void loadActivityEditObject() {
    final String LOG_METHOD = "loadActivityEditObject()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.loadActivityEditObject();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Fetches the attachment lines which are associated with the merch location.
   *
   * @return String
   * @ui.hints hidden = true
   **/
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public String fetchMerchAttachment() {
    final String LOG_METHOD = "fetchMerchAttachment()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The attachment lines come from the generic fetch; the caller source and photo access setting
    // are set after it, so they apply to the next attachment page and not to this fetch.
    String value = super.fetchObjects();
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AttachmentCallerSource}",
                                  "MERCH_LOCATION");
    // Populates the photo access setting used by the attachment.
    populateEnablePhotoAccessInAttachment();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return value;
  }

  /**
   * Fetches the activity detail.
   **/
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public String fetchActivityDetail() {
    final String LOG_METHOD = "fetchActivityDetail()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = "";
    // Hides the launcher for the whole application while the activity detail is shown.
    AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", false);
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");

    // The fetch stores its result under the "ActivityDetail" key, which the lines below and
    // commitCheckinFrmActivityDetail read back through get.
    fetchObjects("ActivityDetail", queryNames, -1, 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    CollectionOfPersistenceObjects mActivityDetailCollection =
      (CollectionOfPersistenceObjects)super.get("ActivityDetail");
    // Only the first ActivityDetail row is read; an empty or null collection leaves isEditable and
    // the status meaning in the page flow scope untouched from any earlier visit.
    if (!CommonUtilBean.isEmpty(mActivityDetailCollection)) {
      PersistenceObject mActivityDetailPO =
        (PersistenceObject)mActivityDetailCollection.get(0);
      String mVisitStatusCode =
        (String)mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
      // The constant is compared first so a null visit status code sets isEditable to "N" instead
      // of failing; only the in-progress status makes the detail editable.
      if("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode))
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
      else
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
      
      HashMap <String,String> mStatusCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
      // The meaning is set only when the lookup map knows the code, so an unknown or null status
      // keeps whatever meaning the page flow scope already held.
      if(null!=mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)){
          String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);           
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}",mStatusMeaning);
      }          
    }
    String activityId =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
    // Copies the current activity id into application scope even when no detail row was fetched,
    // so a null id can overwrite an earlier one.
    AdfmfJavaUtilities.setELValue("#{applicationScope.activityId}",
                                  activityId);
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    // Always returns the empty string; callers get no outcome from the fetch itself.
    return value;
  }

  /**
   * Commits checkin from activity detail view.
   *
   * @ui.hints hideOffline=true

   **/
  public void commitCheckinFrmActivityDetail() {
    final String LOG_METHOD = "commitCheckinFrmActivityDetail()";
    
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      StringBuilder scriptOutcomeMsgs = new StringBuilder();
      boolean beforeSaveFailure = false;
      String bypassGeofenceWarning =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.bypassGeofenceWarning}");
      // A failed geofence check stops the checkin unless the user has already chosen to bypass the
      // warning; any value other than "true", including null, keeps the check active.
      if (!"true".equalsIgnoreCase(bypassGeofenceWarning)) {
        if (!validateGeofence()) {
          // The dialog's confirm action re-runs this same binding, so the next call returns here
          // with the bypass flag set by the popup.
          AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                        "bindings.commitCheckinFrmActivityDetail.execute");
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                    "showDialogsPopup",
                                                                    new Object[0]);
          return;
        }
      }
      // The bypass flag is cleared before the save so it covers only this one checkin attempt and
      // the next checkin is checked again.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.bypassGeofenceWarning}",
                                    "false");
      AppointmentsUi mAppointmentsUi = new AppointmentsUi();
      CollectionOfPersistenceObjects mActivityDetailCollection =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");
      String geofenceDistance =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.geofenceDistance}");
        if (!CommonUtilBean.isEmpty(mActivityDetailCollection)) {
            PersistenceObject mActivityDetailPO =
                (PersistenceObject)mActivityDetailCollection.get(0);
            // Check-in time and in-progress status are written before the OPA rule and the
            // before-save event run, so both see the row as already checked in.
            mActivityDetailPO.put_internal("__ORACO__CheckInTime_c",
                                           mAppointmentsUi.getCurrentDate());
            mActivityDetailPO.put_internal("__ORACO__VisitStatusFCL_c",
                                           "ORA_ACO_VISIT_STATUS_INPROGR");
            // The geofence distance is stored only when one was captured; an empty value leaves
            // the field on the row unchanged.
            if (!StringUtils.isEmpty(geofenceDistance)) {
                mActivityDetailPO.put_internal("__ORACO__CheckInGeofencingDistance_c",
                                               geofenceDistance);
            }
            HashMap<String, CollectionOfPersistenceObjects> objColMap =
                new HashMap<String, CollectionOfPersistenceObjects>();
            objColMap.put("Activity", mActivityDetailCollection);
            // The rule runs against the same collection instance that is committed below, so any
            // values it writes go into the save.
            executeOPARule("ORA_ACO_ACTIVITY", "ORA_ACO_CHECK_IN",
                           "Activity", objColMap);

            // The commit happens only when the before-save event reports no failure and the OPA
            // rule left no "Y" in opaError; either failure skips the commit and keeps the
            // in-memory changes unsaved.
            if (!raiseBeforeSaveEvent("Activity", "ActivityDetail",
                                      0,
                                      scriptOutcomeMsgs)&&!"Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) {
                super.commitType("ActivityDetail", false);
                raiseAfterSaveEvent("Activity",
                                    "ActivityDetail", 0,
                                    scriptOutcomeMsgs);
                // Mandatory promotions and geolocation are handled only after a successful commit,
                // so a rejected checkin adds neither.
                super.autoAddMandatoryPromotions();
                mAppointmentsUi.populateGeoLocation();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}","N");
            } else {
                beforeSaveFailure = true;
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveFailureActivity}","Y"); 
            }
            // Script messages are shown on both paths, so before-save errors as well as after-save
            // notices reach the user.
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert("Activity", messages);
            }

    }
      // Navigation also runs when the ActivityDetail collection is empty, because
      // beforeSaveFailure is set only inside the branch that handles a loaded row.
      if (!beforeSaveFailure) {
        __ORACO__StoreVisitTasksCollection_cBean storeVisitTasksCollection_cBean =
          new __ORACO__StoreVisitTasksCollection_cBean();
        storeVisitTasksCollection_cBean.navigateToCheckInFromDetail();
      }
    } catch (Exception e) {
      // Any exception is logged and swallowed, so the caller sees a normal return and no
      // navigation follows the failed step.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }   
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Overrides the checkRtrnQntyWithLoanQntyInRtrnCntnr method.
   *
   * @param pContainerId
   * @param pQuantity
   * @return String
   *
   * @ui.hints category=javause
   **/
  @Override
  public String checkRtrnQntyWithLoanQntyInRtrnCntnr(
    String pContainerId, String pQuantity) {
    final String LOG_METHOD = "checkRtrnQntyWithLoanQntyInRtrnCntnr()";
    // Unlike the other overrides, no exit is logged here; only the entry appears in the log for
    // this call.
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mCheckLoanedBal =
      super.checkRtrnQntyWithLoanQntyInRtrnCntnr(pContainerId, pQuantity);
    return mCheckLoanedBal;
  }

  /**
   * Submits the container return transaction with the ReturnProductContainer collection into the persistence store.
   *
   **/
  @Override
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void submitReturnProductContainer() {
      final String LOG_METHOD = "submitReturnProductContainer()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      super.submitReturnProductContainer();
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

    /**
   * This is used to populate the RowsCount in the ReturnProductContainer collection based on the rows in the collection.
   *
   * @ui.hints category=javause
   **/
  @Override
  @SuppressWarnings("unchecked")
  public void populateRowCountForReturnContainers() {
    // Delegates with no logging, unlike the other overrides.
    super.populateRowCountForReturnContainers();
  }

}
