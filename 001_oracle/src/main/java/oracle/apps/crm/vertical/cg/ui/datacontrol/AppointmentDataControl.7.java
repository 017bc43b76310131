package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control behind the appointment pages; it applies promotion products to the shopping cart
 * and links payment lines to credit lines or credit notes through their transient JSON data.
 */
public class AppointmentDataControl extends CGBaseDataControl {
    private final Class LOG_CLASS = getClass();

    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");


    /**
     * Applies the products of the promotion with parentRowKey to the account's shopping cart,
     * promoQty times, then updates the banner flag and, for fixed combos, the combo totals.
     */
    public void addPromotionProductToCart(String parentRowKey, String childRowKey,
                                          Integer promoProdQty, Integer promoProdDisc,
                                          String accountId) {
        try {
            CollectionOfPersistenceObjects currentPromotions =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Promotion_cDetail");
            PersistenceObject curPromotionPO = null;
            PersistenceObject curPromoProductPO = null;
            HashMap<String, String> mShoppingCartPromoHashMap = new HashMap<String, String>();
            String mPreviousNumOfTimesApplied = null;
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // A missing, zero or negative quantity adds nothing and only hides the banner.
            if (null != promoProdQty && promoProdQty > 0) {
                String showBanner = "false";
                Integer pHowManyTimesToApply = promoProdQty;
                String mPromoDiscountType = null;
                Boolean mIsComboApplied = Boolean.FALSE;
                if (null != currentPromotions) {
                    for (int i = 0; i < currentPromotions.size(); i++) {
                        curPromotionPO = (PersistenceObject)currentPromotions.get(i);
                        if (curPromotionPO.getKey().equals(parentRowKey)) {
                            // The previous count is fetched before any product is applied, so the
                            // combo count computed later adds to the value from before this call.
                            mPreviousNumOfTimesApplied =
                                    super.fetchNumOfTimesAppliedPromotion(accountId, (String)curPromotionPO.get(
                                                                                   "Id"));
                            String promoDiscountType =
                                (String)curPromotionPO.get("__ORACO__DiscountType_c");
                            mPromoDiscountType = promoDiscountType;
                            String promoVolDiscountType =
                                (String)curPromotionPO.get("__ORACO__VolumeDiscountType_c");

                            ArrayList<PersistenceObject> promoProdList =
                                (ArrayList<PersistenceObject>)curPromotionPO.get("__ORACO__PromotionProductCollection_c");
                            if (null != promoProdList) {
                                //Fixed Combo Validation
                                if ("ORA_ACO_FC".equals(promoDiscountType)) {
                                    boolean isValid =
                                        super.isAllPromoProductsValid(accountId, promoProdList);
                                    if (!isValid) {
                                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                  "navigator.notification.alert",
                                                                                                  new Object[] {
                                                                                                  CommonUtilBean.getMessageFailSafe("ACO_PROMOPRDCT_ADD_ASSORT"),
                                                                                                  null,
                                                                                                  resourceBundle.getString("Header.Warning1"),
                                                                                                  resourceBundle.getString("Action.OK3") });
                                        // Returning here skips the banner, the alert of script
                                        // messages and the write back of the promotion collection.
                                        return;
                                    }
                                }
                                for (int j = 0; j < promoProdList.size(); j++) {
                                    curPromoProductPO = promoProdList.get(j);
                                    // An empty child row key means every product of the promotion
                                    // is applied; otherwise only the product whose key matches is
                                    // applied and the loop stops after it.
                                    if ("".equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String)curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        if (null == promoProdDiscStr ||
                                            "".equals(promoProdDiscStr)) {
                                            promoProdDiscStr = "0";
                                        }
                                        BigDecimal discount =
                                            new BigDecimal(promoProdDiscStr);
                                        // The tactic discount is scaled by 100 and truncated
                                        // toward zero, so "0.15" gives 15 and "0.155" also gives
                                        // 15; the value passed in by the caller is overwritten
                                        // here.
                                        promoProdDisc =
                                                discount.multiply(new BigDecimal("100")).intValue();
                                        String requiredQtyStr =
                                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr ||
                                            "".equals(requiredQtyStr)) {
                                            requiredQtyStr = "0";
                                        }
                                        Integer requiredQty =
                                            new Integer(requiredQtyStr);
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc =
                                            new Integer(0);
                                        // The step maximum and step range are read only for the
                                        // "ORA_ACO_VD" discount type combined with the
                                        // "ORA_ACO_VD_STEP" volume type; for all other types the
                                        // extra quantity stays 0 and the range stays null.
                                        if (null != promoDiscountType &&
                                            "ORA_ACO_VD".equals(promoDiscountType) &&
                                            null != promoVolDiscountType &&
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType)) {
                                            String stepMaxQtyStr =
                                                (String)curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr ||
                                                "".equals(stepMaxQtyStr)) {
                                                stepMaxQtyStr = "0";
                                            }
                                            Integer stepMaxQty =
                                                new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0) {
                                                // The extra quantity is the required quantity above
                                                // the step maximum, for example 10 required and a
                                                // step maximum of 6 gives 4; it stays 0 when no step
                                                // maximum is set.
                                                pExtraQuantForStepDisc =
                                                        requiredQty - stepMaxQty;
                                            }
                                            stepRangeStr =
                                                    (String)curPromoProductPO.get("StepRangeStr_Trans");
                                            // An empty step range is turned into null, so the cart
                                            // call sees one value for both the missing and the
                                            // empty case.
                                            if (null != stepRangeStr &&
                                                "".equals(stepRangeStr)) {
                                                stepRangeStr = null;
                                            }
                                        }
                                        // Products with no required quantity, or a quantity of
                                        // zero or less, are skipped and do not mark the combo as
                                        // applied.
                                        if (requiredQty > 0) {
                                            // The map is cleared before each product so that,
                                            // after the loop, it holds only the result of the last
                                            // product applied; the combo step below reads the cart
                                            // and promotion ids from it.
                                            mShoppingCartPromoHashMap.clear();
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,
                                                                                                                  promoDiscountType,
                                                                                                                  promoVolDiscountType,
                                                                                                                  curPromoProductPO,
                                                                                                                  pExtraQuantForStepDisc.toString(),
                                                                                                                  stepRangeStr,
                                                                                                                  pHowManyTimesToApply.toString(),
                                                                                                                  scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            // The banner turns on if any single product reports a
                                            // created cart row; it is never turned back off inside
                                            // the loop.
                                            if (null !=
                                                (String)mShoppingCartPromoHashMap.get("CreatedSuccessfully")) {
                                                showBanner =
                                                        "true";
                                            }
                                        }
                                    } else if (curPromoProductPO.getKey().equals(childRowKey)) {
                                        String promoProdDiscStr =
                                            (String)curPromoProductPO.get("__ORACO__TacticDiscount_c");
                                        if (null == promoProdDiscStr ||
                                            "".equals(promoProdDiscStr)) {
                                            promoProdDiscStr = "0";
                                        }
                                        BigDecimal discount =
                                            new BigDecimal(promoProdDiscStr);
                                        promoProdDisc =
                                                discount.multiply(new BigDecimal("100")).intValue();
                                        String requiredQtyStr =
                                            (String)curPromoProductPO.get("__ORACO__RequiredQty_c");
                                        if (null == requiredQtyStr ||
                                            "".equals(requiredQtyStr)) {
                                            requiredQtyStr = "0";
                                        }
                                        Integer requiredQty =
                                            new Integer(requiredQtyStr);
                                        String stepRangeStr = null;
                                        Integer pExtraQuantForStepDisc =
                                            new Integer(0);
                                        if (null != promoDiscountType &&
                                            "ORA_ACO_VD".equals(promoDiscountType) &&
                                            null != promoVolDiscountType &&
                                            "ORA_ACO_VD_STEP".equals(promoVolDiscountType)) {
                                            String stepMaxQtyStr =
                                                (String)curPromoProductPO.get("StepMaxQty_Trans");
                                            if (null == stepMaxQtyStr ||
                                                "".equals(stepMaxQtyStr)) {
                                                stepMaxQtyStr = "0";
                                            }
                                            Integer stepMaxQty =
                                                new Integer(stepMaxQtyStr);
                                            if (stepMaxQty > 0) {
                                                pExtraQuantForStepDisc =
                                                        requiredQty - stepMaxQty;
                                            }
                                            stepRangeStr =
                                                    (String)curPromoProductPO.get("StepRangeStr_Trans");
                                            if (null != stepRangeStr &&
                                                "".equals(stepRangeStr)) {
                                                stepRangeStr = null;
                                            }
                                        }
                                        if (requiredQty > 0) {
                                            mShoppingCartPromoHashMap.clear();
                                            mShoppingCartPromoHashMap.putAll(applyPromotionProductsToShoppingCart(accountId,
                                                                                                                  promoDiscountType,
                                                                                                                  promoVolDiscountType,
                                                                                                                  curPromoProductPO,
                                                                                                                  pExtraQuantForStepDisc.toString(),
                                                                                                                  stepRangeStr,
                                                                                                                  pHowManyTimesToApply.toString(),
                                                                                                                  scriptOutcomeMsgs));
                                            mIsComboApplied = Boolean.TRUE;
                                            if (null !=
                                                (String)mShoppingCartPromoHashMap.get("CreatedSuccessfully")) {
                                                showBanner =
                                                        "true";
                                            }
                                        }
                                        // Only one product can match the child row key, so the
                                        // remaining products are skipped.
                                        break;
                                    }
                                }

                            }
                        }
                    }
                    // The promotion collection is put back so bound views see the updated rows.
                    super.put("__ORACO__Promotion_cDetail", currentPromotions);
                    // The combo totals are refreshed only for the "ORA_ACO_FC" discount type and
                    // only if at least one product was actually applied and returned cart details.
                    if ("ORA_ACO_FC".equals(mPromoDiscountType) &&
                        mIsComboApplied && null != mShoppingCartPromoHashMap &&
                        mShoppingCartPromoHashMap.size() > 0) {
                        String mShoppingCartId =
                            mShoppingCartPromoHashMap.get("ShoppingCartId");
                        String mPromotionId =
                            mShoppingCartPromoHashMap.get("PromotionId");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartId}",
                                                      mShoppingCartId);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.ShoppingCartPromotionId}",
                                                      mPromotionId);
                        ArrayList<String> queryShopPromoNames =
                            new ArrayList<String>();
                        queryShopPromoNames.add("queryByShopPromoId");
                        fetchObjects("__ORACO__ShoppingCartPromo_cMaster",
                                     queryShopPromoNames, 0, 1, "default",
                                     TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                        //GET SC PROMO OBJECT AND PREPARE TRANSIENT DATA STRING
                        CollectionOfPersistenceObjects mShoppingCartPromoDSDCollection =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__ShoppingCartPromo_cMaster");
                        PersistenceObject mShoppingCartPromoDSDPO =
                            (PersistenceObject)mShoppingCartPromoDSDCollection.get(0);
                        String mTrasientData =
                            (String)mShoppingCartPromoDSDPO.getTransientData();
                        if (null != mTrasientData) {
                            JSONObject mComboGroupJSONObj =
                                Utility.readJsonFromString(mTrasientData);
                            String mTotalComboPrice =
                                (String)mComboGroupJSONObj.get("TotalComboPrice");
                            String mTotalComboDiscount = (String)mComboGroupJSONObj.get("TotalComboDiscount");
                            String mTotalNumberOfProducts =
                                (String)mComboGroupJSONObj.get("TotalNumberOfProducts");
                            String mListOfShoppingCartItemId =
                                (String)mComboGroupJSONObj.get("ListOfShoppingCartItemId");
                            String mTotalQuantity =
                                (String)mComboGroupJSONObj.get("TotalQuantity");
                            String mAppliedFixedComboCount =
                                mPreviousNumOfTimesApplied;
                            // A fresh JSON object is built so that only these five totals and the
                            // count are kept; any other keys in the old transient data are dropped
                            // when it is written back.
                            JSONObject mNewComboGroupJSONObj = new JSONObject();
                            mNewComboGroupJSONObj.put("TotalComboPrice",
                                                      mTotalComboPrice);
                            mNewComboGroupJSONObj.put("TotalComboDiscount",
                                                      mTotalComboDiscount);
                            mNewComboGroupJSONObj.put("TotalNumberOfProducts",
                                                      mTotalNumberOfProducts);
                            mNewComboGroupJSONObj.put("ListOfShoppingCartItemId",
                                                      mListOfShoppingCartItemId);
                            mNewComboGroupJSONObj.put("TotalQuantity",
                                                      mTotalQuantity);
                            // NumOfTimesApplied is written only when a previous count was fetched;
                            // otherwise the new transient data carries no count at all.
                            if (null != mAppliedFixedComboCount) {
                                Integer mAppliedDynamicComboCountInt =
                                    Integer.parseInt(mAppliedFixedComboCount);
                                // The stored count is the count read before this call plus the
                                // number of times requested now, for example "2" already applied
                                // and 3 requested gives "5".
                                mAppliedDynamicComboCountInt =
                                        mAppliedDynamicComboCountInt + pHowManyTimesToApply;
                                mNewComboGroupJSONObj.put("NumOfTimesApplied",
                                                          mAppliedDynamicComboCountInt.toString());
                            }
                            updateShoppingCartPromoTransientData(mShoppingCartId,
                                                                 mPromotionId,
                                                                 mNewComboGroupJSONObj.toString());
                        }
                    }
                    // Messages gathered from every product application are shown together once,
                    // after all products are processed.
                    ScriptingUtil.showAlert(scriptOutcomeMsgs);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                                  showBanner);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "autoDismissAfterTimeOut",
                                                                              new Object[] {});
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                              "false");
            }
        } catch (Throwable thrown) {
            // rethrows checked exceptions without declaring them
            throw rethrow$(thrown);
        }
    }

    /**
     * Returns the credit line id stored in the transient data of the payment line with the given
     * id, or null when the collection is missing, no line matches, or reading fails.
     */
    public String getPaymentLineCurCreditLineId(String payLineId) {
        final String LOG_METHOD = "getPaymentLineCurCreditLineId()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String creditLineId = null;

        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return null;
            }
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                    }
                    // getString throws when the key is absent; the catch below logs it and null is
                    // returned.
                    creditLineId =
                            mTransientJson.getString("Trans_CreditLineId");
                    return creditLineId;
                }
            }

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        return creditLineId;
    }

    /**
     * Copies the credit line chosen in application scope onto the matching payment line and clears
     * any credit note fields, since a line points to one or the other.
     */
    public void setPaymentLinePayToCreditLine(String payLineId) {
        final String LOG_METHOD = "setPaymentLinePayToCreditLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject creditLinePO =
            (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditLinePO}");
        // The selection is cleared before use so that the same choice is never applied twice, even
        // when no payment line matches.
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditLinePO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                      "yes");
        if (null == creditLinePO) {
            return;
        }
        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return;
            }

            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {
                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    String creditLineId = (String)creditLinePO.get("Id");
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditLine_c",
                                                                                   creditLinePO.get("RecordName"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSS_c",
                                                                                   creditLinePO.get("__ORACO__CreditLineSS_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__ForCreditLineSSN_c",
                                                                                   creditLinePO.get("__ORACO__CreditLineSSN_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_Id_c",
                                                                                   creditLinePO.get("__ORACO__LegalEntity_Id_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__LegalEntity_c",
                                                                                   creditLinePO.get("__ORACO__LegalEntity_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c",
                                                                                   null);
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c",
                                                                                   null);
                    Boolean isNewObject =
                        ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
                    String prevCreditLineId = null;
                    String prevCreditNoteId = null;
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                        // Previous ids are read only for lines that already exist; a new line has
                        // no earlier mapping to remember.
                        if (!isNewObject) {
                            try {
                                prevCreditLineId =
                                        mTransientJson.getString("Trans_CreditLineId");
                                prevCreditNoteId =
                                        mTransientJson.getString("Trans_CreditNoteId");
                            } catch (Exception e) {
                                // If either key is missing, the previous credit line id is treated
                                // as absent, so no previous mapping is recorded.
                                prevCreditLineId = null;
                            }
                        }
                        mTransientJson.remove("Trans_CreditLineId");
                    }
                    mTransientJson.put("Trans_CreditLineId", creditLineId);
                    //if updating an existing CL->CL mapping
                    if (null != prevCreditLineId &&
                        !creditLineId.equals(prevCreditLineId)) {
                        mTransientJson.put("Trans_PrevCreditLineId",
                                           prevCreditLineId);
                        mTransientJson.put("Trans_PrevCreditNoteId",
                                           prevCreditNoteId);
                    }
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__transientData",
                                                                                   mTransientJson.toString());
                    break;
                }
            }
            super.put("__ORACO__PaymentLineDSD_cMaster",
                      currentPaymentLineCollection);

        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }

    /**
     * Copies the credit note chosen in application scope onto the matching payment line and
     * records its id in the line's transient data.
     */
    public void setPaymentLinePayToCreditNote(String payLineId) {
        final String LOG_METHOD = "setPaymentLinePayToCreditNote()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        PersistenceObject creditNotePO =
            (PersistenceObject)AdfmfJavaUtilities.getELValue("#{applicationScope.selectedCreditNotePO}");
        // The selection is cleared before use so that the same choice is never applied twice, even
        // when no payment line matches.
        AdfmfJavaUtilities.setELValue("#{applicationScope.selectedCreditNotePO}",
                                      null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.scrollToSubheader}",
                                      "yes");
        if (null == creditNotePO) {
            return;
        }

        try {
            CollectionOfPersistenceObjects currentPaymentLineCollection =
                (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
            PersistenceObject currentPaymentLine = null;
            if (null == currentPaymentLineCollection) {
                return;
            }
            for (int i = 0; i < currentPaymentLineCollection.size(); i++) {

                currentPaymentLine =
                        (PersistenceObject)currentPaymentLineCollection.get(i);
                if (null != currentPaymentLine &&
                    null != currentPaymentLine.get("Id") &&
                    payLineId.equals((String)currentPaymentLine.get("Id"))) {
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__PayToCreditNote_c",
                                                                                   creditNotePO.get("RecordName"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSS_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteSS_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteSSN_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteSSN_c"));
                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__ORACO__CreditNoteLN_c",
                                                                                   creditNotePO.get("__ORACO__CreditNoteLN_c"));
                    Boolean isNewObject =
                        ((PersistenceObject)currentPaymentLineCollection.get(i)).isNewObject();
                    String prevCreditNoteId = null;
                    String creditNoteId =
                        (String)creditNotePO.get("Id");
                    String mTransientData =
                        (String)((PersistenceObject)currentPaymentLineCollection.get(i)).getTransientData();
                    JSONObject mTransientJson = new JSONObject();
                    if (null != mTransientData) {
                        mTransientJson =
                                Utility.readJsonFromString(mTransientData);
                        // The previous id is read only for lines that already exist; a new line
                        // has no earlier mapping to remember.
                        if (!isNewObject) {
                            try {
                                prevCreditNoteId =
                                        mTransientJson.getString("Trans_CreditNoteId");
                            } catch (Exception e) {
                                prevCreditNoteId = null;
                            }
                        }
                        mTransientJson.remove("Trans_CreditNoteId");
                    }
                    mTransientJson.put("Trans_CreditNoteId", creditNoteId);
                    //if updating an existing CN->CN mapping
                    if (null != prevCreditNoteId &&
                        !creditNoteId.equals(prevCreditNoteId)) {
                        mTransientJson.put("Trans_PrevCreditNoteId",
                                           prevCreditNoteId);
                    }

                    (((PersistenceObject)currentPaymentLineCollection.get(i))).put("__transientData",
                                                                                   mTransientJson.toString());
                    break;
                }
            }
            super.put("__ORACO__PaymentLineDSD_cMaster",
                      currentPaymentLineCollection);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
    }
}
