/*
 * Merges a newer JSON record, either a server response or the user's outgoing POST/PATCH, into the
 * locally cached copy and returns the record to keep. mergeData hands off to merge, which handles
 * two shapes of input. A batch payload whose only key is "parts" has its create, update and delete
 * parts applied in order to a copy of the cache. For a plain record, current values win and keys
 * only the cache has are kept. Arrays present on both sides are merged child by child, first by
 * local id, then by matching key values, recursing through mergeData for each pair.
 */
package oracle.apps.mobile.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance is stateful: the two maps at the end persist between calls, so key-field names
 * learned from one batch payload stay known for later merges on the same instance.
 */
public class DataMerger {
    public DataMerger() {
        super();
    }
    
 
    // gets the current data and existing(cached) data to be merged.
    // JSONObject currentData is the latest data either returned by the server or being POSTed/PATCHed by the user
    // JSONObject existingData is the locally cached data that should be merged with currentData
    public JSONObject mergeData(JSONObject currentData, JSONObject existingData) {
            // The result can be one of the arguments itself rather than a new object: currentData
            // when the cache is null or empty, and existingData when currentData is null or empty.
            return merge(currentData, existingData);
    }
    
    private JSONObject merge(JSONObject currentData, JSONObject existingData) {
        // Filled by the batch or the plain branch below; the early returns skip it and hand back
        // one input unchanged.
        JSONObject mergedJSON = new JSONObject();
        // if no existingdata exists to merge with just return the current data as is
        if(existingData == null || existingData.length() == 0) return currentData;
        
        // An object with no keys prints as {}, so comparing printed forms tests for an empty
        // cached or current record.
        JSONObject emptyJSON = new JSONObject("{}");
        // if the existing cached Data is empty return the current server data as is
        if(emptyJSON.toString().equals(existingData.toString())) return currentData;
        
        // existingData is not empty 
        if(currentData != null && !emptyJSON.toString().equals(currentData.toString())){
            // Only an object whose sole key is "parts" is treated as a batch; "parts" alongside
            // other keys goes through the plain field merge instead.
            if(currentData != null && currentData.has(Constants.BATCH_PAYLOAD_PARTS) && currentData.length()==1) {
                        // A non-array "parts" throws here, outside the try below, so the error is
                        // not wrapped in the batch failure message.
                        JSONArray parts = currentData.getJSONArray(Constants.BATCH_PAYLOAD_PARTS);
                        try {
                            // Starts from the cached record's top-level fields; each part then
                            // edits mergedJSON in array order, so a later part sees what earlier
                            // parts created, updated or removed.
                            mergedJSON = new JSONObject(existingData, JSONObject.getNames(existingData));
                            
                            for (int partIndex=0; partIndex<parts.length(); partIndex++) {
                                // Non-object parts are skipped; a part lacking operation or path,
                                // or with a non-string operation, throws and ends the whole merge
                                // through the catch below.
                                if(parts.get(partIndex) instanceof JSONObject) {
                                    JSONObject part = (JSONObject)parts.get(partIndex);
                                    String operation = (String)part.get(Constants.BATCH_PAYLOAD_PARTS_OP);
                                    
                                    String path = part.getString(Constants.BATCH_PAYLOAD_PARTS_PATH);
                                                   
                                    // A null child name means the path targets the host record
                                    // itself, which only the update branch handles.
                                    String childResourceName = Utility.findChildResourceName(path);
                                    
                                    // Remembers, once per resource name, which field carries the
                                    // local primary key in this part; removeMatchingPayload reads
                                    // that entry.
                                    setResourceToPrimaryKey(childResourceName, part);  
                                    
                                    // Operations are matched exactly against the constants, so any
                                    // other value leaves the record untouched.
                                    if (Constants.BATCH_PAYLOAD_PART_OP_CREATE.equals(operation)) {
                                        // A create with no child resource name is ignored; only
                                        // child rows are added.
                                        if(childResourceName!=null) {
                                            JSONObject currentPartPayload = ((JSONObject)part.get(Constants.BATCH_PAYLOAD_PARTS_PAYLOAD));
                                            // Check for existing payload. If yes, append to existing
                                            JSONArray childArray = null;
                                            // A missing key or a non-array value under it starts a
                                            // new array, so a scalar of the same name is replaced
                                            // by a one-element array.
                                            if (mergedJSON.has(childResourceName)  && (mergedJSON.get(childResourceName) instanceof JSONArray))
                                                childArray = ((JSONArray)mergedJSON.get(childResourceName));
                                            else     
                                                childArray = new JSONArray();                                            
                                            
                                            childArray.put(currentPartPayload);
                                            mergedJSON.put(childResourceName, childArray);
                                        }
                                    }
                                    else if (Constants.BATCH_PAYLOAD_PART_OP_UPDATE.equals(operation)) {
                                        if(childResourceName!=null) {
                                            JSONObject currentPartPayload =  ((JSONObject)part.get(Constants.BATCH_PAYLOAD_PARTS_PAYLOAD));
                                            // Updates apply only when the cached record already
                                            // holds an array for that child; otherwise the part is
                                            // dropped.
                                            if (existingData.has(childResourceName)  && (existingData.get(childResourceName) instanceof JSONArray)) {

                                                JSONArray childArray = (JSONArray)existingData.get(childResourceName);
                                                // The part's path is the child's self link: the payload
                                                // is merged into that child in its place, and appended
                                                // only when no cached child has that id.
                                                JSONObject childExistingData = Utility.getChildKeyMap(childArray).get(path.substring(path.lastIndexOf('/') + 1));
                                                // The loop compares by reference, so it finds the
                                                // slot only when the key map returned the array's
                                                // own element; otherwise childIndex stays at the
                                                // length and the payload is appended.
                                                int childIndex = childArray.length();
                                                for (int i = 0; i < childArray.length(); i++) {
                                                    if (childArray.opt(i) == childExistingData) childIndex = i;
                                                }

                                                // With no cached child, merge returns the payload
                                                // unchanged; otherwise payload fields override the
                                                // cached child's and cached-only fields stay.
                                                currentPartPayload = mergeData(currentPartPayload, childExistingData);
                                                // put at an index overwrites that slot, or grows the
                                                // array by one when the index equals its length.
                                                childArray.put(childIndex, currentPartPayload);
                                                mergedJSON.put(childResourceName, childArray);
                                            }
                                        }           
                                        else // Child resource name is null , meaning update of the REST host resource
                                        {
                                            JSONObject currentPartPayload =  ((JSONObject)part.get(Constants.BATCH_PAYLOAD_PARTS_PAYLOAD));
                                            // Merged over the running result rather than over
                                            // existingData, so a host update keeps children added
                                            // by earlier parts.
                                            mergedJSON = mergeData(currentPartPayload, mergedJSON);                                               
                                        }
                                    }
                                    else if (Constants.BATCH_PAYLOAD_PART_OP_DELETE.equals(operation)) {

                                        // The existence check reads existingData while removal
                                        // acts on mergedJSON's array; deleting a child the cache
                                        // never held does nothing.
                                        if(childResourceName!=null && existingData.has(childResourceName)  && (existingData.get(childResourceName) instanceof JSONArray)) {
                                            JSONArray childArray = (JSONArray)mergedJSON.get(childResourceName);
                                            // Handle nested delete payload
                                            Utility.removeMatchingSelfLink(childArray,path);
                                        }
                                    
                                    }
                                }
                            }

                        }catch(Exception e) {
                            // Any failure in one part aborts the whole batch; no partly merged
                            // record is returned.
                            throw new RuntimeException("Failed to merge batch payload. ", e);
                        }
                        
                    }else{
                        try{
                            // The plain merge starts from a copy of the current fields, so current
                            // values win for every key they share with the cache.
                            if(currentData != null && JSONObject.getNames(currentData)!=null)
                               mergedJSON = new JSONObject(currentData, JSONObject.getNames(currentData));
                            else
                               mergedJSON = new JSONObject();
            
                            // The cache has at least one key here, so getNames is not null. For
                            // current {"Name":"B"} and cached {"Name":"A","Email":"x"} the result
                            // is {"Name":"B","Email":"x"}.
                            for (String key : JSONObject.getNames(existingData)) {
                                                                                                        
                                // Only keys holding an array on both sides are merged element by
                                // element; any other pairing keeps the current value already in
                                // mergedJSON.
                                if(currentData.has(key) && existingData.has(key) && (currentData.get(key) instanceof JSONArray) && (existingData.get(key) instanceof JSONArray)) {
                                    JSONArray childcurrentData = new JSONArray(currentData.getJSONArray(key).toString());
                                    JSONArray childexistingData = new JSONArray(existingData.getJSONArray(key).toString());
                                    JSONArray mergedChildren = new JSONArray();
                                    
                                    // LinkedHashMap keeps local ids in first-seen order, which
                                    // fixes the order of the merged children.
                                    LinkedHashMap<String, ArrayList<JSONObject>> currentDataMap = new LinkedHashMap<String, ArrayList<JSONObject>>();
                                    LinkedHashMap<String, ArrayList<JSONObject>> existingDataMap = new LinkedHashMap<String, ArrayList<JSONObject>>();

                                    // Group current and existing data by local id
                                    groupByLocalId(childcurrentData, currentDataMap);
                                    // Grouping removes items with local ids from both arrays (both
                                    // copies, so the callers' payloads keep them), so later steps
                                    // see only items without them.
                                    groupByLocalId(childexistingData, existingDataMap);

                                    // For a cached id with no current group, currentDataMap.get
                                    // yields null and the cached items are kept as they are.
                                    String[] existingDataKeyArray = existingDataMap.keySet().toArray(new String[existingDataMap.size()]);
                                    for(String processingKey: existingDataKeyArray) {
                                        // Pairs current and cached items that share a local id;
                                        // ids only in the current data are added after.
                                        mergeDataContainingLocalId(currentDataMap.get(processingKey), existingDataMap.get(processingKey), mergedChildren);
                                    }
                                    for(String processingKey: currentDataMap.keySet()) {
                                        if(!existingDataMap.containsKey(processingKey)) {
                                            mergeDataContainingLocalId(currentDataMap.get(processingKey), null, mergedChildren);
                                        }
                                    }
                                    
                                    
                                    // Handle all data that doesnt have local ids
                                    
                                    Map<String, JSONObject> exChildKeyMap =  Utility.getChildKeyMap(childexistingData);
                                    // Key matching needs cached children left after grouping and
                                    // at least one current child; mergedChildren already holds the
                                    // local-id children, so those come first.
                                    if (exChildKeyMap != null && exChildKeyMap.size() > 0 && childcurrentData != null && childcurrentData.length() >0) {
                    
                                        for (int childIndex=0; childIndex < childcurrentData.length(); childIndex++) {
                                            JSONObject child = childcurrentData.getJSONObject(childIndex);           
                                            Iterator<String> childIterator = child.keys();
                                            JSONObject existingChild = null;
                                            // A current child's values are tried in key order, and
                                            // the first one equal to a cached key decides its
                                            // pairing.
                                            while(existingChild == null && childIterator.hasNext()) {
                                                Object value = child.get(childIterator.next());
                                                if (value != null) {
                                                    String valueStr = "";
                                                    // Integer and Long values are turned into decimal
                                                    // text, so a value 42 can match a cached key "42".
                                                    if(value instanceof Integer || value instanceof Long) {
                                                        valueStr = String.valueOf(value);
                                                    } else if (value instanceof String)
                                                        valueStr = (String)value;
                                                    if (exChildKeyMap.keySet().contains(valueStr)) {
                                                        // Removing the match lets each cached child pair
                                                        // with at most one current child, and leaves only
                                                        // cache-only children in the map.
                                                        existingChild = exChildKeyMap.remove(valueStr);
                                                    }
                                                }

                                            }
                                            if (existingChild != null) {
                                                // Recursive merge: the current child's fields win
                                                // and the cached child's extra fields are kept.
                                                mergedChildren.put(mergeData(child, existingChild));
                                            }
                                            else
                                                mergedChildren.put( child);
                                        }
                                        
                                        // Add existing children that are not present in current data
                                        for (Iterator<String> exChildKeyMapIterator = exChildKeyMap.keySet().iterator(); exChildKeyMapIterator.hasNext();) {
                                            // Unmatched cached children go last, in the key map's
                                            // iteration order.
                                            String exChildkey = exChildKeyMapIterator.next();
                                            mergedChildren.put(exChildKeyMap.get(exChildkey));
                                            
                                        }
                                        // Final order is local-id children, then current children
                                        // (merged or new), then cache-only children.
                                        mergedJSON.put(key, mergedChildren);
                                    }
                                    else if(exChildKeyMap!=null && exChildKeyMap.size() >= 1){
                                        if (childcurrentData == null && childcurrentData.length() < 1)
                                        {
                                           mergedJSON.put(key, childexistingData);
                                        }
                                   
                                    }else{
                                        // With no cached key map, the current array replaces the
                                        // cached one, after the children with local ids.
                                        for (int childIndex = 0; childIndex < childcurrentData.length(); childIndex++) {
                                            mergedChildren.put(childcurrentData.get(childIndex));
                                        }
                                        mergedJSON.put(key, mergedChildren);
                                     }
                                }else if(!mergedJSON.has(key)) { 
                                        // Fields only the cache has are carried over as they are.
                                        mergedJSON.put(key, existingData.get(key));
                                }
                            }
            
                        }catch (JSONException e) {
                            // Logs the failure, then rethrows it unchecked, so callers never get a
                            // partial merge.
                            Utility.debugTrace(e.getMessage(), Utility.TRACE.OFF);
                            if(logger.isLoggable(Level.WARNING)) logger.warning("JSONException in mergeData " + e.toString());
                            throw new RuntimeException("JSON Exception" + e);
                        }
                    }
            }else{
                // Reached when currentData is null or has no keys: the cached record is kept as it
                // is.
                return existingData;
            }
        
        
        return mergedJSON;

    }

