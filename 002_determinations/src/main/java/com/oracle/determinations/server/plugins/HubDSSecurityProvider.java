/*
 * Decides whether HTTP and SOAP web-service requests to the determinations server may proceed,
 * based on whether the hub marks the web service API as restricted. HTTP GETs pass with an
 * authentication token already stored in the session or, under EXTERNAL_IDCS identity management,
 * with a bearer token or an OAuth code; otherwise they get a login page or an OAuth redirect, and
 * POSTed login forms are checked by user name and password. SOAP calls are checked through their
 * WSS header and, when accepted, recorded with the action logger. Listeners registered with
 * HubRuntimeMonitor in initialise keep the restriction flag, identity mode and connection current
 * and clear the shared UserInfoCache, and destroy removes them.
 */
package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.exception.AuthenticationLockedException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.idcs.IDCSConnection;
import com.oracle.determinations.hub.idcs.InvalidTokenException;
import com.oracle.determinations.hub.idcs.OAuthCallException;
import com.oracle.determinations.hub.idcs.OAuthToken;
import com.oracle.determinations.hub.idcs.OAuthUtil;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.hub.model.IdentityManagement;
import com.oracle.determinations.hub.model.LogRecord;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.runtime.logging.ActionCaptureServiceActionLogger;
import com.oracle.determinations.hub.runtime.logging.ActionLogger;
import com.oracle.determinations.hub.runtime.logging.NullActionLogger;
import com.oracle.determinations.hub.runtime.monitor.HubRuntimeMonitor;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeFeatureSetChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeIdentityManagerChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimePropertyChangeListener;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserEvent;
import com.oracle.determinations.hub.runtime.monitor.event.HubRuntimeUserListener;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.exceptions.MissingResourceException;
import com.oracle.determinations.server.exceptions.ResourceLoadException;
import com.oracle.determinations.server.exceptions.TemplateException;
import com.oracle.determinations.server.security.AuthorisedResponse;
import com.oracle.determinations.server.security.DisplayResponse;
import com.oracle.determinations.server.security.ForbiddenResponse;
import com.oracle.determinations.server.security.HTTPAuthenticationResponse;
import com.oracle.determinations.server.security.RedirectResponse;
import com.oracle.determinations.server.security.WSSUsernameToken;
import com.oracle.determinations.server.security.WSSecurity;
import com.oracle.determinations.util.templating.TemplatingEngine;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.plugins.DestroyablePlugin;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Provides HTTP and WSS authentication. Users must be given the 'Web Service API' role in order to be
 * granted access. If the web service API is not restricted then all requests will
 * be authorised immediately.
 */
public class HubDSSecurityProvider implements DSSecurityProvider, DestroyablePlugin {


    private static final Logger log = Logger.getLogger(HubDSSecurityProvider.class);

    /**
     * Classpath location of the login page, resolved through the classpath resource loader
     * configured on vEngine in initialise.
     */
    public static final String LOGIN_PAGE_TEMPLATE =  "/com/oracle/determinations/server/plugins/LoginPage.vm";

    /**
     * Session attribute that holds the AuthenticationToken once a user has logged in; a GET whose
     * session carries it is authorised without checking credentials again.
     */
    private static final String ODS_AUTHENTICATION_SESSION_KEY =  "opa.ods.Authentication";

    private static final String REQUEST_HEADER_USER_AGENT = "User-Agent";
    private static final String REQUEST_HEADER_REFERRER = "Referer";
    private static final String REQUEST_HEADER_FORWARDED_FOR = "X-Forwarded-For";
    /**
     * Session attribute holding the derived action-log session id, so every interview call within
     * one web-service session is logged under the same id.
     */
    private static final String ACS_SESSION_ID_SESSION_KEY = "opa.ACS-Session-ID";

