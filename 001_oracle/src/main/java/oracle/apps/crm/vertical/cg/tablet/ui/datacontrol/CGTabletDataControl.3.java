package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import com.oracle.determinations.mobile.model.PolicyModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl
{
  private final Class LOG_CLASS = this.getClass();
  
  protected TabFragmentBean tabFragmentBean = new TabFragmentBean();



  /**
   * The method fetches the object of the given type and then publishes the row
   * counts of the selected child types of its first item, followed by the
   * type-specific processing and the detail layout.
   */
  public void fetchObjectWithChildTypes(String typeName, String childTypes)
  {
    final String LOG_METHOD = "fetchObjectWithChildTypes()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD, "Type Name :: " + typeName);
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,"Parent Id :: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}"));
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Item Key :: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Current Activity Id :: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}"));
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Parent Action :: " + AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAction}"));
    if ("OrganizationDetail".equalsIgnoreCase(typeName))
    {
      // For an organization, the party id becomes the item key before fetchObject, so the fetch
      // reads the organization for this party.
      String partyId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", partyId);
    }
    fetchObject(typeName);
    setPageLayouts(typeName);
    CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
    String itemKey = null;

    // When nothing was fetched, no counts are published, no type-specific processing runs and the
    // detail layout is left unchanged.
    if (existingDataCollection != null && existingDataCollection.size() > 0)
    {
      if (childTypes != null && childTypes.length() > 0)
      {
        // The list is split on bare commas without trimming, so a name with spaces around it, as
        // in "A, B", does not match the child attribute and counts as 0.
        String[] types = childTypes.split(",");

        if (types != null)
        {
          for (String childTypeName : types)
          {           
             // Child types with the "LOVVA_" prefix are only logged; no row count is published and
             // no provider refresh is fired for them.
             if (childTypeName != null && childTypeName.startsWith("LOVVA_")) {
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "****Skipping - "+ childTypeName + ":"+new Date());
            } else {
               ArrayList subtabList =
               (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get(childTypeName);

             if(typeName.equalsIgnoreCase("PersonDetail")){
               // Drop the addresses that have no address number
               for(int i=0;subtabList != null && i<subtabList.size() && i>-1;i++){
                 PersistenceObject po =(PersistenceObject)subtabList.get(i);
                 String addressId= (String)po.get("AddressNumber");
                 if(addressId ==null){
                   // This removes the row from the child collection held by the first fetched
                   // item, so the dropped addresses are also gone from the data the page reads,
                   // not just from the counts.
                   subtabList.remove(i);
                   i--;
                 }
                   
               }
             }

            if (subtabList != null)
            {
              // Each child type gets two page flow values with the same count:
              // "<child>_totalRowCount" and one named after the child type itself. For example,
              // "Contacts" with three rows sets both Contacts_totalRowCount and Contacts to 3.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope."+ childTypeName+ "_totalRowCount}",subtabList.size());
              AdfmfJavaUtilities.setELValue("#{pageFlowScope."+ childTypeName+ "}",subtabList.size());
            }
            else
            {
              // With no child collection the count is stored as the string "0", while the other
              // branch stores an int, so pages that read these values get either type.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope."+ childTypeName+ "_totalRowCount}","0");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope."+ childTypeName+ "}","0");
            }
            providerChangeSupport.fireProviderRefresh(childTypeName);
      }
          }
        }
      }
      if ("__ORACO__Promotion_cDetail".equalsIgnoreCase(typeName))
      {
        processPromotions(typeName);
        super.fetchPromotionDetail();
        // The item key is reset to the promotion id only after fetchPromotionDetail has run, so
        // that detail is fetched under the previous key.
        itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
        ArrayList subtabList =
          (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get("__ORACO__PromotionProductCollection_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPromotionSize}",subtabList == null ? 0 : subtabList.size());    

      }
      else if ("OrganizationDetail".equalsIgnoreCase(typeName))
      {
        processOrganization();
      } else if ( "ActivityDetail".equalsIgnoreCase(typeName)) {
        if(!CommonUtilBean.isEmpty(existingDataCollection)){
          CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectWithChildTypes", "existingDataCollection.size(): "+existingDataCollection.size());
          CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectWithChildTypes", "ActivityName: "+((PersistenceObject)existingDataCollection.get(0)).get("Subject"));
          PersistenceObject mActivityDetailPO = (PersistenceObject)(existingDataCollection).get(0);
          String mVisitStatusCode = (String)mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
          // Only a visit with status "ORA_ACO_VISIT_STATUS_INPROGR" is editable; any other status,
          // including a missing one, sets isEditable to "N".
          if("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
          } else{
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
          }
          HashMap<String, String> mStatusCodeLookupValues =
            this.fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
          // The status meaning is set only when the lookup knows the code; otherwise the value
          // from an earlier activity stays in page flow scope.
          if(null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)){
            String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}",mStatusMeaning);
          }
          
              
          /* Pass the current activity id on to the following pages.*/
          String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
          // The activity id is copied to application scope so that it outlives this page flow.
          AdfmfJavaUtilities.setELValue("#{applicationScope.activityId}",activityId);
          }
      }
      
      // A type name containing "Master" sets objectName to the text before it, so "AccountMaster"
      // gives "Account". setDetailLayout then reads this value, so this step has to run first.
      if (typeName != null && typeName.indexOf("Master") != -1)
      {
        String objectName = typeName.substring(0, typeName.indexOf("Master"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.objectName}",objectName);
      }
      
      setDetailLayout(typeName);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);  
  }


  /**
   * Publishes only the "<child>_totalRowCount" value for each non-blank child type of the first
   * item, without changing the rows or firing a refresh.
   */
  private void updateChildTypeTotalRowCount(String typeName, String childTypes)
  {
    if (childTypes != null && childTypes.length() > 0)
    {
      String[] types = childTypes.split(",");

      if (types != null)
      {
        for (String childTypeName : types)
        {
          if (childTypeName != null && childTypeName.trim().length() != 0)
          {
            CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
            if (existingDataCollection != null &&
                existingDataCollection.size() > 0)
            {
              ArrayList subtabList =
                (ArrayList)((PersistenceObject)existingDataCollection.get(0)).get(childTypeName);

              if (subtabList != null)
              {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." +
                                              childTypeName +
                                              "_totalRowCount}",
                                              subtabList.size());
              }
              else
              {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." +
                                              childTypeName +
                                              "_totalRowCount}",
                                              "0");
              }
            }
          }
        }
      }
    }
  }

  private void setDetailLayout(String typeName)
  {
    // objectName is read from page flow scope, not from typeName, so a value left by an earlier
    // call decides the layout. The fragment keys are formed as objectName + "TabDetail".
    String objectName =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.objectName}");
    if (objectName != null)
    {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailLayout}",
                                    tabFragmentBean.getTabFragment().get(objectName +
                                                                         "TabDetail"));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailActionsLayout}",
                                    tabFragmentBean.getTabActionsFragment().get(objectName +
                                                                         "TabDetail"));
    }
  }

  private void updateFirstAndLastItemRowKeys(String typeName)
  {
    CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(typeName);
    if (existingDataCollection != null && existingDataCollection.size() > 0)
    {
      String rowKey =
        (String)((PersistenceObject)existingDataCollection.get(0)).get("key");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstRowItemKey}", rowKey);
      // The last row key is set only when the collection has no more rows to load; otherwise the
      // previous value stays as it is.
      if (!existingDataCollection.isHasMore())
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastRowItemKey}",
                                      ((PersistenceObject)existingDataCollection.get(existingDataCollection.size() -
                                                                                     1)).get("key"));
      }
    }
    else
    {
      // An empty or missing collection clears both keys.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstRowItemKey}",null);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastRowItemKey}",null);
    }
  }

