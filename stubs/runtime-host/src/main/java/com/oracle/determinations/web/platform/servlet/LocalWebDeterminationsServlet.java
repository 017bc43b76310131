/*
 * Stand-in for the web interview platform's servlet: serves 005's interview routes on the engine
 * stand-in. It loads the plug-ins of the web app's registration file (servlet plug-ins and event
 * handlers through the platform servlet, session plug-ins through each session context, rulebase
 * resolvers for the policy models), keeps one session context per HTTP session, raises the request
 * event before and the log event after each interview request, and answers:
 *
 *   GET  /startsession/{rb}/{locale}          HTML shell (jsonScreen.vm) of a new JSON interview
 *   POST /resumesession/{rb}/{locale}         JSON of an interview restored from the posted checkpoint
 *   GET  /JSONInvestigate/{rb}/{locale}/{goal} JSON of the goal's screen (?includeConfiguration=true)
 *   POST /JSONInvestigate/{rb}/{locale}/{goal} JSON operation: submitScreen, navigate, whatIf, changeLanguage
 *                                              (with "locale"), restart, ping
 *   GET  /investigate/{rb}/{locale}/{goal}[/{screen}]  classic HTML screen; POST submits it
 *   GET  /captcha/{rb}/{locale}/{image|audio}/{answerId}/{millis}.png|.wav
 *   GET  /resource/{rb}/{locale}/{file} (a file of the policy model, else of the application),
 *        /staticresource/{file}, /version
 *
 * A policy model connected to a data source (one with a data mapping) starts its interview with the
 * data adaptor the platform's factory picks, over the hub's data service the mapping names.
 *
 * JSON routes without an interview or that fail (unknown operation, policy model or checkpoint) and
 * the resource routes the JSON client reads (a missing file) answer with the fatal-error JSON, a start that fails (no such policy model, bad seed data, a data
 * adaptor that refuses the user) with the HTML shell of the fatal error, classic routes with the
 * error page.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.local.ResolverPolicyModelManager;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;
import com.oracle.determinations.interview.web.common.LocalVersion;
import com.oracle.determinations.interview.web.common.controller.ScreenController;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.GenericError;
import com.oracle.determinations.interview.web.common.exceptions.error.FourOhFourError;
import com.oracle.determinations.interview.web.common.exceptions.error.HTTPResponseError;
import com.oracle.determinations.interview.web.common.exceptions.error.InvalidRequestError;
import com.oracle.determinations.interview.web.common.exceptions.error.NoActiveSessionError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.ErrorRenderer;
import com.oracle.determinations.interview.web.common.util.WebConstants;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.JSONController;
import com.oracle.determinations.interview.web.v2_0.controller.responses.CacheControl;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayBinaryResourceResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.JSONResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.runtime.host.PluginRegistration;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.PluginRegistry;
import com.oracle.determinations.web.platform.controller.local.DataAdaptorFactory;
import com.oracle.determinations.web.platform.controller.local.LocalApplicationContext;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class LocalWebDeterminationsServlet extends WebDeterminationsServlet
{
    private static final long serialVersionUID = 1L;
    private static final String SESSION_CONTEXT_KEY = "opa.LocalSessionContext";
    private static final Logger log = Logger.getLogger(LocalWebDeterminationsServlet.class);

    private transient LocalApplicationContext appContext;
    private transient ResolverPolicyModelManager policyModels;

    @Override
    public void init() throws ServletException
    {
        PluginRegistry registry = PluginRegistration.load(getServletContext());
        loadPlugins(registry);
        List<RulebaseResolverPlugin> resolvers = registry.instantiatePlugins(RulebaseResolverPlugin.class, new InterviewEngineRegisterArgs());
        for (RulebaseResolverPlugin resolver : resolvers)
        {
            resolver.initialise();
        }
        policyModels = new ResolverPolicyModelManager(resolvers);
        appContext = new LocalApplicationContext(policyModels, registry);
    }

    @Override
    public void destroy()
    {
        super.destroy();
        policyModels.destroy();
    }

    @Override
    protected void service(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException
    {
        String path = httpRequest.getPathInfo() == null ? "/" : httpRequest.getPathInfo();
        URI uri = URI.fromWebDeterminationsURL(path, httpRequest.getQueryString(), Collections.<String>emptySet());
        HttpSession httpSession = httpRequest.getSession(true);
        WebDeterminationsServletRequest request = new WebDeterminationsServletRequest(httpRequest, uri, httpSession.getId());
        String action = uri.getAction();
        boolean post = "POST".equals(httpRequest.getMethod());
        String contextPath = httpRequest.getContextPath();

        LocalSessionContext context = (LocalSessionContext) httpSession.getAttribute(SESSION_CONTEXT_KEY);
        if ("startsession".equals(action) || "resumesession".equals(action))
        {
            context = new LocalSessionContext(appContext, contextPath);
            httpSession.setAttribute(SESSION_CONTEXT_KEY, context);
        }
        fireRequest(request, context);

        Response response;
        try
        {
            if ("startsession".equals(action))
            {
                response = startSession(request, context, uri);
            }
            else if ("resumesession".equals(action) && post)
            {
                InterviewRulebase rulebase = appContext.getPolicyModelManager().getPolicyModel(null, uri.getRulebase(), null, true);
                response = new JSONResponse(JSONController.resumeSession(context, rulebase, null, uri.getLocale(),
                        request.getInputStream(), null, parameters(request)));
            }
            else if ("JSONInvestigate".equals(action))
            {
                response = context == null || !context.hasActiveSession()
                        ? new JSONResponse(JSONController.getFatalError(appContext, uri.getRulebase(), null, uri.getLocale(),
                                new NoActiveSessionError()), HttpServletResponse.SC_NOT_FOUND)
                        : new JSONResponse(investigate(context, uri, post ? new JSONObject(StreamUtils.toUTF8String(request.getInputStream())) : null,
                                "true".equals(request.getParameter("includeConfiguration"))));
            }
            else if ("investigate".equals(action))
            {
                response = classicScreen(request, context, uri, post);
            }
            else if ("captcha".equals(action))
            {
                BufferedResource media = CaptchaGenerator.TYPE_IMAGE.equals(uri.getAdditionalParameter(0))
                        ? CaptchaGenerator.generateCaptchaImage(context, uri.getAdditionalParameter(1))
                        : CaptchaGenerator.generateCaptchaAudio(context, uri.getAdditionalParameter(1));
                response = new DisplayBinaryResourceResponse(media, CacheControl.NO_CACHE_NO_STORE);
            }
            else if ("resource".equals(action))
            {
                InterviewRulebase rulebase = appContext.getPolicyModelManager().getPolicyModel(null, uri.getRulebase(), null, true);
                String file = String.join("/", uri.getAdditionalParams());
                response = new DisplayBinaryResourceResponse(appContext.getResourceManager(rulebase).getResource(
                        ResourceManager.getResourceProperties(contextPath, contextPath + "/staticresource", contextPath + "/resource",
                                uri.getRulebase(), uri.getLocale()), file));
            }
            else if ("staticresource".equals(action))
            {
                response = new DisplayBinaryResourceResponse(appContext.getAppResourceLoader().getResource(uri.getResourcePath()));
            }
            else if ("version".equals(action))
            {
                response = new DisplayScreenResponse("text/plain", LocalVersion.getVersion());
            }
            else
            {
                throw new FourOhFourError("No such page: " + path);
            }
        }
        catch (RuntimeException ex)
        {
            log.error("Request " + path + " failed", ex);
            if ("startsession".equals(action) || action.startsWith("JSON") || "resumesession".equals(action) || action.endsWith("resource"))
            {
                response = fatalError(context, uri, ex);
            }
            else
            {
                response = ErrorRenderer.renderError(uri, appContext, null, contextPath, ex);
            }
        }
        write(response, httpResponse);
        fireLog(request, context, action, response);
    }

    private static Map<String, String> parameters(WebDeterminationsServletRequest request)
    {
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, Object> param : request.getSimplifiedParameterMap().entrySet())
        {
            params.put(param.getKey(), param.getValue() == null ? null : param.getValue().toString());
        }
        return params;
    }

    /** The HTML shell with the first screen of a new interview, or with the fatal error of bad seed data. */
    private Response startSession(WebDeterminationsServletRequest request, LocalSessionContext context, URI uri)
    {
        String staticRoot = URIUtils.generateStaticResourceBaseUri(context);
        try
        {
            InterviewRulebase rulebase = appContext.getPolicyModelManager().getPolicyModel(null, uri.getRulebase(), DeploymentService.INTERVIEW, true);
            if (rulebase.getResourceFile(DataAdaptorFactory.MAPPING_FILE) != null)
            {
                context.setDataAdaptor(new DataAdaptorFactory(hubDataServices(), appContext.getConfiguration())
                        .createDataAdaptor(rulebase, parameters(request)));
            }
            JSONObject page = JSONController.startSession(context, uri.getRulebase(), uri.getLocale(), parameters(request));
            return JSONController.generateHTMLScreen(appContext, context, staticRoot, page, HttpServletResponse.SC_OK);
        }
        catch (TransactionError ex)
        {
            JSONObject error = JSONController.getFatalError(appContext, appContext.getPolicyModelManager().getPolicyModel(null,
                    uri.getRulebase(), null, true), uri.getLocale(), ex.getResult().getErrors(), true);
            return JSONController.generateHTMLScreen(appContext, context, staticRoot, error, HttpServletResponse.SC_BAD_REQUEST);
        }
    }

    /**
     * The fatal-error JSON of a failed JSON route (the HTML shell holding it for a start), with the
     * status code of an HTTP error (404 for an unknown policy model), else 500.
     */
    private Response fatalError(LocalSessionContext context, URI uri, RuntimeException ex)
    {
        Error error = ex instanceof RulebaseNotFoundException ? new FourOhFourError(ex.getMessage())
                : ex instanceof Error ? (Error) ex : new GenericError(ex.getMessage());
        int status = error instanceof HTTPResponseError ? ((HTTPResponseError) error).getResponseCode()
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        JSONObject json = JSONController.getFatalError(appContext, uri.getRulebase(), null, uri.getLocale(), error);
        return "startsession".equals(uri.getAction())
                ? JSONController.generateHTMLScreen(appContext, context, URIUtils.generateStaticResourceBaseUri(context), json, status)
                : new JSONResponse(json, status);
    }

    /**
     * The enabled data services of the hub, by name, with the protocol version of a web service; their
     * secrets stay encoded, as the connectors read them.
     */
    private static Map<String, RuntimeDataService> hubDataServices()
    {
        Map<String, RuntimeDataService> services = new HashMap<String, RuntimeDataService>();
        try
        {
            for (final DataService service : ServiceLocator.getInstance().getDataServiceService().getAll(
                    PermissionContext.getInternalSystemPermissionContext(), false))
            {
                if (service.isEnabled())
                {
                    services.put(service.getName(), new DataAdaptorFactory.VersionedDataService()
                    {
                        public String getVersion()
                        {
                            return service.getVersion() == null ? null : service.getVersion().toString();
                        }

                        public String getUrl()
                        {
                            return service.getUrl();
                        }

                        public String getServiceUser()
                        {
                            return service.getServiceUser();
                        }

                        public String getServicePassword()
                        {
                            return service.getEncodedServicePassword();
                        }

                        public String getSharedSecret()
                        {
                            return service.getEncodedSharedSecret();
                        }

                        public String getRNSharedSecret()
                        {
                            return service.getEncodedRNSharedSecret();
                        }
                    });
                }
            }
        }
        catch (HubRuntimeException | HubPermissionException ex)
        {
            throw new DataAdaptorException("Cannot read the data services of the hub", ex);
        }
        return services;
    }

    /** Screen data of the goal, or the result of the posted operation on it. */
    private static JSONObject investigate(LocalSessionContext context, URI uri, JSONObject json, boolean writeAll)
    {
        InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), uri.getAdditionalParameter(0));
        if (json == null)
        {
            return JSONController.getScreenData(context, goal, writeAll, null);
        }
        String operation = json.getString("operation");
        if (operation.equals("submitScreen"))
        {
            JSONObject result = JSONController.submitAndNext(context, goal, json);
            if (result.getBoolean("displayNextScreen"))
            {
                context.markVisitedScreen(goal.getScreen().getId());
            }
            return result;
        }
        else if (operation.equals("navigate"))
        {
            URI next = URI.fromWebDeterminationsURL(json.getString("nextUri").substring(context.getVirtualContextPath().length()), "",
                    Collections.<String>emptySet());
            if (!next.getAction().equals("JSONInvestigate") || !next.hasAdditionalParameter(0))
            {
                throw new InvalidRequestError("nextUri", json.getString("nextUri"));
            }
            InterviewGoal nextGoal = InterviewGoal.getGoalFromState(context.getInterviewSession(), next.getAdditionalParameter(0));
            JSONObject result = JSONController.submitAndNavigate(context, goal, nextGoal, json);
            context.markVisitedScreen(goal.getScreen().getId());
            return result;
        }
        else if (operation.equals("whatIf"))
        {
            return JSONController.evaluateWhatIfData(context, goal, json);
        }
        else if (operation.equals("changeLanguage"))
        {
            return JSONController.changeLanguage(context, goal, json.getString(WebConstants.LOCALE_KEY));
        }
        else if (operation.equals("restart"))
        {
            return JSONController.restart(context);
        }
        else if (operation.equals("ping"))
        {
            return new JSONObject().put("response", "pong");
        }
        throw new InvalidRequestError("operation", operation);
    }

    /** A classic HTML screen; a post submits its form and shows the next screen. */
    private static Response classicScreen(WebDeterminationsServletRequest request, LocalSessionContext context, URI uri, boolean post)
    {
        if (context == null || !context.hasActiveSession())
        {
            throw new NoActiveSessionError();
        }
        InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), uri.getAdditionalParameter(0));
        String screenId = uri.hasAdditionalParameter(1) ? uri.getAdditionalParameter(1) : goal.getScreen().getId();
        if (post)
        {
            SubmitScreenResults results = ScreenController.submitScreen(screenId, goal.getGoalState(), parameters(request),
                    new HashMap<String, List<WebInterviewFileUpload>>(), context);
            if (!results.getErrors().isEmpty())
            {
                return ErrorRenderer.renderError(uri, context.getApplicationContext(), null, context.getVirtualContextPath(),
                        results.getErrors());
            }
            context.markVisitedScreen(screenId);
            goal = context.getInterviewSession().next(goal);
            screenId = goal.getScreen().getId();
        }
        return ScreenController.renderScreen(screenId, goal.getGoalState(), context, uri, null, new OPAExtendedProperties());
    }

    private static void write(Response response, HttpServletResponse httpResponse) throws IOException
    {
        httpResponse.setStatus(response.getResponseCode());
        for (Map.Entry<String, Object> header : response.getHeaders().entrySet())
        {
            httpResponse.setHeader(header.getKey(), String.valueOf(header.getValue()));
        }
        if (response instanceof DisplayBinaryResourceResponse)
        {
            BufferedResource resource = ((DisplayBinaryResourceResponse) response).getResource();
            httpResponse.setContentType(response.getMimeType());
            try (OutputStream out = httpResponse.getOutputStream())
            {
                out.write(StreamUtils.readAll(resource.getContent()));
            }
        }
        else if (response instanceof JSONResponse)
        {
            httpResponse.setContentType("application/json;charset=UTF-8");
            httpResponse.getWriter().write(((JSONResponse) response).getJson().toString());
        }
        else
        {
            httpResponse.setContentType(response.getMimeType() + ";charset=UTF-8");
            httpResponse.getWriter().write(((DisplayScreenResponse) response).getContent());
        }
    }
}
