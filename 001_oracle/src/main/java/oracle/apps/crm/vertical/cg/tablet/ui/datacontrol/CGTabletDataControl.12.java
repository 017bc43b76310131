package oracle.apps.crm.vertical.cg.tablet.ui.datacontrol;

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

public class CGTabletDataControl extends CGBaseDataControl {

    private final Class LOG_CLASS = getClass();
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public String validateAndCommitPaymentEdit(String paymentId) {
        String LOG_METHOD = "validatePaymentEdit()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Boolean validationStatus = Boolean.TRUE;
        String paymentValidationMsg = null;
        String recordName = null;

        String reqdFieldMsg = resourceBundle.getString("OText.Thisisarequiredfield");
        /*check currency*/
        CollectionOfPersistenceObjects curPayments = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentDSD_cDetail");
        // Assumes the payment detail collection exists and holds at least one record; an empty
        // collection fails on get(0).
        String currencyCode = (String) curPayments.get(0).get("__ORACO__Currency_c");
        if (null == currencyCode || "".equals(currencyCode)) {
            // An empty record name marks a header-level error so the alert shows no record prefix.
            recordName = "";
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = resourceBundle.getString("OLabel.Currency8") + ": " + reqdFieldMsg;
        }

        String retStr = null;
        PersistenceObject payPO = curPayments.get(0);
        if (!payPO.UIHintsValidate()) {
            retStr = super.ValidateUIHints(payPO);
            // A failed header UI hint overrides the currency message because it is assigned later.
            recordName = (String) curPayments.get(0).get("RecordName");
            validationStatus = Boolean.FALSE;
            paymentValidationMsg = retStr + ": " + reqdFieldMsg;
        }

        CollectionOfPersistenceObjects curPaymentLines = (CollectionOfPersistenceObjects) super.get("__ORACO__PaymentLineDSD_cMaster");
        // Line checks run only when the header checks passed, so a missing currency or failed
        // header UI hint is reported without also inspecting lines.
        if (null != curPaymentLines && validationStatus) {
            for (int i = 0; i < curPaymentLines.size(); i++) {
                // Updated on every iteration, so after a break it names the line that failed.
                recordName = (String) curPaymentLines.get(i).get("RecordName");
                String curPaymentType = (String) curPaymentLines.get(i).get("__ORACO__Type_c");
                String amount = (String) curPaymentLines.get(i).get("__ORACO__Amount_c");
                String creditLineNumber = (String) curPaymentLines.get(i).get("__ORACO__CreditLineNumber_c");
                String bankName = (String) curPaymentLines.get(i).get("__ORACO__BankName_c");
                String bankAccountNumber = (String) curPaymentLines.get(i).get("__ORACO__BankAccountNumber_c");
                String bankCheckNumber = (String) curPaymentLines.get(i).get("__ORACO__CheckNumber_c");
                String voucherNumber = (String) curPaymentLines.get(i).get("__ORACO__VoucherNumber_c");
                String etTransNumber = (String) curPaymentLines.get(i).get("__ORACO__ETransferTxnNo_c");
                String popNumber = (String) curPaymentLines.get(i).get("__ORACO__ProofOfPurchaseNumber_c");
                String pOrderNumber = (String) curPaymentLines.get(i).get("__ORACO__PurchaseOrderNumber_c");
                String availableCoupons = (String) curPaymentLines.get(i).get("__ORACO__Coupon_Id_c");
                String couponQty = (String) curPaymentLines.get(i).get("__ORACO__NumberOfCoupons_c");
                String payFor = (String) curPaymentLines.get(i).get("__ORACO__PayFor_c");
                String payToInvoice = (String) curPaymentLines.get(i).get("__ORACO__PayToInvoice_c");
                String payToCreditLine = (String) curPaymentLines.get(i).get("__ORACO__PayToCreditLine_c");
                String payToCreditNote = (String) curPaymentLines.get(i).get("__ORACO__PayToCreditNote_c");

                /*check payment type*/
                if (null == curPaymentType || "".equals(curPaymentType)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentType1") + ": " + reqdFieldMsg;
                    break;
                }

                /*check pay for*/
                if (null == payFor || "".equals(payFor)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.PaymentFor") + ": " + reqdFieldMsg;
                    break;
                }

                /*check payment line amount*/
                if (null == amount || "".equals(amount)) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " + reqdFieldMsg;
                    break;
                }

                /*check amount is a positive number*/
                BigDecimal newPayLineAmount = new BigDecimal(0);
                try {
                    newPayLineAmount = new BigDecimal(amount);
                } catch (Exception e) {
                    newPayLineAmount = null;
                }
                // An unparseable amount leaves null here and fails the same way as zero or a
                // negative value; for example "abc", "0" and "-5" all show the valid-number
                // message.
                if (null == newPayLineAmount || newPayLineAmount.compareTo(new BigDecimal(0)) <= 0) {
                    paymentValidationMsg = resourceBundle.getString("OLabel.Amount.PaymentAmount1") + ": " +
                                           resourceBundle.getString("ACO_VALID_NUM");
                    validationStatus = false;
                    break;
                }
                // The null test is redundant here because an empty type already left the loop
                // above; only credit-line payments are checked against the available credit.
                if (null != curPaymentType && "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {
                    // available amount validation
                    // transient attribute of the payment line
                    String availableCreditStr =
                        (String) curPaymentLines.get(i).get("Trans_CreditAvailable");

                    // A missing transient value counts as zero, so any positive amount then
                    // exceeds the available credit and fails.
                    if (null == availableCreditStr || "".equals(availableCreditStr)) {
                        availableCreditStr = "0";
                    }
                    BigDecimal availableCredit = new BigDecimal(availableCreditStr);

                    // Credit note available validation
                    String availableCreditNoteStr =
                        (String) curPaymentLines.get(i).get("Trans_CreditNoteAvailable");

                    if (null == availableCreditNoteStr || "".equals(availableCreditNoteStr)) {
                        availableCreditNoteStr = "0";
                    }
                    // Unlike the credit amount, this count is parsed as an integer, so a decimal
                    // string such as "1.5" throws NumberFormatException out of the method.
                    Integer availableCreditNote = new Integer(availableCreditNoteStr);

                    // Amount is compared before the note count, so an over-limit amount is
                    // reported even when no credit note is left.
                    if (newPayLineAmount.compareTo(availableCredit) > 0) {
                        paymentValidationMsg = resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
                        validationStatus = false;
                        break;
                    } else if (availableCreditNote.intValue() <= 0) {
                        paymentValidationMsg = resourceBundle.getString("ACO_SELECTED_CREDIT_USED");
                        validationStatus = false;
                        break;
                    } else {
                        // store the amount. Valid case.
                        curPaymentLines.get(i).put("__ORACO__Amount_c", newPayLineAmount);
                    }

                } else {
                    // payment type other than credit line. store the amount again
                    curPaymentLines.get(i).put("__ORACO__Amount_c", newPayLineAmount);
                }

                /*check line specific stuff for payment type*/
                if ("ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType) &&
                    (null == creditLineNumber || "".equals(creditLineNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.CreditSource") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_CHECK".equals(curPaymentType)) {
                    if (null == bankName || "".equals(bankName)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.BankName1") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == bankAccountNumber || "".equals(bankAccountNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.BankAccountNumber1") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == bankCheckNumber || "".equals(bankCheckNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CheckNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_CRCARD".equals(curPaymentType) &&
                           (null == voucherNumber || "".equals(voucherNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.VoucherNumber1") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_ET".equals(curPaymentType) &&
                           (null == etTransNumber || "".equals(etTransNumber))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.ElectronicTransferTransactionNumber") + ": " +
                                           reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_TYPE_POP".equals(curPaymentType)) {
                    if (null == popNumber || "".equals(popNumber)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.ProofofPurchaseNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                    // Newer REST API versions make the purchase order optional unless the page
                    // flow flag is exactly "Y"; older versions always require it.
                    if (RestApiVersionHandler.isRestApiR131805orAbove()) {
                    		String mProofOfPurchaseOrderRequireForPOP = 
                    				(String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ProofOfPurchaseOrderRequireForPOP}");    
                    		if ("Y".equals(mProofOfPurchaseOrderRequireForPOP) && (null == pOrderNumber || "".equals(pOrderNumber))) {
	                            validationStatus = Boolean.FALSE;
	                            paymentValidationMsg = resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
	                            break;
                    		}
                    } else {
                    	if (null == pOrderNumber || "".equals(pOrderNumber)) {
                               validationStatus = Boolean.FALSE;
                               paymentValidationMsg = resourceBundle.getString("OLabel.PurchaseOrderNumber") + ": " + reqdFieldMsg;
                               break;
                    	}
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_COUP".equals(curPaymentType)) {
                    if (null == availableCoupons || "".equals(availableCoupons)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.AvailableCoupon") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == couponQty || "".equals(couponQty)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.Quantity.CouponQuantity") + ": " + reqdFieldMsg;
                        break;
                    }
                } else if ("ORA_ACO_PAYMENT_TYPE_STORECR".equals(curPaymentType)) {
                    Boolean scValidation = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.scValidation}");
                    // A null flag means no store credit check has run and is treated as passing;
                    // only an explicit false blocks the line.
                    if (scValidation != null && !scValidation) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =
                                resourceBundle.getString("ACO_STORECREDITAMOUNT_LIMIT");
                        break;

                    }
                    ArrayList<String> queryNames1 = new ArrayList<String>();
                    queryNames1.add("default");
                    // Fetches at most 20 store credit records from both local and remote sources;
                    // a balance beyond the first 20 is not updated.
                    super.fetchObjects("__ORACO__StoreCredit_cMaster", queryNames1, 0, 20,
                                       "default",
                                       TypeLibrary.DATA_FETCH_SOURCE.BOTH);
                    CollectionOfPersistenceObjects storeCreditPOS = (CollectionOfPersistenceObjects)super.get("__ORACO__StoreCredit_cMaster");

                    // If this map is absent the first matching legal entity throws
                    // NullPointerException at the get below.
                    HashMap<String, String> storeCreditBalances = (HashMap<String, String>) AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

                    for (int index = 0; index < storeCreditPOS.size(); index++) {
                            String scLegalEntityId = (String) storeCreditPOS.get(index).get("__ORACO__LegalEntity_Id_c");
                            String legalEntityId = (String) curPaymentLines.get(i).get("__ORACO__LegalEntity_Id_c");
                            if(scLegalEntityId == null || scLegalEntityId.isEmpty()) {
                                scLegalEntityId = "0";
                            }
                              
                            // Both sides map empty or null to "0", so a line with no legal entity
                            // matches a store credit record with no legal entity.
                            if(legalEntityId == null || legalEntityId.isEmpty()) {
                               legalEntityId = "0";  
                              }
                              
                            // After the defaults above legalEntityId is never null, so only the
                            // equals test decides the match; the loop stops at the first match.
                            if (legalEntityId != null && legalEntityId.equals(scLegalEntityId) ||
                                (legalEntityId == null && scLegalEntityId.equals("0"))) {
                              String newBalance= storeCreditBalances.get(scLegalEntityId);
                              storeCreditPOS.get(index).put("__ORACO__Amount_c", newBalance);
                              break; 
                            }
                    }
                   // Store credit is written and committed here while the loop is still running,
                   // so a later line that fails validation does not undo this commit.
                   createStoreCreditTransactionForPayment(curPaymentLines.get(i));
                   super.put("__ORACO__StoreCredit_cMaster", storeCreditPOS);
                   try {
                    super.commitType("__ORACO__StoreCreditTrans_cMaster");
                    super.commitType("__ORACO__StoreCredit_cMaster");
                   } catch (Exception e){
                     e.getMessage();
                   }
                 }
                /*Pay for stuff*/
                if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) && (null == payToInvoice || "".equals(payToInvoice))) {
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = resourceBundle.getString("OLabel.InvoiceNumber") + ": " + reqdFieldMsg;
                    break;
                } else if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equals(payFor)) {
                    if (null == payToCreditLine || "".equals(payToCreditLine)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CreditLineNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                    if (null == payToCreditNote || "".equals(payToCreditNote)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg = resourceBundle.getString("OLabel.CreditNoteNumber") + ": " + reqdFieldMsg;
                        break;
                    }
                }
                // Invoice number and credit line number combination validation
                // along with UI hint validation
                if ("ORA_ACO_PAYMENT_LINE_FOR_INV".equals(payFor) &&
                    "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(curPaymentType)) {

                    // get the current payment line
                    PersistenceObject currentPaymentLine = (PersistenceObject)curPaymentLines.get(i);

                    // Only an invoice paid from a credit line needs the pairing check; the nulls
                    // are passed as given and the line itself is the only argument supplied.
                    if (!validateCreditLineForInvoice(null, null, null, null,
                                                      currentPaymentLine)) {
                        validationStatus = Boolean.FALSE;
                        paymentValidationMsg =
                            resourceBundle.getString("ACO_SELECT_CREDIT_LINE");
                        break;
                       }
                 }
                // Generic UI-hint validation runs last, after all field-specific messages, so the
                // user sees the more specific message first.
                PersistenceObject payLinePO = curPaymentLines.get(i);
                retStr = null;
                if (!payLinePO.UIHintsValidate()) {
                    retStr = super.ValidateUIHints(payLinePO);
                    validationStatus = Boolean.FALSE;
                    paymentValidationMsg = retStr + ": " + reqdFieldMsg;
                    break;
                }
            }
        }
        // Reached with TRUE only when no check failed; the == against Boolean.TRUE works because
        // every assignment uses the TRUE/FALSE constants or autoboxes true/false, which box to
        // those same instances.
        if (validationStatus == Boolean.TRUE) {
            if (commitPaymentEdit(paymentId)) {
                // The cached balances are cleared only after a successful commit so the next read
                // reloads them; on failure the cache is kept.
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", null);
                // Navigation outcome on success; every other path, including a failed commit,
                // falls through and returns an empty outcome so the page stays.
                return "PaymentSummary";
            }
        } else {
            // On failure one alert shows the record name of the line that failed, or the header
            // when the header failed, above the message. recordName can stay null when only line
            // checks ran without a name, and string concatenation then prints "null".
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "navigator.notification.alert",
                                                                      new Object[] {
                                                                      recordName +
                                                                      "\n" + paymentValidationMsg,
                                                                      null,
                                                                      resourceBundle.getString("Header.Error1"),
                                                                      resourceBundle.getString("Action.OK3") });
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

}
