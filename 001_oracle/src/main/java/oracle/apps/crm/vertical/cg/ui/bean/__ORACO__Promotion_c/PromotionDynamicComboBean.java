/*
 * Validates quantities typed or stepped for combo group items, and the number of times a combo is
 * applied, on the current rows of iterator bindings. Each check writes showQuantErrorMessage and
 * quantErrorMessage into the row's persistence object and fires property changes so bound
 * components see them. It also keeps a page-flow error count that drives disableBackButton. The
 * value-change and action handlers both funnel into validateDynamicComboItemQuantity. A valid item
 * quantity is written back as quantitySelected, and then the populateSelectedQuantityForComboGroup
 * and ComboGroupSetCurrentRowWithKey bindings are run.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Promotion_c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class PromotionDynamicComboBean {
    private final Class LOG_CLASS = getClass();
    /**
     * Attribute keys on the row's persistence object. Some writes below spell the same keys as
     * literals, so a rename has to change those too.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * Error flags are stored as these strings and compared case-insensitively when read back, so
     * "TRUE" also counts as set.
     */
    private static final String TRUE="true";
    private static final String FALSE="false";
    public PromotionDynamicComboBean() {
        super();
    }

    AppointmentDataControl aptDC = new AppointmentDataControl();

    /**
     * Getter reached through EL. It only logs entry and exit and returns an empty string, as do
     * the two getters that follow.
     */
    public String getComboItemValueChange() {
        final String LOG_METHOD = "getComboItemValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    public String getOnDynamicComboActionListener() {
        final String LOG_METHOD = "getOnDynamicComboActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    public String getDynamicComboItemQuantityValueChange() {
        final String LOG_METHOD = "getDynamicComboItemQuantityValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    
    /**
     * Casts both event values to String, so a non-text value throws inside the try and is only
     * logged. The "ValueChange" source makes the validator sync the current item row first.
     */
    public void dynamicComboItemQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "dynamicComboItemQuantityValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {
            String newVal, oldVal;
            newVal = (String) valueChangeEvent.getNewValue();
            oldVal = (String) valueChangeEvent.getOldValue();
            validateDynamicComboItemQuantity(newVal, oldVal, 
                                             "__ORACO__ComboGroupItemCollection_cIterator",
                                             "ValueChange");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Passes no values, so the validator reads the quantity from the current row and applies the
     * page-flow incrementValue step before saving it.
     */
    public void onDynamicComboItemQuantityActionListener(ActionEvent actionEvent) {
        final String LOG_METHOD = "onDynamicComboItemQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            validateDynamicComboItemQuantity(null, null, 
                                             "__ORACO__ComboGroupItemCollection_cIterator",
                                             "ActionEvent");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Checks the quantity on the current row of the named iterator. It updates that row's error
     * flag and message and the page-flow error count, and, when the quantity is valid, the stored
     * quantity. pSource must be "ValueChange" for the row sync or "ActionEvent" for the step; any
     * other value skips both.
     */
    public void validateDynamicComboItemQuantity(String pNewValue, String pOldValue, String pIteratorName, String pSource) {
        final String LOG_METHOD = "validateDynamicComboItemQuantity()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Object mShowQuantErrorMessageObj = null;
        Object mQuantErrorMessageObj = null;
        String mShowQuantErrorMessage = null;
        String mQuantErrorMessage = null; 
        
        try {
            // Evaluating an execute expression through getELValue runs the operation binding, here
            // before the iterator's current row is read below.
            if ("ValueChange".equals(pSource)) {
                //make the current row in sync
                AdfmfJavaUtilities.getELValue("#{bindings.ComboGroupItemSetCurrentRowWithKey.execute}");    
            }
            PersistenceObject mCurrentComboItemRowPO = null;
            // A missing binding or current row throws here and ends in the outer catch, with
            // nothing changed.
            AmxIteratorBinding mPromotionComboItemIteratorBinding = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings." + pIteratorName + "}");
            ConcreteJavaMapObject mConcreteJavaMapObject = (ConcreteJavaMapObject) mPromotionComboItemIteratorBinding.getCurrentRow();            
            // Access the persistence object
            mCurrentComboItemRowPO = (PersistenceObject) mConcreteJavaMapObject.getInstance();
            // A row with no persistence instance is left alone and nothing is validated.
            if (null != mCurrentComboItemRowPO) {
                // Flag and message are captured before any change. They serve as the old values in
                // the events fired below and decide whether the error count moves.
                mShowQuantErrorMessageObj = mCurrentComboItemRowPO.get(showQuantErrorMessage);
                if (null != mShowQuantErrorMessageObj) {
                    mShowQuantErrorMessage = (String) mShowQuantErrorMessageObj;
                }
                mQuantErrorMessageObj = mCurrentComboItemRowPO.get(quantErrorMessage);
                if (null != mQuantErrorMessageObj) {
                    mQuantErrorMessage = (String) mQuantErrorMessageObj;
                }
                // For action events the quantity comes from the row. If that is also null, the
                // matcher call below throws and the outer catch only logs it.
                if (null == pNewValue) {
                    pNewValue = (String) mCurrentComboItemRowPO.get("quantitySelected");
                }
                
                boolean mNewValueNonInteger = false;
                // parseInt also fails on all-digit text outside the int range, such as
                // "3000000000". That sets this flag even though the digit check below passes.
                try {
                  Integer.parseInt(pNewValue);
                }
                catch (NumberFormatException ex) {
                  mNewValueNonInteger = true;
                }

                // Any character other than a digit counts as invalid, so "-1", "1.5" and "2 " all
                // take the first branch. Empty text finds no match, goes on to Double.valueOf,
                // throws, and is only logged by the outer catch.
                Pattern mPatternShelf = Pattern.compile("[^0-9]");
                Matcher mMatcherShelf = mPatternShelf.matcher(pNewValue);
                boolean mMatcherShelfBooleanValue = mMatcherShelf.find();
                if (mMatcherShelfBooleanValue) {                
                    // Each value is written to the row before its change is fired, with the value
                    // read at entry as the old value, so bound components get the new state.
                    mCurrentComboItemRowPO.putXXX("showQuantErrorMessage", TRUE);
                    mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, mShowQuantErrorMessage, TRUE);
                    mCurrentComboItemRowPO.putXXX(quantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessage, mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    // The counter is raised only when the row was not already showing an error, so
                    // repeated bad input counts once.
                    if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        incrementErrorCounter();
                    }
                }
                else {
                    //Negative number check here
                    if (Double.valueOf(pNewValue) < 0) {
                        mCurrentComboItemRowPO.putXXX(showQuantErrorMessage, TRUE);
                        mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, mShowQuantErrorMessage, TRUE);
                        mCurrentComboItemRowPO.putXXX(quantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                        mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessage, mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                        if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                            incrementErrorCounter();
                        }
                    } else if (!(pNewValue.contains(".") || mNewValueNonInteger)) {
                        // Adding to the cart is re-enabled. Only the flag is reset below; the
                        // earlier message text stays on the row.
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}", "N");
                        //Reset quantity error message
                        if (null != mShowQuantErrorMessage && mShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                            mCurrentComboItemRowPO.putXXX(showQuantErrorMessage, FALSE);
                            mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, mShowQuantErrorMessage, FALSE);
                            // Decremented only when the row had been flagged, matching the
                            // increment rule, so each flagged row adds at most one to the count.
                            decrementErrorCounter();
                        }
                        
                        if ("ActionEvent".equals(pSource)) {
                            String incrementValue = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.incrementValue}");
                            if (null != incrementValue) {
                                // "Y" adds one and "N" subtracts one down to zero, so "3" becomes "4" or "2";
                                // any other value leaves the quantity unchanged.
                                if (incrementValue.equals("Y"))
                                    pNewValue = String.valueOf(Integer.valueOf(pNewValue) + 1);
                                else if (incrementValue.equals("N") && Integer.valueOf(pNewValue) > 0)
                                    pNewValue = String.valueOf(Integer.valueOf(pNewValue) - 1);
                            }
                        }
                        // The saved value may be the stepped one. For action events pOldValue is
                        // null, so this event carries a null old value.
                        mCurrentComboItemRowPO.putXXX("quantitySelected", pNewValue);
                        mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange("quantitySelected", pOldValue, pNewValue);

                        // Runs only after the row holds the new quantity, and is followed by the
                        // combo group row sync.
                        AdfmfJavaUtilities.getELValue("#{bindings.populateSelectedQuantityForComboGroup.execute}");                        
                        
                        //make the current row in sync
                        AdfmfJavaUtilities.getELValue("#{bindings.ComboGroupSetCurrentRowWithKey.execute}");   
                    } else {
                        // Reached by all-digit text that parseInt rejects, such as "3000000000".
                        // It gets the same message and count rule as the other bad input.
                        mCurrentComboItemRowPO.putXXX(showQuantErrorMessage, TRUE);
                        mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, mShowQuantErrorMessage, TRUE);
                        mCurrentComboItemRowPO.putXXX(quantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                        mCurrentComboItemRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessage, mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                        if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                            incrementErrorCounter();
                        }
                    }
                }
            }
            
        } catch (Exception ex) {
            // An exception part-way leaves whatever was already written to the row and to page
            // flow scope; nothing is rolled back.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Sets or clears the required-quantity error on the current combo group row from isError.
     * Unlike the other checks, it leaves the error count unchanged but writes
     * pageFlowScope.isError as "true" or "false". A null isError throws on unboxing, and there is
     * no catch here.
     */
    public void totalQuantitySelectedValueChange(Boolean isError){
        
        AmxIteratorBinding ib =
              (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComboGroupDSD_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject) object.getInstance();
       
        String oldquantErrorMessage = null;
        // The old flag is read from the page binding rather than the row. It is used only as the
        // old value of the events and to decide whether a clear is needed.
        Object BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
        String oldShowQuantErrorMessage  = null ;
        if(BoldShowQuantErrorMessage != null){
            oldShowQuantErrorMessage = (String) BoldShowQuantErrorMessage;
        }

        if (isError) {
            oldquantErrorMessage =
                    (String) AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
            // The message comes from CommonUtilBean with key ACO_REQUIRED_QTY, not ACO_VALID_NUM
            // as in the item check.
            po.putXXX("quantErrorMessage", CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            po.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                        oldquantErrorMessage,
                                                        CommonUtilBean.getMessageFailSafe("ACO_REQUIRED_QTY"));
            po.putXXX("showQuantErrorMessage", TRUE);
            po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, TRUE);
       
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", "true");
            
        }else{
            // Cleared only if it was set, so no event fires when the flag was not set.
            if (oldShowQuantErrorMessage != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                po.putXXX("showQuantErrorMessage", FALSE);
                po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, FALSE);
            }
                 AdfmfJavaUtilities.setELValue("#{pageFlowScope.isError}", "false");
             }
    }
    
    /**
     * Validates the number of times to apply the combo and returns whether it is a whole number
     * above zero, flagging the current combo group row as the item check does. "3" returns true
     * and clears a set flag. "0", "-2", "1.5", "abc" and empty text return false with
     * ACO_VALID_NUM stored.
     */
    public boolean noTimesToApplyValueChange(String noOfTimesToApply){
        Boolean isValid = Boolean.TRUE;
        
        try {
            
            AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComboGroupDSD_cIterator}");
             
             
            ConcreteJavaMapObject object = (ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            
            String oldquantErrorMessage = null;
            Object BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
            String oldShowQuantErrorMessage  = null;
            if(BoldShowQuantErrorMessage != null){
                oldShowQuantErrorMessage = (String) BoldShowQuantErrorMessage;
            }
             
            // Null or empty text is flagged here and isValid becomes false, which keeps the
            // not-an-integer branch below from counting empty text a second time.
            if(null == noOfTimesToApply || "".equals(noOfTimesToApply)){
                oldquantErrorMessage =
                        (String) AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                            oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
              po.putXXX("showQuantErrorMessage", TRUE);
              po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, TRUE);
                // As in the item checks, the counter only rises when the row was not already
                // showing an error, so repeated bad input counts once.
                if (oldShowQuantErrorMessage == null|| !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE) ) {
                incrementErrorCounter();
                }
                isValid = Boolean.FALSE;
            }
            
            // Set for anything parseInt rejects: decimals, misplaced signs, empty text, or digits
            // beyond the int range.
            boolean NOT_INT = false;
            try {
              Integer.parseInt(noOfTimesToApply);
            }
            catch (NumberFormatException ex) {
                NOT_INT = true;
            }
            
            String strNewVal = noOfTimesToApply;
            // Other text that is not a whole number, such as "1-2", is rejected here too, so only
            // whole numbers such as "-2" reach the numeric checks below.
            Pattern p = Pattern.compile("[^0-9.-]");
            // Null text throws here after the null branch above has flagged the row, so the catch
            // returns false.
            Matcher m = p.matcher( strNewVal );
            boolean b = m.find();
            if (b == true || (NOT_INT && isValid)) {
              oldquantErrorMessage =
              (String) AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                            oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX("showQuantErrorMessage", TRUE);
                po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, TRUE);
                if (oldShowQuantErrorMessage == null|| !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE) ) {
                incrementErrorCounter();
                }
              isValid = Boolean.FALSE;
             }
            else{
                // Only whole numbers get here, and zero and negatives such as "-2" are rejected.
                if(Double.valueOf(noOfTimesToApply)<=0){
                    oldquantErrorMessage =
                            (String) AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                    po.putXXX("quantErrorMessage", CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                  po.putXXX("showQuantErrorMessage", TRUE);
                  po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, TRUE);
                    if (oldShowQuantErrorMessage == null|| !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE) ) {
                    incrementErrorCounter();
                    }
                    isValid = Boolean.FALSE;
                }
                
                else if (!(noOfTimesToApply.toString().contains(".") ||NOT_INT == true) ){
                    // As with items, the count only drops when the flag had been set, and the old
                    // message text stays on the row.
                    if (oldShowQuantErrorMessage != null && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        po.putXXX("showQuantErrorMessage", FALSE);
                        po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, FALSE);
                    decrementErrorCounter();
                    }
                 isValid = Boolean.TRUE;
                }
                else{
                    oldquantErrorMessage =
                            (String) AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                    po.putXXX("quantErrorMessage", CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                  po.putXXX("showQuantErrorMessage", TRUE);
                  po.propertyChangeSupport.firePropertyChange("showQuantErrorMessage", oldShowQuantErrorMessage, TRUE);
                    if (oldShowQuantErrorMessage == null|| !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE) ) {
                    incrementErrorCounter();
                    }
                   isValid = Boolean.FALSE;
                }
                
            }
            return isValid;
        } catch (Exception e) {
            // The stack trace is printed rather than logged, and isValid is returned as it stood
            // when the exception was thrown.
            e.printStackTrace();
            return isValid;
        }
    }

    /**
     * The count lives in page flow scope and is shared by the item and apply-count checks. A
     * missing count starts from zero, so the first error stores 1.
     */
    private void incrementErrorCounter() {
        Integer errorCount = (Integer) AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionDynamicComboErrorMessageCount}");
        if( errorCount == null)
            errorCount =0;
        errorCount++;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionDynamicComboErrorMessageCount}", errorCount);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableBackButton}", Boolean.TRUE);
    }

    /**
     * A missing count is left missing, so a decrement before any increment changes nothing and
     * leaves the back button setting untouched.
     */
    private void decrementErrorCounter() {
        Integer errorCount = (Integer) AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionDynamicComboErrorMessageCount}");
        if( errorCount != null){
            errorCount--;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionDynamicComboErrorMessageCount}", errorCount);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableBackButton}", Boolean.FALSE);
      }
    }
}
