package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.connection.LoginHandler;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.TabFragmentBean;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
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
        20; // default number of records to fetch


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
               // Unlike route assignment, the new check-in record is appended at the end, but the
               // save events below still receive index 0.
               routeCheckInHistCol.add(routeCheckInHistPO);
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
            // The stored check-in id is read from the first record in the collection, which is not
            // necessarily the one just appended.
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
   }
