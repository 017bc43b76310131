/*
 * Validates the delivery quantity typed for an order line and shows the result on that line. Three
 * entry points read the new value: a value-change event, an EL getter, and a tablet action
 * listener. The last two act only when a view-scope button flag is "Y", and all three pass the
 * value to validateOrderEditQuantity. That method finds the order line's PersistenceObject and
 * checks the text, then writes an error message and a "true"/"false" show flag onto the line,
 * firing property changes for each. An application-scope error counter is raised when a line's
 * flag turns on and lowered when it is cleared, and a quantity of zero opens a warning popup
 * through container JavaScript.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__OrderDSD_c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.PersistenceObject;

public class OrderValidation {

    /**
     * Passed to CommonLoggingUtils so entry and exit records carry the runtime class.
     */
    private final Class LOG_CLASS = this.getClass();
    /**
     * Used as the attribute key written on the order line; the same name appears in the binding
     * expression read below for the previous flag value.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    /**
     * Attribute key for the message text; the binding of the same name supplies the old value
     * reported in property change events.
     */
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * The show flag is kept as the strings "true"/"false", not as Booleans, and is compared
     * ignoring case.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";

    /**
     * @param valueChangeEvent
     */
    public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        // String.valueOf turns a null new value into the text "null", so such a value takes the
        // not-a-number path below rather than the empty-value path.
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Object newVal = valueChangeEvent.getNewValue();
        Object oldVal = valueChangeEvent.getOldValue();
        String mNewQuantityValue = String.valueOf(newVal);
        String mOldQuantityValue = String.valueOf(oldVal);

        // This is the only caller that supplies an old value; it later becomes viewScope.oldValue
        // when the quantity is zero.
        validateOrderEditQuantity(mNewQuantityValue, mOldQuantityValue);

    }

    /**
     * Validation happens as a side effect of reading this property, which always returns an empty
     * string.
     */
    public String getOnQuantityActionListener() {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // The flag is only read here, never reset, so every evaluation while it stays "Y"
        // validates again.
        String mCommandButtonClicked =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
        if ("Y".equals(mCommandButtonClicked)) {
            String mNewQuantityValue =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__QuantDelAtCreate_c.inputValue}");
            // No old value is known here, so a zero quantity stores null as viewScope.oldValue.
            validateOrderEditQuantity(mNewQuantityValue, null);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * @param actionEvent
     */
    public void onQuantityTabletActionListener(ActionEvent actionEvent) {
        // Same check and call as getOnQuantityActionListener, run as an action listener; the event
        // itself is not read.
        final String LOG_METHOD = "onQuantityTabletActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mCommandButtonClicked =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
        if ("Y".equals(mCommandButtonClicked)) {
            String mNewQuantityValue =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__QuantDelAtCreate_c.inputValue}");
            validateOrderEditQuantity(mNewQuantityValue, null);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Returns an empty string and validates nothing.
     */
    public String getOnQuantityValueChange() {
        return "";
    }

    /**
     * @param pNewValue
     * @param pOldValue
     */
    private void validateOrderEditQuantity(String pNewValue, String pOldValue) {

        // Any failure inside, such as a bad cast or a NumberFormatException from the stored
        // quantities, is printed and swallowed, leaving whatever was already written on the line.
        try {
            // Stays null when no matching line is found, which ends the method at the null check
            // without writing anything.
            PersistenceObject po = null;

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__OrderLineDSD_cIterator}");
            String tabletAccess =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

            // Tablets find the line by pageFlowScope.rowKey; other devices, and tablets with no
            // row key, use the iterator's current row.
            if ("Y".equals(tabletAccess)) {
                // On tablets, locate the order line matching the selected row key
                String mCurrentRowKey =
                    (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
                if (null != mCurrentRowKey) {
                    BasicIterator mOrderLinesCollection = ib.getIterator();
                    PersistenceObject mOrderLineRowPO;
                    mOrderLinesCollection.first();
                    String rowKey = null;
                    // The first row is checked on its own; the loop below reads further rows with
                    // next() until a key matches.
                    if (null != mOrderLinesCollection.first()) {
                        mOrderLineRowPO =
                                (PersistenceObject)mOrderLinesCollection.first();
                        rowKey = mOrderLineRowPO.getKey();
                        if (mCurrentRowKey.equals(rowKey)) {
                            po = mOrderLineRowPO;
                        }
                    }
                    // Skipped when the first row already matched; if no key matches at all, po
                    // stays null.
                    if (null == po) {
                        while (mOrderLinesCollection.hasNext()) {
                            mOrderLineRowPO =
                                    (PersistenceObject)mOrderLinesCollection.next();
                            if (mCurrentRowKey.equals(mOrderLineRowPO.getKey())) {
                                po = mOrderLineRowPO;
                                break;
                            }
                        }
                    }
                } else {
                    ConcreteJavaMapObject cjmoOrderLine =
                        (ConcreteJavaMapObject)ib.getCurrentRow();
                    po = (PersistenceObject)cjmoOrderLine.getInstance();
                }
            } else {
                ConcreteJavaMapObject cjmoOrderLine =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)cjmoOrderLine.getInstance();
            }
            // With no order line, no flag, message or counter changes.
            if (null == po) {
                return;
            }
            // When this attribute is null, the over-maximum check is skipped and any non-negative
            // whole number is accepted.
            String mMaxDeliverQuantity =
                (String)po.get("maxDeliverQuantity");

            // A missing binding value is treated as "flag not shown", so the first error on a line
            // raises the counter.
            Object BoldShowQuantErrorMessage =
                AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
            String oldShowQuantErrorMessage = null;
            if (BoldShowQuantErrorMessage != null) {
                oldShowQuantErrorMessage =
                        (String)BoldShowQuantErrorMessage;
            }
            // Used only as the old value in the property change events below.
            String oldquantErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
            // Empty input gets the invalid-number message. The counter rises only if the flag was
            // not already "true", so repeated bad entries count once: 0 becomes 1 on the first,
            // then stays 1.
            if (null == pNewValue || "".equals(pNewValue)) {
                // The value is stored on the line before each change event is fired, so listeners
                // read the new value.
                po.putXXX(quantErrorMessage,
                          CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                            oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                            oldShowQuantErrorMessage,
                                                            TRUE);

                if (oldShowQuantErrorMessage != null &&
                    oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                    return;
                } else {
                    incrementErrorCounter();
                }


            } else {
                // parseInt fails for decimals, letters, blanks and values outside int range, for
                // example "1.5" or "3000000000".
                boolean NOT_INT = false;
                try {
                    Integer.parseInt(pNewValue);
                } catch (NumberFormatException ex) {
                    NOT_INT = true;
                }
                String strNewVal = pNewValue;
                // Any character other than a digit, '&', '.', '_' or '-' makes the value invalid,
                // e.g. "12a" or "1 2", and so does any other text that is not a whole number, such
                // as "1.5" or "1&2". Whole numbers such as "-5" pass here and are judged below.
                Pattern p = Pattern.compile("[^0-9&._-]");
                Matcher m = p.matcher(strNewVal);
                // find() reports a disallowed character anywhere in the text, not only at the
                // start.
                boolean b = m.find();
                // Either test alone rejects the value; for example "+5" parses as an int, but the
                // pattern rejects '+'.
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

                    if (oldShowQuantErrorMessage != null &&
                        oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        return;
                    }
                    incrementErrorCounter();

                    return;
                }

                // Reached only with a whole number, which Double always parses.
                if (Double.valueOf(pNewValue) < 0) {
                    po.putXXX(quantErrorMessage,
                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                TRUE);

                    if (oldShowQuantErrorMessage != null &&
                        oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        return;
                    }
                    incrementErrorCounter();

                    return;
                } else if (pNewValue.toString().contains(".") || NOT_INT) {
                    po.putXXX(quantErrorMessage,
                              CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                oldShowQuantErrorMessage,
                                                                TRUE);

                    if (oldShowQuantErrorMessage != null &&
                        oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        return;
                    }
                    incrementErrorCounter();

                    return;

                } else {
                    // Stays TRUE unless the new value is over the maximum deliverable quantity; it
                    // gates clearing the flag further down.
                    Boolean mSpareIsLess = Boolean.TRUE;
                    if (null != pNewValue &&
                        null != mMaxDeliverQuantity) {
                        Integer mNewValueInt = Integer.parseInt(pNewValue);
                        Integer mMaxDeliverQuantityInt =
                            Integer.parseInt(mMaxDeliverQuantity);
                        // Spare and order quantities are parsed only when the maximum is exceeded;
                        // a null or non-numeric value throws, and the outer catch swallows it.
                        String mSpareQty = (String)po.get("spare");
                        String mOrderQty =
                            (String)po.get("__ORACO__Quantity_c");

                        if (mNewValueInt >
                            mMaxDeliverQuantityInt) {

                            Integer mSpareQtyInt =
                                Integer.parseInt(mSpareQty);
                            Integer mOrderQtyInt = Integer.parseInt(mOrderQty);
                            mSpareIsLess = Boolean.FALSE;
                            // The order-quantity message takes priority over the spare message.
                            // With max 10, order 20 and spare 5, entering 25 gives the order error
                            // and entering 12 gives the spare error.
                            if (mNewValueInt > mOrderQtyInt) {
                                po.putXXX(quantErrorMessage,
                                          CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"));
                                po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                            oldquantErrorMessage,
                                                                            CommonUtilBean.getMessageFailSafe("ACO_ORDER_QUANT_DELIVER_ERR"));
                            } else if (mNewValueInt > mSpareQtyInt) {
                                po.putXXX(quantErrorMessage,
                                          CommonUtilBean.getMessageFailSafe("ACO_SPARE_QUANT_DELIVER_ERROR"));
                                po.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                                            oldquantErrorMessage,
                                                                            CommonUtilBean.getMessageFailSafe("ACO_SPARE_QUANT_DELIVER_ERROR"));
                            }
                            po.putXXX(showQuantErrorMessage, TRUE);
                            po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                        oldShowQuantErrorMessage,
                                                                        TRUE);

                            // The counter changes only when the flag goes from not shown to shown,
                            // matching the earlier branches.
                            if (oldShowQuantErrorMessage == null ||
                                !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                                incrementErrorCounter();
                            }

                        }
                    }
                    // Clears an earlier error once the value is within the maximum, or the maximum
                    // is unknown. For example, after "abc" raised the counter to 1, entering 3
                    // with max 10 sets the flag to "false" and brings the counter back to 0.
                    if (oldShowQuantErrorMessage != null &&
                        oldShowQuantErrorMessage.equalsIgnoreCase(TRUE) &&
                        mSpareIsLess) {
                        po.putXXX(showQuantErrorMessage, FALSE);
                        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                                    oldShowQuantErrorMessage,
                                                                    FALSE);
                        decrementErrorCounter();
                    }

                    // Zero passes validation, and any earlier error is cleared first, but it still
                    // raises a removal warning.
                    if (Integer.valueOf(pNewValue) == 0) {
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",
                                                      CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                      CommonUtilBean.getMessageFailSafe("ACO_REMOVE_PRODUCT"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}",
                                                      "warning");
                        // The yes and no listeners are given as binding expression strings,
                        // deleteDeliverOrderItem and restoreOrderQuantityValue.
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                                      "bindings.deleteDeliverOrderItem.execute");
                        AdfmfJavaUtilities.setELValue("#{viewScope.oldValue}",
                                                      pOldValue);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}",
                                                      "bindings.restoreOrderQuantityValue.execute");
                        // showAlertPopup is called with no arguments; the title, content, type and
                        // listeners reach it only through the viewScope values set just above.
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "showAlertPopup",
                                                                                  new Object[] {});
                    }

                }
            }
        } catch (Exception e) {
            // The exception is not rethrown, so the calling listener or getter returns normally.
            e.printStackTrace();
        }
    }

    /**
     * The counter lives in application scope, so it is shared across lines and pages; a missing
     * value counts as 0 before the increment.
     */
    private void incrementErrorCounter() {
        Integer cartCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.orderDeliveryErrorMessageCount}");
        if (cartCount == null) {
            cartCount = 0;
        }
        cartCount = cartCount + 1;
        AdfmfJavaUtilities.setELValue("#{applicationScope.orderDeliveryErrorMessageCount}",
                                      cartCount);
    }

    /**
     * When no counter exists yet, nothing is created or written.
     */
    private void decrementErrorCounter() {
        Integer cartCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.orderDeliveryErrorMessageCount}");
        if (cartCount != null) {
            cartCount = cartCount - 1;
            AdfmfJavaUtilities.setELValue("#{applicationScope.orderDeliveryErrorMessageCount}",
                                          cartCount);
        }
    }
}
