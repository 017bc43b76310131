/*
 * Validates the quantity and discount values typed into the current shopping-cart row, and
 * switches that row's offer discount on or off. Each handler takes the current row from the cart
 * iterator binding. It writes error text and a show flag onto the row's persistence object and
 * fires property changes so the bound fields refresh. An application-scope counter goes up when a
 * row's flag turns on and down when a valid entry turns it off, so each shown error is counted
 * once. Valid edits run the cart-total recalculation binding; a zero quantity opens a confirmation
 * popup instead.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__ShoppingCart_c;

import java.util.HashMap;
import java.util.Map;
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

public class CartValidation {

    /**
     * Each of these four names is used both as the persistence-object key and as the fired
     * property name, and matches the binding read through EL for its old value.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    private static final String showDiscErrorMessage = "showDiscErrorMessage";
    private static final String discErrorMessage = "discErrorMessage";
    /**
     * The show flags are stored as the strings "true" and "false", not booleans, and are compared
     * case-insensitively.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Discounts held back while the offer is switched off, by row key, so that turning it on again
     * can restore the row's own discount.
     */
    private final Map<Object, Object> savedDiscounts = new HashMap<Object, Object>();
    /**
     * Passed to the logging helpers so entries name the runtime class.
     */
    private final Class LOG_CLASS = getClass();

    /**
     * Classifies the new quantity in a fixed order: empty, disallowed character, negative integer,
     * decimal or non-integer, else valid. For example, "abc" fails the character check, "-3"
     * passes it but parses below zero, and "1.5" or "1&2" reach the non-integer branch.
     */
    public void onQuantityValueChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "onQuantityValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        try {

            Object newVal = valueChangeEvent.getNewValue();
            Object oldVal = valueChangeEvent.getOldValue();

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();
            // The flag is read as Object and cast only when present; null means no quantity error
            // has been shown for this row yet.
            Object BoldShowQuantErrorMessage = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessage.inputValue}");
            String oldShowQuantErrorMessage = null;
            if (BoldShowQuantErrorMessage != null)
               oldShowQuantErrorMessage = (String)BoldShowQuantErrorMessage;
            // Empty input is handled first and returns early, so the parsing below never sees null
            // or "".
            if (null == newVal || "".equals(newVal)) {

                String oldquantErrorMessage = (String)  AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, "true");
				po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);

				// Count the error only for the first issue, ignore the rest
                if(oldShowQuantErrorMessage != null && oldShowQuantErrorMessage.equalsIgnoreCase("true"))
					return;
                incrementErrorCounter();
                return;
            }
        
            // Records whether the value parses as an int. A digit-only value too large for int,
            // such as "99999999999", also sets this and lands in the non-integer branch.
            boolean NOT_INT = false;
            try {
                Integer.parseInt((String)newVal);
            } catch (NumberFormatException ex) {
                NOT_INT = true;
            }
        
            String strNewVal = (String)newVal;
            // The class allows digits, '&', '.', '_' and '-', so find() is true only if some other
            // character appears; the allowed punctuation is rejected later by the parse checks.
            Pattern p = Pattern.compile("[^0-9&._-]");
            Matcher m = p.matcher(strNewVal);
            boolean hasInvalidChar = m.find();

            if (hasInvalidChar) {
               String oldquantErrorMessage = (String)  AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
               po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
               po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
               po.putXXX(showQuantErrorMessage, "true");
               po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);

               // Counting only on the transition from not-shown to shown keeps the counter at one
               // per row, however many bad entries follow.
               if(oldShowQuantErrorMessage == null || !oldShowQuantErrorMessage.equalsIgnoreCase("true")){
                	incrementErrorCounter();
                };
            } else if (!NOT_INT && Integer.parseInt((String)newVal) < 0) {
                String oldquantErrorMessage = (String)  AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                po.putXXX(showQuantErrorMessage, "true");
                po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);

                if(oldShowQuantErrorMessage == null || !oldShowQuantErrorMessage.equalsIgnoreCase("true"))
				  {
                  	incrementErrorCounter();
                  }
            } else if (((String)newVal).toString().contains(".") || NOT_INT) {

               String oldquantErrorMessage = (String)  AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
               po.putXXX(quantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
               po.propertyChangeSupport.firePropertyChange(quantErrorMessage, oldquantErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
               po.putXXX(showQuantErrorMessage, "true");
               po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, TRUE);

				if(oldShowQuantErrorMessage == null || !oldShowQuantErrorMessage.equalsIgnoreCase("true"))
                incrementErrorCounter();
            } else {

                // Decrements only when the flag was shown, mirroring the single increment made
                // when it turned on.
                if (oldShowQuantErrorMessage != null && oldShowQuantErrorMessage.equalsIgnoreCase("true")) {
                    // Valid quantity again: clear the previously shown error
                    po.putXXX(showQuantErrorMessage, "false");
                    po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, oldShowQuantErrorMessage, FALSE);
                    decrementErrorCounter();
                }
                
                // A quantity of zero asks the user whether to remove the product
                if (Integer.valueOf((String)newVal) == 0) {                
                    // The popup reads its title, text, type and actions from these view-scope
                    // values, so all of them must be set before the script call.
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertTitle}",CommonUtilBean.getMessageFailSafe("Header.Warning1"));
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContent}", CommonUtilBean.getMessageFailSafe("ACO_REMOVE_PRODUCT"));
                    
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertContentType}", "warning");
                    // Confirming the popup runs the delete binding for the row; declining runs the
                    // restore binding, which can use the old quantity stored next.
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertActionListener}",
                        "bindings.deleteShoppingCartItemFromCollection.execute");
                    AdfmfJavaUtilities.setELValue("#{viewScope.oldValue}",
                        oldVal);
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertNoActionListener}",
                        "bindings.restoreShoppingCartItemQuantityValue.execute");
                    AdfmfJavaUtilities.setELValue("#{viewScope.alertAction}", "reloadBack");
                    // The popup is a script function in the feature's web view; it takes no
                    // arguments because its content comes from view scope.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                        "showAlertPopup", new Object[] { });
                } else {
                    // Evaluating the execute expression runs the recalculation method binding; the
                    // returned value is discarded.
                    AdfmfJavaUtilities.getELValue("#{bindings.calculateCartTotal.execute}");   
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", "false");
                }
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    public String getOnQuantityValueChange() {
        return "";
    }
    
    /**
     * Ignores the event's value and flips the row's stored offerDiscount flag. For example, a
     * stored "true" parses to true and becomes false, so the row's discount is saved and set to
     * "0".
     */
    public void offerDiscountEnabled(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "offerDiscountEnabled()";
        try {
            System.out.println("inside offerDiscountEnabled");
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
        ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();        
            
        Object oldOfferDiscount = po.get("offerDiscount");
        System.out.println(" oldofferDiscount...."+oldOfferDiscount );                    
        // A missing flag counts as off, so the first toggle switches the offer on.
        if(null == oldOfferDiscount) {
          oldOfferDiscount = Boolean.FALSE;   
        }
        // convert string value to boolean
        if(oldOfferDiscount instanceof String){
            oldOfferDiscount=Boolean.parseBoolean((String)oldOfferDiscount);
            }
        // Autoboxing uses Boolean.valueOf, which returns the shared TRUE or FALSE instances, so
        // the identity comparisons below work.
        Boolean newOfferDiscount = !((Boolean)oldOfferDiscount).booleanValue();
        
            
        // Turning the discount off remembers the actual discount so it can be restored later
        if(newOfferDiscount == Boolean.FALSE) {
            System.out.println("discount change will happen to 0");
            Object oldDiscount = po.get("__ORACO__Discount_c");
            // Keyed by the row key; switching off again before switching on replaces the earlier
            // saved value.
            savedDiscounts.put(po.getKey(), oldDiscount);
            po.putXXX("__ORACO__Discount_c","0");    
            po.propertyChangeSupport.firePropertyChange("__ORACO__Discount_c", oldDiscount, "0");
            // The total is recalculated right after the discount changes so it reflects the zero.
            AdfmfJavaUtilities.getELValue("#{bindings.calculateCartTotal.execute}");   
            }
        if(newOfferDiscount == Boolean.TRUE && savedDiscounts.containsKey(po.getKey())) {
            System.out.println("discount change will happen to actual");
            Object oldDiscount = po.get("__ORACO__Discount_c");
            // The value restored is the one saved for this row at its last switch-off. If that
            // never happened, the discount is left as it is.
            Object restoredDiscount = savedDiscounts.remove(po.getKey());
            po.putXXX("__ORACO__Discount_c", restoredDiscount);
            po.propertyChangeSupport.firePropertyChange("__ORACO__Discount_c", oldDiscount, restoredDiscount);
            AdfmfJavaUtilities.getELValue("#{bindings.calculateCartTotal.execute}");   
            }
        
         
        // The flag is written back as a Boolean even if it was read as a String.
        po.putXXX("offerDiscount", newOfferDiscount);
        po.propertyChangeSupport.firePropertyChange("offerDiscount", oldOfferDiscount, newOfferDiscount);
        // Collapses the expanded section after every toggle.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expanded}", "false");
        System.out.println(" newofferDiscount...."+newOfferDiscount.toString() );
        }
        catch(Exception e){
            e.printStackTrace();
            }
        }
        
    
    /**
     * Checks the discount in order: empty, disallowed character or non-integer, outside 0 to 100,
     * else valid. Because non-integers are rejected first, "12.5" gets the generic number message,
     * while "150" or "-5" get the range message.
     */
    public void onDiscountValueChange(ValueChangeEvent valueChangeEvent) {
        
        try{
        
            Object newVal = valueChangeEvent.getNewValue();
            valueChangeEvent.getOldValue();

            AmxIteratorBinding ib =
                (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShoppingCartItemCollection_cIterator}");
            ConcreteJavaMapObject object = (ConcreteJavaMapObject)ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject)object.getInstance();

				// The flag is cast straight to String; null stands for not shown.
				String oldShowDiscErrorMessage = (String) AdfmfJavaUtilities.getELValue("#{bindings.showDiscErrorMessage.inputValue}");
                
				// Empty input returns early, so the cart total is not recalculated in that case.
				if (null == newVal || "".equals(newVal)) {
					String oldDiscErrorMessage = (String) AdfmfJavaUtilities.getELValue("#{bindings.discErrorMessage.inputValue}");
					po.putXXX(discErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
					po.propertyChangeSupport.firePropertyChange(discErrorMessage, oldDiscErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
					po.putXXX(showDiscErrorMessage, "true");
	                po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage, oldShowDiscErrorMessage, TRUE);
					
					// Count the error only for the first issue, ignore the rest
					if(oldShowDiscErrorMessage != null && oldShowDiscErrorMessage.equalsIgnoreCase("true"))
                    	return;
					incrementErrorCounter();
					return;
				}

				boolean NOT_INT = false;
				try {
					Integer.parseInt((String)newVal);
				} catch (NumberFormatException ex) {
					NOT_INT = true;
				}

				String strNewVal = (String)newVal;
				Pattern p = Pattern.compile("[^0-9&._-]");
				Matcher m = p.matcher(strNewVal);
				boolean hasInvalidChar = m.find();

				// Unlike the quantity check, both format failures share one branch and one
				// message.
				if (hasInvalidChar || NOT_INT) {
                     String oldDiscErrorMessage = (String) AdfmfJavaUtilities.getELValue("#{bindings.discErrorMessage.inputValue}");
					 po.putXXX(discErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
					 po.propertyChangeSupport.firePropertyChange(discErrorMessage, oldDiscErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
					 po.putXXX(showDiscErrorMessage, "true");
		             po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage, oldShowDiscErrorMessage, TRUE);
										
					  if(oldShowDiscErrorMessage == null || !oldShowDiscErrorMessage.equalsIgnoreCase("true"))
 						incrementErrorCounter();
				} else if (Double.valueOf((String)newVal) < 0 || Double.valueOf((String)newVal) > 100) {
					String oldDiscErrorMessage = (String) AdfmfJavaUtilities.getELValue("#{bindings.discErrorMessage.inputValue}");
					po.putXXX(discErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_BW_ZERO_HUNDRED"));
					po.propertyChangeSupport.firePropertyChange(discErrorMessage, oldDiscErrorMessage, CommonUtilBean.getMessageFailSafe("ACO_BW_ZERO_HUNDRED"));
					po.putXXX(showDiscErrorMessage, "true");
		            po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage, oldShowDiscErrorMessage, TRUE);
					
					if(oldShowDiscErrorMessage == null || !oldShowDiscErrorMessage.equalsIgnoreCase("true"))
						incrementErrorCounter();
				} else {
					// Decrements only when an error was shown, matching the single increment made
					// earlier.
					if (oldShowDiscErrorMessage != null && oldShowDiscErrorMessage.equalsIgnoreCase("true")) {
						po.putXXX(showDiscErrorMessage, "false");
			            po.propertyChangeSupport.firePropertyChange(showDiscErrorMessage, oldShowDiscErrorMessage, FALSE);
						decrementErrorCounter();
					}
				}

				// Runs for every non-empty entry, including rejected ones.
				AdfmfJavaUtilities.getELValue("#{bindings.calculateCartTotal.execute}");
          
          }
        
          catch(Exception e){
              e.printStackTrace();
              }
          }
    
    public String getOnDiscountValueChange(){
        return"";
        }
    
    
		/**
		 * A missing counter is treated as zero, so the first error stores 1.
		 */
		private void incrementErrorCounter(){
			Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.cartErrorMessageCount}");
            if(null == cartCount) {
                cartCount = 0;
                };
            cartCount = cartCount + 1;
            AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", cartCount);
		}
    
    /**
     * Acts only when the counter exists, writing one less, so 2 becomes 1.
     */
    private void decrementErrorCounter(){
			Integer cartCount = (Integer)AdfmfJavaUtilities.getELValue("#{applicationScope.cartErrorMessageCount}");
			if(cartCount != null)
				{
					cartCount = cartCount - 1;
					AdfmfJavaUtilities.setELValue("#{applicationScope.cartErrorMessageCount}", cartCount);
				}
		}
}
