package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.HashSet;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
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

/**
 * Data control behind the route inventory pages. It builds inventory audit and reload reports,
 * each a parent record with one line per route inventory item, checks whether a transfer quantity
 * is allowed, and searches the route inventory picker list.
 */
public class AppointmentDataControl extends CGBaseDataControl {

    private AppUtilBean appUtilBean = new AppUtilBean();
    private final Class LOG_CLASS = this.getClass();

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
  
}