    // the following are set in initialise
    private IDCSConnection idcsConnection;
    /**
     * Set in initialise from the monitor and updated by idmListener; the token and code paths only
     * work when it is EXTERNAL_IDCS.
     */
    private IdentityManagement identityManagement;
    /**
     * Shared by the token and password paths; cleared on every restriction property change and
     * every runtime user event, so changed permissions or passwords are looked up again.
     */
    private UserInfoCache cache;
    private HubRuntimePropertyChangeListener webServiceAPIListener;
    private HubRuntimeFeatureSetChangeListener assessApiFeatureListener;
    private HubRuntimeUserListener userListener;
    private HubRuntimeIdentityManagerChangeListener idmListener;
    private HubRuntimeMonitor monitor;

    /**
     * When false, every HTTP and WSS request is authorised at once; set by setRestricted from the
     * web_service_api_status property.
     */
    private boolean restricted = false;
    /**
     * Decides the subject and object written for answer and assess calls in doACSLogging.
     */
    private boolean assessApiEnabled = false; // used only for ACS logging.
    /**
     * Null until initialise; initialise replaces it with a NullActionLogger if the real logger
     * cannot start, so later calls need no null check.
     */
    private ActionLogger actionLogger = null;

    private VelocityEngine vEngine;

    @Override
    public DSSecurityProvider getInstance(DSSecurityProviderInitArgs args) {
        // Builds and initialises a fresh instance rather than returning this one, so each caller
        // gets its own cache and its own listeners on the monitor; args are not read.
        HubDSSecurityProvider instance = new HubDSSecurityProvider();
        instance.initialise();
        return instance;
    }

