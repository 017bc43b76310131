/*
 * Supplies the picker with the field names, connection and page-flow values it uses to browse
 * classification codes. Most methods return fixed field names. The rest read or write page-flow
 * scope variables through EL, so their results depend on what the page has bound there.
 * getBindNodeMap collects the clicked row from pageFlowScope.BindNode, setBindParams writes values
 * under names prefixed with "Bind", and the readPageflow methods read those same prefixed names
 * back.
 */
package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.CommonUtilBean;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Reader for the classification codes.
 * @see HierModel
 *
 */
class ClassificationCodeReader implements HierReader {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(ClassificationCodeReader.class);
    
    @Override
    public List<String> getConnectionNames() {
        // There is a single connection, so a model using this reader fetches one data type per
        // load.
        return Arrays.asList("HierPickerListing");
    }

    @Override
    public String getDisplayNameKey() {
        return "ClassCodeMeaning";
    }

    @Override
    public String getKeyField() {
        return "ClassCode";
    }

    @Override
    public String getCodeField() {
        // The code field and the key field are the same column, so lookups by either name use
        // "ClassCode".
        return getKeyField();
    }

    @Override
    public String readRESTQueryCode() {
        // Returns whatever query name the bean last stored in parentObject: the parent, child or
        // search listing. toString throws if the EL lookup yields null.
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.parentObject}").toString();
    }

    @Override
    public boolean hasChild(Map<String, Object> dataMap) {
        // ChildCount must have a text form that parses as an int. For example "3" gives true and
        // "0" gives false, while a null or non-numeric value throws.
        return Integer.parseInt(dataMap.get("ChildCount").toString()) > 0;
    }

    private Object getBindNodeValue(String key) {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindNode." + key + "}");
    }

    @Override
    public Map<String, Object> getBindNodeMap() {
        // Each listed name is read from BindNode and stored as its string form, so every value in
        // the returned map is a String and a null lookup throws.
        String[] fields =
        { "ClassCodeMeaning", "ClassCategory", "ClassCode", "TreeNodeId", "TreeVersionId",
          "ChildCount" };
        Map<String, Object> map = new HashMap<>();
        for (String f : fields) {
            String value = getBindNodeValue(f).toString();
            map.put(f, value);
        }
        return map;
    }

    @Override
    public void printPageFlowParams() {
        
    }

    @Override
    public void setBindParams(String key, String value) {
        // For example key "ClassCode" writes pageFlowScope.BindClassCode, the same variable that
        // readPageflowClassCode reads.
        String pageFlowKey = "Bind" + key;
        AdfmfJavaUtilities.setELValue("#{pageFlowScope." + pageFlowKey + "}", value);
    }

    @Override
    public String getSearchHintText() {
        return "Name";
    }

    @Override
    public String getRootNodeName() {
        // Only the two known flow names get a localized root label; any other flow, or no flow at
        // all, gives an empty string.
        String flow = getFlow();
        if (flow != null) {
            if (flow.equals("Industry")) {
                return CommonUtilBean.getMessage("IndustryPickerRoot");
            } else if (flow.equals("Organization")) {
                return CommonUtilBean.getMessage("OrganizationPickerRoot");
            }
            return "";
        }
        return "";
    }

    String getFlow() {
        return (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.hierPickerFlow}");
    }

    String readPageflowDisplayName() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindDisplayName}").toString();
    }

    String readPageflowClassCategory() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindClassCategory}").toString();
    }

    String readPageflowClassCode() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindClassCode}").toString();
    }

    String readPageflowTreeNode() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindTreeNodeId}").toString();
    }

    String readPageflowTreeVersion() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.BindTreeVersionId}").toString();
    }
}
