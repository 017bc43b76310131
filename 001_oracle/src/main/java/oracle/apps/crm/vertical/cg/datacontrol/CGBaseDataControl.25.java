package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c.__ORACO__OrderDSD_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl
{
  /**
   * Uses the runtime class, so log entries name the subclass that is actually running.
   */
  private final Class LOG_CLASS = this.getClass();

  /**
   * Loads the current order for the detail and edit flows: fetches the order and its lines,
   * resolves lookup and tax values, and computes discount, spare stock and promotion details.
   */
  protected void processCurrentOrderForEditCancel(String pIsQueryById, String pIsOrderDetail, String pSource)
  {
    final String LOG_METHOD = "processCurrentOrderForEditCancel()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    Integer orderLineCount = 0;
    Integer spareProductCount = 0;
    String mOrderStatus = null;
    String mOrderStatusCode = null;
    try
    {
      // With a pIsQueryById other than "Y" or "N" no fetch runs, and the order is read from
      // whatever the data control already holds under this key.
      if("Y".equals(pIsQueryById))
      {
        ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByOrderId"));
        fetchObjects("__ORACO__OrderDSD_cDetail", orderDSDQueryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      }
      else if("N".equals(pIsQueryById))
      {
        ArrayList<String> orderDSDQueryNames = new ArrayList<String>(Arrays.asList("searchByOrderNumber"));
        fetchObjects("__ORACO__OrderDSD_cDetail", orderDSDQueryNames, 0, 1, null,
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      } 
      //************************* Search Order **************************************************************************       
      CollectionOfPersistenceObjects currentOrders = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderDSD_cDetail");
      // Returns before any page flow scope value is set, so pages keep the values from the
      // previous order.
      if((null == currentOrders) || (currentOrders.isEmpty()))
      {
        CommonLoggingUtils.logSevere(this.getClass(), LOG_METHOD, "Order Collection based on search query is empty. pIsQueryById :: "+pIsQueryById);
        return;
      }
      __ORACO__OrderDSD_cBean orderBean = new __ORACO__OrderDSD_cBean();
      PersistenceObject currentOrder = (PersistenceObject)currentOrders.get(0);
      Object recordName = currentOrder.get("RecordName");
      // Stored on the order so both flows show the derived number instead of the raw record name.
      String derivedOrderNum = (String)orderBean.getDerivedOrderNumber(recordName);
      //Derived Order Number
      currentOrder.putXXX("DerivedOrderNum", derivedOrderNum);
      String orderId = (String)currentOrder.get("Id");
      String orderCancelReasonCode = (String)currentOrder.get("__ORACO__CancelReason_c");
      String orderReturnReasonCode = (String)currentOrder.get("__ORACO__ReturnReason_c");
      String orderCategoryCode = (String)currentOrder.get("__ORACO__OrderCategory_c"); //Order Category Code
      String mLegalEntityId = (String)currentOrder.get("__ORACO__LegalEntity_Id_c");
      //Tax Translated Values
      String tax1Code = (String)currentOrder.get("__ORACO__Tax1Code_c");
      if(!StringUtils.isEmpty(tax1Code)) //Tax1 Code Translated Value
      {
        fetchTaxCodeValues(tax1Code, "tax1Code");
      }
      String tax2Code = (String)currentOrder.get("__ORACO__Tax2Code_c");
      if(!StringUtils.isEmpty(tax2Code))  //Tax2 Code Translated Value
      {
        fetchTaxCodeValues(tax2Code, "tax2Code");
      }
      String tax3Code = (String)currentOrder.get("__ORACO__Tax3Code_c");
      if(!StringUtils.isEmpty(tax3Code))  //Tax3 Code Translated Value
      {
        fetchTaxCodeValues(tax3Code, "tax3Code");
      }
      String tax4Code = (String)currentOrder.get("__ORACO__Tax4Code_c");
      if(!StringUtils.isEmpty(tax4Code))  //Tax4 Code Translated Value
      {
        fetchTaxCodeValues(tax4Code, "tax4Code");
      }
      String tax5Code = (String)currentOrder.get("__ORACO__Tax5Code_c");
      if(!StringUtils.isEmpty(tax5Code))  //Tax5 Code Translated Value
      {
        fetchTaxCodeValues(tax5Code, "tax5Code");
      }
      String tax6Code = (String)currentOrder.get("__ORACO__Tax6Code_c");
      if(!StringUtils.isEmpty(tax6Code))  //Tax6 Code Translated Value
      {
        fetchTaxCodeValues(tax6Code, "tax6Code");
      }
      String tax7Code = (String)currentOrder.get("__ORACO__Tax7Code_c");
      if(!StringUtils.isEmpty(tax7Code))  //Tax7 Code Translated Value
      {
        fetchTaxCodeValues(tax7Code, "tax7Code");
      }
      String tax8Code = (String)currentOrder.get("__ORACO__Tax8Code_c");
      if(!StringUtils.isEmpty(tax8Code))  //Tax8 Code Translated Value
      {
        fetchTaxCodeValues(tax8Code, "tax8Code");
      }
      String tax9Code = (String)currentOrder.get("__ORACO__Tax9Code_c");
      if(!StringUtils.isEmpty(tax9Code))  //Tax9 Code Translated Value
      {
        fetchTaxCodeValues(tax9Code, "tax9Code");
      }
      String tax10Code = (String)currentOrder.get("__ORACO__Tax10Code_c");
      if(!StringUtils.isEmpty(tax10Code)) //Tax10 Code Translated Value
      {
        fetchTaxCodeValues(tax10Code, "tax10Code");
      }
      //Lookup Order Category Value
      if((null != orderCategoryCode) && (!orderCategoryCode.isEmpty()))
      {
        // A code that is not in the lookup stores null as the category text.
        HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_CATEGORY");
        currentOrder.putXXX("OrderCategoryTxt", mStatusLookupCode.get(orderCategoryCode));
      }
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.legalEntityId}", mLegalEntityId);
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderId}", orderId);
      //************************* Get Order Lines **************************************************************************       
      ArrayList<String> orderLineQueryNames = new ArrayList<String>(Arrays.asList("default"));
      // Reads at most the range 0 to 499 of order lines in a single fetch.
      fetchObjects("__ORACO__OrderLineDSD_cMaster", orderLineQueryNames, 0, 499, "default",
                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
      CollectionOfPersistenceObjects currentOrderLines = (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
      // When no line collection comes back, the count stays 0 and both line loops are skipped.
      if(currentOrderLines != null)
      {
        orderLineCount = currentOrderLines.size();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineCount}", orderLineCount);
      }
      else
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderLineCount}", orderLineCount);
      }  
      //************************* Demo Mode Order Status Scenario start ****************************************************
      if (!isDemoMode())
      {
        //Getting the orderStatus from transient data
        String mTransientData = (String)currentOrder.getTransientData();
        // Outside demo mode, status comes only from the order's transient JSON. A missing key
        // makes get throw, and the catch below ends the whole method.
        JSONObject mTransientJson = Utility.readJsonFromString(mTransientData); 
        mOrderStatusCode = (String)mTransientJson.get("OrderStatusCode");
        mOrderStatus = (String)mTransientJson.get("OrderStatus");
      }
      else
      { 
        // Demo mode always treats the order as submitted, so the detail flow computes discounts
        // and spare stock.
        mOrderStatusCode = "ORA_ACO_ORDER_STATUS_SUBMITTED";
        mOrderStatus = "Submitted";
      }
      //************************* Demo Mode Order Status Scenario End ******************************************************
      ((PersistenceObject)currentOrders.get(0)).putXXX("OrderStatusCode", mOrderStatusCode);
      ((PersistenceObject)currentOrders.get(0)).putXXX("OrderStatus", mOrderStatus);
      //************************* Promotion Initial Values **************************************************************************
      //Initial Value - Zero
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionMasterListCount}", 0);
      //************************* DetailPage **************************************************************************+************
      if("ORDER_DETAIL".equals(pSource))
      {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderStatusCodeInScope}", mOrderStatusCode);        
        // Only open, submitted, booked and update-requested orders get discount and spare stock
        // processing. Other statuses only resolve a reason text, and SpareProdCount stays 0.
        if((!"ORA_ACO_ORDER_STATUS_OPEN".equals(mOrderStatusCode)) && (!"ORA_ACO_ORDER_STATUS_SUBMITTED".equals(mOrderStatusCode)) &&
           (!"ORA_ACO_ORDER_STATUS_BOOKED".equals(mOrderStatusCode)) && (!"ORA_ACO_ORDER_STATUS_UPDATEREQ".equals(mOrderStatusCode)))
        {
          if("ORA_ACO_ORDER_STATUS_CANCELED".equals(mOrderStatusCode) || ("ORA_ACO_ORDER_STATUS_CANCELREQ".equals(mOrderStatusCode)))
          {
            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_CANCEL_REASON");
            ((PersistenceObject)currentOrders.get(0)).putXXX("CancelReasonTxt", mStatusLookupCode.get(orderCancelReasonCode));
          }
          else if("ORA_ACO_ORDER_TYPE_RETURN".equals(mOrderStatusCode))
          {
            HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_RETURN_REASON");
            ((PersistenceObject)currentOrders.get(0)).putXXX("ReturnReasonTxt", mStatusLookupCode.get(orderReturnReasonCode));
          }
        }
        else
        {
          // Loops over the count taken from the collection, so a non-zero count always means
          // currentOrderLines is non-null.
          for (int i = 0; i < orderLineCount; i++)
          {                
            PersistenceObject currentOrderLine = (PersistenceObject)currentOrderLines.get(i);
            String discount = (String)currentOrderLine.get("__ORACO__Discount_c");
            if((null != discount) && (!discount.isEmpty()))
            {
              // Discount is stored as a fraction. For example "0.125" becomes 12.50 after scaling
              // and is stored as "12.5".
              BigDecimal discountPercentage = new BigDecimal(discount);              
              if(discountPercentage.compareTo(BigDecimal.ZERO) == 0)
              {
                ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", "0");
              }
              else
              {
                discountPercentage = discountPercentage.multiply(new BigDecimal("100"));    // Multiplying by 100 to get the percentage values
                // stripTrailingZeros can give exponent form, such as 1E+1 for a discount of "0.1".
                // toPlainString turns that into "10".
                discountPercentage = discountPercentage.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", discountPercentage.toPlainString());
              }
            }
            else
            {
              ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", "0");
            }
            //************************ File Stock fetching and comparison with Quantity of Order **********************************************                    
            if((("ORA_ACO_ORDER_STATUS_OPEN".equals(mOrderStatusCode)) || ("ORA_ACO_ORDER_STATUS_SUBMITTED".equals(mOrderStatusCode))) && ("Y".equals(pIsOrderDetail)))
            {
              String productId = (String)currentOrderLine.get("__ORACO__Product_Id_c");
              String quantity = (String)currentOrderLine.get("__ORACO__Quantity_c");
              //Get Product Stock
              Integer spareCount = getProductSpareCount(productId);
              // Only a positive spare count adds to spareProductCount. Zero and negative counts
              // both show the zero-spare message.
              int signValue = Integer.signum(spareCount);
              if(signValue > 0)
              {
                String mSpareValueMsg = CommonUtilBean.getMessage("OText.SPAREQTYspare");
                mSpareValueMsg = mSpareValueMsg.replace("{SPARE_QTY}", spareCount.toString());
                ((PersistenceObject)currentOrderLines.get(i)).putXXX("SpareValue", mSpareValueMsg); // Spare Qty Message
                spareProductCount = (spareProductCount+1);  // Count for the spare products
              }
              else if(signValue <= 0)
              {
                String mSpareValueMsg = CommonUtilBean.getMessage("OText.0spare");
                ((PersistenceObject)currentOrderLines.get(i)).putXXX("SpareValue", mSpareValueMsg); //Zero Spare Qty Message
              }
              if(quantity != null)
              {
                // A quantity that is not a whole number makes parseInt throw. The catch below then
                // stops processing, and the remaining lines keep no spare values.
                int qnt = Integer.parseInt(quantity);
                // When spare equals quantity, no icon is set. Full means spare exceeds quantity;
                // partial means spare is below it.
                int compareVal = spareCount.compareTo(qnt);
                if(compareVal > 0)
                {
                  //Icon to show Full Spare Stock
                  ((PersistenceObject)currentOrderLines.get(i)).putXXX("SpareIcon", "/oracle/apps/crm/vertical/cg/ui/resources/images/menu_circlefull_16_full.png");
                }
                else if(compareVal < 0)
                  {
                   // Icon to show Partial Spare Stock
                  ((PersistenceObject)currentOrderLines.get(i)).putXXX("SpareIcon", "/oracle/apps/crm/vertical/cg/ui/resources/images/menu_circlepartial_16_full.png");
                  //Put Spare Icon for Partial Stock and Zero Stock
                  if(signValue <= 0)
                  {
                    ((PersistenceObject)currentOrderLines.get(i)).putXXX("SpareIcon", "");
                  }
                }
              }
            }  
            //************************ File Stock fetching and comparison with Quantity of Order - end **********************************************                    
          } //for loop end.      
          // Puts the lines back so the values added in the loop reach the detail view.
          super.put("__ORACO__OrderLineDSD_cMaster", currentOrderLines);
        }
        ((PersistenceObject)currentOrders.get(0)).putXXX("SpareProdCount", spareProductCount); // Total Spare Products
        String mSpareValueMsg = null;
        // Exactly one product uses the singular message. Zero and all other counts use the plural
        // message with the number filled in.
        if(spareProductCount == 1)
        {
          mSpareValueMsg = CommonUtilBean.getMessage("OText.1producthasspareinventoryinvan");
        }
        else
        {
          mSpareValueMsg = CommonUtilBean.getMessage("OText.PRODUCTSNUMproductshavespareinventoryinv");
          mSpareValueMsg = mSpareValueMsg.replace("{PRODUCTS_NUM}", spareProductCount.toString());
        }
        ((PersistenceObject)currentOrders.get(0)).putXXX("SpareProdCountMsg", mSpareValueMsg); // Spare Product Count Message for the View
      } // ORDER DETAIL
      //************************* EditPage - Order Line Loop start ****************************************************      
      else if("ORDER_EDIT".equals(pSource))
      {
        // These collections hold, per promotion, the master list entries, the product-to-quantity
        // map and the combo group ids. They are built while the lines are walked.
        ArrayList<PersistenceObject> mPromotionListOfPersistenceObject = new ArrayList<PersistenceObject>();
        HashMap<String, HashMap<String, String>> mPromotionProductsKeyValPair = new HashMap<String, HashMap<String, String>>();
        HashMap<String, ArrayList<String>> mPromotionComboGroupKeyValPair = new HashMap<String, ArrayList<String>>();
        for (int i = 0; i < orderLineCount; i++)
        {                
          PersistenceObject currentOrderLinePO = (PersistenceObject)currentOrderLines.get(i);
          String discount = (String)currentOrderLinePO.get("__ORACO__Discount_c");
          if((null != discount) && (!discount.isEmpty()))
          {
            BigDecimal discountPercentage = new BigDecimal(discount);              
            if(discountPercentage.compareTo(BigDecimal.ZERO) == 0)
            {
              ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", "0");
            }
            else
            {
              discountPercentage = discountPercentage.multiply(new BigDecimal("100"));    // Multiplying by 100 to get the percentage values
              discountPercentage = discountPercentage.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
              ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", discountPercentage.toPlainString());
            }
          }  
          else
          {
            ((PersistenceObject)currentOrderLines.get(i)).putXXX("DiscountPercentage", "0");
          }
          // Promotion fields are read for every line, but they are used only when the line has a
          // promotion id.
          String mPromotionId = (String)currentOrderLinePO.get("__ORACO__Promotion_Id_c");
          String mPromotionName = (String)currentOrderLinePO.get("__ORACO__PromotionName_c");
          String mProductId = (String)currentOrderLinePO.get("__ORACO__Product_Id_c");
          String mComboGroupId = (String)currentOrderLinePO.get("__ORACO__ComboGroup_Id_c");
          String mQuantity = (String)currentOrderLinePO.get("__ORACO__Quantity_c");
          //Logic for storing the currency for an order Line
          String mOrderLineCurrency = (String)currentOrderLinePO.get("__ORACO__Currency_c");
          // Copies the line currency into a separate attribute only when it is present.
          if(!StringUtils.isEmpty(mOrderLineCurrency))
          {
            ((PersistenceObject)currentOrderLines.get(i)).putXXX("__ORACO__OrderLineCurrency_c", mOrderLineCurrency);
          }
          // Quantity is locked on every promotion line. The promotion detail is fetched only for
          // the first line of each promotion; later lines only extend the maps.
          if((null != mPromotionId) && (!mPromotionId.isEmpty()))
          {
            ((PersistenceObject)currentOrderLines.get(i)).putXXX("DisableQuantity", true);
            //****************************** Promotion Product Id with Quantity will be stored in Map start **************************************************** 
            if((null != mPromotionProductsKeyValPair) && (mPromotionProductsKeyValPair.size() > 0) && (mPromotionProductsKeyValPair.containsKey(mPromotionId)))
            {
              HashMap<String, String> mProductsList = mPromotionProductsKeyValPair.get(mPromotionId);
              if((null != mProductsList) && (mProductsList.size() > 0))
              {
                // A product repeated within one promotion overwrites the earlier quantity.
                mProductsList.put(mProductId, mQuantity);
                mPromotionProductsKeyValPair.put(mPromotionId, mProductsList);
              }
              ArrayList<String> mProductsComboGroupList = mPromotionComboGroupKeyValPair.get(mPromotionId);               
              // Combo group ids are added only when a list already exists. A list exists only if
              // the promotion's first line was a combo discount with a group id.
              if((null != mComboGroupId) && (!mComboGroupId.isEmpty()))
              {
                if((null != mProductsComboGroupList) && (mProductsComboGroupList.size() > 0))
                {
                  if(!(mProductsComboGroupList.contains(mComboGroupId))) //check if combo group id already exists
                  {
                    mProductsComboGroupList.add(mComboGroupId); // add new combo group id
                    mPromotionComboGroupKeyValPair.put(mPromotionId, mProductsComboGroupList); // re enter combo group id in map
                  }
                }
              }
            }
            else 
            { 
              // The promotion id goes into page flow scope before the fetch, whose comment says it
              // fetches the detail for that id.
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}", mPromotionId);                                                                                         
              ArrayList<String> queryNames = new ArrayList<String>();
              queryNames.add("default");
              fetchObjects("__ORACO__Promotion_cDetail", queryNames, 0, 1, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy())); //Fetch Promotion detail for Given Id
              CollectionOfPersistenceObjects mPromotionDetailCOP = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
              if(!CommonUtilBean.isEmpty(mPromotionDetailCOP))
              {
                PersistenceObject mPromotionDetailPO = (PersistenceObject)mPromotionDetailCOP.get(0);
                // Resolved promotions allow drill down, and expired placeholders do not.
                mPromotionDetailPO.putXXX("EnableDrillDown", true);    
                String mDiscountType = (String)mPromotionDetailPO.get("__ORACO__DiscountType_c");
                if((null != mDiscountType) && (!mDiscountType.isEmpty()))
                {
                  HashMap<String, String> mDiscountTypeLookupCodes = fetchLookupsInHashMap("ORA_ACO_PROMOTION_TYPE");
                  // If the type code is not in the lookup, DiscountTypeName is left unset.
                  if((null != mDiscountTypeLookupCodes) && (mDiscountTypeLookupCodes.containsKey(mDiscountType)))
                  {
                    String mLookupValue = mDiscountTypeLookupCodes.get(mDiscountType);
                    mPromotionDetailPO.putXXX("DiscountTypeName", mLookupValue);
                  }
                }
                // The combo group list is started only for combo discount promotions whose first
                // line carries a group id.
                if(("ORA_ACO_DC".equals(mDiscountType)) && (null != mComboGroupId) && (!mComboGroupId.isEmpty()))
                {
                  //****************************** Promotion Combo Group Ids will be stored in Arraylist start **************************************************** 
                  ArrayList<String> mPromotionComboGroupArrayList = new ArrayList<String>();                         
                  mPromotionComboGroupArrayList.add(mComboGroupId);                    
                  mPromotionComboGroupKeyValPair.put(mPromotionId, mPromotionComboGroupArrayList);
                } //****************************** Promotion Product Id with Quantity will be stored in Map start ****************************************************                                                        
                HashMap<String, String> mPromotionProductsArrayList = new HashMap<String, String>();
                mPromotionProductsArrayList.put(mProductId, mQuantity);
                // Starts this promotion's product map with the current line, so later lines find
                // the promotion through containsKey.
                mPromotionProductsKeyValPair.put(mPromotionId, mPromotionProductsArrayList);
                mPromotionListOfPersistenceObject.add(mPromotionDetailPO); //  Promotion Master list 
              }
              else
              {
                //****************************** Expired Promotion Scenarios **************************************************** 
                TypeLibrary tlib = TypeLibrary.getInstance();
                // When no detail comes back, a new in-memory promotion is built from the line's
                // promotion name and marked as expired.
                JSONObject empty = Utility.readJsonFromString("{}"); // Initialize Empty Persistance Object
                PersistenceObject mExpirePromotionMasterPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__Promotion_cDetail"), empty, true);
                mExpirePromotionMasterPO.setNewObject(true);                 
                mExpirePromotionMasterPO.putXXX("RecordName", mPromotionName);            
                mExpirePromotionMasterPO.putXXX("DiscountTypeName", "Expired");
                mExpirePromotionMasterPO.putXXX("EnableDrillDown", false);             
                // Because expired promotions never enter the products map, every line of the same
                // expired promotion adds another placeholder to the list.
                mPromotionListOfPersistenceObject.add(mExpirePromotionMasterPO); // Promotion Master list
              }
            }
            //****************************** Promotion Product Id with Quantity will be stored in Map ****************************************************             
          }
        }
        // Puts the lines back so the discount, currency and quantity flags reach the edit view.
        super.put("__ORACO__OrderLineDSD_cMaster", currentOrderLines);
        // **** Promotion List for Scope   
        if((null != mPromotionListOfPersistenceObject) && (mPromotionListOfPersistenceObject.size() > 0))
        {
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionMasterListCount}", mPromotionListOfPersistenceObject.size()); //  Promotion Master list Count            
          if((null != mPromotionProductsKeyValPair) && (mPromotionProductsKeyValPair.size() > 0))
          {
            AdfmfJavaUtilities.setELValue("#{applicationScope.PromotionProductsKeyVal}", mPromotionProductsKeyValPair);
          }
          if((null != mPromotionComboGroupKeyValPair) && (mPromotionComboGroupKeyValPair.size() > 0))
          {
            AdfmfJavaUtilities.setELValue("#{applicationScope.PromotionComboGroupKeyVal}", mPromotionComboGroupKeyValPair);
          }
          // Creates the promotion master collection fresh each time, then fills it with the
          // entries in line order.
          createEmptyCollection("__ORACO__Promotion_cMaster"); // Create Promotion Master list Collection
          CollectionOfPersistenceObjects mPromotionMasterCollection = (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cMaster"); // Get Promotion Master list Collection
          mPromotionMasterCollection.addAll(mPromotionListOfPersistenceObject);            
        }          
      } //ORDER_EDIT      
      // Stores the order with its derived number, status and spare values back under the detail
      // key.
      super.put("__ORACO__OrderDSD_cDetail", currentOrders);          
    }
    catch (Exception e)
    {    
      // Failures are only logged, never thrown, so the caller cannot tell them apart from success.
      // Values set before the failure stay in place.
      CommonLoggingUtils.logSevere(this.getClass(),LOG_METHOD,e);
    }
  }
}