    @Override
    public HTTPAuthenticationResponse authenticateHTTPRequest(HttpServletRequest request, HttpServletResponse response) {
        log.debug("DS Authenticating request " + request.getRequestURI() );
        // Unrestricted servers skip all credential checks, and no session token is created.
        if (!isRestricted()) {
            return new AuthorisedResponse();
        }
        AuthenticationToken auth = null; // if ODS_AUTHENTICATION_SESSION_KEY exists then we've already logged in.
        log.debug("Server is restricted, request method is " + request.getMethod());
        // This mainly concerns the login screen.
        if (request.getMethod().equals("GET")) {
            // Checked first and without creating a session, so a user who already logged in by any
            // of the paths below passes straight through.
            auth = getAuthenticationToken(request);
            if (auth != null) {
                return new AuthorisedResponse();
            } else if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                // test the request header
                String accessToken = WebUtil.getAccessTokenFromRequestHeader(request);
                // A bearer token in the header decides the request on its own: an invalid one
                // gives Forbidden rather than falling back to the code or redirect path.
                if (accessToken != null) {
                    // The session is created here if absent, so a valid token also leaves a
                    // session token for later GETs.
                    boolean authorized = authenticateToken(accessToken, request.getSession());
                    if (authorized) {
                        return new AuthorisedResponse();
                    } else {
                        return new ForbiddenResponse();
                    }
                }
                // A code parameter means the browser is coming back from the OAuth provider.
                String code = OAuthUtil.getCodeParam(request);
                if (code != null) {
                    if (authenticateCode(code, request)) {
                        // After a successful exchange the browser is sent back to the same URL
                        // without the code parameter; the session now holds a token, so that next
                        // GET is authorised at the session check above.
                        return new RedirectResponse(WebUtil.removeParameterFromUrl(request.getRequestURL().toString(), "code"));
                    } else {
                        return new ForbiddenResponse();
                    }
                } else if (response != null) {
                    // With no code yet, the browser is sent to the OAuth authorisation endpoint
                    // built from idcsConnection.
                    return new RedirectResponse(OAuthUtil.getRedirectToOAuthUri(idcsConnection, request, response, "-ods"));
                }
                // Reached only when response is null, as through the single-argument overload.
                return new ForbiddenResponse();
            } else {
                log.debug("Redirecting to login page");
                // Rebuilds the requested address so the login form can return there; for example
                // URI /ctx/page with query a=1 gives /ctx/page?a=1, and a null or empty query
                // gives just /ctx/page.
                String targetUrl = request.getRequestURI() + (request.getQueryString() != null && request.getQueryString().length() > 0? "?" + request.getQueryString(): "");
                return new DisplayResponse(writeLoginPage(request, targetUrl), "text/html");
            }
        }
        // POST
        else if (request.getParameter("formName") != null) { // login form submitted

            // A POST carrying formName is the submission of the login page written by
            // writeLoginPage.
            log.debug("Checking login");
            String targetUrl = request.getParameter("targetUrl");
            String userName = request.getParameter("userName");
            String password = request.getParameter("password");

            // Lowercasing lets one check catch both %0D and %0d; the target must start with the
            // context path so the redirect stays in this application, and raw or encoded CR and LF
            // are refused so they never reach the redirect.
            String lowerRedirect = targetUrl.toLowerCase();
            if (!targetUrl.startsWith(request.getContextPath()) ||
                    lowerRedirect.contains("%0d") ||
                    lowerRedirect.contains("%0a") ||
                    lowerRedirect.contains("\r")||
                    lowerRedirect.contains("\n")){
                log.error("bad target redirect url provided: " + targetUrl);
                // A bad target aborts with an exception instead of a Forbidden response.
                throw new IllegalArgumentException("The request contains invalid parameters");
            }

            // Passing the session, created here if needed, makes a successful login store a
            // session token so the redirected GET is authorised.
            if (authenticatePassword(userName, password, request.getSession())) {
                return new RedirectResponse(targetUrl);
            }
            else {
                return new ForbiddenResponse();
            }
        }
        // POSTs without a formName parameter are returned as authorised by this method.
        return new AuthorisedResponse();
    }

    @Override
    public boolean validateWSS(WSSecurity securityHeader, ServiceRequest request, String deploymentName) {
        // Same short-circuit as the HTTP path; no action is logged when the API is unrestricted.
        if (!isRestricted()) {
            return true;
        }
        if (securityHeader == null) {
            return false; // did not receive a security header.
        }
        boolean isAuthorised = false;
        // A binary token is used only under EXTERNAL_IDCS; otherwise a UsernameToken, if present,
        // is tried, and a header with neither is refused.
        if (securityHeader.getBinarySecurityToken()!= null && identityManagement == IdentityManagement.EXTERNAL_IDCS) {
            // No session exists for SOAP calls, so only the cache records the successful check.
            isAuthorised = authenticateToken(securityHeader.getBinarySecurityToken().getToken(), null);
        }
        else if (securityHeader.getToken() != null) {
            WSSUsernameToken token = securityHeader.getToken();
            String userName = token.getUsername();
            String passwordType = token.getPasswordType();
            // The password type must match exactly; digest or any other type is refused.
            if (passwordType.equals("wsse:PasswordText")) {
                isAuthorised = authenticatePassword(userName, token.getPassword(), null);
            }
            else {
                // only plain text passwords are accepted for UsernameToken
                isAuthorised = false;
            }
        }
        if (isAuthorised) {
            // Only accepted calls are logged; an exception from the logger propagates out of this
            // method.
            doACSLogging(request, deploymentName);
        }
        return isAuthorised;

    }

    private boolean isRestricted() {
        return restricted;
    }

    /**
     * Accepts an access token if a non-expired cache entry holds it, otherwise validates it
     * remotely and requires the Web Service API role before caching it.
     */
    private boolean authenticateToken(String token, HttpSession session) {
        if (identityManagement != IdentityManagement.EXTERNAL_IDCS) {
            return false;
        }
        if(token == null){
            return false;
        }
        UserInfo info = cache.getByToken(token);
        // A cache hit skips both the remote validation and the role check, which were done when
        // the entry was added.
        if (info != null && !info.isExpired()) {
            return true;
        }
        try {
            // Validation failures surface as InvalidTokenException and are caught below, so the
            // method returns false.
            OAuthToken oAuthToken = idcsConnection.getTokenValidator().validateAccessToken(token,true, "determinations-server");
            String identifier = oAuthToken.getSubject();
            // Resolving the subject also records a login for that user with the user service.
            AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
            if (client.getPermissions().hasRole("Web Service API")) {
                // The cache entry carries the token's own expiry time in milliseconds, alongside
                // the subject and token.
                cache.addInfo(new UserInfo(identifier, token, oAuthToken.getExpiryDate().getTime()));
                    if (session != null) {
                // Only HTTP callers pass a session; storing the token lets later GETs skip the
                // header check.
                setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                }
                return true;
            } else {
                return false;
            }
        } catch (InvalidTokenException e) {
            log.info("Invalid token " + e.getMessage());
        } catch (HubRuntimeException | LoginFailedException e) {
            log.error("Error checking user", e);
        }
        return false;
    }

    /**
     * Completes the OAuth code flow: the nonce from the state cookie is used to validate the
     * returned tokens, the user must hold the Web Service API role, and the result is cached and
     * stored in the session.
     */
    private boolean authenticateCode(String code, HttpServletRequest request) {
        if (identityManagement != IdentityManagement.EXTERNAL_IDCS) {
            return false;
        }
        try {
            String[] state = WebUtil.getOAuthStateFromCookie(request);
            String nonce = state[0];
            // Without a nonce in the state cookie the code cannot be validated, so it is refused.
            if (nonce == null) {
                return false;
            }
            OAuthToken[] tokens = OAuthUtil.validateOIDC(idcsConnection, nonce, request);
            // The second element of the validated pair is treated as the access token; its subject
            // identifies the user.
            OAuthToken accessToken = tokens[1];
            String identifier = accessToken.getSubject();
            AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
            if (!client.getPermissions().hasRole("Web Service API")) {
                return false;
            }
            cache.addInfo(new UserInfo(client.getIdentifier(), accessToken.getToken(), accessToken.getExpiryDate().getTime()));
            // getSession(true) makes sure a session exists, so the redirect issued by the caller
            // lands on an authorised GET.
            setAuthenticationToken(request.getSession(true), AuthenticationToken.makeTokenForUser(client));
            return true;
        } catch (InvalidBase64DataException | OAuthCallException | IOException | HubRuntimeException | LoginFailedException e) {
            log.error("Could not log in via authCode", e);
        }
        return false;
    }

    /**
     * Checks a user name and password, using the cache when it can: a non-expired entry is
     * compared with the encoder, otherwise the user service authenticates and the encoded password
     * is cached for later calls.
     */
    private boolean authenticatePassword(String identifier, String password, HttpSession session){
        try {
            UserInfo userInfo = cache.getByIdentifier(identifier);
            // try to authenticate based on password, store info in cache if it's not already there
            if (userInfo!=null && !userInfo.isExpired()) {
                // The cache keeps only the encoded password, so the supplied plain text is
                // compared through the same encoder that produced it.
                if (ServiceLocator.getInstance().getEncoderService().getEncoder().compare(userInfo.getPassword(), password)) {
                    if (session != null) {
                        // The user service is only called on a cache hit when a session needs a
                        // token; SOAP calls with a cached user make no remote call.
                        AuthenticationEntity client = ServiceLocator.getInstance().getUserService().getAuthEntityAndRecordLogin(identifier);
                        setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                    }
                    return true;
                } else {
                    return false;
                }
            } else {

                // Throws LoginFailedException or AuthenticationLockedException on bad or locked
                // credentials, both handled below as a refusal.
                AuthenticationEntity client = ServiceLocator.getInstance().getUserService().authenticateAndGetClient(identifier, password);
                // check permissions
                if (!client.getPermissions().hasRole("Web Service API")) {
                    // Users without the role are refused and not cached, so their next attempt
                    // goes to the user service again.
                    return false;
                }
                if (session != null) {
                    setAuthenticationToken(session, AuthenticationToken.makeTokenForUser(client));
                }
                // Cached only after the role check, so any entry found by a later cache hit
                // belongs to a user who held the role when it was added.
                cache.addInfo(new UserInfo(identifier, ServiceLocator.getInstance().getEncoderService().getEncoder().encodeToString(password)));

            }
        } catch (LoginFailedException e) {
            log.info("Authentication failed for user and password");
            return false;
        } catch (AuthenticationLockedException e) {
            log.info("Authentication failed, locked user " + identifier);
            return false;
        } catch (Exception e) {
            log.error("Authentication failed: ", e);
            // Any other failure, such as a service error, also counts as a refused login rather
            // than propagating.
            return false;
        }
        return true;
    }

    /**
     * Renders the Velocity login page with the context path and target URL, mapping template
     * errors to the server's resource and template exceptions.
     */
    private String writeLoginPage(HttpServletRequest request, String targetUrl){
        VelocityContext templateContext = new VelocityContext();
        String contextPath = request.getContextPath();
        // Normalises the path to end in a slash: /ctx becomes /ctx/, while / stays /.
        templateContext.put("contextPath", contextPath.endsWith("/")? contextPath:contextPath + "/");
        // The target URL goes into HTML, so it passes through sanitiseText before reaching the
        // template.
        templateContext.put("targetUrl", WebUtil.sanitiseText(targetUrl));
        Template velocityTemplate;
        try {
            velocityTemplate = vEngine.getTemplate(LOGIN_PAGE_TEMPLATE);
        }
        catch (ResourceNotFoundException ex) {
            // A missing template and other load failures are reported as distinct exception types.
            throw new MissingResourceException(LOGIN_PAGE_TEMPLATE, ex);
        }
        catch (Exception ex) {
            throw new ResourceLoadException(LOGIN_PAGE_TEMPLATE, ex);
        }

        // Process the template
        StringWriter writer = new StringWriter();
        try {
            velocityTemplate.merge(templateContext, writer);
        }
        catch (Exception ex) {
            log.error("Error processing template:'" + velocityTemplate.getName() + "'", ex);
            throw new TemplateException(ex.getMessage(), ex);
        }
        return writer.toString();
    }

    /**
     * Creates the cache, listeners and template engine, attaches the listeners to the
     * HubRuntimeMonitor and starts the ACS logger.
     */
    @Override
    public void initialise() {
        log.info("Initializing DSSecurityProviderImpl");
        cache = new UserInfoCache();
        monitor = HubRuntimeMonitor.getInstance();
        // Every property event goes through setRestricted, which also empties the cache.
        webServiceAPIListener = new HubRuntimePropertyChangeListener() {
            @Override
            public void notify(HubRuntimePropertyChangeEvent event) {
                setRestricted(event.getProperty());
            }
        };

        userListener = new HubRuntimeUserListener() {
                    @Override
                    public void notify(HubRuntimeUserEvent event) {
                        // Delegates to the outer private notify, which clears the cache.
                        HubDSSecurityProvider.this.notify(event);
                    }
                };
        assessApiFeatureListener = new HubRuntimeFeatureSetChangeListener() {

                    @Override
                    public void notify(HubRuntimeFeatureSetChangeEvent event) {
                        setAssessApiEnabled(event.getFeatureSet());
                    }
        };

        // On a mode change the connection is fetched only for EXTERNAL_IDCS; when switching away
        // the old connection is left in place, and the token and code methods refuse on their mode
        // check.
        idmListener = new HubRuntimeIdentityManagerChangeListener() {
                    @Override
                    public void notify(HubRuntimeIdentityManagerChangeEvent event) {
                        identityManagement = event.identityManagement;
                        if (event.identityManagement == IdentityManagement.EXTERNAL_IDCS) {
                            try {
                                idcsConnection = ServiceLocator.getInstance().getIdentityManagementService()
                                        .getIDCSConnection();
                            } catch (HubRuntimeException e) {
                                // A failure here is thrown from the listener callback, not from
                                // initialise.
                                throw new RuntimeException("Error initializing DSRESTSecurityProvider", e);
                            }
                        }
                    }
                };

        // velocity
        Properties velocityProperties = new Properties();
        //set it to use Log4j
        velocityProperties.put("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
        // Velocity's own log output is routed through log4j under the TemplatingEngine logger.
        velocityProperties.put("runtime.log.logsystem.log4j.logger", TemplatingEngine.class.getName());
        // Set up the classpath resource loader
        velocityProperties.put("resource.loader", "classpath");
        // Templates are found on the classpath, which is what LOGIN_PAGE_TEMPLATE expects.
        velocityProperties.put("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        vEngine = new VelocityEngine(velocityProperties);
        // end velocity
        Property webServiceApiProperty = monitor.addWebServiceApiPropertiesListener(webServiceAPIListener);
        log.info("Attached webServiceAPIListener to HubRuntimeMonitor. " +
                "initial property value = " + webServiceApiProperty);
        // Registering returns the current property value, which is applied at once so restriction
        // is correct before any change event arrives.
        setRestricted(webServiceApiProperty);
        monitor.addRuntimeUserListener(userListener);
        log.info("Attached runtimeUserListener to HubRuntimeMonitor");
        HubFeatureSet featureSet = monitor.addHubFeatureSetChangeListener(assessApiFeatureListener);
        log.info("Attached batchApiFeatureListener to HubRuntimeMonitor.");
        // The current feature set is applied the same way, as is the identity mode on the next
        // line.
        setAssessApiEnabled(featureSet);
        identityManagement = monitor.addIdentityManagementChangeListener(idmListener);
        if (identityManagement == IdentityManagement.EXTERNAL_IDCS) {
            try {
                idcsConnection = ServiceLocator.getInstance().getIdentityManagementService()
                        .getIDCSConnection();
            } catch (HubRuntimeException e) {
                throw new RuntimeException("Error getting IDCSConnection", e);
            }
        }

        // ACS logging
        try {
            // Any Throwable, including errors, falls back to a NullActionLogger, so initialise
            // still completes.
            actionLogger = ActionCaptureServiceActionLogger.getInstance();
            log.warn("Started logging service for determinations-server");
        } catch (Throwable t) {
            actionLogger = new NullActionLogger();
            log.error("Could not initialise ACS logger for new instance", t);
        }
    }

    /**
     * Only the web_service_api_status property changes state: restricted becomes true only when
     * its integer value is 1, so a null or any other value leaves the API open, and the cache is
     * emptied each time. A null or differently named property is logged and ignored.
     */
    private void setRestricted(Property webApiProperty){
        if (webApiProperty != null && webApiProperty.getName().equals("web_service_api_status")) {
            log.info("notify web_service_api_status property change value = "
                    + webApiProperty.getIntegerValue());
                restricted =  webApiProperty.getIntegerValue()!= null && webApiProperty.getIntegerValue() == 1;
                log.info("Clearing cached info");
            cache.clear();
        } else {
            log.error(
                    "Unexpected property " + webApiProperty + ". Expected " + "web_service_api_status");
        }
        }

    /**
     * Updates the flag and logs only when the Assess API setting differs from the current value.
     */
    private void setAssessApiEnabled(HubFeatureSet featureSet) {
        if (assessApiEnabled != featureSet.isEnabledAssessAPI())
             {
                log.info("Feature setting change detected. Assess API feature enabled = " +
                        featureSet.isEnabledAssessAPI());
                assessApiEnabled = featureSet.isEnabledAssessAPI();
            }
        }

    /**
     * Any runtime user event drops all cached users so the next request rechecks credentials and
     * roles.
     */
    private void notify(HubRuntimeUserEvent event) {
        log.info("HubRuntimeUserEvent fired. Clearing cached info");
        cache.clear();
    }

    /**
     * Writes one action-log record for interview, GetAnswer and Assess SOAP calls; other actions
     * return without logging. The interview prefix is tested first, and GetAnswer under the answer
     * prefix is tested before the general Assess rule, so an answer action ending in Assess falls
     * through to the third branch.
     */
    private void doACSLogging(ServiceRequest request, String deploymentName) {

        if (actionLogger.isEnabled()) {
            String soapAction = request.getSoapAction();

            String sessionId;
            String subject;
            String verb;
            String object;

            if (soapAction.startsWith("http://oracle.com/determinations/server/interview"))
            {
                // The id is derived once per web-service session and stored there, so every
                // interview call in that session shares it.
                sessionId = (String)request.getSessionAttribute(ACS_SESSION_ID_SESSION_KEY);
                if (sessionId == null)
                 {
                    // Removing the dashes leaves a 32-character hexadecimal id.
                    sessionId = UUID.
                            nameUUIDFromBytes(request.getSessionId().getBytes()).
                            toString().replace("-",""); // MD5-based UUID of the session id
                    request.setSessionAttribute(ACS_SESSION_ID_SESSION_KEY, sessionId);
                }
                subject = "web-service";
                verb = "interview";
                object = null;
            }
            else if (soapAction.startsWith("http://oracle.com/determinations/server/answer") &&
                    soapAction.endsWith("GetAnswer"))
            {
                // Answer and assess calls are independent, so each gets a fresh random id.
                sessionId = UUID.randomUUID().toString().replace("-","");
                // With the Assess API feature on, the record names the assessment API and sets
                // object One; otherwise it is logged as a plain web-service call with no object.
                subject = assessApiEnabled ? "assessment-api" : "web-service";
                verb = "answer";
                object = assessApiEnabled ? "One" : null;
            }
            else if (soapAction.startsWith("http://oracle.com/determinations/server") &&
                    soapAction.endsWith("Assess"))
            {
               sessionId = UUID.randomUUID().toString().replace("-","");
                subject = assessApiEnabled ? "assessment-api" : "web-service";
                verb = "assess";
                object = assessApiEnabled ? "One" : null;
            }
            else {
                return;
            }

            // The server name, subject and verb are fixed at construction; the rest comes from the
            // request headers and URL below.
            LogRecord logRecord = new LogRecord("determinations-server", 
                    "12.2.9.963",
                    subject, verb);
            logRecord.setDeploymentName(deploymentName);
            logRecord.setObjectValue(object);
            logRecord.setSessionId(sessionId);
            logRecord.setIpSender(request.getRemoteAddr());
            logRecord.setIpForwardedFor(request.getHeader(REQUEST_HEADER_FORWARDED_FOR));
            logRecord.setUserAgent(request.getHeader(REQUEST_HEADER_USER_AGENT));
            logRecord.setReferrer(request.getHeader(REQUEST_HEADER_REFERRER));
            logRecord.setUrl(request.getRequestURL().toString());
            try {
                actionLogger.logAction(logRecord);
            } catch (Exception ex) {
                log.error("error logging action", ex);
                // A logging failure is rethrown unchecked, so validateWSS fails with an exception
                // instead of returning true.
                throw new RuntimeException(ex);
            }
        }
    }

    private static AuthenticationToken getAuthenticationToken(HttpServletRequest request)
    {
        AuthenticationToken auth = null;
        // getSession(false) keeps unauthenticated GETs from creating sessions; the result is null
        // when there is no session or no stored token.
        HttpSession session = request.getSession(false);

        if (session != null)
        {
            auth = (AuthenticationToken)session.getAttribute(ODS_AUTHENTICATION_SESSION_KEY);
        }

        return auth;
    }

    private static void setAuthenticationToken(HttpSession session, AuthenticationToken auth)
    {
        // Overwrites any earlier token, so the latest successful login wins.
        session.setAttribute(ODS_AUTHENTICATION_SESSION_KEY, auth);
    }

    @Override
    public void destroy() {
        // Removes each listener that initialise registered; the null checks let destroy run on an
        // instance that was never initialised.
        log.warn("destroy() called. removing listeners");
        if (webServiceAPIListener != null) {
            monitor.removeWebServiceAPIPropertyListener(webServiceAPIListener);
        }
        if (userListener != null) {
            monitor.removeRuntimeUserListener(userListener);
        }
        if (assessApiFeatureListener != null) {
            monitor.removeHubFeatureSetChangeListener(assessApiFeatureListener);
        }
        if (idmListener != null) {
            monitor.removeIdentityManagementChangeListener(idmListener);
        }
        if (actionLogger != null) {
            log.warn("Shutting down logging service for determinations-server");
            // Shuts down whichever logger initialise chose, real or null.
            actionLogger.shutdown();
        }
    }

    // without a response no OAuth redirect can be issued
    public HTTPAuthenticationResponse authenticateHTTPRequest(HttpServletRequest request) {
        // Otherwise behaves as the two-argument form; an unauthenticated GET under EXTERNAL_IDCS
        // with no code therefore gets Forbidden.
        return authenticateHTTPRequest(request, null);
    }
}
