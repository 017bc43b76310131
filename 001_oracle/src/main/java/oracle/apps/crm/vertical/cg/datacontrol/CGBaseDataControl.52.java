package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.util.KeyValueBean;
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

/**
 * Data control for the consumer-goods cart and order flow; submitOrder turns the current shopping
 * cart into one saved order per legal entity.
 */
public class CGBaseDataControl extends BaseMobileDataControl {

  private final Class LOG_CLASS = getClass();

  private AppUtilBean appUtilBean = new AppUtilBean();

  /**
  * Validates the shopping cart (promotions, minimum amount and quantity)
  * and submits it as one order per legal entity
  */
  public void submitOrder() {
    final String LOG_METHOD = "submitOrder()";

    // Both validations always run, even when the first one fails, so each can report its own
    // messages before either result is checked.
    Boolean mValidationSuccess = validateShoppingCartItemsForPromotions();
    Boolean mValidationMinAmtQntSuccess = validateOrderMinAmountAndQuantity();
    boolean hasFailed=false;
    String OrderIdsList=null;
    // When either validation fails, no order is built and only the success banner flag is set, in
    // the else branch at the end.
    if(mValidationMinAmtQntSuccess && mValidationSuccess) {
      TypeLibrary tlib = TypeLibrary.getInstance();
      // Every new order and order line starts from this empty JSON object and is then filled field
      // by field with put_internal.
      JSONObject empty = Utility.readJsonFromString("{}");
  
      String cartHeaderId = null;
      Map<String, String> cartPromoMap = new HashMap<String, String>();
      PersistenceObject priceBookPO=null;
      String taxRule=null;
  
      ArrayList<String> queryNames = new ArrayList<String>();
      queryNames.add("default");
  
      StringBuilder scriptOutcomeMsgs = new StringBuilder();
  
      try {
        // Maps order status lookup codes to their display values; the OPEN entry is later written
        // into each order's transient data.
        HashMap<String, String> mStatusLookupCode = fetchLookupsInHashMap("ORA_ACO_ORDER_STATUS");
  
        CollectionOfPersistenceObjects orderCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderDSD_cMaster"));
        CollectionOfPersistenceObjects orderLineCollection =
          new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
        CollectionOfPersistenceObjects cartHeaderColl =
          (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

        CollectionOfPersistenceObjects cartPromoColl =
        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
    
          HashMap<String, CollectionOfPersistenceObjects> objColMap = new HashMap<String, CollectionOfPersistenceObjects>();
          objColMap.put("__ORACO__ShoppingCartDSD_c", cartHeaderColl);
          
          // The submit rule runs before anything is read from the cart; if it sets
          // pageFlowScope.opaError to "Y", the method returns without creating any order.
          executeOPARule("ORA_ACO_SHOPPING_CART", "ORA_ACO_SUBMIT", "__ORACO__ShoppingCartDSD_c", objColMap);
          
          if("Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) {
            return;
          }
          
          // Assumes the cart header collection holds at least one row; an empty collection throws
          // here and lands in the catch block below.
          PersistenceObject cartHeader = (PersistenceObject)cartHeaderColl.get(0);
        cartHeaderId = (String)cartHeader.get("Id");
        
        String mAccountDistributorId = (String) cartHeader.get("__ORACO__AccountDistributor_Id_c");
        String mAccountDistributor = (String) cartHeader.get("__ORACO__AccountDistributor_c");
        String mOrderContact = (String) cartHeader.get("__ORACO__OrderContact_c");
        String mOrderContactId = (String) cartHeader.get("__ORACO__OrderContact_Id_c");
        String mOrderCategory = (String) cartHeader.get("__ORACO__OrderCategory_c");
        String tax1Code = (String) cartHeader.get("__ORACO__Tax1Code_c");
        String tax2Code = (String) cartHeader.get("__ORACO__Tax2Code_c");
        String tax3Code = (String) cartHeader.get("__ORACO__Tax3Code_c");
        String tax4Code = (String) cartHeader.get("__ORACO__Tax4Code_c");
        String tax5Code = (String) cartHeader.get("__ORACO__Tax5Code_c");
        String tax6Code = (String) cartHeader.get("__ORACO__Tax6Code_c");
        String tax7Code = (String) cartHeader.get("__ORACO__Tax7Code_c");
        String tax8Code = (String) cartHeader.get("__ORACO__Tax8Code_c");
        String tax9Code = (String) cartHeader.get("__ORACO__Tax9Code_c");
        String tax10Code = (String) cartHeader.get("__ORACO__Tax10Code_c");
    
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}", cartHeaderId);
  
        // Refetches the cart promotions, at most 500 rows from offset 0, so the combo quantities
        // come from the current data and not from the collection read above.
        fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
        cartPromoColl = (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
        
        for (PersistenceObject currCartPromo : cartPromoColl) {
          String promoId = (String)currCartPromo.get("Promotion_Id___ORACO__Tgt___ORACO__Promotion_cTo__ORACO__ShoppingCartPromo_c");
          String comboQty = (String)currCartPromo.get("__ORACO__ComboQuantity_c");
          // Only the first combo quantity seen for a promotion is kept; later rows with the same
          // promotion id are ignored.
          if (!cartPromoMap.containsKey(promoId)) {
            cartPromoMap.put(promoId, comboQty);
          }
        }
  
        CollectionOfPersistenceObjects currentCartCollectionCopy =
          (CollectionOfPersistenceObjects)cartHeader.get("__ORACO__ShoppingCartItemCollection_c");
  
          // Work on a copy of the cart item collection
          CollectionOfPersistenceObjects currentCartCollection =(CollectionOfPersistenceObjects)currentCartCollectionCopy.clone();

        if (null != currentCartCollection) {
    
          String accountId = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        
       // Currency code is taken from the cart items
       String currencyCode=null;

        Map<KeyValueBean, List<PersistenceObject>> cartByLegalEntity = splitCartByLegalEntity(currentCartCollection);
        int mLegalEntitySize=0;
        // A null or empty split leaves the count at 0, but the loop below still iterates the map
        // and would throw on null.
        if(null !=cartByLegalEntity && cartByLegalEntity.size()>0) {
         mLegalEntitySize= cartByLegalEntity.size();
        }
     
      // One parent id is shared by all orders made from this cart, so orders that were split by
      // legal entity stay linked together.
      String mParentOrderId = appUtilBean.generateShortRecordName();

        String orderNumberList = "";
        String orderIdList = "";
        
        // Create one order per legal entity
        for (Map.Entry<KeyValueBean, List<PersistenceObject>> entry : cartByLegalEntity.entrySet()) {
          // Fresh collections for each legal entity, so each commit below saves only this entity's
          // order and its lines.
          orderCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderDSD_cMaster"));
          orderLineCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"));
          KeyValueBean legalEntity = entry.getKey();
          List<PersistenceObject> itemsForOrder = entry.getValue();

          PersistenceObject curAccount = null;

          BigDecimal totalPrice = BigDecimal.ZERO;

          PersistenceObject newOrderPO =
            new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderDSD_cMaster"), empty, true);

          newOrderPO.setNewObject(true);

          newOrderPO.put_internal("__ORACO__Account_Id_c", accountId);

         if(null!=legalEntity) {
          newOrderPO.put_internal("__ORACO__LegalEntity_Id_c",   legalEntity.getKey());
          newOrderPO.put_internal("__ORACO__LegalEntity_c",   legalEntity.getValue());
          // The number of orders written is the count of legal entities, set only when the entity
          // key is not null.
          newOrderPO.put_internal("__ORACO__NumberOfOrders_c",   mLegalEntitySize);
          
         }
         
        newOrderPO.put_internal("__ORACO__ParentOrderID_c",   mParentOrderId);             

       newOrderPO.put_internal("__ORACO__OrderType_c", "ORA_ACO_ORDER_TYPE_ORDER");
       newOrderPO.put_internal("__ORACO__RequestedDate_c", DateTimeUtil.dateToString(new Date()));
       newOrderPO.put_internal("__ORACO__OrderRevisionDate_c", DateTimeUtil.dateToString(new Date()));

          newOrderPO.put_internal("LastUpdateDate", DateUtils.currentTimeToString());
          newOrderPO.put_internal("__ORACO__CreationTime_c", DateUtils.currentTimeToString());

          int mRevisionNumber = 1;
          int mSourceSystemNumber = AppUtilBean.generateSourceSystemNumber();
          String mSourceSystem =AppUtilBean.getSourceSystem();

          newOrderPO.put_internal("__ORACO__OrderRN_c",   mRevisionNumber);
          newOrderPO.put_internal("__ORACO__OrderSSN_c",   mSourceSystemNumber);
          newOrderPO.put_internal("__ORACO__OrderSS_c",   mSourceSystem);

           // Set the Record name
        String mRecordName = appUtilBean.generateShortRecordName(
                newOrderPO.get("__ORACO__OrderSSN_c"),
                mRevisionNumber);
           newOrderPO.put_internal("RecordName", mRecordName);
           // Collects the order numbers as a comma list with a trailing comma, such as "A1,B2,",
           // which is passed to the contacts-app sign action.
           orderNumberList+=mRecordName+",";
          newOrderPO.put_internal("__ORACO__CancelRequestFlag_c", false);
          newOrderPO.put_internal("__ORACO__UpdateRequestFlag_c", false);
          newOrderPO.put_internal("__ORACO__ProcessStatus_c", "ORA_ACO_PROCESS_STATUS_READY");
  
          newOrderPO.put_internal("__ORACO__AccountDistributor_Id_c",   mAccountDistributorId);
          newOrderPO.put_internal("__ORACO__AccountDistributor_c",   mAccountDistributor);
          newOrderPO.put_internal("__ORACO__OrderContact_c",   mOrderContact);
          newOrderPO.put_internal("__ORACO__OrderContact_Id_c",   mOrderContactId);
          newOrderPO.put_internal("__ORACO__OrderCategory_c",   mOrderCategory);
          
          newOrderPO.put_internal("__ORACO__Tax1Code_c", tax1Code);
          newOrderPO.put_internal("__ORACO__Tax2Code_c", tax2Code);
          newOrderPO.put_internal("__ORACO__Tax3Code_c", tax3Code);
          newOrderPO.put_internal("__ORACO__Tax4Code_c", tax4Code);
          newOrderPO.put_internal("__ORACO__Tax5Code_c", tax5Code);
          newOrderPO.put_internal("__ORACO__Tax6Code_c", tax6Code);
          newOrderPO.put_internal("__ORACO__Tax7Code_c", tax7Code);
          newOrderPO.put_internal("__ORACO__Tax8Code_c", tax8Code);
          newOrderPO.put_internal("__ORACO__Tax9Code_c", tax9Code);
          newOrderPO.put_internal("__ORACO__Tax10Code_c", tax10Code);
          
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String mUserName = (String) userSettingsBean.get("UserName");
      newOrderPO.put_internal("__ORACO__Owner_c",mUserName);
                    
       // Route ID of the current user
       OfflineCache offCache = new OfflineCache();
       String mRouteId= offCache.getPreference("__ORACO__Route_Id_c");
       newOrderPO.put_internal("__ORACO__Route_Id_c",mRouteId);   
          
       for (PersistenceObject currentCart : itemsForOrder) { 
        // The header currency ends up as the code of the last item of this entity; items are
        // assumed to share one currency.
        currencyCode =           (String)currentCart.get("CurrencyCode"); 
        String price = (String)currentCart.get("__ORACO__TotalPrice_c");
    
        // A missing or blank item total counts as zero instead of making the BigDecimal parse
        // fail.
        if (null == price || "".equals(price)) {
          price = "0";
        }
  
        totalPrice = totalPrice.add(new BigDecimal(price));
      }
  
        newOrderPO.put_internal("CurrencyCode",   currencyCode);
        // Set the standard Currency field as well
        newOrderPO.put_internal("__ORACO__Currency_c",   currencyCode);
      
          // Rounds to cents and then strips trailing zeros, so 12.50 becomes "12.5" and 20.00
          // becomes "2E+1"; toPlainString below writes that as "20".
          totalPrice = totalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
  
        newOrderPO.put_internal("__ORACO__OrderAmount_c",   totalPrice.toPlainString());
        
        newOrderPO.put("__transientData", JSONOfOrderStatusTransient("ORA_ACO_ORDER_STATUS_OPEN", mStatusLookupCode.get("ORA_ACO_ORDER_STATUS_OPEN")));
            String objectName = "Order";
         this.copySignatureToAttachment(newOrderPO,objectName, true); 
          
          // Inserted at index 0 so that get(0) returns this order both in the header tax step and
          // after the commit.
          orderCollection.add(0, newOrderPO);
          
          // Collect the derived order numbers
         String recordName = (String)getDerivedOrderNumber(newOrderPO.get("RecordName"));
          if(null==OrderIdsList) {
             OrderIdsList=recordName;
          }else {
            // Order numbers for the completion popup are separated by newlines, unlike the comma
            // list above.
            OrderIdsList+=System.lineSeparator()+recordName;
          }
    
          int lineNumber = 1;
          //create the OrderLine entries here
          for (PersistenceObject currentCart : itemsForOrder) {
            PersistenceObject newOrderLinePO =
              new PersistenceObject(tlib.getTypeDefinition("__ORACO__OrderLineDSD_cMaster"), empty, true);
            newOrderLinePO.setNewObject(true);
            String mQuantity = (String)currentCart.get("__ORACO__Quantity_c");
            // Convert the discount percentage to a fraction
            
            String mDiscount = (String)currentCart.get("__ORACO__Discount_c");
            // The discount is stored as a fraction, so 15 becomes 0.15; a null or non-numeric
            // value fails to parse and is written unchanged.
            try {
             BigDecimal tempDisc = new BigDecimal(mDiscount);
             // divide without a scale throws for a non-terminating quotient, but dividing by 100
             // always terminates.
             tempDisc=tempDisc.divide(BigDecimal.valueOf(100));
             mDiscount=tempDisc.toString();
            } catch (Exception e) {
              e.printStackTrace();
            }  
            
            newOrderLinePO.put_internal("__ORACO__TotalDiscount_c", currentCart.get("__ORACO__TotalDiscount_c"));
            newOrderLinePO.put_internal("__ORACO__OrderNumber_c",   mRecordName);
            newOrderLinePO.put_internal("__ORACO__Account_Id_c",   accountId);
            newOrderLinePO.put_internal("__ORACO__Discount_c",   mDiscount);
            newOrderLinePO.put_internal("__ORACO__DiscountedPrice_c",   currentCart.get("__ORACO__DiscountedPrice_c"));
            newOrderLinePO.put_internal("__ORACO__Quantity_c", mQuantity);
            newOrderLinePO.put_internal("__ORACO__Promotion_Id_c",   currentCart.get("__ORACO__Promotion1_Id_c"));
            newOrderLinePO.put_internal("__ORACO__Promotion_c",     currentCart.get("__ORACO__Promotion1_c"));
            newOrderLinePO.put_internal("__ORACO__PromotionName_c", currentCart.get("__ORACO__Promotion1_c"));
            newOrderLinePO.put_internal("__ORACO__TotalPrice_c",   currentCart.get("__ORACO__TotalPrice_c"));
            newOrderLinePO.put_internal("__ORACO__TotalPriceWithTax_c",   currentCart.get("__ORACO__TotalPriceWithTax_c"));
            newOrderLinePO.put_internal("__ORACO__TotalTax_c",   currentCart.get("__ORACO__TotalTax_c"));
            newOrderLinePO.put_internal("__ORACO__UnitPrice_c",   currentCart.get("__ORACO__ListPrice_c"));
            newOrderLinePO.put_internal("__ORACO__UOM_c",   currentCart.get("__ORACO__UOMValue_c"));
            newOrderLinePO.put_internal("CurrencyCode",   currentCart.get("CurrencyCode"));
           // Set the standard Currency field as well
            newOrderLinePO.put_internal("__ORACO__Currency_c",   currentCart.get("CurrencyCode"));
           
            // Line numbers start at 1 and go up by one within each order.
            newOrderLinePO.put_internal("__ORACO__OrderLineLN_c",   lineNumber++);   //orderLineNumber
            newOrderLinePO.put_internal("__ORACO__OrderLineRN_c",   mRevisionNumber);   //orderLineRevisionNumber
            newOrderLinePO.put_internal("__ORACO__OrderLRevisionDate_c", DateTimeUtil.dateToString(new Date()));
            newOrderLinePO.put_internal("__ORACO__OrderLineSS_c",   mSourceSystem);
            newOrderLinePO.put_internal("__ORACO__OrderLineSSN_c",   mSourceSystemNumber);
            String mRecordName1 = appUtilBean.generateRecordName();
            newOrderLinePO.put_internal("RecordName",     mRecordName1);
     newOrderLinePO.put_internal("__ORACO__Product_Id_c", currentCart.get("__ORACO__Product_Id_c"));
     newOrderLinePO.put_internal("__ORACO__Product_c", currentCart.get("__ORACO__Product_c"));
     
            newOrderLinePO.put_internal("__ORACO__DiscountedQuantity_c",   currentCart.get("__ORACO__DiscountedQuantity_c"));
            newOrderLinePO.put_internal("__ORACO__ComboSelQuantity_c",   currentCart.get("__ORACO__ComboSelQuantity_c"));
            newOrderLinePO.put_internal("__ORACO__ComboGroup_Id_c",   currentCart.get("__ORACO__ComboGroup_Id_c"));
            newOrderLinePO.put_internal("__ORACO__ComboGroup_c",   currentCart.get("__ORACO__ComboGroup_c"));
            // The combo quantity is looked up by the item's first promotion id; it is null when
            // that promotion had no cart promotion row.
            newOrderLinePO.put_internal("__ORACO__ComboQuantity_c", cartPromoMap.get((String)currentCart.get("__ORACO__Promotion1_Id_c")));
            
            //Tax fields
            newOrderLinePO.put_internal("__ORACO__Tax1_c",   currentCart.get("__ORACO__Tax1_c"));
            newOrderLinePO.put_internal("__ORACO__Tax2_c",   currentCart.get("__ORACO__Tax2_c"));
            newOrderLinePO.put_internal("__ORACO__Tax3_c",   currentCart.get("__ORACO__Tax3_c"));
            newOrderLinePO.put_internal("__ORACO__Tax4_c",   currentCart.get("__ORACO__Tax4_c"));
            newOrderLinePO.put_internal("__ORACO__Tax5_c",   currentCart.get("__ORACO__Tax5_c"));
            newOrderLinePO.put_internal("__ORACO__Tax6_c",   currentCart.get("__ORACO__Tax6_c"));
            newOrderLinePO.put_internal("__ORACO__Tax7_c",   currentCart.get("__ORACO__Tax7_c"));
            newOrderLinePO.put_internal("__ORACO__Tax8_c",   currentCart.get("__ORACO__Tax8_c"));
            newOrderLinePO.put_internal("__ORACO__Tax9_c",   currentCart.get("__ORACO__Tax9_c"));
            newOrderLinePO.put_internal("__ORACO__Tax10_c",   currentCart.get("__ORACO__Tax10_c"));
            
            //Fetch account details along with Pricebook
            CollectionOfPersistenceObjects accountCollection =
              (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            PersistenceObject mpriceBookItem = null;
            
            if (!CommonUtilBean.isEmpty(accountCollection)) {
              // Without account rows curAccount stays null and the next line throws, which ends
              // the whole submit in the catch.
              curAccount = (PersistenceObject) accountCollection.get(0);
            }        
            String mActivityAccountId = (String)curAccount.get("Id");      
            
            //Tax evaluation for Order lines. Start
            String fromSource = "order";
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource); 
            
            String orderLineProdId = (String)newOrderLinePO.get("__ORACO__Product_Id_c");            
            
            String priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c"); 
            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);
            
            CollectionOfPersistenceObjects priceBookCollection = null;
            // Throws if the account has no price book id, because isEmpty is called on a null
            // string.
            if (!priceBookId.isEmpty()) {
              ArrayList<String> queryNames4 = new ArrayList<String>();
              // In demo mode the price book query is given no query names.
              if(!this.isDemoMode()) {
               queryNames4.add("searchByPriceBookId");
              }
              fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
              priceBookCollection = (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
  
              if (CommonUtilBean.isEmpty(priceBookCollection)) {
                CommonLoggingUtils.logFine(LOG_CLASS, "submitOrder()","Pricebook collection was empty for account "+mActivityAccountId+" for Order ");
              }
            }
            
            if(null != priceBookCollection && priceBookCollection.size()>0) {   
            priceBookPO = (PersistenceObject)priceBookCollection.get(0);            
            }
            mpriceBookItem = fetchPriceBookItem(curAccount, orderLineProdId);
            // priceBookPO may still be null, or left over from an earlier line, if the price book
            // fetch returned no rows.
            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) 
            {
              taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
         
              // Without a price book tax rule, the line's local tax codes are added onto this
              // entity's order header.
              if (StringUtils.isEmpty(taxRule)) {

              //add tax field value in order header for local taxCode
                 addTaxForOrderHeader((PersistenceObject) orderCollection.get(0),newOrderLinePO);             
              }
            } 
            //Tax evaluation for Order lines. End
            
            orderLineCollection.add(newOrderLinePO);
          }     
          
          // The order collection must be placed in the data control before the OPA tax step and
          // before the save events, which read it by this name.
          super.put("__ORACO__OrderDSD_cMaster", orderCollection);
          
          //Tax calculation through OPA when the price book has a tax rule
          
          if(!StringUtils.isEmpty(taxRule))
          {
            populateInputOPABufferforOE(priceBookPO, curAccount, orderLineCollection, recordName); 
            calculateTaxUsingOPA(orderLineCollection);
          }
          
          //Fall back to the untaxed total when the taxed total is zero
     
          String mTotalWithTaxStr = (String)newOrderPO.get("__ORACO__TotalOrderAmountWithTax_c");
        
          // If the taxed total is exactly zero, it falls back to the untaxed order amount; a blank
          // value is left as it is.
          if(!StringUtils.isEmpty(mTotalWithTaxStr)) {
            BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
            if(mTotalWithTax.compareTo(BigDecimal.ZERO)==0) {
              newOrderPO.put("__ORACO__TotalOrderAmountWithTax_c", totalPrice.toPlainString());
            }
          }
          // The order is committed only when the before-save script does not object; after the
          // commit, its server-assigned Id is read back from index 0.
          if(!raiseBeforeSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cMaster", 0, scriptOutcomeMsgs)) {
              super.commitType("__ORACO__OrderDSD_cMaster");
              raiseAfterSaveEvent("__ORACO__OrderDSD_c", "__ORACO__OrderDSD_cMaster", 0, scriptOutcomeMsgs);

              newOrderPO = (PersistenceObject) orderCollection.get(0);
              //Link the order lines to the saved order
              String orderId = (String) newOrderPO.get("Id");
              for (PersistenceObject newOrderLinePO : orderLineCollection) {
                // The lines get the saved order's Id only after the header commit, because that Id
                // does not exist before it.
                newOrderLinePO.putXXX("__ORACO__Order_Id_c",   orderId);
              }
              
              super.put("__ORACO__OrderLineDSD_cMaster", orderLineCollection);
              
              CollectionOfPersistenceObjects collection =
                  (CollectionOfPersistenceObjects)super.get("__ORACO__OrderLineDSD_cMaster");
                HashSet<Object> dirtyIds = new HashSet<Object>();
                // Lines are committed only when their before-save scripts pass; the cumulative
                // promotion is then calculated for the saved order.
                if (!raiseBeforeSaveMultiRow(collection, dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c",
                                             "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs)) {
                  super.commitType("__ORACO__OrderLineDSD_cMaster");
                  raiseAfterSaveMultiRow(collection, dirtyIds, "RecordName", "__ORACO__OrderLineDSD_c",
                                         "__ORACO__OrderLineDSD_cMaster", scriptOutcomeMsgs);
                   calculateCumulativePromotionForOrder(newOrderPO, "Create", true);
                } else {
                   hasFailed=true;
                   CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                                "Error with script execution for Order Line before save.");
                }

          } else {
              hasFailed=true;
              CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                           "Error with script execution for Order. Do not proceed with order lines");                
            }
          }
          // All script messages collected across every legal entity are shown together in one
          // alert.
          ScriptingUtil.showAlert(scriptOutcomeMsgs); 
          // Any failed entity skips the popup and the cart cleanup; orders already committed for
          // other entities stay saved.
          if(!hasFailed) {
            if(Utility.isDemoMode()) {
              
              AppUtilBean.resetNewFeatureAndDisableOldFeature("__ORACO__StoreVisitTasksCollection_c", AdfmfJavaUtilities.getFeatureId());
            } else {
              
              AdfmfJavaUtilities.setELValue("#{applicationScope.taskSelectedId}", null);
           
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.generatedOrderIds}", OrderIdsList);
           AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "popupUtilsShowPopup", new Object[]{"showOrderComplete"});
            
            }  
            {
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSuccessBanner}", null);  
              AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}", null);
              //cleanup shopping cart
              String AccountId = (String) cartHeader.get("__ORACO__Account_Id_c");
              String AccountName = (String) cartHeader.get("__ORACO__Name_c");
              String CurrencyCode = (String) cartHeader.get("__ORACO__Currency_c");
              String mContactName = (String) cartHeader.get("__ORACO__OrderContact_c");
              String mContactId = (String) cartHeader.get("__ORACO__OrderContact_Id_c");
            
              //cleanup
              cleanupShoppingCartDataAfterOrderCreation(cartHeaderId, AccountId, AccountName, CurrencyCode, mContactName, mContactId);
              
              Boolean showInContactsApp = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.showInContactsApp}");
              // Unboxing throws if showInContactsApp is unset; orderIdList is passed on still
              // empty.
              if(showInContactsApp) {
                invokeContactsAppSignAction(orderIdList,"__ORACO__OrderDSD_c",orderNumberList,"Order",AccountId,"__ORACO__OrderLineDSD_c");
              }
            }
          }
        }                
      } catch (Exception e) {
        // Every exception, including an empty cart or a missing account, is only printed, and the
        // user gets no failure notice from here.
        e.printStackTrace();
      }
    } else {
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.showSuccessBanner}", "Y"); 
    }
  }

}
