/*
 * Starts an interview from a minimal policy model archive, drives `InterviewPage` through the same
 * JSON operations its web view sends, and then checks that a snapshot resumes the interview with
 * the answer kept. The screen and attribute are added to the running rulebase after the start, so
 * the archive only needs to name the rulebase. The goal state read from the application context is
 * passed with every page call and must come back unchanged after resuming.
 */
package com.oracle.determinations.mobile.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.mobile.InterviewRuntime;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/**
 * The interview web view's calls on InterviewPage, for an interview started through
 * InterviewRuntime, and the interview saved and resumed from its snapshot.
 */
public class InterviewPageTest {

  @Test
  public void pageRendersAndAnswersTheClientsCalls() throws Exception {
    byte[] policyModel = policyModel("Home Visit");
    InterviewSession session = InterviewRuntime.startInterview("Home Visit", policyModel);
    // the stand-in policy model archive holds only the rulebase's name: declare its data and screen
    InterviewRulebase rulebase = session.getSessionContext().getInterviewSession().getRulebase();
    Attribute clientName = new Attribute(rulebase.getRulebase().getGlobalEntity(), "client_name", AttributeType.TEXT,
      "the client's name");
    rulebase.addScreen(new ScreenTemplate("s1", "Client"))
      .addControl(new ControlTemplate(ControlType.INPUT, "c1", "Name", clientName, null));

    InterviewPage page = new InterviewPage();
    page.init();
    // The assertion message is the page's HTML, so a failure shows what was rendered.
    assertTrue(page.getHtml(), page.getHtml().contains("var interviewPage = {"));
    assertEquals("Home Visit", page.getPageTitle());
    // The goal state comes from the shared application context, so the interview started above
    // must be the one registered there before this line runs.
    String goalState = MobileApplicationContext.INSTANCE.getSessionContext().getCurrentGoalState();

    JSONObject screen = new JSONObject(page.submit(goalState, "{\"operation\":\"getScreen\"}"));
    assertFalse(screen.toString(), screen.has("error"));
    // The ping operation is answered with "pong" in its response field.
    assertEquals("pong", new JSONObject(page.submit(goalState, "{\"operation\":\"ping\"}")).getString("response"));

    // One global instance whose only attribute sets `client_name` to "Smith"; the collected,
    // relationships and uploads lists are sent empty.
    String submit = "{\"operation\":\"submitScreen\",\"data\":[{\"entityId\":\"global\",\"instances\":[{"
      + "\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],\"relationships\":[],\"uploads\":[],"
      + "\"attributes\":[{\"attributeId\":\"client_name\",\"value\":\"Smith\"}]}]}]}";
    JSONObject submitted = new JSONObject(page.submit(goalState, submit));
    assertFalse(submitted.toString(), submitted.has("error"));
    // The value is read from the rule session itself, not from the page's reply, which proves the
    // submit reached the engine.
    assertEquals("Smith", clientName.getValue(
      session.getSessionContext().getInterviewSession().getRuleSession().getGlobalEntityInstance()));

    byte[] snapshot = session.generateSnapshot(true);
    // Resuming uses the same archive bytes as the start, together with the snapshot.
    InterviewSession resumed = InterviewRuntime.resumeInterview("Home Visit", policyModel, snapshot);
    assertEquals("Smith", clientName.getValue(
      resumed.getSessionContext().getInterviewSession().getRuleSession().getGlobalEntityInstance()));
    assertEquals(goalState, resumed.getSessionContext().getCurrentGoalState());
    // The exported data must contain the answer, so it survives export as well as the snapshot
    // round trip.
    assertTrue(resumed.exportData(false, false), resumed.exportData(false, false).contains("Smith"));
  }

  private static byte[] policyModel(String name) throws Exception {
    // The archive holds one entry, rulebase.xml, whose root element carries only the name
    // attribute.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("rulebase.xml"));
      zip.write(("<rulebase name=\"" + name + "\"/>").getBytes(StandardCharsets.UTF_8));
      zip.closeEntry();
    }
    return bytes.toByteArray();
  }
}
