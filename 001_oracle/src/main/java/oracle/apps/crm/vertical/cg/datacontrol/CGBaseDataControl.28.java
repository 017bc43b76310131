package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
  private final Class LOG_CLASS = getClass();

  // Order Return 
  private AppUtilBean appUtilBean = new AppUtilBean();
  private CollectionOfPersistenceObjects returnOrderLine;
  private CollectionOfPersistenceObjects returnOrder;
  
  /**
   * Delete Order Item from Return Order collection.
   * <p>
   * Update the count of Total Amount of the Order.
   *
   * @param rowKey
   *            Row key value
   */
  protected void deleteReturnOrderItem(String rowKey) {
    final String LOG_METHOD = "deleteReturnOrderItem()";
    try {
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      PersistenceObject po =
        _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn"),
                         rowKey);

      // Subtracts the line total from the running order total before removing the line, so the
      // total stays in step with the lines. A null total in page flow scope or a non-numeric line
      // price throws, and the catch leaves the line in place.
      BigDecimal mAllTotal = BigDecimal.ZERO;
      mAllTotal =
          (BigDecimal)AdfmfJavaUtilities.getELValue("#{pageFlowScope.totalOrderAmount}");
      BigDecimal mTotalPrice =
          new BigDecimal((String)po.get("__ORACO__TotalPrice_c"));
      mAllTotal = mAllTotal.subtract(mTotalPrice);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalOrderAmount}",
                                    mAllTotal);
      
      // Removes from the field collection; the count below reads the collection back through the
      // data control, so both must refer to the same lines for the count to drop.
      returnOrderLine.remove(po);
      
      /* Return Order
       * Update the remaining line count and, on tablets, keep the line that
       * was expanded before the delete as the current row.
       */
      Integer returnOrderSize = 0;
      CollectionOfPersistenceObjects cop = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn");
      if (!CommonUtilBean.isEmpty(cop))
        returnOrderSize = cop.size();
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderSize}", returnOrderSize);
      
      String tabletAccess =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
      if ("Y".equals(tabletAccess)) {
        String mExpandedRowKey =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.expanded}");
        // Re-select the expanded row only when a different row was deleted; if the expanded row
        // itself was deleted there is nothing left to re-select.
        if (null != rowKey && null != mExpandedRowKey &&
            !rowKey.equals(mExpandedRowKey)) {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                        mExpandedRowKey);
          AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey1.execute}");
        }
      }

      // Refresh the provider so the list drops the deleted line and shows the new total.
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cReturn");
      AdfmfJavaUtilities.flushDataChangeEvent();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }

  /*
   * Order Return - Submit Order Return
   */
  @SuppressWarnings("unchecked")
  public String submitReturnOrder() {
    final String LOG_METHOD = "submitReturnOrder()";

    PersistenceObject newOrderPO = null;

    TypeLibrary tlib = TypeLibrary.getInstance();
    JSONObject empty = Utility.readJsonFromString("{}");
    // Zero with two decimals, written as the total discount of every return line.
    BigDecimal mZeroBigDecimal = new BigDecimal(0);
    mZeroBigDecimal = mZeroBigDecimal.setScale(2, RoundingMode.HALF_UP);

    String mCurrencyCode = null;
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    boolean hasFailed = false;
    
    String defaultAction = "backFromSubmit";
  
    try {
      createEmptyCollection("__ORACO__OrderDSD_cReturn");
      returnOrder =
          (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cReturn");
      // Without a line collection there is nothing to return, so leave without creating the
      // header.
      if (returnOrder == null || returnOrderLine == null)
          return defaultAction;
      
      String accountId =
        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      String mReturnOrderSource = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderReturnSource}");
    
      if (null != accountId) {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}",
                                      accountId);
        ArrayList<String> queryNameAccount = new ArrayList<>();
        queryNameAccount.add("default");
        // Reads the account's currency; the fewer-detail query takes the account id from page flow
        // scope set just above. With no account or no record the currency stays null on the header
        // and on every line.
        fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 1,
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mAllAccountRecords =
          (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
        if (!CommonUtilBean.isEmpty(mAllAccountRecords)) {
          PersistenceObject mCurrentAccount =
            (PersistenceObject)mAllAccountRecords.get(0);
          mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
        }
      }

      /* Order
       */
      newOrderPO =
          new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderDSD_cReturn"),
                                empty, Boolean.valueOf(true));
      newOrderPO.setNewObject(true);
      newOrderPO.put_internal("__ORACO__Account_Id_c", accountId);
      newOrderPO.put_internal("__ORACO__OrderType_c",
                              "ORA_ACO_ORDER_TYPE_RETURN");
      newOrderPO.put_internal("__ORACO__RequestedDate_c",
                              DateTimeUtil.dateToString(new java.util.Date()));
      newOrderPO.put_internal("__ORACO__OrderRevisionDate_c",
                              DateTimeUtil.dateToString(new java.util.Date()));
      newOrderPO.put_internal("LastUpdateDate",
                              DateUtils.currentTimeToString());
     
      // Generate SourceSystem and SourceSystemNumber, RecordName 
      int mRevisionNumber = 1;
      int mSourceSystemNumber = AppUtilBean.generateSourceSystemNumber();
      String mSourceSystem = AppUtilBean.getSourceSystem();

      newOrderPO.put_internal("__ORACO__OrderRN_c", mRevisionNumber);
      newOrderPO.put_internal("__ORACO__OrderSS_c", mSourceSystem);
      newOrderPO.put_internal("__ORACO__OrderSSN_c", mSourceSystemNumber);
      String mRecordName = AppUtilBean.generateShortRecordName(newOrderPO.get("__ORACO__OrderSSN_c"),
                                                               mRevisionNumber);
      newOrderPO.put_internal("RecordName", mRecordName);
      
      // Remaining Order details.
      newOrderPO.put_internal("__ORACO__ProcessStatus_c",
                              "ORA_ACO_PROCESS_STATUS_READY");
      newOrderPO.put_internal("__ORACO__CancelRequestFlag_c", false);
      newOrderPO.put_internal("__ORACO__UpdateRequestFlag_c", false);

      BigDecimal amount =
        (BigDecimal)AdfmfJavaUtilities.getELValue("#{pageFlowScope.totalOrderAmount}");
      newOrderPO.put_internal("__ORACO__OrderAmount_c", amount);
      newOrderPO.put_internal("CurrencyCode", mCurrencyCode);
      newOrderPO.put_internal("__ORACO__Currency_c", mCurrencyCode);
     
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String mUserName = (String)userSettingsBean.get("UserName");
      newOrderPO.put_internal("__ORACO__Owner_c", mUserName);

      OfflineCache offCache = new OfflineCache();
      String mRouteId = offCache.getPreference("__ORACO__Route_Id_c");
      newOrderPO.put_internal("__ORACO__Route_Id_c", mRouteId);

      // Return Reason and Return Receipt Number
      String returnReasonCode =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderReturnReasonValue}");
      newOrderPO.put_internal("__ORACO__ReturnReason_c", returnReasonCode);
      String returnReceiptNumber =
          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.receiptNumber}");
      newOrderPO.put_internal("__ORACO__CustomerPONumber_c",
                              returnReceiptNumber);
      
      HashMap<String, String> mOrderTypeLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_TYPE");
      // The display value comes from the order type lookup; if the code is missing from the lookup
      // the status value is null.
      newOrderPO.put("__transientData", JSONOfOrderStatusTransient("ORA_ACO_ORDER_TYPE_RETURN", 
                                                                   mOrderTypeLookupCode.get("ORA_ACO_ORDER_TYPE_RETURN")));
       
      // Order By Order Source 
      if ("RETURN_BY_ORDER".equals(mReturnOrderSource)) {
        ArrayList<String> searchByOrderIdQueryName = new ArrayList<String>(Arrays.asList("searchByOrderId"));
        fetchObjects("__ORACO__OrderDSD_cDetail", searchByOrderIdQueryName, 0,
                     1, null, TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects mOrderDetailCOP =
          (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");  
        if (!CommonUtilBean.isEmpty(mOrderDetailCOP) ) {
          PersistenceObject mOrderDetailPO =
            (PersistenceObject)mOrderDetailCOP.get(0);
          if (null != mOrderDetailPO) {
            newOrderPO.put_internal("__ORACO__OrigOrderId_c", mOrderDetailPO.get("Id"));
            newOrderPO.put_internal("__ORACO__OrigRecordName_c", mOrderDetailPO.get("RecordName"));
            newOrderPO.put_internal("__ORACO__OrigOrderSS_c", mOrderDetailPO.get("__ORACO__OrderSS_c"));
            newOrderPO.put_internal("__ORACO__OrigOrderSSN_c", mOrderDetailPO.get("__ORACO__OrderSSN_c"));
            newOrderPO.put_internal("__ORACO__OrigOrderRN_c", mOrderDetailPO.get("__ORACO__OrderRN_c"));
          }
        }  
      }
    
      String objectName = "Order";
      copySignatureToAttachment(newOrderPO, objectName, true);
        
      // Prepare Order Record along with Order Lines for OPA
      returnOrder.add(0, newOrderPO);
      HashMap<String, CollectionOfPersistenceObjects> objColMap =
        new HashMap<String, CollectionOfPersistenceObjects>();
      objColMap.put("__ORACO__OrderDSD_c", returnOrder);
      objColMap.put("__ORACO__OrderDSD_c/" + "__ORACO__OrderLineDSD_c",
                    returnOrderLine);
      executeOPARule("ORA_ACO_SALES_ORDER", "ORA_ACO_RETURN_PRODUCTS",
                     "__ORACO__OrderDSD_c", objColMap);
      // An OPA rule failure sets this flag; returning here leaves nothing saved and both
      // collections uncleared, so the user can retry.
      if ("Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}")))
          return defaultAction;

      // Persist Order Record
      super.put("__ORACO__OrderDSD_cReturn", returnOrder);
    
      // Execute Script to persist Order Record
      if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c",
                                "__ORACO__OrderDSD_cReturn", 0,
                                scriptOutcomeMsgs)) {
        super.commitType("__ORACO__OrderDSD_cReturn");
        raiseAfterSaveEvent("__ORACO__OrderDSD_c",
                            "__ORACO__OrderDSD_cReturn", 0,
                            scriptOutcomeMsgs);
      } else {
        hasFailed = true;
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "Error with script execution for Order Edit. Do not proceed with order lines edit");
      }

      // On a header script failure the lines are never processed and an empty outcome keeps the
      // user on the page.
      if (hasFailed) {
        ScriptingUtil.showAlert(scriptOutcomeMsgs);
        return "";
      }
      
      // Re-read the header from the collection after the save so the Id it now carries becomes the
      // parent key for every line below; the object put into the collection earlier is not relied
      // on for it.
      newOrderPO = (PersistenceObject)returnOrder.get(0);
      String orderId = (String)newOrderPO.get("Id");

      int lineNumber = 1;
      
      // Hash Map to Store Product and its Quantity
      HashMap<String, String> mProductQuantityHashMap = new HashMap<String, String>();
    
      /* Order Line                         
       */
      for (PersistenceObject currentOrderLinePO : returnOrderLine) {

        // Generate RecordName, SourceSystem and SourceSystemNumber
        int mnRevisionNumber = 1;
        int mnSourceSystemNumber = AppUtilBean.generateSourceSystemNumber();
        String mnSourceSystem = AppUtilBean.getSourceSystem();
        
        String defaultString = getUserProfileValue("__ORACO__CREDIT_LISTPRICE");
        Boolean storeCreditEnabled = 
          (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.storeCreditEnabled}");

        // __ORACO__CREDIT_LISTPRICE Profile Value is Y 
        if (null != storeCreditEnabled && "Y".equals(defaultString) && storeCreditEnabled) {
            CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, " __ORACO__CREDIT_LISTPRICE Profile Value is Y ");
            createStoreCreditForReturnOrder(mnRevisionNumber, mnSourceSystem, mnSourceSystemNumber,
                                            currentOrderLinePO, accountId);
        }
        
        // __ORACO__CREDIT_LISTPRICE Profile Value is N
        else if (null != storeCreditEnabled && storeCreditEnabled) {
            CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, " __ORACO__CREDIT_LISTPRICE Profile Value is N ");
            createStoreCreditTransactionForReturnOrder(mnRevisionNumber, mnSourceSystem, mnSourceSystemNumber,
                                                       currentOrderLinePO);
        }

        String unitPrice = (String)currentOrderLinePO.get("__ORACO__UnitPrice_c");
        String totalPrice =
          (String)currentOrderLinePO.get("__ORACO__TotalPrice_c");

        currentOrderLinePO.setNewObject(true);
        currentOrderLinePO.put_internal("__ORACO__OrderNumber_c", mRecordName);
        currentOrderLinePO.put_internal("__ORACO__Order_Id_c", orderId);
        // Line numbers start at 1 and rise by one per line in collection order, so three lines get
        // 1, 2 and 3.
        currentOrderLinePO.put_internal("__ORACO__OrderLineLN_c", lineNumber++);
        currentOrderLinePO.put_internal("__ORACO__OrderLineRN_c", mRevisionNumber);
        currentOrderLinePO.put_internal("__ORACO__OrderLRevisionDate_c",
                                        DateTimeUtil.dateToString(new java.util.Date()));
        currentOrderLinePO.put_internal("CurrencyCode", mCurrencyCode);
        currentOrderLinePO.put_internal("__ORACO__Currency_c", mCurrencyCode);
        // Lines take the header's source system and number, not the per-line values generated at
        // the top of the loop; those are used only for the store credit records.
        currentOrderLinePO.put_internal("__ORACO__OrderLineSS_c", mSourceSystem);
        currentOrderLinePO.put_internal("__ORACO__OrderLineSSN_c", mSourceSystemNumber);
        currentOrderLinePO.put_internal("RecordName",
                                        AppUtilBean.generateRecordName());
        currentOrderLinePO.put_internal("__ORACO__TotalDiscount_c",
                                        mZeroBigDecimal);
        currentOrderLinePO.put_internal("__ORACO__UnitPrice_c", unitPrice);
        currentOrderLinePO.put_internal("__ORACO__Discount_c", "0");
        currentOrderLinePO.put_internal("__ORACO__TotalPrice_c", totalPrice);
        currentOrderLinePO.put_internal("__ORACO__DiscountedPrice_c",
                                        unitPrice);
        
        // Hash Map to Store Product and its Quantity
        mProductQuantityHashMap.put((String)currentOrderLinePO.get("__ORACO__Product_Id_c"),
                                    (String)currentOrderLinePO.get("__ORACO__Quantity_c"));
        
        // Update Van Inventory Collection
        String vanInvField = "__ORACO__UnsellableQuantity_c";
        // Any condition other than sellable, including a missing one, is counted into the
        // unsellable quantity.
        if ("ORA_ACO_PROD_COND_SELLABLE".equalsIgnoreCase((String)currentOrderLinePO.get("__ORACO__ProductCondition_c")))
          vanInvField = "__ORACO__SellableQuantity_c";
        updateVanInventoryCount((String)currentOrderLinePO.get("__ORACO__Product_Id_c"),
                                (String)currentOrderLinePO.get("__ORACO__Product_c"),
                                Integer.valueOf((String)currentOrderLinePO.get("__ORACO__Quantity_c")),
                                vanInvField, "ORA_ACO_INVTRANS_RETURN", false);
      }

      // Persist Order Line Record
      super.put("__ORACO__OrderLineDSD_cReturn", returnOrderLine);

      HashSet<Object> dirtyIds = new HashSet<>();

    
      // Execute Script to persist Order Line Record
      if (!hasFailed) {
        if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn"),
                                     dirtyIds, "RecordName",
                                     "__ORACO__OrderLineDSD_c",
                                     "__ORACO__OrderLineDSD_cReturn",
                                     scriptOutcomeMsgs)) {
          super.commitType("__ORACO__OrderLineDSD_cReturn");
          raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cReturn"),
                                 dirtyIds, "RecordName",
                                 "__ORACO__OrderLineDSD_c",
                                 "__ORACO__OrderLineDSD_cReturn",
                                 scriptOutcomeMsgs);
          // Update Order Line Record
          if (null != mProductQuantityHashMap &&
              mProductQuantityHashMap.size() > 0 &&
              "RETURN_BY_ORDER".equals(mReturnOrderSource)) {
            for (Map.Entry<String, String> mProductQuantity :
                 mProductQuantityHashMap.entrySet()) {
              String mProductId = mProductQuantity.getKey();
              String mQuantity = mProductQuantity.getValue();
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.productId}",
                                            mProductId);
              ArrayList<String> orderLineQueryNames = new ArrayList<String>(Arrays.asList("byProdandOrderId"));
              // The query reads the product id from page flow scope, so it must be set just above
              // before each fetch. Up to 499 matching original order lines are fetched, and every
              // one is marked returned and gets the full quantity added.
              fetchObjects("__ORACO__OrderLineDSD_cMaster",
                           orderLineQueryNames, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              CollectionOfPersistenceObjects mOrderLineMasterCOP =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
              if (!CommonUtilBean.isEmpty(mOrderLineMasterCOP)) {
                for (PersistenceObject mOrderLineDetailPO :
                     mOrderLineMasterCOP) {
                  if (null != mOrderLineDetailPO) {
                    mOrderLineDetailPO.put_internal("__ORACO__IsOrderLineReturned_c",
                                                    "Y");
                    String mReturnQuantityStr =
                      (String)mOrderLineDetailPO.get("__ORACO__QuantityOfReturns_c");
                    Integer mReturnQuantity = 0;
                    if (!StringUtils.isEmpty(mReturnQuantityStr))
                      mReturnQuantity =
                          Integer.parseInt(mReturnQuantityStr);
                    Integer mTotalReturnQuantity =
                      mReturnQuantity + Integer.parseInt(mQuantity);
                    mOrderLineDetailPO.put_internal("__ORACO__QuantityOfReturns_c",
                                                    mTotalReturnQuantity.toString());
                  }
                }
                // Committed once per product, after all matching original lines are updated.
                super.commitType("__ORACO__OrderLineDSD_cMaster");
              }
            }
          }
        } else {
          hasFailed = true;
          CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                       "Error with script execution for Order Line before save.");
        }
      }

      // Script messages are shown and both collections cleared whether or not the line save
      // failed, so a failed submit cannot be resubmitted with the same lines.
      ScriptingUtil.showAlert(scriptOutcomeMsgs);
      returnOrder.clear();
      returnOrderLine.clear();
    
      if (hasFailed) {
        return "";
      }

      // Populate Container Transactions for Return Products
      populateContainerTransactionForReturnProducts(accountId, mProductQuantityHashMap);
       
      // Banner Text
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.returnOrderId}", orderId);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", true);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                      CommonUtilBean.getMessage("ACO_RETURNORDER_SUBMISSION"));

      Boolean showInContactsApp = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
      // A null flag in application scope throws on unboxing here; the catch swallows it after the
      // order is already saved.
      if (showInContactsApp) {
          invokeContactsAppSignAction(orderId, "__ORACO__OrderDSD_c", mRecordName, "Order Return",
                                      accountId, "__ORACO__OrderLineDSD_c");
      }
    } catch (Exception e) {
      // Any exception still returns the default outcome, so the caller cannot tell a failed submit
      // from a successful one.
      e.printStackTrace();
    }

    return defaultAction;
  }
  
  /*
  * Create Location JSON for an Appointment
  */
  protected String locationJSONForAppt(String locationString) {
    try {
      final String LOG_METHOD = "locationJSONForAppt";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      JSONObject apptLocationJSON = new JSONObject();
      apptLocationJSON.put("modLocation", locationString);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      
      return apptLocationJSON.toString();
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }

  /**
   * Create JSON of  Order Status Transient
   * @param pOrderStatusCode
   * @param pOrderStatusValue
   * @return JSON string holding the order status code and value
   */
  protected String JSONOfOrderStatusTransient(String pOrderStatusCode, String pOrderStatusValue) {
    try {
      final String LOG_METHOD = "JSONOfOrderStatusTransient()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      String mOrderStatusTransientValue = null;
      JSONObject mOrderStatusJSONObj = new JSONObject(); 
      mOrderStatusJSONObj.put("OrderStatusCode",pOrderStatusCode);
      mOrderStatusJSONObj.put("OrderStatus",pOrderStatusValue);
    
      mOrderStatusTransientValue = mOrderStatusJSONObj.toString();
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         
      return mOrderStatusTransientValue; 
    } catch (Throwable undeclared$) {
      throw rethrow$(undeclared$);
    }
  }
}
