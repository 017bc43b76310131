/*
 * Decides which survey templates to show for a visit, turns the XML exported from the active
 * interview into survey answer records, and manages the local interview store and its sync with
 * the policy hub. filterSurveys keeps templates whose date window contains today and whose repeat
 * rule allows another run, then keeps only those whose policy model is downloaded; it publishes
 * the result to application scope. For promotion parents it also stores a
 * template-id-to-promotion-id map in page-flow scope, which createSurveyResponse later reads, so
 * filterSurveys must run first. createSurveyResponse builds a master record and fills its answers
 * through parseData, which uses isSimpleSurvey to choose one of two recursive XML walks.
 */
package oracle.apps.crm.vertical.cg.ui.bean.survey;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.PersistenceService;
import com.oracle.determinations.mobile.model.Assessment;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.model.PolicyModel;
import com.oracle.determinations.mobile.pages.CGPolicyModelPage;
import com.oracle.determinations.mobile.platform.app.IntegrationBean;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.util.BundleFactory;
import oracle.apps.crm.vertical.cg.datacontrol.SurveyDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.appointment.AppointmentsUi;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DateTimeUtil;
import oracle.apps.crm.vertical.cg.ui.utils.DateUtils;
import oracle.apps.crm.vertical.cg.ui.utils.StringUtils;
import oracle.apps.mobile.persistence.PersistenceObject;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.adfbc.AdfBCTypeDefinition;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no survey data between calls; each public method reads its inputs from EL scopes or
 * arguments and writes results back to EL scopes, the local assessment store or a returned object.
 */
public class SurveyService {
  /** Log class reference */
  private final Class LOG_CLASS = getClass();
  /**
   * The bundle is looked up again for every new instance, because the field is not static.
   */
  private final ResourceBundle bundle =
    BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");
  /**
   * OPA Hub URL suffix
   */
  private static final String OPAHUB_SUFFIX = "/opa-hub";
  private String enteredUrl;
  private String enteredPassword;
  /**
   * The download progress value, initially set to 0.
   */
  private int downloadProgressValue = 0;

  /**
   * The download in progress flag.
   */
  private boolean downloadInProgress = false;

  /**
   * The error messages.
   */
  private List errorMessages = new ArrayList();

  public SurveyService() {
  }

