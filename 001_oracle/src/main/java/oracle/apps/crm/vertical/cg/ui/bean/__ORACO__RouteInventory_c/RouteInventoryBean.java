/*
 * Backs a mobile route inventory page. Its listeners validate quantities typed for the selected
 * item, write derived counts onto the matching persistence row, and fire property change events so
 * the bound page refreshes. Other listeners run the page's filter, commit and transfer bindings.
 * Many handlers find the row by walking the route inventory iterator from its first row until a
 * row's Id equals pageFlowScope.itemKey, which leaves the iterator on that row. State moves
 * between calls through EL scopes: pageFlowScope carries the item key and the pending load and
 * unload quantities, viewScope carries edit and commit flags, and applicationScope carries an
 * error counter, signatures and a product id map. The save listeners read pageFlowScope quantities
 * that the counter listeners store, so those values must be set before a save runs.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__RouteInventory_c;

import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * Holds no working data of its own besides the logging class; every value it uses is read from or
 * written to EL scopes and the bound rows.
 */
public class RouteInventoryBean {
    /**
     * Class passed as the logging key in getCurrentVanProductList's entry, finest, exception and
     * exit log calls.
     */
    private final Class LOG_CLASS = getClass();
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    private static final String showDiscErrorMessage = "showDiscErrorMessage";
    private static final String discErrorMessage = "discErrorMessage";
    private static final String showSellableFieldError = "showSellableFieldError";
    private static final String showUnsellableFieldError = "showUnsellableFieldError";
    /**
     * String flag values stored in the row's showSellableFieldError and showUnsellableFieldError
     * attributes. Reads compare against TRUE with equalsIgnoreCase, so a stored "TRUE" also counts
     * as set.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Shared bundle of localized texts. processTransferRouteInv looks up its required-field,
     * quantity and exceeded-quantity messages here, and a missing key makes getString throw
     * MissingResourceException.
     */
    public static final ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    public RouteInventoryBean() {
        super();
    }
    
    /**
     * Runs the page's filterRouteInventory method binding with no arguments each time the filter
     * value changes. The event's old and new values are not read here, and nothing is passed to
     * the binding.
     */
    public void filterRouteInventory(ValueChangeEvent vce) {
        MethodExpression method =
        AdfmfJavaUtilities.getMethodExpression("#{bindings.filterRouteInventory.execute}",
                                               null, new Class[] { });
        
        ELContext context = AdfmfJavaUtilities.getELContext();
        
        method.invoke(context, null);
    }

    /**
     * Always returns an empty string and changes no state; the work for this field happens in
     * sellableReasonValueChange.
     */
    public String getSellableReasonValueChange() {
        return "";
    }

    /**
     * Copies the chosen sellable reason onto the iterator's current row, not onto a row looked up
     * by itemKey, so the current row must already be the edited item. The value is written with
     * putXXX and then announced as a SellableReason property change that carries the event's old
     * and new values.
     */
    public void sellableReasonValueChange(ValueChangeEvent valueChange) {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        ConcreteJavaMapObject object =
            (ConcreteJavaMapObject)ib.getCurrentRow();
        // The cast requires the iterator's rows to wrap PersistenceObject instances; any other row
        // type throws ClassCastException here.
        PersistenceObject po = (PersistenceObject)object.getInstance();
        String newSellableReason = (String) valueChange.getNewValue();
        po.putXXX("SellableReason", newSellableReason);
        po.propertyChangeSupport.firePropertyChange("SellableReason", valueChange.getOldValue(), newSellableReason);
    }

    public String getUnsellableReasonValueChange() {
        return "";
    }
    /**
     * Unsellable counterpart of sellableReasonValueChange. It writes UnsellableReason on the
     * iterator's current row and fires the matching change event. It does not search by itemKey
     * either, so it depends on the current row already being the edited item.
     */
    public void unsellableReasonValueChange(ValueChangeEvent valueChange) {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        ConcreteJavaMapObject object =
            (ConcreteJavaMapObject)ib.getCurrentRow();
        PersistenceObject po = (PersistenceObject)object.getInstance();
        String newUnSellableReason = (String) valueChange.getNewValue();
        po.putXXX("UnsellableReason", newUnSellableReason);
        po.propertyChangeSupport.firePropertyChange("UnsellableReason", valueChange.getOldValue(), newUnSellableReason);
    }

    public String getSellableCounterValueChange() {
        return "";
    }

