package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the tablet payment screens. It adds payment lines to the cached PaymentLine
 * collection and keeps their store credit balance in step with the legal entity.
 */
public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = ((Object) this).getClass();

    /**
     * <p>This creates a new line item for the given Payment and returns its key. The account and payment ids are
     * required to create the new PaymentLine PersistenceObject instance.<p>
     *
     * @param accountId        Account ID associated with this PaymentLine object
     * @param accountName      Account Name associated with this PaymentLine object
     * @param paymentId        Payment ID associated with this PaymentLine object
     * @param paymentName      Payment Name associated with this PaymentLine object
     * @param currencyCode     Currency Code associated with this PaymentLine object
     *
     * @return The key associated with the newly created PaymentLine instance
     */
    public String createPaymentLine(String accountId, String accountName, String paymentId, String paymentName,
                                    String currencyCode) {
        // Creates one payment line, links it to a credit line/credit note or to an invoice
        // depending on the navigated object, and returns its key. It returns null if the line
        // could not be built.
        final String LOG_METHOD = "createPaymentLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Create PaymentType PO if its not already created
        fetchPaymentType();
        // Create PayFor PO if its not already created
        fetchPayFor();
        // Create Coupon PO if its not already created
        fetchCoupon();
        // Create BankAcount PO if its not already created
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;

        PersistenceObject curPaymentLinePO = null;

        String paymentSSN = null;
        String paymentSS = null;
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Check if we have already fetched values for Payments, and retrieve Payment Profile and number
        if (null != curPayments) {
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String) ((PersistenceObject) curPayments.get(i)).get("Id");
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSSN_c"));
                    paymentSS = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSS_c"));
                }
            }
        }

        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try {
            // Any failure reading the application-scope balances is swallowed. The map then stays
            // null and is fetched instead.
            storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }

        // Check if we have already fetched the current Payment Line list
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {
            ArrayList<String> queryNames = new ArrayList();
            // In demo mode no query names are passed to the fetch.
            if (!isDemoMode())
                queryNames.add("default");
            // Add the payment id to page flow scope
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);

            // At most rows 0 through 499 are fetched. The fetch source follows the data fetch
            // policy.
            this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            // Make sure to get a reference to the current PaymentLine collection after above fetch
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        }

        if (null != curPaymentLines) {
            // create an empty DataControl Element first
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"), empty, true);
            curPaymentLinePO.setNewObject(true);

            try {
                // The new line number follows the number of the first line in the list
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName = ((String) ((PersistenceObject) curPaymentLines.get(0)).get("RecordName"));
                    // The number is the text between the first space and the first '-' of the
                    // first line's RecordName. For "Payment 7-Cash" that is "7", so the new line
                    // gets 8. New lines are always inserted at index 0, so the first entry holds
                    // the latest number. If the text has no '-' or is not numeric, the exception
                    // lands in the catch below and no line is created.
                    String firstPaymentNum =
                        firstPaymentName.substring(firstPaymentName.indexOf(" ") + 1, firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                }

                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                // This "Payment <n>-<name>" format is the one parsed above, so changing it changes
                // how later line numbers are derived.
                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);

                // Create a temporary id for this new Payment Line object
                curPaymentLinePO.put("Id", "((" + new Date().getTime() + "))");
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode);

                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                String navigatedObject = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
                // Handle case for Credit Lines Detail
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {
                    // Now add the CreditLine ref to this newly created Payment Line
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_CR");
                    // Without credit line parameters in application scope, the line keeps only its
                    // PayFor code and an empty transient JSON object.
                    HashMap<String, String> creditLineParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.creditLineParams}");
                    String creditLineId = null;
                    if (null != creditLineParamsMap) {
                        creditLineId = creditLineParamsMap.get("CreditLineId");
                        String creditLineName = creditLineParamsMap.get("CreditLineName");
                        String creditLineSS = creditLineParamsMap.get("CreditLineSS");
                        String creditLineSSN = creditLineParamsMap.get("CreditLineSSN");
                        String legalEntityId = creditLineParamsMap.get("legalEntityId");
                        String legalEntityName = creditLineParamsMap.get("legalEntityName");

                        curPaymentLinePO.put("__ORACO__PayToCreditLine_c", creditLineName);
                        curPaymentLinePO.put("__ORACO__ForCreditLineSS_c", creditLineSS);
                        curPaymentLinePO.put("__ORACO__ForCreditLineSSN_c", creditLineSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        // The balance is looked up by the line's legal entity, or under key "0"
                        // when there is none. A missing or empty entry becomes "0". When the
                        // balance map is empty, the default "0" set earlier stays on the line.
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");

                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }
                    HashMap<String, String> creditNoteParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.creditNoteParams}");
                    String creditNoteId = null;
                    if (null != creditNoteParamsMap) {
                        creditNoteId = creditNoteParamsMap.get("CreditNoteId");
                        String creditNoteName = creditNoteParamsMap.get("CreditNoteName");
                        String creditNoteSS = creditNoteParamsMap.get("CreditNoteSS");
                        String creditNoteSSN = creditNoteParamsMap.get("CreditNoteSSN");
                        String creditNoteLN = creditNoteParamsMap.get("CreditNoteLN");

                        curPaymentLinePO.put("__ORACO__PayToCreditNote_c", creditNoteName);
                        curPaymentLinePO.put("__ORACO__CreditNoteSS_c", creditNoteSS);
                        curPaymentLinePO.put("__ORACO__CreditNoteSSN_c", creditNoteSSN);
                        curPaymentLinePO.put("__ORACO__CreditNoteLN_c", creditNoteLN);
                    }

                    // Keep the credit note and line ids in the transient data of this line
                    JSONObject mTransientJson = new JSONObject();
                    // Only ids that are present are written, so the transient data may be "{}".
                    if (null != creditLineId)
                        mTransientJson.put("Trans_CreditLineId", creditLineId);
                    if (null != creditNoteId)
                        mTransientJson.put("Trans_CreditNoteId", creditNoteId);
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());
                }
                // Handle case for Invoice detail
                if ((null != navigatedObject) && (navigatedObject.toUpperCase().contains("INVOICE"))) {
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    // Without invoice parameters, the line is still marked as paying for an
                    // invoice but has no invoice reference.
                    HashMap<String, String> invoiceParamsMap =
                        (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParams}");
                    String invoiceId = null;

                    // Now add the Invoice ref to this newly created Payment line
                    if (null != invoiceParamsMap) {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");

                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }

                    // Keep the invoice id in the transient data of this line
                    JSONObject mTransientJson = new JSONObject();
                    if (null != invoiceId)
                        mTransientJson.put("Trans_InvoiceId", invoiceId);
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());
                }

                // Add this new Payment Line to the current collection
                curPaymentLines.add(0, curPaymentLinePO);

                // Put the collection of Payment Lines back into the data control so that the UI can get it
                super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
                // This stays null if anything in the try block throws.
                retPaymentLineRowKey = curPaymentLinePO.getKey();

                AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
                // When this PO is added to the collection, we must notify the
                // listeners like JAVASCRIPT and the UI that the data in this DC is
                // refreshed
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                // Index 0 is where the line was just inserted. Any text the script handlers return
                // is shown as one alert.
                scriptOutcomeMsges.append(this.raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", 0));
                if (scriptOutcomeMsges.length() > 0) {
                    String messages = scriptOutcomeMsges.toString();
                    ScriptingUtil.showAlert("Activity", messages);
                }
                // The refresh and flush must come after the collection is put back, so the UI
                // reads the list that holds the new line.
                providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The row count includes the line added above.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return (retPaymentLineRowKey);
    }

    /**
     * <p>This is a helper method to create multiple payment lines for multiple invoices </p>
     * 
     * <p>This generates a new payline item for each invoice.</p>
     *
     * @param accountId        Account ID associated with this PaymentLine object
     * @param accountName      Account Name associated with this PaymentLine object
     * @param paymentId        Payment ID associated with this PaymentLine object
     * @param paymentName      Payment Name associated with this PaymentLine object
     * @param currencyCode     Currency Code associated with this PaymentLine object
     *
     * @return The key associated with the last created PaymentLine instance
     */
    public String createPaymentLineMultiInvoice(String accountId, String accountName, String paymentId,
                                                String paymentName, String currencyCode) {
        // Creates one invoice payment line for each entry of applicationScope.invoiceParamsList
        // and returns the key of the last one created.
        final String LOG_METHOD = "createPaymentLineMultiInvoice()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Create PaymentType PO if its not already created
        fetchPaymentType();
        // Create PayFor PO if its not already created
        fetchPayFor();
        // Create Coupon PO if its not already created
        fetchCoupon();
        // Create BankAcount PO if its not already created
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;

        PersistenceObject curPaymentLinePO = null;

        String paymentSSN = null;
        String paymentSS = null;
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Check if we have already fetched values for Payments, and retrieve Payment Profile and number
        if (null != curPayments) {
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String) ((PersistenceObject) curPayments.get(i)).get("Id");
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSSN_c"));
                    paymentSS = ((String) ((PersistenceObject) curPayments.get(i)).get("__ORACO__PaymentSS_c"));
                }
            }
        }

        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try {
            storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception ex) {
            ex.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }

        // Check if we have already fetched the current Payment Line list
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {
            ArrayList<String> queryNames = new ArrayList();
            if (!isDemoMode())
                queryNames.add("default");
            // Add the payment id to page flow scope
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);

            this.fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                              TypeLibrary.DATA_FETCH_SOURCE.valueOf(this.getDataFetchPolicy()));
            // Make sure to get a reference to the current PaymentLine collection after above fetch
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        }
        
        ArrayList<String> payLineIds = new ArrayList<String>();

        if (null != curPaymentLines) {
            // Each map in this list yields exactly one new payment line, in list order.
            ArrayList<HashMap<String,String>> invoiceParamsMapList = (ArrayList<HashMap<String, String>>) AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParamsList}");
            for (int idx = 0; idx < invoiceParamsMapList.size(); idx++) {
            // create an empty DataControl Element first
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"), empty, true);
            curPaymentLinePO.setNewObject(true);

            try {
                // The new line number follows the number of the first line in the list
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName = ((String) ((PersistenceObject) curPaymentLines.get(0)).get("RecordName"));
                    String firstPaymentNum =
                        firstPaymentName.substring(firstPaymentName.indexOf(" ") + 1, firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                }

                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);

                // Create a temporary id for this new Payment Line object
                curPaymentLinePO.put("Id", "((" + new Date().getTime() + "))");
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode);

                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                // Handle case for Invoice detail
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    // A null entry still yields a line, just without invoice fields or a balance
                    // lookup.
                    HashMap<String, String> invoiceParamsMap = invoiceParamsMapList.get(idx);
                    String invoiceId = null;

                    // Now add the Invoice ref to this newly created Payment line
                    if (null != invoiceParamsMap) {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");                        
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);                       
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                        // Same rule as the single-line case: use the legal entity's balance, else
                        // key "0", else "0".
                        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
                            if ((legalEntityId != null) && (! legalEntityId.isEmpty()))
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            else
                                storeCreditBalance = storeCreditBalances.get("0");
                            
                            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                                storeCreditBalance = "0";
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }                    

                // Keep the invoice id in the transient data of this line
                JSONObject mTransientJson = new JSONObject();
                if (null != invoiceId)
                    mTransientJson.put("Trans_InvoiceId", invoiceId);
                curPaymentLinePO.put("__transientData", mTransientJson.toString());
                                
                // Add this new Payment Line to the current collection
                curPaymentLines.add(0, curPaymentLinePO);
                // The RecordName is kept so the line can be found again after later insertions
                // have moved it.
                payLineIds.add((String)curPaymentLinePO.get("RecordName"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            }
            
            // Put the collection of Payment Lines back into the data control so that the UI can get it
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
            // When this PO is added to the collection, we must notify the
            // listeners like JAVASCRIPT and the UI that the data in this DC is
            // refreshed
            StringBuilder scriptOutcomeMsgs = new StringBuilder();
            // Create events fire only after all inserts. Each line's final index is found by
            // matching its RecordName, and the first match is used.
            for(int j = 0 ; j < payLineIds.size(); j++){
                for(int i=0; i < curPaymentLines.size(); i++){
                    if(payLineIds.get(j).equals(((String)((PersistenceObject)curPaymentLines.get(i)).get("RecordName")))){
                        scriptOutcomeMsgs.append(this.raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", i));
                        break;
                    }
                }
            }
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert("Activity", messages);
            }
            // This is the key of the PO built on the last pass, even if that pass failed inside
            // the try block.
            retPaymentLineRowKey = curPaymentLinePO.getKey();

            AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();

        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return (retPaymentLineRowKey);
    }

    /**
     * <p>This refreshes the store credit balance of the current Payment Line from its legal entity. </p>
     */
    public void updateStoreCreditBalance() {
        String storeCreditBalance = "0";
        AmxIteratorBinding ib =
            (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
        PersistenceObject curPaymentLinePO = (PersistenceObject) object.getInstance();
        String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        // Only the application-scope cache is read here; nothing is fetched when it is absent.
        HashMap<String, String> storeCreditBalances =
            (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

        if ((storeCreditBalances != null) && (!storeCreditBalances.isEmpty())) {
            if ((legalEntityId != null) && (!legalEntityId.isEmpty()))
                storeCreditBalance = storeCreditBalances.get(legalEntityId);
            else
                storeCreditBalance = storeCreditBalances.get("0");
            if ((storeCreditBalance == null) || (storeCreditBalance.isEmpty()))
                storeCreditBalance = "0";
        }
        curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
        // Fires a refresh so the UI shows the new balance.
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    }

}
