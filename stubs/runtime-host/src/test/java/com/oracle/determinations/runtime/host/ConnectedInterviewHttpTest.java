package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.stubs.crmsoap.CrmSoapServer;
import com.oracle.determinations.stubs.crmsoap.CrmStore;
import com.oracle.determinations.stubs.wsconnector.WsConnectorServer;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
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
    private static HttpServer recorder;
    private static final List<String> recorded = Collections.synchronizedList(new ArrayList<String>());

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
        recorder = recordingProxy(webService.getUrl());
        hub = new HubRuntimeFixture();
        addDataService("CRM", DataServiceType.RIGHT_NOW, null, crm.getUrl());
        addDataService("Benefits service", DataServiceType.WEB_SERVICE, null, webService.getUrl());
        addDataService("Old benefits service", DataServiceType.WEB_SERVICE, WebDataServiceVersion.VERSION_12_0,
                "http://127.0.0.1:" + recorder.getAddress().getPort() + "/connector");
        String wsMapping = StreamUtils.toUTF8String(ConnectedInterviewHttpTest.class.getResourceAsStream("/ws-mapping.xml"));
        deploy("Connected", StreamUtils.toUTF8String(ConnectedInterviewHttpTest.class.getResourceAsStream("/crm-mapping.xml")));
        deploy("Applicant", wsMapping);
        deploy("OldApplicant", wsMapping.replace("\"Benefits service\"", "\"Old benefits service\""));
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
        if (recorder != null)
        {
            recorder.stop(0);
        }
    }

    /** Passes each request on to the web service, keeping its body. */
    private static HttpServer recordingProxy(String target) throws IOException
    {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            recorded.add(new String(body, StandardCharsets.UTF_8));
            HttpResponse<byte[]> answer;
            try
            {
                answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(target))
                        .header("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"))
                        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
            }
            catch (InterruptedException ex)
            {
                throw new IOException(ex);
            }
            exchange.sendResponseHeaders(answer.statusCode(), answer.body().length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(answer.body());
            }
        });
        proxy.start();
        return proxy;
    }

    /** Registers a data service in the hub database as the hub's administration does, secrets encoded. */
    private static void addDataService(String name, DataServiceType type, WebDataServiceVersion version, String url) throws Exception
    {
        DataService service = new DataService(name, type, version, "opa_service", url, "site1", null, null, WSSecurityUseType.NONE, false,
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
                + "</rulebase>", false, "appearance.json", "{}", "rulebase-mapping.xml", mapping);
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
        // a token with a bad signature: the HTML shell holds the fatal error
        HttpResponse<String> refused = hub.get(WD + "/startsession/Connected/en-US?user=" + URLEncoder.encode("102;" + ts + ";bad", "UTF-8"));
        assertEquals(refused.body(), 500, refused.statusCode());
        assertTrue(refused.body(), refused.body().contains("id=\"opa-page-json\">{\"errors\":"));
    }

    @Test
    public void interviewSeededFromAndSubmittedToTheWebServiceDataService() throws Exception
    {
        runInterview("Applicant", "Applicant=A2", "Edsger", "Edsger W.");
        assertEquals("Edsger W.", webService.getRow("Applicant", "A2").getValue("first_name"));
    }

    /** A web data service of protocol 12.0 is spoken to in that version's form: the seedable fields carry no types. */
    @Test
    public void olderWebServiceIsSpokenToInItsVersion() throws Exception
    {
        runInterview("OldApplicant", "Applicant=A1", "Grace", "Grace H.");
        assertEquals("Grace H.", webService.getRow("Applicant", "A1").getValue("first_name"));
        assertTrue(recorded.get(0), recorded.get(0).contains("<field name=\"first_name\"/>"));
    }
}
