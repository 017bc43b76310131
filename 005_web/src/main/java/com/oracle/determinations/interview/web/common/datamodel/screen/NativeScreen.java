/*
 * Wraps an engine InterviewScreen as the web-side model of one screen. The constructor copies its
 * id, title, action and captions, and turns the title and button captions into HTML with entity
 * substitution. Callers then fill the screen with controls, messages and rules. getControls
 * appends a freshly built submit button group after the added controls on every call, and
 * getAllControls flattens that whole tree. makeUnsubmitable changes what every later button group
 * contains, because the group is rebuilt each time.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ButtonControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ButtonGroup;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.Control;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlRule;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ListFilterRule;
import com.oracle.determinations.interview.web.common.util.EncodingUtils;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A representation of a screen in its native form.
 */
public final class NativeScreen implements Screen, ControlContainer {

    final private SessionContext ctx;
    final private String rawId;
    private Map<String, String> properties;
    final private ArrayList<String> errors = new ArrayList<String>();
    final private ArrayList<String> warnings = new ArrayList<String>();
    final private ArrayList<String> debugErrors = new ArrayList<String>();
    final private List<Control> controls = new ArrayList<Control>();
    private boolean hasUnsubmitted;
    final private ScreenAction action;
    final private String rawSubmitCaption;
    final private String htmlSubmitCaption;
    private String rawBackCaption;
    final private String htmlBackCaption;
    private final InterviewScreen iScreen;

    private String htmlTitle;
    private final String rawTitle;
    private boolean hideSubmitButton = false;

    /**
     * Both rule lists stay null until their setters are called; the getters hand back whatever
     * list was set.
     */
    private List<ListFilterRule> listFilterRules;
    private List<ControlRule> dynamicStateRules;

    public NativeScreen(InterviewScreen iScreen, SessionContext context) {
        this.ctx = context;
        this.rawId = iScreen.getId();
        this.rawTitle = iScreen.getRawTitle();
        this.action = iScreen.getScreenAction();
        this.rawSubmitCaption = iScreen.getSubmitCaption();
        this.rawBackCaption = iScreen.getBackCaption();
        this.iScreen = iScreen;
        this.properties = iScreen.getProperties();
        // The entity instance is looked up once from the screen's context and used for
        // substitution in all three captions.
        EntityInstance subInst = iScreen.getContext().findEntityInstance(iScreen.getInterviewSession());
        if (this.rawTitle == null || this.rawTitle.length() == 0) {
            this.htmlTitle = "&nbsp;";
        } else {
            this.htmlTitle = EncodingUtils.getHTMLSubstitutedCaption(this.rawTitle, subInst);
        }
        // The emptiness check reads the value from getSubmitCaption, while the encoded text comes
        // from getRawSubmitCaption.
        if (this.rawSubmitCaption == null || this.rawSubmitCaption.length() == 0) {
            this.htmlSubmitCaption = "&nbsp;";
        } else {
            this.htmlSubmitCaption = EncodingUtils.getHTMLSubstitutedCaption(iScreen.getRawSubmitCaption(), subInst);
        }
        // Like the title and submit caption, an empty or null back caption renders as a
        // non-breaking space.
        if (this.rawBackCaption == null || this.rawBackCaption.length() == 0) {
            this.htmlBackCaption = "&nbsp;";
        } else {
            this.htmlBackCaption = EncodingUtils.getHTMLSubstitutedCaption(iScreen.getRawBackCaption(), subInst);
        }
    }

    public String getTitle() {
        return this.htmlTitle;
    }
    
    public String getLocale() {
        return ctx.getInterviewSession().getLocale();
    }

    /**
     * Uses containsKey, so a key mapped to null returns null rather than defaultValue; a null
     * properties map makes this throw NullPointerException.
     */
    public String getProperty(String key, String defaultValue) {
        return properties.containsKey(key) ? properties.get(key) : defaultValue;
    }

    /**
     * The counter belongs to this screen and is shared by every caller numbering controls; the
     * pre-increment means the first call returns 1 and the second returns 2.
     */
    private int ctrlCounter = 0;

    public int getNextControlCount() {
        return ++ctrlCounter;
    }

    public boolean hasSubmitRedirect() {
        return this.iScreen.getRawSubmitRedirectURL() != null;
    }

    public InterviewScreen getInterviewScreen() {
        return iScreen;
    }

    /**
     * Returns the id URL-encoded as UTF-8; getRawId gives the unencoded value.
     */
    public String getId() {
        return URLUTF8Encoder.encode(rawId);
    }

    public String getRawId() {
        return rawId;
    }

    public String getRawTitle() {
        return rawTitle;
    }

    public SessionContext getSessionContext() {
        return ctx;
    }

