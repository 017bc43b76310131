/*
 * Static helpers that turn picker rows into plain maps and find a row by key. convertBindingsToMap
 * walks the iterator behind the page's objects binding row by row and copies each row's attributes
 * by name. findNode then scans such a list, or the bean's loaded objects, for the row whose given
 * field equals a key. isSizeOfCollectionEmpty reports whether that same binding has any rows.
 */
package oracle.apps.crm.mobile.ui.bean.hierpicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.bindings.dbf.AmxCollectionModel;
import oracle.adfmf.bindings.iterator.BasicIterator;
import oracle.adfmf.dc.bean.ConcreteJavaMapObject;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.AttributeInfo;
import oracle.apps.mobile.util.ADFMobileLogger;

class HierBeanHelper {
    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(HierBeanHelper.class);

    public static void log(String msg) {
        logger.info(">>> " + msg);
    }


    public static List<Map<String, Object>> convertBindingsToMap() {
        AmxCollectionModel objects =
            (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
        // The iterator comes from the tree binding behind the collection model bound as
        // bindings.objects.
        BasicIterator it = objects.getAmxTreeBinding().getIterator();
        List<Map<String, Object>> dataList = new ArrayList<>();
        int rowCount = it.getTotalRowCount();
        // Setting the current index also moves the binding's current row, so the loop leaves it on
        // the last row.
        for (int i = 0; i < rowCount; i++) {
            it.setCurrentIndex(i);
            Map<String, Object> map = new HashMap<>();
            ConcreteJavaMapObject obj =
                (ConcreteJavaMapObject)it.getCurrentRow();
            map = convertAmxMapObjectToJavaMap(obj);
            dataList.add(map);

        }
        while (it.hasNext()) {


        }
        return dataList;
    }

    public static Map<String, Object> convertAmxMapObjectToJavaMap(ConcreteJavaMapObject obj) {
        Map<String, Object> map = new HashMap<>();
        int attrCount = obj.getAttributeCount();
        // Attributes are copied by index under their declared names, so a later attribute with a
        // repeated name overwrites an earlier one.
        for (int j = 0; j < attrCount; j++) {
            AttributeInfo attrInfo = obj.getAttributeInfo(j);
            String name = attrInfo.getName();
            Object attr = obj.getAttribute(j);
            map.put(name, attr);
        }
        return map;
    }

    /**
     * Utility method to find if a key is present in a list.
     * @param key
     * @param field
     * @param dList
     * @return
     */
    public static Map<String, Object> findNode(String key, String field,
                                               List<Map<String, Object>> dList) {
        log("Picker selection made ! Searching for key [" + key +
            "] in the data List");
        for (Map<String, Object> m : dList) {
            // Throws if a map lacks the field. When keys repeat the first match wins, and when
            // none match the result is null.
            if (m.get(field).equals(key)) {
                log("Found key !");
                return m;
            }
        }
        log(" *** [ERROR] Something is wrong ***. No key found !");
        return null;

    }

    public static boolean isSizeOfCollectionEmpty() {
        try {
            AmxCollectionModel objects =
                (AmxCollectionModel)AdfmfJavaUtilities.getELValue("#{bindings.objects.collectionModel}");
            // A missing collection, missing keys or zero keys all count as empty, and any
            // exception while reading the binding also reports empty.
            if (objects == null || objects.getKeys() == null ||
                objects.getKeys().length <= 0) {
                return true;
            } else
                return false;

        } catch (Exception e) {

            return true;
        }


    }
}
