package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Saves a payment and its lines from the appointment flow. For each credit-line or credit-note
 * line, the linked balance is adjusted by the line's change since its last pending save.
 */
public class AppointmentDataControl extends CGBaseDataControl  {

    private AppUtilBean appUtilBean = new AppUtilBean();
    private final Class LOG_CLASS = getClass();

    /**
     * Returns false only when a before-save script rejects the header or the lines. Any exception
     * is printed and the method still returns true.
     */
    public boolean commitPaymentEdit(String paymentId) {
        String LOG_METHOD = "commitPaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            StringBuilder scriptOutcomeMsges = new StringBuilder();
            boolean scriptFail = false;

            // The header is committed before the lines are touched, so curPayments holds the saved
            // payment Id that every line is pointed at below.
            if  (!raiseBeforeSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges)) {
                super.commitType("__ORACO__PaymentDSD_cDetail");
                raiseAfterSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges);
            } else {
                scriptFail = true;
            }

            // Script messages are shown even when the save went through. The method stops only
            // when the before-save event rejected the save.
            if (scriptOutcomeMsges.length() > 0) {
                String messages = scriptOutcomeMsges.toString();
                ScriptingUtil.showAlert("Activity", messages);
                if (scriptFail)
                    return false;
            }

            CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)(super.get("__ORACO__PaymentDSD_cDetail"));
            // The first row of the detail collection is taken as the payment being edited.
            String newPaymentId = (String) (((PersistenceObject)curPayments.get(0)).get("Id"));
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentId}", newPaymentId);

            CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)(super.get("__ORACO__PaymentLineDSD_cMaster"));

            if (null != curPaymentLines && curPaymentLines.size() > 0) {
                for (int i = 0; i < curPaymentLines.size(); i++) {

                    //Update payment line to have Id of new payment
                    String curPaymentId = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Payment_Id_c");
                    String curPaymentLineId = (String)((PersistenceObject)curPaymentLines.get(i)).get("Id");

                    // New lines can still carry an older header Id, so they are re-pointed to the
                    // payment saved above.
                    if (!newPaymentId.equals(curPaymentId)) {
                        ((PersistenceObject)curPaymentLines.get(i)).put("__ORACO__Payment_Id_c", newPaymentId);
                    }

                    //Adjust the credit line for new or changed credit line payment lines
                    String payType = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Type_c");
                    if (null != payType) {

                        if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType)) {

                            // Unchanged, already-saved lines are skipped so their amount is not
                            // applied to the credit line twice.
                            if (((PersistenceObject)curPaymentLines.get(i)).isNewObject() ||
                                     ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                    String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                    // The current credit line key must be in the transient JSON.
                                    // The previous key is read inside its own try, so it may be
                                    // absent.
                                    String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                    String prevCreditLineId = null;
                                    try {
                                        prevCreditLineId = (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                                    } catch (Exception e) {}

                                    String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                                    // The amount string must be a decimal number, or the
                                    // BigDecimal constructor throws and the outer catch ends the
                                    // loop.
                                    BigDecimal curAmount = new BigDecimal(payLineAmount);

                                    // A new line has no earlier value, so its full amount is
                                    // applied.
                                    if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                                    incrementWithCreditLine(creditLineId, curAmount, true);
                                                } else {
                                                    String prevPayType = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");

                                        String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                                    // A missing earlier amount counts as zero, so the
                                                    // whole current amount becomes the change.
                                                    if (null == prevAmountStr)
                                                        prevAmountStr = "0";

                                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);

                                                    // The line moved to a different credit line. The old
                                                    // amount is reversed on the previous line and the
                                                    // full amount is applied to the new one. For
                                                    // example, 100 moved from line A to B gives A -100
                                                    // and B +100. The previous-Id key is then dropped so
                                                    // a later save does not reverse it again.
                                                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)
                                                        && null != prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                                        prevAmount = prevAmount.negate();
                                                        incrementWithCreditLine(prevCreditLineId, prevAmount, true);
                                        mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                        incrementWithCreditLine(creditLineId, curAmount, true);
                                                    }

                                                    // Same credit line as before, so only the difference
                                                    // is applied, and with false instead of true.
                                                    // Example: previous 100, current 150 gives +50;
                                                    // current 80 gives -20.
                                                    if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)
                                            && null == prevCreditLineId) {
                                                        BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                                        incrementWithCreditLine(creditLineId, diffAmount, false);
                                                    }

                                                    // The line only now became a credit-line payment, so
                                                    // the full current amount is applied.
                                                    if (null != prevPayType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                                        incrementWithCreditLine(creditLineId, curAmount, true);
                                                    }
                                                }
                                            }
                                        }

                        //If the payment type changed away from credit line, reverse the previous credit line amount
                        if (null != payType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType) &&
                                !((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                            String prevPayType = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");
                            if (null != prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                                mTransientJson.remove("Trans_PayTypeCreditLineId");
                                mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                // Unlike the other branches, there is no "0" default here, so a
                                // missing earlier amount throws.
                                BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                prevAmount = prevAmount.negate();
                                incrementWithCreditLine(creditLineId, prevAmount, true);
                                    }

                                }

                        // Cash, check and electronic-transfer lines may pay off a credit line or
                        // credit note. Those balances are reduced through
                        // decrementWithCreditLineCreditNote with the same new, moved, difference
                        // and switched rules as above.
                        if (null != payType && ("ORA_ACO_PAYMENT_TYPE_CASH".equals(payType) || "ORA_ACO_PAYMENT_TYPE_CHECK".equals(payType) ||
                                "ORA_ACO_PAYMENT_TYPE_ET".equals(payType))) {

                            String payFor = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                            if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {

                                String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                JSONObject mTransientJson = new JSONObject();
                                if (null != mTransientData && mTransientData.length() > 0)
                                    mTransientJson = Utility.readJsonFromString(mTransientData);
                                String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                String prevCreditLineId = null;
                                String prevCreditNoteId = null;
                                // Both previous keys are optional, and each is read in its own try
                                // so one missing key does not hide the other.
                                try {
                                    prevCreditLineId = (String)mTransientJson.get("Trans_PrevCreditLineId");
                                } catch (Exception e) {}
                                try {
                                    prevCreditNoteId = (String)mTransientJson.get("Trans_PrevCreditNoteId");
                                } catch (Exception e) {}

                                String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                                BigDecimal curAmount = new BigDecimal(payLineAmount);

                                if (((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                } else {
                                    String prevPayFor = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__PayFor_c");

                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                    if (null == prevAmountStr)
                                        prevAmountStr = "0";

                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);

                                    // The credit line changed. The old line and note get the
                                    // negated earlier amount, and the new pair gets the full
                                    // current amount.
                                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)
                                            && null != prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                        prevAmount = prevAmount.negate();
                                        decrementWithCreditLineCreditNote(prevCreditLineId, prevCreditNoteId, prevAmount, true);
                                        mTransientJson.remove("Trans_PrevCreditLineId");
                                        mTransientJson.remove("Trans_PrevCreditNoteId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                        decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                    }

                                    // Same credit line. If only the credit note changed, the
                                    // amount is moved between notes. Otherwise only the difference
                                    // is applied, for example 200 to 120 gives -80.
                                    if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)
                                            && null == prevCreditLineId) {

                                        if (null != prevCreditNoteId && !prevCreditNoteId.equals(creditNoteId)) {
                                            prevAmount = prevAmount.negate();
                                            decrementWithCreditLineCreditNote(creditLineId, prevCreditNoteId, prevAmount, true);
                                            mTransientJson.remove("Trans_PrevCreditNoteId");
                                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                        } else {
                                            BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId, diffAmount, true);
                                        }
                                    }

                                    // The line did not pay for a credit line before, so the full
                                    // current amount is applied now.
                                    if (null != prevPayFor && !"ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                        decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount, true);
                                    }
                                }
                            }

                            //If the line no longer pays for a credit line, reverse the previous amount
                            else if (!((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__PayFor_c");
                                if (null != prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    String mTransientData = (String)(((PersistenceObject)curPaymentLines.get(i)).getTransientData());
                                    JSONObject mTransientJson = new JSONObject();
                                    if (null != mTransientData && mTransientData.length() > 0)
                                        mTransientJson = Utility.readJsonFromString(mTransientData);
                                    String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                    String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_CreditLineId");
                                    mTransientJson.remove("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_PrevCreditLineId");
                                    mTransientJson.remove("Trans_PrevCreditNoteId");
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData", mTransientJson.toString());
                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId, "__ORACO__PaymentLineDSD_c", "__ORACO__Amount_c");
                                    if (null == prevAmountStr)
                                        prevAmountStr = "0";
                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                    prevAmount = prevAmount.negate();
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, prevAmount, true);
                                }
                            }
                        }
                    }

                } //end of for loop

            }
            // The lines are stored back so the commit below sees the new header Id and the updated
            // transient data.
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);

            // These cached parameter sets are cleared because the balances they were built from
            // were just changed.
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditNoteParams}", null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParams}", null);

            scriptFail = false;
            HashSet<Object> dirtyIds = new HashSet<Object>();
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // dirtyIds is filled by the before-save pass and read by the after-save pass, so both
            // passes must get the same set and collection.
            if (!raiseBeforeSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", "__ORACO__PaymentLineDSD_c", "__ORACO__PaymentLineDSD_cMaster",scriptOutcomeMsgs)) {
                super.commitType("__ORACO__PaymentLineDSD_cMaster");
                raiseAfterSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", "__ORACO__PaymentLineDSD_c", "__ORACO__PaymentLineDSD_cMaster",scriptOutcomeMsgs);
            } else
                scriptFail = true;

            // Unlike the header step, this alert is raised even when there are no messages.
            ScriptingUtil.showAlert("Activity",scriptOutcomeMsgs.toString());
            if (scriptFail)
                return false;

            String objectName = "Payment";
            // Runs only after both commits succeed, so the signature is attached to a saved
            // payment.
            copySignatureToAttachment((PersistenceObject)curPayments.get(0), objectName, true);


        } catch (Exception e) {
            e.printStackTrace();
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return true;
    }

    /**
     * Records a store-credit transaction for a payment line. In create mode it adds a new credit
     * row. Otherwise it re-points an existing credit row from the old amount to the new one.
     */
    private void createStoreCreditTransactionForPayment(PersistenceObject paymentLinePO) {
        String LOG_METHOD = "createStoreCreditTransactionForPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        HashMap<String, String> storeCreditBalances = (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

        try {
            CollectionOfPersistenceObjects storeCreditTransPOS = (CollectionOfPersistenceObjects)(super.get("__ORACO__StoreCreditTrans_cMaster"));
            // The collection is fetched only if nothing is cached yet, limited to rows 0 to 499.
            if (null == storeCreditTransPOS) {
                ArrayList<String> queryNames = new ArrayList<String>();
                // Demo mode fetches with an empty query list instead of the default query.
                if(!isDemoMode())
                    queryNames.add("default");
                fetchObjects("__ORACO__StoreCreditTrans_cMaster",queryNames,0,499,"default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                storeCreditTransPOS = (CollectionOfPersistenceObjects)(super.get("__ORACO__StoreCreditTrans_cMaster"));
            }
            if (storeCreditTransPOS != null) {
                Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");

                // A null isCreate counts as edit mode.
                if (isCreate != null && isCreate) {
                    JSONObject empty = Utility.readJsonFromString("{}");
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    PersistenceObject storeCreditTransPO =
                            new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCreditTrans_cMaster"), empty, true);
                    storeCreditTransPO.setNewObject(true);
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSSN_c", AppUtilBean.generateSourceSystemNumber());
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSS_c", AppUtilBean.getSourceSystem());
                    // The record name is built from the source system number set just above, so
                    // these two lines must stay in this order.
                    storeCreditTransPO.putXXX("RecordName", AppUtilBean.generateRecordName(storeCreditTransPO.get("__ORACO__StoreCreditTransSSN_c"), 1));
                    storeCreditTransPO.put("__ORACO__TransactionType_c", "ORA_ACO_CREDIT_TXN_TYPE_CDT");
                    storeCreditTransPO.put("__ORACO__TransactionAmount_c", paymentLinePO.get("__ORACO__Amount_c"));
                    storeCreditTransPO.put("__ORACO__Account_Id_c", paymentLinePO.get("__ORACO__Account_Id_c"));
                    storeCreditTransPO.put("__ORACO__LegalEntity_Id_c", paymentLinePO.get("__ORACO__LegalEntity_Id_c"));
                    storeCreditTransPOS.add(storeCreditTransPO);
                } else {
                    String accountId = (String)paymentLinePO.get("__ORACO__Account_Id_c");
                    String legalEntityId = (String)paymentLinePO.get("__ORACO__LegalEntity_Id_c");
                    String oldAmount = (String)paymentLinePO.get("oldAmount");
                    String curAmount = (String)paymentLinePO.get("__ORACO__Amount_c");

                    // Nothing is done when the amount did not change or no earlier amount was
                    // recorded.
                    if (oldAmount != null && !oldAmount.equals(curAmount)) {
                        // availableLimit and index are not read later in this method.
                        BigDecimal availableLimit = new BigDecimal(0);
                        int index = -1;
                        for (int i = 0; i < storeCreditTransPOS.size(); i++) {
                            PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                            String sctAccountId =  (String)sctPO.get("__ORACO__Account_Id_c");
                            String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                            String sctAmount = (String)sctPO.get("__ORACO__TransactionAmount_c");
                            boolean isMatching = false;
                            // A row matches when account, legal entity and old amount are all
                            // equal, with null matching null. Only the first matching credit-type
                            // row is updated.
                            isMatching = accountId == null ? sctAccountId == null : accountId.equals(sctAccountId);
                            isMatching = isMatching && (legalEntityId == null ? sctLegalEntityId == null : legalEntityId.equals(sctLegalEntityId));
                            isMatching = isMatching && (oldAmount == null ? sctAmount == null : oldAmount.equals(sctAmount));
                            if (isMatching && "ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c"))) {
                                sctPO.put("__ORACO__TransactionAmount_c", curAmount);
                                break;
                            }
                        }
                    }
                }

                super.put("__ORACO__StoreCreditTrans_cMaster", storeCreditTransPOS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Returns a field's value as last queued for sync, or null if no pending change for this key
     * and type holds it.
     */
    public String getPreviousFieldvalue(String objKey, String objType, String fieldName) {
        String retVal = null;
        Connection connection = null;
        try {
            connection = DBConnectionFactory.getConnection();
        } catch(Exception e) {}
        // All callers share one connection, so access to it is serialized.
        synchronized(connection) {
            try {
                // Newest pending change first, so the most recent queued value wins.
                PreparedStatement stmt = connection.prepareStatement("SELECT modified_data FROM pending_transaction_q WHERE pri_key = ? AND obj_type = ? order by timestamp desc");
                stmt.setString(1, objKey);
                stmt.setString(2, objType);
                ResultSet results = stmt.executeQuery();
                while (results.next()) {
                    String modifiedData = results.getString(1);
                    JSONObject mTransientJson = Utility.readJsonFromString(modifiedData);
                    try {
                        // Rows whose JSON lacks the field throw here and are skipped, and the
                        // search moves on to older rows.
                        retVal = (String)mTransientJson.getString(fieldName);
                    } catch (Exception e) {}
                    if (null != retVal)
                        break;
                }
            } catch(Exception e) {}
        }
        return retVal;
    }
}
