package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.DataContractOptions;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.DataLoadError;
import com.oracle.determinations.interview.engine.data.error.Error;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.SessionResumeError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.interview.engine.screens.template.WhatIfType;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.exceptions.error.CaptchaValidationError;
import com.oracle.determinations.interview.web.common.exceptions.error.LocaleNotSupportedError;
import com.oracle.determinations.interview.web.common.exceptions.error.TransactionError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRenderScreenEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSubmitScreenEvent;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.error.InterviewNotCompleteError;
import com.oracle.determinations.interview.web.v2_0.error.NoProgressLinearInterviewError;
import com.oracle.determinations.interview.web.v2_0.exceptions.JSONDateTimeNotExistError;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.interview.web.v2_0.json.JSONConfigWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONDataWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONScreenWriter;
import com.oracle.determinations.interview.web.v2_0.json.JSONSessionData;
import com.oracle.determinations.interview.web.v2_0.util.SeedDataUtils;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.io.BufferedResource;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main API used by controllers to provide JSON driven interviews.
 */
public final class JSONController
{
    /* Checkpoint Action parameter and values to pass in to startSession */
    /** When starting a session, use this parameter to indicate what should happen when a checkpoint is found */
    public static final String CP_ACTION_PARAM = "__CHECKPOINT_ACTION";
    /** Check for a checkpoint after attempting to start */
    public static final String CP_ACTION_CHECK = "check";
    /** Ignore any checkpoints and just start the interview immediately */
    public static final String CP_ACTION_IGNORE = "ignore";
    /** Attempt to resume the checkpoint */
    public static final String CP_ACTION_RESUME = "resume";

    private static final Logger logger = LogManager.getLogger(JSONController.class);
    private static final Logger HUB_LOGGER    = LogManager.getLogger("OPAHubLogger");

    /**
     * Gets the screen data for a specified goal. Includes all data for the goal, plus screen metadata and potentially
     * the initial "what if" data.
     * <p>To increase performance, if {@code writeAll} is {@code false} the method will return only the minimum
     * necessary data.</p>
     *
     * @param context The current session context
     * @param goal The goal to use to return current screen data and flow navigation data
     * @param writeAll If {@code true} writes all screen data including message properties, interview properties master data, etc. Setting this to
     *                 {@code false} will eliminate the overhead of generating this redundant session data.
     * @param result The transaction result to merge into the screen data. May be {@code null}
     * @return Screen data to return to the client
     */
    public static JSONObject getScreenData (SessionContext context, InterviewGoal goal, boolean writeAll, TransactionResult result)
    {
        InterviewSession session = context.getInterviewSession();

        JSONObject json = new JSONObject();
        JSONDataWriter.write(json, goal);
        // This totals the byte length of every upload, across every upload group and every
        // instance of every entity in the rule session. Uploads with a null file list are skipped.
        long attachmentSizeTotal = 0;

        Session s = session.getRuleSession();
        for(Entity ent: s.getRulebase().getEntities()) 
        {
            for (UploadGroup group: ent.getUploadGroups())
            {
                for(EntityInstance ei: ent.getEntityInstances(s))
                {
                    List<UploadFile> files = ei.getUploads(group);
                    if(files==null)
                        continue;
                    for(UploadFile f: files)
                    {
                        attachmentSizeTotal += f.getData().length;
                    }
                }
            }
        }

        json.put("sessionAttachmentSize", attachmentSizeTotal);

        // The screen writer is told whether the goal lies before the interview fence. Screens
        // before the fence are rendered without accepting data.
        json
            .put("screen", JSONScreenWriter.buildJSONScreen(goal, context, isBeforeInterviewFence(context,goal)))
            .put("goalState", goal.getGoalState())
            .put("jsonInvestigateUri", URIUtils.generateJSONInvestigateUri(context, goal))
            .put("screenUri", URIUtils.generateScreenHtmlUri(context, goal))
            .put("sessionAttributes",JSONConfigWriter.writeSessionAttributes(context))
            .put("sessionAttachmentSize", attachmentSizeTotal)
        ;

        // The extra data is only written on a start, a resume or a language change. Navigation
        // responses pass false, and the client keeps the data it was sent earlier.
        if (writeAll)
        {
            // Write out interview properties, message properties, extension metadata, enumeration data
            String locale = context.getInterviewSession().getLocale();
            InterviewRulebase rulebase = session.getRulebase();
            json.put("messageProperties", JSONConfigWriter.getMessageProps(context.getResourceManager(), locale))
                .put("interviewProperties", JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rulebase))
                .put("formatterProperties", JSONConfigWriter.writeFormatterProps(rulebase.getRulebase().getFormatterConfig(), locale))
                .put("enumerations", JSONConfigWriter.writeEnumerations(context, rulebase.getRulebase(), locale))
                .put("interviewStyle", JSONConfigWriter.writeStyles(context.getApplicationContext(), rulebase))
                .put("extensionMetadata", JSONConfigWriter.writeExtensionMetadata(rulebase));

            String resourcesRoot = URIUtils.generateResourceBaseUri(context);
            OPAExtendedProperties  props = new OPAExtendedProperties();
            // Custom CSS and JS URLs are collected into props under the same keys used by the HTML
            // page template.
            JSONController.findCustomisationFiles(props, rulebase, resourcesRoot);

            json.put("customCSS", new JSONArray(props.getStringArray("extra-css-files")))
                .put("customJS", new JSONArray(props.getStringArray("extra-js-files")));
        }

        // Initialise any captchas on the screen
        CaptchaGenerator.initialiseScreen(goal.getScreen(), context);

        InterviewScreen screen = session.getScreenService().getScreen(goal.getScreen().getId());
        // Initial what-if data is generated only on the first visit to a screen. Later visits show
        // the values already in the session.
        if (!context.hasVisitedScreen(screen.getId()))
        {
            // Generate initial what-if data for a screen that hasn't been visited yet
            JSONObject whatIf = getInitialWhatIfData(goal);

            if (whatIf != null)
            {
                json.put("whatIf", whatIf);
            }
        }

        // The keys of the transaction result overwrite any same-named keys already written into
        // the screen data.
        if(result != null)
        {
            JSONObject jsonResult =
                JSONDataWriter.writeTransactionResult(context, result, screen);
            for (String key : jsonResult.keySet())
            {
                json.put(key, jsonResult.get(key));
            }
        }

        // Only mark the screen as visited once its data has been generated
        context.markVisitedScreen(goal.getScreen().getId());

        InstrumentationUtils.log(context, new SessionContextRenderScreenEvent(goal.getScreen()));

