package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class CGTabletDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
     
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
}
