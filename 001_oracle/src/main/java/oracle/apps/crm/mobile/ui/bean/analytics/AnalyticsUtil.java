/*
 * Converts data for the analytics beans. hashSHA256 turns a string into a lowercase hex SHA-256
 * digest. mapFromJsonObject and listFromJsonArray turn a parsed JSON tree into plain Java maps and
 * lists, and they call each other, so nesting is rebuilt at every depth: a JSONObject becomes a
 * Map, a JSONArray becomes a List, and any other value is kept as it is. No state is kept between
 * calls.
 */
package oracle.apps.crm.mobile.ui.bean.analytics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.adfmf.framework.api.JSONBeanSerializationHelper;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONException;
import oracle.adfmf.json.JSONObject;

public class AnalyticsUtil {

    private final static String SHA256_ALGORITHM_NAME = "SHA-256";

    /**
     * Encodes the input as UTF-8 and digests it, then returns two lowercase hex characters per
     * digest byte, 64 in all. If the algorithm is unavailable the empty string is returned, and a
     * null input throws NullPointerException.
     */
    public static String hashSHA256(final String input) {
        try {
            final MessageDigest messageDigest =
                MessageDigest.getInstance(SHA256_ALGORITHM_NAME);
            final byte[] digest =
                messageDigest.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder(digest.length * 2);
            for (int i = 0; i< digest.length; i++) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 gives "ff"
                // rather than a sign-extended "ffffffff". A one-digit result, such as 10 giving
                // "a", is padded to "0a" below.
                String byteHexRep = Integer.toHexString(0xff & digest[i]);
                if (byteHexRep.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(byteHexRep);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
        }
        return "";
    }

    /***
     * Returns a HashMap that corresponds to the JSON
     * object from a REST call
     * @param jsonObj
     * @return
     * @throws JSONException
     */
    @SuppressWarnings("unused")
    public static Map<String, Object> mapFromJsonObject(JSONObject jsonObj) throws JSONException {
        Map<String, Object> objectMap = new HashMap<String, Object>();

        if (jsonObj == null) {
            return null;
        }

        // A ".null" marker key, or a ".type" naming either JSONObject$Null class, is treated as a
        // null object, so null is returned instead of a map.
        if (jsonObj.has(".null")) {
            return null;
        }
        if (jsonObj.has(".type") &&
            (jsonObj.getString(".type").equalsIgnoreCase("org.json.JSONObject$Null") || jsonObj.getString(".type").equalsIgnoreCase("oracle.adfmf.json.JSONObject$Null"))) {
            return null;
        }

        String[] jsonKeys = JSONObject.getNames(jsonObj);
        // An object with no keys, where getNames gives null or an empty array, yields an empty map
        // rather than null.
        if (jsonKeys != null && jsonKeys.length > 0) {
            for (String jsonKey: jsonKeys) {
                // Keys whose value is JSON null, or whose value the serialization helper reports
                // as null, are kept with a null value, so the key set matches the source.
                if (!jsonObj.isNull(jsonKey)) {
                    Object obj = jsonObj.get(jsonKey);
                    if (JSONBeanSerializationHelper.isObjectNull(obj)) {
                        objectMap.put(jsonKey, null);
                    } else if (obj instanceof JSONObject) {
                        Map<String, Object> childMap =
                            mapFromJsonObject((JSONObject)obj);
                        objectMap.put(jsonKey, childMap);
                    } else if (obj instanceof JSONArray) {
                        List<Object> childList =
                            listFromJsonArray((JSONArray)obj);
                        objectMap.put(jsonKey, childList);
                    } else {
                        objectMap.put(jsonKey, obj);
                    }
                } else {
                    objectMap.put(jsonKey, null);
                }
            }
        }
        return objectMap;
    }

    /***
     * Returns a list that corresponds to the JSON
     * array from a REST call
     * @param jsonArray
     * @return
     */
    public static List<Object> listFromJsonArray(JSONArray jsonArray) throws JSONException {

        List<Object> objectList = new ArrayList<Object>();

        if (jsonArray == null) {
            return null;
        }

        // Positions are kept: a JSON null element becomes a null entry at the same index, so
        // element i of the result matches element i of the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            if (!jsonArray.isNull(i)) {
                Object obj = jsonArray.get(i);
                if (obj instanceof JSONObject) {
                    Map<String, Object> childMap =
                        mapFromJsonObject((JSONObject)obj);
                    objectList.add(childMap);
                } else if (obj instanceof JSONArray) {
                    List<Object> childList =
                        listFromJsonArray((JSONArray)obj);
                    objectList.add(childList);
                } else {
                    objectList.add(obj);
                }
            } else {
                try {
                    objectList.add(null);
                } catch (NullPointerException e) {
                    //Silent exception catch
                }
            }
        }
        return objectList;
    }
}