        return json;
    }
    
    /**
     * Gets initial what-if data. This contains data which has been evaluated on entry to a screen. The evaluation is
     * always rolled back.
     * @return The resulting what-if data. If any error occurs while generating it then {@code null} is returned.
     */
    private static JSONObject getInitialWhatIfData(InterviewGoal goal)
    {
        InterviewSession session = goal.getSession();
        int count = 0;
        JSONObject whatIfData = null;
        try
        {
            session.beginTransaction();
            InterviewScreen screen = goal.getScreen();
            // The loop runs at most ten times: each pass fills in defaults, evaluates them and
            // re-reads the screen, because evaluating can reveal new controls or instances. It
            // stops early as soon as a pass finds nothing that needs what-if data.
            while (count++ < 10)
            {
                boolean needsWhatIf = false;
                InterviewUserData screenData = new InterviewUserData();
                // Create the top-level entity if it isn't global
                if (!screen.getContext().equals(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER))
                {
                    EntityInstance inst = screen.getContext().getEntityInstance(session);
                    screenData.getOrCreateInstance(screen.getContext(), new InterviewInstanceIdentifier(inst.getParent()));
                }

                for (EntityCollectInterviewControl entCollectCtrl : screen.getEntityCollects().values())
                {
                    // If the control is visible, generate the default instances to run what-if for
                    if (entCollectCtrl.isVisible())
                    {
                        int defaultInstances = entCollectCtrl.generateDefaultBlankInstances();
                        // This is assigned rather than OR-ed, so only the last visible entity
                        // collect on the screen decides the flag at this point. Input and
                        // relationship controls later in the pass can still set it.
                        needsWhatIf = defaultInstances > 0 && entCollectCtrl.getControlWhatIfUse() != WhatIfType.NONE;

                        for (EntityInstanceInterviewControl instCtrl : entCollectCtrl.getInstances())
                        {
                            // Every instance of the collect is created on the screen data,
                            // including the blank defaults generated just above.
                            screenData.createInstance(instCtrl.getContext(), entCollectCtrl.getContext(), (byte) 3);
                        }

                        // Containment is marked complete so that the evaluation treats the listed
                        // instances as the full set for this relationship.
                        screenData.setContainmentComplete(entCollectCtrl.getContext(), entCollectCtrl.getRelationship().getTargetEntity().getName(), true);
                    }
                }

                for (InterviewControl ctrl : screen.getAllControls())
                {
                    InterviewEntityInstance interviewInst = screenData.findInstance(ctrl.getContext());

                    // Create the instance for the control's context if it doesn't exist yet
                    if (interviewInst == null)
                    {
                        // A control whose context is not in the screen data yet gets an instance
                        // created under the parent of its engine instance.
                        EntityInstance inst = ctrl.getContext().findEntityInstance(session).getParent();
                        interviewInst = screenData.createInstance(ctrl.getContext(), new InterviewInstanceIdentifier(inst), null, (byte) 1);
                    }

                    // Work out "what-if" by defaulting missing value of attributes
                    if (ctrl instanceof InputInterviewControl)
                    {
                        InputInterviewControl inCtrl = (InputInterviewControl) ctrl;
                        Attribute attr = inCtrl.getAttribute();
                        // Skip proving script/external ones
                        if (inCtrl.isEditable() && attr.getProvingRule() == null && attr.getProvingScript() == null && !attr.canLoadExternally())
                        {
                            Object currentVal = inCtrl.getValue();
                            Object newVal;
                            // Only missing values (null, uncertain or empty) are replaced. Present
                            // values are passed through unchanged, so the evaluation sees the
                            // screen as the user currently has it.
                            if (currentVal == null || currentVal == Uncertain.INSTANCE || currentVal == "")
                            {
                                // Pick a new value by considering the default and the input type
                                if (inCtrl.getDefaultValue() != null)
                                {
                                    newVal = inCtrl.getDefaultValue();
                                }
                                else if (!inCtrl.isListInputType() && inCtrl.getAttribute().getValueType() == 2)
                                {
                                    newVal = "";
                                }
                                else
                                {
                                    newVal = Uncertain.INSTANCE;
                                }

                                // A defaulted value only triggers evaluation when the control
                                // actually uses what-if data.
                                needsWhatIf |= inCtrl.getControlWhatIfUse() != WhatIfType.NONE;
                            }
                            else
                            {
                                newVal = currentVal;
                            }

                            interviewInst.setAttribute(inCtrl.getAttribute().getName(), newVal);
                        }
                    }
                    else if (ctrl instanceof ReferenceRelationshipInterviewControl)
                    {
                        ReferenceRelationshipInterviewControl refRelCtrl = (ReferenceRelationshipInterviewControl) ctrl;
                        if (refRelCtrl.isEditable())
                        {
                            // Editable reference relationships always contribute their current
                            // set. They force evaluation whenever they use what-if data, even if
                            // nothing was defaulted.
                            needsWhatIf |= refRelCtrl.getControlWhatIfUse() != WhatIfType.NONE;
                            interviewInst.setRelationship(refRelCtrl.getRelationship().getName(), refRelCtrl.getAllSet());
                        }
                    }
                }

                // If nothing is missing, exit the loop
                if (!needsWhatIf)
                    return whatIfData;

                // Evaluate data with IGNORE_MANDATORY_EVENTS, as nothing should be noted as mandatory
                TransactionResult evalResult = session.setDynamicScreenData(screen, screenData, DataContractOptions.IGNORE_MANDATORY_EVENTS);
                // A failed evaluation discards any what-if data from earlier passes and returns
                // null. A half-evaluated result is never sent.
                if (!evalResult.isSuccess())
                    return null;

                // Re-request screen. The iteration will exit if there's no missing attributes
                whatIfData = new JSONObject();
                InterviewGoal newGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());
                JSONDataWriter.write(whatIfData, newGoal);
                // The next pass rebuilds its user data from the re-requested screen, so it sees
                // the controls and values produced by this evaluation.
                screen = newGoal.getScreen(); // Re-setup for next iteration
            }
        }
        catch (Exception ex)
        {
            // Do not propagate the error if there's a problem evaluating the initial what-if data
            logger.error("Error doing initial what if, skipping...", ex);
            return null;
        }
        finally
        {
            // The rollback runs on every exit path, including the early returns inside the loop.
            // The what-if evaluation therefore never changes the session's committed data.
            session.rollbackTransaction();
        }

        return whatIfData;
    }

    /**
     * Changes the language and regenerates data for a new set of language bundles. After this action interview display data will be in the new language.
     * @param context The current session context
     * @param goal The goal to use to return current screen data and flow navigation data
     * @param locale The new locale to use
     * @return The interview data for the new language
     */
    public static JSONObject changeLanguage(SessionContext context, InterviewGoal goal, String locale)
    {
        // The goal is rebuilt from its state after the language change, so the screen is
        // regenerated with the new language bundles. writeAll is true so that the message and
        // formatter properties are resent.
        TransactionResult result = context.changeLanguage(locale);
        InterviewGoal newGoal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goal.getGoalState());

        if (result.isSuccess())
            return getScreenData(context, newGoal, true ,result);

        // Otherwise return only the transaction result
        return JSONDataWriter.writeTransactionResult(context, result, null);
    }

    /**
     * Starts a new interview context.
     *
     * @param context Session context to load the session into
     * @param rbName Name of the rulebase to load
     * @param locale Locale to start the new interview with
     * @param startParams Parameters with which to start the interview
     * @return JSON Object representing the start of the session
     */
    public static JSONObject startSession(SessionContext context, String rbName, String locale, Map<String,String> startParams)
    {
        // Start a new interview. If we error, we must immediately destroy the session then throw exception
        TransactionResult result = context.startNewInterview(rbName, locale, startParams);
        if (!result.isSuccess())
        {
            for(Error err: result.getErrors())
            {
                logger.error("Seed Data transaction error: "+err.getMessage());

                if(err instanceof RuleEventError)
                    HUB_LOGGER.error(String.format("OPA-VAL-002:Seed Data transaction error for request:\n" +
                            "Rule error thrown by preseed data.\n" +
                            "Message: %s", err.getMessage()));
            }

            context.destroySession();
            throw new TransactionError("Cannot start session due to errors seeding data", result);
        }

        // This check runs after a successful start, so a legacy rulebase still leaves an active
        // session behind when it throws.
        if (!context.getInterviewSession().useJSONInterview())
            throw new IllegalArgumentException("Cannot start a modern interview on a legacy interview rulebase: " + rbName);

        InterviewGoal goal = context.getInterviewSession().getDefaultGoal();
        return getScreenData(context, goal, true ,result);
    }

    /**
     * Restarts the current interview session.
     * @param context The current session context, which must have an active session
     * @return A new start goal for the interview session
     */
    public static JSONObject restart(SessionContext context)
    {
        TransactionResult result = context.restartSession();

        if (result.isSuccess())
            // Pass false when getting the screen data, as this is not an initial start
            return getScreenData(context, context.getInterviewSession().getDefaultGoal(), false,result);

        return JSONDataWriter.writeTransactionResult(context, result, null);
    }

    /**
     * Resumes a session with checkpoint data. Checkpoint data is loaded into the current active session, and any errors
     * and warnings from restoring it are added to the transaction result.
     * <p>If successful, a JSONObject is returned for the current data state of the interview.</p>
     * @param context The current session context
     * @param rb The rulebase to resume from
     * @param deploymentNamespace The deployment namespace. This may be {@code null} if no deployment is used
     * @param locale The locale to use
     * @param checkpointStream The stream loaded in from which checkpoint data will be read
     * @param seedData The seed data to load into the session, immediately following the loading of all checkpoint data. This may be {@code null} if no seed data needs to be set up
     * @param restoreParams Parameters used when restoring the session
     * @return JSON data describing the current interview state if successful
     * @throws TransactionError contains the {@link TransactionResult} result if the session could not be resumed
     */
    public static JSONObject resumeSession(SessionContext context, InterviewRulebase rb, String deploymentNamespace, String locale, InputStream checkpointStream, String seedData, Map<String, String> restoreParams)
    {
        // Destroy any active session before proceeding
        if (context.hasActiveSession())
            context.destroySession();

        if (!rb.useJSONInterview())
            throw new IllegalArgumentException("Cannot start a modern interview on a legacy interview rulebase: " + rb.getName());

        // This must be done explicitly before resuming the session from the checkpoint
        String loc = locale;
        if (locale == null || locale.length() == 0)
            loc = rb.getDefaultLocale();
        if (!rb.supportsLocale(loc))
            throw new LocaleNotSupportedError(rb.getName(), loc);

        TransactionResult result = new TransactionResult();
        try
        {
            RestoredSession restoredSession = context.restoreFromCheckpoint(rb, loc, checkpointStream, restoreParams);

            // Only load the seed data if the checkpoint was restored without errors, otherwise discard it
            if (restoredSession.getErrors().size() == 0 && seedData != null)
            {
                result.copyAllFrom(SeedDataUtils.setData(context.getInterviewSession(), seedData, true));
            }

            for (Error e : restoredSession.getErrors())
            {
                logger.error("Error resuming session: " + e.getMessage());

                if(e instanceof RuleEventError)
                {
                    HUB_LOGGER.error(String.format("OPA-VAL-006:Error attempting to resume session for policy model \"%s\". Checkpoint data caused the following event to be raised: %s", rb.getIdentifier(), e.getMessage()));
                }

                // Restore exceptions are reported as resume errors
                if (e instanceof SessionRestoreException)
                    result.addError(new SessionResumeError((SessionRestoreException) e));
                else
                    result.addError(e);
            }

            for (Warning w : restoredSession.getWarnings())
            {
                logger.warn("Warning resuming session: " + w.getMessage());
                result.addWarning(w);
            }

            // Any seed error, restore error or thrown exception falls through to the
            // TransactionError below. Warnings alone do not stop the resume.
            if (result.isSuccess())
            {
                // Return the initial data
                InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), restoredSession.getGoal().getGoalState());
                // The goal is recomputed from the checkpoint's goal state against the newly
                // restored session.
                return getScreenData(context, goal, true, null);
            }

        }
        catch (Exception ex)
        {
            // Create outgoing result
            if (ex instanceof Error)
                result.addError((Error)ex);
            else
                result.addError(new DataLoadError(ex.getMessage()));
        }
        // This is reached for every outcome that is not a success, including exceptions caught
        // above.
        throw new TransactionError("Can not resume session", result);
    }

    /**
     * Builds the data for the checkpoint dialog.
     * @param context The current session context
     * @param reqUrl The request URL
     * @param opaUniqueUser The OPA unique user string
     * @param rbName The rulebase name. Must not be null
     * @param deploymentNamespace The deployment namespace or {@code null} if no deployment should be used
     * @param locale The locale to use. Must not be {@code null}
     * @param requestParams The request parameters to pass on when starting the session
     * @param seedData The seed data to pass on when starting the session
     * @return The checkpoint dialog data
     */
    public static JSONObject getCheckpointOptions(SessionContext context, String reqUrl, String opaUniqueUser, String rbName, String deploymentNamespace, String locale, Map<String, String> requestParams,
                                                  JSONObject seedData, boolean disableEnforcedStyling, boolean useCookies, boolean wasFailedResume)
    {
        JSONObject checkpointScreenData = new JSONObject();
        // The final argument differs from the fatal-error lookup, which passes false. The two
        // lookups are therefore made with different flags.
        InterviewRulebase rulebase = context.getApplicationContext().getPolicyModelManager().getPolicyModel(deploymentNamespace, rbName, DeploymentService.INTERVIEW, true);
        
        checkpointScreenData.put("isCheckpointDialog", true);
        checkpointScreenData.put("wasFailedResume", wasFailedResume);

        checkpointScreenData.put("messageProperties", JSONConfigWriter.getMessageProps(context.getApplicationContext().getResourceManager(rulebase), locale))
            .put("interviewStyle", JSONConfigWriter.writeStyles(context.getApplicationContext(), rulebase))
            .put("interviewProperties", JSONConfigWriter.getInterviewProps(context.getApplicationContext(), context, rulebase, locale));

        JSONObject resumeCpParams = new JSONObject();
        JSONObject ignoreParams = new JSONObject();

        // Both parameter sets start as copies of the request parameters. Each set then adds its own
        // checkpoint action value.
        for (Map.Entry<String, String> entry : requestParams.entrySet())
        {
            resumeCpParams.put(entry.getKey(), entry.getValue());
            ignoreParams.put(entry.getKey(), entry.getValue());
        }
        ignoreParams.put(CP_ACTION_PARAM, CP_ACTION_IGNORE);
        resumeCpParams.put(CP_ACTION_PARAM, CP_ACTION_RESUME);

        JSONObject startSessionParams = new JSONObject()
            .put("rulebase", rbName)
            .put("locale", locale)
            .put("reqUrl", reqUrl)
            .put("useCookies", useCookies)
            .put("opaUniqueUser", opaUniqueUser)
            .put("seedData", seedData)
            .put("ignoreCpParams", ignoreParams)
            .put("resumeCpParams", resumeCpParams);

        checkpointScreenData.put("startSessionParams", startSessionParams);
        if (disableEnforcedStyling)
        {
            checkpointScreenData.put("disableEnforcedStyling", true);
        }
        return checkpointScreenData;
    }

    /**
     * Computes whether the specified goal is before the interview fence (if there is one).
     */
    public static boolean isBeforeInterviewFence(SessionContext context, InterviewGoal goal)
    {
        // With the fence disabled on the rulebase, no screen is ever before the fence.
        if (context.getInterviewSession().getRulebase().isDisableInterviewFence())
            return false;

        String fence = context.getInterviewFence();
        // While the debugger is enabled the fence is ignored and every screen counts as after it.
        if (fence != null && !context.getApplicationContext().isEnableDebugger())
        {
            String screenId = goal.getScreen().getId();

            // The fence screen itself counts as before the fence
            if (screenId.equals(fence))
                return true;

            // Screen order decides: whichever of the current screen or the fence screen appears
            // first wins. If neither is found, the result is false.
            for (ScreenOrderItemInstance item : goal.getScreenOrderInstance().getAllItems())
            {
                if (item instanceof ScreenOrderScreenInstance)
                {
                    String id = ((ScreenOrderScreenInstance) item).getScreen().getId();
                    if (id.equals(screenId))
                    {
                        // Found the current screen first
                        return true;
                    }
                    else if (id.equals(fence))
                    {
                        // Found the fence first
                        return false;
                     }
                }
            }
        }

        return false;
    }
    
    /**
     * Submits the specified screen's data and then proceeds to the goal specified by {@code nextState}.
     * @param context The current session context
     * @param goal The current screen state
     * @param nextState The goal representing where to investigate to
     * @param jsonSubmitData The data object posted back from the client
     * @return A JSON object representing the data for the screen specified by {@code nextState}
     */
    public static JSONObject submitAndNavigate (SessionContext context, InterviewGoal goal, InterviewGoal nextState, JSONObject jsonSubmitData)
    {
        TransactionResult result = null;

        // A submit is only partially done. Therefore this is done where the data is valid, regardless of whether the screen is complete
        // This means that users can go forward AND back from unfinished screens as long as the data type matches the current data on that screen
        if (jsonSubmitData.has("data"))
        {
            // IGNORE_MANDATORY lets incomplete screens be saved while navigating, as long as the
            // data types are valid.
            result = partialSubmit (context, goal, jsonSubmitData, DataContractOptions.IGNORE_MANDATORY);
            if (result.isSuccess() && !isBeforeInterviewFence(context, goal))
            {
                if (goal.getScreen().getCheckpointAfterSubmit())
                {
                    // Only start the next screen if the user is moving on and there's no redirect
                    boolean startNextScreen = !jsonSubmitData.optBoolean("resumeOnCurrentScreen") && !jsonSubmitData.getString("operation").equals("exit") && goal.getScreen().getRawSubmitRedirectURL() == null;
                    TransactionResult cpResult = context.connectorCheckpointSession(goal, startNextScreen);
                    // The data-saved flag is set explicitly because copyAllFrom is relied on only
                    // for errors and warnings.
                    if (cpResult.isDataSaved()) result.markDataSaved();
                    result.copyAllFrom(cpResult);
                }

                // Instrument iff the screen saved successfully!
                InterviewGoal currentGoal = InterviewGoal.getGoalFromState(goal.getSession(), goal.getGoalState());
                for (ScreenOrderItemInstance item : currentGoal.getScreenOrderInstance().getAllItems())
                {
                    if (item instanceof ScreenOrderScreenInstance)
                    {
                        if (((ScreenOrderScreenInstance) item).getScreen().getId().equals(currentGoal.getScreen().getId()))
                        {
                            if (isScreenComplete(context, (ScreenOrderScreenInstance) item))
                                InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(currentGoal.getScreen()));
                        }
                    }
                }
            }
        }

        // If we're moving to the same screen then don't recompute the goal
        InterviewGoal nextGoal;
        // For the same screen, the goal passed in is reused, with no seed refresh and no
        // reinvestigation.
        if (goal.getScreen().getId().equals(nextState.getScreen().getId()))
            nextGoal = nextState;
        else
            nextGoal = refreshData(context, nextState);
        // The submit result is merged into the returned screen data, so validation errors are
        // shown alongside the next screen.
        JSONObject jsonNextScreen = getScreenData(context, nextGoal, false, result);
        jsonNextScreen.put("displayNextScreen", true);
        return jsonNextScreen;
    }

    /**
     * Refreshes the seed data for the session if the screen of {@code proposedNextGoal} requires it, then recomputes the goal.
     * <p>If the screen should still be shown, the new goal investigates from it; otherwise the session's default goal is returned.</p>
     * @return The resulting goal after refreshing the data
     */
    private static InterviewGoal refreshData (SessionContext context, InterviewGoal proposedNextGoal)
    {
        InterviewScreen screen = proposedNextGoal.getScreen();
        // Seed data is only refreshed when the screen asks for it and a data adaptor is
        // configured. A failed refresh aborts the navigation with a TransactionError.
        if (screen.refreshSeedData() && context.getDataAdaptor() != null)
        {
            TransactionResult result = context.getDataAdaptor().seedDynamicData(context.getInterviewSession());
            if (!result.isSuccess())
            {
                throw new TransactionError("Error refreshing seed data", result);
            }
        }

        // The goal is restarted from the default goal, because the refreshed data can change which
        // screens are relevant.
        InterviewGoal newGoalState = context.getInterviewSession().getDefaultGoal();
        for (ScreenOrderItemInstance item : newGoalState.getScreenOrderInstance().getAllItems())
        {
            if (item instanceof ScreenOrderScreenInstance)
            {
                if (((ScreenOrderScreenInstance) item).getScreen().getId().equals(screen.getId()))
                {
                    ScreenOrderScreenInstance soi = (ScreenOrderScreenInstance) item;
                    // A screen that is no longer shown is skipped in favour of the default goal,
                    // unless it is shown when relevant and the user has already visited it.
                    if (soi.shouldShow() || (screen.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(screen.getId())))
                    {
                        // Reinvestigate to this screen ID if it should be shown, or is relevant and was visited
                        newGoalState = newGoalState.investigateFrom(screen.getId());
                    }
                    // Only the first matching screen in the order is considered.
                    break;
                }
            }
        }

        return newGoalState;
    }

    /**
     * Decides whether a screen in the order counts as complete for progress checks. Hidden screens
     * are complete, except relevant-when-visited screens that the user has seen.
     */
    public static boolean isScreenComplete(SessionContext context, ScreenOrderScreenInstance sos)
    {
        // Valid if:
        // - not shown
        // ... unless it's shown when relevant and has been visited
        if (!sos.shouldShow() && (sos.getScreen().getShowScreenState() != ShowScreenState.RELEVANT || !context.hasVisitedScreen(sos.getScreen().getId())))
            return true;

        // - no mandatory unanswered answers shown
        // - no editable unknown relevant yet
        if (!sos.isHasUncollectedMandatory() && !sos.hasEditableUnknownRelevant())
        {
            // - all captchas are done (or not shown), mandatory signatures and attachments are provided
            for (InterviewControl ctrl : sos.getScreen().getAllControls())
            {
                if (ctrl instanceof CaptchaInterviewControl)
                {
                    // Invisible captchas never block completion. Signatures and attachments are
                    // checked even when their controls are hidden.
                    if (ctrl.isVisible() && !context.isCaptchaComplete((CaptchaInterviewControl) ctrl))
                        return false;
                }
                else if (ctrl instanceof SignatureInterviewControl)
                {
                    if (((SignatureInterviewControl) ctrl).isMandatory()
                        && ((SignatureInterviewControl) ctrl).getSignature() == null)
                    {
                        return false;
                    }
                }
                else if (ctrl instanceof AttachmentInterviewControl)
                {
                    if (((AttachmentInterviewControl) ctrl).isMandatory()
                        && ((AttachmentInterviewControl) ctrl).totalAttachments() == 0)
                    {
                        return false;
                    }
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Writes the submitted screen data in its own transaction, committing only on success, and
     * then checks captcha answers. A result with errors means nothing was committed.
     */
    private static TransactionResult partialSubmit (SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData, DataContractOptions opts)
    {
        TransactionResult result = new TransactionResult();

        InterviewSession session = context.getInterviewSession();
        InterviewScreen screen = goal.getScreen();

        try
        {
            // Before the fence, an empty successful result is returned and the posted data is
            // discarded.
            if (isBeforeInterviewFence(context,goal))
                return result; // Nothing is submitted before the fence
            
            // Load the submitted data
            JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, screen.getTemplate());

            try
            {
                session.beginTransaction();
                result = session.setDynamicScreenData(screen, sessionData.getUserData(), opts);
            }
            catch (RuntimeException ex)
            {
                // The transaction is rolled back before rethrowing, so no transaction is left
                // open.
                session.rollbackTransaction();
                logger.error("Error submitting data: " + ex.getMessage(), ex);
                throw ex;
            }

            if (result.isSuccess())
                session.commitTransaction();
            else
                session.rollbackTransaction();

            if (result.isSuccess())
            {
                // Retrieve a fresh screen for checking CAPTCHA completeness
                screen = session.getScreenService().getScreen(screen.getId());

                for (InterviewControl ctrl : screen.getAllControls())
                {
                    if (ctrl instanceof CaptchaInterviewControl)
                    {
                        if (ctrl.isVisible() && !context.isCaptchaComplete((CaptchaInterviewControl) ctrl))
                        {
                            // Captcha answers are only checked after the data has committed. A
                            // wrong answer adds an error but leaves the committed data in place.
                            if (context.getCaptchaAnswers().containsKey(ctrl.getId()))
                            {
                                String expected = context.getCaptchaAnswers().get(ctrl.getId());
                                String actual = sessionData.getCaptchaAnswers().get(ctrl.getId());

                                if (expected.equals(actual))
                                {
                                    context.markCaptchaComplete((CaptchaInterviewControl) ctrl);
                                }
                                else
                                {
                                    result.addError(new CaptchaValidationError(ctrl.getId()));
                                }
                            }
                            else
                                throw new WebInterviewException("Missing CAPTCHA answer!");
                        }
                    }
                }
            }
        }
        catch (JSONDateTimeNotExistError ex)
        {
            result.addError(ex);
        }

        return result;
    }

    /**
     * A full submit with ENFORCE_ALL. Navigation moves on only if the submit and every post-submit
     * check produce no errors and no warnings. Otherwise the current screen is returned with the
     * errors.
     */
    public static JSONObject submitAndNext (SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData)
    {
        InterviewSession session = context.getInterviewSession();

        InterviewGoal currentGoal = goal;
        InterviewScreen screen = goal.getScreen();

        TransactionResult submitResult = partialSubmit(context, currentGoal, jsonSubmitData, DataContractOptions.ENFORCE_ALL);

        // Recompute the goal after the data action, as the submit may have changed the screen order
        currentGoal = InterviewGoal.getGoalFromState(session, currentGoal.getGoalState());

        TransactionResult postSubmitResult = new TransactionResult();

        if (submitResult.isSuccess())
        {
            screen = currentGoal.getScreen();

            boolean isFurthest = true;
            boolean complete = true;
            boolean previous = true;

            // Work out if we're on the furthest visited screen, and whether all screens up to the current one are complete
            for (ScreenOrderItemInstance soi : currentGoal.getScreenOrderInstance().getAllItems())
            {
                if (soi instanceof ScreenOrderScreenInstance)
                {
                    ScreenOrderScreenInstance screenInst = (ScreenOrderScreenInstance) soi;
                    if (previous && !isScreenComplete(context, screenInst)) complete = false;
                    if (!previous && context.hasVisitedScreen(screenInst.getScreen().getId())) isFurthest = false;

                    if (screenInst.getScreen().getId().equals(screen.getId()))
                    {
                        previous = false;
                    }
                }
            }

            boolean doDataAction = !isBeforeInterviewFence(context, currentGoal);

            if (!complete)
            {
                // An incomplete interview blocks a submit screen. A linear interview is blocked
                // only on its furthest screen, so users can still revisit earlier screens.
                if (screen.getScreenAction() == ScreenAction.SUBMIT)
                {
                    postSubmitResult.addError(new InterviewNotCompleteError());
                }
                else if (!session.isRandomAccessInterview())
                {
                    if (isFurthest)
                    {
                        postSubmitResult.addError(new NoProgressLinearInterviewError());
                    }
                }
            }
            else
            {
                // A successful connector submit sets the fence at this screen, so it and the
                // screens before it are no longer editable.
                if (submitResult.isSuccess() && screen.getScreenAction() == ScreenAction.SUBMIT && doDataAction)
                {
                    TransactionResult connectorResult = context.doConnectorSubmit(screen);
                    // Set the fence at the submitted screen
                    if (connectorResult.isSuccess() && !session.getRulebase().isDisableInterviewFence())
                    {
                        context.setInterviewFence(screen.getId());
                    }

                    postSubmitResult.copyAllFrom(connectorResult);
                }
            }

            // A checkpoint is taken after submit when the screen asks for one, or on submit
            // screens when the rulebase checkpoints on interview submit. The next screen is
            // started only when there is no redirect.
            if (doDataAction && (screen.getCheckpointAfterSubmit() || (screen.getScreenAction() == ScreenAction.SUBMIT && session.getRulebase().getCheckpointOnInterviewSubmit())))
            {
                TransactionResult checkpointResult = context.connectorCheckpointSession(goal, screen.getRawSubmitRedirectURL() == null);
                if (checkpointResult.isSuccess())
                    submitResult.markDataSaved();
                postSubmitResult.copyAllFrom(checkpointResult);
            }
        }

        // Now copy in our errors after submission
        submitResult.copyAllFrom(postSubmitResult);

        // Warnings block navigation just as errors do.
        if ((submitResult.getErrors().size() + submitResult.getWarnings().size()) == 0)
        {
            InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(screen));

            // A redirect URL ends the interview flow. The client gets the location and no screen
            // data.
            if(screen.getRawSubmitRedirectURL() != null)
            {
                return new JSONObject().put("displayNextScreen", true)
                                                                    .put("location", screen.getSubmitRedirectURL()).put("target", screen.getSubmitRedirectURLTarget())
                                                                    .put("dataSaved", submitResult.isDataSaved()).put("warnings", JSONDataWriter.writeWarnings(context, submitResult.getWarnings(), null));
            }

            InterviewGoal nextGoal = session.next(goal);
            boolean beforeCurrent = true;
            String nextScreenId = null;
            // The next screen is the first one that is shown, or relevant and visited, after the
            // current screen, unless the engine's next goal screen comes first.
            for (ScreenOrderItemInstance item : nextGoal.getScreenOrderInstance().getAllItems())
            {
                if (item instanceof ScreenOrderScreenInstance)
                {
                    ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance) item;
                    InterviewScreen s = orderScreen.getScreen();

                    if (s.getId().equals(nextGoal.getScreen().getId()))
                    {
                        // Immediately use first screen even if it might be incomplete
                        nextScreenId = nextGoal.getScreen().getId();
                        break;
                    }
                    else if (beforeCurrent && s.getId().equals(goal.getScreen().getId()))
                    {
                        beforeCurrent = false;
                    }
                    else if (!beforeCurrent && (orderScreen.shouldShow() || (s.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(s.getId()))))
                    {
                        nextScreenId = s.getId();
                        break;
                    }
                }
            }

            // If the selected screen ID is different, investigate to that one
            if (!nextGoal.getScreen().getId().equals(nextScreenId))
            {
                nextGoal = nextGoal.investigateFrom(nextScreenId);
            }

            // Do the data refresh
            nextGoal = refreshData(context, nextGoal);

            return getScreenData(context, nextGoal, false, submitResult).put("displayNextScreen", true);
        }

        // Otherwise return data and errors we can only generate here
        TransactionResult fullResult = new TransactionResult();
        if (!isBeforeInterviewFence(context,goal))
        {
            try
            {
                // Evaluate the data here with mandatory validation, then roll back
                InterviewScreen submitScreen = goal.getScreen();
                JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, submitScreen.getTemplate());
                if (fullResult.isSuccess())
                {
                    try
                    {
                        session.beginTransaction();
                        fullResult = session.setDynamicScreenData(submitScreen, sessionData.getUserData(), DataContractOptions.ENFORCE_ALL);
                    }
                    finally
                    {
                        session.rollbackTransaction();
                    }
                }
            }
            catch (JSONDateTimeNotExistError ex)
            {
                fullResult.addError(ex);
            }
        }

        fullResult.copyAllFrom(postSubmitResult);
        // But write out any submission errors here, otherwise they get lost
        for (Error e: submitResult.getErrors())
        {
            if(e instanceof CaptchaValidationError)
                fullResult.addError(e);
        }
        for(Warning w: submitResult.getWarnings())
        {
            if(w instanceof RuleEventWarning)
                fullResult.addWarning(w);
        }

        // The current goal rebuilt after the submit is redisplayed, not the original one.
        return getScreenData(context, currentGoal, false, fullResult).put("displayNextScreen", false);

    }

    /**
     * Completes an asynchronous submit action by progressing to the next screen in the flow.
     * @param context The session context
     * @param goal The goal specifying the current screen position and navigation flow data
     * @return The next goal state to progress to
     */
    public static InterviewGoal completeAsyncSubmit(SessionContext context, InterviewGoal goal)
    {
        // Same navigation as the success branch of submitAndNext. The instrumentation event is
        // logged again here.
        InterviewScreen screen = goal.getScreen();
        InterviewSession session = context.getInterviewSession();

        InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(screen));

        InterviewGoal nextGoal = session.next(goal);
        boolean beforeCurrent = true;
        String nextScreenId = null;
        for (ScreenOrderItemInstance item : nextGoal.getScreenOrderInstance().getAllItems())
        {
            if (item instanceof ScreenOrderScreenInstance)
            {
                ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance) item;
                InterviewScreen s = orderScreen.getScreen();

                if (s.getId().equals(nextGoal.getScreen().getId()))
                {
                    // Immediately use first screen (even if it might be incomplete)
                    nextScreenId = nextGoal.getScreen().getId();
                    break;
                }
                else if (beforeCurrent && s.getId().equals(goal.getScreen().getId()))
                {
                    beforeCurrent = false;
                }
                else if (!beforeCurrent && (orderScreen.shouldShow() || (s.getShowScreenState() == ShowScreenState.RELEVANT && context.hasVisitedScreen(s.getId()))))
                {
                    nextScreenId = s.getId();
                    break;
                }
            }
        }

        // If the selected screen ID is different, investigate to that one
        if (!nextGoal.getScreen().getId().equals(nextScreenId))
        {
            nextGoal = nextGoal.investigateFrom(nextScreenId);
        }

        // Do the data refresh
        nextGoal = refreshData(context, nextGoal);

        return nextGoal;
    }

    /**
     * Same validation as submitAndNext, but on success it stays on the current screen. No
     * checkpoint is taken here.
     */
    public static JSONObject submitAsync (SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData)
    {
        InterviewSession session = context.getInterviewSession();

        InterviewGoal currentGoal = goal;
        InterviewScreen screen = goal.getScreen();

        TransactionResult submitResult = partialSubmit(context, currentGoal, jsonSubmitData, DataContractOptions.ENFORCE_ALL);

        // Recompute the goal after the data action, as the submit may have changed the screen order
        currentGoal = InterviewGoal.getGoalFromState(session, currentGoal.getGoalState());

        TransactionResult postSubmitResult = new TransactionResult();

        if (submitResult.isSuccess())
        {
            // Unlike submitAndNext, this uses the original goal's screen, not the recomputed one.
            screen = goal.getScreen();

            boolean isFurthest = true;
            boolean complete = true;
            boolean previous = true;

            // Work out if we're on the furthest visited screen, and whether all screens up to the current one are complete
            for (ScreenOrderItemInstance soi : currentGoal.getScreenOrderInstance().getAllItems())
            {
                if (soi instanceof ScreenOrderScreenInstance)
                {
                    ScreenOrderScreenInstance screenInst = (ScreenOrderScreenInstance) soi;
                    if (previous && !isScreenComplete(context, screenInst)) complete = false;
                    if (!previous && context.hasVisitedScreen(screenInst.getScreen().getId())) isFurthest = false;

                    if (screenInst.getScreen().getId().equals(screen.getId()))
                    {
                        previous = false;
                    }
                }
            }

            boolean doDataAction = !isBeforeInterviewFence(context, currentGoal);

            if (!complete)
            {
                if (screen.getScreenAction() == ScreenAction.SUBMIT)
                {
                    postSubmitResult.addError(new InterviewNotCompleteError());
                }
                else if (!session.isRandomAccessInterview())
                {
                    if (isFurthest)
                    {
                        postSubmitResult.addError(new NoProgressLinearInterviewError());
                    }
                }
            }
            else
            {
                if (submitResult.isSuccess() && screen.getScreenAction() == ScreenAction.SUBMIT && doDataAction)
                {
                    TransactionResult connectorResult = context.doConnectorSubmit(screen);
                    // Set the fence at the submitted screen
                    if (connectorResult.isSuccess() && !session.getRulebase().isDisableInterviewFence())
                    {
                        context.setInterviewFence(screen.getId());
                    }

                    postSubmitResult.copyAllFrom(connectorResult);
                }
            }
        }

        // Now copy in our errors after submission
        submitResult.copyAllFrom(postSubmitResult);

        if ((submitResult.getErrors().size() + submitResult.getWarnings().size()) == 0)
        {
            InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(screen));

            // Stay on the current screen; the client completes the submit afterwards
            return getScreenData(context, currentGoal, false, submitResult).put("displayNextScreen", false);
        }

        // Otherwise return data and errors we can only generate here
        TransactionResult fullResult = new TransactionResult();
        if (!isBeforeInterviewFence(context,goal))
        {
            try
            {
                // Evaluate the data here with mandatory validation, then roll back
                InterviewScreen submitScreen = goal.getScreen();
                JSONSessionData sessionData = JSONSessionData.load(jsonSubmitData, session, submitScreen.getTemplate());
                if (fullResult.isSuccess())
                {
                    try
                    {
                        session.beginTransaction();
                        fullResult = session.setDynamicScreenData(submitScreen, sessionData.getUserData(), DataContractOptions.ENFORCE_ALL);
                    }
                    finally
                    {
                        session.rollbackTransaction();
                    }
                }
            }
            catch (JSONDateTimeNotExistError ex)
            {
                fullResult.addError(ex);
            }
        }

        fullResult.copyAllFrom(postSubmitResult);
        // But write out any submission errors here, otherwise they get lost
        for (Error e: submitResult.getErrors())
        {
            if(e instanceof CaptchaValidationError)
                fullResult.addError(e);
        }
        for(Warning w: submitResult.getWarnings())
        {
            if(w instanceof RuleEventWarning)
                fullResult.addWarning(w);
        }

        return getScreenData(context, currentGoal, false, fullResult).put("displayNextScreen", false);

    }

    public static JSONObject evaluateWhatIfData(SessionContext context, InterviewGoal goal, JSONObject jsonSubmitData)
    {
        // Before the fence, the current data is returned without evaluating anything.
        if (isBeforeInterviewFence(context,goal))
            return JSONDataWriter.write(new JSONObject(), goal);

        InterviewSession session = context.getInterviewSession();

        JSONSessionData sessionData = null;
        try
        {
            sessionData = JSONSessionData.load(jsonSubmitData, session, goal.getScreen().getTemplate());
        }
        catch (JSONDateTimeNotExistError ex)
        {
            TransactionResult result = new TransactionResult();
            result.addError(ex);
            return JSONDataWriter.writeTransactionResult(context, result, null);
        }
        
        session.beginTransaction();
        try
        {
            // Evaluate the submitted data, ignoring mandatory checks; the transaction is always rolled back
            TransactionResult submitResult = session.setDynamicScreenData(goal.getScreen(), sessionData.getUserData(), DataContractOptions.IGNORE_MANDATORY);
            InterviewGoal updatedGoal = InterviewGoal.getGoalFromState(session, goal.getGoalState());

            JSONObject json;
            if (submitResult.getErrors().size() + submitResult.getWarnings().size() > 0)
                json = JSONDataWriter.writeTransactionResult(context, submitResult, updatedGoal.getScreen());
            else
                json = new JSONObject();

            // Errors and warnings are written first, and the evaluated data is added to the same
            // object.
            json = JSONDataWriter.write(json, updatedGoal);
            return json;
        }
        finally
        {
            session.rollbackTransaction();
        }
    }

    /**
     * Returns a JSON data packet with global JSON interview data set and one or more fatal errors.
     * The interview and locale might not be valid at which point a standard set of configuration is used.
     * @param applicationContext The application context to find configuration within
     * @param rbName The rulebase name to report errors within. Can be {@code null}.
     * @param deploymentNamespace The deployment namespace or {@code null} if no namespace is used
     * @param locale The locale string. Can be {@code null}.
     * @param error The error to return
     */
    public static JSONObject getFatalError(ApplicationContext applicationContext, String rbName, String deploymentNamespace, String locale, Error error)
    {
        InterviewRulebase rb = null;
        try
        {
            if (rbName != null)
                rb = applicationContext.getPolicyModelManager().getPolicyModel(deploymentNamespace, rbName, DeploymentService.INTERVIEW, false);
        }
        catch (RulebaseNotFoundException e)
        {
            // Ignore. The defaults will be set up
        }

        return getFatalError(applicationContext, rb, locale, error, true);
    }

    /**
     * Returns a JSON data packet with global JSON interview data set and one or more fatal errors.
     * The interview and locale might not be valid at which point a standard set of configuration is used.
     * @param appContext The application context to find configuration within
     * @param rb The (nullable) rulebase to report errors within. If {@code null} the system defaults are used
     * @param locale The locale string. Can be {@code null}.
     * @param error The error to return
     */
    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, Error error)
    {
        return getFatalError(appContext, rb, locale, error, true);
    }

    /**
     * Returns a JSON data packet with global JSON interview data set and one or more fatal errors.
     * The interview and locale might not be valid at which point a standard set of configuration is used.
     * @param appContext The application context to find configuration within
     * @param rb The (nullable) rulebase to report errors within. If {@code null} the system defaults are used
     * @param locale The locale string. Can be {@code null}.
     * @param error The error to return
     * @param forInterview The JSON result is for an interview
     */
    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, Error error, boolean forInterview)
    {
        // A transaction error is reported as the errors it contains
        if (error instanceof TransactionError)
            return getFatalError(appContext, rb, locale, ((TransactionError) error).getResult().getErrors(), forInterview);
        else
            return getFatalError(appContext, rb, locale, Arrays.asList(new Error[]{error}), forInterview);
    }


    /**
     * Returns a JSON data packet with global JSON interview data set and one or more fatal errors.
     * The interview and locale might not be valid at which point a standard set of configuration is used.
     * @param appContext The application context to find configuration within
     * @param rb The (nullable) rulebase to report errors within. If {@code null} the system defaults are used
     * @param locale The locale string. Can be {@code null}.
     * @param errors The errors to return
     * @param forInterview The JSON result is for an interview
     */
    public static JSONObject getFatalError(ApplicationContext appContext, InterviewRulebase rb, String locale, List<Error> errors, boolean forInterview)
    {
        // If there is no interview, use the default resources
        String loc = locale;
        // An unsupported locale falls back to the rulebase default. With no rulebase, the locale
        // passed in is used unchanged, including null.
        if (rb != null && !rb.supportsLocale(locale))
            loc = rb.getDefaultLocale();

        ResourceManager  mgr;
        if(rb==null)
            mgr = appContext.getDefaultResourceManager();
        else
            mgr = appContext.getResourceManager(rb);

        JSONObject msgProps = JSONConfigWriter.getMessageProps(mgr, loc);

        JSONObject json = new JSONObject();
        for (Error error : errors)
        {
            // Write out the contained errors of a transaction error individually
            if (error instanceof TransactionError)
            {
                for (Error e : ((TransactionError) error).getResult().getErrors())
                    json.append("errors", JSONDataWriter.writeError(msgProps, appContext.isEnableDebugger(), e, appContext.getDefaultResourceManager().getTemplateEngine()));
            }
            else
                json.append("errors", JSONDataWriter.writeError(msgProps, appContext.isEnableDebugger(), error, appContext.getDefaultResourceManager().getTemplateEngine()));
        }

        if (forInterview)
        {
            json.put("interviewStyle", JSONConfigWriter.writeStyles(appContext, rb))
                .put("messageProperties", msgProps)
                .put("interviewProperties", JSONConfigWriter.getInterviewProps(appContext, null, rb));
        }

        return json;
    }

    public static void findCustomisationFiles(OPAExtendedProperties props, InterviewRulebase rb, String resourcesRoot)
    {
        ArrayList<String> cssFiles = new ArrayList<String>( );
        ArrayList<String> jsFiles = new ArrayList<String>( );

        // Add customisation files
        for( String name: rb.getResourceFiles() )
        {
            // Must be JS and CSS, so filter
            if( name.toLowerCase().endsWith( ".js" ) )
            {
                jsFiles.add( resourcesRoot + "/" + name + "?id=" + Long.toHexString( rb.getResourceFile( name ).getContentHash() ) );
            }
            else if( name.toLowerCase().endsWith( ".css" ) )
            {
                cssFiles.add( resourcesRoot + "/" + name + "?id=" + Long.toHexString( rb.getResourceFile( name ).getContentHash() ) );
            }
        }

        props.put( "extra-css-files", cssFiles );
        props.put( "extra-js-files", jsFiles );
    }


    /**
     * Generates an HTML screen for a base JSON configuration.
     * @param appContext The current application context
     * @param sessionContext The current session context
     * @param staticResourcesBaseUri The base URI for static resources
     * @param pageJSON Page data
     * @param statusCode HTTP status code to return
     * @return A response containing HTML for an interview JSON page or error page
     */
    public static Response generateHTMLScreen(ApplicationContext appContext, SessionContext sessionContext, String staticResourcesBaseUri, JSONObject pageJSON, int statusCode)
    {
        OPAExtendedProperties  props = new OPAExtendedProperties();

        // Indent the JSON only when the debugger is enabled
        int indenting = 0;
        if( appContext.isEnableDebugger() )
            indenting = 4;

        props.put( "page-json", pageJSON.toString(indenting) );
        props.put( "static-resources-root", staticResourcesBaseUri );

        // When the webpack debug URL system property is set, scripts and styles come from that
        // server, and the page's debugger flag is forced off.
        String debugInterviewJSURL = System.getProperty("opm.debug.webpack.url");
        if (debugInterviewJSURL != null && debugInterviewJSURL.length() > 0)
        {
            // Debug mode!
            props.put("interviews-js-url", debugInterviewJSURL + "/interviews.js");
            props.put("interviews-css-url", debugInterviewJSURL + "/css/interviews.css");
            props.put("is-enable-debugger", false);
        }
        else
        {
            BufferedResource jsresource = appContext.getAppResourceLoader().getResource("interviews.js");
            BufferedResource cssresource = appContext.getAppResourceLoader().getResource("interviews.css");

            // Append the content hash so updated resources are fetched
            props.put("interviews-js-url", staticResourcesBaseUri + "/interviews.js?id=" + Long.toHexString(jsresource.getContentHash()));
            props.put("interviews-css-url", staticResourcesBaseUri + "/interviews.css?id=" + Long.toHexString(cssresource.getContentHash()));
            props.put("is-enable-debugger", appContext.isEnableDebugger());
        }

        // Customisation files are only added when a session is active. Error pages without a
        // session get only the base resources.
        if (sessionContext != null && sessionContext.hasActiveSession())
        {
            findCustomisationFiles(props, sessionContext.getInterviewSession().getRulebase(), URIUtils.generateResourceBaseUri(sessionContext));
        }

        String html = appContext.getDefaultResourceManager().getTemplateEngine().mergeTemplate("jsonScreen.vm", props);

        return new DisplayScreenResponse( "text/html", html, statusCode );
    }
}
