/*
 * Builds a seed-data XML string for a policy model from persistence objects, following a
 * data-definition XML that lists each table's fields and links. The constructor parses the
 * definition, reads its timezone, then writes one table for the first object of the named
 * collection. enrichInputDataXML writes a table element with rows, field values and link refs,
 * gathers the linked rows per target, and recurses to write each target as its own table after the
 * current one. Linked rows come from the row's child list, from the supplied map, or from a parent
 * query on the data control. Callers read the finished text from getInputDataXml.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.opaRule.xml.XMLUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OPARuleInputDataWriter {
    private final Class LOG_CLASS = getClass();
    /**
     * Raw definition XML; doc holds its parsed form, which every XPath lookup runs against.
     */
    String dataDefinition;
    String objectName;
    String policyModelTimeZone;
    XPath xpath;
    Document doc;
    /**
     * Output accumulates here across all recursive calls and is never reset.
     */
    StringBuilder inputDataXml = new StringBuilder("");
    CGBaseDataControl cgBaseDC;
    /**
     * Keyed both by the starting object name and by link target paths, so a link can reuse a list
     * the caller already supplied.
     */
    HashMap<String,CollectionOfPersistenceObjects> objColMap;
    private static String SEED_DATA_OPEN = "<mob:seed-data xmlns:mob=\"http://oracle.com/determinations/mobile/answers/12.2.13\" xmlns=\"http://xmlns.oracle.com/connector/webservice/12.2.9/data/types\">";
    private static String SEED_DATA_CLOSE = "</mob:seed-data>";
    


    /**
     * Constructor
     * @param objectName 
     * @param objColMap- map of policy model object/object list
     * @param cgBaseDC
     * @param dataDefinition - XML
     */
    public OPARuleInputDataWriter(String objectName,
                                  HashMap<String, CollectionOfPersistenceObjects> objColMap,
                                  CGBaseDataControl cgBaseDC,
                                  String dataDefinition) {
        this.objectName = objectName;
        this.dataDefinition = dataDefinition;
        this.cgBaseDC = cgBaseDC;
        this.objColMap = objColMap;

        // The document must be loaded before setPolicyModelTimezone, which reads its root element.
        doc = XMLUtils.loadXML(dataDefinition);
        
        setPolicyModelTimezone();
        // When the map has no entry for objectName nothing is written and getInputDataXml returns
        // an empty string.
        if (objColMap.get(objectName) != null) {
            inputDataXml.append(SEED_DATA_OPEN);
            // xpath is only created inside this branch, and enrichInputDataXML relies on it being
            // set.
            XPathFactory xPathFactory = XPathFactory.newInstance();
            xpath = xPathFactory.newXPath();
                CollectionOfPersistenceObjects currentObjCol =
                    new CollectionOfPersistenceObjects();
                // Only the first object of the collection becomes the top-level row. An empty list
                // throws here out of the constructor.
                currentObjCol.add(objColMap.get(objectName).get(0));           
            enrichInputDataXML(objectName, currentObjCol);
            inputDataXml.append(SEED_DATA_CLOSE);
        }
    }

    /**
     * Enrich the input data xml for a policy model input class
     * @param objectName
     * @param objCol
     */
    private void enrichInputDataXML(String objectName, ArrayList<PersistenceObject> objCol) {
        final String LOG_METHOD = "enrichInputDataXML()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        // A null or empty list writes nothing and ends this branch of the recursion.
        if (objCol != null && !objCol.isEmpty()) {
       
            XPathExpression expr = null;
            
            HashMap<String, ArrayList<PersistenceObject>> relatedObjectColMap =
                new HashMap<>();

            try {
                // Selects table elements whose name attribute equals objectName. Only the first
                // match is used below.
                expr =
                 xpath.compile("//table[@name=\"" + objectName + "\"]");
                NodeList nl =
                    (NodeList)expr.evaluate(doc, XPathConstants.NODESET);
    
                // With no matching table, nothing is written for this object and its links are not
                // followed.
                if (nl != null && nl.item(0) != null &&
                    nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    Element elem = (Element)nl.item(0);
                    NodeList fieldNodeList =
                        elem.getElementsByTagName("field");
                    NodeList linkNodeList =
                        elem.getElementsByTagName("link");
    
                    // The type definition of the first object supplies the primary key name for
                    // every row in the list.
                    AdfBCTypeDefinition adfbcTypeDef =
                        (AdfBCTypeDefinition)objCol.get(0).getTypeDefinition();
                    String primaryKeyName = adfbcTypeDef.getPrimaryKey();
                    inputDataXml.append("<table name =\"" + objectName +
                                        "\">");
                    for (PersistenceObject po : objCol) {
                        String primaryKeyValue =
                            (String)po.get(primaryKeyName);
                        if (primaryKeyValue == null) {
                            // Falls back to the persistence key when the primary key attribute is
                            // unset.
                            primaryKeyValue = (String)po.getKey();
                        }
                        // Strips "((" and turns "))" into twenty zeros. For example "((123))"
                        // becomes "123" followed by twenty zeros. Values without "((" pass
                        // through.
                        String pkFormatted = primaryKeyValue.contains("((") ? 
                                                     primaryKeyValue.replace("((", "").replace("))", "00000000000000000000") : 
                                                     primaryKeyValue;
                        inputDataXml.append("<row id=\"" +
                                            pkFormatted +
                                            "\">");
                        // Fields are written in the order the definition lists them. Null or empty
                        // values are skipped and produce no field element.
                        for (int i = 0; i < fieldNodeList.getLength(); i++) {
                            Node field = fieldNodeList.item(i);
    
                            String fieldName =
                                field.getAttributes().getNamedItem("name").getTextContent();
                            // This code assumes that the values conform to type
                            // as defined in POM and in the data dict XML
                            String fieldValue = (String)po.get(fieldName);                       
                            if (fieldValue != null && !fieldValue.equals("")) {
                                String fieldType =
                                    (field.getAttributes().getNamedItem("field-type").getTextContent());
                                if ("currency".equals(fieldType)) { 
                                    // Currency values keep their text and are written as
                                    // number-val.
                                    fieldType = "number";
                                }
                                else if ("number".equals(fieldType) && 
                                    fieldValue.contains("((")) {
                                        fieldValue = fieldValue.replace("((", "").replace("))", "00000000000000000000");
                                } else if ("datetime".equals(fieldType)) {
                                    // Datetime values are reformatted using the timezone read from
                                    // the definition's root.
                                    fieldValue =
                                            XMLUtils.formatUTCDateTimeMStoXMLDateTime(fieldValue, policyModelTimeZone); 
                                }
                                else if ("text".equals(fieldType)) {
                                    // Text is wrapped in CDATA. Any other type is written
                                    // unchanged, with its type name used as the element name.
                                    fieldValue = XMLUtils.encloseInCDATA(fieldValue);
                                }
                                inputDataXml.append("<field name=\"" +
                                                    fieldName + "\">");
                                // The element name comes from the type, so 5 of type number yields
                                // number-val containing 5.
                                inputDataXml.append("<" + fieldType + "-val>" +
                                                    fieldValue + "</" +
                                                    fieldType + "-val>");
                                inputDataXml.append("</field>");
                            }
    
                        }
    
                        for (int i = 0; i < linkNodeList.getLength(); i++) {
                            Node link = linkNodeList.item(i);
                            
                            String linkTarget =
                                link.getAttributes().getNamedItem("target").getTextContent();
                            String[] tables = linkTarget.split("/");
                            // The last path segment is the related table and the one before it is
                            // the parent. For example "Account/Contact" gives Contact and Account.
                            // A target without "/" throws here and the catch below abandons the
                            // rest of this table.
                            String relatedTable = tables[tables.length - 1];
                            String parentTable = tables[tables.length - 2];
                            //Ignore __ORACO__Message_c link
                            if (!relatedTable.equals("__ORACO__Message_c")) {
                                ArrayList<PersistenceObject> relatedCol =
                                    null;
                                // If the link target is a child object available in the main object collection then use that list
                                if (adfbcTypeDef.getChildNames().contains(relatedTable)) {
                                    relatedCol =
                                            (ArrayList)po.get(relatedTable);
                                } else if (objColMap.containsKey(linkTarget)) { // If it is available in the map then use the map
                                    relatedCol = objColMap.get(linkTarget);
                                } else { //Find if it a BC parent-child link and fire query
                                    String relatedShapedType =
                                        OPARuleIntegrationUtil.getShapedType(relatedTable);
           
                                    // The parent name is mapped to its resource ID first. For
                                    // example, Account as parent with Contact as related checks
                                    // whether type PersonMaster has a query named Organization.
                                    if (OPARuleIntegrationUtil.hasParentQuery(relatedShapedType,OPARuleIntegrationUtil.getResourceId(parentTable))) {
                                        ArrayList<String> queryNames = new ArrayList<>();
                                        queryNames.add(parentTable);
                                        // The parent id must be set before queryRecords so the
                                        // query can read it. It uses the primary key attribute
                                        // itself, without the getKey fallback used for the row id.
                                        AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",po.get(primaryKeyName));
                                        cgBaseDC.queryRecords(relatedShapedType, queryNames);
                                        // The query result is read back from the data control
                                        // under the shaped type name.
                                        relatedCol = (CollectionOfPersistenceObjects)cgBaseDC.get(relatedShapedType);
                                    }                                   
                                }
                            
                                // A null or empty related list writes no link element for this
                                // row.
                                if (relatedCol != null && !relatedCol.isEmpty()) {
                                    // Related rows for the same target are gathered across all
                                    // rows so each target table is written once after this table.
                                    // The map keeps its own copy of each list, and rows already
                                    // gathered for a target are not added again.
                                    if (relatedObjectColMap.containsKey(linkTarget)) {
                                        ArrayList<PersistenceObject> tempCol =
                                            relatedObjectColMap.get(linkTarget);
                                        for (PersistenceObject relatedPo : relatedCol) {
                                            if (!tempCol.contains(relatedPo)) {
                                                tempCol.add(relatedPo);
                                            }
                                        }
                                        relatedObjectColMap.put(linkTarget,
                                                                tempCol);
                                    } else{
                                        relatedObjectColMap.put(linkTarget,
                                                                new ArrayList<>(relatedCol));

                                    }
                                
    
    
                                // The link's name and target attributes are copied verbatim from
                                // the definition.
                                inputDataXml.append("<link name=\"" +
                                                    link.getAttributes().getNamedItem("name").getTextContent() +
    
                                                    "\" target=\"" +
                                                    link.getAttributes().getNamedItem("target").getTextContent() +
                                                    "\">");
    
                                // Now populate the ref items
                                AdfBCTypeDefinition linkDef =
                                    (AdfBCTypeDefinition)relatedCol.get(0).getTypeDefinition();
                                String linkPrimaryKeyName =
                                    linkDef.getPrimaryKey();
                                for (PersistenceObject linkPo : relatedCol) {
                                    String linkPrimaryKeyValue =
                                        (String)linkPo.get(linkPrimaryKeyName);
                                    // The same "((…))" rewrite as the row ids, so refs match the
                                    // ids their own table rows get. A null key value throws here
                                    // and is caught below.
                                    String linkPrimaryKeyValueFormatted = linkPrimaryKeyValue.contains("((") ? 
                                                                linkPrimaryKeyValue.replace("((", "").replace("))", "00000000000000000000") :
                                                                linkPrimaryKeyValue;
                                    inputDataXml.append("<ref id=\"" +
                                                        linkPrimaryKeyValueFormatted + "\"/>");
    
                                }
                                inputDataXml.append("</link>");
                            }}
    
                        }
    
                        inputDataXml.append("</row>");
                    }
    
                    // The table is closed before recursing, so each related table follows its
                    // parent in the output. Targets come out in HashMap order, which is not fixed.
                    inputDataXml.append("</table>");
                    for (Map.Entry<String, ArrayList<PersistenceObject>> entry :
                         relatedObjectColMap.entrySet()) {
                        String linkTarget = entry.getKey();
                        ArrayList<PersistenceObject> poList = entry.getValue();
                        // The link target path is passed as the table name, so the definition's
                        // table names must match link targets.
                        enrichInputDataXML(linkTarget, poList);
                    }
                }
            } catch (Exception e) {
                // Any exception is logged, and whatever was already appended stays in the output,
                // so the XML can be left with open elements.
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        
    }

    public String getInputDataXml() {

        return inputDataXml.toString();
    }
    /**
     * The definition's root must carry a timezone attribute, otherwise getNamedItem returns null
     * and this throws out of the constructor. The value is also published to
     * OPARuleIntegrationUtil's static field.
     */
    public void setPolicyModelTimezone() {

        Element docElement = doc.getDocumentElement();
        policyModelTimeZone= docElement.getAttributes().getNamedItem("timezone").getTextContent();
        OPARuleIntegrationUtil.setPolicyModelTimezone(policyModelTimeZone);
    }
}
