package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.hub.model.TrustStoreCache;
import com.oracle.determinations.util.json.JSONObject;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The runtime jobs of 002 in the determinations server, over HTTP to the started runtime: rule bases
 * from the hub database, HTTP login, WS-Security and REST tokens, live config, the cloud filter, the
 * compatibility proxy, usage statistics, action capture of batch requests, the trust store from the
 * hub's certificates and the listener's shutdown.
 */
public class DeterminationsServerHttpTest
{
    private static final String DS = "/determinations-server";
    private static final String BENEFITS = "<rulebase name=\"Benefits\"><attribute name=\"name\" type=\"text\" text=\"the name\"/>"
            + "<screen id=\"s1\" title=\"About you\"><control type=\"input\" id=\"nameCtrl\" text=\"Name?\" attribute=\"name\"/></screen></rulebase>";
    private static HubRuntimeFixture hub;
    private static File acsDir;

    @BeforeClass
    public static void startRuntime() throws Exception
    {
        hub = new HubRuntimeFixture();
        hub.createUser(HubRuntimeFixture.API_USER, "Web Service API");
        hub.deploy("Benefits", BENEFITS, false);
        hub.deploy("Legacy", "<rulebase name=\"Legacy\"/>", true);
        hub.deploy("Permit", "<rulebase name=\"Permit\"/>", false);
        hub.deploy("Permit", "<rulebase name=\"Permit\"/>", false);
        hub.setProperty("runtime_disabled_for_sessions", 1);
        hub.setProperty("deployment_stats_logging_interval", 0);
        acsDir = enableActionCapture(hub);
        hub.execute("INSERT INTO SSL_PUBLIC_CERTIFICATE (cert_alias, certificate, last_updated) VALUES (?, ?, CURRENT_TIMESTAMP)", "hubtest",
                new String(Files.readAllBytes(new File(DeterminationsServerHttpTest.class.getResource("/hub-test-cert.pem").toURI()).toPath()),
                        StandardCharsets.ISO_8859_1));
        hub.start();
    }

    /**
     * Action capture on, as the README's install_logging stores it from 002's opahub_exec.properties,
     * with the hub's deployment name as instance id; returns the output folder it stored.
     */
    static File enableActionCapture(HubRuntimeFixture hub) throws Exception
    {
        hub.hubExec("install_logging", "-billingid=acme01", "-instanceid=" + hub.deployName, "-trackinghost=tracking.invalid");
        return new File((String) hub.query("SELECT config_property_str_value FROM CONFIG_PROPERTY WHERE config_property_name = ?",
                "log_outputDirectory"));
    }

    /**
     * What the hub's runtime wrote in the output folder, which every runtime on the machine shares: the
     * files holding its instance id (deleted when asked).
     */
    static String actionCaptureLogs(HubRuntimeFixture hub, File dir, boolean delete) throws Exception
    {
        StringBuilder all = new StringBuilder();
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files)
        {
            String records;
            try
            {
                records = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            catch (NoSuchFileException rolled)
            {
                continue;
            }
            if (records.contains("\"instanceid\":\"" + hub.deployName + "\""))
            {
                all.append(records);
                if (delete)
                {
                    f.delete();
                }
            }
        }
        return all.toString();
    }

    @AfterClass
    public static void stopRuntime() throws Exception
    {
        if (hub != null)
        {
            hub.close();
        }
        if (acsDir != null)
        {
            actionCaptureLogs(hub, acsDir, true);
        }
    }

    private static String soap(String user, String password)
    {
        String header = user == null ? "" : "<soapenv:Header><wsse:Security><wsse:UsernameToken><wsse:Username>" + user
                + "</wsse:Username><wsse:Password Type=\"wsse:PasswordText\">" + password
                + "</wsse:Password></wsse:UsernameToken></wsse:Security></soapenv:Header>";
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" + header
                + "<soapenv:Body><assess-request/></soapenv:Body></soapenv:Envelope>";
    }

    private static HttpResponse<String> login(String password) throws Exception
    {
        return hub.post(DS + "/rulebases", "application/x-www-form-urlencoded", "formName=login&targetUrl=" + DS
                + "/rulebases&userName=" + HubRuntimeFixture.API_USER + "&password=" + password);
    }

    private static String token() throws Exception
    {
        return new JSONObject(hub.post(DS + "/auth", "application/x-www-form-urlencoded", "userName=" + HubRuntimeFixture.API_USER
                + "&password=" + HubRuntimeFixture.API_PASSWORD).body()).getString("access_token");
    }

    /** After logging in, the server lists the rule base deployed in the hub database, with its version. */
    @Test
    public void deployedRulebasesComeFromTheHubDatabase() throws Exception
    {
        assertEquals(302, login(HubRuntimeFixture.API_PASSWORD).statusCode());
        HttpResponse<String> list = hub.get(DS + "/rulebases");
        assertEquals(200, list.statusCode());
        assertTrue(list.body(), list.body().contains("\"Benefits:1\""));
    }

