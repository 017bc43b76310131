package oracle.apps.crm.vertical.cg.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = getClass();    
    private AppUtilBean appUtilBean = new AppUtilBean();
    
    protected void updateVanInventoryCount(String productId, String productName, Integer qty, String field, 
                                         String transactionType, Boolean isUpdateReqQty) {
        try {
        final String LOG_METHOD = "updateVanInventoryCount()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // A zero quantity changes nothing, so the method returns before any fetch, and the
        // page-flow source value is left as it is.
        if (qty == 0) {
            return;
        }
        boolean prodFound = false;
        int rowId = 0;
        fetchRouteInventoryObjects();
        String mSourceForInventoryTransferOperation = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.SourceForInventoryTransferOperation}");
        // Only the sellable and unsellable quantity fields are handled. For any other field
        // nothing is updated or created, and only the page-flow source value is cleared at the
        // end.
        if(field.equals("__ORACO__UnsellableQuantity_c") || field.equals("__ORACO__SellableQuantity_c")){
        CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
        PersistenceObject curVanInventoryPO = null;
        if (curRouteInventory != null) {
            for(int i = 0; i < curRouteInventory.size(); i++)
            {
                curVanInventoryPO = (PersistenceObject)curRouteInventory.get(i);
                boolean isMerchMaterial = false;
                if("true".equals(((PersistenceObject)curRouteInventory.get(i)).get("MerchMaterial"))){
                    isMerchMaterial = true;
                }
                if(((String)curVanInventoryPO.get("__ORACO__Product_Id_c")).equals(productId))
                {
                    prodFound = true;
                    rowId = i;
                    OfflineCache offCache = new OfflineCache();
                    String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                    // Unlike the field and total quantities below, SurplusOrGapQty and RequiredQty
                    // get no default, so a null or empty value here throws.
                    Integer surplusOrGapQty = new Integer((String)((PersistenceObject)curRouteInventory.get(i)).get("SurplusOrGapQty"));
                    Integer requiredQty = new Integer((String)((PersistenceObject)curRouteInventory.get(i)).get("RequiredQty"));
                    String fieldQtyStr = null;
                    
                    /* for Merch return we need to add back only to the unsellable qty */
                    if(isMerchMaterial && "ORA_ACO_INVTRANS_RETURN".equals(transactionType)){
                        fieldQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c");
                    }else{
                        fieldQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get(field);
                    }
                   
                    if (fieldQtyStr == null || "".equals(fieldQtyStr)) {
                        fieldQtyStr = "0";
                    }
                    Integer fieldQty = new Integer(fieldQtyStr);
                    String totalQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c");
                    if (null == totalQtyStr || "".equals(totalQtyStr)) {
                        totalQtyStr = "0";
                    }
                    Integer totalQty =  new Integer(totalQtyStr);
                    
                    String sellableProd = (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableProd");
                    // For a product marked not sellable, the running total restarts from its
                    // unsellable count. For example, total 10 and unsellable 3 gives total 3
                    // before qty is added.
                    if("false".equals(sellableProd)){
                        String unsellableQtyStr = (String)((PersistenceObject)curRouteInventory.get(i)).
                                                                get("__ORACO__UnsellableQuantity_c");
                        if(null == unsellableQtyStr || "".equals(unsellableQtyStr)){
                            unsellableQtyStr = "0";
                        }
                        totalQty = new Integer(unsellableQtyStr);
                    }
                    
                    /* for sellable/ unsellable
                     * For merch materials we need to update the appropriate value in the 
                     * sellable/ non-sellable qty based on the selection
                     */
                    if(isMerchMaterial && "ORA_ACO_INVTRANS_RETURN".equals(transactionType)){
                        if("__ORACO__SellableQuantity_c".equals(field)){
                            totalQty = totalQty + qty;  
                            fieldQty = fieldQty + qty;     
                            /* This is as per non-sellable */
                            ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__UnsellableQuantity_c", fieldQty);
                            ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__TotalQuantity_c", totalQty);
                        }                   
                    }else{
                        totalQty = totalQty + qty;
                        fieldQty = fieldQty + qty;
                        ((PersistenceObject)curRouteInventory.get(i)).put(field, fieldQty);
                        ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__TotalQuantity_c", totalQty);
                    }
                    
                    String mTransientData = (String) ((PersistenceObject) curRouteInventory.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData && mTransientData.length() > 0) {
                        mTransientJson = Utility.readJsonFromString(mTransientData);
                    }
                    // Removing the key first replaces any earlier CurrentInventoryCount with the
                    // new total, while the other keys in the transient JSON are kept.
                    mTransientJson.remove("CurrentInventoryCount");
                    mTransientJson.put("CurrentInventoryCount", totalQty);
                    ((PersistenceObject) curRouteInventory.get(i)).put("__transientData", mTransientJson.toString());
                    
                    /* these transaction types also change the RequiredQty when requested */
                    if ((("ORA_ACO_INVTRANS_DELIVERY".equals(transactionType) ||
                         ("ORA_ACO_INVTRANS_RESTOCK_ADD".equals(transactionType)))||
                          "ORA_ACO_INVTRANS_TRANSFER_IN".equals(transactionType)||
                           "ORA_ACO_INVTRANS_TRANSFER_OUT".equals(transactionType))
                        && isUpdateReqQty){
                        requiredQty = requiredQty + qty;
                        ((PersistenceObject)curRouteInventory.get(i)).putXXX("RequiredQty", requiredQty);
                        updateRequiredQtyCache(productId, requiredQty);
                    }
                    /* need to update the surplus qty whenever you update */
                    Integer sellableQty = new Integer((String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c"));
                    // Surplus is sellable minus required. For example, sellable 10 and required 4
                    // give 6, and sellable 2 and required 5 give -3.
                    surplusOrGapQty = sellableQty - requiredQty;
                    ((PersistenceObject)curRouteInventory.get(i)).putXXX("SurplusOrGapQty", surplusOrGapQty);
                    // The transaction row carries qty as its sellable quantity only when the
                    // sellable field changed, and 0 otherwise.
                    Integer routeInvTransSellableQty = new Integer(0);
                    if(field.equalsIgnoreCase("__ORACO__SellableQuantity_c")){
                        ((PersistenceObject)curRouteInventory.get(i)).putXXX("SellableQuantityOrig", fieldQty);
                        routeInvTransSellableQty = qty;
                    }
                    if(field.equalsIgnoreCase("__ORACO__UnsellableQuantity_c")){
                        ((PersistenceObject)curRouteInventory.get(i)).putXXX("UnsellableQuantityOrig", fieldQty);
                    }
                    String inventoryType = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
                    String merchAllocationId = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__MerchMaterialAlloc_Id_c");
                    
                    /* for merch materials we need to set these so that we would know the condition */
                    if(null != inventoryType && !inventoryType.isEmpty() && "ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)){
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}", inventoryType);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchAllocationId}", merchAllocationId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.sellableOrNonSellableCond}", field);
                    }                    
                    // A transfer started from the bar code scanner only logs here, and no route
                    // inventory transaction row is created.
                    if("RouteInvTransferViaBarCodeScanner".equals(mSourceForInventoryTransferOperation)){
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
                                                         "Executing Route Inventory Transfer Via Bar Code Scanner.");
                    }else{
                        createRouteInvTrans(routeId, productId, qty, transactionType, routeInvTransSellableQty);
                    }
                    // Only the first row whose product id matches is updated.
                    break;
                }
            }
            if (prodFound) {
                try {
                    // The edited collection is stored back before the save event, so scripts see
                    // the new values.
                    super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);
                    
                    StringBuilder scriptOutcomeMsges = new StringBuilder();
                    // When raiseBeforeSaveEvent returns true, the commit and the after-save event
                    // are both skipped. Any messages it collected are still shown below.
                    if (!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges)) {
                        super.commitType("__ORACO__RouteInventory_cMaster");
                        // The collection is read again after the commit and the row is found by
                        // product id, so the after-save event gets the row index in the committed
                        // collection.
                        curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
                        for (int j = 0; j < curRouteInventory.size(); j++) {
                            if ( ((PersistenceObject)curRouteInventory.get(j)).get("__ORACO__Product_Id_c").equals(productId)) {
                                rowId = j;
                                break;
                            }
                        }
                        raiseAfterSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges);
                    }

                    if (scriptOutcomeMsges.length() > 0) {
                        String messages = scriptOutcomeMsges.toString();
                        ScriptingUtil.showAlert("Activity", messages);
                    }
                } catch (Exception e) {
                    e.printStackTrace();  
                }
            }
        }
        // This is also reached when no route inventory collection exists, in which case a new row
        // is created.
        OfflineCache offCache = new OfflineCache();
        String routeId = offCache.getPreference("__ORACO__Route_Id_c");
        // A product with no existing row gets a new row only when a route id is stored in the
        // offline preferences.
        if (!prodFound && routeId != null && !routeId.equals("")) {
            createRouteInventory(routeId, productId, productName, "", qty, field);
            Integer routeInvTransSellableQty = new Integer(0);
            if(field.equalsIgnoreCase("__ORACO__SellableQuantity_c")){
               routeInvTransSellableQty = qty;
            }
            if("RouteInvTransferViaBarCodeScanner".equals(mSourceForInventoryTransferOperation)){
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
                                                 "Executing Route Inventory Transfer Via Bar Code Scanner.");
            }else{
                createRouteInvTrans(routeId, productId, qty, transactionType, routeInvTransSellableQty);
            }
        }
        }
        // The transfer source is cleared so that a later call does not inherit the bar code
        // scanner path.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceForInventoryTransferOperation}", null);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared$) {
            // Any throwable, checked or not, is passed to rethrow$, which is what is thrown.
            throw rethrow$(undeclared$);
        }
    }
    
    /**
     * The RequiredQty preference holds a JSON object mapping product id to required quantity. This
     * entry is overwritten with the new value, and all other entries are kept.
     */
    protected void updateRequiredQtyCache(String prodId, Integer prodQty) {
        try {
            OfflineCache offCache = new OfflineCache();
            String requiredQtyStr = offCache.getPreference("RequiredQty");
            JSONObject shipmentLineProductMap = Utility.readJsonFromString(requiredQtyStr);
            shipmentLineProductMap.put(prodId, prodQty);
            offCache.addPreference("RequiredQty", shipmentLineProductMap.toString());
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
    /**
     * This appends one new transaction row for the route and product and commits it. Merch and
     * transfer details come from page-flow values set by the caller.
     */
    protected void createRouteInvTrans(String routeId, String productId, Integer qty, String transactionType, 
                                       Integer sellableQty) {
        final String LOG_METHOD = "createRouteInvTrans()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the fetch runs with no named query.
        if(!isDemoMode()){
            queryNames.add("default");
        }
        // Only rows 0 to 499 are fetched before the new row is appended.
        fetchObjects("__ORACO__RouteInvTransDSD_cMaster", queryNames, 0, 499, "default", 
                                                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteInvTrans = 
               (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInvTransDSD_cMaster");
        PersistenceObject curVITransRow = null;
        JSONObject empty = Utility.readJsonFromString("{}");
        TypeLibrary tlib = TypeLibrary.getInstance();
        curVITransRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteInvTransDSD_cMaster"), empty, 
                                              true);
        curVITransRow.setNewObject(true);
        try {
            curVITransRow.put("RecordName", appUtilBean.generateRecordName());
            curVITransRow.put("__ORACO__Route_Id_c", routeId);
            curVITransRow.put("__ORACO__Product_Id_c", productId);
            curVITransRow.put("__ORACO__TransactionQuantity_c", qty);
            curVITransRow.put("__ORACO__TransactionType_c", transactionType);
            curVITransRow.put("__ORACO__SellableQuantity_c", sellableQty);
            curVITransRow.put("__ORACO__RouteInvTransSS_c", appUtilBean.getSourceSystem());
            curVITransRow.put("__ORACO__RouteInvTransSSN_c", Integer.valueOf(appUtilBean.generateSourceSystemNumber()));
            curVITransRow.put("__ORACO__TransactionDate_c", DateTimeUtil.dateToString(new Date()));
            String routeInvType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.routeInvType}");
            String merchAllocationId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.merchAllocationId}");
            // Status and allocation are set only for merch route inventory, as flagged by
            // updateVanInventoryCount.
            if(null != routeInvType && !routeInvType.isEmpty() && "ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(routeInvType)){
                String sellableOrNonSellableCond = 
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.sellableOrNonSellableCond}");
                // A merch return to the unsellable quantity is recorded as already processed, and
                // every other merch transaction is recorded as open.
                if("__ORACO__UnsellableQuantity_c".equals(sellableOrNonSellableCond) && "ORA_ACO_INVTRANS_RETURN".equals(transactionType)){
                    curVITransRow.put("__ORACO__Status_c", "ORA_ACO_ROUTE_INVTXN_PROCESSED");
                }else{
                    curVITransRow.put("__ORACO__Status_c", "ORA_ACO_ROUTE_INVTXN_OPEN"); 
                }
                // The allocation id is written only when one is set.
                if(null != merchAllocationId && !merchAllocationId.isEmpty()){
                    curVITransRow.put("__ORACO__MerchMaterialAlloc_Id_c", merchAllocationId);
                }
            }
            // Transfers record the other route and resource, as taken from page-flow scope.
            if("ORA_ACO_INVTRANS_TRANSFER_IN".equals(transactionType) || 
               "ORA_ACO_INVTRANS_TRANSFER_OUT".equals(transactionType)){
                String transferRouteId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.transferRouteId}");
                String transferRepId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.transferRepId}");
                curVITransRow.put("__ORACO__TransferRoute_Id1_c", transferRouteId);
                curVITransRow.put("__ORACO__TransferResource_Id_c", transferRepId);
                }
            curRouteInvTrans.add(curVITransRow);

            super.put("__ORACO__RouteInvTransDSD_cMaster", curRouteInvTrans);
            super.commitType("__ORACO__RouteInvTransDSD_cMaster");

        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
      
      
    /**
     * This builds a new route inventory row holding only the given field's quantity, puts it at
     * the front of the collection, and commits it through the same save-event flow as updates.
     */
    protected void createRouteInventory(String routeId, String productId, String productName, String uom, 
                                        Integer qty, String field) {
        final String LOG_METHOD = "createRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
        PersistenceObject curVanInventoryPO = null;
        JSONObject empty = Utility.readJsonFromString("{}");
        TypeLibrary tlib = TypeLibrary.getInstance();
        curVanInventoryPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__RouteInventory_cMaster"), 
                                                  empty, true);
        curVanInventoryPO.setNewObject(true);
        try {
            curVanInventoryPO.put("RecordName", appUtilBean.generateRecordName());
            curVanInventoryPO.put("__ORACO__Route_Id_c", routeId);
            // The route name comes from the downloaded route preference, not from routeId.
            curVanInventoryPO.put("__ORACO__Route_c", AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteName}"));
            curVanInventoryPO.put("__ORACO__Product_Id_c", productId);
            curVanInventoryPO.put("__ORACO__Product_c", productName);
            curVanInventoryPO.put("__ORACO__UOM_c", uom);
            curVanInventoryPO.put("__ORACO__TotalQuantity_c", qty);
            // field becomes a key that is set to qty, so it is expected to be one of the two
            // quantity fields handled below.
            curVanInventoryPO.put(field, qty);
            if("__ORACO__SellableQuantity_c".equals(field))
            {
                // With RequiredQty set to 0 below, the surplus of a sellable-only row equals qty.
                // For example, qty 7 gives surplus 7.
                curVanInventoryPO.putXXX("SurplusOrGapQty", qty);
                curVanInventoryPO.put("__ORACO__UnsellableQuantity_c", new Integer(0));
                curVanInventoryPO.putXXX("SellableQuantityOrig", qty);
                curVanInventoryPO.putXXX("UnsellableQuantityOrig", new Integer(0));
            }
            if("__ORACO__UnsellableQuantity_c".equals(field))
            {
                // Unsellable stock does not count toward surplus, so the surplus starts at 0.
                curVanInventoryPO.putXXX("SurplusOrGapQty", new Integer(0));
                curVanInventoryPO.put("__ORACO__SellableQuantity_c", new Integer(0));
                curVanInventoryPO.putXXX("UnsellableQuantityOrig", qty);
                curVanInventoryPO.putXXX("SellableQuantityOrig", new Integer(0));
            }
            // This always evaluates to 0. For example, qty 7 gives 7 - 7 = 0.
            curVanInventoryPO.putXXX("RequiredQty", qty-qty);
            // The transient JSON starts with initial and current count equal to qty, and all
            // reload counters start at 0.
            JSONObject mTransientJson = new JSONObject();
            mTransientJson.put("InitialCount", qty);
            mTransientJson.put("CurrentInventoryCount", qty);
            mTransientJson.put("Reload_LoadQty", new Integer(0));
            mTransientJson.put("Reload_UnloadSellableQty", new Integer(0));
            mTransientJson.put("Reload_UnloadUnsellableQty", new Integer(0));
            curVanInventoryPO.put("__transientData", mTransientJson.toString());
            curVanInventoryPO.putXXX("InitialCount", qty);
            curVanInventoryPO.putXXX("CurrentInventoryCount", qty);
            curVanInventoryPO.putXXX("ActualCount", qty);
            curVanInventoryPO.putXXX("AdjustmentCount", qty);
            curVanInventoryPO.putXXX("__ORACO__LastCountDate_c", DateTimeUtil.dateToString(new Date()));
            // The new row is placed at index 0, ahead of the existing rows.
            curRouteInventory.add(0, curVanInventoryPO);

            super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);

            // Nothing assigns alertMessages in this method, so only script messages can trigger
            // the alert.
            String alertMessages = "";  
            int rowId = 0;
            curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
            // The row is found again by product id rather than assumed to be at index 0.
            for (int i = 0; i < curRouteInventory.size(); i++) {
                if ( ((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c").equals(productId)) {
                    rowId = i;
                    break;
                }
            }
            StringBuilder scriptOutcomeMsges = new StringBuilder();
            // As in updateVanInventoryCount, a true result from raiseBeforeSaveEvent skips both
            // the commit and the after-save event.
            if (!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges)) {
                super.commitType("__ORACO__RouteInventory_cMaster");
                curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventory_cMaster");
                for (int i = 0; i < curRouteInventory.size(); i++) {
                    if ( ((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c").equals(productId)) {
                        rowId = i;
                        break;
                    }
                }
                raiseAfterSaveEvent("__ORACO__RouteInventory_c", "__ORACO__RouteInventory_cMaster", rowId, scriptOutcomeMsges);
            }
            
            if (!alertMessages.isEmpty() || scriptOutcomeMsges.length() > 0) {
                String messages = scriptOutcomeMsges.toString();
                if (!alertMessages.isEmpty()) {
                    messages = alertMessages + messages;
                }
                ScriptingUtil.showAlert("Activity", messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }


}
