package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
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
 * Data control for payment lines and store credit balances; store credit balances are cached in
 * application scope as a map from legal entity id to amount string, with "0" as the key for
 * records that have no legal entity.
 */
public class AppointmentDataControl extends CGBaseDataControl
{
    private final Class LOG_CLASS = this.getClass();

    //Function to create a payment line record corresponding to a invoice


    /**
     * Creates PaymentLine for one or more invoices
     * @param accountId - Account Id
     * @param accountName - Account name
     * @param paymentId - Payment id against which record payment lines are created
     * @param paymentName - Payment name
     * @param currencyCode - currency code
     * @return row key of newly created payment line
     */
    public String createPaymentLineMultiInvoice(String accountId, String accountName, String paymentId, String paymentName, String currencyCode)
    {
        final String LOG_METHOD = "createPaymentLineMultiInvoice()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);

        fetchPaymentType();
        fetchPayFor();
        fetchCoupon();
        fetchBankAccountForCheckPayment();

        // The row key to be returned from this function
        String retPaymentLineRowKey = null;

        //The payment line most recently created
        PersistenceObject curPaymentLinePO = null;

        //Payment to which the payment line belongs
        String paymentSSN = null;
        String paymentSS = null;

        //retrieve SSN and SS for payment
        CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

        if (null != curPayments)
        {
            for (int i=0; i<curPayments.size(); i++)
            {
                String curPaymentId = (String)((PersistenceObject)curPayments.get(i)).get("Id");

                if (null != curPaymentId && curPaymentId.equals(paymentId))
                {
                    paymentSSN = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSSN_c");
                    paymentSS = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSS_c");
                }
            }
        }
        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances  = null;
        try {
            // Any failure reading the cached balances is swallowed; a null result triggers a fresh
            // fetch below.
            storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        } catch (Exception e) {
            e.getMessage();
        }
        if (storeCreditBalances == null) {
            storeCreditBalances = fetchStoreCreditBalances();
        }
        //Read the payment line collection in the master provider
        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        // Fetch the payment lines when they are not loaded yet
        if (null == curPaymentLines)
        {
            //Create a new paymentLines collection
            ArrayList<String> queryNames = new ArrayList<String>();

            if (!isDemoMode())
            {
                queryNames.add("default");
            }

            // The payment id is placed in page flow scope before the fetch, presumably so the
            // query can filter by it.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}", paymentId);
            fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0, 499, "default",
                         TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        }
        ArrayList<String> payLineIds = new ArrayList<String>();
        if (null != curPaymentLines)
        {
            // Expects the invoice list to be set in application scope before this call; it is
            // dereferenced without a null check.
            ArrayList<HashMap<String, String>> invoiceParamsMapList = (ArrayList)AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParamsList}");
            // One payment line is created per invoice parameter map; a null entry still yields a
            // line, just without invoice fields.
            for (int idx = 0; idx < invoiceParamsMapList.size(); idx++) {
                JSONObject empty = Utility.readJsonFromString("{}");
                TypeLibrary tlib = TypeLibrary.getInstance();
                curPaymentLinePO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"),
                                                         empty, true);
                curPaymentLinePO.setNewObject(true);

                // Any failure while building one line, such as a record name without a space or
                // hyphen or a non-numeric number, is printed and skips only that line; the
                // remaining invoices are still processed.
                try
                {
                    //Have a dummy payment number
                    int paymentNum = curPaymentLines.size() + 1;

                    // With no existing lines the number is size + 1, i.e. 1; otherwise it is one
                    // more than the number parsed from the first line's name.
                    if (curPaymentLines.size() > 0)
                    {
                        String firstPaymentName = (String)((PersistenceObject)curPaymentLines.get(0)).get("RecordName");
                        // The payment number is the text between the first space and the first
                        // hyphen of the first line's name, e.g. "Payment 3-PAY01" gives "3". New
                        // lines are inserted at index 0, so the first line holds the highest
                        // number so far.
                        String firstPaymentNum = firstPaymentName.substring(firstPaymentName.indexOf(" ")+1, firstPaymentName.indexOf("-"));

                        //trim leading and trailing whitespace characters
                        firstPaymentNum = firstPaymentNum.trim();
                        paymentNum = Integer.parseInt(firstPaymentNum);

                        //Increment payment number
                        paymentNum++;
                    }
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c",paymentSSN);
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c",paymentSS);
                    curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);

                    //Set name for new payment
                    curPaymentLinePO.put("RecordName", "Payment " +paymentNum+ "-" + paymentName);
                    // The temporary id is the current time in milliseconds wrapped in double
                    // parentheses. Lines created within the same millisecond get the same id.
                    curPaymentLinePO.put("Id", "((" + (new Date().getTime()) + "))");

                    curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                    curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);