    /**
     * Validates a typed sellable quantity for the row whose Id equals pageFlowScope.itemKey.
     * Invalid input sets the shared quantErrorMessage and turns the row's showSellableFieldError
     * on. Valid input recomputes the row's totals through routeInventoryUtility and marks the
     * sellable quantity as edited in viewScope. Any exception is caught and printed, so a failure
     * stops processing at that step and does not reach the caller.
     */
    public void sellableCounterValueChange(ValueChangeEvent valueChange) {
        try {
            
            System.out.println(AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            Object newVal = valueChange.getNewValue();
            valueChange.getOldValue();
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            // Records the item being validated in pageFlowScope.errorItemKey before the row search
            // begins.
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorItemKey}", itemKey);
            PersistenceObject po = null;
            // Linear search from the first row, advancing one row per pass. On a match the loop
            // breaks before next(), so po is that row and the iterator's current row stays on it.
            ib.getIterator().first();
            int i = 0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            // Read after the search, when the iterator sits on the matched row. A null flag is
            // treated like an unset one when deciding whether to count a new error.
            Object BoldshowSellableFieldError = AdfmfJavaUtilities.getELValue("#{bindings.showSellableFieldError.inputValue}");
            String oldShowSellableFieldError = null;
            if (BoldshowSellableFieldError != null) {
                oldShowSellableFieldError = (String) BoldshowSellableFieldError;
            }
            // NOT_INT becomes true for anything Integer.parseInt rejects: an empty string, a
            // decimal such as "1.5", text, or a value beyond int range such as "99999999999". A
            // null value also throws NumberFormatException here.
            boolean NOT_INT = false;
            try {
                
                Integer.parseInt((String) newVal);

              } catch (NumberFormatException ex) {
                NOT_INT = true;
              }
           
            String strNewVal = (String) newVal;
            // Finds any character outside the digits and the four symbols & . _ -. Example: "+5"
            // parses as an int but matches on '+', so it is still rejected, while "12" matches
            // nothing. A null value makes matcher throw, and the outer catch handles that.
            Pattern p = Pattern.compile("[^0-9&._-]"); 
            Matcher m = p.matcher(strNewVal); 
            boolean b = m.find(); 
            // Any stray character, any minus sign or any parseInt failure is rejected here, so
            // "-3" is caught by this branch. Only strings of plain digits within int range pass
            // all three tests and reach the final else branch.
            if ( b  || ((String) newVal).toString().contains("-") || NOT_INT) { 
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                // The sellable, unsellable, load and unload listeners all write this one
                // quantErrorMessage attribute, so the most recent invalid entry sets its text.
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                // Counts an error only when the field goes from unflagged to flagged. A field
                // already showing "true" does not raise
                // applicationScope.myInventoryErrorMessageCount again. Example: entering "x" twice
                // in a row adds one, not two.
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((Double.valueOf((String) newVal)) < 0) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((((String) newVal).toString().contains("."))||NOT_INT) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
                
            }else {
                // routeInventoryUtility re-reads the row's stored quantity attributes rather than
                // newVal, so it works from whatever values the row currently holds.
                routeInventoryUtility(po);
                
                // actualCountSaveActionListener asks for a sellable reason only while this flag is
                // "Y".
                AdfmfJavaUtilities.setELValue("#{viewScope.SellableQuantityValueModified}", "Y");
                // make showSellableFieldError false, this will hide the error message palette and 
                // decrement and errorCounter in myInvetories page
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                    po.putXXX("showSellableFieldError", FALSE);
                    po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, FALSE);
                    decrementErrorCounter();
                }
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getUnsellableCounterValueChange() {
            return "";
        }

    /**
     * Applies the same validation as sellableCounterValueChange but drives
     * showUnsellableFieldError and viewScope.UnsellableQuantityValueModified. It shares
     * quantErrorMessage and the application-wide error counter with the sellable listener, so one
     * field can raise the total and the other can lower it.
     */
    public void unsellableCounterValueChange(ValueChangeEvent valueChange) {
        try {
            
            Object newVal = valueChange.getNewValue();
            valueChange.getOldValue();
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorItemKey}", itemKey);
            PersistenceObject po = null;
            ib.getIterator().first();
            int i = 0;
            // The same search as in the sellable listener; on a match, po is the item's row and
            // the iterator stays on it.
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            // The unsellable field has its own flag, so its errors are counted apart from the
            // sellable field's errors.
            Object BoldshowUnsellableFieldError = AdfmfJavaUtilities.getELValue("#{bindings.showUnsellableFieldError.inputValue}");
            String oldShowUnsellableFieldError = null;
            if (BoldshowUnsellableFieldError != null) {
                oldShowUnsellableFieldError = (String) BoldshowUnsellableFieldError;
            }
            boolean NOT_INT = false;
            try {
                
                Integer.parseInt((String) newVal);

              } catch (NumberFormatException ex) {
                NOT_INT = true;
              }
           
            String strNewVal = (String) newVal;
            Pattern p = Pattern.compile("[^0-9&._-]"); 
            Matcher m = p.matcher(strNewVal); 
            boolean b = m.find(); 
            // Example traces: "" fails parseInt and lands in this branch, while "007" passes every
            // test and reaches the else branch.
            if ( b  || ((String) newVal).toString().contains("-") || NOT_INT) { 
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((Double.valueOf((String) newVal)) < 0) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((((String) newVal).toString().contains("."))||NOT_INT) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
                
            }else {
                // Recomputes the row's totals, then sets UnsellableQuantityValueModified, which
                // actualCountSaveActionListener checks before asking for an unsellable reason.
                routeInventoryUtility(po);
                AdfmfJavaUtilities.setELValue("#{viewScope.UnsellableQuantityValueModified}", "Y");
                // make showUnsellableFieldError false, this will hide the error message palette and 
                // decrement and errorCounter in myInvetories page
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                    po.putXXX("showUnsellableFieldError", FALSE);
                    po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, FALSE);
                    decrementErrorCounter();
                }
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String getLoadCounterValueChange() {
            return "";
        }

    /**
     * Validates a typed load quantity with the same rules as the sellable counter. A valid value
     * is stored in pageFlowScope.Reload_LoadQty, which loadSaveActionListener and
     * getLoadCounterActionListener read, and also on the row, followed by a change event.
     */
    public void loadCounterValueChange(ValueChangeEvent valueChange) {
        try {
            
            System.out.println(AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            Object newVal = valueChange.getNewValue();
            valueChange.getOldValue();
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorItemKey}", itemKey);
            PersistenceObject po = null;
            ib.getIterator().first();
            int i = 0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            Object BoldshowSellableFieldError = AdfmfJavaUtilities.getELValue("#{bindings.showSellableFieldError.inputValue}");
            // The load counter uses the sellable error flag, so an invalid load entry and an
            // invalid sellable entry are shown through the same attribute and share one count.
            String oldShowSellableFieldError = null;
            if (BoldshowSellableFieldError != null) {
                oldShowSellableFieldError = (String) BoldshowSellableFieldError;
            }
            boolean NOT_INT = false;
            try {
                
                Integer.parseInt((String) newVal);

              } catch (NumberFormatException ex) {
                NOT_INT = true;
              }
           
            String strNewVal = (String) newVal;
            Pattern p = Pattern.compile("[^0-9&._-]"); 
            Matcher m = p.matcher(strNewVal); 
            boolean b = m.find(); 
            if ( b  || ((String) newVal).toString().contains("-") || NOT_INT) { 
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((Double.valueOf((String) newVal)) < 0) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((((String) newVal).toString().contains("."))||NOT_INT) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
                
            }else {
                // Cannot throw here, because only plain-digit strings within int range reach this
                // branch.
                Integer loadQty = new Integer(newVal.toString());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.Reload_LoadQty}", loadQty);
                po.putXXX("Reload_LoadQty", loadQty);
                po.propertyChangeSupport.firePropertyChange("Reload_LoadQty", new Integer(0), loadQty);
                // make showSellableFieldError false, this will hide the error message palette and 
                // decrement and errorCounter in myInvetories page
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                    po.putXXX("showSellableFieldError", FALSE);
                    po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, FALSE);
                    decrementErrorCounter();
                }
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public String getUnloadSellableCounterValueChange() {
            return "";
        }

    /**
     * Validates the sellable unload quantity. When it is valid, the method combines it with the
     * unsellable unload quantity already held in pageFlowScope and refreshes the row's three
     * reload unload attributes. pageFlowScope.UnloadUnsellableQty must already hold a value: a
     * null there throws on toString after UnloadSellableQty has been stored, and the outer catch
     * prints the exception.
     */
    public void unloadSellableCounterValueChange(ValueChangeEvent valueChange) {
        try {
            
            System.out.println(AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}"));
            Object newVal = valueChange.getNewValue();
            valueChange.getOldValue();
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorItemKey}", itemKey);
            PersistenceObject po = null;
            ib.getIterator().first();
            int i = 0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            // Unload errors on the sellable side use the same showSellableFieldError flag as the
            // sellable and load counters.
            Object BoldshowSellableFieldError = AdfmfJavaUtilities.getELValue("#{bindings.showSellableFieldError.inputValue}");
            String oldShowSellableFieldError = null;
            if (BoldshowSellableFieldError != null) {
                oldShowSellableFieldError = (String) BoldshowSellableFieldError;
            }
            boolean NOT_INT = false;
            try {
                
                Integer.parseInt((String) newVal);

              } catch (NumberFormatException ex) {
                NOT_INT = true;
              }
           
            String strNewVal = (String) newVal;
            Pattern p = Pattern.compile("[^0-9&._-]"); 
            Matcher m = p.matcher(strNewVal); 
            boolean b = m.find(); 
            if ( b  || ((String) newVal).toString().contains("-") || NOT_INT) { 
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((Double.valueOf((String) newVal)) < 0) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((((String) newVal).toString().contains("."))||NOT_INT) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showSellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, TRUE);
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
                
            }else {
                Integer unloadSellableQty = new Integer(newVal.toString());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.UnloadSellableQty}", unloadSellableQty);
                Object unloadUnsellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadUnsellableQty}");
                Integer unloadUnsellableQty = new Integer(unloadUnsellableQtyStr.toString());
                // Example: entering "6" while UnloadUnsellableQty holds 2 stores 6, 2 and a total
                // of 8 on the row. Only the total fires a change event, and it reports 0 as its
                // old value.
                Integer totalUnloadQty = unloadSellableQty.intValue() + unloadUnsellableQty.intValue();
                po.putXXX("Reload_UnloadSellableQty", unloadSellableQty);
                po.putXXX("Reload_UnloadUnsellableQty", unloadUnsellableQty);
                po.putXXX("Reload_TotalUnloadQty", totalUnloadQty);
                po.propertyChangeSupport.firePropertyChange("Reload_TotalUnloadQty", new Integer(0), totalUnloadQty);
                // make showSellableFieldError false, this will hide the error message palette and 
                // decrement and errorCounter in myInvetories page
                if ((oldShowSellableFieldError != null) &&(oldShowSellableFieldError.equalsIgnoreCase(TRUE))) {
                    po.putXXX("showSellableFieldError", FALSE);
                    po.propertyChangeSupport.firePropertyChange("showSellableFieldError", oldShowSellableFieldError, FALSE);
                    decrementErrorCounter();
                }
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getUnloadUnsellableCounterValueChange() {
            return "";
        }

