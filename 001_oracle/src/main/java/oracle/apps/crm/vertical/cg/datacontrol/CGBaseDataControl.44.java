package oracle.apps.crm.vertical.cg.datacontrol;
import java.math.BigDecimal;
import java.util.ArrayList;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.BaseMobileDataControl;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGBaseDataControl extends BaseMobileDataControl {
    private final Class LOG_CLASS = this.getClass();

    /**
     * Walks the accounts of a route pre-settlement, creates a settlement document for each local
     * invoice and payment, totals the amounts and writes the totals back to the summary record.
     */
    private void processDocumentForRouteSettlement(String pRouteSettlementSummaryId) {
        try {
            String LOG_METHOD = "processDocumentForRouteSettlement()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

            ArrayList<String> queryNames = new ArrayList<String>();
            // The account query runs with an empty query-name list and reads at most rows 0 to
            // 499, so any accounts beyond that window are not settled.
            fetchObjects("OrganizationDetail", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            CollectionOfPersistenceObjects mAllAccountRecords =
                (CollectionOfPersistenceObjects)super.get("OrganizationDetail");
            // This EL value must be set before the settlement summary is read, because the summary
            // collection is expected to hold the record for this id.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RoutePresettlementId}",
                                          pRouteSettlementSummaryId);
            ArrayList<String> reouteSettlementQueryName = new ArrayList<String>();
            reouteSettlementQueryName.add("default");
            CollectionOfPersistenceObjects mRouteSettlementSummaryColl =
                (CollectionOfPersistenceObjects)super.get("__ORACO__RoutePresettlement_cMaster");
            // Precondition: the summary collection holds at least one record, and the first one is
            // the summary that gets updated; an empty collection throws here.
            PersistenceObject mRouteSettlementSummary =
                (PersistenceObject)mRouteSettlementSummaryColl.get(0);
            PersistenceObject curAccount = null;
            String partyId = null;
            String accountName = null;
            String currencyCode = null;
            // This gathers the outcome messages of every document creation, so one alert covers
            // the whole route.
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // These are route-wide totals that keep adding up across every account; the
            // per-payment figures further down start again for each payment.
            BigDecimal mNetSales =
                BigDecimal.ZERO; /*All completed invoice total for documents for the route */
            BigDecimal mDiscounts = BigDecimal.ZERO;
            BigDecimal mSales = BigDecimal.ZERO;
            Integer mUnitSold = 0;
            BigDecimal mCreditCollected = BigDecimal.ZERO;
            BigDecimal mTotalSales = BigDecimal.ZERO;
            BigDecimal mTotalCheque = BigDecimal.ZERO;
            BigDecimal mTotalETTransfer = BigDecimal.ZERO;
            BigDecimal mTotalProofPurchase = BigDecimal.ZERO;
            BigDecimal mTotalCreditCard = BigDecimal.ZERO;
            BigDecimal mTotalCreditUsage = BigDecimal.ZERO;
            BigDecimal mTotalDueCash = BigDecimal.ZERO;
            BigDecimal mTotalDueStoreCredit = BigDecimal.ZERO;
            BigDecimal mEachCreditUsage = BigDecimal.ZERO;
            BigDecimal mEachDueStoreCredit = BigDecimal.ZERO;
            /*Create Docs for Invoices*/
            for (int i = 0; i < mAllAccountRecords.size(); i++) {
                curAccount = (PersistenceObject)mAllAccountRecords.get(i);
                partyId = (String)curAccount.get("PartyId");
                accountName = (String)curAccount.get("OrganizationName");
                // The invoice, invoice-line and payment queries all use the "default" query, which
                // depends on these page-flow values. Each value has to be set just before its
                // fetch, or the fetch returns rows for the previous account, invoice or payment.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.partyId}", partyId);
                ArrayList<String> queryNames_1 = new ArrayList<String>();
                queryNames_1.add("default");
                String shapeTypeName = "__ORACO__InvoiceDSD_cMaster";
                this.fetchObjects(shapeTypeName, queryNames_1, 0, 499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllInvoices =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceDSD_cMaster");

                PersistenceObject curInvoicePO = null;
                String invDocType = null;
                String invAmount = null;
                String docNumber = null;
                // This total starts again for each account, while mNetSales keeps adding up across
                // the route.
                BigDecimal extInvoiceTotal = BigDecimal.ZERO;
                for (int j = 0; j < mAllInvoices.size(); j++) {
                    curInvoicePO = (PersistenceObject)mAllInvoices.get(j);
                    // Only invoices created on the device get a settlement document and count
                    // toward sales, units and discounts. Invoices that are not local only add to
                    // extInvoiceTotal.
                    if (curInvoicePO.isLocal()) {
                        invDocType = "Invoice";
                        invAmount = (String)curInvoicePO.get("__ORACO__TotalAmount_c");
                        String invoiceId = (String)curInvoicePO.get("Id");
                        currencyCode = (String)curInvoicePO.get("CurrencyCode");
                        // A null or non-numeric amount throws here, which aborts the whole
                        // settlement through the outer catch.
                        BigDecimal totalAmount = new BigDecimal(invAmount);
                        mNetSales = mNetSales.add(totalAmount);
                        docNumber = (String)curInvoicePO.get("RecordName");
                        /*Creating the doc*/
                        createDocumentForRouteSettlement(pRouteSettlementSummaryId, invDocType,
                                                        partyId, accountName, invAmount, docNumber,
                                                        currencyCode, null, null,
                                                        scriptOutcomeMsgs);
                        /*get invoice lines for quantity and discount */
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.invoiceId}", invoiceId);
                        ArrayList<String> queryNames_Invoice_line = new ArrayList<String>();
                        queryNames_Invoice_line.add("default");
                        String shapeTypeInvoiceName = "__ORACO__InvoiceLineDSD_cMaster";
                        this.fetchObjects(shapeTypeInvoiceName, queryNames_Invoice_line, 0, 499, "default",
                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mAllInvoiceLines =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__InvoiceLineDSD_cMaster");
                        for (PersistenceObject mInvoiceLine : mAllInvoiceLines) {
                            String quantity =
                                (String)mInvoiceLine.get("__ORACO__Quantity_c");

                            // Quantity must be a whole-number string. A value such as "2.5" or
                            // null throws and aborts the settlement.
                            mUnitSold += Integer.valueOf(quantity);
                            String mDiscountString =
                                (String)mInvoiceLine.get("__ORACO__DiscountAmount_c");
                            // A missing or empty discount counts as zero instead of failing.
                            if (null != mDiscountString && !mDiscountString.isEmpty()) {
                                BigDecimal discount = new BigDecimal(mDiscountString);
                                mDiscounts = mDiscounts.add(discount);
                            }
                        }

                    }else {
                        //from here we would get the external invoice total amount for the settlement
                         String extInvAmtStr = (String)curInvoicePO.get("__ORACO__TotalAmount_c");
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "extInvAmtStr: " + extInvAmtStr);
                        BigDecimal extInvAmount = new BigDecimal(extInvAmtStr);
                        extInvoiceTotal = extInvoiceTotal.add(extInvAmount);
                        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "extInvoiceTotal: " + extInvoiceTotal);
                    }
                }
                //Get transient data from settlement record and update with the external invoice total
                String preSettleTransientStr = (String)mRouteSettlementSummary.getTransientData();
                JSONObject preSettleTransientJson;
                if( preSettleTransientStr != null ){
                  preSettleTransientJson = Utility.readJsonFromString(preSettleTransientStr);
                }else{
                  preSettleTransientJson = new JSONObject();
                }
                preSettleTransientJson.put("extInvoiceTotal", extInvoiceTotal.toPlainString());
                CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "preSettleTransientJson: " + preSettleTransientJson.toString());
                mRouteSettlementSummary.put("__transientData", preSettleTransientJson.toString());
                // Sales is net sales plus discounts, recomputed from the running totals after each
                // account. For example, net 90 plus discounts 10 gives sales of 100.
                mSales = mNetSales.add(mDiscounts);
                //Payment form lines and payments
                ArrayList<String> queryNames2 = new ArrayList<String>();
                queryNames2.add("default");
                String shapeTypeName2 = "__ORACO__PaymentDSD_cMaster";
                // Payments are filtered through AccountId, a different page-flow key from the
                // partyId used for invoices, although both get the same value.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}", partyId);
                this.fetchObjects(shapeTypeName2, queryNames2, 0, 499, "default",
                                  TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                CollectionOfPersistenceObjects mAllPayments =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cMaster");
                PersistenceObject curPaymentPO = null;
                String pmtDocType = null;
                String pmtAmount = null;
                String paymentId = null;
                if (!CommonUtilBean.isEmpty(mAllPayments)) {
                    for (int j = 0; j < mAllPayments.size();
                         j++) {
                        curPaymentPO = (PersistenceObject)mAllPayments.get(j);
                        paymentId = (String)curPaymentPO.get("Id");
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
                        ArrayList<String> queryNames3 = new ArrayList<String>();
                        queryNames3.add("default");
                        this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames3, 0, 499, "default",
                                          TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
                        CollectionOfPersistenceObjects mAllPaymentLines =
                            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
                        PersistenceObject curPaymentLinePO = null;
                        // These are reset for each payment so that its receipt carries only that
                        // payment's store-credit and credit-line amounts.
                        mEachCreditUsage = BigDecimal.ZERO;
                        mEachDueStoreCredit = BigDecimal.ZERO; //reset this local variable
                        if (!CommonUtilBean.isEmpty(mAllPaymentLines)) {
                            for (int k = 0; k < mAllPaymentLines.size(); k++) {
                                curPaymentLinePO = (PersistenceObject)mAllPaymentLines.get(k);
                                pmtDocType = (String)curPaymentLinePO.get("__ORACO__Type_c");
                                pmtAmount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
                                String paymentFor =
                                    (String)curPaymentLinePO.get("__ORACO__PayFor_c");

                                // Every payment line must have a numeric amount, whatever its
                                // type, or the settlement aborts.
                                BigDecimal amount = new BigDecimal(pmtAmount);
                                currencyCode = (String)curPaymentLinePO.get("CurrencyCode");
                                // Credit collected depends on PayFor and not on the payment type,
                                // so the same line also goes into one of the type totals below.
                                if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(paymentFor)) {
                                    mCreditCollected = mCreditCollected.add(amount);
                                }
                                // A line with no type still counts toward credit collected, but it
                                // adds to no type total and creates no document.
                                if (null != pmtDocType) {
                                    switch (pmtDocType) {
                                    // Check, credit card, e-transfer and proof-of-purchase lines
                                    // each get their own document, keyed by the reference number
                                    // for that type. Cash, store-credit and credit-line lines only
                                    // add to totals and appear on the payment receipt.
                                    case "ORA_ACO_PAYMENT_TYPE_CHECK":
                                        /*create check doc*/
                                        pmtDocType = "Check";
                                        mTotalCheque = mTotalCheque.add(amount);
                                        docNumber =
                                                (String)curPaymentLinePO.get("__ORACO__CheckNumber_c");
                                        /*Creating the doc*/
                                        createDocumentForRouteSettlement(pRouteSettlementSummaryId,
                                                                        pmtDocType, partyId,
                                                                        accountName, pmtAmount,
                                                                        docNumber, currencyCode, null,
                                                                        null, scriptOutcomeMsgs);

                                        break;

                                    // Cash creates no document of its own; its total becomes
                                    // DueCash and the CASH_ORIG_AMOUNT preference.
                                    case "ORA_ACO_PAYMENT_TYPE_CASH":
                                        mTotalDueCash = mTotalDueCash.add(amount);
                                        break;
                                    case "ORA_ACO_PAYMENT_TYPE_CRCARD":
                                        pmtDocType = "Voucher";
                                        mTotalCreditCard = mTotalCreditCard.add(amount);
                                        docNumber =
                                                (String)curPaymentLinePO.get("__ORACO__VoucherNumber_c");
                                        /*Creating the doc*/
                                        createDocumentForRouteSettlement(pRouteSettlementSummaryId,
                                                                        pmtDocType, partyId,
                                                                        accountName, pmtAmount,
                                                                        docNumber, currencyCode, null,
                                                                        null, scriptOutcomeMsgs);

                                        break;
                                    case "ORA_ACO_PAYMENT_TYPE_ET":
                                        pmtDocType = "Etransfer";
                                        mTotalETTransfer = mTotalETTransfer.add(amount);
                                        docNumber =
                                                (String)curPaymentLinePO.get("__ORACO__ETransferTxnNo_c");
                                        /*Creating the doc*/
                                        createDocumentForRouteSettlement(pRouteSettlementSummaryId,
                                                                        pmtDocType, partyId,
                                                                        accountName, pmtAmount,
                                                                        docNumber, currencyCode, null,
                                                                        null, scriptOutcomeMsgs);
                                        break;
                                    case "ORA_ACO_PAYMENT_TYPE_STORECR":
                                        mTotalDueStoreCredit = mTotalDueStoreCredit.add(amount);
                                        mEachDueStoreCredit = mEachDueStoreCredit.add(amount);
                                        break;
                                    case "ORA_ACO_PAYMENT_TYPE_CRLINE":
                                        mTotalCreditUsage = mTotalCreditUsage.add(amount);
                                        mEachCreditUsage = mEachCreditUsage.add(amount);
                                        break;
                                    case "ORA_ACO_PAYMENT_TYPE_POP":
                                        pmtDocType = "ProofOfPurchase";
                                        mTotalProofPurchase = mTotalProofPurchase.add(amount);
                                        docNumber =
                                                (String)curPaymentLinePO.get("__ORACO__ProofOfPurchaseNumber_c");
                                        /*Creating the doc*/
                                        createDocumentForRouteSettlement(pRouteSettlementSummaryId,
                                                                        pmtDocType, partyId,
                                                                        accountName, pmtAmount,
                                                                        docNumber, currencyCode, null,
                                                                        null, scriptOutcomeMsgs);

                                        break;
                                    }
                                }

                            }
                        } //End for all payment lines
                        // create an payment receipt for each payment
                        pmtDocType = "PaymentReceipts";
                        pmtAmount = (String)curPaymentPO.get("__ORACO__Amount_c");
                        docNumber = (String)curPaymentPO.get("RecordName");
                        // currencyCode is overwritten by each invoice, payment line and payment,
                        // so the value finally written to the summary is the last one read.
                        currencyCode = (String)curPaymentPO.get("__ORACO__Currency_c"); //This will get the final value after the loop
                        createDocumentForRouteSettlement(pRouteSettlementSummaryId, pmtDocType,
                                                        partyId, accountName, pmtAmount, docNumber,
                                                        currencyCode, mEachDueStoreCredit.toString(),
                                                        mEachCreditUsage.toString(),
                                                        scriptOutcomeMsgs);

                    }
                } //end for all payments
                // Total sales is net sales plus credit collected, recomputed from the running
                // totals after each account. For example, net 90 plus credit collected 20 gives
                // 110.
                mTotalSales = mNetSales.add(mCreditCollected);
            }
            // The alert is shown once, after every document has been created, and before the
            // totals are written back.
            ScriptingUtil.showAlert(scriptOutcomeMsgs);
            try {
                mRouteSettlementSummary.put("__ORACO__UnitsSold_c", mUnitSold);
                // Each total is rounded half-up to two places and then has trailing zeros
                // stripped. For example, 12.345 becomes 12.35 and 10.50 becomes 10.5.
                // toPlainString keeps a stripped 10.00 as "10" instead of "1E+1".
                mTotalDueCash = mTotalDueCash.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueCash_c", mTotalDueCash.toPlainString());
                //Set the original value of Cash to a preference to fetch this while Details are calculated
                OfflineCache mOfflineCache = new OfflineCache();
                // This stores the unadjusted cash total so that later detail calculations can
                // compare against it.
                mOfflineCache.addPreference("CASH_ORIG_AMOUNT", mTotalDueCash.toPlainString());
                mDiscounts = mDiscounts.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__Discounts_c", mDiscounts.toPlainString());
                mNetSales = mNetSales.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__NetSales_c", mNetSales.toPlainString());
                mSales = mSales.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__Sales_c", mSales.toPlainString());
                mCreditCollected = mCreditCollected.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__CreditsCollected_c", mCreditCollected.toPlainString());
                mTotalSales = mTotalSales.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__TotalSales_c", mTotalSales.toPlainString());
                mTotalCheque = mTotalCheque.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueChecks_c", mTotalCheque.toPlainString());
                // The Due and Total fields for checks, proof of purchase, e-transfer, credit card,
                // credit usage and store credit are each given the same value here.
                mRouteSettlementSummary.put("__ORACO__TotalChecks_c", mTotalCheque.toPlainString());
                mTotalProofPurchase =
                        mTotalProofPurchase.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DuePoP_c", mTotalProofPurchase.toPlainString());
                mRouteSettlementSummary.put("__ORACO__TotalProofofPurchase_c",
                                            mTotalProofPurchase.toPlainString());
                mTotalETTransfer = mTotalETTransfer.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueETransfer_c", mTotalETTransfer.toPlainString());
                mRouteSettlementSummary.put("__ORACO__TotalETransfer_c",
                                            mTotalETTransfer.toPlainString());
                mTotalCreditCard = mTotalCreditCard.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueCreditCard_c", mTotalCreditCard.toPlainString());
                mRouteSettlementSummary.put("__ORACO__TotalCreditCard_c",
                                            mTotalCreditCard.toPlainString());
                mTotalCreditUsage = mTotalCreditUsage.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueCreditUsage_c", mTotalCreditUsage.toPlainString());
                mRouteSettlementSummary.put("__ORACO__TotalCreditUsage_c",
                                            mTotalCreditUsage.toPlainString());
                mTotalDueStoreCredit = mTotalDueStoreCredit.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                mRouteSettlementSummary.put("__ORACO__DueStoreCredit_c",
                                            mTotalDueStoreCredit.toPlainString());
                mRouteSettlementSummary.put("__ORACO__TotalStoreCred_c",
                                            mTotalDueStoreCredit.toPlainString());
                mRouteSettlementSummary.put("__ORACO__Currency_c", currencyCode);
                // The changed summary collection is put back through the data control so the new
                // field values are kept.
                super.put("__ORACO__RoutePresettlement_cMaster", mRouteSettlementSummaryColl);
            } catch (Exception ex) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }

            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }
}