    /** The restricted server shows its login page, refuses a wrong password, and checks WSS and bearer tokens. */
    @Test
    public void restrictedServerAuthenticatesEveryChannel() throws Exception
    {
        HttpResponse<String> page = HubRuntimeFixture.client().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(hub.url(DS + "/config"))).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body().contains("name=\"userName\""));
        assertEquals(403, login("wrong").statusCode());
        assertEquals(500, hub.post(DS + "/assess/soap/Benefits", "text/xml", soap(null, null)).statusCode());
        HttpResponse<String> assess = hub.post(DS + "/assess/soap/Benefits", "text/xml", soap(HubRuntimeFixture.API_USER,
                HubRuntimeFixture.API_PASSWORD));
        assertTrue(assess.body(), assess.body().contains("<assess-response rulebase=\"Benefits\" version=\"1\"/>"));
        assertEquals(401, hub.post("/determinations-server/batch/Benefits", "application/json", "{\"cases\":[]}").statusCode());
    }

    /** The config provider serves the hub's settings and reports a later change. */
    @Test
    public void configFollowsTheHubProperties() throws Exception
    {
        login(HubRuntimeFixture.API_PASSWORD);
        assertEquals(10, new JSONObject(hub.get(DS + "/config").body()).getInt("batchRequestMaxMb"));
        hub.setProperty("det_server_batch_request_max_mb", 25);
        assertTrue(HubRuntimeFixture.waitFor(20, () -> {
            JSONObject config = new JSONObject(hub.get(DS + "/config").body());
            return config.getInt("batchRequestMaxMb") == 25 && config.getJSONArray("changes").toString().contains("BatchRequestMaxMb");
        }));
    }

    /** With the runtime disabled for sessions the cloud filter forbids the interview service. */
    @Test
    public void disabledRuntimeForbidsInterviewSessions() throws Exception
    {
        assertEquals(403, hub.post(DS + "/interview/soap/Benefits", "text/xml", soap(HubRuntimeFixture.API_USER,
                HubRuntimeFixture.API_PASSWORD)).statusCode());
    }

    /** A call for a compatibility-mode rule base is answered by the previous-version server. */
    @Test
    public void compatibilityRulebaseIsProxied() throws Exception
    {
        HttpResponse<String> answer = hub.post(DS + "/assess/soap/Legacy", "text/xml", soap(null, null));
        assertEquals(200, answer.statusCode());
        assertTrue(answer.body(), answer.body().contains("<compatibility-response service=\"/assess/soap/Legacy\""));
    }

    /** Assessments and batches are counted in the statistics tables and batches written to the action log. */
    @Test
    public void usageIsCountedAndCaptured() throws Exception
    {
        hub.post(DS + "/assess/soap/Benefits", "text/xml", soap(HubRuntimeFixture.API_USER, HubRuntimeFixture.API_PASSWORD));
        HttpResponse<String> batch = hub.post(DS + "/batch/Benefits", "application/json", "{\"cases\":[{},{},{}]}",
                "Authorization", "Bearer " + token());
        assertEquals(batch.body(), 3, new JSONObject(batch.body()).getInt("cases"));
        assertTrue(HubRuntimeFixture.waitFor(25, () -> ((Number) hub.query("SELECT COUNT(*) FROM SESSION_STATS_LOG")).intValue() >= 2));
        // the records reach the folder when the logger rolls its file (a minute after the start)
        assertTrue(HubRuntimeFixture.waitFor(80, () -> actionCaptureLogs(hub, acsDir, false).contains("\"verb\":\"batch\"")
                && actionCaptureLogs(hub, acsDir, false).contains("\"verb\":\"assess\"")));
    }

    /** An assessment of an earlier version (Permit:1) is counted under that version, not the activated one. */
    @Test
    public void versionedCallIsCountedUnderItsVersion() throws Exception
    {
        HttpResponse<String> assess = hub.post(DS + "/assess/soap/Permit:1", "text/xml", soap(HubRuntimeFixture.API_USER,
                HubRuntimeFixture.API_PASSWORD));
        assertTrue(assess.body(), assess.body().contains("version=\"1\""));
        String byVersion = "SELECT COUNT(*) FROM SESSION_STATS_LOG l JOIN DEPLOYMENT_VERSION v ON v.deployment_version_id = l.deployment_version_id"
                + " JOIN DEPLOYMENT d ON d.deployment_id = v.deployment_id WHERE d.deployment_name = 'Permit' AND v.deployment_version = ?";
        assertTrue(HubRuntimeFixture.waitFor(25, () -> ((Number) hub.query(byVersion, 1)).intValue() == 1));
        assertEquals(0, ((Number) hub.query(byVersion, 2)).intValue());
    }

    /** The started runtime trusts the certificates stored in the hub. */
    @Test
    public void trustStoreHoldsTheHubCertificates() throws Exception
    {
        assertTrue(TrustStoreCache.getCache().getTrustStore().containsAlias("hubtest"));
    }
}
