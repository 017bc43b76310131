/*
 * Validates the shelf-stock and facing quantities of inventory rows and shows the result through
 * flag and message properties on the row's PersistenceObject, firing a property-change event after
 * each write so bound fields refresh. The phone and tablet value-change handlers, action listeners
 * and EL-read getters collect the two inputs from the event, the page bindings or the stored row.
 * They then call validateShelfAndFacingForInventory, tagged "SHELF" or "FACE" to say which field
 * was edited. That method finds the row, sets mErrorRowKey and records or clears per-field,
 * per-row errors in a page-flow-scope map through the increment/decrement helpers. It also drives
 * enableSaveButton and the OutOfStock flag. onAddtoCart separately checks a cart quantity on the
 * iterator's current row.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

public class InventoryValidation  {
    
    /**
     * Passed to every logging call so entries carry the runtime class of this instance.
     */
    private final Class LOG_CLASS = this.getClass();
    
    /**
     * Property names on the inventory row; each is used both as the key for get/putXXX and as the
     * property name in firePropertyChange, so a rename must match whatever the page binds to.
     */
    private static final String showQuantErrorMessageInShelfStock = "showQuantErrorMessageInShelfStock";
    private static final String showQuantErrorMessageInFacing = "showQuantErrorMessageInFacing";
    private static final String showOnAddtoCartErrorMessage = "showOnAddtoCartErrorMessage";
    private static final String quantErrorMessageInShelfStock = "quantErrorMessageInShelfStock";
    private static final String quantErrorMessageInFacing = "quantErrorMessageInFacing";
    private static final String onAddtoCartMessage = "onAddtoCartMessage";
    private static final String showShelfStock = "showShelfStock";
    private static final String showFacing = "showFacing";
    private static final String showPositive = "showPositive";
    private static final String showNegative = "showNegative";

    /**
     * Flags are stored as the strings "true"/"false" rather than Booleans; the clearing branches
     * compare the old value with equalsIgnoreCase(TRUE), so any other stored text counts as not
     * set.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    
    /**
     * Key of the row most recently validated, appended to "SHELF"/"FACING" to form error-map keys.
     * It is instance state: it stays empty until a validation finds a row, and each
     * increment/decrement uses whatever the last validation left here.
     */
    private String mErrorRowKey = "";
    
    /**
     * Loaded once at class initialisation and shared by all instances.
     */
    public static final ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
        
    /**
     * Converts a loosely typed value to int: null gives 0, a String is parsed, and any other
     * object is cast to Integer. For example "12" gives 12, while "1.5" or "abc" logs the
     * NumberFormatException and gives 0. A non-String, non-Integer object such as a Long makes the
     * cast throw ClassCastException, which is not caught here.
     */
    private int getIntegerValue(Object obj) {
        String LOG_METHOD = "getIntegerValue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        int DEFAULT_VALUE = 0;
        if (null == obj) {
            //Nothing to parse, so returning default value here
            return DEFAULT_VALUE;
        }
        int value = 0;

        if (obj instanceof String) {
            try {
                value = Integer.parseInt((String)obj);
            } catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        }
        else {
            // Unboxing cast; null was already returned as 0 above, so this cannot unbox null.
            value = (Integer) obj;

        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return value;
    }

    /**
     * Checks a cart quantity for the iterator's current row and returns true when it is rejected
     * (error message and flag shown) or false when accepted. A value is accepted only if it is all
     * digits, fits in an int and is above zero. For example "5" gives false, while "0", "-3",
     * "3.5", "+5" and "" each give true. inventoryQty must be non-null, because the matcher below
     * is built from it directly.
     */
    public boolean onAddtoCart(String inventoryQty) {
        String LOG_METHOD = "onAddtoCart()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The row is taken from the iterator's current row, not from pageFlowScope.rowKey, so the
        // caller must have the intended row made current first.
        AmxIteratorBinding iteratorBinding = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");
        ConcreteJavaMapObject rowObject =
            (ConcreteJavaMapObject)iteratorBinding.getCurrentRow();
        PersistenceObject rowPo =
            (PersistenceObject)rowObject.getInstance();
            
        // The previous flag is kept so it can be passed as the old value of the change event fired
        // below; a non-String stored value would fail the cast.
        Object currentShowOnAddtoCartErrorMessage = rowPo.get(showOnAddtoCartErrorMessage);
        String oldShowOnAddtoCartErrorMessage = null;
        if (currentShowOnAddtoCartErrorMessage != null) {
            oldShowOnAddtoCartErrorMessage = (String) currentShowOnAddtoCartErrorMessage;
        }
        
        boolean notInt = false;

            try{

                // Parsed only to detect failure. It also rejects all-digit strings outside int
                // range, e.g. "99999999999" has no non-digit yet sets notInt.
                Integer.parseInt(inventoryQty);
            }catch(NumberFormatException ex){

                notInt=true;
            }
            
            String strNewVal = inventoryQty;
            // Finds any character other than 0-9, which catches signs, decimal points and spaces;
            // "+5" parses as an int but is still rejected because of the '+'.
            Pattern pattern = Pattern.compile("[^0-9]");
            Matcher matcher = pattern.matcher(strNewVal);
            boolean hasNonDigit = matcher.find();
            
           
             if (!inventoryQty.toString().contains(".") && !notInt && !hasNonDigit) {
                 
                // Only all-digit strings reach this test, so the only value at or below zero is a
                // zero such as "0" or "000".
                if(Double.valueOf(inventoryQty.toString()) <= 0){
                    
                    String oldOnAddtoCartMessage = (String) rowPo.get(onAddtoCartMessage);
                    // Writes the message first and then fires with old and new values; the message
                    // lookup runs twice, once for the write and once for the event.
                    rowPo.putXXX(onAddtoCartMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    rowPo.propertyChangeSupport.firePropertyChange(onAddtoCartMessage, oldOnAddtoCartMessage,
                                           AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    rowPo.putXXX(showOnAddtoCartErrorMessage, TRUE);
                    rowPo.propertyChangeSupport.firePropertyChange(showOnAddtoCartErrorMessage, oldShowOnAddtoCartErrorMessage,
                                          TRUE);
                                          return true;
                
                }else{
                    // Accepted: only the show flag is cleared; the stored onAddtoCartMessage text
                    // is left as it was and is merely hidden.
                    rowPo.putXXX(showOnAddtoCartErrorMessage, FALSE);
                    rowPo.propertyChangeSupport.firePropertyChange(showOnAddtoCartErrorMessage, oldShowOnAddtoCartErrorMessage,
                                          FALSE);
                   
                           CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
                                            return false;
                }
            
                
            }
            else{
                    // Rejection for non-integer, overflowing or non-digit input takes the same
                    // steps as the zero case above.
                    String oldOnAddtoCartMessage = (String) rowPo.get(onAddtoCartMessage);
                    rowPo.putXXX(onAddtoCartMessage, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    rowPo.propertyChangeSupport.firePropertyChange(onAddtoCartMessage, oldOnAddtoCartMessage,
                                           AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    rowPo.putXXX(showOnAddtoCartErrorMessage, TRUE);
                    rowPo.propertyChangeSupport.firePropertyChange(showOnAddtoCartErrorMessage, oldShowOnAddtoCartErrorMessage,
                                          TRUE);
                                          return true;
       }       
    }
    

    /**
     * Phone value-change handler for shelf stock. It first records in
     * pageFlowScope.setPropertyListener whether the new value parses as an int; String.valueOf
     * turns null into "null", so null records false. An empty or null value is replaced by "0" in
     * the binding and returns without validating. Otherwise it validates against the facing
     * binding with "SHELF". Any exception, including a non-String new value failing the cast, is
     * logged and swallowed.
     */
    public void onShelfStockValueChange(ValueChangeEvent valueChangeEvent) {
        String LOG_METHOD = "onShelfStockValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {

            Object newVal = valueChangeEvent.getNewValue();
            String newValStr = String.valueOf(newVal);
                   try{

                       Integer.parseInt(newValStr);
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.setPropertyListener}",true);
                    }catch(NumberFormatException ex){

                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.setPropertyListener}",false);
                    }
            
            // "".equals works on the raw Object, so this matches only an empty String instance.
            if (null == newVal || "".equals(newVal)) {
                AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}", "0");
                return;
            }
            
            String mShelfValue = (String) newVal;
            
            //Retrieving Facing value
            String mFacingValue = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Facing_c.inputValue}");
            // The facing binding may be null or empty here; validation turns such a value into "0"
            // once it finds a row.
            validateShelfAndFacingForInventory(mShelfValue, mFacingValue, "SHELF");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Returns an empty string and has no side effects.
     */
    public String getOnShelfStockValueChange() {
        return "";
    }
    
    /**
     * EL-read boolean getter that runs a full "SHELF" validation, so reading it has side effects
     * on row flags, the error map and enableSaveButton. Empty bindings are treated as "0" before
     * the call. It returns true when any check failed, and false when the validation threw, since
     * the Boolean starts as FALSE and validation never returns null.
     */
    public boolean getShelfStockFacingValidation () {
    
        String LOG_METHOD = "getShelfStockFacingValidation()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mShelfValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}");
        if (null == mShelfValue || "".equals(mShelfValue)) {
            mShelfValue = "0";
        }
        String mFacingValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Facing_c.inputValue}");
        if (null == mFacingValue || "".equals(mFacingValue)) {
            mFacingValue = "0";
        }
        
        Boolean mValidationFail = Boolean.FALSE;
        try {
           
            mValidationFail = validateShelfAndFacingForInventory(mShelfValue, mFacingValue, "SHELF");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
        return mValidationFail;
    }

    /**
     * EL-read getter used to trigger shelf validation: facing defaults to "0", but validation is
     * skipped entirely when the shelf binding is null or empty. It always returns an empty string.
     */
    public String getOnShelfStockActionListener() {
        String LOG_METHOD = "getOnShelfStockActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mShelfValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}");

        String mFacingValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Facing_c.inputValue}");
        if (null == mFacingValue || "".equals(mFacingValue)) {
            mFacingValue = "0";
        }
        try {
            if (null != mShelfValue && !mShelfValue.isEmpty()) {
                validateShelfAndFacingForInventory(mShelfValue, mFacingValue, "SHELF");
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }
    
    /**
     * Mirror of getOnShelfStockActionListener for the facing field: shelf defaults to "0",
     * validation runs as "FACE" only when facing is non-empty, and it always returns an empty
     * string.
     */
    public String getOnFacingActionListener() {
        String LOG_METHOD = "getOnFacingActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String mShelfValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}");
        
        if (null == mShelfValue || "".equals(mShelfValue)) {
            mShelfValue = "0";            
        }
        String mFacingValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Facing_c.inputValue}");
        try {
            if (null != mFacingValue && !mFacingValue.isEmpty()) {
                validateShelfAndFacingForInventory(mShelfValue, mFacingValue, "FACE");
            }
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * Phone value-change handler for facing; it mirrors onShelfStockValueChange, writing "0" to
     * the facing binding when the new value is empty and otherwise validating with "FACE" against
     * the current shelf binding.
     */
    public void onFacingValueChange(ValueChangeEvent valueChangeEvent) {
        String LOG_METHOD = "onFacingValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            
            Object newVal = valueChangeEvent.getNewValue();
            String newValStr = String.valueOf(newVal);
                   try{

                       Integer.parseInt(newValStr);
                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.setPropertyListener}",true);
                    }catch(NumberFormatException ex){

                       AdfmfJavaUtilities.setELValue("#{pageFlowScope.setPropertyListener}",false);
                    }
            
            if (null == newVal || "".equals(newVal)) {
                
                    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Facing_c.inputValue}", "0");
               
                return;
            }
            
            String mFacingValue = (String) newVal;
            
            //Retrieving Shelf value
            String mShelfValue = (String) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}");
            validateShelfAndFacingForInventory(mShelfValue, mFacingValue, "FACE");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Returns an empty string and has no side effects.
     */
    public String getOnFacingValueChange() {
        return "";
    }
        
    /**
     * Records an error for pObjectName ("SHELF" or "FACING") in a map stored in page-flow scope,
     * then publishes the map size as mInventoryErrorCount. Because the map is keyed by field and
     * row, repeated failures on the same field of one row count once. For example, a shelf error
     * twice plus one facing error on one row gives a count of 2.
     */
    private void incrementInventoryErrorCounter (String pObjectName) {
        
        String LOG_METHOD = "incrementInventoryErrorCounter()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // The map lives in page-flow scope, so it is shared by every row validated on the page; it
        // is created here on first use.
        HashMap<String,String> mInventoryErrorCountHashMap = (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mInventoryErrorCountHashMap}");
        
        if (null == mInventoryErrorCountHashMap) {
            mInventoryErrorCountHashMap = new HashMap<String,String>();
        }
        
        mInventoryErrorCountHashMap.put(pObjectName + mErrorRowKey, "ERROR");
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCountHashMap}", mInventoryErrorCountHashMap);
        // The count is stored as an autoboxed Integer, which is the only type the out-of-stock
        // check in validateShelfAndFacingForInventory accepts.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCount}", mInventoryErrorCountHashMap.size());
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Clears the error for one field of the row in mErrorRowKey and republishes the map and its
     * size. The map and count are written back even when nothing was removed, so the map is
     * created in scope if absent. For example, with keys "SHELF12" and "FACING12" present and
     * mErrorRowKey "12", decrementing "FACING" leaves a count of 1.
     */
    private void decrementInventoryErrorCounter (String pObjectName) {
        
        String LOG_METHOD = "decrementInventoryErrorCounter()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        HashMap<String,String> mInventoryErrorCountHashMap = (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.mInventoryErrorCountHashMap}");
        
        if (null == mInventoryErrorCountHashMap) {
            mInventoryErrorCountHashMap = new HashMap<String,String>();
        }
        
        // Only an entry whose value is "ERROR" is removed; other keys and values stay untouched.
        if (mInventoryErrorCountHashMap.size() > 0 && mInventoryErrorCountHashMap.containsKey(pObjectName + mErrorRowKey) && "ERROR".equals(mInventoryErrorCountHashMap.get(pObjectName + mErrorRowKey))) {
            mInventoryErrorCountHashMap.remove(pObjectName + mErrorRowKey);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCountHashMap}", mInventoryErrorCountHashMap);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCount}", mInventoryErrorCountHashMap.size());
 
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Checks shelf and facing values for one inventory row and returns TRUE if any check failed.
     * Each field is checked in turn: a non-digit character, a negative value, digits that overflow
     * int, and finally a cross-field comparison done only for the edited field (pCalledFrom). Each
     * outcome updates the row's show/message flags with events, the error map and
     * enableSaveButton. Null inputs are replaced by the row's stored values, and empty ones by
     * "0". Exceptions are logged and the failure state reached so far is returned.
     */
    private Boolean validateShelfAndFacingForInventory (String pShelfValue, String pFacingValue, String pCalledFrom) {
    
        String LOG_METHOD = "validateShelfAndFacingForInventory()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        Boolean mValidationFail = Boolean.FALSE;
        String mOldShowShelfStock = null;
        String mOldShowPositive = null;
        String mOldShowFacing = null;
        String mOldShowNegative = null;
        String mOldShowQuantErrorMessageInShelfStock = null;
        String mOldQuantErrorMessageInShelfStock = null;
        String mOldShowQuantErrorMessageInFacing = null;
        String mOldQuantErrorMessageInFacing = null;
        Object mCurrentShowShelfStock = null;
        Object mCurrentShowPositive = null;
        Object mCurrentShowFacing = null;
        Object mCurrentShowNegative = null;
        Object mCurrentShowQuantErrorMessageInShelfStock = null;
        Object mCurrentQuantErrorMessageInShelfStock = null;
        Object mCurrentShowQuantErrorMessageInFacing = null;
        Object mCurrentQuantErrorMessageInFacing = null;
        PersistenceObject mCurrentInventoryRowPO = null;
        
        try{
        
            AmxIteratorBinding mInventoryIteratorBinding = 
                (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");

            // Master pages look the row up by pageFlowScope.rowKey: the tablet tab master page
            // only when tabletAccess is "Y", and the non-tab master page regardless. Every other
            // page uses the iterator's current row.
            String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
            String mActiveContextPageDefId = AdfmfJavaUtilities.getActiveContextId();
                    if (("Y".equals(tabletAccess) && "__ORACO__Inventory_cTabMasterPageDef".equals(mActiveContextPageDefId)) || "__ORACO__Inventory_cMasterPageDef".equals(mActiveContextPageDefId)) {
                        
                        //Locating the row matching the current row key
                        String mCurrentRowKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");

                       if (null != mCurrentRowKey && !mCurrentRowKey.isEmpty()) {
                            BasicIterator mInventoryCollection = mInventoryIteratorBinding.getIterator();
                            // The first row is checked separately; if it does not match, the loop
                            // walks the remaining rows with hasNext/next and stops at the first
                            // key match. With no rowKey or no match, the row stays null and the
                            // field checks below are skipped.
                            mInventoryCollection.first();
                           if (null != mInventoryCollection.first()) {
                                PersistenceObject mInventoryRowPO = 
                                   (PersistenceObject)mInventoryCollection.first();
                                if (mCurrentRowKey.equals(mInventoryRowPO.getKey())) {
                                    mCurrentInventoryRowPO = mInventoryRowPO;
                                }
                            }
                            if (null == mCurrentInventoryRowPO) {
                                while (mInventoryCollection.hasNext()) {
                                    PersistenceObject mInventoryRowPO = 
                                       (PersistenceObject)mInventoryCollection.next();
                                    if (mCurrentRowKey.equals(mInventoryRowPO.getKey())) {
                                        mCurrentInventoryRowPO = mInventoryRowPO;
                                        break;
                                    }
                                }
                            }
                       }
                       // On master pages the previous flag values come from the row itself; they
                       // serve only as old values for the change events fired later.
                       if (null != mCurrentInventoryRowPO) {
                            mCurrentShowShelfStock = mCurrentInventoryRowPO.get(showShelfStock);
                            if (null != mCurrentShowShelfStock) {
                                mOldShowShelfStock = mCurrentShowShelfStock.toString();
                            }
                            mCurrentShowPositive = mCurrentInventoryRowPO.get(showPositive);
                            if (null != mCurrentShowPositive) {
                                mOldShowPositive = mCurrentShowPositive.toString();
                            }
                            mCurrentShowFacing = mCurrentInventoryRowPO.get(showFacing);
                            if (null != mCurrentShowFacing) {
                                mOldShowFacing = mCurrentShowFacing.toString();
                            }
                            mCurrentShowNegative = mCurrentInventoryRowPO.get(showNegative);
                            if (null != mCurrentShowNegative) {
                                mOldShowNegative = (String) mCurrentShowNegative;
                            }
                            mCurrentShowQuantErrorMessageInShelfStock = mCurrentInventoryRowPO.get(showQuantErrorMessageInShelfStock);
                            if (null != mCurrentShowQuantErrorMessageInShelfStock) {
                                mOldShowQuantErrorMessageInShelfStock = mCurrentShowQuantErrorMessageInShelfStock.toString();
                            }
                            mCurrentQuantErrorMessageInShelfStock = mCurrentInventoryRowPO.get(quantErrorMessageInShelfStock);
                            if (null != mCurrentQuantErrorMessageInShelfStock) {
                                mOldQuantErrorMessageInShelfStock = (String) mCurrentQuantErrorMessageInShelfStock;
                            }
                            mCurrentShowQuantErrorMessageInFacing = mCurrentInventoryRowPO.get(showQuantErrorMessageInFacing);
                            if (null != mCurrentShowQuantErrorMessageInFacing) {
                                mOldShowQuantErrorMessageInFacing = mCurrentShowQuantErrorMessageInFacing.toString();
                            }
                            mCurrentQuantErrorMessageInFacing = mCurrentInventoryRowPO.get(quantErrorMessageInFacing);
                            if (null != mCurrentQuantErrorMessageInFacing) {
                                mOldQuantErrorMessageInFacing = (String) mCurrentQuantErrorMessageInFacing;
                            }
                       }
                                            } else {
                        // Off the master pages the row is the iterator's current row, but the old
                        // flag values are read from page bindings of the same names rather than
                        // from the row.
                        ConcreteJavaMapObject mConcreteJavaMapObject = 
                            (ConcreteJavaMapObject) mInventoryIteratorBinding.getCurrentRow();
                        mCurrentInventoryRowPO = 
                            (PersistenceObject) mConcreteJavaMapObject.getInstance();
                        mConcreteJavaMapObject = null;
                        mCurrentShowShelfStock = AdfmfJavaUtilities.getELValue("#{bindings.showShelfStock.inputValue}");
                            if (null != mCurrentShowShelfStock) {
                                mOldShowShelfStock = mCurrentShowShelfStock.toString();
                            }
                        
                        mCurrentShowPositive = AdfmfJavaUtilities.getELValue("#{bindings.showPositive.inputValue}");
                            if (null != mCurrentShowPositive) {
                                mOldShowPositive = mCurrentShowPositive.toString();
                            }
                        
                        mCurrentShowFacing = AdfmfJavaUtilities.getELValue("#{bindings.showFacing.inputValue}");
                            if (null != mCurrentShowFacing) {
                                mOldShowFacing = mCurrentShowFacing.toString();
                            }

                        mCurrentShowNegative = AdfmfJavaUtilities.getELValue("#{bindings.showNegative.inputValue}");
                            if (null != mCurrentShowNegative) {
                                mOldShowNegative = (String) mCurrentShowNegative;
                            }
                        
                        mCurrentShowQuantErrorMessageInShelfStock = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessageInShelfStock.inputValue}");
                            if (null != mCurrentShowQuantErrorMessageInShelfStock) {
                                mOldShowQuantErrorMessageInShelfStock = mCurrentShowQuantErrorMessageInShelfStock.toString();
                            }
                        
                        mCurrentQuantErrorMessageInShelfStock = AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessageInShelfStock.inputValue}");
                            if (null != mCurrentQuantErrorMessageInShelfStock) {
                                mOldQuantErrorMessageInShelfStock = (String) mCurrentQuantErrorMessageInShelfStock;
                            }
                        
                        mCurrentShowQuantErrorMessageInFacing = AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessageInFacing.inputValue}");
                            if (null != mCurrentShowQuantErrorMessageInFacing) {
                                mOldShowQuantErrorMessageInFacing = mCurrentShowQuantErrorMessageInFacing.toString();
                            }
                        
                        mCurrentQuantErrorMessageInFacing = AdfmfJavaUtilities.getELValue("#{bindings.quantErrorMessageInFacing.inputValue}");
                            if (null != mCurrentQuantErrorMessageInFacing) {
                                mOldQuantErrorMessageInFacing = (String) mCurrentQuantErrorMessageInFacing;
                            }
                        
                    }

            mInventoryIteratorBinding = null;
            if (null != mCurrentInventoryRowPO) {
                // Must be set before any increment/decrement call below, since those helpers key
                // the shared map with it; String.valueOf gives "null" for a null key.
                mErrorRowKey = String.valueOf(mCurrentInventoryRowPO.getKey());
                // A null argument means "use the stored value": the tablet handlers pass null for
                // the field that was not edited, or for both.
                if (null == pShelfValue) {
                    pShelfValue = (String)mCurrentInventoryRowPO.get("__ORACO__ShelfStock_c");
                }
                if (null == pFacingValue) {
                    pFacingValue = (String)mCurrentInventoryRowPO.get("__ORACO__Facing_c");
                }
                
                // Empty values become "0" and are written back to the row; the event carries "0"
                // as both old and new value.
                if (null == pShelfValue || "".equals(pShelfValue)) {
                    pShelfValue = "0";
                    mCurrentInventoryRowPO.put("__ORACO__ShelfStock_c", pShelfValue);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange("__ORACO__ShelfStock_c", pShelfValue, pShelfValue);
                }
                if (null == pFacingValue || "".equals(pFacingValue)) {
                    pFacingValue = "0";
                    mCurrentInventoryRowPO.put("__ORACO__Facing_c", pFacingValue);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange("__ORACO__Facing_c", pFacingValue, pFacingValue);
                }
                
                //Shelf Value Validations   
                boolean mShelfNonInteger = false;

                try{

                    // Parsed only to detect failure, which also catches all-digit values that
                    // overflow int, such as "3000000000".
                    Integer.parseInt(pShelfValue);
                }catch(NumberFormatException ex){

                    mShelfNonInteger=true;
                }
                
                // True when the shelf text has any character other than 0-9, including '-', '.' or
                // a space.
                Pattern mPatternShelf = Pattern.compile("[^0-9]");
                Matcher mMatcherShelf = mPatternShelf.matcher(pShelfValue);
                boolean mMatcherShelfBooleanValue = mMatcherShelf.find();


                //Facing Value Validations   
                boolean mFacingNonInteger = false;

                try{

                    Integer.parseInt(pFacingValue);
                }catch(NumberFormatException ex){

                    mFacingNonInteger=true;
                }
                Pattern mPatternFacing = Pattern.compile("[^0-9]");
                Matcher mMatcherFacing = mPatternFacing.matcher(pFacingValue);
                boolean mMatcherFacingBooleanValue = mMatcherFacing.find();

                // Non-digit shelf text is a format error. Like every shelf error it shows the
                // shelf message, sets pageFlowScope.showShelfErrorMessage to "Y" and records
                // "SHELF"; here showPositive is set to TRUE.
                if (mMatcherShelfBooleanValue) {
                    mCurrentInventoryRowPO.putXXX(showShelfStock, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showShelfStock, mOldShowShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInShelfStock, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInShelfStock, mOldQuantErrorMessageInShelfStock,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInShelfStock, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShelfErrorMessage}", "Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInShelfStock, mOldShowQuantErrorMessageInShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(showPositive, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showPositive, mOldShowPositive, TRUE);
                    incrementInventoryErrorCounter("SHELF");
                    mValidationFail = Boolean.TRUE;
                                    
                 } else if(Double.valueOf(pShelfValue) < 0){
                     
                    mCurrentInventoryRowPO.putXXX(showShelfStock, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showShelfStock, mOldShowShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInShelfStock, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInShelfStock, mOldQuantErrorMessageInShelfStock,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInShelfStock, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShelfErrorMessage}", "Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInShelfStock, mOldShowQuantErrorMessageInShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(showPositive, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showPositive, mOldShowPositive, TRUE);
                    incrementInventoryErrorCounter("SHELF");
                    mValidationFail = Boolean.TRUE;
                 }else if (!pShelfValue.contains(".") && !mShelfNonInteger ) {
                    // Cross-field check only when the shelf field was edited: shelf below facing
                    // is an error. For example, shelf "5" and facing "8" called with "SHELF" sets
                    // ACO_FACING_GRTSTOCK on the shelf with showPositive FALSE. The same values
                    // called with "FACE" pass here and are flagged on the facing field instead.
                    if (!mShelfNonInteger && !mFacingNonInteger && "SHELF".equals(pCalledFrom) && Integer.parseInt(pShelfValue) < Integer.parseInt(pFacingValue)) {
                        mCurrentInventoryRowPO.putXXX(showShelfStock, TRUE);
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showShelfStock, mOldShowShelfStock, TRUE);
                        mCurrentInventoryRowPO.putXXX(quantErrorMessageInShelfStock, AppUtilBean.getMessageFailSafe("ACO_FACING_GRTSTOCK"));
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInShelfStock, mOldQuantErrorMessageInShelfStock,
                                                           AppUtilBean.getMessageFailSafe("ACO_FACING_GRTSTOCK"));
                        mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInShelfStock, TRUE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShelfErrorMessage}","Y");
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInShelfStock, mOldShowQuantErrorMessageInShelfStock, TRUE);
                        mCurrentInventoryRowPO.putXXX(showPositive, FALSE);
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showPositive, mOldShowPositive, FALSE);
                        incrementInventoryErrorCounter("SHELF");
                        mValidationFail = Boolean.TRUE;
                    } else {
                        // The save button is enabled on shelf success even if the facing check
                        // below fails; that case is corrected because the final mValidationFail
                        // block runs later and sets it back to "N".
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}","Y");
                        
                        // The error is cleared, and the counter decremented, only when the old
                        // show flag was "true". If no shelf error was showing, nothing is written
                        // and no event fires.
                        if (null != mOldShowQuantErrorMessageInShelfStock && mOldShowQuantErrorMessageInShelfStock.equalsIgnoreCase(TRUE)) {
                            mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInShelfStock, FALSE);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShelfErrorMessage}","N");
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInShelfStock, mOldShowQuantErrorMessageInShelfStock, FALSE);
                            mCurrentInventoryRowPO.putXXX(showShelfStock, FALSE);
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showShelfStock, mOldShowShelfStock, FALSE);
                            mCurrentInventoryRowPO.putXXX(showPositive, FALSE);
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showPositive, mOldShowPositive, FALSE);
                            decrementInventoryErrorCounter("SHELF");

                        }
                    }
                } else {
                    // All-digit shelf text that does not fit in an int ends here with the same
                    // format error as non-digit input.
                    mCurrentInventoryRowPO.putXXX(showShelfStock, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showShelfStock, mOldShowShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInShelfStock, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInShelfStock, mOldQuantErrorMessageInShelfStock,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInShelfStock, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showShelfErrorMessage}","Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInShelfStock, mOldShowQuantErrorMessageInShelfStock, TRUE);
                    mCurrentInventoryRowPO.putXXX(showPositive, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showPositive, mOldShowPositive, TRUE);
                    incrementInventoryErrorCounter("SHELF");
                    mValidationFail = Boolean.TRUE;
                }
               
                // The facing checks mirror the shelf ones but use showNegative as the companion
                // flag and pageFlowScope.showFacingErrorMessage, and they record errors under
                // "FACING".
                if (mMatcherFacingBooleanValue) {
                    mCurrentInventoryRowPO.putXXX(showFacing, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showFacing, mOldShowFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInFacing, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInFacing, mOldQuantErrorMessageInFacing,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInFacing, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFacingErrorMessage}", "Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInFacing, mOldShowQuantErrorMessageInFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(showNegative, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showNegative, mOldShowNegative, TRUE);
                    incrementInventoryErrorCounter("FACING");
                    mValidationFail = Boolean.TRUE;
                                   
                }else if(Double.valueOf(pFacingValue) < 0){
                    mCurrentInventoryRowPO.putXXX(showFacing, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showFacing, mOldShowFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInFacing, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInFacing, mOldQuantErrorMessageInFacing,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInFacing, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFacingErrorMessage}", "Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInFacing, mOldShowQuantErrorMessageInFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(showNegative, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showNegative, mOldShowNegative, TRUE);
                    incrementInventoryErrorCounter("FACING");
                    mValidationFail = Boolean.TRUE;
                    
                }
                else if (!pFacingValue.contains(".") && !mFacingNonInteger) {
                    // Runs only when the facing field was edited: facing greater than shelf is an
                    // error. For example, facing "8" with shelf "5" called with "FACE" sets
                    // ACO_FACING_GRTSTOCK on the facing field.
                    if (!mShelfNonInteger && !mFacingNonInteger && "FACE".equals(pCalledFrom) && Integer.parseInt(pFacingValue) > Integer.parseInt(pShelfValue)) {
                        mCurrentInventoryRowPO.putXXX(showFacing, TRUE);
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showFacing, mOldShowFacing, TRUE);
                        mCurrentInventoryRowPO.putXXX(quantErrorMessageInFacing, AppUtilBean.getMessageFailSafe("ACO_FACING_GRTSTOCK"));
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInFacing, mOldQuantErrorMessageInFacing,
                                                           AppUtilBean.getMessageFailSafe("ACO_FACING_GRTSTOCK"));
                        mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInFacing, TRUE);
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFacingErrorMessage}", "Y");
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInFacing, mOldShowQuantErrorMessageInFacing, TRUE);
                        // The cross-field error sets showNegative to FALSE, while the format and
                        // negative errors set it to TRUE.
                        mCurrentInventoryRowPO.putXXX(showNegative, FALSE);
                        mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showNegative, mOldShowNegative, FALSE);
                        incrementInventoryErrorCounter("FACING");
                        mValidationFail = Boolean.TRUE;
                    } else {
                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "Y");
                        // As with shelf, a facing error is cleared and the counter decremented
                        // only if the old show flag was "true".
                        if (null != mOldShowQuantErrorMessageInFacing && mOldShowQuantErrorMessageInFacing.equalsIgnoreCase(TRUE)) {
                            mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInFacing, FALSE);
                            AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFacingErrorMessage}", "N");
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInFacing, mOldShowQuantErrorMessageInFacing, FALSE);
                            mCurrentInventoryRowPO.putXXX(showFacing, FALSE);
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showFacing, mOldShowFacing, FALSE);
                            mCurrentInventoryRowPO.putXXX(showNegative, FALSE);
                            mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showNegative, mOldShowNegative, FALSE);
                            decrementInventoryErrorCounter("FACING");
                        }
                    }
                } else {
                    mCurrentInventoryRowPO.putXXX(showFacing, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showFacing, mOldShowFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(quantErrorMessageInFacing, AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(quantErrorMessageInFacing, mOldQuantErrorMessageInFacing,
                                                       AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
                    mCurrentInventoryRowPO.putXXX(showQuantErrorMessageInFacing, TRUE);
                    AdfmfJavaUtilities.setELValue("#{pageFlowScope.showFacingErrorMessage}", "Y");
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessageInFacing, mOldShowQuantErrorMessageInFacing, TRUE);
                    mCurrentInventoryRowPO.putXXX(showNegative, TRUE);
                    mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange(showNegative, mOldShowNegative, TRUE);
                    incrementInventoryErrorCounter("FACING");
                    mValidationFail = Boolean.TRUE;
                }
            
            }
            //Mark the row out of stock when there are no errors and both Shelf and Facing are zero
            Integer mErrorCount = 0;
            // The count is page-wide, since the error map covers every row; an error on another
            // row therefore blocks marking this row out of stock. A non-Integer value leaves the
            // count at 0.
            Object mInventoryErrorCount = AdfmfJavaUtilities.getELValue("#{pageFlowScope.mInventoryErrorCount}");
            if (null != mInventoryErrorCount && 
                mInventoryErrorCount instanceof Integer) {
                
                        mErrorCount = Integer.parseInt(mInventoryErrorCount.toString());
            }
            
            // Exact "0" strings only: "00" on either field does not mark the row. OutOfStock is
            // only ever set to TRUE here, never back to false.
            if (mErrorCount == 0  && null != pShelfValue && !pShelfValue.isEmpty() && "0".equals(pShelfValue) && null != pFacingValue && !pFacingValue.isEmpty() && "0".equals(pFacingValue)) {
                Object oldOutOfStock = mCurrentInventoryRowPO.get("OutOfStock");
                mCurrentInventoryRowPO.putXXX("OutOfStock", TRUE);
                mCurrentInventoryRowPO.propertyChangeSupport.firePropertyChange("OutOfStock", oldOutOfStock, TRUE);
            }
    
            //Disabling the Save Button when the validation failed
            if (mValidationFail) {
                // Logged at severe level on every failed validation.
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "In validateShelfAndFacingForInventory ... mValidationFail is TRUE ... setting pageFlowScope.enableSaveButton: N");
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "N");
            }
        }catch (Exception e){
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mValidationFail;
    }

    /**
     * Tablet value change for shelf stock: passes the new shelf value and null facing, so the
     * facing value is taken from the row's stored __ORACO__Facing_c. Unlike the phone handler, an
     * empty value still goes through validation, which turns it into "0" in the row.
     */
    public void onShelfStockTabletValueChange(ValueChangeEvent valueChangeEvent) {
        String LOG_METHOD = "onShelfStockValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            
            String mNewShelfValue = (String) valueChangeEvent.getNewValue();
            String mOldShelfValue = (String) valueChangeEvent.getOldValue();
            validateShelfAndFacingForInventory(mNewShelfValue, null, "SHELF");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Returns an empty string and has no side effects.
     */
    public String getOnShelfStockTabletValueChange() {
        return "";
    }
    
    /**
     * Passing null for both values makes validation read shelf and facing from the stored row
     * fields, with the cross-field check applied on the shelf side.
     */
    public void onShelfStockTabletActionListener(ActionEvent actionEvent) {
        String LOG_METHOD = "getOnShelfStockActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            validateShelfAndFacingForInventory(null, null, "SHELF");
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Same as the shelf tablet listener, but tagged "FACE" so the cross-field check flags facing
     * greater than shelf.
     */
    public void onFacingTabletActionListener(ActionEvent actionEvent) {
        String LOG_METHOD = "getOnFacingActionListener()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            validateShelfAndFacingForInventory(null, null, "FACE");
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
       
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Tablet value change for facing: the new facing value is validated against the row's stored
     * shelf value with "FACE".
     */
    public void onFacingTabletValueChange(ValueChangeEvent valueChangeEvent) {
        String LOG_METHOD = "onFacingValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        try {
            
            String newFacingVal = (String) valueChangeEvent.getNewValue();
            validateShelfAndFacingForInventory(null, newFacingVal, "FACE");
            
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Returns an empty string and has no side effects.
     */
    public String getOnFacingTabletValueChange() {
        return "";
    }

}
