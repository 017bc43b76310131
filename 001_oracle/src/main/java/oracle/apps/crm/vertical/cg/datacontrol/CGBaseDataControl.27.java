package oracle.apps.crm.vertical.cg.datacontrol;
import java.util.ArrayList;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.adfmf.util.XliffResourceBundle;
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

/**
 * The purpose of this class is to implement Consumer Goods DSD Specific DataControl Operations.
 */
public class CGBaseDataControl
  extends BaseMobileDataControl
{
  @SuppressWarnings("all")
  private final Class LOG_CLASS = this.getClass();
  
  /**
   * Resource bundle
   */
  public static final ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
  private CollectionOfPersistenceObjects returnOrderLine;
  
  
  protected void processRouteInventory(Boolean setShowVanInv) {
    // Checked exceptions thrown in the body are rethrown unchecked
    try {
      final String LOG_METHOD="processRouteInventory()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      boolean callFilterRouteInv=false;

      String savedSearch = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
      if (null == savedSearch) {
        savedSearch = "ALL";
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearch}", savedSearch);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchText}", resourceBundle.getString("OLabel.AllItems"));
      }else {
        callFilterRouteInv=true;
      }

      Integer rowCount = new Integer(0);
      Integer nonSellableCount=new Integer(0);
      Integer merchMaterialCount=new Integer(0);
      OfflineCache offCache = new OfflineCache();
      
      //Fetch the Preference records
      String requiredQtyStr = offCache.getPreference("RequiredQty");
      if (null == requiredQtyStr) {
        requiredQtyStr="{}";
      }

      JSONObject shipmentLineProductMap = Utility.readJsonFromString(requiredQtyStr);
      String sellableProductsStr = offCache.getPreference("SellableProducts");
      if (null == sellableProductsStr) {
        sellableProductsStr="{}";
      }

      JSONObject sellableProductMap = Utility.readJsonFromString(sellableProductsStr);
      //Fetch the Route Inventory records
      CollectionOfPersistenceObjects curRouteInventory =
        (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");
      if (null != curRouteInventory) {
        for (int i = 0; i < curRouteInventory.size(); i++) {
          String vanProductId =
            (String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__Product_Id_c");
          String inventoryType =
            (String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
          String sellableProd="true";
          if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType)) {
            merchMaterialCount++;
            // Merchandising material is never sellable, whatever the SellableProducts preference
            // says; it is counted separately and excluded from the visible row count.
            sellableProd="false";
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("SellableProd", sellableProd);
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("MerchMaterial", "true");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderMerchMaterial}", "true");
          }else {
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("MerchMaterial", "false");
           //Find sellable products 
            try {
              // A product missing from the SellableProducts map yields a lookup failure, which the
              // catch turns into "true", so unlisted products default to sellable.
              sellableProd = (String) sellableProductMap.get(vanProductId);
              if ("false".equals(sellableProd)) {
                nonSellableCount++;
              }
            } catch (Exception e) {
              // Any lookup failure leaves the product sellable, so only an explicit "false" in the
              // preference marks it non-sellable.
              sellableProd = "true";
            }
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("SellableProd", sellableProd);
          }
          String totalQtyStr=(String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__TotalQuantity_c");
          if( null == totalQtyStr || "".equals(totalQtyStr) ){
             totalQtyStr="0";
          }
          Integer totalQty=new Integer(totalQtyStr);
          
          String sellableQtyStr=(String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c");
          if( null == sellableQtyStr || "".equals(sellableQtyStr)){
            sellableQtyStr="0";
          }
          Integer sellableQty=new Integer(sellableQtyStr);
          
          String unSellableQtyStr=(String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__UnsellableQuantity_c");
          if(null == unSellableQtyStr || "".equals(unSellableQtyStr)){
            unSellableQtyStr="0";
          }
          Integer unSellableQty=new Integer(unSellableQtyStr);
          
          // Non-sellable stock counts only its unsellable quantity; otherwise both quantities add
          // up, e.g. 7 sellable and 2 unsellable give 9.
          if ("false".equals(sellableProd)) {
                     totalQty= unSellableQty;
                  }else {
                       totalQty=sellableQty+unSellableQty;
                  }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("SellableQuantityOrig", sellableQty);
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("UnsellableQuantityOrig", unSellableQty);
          //Fetch the transient data 
          String mTransientData = (String) ((PersistenceObject) curRouteInventory.get(i)).getTransientData();
          JSONObject mTransientJson = new JSONObject();
          if(null != mTransientData && mTransientData.length()>0){
            mTransientJson = Utility.readJsonFromString(mTransientData);
          }
          Integer initialCount= null;
          try{
            initialCount = (Integer)mTransientJson.get("InitialCount");
          } catch (Exception e) {
            initialCount=null;
          }

          // The first time a row is seen, the current total is frozen as InitialCount and the
          // reload counters start at zero; later runs keep these stored values so adjustments are
          // measured against the first reading.
          if (null==initialCount) {
            //If initial count is not set, set it to readed value
            initialCount=totalQty;
            mTransientJson.put("InitialCount", initialCount);
            mTransientJson.put("CurrentInventoryCount", totalQty);
            mTransientJson.put("Reload_LoadQty", new Integer(0));
            mTransientJson.put("Reload_UnloadSellableQty", new Integer(0));
            mTransientJson.put("Reload_UnloadUnsellableQty", new Integer(0));
            
            ((PersistenceObject) curRouteInventory.get(i)).put("__transientData", mTransientJson.toString());
          }
          
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("InitialCount", initialCount);
          
          Integer currentInvCount=null;
          try{
            currentInvCount = (Integer)mTransientJson.get("CurrentInventoryCount");
          } catch (Exception e) {
            currentInvCount=new Integer("0");
          }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("CurrentInventoryCount", currentInvCount);
          
          Integer actualQty=sellableQty+unSellableQty;
          //For non sellable products, consdier actual quantity as unsellable quantity
          if ("false".equals(sellableProd)) {
             actualQty=unSellableQty;
          }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("ActualCount", actualQty);
          
          // Adjustment is the change since the first reading, e.g. actual 9 against an initial
          // count of 12 gives -3.
          Integer adjustmentQty=actualQty-initialCount;
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("AdjustmentCount", adjustmentQty);
          
          // Reload adjustment compares against the stored current inventory count rather than the
          // initial count, so it tracks changes since the last reload.
          Integer reloadAdjustmentQty=actualQty-currentInvCount;
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_AdjustmentQty", reloadAdjustmentQty);
          
          //Fetch the load qty and unload qtys
          Integer reloadLoadQty=null;
          try{
            reloadLoadQty = (Integer)mTransientJson.get("Reload_LoadQty");
          } catch (Exception e) {
            reloadLoadQty=new Integer("0");
          }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_LoadQty", reloadLoadQty);
          //Keep the original load quantity.
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_LoadQtyOrig", reloadLoadQty);
          
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("__ORACO__AuxiliaryAttribute01_c", reloadLoadQty);
          
          Integer unloadSellableQty=null;
          try{
            unloadSellableQty = (Integer)mTransientJson.get("Reload_UnloadSellableQty");
          } catch (Exception e) {
            unloadSellableQty=new Integer("0");
          }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_UnloadSellableQty", unloadSellableQty);
          
          
          //Keep the original unloadSellableQty quantity.
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_UnloadSellableQtyOrig", unloadSellableQty);
         
          Integer unloadUnsellableQty=null;
          try{
            unloadUnsellableQty = (Integer)mTransientJson.get("Reload_UnloadUnsellableQty");
          } catch (Exception e) {
            unloadUnsellableQty=new Integer("0");
          }
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_UnloadUnsellableQty", unloadUnsellableQty);
          //Keep the original unloadUnsellableQty quantity.
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_UnloadUnsellableQtyOrig", unloadUnsellableQty);
          
          //Total Unload Quantity
          Integer totalUnloadQty= unloadSellableQty+unloadUnsellableQty;
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_TotalUnloadQty", totalUnloadQty);
   
          //New Inventory Quantity
          Integer reloadNewInventoryQty = currentInvCount + reloadLoadQty - totalUnloadQty;
          ((PersistenceObject) curRouteInventory.get(i)).putXXX("Reload_NewInventoryQty", reloadNewInventoryQty);
          
          //Required/Approved Quantity
          Integer requiredQty=new Integer(0);
          try {
            // A product absent from the RequiredQty map yields a lookup failure, which the catch
            // turns into a required quantity of zero.
            requiredQty = (Integer)shipmentLineProductMap.get(vanProductId);
          } catch (Exception e) {
            requiredQty=0;
          }
          
          //Show/Hide Row
          Integer showVanInv = new Integer(0);
          if (setShowVanInv) {
            showVanInv++;
          }
          
          // Negative values mark a gap and positive values a surplus; filterRouteInventory selects
          // rows by this sign.
          Integer surplusOrGapQty=new Integer(0);
          if (null != requiredQty) {
            //Surplus/Gap Quantity
            surplusOrGapQty = sellableQty - requiredQty;
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("SurplusOrGapQty", surplusOrGapQty);
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("RequiredQty", requiredQty);
            if (setShowVanInv) {
              ((PersistenceObject) curRouteInventory.get(i)).putXXX("ShowVanInv", showVanInv);
             rowCount++;
            }
          } else {
            //Surplus Quantity
            surplusOrGapQty = sellableQty;
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("SurplusOrGapQty", surplusOrGapQty);
            ((PersistenceObject) curRouteInventory.get(i)).putXXX("RequiredQty", 0);
            if (setShowVanInv) {
              ((PersistenceObject) curRouteInventory.get(i)).putXXX("ShowVanInv", showVanInv);
              rowCount++;
            }
          }
          
          //Update the transient data
          mTransientJson.put("RequiredQty", requiredQty);
          mTransientJson.put("ActualCount", actualQty);
          mTransientJson.put("AdjustmentCount", adjustmentQty);
          mTransientJson.put("SellableProd", ((PersistenceObject) curRouteInventory.get(i)).getXXX("SellableProd"));
          mTransientJson.put("CurrentInventoryCount", currentInvCount);
          mTransientJson.put("Reload_AdjustmentQty", reloadAdjustmentQty);
          mTransientJson.put("Reload_LoadQty", reloadLoadQty);
          mTransientJson.put("Reload_TotalUnloadQty", totalUnloadQty);
          mTransientJson.put("Reload_NewInventoryQty", reloadNewInventoryQty);
          
          //Commit back the transient record
          ((PersistenceObject) curRouteInventory.get(i)).put("__transientData", mTransientJson.toString());
         
        } //End Looping Local Data
      }
     //Commit the changes to the database
     try{
        // A failure to store or commit is only printed, so the counters and filter below still run
        // on the in-memory rows.
        super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);
        super.commitType("__ORACO__RouteInventory_cMaster");
      }catch(Exception e){
        e.printStackTrace();
      }
      // Non-sellable and merchandising rows are subtracted because the visible count covers
      // sellable items only; rowCount grows only when setShowVanInv is true, so the result can go
      // negative when it is false.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowCount}", rowCount-nonSellableCount-merchMaterialCount);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.nonSellableCount}", nonSellableCount);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchMaterialCount}", merchMaterialCount);
      
      // The filter runs only when a saved search already existed; on first entry the search
      // defaults to ALL and every row keeps the ShowVanInv value set above.
      if (callFilterRouteInv) {
          filterRouteInventory();
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    } catch (Throwable thrown) {
      // Checked exceptions thrown in the body are rethrown unchecked.
      throw rethrow$(thrown);
    }
  }
  
  protected void processRouteInvTrans(){
  }
  
  protected void filterRouteInventory() {
    final String LOG_METHOD="applyFilterRouteInventory()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Refreshes the reason lists before the rows are filtered.
    fetchRouteInvTransType();
    String savedSearch = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.savedSearch}");
    Integer rowCount = new Integer(0);
    Integer nonSellableCount=new Integer(0);
    Integer merchMaterialCount=new Integer(0);
    CollectionOfPersistenceObjects curRouteInventory =
      (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");
    if (curRouteInventory!=null) {
      for (int i = 0; i < curRouteInventory.size(); i++) {
        
        Integer showVanInv = new Integer(0);
        
        // Matching is by substring of the upper-cased search name, so a name that contains more
        // than one keyword can satisfy several branches and count a row more than once.
        if (savedSearch.toUpperCase().contains("ALL")) {
          showVanInv++;
          rowCount++;
        }else{
          // SurplusOrGapQty is read back as a String; a null or empty value counts as zero and
          // matches neither the gap nor the surplus filter.
          String surplusOrGapQtyStr=(String)((PersistenceObject) curRouteInventory.get(i)).get("SurplusOrGapQty");
          Integer surplusOrGapQty=new Integer(0);
          if (null != surplusOrGapQtyStr && ! "".equals(surplusOrGapQtyStr)) {
            surplusOrGapQty = new Integer(surplusOrGapQtyStr);
          }
          if (savedSearch.toUpperCase().contains("GAP") && surplusOrGapQty < 0) {
            showVanInv++;
            rowCount++;
          }
          if (savedSearch.toUpperCase().contains("SURPLUS") && surplusOrGapQty >0) {
            showVanInv++;
            rowCount++;
          }
        }
        String inventoryType =
          (String) ((PersistenceObject) curRouteInventory.get(i)).get("__ORACO__InventoryType_c");
        boolean merchMaterial=false;
        if ("ORA_ACO_ROUTE_INV_TYPE_MERCH".equals(inventoryType) ) {
           merchMaterialCount++;
           merchMaterial=true;
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderMerchMaterial}", "true");
        }
        String sellableProd = (String) ((PersistenceObject) curRouteInventory.get(i)).get("SellableProd");
        // Merchandising rows are also stored as non-sellable, so they are excluded here to avoid
        // counting them twice.
        if ("false".equals(sellableProd) && ! merchMaterial) {
          nonSellableCount++;
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.renderNonSellable}", Boolean.TRUE);
        }
        //Update ShowVanInv attribute
        ((PersistenceObject) curRouteInventory.get(i)).putXXX("ShowVanInv", showVanInv);
      }
    }
    // When several keywords match, the last matching label wins: SURPLUS over GAP over ALL.
    if (savedSearch.toUpperCase().contains("ALL")) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchText}", resourceBundle.getString("OLabel.AllItems"));
      }
      if (savedSearch.toUpperCase().contains("GAP")) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchText}", resourceBundle.getString("OLabel.ItemswithDeficit"));
      }
      if (savedSearch.toUpperCase().contains("SURPLUS")) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.savedSearchText}", resourceBundle.getString("OLabel.ItemswithSurplus"));
      }
    
     
    super.put("__ORACO__RouteInventory_cMaster", curRouteInventory);
    // As in processRouteInventory, non-sellable and merchandising rows are taken out of the
    // visible count.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowCount}", rowCount-nonSellableCount-merchMaterialCount);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.nonSellableCount}", nonSellableCount);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.merchMaterialCount}", merchMaterialCount);
    //Notify the UI with data refresh
    providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventory_cMaster");
    // Pushes the refresh out right away instead of waiting for the current request to finish.
    AdfmfJavaUtilities.flushDataChangeEvent();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  protected void fetchRouteInvTransType() {
    ArrayList<String> queryNames = new ArrayList<String>();
    // In demo mode no query names are passed to the fetch.
    if (! isDemoMode()) {
      queryNames.add("ORA_ACO_INVTRANS");
    }
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.LookupType}", "ORA_ACO_INVTRANS");
    // Fetches at most 500 lookup rows, positions 0 to 499, using the data control's current fetch
    // policy.
    this.fetchObjects("Lookups", queryNames, 0, 499, "default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
    
    ArrayList<SelectItem> sellableReasonList = new ArrayList<SelectItem>();
    ArrayList<SelectItem> unSellableReasonList = new ArrayList<SelectItem>();
    CollectionOfPersistenceObjects routeInvTransType =
      (CollectionOfPersistenceObjects) super.get("Lookups");
    if (routeInvTransType!=null) {
      for (int i = 0; i < routeInvTransType.size(); i++) {
        String label=(String) ((PersistenceObject) routeInvTransType.get(i)).get("Meaning");
        String value=(String) ((PersistenceObject) routeInvTransType.get(i)).get("LookupCode");
        // The same SelectItem instance is shared by both lists, so the sellable and unsellable
        // reasons always match.
        SelectItem si = new SelectItem(value,label);
        sellableReasonList.add(si);
        unSellableReasonList.add(si);
      }
     
    }
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.SellableReasonList}", sellableReasonList);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.UnsellableReasonList}", unSellableReasonList);
  }
  
  /**
   * purpose of this method is to add total inventory to return order
   */
  public void addInventoryToReturnOrder() {
    final String LOG_METHOD = "addInventoryToReturnOrder()";
    try {

      returnOrderLine = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cReturn");
      // An empty collection is recreated as well as a missing one, so the order bean always
      // receives a collection it can add lines to.
      if (returnOrderLine == null || returnOrderLine.isEmpty()) {
        createEmptyCollection("__ORACO__OrderLineDSD_cReturn");
        returnOrderLine = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cReturn");
      }
      
      __ORACO__OrderDSD_cBean orderService = new __ORACO__OrderDSD_cBean();
      // The bean may return a different collection, so the field is replaced with its result
      // before it is stored back.
      returnOrderLine = orderService.addInventoryToReturnOrder(returnOrderLine);

      // Update the local collection
      super.put("__ORACO__OrderLineDSD_cReturn", returnOrderLine);
      // Notify the UI with data refresh
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cReturn");
      AdfmfJavaUtilities.flushDataChangeEvent();
      String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
      // Return amount and line count are recalculated only for tablet access; other layouts keep
      // their previous values.
      if ("Y".equals(tabletAccess)) {
        String key = (String) AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
        this.calculateOrderReturnAmount(key, null);
        CollectionOfPersistenceObjects returnOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cReturn");
        // returnOrderSize is left unchanged when the collection is empty, so it can still show an
        // earlier count.
        if (!CommonUtilBean.isEmpty(returnOrderLineCollection)) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderSize}", returnOrderLineCollection.size());
        }
      }
    } catch (Exception e) {
      // Failures are logged and not rethrown, so the caller sees no error and the exit log still
      // runs.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
