package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * A CG specific implementation of BaseMobileDataControl.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = getClass();
  private CollectionOfPersistenceObjects returnOrderLine;

  public void fetchOrderLinesForReturnOrder() {
    final String LOG_METHOD = "fetchOrderLinesForReturnOrder()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Keyed by product id, so the rebuilt collection holds one line per product. HashMap order is
    // not the fetch order, and a null product id gathers all such lines under a single key.
    HashMap<String, PersistenceObject> mProductIdToOrderLineHashMap = new HashMap<String, PersistenceObject>();
    ArrayList<String> searchByOrderIdQueryName =
      new ArrayList<String>(Arrays.asList("searchByOrderId"));
    // Only the first order detail record is fetched, and it serves just as a check that an order
    // exists before lines are loaded.
    fetchObjects("__ORACO__OrderDSD_cDetail", searchByOrderIdQueryName, 0, 1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects mOrderDetailCOP =
      (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
    // If no order detail is found, the method leaves the line collection and the return count
    // unchanged and never logs exit.
    if (!CommonUtilBean.isEmpty(mOrderDetailCOP)) {
      // An empty collection is created first because the fetch below overwrites the same key. The
      // merged lines are put back into this collection.
      createEmptyCollection("__ORACO__OrderLineDSD_cMaster");
      CollectionOfPersistenceObjects mNewOrderLineMasterCOP =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
      String mSearchText = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.searchText}");
      ArrayList<String> orderLineQueryNames = new ArrayList<String>(Arrays.asList("default"));
      if (!StringUtils.isEmpty(mSearchText)) {
        orderLineQueryNames.add("simpleSearch");
      }
      // Fetches at most 499 lines. The simple search query is added only when page flow scope
      // holds search text.
      fetchObjects("__ORACO__OrderLineDSD_cMaster",orderLineQueryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mOrderLineMasterCOP =
        (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
      if (!CommonUtilBean.isEmpty(mOrderLineMasterCOP)) {
        for (PersistenceObject mOrderLineMasterPO : mOrderLineMasterCOP) {
          String mProductId = (String) mOrderLineMasterPO.get("__ORACO__Product_Id_c");
          if (mProductIdToOrderLineHashMap.containsKey(mProductId)) {
            PersistenceObject mExistingOrderLinePO = mProductIdToOrderLineHashMap.get(mProductId);
            String mQuantity = (String) mOrderLineMasterPO.get("__ORACO__Quantity_c");
            String mPrice = (String) mOrderLineMasterPO.get("__ORACO__TotalPrice_c");
            String mExistingQuantity = (String) mExistingOrderLinePO.get("__ORACO__Quantity_c");
            String mExistingPrice = (String) mExistingOrderLinePO.get("__ORACO__TotalPrice_c");
            // The sum is only taken when both sides are non-empty, so an empty value on either
            // line leaves the first line's value unchanged.
            if(!StringUtils.isEmpty(mQuantity)&& !StringUtils.isEmpty(mExistingQuantity)){
              // Lines with the same product are merged into the first line seen for that product.
              // Quantities are summed as integers and total prices as BigDecimal. A non-numeric
              // string throws here and aborts the whole fetch, because this method has no try
              // block.
              Integer mTotalQuantity = Integer.parseInt(mQuantity)+Integer.parseInt(mExistingQuantity);
              mExistingOrderLinePO.put_internal("__ORACO__Quantity_c", mTotalQuantity.toString());
            }
            if(!StringUtils.isEmpty(mPrice)&& !StringUtils.isEmpty(mExistingPrice)){
              BigDecimal mTotalPrice = new BigDecimal(mPrice).add(new BigDecimal(mExistingPrice));
              mExistingOrderLinePO.put_internal("__ORACO__TotalPrice_c", mTotalPrice.toString());
            }
            mProductIdToOrderLineHashMap.put(mProductId, mExistingOrderLinePO);
          } else {
            mProductIdToOrderLineHashMap.put(mProductId, mOrderLineMasterPO);
          }
        }
        if (null != mProductIdToOrderLineHashMap && mProductIdToOrderLineHashMap.size() > 0) {
          // The count is the number of distinct products, not the number of fetched lines.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineReturnCount}", mProductIdToOrderLineHashMap.size());
          for (Map.Entry<String, PersistenceObject> mProductIdToOrderLineHashEntry : mProductIdToOrderLineHashMap.entrySet()) {
              PersistenceObject mOrderLineFinalPO = mProductIdToOrderLineHashEntry.getValue();
              //reduce quantity of the line item if has been already returned
              String mIsProductReturned = (String)mOrderLineFinalPO.get("__ORACO__IsOrderLineReturned_c");
              if("Y".equals(mIsProductReturned)){
                  String mReturnQuantityStr = (String)mOrderLineFinalPO.get("__ORACO__QuantityOfReturns_c");
                  String mTotalQuantityStr = (String)mOrderLineFinalPO.get("__ORACO__Quantity_c");
                  String mTotalPriceStr = (String)mOrderLineFinalPO.get("__ORACO__TotalPrice_c");
                  if(!StringUtils.isEmpty(mReturnQuantityStr) && !StringUtils.isEmpty(mTotalQuantityStr)&& !StringUtils.isEmpty(mTotalPriceStr)){
                      Integer mReturnQuantity = Integer.parseInt(mReturnQuantityStr);
                      Integer mTotalQuantity = Integer.parseInt(mTotalQuantityStr);
                      BigDecimal mTotalPrice = new BigDecimal(mTotalPriceStr);
                      // The remaining quantity can go to zero or below when returns meet or exceed
                      // the merged quantity. Such lines get a price of 0.0 but are still added to
                      // the collection.
                      mTotalQuantity =mTotalQuantity-mReturnQuantity;
                      mOrderLineFinalPO.put_internal("__ORACO__Quantity_c", mTotalQuantity.toString());
                      if(mTotalQuantity>0){
                        // Unit price comes from the merged total and the pre-return quantity
                        // string, rounded half-up to 2 places, then scaled by what remains.
                        // Example: total 30.00 over 3 units with 1 returned gives unit 10.00 and
                        // new total 20.00. Rounding before multiplying can drift the total by a
                        // few cents.
                        BigDecimal mUnitPrice = mTotalPrice.divide(new BigDecimal(mTotalQuantityStr),2,BigDecimal.ROUND_HALF_UP);
                        mTotalPrice = mUnitPrice.multiply(new BigDecimal(mTotalQuantity));
                        mOrderLineFinalPO.put_internal("__ORACO__TotalPrice_c", mTotalPrice.toString());
                      }else{
                        mOrderLineFinalPO.put_internal("__ORACO__TotalPrice_c", 0.0);
                      }
                  }
              }
              mNewOrderLineMasterCOP.add(mOrderLineFinalPO);
            }
          super.put("__ORACO__OrderLineDSD_cMaster", mNewOrderLineMasterCOP);
        }
      }else {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineReturnCount}", 0);
      }
    }
  }
  
  public void addOrderLinesToReturnOrder() {
    final String LOG_METHOD = "addOrderLinesToReturnOrder()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // An existing non-empty return collection is kept, so repeated calls add to earlier
      // selections instead of replacing them.
      returnOrderLine = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cReturn");
        if (returnOrderLine == null || returnOrderLine.isEmpty()) {
          createEmptyCollection("__ORACO__OrderLineDSD_cReturn");
          
          returnOrderLine =
          (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cReturn");
        }
        List listOfSelectedOrderLines =
        (List) AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
        if (null != listOfSelectedOrderLines && listOfSelectedOrderLines.size() > 0) {
          Iterator listOfSelectedOrderLinesIterator = listOfSelectedOrderLines.iterator();
          while (listOfSelectedOrderLinesIterator.hasNext()) {
            try {
              // Each selected row is expected to be a map holding a "bindings" map. A row of the
              // wrong shape throws and is logged, the remaining rows still go on, and that row is
              // dropped.
              HashMap<Object, Object> mOrderLinePO =
                (HashMap<Object, Object>) listOfSelectedOrderLinesIterator.next();
              HashMap<Object, Object> mOrderLineBindings =
                (HashMap<Object, Object>) mOrderLinePO.get("bindings");
              JSONObject empty = Utility.readJsonFromString("{}");
              TypeLibrary tlib = TypeLibrary.getInstance();
              PersistenceObject newOrderLine =
                new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cReturn"),
                                      empty, Boolean.valueOf(true));
              newOrderLine.setNewObject(true);
              String accountId =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
              newOrderLine.put("__ORACO__Account_Id_c", accountId);
              newOrderLine.put("__ORACO__Product_Id_c",
                               getValue(mOrderLineBindings, "__ORACO__Product_Id_c"));
              newOrderLine.put("__ORACO__Product_c",
                               getValue(mOrderLineBindings, "__ORACO__Product_c"));
              newOrderLine.put("__ORACO__UOM_c", getValue(mOrderLineBindings, "__ORACO__UOM_c"));
              newOrderLine.put("__ORACO__LegalEntity_Id_c",
                               getValue(mOrderLineBindings, "__ORACO__LegalEntity_Id_c"));
              newOrderLine.put("CurrencyCode",
                               getValue(mOrderLineBindings, "CurrencyCode"));
              newOrderLine.put("itemConditionVal", "(none)");
              newOrderLine.put("__ORACO__ProductCondition_c", "NONE");
              newOrderLine.put("__ORACO__TotalPrice_c",
                               getValue(mOrderLineBindings, "__ORACO__TotalPrice_c"));
              newOrderLine.put("__ORACO__DiscountedPrice_c",
                               getValue(mOrderLineBindings, "__ORACO__DiscountedPrice_c"));
              newOrderLine.put("__ORACO__Quantity_c",
                               getValue(mOrderLineBindings, "__ORACO__Quantity_c"));
              // The fetched quantity is kept as the upper limit for the return quantity the user
              // can enter.
              newOrderLine.putXXX("MaxQuantityLimit", getValue(mOrderLineBindings, "__ORACO__Quantity_c")); 
              
              String mTotalPrice = (String)getValue(mOrderLineBindings, "__ORACO__TotalPrice_c");
              String mQuantityStr = (String)getValue(mOrderLineBindings, "__ORACO__Quantity_c");
              if (!StringUtils.isEmpty(mQuantityStr) && !StringUtils.isEmpty(mTotalPrice)) {
                BigDecimal mQuantity = new BigDecimal(mQuantityStr);
                // A zero quantity would make the division throw, so the unit price falls back to
                // 0.00. Example: total 25.00 over quantity 3 gives 8.33.
                if(mQuantity.compareTo(BigDecimal.ZERO) != 0 ){
                  BigDecimal mUnitPrice =
                      new BigDecimal(mTotalPrice).divide(mQuantity, 2, BigDecimal.ROUND_HALF_UP);
                  newOrderLine.put("__ORACO__UnitPrice_c",mUnitPrice.toString());
                }else{
                  newOrderLine.put("__ORACO__UnitPrice_c",0.00);
                }
              }else{
                newOrderLine.put("__ORACO__UnitPrice_c",0.00);
              }
              // New lines go to the front, so the latest selection shows first.
              returnOrderLine.add(0, newOrderLine);
            }
            catch (Exception e) {
              CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
          }
        }
        //Clear the list after adding to return order
        AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}", null);
      super.put("__ORACO__OrderLineDSD_cReturn", returnOrderLine);
      String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
      if("Y".equals(tabletAccess)){
        String key = (String) AdfmfJavaUtilities.getELValue("#{bindings.key.inputValue}");
        // The return amount and size are refreshed only when tablet access is "Y".
        calculateOrderReturnAmount(key, null);
        CollectionOfPersistenceObjects returnOrderLineCollection =
          (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
        if (!CommonUtilBean.isEmpty(returnOrderLineCollection)) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderSize}",
                                        returnOrderLineCollection.size());
        }
      }
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cReturn");
      AdfmfJavaUtilities.flushDataChangeEvent();
    }
    catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void populateRouteSettlementOptional() {
    final String LOG_METHOD = "populateRouteSettlementOptional()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    CollectionOfPersistenceObjects mRouteDetailCOP =
      (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
    // Route detail is fetched only when not already loaded, so a cached route is not refetched for
    // a changed downloaded route id.
    if (CommonUtilBean.isEmpty(mRouteDetailCOP)) {
      String downloadedRouteId =
        (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
      // The query reads the route id from page flow scope, so it must be set before the fetch.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
      fetchObjects("__ORACO__Route_cDetail", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      mRouteDetailCOP =
          (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cDetail");
    }
    if(!CommonUtilBean.isEmpty(mRouteDetailCOP)){
        PersistenceObject mRouteDetailPO = (PersistenceObject)mRouteDetailCOP.get(0);
        String mRoutSettlmntOpt = (String)mRouteDetailPO.get("__ORACO__RoutSettlmntOpt_c");
        // The flag is inverted: a route marked "true" or "Y" disables route settlement, and any
        // other value, including null, enables it.
        if(null != mRoutSettlmntOpt && ("true".equals(mRoutSettlmntOpt) || "Y".equals(mRoutSettlmntOpt))){
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.EnableRouteSettlementForRoute}", "N");
        }else{
          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.EnableRouteSettlementForRoute}", "Y");    
        }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  //Sets the user's party name in the page flow scope.
  public void fetchRouteInventoryTransferObjects() {
    final String LOG_METHOD = "fetchRouteInventoryTransferObjects()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
    Object PartyName = userSettingsBean.get("PartyName");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}",
                                  PartyName);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  public void fetchRouteInventoryTransferPicker() {
    final String LOG_METHOD = "fetchRouteInventoryTransferPicker()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String downloadedRouteId =(String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", downloadedRouteId);
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("default");
    // Fetches at most 499 picker rows.
    fetchObjects("__ORACO__RouteInventoryTransfer_cInventoryProductPicker", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventoryTransfer_cInventoryProductPicker");
    updateSurplusOrGapQty(curRouteInventory);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  private void updateSurplusOrGapQty(CollectionOfPersistenceObjects curRouteInventory){
    if(null != curRouteInventory){
      // The count is set before the loop, so a row that throws later still leaves the full count
      // shown.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteInvCnt}", curRouteInventory.size());
      for(int i=0;i<curRouteInventory.size();i++){
        String vanProductId = (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__Product_Id_c");
        String sellableQtyStr= (String)((PersistenceObject)curRouteInventory.get(i)).get("__ORACO__SellableQuantity_c");
        // An empty or missing sellable quantity counts as 0. Any other non-integer value throws
        // here.
        if(null == sellableQtyStr || "".equals(sellableQtyStr)){
          sellableQtyStr ="0";
        }
        Integer sellableQty = new Integer(sellableQtyStr);
        //Required quantities per product are kept as JSON in the offline cache
        OfflineCache offCache = new OfflineCache();
        String requiredQtyStr = offCache.getPreference("RequiredQty");
       if(null ==requiredQtyStr){
         requiredQtyStr = "{}";
       }
        JSONObject shipmentLineProductMap = Utility.readJsonFromString(requiredQtyStr);
        Integer requiredQty = new Integer(0);
         try{
           // A value that is not an Integer falls back to 0. A product missing from the map gives
           // null, which is handled below.
           requiredQty = (Integer)shipmentLineProductMap.get(vanProductId);
         }catch(Exception e){
           requiredQty=0;
         }
        Integer surplusOrGapQty = new Integer(0);
        // Surplus or gap is sellable minus required. Example: sellable 5 and required 8 gives -3.
        // With no required entry it equals the sellable quantity.
        if(null != requiredQty){
          surplusOrGapQty = sellableQty-requiredQty;
          ((PersistenceObject)curRouteInventory.get(i)).putXXX("SurplusOrGapQty", surplusOrGapQty);
        }else{
          surplusOrGapQty = sellableQty;
          ((PersistenceObject)curRouteInventory.get(i)).putXXX("SurplusOrGapQty", surplusOrGapQty);
        }
      }
    }
  }
  public String getProductName(String productId){
    final String LOG_METHOD = "getProductName()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String productName = null;
    // The query finds the product through the page flow scope id, so it must be set first.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productId}", productId);
    ArrayList<String> queryNames = new ArrayList<String>();
    queryNames.add("queryByProductId");
    fetchObjects("__ORACO__RouteInventory_cMaster", queryNames, 0, 1, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
    CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects) super.get("__ORACO__RouteInventory_cMaster");
    if(!CommonUtilBean.isEmpty(curRouteInventory)){
      PersistenceObject product = (PersistenceObject)curRouteInventory.get(0);
      // The id is checked again against the fetched row. A row with a null product id throws here,
      // and a mismatch returns null.
      if(((String)product.get("__ORACO__Product_Id_c")).equals(productId)){
        productName = ((String)product.get("__ORACO__Product_c"));
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return productName;
  }
  public void searchRouteInventoryTransferPicker() {
    final String LOG_METHOD = "searchRouteInventoryTransferPicker()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Points the inherited search at the picker type before search runs.
    super.typeNameList[0] = "__ORACO__RouteInventoryTransfer_cInventoryProductPicker";
    search();
    CollectionOfPersistenceObjects curRouteInvs =
      (CollectionOfPersistenceObjects)super.get("__ORACO__RouteInventoryTransfer_cInventoryProductPicker");
    updateSurplusOrGapQty(curRouteInvs);
    // The searched flag is reset once results have been refreshed.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.hasSearched}", "N");
    providerChangeSupport.fireProviderRefresh("__ORACO__RouteInventoryTransfer_cInventoryProductPicker");
    AdfmfJavaUtilities.flushDataChangeEvent();
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
}
