package com.oracle.determinations.mobile;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.mobile.error.AnswerException;
import com.oracle.determinations.mobile.error.SessionResumeException;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import javax.xml.stream.XMLStreamException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Runs interviews of the policy models saved on the device: starts them, resumes them from
 * snapshots, and builds the data to submit to the hub. The interview started or resumed last is
 * the one MobileApplicationContext gives to the interview page.
 */
public class InterviewRuntime {

  private static final Map<String, InterviewRulebase> loadedPolicyModels = new HashMap<String, InterviewRulebase>();
  private static final Map<String, byte[]> loadedPolicyModelData = new HashMap<String, byte[]>();

  private InterviewRuntime() {
  }

  public static InterviewSession startInterview(String policyModelId, byte[] policyModelData) {
    return startInterview(policyModelId, policyModelData, null);
  }

  /**
   * @param seedData data to start the interview with (see setSeedData), or null for none
   */
  public static InterviewSession startInterview(String policyModelId, byte[] policyModelData, String seedData) {
    MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
    MobileSessionContext sessionContext = createSessionContext(policyModelId, policyModelData);
    if (!StringUtils.isEmpty(seedData)) {
      logErrors(setSeedData(sessionContext.getInterviewSession(), seedData, false));
    }
    InterviewSession session = new InterviewSession(policyModelId, sessionContext);
    appContext.setActiveInterviewSession(session);
    appContext.fireOnStartInterview(session);
    return session;
  }

