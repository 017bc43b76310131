package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

import java.math.BigDecimal;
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
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class CGTabletDataControl extends CGBaseDataControl {

    private AppUtilBean appUtilBean = new AppUtilBean();

    private final Class LOG_CLASS = this.getClass();
/*
      Commits an edited Payment header and its Payment Lines.
      Credit line and credit note balances are adjusted for the changed
      Payment Lines before the Payment Lines are committed.
     */
    public boolean commitPaymentEdit(String paymentId) {
                          String LOG_METHOD = "commitPaymentEdit()";
                          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            StringBuilder scriptOutcomeMsges=new StringBuilder();
            boolean scriptFail=false;
            CollectionOfPersistenceObjects curPayments= null;
            //Script before Saving 
            if(!raiseBeforeSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges)){
                //Committing Payment DSD.
                super.commitType("__ORACO__PaymentDSD_cDetail");
                //Script After Saving
                raiseAfterSaveEvent("__ORACO__PaymentDSD_c", "__ORACO__PaymentDSD_cDetail", 0, scriptOutcomeMsges);
            }
            else scriptFail=true;
            if(scriptOutcomeMsges.length()>0){
                String messages=scriptOutcomeMsges.toString();
                ScriptingUtil.showAlert("Activity",messages);
                if(scriptFail) return false;
            }
            // The header collection is read again after the commit, and its first row is taken as
            // the edited Payment.
            curPayments = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentDSD_cDetail");

            //Getting the newly created payment id and setting it on the pageflowscope
            String newPaymentId = (String)((PersistenceObject)curPayments.get(0)).get("Id");
            // The committed header id is exposed to later pages through the page flow scope.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentId}",newPaymentId);

            //Fetching The Payment Line Objects
            CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects)super.get("__ORACO__PaymentLineDSD_cMaster");

            // Setting the new payment ID to Payment lines and iterating on payment lines.
            if(null!=curPaymentLines && curPaymentLines.size()>0) {
                for(int i=0;i<curPaymentLines.size();i++) {
                    String curPaymentId =(String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Payment_Id_c");
                    String curPaymentLineId=(String)((PersistenceObject)curPaymentLines.get(i)).get("Id");
                    //Setting the selected payment id to Payments
                    if(!newPaymentId.equals(curPaymentId))
                        ((PersistenceObject)curPaymentLines.get(i)).put("__ORACO__Payment_Id_c",newPaymentId);
                    String payType = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Type_c");
                    //When the Payment Type is Credit line type
                    if(null!=payType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType)
                       && (((PersistenceObject)curPaymentLines.get(i)).isNewObject() || ((PersistenceObject)curPaymentLines.get(i)).isDirty())) {
                        //Credit Line Specific transient data
                        String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                        JSONObject mTransientJson=new JSONObject();
                        if(null!=mTransientData && mTransientData.length()>0)
                            mTransientJson = Utility.readJsonFromString(mTransientData);
                        //Current Credit Line Id
                        String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                        //Previous Credit Line
                        String prevCreditLineId = null;
                        // JSONObject.get throws when the key is absent. The empty catch turns a
                        // missing previous id into null, which the branches below read as
                        // "unchanged".
                        try{
                            prevCreditLineId = (String)mTransientJson.get("Trans_PrevPayTypeCreditLineId");
                        }catch(Exception e) {}
                        // Getting current credit line Amount
                        String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                        BigDecimal curAmount = new BigDecimal(payLineAmount);
                        //If the credit lines is newly created and credit line type is selected directly.
                        if(((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                            // A new Payment Line has no previous value in the database, so its
                            // full amount is applied to the selected credit line.
                            incrementWithCreditLine(creditLineId, curAmount, true);
                        }
                        else{
                            //Getting the previous field values for Amount and Payment type
                            String prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                       "__ORACO__Type_c");
                            String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                         "__ORACO__Amount_c");
                            // A missing previous amount is treated as zero, so the comparison
                            // falls back to applying the whole current amount.
                            if(null==prevAmountStr) prevAmountStr="0";
                            BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                            //When the previous payment type was credit line type
                            if(null!= prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                //Update with new amount in new Credit Line and reverse to old Credit Line
                                if(null!=prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                    // The credit line was switched: the old credit line gets back
                                    // its full previous amount and the new one takes the full
                                    // current amount. A single difference would leave both
                                    // balances wrong.
                                    prevAmount=prevAmount.negate();
                                    incrementWithCreditLine(prevCreditLineId,prevAmount,true);
                                    //Removing the previous credit line transient data after updating
                                    mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                                    //Adding the transient credit line to Payment Line JSO.
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                    incrementWithCreditLine(creditLineId,curAmount,true);
                                }
                                //Credit Lines are same
                                if(null==prevCreditLineId) {
                                    // Credit line unchanged: only the change in amount is applied,
                                    // e.g. a previous amount of 50 edited to 80 applies 30, and 80
                                    // edited to 50 applies -20.
                                    BigDecimal diffAmount=curAmount.subtract(prevAmount);
                                    incrementWithCreditLine(creditLineId, diffAmount,false);
                                }
                            }
                            //Add the new amount - Previous payment lines was any other Payment type
                            if(null!=prevPayType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                                // The line has just become a credit line payment, so there is
                                // nothing to reverse and the full amount is applied.
                                incrementWithCreditLine(creditLineId,curAmount,true);
                            }
                        }
                    }
                    //Reversing the credit line amount when an edited Payment line is no longer of Credit Line payment type
                    if(null!=payType && !"ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType) && !((PersistenceObject)curPaymentLines.get(i)).isNewObject()
                       && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                        //Getting the previous payment type
                        String prevPayType = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c", "__ORACO__Type_c");
                        // Only lines that were credit line payments before the edit need a
                        // reversal. Lines that were never credit line payments leave credit
                        // balances alone.
                        if(null!=prevPayType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(prevPayType)) {
                            String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                            JSONObject mTransientJson=new JSONObject();
                            if(null!=mTransientData && mTransientData.length()>0)
                                mTransientJson = Utility.readJsonFromString(mTransientData);
                            String creditLineId = (String)mTransientJson.get("Trans_PayTypeCreditLineId");
                            //Removing credit line id transient data after updating the value
                            mTransientJson.remove("Trans_PayTypeCreditLineId");
                            mTransientJson.remove("Trans_PrevPayTypeCreditLineId");
                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                            String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                         "__ORACO__Amount_c");
                            BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                            // The negated previous amount gives back exactly what this line took
                            // from the credit line, e.g. a stored 40 becomes -40.
                            prevAmount=prevAmount.negate();
                            incrementWithCreditLine(creditLineId,prevAmount,true);

                        }
                    }
                    //Decreasing credit note value because of the Payment Lines have a Payment type of cash, check or eft
                    if(null!=payType && ("ORA_ACO_PAYMENT_TYPE_CASH".equals(payType)||
                                         "ORA_ACO_PAYMENT_TYPE_CHECK".equals(payType)||
                                         "ORA_ACO_PAYMENT_TYPE_ET".equals(payType))) {
                        // Credit balances change here only for cash, check and EFT lines. Other
                        // payment types were handled by the credit line branches above.
                        String payFor = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                        // Credit Note Transactions
                        if("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                            String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                            JSONObject mTransientJson=new JSONObject();
                            if(null!=mTransientData && mTransientData.length()>0)
                                mTransientJson = Utility.readJsonFromString(mTransientData);
                            String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                            String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                            //Getting previous Credit Line and Credit Note Details
                            String prevCreditLineId=null,prevCreditNoteId=null;
                            // As with the credit line ids, an absent previous credit line or
                            // credit note id is left as null and means "not changed".
                            try{
                                prevCreditLineId = (String)mTransientJson.get("Trans_PrevCreditLineId");
                            }catch(Exception e){}
                            try{
                                prevCreditNoteId = (String)mTransientJson.get("Trans_PrevCreditNoteId");
                            }catch(Exception e){}
                            String payLineAmount = (String)((PersistenceObject)curPaymentLines.get(i)).get("__ORACO__Amount_c");
                            BigDecimal curAmount = new BigDecimal(payLineAmount);
                            //New Payment line is being added directly through the Payment Form
                            if(((PersistenceObject)curPaymentLines.get(i)).isNewObject()) {
                                decrementWithCreditLineCreditNote(creditLineId,creditNoteId,curAmount,true);
                            }
                            //Getting the values previously set for the payment line object in DB
                            else{
                                //getting the previous values of Pay For and Amount
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                          "__ORACO__PayFor_c");
                                String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                             "__ORACO__Amount_c");
                                if(null== prevAmountStr) prevAmountStr="0";
                                BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                //The previous pay for was credit and existing Credit Note & Credit Line are not the same
                                if(null!= prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    // Credit line changed: the full previous amount is reversed
                                    // against the old credit line and note before the full current
                                    // amount is applied to the new pair. The order matches the
                                    // credit line case above.
                                    if(null!=prevCreditLineId && !prevCreditLineId.equals(creditLineId)) {
                                        prevAmount=prevAmount.negate();
                                        decrementWithCreditLineCreditNote(prevCreditLineId,prevCreditNoteId,prevAmount,true);
                                        //Removing the previous credit line and credit note ids from Payment Lines
                                        mTransientJson.remove("Trans_PrevCreditLineId");
                                        mTransientJson.remove("Trans_PrevCreditNoteId");
                                        ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                        decrementWithCreditLineCreditNote(creditLineId,creditNoteId,curAmount,true);
                                    }
                                    //The credit line has not been changed
                                    if(null==prevCreditLineId) {
                                        //Credit notes is changed
                                        if(null!=prevCreditNoteId && !prevCreditNoteId.equals(creditNoteId)) {
                                            prevAmount=prevAmount.negate();
                                            decrementWithCreditLineCreditNote(creditLineId, prevCreditNoteId,prevAmount ,true);			                    	
                                            //Removing the previous credit note id
                                            mTransientJson.remove("Trans_PrevCreditNoteId");
                                            ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                            decrementWithCreditLineCreditNote(creditLineId, creditNoteId,curAmount ,true);
                                        }
                                        //Credit Note is not changed
                                        else{
                                            // Same credit line and note: only the difference is
                                            // applied, e.g. 100 edited to 70 passes -30.
                                            BigDecimal diffAmount = curAmount.subtract(prevAmount);
                                            decrementWithCreditLineCreditNote(creditLineId,creditNoteId,diffAmount,true);
                                        }			                    
                                    }
                                }
                                //Previous pay for was not credit
                                if(null!=prevPayFor && !"ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor) ) {
                                    decrementWithCreditLineCreditNote(creditLineId, creditNoteId, curAmount,true);
                                }			                
                            }
                        }
                        else{
                            // An existing cash, check or EFT line that was paying a credit note
                            // and now pays for something else has its previous amount reversed.
                            // All credit ids are removed from its transient data.
                            if(!((PersistenceObject)curPaymentLines.get(i)).isNewObject() && ((PersistenceObject)curPaymentLines.get(i)).isDirty()) {
                                String prevPayFor = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                          "__ORACO__PayFor_c");
                                if(null!=prevPayFor && "ORA_ACO_PAYMENT_LINE_FOR_CR".equals(prevPayFor)) {
                                    String mTransientData = (String)((PersistenceObject)curPaymentLines.get(i)).getTransientData();
                                    JSONObject mTransientJson=new JSONObject();
                                    if(null!=mTransientData && mTransientData.length()>0)
                                        mTransientJson = Utility.readJsonFromString(mTransientData);
                                    String creditLineId = (String)mTransientJson.get("Trans_CreditLineId");
                                    String creditNoteId = (String)mTransientJson.get("Trans_CreditNoteId");
                                    //Removing credit line id transient data after updating the value
                                    mTransientJson.remove("Trans_CreditLineId");
                                    mTransientJson.remove("Trans_CreditNoteId");
                                    mTransientJson.remove("Trans_PrevCreditLineId");
                                    mTransientJson.remove("Trans_PrevCreditNoteId");
                                    ((PersistenceObject)curPaymentLines.get(i)).put("__transientData",mTransientJson.toString());
                                    String prevAmountStr = getPreviousFieldvalue(curPaymentLineId,"__ORACO__PaymentLineDSD_c",
                                                                                 "__ORACO__Amount_c");
                                    if(null==prevAmountStr) prevAmountStr="0";
                                    BigDecimal prevAmount = new BigDecimal(prevAmountStr);
                                    prevAmount=prevAmount.negate();
                                    decrementWithCreditLineCreditNote(creditLineId,creditNoteId,prevAmount,true);
                                }
                            }	                    
                        }
                    }
                }
            } 
            //Setting the Payment Lines Collection to the Data Control
            super.put("__ORACO__PaymentLineDSD_cMaster",curPaymentLines);
            //Cleanup of Credit Line and Credit Note Variable  from Application Credit Note Params
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditLineParams}",null);
            AdfmfJavaUtilities.setELValue("#{applicationScope.creditNoteParams}",null);
            //Cleanup of Invoice Param from application Scope
            AdfmfJavaUtilities.setELValue("#{applicationScope.invoiceParams}",null);
            
            // The flag is reused for the Payment Line scripts. The header scripts already passed
            // if execution reached this point.
            scriptFail=false;
            //PaymentTableLine -script before Save
            
            HashSet<Object> dirtyIds= new HashSet<Object> ();
            StringBuilder scriptOutcomeMsgs=new StringBuilder();
            // Payment Lines are committed only when no before-save script on the changed rows
            // fails. The after-save scripts run on the same set of dirty ids.
            if(!raiseBeforeSaveMultiRow(curPaymentLines, dirtyIds, "RecordName", 
                                        "__ORACO__PaymentLineDSD_c", 
                                        "__ORACO__PaymentLineDSD_cMaster", scriptOutcomeMsgs)){
     
                super.commitType("__ORACO__PaymentLineDSD_cMaster");
                //PaymentTab -Script after Save
                raiseAfterSaveMultiRow(curPaymentLines, dirtyIds, "RecordName",
                                       "__ORACO__PaymentLineDSD_c", 
                                       "__ORACO__PaymentLineDSD_cMaster", scriptOutcomeMsgs);
            }
            else scriptFail=true;
    
            // Unlike the header step, the alert is raised even when the message buffer is empty.
            ScriptingUtil.showAlert("Activity",scriptOutcomeMsgs.toString());
        
            if(scriptFail) return false;
            //Copying the signature to existing Payment Attachment or creating a new attachment object
            String objectName = "Payment";
            // The signature is attached only after both the header and the lines were committed
            // without a script failure.
            copySignatureToAttachment((PersistenceObject)curPayments.get(0), objectName, Boolean.TRUE);
            
        }catch(Exception e) {
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return true;
    }

    /**
       Creates a Store Credit Transaction for the Payment Line when a Payment is being created, otherwise updates
       the amount of the matching credit Store Credit Transaction when the Payment Line amount has changed.
     */
    private void createStoreCreditTransactionForPayment(PersistenceObject paymentLinePO) {
        String LOG_METHOD = "createStoreCreditTransactionForPayment()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        HashMap<String,String> storeCreditBalances = (HashMap<String,String>)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        /*
         *Creating a store credit transaction object out of Payment Line
         */
        try{
            CollectionOfPersistenceObjects storeCreditTransPOS =(CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            if(null==storeCreditTransPOS) {
                ArrayList<String> queryNames = new ArrayList<String>();
                // Outside demo mode the fetch uses the "default" query. In demo mode no query name
                // is passed.
                if(!isDemoMode())
                    queryNames.add("default");        
                // Rows 0 through 499 are requested. This fetch runs only when the data control
                // does not yet hold the collection.
                fetchObjects( "__ORACO__StoreCreditTrans_cMaster", queryNames,
                             0,499, "default",
                             TypeLibrary.DATA_FETCH_SOURCE.valueOf(getDataFetchPolicy()));
                storeCreditTransPOS =(CollectionOfPersistenceObjects)super.get("__ORACO__StoreCreditTrans_cMaster");
            }
            if(storeCreditTransPOS!=null) {
                // In create mode each Payment Line gets a new credit-type Store Credit Transaction
                // carrying its amount, account and legal entity.
                Boolean isCreate = (Boolean)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
                if(null!=isCreate && isCreate.booleanValue()) {
                    JSONObject empty =  Utility.readJsonFromString("{}");
                    TypeLibrary tlib = TypeLibrary.getInstance();
                    PersistenceObject storeCreditTransPO = new PersistenceObject(tlib.getTypeDefinition("__ORACO__StoreCreditTrans_cMaster"),empty,true);
                    //Setting store credit transaction flag
                    storeCreditTransPO.setNewObject(true);
                    // Source system number, source system and record name are set with putXXX. The
                    // record name is built from the source system number just set, so it must be
                    // assigned first.
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSSN_c", AppUtilBean.generateSourceSystemNumber());
                    storeCreditTransPO.putXXX("__ORACO__StoreCreditTransSS_c",AppUtilBean.getSourceSystem());
                    storeCreditTransPO.putXXX("RecordName", AppUtilBean.generateRecordName(storeCreditTransPO.get("__ORACO__StoreCreditTransSSN_c"),1));
                    storeCreditTransPO.put("__ORACO__TransactionType_c","ORA_ACO_CREDIT_TXN_TYPE_CDT");
                    storeCreditTransPO.put("__ORACO__TransactionAmount_c",paymentLinePO.get("__ORACO__Amount_c"));
                    storeCreditTransPO.put("__ORACO__Account_Id_c",paymentLinePO.get("__ORACO__Account_Id_c"));
                    storeCreditTransPO.put("__ORACO__LegalEntity_Id_c",paymentLinePO.get("__ORACO__LegalEntity_Id_c"));
                    storeCreditTransPOS.add(storeCreditTransPO);
                }
                else{
                    String accountId = (String)paymentLinePO.get("__ORACO__Account_Id_c");
                    String legalEntityId = (String)paymentLinePO.get("__ORACO__LegalEntity_Id_c");
                    //getting the old amount value and new amount value
                    String oldAmount = (String)paymentLinePO.get("oldAmount");
                    String curAmount = (String)paymentLinePO.get("__ORACO__Amount_c");
                    //if the amount has been updated then data control has to be updated
                    if(null!=oldAmount && !oldAmount.equals(curAmount)) {
                        BigDecimal totalBalance = new BigDecimal(0);
                        int index=-1;
                        for(int i=0;i<storeCreditTransPOS.size();i++) {
                            PersistenceObject sctPO = (PersistenceObject)storeCreditTransPOS.get(i);
                            String sctAccountId = (String)sctPO.get("__ORACO__Account_Id_c");
                            String sctLegalEntityId = (String)sctPO.get("__ORACO__LegalEntity_Id_c");
                            String sctAmount=(String)sctPO.get("__ORACO__TransactionAmount_c");
                            boolean isMatching = false;
                            // Account, legal entity and old amount are compared so that null
                            // matches only null, which avoids calling equals on a null field.
                            isMatching=(null==accountId)?(null==sctAccountId) : accountId.equals(sctAccountId);
                            isMatching=isMatching && ((null==legalEntityId)? (null==sctLegalEntityId) :legalEntityId.equals(sctLegalEntityId));
                            isMatching=isMatching && ((null==oldAmount)? (null==sctAmount):oldAmount.equals(sctAmount));
                            //Updating the existing credit transaction matching the Payment Line's Account, Legal Entity and old amount
                            if(isMatching && "ORA_ACO_CREDIT_TXN_TYPE_CDT".equals(sctPO.get("__ORACO__TransactionType_c"))) {
                                sctPO.put("__ORACO__TransactionAmount_c", curAmount);
                                break;
                            }
                        }
                    }
                }
                // The collection is put back in both create and update mode, so a fetched or newly
                // added transaction reaches the data control.
                super.put("__ORACO__StoreCreditTrans_cMaster", storeCreditTransPOS);
            }
        } catch(Exception e) {
            // Exceptions are printed and not rethrown, so the caller carries on without a store
            // credit change.
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

}
