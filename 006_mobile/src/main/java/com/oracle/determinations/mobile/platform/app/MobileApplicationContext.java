/*
 * Serves as the single application context for interviews on the device. It supplies the
 * class-path resource loader, a Velocity templating engine and resource managers built on first
 * use, fixed runtime configuration, and the interview session now shown. The fire methods pass
 * interview events to every registered listener in turn. Both the session context and the
 * checkpoint snapshot are reached through the active session, so setActiveInterviewSession must
 * have been called before getSessionContext or fireOnCheckpoint can return anything.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.PolicyModelManager;
import com.oracle.determinations.interview.web.common.ApplicationContext;
import com.oracle.determinations.interview.web.common.resources.ApplicationResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ClasspathResourceLoader;
import com.oracle.determinations.interview.web.common.resources.ResourceManager;
import com.oracle.determinations.interview.web.common.templatingengine.TemplatingEngine;
import com.oracle.determinations.mobile.event.InterviewEventListener;
import com.oracle.determinations.mobile.model.InterviewScreen;
import com.oracle.determinations.mobile.model.InterviewSession;
import com.oracle.determinations.mobile.platform.controller.local.MobileSessionContext;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The interview application on the device: the resources and templates the interview pages are
 * built from, the interview now running, and the listeners told of its events. There is one,
 * INSTANCE.
 */
public class MobileApplicationContext implements ApplicationContext {

  /**
   * Created once when the class loads; the private constructor means no other instance can be
   * made.
   */
  public static final MobileApplicationContext INSTANCE = new MobileApplicationContext();

  /**
   * Where the interview resources, templates and configuration are found on the class path: the
   * page template and script of the web view are the application's own, the resources and
   * configuration the web interview library's defaults.
   */
  private static final String RESOURCES_PATH = "interview/resources";
  /**
   * The templates are read from the application's own class-path folder, while resources and
   * configuration come from the other two paths.
   */
  private static final String TEMPLATES_PATH = ".adf/META-INF/opa/resources/templates";
  private static final String CONFIG_PATH = "interview/config";

  private static final String DEFAULT_LOCALE = "en-US";

  /**
   * Each fire loop iterates a snapshot of this copy-on-write list taken when the loop starts. A
   * listener can therefore add or remove listeners during an event without a
   * ConcurrentModificationException, and the change applies from the next event on.
   */
  private final List<InterviewEventListener> listeners = new CopyOnWriteArrayList<InterviewEventListener>();
  /**
   * This one loader is passed to the templating engine and to every resource manager built below.
   */
  private final ApplicationResourceLoader resourceLoader =
    new ClasspathResourceLoader(RESOURCES_PATH, TEMPLATES_PATH, CONFIG_PATH);
  private final PluginRegistry pluginRegistry = new PluginRegistry();
  /**
   * Attachment limits of interviews on the device; there is no customer service connection.
   */
  private final RuntimeConfigurationProperties configuration = new RuntimeConfigurationProperties() {
    // The attachment limits are fixed: 10 MB for one file, 50 MB in all, and names of up to 255
    // characters.
    public int getAttachmentMaxMBSingle() {
      return 10;
    }

    public int getAttachmentMaxMBTotal() {
      return 50;
    }

    public int getAttachmentNameMaxChars() {
      return 255;
    }

    // The OSvC options are all off, and no API version is given.
    public boolean getOSvCAllowDuplicateEmails() {
      return false;
    }

    public boolean getOSvCAsynchronousCheckpoints() {
      return false;
    }

    public String getOSvCConnectAPIVersion() {
      return null;
    }
  };
  private final PolicyModelManager policyModelManager = new PolicyModelManager();
  /**
   * The next three fields stay null until first asked for, and are then built under this object's
   * lock.
   */
  private TemplatingEngine templatingEngine;
  private ResourceManager defaultResourceManager;
  private ResourceManager rulebaseResourceManager;
  /**
   * This field is set only from outside. Until it is set, the fire methods hand listeners null, or
   * a screen wrapper holding null, as the session.
   */
  private InterviewSession activeSession;

  private MobileApplicationContext() {
  }

  /**
   * @return the session context of the interview now running, or null when none was started
   */
  public MobileSessionContext getSessionContext() {
    return activeSession == null ? null : activeSession.getSessionContext();
  }

  /**
   * @return the interview now running, or null when none was started
   */
  public InterviewSession getActiveInterviewSession() {
    return activeSession;
  }

  /**
   * Makes the interview the one the interview page shows.
   */
  public void setActiveInterviewSession(InterviewSession session) {
    this.activeSession = session;
  }

