/*
 * Stand-in for the interview engine host: a screen of an interview, built from its screen template for a
 * session. Each request gets a fresh screen; values set on its controls are held by the controls until
 * the screen is submitted to the session.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionSanitiser;
import com.oracle.determinations.engine.SubstitutionUtils;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the control tree once, in the constructor, from the screen template in the global
 * context, picking each control's class by control type and, for inputs, by the attribute's value
 * type. Lookups re-flatten the tree on every call, with containers before their children. Settings
 * come from template properties with fixed defaults; the boolean and integer getters cast the
 * stored value, so a value of another type throws instead of falling back to the default. Text is
 * substituted only when the context instance is found, and values put into the submit redirect URL
 * are also URL-encoded.
 */
public class InterviewScreen implements InterviewControlContainer
{
    /** Sanitises values substituted into URLs by URL-encoding them. */
    public static final SubstitutionSanitiser URL_SANITISER = new SubstitutionSanitiser()
    {
        public String sanitise(String rawValue)
        {
            try
            {
                return URLEncoder.encode(rawValue, "UTF-8");
            }
            catch (java.io.UnsupportedEncodingException ex)
            {
                throw new IllegalStateException(ex);
            }
        }
    };

    private final InterviewSession session;
    private final ScreenTemplate template;
    private final InterviewInstanceIdentifier context;
    private final List<InterviewControl> controls = new ArrayList<InterviewControl>();

    public InterviewScreen(InterviewSession session, ScreenTemplate template)
    {
        this.session = session;
        this.template = template;
        this.context = InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
        for (ControlTemplate ctrl : template.getControls())
        {
            controls.add(createControl(ctrl, this, context));
        }
    }

    /** Builds the control a template declares; inputs get the class of their attribute's type. */
    public InterviewControl createControl(ControlTemplate ctrl, InterviewControlContainer parent,
            InterviewInstanceIdentifier ctx)
    {
        switch (ctrl.getControlType())
        {
            case LABEL:
                return new LabelInterviewControl(this, parent, ctrl, ctx);
            case IMAGE:
                return new ImageInterviewControl(this, parent, ctrl, ctx);
            case INPUT:
                return createInput(ctrl, parent, ctx);
            case REFERENCE_RELATIONSHIP:
                return new ReferenceRelationshipInterviewControl(this, parent, ctrl, ctx);
            case ENTITY_COLLECT:
                return new EntityCollectInterviewControl(this, parent, ctrl, ctx);
            case ENTITY_GROUP:
                return new EntityGroupInterviewControl(this, parent, ctrl, ctx);
            case ENTITY_INSTANCE:
                return new EntityInstanceInterviewControl(this, parent, ctrl, ctx);
            case EXPLANATION:
                return new ExplanationInterviewControl(this, parent, ctrl, ctx);
            case DOCUMENT:
                return new DocumentInterviewControl(this, parent, ctrl, ctx);
            case SIGNATURE:
                return new SignatureInterviewControl(this, parent, ctrl, ctx);
            case ATTACHMENT:
                return new AttachmentInterviewControl(this, parent, ctrl, ctx);
            case CAPTCHA:
                return new CaptchaInterviewControl(this, parent, ctrl, ctx);
            default:
                ContainerInterviewControl container = new ContainerInterviewControl(this, parent, ctrl, ctx);
                container.buildChildren(ctx);
                return container;
        }
    }

    private InputInterviewControl createInput(ControlTemplate ctrl, InterviewControlContainer parent,
            InterviewInstanceIdentifier ctx)
    {
        switch (ctrl.getAttribute().getValueType())
        {
            case 1:
                return new BooleanInputInterviewControl(this, parent, ctrl, ctx);
            case 4:
                return new NumberInputInterviewControl(this, parent, ctrl, ctx);
            case 8:
                return new CurrencyInputInterviewControl(this, parent, ctrl, ctx);
            case 16:
                return new DateInputInterviewControl(this, parent, ctrl, ctx);
            case 64:
                return new DateTimeInputInterviewControl(this, parent, ctrl, ctx);
            case -128:
                return new TimeOfDayInputInterviewControl(this, parent, ctrl, ctx);
            default:
                return new TextInputInterviewControl(this, parent, ctrl, ctx);
        }
    }

    public String getId()
    {
        return template.getId();
    }

    public ScreenTemplate getTemplate()
    {
        return template;
    }

    public InterviewSession getInterviewSession()
    {
        return session;
    }

    public InterviewInstanceIdentifier getContext()
    {
        return context;
    }

    public List<InterviewControl> getControls()
    {
        return controls;
    }

    /** Every control of the screen, children after their container. */
    public List<InterviewControl> getAllControls()
    {
        List<InterviewControl> all = new ArrayList<InterviewControl>();
        collect(controls, all);
        return all;
    }

    private static void collect(List<InterviewControl> list, List<InterviewControl> out)
    {
        for (InterviewControl ctrl : list)
        {
            out.add(ctrl);
            if (ctrl instanceof InterviewControlContainer)
            {
                collect(((InterviewControlContainer) ctrl).getControls(), out);
            }
        }
    }

    public InterviewControl findControl(String id)
    {
        for (InterviewControl ctrl : getAllControls())
        {
            if (ctrl.getId().equals(id))
            {
                return ctrl;
            }
        }
        return null;
    }

