/*
 * Holds the state of the device's one interview: the engine session, locale, goal state, visited
 * screens, captcha state, fence and pending-submit flag. It also holds objects fixed for the life
 * of the context: the uid, the event dispatcher and the control factory. startNewInterview resets
 * the per-interview state except the session attributes, and both changeLanguage and
 * restartSession go through it. Submits and checkpoints reach no connector; they are passed to the
 * application context's fire methods. restoreState puts back a snapshot's state, and
 * completeSubmit or rollbackSubmit clear the pending flag.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.connector.core.DataAdaptor;
import com.oracle.determinations.engine.DefaultFormatter;
import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.screens.CaptchaInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlFactory;
import com.oracle.determinations.interview.web.common.resources.MessageService;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.mobile.platform.app.MobileApplicationContext;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * The session context of the one interview running on the device. The interview web view talks to
 * it through InterviewPage, in place of a web server: there is no connector, no timeout and no
 * signed-in user. A submit is only marked pending here; the assessment is sent to the hub on the
 * next synchronization.
 */
public class MobileSessionContext implements SessionContext {

  /**
   * The web view loads the interview from local files, so interview URIs have no context path.
   */
  private static final String VIRTUAL_CONTEXT_PATH = "";

  private final MobileApplicationContext applicationContext;
  private final InterviewRulebase rulebase;
  /**
   * The uid is drawn once per context object, so restarting or changing language keeps the same
   * uid.
   */
  private final String uid = UUID.randomUUID().toString();
  private final EventDispatcher eventDispatcher = new EventDispatcher();
  private final ControlFactory controlFactory = new ControlFactory();
  /**
   * captchaAnswers is cleared in place on each start, but sessionAttributes never is. Attributes
   * from an earlier start remain, and new parameters overwrite only the keys they share.
   */
  private final Map<String, String> captchaAnswers = new HashMap<String, String>();
  private final Map<String, String> sessionAttributes = new HashMap<String, String>();

  private String locale;
  private InterviewSession interviewSession;
  private String currentGoalState;
  /**
   * On each start this set and completedCaptchas are replaced by new sets rather than cleared. A
   * set handed out earlier is left as it was and no longer tracks the interview.
   */
  private HashSet<String> visitedScreens = new HashSet<String>();
  private HashSet<String> completedCaptchas = new HashSet<String>();
  private String interviewFence;
  private String authorizedUser;
  private boolean pendingSubmit;

  public MobileSessionContext(MobileApplicationContext applicationContext, InterviewRulebase rulebase, String locale) {
    this.applicationContext = applicationContext;
    this.rulebase = rulebase;
    this.locale = locale;
  }

  public ControlFactory getControlFactory() {
    return controlFactory;
  }

  public InterviewSession getInterviewSession() {
    return interviewSession;
  }

  /**
   * Starts a new interview of this context's policy model; the rulebase name given is not looked
   * up, as the device runs one policy model per context.
   */
  public TransactionResult startNewInterview(String rulebaseName, String locale, Map<String, String> parameters) {
    // The rulebaseName argument is ignored; the engine session is always built on this context's
    // own rulebase, in the given locale.
    this.locale = locale;
    this.interviewSession = new InterviewSession(rulebase, locale);
    this.currentGoalState = null;
    this.visitedScreens = new HashSet<String>();
    this.completedCaptchas = new HashSet<String>();
    this.captchaAnswers.clear();
    this.interviewFence = null;
    this.pendingSubmit = false;
    // A null parameter map is allowed; changeLanguage and restartSession both pass null.
    if (parameters != null) {
      sessionAttributes.putAll(parameters);
    }
    return new TransactionResult();
  }

  /**
   * Changing the language starts the interview again in the new locale, with none of the data.
   */
  public TransactionResult changeLanguage(String locale) {
    // Unlike restartSession, this starts the new interview without notifying the listeners.
    return startNewInterview(rulebase.getName(), locale, null);
  }

  public TransactionResult restartSession() {
    // The current locale is kept. Listeners are notified only after the new engine session exists,
    // so they see the restarted interview.
    TransactionResult result = startNewInterview(rulebase.getName(), locale, null);
    applicationContext.fireOnRestart();
    return result;
  }

  /**
   * Marks the submit pending and tells the listeners, which queue the assessment for the hub.
   */
  public TransactionResult doConnectorSubmit(InterviewScreen screen) {
    // The flag is set before the listeners run, so a listener calling hasPendingSubmit sees true.
    // The fence is not touched here.
    pendingSubmit = true;
    applicationContext.fireOnInterviewSubmit();
    return new TransactionResult();
  }

  /**
   * Checkpoints are interview snapshots on the device (see InterviewRuntime.resumeInterview), not
   * connector checkpoints, so there is nothing to restore here.
   */
  public RestoredSession restoreFromCheckpoint(InterviewRulebase irb, String sessionId, InputStream content,
      Map<String, String> parameters) {
    return null;
  }

