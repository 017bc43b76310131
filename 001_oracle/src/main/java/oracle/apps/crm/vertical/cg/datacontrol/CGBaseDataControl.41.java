package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
private final Class LOG_CLASS = this.getClass();

    /**
     * @param isQuerybyDate checks whether to make a query by date 
     * or by order number to retrieve the shipments.
     */
    public void processShipments(String isQuerybyDate) {
    final String LOG_METHOD = "processShipments()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        /* method to filter out cancelled, delivered,
         * obsolete, ready shipments
         * Based on the shipment status set the date value
         */
        TypeLibrary tlib = TypeLibrary.getInstance();

        // Only the exact value "N" queries by order number; any other value, including "Y", takes
        // the date branch. A null argument throws NullPointerException here, before the try block.
        if (isQuerybyDate.equals("N")) {
            ArrayList<String> queryNames = new ArrayList<String>();
            // In demo mode the query list stays empty, so fetchObjects receives no named query.
            if (!isDemoMode()) {
                queryNames.add("searchByOrderNumber");  
            }
            String shapeTypeName = "__ORACO__ShipmentDSD_cMaster";  
            // This fetches rows 0 to 499, so at most the first 500 shipments are processed.
            this.fetchObjects(shapeTypeName,
                              queryNames, 0,
                              499,
                              null,
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); 
        } else {
            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }
            String shapeTypeName = "__ORACO__ShipmentDSD_cMaster";  
            String currentShipmentFilter = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedShipment}");
            
            this.fetchObjects(shapeTypeName,
                              queryNames, 0,
                              499,
                              null,
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
        
        __ORACO__OrderDSD_cBean mobileServiceBean1 = new __ORACO__OrderDSD_cBean();
        CollectionOfPersistenceObjects currentShipments = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
        CollectionOfPersistenceObjects finalShipments = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShipmentDSD_cMaster"));
   
        // With no fetched collection, nothing is replaced or committed and the cached collection
        // stays as it was.
        if(null == currentShipments)
        {
          return;
        } 
        try {
        
            for (int i = 0; i < currentShipments.size(); i++) {
                PersistenceObject currentShipment = (PersistenceObject)currentShipments.get(i);
                String orderNum = (String)currentShipment.get("__ORACO__OrderNumber_c");
                // Only canceled, ready and delivered shipments are copied into finalShipments.
                // Every other status is dropped, because finalShipments replaces the fetched
                // collection below.
                if ("ORA_ACO_SHIPMENT_CANCELED".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCancel = this.fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCELED");
                    String shipmentStatus = mStatusLookupCancel.get("ORA_ACO_SHIPMENT_CANCELED");
                    currentShipment.putXXX("ShipmentStatus", shipmentStatus);
                    String mCancelReason = (String)currentShipment.get("__ORACO__CancellationReason_c");
                    HashMap<String, String> mStatusLookupCode = this.fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCEL_REASON");
                    currentShipment.putXXX("CancelReasonTxt", mStatusLookupCode.get(mCancelReason));
                    // This overwrites pageFlowScope.ShipmentStatus for every matching shipment, so
                    // after the loop it holds the value from the last matching shipment.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", 
                                                  mStatusLookupCode.get("ORA_ACO_SHIPMENT_CANCELED"));
                    currentShipment.putXXX("showDate", "false");
                    currentShipment.putXXX("renderShipment", "true");
                    finalShipments.add(currentShipment);
                } else if ("ORA_ACO_SHIPMENT_READY".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCode = this.fetchLookupsInHashMap("ORA_ACO_SHIPMENT_READY");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY");
                    // If the lookup has no entry, the shipment keeps its previous ShipmentStatus
                    // and the page-flow value is left unchanged.
                    if(null != shipmentStatus){
                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", 
                                                      mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                    }
                    
                    currentShipment.putXXX("showDate", "false");
                    currentShipment.putXXX("renderShipment", "true");
                    finalShipments.add(currentShipment);
                } else if ("ORA_ACO_SHIPMENT_DELIVERED".equals(currentShipment.get("__ORACO__ShipmentStatus_c"))) {
                    HashMap<String, String> mStatusLookupCode = this.fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED");
                    if (null != shipmentStatus) {
                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", 
                                                      mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                    }
                    // Only delivered shipments show a date; canceled and ready shipments hide it.
                    currentShipment.putXXX("showDate", "true");
                    currentShipment.putXXX("renderShipment", "true");
                    finalShipments.add(currentShipment);
                }
                //*********** don't render obsolete shipments ******************/
                String mTransientData = (String)currentShipment.getTransientData(); 
                if(null != mTransientData){  
                    JSONObject mTransientJson =  Utility.readJsonFromString(mTransientData);
                    String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                // This runs after the status branches, so it overrides the "true" set above and
                // hides obsolete shipments without removing them from finalShipments. It also runs
                // for shipments of other statuses, which were never added and are not shown.
                if("OBSOLETE".equals(mOrderStatusCode)) 
                    currentShipment.putXXX("renderShipment", "false");
                }
                // DerivedOrderNum is set on every fetched shipment, including those left out of
                // finalShipments.
                currentShipment.putXXX("DerivedOrderNum", mobileServiceBean1.getDerivedOrderNumber(orderNum));
            }
        // The filtered collection must be put before commitType so that the commit persists the
        // filtered set rather than the raw fetch.
        super.put("__ORACO__ShipmentDSD_cMaster", finalShipments);
        super.commitType("__ORACO__ShipmentDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
    
    /**
     * <b>Description</b> Constructs the parameters for the bulk shipment delivery API
     * @param isBuyContainer Denotes if the buy container option is enabled or not.
     * @param deliverWithoutPrompt Denotes if the user should be prompted for delivering bulk shipments or
     * if the delivery has to take place without user intervention.
     */
    public void constructParamsforDeliverBulkShipment( boolean isBuyContainer,
                                                       boolean deliverWithoutPrompt) {
        try {
        final String LOG_METHOD = "constructParamsforDeliverBulkShipment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        List<String> shipmentIds = new ArrayList<String>();
        List<String> orderIds = new ArrayList<String>();
        String shipmentId = null, processStatus = null;

        //Fetching accounts information
        CollectionOfPersistenceObjects mAllAccountRecords =
            (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail"); 
        // Each pass overwrites the same page-flow values, so after the loop they hold the last
        // account's name and id. If there are no records, they are left untouched.
        for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
            String mAccountName = (String)mCurrentAccount.get("OrganizationName");
            String accountId = (String)mCurrentAccount.get("PartyId");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountId}", accountId);
        }

        // Fetching the ready shipments
        ArrayList<String> queryName1 = new ArrayList<String>();
        queryName1.add("bulkShipmentsReady");
        this.fetchObjects("__ORACO__ShipmentDSD_cMaster", 
                          queryName1, 0, 499, "default",
                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");
        
        if (!CommonUtilBean.isEmpty(shipmentCollection)) {
            for (PersistenceObject currentShipment : shipmentCollection) {
                shipmentId = (String)currentShipment.get("Id");
                
                String mTransientData = (String)currentShipment.getTransientData();
                if(null != mTransientData){  
                    JSONObject mTransientJson =  Utility.readJsonFromString(mTransientData);
                    String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                    // A shipment with no transient data counts as deliverable; only an explicit
                    // OBSOLETE order status excludes it.
                    if(!"OBSOLETE".equals(mOrderStatusCode))
                        shipmentIds.add(shipmentId);
                } else
                    shipmentIds.add(shipmentId);
            }
        }

        //Fetching the orders of the edited shipments
        List<String> editedShipmentIds = (List<String>) AdfmfJavaUtilities.getELValue("#{applicationScope.editedShipmentIds}");
        if (editedShipmentIds != null && !editedShipmentIds.isEmpty()) {
            String orderId = null;
            for (String editedShipmentId : editedShipmentIds) {

                //Fetching the Order Id corresponding to edited Shipment Id
                ArrayList<String> queryName2 = new ArrayList<String>();
                queryName2.add("QBEShipmentId");
                // The edited shipment id is placed in page-flow scope before each fetch, so it is
                // set to the current id when the QBEShipmentId query runs.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentOrderId}", 
                editedShipmentId);
                this.fetchObjects("__ORACO__OrderDSD_cMaster", 
                                  queryName2, 0, 499, 
                                  "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects orderCollection =  (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                if (!CommonUtilBean.isEmpty(orderCollection)) {
                    PersistenceObject orderPO = (PersistenceObject)orderCollection.get(0);
                    orderId = (String) orderPO.get("Id");
                }
                // orderIds gets one entry per edited shipment. When no order is found, the entry
                // repeats the previous order id, or is null if no earlier order was found.
                orderIds.add(orderId);
            }
        }

        // This returns before any page-flow value is written, so shipmentIds, orderIds and
        // gotoPayments keep whatever they held before.
        if (shipmentIds.isEmpty() && orderIds.isEmpty()) {
            return;
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentIds}", 
                                      shipmentIds);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderIds}", 
                                      orderIds);
        // isBuyContainers is always stored as false, whatever isBuyContainer is; the parameter
        // only reaches deliverMultipleShipments.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isBuyContainers}", 
                                      Boolean.valueOf(false));
        String gotoPayments =
            deliverMultipleShipments(shipmentIds, orderIds, isBuyContainer ,
                                                     deliverWithoutPrompt);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoPayments}", 
                                      gotoPayments);
        } catch (Throwable thrown) {
            // Every Throwable, including checked exceptions, goes through rethrow$, so nothing is
            // swallowed here, unlike processShipments, which only logs.
            throw rethrow$(thrown);
        }
    }

    /**
     * <b>Description</b> Delivers the shipments and the order whose ids are stored
     * in the offline cache preferences.
     */
    protected String deliverMultipleShipmentsNoPay() {
        
        OfflineCache OfflineCache1 = new OfflineCache();
        List<String> shipmentIds = new ArrayList<String>();
        // The list always has two shipment entries and one order entry, even when a preference
        // returns no value.
        shipmentIds.add(OfflineCache1.getPreference("ship1"));
        shipmentIds.add(OfflineCache1.getPreference("ship2"));
        List<String> orderIds = new ArrayList<String>();
        orderIds.add(OfflineCache1.getPreference("order1"));
        return deliverMultipleShipments(shipmentIds, orderIds, false, false);
    }

    /**
     * <b>Description</b> Delivers the shipments and the order whose ids are stored
     * in the offline cache preferences.
     */
    protected String deliverMultipleShipmentsPay() {
        
        OfflineCache OfflineCache1 = new OfflineCache();
        List<String> shipmentIds = new ArrayList<String>();
        // This sends the same preference keys and the same false flags as
        // deliverMultipleShipmentsNoPay.
        shipmentIds.add(OfflineCache1.getPreference("ship1"));
        shipmentIds.add(OfflineCache1.getPreference("ship2"));
        List<String> orderIds = new ArrayList<String>();
        orderIds.add(OfflineCache1.getPreference("order1"));
        return deliverMultipleShipments(shipmentIds, orderIds, false, false);
    }
    
}
