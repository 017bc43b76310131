/*
 * Validates a container quantity typed on a page and keeps the row's Loaned value in step with it.
 * The value-change handler and the EL getter both pass the new quantity to one shared routine.
 * Each call is tagged with its source, which tells the routine whether to read the loan figures
 * from the persisted row or from the page bindings. Bad input writes an error message and a show
 * flag into the current iterator row, notifies listeners, and raises a page-flow error count when
 * a field first goes into error; a valid entry lowers that count again. A valid quantity sets
 * Loaned to OriginalLoaned minus the quantity, and a zero quantity also opens a removal warning.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ContainerClassTxn_c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class ContainerClassTxnValidationBean {
  /**
   * Values written to the show-error flag; earlier flag values are compared with TRUE ignoring
   * case, so "TRUE" also counts as already in error.
   */
  private static final String TRUE = "true";
  private static final String FALSE = "false";
  private final Class LOG_CLASS = getClass();

  /**
   * Passes the event's old and new values straight through; the old value is the one the
   * zero-quantity alert keeps in viewScope.oldValue.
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
   * string. The quantity comes from the ContainerQuantity binding for the express order delivery
   * caller and from __ORACO__Quantity_c otherwise, and the old value passed is the fixed string
   * "0".
   */
  public String getOnQuantityActionListener() {
    final String LOG_METHOD = "onQuantityValueChange()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mNewQuantityVal = null;
    String mSourceCaller = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContSourceCaller}");
    if(null != mSourceCaller &&  "EXPRESS_ORDER_DELIVERY".equals(mSourceCaller)){
      mNewQuantityVal = (String)AdfmfJavaUtilities.getELValue("#{bindings.ContainerQuantity.inputValue}");
    }else{
      mNewQuantityVal= (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
    }
    
    // call common prodcedure
    validateQuantityAndAdjustLoaned(mNewQuantityVal,"0" , "ACTION_LISTENER");
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return  "";
  }
  
  /**
   * Counts one more field in error for the page flow; an unset count starts from zero, so the
   * first call stores 1.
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
   * Counts one field fewer; when no count has been stored yet, nothing is written.
   */
  private void decrementErrorCounter(){
      Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.errorMessageCount}");
     
      if(cartCount != null){
          cartCount -- ;
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMessageCount}" , cartCount );
      }
  } 
  /**
   * Checks run in order: empty, then non-whole or disallowed characters, then negative, then
   * decimal point, and only a value passing all of them updates Loaned. Every failure writes the
   * same ACO_VALID_NUM message, and the counter goes up only when the flag read from the bindings
   * was not already "true", so repeated bad entries in one field count once.
   */
  private void validateQuantityAndAdjustLoaned(Object mNewQuantityVal,  Object mOldQuantityVal, String mSource) {
    final String LOG_METHOD = "validateQuantityAndAdjustLoaned()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mOriginalLoaned = null;
    String mLoaned = null;  
    String mSourceCaller = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.ContSourceCaller}");
    String showQuantErrorMessage = "showQuantErrorMessage";
    String quantErrorMessage = "quantErrorMessage";
    
    try{
      AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ContainerClassTxn_cIterator}");
      ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
      PersistenceObject po = (PersistenceObject)object.getInstance();
     
      // A value change reads the loan figures from the persisted row, while the action-listener
      // path reads them from the page bindings; any other source tag leaves both null, so a valid
      // quantity later reaches parseInt(null), which throws into the catch.
      if("VALUE_CHANGE".equals(mSource)){        
        mOriginalLoaned = (String)po.get("OriginalLoaned");
        mLoaned = (String)po.get("Loaned");
      }else if("ACTION_LISTENER".equals(mSource)){
        mOriginalLoaned = (String)AdfmfJavaUtilities.getELValue("#{bindings.OriginalLoaned.inputValue}");
        mLoaned = (String)AdfmfJavaUtilities.getELValue("#{bindings.Loaned.inputValue}");  

      }
     
      Object BoldShowQuantErrorMessage =  null;
      Object BoldQuantErrorMessage = null;
      // Express order delivery pages keep their error state in Container-prefixed bindings; the
      // values read here become the previous values in the property change events.
      if(null != mSourceCaller && "EXPRESS_ORDER_DELIVERY".equals(mSourceCaller)){
        BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.ContainerShowQuantErrorMessage.inputValue}");
        BoldQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.ContainerQuantErrorMessage.inputValue}");
      }else{
        BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
        BoldQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
      }
      
      String oldShowQuantErrorMessage = null;
      if(BoldShowQuantErrorMessage != null){
        oldShowQuantErrorMessage = (String)BoldShowQuantErrorMessage;
      }
      
      String oldquantErrorMessage = null;
      if(BoldQuantErrorMessage != null){
        oldquantErrorMessage = (String)BoldQuantErrorMessage;
      }
      // Null or empty input fails at once and returns before any parsing.
      if(null == mNewQuantityVal || "".equals(mNewQuantityVal)){
        po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
        po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                    oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
        po.putXXX(showQuantErrorMessage, TRUE);
        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                oldShowQuantErrorMessage, TRUE);
        if(oldShowQuantErrorMessage != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
        } else{
            incrementErrorCounter();        
        }
        return;
      }else {
        // NOT_INT is set for any text parseInt rejects, including whole numbers beyond int range
        // such as "2147483648".
        boolean NOT_INT =false;
        try {
            Integer.parseInt((String)mNewQuantityVal);
        }catch(NumberFormatException ex) {
            NOT_INT =true;
        }
        String strNewVal = (String) mNewQuantityVal;
        // Matches any character other than digits, '&', '.', '_' or '-', so "1a" is rejected here,
        // and so is any other text that is not a whole number, such as "1.5" or "1&2"; whole
        // numbers such as "-2" pass on to the later checks.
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
        }
        else if((Double.valueOf((String)mNewQuantityVal) < 0) ){
          po.putXXX(quantErrorMessage,CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
          po.propertyChangeSupport.firePropertyChange(quantErrorMessage, 
                                                  oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));                                                                                     
          po.putXXX(showQuantErrorMessage, TRUE);
          po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                  oldShowQuantErrorMessage, TRUE);
          if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
          } else{
            incrementErrorCounter();
          }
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
        } 
        else {        	  
              // A valid value clears a flag that was showing and takes this field back out of the
              // error count; if the flag was not set, nothing is written.
              if( oldShowQuantErrorMessage  != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)){
                  po.putXXX(showQuantErrorMessage, FALSE);
                  po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, 
                                                          oldShowQuantErrorMessage, FALSE);
                  decrementErrorCounter();
              }
              
              // A zero quantity asks the user whether the line should be removed
              if ( Integer.valueOf((String)mNewQuantityVal) == 0){
                  // The alert's title, text and type are staged in view scope before
                  // showAlertPopup is invoked, with the delete binding as its action listener, the
                  // restore binding as its no-action listener, and the event's old value kept in
                  // viewScope.oldValue.
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", CommonUtilBean.getMessageFailSafe("ACO_REMOVE_CART_PRODUCT"));
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}", "bindings.deleteContainerClassTxnInReturnContainer.execute");
                  AdfmfJavaUtilities.setELValue("#{viewScope.oldValue}", mOldQuantityVal);
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}", "bindings.restoreQuantityValueInReturnContainer.execute");
                  AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                  AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "showAlertPopup", new Object[] {});
            }
              
          // Loaned is recomputed from OriginalLoaned rather than from the current Loaned, so edits
          // do not accumulate: OriginalLoaned "10" with quantity "3" gives "7", and a later
          // quantity of "4" gives "6". A zero quantity still runs this and leaves Loaned equal to
          // OriginalLoaned.
          Integer mNewQuantity  = Integer.parseInt((String)mNewQuantityVal);
          Integer mOriginalLoanedInteger  = Integer.parseInt(mOriginalLoaned);
          Integer mLoanedInteger = mOriginalLoanedInteger - mNewQuantity;
          po.putXXX("Loaned", mLoanedInteger.toString());
          po.propertyChangeSupport.firePropertyChange("Loaned", mLoaned, mLoanedInteger.toString());
          
        }
      }
    }catch(Exception e){
      // Failures, such as a null OriginalLoaned, are only logged, and no exception reaches the
      // caller.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    
  }

}
