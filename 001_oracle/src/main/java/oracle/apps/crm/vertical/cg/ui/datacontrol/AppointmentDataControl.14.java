package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.ScriptingUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.FragmentBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

/**
 * Data control for the appointment flow that creates a payment header and its first payment line
 * in the local collections, then runs the create script events and the payment OPA rule.
 */
public class AppointmentDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS =
        this.getClass();

    private AppUtilBean appUtilBean = new AppUtilBean();
    
    /**
     * Creates a new payment for the account, puts it at the top of the cached detail collection
     * and creates its first line. Returns the new payment's row key, or null when no payment
     * collection could be fetched or building it threw.
     */
    public String createPayment(String accountId, String accountName) {
        String LOG_METHOD = "createPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        FragmentBean  mFragmentBean = new FragmentBean ();
        String pageFragmentName = mFragmentBean.getFragment("__ORACO__PaymentLineDSD_cEditPageDef");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentLineDSDEditLayout}", pageFragmentName);
        
        
        String retPaymentRowKey = null;
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        Object PartyName = userSettingsBean.get("PartyName");
        
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PartyName}", PartyName);
        
        // A missing amount due is taken as "0", so both the payment field and the transient JSON
        // always get a value.
        String amountDue = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.amountDue}");
        if (null == amountDue){
            amountDue = "0";
        }     

        ArrayList<String> queryNamesMaster = new ArrayList<String>();
        if (!isDemoMode()) {
            queryNamesMaster.add("default");
        }
        // This first fetch runs without setting AccountId. The fetch is repeated below only when
        // the collection is still null.
        fetchObjects("__ORACO__PaymentDSD_cDetail", queryNamesMaster, 0, 499, 
                     "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));


        
        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        PersistenceObject curPaymentPO = null;

        if (null == curPayments) {

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }

            // AccountId is put in page flow scope before the second fetch, so it is there while
            // that fetch runs.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.AccountId}",
                                          accountId);
           
            fetchObjects("__ORACO__PaymentDSD_cDetail", queryNames, 0, 499,
                         "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPayments =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
        }


        if (null != curPayments) {
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentPO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentDSD_cDetail"), 
                                          empty,Boolean.valueOf(true));
            // Marking the object as new tells the persistence layer this row has not been stored
            // yet.
            curPaymentPO.setNewObject(true);

            try {
              curPaymentPO.putXXX("__ORACO__PaymentSSN_c", appUtilBean.generateSourceSystemNumber());
              curPaymentPO.putXXX("__ORACO__PaymentSS_c", AppUtilBean.getSourceSystem());
              // This must follow the SSN put above, because the short record name is built from
              // the SSN just stored.
              curPaymentPO.putXXX("RecordName", appUtilBean.generateShortRecordName(curPaymentPO.get("__ORACO__PaymentSSN_c"), 1)); 
              // A local id of the form "((millis))", for example "((1700000000000))".
              // createPaymentLine looks the payment up by this exact string to copy its SSN and
              // SS.
              curPaymentPO.put("Id", "((" + new Date().getTime()+"))"); // default id
              curPaymentPO.put("__ORACO__Account_Id_c", accountId);
             
              curPaymentPO.putXXX("LastUpdateDate", new Date().getTime());
              String currencyCode  = getPriceBookCurrencycode();  
                // With no price book currency, the payment falls back to USD. The same code is
                // passed on to the payment line.
                if(currencyCode == null){
                    currencyCode = "USD";
                }
                curPaymentPO.putXXX("__ORACO__Currency_c", currencyCode);
                curPaymentPO.put("__ORACO__PaymentDate_c", DateTimeUtil.dateToString(new Date()));
                // The amount starts at zero rather than being left unset.
                curPaymentPO.put("__ORACO__Amount_c",new BigDecimal(0)); // Amount need to be initiaized
                curPaymentPO.putXXX("Trans_AmountDue", amountDue);

            String navigatedObject =  (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
                if(null != navigatedObject){
                    // contains("INVOICE") also matches MULTI_INVOICE, so the multi-invoice flow
                    // gets the transient amount due too.
                    if(navigatedObject.toUpperCase().contains("INVOICE") || 
                        navigatedObject.toUpperCase().equals("CREDITLINE")){                        
                        JSONObject mTransientJson = new JSONObject();                             
                        mTransientJson.put("Trans_AmountDue",amountDue);                   
                        curPaymentPO.put("__transientData", mTransientJson.toString());
                    }
                }
                
             // Inserting at index 0 keeps the newest payment first. The create event below is
             // raised for index 0 for the same reason.
             curPayments.add(0, curPaymentPO);

             retPaymentRowKey = curPaymentPO.getKey();
             super.put("__ORACO__PaymentDSD_cDetail", curPayments);

             StringBuilder scriptOutcomeMsges = new StringBuilder();
             // Any messages returned by the on-create scripts are shown to the user in one alert.
             scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentDSD_c", 0));
             
                    if (scriptOutcomeMsges.length() > 0) {
                        String messages = scriptOutcomeMsges.toString();
                        ScriptingUtil.showAlert("Activity", messages);  
                    }
             
             // Only MULTI_INVOICE goes to the multi-invoice line builder. Every other value,
             // including null, builds a single line.
             if(null!=navigatedObject && navigatedObject.toUpperCase().equals("MULTI_INVOICE")){
                 createPaymentLineMultiInvoice(accountId, accountName, (String)curPaymentPO.get("Id"),
                                               (String)curPaymentPO.get("RecordName"),currencyCode);
             }else{
                 createPaymentLine(accountId, accountName, (String)curPaymentPO.get("Id"), (String)curPaymentPO.get("RecordName"),currencyCode);
             }
            } catch (Exception e) {
                // A failure while building the payment is only printed. The method still goes on
                // to the fetch, the rule run and the return, and the row key may already be set.
                e.printStackTrace();                
            }
         }

       // This reuses the master query names, so demo mode again fetches with no named query.
       fetchObjects("CurrenciesSelectOneListOfValues",  queryNamesMaster , 0, 499,
                    "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
       
       checkCreditLinesAmoutDue();
       
        // The map keys are the payment object name and the payment/line child path that the OPA
        // rule is run against.
        HashMap<String, CollectionOfPersistenceObjects> paymentColMap =
            new HashMap<String, CollectionOfPersistenceObjects>();

        paymentColMap.put("__ORACO__PaymentDSD_c", curPayments);
        paymentColMap.put("__ORACO__PaymentDSD_c/__ORACO__PaymentLineDSD_c",
                          (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster"));
        super.executeOPARule("ORA_ACO_PAYMENT", "ORA_ACO_CREATE", "__ORACO__PaymentDSD_c", paymentColMap);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return retPaymentRowKey;

    }


    /**
     * Adds a new payment line for paymentId at the top of the cached line collection. It fills the
     * line's pay-for target from the page flow's navigatedObject and returns the new line's row
     * key, or null.
     */
    public String createPaymentLine(String accountId, String accountName, String paymentId, String paymentName,
                                    String currencyCode) {
        String LOG_METHOD = "createPaymentLine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The lookup lists for the line editor are loaded before the line is built.
        fetchPaymentType();
        fetchPayFor();
        fetchCoupon();
        fetchBankAccountForCheckPayment();

        String retPaymentLineRowKey = null;
        PersistenceObject curPaymentLinePO = null;
        String paymentSSN = null;
        String paymentSS = null;
       

        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");
       
        if (null != curPayments) {            
            for (int i = 0; i < curPayments.size(); i++) {
                String curPaymentId = (String)((PersistenceObject)curPayments.get(i)).get("Id");
                // If several payments share the id, the last match wins. If none matches, the
                // line's SSN and SS stay null.
                if (null != curPaymentId && curPaymentId.equals(paymentId)) {
                    paymentSSN =
                            (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSSN_c");
                    paymentSS = (String)((PersistenceObject)curPayments.get(i)).get("__ORACO__PaymentSS_c");
                }
            }
        }
                
        // "0" is used unless a credit line or invoice context below finds a balance for its legal
        // entity.
        String storeCreditBalance = "0";
        HashMap<String, String> storeCreditBalances = null;
        try{
            storeCreditBalances =
                    (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
           
        }catch(Exception e){
            e.getMessage();
            }
        // If the balances are not cached in application scope, or reading them throws, they are
        // fetched instead.
        if(storeCreditBalances==null){
            storeCreditBalances = fetchStoreCreditBalances();
       }
       
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        if (null == curPaymentLines) {

            ArrayList<String> queryNames = new ArrayList<String>();
            if (!isDemoMode()) {
                queryNames.add("default");
            }

           
           // PaymentId is put in page flow scope before the line fetch, so it is there while that
           // fetch runs.
           AdfmfJavaUtilities.setELValue("#{pageFlowScope.PaymentId}",
                                          paymentId);
           fetchObjects("__ORACO__PaymentLineDSD_cMaster", queryNames, 0,
                        499, "default", TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
            curPaymentLines =
                    (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");
        }
       
        if (null != curPaymentLines) {
            JSONObject empty = Utility.readJsonFromString("{}");
            TypeLibrary tlib = TypeLibrary.getInstance();
            curPaymentLinePO =
                    new PersistenceObject(tlib.getTypeDefinition("__ORACO__PaymentLineDSD_cMaster"),
                                          empty,
                                          Boolean.valueOf(true));
            curPaymentLinePO.setNewObject(true);

            try {
                // Next line number follows the number in the newest line's "Payment N-..." name
                int paymentNum = curPaymentLines.size() + 1;
                if (curPaymentLines.size() > 0) {
                    String firstPaymentName =(String)((PersistenceObject)curPaymentLines.get(0)).get("RecordName");
                    // This takes the text between the first space and the first dash of the newest
                    // line's name. For example, "Payment 7-PAY12" gives "7", so the new line gets
                    // 8. A name without that shape makes substring or parseInt throw, and the
                    // catch below ends the line creation.
                    String firstPaymentNum = firstPaymentName.substring(firstPaymentName.indexOf(" ")+1,firstPaymentName.indexOf("-"));
                    firstPaymentNum = firstPaymentNum.trim();
                    paymentNum = Integer.parseInt(firstPaymentNum);
                    paymentNum++;
                   }
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSSN_c", paymentSSN);
                curPaymentLinePO.putXXX("__ORACO__PaymentLineSS_c", paymentSS);
                // The line number and the number in RecordName are the same value, so the next
                // call can recover it from the name.
                curPaymentLinePO.putXXX("__ORACO__PaymentLineLN_c", paymentNum);
                curPaymentLinePO.put("RecordName", "Payment " + paymentNum + "-" + paymentName);
                curPaymentLinePO.put("Id", "((" + new Date().getTime()+"))");
                
                curPaymentLinePO.put("__ORACO__Account_Id_c", accountId);
                curPaymentLinePO.put("__ORACO__Payment_Id_c", paymentId);
                curPaymentLinePO.put("CurrencyCode", currencyCode); 
                curPaymentLinePO.putXXX("amountValidationFail", false);
                curPaymentLinePO.putXXX("amountValidationMsg", null);
                curPaymentLinePO.putXXX("qtyValidationFail", false);
                curPaymentLinePO.putXXX("qtyValidationMsg", null);
                curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);

                String navigatedObject =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");

                // A credit line payment can carry both credit line and credit note details. Their
                // ids go only into the transient JSON.
                if (null != navigatedObject && navigatedObject.toUpperCase().equals("CREDITLINE")) {

                        curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_CR");
                    
                        HashMap<String, String> creditLineParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.creditLineParams}");

                        String creditLineId = null;

                        if (null != creditLineParamsMap) {
                            creditLineId = creditLineParamsMap.get("CreditLineId");
                            String creditLineName = creditLineParamsMap.get("CreditLineName");
                            String creditLineSS = creditLineParamsMap.get("CreditLineSS");
                            String creditLineSSN = creditLineParamsMap.get("CreditLineSSN");
                            String legalEntityId  = creditLineParamsMap.get("legalEntityId"); 
                            String legalEntityName = creditLineParamsMap.get("legalEntityName"); 
                            
                            curPaymentLinePO.put("__ORACO__PayToCreditLine_c", creditLineName);
                            curPaymentLinePO.put("__ORACO__ForCreditLineSS_c", creditLineSS);
                            curPaymentLinePO.put("__ORACO__ForCreditLineSSN_c", creditLineSSN);
                            curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                            curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                            // The balance is looked up by the legal entity id, or under key "0"
                            // when there is no id. A missing or empty entry becomes "0". This
                            // overwrites the default put above.
                            if(storeCreditBalances!=null && !storeCreditBalances.isEmpty()){
                                if(legalEntityId!=null && !legalEntityId.isEmpty()){
                                    storeCreditBalance = storeCreditBalances.get(legalEntityId);
                                }
                                else{
                                    storeCreditBalance = storeCreditBalances.get("0");    
                                }
                                
                                if(storeCreditBalance==null || storeCreditBalance.isEmpty()){
                                    storeCreditBalance = "0";
                                }
                             curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);   
                            }
                            
                        }

                        HashMap<String, String> creditNoteParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.creditNoteParams}");
                    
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
                    
                        JSONObject mTransientJson = new JSONObject();

                        if(null!=creditLineId){
                            mTransientJson.put("Trans_CreditLineId",creditLineId);
                        }
                        if(null!=creditNoteId){
                            mTransientJson.put("Trans_CreditNoteId",creditNoteId);
                        }
                        curPaymentLinePO.put("__transientData", mTransientJson.toString());
                  
                    
                }

                // CREDITLINE does not contain INVOICE, so at most one of these two blocks sets
                // PayFor and the transient data.
                if (null != navigatedObject && navigatedObject.toUpperCase().contains("INVOICE")) {
                        
                        curPaymentLinePO.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
                    
                        HashMap<String, String> invoiceParamsMap =
                            (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.invoiceParams}");
                        String invoiceId = null;
                        if (null != invoiceParamsMap) {
                            invoiceId = invoiceParamsMap.get("InvoiceId");
                            String invoiceName = invoiceParamsMap.get("InvoiceName");
                            String invoiceSS = invoiceParamsMap.get("InvoiceSS");
                            String invoiceSSN = invoiceParamsMap.get("InvoiceSSN");
                            String legalEntityId  = invoiceParamsMap.get("legalEntityId"); 
                            String legalEntityName = invoiceParamsMap.get("legalEntityName"); 
                            
                            curPaymentLinePO.put("__ORACO__PayToInvoice_c", invoiceName);
                            curPaymentLinePO.put("__ORACO__InvoiceSS_c", invoiceSS);
                            curPaymentLinePO.put("__ORACO__InvoiceSSN_c", invoiceSSN);
                            curPaymentLinePO.put("__ORACO__LegalEntity_Id_c", legalEntityId);
                            curPaymentLinePO.put("__ORACO__LegalEntity_c", legalEntityName);
                            if(storeCreditBalances!=null && !storeCreditBalances.isEmpty()){
                                if(legalEntityId!=null && !legalEntityId.isEmpty()){
                                    storeCreditBalance = storeCreditBalances.get(legalEntityId);
                                }
                                else{
                                    storeCreditBalance = storeCreditBalances.get("0");    
                                }
                                
                                if(storeCreditBalance==null || storeCreditBalance.isEmpty()){
                                    storeCreditBalance = "0";
                                }
                              curPaymentLinePO.putXXX("storeCreditBalance", storeCreditBalance);   
                            }
                            
                        }


                        JSONObject mTransientJson = new JSONObject();
                        if(null!=invoiceId){
                            mTransientJson.put("Trans_InvoiceId",invoiceId);
                        }
                        curPaymentLinePO.put("__transientData", mTransientJson.toString());
                  
                    
                }

                // The new line goes first, which is the line that the numbering above reads on the
                // next call.
                curPaymentLines.add(0, curPaymentLinePO);

                super.put("__ORACO__PaymentLineDSD_cMaster", curPaymentLines);
                retPaymentLineRowKey = curPaymentLinePO.getKey();


                // The new line's Id is stored as the expanded row.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", curPaymentLinePO.get("Id"));
                
                StringBuilder scriptOutcomeMsges = new StringBuilder();
                scriptOutcomeMsges.append(raiseOnCreateEvent("__ORACO__PaymentLineDSD_c", 0));
                
                       if (scriptOutcomeMsges.length() > 0) {
                           String messages = scriptOutcomeMsges.toString();
                           ScriptingUtil.showAlert("Activity", messages);  
                       }
                
                // The provider refresh and the flushed data change event make the UI show the new
                // line without a refetch.
                providerChangeSupport.fireProviderRefresh("__ORACO__PaymentLineDSD_cMaster");
                AdfmfJavaUtilities.flushDataChangeEvent();
           } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This runs after the try block, so the count is published even when creating the line
        // failed.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineRowCount}",
                                      curPaymentLines.size());

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return retPaymentLineRowKey;
    }

}
