package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ProductBenefit_c.ProductBenefitValidation;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * This data control adds screen actions for CG records on top of the base mobile data control.
 * Each method fetches through fetchObjects using the current data fetch policy, works on the first
 * row of the cached collection, and logs exceptions instead of throwing them.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

  private final Class LOG_CLASS = this.getClass();

  public void fetchProductBenefitEdit()
  {
    final String LOG_METHOD = "fetchProductBenefitEdit()";

    try
    {
      ArrayList<String> ProductBenefitsQueryNames = new ArrayList<String>();
      ProductBenefitsQueryNames.add("findByproductBenefitId");
      fetchObjects("__ORACO__ProductBenefit_cDetail",
                   ProductBenefitsQueryNames, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mProductBenefitDetailCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cDetail");

      if(!CommonUtilBean.isEmpty(mProductBenefitDetailCollection))
      {
        ArrayList<String> productsMasterQueryNames = new ArrayList<String>();
        productsMasterQueryNames.add("default");

        // Only the first detail row is used; the fetch above asks for at most one row starting at
        // offset 0.
        PersistenceObject mProductBenefitDetailPO = (PersistenceObject)mProductBenefitDetailCollection.get(0);
        String productId = (String)mProductBenefitDetailPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c");
        if (null != productId && !productId.isEmpty())
        {
          // The product id goes into pageFlowScope before productsMaster is fetched, because the
          // "default" query there is paired with InventoryItemId. Setting it after the fetch would
          // use the old value.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);

          fetchObjects("productsMaster", productsMasterQueryNames, 0, 499, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

          CollectionOfPersistenceObjects productMasterCollection =
          (CollectionOfPersistenceObjects)super.get("productsMaster");

          if(!CommonUtilBean.isEmpty(productMasterCollection))
          {
            // The product name is copied onto the benefit detail row in memory only; nothing is
            // committed here.
            mProductBenefitDetailPO.putXXX("Name",
                                           ((PersistenceObject)productMasterCollection.get(0)).get("Name"));
          }
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, "fetchProductBenefitEdit()", e);
    }

    // The exit is logged whether or not an exception occurred. No entry log is written for this
    // method.
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchProductBenefitEdit()");
  }

  public void addTaskToActivity()
  {
    final String LOG_METHOD = "addTaskToActivity()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, "addTaskToActivity()");

    List listOfSelectedTasks = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
    try
    {
      if(null != listOfSelectedTasks && listOfSelectedTasks.size() > 0)
      {
        Iterator listOfSelectedTaksIterator = listOfSelectedTasks.iterator();
        String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mCurrentActivityId}");

        ArrayList<String> queryNameActivity = new ArrayList<String>();
        queryNameActivity.add("queryByActivityId");

        fetchObjects("ActivityDetail", queryNameActivity, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects activityDetailCollection =
         (CollectionOfPersistenceObjects)super.get("ActivityDetail");

        if(null != activityDetailCollection && !activityDetailCollection.isEmpty())
        {
          PersistenceObject activityDetailPO = (PersistenceObject)activityDetailCollection.get(0);

          // One child row is added per selected picker row. Picking the same task twice adds it
          // twice, because nothing here checks for duplicates.
          while(listOfSelectedTaksIterator.hasNext())
          {
            HashMap<Object, Object> mTasksPickerRow =
              (HashMap<Object, Object>)listOfSelectedTaksIterator.next();
            String selectedActivityTaskId = (String)mTasksPickerRow.get("Id");

            activityDetailPO.addNewChildRow("__ORACO__StoreVisitTasksCollection_c");
            ArrayList<PersistenceObject> mNewActivityStoreVisitTaskArrayList =
              (ArrayList<PersistenceObject>)activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
            if(null != mNewActivityStoreVisitTaskArrayList && !mNewActivityStoreVisitTaskArrayList.isEmpty())
            {
              // The code takes it as given that addNewChildRow puts the new row at index 0. If the
              // row were appended instead, these fields would overwrite the first existing task
              // rather than the new one.
              PersistenceObject mNewActivityStoreVisitTaskPO = mNewActivityStoreVisitTaskArrayList.get(0);
              mNewActivityStoreVisitTaskPO.put("__ORACO__Activity_Id_c", activityId);
              String __ORACO__Name_c = (String)mTasksPickerRow.get("__ORACO__TasksName_c");
              String __ORACO__Task_c = (String)mTasksPickerRow.get("RecordName");
              String __ORACO__AccountTaskDetails_Id_c = (String)mTasksPickerRow.get("__ORACO__Description_c");
              boolean __ORACO__Completed_c = false;
              boolean __ORACO__Mandatory_c = false;
              boolean __ORACO__FromType_c = false;
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Task_Id_c", selectedActivityTaskId);
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Name_c", __ORACO__Name_c);
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Task_c", __ORACO__Task_c);
              // The code field gets the same value as the task field, the picker's RecordName.
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Code_c", __ORACO__Task_c);
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__AccountTaskDetails_Id_c",
                                                  __ORACO__AccountTaskDetails_Id_c);
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Completed_c", __ORACO__Completed_c);
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Mandatory_c", __ORACO__Mandatory_c);
              // Each new task starts not completed, not mandatory and with an empty reason.
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__Reason_c", "");
              mNewActivityStoreVisitTaskPO.putXXX("__ORACO__FromType_c", __ORACO__FromType_c);
            }
          }

          // The collection is stored and committed once, after the loop, so every selected task is
          // saved together. If an exception occurs partway through, nothing is committed, but the
          // rows already added stay in memory.
          super.put("ActivityDetail", activityDetailCollection);
          super.commitType("ActivityDetail");
          providerChangeSupport.fireProviderRefresh("ActivityDetail");
          providerChangeSupport.fireProviderRefresh("properties");

          AdfmfJavaUtilities.flushDataChangeEvent();
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, "addTaskToActivity()", e);
    }

    // This clear runs even after a failure or when nothing was selected, so the existing-items map
    // is always empty when the method returns.
    AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", new HashMap());
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "addTaskToActivity()");
  }

  public String commitProductBenefit()
  {
    final String LOG_METHOD = "commitProductBenefit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, "commitProductBenefit()");

    String action = "";

    int mCurrentValidationFail = 0;
    try
    {
      CollectionOfPersistenceObjects mProdBenCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ProductBenefit_cDetail");
        ProductBenefitValidation prodBenValidate = new ProductBenefitValidation();
        // The result picks the path taken. 0 commits the record and returns "back". 1 means the
        // start date is missing, 2 the end date is missing, 3 the start date is after the end
        // date, and any other value shows a generic error. Every error path returns "" and skips
        // the exit log.
        mCurrentValidationFail = prodBenValidate.getDateValidation();
        switch (mCurrentValidationFail)
        {
          case 0:
            action = "back";
            // This is called with no null or empty check. A missing collection or an empty one
            // throws, the exception is caught below, and the method returns the "back" already
            // set.
            PersistenceObject prodBenefitPO = (PersistenceObject)mProdBenCollection.get(0);
              if(null != prodBenefitPO)
              {
                if(prodBenefitPO.get("Name") != null){
                  action = "back";
                }
                super.commitType("__ORACO__ProductBenefit_cDetail");
              }
            break;
          case 1:
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Error1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}","Start Date value cannot be empty");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}","error");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                // The dialog contents are placed in viewScope before the container script is
                // called, so the popup reads the values set just above.
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showDialogsPopup",
                                                                          new Object[] {});
                return "";
          case 2:
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Error1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}","End Date value cannot be empty");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}","error");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showDialogsPopup",
                                                                          new Object[] {});
                return "";
          case 3:
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Error1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}","Start Date should not be after the End date.");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}","error");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showDialogsPopup",
                                                                          new Object[] {});
                return "";
          default:
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Error1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}","An error occurred during processing. Please contact your administrator.");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}","error");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showDialogsPopup",
                                                                          new Object[] {});
                return "";
        }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, "commitProductBenefit()", e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "commitProductBenefit()");
    return action;
  }

  public void deleteStoreVisitTask()
  {
    final String LOG_METHOD = "deleteStoreVisitTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, "deleteStoreVisitTask()");

    try
    {
      /* Get the activity id for which activity detail needs to be fetched */
      String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
      // If currentActivityId is not set, the activity id falls back to pageFlowScope.activityId.
      // The result is copied into mCurrentActivityId, which is what queryByActivityId is paired
      // with here.
      if (null == activityId)
      {
        activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
      }

      String selectedStoreVisitTaskId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);

      ArrayList<String> queryNameAccount = new ArrayList<String>();
      queryNameAccount.add("queryByActivityId");

      fetchObjects("ActivityDetail", queryNameAccount, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects activityDetailCollection =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");
      if(null != activityDetailCollection && !activityDetailCollection.isEmpty())
      {
         PersistenceObject activityDetailPO =
           (PersistenceObject)activityDetailCollection.get(0);

           ArrayList<PersistenceObject> storeVisitTaskCollection =
             (ArrayList<PersistenceObject>)activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");

           if(null != storeVisitTaskCollection && !storeVisitTaskCollection.isEmpty())
           {
             int i = 0;
             while(i<storeVisitTaskCollection.size())
             {
               PersistenceObject storeVisitTaskPO = (PersistenceObject)storeVisitTaskCollection.get(i);
               String currentTaskId = (String)storeVisitTaskPO.get("Id");
               // Only the first task whose Id matches is deleted, because the loop breaks right
               // after it. The index moves on only when nothing matched, so no row is skipped.
               if(null != currentTaskId && currentTaskId.equals(selectedStoreVisitTaskId))
               {
                 /* delete the task and re-initialise the existing tasks hashmap for current activity */
                 activityDetailPO.deleteChild("__ORACO__StoreVisitTasksCollection_c", storeVisitTaskPO.getKey(), true);
                 HashMap<String, String> existingActivityTaskIds = new HashMap<String, String>();

                   // The map is rebuilt from the children that remain after the delete, using
                   // Task_Id as both key and value. Rows with a null Task_Id add a null key.
                   ArrayList<PersistenceObject> existingActivityStoreVisitTasks =
                     (ArrayList<PersistenceObject>)activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");

                  existingActivityStoreVisitTasks.forEach(task -> {
                    String activityTaskId = (String)task.get("__ORACO__Task_Id_c");
                    existingActivityTaskIds.put(activityTaskId, activityTaskId);
                  });

                  AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingActivityTaskIds);

                 break;
               }
               else
               {
                 i++;
               }
             }

             // The save and the refresh run even when no task matched, as long as the activity has
             // any tasks.
             super.put("ActivityDetail", activityDetailCollection);
             super.commitType("ActivityDetail");
             providerChangeSupport.fireProviderRefresh("ActivityDetail");
             providerChangeSupport.fireProviderRefresh("properties");
             AdfmfJavaUtilities.flushDataChangeEvent();
           }

          // This flag is never set to true in this method, so it always publishes false.
          boolean reqTaskNotComplete = false;

          if(null != activityDetailPO)
          {
            ArrayList<StoreVisit> storeVisitList =
              (ArrayList<StoreVisit>)AdfmfJavaUtilities.getELValue("#{applicationScope.StoreVisitList}");
            if(null != storeVisitList)
            {
              try
              {
                 Iterator storeVisitListItr = storeVisitList.iterator();
                 while(storeVisitListItr.hasNext())
                 {
                   StoreVisit taskPO =
                     (StoreVisit)storeVisitListItr.next();
                   String currentTaskId = taskPO.getTaskId();
                   if(null != currentTaskId && currentTaskId.equals(selectedStoreVisitTaskId))
                   {
                     // The matching entry is removed through the iterator, so the shared
                     // application-scope list is changed in place before it is written back and
                     // its size republished.
                     storeVisitListItr.remove();
                     break;
                   }
                 }

                 AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}", storeVisitList);
                 AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}", storeVisitList.size());
                 AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}", reqTaskNotComplete);

                 CommonLoggingUtils.logSevere(LOG_CLASS, "deleteStoreVisitTask()",
                                              "applicationScope.reqTaskNotComplete: " + reqTaskNotComplete);
              }
              catch(Exception e)
              {
                CommonLoggingUtils.logSevere(LOG_CLASS, "deleteStoreVisitTask()",
                                             "Error getting list of StoreVisitTasks for header ***" +
                                             activityDetailPO);
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        CommonLoggingUtils.logException(LOG_CLASS, "deleteStoreVisitTask()", e);
      }

      CommonLoggingUtils.logMethodExit(LOG_CLASS, "deleteStoreVisitTask()");
}

 public void fetchAccountDistributor(){
    final String LOG_METHOD= "fetchAccountDistributor()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchAccountDistributor()");

    ArrayList <String> mDistributorIdListForGivenAccount = new ArrayList<String>();
    String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
    // On tablet access the account comes from the party id, and that id is written into
    // AccountFewerId before it is read back on the next step. Swapping the order would read the
    // previous account.
    if("Y".equals(tabletAccess)){
      String mPartyId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", mPartyId);
    }

    String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountFewerId}");
    try{
      ArrayList<String> queryNameAccount = new ArrayList<String>();
      queryNameAccount.add("default");

      fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects mAllAccountRecords =
        (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
      if(!CommonUtilBean.isEmpty(mAllAccountRecords)){
        PersistenceObject mCurrentAccount = (PersistenceObject) mAllAccountRecords.get(0);
        ArrayList<PersistenceObject> mAccountDistributorArrayList=(ArrayList<PersistenceObject>)mCurrentAccount.get("OrganizationDEO_AccountDistributor___ORACO__Src_OrganizationTo__ORACO__AccountDistributor_c_Tgt");
        if(null != mAccountDistributorArrayList && mAccountDistributorArrayList.size()> 0){
          // Entries with a null distributor id are skipped, so they never reach the contains
          // check. Duplicate ids are kept, which does not change the filter result.
          for(PersistenceObject mAccountDistributorPO : mAccountDistributorArrayList){
            String mDistributorId = (String)mAccountDistributorPO.get("Distributor_Id___ORACO__Tgt___ORACO__Distributor_cTo__ORACO__AccountDistributor_c");
            if(null != mDistributorId){
              mDistributorIdListForGivenAccount.add(mDistributorId);
            }
          }
        }
      }

      // Only distributors linked to this account survive the filter below. When the account has no
      // linked distributors, the master collection is never fetched or filtered, so it keeps
      // whatever it last held.
      if(null != mDistributorIdListForGivenAccount && mDistributorIdListForGivenAccount.size() > 0){
        ArrayList <String> queryNameDistributor = new ArrayList<String>();
        // The query name list is empty, so this fetch carries no named query and relies on the
        // "default" finder alone.
        fetchObjects("__ORACO__Distributor_cMaster", queryNameDistributor, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

       CollectionOfPersistenceObjects mAllDistributorRecords = (CollectionOfPersistenceObjects)super.get("__ORACO__Distributor_cMaster");
       if(!CommonUtilBean.isEmpty(mAllDistributorRecords)){
         Iterator<PersistenceObject> mCurrentDistributorIterator  = mAllDistributorRecords.iterator();
         while (mCurrentDistributorIterator.hasNext())
         {
           PersistenceObject mCurrentDistributorPO =   mCurrentDistributorIterator.next();
           String mCurrentDistributorId = (String) mCurrentDistributorPO.get("Id");
           // Removal goes through the iterator, so it trims the cached
           // "__ORACO__Distributor_cMaster" collection itself. Later reads of that type see only
           // this account's distributors until it is fetched again.
           if(!mDistributorIdListForGivenAccount.contains(mCurrentDistributorId)){
             mCurrentDistributorIterator.remove();
           }
         }
       }
      }
    }catch(Exception ex){
       CommonLoggingUtils.logException(LOG_CLASS, "fetchAccountDistributor()", ex);
    }
     CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchAccountDistributor()");
  }

}