/**
 * {@code fetchActivityAttachment} method fetches the detail of the current activity, with its attachments.
   * @return an empty outcome
   */
    public String fetchActivityAttachment() {
        final String LOG_METHOD = "fetchActivityAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mCurrentActivityId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
        // The current activity id replaces the parent id and the item key only where those already
        // hold a non-empty value; keys that are null or empty stay that way.
        if(null != mCurrentActivityId && !mCurrentActivityId.isEmpty()){
            String mParentId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
            if(null != mParentId && !mParentId.isEmpty()){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",
                                              mCurrentActivityId);
            }
            String mItemKey =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            if(null != mItemKey && !mItemKey.isEmpty()){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              mCurrentActivityId);
            }
        }
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Only the first row of ActivityDetail is fetched, using the "default" query and the
        // configured fetch policy.
        fetchObjects("ActivityDetail", queryNames, -1, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        populateEnablePhotoAccessInAttachment();
        providerChangeSupport.fireProviderRefresh("ActivityDetail");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
        
      }

/** 
* This method fetches the surveys of the current account and filters them;
* when there are none, the policy models to display are cleared.
* @return the outcome of the object fetch
*/
    public String fetchOrganizationSurveyList() {
          final String LOG_METHOD = "fetchOrganizationSurveyList()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",partyId);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",partyId);
          String value = super.fetchObjects();
          try{
          CollectionOfPersistenceObjects currentAccount = (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
          // When there is no account, the survey models are cleared before returning, so surveys
          // from an earlier account are not shown.
          if(null == currentAccount || currentAccount.size() == 0){
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Org Detail collection was null");
            this.clearPolicyModelsToDisplay();
            return value;
          }
           PersistenceObject accountPO =(PersistenceObject)currentAccount.get(0);
            if(null != accountPO){
              ArrayList<PersistenceObject> surveyList= (ArrayList<PersistenceObject>)accountPO.get("OrganizationDEO___ORACO__AccountSurveysCollection_c");
              if(null != surveyList && !surveyList.isEmpty()){
                SurveyService surveyService = new SurveyService();
                 // The filtered list is kept only in a local variable; the stored account
                 // collection is not changed here.
                 surveyList = surveyService.filterSurveys("OrganizationDetail", surveyList);
              }
              else{
                clearPolicyModelsToDisplay();
              }
            }else{
              clearPolicyModelsToDisplay();
            }
          
          }catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,ex);
          }
          CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          return value;
    }


    public void clearPolicyModelsToDisplay(){
      // A new empty list is stored rather than clearing the existing one.
      List<PolicyModel> policyModelsToDisplay  = new ArrayList<PolicyModel>();
      AdfmfJavaUtilities.setELValue("#{applicationScope.library.policyModelsToDisplay}",policyModelsToDisplay);  
    }

