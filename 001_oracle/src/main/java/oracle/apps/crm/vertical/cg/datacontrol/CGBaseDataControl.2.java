package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Loads bulk shipment data for the inventory account. Results are passed to pages through EL page
 * flow and application scope variables, and collections are kept in the data control store under
 * their object names.
 */
public class CGBaseDataControl extends BaseMobileDataControl
{
  private final Class LOG_CLASS = this.getClass();

  @SuppressWarnings (value = "unchecked")
  public String fetchAllShipmentsForAccount()
  {
    try
    {
      String LOG_METHOD="fetchAllShipmentsForAccount()";
      CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

      //Get the complete shipment details
      String pAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
      // Later queries read their parameters from these EL variables, so each value must be set
      // before the fetchObjects call that uses it.
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isFromBulkShipment}", "Y");

      //Get the Name info of Account
      ArrayList<String> queryNameAccount = new ArrayList<String>();
      queryNameAccount.add("default");
      fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects mAllAccountRecords = (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail");
      // If several organization records come back, the name of the last one is the one kept.
      for(PersistenceObject mCurrentAccount: mAllAccountRecords)
      {
        String mAccountName = (String)mCurrentAccount.get("OrganizationName");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.accountName}", mAccountName);
      }

      ArrayList<String> queryName1 = new ArrayList<String>();
      queryName1.add("bulkShipments");
      fetchObjects("__ORACO__ShipmentDSD_cMaster", queryName1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects shipmentCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentDSD_cMaster");

      // With no shipments, the method returns an empty string instead of a fragment name, and no
      // line or order processing happens.
      if (CommonUtilBean.isEmpty(shipmentCollection))
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.BulkShipmentCollectionCount}", 0);
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShipmentDSD_cMaster");
        return "";
      }

      AdfmfJavaUtilities.setELValue("#{pageFlowScope.BulkShipmentCollectionCount}", shipmentCollection.size());
      List<String> mShipmentIds = processAllShipmentsForAccount(shipmentCollection);
      AdfmfJavaUtilities.setELValue("#{applicationScope.editedShipmentIds}", mShipmentIds);  //Set all the edited ShipmentIds


      //Get the ShipmentLine Details
      createEmptyCollection("__ORACO__ShipmentLineDSD_cMaster"); // initialize
      // This is a held reference to the fresh empty collection. The searches in the loop replace
      // the stored entry, and the merged result is put back by processAllShipmentLinesForAccount.
      CollectionOfPersistenceObjects mNewShipmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
      for(PersistenceObject shipmentPO : shipmentCollection)
      {
        String shipmentId = (String)shipmentPO.get("Id");
        String mShipmentStatus = (String)shipmentPO.get("ShipmentStatusCode");

        String mTransientData = (String)shipmentPO.getTransientData();
        String mSourceCaller = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.BulkShipmentCallSource}");
        // This skips shipments that processAllShipmentsForAccount gave no status code.
        if(null == mShipmentStatus) continue;

        //Skip obsolete orders when called from the delivery pick list
        if("DeliveryPickList".equals(mSourceCaller) && null != mTransientData)
        {
          JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
          String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
          if("OBSOLETE".equals(mOrderStatusCode))continue;
        }

        ArrayList<String> queryName2 = new ArrayList<String>();
        queryName2.add("searchByShipmentId");
        // The searchByShipmentId query reads this variable, so it must be set before the fetch.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.shipmentId}", shipmentId);
        fetchObjects("__ORACO__ShipmentLineDSD_cMaster", queryName2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects shipmentLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__ShipmentLineDSD_cMaster");
        if (!CommonUtilBean.isEmpty(shipmentLineCollection))
        {
          mNewShipmentLineCollection.addAll(shipmentLineCollection);
        }
      }

      // This must run before processOrderlinesForShipment, because its per-line lookups overwrite
      // the stored order line collection.
      processAllShipmentLinesForAccount(mNewShipmentLineCollection);

      //Get the orderlines
      processOrderlinesForShipment(mShipmentIds);