                    curPaymentLinePO.put("CurrencyCode", currencyCode);

                    // Add pre-defined transient attributes for amount and quantity validation
                    curPaymentLinePO.putXXX("amountValidationFail", false);
                    curPaymentLinePO.putXXX("amountValidationMsg", null);
                    curPaymentLinePO.putXXX("qtyValidationFail", false);
                    curPaymentLinePO.putXXX("qtyValidationMsg", null);
                    // Starts at "0" for the first invoice; later invoices start with whatever
                    // balance the previous invoice's legal entity resolved to, unless it is
                    // overwritten below.
                    curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                    //Make Pay/Refund field as Payment
                    curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");

                    // Read the invoice details from the invoice parameters
                    HashMap<String, String> invoiceParamsMap = invoiceParamsMapList.get(idx);
                    String invoiceId = null;
                    if (null != invoiceParamsMap)
                    {
                        invoiceId = invoiceParamsMap.get("InvoiceId");
                        String invoiceName = invoiceParamsMap.get("InvoiceName");
                        String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                        String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                        String legalEntityId = invoiceParamsMap.get("legalEntityId");
                        String legalEntityName = invoiceParamsMap.get("legalEntityName");

                        // Write the above values to current payment line record
                        curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                        curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                        curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                        curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                        curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                       
                        // The balance is looked up by legal entity id, falling back to key "0"
                        // when the invoice has none; a missing or empty value becomes "0". If the
                        // map is null or empty, the line keeps the value set above.
                        if ((null != storeCreditBalances) && (!storeCreditBalances.isEmpty())) {
                            if ((null != legalEntityId) && (!legalEntityId.isEmpty())) {
                                storeCreditBalance = storeCreditBalances.get(legalEntityId);
                            } else {
                                storeCreditBalance = storeCreditBalances.get("0");
                            }
                            if ((null == storeCreditBalance) || (storeCreditBalance.isEmpty())) {
                                storeCreditBalance = "0";
                            }
                            curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
                        }
                    }

                    // Create transient filter data for the payment line record
                    JSONObject mTransientJson = new JSONObject();
                    if (null != invoiceId)
                    {
                        mTransientJson.put("Trans_InvoiceId", invoiceId);
                    }

                    // Store the transient data with the payment line record
                    curPaymentLinePO.put("__transientData", mTransientJson.toString());

                    //Add the payment line to the PaymentLine collection
                    curPaymentLines.add(0, curPaymentLinePO);
                    // Record names are collected so the new lines can be found again by name after
                    // the collection is stored back.
                    payLineIds.add((String) curPaymentLinePO.get("RecordName"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            //Update the content of the payment list again in the data control
            super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);

            //Raise oncreate event defined in the payment line record
            StringBuilder scriptOutcomeMsgs = new StringBuilder();

            // The on-create event is raised with each new line's current index in the collection.
            // Lines are matched by name, so the first line with an equal name wins.
            for (int j = 0; j < payLineIds.size(); j++) {
                for (int i=0; i<curPaymentLines.size(); i++) {
                    if (payLineIds.get(j).equals(((String)((PersistenceObject)curPaymentLines.get(i)).get("RecordName")))) {
                        scriptOutcomeMsgs.append(raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", i));
                        break;
                    }
                }
            }
            if (scriptOutcomeMsgs.length() > 0) {
                String messages = scriptOutcomeMsgs.toString();
                ScriptingUtil.showAlert("Activity", messages);
            }

            // Returns the key of the line created last. If the final iteration threw, this is
            // still the key of that unfinished line, which was never added.
            retPaymentLineRowKey = curPaymentLinePO.getKey();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
            //Update the provider of the payment lines to let it know that data changed
            providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
            AdfmfJavaUtilities.flushDataChangeEvent();
        }
        // This runs even when the payment line collection could not be loaded.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}", curPaymentLines.size());
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);

