/*
 * Handles value-change events from a payment line editing page, always working on the current row
 * of the payment line iterator binding as a PersistenceObject. Changing the payment type or
 * pay-for value clears dependent fields, and when store credit was in use, first returns the
 * line's amount to a per-legal-entity balance map held in application scope; the new balance is
 * then copied to every store credit line of the same legal entity. Amount and coupon-quantity
 * edits validate the input, set fail and message flags on the row, and keep a page-flow error
 * counter in step, changing it only when a line moves into or out of the failed state. Property
 * change events follow the puts so bound fields refresh. Other handlers push the currency code,
 * bank account choice and signing date into EL scopes.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__PaymentDSD_c;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class PaymentLineBean {
  /**
   * Shared bundle from which every validation message on this page is looked up by key, such as
   * "ACO_VALID_NUM".
   */
  public final static ResourceBundle resourceBundle =
    XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    /**
     * Holds the last accepted amount string from before a store credit line's amount was rejected. While
     * a line stays in the failed state, the event's old value is the rejected amount, so this
     * value is used instead to work out the balance change.
     */
    String amountBeforeValidationError = "0";

    public String getPaymentTypeValueChange() {
        return "";
    }
    
    /**
     * Order matters here: store credit is restored while __ORACO__Amount_c still holds the old
     * amount, then dependent fields and flags are cleared, and only then are the new type written
     * and events fired. A null new type skips all clearing but is still written.
     */
    public void paymentTypeValueChange(ValueChangeEvent valueChange) {        
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        
        String newPaymentType = (String)valueChange.getNewValue();
        
        String oldPaymentType = (String)valueChange.getOldValue();
        String oldPayFor = (String)po.get("__ORACO__PayFor_c");
        // Tells which screen opened this page; when it is a credit line or invoice screen, the
        // linked documents and pay-for value set there are kept.
        String navigatedObject = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigatedObject}");
        
        // If old payment type was Store Credit
        // restore store credit balance of PaymentLine before changing payment type.
        if (oldPaymentType != null && "ORA_ACO_PAYMENT_TYPE_STORECR".equals(oldPaymentType)){
            // Must run before the amount is nulled below, because restoreStoreCreditBalance reads
            // that amount to know how much to give back.
            restoreStoreCreditBalance(po);
        }
       
        if (null != newPaymentType) {
            // The four listed types get pay-for forced to invoice; any other type has pay-for
            // removed, unless navigatedObject is null or names a credit line or invoice screen.
            if( !newPaymentType.equals("ORA_ACO_PAYMENT_TYPE_CRCARD") && 
                !newPaymentType.equals("ORA_ACO_PAYMENT_TYPE_CRLINE") &&
                !newPaymentType.equals("ORA_ACO_PAYMENT_TYPE_POP") &&
                !newPaymentType.equals("ORA_ACO_PAYMENT_TYPE_COUP"))
            {
              // Upper-cased, then matched exactly against "CREDITLINE" but as a substring against
              // "INVOICE", so any screen name containing INVOICE keeps its pay-for value.
              if(null != navigatedObject && (!navigatedObject.toUpperCase().equals("CREDITLINE") && 
                  !navigatedObject.toUpperCase().contains("INVOICE"))) {
              try {
                po.remove("__ORACO__PayFor_c");
              } catch (NullPointerException e) {
              }
            }
          }
          else {
              po.put("__ORACO__PayFor_c", "ORA_ACO_PAYMENT_LINE_FOR_INV");
          }
          // The amount belongs to the old type, so it is dropped and the user re-enters it.
          po.put("__ORACO__Amount_c", null);
          
          // The old flag is read before the reset so the counter is decremented only when this
          // line had been counted as failing; the stored flag is compared as the string "true".
          String oldAmountValidationFail = (String)po.get("amountValidationFail");
          po.putXXX("amountValidationFail", false);
          po.putXXX("amountValidationMsg", null);
          
          if (null != oldAmountValidationFail && oldAmountValidationFail.equals("true")) {
            decrementErrorCounter();
          }
          
          po.put("__ORACO__CreditLineNumber_c", null);
          po.putXXX("Trans_CreditAvailable", 0);
          po.putXXX("Trans_CreditNoteAvailable", 0);
          //Scenario 8:Check details
          po.put("__ORACO__BankName_c", null);
          po.put("__ORACO__BankAccountNumber_c", null);
          po.put("__ORACO__CheckNumber_c",null);
          //Scenario 3:Vouchers
          po.put("__ORACO__VoucherNumber_c",null);
          //Scenario 5:Direct Transfer
          po.put("__ORACO__ETransferTxnNo_c",null);
          //Scenario 7:Proof of Purchase
          po.put("__ORACO__ProofOfPurchaseNumber_c", null);
          //Scenario 6:Purchase Order
          po.put("__ORACO__PurchaseOrderNumber_c", null);
          po.put("__ORACO__Coupon_Id_c", null);
          
          // Same read-before-reset pattern as the amount flag, here for the coupon quantity flag.
          String oldQtyValidationFail = (String)po.get("qtyValidationFail");
          po.put("__ORACO__NumberOfCoupons_c", null);
          po.putXXX("qtyValidationFail", false);
          po.putXXX("qtyValidationMsg", null);
          // Unlike the upper-cased checks, this is an exact, case-sensitive match, so only
          // navigatedObject values "INVOICE" or "CREDITLINE" keep the displayed balance.
          if(!"INVOICE".equals(navigatedObject) && !"CREDITLINE".equals(navigatedObject))
          {
              po.putXXX("storeCreditBalance", "0");
          }
          if (null != oldQtyValidationFail && oldQtyValidationFail.equals("true")) {
            decrementErrorCounter();
          }
          // Clear the linked documents unless coming from a credit line or invoice screen
          if(null!=navigatedObject && (!navigatedObject.toUpperCase().equals("CREDITLINE") &&
              !navigatedObject.toUpperCase().contains("INVOICE")) )
          {
          //Scenario 1:Select Invoices
         po.put("__ORACO__PayToInvoice_c", null);
         po.put("__ORACO__InvoiceSS_c", null);
         po.put("__ORACO__InvoiceSSN_c", null);
         //Scenario 2: Credit Line
         po.put("__ORACO__PayToCreditLine_c", null);
         po.put("__ORACO__PayToCreditLine_c", null);
         po.put("__ORACO__ForCreditLineSS_c", null);
         po.put("__ORACO__ForCreditLineSSN_c", null);
         //Scenario 4: Credit Note
         po.put("__ORACO__PayToCreditNote_c", null);
         po.put("__ORACO__CreditNoteSS_c", null);
         po.put("__ORACO__CreditNoteSSN_c", null);
         po.put("__ORACO__CreditNoteLN_c", null);
          }
        }
        
        // Read after the clearing so the pay-for event carries the final value: for example, a
        // credit card type yields ORA_ACO_PAYMENT_LINE_FOR_INV, while other types may yield null.
        String newPayFor = (String)po.get("__ORACO__PayFor_c");
        
        // Fire property change event
        po.put("__ORACO__Type_c", newPaymentType);
        // Events are fired after the row is updated so listeners reading the row see the new type
        // and pay-for.
        po.propertyChangeSupport.firePropertyChange("__ORACO__Type_c", valueChange.getOldValue(), newPaymentType);
        po.propertyChangeSupport.firePropertyChange("__ORACO__PayFor_c", oldPayFor, newPayFor);
    }

    public String getPayForValueChange() {
        return "";
    }
    
    /**
     * Gives back any store credit while the old amount is still on the row, then writes the new
     * pay-for and clears the amount, every invoice, credit line and credit note link, and the
     * displayed balance, regardless of navigatedObject. Validation flags and the error counter are
     * left as they are.
     */
    public void  payForValueChange(ValueChangeEvent valueChange) {       
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
                
        // The type comes from the row rather than the event, since only pay-for is changing.
        String payType = (String)po.get("__ORACO__Type_c");
	  
	  // If payment type was Store Credit
	  // restore store credit balance of PaymentLine before changing pay for.
	  if (payType != null && "ORA_ACO_PAYMENT_TYPE_STORECR".equals(payType)){
		restoreStoreCreditBalance(po);
	  }
        
        String newPayFor = (String)valueChange.getNewValue();
        
          po.put("__ORACO__PayFor_c", newPayFor);
          po.put("__ORACO__Amount_c", null);
        
        //Scenario 1:Select Invoices   
        po.put("__ORACO__PayToInvoice_c", null);
        po.put("__ORACO__InvoiceSS_c", null);
        po.put("__ORACO__InvoiceSSN_c", null);
        //Scenario 2: Credit Line
        po.put("__ORACO__PayToCreditLine_c", null);
        po.put("__ORACO__PayToCreditLine_c", null);
        po.put("__ORACO__ForCreditLineSS_c", null);
        po.put("__ORACO__ForCreditLineSSN_c", null);
        //Scenario 4: Credit Note
        po.put("__ORACO__PayToCreditNote_c", null);
        po.put("__ORACO__CreditNoteSS_c", null);
        po.put("__ORACO__CreditNoteSSN_c", null);
        po.put("__ORACO__CreditNoteLN_c", null);
        po.putXXX("storeCreditBalance","0");
        
        // Fire property change event
        po.propertyChangeSupport.firePropertyChange("__ORACO__PayFor_c", valueChange.getOldValue(), newPayFor);
    }
    
    public String  getPaymentLineAmountValueChange() {
        return "";
    }

    /**
     * Blank amounts count as 0 and unparsable ones as null; either, or any value not above zero,
     * fails with ACO_VALID_NUM. A positive amount goes to a credit line rule, a store credit
     * balance check, or is stored directly for all other types. The outcome then sets the flags,
     * adjusts the counter on a state change and recomputes totals on success.
     */
    public void paymentLineAmountValueChange(ValueChangeEvent valueChange) {
        boolean validationSuccess = true;
        String paymentLineAmtValidationMsg = null;
        
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        
        String payType = (String)po.get("__ORACO__Type_c");
        String oldAmountValidationFail = (String)po.get("amountValidationFail");
        String newAmountStr = (String)valueChange.getNewValue();
        // Clearing the field becomes "0", which then fails the greater-than-zero test rather than
        // throwing.
        if ( null == newAmountStr || "".equals(newAmountStr)) {
            newAmountStr = "0";
        }
        BigDecimal newPayLineAmount = new BigDecimal (0);
        try  {
            newPayLineAmount = new BigDecimal (newAmountStr);
        } catch (Exception e) {
             // Null marks text such as "12a" that BigDecimal cannot parse; the null check below
             // rejects it the same way as zero.
             newPayLineAmount = null;
        }
        
        String oldAmountStr = (String)valueChange.getOldValue();
        if ( null == oldAmountStr || "".equals(oldAmountStr)) {
            oldAmountStr = "0";
        }
        BigDecimal oldPayLineAmount = new BigDecimal (0);
        try {
            oldPayLineAmount = new BigDecimal (oldAmountStr);
        } catch (Exception e) {
             oldPayLineAmount = null;
        }
                
        // Validate Amount for Zero and Negative values
        if ( null != newPayLineAmount &&
             newPayLineAmount.compareTo(new BigDecimal(0)) > 0 ) {
            
            // Amount must be <= creditline when payment type is credit line
            if ( null != payType &&
                 "ORA_ACO_PAYMENT_TYPE_CRLINE".equals(payType) ) {
                String curPayTypeCreditLineId = null;
                
                // The credit line id is taken from the row's transient JSON under
                // Trans_PayTypeCreditLineId; when the data is empty or the key is absent, null is
                // passed on.
                String curTransientData = (String)po.getTransientData();
                JSONObject mTransientJson = new JSONObject();
                if (null != curTransientData &&
                    curTransientData.length()   > 0 ) {
                    mTransientJson = Utility.readJsonFromString(curTransientData);
                    try {
                        curPayTypeCreditLineId = mTransientJson.getString("Trans_PayTypeCreditLineId");
                    } catch(Exception e) {
                        
                    }
                }
                
                // This method will query credit line details
                // Following region logic will run validation rule
                // against the above retrieved credit line
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.creditLineId}", curPayTypeCreditLineId);
                Object retVal = AdfmfJavaUtilities.getELValue("#{bindings.validatePayTypeCreditLineAmountUsed.execute}");
                // Boolean(String) is true only for "true" in any case, so any other result,
                // including null, rejects the amount with ACO_AMT_CANTBE_GREATER_CREDIT.
                validationSuccess = new Boolean((String)retVal);
                if (!validationSuccess) {
                   paymentLineAmtValidationMsg = resourceBundle.getString("ACO_AMT_CANTBE_GREATER_CREDIT");
                }
            } else if (null != payType && "ORA_ACO_PAYMENT_TYPE_STORECR".equals(payType)) {
              	   
		// The row's displayed remaining balance for its legal entity, already net of this line's
		// last accepted amount; absent or empty means zero.
		String storeCreditBalance  = (String) po.get("storeCreditBalance");
                String legalEntityId = (String) po.get("__ORACO__LegalEntity_Id_c");
                 // A missing legal entity maps to key "0", as in the restore and update methods,
                 // so all three use the same map key.
                 if (legalEntityId==null || legalEntityId.isEmpty()){
                     legalEntityId = "0";
                 }
                
              	BigDecimal storeCreditBal = new BigDecimal (0);
              	BigDecimal diff           = new BigDecimal (0);
              	
              	if (storeCreditBalance != null &&  !(storeCreditBalance.isEmpty())){
              		storeCreditBal = new BigDecimal(storeCreditBalance);
              	}

                // While the line is failing, the event's old value is the rejected amount, so the
                // last accepted one is used. Example: 50 accepted with balance 20; entering 100
                // fails and saves "50"; entering 60 then gives diff 50−60 = −10, within 20, so it
                // passes and the balance becomes 10.
                Boolean prevValidationFailStatus = false;
				try{
                    prevValidationFailStatus = Boolean.valueOf((String)po.get("amountValidationFail"));
                    if (prevValidationFailStatus) {
                        oldPayLineAmount    = new BigDecimal(amountBeforeValidationError);
                    }
                    diff  = oldPayLineAmount.subtract(newPayLineAmount);
				}catch (Exception e){
					e.getMessage();
				}

        		// Amount cannot be greater than existing store credit balance.
        		if (newPayLineAmount.compareTo(oldPayLineAmount) > 0 &&
                diff.abs().compareTo(storeCreditBal) > 0){

                    // Only the first failure saves the amount, so repeated rejections keep the
                    // last accepted value rather than a rejected one.
                    if(!prevValidationFailStatus){
                        amountBeforeValidationError     =   oldAmountStr;
                    }

        		    validationSuccess = false;
					paymentLineAmtValidationMsg = resourceBundle.getString("ACO_STORECREDITAMOUNT_LIMIT");
					// scValidation is set false on rejection here and true on acceptance below.
					AdfmfJavaUtilities.setELValue("#{pageFlowScope.scValidation}", false);
            	} 
            	else{
            		// diff is old minus new, so adding it takes an increase off the balance and
            		// gives a decrease back.
            		BigDecimal newStoreCreditBal  = storeCreditBal.add(diff);
            		po.putXXX("storeCreditBalance", newStoreCreditBal.toString());
              		po.propertyChangeSupport.firePropertyChange("storeCreditBalance", storeCreditBalance, newStoreCreditBal.toString());
                	
                	// HashMap stored in ApplicationScope to store Updated StoreCreditBalance of LE across the application.
                     @SuppressWarnings("unchecked")
                     HashMap<String, String> storeCreditBalances =
                                 (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");

                     // Records the new balance for this legal entity in the shared map, then
                     // pushes it to every store credit line with the same legal entity.
                     storeCreditBalances.put(legalEntityId,newStoreCreditBal.toString());
                     AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);
                     updateStoreCreditBalanceAcrossPaymentLines(po);
                     AdfmfJavaUtilities.setELValue("#{pageFlowScope.scValidation}",true);
                }
              	
              }else {
                // Update the payment Line for Amount
            po.put("__ORACO__Amount_c", newPayLineAmount);
                validationSuccess = true;
              }
        } else {
            paymentLineAmtValidationMsg = resourceBundle.getString("ACO_VALID_NUM");
            validationSuccess = false;
            // A store credit line rejected for a non-positive amount also saves its last accepted
            // amount, unless it is already failing.
            if ("ORA_ACO_PAYMENT_TYPE_STORECR".equals(payType) && !"true".equals(oldAmountValidationFail)) {
                amountBeforeValidationError = oldAmountStr;
            }
        }
                
        // The counter changes only on a state change: failing to passing decrements, passing to
        // failing increments, and two failures in a row leave it alone. Totals are recomputed only
        // on success.
        if (validationSuccess) {
            po.putXXX("amountValidationFail", false);
            po.putXXX("amountValidationMsg",  paymentLineAmtValidationMsg);
            po.propertyChangeSupport.firePropertyChange("amountValidationFail", true, false);
            po.propertyChangeSupport.firePropertyChange("amountValidationMsg",  "",   paymentLineAmtValidationMsg);

            if ("true".equals(oldAmountValidationFail)) {
                decrementErrorCounter();
            }
            AdfmfJavaUtilities.getELValue("#{bindings.calculatePaymentLineTotal.execute}");
        } else {
            po.putXXX("amountValidationFail", true);
            po.putXXX("amountValidationMsg",  paymentLineAmtValidationMsg);
            po.propertyChangeSupport.firePropertyChange("amountValidationFail", false, true);
            po.propertyChangeSupport.firePropertyChange("amountValidationMsg",  "",    paymentLineAmtValidationMsg);

            if (!"true".equals(oldAmountValidationFail)) {
                incrementErrorCounter();
            }
        }
    }
    
    public boolean validatePaymentLineAmount(BigDecimal paymentLineAmt, String payType) {
        return true;
    }
        
    public String getCouponValueChange() {
        return "";
    }
    
    /**
     * The bound getCouponValue action runs before setCouponAmount, which reads the coupon value,
     * id and name from page-flow scope.
     */
    public void couponValueChange(ValueChangeEvent valueChange) {
        // apply a rule to fetch coupon value and update the global scoped variable.
      String value = (String)valueChange.getNewValue();
         AdfmfJavaUtilities.getELValue("#{bindings.getCouponValue.execute}");
          setCouponAmount();
    }
    
    public String getNumCouponsValueChange() {
        return "";
    }
    
    /**
     * Same steps as a coupon change; the quantity itself is read from the row inside
     * setCouponAmount.
     */
    public void numCouponsValueChange(ValueChangeEvent valueChange) {
      AdfmfJavaUtilities.getELValue("#{bindings.getCouponValue.execute}");
        setCouponAmount();
    }

    /**
     * Method to set coupon amount.
     */
    private void setCouponAmount() {
        //fetch the global attribute:
        String couponValueStr = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CouponValue}");
        if ( null == couponValueStr || "".equals(couponValueStr)) {
            couponValueStr = "0";
        }
        
        // Blank becomes 0; any other text must parse as an integer, or NumberFormatException
        // propagates to the caller.
        Integer couponValue     = new Integer(couponValueStr);
        String  couponId  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CouponId}");
        String  couponName = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.CouponName}");
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        
        Boolean     qtyValidationFail = Boolean.FALSE;
        String      qtyValidationMsg  = null;
        String      oldQtyValidationFail = (String)po.get("qtyValidationFail");
        String      couponQtyStr    = (String)po.get("__ORACO__NumberOfCoupons_c");
        if ( null == couponQtyStr || "".equals(couponQtyStr)) {
            couponQtyStr = "0";
        }
        Integer     couponQty       = new Integer(0);
        try {
            couponQty       = new Integer(couponQtyStr);
        } catch (Exception e){
             couponQty       = null;
        }
        // Unparsable or negative quantities fail; zero passes and gives an amount of 0.
        if (null == couponQty ||
            couponQty.intValue() < 0) {
            qtyValidationFail = Boolean.TRUE;
            qtyValidationMsg  = resourceBundle.getString("ACO_VALID_NUM");
        }
        
        // Mirrors the amount flag handling: the counter moves only when the quantity flag changes
        // state.
        if (qtyValidationFail) {
            po.putXXX("qtyValidationFail", qtyValidationFail);
            po.putXXX("qtyValidationMsg", qtyValidationMsg);
            
            if (!"true".equals(oldQtyValidationFail)) {
                incrementErrorCounter();
            }
            
            po.propertyChangeSupport.firePropertyChange("qtyValidationFail", Boolean.FALSE, qtyValidationFail);
            po.propertyChangeSupport.firePropertyChange("qtyValidationMsg",  "",            qtyValidationMsg);
        } else {
            po.putXXX("qtyValidationFail", false);
            po.putXXX("qtyValidationMsg", null);
            
            if ("true".equals(oldQtyValidationFail)) {
                decrementErrorCounter();
            }

            po.propertyChangeSupport.firePropertyChange("qtyValidationFail", Boolean.TRUE, qtyValidationFail);
            po.propertyChangeSupport.firePropertyChange("qtyValidationMsg",  "",           qtyValidationMsg);
        // set the __ORACO__Amount_c value: number of coupons times coupon value.
        Integer totalCouponAmount = couponQty * couponValue; 
        po.put("__ORACO__Amount_c", totalCouponAmount);
        po.put("__ORACO__Coupon_Id_c", couponId);
        po.put("__ORACO__Coupon_c", couponName);
        AdfmfJavaUtilities.getELValue("#{bindings.calculatePaymentLineTotal.execute}");
       }
    }
    
 /**
     * Adds the line's amount back to the store credit balance of its legal entity.
     */
        private void restoreStoreCreditBalance(PersistenceObject currentPaymentLinePO){
            @SuppressWarnings("unchecked")
                HashMap<String, String> storeCreditBalances =
                            (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
                
            String oldAmount = (String)currentPaymentLinePO.get("__ORACO__Amount_c");
            if(oldAmount != null && !oldAmount.isEmpty() && !oldAmount.equals("0") && storeCreditBalances != null ){
                BigDecimal restoreDiff      = new BigDecimal(oldAmount);
                String paymentLineLE        = (String) currentPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
                if (paymentLineLE==null || paymentLineLE.isEmpty()){
                    paymentLineLE = "0";
                }

                BigDecimal oldBalance       = new  BigDecimal(storeCreditBalances.get(paymentLineLE));
                BigDecimal newBalance        = oldBalance.add(restoreDiff);

                storeCreditBalances.put(paymentLineLE,newBalance.toString());
                AdfmfJavaUtilities.setELValue("#{applicationScope.storeCreditBalances}", storeCreditBalances);

                updateStoreCreditBalanceAcrossPaymentLines(currentPaymentLinePO);
            }
        }

         /** Restores the store credit balance of the current payment line while creating a payment.
    */        
        public void restoreStoreCreditBalance(){
               try{
                   String isCreate = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.isCreate}");
                   if(isCreate != null && isCreate.equalsIgnoreCase("true")){
                       AmxIteratorBinding ib =
                           (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
                       ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
                       PersistenceObject po = (PersistenceObject)object.getInstance();
                       restoreStoreCreditBalance(po);
                   }
               }catch(Exception e){
                   e.getMessage();
               }
            }   
        /*
        * To update the Store Credit Balance throughout the Screen having same Legal Entity Id
        */
        public void updateStoreCreditBalanceAcrossPaymentLines(PersistenceObject curPaymentLinePO){
            try{
                @SuppressWarnings("unchecked")
                    HashMap<String, String> storeCreditBalances =
                                (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.storeCreditBalances}");
        
                    AmxIteratorBinding ib =
                    (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
                    String curPaymentLineLE  =(String) curPaymentLinePO.get("__ORACO__LegalEntity_Id_c");
                    if (curPaymentLineLE==null || curPaymentLineLE.isEmpty()){
                        curPaymentLineLE = "0";
                    }
                
                    BasicIterator iter = ib.getIterator();
                    iter.first();
                    
                for (int i = 0; i < iter.getTotalRowCount(); i++) {
                    ConcreteJavaMapObject cjmo = (ConcreteJavaMapObject)ib.getCurrentRow();
                    PersistenceObject po       = ( PersistenceObject )cjmo.getInstance();
                    String paymentType  = (String)po.get("__ORACO__Type_c");
                            if (paymentType != null && paymentType.equals("ORA_ACO_PAYMENT_TYPE_STORECR")){
                                String paymentLineLE = (String)po.get("__ORACO__LegalEntity_Id_c");
                                String oldStoreCreditBalance = (String)  po.get("storeCreditBalance");

                                if (paymentLineLE==null || paymentLineLE.isEmpty()){
                                    paymentLineLE = "0";
                                }
                                if (paymentLineLE.equals(curPaymentLineLE)){
                                    String newStoreCreditBalance = storeCreditBalances.get(paymentLineLE);
                                    po.putXXX("storeCreditBalance", newStoreCreditBalance);
                                    po.propertyChangeSupport.firePropertyChange("storeCreditBalance", oldStoreCreditBalance, newStoreCreditBalance);
                                }

                            }
                    iter.next();
                }
                // Puts the current row back on the edited line so later reads of the current row
                // match the caller's PersistenceObject.
                iter.setCurrentRowWithKey(curPaymentLinePO.getKey());
            }catch(Exception e){
                e.getMessage();
            }
     }
        
    /**
     * Process sign/date params
     */
    public void processSignDateParams() {
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        if (null != signature) {
            Date todayDate = DateTimeUtil.setMinTime(new Date());
            String todayDateString = null;
            try {
                todayDateString = DateTimeUtil.datetimeToString(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            
            // set application scoped variable for today's date
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDate}", todayDateString);
        }
        
    }
    
      /**
       * A missing counter counts as 0, so the first failure stores 1.
       */
      private void incrementErrorCounter() {
        Integer cartCount =
          (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.paymentLineErrorMessageCount}");
        if (cartCount == null) {
          cartCount = 0;
        }
        Integer integer = cartCount;
        cartCount = cartCount + 1;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",
                                      cartCount);
      }

      /**
       * When no counter exists it is left unset rather than being set to −1.
       */
      private void decrementErrorCounter() {
        Integer cartCount =
          (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.paymentLineErrorMessageCount}");
        if (cartCount != null) {
          Integer integer = cartCount;
          cartCount = cartCount - 1;
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.paymentLineErrorMessageCount}",
                                        cartCount);
        }
      }

    	public String getCurrencyCodeValueChange() {
		return "";
	}

	/**
	 * Upper-cased code goes both to page-flow scope and to the bound currency attribute before
	 * updatePaymentLineCurrencyCode runs, so the action runs with the new code already in place.
	 */
	public void currencyCodeValueChange(ValueChangeEvent valueChange) {

		String currencyCode = (String) valueChange.getNewValue();
		if (null != currencyCode) {
			currencyCode = currencyCode.toUpperCase();
		}
		AdfmfJavaUtilities.setELValue("#{pageFlowScope.currencyCode}", currencyCode);
		AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Currency_c.inputValue}", currencyCode);
		AdfmfJavaUtilities.getELValue("#{bindings.updatePaymentLineCurrencyCode.execute}");
	}
        	public String getBankAccountCheckValueChange() {
		return "";
	}

	/**
	 * The string "NULL" counts as no selection, as does null, and clears the bank fields,
	 * including __ORACO__BankAccNumber_Id_c, which the set branch leaves alone.
	 */
	public void bankAccountCheckValueChange(ValueChangeEvent valueChange) {

		String mBankAccountNumber = (String) valueChange.getNewValue();
		AmxIteratorBinding ib = (AmxIteratorBinding) AdfmfJavaUtilities
				.getELValue("#{bindings.__ORACO__PaymentLineDSD_cIterator}");
		ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib
				.getCurrentRow();
		PersistenceObject po = (PersistenceObject) object.getInstance();

		if (null != mBankAccountNumber && !"NULL".equals(mBankAccountNumber)) {

			// look up the bank name for the account number
			@SuppressWarnings("unchecked")
			HashMap<String, String> mBankAccountHashMap = (HashMap) AdfmfJavaUtilities
					.getELValue("#{pageFlowScope.CheckPaymentBankAccountMap}");
			String mBankName = mBankAccountHashMap.get(mBankAccountNumber);
			// The bank name is the text before the first hyphen of the map value; for example
			// "Alpha-Branch" gives "Alpha".
			String[] mBankNameArray = mBankName.split("-");

			// set payment line attributes
			po.put("__ORACO__BankName_c", mBankNameArray[0]);
			po.put("__ORACO__BankAccountNumber_c", mBankAccountNumber);
		} else {

			// clear payment line attributes
			po.put("__ORACO__BankName_c", null);
			po.put("__ORACO__BankAccountNumber_c", null);
			po.put("__ORACO__BankAccNumber_Id_c", null);
		}

	}
    }
