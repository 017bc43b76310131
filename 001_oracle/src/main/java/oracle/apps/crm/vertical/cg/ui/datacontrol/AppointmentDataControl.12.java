package oracle.apps.crm.vertical.cg.ui.datacontrol;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.restApiSupport.RestApiVersionHandler;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;

public class AppointmentDataControl extends CGBaseDataControl {
	
	private final Class LOG_CLASS = ((Object) this).getClass();
  
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    
    /**
     * This validates the payment header and each payment line. If all checks pass, it commits the
     * edit for paymentId and returns the navigation outcome. Otherwise it shows a single native
     * alert naming the first failing record and field.
     */
    public String validateAndCommitPaymentEdit(String paymentId) {
        final String LOG_METHOD = "validatePaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Boolean validationStatus = Boolean.TRUE;
        String paymentValidationMsg = null;
        String recordName = null;
        String reqdFieldMsg = resourceBundle.getString("OText.Thisisarequiredfield"); 

        CollectionOfPersistenceObjects curPayments =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");

        // The payment collection must contain at least one record. Only element 0 is checked, and
        // an empty or null collection throws here.
        String currencyCode =
            (String) ((PersistenceObject) curPayments.get(0)).get("__ORACO__Currency_c");

        // A missing currency sets the failure. However, if the UI-hint check below also fails, it
        // replaces the message and recordName, so only the UI-hint message is shown.
        if (null == currencyCode || "".equals(currencyCode)) {
            recordName = "";
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = resourceBundle.getString("OLabel.Currency8") + ": " + 
                               reqdFieldMsg;
        }
         // Start of validation logic for Collection of Payments
        String retStr = null;
        PersistenceObject payPO = (PersistenceObject) curPayments.get(0);
        // Header UI hints are checked after currency, so their message takes precedence when both
        // fail.
        if (!payPO.UIHintsValidate()) {
            retStr = super.ValidateUIHints(payPO);
            recordName =
                    (String) ((PersistenceObject) curPayments.get(0)).get("RecordName");
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = retStr + ": " + reqdFieldMsg;
        }
        // End of validation logic for Collection of Payments

        // Start of validation logic for Collection of Payment Lines
        CollectionOfPersistenceObjects curPaymentLines =
            (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");

        // Line checks run only if the payment header passed. The loop stops at the first failing
        // line, so the alert shows that line's RecordName and one message.
        if (null != curPaymentLines && validationStatus) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                recordName =
                        (String) ((PersistenceObject) curPaymentLines.get(i)).get("RecordName");

                String curPaymentType =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Type_c");
                String amount =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Amount_c");
                String creditLineNumber = 
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__CreditLineNumber_c");
                String bankName =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__BankName_c");
                String bankAccountNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__BankAccountNumber_c");

                String bankCheckNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__CheckNumber_c");
                String voucherNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__VoucherNumber_c");
                String etTransNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__ETransferTxnNo_c");
                String popNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__ProofOfPurchaseNumber_c");
                String pOrderNumber =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PurchaseOrderNumber_c");
                String availableCoupons =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__Coupon_Id_c");
                String couponQty =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__NumberOfCoupons_c");
                String payFor =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayFor_c");
                String payToInvoice =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToInvoice_c");
                String payToCreditLine =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToCreditLine_c");
                String payToCreditNote =
                    (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__PayToCreditNote_c");
                
                

                // Type, Payment For and amount are checked in this order, and only the first
                // missing one is reported.
                if (null == curPaymentType || "".equals(curPaymentType)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg =
                            resourceBundle.getString("OLabel.PaymentType1") + ": " + reqdFieldMsg;
                    break;
                } else if (null == payFor || "".equals(payFor)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentFor") + ": " + reqdFieldMsg;
                    break;
                } else if (null == amount || "".equals(amount)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg =
                            resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                            reqdFieldMsg;
                    break;
                } else {
                    // Validation for the number format of the Payment Amount
                    BigDecimal newPayLineAmount = new BigDecimal(0);
                    try {
                        newPayLineAmount = new BigDecimal(amount);
                    } catch (Exception e) {
                        newPayLineAmount = null;
                    }

                    if (null == newPayLineAmount ||
                        newPayLineAmount.compareTo(new BigDecimal(0)) <= 0) {
                        paymentValidationMsg =
                                resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                                resourceBundle.getString("ACO_VALID_NUM");
                        validationStatus = false;
                        break;
                    }
                    // If its a Credit Line Payment Method, make sure you validate that the Amount is
                    // Less than or Equal to the Credit Available from the Credit Line Number on this
                    // Payment Line.
                    // Also check if the Credit Note Available is Greater than 0.
                    else if (null != curPaymentType &&
                            "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                        String availableCreditStr =
                            (String) ((PersistenceObject) curPaymentLines.get(i)).get("Trans_CreditAvailable");

                        // An empty available credit becomes 0, so any positive amount on such a
                        // credit line fails the greater-than-credit check.
                        if (null == availableCreditStr || "".equals(availableCreditStr))
                            availableCreditStr = "0";

                        BigDecimal availableCredit = new BigDecimal(availableCreditStr);
                        String availableCreditNoteStr =
                            (String) ((PersistenceObject) curPaymentLines.get(i)).get("Trans_CreditNoteAvailable");

                        if (null == availableCreditNoteStr || "".equals(availableCreditNoteStr))
                            availableCreditNoteStr = "0";

                        // The credit note count must be a whole-number string. A blank value
                        // becomes 0, which then fails the credit-used check.
                        Integer availableCreditNote = new Integer(availableCreditNoteStr);

                        // The amount may equal the available credit but not exceed it. With 100
                        // available, 100 passes and 100.01 fails.
                        if (newPayLineAmount.compareTo(availableCredit) > 0) {
                            paymentValidationMsg =
                                    resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
                            validationStatus = false;
                            break;
                        } else if (availableCreditNote.intValue() <= 0) {
                            paymentValidationMsg =
                                    resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
                            validationStatus = false;
                            break;
                        } else {
                            //set the new payment line
                            ((PersistenceObject) curPaymentLines.get(i)).put("__ORACO__Amount_c",
                                                                                 newPayLineAmount);
                        }
                    } else {
                        //set the new payment line amount
                        ((PersistenceObject) curPaymentLines.get(i)).put("__ORACO__Amount_c",
                                                                                 newPayLineAmount);
                    }
                    // if Payment Type is Credit Line, then Credit Line Number is required.
                    if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType) && (null == creditLineNumber ||
                        "".equals(creditLineNumber))) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditSource") + ": " + reqdFieldMsg;
                    break;
                    }
                    // if Payment Type is Bank Check (Check written by Bank), then Bank Check number and Bank Account Number and Bank Name are required.
                    else if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(curPaymentType)) {
                        if (null == bankName || "".equals(bankName)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.BankName1") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == bankAccountNumber || "".equals(bankAccountNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.BankAccountNumber1") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == bankCheckNumber || "".equals(bankCheckNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CheckNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                        

                    // if Payment Type is Credit Card, then Voucher Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_CRCARD".equals(curPaymentType) && (null ==
                            voucherNumber || "".equals(voucherNumber))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.VoucherNumber1") + ": " + reqdFieldMsg;
                        break;
                        }
                    // Electronic Transferred Transaction Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_ET".equals(curPaymentType) && (null == etTransNumber ||
                            "".equals(etTransNumber))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.ElectronicTransferTransactionNumber") + ": " + reqdFieldMsg;
                        break;
                        }
                    // Proof of Purchase Number and Purchase Order Number is required
                    else if ("ORA_ACO_PAYMENT_TYPE_POP".equals(curPaymentType)) {
                        if (null == popNumber || "".equals(popNumber)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.ProofofPurchaseNumber") + ": " + reqdFieldMsg;
                            break;
                        } else if(RestApiVersionHandler.isRestApiR131805orAbove())
                        {
                            String mProofOfPurchaseOrderRequireForPOP = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}");
                            if("Y".equals(mProofOfPurchaseOrderRequireForPOP) && ( null == pOrderNumber || "".equals(pOrderNumber) )) {
                                validationStatus = Boolean.FALSE;
                                paymentValidationMsg =  resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                                break;
                            }
                        }
                        else if ( null == pOrderNumber || "".equals(pOrderNumber) ) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                    // Account Coupons and Coupons Quantity required
                    else if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(curPaymentType)) {
                        if (null == availableCoupons || "".equals(availableCoupons)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.AvailableCoupon") + ": " + reqdFieldMsg;
                            break;
                        } else if (null == couponQty || "".equals(couponQty)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.Quantity.CouponQuantity") + ": " + reqdFieldMsg;
                            break;
                        }
                    }
                    //Start of Store Credit
                    else if ("ORA_ACO_PAYMENT_TYPE_STORECR".equals(curPaymentType)) {
                            // The store-credit branch has side effects inside validation. It
                            // fetches records, rewrites balances, creates a transaction and
                            // commits two types. All of this happens before the Payment For,
                            // credit-line-for-invoice and UI-hint checks below. Those commits stay
                            // in place even if a later check fails and no payment is committed.
                            Boolean scValidation = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.scValidation}");
                            // A null flag counts as passing. Only an explicit false stops the
                            // store credit payment.
                            if((scValidation != null) && (!scValidation)) {
                                validationStatus = Boolean.FALSE;
                                paymentValidationMsg = resourceBundle.getString("ACO_STORECREDITAMOUNT_LIMIT"); 
                                break;
                            }
                            //fetch the updated data
                            ArrayList<String> queryNames1 = new ArrayList<String>();
                            queryNames1.add("default");
                            // Only the first 20 store credit records from the "default" query are
                            // loaded and searched. Both local and remote sources are used.
                            super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20, "default",
                                               TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                            CollectionOfPersistenceObjects storeCreditPOS =
                                (CollectionOfPersistenceObjects) super.get("__ORACO__StoreCredit_cMaster");
                            HashMap<String,String> storeCreditBalances = (HashMap) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
                            
                           // Matching is by legal entity id, and a missing id on either side
                           // counts as "0". Only the first matching record gets the new balance.
                           // That balance is read from the application-scope storeCreditBalances
                           // map, keyed by the store credit's legal entity id.
                           for(int index=0; index<storeCreditPOS.size(); index++) {
                               String scLegalEntityId = (String) ((PersistenceObject) storeCreditPOS.get(index)).get("__ORACO__LegalEntity_Id_c");
                               String legalEntityId = (String) ((PersistenceObject) curPaymentLines.get(i)).get("__ORACO__LegalEntity_Id_c");
                               if(scLegalEntityId == null || scLegalEntityId.isEmpty()) {
                                   scLegalEntityId = "0";
                               }
                               if(legalEntityId == null || legalEntityId.isEmpty()) {
                                   legalEntityId = "0";
                               }
                               if((legalEntityId != null && legalEntityId.equals(scLegalEntityId)) || (legalEntityId == null && scLegalEntityId.equals("0"))) {
                                   String newBalance = storeCreditBalances.get(scLegalEntityId);
                                   ((PersistenceObject) storeCreditPOS.get(index)).put("__ORACO__Amount_c", newBalance);
                                   break;
                               } 
                           }
                            //Create New SC Transaction for store credit
                            createStoreCreditTransactionForPayment((PersistenceObject) curPaymentLines.get(i));
                            
                            // The updated store credit collection is put back before committing,
                            // so the commit sees the new balances.
                            super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                            // A failing commit is caught and ignored. Validation goes on as if the
                            // store credit had been saved.
                            try {
                                super.commitType("__ORACO__StoreCreditTrans_cMaster");
                                super.commitType("__ORACO__StoreCredit_cMaster");
                            } catch(Exception e) {
                                e.getMessage();
                            }
                    }
                    //End of Store Credit
                        
                    // If "Payment For" is on an Invoice, then a valid Invoice must exist
                    if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && (null == payToInvoice ||
                      "".equals(payToInvoice))) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =  resourceBundle.getString("OLabel.InvoiceNumber") + ": " + reqdFieldMsg;
                        break;
                        }
                    // If "Payment For" is on a Credit Line, then Credit Line Number and Credit Note Number are required
                    if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                        if ((null == payToCreditLine) || "".equals(payToCreditLine)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditLineNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                        else if ((null == payToCreditNote) || "".equals(payToCreditNote)) {
                            validationStatus = Boolean.FALSE;
                            paymentValidationMsg =  resourceBundle.getString("OLabel.CreditNoteNumber") + ": " + reqdFieldMsg;
                            break;
                        }
                        
                        
                    }
                    
                          // An invoice paid from a credit line needs an extra credit line check
                          // against the current line. All other arguments are passed as null.
                          if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                              PersistenceObject currentPaymentLine = (PersistenceObject) curPaymentLines.get(i);

                              if (!validateCreditLineForInvoice(null, null, null, null, currentPaymentLine)) {

                                  validationStatus = Boolean.FALSE;
                                  paymentValidationMsg =
                                          resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                                  break;
                              }
                          }
                     
                    // Start of validation logic for EdgeCase for Array of Payment Lines
                    PersistenceObject payLinePO = (PersistenceObject) curPaymentLines.get(i);
                    retStr = null;
                    // Line UI hints are checked last, after any amount write-back and store credit
                    // commit for the line.
                    if (!payLinePO.UIHintsValidate()) {
                        retStr = super.ValidateUIHints(payLinePO);
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = retStr + ": " + reqdFieldMsg;
                        break;
                    }
                    // Ends of validation logic for EdgeCase for Array of Payment Lines
                 

                }
            }
        }
        // Ends of validation logic for Collection of Payment Lines

        if (validationStatus == Boolean.TRUE) {
        // If commitPaymentEdit fails, no alert is raised and the method falls through and returns
        // "".
        if(commitPaymentEdit(paymentId)) {
            // The cached balances are cleared only after a successful commit. After a failed
            // validation or commit they are kept for the next attempt.
            AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}",null);
            return "PaymentSummary";
        }
        }
        else
        {
            // The alert arguments are the message, no callback, the title and the button label.
            // recordName is empty for a header currency error.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction( AdfmfJavaUtilities.getFeatureId(), "navigator.notification.alert", new Object[] {recordName + "\n" + paymentValidationMsg, null, resourceBundle.getString("Header.Error1"), resourceBundle.getString("Action.OK3") });
         
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);   
        // An empty outcome keeps the user on the current page. "PaymentSummary" is returned only
        // on a successful commit.
        return "";
    }

    
    }