        return retPaymentLineRowKey;
    }

    //Sums the amount due across all credit lines and stores the total in the page flow scope
    public void checkCreditLinesAmoutDue() {
        final String LOG_METHOD = "checkCreditLinesAmoutDue()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);

       ArrayList<String> queryNames1 = new ArrayList<String>();

       if (!isDemoMode())
       {
           queryNames1.add("default");
       }

       fetchObjects("__ORACO__CreditLineDSD_cMaster", queryNames1, 0, 499, "default",
                    TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));

        //Read the credit lines in the master provider
        CollectionOfPersistenceObjects creditLineCollection = (CollectionOfPersistenceObjects) super.get("__ORACO__CreditLineDSD_cMaster");

        PersistenceObject creditLine = null;
        // Empty or missing amounts count as zero.
        BigDecimal totalCLineAmountDue = new BigDecimal(0);

        for (int i=0; i<creditLineCollection.size(); i++)
        {
            creditLine = (PersistenceObject) creditLineCollection.get(i);
            String amountDue = (String) creditLine.get("__ORACO__AmountDue_c");
            if (null == amountDue || "".equals(amountDue)) {
                amountDue = "0";
            }
            BigDecimal amtDue = new BigDecimal(amountDue);
            totalCLineAmountDue = totalCLineAmountDue.add(amtDue);
        }

        // Only the integer part of the total is stored; intValue truncates, e.g. 12.75 becomes 12.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.totalCLineAmountDue}", totalCLineAmountDue.intValue()) ;
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
    }

    /**
     * Sets the store credit balance of the current payment line from the balance of its legal entity
     */
    public void updateStoreCreditBalance() {
        // Defaults to "0" when no balances are cached, and when the entity has no entry or an
        // empty value.
        String storeCreditBalance = "0";
        AmxIteratorBinding ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
        PersistenceObject curPaymentLinePO = (PersistenceObject) object.getInstance();
        String legalEntityId = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
        HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        if ((null != storeCreditBalances) && (!storeCreditBalances.isEmpty())) {
            if ((null != legalEntityId) && (!legalEntityId.isEmpty())) {
                storeCreditBalance = storeCreditBalances.get(legalEntityId);
            } else {
                storeCreditBalance = storeCreditBalances.get("0");
            }
            if ((null == storeCreditBalance) || (storeCreditBalance.isEmpty())) {
                storeCreditBalance = "0";
            }
        }
        curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);
        providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
    }

    /**
     * Restores input(or the original amount present in payment line record) back to the store credit balance
     * @param curPaymentLinePO - the input value which has to be restored to store credit balance
     * @param isCreate - when false, the store credit records are updated and committed as well
     */
    private void restoreStoreCreditBalance(PersistenceObject curPaymentLinePO, boolean isCreate) {
        try {
            HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            String oldAmount = (String)curPaymentLinePO.get("__ORACO__Amount_c");
            if ((null == oldAmount) || (oldAmount.isEmpty()) || (oldAmount.equals("0"))) {
                return;
            }
            BigDecimal restoreDiff = new BigDecimal(oldAmount);
            String legalEntityId = (String)curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            if ((null == legalEntityId) || (legalEntityId.isEmpty())) {
                legalEntityId = "0";
            }
            BigDecimal oldBalance = new BigDecimal(storeCreditBalances.get(legalEntityId));
            BigDecimal newBalance = oldBalance.add(restoreDiff);
            storeCreditBalances.put(legalEntityId, newBalance.toString());
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);
            // Lines of the same entity shown on the page are refreshed before the store credit
            // records are touched.
            updateStoreCreditBalanceAcrossPaymentLines(curPaymentLinePO);
            if (!isCreate) {
                ArrayList<String> queryNames = new ArrayList<String>();
                queryNames.add("default");
                // Only the first 21 store credit records, indexes 0 to 20, are searched.
                super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 20, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                CollectionOfPersistenceObjects storeCreditPOS = (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
                for(int index = 0; index < storeCreditPOS.size(); index++){   
                    String scLegalEntityId =
                        (String)((PersistenceObject)storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");
                    if ((null == scLegalEntityId) || (scLegalEntityId.isEmpty())) {
                        scLegalEntityId = "0";
                    }
                    if ((null == legalEntityId) || (legalEntityId.isEmpty())) {
                        legalEntityId = "0";
                    }
                    // legalEntityId has already been normalised to "0", so only the first
                    // condition can match; the first record with the same entity receives the new
                    // balance, and the change is then committed.
                    if (((null != legalEntityId) && (legalEntityId.equals(scLegalEntityId))) || ((null == legalEntityId) && (scLegalEntityId.equals("0")))) {
                        String newBalanceAmount = storeCreditBalances.get(scLegalEntityId);
                        ((PersistenceObject)storeCreditPOS.get(index)).put("__ORACO__Amount_c", newBalanceAmount);
                        break;
                    }
                }
                super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                super.commitType("__ORACO__StoreCredit_cMaster");
            }
        } catch(Exception e) {
            e.getMessage();
        }
    }

    /**
     * Updates the store credit balance across all payment lines of the same legal entity whose payment type is ORA_ACO_PAYMENT_TYPE_STORECR
     * @param curPaymentLinePO - The payment line whose amount is being updated
     */
    public void updateStoreCreditBalanceAcrossPaymentLines(PersistenceObject curPaymentLinePO) {
        try {
            HashMap<String, String> storeCreditBalances = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
            AmxIteratorBinding ib = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
            String curPaymentLineLE = (String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
            if ((null == curPaymentLineLE) || (curPaymentLineLE.isEmpty())) {
                curPaymentLineLE = "0";
            }
            BasicIterator iter = ib.getIterator();
            iter.first();
            // The loop reads the current row rather than using the index, so first() and next()
            // decide which row is read.
            for(int i=0;i<iter.getTotalRowCount();i++) {
                ConcreteJavaMapObject cjmo = (ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) cjmo.getInstance();
                String paymentType = (String) po.get("__ORACO__Type_c");
                if ((null != paymentType) && (paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR"))) {
                    String paymentLineLE = (String) po.get("__ORACO__LegalEntity_Id_c");
                    String oldStoreCreditBalance = (String)po.get("storeCreditBalance");
                    if ((null == paymentLineLE) || (paymentLineLE.isEmpty())) {
                        paymentLineLE = "0";
                    }
                    if (paymentLineLE.equals(curPaymentLineLE)) {
                        String newStoreCreditBalance = storeCreditBalances.get(paymentLineLE);
                        po.putXXX("storeCreditBalance", newStoreCreditBalance);
                        po.propertyChangeSupport.firePropertyChange("storeCreditBalance", oldStoreCreditBalance, newStoreCreditBalance);
                    }
                }
                iter.next();
            }
            iter.setCurrentRowWithKey(curPaymentLinePO.getKey());
        } catch(Exception e) {
            e.getMessage();
        }
    }

    /**
     * Fetches the following attributes from the store credit record
     * <ul>
     * <li>Amount</li>
     * <li>Legal Entity Id</li>
     * </ul>
     * @return store credit balances - The above data attributes are returned as a HashMap where Legal Entity is returned as
     * key, while the Amount is returned as its corresponding value
     */
    private HashMap<String,String> fetchStoreCreditBalances() {
        HashMap<String, String> storeCreditBalances = null;
        try {
            ArrayList<String> queryNames = new ArrayList<String>();
            queryNames.add("default");
            super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames, 0, 20, "default", TypeLibrary.DATA_FETCH_SOURCE.BOTH);
            CollectionOfPersistenceObjects storeCredit =
                (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
            if ((null != storeCredit) && (!storeCredit.isEmpty())) {
                storeCreditBalances = new HashMap<String, String>();
                for (PersistenceObject storeCreditPO : storeCredit) {
                    String storeCreditBal = (String) storeCreditPO.get("__ORACO__Amount_c");
                    String storeCreditAssocLE =
                        (String) storeCreditPO.get("__ORACO__LegalEntity_Id_c");
                    if ((null == storeCreditAssocLE) || (storeCreditAssocLE.isEmpty())) {
                        storeCreditAssocLE = "0";
                    }
                    storeCreditBalances.put(storeCreditAssocLE, storeCreditBal);
                }
            }
        } catch (Exception ex) { 
            ex.getMessage();
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);
        return storeCreditBalances;
    }
}
