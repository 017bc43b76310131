/*
 * Backs the inventory pages: it answers value-change events for the out-of-stock toggles and
 * location pickers, and builds the select-item lists for location choices. Handlers reach the
 * current row through the #{bindings.__ORACO__Inventory_cIterator} binding and write attributes
 * onto its PersistenceObject, firing property changes so bound fields redraw. They also set
 * pageFlowScope flags such as enableSaveButton, disableInputField, disableCommandField and
 * showAddtoCart, which the page reads. Location lists come either from
 * pageFlowScope.getLocationList or from the static locations list, which getLocationForDetail
 * needs filled through setLocations first, since it reads that list without a null check.
 */
package oracle.apps.crm.vertical.cg.ui.bean.__ORACO__Inventory_c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.javax.faces.model.SelectItem;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.PersistenceObject;

/**
 * This bean is used to store values written from UI into the Table txn.
 * 
 */
public class __ORACO__Inventory_cBean {
    /**
     * Runtime class of this bean, passed to every CommonLoggingUtils call so log lines name it.
     */
    private final Class LOG_CLASS = getClass ();
    /**
     * Static, so one list is shared by every instance of this bean; setLocations replaces it for
     * all of them.
     */
    private static List<String> locations;
    /**
     * Cached flag written by setOutOfStock with a change event, and overwritten silently by
     * getOutOfStock from the binding.
     */
    private Boolean outOfStock;
    /**
     * Holds the listeners added through addPropertyChangeListener; setOutOfStock notifies them.
     */
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport (this);
    

  
  /**
   * Toggles the out of stock flag of the inventory line with the given Id,
   * clearing shelf stock and facing when it becomes out of stock.
   * @param itemKey Id of the inventory line
   */
  public void outOfStockEnabledForInventoryLine(Object itemKey)  {
      // Event values are not used here; the row is found by its Id and its stored flag is flipped.
      String LOG_METHOD = "outOfStockEnabledForInventoryLine()";
      CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
      PersistenceObject po = null;
      AmxIteratorBinding iteratorBinding = null;
      BasicIterator iter = null;
      try {
          if (null != itemKey) {
            iteratorBinding = (AmxIteratorBinding) AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");    
            iter = iteratorBinding.getIterator();
            // Rewinds so the scan below starts at the first row; after a match the iterator stays
            // on that row, making it the current row.
            iter.first();
            for (int rowIndex = 0; rowIndex < iter.getTotalRowCount(); rowIndex++) {
                ConcreteJavaMapObject currentRow = (ConcreteJavaMapObject)iteratorBinding.getCurrentRow();
                PersistenceObject tempPo = (PersistenceObject)currentRow.getInstance();
                // Matches by string, so an itemKey of Integer 42 finds a row whose Id equals "42";
                // with no match po stays null and nothing changes.
                if (tempPo.get("Id").equals(itemKey.toString())) {
                        po = tempPo;
                        break;
                    }
                    iteratorBinding.getIterator().next();
            }
            if (null != po) {
                
                // Any toggle on a found row marks the page as having unsaved edits.
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "Y");
                // Normalizes the stored flag: null becomes false and a String is parsed, so "TRUE"
                // gives true and any other text gives false.
                Object oldOutOfStock = po.get("OutOfStock");
                if(null == oldOutOfStock){
                    oldOutOfStock = Boolean.FALSE;
                }
                if(oldOutOfStock instanceof String){
                    oldOutOfStock = Boolean.parseBoolean((String)oldOutOfStock);
                }
                
                // Only the move into out of stock zeroes shelf stock and facing; moving back to in
                // stock leaves the zeros in place.
                if (!(Boolean)oldOutOfStock) {
                    Object oldShelfStock = po.get("__ORACO__ShelfStock_c");
                    po.put("__ORACO__ShelfStock_c", "0");
                    Object oldFacing = po.get("__ORACO__Facing_c");
                    po.put("__ORACO__Facing_c", "0");
                }
                Boolean newOutOfStock = !(Boolean)oldOutOfStock;
                CommonLoggingUtils.logInfo (LOG_CLASS, LOG_METHOD, "xxxxxxxxx newOutOfStock: " + newOutOfStock);
                // Both the OutOfStock attribute and the __ORACO__OutOfStock_c field get the new
                // flag, so either one can be read later.
                po.putXXX("OutOfStock", newOutOfStock);
                po.put("__ORACO__OutOfStock_c", newOutOfStock);
            }
          }
      } catch (Exception e) {
          // A failure in the lookup or the update is logged and not rethrown, and any writes
          // already made to the row stay.
          CommonLoggingUtils.logException (LOG_CLASS, LOG_METHOD, e);
      } finally {
          po = null;
          iteratorBinding = null;
          iter = null;
      }
      CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
  }
    
    public List<SelectItem> getLocationListForInventoryLine() {
        String LOG_METHOD = "getLocationListForInventoryLine()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        List<SelectItem> locationListForInventoryLine = new ArrayList<SelectItem>();
        List locations = null;
        // Only an ArrayList or an Object[] is accepted; a missing value or any other type yields
        // an empty list.
        Object locationObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.getLocationList}");
        if(null != locationObj && locationObj instanceof ArrayList){
            locations = (ArrayList)locationObj;
        } else if(null != locationObj && locationObj instanceof Object[]){
            locations = Arrays.asList((Object[])locationObj);
        }
        if (null != locations) {
            // Sorts in place, so an ArrayList held in pageFlowScope is itself reordered; elements
            // must be mutually comparable.
            Collections.sort(locations);
            for (Object loc : locations) {
                // Drops the "All Locations" entry, so ["Store B","All Locations","Aisle 1"] gives
                // items "Aisle 1" and "Store B".
                if (!("All Locations".equals(loc))){
                    SelectItem item = new SelectItem();
                    item.setLabel(loc.toString());
                    item.setValue(loc.toString());
                    locationListForInventoryLine.add(item);
                }
            }
        }
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
        return locationListForInventoryLine;
    }
    
    public String getOutOfStockEnabledForInventoryLine() {
        // Returns an empty string and reads no state.
        return "";
    }
    
    public String getBrandBlockValueChange() {
        return "";
    }

    public void brandBlockValueChange(ValueChangeEvent vce) {
        String LOG_METHOD = "brandBlockValueChange()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        // Any brand block edit only enables saving; the event's old and new values are ignored.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.enableSaveButton}", "Y");
    
        CommonLoggingUtils.logSevere (LOG_CLASS, LOG_METHOD, "Setting pageFlowScope.enableSaveButton=Y" );
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
    }
    
    public String getOutOfStockEnabledForDetail() {
        return "";
    }

    public void outOfStockEnabledForDetail(ValueChangeEvent vce) {
        String LOG_METHOD = "outOfStockEnabled()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        // The flip below is computed from the old value, not the new one; the new value only
        // reaches the bean field at the end.
        Object oldOutOfStock = vce.getOldValue();
        if(null == oldOutOfStock){
            oldOutOfStock = Boolean.FALSE;
        }
        if(oldOutOfStock instanceof String){
            oldOutOfStock = Boolean.parseBoolean((String)oldOutOfStock);
        }
        
        Object outOfStock = vce.getNewValue();
        if(null == outOfStock){
            outOfStock = Boolean.FALSE;
        }
        if(outOfStock instanceof String){
            outOfStock = Boolean.parseBoolean((String)outOfStock);
        }
        
        AmxIteratorBinding iteratorBinding = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");        
        ConcreteJavaMapObject currentRow = (ConcreteJavaMapObject)iteratorBinding.getCurrentRow();
        // Uses whatever row the iterator is positioned on, so the detail page's row must be
        // current when this runs.
        PersistenceObject po = (PersistenceObject)currentRow.getInstance();
        
        if (null != po) {
            // Old value false means the line is becoming out of stock: both quantities go to "0"
            // with change events so the bound fields redraw, inputs lock, and inventoryQty is
            // reset.
            if (!(Boolean)oldOutOfStock) {
                
                Object oldSelfStock = po.get("__ORACO__ShelfStock_c");
                
                po.put("__ORACO__ShelfStock_c", "0");
                po.propertyChangeSupport.firePropertyChange("__ORACO__ShelfStock_c", oldSelfStock, "0");
                
                Object oldFacing = po.get("__ORACO__Facing_c");
                po.put("__ORACO__Facing_c", "0");
                po.propertyChangeSupport.firePropertyChange("__ORACO__Facing_c", oldFacing, "0");
               
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}", Boolean.TRUE);
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}", Boolean.TRUE);
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}", Boolean.TRUE);
               AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryQty}", "0");
            } else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}", Boolean.FALSE);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}", Boolean.FALSE);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}", Boolean.FALSE);
            }
            
            Boolean newOutOfStock = !(Boolean)oldOutOfStock;
            po.putXXX("OutOfStock", newOutOfStock);
            po.put("__ORACO__OutOfStock_c", newOutOfStock);
            // Fires on the row so views bound to OutOfStock refresh; __ORACO__OutOfStock_c is
            // written without an event.
            po.propertyChangeSupport.firePropertyChange("OutOfStock", oldOutOfStock, newOutOfStock);
        }
        setOutOfStock((Boolean)outOfStock);
    }
    
  public String getOutOfStockEnabled() {
    return "";
  }
  
  
  public void outOfStockEnabled(ValueChangeEvent valueChangeEvent) {
    String LOG_METHOD = "outOfStockEnabled()";
    CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
    Object newVal = valueChangeEvent.getNewValue();
    Boolean outOfStockFlag = Boolean.FALSE;
    
    AmxIteratorBinding iteratorBinding = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");        
    ConcreteJavaMapObject currentRow = (ConcreteJavaMapObject)iteratorBinding.getCurrentRow();
    PersistenceObject po = (PersistenceObject)currentRow.getInstance();
    // Each show* and error flag is read as a String before it is changed, so the events fired
    // below carry the prior value.
    Object showShelfStockValue=AdfmfJavaUtilities.getELValue("#{bindings.showShelfStock.inputValue}");
    String oldshowShelfStock=null;
    if(showShelfStockValue!=null){
        oldshowShelfStock=showShelfStockValue.toString();
    }
   Object showFacingValue=AdfmfJavaUtilities.getELValue("#{bindings.showFacing.inputValue}");
   String oldshowFacing=null;
   if(showFacingValue!=null){
     oldshowFacing=showFacingValue.toString();
   }
   Object showPositiveValue=AdfmfJavaUtilities.getELValue("#{bindings.showPositive.inputValue}");
   String oldshowPositive=null;
   if(showPositiveValue!=null){
     oldshowPositive=showPositiveValue.toString();
   }
    Object showQuantErrorShelfValue= AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessageInShelfStock.inputValue}");
    String oldShowQuantErrorMessageInShelf=null;
   if(showQuantErrorShelfValue!=null){
       oldShowQuantErrorMessageInShelf=showQuantErrorShelfValue.toString();
   }
    
    Object showQuantErrorFacingValue= AdfmfJavaUtilities.getELValue("#{bindings.showQuantErrorMessageInFacing.inputValue}");
    String oldShowQuantErrorMessageInFacing=null;
   if(showQuantErrorFacingValue!=null){
     oldShowQuantErrorMessageInFacing=showQuantErrorFacingValue.toString();
   }
    
    // Only a Boolean counts; a null or a String such as "true" leaves the flag false, unlike the
    // detail handler, which parses strings.
    if((null != newVal) && (newVal instanceof Boolean)){
        outOfStockFlag = (Boolean)newVal;
    } 
    if (outOfStockFlag.equals(Boolean.TRUE)){
         // Marking out of stock writes zero shelf stock and facing through the bindings, locks
         // input and command fields, and shows add-to-cart.
         AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}","0");
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}", Boolean.TRUE);
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}", Boolean.TRUE);
         AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__Facing_c.inputValue}","0");
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}", Boolean.TRUE);
         // Hide quantity error messages once out of stock is selected
            po.putXXX("showQuantErrorMessageInShelfStock",false);
          po.propertyChangeSupport.firePropertyChange("showQuantErrorMessageInShelfStock", oldShowQuantErrorMessageInShelf ,false);
          po.putXXX("showQuantErrorMessageInFacing",false);
          po.propertyChangeSupport.firePropertyChange("showQuantErrorMessageInFacing", oldShowQuantErrorMessageInFacing ,false);
          po.putXXX("showShelfStock",false);
          po.propertyChangeSupport.firePropertyChange("showShelfStock", oldshowShelfStock ,false);
          po.putXXX("showFacing",false);
          po.propertyChangeSupport.firePropertyChange("showFacing", oldshowFacing ,false);
          po.putXXX("showPositive",false);
          po.propertyChangeSupport.firePropertyChange("showPositive", oldshowPositive ,false);
         // With the error messages hidden, the page's inventory error count is reset to 0.
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.mInventoryErrorCount}",0);         
    } else {
       
         // Clearing the flag only unlocks fields; quantities, hidden messages and the error count
         // are not restored.
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableInputField}", Boolean.FALSE);
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.disableCommandField}", Boolean.FALSE);
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.showAddtoCart}", Boolean.FALSE);
    }
    // Updating the respective OutOfStock variables
    AdfmfJavaUtilities.setELValue("#{bindings.OutOfStock.inputValue}", outOfStockFlag);
    AdfmfJavaUtilities.setELValue("#{bindings.__ORACO__OutOfStock_c.inputValue}", outOfStockFlag);
    // The bean field and its listeners get the same flag just written to both bindings.
    this.setOutOfStock(outOfStockFlag);
    
  }
    
    /**
     * Same as getLocationListForInventoryLine, including the in-place sort, except that "All
     * Locations" is kept as a choice.
     */
    public List<SelectItem> getLocationList() {
        String LOG_METHOD = "getLocationList()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        List<SelectItem> locationListForInventoryLine = new ArrayList<SelectItem>();
        List locations = null;
        Object locationObj = AdfmfJavaUtilities.getELValue("#{pageFlowScope.getLocationList}");
        if(null != locationObj && locationObj instanceof ArrayList){
            locations = (ArrayList)locationObj;
        } else if(null != locationObj && locationObj instanceof Object[]){
            locations = Arrays.asList((Object[])locationObj);
        }
        if (null != locations) {
            Collections.sort(locations);
            for (Object loc : locations) {
                    SelectItem item = new SelectItem();
                    item.setLabel(loc.toString());
                    item.setValue(loc.toString());
                    locationListForInventoryLine.add(item);
            }
        }
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
        return locationListForInventoryLine;
    }
    
  public List<SelectItem> getLocationForDetail() {
    String LOG_METHOD = "getLocationForDetail()";
    CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
    List<SelectItem> selectedLocation = new ArrayList<SelectItem>();
    // Casts to String, so a non-String binding value throws ClassCastException.
    String shelfStock = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__ShelfStock_c.inputValue}");
    String facing = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Facing_c.inputValue}");
    String currentLocation = (String)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Location_c.inputValue}");
    // Seeds the page-flow selection and quantity from the current row before the choices are
    // built.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedLocation}", currentLocation);
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.inventoryQty}", shelfStock);
    locations = getLocations();
    // Removes "All Locations" from the shared static list itself, so later getLocations callers
    // see it gone; this list is not sorted, unlike the other two.
    for(int i=0;i < locations.size();i++){
        if (locations.get(i).equals("All Locations")) {
            locations.remove(i);
        }
    }
    for(String loc : locations){
        SelectItem item = new SelectItem();
        item.setLabel(loc);
        item.setValue(loc);
        selectedLocation.add(item);
    }
    return selectedLocation;
    }
    
     public void locationChange(ValueChangeEvent vce) {
       String oldVal = (String)vce.getOldValue();  
       String newVal = (String)vce.getNewValue();
       // A null selection is ignored; otherwise the new location is stored and the inventory
       // search is run again.
       if(null != newVal){
         AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedLocation}", newVal);
         String tabletAccess = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
        // Tablet access runs the wide-list search and any other value runs the simple search;
        // evaluating an execute binding runs that operation.
        if ("Y".equals(tabletAccess)) {
          AdfmfJavaUtilities.getELValue("#{bindings.searchInventoryWideList.execute}");
        } else {
                                     AdfmfJavaUtilities.getELValue("#{bindings.simpleSearchInventory.execute}");
                             }                 
       }
    }

    public String getLocationChangeForDetail() {
        return "";
    }

    public void locationChangeForDetail(ValueChangeEvent vce) {
        String oldVal = (String)vce.getOldValue();  
        String newVal = (String)vce.getNewValue();
        if(null != newVal){
          // Unlike locationChange, no search is run; the chosen location is written onto the
          // current row's __ORACO__Location_c.
          AdfmfJavaUtilities.setELValue("#{pageFlowScope.selectedLocation}", newVal);
            AmxIteratorBinding iteratorBinding = (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__Inventory_cIterator}");
            ConcreteJavaMapObject currentRow = (ConcreteJavaMapObject)iteratorBinding.getCurrentRow();
            currentRow.setAttribute("__ORACO__Location_c", newVal);
        }
    }
    
    //Start Location list getter and setter
    
    
    public void setLocations(List<String> locations) {
        // Stores the caller's list reference in the static field without copying it, so later
        // edits to either affect both.
        this.locations = locations;
    }

    public List<String> getLocations() {
        return locations;
    }
    
    // End for location list
    
    // OutOfStock getter and setter
    
    public void setOutOfStock(Boolean outOfStock) {
        Boolean oldOutOfStock = this.outOfStock;
        this.outOfStock = outOfStock;
        // Notifies listeners on this bean under "OutOfStock" with the previous cached value.
        _propertyChangeSupport.firePropertyChange("OutOfStock", oldOutOfStock, outOfStock);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l) {
        this._propertyChangeSupport.addPropertyChangeListener(l);
        }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        this._propertyChangeSupport.removePropertyChangeListener(l);
        }
    
    public Boolean getOutOfStock() {
        // String.valueOf turns a missing value into "null", never null, so the null check always
        // passes and that case parses to false; "true" in any case gives true.
        String outOfStockString = String.valueOf(AdfmfJavaUtilities.getELValue("#{bindings.__ORACO__OutOfStock_c.inputValue}"));
        outOfStock = false;
        if (null != outOfStockString) {
            outOfStock = Boolean.parseBoolean(outOfStockString);
        }
        
        return outOfStock;
    }
    
    //end
    
    public String getGoToCartActionListener() {
        // Evaluating this property has side effects: each read fetches the cart preview and then
        // opens its popup.
        String LOG_METHOD = "getGoToCartActionListener()";
        CommonLoggingUtils.logMethodEntry (LOG_CLASS, LOG_METHOD);
        AdfmfJavaUtilities.getELValue("#{bindings.fetchShoppingCartDSDPreview.execute}");
        // Calls the container's showShoppingCartPreviewPopup JavaScript function in the current
        // feature with no arguments, after the fetch above.
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "showShoppingCartPreviewPopup",
                                                                      new Object[] { });
        
        CommonLoggingUtils.logMethodExit (LOG_CLASS, LOG_METHOD);
        return "";
    }
    
    
  
}