      FragmentBean mFragmentBean = new FragmentBean();
      String mTabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
      String pageFragmentName = "";
      // The tablet and phone layouts use different page definitions.
      if("Y".equals(mTabletAccess))
      {
        pageFragmentName = mFragmentBean.getFragment("BulkShipmentDeliveryOrderLineTabMasterPageDef");
      }
      else
      {
        pageFragmentName = mFragmentBean.getFragment("BulkShipmentDeliveryOrderLineMasterPageDef");
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.isRenderOrderFragment}", true);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShipmentDSD_cMaster");
      refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShipmentLineDSD_cMaster");
      return pageFragmentName;
    }
    catch (Throwable thrown)
    {
      // Checked and unchecked throwables alike are passed on through rethrow$.
      throw rethrow$(thrown);
    }
  }

  @SuppressWarnings (value = "unchecked")
  private void processOrderlinesForShipment(List<String> shipmentIds)
  {
    String LOG_METHOD="processOrderlinesForShipment()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    //Get the orderlines
    if (!shipmentIds.isEmpty())
    {
      createEmptyCollection("__ORACO__OrderDSD_cMaster");
      CollectionOfPersistenceObjects mNewOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");

      createEmptyCollection("__ORACO__OrderLineDSD_cMaster");
      CollectionOfPersistenceObjects mNewOrderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");

      //Get the shipment status lookups
      HashMap<String, String> mShipmentStatusLookups = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_STATUS");

      for (String shipmentId : shipmentIds)
      {
        //Get the orderId
        ArrayList<String> queryName1 = new ArrayList<String>();
        queryName1.add("QBEShipmentId");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentOrderId}", shipmentId);
        fetchObjects("__ORACO__OrderDSD_cMaster", queryName1, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects orderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cMaster");
        // This is a return, not a continue. The first shipment Id with no order ends the whole
        // method, so the puts at the end of this branch are skipped. Orders and lines gathered so
        // far stay only in the local collections.
        if (CommonUtilBean.isEmpty(orderCollection)) return;
        PersistenceObject orderPO = (PersistenceObject)orderCollection.get(0);
        String orderId = (String)orderPO.get("Id");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);

        ArrayList<String> queryNames3 = new ArrayList<String>();
        // In demo mode the invoice fetch runs with no named query.
        if(!isDemoMode())
        {
          queryNames3.add("getInvoiceByOrderId");
        }
        String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
        fetchObjects("__ORACO__InvoiceDSD_cMaster", queryNames3, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects invoiceCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");
        PersistenceObject invoicePO = null;
        if (!CommonUtilBean.isEmpty(invoiceCollection))
        {
          invoicePO = (PersistenceObject)invoiceCollection.get(0);
        }

        // An order whose invoice exists is shown as delivered. Otherwise it is shown as ready, and
        // the deliver and cancel actions are enabled.
        if (null != invoicePO && !invoicePO.isEmpty())
        {
          String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_DELIVERED");
          orderPO.putXXX("ShipmentStatus", shipmentStatus);
          orderPO.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_DELIVERED");
        }
        else
        {
          String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_READY");
          orderPO.putXXX("ShipmentStatus", shipmentStatus);
          orderPO.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_READY");
          //Set the Page Flow Variables
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isActivateShipments}", false);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.showDeliver}", true);
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCancelShipments}", true);
        }
        orderPO.putXXX("isOrderExpand", true);
        mNewOrderCollection.add(orderPO);

        if (null == orderPO || orderPO.isEmpty())
          continue;

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
        ArrayList<String> queryNames2 = new ArrayList<String>();
        queryNames2.add("default");
        fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames2, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
        if (null != orderLineCollection && !orderLineCollection.isEmpty())
        {
          for (PersistenceObject orderLinePO : orderLineCollection)
          {
            mNewOrderLineCollection.add(orderLinePO);
          }
        }
      }
      super.put("__ORACO__OrderDSD_cMaster", mNewOrderCollection);
      super.put("__ORACO__OrderLineDSD_cMaster", mNewOrderLineCollection);
    }
    else
    {
      createEmptyCollection("__ORACO__OrderLineDSD_cMaster");
      CollectionOfPersistenceObjects mNewOrderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
      super.put("__ORACO__OrderLineDSD_cMaster", mNewOrderLineCollection);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /**
   * Only shipments whose transient data carries OrderStatusCode OBSOLETE get their Id returned.
   * That Id list limits which orders and order lines the caller loads. It also becomes
   * applicationScope.editedShipmentIds.
   */
  private List<String> processAllShipmentsForAccount(CollectionOfPersistenceObjects shipmentCollection)
  {
    String LOG_METHOD="processAllShipmentsForAccount()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    List<String> shipmentIds = new ArrayList<String>();
    List<PersistenceObject> removalList = new ArrayList<PersistenceObject>();
    // These are the defaults for when no shipment is READY. A single READY shipment flips all
    // three flags, whatever order the shipments come in.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showDeliver}", false);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCancelShipments}", false);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.isActivateShipments}", true);
    
    try
    {
      if (!CommonUtilBean.isEmpty(shipmentCollection))
        
      {
        //Get the shipment status lookups
        HashMap<String, String> mShipmentStatusLookups = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_STATUS");

        // Each shipment is checked in this order: canceled with no transient data, then any
        // transient data, then READY, then DELIVERED. Transient data wins over the READY and
        // DELIVERED checks.
        for (PersistenceObject currentShipment : shipmentCollection)
        {
          boolean isValidShipment = false;
          String mTransientData = (String)currentShipment.getTransientData();
          // This branch and the next canceled branch give the same result. A canceled shipment
          // shows its cancel reason text, looked up from the reason code.
          if(null == mTransientData && "ORA_ACO_SHIPMENT_CANCELED".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
          {
            String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_CANCELED");
            currentShipment.putXXX("ShipmentStatus", shipmentStatus);
            currentShipment.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_CANCELED");
            currentShipment.putXXX("isEdit", false);
            
            //Set the Reason Code
            String mCancelReason = (String)currentShipment.get("__ORACO__CancellationReason_c");
            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCEL_REASON");
            currentShipment.putXXX("CancelReasonTxt", mStatusLookupCode.get(mCancelReason));
             
            isValidShipment = true;
          }
          else if(null != mTransientData)
          {
            if("ORA_ACO_SHIPMENT_CANCELED".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
            {
              String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_CANCELED");
              currentShipment.putXXX("ShipmentStatus", shipmentStatus);
              currentShipment.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_CANCELED");
              currentShipment.putXXX("isEdit", false);
              
              //Set the Reason Code
              String mCancelReason = (String)currentShipment.get("__ORACO__CancellationReason_c");
              HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_SHIPMENT_CANCEL_REASON");
              currentShipment.putXXX("CancelReasonTxt", mStatusLookupCode.get(mCancelReason));
              
              isValidShipment = true;
            }
            else
            {
              JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
              String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
              if("OBSOLETE".equals(mOrderStatusCode))
              {
                String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_UPDATED");
                currentShipment.putXXX("ShipmentStatus", shipmentStatus);
                currentShipment.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_UPDATED");
                currentShipment.putXXX("isEdit", false);
                String shipmentId = (String)currentShipment.get("Id");
                shipmentIds.add(shipmentId);
              }
              isValidShipment = true;
            } 
          }
          else if("ORA_ACO_SHIPMENT_READY".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
          {
            String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_READY");
            // If the READY lookup text is missing, the record keeps its old status fields but
            // still counts as valid and still enables delivery.
            if(null != shipmentStatus)
            {
              currentShipment.putXXX("ShipmentStatus", shipmentStatus);
              currentShipment.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_READY");
              currentShipment.putXXX("isEdit", true);
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", shipmentStatus);
            }
            
            //Set the Page Flow Variables
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showDeliver}", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isCancelShipments}", true);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isActivateShipments}", false);
            isValidShipment = true;
          }
          else if("ORA_ACO_SHIPMENT_DELIVERED".equals(currentShipment.get("__ORACO__ShipmentStatus_c")))
          {
            String shipmentStatus = mShipmentStatusLookups.get("ORA_ACO_SHIPMENT_DELIVERED");
            if(null != shipmentStatus)
            {
              currentShipment.putXXX("ShipmentStatus", shipmentStatus);
              currentShipment.putXXX("ShipmentStatusCode", "ORA_ACO_SHIPMENT_DELIVERED");
              currentShipment.putXXX("isEdit", false);              
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentStatus}", shipmentStatus);
            }
            isValidShipment = true;
          }
          // Shipments that match no branch are collected here and removed after the loop. Removing
          // them inside the for-each would break the iteration.
          if(!isValidShipment)
          {
            removalList.add(currentShipment);
          }
          currentShipment.putXXX("isExpand", true);
        }
      }
      shipmentCollection.removeAll(removalList); //Remove all elements in the removalList if any
      super.put("__ORACO__ShipmentDSD_cMaster", shipmentCollection);
    }
    catch (Exception ex)
    {
      // Any exception is logged and swallowed. The caller still gets the Ids collected so far, and
      // the collection is not put back.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return shipmentIds;
  }

  private void processAllShipmentLinesForAccount(CollectionOfPersistenceObjects shipmentLineCollection)
  {
    String LOG_METHOD="processAllShipmentLinesForAccount()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

    Integer mTotalQantity = 0;

    BigDecimal mTotalAmount = BigDecimal.ZERO;
    BigDecimal mTotalDiscount = BigDecimal.ZERO;
    // This holds the discounted unit price of the last matched order line, not a running total.
    BigDecimal mTotalDiscountedPrice = BigDecimal.ZERO;
    BigDecimal mTotalNetAmount= BigDecimal.ZERO;
    // listPrice is declared outside the loop. A shipment line with no matching order line
    // therefore gets the ListPrice of the last line that had one, or zero if none had one yet.
    BigDecimal listPrice = BigDecimal.ZERO;

    for (PersistenceObject curShipmentLine : shipmentLineCollection)
    {
      String mCurrencyCode = (String)curShipmentLine.get("CurrencyCode");
      if(null != mCurrencyCode){AdfmfJavaUtilities.setELValue("#{pageFlowScope.CurrencyCodeValue}", mCurrencyCode);}
      String mQuantity = (String)curShipmentLine.get("__ORACO__Quantity_c");
      BigDecimal mQuantityMultiply = BigDecimal.ZERO;
      if(null != mQuantity && !mQuantity.isEmpty())
      {
        mQuantityMultiply = new BigDecimal(mQuantity);
        // The quantity must be a whole number. A value like "2.5" passes the BigDecimal parse
        // above but throws NumberFormatException here, and that ends the whole fetch.
        Integer mQuantityInt = Integer.parseInt(mQuantity);
        mTotalQantity = mTotalQantity + mQuantityInt;
      }

      String orderLineNumber = (String)curShipmentLine.get("__ORACO__OrderLineNumber_c");
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineNumber}", orderLineNumber);
      ArrayList<String> queryNames1 = new ArrayList<String>();
      queryNames1.add("orderLineNumber");
      // This fetch replaces the stored order line collection. processOrderlinesForShipment must
      // run after this method, because it rebuilds that collection from scratch.
      fetchObjects("__ORACO__OrderLineDSD_cMaster", queryNames1, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects orderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
      if (!CommonUtilBean.isEmpty(orderLineCollection))
      {
        PersistenceObject orderLinePO = (PersistenceObject)orderLineCollection.get(0);

        listPrice = new BigDecimal((String)orderLinePO.get("__ORACO__UnitPrice_c"));
        mTotalDiscountedPrice = new BigDecimal((String)orderLinePO.get("__ORACO__DiscountedPrice_c"));

        //calculate the Price information
        BigDecimal mAmount = listPrice.multiply(mQuantityMultiply);
        BigDecimal mDiscount = mTotalDiscountedPrice.multiply(mQuantityMultiply);
        mTotalAmount = mTotalAmount.add(mAmount);
        mTotalDiscount = mTotalDiscount.add(mAmount.subtract(mDiscount));
      }

      curShipmentLine.putXXX("ListPrice", listPrice);
    }

    super.put("__ORACO__ShipmentLineDSD_cMaster", shipmentLineCollection);
    // The net amount is taken from the unrounded totals and is itself never rounded. It can carry
    // more than two decimal places.
    mTotalNetAmount = mTotalAmount.subtract(mTotalDiscount);
    //Round off to two decimal places
    
     mTotalAmount = mTotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
     mTotalDiscount = mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
     mTotalDiscountedPrice = mTotalDiscountedPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();    

    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TotalProductQuantity}", mTotalQantity);  //Total quantity
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TotalProductAmount}", mTotalAmount);  //Total Price amount excluding discount
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TotalProductDiscount}", mTotalDiscount);  //Total discount amount
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.TotalProductDiscountAmount}", mTotalNetAmount); //Total net price amount
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  public void fetchShipmentCancel()
  {
    String LOG_METHOD="fetchShipmentCancel()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    super.fetchObjects();
    // The cancel reason codes come from the local database lookup and not from a remote fetch.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShipmentCancelLookupCodes}", fetchLookupDataFromLocalDB("ORA_ACO_SHIPMENT_CANCEL_REASON"));
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
  }
}
