/*
 * Provides the shared logic for duplicate-check screens that let the user pick one row, or a NEW
 * entry, from the bound objects collection. Selection lives in a map from key to checked flag that
 * is kept single-choice. Subclasses seed it in initDupeCheckView and name the row field that holds
 * each key. isSizeOfCollectionEmpty initializes the map and publishes DuplicatesFound. onItemTap
 * toggles the tapped key, and onSelect unchecks the others and publishes selectedItem. Each flag
 * change is announced through PropertyChangeSupport, under a name that points at the matching row
 * in the collection. The class also has helpers for EL access, for filling blank PersistenceObject
 * fields and for styling progress-bar steps.
 */
package oracle.apps.crm.mobile.ui.bean.dupeCheck;

import java.util.HashMap;
import java.util.logging.Level;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.dbf.AmxIteratorBinding;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBar;
import oracle.apps.crm.mobile.ui.bean.common.ProgressBarStep;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.util.ADFMobileLogger;

public  abstract  class BaseDupeCheck {    
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(BaseDupeCheck.class);
    /**
     * fireChange compares against this constant but fires with the literal "NEW", so the two must
     * stay equal.
     */
    public final String NEW_VALUE = "NEW";
    /**
     * Maps a row key value, or NEW_VALUE, to whether it is checked. It is rebuilt by
     * initDupeCheckView and exposed to the page through getList.
     */
    protected CheckBoxMap<String, Boolean> list = new CheckBoxMap<String, Boolean>();
    
    public BaseDupeCheck() {
        super();
    }
    
    public void logProperties() {

    }