  /**
   * Hands a snapshot taken at the goal to the listeners, which save it.
   */
  public TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean display) {
    // fireOnCheckpoint snapshots the application context's active session, not necessarily this
    // context's session.
    applicationContext.fireOnCheckpoint(goal.getGoalState());
    return new TransactionResult();
  }

  public Formatter getFormatter() {
    // A new formatter is built on every call from the rulebase's formatter configuration.
    return new DefaultFormatter(rulebase.getRulebase().getFormatterConfig());
  }

  /**
   * There is no data connection on the device.
   */
  public DataAdaptor getDataAdaptor() {
    return null;
  }

  public boolean hasActiveSession() {
    // This is true from the first start until destroySession.
    return interviewSession != null;
  }

  public HashSet<String> getVisitedScreens() {
    return visitedScreens;
  }

  public Map<String, String> getCaptchaAnswers() {
    return captchaAnswers;
  }

  public Map<String, String> getSessionAttributes() {
    return sessionAttributes;
  }

  public void setAuthorizedUser(String user) {
    this.authorizedUser = user;
  }

  public String getAuthorizedUser() {
    return authorizedUser;
  }

  /**
   * An interview on the device never times out.
   */
  public int getInterviewTimeout() {
    return 0;
  }

  public ApplicationContext getApplicationContext() {
    return applicationContext;
  }

  public void destroySession() {
    // Only the engine session and the goal state are cleared. Visited screens, captchas, the fence
    // and the pending flag stay until the next start or restoreState.
    interviewSession = null;
    currentGoalState = null;
  }

  @Deprecated
  public ResourceManager getResourceManager() {
    // This returns the manager the application context keeps for this rulebase. If another
    // rulebase was asked for in between, a new manager is built.
    return applicationContext.getResourceManager(rulebase);
  }

  public MessageService getMessageService() {
    // Messages come in the current locale, which startNewInterview and changeLanguage update.
    return getResourceManager().getMessageService(locale);
  }

  public boolean isCaptchaComplete(CaptchaInterviewControl ctrl) {
    // Captchas are tracked by control id.
    return completedCaptchas.contains(ctrl.getId());
  }

  public void markCaptchaComplete(CaptchaInterviewControl ctrl) {
    completedCaptchas.add(ctrl.getId());
  }

  public HashSet<String> getCompletedCaptchas() {
    return completedCaptchas;
  }

  public void setCompletedCaptchas(HashSet<String> captchas) {
    // The given set replaces the current one and is stored as is, so later marks change the
    // caller's set.
    this.completedCaptchas = captchas;
  }

  public String getInterviewFence() {
    return interviewFence;
  }

  public void setInterviewFence(String fence) {
    this.interviewFence = fence;
  }

  public boolean hasVisitedScreen(String screenId) {
    return visitedScreens.contains(screenId);
  }

  public void markVisitedScreen(String screenId) {
    visitedScreens.add(screenId);
  }

  public String constructDocumentURI(String rulebase, String locale, String documentName, String documentPath,
      String documentType) {
    // The context path is empty, so the URI is the encoded document path alone.
    return VIRTUAL_CONTEXT_PATH + URI.getEncodedURIPath("document", rulebase, locale, documentName, documentPath, documentType);
  }

  public String getStaticResourcesRoot() {
    return URIUtils.generateStaticResourceBaseUri(VIRTUAL_CONTEXT_PATH);
  }

  @Deprecated
  public String getResourcesRoot(URI uri) {
    return URIUtils.generateResourceBaseUri(VIRTUAL_CONTEXT_PATH, uri.getRulebase(), uri.getLocale());
  }

  public String getVirtualContextPath() {
    return VIRTUAL_CONTEXT_PATH;
  }

  public String getUid() {
    return uid;
  }

  public EventDispatcher getEventDispatcher() {
    return eventDispatcher;
  }

  /**
   * No instrumentation on the device; events are dropped.
   */
  public InstrumentationDispatcher getInstrumentationDispatcher() {
    return null;
  }

  /**
   * @return the goal state of the screen on show, or null before the first screen
   */
  public String getCurrentGoalState() {
    return currentGoalState;
  }

  public void setCurrentGoalState(String goalState) {
    this.currentGoalState = goalState;
  }

  /**
   * @return the policy model's name as the user sees it, for the page title
   */
  public String getUnencodedRulebaseName() {
    return rulebase.getName();
  }

  public boolean hasPendingSubmit() {
    return pendingSubmit;
  }

  /**
   * The hub has the submitted data: the submit is no longer pending.
   */
  public void completeSubmit() {
    pendingSubmit = false;
  }

  /**
   * The submit did not reach the hub: the fence is lifted so the interview can be changed and
   * submitted again.
   */
  public void rollbackSubmit() {
    // Unlike completeSubmit, a rollback also clears the fence.
    pendingSubmit = false;
    interviewFence = null;
  }

  /**
   * Puts back the state a snapshot kept (see model.InterviewSession.generateSnapshot).
   */
  public void restoreState(String goalState, HashSet<String> visitedScreens, String interviewFence,
      boolean pendingSubmit) {
    // The visited-screens set is stored as given, so later marks add to the caller's set.
    this.currentGoalState = goalState;
    this.visitedScreens = visitedScreens;
    this.interviewFence = interviewFence;
    this.pendingSubmit = pendingSubmit;
  }

}
