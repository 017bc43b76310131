package oracle.apps.crm.vertical.cg.ui.datacontrol;

import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.pages.CGPolicyModelPage;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adf.model.datacontrols.device.Location;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c.InventoryValidation;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RouteInventory_c.RouteInventoryBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShipmentDSD_c.__ORACO__ShipmentDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__StoreVisitTasksCollection_c.__ORACO__StoreVisitTasksCollection_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.bean.containerProdQty.ContainerProdQtyBean;
import oracle.apps.crm.vertical.cg.ui.bean.survey.SurveyService;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ListOfMultipleValues;
import oracle.apps.crm.vertical.cg.ui.utils.OrderStatusDecisionUtils;
import oracle.apps.crm.vertical.cg.ui.utils.PersistenceObjectComparator;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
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
                                // Every promotion with surveys is written back into its own
                                // position, and the whole collection is committed once per
                                // promotion that has surveys.
                                mPromotionListOfAccount.set(mPromotionListOfAccount.indexOf(currentPromotion), currentPromotion);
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
            throw rethrow(throwable);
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


    
    public String fetchCreditLineDetail() {
        final String LOG_METHOD = "fetchCreditLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        CollectionOfPersistenceObjects creditLineCollection;
        ArrayList<String> creditLineQueryNames = new ArrayList<String>();
        creditLineQueryNames.add("default");
        String creditLineShapeTypeName = "__ORACO__CreditLineDSD_cDetail";
        // The first fetch runs with only the "default" query; "creditLineId" is added as a second
        // query name only when that returns nothing, so the fallback fetch carries both names.
        fetchObjects(creditLineShapeTypeName, creditLineQueryNames, criteria, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        creditLineCollection =
                (CollectionOfPersistenceObjects)super.get(creditLineShapeTypeName);
        // A null or empty collection after the first fetch triggers exactly one retry; if the
        // retry is also empty the method returns null and no page fragment is selected.
        if (null ==
            creditLineCollection || creditLineCollection.isEmpty()) {
            creditLineQueryNames.add("creditLineId");
            fetchObjects(creditLineShapeTypeName, creditLineQueryNames, criteria, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            creditLineCollection =
                    (CollectionOfPersistenceObjects)super.get(creditLineShapeTypeName);
        }

        if (null ==
            creditLineCollection || creditLineCollection.isEmpty()) {
            return null;
        }
        PersistenceObject currentCreditLine;
        // Only the first credit line is used; any further rows in the collection are ignored for
        // the page flow values set below.
        currentCreditLine = (PersistenceObject)creditLineCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}",  currentCreditLine.get("__ORACO__AmountDue_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",  currentCreditLine.get("__ORACO__Account_Id_c"));
        
            String accountId = (String) currentCreditLine.get("__ORACO__Account_Id_c");
            String mAccountName = (String) currentCreditLine.get("__ORACO__Account_c");
            // When the credit line carries no account name, the account id is published as
            // AccountFewerId before the OrganizationFewerDetail fetch, so that fetch runs after
            // the id is in scope.
            if(StringUtils.isEmpty(mAccountName)){
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",accountId);
                    ArrayList<String> queryNameAccount = new ArrayList<String>();
                    queryNameAccount.add("default");

                    fetchObjects("OrganizationFewerDetail", queryNameAccount, 0,
                                 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllAccountRecords = null;
                mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
                PersistenceObject mCurrentAccount = null;
                // The first organization row is read without a null or empty check, so an empty
                // OrganizationFewerDetail result throws here.
                mCurrentAccount = (PersistenceObject)mAllAccountRecords.get(0);
                mAccountName=(String) mCurrentAccount.get("OrganizationName");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}",mAccountName);
        ArrayList<String> creditNoteQueryNames = new ArrayList<String>();
        creditNoteQueryNames.add("default");
        CollectionOfPersistenceObjects creditNoteCollection;
        String creditNoteShapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(creditNoteShapeTypeName, creditNoteQueryNames, criteria,
                     499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        creditNoteCollection =
                (CollectionOfPersistenceObjects)super.get(creditNoteShapeTypeName);
        // The credit note fallback stores pageFlowScope.creditLineId in itemKey before refetching;
        // the refetched collection is not checked again and may still be empty.
        if (null ==
            creditNoteCollection || creditNoteCollection.isEmpty()) {
            String creditLineId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.creditLineId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
            fetchObjects(creditNoteShapeTypeName, creditNoteQueryNames,
                         criteria, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            creditNoteCollection =
                    (CollectionOfPersistenceObjects)super.get(creditNoteShapeTypeName);
        }
        // The legal entity lookup reuses itemKey, overwriting the credit line id written by the
        // credit note fallback above, so this block has to stay after the credit note fetch.
        String legalEntity = (String) currentCreditLine.get("__ORACO__LegalEntity_c");
        if(StringUtils.isEmpty(legalEntity)) {
            String legalEntityId = (String) currentCreditLine.get("__ORACO__LegalEntity_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",legalEntityId);
            ArrayList<String> lLegalEntityQueryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
            // This fetch asks for at most one row and passes null instead of "default" as the
            // fifth argument, unlike the other fetches here.
            fetchObjects("__ORACO__LegalEntity_cDetail",lLegalEntityQueryNames,0,1,null,
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curLegalEntities = (CollectionOfPersistenceObjects)super.get("__ORACO__LegalEntity_cDetail");
            String legalEntityName = null;
            if(!CommonUtilBean.isEmpty(curLegalEntities))
            {
                
              PersistenceObject curLegalEntityPO = (PersistenceObject)curLegalEntities.get(0);
              legalEntityName = (String) curLegalEntityPO.get("RecordName") ;
              if(!StringUtils.isEmpty(legalEntityName)) {
                  // The resolved name is written into the cached credit line only when it is
                  // non-empty; an empty lookup leaves the field unset.
                  currentCreditLine.putXXX("__ORACO__LegalEntity_c",legalEntityName);
              }
            }
            // The credit line collection is put back under its shape name so the name resolved
            // above is visible to later reads; this runs even when no name was found.
            super.put("__ORACO__CreditLineDSD_cDetail",creditLineCollection);
        }

        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__CreditNoteDSD_cMasterPageDef");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }


    public void fetchCreditNoteMaster() {
        final String LOG_METHOD = "fetchCreditNoteMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void fetchCreditNoteDetail() {
        final String LOG_METHOD = "fetchCreditNoteDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        CollectionOfPersistenceObjects creditNoteCollection;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__CreditNoteDSD_cDetail";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
 
        creditNoteCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cDetail");
 
        // Only null is guarded here; an empty collection still reaches get(0) below.
        if (null ==
            creditNoteCollection){ 
            return;}
        PersistenceObject currentCreditNote;
        currentCreditNote = (PersistenceObject)creditNoteCollection.get(0);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.amountDue}",  currentCreditNote.get("__ORACO__Balance_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",  currentCreditNote.get("__ORACO__Account_Id_c"));
        
            String accountId = (String) currentCreditNote.get("__ORACO__Account_Id_c");
            String mAccountName = (String) currentCreditNote.get("__ORACO__Account_c");
            if(StringUtils.isEmpty(mAccountName)){
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",accountId);
                    ArrayList<String> queryNameAccount = new ArrayList<String>();
                    queryNameAccount.add("default");

                    fetchObjects("OrganizationFewerDetail", queryNameAccount, 0,
                                 499,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllAccountRecords = null;
                mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
                PersistenceObject mCurrentAccount = null;
                mCurrentAccount = (PersistenceObject)mAllAccountRecords.get(0);
                mAccountName=(String) mCurrentAccount.get("OrganizationName");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}",mAccountName);
        // The credit line id and credit note id are published last, after the account name, for
        // use by later page flow steps.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}" , currentCreditNote.get("__ORACO__CreditLine_Id_c"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditNoteId}" , currentCreditNote.get("Id"));
        

    }


    public String fetchShipmentEdit() {
        final String LOG_METHOD = "fetchShipmentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        processCurrentShipmentForDetail();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__ShipmentLineDSD_cMasterPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }

    public String fetchOrderLineDetail() {
        final String LOG_METHOD = "fetchOrderLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        processReturnOrders();
        FragmentBean mFragmentBean = new FragmentBean();
        String pageFragmentName =
            mFragmentBean.getFragment("__ORACO__OrderLineDSD_cReturnEditPageDef");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;

    }

        
    public String fetchActivityNoService() {
        final String LOG_METHOD = "fetchActivityNoService()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String value = super.fetchObjects();
        
        //Fetch No Service Provided Codes
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoServiceProvidedLookupCodes}",fetchLookupDataFromLocalDB("ORA_ACO_NO_SERVICE"));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }


    public String fetchOrderMaster(){
        final String LOG_METHOD = "fetchOrderMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
        // Without a partyId in page flow scope, the inventory account from application scope is
        // used and stored back so processOrders sees it.
        if (null == partyId) {
            partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
        }         
        processOrders();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // Always returns an empty string rather than a fragment name.
        return("");
    }

     

    public void fetchCreditLineMaster() {
        final String LOG_METHOD = "fetchCreditLineMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        int criteria = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list stays empty, so the fetch runs with no named query.
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        String shapeTypeName = "__ORACO__CreditLineDSD_cMaster";
        fetchObjects(shapeTypeName, queryNames, criteria,
                     499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String fetchShipmentLineProductPicker() {
    
        String fromParentActivity = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromParentActivity}");
        PersistenceObject curShipmentLineProduct = null ;
        ArrayList<String> queryNames = new ArrayList<String>();
        // The route inventory edit flow uses the "MyInventory" query and takes precedence over the
        // demo mode check.
        if (null != fromParentActivity && "ROUTE_INV_EDIT".equals(fromParentActivity) ) {
            queryNames.add("MyInventory");
        } else if (!isDemoMode()) {
            queryNames.add("default");
        }
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryNames, 0, 
                     499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentLineProductCollection =null;
        shipmentLineProductCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
        if(null != shipmentLineProductCollection && !shipmentLineProductCollection.isEmpty()) {
        curShipmentLineProduct = (PersistenceObject)shipmentLineProductCollection.get(0);  
        //Remove duplicates
        ArrayList<String> productIdList = new ArrayList<String>();
        CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
        BigDecimal listPrice = BigDecimal.ZERO;
        String listPriceStr = null;
        if(null != curProducts )
        { 
           // Rows are walked in order and only the first row for each product id stays visible;
           // later rows with the same id get HideProduct "TRUE". For product ids A, B, A the flags
           // are FALSE, FALSE, TRUE.
           for (int i = 0; i < curProducts.size(); i++) {
            String prodId =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_Id_c");          
              if(productIdList.contains(prodId))
              {
                  ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
              }
              else {
                  ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");  
                  ((PersistenceObject)curProducts.get(i)).putXXX("ListPrice", listPrice);
                  // Visible rows get ListPrice set to zero, since listPrice is never changed from
                  // BigDecimal.ZERO in this loop.
                  productIdList.add(prodId);    
              }
            }
            // A failure writing the flagged collection back is printed and swallowed, so the
            // method still returns null.
            try {
                super.put("__ORACO__ShipmentLineDSD_cMaster", curProducts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        }
        
        return null;
        
    }

    
    /**
     * Fetches the product assortment lines of the assortment of the downloaded route.
     * @return always null
     */
    public String fetchProdAssortmentLinePicker() {
        int criteria = 0;
        ArrayList<String> nonSellableQueryNames = new ArrayList<String>();
        nonSellableQueryNames.add("nonSellableSearch");
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        // The assortment id comes from the first route row, with no null or empty check on the
        // route collection.
        String prodAssortmentId =(String)((PersistenceObject)curRoute.get(0)).get("__ORACO__Assortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", prodAssortmentId);
        //Fetch products from the product assortment
        fetchObjects("__ORACO__ProdAssortmentLine_cMaster", nonSellableQueryNames, criteria, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        int rowCnt = 0;
        CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
        if (null != curProducts)
            rowCnt = curProducts.size();
        // NoProductMessage is cleared when any assortment line exists and set to the localized
        // no-products text otherwise.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay"));
        }
        return null;

    }


    public void searchProdAssortmentLineProduct() {
        final String LOG_METHOD = "searchProdAssortmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
            String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

            // This search works on the collection loaded by fetchProdAssortmentLinePicker and
            // reads it without a null check, so that fetch must have run first.
            CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
            ArrayList<String> productIdList = new ArrayList<String>();
            int rowCnt = 0;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
            for (int i = 0; i < curProducts.size(); i++) {
                String productName =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__ProductName_c");
                   String prodId =(String)((PersistenceObject)curProducts.get(i)).get("__ORACO__SKU_Id_c");          
                  // Duplicates are detected by SKU id here, not product id, and a SKU is recorded
                  // only when its row is shown, so a hidden non-matching row does not block a
                  // later matching row with the same SKU.
                  if(productIdList.contains(prodId))
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
                  }
                  else if(currentSearchText.equals(""))
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");  
                      productIdList.add(prodId);
                      // rowCnt counts only visible rows and decides whether the no-products
                      // message is shown after the loop.
                      rowCnt++;
                  }
                  else if( productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.TRUE)
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "FALSE");
                      productIdList.add(prodId);
                      rowCnt++;
                  }
                  else if(null != currentSearchText && currentSearchText.length() != 0 && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.FALSE)
                  {
                      ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct", "TRUE");
                  }    
            }
        if(rowCnt > 0 ) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay")); 
        } 
        // The flagged rows are stored back and a provider refresh plus data change flush is fired
        // so the list redraws with the new HideProduct values.
        super.put("__ORACO__ProdAssortmentLine_cMaster", curProducts);
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    public String fetchShipmentObjects(String isQuerybyDate){
        // The source object must be set before the base fetch so the master fragment resolves to
        // the order delivery source.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceObjectForMasterFragment}","STD_ORA_ORDER_DELIVERY");
        String value = super.fetchObjects();
        processShipments(isQuerybyDate);
        return value;
    }

    static class AppointmentComparator implements Comparator
     {
       private int _sortOrder = 1;
      
       AppointmentComparator(int sortOrder)
       {
         this._sortOrder = sortOrder;
       }
      
       /**
        * The result of the comparison in hand; each call sets it anew.
        */
       int lastCompareResult = 0;
      
       @Override
       public int compare(Object x, Object y)
       {
         String val1 = null;
         String val2 = null;
         // If either argument is null, no names are read and the pair compares as equal.
         lastCompareResult = 0;
         if( (x != null) && (y != null) )
         {
           PersistenceObject oValue1 = (PersistenceObject)x;
           PersistenceObject oValue2 = (PersistenceObject)y;
             
           try
           {
               // An exception here, for example a missing name, leaves that name null.
               val1 = oValue1.get("__ORACO__ProductName_c").toString();
           }
           catch(Exception e) { }
           try
           {
               val2 = oValue2.get("__ORACO__ProductName_c").toString();
           }
           catch(Exception e) { }
             
           // Equal product names compare as 0; a missing product name sorts after every name
           if( val1 != null && val2 != null )
           {
               lastCompareResult = val1.compareTo(val2);
           }
           else if( val1 != val2 )
           {
               lastCompareResult = val1 == null ? 1 : -1;
           }
         }
           
         return lastCompareResult;
         
       }
     }


    /**
     * Reloads shipments for the filter held in pageFlowScope.selectedShipment. It stamps each row
     * with a display status, showDate and renderShipment, then writes the collection back and
     * commits it.
     */
    public void filterShipments() {

        String LOG_METHOD = "filterShipments()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects currentShipments = null;
        // In demo mode both query lists stay empty, so the fetch runs with no named query.
        ArrayList<String> queryNames1 = new ArrayList<String>();
        if(!isDemoMode())
            queryNames1.add("default");
        ArrayList<String> queryNames2 = new ArrayList<String>();
        if(!isDemoMode())
            queryNames2.add("pendingShipments");                   
        String shapeTypeName = "__ORACO__ShipmentDSD_cMaster";              
        String currentShipmentFilter = 
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedShipment}");
        System.out.print(currentShipmentFilter);
        // "Todays_Shipments" uses the default query. Every other filter value falls through to
        // pendingShipments.
        if (currentShipmentFilter.equals("Todays_Shipments")) {
            // Fetches rows in the range 0 to 499 through the shipment master shape, using the
            // configured data fetch policy.
            fetchObjects(shapeTypeName, queryNames1, 0, 499, null ,TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }        
        else {         
            fetchObjects(shapeTypeName, queryNames2, 0, 499, null,TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }
        // The fetched rows are read back from the data control, not returned by fetchObjects. If
        // nothing is stored under the shape, the method returns without refreshing the provider.
        currentShipments = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
        if (null == currentShipments) {
            return;
        }
        try {

            for (int i = 0; i < currentShipments.size(); i++) {
                PersistenceObject currentShipment = 
                    (PersistenceObject)currentShipments.get(i);
                                    
                // A ready shipment gets the ORA_ACO_SHIPMENT_READY lookup text. If that key is
                // absent, the ORA_ACO_PROCESS_STATUS_READY entry of the same map is used instead.
                // The value also goes into pageFlowScope, so the last matching row wins there.
                if (currentShipment.get("__ORACO__ProcessStatus_c").equals("ORA_ACO_PROCESS_STATUS_READY")) {
                    HashMap < String, String > mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_READY");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY");
                    if (null == shipmentStatus) {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_READY"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_READY"));
                    } else {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                    }

                    // Ready shipments hide the date, and processed shipments at line 132 show it.
                    // Rows with any other process status get neither flag set here.
                    currentShipment.putXXX("showDate", "false");
                    currentShipment.putXXX("renderShipment", "true");
                } 
                else if (currentShipment.get("__ORACO__ProcessStatus_c").equals("ORA_ACO_PROCESS_STATUS_PROCESS")) {
    HashMap < String, String > mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED");
                    if (null == shipmentStatus) {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_PROCESS"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_PROCESS"));
                    } else {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                    }

                    currentShipment.putXXX("showDate", "true");
                    currentShipment.putXXX("renderShipment", "true");
                                        
                }

 // This runs for every row whatever its process status, so an OBSOLETE order code hides the
 // shipment even after it was marked for rendering above.
 String mTransientData = (String)currentShipment.getTransientData();
                if (null != mTransientData) {
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                    if ("OBSOLETE".equals(mOrderStatusCode)) {
                        currentShipment.putXXX("renderShipment", "false");
                    }
                }


            }
            // The write-back and commit happen only if every row was processed without an
            // exception. On failure the error is logged, but the provider refresh below still
            // fires.
            super.put("__ORACO__ShipmentDSD_cMaster", currentShipments);
            super.commitType("__ORACO__ShipmentDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        AdfmfJavaUtilities.flushDataChangeEvent();

        }

        
    public void simpleSearchAssortmentLines() {
        
        String LOG_METHOD = "simpleSearchAssortmentProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        filterAssortmentLines();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * Chooses one named query from the product priority and the search text, fetches assortment
     * lines, publishes the row count, and sorts the lines by product name.
     */
    public void filterAssortmentLines() {
        
        String shapeTypeName = "__ORACO__ProdAssortmentLine_cMaster";
        String currentProductPriority = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPriority}");
        String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        String showProd = "false";
        new OfflineCache();
        
        ArrayList<String> queryNames = new ArrayList<String>();
        String routeCategory = AppUtilBean.getCurrentRouteCategory();
        // If a route category is selected we want to always apply the Category Filter
        if(!StringUtils.isEmptyTrim(routeCategory)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
            queryNames.add("categorySearch");
        }
        // All_Products with no text uses "default". All_Products with text uses simpleSearch3, and
        // Priority_Products with text uses simpleSearch4. Any other priority with text fetches
        // nothing. Any priority other than All_Products with empty text uses simpleSearch.
        if (currentProductPriority.equals("All_Products") && (null == currentSearchText || currentSearchText.equals(""))) {
            queryNames.add("default");
            showProd = "true";
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } else if (null != currentSearchText && !currentSearchText.equals("")) {
            if (currentProductPriority.equals("All_Products") && null != currentSearchText) {
                queryNames.add("simpleSearch3");
                fetchObjects(shapeTypeName, queryNames, 0, 499, null, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                showProd = "true";
            } else if(currentProductPriority.equals("Priority_Products") && null != currentSearchText) {
                queryNames.add("simpleSearch4");
                fetchObjects(shapeTypeName, queryNames, 0, 499, null,
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                showProd = "true";
        }
        } else {
            queryNames.add("simpleSearch");
            showProd = "true";
        fetchObjects(shapeTypeName, queryNames, 0, 499, null,
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
        
        
        
        CollectionOfPersistenceObjects shapeTypeNameCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        // When the collection is null or empty, the count published to pageFlowScope is 0.
        Integer collectionSize = 0;
        if(!CommonUtilBean.isEmpty(shapeTypeNameCollection)) {
            collectionSize = shapeTypeNameCollection.size();
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.collectionSize}", collectionSize);
        // Sorting happens after the count is published. The sorted list is put back under the same
        // shape name.
        Collections.sort(shapeTypeNameCollection, new AppointmentComparator(1));
        super.put(shapeTypeName, shapeTypeNameCollection);
        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        AdfmfJavaUtilities.flushDataChangeEvent();
    }


    /**
     * Loads up to the 0 to 499 range of orders and derives the order number, type and status for
     * each row. It marks rows against the application-scope order filter, then drops the rows
     * marked hidden.
     */
    public void processOrders() {

        CommonLoggingUtils.logMethodEntry(this.getClass(), "processOrders()");

        long startTime = System.currentTimeMillis();
        CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- start", startTime);
        CollectionOfPersistenceObjects currentOrders = null;
        String mOrderStatusCode = null;
        String mOrderStatus = null;
        try {

        ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
            
            fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, 0, 499,
                                                  "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
            // An empty or missing result returns here. In that case no "end" timing entry is
            // logged.
            if (null == currentOrders || currentOrders.isEmpty() ) {
                return;
            }
            
            String mOrderFilterValue = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrderFilterValue}");
            
            // Without a stored filter, "Orders_Pending_Delivery" is both saved in applicationScope
            // and used for this run.
            if (null==mOrderFilterValue) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}","Orders_Pending_Delivery");
              mOrderFilterValue = "Orders_Pending_Delivery";
            }
            for (int i = 0; i < currentOrders.size(); i++) {
                mOrderStatusCode = null;
                mOrderStatus = null;
                String recordName = null;
                String derivedOrderNum = null;
                PersistenceObject currentOrder = (PersistenceObject) currentOrders.get(i);
                recordName = (String)currentOrder.get("RecordName");
                derivedOrderNum = (String)getDerivedOrderNumber(recordName);
                currentOrder.putXXX("DerivedOrderNum",derivedOrderNum);
                
                
                String orderCategory = null;
                String mTransientData = null;
                boolean merchOrder=false;
                orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
               
                if (null != orderCategory && !orderCategory.isEmpty() ) {
                    if ("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
                        merchOrder=true;
                    }
                    HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
                    currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
                }
                mTransientData =  (String)currentOrder.getTransientData();
                // Rows without transient data trigger a full reload of order records. The
                // collection is re-read so that index i is taken from the reloaded list.
                if (null == mTransientData) {
                    fetchAndProcessAllOrderRecords(); 
                    currentOrders = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                    mTransientData =  (String)((PersistenceObject) currentOrders.get(i)).getTransientData();
                }
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                mOrderStatusCode = (String) mTransientJson.get("OrderStatusCode");
                mOrderStatus = (String) mTransientJson.get("OrderStatus");
                ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
                ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);
                
                // A filter value other than the two handled here leaves renderOrder unset, so the
                // row is kept by the removal pass.
                if(mOrderFilterValue.equals("Orders_Pending_Delivery")) {
                    if (CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                else  if (mOrderFilterValue.equals("Recent_Orders")) {
                    if (CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }

                // Merchandising orders are exempt from revision de-duplication.
                if(!merchOrder) {
                    removeOrderRevisionRedundancy(currentOrders,i);
                }

            }   
            // Hidden rows are removed in a separate pass through the iterator. This keeps the
            // indexes used inside the loop above stable.
            Iterator mCurrentOrderIterator = currentOrders.iterator();
            while (mCurrentOrderIterator.hasNext()) { 
                PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
                String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
                if ("false".equals(mRenderOrder)) {
                    mCurrentOrderIterator.remove();
                }
            } 
            super.put("__ORACO__OrderDSD_cMaster", currentOrders);
        } catch (Exception e) {

            // Any failure is logged and nothing is written back. The timing and exit entries below
            // are still logged.
            CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);

        }
        long endTime = System.currentTimeMillis();
        CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- end", endTime - startTime);
        CommonLoggingUtils.logMethodExit(this.getClass(), "processOrders()");
        
    }


    /**
     * Does the same marking as processOrders, but with the filter passed in, and fires a provider
     * refresh at the end.
     */
    public void  filterOrders(String pOrderFilterValue) {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "filterOrders()");
        CollectionOfPersistenceObjects currentOrders = null;
        String mOrderStatusCode = null;
        String mOrderStatus = null;    
    try {
        

            ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
            
            fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, 0, 499,
                                                  "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
            // Unlike processOrders, an empty collection is not treated as an early exit here.
            if (null == currentOrders) {
                return;
            }


            for (int i = 0; i < currentOrders.size(); i++) {
                String recordName = null;
                String derivedOrderNum = null;
                PersistenceObject currentOrder = (PersistenceObject) currentOrders.get(i);
                recordName = (String)currentOrder.get("RecordName");
                derivedOrderNum = (String)getDerivedOrderNumber(recordName);
                currentOrder.putXXX("DerivedOrderNum",derivedOrderNum);
                
                
                String orderCategory = null;
                boolean merchOrder=false;
                orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
               
                if (null != orderCategory && !orderCategory.isEmpty() ) {
                    if ("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
                        merchOrder=true;
                    }
                HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
                currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
                }
                // Transient data is read as stored, with no reload when it is absent.
                String mTransientData =  (String)currentOrder.getTransientData();
                 JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                 mOrderStatusCode = (String) mTransientJson.get("OrderStatusCode");
                 mOrderStatus = (String) mTransientJson.get("OrderStatus");
                 ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
                 ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);
                 
                 if(pOrderFilterValue.equals("Orders_Pending_Delivery")) {
                    if (CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                else  if (pOrderFilterValue.equals("Recent_Orders")) {
                    if (CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                if(!merchOrder) {
                    removeOrderRevisionRedundancy(currentOrders,i);
                }

    }
    Iterator mCurrentOrderIterator = currentOrders.iterator();
        while (mCurrentOrderIterator.hasNext()) { 
            PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
            String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
            if ("false".equals(mRenderOrder)) {
                mCurrentOrderIterator.remove();
            }
        } 
    super.put("__ORACO__OrderDSD_cMaster", currentOrders);

  } catch (Exception e) {
      
      CommonLoggingUtils.logSevere(LOG_CLASS, "filterOrders()", e);
      
    }
    // The refresh fires after an exception as well, but not after the early return on a missing
    // collection.
    providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
    CommonLoggingUtils.logMethodExit(this.getClass(), "filterOrders()");
    
    }


    /**
     * Joins the account's promotion rows to the current promotion list by promotion id. Each
     * matching promotion gets a formatted date range, the three discount totals and ShowPromo;
     * pageFlowScope.showPromo is true only if at least one promotion matched.
     */
    private void processPromotions() {
        
      final String LOG_METHOD = "processPromotions()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      try
      {
        HashMap<String, HashMap<String, String> > mPromotionIdListForGivenAccount = new HashMap<String, HashMap<String, String>>();               
        mPromotionIdListForGivenAccount.clear();
        
      /*
       * Get Cart Count and Set in badge for Cart Count
       */
      Integer cartCount = ((Integer) AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}"));
      // The badge count is loaded only when nothing has set it yet in application scope.
      if (null == cartCount) {
          super.updateShoppingCartBadgeCount();
      }

      String mAccountId=(String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // Fetches at most 500 rows, indexes 0 through 499, so further account promotions are
      // ignored.
      fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));       
      CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountPromotion_cMaster");
      if (null == mAccountPromotionCollection || mAccountPromotionCollection.isEmpty())
       {
       //No Account Promotion Applicable  
       }
       else
       {
        for (PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) 
        {
            HashMap<String, String> mNeededValueFromAccountPromotion = new HashMap<String, String>();
            mNeededValueFromAccountPromotion.clear();
            // Blank totals become "0" so the page shows a number instead of an empty value.
            String mPromotionId=(String)mAccountPromotionPO.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");
            String __ORACO__TotalNumberDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
            if(null==__ORACO__TotalNumberDiscGivn_cTrans || "".equals(__ORACO__TotalNumberDiscGivn_cTrans))
            __ORACO__TotalNumberDiscGivn_cTrans="0";

            String __ORACO__TotalAmountDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
            if(null==__ORACO__TotalAmountDiscGivn_cTrans || "".equals(__ORACO__TotalAmountDiscGivn_cTrans))
            __ORACO__TotalAmountDiscGivn_cTrans="0";

            String __ORACO__TotalQtyDiscGivn_cTrans=(String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
            if(null==__ORACO__TotalQtyDiscGivn_cTrans || "".equals(__ORACO__TotalQtyDiscGivn_cTrans))
            __ORACO__TotalQtyDiscGivn_cTrans="0";

            mNeededValueFromAccountPromotion.put("__ORACO__TotalNumberDiscGivn_c", __ORACO__TotalNumberDiscGivn_cTrans);
            mNeededValueFromAccountPromotion.put("__ORACO__TotalAmountDiscGivn_c", __ORACO__TotalAmountDiscGivn_cTrans);
            mNeededValueFromAccountPromotion.put("__ORACO__TotalQtyDiscGivn_c", __ORACO__TotalQtyDiscGivn_cTrans);
            // Keyed by promotion id, so a second row for the same promotion replaces the first and
            // only the last row's totals are kept.
            mPromotionIdListForGivenAccount.put(mPromotionId, mNeededValueFromAccountPromotion);

        }
       }
      boolean showPromo = false;
      if(null == mPromotionIdListForGivenAccount || mPromotionIdListForGivenAccount.size() <=0)
      {         
      }
      else
      {
          // The promotion master is read as already held by the data control. It is not fetched
          // here, so an empty or absent list ends the method early.
          CollectionOfPersistenceObjects mCurrentPromotionsCollections = (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cMaster");
           if(null==mCurrentPromotionsCollections || mCurrentPromotionsCollections.isEmpty())
            {
             // Returning here skips setting pageFlowScope.showPromo, so the page keeps whatever
             // value it had from an earlier run.
             return;
            } 
           else
            {
             for (PersistenceObject mCurrentPromotionPO : mCurrentPromotionsCollections)
               {
                String mPromotionId=(String)mCurrentPromotionPO.get("Id"); 
                 //Get Total Value from Hashmap
                     if(mPromotionIdListForGivenAccount.containsKey(mPromotionId))
                     {
                         HashMap<String, String> mNeededValueFromAccountPromotion = mPromotionIdListForGivenAccount.get(mPromotionId);
                         String promoStartDt=(String)mCurrentPromotionPO.get("__ORACO__StartDate_c");
                         String promoEndDt=(String)mCurrentPromotionPO.get("__ORACO__EndDate_c");

                         UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

                         String df = "yyyy-MM-dd";
                         SimpleDateFormat sdf = new SimpleDateFormat(df);

                         // Both dates must parse as yyyy-MM-dd. A null or malformed value throws,
                         // which jumps to the catch, leaves later promotions unmarked and skips
                         // setting showPromo.
                         Date startDate = sdf.parse(promoStartDt);
                         Date endDate = sdf.parse(promoEndDt);

                         String toDf = null;
                         
                         if(userSettingsBean != null && userSettingsBean.get("DateFormat") != null) {
                           toDf = userSettingsBean.get("DateFormat").toString();
                         }
                         // A null or empty user setting falls back to US order, for example
                         // 2024-03-01 becomes 03/01/2024.
                         if (toDf == null || toDf.equals("")) {
                           toDf = "MM/dd/yyyy";
                         }
                         SimpleDateFormat toSdf = new SimpleDateFormat(toDf);
                         // The result reads like "03/01/2024 - 03/31/2024" in the default format.
                         String formattedDtStr = toSdf.format(startDate) + " - " + toSdf.format(endDate);
                         mCurrentPromotionPO.putXXX("FormattedDate", formattedDtStr);
                         mCurrentPromotionPO.putXXX("__ORACO__TotalNumberDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalNumberDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("__ORACO__TotalAmountDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalAmountDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("__ORACO__TotalQtyDiscGivn_cTrans", mNeededValueFromAccountPromotion.get("__ORACO__TotalQtyDiscGivn_c"));
                         mCurrentPromotionPO.putXXX("ShowPromo",Boolean.TRUE);
                         showPromo = true;
                     }
               }
            }
        }
      // Stays false when the account has no promotions or none of them appear in the current
      // promotion list.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showPromo}", showPromo);
      }
      catch(Exception e){
          // Any failure is only logged, and values already written to earlier promotions stay in
          // place.
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      
}


    /**
     * Walks the appointments in ActivityMaster order and picks one to select: the first one in
     * demo mode, else an in-progress visit that has not yet ended, else the first one starting
     * after now, else the last one. Selection is skipped entirely when isSearch is "TRUE". Any
     * exception is printed and the method returns without writing ActivityMaster back.
     */
    private void processHeader() {
        String LOG_METHOD = "processHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            // Putting date in Page Flow variable
            Calendar curCal = Calendar.getInstance();
            // Only the day of the month is stored here, not a full date.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrentDate}", curCal.get(Calendar.DATE));

            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityMaster");
            PersistenceObject currentAppt = null;
            PersistenceObject nextAppt = null;
            
            if (CommonUtilBean.isEmpty(currentAppointments)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            }
            
            // A null collection takes the else branch and clears the message set just above, then
            // fails at the loop below and lands in the outer catch.
            if (null != currentAppointments && currentAppointments.size() == 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}", null);
            }

            /* initialize next appointment variables */
            boolean nextApptSet = false;
            String activityId = null;
            String primaryContactName = null;
            String accountId = null;
            String isSearch = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSearch}");

            // Index 0 always starts a day group. Each later index compares itself with the
            // previous appointment to decide whether a new group starts.
            for (int i = 0; i < currentAppointments.size(); i++) {
                if (i == 0) {
                    currentAppt = (PersistenceObject)currentAppointments.get(i);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
                    // If the start date is null, Calendar.setTime below throws and processing of
                    // the whole list stops in the outer catch.
                    Date startDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(startDate);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    if (null !=  ((PersistenceObject)currentAppointments.get(i)).getTransientData()) {
                        // Transient data is read as a JSON string; a modLocation key overrides the
                        // pin shown for this appointment.
                        JSONObject transientData = new JSONObject((String) ((PersistenceObject)currentAppointments.get(i)).getTransientData());
                        if (transientData.has("modLocation")) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LocationPin", transientData.get("modLocation"));}
                        }
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                           dfs.getMonths()[month] + " " + year);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",
                                                                           calendar.get(Calendar.DAY_OF_MONTH));

                    // This parses the same field as startDate again. The selection test below uses
                    // this value.
                    Date curActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                        
                    
                    Date currentDate = new Date();

                    activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
                    primaryContactName =
 (String)((PersistenceObject)currentAppointments.get(i)).get("PrimaryContactName");
                    accountId = (String)((PersistenceObject)currentAppointments.get(i)).get("AccountId");
                    
                    
                    // in demo mode the first appointment is selected
                    if(isDemoMode()){
                        
                        // Setting nextApptSet here keeps the later checks from replacing the demo
                        // selection.
                        nextApptSet = true;
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                        AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                        if(null != currentAppt){
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", currentAppt.getKey());}
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                  (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                        // DayOfMonth was stored as an int, so this String cast can throw
                        // ClassCastException and end processing in the outer catch.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                  (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                    }
                    
                    
                    // Sets the id that the queryByActivityId fetch reads, so it must come before
                    // fetchObjects. The fetch asks for one row starting at offset 0.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                    ArrayList<String> queryNames = new ArrayList();
                    queryNames.add("queryByActivityId");
                    fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mCurrentActivityCollection =
                        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                    // If there are no tasks, RenderPickList is set to "N". If there are tasks but
                    // none has the delivery code, it is left unset.
                    if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                        PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                        CollectionOfPersistenceObjects mStoreVisitCOP =
                            (CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");

                        // the pick list is rendered when the visit has an order delivery task
                        try {
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP)) {

                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();

                                    if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) {

                                        ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList",
                                                                                               "Y");

                                        break;
                                    }

                                }

                            } else {
                                ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                            }
                        } catch (Exception e) {
                            // A failure while scanning tasks only loses the pick-list flag; the
                            // appointment loop continues.
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
                        }
                    }


                    // Search results never move the selection.
                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        if (curActStartDate.after(currentDate)) {
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                            if (null != currentAppt) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                              currentAppt.getKey());
                            }
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                        }
                    }
                    // Today takes precedence over yesterday, and yesterday over tomorrow. Any
                    // other day gets no header string.
                    if (startDate != null && areDatesEqual(startDate, currentDate))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Today.AppointmentsToday"));
                    else if (startDate != null && areDatesEqual(startDate, getDateFromCurrentDate(-1)))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Yesterday.AppointmentsYesterday"));
                    else if (startDate != null && areDatesEqual(startDate, getDateFromCurrentDate(1)))
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                               resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                    else
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString", null);

                } else {
                    // These are the previous appointment's dates and status. They are used to keep
                    // an in-progress visit selected while it is still running, even though it has
                    // already started.
                    Date currActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i - 1)).get("ActivityStartDate"));
                        
                        Date currActEndDate =
                           stringToDatetime((String)((PersistenceObject)currentAppointments.get(i - 1)).get("ActivityEndDate"));
                           String curVisitStatusFCL =
                               (String)((PersistenceObject)currentAppointments.get(i - 1)).get("__ORACO__VisitStatusFCL_c");
                    Date currentDate = new Date();

                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        // A null end date throws here and stops processing for the remaining
                        // appointments.
                        if (currActEndDate.after(currentDate) && "ORA_ACO_VISIT_STATUS_INPROGR".equals(curVisitStatusFCL)) { 
                            // The selection is the previous row, so its fields are read directly
                            // rather than from the locals, which hold values from the previous
                            // iteration.
                            int curApptIdx = i-1;
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("ActivityId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("ActivityId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("AccountId"));
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("AccountId"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("PrimaryContactName"));
                            // Unlike the other branches, this uses the selected row's own key, not
                            // currentAppt.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                          ((PersistenceObject)currentAppointments.get(curApptIdx)).getKey());
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(curApptIdx)).get("DayOfMonth"));
                        }
                    }
                    // nextAppt becomes currentAppt only when a new day group starts. currentAppt
                    // therefore tracks the first appointment of the latest group, and that is the
                    // key the other branches publish.
                    nextAppt = (PersistenceObject)currentAppointments.get(i);
                    Date nextActStartDate =
                        stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(nextActStartDate);
                    int month = calendar.get(Calendar.MONTH);
                    int year = calendar.get(Calendar.YEAR);
                    if (null !=  ((PersistenceObject)currentAppointments.get(i)).getTransientData()) {
                        JSONObject transientData = new JSONObject((String) ((PersistenceObject)currentAppointments.get(i)).getTransientData());
                        if (transientData.has("modLocation")) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LocationPin", transientData.get("modLocation"));}
                        }
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                           dfs.getMonths()[month] + " " + year);
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",
                                                                           calendar.get(Calendar.DAY_OF_MONTH));
                    
                    
                    activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
                    primaryContactName =
(String)((PersistenceObject)currentAppointments.get(i)).get("PrimaryContactName");
                    accountId = (String)((PersistenceObject)currentAppointments.get(i)).get("AccountId");
                    
                    // As in the first-row branch, the id must be set before the one-row
                    // ActivityDetail fetch that depends on it.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                    ArrayList<String> queryNames = new ArrayList();
                    queryNames.add("queryByActivityId");
                    fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                    CollectionOfPersistenceObjects mCurrentActivityCollection =
                        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                    if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                        PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                        CollectionOfPersistenceObjects mStoreVisitCOP =
                            (CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");

                        // the pick list is rendered when the visit has an order delivery task
                        try {
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP)) {

                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();

                                    if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) {

                                        ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList",
                                                                                               "Y");

                                        break;
                                    }

                                }

                            } else {
                                ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                            }
                        } catch (Exception e) {
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
                        }
                    }



                    if (!nextApptSet && !"TRUE".equals(isSearch)) {
                        if (nextActStartDate.after(currentDate)) {
                            nextApptSet = true;
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                            if (null != currentAppt) {
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}",
                                                              currentAppt.getKey());
                            }
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("PageHeader"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                          (String)((PersistenceObject)currentAppointments.get(i)).get("DayOfMonth"));
                        }
                    }

                    // Only the day of the month is compared. For example, Mar 5 followed by Apr 5
                    // is treated as the same day and gets no new header. Later rows have no
                    // "yesterday" case.
                    if (currActStartDate != null && nextActStartDate != null &&
                        (currActStartDate.getDate() != nextActStartDate.getDate())) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
                        // The tomorrow check recomputes getDateFromCurrentDate(1) three times. The
                        // repeated null checks in that condition are already guaranteed by the
                        // enclosing if.
                        if (nextActStartDate.getDate() == currentDate.getDate() &&
                            nextActStartDate.getMonth() == currentDate.getMonth() &&
                            nextActStartDate.getYear() == currentDate.getYear())
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                                   resourceBundle.getString("Header.Today.AppointmentsToday"));
                        else if (currActStartDate != null && nextActStartDate != null &&
                                 nextActStartDate.getDate() == getDateFromCurrentDate(1).getDate() &&
                                 nextActStartDate.getMonth() == getDateFromCurrentDate(1).getMonth() &&
                                 nextActStartDate.getYear() == getDateFromCurrentDate(1).getYear())
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",
                                                                                   resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                        else
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString", null);
                        // Moves the group anchor to the first appointment of the new day.
                        currentAppt = nextAppt;
                    }
                }
            }
            String apptFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
            
            // The counts are only recomputed for the PENDING and COMPLETED filters. Other filters
            // leave the previous pendingCnt and completedCnt unchanged.
            if("PENDING".equalsIgnoreCase(apptFilter) || "COMPLETED".equalsIgnoreCase(apptFilter)) {
                int pendingCnt = 0;
                int completedCnt =  0;
                
                OfflineCache offCache = new OfflineCache();
                // The route id is published before the ActivityCount fetch, presumably for that
                // query's use.
                String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                              routeId);
                
                ArrayList<String> queryNames = new ArrayList();
                queryNames.add("default");
                // Reads up to 499 rows, offset 0 to 499. Appointments beyond that are not counted.
                fetchObjects("ActivityCount", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
                CollectionOfPersistenceObjects curApptCountList =
                    (CollectionOfPersistenceObjects)super.get("ActivityCount");
                Date apptStartDate = stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.startDate}"));
                Date apptEndDate = stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.endDate}"));
                for (int j = 0; j < curApptCountList.size(); j++) {
                    Date startDate = stringToDatetime((String)((PersistenceObject)curApptCountList.get(j)).get("ActivityStartDate"));
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                               "Start Date :: "+startDate+" :: Appt start Date :: "+apptStartDate+" :: Appt End Date :: "+apptEndDate);
                    String visitStatus =
                        (String)((PersistenceObject)curApptCountList.get(j)).get("__ORACO__VisitStatusFCL_c");
                    if(null != visitStatus && "ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus)) {
                        // Both bounds are exclusive. A start equal to applicationScope.startDate
                        // or endDate is not counted. A row with a null date, or with either range
                        // bound missing, goes into neither count.
                        if(null != startDate && null != apptStartDate && null != apptEndDate && startDate.after(apptStartDate) && startDate.before(apptEndDate)) {
                            completedCnt = completedCnt + 1;
                        }
                    }else {
                        if(null != startDate && null != apptStartDate && null != apptEndDate && startDate.after(apptStartDate) &&
                                startDate.before(apptEndDate)) {
                            pendingCnt = pendingCnt + 1;
                        }
                    }
                }
                
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.pendingCnt}", pendingCnt);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.completedCnt}", completedCnt);
            }

            // Fallback selection: activityId, accountId and primaryContactName still hold the last
            // row's values, but the key and labels come from currentAppt, the first appointment of
            // the last day group. With an empty list, all values are null.
            if (!nextApptSet && !"TRUE".equals(isSearch)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}", activityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", activityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", accountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", primaryContactName);
                if (null != currentAppt) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", currentAppt.getKey());
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                                  (String)currentAppt.get("PageHeader"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",
                                                  (String)currentAppt.get("DayOfMonth"));
                }
            }
            // Writes the collection back so the header and pick-list fields set above are visible
            // to the page.
            super.put("ActivityMaster", currentAppointments);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * With no search text, the full list is fetched: up to 499 rows, using the "default" query
     * except in demo mode, where no query name is passed. Otherwise search() runs against
     * ActivityMaster. After either, headers are rebuilt and the UI is refreshed.
     */
    public void searchAppointments() {
        String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null == currentSearchText) {
            ArrayList<String> queryName = new ArrayList();
            if (!isDemoMode()) {
                queryName.add("default");}
            fetchObjects("ActivityMaster", queryName, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } else {
            // search() appears to read its target type from typeNameList[0], so this must be set
            // before the call.
            super.typeNameList[0] = "ActivityMaster";
            search();
        }
        // Must run after the fetch so headers and selection reflect the new result set.
        processHeader();
        CollectionOfPersistenceObjects currentAppointments =
            (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        
        // A null collection clears the message rather than showing the empty-list text.
        if (null != currentAppointments && currentAppointments.size() == 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ApptSearchMessage}",
                                          resourceBundle.getString("Header.NoAppointmentstoDisplay"));
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ApptSearchMessage}",
                                          null);
        }
        
        // The provider refresh followed by the flush pushes the updated ActivityMaster to the
        // page. Without them the list shows stale rows.
        providerChangeSupport.fireProviderRefresh("ActivityMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }


    public boolean areDatesEqual(Date date1, Date date2) {
        final String LOG_METHOD = "areDatesEqual";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "areDatesEqual");
        try {
            // Two missing dates count as equal, and exactly one missing counts as different.
            if (date1 == null && date2 == null) {
                return true;
            }

            if (date1 == null || date2 == null) {
                return false;
            }

            // Comparing "yyyy-MM-dd" strings ignores the time of day, so 2024-03-05 09:00 and
            // 2024-03-05 23:59 count as equal. Both dates are formatted in the default time zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String dateFormat1 = df.format(date1);
            String dateFormat2 = df.format(date2);

            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 1 :: " + dateFormat1);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 2 :: " + dateFormat2);

            return dateFormat1.equals(dateFormat2);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "areDatesEqual", e);
            return false;
        }
    }


    public Date stringToDatetime(String date) {
        final String LOG_METHOD = "stringToDatetime";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "stringToDatetime");
        Date mReturnDate = null;
        try {
            // Empty input and the literal text "null" are treated like a missing value.
            if (date == null || "".equals(date) || "null".equals(date))
                return null;

            // Plain ISO 8601 is tried first; any failure, not only a format mismatch, falls
            // through to the millisecond pattern.
            mReturnDate = CommonConstants.ISO_8601_SDF.parse(date);
            CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: " + mReturnDate);

            return mReturnDate;
        } catch (Exception e) {
            try {
                mReturnDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(date);
                CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date with Mili Sec :: " + mReturnDate);
                return mReturnDate;
            } catch (Exception e1) {
                CommonLoggingUtils.logException(LOG_CLASS, "stringToDatetime", e1);
                CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: New Date Value");
                // When both patterns fail the current time is returned instead of null, so callers
                // never see null for a non-empty string other than "null".
                return new Date();
            }
        }
    }


    public Date getDateFromCurrentDate(int addNoOfDays) {
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        // A negative count moves backwards. Calendar rolls over month and year, so adding 1 to Dec
        // 31 gives Jan 1 of the next year.
        c.add(Calendar.DATE, addNoOfDays);
        dt = c.getTime();
        return dt;
    }


    public void commitSurveyResponse(String pParentName) {
        final String LOG_METHOD = "commitSurveyResponse()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "commitSurveyResponse()");
        // An unrecognised parent name leaves the survey name null, and it is still passed to
        // createSurveyResponse.
        String mSurveyName = null;
        if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
        } else if ("OrganizationDetail".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");
        } else if ("GenericSurveyMaster".equals(pParentName)) {
            mSurveyName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.surveyTemplate}");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Generic Survey Name is :" + mSurveyName);
        }
        try {
            String partyId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            // A null survey name or party id is concatenated as the text "null".
            String mSavedSessionName = mSurveyName + partyId;
            SurveyService surveyService = new SurveyService();

            PersistenceObject surveyResponsePo = surveyService.createSurveyResponse(pParentName, mSurveyName);

            if (surveyResponsePo != null) {
                CollectionOfPersistenceObjects surveyCollection = (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                // An empty collection is also recreated before the response is added, not only a
                // missing one.
                if (surveyCollection == null || surveyCollection.isEmpty()) {
                    createEmptyCollection("SurveyResultsMaster");
                    surveyCollection = (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                }
                // The new response is inserted at the front so the most recent one comes first.
                surveyCollection.add(0, surveyResponsePo);
                super.put("SurveyResultsMaster", surveyCollection);
                // The type is committed before the last run date is updated and the interview is
                // saved. An exception in those later steps is only logged and leaves the response
                // committed.
                super.commitType("SurveyResultsMaster");

                updateLastRunDate(pParentName, mSurveyName);

                CGPolicyModelPage.saveInprogressInterview();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String fetchVisitHistoryObjects() {
        String value =null;

        if (isDemoMode()) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("demo");
            // Only the first type name is checked in demo mode. Rows 0 to 499 are fetched with the
            // "demo" query.
            String type = super.typeNameList[0];
            if (type.equals("ActivityTimelineMaster")) {
                fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            }
        } else {
            value = super.fetchObjects();
        }
        // Runs after both the demo and normal fetch so headers always match the loaded rows. In
        // demo mode the return value stays null.
        processVisitHistoryHeader();
        return value;
    }


    // Sets the left panel header date only where an appointment starts a new month.
    private void processVisitHistoryHeader() {
        final String LOG_METHOD = "processVisitHistoryHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "processVisitHistoryHeader()");
        try {
            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
            PersistenceObject currentAppt = null;
            PersistenceObject nextAppt = null;
            if (null == currentAppointments) {
                return;
            }

            boolean nextApptSet = false;
            String activityId = null;
            String primaryContactName = null;
            String accountId = null;

            for (int i = 0; i < currentAppointments.size(); i++) {
                // The first row always gets a header, stored as the raw start date string; later
                // rows store a parsed Date or null.
                if (i == 0) {
                    currentAppt = (PersistenceObject)currentAppointments.get(i);
                    String activityStartDate = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                    ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", activityStartDate);
                } else {

                    // Compares with the previous row only, so the collection is assumed sorted by
                    // start date; a new header appears each time the month or year changes between
                    // neighbours.
                    Date prevActStartDate = stringToDatetime((String)((PersistenceObject)currentAppointments.get(i -
                                                                                            1)).get("ActivityStartDate"));
                    Date curActStartDate = stringToDatetime((String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate"));

                    // A null start date would make compareVisitHistoryDates throw and stop
                    // labelling the remaining rows. An unparsable one already became the current
                    // time in stringToDatetime, which can start a false new month.
                    if (compareVisitHistoryDates(prevActStartDate, curActStartDate)) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", null);
                    } else {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate", curActStartDate);
                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "processVisitHistoryHeader()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "processVisitHistoryHeader()");
    }


    public boolean compareVisitHistoryDates(Date prevAppointmentDate, Date currentAppointmentDate) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(prevAppointmentDate);
        cal2.setTime(currentAppointmentDate);
        // Month alone is not enough: March 2023 and March 2024 share MONTH, so YEAR must also
        // match.
        boolean sameMonth =
            (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR));
        return sameMonth;
    }


    public void searchVisitHistoryActivities() {
        super.search("ActivityTimelineMaster", "local");

        processVisitHistoryHeader();
    }


    @Override
    public void addPromotionDynamicComboToCart() {
        super.addPromotionDynamicComboToCart();
    }


    public void addAccountInventoryToCart(String RowKey, String inventoryQty, String accountId, Boolean isDetail) {
        final String LOG_METHOD = "addAccountInventoryToCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "addAccountInventoryToCart()");
        try {
            CollectionOfPersistenceObjects currentInventories =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
            // The Edit collection is used only when the Master collection is absent, not when it
            // is empty.
            if (null == currentInventories) {
                currentInventories = (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
            }
            PersistenceObject currentInventory = null;
            PersistenceObject selectedInventory = null;
            String inventoryDisc = "0";


            if (null != currentInventories && currentInventories.size() > 0) {
                // A detail view with a single row uses that row whatever RowKey is. In that case
                // the caller's quantity is kept rather than the shelf stock.
                if (currentInventories.size() == 1 && isDetail) {
                    selectedInventory = (PersistenceObject)currentInventories.get(0);
                } else {
                    for (int i = 0; i < currentInventories.size(); i++) {
                        currentInventory = (PersistenceObject)currentInventories.get(i);
                        if (currentInventory.getKey().equals(RowKey)) {
                            selectedInventory = currentInventory;
                            // A matched row replaces the passed quantity with its shelf stock, and
                            // blank stock becomes "0".
                            inventoryQty = (String)selectedInventory.get("__ORACO__ShelfStock_c");
                            if (null == inventoryQty || inventoryQty.isEmpty()) {
                                inventoryQty = "0";
                            }
                            break;
                        }
                    }
                }


                InventoryValidation invValidation = new InventoryValidation();
                // Validation runs even when no row matched the key. On error the banner is hidden
                // and nothing is added.
                boolean isError = invValidation.onAddtoCart(inventoryQty);
                if (isError) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
                    return;
                }
                // This runs after validation; a value that is still not an integer throws here and
                // is only logged.
                Integer mInventoryQty = Integer.parseInt(inventoryQty);
                // With no matching row nothing is added and no banner is shown.
                if (null != selectedInventory) {
                    addInventoryToShoppingCart(accountId, selectedInventory, mInventoryQty);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                                  CommonUtilBean.getMessage("OLabel.AddedtoCart2"));
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut", new Object[0]);
                }
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Applies the products of the promotion with parentRowKey to the account's shopping cart,
     * promoQty times, then updates the banner flag and, for fixed combos, the combo totals.
     */
    public void addPromotionProductToCart(String parentRowKey, String childRowKey,
                                          Integer promoProdQty, Integer promoProdDisc,
                                          String accountId) {
        try {
            CollectionOfPersistenceObjects currentPromotions =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
            PersistenceObject curPromotionPO = null;
            PersistenceObject curPromoProductPO = null;
            HashMap<String, String> mShoppingCartPromoHashMap = new HashMap<String, String>();
            String mPreviousNumOfTimesApplied = null;
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // A missing, zero or negative quantity adds nothing and only hides the banner.
            if (null != promoProdQty && promoProdQty > 0) {
                String showBanner = "false";
                Integer pHowManyTimesToApply = promoProdQty;
                String mPromoDiscountType = null;
                Boolean mIsComboApplied = Boolean.FALSE;
                if (null != currentPromotions) {
                    for (int i = 0; i < currentPromotions.size(); i++) {
                        curPromotionPO = (PersistenceObject)currentPromotions.get(i);
                        if (curPromotionPO.getKey().equals(parentRowKey)) {
                            // The previous count is fetched before any product is applied, so the
                            // combo count computed later adds to the value from before this call.
                            mPreviousNumOfTimesApplied =
                                    super.fetchNumOfTimesAppliedPromotion(accountId, (String)curPromotionPO.get(
                                                                                   "Id"));
                            String promoDiscountType =
                                (String)curPromotionPO.get("__ORACO__DiscountType_c");
                            mPromoDiscountType = promoDiscountType;
                            String promoVolDiscountType =
                                (String)curPromotionPO.get("__ORACO__VolumeDiscountType_c");

                            ArrayList<PersistenceObject> promoProdList =
                                (ArrayList<PersistenceObject>)curPromotionPO.get("__ORACO__PromotionProductCollection_c");
                            if (null != promoProdList) {
                                //Fixed Combo Validation
                                if ("ORA_ACO_FC".equals(promoDiscountType)) {
                                    boolean isValid =
                                        super.isAllPromoProductsValid(accountId, promoProdList);
                                    if (!isValid) {
                                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                  "navigator.notification.alert",
                                                                                                  new Object[] {
                                                                                                  CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"),
                                                                                                  null,
                                                                                                  resourceBundle.getString("Header.Warning1"),
                                                                                                  resourceBundle.getString("Action.OK3") });
                                        // Returning here skips the banner, the alert of script
                                        // messages and the write back of the promotion collection.
                                        return;
                                    }
                                }
                                for (int j = 0; j < promoProdList.size(); j++) {
                                    curPromoProductPO = promoProdList.get(j);
                                    // An empty child row key means every product of the promotion
                                    // is applied; otherwise only the product whose key matches is
                                    // applied and the loop stops after it.
                                    if ("".equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String)curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        if (null == promoProdDiscStr ||
                                            "".equals(promoProdDiscStr)) {
                                            promoProdDiscStr = "0";
                                        }
                                        BigDecimal discount =
                                            new BigDecimal(promoProdDiscStr);
                                        // The tactic discount is scaled by 100 and truncated
                                        // toward zero, so "0.15" gives 15 and "0.155" also gives
                                        // 15; the value passed in by the caller is overwritten
                                        // here.
                                        promoProdDisc =
                                                discount.multiply(new BigDecimal("100")).intValue();
                                        String requiredQtyStr =
                                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr ||
                                            "".equals(requiredQtyStr)) {
                                            requiredQtyStr = "0";
                                        }
                                        Integer requiredQty =
                                            new Integer(requiredQtyStr);
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc =
                                            new Integer(0);
                                        // The step maximum and step range are read only for the
                                        // "ORA_ACO_VD" discount type combined with the
                                        // "ORA_ACO_VD_STEP" volume type; for all other types the
                                        // extra quantity stays 0 and the range stays null.
                                        if (null != promoDiscountType &&
                                            "ORA_ACO_VD".equals(promoDiscountType) &&
                                            null != promoVolDiscountType &&
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType)) {
                                            String stepMaxQtyStr =
                                                (String)curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr ||
                                                "".equals(stepMaxQtyStr)) {
                                                stepMaxQtyStr = "0";
                                            }
                                            Integer stepMaxQty =
                                                new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0) {
                                                // The extra quantity is the required quantity above
                                                // the step maximum, for example 10 required and a
                                                // step maximum of 6 gives 4; it stays 0 when no step
                                                // maximum is set.
                                                pExtraQuantForStepDisc =
                                                        requiredQty - stepMaxQty;
                                            }
                                            stepRangeStr =
                                                    (String)curPromoProductPO.get("StepRangeStr_Trans");
                                            // An empty step range is turned into null, so the cart
                                            // call sees one value for both the missing and the
                                            // empty case.
                                            if (null != stepRangeStr &&
                                                "".equals(stepRangeStr)) {
                                                stepRangeStr = null;
                                            }
                                        }
                                        // Products with no required quantity, or a quantity of
                                        // zero or less, are skipped and do not mark the combo as
                                        // applied.
                                        if (requiredQty > 0) {
                                            // The map is cleared before each product so that,
                                            // after the loop, it holds only the result of the last
                                            // product applied; the combo step below reads the cart
                                            // and promotion ids from it.
                                            mShoppingCartPromoHashMap.clear();
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,
                                                                                                                  promoDiscountType,
                                                                                                                  promoVolDiscountType,
                                                                                                                  curPromoProductPO,
                                                                                                                  pExtraQuantForStepDisc.toString(),
                                                                                                                  stepRangeStr,
                                                                                                                  pHowManyTimesToApply.toString(),
                                                                                                                  scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            // The banner turns on if any single product reports a
                                            // created cart row; it is never turned back off inside
                                            // the loop.
                                            if (null !=
                                                (String)mShoppingCartPromoHashMap.get("CreatedSuccessfully")) {
                                                showBanner =
                                                        "true";
                                            }
                                        }
                                    } else if (curPromoProductPO.getKey().equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String)curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        if (null == promoProdDiscStr ||
                                            "".equals(promoProdDiscStr)) {
                                            promoProdDiscStr = "0";
                                        }
                                        BigDecimal discount =
                                            new BigDecimal(promoProdDiscStr);
                                        promoProdDisc =
                                                discount.multiply(new BigDecimal("100")).intValue();
                                        String requiredQtyStr =
                                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr ||
                                            "".equals(requiredQtyStr)) {
                                            requiredQtyStr = "0";
                                        }
                                        Integer requiredQty =
                                            new Integer(requiredQtyStr);
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc =
                                            new Integer(0);
                                        if (null != promoDiscountType &&
                                            "ORA_ACO_VD".equals(promoDiscountType) &&
                                            null != promoVolDiscountType &&
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType)) {
                                            String stepMaxQtyStr =
                                                (String)curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr ||
                                                "".equals(stepMaxQtyStr)) {
                                                stepMaxQtyStr = "0";
                                            }
                                            Integer stepMaxQty =
                                                new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0) {
                                                pExtraQuantForStepDisc =
                                                        requiredQty - stepMaxQty;
                                            }
                                            stepRangeStr =
                                                    (String)curPromoProductPO.get("StepRangeStr_Trans");
                                            if (null != stepRangeStr &&
                                                "".equals(stepRangeStr)) {
                                                stepRangeStr = null;
                                            }
                                        }
                                        if (requiredQty > 0) {
                                            mShoppingCartPromoHashMap.clear();
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,
                                                                                                                  promoDiscountType,
                                                                                                                  promoVolDiscountType,
                                                                                                                  curPromoProductPO,
                                                                                                                  pExtraQuantForStepDisc.toString(),
                                                                                                                  stepRangeStr,
                                                                                                                  pHowManyTimesToApply.toString(),
                                                                                                                  scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null !=
                                                (String)mShoppingCartPromoHashMap.get("CreatedSuccessfully")) {
                                                showBanner =
                                                        "true";
                                            }
                                        }
                                        // Only one product can match the child row key, so the
                                        // remaining products are skipped.
                                        break;
                                    }
                                }

                            }
                        }
                    }
                    // The promotion collection is put back so bound views see the updated rows.
                    super.put("__ORACO__Promotion_cDetail", currentPromotions);
                    // The combo totals are refreshed only for the "ORA_ACO_FC" discount type and
                    // only if at least one product was actually applied and returned cart details.
                    if ("ORA_ACO_FC".equals(mPromoDiscountType) &&
                        mIsComboApplied && null != mShoppingCartPromoHashMap &&
                        mShoppingCartPromoHashMap.size() > 0) {
                        String mShoppingCartId =
                            mShoppingCartPromoHashMap.get("ShoppingCartId");
                        String mPromotionId =
                            mShoppingCartPromoHashMap.get("PromotionId");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                                      mShoppingCartId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}",
                                                      mPromotionId);
                        ArrayList<String> queryShopPromoNames =
                            new ArrayList<String>();
                        queryShopPromoNames.add("queryByShopPromoId");
                        fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                                     queryShopPromoNames, 0, 1, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        //GET SC PROMO OBJECT AND PREPARE TRANSIENT DATA STRING
                        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
                        PersistenceObject mShoppingCartPromoDSDPO =
                            (PersistenceObject)mShoppingCartPromoDSDCollection.get(0);
                        String mTrasientData =
                            (String)mShoppingCartPromoDSDPO.getTransientData();
                        if (null != mTrasientData) {
                            JSONObject mComboGroupJSONObj =
                                Utility.readJsonFromString(mTrasientData);
                            String mTotalComboPrice =
                                (String)mComboGroupJSONObj.get("TotalComboPrice");
                            String mTotalComboDiscount = (String)mComboGroupJSONObj.get("TotalComboDiscount");
                            String mTotalNumberOfProducts =
                                (String)mComboGroupJSONObj.get("TotalNumberOfProducts");
                            String mListOfShoppingCartItemId =
                                (String)mComboGroupJSONObj.get("ListOfShoppingCartItemId");
                            String mTotalQuantity =
                                (String)mComboGroupJSONObj.get("TotalQuantity");
                            String mAppliedFixedComboCount =
                                mPreviousNumOfTimesApplied;
                            // A fresh JSON object is built so that only these five totals and the
                            // count are kept; any other keys in the old transient data are dropped
                            // when it is written back.
                            JSONObject mNewComboGroupJSONObj = new JSONObject();
                            mNewComboGroupJSONObj.put("TotalComboPrice",
                                                      mTotalComboPrice);
                            mNewComboGroupJSONObj.put("TotalComboDiscount",
                                                      mTotalComboDiscount);
                            mNewComboGroupJSONObj.put("TotalNumberOfProducts",
                                                      mTotalNumberOfProducts);
                            mNewComboGroupJSONObj.put("ListOfShoppingCartItemId",
                                                      mListOfShoppingCartItemId);
                            mNewComboGroupJSONObj.put("TotalQuantity",
                                                      mTotalQuantity);
                            // NumOfTimesApplied is written only when a previous count was fetched;
                            // otherwise the new transient data carries no count at all.
                            if (null != mAppliedFixedComboCount) {
                                Integer mAppliedDynamicComboCountInt =
                                    Integer.parseInt(mAppliedFixedComboCount);
                                // The stored count is the count read before this call plus the
                                // number of times requested now, for example "2" already applied
                                // and 3 requested gives "5".
                                mAppliedDynamicComboCountInt =
                                        mAppliedDynamicComboCountInt + pHowManyTimesToApply;
                                mNewComboGroupJSONObj.put("NumOfTimesApplied",
                                                          mAppliedDynamicComboCountInt.toString());
                            }
                            updateShoppingCartPromoTransientData(mShoppingCartId,
                                                                 mPromotionId,
                                                                 mNewComboGroupJSONObj.toString());
                        }
                    }
                    // Messages gathered from every product application are shown together once,
                    // after all products are processed.
                    ScriptingUtil.showAlert(scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                  showBanner);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] {});
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                              "false");
            }
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw rethrow(thrown);
        }
    }


    /**
     * Returns the credit line id stored in the transient data of the payment line with the given
     * id, or null when the collection is missing, no line matches, or reading fails.
     */
    public String getPaymentLineCurCreditLineId(String payLineId) {
        final String LOG_METHOD = "getPaymentLineCurCreditLineId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String creditLineId = null;

        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return null;
            }
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                    }
                    // getString throws when the key is absent; the catch below logs it and null is
                    // returned.
                    creditLineId =
                            mTransientJson.getString("Trans_CreditLineId");
                    return creditLineId;
                }
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        return creditLineId;
    }


    /**
     * Copies the credit line chosen in application scope onto the matching payment line and clears
     * any credit note fields, since a line points to one or the other.
     */
    public void setPaymentLinePayToCreditLine(String payLineId) {
        final String LOG_METHOD = "setPaymentLinePayToCreditLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject creditLinePO =
            (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
        // The selection is cleared before use so that the same choice is never applied twice, even
        // when no payment line matches.
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                      "yes");
        if (null == creditLinePO) {
            return;
        }
        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return;
            }

            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    String creditLineId = (String)creditLinePO.get("Id");
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditLine_c",
                                                                                   creditLinePO.get("RecordName"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSS_c",
                                                                                   creditLinePO.get("__ORACO__CreditLineSS_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSSN_c",
                                                                                   creditLinePO.get("__ORACO__CreditLineSSN_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c",
                                                                                   creditLinePO.get("__ORACO__LegalEntity_Id_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c",
                                                                                   creditLinePO.get("__ORACO__LegalEntity_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c",
                                                                                   null);
                    Boolean isNewObject =
                        ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
                    String prevCreditLineId = null;
                    String prevCreditNoteId = null;
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                        // Previous ids are read only for lines that already exist; a new line has
                        // no earlier mapping to remember.
                        if (!isNewObject) {
                            try {
                                prevCreditLineId =
                                        mTransientJson.getString("Trans_CreditLineId");
                                prevCreditNoteId =
                                        mTransientJson.getString("Trans_CreditNoteId");
                            } catch (Exception e) {
                                // If either key is missing, the previous credit line id is treated
                                // as absent, so no previous mapping is recorded.
                                prevCreditLineId = null;
                            }
                        }
                        mTransientJson.remove("Trans_CreditLineId");
                    }
                    mTransientJson.put("Trans_CreditLineId", creditLineId);
                    //if updating an existing CL->CL mapping
                    if (null != prevCreditLineId &&
                        !creditLineId.equals(prevCreditLineId)) {
                        mTransientJson.put("Trans_PrevCreditLineId",
                                           prevCreditLineId);
                        mTransientJson.put("Trans_PrevCreditNoteId",
                                           prevCreditNoteId);
                    }
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__transientData",
                                                                                   mTransientJson.toString());
                    break;
                }
            }
            super.put("__ORACO__PaymentLineDSD_cMaster",
                      currentPaymentLineCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    /**
     * Copies the credit note chosen in application scope onto the matching payment line and
     * records its id in the line's transient data.
     */
    public void setPaymentLinePayToCreditNote(String payLineId) {
        final String LOG_METHOD = "setPaymentLinePayToCreditNote()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject creditNotePO =
            (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditNotePO}");
        // The selection is cleared before use so that the same choice is never applied twice, even
        // when no payment line matches.
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditNotePO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                      "yes");
        if (null == creditNotePO) {
            return;
        }

        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return;
            }
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {

                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c",
                                                                                   creditNotePO.get("RecordName"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteSS_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteSSN_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteLN_c"));
                    Boolean isNewObject =
                        ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
                    String prevCreditNoteId = null;
                    String creditNoteId =
                        (String)creditNotePO.get("Id");
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                        // The previous id is read only for lines that already exist; a new line
                        // has no earlier mapping to remember.
                        if (!isNewObject) {
                            try {
                                prevCreditNoteId =
                                        mTransientJson.getString("Trans_CreditNoteId");
                            } catch (Exception e) {
                                prevCreditNoteId = null;
                            }
                        }
                        mTransientJson.remove("Trans_CreditNoteId");
                    }
                    mTransientJson.put("Trans_CreditNoteId", creditNoteId);
                    //if updating an existing CN->CN mapping
                    if (null != prevCreditNoteId &&
                        !creditNoteId.equals(prevCreditNoteId)) {
                        mTransientJson.put("Trans_PrevCreditNoteId",
                                           prevCreditNoteId);
                    }

                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__transientData",
                                                                                   mTransientJson.toString());
                    break;
                }
            }
            super.put("__ORACO__PaymentLineDSD_cMaster",
                      currentPaymentLineCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    /**
     * Function sets the selected invoice in corresponding Rebate Payment Line
     */  
    public void setPaymentLinePayToInvoice(String payLineId)
    {
        final String LOG_METHOD = "setPaymentLinePayToInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The selection is read once and cleared at once, so a repeat call without a new selection
        // does nothing.
        PersistenceObject invoicePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedInvoicePO}");
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedInvoicePO}", null);
        // Set even when no invoice is selected, so the page scrolls back to the subheader either
        // way.
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}", "yes");
        if(null == invoicePO)
        {
            return;
        }
        
        try
        {
            // Get the payment line collection, which is the master VO on the page
            CollectionOfPersistenceObjects currentPaymentLineCollection = 
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            
            PersistenceObject currentPaymentLine = null;
            // Without the master collection there is no line to update, and nothing is written
            // back.
            if(null == currentPaymentLineCollection)
            {
                return;
            }
            for(int i = 0; i < currentPaymentLineCollection.size(); i++)
            {
                currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
                // Lines with a null Id are skipped; payLineId must not be null or equals throws
                // and the catch logs it.
                if(null != currentPaymentLine && null != currentPaymentLine.get("Id")
                   && payLineId.equals((String)currentPaymentLine.get("Id")))
                {
                    String invoiceId = (String)invoicePO.get("Id");
                    Object leForInvoice = invoicePO.get("__ORACO__LegalEntity_Id_c");
                    // Validate the selected invoice
                    if(false == validateCreditLineForInvoice(invoiceId, leForInvoice, 
                                                             null, null, currentPaymentLine))
                    {
                        String validationMsg = resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                        // Display the validation message as an alert
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                                                    AdfmfJavaUtilities.getFeatureId(), 
                                                    "navigator.notification.alert", new Object[] 
                                                    {
                                                        "\n" + validationMsg, null,
                              resourceBundle.getString("Header.Warning1"),
                              resourceBundle.getString("Action.OK3")
                            });
                        // A rejected invoice leaves the line untouched and skips the write-back
                        // below.
                        return;
                    }
                    
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__PayToInvoice_c", invoicePO.get("RecordName"));
                    
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__InvoiceSS_c", invoicePO.get("__ORACO__InvoiceSS_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__InvoiceSSN_c", invoicePO.get("__ORACO__InvoiceSSN_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__LegalEntity_Id_c", invoicePO.get("__ORACO__LegalEntity_Id_c"));

                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put(
                        "__ORACO__LegalEntity_c", invoicePO.get("__ORACO__LegalEntity_c"));

                    // Construct Transient Data (Stored as JSON Object)
                    String mTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    
                    // Existing transient keys are kept; only Trans_InvoiceId is replaced.
                    if(null != mTransientData)
                    {
                        // Since transientData is available, read it into a JSON object
                        mTransientJson = Utility.readJsonFromString(mTransientData);
                        mTransientJson.remove("Trans_InvoiceId");
                    }
                    
                    mTransientJson.put("Trans_InvoiceId", invoiceId);
                    
                    // Store into transientData
                    ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData", mTransientJson.toString());
                    // Only the first line with a matching Id is updated.
                    break;
                }
            }
            // Set changes
            super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    /* 
    * A utility function that checks whether the credit notes of the selected
    * credit line can be used. Returns an error message, or null when they can.
    */  
    private String validateCreditNotes(String creditLineId,
                                       Integer numOfNotesAllowed, 
                                       Integer notesInUse)
    {
        String errorMsg = null;
        // Check whether notes available are 0
        Integer notesAvailableCnt = numOfNotesAllowed - notesInUse;
        // Only exactly zero stops here; a negative remainder falls through to the note checks.
        // Either Integer being null throws NullPointerException on unboxing.
        if(notesAvailableCnt == 0)
        {
            // All credit notes are used
            errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
            return errorMsg;
        }
        
        
        // Fetch the available credit notes of this credit line
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");     
        String shapeTypeName = "__ORACO__CreditNoteDSD_cMaster";
        // Calling fetch objects with default query for the credit notes
        fetchObjects(shapeTypeName, queryNames, 0, 499, "default",
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        // Get the credit note collection
        CollectionOfPersistenceObjects creditNotesCollection = 
            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        if(null == creditNotesCollection)
        {
            // With no notes loaded the credit line passes and null is returned.
            return errorMsg;
        }
        // Iterate over the credit notes and check whether they are eligible for consumption
        for(int i = 0; i < creditNotesCollection.size(); i++)
        {
            PersistenceObject curPO = (PersistenceObject)creditNotesCollection.get(i);
            String isInDispute = (String)curPO.get("__ORACO__InDispute_c");
            Object dueDate = curPO.get("__ORACO__DueDate_c");
            // Check if this credit note is in dispute or past due
            if(null != isInDispute && isInDispute.equals("true"))
            {                
                errorMsg = "Selected credit line have credit notes in dispute.";
                return errorMsg;
            }
            else if(null != dueDate && getIsDateInPast(dueDate))
            {
                errorMsg = resourceBundle.getString("ACO_CREDIT_NOTES_PAST_DUE");
                return errorMsg;
            }
        }
        
        return errorMsg;
    }

    
    
    /**
     * Function validates the payment line that sets payment to Invoice
     * is valid or not
     */
    private boolean validateCreditLineForInvoice(Object invoiceId, Object leForInvoice, 
                                                 Object creditLineId, Object leForCreditLine,
                                                 PersistenceObject paymentLine)
    {
        final String LOG_METHOD = "validateCreditLineForInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // Stays true unless both legal entities were resolved and differ; any exception also
        // leaves it true.
        boolean valid = true;
        
        try
        {
            // check whether type is credit
            Object paymentType = paymentLine.get("__ORACO__Type_c");
            Object payFor = paymentLine.get("__ORACO__PayFor_c");
            
            // Only credit-line payments made against an invoice are checked; every other
            // combination is valid.
            if("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(paymentType))
            {
                // If invoiceId and creditLineId is not set, need to find it in Transient Data
                if(null == invoiceId)
                {
                    invoiceId = getAttributeFromTransientData(paymentLine, "Trans_InvoiceId");
                }
                
                if(null == creditLineId)
                {
                    creditLineId = getAttributeFromTransientData(paymentLine, "Trans_PayTypeCreditLineId");
                }
                
                // If invoiceId and creditLineId is set fetch details if LE is not set.
                if(null != invoiceId && null != creditLineId)
                {
                    // The invoice legal entity is fetched only when the caller did not pass it;
                    // only the first row returned is used.
                    if(null == leForInvoice)
                    {
                        // Set the current invoice Id in pageFlow
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
                        
                        // Fetch the current invoice Details
                        ArrayList<String> queryNames = new ArrayList<String>();
                        queryNames.add("default");     
                        String shapeTypeName = "__ORACO__InvoiceDSD_cDetail";
                        fetchObjects(shapeTypeName, queryNames, 0, 499, 
                                     "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
                        CollectionOfPersistenceObjects invoices = 
                            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
                        
                        if(null != invoices && !invoices.isEmpty())
                        {
                            PersistenceObject invoice = (PersistenceObject)invoices.get(0);
                            leForInvoice = invoice.get("__ORACO__LegalEntity_Id_c");
                        }
                    }
                    
                    // The credit line legal entity is fetched only when the caller did not pass
                    // it.
                    if(null == leForCreditLine)
                    {
                        // Set the current credit line Id in pageFlow
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}", creditLineId);
                        
                        // Fetch the current credit line Details
                        ArrayList<String> queryNames = new ArrayList<String>();
                        // This uses the "creditLineId" query, which binds the pageFlowScope value
                        // set just above.
                        queryNames.add("creditLineId");     
                        String shapeTypeName = "__ORACO__CreditLineDSD_cDetail";
                        fetchObjects(shapeTypeName, queryNames, 0, 499, 
                                           "default",
                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
                        CollectionOfPersistenceObjects creditLines = 
                            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
                        
                        if(null != creditLines && !creditLines.isEmpty())
                        {
                            PersistenceObject creditLine = (PersistenceObject)creditLines.get(0);
                            leForCreditLine = creditLine.get("__ORACO__LegalEntity_Id_c");
                        }
                    }
                    
                    // Both legal entities are cast to String; a non-String value throws
                    // ClassCastException, the catch logs it, and valid stays true.
                    valid = StringUtils.isEqual((String)leForInvoice, (String)leForCreditLine);
                }
            }
        }
        catch(Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return valid;
    }

    
    
         /**
         * Function returns the given attribute from the TransientData field
         * stored on the corresponding payment line.
         */
        private String getAttributeFromTransientData(PersistenceObject po, String attribute)
        {
            final String LOG_METHOD = "getAttributeFromTransientData()";
            try
            {
                String mTransientData = (String)po.getTransientData();
                JSONObject mTransientJson = new JSONObject();
                // Empty or null transient data yields an empty JSON object, so get on it fails and
                // the catch returns null.
                if(null != mTransientData && mTransientData.length() > 0)
                {
                    // Since transientData is available, read it into a JSON object
                    mTransientJson = Utility.readJsonFromString(mTransientData);
                }
                
                // With org.json, get throws on a missing key, so an absent attribute reaches the
                // catch and returns null.
                Object value = mTransientJson.get(attribute);
                if(null == value)
                {
                    return null;
                }
                else
                {
                    return value.toString();
                }
            }
            catch(Exception e)
            {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            return null;
        }

    
        /**
         * Function returns if the payment due date passed in as input
         * is on a day before today's date
         */

        public Boolean getIsDateInPast(Object inputDate)
        {
            // A missing due date is never treated as past.
            if(inputDate == null)
            {
                return false;       
            }
            
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String df = null;
            if(userSettingsBean != null)
            {
                // If the setting is absent, get returns null and toString throws.
                df = userSettingsBean.get("DateFormat").toString();
            }            
            if(df == null || df.equals(""))
            {
                df = "MM/dd/yyyy";
            }
            
            // The input is parsed as ISO 8601 with offset, e.g. "2020-03-05T10:00:00+01:00"; the
            // user DateFormat read above is not used for parsing.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            Calendar today = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            try
            {
                // On a parse failure day keeps the current instant, so it counts as today and the
                // method returns false. A non-String input throws ClassCastException, which is not
                // caught.
                day.setTime(sdf.parse((String)inputDate));
            }
            catch(ParseException pe)
            {
                // Do Nothing
            }
            
            Boolean isDateInPast = false;
            // compareTo includes time of day, so a due time later today gives result < 0 and an
            // earlier time today gives result > 0; the same-day test catches both so today is
            // never "past".
            int result = today.getTime().compareTo(day.getTime());
            if(result < 0 || (today.get(Calendar.YEAR)==day.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR)==day.get(Calendar.DAY_OF_YEAR)))
            {
                isDateInPast = false;
            }
            else 
            {
                if(result > 0)
                {
                    isDateInPast = true;
                }
                else
                {
                    isDateInPast = false;
                }
            }
            return isDateInPast;
        }

    

    
    /*
    * A utility function to check whether the amount of the credit line is still
    * available after the amounts already used by other payment lines.
    * Returns "TRUE" or "FALSE".
    */
    public String validatePayTypeCreditLineAmountUsed(String creditLineId, String accountId,
                                                      String payLineId)
    {
        // Default is "TRUE"; it becomes "FALSE" only at the amount check, and every exception
        // leaves it "TRUE".
        String retVal = "TRUE";
        
        // No credit line selected means nothing to check.
        if(null == creditLineId)
        {
            return retVal;
        }
        
        // The credit line detail query binds its key from this EL value, so it must be set before
        // the fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
        
        fetchCreditLineDetail();
        
        CollectionOfPersistenceObjects creditLineCollection = 
            (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cDetail");
        
        PersistenceObject creditLinePO = null;
        // An empty detail collection leaves creditLinePO null; it is not used further.
        if(null != creditLineCollection && creditLineCollection.size() > 0)
        {
            creditLinePO = (PersistenceObject)creditLineCollection.get(0);
        }
        
        
        try
        {
             // Initialize variables
            boolean creditLineAlreadyUsed = false;
            String prevCreditLimitAmtUsedStr = null;
            BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
            BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
            Integer totalPrevNotesUsed = new Integer(0);
            
                // Get the type library
                TypeLibrary tlib = TypeLibrary.getInstance();
            
                // Querying the VO by query name and binding account Id
                ArrayList<String> queryNames = new ArrayList<String>();
                
                // In demo mode no query name is added, so the fetch below is not narrowed by
                // account.
                if(false == isDemoMode())
                {
                    queryNames.add("ByAccountId");     
                }
            
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
            
                CollectionOfPersistenceObjects currentPaymentLineCollection = 
                         tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, 
                         "default",null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
                PersistenceObject currentPaymentLine = null;
                // Check if we have payment lines
                if(null != currentPaymentLineCollection)
                {
                    for(int j = 0; j < currentPaymentLineCollection.size(); j++)
                    {
                        PersistenceObject curRow = (PersistenceObject)currentPaymentLineCollection.get(j);
                        String curPayType = (String)curRow.get("__ORACO__Type_c");
                        String curCreditLineId = null;
                        String curPayLineId = (String)curRow.get("Id");
                        // Capture, if it is a Credit line type payment and by other than current Payline
                        
                        /*
                        * Based on PayType == Credit, 
                        * and CreditLineID we check whether selected credit
                        * line has been used else where.
                        */
                        
                        /*
                        * Credit line is only Valid (Unused) when
                        * 1. There is NO payline with same Credit Line Id + 
                        * 2. Paylines amount is <= credit lines amount available
                          
                        * If there is already a payline from different object with same creditlineId 
                        * then there might be a case where   pay line2.amount + pay line1.amount
                        * is > customer amount available
                        */
                        
                        if(null != curPayType &&
                           "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)
                           && false == curPayLineId.equals(payLineId))
                        {
                            String curTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
                            JSONObject mTransientJson = new JSONObject();
                            // Lines with empty transient data carry no credit line Id and are
                            // ignored.
                            if(null != curTransientData && curTransientData.length() > 0)
                            {
                                // Since transientData is available, read it into a JSON object
                                mTransientJson = Utility.readJsonFromString(curTransientData);
                                // A missing key makes getString throw; the empty catch leaves
                                // curCreditLineId null so the line is skipped.
                                try
                                {
                                    curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
                                }
                                catch(Exception e)
                                {
                                    
                                }
                                
                                if(null != curCreditLineId && curCreditLineId.equals(creditLineId))
                                {
                                    creditLineAlreadyUsed = true;
                                    prevCreditLimitAmtUsedStr = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                                    
                                    if(null == prevCreditLimitAmtUsedStr)
                                    {
                                        prevCreditLimitAmtUsedStr = "0";
                                    }
                                    // A non-numeric amount throws here; the outer catch then
                                    // leaves retVal at "TRUE", so a malformed amount never blocks
                                    // the credit line.
                                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                                    totalPrevNotesUsed++;
                                }
                            }
                        }
                    }
                }
                
                // Second pass reads the in-memory page collection, which may hold unsaved edits;
                // it does not skip payLineId, so the current line's own amount is added here even
                // though the first pass excluded it. A line present in both sources is counted
                // twice.
                currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
                currentPaymentLine = null;
                // Check if we have payment lines - from current Map (IN case only one payment line is changed
                // (Eg: User selected credit type from rebate type and assigned some other credit line Id or Amt)
                if(null != currentPaymentLineCollection)
                {
                    for(int j = 0; j < currentPaymentLineCollection.size(); j++)
                    {
                        PersistenceObject curRow = (PersistenceObject)currentPaymentLineCollection.get(j);
                        String curPayType = (String)curRow.get("__ORACO__Type_c");
                        String curCreditLineId = null;
                        // Capture, if it is a Credit line type payment
                        if(null != curPayType &&
                           "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
                        {
                            String curTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
                            JSONObject mTransientJson = new JSONObject();
                            if(null != curTransientData && curTransientData.length() > 0)
                            {
                                // Since transientData is available, read it into a JSON object
                                mTransientJson = Utility.readJsonFromString(curTransientData);
                                try
                                {
                                    curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
                                }
                                catch(Exception e)
                                {
                                    
                                }
                                if(null != curCreditLineId && curCreditLineId.equals(creditLineId))
                                {
                                    creditLineAlreadyUsed = true;
                                    prevCreditLimitAmtUsedStr = (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                                    
                                    if(null == prevCreditLimitAmtUsedStr)
                                    {
                                        prevCreditLimitAmtUsedStr = "0";
                                    }
                                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                                    totalPrevNotesUsed++;
                                }
                            }
                        }
                    }
                }
                
                OfflineCache offCache = new OfflineCache();
                String creditAvailableAmtStr = null;
                String notesAvailableStr = null;
                Integer notesAvailable = new Integer(0);
                BigDecimal creditAvailableAmt = new BigDecimal(0);
                
                if(true == creditLineAlreadyUsed)
                {
                    // The available amount and note count come from cached preferences keyed by
                    // credit line Id plus a suffix; a missing entry counts as zero, which makes
                    // any reuse with a positive amount fail.
                    creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
                    if(null == creditAvailableAmtStr)
                    {
                        creditAvailableAmtStr = "0";
                    }
                    creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
                    
                    notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");
                    if(null == notesAvailableStr)
                    {
                        notesAvailableStr = "0";
                    }
                    // A non-numeric cached value throws NumberFormatException here, which the
                    // outer catch swallows and the method returns "TRUE".
                    notesAvailable = new Integer(notesAvailableStr);
                    
                    // If existing credit line is reused
                    creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
                    notesAvailable = notesAvailable - totalPrevNotesUsed;
                }
                
                String errorMsg = null;
                // Verify whether the credit line amount available is exceeded
                if(creditAvailableAmt.compareTo(BigDecimal.ZERO) < 0)
                {
                    // The result is "FALSE" only when the reused amount overshoots; the
                    // notesAvailable count is computed but never decides the result, and when the
                    // line is not reused elsewhere the available amount stays at zero so the check
                    // passes.
                    retVal = "FALSE";
                }
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
       return retVal;
    }


  public void setPaymentLinePayTypeCreditLine(String payLineId,
                                              String accountId) {
    String LOG_METHOD = "setPaymentLinePayTypeCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "setPaymentLinePayTypeCreditLine()");
    PersistenceObject creditLinePO = null;


    creditLinePO =
        (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}",
                                  null);

    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                  "yes");


    // The selection in application scope is consumed above before this check, so a second call
    // without a new selection returns here.
    if (null == creditLinePO)
      return;

    String creditLineId = (String)creditLinePO.get("Id");

    String NumOfNotesAllowedStr =
      (String)creditLinePO.get("__ORACO__NoOfNotesAllowed_c");
    if (null == NumOfNotesAllowedStr || "".equals(NumOfNotesAllowedStr)) {
      NumOfNotesAllowedStr = "0";
    }
    // Empty or missing counts become zero. Any other text that is not a number throws
    // NumberFormatException here, before the try block, so it is not caught in this method.
    Integer numOfNotesAllowed = new Integer(NumOfNotesAllowedStr);

    String NotesInUseStr =
      (String)creditLinePO.get("__ORACO__NotesInUse_c");
    if (null == NotesInUseStr || "".equals(NotesInUseStr)) {
      NotesInUseStr = "0";
    }
    Integer notesInUse = new Integer(NotesInUseStr);

    String creditNoteValidationMsg = null;

    creditNoteValidationMsg =
        validateCreditNotes(creditLineId, numOfNotesAllowed, notesInUse);

    // A non-null message from validateCreditNotes stops the assignment and is shown as a native
    // alert.
    if (null != creditNoteValidationMsg) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object[] {
                                                                "\n" +
                                                                creditNoteValidationMsg,
                                                                null,
                                                                resourceBundle.getString("Header.Warning1"),
                                                                resourceBundle.getString("Action.OK3") });
      return;
    }


    // Running credit for this credit line is rebuilt from the other payment lines that already
    // point at it: the stored server query result first, then the in-memory page collection. A
    // line present in both is counted twice.
    try {
      boolean creditLineAlreadyUsed = false;
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);

      // Check whether the selected credit line is already used by another payment line
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode no named query is added, so the fetch is not limited to the account set in
      // page flow scope.
      if (!isDemoMode()) {
        queryNames.add("ByAccountId");
      }

      // The ByAccountId query reads the account from this page flow value, so it must be set
      // before the fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                    accountId);

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster",
                                                                   queryNames,
                                                                   0, 499,
                                                                   "default",
                                                                   null,
                                                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      // Only credit-line payment lines whose transient JSON names this credit line count. The line
      // being edited (payLineId) is skipped here, but the in-memory loop below does not skip it.
      for (int j = 0; j < currentPaymentLineCollection.size(); j++) {

        PersistenceObject curRow =
          (PersistenceObject)currentPaymentLineCollection.get(j);
        String curPayType =
          (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;
        String curPayLineId = (String)curRow.get("Id");
        if (null == curPayType ||
            !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
          continue;

        if (curPayLineId.equals(payLineId))
          continue;
        String curTransientData =
          (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        // A line with no transient data carries no credit line id and is ignored, not treated as a
        // match.
        if (null == curTransientData || !(curTransientData.length() > 0)) {
          continue;
        }
        mTransientJson =
            Utility.readJsonFromString(curTransientData);
        // getString throws when the key is absent; the exception is swallowed so that such a line
        // counts as no match.
        try {
          curCreditLineId =
              mTransientJson.getString("Trans_PayTypeCreditLineId");
        } catch (Exception e) {
        }

        if (null != curCreditLineId &&
            curCreditLineId.equals(creditLineId)) {
          creditLineAlreadyUsed = true;


          prevCreditLimitAmtUsedStr =
              (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
          // A missing amount adds zero, but an empty string reaches new BigDecimal and throws,
          // which aborts the whole method through the outer catch.
          if (null == prevCreditLimitAmtUsedStr)
            prevCreditLimitAmtUsedStr = "0";

          prevCreditLimitAmtUsed =
              new BigDecimal(prevCreditLimitAmtUsedStr);
          totalPrevCreditAmtUsed =
              totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
          totalPrevNotesUsed++;
        }

        // Reset so that the id from one row cannot leak into the next row's comparison.
        curCreditLineId = null;
      }


      // Second pass over the collection bound to the page, which holds unsaved lines the fetch
      // above cannot see. The loop after the availability check writes into this collection, not
      // into the fetched one.
      currentPaymentLineCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      for (int j = 0; j < currentPaymentLineCollection.size(); j++) {

        PersistenceObject curRow =
          (PersistenceObject)currentPaymentLineCollection.get(j);
        String curPayType =
          (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;

        if (null == curPayType ||
            !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType))
          continue;

        String curTransientData =
          (String)((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null == curTransientData || !(curTransientData.length() > 0)) {
          continue;
        }
        mTransientJson =
            Utility.readJsonFromString(curTransientData);
        try {
          curCreditLineId =
              mTransientJson.getString("Trans_PayTypeCreditLineId");
        } catch (Exception e) {
        }

        if (null != curCreditLineId &&
            curCreditLineId.equals(creditLineId)) {
          creditLineAlreadyUsed = true;


          prevCreditLimitAmtUsedStr =
              (String)((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
          if (null == prevCreditLimitAmtUsedStr)
            prevCreditLimitAmtUsedStr = "0";

          prevCreditLimitAmtUsed =
              new BigDecimal(prevCreditLimitAmtUsedStr);
          totalPrevCreditAmtUsed =
              totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
          totalPrevNotesUsed++;
        }
        curCreditLineId = null;
      }


      OfflineCache offCache = new OfflineCache();
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // Check if this is the first PayLine that got this credit line or is it an additional PayLine
      if (creditLineAlreadyUsed) {
        String creditAvailableAmtStr =
          offCache.getPreference(creditLineId + "_AmtAvail");
        // A missing cache entry gives zero availability, so the check below rejects the selection.
        if (null == creditAvailableAmtStr)
          creditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);

        String notesAvailableStr =
          offCache.getPreference(creditLineId + "_NotesAvail");
        if (null == notesAvailableStr)
          notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);

        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable -=
            totalPrevNotesUsed.intValue();
      } else {
        String origCreditAvailableAmtStr =
          (String)creditLinePO.get("__ORACO__AvailableCredit_c");
        if (null == origCreditAvailableAmtStr)
          origCreditAvailableAmtStr = "0";

        creditAvailableAmt = new BigDecimal(origCreditAvailableAmtStr);
        // Notes left are notes allowed minus notes in use. Example: 5 allowed and 2 in use leaves
        // 3.
        notesAvailable =
            numOfNotesAllowed.intValue() - notesInUse.intValue();

        offCache.addPreference(creditLineId + "_AmtAvail",
                               creditAvailableAmt.toString());
        offCache.addPreference(creditLineId + "_NotesAvail",
                               notesAvailable.toString());
      }


      String errorMsg = null;

      // Only exactly zero is rejected. Negative notes, for example from the double counting above,
      // pass this check.
      if (notesAvailable == 0) {
        errorMsg =
            resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      }
      // This check runs after the notes check, so when both fail the user sees only the credit
      // amount message.
      if (creditAvailableAmt.compareTo(BigDecimal.ZERO) <= 0) {
        errorMsg =
            resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
      }


      if (null != errorMsg) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] {
                                                                  "\n" +
                                                                  errorMsg,
                                                                  null,
                                                                  resourceBundle.getString("Header.Warning1"),
                                                                  resourceBundle.getString("Action.OK3") });
        return;
      }

      // Only the first line whose Id equals payLineId is updated; the break stops the loop after
      // it.
      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine =
            (PersistenceObject)currentPaymentLineCollection.get(i);
        if (null != currentPaymentLine &&
            null != currentPaymentLine.get("Id") &&
            payLineId.equals((String)currentPaymentLine.get("Id"))) {
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__ORACO__CreditLineNumber_c",
                                                                       creditLinePO.get("RecordName"));


          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable",
                                                                          creditAvailableAmt);

          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable",
                                                                          notesAvailable);

          // The earlier credit line id is read only for lines that already exist. For new lines it
          // stays null, so no previous id is recorded.
          Boolean isNewObject =
            ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
          String prevCreditLineId = null;
          String mTransientData =
            (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
          JSONObject mTransientJson = new JSONObject();

          if (null != mTransientData &&
              mTransientData.length() > 0) {
            mTransientJson =
                Utility.readJsonFromString(mTransientData);

            // Old copies of these keys are removed before they are written again below, so the
            // JSON never keeps stale values.
            mTransientJson.remove("Trans_CreditAvailable");
            mTransientJson.remove("Trans_CreditNoteAvailable");

            if (!isNewObject) {
              try {
                prevCreditLineId =
                    mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                // A missing key means no previous selection.
                prevCreditLineId = null;
              }
            }

            mTransientJson.remove("Trans_PayTypeCreditLineId");
          }

          // Credit line now selected on this payment line
          mTransientJson.put("Trans_PayTypeCreditLineId", creditLineId);

          // Original credit available on the credit line
          mTransientJson.put("Trans_CreditAvailable",
                                                    creditLinePO.get("__ORACO__AvailableCredit_c"));

          // Original credit notes available on the credit line
          mTransientJson.put("Trans_CreditNoteAvailable",
                                                    (numOfNotesAllowed -
                                                     notesInUse));

          // Remember the previously selected credit line when the selection changed
          if (null != prevCreditLineId &&
              !prevCreditLineId.equals(creditLineId)) {
            mTransientJson.put("Trans_PrevPayTypeCreditLineId",
                                                      prevCreditLineId);
          }

          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CurPayTypeCreditLineId",
                                                                          creditLineId); 

          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData",
                                                                       mTransientJson.toString());
          break;
        }
      }

      // The changed collection is stored back so that the bound page reflects the new credit line
      // fields.
      super.put("__ORACO__PaymentLineDSD_cMaster",
                                     currentPaymentLineCollection);

    } catch (Exception e) {
      // Every failure, including a bad number format, is only logged; the user gets no alert.
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "setPaymentLinePayTypeCreditLine()", e);
    }
  }



  /**
     * @methodName calculatePaymentLineTotal
     * @description iterates over All Payment Lines and calculates the total of all the Payment Line Amount Values
     *
     */
  public void calculatePaymentLineTotal() {
    String LOG_METHOD = "calculatePaymentLineTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "calculatePaymentLineTotal()");
    try {

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      PersistenceObject currentPaymentLine = null;
      if (null == currentPaymentLineCollection)
        return;

      BigDecimal paymentTotal = new BigDecimal(0);

      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine =
            (PersistenceObject)currentPaymentLineCollection.get(i);
        String curPayLineAmtStr =
          (String)currentPaymentLine.get("__ORACO__Amount_c");

        if (null == curPayLineAmtStr || "".equals(curPayLineAmtStr)) {
          curPayLineAmtStr = "0";
        }
        BigDecimal curPayLineAmount = new BigDecimal(curPayLineAmtStr);

        paymentTotal = paymentTotal.add(curPayLineAmount);
      }

      // The sum is written to the page binding, not to any payment line.
      AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Amount_c.inputValue}",
                                    paymentTotal);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "calculatePaymentLineTotal()",
                                      e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, "calculatePaymentLineTotal()");

  }


  /**
   * Applies an amount to both a credit note and its credit line and commits both. A positive
   * amount reduces the note balance, raises the available credit, and lowers the amount used and
   * the amount due. A negative amount does the reverse.
   */
  private void decrementWithCreditLineCreditNote(String creditLineId,
                                                 String creditNoteId,
                                                 BigDecimal amount,
                                                 Boolean updateNotesInUse) {
    String LOG_METHOD = "paymentLineWithCreditLineCreditNote()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "paymentLineWithCreditLineCreditNote()");
    try {
      // The search queries read these page flow values, so each one must be set before its fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}",
                                    creditLineId);
      ArrayList<String> queryNames1 =
        new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      String start = "0";
      String end = "499";
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster",
                                         queryNames1, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects creditLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditNoteId}",
                                    creditNoteId);
      ArrayList<String> queryNames2 =
        new ArrayList<String>(Arrays.asList("searchByCreditNoteId"));
      this.fetchObjects("__ORACO__CreditNoteDSD_cMaster",
                                         queryNames2, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditNoteCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cMaster");

      // Only null collections are guarded. An empty collection makes get(0) throw, and the outer
      // catch only logs it.
      if (null == creditLineCollection || null == creditNoteCollection) {
        return;
      }
      PersistenceObject creditLine =
        (PersistenceObject)creditLineCollection.get(0);
      PersistenceObject creditNote =
        (PersistenceObject)creditNoteCollection.get(0);

      String creditNoteBalance = null;
      BigDecimal finalBalance = null;
      BigDecimal finalAvailableCredit = null, finalAmountUsed = null,
                 finalAmountDue = null;

      String notesInUse = null;
      int finalNotesInUse = 0;
      String availableCreditAmount = null, amountUsed = null, amountDue =
        null;
      creditNoteBalance =
          (String)creditNote.get("__ORACO__Balance_c");
      // A null or blank balance throws here, and nothing is changed.
      BigDecimal creditNoteBal = new BigDecimal(creditNoteBalance);
      finalBalance =
          creditNoteBal.subtract(amount);
      // When the balance reaches exactly zero, one fewer note is in use. Only a result of exactly
      // zero counts; going below zero does not decrement.
      if (finalBalance.compareTo(BigDecimal.ZERO) == 0 &&
          updateNotesInUse.equals(Boolean.TRUE)) {
        // we have used the last of the amount in the credit note
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse--;
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);

      }
      // A note that was at zero and gets a balance back through a negative amount counts as in use
      // again. Example: balance 0, amount -50, final 50, notes in use up by one.
      if (creditNoteBal.compareTo(BigDecimal.ZERO) == 0 &&
          finalBalance.compareTo(BigDecimal.ZERO) > 0 &&
          amount.compareTo(BigDecimal.ZERO) < 0) {
        // a fully used credit note gets a balance again
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse++;
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);
      }
      availableCreditAmount =
          (String)creditLine.get("__ORACO__AvailableCredit_c");
      if (null == availableCreditAmount ||
          "".equals(availableCreditAmount)) {
        availableCreditAmount = "0";
      }
      BigDecimal availableCrdAmt =
        new BigDecimal(availableCreditAmount);
      finalAvailableCredit = (BigDecimal)availableCrdAmt.add(amount);
      amountUsed =
          (String)creditLine.get("__ORACO__AmountUsed_c");
      // Amount used and amount due have no blank default, unlike available credit, so a blank
      // value throws.
      BigDecimal amtUsd = new BigDecimal(amountUsed);
      finalAmountUsed = (BigDecimal)amtUsd.subtract(amount);
      amountDue =
          (String)creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = (BigDecimal)amtDue.subtract(amount);


      creditNote.put("__ORACO__Balance_c",
                                        finalBalance);
      creditLine.put("__ORACO__AvailableCredit_c",
                                        finalAvailableCredit);
      creditLine.put("__ORACO__AmountUsed_c",
                                        finalAmountUsed);
      creditLine.put("__ORACO__AmountDue_c",
                                        finalAmountDue);


      // The note is committed before the line. If the line commit throws, the note change is
      // already committed.
      super.commitType("__ORACO__CreditNoteDSD_cMaster");
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "paymentLineWithCreditLineCreditNote()",
                                      e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     "paymentLineWithCreditLineCreditNote()");
  }


  /**
   * Draws an amount from a credit line: available credit goes down and amount due goes up.
   * Example: 1000 available and 200 due, with amount 150, gives 850 and 350. A negative amount
   * reverses this.
   */
  private void incrementWithCreditLine(String creditLineId,
                                       BigDecimal amount,
                                       Boolean updateNotesInUse) {
    String LOG_METHOD = "paymentLineWithCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      "paymentLineWithCreditLine()");
    try {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}",
                                    creditLineId);
      ArrayList<String> queryNames1 =
        new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      String start = "0";
      String end = "499";
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster",
                                         queryNames1, Integer.parseInt(start),
                                         Integer.parseInt(end), "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects creditLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");


      // Only a null collection is guarded. An empty result throws at get(0), and the outer catch
      // logs it.
      if (null == creditLineCollection) {
        return;
      }
      PersistenceObject creditLine =
        (PersistenceObject)creditLineCollection.get(0);

      String availableCreditAmount = null;
      String notesInUse = null;
      String amountDue = null;
      int finalNotesInUse = 0;
      BigDecimal finalBalance = null, finalAmountDue = null;

      String amountStr = amount.toString();
      availableCreditAmount =
          (String)creditLine.get("__ORACO__AvailableCredit_c");

      // Available credit is not defaulted here, so a null or blank value throws.
      BigDecimal availableCrdAmt =
        new BigDecimal(availableCreditAmount);
      finalBalance = availableCrdAmt.subtract(amount);
      if (updateNotesInUse.equals(Boolean.TRUE)) {
        notesInUse =
            (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        // The sign is read from the text form of the amount. A negative amount releases one note
        // and any other amount, zero included, takes one.
        if (amountStr.startsWith("-")) {

          finalNotesInUse--;
        } else {
          finalNotesInUse++;
        }
        creditLine.put("__ORACO__NotesInUse_c",
                                          finalNotesInUse);
      }
      amountDue =
          (String)creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.add(amount);

      creditLine.put("__ORACO__AvailableCredit_c",
                                        finalBalance);

      creditLine.put("__ORACO__AmountDue_c",
                                        finalAmountDue);


      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      "paymentLineWithCreditLine()", e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     "paymentLineWithCreditLine()");
  }


  /**
   * Recomputes each cart line's discounted and total price and the cart sum, then publishes the
   * sum to pageFlowScope.cartTotal and the line count to applicationScope.ShoppingCartCount. Any
   * exception is logged and swallowed, so on failure neither value is updated.
   */
  public void calculateCartTotal() {
    String LOG_METHOD = "calculateCartTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
      PersistenceObject currentCart = null;
	 
	  if (null == currentCartCollection) {
          return;
      }
      double cartTotal = 0.0;
      
      for (int i = 0; i < currentCartCollection.size(); i++) {
        currentCart =  (PersistenceObject)currentCartCollection.get(i); 
        String discount = (String)currentCart.get("__ORACO__Discount_c");
        String quantity = (String)currentCart.get("__ORACO__Quantity_c");
        // A line whose quantity or discount fails validation gets a zero total, is written back as
        // "0.00" and adds nothing to cartTotal. An invalid discount also zeroes the discounted
        // price.
        if ( !__ORACO__ShoppingCart_cBean.checkValidQuantity(quantity) ) {
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", 0d));
        }
        if ( !__ORACO__ShoppingCart_cBean.checkValidDiscount(discount) ) {
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c", String.format("%.2f", 0d));
            ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", 0d));
        }
        // Only lines with both a valid discount and a valid quantity are priced. Example: unit
        // price 20, discount 15 and quantity 3 give a discounted price of 20 * (100 - 15) / 100 =
        // 17.00 and a total of 51.00.
        if ( __ORACO__ShoppingCart_cBean.checkValidDiscount(discount)
              && __ORACO__ShoppingCart_cBean.checkValidQuantity(quantity) ) {
            String unitPrice = (String)currentCart.get("__ORACO__UnitPrice1_c");
            // The unit price is parsed as a double with no null check, so a missing or non-numeric
            // unit price throws, and the rest of the cart is skipped.
            double discountedPrice = Double.valueOf(unitPrice)*((100-Double.valueOf(discount))/100);
            // Quantity is parsed with Integer.valueOf, so a quantity such as "2.5" throws here if
            // the validator accepts it.
            double totalPrice = Integer.valueOf(quantity)*discountedPrice;
            cartTotal+= totalPrice;
            String cartDiscPrice = (String)currentCart.get("__ORACO__DiscountedPrice_c");
            // A null or empty stored price is treated as "0", so the comparison below forces a
            // write.
            if ( null == cartDiscPrice || "".equals(cartDiscPrice) ) {
                cartDiscPrice = "0";
            }            
            // The stored price is written only when it differs from the computed double. A stored
            // "17.00" compared with a computed 16.999... still differs, so the line is rewritten
            // with the rounded value.
            if ( discountedPrice != Double.valueOf(cartDiscPrice) ) {
                ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c", String.format("%.2f", discountedPrice));
            }
            String cartTotalPrice = (String)currentCart.get("__ORACO__TotalPrice_c");
            if ( null == cartTotalPrice || "".equals(cartTotalPrice) ) {
                cartTotalPrice = "0";
            }                 
            if ( totalPrice != Double.valueOf(cartTotalPrice) ) {
                ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c", String.format("%.2f", totalPrice));
            }
        }
      }
	 
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}", String.format("%.2f", cartTotal));
      // The count is the number of lines, including invalid ones, not the summed quantity.
      AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",currentCartCollection.size());

	  CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, "Cart total: " + String.format("%.2f", cartTotal)); 
    
    } catch (Exception e) {
		CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
	}
	
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }


  public String fetchCartObjects() {    
    return null;
  }


  /**
   * Loads assortment-line LOVs for the current account's price book. Nothing is loaded when
   * fetchAccountDetail returns null.
   */
  public void fetchProdAssortmentLineLovs() {
    String LOG_METHOD = "fetchProdAssortmentLineLovs()";    
	CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);  
  
    PersistenceObject account = fetchAccountDetail();
    
    if (null != account) {
      String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
      PersistenceObject priceBook = getPricebookById(priceBookId);
      fetchProdAssortmentLineLovs(account, priceBook);
    }
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  @Override
  protected void fetchProdAssortmentLineLovs(PersistenceObject account, PersistenceObject priceBook) {
    super.fetchProdAssortmentLineLovs(account, priceBook);
  }


  /**
  * get Current account detail based on partyId
  */
  public void fetchProdAssortmentObjects() {    
    String LOG_METHOD = "fetchProdAssortmentObjects()";
	CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {              
      PersistenceObject curAccount = null;
      PersistenceObject curProdAssortment = null;
      
      String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      //get Product Assortment Id based on account
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode the query list stays empty, so fetchObjects runs with no named query.
      if (!isDemoMode())
        queryNames.add("default");
            
      String shapeTypeName = "OrganizationDetail";      
      // partyId must be set before the OrganizationDetail fetch that reads it. Only the first
      // record of the result is used.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId); 
      fetchObjects(shapeTypeName, queryNames, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects accountCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
      if (CommonUtilBean.isEmpty(accountCollection))
        return;
      
      curAccount = (PersistenceObject)accountCollection.get(0);
      String curAccountName = (String)curAccount.get("OrganizationName");
      String prodAssortmentId = (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
      
      // An account without a product assortment id stops here, so no assortment lines are fetched
      // or filtered.
      if (null == prodAssortmentId || prodAssortmentId.isEmpty())
        return; 
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);     
      ArrayList<String> queryNames1 = new ArrayList<String>();
      if (!isDemoMode())
        queryNames1.add("default");
            
      String shapeTypeName1 = "__ORACO__ProductAssortment_cDetail";      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId); 
      fetchObjects(shapeTypeName1, queryNames1, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      CollectionOfPersistenceObjects prodAssortmentCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName1);
      if ( null == prodAssortmentCollection || prodAssortmentCollection.isEmpty() )
          return;
      
      curProdAssortment =  (PersistenceObject)prodAssortmentCollection.get(0);  
      String curProdAssortmentId = null;
      curProdAssortmentId = (String)curProdAssortment.get("Id");
      //get all Product Assortment Objects of Product Assortment
      ArrayList<String> queryNames2 = new ArrayList<String>();
      if (!isDemoMode())
        queryNames2.add("default");
      // The assortment's own Id, not the account's assortment id, scopes the line fetch that
      // follows.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", curProdAssortmentId);

      fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNames2, 0, 499, 
                   "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cMaster");
      
      /**
       * set productPriority
       */
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPriority}", "Priority_Products");
      
      // productPriority is set just before filtering, so filterAssortmentLines sees
      // "Priority_Products".
      filterAssortmentLines();
  
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }       
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  //get Product Assortment detail
  public void fetchProdAssortmentLineDetail() {
    String LOG_METHOD = "fetchProdAssortmentLineDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    ArrayList<String> queryNames1 = new ArrayList<String>();
    queryNames1.add("default");
    String shapeTypeName1 = "__ORACO__ProdAssortmentLine_cDetail";                
    fetchObjects(shapeTypeName1, queryNames1, 0, 499, 
                 "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
    
    if ( null == prodAssortmentLineCollection || prodAssortmentLineCollection.isEmpty()  )
        return;
    
    PersistenceObject currentProdAssortmentLine = (PersistenceObject)prodAssortmentLineCollection.get(0);
    
	CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

      
  @Override
  public void fetchProductLovs() {
    super.fetchProductLovs();
  }


  @Override  
  public void fetchMerchMaterialLovs() {  
    super.fetchMerchMaterialLovs();  
  }


  @Override
  public void populateShoppingCartTmplItemsForPicker() {
    super.populateShoppingCartTmplItemsForPicker();
  }


  private void fetchPriorityProductGroups() {
    PersistenceObject account = fetchAccountDetail();
    
    fetchPriorityProductGroups(account);      
    providerChangeSupport.fireProviderRefresh("__ORACO__ProductGroup_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();
  }


  @Override
  protected void fetchPriorityProductGroups(PersistenceObject account) {
    super.fetchPriorityProductGroups(account);
  }


  @Override
  public void refreshProductGroups() {
    super.refreshProductGroups();
  }


  @Override
  protected void updateItemCountForProductGroup(PersistenceObject pg, HashMap<String, String> existingItemsList, List listOfMultipleIds) {
    super.updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
  }


  /**
   * Routes the search by selected tab. Any tab other than Priorities or Template reloads the
   * assortment-line LOVs, then filters them by product name and SKU.
   */
  public void searchProductLovs() {
    Object selectedTab = AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");

    if ("Priorities".equals(selectedTab))
      searchPriorityProductGroupLovs();
    else if ("Template".equals(selectedTab)) searchShopCartTmplHeadrLov();
    else {
      fetchProdAssortmentLineLovs();
      String[] fieldList = {
        "__ORACO__ProductName_c", "__ORACO__SKU_c"
      };
      simpleSearchUsingFieldList(fieldList, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
    }
  }


  /**
   * Builds productsSelectManyListOfValues from the selected product group's products. When a route
   * category is set, products with no matching assortment line for that category are skipped. The
   * collection is replaced and committed even when it ends up empty, but only if an account
   * exists.
   */
  public void fetchProductGroupProductLovs() {
    String LOG_METHOD = "fetchProductGroupProducts()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      PersistenceObject account = fetchAccountDetail();
      String prodAssortmentId = null != account ? (String)account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c") : null;
      String routeCategory = AppUtilBean.getCurrentRouteCategory();
      
      if (null != account) {        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ProductGroupPdt_cMaster", queryNames, 0, 499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroupPdt_cMaster");
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

        if (null != collection && !collection.isEmpty()) {
          String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
          PersistenceObject priceBook = getPricebookById(priceBookId);  
          HashMap<String, String> listOfIdsandQuant = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
          for (PersistenceObject po : collection) {
            String productId = (String)po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");
            if (routeCategory != null) {
                if (!matchingAsstLineForCateogry(productId , prodAssortmentId, routeCategory))
                    continue;;    
            }
                        
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            ArrayList<String> queryNames1 = new ArrayList<String>();
            queryNames1.add("default");
            // The productsDetail fetch is keyed by pageFlowScope.InventoryItemId, so it runs once
            // per product, and the result is matched on InventoryItemId in case other rows are
            // returned.
            fetchObjects("productsDetail", queryNames1, 0, 1499, 
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects details = (CollectionOfPersistenceObjects)super.get("productsDetail");
                
            PersistenceObject product = null;
            if (null != details && !details.isEmpty()) {
                for (int i =0; i < details.size(); i++) {
                  PersistenceObject detailRecord = (PersistenceObject)  details.get(i);
                  if (productId.equals( detailRecord.get("InventoryItemId")) ) {
                    product = (PersistenceObject)  details.get(i);
                      break;
                  }
                }
            }
            
            // When no detail row matches, a placeholder product is built from the group row's
            // display name, so the product still appears, with a null SKU.
            if (null == product) {
              JSONObject empty = Utility.readJsonFromString("{}");
              product = new PersistenceObject(tlib.getTypeDefinition("productsDetail"), empty, Boolean.TRUE);
              product.putXXX("InventoryItemId", productId);
              product.putXXX("Name", po.get("__ORACO__ProductDisplayBI_c"));
            }      
            if (null != product) {
              Object productName = product.get("Name");
              Object sku = product.get("ItemNumber");
              // Quantity comes from the shared applicationScope id-to-quantity map when the
              // product is already listed there, and otherwise defaults to "1".
              if (null != listOfIdsandQuant && listOfIdsandQuant.containsKey(productId))
                  product.putXXX("Quantity", listOfIdsandQuant.get(productId));
              else
                  product.putXXX("Quantity", "1");
              
              setVanInventoryInPicker(product, productId);
              
              product.putXXX("__ORACO__SKU_Id_c", productId);
              product.putXXX("__ORACO__SKU_c", sku);
              product.putXXX("__ORACO__ProductName_c", productName);
              product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
              product.putXXX("Priority", true);
              
              BigDecimal listPrice = null;
              String listPriceStr = getListPriceFromPricebook(priceBook, productId);  
              if (null != listPriceStr && !listPriceStr.isEmpty())
                  listPrice = new BigDecimal(listPriceStr);
              // A missing or empty price-book entry gives a list price of 0. A non-numeric string
              // makes the BigDecimal constructor throw, which aborts the whole list.
              if (null == listPrice)
                  listPrice = new BigDecimal(0);
              product.putXXX("ListPrice", listPrice);
              
              // **UOM  Start********************************************
              if ("Y".equalsIgnoreCase(getUserProfileValue("__ORACO__USE_ORDER_UOM"))) {            // for specific user profile only
                  // Per-UOM pricing is added only when the __ORACO__USE_ORDER_UOM profile value is
                  // "Y", in any case.
                  Map<String, String> prodUOMValueMap = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
                  BigDecimal listPricePerUOM = new BigDecimal(0);
                  listPricePerUOM = super.setLPriceBasedOnUOMProduct( product, prodAssortmentId, prodUOMValueMap, listPrice);
                  product.putXXX("ListPricePerUOM", listPricePerUOM);    
              }
              // **UOM   End********************************************
              
              products.add(product);
            }                        
          }
        }
        super.put("productsSelectManyListOfValues", products);
        super.commitType("productsSelectManyListOfValues");
      }
    } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);         
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  /**
   * Single-product variant of the group picker. It replaces productsSelectManyListOfValues with at
   * most one product, sets the SKU field to the product name, and skips quantity, inventory and
   * UOM handling. If no detail row matches, the list is committed empty.
   */
  public void fetchProductGroupSingleProductLovs(String productId) {
    String LOG_METHOD = "fetchProductGroupSingleProductLovs()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      PersistenceObject account = fetchAccountDetail();
                
      if (null != account) {        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        
        String priceBookId = ((String)account.get("OrganizationDEO___ORACO__PriceBook_Id_c"));
        PersistenceObject priceBook = getPricebookById(priceBookId);
             
        TypeLibrary tlib = TypeLibrary.getInstance();
        CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");
        fetchObjects("productsDetail", queryNames1, 0, 1499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects details = (CollectionOfPersistenceObjects)super.get("productsDetail");
        
        PersistenceObject product = null;
        if (null != details && !details.isEmpty()) {
          for (int i =0; i < details.size(); i++) {
              PersistenceObject detailRecord = (PersistenceObject)  details.get(i);
            if (productId.equals( detailRecord.get("InventoryItemId")) ) {
              product = (PersistenceObject)  details.get(i);
                break;
            }
          }
        }
           
        if (null != product) {
          Object productName = product.get("Name");
          product.putXXX("__ORACO__SKU_Id_c", productId);
          product.putXXX("__ORACO__SKU_c", productName);
          product.putXXX("__ORACO__ProductName_c", productName);
          product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
          product.putXXX("Priority", true);
          BigDecimal listPrice = null;
          String listPriceStr = getListPriceFromPricebook(priceBook, productId);  
          if (null != listPriceStr && !listPriceStr.isEmpty())
              listPrice = new BigDecimal(listPriceStr);
          if (null == listPrice)
              listPrice = new BigDecimal(0);
          product.putXXX("ListPrice", listPrice);
          products.add(product);
        }
        super.put("productsSelectManyListOfValues", products);
        super.commitType("productsSelectManyListOfValues");
      }
    } catch (Exception e) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);         
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /**
   * select all items in a product group Category.
   *   
   */ 
  public void selectAllItemsForProductGroup(String itemKey) {
    syncAllItemsForProductGroup(itemKey, true);
  }


  /**
   * unselect all items in a product group Category.
   * 
   */ 
  public void unselectAllItemsForProductGroup(String itemKey) {
    syncAllItemsForProductGroup(itemKey, false);
  }

  
  /**
   * sync all items in a product group Category.
   * 
   * @param  itemKey key of product group to sync
   * @param  selectFlag true = select all, false = unselect all.
   */ 
  private void syncAllItemsForProductGroup(String itemKey, boolean selectFlag) {
    String LOG_METHOD = "syncAllItemsForProductGroup()";
            
    try {
      // applicationScope items list
      HashMap<String, String> existingItemsList = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");   
            
      // Get the list of selected items
      List<String> multipleIdsList = ListOfMultipleValues.getListOfMultipleIds();
            
      // productGroupId must be set before fetchProductGroupProductLovs, which fetches by it.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}", itemKey);
      fetchProductGroupProductLovs();
            
      CollectionOfPersistenceObjects products = (CollectionOfPersistenceObjects)super.get("productsSelectManyListOfValues");
            
      if (null != products && !products.isEmpty()) {
        for (PersistenceObject po : products) {
          String productId = (String)po.get("InventoryItemId");
            
          // When existingItemsList is null, no skip checks are made and every product is passed to
          // addToList.
          if (null != existingItemsList) {
            // if applicationScope items list contains the current item skip to next item
            if (null != existingItemsList.get(productId)) {
              continue;
            }
            // if it is select operation and item is already selected or it is unselect operation and item is already unselected, skip the item.
            if (selectFlag == (null != multipleIdsList && multipleIdsList.contains(productId)))
              continue; 
          }            
            
          // addToList reads selectedId and isShoppingCart from EL scope, so both must be set
          // before each invoke.
          AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", productId);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);                
          MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                                           null, new Class[] { Object.class });
          ELContext context = AdfmfJavaUtilities.getELContext();
          method.invoke(context, new Object[] { po });
        }        
        refreshProductGroups(); // Refresh all product group items and their counts.
      }
    } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);        
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

    
    /**
     * Adds the row whose __ORACO__BarCode_c equals the scanned code to the multiple-selection
     * list. The code is trimmed first; a null or blank code does nothing. Only the first matching
     * row is used. A row already in applicationScope.listOfMultipleRows is left alone and no alert
     * is shown. When no row matches, a "Product not found" alert is raised.
     */
    public void selectItemsForPickerByBarcodeIdForProdAssortmentLine( String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForProdAssortmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            Object[] keys = model.getKeys();  
            if (searchedBarcodeId != null){
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            // Past this point searchedBarcodeId is trimmed and non-empty, so a code made only of
            // spaces never reaches the lookup or the alert.
            if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()){
                for( int i = 0; i < keys.length; i++){
                    String keyStr = (String)keys[i];
                    
                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__BarCode_c}");
                    if (barcodeIDValue != null ){
                        if (searchedBarcodeId.equals(barcodeIDValue)){
                            Object curRow = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+")}");
                            List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
                            
                            // The duplicate test relies on the row object from providerMap being
                            // equal to the one stored earlier. It keeps a second scan of the same
                            // code from adding the row twice.
                            if(currentSelectionList.contains(curRow)) {
                                return;
                            }
                                            
                            // Here the selected id comes from __ORACO__SKU_Id_c. The shipment-line
                            // variant reads __ORACO__Product_Id_c instead.
                            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__SKU_Id_c}"));
                            // Barcode picks mark the selection as not a shopping-cart pick, while
                            // the manual pickers below set this to true.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, new Class[]{Object.class});
                            method.invoke(AdfmfJavaUtilities.getELContext(), new Object[] {curRow});
                    
                            return;
                            
                        }
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                    AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                    new Object[] { errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3") });
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Runs on every exit, including the early returns and the exception path, so the
            // barcode field is always cleared for the next scan.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    
    //for shipment Line barcode ID selection for shipping order create content
    public void selectItemsForPickerByBarcodeIdForShipmentLine( String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForShipmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            Object[] keys = model.getKeys();  
            if (searchedBarcodeId != null){
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            if (searchedBarcodeId != null && !searchedBarcodeId.isEmpty()){
                for( int i = 0; i < keys.length; i++){
                    String keyStr = (String)keys[i];
                    
                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__BarCode_c}");
                    if (barcodeIDValue != null ){
                        if (searchedBarcodeId.equals(barcodeIDValue)){
                            Object curRow = AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+")}");
                            List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
                            
                            if(currentSelectionList.contains(curRow)) {
                                return;
                            }
                                            
                            AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel.providerMap.get("+keyStr+").__ORACO__Product_Id_c}"));
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, new Class[]{Object.class});
                            method.invoke(AdfmfJavaUtilities.getELContext(), new Object[] {curRow});
                    
                            return;
                            
                        }
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
                    AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                    new Object[] { errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3") });
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Cleared on every exit, including the early returns, so the next scan starts empty.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}", "");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    //product group product single selection
    public void selectItemsForPicker() {
        final String LOG_METHOD = "syncItemForProductGroup()";
        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_cIterator}");
            
            ConcreteJavaMapObject object =
                (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO =
                (PersistenceObject)object.getInstance();

            // Quantity is set before the row is handed to addToList, so the added line starts at
            // 1.
            curAssortmentLinePO.putXXX("Quantity", "1");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}",
                                          Boolean.TRUE);

            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null,
                                                       new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] { curAssortmentLinePO });
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Loads the product-group LOV for the id in viewScope.selectedId and adds only the first
     * product returned, with Quantity "1". When nothing comes back, nothing is added, but the
     * product groups are still refreshed.
     */
    public void selectItemForProductGroup() {
        final String LOG_METHOD = "syncItemForProductGroup()";
        try {
            String productId =
                (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
            
            // Published to pageFlowScope before the LOV fetch below.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchProductGroupSingleProductLovs(productId);

            CollectionOfPersistenceObjects productCollection =
                (CollectionOfPersistenceObjects)super.get("productsSelectManyListOfValues");

            if (!CommonUtilBean.isEmpty(productCollection)) {
                PersistenceObject productPO =
                    (PersistenceObject)productCollection.get(0);

                productPO.putXXX("Quantity", "1");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}",
                                              Boolean.TRUE);

                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                           null,
                                                           new Class[] { Object.class });
                ELContext context = AdfmfJavaUtilities.getELContext();
                method.invoke(context, new Object[] { productPO });
            }
            refreshProductGroups();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    

		
    //Product Group Product search
    public void searchProdAssortmentLinesList() {
        simpleSearchList("__ORACO__ProductName_c",
                         "ShowProd", Boolean.valueOf(true),
                         "__ORACO__ProdAssortmentLine_cMaster", null);
    }

    
    public void searchProdAssortmentLineLovs() {
        fetchProdAssortmentLineLovs();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj &&
            searchTextObj.toString().length() > 0) 
                simpleSearchList_prodAssortmentLine("__ORACO__ProductName_c",
                                 null,
                                 true);
    }

    
     public void searchPriorityProductGroupLovs() {
        fetchPriorityProductGroups();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj && searchTextObj.toString().length() > 0) {
            this.simpleSearchList("RecordName", null, Boolean.valueOf(true),"__ORACO__ProductGroup_cMaster", null);
        }
    }

    
    public void searchProductGroupProductLovs() {
        fetchProductGroupProductLovs();
        String[] fieldList = {"__ORACO__ProductName_c", "__ORACO__SKU_c"};
        simpleSearchUsingFieldList(fieldList, "productsSelectManyListOfValues");
                                 
    }

    
    public void searchTemplateSelectionLovs() {
        fetchCGContractTemplate();
        Object searchTextObj =
            AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        if (null != searchTextObj &&
            searchTextObj.toString().length() > 0) 
                simpleSearchList("RecordName",
                                 null,
                                 true,
                                 "__ORACO__CGContractTemplate_cSelectOneLov",
                                 null);
    }


    public void simpleSearchList(String searchField, String showIndicator,
                                 Boolean showAllOnClear) {
        this.simpleSearchList(searchField, showIndicator, showAllOnClear, null,
                              null);
    }

    
    public void simpleSearchList_prodAssortmentLine(String searchField, String showIndicator,
                                 Boolean showAllOnClear) {
        this.simpleSearchList(searchField, showIndicator, showAllOnClear, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues",
                              null);
    }



	/**
	 * Filters the cached collection of typeName in place against pageFlowScope.searchText. With a
	 * showIndicator, nothing is removed: every row gets that field set to "true" or "false" and
	 * the page hides rows by it. Without one, non-matching rows are taken out of the collection
	 * itself. A null typeName falls back to the first entry of typeNameList, and a null
	 * rowCountVar falls back to "displayRowCount".
	 */
	@Override
	public void simpleSearchList(String searchField, String showIndicator,
                                 Boolean showAllOnClear, String typeName,
                                 String rowCountVar) {
        final String LOG_METHOD = "simpleSearchList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		if (null == typeName) {
            typeName = super.typeNameList[0];
        }
        CollectionOfPersistenceObjects records =
            (CollectionOfPersistenceObjects)super.get(typeName);
        int displayRowCount = 0;
        if (null != records && !records.isEmpty()) {
            
            String searchText =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
            List<PersistenceObject> removalList =
                new ArrayList<PersistenceObject>();
            for (int i = 0; i < records.size(); i++) {
                PersistenceObject po = (PersistenceObject)records.get(i);
                String fieldValue = (String)po.get(searchField);
                String show = null;
                // Blank or all-space search text counts as a cleared search, so every row is
                // shown, or every row is hidden when showAllOnClear is false.
                if (null != searchText && searchText.trim().length() == 0) {
                    // A null showAllOnClear is treated as true, so clearing the search shows all
                    // rows by default.
                    if (null == showAllOnClear) {
                        showAllOnClear = Boolean.TRUE;
                    }
                    if (showAllOnClear) {
                        if (null != showIndicator) {
                            show = "true";
                            po.putXXX(showIndicator, show);
                        }
                        ++displayRowCount;
                    } else {
                        if (null != showIndicator) {
                            show = "false";
                            po.putXXX(showIndicator, show);
                        }
                        removalList.add(po);
                    }
                } else {
                    // The match is a case-insensitive substring test, so "cola" matches "Diet Cola
                    // 330ml". A row whose search field is null never matches.
                    if (null != fieldValue &&
                        fieldValue.toLowerCase().contains(searchText.toLowerCase())) {
                        if (null != showIndicator) {
                            show = "true";
                            po.putXXX(showIndicator, show);
                        }
                        ++displayRowCount;
                    } else {
                        if (null != showIndicator) {
                            show = "false";
                            po.putXXX(showIndicator, show);
                        }
                        removalList.add(po);
                    }
                }
            }
            // Rows are only dropped from the collection when no indicator field is given. With an
            // indicator they stay in place and are only flagged.
            if (null == showIndicator) {
                records.removeAll(removalList);
            }
        }
        if (null == rowCountVar) {
            rowCountVar = "displayRowCount";
        }
        // The count is written before sorting. It counts shown rows only, so a search that matches
        // 3 of 10 rows stores 3.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope." + rowCountVar + "}",
                                      new Integer(displayRowCount));
		// Sorting sits in its own try block so that a comparator failure, or a null collection, is
		// logged and the collection is still put back and refreshed unsorted.
		try {        
        // sort objects
        Comparator comp = new PersistenceObjectComparator(searchField);
        Collections.sort(records, comp);
		} catch (Exception e) {
			// comparator may cause exception
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
        // Putting the collection back and firing the provider refresh, followed by the flush, is
        // what makes the bound list redraw. Without the refresh the filtered or flagged rows would
        // not show.
        super.put(typeName, records);
        providerChangeSupport.fireProviderRefresh(typeName);
        AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
   /**
    * Fetches up to 500 invoices (rows 0 to 499) for an account. pageFlowScope.parentAccountId is
    * used when set; otherwise applicationScope.inventoryAccountId is used. Either one is stored as
    * pageFlowScope.partyId.
    */
   public void fetchInvoiceObjects() {
        final String LOG_METHOD = "fetchInvoiceObjects()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        
        // In demo mode the query-name list stays empty, so no "default" query is named for the
        // fetch.
        if (!isDemoMode()){
            queryNames.add("default");
        }
        
        String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
        // partyId has to be set before fetchObjects runs; only a null account id falls back to the
        // inventory account.
        if (null == accountId) {
            String parentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",parentAccountId);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",accountId);
        }
        
        this.fetchObjects(shapeTypeName,
                          queryNames,
                          0,
                          499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }

   
  /**
   * Same account fallback as the invoice fetch, but stored as pageFlowScope.AccountId. Always
   * returns an empty string.
   */
  public String fetchPaymentObjects() {
      String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
      if (null == accountId) {
          String parentAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",parentAccountId);
      } else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",accountId);
      }
      ArrayList<String> queryNames = new ArrayList<String>();

      if (!isDemoMode()){
          queryNames.add("default");
      }
      fetchObjects("__ORACO__PaymentDSD_cMaster",
                   queryNames,
                   0,
                   499,
                   "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


      return "";
  }


  /**
   * Loads the payment-type, pay-for and coupon lists, the payment detail and its lines (rows 0 to
   * 499 each), and the party name. It then post-processes the payment and its lines and returns
   * the fragment name for the payment-line page.
   */
  public String fetchPaymentDetail() {
    
    final String LOG_METHOD = "fetchPaymentDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    String paymentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PaymentId}");
    fetchPaymentType();
    fetchPayFor();
    fetchCoupon();
    
    ArrayList<String> queryNames = new ArrayList<String>();

    if (!isDemoMode()){
        queryNames.add("default");
    }
    
    fetchObjects("__ORACO__PaymentDSD_cDetail",
                 queryNames,
                 0,
                 499,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    fetchObjects("__ORACO__PaymentLineDSD_cMaster",
                 queryNames,
                 0,
                 499,
                 "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    FragmentBean mFragmentBean = new FragmentBean(); 
    String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cMasterPageDef");
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName = userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}",PartyName);
    
    
    // Runs only after both fetches above, because it reads the collections those fetches put into
    // the cache.
    this.processPayment();
    this.processPaymentLine(); 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);   
    return pageFragmentName;  
  }

  
  /**
   * Copies Trans_AmountDue from the JSON transient data of the first payment-detail row into that
   * row's own field. When there is no transient data, the field is set to null. With no rows, the
   * collection is put back unchanged. Any throwable is passed on unchecked.
   */
  private void processPayment() {
    try {
      final String LOG_METHOD = "processPayment()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      CollectionOfPersistenceObjects paymentPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
      String amountDue = null;
      if (null != paymentPOS && paymentPOS.size() > 0) {

          String mTransientData = (String)((PersistenceObject)paymentPOS.get(0)).getTransientData();      
          if (null != mTransientData) {
              JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
              // Only the first row is read, so this assumes the detail fetch returns the single
              // payment for pageFlowScope.PaymentId.
              amountDue = (String)mTransientJson.get("Trans_AmountDue"); 
          }
          ((PersistenceObject)paymentPOS.get(0)).putXXX("Trans_AmountDue",amountDue);
                    
      } 
          
      super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    } catch (Throwable thrown) {
      // pass checked exceptions on without declaring them
      throw rethrow(thrown);
    }
  }


   /**
    * Sets CurrencyCode on every cached payment line. A null collection is skipped and put back as
    * null.
    */
   public void updatePaymentLineCurrencyCode(String currencyCode) {
        final String LOG_METHOD = "updatePaymentLineCurrencyCode()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null != curPaymentLines) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                ((PersistenceObject)curPaymentLines.get(i)).put("CurrencyCode",
                                                                currencyCode);
            }
        }
        super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
        // Both the detail and the line providers are refreshed, so every bound view of the payment
        // redraws with the new currency.
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentDSD_cDetail");
          providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
          AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    
    /**
     * This validates the payment header and each payment line. If all checks pass, it commits the
     * edit for paymentId and returns the navigation outcome. Otherwise it shows a single native
     * alert naming the first failing record and field.
     */
    public String validateAndCommitPaymentEdit(String paymentId) {
        final String LOG_METHOD = "validatePaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Boolean validationStatus = Boolean.TRUE;
        String paymentValidationMsg = null;
        String recordName = null;
        String reqdFieldMsg = resourceBundle.getString("OText.Thisisarequiredfield"); 

        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");

        // The payment collection must contain at least one record. Only element 0 is checked, and
        // an empty or null collection throws here.
        String currencyCode =
            (String) ((PersistenceObject) curPayments.get(0)).get("__ORACO__Currency_c");

        // A missing currency sets the failure. However, if the UI-hint check below also fails, it
        // replaces the message and recordName, so only the UI-hint message is shown.
        if (null == currencyCode || "".equals(currencyCode)) {
            recordName = "";
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = resourceBundle.getString("OLabel.Currency8") + ": " + 
                               reqdFieldMsg;
        }
         // Start of validation logic for Collection of Payments
        String retStr = null;
        PersistenceObject payPO = (PersistenceObject) curPayments.get(0);
        // Header UI hints are checked after currency, so their message takes precedence when both
        // fail.
        if (!payPO.UIHintsValidate()) {
            retStr = super.ValidateUIHints(payPO);
            recordName =
                    (String) ((PersistenceObject) curPayments.get(0)).get("RecordName");
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = retStr + ": " + reqdFieldMsg;
        }
        // End of validation logic for Collection of Payments

        // Start of validation logic for Collection of Payment Lines
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        // Line checks run only if the payment header passed. The loop stops at the first failing
        // line, so the alert shows that line's RecordName and one message.
        if (null != curPaymentLines && validationStatus) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                recordName =
                        (String) ((PersistenceObject) curPaymentLines.get(i)).get("RecordName");

                String curPaymentType =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Type_c");
                String amount =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Amount_c");
                String creditLineNumber = 
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__CreditLineNumber_c");
                String bankName =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__BankName_c");
                String bankAccountNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__BankAccountNumber_c");

                String bankCheckNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__CheckNumber_c");
                String voucherNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__VoucherNumber_c");
                String etTransNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__ETransferTxnNo_c");
                String popNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__ProofOfPurchaseNumber_c");
                String pOrderNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PurchaseOrderNumber_c");
                String availableCoupons =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Coupon_Id_c");
                String couponQty =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__NumberOfCoupons_c");
                String payFor =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                String payToInvoice =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToInvoice_c");
                String payToCreditLine =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToCreditLine_c");
                String payToCreditNote =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToCreditNote_c");
                
                

                // Type, Payment For and amount are checked in this order, and only the first
                // missing one is reported.
                if (null == curPaymentType || "".equals(curPaymentType)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg =
                            resourceBundle.getString("OLabel.PaymentType1") + ": " + reqdFieldMsg;
                    break;
                } else if (null == payFor || "".equals(payFor)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentFor") + ": " + reqdFieldMsg;
                    break;
                } else if (null == amount || "".equals(amount)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg =
                            resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                            reqdFieldMsg;
                    break;
                } else {
                    // Validation for the number format of the Payment Amount
                    BigDecimal newPayLineAmount = new BigDecimal(0);
                    try {
                        newPayLineAmount = new BigDecimal(amount);
                    } catch (Exception e) {
                        newPayLineAmount = null;
                    }

                    if (null == newPayLineAmount ||
                        newPayLineAmount.compareTo(new BigDecimal(0)) <= 0) {
                        paymentValidationMsg =
                                resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                                resourceBundle.getString("ACO_VALID_NUM");
                        validationStatus = false;
                        break;
                    }
                    // If its a Credit Line Payment Method, make sure you validate that the Amount is
                    // Less than or Equal to the Credit Available from the Credit Line Number on this
                    // Payment Line.
                    // Also check if the Credit Note Available is Greater than 0.
                    else if (null != curPaymentType &&
                            "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                        String availableCreditStr =
                            (String) ((PersistenceObject) curPaymentLines.get(i)).get("Trans_CreditAvailable");

                        // An empty available credit becomes 0, so any positive amount on such a
                        // credit line fails the greater-than-credit check.
                        if (null == availableCreditStr || "".equals(availableCreditStr))
                            availableCreditStr = "0";

                        BigDecimal availableCredit = new BigDecimal(availableCreditStr);
                        String availableCreditNoteStr =
                            (String) ((PersistenceObject) curPaymentLines.get(i)).get("Trans_CreditNoteAvailable");

                        if (null == availableCreditNoteStr || "".equals(availableCreditNoteStr))
                            availableCreditNoteStr = "0";

                        // The credit note count must be a whole-number string. A blank value
                        // becomes 0, which then fails the credit-used check.
                        Integer availableCreditNote = new Integer(availableCreditNoteStr);

                        // The amount may equal the available credit but not exceed it. With 100
                        // available, 100 passes and 100.01 fails.
                        if (newPayLineAmount.compareTo(availableCredit) > 0) {
                            paymentValidationMsg =
                                    resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
                            validationStatus = false;
                            break;
                        } else if (availableCreditNote.intValue() <= 0) {
                            paymentValidationMsg =
                                    resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
                            validationStatus = false;
                            break;
                        } else {
                            //set the new payment line
                            ((PersistenceObject) curPaymentLines.get(i)).put("__ORACO__Amount_c",
                                                                                 newPayLineAmount);
                        }
                    } else {
                        //set the new payment line amount
                        ((PersistenceObject) curPaymentLines.get(i)).put("__ORACO__Amount_c",
                                                                                 newPayLineAmount);
                    }
                    // if Payment Type is Credit Line, then Credit Line Number is required.
                    if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType) && (null == creditLineNumber ||
                        "".equals(creditLineNumber))) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditSource") + ": " + reqdFieldMsg;
                    break;
                    }
                    // if Payment Type is Bank Check (Check written by Bank), then Bank Check number and Bank Account Number and Bank Name are required.
                    else if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(curPaymentType)) {
                        if (null == bankName || "".equals(bankName)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.BankName1") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == bankAccountNumber || "".equals(bankAccountNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.BankAccountNumber1") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == bankCheckNumber || "".equals(bankCheckNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CheckNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                        

                    // if Payment Type is Credit Card, then Voucher Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_CRCARD".equals(curPaymentType) && (null ==
                            voucherNumber || "".equals(voucherNumber))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.VoucherNumber1") + ": " + reqdFieldMsg;
                        break;
                        }
                    // Electronic Transferred Transaction Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_ET".equals(curPaymentType) && (null == etTransNumber ||
                            "".equals(etTransNumber))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.ElectronicTransferTransactionNumber") + ": " + reqdFieldMsg;
                        break;
                        }
                    // Proof of Purchase Number and Purchase Order Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_POP".equals(curPaymentType)) {
                        if (null == popNumber || "".equals(popNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.ProofofPurchaseNumber") + ": " + reqdFieldMsg;
                            break;
                        } else if(RestApiVersionHandler.isRestApiR131805orAbove())
                        {
                            String mProofOfPurchaseOrderRequireForPOP = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}");
                            if("Y".equals(mProofOfPurchaseOrderRequireForPOP) && ( null == pOrderNumber || "".equals(pOrderNumber) )) {
                                validationStatus = Boolean.FALSE;
                                paymentValidationMsg =  resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                                break;
                            }
                        }
                        else if ( null == pOrderNumber || "".equals(pOrderNumber) ) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                    // Account Coupons and Coupons Quantity required
                    else if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(curPaymentType)) {
                        if (null == availableCoupons || "".equals(availableCoupons)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.AvailableCoupon") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == couponQty || "".equals(couponQty)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.Quantity.CouponQuantity") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                    //Start of Store Credit
                    else if ("ORA_ACO_PAYMENT_TYPE_STORECR".equals(curPaymentType)) {
                            // The store-credit branch has side effects inside validation. It
                            // fetches records, rewrites balances, creates a transaction and
                            // commits two types. All of this happens before the Payment For,
                            // credit-line-for-invoice and UI-hint checks below. Those commits stay
                            // in place even if a later check fails and no payment is committed.
                            Boolean scValidation = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.scValidation}");
                            // A null flag counts as passing. Only an explicit false stops the
                            // store credit payment.
                            if((scValidation != null) && (!scValidation)) {
                                validationStatus = Boolean.FALSE;
                                paymentValidationMsg = resourceBundle.getString("ACO_STORECREDITAMOUNT_LIMIT"); 
                                break;
                            }
                            //fetch the updated data
                            ArrayList<String> queryNames1 = new ArrayList<String>();
                            queryNames1.add("default");
                            // Only the first 20 store credit records from the "default" query are
                            // loaded and searched. Both local and remote sources are used.
                            super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20, "default",
                                               TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                            CollectionOfPersistenceObjects storeCreditPOS =
                                (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
                            HashMap<String,String> storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
                            
                           // Matching is by legal entity id, and a missing id on either side
                           // counts as "0". Only the first matching record gets the new balance.
                           // That balance is read from the application-scope storeCreditBalances
                           // map, keyed by the store credit's legal entity id.
                           for(int index=0; index<storeCreditPOS.size(); index++) {
                               String scLegalEntityId = (String) ((PersistenceObject) storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");
                               String legalEntityId = (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__LegalEntity_Id_c");
                               if(scLegalEntityId == null || scLegalEntityId.isEmpty()) {
                                   scLegalEntityId = "0";
                               }
                               if(legalEntityId == null || legalEntityId.isEmpty()) {
                                   legalEntityId = "0";
                               }
                               if((legalEntityId != null && legalEntityId.equals(scLegalEntityId)) || (legalEntityId == null && scLegalEntityId.equals("0"))) {
                                   String newBalance = storeCreditBalances.get(scLegalEntityId);
                                   ((PersistenceObject) storeCreditPOS.get(index)).put("__ORACO__Amount_c", newBalance);
                                   break;
                               } 
                           }
                            //Create New SC Transaction for store credit
                            createStoreCreditTransactionForPayment((PersistenceObject) curPaymentLines.get(i));
                            
                            // The updated store credit collection is put back before committing,
                            // so the commit sees the new balances.
                            super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                            // A failing commit is caught and ignored. Validation goes on as if the
                            // store credit had been saved.
                            try {
                                super.commitType("__ORACO__StoreCreditTrans_cMaster");
                                super.commitType("__ORACO__StoreCredit_cMaster");
                            } catch(Exception e) {
                                e.getMessage();
                            }
                    }
                    //End of Store Credit
                        
                    // If "Payment For" is on an Invoice, then a valid Invoice must exist
                    if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && (null == payToInvoice ||
                      "".equals(payToInvoice))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.InvoiceNumber") + ": " + reqdFieldMsg;
                        break;
                        }
                    // If "Payment For" is on a Credit Line, then Credit Line Number and Credit Note Number are required
                    if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                        if ((null == payToCreditLine) || "".equals(payToCreditLine)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditLineNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                        else if ((null == payToCreditNote) || "".equals(payToCreditNote)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditNoteNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                        
                        
                    }
                    
                          // An invoice paid from a credit line needs an extra credit line check
                          // against the current line. All other arguments are passed as null.
                          if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                              PersistenceObject currentPaymentLine = (PersistenceObject) curPaymentLines.get(i);

                              if (!validateCreditLineForInvoice(null, null, null, null, currentPaymentLine)) {

                                  validationStatus = Boolean.FALSE;
                                  paymentValidationMsg =
                                          resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                                  break;
                              }
                          }
                     
                    // Start of validation logic for EdgeCase for Array of Payment Lines
                    PersistenceObject payLinePO = (PersistenceObject) curPaymentLines.get(i);
                    retStr = null;
                    // Line UI hints are checked last, after any amount write-back and store credit
                    // commit for the line.
                    if (!payLinePO.UIHintsValidate()) {
                        retStr = super.ValidateUIHints(payLinePO);
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = retStr + ": " + reqdFieldMsg;
                        break;
                    }
                    // Ends of validation logic for EdgeCase for Array of Payment Lines
                 

                }
            }
        }
        // Ends of validation logic for Collection of Payment Lines

        if (validationStatus == Boolean.TRUE) {
        // If commitPaymentEdit fails, no alert is raised and the method falls through and returns
        // "".
        if(commitPaymentEdit(paymentId)) {
            // The cached balances are cleared only after a successful commit. After a failed
            // validation or commit they are kept for the next attempt.
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",null);
            return "PaymentSummary";
        }
        }
        else
        {
            // The alert arguments are the message, no callback, the title and the button label.
            // recordName is empty for a header currency error.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction( AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {recordName + "\n" + paymentValidationMsg, null, resourceBundle.getString("Header.Error1"), resourceBundle.getString("Action.OK3") });
         
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);   
        // An empty outcome keeps the user on the current page. "PaymentSummary" is returned only
        // on a successful commit.
        return "";
    }


    /**
     * Returns false when a before-save script rejects the header or the lines, or when an
     * exception is thrown; the exception is printed.
     */
    public boolean commitPaymentEdit(String paymentId) {
        String LOG_METHOD = "commitPaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            StringBuilder scriptOutcomeMsges = new StringBuilder();
            boolean scriptFail = false;

            // The header is committed before the lines are touched, so curPayments holds the saved
            // payment Id that every line is pointed at below.
            if  (!raiseBeforeSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges)) {
                super.commitType("__ORACO__PaymentDSD_cDetail");
                raiseAfterSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges);
            } else {
                scriptFail = true;
            }

            // Script messages are shown even when the save went through. The method stops only
            // when the before-save event rejected the save.
            if (scriptOutcomeMsges.length() > 0) {
                String messages = scriptOutcomeMsges.toString();
                ScriptingUtil.showAlert("Activity", messages);
                if (scriptFail)
                    return false;
            }

            CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)(super.get("__ORACO__PaymentDSD_cDetail"));
            // The first row of the detail collection is taken as the payment being edited.
            String newPaymentId = (String) (((PersistenceObject)curPayments.get(0)).get("Id"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentId}", newPaymentId);

            CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)(super.get("__ORACO__PaymentLineDSD_cMaster"));

            if (null != curPaymentLines && curPaymentLines.size() > 0) {
                for (int i = 0; i < curPaymentLines.size(); i++) {

                    //Update payment line to have Id of new payment
                    String curPaymentId = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Payment_Id_c");
                    String curPaymentLineId = (String)((PersistenceObject)curPaymentLines.get(i)).get("Id");

                    // New lines can still carry an older header Id, so they are re-pointed to the
                    // payment saved above.
                    if (!newPaymentId.equals(curPaymentId)) {
                        ((PersistenceObject)curPaymentLines.get(i)).put("__ORACO__Payment_Id_c", newPaymentId);
                    }

                    //Adjust the credit line for new or changed credit line payment lines
                    String payType = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Type_c");
                    if (null != payType) {

                        if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType)) {

                            // Unchanged, already-saved lines are skipped so their amount is not
                            // applied to the credit line twice.
                            if (((PersistenceObject)curPaymentLines.get(i)).isNewObject() ||
                                     ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                    String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                    // The current credit line key must be in the transient JSON.
                                    // The previous key is read inside its own try, so it may be
                                    // absent.
                                    String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                    String prevCreditLineId = null;
                                    try {
                                        prevCreditLineId = (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                                    } catch (Exception e) {}

                                    String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                                    // The amount string must be a decimal number, or the
                                    // BigDecimal constructor throws and the outer catch ends the
                                    // loop.
                                    BigDecimal curAmount = new BigDecimal(payLineAmount);

                                    // A new line has no earlier value, so its full amount is
                                    // applied.
                                    if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                                    incrementWithCreditLine(creditLineId, curAmount, true);
                                                } else {
                                                    String prevPayType = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");

                                        String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                                    // A missing earlier amount counts as zero, so the
                                                    // whole current amount becomes the change.
                                                    if (null == prevAmountStr)
                                                        prevAmountStr = "0";

                                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);

                                                    // The line moved to a different credit line. The old
                                                    // amount is reversed on the previous line and the
                                                    // full amount is applied to the new one. For
                                                    // example, 100 moved from line A to B gives A -100
                                                    // and B +100. The previous-Id key is then dropped so
                                                    // a later save does not reverse it again.
                                                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)
                                                        && null != prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                                        prevAmount = prevAmount.negate();
                                                        incrementWithCreditLine(prevCreditLineId, prevAmount, true);
                                        mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                        incrementWithCreditLine(creditLineId, curAmount, true);
                                                    }

                                                    // Same credit line as before, so only the difference
                                                    // is applied, and with false instead of true.
                                                    // Example: previous 100, current 150 gives +50;
                                                    // current 80 gives -20.
                                                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)
                                            && null == prevCreditLineId) {
                                                        BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                                        incrementWithCreditLine(creditLineId, diffAmount, false);
                                                    }

                                                    // The line only now became a credit-line payment, so
                                                    // the full current amount is applied.
                                                    if (null != prevPayType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                                        incrementWithCreditLine(creditLineId, curAmount, true);
                                                    }
                                                }
                                            }
                                        }

                        //If the payment type changed away from credit line, reverse the previous credit line amount
                        if (null != payType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType) &&
                                !((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                            String prevPayType = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");
                            if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                mTransientJson.remove("Trans_PayTypeCreditLineId");
                                mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                // Unlike the other branches, there is no "0" default here, so a
                                // missing earlier amount throws.
                                BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                prevAmount = prevAmount.negate();
                                incrementWithCreditLine(creditLineId, prevAmount, true);
                                    }

                                }

                        // Cash, check and electronic-transfer lines may pay off a credit line or
                        // credit note. Those balances are reduced through
                        // decrementWithCreditLineCreditNote with the same new, moved, difference
                        // and switched rules as above.
                        if (null != payType && ("ORA_ACO_PAYMENT_TYPE_CASH".equals(payType) || "ORA_ACO_PAYMENT_TYPE_CHECK".equals(payType) ||
                                "ORA_ACO_PAYMENT_TYPE_ET".equals(payType))) {

                            String payFor = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                            if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {

                                String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                String prevCreditLineId = null;
                                String prevCreditNoteId = null;
                                // Both previous keys are optional, and each is read in its own try
                                // so one missing key does not hide the other.
                                try {
                                    prevCreditLineId = (String)mTransientJson.get("Trans_PrevCreditLineId");
                                } catch (Exception e) {}
                                try {
                                    prevCreditNoteId = (String)mTransientJson.get("Trans_PrevCreditNoteId");
                                } catch (Exception e) {}

                                String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                                BigDecimal curAmount = new BigDecimal(payLineAmount);

                                if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                } else {
                                    String prevPayFor = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__PayFor_c");

                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                    if (null == prevAmountStr)
                                        prevAmountStr = "0";

                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);

                                    // The credit line changed. The old line and note get the
                                    // negated earlier amount, and the new pair gets the full
                                    // current amount.
                                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)
                                            && null != prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                        prevAmount = prevAmount.negate();
                                        decrementWithCreditLineCreditNote(prevCreditLineId, prevCreditNoteId, prevAmount, true);
                                        mTransientJson.remove("Trans_PrevCreditLineId");
                                        mTransientJson.remove("Trans_PrevCreditNoteId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                        decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                    }

                                    // Same credit line. If only the credit note changed, the
                                    // amount is moved between notes. Otherwise only the difference
                                    // is applied, for example 200 to 120 gives -80.
                                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)
                                            && null == prevCreditLineId) {

                                        if (null != prevCreditNoteId && !prevCreditNoteId.equals(creditNoteId)) {
                                            prevAmount = prevAmount.negate();
                                            decrementWithCreditLineCreditNote(creditLineId, prevCreditNoteId, prevAmount, true);
                                            mTransientJson.remove("Trans_PrevCreditNoteId");
                                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                        } else {
                                            BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId, diffAmount, true);
                                        }
                                    }

                                    // The line did not pay for a credit line before, so the full
                                    // current amount is applied now.
                                    if (null != prevPayFor && !"ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                        decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                    }
                                }
                            }

                            //If the line no longer pays for a credit line, reverse the previous amount
                            else if (!((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__PayFor_c");
                                if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                    JSONObject mTransientJson = new JSONObject();
                                    if (null != mTransientData && mTransientData.length() > 0)
                                        mTransientJson = Utility.readJsonFromString(mTransientData);
                                    String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                    String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_CreditLineId");
                                    mTransientJson.remove("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_PrevCreditLineId");
                                    mTransientJson.remove("Trans_PrevCreditNoteId");
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                    if (null == prevAmountStr)
                                        prevAmountStr = "0";
                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                    prevAmount = prevAmount.negate();
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, prevAmount, true);
                                }
                            }
                        }
                    }

                } //end of for loop

            }
            // The lines are stored back so the commit below sees the new header Id and the updated
            // transient data.
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);

            // These cached parameter sets are cleared because the balances they were built from
            // were just changed.
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditNoteParams}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParams}", null);

            scriptFail = false;
            HashSet<Object> dirtyIds = new HashSet<Object>();
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // dirtyIds is filled by the before-save pass and read by the after-save pass, so both
            // passes must get the same set and collection.
            if (!raiseBeforeSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", "__ORACO__PaymentLineDSD_c", "__ORACO__PaymentLineDSD_cMaster",scriptOutcomeMsgs)) {
                super.commitType("__ORACO__PaymentLineDSD_cMaster");
                raiseAfterSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", "__ORACO__PaymentLineDSD_c", "__ORACO__PaymentLineDSD_cMaster",scriptOutcomeMsgs);
            } else
                scriptFail = true;

            // Unlike the header step, this alert is raised even when there are no messages.
            ScriptingUtil.showAlert("Activity",scriptOutcomeMsgs.toString());
            if (scriptFail)
                return false;

            String objectName = "Payment";
            // Runs only after both commits succeed, so the signature is attached to a saved
            // payment.
            copySignatureToAttachment((PersistenceObject)curPayments.get(0), objectName, true);


        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return true;
    }


    /**
     * Records a store-credit transaction for a payment line. In create mode it adds a new credit
     * row. Otherwise it re-points an existing credit row from the old amount to the new one.
     */
    private void createStoreCreditTransactionForPayment(PersistenceObject paymentLinePO) {
        String LOG_METHOD = "createStoreCreditTransactionForPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        HashMap<String, String> storeCreditBalances = (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

        try {
            CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects)(super.get("__ORACO__StoreCreditTrans_cMaster"));
            // The collection is fetched only if nothing is cached yet, limited to rows 0 to 499.
            if (null == storeCreditTransPOS) {
                ArrayList<String> queryNames = new ArrayList<String>();
                // Demo mode fetches with an empty query list instead of the default query.
                if(!isDemoMode())
                    queryNames.add("default");
                fetchObjects("__ORACO__StoreCreditTrans_cMaster",queryNames,0,499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                storeCreditTransPOS = (CollectionOfPersistenceObjects)(super.get("__ORACO__StoreCreditTrans_cMaster"));
            }
            if (storeCreditTransPOS != null) {
                Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");

                // A null isCreate counts as edit mode.
                if (isCreate != null && isCreate) {
                    JSONObject empty = Utility.readJsonFromString("{}");
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    PersistenceObject storeCreditTransPO =
                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCreditTrans_cMaster"), empty, true);
                    storeCreditTransPO.setNewObject(true);
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSSN_c", AppUtilBean.generateSourceSystemNumber());
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSS_c", AppUtilBean.getSourceSystem());
                    // The record name is built from the source system number set just above, so
                    // these two lines must stay in this order.
                    storeCreditTransPO.putXXX("RecordName", AppUtilBean.generateRecordName(storeCreditTransPO.get("__ORACO__StoreCreditTransSSN_c"), 1));
                    storeCreditTransPO.put("__ORACO__TransactionType_c", "ORA_ACO_CREDIT_TXN_TYPE_CDT");
                    storeCreditTransPO.put("__ORACO__TransactionAmount_c", paymentLinePO.get("__ORACO__Amount_c"));
                    storeCreditTransPO.put("__ORACO__Account_Id_c", paymentLinePO.get("__ORACO__Account_Id_c"));
                    storeCreditTransPO.put("__ORACO__LegalEntity_Id_c", paymentLinePO.get("__ORACO__LegalEntity_Id_c"));
                    storeCreditTransPOS.add(storeCreditTransPO);
                } else {
                    String accountId = (String)paymentLinePO.get("__ORACO__Account_Id_c");
                    String legalEntityId = (String)paymentLinePO.get("__ORACO__LegalEntity_Id_c");
                    String oldAmount = (String)paymentLinePO.get("oldAmount");
                    String curAmount = (String)paymentLinePO.get("__ORACO__Amount_c");

                    // Nothing is done when the amount did not change or no earlier amount was
                    // recorded.
                    if (oldAmount != null && !oldAmount.equals(curAmount)) {
                        // availableLimit and index are not read later in this method.
                        BigDecimal availableLimit = new BigDecimal(0);
                        int index = -1;
                        for (int i = 0; i < storeCreditTransPOS.size(); i++) {
                            PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                            String sctAccountId =  (String)sctPO.get("__ORACO__Account_Id_c");
                            String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                            String sctAmount = (String)sctPO.get("__ORACO__TransactionAmount_c");
                            boolean isMatching = false;
                            // A row matches when account, legal entity and old amount are all
                            // equal, with null matching null. Only the first matching credit-type
                            // row is updated.
                            isMatching = accountId == null ? sctAccountId == null : accountId.equals(sctAccountId);
                            isMatching = isMatching && (legalEntityId == null ? sctLegalEntityId == null : legalEntityId.equals(sctLegalEntityId));
                            isMatching = isMatching && (oldAmount == null ? sctAmount == null : oldAmount.equals(sctAmount));
                            if (isMatching && "ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c"))) {
                                sctPO.put("__ORACO__TransactionAmount_c", curAmount);
                                break;
                            }
                        }
                    }
                }

                super.put("__ORACO__StoreCreditTrans_cMaster", storeCreditTransPOS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Returns a field's value as last queued for sync, or null if no pending change for this key
     * and type holds it.
     */
    public String getPreviousFieldvalue(String objKey, String objType, String fieldName) {
        String retVal = null;
        Connection connection = null;
        try {
            connection = DBConnectionFactory.getConnection();
        } catch(Exception e) {}
        // All callers share one connection, so access to it is serialized.
        synchronized(connection) {
            PreparedStatement stmt = null;
            ResultSet results = null;
            try {
                // Newest pending change first, so the most recent queued value wins.
                stmt = connection.prepareStatement("SELECT modified_data FROM pending_transaction_q WHERE pri_key = ? AND obj_type = ? order by timestamp desc");
                stmt.setString(1, objKey);
                stmt.setString(2, objType);
                results = stmt.executeQuery();
                while (results.next()) {
                    String modifiedData = results.getString(1);
                    JSONObject mTransientJson = Utility.readJsonFromString(modifiedData);
                    try {
                        // Rows whose JSON lacks the field throw here and are skipped, and the
                        // search moves on to older rows.
                        retVal = mTransientJson.getString(fieldName);
                    } catch (Exception e) {}
                    if (null != retVal)
                        break;
                }
            } catch(Exception e) {} finally {
                try {
                    if (null != results)
                        results.close();
                    if (null != stmt)
                        stmt.close();
                } catch (Exception e) {}
            }
        }
        return retVal;
    }

    
    /**
     * Creates a new payment for the account, puts it at the top of the cached detail collection
     * and creates its first line. Returns the new payment's row key, or null when no payment
     * collection could be fetched or building it threw.
     */
    public String createPayment(String accountId, String accountName) {
        String LOG_METHOD = "createPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        FragmentBean  mFragmentBean = new FragmentBean ();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}", pageFragmentName);
        
        
        String retPaymentRowKey = null;
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object PartyName = userSettingsBean.get("PartyName");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);
        
        // A missing amount due is taken as "0", so both the payment field and the transient JSON
        // always get a value.
        String amountDue = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.amountDue}");
        if (null == amountDue){
            amountDue = "0";
        }     

        ArrayList<String> queryNamesMaster = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNamesMaster.add("default");
        }
        // This first fetch runs without setting AccountId. The fetch is repeated below only when
        // the collection is still null.
        fetchObjects("__ORACO__PaymentDSD_cDetail", queryNamesMaster, 0, 499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


        
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        PersistenceObject curPaymentPO = null;

        if (null == curPayments) {

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }

            // AccountId is put in page flow scope before the second fetch, so it is there while
            // that fetch runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                          accountId);
           
            fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPayments =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        }


        if (null != curPayments) {
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentDSD_cDetail"), 
                                          empty,Boolean.valueOf(true));
            // Marking the object as new tells the persistence layer this row has not been stored
            // yet.
            curPaymentPO.setNewObject(true);

            try {
              curPaymentPO.putXXX("__ORACO__PaymentSSN_c", appUtilBean.generateSourceSystemNumber());
              curPaymentPO.putXXX("__ORACO__PaymentSS_c", AppUtilBean.getSourceSystem());
              // This must follow the SSN put above, because the short record name is built from
              // the SSN just stored.
              curPaymentPO.putXXX("RecordName", appUtilBean.generateShortRecordName(curPaymentPO.get("__ORACO__PaymentSSN_c"), 1)); 
              // A local id of the form "((millis))", for example "((1700000000000))".
              // createPaymentLine looks the payment up by this exact string to copy its SSN and
              // SS.
              curPaymentPO.put("Id", "((" + new Date().getTime()+"))"); // default id
              curPaymentPO.put("__ORACO__Account_Id_c", accountId);
             
              curPaymentPO.putXXX("LastUpdateDate", new Date().getTime());
              String currencyCode  = getPriceBookCurrencycode();  
                // With no price book currency, the payment falls back to USD. The same code is
                // passed on to the payment line.
                if(currencyCode == null){
                    currencyCode = "USD";
                }
                curPaymentPO.putXXX("__ORACO__Currency_c", currencyCode);
                curPaymentPO.put("__ORACO__PaymentDate_c", DateTimeUtil.dateToString(new Date()));
                // The amount starts at zero rather than being left unset.
                curPaymentPO.put("__ORACO__Amount_c",new BigDecimal(0)); // Amount need to be initiaized
                curPaymentPO.putXXX("Trans_AmountDue", amountDue);

            String navigatedObject =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
                if(null != navigatedObject){
                    // contains("INVOICE") also matches MULTI_INVOICE, so the multi-invoice flow
                    // gets the transient amount due too.
                    if(navigatedObject.toUpperCase().contains("INVOICE") || 
                        navigatedObject.toUpperCase().equals("CREDITLINE")){                        
                        JSONObject mTransientJson = new JSONObject();                             
                        mTransientJson.put("Trans_AmountDue",amountDue);                   
                        curPaymentPO.put("__transientData", mTransientJson.toString());
                    }
                }
                
             // Inserting at index 0 keeps the newest payment first. The create event below is
             // raised for index 0 for the same reason.
             curPayments.add(0, curPaymentPO);

             retPaymentRowKey = curPaymentPO.getKey();
             super.put("__ORACO__PaymentDSD_cDetail", curPayments);

             StringBuilder scriptOutcomeMsges = new StringBuilder();
             // Any messages returned by the on-create scripts are shown to the user in one alert.
             scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentDSD_c", 0));
             
                    if (scriptOutcomeMsges.length() > 0) {
                        String messages = scriptOutcomeMsges.toString();
                        ScriptingUtil.showAlert("Activity", messages);  
                    }
             
             // Only MULTI_INVOICE goes to the multi-invoice line builder. Every other value,
             // including null, builds a single line.
             if(null!=navigatedObject && navigatedObject.toUpperCase().equals("MULTI_INVOICE")){
                 createPaymentLineMultiInvoice(accountId, accountName, (String)curPaymentPO.get("Id"),
                                               (String)curPaymentPO.get("RecordName"),currencyCode);
             }else{
                 createPaymentLine(accountId, accountName, (String)curPaymentPO.get("Id"), (String)curPaymentPO.get("RecordName"),currencyCode);
             }
            } catch (Exception e) {
                // A failure while building the payment is only printed. The method still goes on
                // to the fetch, the rule run and the return, and the row key may already be set.
                e.printStackTrace();                
            }
         }

       // This reuses the master query names, so demo mode again fetches with no named query.
       fetchObjects("CurrenciesSelectOneListOfValues",  queryNamesMaster , 0, 499,
                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       
       checkCreditLinesAmoutDue();
       
        // The map keys are the payment object name and the payment/line child path that the OPA
        // rule is run against.
        HashMap<String, CollectionOfPersistenceObjects> paymentColMap =
            new HashMap<String, CollectionOfPersistenceObjects>();

        paymentColMap.put("__ORACO__PaymentDSD_c", curPayments);
        paymentColMap.put("__ORACO__PaymentDSD_c/__ORACO__PaymentLineDSD_c",
                          (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster"));
        super.executeOPARule("ORA_ACO_PAYMENT", "ORA_ACO_CREATE", "__ORACO__PaymentDSD_c", paymentColMap);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return retPaymentRowKey;

    }



    /**
     * Adds a new payment line for paymentId at the top of the cached line collection. It fills the
     * line's pay-for target from the page flow's navigatedObject and returns the new line's row
     * key, or null.
     */
    public String createPaymentLine(String accountId, String accountName, String paymentId, String paymentName,
                                    String currencyCode) {
        String LOG_METHOD = "createPaymentLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The lookup lists for the line editor are loaded before the line is built.
        fetchPaymentType();
        fetchPayFor();
        fetchCoupon();
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;
        PersistenceObject curPaymentLinePO = null;
        String paymentSSN = null;
        String paymentSS = null;
       

        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
       
        if (null != curPayments) {            
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String)((PersistenceObject)curPayments.get(i)).get("Id");
                // If several payments share the id, the last match wins. If none matches, the
                // line's SSN and SS stay null.
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN =
                            (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSSN_c");
                    paymentSS = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSS_c");
                }
            }
        }
                
        // "0" is used unless a credit line or invoice context below finds a balance for its legal
        // entity.
        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try{
            storeCreditBalances =
                    (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
           
        }catch(Exception e){
            e.getMessage();
            }
        // If the balances are not cached in application scope, or reading them throws, they are
        // fetched instead.
        if(storeCreditBalances==null){
            storeCreditBalances = fetchStoreCreditBalances();
       }
       
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }

           
           // PaymentId is put in page flow scope before the line fetch, so it is there while that
           // fetch runs.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}",
                                          paymentId);
           fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0,
                        499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPaymentLines =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        }
       
        if (null != curPaymentLines) {
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"),
                                          empty,
                                          Boolean.valueOf(true));
            curPaymentLinePO.setNewObject(true);

            try {
                // Next line number follows the number in the newest line's "Payment N-..." name
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName =(String)((PersistenceObject)curPaymentLines.get(0)).get("RecordName");
                    // This takes the text between the first space and the first dash of the newest
                    // line's name. For example, "Payment 7-PAY12" gives "7", so the new line gets
                    // 8. A name without that shape makes substring or parseInt throw, and the
                    // catch below ends the line creation.
                    String firstPaymentNum = firstPaymentName.substring(firstPaymentName.indexOf(" ")+1,firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                   }
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                // The line number and the number in RecordName are the same value, so the next
                // call can recover it from the name.
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);
                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);
                curPaymentLinePO.put("Id", "((" + new Date().getTime()+"))");
                
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode); 
                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);

                String navigatedObject =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");

                // A credit line payment can carry both credit line and credit note details. Their
                // ids go only into the transient JSON.
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {

                        curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_CR");
                    
                        HashMap<String, String> creditLineParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.creditLineParams}");

                        String creditLineId = null;

                        if (null != creditLineParamsMap) {
                            creditLineId = creditLineParamsMap.get("CreditLineId");
                            String creditLineName = creditLineParamsMap.get("CreditLineName");
                            String creditLineSS = creditLineParamsMap.get("CreditLineSS");
                            String creditLineSSN = creditLineParamsMap.get("CreditLineSSN");
                            String legalEntityId  = creditLineParamsMap.get("legalEntityId"); 
                            String legalEntityName = creditLineParamsMap.get("legalEntityName"); 
                            
                            curPaymentLinePO.put("__ORACO__PayToCreditLine_c", creditLineName);
                            curPaymentLinePO.put("__ORACO__ForCreditLineSS_c", creditLineSS);
                            curPaymentLinePO.put("__ORACO__ForCreditLineSSN_c", creditLineSSN);
                            curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                            curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                            // The balance is looked up by the legal entity id, or under key "0"
                            // when there is no id. A missing or empty entry becomes "0". This
                            // overwrites the default put above.
                            if(storeCreditBalances!=null && !storeCreditBalances.isEmpty()){
                                if(legalEntityId!=null && !legalEntityId.isEmpty()){
                                    storeCreditBalance = storeCreditBalances.get(legalEntityId);
                                }
                                else{
                                    storeCreditBalance = storeCreditBalances.get("0");    
                                }
                                
                                if(storeCreditBalance==null || storeCreditBalance.isEmpty()){
                                    storeCreditBalance = "0";
                                }
                             curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);   
                            }
                            
                        }

                        HashMap<String, String> creditNoteParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.creditNoteParams}");
                    
                        String creditNoteId = null;

                        if (null != creditNoteParamsMap) {
                            creditNoteId = creditNoteParamsMap.get("CreditNoteId");
                            String creditNoteName = creditNoteParamsMap.get("CreditNoteName");
                            String creditNoteSS = creditNoteParamsMap.get("CreditNoteSS");
                            String creditNoteSSN = creditNoteParamsMap.get("CreditNoteSSN");
                            String creditNoteLN = creditNoteParamsMap.get("CreditNoteLN");
                            curPaymentLinePO.put("__ORACO__PayToCreditNote_c", creditNoteName);
                            curPaymentLinePO.put("__ORACO__CreditNoteSS_c", creditNoteSS);
                            curPaymentLinePO.put("__ORACO__CreditNoteSSN_c", creditNoteSSN);
                            curPaymentLinePO.put("__ORACO__CreditNoteLN_c", creditNoteLN);
                           
                        }
                    
                        JSONObject mTransientJson = new JSONObject();

                        if(null!=creditLineId){
                            mTransientJson.put("Trans_CreditLineId",creditLineId);
                        }
                        if(null!=creditNoteId){
                            mTransientJson.put("Trans_CreditNoteId",creditNoteId);
                        }
                        curPaymentLinePO.put("__transientData", mTransientJson.toString());
                  
                    
                }

                // CREDITLINE does not contain INVOICE, so at most one of these two blocks sets
                // PayFor and the transient data.
                if (null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE")) {
                        
                        curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    
                        HashMap<String, String> invoiceParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParams}");
                        String invoiceId = null;
                        if (null != invoiceParamsMap) {
                            invoiceId = invoiceParamsMap.get("InvoiceId");
                            String invoiceName = invoiceParamsMap.get("InvoiceName");
                            String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                            String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                            String legalEntityId  = invoiceParamsMap.get("legalEntityId"); 
                            String legalEntityName = invoiceParamsMap.get("legalEntityName"); 
                            
                            curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                            curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                            curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                            curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                            curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                            if(storeCreditBalances!=null && !storeCreditBalances.isEmpty()){
                                if(legalEntityId!=null && !legalEntityId.isEmpty()){
                                    storeCreditBalance = storeCreditBalances.get(legalEntityId);
                                }
                                else{
                                    storeCreditBalance = storeCreditBalances.get("0");    
                                }
                                
                                if(storeCreditBalance==null || storeCreditBalance.isEmpty()){
                                    storeCreditBalance = "0";
                                }
                              curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);   
                            }
                            
                        }


                        JSONObject mTransientJson = new JSONObject();
                        if(null!=invoiceId){
                            mTransientJson.put("Trans_InvoiceId",invoiceId);
                        }
                        curPaymentLinePO.put("__transientData", mTransientJson.toString());
                  
                    
                }

                // The new line goes first, which is the line that the numbering above reads on the
                // next call.
                curPaymentLines.add(0, curPaymentLinePO);

                super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
                retPaymentLineRowKey = curPaymentLinePO.getKey();


                // The new line's Id is stored as the expanded row.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
                
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", 0));
                
                       if (scriptOutcomeMsges.length() > 0) {
                           String messages = scriptOutcomeMsges.toString();
                           ScriptingUtil.showAlert("Activity", messages);  
                       }
                
                // The provider refresh and the flushed data change event make the UI show the new
                // line without a refetch.
                providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();
           } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs after the try block, so the count is published even when creating the line
        // failed.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                      curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return retPaymentLineRowKey;
    }


    //Function to create a payment line record corresponding to a invoice


    /**
     * Creates PaymentLine for one or more invoices
     * @param accountId - Account Id
     * @param accountName - Account name
     * @param paymentId - Payment id against which record payment lines are created
     * @param paymentName - Payment name
     * @param currencyCode - currency code
     * @return row key of newly created payment line
     */
    public String createPaymentLineMultiInvoice(String accountId, String accountName, String paymentId, String paymentName, String currencyCode)
    {
        final String LOG_METHOD = "createPaymentLineMultiInvoice()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);

        fetchPaymentType();
        fetchPayFor();
        fetchCoupon();
        fetchBankAccountForCheckPayment();

        // The row key to be returned from this function
        String retPaymentLineRowKey = null;

        //The payment line most recently created
        PersistenceObject curPaymentLinePO = null;

        //Payment to which the payment line belongs
        String paymentSSN = null;
        String paymentSS = null;

        //retrieve SSN and SS for payment
        CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

        if (null != curPayments)
        {
            for (int i=0; i<curPayments.size(); i++)
            {
                String curPaymentId = (String)((PersistenceObject)curPayments.get(i)).get("Id");

                if (null != curPaymentId && curPaymentId.equals(paymentId))
                {
                    paymentSSN = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSSN_c");
                    paymentSS = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSS_c");
                }
            }
        }
        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances  = null;
        try {
            // Any failure reading the cached balances is swallowed; a null result triggers a fresh
            // fetch below.
            storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception e) {
            e.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }
        //Read the payment line collection in the master provider
        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        // Fetch the payment lines when they are not loaded yet
        if (null == curPaymentLines)
        {
            //Create a new paymentLines collection
            ArrayList<String> queryNames = new ArrayList<String>();

            if (!isDemoMode())
            {
                queryNames.add("default");
            }

            // The payment id is placed in page flow scope before the fetch, presumably so the
            // query can filter by it.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        }
        ArrayList<String> payLineIds = new ArrayList<String>();
        if (null != curPaymentLines)
        {
            // Expects the invoice list to be set in application scope before this call; it is
            // dereferenced without a null check.
            ArrayList<HashMap<String, String>> invoiceParamsMapList = (ArrayList)AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParamsList}");
            // One payment line is created per invoice parameter map; a null entry still yields a
            // line, just without invoice fields.
            for (int idx = 0; idx < invoiceParamsMapList.size(); idx++) {
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                curPaymentLinePO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"),
                                                         empty, true);
                curPaymentLinePO.setNewObject(true);

                // Any failure while building one line, such as a record name without a space or
                // hyphen or a non-numeric number, is printed and skips only that line; the
                // remaining invoices are still processed.
                try
                {
                    //Have a dummy payment number
                    int paymentNum = curPaymentLines.size() + 1;

                    // With no existing lines the number is size + 1, i.e. 1; otherwise it is one
                    // more than the number parsed from the first line's name.
                    if (curPaymentLines.size() > 0)
                    {
                        String firstPaymentName = (String)((PersistenceObject)curPaymentLines.get(0)).get("RecordName");
                        // The payment number is the text between the first space and the first
                        // hyphen of the first line's name, e.g. "Payment 3-PAY01" gives "3". New
                        // lines are inserted at index 0, so the first line holds the highest
                        // number so far.
                        String firstPaymentNum = firstPaymentName.substring(firstPaymentName.indexOf(" ")+1, firstPaymentName.indexOf("-"));

                        //trim leading and trailing whitespace characters
                        firstPaymentNum = firstPaymentNum.trim();
                        paymentNum = Integer.parseInt(firstPaymentNum);

                        //Increment payment number
                        paymentNum++;
                    }
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c",paymentSSN);
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c",paymentSS);
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                    //Set name for new payment
                    curPaymentLinePO.put("RecordName", "Payment " +paymentNum+ "-" + paymentName);
                    // The temporary id is the current time in milliseconds plus the invoice's
                    // index, wrapped in double parentheses, so lines made in one millisecond differ.
                    curPaymentLinePO.put("Id", "((" + (new Date().getTime() + idx) + "))");

                    curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                    curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);

                    curPaymentLinePO.put("CurrencyCode", currencyCode);

                    // Add pre-defined transient attributes for amount and quantity validation
                    curPaymentLinePO.putXXX("amountValidationFail", false);
                    curPaymentLinePO.putXXX("amountValidationMsg", null);
                    curPaymentLinePO.putXXX("qtyValidationFail", false);
                    curPaymentLinePO.putXXX("qtyValidationMsg", null);
                    // Starts at "0" for the first invoice; later invoices start with whatever
                    // balance the previous invoice's legal entity resolved to, unless it is
                    // overwritten below.
                    curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                    //Make Pay/Refund field as Payment
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");

                    // Read the invoice details from the invoice parameters
                    HashMap<String, String> invoiceParamsMap = invoiceParamsMapList.get(idx);
                    String invoiceId = null;
                    if (null != invoiceParamsMap)
                    {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");

                        // Write the above values to current payment line record
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                       
                        // The balance is looked up by legal entity id, falling back to key "0"
                        // when the invoice has none; a missing or empty value becomes "0". If the
                        // map is null or empty, the line keeps the value set above.
                        if ((null != storeCreditBalances) && (!storeCreditBalances.isEmpty())) {
                            if ((null != legalEntityId) && (!legalEntityId.isEmpty())) {
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            } else {
                                storeCreditBalance = storeCreditBalances.get("0");
                            }
                            if ((null == storeCreditBalance) || (storeCreditBalance.isEmpty())) {
                                storeCreditBalance = "0";
                            }
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }

                    // Create transient filter data for the payment line record
                    JSONObject mTransientJson = new JSONObject();
                    if (null != invoiceId)
                    {
                        mTransientJson.put("Trans_InvoiceId", invoiceId);
                    }

                    // Store the transient data with the payment line record
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());

                    //Add the payment line to the PaymentLine collection
                    curPaymentLines.add(0, curPaymentLinePO);
                    // Record names are collected so the new lines can be found again by name after
                    // the collection is stored back.
                    payLineIds.add((String) curPaymentLinePO.get("RecordName"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Update the content of the payment list again in the data control
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);

            //Raise oncreate event defined in the payment line record
            StringBuilder scriptOutcomeMsgs = new StringBuilder();

            // The on-create event is raised with each new line's current index in the collection.
            // Lines are matched by name, so the first line with an equal name wins.
            for (int j = 0; j < payLineIds.size(); j++) {
                for (int i=0; i<curPaymentLines.size(); i++) {
                    if (payLineIds.get(j).equals(((String)((PersistenceObject)curPaymentLines.get(i)).get("RecordName")))) {
                        scriptOutcomeMsgs.append(raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", i));
                        break;
                    }
                }
            }
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert("Activity", messages);
            }

            // Returns the key of the line created last. If the final iteration threw, this is
            // still the key of that unfinished line, which was never added.
            retPaymentLineRowKey = curPaymentLinePO.getKey();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
            //Update the provider of the payment lines to let it know that data changed
            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        // This runs even when the payment line collection could not be loaded.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);

        return retPaymentLineRowKey;
    }


    //Sums the amount due across all credit lines and stores the total in the page flow scope
    public void checkCreditLinesAmoutDue() {
        final String LOG_METHOD = "checkCreditLinesAmoutDue()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);

       ArrayList<String> queryNames1 = new ArrayList<String>();

       if (!isDemoMode())
       {
           queryNames1.add("default");
       }

       fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        //Read the credit lines in the master provider
        CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CreditLineDSD_cMaster");

        PersistenceObject creditLine = null;
        // Empty or missing amounts count as zero.
        BigDecimal totalCLineAmountDue = new BigDecimal(0);

        for (int i=0; i<creditLineCollection.size(); i++)
        {
            creditLine = (PersistenceObject) creditLineCollection.get(i);
            String amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
            if (null == amountDue || "".equals(amountDue)) {
                amountDue = "0";
            }
            BigDecimal amtDue = new BigDecimal(amountDue);
            totalCLineAmountDue = totalCLineAmountDue.add(amtDue);
        }

        // Only the integer part of the total is stored; intValue truncates, e.g. 12.75 becomes 12.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalCLineAmountDue}", totalCLineAmountDue.intValue()) ;
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
    }


    /**
     * Sets the store credit balance of the current payment line from the balance of its legal entity
     */
    public void updateStoreCreditBalance() {
        // Defaults to "0" when no balances are cached, and when the entity has no entry or an
        // empty value.
        String storeCreditBalance = "0";
        AmxIteratorBinding ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
        PersistenceObject curPaymentLinePO = (PersistenceObject) object.getInstance();
        String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        if ((null != storeCreditBalances) && (!storeCreditBalances.isEmpty())) {
            if ((null != legalEntityId) && (!legalEntityId.isEmpty())) {
                storeCreditBalance = storeCreditBalances.get(legalEntityId);
            } else {
                storeCreditBalance = storeCreditBalances.get("0");
            }
            if ((null == storeCreditBalance) || (storeCreditBalance.isEmpty())) {
                storeCreditBalance = "0";
            }
        }
        curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    }


    /**
     * Restores input(or the original amount present in payment line record) back to the store credit balance
     * @param curPaymentLinePO - the input value which has to be restored to store credit balance
     * @param isCreate - when false, the store credit records are updated and committed as well
     */
    private void restoreStoreCreditBalance(PersistenceObject curPaymentLinePO, boolean isCreate) {
        try {
            HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            String oldAmount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
            if ((null == oldAmount) || (oldAmount.isEmpty()) || (oldAmount.equals("0"))) {
                return;
            }
            BigDecimal restoreDiff = new BigDecimal(oldAmount);
            String legalEntityId = (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            if ((null == legalEntityId) || (legalEntityId.isEmpty())) {
                legalEntityId = "0";
            }
            BigDecimal oldBalance = new BigDecimal(storeCreditBalances.get(legalEntityId));
            BigDecimal newBalance = oldBalance.add(restoreDiff);
            storeCreditBalances.put(legalEntityId, newBalance.toString());
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);
            // Lines of the same entity shown on the page are refreshed before the store credit
            // records are touched.
            updateStoreCreditBalanceAcrossPaymentLines(curPaymentLinePO);
            if (!isCreate) {
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                // Only the first 21 store credit records, indexes 0 to 20, are searched.
                super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 20, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                CollectionOfPersistenceObjects storeCreditPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
                for(int index = 0; index < storeCreditPOS.size(); index++){   
                    String scLegalEntityId =
                        (String)((PersistenceObject)storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");
                    if ((null == scLegalEntityId) || (scLegalEntityId.isEmpty())) {
                        scLegalEntityId = "0";
                    }
                    if ((null == legalEntityId) || (legalEntityId.isEmpty())) {
                        legalEntityId = "0";
                    }
                    // legalEntityId has already been normalised to "0", so only the first
                    // condition can match; the first record with the same entity receives the new
                    // balance, and the change is then committed.
                    if (((null != legalEntityId) && (legalEntityId.equals(scLegalEntityId))) || ((null == legalEntityId) && (scLegalEntityId.equals("0")))) {
                        String newBalanceAmount = storeCreditBalances.get(scLegalEntityId);
                        ((PersistenceObject)storeCreditPOS.get(index)).put("__ORACO__Amount_c", newBalanceAmount);
                        break;
                    }
                }
                super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                super.commitType("__ORACO__StoreCredit_cMaster");
            }
        } catch(Exception e) {
            e.getMessage();
        }
    }


    /**
     * Updates the store credit balance across all payment lines of the same legal entity whose payment type is ORA_ACO_PAYMENT_TYPE_STORECR
     * @param curPaymentLinePO - The payment line whose amount is being updated
     */
    public void updateStoreCreditBalanceAcrossPaymentLines(PersistenceObject curPaymentLinePO) {
        try {
            HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            AmxIteratorBinding ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
            String curPaymentLineLE = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            if ((null == curPaymentLineLE) || (curPaymentLineLE.isEmpty())) {
                curPaymentLineLE = "0";
            }
            BasicIterator iter = ib.getIterator();
            iter.first();
            // The loop reads the current row rather than using the index, so first() and next()
            // decide which row is read.
            for(int i=0;i<iter.getTotalRowCount();i++) {
                ConcreteJavaMapObject cjmo = (ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) cjmo.getInstance();
                String paymentType = (String) po.get("__ORACO__Type_c");
                if ((null != paymentType) && (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR"))) {
                    String paymentLineLE = (String) po.get("__ORACO__LegalEntity_Id_c");
                    String oldStoreCreditBalance = (String)po.get("storeCreditBalance");
                    if ((null == paymentLineLE) || (paymentLineLE.isEmpty())) {
                        paymentLineLE = "0";
                    }
                    if (paymentLineLE.equals(curPaymentLineLE)) {
                        String newStoreCreditBalance = storeCreditBalances.get(paymentLineLE);
                        po.putXXX("storeCreditBalance", newStoreCreditBalance);
                        po.propertyChangeSupport.firePropertyChange("storeCreditBalance", oldStoreCreditBalance, newStoreCreditBalance);
                    }
                }
                iter.next();
            }
            iter.setCurrentRowWithKey(curPaymentLinePO.getKey());
        } catch(Exception e) {
            e.getMessage();
        }
    }


    /**
     * Fetches the following attributes from the store credit record
     * <ul>
     * <li>Amount</li>
     * <li>Legal Entity Id</li>
     * </ul>
     * @return store credit balances - The above data attributes are returned as a HashMap where Legal Entity is returned as
     * key, while the Amount is returned as its corresponding value
     */
    private HashMap<String,String> fetchStoreCreditBalances() {
        HashMap<String, String> storeCreditBalances = null;
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 20, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects storeCredit =
                (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
            if ((null != storeCredit) && (!storeCredit.isEmpty())) {
                storeCreditBalances = new HashMap<String, String>();
                for (PersistenceObject storeCreditPO : storeCredit) {
                    String storeCreditBal = (String) storeCreditPO.get("__ORACO__Amount_c");
                    String storeCreditAssocLE =
                        (String) storeCreditPO.get("__ORACO__LegalEntity_Id_c");
                    if ((null == storeCreditAssocLE) || (storeCreditAssocLE.isEmpty())) {
                        storeCreditAssocLE = "0";
                    }
                    storeCreditBalances.put(storeCreditAssocLE, storeCreditBal);
                }
            }
        } catch (Exception ex) { 
            ex.getMessage();
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);
        return storeCreditBalances;
    }


    /**
     * Method that fetches Payment and PaymentLine objects based on paymentId passed.
     * @param paymentId Primary key of payment
     * @return the key of the persistence object
     *
     */
    public String getPaymentRowKey(String paymentId) {
        try {
            final String LOG_METHOD = "getPaymentRowKey()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            FragmentBean mFragmentBean = new FragmentBean();
            final String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}", pageFragmentName);
            fetchPaymentType();
            fetchPayFor();
            fetchCoupon();
            fetchBankAccountForCheckPayment();
            String storeCreditBalance = "0";
            HashMap<String, String> storeCreditBalances = null;
            try {
                // A failed lookup is ignored on purpose. storeCreditBalances stays null, so the
                // null check below reloads the balances instead of stopping the payment load.
                storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            } catch (Exception e) {
                String message = e.getMessage();
            }
            // From here on storeCreditBalances is assumed non-null. The store credit branch in the
            // loop reads from it without a check.
            if (storeCreditBalances == null) {
                storeCreditBalances = fetchStoreCreditBalances();
            }
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object PartyName = userSettingsBean.get("PartyName");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);
            PersistenceObject curPaymentPO = null;
            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query name list stays empty, so the fetches below run with no named
            // query. Every fetch helper in this class follows the same rule.
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            // The payment id goes into page flow scope before the two fetches, so it is already in
            // place when they run.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
            fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects paymentPOS =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
            // This assumes the detail fetch returned at least one payment. An empty collection
            // makes get(0) throw, and the error reaches the caller through rethrow.
            curPaymentPO = (PersistenceObject)paymentPOS.get(0);
            String mTransientData = (String)((PersistenceObject)paymentPOS.get(0)).getTransientData();
            // The amount due lives only in the transient JSON. It is copied into a real attribute
            // and the collection is stored again so the page can bind to it.
            if (null != mTransientData) {
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                String amountDue = (String)mTransientJson.get("Trans_AmountDue");
                ((PersistenceObject)paymentPOS.get(0)).putXXX("Trans_AmountDue", amountDue);
                super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
            }
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            // Validation flags and messages are reset on every line, so the edit page opens with
            // no errors left over from an earlier visit.
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                String payType = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).get("__ORACO__Type_c");
                ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("amountValidationFail", false);
                ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("amountValidationMsg", null);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("qtyValidationFail", false);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("qtyValidationMsg", null);
                ((PersistenceObject)currentPaymentLineCollection.get(i))
                .putXXX("storeCreditBalance", storeCreditBalance);
                String legalEntityId =
                    (String)((PersistenceObject)currentPaymentLineCollection.get(i))
                    .get("__ORACO__LegalEntity_Id_c");
                String mTransientDataPayLine =
                    (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                JSONObject mTransientJsonPayLine = new JSONObject();
                // Credit details are read only for credit line payments that carry non-empty
                // transient data. A line with empty or missing data keeps its current credit
                // attributes.
                if (null != mTransientDataPayLine && mTransientDataPayLine.length() > 0 &&
                    null != payType && payType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                    mTransientJsonPayLine = Utility.readJsonFromString(mTransientDataPayLine);
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("Trans_CreditAvailable",
                            mTransientJsonPayLine.getString("Trans_CreditAvailable"));
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("Trans_CreditNoteAvailable",
                            mTransientJsonPayLine.getInt("Trans_CreditNoteAvailable"));

                }
                // Store credit balances are keyed by legal entity id. A line with a null or empty
                // legal entity uses the "0" key instead.
                if (null != payType && payType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
                    if (legalEntityId != null && !legalEntityId.isEmpty()) {
                        storeCreditBalance = storeCreditBalances.get(legalEntityId);
                    } else {
                        storeCreditBalance = storeCreditBalances.get("0");
                    }
                    // A missing or empty balance becomes "0", so the page always gets a numeric
                    // string.
                    if (storeCreditBalance == null || storeCreditBalance.isEmpty()) {
                        storeCreditBalance = "0";
                    }
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("storeCreditBalance", storeCreditBalance);
                    ((PersistenceObject)currentPaymentLineCollection.get(i))
                    .putXXX("oldAmount",
                            ((PersistenceObject)currentPaymentLineCollection.get(i))
                            .get("__ORACO__Amount_c"));
                }
            }
            // The collection is put back after the loop so the values added with putXXX are what
            // the page binds to.
            super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
            // The row count is published separately for the page to read.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                          currentPaymentLineCollection.size());
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            // The currency list is fetched after the method exit log entry, so its time is not
            // covered by the entry/exit pair.
            fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0,
                         499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            return curPaymentPO.getKey();
        } catch (Throwable undeclared) {
            // Any throwable, checked ones included, is passed to rethrow. This way the method
            // needs no throws clause.
            throw rethrow(undeclared);
        }
    }


    /**
     * Copies the credit details of credit line payment lines from their transient data.
     */
    private void processPaymentLine() {
        try {
            final String LOG_METHOD = "processPaymentLine()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            final CollectionOfPersistenceObjects paymentLinePOS =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

            // If nothing has been fetched yet there is no collection, and the method does nothing.
            if (null != paymentLinePOS) {
                for (int i = 0; i < paymentLinePOS.size(); i++) {
                    String payType =
                        (String)((PersistenceObject)paymentLinePOS.get(i)).get("__ORACO__Type_c");
                    // Unlike getPaymentRowKey, this check ignores case when it matches the credit
                    // line type.
                    if (null != payType &&
                        payType.equalsIgnoreCase("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                        String mTransientData =
                            (String)((PersistenceObject)paymentLinePOS.get(i)).getTransientData();
                        JSONObject mTransientJson = new JSONObject();
                        if (null != mTransientData && mTransientData.length() > 0) {
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                            ((PersistenceObject)paymentLinePOS.get(i))
                            .putXXX("Trans_CreditAvailable",
                                    mTransientJson.getString("Trans_CreditAvailable"));
                            ((PersistenceObject)paymentLinePOS.get(i))
                            .putXXX("Trans_CreditNoteAvailable",
                                    mTransientJson.getInt("Trans_CreditNoteAvailable"));
                        }


                    }
                }
                super.put("__ORACO__PaymentLineDSD_cMaster", paymentLinePOS);
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }



    /**
     * Populates Coupon coupon drop down.
     */
    public void fetchCoupon() {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        ArrayList<SelectItem> couponList = new ArrayList<SelectItem>();
        // A blank first entry lets the drop down show no coupon as selected.
        SelectItem si = new SelectItem("", "");
        couponList.add(si);
        CollectionOfPersistenceObjects couponsColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
        // The list is published even when no coupons come back, holding only the blank entry.
        if (couponsColl != null) {
            for (int i = 0; i < couponsColl.size(); i++) {
                String label =
                    (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
                String couponValue =
                    (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
                String value = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
                si = new SelectItem(value, label);
                couponList.add(si);
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponList}", couponList);
    }


    /**
     * This method is used to fetch Coupon Value.
     */
    public void getCouponValue(String couponId) {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        // The coupon id goes into page flow scope before the fetch, so it is already in place when
        // the fetch runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponId}", couponId);
        fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects couponsColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
        // The value is reset to "0" first. It stays "0" when couponId is null, matches no coupon,
        // or no coupons come back.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}", "0");
        if (couponsColl != null) {
            for (int i = 0; i < couponsColl.size(); i++) {
                String couponValue =
                    (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
                String curCouponId = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
                String curCouponName =
                    (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
                // Ids are compared without regard to case. The first match wins, and the loop ends
                // there.
                if (null != couponId && couponId.equalsIgnoreCase(curCouponId)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}", couponValue);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponId}", couponId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponName}", curCouponName);

                    return;
                }
            }
        }
    }


    /**
     * This method is used to fetch route status.
     */
    public void fetchRouteStatus() {
        ArrayList<String> queryNames = new ArrayList<String>();
        String downloadedRouteStatus =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
        // A null preference leaves RouteStatus unchanged. Every non-null value that is not listed
        // falls to the not started text, just like DOWNLOADED and ACCEPTED.
        if (null != downloadedRouteStatus) {
            switch (downloadedRouteStatus) {
            case ("DOWNLOADED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case ("ACCEPTED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case ("INPROGRESS"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.InProgress.RouteInProgress"));
                break;
            case ("FINISHED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.Finished.RouteFinished"));
                break;
            case ("SETTLED"):
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.Settled.RouteSettled"));
                break;
            default:
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                              resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            }
        }
    }


    /**
     * Builds the pay for drop down from the ORA_ACO_PAYMENT_LINE_PAY_FOR lookups, filtered by the
     * page the user came from.
     */
    public void fetchPayFor() {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("ORA_ACO_PAYMENT_LINE_PAY_FOR");
        }
        fetchObjects("Lookups", queryNames, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
        SelectItem si = null;
        CollectionOfPersistenceObjects paymentTypeLookups =
            (CollectionOfPersistenceObjects)super.get("Lookups");
        // A blank first entry allows no selection.
        si = new SelectItem("", "");
        payForList.add(si);
        String navigatedObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
        if (paymentTypeLookups != null) {
            for (int i = 0; i < paymentTypeLookups.size(); i++) {
                String label =
                    (String)((PersistenceObject)paymentTypeLookups.get(i)).get("Meaning");
                String value =
                    (String)((PersistenceObject)paymentTypeLookups.get(i)).get("LookupCode");
                si = new SelectItem(value, label);
                // Coming from a credit line, only the credit line code is offered. The match on
                // navigatedObject ignores case and must be exact.
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {
                    if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_CR")) {
                        payForList.add(si);
                    }
                } else if (null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE")) {
                    if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_INV")) {
                        payForList.add(si);
                    }
                } else {
                    payForList.add(si);
                }
            }
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PayForList}", payForList);
    }


    /**
     * Fetches the organization objects and stores the primary contact party id of the account.
     */
    public String fetchOrganizationObjects() {
        // The result of this check is not used here. It is called only for its side effects.
        RestApiVersionHandler.isRestApiR131805orAbove();

        //disable rendering of the launcher
        AdfmfJavaUtilities.setELValue("#{applicationScope.RenderLauncher}", false);
        // The inherited fetch runs first. Its return value is what this method returns, even when
        // the fallback below runs.
        String value = super.fetchObjects();
        // query the BO directly by PartyId when nothing was fetched
        CollectionOfPersistenceObjects mOraganizationDetailCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        // If the normal fetch found nothing, the byPartyId query is tried, limited to a single
        // row.
        if (CommonUtilBean.isEmpty(mOraganizationDetailCollection)) {
            ArrayList<String> mQueryNames = new ArrayList<String>();
            mQueryNames.add("byPartyId");
            fetchObjects("OrganizationDetail", mQueryNames,
                         0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            mOraganizationDetailCollection =
                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        }

        // Only the first organization is read. If both fetches come back empty,
        // PrimaryContactPartyId is left as it was.
        if (null != mOraganizationDetailCollection && !mOraganizationDetailCollection.isEmpty()) {
            PersistenceObject mAccountDetailPO = (PersistenceObject)mOraganizationDetailCollection.get(0);
            String mPrimaryContactId =
                (String)mAccountDetailPO.get("PrimaryContactPartyId");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PrimaryContactPartyId}", mPrimaryContactId);
        }
        processOrganization();
        fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ACCOUNT");
        return value;
    }



    /**
     * This method submits the Deliver Order screen. The method will do
     * the following
     * <ul>
     *   <li>Validate if we have exceeded the available quantity and show alert if we have exceeded</li>
     *   <li>Copy the signature from the Order Object, as an attachment</li>
     *   <li>Fire Javascript event before save in ORDER and ORDER LINE</li>
     *   <li>Commit changes to the entity objects</li>
     *   <li>Fire Javascript event after save in ORDER and ORDER LINE</li>
     *   <li>Check the containers needed for the delivered products and show an error if they are exceeded</li>
     *   <li>Create an Invoice from the Order</li>
     *   <li>Create a Container Transaction for the Order</li>
     *   <li>Sign Invoice in the Contact's app if applicable</li>
     * </ul>
     * @return 'gotoInvoice', or an empty string when the delivery stops with an alert or an error
     */
    public String deliverOrder() {
        
                    final String LOG_METHOD = "deliverOrder()";
                    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
                    StringBuilder scriptOutcomeMsgs = new StringBuilder();
                    boolean hasFailed = false;
                    try {
                        final CollectionOfPersistenceObjects deliverOrderColl = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cDeliver");
                        CollectionOfPersistenceObjects deliverOrderLineColl = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver");
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, deliverOrderLineColl);
                        HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
                        String legalEntityId = null;
                        HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
                        
                        boolean moreQuantity = validateDeliveredQuantity(deliverOrderColl, deliverOrderLineColl);
                        
                        if (moreQuantity){
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), 
                                                                      "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"), null,
                                                                                                                     resourceBundle.getString("Header.Warning1"),
                                                                                                                     resourceBundle.getString("Action.OK3") });
                            return "";
                            
                            
                        }
                        
                        //Copy the Signature from the Order object into Attachment
                                          
                        String objectName="Order";
                        copySignatureToAttachment((PersistenceObject) deliverOrderColl.get(0),objectName,Boolean.FALSE);
                                  
                        //BEGIN BEFORE SAVE
                        if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs)) {
                                
                                // The order header is committed only when the before save script
                                // reports no failure; raiseBeforeSaveEvent returns true on
                                // failure, hence the negation.
                                super.commitType("__ORACO__OrderDSD_cDeliver");
                                                      
                        
                        //BEGIN AFTER SAVE
                        raiseAfterSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs);
                                
                        } else {
                            //TODO ADFmf Script execution error
                            hasFailed = true;
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Edit. Do not proceed with order lines edit");
                        }
       
                        // Filled by raiseBeforeSaveMultiRow and read by raiseAfterSaveMultiRow, so
                        // the after save events fire for the same rows as the before save events.
                        // It must be the same set instance for both calls.
                        HashSet<Object> dirtyIds = new HashSet<Object>(); //Marks the rows that are dirty
                        // Order lines are saved only if the header save went through, so a failing
                        // header script leaves the lines uncommitted as well.
                        if (!hasFailed) {
                            if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), dirtyIds, "RecordName",
                                                         "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs)) {
                                super.commitType("__ORACO__OrderLineDSD_cDeliver");
                                raiseAfterSaveMultiRow((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), dirtyIds, "RecordName",
                                                       "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs);
                            } else {
                                //TODO ADFmf Script execution error
                                hasFailed = true;
                                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error with script execution for Order Line before save.");
                            }
                        }
                        // Shown whether the saves succeeded or not; the invoice and container
                        // checks below still run after a script failure.
                        ScriptingUtil.showAlert(scriptOutcomeMsgs);
                        //Collect the products of the order lines with a delivered quantity
                        
                        deliverOrderLineColl.forEach(deliverOrderLine -> {
                            // The delivered quantity is stored as a string. A null or non-numeric
                            // value throws here, which is caught by the outer handler and keeps
                            // the user on the page.
                            Integer quantity = Integer.valueOf((String) deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            // Lines with zero delivered quantity, including rows hidden by
                            // deleteDeliverOrderItem, are left out of the container check.
                            if (quantity > 0) {
                                // Keyed by product id, so two lines of the same product keep only
                                // the quantity of the last one visited.
                                prodIdsAndQuantity.put((String) deliverOrderLine.get("__ORACO__Product_Id_c"), (String) deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                            }
                        });
                        PersistenceObject orderPO = (PersistenceObject) deliverOrderColl.get(0);
                        String orderId = (String) orderPO.get("Id");
                        legalEntityId = (String) orderPO.get("__ORACO__LegalEntity_Id_c");
                        // A non-empty result means at least one container class cannot hold the
                        // delivered products; its keys are container class ids.
                        reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, orderId);
                        Boolean isEligibleForDelivery = true;
                        if (!reqContainers.isEmpty()) {
                            isEligibleForDelivery = false;
                        }
                        if (!isEligibleForDelivery) { //Throwing error message for no containers is available for product
                            Set<String> keys = reqContainers.keySet();
                            String containerName1 = "";
                             String containerName2 = "";
                            int keyCount = keys.size();
                            // Counter is 1-based so that it equals keyCount on the last key and
                            // keyCount - 1 on the one before it.
                            int counter = 1;
                            // Builds the names for the message. With one key only containerName1
                            // is set. With several keys, all but the last two get ", " appended,
                            // the second to last is appended without a separator, and the last
                            // goes to containerName2. For three keys A, B, C this gives
                            // containerName1 "A, B" and containerName2 "C".
                            for (String key : keys) {
                                ArrayList<String> queryNames2 = new ArrayList();
                                // In demo mode no query name is passed, so the fetch uses no named
                                // query.
                                if (!isDemoMode()) {
                                    queryNames2.add("default");
                                }
                                // The container class fetch reads its filter id from this page
                                // flow value, so it must be set before fetchObjects.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", key);
                                this.fetchObjects("__ORACO__ContainerClass_cMaster", queryNames2, 0, 499, "default",
                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                CollectionOfPersistenceObjects containerClassCollection =
                                    (CollectionOfPersistenceObjects) super.get("__ORACO__ContainerClass_cMaster");
                                // A container class that cannot be loaded stops the whole delivery
                                // with an alert; the order and its lines are already committed at
                                // this point.
                                if (CommonUtilBean.isEmpty(containerClassCollection)){
                                                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not create invoice. Container class collection was empty for container class Id" + key + "for Order" + orderId);
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", 
                                                                                  CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                                                    
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", 
                                                                                  CommonUtilBean.getMessageFailSafe("ACO_ORDER_CONT_ERROR")); 
                                                    
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                                                    // "reloadBack" is the action the alert popup runs
                                                    // when it is dismissed.
                                                    AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                                                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                      "showAlertPopup1", new Object[] { });return ""; 
                                    
                                }
                                // Only the first record is used; the fetch is filtered by the
                                // single container class id.
                                PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);
                                if (keyCount == 1) {
                                   
                                    containerName1 = (String) containerClassPO.get("RecordName");
                                } else if (keyCount == counter){
                                    containerName2= (String) containerClassPO.get("RecordName");
                                }else if (keyCount -1 == counter){
                                     containerName1 =containerName1+ (String) containerClassPO.get("RecordName");
                                } else {
                                    containerName1 = containerName1 +(String) containerClassPO.get("RecordName") + ", ";
                                }
                                counter++;
                                
                            }
                            String mErrorMessage = "";
                            // One container uses the message with the {NAME_CONTAINER}
                            // placeholder; several use the one with {CON1} and {CON2}, where
                            // {CON1} holds all names but the last.
                            if (keyCount == 1) { // For only One container
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                            mErrorMessage =mErrorMessage.replace("{NAME_CONTAINER}",containerName1); 
                            }else {//Multiple containers
                                mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                                mErrorMessage =mErrorMessage.replace("{CON1}",containerName1); 
                                mErrorMessage =mErrorMessage.replace("{CON2}",containerName2);                                
                            }
                            
                            // Reduces the container result to product id and quantity for the
                            // error page. Entries with the same product id overwrite each other.
                            HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();
                            for (Map.Entry<String, ContainerProdQtyBean> entry: reqContainers.entrySet()) {
                                ContainerProdQtyBean prodBean = entry.getValue();
                                prodIdsAndQuant.put(prodBean.getProdId(), prodBean.getQuantity());
                            }
                            // These page flow values are set before the error message is shown so
                            // that it can read them.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",prodIdsAndQuant);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}", legalEntityId);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",orderId);  
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",Boolean.TRUE);  
                            __ORACO__OrderDSD_cBean orderService = new __ORACO__OrderDSD_cBean();
                            orderService.showContainerErrorMessage(mErrorMessage); 
                            return ""; 
                            
                        } else {
                            // The result is compared as the string "false"; any other value,
                            // including "true", lets the delivery go on.
                            String isInvoiceCreated = createInvoiceForOrder(null, orderId);
                            if (isInvoiceCreated.equals("false")){
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", 
                                                              CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", 
                                                              CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"));
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                  "showAlertPopup1", new Object[] { });
                                return ""; 
                            }
                            // Runs only after the invoice exists, so the container transactions
                            // belong to a delivered order.
                            createContainerClassTxnRecords(orderId);
                            
                            // A null value here throws on unboxing; the outer handler catches
                            // that.
                            Boolean showInContactsApp =
                                (Boolean) AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
                            if (showInContactsApp) {
                                //Here we want to sign invoice.
                                String accountId =
                                    (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                                // The invoice id and number are read from page flow scope, where
                                // the invoice creation above is expected to have left them.
                                String invoiceId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                                String invoiceNumber =
                                    (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c", invoiceNumber,
                                                                "Invoice", accountId, "__ORACO__InvoiceLineDSD_c");
                            }
                        } 
                        
                      } catch (Exception e) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                            return "";
                        }
                    
                    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                    // An exception caught above keeps the user on the page, as the explicit early
                    // returns do.
                    return "gotoInvoice";
        
    }

    
    /**
     * Hides an Order Item in Deliver Order Screen and sets its delivered quantity to 0
     * @param rowKey key of the order line row to remove
     */
    public void deleteDeliverOrderItem(String rowKey) {
        final String LOG_METHOD = "deleteDeliverOrderItem()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            PersistenceObject po =
                _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), rowKey);
            // The row stays in the collection but is hidden and counts as zero delivered, so
            // deliverOrder skips it in the container check.
            po.putXXX("renderRow", "false");
            po.put("__ORACO__QuantDelAtCreate_c", "0");
            Integer deliverOrderSizeTemp =
                (Integer) AdfmfJavaUtilities.getELValue("#{pageFlowScope.deliverOrderSize}");
            // A null deliverOrderSize throws on unboxing; the outer handler catches it and the row
            // stays hidden with quantity 0.
            deliverOrderSizeTemp--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.deliverOrderSize}", deliverOrderSizeTemp);
            // Refresh and flush so the list redraws without the hidden row.
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    /**
     * Sets visitHistoryCount to the number of fetched timeline records, or 0 when the collection
     * is null.
     */
    private void processOrganization() {
        final String LOG_METHOD = "processOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final ArrayList<String> queryNames = new ArrayList();
            queryNames.add("default");
            this.fetchObjects("ActivityTimelineMaster", queryNames,0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects visitHistoryCollection =
                (CollectionOfPersistenceObjects) super.get("ActivityTimelineMaster");
            if (null != visitHistoryCollection) {
                int visitHistoryCount = new Integer(visitHistoryCollection.size());
                 AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", visitHistoryCount);
            } else {
                AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", 0);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    /**
     * This method commits the Shopping Cart with the current state of data
     */
    public void commitShoppingCart() {
        final String LOG_METHOD = "commitShoppingCart()";
        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            if (null == currentCartCollection) {
                return;
            }
           
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            
            // Discount values are restored before the cart is written back and committed.
            currentCartCollection = shoppingCartService.restoreDiscountValues(currentCartCollection);
            
            super.put("__ORACO__ShoppingCart_cMaster", currentCartCollection);
            // The false argument is passed through to commitType; its meaning is defined in
            // CGBaseDataControl.
            super.commitType("__ORACO__ShoppingCart_cMaster",false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // These application scope values are cleared even when the commit failed or there was no
        // cart to commit.
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Stores the No Service reason on the Activity, triggers Before and After Save events and commits the 
     * Activity Object to the local database 
     * @return 'Back', or an empty string when no reason is given, there is no activity or the before save script fails
     */
    public String commitNoService() { 
        
        final String LOG_METHOD = "commitNoService()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean beforeSaveFailure = false;
        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            String cancelReason =(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.noServiceProvidedReasonCode}");
            // A null or empty reason stops here with an alert and nothing is saved.
            if (StringUtils.isEmpty(cancelReason)) {
            
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", 
                                                          new Object[] {"Please provide a reason for No Service Provided", 
                                                                       null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3")});
                return ""; 
            }          
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");            
            // No activity loaded means nothing is saved and the screen stays open.
            if(CommonUtilBean.isEmpty(currentActivity))return ""; 
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);
            if (null != activityPO) {
                activityPO.put_internal("__ORACO__NoServiceReason_c", cancelReason);
                activityPO.put_internal("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_NSERVICED");
            }
            super.put("ActivityDetail", currentActivity);
            // The activity is committed before the before save script runs, so the reason and
            // status are stored even if the script then fails.
            super.commitType("ActivityDetail");
            if (!raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)) {
                // A second commit takes in any changes the before save script made.
                super.commitType("ActivityDetail");
                raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
            } else {
                beforeSaveFailure = true;
            }
            
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert(messages);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    
        // Only a before save failure keeps the screen open; an exception still returns "Back".
        if(beforeSaveFailure)return "";
       
       return "Back";
    }


    /**
     * commitDeliverShipment
     * @return navcontext
     */
    public String commitDeliverShipment() {

        final String LOG_METHOD = "commitDeliverShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects shipmentCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
            CollectionOfPersistenceObjects shipmentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");

            // With no shipment collection loaded there is nothing to invoice. Clearing gotoInvoice
            // keeps the page from navigating.
            if (null == shipmentCollection) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"),
                                                                          null,
                                                                          resourceBundle.getString("Header.Warning1"),
                                                                          resourceBundle.getString("Action.OK3") });
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "");
                return "";
            }

            // itemKey must hold the id of the shipment being delivered. If it is null, the equals
            // call throws and the catch navigates to the invoice.
            String shipmentId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");


            PersistenceObject currentShipment = null;
            PersistenceObject currentShipmentLine = null;
            HashMap<String, Integer> prodIdsAndQty = new HashMap<String, Integer>();
            for (int i = 0; i < shipmentCollection.size(); i++) {
                currentShipment = (PersistenceObject)shipmentCollection.get(i);
                String currentShipmentId = (String)currentShipment.get("Id");
                HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
                String legalEntityId = null;

                if (shipmentId.equals(currentShipmentId)) {
                    // Every line in the shipment line collection is added here; nothing is checked
                    // against the shipment id. A repeated product id keeps only the last quantity
                    // seen.
                    for (int j = 0; j < shipmentLineCollection.size(); j++) {
                        currentShipmentLine = (PersistenceObject)shipmentLineCollection.get(j);
                        prodIdsAndQuantity.put((String)currentShipmentLine.get("__ORACO__Product_Id_c"),
                                               (String)currentShipmentLine.get("__ORACO__Quantity_c"));
                    }

                    legalEntityId = (String)currentShipment.get("__ORACO__LegalEntity_Id_c");
                    HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
                    reqContainers =
                            checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, shipmentId);
                    // The shipment is deliverable only when the eligibility check returns no
                    // containers over their limit.
                    Boolean isEligibleForDelivery = true;
                    if (!reqContainers.isEmpty()) {
                        isEligibleForDelivery = false;
                    }

                    // At least one container class is over its limit, so no invoice is created.
                    // The shipment context is stored in pageFlowScope so the container error flow
                    // can pick it up, and the method returns an empty outcome.
                    if (!isEligibleForDelivery) {
                        //Container limits exceeded: store the shipment context and show the container error message.
                        String containerName1 = "", containerName2="";
                        PersistenceObject containerClassPO = null;
                        Set<String> keys = reqContainers.keySet();
                        int keyCount = keys.size(), counter=1;
                        for(String key: keys){
                            ArrayList<String> queryNames2 = new ArrayList<String>();
                            if (!isDemoMode()) {
                                queryNames2.add("default");
                            }
                            // The container class id is stored before each fetch. Only row 0 of
                            // the fetched collection is then read as that class.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",
                                                  key);
                            fetchObjects("__ORACO__ContainerClass_cMaster",
                                                 queryNames2, 0, 499, "default",
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            CollectionOfPersistenceObjects containerClassCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
                            // If any container class cannot be loaded, the whole delivery stops
                            // with an alert. No invoice is created and no pageFlowScope context is
                            // stored.
                            if (CommonUtilBean.isEmpty(containerClassCollection)) {
                                CommonLoggingUtils.logSevere(LOG_CLASS, "commitDeliverShipment()",
                                                                 "Could not create invoice. Container class collection was empty for container class Id"+
                                                                 key+"for shipment"+currentShipmentId);
                                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          "Container class data is missing for this account",
                                                                          null,
                                                                          resourceBundle.getString("Header.Warning1"),
                                                                          resourceBundle.getString("Action.OK3") });
                                return "";
                            }
                            containerClassPO = (PersistenceObject)containerClassCollection.get(0);
                            // These branches build the two names for the message. With one key,
                            // only containerName1 is set. With several keys, the last name goes to
                            // containerName2 and the others are joined into containerName1. Only
                            // the second-to-last name gets no trailing ", ". For keys A, B and C
                            // this gives containerName1 "A, B" and containerName2 "C". The order
                            // follows the HashMap key set, so it is not stable.
                            if(keyCount==1){
                                containerName1 = (String)containerClassPO.get("RecordName");
                            }else if(keyCount == counter){
                                containerName2 = (String)containerClassPO.get("RecordName");
                            }else if((keyCount-1)==counter){
                                containerName1 += (String)containerClassPO.get("RecordName");
                            }else{
                                containerName1 += (String)containerClassPO.get("RecordName")+", ";
                            }
                            counter++;
                        }
                        String mErrorMessage = "";
                        // A single container uses the one-name message. Any larger count uses the
                        // two-placeholder message built above.
                        if (keyCount == 1){
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                            mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                        }else{
                            mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                            mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                            mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                        }

                        // This is keyed by product id. If two container entries carry the same
                        // product, the later one overwrites the earlier.
                        HashMap<String, Integer> prodIdsAndQuant =
                        new HashMap<String, Integer>();
                        for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                            ContainerProdQtyBean prodBean = entry.getValue();
                            prodIdsAndQuant.put(prodBean.getProdId(),
                                prodBean.getQuantity());
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",
                                              prodIdsAndQuant);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}",
                                                  legalEntityId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",
                                                  shipmentId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",
                                                      Boolean.FALSE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCollection}",
                                                      shipmentCollection);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentPO}",
                                                      currentShipment);
                        __ORACO__ShipmentDSD_cBean shipmentService =
                                new __ORACO__ShipmentDSD_cBean();
                        shipmentService.showContainerErrorMessage(mErrorMessage);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}",
                                                      "");
                        return "";
                    } else {
                        //Create the invoice for the shipment
                        String isInvoiceCreated =
                                createInvoiceForShipment(null, shipmentId);
                        // The invoice result is compared as the string "false". Any other value,
                        // including "true", goes on to the status change.
                        if (isInvoiceCreated.equals("false")) {
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                      "navigator.notification.alert",
                                                                                      new Object[] {
                                                                                      CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"),
                                                                                      null,
                                                                                      resourceBundle.getString("Header.Warning1"),
                                                                                      resourceBundle.getString("Action.OK3") });
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}",
                                                          "");
                            return "";
                        }
                        changeShipmentStatus(shipmentCollection,
                                             currentShipment);
                        // This stops at the first shipment whose Id matches itemKey. If no
                        // shipment matches, the loop ends without an invoice, and the steps below
                        // still run.
                        break;
                    }

                }
            }
            // This runs after the matching shipment has been invoiced and its status changed, and
            // before the optional signature action.
            createContainerClassTxnRecords(shipmentId);

            Boolean showInContactsApp = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // A null flag here throws on unboxing. The catch below then still navigates to the
            // invoice.
            if (showInContactsApp) {
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String invoiceId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                // The invoice id and number are read from pageFlowScope. They are expected to have
                // been set while the invoice was created.
                super.invokeContactsAppSignAction(invoiceId,"__ORACO__InvoiceDSD_c",invoiceNumber,"Invoice",accountId,"__ORACO__InvoiceLineDSD_c");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "gotoInvoice");
            return "gotoInvoice";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoInvoice}", "gotoInvoice");
            return "gotoInvoice";
        }

    }



    /**
     * addInventoryToCart
     */
    public void addInventoryToCart() {
        final String LOG_METHOD = "addInventoryToCart()";
        try {
            CollectionOfPersistenceObjects shoppingCartCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");

            // An empty collection is created so that the cart bean always receives a non-null
            // collection to add to.
            if (null == shoppingCartCollection || shoppingCartCollection.isEmpty()) {
                createEmptyCollection("__ORACO__ShoppingCart_cMaster");
                shoppingCartCollection =
                        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
            }

            // Instantiate bean service
            __ORACO__ShoppingCart_cBean shoppingCartService =
                new __ORACO__ShoppingCart_cBean();

            // Add the inventory items to shopping cart
            shoppingCartCollection =
                    shoppingCartService.addInventoryToCart(shoppingCartCollection);
            // The collection returned by the bean is put back before the commit, so the commit
            // covers the added items.
            super.put("__ORACO__ShoppingCart_cMaster", shoppingCartCollection);

            // Commit the add to the cart operation
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * deletePaymentLine
     */
    public void deletePaymentLine(String rowKey) {
        final String LOG_METHOD = "deletePaymentLine()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            CollectionOfPersistenceObjects curPaymentLines =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject curPaymentLinePO = null;
            if (null != curPaymentLines) {
                for (int i = 0; i < curPaymentLines.size(); i++) {

                    String curRowKey =
                        ((PersistenceObject)curPaymentLines.get(i)).getKey();

                    String curPaymentLineId =
                        (String)((PersistenceObject)curPaymentLines.get(i)).get("Id");
                    if (curRowKey.equals(rowKey)) {
                        // A line that was never saved is only removed from the in-memory list. Its
                        // store credit is restored first, while the line is still available, and
                        // deleteItem is not called for it.
                        if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                            // For a newly created payment line, restore the store credit balance and drop the line
                           
                            restoreStoreCreditBalance((PersistenceObject)curPaymentLines.get(i),
                                                      true);

                            curPaymentLines.remove(i);

                            break;
                        } else {
                            // For an existing payment line
                            // Get previous payment type
                            String prevPayType =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__Type_c");
                            String prevAmountStr =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__Amount_c");
                            // A missing stored amount counts as zero. The amount is negated so the
                            // credit helpers below reverse what the line had applied.
                            if (null == prevAmountStr) {
                                prevAmountStr = "0";
                            }
                            BigDecimal prevAmount =
                                new BigDecimal(prevAmountStr);
                            prevAmount = prevAmount.negate();

                            if (null != prevPayType &&
                                "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                // If it was a credit line, restore the credit line amount
                                // Get Credit Line Id
                                String mTransientData =
                                    (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                JSONObject mTransientJson = new JSONObject();

                                if (null != mTransientData &&
                                    mTransientData.length() > 0) {
                                    mTransientJson =
                                            Utility.readJsonFromString(mTransientData);
                                }
                                // org.json get throws when the key is absent. A line of this type
                                // therefore needs this key, or the whole delete ends in the outer
                                // catch.
                                String creditLineId =
                                    (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                String prevCreditLineId = null;
                                // The previous credit line id is optional. When it is absent, the
                                // empty catch leaves it null.
                                try {
                                    prevCreditLineId =
                                            (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                                } catch (Exception exp) {
                                }

                                // When the stored previous credit line differs from the current
                                // one, the amount is returned to the previous line. That is the
                                // line it was originally taken from.
                                if (null != prevCreditLineId &&
                                    !creditLineId.equals(prevCreditLineId)) {
                                    creditLineId = prevCreditLineId;
                                }
                                incrementWithCreditLine(creditLineId,
                                                        prevAmount, true);
                            } else if (null != prevPayType &&
                                       "ORA_ACO_PAYMENT_TYPE_STORECR".equals(prevPayType)) {
                                // If it was a store credit, restore the credit amount used. but first delete the store credit transaction
                               
                                deleteStoreCreditTransaction((PersistenceObject)curPaymentLines.get(i));
                                
                                restoreStoreCreditBalance((PersistenceObject)curPaymentLines.get(i),
                                                          false);
                               
                            }

                            // For credit memo
                            String prevPayFor =
                                getPreviousFieldvalue(curPaymentLineId,
                                                      "__ORACO__PaymentLineDSD_c",
                                                      "__ORACO__PayFor_c");
                            // This check is separate from the payment type check, so a line can go
                            // through both reversals.
                            if (null != prevPayFor &&
                                "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                // There was a credit note and credit line used:
                                // Get transient JSON data with creditlines & credit note
                                String mTransientData =
                                    (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                JSONObject mTransientJson = new JSONObject();

                                if (null != mTransientData &&
                                    mTransientData.length() > 0) {
                                    mTransientJson =
                                            Utility.readJsonFromString(mTransientData);
                                }
                                // The credit line and credit note ids must both be present in the
                                // transient data. Their previous ids are optional and override
                                // them when they differ.
                                String creditLineId =
                                    (String)mTransientJson.get("Trans_CreditLineId");
                                String creditNoteId =
                                    (String)mTransientJson.get("Trans_CreditNoteId");
                                // If there are previous credit lines and notes, fetch the values and do the calc
                                String prevCreditLineId = null;
                                String prevCreditNoteId = null;
                                try {
                                    prevCreditLineId =
                                            (String)mTransientJson.get("Trans_PrevCreditLineId");
                                } catch (Exception exp) {
                                }
                                try {
                                    prevCreditNoteId =
                                            (String)mTransientJson.get("Trans_PrevCreditNoteId");
                                } catch (Exception exp) {

                                }

                                if (null != prevCreditLineId &&
                                    !creditLineId.equals(prevCreditLineId)) {
                                    creditLineId = prevCreditLineId;
                                }

                                if (null != prevCreditNoteId &&
                                    !creditNoteId.equals(prevCreditNoteId)) {
                                    creditNoteId = prevCreditNoteId;
                                }

                                decrementWithCreditLineCreditNote(creditLineId,
                                                                  creditNoteId,
                                                                  prevAmount,
                                                                  true);
                            }
                        }
                        // Saved lines are deleted through the data control rather than removed
                        // from the list, so the delete can be persisted.
                        super.deleteItem("__ORACO__PaymentLineDSD_cMaster",
                                         rowKey);

                        break;
                    }
                }
            }


            // Recalculate payment line total
            calculatePaymentLineTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");

            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            // If the payment line collection is null here, this throws and is only logged.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                          currentPaymentLineCollection.size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",
                                          0);

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    private void deleteStoreCreditTransaction(PersistenceObject curPaymentLinePO){
        
        try{  
            // In the create flow no store credit transaction is looked up or deleted.
            Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            if(isCreate!=null &&isCreate) return;
            String amount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
            String accountId= (String)curPaymentLinePO.get("__ORACO__Account_Id_c");
            String legalEntityId = (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            // The transactions are fetched only when no collection is loaded yet. An existing
            // empty collection is not refetched.
            if(null == storeCreditTransPOS ){
               
                ArrayList<String> queryNames = new ArrayList<String>();
                if (!isDemoMode()) {
                    queryNames.add("default");
                }
                fetchObjects("__ORACO__StoreCreditTrans_cMaster", queryNames, 0, 499,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               
                storeCreditTransPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            }
            if(storeCreditTransPOS!=null && !storeCreditTransPOS.isEmpty()){
                String keyToRemove = null;
                for(int i=0;i<storeCreditTransPOS.size();i++){
                    PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                    String sctAmount = (String)sctPO.get("__ORACO__TransactionAmount_c");
                    String sctAccountId = (String)sctPO.get("__ORACO__Account_Id_c");
                    String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                    boolean isMatching =false;
                    // A transaction matches when the account, the legal entity and the amount
                    // string are all equal. Nulls match only other nulls. The amount is compared
                    // as text, so "5" and "5.00" differ.
                    isMatching = (accountId==null)?(sctAccountId==null):accountId.equals(sctAccountId);
                    isMatching = isMatching &&( (legalEntityId==null)?(sctLegalEntityId==null):legalEntityId.equals(sctLegalEntityId));
                    isMatching = isMatching && ((amount==null)?(sctAmount==null):amount.equals(sctAmount));
                    // Only credit-type transactions count, and only the first match is removed.
                    if(isMatching && ("ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c")))){
                        keyToRemove = sctPO.getKey();
                        break;
                    
                    }
                }
                super.deleteItem("__ORACO__StoreCreditTrans_cMaster", keyToRemove);
                    
            }
        }catch (Exception e){
            // Any failure here is dropped without logging. Deleting the payment line then goes on.
            e.getMessage();
        }
    }

    /**
     * deleteCartItem
     */
    public void deleteCartItem(String rowKey) {
        final String LOG_METHOD = "deleteCartItem()";
        try {

            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


            // The row is deleted before the total is recalculated, so the total leaves that item
            // out.
            super.deleteItem("__ORACO__ShoppingCart_cMaster", rowKey);

            // Recalculate cart total
            calculateCartTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }



    /**
     * This method restores the quantity of the given cart item to its previous
     * value and makes that row the current row.
     */
    public void restoreQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {

            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The quantity is restored only when the cart has rows. The total is recalculated and
            // the row made current in either case.
            if (super.get("__ORACO__ShoppingCart_cMaster") != null &&
                !((CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster")).isEmpty()) {

                PersistenceObject po =
                    _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster"),
                                     rowKey);

                // viewScope.oldValue is expected to hold the quantity captured before the edit. It
                // is written back as is, so a null clears the quantity.
                Object oldVal =
                    AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__Quantity_c", oldVal);
            }

            // Recalculate cart total
            calculateCartTotal();

            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            // The row key is stored before the setCurrentRowWithKey binding is invoked.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext =
                (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                                       Object.class,
                                                       new Class[] { });

            me.invoke(adfELContext, new Object[] { });
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }




  //restore the delivered quantity of the given row to its previous value
  public void restoreOrderQuantityValue(String rowKey)
  {

    final String LOG_METHOD = "restoreQuantityValue()";

    try
    {
      CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                        LOG_METHOD);

      // The quantity is restored only when the deliver collection exists and is not empty. The
      // cart total, refresh and current-row steps below run in every case.
      if ( ( ( (CollectionOfPersistenceObjects)super.get(
          "__ORACO__OrderLineDSD_cDeliver") ) != null ) &&
           ( !( ( (CollectionOfPersistenceObjects)super.get(
          "__ORACO__OrderLineDSD_cDeliver") ).isEmpty() ) ) )
      {
        // If no row has this key, po is null and the put throws; the exception is caught and
        // logged, and the remaining steps are skipped.
        PersistenceObject po =
          _getPOFromRowKey( (CollectionOfPersistenceObjects)super.get(
                                 "__ORACO__OrderLineDSD_cDeliver") ,
                            rowKey );
        // The previous value is taken from view scope, so whatever page logic sets
        // viewScope.oldValue must do so before this method is called.
        Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
        po.put( "__ORACO__QuantDelAtCreate_c",
                oldVal );

      }
      
      calculateCartTotal();
      
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");  
      // The row key is published first because the setCurrentRowWithKey binding reads it from
      // page-flow scope.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}" ,
                                    rowKey);
      MafElContext adfELContext =
        (MafElContext)AdfmfJavaUtilities.getELContext();
      MethodExpression me =
        AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}",
                                               Object.class,
                                               new Class[]
                                               { });
      me.invoke(adfELContext,
                new Object[]
                { });   

      CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                       LOG_METHOD);
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      LOG_METHOD,
                                      e);

    }
  }



  /**
   * Linear search by key. Returns null when the collection is null or no row matches.
   */
  private PersistenceObject _getPOFromRowKey(CollectionOfPersistenceObjects pos,
                                             String rowKey)
  {

    if ( pos == null )
      return null;
    for ( int i = 0; i < pos.size(); i++ )
    {
      PersistenceObject po = (PersistenceObject)pos.get(i);
      if ( po.getKey().equals( rowKey ) )
        return po;
    }
    return null;
  }


  
  
  public void setCurrentShoppingCartIds()
  {
    
    final String LOG_METHOD = "setCurrentShoppingCartIds()";
    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                      LOG_METHOD);

    
    try
    {
      // Does nothing when there is no master cart collection. The bean call fills the current cart
      // IDs from that collection.
      CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects)super.get(
                                                                  "__ORACO__ShoppingCart_cMaster");    
      
      if (null == currentCartCollection)
      {
        return;
      }
      
      __ORACO__ShoppingCart_cBean shoppingCartService =
        new __ORACO__ShoppingCart_cBean();
        
        shoppingCartService.getCurrentCartIDs(currentCartCollection);
        
    }
    catch (Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS,
                                      LOG_METHOD,
                                      e);

    }    
        
    CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                     LOG_METHOD);
    
  }

  
  

  /**
   * Returns the first child whose childKey value contains queryParam as a substring, not an exact
   * match. Returns null when cPO is null or nothing matches.
   */
  @Override
  protected PersistenceObject fetchChildObject(PersistenceObject cPO,
                                                 String childName,
                                                 String queryParam,
                                                 String childKey)
  {
    PersistenceObject childObject = null;
    if ( null != cPO )
    {
      ArrayList<PersistenceObject> childObjects =
        (ArrayList<PersistenceObject>)cPO.get(childName);
      // Throws if cPO has no list under childName, since childObjects would be null.
      for ( int i = 0; i < childObjects.size(); i++ )
      {
        childObject = (PersistenceObject)childObjects.get(i);
        String child = (String)childObject.get(childKey);
        if ( child != null && child.contains(queryParam) )
        {
          return childObject;
        }
      }
    }
    return null;
  }



  
  /**
   * Defaults to "both" when the setting is missing, is not a String, or is empty. The result is
   * upper-cased so that it matches the DATA_FETCH_SOURCE enum constant names.
   */
  @Override
  protected String getDataFetchPolicy()
  {
    ApplicationConfiguration applicationConfiguration =
      ApplicationConfiguration.getInstance();
    String dataFetchPolicy = "both";
    if ( applicationConfiguration != null )
    {
      if ( ( null != ApplicationConfiguration.offlineSettings ) &&
           ( ApplicationConfiguration.offlineSettings.containsKey(
               "dataFetchPolicy" ) ) )
      {
        Object dataFetchPolicyObject =
          ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
        if (  dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String )
        {
          dataFetchPolicy = (String)dataFetchPolicyObject;
        }
        if ( dataFetchPolicy.length() == 0 )
          dataFetchPolicy = "both";
      }
    }
    return ( dataFetchPolicy.toUpperCase() );
  }

  
  
  /**
   * Always returns null. Its work is done through the scope values it sets and the collections it
   * fetches.
   */
  public String fetchDistributeCentreObjects()
  {
  
    final String LOG_METHOD = "fetchDistributeCentreObjects()";
    
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String value = null;
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");
    
    String distributeCentreId = null;
    
    
    String downloadedRouteId = (String)
    AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

    // The downloaded route is copied into page-flow scope only when it is non-empty.
    if ( ( null != downloadedRouteId ) && (!("").equals(downloadedRouteId)))
    {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}" ,
                                    downloadedRouteId);
    } 
     
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName =
      userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}" ,
                                  PartyName);
    
    String privacyPolicy = "";
    
    String userProfileOptions =
      (String)userSettingsBean.get("ProfileOptions");
    if ( ( userProfileOptions != null ) &&
         ( userProfileOptions.contains("__ORACO__PRIVACY_POLICY") ) )
    {
      // The value ends at the next ';', or at the end when no ';' follows the key.
      int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
      int endIndex = userProfileOptions.indexOf(";",
                                                beginIndex);
      if (endIndex < 0) {
        endIndex = userProfileOptions.length();
      }
      privacyPolicy =
          userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(),
                                       endIndex);
      AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}" ,
                                    privacyPolicy);
    }
 
    // Rows 0 to 499 are fetched, and only the first route is read for the distribution centre and
    // territory manager.
    fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects curRoute =(CollectionOfPersistenceObjects)super.get(
                                                              "__ORACO__Route_cMaster");

    if ( (curRoute != null) && (curRoute.size() > 0))
    {
      distributeCentreId = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__DistributionCentre_Id_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}" ,
                                    distributeCentreId);
      String terrManager = (String)((PersistenceObject)curRoute.get(0)).get("__ORACO__TerritoryManager_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}" ,
                                    terrManager);
    } 
    
    // The distribution centre is fetched after DistributionCentreId has been set, since the query
    // may depend on it.
    fetchObjects("__ORACO__DistributeCentre_cDetail",queryNames, 0, 499, "default",
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    fetchRouteInventoryObjects();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return value;
  }


  
  
  public void commitRouteInventory()
  {
   // checked exceptions are rethrown undeclared
   try
   {

    final String LOG_METHOD = "commitRouteInventory()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    Integer sellableQty, unSellableQty, unSellableQtyOrig, sellableQtyOrig;
    String productId, routeId;
    //Reload enhancement
    Integer loadQty, loadQtyOrig, unloadSellableQty, unloadUnsellableQty, unloadSellableQtyOrig, unloadUnsellableQtyOrig;
    
    boolean reloadFlow = false;
    
    String reloadFlowStr =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ReloadFlow}");
    if ( ( null != reloadFlowStr ) && ( !( "" ).equals( reloadFlowStr ) ) &&
         ( "TRUE".equals( reloadFlowStr ) ) )
      reloadFlow = true;

    
    String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"); 
    int rowId = 0;
    CollectionOfPersistenceObjects curRouteInventory =(CollectionOfPersistenceObjects)super.get(
                                                              "__ORACO__RouteInventory_cMaster");

    if ((null != curRouteInventory))
    {
      for (int i= 0; i < curRouteInventory.size(); i++)
      {
        // rowId is not reset when no row matches itemKey, so it stays 0 and the save logic below
        // then targets the first row instead of the edited one.
        if ( ( (PersistenceObject)curRouteInventory.get(i) ).get("Id").
             equals(itemKey))
        {
          rowId = i;
        }

        productId =
            (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c");
        // A new cache object and the route preference are read for every row; routeId is the same
        // for each row.
        OfflineCache offCache = new OfflineCache();
        routeId = (String)offCache.getPreference("__ORACO__Route_Id_c");
        sellableQty = new Integer(0);
        String  sellableQtyStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c");
       
        // A missing or blank quantity counts as 0, so the null check that follows is always true.
        if ((null == sellableQtyStr) || ( "".equals((sellableQtyStr))) )
        {
          sellableQtyStr = "0";
        }
        if (null != sellableQtyStr)
        {
          sellableQty = new Integer(sellableQtyStr);
        }
        unSellableQty = new Integer(0);
        String  unSellableQtyStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c");
        if ((null == unSellableQtyStr) || ( "".equals((unSellableQtyStr))) )
        {
          unSellableQtyStr = "0";
        }
        if (null != unSellableQtyStr)
        {
          unSellableQty = new Integer(unSellableQtyStr);
        }

        //
        //Original sellable and unsellable quantities, 0 when not set
        //
        
          String  sellableQtyOrigStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableQuantityOrig");
          
          sellableQtyOrig = new Integer(0);
          if ((null == sellableQtyOrigStr)|| ( "".equals((sellableQtyOrigStr))))
          {
            sellableQtyOrigStr = "0";
          }
          if (null != sellableQtyOrigStr)
          {
            sellableQtyOrig = new Integer(sellableQtyOrigStr);
          }
          
          String  unSellableQtyOrigStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableQuantityOrig");
          
          unSellableQtyOrig = new Integer(0);
          if ((null == unSellableQtyOrigStr) || ( "".equals((unSellableQtyOrigStr))))
          {
            unSellableQtyOrigStr = "0";
          }
          if (null != unSellableQtyOrigStr)
          {
            unSellableQtyOrig = new Integer(unSellableQtyOrigStr);
          }
          
        String sellableReasonStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableReason");
              
        String unSellableReasonStr =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason");          
        
        String sellableProd =
              (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableProd");
        // For non-sellable products the unsellable reason follows the direction of change: a rise
        // is a recovery and a fall is an unload. Equal quantities keep the stored reason.
        if ("false".equals(sellableProd))
        {
          if ( unSellableQty > unSellableQtyOrig)
          {
            unSellableReasonStr = "ORA_ACO_INVTRANS_RECOVERY";
          }
          if ( unSellableQty < unSellableQtyOrig)
          {
            unSellableReasonStr = "ORA_ACO_INVTRANS_UNLOAD";
          }          
        }
        
        String inventoryType =
        (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
        
        String merchAllocationId =
        (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__MerchMaterialAlloc_Id_c");        
 
        // Merchandising inventory publishes its type and allocation to page-flow scope and goes
        // back to the stored unsellable reason, overriding the reason chosen above.
        if ( ("ORA_ACO_ROUTE_INV_TYPE_MERCH").equals(inventoryType))
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}" ,
                                        inventoryType );
          
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchAllocationId}" ,
                                        merchAllocationId);
          unSellableReasonStr =
                (String)((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason");
        }
        else
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}" , "");
        }

        
        String totalQtyStr =(String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c");
        
        if ((null == totalQtyStr)|| ( "".equals((totalQtyStr)) ))
        {
          totalQtyStr = "0";
        }
        
        Integer totalQty = new Integer(totalQtyStr);
        
  
         // Unlike the fields above, the Reload_ fields get no null or empty default; a missing or
         // blank value throws NumberFormatException, which aborts the whole commit through the
         // outer rethrow.
         String loadQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQty");
         loadQty= new Integer(loadQtyStr);
         String  loadQtyOrigStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQtyOrig");
         loadQtyOrig= new Integer(loadQtyOrigStr);
   
         String  unloadSellableQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQty");
         unloadSellableQty= new Integer(unloadSellableQtyStr);
         String  unloadUnsellableQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQty");
         unloadUnsellableQty= new Integer(unloadUnsellableQtyStr);
         String  unloadSellableQtyOrigStr =(String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQtyOrig");
         unloadSellableQtyOrig= new Integer(unloadSellableQtyOrigStr);
         String  unloadUnsellableQtyOrigStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQtyOrig");
         unloadUnsellableQtyOrig= new Integer(unloadUnsellableQtyOrigStr);

         
         
       // Code to record adjustments and accordingly record a transaction.
       // In case the user changes the quantity
        String mTransientData =(String)((PersistenceObject)curRouteInventory.get(i)).getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null!=mTransientData && mTransientData.length()>0)
        {   
            mTransientJson = Utility.readJsonFromString(mTransientData);
        }        
        
        // Outside a reload, CurrentInventoryCount records the counted stock: only unsellable for a
        // non-sellable product, otherwise sellable plus unsellable, e.g. 7 + 3 = 10.
        if(!reloadFlow)
        	{
              mTransientJson.remove("CurrentInventoryCount");
              if("false".equals(sellableProd))
              {
                 mTransientJson.put("CurrentInventoryCount", unSellableQty);
              }
              else
              {
                 mTransientJson.put("CurrentInventoryCount", sellableQty + unSellableQty);
              }        	  
        	}
       
        // The reload quantities go into the transient JSON on every pass, reload or not, and each
        // key is removed first so the new value replaces any earlier one.
        mTransientJson.remove("Reload_LoadQty");
        mTransientJson.put("Reload_LoadQty", loadQty);
        mTransientJson.remove("Reload_UnloadSellableQty");
        mTransientJson.put("Reload_UnloadSellableQty", unloadSellableQty);
        mTransientJson.remove("Reload_UnloadUnsellableQty");
        mTransientJson.put("Reload_UnloadUnsellableQty", unloadUnsellableQty);
        
        ((PersistenceObject)curRouteInventory.get(i)).put("__transientData", mTransientJson.toString());      
        
        if (!isDemoMode())
        {
         // Each direction of change produces one transaction carrying the signed delta, e.g.
         // sellable 8 against an original 10 records -2. Equal values record nothing.
         if ( sellableQty > sellableQtyOrig)
          {
            createRouteInvTrans( routeId, productId,
                                 (sellableQty - sellableQtyOrig),
                                 sellableReasonStr,
                                 (sellableQty - sellableQtyOrig));
          }
          if ( sellableQty < sellableQtyOrig)
          {
              createRouteInvTrans( routeId, productId,
                                   (sellableQty - sellableQtyOrig),
                                   sellableReasonStr,
                                   (sellableQty - sellableQtyOrig));
          }  
          
          if ( unSellableQty > unSellableQtyOrig)
          {
              createRouteInvTrans( routeId, productId,
                                   (unSellableQty - unSellableQtyOrig),
                                   unSellableReasonStr,
                                   new Integer(0));
          }  
          
          if ( unSellableQty < unSellableQtyOrig)
          {                             
              createRouteInvTrans( routeId, productId,
                                   (unSellableQty - unSellableQtyOrig),
                                   unSellableReasonStr,
                                   new Integer(0));

            }
            
          //analogous logic for Reload
          
          if ( loadQty > loadQtyOrig)
          {
            // In a reload the sellable quantity absorbs the load delta, e.g. sellable 10, load 5
            // over an original 2 gives 13, which is written back before totalQty is recomputed.
            sellableQty = (sellableQty + (loadQty - loadQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);
            
            
            createRouteInvTrans( routeId, productId,
                                 (loadQty - loadQtyOrig),
                                 "ORA_ACO_INVTRANS_RESTOCK_ADD",
                                 (loadQty - loadQtyOrig));
          }
          if ( loadQty < loadQtyOrig)
          {
            sellableQty = (sellableQty + (loadQty - loadQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);
            
            
              createRouteInvTrans( routeId, productId,
                                   (loadQty - loadQtyOrig),
                                   "ORA_ACO_INVTRANS_RESTOCK_ADD",
                                   (loadQty - loadQtyOrig));
          } 
          
          if ( unloadSellableQty > unloadSellableQtyOrig)
          {
            // Unloading removes stock, so the delta is subtracted: unload 4 over an original 1
            // takes sellable 13 down to 10.
            sellableQty = (sellableQty - (unloadSellableQty - unloadSellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty); 
                                   
              createRouteInvTrans( routeId, productId,
                                   (unloadSellableQty - unloadSellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   (unloadSellableQty - unloadSellableQtyOrig));
          }
          
          if ( unloadSellableQty < unloadSellableQtyOrig)
          {
            sellableQty = (sellableQty - (unloadSellableQty - unloadSellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__SellableQuantity_c",sellableQty);  
            
                        
            createRouteInvTrans( routeId, productId,
                                 (unloadSellableQty - unloadSellableQtyOrig),
                                 "ORA_ACO_INVTRANS_UNLOAD",
                                 (unloadSellableQty - unloadSellableQtyOrig));
          }  
          
          if ( unloadUnsellableQty > unloadUnsellableQtyOrig)
          {
            // Unsellable stock is adjusted by the unload delta only; the transaction amount passed
            // last is 0, as for the other unsellable transactions.
            unSellableQty = (unSellableQty - (unloadUnsellableQty - unloadUnsellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__UnsellableQuantity_c",unSellableQty); 
            

          
              createRouteInvTrans( routeId, productId,
                                   (unloadUnsellableQty - unloadUnsellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   new Integer(0));
          }
          
          if ( unloadUnsellableQty < unloadUnsellableQtyOrig)
          {
            unSellableQty = (unSellableQty - (unloadUnsellableQty - unloadUnsellableQtyOrig));
            ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__UnsellableQuantity_c",unSellableQty); 
            
          
              createRouteInvTrans( routeId, productId,
                                   (unloadUnsellableQty - unloadUnsellableQtyOrig),
                                   "ORA_ACO_INVTRANS_UNLOAD",
                                   new Integer(0));
            }
             
          // The total is recomputed only outside demo mode; in demo mode the stored total keeps
          // its earlier value.
          totalQty=sellableQty+unSellableQty;
          ((PersistenceObject)curRouteInventory.get(i)).put( "__ORACO__TotalQuantity_c",totalQty);           
          
        }//demo mode code end      
      } 
    }
    try {   
    
      super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);

  StringBuilder scriptOutcomeMsges = new StringBuilder();
  // This throws a NullPointerException when the inventory collection is null. The exception is
  // caught below and only printed.
  PersistenceObject po = (PersistenceObject) curRouteInventory.get(rowId);
  if(po.isDirty()) {
    // The save goes ahead only when the before-save script does not veto it, and only for a dirty
    // row.
    if(!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges)) {

  super.commitType("__ORACO__RouteInventory_cMaster");

      // The collection is fetched again after the commit, and the edited row is found again by Id,
      // so the after-save event gets that row's position in the fresh list.
      curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
      for (int i = 0; i < curRouteInventory.size(); i++) {
      if ((  (PersistenceObject)curRouteInventory.get(i)).get("Id").equals(itemKey)) { 
     
         rowId=i;
         break;
       }
      }
    
    
      raiseAfterSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges);
    }
    
    //If there are any script errors then display as message alert.
    if(scriptOutcomeMsges.length() > 0) {
      String messages = scriptOutcomeMsges.toString();
      ScriptingUtil.showAlert("Activity", messages);
    }
  }
    } catch (Exception e) {
      e.printStackTrace();
    }

    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }
   catch (Throwable undeclared)
   {
     throw rethrow(undeclared);
   }
  }


    public void setVanProductList() {
        String LOG_METHOD = "setVanProductList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects routeInvCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            // With no route inventory loaded there is nothing to compare, so the van product list
            // is left unchanged.
            if (null == routeInvCollection)
                return;
            RouteInventoryBean vanInvBean = new RouteInventoryBean();
            vanInvBean.getCurrentVanProductList(routeInvCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void addProductToRouteInv()
    {
        String LOG_METHOD = "addProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Clear the search text
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", null);
        // Return immediately if multiselect is not described as done
        String selectDone = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
        // Any value other than null or "N" counts as done and lets the selected rows be added.
        if (null == selectDone || selectDone.equals("N"))
            return;

        // Fetch values from object and add to route inventory table
        CollectionOfPersistenceObjects routeAllocCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAllocation_cMaster");
        // This is the list of selected products
        List listOfSelectedProducts = null;
        try {
            // Get selected product list and loop through to add items to route inventory
            // Even if there is error adding an item, we should not have to stop. So we have a seperate
            // try/catch block for each item.
            listOfSelectedProducts = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

            if (listOfSelectedProducts != null) {
                Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                while(listOfSelectedProductsIterator.hasNext()) {
                    try {
                        // A row that is not a HashMap, or has no bindings, fails only inside this
                        // per-row try and the loop moves on to the next row.
                        HashMap<Object, Object> products = (HashMap<Object, Object>)listOfSelectedProductsIterator.next();
                        HashMap<Object, Object> bindings = (HashMap<Object, Object>)products.get("bindings");

                        // Get route id
                        OfflineCache offCache = new OfflineCache();
                        String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                        // Get product id, name, uom
                        String productId = (String)getValue(bindings,"__ORACO__Product_Id_c");
                        String productName = (String)getValue(bindings,"__ORACO__Product_c");
                        String uom = (String)getValue(bindings,"__ORACO__UOM_c");

                        // Each product is added with a quantity of 0 under the sellable quantity
                        // field; the key names here differ from those used for non-sellable
                        // products.
                        createRouteInventory(routeId, productId, productName, uom, new Integer(0), "__ORACO__SellableQuantity_c");
                    }
                    catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        // Runs even when no row was added or the list was missing, so the route inventory is
        // always reprocessed and refreshed once the selection is done.
        processRouteInventory(false);
        // Refresh is fired after processing so the bound UI reads the updated route inventory.
        providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void addNonSellableProductToRouteInv()
    {
        String LOG_METHOD = "addNonSellableProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Clear the search text
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", null);
        // Return immediately if multiselect is not described as done
        String selectDone = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
        if (null == selectDone || selectDone.equals("N"))
            return;

        // This is the list of selected products
        List listOfSelectedProducts = null;
        try {
            // Get selected product list and loop through to add items to route inventory
            // Even if there is error adding an item, we should not have to stop. So we have a seperate
            // try/catch block for each item.
            listOfSelectedProducts = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

            if (listOfSelectedProducts != null) {
                Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                while(listOfSelectedProductsIterator.hasNext()) {
                    try {
                        HashMap<Object, Object> products = (HashMap<Object, Object>)listOfSelectedProductsIterator.next();
                        HashMap<Object, Object> bindings = (HashMap<Object, Object>)products.get("bindings");

                        // Get route id
                        OfflineCache offCache = new OfflineCache();
                        String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                        // Get product id, name, uom
                        String productId = (String)getValue(bindings,"__ORACO__SKU_Id_c");
                        String productName = (String)getValue(bindings,"__ORACO__ProductName_c");
                        String uom = (String)getValue(bindings,"__ORACO__UOMValue_c");

                        // Create route inventory entry with unsellable location indicator
                        createRouteInventory(routeId, productId, productName, uom, new Integer(0), "__ORACO__UnsellableQuantity_c");
                    }
                    catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    }
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        processRouteInventory(false);
        providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Each binding is a map whose value sits under "inputValue". A missing key or a non-map
     * binding is logged and gives null, so the caller still creates an inventory row with null
     * fields.
     */
    private Object getValue(HashMap<Object, Object> bindings, String key){
        try {
            HashMap<Object, Object> object = (HashMap<Object, Object>)bindings.get(key);
            return object.get("inputValue");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "getValue(bindings,key)", e);
            return null;
        }
    }


    /**
     * Gets the route Id from the downloaded preference,
     * or else from the route allocation
     * */
    public String getRouteId() {
        String LOG_METHOD = "getRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object partyId =  userSettingsBean.get("PartyId");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
        String routeId = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode no query name is passed to the fetches below.
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // A non-empty downloaded route id wins and the resource and route allocation fetches are
        // skipped, so pageFlowScope.ResourceId is not set on that path.
        if(null != downloadedRouteId && !"".equals(downloadedRouteId)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
            routeId = downloadedRouteId;
        }else{
            // Only the first 500 rows (0 to 499) are fetched, and only the first resource and
            // first allocation are used.
            this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects)super.get("ResourceMaster");
            if(curResources!=null && curResources.size()>0)
            {
                String resoureId = (String)curResources.get(0).get("ResourceProfileId");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}", resoureId);
            }
            // Fetch route allocation
            this.fetchObjects("__ORACO__RouteAllocation_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteAlloc = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAllocation_cMaster");
            // With no allocation rows routeId stays null and pageFlowScope.RouteId keeps whatever
            // value it had before.
            if(curRouteAlloc!=null && curRouteAlloc.size()>0)
            {
                routeId = (String)curRouteAlloc.get(0).get("__ORACO__Route_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            }
        }
        // Fetch route object
        this.fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId;
    }


    /**
     * Gets the route Id from the route allocation fetched from the server
     * */
    public String getRemoteRouteId() {
        String LOG_METHOD = "getRemoteRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        // Always reads from the server, whatever the data fetch policy, so it needs a connection.
        this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        if(curResources!=null && curResources.size()>0)
        {
            String resoureId = (String)curResources.get(0).get("ResourceProfileId");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}", resoureId);
        }
        this.fetchObjects("__ORACO__RouteAllocation_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curRouteAlloc = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAllocation_cMaster");
        String routeId = null;
        // With no allocation the method returns null and leaves RouteId and DistributionCentreId
        // in pageFlowScope unchanged.
        if(null != curRouteAlloc && curRouteAlloc.size()>0)
        {
            routeId = (String)curRouteAlloc.get(0).get("__ORACO__Route_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}", (String)curRouteAlloc.get(0).get("__ORACO__RouteDCId_c"));
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId;
    }


    public PersistenceObject getRouteObject() {
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        // Fetch the route from the server
        this.fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects routeObjects = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
        // Unlike the other lookups there is no null check, so a missing collection throws instead
        // of returning null.
        if (routeObjects.size() > 0) {
            return routeObjects.get(0);
        } else {
            return null;
        }
    }



    /**
     * Fetches the list of sales reps
     * */
    public void fetchSalesRepsForDC(String dcId){
        // Set before the fetch so the byDistributionCenterId query sees this id.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCenterId}", dcId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("byDistributionCenterId");
        this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }


    public void fetchRouteDetail(){
        AdfmfJavaUtilities.setELValue("#{applicationScope.SpringBoardCurrentFeature}", AdfmfJavaUtilities.getFeatureId());
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId =  userSettingsBean.get("PartyId");
        Object ownerName =  userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ownerId}", ownerId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ownerName}", ownerName);
        String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", downloadedRouteId);
        String downloadedRouteStatus = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
        String footerCurSelectedId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", downloadedRouteId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}", AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}"));
        // Leaves the current footer tab alone when the user is already on Detail; otherwise an
        // in-progress route switches to the appointment list.
        if (!"Detail".equals(footerCurSelectedId)) {
            // A route in progress opens on the appointment list
            if (null != downloadedRouteStatus && "INPROGRESS".equals(downloadedRouteStatus)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}",
                                              "AppointmentList");
            }
        }
        this.fetchObjects("__ORACO__Route_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteDetail = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
        String dcId = null;
        if(null != curRouteDetail && !curRouteDetail.isEmpty()) {
            // dcId stays null when no route has been downloaded, even if detail rows exist; the
            // null is still written below.
            if (null != downloadedRouteId) {
                dcId = (String) curRouteDetail.get(0).get("__ORACO__DistributionCentre_Id_c");
            }
        }
        // Must be set before the byDistributionCenterId fetches below, which run with this value.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCenterId}", dcId);
        queryNames = new ArrayList<String>();
        queryNames.add("byDistributionCenterId");
        this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        fetchRouteStatus();
        // Reuses the byDistributionCenterId query name list, not "default".
        this.fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    }


    /*
     * Checks if any of the appointments in the route are in progress
     * */
    public String checkApptForInProgress(){
        String retVal = "FALSE";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Fetch the route's appointments
        this.fetchObjects("ActivityMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentAppointments = (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        PersistenceObject currentAppt = null;

        // Look for an appointment whose visit is in progress
        for (int i =0; i< currentAppointments.size(); i++){
            String visitStatus = (String)currentAppointments.get(i).get("__ORACO__VisitStatusFCL_c");
            if(null != visitStatus && "ORA_ACO_VISIT_STATUS_INPROGR".equals(visitStatus)){
                return "TRUE";
            }
        }
        return retVal;
    }


    /*
     * Checks if all of the appointments in the route are completed
     * */
    public String checkAllApptsCheckedOut(){
        String retVal = "TRUE";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Fetch the route's appointments
        this.fetchObjects("ActivityMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentAppointments = (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        PersistenceObject currentAppt = null;

        // Look for an appointment whose visit is not completed
        for (int i =0; i< currentAppointments.size(); i++){
            String visitStatus = (String)currentAppointments.get(i).get("__ORACO__VisitStatusFCL_c");
            // Appointments with no visit status are not counted as incomplete, so an empty list or
            // a list with only null statuses yields "TRUE".
            if(null != visitStatus && !"ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus)){
                return "FALSE";
            }
        }
        return retVal;
    }


    /*
     *  Function to accept Route
     */
    public void acceptRoute() {
        String LOG_METHOD = "acceptRoute()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Create Route Assignment History
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");
        Object ownerName = userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", ownerId);

        // Update Owner Id to current user
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        //fetch objects
        this.fetchObjects("ActivityMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        // The assignment history is committed first; if that step throws, the method returns
        // before any appointment ownership changes or the route status is set to ACCEPTED.
        try {
            StringBuilder scriptOutcomeMsges = new StringBuilder();
            // Throws NullPointerException when PartyId or PartyName is missing from the user
            // settings; the catch below then ends the method without accepting the route.
            scriptOutcomeMsges.append(createRouteAssignHistory(ownerId.toString(), ownerName.toString()));
            // The history row is committed only when the before-save event returns false; script
            // messages gathered in either event are shown to the user afterwards.
            if (!raiseBeforeSaveEvent("__ORACO__RouteAssignHist_c", "__ORACO__RouteAssignHist_cMaster", 0, scriptOutcomeMsges)) {
                super.commitType("__ORACO__RouteAssignHist_cMaster");
                raiseAfterSaveEvent("__ORACO__RouteAssignHist_c", "__ORACO__RouteAssignHist_cMaster", 0, scriptOutcomeMsges);
            }
            if (scriptOutcomeMsges.length() > 0) { //Script errored
                String messages = scriptOutcomeMsges.toString();
                ScriptingUtil.showAlert(messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Reads the activities fetched above, before the history commit, so the fetch must stay
        // ahead of this loop.
        CollectionOfPersistenceObjects currentAppointments = (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        PersistenceObject currentAppt = null;

        // Reassign appointments owned by someone else to the current user
        for (int i = 0; i < currentAppointments.size(); i++) {
            String curOwnerId = (String)currentAppointments.get(i).get("OwnerId");
            // OwnerId read from the record is a String while ownerId comes from the user settings
            // as an Object, so equals only matches when the settings value is a String with the
            // same text. Records with no OwnerId are left unassigned.
            if (null != curOwnerId && !curOwnerId.equals(ownerId)) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                           "Setting OwnerId for ActivityId: " + currentAppointments.get(i).get("ActivityId"));
                currentAppointments.get(i).put("OwnerId", ownerId);
            }
        }
        try {
            // The edited records are put back and committed as one type; a failure here returns
            // early and the route is not marked ACCEPTED.
            super.put("ActivityMaster", currentAppointments);
            super.commitType("ActivityMaster");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Set only after both commits succeed, so the stored status never says ACCEPTED for a
        // route whose appointments were not reassigned.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "ACCEPTED");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
        resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String getAccountNumberList()
    {
        String LOG_METHOD = "getAccountNumberList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String retAccountNumberList = "";
        try
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("allAccounts");
            this.fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            // Look up master
            CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            // Each PartyNumber is appended with a trailing comma; a null PartyNumber is appended
            // as the text "null".
            for (PersistenceObject mCurrentAccount : mAllAccountRecords)
            {
                String mPartyNumber = (String)mCurrentAccount.get("PartyNumber");
                retAccountNumberList += mPartyNumber + ",";
            }
            // With no accounts the string is still empty, so substring(0, -1) throws and the catch
            // returns the empty string; otherwise the trailing comma is cut, e.g. "A,B," becomes
            // "A,B".
            retAccountNumberList = retAccountNumberList.substring(0, retAccountNumberList.length() - 1);
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "retAccountNumberList: " + retAccountNumberList);
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        return retAccountNumberList;
    }


    /**
     * Creates a new check-in history record for the downloaded route with the given plate number,
     * then marks the route INPROGRESS. Nothing is done when the fetch yields no collection.
     */
    public void checkInRoute(String plateNum)

    {

        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            null;
        PersistenceObject curRouteCheckInHistPO = null;
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");
        userSettingsBean.get("PartyName");

        /*
           1) Get party ID and party name
           2) Insert Route CheckIn History Record
          */

        ArrayList<String> queryNames =
            new ArrayList<String>();
        // In demo mode no query name is passed, so the fetch runs with an empty query list.
        if (!isDemoMode())

        {
            queryNames.add("default");
        }

        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        String routeName =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");

        // Route CheckIn History
        String resourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");

        // The RouteId and LoggedInUserId page flow values are set before the fetch, presumably as
        // its bind inputs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      routeId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      ownerId);

        // Rows 0 to 499 are requested, which is at most 500 rows. The source follows the current
        // fetch policy.
        fetchObjects("__ORACO__RouteCheckInHist_cDetail",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        curRouteCheckInHistColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");

        if (null != curRouteCheckInHistColl)

        {

            // The creation, the commit and the script events share one try block. On any exception
            // the method alerts the user and returns before the route status is changed.
            try {
                JSONObject empty =
                    Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                // The new record is built from an empty JSON object. Every field it carries is set
                // explicitly below.
                curRouteCheckInHistPO =
                        new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteCheckInHist_cDetail"),
                                              empty,
                                              Boolean.valueOf(true));
                curRouteCheckInHistPO.setNewObject(true);
                curRouteCheckInHistPO.put("RecordName",
                                          appUtilBean.generateRecordName());
                curRouteCheckInHistPO.put("__ORACO__Route_Id_c",
                                          routeId);
                curRouteCheckInHistPO.put("__ORACO__Route_c",
                                          routeName);
                curRouteCheckInHistPO.put("__ORACO__Plate_c",
                                          plateNum);
                curRouteCheckInHistPO.put("__ORACO__CheckInSalesRep_Id_c",
                                          resourceId);
                curRouteCheckInHistPO.put("__ORACO__CheckInTime_c",
                                          DateTimeUtil.getCurrentDate());
                curRouteCheckInHistPO.put("__ORACO__Date_c",
                                          DateTimeUtil.dateToString(new Date()));
                // The new record goes first in the cached collection, the row index 0 that the
                // save events below and the stored check-in id use.
                curRouteCheckInHistColl.add(0, curRouteCheckInHistPO);
                super.put("__ORACO__RouteCheckInHist_cDetail",
                          curRouteCheckInHistColl);

                StringBuilder scriptOutcomeMsges =
                    new StringBuilder();
                // The commit and the after-save event run only when raiseBeforeSaveEvent returns
                // false. Any script messages are still shown either way.
                if (!raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c",
                                          "__ORACO__RouteCheckInHist_cDetail",
                                          0, scriptOutcomeMsges))

                {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");

                    raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c",
                                        "__ORACO__RouteCheckInHist_cDetail",
                                        0, scriptOutcomeMsges);
                }
                // Messages collected by either save event are shown in one alert.
                if (scriptOutcomeMsges.length() >
                    0)

                {

                    String messages =
                        scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity",
                                            messages);

                }
            } catch (Exception e) {
                e.printStackTrace();
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                        "navigator.notification.alert",
                        new Object[] { e.getCause().getMessage(), null,
                                       resourceBundle.getString("Header.Error1"),
                                       resourceBundle.getString("Action.OK3") });
                return;
            }

            // The id stored here is read from the first element of the collection.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteCheckInId}",
                                          ((PersistenceObject)curRouteCheckInHistColl.get(0)).get("Id"));

            // Update Downloaded route status
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                          "INPROGRESS");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                          resourceBundle.getString("OText.InProgress.RouteInProgress"));

        }

    }


    /**
     * Stamps the check-out sales rep and check-out time on the first check-in history record,
     * commits it, and marks the route FINISHED. The check-out rep is copied from that record's
     * check-in rep, not from the logged-in resource.
     */
    public void checkOutRoute() {

        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            null;
        PersistenceObject curRouteCheckInHistPO = null;
        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");
        userSettingsBean.get("PartyName");

        /*
           1) Get party ID and party name
           2) Update Route CheckIn History Record
          */

        ArrayList<String> queryNames =
            new ArrayList<String>();
        if (!isDemoMode())

            queryNames.add("default");
        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // Route CheckIn History
        String resourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      routeId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      ownerId);

        fetchObjects("__ORACO__RouteCheckInHist_cDetail",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        curRouteCheckInHistColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");
        // Only get(0) is used below, so at least one check-in record must exist before check-out.
        if (null != curRouteCheckInHistColl)
            curRouteCheckInHistPO =
                    (PersistenceObject)curRouteCheckInHistColl.get(0);

        if (null != curRouteCheckInHistColl)

        {
            resourceId =
                    (String)((PersistenceObject)curRouteCheckInHistColl.get(0)).get("__ORACO__CheckInSalesRep_Id_c");
            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c",
                                                                    resourceId);
            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c",
                                                                    DateTimeUtil.getCurrentDate());
            super.put("__ORACO__RouteCheckInHist_cDetail",
                      curRouteCheckInHistColl);

            // The edits above are already put back before this point. If the commit fails, the
            // cached values stay changed, but the status is not updated.
            try {
                StringBuilder scriptOutcomeMsges =
                    new StringBuilder();
                if (!raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c",
                                          "__ORACO__RouteCheckInHist_cDetail",
                                          0, scriptOutcomeMsges))

                {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");

                    raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c",
                                        "__ORACO__RouteCheckInHist_cDetail",
                                        0, scriptOutcomeMsges);
                }
                if (scriptOutcomeMsges.length() >
                    0)

                {

                    String messages =
                        scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity",
                                            messages);

                }

            } catch (Exception e) {
                e.printStackTrace();
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                        "navigator.notification.alert",
                        new Object[] { e.getCause().getMessage(), null,
                                       resourceBundle.getString("Header.Error1"),
                                       resourceBundle.getString("Action.OK3") });
                return;
            }


            // Settlement options are populated only after a save attempt completes without an
            // exception.
            populateRouteSettlementOptional();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteCheckInId}",
                                          ((PersistenceObject)curRouteCheckInHistColl.get(0)).get("Id"));

            // Update Downloaded route status
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                          "FINISHED");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                          resourceBundle.getString("OText.Finished.RouteFinished"));

        }


    }


    /**
     * Adds a primary route assignment history record for the given owner at the front of the
     * cached collection. The record is only put back, not committed, here. The returned string is
     * always empty.
     */
    public String createRouteAssignHistory(String ownerId,
                                           String ownerName) {

        final String LOG_METHOD =
            "createRouteAssignHistory()";


        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD,
                                     "Input parameter: ownerId: " +
                                     ownerId);
        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD,
                                     "Input parameter: ownerName: " +
                                     ownerName);

        CollectionOfPersistenceObjects curRouteAssignHistColl =
            null;

        PersistenceObject curRouteAssignHistPO = null;
        String alertMessages =
            "";

        ArrayList<String> queryNames =
            new ArrayList<String>();
        if (!isDemoMode())

            queryNames.add("default");
        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        String routeName =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      routeId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      ownerId);
        // Online mode is forced while ResourceMaster is looked up, so the lookup can reach the
        // server. The offline flag is restored after the loop.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      false);
        Utility.recalculateIsOffline();

        String resourceId =
            null;
        // The loop makes up to 6 fetch attempts (tryCount 0 to 5). Before each retry it waits 1
        // second, so when no resource comes back the loop blocks for about 5 seconds. It stops
        // early once a resource id is found.
        for (int tryCount =
             0; (resourceId ==
                 null) && tryCount <=
             5; tryCount++) {
            if (tryCount > 0) {
                CommonLoggingUtils.logSevere(LOG_CLASS,
                                             LOG_METHOD,
                                             "tryCount: " +
                                             tryCount);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            fetchObjects("ResourceMaster",
                         queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects curResources =
                (CollectionOfPersistenceObjects)super.get("ResourceMaster");
            // The resource profile id is taken from the first ResourceMaster row and published to
            // both page flow scope and application scope.
            if (curResources != null &&
                curResources.size() >
                0) {
                resourceId =
                        (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",
                                              resourceId);
                AdfmfJavaUtilities.setELValue("#{applicationScope.LoggedInResourceId}",
                                              resourceId);
            }

        }
        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD,
                                     "resourceId: " +
                                     resourceId);

        // After the lookup, the offline flag is set to the opposite of
        // isWriteWhenNetworkAvailable.
        boolean mWriteWhenNetworkAvailable =
            !AppUtilBean.isWriteWhenNetworkAvailable();
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      mWriteWhenNetworkAvailable);

        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD,
                                     "Offline Flag :: " +
                                     mWriteWhenNetworkAvailable);

        Utility.recalculateIsOffline();

        //Route Assign History
        fetchObjects("__ORACO__RouteAssignHist_cMaster",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        curRouteAssignHistColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAssignHist_cMaster");

        // The history record is created only when the fetch returns a collection. Otherwise the
        // method still returns the empty message.
        if (null != curRouteAssignHistColl)

        {

            JSONObject empty =
                Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curRouteAssignHistPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteAssignHist_cMaster"),
                                          empty,
                                          Boolean.valueOf(true));
            curRouteAssignHistPO.setNewObject(true);
            curRouteAssignHistPO.put("RecordName",
                                     appUtilBean.generateRecordName());
            curRouteAssignHistPO.put("__ORACO__Route_Id_c",
                                     routeId);
            curRouteAssignHistPO.put("__ORACO__Route_c",
                                     routeName);
            curRouteAssignHistPO.put("__ORACO__Primary_c",
                                     Boolean.valueOf(true));
            curRouteAssignHistPO.put("__ORACO__SalesRepNumber_c",
                                     ownerId);
            curRouteAssignHistPO.put("__ORACO__SalesRepresentative_Id_c",
                                     resourceId);
            curRouteAssignHistPO.put("__ORACO__Date_c",
                                     DateTimeUtil.dateToString(new Date()));
            // The record is inserted at index 0, which puts the newest assignment first.
            curRouteAssignHistColl.add(0,
                                       curRouteAssignHistPO);
            super.put("__ORACO__RouteAssignHist_cMaster",
                      curRouteAssignHistColl);


        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);

        return alertMessages;
    }


    /**
     * Makes the logged-in resource the only primary allocation for the downloaded route. Rows on
     * this route held by other resources are deleted, and so are rows on other routes held by this
     * resource. A new primary row is added when none matched.
     */
    public void allocateRoute(String ownerId) {

        ArrayList<String> queryNames =
            new ArrayList<String>();
        fetchObjects("__ORACO__RouteAllocation_cMaster",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects routeAllocCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAllocation_cMaster");
        PersistenceObject curRouteAllocPO = null;

        String curLoggedInResourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");
        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        boolean routeAllocFound =
            false;
        ArrayList<String> delRowKey =
            new ArrayList<String>();
        if (null != routeAllocCollection)

        {
            for (int i =
                 0; i < routeAllocCollection.size();
                 i++) {
                String curRouteId =
                    (String)((PersistenceObject)routeAllocCollection.get(i)).get("__ORACO__Route_Id_c");
                String curResourceId =
                    (String)((PersistenceObject)routeAllocCollection.get(i)).get("__ORACO__Resource_Id_c");
                // Each row must carry non-null route and resource ids, because equals is called on
                // them directly.
                if (curRouteId.equals(routeId)) {
                    if (curResourceId.equals(curLoggedInResourceId)) {
                        ((PersistenceObject)routeAllocCollection.get(i)).put("__ORACO__Primary_c",
                                                                             Boolean.valueOf(true));
                        routeAllocFound =
                                true;
                    } else {
                        ((PersistenceObject)routeAllocCollection.get(i)).put("__ORACO__Primary_c",
                                                                             Boolean.valueOf(false));
                        // Before deletion, Primary is cleared on the row and its key is collected.
                        // Deleting inside the loop would shift the indexes being iterated.
                        delRowKey.add(((PersistenceObject)routeAllocCollection.get(i)).getKey());
                    }
                }
                // Only 1 logged in resource can be allocated to 1 route
                else {
                    if (curResourceId.equals(curLoggedInResourceId)) {
                        ((PersistenceObject)routeAllocCollection.get(i)).put("__ORACO__Primary_c",
                                                                             Boolean.valueOf(false));
                        delRowKey.add(((PersistenceObject)routeAllocCollection.get(i)).getKey());
                    }
                }
            }
        }

        // Deletions happen before the commit, so the commit includes them.
        for (int i =
             0; i < delRowKey.size();
             i++) {
            String rowKey =
                delRowKey.get(i);
            super.deleteItem("__ORACO__RouteAllocation_cMaster",
                             rowKey);
        }
        try {
            super.put("__ORACO__RouteAllocation_cMaster",
                      routeAllocCollection);

            super.commitType("__ORACO__RouteAllocation_cMaster");
        } catch (Exception e) {
            e.printStackTrace();
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "navigator.notification.alert",
                    new Object[] { e.getCause().getMessage(), null,
                                   resourceBundle.getString("Header.Error1"),
                                   resourceBundle.getString("Action.OK3") });
            return;
        }


        // The new allocation is added after the commit and is only put back, not committed, in
        // this method. It is skipped when the commit fails, because the catch returns.
        if (null != routeAllocCollection &&
            !routeAllocFound)

        {

            JSONObject empty =
                Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curRouteAllocPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteAllocation_cMaster"),
                                          empty,
                                          Boolean.valueOf(true));
            curRouteAllocPO.setNewObject(true);
            curRouteAllocPO.put("RecordName",
                                appUtilBean.generateRecordName());
            curRouteAllocPO.put("__ORACO__Resource_Id_c",
                                curLoggedInResourceId);
            curRouteAllocPO.put("__ORACO__Route_Id_c",
                                routeId);
            curRouteAllocPO.put("__ORACO__Primary_c",
                                Boolean.valueOf(true));
            routeAllocCollection.add(curRouteAllocPO);
            super.put("__ORACO__RouteAllocation_cMaster",
                      routeAllocCollection);

        }

    }


    /**
     * Fetches the downloadable routes from the server and marks every one with ShowVanInv.
     * RouteQryExecuted becomes TRUE only when at least one route comes back. The return value is
     * always null.
     */
    public String fetchRouteDownloadObjects() {

        final String LOG_METHOD =
            "fetchRouteDownloadObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);
        String value =
            null;

        // RouteQryExec is normalized to "FALSE" when unset, but nothing below reads it.
        String RouteQryExec =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.RouteQryExecuted}");
        RouteQryExec =
                RouteQryExec == null ? "FALSE" : RouteQryExec;


        // Online mode and disabled offline writes are forced so the REMOTE fetches below go to the
        // server.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      false);
        Constants.ENABLE_OFFLINE_WRITE =
                false;
        ArrayList<String> queryNames =
            new ArrayList<String>();

        queryNames.add("default");

        UserSettingsBean userSettingsBean =
            UserSettingsBean.getInstance();
        Object partyId = userSettingsBean.get("PartyId");
        String distributionCenterId =
            null;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      partyId);

        fetchObjects("ResourceMaster",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

        CollectionOfPersistenceObjects curResources =
            (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        // The distribution centre is taken from the first ResourceMaster row. It stays null when
        // no resource is returned.
        if (curResources != null &&
            curResources.size() >
            0) {
            distributionCenterId =
                    (String)((PersistenceObject)curResources.get(0)).get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionCenterId}",
                                          distributionCenterId);

        }
        CommonLoggingUtils.logSevere(LOG_CLASS,
                                     LOG_METHOD,
                                     "distributionCenterId: " +
                                     distributionCenterId);

        fetchObjects("__ORACO__Route_cDownloadMaster",
                     queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");


        int routeCnt =
            0;
        int tryCnt =
            0;
        if (null != curRouteDownload) {
            routeCnt =
                    curRouteDownload.size();
        }
        // After the first empty fetch, up to 5 more attempts are made with no delay between them.
        // Example: 5 empty retries give 6 fetches in total, then the loop exits with routeCnt 0.
        while (routeCnt ==
               0)

        {

            CommonLoggingUtils.logSevere(LOG_CLASS,
                                         LOG_METHOD,
                                         "Trying Route Download query again ... " +
                                         tryCnt);
            fetchObjects("__ORACO__Route_cDownloadMaster",
                         queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

            curRouteDownload =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

            if (null != curRouteDownload) {
                routeCnt =
                        curRouteDownload.size();
            }
            CommonLoggingUtils.logSevere(LOG_CLASS,
                                         LOG_METHOD,
                                         "routeCnt: " +
                                         routeCnt);
            tryCnt++;
            if (tryCnt ==
                5)
                break;
        }

        // RouteQryExecuted is left untouched when no route was found, so a previous TRUE remains.
        if (routeCnt !=
            0) {
            CommonLoggingUtils.logSevere(LOG_CLASS,
                                         LOG_METHOD,
                                         "routeCnt: " +
                                         routeCnt);

            AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}",
                                          "TRUE");

        }
        // lets set the showVanInv flag on all downloadable routes to true
        curRouteDownload =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");
        // ShowVanInv is set on every cached route, then the collection is put back so the flag is
        // kept.
        if (null != curRouteDownload) {
            for (int i =
                 0; i < curRouteDownload.size();
                 i++) {
                ((PersistenceObject)curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                    Boolean.TRUE);
            }
            super.put("__ORACO__Route_cDownloadMaster",
                      curRouteDownload);
        }
        // The search text is cleared so the route list is shown unfiltered.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}",
                                      "");


        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                         LOG_METHOD);
        return value;

    }


    /**
     * Saves the current route inventory as one inventory audit parent record plus one audit line
     * per route inventory item. It does nothing beyond setting the navigation outcome when no
     * route inventory collection is available.
     */
    public void submitRouteInventory() {
        String LOG_METHOD = "submitRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        boolean scriptFail = false;

        // The outcome is set to "Back" before any work. Each script failure path below resets it
        // to "" so the page stays put and the user can read the alert.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","Back");

        fetchRouteInventoryObjects();

        CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");


        if( null != curRouteInventory ) {

            //get the route
            String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            String downloadedRouteName= (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",downloadedRouteId);

            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",partyId);
            String resourceId = null;
            String resourceName = (String)userSettingsBean.get("PartyName");

            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query name list stays empty, so the fetches below run with no named
            // query.
            if( !this.isDemoMode() ) {
                queryNames.add("default");
            }
            // Only rows 0 to 499 are requested.
            fetchObjects("ResourceMaster", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
            if( curResources != null && curResources.size() > 0 ) {
                // The first resource row supplies the resource profile id. If no resource is
                // returned, the id stays null and is stored as null on the parent.
                resourceId = (String)((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
            }

            //create a new InvntoryAudit
            this.fetchObjects("__ORACO__InventoryAuditDSD_cMaster", queryNames, 0, 499,
                             "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects invAuditColl = (CollectionOfPersistenceObjects)super.get("__ORACO__InventoryAuditDSD_cMaster");

            JSONObject empty = (JSONObject)Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();

            PersistenceObject invAuditPO =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__InventoryAuditDSD_cMaster"),empty,true);
            invAuditPO.setNewObject(true);
            String invAuditId = null;

            //create record name
            String invAuditRecordName = appUtilBean.generateRecordName(appUtilBean.generateSourceSystemNumber(),1);

            try {
                invAuditPO.put("RecordName",invAuditRecordName);
                invAuditPO.put("__ORACO__Note_c","InventoryAudit_" + DateTimeUtil.getCurrentDate());
                invAuditPO.put("__ORACO__SalesRepresentativeId_c",partyId);
                invAuditPO.put("__ORACO__Resource_Id_c",resourceId);
                invAuditPO.put("__ORACO__Resource_c",resourceName);
                invAuditPO.put("__ORACO__ReportTime_c",DateTimeUtil.getCurrentDate());
                invAuditPO.put("__ORACO__Route_Id_c",downloadedRouteId);
                invAuditPO.put("__ORACO__Route_c",downloadedRouteName);

                // The new parent goes in at position 0 because the save events and the Id read
                // below all address row 0.
                invAuditColl.add(0,invAuditPO);

                super.put("__ORACO__InventoryAuditDSD_cMaster",invAuditColl);
                StringBuilder scriptOutcomeMsges = new StringBuilder();

                // A true result from the before-save event means a script rejected the record. In
                // that case nothing is committed and the after-save event is skipped.
                if ( !raiseBeforeSaveEvent("__ORACO__InventoryAuditDSD_c", "__ORACO__InventoryAuditDSD_cMaster", 0,
                                          scriptOutcomeMsges) ) {
                    super.commitType("__ORACO__InventoryAuditDSD_cMaster");
                    raiseAfterSaveEvent("__ORACO__InventoryAuditDSD_c", "__ORACO__InventoryAuditDSD_cMaster", 0,
                                        scriptOutcomeMsges);
                }
                else {
                    scriptFail = true;
                }
                // This alert only appears when a script left messages. The line alert below is
                // shown without that check.
                if ( scriptOutcomeMsges.length() > 0 ) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert(messages);
                }

                if ( scriptFail ) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","");
                    return;
                }


                // The Id is read from row 0 after the commit, so it is whatever the commit left on
                // that row.
                invAuditId =  (String)((PersistenceObject)invAuditColl.get(0)).get("Id");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

//parent finish


            //create children
            this.fetchObjects("__ORACO__InvAuditLineDSD_cMaster", queryNames, 0, 499,
                             "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects invAuditLineColl = (CollectionOfPersistenceObjects)super.get("__ORACO__InvAuditLineDSD_cMaster");



            // Lines are built one per route inventory item, in collection order. An empty
            // collection yields no lines, but the line save step still runs.
            for(int i=0; i<curRouteInventory.size(); i++) {
                PersistenceObject invAuditLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvAuditLineDSD_cMaster"),empty,true);
                invAuditLinePO.setNewObject(true);
                // The loop index goes into each line's record name so that lines created in one
                // pass get distinct names. The multi-row save events key the dirty set by
                // "RecordName".
                String invAuditLineRecordName = appUtilBean.generateRecordName(appUtilBean.generateSourceSystemNumber(),i);
                invAuditLinePO.put("RecordName",invAuditLineRecordName);
                invAuditLinePO.put("__ORACO__Product_Id_c",((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));

                String uomValue = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UOM_c");
                // A null or empty unit of measure is stored as "None".
                if( null == uomValue || "".equals(uomValue) ) {
                    uomValue = "None";
                }
                invAuditLinePO.put("__ORACO__UOM_c", uomValue);

                // The SKU is filled from the product id, not from a separate SKU field.
                invAuditLinePO.put("__ORACO__SKU_c",((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                invAuditLinePO.put("__ORACO__Required_c",((PersistenceObject)curRouteInventory.get(i)).get("RequiredQty"));
                invAuditLinePO.put("__ORACO__Current_c",((PersistenceObject)curRouteInventory.get(i)).get("InitialCount"));
                invAuditLinePO.put("__ORACO__Adjusted_c",((PersistenceObject)curRouteInventory.get(i)).get("AdjustmentCount"));
                invAuditLinePO.put("__ORACO__Actual_c",((PersistenceObject)curRouteInventory.get(i)).get("ActualCount"));
                // Each line is tied to its parent by the parent's record name rather than its Id.
                // That link is therefore set even when reading the Id failed.
                invAuditLinePO.put("__ORACO__InventoryAuditReportNumber_c",invAuditRecordName);
                invAuditLineColl.add(invAuditLinePO);
            }


            try {
                super.put("__ORACO__InvAuditLineDSD_cMaster",invAuditLineColl);
                HashSet<Object> dirtyIds = new HashSet<Object>();
                StringBuilder scriptOutcomeMsgs = new StringBuilder();
                // A true result means a script rejected the lines. They are then left uncommitted
                // and the method returns before logging its exit.
                if(!raiseBeforeSaveMultiRow(invAuditLineColl, dirtyIds, "RecordName", "__ORACO__InvAuditLineDSD_c",
                                             "__ORACO__InvAuditLineDSD_cMaster", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__InvAuditLineDSD_cMaster");
                    raiseAfterSaveMultiRow(invAuditLineColl, dirtyIds, "RecordName", "__ORACO__InvAuditLineDSD_c",
                                           "__ORACO__InvAuditLineDSD_cMaster", scriptOutcomeMsgs);
                }
                else {
                    scriptFail = true;
                }
                ScriptingUtil.showAlert(scriptOutcomeMsgs.toString());

                if ( scriptFail ) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","");
                    return;
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }






        }


        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }



    /**
     * Does the same as the audit submit, but builds an inventory reload parent and reload lines.
     * Each line carries load, unload, adjustment, actual and new inventory quantities from the
     * route inventory item.
     */
    public void submitReloadInventory() {
        String LOG_METHOD = "submitReloadInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        boolean scriptFail = false;

        // Starts as "Back", and each failure path below resets it to "" so the page stays put.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","Back");

        fetchRouteInventoryObjects();

        CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");


        if( null != curRouteInventory ) {

            //get the route
            String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            String downloadedRouteName= (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",downloadedRouteId);

            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            Object partyId = userSettingsBean.get("PartyId");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",partyId);
            String resourceId = null;
            String resourceName = (String)userSettingsBean.get("PartyName");

            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query name list stays empty.
            if( !this.isDemoMode() ) {
                queryNames.add("default");
            }
            fetchObjects("ResourceMaster", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
            if( curResources != null && curResources.size() > 0 ) {
                // The first resource's profile id is used, or null when no resource is returned.
                resourceId = (String)((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
            }

            //create a new InvntoryReload
            this.fetchObjects("__ORACO__InventoryReloadDSD_cMaster", queryNames, 0, 499,
                             "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects invReloadColl = (CollectionOfPersistenceObjects)super.get("__ORACO__InventoryReloadDSD_cMaster");

            JSONObject empty = (JSONObject)Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();

            PersistenceObject invReloadPO =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__InventoryReloadDSD_cMaster"),empty,true);
            invReloadPO.setNewObject(true);
            String invReloadId = null;

            //create record name
            String invReloadRecordName = appUtilBean.generateRecordName(appUtilBean.generateSourceSystemNumber(),1);

            try {
                invReloadPO.put("RecordName",invReloadRecordName);
                invReloadPO.put("__ORACO__Note_c","InventoryReload_" + DateTimeUtil.getCurrentDate());
                invReloadPO.put("__ORACO__SalesRepresentativeId_c",partyId);
                invReloadPO.put("__ORACO__Resource_Id_c",resourceId);
                invReloadPO.put("__ORACO__Resource_c",resourceName);
                invReloadPO.put("__ORACO__ReportTime_c",DateTimeUtil.getCurrentDate());
                invReloadPO.put("__ORACO__Route_Id_c",downloadedRouteId);
                invReloadPO.put("__ORACO__Route_c",downloadedRouteName);

                // Placed at row 0 because the save events and the Id read use index 0.
                invReloadColl.add(0,invReloadPO);

                super.put("__ORACO__InventoryReloadDSD_cMaster",invReloadColl);
                StringBuilder scriptOutcomeMsges = new StringBuilder();

                // A true result means a script rejected the record, so the commit and the
                // after-save event are skipped.
                if ( !raiseBeforeSaveEvent("__ORACO__InventoryReloadDSD_c", "__ORACO__InventoryReloadDSD_cMaster", 0,
                                          scriptOutcomeMsges) ) {
                    super.commitType("__ORACO__InventoryReloadDSD_cMaster");
                    raiseAfterSaveEvent("__ORACO__InventoryReloadDSD_c", "__ORACO__InventoryReloadDSD_cMaster", 0,
                                        scriptOutcomeMsges);
                }
                else {
                    scriptFail = true;
                }
                if ( scriptOutcomeMsges.length() > 0 ) {
                    String messages = scriptOutcomeMsges.toString();
                    // Unlike the audit flow, this alert uses the "Activity" title.
                    ScriptingUtil.showAlert("Activity", messages);
                }

                if ( scriptFail ) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","");
                    return;
                }


                // The Id is read from row 0 after the commit.
                invReloadId =  (String)((PersistenceObject)invReloadColl.get(0)).get("Id");
            }
            catch(Exception e) {
                e.printStackTrace();
            }

//parent finish


            //create children
            this.fetchObjects("__ORACO__InvReloadLineDSD_cMaster", queryNames, 0, 499,
                             "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects invReloadLineColl = (CollectionOfPersistenceObjects)super.get("__ORACO__InvReloadLineDSD_cMaster");



            for(int i=0; i<curRouteInventory.size(); i++) {
                PersistenceObject invReloadLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvReloadLineDSD_cMaster"),empty,true);
                invReloadLinePO.setNewObject(true);
                // The loop index keeps line record names distinct within one submit. The multi-row
                // save events key on "RecordName".
                String invReloadLineRecordName = appUtilBean.generateRecordName(appUtilBean.generateSourceSystemNumber(),i);
                invReloadLinePO.put("RecordName",invReloadLineRecordName);
                invReloadLinePO.put("__ORACO__Product_Id_c",((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));

                String uomValue = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UOM_c");
                // A null or empty unit of measure is stored as "None".
                if( null == uomValue || "".equals(uomValue) ) {
                    uomValue = "None";
                }
                invReloadLinePO.put("__ORACO__UOM_c", uomValue);

                // The SKU is filled from the product id.
                invReloadLinePO.put("__ORACO__SKU_c",((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                invReloadLinePO.put("__ORACO__Current_c",((PersistenceObject)curRouteInventory.get(i)).get("CurrentInventoryCount"));
                invReloadLinePO.put("__ORACO__Load_c",((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQty"));
                invReloadLinePO.put("__ORACO__Unload_c",((PersistenceObject)curRouteInventory.get(i)).get("Reload_TotalUnloadQty"));
                invReloadLinePO.put("__ORACO__Adjusted_c",((PersistenceObject)curRouteInventory.get(i)).get("Reload_AdjustmentQty"));
                invReloadLinePO.put("__ORACO__Actual_c",((PersistenceObject)curRouteInventory.get(i)).get("ActualCount"));
                invReloadLinePO.put("__ORACO__NewInventory_c",((PersistenceObject)curRouteInventory.get(i)).get("Reload_NewInventoryQty"));
                // Lines link to the parent through its record name, not its Id.
                invReloadLinePO.put("__ORACO__InventoryReloadReportNumber_c",invReloadRecordName);
                invReloadLineColl.add(invReloadLinePO);
            }


            try {
                super.put("__ORACO__InvReloadLineDSD_cMaster",invReloadLineColl);
                HashSet<Object> dirtyIds = new HashSet<Object>();
                StringBuilder scriptOutcomeMsgs = new StringBuilder();
                // A true result means a script rejected the lines, so they are not committed.
                if(!raiseBeforeSaveMultiRow(invReloadLineColl, dirtyIds, "RecordName", "__ORACO__InvReloadLineDSD_c",
                                             "__ORACO__InvReloadLineDSD_cMaster", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__InvReloadLineDSD_cMaster");
                    raiseAfterSaveMultiRow(invReloadLineColl, dirtyIds, "RecordName", "__ORACO__InvReloadLineDSD_c",
                                           "__ORACO__InvReloadLineDSD_cMaster", scriptOutcomeMsgs);
                }
                else {
                    scriptFail = true;
                }
                ScriptingUtil.showAlert(scriptOutcomeMsgs.toString());

                if ( scriptFail ) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}","");
                    return;
                }

            }
            catch(Exception e) {
                e.printStackTrace();
            }






        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }




  /* 
  * Check if the Quantity that the user wishes to transfer is less than the
  * available inventory quantity
  */
  public String CheckRouteInventoryQty(String productId, Integer transQty)
  {
        // Returns the string "true" or "false", not a boolean. Equality counts as allowed, so with
        // a sellable quantity of "12", transQty 12 gives "true" and 13 gives "false".
        String LOG_METHOD = "CheckRouteInventoryQty()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String retVal = "false";
        boolean prodFound = false;

        //first get the collection
      fetchRouteInventoryObjects();
      CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");

      //find the inventory item for the given product

      PersistenceObject curVanInventoryPO = null;
      if(curRouteInventory != null) {

         // Only the first item whose product id matches is checked, and the loop stops there.
         for(int i=0;i<curRouteInventory.size();i++) {
             curVanInventoryPO = (PersistenceObject)curRouteInventory.get(i);
             if(((String)curVanInventoryPO.get("__ORACO__Product_Id_c")).equals(productId)) {
             prodFound = true;
             // The sellable quantity is held as text and parsed here. Text that is not a number
             // throws NumberFormatException.
             Integer sellableQty = new Integer((String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c"));

             if(transQty <= sellableQty) {
               retVal = "true";
             }
               break;
             }
          }
      }

        //If the product is not in the inventory, then the transfer is allowed
        if (!prodFound)  retVal = "true";
        // A product with no inventory entry, or a missing collection, yields "true".
        return retVal;
  }


  /**
  *
  * Processes the route inventory transfer between resources
  *
  */
  public void processRouteInventoryTransfer(String productId, String productName,Integer qty, String transactionType,
                                                       String transferRouteId, String transferRepId)
  {
        // Records the transfer counterpart in page flow scope, then shifts the product's sellable
        // quantity by the signed transfer amount.
        String LOG_METHOD = "processRouteInventoryTransfer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        // A zero or negative quantity leaves everything unchanged. This also means the negation
        // below is applied only to positive input.
        if(qty <= 0)return;
          
          
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.transferRouteId}", transferRouteId);
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.transferRepId}", transferRepId);
          
       //Transaction type for the route is the same as the van. If you transfer out then the net quantity has to have '-'
       if("ORA_ACO_INVTRANS_TRANSFER_OUT".equals(transactionType)) {
          // A transfer out is stored as a negative change. For example, qty 5 becomes -5 and
          // lowers the sellable quantity by 5.
          qty = -qty;
      }
      
      //Adjust the sellable quantity by the transferred quantity
      updateVanInventoryCount(productId, productName, qty, "__ORACO__SellableQuantity_c", transactionType, false);

      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
  }

              

/**
* Search for route inventories within the collection
* __ORACO__RouteInventory_cSelectOneListOfValues
*
**/ 
public void searchRouteInventoryPicker( )       
{
    String LOG_METHOD = "searchRouteInventoryPicker()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);

    
        //Now within the collection __ORACO__RouteInventory_cSelectOneListOfValues search for matching
      //entries for the appropriate search term
    super.typeNameList[0] = "__ORACO__RouteInventory_cSelectOneListOfValues";
    search();    
    
    CollectionOfPersistenceObjects curRouteInvs = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cSelectOneListOfValues");
  
      
      if(curRouteInvs != null) {
         // The count is only updated when the search produced a collection. Otherwise the previous
         // count remains.
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteInvCnt}", curRouteInvs.size());    
      }
      

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "N");       
      //Fire events to refresh the view data
         providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cSelectOneListOfValues");  
          AdfmfJavaUtilities.flushDataChangeEvent();
      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
      
  }


    public void fetchRouteInventoryPicker() {
        final String LOG_METHOD = "fetchRouteInventoryPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        // At most the records in the range 0 to 499 are fetched for the picker.
        fetchObjects("__ORACO__RouteInventory_cSelectOneListOfValues", queryNames,
                                    0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteInvs = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cSelectOneListOfValues");
        if (null != curRouteInvs) {
            // The count is published only when the collection exists; otherwise the previous page
            // flow value stays.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteInvCnt}", curRouteInvs.size());
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Searches the route allocations of the downloaded route and adds the contact details
     * of each allocated resource to them.
     */
    public void searchRouteAllocation() {
        final String LOG_METHOD = "searchRouteAllocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        super.typeNameList[0] = "__ORACO__RouteAllocation_cMaster";
        search();

        CollectionOfPersistenceObjects curRouteAllocs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");

        if (null != curRouteAllocs) {
            for (int i = 0; i < curRouteAllocs.size(); i++) {
                String resourceId =
                    (String) ((PersistenceObject) curRouteAllocs.get(i)).get("__ORACO__Resource_Id_c");
                // The resource id of this allocation is placed in page flow scope before the
                // ResourceMaster fetch that follows, so each fetch runs for the current
                // allocation.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceProfileId}", resourceId);
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode no named query is passed to the fetch.
                if (!isDemoMode()) {
                    queryNames.add("byResourceProfileId");
                }

                fetchObjects("ResourceMaster", queryNames, 0, 499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
                // Only the first resource record is used. Allocations with no matching resource
                // keep their contact fields unchanged.
                if(curResources != null && curResources.size() > 0) {
                    String emailAddress = (String) ((PersistenceObject) curResources.get(0)).get("EmailAddress");
                    String formattedAddress = (String) ((PersistenceObject) curResources.get(0)).get("FormattedAddress");
                    String formattedPhoneNumber = (String) ((PersistenceObject) curResources.get(0)).get("FormattedPhoneNumber");

                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("EmailAddress", emailAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedAddress", formattedAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedPhoneNumber", formattedPhoneNumber);
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteAllocationCnt}", curRouteAllocs.size());
            
            try {
                // The enriched collection is stored back and committed. A failure here is only
                // printed, and the UI refresh below still runs.
                super.put("__ORACO__RouteAllocation_cMaster", curRouteAllocs);
                super.commitType("__ORACO__RouteAllocation_cMaster");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__RouteAllocation_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String fetchRouteAllocationObjects() {
        final String LOG_METHOD = "fetchRouteAllocationObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String value = null;
        ArrayList<String> queryNames = new ArrayList<String>();

        if (!isDemoMode()) {
            queryNames.add("allOtherRoutes");
        }

        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);

        fetchObjects("__ORACO__RouteAllocation_cMaster", queryNames, 0,
                                    499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteAllocs =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");

        if (null != curRouteAllocs) {
            for (int i = 0; i < curRouteAllocs.size(); i++) {
                String resourceId =
                    (String) ((PersistenceObject) curRouteAllocs.get(i)).get("__ORACO__Resource_Id_c");
                // The resource id is set before each fetch, as in searchRouteAllocation, so the
                // lookup targets this allocation.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceProfileId}", resourceId);
                ArrayList<String> queryNames1 = new ArrayList<String>();
                if (!isDemoMode()) {
                    queryNames1.add("byResourceProfileId");
                }

                fetchObjects("ResourceMaster", queryNames1, 0, 499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects curResources = (CollectionOfPersistenceObjects) super.get("ResourceMaster");
                if(curResources != null && curResources.size() > 0) {
                    String emailAddress = (String) ((PersistenceObject) curResources.get(0)).get("EmailAddress");
                    String formattedAddress = (String) ((PersistenceObject) curResources.get(0)).get("FormattedAddress");
                    String formattedPhoneNumber = (String) ((PersistenceObject) curResources.get(0)).get("FormattedPhoneNumber");

                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("EmailAddress", emailAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedAddress", formattedAddress);
                    ((PersistenceObject) curRouteAllocs.get(i)).putXXX("FormattedPhoneNumber", formattedPhoneNumber);
                }
            }

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteAllocationCnt}", curRouteAllocs.size());
            try {
                super.put("__ORACO__RouteAllocation_cMaster", curRouteAllocs);
                super.commitType("__ORACO__RouteAllocation_cMaster");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        // This value is never assigned, so the method always returns null.
        return value;
    }


    /**
     * Shows or hides the downloadable routes depending on whether their name
     * contains the search text.
     */
    public void searchRouteDownload() {
        final String LOG_METHOD = "searchRouteDownload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cDownloadMaster");

        int showCnt = 0;
        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        String routeName = null;

        for (int i = 0; i < curRouteDownload.size(); i++) {
            routeName =
                    (String) ((PersistenceObject) curRouteDownload.get(i)).get("RecordName");
            // An empty search text shows every route. A non-empty one keeps only routes whose
            // RecordName contains it, ignoring case.
            if (currentSearchText.equals("")) {
                ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                     Boolean.TRUE);
                showCnt++;
                continue;
            } else
                if (null != currentSearchText &&
                    currentSearchText.length() != 0 &&
                    routeName.toUpperCase().contains(currentSearchText.toUpperCase()) ==
                    Boolean.FALSE.booleanValue()) {
                    ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                         Boolean.FALSE);
                    continue;
                } else
                    if (routeName.toUpperCase().contains(currentSearchText.toUpperCase()) ==
                        Boolean.TRUE.booleanValue()) {
                        ((PersistenceObject) curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                                                             Boolean.TRUE);
                        showCnt++;
                        continue;
                    }
        }

        super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);

        // showCnt holds the number of routes left visible by this search.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Runs the search and processes the route inventory again.
     */
    public void searchRouteInventory() {
        final String LOG_METHOD = "searchRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        search();
        // The inventory is processed again after each search so it reflects the new results.
        processRouteInventory(Boolean.TRUE);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    @Override
    public void searchProduct() {
        super.searchProduct();
    }


    /**
     * Hides the shipment line products whose name does not contain the search text,
     * as well as repeated products.
     */
    public void searchShipmentLineProduct() {
        final String LOG_METHOD = "searchShipmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;
        // The message is cleared first and is set again only if no product remains visible.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);

        for (int i = 0; i < curProducts.size(); i++) {
            String productName =
                (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__Product_c");

            String prodId =
                (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__Product_Id_c");
            // A product id already shown hides any later row for the same product, even if it
            // matches. Only rows that end up visible add their id, so the first matching row of
            // each product is the one displayed.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
            } else
                if (currentSearchText.equals("")) {
                    ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                    productIdList.add(prodId);
                    rowCnt++;
                } else
                    if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                        Boolean.TRUE.booleanValue()) {
                        ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                        productIdList.add(prodId);
                        rowCnt++;
                    } else
                        if (null != currentSearchText &&
                            currentSearchText.length() != 0 &&
                            productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                            Boolean.FALSE.booleanValue()) {
                            ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
                        }
        }

        // rowCnt counts distinct visible products. Zero visible products shows the "no products"
        // text from the resource bundle.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }

        super.put("__ORACO__ShipmentLineDSD_cMaster", curProducts);

        /* fire provider refresh to refresh UI*/
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void processProductsCatalogAddition(String pObjectName) {
        final String LOG_METHOD = "processProductsCatalogAddition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Only SHOPPING_CART triggers any work. The other known names and unknown names leave the
        // data untouched.
        switch (pObjectName) {
        case "ORDER_EDIT":
            break;
        case "ORDER_RETURN":
            break;
        case "ROUTE_INV_EDIT":
            break;
        case "SHOPPING_CART":
            crtShppngCrtItmsFrmCtlgPckr();
            break;
        default:
            break;
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Fetches the detail record of the dynamic combo group and processes its items.
     */
    public void fetchDynamicComboDetail() {
        final String LOG_METHOD = "fetchDynamicComboDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String shapeTypeName1 = "__ORACO__ComboGroupDSD_cDetail";

        // build Query  arguments
        ArrayList<String> queryNames1 = new ArrayList<String>(1);
        queryNames1.add("default");

        // The range 0 to 1 limits the fetch to the single combo group detail record used by
        // processComboGroupItems.
        fetchObjects(shapeTypeName1, queryNames1, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        processComboGroupItems();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    private void processComboGroupItems() {
        try {
            CollectionOfPersistenceObjects comboGroupCollection;
            PersistenceObject comboGroupPO = null;
            PersistenceObject comboGroupItemPO = null;
            String quantitySelected = null;
            String comboItemId = null;
            String noTimesToApply = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
            String requiredQuantity = null;
            int finalReqQuant = 0;

            comboGroupCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cDetail");

            // Without a detail collection, nothing is computed and the items keep their previous
            // values.
            if (null == comboGroupCollection) {
                return;
            }

            comboGroupPO = (PersistenceObject)comboGroupCollection.get(0);
            requiredQuantity = (String)comboGroupPO.get("__ORACO__RequiredQuantity_c");
            // required quantity, multiplied by the number of times the promotion is applied
            if(StringUtils.isEmpty(noTimesToApply)){
                // The required quantity scales with the number of times the promotion is applied.
                // For example, a required quantity of "4" with promoQty "3" gives 12. An empty
                // promoQty counts as applying it once. Both values must parse as integers.
                finalReqQuant = Integer.parseInt(requiredQuantity);
            }else{
                finalReqQuant = Integer.parseInt(requiredQuantity) * Integer.parseInt(noTimesToApply);            
            }
            comboGroupPO.putXXX("RequiredQuantity",finalReqQuant);

            JSONObject mTransientJson = null;
            String mTransientData = (String)comboGroupPO.getTransientData();
            Map<String, String> myMap = new HashMap<String, String>();

            if(mTransientData != null){
                mTransientJson = Utility.readJsonFromString(mTransientData);
                quantitySelected = (String)mTransientJson.get("QuantitySelected");
                // QuantitySelected is stored as a map-style string such as "{X=2, Y=3}". Dropping
                // the first and last characters removes the braces, then the rest is split into
                // pairs. That example yields X -> "2" and Y -> "3", with spaces trimmed.
                quantitySelected = quantitySelected.substring(1, quantitySelected.length()-1);
                String[] pairs = quantitySelected.split(",");
                for(String pair: pairs){
                    // Empty fragments, as produced by "{}", are skipped so they never reach the
                    // key=value split.
                    if (null != pair && pair.length() > 0){
                        String[] keyValue = pair.split("=");
                        myMap.put(keyValue[0].trim(), keyValue[1].trim());
                    }
                }
            }

            ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>)comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");

            // A group with no items still gets its RequiredQuantity set above before returning.
            if (null == comboGroupCollectionItem || comboGroupCollectionItem.isEmpty()) {
                return;
            }

            for (int j = 0; j < comboGroupCollectionItem.size(); j++) {
                comboGroupItemPO = comboGroupCollectionItem.get(j);
                comboItemId = (String)comboGroupItemPO.get("Id");
                Integer intDiscount = null;
                // convert formatted discount to percentage
                String discount = (String)comboGroupItemPO.get("__ORACO__Discount_c");
                if(discount != null && !discount.isEmpty()){
                    // The stored discount is a fraction; multiplying by 100 and truncating gives a
                    // whole percentage. For example, "0.155" becomes 15. With no discount,
                    // FormattedDiscount is set to null.
                    Double userDiscount = Double.valueOf(discount) * 100;
                    intDiscount = userDiscount.intValue();
                }
                comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);
                // Items with no entry in the saved selection start at "0", so every item carries a
                // quantitySelected value.
                if(myMap.containsKey(comboItemId)){
                    comboGroupItemPO.putXXX("quantitySelected", myMap.get(comboItemId));
                }else{
                    comboGroupItemPO.putXXX("quantitySelected", "0");
                }
                
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is passed on through rethrow rather than swallowed
            // here.
            throw rethrow(thrown);
        }

    }

 
    /**
     * Fetches the objects and filters the surveys of the promotions in
     * __ORACO__Promotion_cMaster.
     *
     * @return the result of fetchObjects()
     */
    public String fetchPromotionSurveyMaster() {
        final String LOG_METHOD = "fetchPromotionSurveyMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The standard fetch runs first; the survey filtering below works on the promotions it
        // loads.
        String value = super.fetchObjects();

        ArrayList<PersistenceObject> mFinalPromotionSurveyList = new ArrayList<PersistenceObject>();
        try {

            CollectionOfPersistenceObjects mPromotionListOfAccount = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
            // With no promotions, the models to display are cleared and the fetch result is
            // returned unchanged.
            if (null == mPromotionListOfAccount || mPromotionListOfAccount.size() == 0) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Promotion Collection Is empty for Current Account");
                clearPolicyModelsToDisplay();
                return value;
            }

            for (PersistenceObject currentPromotion : mPromotionListOfAccount) {
                ArrayList<PersistenceObject> mPrmotionSurveyList =
                    (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");

                if (mPrmotionSurveyList != null && mPrmotionSurveyList.size() > 0) {

                    // Surveys from all promotions are gathered into one list so they are filtered
                    // in a single pass.
                    mFinalPromotionSurveyList.addAll(mPrmotionSurveyList);
                }
            }

            if (null != mFinalPromotionSurveyList && !mFinalPromotionSurveyList.isEmpty()) {

                SurveyService surveyService = new SurveyService();
                mFinalPromotionSurveyList =
                        surveyService.filterSurveys("__ORACO__Promotion_cMaster", mFinalPromotionSurveyList);

            } else {
                // When no promotion has surveys, the models to display are cleared so surveys from
                // an earlier account do not remain.
                clearPolicyModelsToDisplay();
            }


        } catch (Exception ex) {
            // Failures during filtering are logged only; the caller still receives the fetch
            // result.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }



    /**
     * Fetches the latest Status of all the Orders and populates the Transient data column "__transientData" of the Order. This is then utilized by UI to display the Order Status.
     */
    public void fetchAndProcessAllOrderRecords()
    {
        String LOG_METHOD = "fetchAndProcessAllOrderRecords()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        BigDecimal bdOrdTotal = BigDecimal.ZERO;
        // Both lookups are loaded once, outside the loop, and reused for every order.
        HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
        HashMap<String, String> mOrderTypeLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_TYPE");
        try
        {
            // If the status lookup is missing or empty, no orders are fetched or updated at all.
            if (null != mStatusLookupCode && !mStatusLookupCode.isEmpty())
            {
                final String QNAME  = "default";

                ArrayList<String> queryNames = new ArrayList<String>();

                // Only rows 0 to 499 of the order master are fetched and processed.
                fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, QNAME,
                             TypeLibrary.DATA_FETCH_SOURCE
                                 .valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects mAllOrderRecords =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

                // Each order is handled on its own. An order without an Id is skipped and left
                // without transient data.
                PersistenceObject mCurrentOrder = null;
                Iterator<PersistenceObject> mCurrentOrderIterator = mAllOrderRecords.iterator();

                // Traverse Through Each Order
                while (mCurrentOrderIterator.hasNext())
                {
                    PersistenceObject currentOrderStatus = null;
                    String mOrderStatus = null;
                    String mOrderStatusCode = null;
                    boolean isMerchOrder = Boolean.FALSE;
                    mCurrentOrder = mCurrentOrderIterator.next();

                    String mOrderId = (String)mCurrentOrder.get("Id"); //Order Number(Id) is identified separately as It is required in further steps
                    try
                    {
                        String orderCatergory =  (String)mCurrentOrder.get("__ORACO__OrderCategory_c");
                        String orderTotal =  (String)mCurrentOrder.get("__ORACO__OrderAmount_c");
                        // A merchandising order whose amount is exactly zero is shown as delivered
                        // without consulting its status history. compareTo is used so that "0",
                        // "0.00" and "-0" all count as zero. An amount that is not numeric makes
                        // BigDecimal throw. That is caught and logged below, and the order is then
                        // handled as a normal order.
                        if(null != orderCatergory && orderCatergory.equals("ORA_ACO_ORDER_CAT_MERCH") && null != orderTotal && !orderTotal.isEmpty()){

                            bdOrdTotal = new BigDecimal(orderTotal);
                            if(BigDecimal.ZERO.compareTo(bdOrdTotal) ==0)
                                isMerchOrder = Boolean.TRUE;
                        }
                    }
                    catch(Exception ex)
                    {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, ex.getMessage());
                    }

                    //Process each Order only when the Order Number(Id) is found
                    if(mOrderId != null)
                    {
                        //Passing the Order Id to pageflow variable which is used to query the status of the Order
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", mOrderId);
                        //Query the Latest Status Record of the Current Order
                        ArrayList<String> orderStatusQueryNames = 
                            new ArrayList<String>(Arrays.asList(new String[]
                                                            { QNAME }));

                        // The window 0..1 fetches only the newest status record for the current
                        // order.
                        fetchObjects("__ORACO__OrderStatusDSD_cMaster", orderStatusQueryNames, 0, 1,
                                                         null, TypeLibrary.DATA_FETCH_SOURCE
                                                             .valueOf(getDataFetchPolicy()));

                        CollectionOfPersistenceObjects currentOrderStatusColl =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__OrderStatusDSD_cMaster");

                        //Set the latest status record found to the variable currentOrderStatus
                        if (currentOrderStatusColl != null && currentOrderStatusColl.size() > 0)
                        {
                            // If no status record exists, currentOrderStatus stays null. It is
                            // passed on as null, and processOrderStatus decides from the order
                            // alone.
                            currentOrderStatus = (PersistenceObject)currentOrderStatusColl.get(0);
                        }

                        // Get the string constant for the Order Status.
                        // Logic which should be utilized to retrieve the latest order status is implemented in this method
                        if(!isMerchOrder)
                        {
                            mOrderStatusCode =  OrderStatusDecisionUtils.processOrderStatus(mCurrentOrder,currentOrderStatus);
                        }else
                        {
                           mOrderStatusCode = "ORA_ACO_ORDER_STATUS_DELIVERED";
                        }
                        //Find label of the latest Order Status to display on the Orders page
                        //It will be either the return order type or any of the values set for __ORACO__OrderStatus_c.
                        //If RETURN is found set it based on lookup
                        if (null != mOrderStatusCode && "ORA_ACO_ORDER_TYPE_RETURN".equals(mOrderStatusCode))
                        {
                            if (mOrderTypeLookupCode.containsKey(mOrderStatusCode))
                            {
                                mOrderStatus = mOrderTypeLookupCode.get(mOrderStatusCode);
                            }
                        }else if (null != mOrderStatusCode && mStatusLookupCode.containsKey(mOrderStatusCode))
                        {
                            mOrderStatus = mStatusLookupCode.get(mOrderStatusCode);
                        }

                        //Populate the Transient data column with the latest status value
                        mCurrentOrder.put_internal("__transientData",
                                                   JSONOfOrderStatusTransient(mOrderStatusCode,
                                                                              mOrderStatus));

                    }
                }
                // The collection is stored back and then committed so that the transient status
                // values reach the UI. A failed commit is only logged, and the method still
                // completes.
                super.put("__ORACO__OrderDSD_cMaster", mAllOrderRecords);
                try
                {
                    super.commitType("__ORACO__OrderDSD_cMaster");

                }
                catch (Exception e)
                {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }
            }
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Method is used to fetch the account id for the cart
     * 
     * @return account id
     */
    public String fetchCartAccountId()
    {

        String retValueAccountId = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // The cart query "searchById" returns rows 0 to 499. Only the first row's account id is
        // read, and the method returns null when no cart is found.
        this.fetchObjects("__ORACO__ShoppingCart_cMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curCart =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");

        if (curCart != null && curCart.size() > 0)
        {
            retValueAccountId =
                    (String)((PersistenceObject)curCart.get(0)).get("Organization_Id___ORACO__Account_ShoppingCart");
        }

        return retValueAccountId;
    }


    /**
     * Method is used to fetch the account id for the inventory
     * 
     * @return account id
     */
    public String fetchInvetoryAccountId()
    {

        String retValueAccountId = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // This works the same way as the cart lookup. The account id comes from the first
        // inventory row, or null when there is none.
        this.fetchObjects("__ORACO__Inventory_cMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curInventory =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");

        if (curInventory != null && curInventory.size() > 0)
        {
            retValueAccountId =
                    (String)((PersistenceObject)curInventory.get(0)).get("Organization_Id___ORACO__Account_Inventory");
        }

        return retValueAccountId;
    }


    /**
     * Method is used to fetch the Store visit list from the PS
     * 
     * @return CollectionOfPersistenceObjects pointing to the PS structure
     */
    public CollectionOfPersistenceObjects fetchStoreVisitList()
    {

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("searchById");

        // The collection is returned as stored by the data control. It may be null if the fetch
        // produced nothing.
        this.fetchObjects("ActivityMaster", queryNames, 0, 499,
                          "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curStoreVisits =
            (CollectionOfPersistenceObjects)super.get("ActivityMaster");

        return curStoreVisits;
    }



    /**
       * This method is used to toggle completed flag of StoreVisitTasks
       * @param pRowKey - Primary Key of StoreVisitTasks which is toggled by user
       */
      public void commitCompletedFlagForTasks(String pRowKey)
      {
          String LOG_METHOD = "commitCompletedFlagForTasks()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          CollectionOfPersistenceObjects currentActivity;
          PersistenceObject activityPO;
          try
          {
              currentActivity = (CollectionOfPersistenceObjects) super.get("ActivityDetail");
              // If ActivityDetail has not been fetched, the method returns without logging its
              // exit.
              if(null == currentActivity)
                  return;
            // Only the first ActivityDetail row is examined. Its task collection is searched for
            // the row key.
            activityPO = (PersistenceObject) currentActivity.get(0);
            if(null != activityPO) {
                ArrayList<PersistenceObject> storeVisitColl = (ArrayList<PersistenceObject>) activityPO.get("__ORACO__StoreVisitTasksCollection_c");
                if(null != storeVisitColl && !storeVisitColl.isEmpty()) {
                    PersistenceObject storeVisit;
                    for(Iterator itr = storeVisitColl.iterator();itr.hasNext();) {
                        storeVisit = (PersistenceObject)itr.next();
                      //Find the record having primary key same as the one sent to this method
                        if(storeVisit.getKey().equals(pRowKey)) {
                            //Toggle Completed Flag for this record
                            String completedFlagStr = (String) storeVisit.get("__ORACO__Completed_c");
                            if(null != completedFlagStr) {
                                // parseBoolean treats anything other than "true" (any case) as
                                // false, so such a value is flipped to true. A null flag is left
                                // unchanged, but the commit below still runs.
                                Boolean completedFlag = Boolean.parseBoolean(completedFlagStr);
                                if(completedFlag) {
                                    storeVisit.put("__ORACO__Completed_c", false);
                                }
                                else {
                                    storeVisit.put("__ORACO__Completed_c", true);
                                }

                            }
                            // Primary keys are unique, so the search stops at the first match.
                            break;
                        }
                    }
                    // The activity is committed and then refetched so that the task list the UI
                    // binds to reflects the toggled flag.
                    super.commitType("ActivityDetail");
                    //Re-fetch, so that the UI can show updated records
                    final String QNAME = "default";
                    ArrayList<String> queryNames = new ArrayList<String>();
                    queryNames.add(QNAME);
                    fetchObjects("ActivityDetail", queryNames, 0, 1,
                                     QNAME,
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                }
            }
          }
          catch (Exception ex)
          {
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
          }
          CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      }




      /**
    * This method will create an attachment in the current route for the payment
    * image captured by the user.
    * 
    * @param pPaymentId -
    *            This will be used to query the payment record and then update the
    *            same.
    */
   public void createPaymentAttachmentInRoute(String pPaymentId) {
       String LOG_METHOD = "createPaymentAttachmentInRoute()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       DateFormat mDateFormat = new SimpleDateFormat("MM-dd-yyyy");
       String mCurrentDateString =
           DateTimeUtil.getCurrentDate(mDateFormat);

       try {
           final String QNAME = "default";
           ArrayList<String> queryNames = new ArrayList<String>();
           queryNames.add(QNAME);

           // The payment detail query reads PaymentId from pageFlowScope, so it is set before the
           // fetch.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}",
                                         pPaymentId);
           fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
                        QNAME,
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects mPaymentDetailCollection =
               (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

           // If the payment cannot be found, nothing is changed.
           if (null == mPaymentDetailCollection || 
               mPaymentDetailCollection.isEmpty()) {
               return;
           }

           PersistenceObject mPaymentDetailRow =
               (PersistenceObject)mPaymentDetailCollection.get(0);

           String recordName =
               (String)mPaymentDetailRow.get("RecordName");
           ArrayList<PersistenceObject> mPaymentAttachmentList =
               (ArrayList<PersistenceObject>)mPaymentDetailRow.get("Attachment");
           
           
           // If there are no attachments, the route is not fetched and nothing is committed.
           if(null != mPaymentAttachmentList && !mPaymentAttachmentList.isEmpty()) {
               //We need to create a clone of mPaymentAttachmentList as we are going to remove the item from collection when attachment is created 
               CopyOnWriteArrayList<PersistenceObject> mPaymentAttachmentListCOW = new CopyOnWriteArrayList<PersistenceObject>();
               mPaymentAttachmentListCOW.addAll(mPaymentAttachmentList);
               
               OfflineCache offCache = new OfflineCache();
               String routeId = (String)offCache.getPreference("__ORACO__Route_Id_c");
               // The route query likewise reads RouteId from pageFlowScope. The route id comes
               // from the offline cache preference.
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                             routeId);
               ArrayList<String> mRouteQueryNames = new ArrayList<String>();
               mRouteQueryNames.add("default");

               fetchObjects("__ORACO__Route_cMaster", mRouteQueryNames, 0, 499,
                            "default",
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
               CollectionOfPersistenceObjects currentRouteMasterCollection =
                   (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");
               
               PersistenceObject mAttachmentRow;
               Iterator<PersistenceObject> mCurrentPaymentAttachmentIterator = mPaymentAttachmentListCOW.iterator();
               while (mCurrentPaymentAttachmentIterator.hasNext()) {
                   Boolean mAttachmentCreated = Boolean.FALSE;
                   mAttachmentRow = mCurrentPaymentAttachmentIterator.next();
                   //Store the PK of that particular attachment row
                   String rowKey= mAttachmentRow.getKey();
                   //Read the other details to be used for the route attachment
                   String attachmentName =
                       (String)mAttachmentRow.get("Title");
                   String attachmentDescription =
                       (String)mAttachmentRow.get("Description");

                   String attachmentFileContents =
                       (String)mAttachmentRow.get("FileContents");
                   //Forming the filename for the attachment
                   String title =
                       "Payment_" + recordName + "_ORA_" + attachmentName + "_" + 
                       mCurrentDateString + ".png";

                   String fileName = title;
                   try {
                       if (!CommonUtilBean.isEmpty(currentRouteMasterCollection)) {
                           //Find the route
                           PersistenceObject routePO;
                           for(PersistenceObject data : currentRouteMasterCollection) {
                               routePO = data;
                               String currentRouteId =
                                   (String)routePO.get("Id");
                               if (currentRouteId.equals(routeId)) {
                                   //Prepare attachment for the new child row - route attachment
                                   routePO.addNewChildRow("Attachment");
                                   ArrayList<PersistenceObject> routeAttachment =
                                       (ArrayList<PersistenceObject>)routePO.get("Attachment");
                                   PersistenceObject routeAttachmentPo =
                                       (PersistenceObject)routeAttachment.get(0);
                                   //Put the data to be saved in route attachment
                                   routeAttachmentPo.put("FileName",
                                                         fileName);
                                   routeAttachmentPo.put("Title",
                                                         title);
                                   routeAttachmentPo.put("FileContents",
                                                         attachmentFileContents);
                                   routeAttachmentPo.put("Description",
                                                         attachmentDescription);
                                   //Commit the master route type
                                   super.commitType("__ORACO__Route_cMaster",
                                                    false);
                                   // The flag is set only after the route commit succeeds. If
                                   // anything in the copy throws, the flag stays false and the
                                   // payment attachment is kept.
                                   mAttachmentCreated = Boolean.TRUE;
                               }
                           }
                       }
                   } catch (Exception e) {
                       e.printStackTrace();
                   }
                   //After a successful route attachmnt creation, remove that particular child row from payment child details
                   if (mAttachmentCreated) {
                       super.deleteChild("__ORACO__PaymentDSD_cDetail", "Attachment", rowKey);
                   }
               }
               // The payment detail is committed once after the loop, even if no attachments were
               // removed.
               super.commitType("__ORACO__PaymentDSD_cDetail", false);               
           }
       } catch (Exception ex) {
           CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }

       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }


    /**
    * Method is used to provision Geo Location values to the first row of
    * the given PS collection for the 'Check In' record
    * @param pShapeType - Name of the shape type/collection
    * @param pPrimaryKey - Primary key of the record in the shape type/collection
    * @param pLongitudeAttr - Attribute name to populate lon value
    * @param pLattitudeAttr - Attribute name to populate lat value
    * @return "Success" or "Failed"
    */
   public String populateGeoLocationForCheckInRoute(String pShapeType,
                                           String pPrimaryKey,
                                           String pLongitudeAttr,
                                           String pLattitudeAttr) {

       String LOG_METHOD = "populateGeoLocationForActivity()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       //Start with success              
       String mSuccess = "Success";

       Location lm = null;

       //Only for non demo accounts
       if (!Utility.isDemoMode()) {
           ArrayList<String> queryNames = new ArrayList<String>();
           
           fetchObjects(pShapeType, queryNames, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects pShapeTypeCollection = (CollectionOfPersistenceObjects)super.get(pShapeType);

           // An empty or missing collection returns "Failed" without touching any row.
           if (null == pShapeTypeCollection ||
               pShapeTypeCollection.isEmpty()) {
               return "Failed";
           }
           // Only the first row of the fetched collection is updated.
           PersistenceObject pShapeTypeCurrentRow = (PersistenceObject)pShapeTypeCollection.get(0);

           try {
               // The pattern rounds to six decimal places, for example 12.3456789 becomes
               // "12.345679". Parsing that text back yields the rounded double that is stored.
               DecimalFormat df = new DecimalFormat("#.000000");
               oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi appUI = new oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi();

               //Capture the check-in location from app UI bean
               double lattitude = appUI.getCheckinLattitude();
               double longitude = appUI.getCheckinLongitude();
               pShapeTypeCurrentRow.put(pLongitudeAttr,
                                        Double.parseDouble(df.format(longitude)));
               pShapeTypeCurrentRow.put(pLattitudeAttr,
                                        Double.parseDouble(df.format(lattitude)));

               // Any exception while reading the location, formatting or committing turns the
               // result into "Failed". The error is logged rather than thrown.
               super.commitType(pShapeType, false);
           } catch (Exception ex) {
               mSuccess = "Failed";
               CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
           }
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return mSuccess;
   }

    
   	/**
    * Method is used to provision Geo Location values to the activity row
    * having the pPrimaryKey in the given PS collection
    * @param pShapeType - Name of the shape type/collection
    * @param pPrimaryKey - Primary key of the record in the shape type/collection
    * @param pLongitudeAttr - Attribute name to populate lon value
    * @param pLattitudeAttr - Attribute name to populate lat value
    * @return "Success" or "Failed"
    */
   public String populateGeoLocationForActivity(String pShapeType,
                                           String pPrimaryKey,
                                           String pLongitudeAttr,
                                           String pLattitudeAttr) {

       String LOG_METHOD = "populateGeoLocationForActivity()";
       CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

       //Start with success              
       String mSuccess = "Success";

       Location lm = null;

       //Only for non demo accounts
       if (!Utility.isDemoMode()) {
           ArrayList<String> queryNames = new ArrayList<String>();
           queryNames.add("queryByActivityId");
           // The query "queryByActivityId" reads the activity id from pageFlowScope, so the id
           // must be set before the fetch. The fetch is then expected to return that activity as
           // its first row.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", pPrimaryKey);
           fetchObjects(pShapeType, queryNames, 0, 499,
                        "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects pShapeTypeCollection = (CollectionOfPersistenceObjects)super.get(pShapeType);

           if(null == pShapeTypeCollection ||
               pShapeTypeCollection.isEmpty()) {
               return "Failed";
           }
           //Find the activity record having primary key that has been sent to this method
           PersistenceObject pShapeTypeCurrentRow = (PersistenceObject)pShapeTypeCollection.get(0);


           try {
               DecimalFormat df = new DecimalFormat("#.000000");
               oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi appUI = new oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi();

               //Capture the check-in location from app UI bean
               double lattitude = appUI.getCheckinLattitude();
               double longitude = appUI.getCheckinLongitude();
               //if both lattitude and longitude values are zero, then obtain value from getLastLocation
               if (lattitude == 0.00 && longitude == 0.00 && AdfmfJavaUtilities.getELValue("#{applicationScope.lastLatitude}") != null && AdfmfJavaUtilities.getELValue("#{applicationScope.lastLongitude}") != null) {
                  // The applicationScope values are cast to Double. A value of any other type
                  // throws here, and the method returns "Failed".
                  lattitude = (Double)AdfmfJavaUtilities.getELValue("#{applicationScope.lastLatitude}");
                  longitude = (Double)AdfmfJavaUtilities.getELValue("#{applicationScope.lastLongitude}");
                  CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,"Setting lattitude and longitude from getLastLocation lattitude : "+lattitude+" :: longitude : "+longitude);
               }
               // Longitude and latitude are both rounded to six decimals before being stored.
               pShapeTypeCurrentRow.put(pLongitudeAttr,
                                        Double.parseDouble(df.format(longitude)));
               pShapeTypeCurrentRow.put(pLattitudeAttr,
                                        Double.parseDouble(df.format(lattitude)));

               // The commit is passed false, as with the other commits in this class that use that
               // flag.
               super.commitType(pShapeType, false);
           } catch (Exception ex) {
               mSuccess = "Failed";
               CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
           }
       }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       return mSuccess;
   }


    /**
     * For each account, fills its first shopping cart from the account's cart template. Each line
     * is priced from the account price book, then the cart is committed with its totals. Any
     * exception stops the run for all later accounts and is only logged.
     */
    public void populateShoppingCartFromTemplate(){
        final String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final String ORG_DETAIL = "OrganizationDetail";
            // Page size for every fetch in this method. Accounts, templates or carts past the
            // first 499 rows of a fetch are never processed.
            final int BSize = 499;
            
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects(ORG_DETAIL, queryNames, 0, BSize,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get(ORG_DETAIL);
            
            // With no account rows there is nothing to build, so the method returns without
            // fetching any templates.
            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }
            String routeCategory = AppUtilBean.getCurrentRouteCategory();
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId =
                    (String)mCurrentAccount.get("PartyId");
                String prodAssortmentId =
                    (String)mCurrentAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                
                // Fetch Shopping Cart Template
                final String SCT_MASTER = "__ORACO__ShoppingCartTmpl_cMaster";
                ArrayList<String> shoppingCartTemplateQueryNames =
                    new ArrayList<String>();
                shoppingCartTemplateQueryNames.add("default");
                // This runs before the template fetch on every pass, so the page flow value always
                // holds the current account's id when the fetch for that account runs.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.sctAccountId}",
                                              mAccountId);
                fetchObjects(SCT_MASTER,
                             shoppingCartTemplateQueryNames, 0, BSize,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects pShoppingCartTempCollection =
                    (CollectionOfPersistenceObjects)super.get(SCT_MASTER);
                
                // Accounts without a shopping cart template are skipped. Their cart is not fetched
                // or changed.
                if (null != pShoppingCartTempCollection &&
                    !pShoppingCartTempCollection.isEmpty()) {
                    
                    final String SCT = "__ORACO__ShoppingCartDSD_cDetail";
                    
                    // Fetch the account's shopping cart
                    ArrayList<String> shoppingCartDSDQueryNames =
                        new ArrayList<String>();
                    shoppingCartDSDQueryNames.add("default");
                    // Same ordering rule as the template fetch: the cart's account id is set in
                    // page flow scope before its fetch runs.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",
                                                  mAccountId);
                    fetchObjects(SCT,
                                 shoppingCartDSDQueryNames, 0, BSize,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                        (CollectionOfPersistenceObjects)super.get(SCT);
                    PersistenceObject mShoppingCartDSDPO =
                        (PersistenceObject)mShoppingCartDSDCollection.get(0);
                    String mShoppingCartId =
                        (String)mShoppingCartDSDPO.get("Id");
                    BigDecimal mTotalAmountForShoppingCart =
                        BigDecimal.ZERO;
                    BigDecimal mTotalDiscountForShoppingCart =
                        BigDecimal.ZERO;
                    String mShoppingCartTypeMap = null;
                    HashMap<String, String> mShoppngCartItemType =
                        new HashMap<String, String>();
                    mShoppngCartItemType.clear();
                    
                    //Iterate over pShoppingCartTempCollection
                    for (PersistenceObject pShoppingCartTempCurrentRow :
                         pShoppingCartTempCollection) {
                        String mProductId =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Product_Id_c");
                        String mQuantity =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Quantity_c");
                        String mProductName =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Product_c");
                        String mUOMCode =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__UOM_c");

                        // A template line with no quantity, an empty one or exactly "0" is treated
                        // as 1. Values such as "0.0" or "00" are kept as they are. A non-numeric
                        // value makes the BigDecimal constructor below throw, which ends the whole
                        // run through the outer catch.
                        if ((null == mQuantity) || (mQuantity.isEmpty()) ||
                            ("0".equals(mQuantity))) {
                            mQuantity = "1";
                        }
                        
                        // The assortment check runs only when a route category is set. With no
                        // category, every template line is added. The quantity default above is
                        // applied before a line is filtered out.
                        if(routeCategory != null && !matchingAsstLineForCateogry(mProductId, prodAssortmentId, routeCategory)){
                            continue;
                        }
                        
                        HashMap mListPriceAndCurrecyCode =
                            fetchListPriceAndCurrencyCodeFromAccountPriceBook(mAccountId,
                                                                              mProductId);
                        HashMap<String, String> mProductUOMCodeHashMap =
                            fetchProductUOMCodeFromAssortmentLine(mAccountId,
                                                                  mProductId);
                        String mShoppingCartItemId = null;
                        String mProductUOMCOde = null;
                        String ListPrice = null;
                        String mCurrencyCode = null;
                        String mPriceBookUOMCode = null;
                        BigDecimal mListPrice = BigDecimal.ZERO;
                        BigDecimal mProductDiscountedPrice =
                            BigDecimal.ZERO;
                        BigDecimal mQuantityBD =
                            new BigDecimal(mQuantity);
                        BigDecimal mDiscountPercentageBD =
                            BigDecimal.ZERO;
                        BigDecimal mTotalDiscount = BigDecimal.ZERO;
                        BigDecimal mTotalPrice = BigDecimal.ZERO;
                        String mShoppingCartItemType =
                            "LIST_PRICE_PRODUCTS";

                        // Get List Price and Currency code
                        if (null != mListPriceAndCurrecyCode &&
                            mListPriceAndCurrecyCode.size() > 0) {
                            mCurrencyCode =
                                    (String)mListPriceAndCurrecyCode.get("CurrencyCode");
                            if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
                                mPriceBookUOMCode =
                                        (String)mListPriceAndCurrecyCode.get("PriceUOMCode");
                            }

                            if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
                                ListPrice =
                                        (String)mListPriceAndCurrecyCode.get("ListPrice");
                                if (null != ListPrice) {
                                    mListPrice =
                                            new BigDecimal(ListPrice);
                                }
                            }
                        }

                        // Get Product UOM Code
                        if (null !=
                            mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() >
                            0 && mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
                            mProductUOMCOde =
                                    mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
                        }
                        
                        // No cart item is created when this check fails. Its price and discount
                        // are left out of the cart totals.
                        Boolean mUOMValidationSuccess =
                            validateProductUOMAngaistPricebookUOM(mProductUOMCOde,
                                                                  mPriceBookUOMCode);
                        if (mUOMValidationSuccess) {
                            //Create new shopping cart item
                            final String SCT_ITM =
                                "__ORACO__ShoppingCartItemCollection_c";
                            // After the child row is added, index 0 of the child list is taken as
                            // the new row. Its generated Id becomes the key in the item type map.
                            mShoppingCartDSDPO.addNewChildRow(SCT_ITM);
                            ArrayList<PersistenceObject> mShoppingCartItemArrayList =
                                (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get(SCT_ITM);
                            PersistenceObject mNewShoppingCartItemRow =
                                (PersistenceObject)mShoppingCartItemArrayList.get(0);
                            mShoppingCartItemId =
                                    (String)mNewShoppingCartItemRow.get("Id");
                            mNewShoppingCartItemRow.putXXX("RecordName",
                                                           mProductName);
                            mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c",
                                                           mShoppingCartId);
                            mNewShoppingCartItemRow.putXXX("CurrencyCode",
                                                           mCurrencyCode);
                            mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c",
                                                           pShoppingCartTempCurrentRow.get("__ORACO__SKU_c"));
                            mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c",
                                                           mProductId);
                            mNewShoppingCartItemRow.putXXX("__ORACO__Product_c",
                                                           mProductName);
                            mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c",
                                                           pShoppingCartTempCurrentRow.get("__ORACO__UOM_c"));
                            mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c",
                                                           mQuantityBD);
                            mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
                                                           mQuantityBD);
                            mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c",
                                                           mListPrice);
                            mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
                                                           mDiscountPercentageBD);
                            // The percentage is rounded to two decimals before use. For example,
                            // 12.5 becomes 0.125 and then 0.13, so a list price of 10 gives 8.7,
                            // not 8.75. Here the percentage is always zero, so the discounted
                            // price equals the list price and the line discount is zero.
                            BigDecimal mConvertDiscountPercentage =
                                mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                             2, RoundingMode.HALF_UP);
                            // Worked example: list price 10.00 with a 15% discount gives 10.00 -
                            // 10.00 * 0.15 = 8.5, stored as "8.5" because trailing zeros are
                            // stripped.
                            mProductDiscountedPrice =
                                    mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                            mProductDiscountedPrice =
                                    mProductDiscountedPrice.setScale(2,
                                                                     RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                                           mProductDiscountedPrice.toPlainString());
                            // The line discount is unit discount times quantity, rounded half up
                            // to two places. With 10.00, 15% and quantity 3, that is 1.5 * 3 =
                            // 4.5.
                            mTotalDiscount =
                                    mListPrice.multiply(mConvertDiscountPercentage).multiply(mQuantityBD);
                            mTotalDiscount =
                                    mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                                           mTotalDiscount.toPlainString());
                            // Uses the rounded line discount, so price and discount always add up
                            // to list price times quantity: 30 - 4.5 = 25.5.
                            mTotalPrice =
                                    mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
                            mTotalPrice =
                                    mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c",
                                                           mTotalPrice.toPlainString());
                            // Cart totals add up the already rounded line values, then are rounded
                            // again after the loop. Each line's rounding carries into the cart
                            // total.
                            mTotalAmountForShoppingCart =
                                    mTotalAmountForShoppingCart.add(mTotalPrice);
                            mTotalDiscountForShoppingCart =
                                    mTotalDiscountForShoppingCart.add(mTotalDiscount);
                            // Keyed by the new item's Id. Every template line added here has the
                            // type "LIST_PRICE_PRODUCTS".
                            mShoppngCartItemType.put(mShoppingCartItemId,
                                                     mShoppingCartItemType);
                        }
                    }
                    mTotalAmountForShoppingCart =
                            mTotalAmountForShoppingCart.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                    mTotalDiscountForShoppingCart =
                            mTotalDiscountForShoppingCart.setScale(2,
                                                                   RoundingMode.HALF_UP).stripTrailingZeros();
                    mShoppingCartDSDPO.put("__ORACO__TotalAmount_c",
                                           mTotalAmountForShoppingCart.toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__TotalDiscount_c",
                                           mTotalDiscountForShoppingCart.toPlainString());
                    super.put(SCT,
                              mShoppingCartDSDCollection);
                    // Commits the cart with its new items and totals before the transient type
                    // data is written for the same cart id.
                    super.commitType(SCT,
                                     false);
                    // The map's toString form, e.g. "{id1=LIST_PRICE_PRODUCTS}", is the payload
                    // handed on as the transient data.
                    mShoppingCartTypeMap =
                            mShoppngCartItemType.toString();
                    updateTrasientDataForShoppingCartDSD(mShoppingCartId,
                                                         mShoppingCartTypeMap);
                }
            }
            
        } catch (UnknownTypeException ute) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ute);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);       
    }


    /**
     * Closes the current route check-in history row with a check-out rep and time, saves it
     * through the save event scripts, then marks the downloaded route as settled and switches
     * features.
     */
    public void settleRoute() {
        // get the scope params from the userSettingsBean
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");
        userSettingsBean.get("PartyName");
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the fetch runs with no query names. Otherwise it uses the "default" query.
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        String resourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      routeId);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      ownerId);

        fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");
        // Only null is checked. An empty collection makes get(0) throw outside the try below, so
        // settling stops before any route status changes.
        if (null != curRouteCheckInHistColl) {

            // The check-in sales rep from the history row replaces the logged-in resource id. That
            // rep is then written as the check-out rep.
            resourceId =
                    (String)((PersistenceObject)curRouteCheckInHistColl.get(0)).get("__ORACO__CheckInSalesRep_Id_c");


            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c",
                                                                    resourceId);
            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c",
                                                                    DateTimeUtil.getCurrentDate());
            super.put("__ORACO__RouteCheckInHist_cDetail",
                      curRouteCheckInHistColl);

            try {
                // Fire Before Save event Script
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                // The commit and the after-save script run only when the before-save call returns
                // false. Script messages from either call are still shown below.
                if (!raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c",
                                          "__ORACO__RouteCheckInHist_cDetail",
                                          0, scriptOutcomeMsges)) {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");
                    // Fire After Save event Script
                    raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c",
                                        "__ORACO__RouteCheckInHist_cDetail",
                                        0, scriptOutcomeMsges);
                }
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity",
                                            messages);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          e.getCause().getMessage(),
                                                                          null,
                                                                          resourceBundle.getString("Header.Error1"),
                                                                          resourceBundle.getString("Action.OK3") });
                // On a failed save, the route status and settlement values below are left
                // unchanged.
                return;
            }
            // Reached whenever no exception was thrown, including when the before-save call
            // blocked the commit.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                          "SETTLED");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.sourceForRouteSettlementSummary}",
                                          null);
            AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                            AdfmfJavaUtilities.getFeatureId());
        }

    }

    
    @Override
    public HashMap<String, String> HashMapOfShoppingCartTransient(String pShoppingCartTypeMap){
        final String LOG_METHOD = "HashMapOfShoppingCartTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        return super.HashMapOfShoppingCartTransient(pShoppingCartTypeMap);
    }

    
    @Override
    public void updateTrasientDataForShoppingCartDSD(String pShoppingCartId, String pTrasientPayload){
        final String LOG_METHOD = "updateTrasientDataForShoppingCartDSD()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.updateTrasientDataForShoppingCartDSD(pShoppingCartId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    @Override
    public void populateShoppingCartPromoObject(String pPromotionName,
                                                String pShoppingCartId,
                                                String pPromotionId,
                                                String pTrasientPayload) {
        final String LOG_METHOD = "populateShoppingCartPromoObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.populateShoppingCartPromoObject(pPromotionName, pShoppingCartId, pPromotionId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    @Override
    public HashMap fetchListPriceAndCurrencyCodeFromAccountPriceBook(String pAccountId,
                                                                     String pProductId) {
        final String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return super.fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId,
                                                                       pProductId);
    }


    /**
     * Creates a cart for each fetched account. A null account collection throws inside the try and
     * is only logged.
     */
    public void populateShoppingCartDSDForAccounts() {
        final String LOG_METHOD = "populateShoppingCartDSDForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Fetch all Account Records
            final String ORG_FEWER_DETAIL = "OrganizationFewerDetail";
            final int BSize = 499;
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects(ORG_FEWER_DETAIL, queryNames, 0, BSize,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get(ORG_FEWER_DETAIL);

            // Prepare a Shopping Cart
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId =
                    (String)mCurrentAccount.get("PartyId");
                String mAccountName =
                    (String)mCurrentAccount.get("OrganizationName");
                String mCurrencyCode =
                    (String)mCurrentAccount.get("CurrencyCode");
                String mContactName =
                    (String)mCurrentAccount.get("PrimaryContactName");
                String mContactId =
                    (String)mCurrentAccount.get("PrimaryContactPartyId");

                createShoppingCartDSDForAccount(mAccountId, mAccountName,
                                                mCurrencyCode, mContactName,
                                                mContactId);
            }

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

    }

    
    @Override
    public String fetchShoppingCartDSDMaster(){
        final String LOG_METHOD = "fetchShoppingCartDSDMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mValue = super.fetchShoppingCartDSDMaster();
        // Recomputes the cart totals right after the master is fetched, so callers get the fetched
        // value with totals refreshed.
        calculationOfShoppingCartTotal();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValue;
    }


    /**
     * Collects the product ids of list price items in the current cart, then publishes them in
     * application scope for the catalog picker.
     */
    public void ppltPrdctIdsFrCtlgPckrFrmShppngCrt() {
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final String SCT = "__ORACO__ShoppingCartDSD_cDetail";
            
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get(SCT);
            // With no cart loaded, the application scope list is left as it was.
            if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()){
                return;
            }
            
            HashMap<String, String> mExistingProductIds =
                new HashMap<String, String>();
            
            PersistenceObject mShoppingCartDSDPO =
                (PersistenceObject)mShoppingCartDSDCollection.get(0);
            
            
            final String SCT_ITM = "__ORACO__ShoppingCartItemCollection_c";
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
                (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get(SCT_ITM);
            
            if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0){
                for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection){
                    String mProductType = (String)mShoppingCartItemPO.get("ShoppingCartItemType");
                    // Only items of type "LIST_PRICE_PRODUCTS" count. Other item types, and their
                    // products, are left out of the list.
                    if("LIST_PRICE_PRODUCTS".equals(mProductType)){
                        String mProductId = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        // Used as a set with key and value the same, so a product on several lines
                        // appears once. A null product id is stored under a null key.
                        mExistingProductIds.put(mProductId, mProductId);
                    }
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",mExistingProductIds);
            
            // Puts back and commits the same cart collection that was read, without changes from
            // this method.
            super.put(SCT,
                      mShoppingCartDSDCollection);
            super.commitType(SCT, false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }


  public void deleteShoppingCartItemFromCollection(String pChildRowKey)
  {
    final String LOG_METHOD = "deleteShoppingCartItemFromCollection()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {      
      //Map Cleanup
      String productId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.assrtProdId}");
      // The UOM entry for the product on the current page is dropped before the line is deleted,
      // so a stale unit of measure is not reused if the product is added again.
      if(productId != null)
      {
        Map<String, String>  prodUOMValueMap =(HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
        if(prodUOMValueMap != null && !prodUOMValueMap.isEmpty() && prodUOMValueMap.containsKey(productId))
        {
          prodUOMValueMap.remove(productId);
        }
        // The map is written back even when nothing was removed. If no map existed, this stores
        // null.
        AdfmfJavaUtilities.setELValue("#{applicationScope.prodUOMValueMap}", prodUOMValueMap);
      }
      super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                        "__ORACO__ShoppingCartItemCollection_c", 
                        pChildRowKey);
      // Flags the view that a line was removed. The total is then recalculated before the cart is
      // re-put and committed, so the saved total matches the remaining lines.
      AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
      calculationOfShoppingCartTotal();
      CollectionOfPersistenceObjects mShoppingCartDSDCollection = 
        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
      super.commitType( "__ORACO__ShoppingCartDSD_cDetail", false);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void deleteComboShoppingCartItemFromCollection(String pPromotionId)
  {
    final String LOG_METHOD = "deleteComboShoppingCartItemFromCollection()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      String mShoppingCartId = (String) mShoppingCartDSDPO.get("Id");
      ArrayList<PersistenceObject> 
        mShoppingCartItemCollection = (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
        
      // The items are copied into a copy-on-write list because deleteChild removes rows from the
      // live child list while this loop runs. Iterating the copy avoids a
      // ConcurrentModificationException and still visits every item that existed at the start.
      CopyOnWriteArrayList<PersistenceObject> mShoppingCartItemCOW = new CopyOnWriteArrayList<PersistenceObject>();
      // A cart with no item list makes addAll throw. Nothing is deleted and the failure is only
      // logged.
      mShoppingCartItemCOW.addAll(mShoppingCartItemCollection);
      Iterator<PersistenceObject> mCurrentShoppingCartItemIterator = mShoppingCartItemCOW.iterator();
      String mChildRowKey;
      while(mCurrentShoppingCartItemIterator.hasNext())
      {
        PersistenceObject mShoppingCartItem = PersistenceObject.class.cast(mCurrentShoppingCartItemIterator.next());
        String mPromotionId = (String) mShoppingCartItem.get("__ORACO__Promotion1_Id_c");
        // pPromotionId is the receiver, so a null argument throws here and the whole method ends
        // in the catch block. Items with no promotion id are skipped.
        if(pPromotionId.equals(mPromotionId))
        {
          mChildRowKey = PersistenceObject.class.cast(mShoppingCartItem).getKey();
        
          super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                            "__ORACO__ShoppingCartItemCollection_c", 
                            mChildRowKey);
        }
      }
      AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
      calculationOfShoppingCartTotal();
      mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
      // This commit passes true, unlike the single-line delete. The item rows are saved before the
      // promotion row is looked up and removed.
      super.commitType( "__ORACO__ShoppingCartDSD_cDetail", true);
      
      //Remove Combo Promotion Information
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("queryByPromotionId");
      // Only the first row (offset 0, size 1) of the promotion query is fetched. At most one promo
      // record is removed, and the loop stops at the first one linked to this cart.
      fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                   queryNames, 0, 1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection = 
        (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartPromo_cMaster");
      CopyOnWriteArrayList<PersistenceObject> mShoppingCartPromoCOW = new CopyOnWriteArrayList<PersistenceObject>();
      mShoppingCartPromoCOW.addAll(mShoppingCartPromoDSDCollection);
      Iterator<PersistenceObject> mCurrentShoppingCartPromoIterator = mShoppingCartPromoCOW.iterator();
      while(mCurrentShoppingCartPromoIterator.hasNext())
      {
        PersistenceObject mShoppingCartPromoPO = PersistenceObject.class.cast(mCurrentShoppingCartPromoIterator.next());
        String mShoppingCartIdFromPromo = (String) mShoppingCartPromoPO.get("ShoppingCartDSD_Id___ORACO__Src___ORACO__ShoppingCartDSD_cTo__ORACO__ShoppingCartPromo_c");
        // mShoppingCartId is the receiver, so a cart without an Id throws here and the promo
        // record stays.
        if(mShoppingCartId.equals(mShoppingCartIdFromPromo))
        {
          super.deleteItem("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoPO.getKey());
          // The collection is put back after deleteItem so the data control shows the list without
          // the deleted row before it is committed.
          super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
          super.commitType( "__ORACO__ShoppingCartPromo_cMaster", false);
          break;
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  
  public void restoreShoppingCartItemQuantityValue(String pChildRowKey)
  {
    final String LOG_METHOD = "restoreShoppingCartItemQuantityValue()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    try
    {
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      ArrayList<PersistenceObject> 
        mShoppingCartItemCollection = (ArrayList)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      for(PersistenceObject mShoppingCartItem: mShoppingCartItemCollection)
      {
        // Compares the row key to pChildRowKey. Only the first match is restored, and a null key
        // on an item throws.
        if(PersistenceObject.class.cast(mShoppingCartItem).getKey().equals(pChildRowKey))
        {
          // viewScope.oldValue must already hold the quantity from before the edit. If it is
          // absent, null is written into the quantity.
          Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
          mShoppingCartItem.put("__ORACO__Quantity_c", oldVal);
          break;
        }
      }
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  
  public void navigateToStoreVisitTask()
  {
    final String LOG_METHOD = "navigateToStoreVisitTask()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try
    {
      String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
      AdfmfContainerUtilities.gotoFeature(mGotoFeatureId);
    }
    catch(Exception ex)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
  }

  
  public void commitShoppingCartUponBack()
  {
    final String LOG_METHOD = "commitShoppingCartUponBack()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    final StringBuilder scriptOutcomeMsgs = new StringBuilder();          
    try
    {
      String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
      Boolean mAnyErrorMessage = Boolean.FALSE;
      
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      // With no cart loaded, nothing is committed and the user is still sent back to the store
      // visit tasks feature.
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        //Reset and navigate back to the store visit tasks feature
        AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      CollectionOfPersistenceObjects 
        mShoppingCartItemCollection = 
          (CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      if(!CommonUtilBean.isEmpty(mShoppingCartItemCollection))
      {
        for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection)
        {
          Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
          if(null != mShowQuantErrorMessage)
          {
            // The flag may be stored as a Boolean or a String. Any value other than a
            // case-insensitive "true" counts as no error.
            Boolean mShowErrorFlag= Boolean.parseBoolean(mShowQuantErrorMessage.toString());
            if(mShowErrorFlag)
            {
              mAnyErrorMessage = Boolean.TRUE;
              break;
            }
          }
        }
      }
      /*
       * If no any message left to be displayed, then finally commit updates in Shopping Cart
       */
      if(!mAnyErrorMessage)
      {
        super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
        // raiseBeforeSaveEvent returning true vetoes the save. Then nothing is committed, the
        // signature data is kept, and the page does not change. Messages from the scripts are
        // collected in scriptOutcomeMsgs.
        if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                 "__ORACO__ShoppingCartDSD_cDetail", 
                                 0, 
                                 scriptOutcomeMsgs))
        {
          super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
          raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", 
                              "__ORACO__ShoppingCartDSD_cDetail", 
                              0, 
                              scriptOutcomeMsgs);
                              

        //
        // Removing the Manager Signature Object from application scope   
        //
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}",null);
        // Signature, manager and signed date are cleared only after a successful commit, so a
        // vetoed save keeps them for the next attempt.
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}",0);
         AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
        }
      }
      //Print out All messages
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  public void fetchShoppingCartComboPromotionDetail()
  {
    final String LOG_METHOD = "fetchShoppingCartComboPromotionDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mPromotionId = null;
    int comboProductCount = 0;
    // The account id must be in page-flow scope before fetchObjects, which runs outside the try
    // block, so a failed fetch propagates to the caller.
    String mActivityAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",mActivityAccountId);
    super.fetchObjects();
    try
    {
      CollectionOfPersistenceObjects 
        currentPromotionCollection = 
          (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");
      if(null == currentPromotionCollection || currentPromotionCollection.isEmpty())
      {
        return;
      }
      
      for(PersistenceObject currentPromotionPO: currentPromotionCollection)
      {
        mPromotionId = (String) currentPromotionPO.get("Id");
        
        String promoStartDt = (String) currentPromotionPO.get("__ORACO__StartDate_c");
        String promoEndDt   = (String) currentPromotionPO.get("__ORACO__EndDate_c");
         UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        // Start and end dates are stored as yyyy-MM-dd text. A null or badly formed date throws
        // and stops the method, and no later rows get their formatted date. For example,
        // 2020-01-05 and 2020-02-01 with the default format give "01/05/2020 - 02/01/2020".
        final String df = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(df);
        Date startDate = sdf.parse(promoStartDt);
        Date endDate   = sdf.parse(promoEndDt);   
        String toDateFormat = null;
        if (userSettingsBean != null && userSettingsBean.get("DateFormat") != null) {
          toDateFormat = userSettingsBean.get("DateFormat").toString();
        }

        // Falls back to MM/dd/yyyy when the user has no DateFormat setting or it is empty.
        if(null == toDateFormat || toDateFormat.isEmpty()){
          toDateFormat="MM/dd/yyyy";
        }
        SimpleDateFormat toSdf = new SimpleDateFormat(toDateFormat);
        
        String formattedDtStr = toSdf.format(startDate)+
                                " - "+ 
                                toSdf.format(endDate);
        currentPromotionPO.putXXX("FormattedDate",formattedDtStr);
      }
      super.put("__ORACO__Promotion_cDetail", currentPromotionCollection);
      
      CollectionOfPersistenceObjects 
        mShoppingCartDSDCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
      if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty())
      {
        return;
      }
      
      PersistenceObject mShoppingCartDSDPO = PersistenceObject.class.cast(mShoppingCartDSDCollection.get(0));
      ArrayList<PersistenceObject> mShoppingCartItemCollection = 
        (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
      if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() >0)
      {
        for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection)
        {
          String mShoppingCartPromotionId = 
            (String) mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");
          
          // mPromotionId holds the Id of the last promotion in the loop above. Only cart items of
          // that promotion are shown and counted.
          if(null != mShoppingCartPromotionId && mShoppingCartPromotionId.equals(mPromotionId))
          {
            mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "Y");             
            comboProductCount++;
            // ComboProductCount is set only when at least one item matches. With no match it keeps
            // whatever value it had before.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboProductCount}", comboProductCount);
          }
          else
          {
            mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "N");
          }
        }
      }
      
      super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


    /**
     * Saves the first OrganizationDetail row. Returns "back" when the save goes through, or when
     * there is no row to save. Returns "" to keep the user on the page when the name is missing,
     * UI validation fails, the before-save script reports a failure or any exception is thrown.
     */
    public String commitOrganizationDetail() {
        final String LOG_METHOD = "commitOrganizationDetail()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        StringBuilder scriptOutcomeMsgs = new StringBuilder();

        boolean beforeSaveFailure = false;

        PersistenceObject mOrganizationDetailPO;

        try {
            Boolean mUpdateActivityMaster = Boolean.FALSE;

            CollectionOfPersistenceObjects mOrganizationDetailCollection = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");

            if(null != mOrganizationDetailCollection && mOrganizationDetailCollection.size() > 0) {
                mOrganizationDetailPO = (PersistenceObject)mOrganizationDetailCollection.get(0);

                if (null != mOrganizationDetailPO) {
                    String mPartyId = (String)mOrganizationDetailPO.get("PartyId");

                    Object orgName = mOrganizationDetailPO.get("OrganizationName");
                    if (null == orgName) {
                        return "";
                    }

                    Object mType = mOrganizationDetailPO.get("Type");
                    if(null == mType ) {
                        // Type gets its default before UIHintsValidate runs, so validation sees a
                        // filled value.
                        mOrganizationDetailPO.put_internal("Type","ZCA_PROSPECT");
                    }

                    if (false == mOrganizationDetailPO.UIHintsValidate()) {
                        return "";
                    }

                    //
                    // Update OrganizationDetail PartyUniqueName.
                    //
                    Object mPartyUniqueName = mOrganizationDetailPO.get("PartyUniqueName");
                    String updatedPartyUniqueName = null;
                    String updatedPartyId = null;
                    if (null != mPartyId) {
                        updatedPartyId = mPartyId;
                    }

                    //
                    // Compute update party name.
                    //
                    if(null != mPartyUniqueName) {
                        String partyUniqueName = (String)mPartyUniqueName;
                        updatedPartyUniqueName = partyUniqueName;

                        // Keeps everything from the last "(" onward and puts the current
                        // OrganizationName in front of it. For example, "Acme (1042)" with the
                        // name now "Acme Corp" becomes "Acme Corp (1042)". With no "(" the unique
                        // name becomes just the organization name.
                        int endIndex = partyUniqueName.lastIndexOf("(");
                        if(0 <= endIndex) {
                            String suffix =  partyUniqueName.substring(endIndex);
                            updatedPartyUniqueName = (String)mOrganizationDetailPO.get("OrganizationName") + " " + suffix;
                        } else {
                            updatedPartyUniqueName = (String)mOrganizationDetailPO.get("OrganizationName");
                        }

                        // if updated
                        if(!partyUniqueName.equals(updatedPartyUniqueName)) {
                            mOrganizationDetailPO.put_internal("PartyUniqueName", updatedPartyUniqueName);
                            mUpdateActivityMaster = Boolean.TRUE;
                        }

                    } else {
                        // The first unique name is set here without raising mUpdateActivityMaster,
                        // so no propagation follows.
                        mOrganizationDetailPO.put_internal("PartyUniqueName", (String)mOrganizationDetailPO.get("OrganizationName"));
                    }

                    //
                    // Update FormattedAddress for PrimaryAddress
                    //
                    ArrayList<PersistenceObject> mPrimaryAddressCollection = (ArrayList)mOrganizationDetailPO.get("PrimaryAddress");
                    if(null != mPrimaryAddressCollection && mPrimaryAddressCollection.size() > 0) {
                        PersistenceObject mPrimaryAddressPO = mPrimaryAddressCollection.get(0);

                        // Joins the non-empty String parts in a fixed order (line 1, line 2, city,
                        // state, country, postal code) with " ," between them. For example, "1
                        // Main St", "Springfield" and "12345" give "1 Main St ,Springfield
                        // ,12345".
                        String formattedAddress = "";
                        boolean valueAdded = false;

                        if (null != mPrimaryAddressPO) {

                            if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                                Object value = mPrimaryAddressPO.get("AddressLine1");
                                // Values that are not Strings, or are empty, are skipped and add
                                // no separator.
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

                            if (mPrimaryAddressPO.containsKey("AddressLine2")) {
                                Object value = mPrimaryAddressPO.get("AddressLine2");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    if (valueAdded) {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

                            if (mPrimaryAddressPO.containsKey("City")) {
                                Object value = mPrimaryAddressPO.get("City");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    if (valueAdded) {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

                            if (mPrimaryAddressPO.containsKey("State")) {
                                Object value = mPrimaryAddressPO.get("State");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    if (valueAdded) {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

                            if (mPrimaryAddressPO.containsKey("Country")) {
                                Object value = mPrimaryAddressPO.get("Country");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    if (valueAdded) {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }

                            if (mPrimaryAddressPO.containsKey("PostalCode")) {
                                Object value = mPrimaryAddressPO.get("PostalCode");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    if (valueAdded) {
                                        formattedAddress += " ,";
                                    }
                                    formattedAddress += value;
                                    valueAdded = true;
                                }
                            }
                        }
                        // FormattedAddress is written only if at least one part was found.
                        // Otherwise the stored value is left as it is.
                        if (valueAdded) {
                            mPrimaryAddressPO.put_internal("FormattedAddress", formattedAddress);
                        }
                    }

                    //
                    // Before Event
                    //
                    boolean failure = raiseBeforeSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                    if (!failure) {
                        //
                        // Commit OrganizationDetail.
                        //
                        super.commitType("OrganizationDetail", false);

                        //
                        // Update Route-Account if it is for new Account record.
                        //
                        String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsCreate}");
                        // The route link is made only in the create flow, which the page flow
                        // marks with IsCreate "Y".
                        if ("Y".equals(isCreate)) {
                            PersistenceObject newAccountPO = (PersistenceObject)mOrganizationDetailCollection.get(0);

                            String mNewPartyId = (String)newAccountPO.get("PartyId");

                            //
                            // Assign Route to new Account.
                            //
                            OfflineCache offCache = new OfflineCache();
                            String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                            //
                            // Add RouteId value to EL.
                            //
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);


                            ArrayList<String> queryNames = new ArrayList<String>();
                            queryNames.add("default");
                            // Only one route master row is asked for. The new link is attached to
                            // that first row.
                            fetchObjects("__ORACO__Route_cMaster",
                                         queryNames,
                                         0,
                                         1,
                                         "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            CollectionOfPersistenceObjects mRouteMasterCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");

                            if (!CommonUtilBean.isEmpty(mRouteMasterCollection)) {
                                PersistenceObject mRouteMasterPO = (PersistenceObject)mRouteMasterCollection.get(0);
                                //
                                // Add New Row to __ORACO__Route_c.RouteAccount child collection.
                                //
                                mRouteMasterPO.addNewChildRow("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");

                                ArrayList<PersistenceObject> mRouteAccountCollection =
                                    (ArrayList<PersistenceObject>)mRouteMasterPO.get("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                                if (null != mRouteAccountCollection && mRouteAccountCollection.size() > 0) {
                                    PersistenceObject mRouteAcountPO = mRouteAccountCollection.get(0);

                                    mRouteAcountPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__RouteAccount_c",
                                                          mNewPartyId);

                                    mRouteAcountPO.putXXX("Route_Id___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c",
                                                          routeId);
                                }
                            }

                            //
                            // Commit __ORACO__Route_cMaster to create new row for New Route and Account relationship.
                            //
                            super.commitType("__ORACO__Route_cMaster", false);
                        }

                        // The after-save event runs only after a successful commit.
                        raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                        //
                        // Propagate the changed account name to activities and contacts.
                        //
                        if(mUpdateActivityMaster) {
                            // If PartyId was null, updatedPartyId is null. No row can then match,
                            // because matching uses equals on a value that is not null.
                            updateAnyShapeTypeAttribute("ActivityMaster", null, "AccountId", updatedPartyId, "AccountName", updatedPartyUniqueName);
                            // parentId is set before the PersonMaster pass. This is the same page
                            // flow value fetchContactsMaster reads.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", updatedPartyId);
                            updateAnyShapeTypeAttribute("PersonMaster", "Organization", "AccountPartyId", updatedPartyId, "AccountName", updatedPartyUniqueName);
                        }

                    } else {
                        beforeSaveFailure = true;
                    }
                }
            }

            ScriptingUtil.showAlert(scriptOutcomeMsgs);

        } catch (Exception e) {
            // Any exception is treated like a before-save failure, so the user stays on the page.
            beforeSaveFailure = true;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        if (beforeSaveFailure) {
            return "";
        } else {
            return "back";
        }
    }

    
    /**
     * Loads accounts for the nearby list: the default query plus the saved search, if there is
     * one, given with the "$ss$" prefix. The range goes up to 499. Exceptions are ignored, so on
     * failure the list keeps its earlier contents.
     */
    public void fetchNearbyObjects() {     
        try {
            super.fetchObjects();

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String savedSearchQuery = null;
            if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") !=null) {
                savedSearchQuery = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
                savedSearchQuery = "$ss$" + savedSearchQuery;
                queryNames.add(savedSearchQuery);           
            }

            fetchObjects("OrganizationDetail",
                         queryNames,
                         0,
                         499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {}
    }

    
    /**
     * Copies the position and address from each primary address that has both a latitude and a
     * longitude onto its account. It then gives each account a map pin image chosen by how many
     * addresses share its formatted address.
     */
    public void addMarkerImageForNearbyObjects() {

        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        PersistenceObject addressPO;
        String latitude;
        String longitude;
        try {
            String partyId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);

            HashMap<String, Integer> hm = new HashMap<String, Integer>();
            String imagePath = "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";

            String sourceImagePath = null;
            String sourceSelectedImagePath = null;

            String appendCount = null;
            String uniqueLocation = null;
            String uniqueLocationKey = null;

            ArrayList<String> queryNames = new ArrayList<String>();

            fetchObjects("OrganizationDetail",
                         queryNames,
                         0,
                         499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");

            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }

            addressPO = null;
            latitude = null;
            longitude = null;

            for (PersistenceObject accountPO : mAllAccountRecords) {
                if (null != accountPO) {
                    ArrayList<PersistenceObject> addresses = (ArrayList<PersistenceObject>) accountPO.get("PrimaryAddress");

                    if (null != addresses && !addresses.isEmpty()) {
                        for (int i = 0; i < addresses.size(); i++) {
                            addressPO = addresses.get(i);

                            //Populating the formatted address, latitude and longitude from the PrimaryAddress for prob/accounts tab
                            latitude = (String) addressPO.get("Latitude");
                            longitude = (String) addressPO.get("Longitude");

                            if(latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty()) {
                                accountPO.putXXX("PrimaryAddress__FormattedAddress", (String) addressPO.get("FormattedAddress"));
                                accountPO.putXXX("Latitude", latitude);
                                accountPO.putXXX("Longitude", longitude);

                                //count functionality
                                uniqueLocation = accountPO.get("PrimaryAddress__FormattedAddress").toString();
                                // Counts addresses per formatted address. For example, three
                                // accounts at the same address give a count of 3.
                                hm.merge(uniqueLocation, 1, Integer::sum);
                            }
                        }
                    }

                    // This pass runs again after each account. Earlier accounts get their pin
                    // paths rewritten as counts grow, so the final paths reflect every account
                    // seen.
                    if (!hm.isEmpty()) {
                        for (int i = 0; i < mAllAccountRecords.size(); i++) {
                            PersistenceObject po = (PersistenceObject) mAllAccountRecords.get(i);

                            if (po.get("PrimaryAddress__FormattedAddress") != null) {
                                uniqueLocationKey = (String) po.get("PrimaryAddress__FormattedAddress");

                                int aggregatedCount;
                                if (hm.containsKey(uniqueLocationKey))
                                    aggregatedCount = hm.get(uniqueLocationKey);
                                else
                                    aggregatedCount = 1;

                                // Counts above 9 share one image. For example, a count of 3 gives
                                // "func_mappins3_32_ena.png", and a count of 12 gives
                                // "func_mappins10_32_ena.png".
                                appendCount = aggregatedCount > 9 ? "10" : String.valueOf(aggregatedCount);

                                sourceImagePath = imagePath + appendCount + "_32_ena.png";
                                sourceSelectedImagePath = imagePath + appendCount + "_32_act.png";

                                po.putXXX("sourceImagePath", sourceImagePath);
                                po.putXXX("sourceSelectedImagePath", sourceSelectedImagePath);
                            }
                        }
                    }
                }
            }

            // The annotated account collection is published as NearbyCustomerMaster for the map.
            super.put("NearbyCustomerMaster", mAllAccountRecords);

        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    
    /**
     * Fetches up to 499 rows of pTypeName and sets pTargetObjectAttribute on each row whose
     * pFindByAttributeName equals pFindByAttributeValue. The type is committed only if at least
     * one row changed. Errors are logged and not thrown.
     */
    private void updateAnyShapeTypeAttribute (String pTypeName, String pQueryName, String pFindByAttributeName, String pFindByAttributeValue, String pTargetObjectAttribute, String pTargetObjectValue) {

        final String LOG_METHOD = "updateAnyShapeTypeAttribute()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {

            Boolean updated = Boolean.FALSE;
            ArrayList<String> mQueryNames = new ArrayList<String>();

            // With no query name given, the "default" query is used.
            if (null != pQueryName) {
                mQueryNames.add(pQueryName);
            } else {
                mQueryNames.add("default");
            }

            fetchObjects(pTypeName, mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mCollectionOfPersistenceObjects = (CollectionOfPersistenceObjects)super.get(pTypeName);

            if (null != mCollectionOfPersistenceObjects) {
                for (PersistenceObject mPersistenceObject : mCollectionOfPersistenceObjects) {
                    Object mFindByAttributeValue = mPersistenceObject.get(pFindByAttributeName);

                    // A null attribute value never matches, even when the search value is also
                    // null.
                    if (null != mFindByAttributeValue && mFindByAttributeValue.equals(pFindByAttributeValue)) {
                        mPersistenceObject.put(pTargetObjectAttribute, pTargetObjectValue);
                        updated = Boolean.TRUE;
                    }
                }
            }

            if(updated) {
                super.commitType(pTypeName, false);
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Loads the contacts list of values with the "Account_f" query, using the first page of up to
     * 499 rows.
     */
    public void fetchContactsListOfValues() {
        final String LOG_METHOD = "fetchContactsListOfValues()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectId}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("Account_f");
        fetchObjects("PersonSelectOneListOfValues", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * Loads the contacts tied to the organization with the "Organization" query, then runs the
     * base contacts list action.
     */
    public void fetchContactsMaster() {
        final String LOG_METHOD = "fetchContactsMaster()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentId}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("Organization");

        fetchObjects("PersonMaster", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.invokeContactsAppListAction();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * Loads contact detail rows with the default query.
     */
    public void fetchContactsDetail() {
        final String LOG_METHOD = "fetchContactsDetail()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        super.fetchObject();

        String mContactPartyId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");

        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");

        fetchObjects("PersonDetail", mQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

 //Container code

@Override

public Boolean createContainerClassTxn(HashMap<String, String> transactionParams) {

// Delegates to the base class and returns its result unchanged.
return super.createContainerClassTxn(transactionParams);

}



@Override

public void populateContainerBalanceInAccountContainerClass() {

final String LOG_METHOD = "populateContainerBalanceInAccountContainerClass()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.populateContainerBalanceInAccountContainerClass();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}



@Override

public void fetchAccountContainerClass() {

final String LOG_METHOD = "fetchAccountContainerClass()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.fetchAccountContainerClass();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}



@Override

public String fetchCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId) {

final String LOG_METHOD = "fetchCurrentBalanceFromAccountContainerClass()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


String mCurrentBalance = super.fetchCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId);

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);


return mCurrentBalance;

}



@Override

public void commitCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId,

String pCurrentBalance) {

final String LOG_METHOD = "commitCurrentBalanceFromAccountContainerClass()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.commitCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId, pCurrentBalance);

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}



@Override

public void fetchAccountContainerClassSelectManyLOV() {

final String LOG_METHOD = "fetchAccountContainerClassSelectManyLOV()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.fetchAccountContainerClassSelectManyLOV();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}



@Override

public void ppltCntnrIdsFrCntnrPckrFrmCntnrTxn() {

final String LOG_METHOD = "ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.ppltCntnrIdsFrCntnrPckrFrmCntnrTxn();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}



@Override

public void crtCntnrTxnFrmCntnrPrdctPckr() {

final String LOG_METHOD = "crtCntnrTxnFrmCntnrPrdctPckr()";

CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);


super.crtCntnrTxnFrmCntnrPrdctPckr();

CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

}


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


	@Override
	public Integer getProductSpareCount(String productId) {
		return super.getProductSpareCount(productId);
	}


	@Override
	public String fetchRouteInventoryObjects() {
		return super.fetchRouteInventoryObjects();
	}


	@Override
	public String processActivityLocation() {
		return super.processActivityLocation();
	}


	@Override
	public void processRouteInventory(Boolean setShowVanInv) {
		super.processRouteInventory(setShowVanInv);
	}


	@Override
	public void processRouteInvTrans() {
		super.processRouteInvTrans();
	}


	@Override
	public void filterRouteInventory() {
		super.filterRouteInventory();
	}


	@Override
	public void fetchRouteInvTransType() {
		super.fetchRouteInvTransType();
	}


	@Override
	public void createRouteInventory(String routeId, String productId, String productName, String uom, Integer qty, String field) {
		super.createRouteInventory(routeId, productId, productName, uom, qty, field);
	}


	@Override
	public void updateVanInventoryCount(String productId, String productName, Integer qty, String field, String transactionType, Boolean isUpdateReqQty) {
		super.updateVanInventoryCount(productId, productName, qty, field, transactionType, isUpdateReqQty);
	}


	@Override
	public void copySignatureToAttachment(PersistenceObject pOrderPO, String objectName, Boolean pSetSignatureNull) {
		super.copySignatureToAttachment(pOrderPO, objectName, pSetSignatureNull);
	}


	@Override
	public void deleteReturnOrderItem(String rowKey) {
		super.deleteReturnOrderItem(rowKey);
	}


	@Override
	public void processReturnOrders() {
		super.processReturnOrders();
	}


	@Override
	protected void createRouteInvTrans(String routeId, String productId, Integer qty, String transactionType, Integer sellableQty) {
		super.createRouteInvTrans(routeId, productId, qty, transactionType, sellableQty);
	}


	@Override
	public String createInvoiceForShipment(HashMap<String, Integer> prodIdsAndQuantity, String shipmentId) {
		return super.createInvoiceForShipment(prodIdsAndQuantity, shipmentId);
	}


	@Override
	public String createInvoiceForOrder(HashMap<String, Integer> prodIdsAndQuantity, String orderId) {
		return super.createInvoiceForOrder(prodIdsAndQuantity, orderId);
	}


	@Override
	public void createContainerClassTxnRecords(String itemId) {
		super.createContainerClassTxnRecords(itemId);
	}


	/**
	 * Builds the payment summary shown on the page. It gathers invoices with their lines, orders
	 * with their lines, and payment lines for the account, and publishes the totals as page-flow
	 * values. Missing or blank amount fields count as zero, except where noted.
	 */
	public void fetchPaymentSummary() {
		final String LOG_METHOD = "fetchPaymentSummary()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		TypeLibrary tlib = TypeLibrary.getInstance();
		ArrayList<String> queryNames = new ArrayList<String>();
		queryNames.add("getInvoiceByInvoiceDate");
		// Each fetch asks for rows 0 through 499, so records beyond that window are not counted in
		// these totals.
		fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__InvoiceDSD_cMaster");
		// data structure to hold all the invoice lines of all invoices
		CollectionOfPersistenceObjects invoiceLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__InvoiceLineDSD_cMaster"));
		int invCnt = 0;
		Integer totalQty = new Integer(0);
		BigDecimal totalAmount = new BigDecimal(0);
		BigDecimal appliedDiscountAmt = new BigDecimal(0);
		BigDecimal netAmount = new BigDecimal(0);
		BigDecimal totalTax = BigDecimal.ZERO;
		if (null != invoiceCollection) {
			for (PersistenceObject invoiceMaster : invoiceCollection) {
				invCnt++;
				String invoiceId = (String) invoiceMaster.get("Id");
				ArrayList<String> queryNames2 = new ArrayList<String>();
				queryNames2.add("default");
				// The line query reads the invoice id from this page-flow value, so it must be set
				// before each fetch. After the loop it holds the last invoice's id.
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
				// Fetching replaces what super.get returns for this type, so each invoice's lines
				// are copied into invoiceLineCollection before the next fetch overwrites them.
				fetchObjects("__ORACO__InvoiceLineDSD_cMaster", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
				CollectionOfPersistenceObjects curInvLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__InvoiceLineDSD_cMaster");

				if (null != curInvLineCollection) {
					for (PersistenceObject invLineMaster : curInvLineCollection) {
						invoiceLineCollection.add(invLineMaster);
						String qtyStr = (String) invLineMaster.get("__ORACO__Quantity_c");
						if (null == qtyStr) {
							qtyStr = "0";// default 0 quantity if null
						}
						// A non-numeric quantity string throws NumberFormatException. Unlike the
						// tax fields, an empty quantity is not defaulted, so "" also throws.
						totalQty = totalQty + new Integer(qtyStr);
						String tax1Str = (String) invLineMaster.get("__ORACO__Tax1_c");
						if (null == tax1Str || "".equals(tax1Str)) {
							tax1Str = "0.00";// default null tax amt to zero
						}
						BigDecimal tax1Amt = new BigDecimal(tax1Str);
						String tax2Str = (String) invLineMaster.get("__ORACO__Tax2_c");
						if (null == tax2Str || "".equals(tax2Str)) {
							tax2Str = "0.00";
						}
						BigDecimal tax2Amt = new BigDecimal(tax2Str);
						String tax3Str = (String) invLineMaster.get("__ORACO__Tax3_c");
						if (null == tax3Str || "".equals(tax3Str)) {
							tax3Str = "0.00";
						}
						BigDecimal tax3Amt = new BigDecimal(tax3Str);
						String tax4Str = (String) invLineMaster.get("__ORACO__Tax4_c");
						if (null == tax4Str || "".equals(tax4Str)) {
							tax4Str = "0.00";
						}
						BigDecimal tax4Amt = new BigDecimal(tax4Str);
						String tax5Str = (String) invLineMaster.get("__ORACO__Tax5_c");
						if (null == tax5Str || "".equals(tax5Str)) {
							tax5Str = "0.00";
						}
						BigDecimal tax5Amt = new BigDecimal(tax5Str);
						String tax6Str = (String) invLineMaster.get("__ORACO__Tax6_c");
						if (null == tax6Str || "".equals(tax6Str)) {
							tax6Str = "0.00";
						}
						BigDecimal tax6Amt = new BigDecimal(tax6Str);
						String tax7Str = (String) invLineMaster.get("__ORACO__Tax7_c");
						if (null == tax7Str || "".equals(tax7Str)) {
							tax7Str = "0.00";
						}
						BigDecimal tax7Amt = new BigDecimal(tax7Str);
						String tax8Str = (String) invLineMaster.get("__ORACO__Tax8_c");
						if (null == tax8Str || "".equals(tax8Str)) {
							tax8Str = "0.00";
						}
						BigDecimal tax8Amt = new BigDecimal(tax8Str);
						String tax9Str = (String) invLineMaster.get("__ORACO__Tax9_c");
						if (null == tax9Str || "".equals(tax9Str)) {
							tax9Str = "0.00";
						}
						BigDecimal tax9Amt = new BigDecimal(tax9Str);
						String tax10Str = (String) invLineMaster.get("__ORACO__Tax10_c");
						if (null == tax10Str || "".equals(tax10Str)) {
							tax10Str = "0.00";
						}
						BigDecimal tax10Amt = new BigDecimal(tax10Str);
						totalTax = totalTax.add(tax1Amt); // exception will not be thrown
						totalTax = totalTax.add(tax2Amt); // exception will not be thrown
						totalTax = totalTax.add(tax3Amt); // exception will not be thrown
						totalTax = totalTax.add(tax4Amt); // exception will not be thrown
						totalTax = totalTax.add(tax5Amt); // exception will not be thrown
						totalTax = totalTax.add(tax6Amt); // exception will not be thrown
						totalTax = totalTax.add(tax7Amt); // exception will not be thrown
						totalTax = totalTax.add(tax8Amt); // exception will not be thrown
						totalTax = totalTax.add(tax9Amt); // exception will not be thrown
						totalTax = totalTax.add(tax10Amt); // exception will not be thrown
					}
				}
				// add the current invoice's discount and total amount to the totals
				String discountStr = "";
				String totalAmtStr = "";
				BigDecimal invDiscount = BigDecimal.ZERO;
				BigDecimal invTotalAmt = BigDecimal.ZERO;
				discountStr = (String) invoiceMaster.get("__ORACO__Discount_c");
				if (null == discountStr || "".equals(discountStr)) {
					discountStr = "0.00"; // default 0.00 discount if null
				}
				invDiscount = new BigDecimal(discountStr);
				totalAmtStr = (String) invoiceMaster.get("__ORACO__TotalAmount_c");
				if (null == totalAmtStr || "".equals(totalAmtStr)) {
					totalAmtStr = "0.00"; // default 0.00 total amount if null
				}
				invTotalAmt = new BigDecimal(totalAmtStr);
				totalAmount = totalAmount.add(invTotalAmt); // exception will not be thrown
				appliedDiscountAmt = appliedDiscountAmt.add(invDiscount); // exception will not be thrown
			}
			// The per-invoice fetch results are replaced by the lines of all invoices. This only
			// happens when invoices were returned at all.
			super.put("__ORACO__InvoiceLineDSD_cMaster", invoiceLineCollection);
		}
		// Fetch the order lines of all orders.
		queryNames = new ArrayList<String>();
		queryNames.add("searchByOrderDate");
		fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects returnOrderCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
		CollectionOfPersistenceObjects orderLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
		int orderCnt = 0;
		if (null != returnOrderCollection) {
			for (PersistenceObject returnOrderMaster : returnOrderCollection) {
				orderCnt++;
				String orderId = (String) returnOrderMaster.get("Id");
				ArrayList<String> queryNames2 = new ArrayList<String>();
				queryNames2.add("default");
				// The same pattern as the invoices: the order id must be set before the line
				// fetch, and lines are gathered across all orders.
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
				fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
				CollectionOfPersistenceObjects curRetOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");

				if (null != curRetOrderLineCollection) {
					for (PersistenceObject retOrderLineMaster : curRetOrderLineCollection) {
						orderLineCollection.add(retOrderLineMaster);
					}
				}
			}
			super.put("__ORACO__OrderLineDSD_cMaster", orderLineCollection);
		}
		// Fetch pay lines and total amount per pay for.
		String accountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
		// Prefers the page-flow parent account and falls back to the application-scope inventory
		// account. The chosen id goes into pageFlowScope.AccountId, which the payment line query
		// then uses.
		if (null == accountId) {
			String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
		} else {
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
		}
		queryNames = new ArrayList<String>();
		// In demo mode no named query is passed, so the payment lines are not narrowed by account.
		if (!isDemoMode()) {
			queryNames.add("ByAccountId");
		}
		fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

		CollectionOfPersistenceObjects paymentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
		BigDecimal cashAmount = new BigDecimal(0);
		BigDecimal checkAmount = new BigDecimal(0);
		BigDecimal creditLineAmount = new BigDecimal(0);
		BigDecimal creditCardAmount = new BigDecimal(0);
		BigDecimal elecTransAmount = new BigDecimal(0);
		BigDecimal popAmount = new BigDecimal(0);
		BigDecimal couponAmount = new BigDecimal(0);
		BigDecimal storeCreditAmount = new BigDecimal(0);
		BigDecimal totalPayment = new BigDecimal(0);
		ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
		ArrayList<String> payForIdList = new ArrayList<String>();
		HashMap<String, BigDecimal> payForAmount = new HashMap<String, BigDecimal>();
		if (null != paymentLineCollection) {
			for (PersistenceObject paymentLineMaster : paymentLineCollection) {
				String payFor = (String) paymentLineMaster.get("__ORACO__PayFor_c");
				String idStr = null;
				if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor)) {
					idStr = "INV_" + (String) paymentLineMaster.get("__ORACO__PayToInvoice_c");
				}
				if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
					idStr = "CR_" + (String) paymentLineMaster.get("__ORACO__PayToCreditLine_c");
				}

				String currentAmtStr = (String) paymentLineMaster.get("__ORACO__Amount_c");
				// Only null is defaulted here. An empty amount string makes new BigDecimal throw
				// NumberFormatException.
				if (null == currentAmtStr) {
					currentAmtStr = "0";// default 0 amount if null
				}
				BigDecimal currentAmount = new BigDecimal(currentAmtStr);

				String paymentType = (String) paymentLineMaster.get("__ORACO__Type_c");
				// Lines with the same idStr are summed into one payFor entry. Invoice entries are
				// put at the front of the list and credit lines at the back, so invoices come
				// first in reverse order of first appearance. When a line is for neither kind,
				// idStr stays null, and all such lines share one null key and its amount.
				if (!payForIdList.contains(idStr)) {
					payForAmount.put(idStr, currentAmount);
					if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor)) {
						payForIdList.add(0, idStr);
					} else {
						payForIdList.add(idStr);
					}
				}

				else {
					// This relies on payForAmount already holding idStr, which the contains check
					// on payForIdList guarantees, since both are only filled together.
					BigDecimal newCurrentAmount = (currentAmount).add(payForAmount.get(idStr));
					payForAmount.put(idStr, newCurrentAmount);
				}
				totalPayment = totalPayment.add(currentAmount);
				// A switch on a String throws NullPointerException when __ORACO__Type_c is null,
				// so every payment line must carry a type. Unknown types still count toward
				// totalPayment above but fall into no per-type bucket.
				switch (paymentType) {
				case "ORA_ACO_PAYMENT_TYPE_CASH":
					cashAmount = cashAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CHECK":
					checkAmount = checkAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CRLINE":
					creditLineAmount = creditLineAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_CRCARD":
					creditCardAmount = creditCardAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_ET":
					elecTransAmount = elecTransAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_POP":
					popAmount = popAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_COUP":
					couponAmount = couponAmount.add(currentAmount);
					break;
				case "ORA_ACO_PAYMENT_TYPE_STORECR":
					storeCreditAmount = storeCreditAmount.add(currentAmount);
					break;
				default:
					break;
				}
			}
			for (String idStr : payForIdList) {
				String label = null;
				if (idStr.startsWith("INV_")) {
					// Keeps ten characters that end two before the end of the id. An id
					// "INV_ABCDEFGHIJKLMN" (18 chars) gives substring(6, 16), "CDEFGHIJKL". An id
					// under twelve characters in total makes the start index negative and throws
					// StringIndexOutOfBoundsException.
					label = resourceBundle.getString("OLabel.Invoice3") + " " + idStr.substring(idStr.length() - 12, idStr.length() - 2);
				}
				if (idStr.startsWith("CR_")) {
					label = resourceBundle.getString("OLabel.CreditLine") + " " + idStr;
				}
				SelectItem si = new SelectItem(payForAmount.get(idStr), label);
				payForList.add(si);
			}
		}

		// netAmount is the sum of the invoice totals as stored. totalAmount becomes that sum minus
		// all line taxes, for example invoice totals of 110.00 with taxes of 10.00 give a net of
		// 110.00 and a total of 100.00. Discounts are reported separately and are not subtracted.
		netAmount = totalAmount; // exception will not be thrown
		totalAmount = totalAmount.subtract(totalTax); // exception will not be thrown
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalItems}", totalQty);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalAmount}", totalAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.appliedDiscountAmt}", appliedDiscountAmt);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.netAmount}", netAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalTax}", totalTax);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.cashAmount}", cashAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.checkAmount}", checkAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineAmount}", creditLineAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditCardAmount}", creditCardAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.elecTransAmount}", elecTransAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.popAmount}", popAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponAmount}", couponAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.storeCreditAmount}", storeCreditAmount);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.paySummaryPayForList}", payForList);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalPayment}", totalPayment);
		String accountName = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountName}");
		AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", accountName);
		String privacyPolicy = "";
		UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
		String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
		if (userProfileOptions != null) {
			if (userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
				// The value runs from just after "__ORACO__PRIVACY_POLICY:" up to the next ";", or
				// to the end when that ";" is missing. The contains check
				// only tests the key without the colon, so a key lacking its colon also makes
				// beginIndex -1.
				int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
				int endIndex = userProfileOptions.indexOf(";", beginIndex);
				if (endIndex < 0) {
					endIndex = userProfileOptions.length();
				}
				privacyPolicy = userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
				AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}", privacyPolicy);
			}
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}


	/**
	 * Copies the captured signature onto every payment fetched for the current account, then
	 * clears the signature and signed date from application scope.
	 */
	public void saveSignatureToPayments() {
		final String LOG_METHOD = "saveSignatureToPayments()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		String accountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
		if (null == accountId) {
			String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
		} else {
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
		}
		ArrayList<String> queryNames = new ArrayList<String>();
		if (!isDemoMode()) {
			queryNames.add("default");
		}
		fetchObjects("__ORACO__PaymentDSD_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

		CollectionOfPersistenceObjects paymentCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cMaster");
		if (null != paymentCollection) {
			for (PersistenceObject paymentMaster : paymentCollection) {
				// Each payment gets the current signature. Passing FALSE leaves the signature in
				// place, so it can be copied again to every payment. It is cleared from
				// application scope only after the loop.
				copySignatureToAttachment(paymentMaster, "Payment", Boolean.FALSE);
			}
		}
		AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
		AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}


	/**
	 * Trims the cached rows of shapedType to at most three for an infolet display. A missing or
	 * empty collection is left untouched.
	 */
	public void filterForInfolet(String shapedType) {
		final String LOG_METHOD = "filterForInfolet()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		// Any failure is logged and swallowed, so callers never see an exception and the shaped
		// type may stay partly trimmed.
		try {
			CollectionOfPersistenceObjects currentObjRows = (CollectionOfPersistenceObjects) super.get(shapedType);
			if ((null == currentObjRows) || (currentObjRows.isEmpty())) {
				return;
			}
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Initial rowCount: " + currentObjRows.size());
			int curSize = currentObjRows.size();
			// Truncates the collection to its first three rows. It always removes index 3, because
			// each removal shifts the later rows down. With 7 rows, curSize is 7 and the loop runs
			// 4 times, leaving rows 0 to 2. Collections of three rows or fewer are left as they
			// are.
			for (int i = 3; i < curSize; i++) {
				// curSize is read before the loop because size() shrinks with each removal.
				currentObjRows.remove(3);
				CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Removing row ... " + i);
			}
			super.put(shapedType, currentObjRows);
			CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Final rowCount: " + currentObjRows.size());
		} catch (Exception e) {
			CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}


  @Override
  public void changeShipmentStatus(CollectionOfPersistenceObjects shipmentCollection,
                                   PersistenceObject currentShipment) {
    super.changeShipmentStatus(shipmentCollection, currentShipment);
  }


  @Override
  public void fetchOrganizationMaster() {
      super.fetchOrganizationMaster();
  }


    /**
     * Builds, for every account, the set of sales product ids from its mandatory promotions and
     * stores the result as one JSON object in the offline cache under MANDATORY_ACC_PROMO_PRODUCT.
     * Each key is a party id and each value is a comma-separated product id string. Any exception
     * is logged and swallowed, so a failure partway through leaves the preference as it was.
     */
    public void populateMandatoryPromotionProductsForAcount() {
        final String LOG_METHOD = "populateMandatoryPromotionProductsForAcount()";
        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            HashMap<String, String> mAccountToProductIdHashMap = new HashMap<String, String>();
            JSONObject mAccountToProductIdJSON = new JSONObject();
            ArrayList<String> queryNames = new ArrayList<String>();
            
            // The account query list is empty, unlike the per-account fetches below, which pass
            // "default". Rows 0 to 499 are requested.
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        
            CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
            
            if (!CommonUtilBean.isEmpty(mAllAccountRecords)) {
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Accounts ***********");
                for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                    ArrayList<String> mPromotionProductIdArrayList = new ArrayList<String>();
                    String mAccountId = (String) mCurrentAccount.get("PartyId");
                    
                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Processing Account :: " + mAccountId);
                    
                    // The account promotion query reads the account id from page flow scope, so it
                    // is set before each fetch. After the loop the scope still holds the last
                    // account processed.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                    
                    ArrayList<String> queryNamesAccountPromotion = new ArrayList<String>();
                    queryNamesAccountPromotion.add("default");
                    
                    fetchObjects("__ORACO__AccountPromotion_cMaster", queryNamesAccountPromotion, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    
                    CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountPromotion_cMaster");

                    if (!CommonUtilBean.isEmpty(mAccountPromotionCollection)) {
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Promotions *********** for Account :: " + mAccountId);
                        for (PersistenceObject mCurrentAccountPromotion : mAccountPromotionCollection) {
                            String mPromotionId = (String) mCurrentAccountPromotion.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");

                            // The promotion detail query reads the promotion id from page flow
                            // scope, so it must be set before each detail fetch. After the loop
                            // the scope still holds the last promotion processed.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", mPromotionId);
                            fetchObjects("__ORACO__Promotion_cDetail", queryNamesAccountPromotion, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                            CollectionOfPersistenceObjects mPromotionDetailCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");

                            if (!CommonUtilBean.isEmpty(mPromotionDetailCollection)) {
                                // The detail fetch asks for rows 0 to 1 and only the first row is
                                // read.
                                PersistenceObject mPromotionDetailPO = (PersistenceObject) mPromotionDetailCollection.get(0);
                                String mMandatoryFlag = (String) mPromotionDetailPO.get("__ORACO__MandatoryFlag_c");

                                // Only promotions whose mandatory flag is the string "true", in
                                // any letter case, contribute products. A null flag or any other
                                // value skips the promotion.
                                if (null != mMandatoryFlag && "true".equalsIgnoreCase(mMandatoryFlag)) {
                                    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "*********** Found Mandatory Promotions *********** for Account :: " + mAccountId);
                                    ArrayList<PersistenceObject> mPromotionProductCollection = (ArrayList<PersistenceObject>) mPromotionDetailPO.get("__ORACO__PromotionProductCollection_c");
                                    if (null != mPromotionProductCollection && mPromotionProductCollection.size() > 0) {
                                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Processing Promotion Product for Promotion :: " + mPromotionId);
                                        for (int i = 0; i < mPromotionProductCollection.size(); i++) {
                                            PersistenceObject mPromotionProductPO = mPromotionProductCollection.get(i);
                                            String mSalesProductId = (String) mPromotionProductPO.get("__ORACO__SalesProduct_Id_c");
                                            // A product that appears in several mandatory
                                            // promotions of the same account is kept once. Order
                                            // of first appearance is preserved in the stored list.
                                            if (!mPromotionProductIdArrayList.contains(mSalesProductId)) {
                                                mPromotionProductIdArrayList.add(mSalesProductId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    StringBuilder mStringBuilder = new StringBuilder();
                    if (null != mPromotionProductIdArrayList && mPromotionProductIdArrayList.size() > 0) {
                        for (String mPromotionProductId : mPromotionProductIdArrayList) {
                            mStringBuilder.append(mPromotionProductId);
                            mStringBuilder.append(",");
                        }
                    }
                    if (null != mStringBuilder && mStringBuilder.length() != 0) {
                        // The trailing comma from the loop above is removed, so the stored value
                        // is a plain comma-separated list, e.g. "P1,P2". An account whose
                        // mandatory promotions yield no products gets no entry at all.
                        mAccountToProductIdHashMap.put(mAccountId, mStringBuilder.deleteCharAt(mStringBuilder.length() - 1).toString());
                    }

                }
            }
            OfflineCache mOfflineCache = new OfflineCache();
            if (null != mAccountToProductIdHashMap && mAccountToProductIdHashMap.size() > 0) {
                for (Map.Entry<String, String> AccountToProductIdKeyValue : mAccountToProductIdHashMap.entrySet()) {
                    String mKey = AccountToProductIdKeyValue.getKey();
                    String mValue = AccountToProductIdKeyValue.getValue();
                    
                    mAccountToProductIdJSON.put(mKey,mValue);
                    
                }
                mOfflineCache.addPreference("MANDATORY_ACC_PROMO_PRODUCT", mAccountToProductIdJSON.toString());

            } else {
                // With no account-to-product pairs the preference is written as null rather than
                // left unchanged, so a value stored by an earlier run does not survive a run that
                // finds nothing.
                mOfflineCache.addPreference("MANDATORY_ACC_PROMO_PRODUCT", null);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    public void fetchProductLov() {
        final String LOG_METHOD = "fetchProductLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("productsSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects mconditionDetailCollection = (CollectionOfPersistenceObjects) super.get("productsSelectOneListOfValues");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * Builds the contract template list of values limited to templates linked to the current
     * account's clusters. The chain runs account to clusters, clusters to template ids, then
     * filters all templates by those ids.
     */
    public void fetchCGContractTemplate() {
        final String LOG_METHOD = "fetchCGContractTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> accountClusterQueryNames = new ArrayList<String>();
        accountClusterQueryNames.add("queryByAccountId");

        ArrayList<String> clusterTemplateQueryNames = new ArrayList<String>();
        clusterTemplateQueryNames.add("queryByclusterId");
        
        ArrayList<String> templateQueryNames = new ArrayList<String>();
        templateQueryNames.add("default");
        
        TypeLibrary tlib = TypeLibrary.getInstance();
        
        CollectionOfPersistenceObjects mainCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__CGContractTemplate_cSelectOneLov"));
        
        Set<String> clusterId = new HashSet<String>();
        Set<String> templateId = new HashSet<String>();
        
        
        
        try {
            fetchObjects("__ORACO__AccountCluster_cMaster", accountClusterQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accountClusterCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__AccountCluster_cMaster");
            // With no clusters for the account the method returns early. The list of values is
            // then not replaced and keeps whatever the fetch left in it.
            if (CommonUtilBean.isEmpty(accountClusterCollection)) {return;}
            for(PersistenceObject accountClusterPO: accountClusterCollection){
                clusterId.add((String) accountClusterPO.get("Cluster_Id___ORACO__Tgt___ORACO__Cluster_cTo__ORACO__AccountCluster_c"));
            }
            
            for(String id: clusterId){
                
                // The cluster template query reads the cluster id from page flow scope, so the id
                // must be set before each fetch.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.clusterId}", id);
                
                fetchObjects("__ORACO__CTemplateCluster_cMaster", clusterTemplateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects clusterTemplateCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CTemplateCluster_cMaster");
                // A cluster with no templates adds none; the other clusters' templates are kept.
                if (CommonUtilBean.isEmpty(clusterTemplateCollection)) { continue;}
                for(PersistenceObject clusterTemplatePO: clusterTemplateCollection){
                    templateId.add((String) clusterTemplatePO.get("CGContractTemplate_Id___ORACO__Src___ORACO__CGContractTemplate_cTo__ORACO__CTemplateCluster_c"));
                }
                
            }
            fetchObjects("__ORACO__CGContractTemplate_cSelectOneLov", templateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects mtemplateCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CGContractTemplate_cSelectOneLov");
            
            if (CommonUtilBean.isEmpty(mtemplateCollection)) {return;}
            
            for (PersistenceObject templatePO : mtemplateCollection) {
                String contractTemplateId = (String) templatePO.get("Id");
                if(templateId.contains(contractTemplateId)){
                     mainCollection.add(templatePO);
                }
                
            }
            
            // This replaces the fetched collection with the filtered one under the same name. The
            // refresh and flush that follow make bound UI components pick up the new contents.
            super.put("__ORACO__CGContractTemplate_cSelectOneLov", mainCollection);
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContractTemplate_cSelectOneLov");
            AdfmfJavaUtilities.flushDataChangeEvent();
                     
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    public void fetchConditionTemplate() {
        final String LOG_METHOD = "fetchConditionTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> templateQueryNames = new ArrayList<String>();
        
        templateQueryNames.add("default");
        
        fetchObjects("__ORACO__ConditionTemplate_cSelectOneLov", templateQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    public void fetchFunds() {

        final String LOG_METHOD = "fetchFunds()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("primaryFundSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }



    public void fetchProductGroupLov() {
        final String LOG_METHOD = "fetchProductGroupLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> resolutionDetailQueryNames = new ArrayList<String>();
        
        resolutionDetailQueryNames.add("default");
        
        fetchObjects("productGroupSelectOneListOfValues", resolutionDetailQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects mconditionDetailCollection = (CollectionOfPersistenceObjects) super.get("productGroupSelectOneListOfValues");
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }


    /**
     * Links every selected account to the contract whose id is in pageFlowScope.filterObjectID.
     * Accounts already linked to that contract are skipped. Each new link is committed on its own,
     * so an exception on one row leaves earlier rows committed.
     */
    public void addAccntToContracts() {
        final String LOG_METHOD = "addAccntToContracts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            List listOfSelectedProductCatalog =
                (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

            if (null != listOfSelectedProductCatalog && listOfSelectedProductCatalog.size() > 0) {
                Iterator listOfSelectedProductCatalogIterator = listOfSelectedProductCatalog.iterator();
                String contractId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.filterObjectID}");
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, contractId);
                ArrayList<String> queryNameAccount = new ArrayList<String>();
                queryNameAccount.add("queryByContractId");
                // The account contract query reads the contract id from page flow scope.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", contractId);

                // The fetch is issued under "__ORACO__AccountContract_c", but the result is read
                // from "__ORACO__AccountContract_cMaster".
                fetchObjects("__ORACO__AccountContract_c", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects accntContractCollection =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__AccountContract_cMaster");
                List<String> existingAccounts = new ArrayList<String>();
                if (null != accntContractCollection && !accntContractCollection.isEmpty()) {
                    for (PersistenceObject accntContractPO : accntContractCollection) {
                        String accountId = (String) accntContractPO.get("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c");
                        if (null != accountId && !accountId.isEmpty()) {
                            existingAccounts.add(accountId);
                        }
                    }
                }


                while (listOfSelectedProductCatalogIterator.hasNext()) {
                    HashMap<Object, Object> mCatalogProductPickerRow =
                        (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();

                    String acctId =
                        (String)fetchValueFromPickerRow(mCatalogProductPickerRow, "PartyId");
                    // Skipping ids already linked avoids creating a second link row for the same
                    // account and contract. Duplicates within the selection itself are not
                    // filtered, because new ids are never added to existingAccounts.
                    if (existingAccounts.contains(acctId)) {
                        continue;
                    }

                    TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    JSONObject mJSONObject = Utility.readJsonFromString("{}");
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                    // Each link starts from an empty JSON object and is marked new, so the commit
                    // treats it as an insert.
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),
                                              mJSONObject,
                                              Boolean.valueOf(true));
                    mActivityPO.setNewObject(true);


                    mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",
                                       acctId);

                    mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",
                                       contractId);

                    mActivityCollection.add(mActivityPO);

                    // Each iteration puts a one-row collection and commits it before moving on, so
                    // every selected account gets its own commit.
                    super.put("__ORACO__AccountContract_cMaster", mActivityCollection);
                    super.commitType("__ORACO__AccountContract_cMaster");
                    providerChangeSupport.fireProviderRefresh("__ORACO__AccountContract_cMaster");
                    providerChangeSupport.fireProviderRefresh("properties");
                    AdfmfJavaUtilities.flushDataChangeEvent();
                }


            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


   

    /**
     * Reads accounts from the local store only, ignoring the data fetch policy used elsewhere. The
     * query name list is left empty.
     */
    public void fetchContractAccountLovs() {
        final String LOG_METHOD = "fetchContractAccountLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        fetchObjects("OrganizationMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.LOCAL);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }



    /**
     * Passes the current OrganizationIterator row to the addToList method bound in application
     * scope. The cast fails with an exception, which is then logged, if the row is not a
     * ConcreteJavaMapObject.
     */
    public void selectItemsForContractAccountPicker() {
        final String LOG_METHOD = "selectItemsForContractAccountPicker()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.OrganizationIterator}");


            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();

            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null,
                                                       new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] { curAssortmentLinePO });

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * Updates item counts on each cached product group from the existing items map and the
     * multiple selection ids. It then commits and refreshes "OrganizationMaster", not the product
     * group type it iterates. When no product groups are cached, nothing is committed or
     * refreshed.
     */
    public void refreshOrganization() {
        final String LOG_METHOD = "refreshOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            HashMap<String, String> existingItemsList =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

            List listOfMultipleIds = ListOfMultipleValues.getListOfMultipleIds();
           
            CollectionOfPersistenceObjects collections =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductGroup_cMaster");
            if (null != collections && !collections.isEmpty()) {

                for (PersistenceObject pg : collections) {

                    updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);

                }

                super.commitType("OrganizationMaster");
                providerChangeSupport.fireProviderRefresh("OrganizationMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();

            }


        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Always reads the configuration from the remote source and only the first row. Returns null
     * when the fetch yields no rows.
     */
    public PersistenceObject getObjectConfigObjectPO(){
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ObjConfig_cCanonical", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects configObjectColl = (CollectionOfPersistenceObjects)super.get("__ORACO__ObjConfig_cCanonical");
        if(!CommonUtilBean.isEmpty(configObjectColl)){
            return (PersistenceObject)configObjectColl.get(0);
        }
        return null;
    }



  /*
   * Adds a new child row of the given type to a new condition completion history record
   */

  public void addNewConditionCompHistoryAttachment(String typeName, String childTypeName) {
    final String LOG_METHOD = "addNewConditionCompHistoryAttachment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    System.out.print("inside attachment funtion");

    String conditionId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.conditionId}");
    System.out.print("condition id" + conditionId);
    try {
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      JSONObject mJSONObject = Utility.readJsonFromString("{}");

      TypeLibrary tlib = TypeLibrary.getInstance();
      CollectionOfPersistenceObjects mainCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ConditionComplHist_cDetail"));


      PersistenceObject mRequestPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionComplHist_cDetail"),
                              mJSONObject, Boolean.valueOf(true));


      mRequestPO.setNewObject(true);
      mRequestPO.addNewChildRow(childTypeName);
      mainCollection.add(mRequestPO);
      super.put("__ORACO__ConditionComplHist_cDetail", mainCollection);
    } catch (Exception e) {
      // Failures are only printed; the cached collection then stays as it was.
      e.printStackTrace();
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }



  /*
   * Method fetchUOMConversionLov()
   * builds the UOM conversion LOV with the meaning of each source UOM type
   */
  public void fetchUOMConversionLov() {

	
    final String LOG_METHOD = "fetchUOMConversionLov()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

	//Fetching the Source UOM Type's Lookup data
	ArrayList<SelectItem> mUomTypes = fetchLookupDataFromLocalDB("ORA_ACO_SOURCE_UOM_TYPE");
	
    ArrayList<String> uomTypeQueryNames = new ArrayList<String>();
    uomTypeQueryNames.add("default");
    TypeLibrary tlib = TypeLibrary.getInstance();
    CollectionOfPersistenceObjects mainCollection =new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__UOMConversion_cSelectOneLov"));
    // Fetches at most rows 0 to 499 of the master collection; any rows past that range are not in
    // the LOV.
    fetchObjects("__ORACO__UOMConversion_cMaster", uomTypeQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mUomConversionCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__UOMConversion_cMaster");
      
    // Only master rows whose source UOM type matches a lookup code are copied into the LOV; a row
    // with an unknown or null type is left out. The inner break keeps each row from being added
    // more than once.
    if (null != mUomConversionCollection && !mUomConversionCollection.isEmpty()) {
      String mUomType;
      for (PersistenceObject mUomRecord : mUomConversionCollection) {
   	   mUomType = (String) mUomRecord.get("__ORACO__SourceUOMType_c");   	        
   	   for (SelectItem uom : mUomTypes) {
             if (uom.getValue().equals(mUomType)) {
               // Overriding the XXX attribute in PersistenceObject with meaning value
               mUomRecord.putXXX("SourceUOMType", uom.getLabel());
               mainCollection.add(mUomRecord);
               break;
             }
       }
      }
    }
  // adding a new row for source uom type field's current selection
  JSONObject empty = Utility.readJsonFromString("{}");
 PersistenceObject eachPo =
     new PersistenceObject(tlib.getTypeDefinition("__ORACO__UOMConversion_cMaster"), empty, Boolean.valueOf(true));
 
	// May be null when the page has set no value; the row is still added with a null
	// SourceUOMType.
	String uomVal = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.uomValue}");

eachPo.putXXX("SourceUOMType", uomVal);
 eachPo.put("__ORACO__ConversionValue_c", "1");

 mainCollection.add(eachPo);
 super.put("__ORACO__UOMConversion_cSelectOneLov", mainCollection);
  }


  /*
   * Method fetchProductDetailingList()
   * fetch the product Detailing records list
   */
  @Override
  public void fetchProductDetailingList() {
    final String LOG_METHOD = "fetchProductDetailingList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String activityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
    String test = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.mCurrentActivityId}");
    String lPath =
      (String) AdfmfJavaUtilities.getELValue("#{viewScope.FragmentBean.getRelatedFragment('ActivityDetailPageDef')}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.relatedFragment}", lPath);
    TabFragmentBean bean = new TabFragmentBean();

	String pathOfLancherLayout =
	      bean.getRelatedFragment("__ORACO__StoreVisitTasksCollection_cMasterPageDef");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.launcherLayout}", pathOfLancherLayout);
    // Without an activity id in page flow scope, only the fragment paths are set and no detailing
    // rows are fetched.
    if (activityId != null) {
      ArrayList<String> prodDetailQueryNames = new ArrayList<String>();
      ArrayList<String> actQuery = new ArrayList<String>();

      prodDetailQueryNames.add("default");
      actQuery.add("queryByActivityId");

      // Defaults to read-only before the lookup, so it stays "N" when the activity fetch returns
      // nothing or a different activity.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
      
      fetchObjects("ActivityDetail", actQuery, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mActivityDetailCollection =(CollectionOfPersistenceObjects) super.get("ActivityDetail");
      if(!CommonUtilBean.isEmpty(mActivityDetailCollection))
      {
        PersistenceObject mActivityDetailPO = (PersistenceObject) mActivityDetailCollection.get(0);
        // Editing is allowed only if the first fetched activity is the requested one and its visit
        // status is in progress.
        if(activityId.equals((String)mActivityDetailPO.get("ActivityId")))
        {
          String mVisitStatusCode = (String) mActivityDetailPO.get("__ORACO__VisitStatusFCL_c");
          if ("ORA_ACO_VISIT_STATUS_INPROGR".equals(mVisitStatusCode))
          {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
          }
          else
          {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "N");
          }
        }
      }
      
      TypeLibrary tlib = TypeLibrary.getInstance();
      CollectionOfPersistenceObjects prodDetailingCollection =
        new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ProductDetailing_cMaster"));
      // The result is read back elsewhere from the base data control's cache, not from the new
      // collection built just above.
      fetchObjects("__ORACO__ProductDetailing_cMaster", prodDetailQueryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }


  /*
   * Method fetchProductDetailingDetail()
   * fetch the product detailing details
   * and put the audience and adoption meanings into pageflow scope
   */
  public String fetchProductDetailingDetail() {
    final String LOG_METHOD = "fetchProductDetailingDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String editable = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isEditable}");
    
    // An unset or empty flag is treated as editable, so opening a detail record without passing
    // through the list leaves it editable.
    if (isNullorEmptyString(editable))
    {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEditable}", "Y");
    }
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("findprodDetailingById");
    // invoke data control to fetch ProductDetailing detail collection
    fetchObjects("__ORACO__ProductDetailing_cDetail", queryNames, 0, 1, "default",
                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mProdDetailingDetail =(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
    
    ArrayList<SelectItem> audienceValues = fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE");
    ArrayList<SelectItem> adoptionValues = fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL");
    
    // The meanings are only set when a row was found; otherwise values from an earlier record stay
    // in page flow scope. Both paths return an empty string.
    if(!CommonUtilBean.isEmpty(mProdDetailingDetail))
    {
      PersistenceObject mProdDetailing = (PersistenceObject)mProdDetailingDetail.get(0);
      
      String id= (String)mProdDetailing.get("Id");
      String audience= (String) mProdDetailing.get("__ORACO__Audience_c");
      String RecordName= (String) mProdDetailing.get("RecordName");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}",RecordName);
      String adoption= (String) mProdDetailing.get("__ORACO__AdoptionLevel_c");
      // A lookup value with no matching code leaves the earlier meaning in place rather than
      // clearing it.
      for (SelectItem oneRecord : audienceValues) {
          if(oneRecord.getValue().equals(audience)) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.audienceMeaning}", oneRecord.getLabel());
               break;
          }
                       }
      
      // Same rule as the audience loop: first matching code wins, and no match leaves the scope
      // value unchanged.
      for (SelectItem oneRecord : adoptionValues) {
                 if(oneRecord.getValue().equals(adoption)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.adoptionMeaning}", oneRecord.getLabel());
                     break;
                 }
             }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", id);
      return "";
    }
    return "";
  }



  /*
   * Method fetchNewProdDetailingRecord()
   * Creates a new Product detailing record
   * and fills in the details taken from its parent activity
   */


  public void fetchNewProdDetailingRecord() {
    final String LOG_METHOD = "fetchNewProdDetailingRecord()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // build a new product detailing record
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      JSONObject mJSONObject = Utility.readJsonFromString("{}");
      CollectionOfPersistenceObjects prodDetailCollection =
        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"));
      PersistenceObject prodDetailPO =
        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"), mJSONObject,
                              Boolean.valueOf(true));
      // Flagged as new so a later commit inserts the row instead of updating it.
      prodDetailPO.setNewObject(true);
      // The record name is generated here, before any user input, so every new row has a name even
      // if the user saves right away.
      prodDetailPO.put("RecordName",appUtilBean.generateRecordName());

      
      /* get Activity id from Page Flow Scope using expression language */

      String activityId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}");
      // Mirrors the activity id so later steps can read it under mCurrentActivityId, as the list
      // fetch does.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
      prodDetailPO.put("__ORACO__Activity_Id_c", activityId);

      /* Fetch parent record activity to get the activity name */

      ArrayList<String> query = new ArrayList<String>();
      query.add("queryByActivityId");
      // Fetches at most one activity; only its Subject is copied. If none is found, the activity
      // name stays unset but the row is still created.
      fetchObjects("ActivityMaster", query, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects activityColl =
        (CollectionOfPersistenceObjects) super.get("ActivityMaster");
      if (!CommonUtilBean.isEmpty(activityColl)) {
        PersistenceObject activityPO = (PersistenceObject) activityColl.get(0);
        String activityName = (String) activityPO.get("Subject");
        prodDetailPO.put("__ORACO__Activity_c", activityName);
      }

      // Stored as index 0 because commitProductDetailEdit always works on the first row of this
      // collection.
      prodDetailCollection.add(0, prodDetailPO);
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                 fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                 fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));
      
      super.put("__ORACO__ProductDetailing_cDetail", prodDetailCollection);

    } catch (Exception e) {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

    }


    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /* Method that fetch the product detailing details to edit productdetailing
  */
  public void fetchProductDetailEdit() {
    final String LOG_METHOD = "fetchProductDetailEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      ArrayList<String> queryList = new ArrayList<String>();
      queryList.add("findprodDetailingById");
      TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
      fetchObjects("__ORACO__ProductDetailing_cDetail", queryList, 0, 1, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects prodDetail =
        (CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
      // An empty fetch returns early, so the manufacturer, group and lookup values from an earlier
      // record stay in page flow scope.
      if(CommonUtilBean.isEmpty(prodDetail))
        return;
      PersistenceObject pdPO = (PersistenceObject) prodDetail.get(0);
      String manufacturerName =
        (String) pdPO.get("__ORACO__Manufacturer_c");
      String manufId =
        (String) pdPO.get("__ORACO__Manufacturer_Id_c");
      String pgrpId =
        (String) pdPO.get("__ORACO__DetailPrdGrp_Id_c");
      String prodGrpName =
        (String) pdPO.get("__ORACO__DetailPrdGrp_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manufacturerName);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);
      // selectedManId drives fetchProductGroup and the clearing rule in commitProductDetailEdit,
      // so it must reflect the loaded record.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", manufId);

      super.put("__ORACO__ProductDetailing_cDetail", prodDetail);

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                    fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));

      String check = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.prodDetailId}");

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                    fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));


    } 
    catch (Exception e) {

      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);

    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


 /**
  * Commits the single product-detailing row loaded by fetchProductDetailEdit or
  * fetchNewProdDetailingRecord. Precondition: the cached "__ORACO__ProductDetailing_cDetail"
  * collection exists and holds at least one row, otherwise get(0) throws and the exception is only
  * logged, so nothing is committed. Always returns "Back", even when the commit fails.
  */
 public String commitProductDetailEdit() {
     final String LOG_METHOD = "commitProductDetailEdit()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     try {
       CollectionOfPersistenceObjects coll = (CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
       PersistenceObject po = (PersistenceObject) coll.get(0);
       // No manufacturer selected in page flow scope means the manufacturer and its dependent
       // product group are both cleared, so a group id cannot outlive the manufacturer it was
       // chosen under.
       if( AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}") == null){
         po.put("__ORACO__Manufacturer_Id_c", null);
         po.put("__ORACO__Manufacturer_c", null);
         po.put("__ORACO__DetailPrdGrp_Id_c", null);
         po.put("__ORACO__DetailPrdGrp_c", null);
       }
       // A group name without a group id is dropped so the row never carries a display name with
       // no key behind it.
       if(isNullorEmptyString((String)po.get("__ORACO__DetailPrdGrp_Id_c")))
       {
         po.put("__ORACO__DetailPrdGrp_c",null);
       }
       super.commitType("__ORACO__ProductDetailing_cDetail");
     }
     catch (Exception e) {
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
     }
     // Refreshes run outside the try block, so the page re-reads the collection and "properties"
     // whether or not the commit succeeded.
     providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
     providerChangeSupport.fireProviderRefresh("properties");
     AdfmfJavaUtilities.flushDataChangeEvent();
    
    
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     return "Back";
 }



  /*
    * Method to fetch the manufactorer's list for product detailing screen in LOV
    */

   public void fetchManufacturer() {

     final String LOG_METHOD = "fetchManufacturer";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     ArrayList<String> manufTeamQuery = new ArrayList<String>();
manufTeamQuery.add("queryOnTeamId");
     ArrayList<String> manufacturerQuery = new ArrayList<String>();
     manufacturerQuery.add("default");
     TypeLibrary typelib = TypeLibrary.getInstance();
     CollectionOfPersistenceObjects mainCollection =
       new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__Manufacturer_cSelectOneLov"));

       try {
         fetchObjects("__ORACO__Manufacturer_cSelectOneLov", manufacturerQuery, 0,
                      499,
                      "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

         CollectionOfPersistenceObjects manufacturersCollection =
           (CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");
         // An empty result returns without putting or refreshing, so the LOV keeps whatever
         // collection it held before.
         if(CommonUtilBean.isEmpty(manufacturersCollection))
           return;

         for (PersistenceObject mPO : manufacturersCollection) {
           mainCollection.add(mPO);
         }
         super.put("__ORACO__Manufacturer_cSelectOneLov", mainCollection);

         providerChangeSupport.fireProviderRefresh("__ORACO__Manufacturer_cSelectOneLov");
         AdfmfJavaUtilities.flushDataChangeEvent();

       } catch (Exception ex) {
         CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);

       }

     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }

        /*
    * Method to fetch the Product group's list for product detailing screen in LOV
    */


   public void fetchProductGroup() {

     final String LOG_METHOD = "fetchProductGroup";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
     ArrayList<String> pGroupQuery = new ArrayList<String>();
     pGroupQuery.add("getFromManId");

     String check = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.prodDetailId}");
     String manufacturerId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}");
     TypeLibrary typelib = TypeLibrary.getInstance();
     CollectionOfPersistenceObjects mainCollection =
       new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__DetailingPrdGrp_cSelectOneLov"));
     // With no manufacturer selected, an empty group collection is still put and refreshed, so the
     // LOV clears instead of showing groups for an earlier manufacturer.
     if (!isNullorEmptyString(manufacturerId)) {

       // push selected manufacturer id into pageflow scope for the product group query

       AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerId}", manufacturerId);
       try {
           // invoke data control's query by manufacturer to fetch product group collection
           fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pGroupQuery, 0, 499,
                        "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

           CollectionOfPersistenceObjects manufacturersCollection =
             (CollectionOfPersistenceObjects) super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");
           // An empty result returns before the put and refresh below, so here the earlier group
           // list stays visible instead of being cleared.
           if(CommonUtilBean.isEmpty(manufacturersCollection))
             return;
           for (PersistenceObject mPO : manufacturersCollection) {
             mainCollection.add(mPO);
           }

       } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
       }
     }
     super.put("__ORACO__DetailingPrdGrp_cSelectOneLov", mainCollection);

     providerChangeSupport.fireProviderRefresh("__ORACO__DetailingPrdGrp_cSelectOneLov");
     AdfmfJavaUtilities.flushDataChangeEvent();
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }


 @Override
 public void commitOrderEditForPromo() {
     super.commitOrderEditForPromo();
 }


  public void populatePDforPG()
  {
    final String LOG_METHOD = "populatePDforPG";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    String pickedId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
    String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
    ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
    pickerIdQueryNames.add("queryById");
    ArrayList<String> pdQuery=new ArrayList<String>();
    pdQuery.add("findprodDetailingById");
    
    String manufId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}");
    String manufName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ManufacturerName}");
    try
    {
      fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pickerIdQueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      //if mode is create, then no need to fetch the collection again
      if(!"Y".equals(isCreate))
        fetchObjects("__ORACO__ProductDetailing_cDetail", pdQuery, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
      CollectionOfPersistenceObjects prodGrpCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");

      CollectionOfPersistenceObjects main = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      CollectionOfPersistenceObjects updated = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      PersistenceObject pdPO = null;
     
      // When there is no detail record, the method returns before any refresh event, so the page
      // keeps its current values.
      if( CommonUtilBean.isEmpty( main ) )
        return;
      
      pdPO = (PersistenceObject) main.get(0);
            
      // If the product group lookup finds nothing, the detail record is still put back and
      // refreshed, just without product group changes.
      if(!CommonUtilBean.isEmpty(prodGrpCollection))
      {
        PersistenceObject pGroup = (PersistenceObject)prodGrpCollection.get(0);
        
        String productName = (String)pGroup.get("RecordName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", productName);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedPGId}", pickedId);
          
        // The manufacturer values are copied back from page flow scope here, so choosing a product
        // group does not lose an earlier manufacturer choice.
        pdPO.put("__ORACO__DetailPrdGrp_Id_c", pickedId);
        pdPO.put("__ORACO__DetailPrdGrp_c", productName);
        pdPO.put("__ORACO__Manufacturer_Id_c",manufId);
        pdPO.put("__ORACO__Manufacturer_c",manufName);
        
      } 
     
      updated.clear();
      updated.add(0, pdPO);
      super.put("__ORACO__ProductDetailing_cDetail", main);
      // The detail collection and "properties" are both refreshed so that bindings on either one
      // show the new values.
      providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
      providerChangeSupport.fireProviderRefresh("properties");
      AdfmfJavaUtilities.flushDataChangeEvent();
    }
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  public void populatePDCreateValuesforManuf()
  {
    final String LOG_METHOD = "populatePDCreateValuesforManuf() ";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
    ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
    pickerIdQueryNames.add("queryById");
    String pickedId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
    try
    {
      fetchObjects("__ORACO__Manufacturer_cSelectOneLov", pickerIdQueryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
 
      CollectionOfPersistenceObjects manufacturerCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__Manufacturer_cSelectOneLov");
      
      CollectionOfPersistenceObjects main = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      CollectionOfPersistenceObjects updated = (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
      PersistenceObject pdPO = null;
      
      if( CommonUtilBean.isEmpty( main ) )
        return;

      pdPO = (PersistenceObject) main.get(0);
      String oldVal = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
      // Product group fields are cleared only when a manufacturer was already set, the pick
      // differs from it, and the pick is not the "no_selection_made" marker. Choosing the same
      // manufacturer again, or making the first choice, keeps the product group.
      if ((!StringUtils.isEmpty(oldVal)) && (!oldVal.equals(pickedId))&&(!pickedId.equals("no_selection_made"))){
      //re-setting of the product values when there is a change in Manufacturer picked item
        pdPO.put("__ORACO__DetailPrdGrp_Id_c", null);
        pdPO.put("__ORACO__DetailPrdGrp_c", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", null);
        }
      
        // Manufacturer fields are written only when the lookup returned a row. Otherwise only the
        // clearing above, if any, takes effect.
        if(!CommonUtilBean.isEmpty(manufacturerCollection))
        {
        
          PersistenceObject manuf = (PersistenceObject)manufacturerCollection.get(0);
        
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manuf.get("__ORACO__ManufacturerName_c"));
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", pickedId);
          pdPO.put("__ORACO__Manufacturer_c",manuf.get("__ORACO__ManufacturerName_c"));
          pdPO.put("__ORACO__Manufacturer_Id_c",pickedId);
        }
        // Slot 0 is replaced in place so the detail collection still holds exactly the one edited
        // record.
        updated.set(0, pdPO);
        super.put("__ORACO__ProductDetailing_cDetail", updated);
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
        providerChangeSupport.fireProviderRefresh("properties");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
    
    catch(Exception e)
    {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  public void deleteProductDetailing(String rowKey){

      final String LOG_METHOD = "deleteProductDetailing()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      // The row is looked up in the master collection before the try block. A failure here is not
      // caught by the handler below.
      PersistenceObject pdPO = _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cMaster"), rowKey);
      try{
        if( null != pdPO && ! pdPO.isEmpty() ){
          // The row key is replaced with the object's own key, and the delete runs only when that
          // key is not null.
          rowKey = pdPO.getKey();
          if (rowKey != null) {
             super.deleteItem("__ORACO__ProductDetailing_cMaster", rowKey);
          }
        }        
        
        // Refresh runs even when nothing was deleted, so the list always redraws.
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
        providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
      }
      catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  
  @Override
  public void commitOrderEditForPromoComboGroup(){
    // Only delegates. Overriding keeps the method public on this data control.
    super.commitOrderEditForPromoComboGroup();    
  }

  
  /**
   * Function to fetch Merchandising Shopping Cart Detail Data
  */
  @Override
  public void fetchMerchandisingShoppingCartMaster(){
      String LOG_METHOD = "fetchShoppingCartDSDMaster()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      super.fetchMerchandisingShoppingCartMaster();    
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  /**
   * Commits the merchandising shopping cart when the user navigates back, unless a cart line shows a quantity error.
  */       
  public void commitMerchShoppingCartUponBack(){
      
      final String LOG_METHOD = "commitMerchShoppingCartUponBack()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      final StringBuilder scriptOutcomeMsgs = new StringBuilder();
      
      try
      {
          final String mGotoFeatureId = "__ORACO__StoreVisitTasksCollection_c";
          Boolean mAnyErrorMessage = Boolean.FALSE;
          CollectionOfPersistenceObjects merchShoppingCartMasterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
          // With no cart there is nothing to commit, so the method switches features right away
          // and skips the events and the alert.
          if( null == merchShoppingCartMasterCollection || merchShoppingCartMasterCollection.isEmpty() )
          {
              AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
              return;
          }
          PersistenceObject merchShoppingCartMasterPO = ( PersistenceObject )merchShoppingCartMasterCollection.get(0);
          CollectionOfPersistenceObjects mShoppingCartItemCollection = ((CollectionOfPersistenceObjects) (CollectionOfPersistenceObjects) merchShoppingCartMasterPO.get("__ORACO__ShoppingCartItemCollection_c") );
          
          if( !CommonUtilBean.isEmpty(mShoppingCartItemCollection) ){
              for( PersistenceObject mShoppingCartItem : mShoppingCartItemCollection ){
                  Object mShowQuantErrorMessage= mShoppingCartItem.get("showQuantErrorMessage");
                  if(null != mShowQuantErrorMessage){
                      // parseBoolean treats only "true", in any letter case, as set. Any other
                      // text, such as "Y" or "1", does not block the commit.
                      Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                      if(mShowErrorFlag){
                          mAnyErrorMessage = Boolean.TRUE;
                          break;
                      }
                  }
              }
          }
          // The cart is committed only if no line flagged a quantity error and the before-save
          // event returns false. The alert below is shown in every case, including when the commit
          // was skipped.
          if( ! mAnyErrorMessage ){
              super.put("__ORACO__ShoppingCartDSD_cDetail",merchShoppingCartMasterCollection);
              if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,scriptOutcomeMsgs))
              {
                  super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                  raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,scriptOutcomeMsgs);
                              
                  //Clearing signature related context values after commit operation
                  AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
                  AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
                  AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
                  // The cart error count is reset to 0 so the next cart starts with no errors.
                  AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}",0);
                  // The feature switch happens only after a successful commit path, so a blocked
                  // save keeps the user on the cart.
                  AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, AdfmfJavaUtilities.getFeatureId());
              }
              

          }
          ScriptingUtil.showAlert(scriptOutcomeMsgs);

      }
      catch ( Exception ex )
      {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

    
    /**
     * Deletes a line item from the merchandising shopping cart and commits the cart.
     */
    
    public void deleteMerchOrderLineItem( String pChildRowKey)
        {
            final String LOG_METHOD = "deleteMerchOrderLineItem()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            
            try
            {                
                super.deleteChild( "__ORACO__ShoppingCartDSD_cDetail", "__ORACO__ShoppingCartItemCollection_c", pChildRowKey );
                // This flag is set before the commit, so it is already "Y" even if the commit then
                // throws.
                AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
                super.commitType( "__ORACO__ShoppingCartDSD_cDetail", false );
                providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
                AdfmfJavaUtilities.flushDataChangeEvent();
                //Updating current merch product details count after line item delete
                Integer currentProdCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.merchProductCount}");
                // The count is decremented only after the delete and commit succeed. An exception
                // earlier leaves it unchanged. If merchProductCount is unset, unboxing throws and
                // the exception is logged.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchProductCount}",--currentProdCount);
                
            }
            catch ( Exception e )
            {            
                CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, e );
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }


    /**
     * Function for putting selected items to applicationScope for Merchandising Material Picker
    */
    public void selectItemsForMerchMaterialPicker()
    {
        String LOG_METHOD = "selectItemsForMerchMaterialPicker()";
        try
        {
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            ConcreteJavaMapObject object = ( ConcreteJavaMapObject )ib.getCurrentRow();
            PersistenceObject curMerchMaterialItemPO = ( PersistenceObject )object.getInstance();
            // Each picked material starts with quantity "1" before it is handed to the shared
            // multi-select list.
            curMerchMaterialItemPO.putXXX("Quantity", "1");
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cSelectManyListOfValues");
            AdfmfJavaUtilities.flushDataChangeEvent();
            // invoke EL
            MethodExpression method =
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}",
                                                       null, new Class[] {Object.class});
            ELContext elContext = AdfmfJavaUtilities.getELContext();
            // The current row object itself is passed to addToList, not a copy made here.
            method.invoke(elContext, new Object[] { curMerchMaterialItemPO });
            
        }
        catch ( Exception e )
        {
            CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, e );
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Creates a merchandising shopping cart for each account.
    */
    public void createMerchShoppingCartForAccounts()
    {
        
        final String LOG_METHOD = "createMerchShoppingCartForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            // All accounts come from this one fetch call, and each returned account gets its own
            // cart in turn.
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499, "default", 
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
            // An exception for one account ends the loop, so accounts after it get no cart.
            for(PersistenceObject mCurrentAccount:mAllAccountRecords)
            {
                String mAccountId = (String)mCurrentAccount.get("PartyId");
                String mAccountName = (String)mCurrentAccount.get("OrganizationName");
                String mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
                createMerchShoppingCartForAccount(mAccountId,mAccountName,mCurrencyCode);
            }
         }
         catch(Exception ex)
         {
            CommonLoggingUtils.logException( LOG_CLASS, LOG_METHOD, ex );
         }
        
    }

    
    /**
       * Function to populate Product Ids for the Catalog Picker from the Merch Shopping Cart
     */
    @Override
    public void ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt(){
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
       * Function to Populate __ORACO__MobileLog_c table
    */
    public void populateLogin() {
        final String LOG_METHOD = "populateLogin()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mObjectName = "__ORACO__MobileLog_c";
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition def = tlib.getTypeDefinition(mObjectName);
        boolean _uploadStat = true;
        JSONObject empty = Utility.readJsonFromString("{}");
        // Builds the log label from a fixed prefix, " in " and the download time. If downloadTime
        // is unset, Java string concatenation gives "... in null".
        String mRecordstatus = "AnalyticsReports @ 11.13.19.10.200320" + " in "+ AdfmfJavaUtilities.getELValue("#{applicationScope.downloadTime}");
        CollectionOfPersistenceObjects collection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition(mObjectName + "Canonical"));
        try {
            PersistenceObject mNewLoginInfo =
                new PersistenceObject(tlib.getTypeDefinition(mObjectName + "Canonical"),
                                      empty, Boolean.valueOf(true));
            mNewLoginInfo.setNewObject(true);
            OfflineCache offCache = new OfflineCache();
            String routeNum = offCache.getPreference("__ORACO__Route_c");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,"Route Number :"+routeNum);
            mNewLoginInfo.put("__ORACO__LogType_c", mRecordstatus);
            mNewLoginInfo.put("__ORACO__RouteNumber_c",routeNum);
            String payload = mNewLoginInfo.getUpdatePayload();
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, payload);
            // The payload is sent directly through the type library. The local collection built
            // above is never filled or committed.
            tlib._invokeCreateForLogUpload(def, payload);
        }
        catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            _uploadStat = false;
        }
        // This is true only if every step in the try block finished without throwing, including
        // the upload call.
        if(_uploadStat) 
        {
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "Login entry uploaded successfully.....");
                
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }




    @Override
    public void fetchRouteInventoryTransferObjects() {
        super.fetchRouteInventoryTransferObjects();
    }


    @Override
    public void fetchRouteInventoryTransferPicker() {
        super.fetchRouteInventoryTransferPicker();
    }


    @Override
    public String getProductName(String productId) {
        return super.getProductName(productId);
    }


    @Override
    public void searchRouteInventoryTransferPicker() {
        super.searchRouteInventoryTransferPicker();
    }


    @Override
    public void insertOrUpdateAllInventoryTransferOperation() {
        super.insertOrUpdateAllInventoryTransferOperation();
    }

    
/**
   * Returns the meaning of the given tax code from the tax code lookup, or an empty string.
   */
  public String fetchTaxCodeValues(String taxCode){
  // The lookup map is built again on every call.
  HashMap<String, String> mCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_TAX_CODE");
  String mCodeMeaning="";
  // Returns an empty string when the lookup is unavailable or the code is not in it, never null
  // from this path.
  if((null!=mCodeLookupValues)&&mCodeLookupValues.containsKey(taxCode))
    mCodeMeaning=mCodeLookupValues.get(taxCode);
      return mCodeMeaning;
  }


    @Override
    public void fetchPriceBookItemsForAccount() {
        super.fetchPriceBookItemsForAccount();
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
