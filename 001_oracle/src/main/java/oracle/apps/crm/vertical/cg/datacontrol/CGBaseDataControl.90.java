package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Promotion_c.PromotionDynamicComboBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Holds the runtime class, so a subclass logs under its own name rather than this base class.
     */
    private final Class LOG_CLASS = this.getClass();
    /**
     * Loaded once when the class loads and shared by all instances; it supplies the alert header
     * and button labels used below.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Runs the inherited fetch first, then publishes the cancel-reason lookup codes to page flow
     * scope, so the page gets both the records and the reason list from one call.
     */
    public String fetchOrderCancel() {
        final String LOG_METHOD = "fetchOrderCancel()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        final String value = super.fetchObjects();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderCancelLookupCodes}",
                                      fetchLookupDataFromLocalDB("ORA_ACO_CANCEL_REASON"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }
    
    /**
     * This method is used to update Order Details data and the pricing for products.             
     */
    protected void commitOrderEditForPromoComboGroup() {
        final String LOG_METHOD = "commitOrderEditForPromoComboGroup()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentPromotions =
                (CollectionOfPersistenceObjects) super.get("__ORACO__Promotion_cDetail");
            PersistenceObject curPromotionPO = null;
            BigDecimal mAllTotal = BigDecimal.ZERO;
            String promoDynamicComboType = null;
            final String accountId =
                (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
            final String noTimesToApply =
                (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
            String showBanner = "false";
            Boolean isValid = Boolean.TRUE;
            PromotionDynamicComboBean dynamicCombo = new PromotionDynamicComboBean();
        StringBuilder errorMsgSB = new StringBuilder();
            // A non-numeric promoQty makes parseInt throw; the catch below logs it, and in that
            // case showBanner is not set.
            if (null == noTimesToApply || noTimesToApply.isEmpty() ||
                Integer.parseInt(noTimesToApply) <= 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                return;
            }

            // Once the quantity is positive, the bean has the final say on it; a FALSE result
            // stops the method before any order line is touched.
            isValid = dynamicCombo.noTimesToApplyValueChange(noTimesToApply);
            if (isValid == Boolean.FALSE) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", showBanner);
                return;
            }

            CollectionOfPersistenceObjects mCurrentOrderCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__OrderDSD_cDetail");
            // Only the first order in the detail collection is updated; an empty collection throws
            // and ends in the catch.
            PersistenceObject mCurrentOrder = (PersistenceObject) mCurrentOrderCollection.get(0);

            CollectionOfPersistenceObjects curOrderLineCollection = null;
            HashMap<String, HashMap<String, String>> promoProductMap =
                new HashMap<String, HashMap<String, String>>();
            HashMap<String, String> mPromotionProductsArrayList =
                new HashMap<String, String>();
            //Get map of key value pair, where key is the current promotion Id and value is hashmap of product Id and quantity
            promoProductMap =
                    (HashMap<String, HashMap<String, String>>) AdfmfJavaUtilities.getELValue("#{applicationScope.PromotionProductsKeyVal}"); // key-Promotion Id, values-Product Id and quantities

            // get promotion details
            if (currentPromotions != null) {
                // Only the first promotion in the detail collection is used for the combo type and
                // the promotion Id.
                curPromotionPO = (PersistenceObject) currentPromotions.get(0);
                promoDynamicComboType =
                        (String) curPromotionPO.get("__ORACO__DynamicComboType_c");
                String promoId = (String) curPromotionPO.get("Id");
                CollectionOfPersistenceObjects comboGroupCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ComboGroupDSD_cMaster");
                PersistenceObject comboGroupPO = null;
                PersistenceObject comboGroupItemPO = null;
                String comboGroupId = null;
                boolean isAllValid = false;
                HashMap<String, Object> promoObject =
                    new HashMap<String, Object>();

                if (null == comboGroupCollection) {
                    // Returns without setting showBanner or the order amount.
                    return; // No product selected
                }
                for (int i = 0; i < comboGroupCollection.size(); i++) {
                    comboGroupPO =
                            (PersistenceObject) comboGroupCollection.get(i);
                    comboGroupId = (String) comboGroupPO.get("Id");
                    ArrayList<PersistenceObject> comboGroupCollectionItem =
                        (ArrayList<PersistenceObject>) comboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
                    if (null == comboGroupCollectionItem ||
                        (comboGroupCollectionItem.isEmpty())) {
                        // One combo group with no items stops the whole update. The groups before
                        // it have only been validated, not changed.
                        return;
                    }
                    //Check for Valid products
                    if ("ORA_ACO_DYNAMIC_COMBO".equals(promoDynamicComboType) ||
                        "ORA_ACO_REBATE_DISCOUNT".equals(promoDynamicComboType)) {
                        // isAllValid is only assigned for these two combo types. For any other
                        // type it stays false, and the assortment warning below is shown.
                        isAllValid = isAllDynamicComboPromoProductsValid(accountId,
                                                                         comboGroupCollectionItem);
                        if (!isAllValid) {
                            // Stops at the first group with a product that is not valid for the
                            // account. Nothing has been written to the order at this point.
                            break;
                        }
                    }           
                }
                // Checked after the loop so that no order line changes unless every group passed.
                if (!isAllValid) { // if any of the product does not exist on account's assortment list don't add anything the order.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "navigator.notification.alert", new Object[]{ CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"),
                                                                                                                              null, resourceBundle.getString("Header.Warning1"),
                                                                                                                              resourceBundle.getString("Action.OK3") });
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                  showBanner);
                    return;
                }
                
                BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
                BigDecimal mDiscountAmountBD = BigDecimal.ZERO;
                BigDecimal mListPrice = BigDecimal.ZERO;
                BigDecimal mTotalQuantityBD= BigDecimal.ZERO;
                BigDecimal mFinalTotalQuantityBD= BigDecimal.ZERO;
                BigDecimal mQuantityWithDiscountForStep = BigDecimal.ZERO;
                BigDecimal mQuantityWithoutDiscountForStep = BigDecimal.ZERO;
                BigDecimal mRequiredQuantityBD = BigDecimal.ZERO;
                BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;             
                BigDecimal mTotalDiscount = BigDecimal.ZERO;
                BigDecimal mTotalPrice = BigDecimal.ZERO;   
                BigDecimal mTotalPriceOnListPrice = BigDecimal.ZERO;   
                BigDecimal mDiscountPriceBD = BigDecimal.ZERO;                  
                String mDiscountMethod = null;
                String productId = null;
                
                //To Check if quantity is changed for order line items.
                curOrderLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__OrderLineDSD_cMaster");
                // With no order lines the totals loop is skipped, and the order amount is still
                // set to zero below.
                if(!CommonUtilBean.isEmpty(curOrderLineCollection)) {
                    
                    for (PersistenceObject curOrderLinePO : curOrderLineCollection) {                        
                        
                        String orderLineProdId = (String) curOrderLinePO.get("__ORACO__Product_Id_c");                                      
                        String orderLineComboId = (String) curOrderLinePO.get("__ORACO__ComboGroup_Id_c");
                        
                             // Finds the combo item whose product and group both match this order
                             // line. comboGroupId and productId keep the last values examined, and
                             // the change test further down reads them.
                             for (PersistenceObject curComboGroupPO : comboGroupCollection) {
                                 comboGroupId = (String) curComboGroupPO.get("Id");

                                 ArrayList<PersistenceObject> comboGroupCollectionItem =
                                    (ArrayList<PersistenceObject>) curComboGroupPO.get("__ORACO__ComboGroupItemCollection_c");
                                 boolean prodFound = false;
                                 for (PersistenceObject comboGroupCollectionItemPO:comboGroupCollectionItem){
                                     productId = (String) comboGroupCollectionItemPO.get("__ORACO__Product_Id_c");                                     
                                     if (productId.equals(orderLineProdId) && comboGroupId.equals(orderLineComboId))
                                       {
                                             String ListPrice = null;
                                             String mPriceBookUOMCode = null;
                                             String mProductUOMCOde =null;
                                             mDiscountMethod =
                                                     (String) comboGroupCollectionItemPO.get("__ORACO__DiscountMethod_c");
                                             String mDiscountPercentage =
                                                 (String) comboGroupCollectionItemPO.get("__ORACO__Discount_c");
                                             String mDiscountAmount =
                                                 (String) comboGroupCollectionItemPO.get("__ORACO__DiscountAmount_c");
                                             String mDiscountPrice = (String) comboGroupCollectionItemPO.get("__ORACO__DiscountedPrice_c");
                                             String totalQuantityStr =
                                                 (String) comboGroupCollectionItemPO.get("quantitySelected");
                                             // quantitySelected must be an integer string; null or
                                             // a decimal throws and ends in the catch.
                                             Integer requiredQty =
                                                 new Integer(totalQuantityStr);
                                             // The item's selected quantity becomes the new
                                             // quantity for the line.
                                             mTotalQuantityBD= new BigDecimal(requiredQty);

                                             String pAccountId =
                                                 (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                                             HashMap<String, String> mListPriceAndCurrecyCode = fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId,productId);
                                             HashMap<String, String> mProductUOMCodeHashMap= fetchProductUOMCodeFromAssortmentLine(pAccountId,productId);
                                             //Get the pricebook UOM and list price against product from the Hashmap
                                             if (null != mListPriceAndCurrecyCode &&
                                                 mListPriceAndCurrecyCode.size() >
                                                 0) {
                                                 if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
                                                     mPriceBookUOMCode =
                                                             mListPriceAndCurrecyCode.get("PriceUOMCode");

                                                 }
                                                 if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
                                                     ListPrice =mListPriceAndCurrecyCode.get("ListPrice");
                                                     if(null!=ListPrice){
                                                         mListPrice = new BigDecimal(ListPrice);                                                     
                                                     }
                                                 }
                                             }
                                             //Get the product UOM code from the Hashmap
                                             if (null != mProductUOMCodeHashMap &&mProductUOMCodeHashMap.size() >0){ 
                                                  if(mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")){
                                                  mProductUOMCOde = mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
                                                  }
                                             }
                                             //Validate the Product UOM code with Pricebook UOM code
                                             Boolean mUOMValidationSuccess =  validateProductUOMAngaistPricebookUOM(mProductUOMCOde,mPriceBookUOMCode);
                                             // Discount values are only derived when the product
                                             // UOM passes the check against the price book UOM.
                                             if(mUOMValidationSuccess) {
                                                 if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
                                                     //If DiscountMethod is Percentage discount
                                                     if (null != mDiscountPercentage &&
                                                         !mDiscountPercentage.isEmpty()) {
                                                         // The stored discount is a fraction and is scaled to
                                                         // a percentage, for example "0.15" gives 15.00.
                                                         mDiscountPercentageBD =
                                                                 (new BigDecimal(mDiscountPercentage)).multiply(new BigDecimal(100));
                                                     }

                                                 } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                                                     //If DiscountMethod is Discount Amount
                                                     if (null != mDiscountAmount &&
                                                         !mDiscountAmount.isEmpty()) {
                                                         mDiscountAmountBD =
                                                                 new BigDecimal(mDiscountAmount);
                                                         // A zero list price skips the division, so the
                                                         // percentage keeps its previous value.
                                                         if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
                                                             // Rounding mode 4 is ROUND_HALF_UP. For example,
                                                             // amount 2 on list price 8 gives 0.25000, then
                                                             // 25.00000, then 25 after stripTrailingZeros.
                                                             mDiscountPercentageBD =
                                                                     mDiscountAmountBD.divide(mListPrice,
                                                                                              5,
                                                                                              4);
                                                             mDiscountPercentageBD =
                                                                     mDiscountPercentageBD.multiply(new BigDecimal("100")); // Converting Percentage in value into percentage value
                                                         }
                                                         mDiscountPercentageBD =
                                                                 mDiscountPercentageBD.setScale(5,
                                                                                                4).stripTrailingZeros();
                                                     }
                                                     
                                                     //If DiscountMethod is Discount Price
                                                 }else if("ORA_ACO_DISCOUNT_PRICE".equals(mDiscountMethod)){
                                                        if (null !=mDiscountPrice && !mDiscountPrice.isEmpty()) {
                                                         mDiscountPriceBD = new BigDecimal(mDiscountPrice);
                                                         if(mListPrice.compareTo(BigDecimal.ZERO) != 0){
                                                             // Percentage off from a target price. For example,
                                                             // list 8 and discounted price 6 give (8 - 6) / 8 =
                                                             // 0.25000, which becomes 25, and 25 after
                                                             // setScale(2) and stripping.
                                                             mDiscountPercentageBD = mListPrice.subtract(mDiscountPriceBD);
                                                             mDiscountPercentageBD =  mDiscountPercentageBD.divide(mListPrice,5,4);  
                                                              mDiscountPercentageBD =  mDiscountPercentageBD.multiply(new BigDecimal("100")); // Converting Percentage in value into percentage value
                                                         }
                                                         mDiscountPercentageBD =
                                                                 mDiscountPercentageBD.setScale(2, 4).stripTrailingZeros();
                                                                                                                  
                                                     }
                                                 }
                                             }
                                        prodFound = true;
                                     
                                       break;
                                       
                                   }
                                 }     
                                // Once a match is found, the remaining groups are not searched.
                                if(prodFound) break;                               
                                                              
                            }    
                            
                         // The stored quantity must be a numeric string; it is only compared with
                         // the new one.
                         BigDecimal mExistingQuantity = new BigDecimal((String) curOrderLinePO.get("__ORACO__Quantity_c"));
                         BigDecimal mNewQuantity = mTotalQuantityBD;     
                        
                         //Increase the quantity of order line                 
                         mFinalTotalQuantityBD = mNewQuantity ;
       
                         // A line is repriced only when its quantity changed and it matches the
                         // last group and product examined. Otherwise its stored total is reused.
                         if (!mNewQuantity.equals(mExistingQuantity) && comboGroupId.equals(orderLineComboId)&& productId.equals(orderLineProdId))
                         {

                             curOrderLinePO.put("__ORACO__Quantity_c",
                                                mNewQuantity);
                             // The discounted quantity is set equal to the full new quantity.
                             curOrderLinePO.put("__ORACO__DiscountedQuantity_c",
                                                mNewQuantity);
                             		//Update Product and Quantity on the Current promotion Object
                             mPromotionProductsArrayList =
                                     promoProductMap.get(promoId); //get the products associated with this promotion.
                             // Only products already recorded for this promotion get their
                             // quantity updated in the scope map; new products are not added here.
                             if (null != mPromotionProductsArrayList &&
                                 mPromotionProductsArrayList.containsKey(orderLineProdId)) {
                                 mPromotionProductsArrayList.put(orderLineProdId,
                                                                 String.valueOf(mNewQuantity)); //Update the new qty for this products
                                 promoProductMap.put(promoId,
                                                     mPromotionProductsArrayList); //Update the hashmap
                             }
                             //Get the discount for order line item
                             //convert discount percentage from % to decimal value.
                             BigDecimal mConvertDiscountPercentage =
                                 mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                              5,
                                                              4);
                             //Update the DiscountedPrice, TotalDiscount and TotalPrice of order
                             if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                                 BigDecimal mDiscountedPriceForAmount = BigDecimal.ZERO;
                                 // The amount method subtracts the flat amount directly, so it
                                 // avoids the rounded percentage. For example, list 8, amount 2
                                 // and quantity 3 give price 6, discount 6 and total 18.
                                 mDiscountedPriceForAmount =
                                         mListPrice.subtract(mDiscountAmountBD);
                                 curOrderLinePO.put("__ORACO__DiscountedPrice_c",
                                                    mDiscountedPriceForAmount);
                                 mTotalDiscount =
                                         (mListPrice.subtract(mDiscountedPriceForAmount)).multiply(mNewQuantity);
                                 curOrderLinePO.put("__ORACO__TotalDiscount_c",
                                                    mTotalDiscount);
                                 mTotalPrice =
                                         (mListPrice.multiply(mNewQuantity)).subtract(mTotalDiscount);
                                 curOrderLinePO.put("__ORACO__TotalPrice_c",
                                                    mTotalPrice);
                             } else {                  
                                 // For example, list 8 at 0.25000 gives 8 - 2.00000 = 6.00000,
                                 // which becomes 6 after setScale(2) half up and stripping.
                                 mProductDiscountedPrice =
                                         mListPrice.subtract((mListPrice.multiply(mConvertDiscountPercentage)));
                                 mProductDiscountedPrice =
                                         mProductDiscountedPrice.setScale(2, 4).stripTrailingZeros();
                                 curOrderLinePO.put("__ORACO__DiscountedPrice_c",
                                                    mProductDiscountedPrice);
                                 // The discount is taken from the rounded unit price, so total
                                 // price equals discounted price times quantity. For example, 6 x
                                 // 3 = 18.
                                 mTotalDiscount =
                                         (mListPrice.subtract(mProductDiscountedPrice)).multiply(mNewQuantity);
                                 curOrderLinePO.put("__ORACO__TotalDiscount_c",
                                                    mTotalDiscount);
                                 mTotalPrice =                                  
                                         (mListPrice.multiply(mNewQuantity)).subtract(mTotalDiscount);
                                 curOrderLinePO.put("__ORACO__TotalPrice_c",
                                                    mTotalPrice);
                             }
                         } else {
                             // An unchanged line adds its stored total, which must be a numeric
                             // string.
                             mTotalPrice =
                                     new BigDecimal((String) curOrderLinePO.get("__ORACO__TotalPrice_c"));
                         }
                        //variable used so as to avoid calculating the total price again and again. 
                         //Will be used to pass total order amount val
                         mAllTotal = mAllTotal.add(mTotalPrice);
                      }
   
                    
                }
           }
            // Writes the map back even when nothing changed, so the application scope holds the
            // same object that was edited above.
            AdfmfJavaUtilities.setELValue("#{applicationScope.PromotionProductsKeyVal}",
                                          promoProductMap);

            mCurrentOrder.put("__ORACO__OrderAmount_c", mAllTotal);
            // Copies the order-edit cart flag into the general cart flag so the cart renders in
            // the order-edit context.
            Boolean renderCart = (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.renderCartOrderEdit}");//Is cart rendered then it is cart through order edit
            AdfmfJavaUtilities.setELValue("#{applicationScope.renderCart}", renderCart);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
