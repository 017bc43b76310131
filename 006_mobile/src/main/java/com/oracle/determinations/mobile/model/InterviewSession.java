/*
 * Wraps a MobileSessionContext together with the policy model id, and offers snapshot bytes for
 * saving, session data XML for submitting, and the pending-submit state. generateSnapshot builds a
 * JSON document from the engine's rule session by walking the tree of entity instances, from the
 * global instance down through writeInstance, then encodes it as UTF-8. exportData hands the rule
 * session to SessionExporter with a filter built from its two flags. The submit methods pass
 * straight through to the session context, so the pending state lives there, and generateSnapshot
 * records it.
 */
package com.oracle.determinations.mobile.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.xds.SessionExportFilter;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An interview of a policy model running on the device. It wraps the session context the
 * interview page drives, and turns the interview into a snapshot to save and resume from.
 */
public class InterviewSession {

  /**
   * Version of the snapshot layout written by generateSnapshot.
   */
  public static final int SNAPSHOT_VERSION = 1;

  private String policyModelId;
  private MobileSessionContext sessionContext;

  public InterviewSession(String policyModelId, MobileSessionContext sessionContext) {
    this.policyModelId = policyModelId;
    this.sessionContext = sessionContext;
  }

  public String getPolicyModelId() {
    return policyModelId;
  }

  public MobileSessionContext getSessionContext() {
    return sessionContext;
  }

  /**
   * Writes the interview to bytes that InterviewRuntime.resumeInterview takes back: the data the
   * user entered, with its entity instances, and the submit state.
   *
   * @param includeScreenState also keep the screen the user is on and the screens visited, so
   * the interview resumes where it was left
   */
  public byte[] generateSnapshot(boolean includeScreenState) {
    // The engine's own session class, a different class from this one, supplies the locale and the
    // rule session.
    com.oracle.determinations.interview.engine.InterviewSession session = sessionContext.getInterviewSession();
    // These keys are always present; the data tree always starts at the global entity instance,
    // which holds every other instance below it.
    JSONObject snapshot = new JSONObject()
      .put("version", SNAPSHOT_VERSION)
      .put("policyModel", policyModelId)
      .put("locale", session.getLocale())
      .put("pendingSubmit", sessionContext.hasPendingSubmit())
      .put("data", writeInstance(session.getRuleSession().getGlobalEntityInstance()));
    // The fence is written only when it is set, so a snapshot without one has no interviewFence
    // key at all rather than a null value.
    if (sessionContext.getInterviewFence() != null) {
      snapshot.put("interviewFence", sessionContext.getInterviewFence());
    }
    // When includeScreenState is false, goalState and visitedScreens are left out entirely, so
    // only the data, the locale and the submit state are kept.
    if (includeScreenState) {
      if (sessionContext.getCurrentGoalState() != null) {
        snapshot.put("goalState", sessionContext.getCurrentGoalState());
      }
      // Written whenever screen state is kept, even when goalState was null and so was skipped.
      snapshot.put("visitedScreens", new JSONArray(sessionContext.getVisitedScreens()));
    }
    // UTF-8 is fixed here, so the bytes decode the same whatever the device's default charset is.
    return snapshot.toString().getBytes(StandardCharsets.UTF_8);
  }

  /*
   * The user-set attribute values of the instance, the names of its contained entities that were
   * marked complete, and its contained instances, each written the same way.
   */
  private static JSONObject writeInstance(EntityInstance instance) {
    Entity entity = instance.getEntity();
    JSONObject attributes = new JSONObject();
    for (Attribute attribute : entity.getAttributes()) {
      // Only values the user set are written; inferred values are not kept in the snapshot.
      if (attribute.isUserSet(instance)) {
        Object value = attribute.getValue(instance);
        // A null value becomes JSON null. Any other value becomes a type and value pair built from
        // its Java class's simple name and its toString; for example, a Boolean true becomes
        // {"type":"Boolean","value":"true"}.
        attributes.put(attribute.getName(), value == null ? JSONObject.NULL :
          new JSONObject().put("type", value.getClass().getSimpleName()).put("value", value.toString()));
      }
    }
    JSONArray children = new JSONArray();
    JSONArray complete = new JSONArray();
    // Instances of every child entity go into one flat children array, and each one carries its
    // own entity name, so they can still be told apart.
    for (Entity childEntity : entity.getChildEntities()) {
      // Completeness is recorded whether or not the entity has instances, so an empty containment
      // that was marked complete is still kept.
      if (instance.isContainmentComplete(childEntity)) {
        complete.put(childEntity.getName());
      }
      for (EntityInstance child : instance.getChildren(childEntity)) {
        // The recursion goes as deep as the containment tree, writing each child in the same shape
        // as its parent.
        children.put(writeInstance(child));
      }
    }
    return new JSONObject()
      .put("entity", entity.getName())
      .put("instance", instance.getName())
      .put("attributes", attributes)
      .put("complete", complete)
      .put("children", children);
  }

  /**
   * Exports the interview's data as session data XML, as it is submitted to the hub.
   *
   * @param includeInferred also export values the rules inferred, not only those the user set
   * @param includeUnknown also export attributes whose value is unknown
   */
  public String exportData(final boolean includeInferred, final boolean includeUnknown) throws XMLStreamException {
    StringWriter out = new StringWriter();
    XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
    SessionExporter exporter = new SessionExporter(new SessionExportFilter() {
      public boolean accept(EntityInstance entityInstance, Attribute attribute) {
        // An attribute passes when inferred values are allowed or the user set it, and when
        // unknown values are allowed or its value is known. For example, exportData(false, false)
        // keeps only known values that the user set.
        return (includeInferred || attribute.isUserSet(entityInstance)) &&
          (includeUnknown || !attribute.isUnknown(entityInstance));
      }

      // Relationships and entities always pass; the filter narrows attributes only.
      public boolean accept(EntityInstance entityInstance, Relationship relationship) {
        return true;
      }

      public boolean accept(EntityInstance entityInstance, Entity entity) {
        return true;
      }
    });
    exporter.writeSessionData(writer, sessionContext.getInterviewSession().getRuleSession());
    // Flushed before the StringWriter is read, so any XML still buffered in the stream writer
    // reaches out.
    writer.flush();
    writer.close();
    return out.toString();
  }

  /**
   * @return true when the interview was submitted on the device and the submission has not yet
   * been completed or rolled back
   */
  public boolean hasPendingSubmit() {
    // Holds no state of its own; the answer comes from the session context.
    return sessionContext.hasPendingSubmit();
  }

  /**
   * Ends the pending submission: the hub has taken the submitted data.
   */
  public void completeSubmit() {
    sessionContext.completeSubmit();
  }

  /**
   * Drops the pending submission so the interview can be changed and submitted again.
   */
  public void rollbackSubmit() {
    sessionContext.rollbackSubmit();
  }

}
