package oracle.apps.crm.vertical.cg.ui.datacontrol;

import com.oracle.determinations.mobile.model.PolicyModel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/*
 * Data control for appointments: fetches appointment, attachment, organization,
 * survey, promotion, order and credit line data for the mobile views.
 */
public class AppointmentDataControl extends CGBaseDataControl {
    
    private AppUtilBean appUtilBean = new AppUtilBean();
    
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
    
    private final Class LOG_CLASS = this.getClass();

    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    private int mapRangeSize = 15;

    public AppointmentDataControl() {
        super();
    }

    public AppointmentDataControl(String p_dataControlName, String p_definitionFileName) {
        super(p_dataControlName, p_definitionFileName);
    }

    public void fetchToday() {
        processHeader();
    }

    @Override
    public String fetchObjects() {
        final String LOG_METHOD = "fetchObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        final int startIndex = 0;
        final int pageSize = 499;
        final String bravoQueryName = "default";
        String ret = null;
        // Only the first type name decides the branch below.
        String shapeType = super.typeNameList[0];

            // Demo mode skips the category filter, visit filter and editability flags used in the
            // live branch.
            if (isDemoMode()) {
                final ArrayList<String> responsesList = new ArrayList<String>();
                if (shapeType.equals("ActivityMaster")) {
                    fetchObjects("ActivityMaster", responsesList, startIndex, pageSize, bravoQueryName, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    processHeader();
                } else if (shapeType.equals("__ORACO__Promotion_cMaster")) {
                    fetchObjects("__ORACO__Promotion_cMaster", responsesList, startIndex, pageSize, bravoQueryName, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    processPromotions();
                } else if (shapeType.equals("__ORACO__Promotion_cDetail")) {
                    fetchObjects("__ORACO__Promotion_cDetail", responsesList, startIndex, pageSize, bravoQueryName, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                } else {
                    ret = super.fetchObjects();
                }
            } else {
                final ArrayList<String> responses = new ArrayList<String>();
                if (shapeType.equals("__ORACO__Promotion_cMaster")) {
                    //get the current selected category and set pageFlowScope variable routeCategory
                    String currentCategory = AppUtilBean.getCurrentRouteCategory();
                    // The category search is added only when a route category is set; otherwise
                    // promotions are fetched with no query names.
                    if(!StringUtils.isEmptyTrim(currentCategory)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", currentCategory);
                        responses.add("categorySearch");
                    }
                    fetchObjects("__ORACO__Promotion_cMaster", responses, startIndex, pageSize, bravoQueryName, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    processPromotions();
                } else if (shapeType.equals("ActivityMaster")) {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", false);
                    String filter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
                    // Any filter other than PENDING or COMPLETED is treated as a date filter: the
                    // date range is set first, then a search runs instead of the default fetch.
                    if(null != filter && (!filter.equals("PENDING") && !filter.equals("COMPLETED"))){
                        AppointmentsUi appointmentsUi = new AppointmentsUi();
                        appointmentsUi.setDatesForFilter();
                        this.search();
                    }else {
                        // With no filter yet, PENDING becomes the default before the default
                        // fetch, so the list opens on pending appointments.
                        if(null == filter)
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.filter}", "PENDING");
                        ret = super.fetchObjects();
                    }
                    // List mode, the header and the synopsis menus are set after either branch, so
                    // they apply to date searches as well as default fetches.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewMode}", "LIST");
                    processHeader();
                    this.fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ROUTE");
                } else if (shapeType.equals("ActivityDetail")) {
                    responses.add(bravoQueryName);
                    // Start index -1 with page size 1 fetches one detail record through the
                    // default query.
                    fetchObjects("ActivityDetail", responses, -1, 1, bravoQueryName, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mActivityDetailCollection = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
                    if(!CommonUtilBean.isEmpty(mActivityDetailCollection)){
                        PersistenceObject mActivityDetailPO = (PersistenceObject)mActivityDetailCollection.get(0);
                        String mVisitStatusCode = (String)mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
                        // Only an in-progress visit can be edited; any other status, including
                        // null, gives "N". With no detail record, isEditable keeps its earlier
                        // value.
                        if("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode)){
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
                        }else{
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
                        }
                    }
                }
                else {
                    ret = super.fetchObjects();
                }
            }
        UserSettingsBean mUserSettingsBean = UserSettingsBean.getInstance();
        Object mUserName = mUserSettingsBean.get("UserName");
        Object mUserPartyName = mUserSettingsBean.get("PartyName");
        
        // The party name is published after every fetch, whichever branch ran.
        AdfmfJavaUtilities.setELValue("#{applicationScope.userPartyName}", mUserPartyName);
        
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "User Name :: " + mUserName);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Party Name :: " + mUserPartyName);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "ShapeType :: " + shapeType);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Return Value from this Method :: " + ret);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return ret;
    }
    
    public String fetchAccTaskDetailAttachment(){
        final String LOG_METHOD = "fetchAccTaskDetailAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String ret = super.fetchObjects();
       
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return ret;
        
    }
    
    /**
     * Loads the single activity detail record and then sets the photo access flag for its
     * attachments. Always returns an empty string.
     */
    public String fetchActivityAttachment(){
        final String LOG_METHOD = "fetchActivityAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        final ArrayList<String> responses = new ArrayList<String>();
        responses.add("default");
        fetchObjects("ActivityDetail", responses, -1, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        populateEnablePhotoAccessInAttachment();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return  "";
        
    }

    /* This method fetches the surveys of the current organization
     * and clears the displayed policy models when there are none.
     */

    public String fetchOrganizationSurveyList(){
        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The survey query reads partyId from page flow scope, so it must be set from the
        // inventory account before the fetch.
        String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",partyId);        
        String ret = super.fetchObjects();
        
        try {
            CollectionOfPersistenceObjects currentAccount = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            if((null == currentAccount) || (currentAccount.size() == 0)){
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Org Detail collection was null");
                this.clearPolicyModelsToDisplay();
                return ret;
            }
                // Only reached with a non-empty collection; the empty case returned above after
                // clearing the policy models.
                PersistenceObject accountPO = (PersistenceObject)currentAccount.get(0);
                if(null != accountPO){
                    ArrayList<PersistenceObject> surveyList = (ArrayList<PersistenceObject>)accountPO.get("OrganizationDEO___ORACO__AccountSurveysCollection_c");
                    if((null == surveyList) || (surveyList.isEmpty())){
                        this.clearPolicyModelsToDisplay();
                    }else{
                        SurveyService surveyService = new SurveyService();
                        // The filtered list is kept only in a local variable; this method does not
                        // store it anywhere.
                        surveyList = surveyService.filterSurveys("OrganizationDetail", surveyList);
                    }
                    } else {
                        this.clearPolicyModelsToDisplay();
                    }
                }
            catch (Exception ex) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }
            
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return ret;
    }
    
    // clear app scoped vars
    public void clearPolicyModelsToDisplay() {
        // An empty list and a size of 0 are published together so the view shows no surveys.
        List<PolicyModel> policyModelsToDisplay = new ArrayList<PolicyModel>();
        AdfmfJavaUtilities.setELValue("#{applicationScope.library.policyModelsToDisplay}", policyModelsToDisplay);
        int size = policyModelsToDisplay.size();
        AdfmfJavaUtilities.setELValue("#{applicationScope.policyModelsToDisplaySize}", size);
    }
/*
 *  This method updates the last run date of the survey with the given name
 */
    public void updateLastRunDate(String pParentName,String pSurveyName){
            final String LOG_METHOD = "updateLastRunDate()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            
            // partyId must hold the inventory account before the fetch, so the organization and
            // promotion data is loaded for that account.
            String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",partyId);        
            // The fetch runs before pParentName is checked, so the data is reloaded even when
            // pParentName matches neither branch.
            super.fetchObjects();
            try{
                if("__ORACO__Promotion_cMaster".equals(pParentName)){
                    CollectionOfPersistenceObjects mPromotionListOfAccount = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
                    if((null == mPromotionListOfAccount)||(mPromotionListOfAccount.size() == 0)){
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Promotion Collection Is empty for Current Account");
                    }
                        // The loop runs even when the collection was logged as empty; a null
                        // collection throws here and is caught below, so nothing is committed.
                        for(PersistenceObject currentPromotion : mPromotionListOfAccount)
                        {
                            ArrayList <PersistenceObject> mPrmotionSurveyList = (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");
                            if(mPrmotionSurveyList!=null && mPrmotionSurveyList.size()>0 && null!=pSurveyName)
                            {
                                for(PersistenceObject  mPromotionSurvey :mPrmotionSurveyList)
                                {
                                          System.out.println((String)mPromotionSurvey.get("__ORACO__SurveyTemplate_c") +"Z");  
                                          System.out.println(pSurveyName+"Z");
                                          System.out.println(((String)mPromotionSurvey.get("__ORACO__SurveyTemplate_c")).equalsIgnoreCase(pSurveyName));
                                          // The template name is compared ignoring case; a survey
                                          // with a null template throws here, which stops the
                                          // whole update. Only the first match is stamped.
                                          if(((String)mPromotionSurvey.get("__ORACO__SurveyTemplate_c")).equalsIgnoreCase(pSurveyName))
                                          {
                                              AppointmentsUi appointmentsUi = new AppointmentsUi();
                                              String currentDate= appointmentsUi.getCurrentDate();
                                              mPromotionSurvey.put("__ORACO__LastRunDate_c",currentDate);
                                              break;
                                          }
                                }
                                currentPromotion.put("__ORACO__PromotionSurveyCollection_c",mPrmotionSurveyList);
                                // Every matching promotion is written back into slot 0, not its
                                // own position, and the whole collection is committed once per
                                // promotion that has surveys.
                                mPromotionListOfAccount.set(0, currentPromotion);
                                super.put("__ORACO__Promotion_cMaster", mPromotionListOfAccount);
                                super.commitType("__ORACO__Promotion_cMaster");
                                
                            }
                        }
                }
                else if("OrganizationDetail".equals(pParentName)){
                    CollectionOfPersistenceObjects currentAccount = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
                    if((null == currentAccount) || (currentAccount.size() == 0)){
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Org Detail collection was null");
                    }
                        // This runs even after the empty collection was logged; a null or empty
                        // collection throws here and the catch below only logs it.
                        PersistenceObject accountPO = (PersistenceObject)currentAccount.get(0);
                        if(null != accountPO){
                            ArrayList<PersistenceObject> surveyList = (ArrayList<PersistenceObject>)accountPO.get("OrganizationDEO___ORACO__AccountSurveysCollection_c");
                            if(!((null == surveyList) || (surveyList.isEmpty())) && null!=pSurveyName){
                                for(PersistenceObject po : surveyList){
                                    System.out.println((String)po.get("__ORACO__SurveyTemplate_c") +"Z");
                                    System.out.println(pSurveyName+"Z");
                                    System.out.println(((String)po.get("__ORACO__SurveyTemplate_c")).equalsIgnoreCase(pSurveyName));
                                    if(((String)po.get("__ORACO__SurveyTemplate_c")).equalsIgnoreCase(pSurveyName)){
                                        AppointmentsUi appointmentsUi = new AppointmentsUi();
                                        String currentDate= appointmentsUi.getCurrentDate();
                                        po.put("__ORACO__LastRunDate_c",currentDate);
                                        break;
                                    }
                                }
                            // The survey list is put back and committed only when it was non-empty
                            // and a survey name was given; otherwise nothing is persisted.
                            accountPO.put("OrganizationDEO___ORACO__AccountSurveysCollection_c",surveyList);
                            currentAccount.set(0, accountPO);
                            super.put("OrganizationDetail", currentAccount);
                            super.commitType("OrganizationDetail");
                            }
                        }
                    }
            }catch(Exception ex){
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String fetchOrganizationAttachment(){
        
        final String LOG_METHOD = "fetchOrganizationAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        //Fall back to the inventory account for partyId and parentId
           String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
           if((null == mAccountId) || (mAccountId.isEmpty())){
               mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",mAccountId);
           }
           String mParentAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");
           if((null == mParentAccountId) || (mParentAccountId.isEmpty())){
               mParentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",mParentAccountId);
           }
        String ret = super.fetchObjects();
                
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return ret;
    }

    @Override
    public void fetchCheckinDetail() {
        final String LOG_METHOD = "fetchCheckinDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The badge count is refreshed before the check-in detail is loaded.
        super.updateShoppingCartBadgeCount();
        super.fetchCheckinDetail();
        String nestedFromParent = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.NestedFromParent}");
        // Only the master view loads the order and visit history infolets; the detail view hides
        // the launcher.
        if("MASTER".equals(nestedFromParent)){    
            this.fetchInfoletOrder();
            this.fetchInfoletVisitHistory();
        }
        
        if("DETAIL".equals(nestedFromParent))
        AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", false);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void fetchInfoletOrder() {
        try {
        final String LOG_METHOD = "fetchInfoletOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        final int startIndex = 0;
        final int pageSize = 3;

        // The order query reads partyId from page flow scope, so it is taken from the inventory
        // account first.
        Object partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);

        ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
        this.fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, startIndex, pageSize, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentOrders =
            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        if ((null != currentOrders) && (!currentOrders.isEmpty())) {
            // At most three orders are decorated, matching the page size of 3 requested above,
            // even if the collection holds more.
            for (int i = 0; i < currentOrders.size() && i <= 2; i++) {             // Loop Start
                //Fetching RecordName from OrderCollection
                PersistenceObject currentOrder = (PersistenceObject)currentOrders.get(i);
                String recordName = (String)currentOrder.get("RecordName");
                String derivedOrderNum = (String)this.getDerivedOrderNumber(recordName);
                currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);
            //Fetch order Type
                String orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
                if(null != orderCategory && !orderCategory.isEmpty()){
                HashMap<String, String> mStatusLookupCode =
                    this.fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
                // The order category code is mapped to its lookup value; an unknown code stores
                // null as OrderType.
                currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));                //mapping order category with lookup value's meaning
                }
                //Fetch OrderStatusCode and OrderStatus
                String mTransientData = (String)currentOrder.getTransientData();
                // Status fields and the renderOrder flag are set only for orders that carry
                // transient JSON; others keep no renderOrder value.
                if (null != mTransientData) {
                    JSONObject  mTransientJson = Utility.readJsonFromString(mTransientData);
                    String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                    String mOrderStatus = (String)mTransientJson.get("OrderStatus");
                    ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
                    ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);
                    // renderOrder is "true" only when the status code is listed in
                    // ORDER_FILTER_RECENTORDER; for example a status code outside that list gives
                    // "false".
                    if (CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode))
                        ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
                    else
                        ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
                }
            }
            // The decorated collection is stored back before filtering and refreshing, so the
            // infolet sees the derived fields.
            super.put("__ORACO__OrderDSD_cMaster", currentOrders);
            filterForInfolet("__ORACO__OrderDSD_cMaster");
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
            // Exit is logged only when orders were found; with no orders the method returns
            // without the exit log or a refresh.
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            return;
        }
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, is passed on unchanged instead of being
            // wrapped or swallowed.
            throw rethrow$(throwable);
        }
    }
    
    public void fetchInfoletVisitHistory() {
            final int startIndex = 0;
            final int pageSize = 499;
            // Visit history uses the check-in account, not the inventory account used by the order
            // infolet.
            String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.chekInAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",accountId);
            final ArrayList<String> responses = new ArrayList<String>();
            responses.add("default");
            fetchObjects("ActivityTimelineMaster", responses, startIndex, pageSize, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            filterForInfolet("ActivityTimelineMaster"); 
                    
    }
    
    public void creditLineDetails(String creditLineId){
        HashMap<String, String> creditLineParams;
        // The credit line query reads creditLineId from page flow scope, so it must be set before
        // the fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}", creditLineId);
        final ArrayList<String> responses1 = new ArrayList<String>();
        responses1.add("creditLineId");
        String shapeTypeName1 = "__ORACO__CreditLineDSD_cDetail";
        this.fetchObjects(shapeTypeName1,responses1,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cDetail");
            // Only a null collection is handled; an empty one throws on get(0) below.
            if(null == creditLineCollection) {
            return;                                           
            }
            PersistenceObject currentCreditLine = (PersistenceObject)creditLineCollection.get(0);
            creditLineParams = new HashMap<String, String>();
                    // These values are published as one map in application scope for later credit
                    // line pages.
                    creditLineParams.put("CreditLineId", (String)currentCreditLine.get("Id"));
                    creditLineParams.put("CreditLineName", (String)currentCreditLine.get("RecordName"));
                    creditLineParams.put("CreditLineSS", (String)currentCreditLine.get("__ORACO__CreditLineSS_c"));		    
                    creditLineParams.put("CreditLineSSN", (String)currentCreditLine.get("__ORACO__CreditLineSSN_c"));
                    creditLineParams.put("legalEntityId", (String)currentCreditLine.get("__ORACO__LegalEntity_Id_c"));
                    creditLineParams.put("legalEntityName", (String)currentCreditLine.get("__ORACO__LegalEntity_c"));
                    AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}", creditLineParams);   
    }
}
