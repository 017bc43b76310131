/*
 * Validates the quantity entered on a shopping cart line and toggles a line's offer discount,
 * working on the line's persistence object reached through the page's cart-item iterator binding.
 * Both quantity entry points, the value-change event and the counter-button listener, end in one
 * validation method. That method either writes the accepted quantity and reruns a cart-total
 * binding, or sets the line's error text and error flag. An application-scope counter tracks
 * flagged lines: it rises only when a line goes from unflagged to flagged, and falls when a valid
 * value clears a flag. The discount toggle keeps removed discounts in this bean's map, so a later
 * switch-on can put them back.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCartDSD_c;

import java.util.HashMap;
import java.util.Map;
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

public class ShoppingCartValidationBean {

    /**
     * Attribute names written on the cart line for the error flag and the error text; the same
     * names serve as property names in the change events fired for them.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * The error flag is stored as the text "true" or "false" and read back with a case-insensitive
     * compare, so "TRUE" also counts as flagged.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Discounts removed when the offer discount is switched off, by line key, so that switching it
     * on again puts back the line's own discount.
     */
    private final Map<Object, String> storedActualDiscounts = new HashMap<Object, String>();

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final Class LOG_CLASS = getClass();

    /**
     * onQuantityValueChange Event
     * @return
     */
    public String getOnQuantityValueChange() {
        // Always empty; the event method below does the work.
        return "";
    }

    /**
     * handle the Event for the Quantity Input from the Shopping Cart parts
     */

    public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Object newVal = valueChangeEvent.getNewValue();
        Object oldVal = valueChangeEvent.getOldValue();
        // String.valueOf turns a null event value into the text "null", which fails the
        // whole-number check and is flagged as an error. The old value is likewise never null
        // here, so validation checks the typed value and not the stored one.
        String mNewQuantityValue = String.valueOf(newVal);
        String mOldQuantityValue = String.valueOf(oldVal);
        validateShoppingCartQuantity(mNewQuantityValue, mOldQuantityValue);
    }

    /*
     * Handle the Event for the Quantity ActionListener when the counter fragment command button is clicked
     */
    public String getOnQuantityActionListener() {

        final String LOG_METHOD = "getOnQuantityActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        // Acts only when this view flag is exactly "Y"; any other value, null included, skips
        // validation.
        String mCommandButtonClicked = (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
        if ("Y".equals(mCommandButtonClicked)) {
            // The uomProfile flag picks the quantity attribute: order quantity when "Y", plain
            // quantity otherwise. Validation reads the same flag to decide which attribute it
            // reads and writes.
            String uomProfileVal = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.uomProfile}");
            String mNewQuantityValue = null;
            if ("Y".equals(uomProfileVal))
                mNewQuantityValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__OrderQuantity_c.inputValue}");
            else
                mNewQuantityValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Quantity_c.inputValue}");
            // A null old value makes validation use the quantity already stored on the line
            // whenever one is stored, so the value read here counts only when the line has none.
            validateShoppingCartQuantity(mNewQuantityValue, null);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * Validates the entered quantity of a cart line and registers or clears its error
     */

    private void validateShoppingCartQuantity(String pNewValue, String pOldValue) {
        try {
            PersistenceObject po = null;
            // The cart-item iterator binding; every row lookup below goes through it.
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
            String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
            String merchCart = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.merchandisingCart}");
            Boolean isMerchCart = Boolean.FALSE;
            // Only exactly "Y" marks a merchandising cart, which later skips the total
            // recalculation.
            if (null != merchCart && !merchCart.isEmpty() && "Y".equals(merchCart)) {
                isMerchCart = Boolean.TRUE;
            }
            /* Find the cart line being edited: on tablets by the stored row key, otherwise the current row */
            if ("Y".equals(tabletAccess)) {
                // On tablets the edited line is found by the row key kept in page-flow scope;
                // without a key, the iterator's current row is used, as on phones.
                String mCurrentRowKey = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");
                if (null != mCurrentRowKey) {
                    BasicIterator mShoppingCartLinesCollection = ib.getIterator();
                    PersistenceObject mShoppingCartLineRowPO;
                    mShoppingCartLinesCollection.first();
                        // The first row is compared on its own; only if it does not match is the
                        // rest scanned with hasNext/next, stopping at the first equal key.
                        // String.equals is used, so a key object that is not a String never
                        // matches and po stays null.
                        if (null != mShoppingCartLinesCollection.first()) {
                            mShoppingCartLineRowPO =
                                    (PersistenceObject)mShoppingCartLinesCollection.first();
                                if (mCurrentRowKey.equals(mShoppingCartLineRowPO.getKey())) {
                                    po = mShoppingCartLineRowPO;
                                }
                        }
                        if (null == po) {
                            while (mShoppingCartLinesCollection.hasNext()) {
                                mShoppingCartLineRowPO =
                                        (PersistenceObject)mShoppingCartLinesCollection.next();
                                if (mCurrentRowKey.equals(mShoppingCartLineRowPO.getKey())) {
                                    po = mShoppingCartLineRowPO;
                                    break;
                                }
                            }
                        }
                    } 
                else{
                // The persistence object is taken from the current row's map wrapper through
                // getInstance.
                ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                    }
            } else {
                ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
            }
            // With no line found, validation ends with nothing flagged, counted or written.
            if (null == po) return;
            String uomProfileVal = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.uomProfile}");
            Object mCurrentQuantity = null;
            String cartType = (String)po.get("__ORACO__OrderQuantity_c");
            if ("Y".equals(uomProfileVal))
                mCurrentQuantity = po.get("__ORACO__OrderQuantity_c");
            else
                mCurrentQuantity = po.get("__ORACO__Quantity_c");

            if (null == pOldValue && null != mCurrentQuantity) {

                // Without an old value, validate the stored quantity and derive an old value from it
                pNewValue = (String)mCurrentQuantity;
                // Example: stored quantity "4" and no old value give new value "4" and old value
                // "5"; the old value is only used as the restore value in the removal alert.
                // Stored text that is not a whole number makes parseInt throw, and the catch ends
                // the method without flagging the line.
                Integer oldValue = Integer.parseInt(pNewValue) + 1;
                pOldValue = oldValue.toString();
            }

            /* Check for the value ShowQuantErrorMessage for the product if it is already error out */

            Object showQuantErrorMessageValue =
                AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
            // The previous flag and text come from the page bindings, not from the line; they
            // decide whether the counter moves and are the old values in the change events.
            String oldShowQuantErrorMessage = null;
            if (showQuantErrorMessageValue != null) {
                oldShowQuantErrorMessage = (String)showQuantErrorMessageValue;
            }
            String oldquantErrorMessage =
                (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
            if (null != pNewValue && !"".equals(pNewValue)) {
                // NOT_INT is set when parseInt rejects the text, such as "1.5", "abc" or
                // "3000000000", which is beyond int range; the parsed number itself is not kept.
                boolean NOT_INT = false;
                try {
                    int val = Integer.parseInt(pNewValue);
                } catch (NumberFormatException e) {
                    NOT_INT = true;
                }

                //If the value is Alphabet then go with the Error Flow
                String strNewVal = pNewValue;
                // Any character other than digits, '&', '.', '_' or '-' is rejected at once, and
                // so is any other text that is not a whole number, such as "1.5" or "1&2"; whole
                // numbers such as "-2" pass this check and are handled by the later checks.
                Pattern pattern = Pattern.compile("[^0-9&._-]");
                Matcher matcher = pattern.matcher(strNewVal);
                // The pattern also catches text parseInt would accept: "+5" contains '+', so it is
                // flagged even though it parses.
                boolean found = matcher.find();
                // Each error branch writes the message and the flag, then counts the line only if
                // the bindings did not already show it flagged, so repeated bad entries on one
                // line add one to the counter in total.
                if (found || NOT_INT) {
                    po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage,
                                                                TRUE);
                    if (null != oldShowQuantErrorMessage && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        return;
                    } else {
                        incrementErrorCounter();
                        return;
                    }
                }

                //If the value is 0 or <=0 then go with the Error Flow
                if (Double.valueOf(pNewValue) <= 0) {
                    po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage,
                                                                CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    po.putXXX(showQuantErrorMessage, TRUE);
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage,
                                                                TRUE);
                    if (null != oldShowQuantErrorMessage && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        return;
                    } else {
                        incrementErrorCounter();
                        return;
                    }
                }

                // if the new Qty is a valid quantity then reset the Error Message to old values

                if (!pNewValue.toString().contains(".") && !NOT_INT) {
                    //If Error is already registered then clear it
                    if (null != oldShowQuantErrorMessage && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                        // Clearing resets only the flag to "false"; the error text stays on the
                        // line, and the counter drops by one for this line.
                        po.putXXX(showQuantErrorMessage, FALSE);
                        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage,
                                                                    FALSE);
                        decrementErrorCounter();
                    }
                    int quantity = Integer.valueOf(pNewValue).intValue();
                    if (quantity == 0) {
                        // ask for confirmation before removing the product from the cart
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}", 
                                CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}",
                                                      CommonUtilBean.getMessageFailSafe("ACO_REMOVE_CART_PRODUCT"));
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                                                      "bindings.deleteShoppingCartItemFromCollection.execute");
                        // The old value goes to view scope with the alert settings: yes runs the
                        // delete binding, and no runs the restore binding. The popup is a
                        // container JavaScript function called with no arguments, and the line's
                        // quantity is not written in this branch.
                        AdfmfJavaUtilities.setELValue("#{viewScope.oldValue}", pOldValue);
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}",
                                                      "bindings.restoreShoppingCartItemQuantityValue.execute");
                        AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "showAlertPopup", new Object[] { });
                        return;
                    }
                    // Marks in view scope that a line quantity was accepted, then stores the text
                    // on the attribute the uomProfile flag selects, using plain put without a
                    // change event.
                    AdfmfJavaUtilities.setELValue("#{viewScope.ShoppingCartLineQuantityChanged}", "Y");
                    if ("Y".equals(uomProfileVal))
                        po.put("__ORACO__OrderQuantity_c", pNewValue);
                    else
                        po.put("__ORACO__Quantity_c", pNewValue);
                    // Tablets evaluate calculateCartTotal and reset the expanded flag; phones
                    // first store the line's key as the page-flow row key, then evaluate
                    // calculationOfShoppingCartTotal. Merchandising carts skip the total in both
                    // cases.
                    if ("Y".equals(tabletAccess)) {
                        if (!isMerchCart) {
                            AdfmfJavaUtilities.getELValue("#{bindings.calculateCartTotal.execute}");
                        }
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", "false");
                    } else {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.rowKey}", po.getKey());
                        if (!isMerchCart) {
                            AdfmfJavaUtilities.getELValue("#{bindings.calculationOfShoppingCartTotal.execute}");
                        }
                    } 
                 return;
                }

                //For any invalid character incl floating values, register the common Error Message
                po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);


                if (null != oldShowQuantErrorMessage && oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                    return;
                } else {
                    incrementErrorCounter();
                    return;
                }
            } else {

                //If value of New Quantity is null or empty then show the Error Message
                po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage,
                                                            CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, TRUE);
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);
                if (null == oldShowQuantErrorMessage || !oldShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
                    incrementErrorCounter();
                    return;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a failed parse of the stored quantity or a failed cast, is
            // printed and ends validation; anything already written to the line stays.
            e.printStackTrace();
            return;
        }
    }

    private void incrementErrorCounter() {
        // A missing counter counts as zero, so the first flagged line sets it to 1.
        Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.cartErrorMessageCount}");
        if (cartCount == null) {
            Integer i = 0;
            cartCount = i;
        }
        Integer integer = cartCount;
        cartCount = cartCount + 1;
        AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", cartCount);
    }

    private void decrementErrorCounter() {
        // A missing counter is left missing; otherwise one is subtracted and stored back.
        Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.cartErrorMessageCount}");
        if (cartCount != null) {
            Integer integer = cartCount;
            cartCount = cartCount - 1;
            AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", cartCount);
        }
    }

    /**
     * getOfferDiscountEnabled Event
     * @return
     */
    public String getOfferDiscountEnabled() {
        // Always empty; the value-change method below does the work.
        return "";
    }

    /**
     * Toggles the offer discount of the current Shopping Cart line
     */

    public void offerDiscountEnabled(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "offerDiscountEnabled()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            // Get old offerDiscount attribute value
            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
            // Unlike quantity validation, this always acts on the iterator's current row, tablets
            // included.
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();
            Object oldOfferDiscount = po.get("offerDiscount");

            //If oldOfferDiscount is null, it is false by default.
            if (null == oldOfferDiscount) {
                oldOfferDiscount = Boolean.FALSE;
            }

            //change the type of oldOfferDiscount from String to Boolean
            if (oldOfferDiscount instanceof String) {
                // After the first toggle the stored value is the Boolean written below. A value of
                // any other type makes the Boolean cast below throw, and the catch prints it with
                // nothing on the line changed.
                oldOfferDiscount = Boolean.parseBoolean((String)oldOfferDiscount);
            }

            //Set the value of newOfferDiscount
            Boolean newOfferDiscount = !((Boolean)oldOfferDiscount);

            // Switching off saves the line's current discount and zeroes it; switching on restores
            // the one saved for the line, and leaves the discount as it is if none was saved.
            if (newOfferDiscount == Boolean.FALSE) {
                String oldDiscount = (String)po.get("__ORACO__Discount_c");
                // Example: discount "10" is saved under the line's key, the line shows "0" and the
                // total is recalculated; switching on later puts "10" back. A second save for the
                // same key replaces the first.
                storedActualDiscounts.put(po.getKey(), oldDiscount);
                po.putXXX("__ORACO__Discount_c", "0");
                po.propertyChangeSupport.firePropertyChange("__ORACO__Discount_c", oldDiscount, "0");
                /* making a call to calculate the cart total  */
                AdfmfJavaUtilities.getELValue("#{bindings.calculationOfShoppingCartTotal.execute}");

            }
            // The == tests hold because the negated value is boxed through Boolean.valueOf, which
            // returns the shared Boolean.TRUE or Boolean.FALSE.
            if (newOfferDiscount == Boolean.TRUE && storedActualDiscounts.containsKey(po.getKey())) {
                String oldDiscount = (String)po.get("__ORACO__Discount_c");
                // remove returns the saved discount and drops the entry, so each saved discount is
                // restored at most once.
                String storeActualDiscount = storedActualDiscounts.remove(po.getKey());
                po.putXXX("__ORACO__Discount_c", storeActualDiscount);
                po.propertyChangeSupport.firePropertyChange("__ORACO__Discount_c", oldDiscount, storeActualDiscount);
                /* making a call to calculate the cart total  */
                AdfmfJavaUtilities.getELValue("#{bindings.calculationOfShoppingCartTotal.execute}");
            }
            // The flag is always written back as a Boolean, with the converted old value in the
            // change event.
            po.putXXX("offerDiscount", newOfferDiscount);
            po.propertyChangeSupport.firePropertyChange("offerDiscount", oldOfferDiscount, newOfferDiscount);

        } catch (Exception e) {
            // The exception is printed and the exit is still logged; discount changes made before
            // it stay on the line.
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
}
