/*
 * Tracks a multi-selection of rows and their ids for the UI. addToList toggles one row in or out
 * and keeps the row list, the id-to-row map and the id list and map in step. In shopping-cart mode
 * it also keeps a map from id to quantity. After each change it publishes these collections into
 * EL scopes and fires provider refreshes so bound components reload. The row's id is read from
 * viewScope.selectedId rather than from the row, so the caller must set that first. The static
 * helpers reach the instance registered as applicationScope.ListOfMultipleValues through EL.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.persistence.PersistenceObject;

public class ListOfMultipleValues {
    
    private final Class LOG_CLASS = getClass();
    
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

    private ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport( this );

    /**
     * Selected ids in the order they were added, toggled only by addToIdList.
     */
    private List listOfMultipleIds = new ArrayList();
    /**
     * Filled only by addToSelectedIds, which allows duplicates; emptied by clearSelectedIds but
     * not by clear.
     */
    private List listOfSelectedIds = new ArrayList();

    private List listOfMultipleRows = new ArrayList();
    /**
     * Stored and announced by setSelectedSize, but getSelectedSize returns the row count instead
     * of this field.
     */
    private int selectedSize;

    /**
     * Maps each selected id to itself, so pages can test membership with a map key lookup.
     */
    private HashMap<String,String> listOfMultipleIdsMap = new HashMap<String,String>();

    private Map<String, Object> mapForIds = new HashMap<String, Object>();
    
    /**
     * Quantity per selected id, kept as strings: "1" on first add and removed when the row is
     * deselected in cart mode.
     */
    HashMap<String,String> listOfIdsandQuant = new HashMap<String,String>();
    /**
     * Used both as the key read from a row and as the name of the property change event.
     */
    private static final String showQuantErrorMessage = "showQuantErrorMessage";
     private static final String TRUE="true" ;
     private static final String FALSE = "false";

    public Map<String, Object> getMapForIds() {
        return this.mapForIds;
    }

    public void addToList(Object row) {
        
        final String LOG_METHOD = "addToList()";
                
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "addToList()");
        
        try{ 
            String id = (String)AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
            
            HashMap<String,String> existingList = (HashMap)AdfmfJavaUtilities.getELValue("#{applicationScope.existingItemsList}");
            
            // Ids already in applicationScope.existingItemsList are skipped completely: nothing is
            // toggled, published or refreshed.
            if(null != existingList && existingList.containsKey(id))
                return;
            
            if(listOfMultipleRows == null ){
                listOfMultipleRows = new ArrayList();
            }
                
            Boolean isShoppingCart = (Boolean) AdfmfJavaUtilities.getELValue("#{pageFlowScope.isShoppingCart}");

            // A missing flag means the non-cart path is taken.
            if(null == isShoppingCart)
                isShoppingCart = false;
                        
            
            if(isShoppingCart.equals(Boolean.TRUE)){ 
               
                PersistenceObject po = (PersistenceObject)row;
                
                // In cart mode, a row counts as selected when a stored row's SKU id field equals
                // id, not by object identity. A different object for the same SKU therefore
                // removes the existing entry.
                int prodIndex = checkArray(listOfMultipleRows, id);
                
                if(prodIndex != -1)//Product Present : Remove it
                {                
                    System.out.println("IG: Removing from listOfMultipleValues:" + row);
                    removArrElement(listOfMultipleRows, prodIndex);
                    // Putting null and then removing leaves the key absent either way.
                    mapForIds.put(id, null);
                    mapForIds.remove(id);
                    listOfIdsandQuant.remove(id);
                    Object mShowQuantErrorMessageObj = null;
                    String mShowQuantErrorMessage = null;
                    mShowQuantErrorMessageObj = po.get(showQuantErrorMessage);
                    if(null != mShowQuantErrorMessageObj)
                        mShowQuantErrorMessage = (String)mShowQuantErrorMessageObj;

                    // On deselect, a visible quantity error flag is reset to "false" and a change
                    // is fired so bound components hide the message.
                    if(null != mShowQuantErrorMessage && mShowQuantErrorMessage.equalsIgnoreCase(TRUE))
                    {
                        po.putXXX("showQuantErrorMessage", FALSE);
                        po.propertyChangeSupport.firePropertyChange(showQuantErrorMessage, mShowQuantErrorMessage,FALSE);                          
                    }                        
                }else {
                    //Add product
                    System.out.println("IG: Adding to listOfMultipleValues:" + row);
                    listOfMultipleRows.add(row);
                    mapForIds.put(id, row);
                    // A stored quantity is written back to the row without firing a change event.
                    // Only the new-item branch with the default "1" notifies listeners.
                    if(listOfIdsandQuant.containsKey(id)){
                        // Update the UI                    
                        po.putXXX("Quantity", listOfIdsandQuant.get(id));

                    }else{
                        listOfIdsandQuant.put(id,"1");
                        
                        po.putXXX("Quantity", "1");
                        po.propertyChangeSupport.firePropertyChange("Quantity", "", "1");
                                         
                    }                                
                }                                
            }else{               
                // Outside cart mode, membership uses the row's equals through List.contains and
                // List.remove.
                if(listOfMultipleRows.contains(row)){             
                    listOfMultipleRows.remove(row);
                    mapForIds.put(id, null);
                    mapForIds.remove(id);
                }
                else{       
                    listOfMultipleRows.add(row);
                    mapForIds.put(id, row);
                }
            }            
            
            // The id is toggled in both modes. The id list stays in step with the rows only while
            // each call toggles a matching row and id.
            addToIdList(id);

            // Publishes the same collection instances, so later in-place changes are visible
            // through these EL keys without another set.
            AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}", listOfMultipleRows);
            AdfmfJavaUtilities.setELValue("#{applicationScope.listOfIdsandQuant}", listOfIdsandQuant);
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.listOfMultipleIdsMap}", listOfMultipleIdsMap);
            
            // Provider refreshes make iterators bound to these properties reload their whole
            // contents.
            providerChangeSupport.fireProviderRefresh("listOfMultipleRows");
            providerChangeSupport.fireProviderRefresh("listOfMultipleIds");
            providerChangeSupport.fireProviderRefresh("listOfMultipleIdsMap");
            providerChangeSupport.fireProviderRefresh("selectedSize");
            providerChangeSupport.fireProviderRefresh("mapForIds");
        }catch(Exception e){
            e.printStackTrace();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "addToList()");

    }      
    
    /**
     * Checks the "id" in the list
     *
     */
    private int checkArray(List listOfMultipleRows , String id ){

        final String LOG_METHOD = "checkArray()";

        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "checkArray()");

        // Linear scan that returns the first matching index. Entries that are not
        // PersistenceObject are skipped.
        for(int i=0;i < listOfMultipleRows.size(); i++){
            
            Object poObj = listOfMultipleRows.get(i);
            
            if(poObj instanceof PersistenceObject)
            {
                PersistenceObject po  = (PersistenceObject)poObj;                            
                String skuId = po.get("__ORACO__SKU_Id_c").toString();
                
                if(skuId.equals(id))                
                    return i;
            }
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "checkArray()");
        return -1;
    }

    
    /**
     * Removes the Array Element based on the index passed
     *
     */
    private void removArrElement(List listOfMultipleRows , int prodIndex ){
        // Uses the List.remove(int) overload, so the argument is an index, not an element.
        listOfMultipleRows.remove(prodIndex);
    }


    /**
     * Toggles the id in the list and map of ids
     */
    public void addToIdList(String id) {
        final String LOG_METHOD = "addToIdList()";
                
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "addToIdList()");
        
        if(null == listOfMultipleIdsMap){
            listOfMultipleIdsMap = new HashMap<String,String>();
        }
        
        // contains and remove use String.equals, so a second call with an equal id undoes the
        // first.
        if (listOfMultipleIds.contains(id)) {
            listOfMultipleIds.remove(id);
            listOfMultipleIdsMap.remove(id);
        } 
        else {
            listOfMultipleIds.add(id);
            listOfMultipleIdsMap.put(id, id);
        }

        CommonLoggingUtils.logMethodExit(LOG_CLASS, "addToIdList()");
    
    }

    public void addToSelectedIds(String id) {
            listOfSelectedIds.add(id);
    }

    public void clear() {

        listOfMultipleRows.clear();       
        listOfMultipleIds.clear();
        mapForIds.clear();
        listOfIdsandQuant.clear();
        // A new map replaces the old one, so any earlier published reference still holds the
        // previous ids until the EL value is set again below.
        listOfMultipleIdsMap = new HashMap<String,String>();
        
        AdfmfJavaUtilities.setELValue("#{applicationScope.listOfMultipleRows}", listOfMultipleRows);
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.listOfMultipleIdsMap}", listOfMultipleIdsMap);
        System.out.println("List of multiple Ids" + listOfMultipleIdsMap);
        // Writes the new, empty id map under the listOfIdsandQuant key rather than the cleared
        // quantity map.
        AdfmfJavaUtilities.setELValue("#{applicationScope.listOfIdsandQuant}", listOfMultipleIdsMap);

        providerChangeSupport.fireProviderRefresh("listOfMultipleRows");
        providerChangeSupport.fireProviderRefresh("selectedSize");
        providerChangeSupport.fireProviderRefresh("listOfMultipleIds");
        providerChangeSupport.fireProviderRefresh("listOfMultipleIdsMap");
        providerChangeSupport.fireProviderRefresh("mapForIds");
    }
    
    
    public static void clearList() {

        try {
            // Invokes clear on whichever instance is registered at that EL path. Failures,
            // including a missing bean, are only printed.
            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.clear}", null, new Class[] {});
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }        
    }

    public void clearSelectedIds() {

        listOfSelectedIds.clear();

    }
    public static void clearSelectedList() {

        try {
            // Same EL invocation pattern as clearList, but it targets clearSelectedIds.
            MethodExpression method = AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.clearSelectedIds}", null, new Class[] {});
            ELContext context = AdfmfJavaUtilities.getELContext();
            method.invoke(context, null);
        }
        catch(Exception e) {
            e.printStackTrace();
        }        
    }

    public void setListOfMultipleRows(List listOfMultipleRows) {
        List oldListOfMultipleRows = this.listOfMultipleRows;
        this.listOfMultipleRows = listOfMultipleRows;
        // Fires a property change only, not a provider refresh, so iterators over the old list are
        // not told to reload.
        propertyChangeSupport.firePropertyChange( "listOfMultipleRows", oldListOfMultipleRows, listOfMultipleRows );
    }

    public static List getListOfSelectedIds() {
        // Resolves through the instance's selectedIds property, which returns getSelectedIds' live
        // list.
        return (List)AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.selectedIds}");
    }

    public List getSelectedIds() {
        return listOfSelectedIds;
    }

    public List getMultipleIds() {
        return listOfMultipleIds;
    }

    public static List getListOfMultipleIds() {
        // Resolves to getMultipleIds on the application-scope instance.
        return (List)AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.multipleIds}");
    }
    
    public HashMap<String, String> getMultipleIdsMap() {
        return listOfMultipleIdsMap;
    }

    public HashMap<String, String> getListOfMultipleIdsMap() {
        return this.listOfMultipleIdsMap;
    }

    public void setSelectedSize( int selectedSize ) {
        int oldSelectedSize = this.selectedSize;
        this.selectedSize = selectedSize;
        propertyChangeSupport.firePropertyChange( "selectedSize", oldSelectedSize, selectedSize );
    }

    public int getSelectedSize() {
        try {
            // Reflects the current row count rather than the stored selectedSize.
            return listOfMultipleRows.size();
        }

        catch(Exception e) {
            e.printStackTrace();
            return 0;
        }

    }

    public void addPropertyChangeListener( PropertyChangeListener l ) {
        propertyChangeSupport.addPropertyChangeListener( l );
    }

    public void removePropertyChangeListener( PropertyChangeListener l ) {
        propertyChangeSupport.removePropertyChangeListener( l );
    }

    public void addProviderChangeListener( ProviderChangeListener l ) {
        providerChangeSupport.addProviderChangeListener( l );
    }

    public void removeProviderChangeListener( ProviderChangeListener l ) {
        providerChangeSupport.removeProviderChangeListener( l );
    }

    public List getMultipleRows() {
        return this.listOfMultipleRows;
    }

    public static List getListOfMultipleRows() {
        // Resolves to getMultipleRows on the application-scope instance and returns the live list.
        return (List)AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.multipleRows}");
    }
}
