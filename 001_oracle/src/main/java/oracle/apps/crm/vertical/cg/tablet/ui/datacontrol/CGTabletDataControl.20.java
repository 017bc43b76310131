package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RouteInventory_c.RouteInventoryBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl{

    private final Class LOG_CLASS = this.getClass();

    public void commitRouteInventory(String typeName) {
        final String LOG_METHOD = "commitRouteInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean reloadFlow = false;
        String reloadFlowStr = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ReloadFlow}");
        // Only the exact string "TRUE" turns on the reload flow, and null, empty and other casings
        // leave it off.
        if ((null != reloadFlowStr && !"".equals(reloadFlowStr)) 
                && "TRUE".equals(reloadFlowStr)) {
            reloadFlow = true;
        }

        CollectionOfPersistenceObjects curRouteInventory = 
            (CollectionOfPersistenceObjects) super.get(typeName);
        if (null != curRouteInventory) {
            for (int i = 0; i < curRouteInventory.size(); i++) {
                try{
                //get all corresponding values and consider only modified ones for routeinvtrans creation
                String productId = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c"));
                // The route id comes from the offline preference cache, not from the record, so
                // every transaction in this pass uses the currently cached route.
                OfflineCache offCache = new OfflineCache();
                String routeId  = offCache.getPreference("__ORACO__Route_Id_c");
                String sellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c"));
                // getIntegerValue is assumed to give a non-null Integer, because every quantity
                // below is unboxed with intValue(). A null here throws inside the per-record try,
                // and the rest of that record is skipped, including the transient-data write.
                Integer sellableQty = getIntegerValue(sellableQtyStr);
                String  unSellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c"));
                Integer unSellableQty = getIntegerValue(unSellableQtyStr);
                String sellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("SellableQuantityOrig"));
                Integer sellableQtyOrig = getIntegerValue(sellableQtyOrigStr);
                String unSellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableQuantityOrig"));
                Integer unSellableQtyOrig = getIntegerValue(unSellableQtyOrigStr);
                String sellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("SellableReason"));
                String unSellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason"));
                String sellableProd = (String)((PersistenceObject)curRouteInventory.get(i)).get("SellableProd");
                // The flag is compared as the string "false", so a null or missing value counts as
                // a sellable product.
                if ("false".equals(sellableProd)) {
                    // product is not sellable : only redefine the reason and treat it as an unsellable product
                    if (unSellableQty.intValue() > unSellableQtyOrig.intValue())
                        unSellableReasonStr = "ORA_ACO_INVTRANS_RECOVERY";
                    if (unSellableQty.intValue() < unSellableQtyOrig.intValue())
                        unSellableReasonStr = "ORA_ACO_INVTRANS_UNLOAD";
                }
                
                String inventoryType = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
                String merchAllocationId = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__MerchMaterialAlloc_Id_c");
                // merchandising inventory keeps the record's own unsellable reason
                if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.routeInvType}", inventoryType);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchAllocationId}", merchAllocationId);
                    
                        unSellableReasonStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("UnsellableReason"));
                    }                

                String totalQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c"));
                // An empty or missing total is read as 0 before it is converted.
                if (null == totalQtyStr || "".equals(totalQtyStr))
                {
                    totalQtyStr = "0";
                }
                Integer totalQty = getIntegerValue(totalQtyStr);      
                
                //Reload Van Inv capture fields
                String loadQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQty"));
                Integer loadQty = getIntegerValue(loadQtyStr);
                String loadQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_LoadQtyOrig"));
                Integer loadQtyOrig = getIntegerValue(loadQtyOrigStr);
                String unloadSellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQty"));
                Integer unloadSellableQty = getIntegerValue(unloadSellableQtyStr);
                String unloadUnsellableQtyStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQty"));
                Integer unloadUnsellableQty = getIntegerValue(unloadUnsellableQtyStr);
                String unloadSellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadSellableQtyOrig"));
                Integer unloadSellableQtyOrig = getIntegerValue(unloadSellableQtyOrigStr);
                String unloadUnsellableQtyOrigStr = getAsString(((PersistenceObject)curRouteInventory.get(i)).get("Reload_UnloadUnsellableQtyOrig"));
                Integer unloadUnsellableQtyOrig = getIntegerValue(unloadUnsellableQtyOrigStr);
                
                String mTransientData =  getAsString(((PersistenceObject)curRouteInventory.get(i)).getTransientData());
                JSONObject mTransientJson = new JSONObject();
                // An empty or absent transient payload starts from a fresh JSON object, so the
                // puts below always have a target.
                if(null != mTransientData && mTransientData.length() > 0) {
                    mTransientJson = Utility.readJsonFromString(mTransientData);   
                }
                
                // The captured inventory count is refreshed only outside the reload flow. For
                // non-sellable products it is the unsellable quantity alone, otherwise it is
                // sellable plus unsellable, for example 7 + 3 = 10.
                if (!reloadFlow) {
                    mTransientJson.remove("CurrentInventoryCount");
                    if ("false".equals(sellableProd))
                        mTransientJson.put("CurrentInventoryCount",unSellableQty);
                    else
                        mTransientJson.put("CurrentInventoryCount",sellableQty.intValue()+unSellableQty.intValue());
                }

                //to support Quantity columns for existing products during Reload Van Inventory
                mTransientJson.remove("Reload_LoadQty");
                mTransientJson.put("Reload_LoadQty",loadQty);
                mTransientJson.remove("Reload_UnloadSellableQty");
                mTransientJson.put("Reload_UnloadSellableQty",unloadSellableQty);
                mTransientJson.remove("Reload_UnloadUnsellableQty");
                mTransientJson.put("Reload_UnloadUnsellableQty",unloadUnsellableQty);

                ((PersistenceObject)curRouteInventory.get(i)).put("__transientData",mTransientJson.toString());

                // In demo mode no inventory transactions are created and no quantities are
                // adjusted.
                if(!isDemoMode()){

                if (sellableQty.intValue() > sellableQtyOrig.intValue()) {
                   // The last argument carries the sellable part of the change. Unsellable changes
                   // below pass 0 there, and both sellable directions pass the signed difference.
                   // For example, 8 against an original 10 posts -2.
                   createRouteInvTrans(routeId,productId,(sellableQty.intValue()-sellableQtyOrig.intValue()),sellableReasonStr,
                                       sellableQty.intValue()-sellableQtyOrig.intValue());
                }

                if (sellableQty.intValue() < sellableQtyOrig.intValue())
                {
                    createRouteInvTrans(routeId,productId,(sellableQty.intValue()-sellableQtyOrig.intValue()),sellableReasonStr,
                                        sellableQty.intValue()-sellableQtyOrig.intValue());
                }

                if(unSellableQty.intValue() > unSellableQtyOrig.intValue()) {
                    createRouteInvTrans(routeId,productId,(unSellableQty.intValue()-unSellableQtyOrig.intValue()),unSellableReasonStr,0);
                }

                if (unSellableQty.intValue() < unSellableQtyOrig.intValue())
                {
                    createRouteInvTrans(routeId,productId,(unSellableQty.intValue()-unSellableQtyOrig.intValue()),unSellableReasonStr,0);
                }
                //Reload Van Inventory -- start
                  if (loadQty.intValue() > loadQtyOrig.intValue()) {
                    // Load and unload deltas are applied on top of the sellable quantity the user
                    // entered. For example, sellable 10 with load 5 against an original 2 stores
                    // 13, and a later sellable-unload of 4 against an original 1 brings it to 10.
                    sellableQty = sellableQty.intValue() + (loadQty.intValue()-loadQtyOrig.intValue()); 
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);       
                    createRouteInvTrans(routeId,productId,(loadQty.intValue()-loadQtyOrig.intValue()),"ORA_ACO_INVTRANS_RESTOCK_ADD",
                                    loadQty.intValue()-loadQtyOrig.intValue());
                    }   
                 
                if (loadQty.intValue() < loadQtyOrig.intValue()) {
                    // A lower load count gives a negative delta, so the sellable quantity drops
                    // and the transaction is still posted under the restock reason with a negative
                    // quantity.
                    sellableQty = sellableQty.intValue() + (loadQty.intValue()-loadQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty); 
                    createRouteInvTrans(routeId,productId,(loadQty.intValue()-loadQtyOrig.intValue()),"ORA_ACO_INVTRANS_RESTOCK_ADD",
                                    loadQty.intValue()-loadQtyOrig.intValue());
                    }    
             
                if (unloadSellableQty.intValue() > unloadSellableQtyOrig.intValue()) {
                    sellableQty = sellableQty.intValue() - (unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);         
                    createRouteInvTrans(routeId,productId,(unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",
                                    unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    }   
                
                if (unloadSellableQty.intValue() < unloadSellableQtyOrig.intValue()) {
                    // Subtracting a negative delta raises the sellable quantity. Unload 1 against
                    // an original 3 adds 2 back.
                    sellableQty = sellableQty.intValue() - (unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__SellableQuantity_c",sellableQty);    
                    createRouteInvTrans(routeId,productId,(unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",
                                    unloadSellableQty.intValue()-unloadSellableQtyOrig.intValue());
                    }    
                
                if (unloadUnsellableQty.intValue() > unloadUnsellableQtyOrig.intValue()) {
                    unSellableQty = unSellableQty.intValue() - (unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__UnsellableQuantity_c",unSellableQty);   
                    createRouteInvTrans(routeId,productId,(unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",0);
                    }    
                                    
                if (unloadUnsellableQty.intValue() < unloadUnsellableQtyOrig.intValue()) {
                    // As with the sellable unload, a reduced unsellable unload adds the difference
                    // back to the unsellable quantity.
                    unSellableQty = unSellableQty.intValue() - (unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue());
                    ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__UnsellableQuantity_c",unSellableQty); 
                    createRouteInvTrans(routeId,productId,(unloadUnsellableQty.intValue()-unloadUnsellableQtyOrig.intValue()),"ORA_ACO_INVTRANS_UNLOAD",0);
                    }  

                // All corresponding routeinventory transactions are created
                totalQty = sellableQty.intValue()+unSellableQty.intValue();
                ((PersistenceObject)curRouteInventory.get(i)).put("__ORACO__TotalQuantity_c",totalQty);

                //Reload Van Inventory -- end
                
                }
                }
                catch(Exception e) {
                    // A failure on one record is swallowed so that the remaining records are still
                    // processed and the commit below still runs.
                    e.printStackTrace();
                }
             }
           }
        try {
            super.put(typeName, curRouteInventory);
            // run the save scripts and commit only when the first record is dirty
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // Only record 0's dirty flag decides whether the save scripts run and the type is
            // committed, so edits on later records alone are not committed here. If the collection
            // is null or empty, this get throws, and the catch below skips the provider refresh
            // and the flush.
            if (((PersistenceObject)curRouteInventory.get(0)).isDirty()) {
                // The commit and the after-save event run only when the before-save event returns
                // false. Any messages gathered are shown either way.
                if(!raiseBeforeSaveEvent("__ORACO__RouteInventory_c", typeName, 0, scriptOutcomeMsgs))
                {
                    super.commitType(typeName);
                    raiseAfterSaveEvent("__ORACO__RouteInventory_c", typeName, 0, scriptOutcomeMsgs);
                }
                if(scriptOutcomeMsgs.length()>0)
                {
                    final String messages = scriptOutcomeMsgs.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
             }
             
              // The provider refresh and the data-change flush let bound UI components reread the
              // collection.
              providerChangeSupport.fireProviderRefresh(typeName);
              AdfmfJavaUtilities.flushDataChangeEvent();

        } catch(Exception e) {
            e.printStackTrace();
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public void setVanProductList() {
        final String LOG_METHOD = "setVanProductList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects routeInvCollection = (CollectionOfPersistenceObjects) 
                                                                super.get("__ORACO__RouteInventory_cMaster");
            if (null == routeInvCollection) {return;}
                
            RouteInventoryBean vanInvBean = new RouteInventoryBean();
            vanInvBean.getCurrentVanProductList(routeInvCollection);
            
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /*
     *Adds the products selected in the list to the route inventory and refreshes the van inventory
     */
    public void addProductToRouteInv() {
        final String LOG_METHOD = "addProductToRouteInv()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The search text is cleared first so that the list shown after the refresh is not
        // filtered.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.searchText}",null);
        CollectionOfPersistenceObjects routeAllocCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        try {

            List listOfSelectedProducts =  (List)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            //Create a route inventory record for each selected product.
            if (listOfSelectedProducts!=null)
            {
                Iterator listOfSelectedProductsIterator = listOfSelectedProducts.iterator();
                while (listOfSelectedProductsIterator.hasNext()) 
                {
                    try {
                    // Each selected row is expected to be a map holding a "bindings" map. A row
                    // that fails the cast or lookup is logged and skipped, and the other rows are
                    // still added.
                    HashMap<Object, Object> products = (HashMap) listOfSelectedProductsIterator.next();
                    HashMap<Object, Object> bindings = (HashMap) products.get("bindings");
                    OfflineCache offCache = new OfflineCache();
                    String routeId = offCache.getPreference("__ORACO__Route_Id_c");
                    String productId =(String)getValue(bindings,"__ORACO__Product_Id_c");                    
                    String productName = (String)getValue(bindings,"__ORACO__Product_c");
                    String uom = (String)getValue(bindings,"__ORACO__UOM_c");
                    // New rows start with a quantity of 0 in the sellable column.
                    createRouteInventory(routeId, productId, productName, uom, 0,"__ORACO__SellableQuantity_c");
                    }catch (Exception e) {
                        CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
                    }
                }           
            }
        }
            catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
           }
        // This runs even when nothing was selected or the loop failed, so the van inventory is
        // always reprocessed and refreshed.
        processRouteInventory(false);
        
              providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
              AdfmfJavaUtilities.flushDataChangeEvent();    

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    private Object getValue(HashMap<Object, Object> bindings,String key) {

        try {
        // Each binding is a map whose "inputValue" holds the field value. A missing binding throws
        // here and yields null instead.
        HashMap<Object, Object> object = (HashMap)bindings.get(key);
        final Object objectValue = object.get("inputValue");
        return objectValue;
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "getValue(bindings,key)", e);
            return null;
        }
    }



    
    public String getRouteId() {
        final String LOG_METHOD = "getRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
           
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the query list stays empty, so no named query is passed to the fetch.
        if(!isDemoMode()){
            queryNames.add("default");
        }
          
        // At most 500 rows are requested, with offsets 0 to 499. Only the first resource and the
        // first route allocation are used.
        fetchObjects("ResourceMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        CollectionOfPersistenceObjects curResources =  (CollectionOfPersistenceObjects) super.get("ResourceMaster");
        if(curResources != null && curResources.size() > 0)
        {
           String resoureId = (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",resoureId);
        }
        
        fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteAlloc =   (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        
        // Null is returned when no allocation is found, and the page-flow RouteId is then left
        // unchanged.
        String routeId = null;
        if(curRouteAlloc != null && curRouteAlloc.size() > 0)
        {
            routeId = (String)((PersistenceObject)curRouteAlloc.get(0)).get("__ORACO__Route_Id_c");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
        }    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId ;
    }
    
    //Same as getRouteId, but always fetches from the server
    public String getRemoteRouteId() {
        final String LOG_METHOD = "getRemoteRouteId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
           
        ArrayList<String> queryNames = new ArrayList<String>();
        if(!isDemoMode()){
            queryNames.add("default");
        }
          
        // The remote source is forced no matter what the data fetch policy is.
        fetchObjects("ResourceMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        
        CollectionOfPersistenceObjects curResources =  (CollectionOfPersistenceObjects) super.get("ResourceMaster");
        if(curResources != null && curResources.size() > 0)
        {
           String resoureId = (String)((PersistenceObject)curResources.get(0)).get("ResourceProfileId");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.ResourceId}",resoureId);
        }
        
        fetchObjects("__ORACO__RouteAllocation_cMaster",queryNames,0,499,"default",TypeLibrary.DATA_FETCH_SOURCE.REMOTE);
        CollectionOfPersistenceObjects curRouteAlloc =   (CollectionOfPersistenceObjects) super.get("__ORACO__RouteAllocation_cMaster");
        
        String routeId = null;
        if(curRouteAlloc != null && curRouteAlloc.size() > 0)
        {
            routeId = (String)((PersistenceObject)curRouteAlloc.get(0)).get("__ORACO__Route_Id_c");
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",routeId);
        }    
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return routeId ;
    }
}
