package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Constants;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for route check-in and check-out, route assignment history, route allocation and
 * the route download list. Each method fetches a type, edits the cached collection, then writes it
 * back with put so the base class sees the change.
 */
public class AppointmentDataControl extends CGBaseDataControl

{
    /**
     * Used for generateRecordName on every new record this class creates.
     */
    private AppUtilBean          appUtilBean = new AppUtilBean();
    private final Class LOG_CLASS =
        AppointmentDataControl.this.getClass();

    /**
     * Shared by all instances. Supplies the error header, the OK button label and the localized
     * route status texts.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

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
                // The new record is appended to the end of the cached collection.
                curRouteCheckInHistColl.add(curRouteCheckInHistPO);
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

}