  /**
   * Builds an unsaved SurveyResultsMaster record for the selected template and attaches one
   * SurveyAnswer child per answered question from the active interview. The assessed object is the
   * promotion when pParentName is the promotion master name, otherwise the inventory account held
   * in application scope. Returns null if any step throws.
   */
  public PersistenceObject createSurveyResponse(String pParentName,
                                                String pSurveyName) {
    final String LOG_METHOD = "createSurveyResponse()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    HashMap<String, String> mPromotionToSurvey = null;
    // The map is the one filterSurveys stored in page-flow scope for promotion parents; if
    // filterSurveys has not run, the map is null, the lookup below throws, and the method returns
    // null.
    if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
      mPromotionToSurvey =
          (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PromotionToSurveyMap}");
    }
    try {
      TypeLibrary tlib = TypeLibrary.getInstance();
      JSONObject empty = Utility.readJsonFromString("{}");
      // An empty JSON object gives a record with no field values; the true flag is passed through
      // to the persistence layer unchanged.
      PersistenceObject newPo =
        new PersistenceObject(tlib.getTypeDefinition("SurveyResultsMaster"),
                              empty, true);
      newPo.put("SurveyTemplateNameCode", pSurveyName);
      String mObjectId = null;
      String mSessionName = null;
      String surveyTemplateId =
        (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedSurveyTemplateId}");
      if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
        // The map is keyed by survey template id, so the promotion is found through the template
        // selected on the page; an id that was never mapped yields a null promotion id.
        String promotionId = mPromotionToSurvey.get(surveyTemplateId);
        mObjectId = promotionId;
        newPo.put("AssessedObjectId", promotionId);
        newPo.put("AssessedObjectType", "__ORACO__PROMOTION_C");
      } else {
        String accountId =
          (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
        mObjectId = accountId;
        newPo.put("AssessedObjectId", accountId);
        newPo.put("AssessedObjectType", "SALES_PARTY");
      }
      AppointmentsUi appointmentsUi = new AppointmentsUi();
      // The assessed date is whatever string AppointmentsUi.getCurrentDate returns, stored as is.
      String timeNow = appointmentsUi.getCurrentDate();
      newPo.put("AssessedObjectDate", timeNow);

      mSessionName = pSurveyName + mObjectId;
      //invoke the getActiveInterviewData here
      String exportedData = CGPolicyModelPage.getActiveInterviewData();
      ArrayList<PersistenceObject> surveyAnswerArray =
        new ArrayList<PersistenceObject>();
      // parseData adds to the list it is given and returns it, so on a parse failure the record is
      // still returned, just with an empty answer list.
      surveyAnswerArray = parseData(exportedData, surveyAnswerArray);
      newPo.setNewObject(true);
      newPo.put("SurveyAnswer", surveyAnswerArray);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return newPo;
    } catch (Exception e) {
      // Callers must handle a null result; the exception is only logged.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
      CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
      return null;
    }
  }

  /**
   * Parses the exported XML and dispatches to one of two tree walks. The list passed in is filled
   * and returned; whatever was added before an exception is kept, and the exception is logged
   * rather than thrown.
   */
  private ArrayList<PersistenceObject>
  parseData(String exportedData, ArrayList<PersistenceObject> surveyAnswerArray) {
    final String LOG_METHOD = "parseData()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // reject DOCTYPE declarations so that no external entities are resolved
      try {
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException pce) {
        // Reached only when the parser factory does not recognize the feature; then DOCTYPEs are
        // allowed but entity references are left unexpanded.
        dbFactory.setExpandEntityReferences(false);
      }
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc =
        dBuilder.parse(new InputSource(new ByteArrayInputStream(exportedData.getBytes("utf-8"))));
      if (doc.hasChildNodes()) {
        // The document's child list holds just the root element, so isSimpleSurvey looks inside
        // that root; a true result selects the entity/instance walk, false the plain attribute
        // walk.
        if (isSimpleSurvey(doc.getChildNodes())) {
          surveyAnswerArray =
              generateNodeCustomEntity(doc.getChildNodes(), surveyAnswerArray);
        } else {
          surveyAnswerArray =
              generateNode(doc.getChildNodes(), surveyAnswerArray);
        }
      }
    } catch (Exception x) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, x);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return surveyAnswerArray;
  }

  /**
   * Depth-first walk that makes one SurveyAnswer record for each element named attribute that
   * carries a non-empty first child. Each record takes its question from the element's
   * attribute-text XML attribute. Records are appended to the shared list in document order.
   */
  private ArrayList<PersistenceObject>
  generateNode(NodeList nodeList, ArrayList<PersistenceObject> surveyAnswerArray) {
    final String LOG_METHOD = "generateNode()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      TypeLibrary tlib = TypeLibrary.getInstance();
      JSONObject empty = Utility.readJsonFromString("{}");
      // The type definitions are looked up again on every recursive call, because each level runs
      // this whole method.
      AdfBCTypeDefinition adfbcDef =
        (AdfBCTypeDefinition)tlib.getTypeDefinition("SurveyResultsMaster");
      Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
      AdfBCTypeDefinition childType = childTypes.get("SurveyAnswer");
      for (int count = 0; count < nodeList.getLength(); count++) {
        Node tempNode = nodeList.item(count);
        // The element name is compared ignoring case, so Attribute and ATTRIBUTE also produce
        // records.
        if (tempNode.getNodeType() == Node.ELEMENT_NODE &&
            tempNode.getNodeName().equalsIgnoreCase("attribute")) {
          PersistenceObject childPO =
            new PersistenceObject(childType, empty, true,
                                  tlib.getTypeDefinition("SurveyResultsMaster"));
          childPO.setNewObject(true);
          if (tempNode.hasAttributes()) {
            // get attributes names and values
            NamedNodeMap nodeMap = tempNode.getAttributes();
            for (int i = 0; i < nodeMap.getLength(); i++) {
              Node node = nodeMap.item(i);
              // Only the attribute-text XML attribute is read; an attribute element without it
              // yields a record with no question value.
              if (node.getNodeName().equalsIgnoreCase("attribute-text")) {
                System.out.println("Question name : " + node.getNodeValue());
                childPO.put("QuestionValue", node.getNodeValue());
              }
            }
          }
          NodeList answer = tempNode.getChildNodes();
          // The answer is the text of the element's first child node, which is normally the text
          // node inside the element.
          Node tempNode1 = answer.item(0);
          System.out.println("Answer name : " + tempNode1.getTextContent());
          childPO.put("AnswerValue", tempNode1.getTextContent());
          // Records with an empty answer are dropped, so for example an attribute element whose
          // text is empty produces nothing, while one whose text is Yes is added.
          if (tempNode1.getTextContent() != null &&
              !tempNode1.getTextContent().equalsIgnoreCase("")) {
            // Every kept record gets the same fixed rating and start score; they do not depend on
            // the answer.
            childPO.put("RatingValue", "Excellent");
            childPO.put("StartScore", "40");
            surveyAnswerArray.add(childPO);
          }
        } else if (tempNode.getNodeName().equalsIgnoreCase("attachment")) {
          NodeList image = tempNode.getChildNodes();
          Node tempNode1 = image.item(0);
          String uri = tempNode1.getTextContent();
          if (tempNode1 instanceof CharacterData) {
            CharacterData cd = (CharacterData)tempNode1;
            String base64 = cd.getData();
          }
        }
        // Recursion appends to the same list object, so the returned reference is not needed;
        // nested attribute elements are found at any depth.
        if (tempNode.hasChildNodes()) {
          // loop again if has child nodes
          generateNode(tempNode.getChildNodes(), surveyAnswerArray);
        }
      }
    } catch (Exception e) {
      // Each recursive level has its own catch, so a failure inside one subtree is logged there
      // and the calling level goes on with its next sibling.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return surveyAnswerArray;
  }

  /**
   * Recursive walk over entity, instance, attribute and relationship elements that pairs a
   * QuestionText attribute with an answer into one SurveyAnswer record. childPO is the record
   * being filled, and the two flags say whether it already has a question and an answer.
   * lovInstanceMap is shared by every level and maps chosen instance ids to their display text for
   * the wrapper's final pass. The flags and the childPO reference are Java parameters, so
   * reassigning them inside a recursive call does not change the caller's copies.
   */
  private ArrayList<PersistenceObject>
  generateNodeCustomEntity(NodeList nodeList,
                     ArrayList<PersistenceObject> surveyAnswerArray,
                     AdfBCTypeDefinition adfbcDef,
                     AdfBCTypeDefinition childType,
                     PersistenceObject childPO,
                     Map<String, String> lovInstanceMap,
                     boolean isQuestionFound,
                     boolean isAnswerFound) {
    final String LOG_METHOD = "generateNodeCustomEntity()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      for (int count = 0; count < nodeList.getLength(); count++) {
        // Reset for every node, so a value read from one relationship never carries over to the
        // next sibling.
        String userSelectedLOVInstanceId = null;
        Node tempNode = nodeList.item(count);
        if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
          if (tempNode.getNodeName().equalsIgnoreCase("entity")) {
            // A complete pending pair is added before entering a new entity; otherwise a fresh
            // record replaces the partial one, dropping a question that never got an answer.
            if(isQuestionFound && isAnswerFound) {
              childPO.put("RatingValue", "Excellent");
              childPO.put("StartScore", "40");
              surveyAnswerArray.add(childPO);
              isQuestionFound = false;
              isAnswerFound = false;
            }
            else {
              childPO =
                  new PersistenceObject(childType,
                                        Utility.readJsonFromString("{}"), true,
                                        adfbcDef);
              childPO.setNewObject(true);
            }
            if(tempNode.hasChildNodes()){
              // The current record and flags are handed to the children, so attributes inside this
              // entity fill the same record.
              generateNodeCustomEntity(tempNode.getChildNodes(),
                                       surveyAnswerArray, adfbcDef, childType,
                                       childPO, lovInstanceMap, isQuestionFound, isAnswerFound);
            }
          }//proces instance node of entity node
          else if (tempNode.getNodeName().equalsIgnoreCase("instance")) {
            NamedNodeMap instanceAttrMap = tempNode.getAttributes();
            // Same pending-pair rule as for entity nodes, applied at each instance element.
            if(isQuestionFound && isAnswerFound){
                childPO.put("RatingValue", "Excellent");
                childPO.put("StartScore", "40");
                surveyAnswerArray.add(childPO);
                isQuestionFound = false;
                isAnswerFound = false;
            }//is instance id in the lovInstanceMap
            else if(lovInstanceMap.containsKey(instanceAttrMap.getNamedItem("id").getNodeValue())){
              NodeList lovNodeList = tempNode.getChildNodes();
              for(int lovNodeIndex = 0; lovNodeIndex < lovNodeList.getLength(); lovNodeIndex++){
                Node lovAttrNode = lovNodeList.item(lovNodeIndex);
                if(lovAttrNode.getNodeName().equals("attribute")
                   && lovAttrNode.getAttributes().getNamedItem("id") != null){
                  lovAttrNode.getAttributes();
                  lovAttrNode.getAttributes().getNamedItem("id");
                  lovAttrNode.getAttributes().getNamedItem("id").getNodeValue();
                  // Only the attribute whose id is "Item" supplies the displayed value. Children
                  // that are not attributes or lack an "id" attribute are skipped.
                  if(lovAttrNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("Item")){
                    // Replaces the empty placeholder with the Item attribute's first child text,
                    // for example mapping an id to Large.
                    Node lovValueNode = lovAttrNode.getFirstChild();
                    lovInstanceMap.put(instanceAttrMap.getNamedItem("id").getNodeValue(), lovValueNode.getTextContent());
                  }
                }
              }
            }
            else {
              // Any other instance starts a fresh record, dropping unpaired data from the previous
              // one.
              childPO =
                  new PersistenceObject(childType,
                                        Utility.readJsonFromString("{}"), true,
                                        adfbcDef);
              childPO.setNewObject(true);
            }
            if(tempNode.hasChildNodes()){
              generateNodeCustomEntity(tempNode.getChildNodes(),
                                       surveyAnswerArray, adfbcDef, childType,
                                       childPO, lovInstanceMap, isQuestionFound, isAnswerFound);
            }
          }//process the question, answer and relationship node
          else if(tempNode.getNodeName().equalsIgnoreCase("attribute")){
            // Each XML attribute of the element is checked in turn, and the pair test runs after
            // each one so a record is emitted as soon as both halves exist.
            NamedNodeMap attributeAttrMap = tempNode.getAttributes();
            for(int i = 0; i < attributeAttrMap.getLength(); i++){
              Node attributeAttrNode = attributeAttrMap.item(i);
              if(attributeAttrNode.getNodeName().equalsIgnoreCase("id")){
                // The question id must equal QuestionText ignoring case, while the answer only has
                // to contain AnswerText, so an id such as Q1AnswerText also counts.
                if(attributeAttrNode.getNodeValue().equalsIgnoreCase("QuestionText")){
                  NodeList questionList = tempNode.getChildNodes();
                  Node questionNode = questionList.item(0);
                  childPO.put("QuestionValue", questionNode.getTextContent());
                  isQuestionFound = true;
                }
                else if(attributeAttrNode.getNodeValue().contains("AnswerText")){
                  NodeList answerList = tempNode.getChildNodes();
                  Node answerNode = answerList.item(0);
                  String answerContent = answerNode.getTextContent();
                  // An empty answer text leaves the answer flag unset, so the question waits for a
                  // later non-empty answer.
                  if(!StringUtils.isEmpty(answerContent)){
                    childPO.put("AnswerValue", answerContent);
                    isAnswerFound = true;
                  }
                }
              }
              if(isQuestionFound && isAnswerFound){
                childPO.put("RatingValue", "Excellent");
                childPO.put("StartScore", "40");
                surveyAnswerArray.add(childPO);
                isQuestionFound = false;
                isAnswerFound = false;
                // After a pair is added, a new empty record is started for the next question at
                // this level.
                childPO =
                    new PersistenceObject(childType,
                                          Utility.readJsonFromString("{}"), true,
                                          adfbcDef);
                childPO.setNewObject(true);
              }//if(isQuestionFound && isAnswerFound) ends here
            }
          }//else if(tempNode.getNodeName().equalsIgnoreCase("attribute"))
          else if(tempNode.getNodeName().equalsIgnoreCase("relationship")){
            // A relationship supplies the answer for a question whose choice is another entity
            // instance; only relationships marked user-set="true" are used.
            NamedNodeMap relAttrMap = tempNode.getAttributes();
            for(int relAttrIndex = 0; relAttrIndex < relAttrMap.getLength(); relAttrIndex++){
              Node relAttrNode = relAttrMap.item(relAttrIndex);
              if(relAttrNode.getNodeName().equalsIgnoreCase("user-set")){
                if(relAttrNode.getNodeValue().equalsIgnoreCase("true")){
                  NodeList relChildList = tempNode.getChildNodes();
                  for(int relChildIndex = 0; relChildIndex < relChildList.getLength(); relChildIndex++){
                    Node knownTargetNode = relChildList.item(relChildIndex);
                    if(knownTargetNode.getNodeName().equalsIgnoreCase("known-targets")){
                      // Only the first child of known-targets is read, so with several targets
                      // only the first target's instance-id becomes the answer.
                      Node requiredTarget = knownTargetNode.getFirstChild();
                      NamedNodeMap reqTargetAttrs = requiredTarget.getAttributes();
                      Node instanceIdNode = reqTargetAttrs.getNamedItem("instance-id");
                      userSelectedLOVInstanceId = instanceIdNode.getTextContent();
                      // The empty string marks the id as wanted; the instance branch fills in the
                      // text later, and until the wrapper's final pass the answer holds the raw
                      // instance id.
                      lovInstanceMap.put(userSelectedLOVInstanceId, "");
                      childPO.put("AnswerValue", userSelectedLOVInstanceId);
                      isAnswerFound = true;
                    }//if(knownTargetNode.getNodeName().equalsIgnoreCase("known-targets"))
                    // The pair test runs after each child of the relationship, so the record is
                    // emitted once the known-targets child has been seen if a question was already
                    // found.
                    if(isQuestionFound && isAnswerFound){
                      childPO.put("RatingValue", "Excellent");
                      childPO.put("StartScore", "40");
                      surveyAnswerArray.add(childPO);
                      isQuestionFound = false;
                      isAnswerFound = false;
                      childPO =
                          new PersistenceObject(childType,
                                                Utility.readJsonFromString("{}"), true,
                                                adfbcDef);
                      childPO.setNewObject(true);
                    }
                  }
                  }}}}
          else {
            // Elements with any other name, such as the root element, are passed through by
            // walking their children with the same state.
            generateNodeCustomEntity(tempNode.getChildNodes(),
                                      surveyAnswerArray, adfbcDef, childType,
                                      childPO, lovInstanceMap, isQuestionFound, isAnswerFound);
          }//loop again if has child nodes
        }}
    } catch (Exception e) {
    // An exception ends this level's loop; records already added stay in the list.
    CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return surveyAnswerArray;
  }

  /**
   * Sets up the shared state for the entity/instance walk and then swaps recorded instance ids for
   * their display text.
   */
  private ArrayList<PersistenceObject>
  generateNodeCustomEntity(NodeList nodeList, ArrayList<PersistenceObject> surveyAnswerArray) {
    TypeLibrary tlib = TypeLibrary.getInstance();
    AdfBCTypeDefinition adfbcDef =
      (AdfBCTypeDefinition)tlib.getTypeDefinition("SurveyResultsMaster");
    Map<String, AdfBCTypeDefinition> childTypes = adfbcDef.getChildTypes();
    AdfBCTypeDefinition childType = childTypes.get("SurveyAnswer");
    PersistenceObject childPO =
      new PersistenceObject(childType,
                            Utility.readJsonFromString("{}"), true,
                            adfbcDef);
    childPO.setNewObject(true);
    // One map instance is shared by every recursive call, so entries recorded deep in the tree are
    // visible in the final pass below.
    Map<String, String> lovInstanceMap = new HashMap();
    // The walk starts with an empty record and both flags false.
    surveyAnswerArray =
        generateNodeCustomEntity(nodeList, surveyAnswerArray, adfbcDef,
                                 childType, childPO, lovInstanceMap, false,
                                 false);
    // Example: a relationship chose instance inst5, so AnswerValue is inst5 and the map holds
    // inst5 to Large; this pass rewrites AnswerValue to Large. If no Item text was found, the
    // answer becomes the empty placeholder.
    for(PersistenceObject currSurveyAnswer: surveyAnswerArray){
      if(lovInstanceMap.containsKey(currSurveyAnswer.get("AnswerValue"))){
        currSurveyAnswer.put("AnswerValue", lovInstanceMap.get(currSurveyAnswer.get("AnswerValue")));
      }
    }
    return surveyAnswerArray;
  }

  /**
   * Returns true only when the root element's first child is entity id global, its first child is
   * instance id global, and among that instance's children is an attribute with id SimpleSurvey
   * whose text is true. Whitespace text before those first children makes the element tests fail,
   * giving false.
   */
  private boolean isSimpleSurvey(NodeList nodeList){
    final String LOG_METHOD = "generateNodeCustomEntity()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try{
      if(nodeList.getLength() > 0){
        Node node = nodeList.item(0);
        node = node.getFirstChild();
        // getNodeType is checked first so that a text node, which has no attributes, fails before
        // getAttributes is called.
        if(node.getNodeType() == Node.ELEMENT_NODE 
           && node.getNodeName().equalsIgnoreCase("entity") 
           && node.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("global")){       
          Node entityInstance = node.getFirstChild();
          if(entityInstance.getNodeName().equalsIgnoreCase("instance") 
             && entityInstance.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("global")){
            NodeList childAttrList = entityInstance.getChildNodes();
            for(int i=0; i < childAttrList.getLength(); i++){
              Node simpleSurveyNode = childAttrList.item(i);
              // The name test comes first, so text nodes among the children are skipped before
              // their missing attributes are touched.
              if(simpleSurveyNode.getNodeName().equalsIgnoreCase("attribute") 
                 && simpleSurveyNode.getAttributes().getNamedItem("id").getNodeValue().equalsIgnoreCase("SimpleSurvey") 
                 && "true".equalsIgnoreCase(simpleSurveyNode.getTextContent()))
              {
                return true;
                }}}}}} catch (Exception e) {
      // A missing id attribute or an empty root makes a call on null throw; the exception is
      // logged and the method answers false.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return false;
  }
  
  /***************************************************************************
   * @name        : filterSurveys
   * @param pParentName
   * @param pSurveyList
   * @return pSurveyList
   * @Description : Method to filter the survey templates to display.
   **************************************************************************/
  public ArrayList<PersistenceObject>
  filterSurveys(String pParentName,
                ArrayList<PersistenceObject> pSurveyList) {
    // Works in two phases: the first picks template ids whose date window and repeat rule allow a
    // run today, the second keeps only templates whose policy model has been downloaded. The
    // result reaches the page through application scope, not the return value.
    final String LOG_METHOD = "filterSurveys()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // A set, so a template listed more than once is shown once, and the output order does not
    // follow pSurveyList.
    HashSet<String> surveysToDisplay = new HashSet<String>();
    HashMap<String, String> mPromotionToSurvey = null;
    if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
      // The promotion map exists only for promotion parents; for others it stays null and is never
      // touched.
      mPromotionToSurvey = new HashMap();
    }
    List<PersistenceObject> surveyTemplatesToDisplay =
      new ArrayList<PersistenceObject>();
    String policyModelName = "";
    SurveyDataControl surveyDataControl = new SurveyDataControl();
    try {
      for (int i = 0; i < pSurveyList.size(); i++) {
        PersistenceObject currentSurvey = pSurveyList.get(i);
        String lastRunDate =
          (String)currentSurvey.get("__ORACO__LastRunDate_c");
        String surveyName =
          (String)currentSurvey.get("__ORACO__SurveyTemplate_c");
        String surveyTemplateId =
          (String)currentSurvey.get("__ORACO__SurveyTemplate_Id_c");
        if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
          String promotionId =
            (String)currentSurvey.get("__ORACO__Promotion_Id_c");
          // If two rows share a template id, the later row's promotion id wins.
          mPromotionToSurvey.put(surveyTemplateId, promotionId);
        }
        Date startDate =
          DateTimeUtil.stringToDate((String)currentSurvey.get("__ORACO__StartDate_c"));
        Date endDate =
          DateTimeUtil.stringToDate((String)currentSurvey.get("__ORACO__EndDate_c"));
        Date activityStartDate =
          DateTimeUtil.stringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityStartDate}"));
        Date activityEndtDate =
          DateTimeUtil.stringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityEndDate}"));
        // Today is taken at the start of the day, so the window test compares dates without the
        // time of day.
        Date currentDate = DateUtils.getStartOfDay(null);
        CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                                   "currentDate is " + currentDate);

        if (DateUtils.isDateBetween(currentDate, startDate, endDate)) {
          // A survey that has never run, with a null or empty last run date, is shown whenever it
          // is inside its window.
          if (null != lastRunDate && !lastRunDate.equalsIgnoreCase("")) {
            String repeatInterval =
              (String)currentSurvey.get("__ORACO__RepeatInterval_c");
            String repeat = (String)currentSurvey.get("__ORACO__Repeat_c");
            // A non-repeating survey that has run before is still shown, and so is one last run
            // today, so it can be completed again within the same day.
            if ("ORA_ACO_SURVEY_FREQ_NONE".equalsIgnoreCase(repeat) ||
                isLastRunDateToday(lastRunDate)) {
              surveysToDisplay.add(surveyTemplateId);
            } else {
              //execute the Repeat interval logic here
              if (checkRepeatInterval(repeat, repeatInterval, lastRunDate)) {
                // Otherwise the survey is shown only when checkRepeatInterval finds the repeat
                // period has passed since the last run.
                surveysToDisplay.add(surveyTemplateId);
              }
            }
          } else {
            surveysToDisplay.add(surveyTemplateId);
          }
        }
      }
      if ("__ORACO__Promotion_cMaster".equals(pParentName)) {
        // Published only after every row has been read; an exception in the loop leaves the
        // previous scope value in place.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.PromotionToSurveyMap}",
                                      mPromotionToSurvey);
      }
    } catch (Exception e) {
      // Template ids gathered before the exception still go through the second phase below.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    try {
      CGPolicyModelPage policyModelPage = new CGPolicyModelPage();
      // Ids of the policy models available on the device; each template's policy model name is
      // matched against them.
      List<String> policyModelids = policyModelPage.getPolicyModelids();
      for (String currSurveyTemplateId : surveysToDisplay) {
        PersistenceObject surveyTemplPO =
          surveyDataControl.getSurveyTemplate(currSurveyTemplateId);
        // A null or empty id list, or a template id with no stored template, means that template
        // is left out.
        if (null != policyModelids && policyModelids.size() > 0 &&
            null != surveyTemplPO &&
            policyModelids.contains(surveyTemplPO.get("__ORACO__OPAPolicyModelName_c"))) {
          surveyTemplatesToDisplay.add(surveyTemplPO);
        }
      }
      // The list and its size are both published, so pages can read the count without evaluating
      // the list.
      AdfmfJavaUtilities.setELValue("#{applicationScope.library.surveyTemplatesToDisplay}",
                                    surveyTemplatesToDisplay);
      int size = surveyTemplatesToDisplay.size();
      AdfmfJavaUtilities.setELValue("#{applicationScope.policyModelsToDisplaySize}",
                                    size);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    // The input list is returned unchanged.
    return pSurveyList;
  }

  /***************************************************************************
   * @name        : checkRepeatInterval
   * @param repeatString,repeatInterval,lastRunDateString
   * @return true/false
   * @Description : Method to check whether the repeat interval has elapsed.
   *
   **************************************************************************/
  public boolean checkRepeatInterval(String repeatString, String repeatInterval,
                                     String lastRunDateString) {
    final String LOG_METHOD = "filterSurveys()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // A non-numeric or null interval throws here, and the method answers false.
      int repeat = Integer.valueOf(repeatInterval);
      Date lastRunDate = DateTimeUtil.stringToDate(lastRunDateString);

      Date appointmentStartDate =
        DateTimeUtil.stringToDate((String)AdfmfJavaUtilities.getELValue("#{applicationScope.activityStartDate}"));
      DateUtils.getDateDiffDays((lastRunDate), appointmentStartDate);

      Calendar appointmentStartDateCal = Calendar.getInstance();
      appointmentStartDateCal.setTime(appointmentStartDate);
      // A null frequency code makes the switch throw, giving false; an unknown code leaves the
      // cut-off equal to the start date.
      switch (repeatString) {
      case "ORA_ACO_SURVEY_FREQ_DAILY":
        appointmentStartDateCal.add(Calendar.DAY_OF_MONTH, -repeat);
        break;
      case "ORA_ACO_SURVEY_FREQ_WEEKLY":
        appointmentStartDateCal.add(Calendar.DAY_OF_MONTH, -(repeat * 7));
        break;
      case "ORA_ACO_SURVEY_FREQ_MONTHLY":
        appointmentStartDateCal.add(Calendar.MONTH, -repeat);
        break;
      case "ORA_ACO_SURVEY_FREQ_QUARTERLY":
        appointmentStartDateCal.add(Calendar.MONTH, -(repeat * 3));
        break;
      case "ORA_ACO_SURVEY_FREQ_YEARLY":
        appointmentStartDateCal.add(Calendar.YEAR, -repeat);
        break;
      }
      Date cutOffDate = appointmentStartDateCal.getTime();
      // Example: weekly with interval 2 puts the cut-off 14 days before the start; a last run 20
      // days before the start gives true, one 10 days before gives false. A last run exactly on
      // the cut-off also gives true.
      if (lastRunDate.compareTo(cutOffDate) <= 0) {
        return true;
      }

    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return false;
  }

  /***************************************************************************
   * @name        : cacheOPASurveys
   * @param 
   * @return void
   * @Description : Method to cache OPA Survyes.
   *
   **************************************************************************/
  public static void cacheOPASurveys() {
    // Refreshes the local policy store from the hub using the saved credentials and the hub URL
    // from profile options. Does nothing, and logs no error, when any of the three values is
    // missing or empty.
    final Class LOG_CLASS = SurveyService.class;
    final String LOG_METHOD = "cacheOPASurveys()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      //get username and pwd from preference variables, url from profile options
      String userName =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.opaUsername}");
      String password =
        (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.opaPassword}");
      String mServerURL = getOpaHubUrlFromProfileOptions();
      //set to empty string to avoid np exp
      if (null == userName) {
        userName = "";
      }
      if (null == password) {
        password = "";
      }
      if (null == mServerURL) {
        mServerURL = "";
      }
      //proceed if credentials is not null/empty
      if (null != userName && !userName.isEmpty() && null != password &&
          !password.isEmpty() && null != mServerURL && !mServerURL.isEmpty()) {
        //clear opa db
        clearDatabase();
        // The database is cleared before the sync starts, so a sync that fails leaves the local
        // store empty. The hub URL and version are set statically before any bean is created.
        IntegrationBean.setHubURL(mServerURL);
        IntegrationBean.setHubVersion();
        IntegrationBean integrationBean = new IntegrationBean();
        integrationBean.setUsername(userName);
        integrationBean.setHubPassword(password);
        // The sync reports its progress to a new SyncProgressListenerImpl.
        integrationBean.executeHubSync(new SyncProgressListenerImpl());
      }
    } catch (Exception e) {
      // Failures are only logged; the caller gets no signal that the sync did not run.
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /***************************************************************************
   * @name        : isLastRunDateToday
   * @param lastRunString
   * @return true/false
   * @Description : Method to check whether the last run date is today.
   *
   **************************************************************************/
  public boolean isLastRunDateToday(String lastRunString) {
    // Parses the stored last run string and reports whether it falls on the current day, by
    // DateTimeUtil's rules.
    Date lastRunDate = DateTimeUtil.stringToDate(lastRunString);
    return DateTimeUtil.isToday(lastRunDate);
  }

  /***************************************************************************
   * @name        : resumeAccountSurveyData
   * @param 
   * @return voiid
   * @Description : method to set survey data based on opasurveyname and partyid.
   * opasurveyname and partyid are unique and 
   * combined and support as sessionid
   **************************************************************************/
  @Deprecated
  public void resumeAccountSurveyData() {
    // Starts or resumes the interview for the selected account survey, identifying the saved
    // session by the survey name followed by the account id.
    final String LOG_METHOD = "resumeAccountSurveyData()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    String mSurveyName =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedAccountSurvey}");
    String mSavedSessionName = null;
    String partyId =
      (String)AdfmfJavaUtilities.getELValue("#{applicationScope.inventoryAccountId}");
    try {
      // Plain concatenation, so a null survey name or account id appears as the text null in the
      // session name.
      mSavedSessionName = mSurveyName + partyId;
      CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                 "Saved Session Name :: " + mSavedSessionName);
      startOrResumeInterview(mSavedSessionName);

    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  /***************************************************************************
   * @name        : resumePromotionSurveyData
   * @param 
   * @return voiid
   * @Description : method to set survey data based on surveytempname and sessionid
   *
   **************************************************************************/
  @Deprecated
  public void resumePromotionSurveyData() {
    final String LOG_METHOD = "resumePromotionSurveyData()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    // Same as the account version, but the session suffix is the promotion id looked up in the
    // page-flow map by survey name.
    String mSurveyName =
      (String)AdfmfJavaUtilities.getELValue("#{pageFlowScope.selectedPromotionSurvey}");
    String mSavedSessionName = null;
    String mPromotionId = null;
    HashMap<String, String> mPromotionToSurvey =
      (HashMap)AdfmfJavaUtilities.getELValue("#{pageFlowScope.PromotionToSurveyMap}");
    try {
      //set session name
      if (null != mPromotionToSurvey && mPromotionToSurvey.size() > 0 &&
          mPromotionToSurvey.containsKey(mSurveyName)) {
        mPromotionId = mPromotionToSurvey.get(mSurveyName);
      }
      // When no promotion id is found, concatenation appends the text null to the survey name.
      mSavedSessionName = mSurveyName + mPromotionId;
      CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD,
                                 "Saved Session Name :: " + mSavedSessionName);
      startOrResumeInterview(mSavedSessionName);
    } catch (Exception ex) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
    }
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
  }

  @Deprecated
  private void startOrResumeInterview(String mSavedSessionName) {
    final String LOG_METHOD = "startOrResumeInterview()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // Reads the policy model chosen in application scope; its raw bytes are needed whether the
      // interview is resumed or started fresh.
      PolicyModel selectedPolicyModel =
        (PolicyModel)AdfmfJavaUtilities.getELValue("#{applicationScope.library.selectedPolicyModel}");
      byte[] policyModelData = selectedPolicyModel.getData();
      //Load AssessamentToLaunch
      InterviewSession activeInterviewSession;
      DatabasePersistenceService persistenceService =
        new DatabasePersistenceService();
      Assessment assessmentToLaunch =
        persistenceService.getAssessmentById(mSavedSessionName);
      if (assessmentToLaunch != null) {
        //Resume the Assessment
        activeInterviewSession =
            InterviewRuntime.resumeInterview(assessmentToLaunch.getPolicyModelId(),
                                             policyModelData,
                                             assessmentToLaunch.getInterviewSnapshot(),
                                             assessmentToLaunch.getLoadAfterSubmitData());
      } else {
        // With no saved assessment, a new interview starts from the selected policy model.
        activeInterviewSession =
            InterviewRuntime.startInterview(selectedPolicyModel.getId(),
                                            policyModelData);
      }
      //Set the ActiveInterview session to applicationScope
      AdfmfJavaUtilities.setELValue("#{applicationScope.activeInterviewSession}",
                                    activeInterviewSession);

    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
  }

  public static void clearDatabase() {
    // Clears the local store through the persistence service of a newly created IntegrationBean.
    IntegrationBean integrationBean = new IntegrationBean();
    DatabasePersistenceService persistenceService =
      integrationBean.getPersistenceService();
    persistenceService.clearDatabase();
  }

  /**
   * Gets the OPA Hub URL specified as a Profile Option.
   *
   * @return A String containing the OPA Hub URL.
   */
  public static String getOpaHubUrlFromProfileOptions() {
    final Class LOG_CLASS = SurveyService.class;
    String defaultString = null;
    final String LOG_METHOD = "getOpaHubUrlFromProfileOptions()";
    CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
    try {
      // Reads the user's profile option string and extracts the hub URL entry. Returns null when
      // the option is absent or extraction throws; the result is logged either way.
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String userProfileOptions =
        (String)userSettingsBean.get("ProfileOptions");
      if (userProfileOptions != null &&
          userProfileOptions.contains("__ORACO__MOBILE_OPA_HUB_URL")) {
        // Adding 28, the length of the key including its colon, moves the index to the first
        // character of the value.
        int beginIndex =
          userProfileOptions.indexOf("__ORACO__MOBILE_OPA_HUB_URL:") + 28;
        // The value runs up to the next semicolon; for example key:h/x;Next gives h/x. Without a
        // following semicolon the substring call throws, the exception is logged and null is
        // returned.
        int endIndex = userProfileOptions.indexOf(";", beginIndex);
        defaultString = userProfileOptions.substring(beginIndex, endIndex);
      }
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD,
                               "__ORACO__MOBILE_OPA_HUB_URL Profile Value is :: " +
                               defaultString);
    CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    return defaultString;
  }

  /**
   * Deletes the assessment with the given id.
   */
  public static void deleteAssessmentById(String assessmentId) {
    // Removes one assessment by id through a newly created IntegrationBean's persistence service.
    IntegrationBean integrationBean = new IntegrationBean();
    PersistenceService persistenceService =
      integrationBean.getPersistenceService();
    persistenceService.deleteAssessment(assessmentId);
  }

  public static void deleteAllAssessments() {
    IntegrationBean integrationBean = new IntegrationBean();
    PersistenceService persistenceService =
      integrationBean.getPersistenceService();
    // Deletes every stored assessment one at a time by id.
    Set<Assessment> allAssessments = persistenceService.getAllAssessments();
    for (Assessment assessment : allAssessments) {
      String assessmentId = assessment.getId();
      persistenceService.deleteAssessment(assessmentId);
    }
  }

  /**
   * Handler for ADF actionEvent
   *
   * @param ae
   */
  public static void cacheOPASurveys(ActionEvent ae) {
    // The event is ignored; this overload only lets a page action trigger the same sync.
    cacheOPASurveys();
  }

  /**
   * Transient, so these listener registries are left out if the object is serialized.
   */
  protected transient PropertyChangeSupport propertyChangeSupport =
    new PropertyChangeSupport(this);
  protected transient ProviderChangeSupport providerChangeSupport =
    new ProviderChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void addProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.removeProviderChangeListener(l);
  }
}