    /**
     * This method takes a list of records, groups them by lid
     * and adds them to map. All items with lid are removed from the array and can be retrieved from map.
     * Items without lid are retained in the array.
     * @param jsonArray
     * @param map
     */
    private void groupByLocalId(JSONArray jsonArray, LinkedHashMap<String, ArrayList<JSONObject>> map) {   
        // A null array leaves the map untouched.
        if(jsonArray == null) return;
        
        // The length is taken before any removal, so the loop reaches every original element
        // through the clone.
        final int length = jsonArray.length();
        // For each record...
        final JSONArray cloneArray = new JSONArray(jsonArray.toString());

        // Indices in jsonArray shift after each removal
        int removedCount = 0;
        for(int i=0; i<length; i++) {
            // Elements must be JSON objects; the cast sits outside the try, so a non-object
            // element throws to the caller.
            JSONObject currentJson = (JSONObject)cloneArray.get(i);
            try {
                // If lid is found, add to map and remove from JSONArray
                String localKey = Utility.extractLocalPrimaryKeyFromPayload(currentJson.toString());
                if (localKey != null) {
                    String[] localKeyValuePair = Utility.parseKeyValuePair(localKey);
                    // Index 1 of the pair is the local id used as the group key; an element whose
                    // pair lacks it stays in the array.
                    if (localKeyValuePair[1] != null) {
                        // The clone's element is stored, so the map and the trimmed array share no
                        // objects.
                        putJSONObjectToMap(localKeyValuePair[1], currentJson, map);
                        // Offsetting by removedCount tracks the shift. For [A with a local id, B,
                        // C with a local id]: at i=0 A goes from index 0; at i=2 C has moved to
                        // index 1 and goes from there, leaving [B].
                        jsonArray.remove(i - removedCount);
                        removedCount++;
                    }
                }
            }
            // catch exception if this is because a JSON exception.
            catch(Exception e) {}
        }    
    }

