/*
 * Applies the outcome of a rules evaluation, delivered as an XML answer, to the app's persistence
 * objects. Each constructor parses the answer once into doc and reads the action attribute of the
 * row whose id is "global". For "update" it first gathers rows from the message table and shows
 * them as alerts, stopping when any of them is an error. Otherwise it walks the answer's tables to
 * copy field values into the objects in objColMap, add child rows and create linked records.
 * updateCollectionOfPersistenceObjects and addNewObject recurse along each row's link elements,
 * and both commit through cgBaseDC only when doCommit is set. Page state goes through
 * pageFlowScope: opaError carries the error flag, and parentId holds a parent key for
 * related-record queries until the constructor clears it.
 */
package oracle.apps.crm.vertical.cg.ui.opaRule;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.opaRule.xml.XMLUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.CollectionOfPersistenceObjects;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCQuery;
import oracle.apps.mobile.persistence.adfbc.AdfBCQueryParam;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.util.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All work happens inside the constructor, so an instance is used for its side effects on
 * objColMap, cgBaseDC and pageFlowScope. The fields below hold what every helper method reads
 * during that single run.
 */
public class OPARuleOutcomeHandler {

  /**
   * Passed to every CommonLoggingUtils call so entries, exits and exceptions are logged under this
   * class.
   */
  private final Class LOG_CLASS = getClass();
  String objectName;
  CGBaseDataControl cgBaseDC;
  /**
   * Read once per instance and used by updatePersistenceObject when it turns "datetime" field
   * values into UTC strings.
   */
  String policyModelTimeZone;
  /**
   * Kept as the raw XML string because convertAnswertoJSONString converts it again, separately
   * from the parsed doc.
   */
  String answer;
  XPath xpath;
  /**
   * Parsed once from answer. Every XPath query in the class runs against it or against an element
   * taken from it.
   */
  Document doc;
  /**
   * Keyed by table path, the same string as a table's name attribute in the answer: objectName for
   * the top object and a link's target for related tables. Created link objects are appended to
   * existing entries after they are saved.
   */
  HashMap<String, CollectionOfPersistenceObjects> objColMap;
  TypeLibrary tlib = TypeLibrary.getInstance();
  /**
   * Gates every commitType call, so with false the changes are only put into cgBaseDC and the
   * objects, and nothing is committed here.
   */
  boolean doCommit;

