package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class CGTabletDataControl extends CGBaseDataControl {

    // Common class name to be used throughout
    private final Class LOG_CLASS = this.getClass();
    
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

}