    /**
     * Appends to the key's list, creating it on first use; re-putting a key keeps its first-seen
     * place in the LinkedHashMap.
     */
    private void putJSONObjectToMap(String key, JSONObject json, LinkedHashMap<String, ArrayList<JSONObject>> map) {
        ArrayList<JSONObject> jsonList = map.get(key);
        if (jsonList == null) {
            jsonList = new ArrayList<JSONObject>();
        }
        jsonList.add(json);
        map.put(key, jsonList);
        
    }

    /**
     * Applies the key-value matching used inline in merge to a list instead of an array: each
     * current child merges with the first cached child whose key equals one of its Integer, Long
     * or String values, then unmatched cached children are appended. If either side is empty,
     * nothing is added.
     */
    private void mergeDataWithoutLocalId(ArrayList<JSONObject> childCurrentData, JSONArray childExistingData, JSONArray mergedChildren) {
        Map<String, JSONObject> exChildKeyMap =  Utility.getChildKeyMap(childExistingData);
        if (exChildKeyMap != null && exChildKeyMap.size() > 0 && childCurrentData != null && childCurrentData.size() >0) {

            for(JSONObject child : childCurrentData) {           
                Iterator<String> childIterator = child.keys();
                JSONObject existingChild = null;
                while(existingChild == null && childIterator.hasNext()) {
                    Object value = child.get(childIterator.next());
                    if (value != null) {
                        String valueStr = "";
                        if(value instanceof Integer || value instanceof Long) {
                            valueStr = String.valueOf(value);
                        } else if (value instanceof String)
                            valueStr = (String)value;
                        if (exChildKeyMap.keySet().contains(valueStr)) {
                            existingChild = exChildKeyMap.remove(valueStr);
                        }
                    }

                }
                if (existingChild != null) {
                    mergedChildren.put(mergeData(child, existingChild));
                }
                else
                    mergedChildren.put( child);
            }
            
            // Add existing children that are not present in current data
            for (Iterator<String> exChildKeyMapIterator = exChildKeyMap.keySet().iterator(); exChildKeyMapIterator.hasNext();) {
                String exChildkey = exChildKeyMapIterator.next();
                mergedChildren.put(exChildKeyMap.get(exChildkey));
            }
        }
    }

