/*
 * Reads the application configuration XML from the app's active storage directory into shared
 * in-memory stores. It builds three stores: an ordered list of default landing features, a
 * settings map (API keys, language and feature flags) and an offline settings map (an object
 * traversal tree, package configuration and sync flags). getInstance builds the singleton lazily,
 * and its constructor parses the whole file once. reset clears the singleton and all three stores
 * so the next getInstance parses the file again. Default feature lookup walks the parsed features
 * in document order and returns the first whose condition holds for the user's roles or for demo
 * mode.
 */
package oracle.apps.mobile.ui.bean;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every nested configuration type is an inner, non-static class, so each instance belongs to an
 * ApplicationConfiguration. The loader creates them from inside the singleton, and callers only
 * read them through getters.
 */
public class ApplicationConfiguration {

    /**
     * Holds the default feature entries in document order. Only loadApplicationConfiguration fills
     * it, and _getDefaultFeature scans it from the front, so position in the XML decides priority.
     */
    private static ArrayList<ApplicationConfiguration.Feature> defaultFeatureList = null;
    /**
     * Offline values keyed by name: objectTraversal, packageConfig, id, enabled, conflictPolicy,
     * dataFetchPolicy, syncInterval, writeEnabled, writeWhenNetworkAvailable, attachmentSize,
     * mergeTransaction, allowDeferredWrites, maxRetryCount, ttl and manualSync. Values mix
     * Strings, Booleans, Integers and objects, so readers must cast by key. The map is null after
     * reset until getInstance runs again.
     */
    public static Map offlineSettings = null;
    /**
     * General settings keyed by name: id, apiKeys (a map from key name to ApiKey), language,
     * trackUsage, trackUsageInRegion and elasticSearchEnabled. enableScripts is added only when
     * its attribute is present. Code that reads this field directly after reset must call
     * getInstance first, because reset leaves it null.
     */
    public static Map settings = null;
    /**
     * Used only for the two warnings logged when settings parsing fails.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ApplicationConfiguration.class);

    /**
     * Serves as both the upper bound and the fallback for the attachment count that
     * setAttachmentSize stores.
     */
    private static final int MAX_ATTACHMENTS_ALLOWED = 10;

    /**
     * Marks a feature condition that lists roles inside braces; _evaluateRole checks those roles.
     */
    private static String CONDITION_USER_ROLE = "$UserRole";
    /**
     * Sends a condition to _evaluateGroovy.
     */
    private static String CONDITION_GROOVY = "$Groovy";
    /**
     * A condition exactly equal to this value makes the feature apply only while demo mode is on.
     */
    private static String CONDITION_DEMO_MODE = "DemoMode";
    public static final String SETTINGS_ENABLE_SCRIPTS = "enableScripts";
    public static final String ATTR_ATTACHMENT_SIZE = "attachmentSize";
    /**
     * Null until the first getInstance call, and null again after reset.
     */
    private static ApplicationConfiguration _applicationConfiguration = null;
    
    /**
     * The constructor is private, so getInstance is the only way to build an instance. Parsing
     * happens here, so whichever call first creates the instance pays for reading and parsing the
     * file.
     */
    private ApplicationConfiguration() {
        super();
        loadApplicationConfiguration();
    }
    
    /**
     * Returns the shared instance, building it and parsing the configuration file when none exists
     * yet.
     */
    public static ApplicationConfiguration getInstance(){
        if(_applicationConfiguration == null) {
            _applicationConfiguration = new ApplicationConfiguration();
        }
        return _applicationConfiguration;
    }
    
    // Reset configurations to force reload from the disk.
    public static void reset() {
        // The instance and all three stores must be cleared together. loadApplicationConfiguration
        // creates fresh containers only for stores that are null, so a store left set would have
        // the next load append to its old entries, for example listing every default feature
        // twice.
        _applicationConfiguration = null;
        defaultFeatureList = null;
        offlineSettings =  null;
        settings = null;
    }

