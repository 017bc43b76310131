package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the route settlement, document and coupon screens, layered on the base mobile
 * data control's collections.
 */
public class CGBaseDataControl extends BaseMobileDataControl {
    /**
     * Uses the runtime class, so a subclass logs under its own name.
     */
    private final Class LOG_CLASS = this.getClass();
    
    /**
     * Calculates and updates the balance amount in Route Settlement Summary.
     */
    private void calculateBalanceForRouteSettlementSummary() {
        String LOG_METHOD = "calculateBalanceForRouteSettlementSummary()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Each profile value switches one optional tender into the balance. Only "Y" or "YES"
            // turn it on; null or any other value leaves it out.
            String mMissingCheck =
                getUserProfileValue("__ORACO__SHORTAGE_MISSING_CHECK");
            String mMissingPayment =
                getUserProfileValue("__ORACO__SHORTAGE_MISSING_CU");
            String mMissingPOP =
                getUserProfileValue("__ORACO__SHORTAGE_MISSING_POP");
            String mMissingET =
                getUserProfileValue("__ORACO__SHORTAGE_MISSING_ET");
            String mMissingCreditCard =
                getUserProfileValue("__ORACO__SHORTAGE_MISSING_CCT");
            // Works only on the first row of the collection. An empty collection throws here; the
            // catch below logs it and skips the whole calculation.
            CollectionOfPersistenceObjects currentPreSettlementSummary =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            PersistenceObject currentPreSettlementSummaryRow =
                (PersistenceObject)currentPreSettlementSummary.get(0);
            //Get all amounts from respective columns in Route Settlement Summary
            BigDecimal DueCash =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueCash_c"));
            BigDecimal TotalCash =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCash_c"));
            BigDecimal DueBankDeposit =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueBankDeposits_c"));
            BigDecimal TotalBankDeposit =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalBankDeposits_c"));
            BigDecimal DueCoupons =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueCoupons_c"));
            BigDecimal TotalCoupons =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCoupons_c"));
            BigDecimal DueChecks =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueChecks_c"));
            BigDecimal TotalChecks =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalChecks_c"));
            BigDecimal DueCreditUsage =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueCreditUsage_c"));
            BigDecimal TotalCreditUsage =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCreditUsage_c"));
            BigDecimal DueProofOfPurchase =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DuePoP_c"));
            BigDecimal TotalProofOfPurchase =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalProofofPurchase_c"));
            BigDecimal DueETTransfer =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueETransfer_c"));
            BigDecimal TotalETTransfer =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalETransfer_c"));
            BigDecimal DueCreditCard =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueCreditCard_c"));
            BigDecimal TotalCreditCard =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCreditCard_c"));
            BigDecimal DueStoreCreditUsed =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueStoreCredit_c"));
            BigDecimal TotalStoreCreditUsed =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalStoreCred_c"));
            BigDecimal TotalInvShortage =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalInvShortage_c"));
            BigDecimal ShortAmount =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__Shortage_c"));
            BigDecimal OverageAmount =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__Overage_c"));
            BigDecimal TotalExpenses =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalExpenses_c"));
            BigDecimal ExistingTotalBalance =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__Balance_c"));
            // Transient data holds a JSON string. Null starts a fresh object, so the overage or
            // shortage marker can always be written.
            String preSettleTransientStr = (String)currentPreSettlementSummaryRow.getTransientData();
            JSONObject preSettleTransientJson = null;
            if (null == preSettleTransientStr) {
                preSettleTransientJson = new JSONObject();
            } else {
                preSettleTransientJson = Utility.readJsonFromString(preSettleTransientStr);
            }
            //Calculate and update the Balance amount
            BigDecimal Balance = TotalCash.subtract(DueCash);
            Balance = Balance.add(TotalBankDeposit.subtract(DueBankDeposit));
            Balance = Balance.add(TotalCoupons.subtract(DueCoupons));
            // Checks count only when the check profile is on. Otherwise any gap between collected
            // and due checks has no effect on the balance.
            if ("Y".equals(mMissingCheck) || "YES".equals(mMissingCheck)) {
                Balance = Balance.add(TotalChecks.subtract(DueChecks));
            }
            // The same profile switches in both customer credit usage and store credit.
            if ("Y".equals(mMissingPayment) || "YES".equals(mMissingPayment)) {
                Balance = Balance.add(TotalCreditUsage.subtract(DueCreditUsage));
                Balance = Balance.add(TotalStoreCreditUsed.subtract(DueStoreCreditUsed));
            }
            if ("Y".equals(mMissingPOP) || "YES".equals(mMissingPOP)) {
                Balance = Balance.add(TotalProofOfPurchase.subtract(DueProofOfPurchase));
            }
            if ("Y".equals(mMissingET) || "YES".equals(mMissingET)) {
                Balance = Balance.add(TotalETTransfer.subtract(DueETTransfer));
            }
            if ("Y".equals(mMissingCreditCard) || "YES".equals(mMissingCreditCard)) {
                Balance = Balance.add(TotalCreditCard.subtract(DueCreditCard));
            }
            
            Balance = Balance.subtract(TotalInvShortage);
            Balance = Balance.add(TotalExpenses);
            Balance = Balance.add(ShortAmount);
            Balance = Balance.subtract(OverageAmount);
            
            //Setting final balance as scale 2, rounded half up
            Balance = Balance.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            // The sign alone picks one of three states. The two show flags and the
            // IsAmountBalanced value are set together, so they stay consistent.
            if (Balance.compareTo(BigDecimal.ZERO) > 0) {
                //Raise overage amount
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showOverageAmount}",
                                              "Y");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShortageAmount}",
                                              "N");
                // The same state goes into the row's transient JSON, so it stays with the record
                // and is not only held in page flow scope.
                preSettleTransientJson.put("OverageOrShortage",
                                           "OVERAGE");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}",
                                              "OVERAGE");
            } else if (Balance.compareTo(BigDecimal.ZERO) < 0) {
                //Raise shortage amount
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showOverageAmount}",
                                              "N");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShortageAmount}",
                                              "Y");
                preSettleTransientJson.put("OverageOrShortage",
                                           "SHORTAGE");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}",
                                              "SHORTAGE");
            } else if (Balance.compareTo(BigDecimal.ZERO) == 0) {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showOverageAmount}",
                                              "N");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShortageAmount}",
                                              "N");
                preSettleTransientJson.put("OverageOrShortage",
                                           "BALANCED");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.IsAmountBalanced}",
                                              "BALANCED");
            }
            preSettleTransientStr = preSettleTransientJson.toString();
            //Saving the balance amount to local persistence
            if (ExistingTotalBalance.compareTo(Balance) != 0) {
                currentPreSettlementSummaryRow.put("__ORACO__Balance_c",
                                                   Balance.toPlainString());
                currentPreSettlementSummaryRow.put("__transientData",
                                                   preSettleTransientStr);
                super.put("__ORACO__RoutePresettlement_cMaster",
                          currentPreSettlementSummary);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        // Runs even after a caught exception, so bound pages always refresh from the current
        // collection.
        providerChangeSupport.fireProviderRefresh("__ORACO__RoutePresettlement_cMaster");
        AdfmfJavaUtilities.flushDataChangeEvent();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    /**
     * Saves the progress from Route Settlement Summary screen
     */
    public void saveMyProgressFromRouteSummary() {
        String LOG_METHOD = "saveMyProgressFromRouteSummary()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Makes the row carry the local or server id used for queries. The comparison ignores
            // case, and a null Id on the row throws and stops the save.
            String mRouteSettlementPrimaryKey =
                setLocalOrServerRouteSettlementIdForQuery();
            CollectionOfPersistenceObjects currentPreSettlementSummary =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            PersistenceObject currentPreSettlementSummaryRow =
                (PersistenceObject)currentPreSettlementSummary.get(0);
            String mCurrentPrimaryKey =
                (String)currentPreSettlementSummaryRow.get("Id");
            if (!mCurrentPrimaryKey.equalsIgnoreCase(mRouteSettlementPrimaryKey)) {
                currentPreSettlementSummaryRow.put("Id",
                                                   mRouteSettlementPrimaryKey);
            }
            //Get all amounts from respective columns in Route Settlement Summary
            BigDecimal ExistingTotalCash =
                new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCash_c"));
            String TotalBillsString =
                (String)currentPreSettlementSummaryRow.get("__ORACO__Bills_c");
            String TotalCoinsString =
                (String)currentPreSettlementSummaryRow.get("__ORACO__Coins_c");
            String ShortAmountString =
                (String)currentPreSettlementSummaryRow.get("__ORACO__Shortage_c");
            String OverageAmountString =
                (String)currentPreSettlementSummaryRow.get("__ORACO__Overage_c");
            BigDecimal TotalBills = BigDecimal.ZERO;
            BigDecimal TotalCoins = BigDecimal.ZERO;
            BigDecimal ShortAmount = BigDecimal.ZERO;
            BigDecimal OverageAmount = BigDecimal.ZERO;
            
            //Setting and Updating values
            if (null != TotalBillsString && !TotalBillsString.isEmpty()) {
                TotalBills = new BigDecimal(TotalBillsString);
                TotalBills =
                        TotalBills.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                currentPreSettlementSummaryRow.put("__ORACO__Bills_c",
                                                   TotalBills.toPlainString());
            } else {
                currentPreSettlementSummaryRow.put("__ORACO__Bills_c",
                                                   BigDecimal.ZERO);
            }
            if (null != TotalCoinsString && !TotalCoinsString.isEmpty()) {
                TotalCoins = new BigDecimal(TotalCoinsString);
                TotalCoins =
                        TotalCoins.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                currentPreSettlementSummaryRow.put("__ORACO__Coins_c",
                                                   TotalCoins.toPlainString());
            } else {
                currentPreSettlementSummaryRow.put("__ORACO__Coins_c",
                                                   BigDecimal.ZERO);
            }
    
            if (null != ShortAmountString && !ShortAmountString.isEmpty()) {
                ShortAmount = new BigDecimal(ShortAmountString);
                ShortAmount =
                        ShortAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",
                                                   ShortAmount.toPlainString());
            } else {
                currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",
                                                   BigDecimal.ZERO);
            }
            
            if (null != OverageAmountString && !OverageAmountString.isEmpty()) {
                OverageAmount = new BigDecimal(OverageAmountString);
                OverageAmount =
                        OverageAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                currentPreSettlementSummaryRow.put("__ORACO__Overage_c",
                                                   OverageAmount.toPlainString());
            } else {
                currentPreSettlementSummaryRow.put("__ORACO__Overage_c",
                                                   BigDecimal.ZERO);
            }
            
            // An amount cannot be both over and short. When both parsed values are non-zero, both
            // are cleared. The local variables keep their parsed values.
            if (!(OverageAmount.compareTo(BigDecimal.ZERO) == 0) &&
                !(ShortAmount.compareTo(BigDecimal.ZERO) == 0)) {
                currentPreSettlementSummaryRow.put("__ORACO__Overage_c",
                                                   BigDecimal.ZERO);
                currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",
                                                   BigDecimal.ZERO);
            }
            
            // Total cash is bills plus coins, for example 50.25 + 3.75 = 54, stored as "54". A
            // change to it makes any earlier overage or shortage stale, so both are zeroed.
            BigDecimal TotalCash = TotalBills.add(TotalCoins);
            TotalCash = TotalCash.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            if (ExistingTotalCash.compareTo(TotalCash) != 0) {
                currentPreSettlementSummaryRow.put("__ORACO__Overage_c",
                                                   BigDecimal.ZERO);
                currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",
                                                   BigDecimal.ZERO);
                currentPreSettlementSummaryRow.put("__ORACO__TotalCash_c",
                                                   TotalCash.toPlainString());
            }
            
            //Raise and show the Success Banner Message
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                          "Y");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.bannerMessage}",
                                          CommonUtilBean.getMessage("ACO_CHANGES_SAVED"));
            super.put("__ORACO__RoutePresettlement_cMaster",
                      currentPreSettlementSummary);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Saves the progress from Document Summary screen
     */
    public void saveMyProgressFromDocumentSummary() {
        String LOG_METHOD = "saveMyProgressFromDocumentSummary()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        StringBuilder scriptOutcomeMsgs = new StringBuilder();
        try
        {
            // A true return means abort. Both events append to the same message buffer, which is
            // shown in either case.
            boolean abortSave = raiseBeforeSaveEvent("__ORACO__Document_c",
                                                     "__ORACO__Document_cMaster", 0,
                                                     scriptOutcomeMsgs);
            if (!abortSave) {
                super.commitType("__ORACO__Document_cMaster");
                raiseAfterSaveEvent("__ORACO__Document_c",
                                    "__ORACO__Document_cMaster", 0,
                                    scriptOutcomeMsgs);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                              "Y");
            }
            else {
                // Hides the banner so an aborted save is not reported as saved.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                              "N");
            }
            // Raising Alert in case of aborted save or saved progress.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Saves the progress from Coupon Transaction screen
     */
    public void saveMyProgressFromCouponTransaction() {
        String LOG_METHOD = "saveMyProgressFromCouponTransaction()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            super.commitType("__ORACO__CouponTransaction_cMaster");
            //Raise and show the Success Banner Message
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}",
                                          "Y");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Resets overage and shortage amount to zero, recalculates the balance and commits Route Presettlement
     */
    public void resetOvergeAndShortageAmountToZero() {
        final String LOG_METHOD = "resetOvergeAndShortageAmountToZero()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Read the first row of Route Settlement
            CollectionOfPersistenceObjects currentPreSettlementSummary =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            PersistenceObject currentPreSettlementSummaryRow =
                (PersistenceObject)currentPreSettlementSummary.get(0);
            //Set Overage and Shortage Amount as Zero.
            currentPreSettlementSummaryRow.put("__ORACO__Overage_c",
                                               BigDecimal.ZERO);
            currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",
                                               BigDecimal.ZERO);
            //After modifying the attributes, place the persistence object in the collection.
            currentPreSettlementSummary.add(0, currentPreSettlementSummaryRow);
            // update the iterator with modified row
            super.put("__ORACO__RoutePresettlement_cMaster",
                      currentPreSettlementSummary);

        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // Runs even if zeroing failed. It then works on whatever the collection holds.
        calculateBalanceForRouteSettlementSummary();
        // A separate try block, so the commit is still attempted after a failed recalculation.
        try {
            // Commit Route Presettlement
            super.commitType("__ORACO__RoutePresettlement_cMaster");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    
    /**
     * Filters the documents and updates pageflowscope attributes with document lookup data
     */
    public void fetchDocumentMaster() {
        String LOG_METHOD = "fetchDocumentMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // The id must be set before filtering so the document query uses it. The returned id is
        // not needed here.
        setLocalOrServerRouteSettlementIdForQuery();
        filterDocuments();
        // Lookup codes are read from the local database, so the lists fill without a server call.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocAvailableLookupCodes}",
                                                                        fetchLookupDataFromLocalDB("ORA_ACO_DOCUMENT_AVAILABILTY"));
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.DocReasonLookupCodes}",
                                                                      fetchLookupDataFromLocalDB("ORA_ACO_DOC_MISSING_REASON"));
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
