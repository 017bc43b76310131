package oracle.apps.mobile.persistence;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.stream.Collectors;
import oracle.apps.mobile.persistence.adfbc.AdfBCLink;
import oracle.apps.mobile.persistence.adfbc.AdfBCLov;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.ModelStats;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.UrlUtil;
import oracle.apps.mobile.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistenceObject extends HashMap<String,Object> {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(PersistenceObject.class);

    private AdfBCLink selfLink = null;
    /** Parent object's shape. Used to determine child fields */
    private TypeDefinition parentTypeDefinition = null;

    private TypeDefinition definition;

    protected JSONArray links=null;

    /**
     *  Populate the LOV and LOV description for the specified attribute
     *
     * @param attr - Attribute to get the LOV formatted attribute for
     * @param item - JSONObject representing the persistence object this attribute is in
     * @param newValue - current raw value, which we are looking to find a match for so
     *                    we can populate the display value
     * @param fireRefresh - if true, stores the value through putAttribute instead of putXXX
     * @param alternateLOVName - lov name if there is an alternate LOV
     */
    protected void putLOV(Attribute attr, JSONObject item, Object newValue, boolean fireRefresh, String alternateLOVName) {
        String field = (alternateLOVName != null) ? alternateLOVName : attr.getName();
        AdfBCLov lov = attr.getLov();
        boolean foundMatch = false;
        boolean isAttrMultiChoice = isAttributeMultiChoice(attr);
        /*
         * Lookup map of LOV source values to display values, built while
         * parsing the LOV data and reused for the multichoice handling below.
         */
        Map<String, String> lovSourceDisplayMap = new WeakHashMap<String, String>();
        
        // All four LOV parts must be present; otherwise no lookup data is read and the method
        // falls straight through to the multichoice and no-match handling below.
        if (lov != null && lov.getChildRef() != null && lov.getAttributeMap() != null && lov.getDisplayAttributes() != null) {
            if (item.has(lov.getChildRef())) {
                JSONArray lovCollection = null;
                
                // Get the raw value from the parsed JSON
                Object lovData = get(lov.getChildRef());
                // A value already stored under the child reference as a list is preferred over the
                // raw JSON array in the item.
                if (lovData != null && lovData instanceof ArrayList) {
                    lovCollection = new JSONArray((ArrayList)lovData);
                }
                else
                    lovCollection = item.getJSONArray(lov.getChildRef());

                for (int index = 0; index< lovCollection.length(); index++) {
                    JSONObject lovItem = lovCollection.getJSONObject(index);
                    String sourceAttribute = "";
                    
                    // When several attribute-map entries target this field, the last one wins,
                    // because the loop keeps overwriting sourceAttribute.
                    for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                        AdfBCLov.AttributeMap lovAttributeMapItem = (AdfBCLov.AttributeMap)lov.getAttributeMap().get(sourceIndex);
                        if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                            sourceAttribute = lovAttributeMapItem.getSource(); 
                        }
    
                    }
                    // A row without the source attribute ends the whole scan, not just this row,
                    // so rows after it never reach the lookup map or the match check.
                    if (sourceAttribute == "" || !lovItem.has(sourceAttribute))
                    {
                        break;
                    }
                    String lovValue = lovItem.get(sourceAttribute).toString();

                    //
                    // if it was a multichoice attribute, all better results are found by querying
                    // based on values and not doing string compare at the time of fetch from backend
                    //
                    if (!isAttrMultiChoice && newValue != null && newValue.toString().equals(lovValue)) {
                        // Found it, now get the appropriate lov description attribute and save into _lov attribute
                        String displayAttribute = lov.getDisplayAttributes().getString(0);
                        foundMatch = true;
                        if(!fireRefresh)
                            putXXX(field + "_lov", lovItem.getString(displayAttribute));
                        else
                            putAttribute(field + "_lov", lovItem.getString(displayAttribute));
                    }
                    // Every row is recorded, matched or not, so the multichoice step can translate
                    // each selected key.
                    String displayAttribute = lov.getDisplayAttributes().getString(0);
                    lovSourceDisplayMap.put(lovItem.getString(sourceAttribute),
                                            lovItem.getString(displayAttribute));
                    
                } // for
            }
            else {
                // With no LOV data in the item, existing objects look for a named "lov" link,
                // while new objects (the else branch below) can only use data already stored on
                // this object.
                AdfBCLink link = null;
                // Fault in LOV data if we haven't already got it
                if (!isNewObject()) {
                    if (links != null) {
                        boolean foundLink = false;
                        for(int i=0;i<links.length(); i++) {
                            AdfBCLink adfBClink = new AdfBCLink(links.getJSONObject(i));
                            if(adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                                link = adfBClink;
                                foundLink = true;
                                break;
                            }
                        }
                        // With no matching link, one is built from the self link as "<self
                        // href>/lov/<childRef>"; selfLink must be set or this throws.
                        if(!foundLink) {
                            String linkURL = selfLink.getHref()+"/lov/"+lov.getChildRef();
                            AdfBCLink adfBClink = new AdfBCLink(new JSONObject( "{\n" + 
                                "    \"rel\" : \"lov\",\n" + 
                                "    \"href\" : \""+linkURL+"\",\n" + 
                                "    \"name\" : \""+lov.getChildRef()+"\",\n" + 
                                "    \"kind\" : \"collection\"\n" + 
                                "  }" ));
                            if(adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                                link = adfBClink;
                            }
                        }
                    } else {
                        // With no links at all, the same self-derived LOV link is built.
                        String linkURL = selfLink.getHref()+"/lov/"+lov.getChildRef();
                        AdfBCLink adfBClink = new AdfBCLink(new JSONObject("{\n" +
                            "    \"rel\" : \"lov\",\n" +
                            "    \"href\" : \"" + linkURL + "\",\n" +
                            "    \"name\" : \"" + lov.getChildRef() +
                            "\",\n" + "    \"kind\" : \"collection\"\n" +
                            "  }"));
                        if (adfBClink != null && adfBClink.getName().equalsIgnoreCase(lov.getChildRef())) {
                            link = adfBClink;
                        }
                    }
                    if(link != null){
                        try {
                            // Get the raw value from the parsed JSON, which would have already been faulted in
                            Object faultedInLOVObject = null;
                            // An attribute with dependencies reads data stored under the link
                            // name; one without reads it under the child reference. Here both
                            // names match, ignoring case.
                            String[] dependencies = Utility.getAttributeDependencies(attr, definition.getAttributes());
                            if(dependencies != null && dependencies.length != 0 ) {
                                faultedInLOVObject = get(link.getName());
                            } else {
                                faultedInLOVObject = get(lov.getChildRef());
                            }
                            
                            if (faultedInLOVObject instanceof ArrayList) {
                                ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                                for (PersistenceObject lovPO: faultedInLOVList) {
                                    String sourceAttribute = "";
                                    for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                                        AdfBCLov.AttributeMap lovAttributeMapItem = (AdfBCLov.AttributeMap)lov.getAttributeMap().get(sourceIndex);
                                        if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                                            sourceAttribute = lovAttributeMapItem.getSource(); 
                                        }

                                    }
                                    if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                                    {
                                        break;
                                    }
                                    String lovValue = lovPO.get(sourceAttribute).toString();
                                    
                                    try {
                                        // Boolean attributes compare by truth value so that forms
                                        // such as "true" and "Y" can match whatever
                                        // Utility.toBoolean maps them to; others need equals, so a
                                        // non-String newValue never matches a String LOV value.
                                        boolean match = "boolean".equalsIgnoreCase(attr.getType()) ?
                                                            (Utility.toBoolean(String.valueOf(newValue)) == Utility.toBoolean(lovValue)):
                                                            newValue.equals(lovValue);
                                        if (!isAttrMultiChoice && match) {
                                            // Found it, now get the appropriate lov description attribute and save into _lov attribute
                                            String displayAttribute = lov.getDisplayAttributes().getString(0);
                                            foundMatch = true;
                                            if(!fireRefresh)
                                                putXXX(field + "_lov", lovPO.get(displayAttribute));
                                            else
                                                putAttribute(field + "_lov", lovPO.get(displayAttribute));
                                        }
                                    } catch (Exception ex) {
                                        // A failed comparison for one row is only printed, and the
                                        // row is still added to the lookup map.
                                        if (logger.isLoggable(Level.INFO)) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    
                                    String displayAttribute = lov.getDisplayAttributes().getString(0);
                                    // These casts throw if the source or display value is not a
                                    // String; that ends the whole loop through the outer catch.
                                    lovSourceDisplayMap.put((String)lovPO.get(sourceAttribute),
                                                            (String)lovPO.get(displayAttribute));
                                    
                                }
                            }
                        } catch (Exception e) {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.warning("XXX: Exception while faulting in child LOVs");
                            }
                            if (logger.isLoggable(Level.WARNING)) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                //Process for create operation
                else {
                    // Get the raw value from the parsed JSON
                    Object faultedInLOVObject = get(lov.getChildRef());
                    if (faultedInLOVObject instanceof ArrayList) {
                        ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                        for (PersistenceObject lovPO: faultedInLOVList) {
                            String sourceAttribute = "";
                            for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                                AdfBCLov.AttributeMap lovAttributeMapItem = (AdfBCLov.AttributeMap)lov.getAttributeMap().get(sourceIndex);
                                
                                if (lovAttributeMapItem.getSource()!= null && lovAttributeMapItem.getTarget() != null &&  lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                                    sourceAttribute = lovAttributeMapItem.getSource(); 
                                }
                                
                            }
                            
                            if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                            {
                                break;
                            }
                            String lovValue = lovPO.get(sourceAttribute).toString();
                            
                            if (!isAttrMultiChoice && newValue != null && newValue.equals(lovValue)) {
                                // Found it, now get the appropriate lov description attribute and save into _lov attribute
                                String displayAttribute = lov.getDisplayAttributes().getString(0);
                                foundMatch = true;
                                if(!fireRefresh)
                                    putXXX(field + "_lov", lovPO.get(displayAttribute));
                                else
                                    putAttribute(field + "_lov", lovPO.get(displayAttribute));
                            }
                            String displayAttribute = lov.getDisplayAttributes().getString(0);
                            lovSourceDisplayMap.put((String)lovPO.get(sourceAttribute),
                                                    (String)lovPO.get(displayAttribute));
                        }
                    }
                    
                }
                
            }
        }

        // Multichoice values are comma-separated keys. For example "A,B" with map {A=Alpha,
        // B=Beta} gives "Alpha, Beta". An unknown key shows up as "null" in the joined text, and
        // the check below then reports foundMatch false.
        if (isAttrMultiChoice) {
            String valueString = newValue == null ? "" : newValue.toString();
            String lovValue = getMultiChoiceLOVString(valueString, ",", lovSourceDisplayMap);
            foundMatch = foundAllKeys(valueString, ",", lovSourceDisplayMap);
            if (!fireRefresh) {
                putXXX(field + "_lov", lovValue);
            } else {
                putAttribute(field + "_lov", lovValue);
            }
        }
        // When no local match exists, the backend is queried; when that query also fails, the raw
        // key is stored as the display value, and a null becomes "".
        if(!foundMatch)
        {
            // We didn't find a match.
            if (isAttributeMultiChoice(attr)) {
                // This cast assumes a multichoice value is always held as a String.
                String queryValue = getMultiChoiceQueryValue((String)newValue, ",");
                newValue = queryForLOVDispalyValue(attr, lov, field, queryValue);
            }
            else {
                newValue = queryForLOVDispalyValue(attr, lov, field, newValue);
            }

            if(!fireRefresh)
                putXXX(field + "_lov", newValue == null ? "":newValue);
            else
                putAttribute(field + "_lov", newValue == null ? "":newValue);
        }
    }

    /**
     *  Param: attr Attribute to check for multi-choice.
     */
    private boolean isAttributeMultiChoice(Attribute attr) {
        String isAttrMultiChoice = null; /* Default is not MultiChoice */

        if (attr != null && attr.getProperties() != null) 
        {
            isAttrMultiChoice = (String) attr.getProperties().opt("IsMultiselectPicklist");   
        }
        // Only a "Y" property, in any case, turns on multichoice; a missing property means single
        // choice.
        return "Y".equalsIgnoreCase(isAttrMultiChoice);
    }

    /**
     * keyValue is set of delimiter separated keys. Returns true if every key
     * is found in the lookup map.
     */
    private boolean foundAllKeys(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
        Set<String> missingKeys = getMissingLovKeys( keyValue,  delimiter,  lookupMap);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" foundAllKeys--- missingKeys :" + missingKeys);
        }
        // True only when every input key is in the map. An empty input still splits into one ""
        // key, which fails unless "" is a map key.
        return (missingKeys != null && missingKeys.size() == 0);
    }
    /**
     * keyValue is set of delimiter separated keys. Returns the keys that are
     * not found in the lookup map.
     */
    private Set<String> getMissingLovKeys(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
        // A null input returns an empty set, which foundAllKeys then treats as all keys found.
        if (keyValue == null || lookupMap == null)
            return new HashSet<String>(); /* Nothing to check */

        // The delimiter is used as a regular expression by split.
        String[] keys = keyValue.split(delimiter);
        Set<String> lookupKeySet = new HashSet<String>(lookupMap.keySet());
        Set<String> inputKeySet = new HashSet<String>(Arrays.asList(keys));
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" getMissingLovKeys--- lookupKeySet :" + lookupKeySet);
            logger.info(" getMissingLovKeys--- inputKeySet before :" + inputKeySet);
        }
        inputKeySet.removeAll(lookupKeySet);
        if (logger.isLoggable(Level.INFO)) {
            logger.info(" getMissingLovKeys--- inputKeySet after :" + inputKeySet);
        }
        // inputKeySet now only has the keys that were not found in lookuMap
        return inputKeySet;
    }

    private String getMultiChoiceLOVString(String keyValue, String delimiter, Map<String, String> lookupMap)
    {
      if (keyValue == null) return null;
      String[] keys = keyValue.split(delimiter);

      List<String> values = new ArrayList<String>();

      for(String k : keys) {
        String v = lookupMap.get(k);
        values.add(v);
      }

      // A key missing from the map adds a null entry, which joins as the text "null".
      return values.stream().collect(Collectors.joining(", "));
    }

        
    /**
     * Builds the backend query clause from distinct keys. For example "A,B,A" gives "A+OR+B" or
     * "B+OR+A", since set order is not fixed.
     */
    private String getMultiChoiceQueryValue(String keyValue, String delimiter)
    {
        if (keyValue == null)
            return ""; /* Null, do nothing: but don't fail either. */

        /* Avoid duplicates */
        Set<String> queryKeys = new HashSet<String>(Arrays.asList(keyValue.split(delimiter)));
        /*
         * Convert key to URL encoded form.
         * This part is done before we attempt to query the
         * backend.
         */
        Function<String,String> f = new Function<String, String>() {
            public String apply(String k) {
                try {
                    return URLEncoder.encode(k, "UTF-8");
                } catch (Exception e) {
                    // A key that fails to encode becomes an empty term instead of stopping the
                    // query.
                    return "";
                }}};
        
        return queryKeys.stream().map(f).collect(Collectors.joining("+OR+"));
    }

    private Object queryForLOVDispalyValue(Attribute attr, AdfBCLov lov, String field, Object newValue)
    {
        if(attr == null || lov == null || newValue == null)
            return newValue; /* Null, do nothing: but don't fail either. */

        if (newValue instanceof String && ((String)newValue).length() == 0)
            return newValue; /* empty key: do nothing */

        try {
            String sourceAttribute = "";
            for (int sourceIndex = 0; sourceIndex< lov.getAttributeMap().size();sourceIndex++) {
                AdfBCLov.AttributeMap lovAttributeMapItem = (AdfBCLov.AttributeMap)lov.getAttributeMap().get(sourceIndex);
                if (lovAttributeMapItem.getSource() != null && lovAttributeMapItem.getTarget() != null && lovAttributeMapItem.getTarget().equalsIgnoreCase(field)) {
                    sourceAttribute = lovAttributeMapItem.getSource(); 
                }
                
            }

            // No attribute-map entry targets this field, so the key itself is returned as its
            // display value.
            if (sourceAttribute == null || sourceAttribute.length() == 0)
                return newValue; /* lov not found for this field, so no error. */

            // Business unit LOV resources expose the id as BUId, so the query and row lookup use
            // that name instead.
            if ("BusinessUnitId".equalsIgnoreCase(sourceAttribute))
                sourceAttribute= "BUId";
            
            // Multichoice values arrive already encoded and joined with +OR+, so only single
            // values are encoded here. The query is "<source>=<value>".
            Object faultedInLOVObject = populateLOVs(attr.getLov().getLovResourcePath(), null, attr.isNullable() && !attr.isMandatory(), 
                    sourceAttribute+"="+
                    (isAttributeMultiChoice(attr) ? newValue.toString() : URLEncoder.encode(newValue.toString(), "UTF-8")));
            
            if (faultedInLOVObject instanceof ArrayList) {
                ArrayList<PersistenceObject> faultedInLOVList = (ArrayList<PersistenceObject>)faultedInLOVObject;
                List<String> multiChoiceLOVList = new ArrayList<String>();
                for (PersistenceObject lovPO: faultedInLOVList) {
                    // A row without the source attribute stops the scan; single choice then
                    // returns the raw key, and multichoice returns the names gathered so far.
                    if (sourceAttribute == "" || !lovPO.containsKey(sourceAttribute))
                    {
                        break;
                    }
                    String lovValue = lovPO.get(sourceAttribute).toString();
                    
                    // Found it, now get the appropriate lov description attribute
                    String displayValue = lov.getDisplayAttributes().getString(0);
                    // Business unit lookups carry the name as BUName
                    if("BUId".equalsIgnoreCase(sourceAttribute) && "Name".equalsIgnoreCase(displayValue))
                    {
                        displayValue="BUName";
                    }
                    
                    if (!isAttributeMultiChoice(attr)) {
                        if (newValue != null && newValue.toString().equals(lovValue)) {
                            return lovPO.get(displayValue);
                        }
                    }
                    else
                    {
                        // Multichoice gathers display names from every returned row without
                        // checking them against the keys, so it relies on the backend query
                        // filter.
                        multiChoiceLOVList.add((String)lovPO.get(displayValue));
                    }
                }
                if (isAttributeMultiChoice(attr))
                {
                    return multiChoiceLOVList.stream().collect(Collectors.joining(", "));
                }
            }
        } catch (Exception e) {
            /* On failure, return the key. */
            return newValue;
        }
        /* If no match: return the newValue key. */
        return newValue;
    }

    /**
     * Builds the LOV resource URL, following the dependency chain when dependencies are given, and
     * fetches at most 500 rows. It returns null when there is no LOV link for the first resource
     * path.
     */
    private Object populateLOVs(ArrayList<AdfBCLov.LovResourcePath> lovResourcePath, String dependencies[], boolean isNullable, Object optionalQueryPart) {

        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)definition;
        
         Map<String, AdfBCLink> lovLinks = adfbcTypeDef.getLovLinks();
         if( lovLinks == null )
             return null;
        
        // The first path element must exist and name a key in the type's LOV links; an empty path
        // throws here.
        AdfBCLink lovLink = lovLinks.get(lovResourcePath.get(0).getResource());
         if(lovLink == null )
             return null;
        

        String href = lovLink.getHref();
        

        String url = href;

        if ((lovResourcePath.size() > 0) && (dependencies != null)) {
            for (int lovResourcePathIndex=1; lovResourcePathIndex < lovResourcePath.size(); lovResourcePathIndex++) {
                
                // Dependencies are read in reverse order: with a path of 3 elements, index 1 uses
                // dependencies[1] and index 2 uses dependencies[0].
                String dependentOn = dependencies[lovResourcePath.size() - lovResourcePathIndex -1];
                
                Object dependentOnValue = get(dependentOn);

                if (dependentOnValue == null)
                {
                    String dependentLOVField = dependencies[lovResourcePath.size() - lovResourcePathIndex - 1];
                    // The result is discarded; the call only touches the dependent attribute's LOV
                    // data, and any failure is just logged.
                    try {
                        get(definition.getAttribute(dependentLOVField).getLov().getChildRef());   
                    }
                    catch (Exception e) {
                        // dependent LOV data not present in get response
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.warning("XXX: Exception processing dependent LOVs while faulting in");
                        }
                        if (logger.isLoggable(Level.WARNING)) {
                            e.printStackTrace();
                        }
                    }
                }
                dependentOnValue = getXXX(dependentOn);
                
                Attribute dependentOnAttribute= adfbcTypeDef.getAttribute(dependentOn);
                
                         
                if (dependentOnAttribute != null) {
                    ArrayList<PersistenceObject> dependentOnValuesCollection = (ArrayList<PersistenceObject>)get(dependentOnAttribute.getLov().getChildRef());
                    Object key = getXXX(dependencies[lovResourcePath.size() - lovResourcePathIndex - 1]);
                        
                    if (dependentOnValuesCollection != null) {
                        for (PersistenceObject dependentOnLOVPO: dependentOnValuesCollection)  {
                            String source = ((AdfBCLov.AttributeMap)dependentOnAttribute.getLov().getAttributeMap().get(0)).getSource();
                            if("BusinessUnitId".equalsIgnoreCase(source)) 
                            {
                                source = "BUId";
                            }
                            Object value = dependentOnLOVPO.getXXX(source) ;
                            try {
                                if (String.valueOf(dependentOnValue).equals(String.valueOf(value))) {
                                    // The key becomes the last segment of the matching parent LOV
                                    // row's self link. For example ".../BUs/204" gives key "204".
                                    // When no row matches, the raw dependent value stays as the
                                    // key.
                                    String dependentOnLOVPOHref = dependentOnLOVPO.getSelfLink().getHref();
                                    if (dependentOnLOVPOHref != null) {
                                        String[] parts = dependentOnLOVPOHref.split("/");
                                         // Last part, after final forward slash
                                        key = parts[parts.length - 1];
                                    }
                                }
                            } catch (Exception e) {
                                // We don't have the parent field. We will get something back but most likely unfiltered data
                            }
                        }
                    }

                    // If we don't have a key, that is usually the dependent attribute is still null, then return an
                    // empty list
                    if ((key == null) || ("".equals(key)) || ("(none)".equalsIgnoreCase(String.valueOf(key)))) {
                        // Just got a blank string back (or null), assume defaulted field not set
                        return new CollectionOfPersistenceObjects();
                    }


                    url += "/"+key+"/child/";
                    url += lovResourcePath.get(lovResourcePathIndex).getResource();
                    
                    // The filter is applied only to the last path element.
                    if(lovResourcePathIndex == lovResourcePath.size()-1 && lovResourcePath.get(lovResourcePathIndex).getFilter() != null) {
                        url += lovResourcePath.get(lovResourcePathIndex).getFilter();
                    }
                }
            }
    
        } else {
            if (lovResourcePath.get(0).getFilter() != null) {
                url += lovResourcePath.get(0).getFilter();
    
                String[] urlArray = url.split("/");
                String lastPartOfUrl = urlArray[urlArray.length - 1];
                // For this one lookup resource, the query is narrowed to interactive channel
                // types.
                if ("svcChannelTypeLookups?finder=IsActiveIsEnabledFinder".equals(lastPartOfUrl)) {
                    // Only interactive channel types.
                    url +="&q=InteractiveFlag=true";
                }
            }
        }
        
        // Append the optional query filter
        if ( null != optionalQueryPart ) {
            String queryPartStr = optionalQueryPart.toString();
            // A query part containing "null" anywhere is dropped, which also drops real values
            // that merely contain that text.
            if ( null != queryPartStr &&  false == queryPartStr.isEmpty() && false == queryPartStr.contains("null")) {
                if (!url.contains("?")) {
                    url += "?q=" + queryPartStr;
                } else {
                    url += "&q=" + queryPartStr;
                }
            }
        }
        
        // The row limit is always appended, using "?" or "&" depending on whether the URL already
        // has a query.
        if (!url.contains("?")) {
            url += "?limit=500";
        } else {
            url += "&limit=500";
        }
        
        ModelStats.getInstance().startTransaction("Fault in lov "+url);
        ArrayList<PersistenceObject> fakeArray  = getChildObjects(url, null, true, isNullable);
        ModelStats.getInstance().endTransaction();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Successfully faulted in lov "+url);
        }
        return fakeArray;
    }

    private JSONArray _populateChildWithTargetRelation(String childName, String targetResource) {
        int childIndex = getSelfLink().getHref().indexOf("child");

        // For a child resource, the parent URL is cut just before "/child"; an index of 0 or less
        // keeps the full self link.
        String parentUrl = childIndex > 0 ? getSelfLink().getHref().substring(0, childIndex-1) : getSelfLink().getHref();

        String url = UrlUtil.getURIForChildWithTargetResource(parentUrl, childName, targetResource);

        if (logger.isLoggable(Level.INFO)) {
            logger.info("XXX Successfully faulted in child with target relationship "+url);
        }
        
        if(url == null )
            return null;

        ModelStats.getInstance().startTransaction("Fault in child with target resource " + url);
        JSONArray fakeArray  = _getChildObjectWithTargetResource(url);
        ModelStats.getInstance().endTransaction();
        if (logger.isLoggable(Level.INFO)) {
            logger.info("xxxx fake array in poourlate childget relation : "+fakeArray);
        }
        return fakeArray;
    }

    /**
     * Checks whether the attribute is one of this object's child fields in the
     * parent type definition.
     *
     * @param attributeName - the name of the attribute whose parent needs to be
     *                      checked
     * @return - true if attribute or if we cannot determine the parent shape;
     *          otherwise, false
     */
    protected boolean childAttributeInParentShape(String attributeName) {
        if (parentTypeDefinition == null) {
            // This is the root object, so all the attributes are in its shape.
            return true;
        }

        // Child fields are looked up under this object's type name in the parent definition; an
        // unknown type returns false.
        String[] childFields = (String[]) parentTypeDefinition.getChildFields().get(definition.getTypeName());
        if (childFields != null) {
            for (int i=0; i<childFields.length; i++) {
                if (childFields[i].equals(attributeName)) {
                    // Found it
                    return true;
                }
            }
        }

        return false;
    }
}