  /**
   * objectAction selects the update path: "ORA_ACO_CREATE" goes through executePresetAction, and
   * any other value, including null, goes through executeUpdateAction.
   */
  public OPARuleOutcomeHandler(String objectName,
                               HashMap<String, CollectionOfPersistenceObjects> objColMap,
                               CGBaseDataControl cgBaseDC, String answer, String objectAction,
                               boolean doCommit) {
    this.objectName = objectName;
    this.cgBaseDC = cgBaseDC;
    this.objColMap = objColMap;
    this.doCommit = doCommit;
    this.answer = answer;
    doc = XMLUtils.loadXML(answer);
    XPathFactory xPathFactory = XPathFactory.newInstance();
    xpath = xPathFactory.newXPath();
    policyModelTimeZone = OPARuleIntegrationUtil.getPolicyModelTimezone();
    // Returns "" when the answer has no global row, so neither branch below runs and control falls
    // straight through to the parentId reset.
    String action = getOutcomeAction();

    // A "create" outcome returns before the parentId reset at the end and changes nothing.
    if (action.equals("create")) {
      return;
    }
    if (action.equals("update")) {
      List<OPAMessage> messageList = getMessages();
      // Reset before the messages are handled, so a "Y" left by an earlier answer cannot block
      // this one; only handleMessages sets it back to "Y".
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.opaError}", "N");
      if (!messageList.isEmpty()) {
        handleMessages(messageList);
        // Only error messages set the flag. Warnings and information messages are shown, but the
        // update still runs after them.
        if ("Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) {
          return;
        }
      }
      if ("ORA_ACO_CREATE".equals(objectAction)) {
        executePresetAction();
      } else {
        executeUpdateAction();
      }
    }
    // Clears the parent key that updateCollectionOfPersistenceObjects may set before a related
    // query. The early returns above skip this reset.
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", null);
  }

  /**
   * Same flow as the other constructor, except that an "update" outcome always goes through
   * executeUpdateAction.
   */
  public OPARuleOutcomeHandler(String objectName,
                               HashMap<String, CollectionOfPersistenceObjects> objColMap,
                               CGBaseDataControl cgBaseDC, String answer, boolean doCommit) {
    this.objectName = objectName;
    this.cgBaseDC = cgBaseDC;
    this.objColMap = objColMap;
    this.doCommit = doCommit;
    this.answer = answer;
    doc = XMLUtils.loadXML(answer);
    XPathFactory xPathFactory = XPathFactory.newInstance();
    xpath = xPathFactory.newXPath();
    policyModelTimeZone = OPARuleIntegrationUtil.getPolicyModelTimezone();
    String action = getOutcomeAction();

    if (action.equals("create")) {
      return;
    }
    if (action.equals("update")) {
      List<OPAMessage> messageList = getMessages();
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.opaError}", "N");
      if (!messageList.isEmpty()) {
        handleMessages(messageList);
        if ("Y".equals(AdfmfJavaUtilities.getELValue("#{pageFlowScope.opaError}"))) {
          return;
        }
      }
      executeUpdateAction();
    }
    AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}", null);
  }


  /**
   * Builds one empty new object of the global table's shaped type and hands it to addNewObject.
   * That method fills it from the first row the rules created in that table and then saves it.
   */
  private void executeCreateAction() {

    String objectName = getGlobalTable();
    String shapedType = OPARuleIntegrationUtil.getShapedType(objectName);
    CollectionOfPersistenceObjects shapedTypeCollection =
      new CollectionOfPersistenceObjects(tlib.getTypeDefinition(shapedType));
    JSONObject mJSONObject = Utility.readJsonFromString("{}");
    PersistenceObject newPO =
      new PersistenceObject(tlib.getTypeDefinition(shapedType), mJSONObject, Boolean.valueOf(true));

    newPO.setNewObject(true);
    shapedTypeCollection.add(newPO);
    addNewObject(objectName, shapedTypeCollection);
  }

  private void executeUpdateAction() {
    // For the payment object, an answer that puts the credit line value on a payment line shows an
    // error and cancels the whole update.
    if ("__ORACO__PaymentDSD_c".equalsIgnoreCase(objectName) && checkCreditLine()) {
      return;
    }
    // global=true means only the row with id "global" is matched, and only the first object of the
    // collection is processed.
    updateCollectionOfPersistenceObjects(objectName, objColMap.get(objectName), true);
  }


  /**
   * Matches each object in objCol to a row of table tableName, copies the row's fields into it,
   * then follows the row's links. Child links update or add nested child rows directly. Other
   * links are collected into updateLinkMap and createLinkMap and processed after the loop: by
   * recursing with global=false for existing records, and by calling addNewObject for records the
   * rules created.
   */
  private void updateCollectionOfPersistenceObjects(String tableName,
                                                    ArrayList<PersistenceObject> objCol,
                                                    boolean global) {
    final String LOG_METHOD = "updateCollectionOfPersistenceObjects()";

    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      if (objCol != null && !objCol.isEmpty()) {
        XPathExpression expr = null;

        // The name must match exactly. For related tables this is the full slash-separated link
        // target, not just the last segment.
        expr = xpath.compile("//table[@name=\"" + tableName + "\"]");

        boolean isDirty = false;
        Map<String, CollectionOfPersistenceObjects> updateLinkMap =
          new HashMap<String, CollectionOfPersistenceObjects>();
        Map<String, CollectionOfPersistenceObjects> createLinkMap =
          new HashMap<String, CollectionOfPersistenceObjects>();

        NodeList tableNodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        // Only the first table element with this name is used; if none exists, the whole method
        // does nothing.
        if (tableNodeList != null && tableNodeList.item(0) != null &&
            tableNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
          Element tableElement = (Element) tableNodeList.item(0);
          // Key name and type are taken from the first object, so every object in objCol is
          // treated as having that same type.
          String primaryKeyName = getPrimaryKeyNameFromPo(objCol.get(0));
          String shapedType = getTypeNameFromPo(objCol.get(0));

          for (PersistenceObject po : objCol) {

            String primaryKeyValue = (String) po.get(primaryKeyName);

            // Falls back to the object's own key when its primary key attribute has no value.
            if (primaryKeyValue == null) {
              primaryKeyValue = po.getKey();
            }

            if (global) {
              expr = xpath.compile("./row[@id=\"global\"]");
            } else {
              // Key values written as "((…))" are matched against row ids in another form. For
              // example "((123))" loses "((" to give "123))", and then "))" becomes twenty zeros,
              // giving "123" followed by 20 zeros. convertNumberFromOpaToMobile reverses this when
              // such a value comes back.
              String primaryKeyValueFormatted =
                primaryKeyValue.contains("((") ? primaryKeyValue.replace("((", "").replace("))",
                                                                                          "00000000000000000000") :
                primaryKeyValue;
              expr = xpath.compile("./row[@id=\"" + primaryKeyValueFormatted + "\"]");
            }


            // If no row matches, this object is skipped; in the global pass the loop still ends
            // after it.
            Node rowNode = (Node) expr.evaluate(tableElement, XPathConstants.NODE);
            if (rowNode != null && rowNode.getNodeType() == Node.ELEMENT_NODE) {
              Element e = (Element) rowNode;
              // getElementsByTagName returns every descendant link element of the row, not only
              // its direct children.
              NodeList linkNodeList = e.getElementsByTagName("link");

              // update current PO object here
              isDirty |= updatePersistenceObject(po, rowNode);

              // loop through links
              for (int i = 0; i < linkNodeList.getLength(); i++) {
                Node linkNode = linkNodeList.item(i);
                // The target is a slash-separated path. For "A/B/C", relatedTable is "C" and
                // parentTable is "B". A target with a single segment throws here, and the outer
                // catch then ends the whole pass.
                String linkTable = linkNode.getAttributes().getNamedItem("target").getTextContent();
                String[] tables = linkTable.split("/");
                String relatedTable = tables[tables.length - 1];
                String parentTable = tables[tables.length - 2];
                int opaLinkTotalRecordCount = 0;

                // Message tables are left to getMessages and are never copied into objects.
                if (!relatedTable.equals("__ORACO__Message_c")) {


                  // get total records coming from opa
                  if (linkNode != null && linkNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element linkNodeListElem = (Element) linkNode;
                    // Counts every ref in the link, covering both records that already existed and
                    // records the rules created.
                    opaLinkTotalRecordCount = linkNodeListElem.getElementsByTagName("ref").getLength();
                  }
                  //get total records created by opa from opa output
                  expr = xpath.compile("./ref[starts-with(@id,'@_@opa-id-attr')]");
                  NodeList opaCreatedLinkNL = (NodeList) expr.evaluate(linkNode, XPathConstants.NODESET);
                  int opaCreatedLinkRecordCount = opaCreatedLinkNL.getLength();

                  // A related table that appears in the type definition's child names is stored
                  // inside the object itself. Any other table is handled as a separate collection
                  // in the else branch.
                  if (isChild(relatedTable, po)) {
                    //get related records from opa output
                    Element linkElement = null;
                    expr = xpath.compile("//table[@name=\"" + linkTable + "\"]");
                    NodeList linkNL = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                    if (linkNL != null && linkNL.item(0) != null &&
                        linkNL.item(0).getNodeType() == Node.ELEMENT_NODE) {
                      linkElement = (Element) linkNL.item(0);
                    }
                    // Existing children are updated only when some refs are not created ones. For
                    // example, with 3 refs and 1 created ref, 2 refer to existing records.
                    if (opaLinkTotalRecordCount > opaCreatedLinkRecordCount) {
                      //update existing record
                      ArrayList<PersistenceObject> childCol = (ArrayList) po.get(relatedTable);
                      if (childCol != null && !childCol.isEmpty()) {
                        String childPK = getPrimaryKeyNameFromPo(childCol.get(0));
                        for (int p = 0; p < childCol.size(); p++) {
                          PersistenceObject childPo = childCol.get(p);
                          String childPKValue = (String) childPo.get(childPK);
                          String childPKFormatted =
                            childPKValue.contains("((") ? childPKValue.replace("((", "").replace("))",
                                                                                                "00000000000000000000") :
                            childPKValue;
                          //get recrod upadted by opa
                          expr = xpath.compile("./row[@id=\"" + childPKFormatted + "\"]");

                          // Each existing child is matched by its formatted key inside the linked
                          // table. A child without a matching row keeps its current values.
                          Node updatedChildRowNode = (Node) expr.evaluate(linkElement, XPathConstants.NODE);
                          if (updatedChildRowNode != null) {
                            isDirty |= updatePersistenceObject(childPo, updatedChildRowNode);
                          }
                        }
                      }
                    }

                    //create recrod created by opa
                    for (int j = 0; j < opaCreatedLinkNL.getLength(); j++) {
                      Node linkRecord = opaCreatedLinkNL.item(j);
                      String linkId = linkRecord.getAttributes().getNamedItem("id").getTextContent();
                      // One new child row is added per created ref, and the one at index 0 of the
                      // child list is taken as the row just added.
                      po.addNewChildRow(relatedTable);
                      ArrayList<PersistenceObject> childArrayList = (ArrayList) po.get(relatedTable);
                      PersistenceObject newChildRow = childArrayList.get(0);
                      //get recrod created by opa
                      expr = xpath.compile("./row[@id=\"" + linkId + "\"]");

                      Node createdChildNode = (Node) expr.evaluate(linkElement, XPathConstants.NODE);
                      // A missing row for the ref id leaves the new child empty, because
                      // updatePersistenceObject returns false on null.
                      isDirty |= updatePersistenceObject(newChildRow, createdChildNode);
                    }


                  } else {
                    // Non-child links are not changed here. The records they point to are queued,
                    // so that they are processed once per table after every object in objCol has
                    // been seen.
                    CollectionOfPersistenceObjects existingCol = null;
                    CollectionOfPersistenceObjects newCollection =
                      new CollectionOfPersistenceObjects();
                    String relatedShapedType;
                    // Uses the type of records already held for this link table, and maps the
                    // table name to a shaped type only when none are held.
                    if (objColMap.containsKey(linkTable) && objColMap.get(linkTable) != null &&
                        !objColMap.get(linkTable).isEmpty()) {
                      relatedShapedType =
                          ((PersistenceObject) objColMap.get(linkTable).get(0)).getTypeDefinition().getTypeName();

                    } else {
                      relatedShapedType = OPARuleIntegrationUtil.getShapedType(relatedTable);
                    }
                    // Existing related records are needed only when some refs point to records
                    // that were not created. They come from objColMap or, failing that, from a
                    // query keyed on the parent's resource id.
                    if (opaLinkTotalRecordCount > opaCreatedLinkRecordCount) {

                      //update existing collection and add records created in opa
                      if (objColMap.containsKey(linkTable)) {
                        existingCol = objColMap.get(linkTable);
                      } else {
                        //check if link is a part of load hierarchy
                        if (OPARuleIntegrationUtil.hasParentQuery(relatedShapedType, OPARuleIntegrationUtil.getResourceId(parentTable))) {
                          //execute query and populate existing related collection
                          ArrayList<String> queryNames = new ArrayList<String>();
                          queryNames.add(parentTable);
                          // The parent's key is placed in pageFlowScope.parentId just before
                          // queryRecords runs. The constructor clears it when it finishes.
                          AdfmfJavaUtilities.setELValue("#{pageFlowScope.parentId}",
                                                        po.get(primaryKeyName));
                          cgBaseDC.queryRecords(relatedShapedType, queryNames);
                          existingCol =
                              (CollectionOfPersistenceObjects)cgBaseDC.get(relatedShapedType);
                        }
                      }
                    }


                    // One empty new object per created ref. Its fields are filled later, when
                    // addNewObject copies the created rows of this link table into the collection
                    // by position.
                    for (int j = 0; j < opaCreatedLinkNL.getLength(); j++) {

                      //prepare new collection from add records
                      JSONObject mRelatedJSONObject = Utility.readJsonFromString("{}");
                      PersistenceObject newRelatedPO =
                        new PersistenceObject(tlib.getTypeDefinition(relatedShapedType),
                                              mRelatedJSONObject, Boolean.valueOf(true));
                      newRelatedPO.setNewObject(true);

                      String resourceId = OPARuleIntegrationUtil.getResourceId(parentTable);
                      String parentKey = getParentForeignKey(relatedShapedType, resourceId);

                      if (parentKey != null) {
                        // Links the new record to its parent through the first parameter of the
                        // parent query; if no such parameter is found, the record gets no parent
                        // key.
                        newRelatedPO.put(parentKey, po.get(primaryKeyName));
                      }

                      newCollection.add(newRelatedPO);
                    }

                    // Several parent objects can link to the same table, so their new records are
                    // merged and each table is passed to addNewObject only once.
                    if (newCollection != null && !newCollection.isEmpty()) {
                      if (createLinkMap.containsKey(linkTable)) {
                        CollectionOfPersistenceObjects tempCol = createLinkMap.get(linkTable);
                        tempCol.addAll(newCollection);
                        createLinkMap.put(linkTable, tempCol);
                      } else {
                        createLinkMap.put(linkTable, newCollection);
                      }
                    }

                    // Existing collections for the same table are likewise merged and passed to a
                    // single recursive update.
                    if (existingCol != null && !existingCol.isEmpty()) {
                      if (updateLinkMap.containsKey(linkTable)) {
                        CollectionOfPersistenceObjects tempCol = updateLinkMap.get(linkTable);
                        tempCol.addAll(existingCol);
                        updateLinkMap.put(linkTable, tempCol);
                      } else {
                        updateLinkMap.put(linkTable, existingCol);
                      }
                    }
                  }
                }

              }
            }
            // The global pass handles only the first object and its row.
            if (global) {
              break;
            }
          }
          // Commits only for non-global passes; the top-level object is left for the caller to
          // commit, and isDirty is set when any update made a change.
          if (doCommit && (isDirty) && (!global)) {
            cgBaseDC.commitType(shapedType);
          }
          //start updating objects in update link map
          for (Map.Entry<String, CollectionOfPersistenceObjects> entry : updateLinkMap.entrySet()) {
            String linkTable = entry.getKey();
            CollectionOfPersistenceObjects updatedPoCol = entry.getValue();
            if (updatedPoCol != null && !updatedPoCol.isEmpty()) {
              updateCollectionOfPersistenceObjects(linkTable, updatedPoCol, false);
            }
          }
          //now add the new link objects
          for (Map.Entry<String, CollectionOfPersistenceObjects> entry : createLinkMap.entrySet()) {
            String linkTable = entry.getKey();
            CollectionOfPersistenceObjects createdPoCol = entry.getValue();
            if (createdPoCol != null && !createdPoCol.isEmpty()) {
              // addNewObject pairs the created rows with this collection by index. The objects are
              // then appended to the in-memory collection for the table so that later lookups
              // include them.
              addNewObject(linkTable, createdPoCol);
              if (objColMap.containsKey(linkTable)) {
                CollectionOfPersistenceObjects memCol = objColMap.get(linkTable);
                memCol.addAll(createdPoCol);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "updateCollectionOfPersistenceObjects", e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }
  
  /**
   * Copies every input-field under the row into po, converted by its field-type. Fields whose
   * first child is unknown-val or uncertain-val are skipped. Returns true when at least one field
   * was written, even if the value did not change.
   */
  private boolean updatePersistenceObject(PersistenceObject po, Node rowNode) {

    boolean isDirty = false;
    if (rowNode != null && rowNode.getNodeType() == Node.ELEMENT_NODE) {

      Element e = (Element) rowNode;
      NodeList fieldNodeList = e.getElementsByTagName("input-field");
      for (int i = 0; i < fieldNodeList.getLength(); i++) {
        Node field = fieldNodeList.item(i);
        if (!"unknown-val".equals(field.getFirstChild().getNodeName()) &&
            !"uncertain-val".equals(field.getFirstChild().getNodeName())) {
          String fieldName = field.getAttributes().getNamedItem("name").getTextContent();
          String opaFieldValue = field.getFirstChild().getTextContent();
          String fieldType = field.getAttributes().getNamedItem("field-type").getTextContent();
          String mobileNewValue = opaFieldValue;
          // Types other than datetime, number and text are stored exactly as the answer gives
          // them.
          if (fieldType.equals("datetime")) {
            mobileNewValue = XMLUtils.formatXMLDateTimeToUTCString(opaFieldValue, policyModelTimeZone);
          } else if (fieldType.equals("number")) {
            // A non-numeric value throws NumberFormatException here, and the caller's catch
            // handles it.
            mobileNewValue=convertNumberFromOpaToMobile(opaFieldValue);
          } else if (fieldType.equals("text")) {
            mobileNewValue=XMLUtils.unescapeXML(opaFieldValue);
          }
          // Only fields the object allows scripts to update are written; the others are ignored
          // without notice.
          if (po.isFieldUpatableInScript(fieldName)) {
            po.put(fieldName, mobileNewValue);
            if (!isDirty) {
              isDirty = true;
            }
          }
        }
      }
    }
    return isDirty;
  }
  
  /**
   * Reads the action attribute of the first row with id "global" anywhere in the document. Returns
   * "" when there is no such row or the expression fails.
   */
  private String getOutcomeAction() {

    XPathExpression expr = null;
    String action = "";
    try {
      expr = xpath.compile("//row[@id=\"global\"]");
      Node globalNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
      if (globalNode != null) {
        action = globalNode.getAttributes().getNamedItem("action").getTextContent();
      }
    } catch (XPathExpressionException e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getOutcomeAction", e);
    }
    return action;
  }

  /**
   * Returns the name of the first query-by-example parameter of the query on typeName that is
   * keyed by getResourceId(parent), and this name is used as the foreign key field. Returns null
   * when the type is not an ADF BC type, when it has no query map or no such query, or when an
   * exception is logged.
   */
  public String getParentForeignKey(String typeName, String parent) {


    String queryParamString = null;
    AdfBCQueryParam queryParam = null;
    try {
      TypeDefinition typeDef = tlib.getTypeDefinition(typeName);
      if (typeDef instanceof AdfBCTypeDefinition) {
        AdfBCTypeDefinition adfbcDef = (AdfBCTypeDefinition)typeDef;
        Map<String, AdfBCQuery> queryMap = adfbcDef.getQueryMap();
        if (queryMap != null) {
          AdfBCQuery query = queryMap.get(OPARuleIntegrationUtil.getResourceId(parent));
          if (query != null) {
            ArrayList<AdfBCQueryParam> qbeParams = query.getQbeParams();
            queryParam = qbeParams.get(0);
            if (queryParam != null) {
              queryParamString = queryParam.getParamName();
            }
          }
        }
      }
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, "getParentForeignKey()", ex);
    }
    return queryParamString;
  }


  /**
   * Fills the new objects in objCol from the rows the rules created in table, pairs them by
   * position, puts them into cgBaseDC and commits them. Then it follows each created row's links:
   * child tables receive new child rows, and other tables receive new objects that carry the
   * parent key, which are saved by recursing on each table once.
   */
  private void addNewObject(String table, CollectionOfPersistenceObjects objCol) {
    final String LOG_METHOD = "addNewObject()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    XPathExpression expr = null;
    boolean isDirty = false;
    Element elem = null;
    HashMap<String, CollectionOfPersistenceObjects> linkMap =
      new HashMap<String, CollectionOfPersistenceObjects>();
    if (objCol != null && !objCol.isEmpty()) {
      try {
        expr = xpath.compile("//table[@name=\"" + table + "\"]");
        NodeList tableNodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
        if (tableNodeList != null && tableNodeList.item(0) != null &&
            tableNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
          elem = (Element) tableNodeList.item(0);
        }
        // Only rows the rules created are read. If the table is not in the result, elem stays
        // null and no rows are read.
        expr = xpath.compile("./row[starts-with(@id,'@_@opa-id-attr')]");
        NodeList recordsList = (NodeList) expr.evaluate(elem, XPathConstants.NODESET);
        // Key name and type come from the first object, so every object in objCol is treated as
        // having the same type.
        String primaryKeyName = getPrimaryKeyNameFromPo((PersistenceObject) objCol.get(0));
        String mShapedType = getTypeNameFromPo((PersistenceObject) objCol.get(0));

        for (int i = 0; i < recordsList.getLength(); i++) {

          Node node = recordsList.item(i);
          // Row i fills object i, so objCol must hold at least as many objects as there are
          // created rows. Otherwise an exception ends the method through the catch below.
          PersistenceObject po = (PersistenceObject) objCol.get(i);
          updatePersistenceObject(po, node);

        }
        // The collection is registered and committed before any link is processed, so the objects
        // already exist in cgBaseDC when their related records are built.
        cgBaseDC.put(mShapedType, objCol);
        if (doCommit) {
          cgBaseDC.commitType(mShapedType);
        }
        for (int i = 0; i < recordsList.getLength(); i++) {

          Node node = recordsList.item(i);
          PersistenceObject po = (PersistenceObject) objCol.get(i);
          if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            Element rowElement = (Element) node;
            NodeList linkNodeList = rowElement.getElementsByTagName("link");
            for (int j = 0; j < linkNodeList.getLength(); j++) {
              Node link = linkNodeList.item(j);
              String linkTable = link.getAttributes().getNamedItem("target").getTextContent();
              String[] tables = linkTable.split("/");
              String relatedTable = tables[tables.length - 1];
              String parentTable = tables[tables.length - 2];
              CollectionOfPersistenceObjects relatedCol =
                new CollectionOfPersistenceObjects();
              CollectionOfPersistenceObjects col = null;
              Element linkElement = (Element) link;
              NodeList linkRecords = linkElement.getElementsByTagName("ref");
              if (!relatedTable.equals("__ORACO__Message_c")) {
                // Child rows are added inside po itself, one per ref in the link, and each is
                // filled from the row whose id equals that ref's id.
                if (isChild(relatedTable, po)) {
                  expr = xpath.compile("//table[@name=\"" + linkTable + "\"]");

                  Element linkNodeListElem = null;
                  NodeList linkTableNodeList =
                    (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
                  if (linkTableNodeList != null && linkTableNodeList.item(0) != null &&
                      linkTableNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
                    linkNodeListElem = (Element) linkTableNodeList.item(0);
                    NodeList childRecordsList = linkNodeListElem.getElementsByTagName("row");
                    for (int k = 0; k < linkRecords.getLength(); k++) {
                      po.addNewChildRow(relatedTable);
                      ArrayList<PersistenceObject> childArrayList = (ArrayList) po.get(relatedTable);
                      // The row at index 0 of the child list is taken as the one just added.
                      PersistenceObject newChildRow = childArrayList.get(0);
                      String childId = linkRecords.item(k).getAttributes().getNamedItem("id").getTextContent();
                      expr = xpath.compile("./row[@id=\"" + childId + "\"]");
                      Node childNode = (Node) expr.evaluate(linkNodeListElem, XPathConstants.NODE);
                      if (childNode != null) {
                        updatePersistenceObject(newChildRow, childNode);
                      }
                    }
                  }
                } else {

                  // Non-child links get one new object of the related shaped type per ref,
                  // carrying the parent key so the recursion below can save it.
                  String relatedShapedType =
                    OPARuleIntegrationUtil.getShapedType(relatedTable);
                  CollectionOfPersistenceObjects relatedShapedTypeCollection =
                    new CollectionOfPersistenceObjects(tlib.getTypeDefinition(relatedShapedType));
                  JSONObject mRelatedJSONObject = Utility.readJsonFromString("{}");
                  PersistenceObject newRelatedPO = null;
                  for (int l = 0; l < linkRecords.getLength(); l++) {
                    newRelatedPO =
                        new PersistenceObject(tlib.getTypeDefinition(relatedShapedType),
                                              mRelatedJSONObject, Boolean.valueOf(true));
                    newRelatedPO.setNewObject(true);
                    String resourceId = OPARuleIntegrationUtil.getResourceId(parentTable);
                    String parentKey =
                      getParentForeignKey(OPARuleIntegrationUtil.getShapedType(relatedTable),
                                          resourceId);
                    if (parentKey != null) {
                      // The parent key value comes from object i, the same object whose row holds
                      // this link.
                      newRelatedPO.put(parentKey, ((PersistenceObject) objCol.get(i)).get(primaryKeyName));
                    }
                    relatedShapedTypeCollection.add(newRelatedPO);
                  }
                  // Merging by link table means the recursive call receives every new related
                  // object for that table, from all created rows, in order.
                  if (linkMap.containsKey(linkTable)) {
                    col = linkMap.get(linkTable);
                    col.addAll(relatedShapedTypeCollection);
                    linkMap.put(linkTable, col);
                  } else {
                    relatedCol.addAll(relatedShapedTypeCollection);
                    linkMap.put(linkTable, relatedCol);
                  }
                }
              }
            }
          }
        }
        if (doCommit && isDirty) {
          cgBaseDC.commitType(mShapedType);
        }
        // Each recursive call pairs the created rows of the linked table with these new objects by
        // position.
        for (Map.Entry<String, CollectionOfPersistenceObjects> entry : linkMap.entrySet()) {
          String linkTable = entry.getKey();
          CollectionOfPersistenceObjects poList = entry.getValue();
          if (poList != null && !poList.isEmpty()) {
            addNewObject(linkTable, poList);
          }
        }
      } catch (Exception e) {
        CommonLoggingUtils.logException(LOG_CLASS, "addNewObject()", e);
      }
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }


  /**
   * Returns the type name used as the data control key for put and commitType, or null when the
   * object's definition is not an ADF BC type.
   */
  private String getTypeNameFromPo(PersistenceObject po) {


    String typeName = null;
    TypeDefinition def = null;
    try {
      def = po.getTypeDefinition();
      if (def instanceof AdfBCTypeDefinition) {
        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)def;
        typeName = adfbcTypeDef.getTypeName();
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getTypeNameFromPo()", e);
    }
    return typeName;
  }

  /**
   * Returns the primary key attribute name, or null when the definition is not an ADF BC type or
   * reading it throws.
   */
  private String getPrimaryKeyNameFromPo(PersistenceObject po) {


    TypeDefinition def = null;
    String primaryKey = null;
    try {
      def = po.getTypeDefinition();
      if (def instanceof AdfBCTypeDefinition) {
        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)def;
        primaryKey = adfbcTypeDef.getPrimaryKey();
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getPrimaryKeyNameFromPo()", e);
    }
    return primaryKey;
  }

  /**
   * True only when childName is one of the child names of the object's ADF BC type definition; any
   * other case, including an exception, gives false.
   */
  private boolean isChild(String childName, PersistenceObject po) {
    boolean isChild = false;
    try {
      TypeDefinition def = po.getTypeDefinition();
      if (def instanceof AdfBCTypeDefinition) {
        AdfBCTypeDefinition adfbcTypeDef = (AdfBCTypeDefinition)def;
        isChild =
            adfbcTypeDef.getChildNames() != null && adfbcTypeDef.getChildNames().contains(childName);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "isChild()", e);
    }
    return isChild;
  }
  
  /**
   * The global row's parent element is its table, so the table's name attribute is returned.
   * Returns "" when there is no global row.
   */
  private String getGlobalTable() {
    final String LOG_METHOD = "getGlobalTable()";
    XPathExpression expr = null;
    String globalTable = "";
    try {
      expr = xpath.compile("//row[@id=\"global\"]");
      Node globalNode = (Node) expr.evaluate(doc, XPathConstants.NODE);
      if (globalNode != null) {
        Node rowNode = globalNode.getParentNode();
        globalTable = rowNode.getAttributes().getNamedItem("name").getTextContent();
      }
    } catch (XPathExpressionException e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getGlobalTable()", e);
    }
    return globalTable;
  }

  /**
   * Collects the type and text of each row in the first table whose name ends in
   * "/__ORACO__Message_c". Rows that lack either value are dropped. An empty list means nothing
   * was found or the lookup failed.
   */
  private List<OPAMessage> getMessages() {
    final String LOG_METHOD = "getMessages()";
    List<OPAMessage> messageList = new ArrayList<OPAMessage>();
    XPathExpression expr = null;
    try {
      // XPath 1.0 has no ends-with, so the last characters are compared with substring. The suffix
      // is 19 characters long, so for a 20-character name the substring starts at position 2 and
      // takes characters 2 through 20.
      expr =
          xpath.compile("//table[substring(@name,string-length(@name) -string-length('/__ORACO__Message_c') +1) = '/__ORACO__Message_c']");
      NodeList nl = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
      if (nl != null && nl.item(0) != null &&
          nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
        Element elem = (Element) nl.item(0);
        NodeList rowList = elem.getElementsByTagName("row");
        for (int rowIndex = 0; rowIndex < rowList.getLength(); rowIndex++) {
          Node node = rowList.item(rowIndex);
          String messageText = null;
          String messageType = null;
          if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            Element rowElement = (Element) node;
            NodeList fieldNodeList = rowElement.getElementsByTagName("input-field");
            //set the field values from Message table

            for (int fieldIndex = 0; fieldIndex < fieldNodeList.getLength(); fieldIndex++) {
              Node field = fieldNodeList.item(fieldIndex);

              String fieldName = field.getAttributes().getNamedItem("name").getTextContent();
              // If a row repeats a field, the later value replaces the earlier one.
              if (fieldName.equals("__ORACO__MessageType_c") && field.getFirstChild() != null) {
                messageType = field.getFirstChild().getTextContent();
              } else if (fieldName.equals("__ORACO__MessageText_c") &&
                         field.getFirstChild() != null) {
                messageText = field.getFirstChild().getTextContent();
              }
            }
            if (messageText != null && messageType != null) {
              OPAMessage opaMessage = new OPAMessage(messageType, messageText);
              messageList.add(opaMessage);
            }
          }
        }
      }

    } catch (XPathExpressionException e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getMessages()", e);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, "getMessages()", e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return messageList;
  }

  /**
   * Groups the messages by type. Errors, warnings and information are each shown as one native
   * alert, in that order, with a localized title and OK label. Any other type is only logged. Only
   * an error alert sets pageFlowScope.opaError to "Y", and the constructor checks that flag to
   * decide whether to stop.
   */
  private void handleMessages(List<OPAMessage> messageList) {
    StringBuilder concatenatedErrorMsges = new StringBuilder();
    StringBuilder concatenatedWarnMsges = new StringBuilder();
    StringBuilder concatenatedInfoMsges = new StringBuilder();
    StringBuilder concatenatedDebugMsges = new StringBuilder();
    @SuppressWarnings("unchecked")
    ResourceBundle resourceBundle =
      XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    for (int i = 0; i < messageList.size(); i++) {
      OPAMessage message = messageList.get(i);
      String messageTye = message.getType();
      switch (messageTye) {
      case "ORA_ACO_MESSAGE_TYPE_ERROR":
        concatenatedErrorMsges = concatenatedErrorMsges.append(message.getMessage());
        // The newline depends on the position in the whole list, not within the group. For [error,
        // warning] the error text ends with "\n" and the warning text does not.
        if (i < (messageList.size() - 1)) {
          concatenatedErrorMsges.append("\n");
        }
        break;
      case "ORA_ACO_MESSAGE_TYPE_WARNING":
        concatenatedWarnMsges = concatenatedWarnMsges.append(message.getMessage());
        if (i < (messageList.size() - 1)) {
          concatenatedWarnMsges.append("\n");
        }
        break;
      case "ORA_ACO_MESSAGE_TYPE_INFO":
        concatenatedInfoMsges = concatenatedInfoMsges.append(message.getMessage());
        if (i < (messageList.size() - 1)) {
          concatenatedInfoMsges.append("\n");
        }
        break;
      default:
        concatenatedDebugMsges = concatenatedDebugMsges.append(message.getMessage());
        if (i < (messageList.size() - 1)) {
          concatenatedDebugMsges.append("\n");
        }
        break;
      }
    }
    if (concatenatedErrorMsges.length() > 0) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object[] {
                                                                concatenatedErrorMsges.toString(),
                                                                null,
                                                                resourceBundle.getString("Header.Error1"),
                                                                resourceBundle.getString("Action.OK3") });
      AdfmfJavaUtilities.setELValue("#{pageFlowScope.opaError}", "Y");
    }
    if (concatenatedWarnMsges.length() > 0) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object[] {
                                                                concatenatedWarnMsges.toString(),
                                                                null,
                                                                resourceBundle.getString("Header.Warning1"),
                                                                resourceBundle.getString("Action.OK3") });
    }
    if (concatenatedInfoMsges.length() > 0) {
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                "navigator.notification.alert",
                                                                new Object[] {
                                                                concatenatedInfoMsges.toString(),
                                                                null,
                                                                resourceBundle.getString("Header.Information.InformationMessage2"),
                                                                resourceBundle.getString("Action.OK3") });
    }
    if (concatenatedDebugMsges.length() > 0) {
      CommonLoggingUtils.logSevere(LOG_CLASS, "handleOPAMessages()",
                                   concatenatedDebugMsges.toString());
    }
  }
  
  /**
   * Whole numbers lose their decimals, for example "5.00" becomes "5", while "5.50" is kept as is.
   * A value ending in twenty zeros is turned back into the "((…))" key form, for example "123"
   * followed by 20 zeros becomes "((123))", which reverses the formatting used for row ids.
   */
  private String convertNumberFromOpaToMobile(String opaValue) {
      String mobileNumber = opaValue;
      BigDecimal bigDecimalValue = new BigDecimal(opaValue);
      if(bigDecimalValue.remainder(BigDecimal.ONE).doubleValue() == 0){
          bigDecimalValue = bigDecimalValue.setScale(0);
          mobileNumber=bigDecimalValue.toString();
      }    
      // Checked on the original string, after the scale step, so this form wins whenever the
      // suffix is present.
      if (opaValue.endsWith("00000000000000000000")) {
          mobileNumber = "((" + opaValue.substring(0, opaValue.length() - 20) + "))";
      }        
      return mobileNumber;
  }
    
  /**
   * Returns true and shows an error when a payment line sets PayFor to the credit line value. If
   * the payment line table is absent, false is returned.
   */
  private boolean checkCreditLine() {

    XPathExpression expr = null;
    Element elem = null;
    String table = "__ORACO__PaymentDSD_c" + "/" + "__ORACO__PaymentLineDSD_c";
    try {
      expr = xpath.compile("//table[@name=\"" + table + "\"]");
      NodeList tableNodeList = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
      if (tableNodeList != null && tableNodeList.item(0) != null &&
          tableNodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
        elem = (Element) tableNodeList.item(0);
      } else {
        return false;
      }
      // Every input-field in the table is checked, across all its rows, and the first match
      // returns at once.
      NodeList fieldNodeList = elem.getElementsByTagName("input-field");
      for (int i = 0; i < fieldNodeList.getLength(); i++) {
        Node field = fieldNodeList.item(i);
        if (!"unknown-val".equals(field.getFirstChild().getNodeName()) &&
            !"uncertain-val".equals(field.getFirstChild().getNodeName())) {
          String fieldName = field.getAttributes().getNamedItem("name").getTextContent();
          String opaFieldValue = field.getFirstChild().getTextContent();
          if ("ORA_ACO_PAYMENT_LINE_FOR_CR".equalsIgnoreCase(opaFieldValue) &&
              "__ORACO__PayFor_c".equalsIgnoreCase(fieldName)) {
            List<OPAMessage> messageList = new ArrayList<OPAMessage>();
            OPAMessage message = new OPAMessage("ORA_ACO_MESSAGE_TYPE_ERROR","Credit line not allowed for OPA rule update");
            messageList.add(message);
            handleMessages(messageList);
            return true;
          }
        }
      }
    } catch (XPathExpressionException e) {
      CommonLoggingUtils.logException(LOG_CLASS, "checkCreditLine()", e);
    }
    return false;
  }
  
  /**
   * Follows the same path as executeUpdateAction, except that the table comes from the global
   * row's parent table in the answer and not from the objectName field.
   */
  private void executePresetAction() {

    String objectName = getGlobalTable();
    String shapedType = OPARuleIntegrationUtil.getShapedType(objectName);
    new CollectionOfPersistenceObjects(tlib.getTypeDefinition(shapedType));
    convertAnswertoJSONString();
    if ("__ORACO__PaymentDSD_c".equalsIgnoreCase(objectName) && checkCreditLine()) {
      return;
    }
    updateCollectionOfPersistenceObjects(objectName, objColMap.get(objectName), true);
  }
    
  /**
   * Converts the raw answer XML into a JSONObject with org.json. Returns null when the conversion
   * throws a JSONException, which is logged.
   */
  private JSONObject convertAnswertoJSONString(){
    final String LOG_METHOD="convertAnswertoJSONString()";
    JSONObject mJsonObject = null;
    try{
        mJsonObject = XML.toJSONObject(answer);    
    }
    catch(JSONException je){
        CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD, je);
    }
    return mJsonObject;
  }
}