  public static InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] snapshot)
      throws SessionResumeException {
    return resumeInterview(policyModelId, policyModelData, snapshot, null);
  }

  /**
   * Resumes an interview from a snapshot taken by InterviewSession.generateSnapshot.
   *
   * @param loadAfterSubmitData data the hub sent back for the submitted interview, set into the
   * resumed interview; null for none
   * @throws SessionResumeException if the snapshot cannot be read or its data does not fit the
   * policy model
   */
  public static InterviewSession resumeInterview(String policyModelId, byte[] policyModelData, byte[] snapshot,
      String loadAfterSubmitData) throws SessionResumeException {
    MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
    MobileSessionContext sessionContext = restoreSessionContext(policyModelId, policyModelData, snapshot);
    if (!StringUtils.isEmpty(loadAfterSubmitData)) {
      logErrors(setSeedData(sessionContext.getInterviewSession(), loadAfterSubmitData, true));
    }
    InterviewSession session = new InterviewSession(policyModelId, sessionContext);
    appContext.setActiveInterviewSession(session);
    appContext.fireOnResumeInterview(session);
    return session;
  }

  /**
   * Builds the submit data of a saved interview again against (a new version of) its policy
   * model. The interview is not made the running one and no listener is told.
   */
  public static String regenerateInterviewSubmitData(String policyModelId, byte[] policyModelData, byte[] snapshot)
      throws SessionResumeException, XMLStreamException {
    MobileSessionContext sessionContext = restoreSessionContext(policyModelId, policyModelData, snapshot);
    return new InterviewSession(policyModelId, sessionContext).exportData(true, false);
  }

  /**
   * Describes the data the policy model takes as input: a table for each entity, with a field for
   * each attribute and a link for each contained entity (target "parent/child"); the table of an
   * entity contained in another than the global one is named by that link's target.
   *
   * @param policyModelId the policy model whose rules are asked
   */
  public static String getInputDataDefinition(String policyModelId, byte[] policyModelData) {
    Rulebase rulebase = loadPolicyModel(policyModelId, policyModelData).getRulebase();
    StringBuilder xml = new StringBuilder();
    xml.append("<data-definition name=\"").append(escapeXml(rulebase.getName()))
      .append("\" timezone=\"").append(escapeXml(rulebase.getTimeZone().getID())).append("\">");
    for (Entity entity : rulebase.getEntities()) {
      xml.append("<table name=\"").append(escapeXml(tableName(entity))).append("\">");
      for (Attribute attribute : entity.getAttributes()) {
        xml.append("<field name=\"").append(escapeXml(attribute.getName())).append("\" field-type=\"")
          .append(AttributeType.toString(attribute.getValueType())).append("\"/>");
      }
      for (Entity child : entity.getChildEntities()) {
        xml.append("<link name=\"").append(escapeXml(child.getContainingRelationship().getName()))
          .append("\" target=\"").append(escapeXml(tableName(entity) + "/" + child.getName())).append("\"/>");
      }
      xml.append("</table>");
    }
    return xml.append("</data-definition>").toString();
  }

  /**
   * Answers the policy model's rules for the input data: the rows of each table are instances of
   * the entity the table names, contained in the row that links to them (or in the global
   * instance); the rows of a first table that names no entity are the global instance. The answer
   * has the same tables and rows, each row with an input-field of every attribute of its entity;
   * the first table's row is the global row, its action the value of the global attribute
   * "action", or "none".
   *
   * @param inputDataXml seed data: tables of rows of fields (with a typed value element such as
   * text-val) and links (with refs to row ids)
   * @throws AnswerException if the input cannot be read or does not fit the policy model
   */
  public static String getAnswer(String policyModelId, byte[] policyModelData, String inputDataXml, String locale)
      throws AnswerException {
    try {
      InterviewRulebase rulebase = loadPolicyModel(policyModelId, policyModelData);
      com.oracle.determinations.interview.engine.InterviewSession session =
        new com.oracle.determinations.interview.engine.InterviewSession(rulebase, locale);
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document input = factory.newDocumentBuilder().parse(new InputSource(new StringReader(inputDataXml)));

      // every row, by table and row id, and the table and row each linked row belongs to
      InterviewUserData userData = new InterviewUserData();
      Map<String, InterviewEntityInstance> instancesByRow = new LinkedHashMap<String, InterviewEntityInstance>();
      Map<String, String> parentRows = new HashMap<String, String>();
      List<Element> tables = childElements(input.getDocumentElement(), "table");
      for (int t = 0; t < tables.size(); t++) {
        for (Element row : childElements(tables.get(t), "row")) {
          for (Element link : childElements(row, "link")) {
            for (Element ref : childElements(link, "ref")) {
              parentRows.put(rowKey(tableName(link.getAttribute("target")), ref.getAttribute("id")),
                rowKey(tables.get(t).getAttribute("name"), row.getAttribute("id")));
            }
          }
        }
      }
      for (int t = 0; t < tables.size(); t++) {
        String table = tables.get(t).getAttribute("name");
        Entity entity = rulebase.getRulebase().getEntity(tableName(table));
        if (entity == null && t == 0) {
          entity = rulebase.getRulebase().getGlobalEntity();
        }
        if (entity == null) {
          throw new AnswerException("Policy model " + policyModelId + " has no entity for table " + table);
        }
        for (Element row : childElements(tables.get(t), "row")) {
          String key = rowKey(table, row.getAttribute("id"));
          InterviewEntityInstance instance;
          if (entity.isGlobal()) {
            instance = userData.getGlobalInstance();
          } else {
            InterviewEntityInstance parent = instancesByRow.get(parentRows.get(rowKey(tableName(table), row.getAttribute("id"))));
            instance = userData.createInstance(new InterviewInstanceIdentifier(entity.getName(), row.getAttribute("id")),
              (parent != null ? parent : userData.getGlobalInstance()).getIdentifier());
          }
          instancesByRow.put(key, instance);
          for (Element field : childElements(row, "field")) {
            Attribute attribute = entity.getAttribute(field.getAttribute("name"));
            List<Element> values = childElements(field, null);
            if (attribute != null && !values.isEmpty()) {
              instance.setAttribute(attribute.getName(), readFieldValue(attribute, values.get(0).getTextContent()));
            }
          }
        }
      }
      TransactionResult result = session.submit(userData);
      if (!result.isSuccess()) {
        StringBuilder message = new StringBuilder("The input data does not fit policy model " + policyModelId);
        for (Error error : result.getErrors()) {
          message.append(": ").append(error.getMessage());
        }
        throw new AnswerException(message.toString());
      }
      return writeAnswer(session.getRuleSession(), tables, instancesByRow);
    } catch (AnswerException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new AnswerException("Cannot answer the rules of policy model " + policyModelId, ex);
    }
  }

  private static String writeAnswer(Session session, List<Element> tables, Map<String, InterviewEntityInstance> instancesByRow) {
    Rulebase rulebase = session.getRulebase();
    EntityInstance global = session.getGlobalEntityInstance();
    Attribute actionAttribute = rulebase.getGlobalEntity().getAttribute("action");
    Object action = actionAttribute == null ? null : actionAttribute.getValue(global);
    StringBuilder xml = new StringBuilder("<answer>");
    for (int t = 0; t < tables.size(); t++) {
      String table = tables.get(t).getAttribute("name");
      xml.append("<table name=\"").append(escapeXml(table)).append("\">");
      for (Element row : childElements(tables.get(t), "row")) {
        EntityInstance instance = findInstance(session, instancesByRow.get(rowKey(table, row.getAttribute("id"))));
        if (instance == null) {
          continue;
        }
        xml.append("<row id=\"").append(t == 0 ? "global" : escapeXml(row.getAttribute("id"))).append("\"");
        if (t == 0) {
          xml.append(" name=\"").append(escapeXml(table)).append("\" action=\"")
            .append(escapeXml(action == null ? "none" : action.toString())).append("\"");
        }
        xml.append(">");
        for (Attribute attribute : instance.getEntity().getAttributes()) {
          String type = AttributeType.toString(attribute.getValueType());
          xml.append("<input-field name=\"").append(escapeXml(attribute.getName())).append("\" field-type=\"")
            .append(type).append("\">");
          Object value = attribute.getValue(instance);
          if (attribute.isUncertain(instance)) {
            xml.append("<uncertain-val/>");
          } else if (value == null) {
            xml.append("<unknown-val/>");
          } else {
            xml.append("<").append(type).append("-val>").append(escapeXml(value.toString()))
              .append("</").append(type).append("-val>");
          }
          xml.append("</input-field>");
        }
        for (Element link : childElements(row, "link")) {
          xml.append("<link name=\"").append(escapeXml(link.getAttribute("name"))).append("\" target=\"")
            .append(escapeXml(link.getAttribute("target"))).append("\">");
          for (Element ref : childElements(link, "ref")) {
            xml.append("<ref id=\"").append(escapeXml(ref.getAttribute("id"))).append("\"/>");
          }
          xml.append("</link>");
        }
        xml.append("</row>");
      }
      xml.append("</table>");
    }
    return xml.append("</answer>").toString();
  }

  /*
   * The session's instance of the entity named as the user data instance.
   */
  private static EntityInstance findInstance(Session session, InterviewEntityInstance instance) {
    if (instance == null) {
      return null;
    }
    Entity entity = session.getRulebase().getEntity(instance.getEntityId());
    for (EntityInstance candidate : session.getEntityInstances(entity)) {
      if (candidate.getName().equals(instance.getInstanceName())) {
        return candidate;
      }
    }
    return null;
  }

  private static Object readFieldValue(Attribute attribute, String text) {
    switch (attribute.getValueType()) {
      case AttributeType.BOOLEAN:
        return Boolean.valueOf(text.trim());
      case AttributeType.NUMBER:
      case AttributeType.CURRENCY:
        return Double.valueOf(text.trim());
      case AttributeType.DATE:
        return YearMonthDay.fromString(text.trim());
      case AttributeType.TIMEOFDAY:
        return TimeOfDay.parse(text.trim());
      default:
        return text;
    }
  }

  /*
   * The child elements of the parent with the given local name, or all of them for null.
   */
  private static List<Element> childElements(Element parent, String localName) {
    List<Element> elements = new ArrayList<Element>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element) {
        String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        if (localName == null || localName.equals(name.substring(name.indexOf(':') + 1))) {
          elements.add((Element)node);
        }
      }
    }
    return elements;
  }

  /*
   * The table of an entity: its name, or the link target "parent table/name" when it is contained in
   * another than the global entity.
   */
  private static String tableName(Entity entity) {
    Entity parent = entity.getParentEntity();
    return parent == null || parent.isGlobal() ? entity.getName() : tableName(parent) + "/" + entity.getName();
  }

  /*
   * The last part of a link target "parent/child".
   */
  private static String tableName(String linkTarget) {
    return linkTarget.substring(linkTarget.lastIndexOf('/') + 1);
  }

  private static String rowKey(String table, String rowId) {
    return table + "\u0000" + rowId;
  }

  private static String escapeXml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /*
   * The policy model loaded from its data. The model loaded last for each id is kept, and used
   * again while the same data is asked for.
   */
  private static synchronized InterviewRulebase loadPolicyModel(String policyModelId, byte[] policyModelData) {
    InterviewRulebase rulebase = loadedPolicyModels.get(policyModelId);
    if (rulebase == null || !Arrays.equals(loadedPolicyModelData.get(policyModelId), policyModelData)) {
      rulebase = new InterviewRulebase(new RulebaseIdentifier(policyModelId), policyModelId,
        new ByteArrayInputStream(policyModelData));
      loadedPolicyModels.put(policyModelId, rulebase);
      loadedPolicyModelData.put(policyModelId, policyModelData.clone());
    }
    return rulebase;
  }

  private static MobileSessionContext createSessionContext(String policyModelId, byte[] policyModelData) {
    MobileApplicationContext appContext = MobileApplicationContext.INSTANCE;
    InterviewRulebase rulebase = loadPolicyModel(policyModelId, policyModelData);
    appContext.getPolicyModelManager().addPolicyModel(rulebase);
    String locale = rulebase.getDefaultLocale() != null ? rulebase.getDefaultLocale() : appContext.getDefaultLocale();
    MobileSessionContext sessionContext = new MobileSessionContext(appContext, rulebase, locale);
    sessionContext.startNewInterview(rulebase.getName(), locale, null);
    return sessionContext;
  }

  /*
   * A new interview of the policy model with the data and state of the snapshot put back.
   */
  private static MobileSessionContext restoreSessionContext(String policyModelId, byte[] policyModelData,
      byte[] snapshot) throws SessionResumeException {
    try {
      JSONObject snapshotJson = new JSONObject(new String(snapshot, StandardCharsets.UTF_8));
      MobileSessionContext sessionContext = createSessionContext(policyModelId, policyModelData);
      com.oracle.determinations.interview.engine.InterviewSession session = sessionContext.getInterviewSession();
      if (snapshotJson.has("locale")) {
        session.setLocale(snapshotJson.getString("locale"));
      }

      InterviewUserData userData = new InterviewUserData();
      readInstance(session, userData.getGlobalInstance(), snapshotJson.getJSONObject("data"));
      TransactionResult result = session.submit(userData);
      if (!result.isSuccess()) {
        StringBuilder message = new StringBuilder("The saved interview does not fit policy model " + policyModelId);
        for (Error error : result.getErrors()) {
          message.append(": ").append(error.getMessage());
        }
        throw new SessionResumeException(message.toString());
      }

      HashSet<String> visitedScreens = new HashSet<String>();
      if (snapshotJson.has("visitedScreens")) {
        JSONArray visited = snapshotJson.getJSONArray("visitedScreens");
        for (int i = 0; i < visited.length(); i++) {
          visitedScreens.add(visited.getString(i));
        }
      }
      sessionContext.restoreState(snapshotJson.has("goalState") ? snapshotJson.getString("goalState") : null,
        visitedScreens, snapshotJson.has("interviewFence") ? snapshotJson.getString("interviewFence") : null,
        snapshotJson.getBoolean("pendingSubmit"));
      return sessionContext;
    } catch (SessionResumeException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new SessionResumeException("Cannot resume the interview of policy model " + policyModelId, ex);
    }
  }

  /*
   * Reads an instance written by InterviewSession.generateSnapshot into the user data.
   */
  private static void readInstance(com.oracle.determinations.interview.engine.InterviewSession session,
      InterviewEntityInstance instance, JSONObject instanceJson) {
    String entityName = instanceJson.getString("entity");
    JSONObject attributes = instanceJson.getJSONObject("attributes");
    for (String attributeName : attributes.keySet()) {
      Attribute attribute = session.getRulebase().getRulebase().getAttribute(attributeName, entityName);
      if (attribute == null) {
        throw new IllegalArgumentException("No attribute " + attributeName + " in entity " + entityName);
      }
      instance.setAttribute(attributeName, attributes.isNull(attributeName) ? null :
        readValue(attributes.getJSONObject(attributeName)));
    }
    InterviewUserData userData = instance.getOwnerDataSet();
    JSONArray children = instanceJson.getJSONArray("children");
    for (int i = 0; i < children.length(); i++) {
      JSONObject childJson = children.getJSONObject(i);
      InterviewEntityInstance child = userData.createInstance(
        new InterviewInstanceIdentifier(childJson.getString("entity"), childJson.getString("instance")),
        instance.getIdentifier());
      readInstance(session, child, childJson);
    }
    JSONArray complete = instanceJson.getJSONArray("complete");
    for (int i = 0; i < complete.length(); i++) {
      userData.setContainmentComplete(instance.getIdentifier(), complete.getString(i), true);
    }
  }

  /*
   * A value written as its class's simple name and its text.
   */
  private static Object readValue(JSONObject valueJson) {
    String type = valueJson.getString("type");
    String text = valueJson.getString("value");
    switch (type) {
      case "Boolean":
        return Boolean.valueOf(text);
      case "Double":
        return Double.valueOf(text);
      case "Float":
        return Float.valueOf(text);
      case "Long":
        return Long.valueOf(text);
      case "Integer":
        return Integer.valueOf(text);
      case "BigDecimal":
        return new BigDecimal(text);
      case "YearMonthDay":
        return YearMonthDay.fromString(text);
      case "TimeOfDay":
        return TimeOfDay.parse(text);
      default:
        return text;
    }
  }

  /*
   * Sets seed data into the interview. The app and the hub give it as session data: instances of
   * entities with their attribute values, e.g. <session-data><entity id="global"><instance id="global">
   * <attribute id="name"><text-val>Smith</text-val></attribute></instance></entity></session-data>;
   * other instances are contained in the global one. Other forms (JSON, key=value) are read by
   * SeedDataUtils.
   */
  private static TransactionResult setSeedData(com.oracle.determinations.interview.engine.InterviewSession session,
      String seedData, boolean isResume) {
    if (!seedData.trim().startsWith("<")) {
      return SeedDataUtils.setData(session, seedData, isResume);
    }
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(seedData)));
      Rulebase rulebase = session.getRulebase().getRulebase();
      InterviewUserData userData = new InterviewUserData();
      TransactionResult unknown = new TransactionResult();
      for (Element entityElement : childElements(document.getDocumentElement(), "entity")) {
        String entityId = entityElement.getAttribute("id");
        boolean global = "global".equals(entityId) || rulebase.getGlobalEntity().getName().equals(entityId);
        Entity entity = global ? rulebase.getGlobalEntity() : rulebase.getEntity(entityId);
        if (entity == null) {
          unknown.addError(new GenericError("The seed data names the unknown entity " + entityId));
          continue;
        }
        for (Element instanceElement : childElements(entityElement, "instance")) {
          InterviewEntityInstance instance = global ? userData.getGlobalInstance() : userData.createInstance(
            new InterviewInstanceIdentifier(entity.getName(), instanceElement.getAttribute("id")),
            userData.getGlobalInstance().getIdentifier());
          for (Element attributeElement : childElements(instanceElement, "attribute")) {
            Attribute attribute = entity.getAttribute(attributeElement.getAttribute("id"));
            if (attribute == null) {
              unknown.addError(new GenericError("The seed data names the unknown attribute " + attributeElement.getAttribute("id")));
              continue;
            }
            List<Element> values = childElements(attributeElement, null);
            instance.setAttribute(attribute.getName(),
              readFieldValue(attribute, (values.isEmpty() ? attributeElement : values.get(0)).getTextContent()));
          }
        }
      }
      TransactionResult result = session.submit(userData);
      for (Error error : unknown.getErrors()) {
        result.addError(error);
      }
      return result;
    } catch (Exception ex) {
      TransactionResult result = new TransactionResult();
      result.addError(new GenericError("Cannot read the seed data: " + ex.getMessage()));
      return result;
    }
  }

  private static void logErrors(TransactionResult result) {
    for (Error error : result.getErrors()) {
      Log.severe(InterviewRuntime.class, error.getMessage());
    }
  }

}
