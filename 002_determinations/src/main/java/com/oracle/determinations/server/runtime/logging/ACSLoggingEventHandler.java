/*
 * Records one action-capture log entry for each interview request worth logging, and prepares the
 * client-side logging script for the rendered pages. On a request event it checks that the request
 * is loggable and builds a LogRecord from the request. The subject comes from the authentication
 * plugin or the remembered user id, the verb from the URI action, and the record also carries a
 * salted hash of the user id and the client headers. It stores the record as the request attribute
 * "ACSLogRecord" and puts the session id and script config into the session context. The later ACS
 * log event reads that attribute back and hands it to the action logger, and the render screen
 * event injects a script just before </head> using the stored session id. One shared INSTANCE
 * holds the logger, the encoder and three runtime flags that the hub runtime monitor keeps up to
 * date; getInstance creates it lazily and the servlet destroy event discards it.
 */
package com.oracle.determinations.server.runtime.logging;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.hub.runtime.logging.ActionLogger;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnRenderScreenEvent;
import com.oracle.determinations.interview.web.common.eventmodel.handlers.OnRenderScreenEventHandler;
import com.oracle.determinations.interview.web.common.instrumentation.SessionContextSessionAuthorisedEvent;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionPlugin;
import com.oracle.determinations.interview.web.common.plugins.PlatformSessionRegisterArgs;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.controller.responses.DisplayErrorScreenResponse;
import com.oracle.determinations.util.URI;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.eventmodel.events.OnACSLogEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnDestroyServletEvent;
import com.oracle.determinations.web.platform.eventmodel.events.OnRequestEvent;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnACSLogEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnDestroyServletEventHandler;
import com.oracle.determinations.web.platform.eventmodel.handlers.OnRequestEventHandler;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletPlugin;
import com.oracle.determinations.web.platform.plugins.WebDeterminationsServletRegisterArgs;
import com.oracle.determinations.web.platform.plugins.security.AuthenticationPlugin;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServlet;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletRequest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ACSLoggingEventHandler
    implements OnRequestEventHandler,
    OnACSLogEventHandler,
    OnRenderScreenEventHandler,
    OnDestroyServletEventHandler
{
  /* Logger instance */
  private static final Logger LOGGER = Logger.getLogger(ACSLoggingEventHandler.class);
  /**
   * Named logger used only for the configuration warning raised by validateRuntimeConfiguration.
   */
  private static final Logger OPA_HUB_LOGGER = Logger.getLogger("OPAHubLogger");

  /* Constants */
  private static final Set<String> UNINTERESTING_ACTION_NAME_SET = new HashSet<String>(Arrays.asList("resource", "ping"));
  /**
   * Maps a URI action to the verb written in the log record; getACSVerb logs any action not in
   * this map, or a missing URI, as the startsession verb.
   */
  private static final Map<String, String> LOG_VERB_BY_ACTION_MAP;
  static {
    LOG_VERB_BY_ACTION_MAP = new HashMap<String, String>();
    LOG_VERB_BY_ACTION_MAP.put("startsession", "startsession");
    // Several action names can share one verb, so a JSON start or resume request is logged with
    // the same "startsession" verb as a plain startsession request.
    LOG_VERB_BY_ACTION_MAP.put("JSONStartOrResumeSession", "startsession");
    LOG_VERB_BY_ACTION_MAP.put("JavaScriptSessionsPing", "remotesession");
    LOG_VERB_BY_ACTION_MAP.put("investigate", "investigate");
    LOG_VERB_BY_ACTION_MAP.put("JSONInvestigate", "investigate");
    LOG_VERB_BY_ACTION_MAP.put("document", "document");
  }

  /**
   * Appended to the user id before hashing, so the stored object value is the digest of userId +
   * salt and never the bare id.
   */
  private static final String AGENT_ID_SALT = "AGENT_ID_SALT_PLACEHOLDER";
  /**
   * Read from the query string only on start or resume actions; see getACSInterviewAuthentication.
   */
  private static final String QUERY_PARAM_OPAUSERID = "opauniqueuser";
  /**
   * Session attribute that remembers the query-string user id, so later requests in the same HTTP
   * session that lack the parameter still map to that user.
   */
  private static final String SESSION_ATTRIBUTE_OPAUSERID        = "opa.opauniqueuser";
  /* Constants for headers to persist against the logger */
  private static final String HEADER_FORWARDED_FOR = "X-Forwarded-For";
  /**
   * Header values are copied into the record unchanged; getHeader gives null when a header is
   * absent, and that null is stored as is.
   */
  private static final String HEADER_USER_AGENT    = "User-Agent";
  /**
   * The HTTP request header name is spelled "Referer".
   */
  private static final String HEADER_REFERRER      = "Referer";

  /* End </Head> tag for finding in OPA generated HTML pages */
  protected static final String HTML_END_HEAD = "</head>";

  /* The instance of this class returned when a new instance is requested */
  private static ACSLoggingEventHandler INSTANCE = null;

  // The instance of the ACS ActionLogger linked to this instance
  private final ActionLogger actionLogger;
  /**
   * MD5 digest encoder set by startInstance and used to hash the salted user id; null on the
   * factory object built by the no-argument constructor.
   */
  private final Encoder encoder;

  // Hub Runtime Monitor to retrieve admin runtime properties
  private HubRuntimeMonitor monitor;

  // Runtime property change listener
  private HubRuntimePropertyChangeListener propertyListener;

  // sessions disabled - synchronised with monitor backing property
  private volatile boolean runtimeDisabledForSessions = false;
  // users disabled - synchronised with monitor backing property
  private volatile boolean runtimeDisabledForUsers = false;
  // employees enabled - synchronised with monitor backing property
  private volatile boolean runtimeEnabledForEmployees = false;

  /**
   * Builds the factory object that the platform creates. All its fields are null and it registers
   * no listener, so the event work is done by the shared INSTANCE that getInstance returns, not by
   * this object.
   */
  public ACSLoggingEventHandler()
  {
    LOGGER.debug("Creating factory instance");

    // Set attributes here for good form. Not used
    this.actionLogger = null;
    this.encoder = null;
    this.monitor = null;
    this.propertyListener = null;
  }

  /**
   * Constructor for event handler.
   * @param   actionLogger the configured ACS action logger to be used to log
   *          events.
   * @param   encoder the encoder used to hash user ids.
   */
  protected ACSLoggingEventHandler(ActionLogger actionLogger, Encoder encoder)
  {
    // Both collaborators are final and come from startInstance; the constructor then registers for
    // runtime property changes before any event can arrive.
    this.actionLogger = actionLogger;
    this.encoder = encoder;

    /* Initialise external runtime property listener and switches */
    this.monitor = HubRuntimeMonitor.getInstance();
    this.propertyListener = new ACSLoggingEventHandlerPropertyChangeListener();

    // The monitor returns the current disable properties while registering the listener. With a
    // null map all three flags stay false and no validation runs, and any single property missing
    // from the map also leaves its flag false.
    Map<String, Property> properties = this.monitor.addDisablePropertiesListener(this.propertyListener);
    if (properties!=null)
    {
      // Runtime property present, synchronise flag
      Property disableForSessions = properties.get("runtime_disabled_for_sessions");
      if (disableForSessions != null)
      {
        runtimeDisabledForSessions = disableForSessions.getBooleanValue();
      }

      Property disableForUsers = properties.get("runtime_disabled_for_users");
      if (disableForUsers != null)
      {
        runtimeDisabledForUsers = disableForUsers.getBooleanValue();
      }

      Property enableForEmployees = properties.get("runtime_enabled_for_employees");
      if (enableForEmployees != null)
      {
        runtimeEnabledForEmployees = enableForEmployees.getBooleanValue();
      }
      // Runs only after all three flags are read, so the warning reflects the combined starting
      // state and not a partly loaded one.
      validateRuntimeConfiguration();
    }
  }

  /**
   * Tidy up configured logger instance.
   */
  private void shutdown()
  {
    // Ensure the ACS Logger is disconnected
    if (actionLogger != null)
    {
      // The logger is shut down first. The listener is then removed using the same reference that
      // was registered, and the fields are nulled so a second shutdown does nothing.
      actionLogger.shutdown();
    }

    // disable runtime listener
    if (this.monitor != null)
    {
      if (this.propertyListener != null)
      {
        // Without this removal the monitor would keep calling notify on a discarded handler.
        this.monitor.removeDisabledProperties(this.propertyListener);
        this.propertyListener = null;
      }
      this.monitor = null;
    }
  }

  /**
   * Creates the shared instance, with its ACS action logger and encoder, if
   * none exists yet.
   */
  protected static final synchronized void startInstance()
  {
    // The method is synchronized and re-checks INSTANCE, so concurrent getInstance calls that both
    // saw null still create only one handler.
    if (INSTANCE==null)
    {
      LOGGER.debug("Initialising ACS logging event handler");
      try
      {
        // Initialise the ACS Action Logger and Encoder for the factory
        ActionLogger actionLogger = ActionCaptureServiceActionLogger.getInstance();
        // This digest encoder later hashes userId + AGENT_ID_SALT in buildLogRecord.
        Encoder encoder = EncoderFactory.getMDEncoder("MD5");

        // The class exposed from the application is a factory instance of this
        INSTANCE = new ACSLoggingEventHandler(actionLogger, encoder);
      }
      catch (Exception ex)
      {
        LOGGER.error("Could not initialise ActionLoggingServiceLogger for new instance", ex);
        // INSTANCE stays null on failure, so the next getInstance call tries to start it again and
        // fails the same way until the logger can be created.
        throw new RuntimeException("Could not initialise ActionLoggingServiceLogger for new instance", ex);
      }
    }
  }

  /**
   * Shuts down and discards the shared instance, if one exists.
   */
  protected static final synchronized void stopInstance()
  {
    if (INSTANCE!=null)
    {
      LOGGER.debug("Shutting down ACS logging event handler");

      // Tidy up the factory instance
      INSTANCE.shutdown();
      // After this, a later getInstance builds a fresh handler with a new listener registration.
      INSTANCE = null;
    }
  }

  /**
   * Get the pseudo factory method for creating a logger.
   * Method returns an existing instance of a logger. The instance is
   * represented by the object on which this ACS listener is called.
   * (The pseudo factory has an instance in order to provide the instance method
   * for getInstance().
   */
  public WebDeterminationsServletPlugin getInstance(WebDeterminationsServletRegisterArgs servletArgs)
  {
    // The register arguments are ignored; every caller gets the same shared handler.
    if (INSTANCE == null)
    {
      startInstance();
    }
    return INSTANCE;
  }

  /**
   * Get the pseudo factory method for creating a logger.
   * Method returns an existing instance of a logger. The instance is
   * represented by the object on which this ACS listener is called.
   * (The pseudo factory has an instance in order to provide the instance method
   * for getInstance().
   */
  public PlatformSessionPlugin getInstance(PlatformSessionRegisterArgs sessionArgs)
  {
    // Returns the same INSTANCE as the servlet overload, so one object serves both the servlet
    // events and the session events.
    if (INSTANCE == null)
    {
      startInstance();
    }
    return INSTANCE;
  }

  /**
   * Called from the ACS log handler with the encoded user id as the access key, only when the
   * record carries one.
   */
  protected void logSessionAuthorisedEvent(SessionContext sessionContext, String accessKey)
  {
    SessionContextSessionAuthorisedEvent scsAuthEvent =
            new SessionContextSessionAuthorisedEvent(sessionContext, accessKey);
    InstrumentationUtils.log(sessionContext, scsAuthEvent);
  }

  // Test whether the ACS action logger is enabled
  protected boolean isEnabled()
  {
    // Every handler except servlet destroy checks this first, so disabling the action logger stops
    // record building, logging and script injection together.
    if (!this.actionLogger.isEnabled())
    {
      return false;
    }
    return true;
  }

  // Test whether logging is required for the specified request
  protected boolean isLoggable(OnACSLogEvent acsEvent)
  {
    // Skips error screens, any response code other than 200, and the "resource" and "ping"
    // actions. For example, a 200 response for "ping" gives false, while a 200 response for
    // "investigate" gives true.
    if (acsEvent.getResponse() instanceof DisplayErrorScreenResponse ||
        acsEvent.getResponse().getResponseCode() != 200)
    {
      return false;
    }
    else
    {
      if (UNINTERESTING_ACTION_NAME_SET.contains(acsEvent.getAction()))
      {
        return false;
      }
      else
      {
        return true;
      }
    }
  }

  /**
   * Only a WebDeterminationsServletRequest that has an interview URI can pass. This guarantees
   * that the cast in buildLogRecord and the uri.getAction() call in getACSInterviewAuthentication
   * never see a missing URI.
   */
  protected boolean isLoggable(OnRequestEvent requestEvent)
  {
    if (requestEvent.getHttpRequest() instanceof WebDeterminationsServletRequest)
    {
      // Not sure why an HttpServletRequest doesn't have this method, but use
      // cast to give us access
      WebDeterminationsServletRequest wdReq = (WebDeterminationsServletRequest)requestEvent.getHttpRequest();

      // Don't log any requests for 'resource' type requests
      URI uri = wdReq.getInterviewRequestURI();
      if (uri != null)
      {
        String uriAction = uri.getAction();
        if (UNINTERESTING_ACTION_NAME_SET.contains(uriAction))
        {
          return false;
        }
        else
        {
          return true;
        }
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  /*
   * Build the log record to be persisted against the request.
   * Method must analyse (and must only be called if/when) the request is
   * loggable.
   */
  protected LogRecord buildLogRecord(WebDeterminationsServlet servlet,
      OnRequestEvent requestEvent)
  {
    // This cast holds only because handleEvent called isLoggable first, as the method comment
    // requires.
    WebDeterminationsServletRequest wdReq = (WebDeterminationsServletRequest)requestEvent.getHttpRequest();

    // The subject, verb and session id are gathered before the try block, so only the encoding
    // step below turns into the wrapped HubEncodingException.
    ACSInterviewAuthentication interviewAuth = getACSInterviewAuthentication(servlet, wdReq);
    String verb = getACSVerb(wdReq);
    // Creates and stores the ACS session id on the HTTP session if none exists yet; the same id is
    // later placed in the session context attributes.
    String sessionId = getACSSessionId(wdReq);

    // Hashing the user id is the only step that can throw HubEncodingException. With no user id
    // the object value is null, and that null later decides whether the session authorised event
    // is logged.
    try
    {
      /* Build a new log record specifically for this request - separate to
       * the object that is logged
       */
      LogRecord logRecord = new LogRecord(ACSUtils.PRODUCT_WEB_DETERMINATIONS,
          "12.2.9.963",
          interviewAuth.getSubject(),
          verb);

      // Rulebase name/path will be in the interview URI
      URI uri = wdReq.getInterviewRequestURI();
      // Sets the deployment name to the rulebase taken from the interview URI.
      logRecord.setDeploymentName(uri.getRulebase());

      /* Named user access - log the salted hash of the user id, if any */
      logRecord.setObjectValue(interviewAuth.hasUserId()?
          this.encoder.encodeToString(interviewAuth.getUserId() + AGENT_ID_SALT):
          null);
      logRecord.setSessionId(sessionId);

      /* Persist other request details against the log record */
      logRecord.setIpSender(wdReq.getRemoteAddr());
      logRecord.setIpForwardedFor(wdReq.getHeader(HEADER_FORWARDED_FOR));
      logRecord.setUserAgent(wdReq.getHeader(HEADER_USER_AGENT));
      logRecord.setReferrer(wdReq.getHeader(HEADER_REFERRER));
      // By the servlet standard, getRequestURL leaves out the query string, so the opauniqueuser
      // parameter does not appear in the logged URL.
      logRecord.setUrl(wdReq.getRequestURL().toString());
      return logRecord;
    }
    catch (HubEncodingException ex)
    {
      LOGGER.error("Error encoding log action details: " + ex.getMessage(), ex);
      throw new RuntimeException("Error encoding log action details", ex);
    }
  }

  /**
   * Delegates to ACSUtils so that this class and any other caller share one session id per HTTP
   * session.
   */
  protected String getACSSessionId(WebDeterminationsServletRequest wdReq)
  {
    return ACSUtils.getACSSessionId(wdReq.getSession());
  }

  /**
   * Named users are logged as employees only when the runtime is enabled for
   * employees and disabled for users.
   */
  private boolean isRuntimeEnabledForEmployees()
  {
    // For example, if employees are enabled but users are not disabled, this returns false, so
    // named users are still logged under the opa-user subject.
    return this.runtimeEnabledForEmployees &&
        this.runtimeDisabledForUsers;
  }

  private void validateRuntimeConfiguration()
  {
    // Only logs a warning and changes no flag; it is called from the constructor and after each
    // users or employees property change.
    if (this.runtimeEnabledForEmployees && !this.runtimeDisabledForUsers)
    {
      OPA_HUB_LOGGER.warn("Invalid system configuration." +
          "Runtime must be disabled for users if it is enabled for employees.");
    }
  }

  protected ACSInterviewAuthentication getACSInterviewAuthentication(
      WebDeterminationsServlet servlet,
      WebDeterminationsServletRequest wdReq)
  {
    URI uri = wdReq.getInterviewRequestURI();

    // The secure path takes the identity from the authentication plugin. A missing plugin, a null
    // identity or a blank identity falls back to the plain interview subject with no user id.
    if (wdReq.hasSecureParam())
    {
      /* Check the authenticated user. If we don't detect one from the
       * authentication plugin, then log as a plain interview
       */
      AuthenticationPlugin authPlugin = servlet.getAuthenticationPlugin();
      String authId;
      if (authPlugin == null)
      {
        authId = null;
      }
      else
      {
        authId = authPlugin.getAuthorisedIdentity(wdReq);
      }
      if (authId != null && authId.trim().length() > 0)
      {
        // Gives the subject "agent-interview", with the authenticated identity as the user id.
        return new ACSInterviewAuthentication(ACSUtils.SUBJECT_AGENT_INTERVIEW,
            authId);
      }
      else
      {
        return new ACSInterviewAuthentication(ACSUtils.SUBJECT_INTERVIEW);
      }
    }
    else
    {
      // Relies on the caller having passed isLoggable, which ensures uri is not null here.
      String uriAction = uri.getAction();
      if(uriAction.equals("startsession") ||
         uriAction.equals("resumesession") ||
         uriAction.equals("JSONStartOrResumeSession"))
      {
        // Use opa user id from the query string, if present.
        String userId = wdReq.getParameterMap().containsKey(QUERY_PARAM_OPAUSERID) ?
            (String)wdReq.getSimplifiedParameterMap().get(QUERY_PARAM_OPAUSERID):null;

        // The parameter is read only if it is in the parameter map. A blank value is not stored
        // and falls through to the session lookup below, so a user id remembered earlier in the
        // session still applies.
        if (userId != null && userId.trim().length() > 0)
        {
          // Logged into session so store to session for consecutive AJAX requests
          wdReq.getSession().setAttribute(SESSION_ATTRIBUTE_OPAUSERID, userId);

          // Interview application user logged as named user
          String subject = this.isRuntimeEnabledForEmployees()?
              ACSUtils.SUBJECT_EMPLOYEE_INTERVIEW:
              ACSUtils.SUBJECT_OPA_USER_INTERVIEW;
          return new ACSInterviewAuthentication(subject, userId);
        }
        // else drop to below for a default return
      }

      /*
       * Try and ensure all actions performed in a user session are associated
       * to the implied user.
       */
      String userId = (String)wdReq.getSession().getAttribute(SESSION_ATTRIBUTE_OPAUSERID);
      // Later requests in the session use the remembered id. For example,
      // startsession?opauniqueuser=abc stores "abc", and a following JSONInvestigate request
      // without the parameter is logged with "abc" and the opa-user or employee subject.
      if (userId != null && userId.trim().length() > 0)
      {
        // Interview application user logged as named user
        String subject = this.isRuntimeEnabledForEmployees()?
            ACSUtils.SUBJECT_EMPLOYEE_INTERVIEW:
            ACSUtils.SUBJECT_OPA_USER_INTERVIEW;
        return new ACSInterviewAuthentication(subject, userId);
      }
      // Neither an authenticated identity nor a remembered user id was found, so the request is
      // logged anonymously as "interview".
      return new ACSInterviewAuthentication(ACSUtils.SUBJECT_INTERVIEW);
    }
  }

  protected String getACSVerb(WebDeterminationsServletRequest wdReq)
  {
    URI uri = wdReq.getInterviewRequestURI();
    // A null URI looks up the null key, which this HashMap does not contain, so it gets null like
    // an unknown action. For example, "resumesession" is not in the map and becomes startsession.
    final String verbFound = LOG_VERB_BY_ACTION_MAP.get(uri != null ? uri.getAction() : null);
    final String verb = verbFound == null ?
      ACSUtils.VERB_STARTSESSION : verbFound;
    return verb;
  }

  /**
   * Handle request events.
   * In the request event (prior to processing) we have the data to build
   * an ACS log record.
   */
  public void handleEvent(Object sender, OnRequestEvent event)
  {
    try
    {
      // The record is built only when both gates pass; otherwise nothing is stored, and the ACS
      // log handler later finds no record.
      if (this.isEnabled() && this.isLoggable(event))
      {
        WebDeterminationsServlet servlet = (WebDeterminationsServlet)sender;
        WebDeterminationsServletRequest wdReq = (WebDeterminationsServletRequest)event.getHttpRequest();

        // Generate log records we intend to store
        LogRecord logRecord = this.buildLogRecord(servlet, event);

        /*
         * Store the log record against the request for the ACS log event
         */
        wdReq.setAttribute("ACSLogRecord", logRecord);

        /*
         * Store the initial client-side script parameters in the session for
         * later injection into the page by the render screen event handler.
         */
        LocalSessionContext localSessionContext =
            (LocalSessionContext) event.getSessionContext();
        // The record is stored on the request even without a session context. Only the session
        // attributes are then skipped, which also leaves the render handler without a session id.
        if (localSessionContext != null)
        {
          /*
           * The ACS Session-ID is made available as an attribute and in the
           * client-side script.
           */
          String sessionID = logRecord.getSessionId();

          // Store values as session attributes.
          Map<String, String> sessionAttrs = localSessionContext.getSessionAttributes();
          // This key must match the one read by the render handler, the marker that ACSPrintWriter
          // watches for, and the HTTP session attribute name used in ACSUtils.
          final String ACSKEY_SESSIONID = "opa.ACS-Session-ID";
          final String ACSKEY_JSON = "ACSLogJSON";
          final String ACSKEY_URL1 = "ACSLogConfig1";
          final String ACSKEY_URL2 = "ACSLogConfig2";
          sessionAttrs.put(ACSKEY_SESSIONID, sessionID);
          sessionAttrs.put(ACSKEY_JSON, this.actionLogger.generateClientLoggingObject(sessionID, ACSUtils.PRODUCT_WEB_DETERMINATIONS).toString());
          sessionAttrs.put(ACSKEY_URL1, this.actionLogger.generateACSEngagementURL());
          sessionAttrs.put(ACSKEY_URL2, this.actionLogger.generateACSLoggingURL());
          // The map is written back after the puts, whether or not getSessionAttributes returned
          // the live map.
          localSessionContext.setSessionAttributes(sessionAttrs);
        }
        else
        {
          LOGGER.warn("Failed to store ACS session attributes against session " +
              "context. Session context '" + wdReq.getSessionContextId() + "' has not been provided");
        }
      }
    }
    catch (Exception ex)
    {
      // Any failure is logged and rethrown unchecked with the same message, so the request fails
      // instead of going on without logging data.
      LOGGER.error("Failed to prepare session attributes for ACS logging: " + ex.getMessage());
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Handle ACS log event.
   * Logs the record built and stored by the request event.
   */
  public void handleEvent(Object sender, OnACSLogEvent event)
  {
    try
    {
      // Applies the response-based filter, so error screens and non-200 responses are never sent
      // to the action logger even when a record was built.
      if (!this.isEnabled() || !this.isLoggable(event))
      {
        return;
      }

      // The before event should have built the required log record...
      LogRecord logRecord = (LogRecord)event.getRequest().getAttribute("ACSLogRecord");
      // The attribute is present only if the request handler ran, passed its own gates and
      // succeeded for this same request.
      if(logRecord != null)
      {
        actionLogger.logAction(logRecord);

        // A non-null object value means a user id was hashed; that hash becomes the access key of
        // the authorised event.
        if (logRecord.getObjectValue() != null)
        {
          /* The object value is the encoded user name */
          this.logSessionAuthorisedEvent(event.getContext(), logRecord.getObjectValue());
        }
      }
      else
      {
        LOGGER.warn("Failed to log server-side ACS action. Log record not stored " +
            "by request event");
      }
    }
    catch (Exception ex)
    {
      LOGGER.error("Failed to log server-side action: " + ex.getMessage());
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /**
   * Handle render screen event.
   * Injects the client-side logging script before the end of the head tag.
   */
  public void handleEvent(Object sender, OnRenderScreenEvent event)
  {
    try
    {
      // Injection happens only while the action logger is enabled.
      if (!this.isEnabled())
      {
        return;
      }

      /* Retrieve previously stored sessionId attribute from session context */
      LocalSessionContext localSessionContext =
        (LocalSessionContext)sender;
      // The sender is expected to be a LocalSessionContext. The session id comes from the
      // attribute the request handler stored, and a missing or blank id skips injection.
      String ACSKEY_SESSIONID = "opa.ACS-Session-ID";
      String sessionId = (String)localSessionContext.
          getSessionAttributes().get(ACSKEY_SESSIONID);
      if (sessionId==null || sessionId.trim().length() < 1)
      {
        LOGGER.warn("Client-side logging sript not injected. ACS Session ID " +
            "has not been recorded against the session context");
        return;
      }

      StringBuffer pageHTML = new StringBuffer(event.getScreenHTML());
      // The search is case-sensitive, so a page whose tag is written "</HEAD>" is left unchanged
      // with a warning. With "<head><title>x</title></head>", insertPos is the start of "</head>"
      // and the script ends up inside the head.
      int insertPos = pageHTML.indexOf(HTML_END_HEAD);
      if (insertPos >= 0)
      {
        /* Insert the client-side logging script into the page HTML */
        String logScript = this.actionLogger.
            generateClientLoggingScript(sessionId, ACSUtils.PRODUCT_WEB_DETERMINATIONS);
        pageHTML.insert(insertPos, logScript);

        /* Update the buffer */
        event.setScreenHTML(pageHTML.toString());
        if (LOGGER.isDebugEnabled())
        {
          LOGGER.debug("Inserted client-side logging script. Session ID: " + sessionId);
        }
      }
      else
      {
        LOGGER.warn("Client-side logging not injected. Could not find '</head>' " +
            "tag in screen HTML");
      }
    }
    catch (Exception ex)
    {
      LOGGER.error("Failed to inject client-side script: " + ex.getMessage());
      throw new RuntimeException(ex.getMessage(), ex);
    }
  }

  /* Handle dispose event - deconstruct pseudo factory instance */
  public void handleEvent(Object sender, OnDestroyServletEvent event)
  {
     // Whichever object receives the event, only the shared INSTANCE is shut down and cleared.
     stopInstance();
  }

  /**
   * Recognise the changed runtime persisted property
   * @param event the property change event
   */
  public void notify(HubRuntimePropertyChangeEvent event)
  {
    // Each known property updates its volatile flag, so request threads see the new value. Only
    // the users and employees flags take part in validation because only they combine; an unknown
    // name is logged and changes nothing.
    Property property = event.getProperty();
    boolean validationRequired = false;
    if ("runtime_disabled_for_users".equals(property.getName()))
    {
      this.runtimeDisabledForUsers = property.getBooleanValue();
      validationRequired = true;
      LOGGER.warn("runtimeDisabledForUsers set to " + this.runtimeDisabledForUsers);
    }
    else if ("runtime_disabled_for_sessions".equals(property.getName()))
    {
      this.runtimeDisabledForSessions = property.getBooleanValue();
      LOGGER.warn("runtimeDIsabledForSessions set to " + this.runtimeDisabledForSessions);
    }
    else if ("runtime_enabled_for_employees".equals(property.getName()))
    {
      this.runtimeEnabledForEmployees = property.getBooleanValue();
      validationRequired = true;
      LOGGER.warn("runtimeEnabledForEmployees set to " + this.runtimeEnabledForEmployees);
    }
    else
    {
      LOGGER.error("Unknown property in event: " + property.getName());
    }

    if (validationRequired)
    {
      validateRuntimeConfiguration();
    }
  }

  /**
   * Holds the log subject together with an optional user id for one request.
   */
  protected static class ACSInterviewAuthentication
  {
    private final String subject;
    private final String userId;

    protected ACSInterviewAuthentication(String subject, String userId)
    {
      this.subject = subject;
      this.userId = userId;
    }

    protected ACSInterviewAuthentication(String subject)
    {
      this(subject, null);
    }

    protected String getSubject()
    {
      return subject;
    }

    protected boolean hasUserId()
    {
      // A whitespace-only id counts as none, so no hash is computed for it.
      return this.userId != null && this.userId.trim().length() > 0;
    }

    protected String getUserId()
    {
      return userId;
    }
  }

  /**
   * Forwards monitor callbacks to the outer notify. The same object is kept in propertyListener so
   * shutdown can unregister it.
   */
  private final class ACSLoggingEventHandlerPropertyChangeListener implements HubRuntimePropertyChangeListener
  {
    @Override
    public void notify(HubRuntimePropertyChangeEvent event)
    {
      ACSLoggingEventHandler.this.notify(event);
    }
  }
}
