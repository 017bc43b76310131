/*
 * Converts between the interview engine's screen model and the web layer's control model, both to
 * render a screen as HTML and to apply posted form data back to the session. renderScreen first
 * matches entity instances to cached form values, or creates default blank ones. It then builds a
 * NativeScreen with getScreen, merges cached errors, warnings and values, adds render properties,
 * renders the page and fires a render event. submitScreen calls merge, which maps the posted
 * values twice, submits the result to the session, and for submit actions also sends it to the
 * connector and sets the session fence. Entity instance form keys are the prefix, the collect
 * control id, "^" and the instance text; addEntityInstance and deleteEntityInstance build keys in
 * the same form.
 */
package com.oracle.determinations.interview.web.common.controller;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.exceptions.RuleScriptException;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.error.AttributeValidationError;
import com.oracle.determinations.interview.engine.data.error.RuleEventError;
import com.oracle.determinations.interview.engine.data.error.RuleEventWarning;
import com.oracle.determinations.interview.engine.data.error.RuleScriptError;
import com.oracle.determinations.interview.engine.data.error.ThinkError;
import com.oracle.determinations.interview.engine.data.error.Warning;
import com.oracle.determinations.interview.engine.screens.ControlStateRule;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ListOptionFilter;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.util.EventUtils;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.Screen;
import com.oracle.determinations.interview.web.common.datamodel.screen.SubmitScreenResults;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttachmentControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.AttributeInputControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CaptchaControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.Control;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlRule;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ExplanationControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.InputControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ListFilterRule;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.LocalEngineControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.SignatureControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.exceptions.error.AlreadySubmittedError;
import com.oracle.determinations.interview.web.common.exceptions.error.CaptchaValidationError;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextRenderScreenEvent;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSubmitScreenEvent;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.templatingengine.ScreenRenderer;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.captcha.CaptchaGenerator;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayScreenResponse;
import com.oracle.determinations.interview.web.v2_0.controller.responses.Response;
import com.oracle.determinations.interview.web.v2_0.exceptions.WebInterviewException;
import com.oracle.determinations.util.OPAExtendedProperties;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and constants; it keeps no state of its own, and all state lives in
 * the SessionContext and the screens passed in.
 */
public final class ScreenController {
    
    /**
     * Form keys starting with this prefix name entity instances. For
     * "ENTITY_INSTANCE_household^h1" the text after the prefix is split on the separator, and its
     * first part, "household", is taken as the collect control id. The key's value is the instance
     * name.
     */
    final static public String ENTITY_INSTANCE_PREFIX = "ENTITY_INSTANCE_";
    final static public String DELETE_ACTION_PREFIX = "DELETEACTION_";
    final static public String ADD_ACTION_PREFIX = "ADDACTION_";
    final static public String ENTITY_INSTANCE_FIELD_SEPARATOR = "^";
    final static public String SUBMIT_ACTION_ID = "submit";

    /**
     * Returns the HTML response for one screen. As a side effect it sets the "dynamic-conditions"
     * and "list-filters" entries on the screenRenderProperties passed in. When unsubmittedData is
     * given, the page shows those cached values, errors and warnings instead of only the session's
     * values.
     */
    public static Response renderScreen(String screenId, String goalState, SessionContext context, URI requestURI, SubmitDataCache unsubmittedData, OPAExtendedProperties screenRenderProperties){
        Response response;

        // The screen is requested again by id on every call, so instance changes made below apply
        // to this screen object only.
        InterviewScreen screenInst = context.getInterviewSession().getScreenService().getScreen(screenId);
        InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goalState);
        InstrumentationUtils.log(context, new SessionContextRenderScreenEvent(screenInst));

        // Entity instances must match the cached rows before the control model is built, because
        // getScreen creates one web control for each instance present at that moment.
        if (unsubmittedData != null){
            processEntityInstances(screenInst, unsubmittedData.getLastSubmittedValues());
        }
        else {
            // Without cached data, any collect control that has no instances gets its default
            // blank instances, so the user has rows to fill in.
            generateBlankEntityInstances(screenInst);
        }

