/*
 * Loads saved-search definitions for each record type from an XML file in the app's active storage
 * directory and picks which saved search is the default for a type. A lazily created single
 * instance holds the results: the first call to getSavedSearchesForShapedType runs
 * loadSavedSearches once, which fills allSavedSearches and defaultSavedSearches on the instance
 * and sharedSavedSearchesTypes in a static map. getDefaultSavedSearch first redirects a related
 * shape to the type it was declared under, then lets a JSON preference kept through TypeLibrary
 * replace the XML default. markSavedSearchAsDefault writes into that same JSON preference.
 */
package oracle.apps.mobile.ui.bean;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.Utility;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.savedSearch.SavedSearch;
import oracle.apps.mobile.persistence.savedSearch.SavedSearchAttribute;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SavedSearchBean {

    /**
     * The constructor's assignment runs after the field initializer that sets allSavedSearches to
     * null, so a newly built instance always holds an empty map rather than null.
     */
    private SavedSearchBean() {
        super();
        allSavedSearches = new HashMap<String, Map>();        
    }

    /**
     * Keyed by shape type name; each value is a LinkedHashMap from saved-search name to
     * SavedSearch, though the raw Map type does not enforce this.
     */
    public Map<String, Map> allSavedSearches = null;
    /**
     * Set in the finally block of loadSavedSearches, so a load that fails or finds no file is not
     * retried by getSavedSearchesForShapedType.
     */
    public boolean initialized = false;
    private static String XML_DEF_CONFIG = ".adf/META-INF/savedSearchDef.xml";
    private static Document document = null;
    private static SavedSearchBean savedSearch_instance = null;
    private static Map<String, String> sharedSavedSearches = new HashMap<String, String>();

    // Map of <relatedShapetype, shapetype> created by shape-related saved searches
    private static Map<String, String> sharedSavedSearchesTypes = new HashMap<String, String>();
    /**
     * Preference key under which one JSON object maps each shape type to the name of its
     * user-chosen default saved search.
     */
    public static final String saved_search_preference = "default_saved_searches";

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(SavedSearchBean.class);

    /**
     * The first call builds the instance; after reset() the next call builds a fresh one with
     * empty per-instance maps, while the static maps keep their entries.
     */
    public static SavedSearchBean getInstance() {
        if (savedSearch_instance == null) {
            savedSearch_instance = new SavedSearchBean();
        }
        return savedSearch_instance;
    }

    /**
     * Returns null for a type the file does not declare, and for any type not reached before a
     * load error stopped parsing.
     */
    public Map<String, SavedSearch> getSavedSearchesForShapedType(String shapedType) {
        if (!initialized) {
            loadSavedSearches();
        }
        return allSavedSearches.get(shapedType);
    };

    public boolean initializing  = false;

    /**
     * Default saved-search name per shape type, taken from the XML "default" attribute and
     * possibly replaced by a role-based defaultForRoles entry during the same load.
     */
    private Map<String,String> defaultSavedSearches = new HashMap<String,String>();
    
    /**
     * Walks every shapedType element, builds one SavedSearch per qualifying savedSearch child, and
     * stores the active ones under the type name, plus copies under the related shape name when
     * one is given.
     */
    public void loadSavedSearches() {

        try {
            ModelStats.getInstance().startTransaction("Parse savedSearchDef.xml");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            // A null stream means the file is absent; the method then leaves every map empty but
            // still marks itself initialized.
            InputStream is = null;
            is = Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() +
                                                     "/" + XML_DEF_CONFIG);

            //for these saved searches we will override their predefined finders
            final String[] OVERRIDE_SS_NAMES = {"MyOpenOpportunities",
                "OpenOpportunitiesWhereIAmOnTheTeam", "MyOpenLeads",
                "OpenLeadsWhereIamOnTheTeam"};

            if (is != null) {
            // The parsed DOM is kept in a static field, so it outlives reset() and is replaced on
            // the next load.
            document = db.parse(is);
                // The timing transaction is ended only once parsing has succeeded.
                ModelStats.getInstance().endTransaction();
            // getElementsByTagName returns matching descendants at any depth, not only direct
            // children of the root.
            NodeList savedSearchTypeList =
                document.getDocumentElement().getElementsByTagName("shapedType");

            if (savedSearchTypeList != null) {
                for (int i = 0; i < savedSearchTypeList.getLength(); i++)
                {

                    // A LinkedHashMap keeps saved searches in the order they appear in the XML
                    // file.
                    Map<String,SavedSearch> savedSearches = new LinkedHashMap<String,SavedSearch>();
                    Node astnode = savedSearchTypeList.item(i);                    
                    
                    if (astnode != null && astnode.getNodeType() == Node.ELEMENT_NODE &&
                        "shapedType".equals(astnode.getNodeName())) {
                        // The name and resource attributes must be present; if either is missing,
                        // getNamedItem returns null, the resulting exception is caught below, and
                        // no later types are loaded, while types already stored remain.
                        String shapedName =
                            astnode.getAttributes().getNamedItem("name").getNodeValue();
                        String resource =
                            astnode.getAttributes().getNamedItem("resource").getNodeValue();                        
                        
                        String relatedShapeName = null;
                        if ((astnode.getAttributes().getNamedItem("relatedShape")) !=null) {
                            relatedShapeName = astnode.getAttributes().getNamedItem("relatedShape").getNodeValue();
                            // Records which type a related shape borrows its saved searches from,
                            // so default lookups on the related shape resolve to the owning type.
                            sharedSavedSearchesTypes.put(relatedShapeName,shapedName);
                        }
                        
                        if (astnode.getAttributes().getNamedItem("default") !=null) {
                            String defaultSearch = astnode.getAttributes().getNamedItem("default").getNodeValue();
                            defaultSavedSearches.put(shapedName, defaultSearch);
                        }                                           
                        Element elem = (Element)astnode;    
                                                   
                        // Collects savedSearch descendants of this shapedType only, in document
                        // order.
                        NodeList ootbList = elem.getElementsByTagName("savedSearch");                      
                        // Holds copies of this type's active saved searches for the related shape,
                        // if one is declared.
                        Map<String,SavedSearch> relatedShapeSearches = new LinkedHashMap<String,SavedSearch>();
                        // Makes sure only the first active saved search whose defaultForRoles
                        // condition holds becomes the default for this type.
                        boolean defaultForRolesSet = false;
                        for (int j = 0; j < ootbList.getLength(); j++)
                        {
                            
                            Node ootbNode = ootbList.item(j);
                            if (ootbNode != null && ootbNode.getNodeType() == Node.ELEMENT_NODE &&
                                "savedSearch".equals(ootbNode.getNodeName())) {
                                
                                SavedSearch ss = new SavedSearch();
                                ss.setResourceName(resource);
                              Element ootbElem = (Element) ootbNode;
                                                                    
                              // DOM getAttribute returns an empty string when the attribute is
                              // absent, so a saved search with no condition attribute is always
                              // included.
                              String condition = ootbElem.getAttribute("condition");
                                // use the saved search if it has no condition or its role condition holds
                              if (condition == null || condition.isEmpty() || (condition != null && condition.startsWith("$UserRole") && ConditionEvaluator.evaluateRole(condition))){
    
                                  // The saved-search name becomes the key in both result maps, so
                                  // a later entry with the same name replaces an earlier one.
                                  ss.setName(ootbNode.getAttributes().getNamedItem("name").getNodeValue());
                                  // The name is looked up as a translation key first; only when
                                  // that gives an empty string is the displayLabel attribute used,
                                  // and with neither the label stays unset.
                                  String ssDisplayLabel = oracle.apps.mobile.util.Utility.getApplicationTranslatedString(ootbNode.getAttributes().getNamedItem("name").getNodeValue());
                                  if(ssDisplayLabel.isEmpty()){
                                      if (ootbNode.getAttributes().getNamedItem("displayLabel") != null) {
                                          ss.setDisplayLabel(ootbNode.getAttributes().getNamedItem("displayLabel").getNodeValue());
                                      }                                    
                                  }
                                  else {
                                      ss.setDisplayLabel(ssDisplayLabel);
                                  }
                                                             

                                  if (ootbNode.getAttributes().getNamedItem("finder") != null) {
                                      ss.setFinderName(ootbNode.getAttributes().getNamedItem("finder").getNodeValue());
                                  }                                  
                                
                                  // Any value other than "false", ignoring case, counts as active;
                                  // for example "FALSE" makes the search inactive while "no"
                                  // leaves it active, and an absent attribute means active.
                                  if (ootbNode.getAttributes().getNamedItem("active") !=null) {
                                      Boolean active = !ootbNode.getAttributes().getNamedItem("active").getNodeValue().equalsIgnoreCase("false");
                                      ss.setActive(active);
                                  }
                                  else {
                                      ss.setActive(true);
                                  }

                                  // Only a non-blank defaultForRoles on an active saved search is
                                  // considered, and only while no earlier search in this type has
                                  // already set the role default.
                                  String defaultForRoles = ootbElem.getAttribute("defaultForRoles");
                                  if ((defaultForRoles != null && !defaultForRoles.trim().isEmpty()) &&
                                      ss.getActive() && !defaultForRolesSet) {
                                      if (defaultForRoles.startsWith("$DefaultForRoles") &&
                                    ConditionEvaluator.evaluateRole(defaultForRoles)) {
                                         // This replaces the static default for this type; a
                                         // default the user stored in preferences still wins.
                                         defaultSavedSearches.put(shapedName, ootbElem.getAttribute("name"));
                                         defaultForRolesSet = true;
                                      }
                                  }
                                
                                  //Set into provided Saved Search all attributes                                   
                                
                                   //override the default finders of OOTB saved searches that are not updatable

                                   //
                                   // REST API versions above 13.18.5 do not need this override
                                   //

                                   String ssNameForWorkaround =  ootbNode.getAttributes().getNamedItem("name").getNodeValue();
                                   // The updatable attribute is read without a null check, so
                                   // every savedSearch element reaching this point is expected to
                                   // carry it.
                                   String updatableSS =  ootbNode.getAttributes().getNamedItem("updatable").getNodeValue();
                                   // The hard-coded finder applies only when the version check
                                   // returns false, the name is one of the four listed, and
                                   // updatable is exactly "false"; in that case the XML attribute
                                   // children of the saved search are not read at all.
                                   if (!this.isRestApiAboveR131805() && Arrays.asList(OVERRIDE_SS_NAMES).contains(ssNameForWorkaround) && "false".equals(updatableSS)){
                                       if ("MyOpenOpportunities".equals(ssNameForWorkaround) || "OpenOpportunitiesWhereIAmOnTheTeam".equals(ssNameForWorkaround)) {
                                           // Both opportunity searches share the same finder and
                                           // four finder attributes; only the record-set value
                                           // differs between them, and the two date attributes are
                                           // added without values.
                                           ss.setFinderName("MyOpportunitiesFinder");
                                           SavedSearchAttribute ssa = new SavedSearchAttribute();
                                           ssa.setName("RecordSet");
                                           ssa.setFinderAttribute("RecordSet");
                                           ssa.setOperator("EQUALS");

                                           if ("MyOpenOpportunities".equals(ssNameForWorkaround)) {
                                               ssa.setValue("MYOPTIES");
                                           }
                                           else {ssa.setValue("MYSALESTEAMOPTIES");}

                                           ss.getFinderAttributes().add(ssa);

                                           SavedSearchAttribute ssa2 = new SavedSearchAttribute();
                                           ssa2.setName("EffectiveDate");
                                           ssa2.setFinderAttribute("EffectiveBeginDate");
                                           ssa2.setOperator("EQUALS");

                                           ss.getFinderAttributes().add(ssa2);

                                           SavedSearchAttribute ssa3 = new SavedSearchAttribute();
                                           ssa3.setName("EffectiveDate");
                                           ssa3.setFinderAttribute("EffectiveEndDate");
                                           ssa3.setOperator("EQUALS");

                                           ss.getFinderAttributes().add(ssa3);

                                           SavedSearchAttribute ssa4 = new SavedSearchAttribute();
                                           ssa4.setName("OptyStatusCode");
                                           ssa4.setFinderAttribute("OptyStatusCode");
                                           ssa4.setOperator("EQUALS");
                                           ssa4.setValue("OPEN");

                                           ss.getFinderAttributes().add(ssa4);
                                       }
                                       else if ("MyOpenLeads".equals(ssNameForWorkaround) || "OpenLeadsWhereIamOnTheTeam".equals(ssNameForWorkaround)) {
                                           // Both lead searches share one finder with four finder
                                           // attributes; the record-set value depends on the name,
                                           // the creation-date bounds are literal strings stored
                                           // as given, and the status attribute has no value.
                                           ss.setFinderName("MyLeadsFinder");
                                           SavedSearchAttribute ssa = new SavedSearchAttribute();
                                           ssa.setName("RestRecordSet");
                                           ssa.setFinderAttribute("RestRecordSet");
                                           ssa.setOperator("EQUALS");

                                           if ("MyOpenLeads".equals(ssNameForWorkaround)) {
                                               ssa.setValue("MYLEADS");
                                           }
                                           else {ssa.setValue("MYSALESTEAMLEADS");}

                                           ss.getFinderAttributes().add(ssa);

                                           SavedSearchAttribute ssa2 = new SavedSearchAttribute();
                                           ssa2.setName("CreationDate");
                                           ssa2.setFinderAttribute("RestCreationDateLower");
                                           ssa2.setOperator("EQUALS");
                                           ssa2.setValue("[$sysdate-90]");

                                           ss.getFinderAttributes().add(ssa2);

                                           SavedSearchAttribute ssa3 = new SavedSearchAttribute();
                                           ssa3.setName("CreationDate");
                                           ssa3.setFinderAttribute("RestCreationDateUpper");
                                           ssa3.setOperator("EQUALS");
                                           ssa3.setValue("[$sysdate+0]");

                                           ss.getFinderAttributes().add(ssa3);

                                           SavedSearchAttribute ssa4 = new SavedSearchAttribute();
                                           ssa4.setName("StatusCode");
                                           ssa4.setFinderAttribute("RestStatusCode");
                                           ssa4.setOperator("EQUALS");

                                           ss.getFinderAttributes().add(ssa4);
                                       }
                                   }
                                   else
                                   {
                                       // Each attribute child becomes a SavedSearchAttribute;
                                       // children that carry finderAttribute go to the finder
                                       // list, all others to the search list.
                                       NodeList ootbAttributeList = ootbElem.getElementsByTagName("attribute");
                                       if (ootbAttributeList != null) {
                                           for (int k = 0; k < ootbAttributeList.getLength(); k++)
                                           {

                                               Node ootbAttributeNode = ootbAttributeList.item(k);
                                               if (ootbAttributeNode != null) {
                                                   SavedSearchAttribute ssa = new SavedSearchAttribute();
                                                   if (ootbAttributeNode.getAttributes().getNamedItem("name")!=null){
                                                       ssa.setName(ootbAttributeNode.getAttributes().getNamedItem("name").getNodeValue());
                                                   }
                                                   if (ootbAttributeNode.getAttributes().getNamedItem("finderAttribute")!= null) {
                                                       ssa.setFinderAttribute(ootbAttributeNode.getAttributes().getNamedItem("finderAttribute").getNodeValue());
                                                   }
                                                   if (ootbAttributeNode.getAttributes().getNamedItem("operator")!= null) {
                                                       ssa.setOperator(ootbAttributeNode.getAttributes().getNamedItem("operator").getNodeValue());
                                                   }
                                                   if (ootbAttributeNode.getAttributes().getNamedItem("value")!= null) {
                                                       ssa.setValue(ootbAttributeNode.getAttributes().getNamedItem("value").getNodeValue());
                                                   }
                                                   
                                                   if (ootbAttributeNode.getAttributes().getNamedItem("finderAttribute")!= null) {
                                                       ss.getFinderAttributes().add(ssa);
                                                   }
                                                   else{
                                                        ss.getSearchAttributes().add(ssa);
                                                   }
                                               }
                                           }
                                          
                                       }
                                   }
                                                                       
                                   // Inactive saved searches are dropped here, so they appear in
                                   // neither the type's map nor the related shape's map.
                                   if(ss.getActive()){                                       
                                       savedSearches.put(ss.getName(),ss);
                                       
                                       if (relatedShapeName != null && (relatedShapeName.length() > 0) ) {
                                           // The related shape gets a copy built by SavedSearch's
                                           // copy constructor, so setting its finder below does
                                           // not alter the original.
                                           SavedSearch ssRelated = new SavedSearch(ss);
                                           if (ootbNode.getAttributes().getNamedItem("finderForRelatedShape") !=null) {
                                               ssRelated.setFinderName(ootbNode.getAttributes().getNamedItem("finderForRelatedShape").getNodeValue());
                                           }
                                           relatedShapeSearches.put(ssRelated.getName(), ssRelated);
                                       }                                           
                                   }                                   
                              }
                            }
                        }

                          // A type with no qualifying saved searches still gets an empty map, and
                          // a repeated shapedType name replaces the map stored earlier.
                          allSavedSearches.put(shapedName,savedSearches);                                        
                        //Related Shape saved searches
                        if (relatedShapeSearches.size() > 0) {
                            // Stored only when at least one active search was copied, and it
                            // replaces any map already held under that related shape name.
                            allSavedSearches.put(relatedShapeName,relatedShapeSearches);
                        }     
                    }
                }
            }
            }
        } catch (Exception e) {
            // The exception is logged without its details and not rethrown, so callers see only
            // partly filled or empty maps.
            if(logger.isLoggable(Level.WARNING)){
                logger.warning("Exception while trying to load saved searches");
            }
        } finally {
            // Marks the load as done whether it succeeded or not, so getSavedSearchesForShapedType
            // does not parse again.
            initialized = true;
        }
    }

    /**
     * Only the instance reference is cleared; the static related-shape map and parsed document are
     * kept.
     */
    public static void reset() {
        savedSearch_instance = null;
    }

    /**
     * Reads the app version as dot-separated integers and uses the second, third and fourth parts
     * as release, release version and version.
     */
    public boolean isRestApiAboveR131805() {
        ApplicationInformation appInfo = AdfmfContainerUtilities.getApplicationInformation();
        String restApiVersion = appInfo.getVersion();
        // Pattern.quote is needed because split takes a regular expression, in which a bare "."
        // would match any character.
        String[] array = restApiVersion.split(Pattern.quote("."));
        // The version must have at least four dot-separated parts with numeric values in positions
        // two to four, otherwise an index or number-format exception is thrown to the caller.
        int release = Integer.parseInt(array[1]);
        int relversion = Integer.parseInt(array[2]);
        int version = Integer.parseInt(array[3]);
        int maaVersion= 1;
        if (array.length>4) {
            maaVersion = Integer.parseInt(array[4]);
        }
        // Example: a version with parts x.13.18.6 gives release 13, relversion 18 and version 6
        // and returns true, while x.13.18.5 returns false because version 5 is not above 5.
        return ((release>13 || ((release== 13) && ((relversion > 18) || (relversion==18 && version > 5))) || (relversion > 18)));
    }
    
    /**
     * The stored preference wins over the XML default; the result is null when neither has an
     * entry for the type.
     */
    public String getDefaultSavedSearch( String shapedType ) {
        //In case we are working with a saved search type shared with another saved search type, the default is stored against original shape type but not 
        //against relatedShape saved search.
        if (sharedSavedSearchesTypes.containsKey(shapedType)) {
            // A related shape is resolved to the owning type, because defaults are always stored
            // and read under that owning type.
            shapedType = sharedSavedSearchesTypes.get(shapedType);
        }
        String defaultSearch=defaultSavedSearches.get(shapedType);               
        // The preference is read from the database on every call, so a change made by
        // markSavedSearchAsDefault shows up immediately.
        String response = TypeLibrary.getInstance().getPreferenceFromDB(saved_search_preference);

        if ( response!= null && response.length()>0) {
            JSONObject responseJson = oracle.apps.mobile.util.Utility.readJsonFromString(response);
            // isNull is true both when the key is missing and when it maps to JSON null, and in
            // either case the XML default is kept.
            if (responseJson != null && !responseJson.isNull(shapedType)) {
                defaultSearch=responseJson.getString(shapedType);
            }
        }
        return defaultSearch;
    }    
    
    /**
     * Saves the user's default saved search for a type in the shared JSON preference, resolving a
     * related shape to its owning type first.
     */
    public void markSavedSearchAsDefault( String shapedType, String savedSearchName) {
        //In case we are working with a saved search type shared with another saved search type, the default is stored against original shape type but not 
        //against relatedShape saved search.
        if (sharedSavedSearchesTypes.containsKey(shapedType)) {
            shapedType = sharedSavedSearchesTypes.get(shapedType);
        }
        String response = TypeLibrary.getInstance().getPreferenceFromDB(saved_search_preference);
        String payload=null;
        if ( response== null || response.length() == 0) {
            // With no stored preference yet, the payload is a new JSON object with a single entry
            // for this type.
            payload="{\"" + shapedType + "\" : \"" + savedSearchName + "\"}";
        }
        else {
            JSONObject responseJson = oracle.apps.mobile.util.Utility.readJsonFromString(response);
            // put replaces any earlier default for this type and keeps the entries for other
            // types.
            responseJson.put(shapedType,savedSearchName);
            payload=responseJson.toString();
        }
        TypeLibrary.getInstance().setPreferenceInDB(saved_search_preference,payload);

    }
}