    /**
     * Pairs two groups sharing a local id by position, with current fields winning, and appends
     * the longer list's extra items unchanged. For current [c0, c1] and cached [e0] the output
     * gains merge(c0, e0), then c1. Null lists count as empty.
     */
    private void mergeDataContainingLocalId(ArrayList<JSONObject> childCurrentData, ArrayList<JSONObject> childExistingData, JSONArray mergedChildren) {
        
        if(childCurrentData == null) childCurrentData = new ArrayList<JSONObject>(0);
        if(childExistingData == null) childExistingData = new ArrayList<JSONObject>(0);

        int childMergeLength = (childExistingData.size() > childCurrentData.size()) ? childExistingData.size() : childCurrentData.size();
        for (int childIndex = 0; childIndex < childMergeLength; childIndex++) {

            if(childIndex >= childCurrentData.size())
                mergedChildren.put(childExistingData.get(childIndex));
            else if(childIndex >= childExistingData.size())
                mergedChildren.put( childCurrentData.get(childIndex));
            else
                mergedChildren.put( mergeData(childCurrentData.get(childIndex), childExistingData.get(childIndex)));
                       
        }
    }


    /**
     * Records which server id replaced a local id: the payload's local key gives the key field
     * (index 0) and the local id (index 1), and existingObject's value for that field becomes the
     * remote id. A local id already mapped is left alone, and a missing value or one that is still
     * a local key is not stored.
     */
    private void extractAndCacheLocalId(String inputJson, JSONObject existingObject) {

        String[] localKeyValue = parseLocalKeyValuePairFromPayload(inputJson);

        if(localKeyValue == null)
            return;
        
        if(localKeyValue[0] == null || localKeyValue[1] == null) return; 
        
        // No need to process further if lid exists in map
        if(mapLocalIdToRemoteId.get(localKeyValue[1]) != null) return;

        String remoteId = Utility.getKeyValue(existingObject, localKeyValue[0]);
        if (remoteId == null || Utility.isLocalPrimaryKey(remoteId))
            return;
        else
            mapLocalIdToRemoteId.put(localKeyValue[1], remoteId);

        return;
    }

