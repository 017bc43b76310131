/*
 * Stand-in for the web platform's per-user session context: holds the interview session, the session's
 * plug-ins (event handlers, instrumentation, custom controls), captcha answers, visited screens, the
 * interview fence and the session attributes. A checkpoint is plain JSON: the goal state and the values
 * of the global instance.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.OnRenderScreenEventHandler;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextCreatedEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextDestroySessionEvent;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomControlProviderPlugin;
import com.oracle.determinations.interview.web.common.plugins.instrumentation.SessionContextInstrumentationPlugin;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

public class LocalSessionContext implements SessionContext
{
    /** Start parameter holding seed data (JSON) for a new interview. */
    public static final String SEED_DATA_PARAM = "seedData";

    private final ApplicationContext appContext;
    private final String contextPath;
    private final String uid = UUID.randomUUID().toString();
    private final EventDispatcher eventDispatcher;
    private final InstrumentationDispatcher instrumentationDispatcher = new InstrumentationDispatcher();
    private final HashSet<String> visitedScreens = new HashSet<String>();
    private final Map<String, String> captchaAnswers = new HashMap<String, String>();
    private Map<String, String> sessionAttributes = new HashMap<String, String>();
    private HashSet<String> completedCaptchas = new HashSet<String>();
    private ControlFactory controlFactory = new ControlFactory();
    private InterviewSession session;
    private DataAdaptor dataAdaptor;
    private String interviewFence;
    private String authorizedUser;

    public LocalSessionContext(ApplicationContext appContext, String contextPath)
    {
        this.appContext = appContext;
        this.contextPath = contextPath;
        Map<Class<?>, Class<?>> events = new HashMap<Class<?>, Class<?>>();
        events.put(OnRenderScreenEvent.class, OnRenderScreenEventHandler.class);
        this.eventDispatcher = new EventDispatcher(events);
        for (PlatformSessionPlugin plugin : appContext.getPluginRegistry().instantiatePlugins(PlatformSessionPlugin.class,
                new PlatformSessionRegisterArgs(this)))
        {
            if (plugin instanceof OnRenderScreenEventHandler)
            {
                eventDispatcher.registerHandler((OnRenderScreenEventHandler) plugin);
            }
            if (plugin instanceof SessionContextInstrumentationPlugin)
            {
                instrumentationDispatcher.registerInstrumentationPlugin((SessionContextInstrumentationPlugin) plugin);
            }
            if (plugin instanceof CustomControlProviderPlugin)
            {
                controlFactory = new ControlFactory((CustomControlProviderPlugin) plugin);
            }
        }
        InstrumentationUtils.log(this, new SessionContextCreatedEvent(this));
    }

    public EventDispatcher getEventDispatcher()
    {
        return eventDispatcher;
    }

    public InstrumentationDispatcher getInstrumentationDispatcher()
    {
        return instrumentationDispatcher;
    }

    public ControlFactory getControlFactory()
    {
        return controlFactory;
    }

    public InterviewSession getInterviewSession()
    {
        return session;
    }

    public void setDataAdaptor(DataAdaptor dataAdaptor)
    {
        this.dataAdaptor = dataAdaptor;
    }

    public DataAdaptor getDataAdaptor()
    {
        return dataAdaptor;
    }

    private InterviewRulebase findRulebase(String rulebase)
    {
        return appContext.getPolicyModelManager().getPolicyModel(null, rulebase, DeploymentService.INTERVIEW, true);
    }

    private void clearState()
    {
        visitedScreens.clear();
        captchaAnswers.clear();
        completedCaptchas.clear();
        interviewFence = null;
    }

    /** Seeds the new session from the data adaptor, then from the seed data parameter. */
    private TransactionResult seed(Map<String, String> parameters)
    {
        TransactionResult result = new TransactionResult();
        if (dataAdaptor != null)
        {
            result.copyAllFrom(dataAdaptor.seedData(session));
        }
        if (parameters != null && parameters.get(SEED_DATA_PARAM) != null)
        {
            result.copyAllFrom(SeedDataUtils.setData(session, parameters.get(SEED_DATA_PARAM), false));
        }
        return result;
    }

    public TransactionResult startNewInterview(String rulebase, String locale, Map<String, String> parameters)
    {
        InterviewRulebase irb = findRulebase(rulebase);
        String loc = locale == null || locale.length() == 0 ? irb.getDefaultLocale() : locale;
        if (!irb.supportsLocale(loc))
        {
            throw new LocaleNotSupportedError(rulebase, loc);
        }
        clearState();
        session = new InterviewSession(irb, loc);
        return seed(parameters);
    }

    public TransactionResult changeLanguage(String locale)
    {
        TransactionResult result = new TransactionResult();
        if (!session.getRulebase().supportsLocale(locale))
        {
            result.addError(new DataLoadError("Locale not supported: " + locale));
            return result;
        }
        session.setLocale(locale);
        return result;
    }

    public TransactionResult restartSession()
    {
        clearState();
        session = new InterviewSession(session.getRulebase(), session.getLocale());
        return seed(null);
    }

    /**
     * This stub ignores the screen and always submits an empty attachment list, so files uploaded
     * in the interview never reach the connector, unlike the platform, which submits them with the
     * data.
     */
    public TransactionResult doConnectorSubmit(InterviewScreen screen)
    {
        if (dataAdaptor == null)
        {
            return new TransactionResult();
        }
        return dataAdaptor.submitData(session, new ArrayList<InterviewAttachment>());
    }

    /**
     * Starts a session of the rulebase in the locale and fills its global instance from the checkpoint
     * JSON ({"goalState": ..., "global": {attribute: value}}).
     */
    public RestoredSession restoreFromCheckpoint(InterviewRulebase irb, String locale, InputStream content,
            Map<String, String> parameters)
    {
        JSONObject checkpoint = new JSONObject(StreamUtils.toUTF8String(content));
        clearState();
        session = new InterviewSession(irb, locale);
        InterviewUserData data = new InterviewUserData();
        JSONObject global = checkpoint.getJSONObject("global");
        for (String name : global.keySet())
        {
            Attribute attr = irb.getRulebase().getGlobalEntity().getAttribute(name);
            data.getGlobalInstance().setAttribute(name, attr == null ? global.get(name)
                    : JSONSessionData.attrValFromJSON(global.get(name), attr.getValueType(), irb.getTimeZone()));
        }
        TransactionResult result = session.submit(data);
        RestoredSession restored = new RestoredSession(InterviewGoal.getGoalFromState(session, checkpoint.getString("goalState")));
        restored.getErrors().addAll(result.getErrors());
        restored.getWarnings().addAll(result.getWarnings());
        return restored;
    }

    /** The checkpoint of the session at the goal, in the form restoreFromCheckpoint reads. */
    public String createCheckpoint(InterviewGoal goal)
    {
        // This stub writes only the global instance's non-null attributes, so entity instances and
        // relationships are lost on restore, unlike a platform checkpoint, which keeps the whole
        // session.
        JSONObject global = new JSONObject();
        EntityInstance inst = session.getRuleSession().getGlobalEntityInstance();
        for (Attribute attr : inst.getEntity().getAttributes())
        {
            Object value = attr.getValue(inst);
            if (value != null)
            {
                global.put(attr.getName(), JSONSessionData.attrValToJSON(value, attr.getValueType(), session.getTimeZone()));
            }
        }
        return new JSONObject().put("goalState", goal.getGoalState()).put("global", global).toString();
    }

    public TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean display)
    {
        TransactionResult result = new TransactionResult();
        if (dataAdaptor != null && dataAdaptor.hasCheckpoints())
        {
            try
            {
                result.copyAllFrom(dataAdaptor.saveCheckpoint(createCheckpoint(goal).getBytes("UTF-8")));
            }
            catch (java.io.UnsupportedEncodingException ex)
            {
                throw new IllegalStateException(ex);
            }
            if (result.isSuccess())
            {
                result.markDataSaved();
            }
        }
        return result;
    }

    public Formatter getFormatter()
    {
        return new DefaultFormatter(session.getRulebase().getRulebase().getFormatterConfig());
    }

    public boolean hasActiveSession()
    {
        return session != null;
    }

    public HashSet<String> getVisitedScreens()
    {
        return visitedScreens;
    }

    public Map<String, String> getCaptchaAnswers()
    {
        return captchaAnswers;
    }

    public Map<String, String> getSessionAttributes()
    {
        return sessionAttributes;
    }

    public void setSessionAttributes(Map<String, String> sessionAttributes)
    {
        this.sessionAttributes = sessionAttributes;
    }

    public void setAuthorizedUser(String user)
    {
        this.authorizedUser = user;
    }

    public String getAuthorizedUser()
    {
        return authorizedUser;
    }

    /**
     * This stub always gives 30 minutes, where the platform takes the interview timeout from its
     * configuration.
     */
    public int getInterviewTimeout()
    {
        return 30;
    }

    public ApplicationContext getApplicationContext()
    {
        return appContext;
    }

    public void destroySession()
    {
        InstrumentationUtils.log(this, new SessionContextDestroySessionEvent(this));
        session = null;
        clearState();
    }

    public ResourceManager getResourceManager()
    {
        return session != null ? appContext.getResourceManager(session.getRulebase()) : appContext.getDefaultResourceManager();
    }

    public MessageService getMessageService()
    {
        return getResourceManager().getMessageService(session != null ? session.getLocale() : appContext.getDefaultLocale());
    }

    public boolean isCaptchaComplete(CaptchaInterviewControl ctrl)
    {
        return completedCaptchas.contains(ctrl.getId());
    }

    public void markCaptchaComplete(CaptchaInterviewControl ctrl)
    {
        completedCaptchas.add(ctrl.getId());
    }

    public HashSet<String> getCompletedCaptchas()
    {
        return completedCaptchas;
    }

    public void setCompletedCaptchas(HashSet<String> captchas)
    {
        this.completedCaptchas = captchas;
    }

    public String getInterviewFence()
    {
        return interviewFence;
    }

    public void setInterviewFence(String fence)
    {
        this.interviewFence = fence;
    }

    public boolean hasVisitedScreen(String screenId)
    {
        return visitedScreens.contains(screenId);
    }

    public void markVisitedScreen(String screenId)
    {
        visitedScreens.add(screenId);
    }

    public String constructDocumentURI(String rulebase, String locale, String documentName, String documentPath,
            String documentType)
    {
        return contextPath + "/" + URI.getEncodedURIPath("document", rulebase, locale, documentPath, documentType, documentName);
    }

    public String getStaticResourcesRoot()
    {
        return contextPath + "/staticresource";
    }

    public String getResourcesRoot(URI uri)
    {
        return contextPath + "/resource";
    }

    public String getVirtualContextPath()
    {
        return contextPath;
    }

    public String getUid()
    {
        return uid;
    }
}
