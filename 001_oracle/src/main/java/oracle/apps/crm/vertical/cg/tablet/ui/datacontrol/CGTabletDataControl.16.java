package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c.__ORACO__ShoppingCart_cBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Tablet data control for consumer-goods carts, store-credit transactions and product assortments;
 * most work goes through the inherited get, put, fetchObjects and commitType calls on named
 * persistence types.
 */
public class CGTabletDataControl  extends CGBaseDataControl{
    private final Class LOG_CLASS = this.getClass();

    private void deleteStoreCreditTransaction(PersistenceObject curPaymentLinePO)
            {
        try{
            // A missing isCreate flag is treated like false, so the lookup and delete run unless
            // the page is known to be creating.
            Boolean isCreate = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
            if (isCreate == null || !isCreate){
                String amount = (String) curPaymentLinePO.get("__ORACO__Amount_c");
                String accountId = (String) curPaymentLinePO.get("__ORACO__Account_Id_c");
                String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
                CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCreditTrans_cMaster");
                // When the collection is not loaded yet it is fetched once, rows 0 to 499; in demo
                // mode no query name is passed.
                if (null == storeCreditTransPOS) {
                    ArrayList<String> queryNames = new ArrayList<String>();
                    if (!isDemoMode())
                        queryNames.add("default");
                    fetchObjects("__ORACO__StoreCreditTrans_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    storeCreditTransPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCreditTrans_cMaster");
                }

                if ((storeCreditTransPOS != null) && (!storeCreditTransPOS.isEmpty())){
                    String keyToRemove = null;
                    for (int i = 0; i < storeCreditTransPOS.size(); i++) {
                        PersistenceObject sctPO = (PersistenceObject) storeCreditTransPOS.get(i);
                        String sctAmount = (String) sctPO.get("__ORACO__TransactionAmount_c");
                        String sctAccountId = (String) sctPO.get("__ORACO__Account_Id_c");
                        String sctLegalEntityId = (String) sctPO.get("__ORACO__LegalEntity_Id_c");
                        // Proper null handling in comparison
                        boolean isMatching = false;
                        // All three fields must match, and two nulls count as equal, so a payment
                        // line with no account matches a transaction with no account.
                        isMatching = (accountId == null) ? (sctAccountId == null) : accountId.equals(sctAccountId);
                        isMatching = isMatching && ((legalEntityId == null) ? (sctLegalEntityId == null) : legalEntityId.equals(sctLegalEntityId));
                        // Amounts are compared as strings, so "10" and "10.00" do not match even
                        // though they are the same number.
                        isMatching = isMatching && ((amount == null) ? (sctAmount == null) : amount.equals(sctAmount));
                        // Only credit-type transactions qualify; a debit row with the same
                        // account, legal entity and amount is left alone.
                        if (isMatching && ("ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c")))){
                            keyToRemove = sctPO.getKey();
                            break;
                        }
                    }
                    // The delete runs even when no row matched, so keyToRemove can still be null
                    // here; only the first matching row is ever removed.
                    super.deleteItem("__ORACO__StoreCreditTrans_cMaster", keyToRemove);
                }
            }
        }
        catch (Exception e){
            e.getMessage();
        }
    }

    /**
     * to add the selected product to the shopping cart on click of add to shopping cart
    */
    private void addToShoppingCart(PersistenceObject promoProductPO, Integer qty, Integer promoProdDisc,String accountId) {
        Integer cartCount =    (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.ShoppingCartCount}");
        String itemId1 = (String) promoProductPO.get("__ORACO__Item_Id1_c");
        String itemId2 = (String) promoProductPO.get("__ORACO__Item_Id2_c");
        String itemC = (String) promoProductPO.get("__ORACO__Item_c");
        String uomValue = (String) promoProductPO.get("__ORACO__UOMValue_c");
        String uom = (String) promoProductPO.get("__ORACO__UOM_c");
        String discountStr = (String) promoProductPO.get("__ORACO__Discount_c");

        if(null == discountStr || "".equals(discountStr))
            discountStr="0";
        // A discount that is not numeric throws NumberFormatException here, and this method has no
        // catch around it.
        BigDecimal discount = new BigDecimal(discountStr);
        String unitPrice = (String) promoProductPO.get("__ORACO__UnitPrice_c");

        if(null == unitPrice || "".equals(unitPrice))
            unitPrice="0";
        String promoId = (String) promoProductPO.get("__ORACO__Promotion_Id_c");
        String salesProdId = (String) promoProductPO.get("__ORACO__SalesProduct_Id_c");
        String salesProdName = (String) promoProductPO.get("__ORACO__SalesProduct_c");
        BigDecimal promoProdDiscDec = new BigDecimal(promoProdDisc.intValue());
        // A nonzero promotion discount replaces the product's own discount; zero means keep the
        // product value.
        if(promoProdDisc.intValue() != 0)
            discount = promoProdDiscDec;
        // intValue drops the fraction before dividing by 100, so a discount of 12.5 becomes 0.12,
        // not 0.125.
        BigDecimal discountDec = new BigDecimal(discount.intValue()).divide(new BigDecimal("100"));
        BigDecimal unitPriceDec = new BigDecimal(unitPrice);
        // Worked example: unit price 20 at 15 percent gives discountDec 0.15, discounted price 20
        // - 3 = 17.00, and a quantity of 3 gives a total of 51.00.
        BigDecimal discPriceDec = unitPriceDec.subtract(unitPriceDec.multiply(discountDec));
        BigDecimal totalPriceDec = discPriceDec.multiply(new BigDecimal(qty.intValue()));
        CollectionOfPersistenceObjects shoppingCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
        boolean rowFound = false;
        PersistenceObject curCartRow = null;

        // A cart type that has not loaded starts as an empty collection, so the first add goes to
        // the new-row branch.
        if(null == shoppingCartCollection) {
            TypeLibrary tlib = TypeLibrary.getInstance();
            shoppingCartCollection = new CollectionOfPersistenceObjects(tlib.getTypeDefinition("__ORACO__ShoppingCart_cMaster"));
        }

        for(int i = 0; i < shoppingCartCollection.size(); i++) {
            curCartRow = (PersistenceObject) shoppingCartCollection.get(i);
            String curProdId = (String) curCartRow.get("__ORACO__Product_Id1_c");
            String curSalesProdId = (String) curCartRow.get("__ORACO__SalesProduct_Id_c");
            String curDiscountStr = (String) curCartRow.get("__ORACO__Discount_c");

            if(null == curDiscountStr || "".equals(curDiscountStr))
                curDiscountStr="0";
            BigDecimal curDiscountDec = new BigDecimal(curDiscountStr);
            // found a row with same product (or sales product) and discount
            if(((curProdId!=null && curProdId.equals(itemId1)) || (curSalesProdId!=null && curSalesProdId.equals(salesProdId))) && curDiscountDec.equals(discountDec)) {
                rowFound = true;
                // add/increment the quantity

                Integer curQty = new Integer((String) curCartRow.get("__ORACO__Quantity_c"));
                curQty = new Integer( curQty.intValue() + qty.intValue());
                ((PersistenceObject) shoppingCartCollection.get(i)).put("__ORACO__Quantity_c", (Number)curQty);
                // update the total price
                totalPriceDec = discPriceDec.multiply(new BigDecimal(curQty.intValue()));
                ((PersistenceObject) shoppingCartCollection.get(i)).put("__ORACO__TotalPrice_c", (Number) totalPriceDec);
                // overwrite the shopping cart record in the DC
                try {
                    super.put("__ORACO__ShoppingCart_cMaster",shoppingCartCollection);
                    super.commitType("__ORACO__ShoppingCart_cMaster");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the first matching row is updated; later duplicates are left as they are.
                break;
            }
        }

        // A merge into an existing row does not raise the cart count, because only distinct rows
        // are counted.
        if (!rowFound) {
            // add a new row in shoppingcart collection
            JSONObject emptyJSONObject = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curCartRow = new PersistenceObject(tlib.getTypeDefinition("__ORACO__ShoppingCart_cMaster"), emptyJSONObject, true);
            curCartRow.setNewObject(true);
            curCartRow.putXXX("Organization_Id___ORACO__Account_ShoppingCart", accountId );
            curCartRow.putXXX("__ORACO__Product_Id1_c", itemId1);
            curCartRow.putXXX("__ORACO__Product_Id2_c", itemId2);
            curCartRow.putXXX("__ORACO__UOM_c", uom);
            curCartRow.putXXX("__ORACO__Product_c", itemC);
            curCartRow.putXXX("__ORACO__Discount_c", (Number)discountDec);
            curCartRow.putXXX("__ORACO__Quantity_c", (Number)qty);
            curCartRow.putXXX("__ORACO__UnitPrice1_c", unitPrice);
            curCartRow.putXXX("__ORACO__DiscountedPrice_c", (Number)discPriceDec);
            curCartRow.putXXX("__ORACO__TotalPrice_c", (Number)totalPriceDec);

            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();

            String userProfileOptions = (String)userSettingsBean.get("ProfileOptions");
            // contains checks the bare name, but indexOf looks for it with a colon; if only the
            // bare name is present, beginIndex is 23 and the substring starts in the wrong place.
            if(userProfileOptions != null && userProfileOptions.contains("ORACO_USE_SALES_PRODUCT")) {
                // 24 is the length of "ORACO_USE_SALES_PRODUCT:", so beginIndex points just past
                // the colon.
                int beginIndex = userProfileOptions.indexOf("ORACO_USE_SALES_PRODUCT:")+ 24;
                // When no ';' follows, endIndex is -1 and substring throws; the value must end in
                // ';'.
                int endIndex = userProfileOptions.indexOf(";" , beginIndex);
                String defaultString = userProfileOptions.substring(beginIndex, endIndex);
                defaultString = defaultString.toUpperCase();
                // Sales product id, name and UOM value are stored only when the profile option is
                // Y, in any letter case.
                if("Y".equals(defaultString)) {
                    curCartRow.putXXX ("__ORACO__SalesProduct_Id_c", salesProdId);
                    curCartRow.putXXX ("__ORACO__SalesProduct_c", salesProdName);
                    curCartRow.putXXX ("__ORACO__UOMValue_c", uomValue);
                }
            }

            try {
                shoppingCartCollection.add(curCartRow);
                super.put("__ORACO__ShoppingCart_cMaster",shoppingCartCollection);
                super.commitType("__ORACO__ShoppingCart_cMaster");
                // The count rises only after add, put and commit all succeed; if any of them
                // throws, the old count is written back.
                if(null== cartCount)
                    cartCount = new Integer(1);
                else
                    cartCount =cartCount+1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs on both paths, so on the merge path the value read at entry is written back
        // unchanged, or null if it was never set.
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", cartCount);
    }

    /**
     * This method will perform the below operations:
     * Calculate the totalPrice for each product
     * Calculate the total amount of all the products in the cart
     * Set total price for each product
     * Set cart total for the opportunity
     */

    private void processShoppingCart() {
        final String LOG_METHOD = "processShoppingCart()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try{
            CollectionOfPersistenceObjects currentCartCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCartDSD_cDetail");
            PersistenceObject currentCart = null;
            // Check if the current cart has any products
            if(null == currentCartCollection) {
                return;
            } else {
                // Calculate the total price
                double cartTotal = 0;
                for( int i=0; i< currentCartCollection.size(); i++) {
                    currentCart = (PersistenceObject) currentCartCollection.get(i);
                    //Product Discount is stored in the DB as a fraction but to display
                    // to the user it needs to show as a percentage
                    //converting Discount Value from decimal to percentage format
                    String discount = (String) currentCart.get("__ORACO__Discount_c");
                    // The stored discount is a fraction and is turned into a whole percent for
                    // display; 0.155 gives 15.5, which is cut to 15.
                    Double userDiscount = Double.valueOf(discount) * 100;
                    Integer intDiscount = userDiscount.intValue();
                    ((PersistenceObject)currentCartCollection.get(i)).putXXX ("__ORACO__Discount_c", intDiscount);

                    String quantity = (String) currentCart.get("__ORACO__Quantity_c");
                    String salesPrice = (String) currentCart.get("__ORACO__DiscountedPrice_c");
                    String unitPrice = (String) currentCart.get("__ORACO__UnitPrice1_c");

                    if(null == quantity || "".equals(quantity))
                        quantity="0";
                    if(null == salesPrice || "".equals(salesPrice)) {
                        // This formula treats the discount as a percent (100 - discount), while
                        // line 210 treats the same string as a fraction.
                        double discountedPrice = Double.valueOf(unitPrice) * ((100 - Double.valueOf(discount)) / 100);
                        double totalPrice = Integer.valueOf(quantity) * discountedPrice;
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",String.format("%.2f", discountedPrice));
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", totalPrice));
                        // The unrounded double goes into the total, so the cart total can differ
                        // by a cent from the sum of the two-decimal row values.
                        salesPrice = String.valueOf(discountedPrice);

                    }
                    cartTotal+= Integer.valueOf(quantity)* Double.valueOf(salesPrice);

                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}", String.format("%.2f", cartTotal));
                // The cart count is reset to the number of rows fetched, replacing whatever the
                // add path had counted.
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", currentCartCollection.size());
                AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", 0);

        }}catch(Exception e){
            // One bad row, such as a non-numeric discount, stops the loop, and none of the totals
            // or counts are published.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }



    /**
    * This method will perform the below operations:
    * Calculate the cart total amount from incoming cart
    * Verify if the incoming cart has been modified
    * If it has been modified then fix the differences
    * Set cart total for the opportunity
    */
    public void calculateCartTotal() {
        final String LOG_METHOD = "calculateCartTotal()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CollectionOfPersistenceObjects currentCartCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ShoppingCart_cMaster");
            PersistenceObject currentCart = null;
            // Check if the current cart has any products
            if (null == currentCartCollection) {
                return;
            } else {
                // Calculate the total price
                double cartTotal = 0;
                for (int i = 0; i < currentCartCollection.size(); i++) {
                    currentCart = (PersistenceObject) currentCartCollection.get(i);
                    String discount = (String) currentCart.get("__ORACO__Discount_c");
                    String quantity = (String) currentCart.get("__ORACO__Quantity_c");


                    // An invalid quantity zeroes the row total; an invalid discount below zeroes
                    // both prices. Either one keeps the row out of the cart total.
                    if(!__ORACO__ShoppingCart_cBean.checkValidQuantity(quantity)){
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", 0.0 ));
                    } 

                    if (!__ORACO__ShoppingCart_cBean.checkValidDiscount(discount)){
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",String.format("%.2f", 0.0 ));
                        ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",String.format("%.2f", 0.0 ));
                    } 

                        			
                    // Calculate total only if discount and quantity are both valid
                    if(__ORACO__ShoppingCart_cBean.checkValidDiscount(discount) && __ORACO__ShoppingCart_cBean.checkValidQuantity(quantity)){                          
                                String unitPrice = (String) currentCart.get("__ORACO__UnitPrice1_c");
                                // Here the discount is a percent: unit price 50 with discount 10
                                // gives 45.00 each, and a quantity of 2 gives 90.00.
                                double discountedPrice =
                                    Double.valueOf(unitPrice) * ((100 - Double.valueOf(discount)) / 100);
                                double totalPrice = Integer.valueOf(quantity) * discountedPrice;
                                cartTotal += totalPrice;
                                
                                String cartDiscPrice = (String) currentCart.get("__ORACO__DiscountedPrice_c");
                                if (null == cartDiscPrice || "".equals(cartDiscPrice))
                                    cartDiscPrice = "0";
                                // The exact double is compared with the stored two-decimal string,
                                // so values like 33.333 get rewritten on every pass even though
                                // they round the same.
                                if (discountedPrice != Double.valueOf(cartDiscPrice)) {
                                    ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__DiscountedPrice_c",
                                                                                          String.format("%.2f", discountedPrice));
                                }
                                
                                String cartTotalPrice = (String) currentCart.get("__ORACO__TotalPrice_c");
                                if (null == cartTotalPrice || "".equals(cartTotalPrice))
                                    cartTotalPrice = "0";
                                
                                if (totalPrice != Double.valueOf(cartTotalPrice).doubleValue() ){
                                    ((PersistenceObject)currentCartCollection.get(i)).put("__ORACO__TotalPrice_c",
                                                                                          String.format("%.2f", totalPrice));
                                }
                            }                     
                }
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.cartTotal}",
                                              String.format("%.2f", cartTotal));
                
                // This count includes rows skipped for invalid values.
                AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",
                                              currentCartCollection.size());
                CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD,
                                              "Cart total: " + String.format("%.2f", cartTotal));
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

   /**
    *Fetch hook method to process cart items.
    *Sets the page layouts of the cart data object before fetching it
    */
       public String fetchCartObjects() {
           String value = null;
           ArrayList<String> queryNames = new ArrayList<String>();
           // This uses the static Utility.isDemoMode, while the other fetches call the inherited
           // isDemoMode.
           if (!Utility.isDemoMode())
               queryNames.add("default");
           // Page layouts are set before the fetch so the fetched rows use them;
           // processShoppingCart then rewrites discounts as percentages.
           setPageLayouts("__ORACO__ShoppingCartDSD_cDetail");
           fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
           processShoppingCart();
           // This always returns null.
           return value;

       }

    /**
     * fetchProdAssortmentLineLovs - fetches the master list of products
     * */
    public void fetchProdAssortmentLineLovs() {
        final String LOG_METHOD = "fetchProdAssortmentLineLovs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // When no account detail is found, nothing is fetched.
        PersistenceObject account = fetchAccountDetail();
        if(null != account) {
            String priceBookId = (String) account.get("OrganizationDEO___ORACO__PriceBook_Id_c");
            PersistenceObject priceBook = getPricebookById(priceBookId);
            fetchProdAssortmentLineLovs(account, priceBook);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    @Override
    protected void fetchProdAssortmentLineLovs(PersistenceObject account, PersistenceObject priceBook) {
        super.fetchProdAssortmentLineLovs(account , priceBook);
    }

    /**
       * Fetches all prod assortment details for the account and fetches the assortment lines for the same
       */
    public void fetchProdAssortmentObjects() {
        final String LOG_METHOD = "fetchProdAssortmentObjects()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            PersistenceObject curAccount = null;
            PersistenceObject curProdAssortment = null;
            String parentAccountId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentAccountId}");
            String inventoryAccountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            // The parent account is stored as the inventory account only when none is set yet;
            // after that, later visits keep the earlier account.
            if (inventoryAccountId == null && parentAccountId != null) {
                // For the first time, set first visit to parent account only
                AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}", parentAccountId);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", parentAccountId);
            }
            String footerId = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.footerCurSelectedId}");
            // The footer selection is forced to ProdAssortment unless the account-level assortment
            // tab is already selected.
            if (!"AccountProductAssortment".equals(footerId)) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "ProdAssortment");
            }
            String accountId = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode())
                queryNames.add("default");
            // partyId must be set before the OrganizationDetail fetch, which reads it from the
            // page scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", accountId);
            fetchObjects("OrganizationDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

            CollectionOfPersistenceObjects accountCollection =
                (CollectionOfPersistenceObjects) super.get("OrganizationDetail");
            if (CommonUtilBean.isEmpty(accountCollection)) {
                return;
            }

            // get 1st account from AccountDetails
            curAccount = (PersistenceObject) accountCollection.get(0);

            String curAccountName = (String) curAccount.get("OrganizationName");
            String prodAssortmentId =
                (String) curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);

            ArrayList<String> queryNames1 = new ArrayList<String>();
            if (!isDemoMode())
                queryNames1.add("default");
            // AccountId and productAssortmentId are set before each fetchObjectWithChildTypes
            // call, which reads them from the page scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", accountId);

            fetchObjectWithChildTypes("__ORACO__ProductAssortment_cDetail");

            CollectionOfPersistenceObjects prodAssortmentCollection =
                (CollectionOfPersistenceObjects) super.get("__ORACO__ProductAssortment_cDetail");
            if (prodAssortmentCollection == null || prodAssortmentCollection.size() <= 0) {
                // Do nothing here
            } else {

                // Only the first assortment is used, and its lines are loaded by its Id.
                curProdAssortment = (PersistenceObject) prodAssortmentCollection.get(0);

                String curProdAssortmentId = null;
                curProdAssortmentId = (String) curProdAssortment.get("Id");


                ArrayList<String> queryNames2 = new ArrayList<String>();
                if (!isDemoMode())
                    queryNames2.add("default");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}",
                                              curProdAssortmentId);
                // To fetch child (product asst line objects) of the prod assortment
                fetchObjectWithChildTypes("__ORACO__ProdAssortmentLine_cMaster");

                CollectionOfPersistenceObjects prodAssortmentLineCollection =
                    (CollectionOfPersistenceObjects) super.get("__ORACO__ProdAssortmentLine_cMaster");

                Object productPriority =
                    AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPriority}");
                // Priority_Products is the default filter whenever no priority is set yet.
                if (null == productPriority || productPriority.equals("")) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPriority}", "Priority_Products");
                }
                filterAssortmentLines();
            }
            // When the account fetch returns nothing, the method returns at line 388 and this
            // refresh never fires.
            providerChangeSupport.fireProviderRefresh("__ORACO__ProductAssortment_cDetail");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
