package com.oracle.determinations.runtime.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.interview.web.common.LocalVersion;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 005's interview jobs over HTTP to the web interview app of the started runtime, with a
 * policy model deployed in the hub database; also the web side of action capture and the
 * data adapter errors that reach the hub's customer log. The in-process interview tests of
 * stubs/web-platform check the controllers' results; these check the routes.
 */
public class WebInterviewHttpTest
{
    private static final String WD = "/web-determinations";
    private static final List<String> rendered = Collections.synchronizedList(new ArrayList<String>());
    private static HubRuntimeFixture hub;
    private static HttpServer renderServer;
    private static File acsDir;

    @BeforeClass
    public static void startRuntime() throws Exception
    {
        renderServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        renderServer.createContext("/render", exchange -> {
            rendered.add(StreamUtils.toUTF8String(exchange.getRequestBody()));
            byte[] body = "<b>custom</b>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        renderServer.start();
        hub = new HubRuntimeFixture();
        hub.deploy("Benefits", "<rulebase name=\"Benefits\" locales=\"en-US fr-FR\">"
                + "<attribute name=\"name\" type=\"text\" text=\"the name\" seedable=\"true\"/>"
                + "<attribute name=\"age\" type=\"number\" text=\"the age\"/>"
                + "<screen id=\"s1\" title=\"About you\">"
                + "<control type=\"input\" id=\"nameCtrl\" text=\"What is your name?\" attribute=\"name\" mandatory=\"true\"/>"
                + "<control type=\"input\" id=\"ageCtrl\" text=\"How old are you?\" attribute=\"age\"/></screen>"
                + "<screen id=\"s2\" title=\"Summary\" showScreenState=\"show\"><control type=\"label\" id=\"done\" text=\"Thank you\" customRenderURL=\"http://127.0.0.1:"
                + renderServer.getAddress().getPort() + "/render\"/></screen>"
                + "<screen id=\"s3\" title=\"Check\"><control type=\"captcha\" id=\"captcha1\" text=\"Type the letters\"/></screen>"
                + "</rulebase>", false,
                "appearance.json", "{\"captcha-length\":5,\"captcha-image-width\":200,\"captcha-image-height\":50}",
                "custom.css", ".benefits { color: green; }");
        acsDir = DeterminationsServerHttpTest.enableActionCapture(hub);
        hub.start();
    }

    @AfterClass
    public static void stopRuntime() throws Exception
    {
        if (hub != null)
        {
            hub.close();
        }
        if (renderServer != null)
        {
            renderServer.stop(0);
        }
        if (acsDir != null)
        {
            DeterminationsServerHttpTest.actionCaptureLogs(hub, acsDir, true);
        }
    }

    private static HttpResponse<String> start(String seedData) throws Exception
    {
        return hub.get(WD + "/startsession/Benefits/en-US" + (seedData == null ? ""
                : "?seedData=" + URLEncoder.encode(seedData, "UTF-8")));
    }

    private static JSONObject json(HttpResponse<String> response)
    {
        return new JSONObject(response.body());
    }

    private static HttpResponse<String> postJSON(String path, String body) throws Exception
    {
        return hub.post(WD + path, "application/json", body);
    }

    /** A started interview's HTML shell holds its first screen with the seed data; the start is action-logged. */
    @Test
    public void startSessionServesFirstScreen() throws Exception
    {
        HttpResponse<String> page = start("{\"name\":\"Ann\"}");
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("About you"));
        assertTrue(page.body().contains("Ann"));
        assertTrue(HubRuntimeFixture.waitFor(80, () -> DeterminationsServerHttpTest.actionCaptureLogs(hub, acsDir, false)
                .contains("\"verb\":\"startsession\"")));
    }

    /** A posted checkpoint restores the interview at its screen. */
    @Test
    public void resumeSessionFromCheckpoint() throws Exception
    {
        start(null);
        JSONObject resumed = json(postJSON("/resumesession/Benefits/en-US", "{\"goalState\":\"default~s2\",\"global\":{\"name\":\"Cy\"}}"));
        assertEquals("s2", resumed.getJSONObject("screen").getString("id"));
    }

    /** The screen data of a goal. */
    @Test
    public void screenDataOfGoal() throws Exception
    {
        start(null);
        JSONObject screen = json(hub.get(WD + "/JSONInvestigate/Benefits/en-US/default~s1"));
        assertEquals("s1", screen.getJSONObject("screen").getString("id"));
        assertEquals("default~s1", screen.getString("goalState"));
    }

    /** Submitting the first screen's answers moves on to the next screen. */
    @Test
    public void submitMovesOn() throws Exception
    {
        start(null);
        JSONObject next = json(postJSON("/JSONInvestigate/Benefits/en-US/default", "{\"operation\":\"submitScreen\",\"data\":"
                + "[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],"
                + "\"relationships\":[],\"uploads\":[],\"attributes\":[{\"attributeId\":\"name\",\"value\":\"Bob\"},"
                + "{\"attributeId\":\"age\",\"value\":30}]}]}]}"));
        assertTrue(next.toString(), next.getBoolean("displayNextScreen"));
        assertEquals("s2", next.getJSONObject("screen").getString("id"));
    }

    /**
     * The shell serves the client script, and the posts the client sends from the page JSON the shell
     * holds (the screen's answers to its JSONInvestigate route, then a stage to navigate to) move the
     * interview on and back.
     */
    @Test
    public void htmlShellClientAnswersTheScreen() throws Exception
    {
        String shell = start(null).body();
        Matcher script = Pattern.compile("src=\"([^\"]*interviews\\.js[^\"]*)\"").matcher(shell);
        assertTrue(shell, script.find());
        HttpResponse<String> js = hub.get(script.group(1));
        assertEquals(200, js.statusCode());
        assertTrue(js.body(), js.body().contains("opa-page-json") && js.body().contains("submitScreen"));
        Matcher json = Pattern.compile("id=\"opa-page-json\">(.*?)</script>", Pattern.DOTALL).matcher(shell);
        assertTrue(shell, json.find());
        JSONObject page = new JSONObject(json.group(1));
        StringBuilder attributes = new StringBuilder();
        for (int i = 0; i < page.getJSONObject("screen").getJSONArray("controls").length(); i++)
        {
            String attribute = page.getJSONObject("screen").getJSONArray("controls").getJSONObject(i).optString("attributeId", null);
            if (attribute != null)
            {
                attributes.append(attributes.length() > 0 ? "," : "").append("{\"attributeId\":\"").append(attribute).append("\",\"value\":")
                        .append(attribute.equals("age") ? "52" : "\"Eve\"").append("}");
            }
        }
        String data = "[{\"entityId\":\"global\",\"instances\":[{\"entityId\":\"global\",\"instanceName\":\"global\",\"collected\":[],"
                + "\"relationships\":[],\"uploads\":[],\"attributes\":[" + attributes + "]}]}]";
        JSONObject next = json(hub.post(page.getString("jsonInvestigateUri"), "application/json",
                "{\"operation\":\"submitScreen\",\"data\":" + data + "}"));
        assertEquals(next.toString(), "s2", next.getJSONObject("screen").getString("id"));
        String s1 = next.getJSONObject("screen").getJSONArray("progressStages").getJSONObject(0).getJSONArray("items").getJSONObject(0)
                .getString("investigateUri");
        JSONObject back = json(hub.post(next.getString("jsonInvestigateUri"), "application/json",
                "{\"operation\":\"navigate\",\"nextUri\":\"" + s1 + "\",\"data\":[]}"));
        assertEquals(back.toString(), "s1", back.getJSONObject("screen").getString("id"));
        assertTrue(back.toString(), back.getJSONArray("data").toString().contains("\"value\":\"Eve\""));
    }

    /** A JSON request without an interview gets the fatal error JSON. */
    @Test
    public void fatalErrorWithoutSession() throws Exception
    {
        HttpResponse<String> answer = HubRuntimeFixture.client().send(HttpRequest.newBuilder(
                java.net.URI.create(hub.url(WD + "/JSONInvestigate/Benefits/en-US/default"))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(404, answer.statusCode());
        assertTrue(answer.body(), answer.body().contains("errors"));
    }

    /**
     * A classic screen renders its inputs and buttons (with the action capture script a session
     * plug-in injects); its form, as a browser posts it, is refused with the mandatory name left empty and
     * moves on once it is filled in.
     */
    @Test
    public void classicScreenRendersAndSubmits() throws Exception
    {
        start("{\"name\":\"Ann\"}");
        String page = hub.get(WD + "/investigate/Benefits/en-US/default/s1").body();
        assertTrue(page, page.contains("<h1>About you</h1>") && page.contains("tracking.invalid"));
        assertTrue(page, page.contains("name=\"nameCtrl\" value=\"Ann\">") && page.contains("name=\"ageCtrl\" value=\"\">"));
        assertTrue(page, page.contains("<input type=\"submit\" class=\"owd-submit\" name=\"submit\" value=\"Continue\">"));
        HttpResponse<String> refused = hub.post(WD + "/investigate/Benefits/en-US/default/s1", "application/x-www-form-urlencoded",
                "nameCtrl=&ageCtrl=41&submit=Continue");
        assertTrue(refused.body(), refused.body().contains("error-page") && !refused.body().contains("Summary"));
        HttpResponse<String> next = hub.post(WD + "/investigate/Benefits/en-US/default/s1", "application/x-www-form-urlencoded",
                "nameCtrl=Dee&ageCtrl=41&submit=Continue");
        assertTrue(next.body(), next.body().contains("<h1>Summary</h1>"));
    }

    /**
     * A classic screen without an interview shows the error page with the error's localised message
     * (the policy model has no messages file: the application's default messages).
     */
    @Test
    public void errorPageWithoutSession() throws Exception
    {
        HttpResponse<String> page = HubRuntimeFixture.client().send(HttpRequest.newBuilder(
                java.net.URI.create(hub.url(WD + "/investigate/Benefits/en-US/default/s1"))).build(), HttpResponse.BodyHandlers.ofString());
        assertTrue(page.body(), page.body().contains("<p class=\"error\">An error occurred: No interview session available.</p>"));
    }

    /** Changing the language regenerates the screen data in the new locale. */
    @Test
    public void changeLanguage() throws Exception
    {
        start(null);
        JSONObject screen = json(postJSON("/JSONInvestigate/Benefits/en-US/default", "{\"operation\":\"changeLanguage\",\"locale\":\"fr-FR\"}"));
        assertEquals(screen.toString(), "fr-FR", screen.getJSONObject("interviewProperties").getString("locale"));
        assertEquals(WD + "/JSONInvestigate/Benefits/fr-FR/default", screen.getString("jsonInvestigateUri"));
    }

    /** Failures on the JSON routes answer with the fatal-error JSON, not the container's error page. */
    @Test
    public void jsonRouteErrorsAreFatalErrorJSON() throws Exception
    {
        start(null);
        HttpResponse<String> operation = postJSON("/JSONInvestigate/Benefits/en-US/default", "{\"operation\":\"nosuch\"}");
        assertTrue(operation.body(), json(operation).getJSONArray("errors").getJSONObject(0).getString("rawMessage").contains("nosuch"));
        HttpResponse<String> resource = hub.get(WD + "/resource/Benefits/en-US/nosuch.css");
        assertTrue(resource.body(), json(resource).getJSONArray("errors").getJSONObject(0).getString("rawMessage").contains("nosuch.css"));
        HttpResponse<String> checkpoint = postJSON("/resumesession/Benefits/en-US", "not a checkpoint");
        assertEquals(500, checkpoint.statusCode());
        assertTrue(checkpoint.body(), json(checkpoint).has("errors"));
        HttpResponse<String> model = postJSON("/resumesession/Nosuch/en-US", "{}");
        assertEquals(404, model.statusCode());
        assertTrue(model.body(), json(model).getJSONArray("errors").getJSONObject(0).getString("rawMessage").contains("Nosuch"));
    }

    /** The CAPTCHA of a shown screen is served as a PNG image and a WAV recording. */
    @Test
    public void captchaImageAndAudio() throws Exception
    {
        start(null);
        hub.get(WD + "/JSONInvestigate/Benefits/en-US/default~s3");
        HttpResponse<byte[]> image = hub.getBytes(WD + "/captcha/Benefits/en-US/image/captcha1/1.png");
        assertEquals(200, image.statusCode());
        assertTrue(ImageIO.read(new ByteArrayInputStream(image.body())).getWidth() > 0);
        HttpResponse<byte[]> audio = hub.getBytes(WD + "/captcha/Benefits/en-US/audio/captcha1/2.wav");
        assertTrue(AudioSystem.getAudioInputStream(new BufferedInputStream(new ByteArrayInputStream(audio.body()))).getFrameLength() > 0);
    }

    /** A custom-rendered label gets its HTML from the policy model's render URL. */
    @Test
    public void customRenderedControl() throws Exception
    {
        start(null);
        HttpResponse<String> screen = hub.get(WD + "/JSONInvestigate/Benefits/en-US/default~s2");
        assertEquals("<b>custom</b>", json(screen).getJSONObject("screen").getJSONArray("controls").getJSONObject(0).getString("content"));
        assertTrue(rendered.get(rendered.size() - 1).contains("opa-session="));
    }

    /** A file of the policy model is served at its resource route. */
    @Test
    public void policyModelResource() throws Exception
    {
        start(null);
        HttpResponse<String> css = hub.get(WD + "/resource/Benefits/en-US/custom.css");
        assertEquals(css.body(), 200, css.statusCode());
        assertTrue(css.body().contains(".benefits"));
    }

    /** The platform answers with the interview library's version. */
    @Test
    public void version() throws Exception
    {
        assertTrue(hub.get(WD + "/version").body().contains(LocalVersion.getVersion()));
    }

    /** Bad seed data ends the start with a fatal error, and its data adapter error reaches the hub's customer log. */
    @Test
    public void seedDataErrorReachesCustomerLog() throws Exception
    {
        assertEquals(400, start("{\"nosuch\":\"1\"}").statusCode());
        assertEquals(1, ((Number) hub.query("SELECT COUNT(*) FROM LOG_ENTRY WHERE code = ?", "OPA-SEED-101")).intValue());
    }
}
