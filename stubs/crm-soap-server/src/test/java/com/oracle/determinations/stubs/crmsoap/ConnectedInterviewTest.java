package com.oracle.determinations.stubs.crmsoap;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.stubs.wsconnector.WsConnectorServer;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.controller.local.DataAdaptorFactory;
import com.oracle.determinations.web.platform.controller.local.LocalApplicationContext;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Interviews run on the web platform's runtime (005's JSON controller) with the data adaptor the platform
 * creates from the policy model's data mapping: seeded from, then submitted to, each replacement server.
 */
public class ConnectedInterviewTest
{
    /** A policy model asking the first name (seeded) and the income, then a screen that submits. */
    private static InterviewRulebase policyModel(String mappingResource) throws Exception
    {
        Rulebase rb = new Rulebase("Benefits");
        Entity global = rb.getGlobalEntity();
        Attribute firstName = new Attribute(global, "first_name", AttributeType.TEXT, "the first name");
        new Attribute(global, "last_name", AttributeType.TEXT, "the last name");
        new Attribute(global, "level", AttributeType.NUMBER, "the level");
        new Attribute(global, "income", AttributeType.CURRENCY, "the income");
        new Attribute(global, "is_member", AttributeType.BOOLEAN, "the applicant is a member");
        new Attribute(global, "applicant_ref", AttributeType.TEXT, "the applicant's reference");
        Entity note = new Entity(global, "note", "notes");
        new Attribute(note, "note_text", AttributeType.TEXT, "the note text");
        Entity incident = new Entity(global, "incident", "incidents");
        incident.setIdentifyingAttribute(new Attribute(incident, "incident_id", AttributeType.TEXT, "the incident id"));
        new Attribute(incident, "subject", AttributeType.TEXT, "the incident subject");
        Entity child = new Entity(global, "child", "children");
        new Attribute(child, "child_name", AttributeType.TEXT, "the child's name");
        new Attribute(child, "child_age", AttributeType.NUMBER, "the child's age");
        InterviewRulebase irb = new InterviewRulebase(rb, "Benefits:1", false);
        irb.addResource("appearance.json", "{}".getBytes(StandardCharsets.UTF_8));
        try (InputStream mapping = ConnectedInterviewTest.class.getResourceAsStream(mappingResource))
        {
            irb.addResource(DataAdaptorFactory.MAPPING_FILE, mapping.readAllBytes());
        }
        irb.addScreen(new ScreenTemplate("s1", "About you"))
            .addControl(new ControlTemplate(ControlType.INPUT, "nameCtrl", "What is your first name?", firstName, null));
        irb.addScreen(new ScreenTemplate("s2", "Submit")).setProperty("screenAction", ScreenAction.SUBMIT)
            .setProperty("showScreenState", ShowScreenState.SHOW);
        return irb;
    }

    private static RuntimeDataService dataService(String url, String rnSecret) throws Exception
    {
        final String password = EncoderFactory.getDefaultDecodingEncoder().encodeToString("service-password");
        final String secret = rnSecret == null ? null : EncoderFactory.getDefaultDecodingEncoder().encodeToString(rnSecret);
        return new RuntimeDataService()
        {
            public String getUrl() { return url; }
            public String getServiceUser() { return "opa_service"; }
            public String getServicePassword() { return password; }
            public String getSharedSecret() { return secret; }
            public String getRNSharedSecret() { return secret; }
        };
    }

    /** Starts the interview with the platform's adaptor, answers the first screen and submits the second. */
    private static LocalSessionContext runInterview(InterviewRulebase irb, String dataSourceName, RuntimeDataService dataService,
                                                    Map<String, String> params, String firstName)
    {
        PolicyModelManager models = new PolicyModelManager();
        models.addPolicyModel(irb);
        LocalApplicationContext app = new LocalApplicationContext(models, new PluginRegistry());
        LocalSessionContext ctx = new LocalSessionContext(app, "/web-determinations");
        ctx.setDataAdaptor(new DataAdaptorFactory(Collections.singletonMap(dataSourceName, dataService), app.getConfiguration())
            .createDataAdaptor(irb, params));
        JSONController.startSession(ctx, "Benefits", "en-US", params);
        JSONObject answers = new JSONObject("{\"operation\":\"submitScreen\",\"data\":[{\"entityId\":\"global\",\"instances\":["
            + "{\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],\"relationships\":[],\"uploads\":[],"
            + "\"attributes\":[{\"attributeId\":\"first_name\",\"value\":\"" + firstName + "\"}]}]}]}");
        InterviewGoal goal = ctx.getInterviewSession().getDefaultGoal();
        JSONObject next = JSONController.submitAndNext(ctx, goal, answers);
        assertEquals(next.toString(), "s2", next.getJSONObject("screen").getString("id"));
        JSONObject submitted = JSONController.submitAndNext(ctx, goal.investigateFrom("s2"), new JSONObject("{\"operation\":\"submitScreen\",\"data\":[]}"));
        assertTrue(submitted.toString(), submitted.getBoolean("displayNextScreen"));
        return ctx;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void interviewSeededFromAndSubmittedToTheCrm() throws Exception
    {
        CrmStore store = new CrmStore();
        store.load(CrmSoapServer.class.getResourceAsStream("/crm-seed.json"));
        CrmSoapServer server = new CrmSoapServer(store, "opa_service", "service-password");
        server.start(0);
        try
        {
            String ts = Long.toString(System.currentTimeMillis());
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("102;" + ts + ";secret").getBytes(StandardCharsets.UTF_8)));
            Map<String, String> params = new HashMap<String, String>();
            params.put("user", "102;" + ts + ";" + hash);
            InterviewRulebase irb = policyModel("/crm-mapping.xml");
            LocalSessionContext ctx = runInterview(irb, "CRM", dataService(server.getUrl(), "secret"), params, "Alonzo");
            assertEquals("Turing", ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("last_name"));
            assertEquals("Alonzo", ((Map<String, Object>) store.get("Contact", "102").get("Name")).get("First"));
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void interviewSeededFromAndSubmittedToTheWebService() throws Exception
    {
        WsConnectorServer server = new WsConnectorServer("opa_service", "service-password");
        server.load(WsConnectorServer.class.getResourceAsStream("/ws-seed.json"));
        server.start(0);
        try
        {
            InterviewRulebase irb = policyModel("/ws-mapping.xml");
            LocalSessionContext ctx = runInterview(irb, "Benefits service", dataService(server.getUrl(), null),
                Collections.singletonMap("Applicant", "A2"), "Edsger W.");
            assertEquals(61000.0, ((Number) ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("income")).doubleValue(), 0);
            assertEquals("A2", ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("applicant_ref"));
            assertEquals("61000", server.getRow("Applicant", "A2").getValue("income"));
            assertEquals(1, server.getAuditReports().size());
        }
        finally
        {
            server.stop();
        }
    }
}
