package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Base data control for consumer-goods screens. Its fetches are steered by page-flow EL values set
 * just before each fetchObjects call, so set them first and keep that order.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Applies a promotion's product to the account's shopping cart, creating or updating the cart line
     * and its pricing.
     */
    public HashMap<String, String> applyPromotionProductsToShoppingCart(String pAccountId, String pPromotionType,
                                                                        String pVolumeDiscountType,
                                                                        PersistenceObject pPromotionProductPO,
                                                                        String pExtraQuantForStepDisc,
                                                                        String pDiscRangeForStepDisc,
                                                                        String pHowManyTimesToApply,
                                                                        StringBuilder scriptOutcomeMsgs) {
        // Any Throwable is passed to rethrow$ so checked exceptions can leave a method that
        // declares none. Failures inside the save block are caught and logged further down, so
        // they never reach this handler.
        try {
        final String LOG_METHOD = "applyPromotionProductsToShoppingCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CollectionOfPersistenceObjects mShoppingCartDSDCollection;
        PersistenceObject mShoppingCartDSDPO;
        String mShoppingCartDSDId;
        String mCurrencyCode;
        String mTransientData;
        String mShoppingCartTypeMap = null;
        HashMap<String, String> mShoppngCartItemType = new HashMap<String, String>();
        JSONObject mTransientJson;
        HashMap<String, String> mShoppingCartPromoHashMap = new HashMap<String, String>();
        // Set before the first fetch, so the "default" cart query runs against this account.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartAccountId}", pAccountId);

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // Only the first row, range 0 to 1, is fetched. A single cart per account is assumed, and
        // index 0 is the one used below.
        fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default",
                           TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail"); /*Fetching all shopping carts for Account */
        // When no cart exists yet, one is created for each fetched account row and inserted at
        // index 0. The get(0) below then picks the cart created last.
        if (null == mShoppingCartDSDCollection ||
            mShoppingCartDSDCollection.isEmpty()) { /*Create the shopping cart */

            // Set before fetching OrganizationFewerDetail, so that fetch runs against this
            // account.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountFewerId}", pAccountId);

            PersistenceObject mCurrentAccount;
            String mAccountId;
            String mAccountName;
            String mContactName;
            String mContactId;
            ArrayList<String> queryNameAccount = new ArrayList<String>();
            queryNameAccount.add("default");
            fetchObjects("OrganizationFewerDetail", queryNameAccount, 0, 499, "default",
                               TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get("OrganizationFewerDetail"); /*Fetching all Accounts */
            for (PersistenceObject mCurrentAccountRecord : mAllAccountRecords) {
                mCurrentAccount = mCurrentAccountRecord;
                mAccountId = (String)mCurrentAccount.get("PartyId");
                mAccountName = (String)mCurrentAccount.get("OrganizationName");
                mCurrencyCode = (String)mCurrentAccount.get("CurrencyCode");
                mContactName = (String)mCurrentAccount.get("PrimaryContactName");
                mContactId = (String)mCurrentAccount.get("PrimaryContactPartyId");
                mShoppingCartDSDCollection.add(0,
                                               createShoppingCartDSDForAccount(mAccountId, mAccountName, mCurrencyCode,
                                                                               mContactName, mContactId));
            }
        }

        // The cart at index 0 is the one all later steps update and save: either the fetched cart
        // or the one just created.
        mShoppingCartDSDPO =
                (PersistenceObject)mShoppingCartDSDCollection.get(0); //Fetching one Shopping Cart for given account
        mShoppingCartDSDId = (String)mShoppingCartDSDPO.get("Id"); 
        //Picking shopping cart data for given account Id
        mCurrencyCode = (String)mShoppingCartDSDPO.get("__ORACO__Currency_c"); 
        //Picking transient data added for particular shopping cart.
        mTransientData = (String)mShoppingCartDSDPO.getTransientData(); 
        String mActivityAccountId;

        // The transient data is JSON. Its SHOPPING_CART_TYPE_MAP entry is a map written with
        // HashMap.toString, of the form "{id=type, idStep=range}". It is parsed back so earlier
        // line types survive this update. With no transient data the map starts empty.
        if (null != mTransientData) {
            mTransientJson = Utility.readJsonFromString(mTransientData);
            //Retrieve previous cart types.
            if (mTransientJson.has("SHOPPING_CART_TYPE_MAP")) {
                mShoppingCartTypeMap = (String)mTransientJson.get("SHOPPING_CART_TYPE_MAP");
                //Convert the previous transient data to map.
                mShoppngCartItemType.putAll(HashMapOfShoppingCartTransient(mShoppingCartTypeMap));
            }
        } else {
            mShoppngCartItemType.clear();
        }
        //Get the necessary parameters from promotion product PO
        String mRecordName;
        String mPromotionId;
        String mPromotionName;
        String mUOMValue;
        String mUOMCode;
        String mProductId;
        String mProductName;
        String mRequiredQuantity;
        String mDiscountMethod;
        String mDiscountPercentage;
        String mDiscountAmount;
        String mSKU;

        mRecordName = (String)pPromotionProductPO.get("RecordName");
        mPromotionId = (String)pPromotionProductPO.get("__ORACO__Promotion_Id_c");
        mPromotionName = (String)pPromotionProductPO.get("__ORACO__PromotionName_c");
        mUOMValue = (String)pPromotionProductPO.get("__ORACO__UOMValue_c");
        mUOMCode = (String)pPromotionProductPO.get("__ORACO__UOM_c");
        mProductId = (String)pPromotionProductPO.get("__ORACO__SalesProduct_Id_c");
        mProductName = (String)pPromotionProductPO.get("__ORACO__SalesProduct_c");
        mRequiredQuantity = (String)pPromotionProductPO.get("__ORACO__RequiredQty_c");
        mDiscountMethod = (String)pPromotionProductPO.get("__ORACO__TacticDiscountMethod_c");
        mDiscountPercentage = (String)pPromotionProductPO.get("__ORACO__TacticDiscount_c");
        mDiscountAmount = (String)pPromotionProductPO.get("__ORACO__TacticDiscountAmount_c");
        mSKU = (String)pPromotionProductPO.get("__ORACO__ItemNumber_c");

        //Get the Pricebook UOM, listPrice, Product UOM Code. Check if the UOM of Tactic and Product matches.
        //If the UOM matches only then products will gets added to the cart.
        HashMap<String, String> mListPriceAndCurrecyCode =
                fetchListPriceAndCurrencyCodeFromAccountPriceBook(pAccountId, mProductId); //Fetching list price and Price book UOM
        HashMap<String, String> mProductUOMCodeHashMap =
                fetchProductUOMCodeFromAssortmentLine(pAccountId, mProductId); //Fetching Product UOM from current product assortment
        String ListPrice = null;
        /*Start of local variables*/
        String mShoppingCartItemId = null;

        String mPriceBookUOMCode = null;
        String mProductUOMCOde = null;
        BigDecimal mListPrice = BigDecimal.ZERO;
        BigDecimal mRequiredQuantityBD = BigDecimal.ZERO;
        BigDecimal mTotalQuantityBD = BigDecimal.ZERO;
        BigDecimal mDiscountPercentageBD = BigDecimal.ZERO;
        BigDecimal mFinalTotalQuantityBD = BigDecimal.ZERO;
        BigDecimal mDiscountAmountBD = BigDecimal.ZERO;
        BigDecimal mProductDiscountedPrice = BigDecimal.ZERO;
        BigDecimal mTotalDiscount = BigDecimal.ZERO;
        BigDecimal mTotalPrice = BigDecimal.ZERO;
        /* End of local variables */
        /*Logic for how many time promotion should be applied */
        Integer mHowManyTimesToApply = Integer.parseInt(pHowManyTimesToApply);

        /*Start of Step Volume discount*/
        BigDecimal mQuantityWithDiscountForStep = BigDecimal.ZERO;
        BigDecimal mQuantityWithoutDiscountForStep = BigDecimal.ZERO;
        BigDecimal mTotalPriceOnListPrice = BigDecimal.ZERO;
        /*End of Step Volume Discount */
        String fromSource = "shoppingCart";
        // Read later by the tax calculation to know the call comes from the shopping cart.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fromSourceforTaxCalculation}", fromSource);


        // These two keys are always returned. CreatedSuccessfully is added only when the UOM check
        // passes, and it is removed again if the before-save event vetoes the save.
        mShoppingCartPromoHashMap.put("ShoppingCartId", mShoppingCartDSDId);
        mShoppingCartPromoHashMap.put("PromotionId", mPromotionId);

        // A missing price book entry leaves the list price at zero and the price book UOM null.
        // The UOM check then decides whether anything is added.
        if (null != mListPriceAndCurrecyCode && mListPriceAndCurrecyCode.size() > 0) {
            if (mListPriceAndCurrecyCode.containsKey("PriceUOMCode")) {
                mPriceBookUOMCode = mListPriceAndCurrecyCode.get("PriceUOMCode");
            }
            if (mListPriceAndCurrecyCode.containsKey("ListPrice")) {
                ListPrice = mListPriceAndCurrecyCode.get("ListPrice");
                if (null != ListPrice) {
                    mListPrice = new BigDecimal(ListPrice);
                }
            }
        }
        if (null != mProductUOMCodeHashMap && mProductUOMCodeHashMap.size() > 0) {
            if (mProductUOMCodeHashMap.containsKey("__ORACO__UOMCode_c")) {
                mProductUOMCOde = mProductUOMCodeHashMap.get("__ORACO__UOMCode_c");
            }
        }
        // The cart line is written only when this returns true. Otherwise the method returns with
        // just ShoppingCartId and PromotionId.
        Boolean mUOMValidationSuccess = validateProductUOMAngaistPricebookUOM(mProductUOMCOde, mPriceBookUOMCode);

        // Total quantity is the required quantity times the number of applications. For example,
        // required 5 applied 2 times gives 10.
        if (null != mRequiredQuantity && !mRequiredQuantity.isEmpty()) {
            mRequiredQuantityBD = new BigDecimal(mRequiredQuantity);
            mTotalQuantityBD = new BigDecimal(mRequiredQuantity).multiply(new BigDecimal(mHowManyTimesToApply));
            //Code for Step Volume discount of Required Quantity.
            if ("ORA_ACO_VD".equals(pPromotionType)) {
                // Step volume discount splits the total into a discounted part and a list-price
                // part. The extra quantity is the part without discount. For example, total 10
                // with extra 3 gives 7 discounted and 3 at list price. An extra of 0 means the
                // whole quantity is discounted.
                if ("ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                    BigDecimal mExtraQuantForStepDisc = new BigDecimal(pExtraQuantForStepDisc);
                    if (mExtraQuantForStepDisc.compareTo(BigDecimal.ZERO) == 0) {
                        mQuantityWithDiscountForStep = mTotalQuantityBD;
                    } else {
                        mQuantityWithDiscountForStep = mTotalQuantityBD.subtract(mExtraQuantForStepDisc);
                        mQuantityWithoutDiscountForStep = mExtraQuantForStepDisc;
                    }
                }
            }
        }
        /*Logic for Discount method*/
        if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
            if (null != mDiscountPercentage && !mDiscountPercentage.isEmpty()) {
                mDiscountPercentageBD = new BigDecimal(mDiscountPercentage).multiply(new BigDecimal("100"));
            }
        } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {

            // The amount is turned into a percent of the list price: quotient at 5 decimals,
            // half-up (mode 4), times 100. For example, 2.5 off 20 gives 0.12500, then 12.500,
            // stored as 12.5. With a zero list price the percent stays 0 and is not divided.
            if (null != mDiscountAmount && !mDiscountAmount.isEmpty()) {
                mDiscountAmountBD = new BigDecimal(mDiscountAmount);
                if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
                    mDiscountPercentageBD = mDiscountAmountBD.divide(mListPrice, 5, 4);
                    mDiscountPercentageBD = mDiscountPercentageBD.multiply(new BigDecimal("100"));
                }
                mDiscountPercentageBD =
                        mDiscountPercentageBD.setScale(5, 4).stripTrailingZeros();       //Calculating the discount percentage.
            }
        }

        //Checking if the product UOM matches with the Pricebook UOM

        if (mUOMValidationSuccess) {
            mShoppingCartPromoHashMap.put("CreatedSuccessfully", "Y");

            // Exceptions from here to the save are logged and swallowed. The caller still gets the
            // map, and CreatedSuccessfully may already be "Y" in it.
            try {
                Boolean mDoesProductExist;
                mDoesProductExist = Boolean.FALSE;

                ArrayList<PersistenceObject> mExistingShoppingCartItemCollection =
                    (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");

                String mExistingProductId;
                String mExistingPromotionId;
                BigDecimal mExistingQuantity;
                BigDecimal mNewQuantity;


                // The account used for price book, assortment and tax lookups comes from
                // application scope, not from pAccountId.
                mActivityAccountId =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
                String priceBookId;
                String prodAssortmentId;
                PersistenceObject curAccount = null;
                CollectionOfPersistenceObjects accountCollection;
                CollectionOfPersistenceObjects priceBookCollection = null;
                PersistenceObject priceBookPO = null;
                PersistenceObject mpriceBookItem = null;
                String taxRule = null;
                String recordName = (String)mShoppingCartDSDPO.get("RecordName");

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.recordName}", recordName);

                // In demo mode no named query is passed, so the fetch runs without the "default"
                // filter.
                ArrayList<String> queryNames2 = new ArrayList<String>();
                if (!isDemoMode()) {
                    queryNames2.add("default");
                }

                //Get the product assortment id for current account
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", mActivityAccountId);
                fetchObjects("OrganizationDetail", queryNames2, 0, 499, "default",
                                   TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                accountCollection =
                        (CollectionOfPersistenceObjects)super.get("OrganizationDetail"); /*Fetch details of current Account */
                // Only the first OrganizationDetail row is used as the current account.
                if (!CommonUtilBean.isEmpty(accountCollection)) {
                    curAccount = (PersistenceObject)accountCollection.get(0);
                }
                prodAssortmentId =
                        (String)curAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c"); /*Get the Product assortment id of current Account*/

                //Get the PriceBook id for current account
                priceBookId = (String)curAccount.get("OrganizationDEO___ORACO__PriceBook_Id_c");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}", priceBookId);

                // The price book header is fetched only for a non-empty price book id, using the
                // id set in page-flow scope just above.
                if (!priceBookId.isEmpty()) {
                    ArrayList<String> queryNames4 = new ArrayList<String>();
                    if (!isDemoMode()) {
                        queryNames4.add("searchByPriceBookId");
                    }

                    fetchObjects("priceBookHeadersMaster", queryNames4, 0, 499, "default",
                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                    priceBookCollection = (CollectionOfPersistenceObjects)super.get("priceBookHeadersMaster");
                    if (CommonUtilBean.isEmpty(priceBookCollection)) {
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                   "Pricebook collection was empty for account " + mActivityAccountId +
                                                   " for Shopping cart " + mShoppingCartDSDId);
                    }
                }
                if (null != priceBookCollection && priceBookCollection.size() > 0) {
                    priceBookPO = (PersistenceObject)priceBookCollection.get(0);
                }

                // Any non-empty tax rule on the price book first zeroes the cart's tax values.
                // Per-line tax is then skipped for the same condition further down.
                taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                if(!StringUtils.isEmpty(taxRule))
                    populateShoppingCartTaxValToZero(mShoppingCartDSDPO);
                if (null != mExistingShoppingCartItemCollection && mExistingShoppingCartItemCollection.size() > 0) {

                    for (PersistenceObject mExistingShoppingCartItem : mExistingShoppingCartItemCollection) {
                        mExistingProductId =
                                (String)mExistingShoppingCartItem.get("__ORACO__Product_Id_c"); // Existing Product Id of shopping cart items for this Account
                        mExistingPromotionId =
                                (String)mExistingShoppingCartItem.get("__ORACO__Promotion1_Id_c"); // Existing PromotionId of shopping cart items for this Account

                        // A line matches only when both the product and the promotion are the
                        // same. The same product under another promotion becomes a new line. Only
                        // the first match is updated, because of the break.
                        if (mProductId.equals(mExistingProductId) && mPromotionId.equals(mExistingPromotionId)) {
                            mDoesProductExist = Boolean.TRUE;
                            mShoppingCartItemId = (String)mExistingShoppingCartItem.get("Id");

                            mExistingQuantity =
                                    new BigDecimal((String)mExistingShoppingCartItem.get("__ORACO__Quantity_c"));
                            // The new quantity is added to the line's existing quantity. For
                            // example, existing 4 plus 10 gives 14. Discount and step split are
                            // then recomputed for the combined 14, not for the added 10 alone.
                            mNewQuantity = mExistingQuantity.add(mTotalQuantityBD);
                            mFinalTotalQuantityBD = mNewQuantity;
                            //Volume discount quantity addition logic

                            if ("ORA_ACO_VD".equals(pPromotionType)) {
                                // For volume discounts the tier is looked up again for the
                                // combined quantity, since a larger total can fall into a
                                // different range. Missing values in the result are treated as
                                // "0".
                                HashMap<String, String> mDiscountAndRange =
                                    calculateDiscountAndRangeForQuantityOfVolDiscPromotion(mExistingPromotionId,
                                                                                           mDiscountMethod,
                                                                                           mNewQuantity.toString());


                                if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
                                    String mNewDiscountPercentage = mDiscountAndRange.get("DiscountPercentage");
                                    if (null == mNewDiscountPercentage || "".equals(mNewDiscountPercentage)) {
                                        mNewDiscountPercentage = "0";
                                    }
                                    mDiscountPercentageBD = new BigDecimal(mNewDiscountPercentage).multiply(new BigDecimal("100"));
                                } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                                    String mNewDiscountAmount = mDiscountAndRange.get("DiscountAmount");
                                    if (null == mNewDiscountAmount || "".equals(mNewDiscountAmount)) {
                                        mNewDiscountAmount = "0";
                                    }
                                    mDiscountAmountBD = new BigDecimal(mNewDiscountAmount);
                                    if (mListPrice.compareTo(BigDecimal.ZERO) != 0) {
                                        mDiscountPercentageBD = mDiscountAmountBD.divide(mListPrice, 5, 4);
                                        mDiscountPercentageBD = mDiscountPercentageBD.multiply(new BigDecimal("100"));
                                    }
                                    mDiscountPercentageBD =
                                            mDiscountPercentageBD.setScale(5, 4).stripTrailingZeros(); //To remove trailing zeros from decimal value.
                                }
                                //Start to change a volume discount Step
                                if ("ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                                    // Here the discounted part is capped at the tier's maximum and
                                    // the rest is priced at list. For example, 14 with a max of 10
                                    // gives 10 discounted and 4 at list. The range string replaces
                                    // the incoming one and is stored in the transient map later.
                                    String mNewDiscountQuantityForStep =
                                        mDiscountAndRange.get("DiscountMaxQuantity");
                                    if (null == mNewDiscountQuantityForStep || "".equals(mNewDiscountQuantityForStep)) {
                                        mNewDiscountQuantityForStep = "0";
                                    }
                                    mQuantityWithDiscountForStep = new BigDecimal(mNewDiscountQuantityForStep);
                                    mQuantityWithoutDiscountForStep =
                                            mNewQuantity.subtract(mQuantityWithDiscountForStep);
                                    pDiscRangeForStepDisc = mDiscountAndRange.get("DiscountRangeString");
                                }
                                //End to change a Step volume discount.
                            }
                            //End of Volume discount logic

                            mExistingShoppingCartItem.put_internal("__ORACO__Quantity_c",
                                                                   mNewQuantity); // Updating the quantity of the existing shopping cart item
                            // The discounted quantity is the step's discounted part only for step
                            // discounts. Every other promotion counts the full quantity as
                            // discounted.
                            if ("ORA_ACO_VD".equals(pPromotionType) &&
                                "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedQuantity_c",
                                                                       mQuantityWithDiscountForStep); // Discounted Quantity for Step Discount
                            } else {
                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedQuantity_c",
                                                                       mNewQuantity); // For all promo except Step Discount.
                            }
                            mExistingShoppingCartItem.put_internal("__ORACO__ListPrice_c",
                                                                   mListPrice); // Putting the current ListPrice
                            //populate discount field.
                            if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
                                mExistingShoppingCartItem.put_internal("__ORACO__Discount_c", mDiscountPercentageBD);
                            } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                                mExistingShoppingCartItem.put_internal("__ORACO__Discount_c",
                                                                       mDiscountPercentageBD.toPlainString());
                            }
                            //Convert the discount percentage to divide by 100, for calculating discounted price.
                            BigDecimal mConvertDiscountPercentage = mDiscountPercentageBD.divide(new BigDecimal("100"), 5, 4);

                            //Logic when discount method is Amount and Percentage
                            //Calculating the discounted price
                            if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {

                                BigDecimal mDiscountedPriceForAmount = mListPrice.subtract(mDiscountAmountBD);
                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                                       mDiscountedPriceForAmount);
                                if ("ORA_ACO_VD".equals(pPromotionType) &&
                                    "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {

                                    // Step totals, using list 20, discounted price 17.5, 7
                                    // discounted and 3 undiscounted. The discount is 2.5 times 7,
                                    // which is 17.5. The price is 20 times 7, minus 17.5, plus 20
                                    // times 3, which is 182.5. Both are rounded to 2 decimals
                                    // half-up and stripped of trailing zeros.
                                    mTotalDiscount =
                                            mListPrice.subtract(mDiscountedPriceForAmount).multiply(mQuantityWithDiscountForStep);
                                    //Code for getting rid of trailing zeros for Total Discount.
                                    mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                                           mTotalDiscount.toPlainString());
                                    mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                                    mTotalPrice =
                                            mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount).add(mTotalPriceOnListPrice);
                                    mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                                           mTotalPrice.toPlainString());
                                } else {
                                    // Without a step, the whole quantity gets the discount. For
                                    // example, 2.5 times 14 is 35, and the total is 20 times 14
                                    // minus 35, which is 245.
                                    mTotalDiscount =
                                            mListPrice.subtract(mDiscountedPriceForAmount).multiply(mNewQuantity);


                                    //Code for the getting rid of trailing zeros for Total Discount
                                    mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                                           mTotalDiscount.toPlainString());
                                    mTotalPrice = mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                                    mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                                           mTotalPrice.toPlainString());
                                }
                            } else {
                                // In percent mode the unit discounted price is list times (1 minus
                                // the fraction), rounded to 2 decimals half-up. For example, 20 at
                                // 0.125 gives 17.5.
                                mProductDiscountedPrice =
                                        mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                                //Code for getting rid of trailing zeros
                                mProductDiscountedPrice = mProductDiscountedPrice.setScale(2, 4).stripTrailingZeros();

                                mExistingShoppingCartItem.put_internal("__ORACO__DiscountedPrice_c",
                                                                       mProductDiscountedPrice.toPlainString());
                                if ("ORA_ACO_VD".equals(pPromotionType) &&
                                    "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {

                                    //Calculating the Total Discount for Step Volume Discount and set it to Total Discount Field
                                    mTotalDiscount =
                                            mListPrice.subtract(mProductDiscountedPrice).multiply(mQuantityWithDiscountForStep);
                                    //Code for getting rid of trailing zeros for Total Discount.
                                    mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                                           mTotalDiscount.toPlainString());

                                    //Calculating the Total Price and set it to Total Price Field
                                    mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                                    mTotalPrice =
                                            mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount).add(mTotalPriceOnListPrice);
                                    //Code for getting rid of trailing zeros.
                                    mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                                           mTotalPrice.toPlainString());
                                } else {
                                    mTotalDiscount =
                                            mListPrice.subtract(mProductDiscountedPrice).multiply(mNewQuantity);


                                    //Code for the getting rid of trailing zeros for Total Discount
                                    mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalDiscount_c",
                                                                           mTotalDiscount.toPlainString());
                                    mTotalPrice = mListPrice.multiply(mNewQuantity).subtract(mTotalDiscount);
                                    mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                                    mExistingShoppingCartItem.put_internal("__ORACO__TotalPrice_c",
                                                                           mTotalPrice.toPlainString());
                                }
                            }
                            // The quantity must be a whole number for parseInt. A fractional
                            // quantity such as "2.5" throws, and the inner catch logs it after the
                            // line fields were already changed.
                            Integer quantity = Integer.parseInt(mNewQuantity.toString());
                            String sku = null;
                            BigDecimal subTotalInvLine = BigDecimal.ZERO;
                            // Tax lines are added only when the price book has an item for this
                            // product. Otherwise the line keeps its prices with no tax and a
                            // message is logged.
                            mpriceBookItem = fetchPriceBookItem(curAccount,mExistingProductId);
                            if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                                sku = getSKUFromProdAssortment(mExistingProductId,prodAssortmentId);
                                taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                                //Tax is calculated only when the price book has no tax rule
                                if (StringUtils.isEmpty(taxRule)) {
                                    // In amount mode mProductDiscountedPrice is still zero here,
                                    // because only the percent branch sets it. The tax calculation
                                    // receives that value as it stands.
                                    addTaxForHeaderAndLines(mpriceBookItem,priceBookPO,mShoppingCartDSDPO,mExistingShoppingCartItem,mProductDiscountedPrice,mTotalPrice,fromSource,quantity);
                                }
                            } else {
                                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                           "Pricebook item was not found for Shoppingcart line " +
                                                           mExistingShoppingCartItem.get("Id") +
                                                           " with Product Id " +
                                                           mExistingProductId);
                            } 
                            break;
                        }
                    }
                }

                // A new line takes only this call's quantity. There is no existing quantity to add
                // to.
                if (!mDoesProductExist) { // Case when the product does not exist in any shopping cart items of this account

                    mFinalTotalQuantityBD = mTotalQuantityBD;
                    // The row read back at index 0 is taken as the one just added. Its generated
                    // Id becomes the key in the transient type map.
                    mShoppingCartDSDPO.addNewChildRow("__ORACO__ShoppingCartItemCollection_c");

                    ArrayList<PersistenceObject> mShoppingCartItemArrayList =
                        (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");
                    PersistenceObject mNewShoppingCartItemRow = (PersistenceObject)mShoppingCartItemArrayList.get(0);
                    mShoppingCartItemId = (String)mNewShoppingCartItemRow.get("Id");
                    mNewShoppingCartItemRow.putXXX("RecordName", mRecordName);
                    mNewShoppingCartItemRow.putXXX("__ORACO__ShoppingCartDSD_Id_c", mShoppingCartDSDId);
                    mNewShoppingCartItemRow.putXXX("CurrencyCode", mCurrencyCode);
                    mNewShoppingCartItemRow.putXXX("__ORACO__SKU_c", mSKU);
                    mNewShoppingCartItemRow.putXXX("__ORACO__Product_Id_c", mProductId);
                    mNewShoppingCartItemRow.putXXX("__ORACO__Product_c", mProductName);
                    mNewShoppingCartItemRow.putXXX("__ORACO__UOMValue_c", mUOMValue);
                    mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_Id_c", null);
                    mNewShoppingCartItemRow.putXXX("__ORACO__ComboGroup_c", null);
                    mNewShoppingCartItemRow.putXXX("__ORACO__Quantity_c", mTotalQuantityBD);
                    mNewShoppingCartItemRow.putXXX("__ORACO__ListPrice_c", mListPrice);
                    mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_Id_c", mPromotionId);
                    mNewShoppingCartItemRow.putXXX("__ORACO__Promotion1_c", mPromotionName);
                    // Only combo promotions (ORA_ACO_FC) record the per-application required
                    // quantity. Other promotion types clear it.
                    if ("ORA_ACO_FC".equals(pPromotionType)) {
                        mNewShoppingCartItemRow.putXXX("__ORACO__ComboSelQuantity_c", mRequiredQuantityBD);
                    } else {
                        mNewShoppingCartItemRow.putXXX("__ORACO__ComboSelQuantity_c", null);
                    }
                    if ("ORA_ACO_VD".equals(pPromotionType) &&
                        "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
                                                       mQuantityWithDiscountForStep); // Discounted Quantity for Step Discount
                    } else {
                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedQuantity_c",
                                                       mTotalQuantityBD); // For all promo other than Step discount.
                    }
                    //Populate discount for new shopping cart item
                    if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(mDiscountMethod)) {
                        mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c", mDiscountPercentageBD);
                    } else if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                        mNewShoppingCartItemRow.putXXX("__ORACO__Discount_c", mDiscountPercentageBD.toPlainString());
                    }
                    //Convert the discount percentage to divide by 100, for calculating discounted price.
                    BigDecimal mConvertDiscountPercentage = mDiscountPercentageBD.divide(new BigDecimal("100"), 5, 4);

                    //Logic when discount method is Amount and Percentage

                    if ("ORA_ACO_DISCOUNT_AMOUNT".equals(mDiscountMethod)) {
                        // Same pricing rules as for an existing line, but based on this call's
                        // total quantity and its initial step split.
                        BigDecimal mDiscountedPriceForAmount = mListPrice.subtract(mDiscountAmountBD);
                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c", mDiscountedPriceForAmount);
                        if ("ORA_ACO_VD".equals(pPromotionType) &&
                            "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {


                            //Calculating the Total Discount for Step Volume Discount and set it to Total Discount Field
                            mTotalDiscount =
                                    mListPrice.subtract(mDiscountedPriceForAmount).multiply(mQuantityWithDiscountForStep);
                            //Code for getting rid of trailing zeros for Total Discount.
                            mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c", mTotalDiscount.toPlainString());

                            //Calculating the Total Price and set it to Total Price Field
                            mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                            mTotalPrice =
                                    mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount).add(mTotalPriceOnListPrice);
                            //Code for getting rid of trailing zeros.
                            mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
                        } else {
                            mTotalDiscount =
                                    mListPrice.subtract(mDiscountedPriceForAmount).multiply(mTotalQuantityBD);


                            //Code for the getting rid of trailing zeros for Total Discount
                            mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c", mTotalDiscount.toPlainString());
                            mTotalPrice = mListPrice.multiply(mTotalQuantityBD).subtract(mTotalDiscount);
                            //Code for getting rid of trailing zeros of total price
                            mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
                        }
                    } else {
                        mProductDiscountedPrice =
                                mListPrice.subtract(mListPrice.multiply(mConvertDiscountPercentage));
                        //Code to getting rid of trailing zeros for Product Discounted Price.
                        mProductDiscountedPrice = mProductDiscountedPrice.setScale(2, 4).stripTrailingZeros();
                        mNewShoppingCartItemRow.putXXX("__ORACO__DiscountedPrice_c",
                                                       mProductDiscountedPrice.toPlainString());

                        if ("ORA_ACO_VD".equals(pPromotionType) &&
                            "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {


                            //Calculating the Total Discount for Step Volume Discount and set it to Total Discount Field
                            mTotalDiscount =
                                    mListPrice.subtract(mProductDiscountedPrice).multiply(mQuantityWithDiscountForStep);
                            //Code for getting rid of trailing zeros for total discount.
                            mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c", mTotalDiscount.toPlainString());

                            //Calculating the Total Price and set it to Total Price Field
                            mTotalPriceOnListPrice = mListPrice.multiply(mQuantityWithoutDiscountForStep);
                            mTotalPrice =
                                    mListPrice.multiply(mQuantityWithDiscountForStep).subtract(mTotalDiscount).add(mTotalPriceOnListPrice);
                            //Code to getting rid of trailing zeros of the total price.
                            mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
                        } else {
                            mTotalDiscount =
                                    mListPrice.subtract(mProductDiscountedPrice).multiply(mTotalQuantityBD);


                            //Code for the getting rid of trailing zeros for Total Discount
                            mTotalDiscount = mTotalDiscount.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalDiscount_c", mTotalDiscount.toPlainString());
                            mTotalPrice = mListPrice.multiply(mTotalQuantityBD).subtract(mTotalDiscount);
                            //Code for getting rid of trailing zeros of total price
                            mTotalPrice = mTotalPrice.setScale(2, 4).stripTrailingZeros();
                            mNewShoppingCartItemRow.putXXX("__ORACO__TotalPrice_c", mTotalPrice.toPlainString());
                        }
                    }
                    // Same whole-number rule as above. A fractional total throws here, after the
                    // new row was already added to the cart.
                    Integer quantity = Integer.parseInt(mTotalQuantityBD.toString());
                    String sku = null;
                    BigDecimal subTotalInvLine = BigDecimal.ZERO;
                    mpriceBookItem = fetchPriceBookItem(curAccount,mProductId);
                    if (null != mpriceBookItem && !mpriceBookItem.isEmpty()) {
                        sku = getSKUFromProdAssortment(mProductId,prodAssortmentId);
                        taxRule = (String)priceBookPO.get("__ORACO__TaxRule_c");
                        //Tax is calculated only when the price book has no tax rule
                        if (StringUtils.isEmpty(taxRule)) {
                            addTaxForHeaderAndLines(mpriceBookItem,priceBookPO,mShoppingCartDSDPO,mNewShoppingCartItemRow,mProductDiscountedPrice,mTotalPrice,fromSource,quantity);
                        }
                    } else {
                        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                                   "Pricebook item was not found for Shoppingcart line " +
                                                   mNewShoppingCartItemRow.get("Id") + " with Product Id " + mProductId);
                    }
                }
                //Code for setting Transient Data starts here.
                if (null == mTransientData) {
                    if ("ORA_ACO_VD".equals(pPromotionType)) {
                        //Add Volume discount Type.
                        mShoppngCartItemType.put(mShoppingCartItemId, pVolumeDiscountType);
                        //put Discount range for the discount range.
                        if ("ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                            mShoppngCartItemType.put(mShoppingCartItemId + "Step", pDiscRangeForStepDisc);
                        }
                    } else {
                        mShoppngCartItemType.put(mShoppingCartItemId, pPromotionType);
                    }
                    mShoppingCartTypeMap = mShoppngCartItemType.toString();
                } else {
                    // With earlier data, an existing type for this line is kept. The step range is
                    // always overwritten so it matches the recomputed tier.
                    if (!mShoppngCartItemType.containsKey(mShoppingCartItemId)) {
                        if ("ORA_ACO_VD".equals(pPromotionType)) {
                            mShoppngCartItemType.put(mShoppingCartItemId, pVolumeDiscountType);
                        } else {
                            mShoppngCartItemType.put(mShoppingCartItemId, pPromotionType);
                        }
                    }
                    //put Discount range for the discount range
                    if ("ORA_ACO_VD".equals(pPromotionType) &&
                        "ORA_ACO_VD_STEP".equals(pVolumeDiscountType)) {
                        mShoppngCartItemType.put(mShoppingCartItemId + "Step", pDiscRangeForStepDisc);
                    }
                    mShoppingCartTypeMap = mShoppngCartItemType.toString(); //Converting the Map back to string.
                }

                //Code for setting Transient Data ends here.
                //code for getting tax codes from pricebook
                String tax1Code="";
                String tax2Code= "";
                String tax3Code= "";
                String tax4Code= "";
                String tax5Code= "";
                String tax6Code= "";
                String tax7Code= "";
                String tax8Code= "";
                String tax9Code= "";
                String tax10Code= "";
                // All ten tax codes are copied from the price book to the cart header, null values
                // included, so the header always shows the current price book's codes.
                tax1Code = (String)priceBookPO.get("__ORACO__Tax1Code_c");
                 tax2Code = (String)priceBookPO.get("__ORACO__Tax2Code_c");
                 tax3Code = (String)priceBookPO.get("__ORACO__Tax3Code_c");
                 tax4Code = (String)priceBookPO.get("__ORACO__Tax4Code_c");
                 tax5Code = (String)priceBookPO.get("__ORACO__Tax5Code_c");
                 tax6Code = (String)priceBookPO.get("__ORACO__Tax6Code_c");
                 tax7Code = (String)priceBookPO.get("__ORACO__Tax7Code_c");
                 tax8Code = (String)priceBookPO.get("__ORACO__Tax8Code_c");
                 tax9Code = (String)priceBookPO.get("__ORACO__Tax9Code_c");
                 tax10Code = (String)priceBookPO.get("__ORACO__Tax10Code_c");
                mShoppingCartDSDPO.put("__ORACO__Tax1Code_c", tax1Code);
                mShoppingCartDSDPO.put("__ORACO__Tax2Code_c", tax2Code);
                mShoppingCartDSDPO.put("__ORACO__Tax3Code_c", tax3Code);
                mShoppingCartDSDPO.put("__ORACO__Tax4Code_c", tax4Code);
                mShoppingCartDSDPO.put("__ORACO__Tax5Code_c", tax5Code);
                mShoppingCartDSDPO.put("__ORACO__Tax6Code_c", tax6Code);
                mShoppingCartDSDPO.put("__ORACO__Tax7Code_c", tax7Code);
                mShoppingCartDSDPO.put("__ORACO__Tax8Code_c", tax8Code);
                mShoppingCartDSDPO.put("__ORACO__Tax9Code_c", tax9Code);
                mShoppingCartDSDPO.put("__ORACO__Tax10Code_c", tax10Code);
                // Provide header details
                populateInputOPABufferforSC(priceBookPO,curAccount,mExistingShoppingCartItemCollection,recordName);
                //Save the shopping cart data changes
                super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection); //Putting the collection back to shopping cart.
                // Commit, after-save and recalculation run only when the before-save event returns
                // false. A true result skips the save, and CreatedSuccessfully is removed so the
                // caller sees that nothing was created.
                if (!(raiseBeforeSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,
                                           scriptOutcomeMsgs))) {
                    super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);
                    raiseAfterSaveEvent("__ORACO__ShoppingCartDSD_c", "__ORACO__ShoppingCartDSD_cDetail", 0,
                                        scriptOutcomeMsgs);
                    //Saving data changes to shopping cart promo object
                    populateShoppingCartPromoObject(mPromotionName, mShoppingCartDSDId, mPromotionId,
                                                    mShoppingCartTypeMap);
                    //Recalculate the shopping cart
                    calculationOfShoppingCartByShoppingCartId(mShoppingCartDSDId);
                }
                else{
                    mShoppingCartPromoHashMap.remove("CreatedSuccessfully");
                }
            } catch (Exception exp) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, exp);
            }

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mShoppingCartPromoHashMap;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
}
