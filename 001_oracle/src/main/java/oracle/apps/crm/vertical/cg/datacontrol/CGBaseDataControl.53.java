package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.bean.util.KeyValueBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Common Base Data Control for the Consumer Goods App. This data control has all the methods
 * that can be used across all the other data controls in the Consumer Goods app. CRUD operations
 * in the app need to make use of the methods available in this data control.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * getClass() gives the runtime class, so log entries from a subclass carry the subclass name.
     */
    private final Class LOG_CLASS = this.getClass();

    /**
     * Checks each promotion row in the current shopping cart against the limits on its promotion
     * and returns false if any limit is exceeded. Each failing row gets an error message under its
     * own key, so the page can show it next to that row. The page-level message is set only when
     * validation fails. Any exception, including a number that cannot be parsed, leaves through
     * rethrow$.
     */
    private Boolean validateShoppingCartItemsForPromotions() {
        try {
            Boolean mValidationSuccessfull = true;
            //run validations
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            if (null != mShoppingCartDSDCollection && !mShoppingCartDSDCollection.isEmpty()) {

                PersistenceObject mShoppingCartDSDPO =
                    (PersistenceObject)mShoppingCartDSDCollection.get(0);
                String mShoppingCartId = (String)mShoppingCartDSDPO.get("Id");

                ArrayList<PersistenceObject> mShoppingCartItemCollection =
                    (ArrayList<PersistenceObject>)mShoppingCartDSDPO.get("__ORACO__ShoppingCartItemCollection_c");

                if (null != mShoppingCartItemCollection && mShoppingCartItemCollection.size() > 0) {

                    for (PersistenceObject mShoppingCartItemPO : mShoppingCartItemCollection) {
                        //get promotion id
                        String mPromotionId =
                            (String)mShoppingCartItemPO.get("__ORACO__Promotion1_Id_c");

                        String mAccountId =
                            (String)mShoppingCartDSDPO.get("__ORACO__Account_Id_c");

                        // The pageFlowScope values set here and below are placed there ahead of
                        // the fetchObjects calls that follow. They are overwritten on every loop
                        // pass, so each fetch sees the current item's account and promotion.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", mAccountId);
                        //only validate promotions that are display combo rows

                        Object mDisplayComboRowsObj = mShoppingCartItemPO.get("DisplayComboRows");
                        String mDisplayComboRows = null;
                        if (mDisplayComboRowsObj instanceof String) {
                            mDisplayComboRows = mDisplayComboRowsObj.toString();
                        }
                        // Only rows with a promotion id and DisplayComboRows equal to the string
                        // "Y" are checked. A non-String DisplayComboRows value counts as absent.
                        if (null != mPromotionId && !mPromotionId.isEmpty() &&
                            null != mDisplayComboRows && "Y".equals(mDisplayComboRows)) {

                            //fetch the promotion

                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionId}",
                                                          mPromotionId);
                            // Both "promotionId" and "PromotionId" are set because EL names are
                            // case-sensitive and each spelling is a separate scope entry.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionId}",
                                                          mPromotionId);

                            ArrayList<String> queryNames = new ArrayList<String>();
                            queryNames.add("default");
                            // The range 0 to 1 fetches at most one row, and only the first row is
                            // read below.
                            fetchObjects("__ORACO__Promotion_cDetail", queryNames, 0, 1,
                                         "default",
                                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                            CollectionOfPersistenceObjects currentPromotionCollection =
                                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");

                            if (null != currentPromotionCollection &&
                                !currentPromotionCollection.isEmpty()) {

                                PersistenceObject mCurrentPromotionPO =
                                    (PersistenceObject)currentPromotionCollection.get(0);
                                String mPromotionType =
                                    (String)mCurrentPromotionPO.get("__ORACO__DiscountType_c");
                                String mPromotionDynamicComboType =
                                    (String)mCurrentPromotionPO.get("__ORACO__DynamicComboType_c");

                                // Only promotion types ORA_ACO_FC and ORA_ACO_DC are checked. Rows
                                // with any other type pass without checks.
                                if ("ORA_ACO_FC".equals(mPromotionType) ||
                                    "ORA_ACO_DC".equals(mPromotionType)) {

                                    //retrieve constraints from promotion
                                    String mMaxNumberDiscStr =
                                        (String)mCurrentPromotionPO.get("__ORACO__MaxNumberDisc_c");
                                    String mMaxAmountDiscPerOrdrStr =
                                        (String)mCurrentPromotionPO.get("__ORACO__MaxAmountDiscPerOrdr_c");
                                    String mMaxQtyDiscItemsPerOrdrStr =
                                        (String)mCurrentPromotionPO.get("__ORACO__MaxQtyDiscItemsPerOrdr_c");
                                    String mMaxAmountDiscStr =
                                        (String)mCurrentPromotionPO.get("__ORACO__MaxAmountDisc_c");
                                    String mMaxQtyDiscItemsStr =
                                        (String)mCurrentPromotionPO.get("__ORACO__MaxQtyDiscItems_c");

                                    //retrieve account promotion dsd for the promotion
                                    ArrayList<String> queryNamesAccountPromo =
                                        new ArrayList<String>();
                                    queryNamesAccountPromo.add("queryByAccountPromoId");

                                    // This reads the account's running totals for the promotion.
                                    // These checks run only when an account promotion row exists.
                                    fetchObjects("__ORACO__AccountPromotion_cCanonical",
                                                 queryNamesAccountPromo, 0, 1, "default",
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects accountPromotionCollection =
                                        (CollectionOfPersistenceObjects)super.get("__ORACO__AccountPromotion_cCanonical");

                                    PersistenceObject accountPromotionPO = null;
                                    //retrieve the Running Discount Count, Running Discount Quantity and Running Discount Amount fromm account promotion
                                    String runningDiscCount = null;
                                    String runningDiscQty = null;
                                    String runningDiscAmount = null;

                                    if (null != accountPromotionCollection &&
                                        !accountPromotionCollection.isEmpty()) {
                                        accountPromotionPO =
                                                (PersistenceObject)accountPromotionCollection.get(0);

                                        runningDiscCount =
                                                (String)accountPromotionPO.get("__ORACO__RunningDiscCount_c");
                                        runningDiscQty =
                                                (String)accountPromotionPO.get("__ORACO__RunningDiscQuantiy_c");
                                        runningDiscAmount =
                                                (String)accountPromotionPO.get("__ORACO__RunningDiscAmount_c");
                                        //run validations related to account promotion and update display error messages at the relevant rows

                                        if (null != mMaxNumberDiscStr &&
                                            !mMaxNumberDiscStr.isEmpty() &&
                                            null != runningDiscCount &&
                                            !runningDiscCount.isEmpty()) {
                                            // Integer.parseInt throws NumberFormatException for
                                            // empty, non-numeric or decimal text such as "2.0".
                                            // The empty checks above cover only the empty case.
                                            Integer mMaxNumberDiscStrBD =
                                                Integer.parseInt(mMaxNumberDiscStr);
                                            Integer runningDiscCountAppliedBD =
                                                Integer.parseInt(runningDiscCount);

                                            // The test is strictly greater than. With a maximum of
                                            // 3, a running count of 3 passes and 4 fails.
                                            if (runningDiscCountAppliedBD.intValue() >
                                                mMaxNumberDiscStrBD.intValue()) {
                                                String mErroMessage =
                                                    CommonUtilBean.getMessage("ACO_EXCEEDED_MAX_DISC_ACCOUNT");
                                                mValidationSuccessfull = false;
                                                //set the error message for row
                                                mShoppingCartItemPO.putXXX("MaxNumberDiscErrMsg",
                                                                           mErroMessage);
                                            }
                                        }
                                        if (null != mMaxAmountDiscStr &&
                                            !mMaxAmountDiscStr.isEmpty() &&
                                            null != runningDiscAmount &&
                                            !runningDiscAmount.isEmpty()) {
                                            // BigDecimal is used so amounts keep exact decimals.
                                            // compareTo ignores scale, so "10.0" and "10" compare
                                            // equal and do not fail.
                                            BigDecimal mMaxAmountDiscBD = new BigDecimal(mMaxAmountDiscStr);
                                            BigDecimal runningDiscAmountBD =
                                                new BigDecimal(runningDiscAmount);

                                            if (runningDiscAmountBD.compareTo(mMaxAmountDiscBD) > 0) {
                                                String mErroMessage =
                                                    CommonUtilBean.getMessage("ACO_MAX_DISC_AMOUNT_ACCT");
                                                mValidationSuccessfull = false;
                                                mShoppingCartItemPO.putXXX("MaxAmountDiscErrMsg",
                                                                           mErroMessage);
                                            }
                                        }
                                        // The account quantity is checked against MaxQtyDiscItems,
                                        // while the cart quantity further down is checked against
                                        // MaxQtyDiscItemsPerOrdr. The two limits are separate
                                        // fields.
                                        if (null != mMaxQtyDiscItemsStr &&
                                            !mMaxQtyDiscItemsStr.isEmpty() &&
                                            null != runningDiscQty && !runningDiscQty.isEmpty()) {
                                            Integer mMaxQtyDiscItemsStrBD =
                                                Integer.parseInt(mMaxQtyDiscItemsStr);
                                            Integer runningDiscQtyAppliedBD =
                                                Integer.parseInt(runningDiscQty);

                                            if (runningDiscQtyAppliedBD.intValue() >
                                                mMaxQtyDiscItemsStrBD.intValue()) {
                                                String mErroMessage =
                                                    CommonUtilBean.getMessage("ACO_MAX_DISC_NUMBER_ACCT");
                                                mValidationSuccessfull = false;
                                                mShoppingCartItemPO.putXXX("MaxQtyDiscErrMsg",
                                                                           mErroMessage);
                                            }

                                        }
                                    }

                                    //retrieve the ShoppingCartPromo object and check the number of times you can apply it

                                    //retriev shopping cart promotion i.e. the combo which is currently applied in the cart

                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                                                  mShoppingCartId);
                                    // The cart promotion query reads both the cart id and the
                                    // promotion id from pageFlowScope, so both are set before the
                                    // fetch.
                                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}",
                                                                  mPromotionId);
                                    ArrayList<String> queryNamesCartPromo = new ArrayList<String>();

                                    queryNamesCartPromo.add("queryByShopPromoId");

                                    fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                                                 queryNamesCartPromo, 0, 1, "default",
                                                 TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                                    CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                                        (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");

                                    if (null != mShoppingCartPromoDSDCollection &&
                                        !mShoppingCartPromoDSDCollection.isEmpty()) {

                                        PersistenceObject currentShoppingCartPromoPO =
                                            (PersistenceObject)mShoppingCartPromoDSDCollection.get(0);
                                        //retrieve the totaldiscount, total quantity, number of times applied from the transient data
                                        String mTrasientData =
                                            (String)currentShoppingCartPromoPO.getTransientData();

                                        // The cart totals come from a JSON string in the transient
                                        // data. TotalComboDiscount, TotalQuantity and
                                        // NumOfTimesApplied must be stored as strings, or the
                                        // casts fail. If there is no transient data, the per-order
                                        // checks are skipped.
                                        if (null != mTrasientData) {
                                            JSONObject mTransientJson =
                                                Utility.readJsonFromString(mTrasientData);
                                            String mTotalComboDiscount =
                                                (String)mTransientJson.get("TotalComboDiscount");
                                            String mTotalQuantity =
                                                (String)mTransientJson.get("TotalQuantity");
                                            String mNoOfTimesComboApplied =
                                                (String)mTransientJson.get("NumOfTimesApplied");
                                            //check the max number of times same combo has been discounted on the current shopping cart
                                            if (null != mMaxNumberDiscStr &&
                                                !mMaxNumberDiscStr.isEmpty()) {
                                                Integer mMaxNumberDiscStrBD =
                                                    Integer.parseInt(mMaxNumberDiscStr);
                                                // This order-level check writes the same
                                                // MaxNumberDiscErrMsg key as the account-level
                                                // check. If both fail, the order message replaces
                                                // the account message on the row.
                                                Integer mNoOfTimesComboAppliedBD =
                                                    Integer.parseInt(mNoOfTimesComboApplied);

                                                if (mNoOfTimesComboAppliedBD.intValue() >
                                                    mMaxNumberDiscStrBD.intValue()) {
                                                    String mErroMessage =
                                                        CommonUtilBean.getMessage("ACO_EXCEEDED_MAX_DISC_ORDER");
                                                    mValidationSuccessfull = false;
                                                    mShoppingCartItemPO.putXXX("MaxNumberDiscErrMsg",
                                                                               mErroMessage);
                                                }

                                            }
                                            if (null != mMaxQtyDiscItemsPerOrdrStr &&
                                                !mMaxQtyDiscItemsPerOrdrStr.isEmpty()) {
                                                Integer mMaxQtyDiscItemsPerOrdrBD =
                                                    Integer.parseInt(mMaxQtyDiscItemsPerOrdrStr);
                                                Integer mComboTotalQuantity =
                                                    Integer.parseInt(mTotalQuantity);

                                                if (mComboTotalQuantity.intValue() >
                                                    mMaxQtyDiscItemsPerOrdrBD.intValue()) {
                                                    mValidationSuccessfull = false;
                                                    // Unlike the other checks, this message is fixed
                                                    // English text, not a text looked up through
                                                    // CommonUtilBean.
                                                    mShoppingCartItemPO.putXXX("MaxQtyDiscItemsPerOrdrErrMsg",
                                                                               "You have exceeded maximum quantity of discounted items for this order. Please try again.");
                                                }

                                            }
                                            if (null != mMaxAmountDiscPerOrdrStr &&
                                                !mMaxAmountDiscPerOrdrStr.isEmpty()) {
                                                BigDecimal mMaxAmountDiscPerOrdrStrBD =
                                                    new BigDecimal(mMaxAmountDiscPerOrdrStr);
                                                BigDecimal mTotalComboDiscountBD =
                                                    new BigDecimal(mTotalComboDiscount);
                                                int mCompareVal =
                                                    mTotalComboDiscountBD.compareTo(mMaxAmountDiscPerOrdrStrBD);

                                                // BigDecimal.compareTo returns only -1, 0 or 1, so
                                                // this equals "greater than". For example, a total
                                                // of 50.01 against a maximum of 50 fails, and 50.00
                                                // passes.
                                                if (mCompareVal == 1) {
                                                    mValidationSuccessfull = false;
                                                    mShoppingCartItemPO.putXXX("MaxAmountDiscPerOrdrErrMsg",
                                                                               "You have exceeded maximum amount of discounts for this order. Please try again.");
                                                }

                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //empty shopping cart
                    mValidationSuccessfull = false;
                }

                // Reaching here with false also covers a cart with no items, which is set to false
                // in the else branch above.
                if (!mValidationSuccessfull) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.SubmitOrderMessage}",
                                                  "One or more validations for promotions have failed. Review the promotions below and then submit the cart.");
                    // The collection is put back and refreshed so the row error messages written
                    // by putXXX reach the UI. flushDataChangeEvent then pushes the change out
                    // straight away.
                    super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
                    providerChangeSupport.fireProviderRefresh("__ORACO__ShoppingCartDSD_cDetail");
                    //flusing data change events
                    AdfmfJavaUtilities.flushDataChangeEvent();

                }
                return mValidationSuccessfull;
            }
            // With no shopping cart row at all, validation fails without setting any message.
            mValidationSuccessfull = false;
            return mValidationSuccessfull;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * After an order is submitted, this deletes the cart row and all of its cart promotion rows,
     * clears the cart counters, and then creates a new cart for the account. If no cart row is
     * found, the early return skips creating a new cart and also skips the exit log.
     */
    private void cleanupShoppingCartDataAfterOrderCreation(String pShoppingCartId,
                                                           String pAccountId, String pAccountName,
                                                           String mCurrencyCode,
                                                           String pContactName,
                                                           String pContactId) {
        String LOG_METHOD = "cleanupShoppingCartDataAfterOrderCreation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            //Delete the old shopping cart that has been submitted and create a new one
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartDSDId}",
                                          pShoppingCartId);


            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("queryByShoppingCart");
            fetchObjects("__ORACO__ShoppingCartDSD_cDetail", queryNames, 0, 1, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartDSD_cDetail");

            if (null == mShoppingCartDSDCollection || mShoppingCartDSDCollection.isEmpty()) {
                return;
            }

            PersistenceObject mShoppingCartDSDPO =
                (PersistenceObject)mShoppingCartDSDCollection.get(0);

            // The delete is committed at once, so the submitted cart does not remain if a later
            // step throws.
            super.deleteItem("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDPO.getKey());
            super.put("__ORACO__ShoppingCartDSD_cDetail", mShoppingCartDSDCollection);
            super.commitType("__ORACO__ShoppingCartDSD_cDetail", false);

            //logic to delete the shopping-cart-promotion dsd record and set shopping-cart count back to zero

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                          pShoppingCartId);

            ArrayList<String> queryNamesCartPromo = new ArrayList<String>();
            queryNamesCartPromo.add("default");
            // All cart promotion rows in the range 0 to 499 are fetched and then deleted. Rows
            // past that range are not reached.
            fetchObjects("__ORACO__ShoppingCartPromo_cMaster", queryNamesCartPromo, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");

            // Iteration runs over a snapshot copy, so deletions made through deleteItem cannot
            // disturb the loop.
            CopyOnWriteArrayList<PersistenceObject> mShoppingCartPromoCOW =
                new CopyOnWriteArrayList<PersistenceObject>();
            mShoppingCartPromoCOW.addAll(mShoppingCartPromoDSDCollection);
            Iterator<PersistenceObject> mCurrentShoppingCartPromoIterator =
                mShoppingCartPromoCOW.iterator();

            while (mCurrentShoppingCartPromoIterator.hasNext()) {
                PersistenceObject mShoppingCartPromoPO = mCurrentShoppingCartPromoIterator.next();

                super.deleteItem("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoPO.getKey());
            }

            //update the collection
            super.put("__ORACO__ShoppingCartPromo_cMaster", mShoppingCartPromoDSDCollection);
            super.commitType("__ORACO__ShoppingCartPromo_cMaster", false);

            //set the cart count to zero
            AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}", 0);

            //set the count for cartincentive = 0
            OfflineCache mOfflineCache = new OfflineCache();
            // The combo counters are stored as the string "0" in offline preferences, while the
            // cart count above is set as the integer 0.
            mOfflineCache.addPreference("AppliedFixedComboCount", "0");
            mOfflineCache.addPreference("AppliedDynamicComboCount", "0");
            mOfflineCache.addPreference("AppliedRebateComboCount", "0");


        } catch (Exception ex) {
            //do not block order submission
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // This sits outside the try block, so a new cart is still created after a logged failure
        // and order submission is not blocked. It is skipped only by the early return.
        createShoppingCartDSDForAccount(pAccountId, pAccountName, mCurrencyCode, pContactName,
                                        pContactId);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * splits the given cart into multiple carts by legal entity
     */
    private Map<KeyValueBean, List<PersistenceObject>> splitCartByLegalEntity(CollectionOfPersistenceObjects cart) {
        // Grouping depends on KeyValueBean equals and hashCode. Items whose legal entity is not
        // found are collected under the null key, which HashMap allows.
        Map<KeyValueBean, List<PersistenceObject>> map = new HashMap<KeyValueBean, List<PersistenceObject>>();
        if (null != cart && !cart.isEmpty()) {

            // The assortment is looked up once per split, but each item costs its own assortment
            // line fetch.
            PersistenceObject productAssort = getProductAssortment();
            for (PersistenceObject cartItem : cart) {
                // Any exception from the lookup, including one from getProductAssortment, is
                // thrown to the caller. None are caught here.
                KeyValueBean legalEntity = fetchLegalEntityForCartItem(productAssort, cartItem);

                List<PersistenceObject> cartByLegalEntity = map.get(legalEntity);
                if (null == cartByLegalEntity) {
                    cartByLegalEntity = new ArrayList<PersistenceObject>();
                    map.put(legalEntity, cartByLegalEntity);
                }
                cartByLegalEntity.add(cartItem);
            }
        }
        return map;
    }

    /**
     * get the legal entity for the given cart item and product assortment
     */
    private KeyValueBean fetchLegalEntityForCartItem(PersistenceObject productAssort,
                                                     PersistenceObject cartItem) {
        // Returns null when either argument is null, when no assortment line matches, or when the
        // line has no legal entity id.
        KeyValueBean legalEntity = null;
        if (null != productAssort && null != cartItem) {
            Object prodAssortmentId = productAssort.get("Id");
            Object productId = cartItem.get("__ORACO__Product_Id_c");

            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("skuId");

            // The assortment line query reads productAssortmentId and skuId from pageFlowScope.
            // These are set right before the fetch and are overwritten on each call.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productAssortmentId}",
                                          prodAssortmentId);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope." + "skuId" + "}", productId);

            fetchObjects("__ORACO__ProdAssortmentLine_cDetail", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects collection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__ProdAssortmentLine_cDetail");
            if (null != collection && !collection.isEmpty()) {
                // Only the first matching line is used. If more lines match, they are ignored.
                PersistenceObject po = (PersistenceObject)collection.get(0);
                legalEntity = readLegalEntity(po);
            }
        }
        return legalEntity;
    }

    /**
     * read the legal entity from the given persistence object. If legal entity id is not found, then it returns null
     */
    private KeyValueBean readLegalEntity(PersistenceObject po) {
        // The legal entity name may be null. Only a missing id makes this return null.
        Object legalEntityId = po.get("__ORACO__LegalEntity_Id_c");
        Object legalEntityName = po.get("__ORACO__LegalEntity_c");
        if (null != legalEntityId) {
            // The id is converted with toString so that keys of any stored type compare as
            // strings.
            KeyValueBean legalEntity = new KeyValueBean(legalEntityId.toString(), legalEntityName);
            return legalEntity;
        }
        return null;
    }

    /**
     * get the product assortment for the current user (account)
     */
    private PersistenceObject getProductAssortment() {
        // Reads the account from applicationScope.inventoryAccountId, looks up its assortment id,
        // and then fetches that assortment. Only the first row of each result is used.
        String LOG_METHOD = "getProductAssortment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String accountId =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");

        // The organization query takes the account id as partyId, while the assortment query below
        // reads AccountId and prodAssortmentId.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}",
                                      accountId);
        fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects accountCollection =
            (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
        PersistenceObject currentAccount = (PersistenceObject)accountCollection.get(0);


        String prodAssortmentId =
            (String)currentAccount.get("OrganizationDEO___ORACO__ProductAssortment_Id_c");
        // The assortment id is set in pageFlowScope before the assortment fetch so that the fetch
        // can see it.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.prodAssortmentId}", prodAssortmentId);

        ArrayList<String> queryNames1 = new ArrayList<String>();
        queryNames1.add("default");

        AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                      accountId);
        fetchObjects("__ORACO__ProductAssortment_cDetail", queryNames1, 0, 499, "default",
                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        CollectionOfPersistenceObjects prodAssortmentCollection =
            (CollectionOfPersistenceObjects)super.get("__ORACO__ProductAssortment_cDetail");
        PersistenceObject productAssortment = (PersistenceObject)prodAssortmentCollection.get(0);


        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return productAssortment;
    }


}