        Screen screen = ScreenController.getScreen(screenInst, context);

        // The filters run over the cached values before those values are copied into the controls
        // by mergeUnsubmittedData.
        if (unsubmittedData != null && screen instanceof NativeScreen){
            for (ListFilterRule filter : ((NativeScreen) screen).getListFilterRules()){
                filter.applyFilter(unsubmittedData.getLastSubmittedValues());
            }
            mergeUnsubmittedData((NativeScreen) screen, unsubmittedData, context.getMessageService());
        }

        NativeScreen renderScreen = (NativeScreen) screen;
        ScreenGenerationUtils.augmentForNavigation(renderScreen, screenRenderProperties, goal, context);

        // Client state rules are turned into conditions against the render model, and the renderer
        // receives them under the "dynamic-conditions" property.
        ArrayList<ControlRule> ctrlRules = ScreenGenerationUtils.generateDynamicConditions(screenInst.getClientStateRules(), renderScreen);
        screenRenderProperties.setProperty("dynamic-conditions", ctrlRules);
        screenRenderProperties.setProperty("list-filters", renderScreen.getListFilterRules());

        // The captcha is prepared for this screen before the HTML is generated.
        CaptchaGenerator.initialiseScreen(screenInst, context);

        String html = ScreenRenderer.getHTMLPage(context, renderScreen, requestURI, requestURI, screenRenderProperties);

        // Fire an on render screen event so listeners can alter the rendered HTML.
        OnRenderScreenEvent renderScreenEvent = new OnRenderScreenEvent(html, requestURI);
        // Listeners may replace the HTML on the event object. That is why the response below reads
        // the HTML back from the event rather than using the local string.
        EventUtils.fireEvent(context, renderScreenEvent);

        response = new DisplayScreenResponse("text/html", renderScreenEvent.getScreenHTML());

