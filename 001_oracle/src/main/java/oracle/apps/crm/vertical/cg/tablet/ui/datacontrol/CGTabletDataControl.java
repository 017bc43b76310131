package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import com.oracle.determinations.mobile.model.PolicyModel;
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
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.el.ELContext;
import javax.el.MethodExpression;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.model.MafElContext;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.connection.LoginHandler;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.mobile.ui.bean.CustomMethodBean;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceMetadata;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceUtil;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.datacontrol.StoreVisit;
import oracle.apps.crm.vertical.cg.tablet.ui.bean.__ORACO__RouteInventory_c.TabRouteInventory;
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
import oracle.apps.mobile.persistence.MandatoryFieldException;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.ui.bean.helpers.SalesCloudLogger;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;
import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl
    {

    private AppUtilBean appUtilBean = new AppUtilBean();


    private CollectionOfPersistenceObjects _records;


    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";


    private final Class LOG_CLASS = this.getClass();


    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");


    protected int DEFAULT_RANGE_SIZE =
        20;

 // default number of records to fetch


    public CGTabletDataControl()
        {
        LoginHandler.loginSuccess();
        }


    public CGTabletDataControl(String typeNames, String pageType)
        {
        super(typeNames, pageType);
        }


    /*
     * Returns the upper-cased value of the given profile option,
     * or an empty string when it is not set.
     * 
     * @return String
     */
    @Override
    public String getUserProfileValue(String strProfileId)
        {
        UserSettingsBean usrBean = UserSettingsBean.getInstance();
        String profileOptionValue = null;
        String profileOptions = (String)usrBean.get("ProfileOptions"); //$NON-NLS$
        System.out.println(profileOptions);
        if (strProfileId != null &&
            profileOptions != null &&
            profileOptions.contains(strProfileId))
            {
            // The value is read from just after "<id>:" up to the next ";". Example: with
            // "A:x;ORACO_USE_SALES_PRODUCT:y;" and id "ORACO_USE_SALES_PRODUCT", nIndex lands on
            // "y" and the result is "Y". The contains() check above only proves the id occurs
            // somewhere, not that it is followed by ":".
            int nIndex =
                profileOptions.indexOf(strProfileId + ":") + strProfileId.length() +
                1;
            // The value must be terminated by ";". A last entry without one makes indexOf return
            // -1, and substring then throws.
            int nIndex2 = profileOptions.indexOf(";", nIndex);
            profileOptionValue = profileOptions.substring(nIndex, nIndex2);
            // The value is upper-cased so callers can compare against "Y" or "N" whatever case is
            // stored.
            profileOptionValue = profileOptionValue.toUpperCase();
            return profileOptionValue;
            }
        // An empty string, never null, is returned when the id is null, the options are not set,
        // or the id is absent, so callers can call equals on the result directly.
        return "";
        }



    /**
     * Checks IF The ORACO_USE_SALES_PRODUCT Profile is Y or N 
     * as per The result the #{applicationScope.isOracoUserSalesProductSet} will be set.
     * 
     * @return void
     */    
    private void checkIsOracoUserSalesProductSet()
        {
        final String LOG_METHOD = "getCurrentCartIDs()"; //$NON-NLS$
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);       

        try
           {        
            // Any value other than "Y", including the empty string for an unset profile, is
            // treated as N.
            String orocoUseSalesProductProfileValue = getUserProfileValue("ORACO_USE_SALES_PRODUCT");
                if("Y".equals(orocoUseSalesProductProfileValue)){
                    CommonLoggingUtils.logFinest(LOG_CLASS,LOG_METHOD," ORACO_USE_SALES_PRODUCT Profile Value is Y ");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.isOracoUserSalesProductSet}",true);
                }else{
                    CommonLoggingUtils.logFinest(LOG_CLASS,LOG_METHOD," ORACO_USE_SALES_PRODUCT Profile Value is N ");
                    AdfmfJavaUtilities.setELValue("#{applicationScope.isOracoUserSalesProductSet}",false);
                }
               
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);  
            CommonLoggingUtils.logFinest(LOG_CLASS,LOG_METHOD," ORACO_USE_SALES_PRODUCT Profile Value is N ");  
           AdfmfJavaUtilities.setELValue("#{applicationScope.isOracoUserSalesProductSet}",false);
        }
                
      CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }


    public void fetchToday()
        {
        processHeader();
        }


    /*
     * TabFragmentBean that holds the fragments of the page layouts.
     */
    protected TabFragmentBean tabFragmentBean  = new TabFragmentBean();


    /*
       * Method to set the page layout fragments of the given object in Flow Scope.
       *
       * @return void
       */
    private void setPageLayouts(String objectName)
        {
        // Only the text before "Master" or "Detail" is kept. Example: "__ORACO__Route_cDetail"
        // becomes "__ORACO__Route_c", and the lookups below use the keys
        // "__ORACO__Route_cTabMaster" and "__ORACO__Route_cTabDetail". The caller must not pass
        // null, because contains() is called before the null check.
        if (objectName.contains("Master"))
            {
            objectName = objectName.substring(0,objectName.indexOf("Master"));
            }
        
        if (objectName.contains("Detail"))
        {
        objectName=objectName.substring(0,objectName.indexOf("Detail"));
        }    
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.objectName}", objectName);

        if (objectName != null)
            {
            // The master and detail fragments and their action fragments are looked up under the
            // same base name. A missing key sets the EL value to whatever the map returns for an
            // absent entry.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.masterLayout}",
                                          tabFragmentBean.getTabFragment().get(objectName +
                                                        "TabMaster"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.masterActionsLayout}",
                                          tabFragmentBean.getTabActionsFragment().get(objectName +
                                                              "TabMaster"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailLayout}",
                                          tabFragmentBean.getTabFragment().get(objectName +
                                                        "TabDetail"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailActionsLayout}",
                                          tabFragmentBean.getTabActionsFragment().get(objectName +
                                                              "TabDetail"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.detailRelatedFragment}",
                                          tabFragmentBean.getTabRelatedFragment().get(objectName +
                                                                  "TabDetail"));
            }
        }


    /*
      * Loads the details of the downloaded route and maps them to the UI page
      *
      */
    public void fetchRouteDetail()
        {
        AdfmfJavaUtilities.setELValue("#{applicationScope.SpringBoardCurrentFeature}",
                                      AdfmfJavaUtilities.getFeatureId());
        ArrayList<String> queryFilter = new ArrayList();
        queryFilter.add("default");
        setPageLayouts("__ORACO__Route_cDetail");
        UserSettingsBean bean = UserSettingsBean.getInstance();
        Object currentUserId = bean.get("PartyId"); //$NON-NLS$
        Object currentUserName = bean.get("PartyName"); //$NON-NLS$
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ownerId}", currentUserId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ownerName}", currentUserName);
        String routeDown =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}"); //$NON-NLS$
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeDown);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", routeDown);
        String routeDownStatus =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}"); //$NON-NLS$
        String footerCurSelectedId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}"); //$NON-NLS$

        String invokedFrom =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.InvokedFrom}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", routeDown);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentDisplayName}",
                                      AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}"));

        // The footer is switched to the appointment list only for a route that is in progress, and
        // never when the detail tab is already selected.
        if (!"Detail".equals(footerCurSelectedId) &&
            null != routeDownStatus && "INPROGRESS".equals(routeDownStatus))
            { //$NON-NLS$
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}",
                                          "AppointmentList"); //$NON-NLS$
        }
        // The route detail must be fetched before it is read below. The distribution centre id
        // comes from the first record only and stays null when no route is downloaded or no detail
        // exists.
        fetchObjectWithChildTypes("__ORACO__Route_cDetail");
        CollectionOfPersistenceObjects routeDetail =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
        String distributionCenterId = null;
        if (null != routeDetail && !routeDetail.isEmpty() &&
            null != routeDown)
            {
            PersistenceObject routeDetailPO =
                (PersistenceObject)routeDetail.get(0);
            distributionCenterId =
                    (String)routeDetailPO.get("__ORACO__DistributionCentre_Id_c");
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCenterId}",
                                      distributionCenterId);
        // The same "byDistributionCenterId" filter list is reused for both fetches below, so each
        // relies on pageFlowScope.DistributionCenterId having been set just above.
        queryFilter = new ArrayList();
        queryFilter.add("byDistributionCenterId");
        fetchObjects("ResourceMaster", queryFilter, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        fetchRouteStatus();

        fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryFilter, 0,
                     499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }


    public void acceptRoute()
        {
        String LOG_METHOD = "acceptRoute()"; //$NON-NLS$
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);        
        // GET CURRENT USERNAME        
        UserSettingsBean bean = UserSettingsBean.getInstance();
        Object currentUserId = bean.get("PartyId"); //$NON-NLS$
        Object currentUserName = bean.get("PartyName"); //$NON-NLS$

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      currentUserId);

        ArrayList<String> queryFilter = new ArrayList();
        queryFilter.add("default");
        final TypeLibrary.DATA_FETCH_SOURCE mDataFetchSource =
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy());
        // Appointments are loaded before the history record is created, so that they can be
        // reassigned to the current user afterwards.
        fetchObjects("ActivityMaster", queryFilter, 0, 499, "default",
                         mDataFetchSource);

        try
           {
           // CREATE DEFAULT ROUTE ASSIGMENT HISTORY RECORD;
            StringBuilder eventOutcome = new StringBuilder();
            // The history record is created and committed first. If its save fails or throws, the
            // method returns before any appointment is reassigned and before the route status
            // changes.
            String alertMesg = createRouteAssignHistory(currentUserId.toString(),currentUserName.toString());
            eventOutcome.append(alertMesg);
            // A true return from the before-save event vetoes the commit, yet any messages it
            // wrote are still shown below.
            boolean isError = raiseBeforeSaveEvent("__ORACO__RouteAssignHist_c","__ORACO__RouteAssignHist_cMaster",0,
                                    eventOutcome);
            if(!isError)
                {
                //Commiting the Record
                super.commitType("__ORACO__RouteAssignHist_cMaster");
                raiseAfterSaveEvent("__ORACO__RouteAssignHist_c","__ORACO__RouteAssignHist_cMaster",0,
                                                    eventOutcome);
                }

            // Messages from both events are collected in one builder and shown together in a
            // single alert.
            if (eventOutcome.length() > 0)
                {
                String alertMessages = eventOutcome.toString();
                ScriptingUtil.showAlert(alertMessages);
                   }
           }
        catch(Exception cause)
           {
           cause.printStackTrace();
           AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert",
                          new Object[] {cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage(),
                                        null,
                                        resourceBundle.getString("Header.Error1"),
                                        resourceBundle.getString("Action.OK3")
                                       });
           return;
           }

        CollectionOfPersistenceObjects currentAppointments =
            (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        PersistenceObject currentAppt = null;
        // Every loaded appointment gets the current user as owner. currentAppointments must not be
        // null at this point.
        for (int i = 0; i < currentAppointments.size(); i++)
            {
            currentAppt = (PersistenceObject)currentAppointments.get(i);            
            currentAppt.put("OwnerId", currentUserId);
        }
        try
           {
           super.put("ActivityMaster", currentAppointments);
           // Commit the reassigned appointments.
           super.commitType("ActivityMaster");
           }
        catch(Exception e)
           {
           e.printStackTrace();
           AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert",
             new Object[] {e.getCause() != null ? e.getCause().getMessage() : e.getMessage(), null, resourceBundle.getString("Header.Error1"),
                           resourceBundle.getString("Action.OK3")
                          });
           return;
           }
        // The status is set to ACCEPTED only after both commits succeed. Either failure returns
        // early and leaves the status unchanged.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                      "ACCEPTED"); //$NON-NLS$
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                      resourceBundle.getString("OText.NotStarted.RouteNotStarted")); //$NON-NLS$
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String createRouteAssignHistory(String ownerId, String ownerName)
    {
    final String LOG_METHOD = "createRouteAssignHistory()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Input parameter: ownerId: " + ownerId);
    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Input parameter: ownerName: " + ownerName);
    String alertMesg = "";
    ArrayList<String> queryFilter = new ArrayList();
    // In demo mode no filter is applied, so the fetches below run with an empty filter list.
    if(!isDemoMode()){queryFilter.add("default");};
    String routeDown =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}"); //$NON-NLS$
    String routeDownName =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                  routeDown);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                  ownerId);
    // The app is forced online so the resource fetch below can reach the server. The flag is
    // restored after the loop.
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",false);
    Utility.recalculateIsOffline();
    String resourceId = null;
    // The loop runs up to six fetches, an initial one plus five retries about one second apart,
    // and stops at the first non-empty result. After that resourceId can still be null, and the
    // history record is then saved with a null sales representative.
    for(int repeatFetchCount = 0; resourceId == null && repeatFetchCount <= 5; repeatFetchCount++)
          {
          if(repeatFetchCount > 0)
                {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"tryCount: " + repeatFetchCount);
                //Sleep for one second and then fetch ResourceMaster object;
                try
                   {
                   Thread.sleep(1000);
                   }
                 catch(Exception e)  {
                                     e.printStackTrace();
                                     }
                }
           // BOTH is used so a result can come from either the local store or the server, whatever
           // the configured fetch policy is.
           fetchObjects("ResourceMaster", queryFilter, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.BOTH);
           CollectionOfPersistenceObjects xDevices = (CollectionOfPersistenceObjects)super.get("ResourceMaster");
           if((xDevices != null) && (xDevices.size() > 0))
                 {
                 resourceId = (String)((PersistenceObject)xDevices.get(0)).get("ResourceProfileId");
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",resourceId);
                 AdfmfJavaUtilities.setELValue("#{applicationScope.LoggedInResourceId}",resourceId);
                 }
         }
      CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"resourceId: " + resourceId);
      // Set the offline flag from the write-when-network-available setting;
      boolean offlineFlag = !AppUtilBean.isWriteWhenNetworkAvailable();
      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",offlineFlag);
      CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Offline Flag :: " + offlineFlag);
       Utility.recalculateIsOffline();
       fetchObjects("__ORACO__RouteAssignHist_cMaster", queryFilter, 0, 499,"default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

       CollectionOfPersistenceObjects routeAssignHistCol =
                   (CollectionOfPersistenceObjects)super.get("__ORACO__RouteAssignHist_cMaster");
       PersistenceObject routeAssignHistPO = null;
       // The record is built only when the collection could be loaded. Otherwise nothing is added
       // and the caller's save event and commit run without a new record.
       if (null != routeAssignHistCol)
               {
               // CREATE ROUTE ASSIGMENT HISTORY RECORD
               JSONObject eventRecordJSON =
                                                Utility.readJsonFromString("{}");
              TypeLibrary tlib = TypeLibrary.getInstance();
              routeAssignHistPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteAssignHist_cMaster"),eventRecordJSON, true);
              // The record is marked new so the commit creates it instead of updating an existing
              // one.
              routeAssignHistPO.setNewObject(true);
              routeAssignHistPO.put("RecordName", appUtilBean.generateRecordName());
              routeAssignHistPO.put("__ORACO__Route_Id_c",routeDown);
              routeAssignHistPO.put("__ORACO__Route_c",routeDownName);
              routeAssignHistPO.put("__ORACO__Primary_c", true);
              routeAssignHistPO.put("__ORACO__SalesRepNumber_c",ownerId);
              routeAssignHistPO.put("__ORACO__SalesRepresentative_Id_c",resourceId);
              routeAssignHistPO.put("__ORACO__Date_c", DateTimeUtil.dateToString(new Date()));
              //Attach newly created route assignment History;
              routeAssignHistCol.add(0, routeAssignHistPO);
              super.put("__ORACO__RouteAssignHist_cMaster", routeAssignHistCol);
          }
          
    CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    // This always returns an empty string, so the caller's alert text comes only from the save
    // events.
    return alertMesg;
    }



    public void checkInRoute(String plateNum)
        {    
        UserSettingsBean bean = UserSettingsBean.getInstance();
        Object currentUserId = bean.get("PartyId"); //$NON-NLS$
        Object currentUserName = bean.get("PartyName"); //$NON-NLS$
        ArrayList<String> queryFilter = new ArrayList();
        if(!isDemoMode()){queryFilter.add("default");};
        String routeDown =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}"); //$NON-NLS$
        String routeDownName =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
        // This relies on LoggedInResourceId having been set by createRouteAssignHistory. Without
        // it the check-in saves a null sales representative.
        String resourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeDown);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",currentUserId);

           // GET Route CheckIn History Record;
        fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryFilter, 0,
                         499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects routeCheckInHistCol =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");

        PersistenceObject routeCheckInHistPO = null;
        if (null != routeCheckInHistCol)
            {
            // CREATE ROUTE CHECK-IN HISTORY RECORD
            try
               {
               JSONObject eventRecordJSON = Utility.readJsonFromString("{}");
               TypeLibrary tlib = TypeLibrary.getInstance();
               routeCheckInHistPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteCheckInHist_cDetail"),
                                                          eventRecordJSON,
                                                          true);
               routeCheckInHistPO.setNewObject(true);
               routeCheckInHistPO.put("RecordName", appUtilBean.generateRecordName());
               routeCheckInHistPO.put("__ORACO__Route_Id_c", routeDown); 
               routeCheckInHistPO.put("__ORACO__Route_c", routeDownName);
               routeCheckInHistPO.put("__ORACO__Plate_c", plateNum);
               routeCheckInHistPO.put("__ORACO__CheckInSalesRep_Id_c", resourceId);
               routeCheckInHistPO.put("__ORACO__CheckInTime_c",
                                      DateTimeUtil.getCurrentDate());
               routeCheckInHistPO.put("__ORACO__Date_c",
                                      DateTimeUtil.dateToString(new Date()));
               // Like route assignment, the new check-in record goes first, the row index 0 that
               // the save events below and the stored check-in id use.
               routeCheckInHistCol.add(0, routeCheckInHistPO);
               super.put("__ORACO__RouteCheckInHist_cDetail",
                         routeCheckInHistCol);
                // Raise the save events for the route check-in history
                StringBuilder eventOutcome = new StringBuilder();
                boolean isError = raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c",
                                                       "__ORACO__RouteCheckInHist_cDetail",0,
                                                       eventOutcome);
                if (!isError)
                    {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");
                    raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c",
                                   "__ORACO__RouteCheckInHist_cDetail",
                                    0, eventOutcome);
                    }
                if (eventOutcome.length() > 0)
                                   {
                    String alertMessages = eventOutcome.toString();
                    ScriptingUtil.showAlert("Activity", alertMessages);
                    }         
             }
            catch(Exception cause)
               {
               cause.printStackTrace();
               AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert",
                                                                         new Object[] {cause.getCause() != null ? cause.getCause().getMessage() : cause.getMessage(), null, resourceBundle.getString("Header.Error1"),
                                                                                       resourceBundle.getString("Action.OK3")
                                                                                      });
               return;
               }
            // The stored check-in id is read from the first record in the collection, the one just
            // added.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteCheckInId}",
                                  ((PersistenceObject)routeCheckInHistCol.get(0)).get("Id")); //$NON-NLS$
            // The status moves to INPROGRESS only when the save neither threw nor returned early.
            // A vetoed save with no exception still reaches this point.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                  "INPROGRESS"); //$NON-NLS$
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}",
                                  resourceBundle.getString("OText.InProgress.RouteInProgress")); //$NON-NLS$
            }
      }

     
   public void checkOutRoute() {
       UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
       Object ownerId = userSettingsBean.get("PartyId");
       Object ownerName = userSettingsBean.get("PartyName");
       ArrayList<String> queryNames = new ArrayList<String>();
       // In demo mode no named query is added, so the fetch runs with an empty query list.
       if (!isDemoMode()) {
           queryNames.add("default");
       }
       
       String routeId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
       String resourceId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", ownerId);
       
       // Loads the check-in history of the downloaded route; the pageFlowScope values set just
       // above act as query parameters, so they must be written before this fetch.
       fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499,
                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       CollectionOfPersistenceObjects curRouteCheckInHistColl = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");
       PersistenceObject curRouteCheckInHistPO = (PersistenceObject)curRouteCheckInHistColl.get(0);
       // Stamps the check-out sales rep, name and current time on the first history row, then puts
       // the collection back so the commit writes these changes.
       if (null != curRouteCheckInHistColl) {
           ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c", resourceId);
           ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_c", ownerName);
           ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c", DateTimeUtil.getCurrentDate());
           super.put("__ORACO__RouteCheckInHist_cDetail",curRouteCheckInHistColl);
           
           
           try {
               StringBuilder scriptOutcomeMsges =new StringBuilder();
               // raiseBeforeSaveEvent returning true stops the commit and the after-save event;
               // any script messages gathered are still shown below.
               if (!this.raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0, scriptOutcomeMsges)) {
                 super.commitType("__ORACO__RouteCheckInHist_cDetail");
                 raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0, scriptOutcomeMsges);
               }  
               // Messages from either scripting event are shown together in one alert, and only
               // when at least one was produced.
               if (scriptOutcomeMsges.length() > 0) {
               String messages = scriptOutcomeMsges.toString();
               ScriptingUtil.showAlert("Activity", messages);
               }
           }catch (Exception e) {
               e.printStackTrace();
               AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                           "navigator.notification.alert", new Object[] { e.getCause().getMessage(), null,
                           resourceBundle.getString("Header.Error1"),
                           resourceBundle.getString("Action.OK3") });
               
               
               // On a failed save the route keeps its status and no settlement data is loaded.
               return;     
            }
           // Runs only after a successful commit, so the status flips to FINISHED only once the
           // check-out time and sales rep are stored.
           populateRouteSettlementOptional();
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteCheckInId}", ((PersistenceObject)curRouteCheckInHistColl.get(0)).get("Id"));
           AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "FINISHED");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.Finished.RouteFinished"));
       }
   }

    
    /**
     * Maps the stored route status code to a localized label in pageFlowScope.RouteStatus.
     * DOWNLOADED, ACCEPTED and any unknown code all show "not started"; a null status leaves the
     * label unchanged.
     */
    public void fetchRouteStatus() {
        ArrayList<String> queryNames = new ArrayList<String>();
        
        String downloadedRouteStatus = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
        if (null != downloadedRouteStatus) {
        
            switch (downloadedRouteStatus) {
            case "DOWNLOADED":
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case "ACCEPTED":
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            case "INPROGRESS":
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.InProgress.RouteInProgress"));
                break;
            case "FINISHED":
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.Finished.RouteFinished"));
                break;
            case "SETTLED":
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.Settled.RouteSettled"));
                break;
             default:
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteStatus}", resourceBundle.getString("OText.NotStarted.RouteNotStarted"));
                break;
            }
        }
    }

  
  
    // Get all the children for the given type from metadata
      public String getChildTypes(String typeName) {

          TypeLibrary tlib = TypeLibrary.getInstance();
          String childTypes = null;

          AdfBCTypeDefinition tDef = (AdfBCTypeDefinition) tlib.getTypeDefinition(typeName);
          Map<String, AdfBCTypeDefinition> childTypeDefs = tDef.getChildTypes();

          if (null != childTypeDefs && !childTypeDefs.isEmpty()) {

              // Starts empty so that no comma is written before the first name.
              childTypes = "";

              for (String childTypeName : childTypeDefs.keySet()) {
                  if (childTypes.length() > 0)
                      childTypes += ",";

                  childTypes += childTypeName;
              }
          }

          return childTypes;
      }

    /**
     * Chooses how to load data for the first type bound to this control. Demo mode, list-of-values
     * types, appointments and promotions each have their own path; any other type uses the base
     * fetch. The return value is null on every path that does not call super.fetchObjects().
     */
    @Override
    public String fetchObjects() {
        String LOG_METHOD = "fetchObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String type = this.typeNameList[0];

        // Must run before any fetch on every path, since each branch below loads data.
        checkIsOracoUserSalesProductSet();

        String value = null;
        if (isDemoMode()) {

            ArrayList<String> queryNames = new ArrayList<String>();

            if ("ActivityMaster".equals(type)) {
                fetchObjects("ActivityMaster", queryNames, 0, 499,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            } else if ("__ORACO__Promotion_cMaster".equals(type)) {
                fetchObjects("__ORACO__Promotion_cMaster", queryNames, 0, 499,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                processPromotions("__ORACO__Promotion_cMaster");
            } else {
                value = super.fetchObjects();
            }

        } else if (null != type && type.endsWith("ListOfValues")) {
            fetchObjectsForListOfValues(type);
        } else if ("ActivityMaster".equalsIgnoreCase(type)) {

            String apptFilter =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
            // PENDING and COMPLETED use the standard fetch; any other filter first sets its date
            // range and then runs a search.
            if (null != apptFilter && !apptFilter.equals("PENDING") &&
                !apptFilter.equals("COMPLETED")) {
                //Any other filter: set the filter dates and search
                AppointmentsUi appointmentsUi = new AppointmentsUi();
                appointmentsUi.setDatesForFilter();
                
                this.search();
                
            }
            else {
                // The first visit defaults the appointment list to PENDING.
                if (null == apptFilter) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.filter}", "PENDING");
                }
                
            value = super.fetchObjects();
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewMode}", "LIST");
            String footerCurSelectedId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "xxxxxxxx pageFlowScope.footerCurSelectedId: " +
                                             footerCurSelectedId);
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "xxxxxxxx pageFlowScope.showBanner: " +
                                             (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showBanner}"));
            // The footer tab switches to Detail when it is unset, empty or still on the
            // appointment list.
            if (null == footerCurSelectedId || "".equals(footerCurSelectedId) ||
                "AppointmentList".equals(footerCurSelectedId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}",
                                              "Detail");
            }
            processHeader();

            // Loads the selected appointment's detail with its child types, keeping the current
            // selection when it is still present in the list.
            String childTypes = getChildTypes(type);
            fetchFirstRecordDetail("ActivityMaster", "ActivityDetail", "ActivityId", childTypes, true);
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
            // Loads the downloaded route so the appointment header can show it; RouteId is set
            // first because the query reads it.
            fetchObjects("__ORACO__Route_cDetail", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ROUTE");
        }else if ("__ORACO__Promotion_cMaster".equalsIgnoreCase(type)){
            
            // The base fetch runs first; its promotion result is then replaced by the
            // category-filtered fetch below.
            value = super.fetchObjects();
            String routeCategory = AppUtilBean.getCurrentRouteCategory();
            ArrayList<String> queryNames = new ArrayList<String>();
            // The categorySearch query is used only when the current route has a non-blank
            // category; otherwise the fetch has no named query.
            if(!StringUtils.isEmptyTrim(routeCategory)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
                queryNames.add("categorySearch");
            }
            fetchObjects("__ORACO__Promotion_cMaster", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            processPromotions("__ORACO__Promotion_cMaster") ;
            CollectionOfPersistenceObjects mCurrentPromotionsCollections = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
            
            // The promotion detail is fetched only when at least one promotion remains after
            // processing.
            if( null != mCurrentPromotionsCollections && mCurrentPromotionsCollections.size() > 0 ){
                
                String childTypes = getChildTypes(type);
                fetchFirstRecordDetail( "__ORACO__Promotion_cMaster", "__ORACO__Promotion_cDetail", "Id",
                                       childTypes, true);
            }
        }
         else {
            value = super.fetchObjects();
        }

        // Runs on every path so applicationScope.userPartyName is always refreshed.
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object userName = userSettingsBean.get("UserName");
        Object partyName = userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{applicationScope.userPartyName}", partyName);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "User Name :: " + userName);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Party Name :: " + partyName);
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Return Value from this Method :: " + value);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }


    /**
     * Runs the base fetch, then selects the first master row, ignoring any earlier itemKey, and
     * loads its detail without child types.
     */
    public void fetchObjectsMasterDetail(String masterTypeName, String detailTypeName, String keyName) {
        String LOG_METHOD = "fetchObjectsMasterDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        checkIsOracoUserSalesProductSet();
        super.fetchObjects();
        fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, null, false);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    private void fetchFirstRecordDetail(String masterTypeName, String detailTypeName, String keyName, 
                                        String childTypes, boolean checkForCurrentItemKey)    {
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects)super.get(masterTypeName);
        // The object name is the prefix before the first "Master", e.g. "ActivityMaster" gives
        // "Activity" and "__ORACO__Promotion_cMaster" gives "__ORACO__Promotion_c".
        if (null != masterTypeName && masterTypeName.indexOf("Master") != -1) {
            String objectName = masterTypeName.substring(0, masterTypeName.indexOf("Master"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.objectName}", objectName);
        }
        setDetailLayout(detailTypeName);

        if (null != existingDataCollection && existingDataCollection.size() > 0) {
            int index = 0;
            if (checkForCurrentItemKey) {
                int currentItemIndex = getCurrentIndex(existingDataCollection, keyName);
                if (currentItemIndex != -1) {
                    index = currentItemIndex;
                }
            }
            // Index is the matched row when checkForCurrentItemKey is set and the current
            // pageFlowScope.itemKey is found; otherwise it stays 0, so the first row becomes the
            // selected detail.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",((PersistenceObject)existingDataCollection.get(index)).get(keyName));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",((PersistenceObject)existingDataCollection.get(index)).get("AccountId"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName +"_totalRowCount" + "}",existingDataCollection.size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "}", existingDataCollection.size());
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", ((PersistenceObject)existingDataCollection.get(index)).get("key"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedObjId}",((PersistenceObject)existingDataCollection.get(index)).get(keyName));
            // firstRowItemKey always comes from row 0, even when index points at a later row, so
            // list navigation can tell whether the selection is at the start.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstRowItemKey}", ((PersistenceObject)existingDataCollection.get(0)).get("key"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", ((PersistenceObject)existingDataCollection.get(index)).get("Id"));
            
            // lastRowItemKey is set only when the collection holds every row; while more rows can
            // be paged in, the last loaded row is not the true end, and any earlier value is left
            // as it was.
            if (!existingDataCollection.isHasMore()) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastRowItemKey}", ((PersistenceObject)existingDataCollection.get(existingDataCollection.size() -
                                                          1)).get("key"));
            }

            if (masterTypeName.equals("ActivityMaster")) {

                AdfmfJavaUtilities.setELValue("#{applicationScope.activityStartDate}", ((PersistenceObject)existingDataCollection.get(index)).get("ActivityStartDate"));
                // The end date is read from row 0, while the start date is read from the selected
                // row.
                AdfmfJavaUtilities.setELValue("#{applicationScope.activityEndDate}", ((PersistenceObject)existingDataCollection.get(0)).get("ActivityEndDate"));
            }
            fetchObjectWithChildTypes(detailTypeName, childTypes);
            providerChangeSupport.fireProviderRefresh(detailTypeName);

        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.firstRowItemKey}", null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.lastRowItemKey}", null);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "_totalRowCount" + "}", 0);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + masterTypeName + "}", 0);
        }
    }


    /**
     * Returns "TRUE" unless some appointment has a visit status that is set and is not COMPLETED.
     * Appointments with no status do not block, and an empty list gives "TRUE".
     */
    public String checkAllApptsCheckedOut() {
        String retVal = "TRUE";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("ActivityMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects currentAppointments = (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        String visitStatus = null;
        PersistenceObject currentAppt = null;
        for (int i = 0; i < currentAppointments.size(); i++) {
            visitStatus = (String)((PersistenceObject)currentAppointments.get(i)).get("__ORACO__VisitStatusFCL_c");
            if (null != visitStatus && !"ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus)) {
                retVal = "FALSE";
                break;
            }
        }
        return retVal;
    }


    /**
     * Returns the zero-based position of the first row whose keyName value equals
     * pageFlowScope.itemKey, or -1 when no row matches or the selected key is null. The local
     * index starts at 0 and is unrelated to the return value on a miss.
     */
    private int getCurrentIndex(CollectionOfPersistenceObjects existingDataCollection, String keyName) {
        int index = 0;
        String selectedItemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        // iterating over the data collection to find the current item index so that we can fetch the data for the current
        // item.
        String key = null;
        for (PersistenceObject po : existingDataCollection) {
            key = (String)po.get(keyName);
            if (null != key && key.equals(selectedItemKey)) {
                return index;
            }
            ++index;
        }
        return -1;

    }


    /**
     * Fetches up to 499 rows of typeName with the default query and refreshes the bound UI.
     */
    public void fetchObject(String typeName) {
        String query = "default";
        int mOffSet = 0;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add(query);
        if("ActivityDetail".equalsIgnoreCase(typeName)){
            // For ActivityDetail the offset is -1, and the parent activity id comes from itemKey,
            // falling back to selectedObjId; when both are null the earlier ids are kept.
            mOffSet = -1;
            Object itemKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            Object selKey = AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedObjId}");
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObject", "pageFlowScope.itemKey: " +
                                         itemKey);
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObject", "pageFlowScope.selectedObjId: " +
                                         selKey);
            if(itemKey!=null){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentActivityId}",itemKey );
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", itemKey);
            }else if(selKey!=null){
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.currentActivityId}",selKey );
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", selKey);
            }
        }
        fetchObjects(typeName, queryNames, mOffSet, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects activityDetailCollection = (CollectionOfPersistenceObjects)super.get(typeName);
        if(!CommonUtilBean.isEmpty(activityDetailCollection)){
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObject", "activityDetailCollection.ActivityId: " +
                                         ((PersistenceObject)activityDetailCollection.get(0)).get("ActivityId"));
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObject", "activityDetailCollection.ActivityName: " +
                                         ((PersistenceObject)activityDetailCollection.get(0)).get("Subject"));
        }
        providerChangeSupport.fireProviderRefresh(typeName);
        // Pushes the refreshed data to the UI at once instead of waiting for the next data change
        // cycle.
        AdfmfJavaUtilities.flushDataChangeEvent();
    }


    /**
     * Reads the child types from the type metadata and then fetches typeName together with them.
     */
    public void fetchObjectWithChildTypes(String typeName)  {
        String childTypes = getChildTypes(typeName);
        fetchObjectWithChildTypes(typeName, childTypes);
    }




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
          Object partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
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
          // Any Throwable, checked or not, is passed to rethrow and re-raised, so callers see the
          // original failure.
          throw rethrow(thrown);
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
        Object creditLineId =AdfmfJavaUtilities.getELValue("#{pageFlowScope.creditLineId}");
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

    
    // ******** Order Delivery shipment related method start ******** //

    @Override
    public void processCurrentShipmentForDetail() {
        final String LOG_METHOD = "processCurrentShipmentForDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        //fetch current shipment 
        ArrayList<String> shipmentDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] {"searchByShipmentId"}));
        // Only the first shipment returned by the shipment id query is fetched, so the loop below
        // covers at most one shipment.
        fetchObjects("__ORACO__ShipmentDSD_cMaster", shipmentDSDQueryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        //fetch shipmentlines of current shipment 
        ArrayList<String> shipmentLineDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] {"default"}));
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", shipmentLineDSDQueryNames, 0, 499, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentShipments =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");

        String orderNumber = null;
        // If no Shipments found
        if (null == currentShipments) {
            return;
        }

        try {
            // iterate over ShipmentDSD master and
            // pick up shipment status
            for (int i = 0; i < currentShipments.size(); i++) {
                PersistenceObject currentShipment = (PersistenceObject) currentShipments.get(i);
                orderNumber =(String) currentShipment.get("__ORACO__OrderNumber_c");
                // The order number and status written to page flow scope are overwritten on each
                // pass, so the last shipment in the collection decides what the page shows.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderNumber}", orderNumber);
                // if the shipment status is cancelled update
                // the associated text and cancellation
                // reason text
                if ("ORA_ACO_SHIPMENT_CANCELED".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCancel =
                        fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCELED");
                    String shipmentStatus = mStatusLookupCancel.get("ORA_ACO_SHIPMENT_CANCELED");

                    currentShipment.putXXX("ShipmentStatus",
                                             shipmentStatus);

                    // obtain reason code for shipment cancellation
                    String mCancelReason =
                        (String) currentShipment.get("__ORACO__CancellationReason_c");
                    // obtain textual reason description for
                    // shipment cancellation
                    HashMap<String, String> mStatusLookupCode =
                        fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCEL_REASON");
                    // The cancellation reason code is mapped to its text through the cancel reason
                    // lookup; a code missing from that lookup gives null text.
                    currentShipment.putXXX("CancelReasonTxt",
                                             mStatusLookupCode.get(mCancelReason));
                    // This reads the canceled code from the cancel reason lookup, not from the
                    // status lookup used for ShipmentStatus above.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                                  mStatusLookupCode.get("ORA_ACO_SHIPMENT_CANCELED"));
                }
                // populate shipment status text from
                // lookup for order delivery status
                // ORA_ACO_SHIPMENT_READY
                else if ("ORA_ACO_SHIPMENT_READY".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCode =
                        fetchLookupsInHashMap("ORA_ACO_SHIPMENT_READY");
                    currentShipment.putXXX("ShipmentStatus",
                                             mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                                  mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                    // Hiding the Date for STDNRPD_ACO_ORDERDELIVERY Shipment
                    currentShipment.putXXX("showDate", "false");
                }
                // populate shipment status text from
                // lookup for order delivery status
                // ORA_ACO_SHIPMENT_DELIVERED
                else if ("ORA_ACO_SHIPMENT_DELIVERED".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCode =
                        fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");
                    currentShipment.putXXX("ShipmentStatus",
                                             mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                                  mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                    // Showing the Date for STDNRPD_ACO_ORDERDELIVERY Shipment
                    currentShipment.putXXX("showDate", "true");
                }
                
            }
            // Putting the collection back and committing it stores the status text set in the
            // loop, so the detail page reads the updated values.
            super.put("__ORACO__ShipmentDSD_cMaster", currentShipments);
            super.commitType("__ORACO__ShipmentDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    public String fetchActivityNoService() {
        final String LOG_METHOD = "fetchActivityNoService()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String value;
        // The activity fetch runs first and its result is returned as is; the no-service lookup
        // codes are only loaded into page flow scope for the page to use.
        value= super.fetchObjects();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoServiceProvidedLookupCodes}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_NO_SERVICE"));
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }

    
    public String fetchOrderMaster() {
            final String LOG_METHOD = "fetchOrderMaster()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // Fall back to the inventory account id when no party id is set
            Object partyId = AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");
            // When no party id is set, the inventory account id is used instead and is written
            // back so the order query can pick it up.
            if(null==partyId)
            {               
                partyId = AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",partyId);
            }
            ArrayList<String> mOrderByAccountIdQueryName =
                new ArrayList<String>(Arrays.asList(new String[] { "default" }));

            fetchObjects("__ORACO__OrderDSD_cDetail", mOrderByAccountIdQueryName, 0, 499,"default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            // Orders are processed before the master refresh, so the list is redrawn with the
            // processed values.
            processOrders();
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

            return "Master";
        
    }


    public String fetchPaymentObjects() {
            String parentAccountId =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
            String inventoryAccountId =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            
            // A parent account id is copied into application scope only when no inventory account
            // id exists yet; otherwise the inventory account id wins and AccountId follows it,
            // even if it is null.
            if(inventoryAccountId==null && parentAccountId!=null){
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",parentAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",parentAccountId);
            } else{
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",inventoryAccountId);
            }
            System.out.println("parentAccountId : "+(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}"));
            System.out.println("AccountId : "+(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.AccountId}"));
            System.out.println("inventoryAccountId : "+(String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}"));
                ArrayList<String> queryNames = new ArrayList<String>();
                // In demo mode the query list stays empty, so the fetch runs with no named query.
                if (!isDemoMode()) {
                    queryNames.add("default");
                }
                fetchObjects("__ORACO__PaymentDSD_cMaster", queryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                providerChangeSupport.fireProviderRefresh("__ORACO__PaymentDSD_cMaster");
            
        return "";
    }

    
    
    public void fetchCreditLineMaster() {
            final String LOG_METHOD = "fetchCreditLineMaster()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            // get account id from page flow or application scope.
            String parentAccountId =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
            String inventoryAccountId =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            
            // This uses the same account choice as fetchPaymentObjects, so credit lines and
            // payments are fetched for the same AccountId.
            if(inventoryAccountId==null && parentAccountId!=null){
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",parentAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",parentAccountId);
            } else{
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",inventoryAccountId);
            }
            
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String shapeTypeName = "__ORACO__CreditLineDSD_cMaster";
            fetchObjects(shapeTypeName, queryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            providerChangeSupport.fireProviderRefresh(shapeTypeName);

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          
        
    }

    
    /*
     * Fetch products from cSelectManyListOfValues  
     * 
     * METHOD NAME:   fetchShipmentLineProductLov
     * METHOD TYPE:   Public
     * PURPOSE    :   Fetches the product list of values and keeps one entry per product id
     * 
     * PARAMETERS :   NONE
     * 
     * RETURNS    :   null
     * 
     */
    public String fetchShipmentLineProductLov() {
        PersistenceObject curShipmentLineProduct = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("__ORACO__ShipmentLineDSD_cSelectManyListOfValues", queryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cSelectManyListOfValues");
        if(null != collection && !collection.isEmpty()){
            ArrayList<String> productIdList = new ArrayList<String>();
            TypeLibrary tlib = TypeLibrary.getInstance();
            CollectionOfPersistenceObjects newCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShipmentLineDSD_cSelectManyListOfValues"));
            BigDecimal listPrice = BigDecimal.ZERO;
            for (int i = 0; i< collection.size();i++){
                String prodId = (String)((PersistenceObject) collection.get(i)).get("__ORACO__Product_Id_c");
                // The list check keeps only the first row seen for each product id, so later
                // duplicates are dropped from the stored collection; a null id counts as one id
                // like any other.
                if (!productIdList.contains(prodId)){
                    ((PersistenceObject) collection.get(i)).putXXX("HideProduct","false");
                    ((PersistenceObject) collection.get(i)).putXXX("ListPrice",listPrice);
                    newCollection.add(collection.get(i));
                    productIdList.add(prodId);
                }
            }
            try{
                super.put("__ORACO__ShipmentLineDSD_cSelectManyListOfValues", newCollection);
            }catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        return null;
    }


    /*
     * Fetch products from cMaster  
     * 
     * METHOD NAME:   fetchShipmentLineProductPicker
     * METHOD TYPE:   Public
     * PURPOSE    :   Fetches the shipment line products and hides repeated product ids
     * 
     * PARAMETERS :   NONE
     * 
     * RETURNS    :   null
     * 
     */
    public String fetchShipmentLineProductPicker() {
        String fromParentActivity = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.fromParentActivity}");
        PersistenceObject curShipmentLineProduct = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        // The "MyInventory" query is used only when the flow comes from route inventory editing;
        // otherwise demo mode leaves the query list empty and the fetch runs with no named query.
        if(null!=fromParentActivity && "ROUTE_INV_EDIT".equals(fromParentActivity)){
            queryNames.add("MyInventory");
        }else if (!isDemoMode()) {
            queryNames.add("default");
        }
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryNames, 0, 499,"default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentLineProductCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");
        if(null != shipmentLineProductCollection && !shipmentLineProductCollection.isEmpty()){
            // The collection is fetched once and read back here under the same key, so curProducts
            // is the same shipment line list that was just tested for null and empty.
            curShipmentLineProduct = (PersistenceObject) shipmentLineProductCollection.get(0);
            ArrayList<String> productIdList = new ArrayList<String>();
            CollectionOfPersistenceObjects curProducts = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");
            BigDecimal listPrice = BigDecimal.ZERO;
            String listPriceStr=null;
            if(null!=curProducts){
                for (int i = 0; i < curProducts.size(); i++) {
                  String prodId =  (String)((PersistenceObject) curProducts.get(i)).get("__ORACO__Product_Id_c");
                  // Duplicates stay in the collection but are flagged with HideProduct "TRUE",
                  // while the first row of each product id gets "FALSE" and a zero ListPrice; with
                  // product ids A, B, A the flags come out FALSE, FALSE, TRUE.
                  if (productIdList.contains(prodId)) {
                      ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct","TRUE");
                  }
                  else{
                      ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct","FALSE");
                      ((PersistenceObject) curProducts.get(i)).putXXX("ListPrice",listPrice);
                      productIdList.add(prodId);
                  }
                }
                try{
                    super.put("__ORACO__ShipmentLineDSD_cMaster", curProducts);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        return null;
    }

    /*
     * Initiates the programmatic queries execution for shipment fetch, and
     * contains a chunk of logic related to processing similar objects 
     * 
     * METHOD NAME  :   fetchShipmentObjects
     * METHOD TYPE  :   Public
     * PURPOSE      :   Fetches the shipments and, outside the master view,
     *                  the shipment lines of the current shipment
     * 
     * PARAMETERS   :   String isQuerybyDate: true if called by selection of date range
     * 
     * RETURNS      :   String value
     * 
     */
    public String fetchShipmentObjects(String isQuerybyDate) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceObjectForMasterFragment}","STD_ORA_ORDER_DELIVERY");
        String value = "success";
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        super.fetchObjects("__ORACO__ShipmentDSD_cMaster", queryNames, 0, 499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipments = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
        // There is no null check on shipments, unlike the other fetch methods, so this relies on
        // the master collection being present after the fetch.
        int size= shipments.size();
        if(size>0){
            //Process the shipments
            processShipments(isQuerybyDate);              
            
            // if the page view_type is master, then bye
            String viewType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.viewType}");
            // Any view type other than exactly "Master", including null or empty, goes on to load
            // the lines of one shipment for the detail view.
            if (viewType == null || viewType.isEmpty() || !viewType.equals("Master")){
                String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
                // When no item key is set, the first fetched shipment becomes the current one, and
                // its Id is written back so the line query can pick it up.
                if(StringUtils.isEmpty(itemKey))
                    itemKey = (String) ((PersistenceObject) shipments.get(0)).get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",itemKey);
                ArrayList<String> shipmentLineDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] {"default"}));
                fetchObjects("__ORACO__ShipmentLineDSD_cMaster", shipmentLineDSDQueryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                
                CollectionOfPersistenceObjects shipmentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");    
                // The line count is published in both branches, so a missing line collection shows
                // as 0 rather than leaving an old count in the page flow scope.
                Integer shipmentLineCount = 0;
                if (shipmentLines != null) {
                    shipmentLineCount= shipmentLines.size();
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentLineCount}", shipmentLineCount);
                } else {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentLineCount}", shipmentLineCount);
                }
            }
        }
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
        // The shipment count is set even when no shipments were found, so the page sees 0 in that
        // case.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCount}",size);
        return value;
    }

    
    /*
     * fetch shipmentlines for a particular shipment id
     * 
     * METHOD NAME:   fetchShipmentLines
     * METHOD TYPE:   Public
     * PURPOSE    :   fetch shipment lines for a particular shipment
     * 
     * PARAMETERS :   NONE
     * 
     * RETURNS    :   NONE
     * 
     */
    public void fetchShipmentLines() {
        String itemKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        //fetch shipmentlines of current shipment 
        ArrayList<String> shipmentLineDSDQueryNames = new ArrayList<String>(Arrays.asList(new String[] {"default"}));
        Integer shipmentLineCount = 0;
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", shipmentLineDSDQueryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");
        if (shipmentLines != null) {
            shipmentLineCount= shipmentLines.size();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentLineCount}", shipmentLineCount);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentLineCount}", shipmentLineCount);
        }
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
    }


    /*
     * Initiates the programmatic queries execution for shipments, based on the filter criterias (Ready for processing).
     * 
     * METHOD NAME  :   filterShipments
     * METHOD TYPE  :   Public
     * 
     * PARAMETERS   :   NONE
     * 
     * RETURNS      :   NONE
     * 
     */
    public void filterShipments() {
            final String LOG_METHOD = "filterShipments()";  
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);           
            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode both query lists stay empty, so either fetch runs with no named query.
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            ArrayList<String> queryNames1 = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames1.add("pendingShipments");
            }
            String shapeTypeName = "__ORACO__ShipmentDSD_cMaster";
            String currentShipmentFilter =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedShipment}");            
            // This throws if no shipment filter is selected, because equals is called on the value
            // read from page flow scope; any value other than "Todays_Shipments" selects the
            // pending shipments query.
            if (currentShipmentFilter.equals("Todays_Shipments")) {
                fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                } else {
                fetchObjects(shapeTypeName, queryNames1, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));                  
            }

            CollectionOfPersistenceObjects currentShipments =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
            // If no Shipments found,

            if (null == currentShipments) {
                return;
            }
            try {
                // iterate over the master collection and set
                // the shipment status text
               for (int i = 0; i < currentShipments.size(); i++) {
                   PersistenceObject currentShipment = (PersistenceObject) currentShipments.get(i);
                   // Find the Shiment status from the lookup of Order
                   // Delivery for Ready for Processing
                   if ("ORA_ACO_PROCESS_STATUS_READY".equals(currentShipment.get("__ORACO__ProcessStatus_c"))) {
                       HashMap<String, String> mStatusLookupCode =
                           fetchLookupsInHashMap("ORA_ACO_PROCESS_STATUS_READY");
                       // The process status lookup is read with shipment status keys, so the text
                       // shown depends on the lookup for each process status holding those codes.
                       currentShipment.putXXX("ShipmentStatus",
                                                mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                                     mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                       currentShipment.putXXX("showDate", "false");
                       // Find the Shiment status from the lookup of
                       // Order Delivery for Processed
                   } else if ("ORA_ACO_PROCESS_STATUS_PROCESS".equals(currentShipment.get("__ORACO__ProcessStatus_c"))) {
                       HashMap<String, String> mStatusLookupCode =
                           fetchLookupsInHashMap("ORA_ACO_PROCESS_STATUS_PROCESS");
                       currentShipment.putXXX("ShipmentStatus",
                                                mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}",
                                                     mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                       // Showing the Date for STDNRPD_ACO_ORDERDELIVERY Shipment
                       currentShipment.putXXX("showDate", "true");
                   }
               }
                // Writing the collection back and committing it stores the computed ShipmentStatus
                // and showDate values for the list to read.
                super.put("__ORACO__ShipmentDSD_cMaster", currentShipments);
                        super.commitType("__ORACO__ShipmentDSD_cMaster");                     
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCount}",
                                                  currentShipments.size());
             } catch (Exception e) {             
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            // The refresh and the flush run even after an exception, so the list is redrawn with
            // whatever has been stored.
            providerChangeSupport.fireProviderRefresh(shapeTypeName);
            AdfmfJavaUtilities.flushDataChangeEvent();
    }


    public String commitShipmentNotes() {
            final String LOG_METHOD = "commitShipmentNotes()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            String action = "backToDetail";
            try {
                StringBuilder scriptOutcomeMsgs = new StringBuilder();
                // obtain the note text from el
                String noteText =
                    (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Comments_c.inputValue}");
                
                // fetch the shipment being updated
                CollectionOfPersistenceObjects shipments =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
                // This note is saved onto the first shipment of the master collection, which is
                // taken as the shipment being edited.
                int size = shipments.size();
                if (size > 0) {
                    PersistenceObject shipment = (PersistenceObject) shipments.get(0);
                    // update the shipment comments field with the
                    // value obtained from EL
                    shipment.put_internal("__ORACO__Comments_c",
                                            noteText);
                    // firing event "shipment save" 
                    if(! raiseBeforeSaveEvent("__ORACO__ShipmentDSD_c", "__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs)){
                        super.commitType("__ORACO__ShipmentDSD_cMaster");
                        raiseAfterSaveEvent("__ORACO__ShipmentDSD_c","__ORACO__ShipmentDSD_cMaster", 0, scriptOutcomeMsgs);
                    }
                    else
                    {
                        // An empty outcome keeps the user on the notes page when the save was
                        // blocked.
                        action = "";
                    }
                }
                // Messages gathered from the save scripts are shown whether or not the save went
                // through.
                ScriptingUtil.showAlert(scriptOutcomeMsgs);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }

        return action;
    }


  /**
   * Narrows the assortment lines by the page's search text. It first runs filterAssortmentLines,
   * so the collection is refetched and every row is reset to ShowProd "true" before the text match
   * is applied.
   */
  public void simpleSearchAssortmentLines()
  {
    final String LOG_METHOD = "simpleSearchAssortmentProducts()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    filterAssortmentLines();

    CollectionOfPersistenceObjects curAssortmentLines = (CollectionOfPersistenceObjects)
          super.get( "__ORACO__ProdAssortmentLine_cMaster" );

    String currentSearchText = (String)AdfmfJavaUtilities.getELValue(
      "#{pageFlowScope.searchText}");
    String productName = null;

    // Only rows whose ShowProd is "true" are changed. An empty search keeps them visible, a name
    // that does not contain the text (case-insensitive) hides them, and a matching name keeps them
    // visible.
    for ( int i=0; i< curAssortmentLines.size(); i++ )
    {
          productName = (String)(((PersistenceObject)curAssortmentLines.get(i)).get( "__ORACO__ProductName_c" ));
          String curShowProd = (String)(((PersistenceObject)curAssortmentLines.get(i)).get( "ShowProd" ));
          String showProd = "false";

          if (currentSearchText.equals("") && curShowProd.equals("true"))
          {
              showProd = "true";
              ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
          else if ((null != currentSearchText && currentSearchText.length() != 0) && curShowProd.equals("true") && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == false)
          {
               showProd = "false";
               ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
          else if (curShowProd.equals("true") && productName.toLowerCase().contains(currentSearchText.toLowerCase()) == true)
          {
               showProd = "true";
               ((PersistenceObject)curAssortmentLines.get(i)).putXXX("ShowProd", showProd);
          }
    }

    // The collection is written back and the provider refreshed, so the bound list picks up the
    // changed ShowProd flags.
    super.  put( "__ORACO__ProdAssortmentLine_cMaster" , curAssortmentLines );
    providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();

    CommonLoggingUtils.logMethodExit(LOG_CLASS, "simpleSearchAssortmentProducts()");
  }



  /**
   * Refetches assortment lines with a query chosen from the route category, the product priority
   * and the search text, then marks every fetched row visible.
   */
  public void filterAssortmentLines()
  {
    ArrayList<String> queryNames = new ArrayList<String>();
    String shapeTypeName = "__ORACO__ProdAssortmentLine_cMaster";

    String currentProductPriority = ((String)AdfmfJavaUtilities.getELValue(
           "#{pageFlowScope.productPriority}"));

    String currentSearchText = (String)AdfmfJavaUtilities.getELValue(
      "#{pageFlowScope.searchText}");

    String showProd = "true";

    String routeCategory =AppUtilBean.getCurrentRouteCategory();
    // The route category is published to pageFlowScope before "categorySearch" is added. That
    // named query is then sent together with whichever query the branches below add.
    if (!StringUtils.isEmptyTrim(routeCategory)) {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory); 
      queryNames.add("categorySearch");
    }

    // "All_Products" with no search text uses "default". With search text, "simpleSearch3" or
    // "simpleSearch4" is used, depending on the priority. Any other priority without search text
    // uses "simpleSearch". A search text with a priority that is neither value adds no query and
    // fetches nothing.
    if ((currentProductPriority.equals("All_Products")) && (null == currentSearchText || currentSearchText.equals("")))
    {
        queryNames.add("default");
        // Rows 0 to 499 are requested, so at most 500 lines come back.
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }
    else if (null != currentSearchText && !currentSearchText.equals(""))
    {
        if (currentProductPriority.equals("All_Products") && null != currentSearchText)
        {
            queryNames.add("simpleSearch3");
            fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        }
        else if (currentProductPriority.equals("Priority_Products") && null != currentSearchText)
        {
            queryNames.add("simpleSearch4");
            fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
    }
    else
    {
        queryNames.add("simpleSearch");
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    }

    // showProd is always "true" here, so displayRowCount ends equal to the collection size.
    int displayRowCount = 0;
    CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
    // Setting the showProd flag
    for (int i = 0; i < collection.size(); i++) {
          ((PersistenceObject)collection.get(i)).putXXX("ShowProd",showProd);
          if ("true".equals(showProd)) {
            displayRowCount ++;
          }
    }
    // The flags are committed before the refresh, so the refreshed view and the stored shape
    // agree. Any failure is logged, and displayRowCount is then left unset.
    try {
       super.put( shapeTypeName , collection );
       super.commitType(shapeTypeName);
       providerChangeSupport.fireProviderRefresh(shapeTypeName);
       AdfmfJavaUtilities.flushDataChangeEvent();
       
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayRowCount}", new Integer(displayRowCount)); 
    } catch(Exception e) {
       CommonLoggingUtils.logSevere(this.getClass(),
       "filterAssortmentLines()", e);
    }
  }



  /**
   * Loads orders, derives display fields, applies the stored order filter and drops the orders
   * marked not to render. Elapsed milliseconds are logged at severe level as the end marker.
   */
  public void processOrders() {

    CommonLoggingUtils.logMethodEntry(this.getClass(), "processOrders()");
    long startTime = System.currentTimeMillis();
    CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- start", startTime);
    String mOrderStatusCode = null;
    String mOrderStatus = null;
    String recordName = null;
    String derivedOrderNum = null;

    try {
      ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
      fetchObjects("__ORACO__OrderDSD_cMaster",
                   mOrderByAccountIdQueryName, 0,
                   499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects currentOrders =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

      // With no orders, the method returns before the filter default is stored and before the
      // collection is put back.
      if ((null == currentOrders) || (currentOrders.isEmpty()))
        return;

      String mOrderFilterValue = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrderFilterValue}");
      // When no filter has been chosen yet, "Orders_Pending_Delivery" is stored application-wide,
      // so later pages see the same default.
      if(null == mOrderFilterValue) {
        AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}", "Orders_Pending_Delivery");
        mOrderFilterValue = "Orders_Pending_Delivery";
      }

      // Iterate over the list of orders in the data collection, fetch
      // the status, and render orders as per the filter
      for (int i = 0; i < currentOrders.size(); i++) {
        mOrderStatusCode = null;
        mOrderStatus = null;
        recordName = null;
        derivedOrderNum = null;
        String mTransientData = null;
        boolean merchOrder = false;
        String orderCategory = null;

        PersistenceObject currentOrder  = (PersistenceObject)currentOrders.get(i);

        recordName = (String)currentOrder.get("RecordName");
        derivedOrderNum = (String)getDerivedOrderNumber(recordName);
          currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);
          
          orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
          if((null != orderCategory) && (!orderCategory.isEmpty())) {
            if("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
              merchOrder = true;
            }
            // The category lookup map is fetched again for each order that has a category. A code
            // missing from the lookup gives a null OrderType.
            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
            currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
          }

        mTransientData = (String)currentOrder.getTransientData();
        // Without transient data, all order records are fetched and processed again. The
        // collection is then re-read, because the earlier reference may no longer hold the updated
        // objects. The same index i is assumed to address the same order afterwards.
        if(null == mTransientData) {
          fetchAndProcessAllOrderRecords();
          currentOrders =  (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
          mTransientData = (String)((PersistenceObject)currentOrders.get(i)).getTransientData();
        }

        // Status code and status text come from the transient JSON, not from stored attributes.
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        mOrderStatus = (String)mTransientJson.get("OrderStatus");

        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);

        // Render only given user filter ..
        if("Orders_Pending_Delivery".equals(mOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Recent orders would be to render all action complete orders
        else if("Recent_Orders".equals(mOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // End filter on orders

        // Removing orders which are with redundant revision numbers
        if(!merchOrder) {
          removeOrderRevisionRedundancy(currentOrders, i);  
        }
      }

      // Iterate over the data collection again to remove the order nodes
      // which needs to not be rendered.
      Iterator mCurrentOrderIterator = currentOrders.iterator();
      while(mCurrentOrderIterator.hasNext()) {
        PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
        String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
        if("false".equals(mRenderOrder)) {
          mCurrentOrderIterator.remove();
        }
      }

      // Exceptions skip this put. Objects already changed in place keep their new attributes.
      super.put("__ORACO__OrderDSD_cMaster", currentOrders);

    } catch (Exception e) {
         CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);
    }
    CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- end", (System.currentTimeMillis() - startTime));
    CommonLoggingUtils.logMethodExit(this.getClass(), "processOrders()");

  }


  /**
   * Same as processOrders, but the filter comes from the caller and is not stored. There is no
   * fallback fetch of transient data, and an empty collection is still put back and refreshed.
   */
  public void filterOrders(String pOrderFilterValue) {

    CommonLoggingUtils.logMethodEntry(this.getClass(), "filterOrders()");
    String mOrderStatusCode = null;
    String mOrderStatus = null;

    try {
      ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
      fetchObjects("__ORACO__OrderDSD_cMaster",
                   mOrderByAccountIdQueryName, 0,
                   499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects currentOrders =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

      if (null == currentOrders)
        return;

      // Iterate over the list of orders in the data collection, fetch
      // the status, and render orders as per the filter
      for (int i = 0; i < currentOrders.size(); i++) {
        String recordName = null;
        String derivedOrderNum = null;
        boolean merchOrder = false;
        String orderCategory = null;

        PersistenceObject currentOrder  = (PersistenceObject)currentOrders.get(i);

        recordName = (String)currentOrder.get("RecordName");
        derivedOrderNum = (String)getDerivedOrderNumber(recordName);
        currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);

        orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
        if((null != orderCategory) && (!orderCategory.isEmpty()))
        {
          if("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
            merchOrder = true;
          }
          HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
          currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
        }

        String mTransientData = (String)currentOrder.getTransientData();
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        mOrderStatus = (String)mTransientJson.get("OrderStatus");

        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
        ((PersistenceObject)currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);

        // Render only given user filter ..
        if("Orders_Pending_Delivery".equals(pOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Recent orders would be to render all action complete orders
        else if("Recent_Orders".equals(pOrderFilterValue)) {
          if(CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "true");
          } else {
            ((PersistenceObject)currentOrders.get(i)).putXXX("renderOrder", "false");
          }
        }
        // Removing orders which are with redundant revision numbers
        if(!merchOrder) {
          removeOrderRevisionRedundancy(currentOrders, i);  
        }
      }

      // Iterate over the data collection again to remove the order nodes
      // which needs to not be rendered.
      Iterator mCurrentOrderIterator = currentOrders.iterator();
      while(mCurrentOrderIterator.hasNext()) {
        PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
        String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
        if("false".equals(mRenderOrder)) {
          mCurrentOrderIterator.remove();
        }
      }

      super.put("__ORACO__OrderDSD_cMaster", currentOrders);

    } catch (Exception e) {
         CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);
    }

    // The refresh runs even after an exception, so the view redraws whatever state the collection
    // reached.
    providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
    CommonLoggingUtils.logMethodExit(this.getClass(), "filterOrders()");

  }


  /**
   * Method - processPromotions
   * Description - This method will set the transient values from AccountPromotion
   * to Promotion for given Promotion ID
   */
  private void processPromotions(String typeName) {

    final String LOG_METHOD = "processPromotions()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {

      // Stores Promotion Id as a key and corresponding attribute valuest from
      // AccountPromotion for given account
      HashMap<String, HashMap<String, String>> mPromotionIdListForGivenAccount = new HashMap<String, HashMap<String, String>>();
      mPromotionIdListForGivenAccount.clear();

      // Get the currentShoppingCart count for the Cart badge upgrade
      Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
      // The cart badge count is computed only when it is not already in application scope.
      if(null == cartCount) {
        super.updateShoppingCartBadgeCount();
      }

      String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);

      // Prepare the list of Promotions for the given Account, coming from AccountPromotion
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      // Make a query to collect all Promotion Ids for given account
      fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAccountPromotionCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");

      if (null != mAccountPromotionCollection && !mAccountPromotionCollection.isEmpty()) {
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx Promotion Count :: "+mAccountPromotionCollection.size());
        // Stores value of given attributes for given Promotion. This HashMap can directly
        // be set as a transient value
        Iterator<PersistenceObject> mAccountPromotionPOIterator = mAccountPromotionCollection.iterator();

        while (mAccountPromotionPOIterator.hasNext()) {

          HashMap<String, String> mNeededValueFromAccountPromotion = new HashMap<String, String>();
          mNeededValueFromAccountPromotion.clear();

          PersistenceObject mAccountPromotionPO = mAccountPromotionPOIterator.next();
          // When two AccountPromotion rows share a promotion id, the later row's totals overwrite
          // the earlier ones in the map.
          String mPromotionId = (String)mAccountPromotionPO.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__AccountPromotion_c");
          String __ORACO__TotalNumberDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
          // Missing or empty totals default to "0", so the transient attributes are never null for
          // matched promotions.
          if (null == __ORACO__TotalNumberDiscGivn_cTrans || "".equals(__ORACO__TotalNumberDiscGivn_cTrans)) {
            __ORACO__TotalNumberDiscGivn_cTrans = "0";
          }
          String __ORACO__TotalAmountDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
          if (null == __ORACO__TotalAmountDiscGivn_cTrans || "".equals(__ORACO__TotalAmountDiscGivn_cTrans)) {
            __ORACO__TotalAmountDiscGivn_cTrans = "0";
          }
          String __ORACO__TotalQtyDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
          if (null == __ORACO__TotalQtyDiscGivn_cTrans || "".equals(__ORACO__TotalQtyDiscGivn_cTrans)) {
            __ORACO__TotalQtyDiscGivn_cTrans = "0";
          }
          
          mNeededValueFromAccountPromotion.put("__ORACO__TotalNumberDiscGivn_c",
                                               __ORACO__TotalNumberDiscGivn_cTrans);
          mNeededValueFromAccountPromotion.put("__ORACO__TotalAmountDiscGivn_c",
                                               __ORACO__TotalAmountDiscGivn_cTrans);
          mNeededValueFromAccountPromotion.put("__ORACO__TotalQtyDiscGivn_c",
                                               __ORACO__TotalQtyDiscGivn_cTrans);

          mPromotionIdListForGivenAccount.put(mPromotionId, mNeededValueFromAccountPromotion);

        }
      }

      CollectionOfPersistenceObjects newPromoCollection = new CollectionOfPersistenceObjects();

      // With no account promotions, this block is skipped and an empty collection replaces the
      // Promotion master, so no promotions show.
      if ((null != mPromotionIdListForGivenAccount) && (mPromotionIdListForGivenAccount.size() > 0))  {
        // Prepare the list of Promotion from Promotion transient attribute collection
        CollectionOfPersistenceObjects mCurrentPromotionsCollections =
          (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");

        // Check to make sure what coming from ADF is not null or empty
        if (null == mCurrentPromotionsCollections || mCurrentPromotionsCollections.isEmpty())
          return;

        for (PersistenceObject mCurrentPromotionPO : mCurrentPromotionsCollections) {
          String mPromotionId = (String)mCurrentPromotionPO.get("Id");
          if (mPromotionIdListForGivenAccount.containsKey(mPromotionId)) {
            HashMap<String, String> mNeededValueFromAccountPromotion = mPromotionIdListForGivenAccount.get(mPromotionId);
            //format start date and end date for display
            String promoStartDt = (String)mCurrentPromotionPO.get("__ORACO__StartDate_c");
            String promoEndDt = (String)mCurrentPromotionPO.get("__ORACO__EndDate_c");
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String df = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(df);
            // Dates must be in yyyy-MM-dd form. A parse failure is caught below, and it skips the
            // final put, so the matches gathered so far are discarded.
            Date startDate = sdf.parse(promoStartDt);
            Date endDate = sdf.parse(promoEndDt);

            String toDf = null;
            if (userSettingsBean != null  &&
                userSettingsBean.get("DateFormat") != null)
              toDf = userSettingsBean.get("DateFormat").toString();
            // The user's DateFormat setting is used when present. Otherwise the range is shown as
            // MM/dd/yyyy, with start and end joined by " - ".
            if (toDf == null ||
                toDf.equals(""))
              toDf = "MM/dd/yyyy";

            SimpleDateFormat toSdf = new SimpleDateFormat(toDf);
            String formattedDtStr = toSdf.format(startDate)+" - "+toSdf.format(endDate);
            mCurrentPromotionPO.putXXX("FormattedDate", formattedDtStr);

            mCurrentPromotionPO.putXXX("__ORACO__TotalNumberDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalNumberDiscGivn_c"));

            mCurrentPromotionPO.putXXX("__ORACO__TotalAmountDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalAmountDiscGivn_c"));

            mCurrentPromotionPO.putXXX("__ORACO__TotalQtyDiscGivn_cTrans",
                                       mNeededValueFromAccountPromotion.get("__ORACO__TotalQtyDiscGivn_c"));

           // ShowPromo is stored as a Boolean, not the "true" string used for the other flags in
           // this class.
           mCurrentPromotionPO.putXXX("ShowPromo", Boolean.TRUE);

            newPromoCollection.add(mCurrentPromotionPO);
            
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx ShowPromo: TRUE");
            CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxxxx newPromoCollection.size(): "+newPromoCollection.size());
          }
        }
      }

      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "xxxxxx Final newPromoCollection.size(): "+newPromoCollection.size());

      super.put("__ORACO__Promotion_cMaster", newPromoCollection);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }


    private void processHeader() {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "processHeader()");

        try
        {
            Calendar curCal = Calendar.getInstance();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrentDate}", curCal.get(Calendar.DAY_OF_MONTH));

            DateFormatSymbols dfs = new DateFormatSymbols();
            int curMonth = curCal.get(Calendar.MONTH);
            int curYear = curCal.get(Calendar.YEAR);
            // DateFormatSymbols months are indexed from 0, matching Calendar.MONTH; for example,
            // March gives index 2.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",
                                          dfs.getMonths()[curMonth] + " " +
                                          curYear);

            CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityMaster");
            
            if(CommonUtilBean.isEmpty(currentAppointments))
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            
            // A null collection skips this branch and clears the message, even though the isEmpty
            // check above may already have set it.
            if (currentAppointments != null &&
                currentAppointments.size() == 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}",
                                              resourceBundle.getString("Header.NoAppointmentstoDisplay"));
            }else{
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoApptMessage}", null);
            }

            PersistenceObject prevAppt = null;
            PersistenceObject currentAppt = null;
            PersistenceObject selectedAppt = null;

            String selectedActivityId =
               (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedObjId}");
            String activityId=null;

            boolean nextApptSet = false;
            String isSearch = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isSearch}");
            Date currentDate = new Date();

         for (int i = 0; i < currentAppointments.size(); i++)
         {

            activityId = (String)((PersistenceObject)currentAppointments.get(i)).get("ActivityId");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
          
          ArrayList<String> queryNames = new ArrayList<String>();
          queryNames.add("queryByActivityId");
          
          // This fetch needs mCurrentActivityId set first, because queryByActivityId reads it from
          // page flow scope. One detail record is loaded per appointment, so the cost grows with
          // the list size.
          fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                       TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          CollectionOfPersistenceObjects mCurrentActivityCollection =
              (CollectionOfPersistenceObjects)super.get("ActivityDetail");

                if (!CommonUtilBean.isEmpty(mCurrentActivityCollection)) {
                            PersistenceObject mCurrentActivityPO = (PersistenceObject)mCurrentActivityCollection.get(0);
                            CollectionOfPersistenceObjects mStoreVisitCOP = 
                                (CollectionOfPersistenceObjects)(CollectionOfPersistenceObjects)mCurrentActivityPO.get("__ORACO__StoreVisitTasksCollection_c");
                            
                            try{
                            // RenderPickList becomes Y as soon as one task carries the delivery
                            // code, and the loop stops there. An empty task collection sets N. A
                            // non-empty collection with no matching code leaves the flag
                            // untouched.
                            if (!CommonUtilBean.isEmpty(mStoreVisitCOP))
                            {
                                Iterator iterator = mStoreVisitCOP.iterator();
                                while (iterator.hasNext()) 
                                {
                                    PersistenceObject mStoreVisitTask = (PersistenceObject)iterator.next();
                                    //Provide Hard Coded Store Task Code.
                                   if ("STD_ORA_ORDER_DELIVERY".equals(mStoreVisitTask.get("__ORACO__Code_c"))) 
                                {
                                    ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "Y");
                                    break;
                                    }
                                }   
                                }
                            else{
                                  ((PersistenceObject)currentAppointments.get(i)).putXXX("RenderPickList", "N");
                              }
                            }
                            catch(Exception e)
                            {
                                CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()",e);
                                
                            }
                        
            }

             // Index 0 always opens a header group. For every later index, prevAppt is the entry
             // just before it, so the day comparisons below always look at adjacent rows in list
             // order.
             if (i == 0) {
                 ((PersistenceObject)currentAppointments.get(i)).putXXX("Header", true);
             } else {
                 prevAppt = (PersistenceObject)currentAppointments.get(i - 1);
             }
             
               Date prevActStartDate = null;
            Date prevActEndDate = null;
            if(prevAppt!=null){
                
              prevActStartDate =stringToDatetime((String)prevAppt.get("ActivityStartDate"));
              prevActEndDate =stringToDatetime((String)prevAppt.get("ActivityEndDate"));
            }
            currentAppt = (PersistenceObject)currentAppointments.get(i);
            Date currActStartDate =stringToDatetime((String)currentAppt.get("ActivityStartDate"));
            DateFormatSymbols dfs1 = new DateFormatSymbols();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(currActStartDate);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            
            // The transient data is parsed as a JSON string; a modLocation key, when present,
            // overrides LocationPin for this row.
            if(null != currentAppt.getTransientData())
            {
                JSONObject transientData = new JSONObject((String)currentAppt.getTransientData());
                if(transientData.has("modLocation"))
                currentAppt.putXXX("LocationPin", transientData.get("modLocation"));
            }
             ((PersistenceObject)currentAppointments.get(i)).putXXX("PageHeader",
                                                                   dfs1.getMonths()[month] +
                                                                   " " +
                                                                   year);
            


           ((PersistenceObject)currentAppointments.get(i)).putXXX("DayOfMonth",calendar.get(Calendar.DAY_OF_MONTH));

             // The match ignores case, so an id held in page flow scope in other letter case still
             // selects the row.
             if (selectedActivityId != null &&
                 selectedActivityId.equalsIgnoreCase((String)currentAppt.get("ActivityId"))) {
                 selectedAppt = currentAppt;
             }
             
             // When nothing matched selectedObjId, the first appointment starting after now is
             // picked, but only outside search mode. A pick made by id earlier in the list is
             // never replaced, since each check runs only while selectedAppt is still null.
             if (selectedAppt == null &&
                 !"TRUE".equals(isSearch) &&
                 currActStartDate.after(currentDate)) {

                 selectedAppt = currentAppt;
             }
             // The first appointment in the list gets a relative label only when it falls on
             // yesterday, today or tomorrow; otherwise HeaderString is left as it was.
             if (prevAppt == null && currActStartDate!=null) { // 1st time

              if (areDatesEqual(currActStartDate, currentDate)) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Today.AppointmentsToday"));
              } else if (areDatesEqual(currActStartDate,getDateFromCurrentDate(-1))) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Yesterday.AppointmentsYesterday"));
              } else if (areDatesEqual(currActStartDate,getDateFromCurrentDate(1))) {
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
              }
            }
             // A new day group starts only when the previous and current start dates differ in day
             // of month; two entries on the 5th of different months count as the same group here,
             // and a null start date on either side adds no header.
             if ((prevActStartDate != null && currActStartDate!=null)&&
                 (prevActStartDate.getDate()!=
                  currActStartDate.getDate())) {
                 
                  ((PersistenceObject)currentAppointments.get(i)).putXXX("Header",true);
                 
                  // The day is matched with Date.getDate, getMonth and getYear against now, so the
                  // header reads today or tomorrow only when day of month, month and year all
                  // agree; any other new day clears HeaderString to null.
                  if (currActStartDate.getDate() ==currentDate.getDate() && 
                     currActStartDate.getMonth()==currentDate.getMonth() && 
                     currActStartDate.getYear()==currentDate.getYear()){

                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Today.AppointmentsToday"));
                     
                 } else if (currActStartDate.getDate() == 
                            getDateFromCurrentDate(1).getDate() && 
                            currActStartDate.getMonth() == 
                            getDateFromCurrentDate(1).getMonth() && 
                            currActStartDate.getYear() == 
                            getDateFromCurrentDate(1).getYear()) {

                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",resourceBundle.getString("Header.Tomorrow.AppointmentsTomorrow"));
                     
                 }else{
                     ((PersistenceObject)currentAppointments.get(i)).putXXX("HeaderString",null);
                 }
             }
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","Header: "+((PersistenceObject)currentAppointments.get(i)).get("Header"));
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","HeaderString: "+((PersistenceObject)currentAppointments.get(i)).get("HeaderString"));
             CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","Subject: "+((PersistenceObject)currentAppointments.get(i)).get("Subject"));
         }
         

            //Getting Pending and Completed Counts.
            /* 1. Pending - Appointment Start date is within given date range and Visit Status is Null or not 'ORA_ACO_VISIT_STATUS_COMPLETED'
              2. Completed - Appointment Start date is within given date range and Visit Status is 'ORA_ACO_VISIT_STATUS_COMPLETED' */      
            String apptFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.filter}");
            // Counts are built only for the PENDING and COMPLETED filters, matched without regard
            // to case. Any other filter leaves the earlier pendingCnt and completedCnt values in
            // page flow scope.
            if("PENDING".equalsIgnoreCase(apptFilter) || "COMPLETED".equalsIgnoreCase(apptFilter))
            {
              int pendingCnt =0;
              int completedCnt =0;
              OfflineCache offCache = new OfflineCache();
              String routeId = offCache.getPreference("__ORACO__Route_Id_c");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.add("default");
              // The route id must be in page flow scope before this fetch. At most 499 rows are
              // read, so activities past that limit are not counted.
              fetchObjects("ActivityCount", queryNames, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));            
              CollectionOfPersistenceObjects curApptCountList =
                  (CollectionOfPersistenceObjects)super.get("ActivityCount");

                  Date apptStartDate =stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.startDate}"));
                  Date apptEndDate =stringToDatetime((String)AdfmfJavaUtilities.getELValue("#{applicationScope.endDate}"));
            
              for(int j= 0 ; j< curApptCountList.size();j++)
              {
                Date startDate =stringToDatetime((String)((PersistenceObject)curApptCountList.get(j)).get("ActivityStartDate"));
                CommonLoggingUtils.logInfo(LOG_CLASS,"processHeader()","Start Date :: "+startDate+" :: Appt start Date :: "+apptStartDate+" :: Appt End Date :: "+apptEndDate);
                String visitStatus =(String)((PersistenceObject)curApptCountList.get(j)).get("__ORACO__VisitStatusFCL_c");
                if(null != visitStatus && "ORA_ACO_VISIT_STATUS_COMPLETED".equals(visitStatus))
                {
                 
                  // Both bounds are exclusive. A start exactly on startDate or endDate is not
                  // counted, and a null date on any side skips the row.
                  if(null != startDate && null != apptStartDate && null != apptEndDate &&
                    startDate.after(apptStartDate) && startDate.before(apptEndDate))
                    completedCnt++;

                }
                else
                {
                  if(null != startDate && null != apptStartDate && null != apptEndDate &&
                    startDate.after(apptStartDate) && startDate.before(apptEndDate))
                    pendingCnt++;

                }
               }
               
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.pendingCnt}", pendingCnt); 
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.completedCnt}", completedCnt);
            }             
            
            
            // With no id match and no future appointment, the first row in the list becomes the
            // selection.
            if (selectedAppt == null) 
            {
                CommonLoggingUtils.logSevere(LOG_CLASS,"processHeader()","In here. No appt was selected by default");
                selectedAppt =
                        (PersistenceObject)currentAppointments.get(0);
            }

            if (selectedAppt != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedObjId}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selActivityId}",
                                              selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.activityId}", selectedAppt.get("ActivityId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", selectedAppt.get("AccountId"));
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", selectedAppt.get("AccountId"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.primaryContactName}", selectedAppt.get("PrimaryContactName"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedActivityRowKey}", selectedAppt.getKey());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PageHeader}",selectedAppt.get("PageHeader"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.DayOfMonth}",selectedAppt.get("DayOfMonth"));
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", selectedAppt.get("key"));
               
            }

            // The list is put back and refreshed so the flags written on each row (Header,
            // HeaderString, RenderPickList, PageHeader, DayOfMonth) reach the UI.
            super.put("ActivityMaster", currentAppointments);
            fireProviderRefresh("ActivityMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(this.getClass(), "processHeader()", e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "processHeader()");
    }


    public void showActivityDetail() {
        fetchDetailRecord();
        fireProviderRefresh("ActivityDetail");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }


    private void fetchDetailRecord() {
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String shapeTypeName = "ActivityDetail";
            fetchObjects(shapeTypeName, queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects detailAppointments =
                (CollectionOfPersistenceObjects)super.get(shapeTypeName);
             PersistenceObject currentAppointment = null;
            if(null != detailAppointments && !detailAppointments.isEmpty()){
               currentAppointment =
              (PersistenceObject)detailAppointments.get(0);
    
                String mVisitStatusCode = (String)currentAppointment.get("__ORACO__VisitStatusFCL_c");
                HashMap<String,String> mStatusCodeLookupValues =fetchLookupsInHashMap("ORA_ACO_VISIT_STATUS");
                if(null != mStatusCodeLookupValues && mStatusCodeLookupValues.containsKey(mVisitStatusCode)){
                    String mStatusMeaning = mStatusCodeLookupValues.get(mVisitStatusCode);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__VisitStatusFCL_cMeaning}", mStatusMeaning);
                }
                
            }
            super.put(shapeTypeName, detailAppointments);
        } catch (Exception e) {
            e.printStackTrace();  
        }
    }


    public void fireProviderRefresh(String providerKey) {
        providerChangeSupport.fireProviderRefresh(providerKey);
    }


    public void searchAppointments() {
     // The first type name must be set before search so that the search targets the appointment
     // list. processHeader then runs on the results.
     super.typeNameList[0]="ActivityMaster";
     search();
     String childTypes = getChildTypes("ActivityMaster");
     fetchFirstRecordDetail("ActivityMaster", "ActivityDetail", "ActivityId", childTypes, true);
     processHeader();
    }


    public boolean areDatesEqual(Date date1, Date date2) {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "areDatesEqual");
        try {

            // If both the dates are null then return true
            if (date1 == null && date2 == null) {
                return true;
            }
            // If any of the dates in null then return false
            if (date1 == null || date2 == null) {
                return false;
            }
            // Compare the calendar days of both dates
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            String dateFormat1 = df.format(date1);
            String dateFormat2 = df.format(date2);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 1 :: "+dateFormat1);
            CommonLoggingUtils.logInfo(LOG_CLASS, "areDatesEqual", "Date Format 2 :: "+dateFormat2);
            return dateFormat1.equals(dateFormat2);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "areDatesEqual", e);
            return false;
        }

    }

    
       public Date stringToDatetime(String date)
       {
           CommonLoggingUtils.logMethodEntry(LOG_CLASS, "stringToDatetime");
           Date mReturnDate =null;
           
           try {

               // The literal text "null" is treated like a missing value.
               if(date == null || "".equals(date) || "null".equals(date))
                   return null;
               mReturnDate = CommonConstants.ISO_8601_SDF.parse(date);
               CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: "+mReturnDate);
               return mReturnDate;
              } catch (Exception e) {
                 try{
                 
                    // When plain ISO 8601 parsing fails, the form with milliseconds is tried next.
                    mReturnDate = CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(date);
                    CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date with Mili Sec :: "+mReturnDate);
                    return mReturnDate;
                     
                 }
                 catch (Exception e1)
                 {
                     CommonLoggingUtils.logException(LOG_CLASS, "stringToDatetime", e1);
                     CommonLoggingUtils.logInfo(LOG_CLASS, "stringToDatetime", "Return Date :: New Date Value");
                     // A string that fits neither format turns into the current time, not null.
                     // Callers then see it as "now", and it can land in the Today group.
                     return new Date();
                 }
                 
              }
          }


    /**
     * Negative values go back in time; for example, -1 gives this moment yesterday, so the time of
     * day is kept.
     */
    public Date getDateFromCurrentDate(int addNoOfDays) {
        Calendar c = Calendar.getInstance();
        Date dt = new Date();
        c.setTime(dt);
        c.add(Calendar.DATE, addNoOfDays);
        dt = c.getTime();
        return dt;
    }


    /*
     * Creates a survey response for the given parent and commits it.
     */
    public void commitSurveyResponse(String pParentName) {
        String LOG_METHOD = "commitSurveyResponse()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mSurveyName = null;

        // Only these two parent names set a survey name. Any other parent passes null to
        // createSurveyResponse.
        if ("__ORACO__Promotion_cMaster".equals(pParentName))
            mSurveyName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
        else if ("OrganizationDetail".equals(pParentName))
            mSurveyName =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");

        try {
            SurveyService surveyService = new SurveyService();
            PersistenceObject surveyResponsePo =
                surveyService.createSurveyResponse(pParentName,mSurveyName);
            if (surveyResponsePo != null) {
                CollectionOfPersistenceObjects surveyCollection =
                    (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                // An empty collection is rebuilt the same way as a missing one before the response
                // is added.
                if (surveyCollection == null || surveyCollection.isEmpty()) {
                    createEmptyCollection("SurveyResultsMaster");
                    surveyCollection =
                            (CollectionOfPersistenceObjects)super.get("SurveyResultsMaster");
                }
                // The new response is inserted at index 0 so it comes first. The last run date is
                // updated only after the commit call returns without throwing.
                surveyCollection.add(0, surveyResponsePo);
                super.put("SurveyResultsMaster", surveyCollection);
                super.commitType("SurveyResultsMaster");
                updateLastRunDate(pParentName, mSurveyName);

            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public String fetchVisitHistoryObjects() {
        String value = null;
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        // In demo mode the timeline is fetched only when the first type name is
        // ActivityTimelineMaster; otherwise the header pass runs on whatever data is already
        // loaded.
        if (isDemoMode()) {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("demo");
            String type = super.typeNameList[0];
            if (type.equals("ActivityTimelineMaster"))
                fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        } else {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            fetchObjects("ActivityTimelineMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        }
        processVisitHistoryHeader();
        providerChangeSupport.fireProviderRefresh("ActivityTimelineMaster");
        // This always returns null.
        return value;
    }

    
    private void processVisitHistoryHeader()
    {
        String LOG_METHOD = "processVisitHistoryHeader()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try{
        CollectionOfPersistenceObjects currentAppointments =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
        PersistenceObject currentAppt=null;
        PersistenceObject nextAppt=null;
        if(null == currentAppointments)
            return;
        for (int i=0; i< currentAppointments.size();i++){
           
            // The first entry always shows its date. A later entry shows its date only when
            // compareVisitHistoryDates reports a change from the entry just before it.
            if(i==0)
                {
                 currentAppt =  (PersistenceObject)currentAppointments.get(i);
                 String activityStartDate =(String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                 ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",activityStartDate);
                }
                else
                {
                   Date prevActStartDate =stringToDatetime((String)((PersistenceObject)currentAppointments.get(i-1)).get("ActivityStartDate"));
                    String activityStartDate =(String)((PersistenceObject)currentAppointments.get(i)).get("ActivityStartDate");
                   Date curActStartDate =stringToDatetime(activityStartDate);
                      if(compareVisitHistoryDates(prevActStartDate,curActStartDate)) {
                        ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",null);
                      } else {
                            ((PersistenceObject)currentAppointments.get(i)).putXXX("LeftPanelHeaderDate",activityStartDate);  
                          }
                    }             
            }
        }
        
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }

	/**
	 * Two dates count as the same month only when both month and calendar year match, in the
	 * default time zone. For example, January 2023 and January 2024 are different. A null date
	 * throws NullPointerException.
	 */
	public boolean compareVisitHistoryDates(Date prevAppointmentDate, Date currentAppointmentDate) {
        boolean sameMonth = false;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(prevAppointmentDate);
        cal2.setTime(currentAppointmentDate);
        sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
            cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        return sameMonth;
    }

    
    
    /**
     * The local timeline search must run first, because the header is processed from the
     * activities it loads.
     */
    public void searchVisitHistoryActivities() {
        super.search("ActivityTimelineMaster", "local");
        processVisitHistoryHeader();
    }

    /** Add selected inventory to the shopping cart
      *
      * @param RowKey Selected inventory row key
      * @param inventoryQty Inventory Quantity
      * @param accountId Account Id
      * @param isDetail Is detail page
      */
    public void addAccountInventoryToCart(String RowKey, String inventoryQty, String accountId, Boolean isDetail) {
        final String LOG_METHOD = "addAccountInventoryToCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // The master inventory collection is used when present; otherwise the edit collection
            // is used, which covers adding from the edit or detail page.
            CollectionOfPersistenceObjects currentInventories =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
            if (null == currentInventories) {
                currentInventories =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cEdit");
            }
            PersistenceObject currentInventory = null;
            PersistenceObject selectedInventory = null;
            String inventoryDisc = "0";
            // From a list page, an empty or null quantity defaults to 1. On a detail page it is
            // left as is, so validation can reject it.
            if (!isDetail && (null == inventoryQty || inventoryQty.isEmpty())) {
                inventoryQty = "1";
            }
            InventoryValidation invValidation = new InventoryValidation();
            boolean isError = invValidation.onAddtoCart(inventoryQty);
            // When validation fails, the banner is hidden and nothing is added.
            if (isError) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
                return;
            }
            // parseInt runs only after validation passes. Any parse error is caught below and only
            // logged.
            Integer mInventoryQty = Integer.parseInt(inventoryQty);
            if (null != currentInventories && currentInventories.size() > 0) {
                // On a detail page with a single loaded inventory, that row is used without
                // comparing keys. Otherwise the row must match RowKey, and when none matches
                // nothing is added and no banner is shown.
                if (currentInventories.size() == 1 && isDetail) {
                    selectedInventory = (PersistenceObject)currentInventories.get(0);
                } else {
                    for (int i = 0; i < currentInventories.size(); i++) {
                        currentInventory = (PersistenceObject)currentInventories.get(i);
                        if (currentInventory.getKey().equals(RowKey)) {
                            selectedInventory = currentInventory;
                            break;
                        }
                    }
                }

                if (null != selectedInventory) {
                    // The success message and the auto-dismiss call happen only after the cart add
                    // returns without throwing.
                    addInventoryToShoppingCart(accountId, selectedInventory, mInventoryQty);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                                  CommonUtilBean.getMessage("OLabel.AddedtoCart2"));
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] { });
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
    * Sets the current row by key and navigates to the order detail page. For OrderDeliver Object
    * @param rowKey row key of the row to make current
    * @return navigation outcome, empty on error
    */
    public String orderDeliverOrderDetail(String rowKey) {
        final String LOG_METHOD = "orderDeliverOrderDetail()";
        try {
            // The key is stored in pageFlowScope before setCurrentRowWithKey runs, because the
            // binding reads its key from there.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class,
                                                       new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            // The outcome is the order detail page. On any failure, "" is returned, which leaves
            // the current page in place.
            return "orderDeliverOrderDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }

    /**
    * This method sets the current row in the MAF binding by row key.
    * @param rowKey String - row key of the row to make current
    * @return navigation outcome, empty on error
    */
    public String setCurrentOrderItem(String rowKey) {
        final String LOG_METHOD = "setCurrentOrderItem()";
        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext)AdfmfJavaUtilities.getELContext();
            MethodExpression me =
                AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class,
                                                       new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            // This returns the same outcome as orderDeliverOrderDetail, so both methods go to the
            // order detail page after the current row is set.
            return "orderDeliverOrderDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }


    /**
    *This method adds the promotion product to the shopping cart based on the Promo Product Quantity.
      *@param parentRowKey String - Promotion parent row key
      *@param childRowKey String - Promotion Product Row Key; empty to add every product of the promotion
      *@param promoProdQty Integer - Quantity to be added to the Shopping Cart
      *@param contextual String - Flag; when "y" the required quantity is read from the bound input value
      *@param accountId String - Account Id
    */
    public void addPromotionProductToCart(String parentRowKey, String childRowKey, Integer promoProdQty, String contextual, String accountId) {
        CollectionOfPersistenceObjects currentPromotions;
        PersistenceObject curPromotionPO = null;
        PersistenceObject curPromoProductPO = null;
        HashMap < String, String > mShoppingCartPromoHashMap = new HashMap < String, String > ();
        String mPreviousNumOfTimesApplied = null;
		String promoDiscountType=null;
		StringBuilder scriptOutcomeMsgs = new StringBuilder();
        try {
            currentPromotions =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");

            // A null or non-positive promoProdQty adds nothing and just hides the banner.
            if (null != promoProdQty && promoProdQty > 0) {
                String showBanner = "false";
                Integer pHowManyTimesToApply = promoProdQty;
                String  mPromoDiscountType = null;
                Boolean mIsComboApplied = Boolean.FALSE;
                // This line calls size() before the null check just below, so a null detail
                // collection throws here and is rethrown.
                System.out.println("Current promotions size: " + currentPromotions.size());
                if (currentPromotions != null) {
                    for (int i = 0; i < currentPromotions.size(); i++) {
                        curPromotionPO = (PersistenceObject) currentPromotions.get(i);
                        if (curPromotionPO.getKey().equals(parentRowKey)) {
                            mPreviousNumOfTimesApplied= super.fetchNumOfTimesAppliedPromotion(accountId,   (String) curPromotionPO.get("Id"));
                             promoDiscountType =
                                    (String) curPromotionPO.get("__ORACO__DiscountType_c");
                             mPromoDiscountType = promoDiscountType;
                            String promoVolDiscountType = (String) curPromotionPO.get("__ORACO__VolumeDiscountType_c");
                            System.out.println("promoVolDiscountType:"+promoVolDiscountType);
                            ArrayList < PersistenceObject> promoProdList =
                                    (ArrayList < PersistenceObject > ) curPromotionPO.get("__ORACO__PromotionProductCollection_c");
                            if (null != promoProdList) {
                                    // For an FC promotion, every product must pass
                                    // isAllPromoProductsValid before any is added. If one fails, a
                                    // warning alert is shown and nothing is added, so the
                                    // promotion is all or nothing.
                                    if ("ORA_ACO_FC".equals(promoDiscountType)) {
                                        boolean isValid = super.isAllPromoProductsValid(accountId, promoProdList);
                                        if (!isValid) {
                                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),  "navigator.notification.alert",
                                                    new Object[] {
                                                            CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"),
                                                            null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3")});
                                            return;
                                        }
                                    }

                                for (int j = 0; j < promoProdList.size(); j++) {
                                    curPromoProductPO = (PersistenceObject) promoProdList.get(j);
                                    // An empty childRowKey means every product of the promotion is
                                    // added. Each product's required quantity is first copied from
                                    // its row in the bound list model, so what was typed in the
                                    // list is used even before it is committed to the object.
                                    if ("".equals(childRowKey)) {
                                          // Take the required quantity entered in the list row of this product
                                          AmxCollectionModel collectionModel = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_c.collectionModel}");
                                          // The model keys are matched against the product's own
                                          // key. If a product has no row in the model, its stored
                                          // required quantity is used unchanged.
                                          for (int keyIndex = 0; keyIndex < collectionModel.getKeys().length; keyIndex++) {
                                              String key = (String)collectionModel.getKeys()[keyIndex];
                                              if (!key.equals(curPromoProductPO.getKey())) {
                                                  continue;
                                              }
                                              Object value = AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_c.collectionModel.providerMap.get("  + key + ").__ORACO__RequiredQty_c}");
                                              curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                              System.out.println("XXX1: COllection model value : " + value);
                                              System.out.println("XXX1: key : " + key);
                                              System.out.println("XXX1: po key : " + curPromoProductPO.getKey());
                                              break;
                                          }
                                          
                                          String requiredQuantity = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                          System.out.println("XXX1:requiredQuantity : " + requiredQuantity);

                                        String promoProdDiscStr =
                                            (String) curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        System.out.println("promoProdDiscStr:"+promoProdDiscStr);
                                        // A missing or empty discount or quantity is treated as
                                        // "0". A non-numeric value still throws
                                        // NumberFormatException and ends the whole method through
                                        // the rethrow below.
                                        if (null == promoProdDiscStr || "".equals(promoProdDiscStr))
                                            promoProdDiscStr = "0";
                                        BigDecimal discount = new BigDecimal(promoProdDiscStr);
                                        // The tactic discount is scaled by 100 and truncated to an
                                        // int, so "0.155" becomes 15. The value is only printed
                                        // here and is not passed to the cart call.
                                        int promoProdDisc =
                                            discount.multiply(new BigDecimal("100")).intValue();
                                        System.out.println("promoProdDisc:"+promoProdDisc);
                                        String requiredQtyStr =
                                            (String) curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr || "".equals(requiredQtyStr))
                                            requiredQtyStr = "0";
                                        Integer requiredQty = new Integer(requiredQtyStr);
                                        
                                        // Step volume discount: quantity above the step maximum and the step range
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc = new Integer(0);
                                        if (null != promoDiscountType  &&
                                            "ORA_ACO_VD".equals(promoDiscountType) && 
                                            null != promoVolDiscountType  && 
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                                        {
                                            String stepMaxQtyStr = (String) curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr))
                                               stepMaxQtyStr = "0";
                                            Integer stepMaxQty    = new Integer(stepMaxQtyStr);
                                            // For a step volume discount, the extra quantity is
                                            // the required quantity minus the step maximum. For
                                            // example, required 12 with a step maximum of 10 gives
                                            // 2. A step maximum of 0 or none leaves the extra at
                                            // 0, and the result can be negative when the required
                                            // quantity is below the step maximum.
                                            if (stepMaxQty > 0 ) 
                                               pExtraQuantForStepDisc = requiredQty - stepMaxQty;
                                             stepRangeStr = (String) curPromoProductPO.get("StepRangeStr_Trans");
                                             // An empty step range string is passed on as null
                                             // rather than "".
                                             if (null != stepRangeStr && "".equals(stepRangeStr) ) 
                                                 stepRangeStr  = null;
                                          }

                                        
                                        
                                        // Only products with a positive required quantity go to
                                        // the cart. A product with zero or no quantity is skipped
                                        // silently and does not set mIsComboApplied.
                                        if (requiredQty > 0) {
                                            System.out.println("Just before calling applyPromotionProductsToShoppingCart");
                                            mShoppingCartPromoHashMap.clear();
                                            if (!"ORA_ACO_FC".equals(promoDiscountType) &&
                                                !"ORA_ACO_DC".equals(promoDiscountType))
                                                pHowManyTimesToApply = 1;
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,promoDiscountType,promoVolDiscountType,curPromoProductPO, pExtraQuantForStepDisc.toString(), stepRangeStr, pHowManyTimesToApply.toString(), scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null != mShoppingCartPromoHashMap.get("CreatedSuccessfully"))
                                                showBanner = "true";
                                        }
                                    } else if (curPromoProductPO.getKey().equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String) curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        System.out.println("Child row key : " + childRowKey + "\n" + "Promor prod key : " + curPromoProductPO.getKey() + "\n");
                                        System.out.println("promoProdDiscStr");
                                        if (null == promoProdDiscStr || "".equals(promoProdDiscStr))
                                            promoProdDiscStr = "0";
                                        BigDecimal discount = new BigDecimal(promoProdDiscStr);
                                        int promoProdDisc =
                                            discount.multiply(new BigDecimal("100")).intValue();
                                        System.out.println("promoProdDisc:"+promoProdDisc);
                                        String requiredQtyStr =
                                            (String) curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        System.out.println("requiredQtyStr"+requiredQtyStr);
                                        // The "y" flag reads the quantity from the bound input
                                        // value; otherwise it is read from
                                        // pageFlowScope.promoProdQty. Either value is written into
                                        // the product object before it is parsed.
                                        if ("y".equalsIgnoreCase(contextual))
                                        {
                                            Object value = AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RequiredQty_c.inputValue}");
                                            curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                            requiredQtyStr = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                            System.out.println("XXX: requiredQtyStr" + requiredQtyStr);
                                        }
                                        else
                                        {
                                            Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoProdQty}");
                                            curPromoProductPO.putXXX("__ORACO__RequiredQty_c", value);
                                            requiredQtyStr = (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                            System.out.println("XXX: requiredQtyStr" + requiredQtyStr);    
                                       }
                                        if (null == requiredQtyStr || "".equals(requiredQtyStr))
                                            requiredQtyStr = "0";
                                        Integer requiredQty = new Integer(requiredQtyStr);
                                        
                                        // Step volume discount: quantity above the step maximum and the step range
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc = new Integer(0);
                                        if (null != promoDiscountType  &&
                                            "ORA_ACO_VD".equals(promoDiscountType) && 
                                            null != promoVolDiscountType  && 
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType))
                                        {
                                            String stepMaxQtyStr = (String) curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr || "".equals(stepMaxQtyStr))
                                               stepMaxQtyStr = "0";
                                            Integer stepMaxQty    = new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0 ) 
                                              pExtraQuantForStepDisc = requiredQty - stepMaxQty;
                                             stepRangeStr = (String) curPromoProductPO.get("StepRangeStr_Trans");
                                             if (null != stepRangeStr && "".equals(stepRangeStr) ) 
                                                 stepRangeStr  = null;
                                          }
                                        
                                        if (requiredQty > 0) {
                                            System.out.println("accountId:" +accountId + "\n" +"promoDiscountType:" +promoDiscountType + "\n" +
                                         "promoVolDiscountType:" +promoVolDiscountType + "\n" +"curPromoProductPO:" +curPromoProductPO + ":" +
                                        "pExtraQuantForStepDisc.toString() : " +pExtraQuantForStepDisc.toString() + "\n" + "stepRangeStr : " +stepRangeStr +
                                    "pHowManyTimesToApply.toString():" +pHowManyTimesToApply.toString() );
                                mShoppingCartPromoHashMap.clear();
                                            if (!"ORA_ACO_FC".equals(promoDiscountType) &&
                                                !"ORA_ACO_DC".equals(promoDiscountType))
                                                pHowManyTimesToApply = 1;

                                          mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,promoDiscountType,promoVolDiscountType,curPromoProductPO, pExtraQuantForStepDisc.toString(), stepRangeStr,  pHowManyTimesToApply.toString() ,scriptOutcomeMsgs));
                                                        
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null != mShoppingCartPromoHashMap.get("CreatedSuccessfully"))
                                                showBanner = "true";
                                        }
                                        break;
                                    }
                                }
                            }
                        }


                    }
                    // The detail collection is put back so that the required quantities written
                    // into the product objects stay in the data control.
                    super.put("__ORACO__Promotion_cDetail", currentPromotions);
                    // The combo group summary is refreshed only for an FC promotion where at least
                    // one product was sent to the cart. mShoppingCartPromoHashMap holds only the
                    // result of the last product applied, because it is cleared before each call.
                    if ("ORA_ACO_FC".equals(mPromoDiscountType) && mIsComboApplied &&
                        null != mShoppingCartPromoHashMap && mShoppingCartPromoHashMap.size() > 0) {
                        String mShoppingCartId = mShoppingCartPromoHashMap.get("ShoppingCartId");
                        String mPromotionId = mShoppingCartPromoHashMap.get("PromotionId");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", mShoppingCartId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", mPromotionId);
                        ArrayList < String > queryShopPromoNames = new ArrayList < String > ();
                        queryShopPromoNames.add("queryByShopPromoId");
                        fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryShopPromoNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
                        // If the shopping cart promotion row can't be fetched, the method returns
                        // here. The alert, the banner value and the auto-dismiss call below are
                        // then skipped for this add.
                        if ( null == mShoppingCartPromoDSDCollection   ||  mShoppingCartPromoDSDCollection.isEmpty()){
                            return;
                        }
                        PersistenceObject mShoppingCartPromoDSDPO =
                          (PersistenceObject) mShoppingCartPromoDSDCollection.get(0);
                        String mTrasientData =  (String)mShoppingCartPromoDSDPO.getTransientData();
                            if(null != mTrasientData ) {
                               // The cart promotion's transient JSON is rebuilt with the same five
                               // totals copied over, plus the updated applied count. Any other
                               // keys in the old JSON are dropped when it is written back.
                               JSONObject mComboGroupJSONObj = Utility.readJsonFromString(mTrasientData);
                          String mTotalComboPrice =(String)mComboGroupJSONObj.get("TotalComboPrice");
                          String mTotalComboDiscount = (String)mComboGroupJSONObj.get("TotalComboDiscount");
                          String mTotalNumberOfProducts = (String)mComboGroupJSONObj.get("TotalNumberOfProducts");
                          String mListOfShoppingCartItemId = (String)mComboGroupJSONObj.get("ListOfShoppingCartItemId");
                          String mTotalQuantity = (String)mComboGroupJSONObj.get("TotalQuantity");
                              
                                String mAppliedFixedComboCount= mPreviousNumOfTimesApplied;
                          JSONObject mNewComboGroupJSONObj = new JSONObject();
                          mNewComboGroupJSONObj.put("TotalComboPrice", mTotalComboPrice);
                          mNewComboGroupJSONObj.put("TotalComboDiscount", mTotalComboDiscount);
                          mNewComboGroupJSONObj.put("TotalNumberOfProducts", mTotalNumberOfProducts);
                          mNewComboGroupJSONObj.put("ListOfShoppingCartItemId", mListOfShoppingCartItemId);
                          mNewComboGroupJSONObj.put("TotalQuantity", mTotalQuantity);
                          if(null != mAppliedFixedComboCount){
                              Integer mAppliedDynamicComboCountInt =  Integer.parseInt(mAppliedFixedComboCount);
                              // The combo count stored on the cart promotion is the count read
                              // before this call plus the times applied now. For example, a
                              // previous count of "2" with promoProdQty 3 gives "5". When no
                              // earlier count is found, NumOfTimesApplied is left out of the JSON.
                              mAppliedDynamicComboCountInt = mAppliedDynamicComboCountInt + pHowManyTimesToApply;
                          mNewComboGroupJSONObj.put("NumOfTimesApplied",mAppliedDynamicComboCountInt.toString());
                                
                          }
                          updateShoppingCartPromoTransientData(mShoppingCartId,mPromotionId,mNewComboGroupJSONObj.toString());
                        }
                    }
                    
                    // Messages collected from the promotion scripts during every cart call are
                    // shown together in one alert after all products are processed.
                    ScriptingUtil.showAlert(scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] {});
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "false");
            }
        } catch (Throwable thrown) {
            // Every Throwable, checked ones included, is rethrown through rethrow rather than
            // being logged and swallowed.
            throw rethrow(thrown);
        }
    }

    
    
    
    /**
       * Returns the latest value of a field from the pending transactions of an object
       * @param objKey primary key of the object
       * @param objType object type
       * @param fieldName field to read from the modified data
       * @return Previous field value, or null if none is found
       */
      public String getPreviousFieldvalue(String objKey, String objType, String fieldName) {
        String retVal = null;
        Connection connection= null;
        try {
          connection = DBConnectionFactory.getConnection();
        } catch (Exception e) {
        }
        // This synchronizes on the shared connection so the query does not run at the same time as
        // other users of the same connection. If getConnection failed, connection is null and this
        // line throws NullPointerException.
        synchronized (connection)
        {
        PreparedStatement stmt = null;
        ResultSet results = null;
        try {            
          // Rows are read newest first, so the first pending transaction whose JSON holds
          // fieldName gives the latest value.
          stmt = connection.prepareStatement("SELECT modified_data FROM pending_transaction_q WHERE pri_key = ? AND obj_type = ? order by timestamp desc");
            stmt.setString(1, objKey);
            stmt.setString(2, objType);
          results = stmt.executeQuery();
          while (results.next()) {
              String modifiedData = results.getString(1);
              JSONObject mTransientJson = Utility.readJsonFromString(modifiedData);
            // A row whose modified data lacks fieldName, or where the value is not a string, is
            // skipped, and the next older row is tried.
            try {
              retVal = mTransientJson.getString(fieldName);
            }catch(Exception e)
            {
            }
            if(null != retVal)
              break;
          }
        }
        catch (Exception e) {
        }
        finally {
          try {
            if (null != results)
              results.close();
            if (null != stmt)
              stmt.close();
          } catch (Exception e) {
          }
        }
      }
        return retVal;
      }

  private static final String DEFAULT = "default";

  private static final String NAVIGATED_OBJECT = "#{pageFlowScope.navigatedObject}";

  private static final String MULTI_INVOICE = "MULTI_INVOICE";

  private static final String INVOICE_ID = "#{pageFlowScope.invoiceId}";

  private static final String CREDIT_LINE_ID = "#{pageFlowScope.creditLineId}";

  private static final String CREDIT_NOTE_ID = "#{pageFlowScope.creditNoteId}";


  /**
  * This function is being used to decrement the credit line decrement the amount used
  * and increment the available the credit based on the amount
  * @param creditLineId
  * @param creditNoteId
  * @param amount
  * @param updateNotesInUse
  */  
  private void decrementWithCreditLineCreditNote(String creditLineId, String creditNoteId, BigDecimal amount, Boolean updateNotesInUse)
  {
    String LOG_METHOD = "paymentLineWithCreditLineCreditNote()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
    try
    {
      // The searchByCreditLineId query reads its id from this page flow value, so it must be set
      // before the fetch.
      AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
      ArrayList<String> queryNames1 = new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");
      // The credit note query reads its id from page flow scope, so this value is set just before
      // that fetch.
      AdfmfJavaUtilities.setELValue(CREDIT_NOTE_ID, creditNoteId);
      ArrayList<String> queryNames2 = new ArrayList<String>(Arrays.asList("searchByCreditNoteId"));
      this.fetchObjects("__ORACO__CreditNoteDSD_cMaster", queryNames2, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditNoteCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditNoteDSD_cMaster");
      // Only a null collection returns early. An empty result makes get(0) throw, and the catch
      // below logs it without committing anything.
      if(null == creditLineCollection || null == creditNoteCollection)
      {
        return;
      }
      PersistenceObject creditLine = (PersistenceObject) creditLineCollection.get(0);
      PersistenceObject creditNote = (PersistenceObject) creditNoteCollection.get(0);
      
      String creditNoteBalance = null;
      BigDecimal creditNoteBal = null;
      BigDecimal finalBalance = null;
      BigDecimal availableCrdAmt = null;
      BigDecimal finalAvailableCredit = null;
      BigDecimal amtUsd = null;      
      BigDecimal finalAmountUsed = null;
      BigDecimal amtDue = null;
      BigDecimal finalAmountDue=null;
      String notesInUse = null;
      int finalNotesInUse = 0;
      String availableCreditAmount = null;
      String amountUsed = null;
      String amountDue = null;
      
      // Balances are stored as strings and parsed here. A non-numeric value throws before any put,
      // so nothing is written. Example: balance 100 and amount 30 give a balance of 70, available
      // credit +30, amount used -30 and amount due -30. A negative amount reverses every one of
      // these changes.
      creditNoteBalance = (String) creditNote.get("__ORACO__Balance_c");
      creditNoteBal = new BigDecimal(creditNoteBalance);
      finalBalance =  creditNoteBal.subtract(amount);
      
      //decrease notes in use
      if(finalBalance.compareTo(BigDecimal.ZERO) == 0 && updateNotesInUse.equals(true)){
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse = finalNotesInUse -1;
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      //increase notes in use
      if(creditNoteBal.compareTo(BigDecimal.ZERO) == 0 && finalBalance.compareTo(BigDecimal.ZERO) > 0 && amount.compareTo(BigDecimal.ZERO) < 0)
      {
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        finalNotesInUse = finalNotesInUse +1;
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      availableCreditAmount = (String) creditLine.get("__ORACO__AvailableCredit_c");
      availableCrdAmt = new BigDecimal(availableCreditAmount);
      finalAvailableCredit = availableCrdAmt.add(amount);      
      
      amountUsed = (String) creditLine.get("__ORACO__AmountUsed_c");
      amtUsd = new BigDecimal(amountUsed);
      finalAmountUsed = amtUsd.subtract(amount);
      
      
      amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
      amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.subtract(amount);
      
      // All values are put before either commit. The credit note is committed before the credit
      // line. If the first commit throws, the second is skipped.
      creditNote.put("__ORACO__Balance_c", finalBalance);
      creditLine.put("__ORACO__AvailableCredit_c", finalAvailableCredit);
      creditLine.put("__ORACO__AmountUsed_c", finalAmountUsed);
      creditLine.put("__ORACO__AmountDue_c",finalAmountDue);
      super.commitType("__ORACO__CreditNoteDSD_cMaster");
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) 
    {
      CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
  }

  /**
  * This function is being used to increment the amount due of the credit line
  * and decrement the available the credit based on the amount
  * @param creditLineId
  * @param amount
  * @param updateNotesInUse
  */  
  private void incrementWithCreditLine(String creditLineId, BigDecimal amount, Boolean updateNotesInUse )
  {
    String LOG_METHOD = "paymentLineWithCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
    try
    {
      AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
      ArrayList<String> queryNames1 = new ArrayList<String>(Arrays.asList("searchByCreditLineId"));
      this.fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499,
                      DEFAULT, 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cMaster");
      if(null == creditLineCollection)
      {
        return;
      }
      PersistenceObject creditLine = (PersistenceObject) creditLineCollection.get(0);
      String availableCreditAmount = null;
      String notesInUse = null;
      String amountDue = null;
      int finalNotesInUse=0;
      BigDecimal finalBalance = null;
      BigDecimal finalAmountDue = null;
      
      // The sign is taken from the decimal string. A zero amount does not start with "-", so it
      // counts as an increment.
      String amountStr = amount.toString();
      availableCreditAmount = (String) creditLine.get("__ORACO__AvailableCredit_c");
      BigDecimal availableCrdAmt = new BigDecimal(availableCreditAmount);
      // Example: available credit 500 and amount 120 give 380 available and amount due +120. A
      // negative amount gives back credit and lowers the amount due.
      finalBalance = availableCrdAmt.subtract(amount);
      
      if(updateNotesInUse.equals(true))
      {
        notesInUse = (String)creditLine.get("__ORACO__NotesInUse_c");
        finalNotesInUse = Integer.parseInt(notesInUse);
        
        // Only the notes-in-use count branches on the sign. Both totals below apply the amount as
        // it is, sign included.
        if(amountStr.startsWith("-")) // incrementing -ve number is decreasing the value
        {
          finalNotesInUse = finalNotesInUse -1;
        }
        else
        {
          finalNotesInUse = finalNotesInUse +1;
        }
        creditLine.put("__ORACO__NotesInUse_c", finalNotesInUse);
      }
      
      amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
      BigDecimal amtDue = new BigDecimal(amountDue);
      finalAmountDue = amtDue.add(amount);
      
      creditLine.put("__ORACO__AvailableCredit_c", finalBalance);
      creditLine.put("__ORACO__AmountDue_c",finalAmountDue);
      super.commitType("__ORACO__CreditLineDSD_cMaster");
    } catch (Exception e) 
    {
      CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
  }

  /**
   * This method will validate if the given invoice(from the paymentline who have payfor field has 'For an Invoice' and Type is 'ORA_ACO_PAYMENT_TYPE_CRLINE')
   * and creditline belongs to the same legal entity or not. If a null value is passed in place of invoiceId
   * or creditLineId, it will be taken from the transient data of the payment line; if a legal entity is not passed, a search based on these ids is done to get it, and then the validation continues.
   * If the invoiceId or creditLineId is still not available, the validation is skipped.
   *
   * @param invoiceId  - Invoice Id
   * @param leIdForInvoice - Legal Entity for the Invoice, if already has it.
   * @param creditLineId - Credit Line Id
   * @param leIdForCreditLine - Legal entity for the Credit Line, if already has it.
   * @param plpo - peristance object of the payment line
   * @return boolean - true, if the payment type is credit line and creditLineId belongs to the same legal entity that of the invoice.
   * this will also return true, if the payment line is not for an invoice paid by credit line, if the validation is skipped, or if an error occurs before the comparison.
   */
  private boolean validateCreditLineForInvoice(Object invoiceId, Object leIdForInvoice, Object creditLineId, Object leIdForCreditLine, PersistenceObject plpo) {
    String LOG_METHOD = "validateCreditLineForInvoice()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);
        
    // The default is true, so any skipped path or caught exception lets the payment line pass.
    boolean retRes = true;
    try
      {
        
        Object payType=plpo.get("__ORACO__Type_c");
        
        Object payFor=plpo.get("__ORACO__PayFor_c");
        // if pay for is for an invoice and type is credit line, only than do the validation.
        if("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType))
        {
          // if invoice id is not available, get it from the transient data.
          if(null == invoiceId)
            {
              invoiceId = getAttributeFromTransientData(plpo, "Trans_InvoiceId");
            }
          
          // if credit line id is not available, get it from the transient data.
          if(null == creditLineId)
            {
              creditLineId = getAttributeFromTransientData(plpo, "Trans_PayTypeCreditLineId");
            }
          
          // if credit line id or invoice id is null, ignore the validation
          if(null != invoiceId && null != creditLineId)
            {
              //if le id is not available for invoice
              if(null == leIdForInvoice)
                {
                  // The invoice detail query reads its id from this page flow value.
                  AdfmfJavaUtilities.setELValue(INVOICE_ID, invoiceId);
                  ArrayList<String> queryNames1 = new ArrayList<String>();
                  queryNames1.add(DEFAULT);
                  String shapeTypeName1 = "__ORACO__InvoiceDSD_cDetail";
                  fetchObjects(shapeTypeName1, queryNames1, 0, 499,
                            DEFAULT, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                  CollectionOfPersistenceObjects invoices = (CollectionOfPersistenceObjects)super.get(shapeTypeName1);
                  if(null != invoices && !invoices.isEmpty())
                  {
                    PersistenceObject invoice = (PersistenceObject) invoices.get(0);
                    leIdForInvoice = invoice.get("__ORACO__LegalEntity_Id_c");
                    
                  }
                }
              //if le id is not available for credit line
              if(null == leIdForCreditLine)
                {
                  // The credit line detail query reads its id from this page flow value.
                  AdfmfJavaUtilities.setELValue(CREDIT_LINE_ID, creditLineId);
                  ArrayList<String> queryNames2 = new ArrayList<String>();
                  queryNames2.add("creditLineId");
                  String shapeTypeName2 = "__ORACO__CreditLineDSD_cDetail";
                  fetchObjects(shapeTypeName2, queryNames2, 0, 499,
                            DEFAULT, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                  CollectionOfPersistenceObjects creditLines = (CollectionOfPersistenceObjects)super.get(shapeTypeName2);
                  if(null != creditLines && !creditLines.isEmpty())
                  {
                    PersistenceObject creditLine = (PersistenceObject) creditLines.get(0);
                    leIdForCreditLine = creditLine.get("__ORACO__LegalEntity_Id_c");
                  }
                }
              
              //validated le Ids
              retRes = StringUtils.isEqual((String)leIdForInvoice,(String) leIdForCreditLine);
            }
        }
      }
      catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
      }
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    return retRes;
    }


  /**
   * This method will return the value for the passed attribute from the Transient data of the the PersistenceObject.
   * In case of exception will return null.
   * Note: An error will be logged only in case of an exception. 
   * @param po - PesistenceObject to get the transient data
   * @param attribute - to get the value from json.
   * @return Returns the value for the passed attribute from the Transient data of the the PersistenceObject.
   */
  private String getAttributeFromTransientData(PersistenceObject po, String attribute)
    {
    String LOG_METHOD = "getAttributeFromTransientData()";
    
    try 
      {
        // Missing or empty transient data is parsed as an empty JSON object.
        String mTransientData = (String) po.getTransientData();
        JSONObject mTransientJson = new JSONObject();
        if (null != mTransientData && mTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(mTransientData);
          }
      
        // With org.json, get throws when the key is absent, so a missing attribute reaches the
        // catch. It is logged and null is returned.
        Object value = mTransientJson.get(attribute);
        
        //value is null return null
        if(null == value)
          {
            return null;
          }        
        
        return value.toString();
      }
    catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS , LOG_METHOD,e);
        return null;
      }
    }


    
  /**
   * This function is being used for Payment 
   * creating a Payment record and its PaymentLine record
   * for the given account, and returns the row key of the new Payment
   */
  public String createPayment(String accountId, String accountName)
  {
    String LOG_METHOD = "createPayment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS , LOG_METHOD);    
    
    String retPaymentRowKey = null;    
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName = userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);   
    // A missing amount due becomes "0", so Trans_AmountDue is never null.
    String amountDue = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.amountDue}");
    if (null ==  amountDue)
    {
        amountDue = "0";
    }
    ArrayList<String> queryNamesMaster = new ArrayList<String>();
    // In demo mode no query names are passed to fetches.
    if (!isDemoMode()) 
    {
        queryNamesMaster.add(DEFAULT);
    }
    fetchObjects("__ORACO__PaymentDSD_cDetail", queryNamesMaster, 0, 499,
        DEFAULT, 
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
    PersistenceObject curPaymentPO = null;
    // If the first fetch gives no collection, it is retried with the account id placed in page
    // flow scope.
    if (null == curPayments)
      {        
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) 
        {
            queryNames.add(DEFAULT);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
        this.fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
            DEFAULT, 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");         
      }    
    
    // When no collection could be fetched, no payment or line is created and the method returns
    // null. The currency fetch, the credit line check and the OPA rule still run.
    if(null != curPayments)
    {    
      // Create a PersistenceObject to represent the new Payment
      JSONObject empty = Utility.readJsonFromString("{}");
      TypeLibrary tlib = TypeLibrary.getInstance();
      // The second parameter to the PersistenceObject constructor is the full set of data for the PersistenceObject.
      // Since we do not know its values, pass in an empty JSON object, but then set the newObject property to indicate
      // that this object was newly created.
      curPaymentPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentDSD_cDetail"), empty, true);       
      // Marks the record for insert, because its data started as an empty JSON object.
      curPaymentPO.setNewObject(true);
      
      try
      {
        // We need our own way to generate unique IDs        
    
          curPaymentPO.putXXX("__ORACO__PaymentSSN_c", appUtilBean.generateSourceSystemNumber());
          curPaymentPO.putXXX("__ORACO__PaymentSS_c", appUtilBean.getSourceSystem());
          curPaymentPO.putXXX("RecordName", appUtilBean.generateShortRecordName(curPaymentPO.get("__ORACO__PaymentSSN_c"), 1));
          // The Id is the current time in milliseconds wrapped in double parentheses. Two payments
          // created in the same millisecond would get the same Id.
          curPaymentPO.put("Id","((" + new Date().getTime() + "))");  
          curPaymentPO.put("__ORACO__Account_Id_c", accountId);
          curPaymentPO.putXXX("LastUpdateDate", new Date().getTime());
          //Initialize currency
          String currencyCode = getPriceBookCurrencycode();
          // The currency falls back to USD when the price book gives none.
          if(null==currencyCode)
          {
            currencyCode="USD";
          }
          
          curPaymentPO.putXXX("__ORACO__Currency_c", currencyCode);
          
          curPaymentPO.put("__ORACO__PaymentDate_c",DateTimeUtil.dateToString(new Date()));
          curPaymentPO.put("__ORACO__Amount_c",new BigDecimal(0));
          curPaymentPO.putXXX("Trans_AmountDue", amountDue);
          String navigatedObject = (String) AdfmfJavaUtilities.getELValue(NAVIGATED_OBJECT);
          // Transient data with the amount due is written only when the page came from an invoice
          // or a credit line. Writing it replaces any transient JSON already on the record.
          if(null != navigatedObject && (navigatedObject.toUpperCase().contains("INVOICE") || navigatedObject.toUpperCase().equals("CREDITLINE")))
          {
            JSONObject mTransientJson = new JSONObject();  
            mTransientJson.put("Trans_AmountDue", amountDue);
            curPaymentPO.put("__transientData", mTransientJson.toString());
          }
          
          curPayments.add(curPaymentPO);
          // The row key is taken after the record is added to the collection, and it is what the
          // caller gets back.
          retPaymentRowKey = curPaymentPO.getKey();
          super.put("__ORACO__PaymentDSD_cDetail", curPayments);
          StringBuilder scriptOutcomeMsges = new StringBuilder();
          //raise the on create event
          scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentDSD_c", 0));
          // An alert is shown only when the on-create scripts return message text.
          if(scriptOutcomeMsges.length() > 0)
          {
            String messages = scriptOutcomeMsges.toString();
            ScriptingUtil.showAlert("Activity", messages);
          }      
          
          // MULTI_INVOICE must match exactly after upper-casing. Every other value, including
          // null, gets a single payment line.
          if(null != navigatedObject && navigatedObject.toUpperCase().equals(MULTI_INVOICE))
          {
            createPaymentLineMultiInvoice(accountId,accountName,(String)curPaymentPO.get("Id"),(String)curPaymentPO.get("RecordName"),currencyCode);                    
          }
          else                      
          {
            createPaymentLine(accountId,accountName,(String)curPaymentPO.get("Id"),(String)curPaymentPO.get("RecordName"),currencyCode);
          }
        }catch(Exception e)
        {
          // A failure here is only printed. The payment may already be in the collection, and its
          // row key is still returned.
          e.printStackTrace();
        }
      }
    // This reuses the payment query list, so demo mode also fetches currencies with no query
    // names.
    fetchObjects("CurrenciesSelectOneListOfValues", queryNamesMaster, 0, 499,
        DEFAULT, 
        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        checkCreditLinesAmoutDue();
    
    HashMap<String,CollectionOfPersistenceObjects> paymentColMap = new HashMap<String,CollectionOfPersistenceObjects>();
    paymentColMap.put("__ORACO__PaymentDSD_c", curPayments);
    // The OPA rule gets payments and lines under parent and parent/child names. The line
    // collection is read as it stands after the lines were created.
    paymentColMap.put("__ORACO__PaymentDSD_c/__ORACO__PaymentLineDSD_c", (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster"));
    super.executeOPARule("ORA_ACO_PAYMENT", "ORA_ACO_CREATE", "__ORACO__PaymentDSD_c", paymentColMap);
    CommonLoggingUtils.logMethodExit(LOG_CLASS , LOG_METHOD);
    return retPaymentRowKey;
  }

  
  /**
     * This method is to fetch PayFor LOV
     */
    public void fetchPayFor(){
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
         // In demo mode the lookup fetch has no lookup type.
         queryNames.add("ORA_ACO_PAYMENT_LINE_PAY_FOR");
        } 
      fetchObjects("Lookups", queryNames, 0, 499,DEFAULT, 
              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
      ArrayList<SelectItem> payForList = new ArrayList<SelectItem>();
      CollectionOfPersistenceObjects paymentTypeLookups = (CollectionOfPersistenceObjects)super.get("Lookups");
      // A blank first item lets the list start with no selection.
      SelectItem si = new SelectItem("", "");
      payForList.add(si);
      String navigatedObject = (String)AdfmfJavaUtilities.getELValue(NAVIGATED_OBJECT);
      
      if (paymentTypeLookups != null) 
      {
          for (int i = 0; i < paymentTypeLookups.size(); i++) 
          {
              String label = (String)((PersistenceObject)paymentTypeLookups.get(i)).get("Meaning");
              String value = (String)((PersistenceObject)paymentTypeLookups.get(i)).get("LookupCode");
              si = new SelectItem(value, label);
              // CREDITLINE is checked first and must match exactly. Any value containing INVOICE,
              // MULTI_INVOICE included, is limited to the invoice pay-for code. All other pages
              // get every lookup code.
              if(null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE"))
                {
                  // A lookup with a null code throws here and stops the list from being built.
                  if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_CR"))
                  {
                  payForList.add(si);
                  }
                }
              else if(null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE"))
                {
                  if (value.equals("ORA_ACO_PAYMENT_LINE_FOR_INV"))
                  {
                    payForList.add(si);
                  }
                }
              else
                {
                  payForList.add(si);
                }
             
          }
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PayForList}",payForList);
  }

  
  /**
     * This method is to fetch Coupon LOV
     */
    public void fetchCoupon(){
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode()) {
         queryNames.add(DEFAULT);
        } 
      fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0, 499,DEFAULT, 
              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      ArrayList<SelectItem> couponList = new ArrayList<SelectItem>();
      // A blank first item lets the coupon list start with no selection.
      SelectItem si = new SelectItem("", "");
      couponList.add(si);
      CollectionOfPersistenceObjects couponsColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
      
      if (couponsColl != null) 
      {
        for (int i = 0; i < couponsColl.size(); i++) {
          String label = (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
          String couponValue = (String)((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
          String value = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
          // The item value is the coupon Id and the label is its record name.
          si = new SelectItem(value, label);
          couponList.add(si);
          
        }
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponList}",couponList);
  }


    /**
     * <p>This creates a new line item for the given Payment and returns its key. The account and payment ids are
     * required to create the new PaymentLine PersistenceObject instance.<p>
     *
     * @param accountId        Account ID associated with this PaymentLine object
     * @param accountName      Account Name associated with this PaymentLine object
     * @param paymentId        Payment ID associated with this PaymentLine object
     * @param paymentName      Payment Name associated with this PaymentLine object
     * @param currencyCode     Currency Code associated with this PaymentLine object
     *
     * @return The key associated with the newly created PaymentLine instance
     */
    public String createPaymentLine(String accountId, String accountName, String paymentId, String paymentName,
                                    String currencyCode) {
        // Creates one payment line, links it to a credit line/credit note or to an invoice
        // depending on the navigated object, and returns its key. It returns null if the line
        // could not be built.
        final String LOG_METHOD = "createPaymentLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Create PaymentType PO if its not already created
        fetchPaymentType();
        // Create PayFor PO if its not already created
        fetchPayFor();
        // Create Coupon PO if its not already created
        fetchCoupon();
        // Create BankAcount PO if its not already created
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;

        PersistenceObject curPaymentLinePO = null;

        String paymentSSN = null;
        String paymentSS = null;
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Check if we have already fetched values for Payments, and retrieve Payment Profile and number
        if (null != curPayments) {
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String) ((PersistenceObject) curPayments.get(i)).get("Id");
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSSN_c"));
                    paymentSS = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSS_c"));
                }
            }
        }

        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try {
            // Any failure reading the application-scope balances is swallowed. The map then stays
            // null and is fetched instead.
            storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }

        // Check if we have already fetched the current Payment Line list
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {
            ArrayList<String> queryNames = new ArrayList();
            // In demo mode no query names are passed to the fetch.
            if (!isDemoMode())
                queryNames.add("default");
            // Add the payment id to page flow scope
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);

            // At most rows 0 through 499 are fetched. The fetch source follows the data fetch
            // policy.
            this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            // Make sure to get a reference to the current PaymentLine collection after above fetch
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        }

        if (null != curPaymentLines) {
            // create an empty DataControl Element first
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"), empty, true);
            curPaymentLinePO.setNewObject(true);

            try {
                // The new line number follows the number of the first line in the list
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName = ((String) ((PersistenceObject) curPaymentLines.get(0)).get("RecordName"));
                    // The number is the text between the first space and the first '-' of the
                    // first line's RecordName. For "Payment 7-Cash" that is "7", so the new line
                    // gets 8. New lines are always inserted at index 0, so the first entry holds
                    // the latest number. If the text has no '-' or is not numeric, the exception
                    // lands in the catch below and no line is created.
                    String firstPaymentNum =
                        firstPaymentName.substring(firstPaymentName.indexOf(" ") + 1, firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                }

                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                // This "Payment <n>-<name>" format is the one parsed above, so changing it changes
                // how later line numbers are derived.
                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);

                // Create a temporary id for this new Payment Line object
                curPaymentLinePO.put("Id", "((" + new Date().getTime() + "))");
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode);

                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                String navigatedObject = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
                // Handle case for Credit Lines Detail
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {
                    // Now add the CreditLine ref to this newly created Payment Line
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_CR");
                    // Without credit line parameters in application scope, the line keeps only its
                    // PayFor code and an empty transient JSON object.
                    HashMap<String, String> creditLineParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.creditLineParams}");
                    String creditLineId = null;
                    if (null != creditLineParamsMap) {
                        creditLineId = creditLineParamsMap.get("CreditLineId");
                        String creditLineName = creditLineParamsMap.get("CreditLineName");
                        String creditLineSS = creditLineParamsMap.get("CreditLineSS");
                        String creditLineSSN = creditLineParamsMap.get("CreditLineSSN");
                        String legalEntityId = creditLineParamsMap.get("legalEntityId");
                        String legalEntityName = creditLineParamsMap.get("legalEntityName");

                        curPaymentLinePO.put("__ORACO__PayToCreditLine_c", creditLineName);
                        curPaymentLinePO.put("__ORACO__ForCreditLineSS_c", creditLineSS);
                        curPaymentLinePO.put("__ORACO__ForCreditLineSSN_c", creditLineSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        // The balance is looked up by the line's legal entity, or under key "0"
                        // when there is none. A missing or empty entry becomes "0". When the
                        // balance map is empty, the default "0" set earlier stays on the line.
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");

                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }
                    HashMap<String, String> creditNoteParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.creditNoteParams}");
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

                    // Keep the credit note and line ids in the transient data of this line
                    JSONObject mTransientJson = new JSONObject();
                    // Only ids that are present are written, so the transient data may be "{}".
                    if (null != creditLineId)
                        mTransientJson.put("Trans_CreditLineId", creditLineId);
                    if (null != creditNoteId)
                        mTransientJson.put("Trans_CreditNoteId", creditNoteId);
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());
                }
                // Handle case for Invoice detail
                if ((null != navigatedObject) && (navigatedObject.toUpperCase().contains("INVOICE"))) {
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    // Without invoice parameters, the line is still marked as paying for an
                    // invoice but has no invoice reference.
                    HashMap<String, String> invoiceParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParams}");
                    String invoiceId = null;

                    // Now add the Invoice ref to this newly created Payment line
                    if (null != invoiceParamsMap) {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");

                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }

                    // Keep the invoice id in the transient data of this line
                    JSONObject mTransientJson = new JSONObject();
                    if (null != invoiceId)
                        mTransientJson.put("Trans_InvoiceId", invoiceId);
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());
                }

                // Add this new Payment Line to the current collection
                curPaymentLines.add(0, curPaymentLinePO);

                // Put the collection of Payment Lines back into the data control so that the UI can get it
                super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
                // This stays null if anything in the try block throws.
                retPaymentLineRowKey = curPaymentLinePO.getKey();

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
                // When this PO is added to the collection, we must notify the
                // listeners like JAVASCRIPT and the UI that the data in this DC is
                // refreshed
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                // Index 0 is where the line was just inserted. Any text the script handlers return
                // is shown as one alert.
                scriptOutcomeMsges.append(this.raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", 0));
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
                // The refresh and flush must come after the collection is put back, so the UI
                // reads the list that holds the new line.
                providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The row count includes the line added above.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return (retPaymentLineRowKey);
    }


    /**
     * <p>This is a helper method to create multiple payment lines for multiple invoices </p>
     * 
     * <p>This generates a new payline item for each invoice.</p>
     *
     * @param accountId        Account ID associated with this PaymentLine object
     * @param accountName      Account Name associated with this PaymentLine object
     * @param paymentId        Payment ID associated with this PaymentLine object
     * @param paymentName      Payment Name associated with this PaymentLine object
     * @param currencyCode     Currency Code associated with this PaymentLine object
     *
     * @return The key associated with the last created PaymentLine instance
     */
    public String createPaymentLineMultiInvoice(String accountId, String accountName, String paymentId,
                                                String paymentName, String currencyCode) {
        // Creates one invoice payment line for each entry of applicationScope.invoiceParamsList
        // and returns the key of the last one created.
        final String LOG_METHOD = "createPaymentLineMultiInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Create PaymentType PO if its not already created
        fetchPaymentType();
        // Create PayFor PO if its not already created
        fetchPayFor();
        // Create Coupon PO if its not already created
        fetchCoupon();
        // Create BankAcount PO if its not already created
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;

        PersistenceObject curPaymentLinePO = null;

        String paymentSSN = null;
        String paymentSS = null;
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Check if we have already fetched values for Payments, and retrieve Payment Profile and number
        if (null != curPayments) {
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String) ((PersistenceObject) curPayments.get(i)).get("Id");
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSSN_c"));
                    paymentSS = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSS_c"));
                }
            }
        }

        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try {
            storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }

        // Check if we have already fetched the current Payment Line list
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {
            ArrayList<String> queryNames = new ArrayList();
            if (!isDemoMode())
                queryNames.add("default");
            // Add the payment id to page flow scope
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);

            this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            // Make sure to get a reference to the current PaymentLine collection after above fetch
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        }
        
        ArrayList<String> payLineIds = new ArrayList<String>();

        if (null != curPaymentLines) {
            // Each map in this list yields exactly one new payment line, in list order.
            ArrayList<HashMap<String,String>> invoiceParamsMapList = (ArrayList<HashMap<String, String>>) AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParamsList}");
            for (int idx = 0; idx < invoiceParamsMapList.size(); idx++) {
            // create an empty DataControl Element first
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"), empty, true);
            curPaymentLinePO.setNewObject(true);

            try {
                // The new line number follows the number of the first line in the list
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName = ((String) ((PersistenceObject) curPaymentLines.get(0)).get("RecordName"));
                    String firstPaymentNum =
                        firstPaymentName.substring(firstPaymentName.indexOf(" ") + 1, firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                }

                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);

                // Create a temporary id for this new Payment Line object
                curPaymentLinePO.put("Id", "((" + (new Date().getTime() + idx) + "))");
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode);

                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                // Handle case for Invoice detail
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    // A null entry still yields a line, just without invoice fields or a balance
                    // lookup.
                    HashMap<String, String> invoiceParamsMap = invoiceParamsMapList.get(idx);
                    String invoiceId = null;

                    // Now add the Invoice ref to this newly created Payment line
                    if (null != invoiceParamsMap) {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");                        
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);                       
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        // Same rule as the single-line case: use the legal entity's balance, else
                        // key "0", else "0".
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (! legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");
                            
                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }                    

                // Keep the invoice id in the transient data of this line
                JSONObject mTransientJson = new JSONObject();
                if (null != invoiceId)
                    mTransientJson.put("Trans_InvoiceId", invoiceId);
                curPaymentLinePO.put("__transientData", mTransientJson.toString());
                                
                // Add this new Payment Line to the current collection
                curPaymentLines.add(0, curPaymentLinePO);
                // The RecordName is kept so the line can be found again after later insertions
                // have moved it.
                payLineIds.add((String)curPaymentLinePO.get("RecordName"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            }
            
            // Put the collection of Payment Lines back into the data control so that the UI can get it
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
            // When this PO is added to the collection, we must notify the
            // listeners like JAVASCRIPT and the UI that the data in this DC is
            // refreshed
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // Create events fire only after all inserts. Each line's final index is found by
            // matching its RecordName, and the first match is used.
            for(int j = 0 ; j < payLineIds.size(); j++){
                for(int i=0; i < curPaymentLines.size(); i++){
                    if(payLineIds.get(j).equals(((String)((PersistenceObject)curPaymentLines.get(i)).get("RecordName")))){
                        scriptOutcomeMsgs.append(this.raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", i));
                        break;
                    }
                }
            }
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert("Activity", messages);
            }
            // This is the key of the PO built on the last pass, even if that pass failed inside
            // the try block.
            retPaymentLineRowKey = curPaymentLinePO.getKey();

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();

        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return (retPaymentLineRowKey);
    }


    /**
     * <p>This refreshes the store credit balance of the current Payment Line from its legal entity. </p>
     */
    public void updateStoreCreditBalance() {
        String storeCreditBalance = "0";
        AmxIteratorBinding ib =
            (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
        PersistenceObject curPaymentLinePO = (PersistenceObject) object.getInstance();
        String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        // Only the application-scope cache is read here; nothing is fetched when it is absent.
        HashMap<String, String> storeCreditBalances =
            (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                storeCreditBalance = storeCreditBalances.get(legalEntityId);
            else
                storeCreditBalance = storeCreditBalances.get("0");
            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                storeCreditBalance = "0";
        }
        curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
        // Fires a refresh so the UI shows the new balance.
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    }


  /**
   * Builds a map from legal entity id to store credit amount and caches it in applicationScope. A
   * credit with no legal entity is keyed "0", so two such credits overwrite each other, the later
   * one winning. Returns null when nothing was fetched or the fetch threw, and that null is also
   * written to applicationScope.
   */
  private HashMap<String, String> fetchStoreCreditBalances() {
    HashMap<String, String> storeCreditBalances = null;
    try {
      ArrayList<String> queryNames1 = new ArrayList();
      queryNames1.add("default");

      // Reads at most 20 store credit rows; balances past that are not in the map.
      super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
      CollectionOfPersistenceObjects storeCredit =
        (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");
      if (storeCredit != null && !storeCredit.isEmpty()) {
        storeCreditBalances = new HashMap();
        for (PersistenceObject storeCreditPO : storeCredit) {
          String storeCreditBal =
            (String)storeCreditPO.get("__ORACO__Amount_c");
          String storeCreditAssocLE =
            (String)storeCreditPO.get("__ORACO__LegalEntity_Id_c");
          if (storeCreditAssocLE == null || storeCreditAssocLE.isEmpty())
            storeCreditAssocLE = "0";
          storeCreditBalances.put(storeCreditAssocLE, storeCreditBal);
        }
      }
    } catch (Exception ex) {
      ex.getMessage();
    }


    AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",
                                  storeCreditBalances);
    return storeCreditBalances;

  }


  /**
   * Prepares the payment edit page for the given payment and returns the key of the first row of
   * the payment detail collection. Any throwable is passed through rethrow.
   */
  public String getPaymentRowKey(String paymentId) {
    try {
      String LOG_METHOD = "getPaymentRowKey()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      FragmentBean mFragmentBean =
        new FragmentBean();
      String pageFragmentName =
        mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}",
                                    pageFragmentName);
      fetchPaymentType();
      fetchPayFor();
      fetchCoupon();
      fetchBankAccountForCheckPayment();

      String storeCreditBalance = "0";
      HashMap<String, String> storeCreditBalances = null;

      // The cached map is reused across calls; it is rebuilt only when the applicationScope entry
      // is null.
      try {
        storeCreditBalances =
            (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
      } catch (Exception e) {
        e.getMessage();
      }

      if (storeCreditBalances == null)
        storeCreditBalances = fetchStoreCreditBalances();

      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      Object PartyName = userSettingsBean.get("PartyName");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

      PersistenceObject curPaymentPO = null;
      ArrayList<String> queryNames = new ArrayList();
      // In demo mode the query list stays empty, so the fetches below run with no named query.
      if (!isDemoMode()) {
        queryNames.add("default");
      }

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
      fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      
      fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
      		TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects paymentPOS =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
      // Assumes the detail fetch returned at least one row; an empty result throws here.
      curPaymentPO = paymentPOS.get(0);
      
      String mTransientData = (String)paymentPOS.get(0).getTransientData();
      if(null != mTransientData){
      	JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);	
      	String amountDue = (String)mTransientJson.get("Trans_AmountDue");
      	paymentPOS.get(0).putXXX("Trans_AmountDue", amountDue);
          super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
      }

      CollectionOfPersistenceObjects currentPaymentLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

      PersistenceObject currentPaymentLine = null;
      // storeCreditBalance carries over between iterations: a non store credit line gets the value
      // set by the most recent store credit line before it, or "0" if there was none.
      for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
        String payType =
          (String)currentPaymentLineCollection.get(i).get("__ORACO__Type_c");
        // Reset the payment line validation messages.
        ((currentPaymentLineCollection.get(i))).putXXX("amountValidationFail",
                                                       false);
        ((currentPaymentLineCollection.get(i))).putXXX("amountValidationMsg",
                                                       null);
        ((currentPaymentLineCollection.get(i))).putXXX("qtyValidationFail",
                                                       false);
        ((currentPaymentLineCollection.get(i))).putXXX("qtyValidationMsg", null);

        // Populate the store credit balance.
        ((currentPaymentLineCollection.get(i))).putXXX("storeCreditBalance",
                                                       storeCreditBalance);
        String legalEntityId =
          (String)((currentPaymentLineCollection.get(i))).get("__ORACO__LegalEntity_Id_c");
        
        String mTransientDataPayLine = (String)(currentPaymentLineCollection.get(i)).getTransientData();      
        JSONObject mTransientJsonPayLine = new JSONObject();
        // Credit line figures are read from the transient JSON only for credit line payments that
        // carry non-empty transient data.
        if(null != mTransientDataPayLine && mTransientDataPayLine.length() >0 && null!= payType && payType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE")){
      	  mTransientJsonPayLine = Utility.readJsonFromString(mTransientDataPayLine);	   
      	  (currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable", mTransientJsonPayLine.getString("Trans_CreditAvailable"));
      	  (currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable", (mTransientJsonPayLine.getInt("Trans_CreditNoteAvailable")));
        }
        
        // payType is not null-checked here, so a line without a type throws.
        if (payType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
          if (legalEntityId == null || legalEntityId.isEmpty()) {
            // Lines with no legal entity use the "0" key, matching how fetchStoreCreditBalances
            // keys credits without one. If that map is null, this throws.
            storeCreditBalance = storeCreditBalances.get("0");
          } else {
            storeCreditBalance = storeCreditBalances.get(legalEntityId);
          }
          if (storeCreditBalance == null || storeCreditBalance.isEmpty())
            storeCreditBalance = "0";
          (currentPaymentLineCollection.get(i)).putXXX("storeCreditBalance",
                                                       storeCreditBalance);
          (currentPaymentLineCollection.get(i)).putXXX("oldAmount",
                                                       ((currentPaymentLineCollection.get(i)).get("__ORACO__Amount_c")));
        }
      }

      super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                    currentPaymentLineCollection.size());
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      // This fetch runs after the exit log, so the exit entry does not mark the true end of the
      // method.
      fetchObjects("CurrenciesSelectOneListOfValues", queryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      return curPaymentPO.getKey();
    } catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }


  /**
   * Sets CurrencyCode on every loaded payment line, then refreshes both payment providers and
   * flushes so the screen shows the new code.
   */
  public void updatePaymentLineCurrencyCode(String currencyCode) {
    String LOG_METHOD = "updatePaymentLineCurrencyCode()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CollectionOfPersistenceObjects curPaymentLines =
      (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
    if (null != curPaymentLines) {
      for (int i = 0; i < curPaymentLines.size(); i++) {
        curPaymentLines.get(i).put("CurrencyCode", currencyCode);
      }
    }
    super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
    providerChangeSupport.fireProviderRefresh("__ORACO__PaymentDSD_cDetail");
    providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    AdfmfJavaUtilities.flushDataChangeEvent();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  /**
   * Gives the line's current amount back to the cached balance of its legal entity, then pushes
   * the new balance to the other store credit lines. Example: balance "50.00" and line amount
   * "20.00" gives "70.00". A null, empty or "0" amount leaves everything unchanged. Any failure,
   * such as a missing map or a non-numeric amount, is swallowed and nothing further runs.
   */
  private void restoreStoreCreditBalance(PersistenceObject curPaymentLinePO,
                                         boolean isCreate) {
    try {
      HashMap<String, String> storeCreditBalances =
        (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
      String oldAmount =
        (String)curPaymentLinePO.get("__ORACO__Amount_c");
      if (oldAmount != null && !oldAmount.isEmpty() &&
          !oldAmount.equals("0")) {
        BigDecimal restoreDiff = new BigDecimal(oldAmount);

        String legalEntityId =
          (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        if (legalEntityId == null || legalEntityId.isEmpty())
          legalEntityId = "0";
        // Throws if the map has no entry for this legal entity; the catch below then skips the
        // store update.
        BigDecimal oldBalance =
          new BigDecimal(storeCreditBalances.get(legalEntityId));
        BigDecimal newBalance = oldBalance.add(restoreDiff);
        storeCreditBalances.put(legalEntityId, newBalance.toString());
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",
                                      storeCreditBalances);
        updateStoreCreditBalanceAcrossPaymentLines(curPaymentLinePO);
        // On create the restored balance stays only in applicationScope; on update it is written
        // back to the local store credit rows and committed.
        if (!isCreate) { //Update the store credit balance only on update
          ArrayList<String> queryNames1 = new ArrayList();
          queryNames1.add("default");
          super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                             "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
          CollectionOfPersistenceObjects storeCreditPOS =
            (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");

          // Only the first store credit row whose legal entity matches is updated.
          for (int index = 0; index < storeCreditPOS.size(); index++) {
            String scLegalEntityId =
              (String)((PersistenceObject)storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");

            if (scLegalEntityId == null || scLegalEntityId.isEmpty())
              scLegalEntityId = "0";

            if (legalEntityId == null || legalEntityId.isEmpty())
              legalEntityId = "0";

            if ((legalEntityId != null && legalEntityId.equals(scLegalEntityId)) ||
                (legalEntityId == null && scLegalEntityId.equals("0"))) {

              String newBalanceAmount =
                storeCreditBalances.get(scLegalEntityId);
              ((PersistenceObject)storeCreditPOS.get(index)).put("__ORACO__Amount_c",
                                                                 newBalanceAmount);
              break;
            }
          }
          super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
          super.commitType("__ORACO__StoreCredit_cMaster");
        }
      }
    } catch (Exception e) {
      e.getMessage();
    }
  }


  /**
   * Walks every row of the payment line iterator and, for store credit lines in the same legal
   * entity as the given line, sets storeCreditBalance from the cached map and fires a change event
   * so the bound UI redraws.
   */
  public void updateStoreCreditBalanceAcrossPaymentLines(PersistenceObject curPaymentLinePO) {

    try {

      HashMap<String, String> storeCreditBalances =
          (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

      AmxIteratorBinding ib =
          (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
      String curPaymentLineLE =
        (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
      if (curPaymentLineLE == null || curPaymentLineLE.isEmpty())
        curPaymentLineLE = "0";
      BasicIterator iter = ib.getIterator();
      iter.first();
      // Loops by total row count and advances with next(), so each row is read once from the first
      // row on.
      for (int i = 0; i < iter.getTotalRowCount(); i++) {
        ConcreteJavaMapObject cjmo =
          (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po =
          (PersistenceObject)cjmo.getInstance();
        String paymentType =
          (String)po.get("__ORACO__Type_c");
        if (paymentType != null &&
            paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")) {
          String paymentLineLE =
            (String)po.get("__ORACO__LegalEntity_Id_c");
          String oldStoreCreditBalance = (String)po.get("storeCreditBalance");
          if (paymentLineLE == null || paymentLineLE.isEmpty())
            paymentLineLE = "0";
          if (paymentLineLE.equals(curPaymentLineLE)) {
            String newStoreCreditBalance =
              storeCreditBalances.get(paymentLineLE);
            po.putXXX("storeCreditBalance", newStoreCreditBalance);

            po.propertyChangeSupport.firePropertyChange("storeCreditBalance",
                                                        oldStoreCreditBalance, newStoreCreditBalance);
          }
        }
        iter.next();
      }
      // Moving the iterator during the walk changes the current row; this puts it back on the line
      // being edited.
      iter.setCurrentRowWithKey(curPaymentLinePO.getKey());
    } catch (Exception e) {
      e.getMessage();
    }
  }


    public String validateAndCommitPaymentEdit(String paymentId) {
        String LOG_METHOD = "validatePaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Boolean validationStatus = Boolean.TRUE;
        String paymentValidationMsg = null;
        String recordName = null;

        String reqdFieldMsg = resourceBundle.getString("OText.Thisisarequiredfield");
        /*check currency*/
        CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Assumes the payment detail collection exists and holds at least one record; an empty
        // collection fails on get(0).
        String currencyCode = (String) curPayments.get(0).get("__ORACO__Currency_c");
        if (null == currencyCode || "".equals(currencyCode)) {
            // An empty record name marks a header-level error so the alert shows no record prefix.
            recordName = "";
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = resourceBundle.getString("OLabel.Currency8") + ": " + reqdFieldMsg;
        }

        String retStr = null;
        PersistenceObject payPO = curPayments.get(0);
        if (!payPO.UIHintsValidate()) {
            retStr = super.ValidateUIHints(payPO);
            // A failed header UI hint overrides the currency message because it is assigned later.
            recordName = (String) curPayments.get(0).get("RecordName");
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = retStr + ": " + reqdFieldMsg;
        }

        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        // Line checks run only when the header checks passed, so a missing currency or failed
        // header UI hint is reported without also inspecting lines.
        if (null != curPaymentLines && validationStatus) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                // Updated on every iteration, so after a break it names the line that failed.
                recordName = (String) curPaymentLines.get(i).get("RecordName");
                String curPaymentType = (String) curPaymentLines.get(i).get("__ORACO__Type_c");
                String amount = (String) curPaymentLines.get(i).get("__ORACO__Amount_c");
                String creditLineNumber = (String) curPaymentLines.get(i).get("__ORACO__CreditLineNumber_c");
                String bankName = (String) curPaymentLines.get(i).get("__ORACO__BankName_c");
                String bankAccountNumber = (String) curPaymentLines.get(i).get("__ORACO__BankAccountNumber_c");
                String bankCheckNumber = (String) curPaymentLines.get(i).get("__ORACO__CheckNumber_c");
                String voucherNumber = (String) curPaymentLines.get(i).get("__ORACO__VoucherNumber_c");
                String etTransNumber = (String) curPaymentLines.get(i).get("__ORACO__ETransferTxnNo_c");
                String popNumber = (String) curPaymentLines.get(i).get("__ORACO__ProofOfPurchaseNumber_c");
                String pOrderNumber = (String) curPaymentLines.get(i).get("__ORACO__PurchaseOrderNumber_c");
                String availableCoupons = (String) curPaymentLines.get(i).get("__ORACO__Coupon_Id_c");
                String couponQty = (String) curPaymentLines.get(i).get("__ORACO__NumberOfCoupons_c");
                String payFor = (String) curPaymentLines.get(i).get("__ORACO__PayFor_c");
                String payToInvoice = (String) curPaymentLines.get(i).get("__ORACO__PayToInvoice_c");
                String payToCreditLine = (String) curPaymentLines.get(i).get("__ORACO__PayToCreditLine_c");
                String payToCreditNote = (String) curPaymentLines.get(i).get("__ORACO__PayToCreditNote_c");

                /*check payment type*/
                if (null == curPaymentType || "".equals(curPaymentType)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentType1") + ": " + reqdFieldMsg;
                    break;
                }

                /*check pay for*/
                if (null == payFor || "".equals(payFor)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentFor") + ": " + reqdFieldMsg;
                    break;
                }

                /*check payment line amount*/
                if (null == amount || "".equals(amount)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " + reqdFieldMsg;
                    break;
                }

                /*check amount is a positive number*/
                BigDecimal newPayLineAmount = new BigDecimal(0);
                try {
                    newPayLineAmount = new BigDecimal(amount);
                } catch (Exception e) {
                    newPayLineAmount = null;
                }
                // An unparseable amount leaves null here and fails the same way as zero or a
                // negative value; for example "abc", "0" and "-5" all show the valid-number
                // message.
                if (null == newPayLineAmount || newPayLineAmount.compareTo(new BigDecimal(0)) <= 0) {
                    paymentValidationMsg = resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                                           resourceBundle.getString("ACO_VALID_NUM");
                    validationStatus = false;
                    break;
                }
                // The null test is redundant here because an empty type already left the loop
                // above; only credit-line payments are checked against the available credit.
                if (null != curPaymentType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                    // available amount validation
                    // transient attribute of the payment line
                    String availableCreditStr =
                        (String) curPaymentLines.get(i).get("Trans_CreditAvailable");

                    // A missing transient value counts as zero, so any positive amount then
                    // exceeds the available credit and fails.
                    if (null == availableCreditStr || "".equals(availableCreditStr)) {
                        availableCreditStr = "0";
                    }
                    BigDecimal availableCredit = new BigDecimal(availableCreditStr);

                    // Credit note available validation
                    String availableCreditNoteStr =
                        (String) curPaymentLines.get(i).get("Trans_CreditNoteAvailable");

                    if (null == availableCreditNoteStr || "".equals(availableCreditNoteStr)) {
                        availableCreditNoteStr = "0";
                    }
                    // Unlike the credit amount, this count is parsed as an integer, so a decimal
                    // string such as "1.5" throws NumberFormatException out of the method.
                    Integer availableCreditNote = new Integer(availableCreditNoteStr);

                    // Amount is compared before the note count, so an over-limit amount is
                    // reported even when no credit note is left.
                    if (newPayLineAmount.compareTo(availableCredit) > 0) {
                        paymentValidationMsg = resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
                        validationStatus = false;
                        break;
                    } else if (availableCreditNote.intValue() <= 0) {
                        paymentValidationMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
                        validationStatus = false;
                        break;
                    } else {
                        // store the amount. Valid case.
                        curPaymentLines.get(i).put("__ORACO__Amount_c", newPayLineAmount);
                    }

                } else {
                    // payment type other than credit line. store the amount again
                    curPaymentLines.get(i).put("__ORACO__Amount_c", newPayLineAmount);
                }

                /*check line specific stuff for payment type*/
                if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType) &&
                    (null == creditLineNumber || "".equals(creditLineNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.CreditSource") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(curPaymentType)) {
                    if (null == bankName || "".equals(bankName)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.BankName1") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == bankAccountNumber || "".equals(bankAccountNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.BankAccountNumber1") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == bankCheckNumber || "".equals(bankCheckNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CheckNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_CRCARD".equals(curPaymentType) &&
                           (null == voucherNumber || "".equals(voucherNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.VoucherNumber1") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_ET".equals(curPaymentType) &&
                           (null == etTransNumber || "".equals(etTransNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.ElectronicTransferTransactionNumber") + ": " +
                                           reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_POP".equals(curPaymentType)) {
                    if (null == popNumber || "".equals(popNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.ProofofPurchaseNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                    // Newer REST API versions make the purchase order optional unless the page
                    // flow flag is exactly "Y"; older versions always require it.
                    if (RestApiVersionHandler.isRestApiR131805orAbove()) {
                    		String mProofOfPurchaseOrderRequireForPOP = 
                    				(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}");    
                    		if ("Y".equals(mProofOfPurchaseOrderRequireForPOP) && (null == pOrderNumber || "".equals(pOrderNumber))) {
	                            validationStatus = Boolean.FALSE;
	                            paymentValidationMsg = resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
	                            break;
                    		}
                    } else {
                    	if (null == pOrderNumber || "".equals(pOrderNumber)) {
                               validationStatus = Boolean.FALSE;
                               paymentValidationMsg = resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                               break;
                    	}
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(curPaymentType)) {
                    if (null == availableCoupons || "".equals(availableCoupons)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.AvailableCoupon") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == couponQty || "".equals(couponQty)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.Quantity.CouponQuantity") + ": " + reqdFieldMsg;
                        break;
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_STORECR".equals(curPaymentType)) {
                    Boolean scValidation = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.scValidation}");
                    // A null flag means no store credit check has run and is treated as passing;
                    // only an explicit false blocks the line.
                    if (scValidation != null && !scValidation) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =
                                resourceBundle.getString("ACO_STORECREDITAMOUNT_LIMIT");
                        break;

                    }
                    ArrayList<String> queryNames1 = new ArrayList<String>();
                    queryNames1.add("default");
                    // Fetches at most 20 store credit records from both local and remote sources;
                    // a balance beyond the first 20 is not updated.
                    super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                                       "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                    CollectionOfPersistenceObjects storeCreditPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");

                    // If this map is absent the first matching legal entity throws
                    // NullPointerException at the get below.
                    HashMap<String, String> storeCreditBalances = (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

                    for (int index = 0; index < storeCreditPOS.size(); index++) {
                            String scLegalEntityId = (String) storeCreditPOS.get(index).get("__ORACO__LegalEntity_Id_c");
                            String legalEntityId = (String) curPaymentLines.get(i).get("__ORACO__LegalEntity_Id_c");
                            if(scLegalEntityId == null || scLegalEntityId.isEmpty()) {
                                scLegalEntityId = "0";
                            }
                              
                            // Both sides map empty or null to "0", so a line with no legal entity
                            // matches a store credit record with no legal entity.
                            if(legalEntityId == null || legalEntityId.isEmpty()) {
                               legalEntityId = "0";  
                              }
                              
                            // After the defaults above legalEntityId is never null, so only the
                            // equals test decides the match; the loop stops at the first match.
                            if (legalEntityId != null && legalEntityId.equals(scLegalEntityId) ||
                                (legalEntityId == null && scLegalEntityId.equals("0"))) {
                              String newBalance= storeCreditBalances.get(scLegalEntityId);
                              storeCreditPOS.get(index).put("__ORACO__Amount_c", newBalance);
                              break; 
                            }
                    }
                   // Store credit is written and committed here while the loop is still running,
                   // so a later line that fails validation does not undo this commit.
                   createStoreCreditTransactionForPayment(curPaymentLines.get(i));
                   super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                   try {
                    super.commitType("__ORACO__StoreCreditTrans_cMaster");
                    super.commitType("__ORACO__StoreCredit_cMaster");
                   } catch (Exception e){
                     e.getMessage();
                   }
                 }
                /*Pay for stuff*/
                if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && (null == payToInvoice || "".equals(payToInvoice))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.InvoiceNumber") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                    if (null == payToCreditLine || "".equals(payToCreditLine)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CreditLineNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == payToCreditNote || "".equals(payToCreditNote)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CreditNoteNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                }
                // Invoice number and credit line number combination validation
                // along with UI hint validation
                if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) &&
                    "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {

                    // get the current payment line
                    PersistenceObject currentPaymentLine = (PersistenceObject)curPaymentLines.get(i);

                    // Only an invoice paid from a credit line needs the pairing check; the nulls
                    // are passed as given and the line itself is the only argument supplied.
                    if (!validateCreditLineForInvoice(null, null, null, null,
                                                      currentPaymentLine)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =
                            resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                        break;
                       }
                 }
                // Generic UI-hint validation runs last, after all field-specific messages, so the
                // user sees the more specific message first.
                PersistenceObject payLinePO = curPaymentLines.get(i);
                retStr = null;
                if (!payLinePO.UIHintsValidate()) {
                    retStr = super.ValidateUIHints(payLinePO);
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = retStr + ": " + reqdFieldMsg;
                    break;
                }
            }
        }
        // Reached with TRUE only when no check failed; the == against Boolean.TRUE works because
        // every assignment uses the TRUE/FALSE constants or autoboxes true/false, which box to
        // those same instances.
        if (validationStatus == Boolean.TRUE) {
            if (commitPaymentEdit(paymentId)) {
                // The cached balances are cleared only after a successful commit so the next read
                // reloads them; on failure the cache is kept.
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", null);
                // Navigation outcome on success; every other path, including a failed commit,
                // falls through and returns an empty outcome so the page stays.
                return "PaymentSummary";
            }
        } else {
            // On failure one alert shows the record name of the line that failed, or the header
            // when the header failed, above the message. recordName can stay null when only line
            // checks ran without a name, and string concatenation then prints "null".
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      recordName +
                                                                      "\n" + paymentValidationMsg,
                                                                      null,
                                                                      resourceBundle.getString("Header.Error1"),
                                                                      resourceBundle.getString("Action.OK3") });
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

/*
      Commits an edited Payment header and its Payment Lines.
      Credit line and credit note balances are adjusted for the changed
      Payment Lines before the Payment Lines are committed.
     */
    public boolean commitPaymentEdit(String paymentId) {
                          String LOG_METHOD = "commitPaymentEdit()";
                          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            StringBuilder scriptOutcomeMsges=new StringBuilder();
            boolean scriptFail=false;
            CollectionOfPersistenceObjects curPayments= null;
            //Script before Saving 
            if(!raiseBeforeSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges)){
                //Committing Payment DSD.
                super.commitType("__ORACO__PaymentDSD_cDetail");
                //Script After Saving
                raiseAfterSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges);
            }
            else scriptFail=true;
            if(scriptOutcomeMsges.length()>0){
                String messages=scriptOutcomeMsges.toString();
                ScriptingUtil.showAlert("Activity",messages);
                if(scriptFail) return false;
            }
            // The header collection is read again after the commit, and its first row is taken as
            // the edited Payment.
            curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

            //Getting the newly created payment id and setting it on the pageflowscope
            String newPaymentId = (String)((PersistenceObject)curPayments.get(0)).get("Id");
            // The committed header id is exposed to later pages through the page flow scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentId}",newPaymentId);

            //Fetching The Payment Line Objects
            CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

            // Setting the new payment ID to Payment lines and iterating on payment lines.
            if(null!=curPaymentLines && curPaymentLines.size()>0) {
                for(int i=0;i<curPaymentLines.size();i++) {
                    String curPaymentId =(String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Payment_Id_c");
                    String curPaymentLineId=(String)((PersistenceObject)curPaymentLines.get(i)).get("Id");
                    //Setting the selected payment id to Payments
                    if(!newPaymentId.equals(curPaymentId))
                        ((PersistenceObject)curPaymentLines.get(i)).put("__ORACO__Payment_Id_c",newPaymentId);
                    String payType = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Type_c");
                    //When the Payment Type is Credit line type
                    if(null!=payType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType)
                       && (((PersistenceObject)curPaymentLines.get(i)).isNewObject() || ((PersistenceObject)curPaymentLines.get(i)).isDirty())) {
                        //Credit Line Specific transient data
                        String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                        JSONObject mTransientJson=new JSONObject();
                        if(null!=mTransientData && mTransientData.length()>0)
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                        //Current Credit Line Id
                        String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                        //Previous Credit Line
                        String prevCreditLineId = null;
                        // JSONObject.get throws when the key is absent. The empty catch turns a
                        // missing previous id into null, which the branches below read as
                        // "unchanged".
                        try{
                            prevCreditLineId = (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                        }catch(Exception e) {}
                        // Getting current credit line Amount
                        String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                        BigDecimal curAmount = new BigDecimal(payLineAmount);
                        //If the credit lines is newly created and credit line type is selected directly.
                        if(((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                            // A new Payment Line has no previous value in the database, so its
                            // full amount is applied to the selected credit line.
                            incrementWithCreditLine(creditLineId, curAmount, true);
                        }
                        else{
                            //Getting the previous field values for Amount and Payment type
                            String prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                       "__ORACO__Type_c");
                            String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                         "__ORACO__Amount_c");
                            // A missing previous amount is treated as zero, so the comparison
                            // falls back to applying the whole current amount.
                            if(null==prevAmountStr) prevAmountStr="0";
                            BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                            //When the previous payment type was credit line type
                            if(null!= prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                //Update with new amount in new Credit Line and reverse to old Credit Line
                                if(null!=prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                    // The credit line was switched: the old credit line gets back
                                    // its full previous amount and the new one takes the full
                                    // current amount. A single difference would leave both
                                    // balances wrong.
                                    prevAmount=prevAmount.negate();
                                    incrementWithCreditLine(prevCreditLineId,prevAmount,true);
                                    //Removing the previous credit line transient data after updating
                                    mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                    //Adding the transient credit line to Payment Line JSO.
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                    incrementWithCreditLine(creditLineId,curAmount,true);
                                }
                                //Credit Lines are same
                                if(null==prevCreditLineId) {
                                    // Credit line unchanged: only the change in amount is applied,
                                    // e.g. a previous amount of 50 edited to 80 applies 30, and 80
                                    // edited to 50 applies -20.
                                    BigDecimal diffAmount=curAmount.subtract(prevAmount);
                                    incrementWithCreditLine(creditLineId, diffAmount,false);
                                }
                            }
                            //Add the new amount - Previous payment lines was any other Payment type
                            if(null!=prevPayType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                // The line has just become a credit line payment, so there is
                                // nothing to reverse and the full amount is applied.
                                incrementWithCreditLine(creditLineId,curAmount,true);
                            }
                        }
                    }
                    //Reversing the credit line amount when an edited Payment line is no longer of Credit Line payment type
                    if(null!=payType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType) && !((PersistenceObject)curPaymentLines.get(i)).isNewObject()
                       && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                        //Getting the previous payment type
                        String prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");
                        // Only lines that were credit line payments before the edit need a
                        // reversal. Lines that were never credit line payments leave credit
                        // balances alone.
                        if(null!=prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                            String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                            JSONObject mTransientJson=new JSONObject();
                            if(null!=mTransientData && mTransientData.length()>0)
                                mTransientJson = Utility.readJsonFromString(mTransientData);
                            String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                            //Removing credit line id transient data after updating the value
                            mTransientJson.remove("Trans_PayTypeCreditLineId");
                            mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                            String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                         "__ORACO__Amount_c");
                            BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                            // The negated previous amount gives back exactly what this line took
                            // from the credit line, e.g. a stored 40 becomes -40.
                            prevAmount=prevAmount.negate();
                            incrementWithCreditLine(creditLineId,prevAmount,true);

                        }
                    }
                    //Decreasing credit note value because of the Payment Lines have a Payment type of cash, check or eft
                    if(null!=payType && ("ORA_ACO_PAYMENT_TYPE_CASH".equals(payType)||
                                         "ORA_ACO_PAYMENT_TYPE_CHECK".equals(payType)||
                                         "ORA_ACO_PAYMENT_TYPE_ET".equals(payType))) {
                        // Credit balances change here only for cash, check and EFT lines. Other
                        // payment types were handled by the credit line branches above.
                        String payFor = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                        // Credit Note Transactions
                        if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                            String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                            JSONObject mTransientJson=new JSONObject();
                            if(null!=mTransientData && mTransientData.length()>0)
                                mTransientJson = Utility.readJsonFromString(mTransientData);
                            String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                            String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                            //Getting previous Credit Line and Credit Note Details
                            String prevCreditLineId=null,prevCreditNoteId=null;
                            // As with the credit line ids, an absent previous credit line or
                            // credit note id is left as null and means "not changed".
                            try{
                                prevCreditLineId = (String)mTransientJson.get("Trans_PrevCreditLineId");
                            }catch(Exception e){}
                            try{
                                prevCreditNoteId = (String)mTransientJson.get("Trans_PrevCreditNoteId");
                            }catch(Exception e){}
                            String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                            BigDecimal curAmount = new BigDecimal(payLineAmount);
                            //New Payment line is being added directly through the Payment Form
                            if(((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                decrementWithCreditLineCreditNote(creditLineId,creditNoteId,curAmount,true);
                            }
                            //Getting the values previously set for the payment line object in DB
                            else{
                                //getting the previous values of Pay For and Amount
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                          "__ORACO__PayFor_c");
                                String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                             "__ORACO__Amount_c");
                                if(null== prevAmountStr) prevAmountStr="0";
                                BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                //The previous pay for was credit and existing Credit Note & Credit Line are not the same
                                if(null!= prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    // Credit line changed: the full previous amount is reversed
                                    // against the old credit line and note before the full current
                                    // amount is applied to the new pair. The order matches the
                                    // credit line case above.
                                    if(null!=prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                        prevAmount=prevAmount.negate();
                                        decrementWithCreditLineCreditNote(prevCreditLineId,prevCreditNoteId,prevAmount,true);
                                        //Removing the previous credit line and credit note ids from Payment Lines
                                        mTransientJson.remove("Trans_PrevCreditLineId");
                                        mTransientJson.remove("Trans_PrevCreditNoteId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                        decrementWithCreditLineCreditNote(creditLineId,creditNoteId,curAmount,true);
                                    }
                                    //The credit line has not been changed
                                    if(null==prevCreditLineId) {
                                        //Credit notes is changed
                                        if(null!=prevCreditNoteId && !prevCreditNoteId.equals(creditNoteId)) {
                                            prevAmount=prevAmount.negate();
                                            decrementWithCreditLineCreditNote(creditLineId, prevCreditNoteId,prevAmount ,true);			                    	
                                            //Removing the previous credit note id
                                            mTransientJson.remove("Trans_PrevCreditNoteId");
                                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId,curAmount ,true);
                                        }
                                        //Credit Note is not changed
                                        else{
                                            // Same credit line and note: only the difference is
                                            // applied, e.g. 100 edited to 70 passes -30.
                                            BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                            decrementWithCreditLineCreditNote(creditLineId,creditNoteId,diffAmount,true);
                                        }			                    
                                    }
                                }
                                //Previous pay for was not credit
                                if(null!=prevPayFor && !"ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor) ) {
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount,true);
                                }			                
                            }
                        }
                        else{
                            // An existing cash, check or EFT line that was paying a credit note
                            // and now pays for something else has its previous amount reversed.
                            // All credit ids are removed from its transient data.
                            if(!((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                          "__ORACO__PayFor_c");
                                if(null!=prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                    JSONObject mTransientJson=new JSONObject();
                                    if(null!=mTransientData && mTransientData.length()>0)
                                        mTransientJson = Utility.readJsonFromString(mTransientData);
                                    String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                    String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                    //Removing credit line id transient data after updating the value
                                    mTransientJson.remove("Trans_CreditLineId");
                                    mTransientJson.remove("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_PrevCreditLineId");
                                    mTransientJson.remove("Trans_PrevCreditNoteId");
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                                 "__ORACO__Amount_c");
                                    if(null==prevAmountStr) prevAmountStr="0";
                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                    prevAmount=prevAmount.negate();
                                    decrementWithCreditLineCreditNote(creditLineId,creditNoteId,prevAmount,true);
                                }
                            }	                    
                        }
                    }
                }
            } 
            //Setting the Payment Lines Collection to the Data Control
            super.put("__ORACO__PaymentLineDSD_cMaster",curPaymentLines);
            //Cleanup of Credit Line and Credit Note Variable  from Application Credit Note Params
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}",null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditNoteParams}",null);
            //Cleanup of Invoice Param from application Scope
            AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParams}",null);
            
            // The flag is reused for the Payment Line scripts. The header scripts already passed
            // if execution reached this point.
            scriptFail=false;
            //PaymentTableLine -script before Save
            
            HashSet<Object> dirtyIds= new HashSet<Object> ();
            StringBuilder scriptOutcomeMsgs=new StringBuilder();
            // Payment Lines are committed only when no before-save script on the changed rows
            // fails. The after-save scripts run on the same set of dirty ids.
            if(!raiseBeforeSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", 
                                        "__ORACO__PaymentLineDSD_c", 
                                        "__ORACO__PaymentLineDSD_cMaster", scriptOutcomeMsgs)){
     
                super.commitType("__ORACO__PaymentLineDSD_cMaster");
                //PaymentTab -Script after Save
                raiseAfterSaveMultiRow(curPaymentLines, dirtyIds, "RecordName",
                                       "__ORACO__PaymentLineDSD_c", 
                                       "__ORACO__PaymentLineDSD_cMaster", scriptOutcomeMsgs);
            }
            else scriptFail=true;
    
            // Unlike the header step, the alert is raised even when the message buffer is empty.
            ScriptingUtil.showAlert("Activity",scriptOutcomeMsgs.toString());
        
            if(scriptFail) return false;
            //Copying the signature to existing Payment Attachment or creating a new attachment object
            String objectName = "Payment";
            // The signature is attached only after both the header and the lines were committed
            // without a script failure.
            copySignatureToAttachment((PersistenceObject)curPayments.get(0), objectName, Boolean.TRUE);
            
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return true;
    }


    /**
       Creates a Store Credit Transaction for the Payment Line when a Payment is being created, otherwise updates
       the amount of the matching credit Store Credit Transaction when the Payment Line amount has changed.
     */
    private void createStoreCreditTransactionForPayment(PersistenceObject paymentLinePO) {
        String LOG_METHOD = "createStoreCreditTransactionForPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        HashMap<String,String> storeCreditBalances = (HashMap<String,String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        /*
         *Creating a store credit transaction object out of Payment Line
         */
        try{
            CollectionOfPersistenceObjects storeCreditTransPOS =(CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            if(null==storeCreditTransPOS) {
                ArrayList<String> queryNames = new ArrayList<String>();
                // Outside demo mode the fetch uses the "default" query. In demo mode no query name
                // is passed.
                if(!isDemoMode())
                    queryNames.add("default");        
                // Rows 0 through 499 are requested. This fetch runs only when the data control
                // does not yet hold the collection.
                fetchObjects( "__ORACO__StoreCreditTrans_cMaster", queryNames,
                             0,499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                storeCreditTransPOS =(CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            }
            if(storeCreditTransPOS!=null) {
                // In create mode each Payment Line gets a new credit-type Store Credit Transaction
                // carrying its amount, account and legal entity.
                Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
                if(null!=isCreate && isCreate.booleanValue()) {
                    JSONObject empty =  Utility.readJsonFromString("{}");
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    PersistenceObject storeCreditTransPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCreditTrans_cMaster"),empty,true);
                    //Setting store credit transaction flag
                    storeCreditTransPO.setNewObject(true);
                    // Source system number, source system and record name are set with putXXX. The
                    // record name is built from the source system number just set, so it must be
                    // assigned first.
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSSN_c", AppUtilBean.generateSourceSystemNumber());
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSS_c",AppUtilBean.getSourceSystem());
                    storeCreditTransPO.putXXX("RecordName", AppUtilBean.generateRecordName(storeCreditTransPO.get("__ORACO__StoreCreditTransSSN_c"),1));
                    storeCreditTransPO.put("__ORACO__TransactionType_c","ORA_ACO_CREDIT_TXN_TYPE_CDT");
                    storeCreditTransPO.put("__ORACO__TransactionAmount_c",paymentLinePO.get("__ORACO__Amount_c"));
                    storeCreditTransPO.put("__ORACO__Account_Id_c",paymentLinePO.get("__ORACO__Account_Id_c"));
                    storeCreditTransPO.put("__ORACO__LegalEntity_Id_c",paymentLinePO.get("__ORACO__LegalEntity_Id_c"));
                    storeCreditTransPOS.add(storeCreditTransPO);
                }
                else{
                    String accountId = (String)paymentLinePO.get("__ORACO__Account_Id_c");
                    String legalEntityId = (String)paymentLinePO.get("__ORACO__LegalEntity_Id_c");
                    //getting the old amount value and new amount value
                    String oldAmount = (String)paymentLinePO.get("oldAmount");
                    String curAmount = (String)paymentLinePO.get("__ORACO__Amount_c");
                    //if the amount has been updated then data control has to be updated
                    if(null!=oldAmount && !oldAmount.equals(curAmount)) {
                        BigDecimal totalBalance = new BigDecimal(0);
                        int index=-1;
                        for(int i=0;i<storeCreditTransPOS.size();i++) {
                            PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                            String sctAccountId = (String)sctPO.get("__ORACO__Account_Id_c");
                            String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                            String sctAmount=(String)sctPO.get("__ORACO__TransactionAmount_c");
                            boolean isMatching = false;
                            // Account, legal entity and old amount are compared so that null
                            // matches only null, which avoids calling equals on a null field.
                            isMatching=(null==accountId)?(null==sctAccountId) : accountId.equals(sctAccountId);
                            isMatching=isMatching && ((null==legalEntityId)? (null==sctLegalEntityId) :legalEntityId.equals(sctLegalEntityId));
                            isMatching=isMatching && ((null==oldAmount)? (null==sctAmount):oldAmount.equals(sctAmount));
                            //Updating the existing credit transaction matching the Payment Line's Account, Legal Entity and old amount
                            if(isMatching && "ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c"))) {
                                sctPO.put("__ORACO__TransactionAmount_c", curAmount);
                                break;
                            }
                        }
                    }
                }
                // The collection is put back in both create and update mode, so a fetched or newly
                // added transaction reaches the data control.
                super.put("__ORACO__StoreCreditTrans_cMaster", storeCreditTransPOS);
            }
        } catch(Exception e) {
            // Exceptions are printed and not rethrown, so the caller carries on without a store
            // credit change.
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  /**
   * Returns "TRUE" or "FALSE" as a string, not a boolean. A null creditLineId is treated as valid
   * without any lookup.
   */
  public String validatePayTypeCreditLineAmountUsed(String creditLineId, String accountId, String payLineId)
  {
    String retVal = "TRUE";
    
    if(null == creditLineId) return retVal;
  
    //Get the Credit Line Record and its attributes
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}" , creditLineId);
    fetchCreditLineDetail();
    CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CreditLineDSD_cDetail");
    PersistenceObject creditLinePO = null;
    if (null != creditLineCollection && creditLineCollection.size() > 0){
      creditLinePO = (PersistenceObject)creditLineCollection.get (0);
    } 
    
    try {
    
      boolean creditLineAlreadyUsed = false;
      
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);
      CollectionOfPersistenceObjects currentPaymentLineCollection; 
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames;    
      //Fetch the account's payment lines
      queryNames = new ArrayList<String>();
      if(!isDemoMode())
        queryNames.add("ByAccountId");
      // The "ByAccountId" query reads the account from pageFlowScope, so it is set before the
      // fetch; in demo mode no query name is added.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
  
      // Up to 500 payment lines of the account are fetched (offset 0 to 499); lines beyond that
      // are not counted toward the credit line's usage.
      currentPaymentLineCollection = tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", null, 
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      if(null != currentPaymentLineCollection) {
        for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
          PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
          
          String curPayType = (String)curRow.get("__ORACO__Type_c");
          String curCreditLineId = null;
          String curPayLineId = (String)curRow.get("Id");
  
          
          // The line being validated is skipped by Id, so its own amount is not counted twice.
          // curPayLineId is dereferenced here, so a fetched credit-line row without an Id throws
          // and the method falls through to return "TRUE".
          if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType) && !(curPayLineId.equals(payLineId))) {
            //Get previous Credit Line from Trans Data
            String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
  
            JSONObject mTransientJson = new JSONObject();
            if (null != curTransientData && curTransientData.length() > 0) 
            {
              mTransientJson = Utility.readJsonFromString(curTransientData);
              try {
                curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                //Do nothing
              }
              
              if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                    creditLineAlreadyUsed = true;
                    prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                    if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                    totalPrevNotesUsed++;                                            
              }
              
            } 
          }//End If for Pay Line present
        } // End For Loop
      }
      
      //Also present in current collection               
      currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if(null != currentPaymentLineCollection) {
        for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
          PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
          
          String curPayType = (String)curRow.get("__ORACO__Type_c");
          String curCreditLineId = null;
  
          
          if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)) {
            //Get previous Credit Line from Trans Data
            String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
  
            JSONObject mTransientJson = new JSONObject();
            if (null != curTransientData && curTransientData.length() > 0) 
            {
              mTransientJson = Utility.readJsonFromString(curTransientData);
              try {
                curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                //Do nothing
              }
              
              if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                    creditLineAlreadyUsed = true;
                    prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                    if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                    prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                    totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                    totalPrevNotesUsed++;                                            
              }
              
            } 
          }//End If for Pay Line present
        } // End For Loop
      }
  
      OfflineCache offCache = new OfflineCache();
      String creditAvailableAmtStr;
      String notesAvailableStr;
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // The cached available amount is only read when some other line already uses this credit
      // line; otherwise creditAvailableAmt stays 0 and the check below passes. Example: cached
      // 1000, prior lines 600 and 500 give -100, so "FALSE".
      if(creditLineAlreadyUsed) {
        //Get the Available Values in prefs
        creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
        if (null == creditAvailableAmtStr) creditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
        notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");     
        if (null == notesAvailableStr) notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);    
        //Subtract the previously used amounts from what is available
        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable = notesAvailable.intValue() - totalPrevNotesUsed.intValue();
      }
      
      String errorMsg = null;     
      // Only the amount decides the result; notesAvailable and errorMsg are computed but never
      // affect retVal. Any exception, including a non-numeric amount, leaves retVal at "TRUE".
      if(creditAvailableAmt.compareTo(BigDecimal.ZERO) < 0) retVal = "FALSE";
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Applies the credit line chosen in applicationScope to the payment line payLineId, after
   * checking note count and remaining credit. Failures show an alert and leave the line unchanged.
   */
  public void setPaymentLinePayTypeCreditLine(String payLineId, String accountId)
  {   
    final String LOG_METHOD = "setPaymentLinePayTypeCreditLine()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    //Get the CreditLine PO
    PersistenceObject creditLinePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    //reset in Application scope
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}" , null);    
    //Scroll back to pay line Subheader
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}" , "yes");    
    
    if(null == creditLinePO) return;

    String creditLineId = (String)creditLinePO.get("Id");    

    String NumOfNotesAllowedStr = (String)creditLinePO.get("__ORACO__NoOfNotesAllowed_c");
    // Null or empty counts become 0; a non-numeric value throws NumberFormatException before the
    // try block and is not caught here.
    if(null == NumOfNotesAllowedStr || "".equals(NumOfNotesAllowedStr)) NumOfNotesAllowedStr = "0";
    Integer numOfNotesAllowed =  new Integer(NumOfNotesAllowedStr);                    
    String NotesInUseStr = (String)creditLinePO.get("__ORACO__NotesInUse_c");
    if(null == NotesInUseStr || "".equals(NotesInUseStr)) NotesInUseStr = "0";
    Integer notesInUse =  new Integer(NotesInUseStr); 
    String creditNoteValidationMsg = null;
    creditNoteValidationMsg = validateCreditNotes(creditLineId, numOfNotesAllowed, notesInUse);

    // A non-null message from validateCreditNotes stops the assignment before any payment line is
    // read.
    if(null != creditNoteValidationMsg){
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
        AdfmfJavaUtilities.getFeatureId(), 
        "navigator.notification.alert", 
        new Object[] { "\n"+creditNoteValidationMsg,
        null, 
        resourceBundle.getString("Header.Warning1"), 
        resourceBundle.getString("Action.OK3") });
        return;
    }

    try {
    
      boolean creditLineAlreadyUsed = false;
      
      String prevCreditLimitAmtUsedStr = null;
      BigDecimal prevCreditLimitAmtUsed = new BigDecimal(0);
      BigDecimal totalPrevCreditAmtUsed = new BigDecimal(0);
      Integer totalPrevNotesUsed = new Integer(0);
      CollectionOfPersistenceObjects currentPaymentLineCollection; 
      TypeLibrary tlib = TypeLibrary.getInstance();
      ArrayList<String> queryNames;    
      //Fetch the account's payment lines
      queryNames = new ArrayList<String>();
      if(!isDemoMode())
        queryNames.add("ByAccountId");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);
  
      currentPaymentLineCollection = tlib.getPersistenceObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", null, 
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      PersistenceObject currentPaymentLine = null;
      // Returning here, and at the null check below, skips the success path silently without an
      // alert.
      if(null == currentPaymentLineCollection) return;
      for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
        PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
        
        String curPayType = (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;
        String curPayLineId = (String)curRow.get("Id");

        
        // The target pay line itself is excluded so reassigning the same credit line does not
        // count against itself.
        if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType) && !(curPayLineId.equals(payLineId))) {
          //Get previous Credit Line from Trans Data
          String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          if (null != curTransientData && curTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(curTransientData);
            try {
              curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
            } catch (Exception e) {
              //Do nothing
            }
            
            if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                  creditLineAlreadyUsed = true;
                  prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                  if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                  prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                  totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                  totalPrevNotesUsed++;
                                          
            }
            
          } 
        }//End If for Pay Line present
      } // End For Loop
      
      //Also present in current collection               
    
      currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      currentPaymentLine = null;
      if(null == currentPaymentLineCollection) return;
      for(int j = 0; j < currentPaymentLineCollection.size(); j++) {
        PersistenceObject curRow = (PersistenceObject) currentPaymentLineCollection.get(j);
        
        String curPayType = (String)curRow.get("__ORACO__Type_c");
        String curCreditLineId = null;

        
        if(null != curPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPayType)) {
          //Get previous Credit Line from Trans Data
          String curTransientData = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          if (null != curTransientData && curTransientData.length() > 0) 
          {
            mTransientJson = Utility.readJsonFromString(curTransientData);
            try {
              curCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
            } catch (Exception e) {
              //Do nothing
            }
            
            if(null != curCreditLineId && curCreditLineId.equals(creditLineId)) {
                  creditLineAlreadyUsed = true;
                  prevCreditLimitAmtUsedStr = (String) ((PersistenceObject)currentPaymentLineCollection.get(j)).get("__ORACO__Amount_c");
                  if(null == prevCreditLimitAmtUsedStr) prevCreditLimitAmtUsedStr = "0";
                  prevCreditLimitAmtUsed = new BigDecimal(prevCreditLimitAmtUsedStr);
                  totalPrevCreditAmtUsed = totalPrevCreditAmtUsed.add(prevCreditLimitAmtUsed);
                  totalPrevNotesUsed++;                                            
            }
            
          } 
        }//End If for Pay Line present
      } // End For Loop
      
      OfflineCache offCache = new OfflineCache();
      String creditAvailableAmtStr;
      String notesAvailableStr;
      Integer notesAvailable = new Integer(0);
      BigDecimal creditAvailableAmt = new BigDecimal(0);
      // The first use of a credit line seeds the cache with its original available credit and free
      // notes (allowed minus in use, e.g. 5 - 2 = 3). Later uses read those seeds and subtract the
      // amounts of the other lines.
      if(creditLineAlreadyUsed) {
        //Get the Available Values in prefs
        creditAvailableAmtStr = offCache.getPreference(creditLineId + "_AmtAvail");
        if (null == creditAvailableAmtStr) creditAvailableAmtStr = "0";
     
        creditAvailableAmt = new BigDecimal(creditAvailableAmtStr);
        notesAvailableStr = offCache.getPreference(creditLineId + "_NotesAvail");     
        if (null == notesAvailableStr) notesAvailableStr = "0";
        notesAvailable = new Integer(notesAvailableStr);    
        //Subtract the previously used amounts from what is available
        creditAvailableAmt = creditAvailableAmt.subtract(totalPrevCreditAmtUsed);
        notesAvailable = notesAvailable.intValue() - totalPrevNotesUsed.intValue();
    
      }
      else {
        //Credit line not used yet...
        //Credit Line's amount available
        String origCreditAvailableAmtStr = (String)creditLinePO.get("__ORACO__AvailableCredit_c");
        if(null == origCreditAvailableAmtStr) origCreditAvailableAmtStr = "0";
        creditAvailableAmt = new BigDecimal(origCreditAvailableAmtStr);
       notesAvailable = numOfNotesAllowed.intValue() - notesInUse.intValue();
        // These preference keys are shared with validatePayTypeCreditLineAmountUsed, which reads
        // the same "_AmtAvail" and "_NotesAvail" suffixes.
        offCache.addPreference(creditLineId + "_AmtAvail" , creditAvailableAmt.toString());
        offCache.addPreference(creditLineId + "_NotesAvail" , notesAvailable.toString());
      }
      
      String errorMsg = null;     

      // Only exactly zero notes is rejected; a negative remainder passes this check.
      if(notesAvailable.intValue() == 0) {
        errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      }
      // The amount check runs second and overwrites the notes message when both fail, so only the
      // amount message is shown.
      if(creditAvailableAmt.compareTo(BigDecimal.ZERO) <= 0) 
        errorMsg = resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");

      if(null != errorMsg) {
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
        AdfmfJavaUtilities.getFeatureId(), 
        "navigator.notification.alert", 
        new Object[] { "\n"+errorMsg,
        null, 
        resourceBundle.getString("Header.Warning1"), 
        resourceBundle.getString("Action.OK3") });
        return;
      }


      // Changes apply to the in-memory collection, the same one scanned above, and stop at the
      // first row whose Id matches payLineId.
      for(int i=0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i); 
        if (null != currentPaymentLine &&
            null != currentPaymentLine.get("Id") &&
                payLineId.equals((String)currentPaymentLine.get("Id")) 
           ) 
        {
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__ORACO__CreditLineNumber_c", creditLinePO.get("RecordName"));
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditAvailable", creditAvailableAmt );
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CreditNoteAvailable", notesAvailable);
    
          Boolean isNewObject = ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
    
          String prevCreditLineId = null;
          String mTransientData = (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          // Existing transient keys are removed and then written again below, so stale available
          // values from an earlier selection are replaced.
          if (null != mTransientData && mTransientData.length() > 0) {
            mTransientJson = Utility.readJsonFromString(mTransientData);
            mTransientJson.remove("Trans_CreditAvailable");
            mTransientJson.remove("Trans_CreditNoteAvailable");
            // The previous credit line is taken only for rows already saved; for new rows nothing
            // is recorded as the previous one.
            if (!isNewObject)
              try {
                prevCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
              } catch (Exception e) {
                prevCreditLineId = null;
              }
    
            mTransientJson.remove("Trans_PayTypeCreditLineId");   
          } 
          
          mTransientJson.put("Trans_PayTypeCreditLineId", creditLineId);
          // The JSON keeps the credit line's original availability, while the putXXX calls above
          // store the figures after other lines' usage.
          mTransientJson.put("Trans_CreditAvailable" , creditLinePO.get("__ORACO__AvailableCredit_c"));
          mTransientJson.put("Trans_CreditNoteAvailable" , (numOfNotesAllowed.intValue() - notesInUse.intValue()));
    
          // The previous id is recorded only when it differs, so reselecting the same credit line
          // leaves no previous-line entry.
          if(null != prevCreditLineId && !prevCreditLineId.equals(creditLineId))
            mTransientJson.put("Trans_PrevPayTypeCreditLineId", prevCreditLineId);
          ((PersistenceObject)currentPaymentLineCollection.get(i)).putXXX("Trans_CurPayTypeCreditLineId", creditLineId);
          ((PersistenceObject)currentPaymentLineCollection.get(i)).put("__transientData", mTransientJson.toString());
          
          break;
        }
      }
      // The changed collection is put back into the data control so bindings see the update.
      super.put("__ORACO__PaymentLineDSD_cMaster", currentPaymentLineCollection);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }    
  }

  
  /**
   * Sums __ORACO__Amount_c over the in-memory payment lines into the amount binding. Null or empty
   * amounts count as 0; a non-numeric one throws, is logged, and leaves the binding unchanged.
   */
  public void calculatePaymentLineTotal() 
{
    final String LOG_METHOD = "calculatePaymentLineTotal()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {

      CollectionOfPersistenceObjects currentPaymentLineCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
      PersistenceObject currentPaymentLine = null;
      if(null == currentPaymentLineCollection) return;
      BigDecimal paymentTotal = new BigDecimal(0);
      for(int i=0; i < currentPaymentLineCollection.size(); i++) {
        currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i); 
        String curPayLineAmtStr = (String)currentPaymentLine.get("__ORACO__Amount_c");
        if(null == curPayLineAmtStr || "".equals(curPayLineAmtStr)) curPayLineAmtStr = "0";
        BigDecimal curPayLineAmount = new BigDecimal(curPayLineAmtStr);
        paymentTotal = paymentTotal.add(curPayLineAmount);
      }
      AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Amount_c.inputValue}", paymentTotal);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    } 
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /**
   * The coupon value defaults to "0" before the search, so an unknown or null couponId yields "0".
   * Name and id are set only on a match.
   */
  public void getCouponValue(String couponId){  
    ArrayList<String> queryNames = new ArrayList<String>();   
    // The "default" query is only added outside demo mode; the coupon fetch reads
    // pageFlowScope.couponId, so it is set before the fetch.
    if (!isDemoMode())
        queryNames.add("default");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.couponId}" , couponId);
    
    fetchObjects("__ORACO__Coupon_cMaster", queryNames, 0, 499, "default" ,TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    
    CollectionOfPersistenceObjects couponsColl = (CollectionOfPersistenceObjects)super.get("__ORACO__Coupon_cMaster");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}","0");
 
    if (couponsColl != null) {
        for (int i = 0; i < couponsColl.size(); i++) {
              String couponValue = (String) ((PersistenceObject)couponsColl.get(i)).get("__ORACO__CouponValue_c");
              String curCouponId = (String)((PersistenceObject)couponsColl.get(i)).get("Id");
              String curCouponName = (String)((PersistenceObject)couponsColl.get(i)).get("RecordName");
              // The Id match ignores case, and only the first matching coupon is used.
              if(null != couponId && couponId.equalsIgnoreCase(curCouponId)){
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponValue}" , couponValue);
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponId}" , couponId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.CouponName}" , curCouponName);
                  return;
              }
        }
    }
    
    
  }

  
  public void setPaymentLinePayToCreditLine(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToCreditLine()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The selection is read and then cleared before the null check, so each pick is used at most
    // once, even if no payment line matches or an exception follows.
    PersistenceObject creditLinePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}", null);
    // This flag is set before the null check, so it is raised even when nothing was selected.
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    if(null == creditLinePO) 
      return;
    try{
        
         
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            
            String creditLineId = (String) creditLinePO.get("Id");
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditLine_c", creditLinePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSS_c", creditLinePO.get("__ORACO__CreditLineSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSSN_c", creditLinePO.get("__ORACO__CreditLineSSN_c"));            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c", creditLinePO.get("__ORACO__LegalEntity_Id_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c", creditLinePO.get("__ORACO__LegalEntity_c"));
                        
            //  reset CreditNote values in PL if changing CreditLine
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c", null);
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c", null);

            
            Boolean isNewObject = ((PersistenceObject)(currentPaymentLineCollection.get(i))).isNewObject();
            String prevCreditLineId = null;
            String prevCreditNoteId = null;
            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            // A line with no transient data starts from an empty JSON object, so the id keys below
            // are always written into a valid document.
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // Previous ids are read only for lines that already exist in storage. A new line has
              // no stored assignment to reverse.
              if (!isNewObject) {
                try{
                  // getString throws when the key is absent. The catch below then leaves the
                  // previous credit line id null, so no "previous" keys are recorded for that
                  // line.
                  prevCreditLineId = mTransientJson.getString("Trans_CreditLineId");
                  prevCreditNoteId = mTransientJson.getString("Trans_CreditNoteId");
                }catch(Exception e){
                  prevCreditLineId = null;
                }
              }
              // The old key is removed before the put below, so the transient data holds exactly
              // one current credit line id.
              mTransientJson.remove("Trans_CreditLineId");
            }           
            
            mTransientJson.put("Trans_CreditLineId", creditLineId);
            
            // The previous ids are recorded only when the credit line actually changes. Picking
            // the same line again keeps any earlier "previous" entries.
            if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId)) {
              mTransientJson.put("Trans_PrevCreditLineId", prevCreditLineId);
              mTransientJson.put("Trans_PrevCreditNoteId", prevCreditNoteId);
            }
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            // Only the first line whose Id matches is updated. Duplicate Ids beyond it are left
            // alone.
            break;
          }                      
        }  
        // The changed collection is stored back under the same key so the data control reflects
        // the edits. This is skipped on the early returns.
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);
        
      }catch(Exception e){
        // Any failure is only logged. Fields already written to the line stay changed.
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
      
    }

  
  public void setPaymentLinePayToCreditNote(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToCreditNote()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // The selection is consumed in the same way as the credit line selection, before the null
    // check.
    PersistenceObject creditNotePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditNotePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditNotePO}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    if(null == creditNotePO) 
      return;
    try{
        
        
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            //    do not update LegalEntity values, those should match
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c", creditNotePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c", creditNotePO.get("__ORACO__CreditNoteSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c", creditNotePO.get("__ORACO__CreditNoteSSN_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c", creditNotePO.get("__ORACO__CreditNoteLN_c"));
            
          Boolean isNewObject = ((PersistenceObject)(currentPaymentLineCollection.get(i))).isNewObject();
          String prevCreditNoteId = null;            
            String creditNoteId = (String) creditNotePO.get("Id");

            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // As for credit lines, a new line never records a previous credit note id. A missing
              // key yields null through the catch.
              if (!isNewObject) {
                try{
                  prevCreditNoteId = mTransientJson.getString("Trans_CreditNoteId");
                }catch(Exception e){
                  prevCreditNoteId = null;
                }
              }
              mTransientJson.remove("Trans_CreditNoteId");
            }           
                      
            mTransientJson.put("Trans_CreditNoteId", creditNoteId);

            // The previous note id is kept only when the note really changes, so deletion can
            // later restore the original note.
            if (null != prevCreditNoteId && !creditNoteId.equals(prevCreditNoteId)) {
              mTransientJson.put("Trans_PrevCreditNoteId", prevCreditNoteId);
            }
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            // Only the first matching line is updated.
            break;
          }                      
        }  
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);

      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
    
    }

  
  public void setPaymentLinePayToInvoice(String payLineId){
    String LOG_METHOD = "setPaymentLinePayToInvoice()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    PersistenceObject invoicePO = (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedInvoicePO}");
    AdfmfJavaUtilities.setELValue("#{applicationScope.selectedInvoicePO}", null);
    AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}","yes");
    // As above, the selected invoice is cleared before this check, so a cancelled or repeated call
    // does nothing.
    if(null == invoicePO) 
      return;
    try{
        
        
        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        PersistenceObject currentPaymentLine = null;
        if(null == currentPaymentLineCollection)
          return;        
        for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
          currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
          if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){
            String invoiceId=(String)invoicePO.get("Id");
            Object leForInvoice = invoicePO.get("__ORACO__LegalEntity_Id_c");
            
            // Validation runs before any field is written. A rejected invoice leaves the payment
            // line and the stored collection untouched, because the return skips the put at the
            // end.
            if (!validateCreditLineForInvoice(invoiceId, leForInvoice, null, null, currentPaymentLine))
            {
              String validationMsg = resourceBundle.getString("ACO_SELECT_CREDIT_LINE");                 
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"navigator.notification.alert",
                    new Object[]{ "\n"+ validationMsg ,
                                 null,
                               resourceBundle.getString("Header.Warning1"),
                               resourceBundle.getString("Action.OK3")}); 
                return;
            }
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__PayToInvoice_c", invoicePO.get("RecordName"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__InvoiceSS_c", invoicePO.get("__ORACO__InvoiceSS_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__InvoiceSSN_c", invoicePO.get("__ORACO__InvoiceSSN_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c", invoicePO.get("__ORACO__LegalEntity_Id_c"));
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c", invoicePO.get("__ORACO__LegalEntity_c"));
            
                
            String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
            JSONObject mTransientJson = new JSONObject();
            if(null != mTransientData){
              mTransientJson =  Utility.readJsonFromString(mTransientData);
              // Only the invoice id key is replaced. Other transient keys, such as credit line or
              // note ids, survive.
              mTransientJson.remove("Trans_InvoiceId");
            }
            mTransientJson.put("Trans_InvoiceId", invoiceId);
            
            ((PersistenceObject)(currentPaymentLineCollection.get(i))).put("__transientData",mTransientJson.toString());    
            break;
            
          }                      
        }  
        super.put("__ORACO__PaymentLineDSD_cMaster",currentPaymentLineCollection);
        
      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      }
    
    }


  // Returns null string if credit lines are available
  // Returns string with error message if credit lines are not available for below conditions:
  // - credit notes availale to use is zero
  // - credit notes in dispute
  // - credit notes past due date
  private String validateCreditNotes(String creditLineId, Integer numOfNotesAllowed, Integer notesInUse) {  
    // A null result means the credit line can be used. The first failing rule found decides the
    // message.
    String errorMsg = null;
    
    // Both counts are unboxed here, so a null count throws. Only an exact zero is rejected; a
    // negative difference passes this check. For example, 3 allowed minus 3 in use gives 0, which
    // is rejected.
    Integer notesAvailableCnt = numOfNotesAllowed - notesInUse;
    if (notesAvailableCnt == 0) {
      errorMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
      return (errorMsg);
    }
    
    // The credit line id must be in pageFlowScope before the fetch, because the "default" query is
    // run after it is set.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", creditLineId);
    ArrayList<String> queryNames1 = new ArrayList<String>();
    queryNames1.add("default");
    String shapeTypeName2 = "__ORACO__CreditNoteDSD_cMaster";
    
    // This fetches rows 0 to 499 only. Notes beyond that range are not checked.
    fetchObjects(shapeTypeName2, queryNames1, 0, 499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    
    CollectionOfPersistenceObjects creditNotesCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName2);
    
    if (null != creditNotesCollection) 
    {
      for(int i=0; i<creditNotesCollection.size(); i++)
      {
        PersistenceObject curPO = (PersistenceObject)creditNotesCollection.get(i);

        String isInDispute = (String)curPO.get("__ORACO__InDispute_c");
        Object dueDate = curPO.get("__ORACO__DueDate_c");

        // The dispute check comes before the due-date check, so a note that is both disputed and
        // overdue reports the dispute.
        if (null!=isInDispute && isInDispute.equals("true"))
        {
          errorMsg = "Selected credit line have credit notes in dispute.";
          return (errorMsg);
        }
        else if (null!=dueDate && getIsDateInPast(dueDate))
        {
          errorMsg = resourceBundle.getString("ACO_CREDIT_NOTES_PAST_DUE");
          return (errorMsg);
        }
      }
    }

    return (errorMsg);
  }


  /**
   * Dates are parsed as ISO timestamps with a zone offset, e.g. "yyyy-MM-ddTHH:mm:ss+hh:mm". The
   * user date format read below does not affect parsing.
   */
  public Boolean getIsDateInPast(Object inputDate) 
  {

    if (inputDate == null)
      return false;

    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    String df = null;
    
    if (userSettingsBean != null) {
      // This throws if the setting is missing, since toString is called on the value directly.
      df = userSettingsBean.get("DateFormat").toString();
    }

    if (df == null || df.equals("")) {
      df = "MM/dd/yyyy";
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
    Calendar today = Calendar.getInstance();
    Calendar day = Calendar.getInstance();
    
    try {
      // A non-String input fails this cast with an exception the catch does not handle.
      day.setTime(sdf.parse((String)inputDate));
    } catch (ParseException e) {
    }

    Boolean isDateInPast = false;

    // The result is positive when the date lies before now.
    int result = today.getTime().compareTo(day.getTime());
    
    // A date is in the past only if it is strictly earlier and on a different calendar day. Any
    // time earlier today counts as not past. Year and day-of-year are compared so that the same
    // day number in another year still differs.
    if ((result >= 0) && (today.get(Calendar.YEAR) != day.get(Calendar.YEAR) || (today.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)))) 
    {
      if (result > 0) 
      {
        isDateInPast = true;
      }
      else 
      {
        isDateInPast = false;
      }
    }

    return (isDateInPast);
  }

  
  /**
   * Returns the credit line id stored in the line's transient data. Returns null when there is no
   * collection, no matching line, or no stored id.
   */
  public String getPaymentLineCurCreditLineId(String payLineId){
    String LOG_METHOD = "getPaymentLineCurCreditLineId()"; 
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String creditLineId = null;
    try{
          
          CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
          PersistenceObject currentPaymentLine = null;
          if(null == currentPaymentLineCollection)
            return null;
          
          for(int i = 0; i<currentPaymentLineCollection.size(); i++) {
            currentPaymentLine = (PersistenceObject)currentPaymentLineCollection.get(i);
            if( null != currentPaymentLine && null != currentPaymentLine.get("Id") && payLineId.equals((String)currentPaymentLine.get("Id"))){        
              String mTransientData = (String)((PersistenceObject)(currentPaymentLineCollection.get(i))).getTransientData();
              JSONObject mTransientJson =  new JSONObject();
              if(null != mTransientData){
                mTransientJson =  Utility.readJsonFromString(mTransientData);                
              }
              // getString throws when the key is absent. The exception is logged and null is
              // returned.
              creditLineId = mTransientJson.getString("Trans_CreditLineId");  
              return creditLineId;
            }                      
          }  
      
      }catch(Exception e){
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    return creditLineId;
  }

  
 /**
  * Reverses the line's effect on credit lines, credit notes and store credit before deleting it.
  * Totals and row counts are then refreshed, even when no row matches.
  */
 public void deletePaymentLine(String rowKey) 
 {  
    String LOG_METHOD = "deletePaymentLine()";
    try {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        
        PersistenceObject curPaymentLinePO = null;
        
        if (null != curPaymentLines) {
            for (int i = 0; i<curPaymentLines.size(); i++) {
                String curRowKey = ((PersistenceObject)( curPaymentLines.get(i) )).getKey();
                String curPaymentLineId =(String) ((PersistenceObject)( curPaymentLines.get(i) )).get("Id");
                
                // The key is checked against the row key, not the Id.
                if(curRowKey.equals(rowKey)) {
                    // A new line was never saved, so only the store credit balance is restored. It
                    // is then dropped from the in-memory collection without calling deleteItem.
                    if(((PersistenceObject)( curPaymentLines.get(i) )).isNewObject()) {
                      // if payment line is new then we can just delete it without worrying about the credit line and credit note details.                     
                        restoreStoreCreditBalance((PersistenceObject)( curPaymentLines.get(i) ), true);
                        curPaymentLines.remove(i);                        
                        break;
                    }    
                    
                    String prevPayType;
                    String prevAmountStr;
                    BigDecimal prevAmount;

                    // Stored values are used, not the edited ones, so the reversal matches what
                    // was actually applied.
                    prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__Type_c");
                    prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__Amount_c");  
                    // A missing stored amount reverses nothing, because it is treated as zero.
                    if (null == prevAmountStr)
                      prevAmountStr = "0";
                      
                    prevAmount = new BigDecimal(prevAmountStr);
                    // The amount is negated to undo the payment. For example, a stored 25.00
                    // becomes -25.00 when passed to the credit updates below.
                    prevAmount = prevAmount.negate();
                    
                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) 
                    {                  
                          //  For the original credit line, add back amount of payment
                           //   JSON data has old creditlineid if changed, otherwise has new/original cl
                          String mTransientData = (String)((PersistenceObject)(curPaymentLines.get(i))).getTransientData();
                          JSONObject mTransientJson = new JSONObject();
                          if(null != mTransientData && mTransientData.length() > 0){
                            mTransientJson =  Utility.readJsonFromString(mTransientData);                
                          }
                          String creditLineId = (String) mTransientJson.get("Trans_PayTypeCreditLineId");
                          String prevCreditLineId = null;
                          try{
                            prevCreditLineId = (String) mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                          }catch(Exception e){};   
                          
                          // If the credit line changed since saving, the original line is the one
                          // credited back.
                          if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId))  
                            creditLineId = prevCreditLineId;
                          
                          incrementWithCreditLine(creditLineId, prevAmount, true);                          
                          
                    } else if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_STORECR".equals(prevPayType)) {  
                        // The transaction is deleted before the balance is restored, in this
                        // order.
                        deleteStoreCreditTransaction((PersistenceObject)(curPaymentLines.get(i)));
                        restoreStoreCreditBalance((PersistenceObject)( curPaymentLines.get(i) ), false);
                    }

                    String prevPayFor;
                    prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c","__ORACO__PayFor_c");
                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                      //For the original credit line / note, add back amount of payment
                      String mTransientData = (String)((PersistenceObject)(curPaymentLines.get(i))).getTransientData();
                      JSONObject mTransientJson = new JSONObject();
                      if(null != mTransientData && mTransientData.length() > 0){
                        mTransientJson =  Utility.readJsonFromString(mTransientData);                
                      }


                      String creditLineId = (String) mTransientJson.get("Trans_CreditLineId");
                      String creditNoteId = (String) mTransientJson.get("Trans_CreditNoteId");
                      String prevCreditLineId = null;
                      String prevCreditNoteId = null;
                      
                      try{
                        prevCreditLineId = (String) mTransientJson.get("Trans_PrevCreditLineId");
                      }catch(Exception e){};   
                      
                      try{
                        prevCreditNoteId = (String) mTransientJson.get("Trans_PrevCreditNoteId");
                      }catch(Exception e){};   
                      
                      // For both ids, the original stored credit line and credit note take
                      // precedence over the ones chosen since.
                      if (null != prevCreditLineId && !creditLineId.equals(prevCreditLineId))  
                        creditLineId = prevCreditLineId;
                      if (null != prevCreditNoteId && !creditNoteId.equals(prevCreditNoteId))  
                        creditNoteId = prevCreditNoteId;
                                                       
                      decrementWithCreditLineCreditNote(creditLineId, creditNoteId, prevAmount, true);           

                    }
                   
                    // This runs only for lines already stored, after all balance reversals.
                    super.deleteItem("__ORACO__PaymentLineDSD_cMaster", rowKey);
                    break;
                }
            }
        }
        // The total is recalculated before the refresh, so the UI shows the reduced total.
        calculatePaymentLineTotal();
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");

        CollectionOfPersistenceObjects currentPaymentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        // This assumes the collection exists. If it is null, the exception is caught and logged,
        // and the counts are not updated.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",currentPaymentLineCollection.size());
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",0);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);       
    }catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }


    private void deleteStoreCreditTransaction(PersistenceObject curPaymentLinePO)
            {
        try{
            // A missing isCreate flag is treated like false, so the lookup and delete run unless
            // the page is known to be creating.
            Boolean isCreate = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            if (isCreate == null || !isCreate){
                String amount = (String) curPaymentLinePO.get("__ORACO__Amount_c");
                String accountId = (String) curPaymentLinePO.get("__ORACO__Account_Id_c");
                String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
                CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCreditTrans_cMaster");
                // When the collection is not loaded yet it is fetched once, rows 0 to 499; in demo
                // mode no query name is passed.
                if (null == storeCreditTransPOS) {
                    ArrayList<String> queryNames = new ArrayList<String>();
                    if (!isDemoMode())
                        queryNames.add("default");
                    fetchObjects("__ORACO__StoreCreditTrans_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    storeCreditTransPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCreditTrans_cMaster");
                }

                if ((storeCreditTransPOS != null) && (!storeCreditTransPOS.isEmpty())){
                    String keyToRemove = null;
                    for (int i = 0; i < storeCreditTransPOS.size(); i++) {
                        PersistenceObject sctPO = (PersistenceObject) storeCreditTransPOS.get(i);
                        String sctAmount = (String) sctPO.get("__ORACO__TransactionAmount_c");
                        String sctAccountId = (String) sctPO.get("__ORACO__Account_Id_c");
                        String sctLegalEntityId = (String) sctPO.get("__ORACO__LegalEntity_Id_c");
                        // Proper null handling in comparison
                        boolean isMatching = false;
                        // All three fields must match, and two nulls count as equal, so a payment
                        // line with no account matches a transaction with no account.
                        isMatching = (accountId == null) ? (sctAccountId == null) : accountId.equals(sctAccountId);
                        isMatching = isMatching && ((legalEntityId == null) ? (sctLegalEntityId == null) : legalEntityId.equals(sctLegalEntityId));
                        // Amounts are compared as strings, so "10" and "10.00" do not match even
                        // though they are the same number.
                        isMatching = isMatching && ((amount == null) ? (sctAmount == null) : amount.equals(sctAmount));
                        // Only credit-type transactions qualify; a debit row with the same
                        // account, legal entity and amount is left alone.
                        if (isMatching && ("ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c")))){
                            keyToRemove = sctPO.getKey();
                            break;
                        }
                    }
                    // The delete runs even when no row matched, so keyToRemove can still be null
                    // here; only the first matching row is ever removed.
                    super.deleteItem("__ORACO__StoreCreditTrans_cMaster", keyToRemove);
                }
            }
        }
        catch (Exception e){
            e.getMessage();
        }
    }


    /**
     * to add the selected product to the shopping cart on click of add to shopping cart
    */
    private void addToShoppingCart(PersistenceObject promoProductPO, Integer qty, Integer promoProdDisc,String accountId) {
        Integer cartCount =    (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
        String itemId1 = (String) promoProductPO.get("__ORACO__Item_Id1_c");
        String itemId2 = (String) promoProductPO.get("__ORACO__Item_Id2_c");
        String itemC = (String) promoProductPO.get("__ORACO__Item_c");
        String uomValue = (String) promoProductPO.get("__ORACO__UOMValue_c");
        String uom = (String) promoProductPO.get("__ORACO__UOM_c");
        String discountStr = (String) promoProductPO.get("__ORACO__Discount_c");

        if(null == discountStr || "".equals(discountStr))
            discountStr="0";
        // A discount that is not numeric throws NumberFormatException here, and this method has no
        // catch around it.
        BigDecimal discount = new BigDecimal(discountStr);
        String unitPrice = (String) promoProductPO.get("__ORACO__UnitPrice_c");

        if(null == unitPrice || "".equals(unitPrice))
            unitPrice="0";
        String promoId = (String) promoProductPO.get("__ORACO__Promotion_Id_c");
        String salesProdId = (String) promoProductPO.get("__ORACO__SalesProduct_Id_c");
        String salesProdName = (String) promoProductPO.get("__ORACO__SalesProduct_c");
        BigDecimal promoProdDiscDec = new BigDecimal(promoProdDisc.intValue());
        // A nonzero promotion discount replaces the product's own discount; zero means keep the
        // product value.
        if(promoProdDisc.intValue() != 0)
            discount = promoProdDiscDec;
        // intValue drops the fraction before dividing by 100, so a discount of 12.5 becomes 0.12,
        // not 0.125.
        BigDecimal discountDec = new BigDecimal(discount.intValue()).divide(new BigDecimal("100"));
        BigDecimal unitPriceDec = new BigDecimal(unitPrice);
        // Worked example: unit price 20 at 15 percent gives discountDec 0.15, discounted price 20
        // - 3 = 17.00, and a quantity of 3 gives a total of 51.00.
        BigDecimal discPriceDec = unitPriceDec.subtract(unitPriceDec.multiply(discountDec));
        BigDecimal totalPriceDec = discPriceDec.multiply(new BigDecimal(qty.intValue()));
        CollectionOfPersistenceObjects shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
        boolean rowFound = false;
        PersistenceObject curCartRow = null;

        // A cart type that has not loaded starts as an empty collection, so the first add goes to
        // the new-row branch.
        if(null == shoppingCartCollection) {
            TypeLibrary tlib = TypeLibrary.getInstance();
            shoppingCartCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShoppingCart_cMaster"));
        }

        for(int i = 0; i < shoppingCartCollection.size(); i++) {
            curCartRow = (PersistenceObject) shoppingCartCollection.get(i);
            String curProdId = (String) curCartRow.get("__ORACO__Product_Id1_c");
            String curSalesProdId = (String) curCartRow.get("__ORACO__SalesProduct_Id_c");
            String curDiscountStr = (String) curCartRow.get("__ORACO__Discount_c");

            if(null == curDiscountStr || "".equals(curDiscountStr))
                curDiscountStr="0";
            BigDecimal curDiscountDec = new BigDecimal(curDiscountStr);
            // found a row with same product (or sales product) and discount
            if(((curProdId!=null && curProdId.equals(itemId1)) || (curSalesProdId!=null && curSalesProdId.equals(salesProdId))) && curDiscountDec.equals(discountDec)) {
                rowFound = true;
                // add/increment the quantity

                Integer curQty = new Integer((String) curCartRow.get("__ORACO__Quantity_c"));
                curQty = new Integer( curQty.intValue() + qty.intValue());
                ((PersistenceObject) shoppingCartCollection.get(i)).put("__ORACO__Quantity_c", (Number)curQty);
                // update the total price
                totalPriceDec = discPriceDec.multiply(new BigDecimal(curQty.intValue()));
                ((PersistenceObject) shoppingCartCollection.get(i)).put("__ORACO__TotalPrice_c", (Number) totalPriceDec);
                // overwrite the shopping cart record in the DC
                try {
                    super.put("__ORACO__ShoppingCart_cMaster",shoppingCartCollection);
                    super.commitType("__ORACO__ShoppingCart_cMaster");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the first matching row is updated; later duplicates are left as they are.
                break;
            }
        }

        // A merge into an existing row does not raise the cart count, because only distinct rows
        // are counted.
        if (!rowFound) {
            // add a new row in shoppingcart collection
            JSONObject emptyJSONObject = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curCartRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCart_cMaster"), emptyJSONObject, true);
            curCartRow.setNewObject(true);
            curCartRow.putXXX("Organization_Id___ORACO__Account_ShoppingCart", accountId );
            curCartRow.putXXX("__ORACO__Product_Id1_c", itemId1);
            curCartRow.putXXX("__ORACO__Product_Id2_c", itemId2);
            curCartRow.putXXX("__ORACO__UOM_c", uom);
            curCartRow.putXXX("__ORACO__Product_c", itemC);
            curCartRow.putXXX("__ORACO__Discount_c", (Number)discountDec);
            curCartRow.putXXX("__ORACO__Quantity_c", (Number)qty);
            curCartRow.putXXX("__ORACO__UnitPrice1_c", unitPrice);
            curCartRow.putXXX("__ORACO__DiscountedPrice_c", (Number)discPriceDec);
            curCartRow.putXXX("__ORACO__TotalPrice_c", (Number)totalPriceDec);

            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

            String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
            // contains checks the bare name, but indexOf looks for it with a colon; if only the
            // bare name is present, beginIndex is 23 and the substring starts in the wrong place.
            if(userProfileOptions != null && userProfileOptions.contains("ORACO_USE_SALES_PRODUCT")) {
                // 24 is the length of "ORACO_USE_SALES_PRODUCT:", so beginIndex points just past
                // the colon.
                int beginIndex = userProfileOptions.indexOf("ORACO_USE_SALES_PRODUCT:")+ 24;
                // When no ';' follows, endIndex is -1 and substring throws; the value must end in
                // ';'.
                int endIndex = userProfileOptions.indexOf(";" , beginIndex);
                String defaultString = userProfileOptions.substring(beginIndex, endIndex);
                defaultString = defaultString.toUpperCase();
                // Sales product id, name and UOM value are stored only when the profile option is
                // Y, in any letter case.
                if("Y".equals(defaultString)) {
                    curCartRow.putXXX ("__ORACO__SalesProduct_Id_c", salesProdId);
                    curCartRow.putXXX ("__ORACO__SalesProduct_c", salesProdName);
                    curCartRow.putXXX ("__ORACO__UOMValue_c", uomValue);
                }
            }

            try {
                shoppingCartCollection.add(curCartRow);
                super.put("__ORACO__ShoppingCart_cMaster",shoppingCartCollection);
                super.commitType("__ORACO__ShoppingCart_cMaster");
                // The count rises only after add, put and commit all succeed; if any of them
                // throws, the old count is written back.
                if(null== cartCount)
                    cartCount = new Integer(1);
                else
                    cartCount =cartCount+1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs on both paths, so on the merge path the value read at entry is written back
        // unchanged, or null if it was never set.
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", cartCount);
    }


    /**
     * This method will perform the below operations:
     * Calculate the totalPrice for each product
     * Calculate the total amount of all the products in the cart
     * Set total price for each product
     * Set cart total for the opportunity
     */

    private void processShoppingCart() {
        final String LOG_METHOD = "processShoppingCart()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try{
            CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            PersistenceObject currentCart = null;
            // Check if the current cart has any products
            if(null == currentCartCollection) {
                return;
            } else {
                // Calculate the total price
                double cartTotal = 0;
                for( int i=0; i< currentCartCollection.size(); i++) {
                    currentCart = (PersistenceObject) currentCartCollection.get(i);
                    //Product Discount is stored in the DB as a fraction but to display
                    // to the user it needs to show as a percentage
                    //converting Discount Value from decimal to percentage format
                    String discount = (String) currentCart.get("__ORACO__Discount_c");
                    // The stored discount is a fraction and is turned into a whole percent for
                    // display; 0.155 gives 15.5, which is cut to 15.
                    Double userDiscount = Double.valueOf(discount) * 100;
                    Integer intDiscount = userDiscount.intValue();
                    ((PersistenceObject)currentCartCollection.get(i)).putXXX ("__ORACO__Discount_c", intDiscount);

                    String quantity = (String) currentCart.get("__ORACO__Quantity_c");
                    String salesPrice = (String) currentCart.get("__ORACO__DiscountedPrice_c");
                    String unitPrice = (String) currentCart.get("__ORACO__UnitPrice1_c");

                    if(null == quantity || "".equals(quantity))
                        quantity="0";
                    if(null == salesPrice || "".equals(salesPrice)) {
                        // The stored fraction is taken as the percent worked out from it above.
                        double discountedPrice = Double.valueOf(unitPrice) * ((100 - userDiscount) / 100);
                        double totalPrice = Integer.valueOf(quantity) * discountedPrice;
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",String.format("%.2f", discountedPrice));
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", totalPrice));
                        // The unrounded double goes into the total, so the cart total can differ
                        // by a cent from the sum of the two-decimal row values.
                        salesPrice = String.valueOf(discountedPrice);

                    }
                    cartTotal+= Integer.valueOf(quantity)* Double.valueOf(salesPrice);

                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}", String.format("%.2f", cartTotal));
                // The cart count is reset to the number of rows fetched, replacing whatever the
                // add path had counted.
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", currentCartCollection.size());
                AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);

        }}catch(Exception e){
            // One bad row, such as a non-numeric discount, stops the loop, and none of the totals
            // or counts are published.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }




    /**
    * This method will perform the below operations:
    * Calculate the cart total amount from incoming cart
    * Verify if the incoming cart has been modified
    * If it has been modified then fix the differences
    * Set cart total for the opportunity
    */
    public void calculateCartTotal() {
        final String LOG_METHOD = "calculateCartTotal()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            PersistenceObject currentCart = null;
            // Check if the current cart has any products
            if (null == currentCartCollection) {
                return;
            } else {
                // Calculate the total price
                double cartTotal = 0;
                for (int i = 0; i < currentCartCollection.size(); i++) {
                    currentCart = (PersistenceObject) currentCartCollection.get(i);
                    String discount = (String) currentCart.get("__ORACO__Discount_c");
                    String quantity = (String) currentCart.get("__ORACO__Quantity_c");


                    // An invalid quantity zeroes the row total; an invalid discount below zeroes
                    // both prices. Either one keeps the row out of the cart total.
                    if(!__ORACO__ShoppingCart_cBean.checkValidQuantity(quantity)){
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", 0.0 ));
                    } 

                    if (!__ORACO__ShoppingCart_cBean.checkValidDiscount(discount)){
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",String.format("%.2f", 0.0 ));
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", 0.0 ));
                    } 

                        			
                    // Calculate total only if discount and quantity are both valid
                    if(__ORACO__ShoppingCart_cBean.checkValidDiscount(discount) && __ORACO__ShoppingCart_cBean.checkValidQuantity(quantity)){                          
                                String unitPrice = (String) currentCart.get("__ORACO__UnitPrice1_c");
                                // Here the discount is a percent: unit price 50 with discount 10
                                // gives 45.00 each, and a quantity of 2 gives 90.00.
                                double discountedPrice =
                                    Double.valueOf(unitPrice) * ((100 - Double.valueOf(discount)) / 100);
                                double totalPrice = Integer.valueOf(quantity) * discountedPrice;
                                cartTotal += totalPrice;
                                
                                String cartDiscPrice = (String) currentCart.get("__ORACO__DiscountedPrice_c");
                                if (null == cartDiscPrice || "".equals(cartDiscPrice))
                                    cartDiscPrice = "0";
                                // The exact double is compared with the stored two-decimal string,
                                // so values like 33.333 get rewritten on every pass even though
                                // they round the same.
                                if (discountedPrice != Double.valueOf(cartDiscPrice)) {
                                    ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",
                                                                                          String.format("%.2f", discountedPrice));
                                }
                                
                                String cartTotalPrice = (String) currentCart.get("__ORACO__TotalPrice_c");
                                if (null == cartTotalPrice || "".equals(cartTotalPrice))
                                    cartTotalPrice = "0";
                                
                                if (totalPrice != Double.valueOf(cartTotalPrice).doubleValue() ){
                                    ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",
                                                                                          String.format("%.2f", totalPrice));
                                }
                            }                     
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}",
                                              String.format("%.2f", cartTotal));
                
                // This count includes rows skipped for invalid values.
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",
                                              currentCartCollection.size());
                CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                                              "Cart total: " + String.format("%.2f", cartTotal));
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


   /**
    *Fetch hook method to process cart items.
    *Sets the page layouts of the cart data object before fetching it
    */
       public String fetchCartObjects() {
           String value = null;
           ArrayList<String> queryNames = new ArrayList<String>();
           // This uses the static Utility.isDemoMode, while the other fetches call the inherited
           // isDemoMode.
           if (!Utility.isDemoMode())
               queryNames.add("default");
           // Page layouts are set before the fetch so the fetched rows use them;
           // processShoppingCart then rewrites discounts as percentages.
           setPageLayouts("__ORACO__ShoppingCartDSD_cDetail");
           fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
           processShoppingCart();
           // This always returns null.
           return value;

       }


    /**
     * fetchProdAssortmentLineLovs - fetches the master list of products
     * */
    public void fetchProdAssortmentLineLovs() {
        final String LOG_METHOD = "fetchProdAssortmentLineLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // When no account detail is found, nothing is fetched.
        PersistenceObject account = fetchAccountDetail();
        if(null != account) {
            String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
            PersistenceObject priceBook = getPricebookById(priceBookId);
            fetchProdAssortmentLineLovs(account, priceBook);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    protected void fetchProdAssortmentLineLovs(PersistenceObject account, PersistenceObject priceBook) {
        super.fetchProdAssortmentLineLovs(account , priceBook);
    }


    /**
       * Fetches all prod assortment details for the account and fetches the assortment lines for the same
       */
    public void fetchProdAssortmentObjects() {
        final String LOG_METHOD = "fetchProdAssortmentObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            PersistenceObject curAccount = null;
            PersistenceObject curProdAssortment = null;
            String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
            String inventoryAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            // The parent account is stored as the inventory account only when none is set yet;
            // after that, later visits keep the earlier account.
            if (inventoryAccountId == null && parentAccountId != null) {
                // For the first time, set first visit to parent account only
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", parentAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
            }
            String footerId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
            // The footer selection is forced to ProdAssortment unless the account-level assortment
            // tab is already selected.
            if (!"AccountProductAssortment".equals(footerId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "ProdAssortment");
            }
            String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode())
                queryNames.add("default");
            // partyId must be set before the OrganizationDetail fetch, which reads it from the
            // page scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            fetchObjects("OrganizationDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects accountCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if (CommonUtilBean.isEmpty(accountCollection)) {
                return;
            }

            // get 1st account from AccountDetails
            curAccount = (PersistenceObject) accountCollection.get(0);

            String curAccountName = (String) curAccount.get("OrganizationName");
            String prodAssortmentId =
                (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);

            ArrayList<String> queryNames1 = new ArrayList<String>();
            if (!isDemoMode())
                queryNames1.add("default");
            // AccountId and productAssortmentId are set before each fetchObjectWithChildTypes
            // call, which reads them from the page scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);

            fetchObjectWithChildTypes("__ORACO__ProductAssortment_cDetail");

            CollectionOfPersistenceObjects prodAssortmentCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ProductAssortment_cDetail");
            if (prodAssortmentCollection == null || prodAssortmentCollection.size() <= 0) {
                // Do nothing here
            } else {

                // Only the first assortment is used, and its lines are loaded by its Id.
                curProdAssortment = (PersistenceObject) prodAssortmentCollection.get(0);

                String curProdAssortmentId = null;
                curProdAssortmentId = (String) curProdAssortment.get("Id");


                ArrayList<String> queryNames2 = new ArrayList<String>();
                if (!isDemoMode())
                    queryNames2.add("default");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}",
                                              curProdAssortmentId);
                // To fetch child (product asst line objects) of the prod assortment
                fetchObjectWithChildTypes("__ORACO__ProdAssortmentLine_cMaster");

                CollectionOfPersistenceObjects prodAssortmentLineCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");

                Object productPriority =
                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPriority}");
                // Priority_Products is the default filter whenever no priority is set yet.
                if (null == productPriority || productPriority.equals("")) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPriority}", "Priority_Products");
                }
                filterAssortmentLines();
            }
            // When the account fetch returns nothing, the method returns at line 388 and this
            // refresh never fires.
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductAssortment_cDetail");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /*
     * initialize ProdAssortmentLine detail object.
     */
    public void fetchProdAssortmentLineDetail() {

        final String LOG_METHOD = "fetchProdAssortmentLineDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        setPageLayouts("__ORACO__ProdAssortmentLine_cDetail");
        AdfmfJavaUtilities.getELValue("#{pageFlowScope.relatedFragment}");

        // Fetch the object
        ArrayList keys = new ArrayList();
        keys.add("default");
        String shapeTypeName = "__ORACO__ProdAssortmentLine_cDetail";
        // Loads the detail shape and its child types into this data control before the collection
        // is read.
        fetchObjectWithChildTypes(shapeTypeName);

        CollectionOfPersistenceObjects prodAssortmentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cDetail");

        // Retrieve the detail object
        if(null == prodAssortmentLineCollection || prodAssortmentLineCollection.isEmpty()) {
            return;
        }

        PersistenceObject currentProdAssortmentLine = (PersistenceObject) prodAssortmentLineCollection.get(0);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return;
    }


    @Override
    public void fetchProductLovs() {
        super.fetchProductLovs();
    }


    @Override
    public void populateShoppingCartTmplItemsForPicker() {
        super.populateShoppingCartTmplItemsForPicker();
    }


    
    /**
     * Fetches the priority groups for the current account, then fires a refresh for the product
     * group master and flushes, so the UI shows the new data.
     */
    private void fetchPriorityProductGroups() {
        PersistenceObject account = fetchAccountDetail();
        fetchPriorityProductGroups(account);
        this.providerChangeSupport.fireProviderRefresh("__ORACO__ProductGroup_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    
    
    @Override
    protected void fetchPriorityProductGroups (PersistenceObject account) {
            super.fetchPriorityProductGroups(account);            
    }

    
    
    @Override
    public void refreshProductGroups() {
        super.refreshProductGroups();
    }


    
    @Override
    protected void updateItemCountForProductGroup(PersistenceObject pg, 
            HashMap<String, String> existingItemsList,
            List listOfMultipleIds) 
    {
             super.updateItemCountForProductGroup(pg, existingItemsList, listOfMultipleIds);
    }

    

    public void searchProductLovs() {
        Object selectedTab = AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedTab}");
        // The selected tab picks the search. "Priorities" and "Template" have their own searches;
        // any other value, including null, searches assortment lines by name and SKU.
        if ("Priorities".equals(selectedTab)) {
            searchPriorityProductGroupLovs();
        } else if ("Template".equals(selectedTab)){
            searchShopCartTmplHeadrLov();
        } else {
            fetchProdAssortmentLineLovs();
            // Search Through list of fields used on the UI - "name" & "sku"
            String[] fieldList = {"__ORACO__ProductName_c", "__ORACO__SKU_c"};
            simpleSearchUsingFieldList(fieldList, "__ORACO__ProdAssortmentLine_cSelectManyListOfValues");
        }
    }


    public void fetchProductGroupProductLovs() {
        final String LOG_METHOD = "fetchProductGroupProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // Retrieve data source account
            PersistenceObject account = fetchAccountDetail();
                       
            String prodAssortmentId = (String) account.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            String routeCategory = AppUtilBean.getCurrentRouteCategory();            
            
            // check account
            if(null != account) {
                // Fetch product summaries
                ArrayList keys = new ArrayList();
                keys.add("default");
                // Requests rows 0 to 499, i.e. at most the first 500 group products.
                fetchObjects("__ORACO__ProductGroupPdt_cMaster", keys, 0, 499,
                                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ProductGroupPdt_cMaster");
                // collection of details
                TypeLibrary tlib = TypeLibrary.getInstance();
                CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));
                
                if (null != collection && !collection.isEmpty()) {
                    // Retrieve Price info
                    String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                    PersistenceObject priceBook = getPricebookById(priceBookId);
                    HashMap<String, String> listOfIdsandQuant = (HashMap<String, String>)
                        AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
                    
                    for (PersistenceObject po : collection) {                        
                        String productId =  (String) po.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductGroupPdt_c");
                        
                        // Products are filtered by assortment line only when a route category is
                        // set. With a null category, every group product is kept.
                        if(routeCategory != null && !matchingAsstLineForCateogry(productId, prodAssortmentId, routeCategory)){
                            continue;
                        } 
                      
                        // The detail fetch below runs once per product with this EL value set
                        // first. Each pass overwrites it, so after the loop it holds the id of the
                        // last product processed.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                        ArrayList keys1 = new ArrayList();
                        keys1.add("default");
                        // Requests rows 0 to 1499, i.e. at most 1500 detail rows per product.
                        fetchObjects("productsDetail", keys1, 0, 1499,
                                                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                        CollectionOfPersistenceObjects details =
                            (CollectionOfPersistenceObjects) super.get("productsDetail");

                        // Retrieve the detail object
                        PersistenceObject product = null;
                        if (null != details && !details.isEmpty()) {

                          // Only a detail row whose InventoryItemId equals productId is used. Any
                          // other rows in the fetched collection are ignored.
                          for(int i =0; i<details.size(); i++){
                            PersistenceObject detailRecord = (PersistenceObject) details.get(i);
                            if(productId.equals(detailRecord.get("InventoryItemId"))){
                              product =  (PersistenceObject) details.get(i);
                              break;
                             }
                          }
                        } 
                        // Creates a placeholder from empty JSON carrying only the id and display
                        // name. A group product is therefore never dropped for lacking detail
                        // data, which means the next null check always passes.
                        if(null == product) {
                            // Create a new item from empty JSON
                            JSONObject empty = Utility.readJsonFromString("{}");
                            product = new PersistenceObject(tlib.getTypeDefinition("productsDetail"), empty, true);
                            product.putXXX("InventoryItemId", productId);
                            product.putXXX("Name", po.get("__ORACO__ProductDisplayBI_c"));
                            
                        }  

                        if (null != product) {
                            
                             Object productName = product.get("Name");
                             Object sku = product.get("ItemNumber");
                                                         
                            // Setting quantity
                            if(null != listOfIdsandQuant && 
                               listOfIdsandQuant.containsKey(productId)){
                               product.putXXX("Quantity", listOfIdsandQuant.get(productId));
                            } else {
                            product.putXXX("Quantity", "1");
                            }                       
                            
                            // Set van inventory
                            setVanInventoryInPicker(product, productId);                            
                                                        
                            product.putXXX("__ORACO__SKU_Id_c",productId);
                            product.putXXX("__ORACO__SKU_c", sku);
                            product.putXXX("__ORACO__ProductName_c", productName);
                            product.putXXX("__ORACO__UOMValue_c",product.get("DefaultUOM"));
                            product.putXXX("Priority", true);


                            // search for price
                            BigDecimal listPrice = null;
                            // A null or empty price string gives a ListPrice of 0. A non-numeric
                            // string makes BigDecimal throw, and the outer catch then ends the
                            // method before the list is stored.
                            String listPriceStr = getListPriceFromPricebook(priceBook, productId);
                            if (null != listPriceStr && !listPriceStr.isEmpty()) {
                                listPrice = new BigDecimal(listPriceStr);
                            }
                            
                            if (null == listPrice) {
                                listPrice = new BigDecimal(0);
                            }
                            
                            product.putXXX("ListPrice", listPrice);
                            
                            products.add(product);
                            
                        } 
                        
                    } //for loop
                }
                
                // Written even when no group products were found. An empty collection then
                // replaces any earlier picker list before it is committed.
                super.put("productsSelectManyListOfValues",products);

                super.commitType("productsSelectManyListOfValues");
                
            }
           
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    
    public void fetchProductGroupSingleProductLovs(String productId) {
        final String LOG_METHOD = "fetchProductGroupSingleProductLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
                       
            PersistenceObject account = fetchAccountDetail();
            if (null != account) {

                ArrayList keys = new ArrayList();
                keys.add("default");

                String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                PersistenceObject priceBook = getPricebookById(priceBookId);

                // collection of details
                TypeLibrary tlib = TypeLibrary.getInstance();
                CollectionOfPersistenceObjects products = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("productsSelectManyListOfValues"));

                // Fetch object Detail for the Product                       
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
                ArrayList keys1 = new ArrayList();
                keys1.add("default");
              
                fetchObjects("productsDetail", keys1, 0, 1499,
                                            "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

                CollectionOfPersistenceObjects details =
                    (CollectionOfPersistenceObjects) super.get("productsDetail");

                // Retrieve the detail object
                PersistenceObject product = null;
                if (null != details && !details.isEmpty() ) {
                  for(int i =0; i<details.size(); i++){
                    PersistenceObject detailRecord = (PersistenceObject) details.get(i);
                    if(productId.equals(detailRecord.get("InventoryItemId"))){
                      product =  (PersistenceObject) details.get(i);
                      break;
                     }
                  }
                }
                if (null != product) {
                    Object productName = product.get("Name");
                    product.putXXX("__ORACO__SKU_Id_c", productId);
                    // In this single-product path, the SKU field receives the product name.
                    product.putXXX("__ORACO__SKU_c", productName);
                    product.putXXX("__ORACO__ProductName_c", productName);
                    product.putXXX("__ORACO__UOMValue_c", product.get("DefaultUOM"));
                    product.putXXX("Priority", true);

                    // search for price
                    BigDecimal listPrice = null;
                    String listPriceStr = getListPriceFromPricebook(priceBook, productId);
                    if (null != listPriceStr && !listPriceStr.isEmpty()) {
                        listPrice = new BigDecimal(listPriceStr);
                    }
                    if (null == listPrice) {
                        listPrice = new BigDecimal(0);
                    }
                    product.putXXX("ListPrice", listPrice);

                    products.add(product);
                }

                // Written and committed even when no matching detail was found, so the list is
                // then empty.
                super.put("productsSelectManyListOfValues",products);

                super.commitType("productsSelectManyListOfValues");
            }                
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

  
    
    public void selectAllItemsForProductGroup (String itemKey) {
        // Select and unselect share one routine that differs only in the flag.
        this.syncAllItemsForProductGroup(itemKey, true);
    }


    public void unselectAllItemsForProductGroup (String itemKey) {
        this.syncAllItemsForProductGroup(itemKey, false);
    }


    private void syncAllItemsForProductGroup(String itemKey, boolean selectFlag) {
        final String LOG_METHOD = "syncAllItemsForProductGroup()";
        try {
            HashMap<String, String> existingItemsList = (HashMap<String, String>)
                AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");

            List<String> multipleIdsList = ListOfMultipleValues.getListOfMultipleIds();

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productGroupId}", itemKey);

            // productGroupId is set before this call, and productsSelectManyListOfValues is read
            // only after it. The call rebuilds that collection, so reordering these steps would
            // act on a stale list.
            fetchProductGroupProductLovs();
           
            CollectionOfPersistenceObjects products = (CollectionOfPersistenceObjects) super.get("productsSelectManyListOfValues");

            if (null != products && !products.isEmpty()) {
                for (PersistenceObject po : products) {
                    String productId = (String) po.get("InventoryItemId");

                    if (null != existingItemsList) {
                        String existingItemName = existingItemsList.get(productId);
                        // Skips products that are already existing items, and products whose
                        // presence in the multiple-id list already equals selectFlag. So select
                        // only adds unlisted products and unselect only acts on listed ones. When
                        // existingItemsList is null, nothing is skipped and every product goes to
                        // addToList.
                        if ( null != existingItemName || 
                            selectFlag == (null != multipleIdsList && multipleIdsList.contains(productId)))
                        {
                            continue;
                        }
                    }

                    AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", productId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
                    MethodExpression method =
                        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                               new Class[] { Object.class });

                    ELContext context = AdfmfJavaUtilities.getELContext();
                    method.invoke(context, new Object[] { po });
                }

                // The product groups are refreshed only when the group had products to sync.
                refreshProductGroups();
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    public void selectItemsForPicker() {
        String LOG_METHOD = "syncItemForProductGroup()";

        try {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();

        PersistenceObject curAssortmentLinePO = (PersistenceObject)object.getInstance();

        // Quantity is reset to "1" on the current iterator row before it is added to the
        // selection.
        curAssortmentLinePO.putXXX("Quantity", "1");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
        MethodExpression method =
            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                   new Class[] { Object.class });

        ELContext context = AdfmfJavaUtilities.getELContext();
        method.invoke(context, new Object[] { curAssortmentLinePO });
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void selectItemsForPickerByBarcodeIdForProdAssortmentLine(String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForProdAssortmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            // The keys come from the assortment-line collection model bound to the current page.
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel}");
            Object[] keys = model.getKeys();

            if (null != searchedBarcodeId)  {
                searchedBarcodeId = searchedBarcodeId.trim();
            }
            
            if(null != searchedBarcodeId && !searchedBarcodeId.isEmpty()) {
                for(int i=0;i < keys.length;i++){
                    //get current row ELValue
                    String keyStr = (String)keys[i];
                    // The row key is inserted unquoted into the EL. For a key abc, this builds
                    // #{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(abc).__ORACO__BarCode_c}.
                    String barcodeIDKeyValue ="#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(";
                    barcodeIDKeyValue += keyStr;
                    barcodeIDKeyValue +=").__ORACO__BarCode_c}";

                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue(barcodeIDKeyValue);
                    if(null != barcodeIDValue && searchedBarcodeId.equals(barcodeIDValue)){
                        String objectKeyEL = "#{bindings.__ORACO__ProdAssortmentLine_c.collectionModel.providerMap.get(";
                            objectKeyEL += keyStr;
                            objectKeyEL += ")}";
                        Object curRow = AdfmfJavaUtilities.getELValue(objectKeyEL);
                        
                        List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                        // Selection was made already
                        if (currentSelectionList.contains(curRow)) {
                            return;
                        }

                        String tmpObjectKeyEL = "#{bindings.objects.collectionModel.providerMap.get(";
                            tmpObjectKeyEL += keyStr;
                            tmpObjectKeyEL += ").__ORACO__SKU_Id_c}";
                        
                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue(tmpObjectKeyEL));                        
                            
                        // Barcode selections set isShoppingCart to FALSE, while the other
                        // selection paths in this class set it to TRUE.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                        MethodExpression method =
                            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                           new Class[] { Object.class });
                        ELContext context = AdfmfJavaUtilities.getELContext();
                        method.invoke(context, new Object[] { curRow });
                        return;
                    }
                }
                // Reached only when no row matched. A null or blank barcode skips both the search
                // and the alert.
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3")});
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            // Clears the scanned value on every path, including early returns and exceptions, so
            // the next scan starts empty.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}","");
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    public void selectItemsForPickerByBarcodeIdForShipmentLine(String searchedBarcodeId){
        final String LOG_METHOD = "selectItemsForPickerByBarcodeIdForShipmentLine";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            AmxCollectionModel model = (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel}");
            Object[] keys = model.getKeys();

            if (null != searchedBarcodeId)  {
                searchedBarcodeId = searchedBarcodeId.trim();
            }

            if(null != searchedBarcodeId && !searchedBarcodeId.isEmpty()) {
                for(int i=0;i < keys.length;i++){
                    //get current row ELValue
                    String keyStr = (String)keys[i];
                    String barcodeIDKeyValue ="#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                    barcodeIDKeyValue += keyStr;
                    // For shipment lines the scanned value is compared with the product id field,
                    // not a barcode field.
                    barcodeIDKeyValue +=").__ORACO__Product_Id_c}";  

                    Object barcodeIDValue = AdfmfJavaUtilities.getELValue(barcodeIDKeyValue);

                    if(null != barcodeIDValue && searchedBarcodeId.equals(barcodeIDValue)){
                        String objectKeyEL = "#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                            objectKeyEL += keyStr;
                            objectKeyEL += ")}";
                        Object curRow = AdfmfJavaUtilities.getELValue(objectKeyEL);

                        List currentSelectionList = (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                        // Selection was made already
                        if (currentSelectionList.contains(curRow)) {
                            return;
                        }
                        
                        // The selected id is read from the same shipment-line row that matched.
                        String tmpObjectKeyEL = "#{bindings.__ORACO__ShipmentLineDSD_c.collectionModel.providerMap.get(";
                            tmpObjectKeyEL += keyStr;

                            tmpObjectKeyEL += ").__ORACO__Product_Id_c}";

                        AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", (String)AdfmfJavaUtilities.getELValue(tmpObjectKeyEL));

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.FALSE);
                        MethodExpression method =
                            AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                new Class[] { Object.class });
                        ELContext context = AdfmfJavaUtilities.getELContext();
                        method.invoke(context, new Object[] { curRow });
                        return;
                    }
                }
                String errorMsg = String.format("The product with barcode \"%s\" has not been found", searchedBarcodeId);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {errorMsg, null, "Product not found", resourceBundle.getString("Action.OK3")});
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.barcodeId}","");
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void selectItemForProductGroup () {
        String LOG_METHOD = "syncItemForProductGroup()";

        try {

            String productId = (String) AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", productId);
            ArrayList keys1 = new ArrayList();
            keys1.add("default");

            fetchProductGroupSingleProductLovs(productId);
          
            // Get selected product collection
            CollectionOfPersistenceObjects productCollection = 
                (CollectionOfPersistenceObjects) super.get("productsSelectManyListOfValues");
            // The single-product fetch adds at most one entry, so only the first element is used.
            if (!CommonUtilBean.isEmpty(productCollection)) {
                PersistenceObject productPO = (PersistenceObject)productCollection.get(0);
                // Quantity is reset to "1" before the product is added to the selection.
                productPO.putXXX("Quantity", "1");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isShoppingCart}", Boolean.TRUE);
                MethodExpression method =
                    AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null,
                                                   new Class[] { Object.class });

                ELContext context = AdfmfJavaUtilities.getELContext();
                method.invoke(context, new Object[] { productPO });
            }

            // Runs whether or not a product was added.
            refreshProductGroups();
        
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }       
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
    }


    
    /**
     * Loads invoices for the current inventory account into the shape and tells bound views to
     * refresh.
     */
    public void fetchInvoiceObjects() {
        final String LOG_METHOD = "fetchInvoiceObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode no query name is passed to the fetch.
        if (!isDemoMode())
            queryNames.add("default");

        String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
        String parentAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
        String inventoryAccountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        // The first account opened seeds the inventory account for the whole application. Later
        // calls keep that account even if the parent account changes. If both values are null,
        // partyId is set to null.
        if (inventoryAccountId == null && parentAccountId != null) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",
                                          parentAccountId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          parentAccountId);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          inventoryAccountId);
        }

        // Fetch Invoice Data
        this.fetchObjects(shapeTypeName, queryNames,
                                              0, 499, "default",
                                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // The fetch asks for rows 0 to 499 of the invoice shape. The collection read back here is
        // not used before the refresh.
        CollectionOfPersistenceObjects invoiceCollection =
            (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * Sets itemKey from partyId before the fetch, so the organization detail fetch runs for the
     * current party. Always returns "test" as the navigation outcome.
     */
    public String fetchOrganizationObjects() {
        RestApiVersionHandler.isRestApiR131805orAbove();
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        String partyId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.partyId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", partyId);
        this.fetchObjectWithChildTypes("OrganizationDetail");
        this.processOrganization();    
        fetchSynopsisDynamicActionMenus("ORA_ACO_SYNOPSIS_LO_ACCOUNT");
        return "test";
        }

    
    /**
     * Stores the timeline row count in applicationScope.visitHistoryCount. A missing collection
     * counts as 0. Exceptions are logged and the count is left unchanged.
     */
    private void processOrganization(){
        final String LOG_METHOD = "processOrganization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try{
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            this.fetchObjects("ActivityTimelineMaster", queryNames,
                                                0, 499, "default",
                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects visitHistoryCollection =
                (CollectionOfPersistenceObjects)super.get("ActivityTimelineMaster");
                if (null != visitHistoryCollection) {
                    int visitHistoryCount = new Integer(visitHistoryCollection.size());
                    AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", visitHistoryCount);
                }
                else {
                    AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}", 0);
                }
            }
        
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    
    /**
     * With no cart collection, the method returns at once. In that case the signature fields are
     * not cleared and no exit is logged.
     */
    public void commitShoppingCart() {
        final String LOG_METHOD = "commitShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
            if (null == currentCartCollection)
                return;
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            // Discount values are restored before the cart is put back, so the commit writes the
            // restored values.
            currentCartCollection = shoppingCartService.restoreDiscountValues(currentCartCollection);
            super.put("__ORACO__ShoppingCart_cMaster", currentCartCollection);
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // These resets run even when the commit throws. The exception is caught above, so the
        // signature and error count are cleared either way.
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }



    /**
     * Returns "gotoInvoice" after an invoice is created. The alert paths and any exception caught
     * below return "", which keeps the user on the page.
     */
    public String deliverOrder() {
        final String LOG_METHOD = "deliverOrder()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean hasFailed = false;
        try {
            CollectionOfPersistenceObjects deliverOrderColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDeliver");
            CollectionOfPersistenceObjects deliverOrderLineColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver");
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, deliverOrderLineColl);
            HashMap<String, String> prodIdsAndQuantity = new HashMap<String, String>();
            String legalEntityId = null;
            HashMap<String, Integer> VPIdsAndQuant = new HashMap<String, Integer>();
            // This check runs before anything is committed. Returning at 149 therefore leaves the
            // order and its lines unsaved.
            boolean moreQuantity =
                validateDeliveredQuantity(deliverOrderColl, deliverOrderLineColl);
            //Display message that quantity delivered is higher than quantity in order
            if (moreQuantity) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"), null,
                                                                                        resourceBundle.getString("Header.Warning1"),
                                                                                        resourceBundle.getString("Action.OK3")});
                return "";
            }
            // A true result from the before-save script means it failed. Only a false result
            // commits the order and raises the after-save event.
            if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c",
                                      "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs)) {
                super.commitType("__ORACO__OrderDSD_cDeliver");
                raiseAfterSaveEvent("__ORACO__OrderDSD_c",
                                           "__ORACO__OrderDSD_cDeliver", 0, scriptOutcomeMsgs);
            } else {
                hasFailed = true;
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Error with script execution for Order Edit. Do not proceed with order lines edit");
            }
            //Save order lines
            HashSet<Object> dirtyIds = new HashSet<>();
            // Order lines are saved only if the order header passed its script.
            if (!hasFailed) {
                if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),
                                             dirtyIds, "RecordName",
                                             "__ORACO__OrderLineDSD_c",
                                             "__ORACO__OrderLineDSD_cDeliver", scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__OrderLineDSD_cDeliver");
                    raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),
                                           dirtyIds, "RecordName",
                                           "__ORACO__OrderLineDSD_c",
                                           "__ORACO__OrderLineDSD_cDeliver",
                                           scriptOutcomeMsgs);
                } else {
                    hasFailed = true;
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                 "Error with script execution for Order Line before save.");
                }
            }
            // Messages from both the header scripts and the line scripts are shown together in a
            // single alert.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);

            // The quantity string must parse as an integer. A null or non-numeric value throws,
            // ends in the outer catch, and the method returns "". Lines with quantity 0
            // are left out, which includes lines hidden by deleteDeliverOrderItem. If two lines
            // share a product id, the later one overwrites the earlier.
            deliverOrderLineColl.forEach(deliverOrderLine -> { 
                Integer quantity = 
                    Integer.valueOf((String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                
                if(quantity > 0){
                    prodIdsAndQuantity.put((String)deliverOrderLine.get("__ORACO__Product_Id_c"), 
                                           (String)deliverOrderLine.get("__ORACO__QuantDelAtCreate_c"));
                }
                
             });
            
            // Only the first row of the deliver collection is used as the order. An empty
            // collection throws and ends in the outer catch.
            PersistenceObject orderPO = (PersistenceObject)deliverOrderColl.get(0);  
            String orderId = (String)orderPO.get("Id");
            legalEntityId = (String)orderPO.get("__ORACO__LegalEntity_Id_c");
            HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap<String, ContainerProdQtyBean>();
            //Eligibility Check: Check if order placed is eligible for delivery
            reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity,legalEntityId,orderId);
            
            Boolean isEligibleForDelivery = true;
            
            // A non-empty result means the order needs containers it cannot ship with, so delivery
            // is blocked.
            if(!reqContainers.isEmpty()){
              isEligibleForDelivery = false;
            }
            //Container Service Check to see if we can Deliver
            if(!isEligibleForDelivery){ 
                //Fetch each required container class to collect the container names for the message
                Set<String> keys = reqContainers.keySet();
                String containerName1 = "";
                String containerName2 = "";
                int keyCount = keys.size();
                int counter = 1;
                // Builds the message names. With one key, containerName1 gets that name. Otherwise
                // the last key goes to containerName2 and the rest are joined into containerName1
                // with ", ". For example, keys A, B, C give "A, B" and "C"; keys A, B give "A" and
                // "B".
                for (String key : keys) {
                    ArrayList<String> queryNames = new ArrayList<String>();
                    if (!isDemoMode()) {
                        queryNames.add("default");
                    }
                    // ContainerClassId is set before each fetch, and every fetch reuses the same
                    // shape. Each result must therefore be read within its own iteration.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}",key);
                    this.fetchObjects("__ORACO__ContainerClass_cMaster", queryNames, 0,
                                                          499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects containerClassCollection= (CollectionOfPersistenceObjects)super.get("__ORACO__ContainerClass_cMaster");
                    // If any container class is missing, the user gets an alert and the method
                    // returns. Nothing is added to the message and no invoice is created.
                    if (CommonUtilBean.isEmpty(containerClassCollection)) {
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                     "Could not create invoice. Container class collection was empty for container class Id" +
                                                     key + "for Order" +
                                                     orderId);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                                      CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                      CommonUtilBean.getMessageFailSafe("ACO_ORDER_CONT_ERROR"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                                      "warning");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                                      "");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}",
                                                      "reloadBack");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "showAlertPopup1",
                                                                                  new Object[] {

                                                                                  });
                        return "";
                    }
                    // Only the first row of each container class result supplies the name.
                    PersistenceObject containerClassPO = (PersistenceObject)containerClassCollection.get(0); 
                    if(keyCount == 1){
                            containerName1 = (String)containerClassPO.get("RecordName");
                            
                        }
                    else if(keyCount == counter){
                        containerName2 = (String)containerClassPO.get("RecordName");
                    }
                    
                    else{
                        if((keyCount-1) == counter){
                            containerName1 = containerName1 + (String)containerClassPO.get("RecordName");
                        }
                        else{
                            containerName1 = containerName1 + (String)containerClassPO.get("RecordName") + ", ";
                        }
                    }    
                    
                    counter++;
                    
                }

                String mErrorMessage = "";
                // A single container uses the {NAME_CONTAINER} template. Two or more use
                // {CON1}/{CON2}.
                if(keyCount == 1){
                    mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                    mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                }
                else{
                    mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                    mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                    mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                } 
                HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();
                HashMap<String, String> orderIds = new HashMap<String, String>();
                // The map is keyed by product id. If two required containers report the same
                // product, the later quantity wins.
                for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                      ContainerProdQtyBean prodBean = entry.getValue();
                      prodIdsAndQuant.put(prodBean.getProdId(),prodBean.getQuantity());           
                }
                // These page-flow values let the container error flow act on this order and its
                // legal entity.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}",prodIdsAndQuant);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}",legalEntityId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}",orderId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}",Boolean.TRUE);
                    
                __ORACO__OrderDSD_cBean orderService = new __ORACO__OrderDSD_cBean();
                orderService.showContainerErrorMessage(mErrorMessage);
                return "";
            }

            //Create Invoice from Delivered Quantities and Order Lines
            String isInvoiceCreated = createInvoiceForOrder(null, orderId);
            
            // Only the exact string "false" counts as failure. Any other value continues to the
            // container transaction records.
            if (isInvoiceCreated.equals("false")) {
                AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                              CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                              CommonUtilBean.getMessageFailSafe("ACO_INVOICE_ORDER"));
                AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                              "warning");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                              "");
                AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}",
                                              "reloadBack");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "showAlertPopup1",
                                                                          new Object[] {

                                                                          });
                return "";

            } else { //Invoice has been created, now create ContainerClassTxn records
                
                // Container transaction records are created only after the invoice exists.
                createContainerClassTxnRecords(orderId);                
            }
            Boolean showInContactsApp =
                (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // When the contacts-app flag is set, the new invoice's id and record name from
            // pageFlowScope are passed to the contacts app for signing.
            if (showInContactsApp) {
                String accountId =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String invoiceId =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");
                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c",
                                                  invoiceNumber, "Invoice",
                                                  accountId,
                                                  "__ORACO__InvoiceLineDSD_c");
            }

        } 
        catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return "gotoInvoice";
    }

    
    /**
     * The row is hidden rather than removed from the collection. Setting its delivered quantity to
     * 0 keeps it out of the delivery product map in deliverOrder.
     */
    public void deleteDeliverOrderItem(String rowKey) {
        final String LOG_METHOD = "deleteDeliverOrderItem()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            PersistenceObject po =
                _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cDeliver"),rowKey);
            //Want to remove the item from list
            po.putXXX("renderRow", "false");
            po.put("__ORACO__QuantDelAtCreate_c", "0");
             
            // deliverOrderSize must already be set in pageFlowScope. A null value throws here and
            // is only logged. Each call decrements it by one, so deleting the same row twice
            // counts it twice.
            Integer deliverOrderSizeTemp =
                (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.deliverOrderSize}");
            deliverOrderSizeTemp--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.deliverOrderSize}",
                                          deliverOrderSizeTemp);
            // The refresh and flush make the hidden row and the new count show up without
            // reloading the page.
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

    }


    /**
     * Delivers the selected shipment: checks the container limits, creates the
     * invoice and changes the shipment status.
     */
    public String commitDeliverShipment() {

        // Set method for logging
        String LOG_METHOD = "commitDeliverShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            //Get all Collections
            CollectionOfPersistenceObjects shipmentCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
            CollectionOfPersistenceObjects shipmentLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentLineDSD_cMaster");

            if (null == shipmentCollection) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"), null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                return "";
            }

            String shipmentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            PersistenceObject currentShipment = null;
            PersistenceObject currentShipmentLine = null;
            String currentShipmentId;
            HashMap<String, String> prodIdsAndQuantity = null;
            prodIdsAndQuantity = new HashMap<String, String>();
            String legalEntityId = null;

            for (int i = 0; (i < shipmentCollection.size()); i++) {
                //get shipment id
                currentShipment = (PersistenceObject) shipmentCollection.get(i);
                currentShipmentId = (String) currentShipment.get("Id");

                // The map is rebuilt for each row, so only the matching shipment's product
                // quantities reach the eligibility check.
                prodIdsAndQuantity = new HashMap<String, String>();

                //if not selected shipment then continue
                if (!shipmentId.equals(currentShipmentId)) {
                    continue;
                }

                //create product Ids and Quantity Hashmap
                for (int j = 0; (j < shipmentLineCollection.size()); j++) {
                    currentShipmentLine = (PersistenceObject) shipmentLineCollection.get(j);
                    prodIdsAndQuantity.put((String) currentShipmentLine.get("__ORACO__Product_Id_c"), (String) currentShipmentLine.get("__ORACO__Quantity_c"));
                }

                legalEntityId = (String) currentShipment.get("__ORACO__LegalEntity_Id_c");

                HashMap<String, ContainerProdQtyBean> reqContainers = new HashMap();
                // Keys of the result are container class ids. A non-empty result means at least
                // one container limit blocks delivery, so no invoice is created.
                reqContainers = checkShipmentEligibleForShipping(prodIdsAndQuantity, legalEntityId, shipmentId);

                Boolean isEligibleForDelivery = true;
                if (!reqContainers.isEmpty()) {
                    isEligibleForDelivery = false;
                }

                if (!isEligibleForDelivery) {
                    Set<String> keys = reqContainers.keySet();
                    String containerName1 = "";
                    String containerName2 = "";
                    int keyCount = keys.size();
                    int counter = 1;
                    for (String key : keys) {
                        ArrayList q2 = new ArrayList();
                        // In demo mode the query list stays empty and no named query is applied.
                        if (!isDemoMode()) {
                            q2.add("default");
                        }
                        // This must be set before fetchObjects, because it sets the container
                        // class id that the fetch for that class uses.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ContainerClassId}", key);
                        fetchObjects("__ORACO__ContainerClass_cMaster", q2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects containerClassCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ContainerClass_cMaster");
                        if (CommonUtilBean.isEmpty(containerClassCollection)) {
                            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Could not create invoice. Container class collection was empty for container class Id" + key + "for shipment" + currentShipmentId);
                            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { "Container class data is missing for this account", null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                            return "";
                        }
                        // Only the first fetched row supplies the container class name.
                        PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);

                        // Builds the names for the message. With keys A, B, C, counter 1 gives
                        // containerName1 "A, " and counter 2 (keyCount - 1) gives "A, B". Counter
                        // 3 (keyCount) gives containerName2 "C". With two keys, containerName1 is
                        // "A" and containerName2 is "B". With one key, only containerName1 is set.
                        if (keyCount == 1) {
                            containerName1 = (String) containerClassPO.get("RecordName");
                        } else if (keyCount == counter) {
                            containerName2 = (String) containerClassPO.get("RecordName");
                        } else {
                            if ((keyCount - 1) == counter) {
                                containerName1 = containerName1 + (String) containerClassPO.get("RecordName");
                            } else {
                                containerName1 = containerName1 + (String) containerClassPO.get("RecordName") + ", ";
                            }
                        }
                        counter++;
                    }

                    String mErrorMessage = "";

                    // A single container uses the single-name message. Otherwise the last name
                    // fills {CON2} and the rest fill {CON1}.
                    if (keyCount == 1) {
                        mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTINER_NUMBER");
                        mErrorMessage = mErrorMessage.replace("{NAME_CONTAINER}", containerName1);
                    } else {
                        mErrorMessage = CommonUtilBean.getMessageFailSafe("ACO_MAX_CONTAINER_EXCEEDED");
                        mErrorMessage = mErrorMessage.replace("{CON1}", containerName1);
                        mErrorMessage = mErrorMessage.replace("{CON2}", containerName2);
                    }

                    // Keyed by product id, so two containers reporting the same product keep only
                    // the last quantity.
                    HashMap<String, Integer> prodIdsAndQuant = new HashMap<String, Integer>();

                    for (Map.Entry<String, ContainerProdQtyBean> entry : reqContainers.entrySet()) {
                        ContainerProdQtyBean prodBean = entry.getValue();
                        prodIdsAndQuant.put(prodBean.getProdId(), prodBean.getQuantity());
                    }
                    // These pageFlowScope values carry the shipment context into the container
                    // error handling started below. They must be set before
                    // showContainerErrorMessage is called.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductIdsandQuant}", prodIdsAndQuant);

                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.LegalEntity}", legalEntityId);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemID}", shipmentId);
                    // FALSE marks the context as a shipment rather than an order.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isOrder}", Boolean.FALSE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentCollection}", shipmentCollection);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentPO}", currentShipment);
                    __ORACO__ShipmentDSD_cBean shipmentService = new __ORACO__ShipmentDSD_cBean();

                    shipmentService.showContainerErrorMessage(mErrorMessage);
                    // Returns without invoicing, changing status or creating container class
                    // transaction records.
                    return "";
                }

                // The result is compared as the string "false". Any other value counts as success.
                String isInvoiceCreated = createInvoiceForShipment(null, shipmentId);

                if (isInvoiceCreated.equals("false")) {
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] { CommonUtilBean.getMessageFailSafe("ACO_INVOICE_SHIPMENT"), null, resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                    return "";
                }

                // The status changes only after the invoice has been created, so a failed invoice
                // leaves the shipment status untouched.
                changeShipmentStatus(shipmentCollection, currentShipment);
                // Only one shipment matches the selected id, so the search stops here.
                break;
            }
            // This runs after the loop whether or not a shipment in the collection matched the id.
            createContainerClassTxnRecords(shipmentId);

            /*Invoke mobile app integration*/
            Boolean showInContactsApp = (Boolean) AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
            // A null value here fails on unboxing. The catch block then logs it and still returns
            // "gotoInvoice".
            if (showInContactsApp) {
                String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                // invoiceId and invRecordName are read from pageFlowScope after invoice creation.
                String invoiceId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invoiceId}");
                String invoiceNumber = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.invRecordName}");

                super.invokeContactsAppSignAction(invoiceId, "__ORACO__InvoiceDSD_c", invoiceNumber, "Invoice", accountId, "__ORACO__InvoiceLineDSD_c");
            }

            return "gotoInvoice";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "gotoInvoice";
        }
    }


    //This method is used to add inventory to cart
    public void addInventoryToCart() {
        // Adds inventory items to the shopping cart, writes the updated collection back and
        // commits it.
        final String LOG_METHOD = "addInventoryToCart()";
        try {
            CollectionOfPersistenceObjects shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            //If shopping cart collection is null or empty create empty collection
            if (shoppingCartCollection == null || shoppingCartCollection.isEmpty()) {
                // The cart bean always receives a collection, even when nothing was fetched yet.
                createEmptyCollection("__ORACO__ShoppingCart_cMaster");
                //Get shopping cart collection again after creating
                shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            }

            //Call shopping cart bean to add inventory to cart
            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            shoppingCartCollection = shoppingCartService.addInventoryToCart(shoppingCartCollection);
            // The collection returned by the bean replaces the stored one before the commit, so
            // the commit persists the updated cart.
            super.put("__ORACO__ShoppingCart_cMaster", shoppingCartCollection);

            //Commit shopping cart collection
            super.commitType("__ORACO__ShoppingCart_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }


    //This method is used to add picked products form product catalog picker to Shopping Cart
    public void addPickedProductAssortmentToCart() {
        final String LOG_METHOD = "addPickedProductAssortmentToCart()";

        // Inserts the picked catalog items, then refetches the cart so the view shows the new
        // rows.
        try {
            //Call method in base data control to insert into shopping cart
            this.crtShppngCrtItmsFrmCtlgPckr();

            this.fetchShoppingCartDSDMaster();

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        } finally {
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }


    //This method is used to delete shopping cart item from the shopping cart collection
    public void deleteCartItem(String rowKey) {
        final String LOG_METHOD = "deleteCartItem()";
        try {
            // Entry is not logged here, and exit is logged only when the delete does not throw.
            deleteComboShoppingCartItemFromCollection(rowKey);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    /**
     * Restores the previous quantity of the shopping cart row and makes
     * the row current.
     *
     * @param rowKey key of the shopping cart row
     */
    public void restoreQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The quantity is restored only when the cart exists and has rows. The total is
            // recalculated and the provider refreshed in every case.
            if ((super.get("__ORACO__ShoppingCart_cMaster") != null) && (!((CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster")).isEmpty())) {
                PersistenceObject po = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster"), rowKey);

                // viewScope.oldValue holds the quantity from before the edit. It is written back
                // as is.
                Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__Quantity_c", oldVal);
            }
            calculateCartTotal();
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCart_cMaster");

            // rowKey must be in pageFlowScope before setCurrentRowWithKey runs, because that
            // binding makes the row with this key current.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    //Set old value for deliver quantity at created
    public void restoreOrderQuantityValue(String rowKey) {
        final String LOG_METHOD = "restoreQuantityValue()";
        try {
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            // The order line quantity is restored only when the deliver collection exists and has
            // rows.
            if ((super.get("__ORACO__OrderLineDSD_cDeliver") != null) && (!((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver")).isEmpty())) {
                PersistenceObject po = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cDeliver"), rowKey);

                Object oldVal = AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                po.put("__ORACO__QuantDelAtCreate_c", oldVal);
            }
            calculateCartTotal();
            providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cDeliver");

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    /**
     * Returns the first object whose key equals rowKey, or null when the collection is null or has
     * no such key.
     */
    private PersistenceObject _getPOFromRowKey(CollectionOfPersistenceObjects pos, String rowKey) {
        if (pos == null) {
            return null;
        }

        for (int i = 0; i < pos.size(); i++) {
            final PersistenceObject po = (PersistenceObject) pos.get(i);
            if (po.getKey().equals(rowKey)) {
                return po;
            }
        }
        return null;
    }


    /**
     * Makes the row current and navigates to "itemDetail". Returns "" if anything fails.
     */
    public String setCurrentShoppingCartItem(String rowKey) {
        String LOG_METHOD = "setCurrentShoppingCartItem()";

        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            return "itemDetail";
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }


    //This method sets the current model row
    public String setCurrentRowItem(String rowKey, String action) {

        try {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", rowKey);
            MafElContext adfELContext = (MafElContext) AdfmfJavaUtilities.getELContext();
            MethodExpression me = AdfmfJavaUtilities.getMethodExpression("#{bindings.setCurrentRowWithKey.execute}", Object.class, new Class[] { });
            me.invoke(adfELContext, new Object[] { });
            return action;
        } catch (Exception e) {
        }
        return "";
    }


    //Set current shopping cart ids
    public void setCurrentShoppingCartIds() {
        final String LOG_METHOD = "setCurrentShoppingCartIds()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // Only the first cart of the detail collection is used. Its item collection is passed
            // to the bean.
            CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");

            if (null == currentCartCollection) {
                return;
            }

            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) currentCartCollection.get(0);

            if (null == mShoppingCartDSDPO) {
                return;
            }

            __ORACO__ShoppingCart_cBean shoppingCartService = new __ORACO__ShoppingCart_cBean();
            shoppingCartService.getCurrentCartIDs((CollectionOfPersistenceObjects) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c"));
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    //Set current Route Inventory Ids
    public void setCurrentRouteInventoryIds() {
        final String LOG_METHOD = "setCurrentRouteInventoryIds()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");
            // With no route inventory, applicationScope.existingItemsList is left as it was.
            if (null == collection || collection.isEmpty()) {
                return;
            }

            // Used as a set. Each product id maps to itself, and repeated ids collapse to one
            // entry.
            final HashMap<String, String> existingMap = new HashMap();

            PersistenceObject po = null;
            for (int i = 0; i < collection.size(); i++) {
                po = (PersistenceObject) collection.get(i);
                final String productId = (String) po.get("__ORACO__Product_Id_c");
                existingMap.put(productId, productId);
            }

            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
    * Read 'dataFetchPolicy' preference, if found use it else use default value - 'BOTH'
    *
    * This method will return Data Fetch Policy to use for the given DataControl.
    *
    * @return the data fetch policy in upper case
    */
    @Override
    protected String getDataFetchPolicy() {
        // Reads the "dataFetchPolicy" preference from the offline settings and falls back to
        // "both" when it is missing.
        final ApplicationConfiguration applicationConfiguration = ApplicationConfiguration.getInstance();
        String dataFetchPolicy = "both";
        if (applicationConfiguration != null && ApplicationConfiguration.offlineSettings != null && ApplicationConfiguration.offlineSettings.containsKey("dataFetchPolicy")) {
            final Object dataFetchPolicyObject = ApplicationConfiguration.offlineSettings.get("dataFetchPolicy");
            // A non-String value is ignored and the default "both" is kept.
            if (dataFetchPolicyObject != null && dataFetchPolicyObject instanceof String) {
                dataFetchPolicy = (String) dataFetchPolicyObject;
            }
            // An empty string falls back to "both". The value is upper-cased because callers pass
            // it to DATA_FETCH_SOURCE.valueOf, so "both" becomes "BOTH".
            if (dataFetchPolicy.length() == 0) {
                dataFetchPolicy = "both";
            }
        }
        return dataFetchPolicy.toUpperCase();
    }


    //Fetch Distribution Centre Objects
    public String fetchDistributeCentreObjects() {
        final String LOG_METHOD = "fetchDistributeCentreObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String value = null;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String distributeCentreId = null;

        //Get the preferences for downloaded route
        final String downloadedRouteId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        //Check if we have any route downloaded or not
        if (null != downloadedRouteId && !"".equals(downloadedRouteId)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
        }

        //Get the user settings
        final UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

        //Fetch party name
        final Object PartyName = userSettingsBean.get("PartyName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

        String privacyPolicy = "";
        final String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
        // The value runs from just after "__ORACO__PRIVACY_POLICY:" up to the next ";", or to the
        // end. For "X:1;__ORACO__PRIVACY_POLICY:Y;" the value is "Y".
        if (userProfileOptions != null && userProfileOptions.contains("__ORACO__PRIVACY_POLICY")) {
            final int beginIndex = userProfileOptions.indexOf("__ORACO__PRIVACY_POLICY:");
            int endIndex = userProfileOptions.indexOf(";", beginIndex);
            if (endIndex < 0) {
                endIndex = userProfileOptions.length();
            }
            privacyPolicy = userProfileOptions.substring(beginIndex + "__ORACO__PRIVACY_POLICY:".length(), endIndex);
            AdfmfJavaUtilities.setELValue("#{applicationScope.privacyPolicy}", privacyPolicy);
        }

        // The route is fetched first because its first row supplies the distribution centre id and
        // manager for the later fetches and the page.
        fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");

        // Only the first route row is used.
        if (curRoute != null && curRoute.size() > 0) {
            distributeCentreId = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCentreId}", distributeCentreId);

            //Get Territory Manager
            final String terrManager = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__TerritoryManager_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.Manager}", terrManager);
        }

        // This fetch and the route inventory fetch run even when no route row was found.
        fetchObjects("__ORACO__DistributeCentre_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        fetchRouteInventoryObjects();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // value is never assigned, so this always returns null.
        return value;
    }


    public void commitRouteInventory(String typeName) {
        final String LOG_METHOD = "commitRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean reloadFlow = false;
        String reloadFlowStr = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ReloadFlow}");
        // Only the exact string "TRUE" turns on the reload flow, and null, empty and other casings
        // leave it off.
        if ((null != reloadFlowStr && !"".equals(reloadFlowStr)) 
                && "TRUE".equals(reloadFlowStr)) {
            reloadFlow = true;
        }

        CollectionOfPersistenceObjects curRouteInventory = 
            (CollectionOfPersistenceObjects) super.get(typeName);
        if (null != curRouteInventory) {
            for (int i = 0; i < curRouteInventory.size(); i++) {
                try{
                //get all corresponding values and consider only modified ones for routeinvtrans creation
                String productId = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                // The route id comes from the offline preference cache, not from the record, so
                // every transaction in this pass uses the currently cached route.
                OfflineCache offCache = new OfflineCache();
                String routeId  = offCache.getPreference("__ORACO__Route_Id_c");
                String sellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c"));
                // getIntegerValue is assumed to give a non-null Integer, because every quantity
                // below is unboxed with intValue(). A null here throws inside the per-record try,
                // and the rest of that record is skipped, including the transient-data write.
                Integer sellableQty = getIntegerValue(sellableQtyStr);
                String  unSellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c"));
                Integer unSellableQty = getIntegerValue(unSellableQtyStr);
                String sellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("SellableQuantityOrig"));
                Integer sellableQtyOrig = getIntegerValue(sellableQtyOrigStr);
                String unSellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableQuantityOrig"));
                Integer unSellableQtyOrig = getIntegerValue(unSellableQtyOrigStr);
                String sellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("SellableReason"));
                String unSellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason"));
                String sellableProd = (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableProd");
                // The flag is compared as the string "false", so a null or missing value counts as
                // a sellable product.
                if ("false".equals(sellableProd)) {
                    // product is not sellable : only redefine the reason and treat it as an unsellable product
                    if (unSellableQty.intValue() > unSellableQtyOrig.intValue())
                        unSellableReasonStr = "ORA_ACO_INVTRANS_RECOVERY";
                    if (unSellableQty.intValue() < unSellableQtyOrig.intValue())
                        unSellableReasonStr = "ORA_ACO_INVTRANS_UNLOAD";
                }
                
                String inventoryType = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
                String merchAllocationId = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__MerchMaterialAlloc_Id_c");
                // merchandising inventory keeps the record's own unsellable reason
                if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}", inventoryType);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchAllocationId}", merchAllocationId);
                    
                        unSellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason"));
                    }                

                String totalQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c"));
                // An empty or missing total is read as 0 before it is converted.
                if (null == totalQtyStr || "".equals(totalQtyStr))
                {
                    totalQtyStr = "0";
                }
                Integer totalQty = getIntegerValue(totalQtyStr);      
                
                //Reload Van Inv capture fields
                String loadQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQty"));
                Integer loadQty = getIntegerValue(loadQtyStr);
                String loadQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQtyOrig"));
                Integer loadQtyOrig = getIntegerValue(loadQtyOrigStr);
                String unloadSellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQty"));
                Integer unloadSellableQty = getIntegerValue(unloadSellableQtyStr);
                String unloadUnsellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQty"));
                Integer unloadUnsellableQty = getIntegerValue(unloadUnsellableQtyStr);
                String unloadSellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQtyOrig"));
                Integer unloadSellableQtyOrig = getIntegerValue(unloadSellableQtyOrigStr);
                String unloadUnsellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQtyOrig"));
                Integer unloadUnsellableQtyOrig = getIntegerValue(unloadUnsellableQtyOrigStr);
                
                String mTransientData =  getAsString(((PersistenceObject)curRouteInventory.get(i)).getTransientData());
                JSONObject mTransientJson = new JSONObject();
                // An empty or absent transient payload starts from a fresh JSON object, so the
                // puts below always have a target.
                if(null != mTransientData && mTransientData.length() > 0) {
                    mTransientJson = Utility.readJsonFromString(mTransientData);   
                }
                
                // The captured inventory count is refreshed only outside the reload flow. For
                // non-sellable products it is the unsellable quantity alone, otherwise it is
                // sellable plus unsellable, for example 7 + 3 = 10.
                if (!reloadFlow) {
                    mTransientJson.remove("CurrentInventoryCount");
                    if ("false".equals(sellableProd))
                        mTransientJson.put("CurrentInventoryCount",unSellableQty);
                    else
                        mTransientJson.put("CurrentInventoryCount",sellableQty.intValue()+unSellableQty.intValue());
                }

                //to support Quantity columns for existing products during Reload Van Inventory
                mTransientJson.remove("Reload_LoadQty");
                mTransientJson.put("Reload_LoadQty",loadQty);
                mTransientJson.remove("Reload_UnloadSellableQty");
                mTransientJson.put("Reload_UnloadSellableQty",unloadSellableQty);
                mTransientJson.remove("Reload_UnloadUnsellableQty");
                mTransientJson.put("Reload_UnloadUnsellableQty",unloadUnsellableQty);

                ((PersistenceObject)curRouteInventory.get(i)).put("__transientData",mTransientJson.toString());

                // In demo mode no inventory transactions are created and no quantities are
                // adjusted.
                if(!isDemoMode()){

                if (sellableQty.intValue() > sellableQtyOrig.intValue()) {
                   // The last argument carries the sellable part of the change. Unsellable changes
                   // below pass 0 there, and both sellable directions pass the signed difference.
                   // For example, 8 against an original 10 posts -2.
                   createRouteInvTrans(routeId,productId,(sellableQty.intValue()-sellableQtyOrig.intValue()),sellableReasonStr,
                                       sellableQty.intValue()-sellableQtyOrig.intValue());
                }

                if (sellableQty.intValue() < sellableQtyOrig.intValue())
                {
                    createRouteInvTrans(routeId,productId,(sellableQty.intValue()-sellableQtyOrig.intValue()),sellableReasonStr,
                                        sellableQty.intValue()-sellableQtyOrig.intValue());
                }

                if(unSellableQty.intValue() > unSellableQtyOrig.intValue()) {
                    createRouteInvTrans(routeId,productId,(unSellableQty.intValue()-unSellableQtyOrig.intValue()),unSellableReasonStr,0);
                }

                if (unSellableQty.intValue() < unSellableQtyOrig.intValue())
                {
                    createRouteInvTrans(routeId,productId,(unSellableQty.intValue()-unSellableQtyOrig.intValue()),unSellableReasonStr,0);
                }
                //Reload Van Inventory -- start
                  if (loadQty.intValue() > loadQtyOrig.intValue()) {
                    // Load and unload deltas are applied on top of the sellable quantity the user
                    // entered. For example, sellable 10 with load 5 against an original 2 stores
                    // 13, and a later sellable-unload of 4 against an original 1 brings it to 10.
                    sellableQty = sellableQty.intValue() + (loadQty.intValue()-loadQtyOrig.intValue()); 
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);       
                    createRouteInvTrans(routeId,productId,(loadQty.intValue()-loadQtyOrig.intValue()),"ORA_ACO_INVTRANS_RESTOCK_ADD",
                                    loadQty.intValue()-loadQtyOrig.intValue());
                    }   
                 
                if (loadQty.intValue() < loadQtyOrig.intValue()) {
                    // A lower load count gives a negative delta, so the sellable quantity drops
                    // and the transaction is still posted under the restock reason with a negative
                    // quantity.
                    sellableQty = sellableQty.intValue() + (loadQty.intValue()-loadQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty); 
                    createRouteInvTrans(routeId,productId,(loadQty.intValue()-loadQtyOrig.intValue()),"ORA_ACO_INVTRANS_RESTOCK_ADD",
                                    loadQty.intValue()-loadQtyOrig.intValue());
                    }    
             
                if (unloadSellableQty.intValue() > unloadSellableQtyOrig.intValue()) {
                    sellableQty = sellableQty.intValue() - (unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);         
                    createRouteInvTrans(routeId,productId,(unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",
                                    unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    }   
                
                if (unloadSellableQty.intValue() < unloadSellableQtyOrig.intValue()) {
                    // Subtracting a negative delta raises the sellable quantity. Unload 1 against
                    // an original 3 adds 2 back.
                    sellableQty = sellableQty.intValue() - (unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);    
                    createRouteInvTrans(routeId,productId,(unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",
                                    unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    }    
                
                if (unloadUnsellableQty.intValue() > unloadUnsellableQtyOrig.intValue()) {
                    unSellableQty = unSellableQty.intValue() - (unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__UnsellableQuantity_c",unSellableQty);   
                    createRouteInvTrans(routeId,productId,(unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",0);
                    }    
                                    
                if (unloadUnsellableQty.intValue() < unloadUnsellableQtyOrig.intValue()) {
                    // As with the sellable unload, a reduced unsellable unload adds the difference
                    // back to the unsellable quantity.
                    unSellableQty = unSellableQty.intValue() - (unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__UnsellableQuantity_c",unSellableQty); 
                    createRouteInvTrans(routeId,productId,(unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",0);
                    }  

                // All corresponding routeinventory transactions are created
                totalQty = sellableQty.intValue()+unSellableQty.intValue();
                ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__TotalQuantity_c",totalQty);

                //Reload Van Inventory -- end
                
                }
                }
                catch(Exception e) {
                    // A failure on one record is swallowed so that the remaining records are still
                    // processed and the commit below still runs.
                    e.printStackTrace();
                }
             }
           }
        try {
            super.put(typeName, curRouteInventory);
            // run the save scripts and commit only when the first record is dirty
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // Only record 0's dirty flag decides whether the save scripts run and the type is
            // committed, so edits on later records alone are not committed here. If the collection
            // is null or empty, this get throws, and the catch below skips the provider refresh
            // and the flush.
            if (((PersistenceObject)curRouteInventory.get(0)).isDirty()) {
                // The commit and the after-save event run only when the before-save event returns
                // false. Any messages gathered are shown either way.
                if(!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", typeName, 0, scriptOutcomeMsgs))
                {
                    super.commitType(typeName);
                    raiseAfterSaveEvent("__ORACO__RouteInventory_c", typeName, 0, scriptOutcomeMsgs);
                }
                if(scriptOutcomeMsgs.length()>0)
                {
                    final String messages = scriptOutcomeMsgs.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
             }
             
              // The provider refresh and the data-change flush let bound UI components reread the
              // collection.
              providerChangeSupport.fireProviderRefresh(typeName);
              AdfmfJavaUtilities.flushDataChangeEvent();

        } catch(Exception e) {
            e.printStackTrace();
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void setVanProductList() {
        final String LOG_METHOD = "setVanProductList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects routeInvCollection = (CollectionOfPersistenceObjects) 
                                                                super.get("__ORACO__RouteInventory_cMaster");
            if (null == routeInvCollection) {return;}
                
            RouteInventoryBean vanInvBean = new RouteInventoryBean();
            vanInvBean.getCurrentVanProductList(routeInvCollection);
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /*
     *Adds the products selected in the list to the route inventory and refreshes the van inventory
     */
    public void addProductToRouteInv() {
        final String LOG_METHOD = "addProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The search text is cleared first so that the list shown after the refresh is not
        // filtered.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}",null);
        CollectionOfPersistenceObjects routeAllocCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        try {

            List listOfSelectedProducts =  (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            //Create a route inventory record for each selected product.
            if (listOfSelectedProducts!=null)
            {
                Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                while (listOfSelectedProductsIterator.hasNext()) 
                {
                    try {
                    // Each selected row is expected to be a map holding a "bindings" map. A row
                    // that fails the cast or lookup is logged and skipped, and the other rows are
                    // still added.
                    HashMap<Object, Object> products = (HashMap) listOfSelectedProductsIterator.next();
                    HashMap<Object, Object> bindings = (HashMap) products.get("bindings");
                    OfflineCache offCache = new OfflineCache();
                    String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                    String productId =(String)getValue(bindings,"__ORACO__Product_Id_c");                    
                    String productName = (String)getValue(bindings,"__ORACO__Product_c");
                    String uom = (String)getValue(bindings,"__ORACO__UOM_c");
                    // New rows start with a quantity of 0 in the sellable column.
                    createRouteInventory(routeId, productId, productName, uom, 0,"__ORACO__SellableQuantity_c");
                    }catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    }
                }           
            }
        }
            catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
           }
        // This runs even when nothing was selected or the loop failed, so the van inventory is
        // always reprocessed and refreshed.
        processRouteInventory(false);
        
              providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
              AdfmfJavaUtilities.flushDataChangeEvent();    

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    private Object getValue(HashMap<Object, Object> bindings,String key) {

        try {
        // Each binding is a map whose "inputValue" holds the field value. A missing binding throws
        // here and yields null instead.
        HashMap<Object, Object> object = (HashMap)bindings.get(key);
        return object.get("inputValue");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "getValue(bindings,key)", e);
            return null;
        }
    }




    
    public String getRouteId() {
        final String LOG_METHOD = "getRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
           
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list stays empty, so no named query is passed to the fetch.
        if(!isDemoMode()){
            queryNames.add("default");
        }
          
        // At most 500 rows are requested, with offsets 0 to 499. Only the first resource and the
        // first route allocation are used.
        fetchObjects("ResourceMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects curResources =  (CollectionOfPersistenceObjects) super.get("ResourceMaster");
        if(curResources != null && curResources.size() > 0)
        {
           String resoureId = (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",resoureId);
        }
        
        fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteAlloc =   (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        
        // Null is returned when no allocation is found, and the page-flow RouteId is then left
        // unchanged.
        String routeId = null;
        if(curRouteAlloc != null && curRouteAlloc.size() > 0)
        {
            routeId = (String)((PersistenceObject)curRouteAlloc.get(0)).get("__ORACO__Route_Id_c");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
        }    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId ;
    }

    
    //Same as getRouteId, but always fetches from the server
    public String getRemoteRouteId() {
        final String LOG_METHOD = "getRemoteRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
           
        ArrayList<String> queryNames = new ArrayList<String>();
        if(!isDemoMode()){
            queryNames.add("default");
        }
          
        // The remote source is forced no matter what the data fetch policy is.
        fetchObjects("ResourceMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        
        CollectionOfPersistenceObjects curResources =  (CollectionOfPersistenceObjects) super.get("ResourceMaster");
        if(curResources != null && curResources.size() > 0)
        {
           String resoureId = (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",resoureId);
        }
        
        fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curRouteAlloc =   (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        
        String routeId = null;
        if(curRouteAlloc != null && curRouteAlloc.size() > 0)
        {
            routeId = (String)((PersistenceObject)curRouteAlloc.get(0)).get("__ORACO__Route_Id_c");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
        }    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId ;
    }


    /**
     * submitRouteInventory() submits an audit of the inventory on the user's route vehicle:
     * 1. Create an InventoryAuditDSD record with fields:
     *    a. Note: "InventoryAudit_" followed by the current date
     *    b. SalesRepresentativeId from the user setting "PartyId"
     *    c. Resource Id from ResourceMaster[0] and Resource name from the user setting "PartyName". The Id
     *       might not be populated if there are no vehicles allocated or the user is using demo data
     *    d. ReportTime: the current date from DateTimeUtil
     *    e. Route Id/Name from the downloaded route
     * 2. Using each product record in RouteInventory, create an InvAuditLineDSD record with fields:
     *    a. Required = RequiredQty
     *    b. Current = InitialCount
     *    c. Adjusted = AdjustmentCount
     *    d. Actual = ActualCount
     *    e. SKU = Product ID
     *    f. InventoryAuditReportNumber = InventoryAudit.RecordName (an unique identifier which refers to its parent)
     * 3. Raise the before/after save events for the audit and its lines around committing them.
     * 4. @pre: the RouteInventory master is not null.
     */
    public void submitRouteInventory() {
    String LOG_METHOD = "submitRouteInventory()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    boolean scriptFail = false;
    // Defaults to "Back" so a successful submit leaves the page. Each script failure below resets
    // it to "" so the user stays on the page.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "Back");       

    // Loads the route inventory into the master read below. Each audit line is built from those
    // rows.
    fetchRouteInventoryObjects();


    CollectionOfPersistenceObjects curRouteInventory =
      (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");

    // If no route inventory is loaded, nothing is created. navigateAction stays "Back" and the
    // method just logs its exit.
    if (null != curRouteInventory) {

      String downloadedRouteId =
        (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
      String downloadedRouteName =
        (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                    downloadedRouteId);


      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      Object partyId = userSettingsBean.get("PartyId");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                    partyId);
      String resourceId = null;
      String resourceName =
        (String) userSettingsBean.get("PartyName");

      // fetch the resource master
      ArrayList<String> queryNames = new ArrayList<String>();
      // In demo mode the query list stays empty, so the fetches below run with no named query. The
      // same list is reused for every fetch in this method.
      if (!isDemoMode()) {
        queryNames.add("default");
      }
      // Fetches rows 0 to 499 of ResourceMaster with the configured fetch policy.
      this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

      CollectionOfPersistenceObjects curResources =
        (CollectionOfPersistenceObjects) super.get("ResourceMaster");
      // Only the first resource row supplies the Id. With no rows, resourceId stays null and is
      // still written to the audit.
      if (curResources != null && curResources.size() > 0) {
        resourceId =
            (String) ((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
      }

      // The existing audits are fetched so the new audit is appended to the current master
      // collection, not a fresh one.
      this.fetchObjects("__ORACO__InventoryAuditDSD_cMaster", queryNames, 0, 499,
                        "default",
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects invAuditColl =
        (CollectionOfPersistenceObjects) super.get("__ORACO__InventoryAuditDSD_cMaster");


      // This one empty JSON object seeds the new audit and every new line.
      JSONObject empty = Utility.readJsonFromString("{}");
      TypeLibrary tlib = TypeLibrary.getInstance();
      PersistenceObject invAuditPO =
        new PersistenceObject(tlib.getTypeDefinition("__ORACO__InventoryAuditDSD_cMaster"),
                              empty, Boolean.valueOf(true));
      invAuditPO.setNewObject(true);
      String invAuditId = null;
      // The record name, not the server Id, is what the lines use to refer to this audit.
      String invAuditRecordName = AppUtilBean.generateRecordName(AppUtilBean.generateSourceSystemNumber(), 1);
      try {
        invAuditPO.put("RecordName", invAuditRecordName);
        invAuditPO.put("__ORACO__Note_c",
                        "InventoryAudit_" + DateTimeUtil.getCurrentDate());
        invAuditPO.put("__ORACO__SalesRepresentativeId_c", partyId);
        invAuditPO.put("__ORACO__Resource_Id_c", resourceId);
        invAuditPO.put("__ORACO__Resource_c", resourceName);
        invAuditPO.put("__ORACO__ReportTime_c",
                        DateTimeUtil.getCurrentDate());
        invAuditPO.put("__ORACO__Route_Id_c", downloadedRouteId);
        invAuditPO.put("__ORACO__Route_c", downloadedRouteName);
        // The new row must be in the collection and put back into the master before the save
        // events run. The events and commitType act on the stored master.
        invAuditColl.add(invAuditPO);
        super.put("__ORACO__InventoryAuditDSD_cMaster", invAuditColl);

        //Begin - Raise events for record creation for DSD_InventoryAudit
        StringBuilder scriptOutcomeMsges = new StringBuilder();
        // A true return from the before-save event means a script blocked the save. The commit and
        // the after-save event run only when it returns false.
        if (!this.raiseBeforeSaveEvent("__ORACO__InventoryAuditDSD_c","__ORACO__InventoryAuditDSD_cMaster", 0, scriptOutcomeMsges)) {
          super.commitType("__ORACO__InventoryAuditDSD_cMaster");    
          this.raiseAfterSaveEvent("__ORACO__InventoryAuditDSD_c","__ORACO__InventoryAuditDSD_cMaster", 0, scriptOutcomeMsges);
        } else {
          scriptFail = true;    
        }
        //end - raise events for record creation
                      
        if (scriptOutcomeMsges.length() > 0) {
        String messages = scriptOutcomeMsges.toString();
          ScriptingUtil.showAlert(messages);    
        }
        // On a blocked save, the lines are never created, navigation is cancelled, and the exit
        // log is skipped.
        if (scriptFail) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "");
          return;
        }

        invAuditId =
            (String) ((PersistenceObject) invAuditColl.get(0)).get("Id");


      } catch (Exception e) {
        e.printStackTrace();
      }

      // fetch the inventory audit lines


      this.fetchObjects("__ORACO__InvAuditLineDSD_cMaster", queryNames, 0,
                        499, "default",
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects invAuditLineColl =
        (CollectionOfPersistenceObjects) super.get("__ORACO__InvAuditLineDSD_cMaster");

              // One audit line is created per route inventory row, in the same order.
              for (int i = 0; i < curRouteInventory.size(); i++) {
                PersistenceObject invAuditLinePO =
                  new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvAuditLineDSD_cMaster"),
                                        empty, Boolean.valueOf(true));
                invAuditLinePO.setNewObject(true);
                // The loop index is passed as the second argument to the record name generator.
                String invAuditLineRecordName = AppUtilBean.generateRecordName(AppUtilBean.generateSourceSystemNumber(), i);
                invAuditLinePO.put("RecordName", invAuditLineRecordName);
                invAuditLinePO.put("__ORACO__Product_Id_c",
                                       ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                invAuditLinePO.put("__ORACO__Product_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_c"));
                String uomValue = getAsString(((PersistenceObject) curRouteInventory.get(i)).get(
                  "__ORACO__UOM_c"));
                     // A null or empty unit of measure is stored as "None", so the line never gets
                     // a blank UOM.
                     if (null == uomValue || "".equals(uomValue)){
                          uomValue = "None";        
                    }
                invAuditLinePO.put("__ORACO__UOM_c", uomValue);
                // The SKU holds the product Id, the same value as __ORACO__Product_Id_c.
                invAuditLinePO.put("__ORACO__SKU_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                invAuditLinePO.put("__ORACO__Required_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("RequiredQty"));
                invAuditLinePO.put("__ORACO__Current_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("InitialCount"));
                invAuditLinePO.put("__ORACO__Adjusted_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("AdjustmentCount"));
                invAuditLinePO.put("__ORACO__Actual_c",
                                   ((PersistenceObject) curRouteInventory.get(i)).get("ActualCount"));
                // Links the line to its parent audit by the parent's RecordName.
                invAuditLinePO.put("__ORACO__InventoryAuditReportNumber_c",
                                   invAuditRecordName);
                invAuditLineColl.add(invAuditLinePO);
              }
              try {
                super.put("__ORACO__InvAuditLineDSD_cMaster", invAuditLineColl);
                
                // The same set is passed to the before-save and after-save calls, so both work on
                // the rows it tracks, keyed by "RecordName".
                HashSet<Object> dirtyIds = new HashSet<Object>();
                StringBuilder scriptOutcomeMsgs = new StringBuilder();
                // As with the audit, a true return means a script blocked the save, and the lines
                // are then not committed.
                if (!raiseBeforeSaveMultiRow(invAuditLineColl, dirtyIds, "RecordName", "__ORACO__InvAuditLineDSD_c","__ORACO__InvAuditLineDSD_cMaster", scriptOutcomeMsgs)) {
                  super.commitType("__ORACO__InvAuditLineDSD_cMaster"); 
                  raiseAfterSaveMultiRow(invAuditLineColl, dirtyIds, "RecordName", "__ORACO__InvAuditLineDSD_c","__ORACO__InvAuditLineDSD_cMaster", scriptOutcomeMsgs);
                } else {
                  scriptFail = true;    
                }

                // Unlike the audit step, this alert is raised even when no messages were
                // collected.
                ScriptingUtil.showAlert(scriptOutcomeMsgs.toString());
                // If the line save is blocked, the audit committed earlier remains and navigation
                // is cancelled.
                if (scriptFail) {
                  AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "");
                  return;
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }


    /**
     * submitReloadInventory() does the following to reload products.
     * 1. Create an InventoryReloadDSD record with fields:
     *    a. Note: "InventoryReload_" followed by the current date
     *    b. SalesRepresentativeId from the user setting "PartyId"
     *    c. Resource Id from ResourceMaster[0] and Resource name from the user setting "PartyName". The Id
     *       might not be populated if there are no vehicles allocated or the user is using demo data
     *    d. ReportTime: the current date from DateTimeUtil
     *    e. Route Id/Name from the downloaded route
     * 2. Using each product record in RouteInventory, create an InvReloadLineDSD record with fields:
     *    a. SKU = RouteInventory Product ID
     *    b. load = RouteInventory.Reload_LoadQty
     *    c. adjusted = RouteInventory.Reload_AdjustmentQty
     *    d. unload = RouteInventory.Reload_TotalUnloadQty
     *    e. current = RouteInventory.CurrentInventoryCount
     *    f. newInventory = RouteInventory.Reload_NewInventoryQty
     *    g. actual = RouteInventory.ActualCount
     *    h. reportNumber = InventoryReloadReport.RecordName (an unique identifier which refers to its parent)
     * 3. Raise the before/after save events for the reload report and its lines around committing them.
     * 4. @pre: RouteInventory is not null.
     */
    public void submitReloadInventory() {
      String LOG_METHOD = "submitReloadInventory()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      boolean scriptFail = false;
      // Defaults to "Back" so a successful submit leaves the page. Each script failure below
      // resets it to "" so the user stays on the page.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "Back");           

      fetchRouteInventoryObjects();
      CollectionOfPersistenceObjects curRouteInventory =
        (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");

      // If no route inventory is loaded, nothing is created. navigateAction stays "Back" and the
      // method just logs its exit.
      if (null != curRouteInventory) {

        String downloadedRouteId =
          (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        String downloadedRouteName =
          (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      downloadedRouteId);

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object partyId = userSettingsBean.get("PartyId");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      partyId);
        String resourceId = null;
        String resourceName =
          (String) userSettingsBean.get("PartyName");

        // fetch the resource master
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list stays empty, so the fetches below run with no named query.
        // The same list is reused for every fetch in this method.
        if (!isDemoMode()) {
          queryNames.add("default");
        }
        this.fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects curResources =
          (CollectionOfPersistenceObjects) super.get("ResourceMaster");
        // Only the first resource row supplies the Id. With no rows, resourceId stays null and is
        // still written to the report.
        if (curResources != null && curResources.size() > 0) {
          resourceId =
              (String) ((PersistenceObject) curResources.get(0)).get("ResourceProfileId");
        }

        //DSD_InventoryReloadReport
        this.fetchObjects("__ORACO__InventoryReloadDSD_cMaster", queryNames,
                          0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        CollectionOfPersistenceObjects invReloadColl =
          (CollectionOfPersistenceObjects) super.get("__ORACO__InventoryReloadDSD_cMaster");


        JSONObject empty = Utility.readJsonFromString("{}");
        TypeLibrary tlib = TypeLibrary.getInstance();
        PersistenceObject invReloadPO =
          new PersistenceObject(tlib.getTypeDefinition("__ORACO__InventoryReloadDSD_cMaster"),
                                empty, Boolean.valueOf(true));
        invReloadPO.setNewObject(true);
        String invReloadId = null;
        // The record name, not the server Id, is what the reload lines use to refer to this
        // report.
        String invReloadRecordName = AppUtilBean.generateRecordName(AppUtilBean.generateSourceSystemNumber(), 1);
        try {
          invReloadPO.put("RecordName", invReloadRecordName);
          invReloadPO.put("__ORACO__Note_c",
                           "InventoryReload_" + DateTimeUtil.getCurrentDate());
          invReloadPO.put("__ORACO__SalesRepresentativeId_c", partyId);
          invReloadPO.put("__ORACO__Resource_Id_c", resourceId);
          invReloadPO.put("__ORACO__Resource_c", resourceName);
          invReloadPO.put("__ORACO__ReportTime_c",
                           DateTimeUtil.getCurrentDate());
          invReloadPO.put("__ORACO__Route_Id_c", downloadedRouteId);
          invReloadPO.put("__ORACO__Route_c", downloadedRouteName);
          // The new row must be in the collection and put back into the master before the save
          // events run.
          invReloadColl.add(invReloadPO);
          super.put("__ORACO__InventoryReloadDSD_cMaster", invReloadColl);

          //begin - raise events for record creation                        
          StringBuilder scriptOutcomeMsges = new StringBuilder();
          // A true return from the before-save event means a script blocked the save. The commit
          // and the after-save event run only when it returns false.
          if (!this.raiseBeforeSaveEvent("__ORACO__InventoryReloadDSD_c","__ORACO__InventoryReloadDSD_cMaster", 0, scriptOutcomeMsges)) {
            super.commitType("__ORACO__InventoryReloadDSD_cMaster");    
            this.raiseAfterSaveEvent("__ORACO__InventoryReloadDSD_c","__ORACO__InventoryReloadDSD_cMaster", 0, scriptOutcomeMsges);
          } else {
            scriptFail = true;    
          }
          //end - raise events for record creation
          if (scriptOutcomeMsges.length() > 0) {
          String messages = scriptOutcomeMsges.toString();
            // This alert is titled "Activity". It is shown only if any script messages were
            // collected.
            ScriptingUtil.showAlert("Activity", messages);  
          }
          // On a blocked save, the reload lines are never created, navigation is cancelled, and
          // the exit log is skipped.
          if (scriptFail) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "");
            return;
          }


          invReloadId =
              (String) ((PersistenceObject) invReloadColl.get(0)).get("Id");


        } catch (Exception e) {
          e.printStackTrace();
        }

        // 2. Using each product record in RouteInventory, create a DSD_InventoryReloadDetail

        this.fetchObjects("__ORACO__InvReloadLineDSD_cMaster", queryNames, 0,
                          499, "default",
                        TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects invReloadLineColl =
          (CollectionOfPersistenceObjects) super.get("__ORACO__InvReloadLineDSD_cMaster");
       
               // One reload line is created per route inventory row, in the same order.
               for (int i = 0; i < curRouteInventory.size(); i++) {
                 PersistenceObject invReloadLinePO =
                   new PersistenceObject(tlib.getTypeDefinition("__ORACO__InvReloadLineDSD_cMaster"),
                                         empty, Boolean.valueOf(true));
                 invReloadLinePO.setNewObject(true);
                 String invReloadLineRecordName = AppUtilBean.generateRecordName(AppUtilBean.generateSourceSystemNumber(), i);
                 invReloadLinePO.put("RecordName", invReloadLineRecordName);
                 invReloadLinePO.put("__ORACO__Product_Id_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                 invReloadLinePO.put("__ORACO__Product_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_c"));
                 String uomValue = getAsString(((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__UOM_c"));
                 // A null or empty unit of measure is stored as "None".
                 if (null == uomValue || "".equals(uomValue)){
                        uomValue = "None";        
                 }
                 invReloadLinePO.put("__ORACO__UOM_c", uomValue);
                 // The SKU holds the product Id, the same value as __ORACO__Product_Id_c.
                 invReloadLinePO.put("__ORACO__SKU_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));

                 // Current takes CurrentInventoryCount here, whereas the audit's Current takes
                 // InitialCount.
                 invReloadLinePO.put("__ORACO__Current_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("CurrentInventoryCount"));
                 invReloadLinePO.put("__ORACO__Load_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("Reload_LoadQty"));
                 invReloadLinePO.put("__ORACO__Unload_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("Reload_TotalUnloadQty"));
                 invReloadLinePO.put("__ORACO__Adjusted_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("Reload_AdjustmentQty"));
                 invReloadLinePO.put("__ORACO__Actual_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("ActualCount"));
                 invReloadLinePO.put("__ORACO__NewInventory_c",
                                     ((PersistenceObject) curRouteInventory.get(i)).get("Reload_NewInventoryQty"));
                 // Links the line to its parent report by the parent's RecordName.
                 invReloadLinePO.put("__ORACO__InventoryReloadReportNumber_c",
                                     invReloadRecordName);
                 invReloadLineColl.add(invReloadLinePO);
               }
               try {
                 super.put("__ORACO__InvReloadLineDSD_cMaster", invReloadLineColl);
               // The same set is passed to the before-save and after-save calls, keyed by
               // "RecordName".
               HashSet<Object> dirtyIds = new HashSet<Object>();
               StringBuilder scriptOutcomeMsgs = new StringBuilder();
               if (!raiseBeforeSaveMultiRow(invReloadLineColl, dirtyIds, "RecordName", "__ORACO__InvReloadLineDSD_c","__ORACO__InvReloadLineDSD_cMaster", scriptOutcomeMsgs)) {
                 super.commitType("__ORACO__InvReloadLineDSD_cMaster"); 
                 raiseAfterSaveMultiRow(invReloadLineColl, dirtyIds, "RecordName", "__ORACO__InvReloadLineDSD_c","__ORACO__InvReloadLineDSD_cMaster", scriptOutcomeMsgs);
               } else {
                 scriptFail = true;    
               }
               // This alert is raised even when no messages were collected.
               ScriptingUtil.showAlert(scriptOutcomeMsgs.toString());
               // If the line save is blocked, the report committed earlier remains and navigation
               // is cancelled.
               if (scriptFail) {
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.navigateAction}", "");
                 return;
               }

               } catch (Exception e) {
                 e.printStackTrace();
               }
      }
       CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void goToRouteDetail() {
    }


    @SuppressWarnings("unchecked")
    public String fetchRouteDownloadObjects() {
        final String LOG_METHOD = "fetchRouteDownloadObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "fetchRouteDownloadObjects()");
        String value = null;

        String RouteQryExec =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.RouteQryExecuted}");
        if (null == RouteQryExec) {
            RouteQryExec = "FALSE";
        }

        // Offline mode and offline writes are switched off before the REMOTE fetches below, so the
        // route list comes from the server.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                      false);
        Constants.ENABLE_OFFLINE_WRITE = false;
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        //Logic to get PartyId of the logged-in user
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object partyId = userSettingsBean.get("PartyId");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", partyId);
        String distributionCenterId = null;

        fetchObjects("ResourceMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curResources =
            (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        
        // With no ResourceMaster row, distributionCenterId stays null and the page-flow value is
        // left as it was.
        if(curResources!=null && curResources.size()>0){
            distributionCenterId=(String)((PersistenceObject)curResources.get(0)).get("__ORACO__DistributionCentre_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.distributionCenterId}",
                                          distributionCenterId);
        }
        //Logic to fetch route corrosponding to the current Resource
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                               "distributionCenterId: " +
                               distributionCenterId);
        fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);

        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        int routeCnt = 0;
        int tryCnt = 0;
        if (null != curRouteDownload) {
            routeCnt = curRouteDownload.size();
        }
        // Retry the route download query up to five times while it returns no rows
        while ((routeCnt == 0)) {
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                                   "Trying Route Download query again ... " +
                                   tryCnt);
            fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            curRouteDownload =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");
            if (null != curRouteDownload) {
                routeCnt = curRouteDownload.size();
            }
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()",
                                   "routeCnt: " + routeCnt);
            tryCnt++;
            if (tryCnt == 5) {
                break;
            }
        }
        // RouteQryExecuted is set to TRUE only when at least one route was downloaded. An empty
        // result leaves the flag as it was.
        if(routeCnt!=0){
            CommonLoggingUtils.logSevere(LOG_CLASS, "fetchRouteDownloadObjects()","routeCnt: " + routeCnt);
            AdfmfJavaUtilities.setELValue("#{applicationScope.RouteQryExecuted}",
                                          "TRUE");
        }
        // Loads the detail of the first route so that a current row is shown along with the list.
        fetchFirstRecordDetail("__ORACO__Route_cDownloadMaster", "__ORACO__Route_cDownloadDetail",
                               "Id", null, false);

        // Mark every route to show its VAN inventory and count them

        curRouteDownload =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        int showCnt = 0;

        // Every route gets ShowVanInv, so showCnt always ends up equal to the number of routes, or
        // 0 when the collection is null.
        if (null != curRouteDownload) {
            for (int i = 0; i < curRouteDownload.size(); i++) {
                ((PersistenceObject)curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                    Boolean.TRUE);
                showCnt = showCnt + 1;
            }
            super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);
        }

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);
        // The search text is cleared so the new list is not shown as filtered.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", "");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "fetchRouteDownloadObjects()");
        return value;
    }


    /**
     * Searches the routes already stored on the device (LOCAL source) with the simpleSearch query.
     * Unlike fetchRouteDownloadObjects, it makes no server call for the routes.
     */
    public void searchRouteDownload() {
        final String LOG_METHOD = "searchRouteDownload()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("simpleSearch");
        fetchObjects("__ORACO__Route_cDownloadMaster", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.LOCAL);
        CollectionOfPersistenceObjects curRouteDownload =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadMaster");

        // Mark every route to show its VAN inventory; the first one becomes the current row

        int showCnt = 0;
        String rowKey = null;
        for (int i = 0; i < curRouteDownload.size(); i++) {
            showCnt = showCnt + 1;
            ((PersistenceObject)curRouteDownload.get(i)).putXXX("ShowVanInv",
                                                                Boolean.TRUE);
            // Only the first row sets itemKey and rowKey, so the first match becomes the selected
            // route.
            if (showCnt == 1 && rowKey == null) {
                rowKey =
                        ((PersistenceObject)curRouteDownload.get(i)).getKey();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              (String)((PersistenceObject)curRouteDownload.get(i)).get("Id"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                              ((PersistenceObject)curRouteDownload.get(i)).getKey());
            }
        }
        super.put("__ORACO__Route_cDownloadMaster", curRouteDownload);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "showCnt: " + showCnt);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showCnt}", showCnt);
        // The detail and sales-rep fetch runs only when the search found a route. An empty result
        // leaves the previous detail in place.
        if (curRouteDownload.size() > 0)
            fetchRouteDownloadData();
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * The distribution centre id is placed in page-flow scope before the fetch, because the
     * byDistributionCenterId query takes it from there.
     */
    public void fetchSalesRepsForDC(String dcId) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DistributionCenterId}",
                                      dcId);
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("byDistributionCenterId");
        fetchObjects("ResourceMaster", queryNames, 0, 499,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
    }

    
    /**
     * Loads the selected route's detail and then the sales reps of that route's distribution
     * centre. If there is no detail row, dcId stays null and is still passed on.
     */
    public void fetchRouteDownloadData() {
        String dcId = null;
        fetchObject("__ORACO__Route_cDownloadDetail");
        CollectionOfPersistenceObjects routes =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDownloadDetail");
        if(null!=routes && !routes.isEmpty()){
            PersistenceObject po=(PersistenceObject)routes.get(0);
             dcId=(String)po.get("__ORACO__DistributionCentre_Id_c");
        }
        fetchSalesRepsForDC(dcId);
        CollectionOfPersistenceObjects resources =
            (CollectionOfPersistenceObjects)super.get("ResourceMaster");
        // renderResources controls whether the resource list is shown, based on whether any sales
        // reps came back.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderResources}",(resources.size()>0)?true:false);
        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
        providerChangeSupport.fireProviderRefresh("ResourceMaster");
    }


    /**
     * Works out the counts, reload quantities and surplus or gap for one route inventory row and
     * stores them on the row under the UI attribute names. The first counts are kept in the row's
     * transient JSON.
     */
    private void processRouteInventory(PersistenceObject routeInventoryPO) {
        JSONObject mTransientJson = null;
        String mTransientData=null;
        Integer initialCount = null;
        Integer currentInvCount = null;
        Integer actualQty = null;
        Integer adjustmentQty = null;
        Integer reloadAdjustmentQty = null;
        Integer reloadLoadQty = null;
        Integer unloadSellableQty = null;
        Integer unloadUnsellableQty = null;
        Integer totalUnloadQty = null;
        Integer reloadNewInventoryQty = null;
        String sellableProd = "true";
        Integer nonSellableCount = new Integer(0);

        try {

            //Get values required for computation
            OfflineCache offCache = new OfflineCache();

            // Both preferences fall back to "{}" so that parsing gets an empty map rather than
            // null. Lookups then fail per product and hit the defaults in the catch blocks.
            String requiredQtyStr = offCache.getPreference("RequiredQty");
            if (null == requiredQtyStr) {
                requiredQtyStr = "{}";
            }
            JSONObject shipmentLineProductMap =
                Utility.readJsonFromString(requiredQtyStr);
            String vanProductId =
                CGTabletDataControl.this.getAsString(routeInventoryPO.get("__ORACO__Product_Id_c"));

            String sellableProductsStr =
                offCache.getPreference("SellableProducts");
            if (null == sellableProductsStr) {
                sellableProductsStr = "{}";
            }
            JSONObject sellableProductMap =
                Utility.readJsonFromString(sellableProductsStr);

            String inventoryType = (String)routeInventoryPO.get("__ORACO__InventoryType_c");
            // Merchandising material is never sellable, whatever the SellableProducts preference
            // says.
            if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)) {
                sellableProd = "false";
                routeInventoryPO.putXXX("SellableProd", sellableProd);
                routeInventoryPO.putXXX("MerchMaterial", "true");
            } else {
                try {
                    //Check if product is sellable
                    sellableProd =
                            (String)sellableProductMap.get(vanProductId);
                    if ("false".equals(sellableProd)) {
                        nonSellableCount = nonSellableCount + 1;
                    }
                } catch (Exception e) {
                    sellableProd = "true";
                }
            }
            routeInventoryPO.putXXX("SellableProd", sellableProd);

            String totalQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__TotalQuantity_c"));
            if (null == totalQtyStr || "".equals(totalQtyStr)) {
                totalQtyStr = "0";
            }
            Integer totalQty = getIntegerValue(totalQtyStr);

            String sellableQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__SellableQuantity_c"));
            if (null == sellableQtyStr || "".equals(sellableQtyStr)) {
                sellableQtyStr = "0";
            }
            Integer sellableQty = getIntegerValue(sellableQtyStr);

            String unSellableQtyStr =
                getAsString(routeInventoryPO.get("__ORACO__UnsellableQuantity_c"));
            if (null == unSellableQtyStr || "".equals(unSellableQtyStr)) {
                unSellableQtyStr = "0";
            }
            Integer unSellableQty = getIntegerValue(unSellableQtyStr);

            // For a non-sellable product only the unsellable quantity counts. Otherwise both are
            // added, so 8 sellable and 2 unsellable give 10. This total becomes InitialCount on
            // the first visit.
            if ("false".equals(sellableProd)) {
                totalQty = unSellableQty;
            } else {
                totalQty = sellableQty + unSellableQty;
            }
            routeInventoryPO.putXXX("SellableQuantityOrig", sellableQty);
            routeInventoryPO.putXXX("UnsellableQuantityOrig", unSellableQty);
            //Fetch entire JSON object
            mTransientData =(String) routeInventoryPO.getTransientData();
            mTransientJson = new JSONObject();
            if (null != mTransientData && mTransientData.length() > 0) {
                mTransientJson = Utility.readJsonFromString(mTransientData);
            }
            //Computation

            try {
                // A missing key makes org.json's get throw, and so does a value that isn't an
                // Integer. Both cases leave initialCount null, which starts the first-time setup
                // below.
                initialCount =
                        (Integer)mTransientJson.get("InitialCount");
            } catch (Exception e) {
                initialCount = null;
            }
            // The starting figures are written into the transient JSON only the first time a row
            // is seen. Later calls find InitialCount already there and keep it, so adjustments are
            // always measured from that first count, not from the current one.
            if (null == initialCount) {
                initialCount = totalQty;
                mTransientJson.put("InitialCount", initialCount);
                mTransientJson.put("CurrentInventoryCount", totalQty);
                mTransientJson.put("Reload_LoadQty", new Integer(0));
                mTransientJson.put("Reload_UnloadSellableQty",
                                   new Integer(0));
                mTransientJson.put("Reload_UnloadUnsellableQty",
                                   new Integer(0));
                // The new JSON is saved back into the row's transient data, so a later call on the
                // same row finds InitialCount and skips this block.
                routeInventoryPO.put("__transientData",
                            mTransientJson.toString());
            }
            routeInventoryPO.putXXX("InitialCount", initialCount);

            try {
                currentInvCount =
                        (Integer)mTransientJson.get("CurrentInventoryCount");
            } catch (Exception e) {
                currentInvCount = new Integer("0");
            }
            routeInventoryPO.putXXX("CurrentInventoryCount", currentInvCount);

            actualQty = sellableQty + unSellableQty;
            if ("false".equals(sellableProd)) {
                actualQty = unSellableQty;
            }
            routeInventoryPO.putXXX("ActualCount", actualQty);

            // AdjustmentCount compares today's count with the count first recorded for this row.
            // For example, an InitialCount of 10 and a later count of 7 sellable plus 2 unsellable
            // gives 9 - 10 = -1.
            adjustmentQty = actualQty - initialCount;
            routeInventoryPO.putXXX("AdjustmentCount", adjustmentQty);

            // This difference is measured against the running inventory count rather than the
            // first count.
            reloadAdjustmentQty = actualQty - currentInvCount;
            routeInventoryPO.putXXX("Reload_AdjustmentQty",
                        reloadAdjustmentQty);

            try {
                reloadLoadQty =
                        (Integer)mTransientJson.get("Reload_LoadQty");
            } catch (Exception e) {
                reloadLoadQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_LoadQty", reloadLoadQty);
            routeInventoryPO.putXXX("Reload_LoadQtyOrig",reloadLoadQty);
            routeInventoryPO.putXXX("__ORACO__AuxiliaryAttribute01_c",reloadLoadQty);

            unloadSellableQty=null;
            try {
                unloadSellableQty =
                        (Integer)mTransientJson.get("Reload_UnloadSellableQty");
            } catch (Exception e) {
                unloadSellableQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_UnloadSellableQty",
                        unloadSellableQty);
            routeInventoryPO.putXXX("Reload_UnloadSellableQtyOrig",
                                    unloadSellableQty);

            unloadUnsellableQty = null;
            try {
                unloadUnsellableQty =
                        (Integer)mTransientJson.get("Reload_UnloadUnsellableQty");
            } catch (Exception e) {
                unloadUnsellableQty = new Integer("0");
            }
            routeInventoryPO.putXXX("Reload_UnloadUnsellableQty",
                        unloadUnsellableQty);
            routeInventoryPO.putXXX("Reload_UnloadUnsellableQtyOrig",unloadUnsellableQty);

            totalUnloadQty = unloadSellableQty + unloadUnsellableQty;
            routeInventoryPO.putXXX("Reload_TotalUnloadQty",
                        totalUnloadQty);

            // The new inventory is current + loaded - unloaded. For example, 10 + 5 - (2 + 1) =
            // 12.
            reloadNewInventoryQty =
                    currentInvCount + reloadLoadQty - totalUnloadQty;
            routeInventoryPO.putXXX("Reload_NewInventoryQty",
                        reloadNewInventoryQty);

            // Surplus And gap computation
            Integer requiredQty = new Integer(0);
            // A product with no entry in the RequiredQty map throws here, so requiredQty becomes 0
            // and the surplus equals the sellable quantity.
            try {
                requiredQty =
                        (Integer)shipmentLineProductMap.get(vanProductId);
            } catch (Exception e) {
                requiredQty = 0;
            }
            Integer surplusOrGapQty = new Integer (0);
            if (null != requiredQty) {
                // Sellable Quantity  Vs Required Quantity if product is sellable
                
                surplusOrGapQty = sellableQty - requiredQty;
                
                routeInventoryPO.putXXX("SurplusOrGapQty", surplusOrGapQty);
                routeInventoryPO.putXXX("RequiredQty", requiredQty);
            } else {
                // When the map holds a null value, nothing is required, so the whole sellable
                // quantity counts as surplus.
                surplusOrGapQty = sellableQty;
                routeInventoryPO.putXXX("SurplusOrGapQty", surplusOrGapQty);
                routeInventoryPO.putXXX("RequiredQty", 0);
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves this method through rethrow.
            throw rethrow(thrown);
        }
    }



    public void fetchRouteInventoryDetails() {
        final String LOG_METHOD = "fetchRouteInventoryDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        ArrayList<String> queries = new ArrayList<String>();
        queries.add("default");
        // The fetch source follows the app's current data fetch policy instead of always going to
        // the server.
        fetchObjects("__ORACO__RouteInventory_cDetail",queries,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(Utility.getDataFetchPolicy()));
        fetchRouteInvTransType();
        
        CollectionOfPersistenceObjects detailRouteInventory = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cDetail");
        // Only the first inventory row is processed, and nothing is processed when there are none.
        if(null!=detailRouteInventory && !detailRouteInventory.isEmpty()){
            PersistenceObject routeInventoryPO = (PersistenceObject) detailRouteInventory.get(0);
            processRouteInventory(routeInventoryPO);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    @Override
    public void searchProduct() {
        super.searchProduct();
    }


    /**
     * Filters the shipment lines by product name, ignoring case, and shows each product id at most
     * once.
     */
    public void searchShipmentLineProduct() {
        final String LOG_METHOD = "searchShipmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                      null);
        for (int i = 0; i < curProducts.size(); i++) {
            String productName =
                (String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_c");
            String prodId =
                (String)((PersistenceObject)curProducts.get(i)).get("__ORACO__Product_Id_c");
            // The first visible line for a product id claims it, and every later line with the
            // same id is hidden, even if its name matches.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "TRUE");
            } else if (null == currentSearchText || currentSearchText.equals("")) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                       Boolean.TRUE) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (null != currentSearchText &&
                       currentSearchText.length() != 0 &&
                       productName.toLowerCase().contains(currentSearchText.toLowerCase()) ==
                       Boolean.FALSE) {
                ((PersistenceObject)curProducts.get(i)).putXXX("HideProduct",
                                                               "TRUE");
            }
        }
        // rowCnt counts the distinct products left visible. When it is 0, the "no products"
        // message is shown instead.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          null);
        } else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}",
                                          resourceBundle.getString("OText.Noproductstodisplay"));
        }
        super.put("__ORACO__ShipmentLineDSD_cMaster", curProducts);
        providerChangeSupport.fireProviderRefresh("__ORACO__ShipmentLineDSD_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void processProductsCatalogAddition(String pObjectName) {
        final String LOG_METHOD = "processProductsCatalogAddition()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Only SHOPPING_CART creates anything here. The other listed names, and any unknown name,
        // do nothing.
        switch (pObjectName) {
        case "SHOPPING_CART":
            crtShppngCrtItmsFrmCtlgPckr();
            break;
        case "ROUTE_INV_EDIT":
        case "ORDER_EDIT":
        case "ORDER_RETURN":
        default:
            break;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Gathers the surveys of all promotions for the current account and runs them through
     * SurveyService filtering. The policy models are cleared when there are no promotions or no
     * surveys.
     */
    public String fetchPromotionSurveyMaster() {
        final String LOG_METHOD = "fetchPromotionSurveyMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String value = super.fetchObjects();
        ArrayList<PersistenceObject> mFinalPromotionSurveyList = new ArrayList<PersistenceObject>();
        try {
            CollectionOfPersistenceObjects mPromotionListOfAccount =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster");
            if (null == mPromotionListOfAccount ||
                mPromotionListOfAccount.size() == 0) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Promotion Collection Is empty for Current Account");
                clearPolicyModelsToDisplay();
                return value;
            }
            for (PersistenceObject currentPromotion : mPromotionListOfAccount) {
                @SuppressWarnings("unchecked")
                ArrayList<PersistenceObject> mPrmotionSurveyList =
                    (ArrayList<PersistenceObject>)currentPromotion.get("__ORACO__PromotionSurveyCollection_c");
                if (mPrmotionSurveyList != null &&
                    mPrmotionSurveyList.size() > 0) {
                    mFinalPromotionSurveyList.addAll(mPrmotionSurveyList);
                }
            }
            if (null != mFinalPromotionSurveyList &&
                !mFinalPromotionSurveyList.isEmpty()) {
                SurveyService surveyService = new SurveyService();
                mFinalPromotionSurveyList =
                        surveyService.filterSurveys("__ORACO__Promotion_cMaster",
                                                    mFinalPromotionSurveyList);
            } else {
                clearPolicyModelsToDisplay();
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }


@SuppressWarnings("unchecked")
  public void fetchAndProcessAllOrderRecords() {
    // Both lookup maps are loaded first. Without status lookups nothing is processed or committed.
    HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
    HashMap<String, String> mOrderTypeLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_TYPE");
    if (null != mStatusLookupCode && !mStatusLookupCode.isEmpty()) {
      ArrayList<String> queryNames = new ArrayList<String>();
      // Up to 500 orders are loaded (rows 0 through 499).
      fetchObjects("__ORACO__OrderDSD_cMaster", queryNames, 0, 499, "default", 
                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAllOrderRecords = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
      if (null != mAllOrderRecords) {
        for (PersistenceObject mCurrentOrder : mAllOrderRecords) {
          PersistenceObject currentOrderStatus = null;
          String mOrderStatus = null;
          String mOrderId = null;
          String mOrderStatusCode = null;
          mOrderId = (String) mCurrentOrder.get("Id");
          if (mOrderId != null) {        
            // The order id is placed in page-flow scope so the "default" status query can pick up
            // the current order. The id must be set before each status fetch.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", mOrderId);
            queryNames = new ArrayList<String>(Arrays.asList(new String[] { "default" }));
            fetchObjects("__ORACO__OrderStatusDSD_cMaster", queryNames, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects currentOrderStatusColl = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderStatusDSD_cMaster");
            if (currentOrderStatusColl!= null && currentOrderStatusColl.size() > 0) {
              currentOrderStatus = (PersistenceObject)currentOrderStatusColl.get(0);              
            }
            mOrderStatusCode = OrderStatusDecisionUtils.processOrderStatus(mCurrentOrder, currentOrderStatus);           
            // Return orders are labelled from the order-type lookups. Every other code is labelled
            // from the status lookups. An unknown code leaves the label null, but the code is
            // still stored.
            if (null != mOrderStatusCode && "ORA_ACO_ORDER_TYPE_RETURN".equals(mOrderStatusCode)) {
              if (mOrderTypeLookupCode.containsKey(mOrderStatusCode)) {
                mOrderStatus = mOrderTypeLookupCode.get(mOrderStatusCode);
              }
            } else if (null != mOrderStatusCode && mStatusLookupCode.containsKey(mOrderStatusCode)) {
              mOrderStatus = mStatusLookupCode.get(mOrderStatusCode);
            }
            mCurrentOrder.put("__transientData", JSONOfOrderStatusTransient(mOrderStatusCode, mOrderStatus));
          }
        }
      }
      // The whole collection is written back and committed once, after all orders are tagged.
      super.put("__ORACO__OrderDSD_cMaster", mAllOrderRecords);
      super.commit("__ORACO__OrderDSD_cMaster");
    }
  }


  public String fetchCartAccountId() {

    String retValueAccountId = null;
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("searchById");

    fetchObjects("__ORACO__ShoppingCart_cMaster", queryNames, 0, 499, "default", 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects curCart = 
      (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCart_cMaster");
    if (curCart != null && curCart.size() > 0) {
      // Only the first cart row is read. When no row comes back, the result is null.
      retValueAccountId = (String)((PersistenceObject)curCart.get(0)).get("Organization_Id___ORACO__Account_ShoppingCart"); //Get Account Id from Cart
    }

    return retValueAccountId;

  }


  public String fetchInvetoryAccountId() {

    String retValueAccountId = null;
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("searchById");

    fetchObjects("__ORACO__Inventory_cMaster", queryNames, 0, 499, "default", 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    CollectionOfPersistenceObjects curInventory = 
      (CollectionOfPersistenceObjects)super.get("__ORACO__Inventory_cMaster");
    if (curInventory != null && curInventory.size() > 0) {
      retValueAccountId = (String)((PersistenceObject)curInventory.get(0)).get("Organization_Id___ORACO__Account_Inventory"); //Get Account Id from Inventory
    }

    return retValueAccountId;

  }


  public CollectionOfPersistenceObjects fetchStoreVisitList() {

    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("searchById");
    fetchObjects("ActivityMaster", queryNames, 0, 499, "default", 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects curStoreVisits = 
      (CollectionOfPersistenceObjects)super.get("ActivityMaster");
    
    return curStoreVisits;
  }


  @SuppressWarnings("unchecked")
  public void commitCompletedFlagForTasks(String pRowKey) {

    final String LOG_METHOD = "commitCompletedFlagForTasks()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    try {
      CollectionOfPersistenceObjects currentActivity =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");

      // A null collection ends the method without the exit log line, and an empty one fails on
      // get(0) and is logged as an exception.
      if (null == currentActivity)
        return;

      PersistenceObject activityPO = (PersistenceObject) currentActivity.get(0);

      if (null != activityPO) {
        ArrayList<PersistenceObject> storeVisitColl =
          (ArrayList<PersistenceObject>)activityPO.get("__ORACO__StoreVisitTasksCollection_c");
        if (null != storeVisitColl && !storeVisitColl.isEmpty()) {
          for (PersistenceObject storeVisit : storeVisitColl) {
            // Only the task whose row key matches is toggled, and the loop stops at it. A null
            // completed value is left unchanged.
            if (!storeVisit.getKey().equals(pRowKey))
              continue;

            String completedFlagStr = (String)storeVisit.get("__ORACO__Completed_c");
            if (null != completedFlagStr) {
              Boolean completedFlag = Boolean.parseBoolean(completedFlagStr);
              if (completedFlag)
                storeVisit.put("__ORACO__Completed_c", Boolean.FALSE);
              else
                storeVisit.put("__ORACO__Completed_c", Boolean.TRUE);
            }
            break;
          }

          // The detail is committed and then fetched again (one row) so later reads see the stored
          // flag. This happens even when no task key matched.
          super.commitType("ActivityDetail");

          ArrayList<String> queryNames = new ArrayList<String>();
          queryNames.add("default");
          fetchObjects("ActivityDetail", queryNames, 0, 1, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
      }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  public String getCurrentDate() {

    Date curDate = new Date();
    // ISO-8601 style with a zone offset, e.g. 2024-05-01T14:30:00+02:00. Date.toString() is the
    // fallback only if formatting throws.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    try {
      return dateFormat.format(curDate);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return curDate.toString();
  }


  @SuppressWarnings("unchecked")
  public void doAppointmentCheckin() {

    final String LOG_METHOD = "doAppointmentCheckin()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    try {

      StringBuilder scriptOutcomeMsgs = new StringBuilder();
      boolean beforeSaveFailure = false;
      
      // The failure flag is reset on every call, so a failure left over from an earlier attempt
      // does not carry into this one.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveAppointmentFailure}", "N");

      // On Android the coordinates are refreshed through the container before the geofence is
      // validated.
      if (CommonConstants.DEVICE_OS.toUpperCase().contains("ANDROID")) {
          AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "populateCoordinatesCordova", new Object[]{ });
      }
      String bypassGeofenceWarning = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.bypassGeofenceWarning}");
      CommonLoggingUtils.logInfo(LOG_CLASS,LOG_METHOD,"bypassGeofenceWarning "+bypassGeofenceWarning);
      
      
     
      // Check-in stops here and shows the dialog when the geofence check fails, unless the user
      // already chose to bypass it. The dialog's action is set to rerun this same method. The
      // bypass flag is reset to "false" once it has been used, so each later check-in is validated
      // again.
      if (!"true".equalsIgnoreCase(bypassGeofenceWarning) && !validateGeofence()) {
          AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}"
					, "bindings.doAppointmentCheckin.execute");
	      AdfmfContainerUtilities.invokeContainerJavaScriptFunction
	                               (AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup", new Object[]{ });
	      return;
      }else{
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.bypassGeofenceWarning}", "false");

      }
      
      final String VISIT_STATUS = "__ORACO__VisitStatusFCL_c";
      final String INPROGRESS_VISIT_STATUS = "ORA_ACO_VISIT_STATUS_INPROGR";
      Object id = null;
      CollectionOfPersistenceObjects activityDetails =
        (CollectionOfPersistenceObjects)super.get("ActivityDetail");
        oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi appUI = new oracle.apps.crm.vertical.cg.tablet.ui.bean.appointment.AppointmentsUi();
        DecimalFormat format = new DecimalFormat("#.000000");
        String currDate = appUI.getCurrentDate();
        String geofenceDistance = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.geofenceDistance}");
		 CommonLoggingUtils.logInfo(LOG_CLASS, "doAppointmentCheckin()", "Check in Radius: "+ geofenceDistance);
      if (null != activityDetails && !activityDetails.isEmpty()) {
        PersistenceObject po = (PersistenceObject)activityDetails.get(0);
        id = po.get("ActivityId");
        Object oldValue = po.get(VISIT_STATUS);
        Object newValue = INPROGRESS_VISIT_STATUS;
        // The change event is fired by hand after put so bound UI controls pick up the new visit
        // status. The check-in time and distance are set with put_internal instead.
        po.put(VISIT_STATUS, newValue);
        po.propertyChangeSupport.firePropertyChange(VISIT_STATUS, oldValue, newValue);
        
        po.put_internal("__ORACO__CheckInTime_c",currDate);
        if(!StringUtils.isEmpty(geofenceDistance)){
        po.put_internal("__ORACO__CheckInGeofencingDistance_c",geofenceDistance);
        }
        super.put("ActivityDetail", activityDetails);
        
        HashMap<String, CollectionOfPersistenceObjects> objColMap = new HashMap<String, CollectionOfPersistenceObjects>();
        objColMap.put("Activity", activityDetails);
        // The OPA rule runs against the unsaved detail row and may set pageFlowScope.opaError,
        // which blocks the save below.
        executeOPARule("ORA_ACO_ACTIVITY", "ORA_ACO_CHECK_IN", "Activity", objColMap);
        
        //Invoke BeforeSave Script
        if(!raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs) 
            && !"Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))){
          
          // The detail is committed only when the before-save script does not report failure and
          // no OPA error is flagged. Otherwise the failure flag set in the else branch skips the
          // list update and the navigation.
          super.commitType("ActivityDetail");          
          
          //Invoke AfterSave Script
          raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);

          AppointmentsUi appointmentsUi = new AppointmentsUi();
          appointmentsUi.populateGeoLocation();
        } 
        else {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.beforeSaveAppointmentFailure}", "Y");
          beforeSaveFailure = true;
        }
      }

      // The matching row in the ActivityMaster list gets the same status, time and distance, so
      // the list matches the detail without a refetch. It is matched by ActivityId, and only the
      // first match is changed.
      if (null != id && !beforeSaveFailure) {
        CollectionOfPersistenceObjects activityList =
          (CollectionOfPersistenceObjects)super.get("ActivityMaster");
        if (null != activityList && !activityList.isEmpty()) {
          for (PersistenceObject po : activityList) {
            if (!po.get("ActivityId").equals(id)) {
              continue;
            }
            Object oldValue = po.get(VISIT_STATUS);
            Object newValue = INPROGRESS_VISIT_STATUS;
            po.put(VISIT_STATUS, newValue);
            po.propertyChangeSupport.firePropertyChange(VISIT_STATUS, oldValue, newValue);
            po.put_internal("__ORACO__CheckInTime_c",currDate);
            AppointmentsUi appointmentsUi = new AppointmentsUi();
            appointmentsUi.populateGeoLocation();
            if(!StringUtils.isEmpty(geofenceDistance)){
              po.put_internal("__ORACO__CheckInGeofencingDistance_c",geofenceDistance);
            }
            break;
          }
          super.put("ActivityMaster", activityList);
          super.commitType("ActivityMaster");
        }
      }
      
      // Script messages are shown even when the save was blocked, so the user sees why.
      if (scriptOutcomeMsgs.length() > 0) {
        String messages = scriptOutcomeMsgs.toString();
        ScriptingUtil.showAlert(messages);
      }
      
      if (!beforeSaveFailure) {          
          __ORACO__StoreVisitTasksCollection_cBean storeVisitTasksCollection_cBean = new __ORACO__StoreVisitTasksCollection_cBean();
          storeVisitTasksCollection_cBean.navigateToCheckInFromDetail();
      }
      
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }

    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }


  public void searchAppointmentList() {

    Object searchTextObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
    // The search and its counters run only for non-empty text. A null or empty text leaves the
    // previous results and counts untouched.
    if (null != searchTextObj && searchTextObj.toString().length() > 0) {
      searchAppointments();
      CollectionOfPersistenceObjects records = 
        (CollectionOfPersistenceObjects) super.get("ActivityMaster");
      int displayRowCount = 0;
      if (null != records)
        displayRowCount = records.size();
      
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.displayRowCount}", new Integer(displayRowCount));
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "y");
    }
  }


  public void searchProdAssortmentLinesList() {
    simpleSearchList("__ORACO__ProductName_c", "ShowProd", Boolean.valueOf(true), 
                     "__ORACO__ProdAssortmentLine_cMaster", null);
  }


  public void searchProdAssortmentLineLovs() {

    fetchProdAssortmentLineLovs();
    Object searchTextObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
    if (null != searchTextObj && searchTextObj.toString().length() > 0)
      simpleSearchList("__ORACO__ProductName_c", null, Boolean.valueOf(true));
  }


  public void searchPriorityProductGroupLovs() {

    fetchPriorityProductGroups();
    Object searchTextObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
    if (null != searchTextObj && searchTextObj.toString().length() > 0)
      simpleSearchList("RecordName", null, Boolean.valueOf(true), "__ORACO__ProductGroup_cMaster", 
                       null);
  }


  public void searchProductGroupProductLovs() {

    fetchProductGroupProductLovs();
    String[] fieldList = { "__ORACO__ProductName_c", "__ORACO__SKU_c" };
    simpleSearchUsingFieldList(fieldList, "productsSelectManyListOfValues");
  }


  public void searchShipmentLineProductLovs() {

    fetchShipmentLineProductLov();
    Object searchTextObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
    if (null != searchTextObj && searchTextObj.toString().length() > 0)
      simpleSearchList("__ORACO__Product_c", null, Boolean.valueOf(true));
  }


  public void searchRouteInventoryList() {

    simpleSearchList("__ORACO__Product_c", "ShowVanInv", Boolean.valueOf(true), null, "rowCount");

  }


  public void simpleSearchList(String searchField, String showIndicator, Boolean showAllOnClear) {

    simpleSearchList(searchField, showIndicator, showAllOnClear, null, null);

  }


  @Override
  @SuppressWarnings("unchecked")
  public void simpleSearchList(String searchField, String showIndicator, Boolean showAllOnClear, 
                               String typeName, String rowCountVar) {
    
    final String LOG_METHOD = "simpleSearchList()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    
    // A null type name falls back to the first type this data control serves.
    if (null == typeName)
      typeName = super.typeNameList[0];
      
    CollectionOfPersistenceObjects records = 
      (CollectionOfPersistenceObjects) super.get(typeName);
    int displayRowCount = 0;
    if (null != records && !records.isEmpty()) {
      String searchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
      List<PersistenceObject> removalList = new ArrayList<PersistenceObject>();
      PersistenceObject po;
      // Each row is tested against the search text read once before the loop. A blank or all-space
      // text counts as cleared, while a null text goes to the substring test and would throw there
      // on the first row with a non-null field.
      for (int i = 0; i < records.size(); i++) {
        po = (PersistenceObject) records.get(i);
        String fieldValue = (String) po.get(searchField);
        String show = null;
        if (null != searchText && searchText.trim().length() == 0) {
          if (null == showAllOnClear)
            showAllOnClear = Boolean.TRUE;

          if (showAllOnClear.booleanValue()) {
            if (null != showIndicator) {
              show = "true";
              po.putXXX(showIndicator, show);
            }
            displayRowCount++;
          } else {
            if (null != showIndicator) {
              show = "false";
              po.putXXX(showIndicator, show);
            }
            removalList.add(po);
          }
        } else if (null != fieldValue && fieldValue.toLowerCase().contains(searchText.toLowerCase())) {
          if (null != showIndicator) {
            show = "true";
            po.putXXX(showIndicator, show);
          }
          
          displayRowCount++;
        } else {
          if (null != showIndicator) {
            show = "false";
            po.putXXX(showIndicator, show);
          }
          removalList.add(po);
        }
      }
      // When there is no indicator field, unmatched rows are dropped from the cached collection
      // itself. They stay gone until the type is fetched again, so a later, wider search cannot
      // bring them back on its own.
      if (null == showIndicator) {
        records.removeAll(removalList);
      }
    }
    
    // The row count is always published, as 0 when the collection is null or empty, under the
    // given variable or "displayRowCount".
    if (null == rowCountVar)
      rowCountVar = "displayRowCount";
    
    AdfmfJavaUtilities.setELValue("#{pageFlowScope." + rowCountVar + "}", new Integer(displayRowCount));

    // Sorting by the search field is best effort: a failure is logged and the unsorted list is
    // still stored and refreshed. With a null collection the sort throws and is logged the same
    // way.
    try {
      Comparator comp = new PersistenceObjectComparator(searchField);
      Collections.sort(records, comp);
    } catch(Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
    super.put(typeName, records);
    providerChangeSupport.fireProviderRefresh(typeName);
    AdfmfJavaUtilities.flushDataChangeEvent();
    
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  
  public String initWideListDetail(String iterator) {
    
    final String LOG_METHOD = "initWideListDetail()";
    
    try {
      AmxIteratorBinding ib = 
        (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + iterator + "}");
      ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
      PersistenceObject po = (PersistenceObject) object.getInstance();
      if (null != po) {
        // A clone is kept in page-flow scope as a snapshot of the row, so cancelWideListDetail can
        // restore it later.
        Object wideListDetail = po.clone();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.wideListDetail}", wideListDetail);
      }
    } catch(Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
    // The navigation outcome is "detail" even when the snapshot could not be taken.
    return "detail";
    
  }

  
  @SuppressWarnings("unchecked")
  public String cancelWideListDetail(String iterator) {
    
    final String LOG_METHOD = "cancelWideListDetail()";
    
    try {
      Object wideListDetail = AdfmfJavaUtilities.getELValue("#{pageFlowScope.wideListDetail}");
      if (null != wideListDetail) {
        AmxIteratorBinding ib = 
          (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + iterator + "}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject) object.getInstance();
        if (null != po) {
          // Snapshot values are written back to the current row. Keys that are declared attributes
          // of the first type go through put, and all other keys go through putXXX. The snapshot
          // must be a HashMap, or the cast fails and is logged.
          String[] attributes = TypeLibrary.getInstance().getTypeDefinition(super.typeNameList[0]).getAttributeNames();
          List attrList = new ArrayList(); 
          if (null != attributes)
            attrList = Arrays.asList(attributes);
          
          HashMap map = (HashMap)wideListDetail;
          for (Object each : map.entrySet()) {
            Map.Entry entry = (Map.Entry) each;
            String key = entry.getKey().toString(); 
            if (attrList.contains(key))
              po.put(key, entry.getValue());
            else
              po.putXXX(key, entry.getValue());
          }
        }
      }
    } catch(Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
    // "cancel" is always returned. With no snapshot the row is left unchanged.
    return "cancel";
  }


    /**
     * Handles the No Service cancel event from the UI.
     *
     * This stores the no-service reason on the current activity and sets the
     * visit status to "Not Serviced".
     *
     * @return the outcome
     */
    public String commitNoService() {
        String LOG_METHOD = "commitNoService()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean beforeSaveFailure = false;
        
        try
        {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            String cancelReason = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.noServiceProvidedReasonCode}");
            // A missing reason stops the method before any activity is loaded or changed. The
            // empty outcome keeps the page open.
            if (StringUtils.isEmpty(cancelReason))
            {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "navigator.notification.alert",
                    new Object[]
                    { "Please provide a reason for No Service Provided", null,resourceBundle.getString("Header.Warning1"), resourceBundle.getString("Action.OK3") });
                return "";
            }            
            
            CollectionOfPersistenceObjects currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
            
            //if no activity is loaded yet, fetch it by its id
            if (CommonUtilBean.isEmpty(currentActivity))
            {            
                String activityId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.currentActivityId}");
                // The fetch below uses queryByActivityId, which reads the id from
                // mCurrentActivityId. The page-flow value is copied there first so the query can
                // find it.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("queryByActivityId");
                // The range 0..1 fetches a single activity, because only the first record is
                // edited.
                fetchObjects("ActivityDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            
                currentActivity = (CollectionOfPersistenceObjects)super.get("ActivityDetail");
                
                // If the fetch still returns nothing, the method gives up quietly with only a log
                // entry and no alert to the user.
                if (CommonUtilBean.isEmpty(currentActivity))
                {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Activity collection is still empty ");
                    return "";
                }                
            }
            
            
            //put the changes on the first activity object
            PersistenceObject activityPO = (PersistenceObject)currentActivity.get(0);
            if (null != activityPO)
            {
                // put_internal is used for both fields, so the reason and the visit status are
                // written as one pair on the first activity only; any further activities in the
                // collection are left unchanged.
                activityPO.put_internal("__ORACO__NoServiceReason_c", cancelReason);
                activityPO.put_internal("__ORACO__VisitStatusFCL_c", "ORA_ACO_VISIT_STATUS_NSERVICED");
            }
            
            //commit the changes down
            super.put("ActivityDetail", currentActivity);
            
            // The commit runs only when raiseBeforeSaveEvent returns false. A true result is
            // treated as a blocking script outcome, so nothing is committed and the page stays
            // open.
            if (!this.raiseBeforeSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs)) {
                // ActivityDetail is committed before ActivityMaster, and the after-save event
                // fires only after both commits have run.
                super.commitType("ActivityDetail");
                super.commitType("ActivityMaster");
                this.raiseAfterSaveEvent("Activity", "ActivityDetail", 0, scriptOutcomeMsgs);
            }
            else {
                beforeSaveFailure = true;
            }
            
            // Script messages are shown whether the save went through or was blocked, so the user
            // sees why a before-save script stopped it.
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert(messages);
            }
            
            
        }
        catch (Exception e)
        {
            // Any exception is logged and swallowed. beforeSaveFailure is still false at that
            // point, so the user is sent "Back" even though nothing may have been saved.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        // An empty outcome keeps the user on the current page. "Back" navigates away.
        if (beforeSaveFailure) {            
            return "";
        }
        else {
            return "Back";
        }
        
    }


    /**
     * Converts a String or Integer value to an int; null or unparsable
     * strings give 0.
     */
    private int getIntegerValue(Object obj)
    {
        if (null == obj)
            return 0;
        
        int DEFAULT_VALUE = 0;
        int value = DEFAULT_VALUE;
        if (obj instanceof String)
        {
            try
            {
                value = Integer.parseInt((String)obj);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            value = (Integer)obj;
        }
        
        return value;
    }

    
    private String getAsString(Object obj)
    {
        if (null == obj) {
            return null;
        }
        
        return obj.toString();
    }

    


    /**
     * Only the person and resource lists get the merged fetch. The resource list has no direct
     * query and relies on the association alone.
     */
    private void fetchObjectsForListOfValues(String type)
    {
        if ("PersonSelectOneListOfValues".equals(type))
        {
            fetchObjectsForListOfValues(type, "Account_f", "Relationship", "SubjectPartyId", "PartyId");
        }
        else if ("ResourceSelectOneListOfValues".equals(type))
        {
            fetchObjectsForListOfValues(type, null, "SalesTeamMember", "ResourceId", "PartyId");
        }
        else 
        {
            //just use the vanilla fetch
            super.fetchObjects();
        }
    }

    
    /**
     * Builds the list of values for a type from two sources and merges them without duplicate ids.
     * The direct query, when given, contributes every row it returns. The association list on the
     * first OrganizationDetail record contributes only the ids it names. For example, if the
     * direct query gives ids {A, B} and the association lists {B, C}, C is fetched and added and B
     * is skipped. Both fetches are capped at rows 0..499.
     */
    private void fetchObjectsForListOfValues(String type, String directQuery, String associationName, String associatedObjIdField, String targetObjIdField)
    {
        Object filterObjectId = AdfmfJavaUtilities.getELValue("#{applicationScope.filterObjectId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.filterObjectId}", filterObjectId);
        // The same filter id is published under two page-flow names because different queries read
        // different names.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", filterObjectId);   
        
        CollectionOfPersistenceObjects pos = null;
        Set<String> targetObjectIds = new HashSet<String>();
        
        //query from N to N
        if (null != directQuery)
        {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(directQuery);
            fetchObjects(type, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            pos = (CollectionOfPersistenceObjects)super.get(type);
            
            //pull out the ids of the objects we queried
            if (null != pos) 
            {
                for (PersistenceObject po: pos)
                {
                    // The id set is seeded here so that ids found through the association are not
                    // added a second time.
                    String targetObjectId = (String)po.get(targetObjIdField);
                    targetObjectIds.add(targetObjectId);
                }
            }
        }
        
        //traverse from 1 to N.  ie, the relationship is stored on the associated side (for example, the team info is on Account)
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects detailRecords = (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        
        List<String> associatedObjectIds = new ArrayList<String>();
        if ((null != detailRecords) && (detailRecords.isEmpty() == false))
        {
            PersistenceObject detailRecord = (PersistenceObject)detailRecords.get(0);
            
            //if we have no associated objects, there is nothing to collect
            if (null == detailRecord.get(associationName))
            {
                
            }
            else
            {
                List<PersistenceObject> associatedObjList = (List)detailRecord.get(associationName);
                
                if (null != associatedObjList) {
                    for (PersistenceObject assocPo: associatedObjList)
                    {
                        String targetObjectId = (String)assocPo.get(associatedObjIdField);
                        
                        //don't add to our list if we've already seen it
                        if (!targetObjectIds.contains(targetObjectId))
                        {
                            associatedObjectIds.add(targetObjectId);
                            targetObjectIds.add(targetObjectId);
                        }
                    }
                }
            }
            
            //only fetch if we need to
            if (!associatedObjectIds.isEmpty())
            {
                // queryNames here holds "default", not the direct query, so this fetch returns the
                // type unfiltered. It is narrowed to the associated ids below.
                fetchObjects(type, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                CollectionOfPersistenceObjects newPos = (CollectionOfPersistenceObjects)super.get(type);
                
                //now, filter down our result with what we expect it to be
                if ((null != newPos) && (newPos.isEmpty() == false))
                {
                    // Matching rows are collected first and removed afterwards, because removing
                    // while iterating the collection could fail.
                    List<PersistenceObject> removalList = new ArrayList<PersistenceObject>(); //we can't remove while we're iterating
                    for (PersistenceObject po: newPos)
                    {
                        if (!associatedObjectIds.contains(po.get(targetObjIdField)))
                        {
                            removalList.add(po); 
                        }
                    }
                    
                    newPos.removeAll(removalList);
                    
                    if (null != pos)
                    {
                        // Appends the filtered rows to the direct-query result. That result is
                        // already free of the same ids because of the seeded set.
                        pos.addAll(newPos);
                    }
                    else
                    {
                        pos = newPos;
                    }
                }
            }

        }
        
        // pos can be null, for example with no direct query and no associated ids. In that case
        // null is stored for the type.
        super.put(type, pos);
    }

    
    public String saveMyInventoryActualCount()
    {
        String LOG_METHOD = "saveMyInventoryActualCount()";
        try {
            // The tablet bean validates the entered counts first. If validation fails, the empty
            // outcome keeps the page open and nothing is saved.
            TabRouteInventory tabRouteInventory = (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateActualCount();
            
                       
            if (!valid) {
                return "";
            }
            
            RouteInventoryBean  routeInventoryBean = (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");
            
            
            // The outcome is whatever the shared inventory bean returns for the save.
            return routeInventoryBean.actualCountSaveActionListener();
            
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD , e);
            
        }
        
        return "";
        
    }


    public String saveReloadRouteInventory()
    {
        // This log name differs from the method name, so log searches must use
        // "saveReloadInventory()".
        String LOG_METHOD = "saveReloadInventory()";
        try
        {
            TabRouteInventory tabRouteInventory =
                (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateReloadLoadCount();

            if (!valid)
            {
                return "";
            }

            RouteInventoryBean routeInventoryBean =
                (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");


            // A fresh ActionEvent is passed only because the listener signature requires one.
            routeInventoryBean.loadSaveActionListener(new ActionEvent());
            return "Back";
                      
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }

    
    public String saveReloadInventoryUnloadCount()
    {
        String LOG_METHOD = "saveReloadInventoryUnloadCount()";
        try
        {
            TabRouteInventory tabRouteInventory =
                (TabRouteInventory)AdfmfJavaUtilities.getELValue("#{viewScope.TabRouteInventoryBean}");
            boolean valid = tabRouteInventory.validateReloadUnloadCount();
           
            if (!valid)
            {
                return "";
            }

            RouteInventoryBean routeInventoryBean =
                (RouteInventoryBean)AdfmfJavaUtilities.getELValue("#{viewScope.RouteInventoryBean}");
            routeInventoryBean.unloadSaveActionListener(new ActionEvent());
            return "save";
        }
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        return "";
    }

    

    /**
     * Filled by populateCalculatedFieldsForOrganization when the account name changes, and emptied
     * after every updateTargetTypes run.
     */
    private List<String> targetTypesToBeUpdated = new ArrayList<String>();

    private static final String showQuantErrorMessage =
        "showQuantErrorMessage";

    private static final String quantErrorMessage =
        "quantErrorMessage";

    /**
     * Saves the object.
     * 
     * @return the outcome
     */
    public String saveObject() {
        String LOG_METHOD = "saveObject()";
                
        String SAVE_ACTION = "Save";
        String action = null;
        String isAccountCreate =             (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.IsAccountCreate}");
        
          // An account being created skips validateObject here and goes through
          // commitOrganizationDetail instead.
          if ("Y".equals(isAccountCreate))
        {
            
              action = commitOrganizationDetail();    
        }
        else
        {   
        
            // validateObject returns the action only when every record passes validation. On
            // failure the action stays null.
            if (SAVE_ACTION.equals(validateObject(SAVE_ACTION))) {
                
                try
                {
                    action = super.commit(SAVE_ACTION);
                    // An organization save always navigates back, whatever outcome commit
                    // returned.
                    if ("OrganizationDetail".equals(typeNameList[0])) {
                        action = "Back";
                    }
                    providerChangeSupport.fireProviderRefresh(typeNameList[0]);
                    AdfmfJavaUtilities.flushDataChangeEvent();
                    
                    // Dependent types are updated only after the main commit, so the new name is
                    // already saved before it is copied into them.
                    if (null != targetTypesToBeUpdated && targetTypesToBeUpdated.size() > 0) {
                        updateTargetTypes();
                    }
                    
                }
                catch (Exception e)
                {
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                }
                
                
            }
        
        }
        
        return action;
    }

    
    private void updateTargetTypes()
    {
        String LOG_METHOD = "updateTargetTypes()";
        try 
        {            
            // Only an OrganizationDetail save propagates its name. The list is still cleared in
            // the finally block for any type.
            if ("OrganizationDetail".equals(typeNameList[0]))
            {
                CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects)super.get(typeNameList[0]);
                if ( null != collection)
                {
                    PersistenceObject po = (PersistenceObject)collection.get(0);
                    Object tgtObjectId = po.get("PartyId");
                    Object tgtObjectName = po.get("PartyUniqueName");
                    
                    // Both the id and the name must be present, otherwise nothing is updated.
                    if (null != tgtObjectId && null != tgtObjectName) 
                    {
                        for (String type : targetTypesToBeUpdated)
                        
                        {
                       
                            if (type.equals("ActivityMaster"))
                            {
                                // The default ActivityMaster query reads accountId, so it is set
                                // before the fetch inside updateTargetObjectName.
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}",tgtObjectId);
                                String tgtObjectIdField = "AccountId";
                                String tgtObjectNameField = "AccountName";
                                String queryName = null;
                                updateTargetObjectName(type, queryName, tgtObjectIdField, 
                                                       tgtObjectNameField, (String)tgtObjectId, 
                                                       (String)tgtObjectName);
                            }
        
                        }
                    } 
                    
                }
                
            }
        } 
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return;
        }
        finally
        {
            targetTypesToBeUpdated.clear();
        }
        
    }

    
    /**
     * Rewrites the name field on every fetched row whose id field matches. It commits only if at
     * least one row changed, so no empty commit is made. Only rows 0..499 are examined.
     */
    private void updateTargetObjectName(String typeName, String queryName, String tgtObjectIdField, String tgtObjectNameField, String tgtObjectId, String tgtObjectName)
    {
        String LOG_METHOD = "updateTargetObjectName()";
        try 
        {
            boolean updated = false;
            ArrayList<String> queryNames = new ArrayList<String>();
            if (null != queryName) 
            {
                queryNames.add(queryName);
            } 
            else 
            {
                queryNames.add("default");
            }
            
            fetchObjects(typeName, queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects srcCollection  =
                (CollectionOfPersistenceObjects)super.get(typeName);
            if ( null != srcCollection) {
                for (int i = 0; i < srcCollection.size(); i++) 
                {
                    PersistenceObject po = (PersistenceObject)srcCollection.get(i);
                    Object existingId = po.get(tgtObjectIdField);
                    // The target id is a String, so an id stored as another type never matches.
                    if (null != existingId && existingId.equals(tgtObjectId)) {
                        po.put(tgtObjectNameField, tgtObjectName);
                        updated = true;
                    }
                }
            }
            
            if (updated) {
                super.commitType(typeName);
            }
        } 
        catch (Exception e)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

 
    /**
     * This method populate the CountriesLOV POJO collection. 
     * */
    private void fetchCountriesLOV() {
        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        fetchObjects("CountriesLOV", queryNames);
    }

    
    /**
     * Identify if the input collection of Phone Components(CountryCode, AreaCode, PhoneNumber) is empty or not. 
     * If the collection is empty, this method populates the collection with the default value based on Logged-In users Mobile country code.
     * */
    public void setDefaultCountry(){
        try
        {
            fetchCountriesLOV();
            TypeLibrary.getInstance();
            String[] attrNames;
            String typeName = typeNameList[0];

            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

            String defaultCountryCode = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUserPhoneCountryCode}");

            if (null != pos && !pos.isEmpty())
            {
                PersistenceObject po = (PersistenceObject)pos.get(0);
                attrNames = TypeLibrary.getInstance().getTypeDefinition(typeName).getAttributeNames();
                for (String attribute : attrNames)
                {
                    String value = (String)po.get(attribute);

                    String suffix = "CountryCode";

                    if (attribute.endsWith(suffix))
                    {
                        String countryCodeValue = (String)po.get(attribute);
                        countryCodeValue = (null == countryCodeValue) ? "" : countryCodeValue;

                        // indexOf finds the first "CountryCode", so a prefix that itself contains
                        // that word would be cut short.
                        String prefix = attribute.substring(0, attribute.indexOf(suffix));
                        String areaCodeAttribute = prefix + "AreaCode";
                        String areaCodeValue = (String)po.get(areaCodeAttribute);
                        areaCodeValue = (null == areaCodeValue) ? "" : areaCodeValue.trim();
                        String numberAttribute = prefix + "Number";
                        String phoneNumberValue = (String)po.get(numberAttribute);
                        phoneNumberValue = (null == phoneNumberValue) ? "" : phoneNumberValue.trim();
                        // Take default Country Code only if all 3 (country code, area code, number) are empty.
                        if (true == areaCodeValue.isEmpty() && true == phoneNumberValue.isEmpty() &&
                            true == countryCodeValue.isEmpty())
                        {
                            // Both the binding and the record are set, so the screen shows the
                            // default and the saved record carries it.
                            AdfmfJavaUtilities.setELValue("#{bindings." + attribute +
                                                          ".inputValue}",
                                                          defaultCountryCode);
                            po.put(attribute, defaultCountryCode);
                        }
                    }
                }

            }
        }catch(Exception e){}
    }

    
    /**
     * Identify if the input collection of Phone Components(CountryCode, AreaCode, PhoneNumber) is empty or not. 
     * If both the Area Code and the Phone Number are empty, we don't want to save the country code to the Database. 
       In that case , this method assigns "NULL" to the country code POJO's value, so as to make it blank in Database.
     * */
    public void validateInputValues(){
        try{
        TypeLibrary.getInstance();
        String[] attrNames;
        String typeName = typeNameList[0];

        CollectionOfPersistenceObjects pos =
            (CollectionOfPersistenceObjects)super.get(typeNameList[0]);

        String defaultCountryCode = "1";

        if (null != pos && !pos.isEmpty())
        {
            PersistenceObject po = (PersistenceObject)pos.get(0);
            attrNames = TypeLibrary.getInstance().getTypeDefinition(typeName).getAttributeNames();
            for (String attribute : attrNames)
            {
                String value = (String)po.get(attribute);

                String suffix = "CountryCode";

                if (attribute.endsWith(suffix))
                {
                    String countryCodeValue = (String)po.get(attribute);
                    countryCodeValue = (null == countryCodeValue) ? "" : countryCodeValue;

                    String prefix = attribute.substring(0, attribute.indexOf(suffix));
                    String areaCodeAttribute = prefix + "AreaCode";
                    String areaCodeValue = (String)po.get(areaCodeAttribute);
                    areaCodeValue = (null == areaCodeValue) ? "" : areaCodeValue.trim();
                    String numberAttribute = prefix + "Number";
                    String phoneNumberValue = (String)po.get(numberAttribute);
                    phoneNumberValue = (null == phoneNumberValue) ? "" : phoneNumberValue.trim();
                    // Clear the Country Code when both the AreaCode and the Phone Number are empty
                    if ( false == countryCodeValue.isEmpty() &&
                        true == areaCodeValue.isEmpty() && true == phoneNumberValue.isEmpty() )
                    {

                        po.put(attribute, null);
                    }
                }
            }

        }
        }catch(Exception e){}

    }


    /**
     * Validates the object for mandatory fields.
     * 
     * @param action the action
     * 
     * @return the outcome, or an empty string if validation fails
     */
    public String validateObject(String action)
    {    
        try
        {
            // Country codes are cleared first, so a lone country code does not count as data
            // during validation.
            validateInputValues();
            CollectionOfPersistenceObjects collection = (CollectionOfPersistenceObjects) super.get(typeNameList[0]);
            TypeLibrary.getInstance();

            if (collection != null)
            {
                PersistenceObject po;

                for (int i = (collection.size()-1); i >=0  ; i--)
                {
                    po = (PersistenceObject)collection.get(i);
                    if (!po.validate())
                    {
                        throw new MandatoryFieldException();
                    }
                }
            }
            return action;
        }
        catch(Exception e)
        {
            return "";
        }
    }

    
    /**
     * Synchronize the organization name with the display name and build the
     * formatted primary address
     */
    public void populateCalculatedFieldsForOrganization()
    {
        String LOG_METHOD = "populateCalculatedFieldsForOrganization()";
        try
        {
            if (typeNameList != null) 
            {
                String typeName = typeNameList[0];

                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects)super.get(typeName);

                if (collection != null && collection.size() > 0)
                {
                    PersistenceObject po = (PersistenceObject)collection.get(0);
                    if (null != po)
                    {
                        Object partyUniqueNameObj =
                            po.get("PartyUniqueName");
                        if (null != partyUniqueNameObj)
                        {
                            String partyUniqueName =
                                (String)partyUniqueNameObj;
                            String updatedPartyUniqueName = partyUniqueName;
                            // lastIndexOf keeps only the final parenthesised part as the suffix.
                            int endIndex = partyUniqueName.lastIndexOf("(");
                            if (0 <= endIndex)
                            {
                                String suffix =
                                    partyUniqueName.substring(endIndex);
                                updatedPartyUniqueName =
                                        (String)po.get("OrganizationName") +
                                        " " + suffix;
                            }
                            else
                            {
                                updatedPartyUniqueName =
                                        (String)po.get("OrganizationName");
                            }

                            if (partyUniqueName.equals(updatedPartyUniqueName) ==
                                false)
                            {
                                po.put("PartyUniqueName",
                                       updatedPartyUniqueName);
                                Object partyId = po.get("PartyId");
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.updatedAccountId}",
                                                              partyId);
                                AdfmfJavaUtilities.setELValue("#{pageFlowScope.updatedAccountName}",
                                                              updatedPartyUniqueName);
                                targetTypesToBeUpdated.add("ActivityMaster");
                            }
                        }

                     // Only the first primary address is formatted.
                     ArrayList <PersistenceObject> primaryAddressSet = (ArrayList <PersistenceObject>) po.get("PrimaryAddress");
                     if(primaryAddressSet!=null && primaryAddressSet.size()>0){
                     PersistenceObject primaryAddress = (PersistenceObject)primaryAddressSet.get(0);
                    
                     String formattedAddress = "";
                     boolean valueAdded = false;
                     if(primaryAddress!=null){
                         
                         if(primaryAddress.containsKey("AddressLine1")){
                             Object value = primaryAddress.get("AddressLine1");
                             // Only non-empty String parts are used. Each part after the first is
                             // preceded by " ,", for example "1 Main St ,Springfield ,IL".
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }                      
                         if(primaryAddress.containsKey("AddressLine2")){
                             Object value = primaryAddress.get("AddressLine2");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("City")){
                             Object value = primaryAddress.get("City");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("State")){
                             Object value = primaryAddress.get("State");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }  
                         if(primaryAddress.containsKey("PostalCode")){
                             Object value = primaryAddress.get("PostalCode");
                             if(value!=null && value instanceof String && value.toString().length()>0){
                                 if(valueAdded){
                                     formattedAddress += " ,";
                                 }
                                 formattedAddress+=value;
                                 valueAdded = true;

                             }
                         }                                                  
                         
                         }
                         // FormattedAddress is left untouched when no part has a value, so an
                         // earlier value is not cleared.
                         if(valueAdded){
                             primaryAddress.put("FormattedAddress",formattedAddress);    
                         }
                    }                    
                  }                  
               }
            }
        } 
        catch (Exception e) 
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    /**
      * Fires a provider refresh for the provided type and stores the row count
      * of the child collection of its first row.
     */
    public void fireProviderRefresh(String typeName, String childTypeName) {

        // The refresh fires before the counts are read. The counts use the child list of the first
        // row only.
        providerChangeSupport.fireProviderRefresh(typeName);
        /* total row count for iterator binding */
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects) super.get(typeName);
        if (existingDataCollection != null && existingDataCollection.size() > 0) {
            ArrayList subtabList =
                (ArrayList) ((PersistenceObject) existingDataCollection.get(0)).get(childTypeName);
            if (subtabList != null) {
                // The same count is stored under two names, "<child>_totalRowCount" and "<child>",
                // for the iterator bindings.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "_totalRowCount}",
                                              subtabList.size());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + childTypeName + "}", subtabList.size());
            }
        }

    }



    public String commitTypeWithAction(String typeName, String action) {

        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            boolean beforeSaveOrganizationFailure = false;

            // The contact type is committed first. The organization detail is then updated and
            // committed only when the contact type is "OrganizationPersonMaster".
            super.commitType(typeName);
            // Organization contacts also commit the organization detail
            if (typeName != null && typeName.equals("OrganizationPersonMaster")) {
                // Copy the selected contact's name to the PrimaryContactName
                // in OrganizationDetail if different
                updateOrganizationDetail("OrganizationDetail");

                // A true result from the before-save event means the save is blocked. In that case
                // the organization detail is not committed and the after-save event does not fire.
                if (!raiseBeforeSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs)) {
                    super.commitType("OrganizationDetail");

                    raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);
                } else {
                    beforeSaveOrganizationFailure = true;
                }
            }

            // Script messages gathered by either event are shown whether or not the save went
            // ahead.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
            if (!beforeSaveOrganizationFailure) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "Y");
                return action;
            } else {

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "N");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
                return "";
            }
        } catch (Exception e) {
            String message = null;
            if (e.getCause() != null) {
                // When the exception has a cause, the framework prefix is stripped from the cause
                // text so that only the server message reaches the user.
                String prefix = "ERROR [oracle.adfmf.framework.exception.AdfException] - ";
                message = e.getCause().toString();
                if (message.startsWith(prefix)) {
                    message = message.substring(prefix.length());
                }
            } else {
                message = e.getMessage();
            }
            message = "Your changes could not be saved.\n" + message;
            SalesCloudLogger.showError(message);
            // Any failure leaves the commit button enabled and returns an empty outcome, the same
            // as a blocked save.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.commitSucceeded}", "N");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCommitDisabled}", "N");
            e.printStackTrace();
            return "";
        }
    }

    

    /**
     * Trims the note text and commits the type when the note is not empty.
     * @param typeName The Type Name
     * @param action   The outcome returned after a successful commit
     * @return the outcome of the commit, or an empty string
     */
    public String commitNoteTextWithAction(String typeName, String action) {
        String Subject = (String) AdfmfJavaUtilities.getELValue("#{bindings.NoteTxt.inputValue}");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        if (null != Subject) {
            Subject = Subject.trim();
        }
        // The trimmed text is written back to the binding. A note of only spaces therefore becomes
        // empty and is never committed.
        AdfmfJavaUtilities.setELValue("#{bindings.NoteTxt.inputValue}", Subject);
        String returnAction = "";
        // A null or blank note returns an empty outcome and skips the commit.
        if (Subject != null && !Subject.isEmpty()) {
            returnAction = commitTypeWithAction(typeName, action);
        } else {
            returnAction = "";
        }
        return returnAction;
    }


    private boolean updatePersistenceObject(String typeName, PersistenceObject po) {

        final String LOG_METHOD = "updatePersistenceObject()";

        try {

            ModelStats.getInstance().startTransaction("Updating " + typeName);

            TypeLibrary tlib = TypeLibrary.getInstance();
            // The update passes -1 for both range arguments and null for the rest.
            PersistenceObject npo = tlib.updatePersistenceObject(typeName, po, null, -1, -1, null);

            ModelStats.getInstance().endTransaction();

            // A null result from the type library counts as a failed update.
            if (npo == null) {
                return false;
            }

            // After a successful update, the returned object is marked as no longer new.
            npo.setNewObject(false);

        } catch (Exception e) {
            // Exceptions are logged rather than thrown, so callers only see false.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return false;
        }

        return true;
    }



    /**
     * Returns the first child whose childKey value contains queryParam as a substring, so a
     * partial value can match. Returns null when cPO is null or no child matches.
     */
    @Override
    protected PersistenceObject fetchChildObject(PersistenceObject cPO, String childName, String queryParam,
                                                 String childKey) {

        PersistenceObject childObject = null;

        if (null != cPO) {
            ArrayList<PersistenceObject> childObjects =
                (ArrayList<PersistenceObject>) cPO.get(childName);

            for (int i = 0; i < childObjects.size(); i++) {
                childObject = childObjects.get(i);

                // Children with a null key value are skipped.
                String child = (String) childObject.get(childKey);

                if (child != null && child.contains(queryParam))
                    return childObject;
            }
        }

        return null;
    }


    public void fetchPrev(String masterTypeName, String detailTypeName, String keyName) {
        fetchPrev(masterTypeName, detailTypeName, keyName, null);
    }


    public void fetchPrev(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        CollectionOfPersistenceObjects existingDataCollection =
            (CollectionOfPersistenceObjects) super.get(masterTypeName);
        if (existingDataCollection != null) {
            int currentIndex = getCurrentIndex(existingDataCollection, keyName);
            int prevIndex = -1;
            if (currentIndex != -1) {
                prevIndex = currentIndex - 1;
            }
            // Nothing happens when the current key is not found (-1). Nothing happens on the first
            // row either, since 0 - 1 also gives -1.
            if (prevIndex != -1) {
                if (prevIndex >= 0) {
                    Object itemKey = ((PersistenceObject) existingDataCollection.get(prevIndex)).get(keyName);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
                    // an account's detail is read by its party id
                    if ("OrganizationDetail".equalsIgnoreCase(detailTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", itemKey);
                    }
                    // The master type names are matched ignoring case. The item key is published
                    // before any type-specific loading so that those loads can read it.
                    if ("__ORACO__Promotion_cMaster".equalsIgnoreCase(masterTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", itemKey);
                    } else if ("__ORACO__ShipmentDSD_cMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchShipmentLines();
                    } else if ("__ORACO__Route_cDownloadMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchObject("__ORACO__Route_cDownloadDetail");
                        PersistenceObject routePO = (PersistenceObject) existingDataCollection.get(prevIndex);
                        // The sales reps are loaded for the distribution centre of the row being
                        // moved to. A null id is passed on as is.
                        String dcId = (String) routePO.get("__ORACO__DistributionCentre_Id_c");
                        fetchSalesRepsForDC(dcId); 
                        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
                        providerChangeSupport.fireProviderRefresh("ResourceMaster");
                    }
                    // does not apply to shipment or route lines
                    if (!"__ORACO__ShipmentDSD_cMaster".equals(detailTypeName)
                        && !"__ORACO__Route_cDownloadMaster".equals(detailTypeName)) {
                        fetchObjectWithChildTypes(detailTypeName, childTypes);
                    }

                   
                    // fire change on the new current master row and on the row that was current before
                    providerChangeSupport.fireProviderChange(masterTypeName,
                                                             ((PersistenceObject) existingDataCollection.get(prevIndex)).get("key"),
                                                             existingDataCollection.get(prevIndex));
                    providerChangeSupport.fireProviderChange(masterTypeName,
                                                             ((PersistenceObject) existingDataCollection.get(prevIndex +
                                                                                                             1)).get("key"),
                                                             existingDataCollection.get(prevIndex + 1));
                }
            }
        }
    }


    public void fetchNext(String masterTypeName, String detailTypeName, String keyName) {
        fetchNext(masterTypeName, detailTypeName, keyName, null);
    }


    public void fetchNext(String masterTypeName, String detailTypeName, String keyName, String childTypes) {
        CollectionOfPersistenceObjects existingDataCollection =
            (CollectionOfPersistenceObjects) super.get(masterTypeName);
        if (existingDataCollection != null) {
            int currentIndex = getCurrentIndex(existingDataCollection, keyName);
            int nextIndex = -1;
            if (currentIndex != -1) {
                nextIndex = currentIndex + 1;
            }
            if (nextIndex != -1) {
                // Nothing happens when there is no current row or the current row is already the
                // last one. For example, with 10 rows and currentIndex 9, nextIndex is 10 and the
                // branch is skipped.
                if (nextIndex < existingDataCollection.size()) {
                    Object itemKey = ((PersistenceObject) existingDataCollection.get(nextIndex)).get(keyName);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);
                    // an account's detail is read by its party id
                    if ("OrganizationDetail".equalsIgnoreCase(detailTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", itemKey);
                    }
                    if ("__ORACO__Promotion_cMaster".equalsIgnoreCase(masterTypeName)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", itemKey);
                    } else if ("__ORACO__ShipmentDSD_cMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchShipmentLines();
                    } else if ("__ORACO__Route_cDownloadMaster".equalsIgnoreCase(masterTypeName)) {
                        fetchObject("__ORACO__Route_cDownloadDetail");
                        PersistenceObject routePO = (PersistenceObject) existingDataCollection.get(nextIndex);
                        String dcId = (String) routePO.get("__ORACO__DistributionCentre_Id_c");
                        fetchSalesRepsForDC(dcId); 
                        providerChangeSupport.fireProviderRefresh("__ORACO__Route_cDownloadDetail");
                        providerChangeSupport.fireProviderRefresh("ResourceMaster");
                    }
                    // does not apply to shipment or route lines
                    if (!"__ORACO__ShipmentDSD_cMaster".equals(detailTypeName)
                        && !"__ORACO__Route_cDownloadMaster".equals(detailTypeName)) {
                        fetchObjectWithChildTypes(detailTypeName, childTypes);
                    }
                    
                }
            }
        }
    }

    

    public void fetchObjectsSubTab(String typeName, String queryName) {

        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add(queryName);
            // Rows 0 to 499 are fetched in one call, so the sub tab is not paged.
            super.fetchObjects(typeName, queryNames, 0, 499, "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            /* total row count for iterator bindings */
            CollectionOfPersistenceObjects existingDataCollection =
                (CollectionOfPersistenceObjects) super.get(typeName);
            if (existingDataCollection != null) {
                // The row count is published under two names, "<type>_totalRowCount" and "<type>",
                // for the iterator bindings.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "_totalRowCount}",
                                              existingDataCollection.size());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope." + typeName + "}", existingDataCollection.size());

            }

            providerChangeSupport.fireProviderRefresh(typeName);

            // Contact lists also trigger the contacts app list action after the refresh.
            if ("OrganizationPersonMaster".equals(typeName)) {
                super.invokeContactsAppListAction();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and then rethrown to the caller.
            throw e;

        }


    }


    public void fetchPersonDetailForEdit() {
        // The item key is read but not passed to the fetch. Only the "default" query is run, for a
        // single row.
        String mContactPartyId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ArrayList<String> mQueryNames = new ArrayList<String>();
        mQueryNames.add("default");
        fetchObjects("PersonDetail", mQueryNames, 0, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

    }


    public void populateCalculatedFieldsForPerson() {
        try {
            // Find the persisted object

            if (typeNameList != null) {
                // Only the first type name in typeNameList is used, and only the first row of its
                // collection.
                String typeName = typeNameList[0];
                CollectionOfPersistenceObjects collection =
                    (CollectionOfPersistenceObjects) super.get(typeName);

                if (collection != null && collection.size() > 0) {
                    PersistenceObject po = (PersistenceObject) collection.get(0);
                    if (po != null) {
                        // build up the primary address formatted string
                        ArrayList<PersistenceObject> primaryAddressSet =
                            (ArrayList<PersistenceObject>) po.get("PrimaryAddress");
                        if (primaryAddressSet != null && primaryAddressSet.size() > 0) {
                            PersistenceObject primaryAddress = primaryAddressSet.get(0);
                            // The non-empty string parts are joined with " ,". For example,
                            // AddressLine1 "1 Main St", City "Springfield" and State "CA" give "1
                            // Main St ,Springfield ,CA".
                            String formattedAddress = "";
                            if (primaryAddress != null) {

                                boolean valueAdded = false;
                                if (primaryAddress.containsKey("AddressLine1")) {
                                    Object value = primaryAddress.get("AddressLine1");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("AddressLine2")) {
                                    Object value = primaryAddress.get("AddressLine2");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }

                                if (primaryAddress.containsKey("City")) {
                                    Object value = primaryAddress.get("City");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("State")) {
                                    Object value = primaryAddress.get("State");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                                if (primaryAddress.containsKey("PostalCode")) {
                                    Object value = primaryAddress.get("PostalCode");
                                    if (value != null && value instanceof String && value.toString().length() > 0) {
                                        if (valueAdded) {
                                            formattedAddress += " ,";
                                        }
                                        formattedAddress += value;
                                        valueAdded = true;
                                    }
                                }
                            }
                            // FormattedAddress is always written, even as an empty string when no
                            // part is present.
                            primaryAddress.put("FormattedAddress", formattedAddress);
                        }

                        // build up the mobile phone formatted string
                        String formattedMobileNumber = "";
                        Object value = po.get("MobileCountryCode");
                        // The mobile number is formatted only when the country code, area code and
                        // number are all non-empty strings. For example, "1", "650" and "5551234"
                        // give "+1 (650) 5551234". Otherwise no key is written.
                        if (value != null && value instanceof String && value.toString().length() > 0) {
                            formattedMobileNumber = "+" + value;
                            value = po.get("MobileAreaCode");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                formattedMobileNumber += " (" + value + ") ";
                                value = po.get("MobileNumber");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedMobileNumber += value;
                                    po.put("FormattedMobileNumber", formattedMobileNumber);
                                }
                            }
                        }

                        // build up the work phone formatted string
                        String formattedWorkNumber = "";
                        value = po.get("WorkPhoneCountryCode");
                        // The work number follows the same rule as the mobile number and is
                        // written to FormattedWorkPhoneNumber only when all three parts are
                        // present.
                        if (value != null && value instanceof String && value.toString().length() > 0) {
                            formattedWorkNumber = "+" + value;
                            value = po.get("WorkPhoneAreaCode");
                            if (value != null && value instanceof String && value.toString().length() > 0) {
                                formattedWorkNumber += " (" + value + ") ";
                                value = po.get("WorkPhoneNumber");
                                if (value != null && value instanceof String && value.toString().length() > 0) {
                                    formattedWorkNumber += value;
                                    po.put("FormattedWorkPhoneNumber", formattedWorkNumber);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }


    /**
     * Deletes an Organization Contact record.
     * @param rowKey row key of the contact
     */
    public void deleteOrganizationPerson(String rowKey) {

        final String LOG_METHOD = "deleteOrganizationPerson()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            // A failed delete is logged and not rethrown. Method exit is logged in both cases.
            super.deleteContact("OrganizationPersonMaster", rowKey);

        } catch (Exception ex) {

            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    protected void updateOrganizationDetail(String typeName) {
        try {
            String personId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row['PersonProfileId']}");
            String personName = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.sub_row['ContactName']}");
     
            CollectionOfPersistenceObjects pos =
                (CollectionOfPersistenceObjects) super.get(typeName);
            if (pos != null ) {
                if (pos.size() > 0)   {
                    PersistenceObject po = (PersistenceObject) pos.get(0);
                    String primaryContactName = (String) po.get("PrimaryContactName");
                    // The detail is changed only when the selected contact has a name that differs
                    // from the current primary contact name. The name and the party id are then
                    // set together through put_internal.
                    if( personName != null && !personName.equals(primaryContactName)) {
                        po.put_internal("PrimaryContactName", personName);
                        po.put_internal("PrimaryContactPartyId", personId);
                    }
                }
            }
        } catch (Exception e) {
            // errors are ignored
            e.getMessage();
        }

    }


    public void reload(String typeName, Integer totalRowCount) {
        if (totalRowCount != null && totalRowCount > 0) {
            // When a positive row count is given, the reload uses it as the range size so that
            // many rows come back in one pass instead of one page.
            this.rangeSize = totalRowCount;
        }
        super.reload();
        // The range size goes back to DEFAULT_RANGE_SIZE (20) right after the reload, so later
        // paging uses normal pages.
        super.rangeSize = this.DEFAULT_RANGE_SIZE;
        // The first and last row keys are recomputed after the reload, because the loaded rows may
        // have changed.
        updateFirstAndLastItemRowKeys(typeName);
    }


    public void voiceSearch(String masterTypeName, String detailTypeName, String keyName,
                            String childTypes) {
        boolean checkForCurrentItemKey = false;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.viewType}", "Search");
        // Voice search uses a fixed page of 25 rows instead of DEFAULT_RANGE_SIZE.
        int rangeSize = 25;
        try {
            // The pending voice search flag is cleared first, so the search runs once per request.
            AdfmfJavaUtilities.setELValue("#{applicationScope.toDoVoiceSearch}", "false");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchApplied}", "Y");
            Object searchKey = AdfmfJavaUtilities.getELValue("#{applicationScope.voiceSearchKey}");
            if (searchKey != null) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", searchKey);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.voiceSearchText}", searchKey);
            }
            ArrayList<String> queryNames = new ArrayList<String>();
            // The query range for the master type is reset to 0, so a voice search always starts
            // at the first row.
            queryRange.put(masterTypeName, 0);
            int range =
                queryRange.get(masterTypeName) != null ? queryRange.get(masterTypeName) : 0;
            // Outside demo mode, only the "voiceSearch" query runs, against remote data. In demo
            // mode, "default" is fetched first and then "voiceSearch", both from both sources.
            if (!VoiceUtil.isDemoMode()) {
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
            } else {
                // Always fetch default
                queryNames.add("default");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                queryNames.remove(0);
                queryNames.add("voiceSearch");
                fetchObjects(masterTypeName, queryNames, range, rangeSize, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.BOTH);

            }

            // If no elements were found, set the playback message from
            // the object name and the search key value
            if ((CollectionOfPersistenceObjects) super.get(masterTypeName) != null) {
                CollectionOfPersistenceObjects cop =
                    (CollectionOfPersistenceObjects) super.get(masterTypeName);
                int recordCount = cop.size();
                if (recordCount == 0) {
                    String objectName = AdfmfJavaUtilities.getFeatureName();
                    String featureId = AdfmfJavaUtilities.getFeatureId();
                    if (VoiceUtil.isDemoMode()) {
                        // In demo mode the "Demo_ZEH_" prefix (9 characters) is removed from the
                        // feature id before the lookup.
                        if (featureId != null && featureId.startsWith("Demo_ZEH_"))
                            featureId = featureId.substring(9);
                    }
                    String objectId = null;
                    objectId = VoiceMetadata.featureToObjectIdMap.get(featureId);
                    // Mapping from Object ID to Object Name
                    if (objectId != null) {
                        objectName = VoiceMetadata.objectIdToDisplayNamesMap.get(objectId).get(0);
                    }
                    // The spoken message is set only when the search returns no rows.
                    String playBackText =
                        "I am sorry, I couldn't find " + objectName + " '" + searchKey + "'.";
                    AdfmfJavaUtilities.setELValue("#{applicationScope.textToPlay}", playBackText);
                }
                providerChangeSupport.fireProviderRefresh(masterTypeName);
            }

            // These flags are stored as the char 'y', not as a String.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchSucceeded}", 'y');
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", 'y');
            // The first row's detail is loaded with checkForCurrentItemKey false, so any earlier
            // current item key is not kept.
            fetchFirstRecordDetail(masterTypeName, detailTypeName, keyName, childTypes,
                                   checkForCurrentItemKey);

        } catch (Exception e) {
            // Errors are printed and the method returns without setting the search flags or
            // loading the detail.
            e.printStackTrace();
            return;
        }
    }


    public void resetDynamicComboSelectedData() {
    }


    public void fetchDynamicComboDetail() {
        final String LOG_METHOD = "fetchDynamicComboDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        String shapeTypeName = "__ORACO__ComboGroupDSD_cDetail";
        // Only one combo group detail row is fetched, and its items are then processed.
        fetchObjects(shapeTypeName, queryNames, 0, 1, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        processComboGroupItems();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    private void processComboGroupItems() {
        try {
        CollectionOfPersistenceObjects comboGroupCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ComboGroupDSD_cDetail");
        PersistenceObject comboGroupPO = null;
        PersistenceObject comboGroupItemPO = null;
        String quantitySelected = null;
        String comboItemId = null;
        String noTimesToApply = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
        String requiredQuantity = null;
        int finalReqQuant = 0;
        if (null == comboGroupCollection) {
         return;
        }
        
        comboGroupPO = (PersistenceObject)comboGroupCollection.get(0);
        
        requiredQuantity = (String) comboGroupPO.get("__ORACO__RequiredQuantity_c");
        if (StringUtils.isEmpty(noTimesToApply))
        {
            finalReqQuant = Integer.parseInt(requiredQuantity);
        }
        else
        {
            finalReqQuant = Integer.parseInt(requiredQuantity) * Integer.parseInt(noTimesToApply);
        }
        
        comboGroupPO.putXXX("RequiredQuantity",finalReqQuant);
            
        String mTransientData = (String) comboGroupPO.getTransientData();

        Map<String,String> myMap = new HashMap<String,String>();
       
        if (mTransientData != null)
        {
            
            JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
            
            quantitySelected = (String)mTransientJson.get("QuantitySelected");
            quantitySelected = quantitySelected.substring(1,quantitySelected.length()-1);
            String[] pairs = quantitySelected.split(",");
            for (String pair : pairs)
            {
                if (null == pair || pair.length()<= 0) continue;
                String[] keyValue = pair.split("=");
                myMap.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        
        ArrayList<PersistenceObject> comboGroupCollectionItem = (ArrayList<PersistenceObject>) comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
        if (null != comboGroupCollectionItem && !comboGroupCollectionItem.isEmpty()) {
            for (int j = 0 ; j < comboGroupCollectionItem.size(); j++) {
                comboGroupItemPO = comboGroupCollectionItem.get(j);
                comboItemId = (String)comboGroupItemPO.get("Id");
                Integer intDiscount = null;
                String discount=(String)comboGroupItemPO.get("__ORACO__Discount_c");
                if (discount != null  && !discount.isEmpty())
                {
                     Double userDiscount = Double.valueOf(discount)*100;
                     intDiscount = userDiscount.intValue();
                }
                
                comboGroupItemPO.putXXX("FormattedDiscount", intDiscount);
                if (myMap.containsKey(comboItemId)) {
                    
                    comboGroupItemPO.putXXX("quantitySelected",myMap.get(comboItemId));
                }
                else
                {
                    comboGroupItemPO.putXXX("quantitySelected","0");
                }
            }
        }
        
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    
    @Override
    public void addPromotionDynamicComboToCart() {
        
        super.addPromotionDynamicComboToCart();
    }

    
    @Override
    public HashMap<String, String> HashMapOfShoppingCartTransient(String pShoppingCartTypeMap) {
        String LOG_METHOD = "HashMapOfShoppingCartTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        return super.HashMapOfShoppingCartTransient(pShoppingCartTypeMap);
    }

    
    @Override
    public void updateTrasientDataForShoppingCartDSD(String pShoppingCartId, String pTrasientPayload) {
        String LOG_METHOD = "updateTrasientDataForShoppingCartDSD()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.updateTrasientDataForShoppingCartDSD(pShoppingCartId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public String fetchShoppingCartDSDMaster() {
        String LOG_METHOD = "fetchShoppingCartDSDMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mFeatureId = AdfmfJavaUtilities.getFeatureId();
        if ("__ORACO__ShoppingCart_c".equals(mFeatureId)) {
            setPageLayouts("__ORACO__ShoppingCartDSD_cDetail");
            checkIsOracoUserSalesProductSet();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productsExpanded}", true);
            super.fetchObjects();
        }
        String mValue = super.fetchShoppingCartDSDMaster();
        if ("__ORACO__ShoppingCart_c".equals(mFeatureId)) {
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartItemCollection_c");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValue;
    }

    
    public void ppltPrdctIdsFrCtlgPckrFrmShppngCrt() {
        String LOG_METHOD="ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }

            HashMap<String, String> mExistingProductIds = new HashMap<String, String>();
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
            String mTransientData = (String) mShoppingCartDSDPO.getTransientData();
            //convert transient json into shoppingCartItems' map.
            HashMap<String, String> mShoppingCartItemTypeMap = new HashMap<String, String>();
            if (null != mTransientData && !mTransientData.isEmpty()) {
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                String mShoppingCartJSONString = (String) mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                mShoppingCartItemTypeMap = HashMapOfShoppingCartTransient(mShoppingCartJSONString);
            }
            
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
                for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mShoppingCartItemId = (String) mShoppingCartItemPO.get("Id");
                    String mProductType = null;
                    if (mShoppingCartItemTypeMap.containsKey(mShoppingCartItemId)) {
                        mProductType = mShoppingCartItemTypeMap.get(mShoppingCartItemId);
                    }
                    if ("LIST_PRICE_PRODUCTS".equals(mProductType)) {
                        String mProductId = (String) mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        mExistingProductIds.put(mProductId, mProductId);
                    }
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", mExistingProductIds);
            
            //1st step: Save fetched record
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            
            //2nd step: Commit to local DB
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public HashMap fetchListPriceAndCurrencyCodeFromAccountPriceBook(String pAccountId, String pProductId) {
        String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(getClass(), LOG_METHOD);
        CommonLoggingUtils.logMethodExit(getClass(), LOG_METHOD);
        return super.fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId, pProductId);
    }

    
    public void populateShoppingCartDSDForAccounts() {
        String LOG_METHOD = "populateShoppingCartDSDForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects("OrganizationFewerDetail", queryNames, 0, 499,
                               "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
            (CollectionOfPersistenceObjects) super.get("OrganizationFewerDetail");
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId = (String) mCurrentAccount.get("PartyId");
                String mAccountName = (String) mCurrentAccount.get("OrganizationName");
                String mCurrencyCode = (String) mCurrentAccount.get("CurrencyCode");
                String mContactName = (String) mCurrentAccount.get("PrimaryContactName");
                String mContactId = (String) mCurrentAccount.get("PrimaryContactPartyId");
                createShoppingCartDSDForAccount(mAccountId, mAccountName, mCurrencyCode, mContactName, mContactId);
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
    }

    
    public void deleteShoppingCartItemFromCollection(String pChildRowKey) {
        String LOG_METHOD = "deleteShoppingCartItemFromCollection()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                              "__ORACO__ShoppingCartItemCollection_c", pChildRowKey);
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            calculationOfShoppingCartTotal();
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
            fetchShoppingCartDSDMaster();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void deleteMerchMaterialItemFromCart(String pChildRowKey) {
        String LOG_METHOD = "deleteMerchMaterialItemFromCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                              "__ORACO__ShoppingCartItemCollection_c", pChildRowKey);
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
            providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
            AdfmfJavaUtilities.flushDataChangeEvent();
            fetchMerchandisingShoppingCartMaster();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    //Function to decrement shopping cart count by one when an item is deleted.
    private void decrementCartCount() {
        String LOG_METHOD = "decrementCartCount()";
        Object cartCountObj = AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
        if (null != cartCountObj && !"".equals(cartCountObj)) {
            try {
                Integer cartCount = Integer.parseInt(cartCountObj.toString());
                cartCount = cartCount - 1;
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", cartCount);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
    }

    
    /**
     * This method is used to delete an entire combo group from the cart.
     *
     * @param pPromotionId The Promotion Id.
     */
    public void deleteComboShoppingCartItemFromCollection(String pPromotionId) {
        String LOG_METHOD = "deleteComboShoppingCartItemFromCollection()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
            String mShoppingCartId = (String) mShoppingCartDSDPO.get("Id");

            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");

            CopyOnWriteArrayList<PersistenceObject> mShoppingCartItemCOW = new CopyOnWriteArrayList<PersistenceObject>();
            mShoppingCartItemCOW.addAll(mShoppingCartItemCollection);
            Iterator<PersistenceObject> mCurrentShoppingCartItemIterator = mShoppingCartItemCOW.iterator();
            
            while (mCurrentShoppingCartItemIterator.hasNext()) {
                PersistenceObject mShoppingCartItem = (PersistenceObject) mCurrentShoppingCartItemIterator.next();
                String mPromotionId =
                (String) mShoppingCartItem.get("__ORACO__Promotion1_Id_c");
                if (pPromotionId.equals(mPromotionId)) {
                    String mChildRowKey = mShoppingCartItem.getKey();
                    super.deleteChild("__ORACO__ShoppingCartDSD_cDetail",
                                      "__ORACO__ShoppingCartItemCollection_c", mChildRowKey);
                }
            }
            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}", "Y");
            calculationOfShoppingCartTotal();
            mShoppingCartDSDCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}", pPromotionId);

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("queryByPromotionId");
            fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryNames, 0, 1,
                               "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartPromo_cMaster");
            CopyOnWriteArrayList<PersistenceObject> mShoppingCartPromoCOW = new CopyOnWriteArrayList<PersistenceObject>();
            mShoppingCartPromoCOW.addAll(mShoppingCartPromoDSDCollection);
            Iterator<PersistenceObject> mCurrentShoppingCartPromoIterator = mShoppingCartPromoCOW.iterator();
            
            while(mCurrentShoppingCartPromoIterator.hasNext()){
                PersistenceObject mShoppingCartPromoPO =
                    (PersistenceObject) mCurrentShoppingCartPromoIterator.next();
                String mShoppingCartIdFromPromo = (String)mShoppingCartPromoPO.get("ShoppingCartDSD_Id___ORACO__Src___ORACO__ShoppingCartDSD_cTo__ORACO__ShoppingCartPromo_c");
                if(mShoppingCartId.equals(mShoppingCartIdFromPromo)){
                super.deleteItem("__ORACO__ShoppingCartPromo_cMaster",
                                  mShoppingCartPromoPO.getKey());
                super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
                super.commitType("__ORACO__ShoppingCartPromo_cMaster", false);
                break;
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void restoreShoppingCartItemQuantityValue(String pChildRowKey) {
        String LOG_METHOD = "restoreShoppingCartItemQuantityValue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);

            ArrayList<PersistenceObject> mShoppingCartItemCollection =
            (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            for (PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                if (mShoppingCartItem.getKey().equals(pChildRowKey)) {
                    Object oldVal= AdfmfJavaUtilities.getELValue("#{viewScope.oldValue}");
                    mShoppingCartItem.put("__ORACO__Quantity_c",oldVal);
                    break;
                }
            }
        } catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    /**
     * Commit the shopping cart detail upon leaving
     * the Shopping Cart Page using Back Button
     */
    public void commitShoppingCartUponBack() {
        final String LOG_METHOD = "commitShoppingCartUponBack()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            //Default going in normal mode to Activity Page
            String mDefaultFeatureId = "Activity";
            String mGotoFeatureId = null;
            Object mReturnToFeatureFromCart = AdfmfJavaUtilities.getELValue("#{applicationScope.returnCartTo}");
            if(mReturnToFeatureFromCart == null) {
                if(Utility.isDemoMode()) {
                    mGotoFeatureId = "Demo_Activity";
                } else {
                    mGotoFeatureId = mDefaultFeatureId;
                }
            } else {
                // A stored return target overrides the default. It is cleared right away so a
                // later Back press does not reuse it.
                mGotoFeatureId = (String)mReturnToFeatureFromCart;
                //Reset the feature to return to from the cart
                AdfmfJavaUtilities.setELValue("#{applicationScope.returnCartTo}", null);
                // In demo mode every feature id takes the "Demo_" prefix, the same as the default
                // "Demo_Activity".
                if(Utility.isDemoMode()) {
                    mGotoFeatureId = "Demo_" + mGotoFeatureId;
                }
            }
            Boolean mAnyErrorMessage = Boolean.FALSE;
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");
            // An empty or missing cart has nothing to save, but the user is still sent to the
            // return feature.
            if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                //No need to save the collection
                AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, 
                                                                AdfmfJavaUtilities.getFeatureId());
                return;
            }
            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            // A null item collection makes this loop throw; the catch below logs it and skips the
            // commit and navigation.
            for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
                if(null == mShowQuantErrorMessage) {
                    continue;
                }
                // The flag may be a Boolean or a String; toString plus parseBoolean treats only a
                // case-insensitive "true" as an error.
                Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                if(mShowErrorFlag) {
                    mAnyErrorMessage = Boolean.TRUE;
                    break;
                }
            }            
            // Commit and navigation happen only when no cart item is flagged with a quantity
            // error. When one is flagged, the user stays on the cart and nothing is saved or
            // reset.
            if(!mAnyErrorMessage) {
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                super.commitType("__ORACO__ShoppingCartDSD_cDetail" , false);
                // Clears the signature data captured for this cart and zeroes the error count, so
                // the next cart starts clean.
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeManager}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", null);
                AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);
                AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId, 
                                                                AdfmfJavaUtilities.getFeatureId());
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
     * Back action performed from the Shopping Cart Page
     */
    public void shoppingCartBackAction() {
        final String LOG_METHOD = "shoppingCartBackAction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            Boolean mAnyErrorMessage = Boolean.FALSE;
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail"); 
            if(!CommonUtilBean.isEmpty(mShoppingCartDSDCollection)) {
                PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
                CollectionOfPersistenceObjects mShoppingCartItemCollection = (CollectionOfPersistenceObjects)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                if(!CommonUtilBean.isEmpty(mShoppingCartItemCollection)) {
                    for(PersistenceObject mShoppingCartItem : mShoppingCartItemCollection) {
                        Object mShowQuantErrorMessage = mShoppingCartItem.get("showQuantErrorMessage");
                        if(null == mShowQuantErrorMessage) {
                            continue;
                        }
                        Boolean mShowErrorFlag = Boolean.parseBoolean(mShowQuantErrorMessage.toString());
                        if(mShowErrorFlag) {
                            mAnyErrorMessage = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
            if(!mAnyErrorMessage) {
                // This put also runs when the collection is null or empty, since the error scan
                // above is skipped for an empty cart.
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                // A true result from the before-save script vetoes the save. In that case there is
                // no commit, no after-save event and no navigation, and the script's messages are
                // still shown below.
                if(!raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                         "__ORACO__ShoppingCartDSD_cDetail", 
                                         0, scriptOutcomeMsgs)) {
                    super.commitType("__ORACO__ShoppingCartDSD_cDetail" , false);
                    raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", 
                                        "__ORACO__ShoppingCartDSD_cDetail", 
                                        0, scriptOutcomeMsgs);
                    AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", 
                                                                    AdfmfJavaUtilities.getFeatureId());
                }
            }
            // Runs on every path that reaches it, so script messages appear whether or not the
            // save went ahead.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * In this custom fetch, the promotion passed is fetched and
     * the products are marked against the line items in the Shopping Cart.
     */
    public void fetchShoppingCartComboPromotionDetail() {
        final String LOG_METHOD = "fetchShoppingCartComboPromotionDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mPromotionId = null;
        int comboProductCount = 0;
        String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", mActivityAccountId);
        //Fetch the Promotion
        super.fetchObjects();
        try {
            CollectionOfPersistenceObjects currentPromotionCollection = 
                (CollectionOfPersistenceObjects)super.get(
                    "__ORACO__Promotion_cDetail");        
            if (null == currentPromotionCollection || currentPromotionCollection.isEmpty()) {
                return;
            }
            
            for(PersistenceObject currentPromotionPO : 
                currentPromotionCollection) {
                // With several promotions fetched, only the last one's id is kept and used for the
                // cart matching below.
                mPromotionId = (String)currentPromotionPO.get("Id");
                
                //convert date so that it can be displayed in user's desired date format. 
                String promoStartDt = (String)currentPromotionPO.get("__ORACO__StartDate_c");
                String promoEndDt = (String)currentPromotionPO.get("__ORACO__EndDate_c");
                UserSettingsBean userSettingsBean = 
                    UserSettingsBean.getInstance();
                String df  = "yyyy-MM-dd";
                SimpleDateFormat sdf = new  SimpleDateFormat(df);
                // Stored dates must be in yyyy-MM-dd form; a null date or another format throws,
                // and the catch skips the rest of the method.
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                
                String toDateFormat  = null;
                if (userSettingsBean != null && userSettingsBean.get("DateFormat")!=null)
                    toDateFormat = userSettingsBean.get("DateFormat").toString();
                // Falls back to MM/dd/yyyy when the user has no date format set. Example:
                // 2024-03-01 to 2024-03-31 becomes "03/01/2024 - 03/31/2024".
                if (null == toDateFormat || toDateFormat.isEmpty())
                    toDateFormat = "MM/dd/yyyy";
                SimpleDateFormat toSdf  = new  SimpleDateFormat(toDateFormat);
                
                String formattedDtStr = toSdf.format(startDate)+ " - "+ toSdf.format(endDate);
                currentPromotionPO.putXXX("FormattedDate", formattedDtStr);

            }
            super.put("__ORACO__Promotion_cDetail", currentPromotionCollection);

        //Fetch the Shopping Cart Items
            CollectionOfPersistenceObjects mShoppingCartDSDCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");        
            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }
    
        //Mark each shopping cart item as shown or hidden depending on whether it belongs to the promotion
            PersistenceObject mShoppingCartDSDPO = mShoppingCartDSDCollection.get(0);
            ArrayList<PersistenceObject> mShoppingCartItemCollection = (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
            if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {
    
                for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mShoppingCartPromotionId = (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");

                    // Items of this promotion are shown and counted; every other item is hidden.
                    // The count is written only when there is a match, so with no matches the
                    // page-flow ComboProductCount is not updated here.
                    if(null != mShoppingCartPromotionId && mShoppingCartPromotionId.equals(mPromotionId)) {
                        mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "Y");
                        comboProductCount++;
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ComboProductCount}", comboProductCount);
                    } else {
                        mShoppingCartItemPO.putXXX("ShowShoppingCartItemOnUI", "N");
                    }
                }
    
            }
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);

        }  catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }


    //Format and enrich the fetched promotion details
    private void processPromotionDetails() {
        final String LOG_METHOD = "processPromotionDetails()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            
            final String MINIMUM_QUANTITY_RANGE_LABEL = " or more";
            CollectionOfPersistenceObjects currentPromotions = 
                (CollectionOfPersistenceObjects)super.get(
                    "__ORACO__Promotion_cDetail");        
            PersistenceObject currentPromo = null;
            if(null == currentPromotions) {
                return;
            }
                
            // Refreshes the cart badge count only when it has not been computed yet.
            Integer cartCount = (Integer) AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
            if (null == cartCount)
                super.updateShoppingCartBadgeCount();
                           
            for (int i = 0; i < currentPromotions.size(); i++) {
                currentPromo = (PersistenceObject)currentPromotions.get(i);

                String mPromotionId = (String)((PersistenceObject)currentPromotions.get(i)).get("Id");
                
                //convert date so that it can be displayed in user's desired date format
                String promoStartDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__StartDate_c");
                String promoEndDt = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__EndDate_c");
                UserSettingsBean userSettingsBean = 
                    UserSettingsBean.getInstance();
                String df  = "yyyy-MM-dd";
                SimpleDateFormat sdf = new  SimpleDateFormat(df);
                Date startDate = sdf.parse(promoStartDt);
                Date endDate = sdf.parse(promoEndDt);
                String toDf = null;
                if (userSettingsBean != null && userSettingsBean.get("DateFormat")!=null)
                    toDf = userSettingsBean.get("DateFormat").toString();        
                if (toDf == null || toDf.equals(""))
                    toDf = "MM/dd/yyyy";
                SimpleDateFormat toSdf  = new  SimpleDateFormat(toDf);
                String formattedDtStr = toSdf.format(startDate)+ " - "+ toSdf.format(endDate);
                ((PersistenceObject)currentPromotions.get(i)).putXXX("FormattedDate", formattedDtStr);   
            
                //Initialize the required quantity to zero
                //for promotion product get the required quantity for each product
                String promoDiscountType = (String)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountType_c");            
                PersistenceObject curPromoProductPO = null;
                
                //count of promotion products with the variable tactic type
                int promoProdCnt = 0;

                ArrayList<PersistenceObject> promoProdList = 
                    (ArrayList<PersistenceObject>)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__PromotionProductCollection_c");
                if (null != promoProdList) {                
                    for (int j = 0; j < promoProdList.size(); j++) {
                        curPromoProductPO = promoProdList.get(j);
                        String promoProdReqQtyStr = 
                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                        // A blank required quantity counts as 0 so the Integer conversion below
                        // succeeds; a non-numeric value throws and ends processing for all
                        // promotions.
                        if (null == promoProdReqQtyStr || "".equals (promoProdReqQtyStr))
                         promoProdReqQtyStr = "0";

                        //required quantity is only kept for the ORA_ACO_FC discount type
                        if (null != promoDiscountType && !"ORA_ACO_FC".equals(promoDiscountType))
                            promoProdReqQtyStr = "0";
                            
                        // The field is rewritten from a String to an Integer, so running this
                        // twice over the same objects would hit a ClassCastException on the String
                        // cast.
                        curPromoProductPO.put("__ORACO__RequiredQty_c", new Integer (promoProdReqQtyStr));
                        
                        String tacticType = (String)curPromoProductPO.get("__ORACO__TacticType_c");
                        if (null != tacticType && tacticType.equals("ORA_ACO_PROMO_TACTICTYPE_VAR"))
                            promoProdCnt ++;
                    }
                }
                // Written once per promotion, so after the loop the page flow holds the count for
                // the last promotion only.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoProductCnt}", promoProdCnt);
                
                //fetch the discount totals given for this account and promotion
                String mAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                Boolean showPromo = Boolean.FALSE;
                // The account promotion query reads these page-flow values, so they have to be set
                // before the fetch.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionId}", mPromotionId);
                ArrayList<String> queryNames = new ArrayList<>();
                queryNames.add("queryByAccountPromoId");
                // Fetches at most one account promotion row for this account and promotion.
                fetchObjects("__ORACO__AccountPromotion_cMaster", queryNames, 0, 1, "default", 
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAccountPromotionCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cMaster");
                if (null != mAccountPromotionCollection && !mAccountPromotionCollection.isEmpty() ) {
                    // A blank total is shown as "0". If more than one row came back, the last
                    // row's values would win.
                    for(PersistenceObject mAccountPromotionPO : mAccountPromotionCollection) {
                        //there are totals to be shown for this account and promotion combination.
                         showPromo = Boolean.TRUE;
                        String __ORACO__TotalNumberDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalNumberDiscGivn_c");
                        if (null == __ORACO__TotalNumberDiscGivn_cTrans ||  "".equals (__ORACO__TotalNumberDiscGivn_cTrans)) {
                            __ORACO__TotalNumberDiscGivn_cTrans = "0";
                        }
                        currentPromotions.get(i).putXXX("__ORACO__TotalNumberDiscGivn_cTrans", __ORACO__TotalNumberDiscGivn_cTrans);

                        String __ORACO__TotalAmountDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalAmountDiscGivn_c");
                        if (null == __ORACO__TotalAmountDiscGivn_cTrans || "".equals (__ORACO__TotalAmountDiscGivn_cTrans)) {
                            __ORACO__TotalAmountDiscGivn_cTrans = "0";
                        }
                            currentPromotions.get(i).putXXX("__ORACO__TotalAmountDiscGivn_cTrans", __ORACO__TotalAmountDiscGivn_cTrans);

                        String __ORACO__TotalQtyDiscGivn_cTrans = (String)mAccountPromotionPO.get("__ORACO__TotalQtyDiscGivn_c");
                        if (null == __ORACO__TotalQtyDiscGivn_cTrans || "".equals (__ORACO__TotalQtyDiscGivn_cTrans)) {
                            __ORACO__TotalQtyDiscGivn_cTrans = "0";
                        }
                        currentPromotions.get(i).putXXX("__ORACO__TotalQtyDiscGivn_cTrans", __ORACO__TotalQtyDiscGivn_cTrans);                     
                    }
                }
                //flag whether account promotion totals were found
                currentPromotions.get(i).putXXX("ShowPromo", showPromo); 
                
                //for promotion discount ranges build their display labels
                PersistenceObject curPromoDiscRangesPO = null;
                ArrayList<PersistenceObject> promoDiscRangesList = (ArrayList<PersistenceObject>)((PersistenceObject)currentPromotions.get(i)).get("__ORACO__DiscountRangeCollection_c");
                if (null != promoDiscRangesList) {
                    for (int k = 0; k < promoDiscRangesList.size(); k++) {
                        curPromoDiscRangesPO = promoDiscRangesList.get(k);

                        String minDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                        if (minDiscRange == null || "".equals(minDiscRange)) {
                            minDiscRange = "0";
                        }

                        //get the MAX QTY for promotion discount range
                        String maxDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MaximumQuantity_c");
                    
                        //if MAX QUANTITY goes null display MIN QTY or more
                        if (null == maxDiscRange || "".equals(maxDiscRange)) {
                            // With no maximum, the label reads "MIN or more", for example "5 or
                            // more"; otherwise it reads "5 - 10".
                            maxDiscRange = MINIMUM_QUANTITY_RANGE_LABEL;
                        }
                        
                        // Create the discount label
                        String discountLabel = minDiscRange + " - " + maxDiscRange;
                       
                        //Without a maximum the label reads "MIN or more", so no hyphen is placed between the two
                        if (MINIMUM_QUANTITY_RANGE_LABEL.equals(maxDiscRange)) {
                            discountLabel = minDiscRange + maxDiscRange;                        
                        }
                        curPromoDiscRangesPO.putXXX("DiscountLabel_Trans" ,discountLabel);

                    }
                    ((PersistenceObject)currentPromotions.get(i)).put("__ORACO__DiscountRangeCollection_c", sortPersistenceObject(promoDiscRangesList));

                }                                
            }
            // Tells bound UI components to refresh after the in-place changes and pushes those
            // changes out.
            providerChangeSupport.fireProviderRefresh("__ORACO__Promotion_cDetail");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }    catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);        
    }

    
    /**
     * Builds a new list ordered by ascending minimum quantity using insertion; the input list is
     * left unchanged. A row is inserted before the first sorted row whose minimum is strictly
     * greater, so rows with equal minimums keep their input order. Example: minimums 10, 0, 5 come
     * out as 0, 5, 10. A blank minimum sorts as 0, and a non-numeric one throws
     * NumberFormatException.
     */
    private ArrayList<PersistenceObject> sortPersistenceObject(ArrayList<PersistenceObject> promoDiscRangesList) {
        ArrayList<PersistenceObject> sortedPO=new ArrayList<PersistenceObject>();
        PersistenceObject curPromoDiscRangesPO = null;
        String prevMinDiscRange = null;
        if (null != promoDiscRangesList) {
            for (int k = 0; k < promoDiscRangesList.size(); k++) {
                curPromoDiscRangesPO = promoDiscRangesList.get(k);
                String minDiscRange = (String)curPromoDiscRangesPO.get("__ORACO__MinimumQuantity_c");
                if (null == minDiscRange || "".equals(minDiscRange)) {
                    minDiscRange = "0";
                }
                Integer minDiscVal = new Integer(minDiscRange);
                   
                // The first row starts the sorted list because there is nothing yet to compare it
                // against.
                if (k==0) //if first element of list we add it to new list index 0
                    sortedPO.add(0, curPromoDiscRangesPO); 
                if (k>0) {  //for rest of the elements of list we sort
                    boolean rowInserted = false;
                    for (int l = 0; l < sortedPO.size(); l++) {
                        String sortedMinRange = (String)sortedPO.get(l).get("__ORACO__MinimumQuantity_c");
                        if (null == sortedMinRange || "".equals(sortedMinRange)) {
                            sortedMinRange = "0";
                        }
                        Integer sortedMinVal = new Integer(sortedMinRange);
                        // Strict less-than keeps the sort stable: an equal minimum falls through
                        // to a later slot instead of jumping ahead of earlier rows.
                        if (minDiscVal.intValue() < sortedMinVal.intValue()) {
                            //insert the row at l position
                                sortedPO.add(l, curPromoDiscRangesPO);
                            rowInserted = true;
                            break;
                        }
                    }
                    // No sorted row had a larger minimum, so this row belongs at the end.
                    if (!rowInserted) {
                        sortedPO.add(curPromoDiscRangesPO); //add at the end of the array as no smaller element is found.
                    }
                }   
            }
        }
        return sortedPO;
    }


    
    /**
     * This method checks for appointments that are in progress.
     * @return String
     */
    public String checkApptForInProgress() {
        // The result is the string "TRUE" or "FALSE", not a boolean.
        String retVal = "FALSE";
        //fetch the appointments                        
        ArrayList<String> queryNames = new ArrayList<>();
        queryNames.add("default");
        // Only the first 499 activities are checked, so an in-progress visit beyond that is not
        // detected.
        fetchObjects("ActivityMaster", queryNames, 0, 499, "default", 
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects currentAppointments = 
                            (CollectionOfPersistenceObjects)super.get(
                                "ActivityMaster");        
        PersistenceObject currentAppt = null;
        // If the fetch leaves ActivityMaster null, this throws, because nothing here catches it.
        for (int i = 0; i < currentAppointments.size(); i++) {
            //stop at the first appointment that is In Progress
            String visitStatus = (String)((PersistenceObject)currentAppointments.get(i)).get("__ORACO__VisitStatusFCL_c");
            if (null != visitStatus && "ORA_ACO_VISIT_STATUS_INPROGR".equals(visitStatus)) {
                retVal = "TRUE";
                break;
            }
        }
        return retVal;
    }


    public void settleRoute() {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");

        Object ownerName = userSettingsBean.get("PartyName");

        ArrayList<String> queryNames = new ArrayList<String>();              
        
        // In demo mode the query list stays empty, so the fetch runs without the "default" query.
        if(!isDemoMode()) {
            queryNames.add("default");
        }

        // GET ROUTE ID
        String routeId = (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        String resourceId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}", ownerId);


        // Rows 0 to 499 are requested, so at most 500 records come back.
        this.fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            (CollectionOfPersistenceObjects) super.get("__ORACO__RouteCheckInHist_cDetail");

        // The check-out sales rep, name and time are written on the first check-in history row
        // only, and only when the collection was returned.
        if (null != curRouteCheckInHistColl) {
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c", resourceId);
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_c", ownerName);
            ((PersistenceObject) curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c",
                                                                     DateTimeUtil.getCurrentDate());
            super.put("__ORACO__RouteCheckInHist_cDetail", curRouteCheckInHistColl);

            // Raise the before-save and after-save script events around the commit
            try {
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                boolean pleaseTerminateSave =
                    raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0,
                                         scriptOutcomeMsges);
                // A true result from the before-save scripts cancels the commit and the after-save
                // event. Messages the scripts collected are still shown below in both cases.
                if (!pleaseTerminateSave) {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");

                    this.raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c", "__ORACO__RouteCheckInHist_cDetail", 0,
                                             scriptOutcomeMsges);
                }
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The alert shows the cause's message when there is one, because the wrapping
                // exception's own message is usually less specific.
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] { e.getCause() != null ?
                                                                                         e.getCause().getMessage() :
                                                                                         e.getMessage(),
                                                                                         null,
                                                                                         resourceBundle.getString("Header.Error1"),
                                                                                         resourceBundle.getString("Action.OK3") });
                // Returning here leaves the route status, the report flag and the feature switch
                // unchanged, so the route stays unsettled after a failed save.
                return;
            }

            // The route is marked SETTLED only when the save block finishes without an exception.
            // The report flag and the summary source are cleared so the next route starts empty.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "SETTLED");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}", "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.sourceForRouteSettlementSummary}", null);

            AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity", AdfmfJavaUtilities.getFeatureId());
        }
    }


    public String fetchPaymentTabDetail() {
        final String LOG_METHOD = "fetchPaymentDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String paymentId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.PaymentId}");

        // Payment type, pay-for and coupon data are fetched before the payment itself.
        this.fetchPaymentType();

        this.fetchPayFor();

        this.fetchCoupon();   

        ArrayList<String> queryNames = new ArrayList<String>();              
        
        if(!isDemoMode()) {            
            queryNames.add("default");
        }

        this.fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499, "default", 
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default", 
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        FragmentBean mFragmentBean = new FragmentBean();

        // The fragment name looked up here is what the method returns to the caller.
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cTabMasterPageDef");

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

        //Retrieve Party Name from user settings
        Object PartyName  = userSettingsBean.get("PartyName");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);

        // The payment and line processing must come after both fetches, because it reads the
        // collections those fetches filled.
        this.processPayment();
        this.processPaymentLine();
        this.setDetailLayout("__ORACO__PaymentDSD_cDetail");
        
        // The child row counts are recomputed after processing so the tab counts match the fetched
        // lines.
        this.updateChildTypeTotalRowCount("__ORACO__PaymentDSD_cDetail", this.getChildTypes("__ORACO__PaymentDSD_cDetail"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pageFragmentName;
    }


    /**
     * Copies the amount due onto the first payment row and publishes that row's Id as itemKey for
     * the lines table.
     */
    private void processPayment() {
        // checked exceptions are rethrown unchecked
        try {
            final String LOG_METHOD = "processPayment()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            String mTransientData;
            CollectionOfPersistenceObjects paymentPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
            String amountDue = null;


            if (null != paymentPOS && paymentPOS.size() > 0) {
                //Getting the Amount_Due from payment in Transient Data
                //and putting that in the collection
                mTransientData = (String) ((PersistenceObject) paymentPOS.get(0)).getTransientData();
                if (null != mTransientData) {
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    // Trans_AmountDue comes from the first payment's transient JSON. When there is
                    // no transient data, null is stored.
                    amountDue = (String) mTransientJson.get("Trans_AmountDue");
                }
                ((PersistenceObject) paymentPOS.get(0)).putXXX("Trans_AmountDue", amountDue);

                // use pageFlowScope to pass id of __ORACO__PaymentDSD_c object to the table
                
                String itemKey = (String) ((PersistenceObject) paymentPOS.get(0)).get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}", itemKey);          
            }
            // The collection is put back even when it is null or empty.
            super.put("__ORACO__PaymentDSD_cDetail", paymentPOS);
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }


    /**
     * getString and getInt throw when a key is missing, and that failure reaches the caller as an
     * unchecked exception.
     */
    private void processPaymentLine() {
        // checked exceptions are rethrown unchecked
        try {
            String mTransientData;
            JSONObject mTransientJson;
            final String LOG_METHOD = "processPaymentLine()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            CollectionOfPersistenceObjects paymentLinePOS = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

            if (null != paymentLinePOS) {
                for (int i = 0; i < paymentLinePOS.size(); i++) {
                    String payType = (String) ((PersistenceObject) paymentLinePOS.get(i)).get("__ORACO__Type_c");
                    // Only credit-line payment lines get the credit fields. A line with empty
                    // transient data keeps its current values.
                    if (null != payType && payType.equalsIgnoreCase("ORA_ACO_PAYMENT_TYPE_CRLINE")) {
                        mTransientData = (String) ((PersistenceObject) paymentLinePOS.get(i)).getTransientData();
                        mTransientJson = new JSONObject();
                        if (null != mTransientData && mTransientData.length() > 0) {
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                            ((PersistenceObject) paymentLinePOS.get(i)).putXXX("Trans_CreditAvailable",
                                                                               mTransientJson.getString("Trans_CreditAvailable"));
                            ((PersistenceObject) paymentLinePOS.get(i)).putXXX("Trans_CreditNoteAvailable",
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
     * Loads the current route's product assortment lines for the non-sellable product picker. It
     * returns null, so no navigation happens.
     */
    public String fetchProdAssortmentLinePicker() {

        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("nonSellableSearch");

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // get currently downloaded route
        String downloadedRouteId =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
        // The route id is placed in pageFlowScope before the route fetch runs.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);


        //get the route assortment id
        this.fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRoute = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");

        // The assortment id from the first route row must be in pageFlowScope before the
        // assortment line fetch that follows.
        String prodAssortmentId = (String) ((PersistenceObject) curRoute.get(0)).get("__ORACO__Assortment_Id_c");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}", prodAssortmentId);

        //fetch Product Assortment Lines
        this.fetchObjects("__ORACO__ProdAssortmentLine_cMaster", queryNames1, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

        return null;
    }



    /**
     * Filters the assortment lines by a case-insensitive match of the search text in the SKU name,
     * using flags rather than removing rows.
     */
    public void searchProdAssortmentLineProduct() {
        final String LOG_METHOD = "searchProdAssortmentLineProduct()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String currentSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");

        CollectionOfPersistenceObjects curProducts =
            (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");

        ArrayList<String> productIdList = new ArrayList<String>();
        int rowCnt = 0;

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);

        // Every row gets HideProduct set to "TRUE" or "FALSE". An empty or null search text shows
        // each SKU once.
        for (int i = 0; i < curProducts.size(); i++) {
            String productName = (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_c");
            String prodId = (String) ((PersistenceObject) curProducts.get(i)).get("__ORACO__SKU_Id_c");

            // De-duplicates by SKU id. Only visible rows add their id, so a later row with the
            // same SKU is hidden only if an earlier one is already shown.
            if (productIdList.contains(prodId)) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
            } else if (null == currentSearchText || currentSearchText.equals("")) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                productIdList.add(prodId);
                     rowCnt = rowCnt + 1;
            } else if (productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.TRUE) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "FALSE");
                productIdList.add(prodId);
                rowCnt = rowCnt + 1;
            } else if (null != currentSearchText && currentSearchText.length() != 0 &&
                       productName.toLowerCase().contains(currentSearchText.toLowerCase()) == Boolean.FALSE) {
                ((PersistenceObject) curProducts.get(i)).putXXX("HideProduct", "TRUE");
                }
            }
        // rowCnt counts the distinct visible products, and when it is zero the no-products message
        // is shown.
        if (rowCnt > 0) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", null);
        } else{
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.NoProductMessage}", resourceBundle.getString("OText.Noproductstodisplay"));
        }
        super.put("__ORACO__ProdAssortmentLine_cMaster", curProducts);
        //refresh dc
        providerChangeSupport.fireProviderRefresh("__ORACO__ProdAssortmentLine_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    public void addNonSellableProductToRouteInv() {

        final String LOG_METHOD = "addNonSellableProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The search text is cleared so the picker opens unfiltered next time.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}", null);

        String selectDone = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.multiSelectDone}");
        // A null value or "N" means nothing was picked. The whole block is skipped then, including
        // the exit log.
        if (null != selectDone && !selectDone.equals("N")) {

            List listOfSelectedProducts;
            // get all the selected rows
            try {
                listOfSelectedProducts = (List) AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");

                if (null != listOfSelectedProducts) {
                    Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                    while (listOfSelectedProductsIterator.hasNext()) {
                        // Each row has its own try, so a failing row is logged and the rest are
                        // still added.
                        try {
                            // get each row
                            HashMap<Object, Object> products = (HashMap) listOfSelectedProductsIterator.next();
                            HashMap<Object, Object> bindings = (HashMap) products.get("bindings");

                            OfflineCache offCache = new OfflineCache();

                            String routeId = offCache.getPreference("__ORACO__Route_Id_c");

                            String productId = (String) getValue(bindings, "__ORACO__SKU_Id_c");
                            String productName = (String) getValue(bindings, "__ORACO__ProductName_c");
                            String uom = (String) getValue(bindings, "__ORACO__UOMValue_c");
                            // New route inventory rows start at zero in the unsellable quantity
                            // field.
                            createRouteInventory(routeId, productId, productName, uom, new Integer(0),
                                                 "__ORACO__UnsellableQuantity_c");
                        } catch (Exception e) {
                            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                        }
                    }
                }
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            // Route inventory is reprocessed and refreshed once, after all selected rows have been
            // added.
            this.processRouteInventory(Boolean.FALSE);
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        }

    }

    
    /**
     * Any exception is swallowed, so on failure the list simply is not refreshed.
     */
    public void fetchNearbyObjects() {
        try {
            super.fetchObjects();

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            
            // A saved search is sent as an extra query name with the "$ss$" prefix. For example,
            // "Mine" is sent as "$ss$Mine".
            if (AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}") != null)
            {
            String savedSearchQuery = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
            savedSearchQuery = "$ss$" + savedSearchQuery;
            queryNames.add(savedSearchQuery);
            }

            this.fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            this.providerChangeSupport.fireProviderRefresh("properties");

            AdfmfJavaUtilities.flushDataChangeEvent();

        } catch (Exception e) {
        }
    }

    
    /**
     * Builds map marker image paths for each account from the number of accounts sharing its
     * address.
     */
    public void addMarkerImageForNearbyObjects() {
        final String LOG_METHOD = "fetchOrganizationSurveyList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String partyId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
            HashMap < String, Integer > hm = new HashMap<>();
            String imagePath = "/oracle/apps/crm/mobile/ui/resources/images/func_mappins";
            String sourceImagePath = null;
            String sourceSelectedImagePath = null;
            String appendCount = null;
            String uniqueLocation = null;
            String uniqueLocationKey = null;
            
            ArrayList < String > queryNames = new ArrayList < String > ();
            this.fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));

            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            
            // With no accounts the method returns before anything is stored under
            // NearbyCustomerMaster.
            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }
            PersistenceObject addressPO = null;
            String latitude = null;
            String longitude = null;
            for (PersistenceObject accountPO: mAllAccountRecords) {
                if (null != accountPO) {
                    ArrayList <PersistenceObject > addresses =
                        (ArrayList < PersistenceObject > ) accountPO.get("PrimaryAddress");
                    if (null != addresses && !addresses.isEmpty()) {

                        for (int i = 0; i < addresses.size(); i++) {
                            addressPO = addresses.get(i);
                            latitude = (String)addressPO.get("Latitude");
                            longitude = (String)addressPO.get("Longitude");
                            // Only addresses with both latitude and longitude are used. When an
                            // account has several such addresses, the last one in the list is the
                            // one that stays on the account.
                            if (latitude != null && !latitude.isEmpty() && longitude != null &&
                                !longitude.isEmpty()) {
                                accountPO.putXXX("PrimaryAddress__FormattedAddress", 
                                                 (String)addressPO.get("FormattedAddress"));
                                accountPO.putXXX("Latitude", latitude);
                                accountPO.putXXX("Longitude", longitude);
                                uniqueLocation = accountPO.get("PrimaryAddress__FormattedAddress").toString();
                                // Counts how many addresses with coordinates share a formatted
                                // address, so stacked pins can show a number.
                                hm.merge(uniqueLocation, 1, Integer::sum);
	        		    }
	        		}

	            }

             // An empty map means no address had both coordinates, so no marker image paths are
             // set.
             if(!hm.isEmpty()){
                 
                    //traverse mAllAccountRecords to match FormattedAddress
                    for(int i = 0; i < mAllAccountRecords.size(); i++){
                    PersistenceObject po = (PersistenceObject) mAllAccountRecords.get(i);
                    
                    if(po.get("PrimaryAddress__FormattedAddress") != null){
                        uniqueLocationKey = (String) po.get("PrimaryAddress__FormattedAddress");
                        int aggregatedCount;
                       if(hm.containsKey(uniqueLocationKey))
                        {
                          aggregatedCount = hm.get(uniqueLocationKey);
                        }
                        else
                        {
                          // An address with no entry in the map is treated as a single pin.
                          aggregatedCount = 1;
                        }
                        // Counts above 9 share one image. For example, 3 accounts at one address
                        // give "func_mappins3_32_ena.png", and 12 accounts give
                        // "func_mappins10_32_ena.png".
                        appendCount = aggregatedCount > 9 ? "10" : String.valueOf(aggregatedCount);

                        sourceImagePath = imagePath + appendCount +"_32_ena.png";
                        sourceSelectedImagePath = imagePath + appendCount +"_32_act.png";

                        po.putXXX("sourceImagePath", sourceImagePath);
                        po.putXXX("sourceSelectedImagePath", sourceSelectedImagePath);
       	        }
       	            }
                }
                                
            }
            }
          // The marked accounts are stored under NearbyCustomerMaster, not back under
          // OrganizationDetail.
          super.put("NearbyCustomerMaster", mAllAccountRecords);
                    
    }            
                catch (Exception e) 
        {
          e.getStackTrace();
        }
    }


    /**
     * These overrides add entry and exit logging around the inherited behaviour and change nothing
     * else.
     */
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
        String mCurrentBalance  = super.fetchCurrentBalanceFromAccountContainerClass(pAccountId, pContainerClassId);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mCurrentBalance;
    }


    @Override
    public void commitCurrentBalanceFromAccountContainerClass(String pAccountId, String pContainerClassId, String pCurrentBalance) {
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




  /***
   *  Populate Container Ids for the container picker
   */
  @Override
  public void ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()
  {
      final String LOG_METHOD = "ppltCntnrIdsFrCntnrPckrFrmCntnrTxn()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      super.ppltCntnrIdsFrCntnrPckrFrmCntnrTxn();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /**
   * Create Container Class Transaction
   */
  @Override
  public void crtCntnrTxnFrmCntnrPrdctPckr()
  {
      final String LOG_METHOD = "crtCntnrTxnFrmCntnrPrdctPckr()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      super.crtCntnrTxnFrmCntnrPrdctPckr();

      providerChangeSupport.fireProviderRefresh("__ORACO__ContainerClassTxn_cMaster");
      AdfmfJavaUtilities.flushDataChangeEvent();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
   }


  /**
   * Remove deleted Container Transaction from the Return Container tab
   */
  @Override
  public void deleteContainerClassTxnInReturnContainer(String pRowKey)
    {
        final String LOG_METHOD = "deleteContainerClassTxnInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.deleteContainerClassTxnInReturnContainer(pRowKey);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



  /**
   *  Restore return quantity in the Return Container tab
   */
  @Override
  public void restoreQuantityValueInReturnContainer(String pRowKey)
    {
        final String LOG_METHOD = "restoreQuantityValueInReturnContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.restoreQuantityValueInReturnContainer(pRowKey);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


  /**
   * Check return quantity against loaned quantity in the Return Container tab
   */
  @Override
  public String checkRtrnQntyWithLoanQntyInRtrnCntnr(String pContainerId, String pQuantity)
  {
      final String LOG_METHOD = "checkRtrnQntyWithLoanQntyInRtrnCntnr()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      return super.checkRtrnQntyWithLoanQntyInRtrnCntnr(pContainerId, pQuantity);
  }


  /**
    * Commit Container Class Transactions added to Return Container tab
   */
    @Override
    public void commitCntnrClssTrnsctnInRtrnCntnr()
    {
        final String LOG_METHOD = "commitCntnrClssTrnsctnInRtrnCntnr()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.commitCntnrClssTrnsctnInRtrnCntnr();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



  /**
   * Populate Container Class Transaction for the Return Containers tab from
   * returned products
   */
    @Override
    public void populateContainerTransactionForReturnProducts(
            String pAccountId,
            HashMap<String, String> pProductQuantityHashMap)
    {
        final String LOG_METHOD = "populateContainerTransactionForReturnProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.populateContainerTransactionForReturnProducts(pAccountId, pProductQuantityHashMap);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


  /**
   * Create Container Class Transaction for a product
   */
  @Override
  public Boolean createContainerClassTxn(HashMap<String, String> transactionParams)
    {
        return super.createContainerClassTxn(transactionParams);
    }


  /**
   * Fetch merchandising locations of the inventory account and publish their row count
   */
    public void fetchObjectsMerchLocation()
    {
        final String LOG_METHOD =  "fetchObjectsMerchLocation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "Entering ...");
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", accountId);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "parentId: " + accountId );
        ArrayList<String> queryNames = new ArrayList<String>();
        if (!isDemoMode())
        {
            queryNames.add("default");
        }

        String shapeTypeName = "__ORACO__MerchLocation_cMaster";
        fetchObjects(shapeTypeName, queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects existingDataCollection = (CollectionOfPersistenceObjects) super.get(shapeTypeName);
        if (existingDataCollection != null)
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope." + shapeTypeName+ "_totalRowCount}", 
              existingDataCollection.size());
          AdfmfJavaUtilities.setELValue("#{pageFlowScope." + shapeTypeName + "}", existingDataCollection.size()); 
        }
        
        providerChangeSupport.fireProviderRefresh(shapeTypeName);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "_totalRowCount:"
            + (existingDataCollection != null ? existingDataCollection.size() : 0));
        CommonLoggingUtils.logSevere(LOG_CLASS, "fetchObjectsMerchLocation", "Leaving ...");
    }


    public String fetchMerchAttachment()
    {
        final String LOG_METHOD =  "fetchMerchAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        
        fetchObjects("__ORACO__MerchLocation_cDetail", queryNames, -1, 1, "default",
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.AttachmentCallerSource}", "MERCH_LOCATION");
          populateEnablePhotoAccessInAttachment();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }


    public void commitMerchLocationDetail()
    {
        final String LOG_METHOD =  "fetchMerchAttachment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try
        {
            super.commitType("__ORACO__MerchLocation_cDetail", false);
        }
        catch (Exception ex)
        {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public Integer getProductSpareCount(String productId)
    {
      return super.getProductSpareCount(productId);
    }



    @Override
    public String fetchRouteInventoryObjects()
    {
      return super.fetchRouteInventoryObjects();
    }

    
    @Override
    public void processRouteInventory(Boolean setShowVanInv)
    {
      super.processRouteInventory(setShowVanInv);
    }

    @Override
    public void processRouteInvTrans()
    {
       super.processRouteInvTrans();
    }

    @Override
    public void filterRouteInventory()
    {
        super.filterRouteInventory();
    }

    @Override
    public void fetchRouteInvTransType()
    {
        super.fetchRouteInvTransType();
    }

    @Override
    public void createRouteInventory(String routeId, String productId, String productName, String uom, Integer qty, String field)
    {
        super.createRouteInventory(routeId, productId, productName, uom, qty, field);
    }

    @Override
    public void updateVanInventoryCount(String productId, String productName, Integer qty, String field, String transactionType, Boolean isUpdateReqQty)
    {
        super.updateVanInventoryCount(productId, productName, qty, field, transactionType, isUpdateReqQty);
    }

    @Override
    public void copySignatureToAttachment(PersistenceObject pOrderPO, String objectName, Boolean pSetSignatureNull)
    {
       super.copySignatureToAttachment(pOrderPO, objectName, pSetSignatureNull);
    }

    @Override
    public void deleteReturnOrderItem(String rowKey)
    {
        super.deleteReturnOrderItem(rowKey);
    }

    @Override
    public void processReturnOrders()
    {
       super.processReturnOrders();
    }

    
    @Override
    public String fetchOrderDetail()
    {
      final String LOG_METHOD = "fetchOrderDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      setDetailLayout("__ORACO__OrderDSD_cDetail");
      updateChildTypeTotalRowCount("__ORACO__OrderDSD_cDetail", getChildTypes("__ORACO__OrderDSD_cDetail"));
      
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return super.fetchOrderDetail();
    }

    
    @Override
    public String fetchOrderDetail(String pIsQueryById)
    {
        final String LOG_METHOD = "fetchOrderDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        setDetailLayout("__ORACO__OrderDSD_cDetail");
        updateChildTypeTotalRowCount("__ORACO__OrderDSD_cDetail", getChildTypes("__ORACO__OrderDSD_cDetail"));
        
          CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          return super.fetchOrderDetail(pIsQueryById);
    }

    
    @Override
    public void copySignatureToOrderAttachment(PersistenceObject pOrderPO)
    {
        super.copySignatureToOrderAttachment(pOrderPO);
    }

    
    @Override
    protected void createRouteInvTrans(String routeId, String productId, Integer qty, String transactionType, Integer sellableQty)
    {
      super.createRouteInvTrans(routeId, productId, qty, transactionType, sellableQty);
    }


    @Override
    public void populateRowCountForReturnContainers()
    {
      super.populateRowCountForReturnContainers();
    }


    @Override
    public void submitReturnProductContainer()
    {
        final String LOG_METHOD = "submitReturnProductContainer()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        super.submitReturnProductContainer();
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public void checkCreditLinesAmoutDue()
    {
        final String LOG_METHOD = "checkCreditLinesAmoutDue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String shapeTypeName = "__ORACO__CreditLineDSD_cMaster";
        ArrayList<String> queryNames1 = new ArrayList<String>();
        if (!isDemoMode())
        {
          queryNames1.add("default");
        }
        fetchObjects(shapeTypeName, queryNames1, 0, 499, "default", 
          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
          
        CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects) super.get(shapeTypeName);
        
        PersistenceObject creditLine = null;
        BigDecimal totalCLineAmountDue = new BigDecimal(0);
        for (int i = 0; i< creditLineCollection.size(); i++)
        {
          creditLine = (PersistenceObject)creditLineCollection.get(i);
          String amountDue = (String)creditLine.get("__ORACO__AmountDue_c");
          if (null ==  amountDue || "".equals(amountDue))
          {
            amountDue = "0";
          }
          BigDecimal amtDue = new BigDecimal(amountDue);
          totalCLineAmountDue = totalCLineAmountDue.add(amtDue);
        }
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalCLineAmountDue}", totalCLineAmountDue.intValue());
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    public String saveConditionDetail()
    {
      final String LOG_METHOD = "saveConditionDetail()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      
      String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
      String __ORACO__Type_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
      String __ORACO__StoreLevelCompliance_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StoreLevelCompliance_c.inputValue}");
      String __ORACO__CompliantStorePercentage_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}");
      boolean isStoreLevelCompliant = false;
      boolean showErrorMessage = false;
      BigDecimal compliantStorePercentage = null;
      
      if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__Type_c))
      {
        return "";
      }
      else 
      {
        try
        {
          String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
          if(!"Y".equals(createCode) && !validateConditionWithGuardRails())
          {
            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Condition entered is not with in Guard rails");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                        "showDialogsPopup",
                        new Object[] {});
            return "";
          }
            
          try{
            if(!isNullorEmptyString(__ORACO__StoreLevelCompliance_c))
            {
              isStoreLevelCompliant = Boolean.parseBoolean(__ORACO__StoreLevelCompliance_c);
            }
             if(isStoreLevelCompliant)
             {
               if(!isNullorEmptyString(__ORACO__CompliantStorePercentage_c))
               {
                 compliantStorePercentage = new BigDecimal(__ORACO__CompliantStorePercentage_c);
                 compliantStorePercentage = compliantStorePercentage.setScale(0, RoundingMode.HALF_UP);
                 if(compliantStorePercentage.compareTo(BigDecimal.ZERO) < 0 || compliantStorePercentage.compareTo(new BigDecimal(100)) > 0)
                 {
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1"));
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Enter a valid Compliant Store Percentage");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                   AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                   AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                               "showDialogsPopup",
                               new Object[] {});
                   showErrorMessage = true;
                 }
               }else
               {
                 showErrorMessage = true;
               }
             }else
             {
               AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", null);
             }
            
            CollectionOfPersistenceObjects conditionDetailCollection = (CollectionOfPersistenceObjects) super.get(
                    "__ORACO__Condition_cDetail");
            if (!CommonUtilBean.isEmpty(conditionDetailCollection))
            {
                PersistenceObject mConditionDetailPO =
                    (PersistenceObject)conditionDetailCollection.get(0);
                String __ORACO__TargetOperation_c = (String)mConditionDetailPO.get("__ORACO__TargetOperation_c");
                
                // TargetOperation & TargetValue is conditional
                // Cases when TargetOperation and TargetValue both are NULL
                // Cases when TargetOperation is NULL & Targetvalue is Entered
                if (isNullorEmptyString(__ORACO__TargetOperation_c) || 
                    "NULL".equals(__ORACO__TargetOperation_c))
                {
                    mConditionDetailPO.put("__ORACO__TargetOperation_c", null);
                    mConditionDetailPO.put("__ORACO__TargetValue_c", null);
                }
                //Cases : TargetOperation is Entered & TargetValue is NULL, flag an error and return
                else
                {
                    String __ORACO__TargetValue_c = (String)mConditionDetailPO.get("__ORACO__TargetValue_c");
                    if (isNullorEmptyString(__ORACO__TargetValue_c))
                    {
                        showErrorMessage = true;
                    }
                }
            }
          }catch(NumberFormatException e)
          {
            showErrorMessage = true;
          }
          
          if(showErrorMessage)
          {
            return "";
          }
          
          if(isStoreLevelCompliant)
          {
           compliantStorePercentage = compliantStorePercentage.multiply(new BigDecimal("0.01"));
           AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__CompliantStorePercentage_c.inputValue}", compliantStorePercentage.toString());
          }
          
          super.commitType("__ORACO__Condition_cDetail");
        CollectionOfPersistenceObjects mConditionDetailCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__Condition_cDetail");
        if (!CommonUtilBean.isEmpty(mConditionDetailCollection)) {
          PersistenceObject mConditionDetailPO = (PersistenceObject)mConditionDetailCollection.get(0);
          String mConditionId = (String)mConditionDetailPO.get("Id");

          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}", mConditionId);
         }
          providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
          providerChangeSupport.fireProviderRefresh("properties");
          AdfmfJavaUtilities.flushDataChangeEvent();
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        }
        catch (Exception e)
        {
          CommonLoggingUtils.logException(LOG_CLASS, "saveConditionDetail()", e);        
          return "";
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
      return "Save";
    }

    
    public String saveBenefitSettlementDetail()
    {
        final String LOG_METHOD =  "saveBenefitSettlementDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String __ORACO__ResolutionType_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ResolutionType_c.inputValue}");
        if(isNullorEmptyString(__ORACO__ResolutionType_c))
        {
            return "";
        }else
        {

        try
        {
            super.commitType("__ORACO__Resolution_cDetail");
            CollectionOfPersistenceObjects mSettlementDetailCollection = (CollectionOfPersistenceObjects) super.get(
                    "__ORACO__Resolution_cDetail");
            if (!CommonUtilBean.isEmpty(mSettlementDetailCollection))
            {
                PersistenceObject mSettlementDetailPO =
                    (PersistenceObject)mSettlementDetailCollection.get(0);
                String mSettlementId = (String)mSettlementDetailPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.Id}", mSettlementId);
            }
            providerChangeSupport.fireProviderRefresh("__ORACO__Condition_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        }
        catch(Exception e)
        {
           CommonLoggingUtils.logException(LOG_CLASS, "saveBenefitSettlementDetail()", e);        
          return "";
        }
      
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return "Save";
      }
    }

    
    /**
     * Requires the name, dates, settlement frequency and currency. It commits the contract detail,
     * and on create also adds a link record between the account and the contract. It returns
     * "Save" on success, or "" on missing input or any exception.
     */
    public String saveContractDetail() {
        final String LOG_METHOD = "saveContractDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logFinest(this.getClass(),"saveContractDetail","inside funtion saveContractDetail()");
        String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String __ORACO__StartDate_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        String __ORACO__EndDate_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        String __ORACO__SettlementFrequency_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
        String CurrencyCode = (String)AdfmfJavaUtilities.getELValue("#{bindings.CurrencyCode.inputValue}");
        String initiatvie = (String)AdfmfJavaUtilities.getELValue("#{bindings.CG__ORACO__Initiative_c.inputValue}");
        if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__StartDate_c) || isNullorEmptyString(__ORACO__EndDate_c) 
        || isNullorEmptyString(__ORACO__SettlementFrequency_c) || isNullorEmptyString(CurrencyCode)){
            return "";
        }
        try {
            String printTemplateId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");
            // A print template is stored only when one was picked. The Id and record name are
            // written to the first detail record before the commit.
            if(printTemplateId != null && !printTemplateId.isEmpty()){

	    CollectionOfPersistenceObjects contractDetailsCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
            if (!CommonUtilBean.isEmpty(contractDetailsCollection)) {
                 
                    PersistenceObject contractDetailsRecord = (PersistenceObject)contractDetailsCollection.get(0);
                                
                    contractDetailsRecord.put("__ORACO__PrintTemplate_Id_c", printTemplateId);
                    String recordName =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");
                    contractDetailsRecord.put("__ORACO__PrintTemplate_c", recordName);
                
            }
	    }
            super.commitType("__ORACO__CGContract_cDetail");
            String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            // The contract must be committed first so that its Id can be read from the detail
            // record and linked to the account from pageFlowScope.organizationId.
            if("Y".equals(createCode)){
                CollectionOfPersistenceObjects mActivityCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__CGContract_cDetail");
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
                if (!CommonUtilBean.isEmpty(mActivityCollection)) {
                     
                        PersistenceObject mActivityPO = (PersistenceObject)mActivityCollection.get(0);
                        String localId = (String)mActivityPO.get("Id");
                        //Create Account Contract.
                        TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                        JSONObject mJSONObject = Utility.readJsonFromString("{}");
                        mActivityCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                        mActivityPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"),mJSONObject,true);
                        // The link record is marked as new so that commitType inserts it.
                        mActivityPO.setNewObject(true);
                        mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c",localId);
                        mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c",accountId);
                        mActivityCollection.add(mActivityPO);
                        super.put("__ORACO__AccountContract_cMaster",mActivityCollection);
                        super.commitType("__ORACO__AccountContract_cMaster");
                    }
            }
            // The data controls are refreshed and the change events flushed so the page shows the
            // saved values before the banner flag is set.
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }

    
    
    /**
     * Validates the benefit form, rejects a name already used by another benefit, and warns when
     * an edit is outside the guard rails. It then commits the benefit and rebuilds its
     * distribution schedule from the compliance dates and frequency. It returns "Save" on success,
     * or "" when it stays on the page.
     */
    public String saveBenefitDetail() {
        final String LOG_METHOD = "saveBenefitDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String benefitId = (String)AdfmfJavaUtilities.getELValue("#{bindings.Id.inputValue}");
        String RecordName = (String)AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        String __ORACO__Type_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Type_c.inputValue}");
        String __ORACO__ConditionRelationship_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ConditionRelationship_c.inputValue}");
        String __ORACO__LoyaltyLevel_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__LoyaltyLevel_c.inputValue}");
        String __ORACO__Amount_c = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Amount_c.inputValue}");
        String __ORACO__ComplianceScheduleInterval_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceScheduleInterval_c.inputValue}");
        String __ORACO__DiscountType_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
        String __ORACO__FundingMethod_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__FundingMethod_c.inputValue}");
        String __ORACO__ComplianceFrequency_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceFrequency_c.inputValue}");
        String __ORACO__ComplianceStartDate_c=(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceStartDate_c.inputValue}");
        String __ORACO__ComplianceEndDate_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComplianceEndDate_c.inputValue}");
        
        // Fields are required by benefit type. Loyalty level is needed for LLA, amount for DC and
        // LP, and discount type and funding method for PD. A blank required field returns "" so
        // the page stays open.
        if(isNullorEmptyString(RecordName) || isNullorEmptyString(__ORACO__Type_c) || isNullorEmptyString(__ORACO__ConditionRelationship_c)
          || isNullorEmptyString(__ORACO__ComplianceScheduleInterval_c) || isNullorEmptyString(__ORACO__ComplianceFrequency_c) 
          || isNullorEmptyString(__ORACO__ComplianceStartDate_c) || isNullorEmptyString(__ORACO__ComplianceEndDate_c) 
          || (isNullorEmptyString(__ORACO__LoyaltyLevel_c) && "ORA_ACO_BENEFIT_TYPE_LLA".equals(__ORACO__Type_c)) 
          || (isNullorEmptyString(__ORACO__Amount_c)
            && ("ORA_ACO_BENEFIT_TYPE_DC".equals(__ORACO__Type_c) ||  "ORA_ACO_BENEFIT_TYPE_LP".equals(__ORACO__Type_c)) )
          || (isNullorEmptyString(__ORACO__DiscountType_c) && "ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c))
          || (isNullorEmptyString(__ORACO__FundingMethod_c) && "ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c))){
            return "";
        }else if("ORA_ACO_BENEFIT_TYPE_PD".equals(__ORACO__Type_c)){
            String __ORACO__DiscountAmount_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}");
            String __ORACO__DiscountPrice_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}");
            String __ORACO__DiscountPercentage_c =(String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");
            if((isNullorEmptyString(__ORACO__DiscountAmount_c) && "ORA_ACO_DISCOUNT_AMOUNT".equals(__ORACO__DiscountType_c))
            || (isNullorEmptyString(__ORACO__DiscountPrice_c) &&  "ORA_ACO_DISCOUNT_PRICE".equals(__ORACO__DiscountType_c))
            || (isNullorEmptyString(__ORACO__DiscountPercentage_c) && "ORA_ACO_DISCOUNT_PERCENTAGE".equals(__ORACO__DiscountType_c))){
              return "";
            }
        }
        
        try {
            String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}",RecordName);
            // The query named queryWithRecordName reads its value from pageFlowScope.benefitName,
            // so that value must be set on the line above before this fetch runs. Only the first
            // 500 matches are fetched.
            fetchObjects("__ORACO__Benefit_cMaster", new ArrayList(Arrays.asList(new String[]{"queryWithRecordName"})), 0, 499, null, 
            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects benefitDuplicateRecord = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cMaster");
            if (!CommonUtilBean.isEmpty(benefitDuplicateRecord)){
                PersistenceObject mBenefitDetailPO = (PersistenceObject)benefitDuplicateRecord.get(0);
                    // A record with the same name but a different Id is treated as a duplicate.
                    // When editing, finding the record itself is allowed.
                    if(!mBenefitDetailPO.get("Id").equals(benefitId)){
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Error1")); 
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "You must enter a unique Benefit Name within a Contract.");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "error");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");  
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup",new Object[] {});
                        return "";
                    }
                
            }
            boolean chkforBenefitGuard = false;
          // The guard-rail check runs only when editing an existing benefit, never when creating
          // one.
          if (!"Y".equals(createCode)){
            chkforBenefitGuard = !validateBenefitWithGuardRails();
          }
          if (chkforBenefitGuard){
            AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1")); 
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", "Benefit value entered in not with in Guard rails");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "");  
            AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "");
            AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "");
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showDialogsPopup",new Object[] {});
            return "";
          }
            // Only the value field for the chosen discount type is kept, and the other two are
            // cleared. This is done before the percentage is read, so a cleared percentage is
            // skipped below.
            if(!isNullorEmptyString(__ORACO__DiscountType_c)){
                switch (__ORACO__DiscountType_c) {
                case "ORA_ACO_DISCOUNT_AMOUNT":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",null);
                    break;
                case "ORA_ACO_DISCOUNT_PRICE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",null);
                    break;
                case "ORA_ACO_DISCOUNT_PERCENTAGE":
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountAmount_c.inputValue}",null);
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPrice_c.inputValue}",null);
                    break;
                }
            }
            String strDiscountPercentage = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}");
            if (!isNullorEmptyString(strDiscountPercentage)){
                 BigDecimal discountPercentage = BigDecimal.ZERO;
                 if (strDiscountPercentage != null && !strDiscountPercentage.isEmpty())
                   {
                     discountPercentage = new BigDecimal(strDiscountPercentage);
                     // Scales a whole-number percent to a fraction with two decimals before
                     // saving, e.g. "15" becomes 0.15 and "12.5" becomes 0.13 with HALF_UP
                     // rounding.
                     discountPercentage = discountPercentage.multiply(new BigDecimal("0.01"));
                     discountPercentage = discountPercentage.setScale(2, RoundingMode.HALF_UP);
                     AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__DiscountPercentage_c.inputValue}",discountPercentage.toString());
                   }
            }
            // On create, these defaults go into the pending record before commitType writes it.
            if("Y".equals(createCode)){
                CollectionOfPersistenceObjects mbenefitDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
                if (!CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                   
                       PersistenceObject mBenefitDetailPO = (PersistenceObject)mbenefitDetailCollection.get(0);
                        mBenefitDetailPO.put("__ORACO__ComplianceScheduleInterval_c",__ORACO__ComplianceScheduleInterval_c);
                        mBenefitDetailPO.put("__ORACO__Negotiable_c",true);
                        mBenefitDetailPO.put("__ORACO__Source_c","MOBILE");
                   
                }
             }
            // The schedule code reads the Id, dates and amount back from the committed record, so
            // it must run after this commit.
            super.commitType("__ORACO__Benefit_cDetail");
            CollectionOfPersistenceObjects mbenefitDetailCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
            if (!CommonUtilBean.isEmpty(mbenefitDetailCollection)) {
                    
                        PersistenceObject mbenefitDetailPO = (PersistenceObject)mbenefitDetailCollection.get(0);
                    String complianceStartDate = (String)mbenefitDetailPO.get("__ORACO__ComplianceStartDate_c");
                    String complianceEndDate = (String)mbenefitDetailPO.get("__ORACO__ComplianceEndDate_c");
                    String complianceFrequency = (String)mbenefitDetailPO.get("__ORACO__ComplianceFrequency_c");
                    String complianceScheduleInterval =  (String)mbenefitDetailPO.get("__ORACO__ComplianceScheduleInterval_c");
                    // The schedule interval defaults to 1 when blank, and a zero or negative value
                    // is raised to 1 below. A step of zero would leave the date unchanged, and the
                    // while loops that follow would never end.
                    int interval = complianceScheduleInterval != null && !complianceScheduleInterval.isEmpty() ? Integer.valueOf(complianceScheduleInterval) : 1;
                    if(interval <= 0) interval =1;
                    Date start = new Date();
                    Date end = new Date();
                    Date cheduleStart = new Date(); // current date
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getDefault());
                    int index = 1;
                    Map<Integer, Date> distributionMap = new HashMap<Integer, Date>();
                    // The compliance dates are tried in the local date-time format first, then in
                    // the Zulu format read as GMT. If both parses fail, start and end stay at the
                    // current time, so any repeating frequency yields one entry dated now.
                    try {
                          start = DateTimeUtil.dateTimeFormat.parse(complianceStartDate);
                          end = DateTimeUtil.dateTimeFormat.parse(complianceEndDate);
                    } catch(Exception e) {
                      try {
                        // This sets the time zone on the shared zuluTimeFormat itself, so every
                        // later user of that formatter also parses in GMT.
                        DateTimeUtil.zuluTimeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                        start = DateTimeUtil.zuluTimeFormat.parse(complianceStartDate);
                        end = DateTimeUtil.zuluTimeFormat.parse(complianceEndDate);
                      } catch(Exception exc) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exc);
                      }   
                    }
                    
                    if("ORA_ACO_BENEFIT_COMP_FRQ_MO".equals(complianceFrequency))
                    {
                        // Entries are numbered from 1 and the end date is included. For example,
                        // 15 Jan to 15 Apr with interval 1 gives four monthly dates: 15 Jan, Feb,
                        // Mar and Apr.
                        cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Each step starts again from the previous entry's time, so month-end
                            // dates can drift. For example, 31 Jan plus one month is 28 or 29 Feb,
                            // and later steps keep that day.
                            cal.add(Calendar.MONTH, interval);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_Q".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Quarterly means interval*3 months, so interval 2 steps six months at
                            // a time.
                            cal.add(Calendar.MONTH, interval*3);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_Y".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Yearly steps by interval*12 months instead of years, so a 29 Feb
                            // start falls back to 28 Feb in the next year.
                            cal.add(Calendar.MONTH, interval*12);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_W".equals(complianceFrequency) )
                    {
                       cheduleStart =  start;
                        while (cheduleStart.compareTo(end) <= 0)
                        {
                            distributionMap.put(index, cheduleStart);
                            index = index+1;
                            cal.setTimeInMillis(cheduleStart.getTime());
                            // Weekly steps by interval*7 days.
                            cal.add(Calendar.DAY_OF_MONTH, interval*7);
                            cheduleStart = cal.getTime();
                        }
                    }
                    else if("ORA_ACO_BENEFIT_COMP_FRQ_OT".equals(complianceFrequency) )
                    {
                      // A one-time frequency gives a single entry on the end date. Any frequency
                      // code not listed leaves the map empty.
                      distributionMap.put(index, end); 
                    }
                    benefitId = (String)mbenefitDetailPO.get("Id");
                    String sBenefitAmount = (String)mbenefitDetailPO.get("__ORACO__Amount_c");
                    // A blank amount is passed to the schedule as zero.
                    BigDecimal benefitAmount =  sBenefitAmount != null && !sBenefitAmount.isEmpty() ? new BigDecimal(sBenefitAmount) : new BigDecimal("0");
                    // The old schedule rows for this benefit are removed before new ones are built
                    // from distributionMap, so saving again replaces the schedule instead of
                    // adding to it. If the frequency is unknown, the old schedule is deleted and
                    // nothing takes its place.
                    deleteDistributionSchedule(benefitId);
                    createDistributionSchedule(benefitId, distributionMap, benefitAmount, (String)mbenefitDetailPO.get("__ORACO__Type_c") );
                }
             
             // Publishes the committed benefit Id to pageFlowScope. After a create, this is the Id
             // of the newly saved record.
             CollectionOfPersistenceObjects mbenefitDetailCollection1 = (CollectionOfPersistenceObjects)super.get("__ORACO__Benefit_cDetail");
              if (!CommonUtilBean.isEmpty(mbenefitDetailCollection1)) {
                  
                      PersistenceObject mBenefitDetailPO = (PersistenceObject)mbenefitDetailCollection1.get(0);
                      String mBenefitId = (String)mBenefitDetailPO.get("Id");
                	  AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",mBenefitId);
                  
              }
             providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cMaster");
             providerChangeSupport.fireProviderRefresh("properties");
             AdfmfJavaUtilities.flushDataChangeEvent();
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}","Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }


    public String saveContractTemplate() {
        final String LOG_METHOD = "saveContractTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        final String RecordName = (String) AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");
        final String __ORACO__StartDate_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__StartDate_c.inputValue}");
        final String __ORACO__EndDate_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__EndDate_c.inputValue}");
        final String __ORACO__SettlementFrequency_c = (String)
            AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__SettlementFrequency_c.inputValue}");
        final String initiatvie = (String)AdfmfJavaUtilities.getELValue("#{bindings.CG__ORACO__Initiative_c.inputValue}");
        // All four required fields must be non-empty. The initiative value is read but not
        // checked.
        boolean isValid = 
            (!isNullorEmptyString(RecordName)) 
            && (!isNullorEmptyString(__ORACO__StartDate_c)) && 
                (!isNullorEmptyString(__ORACO__EndDate_c)) && 
            (!isNullorEmptyString(__ORACO__SettlementFrequency_c));

        // An empty outcome keeps the user on the page. "Save" is returned only after a full
        // success.
        if (!isValid) {
            return "";
        }

        try {
            final String printTemplateId =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.printTemplatePickedId}");
            // The picked print template is stored on the first contract detail record before that
            // record is committed.
            if (null != printTemplateId && !printTemplateId.isEmpty() ) {
                final CollectionOfPersistenceObjects contractDetailsCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");
                if(!CommonUtilBean.isEmpty(contractDetailsCollection)) {
                    final PersistenceObject contractDetailsRecord = (PersistenceObject) contractDetailsCollection.get(0);
                    contractDetailsRecord.put
                            ("__ORACO__PrintTemplate_Id_c", printTemplateId);
                    final String recordName =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContractPrintTemplateRecordName}");
                    contractDetailsRecord.put
                            ("__ORACO__PrintTemplate_c", recordName);
                }
            }

            // The detail is committed before the create branch so that the saved contract Id is in
            // place when the children below are linked to it.
            super.commitType("__ORACO__CGContract_cDetail");
            final String createCode = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            // Child records are copied from the template only when a contract is being created.
            // Edits just commit the detail.
            if ("Y".equals(createCode)) {
                final CollectionOfPersistenceObjects containerClassCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cDetail");
                String accountId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.organizationId}");
                
                if (!CommonUtilBean.isEmpty(containerClassCollection)) {
                    final PersistenceObject containerClassPO = (PersistenceObject) containerClassCollection.get(0);
                    // localId is the contract Id that every copied account link, benefit and term
                    // points to.
                    final String localId = (String) containerClassPO.get("Id");
                    final TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
                    // One empty JSON object is passed to every new PersistenceObject below.
                    final JSONObject mJSONObject = Utility.readJsonFromString("{}");
    
                    CollectionOfPersistenceObjects mActivityCollection =
                        new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"));
                    CollectionOfPersistenceObjects mainBenefitCollection = null;
                    PersistenceObject mActivityPO =
                        new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__AccountContract_cMaster"), mJSONObject,
                                              Boolean.valueOf(true));
                    mActivityPO.setNewObject(true);
    
                    // The new account link joins this contract to the organization from
                    // pageFlowScope.organizationId.
                    mActivityPO.putXXX("CGContract_Id___ORACO__Tgt___ORACO__CGContract_cTo__ORACO__AccountContract_c", localId);
                    mActivityPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__AccountContract_c", accountId);
                    mActivityCollection.add(mActivityPO);
    
                    super.put("__ORACO__AccountContract_cMaster", mActivityCollection);
                    super.commitType("__ORACO__AccountContract_cMaster");
                    final String templateId = 
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}", templateId);
                    ArrayList<String> templateQueryNames = new ArrayList<String>();
                    templateQueryNames.add("queryForTemplate");
                    
                    // This runs before the benefits are fetched, and it shares templateQueryNames,
                    // which at this point holds only "queryForTemplate".
                    createContractTaskFromTemplate(templateId,localId,templateQueryNames,mTypeLibrary,mJSONObject);
                    
                    //get all Benefits created from Template
                      fetchObjects("__ORACO__Benefit_cDetail", templateQueryNames, 0, 499, "default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                      final CollectionOfPersistenceObjects mBenefitDetailCollection =
                          (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cDetail");
                      // Each template benefit is copied into a new benefit that belongs to the
                      // contract. It is then re-read by record name to get its stored Id. Its
                      // conditions, guards, products and accrual schedules are then copied under
                      // that Id.
                      for (PersistenceObject benefitPO : mBenefitDetailCollection) {
                          final String currentBenefitId =(String) benefitPO.get("Id");          
                          // A new one-element collection is built for every record, so each
                          // commitType call commits only that single new record.
                          mainBenefitCollection =
                              new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));
                          PersistenceObject newBenefitPO =
                              new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
                                                   mJSONObject, Boolean.valueOf(true));
                          newBenefitPO.setNewObject(true);
                          newBenefitPO.put("__ORACO__Contract_Id_c", localId);
                          newBenefitPO.put("__ORACO__Source_c", "MOBILE");

                          for (Map.Entry<String, Object> entry : benefitPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               // This filter drops keys that tie the source benefit to the
                               // template or to its own identity. It also drops the accrued-value
                               // and evaluation fields so the copy starts fresh, and skips null or
                               // empty values. Values that are copied are stored as strings.
                               if (!("__ORACO__Contract_Id_c".equals(key)
                                      || "__ORACO__CGContractTemplate_Id_c".equals(key)
                                      || "Id".equals(key)
                                      || "__ORACO__AvailableValue_c".equals(key)
                                      || "__ORACO__CumulativeValue_c".equals(key)
                                      || "__ORACO__SettledValue_c".equals(key)
                                      || "__ORACO__EvaluationDate_c".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__objectId".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newBenefitPO.put(key, String.valueOf(value));
                               }
                          }

                          // The negotiable flag is stored as a Boolean. It is true only when the
                          // source value reads "true" in any case, and false when it is missing or
                          // has any other value.
                          if("true".equalsIgnoreCase((String) benefitPO.get("__ORACO__Negotiable_c")))
                               newBenefitPO.put("__ORACO__Negotiable_c", true);
                          else
                               newBenefitPO.put("__ORACO__Negotiable_c", false);

                          mainBenefitCollection.add(newBenefitPO);
                          super.put("__ORACO__Benefit_cDetail",mainBenefitCollection);
                          super.commitType("__ORACO__Benefit_cDetail");

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.contractId}", localId);
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitName}",
                                              (String) benefitPO.get("RecordName"));

                          ArrayList<String> contractsQueryNames = new ArrayList<String>();
                          contractsQueryNames.add("queryWithRecordName");
                          // The query takes its record name from pageFlowScope.benefitName. The
                          // first match is taken as the benefit just committed, so duplicate
                          // benefit names could resolve to a different record. An empty result
                          // throws, and the save returns "".
                          fetchObjects("__ORACO__Benefit_cMaster", contractsQueryNames, 0, 499, "default",
                                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mNewBenefitCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Benefit_cMaster");
                          final String benefitId =
                              (String) ((PersistenceObject) mNewBenefitCollection.get(0)).get("Id");

                              // fetch Conditions
                          //Fetch all the conditions 
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                          ArrayList<String> benefitQueryNames = new ArrayList<String>();
                          benefitQueryNames.add("queryByBenefitId");
                          fetchObjects("__ORACO__Condition_cDetail", benefitQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cDetail");
                          CollectionOfPersistenceObjects mainConditionCollection =  null;
                          for(PersistenceObject benefitConditionPO : mConditionDetailCollection){
                              final String currentConditionId = (String) benefitConditionPO.get("Id");
                              mainConditionCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"));
                              PersistenceObject newConditionPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Condition_cDetail"), mJSONObject, Boolean.valueOf(true));
                              newConditionPO.setNewObject(true);
                              newConditionPO.put("__ORACO__Benefit_Id_c",benefitId);

                          for (Map.Entry<String, Object> entry : benefitConditionPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               if (!("__ORACO__Benefit_Id_c".equals(key)
                                      || "__ORACO__Benefit_c".equals(key)
                                      || "Id".equals(key)
                                      || "__ORACO__Account_c".equals(key)
                                      || "__ORACO__ProductCatalog_c".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newConditionPO.put(key, value);
                               }
                          }

                          if("true".equalsIgnoreCase((String) benefitConditionPO.get("__ORACO__Negotiable_c")))
                               newConditionPO.put("__ORACO__Negotiable_c", true);
                          else
                               newConditionPO.put("__ORACO__Negotiable_c", false);

                          mainConditionCollection.add(newConditionPO);
                          super.put("__ORACO__Condition_cDetail",mainConditionCollection);
                          super.commitType("__ORACO__Condition_cDetail");

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  benefitId);
                          ArrayList<String> benefitsQueryNames = new ArrayList<String>();
                          benefitsQueryNames.add("queryByBenefitId");
                          fetchObjects("__ORACO__Condition_cDetail", benefitsQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mNewConditionCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__Condition_cDetail");
                          String conditionId = null;
                          for(PersistenceObject po : mNewConditionCollection) {
                              // The new condition is matched back by record name to get its stored
                              // Id. If no record matches, conditionId stays null and the guards
                              // and products below are linked to null. If the copied condition has
                              // no RecordName, this throws.
                              if(po != null && ((String)newConditionPO.get("RecordName")).equals((String) po.get("RecordName"))){
                                  conditionId = (String) po.get("Id");
                                  break;
                              }

                          }

                          //Conditionguard
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",  currentConditionId);
                          ArrayList<String> conditionGuardQueryNames = new ArrayList<String>();
                          conditionGuardQueryNames.add("queryByConditionId");
                          fetchObjects("__ORACO__ConditionGuard_cDetail", conditionGuardQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionGuardDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionGuard_cDetail");
                          CollectionOfPersistenceObjects mainConditionGuardCollection =  null;
                          for(PersistenceObject conditionGuardPO : mConditionGuardDetailCollection) {
                              mainConditionGuardCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"));
                              PersistenceObject newConditionGuardPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionGuard_cDetail"), mJSONObject, Boolean.valueOf(true));
                              newConditionGuardPO.setNewObject(true);
                              newConditionGuardPO.put("__ORACO__Condition_Id_c",conditionId);

                              for (Map.Entry<String, Object> entry : conditionGuardPO.entrySet()) {
                                   String key = entry.getKey();
                                   Object value = entry.getValue();
                                   // The link keys, identity keys and empty values are not copied,
                                   // so the new guard keeps the condition Id set above.
                                   if (!("__ORACO__Condition_Id_c".equals(key)
                                          || "__ORACO__Condition_c".equals(key)
                                          || "Id".equals(key)
                                          || "__local".equals(key)
                                          || "RecordNumber".equals(key)
                                          || "__lastCachedDateTime".equals(key)) &&
                                       (value != null && !"".equals(value))) {
                                       newConditionGuardPO.put(key, value);
                                   }
                              }

                              mainConditionGuardCollection.add(newConditionGuardPO);
                              super.put("__ORACO__ConditionGuard_cDetail", mainConditionGuardCollection);
                              super.commitType("__ORACO__ConditionGuard_cDetail");
                          }

                          //Fetch condition product

                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.conditionId}",  currentConditionId);
                          ArrayList<String> conditionProductQueryNames = new ArrayList<String>();
                          // The "default" query is used here. It is assumed to filter by the
                          // conditionId set above, which the shown code does not confirm.
                          conditionProductQueryNames.add("default");
                          fetchObjects("__ORACO__ConditionProduct_cMaster", conditionProductQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                          final CollectionOfPersistenceObjects mConditionProductDetailCollection =
                              (CollectionOfPersistenceObjects) super.get("__ORACO__ConditionProduct_cMaster");
                          CollectionOfPersistenceObjects mainConditionProductCollection =  null;
                          for(PersistenceObject conditionProductPO : mConditionProductDetailCollection) {
                              mainConditionProductCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"));
                              PersistenceObject newConditionProductPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ConditionProduct_cMaster"), mJSONObject, Boolean.valueOf(true));
                              newConditionProductPO.setNewObject(true);
                              newConditionProductPO.put("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c",conditionId);
                              // The record name is the new condition Id followed directly by the
                              // product Id. For example, "C1" and "P9" give "C1P9".
                              newConditionProductPO.put("RecordName",conditionId +""+((String) conditionProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ConditionProduct_c")));

                              for (Map.Entry<String, Object> entry : conditionProductPO.entrySet()) {
                                   String key = entry.getKey();
                                   Object value = entry.getValue();
                                   if (!("Condition_Id___ORACO__Src___ORACO__Condition_cTo__ORACO__ConditionProduct_c".equals(key)
                                          || "RecordName".equals(key)
                                          || "Id".equals(key)
                                          || "__local".equals(key)
                                          || "RecordNumber".equals(key)
                                          || "__lastCachedDateTime".equals(key)) &&
                                       (value != null && !"".equals(value))) {
                                       newConditionProductPO.put(key, value);
                                   }
                              }

                              mainConditionProductCollection.add(newConditionProductPO);
                              super.put("__ORACO__ConditionProduct_cMaster", mainConditionProductCollection);
                              super.commitType("__ORACO__ConditionProduct_cMaster");
                          }

                        }

                        // Fetch Benefit guard
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> benefitGuardQueryNames = new ArrayList<String>();
                        benefitGuardQueryNames.add("queryByBenefitId");
                        fetchObjects("__ORACO__BenefitGuard_cDetail", benefitGuardQueryNames, 0, 499, "default",
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mBenefitGuardDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__BenefitGuard_cDetail");
                        CollectionOfPersistenceObjects mainBenefitGuardCollection =  null;
                        for(PersistenceObject benefitGuardPO : mBenefitGuardDetailCollection) {
                            mainBenefitGuardCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"));
                            PersistenceObject newBenefitGuardPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__BenefitGuard_cDetail"), mJSONObject, Boolean.valueOf(true));
                            newBenefitGuardPO.setNewObject(true);
                            newBenefitGuardPO.put("__ORACO__Benefit_Id_c",benefitId);

                            for (Map.Entry<String, Object> entry : benefitGuardPO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 if (!("__ORACO__Benefit_Id_c".equals(key)
                                        || "__ORACO__Benefit_c".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key)) &&
                                     (value != null && !"".equals(value))) {
                                     newBenefitGuardPO.put(key, value);
                                 }
                            }

                            mainBenefitGuardCollection.add(newBenefitGuardPO);
                            super.put("__ORACO__BenefitGuard_cDetail", mainBenefitGuardCollection);
                            super.commitType("__ORACO__BenefitGuard_cDetail");
                        }

                        // Fetch Benefit product

                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> benefitProductQueryNames = new ArrayList<String>();
                        benefitProductQueryNames.add("default");
                        fetchObjects("__ORACO__ProductBenefit_cMaster", benefitProductQueryNames, 0, 499, "default",
                                                                TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mBenefitProductDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__ProductBenefit_cMaster");
                        CollectionOfPersistenceObjects mainBenefitProductCollection =  null;
                        for(PersistenceObject benefitProductPO : mBenefitProductDetailCollection) {
                            mainBenefitProductCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"));
                            PersistenceObject newBenefitProductPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductBenefit_cMaster"), mJSONObject, Boolean.valueOf(true));
                            newBenefitProductPO.setNewObject(true);
                            newBenefitProductPO.put("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c",benefitId);
                            // The record name is the new benefit Id followed by the product Id,
                            // with no separator between them.
                            newBenefitProductPO.put("RecordName",benefitId +""+((String) benefitProductPO.get("Product_Id___ORACO__Tgt_ProductTo__ORACO__ProductBenefit_c")));

                            for (Map.Entry<String, Object> entry : benefitProductPO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 // Unlike the other copies, this one does not skip null or empty
                                 // values, so every remaining source key is copied.
                                 if (!("Benefit_Id___ORACO__Src___ORACO__Benefit_cTo__ORACO__ProductBenefit_c".equals(key)
                                        || "RecordName".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key))) {
                                     newBenefitProductPO.put(key, value);
                                 }
                            }

                            mainBenefitProductCollection.add(newBenefitProductPO);
                            super.put("__ORACO__ProductBenefit_cMaster", mainBenefitProductCollection);
                            super.commitType("__ORACO__ProductBenefit_cMaster");
                        }


                        //Fetch Benefit Distribution
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.benefitId}",  currentBenefitId);
                        ArrayList<String> distributionScheduleQueryNames = new ArrayList<String>();
                        distributionScheduleQueryNames.add("queryByBenefitId");
                        fetchObjects("__ORACO__ManualAccrualSched_cDetail", distributionScheduleQueryNames, 0,
                                                      499, "default",
                                                      TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        final CollectionOfPersistenceObjects mDistributionScheduleDetailCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__ManualAccrualSched_cDetail");
                        CollectionOfPersistenceObjects mainDistributionScheduleCollection =  null;
                        for(PersistenceObject distributionSchedulePO : mDistributionScheduleDetailCollection) {
                            mainDistributionScheduleCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"));
                            PersistenceObject newDistributionSchedulePO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ManualAccrualSched_cDetail"), mJSONObject, Boolean.valueOf(true));
                            newDistributionSchedulePO.setNewObject(true);
                            newDistributionSchedulePO.put("__ORACO__Benefit_Id_c",benefitId);

                            for (Map.Entry<String, Object> entry : distributionSchedulePO.entrySet()) {
                                 String key = entry.getKey();
                                 Object value = entry.getValue();
                                 if (!("__ORACO__Benefit_Id_c".equals(key)
                                        || "__ORACO__Benefit_c".equals(key)
                                        || "Id".equals(key)
                                        || "__local".equals(key)
                                        || "RecordNumber".equals(key)
                                        || "__lastCachedDateTime".equals(key)) &&
                                     (value != null && !"".equals(value))) {
                                     newDistributionSchedulePO.put(key, value);
                                 }
                            }

                            mainDistributionScheduleCollection.add(newDistributionSchedulePO);
                            super.put("__ORACO__ManualAccrualSched_cDetail", mainDistributionScheduleCollection);
                            super.commitType("__ORACO__ManualAccrualSched_cDetail");
                        }
                      }
                      // The templateId parameter is set again before the term query. The parameter
                      // was set once earlier, so this is a repeat.
                      AdfmfJavaUtilities.setELValue("#{pageFlowScope.templateId}", templateId);
                      //get all terms related to template
                      ArrayList<String> termQueryNames = new ArrayList<String>();
                      termQueryNames.add("queryByTemplateId");
                      fetchObjects("__ORACO__Term_cDetail", termQueryNames, 0, 499, "default",
                                                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                      final CollectionOfPersistenceObjects mTermDetailCollection =
                          (CollectionOfPersistenceObjects) super.get("__ORACO__Term_cDetail");
                      CollectionOfPersistenceObjects mainTermCollection =  null;
                      for(PersistenceObject termPO : mTermDetailCollection) {
                          mainTermCollection = new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"));
                          PersistenceObject newTermPO = new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Term_cDetail"), mJSONObject, Boolean.valueOf(true));
                          newTermPO.setNewObject(true);
                          newTermPO.put("__ORACO__Contract_Id_c",localId);

                          for (Map.Entry<String, Object> entry : termPO.entrySet()) {
                               String key = entry.getKey();
                               Object value = entry.getValue();
                               // Contract and template link keys are not copied. The term is
                               // linked to the new contract through localId instead.
                               if (!("__ORACO__Contract_Id_c".equals(key)
                                      || "__ORACO__Contract_c".equals(key)
                                      || "__ORACO__ContractTemplate_Id_c".equals(key)
                                      || "__ORACO__ContractTemplate_c".equals(key)
                                      || "Id".equals(key)
                                      || "__local".equals(key)
                                      || "RecordNumber".equals(key)
                                      || "__lastCachedDateTime".equals(key)) &&
                                   (value != null && !"".equals(value))) {
                                   newTermPO.put(key, value);
                               }
                          }

                          // replace {FieldName} placeholders with the contract's field values
                          String rowContent =  (String) termPO.get("__ORACO__RawContent_c");
                          Pattern pattern = Pattern.compile("(\\{[\\w\\s]+\\})");
                          // The pattern matches a brace-enclosed run of word characters and
                          // spaces, such as "{RecordName}" or "{Start Date}". The text between the
                          // braces is used as a field name on the first contract detail record.
                          Matcher matcher = pattern.matcher(rowContent);
                          StringBuilder processed = new StringBuilder(rowContent);
                          // This stays "" when the raw content has no placeholders. In that case
                          // the expanded description is stored as an empty string rather than as
                          // the raw content.
                          String processedString = "";
                          while (matcher.find()) {
                              processedString = processed.toString();
                              // Each match in the raw content is replaced with the contract field
                              // value. If the field is missing, the cast returns null and
                              // String.replace throws, which sends control to the catch block and
                              // returns "". Replacing a placeholder rewrites every copy of it, so
                              // a later match of the same placeholder finds nothing left to
                              // change.
                              processedString = processedString.replace(matcher.group(),
                              (String)((PersistenceObject) containerClassCollection.get(0)).get(matcher.group().substring(1, matcher.group().length() -1)));
                              processed = new StringBuilder(processedString);
                          }  
                          newTermPO.put("__ORACO__ExpandedDescription_c",processedString);
                          mainTermCollection.add(newTermPO);
                          super.put("__ORACO__Term_cDetail", mainTermCollection);
                          super.commitType("__ORACO__Term_cDetail");
                      }
                }
            }
            // These refreshes run after both create and edit saves, so the bound views re-read the
            // committed data.
            providerChangeSupport.fireProviderRefresh("__ORACO__CGContract_cMaster");
            providerChangeSupport.fireProviderRefresh("__ORACO__Benefit_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Save";
    }


    /**
     * Commits the term detail and returns the navigation outcome "Save"; returns "" to stay on the
     * page when RecordName is empty or the commit fails.
     */
    public String saveContractTerm() {
        String LOG_METHOD = "saveContractTermDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String RecordName =
            (String) AdfmfJavaUtilities.getELValue("#{bindings.RecordName.inputValue}");

        // A term without a record name is not committed at all.
        if (isNullorEmptyString(RecordName)) {
            return "";
        }
        try {
            // The commit must come before the read below so the Id taken from the first row is the
            // one assigned by the commit.
            super.commitType("__ORACO__Term_cDetail");

            CollectionOfPersistenceObjects mtermDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Term_cDetail");
            //set the pageFlowScope.itemKey with the terms
            if (!CommonUtilBean.isEmpty(mtermDetailCollection)) {
                PersistenceObject mTermDetailPO =
                    (PersistenceObject) mtermDetailCollection.get(0);
                String itemKey = (String) mTermDetailPO.get("Id");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.itemKey}",
                                              itemKey);
            }
            // Both providers are refreshed and the change event flushed before the banner flag is
            // set, so the master list shows the saved term.
            providerChangeSupport.fireProviderRefresh("__ORACO__Term_cMaster");
            providerChangeSupport.fireProviderRefresh("properties");
            AdfmfJavaUtilities.flushDataChangeEvent();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                          "Y");

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "saveContractTermDetail()",
                                            e);
            // On failure the exit log is skipped and the page stays where it is.
            return "";
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "saveContractTermDetail()");
        return "Save";

    }



    @Override
    public void fetchBenefitCreate() {
        String LOG_METHOD = "fetchBenefitCreate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            String mAccountId = null;
            String mAccountName = null;
            String mContactId = null;
            String mContactName = null;
            String mStartDateStr = null;
            String mEndDateStr = null;
            String mSubjectStr = null;
            String mLocationStr = null;

            TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
            // The new benefit starts from an empty JSON object; every field it carries is put
            // explicitly below.
            JSONObject mJSONObject = Utility.readJsonFromString("{}");

            CollectionOfPersistenceObjects mActivityCollection =
                new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"));
            PersistenceObject mActivityPO =
                new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__Benefit_cDetail"),
                                      mJSONObject, true);
            // Marks the row as new so the later commit treats it as a create rather than an
            // update.
            mActivityPO.setNewObject(true);


            // don't remove this, its loading the PickList values.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__LoyaltyLevel_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_ACCOUNT_LOYALTY_LEVEL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__DiscountType_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_DISCOUNT_METHOD_2"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__FundingMethod_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_FUNDING_METHOD"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ComplianceFrequency_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COMP_FRQ"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__ConditionRelationship_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_COND_REL"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.__ORACO__Type_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_BENEFIT_TYPE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.CG__ORACO__PaymentPreference_cLov}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_CNTRCT_PAY_PREF"));

            // The benefit is tied to the contract chosen on the previous page; if
            // pageFlowScope.contractId is unset, a null contract id is stored.
            String contractId =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.contractId}");
            mActivityPO.put("__ORACO__Contract_Id_c", contractId);
            mActivityPO.put("__ORACO__Negotiable_c",
                            true);

            //Set the startDate and endDate to parent contract dates
            //Fetch the contract details
            ArrayList<String> contractsQueryNames =
                new ArrayList<String>();
            contractsQueryNames.add("default");
            // Fetches at most one contract row through the "default" query; its start and end
            // dates seed the compliance dates of the new benefit.
            fetchObjects("__ORACO__CGContract_cMaster", contractsQueryNames,
                         0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mcontractDetailCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__CGContract_cMaster");
            // With no contract row the compliance dates stay unset and only the interval of 1 is
            // defaulted.
            if (!CommonUtilBean.isEmpty(mcontractDetailCollection)) {
                PersistenceObject mContractDetailPO =
                    (PersistenceObject) mcontractDetailCollection.get(0);
                mStartDateStr =
                        (String) mContractDetailPO.get("__ORACO__StartDate_c");
                mEndDateStr =
                        (String) mContractDetailPO.get("__ORACO__EndDate_c");
            } // end if mcontractDetailCollection

            if (null != mStartDateStr) {
                Date mStartDate = null;
                try {
                    // Contract dates are tried first without and then with milliseconds; a failed
                    // first parse is logged before the second attempt, so one bad value can
                    // produce two log entries.
                    mStartDate =
                            CommonConstants.ISO_8601_SDF.parse(mStartDateStr);
                } catch (Exception e) { // Try alternative ISO 8601 formatter
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    try {
                        mStartDate =
                                CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mStartDateStr);
                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                        ex);
                    }
                }
                Calendar cal = Calendar.getInstance();
                // If both ISO 8601 parses fail, mStartDate is still null here and getTime()
                // throws; the outer catch logs it and the benefit row is never published, so the
                // Benefit_cDetail binding keeps its previous value.
                cal.setTimeInMillis(mStartDate.getTime());
                mStartDate = cal.getTime();
                mStartDateStr = DateTimeUtil.datetimeToString(mStartDate);
                mActivityPO.putXXX("__ORACO__ComplianceStartDate_c",
                                   mStartDateStr);
            }
            if (null != mEndDateStr) {
                Date mEndDate = null;
                try {
                    mEndDate = CommonConstants.ISO_8601_SDF.parse(mEndDateStr);
                } catch (Exception e) { // Try alternative ISO 8601 formatter
                    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    try {
                        mEndDate =
                                CommonConstants.ISO_8601_WITH_MILISEC_SDF.parse(mEndDateStr);
                    } catch (Exception ex) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD,
                                                        ex);
                    }
                }
                Calendar cal = Calendar.getInstance();
                // If both ISO 8601 parses fail, mEndDate is null and this throws into the outer
                // catch, so no new benefit row is put even though the start date was already set.
                cal.setTimeInMillis(mEndDate.getTime());
                mEndDate = cal.getTime();
                mEndDateStr = DateTimeUtil.datetimeToString(mEndDate);
                mActivityPO.putXXX("__ORACO__ComplianceEndDate_c", mEndDateStr);
            }
            mActivityPO.putXXX("__ORACO__ComplianceScheduleInterval_c",
                               1);

            mActivityCollection.add(0, mActivityPO);

            // Publishing the collection is the last step, so any failure above leaves the previous
            // benefit detail in place.
            super.put("__ORACO__Benefit_cDetail", mActivityCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    @Override
    public String createInvoiceForShipment(HashMap<String, Integer> prodIdsAndQuantity,
                                           String shipmentId) {
        return super.createInvoiceForShipment(prodIdsAndQuantity, shipmentId);
    }


    @Override
    public String createInvoiceForOrder(HashMap<String, Integer> prodIdsAndQuantity,
                                        String orderId) {
        return super.createInvoiceForOrder(prodIdsAndQuantity, orderId);
    }


    @Override
    public void createContainerClassTxnRecords(String itemId) {
        super.createContainerClassTxnRecords(itemId);
    }


    @Override
    public void changeShipmentStatus(CollectionOfPersistenceObjects shipmentCollection,
                                     PersistenceObject currentShipment) {
        super.changeShipmentStatus(shipmentCollection, currentShipment);
    }


    /**
     * Switches to the store visit tasks feature and disables the current one; failures are only
     * logged.
     */
    public void navigateToStoreVisitTask() {
        String LOG_METHOD = "navigateToStoreVisitTask()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String mGotoFeatureId =
                "__ORACO__StoreVisitTasksCollection_c";
            AppUtilBean.resetNewFeatureAndDisableOldFeature(mGotoFeatureId,
                                                            AdfmfJavaUtilities.getFeatureId());
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }


    @Override
    public void commitOrderEditForPromo() {
        super.commitOrderEditForPromo();
    }


    @Override
    public void commitOrderEditForPromoComboGroup() {
        super.commitOrderEditForPromoComboGroup();
    }



    /**
     * Builds the list entirely from CurrencyCode, which serves as both label and value; a null or
     * empty collection gives an empty list.
     */
    @Override
    public ArrayList<SelectItem> fetchShapeTypeDataFromLocalDB(CollectionOfPersistenceObjects lovDetailCollection) {
        ArrayList<SelectItem> mLookupCodes =
            new ArrayList<SelectItem>();

        if ((null != lovDetailCollection) && (!lovDetailCollection.isEmpty())) {
            for (int i = 0; i < lovDetailCollection.size(); i++) {
                String label =
                    (String) ((PersistenceObject) lovDetailCollection.get(i)).get("CurrencyCode");
                String value =
                    (String) ((PersistenceObject) lovDetailCollection.get(i)).get("CurrencyCode");
                SelectItem mSelectItem =
                    new SelectItem(value, label);
                mLookupCodes.add(mSelectItem);

            }

        }
        return mLookupCodes;
    }


    /**
     * Validates and commits the organization, then adds it to the current route; returns "Back" on
     * success and "" to stay on the page.
     */
    public String commitOrganizationDetail() {
        String LOG_METHOD = "commitOrganizationDetail()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        boolean beforeSaveFailure = false;
        try {

            Boolean mUpdateActivityMaster = Boolean.FALSE;
            CollectionOfPersistenceObjects mOrganizationDetailCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if (null != mOrganizationDetailCollection &&
                mOrganizationDetailCollection.size() > 0) {
                PersistenceObject mOrganizationDetailPO =
                    (PersistenceObject) mOrganizationDetailCollection.get(0);
                if (null != mOrganizationDetailPO) {
                    //Check if Organization Name object has been set
                    Object orgName =
                        mOrganizationDetailPO.get("OrganizationName");
                    // Returning here skips showAlert and leaves beforeSaveFailure false; the empty
                    // outcome alone keeps the user on the page.
                    if (null == orgName) {
                        return "";
                    }
                    //If organization type is not set, by default its value is set to Prospect
                    Object mType = mOrganizationDetailPO.get("Type");
                    // An organization saved without a type becomes a prospect.
                    if (null == mType) {
                        mOrganizationDetailPO.put_internal("Type",
                                                         "ZCA_PROSPECT");
                    }

                    if (!mOrganizationDetailPO.UIHintsValidate()) {
                        return "";
                    }
                    Object mPartyUniqueName =
                        mOrganizationDetailPO.get("PartyUniqueName");
                    String updatedPartyUniqueName = null;
                    if (null != mPartyUniqueName) {
                        String partyUniqueName = (String) mPartyUniqueName;
                        updatedPartyUniqueName = partyUniqueName;
                        // PartyUniqueName is rebuilt from the current name, keeping any trailing
                        // part from the last "(" on. Example: "Acme (Austin)" renamed to "Acme
                        // Ltd" becomes "Acme Ltd (Austin)"; without a "(" it becomes just the
                        // name.
                        int endIndex = partyUniqueName.lastIndexOf("(");
                        if (0 <= endIndex) {
                            String suffix =
                                partyUniqueName.substring(endIndex);
                            updatedPartyUniqueName =
                                    (String) mOrganizationDetailPO.get("OrganizationName") +
                                    " " + suffix;
                        } else {
                            updatedPartyUniqueName =
                                    (String) mOrganizationDetailPO.get("OrganizationName");
                        }
                        // mUpdateActivityMaster is set only when the unique name really changes.
                        if (!partyUniqueName.equals(updatedPartyUniqueName)) {
                            mOrganizationDetailPO.put_internal("PartyUniqueName",
                                                          updatedPartyUniqueName);
                            mUpdateActivityMaster =
                                    Boolean.TRUE; // Flag for updating activity master
                        }
                    } else {
                        mOrganizationDetailPO.put_internal("PartyUniqueName",
                                                      (String) mOrganizationDetailPO.get("OrganizationName"));
                    }

                    ArrayList<PersistenceObject> mPrimaryAddressCollection =
                        (ArrayList<PersistenceObject>) mOrganizationDetailPO.get("PrimaryAddress");
                    if (null != mPrimaryAddressCollection &&
                        mPrimaryAddressCollection.size() > 0) {
                        PersistenceObject mPrimaryAddressPO =
                            mPrimaryAddressCollection.get(0);
                        //Build the FormattedAddress from the address components
                        String formattedAddress = "";
                        boolean valueAdded = false;
                        if (null != mPrimaryAddressPO) {
                            if (mPrimaryAddressPO.containsKey("AddressLine1")) {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine1");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("AddressLine2")) {
                                Object value =
                                    mPrimaryAddressPO.get("AddressLine2");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("City")) {
                                Object value = mPrimaryAddressPO.get("City");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("State")) {
                                Object value = mPrimaryAddressPO.get("State");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("Country")) {
                                Object value =
                                    mPrimaryAddressPO.get("Country");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }
                            if (mPrimaryAddressPO.containsKey("PostalCode")) {
                                Object value =
                                    mPrimaryAddressPO.get("PostalCode");
                                if (value != null &&
                                    value instanceof String && value.toString().length() >
                                    0) {
                                    if (valueAdded) {
                                        formattedAddress =
                                                formattedAddress + " ,";
                                    }
                                    formattedAddress =
                                            formattedAddress + value;
                                    valueAdded = true;
                                }
                            }

                        }
                        // When every part is empty the existing FormattedAddress is left untouched
                        // rather than cleared.
                        if (valueAdded) {    // If atleast 1 address component is specified, then set the Formatted Address
                            mPrimaryAddressPO.put_internal("FormattedAddress",
                                                      formattedAddress);
                        }

                    }

                    // A before-save script returning true vetoes the whole save; neither the
                    // organization nor the route link is committed.
                    if (!raiseBeforeSaveEvent("Organization",
                                              "OrganizationDetail", 0,
                                              scriptOutcomeMsgs)) {
                        super.commitType("OrganizationDetail", false);

                        // The PartyId is read after the commit, so it is the value the commit
                        // assigned to the new organization.
                        PersistenceObject newAccountPO =
                            (PersistenceObject) mOrganizationDetailCollection.get(0);
                        String mPartyId =
                            (String) newAccountPO.get("PartyId");

                        OfflineCache offCache = new OfflineCache();
                        // The organization is linked to the route saved in the offline
                        // preferences; the same id is also exposed to the page flow.
                        String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);


                        ArrayList<String> queryNames =
                            new ArrayList<String>();
                        queryNames.add("default");
                        fetchObjects("__ORACO__Route_cMaster", queryNames,
                                     0, 1, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mRouteMasterCollection =
                            (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cMaster");
                        if (!CommonUtilBean.isEmpty(mRouteMasterCollection)) {
                            PersistenceObject mRouteMasterPO =
                                (PersistenceObject) mRouteMasterCollection.get(0);

                            // A new child row is added and then read back at index 0, so this
                            // relies on the new row being placed first in the child list.
                            mRouteMasterPO.addNewChildRow("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                            ArrayList<PersistenceObject> mRouteAccountCollection =
                                (ArrayList<PersistenceObject>) mRouteMasterPO.get("RouteAccount___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c_Tgt");
                            if (null != mRouteAccountCollection &&
                                mRouteAccountCollection.size() > 0) {
                                PersistenceObject mRouteAcountPO =
                                    mRouteAccountCollection.get(0);
                                mRouteAcountPO.putXXX("Organization_Id___ORACO__Src_OrganizationTo__ORACO__RouteAccount_c",
                                                   mPartyId);
                                mRouteAcountPO.putXXX("Route_Id___ORACO__Tgt___ORACO__Route_cTo__ORACO__RouteAccount_c",
                                                   routeId);
                            }
                        }

                        // The route is committed even when no route row was found, in which case
                        // no link to the new organization is made.
                        super.commitType("__ORACO__Route_cMaster", false);

                        // The after-save script runs only after both commits succeed.
                        raiseAfterSaveEvent("Organization", "OrganizationDetail", 0, scriptOutcomeMsgs);

                    } else {
                        beforeSaveFailure = true;
                    }
                }
            }
            // Script messages are shown on success and on before-save veto, but not when an
            // exception was thrown.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            beforeSaveFailure = true;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         if( beforeSaveFailure)
             return "";
         else
        return "Back";
    }


    public void fetchActivityDetail() {
    String LOG_METHOD = "fetchActivityDetail()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
        String activityId =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}",
                                      activityId);
        ArrayList<String> queryNameActivity =
            new ArrayList<String>();
        queryNameActivity.add("queryByActivityId");
        // Fetches up to 499 rows starting at offset 0.
        fetchObjects("ActivityDetail", queryNameActivity, 0,
                     499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
}


	@Override
	public void deleteStoreVisitTask() {
		String LOG_METHOD = "deleteStoreVisitTask()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		try {
			// taskActivityId takes priority, and activityId is the fallback when it is null. The
			// chosen id is copied into mCurrentActivityId, presumably as the input for the
			// queryByActivityId fetch below.
			String activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.taskActivityId}"));
			if (null == activityId) {
				activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}"));
			}
			//Getting the Id of the selected task
			String selectedStoreVisitTaskId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}"));
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
			ArrayList<String> queryNameAccount = new ArrayList();
			queryNameAccount.add("queryByActivityId");
			// The fetch loads at most 500 rows (indices 0..499). Only the first row is used,
			// because one activity is expected.
			fetchObjects("ActivityDetail", queryNameAccount, 0,
			             499, "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
			CollectionOfPersistenceObjects activityDetailCollection =
				(CollectionOfPersistenceObjects) super.get("ActivityDetail");
			if (null != activityDetailCollection &&
			    !activityDetailCollection.isEmpty()) {
				PersistenceObject activityDetailPO =
					(PersistenceObject) activityDetailCollection.get(0);
				ArrayList<PersistenceObject> storeVisitTaskCollection =
					(ArrayList<PersistenceObject>) activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
				// iterate through the list of tasks and match the id to identify the selected task
				if (null != storeVisitTaskCollection &&
				    !storeVisitTaskCollection.isEmpty()) {
					// The match uses the task's own Id, not __ORACO__Task_Id_c. A null Id is
					// skipped. If no Id matches, nothing is deleted, but the commit and refresh
					// below still run.
					for (int i = 0;
					     i < storeVisitTaskCollection.size(); i++) {
						PersistenceObject storeVisitTaskPO =
							(PersistenceObject) storeVisitTaskCollection.get(i);
						//Identifying the appropriate task based on Id match
						String currentTaskId =
							(String) storeVisitTaskPO.get("Id");
						if (null != currentTaskId &&
						    currentTaskId.equals(selectedStoreVisitTaskId)) {
							// Delete the selected task and refresh the ids of the remaining tasks
							activityDetailPO.deleteChild("__ORACO__StoreVisitTasksCollection_c", storeVisitTaskPO.getKey(),
							                          true);
							HashMap<String, String> existingActivityTaskIds =
								new HashMap<String, String>();
							// The child list is read again after the delete, so it no longer holds
							// the removed task.
							ArrayList<PersistenceObject> existingActivityStoreVisitTasks =
								(ArrayList<PersistenceObject>) activityDetailPO.get("__ORACO__StoreVisitTasksCollection_c");
							// The map is keyed and valued by __ORACO__Task_Id_c, so duplicate task
							// ids collapse into one entry. A null task id becomes a single null
							// key.
							existingActivityStoreVisitTasks.forEach(task -> {
								String activityTaskId =
									(String) task.get("__ORACO__Task_Id_c");
								existingActivityTaskIds.put(activityTaskId,
								                            activityTaskId);
							});
							// existingItemsList is replaced only when a match is deleted.
							// Otherwise it keeps its earlier contents.
							AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",
							                              existingActivityTaskIds);
							break;
						}
					}

					// The collection is put back and committed before the refresh, so listeners
					// read the persisted state.
					super.put("ActivityDetail", activityDetailCollection);
					super.commitType("ActivityDetail");
					providerChangeSupport.fireProviderRefresh("ActivityDetail");
					providerChangeSupport.fireProviderRefresh("properties");
					AdfmfJavaUtilities.flushDataChangeEvent();
				}

				// This value is always false here. It is still written to applicationScope below
				// after every pass over the list, so the flag is reset on each delete.
				boolean reqTaskNotComplete = false;
				if (null != activityDetailPO) {
					ArrayList<StoreVisit> storeVisitList =
						(ArrayList<StoreVisit>) AdfmfJavaUtilities.getELValue("#{applicationScope.StoreVisitList}");
					if (null != storeVisitList) {
						try {
							// An explicit Iterator is used so that remove() can drop the element
							// during traversal without a ConcurrentModificationException. Only the
							// first match is removed.
							Iterator storeVisitListItr = storeVisitList.iterator();
							while (storeVisitListItr.hasNext()) {
								StoreVisit taskPO = (StoreVisit) storeVisitListItr.next();
								// Remove the selected task from the store visit list
								String currentTaskId = taskPO.getTaskId();
								if (null != currentTaskId &&
								    currentTaskId.equals(selectedStoreVisitTaskId)) {
									storeVisitListItr.remove();
									break;
								}
							}

							// Size is republished separately so that bindings on
							// StoreVisitListSize see the new count. For example, 4 tasks become 3
							// after one removal.
							AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitList}",
							                              storeVisitList);
							AdfmfJavaUtilities.setELValue("#{applicationScope.StoreVisitListSize}",
							                              storeVisitList.size());
							AdfmfJavaUtilities.setELValue("#{applicationScope.reqTaskNotComplete}",
							                              reqTaskNotComplete);
							CommonLoggingUtils.logSevere(LOG_CLASS,
							                             LOG_METHOD,
							                             "applicationScope.reqTaskNotComplete: " +
							                             reqTaskNotComplete);
						} catch (Exception e) {
							// A failure here is logged at severe level with the activity object.
							// It does not stop the method exit log.
							CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Error getting list of StoreVisitTasks for header ***" + activityDetailPO);
						}
					}
				}
			}

		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}



	@Override
	public void fetchRouteInventoryTransferObjects() {
		// The fetch methods on lines 137–158 delegate unchanged to the base data control.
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


	/****************************************************************************************************
	 * Product Detailing Data control methods
	 ***************************************************************************************************/
	
	/**
	 * Fetch Product Detailing list and refresh the Product Detailing master collection.
	 */
	@Override
	public void fetchProductDetailingList() {
		// Runs the base fetch, then refreshes the master collection and properties so that bound
		// lists redraw.
		String LOG_METHOD = "fetchProductDetailingList()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		super.fetchProductDetailingList();
		CollectionOfPersistenceObjects activityDetailCollection =
			(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cMaster");
		if (null != activityDetailCollection &&
		    !activityDetailCollection.isEmpty()) {
			System.out.println(activityDetailCollection);
		}

		providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
		providerChangeSupport.fireProviderRefresh("properties");
		AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}

	
	/**
	 * Fetch Product Detailing Details for a given Detail Id and set the EL values 
	 */
	public String fetchProductDetailingDetail() {
		// Loads one product-detailing record by rowKey into pageFlowScope for the detail page. It
		// resolves the audience and adoption codes to their lookup labels. It always returns an
		// empty outcome, and it writes no exit log.
		String LOG_METHOD = "fetchActivityDetail()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
		String prodDetailId =
			(String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
		
		String edit=(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isEditable}");
		// prodDetailId is set before the fetch, presumably because findprodDetailingById reads it.
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodDetailId}",
		                              prodDetailId);
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}",
		                              "Detail");
		String pathOfLancherLayout = tabFragmentBean.getFragment("__ORACO__StoreVisitTasksCollection_cMasterPageDef");
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.launcherLayout}",
		pathOfLancherLayout);
		
		ArrayList<String> queryNames = new ArrayList();
		queryNames.add("findprodDetailingById");
		// The fetch is limited to one row, at indices 0..1.
		fetchObjects("__ORACO__ProductDetailing_cDetail", queryNames, 0,
		             1, "default",
		             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
		CollectionOfPersistenceObjects mProdDetailingDetail =
			(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
		if(!CommonUtilBean.isEmpty(mProdDetailingDetail)){
			
			PersistenceObject mProdDetailingPO = (PersistenceObject)mProdDetailingDetail.get(0);
			ArrayList<SelectItem> audienceValues =
									fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE");
			ArrayList<SelectItem> adoptionValues =
									fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL");
			String audience= (String) mProdDetailingPO.get("__ORACO__Audience_c");
			String adoption= (String) mProdDetailingPO.get("__ORACO__AdoptionLevel_c");
			// getValue() is called on each lookup item, so a lookup item with a null value would
			// throw here. If no item matches, audienceMeaning keeps its previous value. The same
			// applies to adoptionMeaning below.
			for (SelectItem oneRecord : audienceValues) {
					if (oneRecord.getValue()
									.equals(audience)) {
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.audienceMeaning}",
											oneRecord.getLabel());
							break;
					}
			}
			for (SelectItem oneRecord : adoptionValues) {
					if (oneRecord.getValue()
									.equals(adoption)) {
							AdfmfJavaUtilities.setELValue("#{pageFlowScope.adoptionMeaning}",
											oneRecord.getLabel());
							break;
					}
			}
			
			String ManufactureName=(String) mProdDetailingPO.get("__ORACO__Manufacturer_c");
			String ProductGroupName=(String) mProdDetailingPO.get("__ORACO__DetailPrdGrp_c");
			String manId=(String) mProdDetailingPO.get("__ORACO__Manufacturer_Id_c");
			
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}",
			ManufactureName);
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",
			ProductGroupName);
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}",
			manId);
			
			return "";
		}
		return "";
	}

	
	/**
	 * Fetch the list of Manufacturers and update the Manufacturer picker collection.
	 */
	public void fetchManufacturer() {
		String LOG_METHOD = "fetchManufacturer";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		ArrayList<String> manufTeamQuery = new ArrayList<String>();
		manufTeamQuery.add("queryOnTeamId");

		ArrayList<String> manufacturerQuery = new ArrayList<String>();
		manufacturerQuery.add("default");

		TypeLibrary typelib = TypeLibrary.getInstance();

		// A fresh collection is filled from the fetched rows. Putting it back replaces the picker
		// contents instead of adding to them.
		CollectionOfPersistenceObjects mainCollection =
			new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__Manufacturer_cSelectOneLov"));

		try {

			fetchObjects("__ORACO__Manufacturer_cSelectOneLov",
			             manufacturerQuery, 0, 499,
			             "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

			CollectionOfPersistenceObjects manufacturersCollection =
				(CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");

			if (CommonUtilBean.isEmpty(manufacturersCollection))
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

	
	/**
	 * Populate PD Create form values after selecting Manufacturer.
	 */
	public void populatePDCreateValuesforManuf() {

		String LOG_METHOD = "populatePDCreateValuesforManuf() ";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		// Concatenation turns a null value into the string "null". This isCreate value is not used
		// further in this method.
		String isCreate =
			AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}") + "";
		ArrayList<String> pickerIdQueryNames = new ArrayList();
		pickerIdQueryNames.add("queryById");
		String pickedId =
			(String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}"));

		try {

			fetchObjects("__ORACO__Manufacturer_cSelectOneLov",
			             pickerIdQueryNames, 0, 1,
			             "default",
			             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
			CollectionOfPersistenceObjects manufacturerCollection =
				(CollectionOfPersistenceObjects) super.get("__ORACO__Manufacturer_cSelectOneLov");
			
			CollectionOfPersistenceObjects main =
				(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
			if(CommonUtilBean.isEmpty(main)){
				return;
			}
			PersistenceObject pdPO = (PersistenceObject)main.get(0);
			
			//Clear the product group when a different manufacturer is picked
			String oldVal = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
			// The product group is cleared only when an earlier manufacturer existed, the pick
			// differs from it, and the pick is not the no_selection_made sentinel. A null pickedId
			// throws at the equals call, and the catch below logs it.
			if(!StringUtils.isEmpty(oldVal)){
				if(!oldVal.equals(pickedId)){
					if(!pickedId.equals("no_selection_made")){
						pdPO.put("__ORACO__DetailPrdGrp_Id_c",null);
						pdPO.put("__ORACO__DetailPrdGrp_c",null);
						AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",null);
					}
				}
			}
			
			// The name and id are copied only when the queryById lookup found the manufacturer.
			// Otherwise the record keeps its old manufacturer, but the product group may already
			// have been cleared.
			if(!CommonUtilBean.isEmpty(manufacturerCollection)){
				PersistenceObject manuf = (PersistenceObject)manufacturerCollection.get(0);
				
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}",manuf.get("__ORACO__ManufacturerName_c"));
				AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}",pickedId);
				
				pdPO.put("__ORACO__Manufacturer_c", manuf.get("__ORACO__ManufacturerName_c"));
				pdPO.put("__ORACO__Manufacturer_Id_c", pickedId);	
			}
			super.put("__ORACO__ProductDetailing_cDetail", main);

			providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
			providerChangeSupport.fireProviderRefresh("properties");
			AdfmfJavaUtilities.flushDataChangeEvent();

		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}

		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
	}

	
	/**
	 * fetch product group for the selected Manufacturer. Update the product detailing pickup window.
	 */
	public void fetchProductGroup(){
		String LOG_METHOD = "fetchProductGroup";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		ArrayList<String> pGroupQuery = new ArrayList<String>();
		pGroupQuery.add("getFromManId");

		String manufacturerId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}"));

		TypeLibrary typelib = TypeLibrary.getInstance();

		CollectionOfPersistenceObjects mainCollection =
			new CollectionOfPersistenceObjects(typelib.getTypeDefinition("__ORACO__DetailingPrdGrp_cSelectOneLov"));

		if (!isNullorEmptyString(manufacturerId)) {
			// ManufacturerId is set before the fetch, presumably as the parameter of getFromManId.
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerId}",
			                              manufacturerId);

			try {

				fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov",
				             pGroupQuery, 0, 499,
				             "default",
				             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

				CollectionOfPersistenceObjects manufacturersCollection =
					(CollectionOfPersistenceObjects) super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");

				// An empty result returns early without publishing anything, so the previous
				// groups stay visible. This differs from the no-manufacturer case.
				if (CommonUtilBean.isEmpty(manufacturersCollection))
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

	
	/**
	 * Commit Product Detailing Edit details.
	 * @return navigation outcome
	 */
	public String commitProductDetailEdit() {
		String LOG_METHOD = "commitProductDetailEdit()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		try {

			CollectionOfPersistenceObjects coll =
				(CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cDetail");
			// The detail collection must be present and non-empty. Otherwise the exception is
			// logged and only the refresh runs.
			PersistenceObject po = (PersistenceObject) coll.get(0);
			String manufID =
				(String) po.get("__ORACO__Manufacturer_Id_c");
			// When no manufacturer is selected in the page, the manufacturer and its dependent
			// product group are both cleared.
			if(AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedManId}")==null){
				po.put("__ORACO__Manufacturer_Id_c",
								null);
				po.put("__ORACO__Manufacturer_c",
								null);
				po.put("__ORACO__DetailPrdGrp_Id_c", null);
				po.put("__ORACO__DetailPrdGrp_c", null);
			}
			// A group name without a group id is dropped, so the name never outlives its id.
			if(isNullorEmptyString((String)po.get("__ORACO__DetailPrdGrp_Id_c"))){
				po.put("__ORACO__DetailPrdGrp_c", null);
			}
			
			super.commitType("__ORACO__ProductDetailing_cDetail");
		} catch (Exception e) {
			CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
		}
		providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
		providerChangeSupport.fireProviderRefresh("properties");
		AdfmfJavaUtilities.flushDataChangeEvent();
		CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
		return "Back";
	}

	
	/**
	 * Create blank product detailing record
	 * Update the product detailing details in Product Detailing Collection.
	 */
	public void createNewPDrecord(){
		String LOG_METHOD = "createNewPDrecord()";
		CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

		try {
			TypeLibrary mTypeLibrary = TypeLibrary.getInstance();
			JSONObject mJSONObject = Utility.readJsonFromString("{}");
			CollectionOfPersistenceObjects prodDetailCollection =
				new CollectionOfPersistenceObjects(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"));
			// The record is created from an empty JSON object and marked as new, presumably so
			// that the commit inserts it.
			PersistenceObject prodDetailPO =
				new PersistenceObject(mTypeLibrary.getTypeDefinition("__ORACO__ProductDetailing_cDetail"),
				                      mJSONObject, true);
			prodDetailPO.setNewObject(true);
			prodDetailPO.put("RecordName",
                    appUtilBean.generateRecordName());
			
			String activityId = (String) (AdfmfJavaUtilities.getELValue("#{pageFlowScope.activityId}"));
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.mCurrentActivityId}", activityId);
			prodDetailPO.put("__ORACO__Activity_Id_c",activityId);
			String pathOfLancherLayout = tabFragmentBean.getFragment("__ORACO__ProductDetailing_cTabEditPageDef");
			AdfmfJavaUtilities.setELValue("#{pageFlowScope.editLayout}",pathOfLancherLayout);
			
			//To get activity name from activityId
			CollectionOfPersistenceObjects activityColl =(CollectionOfPersistenceObjects) super.get("ActivityDetail");
			// The activity name is copied only when the cached ActivityDetail's first row has the
			// same ActivityId. Otherwise __ORACO__Activity_c stays unset.
			if(!CommonUtilBean.isEmpty(activityColl)){
				PersistenceObject activityPO =
					(PersistenceObject)activityColl.get(0);
				String poActId=(String)activityPO.get("ActivityId");
				if(!StringUtils.isEmpty(poActId)){
				if(poActId.equals(activityId)){
					String activityName =
						(String)activityPO.get("Subject");
					prodDetailPO.put("__ORACO__Activity_c",activityName );
					}
				}
			}
		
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


    /**
     * Loads the product group chosen in the picker, using the "queryById" query with a single row,
     * and copies its name and id onto the current product detailing record.
     */
    public void populatePDforPG() {
        final String LOG_METHOD = "populatePDforPG";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        String pickedId= 
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedId}");
        String isCreate = 
            String.valueOf(AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}"));
        
        ArrayList<String> pickerIdQueryNames = new ArrayList<String>();
        pickerIdQueryNames.add("queryById");

        ArrayList<String> pdQuery = new ArrayList<String>();
        pdQuery.add("findprodDetailingById");

        try {
            fetchObjects("__ORACO__DetailingPrdGrp_cSelectOneLov", pickerIdQueryNames, 0, 
                         1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(
                                    getDataFetchPolicy()));
            
            CollectionOfPersistenceObjects prodGrpCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__DetailingPrdGrp_cSelectOneLov");            
            CollectionOfPersistenceObjects main =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");
            
            // Without a loaded product detailing record there is nothing to update. In that case
            // the method returns early, skips the refresh, and does not log the method exit.
            if(CommonUtilBean.isEmpty(main))
                return;
            
            PersistenceObject pdPO = (PersistenceObject)main.get(0); 

            // The picked group is applied only when the lookup by pickedId found a row. Otherwise
            // the record keeps its current group and the page-flow values stay unchanged.
            if(!CommonUtilBean.isEmpty(prodGrpCollection)){
                PersistenceObject pGroup = (PersistenceObject)prodGrpCollection.get(0);                         
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}",pGroup.get("RecordName"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedPGId}",pickedId); 
                // The display name and the id are written as a pair, so the record and the
                // page-flow state point to the same group.
                pdPO.put("__ORACO__DetailPrdGrp_c", pGroup.get("RecordName"));
                pdPO.put("__ORACO__DetailPrdGrp_Id_c", pickedId);                                
            }          
            
            // The collection is stored again and both providers are refreshed, so bound views pick
            // up the group change made above.
            super.put("__ORACO__ProductDetailing_cDetail",main);
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cDetail");
            providerChangeSupport.fireProviderRefresh("properties");
            
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    
    /**
     * Loads the product detailing record for editing. It sets the edit fragment path first, so the
     * layout is chosen even if the fetch fails or finds nothing.
     */
    public void fetchProductDetailEdit() {
        final String LOG_METHOD = "fetchProductDetailEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            ArrayList<String> queryList = new ArrayList<String>();
            queryList.add("findprodDetailingById");
            
            String pathOfLancherLayout = 
                tabFragmentBean.getFragment("__ORACO__ProductDetailing_cTabEditPageDef");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.editLayout}", pathOfLancherLayout);
            
            fetchObjects("__ORACO__ProductDetailing_cDetail", queryList, 0,
                         1,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(
                                    getDataFetchPolicy()));            
            
            CollectionOfPersistenceObjects prodDetail =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProductDetailing_cDetail");            
            
            // An empty result returns before the page-flow values and lookup lists are set, and
            // the method exit is not logged.
            if(CommonUtilBean.isEmpty(prodDetail))
                return;
            
            PersistenceObject pdPO = (PersistenceObject)prodDetail.get(0);
            String manufacturerName =(String)pdPO.get("__ORACO__Manufacturer_c"); 
            String manufId = (String)pdPO.get("__ORACO__Manufacturer_Id_c");
            String prodGrpName = (String)pdPO.get("__ORACO__DetailPrdGrp_c"); 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ProductGroupName}", prodGrpName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ManufacturerName}", manufacturerName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedManId}", manufId);               
            
            super.put("__ORACO__ProductDetailing_cDetail", prodDetail);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AudinceLookupCodes}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_PRDETAIL_AUDIENCE"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AdoptionLookupCodes}",
                                          fetchLookupDataFromLocalDB("ORA_ACO_ADOPTION_LEVEL"));

        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    
    /**
     * Reads the attribute list for the picked row and writes the joined values to
     * pageFlowScope.pickedOtherAttributesValues. It is static because it only touches EL state.
     */
    public static void storeOtherAttributes() {
        String otherAttributes = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.otherAttributes}");
        Object pickedRow = AdfmfJavaUtilities.getELValue("#{pageFlowScope.pickedRow}");
        String value = "";
        
        // When no attributes are given, no row is picked, or the picker reports
        // "no_selection_made", that same marker is stored as the result. Readers of
        // pickedOtherAttributesValues therefore need to check for it.
        if (otherAttributes != null && pickedRow != null && !"no_selection_made".equals(pickedRow.toString())) {
            List<String> attributes = CustomMethodBean.splitByAndOperator(otherAttributes);
            for (String attribute : attributes) {
                String attributeValue;
                // An attribute is only taken as a full EL expression when it both starts with "#{"
                // and contains "}". Anything else is read as a property of the picked row, so
                // "Name" becomes #{pageFlowScope.pickedRow.Name}.
                if (!attribute.startsWith("#{") || !attribute.contains("}")) {
                    attribute = "#{pageFlowScope.pickedRow." + attribute + "}";
                }
                // A null EL result becomes an empty slot. This keeps the positions of later values
                // in the "|"-joined string aligned with the order of the attributes.
                attributeValue = AdfmfJavaUtilities.getELValue(attribute) != null ? (String)AdfmfJavaUtilities.getELValue(attribute) : "";
                value = value + attributeValue + "|";
            }
            // Every attribute appends a trailing "|", so the last one is cut off here. Example:
            // values "A" and "" build "A||", which becomes "A|". This branch always appends at
            // least once, so the string is never empty at this point.
            value = value.substring(0, value.length() - 1);
        } else {
            value = "no_selection_made";
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.pickedOtherAttributesValues}", value);
    }

    
    public void selectItemsForMerchMaterialPicker() {
        final String LOG_METHOD = "selectItemsForMerchMaterialPicker()";
        
        try {
            //get current row object in Picker
            AmxIteratorBinding ib = 
               (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            
            ConcreteJavaMapObject object =
               (ConcreteJavaMapObject)ib.getCurrentRow();
            
            PersistenceObject curMerchMaterialItemPO = 
                (PersistenceObject)object.getInstance();
            // New items start with a quantity of "1" before being added to the multi-select list.
            curMerchMaterialItemPO.putXXX("Quantity", "1");
            //refresh the multi-select list of values
            providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cSelectManyListOfValues");
            AdfmfJavaUtilities.flushDataChangeEvent();
           
            //add current item to the list of multiple values
            MethodExpression method = 
                AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addToList}", null, 
                                                                   new Class[] { Object.class });
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, new Object[] {curMerchMaterialItemPO});
        }
        catch(Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    /**
     * This override and the ones below only wrap the base behaviour with logging. Failures are
     * logged as severe messages and are not rethrown.
     */
    @Override
    public void ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt() {
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.ppltPrdctIdsFrCtlgPckrFrmMerchShppngCrt();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


    
    @Override
    public void fetchMerchMaterialLovs() {
        final String LOG_METHOD = "fetchMerchMaterialLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.fetchMerchMaterialLovs();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public void createMerchMaterialShoppingCart() {
        final String LOG_METHOD = "createMerchMaterialShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.createMerchMaterialShoppingCart();
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e.getMessage());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    
    @Override
    public void fetchShopCartTmplHeadrProductLov() {
        final String LOG_METHOD = "fetchShopCartTmplHeadrProductLov()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.fetchShopCartTmplHeadrProductLov();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    
    /**
     * Deletes the master row matching rowKey. It always returns "Back", even when no row matches
     * or the delete throws.
     */
    public String deleteProductDetailing(String rowKey) {
        final String LOG_METHOD = "deleteProductDetailing()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject pdPO = _getPOFromRowKey((CollectionOfPersistenceObjects) super.get("__ORACO__ProductDetailing_cMaster"), rowKey);
        try {
            if (null != pdPO && !pdPO.isEmpty()) {
                // The key stored on the object is used for the delete, not the rowKey that was
                // passed in.
                rowKey = pdPO.getKey();
                if (rowKey != null) {
                    super.deleteItem("__ORACO__ProductDetailing_cMaster", rowKey);
                }
            }
            // The refresh also runs when nothing was deleted.
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductDetailing_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "Back";
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