    /**
     * Only the first part seen for a resource sets its key field; a null resource name is a valid
     * HashMap key, so all host-record parts share one entry.
     */
    private void setResourceToPrimaryKey(String resourceName, JSONObject payload) {

        if(mapResourceToPrimaryKey.get(resourceName) !=null)
            return;
        
        String[] primaryKey = parseLocalKeyValuePairFromPayload(payload.toString());
        if(primaryKey ==null )
            return;
        
        mapResourceToPrimaryKey.put(resourceName, primaryKey[0]);
    }
    
    /**
     * Returns the field name and local id from the payload's local key, or null when there is no
     * key or either half is missing, so callers need one null check.
     */
    private String[] parseLocalKeyValuePairFromPayload(String payload) {

        String keyValue = Utility.extractLocalPrimaryKeyFromPayload(payload);   
        if(keyValue ==null)
            return null;
        String[] localKeyValue = Utility.parseKeyValuePair(keyValue);

        if(localKeyValue[0] == null || localKeyValue[1] == null)
            return null;
        
        return localKeyValue;

    }
    
    /**
     * Removes cached items that a delete path refers to; null or empty items, or a null path, do
     * nothing.
     */
    void removeMatchingPayload(String resourceName, JSONArray items, String path) throws JSONException {
        if(items == null || items.length() < 1 || path == null) return;

        String[] tokens = path.split("/");
        // The last path segment is taken as the record id, so "contacts/456" gives "456".
        String id = tokens[tokens.length - 1];
        String primaryKey = mapResourceToPrimaryKey.get(resourceName);
        for (int itemIndex = 0; itemIndex < items.length(); itemIndex++) {
            JSONObject item = items.getJSONObject(itemIndex);
            // Items with a links array are matched only by a self link whose href ends with the
            // full path; the id and key field are not consulted for them.
            if (item.has("links")) {
                JSONArray links = item.getJSONArray("links");
                for (int linkIndex = 0; linkIndex < links.length(); linkIndex++) {
                    JSONObject link = links.getJSONObject(linkIndex);
                    if ("self".equals(link.getString("rel")) && link.getString("href").endsWith(path)) {
                        items.remove(itemIndex);
                    }
                }
            } else if(primaryKey!=null){
                // With a known key field, its value is compared as text; an item lacking that
                // field makes get throw JSONException to the caller.
                if (id.equals(item.get(primaryKey).toString())) {
                    items.remove(itemIndex);
                }
            }else{
               // With no known key field, every field is tried; one whose text equals the id is
               // learned as the resource's key field for later calls, and errors on a single field
               // are swallowed so the scan goes on.
               for (String key : JSONObject.getNames(item)) {
                   try{
                    if (id.equals(item.get(key).toString())) {
                        items.remove(itemIndex);
                        mapResourceToPrimaryKey.put(resourceName, key);
                        primaryKey = key;
                    }
                   }catch(Exception e){}
               }
            }
        }

    }
    
    // Map to hold the local Id and server returned Id 
    private HashMap<String,String> mapLocalIdToRemoteId = new HashMap<String,String>();

    // Map to hold the primary key information for the resource
    private HashMap<String,String> mapResourceToPrimaryKey = new HashMap<String,String>();
    
    /**
     * Shared by all instances; the plain merge logs JSON failures through it at WARNING level.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(DataMerger.class);
}
