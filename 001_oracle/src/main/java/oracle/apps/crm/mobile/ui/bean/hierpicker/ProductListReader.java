package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.CommonUtilBean;

/**
 *
 *  Reader for the product catalog hierarchy of product groups and product items.
 */
class ProductListReader  implements  HierReader {
    
    @Override public void printPageFlowParams() { }
    
    /**
     * Connection codes, also compared against the code passed to mapTypeValues to pick the group
     * or item mapping.
     */
    String  CATALOG_PRODUCT_GROUPS  = "CatalogProductGroups";
    String  CATALOG_PRODUCT_ITEMS   = "CatalogProductItems";   

    /**
     *  Returns the code of the REST query to read, taken from the page flow.
     */
    @Override
    public String readRESTQueryCode() {
        // Throws if parentObject is not set in the page flow scope.
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}").toString();
    }
    
    
    /**
     *  
     * @param dataMap - item that we create the node for. All the fields and values of the item are from the REST response.
     * @return true, if the node associated with this item has any child nodes.
     */
    @Override
    public boolean hasChild(Map<String, Object> dataMap) {
        // ChildCount may be an Integer or a String, so it is read through toString(). A missing
        // key throws, and so does text that is not an integer.
        return Integer.parseInt(dataMap.get("ChildCount").toString()) > 0;
    }

    
    @Override
    public String getKeyField() {
        return "ProductCatalogKey";
    }
     
    
    @Override
    public String getSearchHintText() {
        return "Name";
    }
    

    @Override
    public String getRootNodeName() {
        return CommonUtilBean.getMessage("ProductPickerRoot");
    }

    /**
     *  Gets value of a node's attribute.
     *  
     * @param name name of the variable to retrieve the value from. Most of the time it is the same with the node property.
     * @return Value of the node attribute, used to set local variables which will be used as filters in the next level.
     */

    private Object getBindNodeValue(String name) {
        // The attribute name is inserted directly into the EL expression, so it must be a valid EL
        // property name.
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindNode." + name + "}");
    }
    
                
    /**
     *  Constructs java map object and feeds the values with a merge of two sources
     *  1. Parent node object, which was sent from main page as parameters to Select Item popup, and was captured in the handler of the msg received by popup
     *  2. REST response to fetch children of the parent item
     *  
     * @return Map object that include values of local and parent items. Used to create the node objects for tree.
     */
    @Override
    public Map<String, Object> getBindNodeMap() {
        
        // Fields copied from the page flow BindNode. Each must be set there, since a null value
        // fails on toString() in the loop below.
        String[] fields = {    
            "ProductGroupId",
            "Description",
            "ChildCount",
            "ProductGroupDenormId",
        };
                
        Map<String, Object> map = new HashMap<>();
        for (String f :  fields) {
            String value = getBindNodeValue(f).toString();
            map.put(f, value);
        }
        return map;
    }
    
    
   
    /**
     *  Sets local variables in page flow, using the keys and values from the node map admitted as argument
     */
    @Override
    public void setBindParams(String key, String value) {
        // Values are stored with a "Parent" prefix, so "ProductGroupId" becomes
        // pageFlowScope.ParentProductGroupId. This keeps them apart from the BindNode fields read
        // above.
        String pageFlowKey = "Parent" + key;
         AdfmfJavaUtilities.setELValue("#{pageFlowScope." + pageFlowKey + "}", value);
    }        

    /**
     * 
     * @return Key to reach the text of the display names. For example, when calling JSONBeanSerializationHelper.fromJSON() to create java objects
     */
    @Override
    public String getDisplayNameKey() {
        return "Description";
    }
    
    
    @Override
    public List<String> getConnectionNames() {
            return Arrays.asList(CATALOG_PRODUCT_GROUPS, CATALOG_PRODUCT_ITEMS);
    }
    
    @Override
    public Map<String, Object> mapTypeValues(String code, Map<String, Object> data) {
        
        Map<String, Object> newDataMap = new HashMap<>();
        // The input map is copied first, so the caller's map is never modified and unmapped fields
        // pass through as they are.
        data.keySet().stream().forEach(k-> newDataMap.put(k, data.get(k)));
        
        if (CATALOG_PRODUCT_GROUPS.equals(code)) {
            // Groups always report one child so they can expand, and items always report zero.
            // This gives hasChild its answer without a count from the server.
            newDataMap.put("ChildCount", 1);
            newDataMap.put("Description", data.get("ProductGroupName"));        
            newDataMap.put(getKeyField(), data.get("ProductGroupDenormId"));
        } else
        if (CATALOG_PRODUCT_ITEMS.equals(code)) {
            newDataMap.put("ChildCount", 0);
            // Built by string concatenation with no separator, e.g. OrganizationId 12, group 345,
            // item 6 gives "123456". Different triples can therefore produce the same key.
            // OrganizationId must be non-null here.
            String key = data.get("OrganizationId").toString() + data.get("ProductGroupDenormId") + data.get("InventoryItemId");
            newDataMap.put("Description", data.get("Description"));        
            newDataMap.put(getKeyField(), key);
        }
        return newDataMap;
    }
}