/**
 * This method sets the last run date of the completed survey to the current date
 * and commits the promotions or the account that hold it.
 */
    public void updateLastRunDate(String pParentName, String pSurveyName) {
       
        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",partyId);
        super.fetchObjects();
        try
        {
            // The parent name is compared with equals, so it is case-sensitive, unlike the type
            // checks in fetchObjectWithChildTypes.
            if ("__ORACO__Promotion_cMaster".equals(pParentName))
            {
                CollectionOfPersistenceObjects mPromotionListOfAccount = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
                if (null != mPromotionListOfAccount && !mPromotionListOfAccount.isEmpty())
                {
                    // promotionIndex follows the position of the promotion in the loop, so set()
                    // writes each promotion back to its own slot.
                    int promotionIndex = 0;
                    for (PersistenceObject currentPromotion : mPromotionListOfAccount)
                    {
                      ArrayList<PersistenceObject> mPrmotionSurveyList =
                          (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");
                        if (null != mPrmotionSurveyList && !mPrmotionSurveyList.isEmpty() &&
                       null != pSurveyName)
                       {
                            for (PersistenceObject mPromotionSurvey : mPrmotionSurveyList)
                            {
                                String templateName = (String)mPromotionSurvey.get("__ORACO__SurveyTemplate_c");
                                // Only the first survey whose template matches the name, ignoring
                                // case, gets the date. A survey row with no template name throws
                                // here; the exception is then caught and logged at the end of the
                                // method.
                                if (templateName.equalsIgnoreCase(pSurveyName))
                                {
                                    oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi appointmentsUi = new oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi();
                                    String currentDate = appointmentsUi.getCurrentDate();
                                    mPromotionSurvey.put("__ORACO__LastRunDate_c",currentDate);
                                    break;
                                }
                            }
                            // Every promotion that has surveys is written back and committed, even
                            // when no survey name matched.
                            currentPromotion.put("__ORACO__PromotionSurveyCollection_c",mPrmotionSurveyList);
                            mPromotionListOfAccount.set(promotionIndex,currentPromotion);
                            super.put("__ORACO__Promotion_cMaster",mPromotionListOfAccount);
                            super.commitType("__ORACO__Promotion_cMaster");
                        }
                        promotionIndex++;
                    }    // end of for loop
                }
                else
                {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Promotion Collection Is empty for Current Account");
                }
            }
            else if ("OrganizationDetail".equals(pParentName))
            {
                CollectionOfPersistenceObjects currentAccount = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                if (null != currentAccount && !currentAccount.isEmpty())
                {
                    PersistenceObject accountPO = (PersistenceObject)currentAccount.get(0);
                    if (null != accountPO)
                    {
                      ArrayList<PersistenceObject> surveyList = 
                          (ArrayList<PersistenceObject>)accountPO.get("OrganizationDEO___ORACO__AccountSurveysCollection_c");
                        if(null != surveyList && !surveyList.isEmpty() && null != pSurveyName){
                          for(PersistenceObject po:surveyList){
                                String templateName = ((String)po.get("__ORACO__SurveyTemplate_c"));
                                if(templateName.equalsIgnoreCase(pSurveyName)){
                                  oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi appointmentsUi = new oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi();
                                  String currentDate = appointmentsUi.getCurrentDate();
                                  po.put("__ORACO__LastRunDate_c", currentDate );
                                  break;
                                }
                          }
                            // The account is committed whenever it has surveys and a survey name
                            // was given, whether or not a template matched.
                            accountPO.put("OrganizationDEO___ORACO__AccountSurveysCollection_c",surveyList);
                          currentAccount.set(0, accountPO);
                          super.put("OrganizationDetail", currentAccount);
                          super.commitType("OrganizationDetail");
                        }
                    }
                }
                else
                {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Org Detail collection was null");
                }
            }
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * The method fetches the detail of the organization, with its attachments.
   * @return the "Master" outcome
   */
  public String fetchOrganizationAttachment()
  {
    final String LOG_METHOD = "fetchOrganizationAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
    System.out.println("partyId :: "+ partyId);
    // Falls back to the inventory account id when the page flow has no party id, and stores it so
    // later steps use the same id.
    if (null == partyId)
    {
      partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
    }
      ArrayList<String> defaultQuery = new ArrayList<String>(Arrays.asList("default"));
    // At most rows 0 to 499 of OrganizationDetail are requested with the "default" query.
    fetchObjects("OrganizationDetail",defaultQuery,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    providerChangeSupport.fireProviderRefresh("OrganizationDetail");   
    return "Master";
  }

}
