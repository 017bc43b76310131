package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

/**
 * Data control for the consumer goods screens that adds shopping cart total calculation on top of
 * the base mobile data control.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Recalculates the shopping cart totals, applying UOM conversion,
     * discounts and tax for each cart line.
     */
    public void calculationOfShoppingCartTotal() {
    
        final String LOG_METHOD = "calculationOfShoppingCartTotal()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "calculationOfShoppingCartTotal()");
        try {
            BigDecimal mAllTotal = BigDecimal.ZERO;
            BigDecimal mAllDiscountTotal = BigDecimal.ZERO;

            BigDecimal mListPrice = BigDecimal.ZERO;
            BigDecimal mDiscountedPrice = BigDecimal.ZERO;
            BigDecimal mTotalPrice = BigDecimal.ZERO;


            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            PersistenceObject curAccount = null;
            PersistenceObject mpriceBookItem=null;
            String taxRule=null;
            // With no cart header there is nothing to total, so the method leaves without touching
            // any scope values.
            if (CommonUtilBean.isEmpty(mShoppingCartDSDCollection)) {
                return;
            }
            String mActivityAccountId =
                   (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            ArrayList<String> queryNames2 = new ArrayList<String>();
             // In demo mode no query name is passed, so the fetch is not narrowed by the "default"
             // query.
             if(!isDemoMode())
                queryNames2.add("default");
            // The partyId page flow value must be set before the fetch, since the organization
            // query reads it to select the activity account.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                          mActivityAccountId);
            fetchObjects("OrganizationDetail", queryNames2, 0, 499,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects accountCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            // Only the first fetched organization is used. Its product assortment and price book
            // drive SKU lookup and pricing for every line.
            curAccount = (PersistenceObject) ((CollectionOfPersistenceObjects) accountCollection).get(0);
            String prodAssortmentId =
                (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            String priceBookId =
                (String) curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");

            // The price book query reads this page flow value, so it must be set before
            // fetchObjects.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",
                                          priceBookId);
            CollectionOfPersistenceObjects priceBookCollection = null;
            PersistenceObject priceBookPO = null;
            if (!priceBookId.isEmpty()) {
                ArrayList<String> queryNames4 = new ArrayList<String>();
                if(!isDemoMode())
                    queryNames4.add("searchByPriceBookId");
                fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                priceBookCollection =
                        (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
                if (CommonUtilBean.isEmpty(priceBookCollection)) {
                    CommonLoggingUtils.logFine(LOG_CLASS,
                                              "calculationOfShoppingCartTotal()",
                                              "Pricebook collection was empty for account " +
                                              mActivityAccountId +
                                              " for Shopping cart ");
                }
            }
            // Without a price book header there is no tax rule or pricing context. The method
            // returns, and header totals are left as they were.
            if (null != priceBookCollection && priceBookCollection.size() > 0) {
                priceBookPO =
                        (PersistenceObject) ((CollectionOfPersistenceObjects) priceBookCollection).get(0);
            } else {
                CommonLoggingUtils.logSevere(LOG_CLASS,
                                            "calculationOfShoppingCartTotal()",
                                              "*********** Pricebook PO is empty *********** for Account " + mActivityAccountId);
                return;
            }
            PersistenceObject mShoppingCartDSDPO = (PersistenceObject) mShoppingCartDSDCollection.get(0);
            String mShoppingCartLineDeleted = (String)AdfmfJavaUtilities.getELValue("#{viewScope.ShoppingCartLineDeleted}");
            // A deleted line invalidates tax already spread over the header. Taxes are zeroed
            // once, and the flag is reset to "N" so later recalculations do not repeat the reset.
            if("Y".equals(mShoppingCartLineDeleted)){
                taxRule= (String) priceBookPO.get("__ORACO__TaxRule_c");
                if(!StringUtils.isEmpty(taxRule)){
                    populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                }
                AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineDeleted}","N");
            }
            String mShoppingCartId = (String) mShoppingCartDSDPO.get("Id");
            String recordName =
                (String) mShoppingCartDSDPO.get("RecordName"); 
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}", recordName);             

            taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
            // An empty tax rule means tax is built up line by line through
            // addTaxForHeaderAndLines, so the header taxes start from zero.
            if(StringUtils.isEmpty(taxRule)){
                populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
            }
            String fromSource = "shoppingCart";
            // Tells the shared tax logic that the call comes from the shopping cart rather than
            // another document.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}",fromSource);
            Map<String, String> prodUOMValueMap =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.prodUOMValueMap}");
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
                (ArrayList<PersistenceObject>) mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c"); 
            // A header with no item lines goes to the else branch, which zeroes all taxes and
            // clears the product UOM map.
            if (null != mShoppingCartItemCollection &&
                mShoppingCartItemCollection.size() > 0) {
                for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                    String mQuantity = (String)mShoppingCartItemPO.get("__ORACO__Quantity_c");
                    String mShoppingCartItemType =  (String) mShoppingCartItemPO.get("ShoppingCartItemType");
                    // Only list-price lines with a valid quantity are repriced. Other lines keep
                    // their stored totals, which are still added to the header and still get tax.
                    if(validateShoppingCartQuantity(mQuantity) && "LIST_PRICE_PRODUCTS".equals(mShoppingCartItemType)){
                        String mShoppingCartLineQuantityChanged = (String)AdfmfJavaUtilities.getELValue("#{viewScope.ShoppingCartLineQuantityChanged}");
                        // Same one-time tax reset as for a deleted line, triggered by a quantity
                        // change on any repriced line.
                        if("Y".equals(mShoppingCartLineQuantityChanged)){
                            taxRule= (String) priceBookPO.get("__ORACO__TaxRule_c");
                            if(!StringUtils.isEmpty(taxRule)){
                                populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                            }
                            AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineQuantityChanged}","N");
                        }
                        mListPrice =
                                new BigDecimal((String) mShoppingCartItemPO.get("__ORACO__ListPrice_c"));
                        BigDecimal mDiscountPercentageBD =
                            new BigDecimal((String) mShoppingCartItemPO.get("__ORACO__Discount_c"));
                        // Store in PO
                        mShoppingCartItemPO.put("__ORACO__Quantity_c",
                                                new BigDecimal(mQuantity));
                        mShoppingCartItemPO.put("__ORACO__DiscountedQuantity_c",
                                                new BigDecimal(mQuantity)); 
                        // The percentage is cut to two decimals before use. For example, a
                        // discount of 12.5 becomes 0.125, which rounds half up to 0.13.
                        BigDecimal mConvertDiscountPercentage =
                            mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                         2,
                                                         BigDecimal.ROUND_HALF_UP);
                        //Calculate Product Discounted Price
                        BigDecimal mProductDiscountedPrice =
                            mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));  
                        // Rounded to cents with trailing zeros removed. For example, a list price
                        // of 10 with 0.13 gives 8.70, stored as "8.7".
                        mProductDiscountedPrice =
                                mProductDiscountedPrice.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                        String mProductId =
                            (String) mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        //Apply benefit discounts when no line discount lowers the list price
                        StringBuilder mBenefitDiscounts = new StringBuilder();
                        // Benefit discounts are tried only when the line discount did not lower
                        // the price, such as a discount of 0.
                        if(mProductDiscountedPrice.compareTo(mListPrice)>=0)
                            mProductDiscountedPrice = getBenefitAppliedDiscountedPrice(mActivityAccountId, mProductId, mListPrice, mBenefitDiscounts);
                        if(mBenefitDiscounts.length()>0)
                            mShoppingCartItemPO.putXXX("benefitDiscounts","[ "+mBenefitDiscounts.toString());    
                            
                        mShoppingCartItemPO.putXXX("__ORACO__DiscountedPrice_c",
                                                   mProductDiscountedPrice.toPlainString());
                        //Calculate quantity in primary UOM or order UOM as per the user profile
                        String uomProfile = (String) getUserProfileValue("__ORACO__USE_ORDER_UOM");
                        String SourceUOMType = (String) mShoppingCartItemPO.get("__ORACO__OrderUOMType_c");
                        String orderQuantity = (String) mShoppingCartItemPO.get("__ORACO__OrderQuantity_c");
                        // When the profile uses the order UOM and the line has a source UOM type,
                        // the base quantity is the conversion factor times the order quantity. For
                        // example, a factor of 12 with an order quantity of 3 gives a quantity of
                        // 36.
                        if(SourceUOMType != null && !SourceUOMType.isEmpty() && uomProfile.equals("Y")) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.InventoryItemId}", mProductId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.SourceUOMType}", SourceUOMType);
                        ArrayList<String> queryByUomType =  new ArrayList<String>();
                        queryByUomType.add("queryByUomType");
                        // Fetches at most one conversion row, selected by the InventoryItemId and
                        // SourceUOMType values set just above.
                        fetchObjects("__ORACO__UOMConversion_cDetail", queryByUomType, 0, 1,
                                         "default",TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mUomTypeCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__UOMConversion_cDetail"); 
                            if (null != mUomTypeCollection && mUomTypeCollection.size() > 0) {
                                BigDecimal conversionFactor = new BigDecimal((String)((PersistenceObject) mUomTypeCollection.get(0)).get("__ORACO__ConversionValue_c"));
                                //Record the conversion factor and UOM code for the product
                                HashMap<String, String> mUomCodeLookupValues = fetchLookupsInHashMap("ORA_ACO_SOURCE_UOM_TYPE");
                                // Promotion lines are kept out of the product UOM map, so only
                                // regular lines set a product's factor and UOM code.
                                if(mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c")==null)
                                    prodUOMValueMap.put(mProductId,String.valueOf(conversionFactor)+":"+mUomCodeLookupValues.get(SourceUOMType));
                                conversionFactor = conversionFactor.multiply( new BigDecimal (orderQuantity));     
                                mQuantity = conversionFactor.toString();
                                mShoppingCartItemPO.put("__ORACO__Quantity_c",
                                                        mQuantity);
                                mShoppingCartItemPO.put("__ORACO__OrderQuantity_c",
                                                        orderQuantity);
                                }
                         }
                        // With the order UOM profile but no source UOM type, the order quantity is
                        // used as is, and the line's UOM value becomes its order UOM.
                        if((SourceUOMType == null || SourceUOMType.isEmpty()) && uomProfile.equals("Y")){
                            //Add UomValue and OrderUOM to ProdUomValue map
                            if(mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c")==null)
                                prodUOMValueMap.put(mProductId,orderQuantity+":"+(String)mShoppingCartItemPO.get("__ORACO__UOMValue_c"));
                            mQuantity = orderQuantity;
                            mShoppingCartItemPO.put("__ORACO__Quantity_c",
                                                    mQuantity);
                            mShoppingCartItemPO.put("__ORACO__OrderQuantity_c",
                                                    orderQuantity);
                            mShoppingCartItemPO.putXXX("OrderUOM",
                                                       (String)mShoppingCartItemPO.get("__ORACO__UOMValue_c"));
                        }    
                        // The value stored on the line is list times quantity minus discounted
                        // price times quantity. For example, 10 × 36 − 8.7 × 36 = 46.8.
                        BigDecimal mTotalDiscount =
                            mListPrice.multiply(mConvertDiscountPercentage).multiply(new BigDecimal(mQuantity));
                        mTotalDiscount =
                                mTotalDiscount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                        mTotalDiscount =
                                mListPrice.multiply(new BigDecimal(mQuantity)).subtract(mProductDiscountedPrice.multiply(new BigDecimal(mQuantity)));
                        mShoppingCartItemPO.put("__ORACO__TotalDiscount_c", mTotalDiscount.toPlainString());                        
                        //Product Subtotal
                        mTotalPrice =
                                mListPrice.multiply(new BigDecimal(mQuantity)).subtract(mTotalDiscount);
                        // The line subtotal is the discounted price times the quantity. For
                        // example, 8.7 × 36 = 313.2.
                        mTotalPrice = mProductDiscountedPrice.multiply(new BigDecimal(mQuantity));

                        mShoppingCartItemPO.put("__ORACO__TotalPrice_c",
                                                mTotalPrice.toPlainString());    
                        
                        String shoppingCartItemProdId =(String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        // The quantity must be a whole number string. A converted value such as
                        // "36.0" throws, which ends the whole calculation in the catch block.
                        Integer quantity = Integer.parseInt(mQuantity);
                        
                        String sku = null;
                        // A line with no price book item still counts toward the header totals but
                        // gets no tax.
                        mpriceBookItem = fetchPriceBookItem(curAccount,shoppingCartItemProdId);
                        
                        if(null!=mpriceBookItem && !mpriceBookItem.isEmpty() ){

                            //get SKU                                                          
                           sku = getSKUFromProdAssortment(shoppingCartItemProdId,prodAssortmentId);
                            
                            taxRule= (String) priceBookPO.get("__ORACO__TaxRule_c");
                            if(StringUtils.isEmpty(taxRule)){
                                addTaxForHeaderAndLines(mpriceBookItem,priceBookPO,mShoppingCartDSDPO,mShoppingCartItemPO,mListPrice,mTotalPrice,fromSource,quantity);
                            }
                        }else{
                            CommonLoggingUtils.logFine(LOG_CLASS,"calculationOfShoppingCartTotal()","Pricebook item was not found for Shoppingcart line " +
                                                      mShoppingCartItemPO.get("Id") +
                                                      " with Product Id " +
                                                      shoppingCartItemProdId);
                        }
                        // Add up for header
                        mAllTotal = mAllTotal.add(mTotalPrice);
                        mAllDiscountTotal = mAllDiscountTotal.add(mTotalDiscount); 

                    }else{
                        // These lines are not repriced. The totals already stored on the line are
                        // added to the header as they are.
                        mTotalPrice =  new BigDecimal((String) mShoppingCartItemPO.get("__ORACO__TotalPrice_c"));
                        BigDecimal mTotalDiscount = new BigDecimal((String) mShoppingCartItemPO.get("__ORACO__TotalDiscount_c"));
                        mAllTotal = mAllTotal.add(mTotalPrice);
                        mAllDiscountTotal = mAllDiscountTotal.add(mTotalDiscount);
                        
                        String shoppingCartItemProdId = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        String discountedPrice = (String)mShoppingCartItemPO.get("__ORACO__DiscountedPrice_c");
                        Integer quantity = Integer.parseInt(mQuantity);

                        String sku = null;
                        mpriceBookItem = fetchPriceBookItem(curAccount,shoppingCartItemProdId);
                        
                        if(null!=mpriceBookItem && !mpriceBookItem.isEmpty() ){
                            
                            //get SKU                                                      
                            sku = getSKUFromProdAssortment(shoppingCartItemProdId,prodAssortmentId);
                            taxRule=  (String) priceBookPO.get("__ORACO__TaxRule_c");
                            
                            // When the line has no stored discounted price, the value left from an
                            // earlier line, or zero, is passed to the tax calculation.
                            if(!StringUtils.isEmpty(discountedPrice))
                                mDiscountedPrice = new BigDecimal(discountedPrice);
                            if(StringUtils.isEmpty(taxRule)){
                                addTaxForHeaderAndLines(mpriceBookItem,priceBookPO,mShoppingCartDSDPO,mShoppingCartItemPO,mDiscountedPrice,mTotalPrice,fromSource,quantity);
                            }
                        }else{
                            CommonLoggingUtils.logFine(LOG_CLASS,"calculationOfShoppingCartTotal()","Pricebook item was not found for Shoppingcart line " +
                                                      mShoppingCartItemPO.get("Id") +
                                                      " with Product Id " +
                                                      shoppingCartItemProdId);
                        }

                    }
                }
                //Store the product UOM values in application scope
                AdfmfJavaUtilities.setELValue("#{applicationScope.prodUOMValueMap}",prodUOMValueMap);
            }else{
                //populate all taxes to zero
                mShoppingCartDSDPO.put("__ORACO__Tax1_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax2_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax3_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax4_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax5_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax6_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax7_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax8_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax9_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__Tax10_c",BigDecimal.ZERO);
                mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c",BigDecimal.ZERO);     
                //Reset the product UOM map in application scope if the cart contains no lines
                prodUOMValueMap = new HashMap<String, String>();
                AdfmfJavaUtilities.setELValue("#{applicationScope.prodUOMValueMap}",prodUOMValueMap);
            }
            //Total Price
            mAllTotal = mAllTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            mShoppingCartDSDPO.put("__ORACO__TotalAmount_c",
                                   mAllTotal.toPlainString());
            mAllDiscountTotal =
                    mAllDiscountTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            mShoppingCartDSDPO.put("__ORACO__TotalDiscount_c",
                                   mAllDiscountTotal.toPlainString());   
            
            //Use the total amount when no tax was added
            String mTotalWithTaxStr = (String)mShoppingCartDSDPO.get("__ORACO__TotalAmountWithTax_c");
            // A zero total with tax means no tax was added. The plain total is used so the header
            // does not show zero.
            if(!StringUtils.isEmpty(mTotalWithTaxStr)){
                BigDecimal mTotalWithTax = new BigDecimal(mTotalWithTaxStr);
                if(mTotalWithTax.compareTo(BigDecimal.ZERO) == 0){
                    mShoppingCartDSDPO.put("__ORACO__TotalAmountWithTax_c",mAllTotal.toPlainString());
                }
            }
            
            // Builds the input buffer for the tax/rules service from the price book, account and
            // cart lines.
            populateInputOPABufferforSC(priceBookPO,curAccount,mShoppingCartItemCollection,recordName);
            
            // Writes the updated collection back so bindings see the recalculated values.
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            
                     
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS,
                                           "calculationOfShoppingCartTotal()",
                                           e);
        }
        // Both the header and item collections are refreshed, since line and header fields
        // changed.
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShoppingCartDSD_cDetail");
        refreshShapeTypeAndFlushChangesForTablet("__ORACO__ShoppingCartItemCollection_c");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "calculationOfShoppingCartTotal()");

    } 
}
