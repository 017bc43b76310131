package com.oracle.determinations.web.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.engine.screens.LabelInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlType;
import com.oracle.determinations.interview.web.common.controller.ScreenController;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.exceptions.error.AlreadySubmittedError;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.util.CustomRenderHTMLUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.controller.local.LocalApplicationContext;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The classic HTML screens of 005_web (render and submit) and the custom-rendered controls, through
 * the web platform host.
 */
public class WebInterviewClassicTest
{
    private LocalSessionContext ctx;
    private InterviewRulebase irb;

    @Before
    public void setUp()
    {
        PolicyModelManager models = new PolicyModelManager();
        irb = WebInterviewJobsTest.policyModel();
        models.addPolicyModel(irb);
        ctx = new LocalSessionContext(new LocalApplicationContext(models, new PluginRegistry()), "/web-determinations");
        JSONController.startSession(ctx, "Benefits", "en-US", new HashMap<String, String>());
    }

    /** A classic screen renders as HTML, and its posted answers are set into the session. */
    @Test
    public void renderAndSubmitClassicScreen()
    {
        URI uri = URI.fromWebDeterminationsURL("/investigate/Benefits/en-US/default", null, new HashSet<String>());
        DisplayScreenResponse page = (DisplayScreenResponse) ScreenController.renderScreen("s1", "default", ctx, uri, null,
                new OPAExtendedProperties());
        assertTrue(page.getContent().contains("About you"));

        Map<String, String> params = new HashMap<String, String>();
        params.put("nameCtrl", "Dee");
        params.put("ageCtrl", "41");
        SubmitScreenResults results = ScreenController.submitScreen("s1", "default", params,
                new HashMap<String, List<WebInterviewFileUpload>>(), ctx);
        assertTrue(results.getErrors().toString(), results.getErrors().isEmpty());
        assertEquals("Dee", ctx.getInterviewSession().getRuleSession().getGlobalEntityInstance().getAttributeValue("name"));
    }

    /** A form marked as shown after the fence goes through; one marked as shown before a set fence is refused. */
    @Test
    public void submitRefusedOnlyBeforeSetFence()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("nameCtrl", "Dee");
        params.put("__OWD_BEFORE_FENCE", "false");
        SubmitScreenResults results = ScreenController.submitScreen("s1", "default", params,
                new HashMap<String, List<WebInterviewFileUpload>>(), ctx);
        assertTrue(results.getErrors().toString(), results.getErrors().isEmpty());

        ctx.setInterviewFence("s2");
        params = new HashMap<String, String>();
        params.put("nameCtrl", "Dee");
        params.put("__OWD_BEFORE_FENCE", "true");
        results = ScreenController.submitScreen("s1", "default", params, new HashMap<String, List<WebInterviewFileUpload>>(), ctx);
        assertTrue(results.getErrors().get(0) instanceof AlreadySubmittedError);
    }

    /** A signature is cleared by its clear field, also when the control id is changed by URL encoding. */
    @Test
    public void clearSignatureOnClassicScreen()
    {
        irb.getScreenTemplate("s1").addControl(new ControlTemplate(ControlType.SIGNATURE, "s1@sign", "Sign here", null, null));
        SignatureInterviewControl sig = (SignatureInterviewControl) ctx.getInterviewSession().getScreenService().getScreen("s1")
                .findControl("s1@sign");
        sig.setSignature("sig.png", new byte[] {1});

        Map<String, String> params = new HashMap<String, String>();
        params.put("nameCtrl", "Dee");
        params.put("s1@sign_" + sig.getSignature().getId(), "1");
        ScreenController.submitScreen("s1", "default", params, new HashMap<String, List<WebInterviewFileUpload>>(), ctx);
        assertNull(sig.getSignature());
    }

    /** A custom-rendered control gets its HTML from the render URL, posted the control and session. */
    @Test
    public void customRenderOverHttp() throws Exception
    {
        final List<String> posted = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/render", exchange -> {
            posted.add(StreamUtils.toUTF8String(exchange.getRequestBody()));
            byte[] body = "<b>custom</b>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        try
        {
            irb.getScreenTemplate("s2").getControls().get(0).setControlProperty("customRenderURL",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/render");
            LabelInterviewControl label = (LabelInterviewControl) ctx.getInterviewSession().getScreenService().getScreen("s2")
                    .getControls().get(0);
            assertEquals("<b>custom</b>", CustomRenderHTMLUtils.getCustomRenderHTML(label));
            assertTrue(posted.get(0).contains("opa-session="));
        }
        finally
        {
            server.stop(0);
        }
    }
}