    public Map<String, EntityCollectInterviewControl> getEntityCollects()
    {
        Map<String, EntityCollectInterviewControl> collects = new LinkedHashMap<String, EntityCollectInterviewControl>();
        for (InterviewControl ctrl : getAllControls())
        {
            if (ctrl instanceof EntityCollectInterviewControl)
            {
                collects.put(ctrl.getId(), (EntityCollectInterviewControl) ctrl);
            }
        }
        return collects;
    }

    /** The state rules of the controls that the browser evaluates (those not constant). */
    public List<ControlStateRule> getClientStateRules()
    {
        List<ControlStateRule> rules = new ArrayList<ControlStateRule>();
        for (InterviewControl ctrl : getAllControls())
        {
            ControlStateRule rule = ctrl.getControlStateRule();
            if (rule != null && !rule.isConstant())
            {
                rules.add(rule);
            }
        }
        return rules;
    }

    /** Plain stand-in: state rules are evaluated whenever a control's state is asked for. */
    public void evaluateClientStateRules()
    {
    }

    public List<ListOptionFilter> getDynamicOptionFilters()
    {
        List<ListOptionFilter> filters = new ArrayList<ListOptionFilter>();
        for (InterviewControl ctrl : getAllControls())
        {
            if (ctrl instanceof InputInterviewControl && ((InputInterviewControl) ctrl).getOptionFilter() != null)
            {
                filters.add(((InputInterviewControl) ctrl).getOptionFilter());
            }
        }
        return filters;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getProperties()
    {
        Object props = template.getProperty("customProperties");
        return props != null ? (Map<String, String>) props : new HashMap<String, String>();
    }

    private Object prop(String key, Object defaultValue)
    {
        Object value = template.getProperty(key);
        return value != null ? value : defaultValue;
    }

    private String substitute(String raw)
    {
        EntityInstance inst = context.findEntityInstance(session);
        return raw == null || inst == null ? raw : SubstitutionUtils.getSubstitutedText(raw, inst);
    }

    public String getRawTitle()
    {
        return template.getTitle();
    }

    public String getTitle()
    {
        return substitute(getRawTitle());
    }

    public String getRawSubmitCaption()
    {
        return (String) prop("submitCaption", "Continue");
    }

    public String getSubmitCaption()
    {
        return substitute(getRawSubmitCaption());
    }

    public String getRawBackCaption()
    {
        return (String) prop("backCaption", "Back");
    }

    public String getBackCaption()
    {
        return substitute(getRawBackCaption());
    }

    public String getRawRestartCaption()
    {
        return (String) prop("restartCaption", null);
    }

    public String getRestartCaption()
    {
        return substitute(getRawRestartCaption());
    }

    public String getRawExitCaption()
    {
        return (String) prop("exitCaption", null);
    }

    public String getRawExitURL()
    {
        return (String) prop("exitURL", null);
    }

    public String getExitURLTarget()
    {
        return (String) prop("exitURLTarget", "_self");
    }

    public String getRawSubmitRedirectURL()
    {
        return (String) prop("submitRedirectURL", null);
    }

    public String getSubmitRedirectURL()
    {
        EntityInstance inst = context.findEntityInstance(session);
        String raw = getRawSubmitRedirectURL();
        return raw == null || inst == null ? raw : SubstitutionUtils.getSubstitutedText(raw, inst, URL_SANITISER);
    }

    public String getSubmitRedirectURLTarget()
    {
        return (String) prop("submitRedirectURLTarget", "_self");
    }

    public ScreenAction getScreenAction()
    {
        return (ScreenAction) prop("screenAction", ScreenAction.NEXT);
    }

    public ShowScreenState getShowScreenState()
    {
        return (ShowScreenState) prop("showScreenState", ShowScreenState.RELEVANT);
    }

    public String getButtonPosition()
    {
        return (String) prop("buttonPosition", "BR");
    }

    public String getQuestionLayout()
    {
        return (String) prop("questionLayout", "auto");
    }

    public int getQuestionWidth()
    {
        return (Integer) prop("questionWidth", 0);
    }

    public boolean hasBackButton()
    {
        return (Boolean) prop("backButton", Boolean.TRUE);
    }

    public boolean getCheckpointAfterSubmit()
    {
        return (Boolean) prop("checkpointAfterSubmit", Boolean.FALSE);
    }

    public boolean isHideProgressStages()
    {
        return (Boolean) prop("hideProgressStages", Boolean.FALSE);
    }

    public boolean isAutomatic()
    {
        return (Boolean) prop("automatic", Boolean.FALSE);
    }

    public boolean serverValidate()
    {
        return (Boolean) prop("serverValidate", Boolean.FALSE);
    }

    public boolean useDynamicErrors()
    {
        return (Boolean) prop("dynamicErrors", Boolean.TRUE);
    }

    public boolean refreshSeedData()
    {
        return (Boolean) prop("refreshSeedData", Boolean.FALSE);
    }

    public boolean collectLocation()
    {
        return template.getLatitudeAttribute() != null || template.getLongitudeAttribute() != null;
    }

    public Attribute getLatitudeAttribute()
    {
        return template.getLatitudeAttribute();
    }

    public Attribute getLongitudeAttribute()
    {
        return template.getLongitudeAttribute();
    }
}
