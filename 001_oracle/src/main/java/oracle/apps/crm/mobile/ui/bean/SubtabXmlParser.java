/*
 * Loads an XML resource from the classpath once into a shared DOM document and answers lookups of
 * key/value pairs declared under an object element and one of its subtab children. getInstance
 * builds the single instance on the first call, and its constructor reads and parses the resource.
 * Both lookup methods then walk that same document from object elements to their subtab children
 * to their attribute children. One strips a "Demo_ZEH_" prefix and compares ids
 * case-insensitively, while the other compares exactly and skips attribute elements whose id is
 * "name". When nothing matches, each returns an empty map.
 */
package oracle.apps.crm.mobile.ui.bean;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SubtabXmlParser {
    /**
     * Resource name resolved through the current thread's context class loader in the constructor.
     */
    public final static String SUBTAB_XML_PATH =
        "oracle/apps/crm/mobile/ui/bean/subtab_list.xml";
    /**
     * Lazily created shared instance, assigned only by getInstance.
     */
    private static SubtabXmlParser subtabXmlParser = null;
    /**
     * Parsed document that both lookups read; it stays null if the constructor hits any of the
     * caught exceptions.
     */
    private Document document = null;
    
    private SubtabXmlParser() {
        try {
            DocumentBuilderFactory docFactory =
                DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder;
            docBuilder = docFactory.newDocumentBuilder();
            InputStream is =
                Thread.currentThread().getContextClassLoader().getResourceAsStream(SUBTAB_XML_PATH);
            // The resource is read line by line and appended without line terminators, so the
            // parser sees all lines joined; for example, the lines "<a>" and "</a>" become
            // "<a></a>".
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(is));
            StringBuilder out = new StringBuilder(1024);
            String line = null;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
            // Parsing runs on the joined string rather than on the stream, so the stream itself is
            // only consumed by the reader loop above.
            document =
                    docBuilder.parse(new InputSource(new StringReader(out.toString())));
        } catch (ParserConfigurationException e) {
            // Each caught failure only prints its stack trace, so the instance is still created,
            // with document left null.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the one shared parser, constructing it and parsing the XML on the first call only.
     * Later calls reuse the same document, whatever the first parse produced.
     */
    public static SubtabXmlParser getInstance() {
        if (subtabXmlParser == null) {
            subtabXmlParser = new SubtabXmlParser();
        }
        return subtabXmlParser;
    }
    
    /**
     * Get the key/value attributes of particular Subtab
     * @param object, Object Name
     * @param subtab, SubTab ID
     * @throws Exception
     */
    public Map<String, Object> getNamesForSubtab(String object, String subtab) throws Exception {
        // Collects attribute key to value pairs for the matched subtab and is returned empty when
        // no object/subtab pair matches.
        Map<String, Object> reportVisibilityMap = new HashMap<>();
        
        // The prefix is stripped before the empty check, so "Demo_ZEH_Account" is looked up as
        // "Account", and a bare "Demo_ZEH_" becomes "" and yields an empty map.
        if(object != null && object.startsWith("Demo_ZEH_")) {
            object = object.substring("Demo_ZEH_".length());
        }
        
        if(object == null || "".equals(object) || subtab == null || "".equals(subtab)) {
            return reportVisibilityMap;
        }
        
        // Searching the whole document finds object elements at any depth, in document order.
        NodeList objectNodeList = document.getElementsByTagName("object");
        if(objectNodeList != null) {
            for(int i = 0; i < objectNodeList.getLength(); i++) {
                Node objectNode = objectNodeList.item(i);
                if(objectNode != null && objectNode.getNodeType() == Node.ELEMENT_NODE) {
                    String objectName =
                        objectNode.getAttributes().getNamedItem("id").getNodeValue();
                    // Case-insensitive, so "account" matches id "Account". If an object matches
                    // but none of its subtabs does, the loop goes on to later object elements with
                    // the same id.
                    if(object.equalsIgnoreCase(objectName)) {
                        NodeList subtabNodeList = objectNode.getChildNodes();
                        for(int j = 0; j < subtabNodeList.getLength(); j++) {
                            Node subtabNode = subtabNodeList.item(j);
                            // Only direct element children named subtab are considered; whitespace
                            // text nodes between elements are skipped by the node-type test.
                            if(subtabNode != null && subtabNode.getNodeType() == Node.ELEMENT_NODE && "subtab".equals(subtabNode.getNodeName())) {
                                String subtabName =
                                    subtabNode.getAttributes().getNamedItem("id").getNodeValue();
                                if(subtab.equalsIgnoreCase(subtabName)) {
                                    NodeList attributeNodeList = subtabNode.getChildNodes();
                                    for (int k = 0; k < attributeNodeList.getLength(); k++) {
                                        Node attributeNode = attributeNodeList.item(k);
                                        if(attributeNode != null && attributeNode.getNodeType() == Node.ELEMENT_NODE && "attribute".equals(attributeNode.getNodeName())) {
                                            NamedNodeMap attributeList = attributeNode.getAttributes();
                                            String key = attributeList.getNamedItem("key").getNodeValue();
                                            String value = attributeList.getNamedItem("value").getNodeValue();
                                            if(key != null && value != null) {
                                                // A repeated key overwrites the earlier one; for
                                                // example, two attribute elements with key "x" and
                                                // values "1" then "2" leave x=2.
                                                reportVisibilityMap.put(key, value);
                                            }
                                        }
                                    }
                                    // The first matching subtab ends the search even when it has
                                    // no attribute children, so the result can be empty here too.
                                    return reportVisibilityMap; //Return once Node is found
                                }
                            }
                        }
                    }
                }
            }
        }
        return reportVisibilityMap;
    }
    
    /**
     * Get the Attribute List for particular Subtab
     * @param object, Object Name
     * @param subtab, SubTab ID
     * @throws Exception
     */
    public Map<String, Object> getAttributeListForSubtab(String object, String subtab) throws Exception {
        Map<String, Object> reportVisibilityMap = new HashMap<>();
        if(object == null || "".equals(object) || subtab == null || "".equals(subtab)) {
            return reportVisibilityMap;
        }
        
        // Unlike getNamesForSubtab, the search starts at the root element, so only its descendants
        // are considered.
        NodeList objectNodeList = document.getDocumentElement().getElementsByTagName("object");
        if(objectNodeList != null) {
            for(int i = 0; i < objectNodeList.getLength(); i++) {
                Node objectNode = objectNodeList.item(i);
                if(objectNode != null && objectNode.getNodeType() == Node.ELEMENT_NODE) {
                    String objectName =
                        objectNode.getAttributes().getNamedItem("id").getNodeValue();
                    // Exact, case-sensitive comparison with no prefix stripping, so
                    // "Demo_ZEH_Account" does not match an object with id "Account".
                    if(object.equals(objectName)) {
                        NodeList subtabNodeList = objectNode.getChildNodes();
                        for(int j = 0; j < subtabNodeList.getLength(); j++) {
                            Node subtabNode = subtabNodeList.item(j);
                            if(subtabNode != null && subtabNode.getNodeType() == Node.ELEMENT_NODE && "subtab".equals(subtabNode.getNodeName())) {
                                String subtabName =
                                    subtabNode.getAttributes().getNamedItem("id").getNodeValue();
                                if(subtab.equals(subtabName)) {
                                    NodeList attributeNodeList = subtabNode.getChildNodes();
                                    for (int k = 0; k < attributeNodeList.getLength(); k++) {
                                        Node attributeNode = attributeNodeList.item(k);
                                        if(attributeNode != null && attributeNode.getNodeType() == Node.ELEMENT_NODE && "attribute".equals(attributeNode.getNodeName())) {
                                            Node idNode = attributeNode.getAttributes().getNamedItem("id");
                                            // Attribute elements whose id is "name" are left out
                                            // of the result; attribute elements with no id
                                            // attribute are still included.
                                            if(idNode != null && "name".equals(idNode.getNodeValue()))
                                                continue;

                                            NamedNodeMap attributeList = attributeNode.getAttributes();
                                            String key = attributeList.getNamedItem("key").getNodeValue();
                                            String value = attributeList.getNamedItem("value").getNodeValue();
                                            if(key != null && value != null) {
                                                reportVisibilityMap.put(key, value);
                                            }
                                        }
                                    }
                                    // Same early return as in getNamesForSubtab: the first
                                    // matching subtab decides the result.
                                    return reportVisibilityMap; //Return once Node is found
                                }
                            }
                        }
                    }
                }
            }
        }
        return reportVisibilityMap;
    }
}
