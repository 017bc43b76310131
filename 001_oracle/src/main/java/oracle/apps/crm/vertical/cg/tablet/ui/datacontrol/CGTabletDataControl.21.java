package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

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

public class CGTabletDataControl extends CGBaseDataControl {
  private AppUtilBean appUtilBean = new AppUtilBean();

  private final Class LOG_CLASS = this.getClass();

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
  }
