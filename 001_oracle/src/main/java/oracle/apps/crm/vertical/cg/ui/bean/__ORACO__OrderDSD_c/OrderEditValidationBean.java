/*
 * Validates the quantity entered on an order line in the order edit and return edit screens. The
 * value-change handler, the action listener and the EL getter all pass the value to
 * validateOrderEditQuantity. That method finds the line's persistence object, checks that the
 * value is a whole, non-negative number within any return limit, and writes an error message and a
 * show-error flag onto the line, firing property change events for each. An application-scope
 * counter of lines in error goes up when the flag turns on and down when it clears. A valid zero
 * opens a removal prompt; any other valid value runs an amount recalculation binding, chosen by
 * the active page definition and by the caller value that populateOrderCaller sets.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Keeps no per-instance state besides LOG_CLASS; everything the methods share lives in EL scopes
 * and bindings, so calls coordinate only through pageFlowScope, viewScope and applicationScope
 * values.
 */
public class OrderEditValidationBean {
    /**
     * Runtime class handed to CommonLoggingUtils for entry and exit logging.
     */
    private final Class LOG_CLASS = getClass();

    /**
     * Property names written on the order line and read back through bindings of the same names,
     * so the old values in the fired change events come from the binding layer, not from the line
     * object.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * The error flag is held as a String, so checks compare against these literals;
     * equalsIgnoreCase below also accepts "TRUE".
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    public OrderEditValidationBean() {
        super();
    }

    //Method invoked on value-change event at the Quantity Customer Input Text on amx:inputList
    //where validation of values is processed

    public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // String.valueOf turns a null value into the text "null", which the character check later
        // rejects as invalid, so a null here reports the number error rather than reaching the
        // empty-input branch.
        Object newVal = valueChangeEvent.getNewValue();
        Object oldVal = valueChangeEvent.getOldValue();
        String mNewQuantityValue = String.valueOf(newVal);
        String mOldQuantityValue = String.valueOf(oldVal);
        // A non-null old value keeps the typed new value as it is; the action-listener paths pass
        // null and get the stored quantity substituted instead.
        validateOrderEditQuantity(mNewQuantityValue, mOldQuantityValue);

    }

    //Method invoked on action-listener event at the Quantity Customer Input Text on amx:inputList
    //to validate the bound quantity value
    public String onQuantityActionListener() {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Inside validateOrderEditQuantity this bound value is replaced by the quantity stored on
        // the line whenever that is non-null, so it only counts when the line has no stored
        // quantity.
        String mNewQuantityValue =
            (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
        validateOrderEditQuantity(mNewQuantityValue, null);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        // Returns an empty outcome string in every case.
        return "";
    }

    /**
     * Reached as an EL property getter; it validates only when viewScope.CounterFragCmdBtnClicked
     * holds exactly "Y", and it leaves that flag unchanged.
     */
    public String getOnQuantityActionListener() {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mCommandButtonClicked =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");

        if ("Y".equals(mCommandButtonClicked)) {
            String mNewQuantityValue =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
            validateOrderEditQuantity(mNewQuantityValue, null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * Returns an empty string and runs no validation.
     */
    public String getOnQuantityValueChange() {
        return "";
    }

    /**
     * Every error path writes the message and the flag, fires change events from the binding's
     * previous values, and raises the counter only when the flag was not already "true", so one
     * line counts once however many bad entries follow. Any exception, such as a failed cast or a
     * parse failure of a stored quantity or limit, is printed and swallowed, leaving whatever
     * state was set before it.
     */
    private void validateOrderEditQuantity(String pNewValue, String pOldValue) {

        try {
            PersistenceObject po = null;

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings" +
                                                                  ".__ORACO__OrderLineDSD_cIterator}");
            // Only when tabletAccess is "Y" and a rowKey is present is the line looked up by key;
            // otherwise the iterator's current row is used.
            String tabletAccess =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
            //if tablet then iterate


            if ("Y".equals(tabletAccess)) {
                String mCurrentRowKey =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
                if (null != mCurrentRowKey) {
                    BasicIterator mOrderLinesCollection = ib.getIterator();
                    mOrderLinesCollection.first();

                    // The outer loop makes one pass: it breaks on a match with the first row, or,
                    // with po still null, scans the remaining rows with next() and then breaks. A
                    // key that matches no row leaves po null.
                    while (true) {
                        if (null != mOrderLinesCollection.first()) {
                            PersistenceObject mOrderLineRowPO =
                                (PersistenceObject)mOrderLinesCollection.first();
                            if (mCurrentRowKey.equals(mOrderLineRowPO.getKey())) {
                                po = mOrderLineRowPO;
                                break;
                            }
                        }
                        if (null == po) {
                            while (mOrderLinesCollection.hasNext()) {
                                PersistenceObject mOrderLineRowPO =
                                    (PersistenceObject)mOrderLinesCollection.next();
                                if (mCurrentRowKey.equals(mOrderLineRowPO.getKey())) {
                                    po = mOrderLineRowPO;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Without a rowKey even a tablet falls back to the current row; the cast
                    // assumes that row wraps a PersistenceObject.
                    ConcreteJavaMapObject object =
                        (ConcreteJavaMapObject)ib.getCurrentRow();
                    po = (PersistenceObject)object.getInstance();
                }
            } else {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
            }


            // Null only after the keyed scan found no matching row; validation then does nothing.
            if (null == po) {
                return;
            }

            Object mCurrentQuantity =
                (String)po.get("__ORACO__Quantity_c");

            // Calls that arrive without an old value use the stored quantity as the new value and
            // make the old value one greater. For example, stored "4" gives new "4" and old "5",
            // and stored "0" gives old "1", which the zero prompt later saves. A stored value that
            // is not an integer throws here and ends in the catch.
            if (null == pOldValue) {
                if (null != mCurrentQuantity) {
                    pNewValue = (String)mCurrentQuantity;
                    Integer oldValue = Integer.parseInt(pNewValue) + 1;
                    pOldValue = oldValue.toString();
                }
            }


            //Current error state, used as the old values of the property change events
            Object showQuantErrorMessageValue =
                AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
            // A missing binding value leaves the flag null, which every branch treats as no error
            // currently shown.
            String oldShowQuantErrorMessage = null;
            if (showQuantErrorMessageValue != null) {
                oldShowQuantErrorMessage =
                        (String)showQuantErrorMessageValue;
            }
            String oldquantErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");


            // A null or empty value skips all checks and goes to the error branch at the end of
            // the method.
            if ((pNewValue != null) && !"".equals(pNewValue)) {
                String mActiveContextPageDefId =
                    AdfmfJavaUtilities.getActiveContextId();
                String mReturnOrderSource =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.OrderReturnSource}");
                String mMaxQuantityLimitStr = "";
                Integer mMaxQuantityLimit = 0;
                // The limit is read only for returns made against an order. When MaxQuantityLimit
                // is absent or empty it stays 0, so on the return edit pages any positive quantity
                // then counts as too large, while 0 passes.
                if ("RETURN_BY_ORDER".equals(mReturnOrderSource)) {
                    mMaxQuantityLimitStr =
                            (String)po.get("MaxQuantityLimit");
                    if ((null != mMaxQuantityLimitStr) &&
                        !mMaxQuantityLimitStr.isEmpty()) {
                        mMaxQuantityLimit =
                                Integer.parseInt(mMaxQuantityLimitStr);
                    }
                }

                //Values that do not parse as an integer (e.g. 5.0) are rejected below;
                //any character other than digits, '&', '.', '_' and '-' is rejected first
                boolean NOT_INT = false;
                try {
                    Integer.parseInt(pNewValue);
                } catch (NumberFormatException ex) {
                    NOT_INT = true;
                }
                String strNewVal = pNewValue;
                // Any character other than a digit, '&', '.', '_' or '-' is rejected here, before
                // any numeric parsing, and so is any other text that is not a whole number, such
                // as "1&2".
                Pattern p = Pattern.compile("[^0-9&._-]");

                // find() succeeds on the first disallowed character anywhere in the text, for
                // example in "12a" or "1,5".
                Matcher m = p.matcher(strNewVal);
                boolean b = m.find();
                // Worked cases: "5.0" and "1&2" pass the character check but fail parseInt; "+5"
                // parses but fails the character check; "-3" passes both and moves on to the
                // negative check.
                if (b || NOT_INT) {
                    po.putXXX(quantErrorMessage,
                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                TRUE);
                    if ((oldShowQuantErrorMessage != null) &&
                        (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                        return;
                    }
                    incrementErrorCounter();
                    return;
                } else if (Double.valueOf(pNewValue) < 0) {
                    po.putXXX(quantErrorMessage,
                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                TRUE);
                    if ((oldShowQuantErrorMessage != null) &&
                        (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                        return;
                    }
                    incrementErrorCounter();
                    return;

                } else if ((null != pNewValue &&
                            !pNewValue.toString().contains(".")) && !NOT_INT) {

                    // A return edit page, a return-by-order source and a value above the limit
                    // together give this fixed message instead of the localized ACO_VALID_NUM
                    // text. For example, limit "3" and input "4" fail, while "3" passes.
                    if ((("__ORACO__OrderDSD_cReturnEditPageDef".equals(mActiveContextPageDefId)) ||
                         ("__ORACO__OrderDSD_cReturnTabEditPageDef".equals(mActiveContextPageDefId))) &&
                        ("RETURN_BY_ORDER".equals(mReturnOrderSource)) &&
                        (Integer.parseInt(pNewValue) >
                         mMaxQuantityLimit.intValue())) {

                        String quantErrorMessageValue =
                            "You cannot return more than was delivered via this order.";

                        po.putXXX(quantErrorMessage, quantErrorMessageValue);
                        po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                    oldquantErrorMessage,
                                                                    quantErrorMessageValue);
                        po.putXXX(showQuantErrorMessage, TRUE);
                        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                    oldShowQuantErrorMessage,
                                                                    TRUE);

                        if ((oldShowQuantErrorMessage != null) &&
                            (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                            return;
                        }
                        incrementErrorCounter();
                        return;
                    }

                    //Decrement the Counter for Error bean for showQuantErrorMessage as true as value is valid now
                    if ((oldShowQuantErrorMessage != null) &&
                        (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                        // The flag clears only when it changes from "true", so each counted error
                        // is taken off the counter at most once; quantErrorMessage keeps its
                        // previous text.
                        po.putXXX(showQuantErrorMessage, FALSE);
                        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                    oldShowQuantErrorMessage,
                                                                    FALSE);
                        decrementErrorCounter();
                    }

                    // A valid zero opens a confirmation popup instead of recalculating. The
                    // viewScope values give its title, its text and the binding expressions for
                    // the yes and no actions, and the method returns before any amount
                    // calculation.
                    if (Integer.valueOf(pNewValue).intValue() == 0) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                                      CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                      CommonUtilBean.getMessageFailSafe("ACO_REMOVE_PRODUCT"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                                      "warning");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                                      "bindings.deleteEditOrderLineItem.execute");
                        // The no-action reset can read this value; on the action-listener path it
                        // is the stored quantity plus one.
                        AdfmfJavaUtilities.setELValue("#{viewScope.oldValue}",
                                                      pOldValue);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}",
                                                      "bindings.resetQuantityValueInOrderEdit.execute");
                        // The popup is opened by the showAlertPopup JavaScript function in the
                        // container of the current feature.
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "showAlertPopup",
                                                                                  new Object[] { });
                        return;
                    }

                    // Method bindings run by evaluating their execute expression through
                    // getELValue. Return pages recalculate the return amount; other pages choose
                    // by orderEditCallerApi, and any other or missing value falls back to
                    // calculateOrderAmountForEdit.
                    if (("__ORACO__OrderDSD_cReturnEditPageDef".equals(mActiveContextPageDefId)) ||
                        ("__ORACO__OrderDSD_cReturnTabEditPageDef".equals(mActiveContextPageDefId))) {
                        AdfmfJavaUtilities.getELValue("#{bindings.calculateOrderReturnAmount.execute}");
                    } else {
                        String mSourceAPI =
                            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.orderEditCallerApi}");
                        if (null != mSourceAPI &&
                            "fetchOrderEdit".equals(mSourceAPI)) {
                            // Before recalculating, publishes this line's key as
                            // pageFlowScope.rowKey, the same value the tablet lookup above matches
                            // rows against.
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}",
                                                          po.getKey());
                            AdfmfJavaUtilities.getELValue("#{bindings.calculateOrderAmountForEdit.execute}");

                        } else if (null != mSourceAPI &&
                                   "fetchOrderLineDetailEdit".equals(mSourceAPI)) {
                            AdfmfJavaUtilities.getELValue("#{bindings.calculateOrderLineAmountForDetailEdit.execute}");
                            // The line amount is recalculated before the current row is set again
                            // by key.
                            AdfmfJavaUtilities.getELValue("#{bindings.setOrderLineCurrentRowWithKey.execute}");
                        } else {
                            AdfmfJavaUtilities.getELValue("#{bindings.calculateOrderAmountForEdit.execute}");
                        }
                    }

                } else {

                    po.putXXX(quantErrorMessage,
                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                TRUE);
                    if ((oldShowQuantErrorMessage != null) &&
                        (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                        return;
                    }
                    incrementErrorCounter();
                    return;
                }

            } else {
                po.putXXX(quantErrorMessage,
                          CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                            oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                            oldShowQuantErrorMessage,
                                                            TRUE);
                //Increment the Counter for Error bean unless the error was already shown
                if ((oldShowQuantErrorMessage != null) &&
                    (oldShowQuantErrorMessage.equalsIgnoreCase(TRUE))) {
                    return;
                }
                incrementErrorCounter();
            }
        } catch (Exception e) {
            // Printing the stack trace is the only handling, so callers get no sign of the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * Treats a missing counter as 0, so the first error stores 1.
     */
    private void incrementErrorCounter() {
        Integer cartCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.editOrderErrorMessageCount}");
        if (cartCount == null) {
            cartCount = 0;
        }
        cartCount++;
        AdfmfJavaUtilities.setELValue("#{applicationScope.editOrderErrorMessageCount}",
                                      cartCount);
    }

    /**
     * A missing counter is left unset rather than created at -1.
     */
    private void decrementErrorCounter() {
        Integer cartCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.editOrderErrorMessageCount}");
        if (cartCount != null) {
            cartCount--;
            AdfmfJavaUtilities.setELValue("#{applicationScope.editOrderErrorMessageCount}",
                                          cartCount);
        }
    }

    /**
     * Copies pageFlowScope.rowKey into OrderLineRowKey and makes that row current through
     * setCurrentRowWithKey, then returns the "detailEdit" navigation outcome.
     */
    public String detailNavigationActionListener() {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String pOrderLineRowKey =
            (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.OrderLineRowKey}",
                                      pOrderLineRowKey);
        AdfmfJavaUtilities.getELValue("#{bindings.setCurrentRowWithKey.execute}");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "detailEdit";
    }

    /**
     * Sets the caller to fetchOrderEdit, so later valid non-zero quantities on non-return pages
     * publish the line key and run calculateOrderAmountForEdit.
     */
    public void populateOrderCaller() {
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.orderEditCallerApi}",
                                      "fetchOrderEdit");

    }


}