    public InterviewSession getInterviewSession() {
        return ctx.getInterviewSession();
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    public void addErrorMessage(String errorMessage) {
        errors.add(errorMessage);
    }

    public void addDebuggErrorMessage(String debugError) {
        debugErrors.add(debugError);
    }

    /**
     * Unlike getErrors and getWarnings, this returns the backing list itself, so a caller's
     * changes alter the screen's debug errors.
     */
    public List<String> getDebugErrors() {
        return debugErrors;
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    public void addWarningMessage(String warningMessage) {
        warnings.add(warningMessage);
    }

    /**
     * The submit group is built anew on each call and placed last, so it never enters the controls
     * field; getScreenControls returns the same list without it.
     */
    public List<Control> getControls() {
        List<Control> ctrls = new ArrayList<Control>(this.controls);
        ctrls.add(getSubmitButtonGroup());
        return Collections.unmodifiableList(ctrls);
    }

    public List<Control> getScreenControls() {
        List<Control> ctrls = new ArrayList<Control>(this.controls);
        return Collections.unmodifiableList(ctrls);
    }

    public Control getSubmitButtonGroup() {
        ButtonGroup group = new ButtonGroup(true, "form-buttons", "", "form-buttons", new HashMap<String, String>(), this, this);
        // The submit button goes in only when makeUnsubmitable has not hidden it and the screen is
        // not a STOP screen or has a submit redirect; otherwise the group is returned empty.
        if (!hideSubmitButton && (this.action != ScreenAction.STOP || hasSubmitRedirect())) { //If there is a redirect then we show the button
            group.addControl(new ButtonControl(true, "submit", this.rawSubmitCaption, this.htmlSubmitCaption, "", new HashMap<String, String>(), this, this, "owd-submit"));
        }
        return group;
    }

    public void makeUnsubmitable() {
        // Only SUBMIT screens change. Each call on one adds the warning again, so two calls leave
        // two identical warnings.
        if (this.action == ScreenAction.SUBMIT) {
            this.hideSubmitButton = true;
            this.warnings.add(ctx.getMessageService().getMessage("InterviewNotCompleteWarning"));
        }
    }

    /**
     * The button position is read as a two-character code: the first character gives the vertical
     * place and the second the horizontal, so "TR" makes both this and isButtonsRight true. An
     * empty string throws StringIndexOutOfBoundsException.
     */
    public boolean isButtonsTop() {
        return 'T' == this.iScreen.getButtonPosition().charAt(0);
    }

    /**
     * A position of one character throws StringIndexOutOfBoundsException here.
     */
    public boolean isButtonsRight() {
        return 'R' == this.iScreen.getButtonPosition().charAt(1);
    }

    public void addControl(Control ctrl) {
        controls.add(ctrl);
    }

    /**
     * Depth-first search of the added controls, going into any ControlContainer, that returns the
     * first match in insertion order or null. The submit group is not in the controls field, so
     * its button cannot be found this way.
     */
    public Control getControl(String id) {
        for (Control ctrl : controls) {
            if (ctrl.getRawId().equals(id)) {
                return ctrl;
            }
            if (ctrl instanceof ControlContainer) {
                Control found = ((ControlContainer) ctrl).getControl(id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public List<ListFilterRule> getListFilterRules() {
        return listFilterRules;
    }

    public void setListFilterRules(List<ListFilterRule> listFilterRules) {
        this.listFilterRules = listFilterRules;
    }

    public List<ControlRule> getDynamicStateRules() {
        return dynamicStateRules;
    }

    public void setDynamicStateRules(List<ControlRule> dynamicStateRules) {
        this.dynamicStateRules = dynamicStateRules;
    }

    public ScreenAction getAction() {
        return action;
    }

    public boolean isStopScreen() {
        return this.action == ScreenAction.STOP;
    }

    public String getRawSubmitCaption() {
        return rawSubmitCaption;
    }

    public void setUnsubmittedData(boolean isUnsubmitted) {
        this.hasUnsubmitted = isUnsubmitted;
    }

    public boolean hasUnsubmittedData() {
        return this.hasUnsubmitted;
    }

    public String getSubmitCaption() {
        return htmlSubmitCaption;
    }

    public String getRawBackCaption() {
        return rawBackCaption;
    }

    public String getBackCaption() {
        return htmlBackCaption;
    }

    public List<Control> getAllControls() {
        ArrayList<Control> ctrls = new ArrayList<Control>();
        populateControlList(this, ctrls);
        return Collections.unmodifiableList(ctrls);
    }

    /**
     * Pre-order walk in which each control is added before its children. It goes through
     * container.getControls(), so at the top level the submit group and its button are included.
     * For example, a screen whose container C holds A and B yields C, A, B, the group, then the
     * submit button if it is shown.
     */
    private static void populateControlList(ControlContainer container, List<Control> controlList) {
        for (int i = 0; i < container.getControls().size(); i++) {
            Control ctrl = container.getControls().get(i);
            controlList.add(ctrl);
            if (ctrl instanceof ControlContainer) {
                populateControlList((ControlContainer) ctrl, controlList);
            }
        }
    }

}
