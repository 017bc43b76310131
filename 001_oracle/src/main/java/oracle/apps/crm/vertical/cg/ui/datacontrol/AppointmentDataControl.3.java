package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonConstants;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class AppointmentDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = this.getClass();
    // Sorts persistence objects by product name; equal names keep the previous result
    static class AppointmentComparator implements Comparator {
        /**
         * The sort order passed to the constructor is stored here, but compare does not read it.
         */
        private int _sortOrder = 1;
        /**
         * This holds the last non-zero comparison and is shared across calls on one instance. The
         * result for nulls or equal names therefore depends on the order in which the sort visits
         * pairs. Line 215 creates a fresh comparator for each sort.
         */
        int i = 0;
        AppointmentComparator(int pSortOrder) {

            _sortOrder = pSortOrder;

        }
    
        @Override
        public int compare(Object o1, Object o2) {

            String d1 = null;
            String d2 = null;

            if (o1 == null || o2 == null) {
                
                return i; 

            }
            PersistenceObject a1 = (PersistenceObject) o1;
            PersistenceObject a2 = (PersistenceObject) o2;
        
            // Any exception while reading the product names is swallowed, and the comparison goes
            // on with whatever d1 and d2 hold.
            try {

                d1 = a1.get("__ORACO__ProductName_c").toString();
                d2 = a2.get("__ORACO__ProductName_c").toString();

            }
            catch (Exception e) {

            }
            if (!d1.equals(d2)) {

                i = d1.compareTo(d2);

            }
            return i; 

        }
    
    }

    /**
     * Reloads shipments for the filter held in pageFlowScope.selectedShipment. It stamps each row
     * with a display status, showDate and renderShipment, then writes the collection back and
     * commits it.
     */
    public void filterShipments() {

        String LOG_METHOD = "filterShipments()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects currentShipments = null;
        // In demo mode both query lists stay empty, so the fetch runs with no named query.
        ArrayList<String> queryNames1 = new ArrayList<String>();
        if(!isDemoMode())
            queryNames1.add("default");
        ArrayList<String> queryNames2 = new ArrayList<String>();
        if(!isDemoMode())
            queryNames2.add("pendingShipments");                   
        String shapeTypeName = "__ORACO__ShipmentDSD_cMaster";              
        String currentShipmentFilter = 
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedShipment}");
        System.out.print(currentShipmentFilter);
        // "Todays_Shipments" uses the default query. Every other filter value falls through to
        // pendingShipments.
        if (currentShipmentFilter.equals("Todays_Shipments")) {
            // Fetches rows in the range 0 to 499 through the shipment master shape, using the
            // configured data fetch policy.
            fetchObjects(shapeTypeName, queryNames1, 0, 499, null ,TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }        
        else {         
            fetchObjects(shapeTypeName, queryNames2, 0, 499, null,TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        }
        // The fetched rows are read back from the data control, not returned by fetchObjects. If
        // nothing is stored under the shape, the method returns without refreshing the provider.
        currentShipments = (CollectionOfPersistenceObjects) super.get("__ORACO__ShipmentDSD_cMaster");
        if (null == currentShipments) {
            return;
        }
        try {

            for (int i = 0; i < currentShipments.size(); i++) {
                PersistenceObject currentShipment = 
                    (PersistenceObject)currentShipments.get(i);
                                    
                // A ready shipment gets the ORA_ACO_SHIPMENT_READY lookup text. If that key is
                // absent, the ORA_ACO_PROCESS_STATUS_READY entry of the same map is used instead.
                // The value also goes into pageFlowScope, so the last matching row wins there.
                if (currentShipment.get("__ORACO__ProcessStatus_c").equals("ORA_ACO_PROCESS_STATUS_READY")) {
                    HashMap < String, String > mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_READY");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY");
                    if (null == shipmentStatus) {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_READY"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_READY"));
                    } else {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_SHIPMENT_READY"));
                    }

                    // Ready shipments hide the date, and processed shipments at line 132 show it.
                    // Rows with any other process status get neither flag set here.
                    currentShipment.putXXX("showDate", "false");
                    currentShipment.putXXX("renderShipment", "true");
                } 
                else if (currentShipment.get("__ORACO__ProcessStatus_c").equals("ORA_ACO_PROCESS_STATUS_PROCESS")) {
    HashMap < String, String > mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_DELIVERED");
                    String shipmentStatus = mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED");
                    if (null == shipmentStatus) {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_PROCESS"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_PROCESS_STATUS_PROCESS"));
                    } else {

                        currentShipment.putXXX("ShipmentStatus", mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", mStatusLookupCode.get("ORA_ACO_SHIPMENT_DELIVERED"));
                    }

                    currentShipment.putXXX("showDate", "true");
                    currentShipment.putXXX("renderShipment", "true");
                                        
                }

 // This runs for every row whatever its process status, so an OBSOLETE order code hides the
 // shipment even after it was marked for rendering above.
 String mTransientData = (String)currentShipment.getTransientData();
                if (null != mTransientData) {
                    JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                    String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
                    if ("OBSOLETE".equals(mOrderStatusCode)) {
                        currentShipment.putXXX("renderShipment", "false");
                    }
                }


            }
            // The write-back and commit happen only if every row was processed without an
            // exception. On failure the error is logged, but the provider refresh below still
            // fires.
            super.put("__ORACO__ShipmentDSD_cMaster", currentShipments);
            super.commitType("__ORACO__ShipmentDSD_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        AdfmfJavaUtilities.flushDataChangeEvent();

        }
        
    public void simpleSearchAssortmentLines() {
        
        String LOG_METHOD = "simpleSearchAssortmentProducts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        filterAssortmentLines();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Chooses one named query from the product priority and the search text, fetches assortment
     * lines, publishes the row count, and sorts the lines by product name.
     */
    public void filterAssortmentLines() {
        
        String shapeTypeName = "__ORACO__ProdAssortmentLine_cMaster";
        String currentProductPriority = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPriority}");
        String currentSearchText = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
        String showProd = "false";
        new OfflineCache();
        
        ArrayList<String> queryNames = new ArrayList<String>();
        String routeCategory = AppUtilBean.getCurrentRouteCategory();
        // If a route category is selected we want to always apply the Category Filter
        if(!StringUtils.isEmptyTrim(routeCategory)) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeCategory}", routeCategory);
            queryNames.add("categorySearch");
        }
        // All_Products with no text uses "default". All_Products with text uses simpleSearch3, and
        // Priority_Products with text uses simpleSearch4. Any other priority with text fetches
        // nothing. Any priority other than All_Products with empty text uses simpleSearch.
        if (currentProductPriority.equals("All_Products") && (null == currentSearchText || currentSearchText.equals(""))) {
            queryNames.add("default");
            showProd = "true";
        fetchObjects(shapeTypeName, queryNames, 0, 499, null, 
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        } else if (null != currentSearchText && !currentSearchText.equals("")) {
            if (currentProductPriority.equals("All_Products") && null != currentSearchText) {
                queryNames.add("simpleSearch3");
                fetchObjects(shapeTypeName, queryNames, 0, 499, null, 
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                showProd = "true";
            } else if(currentProductPriority.equals("Priority_Products") && null != currentSearchText) {
                queryNames.add("simpleSearch4");
                fetchObjects(shapeTypeName, queryNames, 0, 499, null,
                            TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                showProd = "true";
        }
        } else {
            queryNames.add("simpleSearch");
            showProd = "true";
        fetchObjects(shapeTypeName, queryNames, 0, 499, null,
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        }
        
        
        
        CollectionOfPersistenceObjects shapeTypeNameCollection = (CollectionOfPersistenceObjects)super.get(shapeTypeName);
        // When the collection is null or empty, the count published to pageFlowScope is 0.
        Integer collectionSize = 0;
        if(!CommonUtilBean.isEmpty(shapeTypeNameCollection)) {
            collectionSize = shapeTypeNameCollection.size();
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.collectionSize}", collectionSize);
        // Sorting happens after the count is published. The sorted list is put back under the same
        // shape name.
        Collections.sort(shapeTypeNameCollection, new AppointmentComparator(1));
        super.put(shapeTypeName, shapeTypeNameCollection);
        providerChangeSupport.fireProviderRefresh(shapeTypeName);
        AdfmfJavaUtilities.flushDataChangeEvent();
    }

    /**
     * Loads up to the 0 to 499 range of orders and derives the order number, type and status for
     * each row. It marks rows against the application-scope order filter, then drops the rows
     * marked hidden.
     */
    public void processOrders() {

        CommonLoggingUtils.logMethodEntry(this.getClass(), "processOrders()");

        long startTime = System.currentTimeMillis();
        CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- start", startTime);
        CollectionOfPersistenceObjects currentOrders = null;
        String mOrderStatusCode = null;
        String mOrderStatus = null;
        try {

        ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
            
            fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, 0, 499,
                                                  "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
            // An empty or missing result returns here. In that case no "end" timing entry is
            // logged.
            if (null == currentOrders || currentOrders.isEmpty() ) {
                return;
            }
            
            String mOrderFilterValue = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrderFilterValue}");
            
            // Without a stored filter, "Orders_Pending_Delivery" is both saved in applicationScope
            // and used for this run.
            if (null==mOrderFilterValue) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}","Orders_Pending_Delivery");
              mOrderFilterValue = "Orders_Pending_Delivery";
            }
            for (int i = 0; i < currentOrders.size(); i++) {
                mOrderStatusCode = null;
                mOrderStatus = null;
                String recordName = null;
                String derivedOrderNum = null;
                PersistenceObject currentOrder = (PersistenceObject) currentOrders.get(i);
                recordName = (String)currentOrder.get("RecordName");
                derivedOrderNum = (String)getDerivedOrderNumber(recordName);
                currentOrder.putXXX("DerivedOrderNum",derivedOrderNum);
                
                
                String orderCategory = null;
                String mTransientData = null;
                boolean merchOrder=false;
                orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
               
                if (null != orderCategory && !orderCategory.isEmpty() ) {
                    if ("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
                        merchOrder=true;
                    }
                    HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
                    currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
                }
                mTransientData =  (String)currentOrder.getTransientData();
                // Rows without transient data trigger a full reload of order records. The
                // collection is re-read so that index i is taken from the reloaded list.
                if (null == mTransientData) {
                    fetchAndProcessAllOrderRecords(); 
                    currentOrders = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
                    mTransientData =  (String)((PersistenceObject) currentOrders.get(i)).getTransientData();
                }
                JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                mOrderStatusCode = (String) mTransientJson.get("OrderStatusCode");
                mOrderStatus = (String) mTransientJson.get("OrderStatus");
                ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
                ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);
                
                // A filter value other than the two handled here leaves renderOrder unset, so the
                // row is kept by the removal pass.
                if(mOrderFilterValue.equals("Orders_Pending_Delivery")) {
                    if (CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                else  if (mOrderFilterValue.equals("Recent_Orders")) {
                    if (CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }

                // Merchandising orders are exempt from revision de-duplication.
                if(!merchOrder) {
                    removeOrderRevisionRedundancy(currentOrders,i);
                }

            }   
            // Hidden rows are removed in a separate pass through the iterator. This keeps the
            // indexes used inside the loop above stable.
            Iterator mCurrentOrderIterator = currentOrders.iterator();
            while (mCurrentOrderIterator.hasNext()) { 
                PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
                String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
                if ("false".equals(mRenderOrder)) {
                    mCurrentOrderIterator.remove();
                }
            } 
            super.put("__ORACO__OrderDSD_cMaster", currentOrders);
        } catch (Exception e) {

            // Any failure is logged and nothing is written back. The timing and exit entries below
            // are still logged.
            CommonLoggingUtils.logSevere(this.getClass(), "processOrders()", e);

        }
        long endTime = System.currentTimeMillis();
        CommonLoggingUtils.logSevere(this.getClass(), "processOrders() --- end", endTime - startTime);
        CommonLoggingUtils.logMethodExit(this.getClass(), "processOrders()");
        
    }

    /**
     * Does the same marking as processOrders, but with the filter passed in, and fires a provider
     * refresh at the end.
     */
    public void  filterOrders(String pOrderFilterValue) {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "filterOrders()");
        CollectionOfPersistenceObjects currentOrders = null;
        String mOrderStatusCode = null;
        String mOrderStatus = null;    
    try {
        

            ArrayList<String> mOrderByAccountIdQueryName = new ArrayList<String>(Arrays.asList("default"));
            
            fetchObjects("__ORACO__OrderDSD_cMaster", mOrderByAccountIdQueryName, 0, 499,
                                                  "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            currentOrders = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cMaster");
            // Unlike processOrders, an empty collection is not treated as an early exit here.
            if (null == currentOrders) {
                return;
            }


            for (int i = 0; i < currentOrders.size(); i++) {
                String recordName = null;
                String derivedOrderNum = null;
                PersistenceObject currentOrder = (PersistenceObject) currentOrders.get(i);
                recordName = (String)currentOrder.get("RecordName");
                derivedOrderNum = (String)getDerivedOrderNumber(recordName);
                currentOrder.putXXX("DerivedOrderNum",derivedOrderNum);
                
                
                String orderCategory = null;
                boolean merchOrder=false;
                orderCategory = (String)currentOrder.get("__ORACO__OrderCategory_c");
               
                if (null != orderCategory && !orderCategory.isEmpty() ) {
                    if ("ORA_ACO_ORDER_CAT_MERCH".equals(orderCategory)) {
                        merchOrder=true;
                    }
                HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
                currentOrder.putXXX("OrderType", mStatusLookupCode.get(orderCategory));
                }
                // Transient data is read as stored, with no reload when it is absent.
                String mTransientData =  (String)currentOrder.getTransientData();
                 JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
                 mOrderStatusCode = (String) mTransientJson.get("OrderStatusCode");
                 mOrderStatus = (String) mTransientJson.get("OrderStatus");
                 ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatusCode", mOrderStatusCode);
                 ((PersistenceObject) currentOrders.get(i)).putXXX("OrderStatus", mOrderStatus);
                 
                 if(pOrderFilterValue.equals("Orders_Pending_Delivery")) {
                    if (CommonConstants.ORDER_FILTER_PENDINGORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                else  if (pOrderFilterValue.equals("Recent_Orders")) {
                    if (CommonConstants.ORDER_FILTER_RECENTORDER.contains(mOrderStatusCode)) {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "true");
                    } else {
                        ((PersistenceObject) currentOrders.get(i)).putXXX("renderOrder", "false");
                    }
                }
                if(!merchOrder) {
                    removeOrderRevisionRedundancy(currentOrders,i);
                }

    }
    Iterator mCurrentOrderIterator = currentOrders.iterator();
        while (mCurrentOrderIterator.hasNext()) { 
            PersistenceObject mCurrentOrderPO = (PersistenceObject)mCurrentOrderIterator.next();
            String mRenderOrder = (String)mCurrentOrderPO.get("renderOrder");
            if ("false".equals(mRenderOrder)) {
                mCurrentOrderIterator.remove();
            }
        } 
    super.put("__ORACO__OrderDSD_cMaster", currentOrders);

  } catch (Exception e) {
      
      CommonLoggingUtils.logSevere(LOG_CLASS, "filterOrders()", e);
      
    }
    // The refresh fires after an exception as well, but not after the early return on a missing
    // collection.
    providerChangeSupport.fireProviderRefresh("__ORACO__OrderDSD_cMaster");
    CommonLoggingUtils.logMethodExit(this.getClass(), "filterOrders()");
    
    }
                
    }