  public void addInterviewEventListener(InterviewEventListener listener) {
    listeners.add(listener);
  }

  public void removeInterviewEventListener(InterviewEventListener listener) {
    listeners.remove(listener);
  }

  public void fireOnStartInterview(InterviewSession session) {
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onStartInterview(session);
      } catch (Exception ex) {
        // A failing listener is logged at severe level and the loop goes on, so listeners later in
        // the list still receive the event. Every fire method below follows the same rule.
        Log.severe(this, ex);
      }
    }
  }

  public void fireOnResumeInterview(InterviewSession session) {
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onResumeInterview(session);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  public void fireBeforeRenderScreen(com.oracle.determinations.interview.engine.screens.InterviewScreen screen) {
    // One mobile wrapper is made per call, pairing the engine's screen with the active session;
    // every listener of that call receives the same wrapper.
    InterviewScreen mobileScreen = new InterviewScreen(screen, activeSession);
    for (InterviewEventListener listener : listeners) {
      try {
        listener.beforeRenderScreen(mobileScreen);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  public void fireOnDataChange(com.oracle.determinations.interview.engine.screens.InterviewScreen screen) {
    InterviewScreen mobileScreen = new InterviewScreen(screen, activeSession);
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onDataChange(mobileScreen);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  public void fireOnInterviewSubmit() {
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onInterviewSubmit(activeSession);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  /**
   * Takes a snapshot of the running interview as it will be at the given goal state, and hands it
   * to the listeners.
   */
  public void fireOnCheckpoint(String goalState) {
    // With no active session, sessionContext is null here and the next line throws a
    // NullPointerException, so an interview must be running.
    MobileSessionContext sessionContext = getSessionContext();
    String currentGoalState = sessionContext.getCurrentGoalState();
    // The given goal state is swapped in only while the snapshot is generated and is then put
    // back. The snapshot records that goal, while the live context keeps the goal of the screen
    // now shown.
    sessionContext.setCurrentGoalState(goalState);
    byte[] snapshot = activeSession.generateSnapshot(true);
    sessionContext.setCurrentGoalState(currentGoalState);
    // Every listener receives the same byte array.
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onCheckpoint(snapshot);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  public void fireOnRestart() {
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onRestart();
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  /**
   * @param url where the interview was left for
   */
  public void fireOnExit(String url) {
    for (InterviewEventListener listener : listeners) {
      try {
        listener.onExit(url);
      } catch (Exception ex) {
        Log.severe(this, ex);
      }
    }
  }

  public RuntimeConfigurationProperties getConfiguration() {
    return configuration;
  }

  public PolicyModelManager getPolicyModelManager() {
    return policyModelManager;
  }

  /**
   * The resource manager of the rulebase, which finds a policy model's own resources before the
   * application's. It is kept for the last rulebase asked for.
   */
  @Deprecated
  public synchronized ResourceManager getResourceManager(InterviewRulebase rulebase) {
    // The test compares rulebase objects by identity, and only the last manager is kept. Asking
    // for rulebase A, then B, then A again therefore builds three managers.
    if (rulebaseResourceManager == null || rulebaseResourceManager.getRulebase() != rulebase) {
      rulebaseResourceManager = new ResourceManager(resourceLoader, getTemplatingEngine(), rulebase);
    }
    return rulebaseResourceManager;
  }

  public synchronized ResourceManager getDefaultResourceManager() {
    if (defaultResourceManager == null) {
      // Unlike the rulebase manager, this one is built once, with no rulebase, and is never
      // replaced.
      defaultResourceManager = new ResourceManager(resourceLoader, getTemplatingEngine());
    }
    return defaultResourceManager;
  }

  public ApplicationResourceLoader getAppResourceLoader() {
    return resourceLoader;
  }

  public PluginRegistry getPluginRegistry() {
    return pluginRegistry;
  }

  public String getDefaultLocale() {
    return DEFAULT_LOCALE;
  }

  public boolean isEnableDebugger() {
    return false;
  }

  /**
   * Interviews on the device never time out, so there is no warning.
   */
  public boolean isTimeoutWarningActive() {
    return false;
  }

  /**
   * Both callers are synchronized on this same object, and the lock is reentrant. The Velocity
   * engine is therefore built and initialized only once, on the first page request.
   */
  private synchronized TemplatingEngine getTemplatingEngine() {
    if (templatingEngine == null) {
      templatingEngine = new VelocityTemplatingEngine(resourceLoader);
    }
    return templatingEngine;
  }

}
