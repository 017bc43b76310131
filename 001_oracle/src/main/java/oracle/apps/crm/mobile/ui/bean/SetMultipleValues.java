package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * This is shared static selection state for multi-select lists. All instances and pages see the
 * same maps and lists until clearList runs.
 */
public class SetMultipleValues {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(SetMultipleValues.class);

    /**
     * PropertyChangeSupport for SetMultipleValues class
     */
    public static PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(new SetMultipleValues());

    /**
     * ProviderChangeSupport for SetMultipleValues class
     */
    public static ProviderChangeSupport providerChangeSupport =
        new ProviderChangeSupport(new SetMultipleValues());

    /**
     * Map of the currently selected ids to their rows
     */
    public static Map<String, Object> mapForIds =
        new HashMap<String, Object>();

    /**
     * Previous state of the selected ids map
     */
    public static Map<String, Object> oldMapForIds =
        new HashMap<String, Object>();

    private static List listOfMultipleRows = new ArrayList();

    private static List listOfMultipleIds = new ArrayList();

    /**
     *
     * @param mapForNewIds
     */
    public static void setMapForIds(Map<String, Object> mapForNewIds) {
        // Equal maps mean there is no real previous state, so the old map is emptied.
        // PropertyChangeSupport skips the event when the old and new values are equal and
        // non-null.
        if (mapForIds.equals(oldMapForIds)) {
            oldMapForIds.clear();
        }
        // Any call marks that a selection exists, even when the map has become empty.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.isSelectedItem}", true);
        propertyChangeSupport.firePropertyChange("mapForIds", oldMapForIds,
                                                 mapForIds);
    }

    public  Map<String, Object> getMapForIds() {

        return mapForIds;
    }

    public  static void addIdToMap( Object row) {
        String id;
        Object value1;
        // A snapshot is taken before the change so the fired event carries the prior state.
        oldMapForIds.putAll(mapForIds);

        id = (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");

        // Repeated calls for the same id toggle it: row, then null, then row again. A deselected
        // id stays as a key with a null value.
        if (mapForIds.containsKey(id)) {
            value1 = mapForIds.get(id);
            if (value1 != null) {
                mapForIds.put(id, null);
            } else {
                mapForIds.replace(id, row);
            }
        } else {
            mapForIds.put(id, row);
        }


        SetMultipleValues.setMapForIds(mapForIds);
    }

    /**
     * New maps and lists are created, so any references callers kept to the old ones stop tracking
     * later changes.
     */
    public  static void clearList(){
        mapForIds.clear();
        mapForIds = new HashMap<String, Object>();
        oldMapForIds =  new HashMap<String, Object>();
        listOfMultipleRows = new ArrayList();
        listOfMultipleIds = new ArrayList();
        
    }
    
    /**
     * This empties the stored lists in place, leaving the id maps untouched.
     */
    public static void clearStoredList(){
        listOfMultipleRows.clear();
        listOfMultipleIds.clear();
    }

    /**
     * Rows are toggled by equals. The id comes from the same view-scope selection and is toggled
     * along with the row, so both lists stay in step only if each call pairs the row with its id.
     */
    public static void addToList(Object row){        
        if(listOfMultipleRows.contains(row))
            listOfMultipleRows.remove(row);
        else
            listOfMultipleRows.add(row);


        String id = (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
        addToIdList(id);
    }

    public static void addToIdList(String id){        
        if(listOfMultipleIds.contains(id))
            listOfMultipleIds.remove(id);
        else
            listOfMultipleIds.add(id);
    }

    /**
     * Method used to add a PropertyChangeListener.
     *
     * @param l the PropertyChangeListener to add
     * @see #removePropertyChangeListener
     * @see PropertyChangeListener
     */
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    /**
     * Method used to remove a PropertyChangeListener.
     *
     * @param l the PropertyChangeListener to remove
     * @see #addPropertyChangeListener
     * @see PropertyChangeListener
     */
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Method used to add a ProviderChangeListener.
     *
     * @param l the ProviderChangeListener to add
     * @see #removeProviderChangeListener
     * @see ProviderChangeListener
     */
    public void addProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.addProviderChangeListener(l);
    }

    /**
     * Method used to remove a ProviderChangeListener.
     *
     * @param l the ProviderChangeListener to remove
     * @see #addProviderChangeListener
     * @see ProviderChangeListener
     */
    public  void removeProviderChangeListener(ProviderChangeListener l) {
        providerChangeSupport.removeProviderChangeListener(l);
    }

    public static List getListofMultipleIds() {
        return listOfMultipleIds;
    }


}
