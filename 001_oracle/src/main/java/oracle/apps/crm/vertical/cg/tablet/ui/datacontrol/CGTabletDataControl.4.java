package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.datacontrol.StoreVisit;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = this.getClass();
    
    /**
     * Builds StoreVisit entries from the first ActivityDetail row's store-visit tasks. It
     * publishes the list, its size and a required-task-incomplete flag to application scope. If
     * there is no activity, nothing is published.
     */
    public void dummyFetchCheckinDetail() {
        final String LOG_METHOD = "dummyFetchCheckinDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "dummyFetchCheckinDetail()");
        try {
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");
            if (CommonUtilBean.isEmpty(currentActivity)) {
                return;
            }
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);
            ArrayList<StoreVisit> storeVisitList = new ArrayList<StoreVisit>();
            boolean reqTaskNotComplete = false;
            
            if(null != activityPO){
              ArrayList<PersistenceObject> storeVisit = (ArrayList)activityPO.get("__ORACO__StoreVisitTasksCollection_c");
              if (null != storeVisit && storeVisit.size() > 0){
                  try {
                    for (PersistenceObject task : storeVisit) {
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
                        String tskMandatory =(String)task.get("__ORACO__Mandatory_c");
                        String tskReason =(String)task.get("__ORACO__Reason_c");
                        CommonLoggingUtils.logInfo(LOG_CLASS, "dummyFetchCheckinDetail()", "tskCompleted: " + tskCompleted);
                        CommonLoggingUtils.logInfo(LOG_CLASS, "dummyFetchCheckinDetail()", "tskMandatory: " + tskMandatory);
                        CommonLoggingUtils.logInfo(LOG_CLASS, "dummyFetchCheckinDetail()", "tskReason: " + tskReason);
                        // A task blocks check-in only when Mandatory is TRUE, Completed is FALSE
                        // (case-insensitive) and no reason is given. A null Completed value
                        // matches neither word, so it never sets the flag.
                        if(null != tskMandatory && "TRUE".equalsIgnoreCase(tskMandatory) && "FALSE".equalsIgnoreCase(tskCompleted) && (null == tskReason || "".equals(tskReason))) {
                            reqTaskNotComplete = true;
                            CommonLoggingUtils.logSevere(LOG_CLASS, "dummyFetchCheckinDetail()", "Setting reqTaskNotComplete to TRUE - " + reqTaskNotComplete);
                        }
                        // This runs after the mandatory check, so the "NULL" placeholder cannot
                        // count as a reason there.
                        if(null == tskReason || "".equals(tskReason)){
                            tskReason = "NULL";
                        }                        
                        // Stored as "<taskId>:<reason>", with "NULL" standing in for a blank
                        // reason. For example, task T1 with no reason gives "T1:NULL".
                        storeVisitObj.setTaskReason((String)task.get("Id") + ":" + tskReason);
                        storeVisitList.add(storeVisitObj);
                    }
                    AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}", storeVisitList);
                    if(null != storeVisitList){
                        AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}", storeVisitList.size());
                    }
                    AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}", reqTaskNotComplete);
                    CommonLoggingUtils.logSevere(LOG_CLASS, "dummyFetchCheckinDetail()", "applicationScope.reqTaskNotComplete: " + reqTaskNotComplete);
                  } catch (Exception e) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, "dummyFetchCheckinDetail()", "Error getting list of StoreVisitTasks for header ***" +activityPO);
                  }
              }
              else{
                  // With no tasks, an empty list, size 0 and a false flag are still published.
                  // This replaces any values left in application scope by an earlier visit.
                  AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}", storeVisitList);
                  if(null != storeVisitList){
                      AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}", storeVisitList.size());
                  }
                  AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}", reqTaskNotComplete);
                  CommonLoggingUtils.logSevere(LOG_CLASS, "dummyFetchCheckinDetail()", "applicationScope.reqTaskNotComplete: " + reqTaskNotComplete);
              }
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, "dummyFetchCheckinDetail()", ex);
        }
        
    }

    @Override
    public void fetchCheckinDetail() {
        final String LOG_METHOD = "fetchCheckinDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCheckinDetail()");
        super.updateShoppingCartBadgeCount();
        // Order matters here. The badge count is updated first, then the base check-in fetch, then
        // the infolets, and the ActivityDetail refresh comes last so it reflects all of them.
        super.fetchCheckinDetail();
        fetchInfoletOrder();
        fetchInfoletVisitHistory();
        populateEnablePhotoAccessInAttachment();
        providerChangeSupport.fireProviderRefresh("ActivityDetail");                      
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCheckinDetail()");
    }

    public void fetchInfoletOrder(){
      try {
          final String LOG_METHOD = "fetchInfoletOrder()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchInfoletOrder()");
          Object partyId = (Object) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
          // partyId must be in page-flow scope before fetchObjects runs, because the fetch happens
          // right after it is set.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);              
          ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
          fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, 0, 3, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects currentOrders = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
          if(null != currentOrders && !currentOrders.isEmpty()){
                // The fetch asks for rows 0 to 3, and only the first three rows are decorated
                // here. filterForInfolet then cuts the collection to those same three rows.
                for (int i = 0; i < currentOrders.size() && i <= 2; i++) {
                    PersistenceObject currentOrder = (PersistenceObject)currentOrders.get(i);
                    String recordName = (String)currentOrder.get("RecordName");
                    String derivedOrderNum = (String)getDerivedOrderNumber(recordName);
                    currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);
                    String orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
                    if(null!=orderCategory && !orderCategory.isEmpty()) {
                        // The lookup map is fetched again for every order that has a category. An
                        // unknown category puts a null OrderType.
                        HashMap<String,String> mStatusLookupCode = fetchLookupsInHashMap( "ORA_ACO_ORDER_CATEGORY" );
                        currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
                    }
                    // Only orders with transient JSON get OrderStatusCode, OrderStatus and
                    // renderOrder. Other orders keep whatever values they already had.
                    String mTransientData = (String)currentOrder.getTransientData();
                    if ( null != mTransientData) {
                        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                        String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                        String mOrderStatus = (String)mTransientJson.get("OrderStatus");
                        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode",mOrderStatusCode);
                        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus",mOrderStatus);
                        // renderOrder is stored as the string "true" or "false", not a boolean. It
                        // depends on the status code being in the recent-order filter.
                        if ( ((CommonConstants.ORDER_FILTER_RECENTORDER).contains(mOrderStatusCode))){
                            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder","true");
                        }
                        else{
                            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder","false");
                        }
                    }
                }
                // The decorated rows are put back before filtering, because filterForInfolet reads
                // the collection from the data control again.
                super.put("__ORACO__OrderDSD_cMaster", currentOrders);
                filterForInfolet("__ORACO__OrderDSD_cMaster");
                // The refresh and flush come after filtering, so the UI only ever sees the trimmed
                // three-row list.
                providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent( );
                CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchInfoletOrder()");
            } 
      } catch (Throwable thrown) {
          // Any Throwable, checked or not, is passed to rethrow$ and re-raised, so callers see the
          // original failure.
          throw rethrow$(thrown);
      }
    }

    public void fetchInfoletVisitHistory(){
          String accountId =(String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountId}");
              // This sets the same pageFlowScope.partyId as fetchInfoletOrder, but from the
              // check-in account id. Whichever method runs last wins.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.add("default");
              // Up to 500 rows are fetched, but filterForInfolet keeps only three.
              fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          filterForInfolet("ActivityTimelineMaster");
    }
    
    /**
     * Trims the named collection to its first three rows and stores it back. A null or empty
     * collection is left untouched, and errors are logged, not thrown.
     */
    public void filterForInfolet(String shapedType){
        final String LOG_METHOD = "filterForInfolet()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "filterForInfolet()");
        try {
          CollectionOfPersistenceObjects currentObjRows =(CollectionOfPersistenceObjects)super.get(shapedType);
          if(null == currentObjRows || currentObjRows.isEmpty()) {
              return;
          }
            CommonLoggingUtils.logInfo(LOG_CLASS, "filterForInfolet()", "Initial rowCount: " + currentObjRows.size());
            int curSize = currentObjRows.size();
            // Keep only the first three rows
            for (int i= 3; i<curSize;i++) {
              // Each pass removes index 3 because the rows after it shift down one place. For
              // example, with 5 rows the loop runs for i = 3 and 4 and leaves rows 0 to 2.
              currentObjRows.remove(3);
              CommonLoggingUtils.logInfo(LOG_CLASS, "filterForInfolet()", "Removing row ... " + i);
            }
            super.put( shapedType, currentObjRows );
            CommonLoggingUtils.logInfo(LOG_CLASS, "filterForInfolet()", "Final rowCount: " + currentObjRows.size());
        }
        catch(Exception e) {
            CommonLoggingUtils.logSevere(this.getClass(), "filterForInfolet()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "filterForInfolet()");
    }
    
    /**
     * Stores creditLineId in page-flow scope and fetches that credit line. It then publishes the
     * first row's id, names and legal entity as applicationScope.creditLineParams.
     */
    public void creditLineDetails(String creditLineId){
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}", creditLineId);
      ArrayList<String> queryNames1 = new ArrayList<String>();
      queryNames1.add("creditLineId");
      String shapeTypeName1 = "__ORACO__CreditLineDSD_cDetail";
      fetchObjects(shapeTypeName1, queryNames1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditLineCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__CreditLineDSD_cDetail");
      if (null == creditLineCollection) {
          return;
      }
    PersistenceObject currentCreditLine =(PersistenceObject)creditLineCollection.get(0);
    HashMap<String, String> creditLineParams = new HashMap<String, String>();
    creditLineParams.put("CreditLineId", (String)currentCreditLine.get("Id"));
    creditLineParams.put("CreditLineName", (String)currentCreditLine.get("RecordName"));
    creditLineParams.put("CreditLineSS", (String)currentCreditLine.get("__ORACO__CreditLineSS_c"));
    creditLineParams.put("CreditLineSSN", (String)currentCreditLine.get("__ORACO__CreditLineSSN_c"));
    creditLineParams.put("legalEntityId", (String)currentCreditLine.get("__ORACO__LegalEntity_Id_c"));
    creditLineParams.put("legalEntityName", (String)currentCreditLine.get("__ORACO__LegalEntity_c"));
    AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}", creditLineParams);
  }

    /**
     * Loads the credit line detail, fills page-flow values for amount, account and name, and loads
     * credit notes. It returns the fragment name, or null when no credit line is found.
     */
    public String fetchCreditLineDetail() {
        final String LOG_METHOD = "fetchCreditLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCreditLineDetail()");
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("creditLineId");
        String shapeTypeName1 = "__ORACO__CreditLineDSD_cDetail";
        fetchObjects(shapeTypeName1, queryNames1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects creditLineCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__CreditLineDSD_cDetail");
        if (null == creditLineCollection || creditLineCollection.size() == 0) {
            return null;
        }
        PersistenceObject currentCreditLine =(PersistenceObject)creditLineCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}", currentCreditLine.get("__ORACO__AmountDue_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}", currentCreditLine.get("__ORACO__Account_Id_c"));
        String accountId = (String)currentCreditLine.get("__ORACO__Account_Id_c");
        String mAccountName = (String)currentCreditLine.get("__ORACO__Account_c");
        // When the credit line has no account name, it is looked up through
        // OrganizationFewerDetail using the account id.
        if(StringUtils.isEmpty(mAccountName)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", accountId);
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("default");
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
             CollectionOfPersistenceObjects mAllAccountRecords =(CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
             PersistenceObject mCurrentAccount = (PersistenceObject) mAllAccountRecords.get(0);
            mAccountName = (String)mCurrentAccount.get("OrganizationName");
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
        // itemKey is set to the credit line id before the credit note fetch. It is overwritten
        // with the legal entity id further down, so the two fetches must stay in this order.
        Object creditLineId =(Object) AdfmfJavaUtilities.getELValue("#{pageFlowScope.creditLineId}");
        if(null != creditLineId) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
        }
        ArrayList<String> queryNames2 = new ArrayList<String>();
        queryNames2.add("default");
        String shapeTypeName2 = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(shapeTypeName2, queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        String legalEntity = (String)currentCreditLine.get("__ORACO__LegalEntity_c");
        if (StringUtils.isEmpty(legalEntity)) {
            String legalEntityId = (String)currentCreditLine.get("__ORACO__LegalEntity_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", legalEntityId);                    
            ArrayList<String> queryNames = new ArrayList<String>(Arrays.asList("default"));
            // Only one legal entity row is requested, and a null query name is passed instead of
            // "default".
            fetchObjects("__ORACO__LegalEntity_cDetail", queryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curLegalEntities = (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
            String legalEntityName =null;
            if(!CommonUtilBean.isEmpty(curLegalEntities)) {
                PersistenceObject curLegalEntityPO = (PersistenceObject)curLegalEntities.get(0);
                legalEntityName = (String)curLegalEntityPO.get("RecordName");
                if (!StringUtils.isEmpty(legalEntityName)) { 
                    currentCreditLine.putXXX("__ORACO__LegalEntity_c",legalEntityName);
                }
            }
            // The collection is put back so the cached credit line carries the looked-up legal
            // entity name.
            super.put("__ORACO__CreditLineDSD_cDetail", creditLineCollection);
        } 
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__CreditNoteDSD_cTabMasterPageDef");
        // The layout and child row counts are set before the refresh, so the refreshed detail
        // shows them.
        setDetailLayout("__ORACO__CreditLineDSD_cDetail");
        updateChildTypeTotalRowCount("__ORACO__CreditLineDSD_cDetail",getChildTypes("__ORACO__CreditLineDSD_cDetail"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCreditLineDetail()");
        providerChangeSupport.fireProviderRefresh("__ORACO__CreditLineDSD_cDetail");
        return pageFragmentName;
    }
    
    /**
     * Loads up to 500 credit note master rows with the default query.
     */
    public void fetchCreditNoteMaster() {
        final String LOG_METHOD = "fetchCreditNoteMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCreditNoteMaster()");
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");
        String shapeTypeName2 = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(shapeTypeName2, queryNames1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchCreditNoteMaster()");
    }
    
    /**
     * Loads the credit note detail, then publishes its balance as amountDue plus the account id
     * and name. The account name uses the same fallback lookup as the credit line.
     */
    public void fetchCreditNoteDetail() {
        final String LOG_METHOD = "fetchCreditNoteDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchCreditNoteDetail()");
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");
        String shapeTypeName1 = "__ORACO__CreditNoteDSD_cDetail";
        fetchObjects(shapeTypeName1, queryNames1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects creditNoteCollection =(CollectionOfPersistenceObjects) super.get("__ORACO__CreditNoteDSD_cDetail");
        if (null == creditNoteCollection) {
            return;
        }
        PersistenceObject currentCreditNote =(PersistenceObject)creditNoteCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}", currentCreditNote.get("__ORACO__Balance_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}", currentCreditNote.get("__ORACO__Account_Id_c"));
        String accountId = (String)currentCreditNote.get("__ORACO__Account_Id_c");
        String mAccountName = (String)currentCreditNote.get("__ORACO__Account_c");
        if(StringUtils.isEmpty(mAccountName)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", accountId);
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("default");
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
             CollectionOfPersistenceObjects mAllAccountRecords =(CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
             PersistenceObject mCurrentAccount = (PersistenceObject) mAllAccountRecords.get(0);
            mAccountName = (String)mCurrentAccount.get("OrganizationName");
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
    }
    
    /**
     * Prepares the current shipment and returns the shipment line master fragment name.
     */
    @Override
    public String fetchShipmentDetail() {
        final String LOG_METHOD = "fetchShipmentDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchShipmentDetail()");
        processCurrentShipmentForDetail();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__ShipmentLineDSD_cMasterPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchShipmentDetail()");
        return pageFragmentName;
    }
    
    /**
     * This is the same path and fragment as fetchShipmentDetail. Edit and detail differ only by
     * how they are entered.
     */
    public String fetchShipmentEdit() {
        final String LOG_METHOD = "fetchShipmentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchShipmentEdit()");
        processCurrentShipmentForDetail();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__ShipmentLineDSD_cMasterPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchShipmentEdit()");
        return pageFragmentName;
    }
    
    /**
     * Processes return orders first, then returns the return-edit fragment for order lines.
     */
    public String fetchOrderLineDetail() {
        final String LOG_METHOD = "fetchOrderLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchOrderLineDetail()");
        processReturnOrders();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__OrderLineDSD_cReturnEditPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchOrderLineDetail()");
        return pageFragmentName;
    }
}
