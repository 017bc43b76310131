package com.oracle.determinations.web.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.web.common.LocalVersion;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.OnRenderScreenEventHandler;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.controller.local.LocalApplicationContext;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;

/**
 * The page jobs of 005_web through the web platform host: HTML shell, fatal error JSON, error page,
 * CAPTCHA image and audio, resources and messages, plug-in events and the version print.
 */
public class WebInterviewPagesTest
{
    private LocalApplicationContext app;
    private LocalSessionContext ctx;

    /** A session plug-in that marks every rendered classic screen. */
    public static class MarkingHandler implements OnRenderScreenEventHandler
    {
        public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs args)
        {
            return new MarkingHandler();
        }

        public void handleEvent(Object sender, OnRenderScreenEvent event)
        {
            event.setScreenHTML(event.getScreenHTML() + "<!--marked-->");
        }
    }

    @Before
    public void setUp()
    {
        PolicyModelManager models = new PolicyModelManager();
        InterviewRulebase irb = WebInterviewJobsTest.policyModel();
        irb.getScreenTemplate("s1").addControl(new ControlTemplate(ControlType.CAPTCHA, "captcha1", "Type the letters", null, null));
        irb.addResource("appearance.json",
                "{\"captcha-length\":5,\"captcha-image-width\":200,\"captcha-image-height\":50}".getBytes());
        models.addPolicyModel(irb);
        PluginRegistry plugins = new PluginRegistry();
        plugins.addPlugins(MarkingHandler.class);
        app = new LocalApplicationContext(models, plugins);
        ctx = new LocalSessionContext(app, "/web-determinations");
        JSONController.startSession(ctx, "Benefits", "en-US", new HashMap<String, String>());
    }

    /** The HTML shell carries the page JSON and the client script. */
    @Test
    public void htmlShellForJsonClient()
    {
        DisplayScreenResponse page = (DisplayScreenResponse) JSONController.generateHTMLScreen(app, ctx, "/static",
                new JSONObject().put("marker", "page-data"), 200);
        assertTrue(page.getContent().contains("page-data"));
        assertTrue(page.getContent().contains("/static/interviews.js"));
    }

    /** A fatal error is written as JSON with its message. */
    @Test
    public void fatalErrorJson()
    {
        JSONObject json = JSONController.getFatalError(app, "NoSuchModel", null, "en-US", new DataLoadError("broken data"));
        assertTrue(json.toString().contains("broken data"));
    }

    /** An error page is rendered through screen.vm and error-content.vm. */
    @Test
    public void errorPage()
    {
        DisplayScreenResponse page = (DisplayScreenResponse) ErrorRenderer.renderError(
                URI.fromWebDeterminationsURL("/startsession/Benefits/en-US", null, new HashSet<String>()), app, null, "/web-determinations",
                new IllegalStateException("boom"));
        assertTrue(page.getContent().contains("error-page"));
    }

    /** The CAPTCHA of a screen gives a PNG image and a WAV recording. */
    @Test
    public void captchaImageAndAudio() throws Exception
    {
        InterviewScreen screen = ctx.getInterviewSession().getScreenService().getScreen("s1");
        CaptchaGenerator.initialiseScreen(screen, ctx);
        String answer = ctx.getCaptchaAnswers().get("captcha1");
        assertEquals(5, answer.length());
        BufferedResource image = CaptchaGenerator.generateCaptchaImage(ctx, "captcha1");
        assertTrue(ImageIO.read(image.getContent()).getWidth() > 0);
        BufferedResource audio = CaptchaGenerator.generateCaptchaAudio(ctx, "captcha1");
        assertTrue(AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(audio.getContent())).getFrameLength() > 0);
    }

    /** Application resources and default messages load from the packaged files, session messages from the policy model. */
    @Test
    public void resourcesAndMessages()
    {
        BufferedResource css = app.getAppResourceLoader().getResource("interviews.css");
        assertTrue(StreamUtils.toUTF8String(css.getContent()).length() > 0);
        assertTrue(app.getAppResourceLoader().getDefaultMessageJSON().has("GenericErrorMessage"));
        assertEquals("Not finished yet.", ctx.getMessageService().getMessage("InterviewNotCompleteWarning"));
    }

    /** Session plug-ins get the render screen event of the session. */
    @Test
    public void pluginEventsReachHandlers()
    {
        OnRenderScreenEvent event = new OnRenderScreenEvent("<html/>", null);
        com.oracle.determinations.interview.util.EventUtils.fireEvent(ctx, event);
        assertTrue(event.getScreenHTML().endsWith("<!--marked-->"));
    }

    /** The version print names the library version. */
    @Test
    public void versionPrint()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try
        {
            LocalVersion.main(new String[0]);
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains(LocalVersion.getVersion()));
    }
}
