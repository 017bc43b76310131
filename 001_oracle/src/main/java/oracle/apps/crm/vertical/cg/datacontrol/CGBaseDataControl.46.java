package oracle.apps.crm.vertical.cg.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();
    
    // Method to fetch the currency for the Pricebook id
    public String getPriceBookCurrencycode(){
        final String LOG_METHOD = "getPriceBookCurrencycode()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String currencyCode = null;
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            String downloadedRouteId = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteId}");
            // The route detail query reads the route id from page-flow scope, so it must be set
            // before fetching.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",downloadedRouteId);
            fetchObjects("__ORACO__Route_cDetail", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects curRouteDetail = (CollectionOfPersistenceObjects) super.get("__ORACO__Route_cDetail");
            String priceBookId = null;
            // Assumes a non-null route detail collection has at least one row; an empty one throws
            // and the method returns null.
            if(null != curRouteDetail && null!=downloadedRouteId){
                priceBookId = (String)curRouteDetail.get(0).get("__ORACO__PriceBook_Id_c");
            }
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.priceBookId}",priceBookId);
            CollectionOfPersistenceObjects priceBookCollection = null;
            
            if(null != priceBookId && !priceBookId.isEmpty()){
                queryNames = new ArrayList<String>();
                // In demo mode no named query is passed, so the fetch is unfiltered and the first
                // price book returned is used.
                if(!isDemoMode().booleanValue()){
                    queryNames.add("searchByPriceBookId");
                }

                fetchObjects("priceBookHeadersMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                priceBookCollection = (CollectionOfPersistenceObjects) super.get("priceBookHeadersMaster");
                if (null != priceBookCollection && null != priceBookCollection && !priceBookCollection.isEmpty()) {
                    currencyCode =(String)priceBookCollection.get(0).get("CurrencyCode");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return currencyCode;
    }
    
    /**
     * Loads the data for the settlement summary page and recomputes the balances. The value
     * returned is always an empty string.
     */
    public String fetchPreSettlementRouteMaster() {
        final String LOG_METHOD = "fetchPreSettlementRouteMaster()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);      
        String value = "";
        setLocalOrServerRouteSettlementIdForQuery(); 
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentAction}", "Summary");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.footerCurSelectedId}", "Summary");
        String isFromSettleRoute = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.fromSettleRoute}");
        String settlementReportCommitted = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.settlementReportCommitted}");

        ArrayList<String> queryNames = new ArrayList<String>();
        queryNames.add("default");
        // The presettlement summary is only loaded when it is not already cached, and not when
        // arriving from settle-route with an uncommitted report. Loading just one row is enough
        // because only row 0 is used.
        if(!"YES".equals(isFromSettleRoute) || "YES".equals(settlementReportCommitted)){  
          CollectionOfPersistenceObjects currentPreSettlementSummary =
            (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            if(CommonUtilBean.isEmpty(currentPreSettlementSummary)){
              super.fetchObjects("__ORACO__RoutePresettlement_cMaster", queryNames, 0, 1, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            }
        }
        super.fetchObjects("__ORACO__Document_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.fetchObjects("__ORACO__Expense_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        super.fetchObjects("__ORACO__CouponTransaction_cMaster", queryNames, 0, 499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
        // Clears the committed flag before recalculating, so the next call re-reads the cached
        // summary only when the flag is set again.
        AdfmfJavaUtilities.setELValue("#{applicationScope.settlementReportCommitted}", "NO");
        calculateBalanceForRouteSettlement();
        // Presettlement events are raised only when not arriving from settle-route. An exception
        // counts as a failure, which hides the banner. Otherwise the from-settle-route flag is
        // reset so the next entry raises them.
        if(!"YES".equals(isFromSettleRoute)) {
            String hasFailed = "false";
            try {
                hasFailed = raiseEventsRoutePresettlement();
            } catch (Exception e) {
                e.printStackTrace();
                hasFailed = "true";
            }
            if(Boolean.valueOf(hasFailed)) {        
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showBanner}", "N");
            }
        }
        else {
            AdfmfJavaUtilities.setELValue("#{applicationScope.fromSettleRoute}", "NO");
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
        return value;
    }
        
    /**
     * Recomputes the route presettlement summary from the fetched coupon, expense and document
     * rows and writes the results back into the first summary row. It does nothing when no summary
     * row exists.
     */
    private void calculateBalanceForRouteSettlement() {
        final String LOG_METHOD = "calculateBalanceForRouteSettlement()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);

        try{
            Boolean mUpdateFlag=Boolean.FALSE;
            
            CollectionOfPersistenceObjects currentPreSettlementSummary =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
      
            if (null == currentPreSettlementSummary  || currentPreSettlementSummary.isEmpty())  {
                return;
            }
            PersistenceObject  currentPreSettlementSummaryRow =
                (PersistenceObject)currentPreSettlementSummary.get(0);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RoutePresettlementCurrencyCode}", currentPreSettlementSummaryRow.get("__ORACO__Currency_c"));
            // Each stored total is parsed with new BigDecimal, so a null or non-numeric field
            // throws. The catch below then logs it and skips the whole recalculation, including
            // the summary step at the end.
            BigDecimal DueBankDeposit = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__DueBankDeposits_c"));
            BigDecimal TotalCoupons = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCoupons_c"));
            BigDecimal TotalChecks = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalChecks_c"));
            BigDecimal TotalCreditUsage = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCreditUsage_c"));
            BigDecimal TotalProofOfPurchase = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalProofofPurchase_c"));
            BigDecimal TotalETTransfer = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalETransfer_c"));
            BigDecimal TotalCreditCard = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalCreditCard_c"));
            BigDecimal TotalStoreCreditUsed = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalStoreCred_c"));
            OfflineCache mOfflineCache = new OfflineCache();
            String mDueCashString = mOfflineCache.getPreference("CASH_ORIG_AMOUNT");
            BigDecimal mDueCash = BigDecimal.ZERO;
          
            // A missing or empty CASH_ORIG_AMOUNT preference counts as zero cash. A non-empty
            // value that is not numeric throws and aborts the method.
            if(!StringUtils.isEmpty(mDueCashString)){
                mDueCash = new BigDecimal(mDueCashString);
            }
            
            BigDecimal mTotalExpenses = new BigDecimal((String)currentPreSettlementSummaryRow.get("__ORACO__TotalExpenses_c"));

            BigDecimal mExpensesTotalCal = BigDecimal.ZERO;
            BigDecimal mBankDepositTotal = BigDecimal.ZERO;
            BigDecimal mBankDepositDue = BigDecimal.ZERO;
            BigDecimal mCreditUsageTotal = BigDecimal.ZERO;
            BigDecimal mCreditUsageDue = BigDecimal.ZERO;
            BigDecimal mStoreCreditUsageTotal = BigDecimal.ZERO;
            BigDecimal mStoreCreditUsageDue = BigDecimal.ZERO;
            BigDecimal mCheckTotal = BigDecimal.ZERO;
            BigDecimal mCheckDue = BigDecimal.ZERO;
            BigDecimal mPOPTotal = BigDecimal.ZERO;
            BigDecimal mPOPDue = BigDecimal.ZERO;
            BigDecimal mETransferTotal = BigDecimal.ZERO;
            BigDecimal mETransferDue = BigDecimal.ZERO;
            BigDecimal mCreditCardTotal = BigDecimal.ZERO;
            BigDecimal mCreditCardDue = BigDecimal.ZERO;
            BigDecimal mCouponsTotal = BigDecimal.ZERO;
            BigDecimal mCouponsDue = BigDecimal.ZERO;
            CollectionOfPersistenceObjects currentCoupons =
                          (CollectionOfPersistenceObjects)super.get("__ORACO__CouponTransaction_cMaster");

            // Assumes the coupon, expense and document collections were fetched earlier. A null
            // collection throws here and the recalculation is skipped. Coupons add every amount to
            // both Due and Total, with no availability filter.
            for (PersistenceObject currentCoupon : currentCoupons) {
                String mDueAmountStr = (String)currentCoupon.get("__ORACO__DueAmount_c");
                BigDecimal mDueAmount = new BigDecimal(mDueAmountStr);
                mCouponsDue = mCouponsDue.add(mDueAmount);

                String mTotalAmountStr = (String)currentCoupon.get("__ORACO__Amount_c");
                BigDecimal mTotalAmount = new BigDecimal(mTotalAmountStr);
                mCouponsTotal = mCouponsTotal.add(mTotalAmount);
            }

            CollectionOfPersistenceObjects currentExpenses =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Expense_cMaster");
          
            for (PersistenceObject currentExpense : currentExpenses) {
                String mAmountStr = (String)currentExpense.get("__ORACO__Amount_c");
                BigDecimal mAmount = new BigDecimal(mAmountStr);
                mExpensesTotalCal = mExpensesTotalCal.add(mAmount);
            }  
            CollectionOfPersistenceObjects currentDocuments =
                (CollectionOfPersistenceObjects)super.get("__ORACO__Document_cMaster");

            // Every document adds its amount to the Due sum for its type. Only documents whose
            // availability is ORA_ACO_AVAILABLE_YES also add to the Total sum. A null document
            // type is skipped, and invoices and unknown types add nothing.
            for (PersistenceObject currentDocument : currentDocuments) {
                String mDocType = (String)currentDocument.get("__ORACO__DocumentType_c");
                String mDocAvailable = (String)currentDocument.get("__ORACO__Available_c");

                if(null!=mDocType){
                switch (mDocType) {
                    case "ORA_ACO_DOCTYPE_BANKDEPOSIT":
                        String mBankDepositAmountStr = (String)currentDocument.get("__ORACO__Amount_c");
                        BigDecimal mBankDepositAmount = new BigDecimal(mBankDepositAmountStr);
                        mBankDepositDue = mBankDepositDue.add(mBankDepositAmount);
                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mBankDepositTotal = mBankDepositTotal.add(mBankDepositAmount);
                        }
                        break;
                    // Payment documents feed two pairs of sums at once, credit usage and store
                    // credit, read from separate fields, so both fields must hold numbers.
                    case "ORA_ACO_DOCTYPE_PAYMENT":
                        String mCreditAmountStr = (String)currentDocument.get("__ORACO__CreditAmount_c");
                        BigDecimal mCreditAmount = new BigDecimal(mCreditAmountStr);
                        mCreditUsageDue = mCreditUsageDue.add(mCreditAmount);

                        String mStoreCreditAmountStr = (String)currentDocument.get("__ORACO__StoreCredAmount_c");
                        BigDecimal mStoreCreditAmount = new BigDecimal(mStoreCreditAmountStr);
                        mStoreCreditUsageDue = mStoreCreditUsageDue.add(mStoreCreditAmount);

                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mCreditUsageTotal = mCreditUsageTotal.add(mCreditAmount);
                            mStoreCreditUsageTotal = mStoreCreditUsageTotal.add(mStoreCreditAmount);
                        }

                        break;
                    case "ORA_ACO_DOCTYPE_CHECK":
                        String mCheckAmountStr = (String)currentDocument.get("__ORACO__Amount_c");
                        BigDecimal mCheckAmount = new BigDecimal(mCheckAmountStr);
                        mCheckDue = mCheckDue.add(mCheckAmount);
                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mCheckTotal = mCheckTotal.add(mCheckAmount);
                        }
                        break;
                    case "ORA_ACO_DOCTYPE_POP":
                        String mPOPAmountStr = (String)currentDocument.get("__ORACO__Amount_c");
                        BigDecimal mPOPAmount = new BigDecimal(mPOPAmountStr);
                        mPOPDue = mPOPDue.add(mPOPAmount);
                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mPOPTotal = mPOPTotal.add(mPOPAmount);
                        }
                        break;
                    case "ORA_ACO_DOCTYPE_ETRANSFER":
                        String mETransferAmountStr = (String)currentDocument.get("__ORACO__Amount_c");
                        BigDecimal mETransferAmount = new BigDecimal(mETransferAmountStr);
                        mETransferDue = mETransferDue.add(mETransferAmount);
                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mETransferTotal = mETransferTotal.add(mETransferAmount);
                        }
                        break;
                    // Voucher documents are summed into the credit-card fields of the summary row.
                    case "ORA_ACO_DOCTYPE_VOUCHER":    
                        String mCreditCardAmountStr = (String)currentDocument.get("__ORACO__Amount_c");
                        BigDecimal mCreditCardAmount = new BigDecimal(mCreditCardAmountStr);
                        mCreditCardDue = mCreditCardDue.add(mCreditCardAmount);
                        if("ORA_ACO_AVAILABLE_YES".equals(mDocAvailable)) {
                            mCreditCardTotal = mCreditCardTotal.add(mCreditCardAmount);
                        }
                        break;
                    case "ORA_ACO_DOCTYPE_INVOICE":
                        break;
                }  
                }
            }
            // Each recomputed sum is compared with the total stored on the summary row; any
            // mismatch marks the row as changed so it is re-put after the Overage and Shortage
            // fields are zeroed. The bank-deposit check compares the Due figure, counting every
            // deposit, while the other checks compare Totals that only count documents marked
            // ORA_ACO_AVAILABLE_YES.
            if((mTotalExpenses.compareTo(mExpensesTotalCal)!=0) ||
                (DueBankDeposit.compareTo(mBankDepositDue)!=0) ||
                (TotalCoupons.compareTo(mCouponsTotal)!=0) ||
                (TotalChecks.compareTo(mCheckTotal)!=0) ||
                (TotalCreditUsage.compareTo(mCreditUsageTotal)!=0) ||
                (TotalProofOfPurchase.compareTo(mPOPTotal)!=0) ||
                (TotalETTransfer.compareTo(mETransferTotal)!=0) ||
                (TotalCreditCard.compareTo(mCreditCardTotal)!=0) ||
                (TotalStoreCreditUsed.compareTo(mStoreCreditUsageTotal)!=0)){
                mUpdateFlag = Boolean.TRUE;
            } 
            // Due cash is the cash preference minus every bank deposit, whether available or not.
            // For example, CASH_ORIG_AMOUNT "500" and deposits of 120.50 and 79.50 give 300, which
            // is stored as "3E+2" before toPlainString turns it back into "300".
            mDueCash = mDueCash.subtract(mBankDepositDue);
            // Each amount is rounded half-up to two places and trailing zeros are stripped. For
            // example, 12.345 becomes "12.35", and 10.00 becomes "10", so stored strings can have
            // zero, one or two decimals.
            mDueCash = mDueCash.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueCash_c",mDueCash.toPlainString());
            mBankDepositDue = mBankDepositDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueBankDeposits_c",mBankDepositDue.toPlainString());
            mBankDepositTotal = mBankDepositTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalBankDeposits_c",mBankDepositTotal.toPlainString());
            mCreditUsageDue = mCreditUsageDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueCreditUsage_c",mCreditUsageDue.toPlainString());
            mCreditUsageTotal = mCreditUsageTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalCreditUsage_c",mCreditUsageTotal.toPlainString());
            mStoreCreditUsageDue = mStoreCreditUsageDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueStoreCredit_c",mStoreCreditUsageDue.toPlainString());
            mStoreCreditUsageTotal = mStoreCreditUsageTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalStoreCred_c",mStoreCreditUsageTotal.toPlainString());
            mCheckDue = mCheckDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueChecks_c",mCheckDue.toPlainString());
            mCheckTotal = mCheckTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalChecks_c",mCheckTotal.toPlainString());
            mPOPDue = mPOPDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DuePoP_c",mPOPDue.toPlainString());
            mPOPTotal = mPOPTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalProofofPurchase_c",mPOPTotal.toPlainString());
            mETransferDue = mETransferDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueETransfer_c",mETransferDue.toPlainString());
            mETransferTotal = mETransferTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalETransfer_c",mETransferTotal.toPlainString());
            mCreditCardDue = mCreditCardDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueCreditCard_c",mCreditCardDue.toPlainString());
            mCreditCardTotal = mCreditCardTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalCreditCard_c",mCreditCardTotal.toPlainString());
            mCouponsDue = mCouponsDue.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__DueCoupons_c",mCouponsDue.toPlainString());
            mCouponsTotal = mCouponsTotal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalCoupons_c",mCouponsTotal.toPlainString());
            mExpensesTotalCal = mExpensesTotalCal.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
            currentPreSettlementSummaryRow.put("__ORACO__TotalExpenses_c",mExpensesTotalCal.toPlainString());
            if(mUpdateFlag){
                currentPreSettlementSummaryRow.put("__ORACO__Overage_c",BigDecimal.ZERO);
                currentPreSettlementSummaryRow.put("__ORACO__Shortage_c",BigDecimal.ZERO);
                // The edited row is inserted again at index 0 and the collection is put back, so
                // callers reading element 0 see the updated row.
                currentPreSettlementSummary.add(0,currentPreSettlementSummaryRow);
                super.put("__ORACO__RoutePresettlement_cMaster", currentPreSettlementSummary);
            }

            // This runs whether or not anything changed, so the summary is refreshed from the
            // values just written.
            calculateBalanceForRouteSettlementSummary();
        }
        catch(Exception e){
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS,LOG_METHOD);
    }

}
