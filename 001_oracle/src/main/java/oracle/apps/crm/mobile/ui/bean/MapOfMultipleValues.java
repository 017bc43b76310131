/*
 * Holds selection and quantity state for multi-select product pickers on mobile pages. A toggle
 * map of selected ids is set through the view-scope value selectedId, replaced as a whole on each
 * change and announced through property change support, and a second map records ids chosen
 * earlier. Value-change handlers find the edited row by the page-flow rowKey and check the typed
 * quantity with validatePickerQuantity. When the check passes they store the quantity on the row
 * and swap the row into the application-scope list of selected rows, keeping one entry per product
 * id. A failed check flags the row and raises a page-flow error count that drives the back button.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.ADFMobileLogger;

public class MapOfMultipleValues {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ListOfValuesBean.class);
    /**
     * Notifies registered listeners when setMapForIds replaces mapForIds; changes made in place,
     * such as in clearList, do not go through it.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Selection toggle map: a present key maps to true, and deselecting removes the key rather
     * than storing false.
     */
    public Map<String, Boolean> mapForIds = new HashMap<String, Boolean>();
    /**
     * Ids recorded through addToOldMap, each mapped to the string "true"; only clearOldList
     * empties it.
     */
    public Map<String, String> mapForOldIds = new HashMap<String, String>();
    private final Class LOG_CLASS = getClass();
    /**
     * Row attribute names that validatePickerQuantity uses to flag an invalid quantity and to hold
     * its message text.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
    private static final String quantErrorMessage = "quantErrorMessage";
    /**
     * Flag values are stored on rows as strings, not booleans, and are compared case-insensitively
     * when read back.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Used only to read product ids out of rows already in the application-scope selection list.
     */
    CGBaseDataControl baseDataControl = new CGBaseDataControl();
    public MapOfMultipleValues() {
        super();
    }

    /**
     * Fires a mapForIds change with the previous and the new map; addIdToMap passes a fresh copy,
     * so listeners receive two distinct map objects.
     */
    public void setMapForIds(Map<String, Boolean> mapForIds) {
        Map<String, Boolean> oldMapForIds = this.mapForIds;
        this.mapForIds = mapForIds;
        propertyChangeSupport.firePropertyChange("mapForIds", oldMapForIds,
                                                 mapForIds);
    }

    public Map<String, Boolean> getMapForIds() {
        return mapForIds;
    }

    public Map<String, String> getMapForOldIds() {
        return mapForOldIds;
    }

    /**
     * Setter-style entry point. It stores newId as the view-scope selectedId first, because
     * addIdToMap reads the id from there and not from an argument, then toggles it.
     */
    public void setHandleAddToMap(String newId) {
        AdfmfJavaUtilities.setELValue("#{viewScope.selectedId}", newId);
        addIdToMap(new ActionEvent());
    }

    /**
     * Setter-style entry point that delegates to addToOldMap; it fires no property change.
     */
    public void setHandleAddToOldMap(String newId) {
        addToOldMap(newId);
    }

    /**
     * The row argument is ignored; the id to toggle always comes from the view-scope selectedId.
     */
    public void addIdToMap(Object row) {
        addIdToMap();
    }

    /**
     * Toggles the id held in view-scope selectedId. Example: with mapForIds {A=true}, selecting B
     * gives {A=true, B=true}, and selecting A again gives {B=true}. A key stored as false is
     * treated like an absent key and becomes true.
     */
    public void addIdToMap(ActionEvent event) {
        String id =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
        Map<String, Boolean> tempMapForIds = new HashMap<String, Boolean>();
        // Works on a copy, so the field still points to the old map until setMapForIds swaps it,
        // and the change event carries both versions.
        tempMapForIds.putAll(this.mapForIds);
        Object value = tempMapForIds.get(id);
        if (value == null || (value != null && value.equals(Boolean.FALSE))) {
            tempMapForIds.put(id, true);
        } else {
            tempMapForIds.remove(id);
        }
        setMapForIds(tempMapForIds);
    }

    /**
     * Same toggle as the ActionEvent overload, for callers that have no event.
     */
    public void addIdToMap() {
        String id =
            (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
        Map<String, Boolean> tempMapForIds = new HashMap<String, Boolean>();
        tempMapForIds.putAll(this.mapForIds);
        Object value = tempMapForIds.get(id);
        if (value == null || (value != null && value.equals(Boolean.FALSE))) {
            tempMapForIds.put(id, true);
        } else {
            tempMapForIds.remove(id);
        }
        setMapForIds(tempMapForIds);
    }

    public void addToOldMap(String key) {
        // A repeated key just overwrites the same entry.
        mapForOldIds.put(key, "true");
    }

    /**
     * Empties the current map in place and republishes it as the view-scope multipleValuesMap.
     * Because the same object is mutated, no mapForIds property change is fired.
     */
    public void clearList(ActionEvent actionEvent) {
        mapForIds.clear();
        AdfmfJavaUtilities.setELValue("#{viewScope.multipleValuesMap}",
                                      mapForIds);
    }

    public void clearOldList(ActionEvent actionEvent) {
        mapForOldIds.clear();
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }


    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Logs entry and exit and returns an empty string; it reads and changes no state.
     */
    public String getProductPickerValueChange() {
        final String LOG_METHOD = "getProductPickerValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * Handles a quantity edit on a product assortment line. It finds the edited row, validates the
     * new value, and then updates the shared id-to-quantity map and the application-scope list of
     * selected rows. Any exception, including a failed cast or a missing binding, is logged and
     * swallowed, so the page sees no error beyond the row flags set during validation.
     */
    public void productPickerValueChange(ValueChangeEvent valueChangeEvent) {

        final String LOG_METHOD = "productPickerValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            String newVal = (String)valueChangeEvent.getNewValue();
            String oldVal = (String)valueChangeEvent.getOldValue();
            List<PersistenceObject> listOfMultipleRows =
                new ArrayList<PersistenceObject>();
            // Application-scope map from product id to quantity. It is read before validation and
            // written back only when the value is valid.
            HashMap<String, String> listOfIdsandQuant =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
            PersistenceObject po = null;
            AmxIteratorBinding ib = null;
            BasicIterator iter = null;

            boolean isValid = false;
            
            //Fetch Persistence Object for current row
            ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ProdAssortmentLine_cIterator}");
            iter = ib.getIterator();
            // Puts the iterator on the first row; the loop below then walks the remaining rows
            // with hasNext and next.
            iter.first();
            // Key of the row being edited, read from page-flow scope and compared with each row's
            // persistence key.
            String mCurrentRowKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");            
            if (null != iter.first()) {
              PersistenceObject prodAssortmentLinePo= (PersistenceObject )iter.first();
              if (mCurrentRowKey.equals(prodAssortmentLinePo.getKey()))  {
                  po = prodAssortmentLinePo;
              } 
            }
            
            // The first row did not match, so the rest are scanned, stopping at the first row with
            // the same key. If no row matches, po stays null, validation returns true without
            // running any checks, and the structures are written back with no row changes.
            if (null == po) {
                if (null != mCurrentRowKey) {
                  while (iter.hasNext()) {
                    PersistenceObject prodAssortmentLinePo= (PersistenceObject )iter.next();
                      if (mCurrentRowKey.equals(prodAssortmentLinePo.getKey()))  {
                          po = prodAssortmentLinePo;
                          break;
                      }
                  }
                }                  
            }

            // When the value is rejected, the error flags have already been written onto po and
            // nothing below runs.
            isValid = validatePickerQuantity(newVal, oldVal, po);
            if (isValid) {
              
              listOfMultipleRows =
                (List<PersistenceObject>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            
                if (null != po) {
                    String id =
                        (String) po.get("__ORACO__SKU_Id_c");

                    // Only ids already tracked get their quantity replaced; this step does not add
                    // a new id to the map.
                    if (listOfIdsandQuant.containsKey(id)) {
                        listOfIdsandQuant.put(id, newVal);
                    }
                    
                  // To avoid duplicate items in LOV
                  Iterator listOfSelectedProductCatalogIterator =
                      listOfMultipleRows.iterator();
                  // Removes the first list entry with the same SKU id, so re-adding the row below
                  // leaves one entry for that product. Example: editing the row for SKU 7 to
                  // quantity 4 turns [X(sku 7), Y(sku 9)] into [Y, edited row with Quantity 4].
                  while (listOfSelectedProductCatalogIterator.hasNext()) {
                      HashMap<Object, Object> mCatalogProductPickerRow =
                          (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();
                      String mProductId =
                          (String)baseDataControl.fetchValueFromPickerRow(mCatalogProductPickerRow,"__ORACO__SKU_Id_c");
                      if (id.equals(mProductId)) {
                          listOfSelectedProductCatalogIterator.remove();
                          break;
                      }
                  }
                  
                    // Sets the quantity on the row and fires the row's own change event, so bound
                    // fields show the new value.
                    po.putXXX("Quantity",newVal);
                    po.propertyChangeSupport.firePropertyChange("Quantity", oldVal, newVal);
                    listOfMultipleRows.add(po);
                }

                // Writes both structures back to application scope so later pages read the updated
                // values.
                AdfmfJavaUtilities.setELValue("#{applicationScope.listOfIdsandQuant}",listOfIdsandQuant);
                AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}",listOfMultipleRows);
            }

        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Like getProductPickerValueChange, it only logs and returns an empty string.
     */
    public String getProductGroupPickerValueChange() {
        final String LOG_METHOD = "getProductPickerValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return "";
    }

    /**
     * Variant of productPickerValueChange for the products iterator, keyed by InventoryItemId
     * instead of SKU id. The id-to-quantity map is fetched only after validation succeeds and is
     * changed in place.
     */
    public void productGroupPickerValueChange(ValueChangeEvent valueChangeEvent) {

        final String LOG_METHOD = "productPickerValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {

            String newVal = (String)valueChangeEvent.getNewValue();
            String oldVal = (String)valueChangeEvent.getOldValue();
            List<PersistenceObject> listOfMultipleRows =
                new ArrayList<PersistenceObject>();

            PersistenceObject po = null;
            AmxIteratorBinding ib = null;
            BasicIterator iter = null;

            boolean isValid = false;
            
            //Fetch Persistence Object for current row
            ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.productsIterator}");
            iter = ib.getIterator();
            iter.first();
            String mCurrentRowKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");            
            if (null != iter.first()) {
              PersistenceObject prodAssortmentLinePo= (PersistenceObject )iter.first();
              if (mCurrentRowKey.equals(prodAssortmentLinePo.getKey()))  {
                  po = prodAssortmentLinePo;
              } 
            }
            
            if (null == po) {
                if (null != mCurrentRowKey) {
                  while (iter.hasNext()) {
                    PersistenceObject prodAssortmentLinePo= (PersistenceObject )iter.next();
                      if (mCurrentRowKey.equals(prodAssortmentLinePo.getKey()))  {
                          po = prodAssortmentLinePo;
                          break;
                      }
                  }
                }                  
            }

            // When no row matched, po is null and validation returns true, as in the product
            // handler.
            isValid = validatePickerQuantity(newVal, oldVal, po);
            if (isValid) {
              HashMap<String, String> listOfIdsandQuant =
                  (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");
              listOfMultipleRows =
                (List<PersistenceObject>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
            
                if (null != po) {
                    String id =
                        (String) po.get("InventoryItemId");

                    if (listOfIdsandQuant.containsKey(id)) {
                        listOfIdsandQuant.put(id, newVal);
                    }
                    
                    // To avoid duplicate items in LOV
                    Iterator listOfSelectedProductCatalogIterator =
                      listOfMultipleRows.iterator();
                    while (listOfSelectedProductCatalogIterator.hasNext()) {
                        HashMap<Object, Object> mCatalogProductPickerRow =
                            (HashMap<Object, Object>)listOfSelectedProductCatalogIterator.next();
                        // Existing entries are matched on InventoryItemId, the same field the new
                        // id comes from.
                        String mProductId =
                            (String)baseDataControl.fetchValueFromPickerRow(mCatalogProductPickerRow,"InventoryItemId");
                        // Example: an entry with InventoryItemId 42 is dropped when row 42 is
                        // edited, and the row is then re-added below with its new Quantity.
                        if (id.equals(mProductId)) {
                            listOfSelectedProductCatalogIterator.remove();
                            break;
                        }
                    }
                    
                    
                    po.putXXX("Quantity",newVal);
                    po.propertyChangeSupport.firePropertyChange("Quantity", oldVal, newVal);
                    listOfMultipleRows.add(po);
                }

                // Only the row list is stored back; the changes to the id-to-quantity map made
                // above are not set into scope again here.
                AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}",listOfMultipleRows);
            }

        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Checks that pNewValue is a positive whole number and updates the row's error flag and
     * message and the page-flow error count. The checks run in order and the first failure returns
     * false: any character outside 0-9 ("-3", "1.5", "12a"); not parseable as an int ("", or
     * "99999999999", which overflows); and a value at or below zero ("0", "000"). When productsPO
     * is null none of them run and the result is true.
     */
    public boolean validatePickerQuantity(String pNewValue, String pOldValue, 
                                          PersistenceObject productsPO) {
        final String LOG_METHOD = "validateDynamicComboItemQuantity()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        Object mShowQuantErrorMessageObj = null;
        Object mQuantErrorMessageObj = null;
        String mShowQuantErrorMessage = null;
        String mQuantErrorMessage = null;

        // Keeps the row's current flag and message so the change events below report the real old
        // values.
        if (null != productsPO) {
            mShowQuantErrorMessageObj =
                    productsPO.get(showQuantErrorMessage);
            if (null != mShowQuantErrorMessageObj) {
                mShowQuantErrorMessage =
                        (String)mShowQuantErrorMessageObj;
            }

            mQuantErrorMessageObj = productsPO.get(quantErrorMessage);
            if (null != mQuantErrorMessageObj) {
                mQuantErrorMessage =
                        (String)mQuantErrorMessageObj;
            }
        
        // Check if string is a valid number (Integer)
        boolean mNewValueNonInteger = false;
        // Catches empty input and values beyond the int range, which the digit-only pattern does
        // not reject: "" contains no non-digit, so find() is false for it.
        try {
            @SuppressWarnings("unused")
            int i = Integer.parseInt(pNewValue);
        } catch (NumberFormatException ex) {
            mNewValueNonInteger = true;
        }

        //  RegEx Validation to allow only 0-9
        Pattern mPatternShelf = Pattern.compile("[^0-9]");
        // find() succeeds on the first disallowed character anywhere in the string, so leading
        // signs and spaces are rejected too.
        Matcher mMatcherShelf = mPatternShelf.matcher(pNewValue);
        boolean mMatcherShelfBooleanValue = mMatcherShelf.find();

        // Each failure path writes TRUE and the localized ACO_VALID_NUM message onto the row,
        // fires both changes and increments the counter. The counter goes up on every failed call,
        // even if the row was already flagged.
        if (mMatcherShelfBooleanValue) {
            productsPO.putXXX(showQuantErrorMessage, 
                                                TRUE);
            productsPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                              mShowQuantErrorMessage,
                                                              TRUE);
            productsPO.putXXX(quantErrorMessage, 
                                                AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            productsPO.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                              mQuantErrorMessage,
                                                              AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            incrementErrorCounter();

            return false;
        }
        if (mNewValueNonInteger) {
            productsPO.putXXX(showQuantErrorMessage, 
                                                TRUE);
            productsPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                              mShowQuantErrorMessage,
                                                              TRUE);
            productsPO.putXXX(quantErrorMessage, 
                                                AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            productsPO.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                              mQuantErrorMessage,
                                                              AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            incrementErrorCounter();
            return false;
        }
        // This runs only after the int parse succeeded, so Double.valueOf cannot throw here; "0"
        // and "00" are rejected.
        if (Double.valueOf(pNewValue) <= 0) {
            productsPO.putXXX(showQuantErrorMessage, 
                                                TRUE);
            productsPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                              mShowQuantErrorMessage,
                                                              TRUE);
            productsPO.putXXX(quantErrorMessage, 
                                                AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            productsPO.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                              mQuantErrorMessage,
                                                              AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            incrementErrorCounter();
            return false;
        }
        if (pNewValue.contains(".")) {
            productsPO.putXXX(showQuantErrorMessage, 
                                                TRUE);
            productsPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                              mShowQuantErrorMessage,
                                                              TRUE);
            productsPO.putXXX(quantErrorMessage, 
                                                AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            productsPO.propertyChangeSupport.firePropertyChange(quantErrorMessage,
                                                              mQuantErrorMessage,
                                                              AppUtilBean.getMessageFailSafe("ACO_VALID_NUM"));
            incrementErrorCounter();
            return false;
        }
        // if the previous error condition passed, it is safe to flip the Add to Cart disable navigation switch
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableAddToCart}",
                                      "N");
        // if the value is now correct but error flag was ON, simply turn OFF the flag
        if (null != mShowQuantErrorMessage &&
             mShowQuantErrorMessage.equalsIgnoreCase(TRUE)) {
            // The flag is cleared and the counter lowered only when the row was flagged before, so
            // a valid value on an unflagged row leaves the count alone. Example: count 1 with this
            // row flagged; entering "5" clears the flag and makes the count 0.
            productsPO.putXXX(showQuantErrorMessage, 
                                                FALSE);
            productsPO.propertyChangeSupport.firePropertyChange(showQuantErrorMessage,
                                                              mShowQuantErrorMessage,
                                                              FALSE);
            decrementErrorCounter();
        }
        }
        return true;
    }

    /**
     * Treats a missing count as 0, so the first failure stores 1. It always disables the back
     * button.
     */
    private void incrementErrorCounter() {
        Integer errorCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPickerErrorMessageCount}");
        if (errorCount == null) {
            errorCount = 0;
        }
        errorCount++;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPickerErrorMessageCount}",
                                      errorCount);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableBackButton}",
                                      Boolean.TRUE);
    }

    /**
     * Does nothing when no count is stored. Otherwise it lowers the count by one, with no floor at
     * zero, and sets disableBackButton to false.
     */
    private void decrementErrorCounter() {
        Integer errorCount =
            (Integer)AdfmfJavaUtilities.getELValue("#{pageFlowScope.productPickerErrorMessageCount}");
        if (errorCount != null) {
            errorCount--;
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.productPickerErrorMessageCount}",
                                          errorCount);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableBackButton}",
                                          Boolean.FALSE);
        }
    }
    
    // Builds the picker select items from the picker list held in page flow scope
    public List<SelectItem> getProdPickerList() {
        final String LOG_METHOD = "getProdPickerList()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        List<SelectItem> pickerList = new ArrayList<SelectItem>();
        
        // Read from page-flow scope under getPickerList; the map's insertion order becomes the
        // order of the items.
        LinkedHashMap<String, String> pickerObj =
            (LinkedHashMap<String, String>)AdfmfJavaUtilities.getELValue("#{pageFlowScope.getPickerList}");

        LinkedHashMap<String, String> pickers = null;

        if (null != pickerObj && pickerObj instanceof LinkedHashMap) {
            pickers= pickerObj;
        }

        // Each entry becomes one item whose label is the map value and whose value is the map key,
        // and a missing map gives an empty list. Example: {"P1"="Cases"} gives one item labelled
        // Cases with value P1.
        if (null != pickers) {
            for (Map.Entry<String, String> picker : pickers.entrySet()) {
                SelectItem item = new SelectItem();
                item.setLabel(picker.getValue());
                item.setValue(picker.getKey());
                pickerList.add(item);
            }
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return pickerList;
    }

    // Merch Material Quantity Validation
    public void merchMaterialPickerValueChange(ValueChangeEvent valueChangeEvent) {

        // Handles a quantity edit on a route inventory row, like productPickerValueChange, but
        // keyed by __ORACO__Product_Id_c and with an extra cap from
        // validateSuggestedQuantityForMerch.
        final String LOG_METHOD = "merchMaterialPickerValueChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String newVal = (String)valueChangeEvent.getNewValue();
            String oldVal = (String)valueChangeEvent.getOldValue();
            List<PersistenceObject> listOfMultipleRows =
                new ArrayList<PersistenceObject>();
            HashMap<String, String> listOfIdsandQuant =
                (HashMap<String, String>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfIdsandQuant}");

            PersistenceObject po = null;
            AmxIteratorBinding ib = null;
            BasicIterator iter = null;

            boolean isValid = false;
            
            //Fetch Persistence Object for current row
            ib = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__RouteInventory_cIterator}");
            iter = ib.getIterator();
            iter.first();
            String mCurrentRowKey = (String) AdfmfJavaUtilities.getELValue("#{pageFlowScope.rowKey}");            
            if (null != iter.first()) {
              PersistenceObject merchMaterialItemPo= (PersistenceObject )iter.first();
              if (mCurrentRowKey.equals(merchMaterialItemPo.getKey()))  {
                  po = merchMaterialItemPo;
              } 
            }
            
            if (null == po) {
                if (null != mCurrentRowKey) {
                  while (iter.hasNext()) {
                    PersistenceObject merchMaterialItemPo= (PersistenceObject )iter.next();
                      if (mCurrentRowKey.equals(merchMaterialItemPo.getKey()))  {
                          po = merchMaterialItemPo;
                          break;
                      }
                  }
                }                  
            }

            //Validation 1 - isValid is true when quantity is a positive, valid whole number
            //Validation 2 - isValid is true when quantity added is not more than system suggested quantity for that material
            isValid = (validatePickerQuantity(newVal, oldVal, po) && validateSuggestedQuantityForMerch(newVal, po));
            
            // The && short-circuits, so the suggested-quantity cap is checked only after the
            // format checks pass. A value over the cap sets no error flag on the row; the row and
            // the lists are simply left unchanged.
            if (isValid) {
                listOfMultipleRows =
                    (List<PersistenceObject>)AdfmfJavaUtilities.getELValue("#{applicationScope.listOfMultipleRows}");
                if (null != po) {
                    String id =
                        (String) po.get("__ORACO__Product_Id_c");
                    
                    // As in the product handler, only ids already in the map have their quantity
                    // replaced.
                    if (listOfIdsandQuant.containsKey(id)) {
                        listOfIdsandQuant.put(id, newVal);
                    }

                    // To avoid duplicate items in LOV
                    Iterator listOfSelectedMerchMaterialIterator =
                        listOfMultipleRows.iterator();
                    while (listOfSelectedMerchMaterialIterator.hasNext()) {
                        HashMap<Object, Object> merchMateralPickerRow =
                            (HashMap<Object, Object>)listOfSelectedMerchMaterialIterator.next();
                        String mProductId =
                            (String)baseDataControl.fetchValueFromPickerRow(merchMateralPickerRow,"__ORACO__Product_Id_c");
                        // Existing entries are matched on the same product id field, so the edited
                        // row replaces any earlier copy of it.
                        if (id.equals(mProductId)) {
                            listOfSelectedMerchMaterialIterator.remove();
                            break;
                        }
                    }
                    
                    po.putXXX("Quantity",newVal);
                    po.propertyChangeSupport.firePropertyChange("Quantity", oldVal, newVal);
                    listOfMultipleRows.add(po);
                }
                      
                // Both the id map and the row list are stored back to application scope.
                AdfmfJavaUtilities.setELValue("#{applicationScope.listOfIdsandQuant}",listOfIdsandQuant);
                AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}",listOfMultipleRows);
            }
        } catch (Exception ex) {
          CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    } 
        
    /**
     * Returns false only when the row has a non-empty SuggQuantity and the new value is greater
     * than it. Example: SuggQuantity "10" accepts "10" and rejects "12", and a missing or empty
     * SuggQuantity accepts any value. A parse failure or a null row is logged and the method
     * returns true.
     */
    private boolean validateSuggestedQuantityForMerch(String newVal, PersistenceObject po) {
          final String LOG_METHOD = "validateSuggestedQuantityForMerch()";
          CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
          boolean isValid = Boolean.TRUE;
          try {
            String suggestedQuantity = (String) po.get("SuggQuantity");            
            Integer newQuant = null;
            Integer suggestedQuantityInt = null;
            if(null != suggestedQuantity && !suggestedQuantity.isEmpty()){
              suggestedQuantityInt = Integer.parseInt(suggestedQuantity);
              newQuant = Integer.parseInt(newVal);
              if(suggestedQuantityInt < newQuant){
                   isValid = Boolean.FALSE;
              }
            }

          } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
          }

          CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
          return isValid;
      }
}
