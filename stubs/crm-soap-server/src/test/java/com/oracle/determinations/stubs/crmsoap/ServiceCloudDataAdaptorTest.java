package com.oracle.determinations.stubs.crmsoap;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.ServiceCloudDataAdaptor;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.mapping.MappingReader;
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
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The jobs of 004's CRM SOAP connector, run through its data adaptor against the replacement CRM SOAP server:
 * seed, dynamic load, submit (update, create and delete), audit report attached, checkpoint save and restore,
 * and a refused contact token.
 */
public class ServiceCloudDataAdaptorTest
{
    private static final String SECRET = "shared-secret";

    private CrmSoapServer server;
    private InterviewRulebase rulebase;
    private Entity note;
    private Entity incident;

    @Before
    public void startServer() throws Exception
    {
        CrmStore store = new CrmStore();
        store.load(CrmSoapServer.class.getResourceAsStream("/crm-seed.json"));
        server = new CrmSoapServer(store, "opa_service", "service-password");
        server.start(0);

        Rulebase rb = new Rulebase("Benefits");
        Entity global = rb.getGlobalEntity();
        new Attribute(global, "first_name", AttributeType.TEXT, "the first name");
        new Attribute(global, "last_name", AttributeType.TEXT, "the last name");
        new Attribute(global, "level", AttributeType.NUMBER, "the level");
        note = new Entity(global, "note", "notes");
        new Attribute(note, "note_text", AttributeType.TEXT, "the note text");
        incident = new Entity(global, "incident", "incidents");
        incident.setIdentifyingAttribute(new Attribute(incident, "incident_id", AttributeType.TEXT, "the incident id"));
        new Attribute(incident, "subject", AttributeType.TEXT, "the incident subject");
        rulebase = new InterviewRulebase(rb, "Benefits:1", false);
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private ServiceCloudDataAdaptor adaptor(String userToken) throws Exception
    {
        final String url = server.getUrl();
        final String password = EncoderFactory.getDefaultDecodingEncoder().encodeToString("service-password");
        final String secret = EncoderFactory.getDefaultDecodingEncoder().encodeToString(SECRET);
        final String legacySecret = EncoderFactory.getDefaultDecodingEncoder().encodeToString("legacy-secret");
        RuntimeDataService dataService = new RuntimeDataService()
        {
            public String getUrl() { return url; }
            public String getServiceUser() { return "opa_service"; }
            public String getServicePassword() { return password; }
            public String getSharedSecret() { return legacySecret; }
            public String getRNSharedSecret() { return secret; }
        };
        RuntimeConfigurationProperties props = new RuntimeConfigurationProperties()
        {
            public int getAttachmentMaxMBSingle() { return 10; }
            public int getAttachmentMaxMBTotal() { return 50; }
            public int getAttachmentNameMaxChars() { return 100; }
            public boolean getOSvCAllowDuplicateEmails() { return true; }
            public boolean getOSvCAsynchronousCheckpoints() { return false; }
            public String getOSvCConnectAPIVersion() { return "v1_3"; }
        };
        ConnectorContext context = new ConnectorContext(
            MappingReader.importMapping(getClass().getResourceAsStream("/crm-mapping.xml"), rulebase.getRulebase(), "v1_3"),
            rulebase, new VelocityEngine(), props, dataService);
        Map<String, String> params = new HashMap<String, String>();
        params.put(ConnectorContext.USER_TOKEN_URL_PARAM, userToken);
        return new ServiceCloudDataAdaptor(context, params);
    }

    private static String token(String contactId, String secret) throws Exception
    {
        String ts = Long.toString(System.currentTimeMillis());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((contactId + ";" + ts + ";" + secret).getBytes(StandardCharsets.UTF_8));
        return contactId + ";" + ts + ";" + HexFormat.of().formatHex(hash);
    }

    private InterviewSession seeded(ServiceCloudDataAdaptor adaptor)
    {
        InterviewSession session = new InterviewSession(rulebase, "en-US");
        TransactionResult result = adaptor.seedData(session);
        assertTrue(String.valueOf(result.getErrors()), result.isSuccess());
        return session;
    }

    private static String text(EntityInstance inst, String attribute)
    {
        return (String) inst.getEntity().getAttribute(attribute).getValue(inst);
    }

    @Test
    public void seedLoadsTheContactAndItsNotes() throws Exception
    {
        InterviewSession session = seeded(adaptor(token("101", SECRET)));
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        assertEquals("Ada", text(global, "first_name"));
        assertEquals(3.0, ((Number) global.getEntity().getAttribute("level").getValue(global)).doubleValue(), 0);
        List<String> notes = new ArrayList<String>();
        for (EntityInstance inst : global.getChildren(note))
        {
            notes.add(text(inst, "note_text"));
        }
        assertEquals(2, notes.size());
        assertTrue(notes.contains("Sent the forms"));
    }

    @Test
    public void dynamicLoadQueriesTheIncidents() throws Exception
    {
        ServiceCloudDataAdaptor adaptor = adaptor(token("101", SECRET));
        InterviewSession session = seeded(adaptor);
        TransactionResult result = adaptor.seedDynamicData(session);
        assertTrue(String.valueOf(result.getErrors()), result.isSuccess());
        List<EntityInstance> incidents = session.getRuleSession().getGlobalEntityInstance().getChildren(incident);
        assertEquals(1, incidents.size());
        assertEquals("301", text(incidents.get(0), "incident_id"));
        assertEquals("Benefit claim", text(incidents.get(0), "subject"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitUpdatesCreatesAndDeletesAndAttachesTheAuditReport() throws Exception
    {
        ServiceCloudDataAdaptor adaptor = adaptor(token("101", SECRET));
        InterviewSession session = seeded(adaptor);
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        global.getEntity().getAttribute("first_name").setValue(global, "Augusta");
        for (EntityInstance inst : global.getChildren(note))
        {
            if (text(inst, "note_text").equals("Sent the forms"))
            {
                session.getRuleSession().deleteEntityInstance(inst);
            }
            else
            {
                note.getAttribute("note_text").setValue(inst, "Agreed the payment plan");
            }
        }
        EntityInstance added = session.getRuleSession().createEntityInstance(note, global);
        added.setName("new note");
        note.getAttribute("note_text").setValue(added, "Called back");

        TransactionResult result = adaptor.submitData(session, new ArrayList<>());
        assertTrue(String.valueOf(result.getErrors()), result.isSuccess());

        Map<String, Object> contact = server.getStore().get("Contact", "101");
        assertEquals("Augusta", ((Map<String, Object>) contact.get("Name")).get("First"));
        List<String> texts = new ArrayList<String>();
        for (Map<String, Object> n : (List<Map<String, Object>>) contact.get("Notes"))
        {
            texts.add((String) n.get("Text"));
        }
        assertEquals(2, texts.size());
        assertTrue(texts.contains("Agreed the payment plan"));
        assertTrue(texts.contains("Called back"));
        List<Map<String, Object>> files = (List<Map<String, Object>>) contact.get("FileAttachments");
        assertEquals(1, files.size());
        assertTrue(((String) files.get(0).get("FileName")).matches("OPA_Audit_\\d{8}_\\d{6}\\.html"));
        String report = new String(java.util.Base64.getDecoder().decode((String) files.get(0).get("Data")), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("first_name") || report.contains("the first name"));
    }

    @Test
    public void checkpointIsSavedReplacedAndRestored() throws Exception
    {
        ServiceCloudDataAdaptor adaptor = adaptor(token("101", SECRET));
        seeded(adaptor);
        assertTrue(adaptor.hasCheckpoints());
        assertTrue(adaptor.saveCheckpoint("first".getBytes(StandardCharsets.UTF_8)).isSuccess());
        assertTrue(adaptor.saveCheckpoint("second".getBytes(StandardCharsets.UTF_8)).isSuccess());
        assertEquals(1, server.getStore().objects("OPA.ContactCheckpoint").size());
        assertEquals("101", server.getStore().objects("OPA.ContactCheckpoint").get(0).get("Contact"));

        // a later interview of the same contact reads it back, with the state of the first
        ServiceCloudDataAdaptor resumed = adaptor(token("101", SECRET));
        resumed.restoreDataAdaptorState(adaptor.getDataAdaptorState(PersistenceContext.Checkpoint), null, PersistenceContext.Checkpoint);
        TransactionResult result = new TransactionResult();
        byte[] checkpoint = resumed.getCheckpoint(result);
        assertTrue(String.valueOf(result.getErrors()), result.isSuccess());
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), checkpoint);
        assertNotNull(resumed.getConnectorContext().getEntityInstanceID("note", "note501"));
    }

    @Test
    public void contactTokenWithAWrongHashIsRefused() throws Exception
    {
        try
        {
            adaptor(token("101", "another-secret"));
            fail("token accepted");
        }
        catch (RNAuthenticationError ex)
        {
            assertEquals("OPA-RN-204", ex.getErrorCode());
        }
        try
        {
            adaptor(null);
            fail("anonymous user accepted");
        }
        catch (RNAuthenticationError ex)
        {
            assertEquals("OPA-RN-205", ex.getErrorCode());
        }
    }
}
