package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.UnknownTypeException;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Data control for appointment screens. It builds shopping cart items from templates, settles
 * routes, and prepares product ids for the catalog picker.
 */
public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = this.getClass();
    public static final ResourceBundle resourceBundle = 
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * For each account, fills its first shopping cart from the account's cart template. Each line
     * is priced from the account price book, then the cart is committed with its totals. Any
     * exception stops the run for all later accounts and is only logged.
     */
    public void populateShoppingCartFromTemplate(){
        final String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final String ORG_DETAIL = "OrganizationDetail";
            // Page size for every fetch in this method. Accounts, templates or carts past the
            // first 499 rows of a fetch are never processed.
            final int BSize = 499;
            
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects(ORG_DETAIL, queryNames, 0, BSize,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get(ORG_DETAIL);
            
            // With no account rows there is nothing to build, so the method returns without
            // fetching any templates.
            if (null == mAllAccountRecords || mAllAccountRecords.isEmpty()) {
                return;
            }
            String routeCategory = AppUtilBean.getCurrentRouteCategory();
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId =
                    (String)mCurrentAccount.get("PartyId");
                String prodAssortmentId =
                    (String)mCurrentAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
                
                // Fetch Shopping Cart Template
                final String SCT_MASTER = "__ORACO__ShoppingCartTmpl_cMaster";
                ArrayList<String> shoppingCartTemplateQueryNames =
                    new ArrayList<String>();
                shoppingCartTemplateQueryNames.add("default");
                // This runs before the template fetch on every pass, so the page flow value always
                // holds the current account's id when the fetch for that account runs.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.sctAccountId}",
                                              mAccountId);
                fetchObjects(SCT_MASTER,
                             shoppingCartTemplateQueryNames, 0, BSize,
                             "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                CollectionOfPersistenceObjects pShoppingCartTempCollection =
                    (CollectionOfPersistenceObjects)super.get(SCT_MASTER);
                
                // Accounts without a shopping cart template are skipped. Their cart is not fetched
                // or changed.
                if (null != pShoppingCartTempCollection &&
                    !pShoppingCartTempCollection.isEmpty()) {
                    
                    final String SCT = "__ORACO__ShoppingCartDSD_cDetail";
                    
                    // Fetch the account's shopping cart
                    ArrayList<String> shoppingCartDSDQueryNames =
                        new ArrayList<String>();
                    shoppingCartDSDQueryNames.add("default");
                    // Same ordering rule as the template fetch: the cart's account id is set in
                    // page flow scope before its fetch runs.
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}",
                                                  mAccountId);
                    fetchObjects(SCT,
                                 shoppingCartDSDQueryNames, 0, BSize,
                                 "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                        (CollectionOfPersistenceObjects)super.get(SCT);
                    PersistenceObject mShoppingCartDSDPO =
                        (PersistenceObject)mShoppingCartDSDCollection.get(0);
                    String mShoppingCartId =
                        (String)mShoppingCartDSDPO.get("Id");
                    BigDecimal mTotalAmountForShoppingCart =
                        BigDecimal.ZERO;
                    BigDecimal mTotalDiscountForShoppingCart =
                        BigDecimal.ZERO;
                    String mShoppingCartTypeMap = null;
                    HashMap<String, String> mShoppngCartItemType =
                        new HashMap<String, String>();
                    mShoppngCartItemType.clear();
                    
                    //Iterate over pShoppingCartTempCollection
                    for (PersistenceObject pShoppingCartTempCurrentRow :
                         pShoppingCartTempCollection) {
                        String mProductId =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Product_Id_c");
                        String mQuantity =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Quantity_c");
                        String mProductName =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__Product_c");
                        String mUOMCode =
                            (String)pShoppingCartTempCurrentRow.get("__ORACO__UOM_c");

                        // A template line with no quantity, an empty one or exactly "0" is treated
                        // as 1. Values such as "0.0" or "00" are kept as they are. A non-numeric
                        // value makes the BigDecimal constructor below throw, which ends the whole
                        // run through the outer catch.
                        if ((null == mQuantity) || (mQuantity.isEmpty()) ||
                            ("0".equals(mQuantity))) {
                            mQuantity = "1";
                        }
                        
                        // The assortment check runs only when a route category is set. With no
                        // category, every template line is added. The quantity default above is
                        // applied before a line is filtered out.
                        if(routeCategory != null && !matchingAsstLineForCateogry(mProductId, prodAssortmentId, routeCategory)){
                            continue;
                        }
                        
                        HashMap mListPriceAndCurrecyCode =
                            fetchListPriceAndCurrencyCodeFromAccountPriceBook(mAccountId,
                                                                              mProductId);
                        HashMap<String, String> mProductUOMCodeHashMap =
                            fetchProductUOMCodeFromAssortmentLine(mAccountId,
                                                                  mProductId);
                        String mShoppingCartItemId = null;
                        String mProductUOMCOde = null;
                        String ListPrice = null;
                        String mCurrencyCode = null;
                        String mPriceBookUOMCode = null;
                        BigDecimal mListPrice = BigDecimal.ZERO;
                        BigDecimal mProductDiscountedPrice =
                            BigDecimal.ZERO;
                        BigDecimal mQuantityBD =
                            new BigDecimal(mQuantity);
                        BigDecimal mDiscountPercentageBD =
                            BigDecimal.ZERO;
                        BigDecimal mTotalDiscount = BigDecimal.ZERO;
                        BigDecimal mTotalPrice = BigDecimal.ZERO;
                        String mShoppingCartItemType =
                            "LIST_PRICE_PRODUCTS";

                        // Get List Price and Currency code
                        if (null != mListPriceAndCurrecyCode &&
                            mListPriceAndCurrecyCode.size() > 0) {
                            mCurrencyCode =
                                    (String)mListPriceAndCurrecyCode.get("CurrencyCode");
                            if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
                                mPriceBookUOMCode =
                                        (String)mListPriceAndCurrecyCode.get("PriceUOMCode");
                            }

                            if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
                                ListPrice =
                                        (String)mListPriceAndCurrecyCode.get("ListPrice");
                                if (null != ListPrice) {
                                    mListPrice =
                                            new BigDecimal(ListPrice);
                                }
                            }
                        }

                        // Get Product UOM Code
                        if (null !=
                            mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() >
                            0 && mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
                            mProductUOMCOde =
                                    mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
                        }
                        
                        // No cart item is created when this check fails. Its price and discount
                        // are left out of the cart totals.
                        Boolean mUOMValidationSuccess =
                            validateProductUOMAngaistPricebookUOM(mProductUOMCOde,
                                                                  mPriceBookUOMCode);
                        if (mUOMValidationSuccess) {
                            //Create new shopping cart item
                            final String SCT_ITM =
                                "__ORACO__ShoppingCartItemCollection_c";
                            // After the child row is added, index 0 of the child list is taken as
                            // the new row. Its generated Id becomes the key in the item type map.
                            mShoppingCartDSDPO.addNewChildRow(SCT_ITM);
                            ArrayList<PersistenceObject> mShoppingCartItemArrayList =
                                (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get(SCT_ITM);
                            PersistenceObject mNewShoppingCartItemRow =
                                (PersistenceObject)mShoppingCartItemArrayList.get(0);
                            mShoppingCartItemId =
                                    (String)mNewShoppingCartItemRow.get("Id");
                            mNewShoppingCartItemRow.putXXX("RecordName",
                                                           mProductName);
                            mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c",
                                                           mShoppingCartId);
                            mNewShoppingCartItemRow.putXXX("CurrencyCode",
                                                           mCurrencyCode);
                            mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c",
                                                           pShoppingCartTempCurrentRow.get("__ORACO__SKU_c"));
                            mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c",
                                                           mProductId);
                            mNewShoppingCartItemRow.putXXX("__ORACO__Product_c",
                                                           mProductName);
                            mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c",
                                                           pShoppingCartTempCurrentRow.get("__ORACO__UOM_c"));
                            mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c",
                                                           mQuantityBD);
                            mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
                                                           mQuantityBD);
                            mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c",
                                                           mListPrice);
                            mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c",
                                                           mDiscountPercentageBD);
                            // The percentage is rounded to two decimals before use. For example,
                            // 12.5 becomes 0.125 and then 0.13, so a list price of 10 gives 8.7,
                            // not 8.75. Here the percentage is always zero, so the discounted
                            // price equals the list price and the line discount is zero.
                            BigDecimal mConvertDiscountPercentage =
                                mDiscountPercentageBD.divide(new BigDecimal("100"),
                                                             2, RoundingMode.HALF_UP);
                            // Worked example: list price 10.00 with a 15% discount gives 10.00 -
                            // 10.00 * 0.15 = 8.5, stored as "8.5" because trailing zeros are
                            // stripped.
                            mProductDiscountedPrice =
                                    mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                            mProductDiscountedPrice =
                                    mProductDiscountedPrice.setScale(2,
                                                                     RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                                           mProductDiscountedPrice.toPlainString());
                            // The line discount is unit discount times quantity, rounded half up
                            // to two places. With 10.00, 15% and quantity 3, that is 1.5 * 3 =
                            // 4.5.
                            mTotalDiscount =
                                    mListPrice.multiply(mConvertDiscountPercentage).multiply(mQuantityBD);
                            mTotalDiscount =
                                    mTotalDiscount.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c",
                                                           mTotalDiscount.toPlainString());
                            // Uses the rounded line discount, so price and discount always add up
                            // to list price times quantity: 30 - 4.5 = 25.5.
                            mTotalPrice =
                                    mListPrice.multiply(mQuantityBD).subtract(mTotalDiscount);
                            mTotalPrice =
                                    mTotalPrice.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c",
                                                           mTotalPrice.toPlainString());
                            // Cart totals add up the already rounded line values, then are rounded
                            // again after the loop. Each line's rounding carries into the cart
                            // total.
                            mTotalAmountForShoppingCart =
                                    mTotalAmountForShoppingCart.add(mTotalPrice);
                            mTotalDiscountForShoppingCart =
                                    mTotalDiscountForShoppingCart.add(mTotalDiscount);
                            // Keyed by the new item's Id. Every template line added here has the
                            // type "LIST_PRICE_PRODUCTS".
                            mShoppngCartItemType.put(mShoppingCartItemId,
                                                     mShoppingCartItemType);
                        }
                    }
                    mTotalAmountForShoppingCart =
                            mTotalAmountForShoppingCart.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
                    mTotalDiscountForShoppingCart =
                            mTotalDiscountForShoppingCart.setScale(2,
                                                                   RoundingMode.HALF_UP).stripTrailingZeros();
                    mShoppingCartDSDPO.put("__ORACO__TotalAmount_c",
                                           mTotalAmountForShoppingCart.toPlainString());
                    mShoppingCartDSDPO.put("__ORACO__TotalDiscount_c",
                                           mTotalDiscountForShoppingCart.toPlainString());
                    super.put(SCT,
                              mShoppingCartDSDCollection);
                    // Commits the cart with its new items and totals before the transient type
                    // data is written for the same cart id.
                    super.commitType(SCT,
                                     false);
                    // The map's toString form, e.g. "{id1=LIST_PRICE_PRODUCTS}", is the payload
                    // handed on as the transient data.
                    mShoppingCartTypeMap =
                            mShoppngCartItemType.toString();
                    updateTrasientDataForShoppingCartDSD(mShoppingCartId,
                                                         mShoppingCartTypeMap);
                }
            }
            
        } catch (UnknownTypeException ute) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ute);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);       
    }

    /**
     * Closes the current route check-in history row with a check-out rep and time, saves it
     * through the save event scripts, then marks the downloaded route as settled and switches
     * features.
     */
    public void settleRoute() {
        // get the scope params from the userSettingsBean
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object ownerId = userSettingsBean.get("PartyId");
        userSettingsBean.get("PartyName");
        ArrayList<String> queryNames = new ArrayList<String>();
        // In demo mode the fetch runs with no query names. Otherwise it uses the "default" query.
        if (!isDemoMode()) {
            queryNames.add("default");
        }
        String routeId =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");

        String resourceId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.LoggedInResourceId}");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                      routeId);

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                      ownerId);

        fetchObjects("__ORACO__RouteCheckInHist_cDetail", queryNames, 0, 499,
                     "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects curRouteCheckInHistColl =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RouteCheckInHist_cDetail");
        // Only null is checked. An empty collection makes get(0) throw outside the try below, so
        // settling stops before any route status changes.
        if (null != curRouteCheckInHistColl) {

            // The check-in sales rep from the history row replaces the logged-in resource id. That
            // rep is then written as the check-out rep.
            resourceId =
                    (String)((PersistenceObject)curRouteCheckInHistColl.get(0)).get("__ORACO__CheckInSalesRep_Id_c");


            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutSalesRep_Id_c",
                                                                    resourceId);
            ((PersistenceObject)curRouteCheckInHistColl.get(0)).put("__ORACO__CheckOutTime_c",
                                                                    DateTimeUtil.getCurrentDate());
            super.put("__ORACO__RouteCheckInHist_cDetail",
                      curRouteCheckInHistColl);

            try {
                // Fire Before Save event Script
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                // The commit and the after-save script run only when the before-save call returns
                // false. Script messages from either call are still shown below.
                if (!raiseBeforeSaveEvent("__ORACO__RouteCheckInHist_c",
                                          "__ORACO__RouteCheckInHist_cDetail",
                                          0, scriptOutcomeMsges)) {
                    super.commitType("__ORACO__RouteCheckInHist_cDetail");
                    // Fire After Save event Script
                    raiseAfterSaveEvent("__ORACO__RouteCheckInHist_c",
                                        "__ORACO__RouteCheckInHist_cDetail",
                                        0, scriptOutcomeMsges);
                }
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity",
                                            messages);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                          e.getCause().getMessage(),
                                                                          null,
                                                                          resourceBundle.getString("Header.Error1"),
                                                                          resourceBundle.getString("Action.OK3") });
                // On a failed save, the route status and settlement values below are left
                // unchanged.
                return;
            }
            // Reached whenever no exception was thrown, including when the before-save call
            // blocked the commit.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                          "SETTLED");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.generatedRouteSettlementReport}",
                                          "");
            AdfmfJavaUtilities.setELValue("#{applicationScope.sourceForRouteSettlementSummary}",
                                          null);
            AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                            AdfmfJavaUtilities.getFeatureId());
        }

    }
    
    @Override
    public HashMap<String, String> HashMapOfShoppingCartTransient(String pShoppingCartTypeMap){
        final String LOG_METHOD = "HashMapOfShoppingCartTransient()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        return super.HashMapOfShoppingCartTransient(pShoppingCartTypeMap);
    }
    
    @Override
    public void updateTrasientDataForShoppingCartDSD(String pShoppingCartId, String pTrasientPayload){
        final String LOG_METHOD = "updateTrasientDataForShoppingCartDSD()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.updateTrasientDataForShoppingCartDSD(pShoppingCartId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public void populateShoppingCartPromoObject(String pPromotionName,
                                                String pShoppingCartId,
                                                String pPromotionId,
                                                String pTrasientPayload) {
        final String LOG_METHOD = "populateShoppingCartPromoObject()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        super.populateShoppingCartPromoObject(pPromotionName, pShoppingCartId, pPromotionId, pTrasientPayload);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    @Override
    public HashMap fetchListPriceAndCurrencyCodeFromAccountPriceBook(String pAccountId,
                                                                     String pProductId) {
        final String LOG_METHOD = "populateShoppingCartFromTemplate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return super.fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId,
                                                                       pProductId);
    }

    /**
     * Creates a cart for each fetched account. A null account collection throws inside the try and
     * is only logged.
     */
    public void populateShoppingCartDSDForAccounts() {
        final String LOG_METHOD = "populateShoppingCartDSDForAccounts()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Fetch all Account Records
            final String ORG_FEWER_DETAIL = "OrganizationFewerDetail";
            final int BSize = 499;
            ArrayList<String> queryNames = new ArrayList<String>();
            fetchObjects(ORG_FEWER_DETAIL, queryNames, 0, BSize,
                         "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get(ORG_FEWER_DETAIL);

            // Prepare a Shopping Cart
            for (PersistenceObject mCurrentAccount : mAllAccountRecords) {
                String mAccountId =
                    (String)mCurrentAccount.get("PartyId");
                String mAccountName =
                    (String)mCurrentAccount.get("OrganizationName");
                String mCurrencyCode =
                    (String)mCurrentAccount.get("CurrencyCode");
                String mContactName =
                    (String)mCurrentAccount.get("PrimaryContactName");
                String mContactId =
                    (String)mCurrentAccount.get("PrimaryContactPartyId");

                createShoppingCartDSDForAccount(mAccountId, mAccountName,
                                                mCurrencyCode, mContactName,
                                                mContactId);
            }

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

    }
    
    @Override
    public String fetchShoppingCartDSDMaster(){
        final String LOG_METHOD = "fetchShoppingCartDSDMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mValue = super.fetchShoppingCartDSDMaster();
        // Recomputes the cart totals right after the master is fetched, so callers get the fetched
        // value with totals refreshed.
        calculationOfShoppingCartTotal();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValue;
    }

    /**
     * Collects the product ids of list price items in the current cart, then publishes them in
     * application scope for the catalog picker.
     */
    public void ppltPrdctIdsFrCtlgPckrFrmShppngCrt() {
        final String LOG_METHOD = "ppltPrdctIdsFrCtlgPckrFrmShppngCrt()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            final String SCT = "__ORACO__ShoppingCartDSD_cDetail";
            
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get(SCT);
            // With no cart loaded, the application scope list is left as it was.
            if(null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()){
                return;
            }
            
            HashMap<String, String> mExistingProductIds =
                new HashMap<String, String>();
            
            PersistenceObject mShoppingCartDSDPO =
                (PersistenceObject)mShoppingCartDSDCollection.get(0);
            
            
            final String SCT_ITM = "__ORACO__ShoppingCartItemCollection_c";
            ArrayList<PersistenceObject> mShoppingCartItemCollection =
                (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get(SCT_ITM);
            
            if(null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0){
                for(PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection){
                    String mProductType = (String)mShoppingCartItemPO.get("ShoppingCartItemType");
                    // Only items of type "LIST_PRICE_PRODUCTS" count. Other item types, and their
                    // products, are left out of the list.
                    if("LIST_PRICE_PRODUCTS".equals(mProductType)){
                        String mProductId = (String)mShoppingCartItemPO.get("__ORACO__Product_Id_c");
                        // Used as a set with key and value the same, so a product on several lines
                        // appears once. A null product id is stored under a null key.
                        mExistingProductIds.put(mProductId, mProductId);
                    }
                }
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}",mExistingProductIds);
            
            // Puts back and commits the same cart collection that was read, without changes from
            // this method.
            super.put(SCT,
                      mShoppingCartDSDCollection);
            super.commitType(SCT, false);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }

}
