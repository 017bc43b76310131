/*
 * Builds and removes SQLite indices for offline objects. createCGObjectIndices walks the type XML
 * from TypeLibrary, and for each type element handleObjectIndicies gathers the field names its
 * shaped types filter on, from QBE query params reduced by _getQBEParamId and from finder-less
 * saved search attributes, into a map of resource name to field set. generateDBIndicesForObjects
 * then issues one CREATE INDEX per field, each named with the cgobj_ prefix, and deleteCGIndices
 * drops every index with that prefix.
 */
package oracle.apps.crm.vertical.cg.ui.bean.initialize;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.savedSearch.SavedSearch;
import oracle.apps.mobile.persistence.savedSearch.SavedSearchAttribute;
import oracle.apps.mobile.ui.bean.SavedSearchBean;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DBIndexGenerator {
    public DBIndexGenerator() {   

        
    }
    
    
            
    public static void createCGObjectIndices (){
        
        TypeLibrary typelib = TypeLibrary.getInstance();
        Document document = TypeLibrary.getTypeXmlDocument();
        Map<String, Set<String>> indicesMap = new HashMap<String, Set<String>>();
        // Types are found two levels below the root: for every child of the root, its children
        // named type are processed; text nodes at the first level have no children and so add
        // nothing.
        NodeList nodeList = document.getDocumentElement().getChildNodes();
        for (int i=0; i<nodeList.getLength(); i++){
            Node node = nodeList.item(i);    
            NodeList typeNodeList = node.getChildNodes();
            for (int j=0; j<typeNodeList.getLength(); j++){
                Node typeNode = typeNodeList.item(j);
                    if (1 == typeNode.getNodeType() && "type".equals(typeNode.getNodeName())) {
                        // Each type element is expected to carry a resourceName attribute; it
                        // becomes the map key and, in generateDBIndicesForObjects, the table name
                        // prefix.
                        String resourceName = typeNode.getAttributes().getNamedItem("resourceName").getNodeValue();

                        NodeList shapedNodeList = typeNode.getChildNodes();                        
                        
                        
                        /** Handle queries in the shaped type nodes **/
                        DBIndexGenerator.handleObjectIndicies(shapedNodeList, resourceName, typelib, indicesMap);

                    }
                }
            
        }                
    
        System.out.println("indicesMap is"+indicesMap);            

        DBIndexGenerator.generateDBIndicesForObjects(indicesMap);
    
        
    }
    
    /**
     * Collects into one set the field names of all shapedType children of a type and stores that
     * set under resourceName, even when it is empty; the HashSet makes a field named by several
     * queries or searches appear once.
     */
    private static void handleObjectIndicies(NodeList shapedNodeList, String resourceName, TypeLibrary tlib, Map<String, Set<String>> indices) {    
    
        Set<String> objectFields = new HashSet<String>();
        
        int shapedCount = shapedNodeList.getLength();
        
        for (int j=0; j<shapedCount; j++){
        
            Node shapedNode = shapedNodeList.item(j);
        
        
            if (shapedNode.getNodeType() == Node.ELEMENT_NODE && "shapedType".equals(shapedNode.getNodeName())) {            
        
        
        
                Element elem = (Element)shapedNode;
                // getElementsByTagName searches all descendants, so query, qbe and param elements
                // are found at any depth below the shaped type, not only as direct children.
                NodeList queryList = elem.getElementsByTagName("query");  
                if (queryList != null) {
                    int queryCount = queryList.getLength();
                    for (int q = 0; q< queryCount; q++) {
                        Node queryNode = queryList.item(q);
                        Element queryElem = (Element)queryNode;
                        NodeList qbeList = queryElem.getElementsByTagName("qbe");
                        if (qbeList != null) {
                            int qbeCount = qbeList.getLength();
                            for (int qbe =0; qbe<qbeCount; qbe++){
                                Node qbeNode = qbeList.item(qbe);                
                                Element qbeElem = (Element)qbeNode;
                                NodeList paramList = qbeElem.getElementsByTagName("param");
                                if (paramList != null) {
                                    int paramCount = paramList.getLength();
                                    for (int p=0; p<paramCount; p++){
                                        Node paramNode = paramList.item(p);
        
                                        // Each param id is reduced to the bare field name; an id
                                        // that does not match the pattern is added as it stands.
                                        String paramId =
                                            _getQBEParamId(paramNode.getAttributes().getNamedItem("id").getNodeValue()); 
        
                                        objectFields.add(paramId);                    
        
        
        
        
        
                                    }
                                }
                            }
        
        
                        }
                    }
        
                }
                           

                  
        
        
                if (shapedNode.getAttributes() != null && shapedNode.getAttributes().getNamedItem("name") != null && shapedNode.getAttributes().getNamedItem("name").getNodeValue() != null) {	
                	
                    String shapedName = shapedNode.getAttributes().getNamedItem("name").getNodeValue();
                    Map<String, SavedSearch> savedSearchMap = SavedSearchBean.getInstance().getSavedSearchesForShapedType(shapedName);
                        if (savedSearchMap != null && savedSearchMap.size() > 0) {
                            for (String ssKey : savedSearchMap.keySet())  {
                                SavedSearch savedSearch = savedSearchMap.get(ssKey);
                                
                                // Saved searches with a finder name are skipped; from the rest,
                                // every attribute with a non-null name becomes an indexed field.
                                if (savedSearch != null && savedSearch.getFinderName() == null && savedSearch.getSearchAttributes() != null)     {
                                        List<SavedSearchAttribute> savedSearchAttributes = savedSearch.getSearchAttributes();
                                        for (SavedSearchAttribute savedSearchAttribute: savedSearchAttributes) {
                                            if (savedSearchAttribute.getName() != null) {
                                                objectFields.add(savedSearchAttribute.getName());
                                            }
                                        }
                                    }
                            }
        
        
                            
        
                    }
                }
            }        
        }

        // put replaces any earlier set, so if two type elements share a resourceName only the
        // fields of the last one processed are kept.
        indices.put(resourceName, objectFields);
    }          
                            




    /**
     * Extracts the field name between [ and ]_ in a QBE param id, dropping a trailing _c; on no
     * match or an exception the input is returned unchanged.
     */
    private static String _getQBEParamId (String paramId) {
        try {

        // The lookarounds keep the brackets out of the match and the lazy group lets the optional
        // _c take the suffix: "p[Status_c]_0" and "p[Status]_0" both yield Status.
        String regex = "(?<=\\[)([a-zA-Z0-9_]+?)(_c)?(?=\\]_)";  
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);       

            Matcher matcher = pattern.matcher(paramId);
        if (matcher.find()){
            paramId = matcher.group(1).trim();
        }
        } catch (Exception e) {e.printStackTrace();}
    
        return paramId;
    }

    
    /**
     * All index statements run on one connection and one Statement, with a commit after each.
     * Example: resource Account with field Name gives CREATE INDEX IF NOT EXISTS
     * cgobj_Account_Name ON Account_indices (Name).
     */
    public static void generateDBIndicesForObjects (Map<String, Set<String>> indicesMap) {
        try {

            Connection connection = DBConnectionFactory.getConnection();
            Statement statement = connection.createStatement();


            for (Map.Entry<String, Set<String>> entry : indicesMap.entrySet()) {
                String resourceName = entry.getKey();
                Set<String> fieldSet= entry.getValue();
                for (String field : fieldSet) {
                    
                    // A failed create is only printed and the loop goes on.
                    String createIndexQueryPrefix = "CREATE INDEX IF NOT EXISTS ";
                                                     
                    // The cgobj_ prefix is what deleteCGIndices matches on, so changing it here
                    // means changing its LIKE pattern too.
                    String indexName = "cgobj_" + resourceName + "_" + field;
                    // Indices go on the table named resourceName plus _indices, not on
                    // resourceName itself; IF NOT EXISTS makes a repeat run skip index names
                    // already present.
                    String table = " ON " + resourceName + "_indices";
                    String fieldClause = " (" + field + ")";
                    
                    String indexQuery = createIndexQueryPrefix + indexName + table + fieldClause;
                    
                    try {
                        statement.execute(indexQuery);
                        connection.commit();
                    } catch (SQLException sqle) {System.out.println("Error executing "+indexQuery);}
                    
                }
            }

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception e) {e.printStackTrace();}
        
    }
    
    

    /**
     * Removes every SQLite index whose name starts with cgobj, which covers all indices
     * generateDBIndicesForObjects names.
     */
    public static void deleteCGIndices(){
        String findIndexSql = "SELECT name FROM sqlite_master WHERE type='index' and name LIKE 'cgobj%'";
                
        try {
            Connection connection = DBConnectionFactory.getConnection();
            Statement statement = connection.createStatement();
            ResultSet indicesResultSet = statement.executeQuery(findIndexSql);
            // Names are read into a list before any DROP runs, because executing another statement
            // on the same Statement closes the open ResultSet.
            List<String> indicesToDelete = new ArrayList<String>();
            while (indicesResultSet.next()) {
               String indexName = indicesResultSet.getString("name");
               indicesToDelete.add(indexName);
            }            

            for ( String index: indicesToDelete) {
                String  indexDeleteQuery = "DROP INDEX IF EXISTS "+index;
                // Each drop is committed on its own; a failed drop is printed and the remaining
                // indices are still dropped.
                try {
                    statement.execute(indexDeleteQuery);
                    connection.commit();
                } catch (SQLException sqle) {
                    sqle.printStackTrace();
                }
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception e) {e.printStackTrace();
        }

    }


}
