package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.stubs.crmsoap.CrmSoapServer;
import com.oracle.determinations.stubs.crmsoap.CrmStore;
import com.oracle.determinations.stubs.wsconnector.WsConnectorServer;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Interviews started over HTTP on policy models connected to the hub's data services: the runtime creates
 * the data adaptor the data mapping names, seeds the first screen from the replacement server and submits
 * the answers back to it.
 */
public class ConnectedInterviewHttpTest
{
    private static final String WD = "/web-determinations";
    private static HubRuntimeFixture hub;
    private static CrmSoapServer crm;
    private static WsConnectorServer webService;

    @BeforeClass
    public static void startRuntime() throws Exception
    {
        CrmStore store = new CrmStore();
        store.load(CrmSoapServer.class.getResourceAsStream("/crm-seed.json"));
        crm = new CrmSoapServer(store, "opa_service", "service-password");
        crm.start(0);
        webService = new WsConnectorServer("opa_service", "service-password");
        webService.load(WsConnectorServer.class.getResourceAsStream("/ws-seed.json"));
        webService.start(0);
        hub = new HubRuntimeFixture();
        addDataService("CRM", DataServiceType.RIGHT_NOW, crm.getUrl());
        addDataService("Benefits service", DataServiceType.WEB_SERVICE, webService.getUrl());
        deploy("Connected", "/crm-mapping.xml");
        deploy("Applicant", "/ws-mapping.xml");
        hub.start();
    }

    @AfterClass
    public static void stopRuntime() throws Exception
    {
        if (hub != null)
        {
            hub.close();
        }
        if (crm != null)
        {
            crm.stop();
        }
        if (webService != null)
        {
            webService.stop();
        }
    }

    /** Registers a data service in the hub database as the hub's administration does, secrets encoded. */
    private static void addDataService(String name, DataServiceType type, String url) throws Exception
    {
        DataService service = new DataService(name, type, null, "opa_service", url, "site1", null, null, WSSecurityUseType.NONE, false,
                DataService.STATUS_ENABLED);
        service.setEncodedPassword(EncoderFactory.getDefaultDecodingEncoder().encodeToString("service-password"));
        service.setEncodedRNSharedSecret(EncoderFactory.getDefaultDecodingEncoder().encodeToString("secret"));
        service.setCollectionNames(new TreeSet<String>(Collections.singleton("Default Collection")));
        hub.services().getDataServiceService().addService(service, PermissionContext.getInternalSystemPermissionContext());
    }

    /** A policy model asking the first name (mapped) and the age, then a screen that submits, with the data mapping. */
    private static void deploy(String name, String mapping) throws Exception
    {
        hub.deploy(name, "<rulebase name=\"" + name + "\">"
                + "<attribute name=\"first_name\" type=\"text\" text=\"the first name\"/>"
                + "<attribute name=\"age\" type=\"number\" text=\"the age\"/>"
                + "<screen id=\"s1\" title=\"About you\">"
                + "<control type=\"input\" id=\"firstCtrl\" text=\"What is your first name?\" attribute=\"first_name\"/>"
                + "<control type=\"input\" id=\"ageCtrl\" text=\"How old are you?\" attribute=\"age\"/></screen>"
                + "<screen id=\"s2\" title=\"Submit\" screenAction=\"submit\" showScreenState=\"show\"/>"
                + "</rulebase>", false, "appearance.json", "{}", "rulebase-mapping.xml", StreamUtils.toUTF8String(ConnectedInterviewHttpTest.class.getResourceAsStream(mapping)));
    }

    /** Starts the interview (its first screen must hold the seeded first name), answers it and the age, and submits. */
    private static void runInterview(String policyModel, String query, String seeded, String firstName) throws Exception
    {
        HttpResponse<String> page = hub.get(WD + "/startsession/" + policyModel + "/en-US?" + query);
        assertEquals(page.body(), 200, page.statusCode());
        assertTrue(page.body(), page.body().contains(seeded));
        JSONObject next = new JSONObject(hub.post(WD + "/JSONInvestigate/" + policyModel + "/en-US/default", "application/json",
                "{\"operation\":\"submitScreen\",\"data\":[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\","
                + "\"instanceName\":\"global\",\"collected\":[],\"relationships\":[],\"uploads\":[],\"attributes\":"
                + "[{\"attributeId\":\"first_name\",\"value\":\"" + firstName + "\"},{\"attributeId\":\"age\",\"value\":40}]}]}]}").body());
        assertEquals(next.toString(), "s2", next.getJSONObject("screen").getString("id"));
        JSONObject submitted = new JSONObject(hub.post(WD + "/JSONInvestigate/" + policyModel + "/en-US/default~s2", "application/json",
                "{\"operation\":\"submitScreen\",\"data\":[]}").body());
        assertTrue(submitted.toString(), submitted.getBoolean("displayNextScreen"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void interviewSeededFromAndSubmittedToTheCrmDataService() throws Exception
    {
        String ts = Long.toString(System.currentTimeMillis());
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("102;" + ts + ";secret").getBytes(StandardCharsets.UTF_8)));
        runInterview("Connected", "user=" + URLEncoder.encode("102;" + ts + ";" + hash, "UTF-8"), "Alan", "Alonzo");
        assertEquals("Alonzo", ((Map<String, Object>) crm.getStore().get("Contact", "102").get("Name")).get("First"));
    }

    @Test
    public void interviewSeededFromAndSubmittedToTheWebServiceDataService() throws Exception
    {
        runInterview("Applicant", "Applicant=A2", "Edsger", "Edsger W.");
        assertEquals("Edsger W.", webService.getRow("Applicant", "A2").getValue("first_name"));
    }
}
