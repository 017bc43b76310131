/*
 * Gathers the state and operations tied to one interview session in the web layer: starting,
 * restarting, relocalising and restoring an interview, connector submits and checkpoints, and
 * per-session bookkeeping for visited screens, captchas, attributes, the authorized user and an
 * interview fence. Most interview actions return a TransactionResult, while restoring returns a
 * RestoredSession. Because it extends both dispatch-container interfaces, any implementation also
 * serves as an event and instrumentation dispatch container. The response classes read it too:
 * RedirectResponse takes its virtual context path as a URI prefix, and JSONResponse passes it to
 * JSONDataWriter when writing errors.
 */
package com.oracle.determinations.interview.web.v2_0.controller;

import com.oracle.determinations.connector.core.DataAdaptor;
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
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;

public interface SessionContext extends EventDispatchContainer, InstrumentationDispatchContainer {
  public ControlFactory getControlFactory();

  public InterviewSession getInterviewSession();

  public TransactionResult startNewInterview(String rulebase, String locale, Map<String, String> parameters);

  public TransactionResult changeLanguage(String locale);

  public TransactionResult restartSession();

  public TransactionResult doConnectorSubmit(InterviewScreen screen);

  /**
   * Takes the rulebase, session id and checkpoint content stream explicitly, and returns a
   * RestoredSession rather than a TransactionResult like the other interview operations.
   */
  public RestoredSession restoreFromCheckpoint(InterviewRulebase irb, String sessionId, InputStream content,
      Map<String, String> parameters);

  public TransactionResult connectorCheckpointSession(InterviewGoal goal, boolean display);

  public Formatter getFormatter();

  public DataAdaptor getDataAdaptor();

  public boolean hasActiveSession();

  /**
   * Exposes the concrete HashSet type, so callers can change the set directly as well as through
   * markVisitedScreen.
   */
  public HashSet<String> getVisitedScreens();

  public Map<String, String> getCaptchaAnswers();

  public Map<String, String> getSessionAttributes();

  public void setAuthorizedUser(String user);

  public String getAuthorizedUser();

  public int getInterviewTimeout();

  public ApplicationContext getApplicationContext();

  public void destroySession();

  @Deprecated
  public ResourceManager getResourceManager();

  public MessageService getMessageService();

  public boolean isCaptchaComplete(CaptchaInterviewControl ctrl);

  public void markCaptchaComplete(CaptchaInterviewControl ctrl);

  public HashSet<String> getCompletedCaptchas();

  /**
   * Replaces the whole completed-captcha set at once, as opposed to markCaptchaComplete, which
   * records one control.
   */
  public void setCompletedCaptchas(HashSet<String> captchas);

  public String getInterviewFence();

  public void setInterviewFence(String fence);

  public boolean hasVisitedScreen(String screenId);

  public void markVisitedScreen(String screenId);

  /**
   * Has no public modifier but is still public, because every interface member is.
   */
  String constructDocumentURI(String rulebase, String locale, String documentName, String documentPath,
      String documentType);

  /**
   * Get base path for all static/transient resources such as css and images.
   */
  public String getStaticResourcesRoot();

  /**
   * Get path to resource external from this context path.
   */
  @Deprecated
  public String getResourcesRoot(URI uri);

  /**
   * Get path to this context inside the web server.
   */
  public String getVirtualContextPath();

  public String getUid();

}