    /**
     * DuplicatesFound is blanked first, so it stays blank if initialization throws. When rows
     * exist it becomes "TRUE" and the method returns false. With no rows it becomes "FALSE", and
     * the method returns true only outside a deal flow. Any exception gives true.
     */
    public boolean isSizeOfCollectionEmpty() {
        try {
            initDupeCheckView();
            setELValue("#{pageFlowScope.DuplicatesFound}","");
            boolean isEmptyList = isEmptyList();
            if (!isEmptyList) {
                setELValue("#{pageFlowScope.DuplicatesFound}", "TRUE");
                return false;
            } else {
                setELValue("#{pageFlowScope.DuplicatesFound}", "FALSE");
                if( isDealFlow()) {
                    return false;    
                }
                else {
                    return true;
                }
            }
            
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(e.getStackTrace().toString());
            }
            return true;
        }
    }

    /**
     * Returns true when the collection model is missing, has no keys, or cannot be read.
     */
    public boolean isEmptyList() {
        try {
            AmxCollectionModel objects =
                (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            if (objects != null) {
                if (objects.getKeys() != null && objects.getKeys().length > 0) {
                   return false;
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning(e.getMessage());
            }
        }
        return true;        
    }
    
    protected void setELValue(String key, String value) {
        AdfmfJavaUtilities.setELValue(key, value);
    }
    
    protected abstract void initDupeCheckView();

    
    /**
     * The tapped key comes from pageFlowScope.selectedItemKey, and the put records it as the map's
     * last key for onSelect. For example, with {NEW=true}, tapping "7" puts 7=true, and onSelect
     * then unchecks NEW and fires for it. Tapping an already checked "7" puts false, but onSelect
     * finds no other checked entry and checks 7 again, so one entry always remains checked.
     */
    public void onItemTap(ActionEvent actionEvent) {
        String itemKey = getELValue("#{pageFlowScope.selectedItemKey}");
        if (!isEmpty(itemKey)) {
            Boolean value = list.get(itemKey);
            if (value != null) {
                value = value ? Boolean.FALSE : Boolean.TRUE;
            } else {
                value = Boolean.TRUE;
            }
            list.put(itemKey, value);

            // onSelect works from the map's last key rather than from this event's values.
            onSelect(new ValueChangeEvent(!value, value));
            if (value) {
                fireChange(itemKey, false, true);
            }
        }
    }

    public void onSelect(ValueChangeEvent vce) {
        for (String s : list.keySet()) {
        }
        try { 
            // Must be read before the loop below, because every put inside that loop moves the
            // last key.
            String sT = list.getLastKey();
            if (sT == null) {
                sT = "";
            }
            boolean selectedKeyFound = false;
            for (String key : list.keySet()) {
                // Changing the value of an existing key is not a structural change to the HashMap,
                // so putting while iterating its key set does not break the iteration.
                if (list.get(key) && !sT.equals(key)) {
                    selectedKeyFound = true;
                    list.put(key, false);
                    fireChange(key, true, false);
                }
            }
            
            // No other entry was checked, so the tapped key is forced back to checked.
            if (!selectedKeyFound) {
                list.put(sT, true);
                fireChange(sT, false, true);
            }
            
            // If several entries were checked, the last one in iteration order ends up as
            // selectedItem.
            for (String key : list.keySet()) {
                if(list.get(key)) {
                    setELValue("#{pageFlowScope.selectedItem}", key);
                }
            }
        } catch (Exception e) {
            
        }
    }

    /**
     * The NEW entry is announced under the simple name list['NEW']. Any other key is announced
     * under an EL path that reads the key field of its row in the objects collection.
     */
    private void fireChange(String key, boolean before, boolean after) {
        if (NEW_VALUE.equals(key)) {
            propertyChangeSupport.firePropertyChange("list['" + "NEW" + "']", before, after);
        } else {
            firePropertyChange(key, before, after);
        }
    }

    /**
     * For example, key "300100" found as row key "2" with key field PartyId gives
     * list[bindings['objects']['collectionModel']['treeNodeBindings']['providers']['2']['PartyId']].
     * A key that matches no row uses row key "-1".
     */
    private void firePropertyChange(String key, boolean before, boolean after) {
        String rowKey = getRowKey(key);
        propertyChangeSupport.firePropertyChange("list[bindings['objects']['collectionModel']['treeNodeBindings']['providers']['" +
                                                 rowKey + "']['" + getKeyFieldName() + "']]", before, after);
    }
    
    public boolean isSubmitEnabled() {
        if( !isDealFlow() ) {
            return true; 
        } else {
            return false;
        }
    }

    /**
     * Only a dealFlow value equal to "true", ignoring case, counts; null or any other value gives
     * false.
     */
    public boolean isDealFlow() {
        String isDeal = getELValue("#{pageFlowScope.dealFlow}");
        if (isDeal != null && "true".equalsIgnoreCase(isDeal)) {
            return true;
        }
        return false;
    }

    /**
     * Resets the iterator to the first row, then walks forward comparing the key with each row's
     * key field, and returns the zero-based position of the match. Returns 0 when no row matches
     * or no iterator binding exists, which cannot be told apart from a match on the first row.
     */
    public int getIndex(String key) {
        AmxIteratorBinding ib = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.objectsIterator}");
        if ( ib != null ) {
            BasicIterator iterator = ib.getIterator();
            int index = 0;
            iterator.setCurrentIndex(0);
            PersistenceObject object = (PersistenceObject)iterator.first();
            String keyField = getKeyFieldName();       
            do {
                if( key.equals(object.get(keyField)) ) {
                    return index;
                } else {
                    index++;
                    object = null;
                    if (iterator.hasNext()) {
                        Object obj = iterator.next();
                        object = (PersistenceObject)obj;
                    }
                }
            } while (object != null);
        }
        return 0;
    }
        
    /**
     * Does the same walk as getIndex but returns the row key the iterator reports as current at
     * the match, or "-1" when nothing matches.
     */
    public String getRowKey(String key) {
        AmxIteratorBinding ib = 
            (AmxIteratorBinding)AdfmfJavaUtilities.getELValue("#{bindings.objectsIterator}");
        if ( ib != null ) {
            BasicIterator iterator = ib.getIterator();
            int index = 0;
            iterator.setCurrentIndex(0);
            PersistenceObject object = (PersistenceObject)iterator.first();
            String keyField = getKeyFieldName();       
            do {
                if( key.equals(object.get(keyField)) ) {
                    return (String)iterator.getCurrentRowKey();
                } else {
                    index++;
                    object = null;
                    if (iterator.hasNext()) {
                        Object obj = iterator.next();
                        object = (PersistenceObject)obj;
                    }
                }
            } while (object != null);
        }
        return "-1";
    }    
    
    public CheckBoxMap<String, Boolean> getList() {
        return list;
    }

    /**
     * Fires a change for the whole "list" property, so that bound components re-read every entry.
     */
    public void setList(CheckBoxMap<String, Boolean> list) {
        CheckBoxMap<String, Boolean> old = this.list;
        this.list = list;
        propertyChangeSupport.firePropertyChange("list", old, list);
    }

    protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * A HashMap that also remembers the key passed to the most recent put call. The field is
     * transient, so it is not serialized.
     */
    public static class CheckBoxMap<K, V> extends HashMap<K, V> {
       
        private transient K lastKey = null;
        
        /**
         * Package-private, so only code in this package can create one; subclasses elsewhere use
         * the inherited list field.
         */
        CheckBoxMap() {
            super();
        }
        
        public V put(K key, V value) {
            V ret = super.put(key, value);
            lastKey = key;
            return ret;
        }
        
        public K getLastKey() {
            return lastKey;
        }
        
    }
    
    public abstract String getKeyFieldName();
    
    /**
     * The property name is ignored, and the listener is registered for every property.
     */
    public void addPropertyChangeListener(String property, 
                                          PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(String property, 
                                             PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    } 
    
    /**
     * Returns null both when the value is null and when the lookup throws.
     */
    protected String getELValue(String key) {
        try {
            return getELValue2(key);
        } catch (Exception e) {
            
        }
        return null;
    }
    
    /**
     * Returns the toString form of the EL value and lets lookup exceptions reach the caller.
     */
    protected String getELValue2(String key) throws Exception {
        Object value = AdfmfJavaUtilities.getELValue(key);
        if (value !=  null) {
            return value.toString();
        } else {
            return null;
        }
    }

    /**
     * A string of only whitespace counts as empty.
     */
    protected boolean isEmpty(String str) {
        return (str == null) || (str.trim().length() == 0);
    }

    protected String safe(String str) {
        return str != null ? str : "";
    }
    
    /**
     * For each property of the object, reads bindings.<key>.inputValue and writes it only when the
     * binding is non-blank and the object's value is blank; existing values are never overwritten.
     * For example, {FirstName="", LastName="Lee"} with bindings "Ana"/"Li" becomes
     * FirstName="Ana", leaves LastName alone, and returns true.
     */
    protected boolean updatePersistentObjectProperties(PersistenceObject object) {
        boolean updated = false;
        if (object !=  null) {
            for (String key : object.keySet()) {
                String currentObjectValue = null;
                try {
                    currentObjectValue = getELValue2("#{bindings." + key + ".inputValue}");
                } catch (Exception e) {
                }
                if (!isEmpty(currentObjectValue)) {
                    if (isEmpty((String)object.get(key))) {
                        updated = true;
                        object.put(key, currentObjectValue);
                    }     
                } 
            }
        }
        return updated;
    }
    
    /**
     * Steps before the matching type are disabled, the match is selected and enabled, the step
     * right after it is enabled, and later steps are disabled. If no step matches, every step is
     * disabled. Border styles use selectedIndex as known so far in the loop, so earlier steps
     * still see -1. For example, [A, CONTACT, C, D] with "CONTACT" gives no border for A (index 0
     * is always skipped), ptc for CONTACT, ctn for C and ntn for D.
     */
    protected void updateProgressBarStage(String stageType, ProgressBar progress)
    {
        int index = 0;
        int selectedIndex = -1;
        for (ProgressBarStep step: progress.getSteps()) {
            if (stageType.equals(step.getType())) {
                selectedIndex = index;
                step.setIsSelected(true);
                step.setLinkBgStyle("r12mts-currentSalesStageValue");
                step.setIsEnabled(true);
            } else {
                if (selectedIndex == -1) {
                    step.setIsSelected(false);
                    step.setLinkBgStyle("r12mts-previousSalesStageDisabledValue");
                    step.setIsEnabled(false);
                } else if (index == selectedIndex + 1) {
                    step.setIsSelected(false);
                    step.setLinkBgStyle("r12mts-nextSalesStageValue");
                    step.setIsEnabled(true);
                } else if (index > selectedIndex + 1) {
                    step.setIsSelected(false);
                    step.setLinkBgStyle("r12mts-nextSalesStageDisabledValue");
                    step.setIsEnabled(false);
                }
            }  
            
            if (index != 0) {
                if (index == selectedIndex)  {
                    if (selectedIndex - 1 >= 0) { 
                        step.setLinkBorderStyle("r12mts-orderedChoiceListDisabled-ptc");
                    } else {
                        step.setLinkBorderStyle("r12mts-orderedChoiceListDisabled-ptp");
                    }
                }  else if ( index == selectedIndex + 1) {
                    step.setLinkBorderStyle("r12mts-orderedChoiceList-ctn");
                } else if (selectedIndex == -1) {
                    step.setLinkBorderStyle("r12mts-orderedChoiceListDisabled-ptp");
                } else if (index > selectedIndex) {
                    step.setLinkBorderStyle("r12mts-orderedChoiceListDisabled-ntn");
                }
            }            
            index++;
        }
    }
}
