/*
 * Validates quantity and discount entries on promotion screens and writes the results back onto
 * the bound rows or into page-flow scope. Row-level handlers put an error flag and a message on a
 * PersistenceObject, then fire property changes for them. They keep
 * pageFlowScope.promotionErrorMessageCount in step by raising it only when a flag turns on and
 * lowering it only when one turns off. For the ORA_ACO_VD discount type, the entered quantity is
 * matched against the discount-range rows to derive a tactic discount percentage or amount, and
 * the matched step's maximum and range text pass through pageFlowScope into the product row.
 * No-argument getters return empty strings or lookup maps so page expressions can reach the
 * handlers and per-collection error state.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Promotion_c;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class PromotionValidation {
    /**
     * Row attribute holding "true" or "false" as text; the quantity handlers compare its old value
     * with "true" to decide whether the error counter moves.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    /**
     * Row attribute holding the quantity error text, filled from the message looked up by key
     * ACO_VALID_NUM.
     */
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * Row attribute with the same "true"/"false" text convention, used by the discount handler and
     * resetPromoProduct.
     */
    private static final String showDiscErrorMessage = "showDiscErrorMessage";
    /**
     * Row attribute holding the discount error text, either ACO_VALID_NUM or ACO_BW_ZERO_HUNDRED.
     */
    private static final String discErrorMessage = "discErrorMessage";
    /**
     * Flags are stored as these strings, not booleans, and read back with equalsIgnoreCase, so a
     * stored "TRUE" also counts as set.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * Passed to the entry and exit logging calls in getGoToCartActionListener to identify this
     * class.
     */
    private final Class LOG_CLASS = getClass();

    public PromotionValidation() {
        super();
    }


    /**
     * Validates a quantity for the product row whose Id equals pageFlowScope.itemKey. When the
     * value is valid and the discount type is ORA_ACO_VD, it also recomputes that row's tactic
     * discount. Any exception is printed and swallowed, so the page sees no failure.
     */
    public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        try {
            
            // The new value is cast to String; a non-string value throws ClassCastException and
            // ends in the outer catch.
            String newVal = (String)valueChangeEvent.getNewValue();
            System.out.println("New value : " + newVal);
            boolean isValidValue = true;

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_cIterator}");
             String itemKey =
                          (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");

            PersistenceObject po = null;
            // Walks the product iterator from its first row until the Id matches. This moves the
            // iterator's current row. If nothing matches, po is left as the last row visited, or
            // null for an empty collection.
            ib.getIterator().first();
            for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
            }

            // Read before any change so the counter logic can tell a fresh error from a repeated
            // one.
            String oldShowQuantErrorMessage = null;
            
            if (po != null) {
                oldShowQuantErrorMessage =
                        (String)po.get(showQuantErrorMessage);


            }
            
            
            // parseInt alone would accept "-5", so a minus sign is rejected first. parseInt also
            // rejects "", "1.5", "abc" and values beyond int range such as "3000000000", while a
            // leading plus as in "+5" still passes.
            try {
                if (newVal != null &&
                    newVal.contains("-"))
                    throw new NumberFormatException();
                Integer.parseInt(newVal);
            } catch (NumberFormatException ex) {
                System.out.println("This is not a valid value");
                isValidValue = false;
                Pattern p = Pattern.compile("[^0-9]");
                p.matcher(newVal);
                String oldquantErrorMessage =
                    (String)po.get(quantErrorMessage);
                System.out.println("oldquantErrorMessage:" +
                                   oldquantErrorMessage);
                System.out.println("oldShowQuantErrorMessage:" +
                                   oldShowQuantErrorMessage);
                // The message and the flag are each written and then announced. The flag event
                // uses the old flag value captured before parsing, which is also what the counter
                // test below reads.
                po.putXXX(quantErrorMessage,CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                            oldquantErrorMessage,
                                                    CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                            oldShowQuantErrorMessage,
                                                            TRUE);
                // The counter rises only when the flag was not already "true", so entering "abc"
                // twice in a row counts one error, not two.
                if (oldShowQuantErrorMessage == null ||
                    (!oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                    incrementErrorCounter();
                }
            }
            
            if (isValidValue) {
                System.out.println("This is a valid value");
                // Only discountType and discountMethod steer this branch; the lookup methods make
                // the step versus non-step choice from their own read of
                // __ORACO__VolumeDiscountType_c.
                String discountType =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
                String volDiscountType =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__VolumeDiscountType_c.inputValue}");
                String discountMethod =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountMethod_c.inputValue}");
                
                // Recalculation applies only to ORA_ACO_VD; for other types a valid value just
                // goes on to the flag reset below.
                if (null != discountType &&
                    "ORA_ACO_VD".equals(discountType)) {
                    
                    Integer promoProdQty =
                        Integer.parseInt(newVal);
                    
                    // Both start at 0 so the events below have a value to report even when only
                    // one discount method applies.
                    BigDecimal taticDisc = new BigDecimal("0");
                    BigDecimal taticDiscAmt = new BigDecimal("0");
                    
                    // For a quantity of 0 the range lookup is skipped and 0 is stored. In that
                    // case pageFlowScope.MaxQtyStr and StepRangeStr keep whatever the last lookup
                    // left there.
                    if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountMethod)) {
                        po.put("__ORACO__TacticDiscountMethod_c",
                               "ORA_ACO_DISCOUNT_PERCENTAGE");
                        if (promoProdQty > 0) {
                            taticDisc =
                                    getDiscountPercentForQty(promoProdQty);
                            po.put("__ORACO__TacticDiscount_c", taticDisc);
                        } else {
                            po.put("__ORACO__TacticDiscount_c", taticDisc);
                        }
                    }
                    
                    if ("ORA_ACO_DISCOUNT_AMOUNT".equals(discountMethod)) {
                        po.put("__ORACO__TacticDiscountMethod_c",
                               "ORA_ACO_DISCOUNT_AMOUNT");
                        if (promoProdQty > 0) {
                            taticDiscAmt =
                                    getDiscountAmtForQty(promoProdQty);
                            po.put("__ORACO__TacticDiscountAmount_c",
                                taticDiscAmt);
                        } else {
                            po.put("__ORACO__TacticDiscountAmount_c",
                                   taticDiscAmt);
                        }
                    }

                    // Must run after the discount lookup, because in step mode
                    // getDiscountPercentForQty and getDiscountAmtForQty write MaxQtyStr and
                    // StepRangeStr into page-flow scope. A null MaxQtyStr becomes "0".
                    String maxQtyStr =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.MaxQtyStr}");
                    if (null == maxQtyStr) {
                        maxQtyStr = "0";
                    }
                    po.putXXX("StepMaxQty_Trans", maxQtyStr);
                    
                    String stepRangeStr =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.StepRangeStr}");                                                                      
                    po.putXXX("StepRangeStr_Trans", stepRangeStr);
                    
                    // PropertyChangeSupport skips an event when the old and new values are equal
                    // and non-null. new BigDecimal(0) equals a zero-scale zero, so a zero discount
                    // fires no event. StepMaxQty_Trans has a null old value, so its event always
                    // fires.
                    po.propertyChangeSupport.firePropertyChange("__ORACO__TacticDiscount_c",
                                                                new BigDecimal(0),
                                                                taticDisc);
                    po.propertyChangeSupport.firePropertyChange("__ORACO__TacticDiscountAmount_c",
                                                                new BigDecimal(0),
                                                                taticDiscAmt);

                    po.propertyChangeSupport.firePropertyChange("StepMaxQty_Trans",
                                                               null, maxQtyStr);
                }
                
                // Clears a flag left from an earlier invalid entry. Only a true-to-false change
                // lowers the counter, matching the single increment made when the flag turned on;
                // quantErrorMessage keeps its last text.
                if (oldShowQuantErrorMessage != null &&
                    oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                    // Need to unset the ErrorFlag here.
                    System.out.println("We need to unset the errorflag here : " +
                                       oldShowQuantErrorMessage);

                    po.putXXX(showQuantErrorMessage,
                             FALSE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                FALSE);

                    decrementErrorCounter();
                }

            }

        } catch (Exception e) {
            e.printStackTrace();

        }
    }
    /**
     * Returns an empty string and has no other effect.
     */
    public String getOnQuantityValueChange() {
        return "";
    }


    /**
     * Validates a discount percentage on the iterator's current product row, not the itemKey row.
     * It flags values that are not plain digits or that exceed 100.
     */
    public void onDiscountValueChange(ValueChangeEvent valueChangeEvent) {
        try {
            Object newVal = valueChangeEvent.getNewValue();
            Object oldVal = valueChangeEvent.getOldValue();

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_cIterator}");
            ConcreteJavaMapObject object =
                (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();

            // The old flag is read through the page binding rather than from po, so it reflects
            // what the bound row reports before this change.
            String oldShowDiscErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.showDiscErrorMessage.inputValue}");
            
            // Set when parseInt fails or a minus sign is present; "" and "3000000000" both set it.
            boolean NOT_INT = false;

            try {
                if (newVal != null &&
                    ((String)newVal).contains("-"))
                    throw new NumberFormatException();
                
                Integer.parseInt((String)newVal);
            } catch (NumberFormatException ex) {
                NOT_INT = true;
            }

            String strNewVal = (String)newVal;
            // Any non-digit character, including '+', '.' or a space, marks the value invalid
            // here, even when parseInt would accept it, as with "+5".
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(strNewVal);
            boolean b = m.find();

            // All three tests must pass to reach the range check. For example, "42" passes, while
            // "4.2" and "-3" fall to the invalid-number branch.
            if (!b && 
                !((String)newVal).toString().contains("-") && 
                !NOT_INT) {
                // Range check on the numeric value: "100" passes, while "150" gets the
                // ACO_BW_ZERO_HUNDRED message.
                if ((Double.valueOf((String)newVal) < 0) ||
                    (Double.valueOf((String)newVal) > 100)) {
                    
                    // The old message is read from the binding so the change event carries the
                    // previous text.
                    String oldDiscErrorMessage =
                        (String)AdfmfJavaUtilities.getELValue("#{bindings.discErrorMessage.inputValue}");
                    po.putXXX(discErrorMessage, 
                              CommonUtilBean.getMessageFailSafe("ACO_BW_ZERO_HUNDRED"));
                    po.propertyChangeSupport.firePropertyChange(discErrorMessage,
                                                                oldDiscErrorMessage, 
                                                                CommonUtilBean.getMessageFailSafe("ACO_BW_ZERO_HUNDRED"));
                    po.putXXX(showDiscErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage,
                                                                oldShowDiscErrorMessage,
                                                                TRUE);
                    if (oldShowDiscErrorMessage == null ||
                        (!oldShowDiscErrorMessage.equalsIgnoreCase(TRUE))) {
                        incrementErrorCounter();
                    }
                } else {
                    // A value in range only clears the show flag and lowers the counter when the
                    // flag was "true"; discErrorMessage keeps its last text.
                    if (oldShowDiscErrorMessage != null &&
                        oldShowDiscErrorMessage.equalsIgnoreCase(TRUE)) {
                        po.putXXX(showDiscErrorMessage, 
                                 FALSE);
                        po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage,
                                                                    oldShowDiscErrorMessage,
                                                                    FALSE);
                        decrementErrorCounter();
                    }
                }
            } else {
                // Non-numeric input gets the ACO_VALID_NUM message instead of the range message;
                // the counter again rises only on a false-to-true change.
                String oldDiscErrorMessage =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.discErrorMessage.inputValue}");
                po.putXXX(discErrorMessage, 
                          CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(discErrorMessage,
                                                            oldDiscErrorMessage, 
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showDiscErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage,
                                                            oldShowDiscErrorMessage,
                                                            TRUE);
                if (oldShowDiscErrorMessage == null ||
                    (!oldShowDiscErrorMessage.equalsIgnoreCase(TRUE))) {
                    incrementErrorCounter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getOnDiscountValueChange() {
        return "";
    }

    /**
     * Read through a page expression as a property. Evaluating the
     * fetchShoppingCartDSDPreview.execute binding runs that action, and then the
     * showShoppingCartPreviewPopup JavaScript function is called in the current feature with no
     * arguments. The returned binding value is not used.
     */
    public String getGoToCartActionListener() {
        final String LOG_METHOD = "getGoToCartActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,
                                          LOG_METHOD);

        Object BdsdIterator =
            AdfmfJavaUtilities.getELValue("#{bindings.fetchShoppingCartDSDPreview.execute}");

        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "showShoppingCartPreviewPopup",
                                                                  new Object[] 
                                                                  { });

        CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                          LOG_METHOD);

        return "";
    }

    /**
     * Recomputes using the row's stored __ORACO__RequiredQty_c as the quantity.
     */
    public String getQuantityCounterActionListener() {
        return updateQuantityCounter(null);
    }

    /**
     * Passes "y" so the quantity comes from pageFlowScope.promoProdQty instead of the row.
     */
    public String getUpdateQuantityCounterActionListener() {
        return updateQuantityCounter("y");
    }

    /**
     * Recomputes the tactic discount and step values for the product row whose Id equals
     * pageFlowScope.itemKey, with the same steps as the valid branch of onQuantityValueChange.
     * Every path, including any exception, returns an empty string.
     */
    public String updateQuantityCounter(String isDetail) {
        try{
        // get the root node for this ADF binding
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_cIterator}");
        String itemKey =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        String discountType =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountType_c.inputValue}");
        String volDiscountType =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__VolumeDiscountType_c.inputValue}");
        String discountMethod =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountMethod_c.inputValue}");
        // A non-ORA_ACO_VD type returns here, and a null type reaches the final else; neither
        // touches any row.
        if (null != discountType &&
            !"ORA_ACO_VD".equals(discountType)) {
            return "";
        } else if (null != discountType &&
                   "ORA_ACO_VD".equals(discountType)) {
            ib.getIterator().first();
            for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject)object.getInstance();
                // find the row of the current item.
                if (po.get("Id").equals(itemKey)) {
                    String promoProdQtyStr = "0";
                    // isDetail is compared ignoring case, so "Y" also selects page-flow scope.
                    // String.valueOf turns a missing scope value into the text "null", which fails
                    // to parse below and becomes 0.
                    if ("y".equalsIgnoreCase(isDetail)) {
                        Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoProdQty}");
                        promoProdQtyStr = String.valueOf(value);
                    } else {
                          promoProdQtyStr = (String)po.get("__ORACO__RequiredQty_c"); 
                    }
                    if(null == promoProdQtyStr || "".equals(promoProdQtyStr)){
                        promoProdQtyStr = "0";  
                    }
                    // Any unparsable text ends as quantity 0, for example "abc" or "12.5", so the
                    // range lookup is skipped and a zero discount is stored.
                    Integer promoProdQty = 0;
                    try {
                        promoProdQty = new Integer(promoProdQtyStr);   
                    } catch(Exception e) {
                        promoProdQty = 0;
                    }
                    
                    BigDecimal taticDisc = new BigDecimal("0");
                    BigDecimal taticDiscAmt = new BigDecimal("0");
                    if ("ORA_ACO_DISCOUNT_PERCENTAGE".equals(discountMethod)) {
                        po.put("__ORACO__TacticDiscountMethod_c",
                               "ORA_ACO_DISCOUNT_PERCENTAGE");
                            if (promoProdQty > 0) {
                                    taticDisc = getDiscountPercentForQty(promoProdQty);
                                po.put("__ORACO__TacticDiscount_c",
                                       taticDisc);
                            } else {
                                po.put("__ORACO__TacticDiscount_c",
                                       taticDisc);
                            }
                    }
                    
                    if ("ORA_ACO_DISCOUNT_AMOUNT".equals(discountMethod)) {
                        po.put("__ORACO__TacticDiscountMethod_c",
                               "ORA_ACO_DISCOUNT_AMOUNT");
                            if (promoProdQty > 0) {
                                taticDiscAmt = getDiscountAmtForQty(promoProdQty);
                                po.put("__ORACO__TacticDiscountAmount_c",
                                       taticDiscAmt);
                            } else {
                                po.put("__ORACO__TacticDiscountAmount_c",
                                       taticDiscAmt);
                            }
                    }

                    // As in onQuantityValueChange, these scope values are read only after the
                    // lookup above, which may have just updated them.
                    String maxQtyStr =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.MaxQtyStr}");
                    if (null == maxQtyStr) {
                        maxQtyStr = "0";
                    }
                    po.putXXX("StepMaxQty_Trans",maxQtyStr);
                    String stepRangeStr =
                        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.StepRangeStr}");                                                                      
                    po.putXXX("StepRangeStr_Trans", stepRangeStr);
                    po.propertyChangeSupport.firePropertyChange("__ORACO__TacticDiscount_c",
                                                                new BigDecimal(0),
                                                                taticDisc);
                    po.propertyChangeSupport.firePropertyChange("__ORACO__TacticDiscountAmount_c",
                                                                new BigDecimal(0),
                                                                taticDiscAmt);
                    
                    po.propertyChangeSupport.firePropertyChange("StepMaxQty_Trans",
                                                                   null, maxQtyStr);
                    
                    // Stops at the first matching Id, leaving the iterator's current row on that
                    // product.
                    break;
                }
                ib.getIterator().next();
            }
            return "";
        } else {
              return "";
        }
        }catch(Exception e){
            return "";
        }
    }

    /**
     * Finds the discount-range row that contains qty and returns its percentage. For
     * ORA_ACO_VD_STEP it instead returns the percentage of the step already fully reached and
     * publishes that step's maximum and range text to page-flow scope. Example with rows [1-10 at
     * 5], [11-20 at 8] and [21-blank at 12]: qty 15 lands in row 1, which gives step index 0.
     * Since 15 >= 10, the result is 5, with MaxQtyStr "10" and StepRangeStr "1 - 10". Without step
     * mode it is 8.
     */
    private BigDecimal getDiscountPercentForQty(Integer qty)
    {
        String discPerStr = null;
        String minQtyStr = null;
        String maxQtyStr = null;
        BigDecimal discountPercent = new BigDecimal(0);
        String volDiscountType =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__VolumeDiscountType_c.inputValue}");
        int index = 0;
        int stepIdx = 0;
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountRangeCollection_cIterator}");
        ib.getIterator().first();
        // index mirrors i. Every non-matching row sets stepIdx to its own index, so if no row
        // contains qty, stepIdx is the last row and discountPercent holds the last row's value.
        for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++, index++) {
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();
            
            minQtyStr = (String)po.get("__ORACO__MinimumQuantity_c");
            if(null == minQtyStr || "".equals(minQtyStr)){
                // A blank minimum is treated as 0 and a blank maximum as 99999, so a last range
                // with no maximum still matches large quantities.
                minQtyStr = "0";
            }
            maxQtyStr = (String)po.get("__ORACO__MaximumQuantity_c");
            if(null == maxQtyStr || "".equals(maxQtyStr)){
                maxQtyStr = "99999";
            }
            
            // new Integer throws on non-numeric text such as "5.0"; nothing here catches it, so it
            // reaches the caller's catch.
            Integer minQty = new Integer(minQtyStr);
            Integer maxQty = new Integer(maxQtyStr);
            discPerStr = (String)po.get("__ORACO__DiscountPercentage_c");
            // A missing or unparsable percentage counts as 0 rather than failing.
            try {
                discountPercent = new BigDecimal(discPerStr);    
            } catch (Exception e) {
                discountPercent = new BigDecimal("0");
            }
            
            // Picks the step below the matched range, unless qty sits exactly on that range's
            // maximum. Qty 15 in row 1 gives step 0, qty 20 gives step 1, and any qty in row 0
            // gives step 0.
            if (qty >= minQty && qty <= maxQty) {
                 if (index == 0) {
                    stepIdx = 0;
                }
                if (index > 0)
                {    
                    stepIdx = index - 1;
                }
                
                if (qty.compareTo(maxQty) == 0) {
                    stepIdx = index;
                }
                break;
            }
            stepIdx = index;
            ib.getIterator().next();
        }
        // Step mode makes a second pass from the first row to reach row stepIdx, since the first
        // loop has already moved the iterator past it.
        if ("ORA_ACO_VD_STEP".equals(volDiscountType))
        {
            index = 0;
            ib.getIterator().first();
            for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++, index++) {
                if (index == stepIdx) {
                    ConcreteJavaMapObject object =
                        (ConcreteJavaMapObject)ib.getCurrentRow();
                    PersistenceObject po =
                        (PersistenceObject)object.getInstance();
                    discPerStr =
                            (String)po.get("__ORACO__DiscountPercentage_c");
                    minQtyStr =
                            (String)po.get("__ORACO__MinimumQuantity_c");
                    if (null == minQtyStr ||
                        "".equals(minQtyStr)) {
                        minQtyStr = "0";
                    }
                    maxQtyStr =
                            (String)po.get("__ORACO__MaximumQuantity_c");
                    // Here a blank maximum becomes "0" instead of 99999, so any qty of 0 or more
                    // counts as having reached that step.
                    if (null == maxQtyStr ||
                        "".equals(maxQtyStr)) {
                        maxQtyStr = "0";
                    }
                    Integer stepMaxQty = new Integer(maxQtyStr);
                    String stepRangeStr = "";
                    // Only a fully reached step earns its percentage. For example, qty 5 with step
                    // 0 spanning 1-10 gives 0, MaxQtyStr "0" and an empty StepRangeStr.
                    if (qty >= stepMaxQty) {
                        try {
                            discountPercent = new BigDecimal(discPerStr);   
                        } catch (Exception e) {
                            discountPercent = new BigDecimal("0");
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.MaxQtyStr}",maxQtyStr);
                        stepRangeStr = minQtyStr + " - " + maxQtyStr;
                        if(null == maxQtyStr || "".equals(maxQtyStr)){
                                stepRangeStr = minQtyStr + " or more";
                        } 
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.StepRangeStr}",stepRangeStr);
                    } else {
                            discountPercent = new BigDecimal("0"); 
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MaxQtyStr}","0");
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.StepRangeStr}",stepRangeStr);
                    }

                    break;
                }
                ib.getIterator().next();
            }
        }
        return discountPercent;    
    }

    /**
     * Same range and step logic as getDiscountPercentForQty, applied to __ORACO__DiscountAmount_c.
     * Example with rows [1-10 at 2.00] and [11-20 at 3.00]: qty 20 matches row 1 on its maximum,
     * so stepIdx becomes 1, and step mode returns 3.00 with range "11 - 20".
     */
    private BigDecimal getDiscountAmtForQty(Integer qty)
    {
        String discAmountStr = null;
        String minQtyStr = null;
        String maxQtyStr = null;
        BigDecimal discountAmount = new BigDecimal(0);
        String volDiscountType =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__VolumeDiscountType_c.inputValue}");
        int index = 0;
        int stepIdx = 0;
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__DiscountRangeCollection_cIterator}");
        ib.getIterator().first();
        for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++, index++) {
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();
                minQtyStr = (String)po.get("__ORACO__MinimumQuantity_c");
                if(null == minQtyStr || "".equals(minQtyStr)){
                    minQtyStr = "0";
                }
                maxQtyStr = (String)po.get("__ORACO__MaximumQuantity_c");
                if(null == maxQtyStr || "".equals(maxQtyStr)){
                    maxQtyStr = "99999";
                }
            
                Integer minQty = new Integer(minQtyStr);
                Integer maxQty = new Integer(maxQtyStr);
                discAmountStr = (String)po.get("__ORACO__DiscountAmount_c");
                // The amount must be numeric text here; new BigDecimal throws on null or blank,
                // which ends the lookup in the caller's catch.
                discountAmount = new BigDecimal(discAmountStr);
           

                if (qty >= minQty && qty <= maxQty) {
                        if (index == 0) {
                            stepIdx = 0;
                        }
                        if (index > 0)
                        {
                            stepIdx = index - 1;
                        }

                        if (qty.compareTo(maxQty) == 0) {
                            stepIdx = index;
                        }
                        
                        break;
                }
                stepIdx = index;
                ib.getIterator().next();
            }
            if ("ORA_ACO_VD_STEP".equals(volDiscountType))
            {
                index = 0;
                ib.getIterator().first();
                for (int i = 0; i < ib.getIterator().getTotalRowCount(); i++, index++) {
                    
                    if (index == stepIdx) {
                        ConcreteJavaMapObject object =
                            (ConcreteJavaMapObject)ib.getCurrentRow();
                        PersistenceObject po =
                            (PersistenceObject)object.getInstance();
                        discAmountStr =
                                (String)po.get("__ORACO__DiscountAmount_c");
                        minQtyStr =
                                (String)po.get("__ORACO__MinimumQuantity_c");
                        if (null == minQtyStr ||
                            "".equals(minQtyStr)) {
                            minQtyStr = "0";
                        }
                        maxQtyStr =
                                (String)po.get("__ORACO__MaximumQuantity_c");
                        if (null == maxQtyStr ||
                            "".equals(maxQtyStr)) {
                            maxQtyStr = "0";
                        }
                        Integer stepMaxQty = new Integer(maxQtyStr);
                        String stepRangeStr = "";
                        if (qty >= stepMaxQty) {
                            // The step's amount is parsed the same way, with no zero fallback.
                            discountAmount = new BigDecimal(discAmountStr);  
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MaxQtyStr}",maxQtyStr);
                            stepRangeStr = minQtyStr + " - " + maxQtyStr;
                            if(null == maxQtyStr || "".equals(maxQtyStr)){
                                stepRangeStr = minQtyStr + " or more";
                            }
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.StepRangeStr}",stepRangeStr);
                        } else {
                            discountAmount = new BigDecimal("0");  
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.MaxQtyStr}","0");
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.StepRangeStr}",stepRangeStr);
                        }
                        break;
                    }
                    ib.getIterator().next();
                }
            }
        return discountAmount;
    }


    /**
     * Validates pageFlowScope.promoQty and runs the addPromotionToCart binding only when it is a
     * whole number written in digits alone. Errors go to pageFlowScope.fcQtyErrorMessage and
     * showFCQtyErrorMessage and never touch the promotion error counter.
     */
    public void fcAddAllToCartActionListener(ActionEvent actionEvent) {
        try {
            // The quantity comes from page-flow scope rather than an event. The old flag is read
            // before validation so the error is cleared only when one was showing.
            Object newVal = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
            String oldShowFCQtyErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showFCQtyErrorMessage}");
            
            boolean NOT_INT = false;
            
            try {
                if (newVal != null &&
                    ((String)newVal).contains("-"))
                    throw new NumberFormatException();
                
                Integer.parseInt((String)newVal);
            } catch (NumberFormatException ex) {
                NOT_INT = true;
            }
            
            String strNewVal = (String)newVal;
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(strNewVal);
            boolean b = m.find();
            
            if (!b &&
                !((String)newVal).toString().contains("-") &&
                !NOT_INT) {
                // Reached only by digit-only text; for example, "0" passes and runs the action.
                if (Double.valueOf((String)newVal) < 0) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                  CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                  TRUE);
                } else {
                    // Evaluating the execute expression runs the action, and its result is not
                    // used. A prior error is cleared only after that call returns.
                    Object addAll = AdfmfJavaUtilities.getELValue("#{bindings.addPromotionToCart.execute}");
                    if (oldShowFCQtyErrorMessage != null &&
                        oldShowFCQtyErrorMessage.equalsIgnoreCase(TRUE)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                      FALSE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                      "");
                    }
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                              TRUE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same validation as fcAddAllToCartActionListener, but a valid quantity runs
     * commitOrderEditForPromo instead.
     */
    public void fcAddAllToOrderActionListener(ActionEvent actionEvent) {
        try {
            Object newVal = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoQty}");
            String oldShowFCQtyErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showFCQtyErrorMessage}");
            
            boolean NOT_INT = false;
            
            try {
                if (newVal != null &&
                    ((String)newVal).contains("-"))
                    throw new NumberFormatException();
                
                Integer.parseInt((String)newVal);
            } catch (NumberFormatException ex) {
                NOT_INT = true;
            }
            
            String strNewVal = (String)newVal;
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(strNewVal);
            boolean b = m.find();
            
            if (!b &&
                !((String)newVal).toString().contains("-") &&
                !NOT_INT) {
                if (Double.valueOf((String)newVal) < 0) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                  CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                  TRUE);
                } else {
                    Object addAll = AdfmfJavaUtilities.getELValue("#{bindings.commitOrderEditForPromo.execute}");
                    if (oldShowFCQtyErrorMessage != null &&
                         oldShowFCQtyErrorMessage.equalsIgnoreCase(TRUE)) {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                      FALSE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                      "");
                    }
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                   TRUE);
            }
            
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies the same promoQty rule on each value change without running any action. For example,
     * "7" clears a shown error, while "7a" or "" shows ACO_VALID_NUM.
     */
    public void onFCQtyValueChange(ValueChangeEvent valueChangeEvent) {
        try {
            Object newVal = valueChangeEvent.getNewValue();
        
            String oldShowFCQtyErrorMessage =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.showFCQtyErrorMessage}");
            
            boolean NOT_INT = false;
            
            try {
                if (newVal != null &&
                    ((String)newVal).contains("-"))
                    throw new NumberFormatException();
        
                Integer.parseInt((String)newVal);
            } catch (NumberFormatException ex) {
                NOT_INT = true;
            }
        
            String strNewVal = (String)newVal;
            Pattern p = Pattern.compile("[^0-9]");
            Matcher m = p.matcher(strNewVal);
            boolean b = m.find();
            
            if (!b && 
                !((String)newVal).toString().contains("-") && 
                !NOT_INT) {
                if (Double.valueOf((String)newVal) < 0) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                  CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                  TRUE);
                } else if (oldShowFCQtyErrorMessage != null &&
                            oldShowFCQtyErrorMessage.equalsIgnoreCase(TRUE)) {
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                                   FALSE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                                  "");
                }
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.fcQtyErrorMessage}",
                                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFCQtyErrorMessage}",
                                              TRUE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getOnFCQtyValueChange() {
        return "";
    }
    
    /**
     * Treats a missing counter as 0, so the first error sets
     * pageFlowScope.promotionErrorMessageCount to 1.
     */
    private void incrementErrorCounter() {
        Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionErrorMessageCount}");
        if (cartCount == null) {
            cartCount = 0;
        }
        cartCount++;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionErrorMessageCount}", 
                                      cartCount);
    }
    
    /**
     * Does nothing when the counter is absent. It has no floor at zero, so 0 becomes -1.
     */
    private void decrementErrorCounter() {
        Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.promotionErrorMessageCount}");
        if (cartCount != null) {
            cartCount--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.promotionErrorMessageCount}", 
                                          cartCount);
        }
    }

    /**
     * Clears both error flags on the current product row. The counter is lowered once for each
     * flag that was set.
     */
    public void resetPromoProduct(ActionEvent actionEvent) {
        // Need to reset the error flags to false.
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_cIterator}");

        // Works on the iterator's current row, not the itemKey row used by onQuantityValueChange.
        ConcreteJavaMapObject object =
            (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();

        // Both flags are written "false" and announced even when already false; only the old
        // binding value decides whether the counter moves.
        String oldShowDiscErrorMessage =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.showDiscErrorMessage.inputValue}");

        po.putXXX(showDiscErrorMessage, FALSE);
        po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage,
                                                    oldShowDiscErrorMessage,
                                                    FALSE);
        if (oldShowDiscErrorMessage != null &&
            oldShowDiscErrorMessage.equalsIgnoreCase(TRUE)) {
            decrementErrorCounter();
        }
        
        String oldShowQuantErrorMessage =
                    (String)AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");

        po.putXXX(showQuantErrorMessage, FALSE);
        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                    oldShowQuantErrorMessage,
                                                    FALSE);
        if (oldShowQuantErrorMessage != null &&
            oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
            decrementErrorCounter();
        }
    }

    public void updatePromotionProuductQuantity(ActionEvent actionEvent) {
        // Copy the entered quantity into the current promotion product row.
        AmxIteratorBinding ib =
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__PromotionProductCollection_cIterator}");

        ConcreteJavaMapObject object =
            (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();

        Object value = AdfmfJavaUtilities.getELValue("#{pageFlowScope.promoProdQty}");
        po.putXXX("__ORACO__RequiredQty_c", value);
        // With "" as the old value, the event fires for any new value other than "", including
        // null.
        po.propertyChangeSupport.firePropertyChange("__ORACO__RequiredQty_c", "", value);

    }
    /**
     * Validates a combo-group quantity on the current combo row. An invalid value flags the row. A
     * valid value stores it in promoQty and runs populateRequiredQuantityForComboGroup. As in the
     * other handlers, the counter is raised only when the row was not already flagged.
     */
    public void onDynamicComboQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        try {
            String mNewValue = (String)valueChangeEvent.getNewValue();
            String mOldValue = (String)valueChangeEvent.getOldValue();
            // Unlike the product handlers, this reads the current row of the combo-group iterator.
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ComboGroupDSD_cIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject mCurrentComboRowPO = (PersistenceObject)object.getInstance();
            Object BoldShowQuantErrorMessage =
                mCurrentComboRowPO.get(showQuantErrorMessage);
            String mShowQuantErrorMessage = null;
            if (BoldShowQuantErrorMessage != null) {
                mShowQuantErrorMessage =
                        (String)BoldShowQuantErrorMessage;
            }
            // The message text is copied only when the flag attribute is present, so with no flag
            // the event's old message is null.
            Object BoldQuantErrorMessage = mCurrentComboRowPO.get(quantErrorMessage);
            String mQuantErrorMessage = null;
            if (BoldShowQuantErrorMessage != null) {
                mQuantErrorMessage = (String)BoldQuantErrorMessage;
            }
            // No minus check comes before parseInt here, because the digit regex below already
            // rejects '-'.
            boolean mNewValueNonInteger = false;
            try {
                Integer.parseInt(mNewValue);
            } catch (NumberFormatException ex) {
                mNewValueNonInteger = true;
            }
            Pattern mPatternShelf = Pattern.compile("[^0-9]");
            Matcher mMatcherShelf = mPatternShelf.matcher(mNewValue);
            boolean mMatcherShelfBooleanValue = mMatcherShelf.find();

            
            // Branch order matters: any non-digit such as '-', '.', '+' or a space is caught
            // first, so the later tests see only digit-only text. "99999999999" passes the regex
            // but overflows int, so it is flagged as non-integer.
            if ((mMatcherShelfBooleanValue)) {
            
                mCurrentComboRowPO.putXXX("showQuantErrorMessage", "true");
                mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("showQuantErrorMessage",
                                                                              mShowQuantErrorMessage, "true");
                mCurrentComboRowPO.putXXX("quantErrorMessage", AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                                                mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));

                if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase("true")) {
                    incrementErrorCounter();
                }
            } else if (Double.valueOf(mNewValue) < 0) {
                    mCurrentComboRowPO.putXXX("showQuantErrorMessage", "true");
                    mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("showQuantErrorMessage",
                                                                                  mShowQuantErrorMessage, "true");
                    mCurrentComboRowPO.putXXX("quantErrorMessage", AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                                                mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));

                    if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase("true")) {
                        incrementErrorCounter();
                    }
            } else if (mNewValue.contains(".") || mNewValueNonInteger) {
                    mCurrentComboRowPO.putXXX("showQuantErrorMessage", "true");
                    mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("showQuantErrorMessage",
                                                                                mShowQuantErrorMessage, "true");
                    mCurrentComboRowPO.putXXX("quantErrorMessage", AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("quantErrorMessage",
                                                                                mQuantErrorMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    if (null == mShowQuantErrorMessage || !mShowQuantErrorMessage.equalsIgnoreCase("true")) {
                        incrementErrorCounter();
                    }
            } else if (null != mShowQuantErrorMessage && mShowQuantErrorMessage.equalsIgnoreCase("true")) {
                mCurrentComboRowPO.putXXX("showQuantErrorMessage", "false");
                mCurrentComboRowPO.propertyChangeSupport.firePropertyChange("showQuantErrorMessage",
                                                                              mShowQuantErrorMessage,"false");
                decrementErrorCounter();
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoQty}", mNewValue);
                Object addAll = AdfmfJavaUtilities.getELValue("#{bindings.populateRequiredQuantityForComboGroup.execute}");
            } else {
                
                // Valid digits with no flag set only store promoQty and run the same binding.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.promoQty}", mNewValue);
                Object addAll = AdfmfJavaUtilities.getELValue("#{bindings.populateRequiredQuantityForComboGroup.execute}");
            }
            
            
            
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    /**
     * Returns an empty string and has no other effect.
     */
    public String getOnDynamicComboQuantityValueChange() {
        return "";
    }
    

    /**
     * Returns a fresh map whose get takes a collection binding name, so a page expression can
     * index it by that name. Every other map method sees an empty map.
     */
    public Map<Object, Object> getShowQuantErrorMessage() {
        return new HashMap<Object, Object>() {
        @Override
        public Object get(Object collectionName) {
            return getShowQuantErrorMessage(collectionName);
        }
         };
    }


   /**
    * Scans each key of the named binding's collection model and returns "y" as soon as one row has
    * showQuantErrorMessage equal to "true", ignoring case. Otherwise, or on any exception such as
    * an unknown binding name, it returns "n".
    */
   Object getShowQuantErrorMessage(Object collectionName) {
           try {
               AmxCollectionModel collectionModel =
                   (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings."+collectionName+".collectionModel}");
               for (int keyIndex = 0;
                    keyIndex < collectionModel.getKeys().length; keyIndex++) {
                   // Each key is spliced into an EL expression so providerMap.get resolves that
                   // row's attribute.
                   String key =
                       (String)collectionModel.getKeys()[keyIndex];
                   Object value =
                       AdfmfJavaUtilities.getELValue("#{bindings."+collectionName+".collectionModel.providerMap.get(" +
                                                     key +
                                                     ").showQuantErrorMessage}");
                   if (value != null &&
                       "true".equalsIgnoreCase(value.toString())) {
                       return "y";
                   }
               }
           } catch (Exception e) {
               return "n";
           }
        return "n";
    }

    /**
     * Like getShowQuantErrorMessage, get is routed to the lookup and the other map methods see an
     * empty map.
     */
    public Map<Object, Object> getQuantErrorMessage() {
        return new HashMap<Object,Object>() {
            @Override
            public Object get(Object collectionName) {
                return getQuantErrorMessage(collectionName);
            }
        };
    }
    
   /**
    * Returns the quantErrorMessage of the first row whose showQuantErrorMessage is "true", or
    * Boolean false when none is. Unlike getShowQuantErrorMessage it has no catch, so a failing
    * lookup propagates to the page.
    */
   Object getQuantErrorMessage(Object collectionName) {
           AmxCollectionModel collectionModel =
                   (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings."+collectionName+".collectionModel}");
               for (int keyIndex = 0;
                    keyIndex < collectionModel.getKeys().length; keyIndex++) {
                   String key =
                       (String)collectionModel.getKeys()[keyIndex];
                   Object value =
                       AdfmfJavaUtilities.getELValue("#{bindings."+collectionName+".collectionModel.providerMap.get(" +
                                                     key +
                                                     ").showQuantErrorMessage}");
                   if (value != null &&
                       "true".equalsIgnoreCase(value.toString())) {
                       return AdfmfJavaUtilities.getELValue("#{bindings."+collectionName+".collectionModel.providerMap.get(" +
                                                     key +
                                                     ").quantErrorMessage}");
                   }
               }
           
        return false;
    }
}
