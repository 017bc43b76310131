package oracle.apps.mobile.ui.bean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adfmf.util.Utility;
import oracle.apps.mobile.util.ADFMobileLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Icons come from two sources: the feature icon map XML, then icon.properties as a fallback. Both
 * are held in static fields, so every instance shares one cache.
 */
public class IconUtil {
    
    /**
     * Constructor to get all icons from ModelFn (XML_DEF_iconMap)
     * and the backup properties file.
     **/
    public IconUtil() {
        // Runs again on every construction, but returns at once while the map already holds
        // entries.
        loadIcons();
        // Properties are loaded into the same static object on each construction; keys loaded
        // again overwrite earlier values.
        loadIconsFromPropertiesFile();
    }

    /*
     * Map used to cache local data.
     */
    private static Map<String, String> iconMap = new HashMap<String, String>();
    
    /**
     * Second lookup source, consulted only when the icon map has no entry for a feature.
     */
    private static Properties iconProperties = new Properties();
    
    /**
     * XML Containing iconMap from ModelFn
     */
    private static String XML_DEF_iconMap = ".adf/META-INF/featureIconMap.xml";

    /**
     * Properties file containing all icons.
     */
    private static String XML_DEF_iconBackupMap = ".adf/META-INF/icon.properties";
        
    /**
     * Image URL to use when no icon found.
     */
    private static String GENERIC_ICON = "/oracle/apps/crm/mobile/ui/resources/images/Navigator/generic.png";


    /**
     * Reference to XML Model of FeatureId to ICON
     */
    private static Document document = null;

    private static ADFMobileLogger logger =
        ADFMobileLogger.createLogger(IconUtil.class);

    /**
     * Private method to load iconMap based on the
     * XML document from ModelFn
     */
    private void loadIcons() {
        // A non-empty map means the XML was already read. An empty map, after reset() or after a
        // file with no icons, causes the file to be read again.
        if (iconMap != null && !iconMap.isEmpty())
            return;

        // A new map is made before parsing, so a parse that fails partway leaves only the entries
        // added before the failure.
        iconMap = new HashMap<String, String>();
        InputStream iconStream;
        try {
            iconStream = Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() + "/" + XML_DEF_iconMap);

            DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
            // Do not resolve external entities from the icon map
            factory.setExpandEntityReferences(false);
            try {
                // Turning off external entities stops the icon file from pulling in content from
                // outside itself. Parsers that reject these features go on with their defaults.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // Parser does not support these features
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // A missing file leaves the map empty, so every lookup falls through to the properties
            // or the generic icon.
            if (iconStream != null) {
                document = builder.parse(iconStream);
                NodeList iconList =
                    document.getDocumentElement().getElementsByTagName("icon");
                if (iconList != null) {
                    for (int i = 0; i < iconList.getLength(); i++) {
                        Node nNode = iconList.item(i);
                        if (nNode != null &&
                            nNode.getNodeType() == Node.ELEMENT_NODE &&
                            "icon".equals(nNode.getNodeName())) {
                            // An icon element without a feature or path attribute throws here. The
                            // catch below then ends the whole load, and any later icons are
                            // skipped.
                            String feature =
                                nNode.getAttributes().getNamedItem("feature").getNodeValue();
                            String path =
                                nNode.getAttributes().getNamedItem("path").getNodeValue();
                            // When a feature appears more than once, the last path wins.
                            iconMap.put(feature, path);
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception while trying to load icon map");
        }
    }


    /**
     * Returns the icon for a feature id, falling back to the properties
     * file and then to the generic icon.
     */
    public String getIconPath(String feature) {
        // Order of lookup is XML map, then properties, then GENERIC_ICON, so this method never
        // returns null.
        if (iconMap.containsKey(feature))
            return iconMap.get(feature);
        else if (iconProperties.containsKey(feature)) 
            return iconProperties.getProperty(feature);
        else
            return GENERIC_ICON;
    }

    public Map<Object,Object> getIconPath() {
        // The map has no entries and only get is overridden, so EL-style lookups such as
        // iconPath['featureId'] resolve through getIconPath. A null key throws from toString.
        return new HashMap<Object,Object>(){
            @Override
            public Object get(Object key) {
                return getIconPath(key.toString());
            }            
        };
    }


    /**
     * Clear local cache
     */
    public static void reset() {
        // Only the XML map is cleared; properties already loaded stay in place.
        iconMap = new HashMap<String, String>();
    }

    public void loadIconsFromPropertiesFile() {
        try {
            InputStream is = Utility.getResourceAsStreamFromDisk(Utility.getStorageLocations().getActiveDirectory() + "/" + XML_DEF_iconBackupMap);
            if (is != null) 
                iconProperties.load(is);
        }
        catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Exception while trying to load icon from properties file");
        }
    }
    
    /**
     * IconUtil is a singleton to cache all results
     * @return IconUtil instance
     */
    public static IconUtil getInstance() {
        // Lazy creation without synchronization. Concurrent first calls could build two instances,
        // but the state they share is static.
        if (_iconUtil == null)
            _iconUtil = new IconUtil();

        return _iconUtil;
    }

    /**
     * Private variable to cache instance on client.
     */
    private static IconUtil _iconUtil = null;
}
