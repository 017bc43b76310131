package com.oracle.determinations.stubs.wsconnector;

import com.oracle.determinations.connector.core.webservice.WebServiceDataAdaptor;
import com.oracle.determinations.connector.core.webservice.mapping.MappingReader;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of 004's generic web-service connector, run through its data adaptor against the replacement
 * web-service connector endpoint: load, submit (update, create, delete, audit report, values loaded after
 * submit) and checkpoints.
 */
public class WebServiceDataAdaptorTest
{
    private WsConnectorServer server;
    private InterviewRulebase rulebase;
    private Entity child;

    @Before
    public void startServer() throws Exception
    {
        server = new WsConnectorServer("opa_service", "service-password");
        server.load(WsConnectorServer.class.getResourceAsStream("/ws-seed.json"));
        server.start(0);

        Rulebase rb = new Rulebase("Benefits");
        Entity global = rb.getGlobalEntity();
        new Attribute(global, "first_name", AttributeType.TEXT, "the applicant's first name");
        new Attribute(global, "income", AttributeType.CURRENCY, "the applicant's income");
        new Attribute(global, "is_member", AttributeType.BOOLEAN, "the applicant is a member");
        new Attribute(global, "applicant_ref", AttributeType.TEXT, "the applicant's reference");
        child = new Entity(global, "child", "children");
        new Attribute(child, "child_name", AttributeType.TEXT, "the child's name");
        new Attribute(child, "child_age", AttributeType.NUMBER, "the child's age");
        rulebase = new InterviewRulebase(rb, "Benefits:1", false);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private WebServiceDataAdaptor adaptor(String servicePassword) throws Exception
    {
        final String url = server.getUrl();
        final String password = EncoderFactory.getDefaultDecodingEncoder().encodeToString(servicePassword);
        RuntimeDataService dataService = new RuntimeDataService()
        {
            public String getUrl() { return url; }
            public String getServiceUser() { return "opa_service"; }
            public String getServicePassword() { return password; }
            public String getSharedSecret() { return null; }
            public String getRNSharedSecret() { return null; }
        };
        return new WebServiceDataAdaptor(rulebase,
            MappingReader.importMapping(getClass().getResourceAsStream("/ws-mapping.xml"), rulebase.getRulebase(), new String[] { "WebService" }),
            dataService, "12.2.13", "urn:benefits/{0}", Collections.singletonMap("Applicant", "A1"));
    }

    private InterviewSession loaded(WebServiceDataAdaptor adaptor)
    {
        InterviewSession session = new InterviewSession(rulebase, "en-US");
        TransactionResult result = adaptor.seedData(session);
        assertTrue(messages(result), result.isSuccess());
        return session;
    }

    private static String messages(TransactionResult result)
    {
        StringBuilder sb = new StringBuilder();
        for (com.oracle.determinations.interview.engine.data.error.Error error : result.getErrors())
        {
            sb.append(error.getMessage()).append('\n');
        }
        return sb.toString();
    }

    private static Object value(EntityInstance inst, String attribute)
    {
        return inst.getEntity().getAttribute(attribute).getValue(inst);
    }

    @Test
    public void loadSetsTheApplicantAndChildrenNamedByTheStartParameter() throws Exception
    {
        EntityInstance global = loaded(adaptor("service-password")).getRuleSession().getGlobalEntityInstance();
        assertEquals("Grace", value(global, "first_name"));
        assertEquals(52000.0, ((Number) value(global, "income")).doubleValue(), 0);
        assertEquals(Boolean.TRUE, value(global, "is_member"));
        List<Object> names = new ArrayList<Object>();
        for (EntityInstance inst : global.getChildren(child))
        {
            names.add(value(inst, "child_name"));
        }
        assertEquals(2, names.size());
        assertTrue(names.contains("Ben"));
    }

    @Test
    public void submitUpdatesCreatesDeletesAndLoadsAfterSubmit() throws Exception
    {
        WebServiceDataAdaptor adaptor = adaptor("service-password");
        InterviewSession session = loaded(adaptor);
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        global.getEntity().getAttribute("income").setValue(global, 48000.0);
        for (EntityInstance inst : global.getChildren(child))
        {
            if ("Ben".equals(value(inst, "child_name")))
            {
                session.getRuleSession().deleteEntityInstance(inst);
            }
        }
        EntityInstance added = session.getRuleSession().createEntityInstance(child, global);
        added.setName("child3");
        child.getAttribute("child_name").setValue(added, "Cleo");
        child.getAttribute("child_age").setValue(added, 1.0);

        TransactionResult result = adaptor.submitData(session, new ArrayList<>());
        assertTrue(messages(result), result.isSuccess());

        assertEquals("48000", server.getRow("Applicant", "A1").getValue("income"));
        assertEquals(null, server.getRow("Child", "C2"));
        List<String> children = server.getRow("Applicant", "A1").links.get("children");
        assertEquals(2, children.size());
        assertTrue(children.contains("C1"));
        String created = children.get(children.indexOf("C1") == 0 ? 1 : 0);
        assertEquals("Cleo", server.getRow("Child", created).getValue("child_name"));
        assertEquals(1, server.getAuditReports().size());
        assertEquals("A1", value(global, "applicant_ref"));

        // the created child is now known to the service under its new id: a second submit updates it
        child.getAttribute("child_age").setValue(added, 2.0);
        result = adaptor.submitData(session, new ArrayList<>());
        assertTrue(messages(result), result.isSuccess());
        assertEquals(2, server.getRows("Child").size());
        assertEquals("2", server.getRow("Child", created).getValue("child_age"));
    }

    @Test
    public void checkpointIsSavedAndReadBackWithTheAdaptorState() throws Exception
    {
        WebServiceDataAdaptor adaptor = adaptor("service-password");
        loaded(adaptor);
        assertTrue(adaptor.hasCheckpoints());
        assertTrue(adaptor.saveCheckpoint("snapshot".getBytes(StandardCharsets.UTF_8)).isSuccess());

        WebServiceDataAdaptor resumed = adaptor("service-password");
        resumed.restoreDataAdaptorState(adaptor.getDataAdaptorState(PersistenceContext.Checkpoint));
        TransactionResult result = new TransactionResult();
        assertArrayEquals("snapshot".getBytes(StandardCharsets.UTF_8), resumed.getCheckpoint(result));
        assertTrue(result.isSuccess());
    }

    @Test
    public void wrongServicePasswordFailsTheLoad() throws Exception
    {
        TransactionResult result = adaptor("another-password").seedData(new InterviewSession(rulebase, "en-US"));
        assertFalse(result.isSuccess());
        assertTrue(result.getErrors().get(0).getMessage(), result.getErrors().get(0).getMessage().contains("Access Denied"));
    }
}
