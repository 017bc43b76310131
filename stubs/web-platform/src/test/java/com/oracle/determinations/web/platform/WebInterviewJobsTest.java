package com.oracle.determinations.web.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.controller.local.LocalApplicationContext;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The JSON interview jobs of 005_web (start, resume, screen data, submit and navigate) run through
 * the web platform host over a small policy model: an "about you" screen asking a mandatory name and
 * an age, then a summary.
 */
public class WebInterviewJobsTest
{
    private LocalApplicationContext app;
    private LocalSessionContext ctx;

    static InterviewRulebase policyModel()
    {
        Rulebase rb = new Rulebase("Benefits");
        Attribute name = new Attribute(rb.getGlobalEntity(), "name", AttributeType.TEXT, "the name");
        name.setSeedableByQueryParameter(true);
        Attribute age = new Attribute(rb.getGlobalEntity(), "age", AttributeType.NUMBER, "the age");
        InterviewRulebase irb = new InterviewRulebase(rb, "1", false);
        irb.addResource("appearance.json", "{}".getBytes());
        irb.addResource("messages.en-US.properties", "InterviewNotCompleteWarning=Not finished yet.\n".getBytes());
        ScreenTemplate about = irb.addScreen(new ScreenTemplate("s1", "About you"));
        about.addControl(new ControlTemplate(ControlType.INPUT, "nameCtrl", "What is your name?", name, null))
                .setControlProperty("mandatory", true);
        about.addControl(new ControlTemplate(ControlType.INPUT, "ageCtrl", "How old are you?", age, null));
        ScreenTemplate summary = irb.addScreen(new ScreenTemplate("s2", "Summary"));
        summary.setProperty("showScreenState", com.oracle.determinations.interview.engine.screens.ShowScreenState.SHOW);
        summary.addControl(new ControlTemplate(ControlType.LABEL, "done", "Thank you %name%", null, null));
        return irb;
    }

    @Before
    public void setUp()
    {
        PolicyModelManager models = new PolicyModelManager();
        models.addPolicyModel(policyModel());
        app = new LocalApplicationContext(models, new PluginRegistry());
        ctx = new LocalSessionContext(app, "/web-determinations");
    }

    private JSONObject start(String seed)
    {
        Map<String, String> params = new HashMap<String, String>();
        if (seed != null)
        {
            params.put(LocalSessionContext.SEED_DATA_PARAM, seed);
        }
        return JSONController.startSession(ctx, "Benefits", "en-US", params);
    }

    /** Posted screen data answering the first screen (name and age of the global instance). */
    static JSONObject submitData(String operation, String name)
    {
        return new JSONObject("{\"operation\":\"" + operation + "\",\"data\":[{\"entityId\":\"global\",\"instances\":["
                + "{\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],\"relationships\":[],\"uploads\":[],"
                + "\"attributes\":[{\"attributeId\":\"name\",\"value\":\"" + name + "\"},"
                + "{\"attributeId\":\"age\",\"value\":30}]}]}]}");
    }

    /** A started interview is at its first screen with the seed data set. */
    @Test
    public void startSessionWritesFirstScreenAndSeedData()
    {
        JSONObject json = start("{\"name\":\"Ann\"}");
        assertEquals("s1", json.getJSONObject("screen").getString("id"));
        assertTrue(json.has("messageProperties"));
        assertEquals("Ann", ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("name"));
    }

    /** Screen data of a goal names the screen and the goal state to come back to. */
    @Test
    public void screenDataOfGoal()
    {
        start(null);
        InterviewGoal goal = ctx.getInterviewSession().getDefaultGoal().investigateFrom("s2");
        JSONObject json = JSONController.getScreenData(ctx, goal, false, null);
        assertEquals("s2", json.getJSONObject("screen").getString("id"));
        assertEquals(goal.getGoalState(), json.getString("goalState"));
    }

    /** Submitting the mandatory answer moves on to the next screen. */
    @Test
    public void submitAndNextMovesOn()
    {
        start(null);
        InterviewGoal goal = ctx.getInterviewSession().getDefaultGoal();
        JSONObject json = JSONController.submitAndNext(ctx, goal, submitData("submitScreen", "Bob"));
        assertTrue(json.getBoolean("displayNextScreen"));
        assertEquals("s2", json.getJSONObject("screen").getString("id"));
    }

    /** A checkpoint restores the data and the screen it was taken at. */
    @Test
    public void resumeFromCheckpoint() throws Exception
    {
        start("{\"name\":\"Cy\"}");
        String checkpoint = ctx.createCheckpoint(ctx.getInterviewSession().getDefaultGoal().investigateFrom("s2"));
        JSONObject json = JSONController.resumeSession(ctx, app.getPolicyModelManager().getPolicyModel(null, "Benefits", null, true),
                null, "en-US", new ByteArrayInputStream(checkpoint.getBytes("UTF-8")), null, new HashMap<String, String>());
        assertEquals("s2", json.getJSONObject("screen").getString("id"));
        assertEquals("Cy", ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("name"));
    }

    /** The start's error path: bad seed data ends the session with a transaction error. */
    @Test(expected = TransactionError.class)
    public void badSeedDataIsRefused()
    {
        start("{\"age\":\"not a number\"");
    }
}
