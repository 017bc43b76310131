/*
 * Wraps one picker row as a map and forwards field-level questions to a HierReader chosen from
 * pageFlowScope.hierFlowType. Both constructors and the static getReader look the reader up again,
 * and a model keeps the reader it was built with. Data enters the map from the bound node, from a
 * lookup result or from type mapping. The read methods then push it back to page flow through the
 * reader. The swim-lane index and root flag are plain state that the bean sets.
 */
package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.util.ADFMobileLogger;

public class HierModel {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(HierModel.class);
    String displayName;
    int swimLaneIndex;
    HierReader reader;
    Map<String, Object> dataMap;
    boolean cancelled = false;
    boolean root = false;

    public HierModel() {
        // toString throws if the EL lookup yields null, so a model can only be built while
        // hierFlowType is set.
        reader = ReaderEnum.findReader(readFlowType()).getReader();
        dataMap = new HashMap<>();
    }

    public HierModel(Map<String, Object> modelDataMap) {
        reader = ReaderEnum.findReader(readFlowType()).getReader();
        // The given map itself becomes the data map, so changes made through either reference are
        // shared.
        dataMap = modelDataMap;
    }

    private static String readFlowType() {
        return AdfmfJavaUtilities.getELValue("#{pageFlowScope.hierFlowType}").toString();
    }

    public String getDisplayName() {
        return reader.getDisplayName(dataMap).trim();
    }

    /**
     * Keeps at most 15 characters and adds "..." when the name is longer. For example, a
     * 20-character name becomes its first 15 characters plus "...".
     */
    public String getDisplayNameTrunc() {
        return getDisplayName().substring(0,
                                          Math.min(getDisplayName().length(),
                                                   15)) +
               ((getDisplayName().length() > 15) ? "..." : "");
    }

    public boolean hasChild() {
        return reader.hasChild(dataMap);
    }

    public String getKey() {
        return reader.getKeyField();
    }

    public String getDisplayField() {
        return reader.getDisplayNameKey();
    }
    
    public String getCodeField(){
        return reader.getCodeField();
    }

    public void setSwimLaneIndex(int swimLaneIndex) {
        this.swimLaneIndex = swimLaneIndex;
    }

    public int getSwimLaneIndex() {
        return swimLaneIndex;
    }

    public HierModel deepCopy() {
        // Only the data map is copied; the copy gets a freshly looked-up reader, index 0 and root
        // false.
        HierModel copied = new HierModel();
        copied.dataMap.putAll(dataMap);
        return copied;
    }

    void readDataFromBindNode() {
        try {            
            // Exceptions from the read or the binding are swallowed, so a failed click leaves the
            // model with whatever data was put in before the failure.
            dataMap.putAll(reader.getBindNodeMap());
            setPageFlowBindParams();
        } catch (Exception e) {

        }

    }

    void readDataFromMap(Map<String, Object> inputMap) {
        dataMap.putAll(inputMap);
        setPageFlowBindParams();
    }


    void setPageFlowBindParams() {        
        reader.bindResultToPageFlow(dataMap);
    }


    List<String> getTypeNames() {
        return reader.getConnectionNames();
    }

    Map<String, Object> mapTypeValues(String type, Map<String, Object> data) {
        Map<String, Object> updatedMap = reader.mapTypeValues(type, data);
        // The mapped row is merged into this model's own map, and the mapped map itself is
        // returned.
        dataMap.putAll(updatedMap);
        return updatedMap;
    }

    List<Map<String, Object>> sortDataList(List<Map<String, Object>> inputList) {
        return reader.sort(inputList, reader.getDisplayNameKey());
    }

    public Object get(String key) {
        return dataMap.get(key);
    }

    public void setCancelled() {
        // Both the flag and a map entry are set, so the cancel also shows in the map that
        // setReturnNode publishes.
        dataMap.put("isCancelled", true);
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled || dataMap.get("isCancelled") != null ||
               dataMap.get("isCancelled") != null &&
               (Boolean)dataMap.get("isCancelled");
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public static HierReader getReader() {
        return ReaderEnum.findReader(readFlowType()).getReader();
    }

    public boolean isRoot() {
        return root;
    }

    public void setRoot(boolean root) {
        this.root = root;
    }
}