    /**
     * Mirrors unloadSellableCounterValueChange with the roles swapped. The typed value becomes the
     * unsellable part, pageFlowScope.UnloadSellableQty supplies the sellable part, and validation
     * errors use showUnsellableFieldError.
     */
    public void unloadUnsellableCounterValueChange(ValueChangeEvent valueChange) {
        try {
            
            Object newVal = valueChange.getNewValue();
            valueChange.getOldValue();
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorItemKey}", itemKey);
            PersistenceObject po = null;
            ib.getIterator().first();
            int i = 0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =
                    (ConcreteJavaMapObject)ib.getCurrentRow();
                po = (PersistenceObject)object.getInstance();
                if (po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            // Read from the matched row's binding after the search, like the other flag reads.
            Object BoldshowUnsellableFieldError = AdfmfJavaUtilities.getELValue("#{bindings.showUnsellableFieldError.inputValue}");
            String oldShowUnsellableFieldError = null;
            if (BoldshowUnsellableFieldError != null) {
                oldShowUnsellableFieldError = (String) BoldshowUnsellableFieldError;
            }
            boolean NOT_INT = false;
            try {
                
                Integer.parseInt((String) newVal);

              } catch (NumberFormatException ex) {
                NOT_INT = true;
              }
           
            String strNewVal = (String) newVal;
            Pattern p = Pattern.compile("[^0-9&._-]"); 
            Matcher m = p.matcher(strNewVal); 
            boolean b = m.find(); 
            if ( b  || ((String) newVal).toString().contains("-") || NOT_INT) { 
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((Double.valueOf((String) newVal)) < 0) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
            }else if ((((String) newVal).toString().contains("."))||NOT_INT) {
                String oldquantErrorMessage = (String)AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessage.inputValue}");
                po.putXXX("quantErrorMessage", "Enter a valid number");
                po.propertyChangeSupport.firePropertyChange("quantErrorMessage", oldquantErrorMessage, "Enter a valid number");
                po.putXXX("showUnsellableFieldError", TRUE);
                po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, TRUE);
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                }else{
                    incrementErrorCounter();
                }
                
            }else {
                // UnloadSellableQty is parsed from its string form, so either a stored Integer or
                // a digit String works; a null value throws and is caught below.
                Object unloadSellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadSellableQty}");
                Integer unloadSellableQty = new Integer(unloadSellableQtyStr.toString());
                Integer unloadUnsellableQty = new Integer(newVal.toString());
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.UnloadUnsellableQty}", unloadUnsellableQty);
                Integer totalUnloadQty = unloadSellableQty.intValue() + unloadUnsellableQty.intValue();
                po.putXXX("Reload_UnloadSellableQty", unloadSellableQty);
                po.putXXX("Reload_UnloadUnsellableQty", unloadUnsellableQty);
                // Example: UnloadSellableQty 3 and a typed "4" store 3, 4 and a total of 7.
                po.putXXX("Reload_TotalUnloadQty", unloadSellableQty.intValue() + unloadUnsellableQty.intValue());
                po.propertyChangeSupport.firePropertyChange("Reload_TotalUnloadQty", new Integer(0), totalUnloadQty);
                // make showUnsellableFieldError false, this will hide the error message palette and 
                // decrement and errorCounter in myInvetories page
                if ((oldShowUnsellableFieldError != null) &&(oldShowUnsellableFieldError.equalsIgnoreCase(TRUE))) {
                    po.putXXX("showUnsellableFieldError", FALSE);
                    po.propertyChangeSupport.firePropertyChange("showUnsellableFieldError", oldShowUnsellableFieldError, FALSE);
                    decrementErrorCounter();
                }
                
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Writes the pending pageFlowScope.Reload_LoadQty onto the row whose Id equals itemKey, then
     * runs commitRouteInventory by evaluating its execute expression. A missing or non-numeric
     * pending value throws before any row is touched; the exception is printed and no commit runs.
     * No change event is fired for the stored load quantity.
     */
    public void loadSaveActionListener(ActionEvent actionEvent) {
        try{ 
           AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            Object loadQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.Reload_LoadQty}");
            Integer loadQty = new Integer(loadQtyStr.toString());
            
            ib.getIterator().first();
            int i=0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) object.getInstance();
                if(po.get("Id").equals(itemKey)) {
                    po.putXXX("Reload_LoadQty", loadQty);
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            AdfmfJavaUtilities.getELValue("#{bindings.commitRouteInventory.execute}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Validates an exchange request held in pageFlowScope and returns the navigation outcome. It
     * returns "Submit" after running processRouteInventoryTransfer, or "" after putting a message
     * in pageFlowScope.errorMsgText and opening showFailedPopUp. Checks run in order and the first
     * failure returns: a product must be chosen, the quantity must be a positive int, and a
     * transfer-out must pass the CheckRouteInventoryQty binding.
     */
    public String processTransferRouteInv() {
        String retAction = "Submit";
        boolean validationSuccess = true;
        String reqdFieldMsg = resourceBundle.getString("OText.Thisisarequiredfield");
        String exchangeProductId = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.exchangeProductId}");
        // A null or empty product id stops here with the required-field text, prefixed by the
        // OLabel.Inventory3 label.
        if(null==exchangeProductId || "".equals(exchangeProductId)) {
            validationSuccess = false;
            retAction = "";
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMsgText}", resourceBundle.getString("OLabel.Inventory3") +": "+reqdFieldMsg);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),  "popupUtilsShowPopup", new Object[] { "showFailedPopUp" });
            return retAction;
        }
        
        String exchangeQtyStr = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.exchangeQty}");
        // A blank quantity becomes "0", and unparsable text is caught and also becomes 0, so both
        // are stopped by the <=0 check. Example: "abc" yields 0 and the quantity message, while
        // "3" passes.
        if(null==exchangeQtyStr || "".equals(exchangeQtyStr)) {    
            exchangeQtyStr = "0";
        }
        Integer exchangeQty = new Integer("0");
        try{
            exchangeQty = new Integer(exchangeQtyStr);
        } catch(Exception e) {
            exchangeQty = new Integer("0");
        }
        // Zero and negative values fail. Given the defaults above, blank and unparsable input fail
        // here as well.
        if(exchangeQty.intValue()<=0) {
            validationSuccess = false;
            retAction = "";
             AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMsgText}", resourceBundle.getString("OLabel.Quantity.ProductQuantity1") +": "+resourceBundle.getString("ACO_VALID_NUM"));
             AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),  "popupUtilsShowPopup", new Object[] { "showFailedPopUp" });
             return retAction;
        }
        
        // pageFlowScope.exchangeType must be set before this runs, because equals is called on it
        // directly and nothing in this method catches the resulting exception. Only
        // ORA_ACO_INVTRANS_TRANSFER_OUT is checked against available stock; other types go
        // straight to processing.
        String exchangeType = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.exchangeType}");
        if(exchangeType.equals("ORA_ACO_INVTRANS_TRANSFER_OUT")) {
            // The binding's result is cast to String. new Boolean(String) gives true only for
            // "true" in any letter case, so null or any other text counts as a failed stock check.
            String retVal = (String)AdfmfJavaUtilities.getELValue("#{bindings.CheckRouteInventoryQty.execute}");
            validationSuccess = new Boolean(retVal);
        }
        // At this point validationSuccess can be false only because of the stock check, since the
        // earlier failures have already returned.
        if(!validationSuccess) {
            retAction = "";
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.errorMsgText}", resourceBundle.getString("ACO_TRANSFER_INV_QTY_EXCEEDED"));
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),  "popupUtilsShowPopup", new Object[] { "showFailedPopUp" });
        } else {
            // The transfer binding runs only after every check has passed, and the value its
            // execute expression returns is not used.
            AdfmfJavaUtilities.getELValue("#{bindings.processRouteInventoryTransfer.execute}");
            retAction = "Submit";
        }
        return retAction;
    }

    /**
     * Saves an actual count. It finds the row for itemKey, checks the row's quantity strings,
     * requires reasons for edited quantities above zero, recomputes totals, commits, and returns
     * "save". Invalid quantities return "" with no message. Missing reasons show a native alert
     * through navigator.notification.alert and also return "".
     */
    public String actualCountSaveActionListener() {
        try { 
            Boolean mMandatorySellableReason = Boolean.TRUE;
            Boolean mMandatoryUnsellableReason = Boolean.TRUE;
            
            AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            ib.getIterator().first();
            int i=0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) object.getInstance();
                if(po.get("Id").equals(itemKey)) {
                    
                    // Non-sellable products skip the reason checks
                    String sellableProd = (String)po.get("SellableProd");
                    // A non-sellable product breaks out with both flags still TRUE, so the method
                    // commits without recomputing totals.
                    if(null != sellableProd && "false".equalsIgnoreCase(sellableProd)) {
                        break;
                    }
                    String mSellableReason = (String)po.get("SellableReason");
                    String mUnsellableReason = (String)po.get("UnsellableReason");
                    String sellableQtyStr = (String)po.get("__ORACO__SellableQuantity_c");
                    // A quantity must be a non-blank plain int. A minus sign or a decimal point
                    // returns "" before any parsing is attempted.
                    if(null==sellableQtyStr || "".equals(sellableQtyStr) || sellableQtyStr.contains("-") || sellableQtyStr.contains(".")) {
                        return "";
                    }
                    Integer sellableQty = null;
                    try{
                        sellableQty = new Integer(sellableQtyStr);
                    }catch(Exception ex) {
                        return "";
                    }
                    
                    if(sellableQty.intValue() < 0) {
                        return "";
                    }
                    String unSellableQtyStr = (String) po.get("__ORACO__UnsellableQuantity_c");
                    if(null == unSellableQtyStr || "".equals(unSellableQtyStr) || unSellableQtyStr.contains("-") || unSellableQtyStr.contains(".")) {
                        return "";
                    }  
                    Integer unSellableQty= null;
                    try{
                        unSellableQty = new Integer(unSellableQtyStr);
                    }catch(Exception e) {
                        return "";
                    }
                     // A reason is required only when the quantity was edited in this view (flag
                     // "Y"), is above zero, and its reason is null or empty. Example: sellable
                     // "5", flag "Y" and no reason turn mMandatorySellableReason false, while the
                     // same row with sellable "0" needs no reason.
                     String SellableQuantityValueModified  = (String)AdfmfJavaUtilities.getELValue("#{viewScope.SellableQuantityValueModified}");
                     String UnsellableQuantityValueModified  = (String)AdfmfJavaUtilities.getELValue("#{viewScope.UnsellableQuantityValueModified}");
                     if(("Y").equals(SellableQuantityValueModified) && sellableQty.intValue()>0 && ( null == mSellableReason || mSellableReason.isEmpty())) {
                         mMandatorySellableReason = Boolean.FALSE;
                     }
                     if(("Y").equals(UnsellableQuantityValueModified) && unSellableQty.intValue()>0 && (null == mUnsellableReason|| mUnsellableReason.isEmpty())) {
                         mMandatoryUnsellableReason = Boolean.FALSE;
                     }
                    // Totals are recomputed only when both reason checks pass, so a rejected save
                    // leaves the derived counts unchanged.
                    if(mMandatorySellableReason && mMandatoryUnsellableReason) {
                        routeInventoryUtility(po);
                    }
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            // If both flags are true, the method commits and returns "save". Otherwise exactly one
            // of the three alerts runs, naming the missing reason or reasons, and the method
            // returns "" so the page stays.
            if(mMandatorySellableReason && mMandatoryUnsellableReason) {
                AdfmfJavaUtilities.getELValue("#{bindings.commitRouteInventory.execute}");
                     return "save";
            } else if(!mMandatorySellableReason && !mMandatoryUnsellableReason) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"navigator.notification.alert",new Object[] { "You must select a value for sellable and unsellable reason.",null,"Warning","Ok" });
            } else if(!mMandatorySellableReason){
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"navigator.notification.alert",new Object[] { "You must select a value for sellable reason.",null,"Warning","Ok" });
            } else if(!mMandatoryUnsellableReason){
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"navigator.notification.alert",new Object[] { "You must select a value for unsellable reason.",null,"Warning","Ok" });
            }
            return "";
        }catch (Exception e) {
                e.printStackTrace();
                return "";
            }
         }

    /**
     * Copies both pending unload quantities from pageFlowScope onto the item's row, stores their
     * sum as Reload_TotalUnloadQty, and commits. Both pageFlowScope values must be present and
     * numeric; otherwise the exception is printed before the loop and no commit runs. No change
     * events are fired here, unlike the counter listeners.
     */
    public void unloadSaveActionListener(ActionEvent actionEvent) {
        try{ 
           AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            Object unloadSellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadSellableQty}");
            Integer unloadSellableQty = new Integer(unloadSellableQtyStr.toString());
            Object unloadUnsellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadUnsellableQty}");
            Integer unloadUnsellableQty = new Integer(unloadUnsellableQtyStr.toString());
            ib.getIterator().first();
            int i=0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) object.getInstance();
                if(po.get("Id").equals(itemKey)) {
                    po.putXXX("Reload_UnloadSellableQty", unloadSellableQty);
                    po.putXXX("Reload_UnloadUnsellableQty", unloadUnsellableQty);
                    po.putXXX("Reload_TotalUnloadQty", unloadSellableQty.intValue() + unloadUnsellableQty.intValue());
                    break;
                }
                ib.getIterator().next();
                i++;
            }
            AdfmfJavaUtilities.getELValue("#{bindings.commitRouteInventory.execute}");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Despite its get prefix, this changes state. When viewScope.CounterFragCmdBtnClicked is "Y",
     * it marks the sellable quantity as edited and recomputes the item's totals through
     * getCounterActionListener; otherwise it does nothing. It returns "" either way.
     */
    public String getSellableCounterActionListener() {
        String mCommandButtonClicked = (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
        if(("Y").equals(mCommandButtonClicked)) {
        AdfmfJavaUtilities.setELValue("#{viewScope.SellableQuantityValueModified}", "Y");
        return getCounterActionListener();
        }else {
            return "";
        }
    }
    
    /**
     * Unsellable counterpart: on the same "Y" button flag it sets UnsellableQuantityValueModified
     * before recomputing the totals.
     */
    public String getUnsellableCounterActionListener(){
        String mCommandButtonClicked = (String)AdfmfJavaUtilities.getELValue("#{viewScope.CounterFragCmdBtnClicked}");
        if(("Y").equals(mCommandButtonClicked)) {
        AdfmfJavaUtilities.setELValue("#{viewScope.UnsellableQuantityValueModified}", "Y");
        return getCounterActionListener();
        }else {
            return "";
        } 
    }
    /**
     * Finds the row for itemKey and passes it to routeInventoryUtility. That method returns
     * without changes when the row's quantity strings are blank or invalid. Returns "" in every
     * case.
     */
    public String getCounterActionListener() {
        
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ib.getIterator().first();
        int i=0;
        while (i < ib.getIterator().getTotalRowCount()) {
            ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            if(po.get("Id").equals(itemKey)) {
                routeInventoryUtility(po);
                break;
            }
            ib.getIterator().next();
            i++;
        }
        return "";
    }
    
    /**
     * Prepares the item's row for the actual count edit page and returns the outcome
     * "ActualCountEdit". Blank quantities are written back as Integer 0, and non-zero values stay
     * as stored. A non-numeric stored value makes new Integer throw, and nothing in this method
     * catches it.
     */
    public String getActualCountActionListener() {
        
        
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ib.getIterator().first();
        int i=0;
        while (i < ib.getIterator().getTotalRowCount()) {
            ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            if(po.get("Id").equals(itemKey)) {
                String sellableQtyStr = (String)po.get("__ORACO__SellableQuantity_c");
        
                if(null==sellableQtyStr || "".equals(sellableQtyStr)) {
                    sellableQtyStr = "0";
                }
                Integer sellableQty = new Integer(sellableQtyStr);
                if(sellableQty.intValue() == 0) {
                    po.put("__ORACO__SellableQuantity_c", sellableQty);
                }
                
                String unSellableQtyStr = (String) po.get("__ORACO__UnsellableQuantity_c");
                if(null == unSellableQtyStr || "".equals(unSellableQtyStr)) {
                    unSellableQtyStr = "0";
                }  
                Integer unSellableQty= new Integer(unSellableQtyStr);
                if(unSellableQty.intValue() == 0) {
                    po.put("__ORACO__UnsellableQuantity_c", unSellableQty);
                }
                
                break;
            }
            ib.getIterator().next();
            i++;
        }
        return "ActualCountEdit";
    }
    
    /**
     * Performs the same preparation as getActualCountActionListener and differs only in the
     * returned outcome, "NonSellActualCountEdit".
     */
    public String getNonSellableActualCountActionListener() {
        
        
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        ib.getIterator().first();
        int i=0;
        while (i < ib.getIterator().getTotalRowCount()) {
            ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            if(po.get("Id").equals(itemKey)) {
                String sellableQtyStr = (String)po.get("__ORACO__SellableQuantity_c");
        
                if(null==sellableQtyStr || "".equals(sellableQtyStr)) {
                    sellableQtyStr = "0";
                }
                Integer sellableQty = new Integer(sellableQtyStr);
                if(sellableQty.intValue() == 0) {
                    po.put("__ORACO__SellableQuantity_c", sellableQty);
                }
                
                String unSellableQtyStr = (String) po.get("__ORACO__UnsellableQuantity_c");
                if(null == unSellableQtyStr || "".equals(unSellableQtyStr)) {
                    unSellableQtyStr = "0";
                }  
                Integer unSellableQty= new Integer(unSellableQtyStr);
                if(unSellableQty.intValue() == 0) {
                    po.put("__ORACO__UnsellableQuantity_c", unSellableQty);
                }
                
                break;
            }
            ib.getIterator().next();
            i++;
        }
        return "NonSellActualCountEdit";
    }

    /**
     * Walks the iterator to the row whose Id equals itemKey, leaving it as the current row, and
     * returns the outcome "LoadEdit". Nothing on the row is changed.
     */
    public String getLoadEditActionListener() {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            ib.getIterator().first();
            int i=0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) object.getInstance();
                if(po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
        return "LoadEdit";
      }
    
    /**
     * Positions the iterator on the item's row in the same way and returns "UnloadEdit".
     */
    public String getUnloadEditActionListener() {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
            ib.getIterator().first();
            int i=0;
            while (i < ib.getIterator().getTotalRowCount()) {
                ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
                PersistenceObject po = (PersistenceObject) object.getInstance();
                if(po.get("Id").equals(itemKey)) {
                    break;
                }
                ib.getIterator().next();
                i++;
            }
        return "UnloadEdit";
      }
    // Recalculates the reload quantities of the current item from the entered load quantity
    public String getLoadCounterActionListener() {
        
        // Besides ActualCount, the row also receives Reload_LoadQty, Reload_AdjustmentQty,
        // Reload_NewInventoryQty and SurplusOrGapQty, each computed from the pending load
        // quantity. Returns "" in every case.
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        Object loadQtyStr = null;
        Integer loadQty = new Integer(0);
        ib.getIterator().first();
        int i=0;
        while (i < ib.getIterator().getTotalRowCount()) {
            ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            if(po.get("Id").equals(itemKey)) {
                // The pending load quantity is read only once a matching row is found, and a null
                // or blank value becomes "0".
                loadQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.Reload_LoadQty}");
                if(null==loadQtyStr || "".equals(loadQtyStr)) {
                    loadQtyStr = "0";
                }
                loadQty = new Integer(loadQtyStr.toString());
                po.putXXX("Reload_LoadQty", loadQty);
                String sellableQtyStr = (String)po.get("__ORACO__SellableQuantity_c");
                if(null==sellableQtyStr || "".equals(sellableQtyStr)) {
                    sellableQtyStr = "0";
                }
                Integer sellableQty = new Integer(sellableQtyStr);
                String unsellableQtyStr = (String) po.get("__ORACO__UnsellableQuantity_c");
                if(null == unsellableQtyStr || "".equals(unsellableQtyStr)) {
                    unsellableQtyStr = "0";
                }  
                Integer unsellableQty= new Integer(unsellableQtyStr);
                String loadQtyOrigStr = (String) po.get("Reload_LoadQtyOrig");
                if(null == loadQtyOrigStr || "".equals(loadQtyOrigStr)) {
                    loadQtyOrigStr = "0";
                }  
                Integer loadQtyOrig= new Integer(loadQtyOrigStr);
                // ActualCount = Sellable quantity + unsellable quantity + (new load qty - original load qty )
                Integer reloadActualQty = sellableQty.intValue() + unsellableQty.intValue() + (loadQty.intValue() - loadQtyOrig.intValue());
                // Example: sellable 10, unsellable 2 and a load of 5 against an original 3 give 10
                // + 2 + 2 = 14.
                po.putXXX("ActualCount", reloadActualQty);
                String currentInventoryQtyStr = (String) po.get("CurrentInventoryCount");
                if(null == currentInventoryQtyStr || "".equals(currentInventoryQtyStr)) {
                    currentInventoryQtyStr = "0";
                }  
                Integer currentInventoryQty= new Integer(currentInventoryQtyStr);
                // Adjustment is the new actual count minus CurrentInventoryCount. Continuing the
                // example with a current count of 8 gives 6.
                Integer reloadAdjustmentQty = reloadActualQty.intValue() - currentInventoryQty.intValue(); 
                po.putXXX("Reload_AdjustmentQty", reloadAdjustmentQty);
                String totalUnloadQtyStr = (String)po.get("Reload_TotalUnloadQty");
                if(null==totalUnloadQtyStr || "".equals(totalUnloadQtyStr)) {
                    totalUnloadQtyStr = "0";
                }
                Integer totalUnloadQty = new Integer(totalUnloadQtyStr);
                // Adds the load to the current count and subtracts the total unload: 8 + 5 - 4 = 9
                // when Reload_TotalUnloadQty is 4.
                Integer newInventory = currentInventoryQty.intValue() + loadQty.intValue() - totalUnloadQty.intValue(); 
                po.putXXX("Reload_NewInventoryQty", newInventory);
                String oldSurplusOrGapQtyStr = (String) po.get("SurplusOrGapQty");
                if(null == oldSurplusOrGapQtyStr || "".equals(oldSurplusOrGapQtyStr)) {
                    oldSurplusOrGapQtyStr = "0";
                }
                Integer oldSurplusOrGapQty = new Integer(0);
                if(null != oldSurplusOrGapQtyStr) {
                    oldSurplusOrGapQty = new Integer(oldSurplusOrGapQtyStr);
                }
                String requiredQtyStr = (String) po.get("RequiredQty");
                if(null == requiredQtyStr || "".equals(requiredQtyStr)) {
                    requiredQtyStr = "0";
                }          
                Integer requiredQty = new Integer(0);
                if(null != requiredQtyStr) {
                    requiredQty = new Integer(requiredQtyStr);
                }
                // Uses only the sellable quantity plus the load change, minus RequiredQty: 10 + (5
                // - 3) - 7 = 5 when 7 are required.
                Integer surplusOrGapQty = sellableQty.intValue()+(loadQty.intValue()-loadQtyOrig.intValue())-requiredQty.intValue();
                po.putXXX("SurplusOrGapQty", surplusOrGapQty);
                // The first three events report 0 as their old value; the SurplusOrGapQty event
                // reports the stored previous value read above.
                po.propertyChangeSupport.firePropertyChange("ActualCount", new Integer(0), reloadActualQty);
                po.propertyChangeSupport.firePropertyChange("Reload_AdjustmentQty", new Integer(0), reloadAdjustmentQty);
                po.propertyChangeSupport.firePropertyChange("Reload_NewInventoryQty", new Integer(0), newInventory);
                po.propertyChangeSupport.firePropertyChange("SurplusOrGapQty", oldSurplusOrGapQty, surplusOrGapQty);
                // po.propertyChange should be fired at last
                po.propertyChangeSupport.firePropertyChange("Reload_LoadQty", new Integer(0), loadQty);
                break;
            }
            ib.getIterator().next();
            i++;
        }
        return "";
    }
    
    /**
     * Sums the pending sellable and unsellable unload quantities from pageFlowScope, each
     * defaulting to 0 when null or blank. The sum is stored on the item's row as
     * Reload_TotalUnloadQty, with a change event carrying the row's previous total. Example: 4 and
     * 1 replace a previous total of 3 with 5. Returns "".
     */
    public String getUnloadCounterActionListener() {
        AmxIteratorBinding ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
        String itemKey  = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.itemKey}");
        Object unloadSellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadSellableQty}");
        if(null==unloadSellableQtyStr || "".equals(unloadSellableQtyStr)) {
            unloadSellableQtyStr = "0";
        }
        Integer unloadSellableQty = new Integer(unloadSellableQtyStr.toString());
        Object unloadUnsellableQtyStr = AdfmfJavaUtilities.getELValue("#{pageFlowScope.UnloadUnsellableQty}");
        if(null==unloadUnsellableQtyStr || "".equals(unloadUnsellableQtyStr)) {
            unloadUnsellableQtyStr = "0";
        }
        Integer unloadUnsellableQty = new Integer(unloadUnsellableQtyStr.toString());
        String oldTotalUnloadQtyStr = null;
        Integer oldTotalUnloadQty= new Integer(0); 
        Integer totalUnloadQty= new Integer(0); 
        ib.getIterator().first();
        int i=0;
        while (i < ib.getIterator().getTotalRowCount()) {
            ConcreteJavaMapObject object =(ConcreteJavaMapObject) ib.getCurrentRow();
            PersistenceObject po = (PersistenceObject) object.getInstance();
            if(po.get("Id").equals(itemKey)) {
                oldTotalUnloadQtyStr = (String)po.get("Reload_TotalUnloadQty");
                if(null==oldTotalUnloadQtyStr || "".equals(oldTotalUnloadQtyStr)) {
                    oldTotalUnloadQtyStr = "0";
                }
                oldTotalUnloadQty= new Integer(oldTotalUnloadQtyStr); 
                totalUnloadQty= unloadSellableQty.intValue() + unloadUnsellableQty.intValue();
                po.putXXX("Reload_TotalUnloadQty", totalUnloadQty);
                po.propertyChangeSupport.firePropertyChange("Reload_TotalUnloadQty", oldTotalUnloadQty, totalUnloadQty);
                break;
            }
            ib.getIterator().next();
            i++;
        }
        return "";
    }
    
    /**
     * Builds a map from each row's __ORACO__Product_Id_c to itself and publishes it as
     * applicationScope.existingItemsList. Any exception, such as one from a null collection, is
     * logged and the map is not published.
     */
    public void getCurrentVanProductList(CollectionOfPersistenceObjects currentRouteInvCollection) {
        final String LOG_METHOD = "getCurrentVanProductList()"; 
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            HashMap<String, String> existingMap = new HashMap<String, String>();
            PersistenceObject currentVanInv = null;
            for (int i = 0; i < currentRouteInvCollection.size(); i++) {
                currentVanInv =  (PersistenceObject) currentRouteInvCollection.get(i);
                String vanProductId = (String)currentVanInv.get("__ORACO__Product_Id_c");
                CommonLoggingUtils.logFinest(LOG_CLASS, LOG_METHOD, " RouteInv ProductId is : "+ vanProductId);
                // Key and value are the same id, so duplicate ids collapse into one entry and a
                // null id becomes a single null key.
                existingMap.put(vanProductId, vanProductId);
            }
            AdfmfJavaUtilities.setELValue("#{applicationScope.existingItemsList}", existingMap);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Clears the three signature entries in applicationScope and sets the three expand flags to
     * the string "TRUE". A formatting failure for today's date is only printed and does not stop
     * the resets.
     */
    public void processParams() {
        Date todayDate = DateTimeUtil.setMinTime(new Date());
        String todayDateString = null;
        try {
              todayDateString = DateTimeUtil.dateToString(todayDate );
        } catch (Exception e) {
              e.printStackTrace();
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.Signature}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.SignatureSalesRep}", null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.SignatureTM}", null);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expandAllMyInv}", "TRUE");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expandAllMyInvNS}", "TRUE");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.expandAllMerchMaterial}", "TRUE");
    }
    
    /**
     * Copies applicationScope.Signature into SignatureSalesRep. When a signature exists, it also
     * stores signedDateSalesRep, formatted by DateTimeUtil.datetimeToString from the date that
     * setMinTime returns for now. A null signature still overwrites SignatureSalesRep with null
     * and leaves the old signed date in place. If formatting throws, the stored date is null.
     */
    public void processSignedDate() {
        Date todayDate = DateTimeUtil.setMinTime(new Date());
        String todayDateString = null;
        try {
              todayDateString = DateTimeUtil.datetimeToString(todayDate );
        } catch (Exception e) {
              e.printStackTrace();
        }
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        if(null!=signature) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDateSalesRep}", todayDateString);
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.SignatureSalesRep}", signature);
    }
    /**
     * Same steps as processSignedDate for the second signer, writing signedDateTM and SignatureTM
     * instead.
     */
    public void processTMSignedDate() {
        Date todayDate = DateTimeUtil.setMinTime(new Date());
        String todayDateString = null;
        try {
              todayDateString = DateTimeUtil.datetimeToString(todayDate );
        } catch (Exception e) {
              e.printStackTrace();
        }
        String signature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.Signature}");
        if(null!=signature) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.signedDateTM}", todayDateString);
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.SignatureTM}", signature);
    }
    /**
     * Adds one to applicationScope.myInventoryErrorMessageCount, starting from 0 when the value is
     * absent. The stored value must be a Long, because it is cast directly. The listeners call
     * this only when a field flag was not already "true".
     */
    private void incrementErrorCounter() {
        Long cartCount = (Long) AdfmfJavaUtilities.getELValue("#{applicationScope.myInventoryErrorMessageCount}");
        if (cartCount == null) {
            cartCount = 0L;
        }
        cartCount = cartCount + 1L; 
        AdfmfJavaUtilities.setELValue("#{applicationScope.myInventoryErrorMessageCount}", cartCount);
    }
    /**
     * Subtracts one only when a count exists; an absent count stays absent.
     */
    private void decrementErrorCounter() {
        Long cartCount = (Long) AdfmfJavaUtilities.getELValue("#{applicationScope.myInventoryErrorMessageCount}");
        if (cartCount != null) {
            cartCount = cartCount - 1L; 
            AdfmfJavaUtilities.setELValue("#{applicationScope.myInventoryErrorMessageCount}", cartCount);
        }
    }
    // Recomputes total, surplus/gap, actual and adjustment counts from the sellable and unsellable quantities
    private void routeInventoryUtility(PersistenceObject po) {
        
            // Returns without changes when either quantity is blank, contains a minus sign or a
            // decimal point, fails to parse, or is negative. The method is void, so callers cannot
            // tell whether a recompute happened.
            String sellableQtyStr = (String)po.get("__ORACO__SellableQuantity_c");
            if(null==sellableQtyStr || "".equals(sellableQtyStr) || sellableQtyStr.contains("-") || sellableQtyStr.contains(".")) {
                return;
            }
            Integer sellableQty = null;
            try{
                sellableQty = new Integer(sellableQtyStr);
            }catch(Exception ex) {
                return;
            }
            
            if(sellableQty.intValue() < 0) {
                return;
            }
            String unSellableQtyStr = (String) po.get("__ORACO__UnsellableQuantity_c");
            
            if(null == unSellableQtyStr || "".equals(unSellableQtyStr) || unSellableQtyStr.contains("-") || unSellableQtyStr.contains(".")) {
                return;
            }  
            Integer unSellableQty= null;
            try{
                unSellableQty = new Integer(unSellableQtyStr);
            }catch(Exception e) {
                return;
            }
            if(unSellableQty.intValue() < 0) {
                return;
            }
            String oldSurplusOrGapQtyStr = (String) po.get("SurplusOrGapQty");
            if(null == oldSurplusOrGapQtyStr || "".equals(oldSurplusOrGapQtyStr)) {
                oldSurplusOrGapQtyStr = "0";
            }
            Integer oldSurplusOrGapQty = new Integer(0);
            if(null != oldSurplusOrGapQtyStr) {
                oldSurplusOrGapQty = new Integer(oldSurplusOrGapQtyStr);
            }
            String requiredQtyStr = (String) po.get("RequiredQty");
            if(null == requiredQtyStr || "".equals(requiredQtyStr)) {
                requiredQtyStr = "0";
            }          
            Integer requiredQty = new Integer(0);
            if(null != requiredQtyStr) {
                requiredQty = new Integer(requiredQtyStr);
            }
            String oldTotalQtyStr = (String)po.get("__ORACO__TotalQuantity_c");
            if(null==oldTotalQtyStr || "".equals(oldTotalQtyStr)) {
                oldTotalQtyStr = "0";
            }
            Integer oldTotalQty = new Integer(0);
            if(null != oldTotalQtyStr) {
                oldTotalQty = new Integer(oldTotalQtyStr);
            } 
            // Example: sellable 12, unsellable 3 and RequiredQty 10 give a total of 15 and a
            // surplus or gap of 2. Unlike getLoadCounterActionListener, no load change enters this
            // calculation.
            Integer totalQty = sellableQty.intValue() + unSellableQty.intValue();
            Integer surplusOrGapQty = sellableQty.intValue()-requiredQty.intValue();
            po.put("__ORACO__TotalQuantity_c", totalQty);
            po.putXXX("SurplusOrGapQty", surplusOrGapQty);
            // The quantity attributes are rewritten as Integer values with put, while the derived
            // values use putXXX.
            po.put("__ORACO__SellableQuantity_c", sellableQty);
            po.put("__ORACO__UnsellableQuantity_c", unSellableQty);
            String initialCountStr = (String)po.get("InitialCount");
            if(null==initialCountStr || "".equals(initialCountStr)) {
                initialCountStr = "0";
            }
            Integer initialCount = new Integer(initialCountStr);
            String oldActualCountStr = (String)po.get("ActualCount");
            if(null==oldActualCountStr || "".equals(oldActualCountStr)) {
                oldActualCountStr = "0";
            }
           Integer oldActualCount = new Integer(oldActualCountStr);
           String oldAdjCountStr = (String)po.get("AdjustmentCount");
           if(null==oldAdjCountStr || "".equals(oldAdjCountStr)) {
               oldAdjCountStr = "0";
           }
           Integer oldAdjCount = new Integer(oldAdjCountStr);
           // ActualCount equals the total, and AdjustmentCount is that total minus InitialCount:
           // with InitialCount 14, the example above gives 15 and 1.
           Integer actualCount = totalQty; // formula for actual inventory count 
           po.putXXX("ActualCount", actualCount);
           Integer adjustmentCount = actualCount.intValue() - initialCount.intValue();
           po.putXXX("AdjustmentCount", adjustmentCount);
            // The events fire only after every attribute has been written, and each carries the
            // value read before the update as its old value.
            po.propertyChangeSupport.firePropertyChange("__ORACO__TotalQuantity_c", oldTotalQty, totalQty);
            po.propertyChangeSupport.firePropertyChange("SurplusOrGapQty", oldSurplusOrGapQty, surplusOrGapQty);
            po.propertyChangeSupport.firePropertyChange("ActualCount", oldActualCount, actualCount);
            po.propertyChangeSupport.firePropertyChange("AdjustmentCount", oldAdjCount, adjustmentCount);
            
            // Set to "Y" only after a full recompute; the early returns above leave it unchanged.
            AdfmfJavaUtilities.setELValue("#{viewScope.EnableRouteInventoryCommit}", "Y");
    }
    
    /**
     * Returns pageFlowScope.navigateAction as the navigation outcome. When that value is "Back",
     * it first sets pageFlowScope.isEdit to false. A null value is returned as null.
     */
    public String navigateAction() {
        String navigateAction = (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.navigateAction}");
        if(null!=navigateAction && navigateAction.equals("Back")) {
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.isEdit}", false); 
        }
        return navigateAction;
    } 
}
