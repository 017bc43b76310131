package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RouteInventory_c.RouteInventoryBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

public class AppointmentDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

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
            Object objectValue = object.get("inputValue");
            return objectValue;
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
}
