/*
 * Keeps multi-select state for list pages: the selected rows, a list of ids toggled alongside
 * them, and a separate list of selected ids. Row toggles read the current id from
 * #{viewScope.selectedId}, so the page must set it before calling addToList or addUniqueToList.
 * Static helpers reach the instance stored as #{applicationScope.ListOfMultipleValues} through EL.
 * Row changes fire provider refreshes for listOfMultipleRows and selectedSize.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.el.ELContext;
import javax.el.MethodExpression;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.apps.mobile.util.ADFMobileLogger;

public class ListOfMultipleValues {
  
  //ADFMobile Mobile logger configuration

	private static ADFMobileLogger logger = ADFMobileLogger
		.createLogger(ListOfMultipleValues.class);
  private PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);
  private ProviderChangeSupport providerChangeSupport =
    new ProviderChangeSupport(this);
  /**
   * Rows and multiple ids are toggled by the add methods and both emptied by clear. Selected ids
   * only grow through addSelectedIds and are emptied only by clearSelectedIds.
   */
  private List listOfMultipleRows = new ArrayList();
  private List listOfMultipleIds = new ArrayList();
  private List listOfSelectedIds = new ArrayList();
  private int selectedSize;  
  
  public ListOfMultipleValues() {
  }
 
  /**
   * Toggles the row by equals: removes it if present, otherwise appends it. The view-scope id is
   * toggled separately, so the two lists stay in step only when each row is always toggled with
   * the same selectedId.
   */
  public void addToList(Object row)
  {
    if( listOfMultipleRows.contains(row) )
    {
      listOfMultipleRows.remove(row);
    }
    else {
      listOfMultipleRows.add(row);
    }
     

    providerChangeSupport.fireProviderRefresh("listOfMultipleRows");
    providerChangeSupport.fireProviderRefresh("selectedSize");
    // The cast throws ClassCastException if the view-scope value is not a String; a null value is
    // toggled like any other id.
    String id =  (String) AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
    addToIdList(id);
    
   
  }   
  
  public void addToList(Object row, String primaryKey)
  {
   // String.valueOf turns Boolean.TRUE and "true" alike into "true". A missing value becomes
   // "null" and takes the plain toggle.
   Object enableSuggestions = AdfmfJavaUtilities.getELValue("#{pageFlowScope.enableSuggestions}");
   if("true".equals(String.valueOf(enableSuggestions)))
   {
     addUniqueToList(row, primaryKey);
   }
   else
   {
     addToList(row);
   }
  }
  
  
  // Toggles the row in the list, removing any row whose primary key matches it
  public void addUniqueToList(Object row, String primaryKey)
  {
    // The row must be a Map whose "bindings" entry is a HashMap, or the casts throw.
    String id =  (String) AdfmfJavaUtilities.getELValue("#{viewScope.selectedId}");
    Map cm = (Map)row;
    Map bindings = (HashMap)cm.get("bindings");

    if(primaryKey == null || primaryKey.length() == 0) {
      addToList(row);
      return;

    }
    else {
      // Remove versus add is decided by whether the view-scope id is in listOfMultipleIds, not by
      // whether the row itself is listed.
      if(listOfMultipleIds.contains(id))
      {
        // Matches a row keyed under the literal name "primaryKey" against one keyed under the
        // column name. For example, with primaryKey "PartyId", an incoming row with bindings
        // {primaryKey=100} removes a stored row with bindings {PartyId=100}. The else branch
        // handles the reverse.
        if (bindings.containsKey("primaryKey"))
        {
          for (Object rowObject : listOfMultipleRows) {          
              
              Map rowObjectMap = (Map)rowObject;
              Map rowObjectMapBindings = (HashMap)rowObjectMap.get("bindings");
              if(rowObjectMapBindings.containsKey(primaryKey) && rowObjectMapBindings.get(primaryKey).equals(bindings.get("primaryKey"))){
                listOfMultipleRows.remove(rowObject);
                // Breaking right after the remove is required, since continuing a for-each over an
                // ArrayList after a structural change throws ConcurrentModificationException. Only
                // the first match is removed.
                break;
              }
          }
        }
        else if (bindings.containsKey(primaryKey))
        {
          for (Object rowObject : listOfMultipleRows) {          
              
              Map rowObjectMap = (Map)rowObject;
              Map rowObjectMapBindings = (HashMap)rowObjectMap.get("bindings");
              if(rowObjectMapBindings.containsKey("primaryKey") && rowObjectMapBindings.get("primaryKey").equals(bindings.get(primaryKey))){
                listOfMultipleRows.remove(rowObject);
                break;
              }
          }
        }
        // Also removes the incoming row itself by equals; this does nothing if it is absent.
        listOfMultipleRows.remove(row);
      }else{
          listOfMultipleRows.add(row);
      }
      
      providerChangeSupport.fireProviderRefresh("listOfMultipleRows");
      providerChangeSupport.fireProviderRefresh("selectedSize");
      // Toggles the id the same way, so a removed row's id leaves listOfMultipleIds and an added
      // row's id joins it.
      addToIdList(id); 
    } 
  }
  
  /**
   *  Add id to the list of multiple ids, or remove it if already present
   */
  public void addToIdList(String id)
  { 
    
    if( listOfMultipleIds.contains(id) )
    {
      listOfMultipleIds.remove(id);
    }
    else {
      listOfMultipleIds.add(id); 
    }    
  }
  /**
   *  Add id to the list of selected ids
   *  NOTE: Method is public because this is used within a bean method binding
   */
  public void addSelectedIds(String id)
  {     
    // Appends without checking for duplicates and fires no refresh event.
    listOfSelectedIds.add(id); 
  } 
  
  /**
   * Add an id to the list of selected ids
   */
  public static void addToSelectedIds(String id) {
    // Invokes addSelectedIds on the application-scope instance through a one-String EL method
    // expression. Any exception is printed and swallowed, so callers cannot tell whether the id
    // was added.
    try {
      final MethodExpression method =
        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.addSelectedIds}",
                                              null,
                                               new Class[] {String.class});

      final ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, new Object[] { id });
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
    
  /**
   *  Clear all data in the list
   *  NOTE: Method is public because this is used within a bean method binding
   */
  public void clear() {
    listOfMultipleRows.clear();
    listOfMultipleIds.clear();
    providerChangeSupport.fireProviderRefresh("listOfMultipleRows");
    providerChangeSupport.fireProviderRefresh("selectedSize");
  }

  /**
   * Clear all data in the list through the application scope bean
   */
  public static void clearList() {
    try {
      final MethodExpression method =
        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.clear}",
                                              null,
                                               new Class[] {});

      final ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   *  Clear the list of selected ids
   *  NOTE: Method is public because this is used within a bean method binding
   */
  public void clearSelectedIds() {
    listOfSelectedIds.clear();

  }

  /**
   * Clear the list of selected ids through the application scope bean
   */
  public static void clearSelectedList() {
    try {
      final MethodExpression method =
        AdfmfJavaUtilities.getMethodExpression("#{applicationScope.ListOfMultipleValues.clearSelectedIds}",
                                              null,
                                               new Class[] {});

      final ELContext context = AdfmfJavaUtilities.getELContext();
      method.invoke(context, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void setListOfMultipleRows(List listOfMultipleRows) {
   
    // Keeps the list as passed and fires only a property-change event, not the provider refreshes
    // the add methods fire.
    List oldListOfMultipleRows = this.listOfMultipleRows;
    this.listOfMultipleRows = listOfMultipleRows;
    propertyChangeSupport.firePropertyChange("listOfMultipleRows", oldListOfMultipleRows,
                                             listOfMultipleRows);
  }
  
  public List getMultipleRows() {
    return listOfMultipleRows;
  }
  /**
   * Returns the actual list via a static method
   */
  public static List  getListOfMultipleRows() {
    // Reads the list through the EL property multipleRows, which maps to getMultipleRows on the
    // application-scope instance.
    return (List) AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.multipleRows}");
  }
  
    
  public List getMultipleIds() {
    return listOfMultipleIds;
  }

  public static List  getListofMultipleIds() {
    return (List) AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.multipleIds}");
  }
    
  public List getSelectedIds() {
    return listOfSelectedIds;
  }
  public static List  getListOfSelectedIds() {
    return (List) AdfmfJavaUtilities.getELValue("#{applicationScope.ListOfMultipleValues.selectedIds}");
  }
        
  public void setSelectedSize(int selectedSize) {
    
      int oldSelectedSize = this.selectedSize;
      this.selectedSize = selectedSize;
      propertyChangeSupport.firePropertyChange("selectedSize", oldSelectedSize, selectedSize);
  }
  
  public int getSelectedRowSize() {
    return listOfMultipleRows.size();
  }
  
  /**
   * Computed from the row list on each call, so after any toggle it matches the current row count.
   * getSelectedRowSize returns the same value.
   */
  public int getSelectedSize() {
    return listOfMultipleRows.size();
  }
    
  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }
  
  public void addProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.removeProviderChangeListener(l);
  }
}
