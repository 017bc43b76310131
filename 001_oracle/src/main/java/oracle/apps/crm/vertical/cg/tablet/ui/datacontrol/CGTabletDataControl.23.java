package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__StoreVisitTasksCollection_c.__ORACO__StoreVisitTasksCollection_cBean;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.OrderStatusDecisionUtils;
import oracle.apps.crm.vertical.cg.ui.utils.PersistenceObjectComparator;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl {

  private final Class LOG_CLASS = this.getClass();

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

    
 }