        return response;
    }

    /**
     * Walks the engine control tree depth first. Only collect controls with zero instances get
     * default instances, so existing rows are never added to. Any control that is a container is
     * descended into, collect controls included.
     */
    private static void generateBlankEntityInstances(InterviewControlContainer container) {
        Iterator<InterviewControl> controls = container.getControls().iterator();

        while (controls.hasNext()){
            InterviewControl next = controls.next();
            if (next instanceof EntityCollectInterviewControl) {
                EntityCollectInterviewControl relnCtrlInst = (EntityCollectInterviewControl) next;
                if (relnCtrlInst.getInstances().size() == 0) {
                    relnCtrlInst.generateDefaultBlankInstances();
                }
            }
            if (next instanceof InterviewControlContainer){
                generateBlankEntityInstances((InterviewControlContainer) next);
            }
        }
    }

    /**
     * Applies posted form values to the screen and decides whether the interview may move on.
     * displayNextScreen ends true only when the engine submit succeeds and no error or warning is
     * raised by merging, the engine or the connector. For a submit action the connector must also
     * succeed. For example, if the engine succeeds but returns one warning, the same screen is
     * shown again with that warning.
     */
    public static SubmitScreenResults submitScreen(String screenId, String goalState, Map<String, String> params, Map<String, List<WebInterviewFileUpload>> uploads, SessionContext context){
        boolean displayNextScreen = false;
        InterviewScreen iScreen = context.getInterviewSession().getScreenService().getScreen(screenId);
        InterviewGoal goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), goalState);
        InstrumentationUtils.log(context, new SessionContextSubmitScreenEvent(iScreen));
        Screen screenModel = getScreen(iScreen, context);
        NativeScreen nativeScreenModel = (NativeScreen)screenModel;
        // The engine's Error type is written with its full name because a plain Error would refer
        // to java.lang.Error.
        List<com.oracle.determinations.interview.engine.data.error.Error> errors = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>();
        List<Warning> warnings = new ArrayList<Warning>();
        // merge changes params as it goes, and adds mapping and captcha errors to the errors list.
        InterviewScreen dataScreen = merge(screenId, params, uploads, context, errors);

        // A form whose marker says it was shown before the submit fence is refused as a repeat
        // submit while the session's fence is set, whatever else is valid.
        if (Boolean.parseBoolean(params.get("__OWD_BEFORE_FENCE")) && context.getInterviewFence() != null) {
            errors.add(new AlreadySubmittedError());
        }
        // The warnings list is still empty here, so the engine submit is gated only by merge,
        // captcha and fence errors.
        if (errors.isEmpty() && warnings.isEmpty()){
            // Visible, editable inputs left without a value are marked Uncertain before the screen
            // is handed to the session.
            setUncertain(dataScreen);
            TransactionResult result = context.getInterviewSession().submit(dataScreen);
            errors.addAll(result.getErrors());
            warnings.addAll(result.getWarnings());

            displayNextScreen = result.isSuccess() && errors.isEmpty() && warnings.isEmpty();

            // Submit data to the connector when the screen action is a submit.
            if (result.isSuccess()){

                // The connector is only called after the engine has accepted the data, and only
                // for a screen whose action is SUBMIT.
                if (dataScreen.getScreenAction() == ScreenAction.SUBMIT){
                    TransactionResult connectorResult = context.doConnectorSubmit(dataScreen);
                    errors.addAll(connectorResult.getErrors());
                    warnings.addAll(connectorResult.getWarnings());

                    if (connectorResult.isSuccess()){
                        // The fence is set to this screen's raw id. From then on, any form whose
                        // marker says it was shown before the fence is refused with
                        // AlreadySubmittedError.
                        context.setInterviewFence(nativeScreenModel.getRawId());
                    }
                    else {
                        // go back to screen
                        displayNextScreen = false;
                    }
                }
            }
            // In both branches the results carry the data screen, so the caller can show the
            // mapped values again along with the errors.
            return new SubmitScreenResults(dataScreen,displayNextScreen, goal, errors, warnings);
        }
        else {
            return new SubmitScreenResults(dataScreen, displayNextScreen, goal, errors, warnings);
        }
    }

    /**
     * Maps params onto the screen in two passes. The first pass maps everything, evaluates client
     * state rules to learn visibility and read-only state, and strips values for controls that are
     * hidden or read only. The second pass requests the screen again, maps the stripped params,
     * and returns that screen with its errors.
     */
    private static InterviewScreen merge(String screenId, Map<String, String> params, Map<String, List<WebInterviewFileUpload>> uploads, SessionContext ctx, List<com.oracle.determinations.interview.engine.data.error.Error> outErrors) {

        InterviewScreen iScreen = ctx.getInterviewSession().getScreenService().getScreen(screenId);
        processEntityInstances(iScreen, params);

        NativeScreen screenModel = (NativeScreen) getScreen(iScreen, ctx);

        // Blank out child list values whose parent list value is empty, until nothing changes.
        boolean change = true;
        while (change) {
            change = false;
            for (ListFilterRule filter : screenModel.getListFilterRules()){
                filter.applyFilter(params);
                if ("".equals(params.get(filter.getParentControl().getRawId()))) {
                    if (!params.containsKey(filter.getChildControl().getRawId())) {
                        params.put(filter.getChildControl().getRawId(), "");
                        change = true;
                    }
                }
            }
        }

        // Errors from this first mapping are dropped. The mapping is only needed so that
        // evaluateClientStateRules can work out visibility for the stripping step.
        mapValues(screenModel, params, uploads, iScreen, ctx);
        iScreen.evaluateClientStateRules();

        // Cleanse post data from client side rules, hidden or read only controls.
        cleansePostData(screenModel, params, uploads);

        // Map the cleansed data onto a fresh copy of the screen.
        InterviewScreen dataScreen = ctx.getInterviewSession().getScreenService().getScreen(iScreen.getId());
        // Instances are matched to params again, because the screen requested by id does not carry
        // the changes made to iScreen.
        processEntityInstances(dataScreen, params);
        screenModel = (NativeScreen) getScreen(dataScreen, ctx);

        // The filters run over the stripped params before the final mapping.
        for (ListFilterRule filter : screenModel.getListFilterRules()){
            filter.applyFilter(params);
        }

        // Only this second mapping's errors are reported, since it works on the stripped values.
        List<com.oracle.determinations.interview.engine.data.error.Error> mappingErrors = mapValues(screenModel, params, uploads, dataScreen, ctx);
        outErrors.addAll(mappingErrors);
        // The rules are evaluated again, so the returned screen's visibility reflects the stripped
        // values.
        dataScreen.evaluateClientStateRules();

        // Captchas are checked against the rebuilt model, so a captcha hidden by the final rule
        // state is skipped.
        evaluateCaptchas(screenModel, ctx, params, outErrors);

        return dataScreen;
    }

    /**
     * Adds one CaptchaValidationError for each captcha that is visible and fails validation.
     * Hidden captchas are not checked. Explanation controls are not descended into.
     */
    private static void evaluateCaptchas(ControlContainer container, SessionContext ctx, Map<String,String> params, List<com.oracle.determinations.interview.engine.data.error.Error> errors){
        for (Control ctrl : container.getControls()){
            if (ctrl instanceof CaptchaControl && !ctrl.controlOrParentHidden() && !((CaptchaControl) ctrl).isValid(params, ctx)){
                errors.add(new CaptchaValidationError(ctrl.getRawId()));
            }
            else if (ctrl instanceof ControlContainer && !(ctrl instanceof ExplanationControl)){
                evaluateCaptchas((ControlContainer) ctrl, ctx, params, errors);
            }
        }
    }

    /**
     * Either add or remove entity instances from a relationship collect control based on the input parameter data passed
     * to the controller.
     */
    private static void processEntityInstances(InterviewScreen screen, Map<String, String> params){
        ArrayList<String> sortedParamKeys = new ArrayList(params.keySet());
        Collections.sort(sortedParamKeys);
        Iterator<String> keySetIter = sortedParamKeys.iterator();

        HashMap<String, HashSet<String>> knownInstsByEntCtrlId = new HashMap<String, HashSet<String>>();

        HashMap<String, InterviewControl> entityCollectCtrls = new HashMap<String, InterviewControl>();
        gatherEntityCollectControls(screen, entityCollectCtrls);

        if (entityCollectCtrls.size() > 0) {

            while (keySetIter.hasNext()) {
                String strKey = keySetIter.next();
                if (strKey.startsWith(ENTITY_INSTANCE_PREFIX)) {
                    String[] ids = StringUtils.split(strKey.substring(ENTITY_INSTANCE_PREFIX.length()), ENTITY_INSTANCE_FIELD_SEPARATOR);
                    // ids[0] is the collect control id, and it is looked up among the collect
                    // controls of this screen only, nested ones included.
                    EntityCollectInterviewControl relnCtrlInst = (EntityCollectInterviewControl) entityCollectCtrls.get(ids[0]);
                    if (relnCtrlInst == null) {
                        throw new WebInterviewException("Specified data does not belong to screen: " + screen.getId());
                    }
                    HashSet<String> knownInstIds = knownInstsByEntCtrlId.get(relnCtrlInst.getId());
                    if (knownInstIds == null) {
                        knownInstIds = new HashSet<String>();
                        knownInstsByEntCtrlId.put(relnCtrlInst.getId(), knownInstIds);
                    }
                    // The instance name is the key's value. The same name posted twice is recorded
                    // once and added once.
                    String instName = params.get(strKey);
                    knownInstIds.add(instName);
                    if (relnCtrlInst.findInstance(instName) == null) {
                        relnCtrlInst.addNewInstance(instName);
                    }
                }
            }

            Iterator<InterviewControl> itr = entityCollectCtrls.values().iterator();

            while (itr.hasNext()) {
                EntityCollectInterviewControl relnCtrlInst = (EntityCollectInterviewControl) itr.next();
                // delete instance if ID is not present in list of known instance ids from submitted data

                HashSet<String> knownInsts = knownInstsByEntCtrlId.get(relnCtrlInst.getId());

                // The instances are copied before the loop, so deleteInstance can change the
                // control's own list while this loop runs.
                ArrayList<InterviewControl> insts = new ArrayList(relnCtrlInst.getInstances());
                Iterator<InterviewControl> jtr = insts.iterator();

                while (jtr.hasNext()) {
                    EntityInstanceInterviewControl entityInst = (EntityInstanceInterviewControl) jtr.next();

                    // A null set means no key named this control, so every one of its instances is
                    // deleted.
                    if (knownInsts != null && knownInsts.contains(entityInst.getContext().getInstanceName())) {
                        continue;
                    }
                    relnCtrlInst.deleteInstance(entityInst);
                }
            }
        }
    }

    /**
     * Collects collect controls at any depth into ctrls, keyed by getId. If two controls share an
     * id, the one visited later replaces the earlier one.
     */
    private static void gatherEntityCollectControls(InterviewControlContainer container, HashMap<String, InterviewControl> ctrls) {
        Iterator<InterviewControl> itr = container.getControls().iterator();
        while (itr.hasNext()) {
            InterviewControl ctrl = itr.next();
            if (ctrl instanceof EntityCollectInterviewControl) {
                ctrls.put(ctrl.getId(), ctrl);
            }
            if (ctrl instanceof InterviewControlContainer) {
                gatherEntityCollectControls((InterviewControlContainer) ctrl, ctrls);
            }
        }
    }

    /**
     * Sets Uncertain only on input controls that are visible, not read only and still null. Values
     * already entered are never overwritten.
     */
    private static void setUncertain(InterviewControlContainer container) {
        Iterator<InterviewControl> objIterator = container.getControls().iterator();
        while (objIterator.hasNext()) {
            Object obj = objIterator.next();
            if (obj instanceof InputInterviewControl) {
                InputInterviewControl inCtrlInst = (InputInterviewControl) obj;
                if (inCtrlInst.isVisible() && !inCtrlInst.isReadOnly() && inCtrlInst.getValue() == null) {
                    inCtrlInst.setValue(Uncertain.INSTANCE);
                }
            } else if (obj instanceof InterviewControlContainer) {
                setUncertain((InterviewControlContainer) obj);
            }
        }
    }

    /**
     * Maps params onto each control, descending into containers other than explanation controls.
     * It returns the errors input controls threw while mapping. Attachment and signature controls
     * map their values together with the upload data.
     */
    private static List<com.oracle.determinations.interview.engine.data.error.Error> mapValues(ControlContainer container, Map<String, String> params, Map<String, List<WebInterviewFileUpload>> uploadParams, InterviewScreen iScreen, SessionContext ctx){
        List<com.oracle.determinations.interview.engine.data.error.Error> retList = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>();

        List<Control> controls = container.getControls();
        for (Control ctrl : controls){
            if (ctrl instanceof InputControl){
                InputControl inCtrl = (InputControl) ctrl;
                try {
                    inCtrl.mapValues(iScreen, params);
                }
                catch (Exception ex){
                    // Input mapping reports a bad value by throwing an engine Error. Collecting it
                    // here lets the remaining controls still be mapped, so every invalid field is
                    // reported in one pass.
                    if (ex instanceof com.oracle.determinations.interview.engine.data.error.Error){
                        retList.add((com.oracle.determinations.interview.engine.data.error.Error)ex);
                    }
                    else {
                        //this should never happen
                        throw (RuntimeException) ex;
                    }
                }

            }
            else if (ctrl instanceof AttachmentControl){
                AttachmentControl attachCtrl = (AttachmentControl) ctrl;
                attachCtrl.mapValues(iScreen, params, uploadParams);
            }
            else if (ctrl instanceof SignatureControl){
                SignatureControl signatureCtrl = (SignatureControl) ctrl;
                signatureCtrl.mapValues(iScreen, params, uploadParams);
            }
            else if (ctrl instanceof ControlContainer && !(ctrl instanceof ExplanationControl)){
                retList.addAll(mapValues((ControlContainer) ctrl, params, uploadParams, iScreen, ctx));
            }
        }
        return retList;
    }

    /**
     * Strip all invisible or hidden controls from the submitted form data.
     *
     * @param container The parent control of all controls, will always be the screen
     * @param params Submitted data
     * @param uploads Submitted uploads
     */
    private static void cleansePostData(ControlContainer container, Map<String, String> params, Map<String, List<WebInterviewFileUpload>> uploads){
        for (int i=0;i<container.getControls().size();i++){

            Control ctrl = container.getControls().get(i);

            if (ctrl instanceof InputControl){
                InputControl inCtrl = (InputControl) ctrl;
                // If the control is hidden or read only we should purge all of its values from the data set.
                if (inCtrl.controlOrParentHidden() || inCtrl.isReadOnly()){
                    inCtrl.purgeValue(params);
                }
            }
            else if (ctrl instanceof AttachmentControl && ((AttachmentControl)ctrl).controlOrParentHidden()){
                ((AttachmentControl) ctrl).purgeValues(params, uploads);
            }
            else if (ctrl instanceof SignatureControl && ((SignatureControl)ctrl).controlOrParentHidden()) {
                ((SignatureControl) ctrl).purgeValues(params, uploads);
            }
            else if (ctrl instanceof ControlContainer) {
                cleansePostData((ControlContainer)ctrl, params, uploads);
            }
        }
    }

    /**
     * Builds a new NativeScreen on each call and fills it with one web control for each engine
     * control. The returned map covers nested controls, so state rules and list filters can refer
     * to controls at any depth by raw id.
     */
    public static Screen getScreen(InterviewScreen iScreen, SessionContext ctx) {
        NativeScreen screen = new NativeScreen(iScreen, ctx);

        HashMap<String, Control> ctrlsById = populateControls(screen, iScreen, screen, ctx);

        List<ControlRule> dynamicStateRules = new ArrayList<ControlRule>(iScreen.getClientStateRules().size());
        for (ControlStateRule stateRule : iScreen.getClientStateRules()){
            dynamicStateRules.add(ControlRule.build(stateRule, ctrlsById));
        }
        screen.setDynamicStateRules(dynamicStateRules);

        List<ListFilterRule> filters = new ArrayList<ListFilterRule>(iScreen.getDynamicOptionFilters().size());

        for (ListOptionFilter f : iScreen.getDynamicOptionFilters()){
            filters.add(ListFilterRule.build(f, ctrlsById));
        }
        screen.setListFilterRules(filters);

        return screen;
    }

    /**
     * Take a screen and the unsubmitted data, and attach this data to their
     * respective places.
     * @param screen The screen structure to be updated
     */
    public static void mergeUnsubmittedData(NativeScreen screen, SubmitDataCache data, MessageService msgService){

        List<com.oracle.determinations.interview.engine.data.error.Error> unprocessedErrors = new ArrayList<com.oracle.determinations.interview.engine.data.error.Error>(data.getErrors());
        List <Warning> unprocessedWarnings = new ArrayList<Warning>(data.getWarnings());

        attachErrorWarning(screen.getControls(), data.getLastSubmittedValues(), data.getNewAttachments(), msgService, unprocessedErrors, unprocessedWarnings);

        //Any left over errors could not be attached to a control, so they are shown at screen level.
        for (int i=0; i<unprocessedErrors.size(); i++) {
            String errorMsg;
            com.oracle.determinations.interview.engine.data.error.Error err = unprocessedErrors.get(i);
            if(screen.getSessionContext().getApplicationContext().isEnableDebugger() && err instanceof RuleScriptError) {
                //Add error messages with the partial script content and line number
                RuleScriptException ex = ((RuleScriptError) err).getCause();
                if(ex.getLine() != -1) {
                    errorMsg = EncodingUtils.htmlEncode(ex.source) + " Line: " + ex.getLine() + "<br/>" + EncodingUtils.htmlEncode(err.getMessage());
                }else {
                    errorMsg = EncodingUtils.htmlEncode(ex.source) + "<br/>" + EncodingUtils.htmlEncode(err.getMessage());
                }
            }
            else {
                // Rule event errors use their own text; all other errors are looked up through the
                // message service.
                errorMsg = (err instanceof RuleEventError)?err.getMessage():msgService.getMessage(err);
            }
            screen.addErrorMessage(errorMsg);
            // With the debugger on, a think error is also added as a debug message, in addition to
            // the normal one above.
            if (screen.getSessionContext().getApplicationContext().isEnableDebugger() && err instanceof ThinkError) {
                screen.addDebuggErrorMessage(err.getMessage());
            }
        }
        //Any left over warnings could not be attached to a control, so they are shown at screen level.
        for (int i=0; i<unprocessedWarnings.size(); i++) {
            // Rule event warnings use their own text; all other warnings are looked up through the
            // message service.
            String msg = (unprocessedWarnings.get(i) instanceof RuleEventWarning)? ((RuleEventWarning)unprocessedWarnings.get(i)).getMessage() :msgService.getMessage(unprocessedWarnings.get(i));
            screen.addWarningMessage(msg);
        }

        //Ensure that unsubmitted data is appropriately flagged.
        screen.setUnsubmittedData(true);
    }
    /**
     * Asks the control factory for a web control for each engine control, adds it to its parent,
     * and recurses into containers. It returns a map of raw id to control for the whole subtree.
     * If a raw id repeats, the control added later wins. Without an application context, the
     * debugger flag is false.
     */
    private static HashMap<String, Control> populateControls(ControlContainer container, InterviewControlContainer iContainer, NativeScreen screen, SessionContext ctx){
        HashMap<String, Control> ctrlsById = new HashMap<String, Control>();

        for (InterviewControl iCtrl : iContainer.getControls()){
            Control ctrl = ctx.getControlFactory().getControl(iCtrl, container, screen);
            ApplicationContext appContext = ctx.getApplicationContext();
            if(appContext !=null) {
                ctrl.setIsEnableDebugger(appContext.isEnableDebugger());
            } else {
                ctrl.setIsEnableDebugger(false);
            }
            container.addControl(ctrl);
            ctrlsById.put(ctrl.getRawId(), ctrl);
            if (ctrl instanceof ControlContainer){
                ctrlsById.putAll(populateControls((ControlContainer)ctrl, (InterviewControlContainer)iCtrl, screen, ctx));
            }
        }

        return ctrlsById;
    }

    /**
     * Relate errors or warnings that pertain to an interview control ID to the actual controls on the screen if they are present.
     *
     * @param ctrls The controls to attach messages and values to
     * @param unprocessedErrors Errors not yet attached; attached ones are removed
     * @param unprocessedWarnings Warnings not yet attached; attached ones are removed
     */
    private static void attachErrorWarning(List<Control> ctrls, Map<String, String> unsubmittedValues, Map<String, List<WebInterviewFileUpload>> unsubmittedAttachments, MessageService msgService, List<com.oracle.determinations.interview.engine.data.error.Error> unprocessedErrors, List<Warning> unprocessedWarnings ){
        List<ControlContainer> containers = new ArrayList<ControlContainer>();

        for (Control ctrl : ctrls){
            if (ctrl instanceof LocalEngineControl){
                InterviewControl iCtrl = ((LocalEngineControl) ctrl).getInterviewControl();


                for (int j=unprocessedErrors.size() - 1;j>-1;j--){
                    com.oracle.determinations.interview.engine.data.error.Error e = unprocessedErrors.get(j);
                    if (e.isRelated(iCtrl)) {
                        // An attribute validation error on an attribute input shows its own
                        // message. Every other related error is looked up through the message
                        // service.
                        if(e instanceof AttributeValidationError && ctrl instanceof AttributeInputControl){
                            ctrl.addErrorMessage(e.getMessage());
                            unprocessedErrors.remove(j);
                        }else {
                            String errMsg = msgService.getMessage(e);
                            ctrl.addErrorMessage(errMsg);
                            unprocessedErrors.remove(j);
                        }
                    }
                }

                for (int j = unprocessedWarnings.size() - 1; j > -1; j--) {
                    Warning w = unprocessedWarnings.get(j);
                    if (w.isRelated(iCtrl)) {
                        String msg = msgService.getMessage(w);
                        ctrl.addWarningMessage(msg);
                        unprocessedWarnings.remove(j);
                    }
                }
            }
            // Cached values are restored into every input, attachment and signature control,
            // whether or not it is backed by an engine control.
            if (ctrl instanceof InputControl){
                ((InputControl) ctrl).populateValue(unsubmittedValues);
            }
            if (ctrl instanceof AttachmentControl){
                ((AttachmentControl) ctrl).populateValues(unsubmittedValues, unsubmittedAttachments);
            }
            if (ctrl instanceof SignatureControl) {
                ((SignatureControl) ctrl).populateValues(unsubmittedValues, unsubmittedAttachments);
            }
            if (ctrl instanceof ControlContainer) {
                containers.add((ControlContainer) ctrl);
            }
        }

        // Nested containers are processed only after all siblings, which keeps the outer-first
        // order of attachment.
        for (ControlContainer container : containers){
            attachErrorWarning(container.getControls(), unsubmittedValues, unsubmittedAttachments, msgService, unprocessedErrors, unprocessedWarnings);
        }
    }

    /**
     * Matches instances to the posted data first, so the new instance is added after the rows the
     * user already has. It returns the new form key and its value. For control "household" and new
     * text "h3", the result is {"ENTITY_INSTANCE_household^h3", "h3"}. An unknown control id
     * throws.
     */
    public static String[] addEntityInstance(String screenId, String containmentRelId, Map<String, String> unsubmittedData, SessionContext context){
        InterviewScreen screenInst = context.getInterviewSession().getScreenService().getScreen(screenId);
        processEntityInstances(screenInst, unsubmittedData);

        EntityCollectInterviewControl relnCtrlInst = (EntityCollectInterviewControl) screenInst.findControl(containmentRelId);
        if (relnCtrlInst == null){
            throw new WebInterviewException("Could not find relationship collect control: " + containmentRelId);
        }
        else {
            EntityInstanceInterviewControl newInstance = relnCtrlInst.addNewInstance();
            return new String[]{ENTITY_INSTANCE_PREFIX + relnCtrlInst.getId() + ENTITY_INSTANCE_FIELD_SEPARATOR + newInstance.getRawText(), newInstance.getRawText()};
        }
    }



    /**
     * Matches instances to the posted data, then deletes the given instance. It returns that
     * instance's form key, built in the same form as in addEntityInstance. It returns null when
     * the control is not found or its parent is not a collect control.
     */
    public static String deleteEntityInstance(String screenId, String entityInstId, Map<String, String> unsubmittedData, SessionContext context) {
        InterviewScreen screenInst = context.getInterviewSession().getScreenService().getScreen(screenId);
        processEntityInstances(screenInst, unsubmittedData);
        EntityInstanceInterviewControl ctrlToBeDeleted = (EntityInstanceInterviewControl) screenInst.findControl(entityInstId);
        if (ctrlToBeDeleted != null && ctrlToBeDeleted.getParent() instanceof EntityCollectInterviewControl) {
            ((EntityCollectInterviewControl) ctrlToBeDeleted.getParent()).deleteInstance(ctrlToBeDeleted);
            String containmentRelationshipControlId = ((EntityCollectInterviewControl) ctrlToBeDeleted.getParent()).getId();
            return ENTITY_INSTANCE_PREFIX + containmentRelationshipControlId + ENTITY_INSTANCE_FIELD_SEPARATOR + ctrlToBeDeleted.getRawText();
        }
        return null;
    }
}
