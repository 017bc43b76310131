package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.scripting.ScriptException;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for consumer-goods order editing. It builds on the base mobile data control's
 * fetch, commit and delete calls for order headers and order lines.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
  /** This Data Control's Log */
  private final Class LOG_CLASS = this.getClass();
    
    
  /**
   * Commits an edited order held under pRowKey and returns "backToDetail" on success, otherwise
   * "". The same value is always written to pageFlowScope.gotoOrderDetail before returning, so
   * navigation can read it either way.
   */
  public String commitOrderEdit(String pRowKey) {
    String LOG_METHOD = "commitOrderEdit()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    StringBuilder scriptOutcomeMsgs = new StringBuilder();
    boolean hasFailed = false; 
      
      //**************************************
      //Add Check for Order for Min Amount and 
      //Quantity Restriction
      //**************************************
      Boolean mValidationMinAmtQnt = validateOrderMinAmountAndQuantityInOrderEdit();
      // When the minimum amount or quantity check fails, nothing is fetched or saved. Only
      // showSuccessBanner is set to "Y" and the method returns "".
      if(mValidationMinAmtQnt) {
          
    try {
        
        String mActivityAccountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        
        ArrayList<String> queryNames2 = new ArrayList<String>();
        // In demo mode no query name is passed, so the fetch runs with an empty query list.
        if(!isDemoMode())
            queryNames2.add("default");
        
        // partyId is set before the fetch so the value is in place while OrganizationDetail is
        // fetched.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mActivityAccountId);
        fetchObjects("OrganizationDetail", queryNames2, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        
        //Getting Account CGCustomer Details for Account Given to Place New Order
        CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        PersistenceObject priceBookPO = null;
        String taxRule = null;
        PersistenceObject curAccount = null;
        PersistenceObject mpriceBookItem = null;
        String fromSource = "order"; 
        String recordName = null;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource); 

        if (!CommonUtilBean.isEmpty(accountCollection)) {
          // Only the first fetched account row is used. Later rows are ignored.
          curAccount = (PersistenceObject)accountCollection.get(0);
        }
          
        String priceBookId =
          (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
          CollectionOfPersistenceObjects priceBookCollection = null;
          // The price book headers are fetched only for a non-empty price book id. Otherwise
          // priceBookCollection stays null.
          if(!priceBookId.isEmpty()){
              ArrayList<String> queryNames4 = new ArrayList<String>();
              if(!isDemoMode())
                  queryNames4.add("searchByPriceBookId");

              fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
              priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");

            if(CommonUtilBean.isEmpty(priceBookCollection)) {
              CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Pricebook collection was empty for account " + mActivityAccountId + " for Order ");
            }
          }
    
        // priceBookPO remains null when no price book header was found.
        if (null != priceBookCollection && priceBookCollection.size() > 0) {
          priceBookPO = (PersistenceObject)priceBookCollection.get(0);
        }        

        
        
        String mOrderEditSource = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderEditSource}");
        
        CollectionOfPersistenceObjects mCurrentOrderCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
        PersistenceObject mCurrentOrder = _getPOFromRowKey(mCurrentOrderCollection, pRowKey);
        recordName = (String)mCurrentOrder.get("RecordName");
        
        CollectionOfPersistenceObjects currentOrderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
        
        //Calling UIHintsValidate for Entire Order and All its Lines
        if(!mCurrentOrder.UIHintsValidate() || !UIHintsValidateCollection(currentOrderLineCollection)){
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoOrderDetail}", "");
            return "";
        }
        
        String mOrderId = (String)mCurrentOrder.get("Id");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.EditOrderId}", mOrderId);
        
        // Outside express delivery, the attachment on the current route whose Title equals the
        // order's RecordName is removed. The loop compares every route row to the route id taken
        // from the offline cache preference.
        if(!"EXPRESS_ORDER_DELIVERY".equals(mOrderEditSource)) {
            OfflineCache offCache = new OfflineCache();
            String routeId = (String) offCache.getPreference("__ORACO__Route_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}", routeId);
            ArrayList<String> queryNames = new ArrayList<String>();
            if(!isDemoMode())
                queryNames.add("default");
            fetchObjects("__ORACO__Route_cMaster", queryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteInventory = (CollectionOfPersistenceObjects)super.get("__ORACO__Route_cMaster");            
            if(null != curRouteInventory) {
            for(int k = 0; k < curRouteInventory.size(); k++){
                PersistenceObject routePO = (PersistenceObject)curRouteInventory.get(k);
                String currentRouteId = (String) routePO.get("Id");
                if(currentRouteId.equals(routeId)){
                    String title = (String)mCurrentOrder.get("RecordName");
                    routePO = deleteChildObject(routePO, "Attachment", title, "Title");
                    
                }
            }
        } }  
        
        
        String mTransientData = (String)mCurrentOrder.getTransientData();
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData);
        String mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        
        //Check if existing Order-header is in booked or Submitted state
        if ("ORA_ACO_ORDER_STATUS_SUBMITTED".equals(mOrderStatusCode) || "ORA_ACO_ORDER_STATUS_BOOKED".equals(mOrderStatusCode)) {
            mCurrentOrder = editBookedOrder(mCurrentOrder, mOrderEditSource);
            mOrderId = (String)mCurrentOrder.get("Id");
        }
        
        // For an update-requested express delivery order, each line's current quantity is copied
        // into QuantDelAtCreate before tax is recalculated.
        if("ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode) && "EXPRESS_ORDER_DELIVERY".equals(mOrderEditSource)) {
        CollectionOfPersistenceObjects mCurrentOrderLineCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
        for(PersistenceObject mCurrentOrderLineRow : (CollectionOfPersistenceObjects)mCurrentOrderLineCollection) {
          mCurrentOrderLineRow.put("__ORACO__QuantDelAtCreate_c", mCurrentOrderLineRow.get("__ORACO__Quantity_c"));
            
            //Call to calculate and update Tax Value for the Current Order and Order Line

            //Fetching the required data

            String orderLineProdId =
                    (String)mCurrentOrderLineRow.get("__ORACO__Product_Id_c");
            String quantity =
              (String)mCurrentOrderLineRow.get("__ORACO__Quantity_c");
            String listPrice =
              (String)mCurrentOrderLineRow.get("__ORACO__UnitPrice_c");
            String subTotalInvLine =
              (String)mCurrentOrderLineRow.get("__ORACO__TotalPrice_c");
            //Fetch PriceBookItem as per the product
            mpriceBookItem =
                fetchPriceBookItem(curAccount, orderLineProdId);
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                taxRule =
                    (String)priceBookPO.get("__ORACO__TaxRule_c");
                // An empty tax rule means tax is added line by line here. A non-empty rule skips
                // per-line tax and runs the OPA calculation once after the loop. taxRule keeps the
                // value read for the last line that had a price book item.
                if(StringUtils.isEmpty(taxRule)){
                    addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, mCurrentOrderLineRow,
                                              new BigDecimal(listPrice), new BigDecimal(subTotalInvLine),
                                              fromSource, Integer.parseInt(quantity));                                            
                }
            }
        }
            // The updated line collection is stored back under the order line key before any OPA
            // tax run.
            super.put("__ORACO__OrderLineDSD_cMaster",mCurrentOrderLineCollection); 
              if(!StringUtils.isEmpty(taxRule)){
                populateInputOPABufferforOE(priceBookPO, curAccount, mCurrentOrderLineCollection, recordName); 
                calculateTaxUsingOPA();
            }  
        }
        
        if(!"EXPRESS_ORDER_DELIVERY".equals(mOrderEditSource)) {
        String objectName = "Order";
        //Copy Signature from Transaction Context to Attachment
        copySignatureToAttachment(mCurrentOrder, objectName, true);
        }
        
        // For orders that are neither submitted nor booked, the ten header tax fields and the
        // total with tax are set to zero. The line loop that follows then recalculates them from
        // the lines alone.
        if (!"ORA_ACO_ORDER_STATUS_SUBMITTED".equals(mOrderStatusCode) && !"ORA_ACO_ORDER_STATUS_BOOKED".equals(mOrderStatusCode)) {
        mCurrentOrder.put("__ORACO__Tax1_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax2_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax3_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax4_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax5_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax6_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax7_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax8_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax9_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__Tax10_c",BigDecimal.ZERO);
        mCurrentOrder.put("__ORACO__TotalOrderAmountWithTax_c",BigDecimal.ZERO);  
            
       // Quantity, unit price and total price are strings. They are parsed with Integer.parseInt
       // and new BigDecimal, so a blank or non-numeric value throws and is caught by the generic
       // handler below.
       for (PersistenceObject mCurrentOrderLineRow : (CollectionOfPersistenceObjects)currentOrderLineCollection) {
                 
          //Call to calculate and update Tax Value for the Current Order and Order Line
            
            //Fetching the required data
            
            String orderLineProdId =
                    (String)mCurrentOrderLineRow.get("__ORACO__Product_Id_c");
              String quantity =
                  (String)mCurrentOrderLineRow.get("__ORACO__Quantity_c");
              String listPrice =
                  (String)mCurrentOrderLineRow.get("__ORACO__UnitPrice_c");
            String subTotalInvLine =
              (String)mCurrentOrderLineRow.get("__ORACO__TotalPrice_c");
            //Fetch PriceBookItem as per the product
            mpriceBookItem =
                fetchPriceBookItem(curAccount, orderLineProdId);
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                taxRule =
                    (String)priceBookPO.get("__ORACO__TaxRule_c");
                if(StringUtils.isEmpty(taxRule)){
                    addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, mCurrentOrderLineRow,
                                              new BigDecimal(listPrice), new BigDecimal(subTotalInvLine),
                                              fromSource, Integer.parseInt(quantity));                                            
                }
            }
        }
        if(!StringUtils.isEmpty(taxRule)){
                populateInputOPABufferforOE(priceBookPO, curAccount, currentOrderLineCollection, recordName); 
                calculateTaxUsingOPA();
            }

        //Support for Pre Save Hook for OrderHeader object
          if (!raiseBeforeSaveEvent("__ORACO__OrderDSD_c","__ORACO__OrderDSD_cDetail",0, scriptOutcomeMsgs)) {
            super.commitType("__ORACO__OrderDSD_cDetail", false);
              //Calling Post Save Hook for OrderHeader
              raiseAfterSaveEvent("__ORACO__OrderDSD_c","__ORACO__OrderDSD_cDetail",0, scriptOutcomeMsgs);
          } else {
              hasFailed = true;
              CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Error with script execution for Order Edit. Do not proceed with order lines edit");
          }
          
          
        //Support for Pre Save Hook for OrderLine object
        HashSet<Object> dirtyIds = new HashSet<Object>();
        // Lines are committed only when the header commit went ahead. A header script failure
        // skips line scripts entirely.
        if (!hasFailed) {
            if (!raiseBeforeSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster",
                                                   scriptOutcomeMsgs)) {
                super.commitType("__ORACO__OrderLineDSD_cMaster", false);
                //Calling Post Save Hook for OrderLine Object
                raiseAfterSaveMultiRow((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"), dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c", "__ORACO__OrderLineDSD_cMaster",
                                             scriptOutcomeMsgs);
            } else {
                hasFailed = true;
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                             "Error with script execution for Order Line before save.");
            }
        }
 
          // Script messages are shown whether or not a script failed.
          ScriptingUtil.showAlert(scriptOutcomeMsgs);
        }
        
            // A script failure becomes a ScriptException. The catch below turns it into an empty
            // navigation outcome.
            if(hasFailed){
                throw new ScriptException("Error executing before save script - " + LOG_METHOD);
            }
            
        //Deleting the Order lines if any
        ArrayList<String> deleteRowKeyListForOrderLine = (ArrayList<String>)AdfmfJavaUtilities.getELValue("#{applicationScope.deleteRowKeyList}");
                 
        // Queued line deletions are applied only to open or update-requested orders. For other
        // statuses the queue is still cleared below without deleting anything.
        if(null != deleteRowKeyListForOrderLine && deleteRowKeyListForOrderLine.size() > 0
            && ("ORA_ACO_ORDER_STATUS_OPEN".equals(mOrderStatusCode)
            || "ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode))){
                
            // orderId is set before the fetch so the value is in place while the lines are
            // fetched.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}",mOrderId);

            ArrayList<String> orderLineQueryNames =
                new ArrayList<String>(Arrays.asList("default"));
            fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineQueryNames, 0, 499, "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                
            CollectionOfPersistenceObjects currentOrderLines =
                (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
              
                // Iteration runs over a copy, so deleteItem can change the fetched collection
                // without disturbing the loop.
                CopyOnWriteArrayList<PersistenceObject> mCurrentOrderLineCOW = new CopyOnWriteArrayList();
                mCurrentOrderLineCOW.addAll(currentOrderLines);
                Iterator<PersistenceObject> mCurrentOrderLineIterator =  mCurrentOrderLineCOW.iterator();
                while(mCurrentOrderLineIterator.hasNext()){   
                    PersistenceObject mCurrentOrderLine = mCurrentOrderLineIterator.next();
                    String mCurrentOrderLineId = (String)mCurrentOrderLine.get("Id");
                    String mCurrentOrderLineTransientData = (String)mCurrentOrderLine.getTransientData();
                    String mOrderLineSource = null;
                    if(null != mCurrentOrderLineTransientData && !mCurrentOrderLineTransientData.isEmpty()) {
                    JSONObject mCurrentOrderLineTransientJson = Utility.readJsonFromString(mCurrentOrderLineTransientData);
                    mOrderLineSource = (String)mCurrentOrderLineTransientJson.get("ORDER_LINE_SOURCE");
                    }
                    
                    if (deleteRowKeyListForOrderLine.contains(mCurrentOrderLineId)){
                    if("ORA_ACO_ORDER_STATUS_OPEN".equals(mOrderStatusCode)) {
                        //Deleting from existing order lines        
                        super.deleteItem("__ORACO__OrderLineDSD_cMaster",mCurrentOrderLine.getKey());
                    }
                    else if("ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode)) {
                            // For update-requested orders, locally created lines are deleted.
                            // Server lines are kept with quantity, delivered quantity and total
                            // price set to "0". Lines with no source recorded are deleted.
                            if(null != mOrderLineSource && "LOCAL".equals(mOrderLineSource)) {
                        super.deleteItem("__ORACO__OrderLineDSD_cMaster",mCurrentOrderLine.getKey());
                    }
                            else if(null != mOrderLineSource && "SERVER".equals(mOrderLineSource)) {
                                mCurrentOrderLine.put("__ORACO__Quantity_c","0");
                                mCurrentOrderLine.put("__ORACO__QuantDelAtCreate_c","0");
                                mCurrentOrderLine.put("__ORACO__TotalPrice_c","0");
                            }
                            else {
                                super.deleteItem("__ORACO__OrderLineDSD_cMaster",mCurrentOrderLine.getKey());
                            }
                    }
                  }
            }
                
            // Tax is recalculated over the remaining lines after the deletions, including server
            // lines that now carry zero quantities.
            for (PersistenceObject mCurrentOrderLineRow : (CollectionOfPersistenceObjects)currentOrderLines) 
            {

            //Call to calculate and update Tax Value for the Current Order and Order Line

                  //Fetching the required data
                  String orderLineProdId =
                          (String)mCurrentOrderLineRow.get("__ORACO__Product_Id_c");
                  String quantity =
                      (String)mCurrentOrderLineRow.get("__ORACO__Quantity_c");
                  String listPrice =
                      (String)mCurrentOrderLineRow.get("__ORACO__UnitPrice_c");
              String subTotalInvLine =
                (String)mCurrentOrderLineRow.get("__ORACO__TotalPrice_c");
                  //Fetch PriceBookItem as per the product
            mpriceBookItem =
                fetchPriceBookItem(curAccount, orderLineProdId);
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                taxRule =
                    (String)priceBookPO.get("__ORACO__TaxRule_c");
                if(StringUtils.isEmpty(taxRule)){
                    addTaxForHeaderAndLines(mpriceBookItem, priceBookPO, mCurrentOrder, mCurrentOrderLineRow,
                                              new BigDecimal(listPrice), new BigDecimal(subTotalInvLine),
                                              fromSource, Integer.parseInt(quantity));                                            
                }
            }
            }
            if(!StringUtils.isEmpty(taxRule)){
                populateInputOPABufferforOE(priceBookPO, curAccount, currentOrderLines, recordName); 
                calculateTaxUsingOPA();
            }
            
            // Line changes from the deletion pass are committed here, separately from the earlier
            // line commit.
            super.commitType("__ORACO__OrderLineDSD_cMaster",false); 
             }
            //Remove the entries from DeleteRowKeyList
            AdfmfJavaUtilities.setELValue("#{applicationScope.deleteRowKeyList}",null);
            
            //Cumulative Promotion changes for Order
            if("ORA_ACO_ORDER_STATUS_SUBMITTED".equals(mOrderStatusCode) || "ORA_ACO_ORDER_STATUS_BOOKED".equals(mOrderStatusCode)) {
                calculateCumulativePromotionForOrder(mCurrentOrder,"Update",Boolean.FALSE);
            }
            else if("ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode)) {
                calculateCumulativePromotionForOrder(mCurrentOrder,"Update",Boolean.FALSE);
            }
            else { 
                calculateCumulativePromotionForOrder(mCurrentOrder,"Update",Boolean.TRUE);
            }            
        
        Boolean showInContactsApp = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
        // When contacts app display is enabled, the sign action is raised with the order's id,
        // number and account.
        if(showInContactsApp) {
          String accountId = (String) mCurrentOrder.get("__ORACO__Account_Id_c");
          String orderId = (String) mCurrentOrder.get("Id");
          String orderNumber = (String) mCurrentOrder.get("RecordName");
          invokeContactsAppSignAction(orderId, "__ORACO__OrderDSD_c", orderNumber, "Order", accountId, "__ORACO__OrderLineDSD_c");
        }
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoOrderDetail}", "backToDetail");
        return "backToDetail";
        
          } catch (ScriptException se) {
              CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                           "Script exception on order edit. Stop navigation.");
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoOrderDetail}", "");              
              return "";              
          } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
          }
      }
       else {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSuccessBanner}","Y");
      }
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
       AdfmfJavaUtilities.setELValue("#{pageFlowScope.gotoOrderDetail}", "");              
    return "";
  }

  //created for Deleting OrderLine Item
  public void deleteEditOrderLineItem(String parentRowKey, String rowKey) {
    final String LOG_METHOD =  "deleteEditOrderLineItem()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      CollectionOfPersistenceObjects mOrderLineCollection =
        (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
      PersistenceObject po =
        _getPOFromRowKey((CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster"),
                         rowKey);
            ArrayList<String> deleteRowKeyList =
                (ArrayList<String>)AdfmfJavaUtilities.getELValue("#{applicationScope.deleteRowKeyList}");
            // The queue is created on first use. A line without an Id is never queued, so it is
            // dropped from memory only. The same Id can be queued twice if the method runs again
            // for it.
            if (null == deleteRowKeyList) {
                deleteRowKeyList = new ArrayList<String>();
                String mId =
                    (String)po.get("Id");
                if (null != mId) {
                    deleteRowKeyList.add(mId);
                }
            } else {
                String mId =
                    (String)po.get("Id");
                if (null != mId) {
                    deleteRowKeyList.add(mId);
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.deleteRowKeyList}",
                                          deleteRowKeyList);
                      
      // Removal from the in-memory collection happens after queuing, so the order total
      // recalculated below already excludes this line.
      mOrderLineCollection.remove(po);

    calculateOrderAmountAfterInventoryAddition(parentRowKey);
      
      // The provider refresh and data change flush make the list view show the removal.
      providerChangeSupport.fireProviderRefresh("__ORACO__OrderLineDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();

    } catch (final Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

}