    /**
     * This method loads the default features, the general settings and the
     * offline settings from the application configuration file.
     */
    private void loadApplicationConfiguration() {
        // Each store is created only when it is missing. After reset all three are null, so each
        // full reload starts from empty containers.
        if (defaultFeatureList == null)
            defaultFeatureList = new ArrayList();
        if (offlineSettings == null)
            offlineSettings = new HashMap();
        
        if (settings == null)
            settings = new HashMap();
        
        // Any exception not caught by the inner handlers, such as a missing file or malformed XML,
        // is swallowed by the outer catch. Parsing then stops at the point of failure, and the
        // stores keep whatever was added before it, which may be nothing.
        try {
            // The path is built from the active storage directory at load time, so the file read
            // depends on which directory is active when the first getInstance runs.
            InputStream in =
                Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() +
                                                    "/.adf/META-INF/applicationConfiguration.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                // These two settings stop the parser from pulling in outside content that general
                // or parameter entities refer to. A parser that does not support a feature throws
                // here, and the empty catch lets parsing go on without that setting.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception featureException) {
            }
            // Entity references stay as reference nodes instead of being replaced by their text.
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(in);
            // normalize merges adjacent text nodes, so the child walks below see one text node per
            // run of text.
            doc.getDocumentElement().normalize();

            // Each defaultFeature element may hold several features, and every element child
            // becomes one Feature whatever its tag name. getAttribute returns an empty string for
            // an absent attribute, not null, so a feature with no condition has an empty condition
            // and matches unconditionally in _getDefaultFeature.
            NodeList nList = doc.getElementsByTagName("defaultFeature");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                NodeList childNodes = nNode.getChildNodes();
                for (int featureNodeIndex = 0; featureNodeIndex < childNodes.getLength(); featureNodeIndex++) {
                    Node featureNode = childNodes.item(featureNodeIndex);
                    // The element check skips whitespace text and comments between feature
                    // entries.
                    if (featureNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element)featureNode;
                        Feature feature = new Feature();
                        feature.setId(eElement.getAttribute("id"));
                        feature.setCondition(eElement.getAttribute("condition"));
                        feature.setFeature(eElement.getAttribute("feature"));
                        feature.setType(eElement.getAttribute("type"));
                        // Add into a list
                        defaultFeatureList.add(feature);
                    }
                }
            }
            // Parse general settings
            try{
                // Every settings element at any depth is read. When there are several, each writes
                // into the same shared map, and later ones overwrite earlier keys.
                nList = doc.getElementsByTagName("settings");
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        
                        Element eElement = (Element)nNode;
                        // A new map is made for each settings element. Keys are apiKey names, so
                        // two keys with the same name keep only the one read last, and keys
                        // without a name share the empty-string key.
                        Map<String,ApiKey> apiKeyMap = new HashMap<String,ApiKey>();
                        // A failure while reading apiKeys or language is logged and skipped. The
                        // id and whatever keys were collected before the failure are still stored
                        // below.
                        try {
                            if (eElement.getElementsByTagName("apiKeys") != null)
                            {
                                NodeList apiKeysNodeList = eElement.getElementsByTagName("apiKeys");
                                if (apiKeysNodeList != null && apiKeysNodeList.getLength() > 0) {
                                    // Only the first apiKeys element is used. The apiKey search
                                    // inside it covers all of its descendants, not just its direct
                                    // children.
                                    Node apiKeys = apiKeysNodeList.item(0);
                                    if (apiKeys.getNodeType() == Node.ELEMENT_NODE) {
                                        Element apiKeysElement = (Element)apiKeys;
                                        NodeList apiKeyNodeList = apiKeysElement.getElementsByTagName("apiKey");
                                        for (int apiKeyNodeIndex = 0; apiKeyNodeIndex < apiKeyNodeList.getLength(); apiKeyNodeIndex++) {
                                            Node apiKeyNode = apiKeyNodeList.item(apiKeyNodeIndex);
                                            if (apiKeyNode.getNodeType() == Node.ELEMENT_NODE) {
                                                Element apiKeyElement = (Element)apiKeyNode;
                                                ApiKey apiKey = new ApiKey();
                                                apiKey.setId(apiKeyElement.getAttribute("id"));
                                                apiKey.setName(apiKeyElement.getAttribute("name"));
                                                apiKey.setValue(apiKeyElement.getAttribute("value"));
                                                apiKey.setConnection(apiKeyElement.getAttribute("connection"));
                                                apiKeyMap.put(apiKey.getName(), apiKey);
                                            }
                                        }
                                    }
                                }
                            }
                            if (eElement.getElementsByTagName("language") != null)
                            {
                                NodeList languageNodeList = eElement.getElementsByTagName("language");
                                if (languageNodeList != null && languageNodeList.getLength() > 0) {
                                    // Only the first language element is used.
                                    // Boolean.parseBoolean reads anything other than a
                                    // case-insensitive true as false, including an absent
                                    // attribute.
                                    Node languageNode = languageNodeList.item(0);
                                    if (languageNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element languageElement = (Element)languageNode;
                                        Language language = new Language();
                                        language.setDeviceLanguage(Boolean.parseBoolean(languageElement.getAttribute("deviceLanguage")));
                                        language.setGlobalOverride(Boolean.parseBoolean(languageElement.getAttribute("globalOverride")));
                                        language.setGlobalOverrideLanguage(languageElement.getAttribute("globalOverrideLanguage"));
                                        // Stored as a Language object, so readers cast the value
                                        // under the language key.
                                        settings.put("language", language);
                                    }
                                }
                            }
                        }
                        catch(Exception ex) {
                            logger.warning("Exception in parsing apiKeys within settings");
                        }
                        // The id is the raw attribute string, and it is empty when the attribute
                        // is absent.
                        settings.put("id", eElement.getAttribute("id"));
                        // Always stored, even when no apiKeys element exists; in that case the map
                        // is empty.
                        settings.put("apiKeys", apiKeyMap);

                        // getAttribute returns an empty string, never null, for an absent
                        // attribute, and Boolean.valueOf reads an empty string as false. A missing
                        // trackUsage therefore gives false, the same as the default. Only a
                        // case-insensitive true gives true.
                        boolean trackUsage = false;
                        try {
                            if(eElement.getAttribute("trackUsage") != null) {
                            trackUsage = Boolean.valueOf(eElement.getAttribute("trackUsage"));
                            }
                        }
                        catch (Exception e) {
                            trackUsage = false;
                        }
                        settings.put("trackUsage", trackUsage);
                        // Stored as the raw string, so an absent attribute shows up as an empty
                        // string rather than a missing key.
                        settings.put("trackUsageInRegion", eElement.getAttribute("trackUsageInRegion"));

                        // This key is put only when the attribute exists, so readers must treat a
                        // missing key as its own case. The stored value is true only for a
                        // case-insensitive true.
                        if(eElement != null && eElement.hasAttribute(SETTINGS_ENABLE_SCRIPTS)){
                            settings.put(SETTINGS_ENABLE_SCRIPTS, Boolean.valueOf(eElement.getAttribute(SETTINGS_ENABLE_SCRIPTS)));
                        }

                        // Follows the same rule as trackUsage: absent or any text other than true
                        // gives false.
                        boolean isElasticSearchEnabled = false;
                        try {
                            if(eElement.getAttribute("elasticSearchEnabled") != null) {
                            isElasticSearchEnabled = Boolean.valueOf(eElement.getAttribute("elasticSearchEnabled"));
                            }
                        }
                        catch (Exception e) {
                            isElasticSearchEnabled = false;
                        }
                        settings.put("elasticSearchEnabled", isElasticSearchEnabled);
                    }
                }
            }
            catch(Exception e) {
                logger.warning("Exception in parsing settings");
            }

            // Each offlineSettings element is read in two steps: first its direct element children
            // named objectTraversal or packageConfig (names compared ignoring case), then its own
            // attributes. With several offlineSettings elements, later ones overwrite earlier
            // keys.
            nList = doc.getElementsByTagName("offlineSettings");
            for (int temp = 0; temp < nList.getLength(); temp++) {
                Node nNode = nList.item(temp);
                NodeList offlineNodes = nNode.getChildNodes();
                for (int offlineIndex = 0; offlineIndex < offlineNodes.getLength(); offlineIndex++) {
                    Node offlineNode = offlineNodes.item(offlineIndex);
                    if (offlineNode.getNodeType() == Node.ELEMENT_NODE) {
                        // The two checks are separate ifs rather than else-if, but a node name can
                        // match only one of them.
                        if ("objectTraversal".equalsIgnoreCase(offlineNode.getNodeName()))
                        {
                            Element objectTraversalElement = (Element)offlineNode;
                            ObjectTraversal objectTraversalInstance = new ObjectTraversal();
                            // Saved searches are turned on only by a case-insensitive true; an
                            // absent value or any other text leaves them off.
                            objectTraversalInstance.setUseSavedSearch("true".equalsIgnoreCase(objectTraversalElement.getAttribute("useSavedSearch")));
                            try{
                                // An empty or absent traversalLimit falls back to 499, and a
                                // non-numeric value reaches 499 through the catch. For example,
                                // traversalLimit 200 gives 200, and abc gives 499.
                                objectTraversalInstance.setTraversalLimit(objectTraversalElement.getAttribute("traversalLimit").length() == 0 ? 499 : Integer.parseInt(objectTraversalElement.getAttribute("traversalLimit")));
                            }
                            catch(NumberFormatException nfe) {
                                objectTraversalInstance.setTraversalLimit(499);
                            }
                            objectTraversalInstance.setTraverseLOV("true".equalsIgnoreCase(objectTraversalElement.getAttribute("traverseLOV")));
                            // getElementsByTagName searches all descendants, so entity elements at
                            // any depth under objectTraversal are collected in document order.
                            NodeList entities = objectTraversalElement.getElementsByTagName("entity");
                            ArrayList<Entity> entitiesList = new ArrayList();
                            // Saved searches are loaded before the entity loop so the default
                            // lookups below have data to read. The initialized flag keeps the load
                            // from running twice.
                            SavedSearchBean savedSearchBean = SavedSearchBean.getInstance();
                            if (!savedSearchBean.initialized)
                                savedSearchBean.loadSavedSearches();
                            for (int entityIndex = 0; entityIndex < entities.getLength(); entityIndex++)
                            {
                                Node entityNode = entities.item(entityIndex);
                                if (entityNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element entityElement = (Element)entityNode;
                                    Entity entity = new ApplicationConfiguration.Entity();
                                    entity.setId(entityElement.getAttribute("id"));
                                    entity.setTypeName(entityElement.getAttribute("typeName"));
                                    entity.setOrderBy(entityElement.getAttribute("orderBy"));
                                    entity.setAlternateTypeName(entityElement.getAttribute("alternateTypeName"));
                                    // disabled is true only for a case-insensitive true, and a
                                    // disabled entity is still added to the list.
                                    entity.setDisabled("true".equalsIgnoreCase(entityElement.getAttribute("disabled")));
                                    NodeList queries = entityElement.getElementsByTagName("query");
                                    ArrayList<Query> queriesList = new ArrayList();
                                    boolean hasSavedSearch = false;
                                    // When saved searches are on and a default exists for the
                                    // entity type, that single search replaces every configured
                                    // query of the entity. The type name is tried first; the
                                    // alternate type name is tried only when it is non-empty and
                                    // the first lookup returned nothing.
                                    if (objectTraversalInstance.isUseSavedSearch())
                                    {
                                        String defaultSavedSearch = savedSearchBean.getDefaultSavedSearch(entity.getTypeName());
                                        if (entity.getAlternateTypeName() != null && entity.getAlternateTypeName().length() > 0 &&
                                            (defaultSavedSearch == null || defaultSavedSearch.length() == 0))
                                            defaultSavedSearch = SavedSearchBean.getInstance()
                                                                                .getDefaultSavedSearch(entity.getAlternateTypeName());
                                        if (defaultSavedSearch != null && defaultSavedSearch.length() != 0)
                                        {
                                            // set something to indicate saved search is set
                                            Query query = new Query();
                                            query.setId("defaultSavedSearch");
                                            // The name gets a $ss$ prefix in front of the saved
                                            // search name, so a default named Open becomes
                                            // $ss$Open with id defaultSavedSearch.
                                            query.setName("$ss$" + defaultSavedSearch);
                                            queriesList.add(query);
                                            hasSavedSearch = true;
                                        }
                                    }
                                    // Configured query elements are used only when saved searches
                                    // are off or no default was found. The cast holds because
                                    // getElementsByTagName returns only elements, and the search
                                    // covers all descendants of the entity, not just its direct
                                    // children.
                                    if (!hasSavedSearch)
                                    {
                                        for (int queryIndex = 0; queryIndex < queries.getLength(); queryIndex++)
                                        {
                                            Element queryElement = (Element)queries.item(queryIndex);
                                            Query query = new Query();
                                            query.setId(queryElement.getAttribute("id"));
                                            query.setName(queryElement.getAttribute("name"));
                                            queriesList.add(query);
                                        }
                                    }
                                    entity.setQueries(queriesList);

                                    // parseLovElement also searches all descendants, so LOV
                                    // elements inside this entity's related entities are collected
                                    // here too, each tagged with this entity's typeName.
                                    entity.setLOVsToBeFetched(parseLovElement(entityElement,entityElement.getAttribute("typeName")));

                                    // Related entities are read only from direct relatedEntities
                                    // children, and then recursively, which gives a tree below
                                    // each entity.
                                    entity.setRelatedEntities(_traverseRelatedEntity(entityElement));
                                    entitiesList.add(entity);
                                }
                            }
                            objectTraversalInstance.setEntities(entitiesList);
                            // Stored under objectTraversal; a later objectTraversal element
                            // replaces an earlier one.
                            offlineSettings.put("objectTraversal", objectTraversalInstance);
                        }
                        if ("packageConfig".equalsIgnoreCase(offlineNode.getNodeName()))
                        {
                            Element packageElement = (Element)offlineNode;
                            PackageConfig pc = new ApplicationConfiguration.PackageConfig();
                            pc.setVersion(packageElement.getAttribute("version"));
                            pc.setTargetType(packageElement.getAttribute("targetType"));
                            // The package's LOVs come from every LOVs element under packageConfig,
                            // and each LOV is tagged with the typeName of its own LOVs element.
                            ArrayList<Lov> lovs = readPackageLOVs(packageElement);
                            pc.setLOVsToBeFetched(lovs);
                            NodeList downloadPackageNodes =
                                packageElement.getElementsByTagName("downloadPackage");
                            // Download, upload and results packages are each found by a descendant
                            // search, so nesting depth under packageConfig does not matter.
                            ArrayList<DownloadPackage> downloadPackageList = new ArrayList();
                            for (int dpnIndex = 0; dpnIndex < downloadPackageNodes.getLength();
                                 dpnIndex++)
                            {
                                Node downloadPackageNode = downloadPackageNodes.item(dpnIndex);
                                if (downloadPackageNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element downloadPackageElement = (Element)downloadPackageNode;
                                    DownloadPackage dp = new ApplicationConfiguration.DownloadPackage();
                                    // Type codes are kept as raw strings and are empty when their
                                    // attributes are absent.
                                    dp.setUnreadTypeCode(downloadPackageElement.getAttribute("unreadTypeCode"));
                                    dp.setCompletedTypeCode(downloadPackageElement.getAttribute("completedTypeCode"));
                                    ArrayList<String> excludeTypes = new ArrayList();
                                    // excludeType names are gathered from all descendants of this
                                    // downloadPackage, in document order, and an absent name adds
                                    // an empty string.
                                    NodeList excludeTypeNodes = downloadPackageElement.getElementsByTagName("excludeType");
                                    for (int etnIndex = 0; etnIndex < excludeTypeNodes.getLength(); etnIndex++)
                                    {
                                        Node excludeTypeNode = excludeTypeNodes.item(etnIndex);
                                        if (excludeTypeNode.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                            Element excludeTypeElement = (Element)excludeTypeNode;
                                            excludeTypes.add(excludeTypeElement.getAttribute("name"));
                                        }
                                    }
                                    dp.setExcludeTypes(excludeTypes);
                                    downloadPackageList.add(dp);
                                }
                            }
                            pc.setDownloadPackages(downloadPackageList);

                            NodeList uploadPackageNodes =
                                packageElement.getElementsByTagName("uploadPackage");
                            ArrayList<UploadPackage> uploadPackageList = new ArrayList();
                            for (int upnIndex = 0; upnIndex < uploadPackageNodes.getLength(); upnIndex++)
                            {
                                Node uploadPackageNode = uploadPackageNodes.item(upnIndex);
                                if (uploadPackageNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element uploadPackageElement = (Element)uploadPackageNode;
                                    UploadPackage up = new ApplicationConfiguration.UploadPackage();
                                    // uploadSizeLimit is kept as an unparsed string, so an empty
                                    // value means the attribute was absent.
                                    up.setUploadSizeLimit(uploadPackageElement.getAttribute("uploadSizeLimit"));
                                    up.setCompletedTypeCode(uploadPackageElement.getAttribute("completedTypeCode"));
                                    ArrayList<String> uploadTypes = new ArrayList();
                                    NodeList uploadTypeNodes = uploadPackageElement.getElementsByTagName("uploadType");
                                    for (int utnIndex = 0; utnIndex < uploadTypeNodes.getLength(); utnIndex++)
                                    {
                                        Node uploadTypeNode = uploadTypeNodes.item(utnIndex);
                                        if (uploadTypeNode.getNodeType() == Node.ELEMENT_NODE)
                                        {
                                            Element uploadTypeElement = (Element)uploadTypeNode;
                                            uploadTypes.add(uploadTypeElement.getAttribute("name"));
                                        }
                                    }
                                    up.setUploadTypes(uploadTypes);
                                    uploadPackageList.add(up);
                                }
                            }
                            pc.setUploadPackages(uploadPackageList);

                            NodeList resultsPackageNodes =
                                packageElement.getElementsByTagName("resultsPackage");
                            ArrayList<ResultsPackage> resultsPackageList = new ArrayList();
                            for (int rpnIndex = 0; rpnIndex < resultsPackageNodes.getLength();
                                 rpnIndex++)
                            {
                                Node resultsPackageNode = resultsPackageNodes.item(rpnIndex);
                                if (resultsPackageNode.getNodeType() == Node.ELEMENT_NODE)
                                {
                                    Element resultsPackageElement = (Element)resultsPackageNode;
                                    ResultsPackage rp = new ApplicationConfiguration.ResultsPackage();
                                    rp.setUnreadTypeCode(resultsPackageElement.getAttribute("unreadTypeCode"));
                                    rp.setCompletedTypeCode(resultsPackageElement.getAttribute("completedTypeCode"));
                                    resultsPackageList.add(rp);
                                }
                            }
                            pc.setResultsPackages(resultsPackageList);
                            // Stored under packageConfig; a later packageConfig element replaces
                            // an earlier one.
                            offlineSettings.put("packageConfig", pc);
                        }
                    }
                }
                // getElementsByTagName returns only elements, so this branch runs for every
                // offlineSettings element, after its children have been handled.
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element eElement = (Element)nNode;
                    // Add attributes
                    offlineSettings.put("id", eElement.getAttribute("id"));
                    // An absent enabled attribute reads as an empty string, which Boolean.valueOf
                    // turns into false, so enabled becomes false. The true default survives only
                    // if reading throws. writeWhenNetworkAvailable and mergeTransaction below
                    // follow the same rule.
                    boolean enabled = true;
                    try{
                        if(eElement.getAttribute("enabled") != null) {
                            enabled = Boolean.valueOf(eElement.getAttribute("enabled"));
                        }
                    } catch (Exception e) {
                        enabled = true;
                    }
                    offlineSettings.put("enabled", enabled);
                    offlineSettings.put("conflictPolicy",
                                        eElement.getAttribute("conflictPolicy"));
                    // dataFetchPolicy, conflictPolicy and syncInterval are stored as strings, and
                    // they are empty when their attributes are absent.
                    String dataFetchPolicy = eElement.getAttribute("dataFetchPolicy");
                    //checking for old value entry in xml
                    if("remote".equalsIgnoreCase(dataFetchPolicy)) {
                        // Only the value remote, in any letter case, is rewritten to
                        // remote_if_online. Every other value, including an empty one, is stored
                        // as read.
                        dataFetchPolicy = "remote_if_online";
                    }
                    offlineSettings.put("dataFetchPolicy", dataFetchPolicy);
                    offlineSettings.put("syncInterval", eElement.getAttribute("syncInterval"));
                    // writeEnabled is true only for a case-insensitive true, and absent reads as
                    // false.
                    boolean writeEnabled = false;
                    try{
                        if(eElement.getAttribute("writeEnabled") != null) {
                            writeEnabled = Boolean.valueOf(eElement.getAttribute("writeEnabled"));
                        }
                    } catch (Exception e) {
                        writeEnabled = false;
                    }
                    offlineSettings.put("writeEnabled",writeEnabled);
                    boolean writeWhenNetworkAvailable = true;
                    try{
                        if(eElement.getAttribute("writeWhenNetworkAvailable") != null) {
                            writeWhenNetworkAvailable = Boolean.valueOf(eElement.getAttribute("writeWhenNetworkAvailable"));
                        }
                    } catch ( Exception e ) {
                        writeWhenNetworkAvailable = true;
                    }
                    offlineSettings.put("writeWhenNetworkAvailable", writeWhenNetworkAvailable);
                    // setAttachmentSize checks this value and stores it under attachmentSize.
                    setAttachmentSize(eElement.getAttribute("attachmentSize"));
                    boolean mergeTransaction = true;
                    try{
                        if(eElement.getAttribute("mergeTransaction") != null) {
                            mergeTransaction = Boolean.valueOf(eElement.getAttribute("mergeTransaction"));
                        }
                    } catch (Exception e) {
                        mergeTransaction = true;
                    }
                    offlineSettings.put("mergeTransaction", mergeTransaction);
                    // Integer.valueOf throws on an empty or non-numeric string, so an absent
                    // maxRetryCount falls back to 3 through the catch. A value of 5 gives 5, and
                    // -1 is kept as read.
                    Integer maxRetryCount = 3;
                    try{
                        if(eElement.getAttribute("maxRetryCount") != null) {
                              maxRetryCount = Integer.valueOf(eElement.getAttribute("maxRetryCount"));
                        }
                    } catch (Exception e) {
                        maxRetryCount = 3;
                    }
                    // The stored value is the inverse of the attribute value
                    boolean allowDeferredWrites = false;
                    try {
                       // Traced through: attribute true stores false, false stores true, and an
                       // absent attribute stores false because hasAttribute fails first. Other
                       // text such as yes stores true, since Boolean.valueOf reads it as false.
                       if (eElement.hasAttribute("allowDeferredWrites") && eElement.getAttribute("allowDeferredWrites") != null) {
                           allowDeferredWrites = !Boolean.valueOf(eElement.getAttribute("allowDeferredWrites"));
                       }
                    } catch (Exception e) {
                       allowDeferredWrites = false;
                    }
                    offlineSettings.put("allowDeferredWrites", allowDeferredWrites);
                    offlineSettings.put("maxRetryCount", maxRetryCount);
                    // ttl and manualSync are stored as raw strings, and they are empty when
                    // absent.
                    offlineSettings.put("ttl", eElement.getAttribute("ttl"));
                    offlineSettings.put("manualSync",
                                        eElement.getAttribute("manualSync"));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stores the attachment count under attachmentSize, always as an Integer from 1 to 10. For
     * example, 5 stays 5, while 0 and 25 become 10. An empty or non-numeric string throws
     * NumberFormatException and also gives 10.
     */
    private void setAttachmentSize(String attribute) {
        try{
          int limit = Integer.parseInt(attribute);
          if(limit < 1 || limit > MAX_ATTACHMENTS_ALLOWED) {
              limit = MAX_ATTACHMENTS_ALLOWED;
          }
     
          offlineSettings.put(ATTR_ATTACHMENT_SIZE, new Integer(limit));
        } catch (Exception ex){
            offlineSettings.put(ATTR_ATTACHMENT_SIZE, new Integer(MAX_ATTACHMENTS_ALLOWED));
        }
      }

    /**
     * Builds the related entities of one element. Only relatedEntity elements that are direct
     * children of the element's direct relatedEntities children are listed here. Deeper ones are
     * left to the recursive call on their own parent, so no entry is listed twice. The recursion
     * ends at an element with no relatedEntities child, which returns an empty list.
     */
    private ArrayList<RelatedEntity> _traverseRelatedEntity(Element element){
        element.getElementsByTagName("relatedEntity");
        List<Element> childEntities = new ArrayList<Element>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && "relatedEntities".equals(child.getNodeName())) {
                for (Node relatedEntity = child.getFirstChild(); relatedEntity != null; relatedEntity = relatedEntity.getNextSibling()) {
                    if (relatedEntity.getNodeType() == Node.ELEMENT_NODE && "relatedEntity".equals(relatedEntity.getNodeName())) {
                        childEntities.add((Element) relatedEntity);
                    }
                }
            }
        }
        ArrayList<RelatedEntity> relatedEntitiesList = new ArrayList();
        for (int relatedEntityIndex = 0; relatedEntityIndex < childEntities.size(); relatedEntityIndex++) {
            Element relatedEntityElement = childEntities.get(relatedEntityIndex);
            RelatedEntity relatedEntity = new RelatedEntity();
            relatedEntity.setId(relatedEntityElement.getAttribute("id"));
            relatedEntity.setTypeName(relatedEntityElement.getAttribute("typeName"));
            relatedEntity.setParentId(relatedEntityElement.getAttribute("parentId"));
            relatedEntity.setQuery(relatedEntityElement.getAttribute("query"));
            relatedEntity.setOrderBy(relatedEntityElement.getAttribute("orderBy"));
            relatedEntity.setCardinality(relatedEntityElement.getAttribute("cardinality"));
            relatedEntity.setCacheKey(relatedEntityElement.getAttribute("cacheKey"));
            relatedEntity.setGroupSize(relatedEntityElement.getAttribute("groupSize"));
            // clearOrphans is true only for a case-insensitive true. cardinality, cacheKey,
            // groupSize, query and parentId stay raw strings.
            relatedEntity.setClearOrphans("true".equalsIgnoreCase(relatedEntityElement.getAttribute("clearOrphans")));
            relatedEntity.setRelatedEntities(_traverseRelatedEntity(relatedEntityElement));
            
            // As with entities, the LOV search covers all descendants, so LOVs of nested related
            // entities also appear on every ancestor related entity.
            relatedEntity.setLOVsToBeFetched(parseLovElement(relatedEntityElement,relatedEntityElement.getAttribute("typeName")));
            
            relatedEntitiesList.add(relatedEntity);
        }
        return relatedEntitiesList;
    }

    /**
     * Returns the feature value of the first matching default feature. It returns Springboard when
     * nothing matches or the list is empty, and an empty string when the match has no feature
     * attribute.
     */
    public String getDefaultFeature() {
        Feature defaultFeature = _getDefaultFeature();
        return (defaultFeature == null) ? "Springboard" : defaultFeature.getFeature();
    }

    /**
     * Returns the matching feature's type, which is empty when the attribute was absent, or null
     * when nothing matches.
     */
    public String getDefaultFeatureType() {
        Feature defaultFeature = _getDefaultFeature();
        return (defaultFeature != null) ? defaultFeature.getType() : null;
    }
    
    /**
     * Scans features in list order and returns the first whose condition holds. A condition
     * starting with $UserRole goes to _evaluateRole, and one starting with $Groovy goes to
     * _evaluateGroovy. One equal to DemoMode holds only in demo mode, and any other value,
     * including an empty one, holds at once. Any exception, such as a list nulled by reset, ends
     * the scan with null.
     */
    private Feature _getDefaultFeature() {
        try {
            for (int featureIndex = 0; featureIndex < defaultFeatureList.size(); featureIndex++) {
                Feature feature = defaultFeatureList.get(featureIndex);
                String condition = feature.getCondition();
                // Example: with entries conditioned $UserRole{manager}, DemoMode and empty, a user
                // without the manager role outside demo mode gets the third entry. A manager gets
                // the first.
                if (condition != null && condition.startsWith(CONDITION_USER_ROLE) ? _evaluateRole(condition) : 
                    (condition != null && condition.startsWith(CONDITION_GROOVY) ? _evaluateGroovy(condition) :
                    ((condition == null || !condition.equals(CONDITION_DEMO_MODE)) || oracle.apps.mobile.util.Utility.isDemoMode()))) {
                    return feature;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
    
    /**
     * Always returns false, so features whose condition starts with $Groovy are never chosen.
     */
    private boolean _evaluateGroovy(String condition) {
        return false;
    }

    /**
     * Returns true when the user's roles and the roles inside the condition's braces share at
     * least one entry.
     */
    private boolean _evaluateRole(String condition) {
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        // The stored role string is comma separated. When it is missing or empty, a built-in
        // two-name default list is used instead.
        String userRolesSet = (String)userSettingsBean.get("UserRoles");
        String[] userRoles = { "Alex", "Jordan" };
        if ((userRolesSet != null) && (userRolesSet.length() > 0))
        {
            userRoles = userRolesSet.split(",");
        }
        try {
            // Takes the text between the first { and the first }, so $UserRole{admin,sales} gives
            // admin,sales. Without braces, indexOf returns -1, substring throws, and the catch
            // turns that into false.
            condition =
                    condition.substring(condition.indexOf("{") + 1, condition.indexOf("}"));
            // Roles are split on commas without trimming, so admin, sales yields a role with a
            // leading space that does not match sales.
            String[] rolesLayoutIsApplicableFor = condition.split(",");

            HashSet<String> set1 = new HashSet(Arrays.asList(userRoles));
            HashSet<String> set2 = new HashSet(Arrays.asList(rolesLayoutIsApplicableFor));

            // retainAll keeps only the shared roles, and matching is case-sensitive. For user
            // roles sales,support against admin,sales, one role is left, so the method returns
            // true.
            set1.retainAll(set2);
            if (set1.size() <= 0)
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Private, so features are reachable only through getDefaultFeature and getDefaultFeatureType.
     * Its fields hold raw attribute strings, which are empty when absent.
     */
    private class Feature {
        String condition;
        String id;
        String feature;
        String type;

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getCondition() {
            return condition;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setFeature(String feature) {
            this.feature = feature;
        }

        public String getFeature() {
            return feature;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

    }
    /**
     * One API key from the settings. The loader stores it in the apiKeys map under its name, and
     * the other fields are raw attribute strings.
     */
    public class ApiKey {
        String id;
        String name;
        String value;
        String connection;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The named connection of the service the key is for (its endpoint). */
        public void setConnection(String connection) {
            this.connection = connection;
        }

        public String getConnection() {
            return connection;
        }
    }

    /**
     * The language choice read from the first language element under settings and stored under
     * language. Both flags are false unless their attribute is a case-insensitive true.
     */
    public class Language {
        boolean deviceLanguage;
        boolean globalOverride;
        String globalOverrideLanguage;
        
        public void setDeviceLanguage(boolean deviceLanguage) {
            this.deviceLanguage = deviceLanguage;
        }

        public boolean getDeviceLanguage() {
            return deviceLanguage;
        }

        public void setGlobalOverride(boolean globalOverride) {
            this.globalOverride = globalOverride;
        }

        public boolean getGlobalOverride() {
            return globalOverride;
        }

        public void setGlobalOverrideLanguage(String globalOverrideLanguage) {
            this.globalOverrideLanguage = globalOverrideLanguage;
        }

        public String getGlobalOverrideLanguage() {
            return globalOverrideLanguage;
        }
    }


    /**
     * Traversal settings from one objectTraversal element. The loader sets every field before
     * storing the object under objectTraversal.
     */
    public class ObjectTraversal {
        private boolean useSavedSearch;
        /**
         * 499 when the attribute is absent or unparsable; otherwise the parsed value.
         */
        private int traversalLimit;
        private boolean traverseLOV;
        /**
         * The entities in document order; the loader includes disabled ones.
         */
        private ArrayList<Entity> entities;

        public ObjectTraversal() {
            super();
        }

        public void setUseSavedSearch(boolean useSavedSearch) {
            this.useSavedSearch = useSavedSearch;
        }

        public boolean isUseSavedSearch() {
            return useSavedSearch;
        }

        public void setTraversalLimit(int traversalLimit) {
            this.traversalLimit = traversalLimit;
        }

        public int getTraversalLimit() {
            return traversalLimit;
        }

        public void setTraverseLOV(boolean traverseLOV) {
            this.traverseLOV = traverseLOV;
        }

        public boolean isTraverseLOV() {
            return traverseLOV;
        }

        public void setEntities(ArrayList<Entity> entities) {
            this.entities = entities;
        }

        public ArrayList<Entity> getEntities() {
            return entities;
        }
    }

    /**
     * One entity to traverse. Its queries are either a single default saved search or the
     * configured query elements, never both.
     */
    public class Entity {
        String typeName;
        String id;
        String orderBy;
        String alternateTypeName;
        private ArrayList<Query> queries;
        private ArrayList<RelatedEntity> relatedEntities;
        /**
         * Holds every LOV found anywhere below the entity element, including those under nested
         * related entities.
         */
        private ArrayList<Lov> LOVsToBeFetched;
        private boolean disabled;

        public Entity() {
            super();
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public void setAlternateTypeName(String alternateTypeName) {
            this.alternateTypeName = alternateTypeName;
        }

        public String getAlternateTypeName() {
            return alternateTypeName;
        }

        public void setQueries(ArrayList<Query> queries) {
            this.queries = queries;
        }

        public ArrayList<Query> getQueries() {
            return queries;
        }

        public void setRelatedEntities(ArrayList<RelatedEntity> relatedEntities) {
            this.relatedEntities = relatedEntities;
        }

        public ArrayList<RelatedEntity> getRelatedEntities() {
            return relatedEntities;
        }

        public void setLOVsToBeFetched(ArrayList<Lov> LOVsToBeFetched) {
            this.LOVsToBeFetched = LOVsToBeFetched;
        }

        /**
         * Returns a fresh empty list when no LOVs were set, so additions to that result are not
         * kept. The return type is the List interface, unlike in RelatedEntity.
         */
        public List<Lov> getLOVsToBeFetched() {
            return LOVsToBeFetched == null ? new ArrayList<Lov>(0) : LOVsToBeFetched;
        }

        public void setDisabled(boolean disabled) {
            this.disabled = disabled;
        }

        public boolean isDisabled() {
            return disabled;
        }
    }

    /**
     * A query for an entity. Its setters are private, so only the enclosing class fills it in. A
     * default saved search uses id defaultSavedSearch and a name prefixed with $ss$.
     */
    public class Query {
        String id;
        String name;

        public Query() {
            super();
        }

        private void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        private void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A node in the related-entity tree. relatedEntities holds its direct children, built
     * recursively. The typeName, id, parentId and query setters are package private.
     */
    public class RelatedEntity {
        String typeName;
        String id;
        String parentId;
        String query;
        String orderBy;
        String cardinality;
        String cacheKey;
        String groupSize;
        boolean clearOrphans;
        /**
         * Never null once built by the loader; it is empty for a leaf.
         */
        private ArrayList<RelatedEntity> relatedEntities;
        private ArrayList<Lov> LOVsToBeFetched;

        public RelatedEntity() {
            super();
        }

        void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        void setParentId(String parentId) {
            this.parentId = parentId;
        }

        public String getParentId() {
            return parentId;
        }

        void setQuery(String query) {
            this.query = query;
        }

        public String getQuery() {
            return query;
        }

        public void setOrderBy(String orderBy) {
            this.orderBy = orderBy;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public void setCardinality(String cardinality) {
            this.cardinality = cardinality;
        }

        public String getCardinality() {
            return cardinality;
        }

        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public void setGroupSize(String groupSize) {
            this.groupSize = groupSize;
        }

        public String getGroupSize() {
            return groupSize;
        }

        public void setClearOrphans(boolean clearOrphans) {
            this.clearOrphans = clearOrphans;
        }

        public boolean isClearOrphans() {
            return clearOrphans;
        }

        public void setRelatedEntities(ArrayList<RelatedEntity> relatedEntities) {
            this.relatedEntities = relatedEntities;
        }

        public ArrayList<RelatedEntity> getRelatedEntities() {
            return relatedEntities;
        }

        public void setLOVsToBeFetched(ArrayList<Lov> LOVsToBeFetched) {
            this.LOVsToBeFetched = LOVsToBeFetched;
        }

        public ArrayList<Lov> getLOVsToBeFetched() {
            // Uses the same empty-list fallback as Entity, but is typed as ArrayList.
            return LOVsToBeFetched == null ? new ArrayList<Lov>(0) : LOVsToBeFetched;
        }

    }

    /**
     * Package settings from one packageConfig element. The loader always sets its lists, leaving
     * them empty when no matching elements exist.
     */
    public class PackageConfig {
        String version;
        String targetType;
        ArrayList<DownloadPackage> downloadPackages;
        ArrayList<UploadPackage> uploadPackages;
        ArrayList<ResultsPackage> resultsPackages;
        ArrayList<Lov> LOVsToBeFetched;

        public void setResultsPackages(ArrayList<ResultsPackage> resultsPackages) {
            this.resultsPackages = resultsPackages;
        }

        public ArrayList<ResultsPackage> getResultsPackages() {
            return resultsPackages;
        }

        public void setUploadPackages(ArrayList<UploadPackage> uploadPackages) {
            this.uploadPackages = uploadPackages;
        }

        public ArrayList<UploadPackage> getUploadPackages() {
            return uploadPackages;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setDownloadPackages(ArrayList<DownloadPackage> downloadPackages) {
            this.downloadPackages = downloadPackages;
        }

        public ArrayList<DownloadPackage> getDownloadPackages() {
            return downloadPackages;
        }

        public String getVersion() {
            return version;
        }

        public void setTargetType(String targetType) {
            this.targetType = targetType;
        }

        public String getTargetType() {
            return targetType;
        }

        public void setLOVsToBeFetched(ArrayList<Lov> LOVsToBeFetched) {
            this.LOVsToBeFetched = LOVsToBeFetched;
        }

        /**
         * Returns the stored list directly, with no null fallback; a PackageConfig built by the
         * loader always has a list here.
         */
        public ArrayList<Lov> getLOVsToBeFetched() {
            return LOVsToBeFetched;
        }
    }

    /**
     * A downloadPackage entry: two raw type codes plus the names of excluded types.
     */
    public class DownloadPackage {
        String unreadTypeCode;
        String completedTypeCode;
        ArrayList<String> excludeTypes;

        public void setUnreadTypeCode(String unreadTypeCode) {
            this.unreadTypeCode = unreadTypeCode;
        }

        public String getUnreadTypeCode() {
            return unreadTypeCode;
        }

        public void setCompletedTypeCode(String completedTypeCode) {
            this.completedTypeCode = completedTypeCode;
        }

        public String getCompletedTypeCode() {
            return completedTypeCode;
        }

        public void setExcludeTypes(ArrayList<String> excludeTypes) {
            this.excludeTypes = excludeTypes;
        }

        public ArrayList<String> getExcludeTypes() {
            return excludeTypes;
        }
    }

    /**
     * An uploadPackage entry. uploadSizeLimit stays a string, and uploadTypes lists the names from
     * its uploadType descendants.
     */
    public class UploadPackage {
        String uploadSizeLimit;
        String completedTypeCode;
        ArrayList<String> uploadTypes;

        public void setUploadTypes(ArrayList<String> uploadTypes) {
            this.uploadTypes = uploadTypes;
        }

        public ArrayList<String> getUploadTypes() {
            return uploadTypes;
        }

        public void setUploadSizeLimit(String uploadSizeLimit) {
            this.uploadSizeLimit = uploadSizeLimit;
        }

        public String getUploadSizeLimit() {
            return uploadSizeLimit;
        }

        public void setCompletedTypeCode(String completedTypeCode) {
            this.completedTypeCode = completedTypeCode;
        }

        public String getCompletedTypeCode() {
            return completedTypeCode;
        }
    }
    
    
    /**
     * A resultsPackage entry holding two raw type codes.
     */
    public class ResultsPackage
    {
        String unreadTypeCode;
        String completedTypeCode;

        public void setUnreadTypeCode(String unreadTypeCode)
        {
            this.unreadTypeCode = unreadTypeCode;
        }

        public String getUnreadTypeCode()
        {
            return unreadTypeCode;
        }

        public void setCompletedTypeCode(String completedTypeCode)
        {
            this.completedTypeCode = completedTypeCode;
        }

        public String getCompletedTypeCode()
        {
            return completedTypeCode;
        }
    }
    
    /**
     * Collects LOVs from every LOVs element found at any depth under the package element, in
     * document order. Each LOVs element's typeName is applied to its own LOV entries. No LOVs
     * elements gives an empty list.
     */
    private ArrayList<Lov> readPackageLOVs(Element packageElement)
    {
        ArrayList<Lov> retList = new ArrayList<Lov>();
        NodeList listLOVs = packageElement.getElementsByTagName("LOVs");
        
        for (int index = 0; index < listLOVs.getLength(); index++)
        {
            Node nodeLOVs = listLOVs.item(index);
            if (nodeLOVs.getNodeType() == Node.ELEMENT_NODE)
            {
                Element elementLOVs = (Element)nodeLOVs;
                String typeName = elementLOVs.getAttribute("typeName");
                retList.addAll(parseLovElement(elementLOVs, typeName));            
            }
        }        

        return retList;
    }

    /**
     * Builds one Lov for each LOV element found anywhere below the given element, named by its id
     * attribute and tagged with the given typeName. Empty dependent or child attributes are left
     * unset, so their getters return null rather than an empty string. An absent id still gives an
     * empty name.
     */
    private ArrayList<Lov> parseLovElement(Element elementLOVs, String typeName) {
        NodeList nodesLOV = elementLOVs.getElementsByTagName("LOV");

        ArrayList<Lov> listLOV = new ArrayList<Lov>();
        for (int index = 0; index < nodesLOV.getLength(); index++)
        {
            // The cast holds because getElementsByTagName returns only elements.
            Element lovElement = (Element)nodesLOV.item(index);
            Lov newLov = new Lov(lovElement.getAttribute("id"));
            String dependent = lovElement.getAttribute("dependent");
            if (!"".equals(dependent))
                newLov.setDependent(dependent);
            String child = lovElement.getAttribute("child");
            if (!"".equals(child))
                newLov.setChildDefName(child);
            newLov.setTypeName(typeName);
            listLOV.add(newLov);
        }
        return listLOV;
    }


    /**
     * A list of values to fetch, named by its LOV id. dependent and childDefName stay null unless
     * the LOV element gave non-empty values.
     */
    public class Lov {
        public Lov(String name) {
            this.name = name;
        }

        public void setDependent(String dependent) {
            this.dependent = dependent;
        }

        public String getDependent() {
            return dependent;
        }

        String name;
        String childDefName;
        String dependent;
        String typeName;

        public String getName() {
            return name;
        }

        public void setTypeName(String typename)
        {
            this.typeName = typename;
        }

        public String getTypeName()
        {
            return typeName;
        }

        public void setChildDefName(String child) {
            this.childDefName = child;
        }

        public String getChildDefName() {
            return childDefName;
        }
    }
}
