package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 *
 *  Interface to read the hierarchical data of a tree/list structure from REST service, usually using a 
 *  connection
 *  
 *  For each hierarchical structure, this interface has to be implemented 
 */
interface HierReader  {

    /**
     *  Prints name-value pairs of variables in page flow.
     */
    public void printPageFlowParams();
    
    
    /**
     *  Returns the code of the REST query to read, taken from the page flow.
     */
    public String readRESTQueryCode();
   
    
    /**
     *  
     * @param dataMap - item that we create the node for. All the fields and values of the item are from the REST response.
     * @return true, if the node associated with this item has any child nodes.
     */
    public boolean hasChild(Map<String, Object> dataMap);


    /**
     *  
     * @param dataMap - item that we create the node for. All the fields and values of the item are from the REST response.
     * @return display name of the node. Can be used as label in a navbox option, or as message in a dialog toast.
     */
    public default String getDisplayName(Map<String, Object> dataMap) {
        // Falls back to the root node name when the display-name key is absent, so an item lacking
        // that field is labelled like the root. A key present with a null value throws here.
        return (dataMap.containsKey(getDisplayNameKey()) ? dataMap.get(getDisplayNameKey()).toString() : getRootNodeName());
    }


    /**
     * Default empty string means the reader declares no separate code field.
     */
    public default String getCodeField() {
        return "";
    }
    
    
    /**
     * Name of the field whose value identifies a node uniquely among the items the reader
     * produces.
     */
    public String getKeyField();
     
    
    public String getSearchHintText();

   
    /**
     *  Constructs java map object and feeds the values with a merge of two sources
     *  1. Parent node object, which was sent from main page as parameters to Select Item popup, and was captured in the handler of the msg received by popup
     *  2. REST response to fetch children of the parent item
     *  
     * @return Map object that include values of local and parent items. Used to create the node objects for tree.
     */
    public Map<String, Object> getBindNodeMap();
    
   
    /**
     *  Sets local variables in page flow, using the keys and values from the node map admitted as argument
     */
    public void setBindParams(String key, String valuem);
    
    
    /**
     * 
     * @return Key to reach the text of the display names. For example, when calling JSONBeanSerializationHelper.fromJSON() to create java objects
     */
    public String getDisplayNameKey();
    

    /**
     * 
     * @return Key to use to sort the list before creating the nodes
     */
    public default String getSortKey() {
        // Sorting defaults to the display-name field, so the list is ordered by the label the user
        // sees.
        return getDisplayNameKey();
    }
    
    
    public String getRootNodeName();
    

    /**
     *  If the code to set the values replaced with locals have a complex naming scheme, this function should be used to map the types
     * 
     * @param code code of the template. Has to be unique for the REST server,eg. for /activities, template code could be 'Activities' or 'Orders'. If the response is {Orders:[]}, the code is 'Orders'
     * @param data items received
     * @return Same data with values remapped
     */
    public default Map<String, Object> mapTypeValues(String code, Map<String, Object> data) {
        return data;
    }
     
    
    /**
     * Null means the reader names no connections of its own; callers must check for null before
     * iterating.
     */
    public default List<String> getConnectionNames() {
        return null;
    }
    
    
    /**
     *  Sets each key-value pair as a bind parameter in the page flow.
     * 
     * @param dataMap Key-value pairs of the current selected item
     */
    public default void bindResultToPageFlow (Map<String, Object> dataMap) {
        // Every key of the selected item becomes a page flow parameter. A null value throws on
        // toString() and stops the loop partway, leaving earlier keys already set.
        Set<String> keys = dataMap.keySet();
        for (String k : keys) {
            String value = dataMap.get(k).toString();
            setBindParams(k, value);
        }  
    }
    

    /**
     *  Sorts the list of items by the text value of the given key.
     *  
     * @param data list object of the rest response
     * @param sortKey name of the key to sort using
     * @return sorted list
     */
    public default List<Map<String, Object>> sort(List<Map<String, Object>> data, String sortKey) {
        // Plain String.compareTo ordering, so it is case-sensitive and "B" sorts before "a". Every
        // item must hold a non-null value under sortKey, or the comparator throws. The input list
        // is left unchanged; a new list is returned.
        return data.stream().sorted((m1, m2) -> m1.get(sortKey).toString().compareTo(m2.get(sortKey).toString())).collect(Collectors.toList());
        
    }
}
