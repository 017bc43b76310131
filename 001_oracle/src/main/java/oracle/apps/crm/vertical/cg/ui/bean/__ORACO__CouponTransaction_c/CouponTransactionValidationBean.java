/*
 * Validates a coupon quantity entered on a page and recomputes the coupon row's amount from it.
 * The change handler and the EL getter both feed one routine. That routine first finds the row to
 * edit, by the page-flow row key on tablets or by the iterator's current row otherwise, and does
 * nothing if no row is found. Bad input writes an error message and a show flag into that row and
 * raises a page-flow error count once per field. Valid input clears the flag, lowers the count and
 * sets the amount to quantity times the original coupon value, notifying listeners of each change.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__CouponTransaction_c;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class CouponTransactionValidationBean {
  /**
   * Show-flag values; earlier flag values are compared with TRUE ignoring case.
   */
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  private final Class LOG_CLASS = getClass();

  /**
   * Passes the event's new and old values through; the old value plays no part in the checks
   * below.
   */
  public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
    final String LOG_METHOD = "onQuantityValueChange()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    Object mNewQuantityVal = valueChangeEvent.getNewValue();
    Object mOldQuantityVal = valueChangeEvent.getOldValue();
    // call common prodcedure
    validateQuantityAndAdjustLoaned(mNewQuantityVal, mOldQuantityVal, "VALUE_CHANGE");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

  }

  public String getOnQuantityValueChange() {
    return "";
  }
  
  /**
   * Runs the validation whenever a page expression reads this property and always returns an empty
   * string; the quantity always comes from the __ORACO__Quantity_c binding, with "0" as the old
   * value.
   */
  public String getOnQuantityActionListener() {
    final String LOG_METHOD = "onQuantityValueChange()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mNewQuantityVal = null;
    mNewQuantityVal= (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
    // call common prodcedure
    validateQuantityAndAdjustLoaned(mNewQuantityVal,"0" , "ACTION_LISTENER");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return  "";
  }
  
  /**
   * An unset count is treated as zero, so the first increment stores 1.
   */
  private void incrementErrorCounter(){
      Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.errorMessageCount}");
     
      if(cartCount == null){
          cartCount=0; 
      }
      cartCount ++ ;
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMessageCount}" , cartCount );
  }
  
  /**
   * Only a count already present is lowered; an unset one stays unset.
   */
  private void decrementErrorCounter(){
      Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.errorMessageCount}");
     
      if(cartCount != null){
          cartCount -- ;
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMessageCount}" , cartCount );
      }
  } 
  
  /**
   * Unlike the container variant, every failing check returns at once, and the error state is
   * always read from the showQuantErrorMessage and quantErrorMessage bindings. The counter rises
   * only when the earlier flag was not "true", so a field already in error is not counted twice.
   * Exceptions, such as a null OriginalCouponValue reaching the BigDecimal constructor, are logged
   * and swallowed.
   */
  private void validateQuantityAndAdjustLoaned(Object mNewQuantityVal,  Object mOldQuantityVal, String mSource) {
    final String LOG_METHOD = "validateQuantityAndAdjustLoaned()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String showQuantErrorMessage = "showQuantErrorMessage";
    String quantErrorMessage = "quantErrorMessage";
    
    try{
      PersistenceObject po = null;
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.CouponTransactionIterator}");        
        String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        if ("Y".equals(tabletAccess)) {
            // On tablets the edited row is located by its key rather than the current row
            String mCurrentRowKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
            // Without a row key, po stays null and the method returns quietly below.
            if (null != mCurrentRowKey){
                BasicIterator mCouponTransactionCollection = ib.getIterator();
                mCouponTransactionCollection.first();
                // The first row is checked on its own before the hasNext/next walk, which stops at
                // the first key match; if no key matches, po stays null.
                if (null != mCouponTransactionCollection.first()) {
                    PersistenceObject mCouponTransactionRowPO =
                        (PersistenceObject)mCouponTransactionCollection.first();
                    if (mCurrentRowKey.equals(mCouponTransactionRowPO.getKey())) {
                        po = mCouponTransactionRowPO;
                    } 
                } 
                if (null == po) {
                    while (mCouponTransactionCollection.hasNext()) {
                        PersistenceObject mOrderLineRowPO =
                            (PersistenceObject)mCouponTransactionCollection.next();
                        if (mCurrentRowKey.equals(mOrderLineRowPO.getKey())) {
                            po = mOrderLineRowPO;
                            break;
                        } 
                    } 
                } 
            }
        } else {
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            po = (PersistenceObject)object.getInstance();
        }
        // When no row was found, nothing is validated or written and the error counter is left
        // untouched.
        if (null == po)
            return;
      // Both values are read before validation; the old amount serves as the previous value in the
      // amount change event.
      String mCouponValue = (String)po.get("OriginalCouponValue");
      String mTotalAmount = (String)po.get("__ORACO__Amount_c");
      Object BoldShowQuantErrorMessage =  null;
      Object BoldQuantErrorMessage = null;
      BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
      BoldQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
      String oldShowQuantErrorMessage = null;
      if(BoldShowQuantErrorMessage != null){
        oldShowQuantErrorMessage = (String)BoldShowQuantErrorMessage;
      }
      
      String oldquantErrorMessage = null;
      if(BoldQuantErrorMessage != null){
        oldquantErrorMessage = (String)BoldQuantErrorMessage;
      }

       // Null or empty input fails before any parsing.
       if(null == mNewQuantityVal || "".equals(mNewQuantityVal)){
        po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
        po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                    oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
        po.putXXX(showQuantErrorMessage, TRUE);
        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                oldShowQuantErrorMessage, TRUE);
        if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
        } else{
            incrementErrorCounter();        
        }
        return;
      }else {
              
       
        // NOT_INT also catches numbers outside int range, such as "2147483648", even though the
        // amount is later computed with BigDecimal.
        boolean NOT_INT =false;
        try {
            Integer.parseInt((String)mNewQuantityVal);
        }catch(NumberFormatException ex) {
            NOT_INT =true;
        }
        String strNewVal = (String) mNewQuantityVal;
        // Matches any character other than digits, '&', '.', '_' or '-'; any other text that is
        // not a whole number, such as "1.5" or "1&2", is rejected here too.
        Pattern p = Pattern.compile("[^0-9&._-]");
        Matcher m = p.matcher(strNewVal);
        boolean b = m.find();      
        if(b || NOT_INT){
          po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                  oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.putXXX(showQuantErrorMessage, TRUE);
          po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                  oldShowQuantErrorMessage, TRUE);
          if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
          } else{
            incrementErrorCounter();
          }
          return;
        }
        else if((Double.valueOf((String)mNewQuantityVal) < 0) ){
          po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                  oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));                                                                                     
          po.putXXX(showQuantErrorMessage, TRUE);
          po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                  oldShowQuantErrorMessage, TRUE);
          if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
          } else{
            incrementErrorCounter();
          }
          return;
        }
        else if (((String)mNewQuantityVal).toString().contains(".") || NOT_INT) { 
          po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                  oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.putXXX(showQuantErrorMessage, TRUE);
          po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                  oldShowQuantErrorMessage, TRUE);
          if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
          } else{
            incrementErrorCounter();
          }
          return;
        } 
        else {        	  
              // The flag is cleared and the count lowered only when the flag was showing, which
              // keeps the count matched to the fields currently in error.
              if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
                  po.putXXX(showQuantErrorMessage, FALSE);
                  po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                          oldShowQuantErrorMessage, FALSE);
                  decrementErrorCounter();
              }
              
          // Amount is the quantity times the original coupon value
          BigDecimal mNewQuantity  = new BigDecimal(mNewQuantityVal.toString());
          BigDecimal mCouponValueInteger  = new BigDecimal(mCouponValue);
          // Example: quantity "3" and coupon value "2.50" give "7.50", since BigDecimal keeps the
          // coupon's two decimal places; a quantity of "0" gives "0.00".
          BigDecimal mNewTotalAmount = mNewQuantity.multiply(mCouponValueInteger);
          // Stored with put rather than putXXX, then announced with the previous amount read from
          // the row.
          po.put("__ORACO__Amount_c", mNewTotalAmount.toString());
          po.propertyChangeSupport.firePropertyChange("__ORACO__Amount_c", mTotalAmount, mNewTotalAmount.toString());
        }
      }
    }catch(Exception e){
      // Errors are logged only, and no exception reaches the caller.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
  }

}
