package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.DatabasePersistenceService;
import com.oracle.determinations.mobile.HubUpdateService;
import com.oracle.determinations.mobile.Version;
import com.oracle.determinations.mobile.error.HubException;
import com.oracle.determinations.mobile.error.HubPermissionException;
import com.oracle.determinations.mobile.error.HubVersionException;
import com.oracle.determinations.mobile.error.InvalidAccessTokenException;
import com.oracle.determinations.mobile.error.InvalidRefreshTokenException;
import com.oracle.determinations.mobile.event.SyncProgressListener;
import com.oracle.determinations.mobile.model.AssessmentSubmissionFailure;
import com.oracle.determinations.mobile.pages.DownloadProgressPage;
import com.oracle.determinations.mobile.platform.util.Log;
import com.oracle.determinations.util.VersionUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.text.StringUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.java.beans.ProviderChangeListener;
import oracle.adfmf.java.beans.ProviderChangeSupport;
import oracle.adfmf.util.BundleFactory;
import oracle.apps.crm.vertical.cg.ThreadPoolExecutor;

/**
 * The global ADFMF bean that is stored in the application scope as #{applicationScope.integrationBean}. This bean handles overall
 * properties of the application.
 */
public class IntegrationBean {

  /**
   * Name of the key used to retrieve the hub refresh token
   */
  private static final String REFRESH_TOKEN_KEY = "refreshToken";
  
  /**
   * The authentication token key
   */
  private static final String AUTHENTICATION_TOKEN_KEY = "authToken";

  /**
   * Name of the key used to retrieve the username of the currently logged in user
   */
  private static final String USERNAME_KEY = "username";

  /**
   * Name of the HubLogin access token key stored in the hub login success JSON
   */
  public static final String LOGIN_SUCCESS_ACCESS_TOKEN = "OPA-Mobile-AccessToken";

  /**
   * Name of the HubLogin access token expiry time key stored in the hub login success JSON
   */
  public static final String LOGIN_SUCCESS_ACCESS_TOKEN_EXPIRY = "OPA-Mobile-AccessToken-Expiry";

  /**
   * Name of the HubLogin refresh token key stored in the hub login success JSON
   */
  public static final String LOGIN_SUCCESS_REFRESH_TOKEN = "OPA-Mobile-RefreshToken";

  /**
   * Name of the key holding the username in the HubLogin response JSON
   */
  public static final String LOGIN_SUCCESS_USERNAME = "OPA-Mobile-Username";

  /**
   * Key of the session id in the login reply JSON.
   */
  public static final String LOGIN_SUCCESS_SESSION_ID = "OPA-Mobile-Session-ID";
  
  /**
   * Persistence service object used to read setting from the Mobile database
   */
  private DatabasePersistenceService persistenceService;

  /**
   * Update service object used to handle synchronization with the Hub server
   */
  private Object updateService;

  /**
   * Held only in memory; it is not written to appSettings.
   */
  private boolean hubUpdatesAvailable;

  /**
   * Properties stored in the application.properties file maintained by the application. Settings stored here are separate from the ADFMF
   * preferences data structures.
   */
  private Properties appSettings;

  /**
   * Starts false on every app start, even when a refresh token is still stored.
   */
  private boolean loggedIntoHub;

  /**
   * Resource bundle used to read localized messages
   */
  private final ResourceBundle bundle = BundleFactory.getBundle("com.oracle.determinations.mobile.ViewControllerBundle");

  /**
   * OPA server version of the 17D release
   */
  private static final String OPA_VERSION_17D = "12.2.9";

  /**
   * Held only in memory and read by DownloadRunner for the basic login.
   */
  private String hubPassword;

  /**
   * Builds the services and loads stored settings. Failures while reading the hub settings are
   * only logged, so the bean is still created without a refresh token.
   */
  public IntegrationBean() {

    // Initialize the database persistence service and update service
    persistenceService = new DatabasePersistenceService();
    // Assigned before the try block, so updateService is never null even if the code below throws.
    updateService = new HubUpdateService(persistenceService);

    loggedIntoHub = false;

    String hubUrl = null;
    String hubVersion = null;

    // Initialize the model object storing application information
    try {
      hubUrl = getHubURL();
      if (hubUrl != null) {
        // Read only when a hub URL is set. The value is not used afterwards in this constructor.
        hubVersion = getHubVersion();
      }

      // Replaces the instance created above with a fresh one bound to the stored hub URL.
      updateService = new HubUpdateService(persistenceService);
      // Assume that the version has already been validated
      // unless the hub settings have been changed
      ((HubUpdateService) updateService).setHubUrl(getHubURL());

      // Check if we have a refresh token stored
      String storedRefreshToken = getRefreshToken();

      // Check if the refresh token is set (not null or empty)
      if (!StringUtils.isEmpty(storedRefreshToken)) {
        ((HubUpdateService) updateService).setRefreshToken(storedRefreshToken);
      }

    } catch (SQLException ex) {

      Log.severe(this, ex);

    } catch (Exception ex) {

      Log.severe(this, ex);

    }

    // Load the saved application.properties file maintained by the application
    appSettings = PropertiesUtils.loadApplicationProperties();

  }

  /**
   * Sets a flag to indicate whether the user has accepted the Oracle EULA for this application.
   * 
   * @param value true if is EULA accepted
   */
  public void setEulaAccepted(boolean value) {
    // Written to application.properties straight away, so the setting survives a restart.
    appSettings.setProperty("eulaAccepted", Boolean.toString(value));
    PropertiesUtils.writeApplicationProperties(appSettings);
  }

  /**
   * Returns whether or not the user has accepted the Oracle EULA for this application.
   * 
   * @return true if the EULA has been accepted
   */
  public boolean isEulaAccepted() {
    // A missing or unreadable value counts as not accepted.
    boolean isEulaAccepted = "true".equals(appSettings.getProperty("eulaAccepted"));
    return isEulaAccepted;
  }

  /**
   * Returns whether or not the mobile application has been set up with hub parameters
   */
  public boolean isHubInitialized() {
    // Any value other than "true", including a missing one, means not initialized.
    // processSuccessfulLogin then clears the database.
    return "true".equals(appSettings.getProperty("hubInitialized"));
  }

  /**
   * Sets a property to indicate whether or not the application has been set up with hub parameters
   * 
   * @param hubInitialized
   */
  public void setHubInitialized(boolean hubInitialized) {

    // The old value is read before overwriting it, so listeners receive the real transition.
    boolean oldValue = isHubInitialized();
    appSettings.setProperty("hubInitialized", Boolean.toString(hubInitialized));
    PropertiesUtils.writeApplicationProperties(appSettings);
    propertyChangeSupport.firePropertyChange("hubInitialized", oldValue, hubInitialized);
    AdfmfJavaUtilities.flushDataChangeEvent();
   
  }

  /**
   * Returns the Unix timestamp of when the hub has last been synchronized with the application
   */
  public long getHubLastSynced() {
    // Returns -1 when nothing is stored. PrettyDateFormatter.getTimeAgo returns null for this
    // value. A stored string that is not a number throws NumberFormatException.
    String strHubLastSynced = appSettings.getProperty("hubLastSynced");
    if (strHubLastSynced != null && !strHubLastSynced.isEmpty()) {
      return Long.parseLong(strHubLastSynced);
    }
    return -1L;
  }

  /**
   * Updates the last synchronized time of the hub in the application with the given Unix timestamp
   * 
   * @param hubLastSynced
   */
  public void setHubLastSynced(long hubLastSynced) {
    appSettings.setProperty("hubLastSynced", Long.toString(hubLastSynced));
    PropertiesUtils.writeApplicationProperties(appSettings);
  }

  /**
   * Returns the hub URL setting, returns null if not set
   */
  public static String getHubURL() {
    // The EL value is read twice; null maps to null, and any other value is cast to String.
    return AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.url}") == null ? null :
    (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.url}");

  }


  public static void setHubURL(String url) {
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.hub.url}", url);
  }



  public String getHubVersion() {

    return AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.version}") == null ? null :
    (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.hub.version}");

  }

  /**
   * Static variant: asks the stored hub for its version through a separate service and stores it.
   * A HubException is only logged, and the stored version is left unchanged.
   */
  public static void setHubVersion() {
    try {
      HubUpdateService tempUpdateService = new HubUpdateService(new DatabasePersistenceService());
      tempUpdateService.setHubUrl(getHubURL());
      String hubVersion = tempUpdateService.getHubVersion();

      AdfmfJavaUtilities.setELValue("#{preferenceScope.application.hub.version}", hubVersion);
    } catch (HubException e) {
      Log.severe(IntegrationBean.class, e);
    }

  }


  /**
   * Stores a version already fetched, without contacting the hub again.
   */
  private void setHubVersion(String hubVersion) {
    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.hub.version}", hubVersion);
  }


  /**
   * Sets a flag indicating whether there are any new downloadable hub updates available
   * 
   * @param hubUpdatesAvailable
   */
  public void setHubUpdatesAvailable(boolean hubUpdatesAvailable) {
    // Listeners are notified, but unlike the other setters this one does not flush the data change
    // event.
    boolean oldValue = this.hubUpdatesAvailable;
    this.hubUpdatesAvailable = hubUpdatesAvailable;

    propertyChangeSupport.firePropertyChange("hubUpdatesAvailable", oldValue, this.hubUpdatesAvailable);
  }

  /**
   * Returns true if there are hub updates available
   * 
   * @return boolean
   */
  public boolean isHubUpdatesAvailable() {
    return hubUpdatesAvailable;
  }


  /**
   * Returns whether or not the log in screen has been prompted on first launch
   */
  public boolean isLoginPromptedFirstLaunch() {
    return "true".equals(appSettings.getProperty("loginPromptedFirstLaunch"));
  }

  /**
   * Sets a flag that indicates the user has been prompted with the log in screen on first launch
   * 
   * @param promptedForLogin
   */
  public void setLoginPromptedFirstLaunch(boolean promptedForLogin) {
    boolean oldValue = isLoginPromptedFirstLaunch();
    appSettings.setProperty("loginPromptedFirstLaunch", Boolean.toString(promptedForLogin));
    PropertiesUtils.writeApplicationProperties(appSettings);

    propertyChangeSupport.firePropertyChange("loginPromptedFirstLaunch", oldValue, promptedForLogin);
    AdfmfJavaUtilities.flushDataChangeEvent();
   
  }

  /**
   * Sets the application refresh token database key value
   * 
   * @param refreshToken
   * @throws SQLException
   */
  public void setRefreshToken(String refreshToken) throws SQLException {
    // A null value is how logoutFromHub removes the stored token.
    persistenceService.setKeyValue(IntegrationBean.REFRESH_TOKEN_KEY, refreshToken);
  }

  /**
   * Returns the username of the currently logged in user
   * 
   * @return the username
   * @throws SQLException
   */
  public String getUsername() throws SQLException {
    return persistenceService.getKeyValue(IntegrationBean.USERNAME_KEY);
  }

  /**
   * Sets the username of the currently logged in user
   * 
   * @param username
   * @throws SQLException
   */
  public void setUsername(String username) throws SQLException {
    // Reads the previous value so that the change event carries the real old and new values.
    String oldValue = getUsername();
    persistenceService.setKeyValue(IntegrationBean.USERNAME_KEY, username);
    propertyChangeSupport.firePropertyChange("username", oldValue, username);
    AdfmfJavaUtilities.flushDataChangeEvent();
    
  }

  /**
   * Returns the URL refresh token database key value
   * 
   * @return the refresh token
   * @throws SQLException
   */
  public String getRefreshToken() throws SQLException {
    return persistenceService.getKeyValue(IntegrationBean.REFRESH_TOKEN_KEY);
  }


  /**
   * Returns the authentication token
   * @return the authentication token
   * @throws SQLException
   */

  public String getAuthenticationToken() throws SQLException {
    return persistenceService.getKeyValue(IntegrationBean.AUTHENTICATION_TOKEN_KEY);
  }

  /**
   * Sets the authentication token value
   * @param authToken
   * @throws SQLException
   */
  public void setAuthenticationToken(String authToken) throws SQLException {
    persistenceService.setKeyValue(IntegrationBean.AUTHENTICATION_TOKEN_KEY, authToken);
  }
  
  
  /**
   * Returns the overall version of the application as a string.
   * 
   * @return The product version
   */
  public String getAppVersionAsString() {
    // The bundle template takes the product version as argument 0.
    String template = bundle.getString("VersionAsString");
    return MessageFormat.format(template, Version.getVersionAsString());
  }

  /**
   * Returns the SQL persistence service object
   * 
   * @return the database persistence service
   */
  public DatabasePersistenceService getPersistenceService() {
    return persistenceService;
  }

  /**
   * Returns the synchronization service object
   * 
   * @return the hub update service
   */
  public Object getUpdateService() {
    return updateService;
  }

  /**
   * Returns whether the user is currently logged in to the hub or not. Note: This just returns a flag, if login has expired this flag is
   * still true
   * 
   * @return true if is logged in
   */
  public boolean isLoggedIntoHub() {
    return loggedIntoHub;
  }


  /**
   * Set if the user is currently logged in to the hub, should be called when we pass through login on moving to the application dashboard
   * 
   * @param loggedIntoHub
   */
  public void setLoggedIntoHub(boolean loggedIntoHub) {
    // Only an in-memory flag. It is not reset when tokens expire.
    boolean oldVal = this.loggedIntoHub;
    this.loggedIntoHub = loggedIntoHub;
    propertyChangeSupport.firePropertyChange("loggedIntoHub", oldVal, this.loggedIntoHub);
    AdfmfJavaUtilities.flushDataChangeEvent();
   
  }

  /**
   * Logs out of the Hub by clearing the access and refresh tokens held by the update service. Clears the refresh token stored in
   * persistent memory.
   */
  public void logoutFromHub() {
    // Clears the stored refresh token first and then the tokens held by the service. If the SQL
    // write fails, the in-memory tokens and the login flag are left as they were.
    try {

      setRefreshToken(null);

      ((HubUpdateService) updateService).setAccessToken(null, -1L);
      ((HubUpdateService) updateService).setRefreshToken(null);
      
      setLoggedIntoHub(false);

    } catch (SQLException ex) {
      Log.severe(this, ex);
    }
  }


  /**
   * Launches the external Android authentication webview for the user to type in their credentials.
   * 
   * @param hubUrl The hub server URL to authenticate the client (in the format of https://hub.example/opa) with
   * @param elCallbackFunction The EL expression of the JS handler function to handle the successful logon event from within the web view.
   */
  public void launchExternalLogin(String hubUrl, String elCallbackFunction) {
    // A null callback falls back to processSuccessfulLogin on this bean, which takes (hubUrl,
    // JSON), not a single string.
    if (elCallbackFunction == null) {
      // Assume the default callback
      elCallbackFunction = "#{applicationScope.integrationBean.processSuccessfulLogin}";
    }

    // An empty or null URL fails before any network check, and the shared update service is left
    // unchanged.
    if (StringUtils.isEmpty(hubUrl)) {
      throw new AdfException(bundle.getString("MsgMissingHubCredentials"), AdfException.ERROR);
    }

    // Check if a mobile data or WI-FI connection is active
    try {
      // The AdfException thrown here is caught by the handler below, so the user sees
      // MsgNetworkError and not MsgNetworkUnavailable.
      if (!Utils.isNetworkConnectivityAvailable()) {
        throw new AdfException(bundle.getString("MsgNetworkUnavailable"), AdfException.ERROR);
      }
    } catch (Exception ex) {
      Log.severe(this, ex);
      throw new AdfException(bundle.getString("MsgNetworkError"), AdfException.ERROR);
    }

    String mobileLandingUrl = hubUrl + "/authenticate/mobile" + "?ui=min";

    try {
      // Create a temporary update service to first test whether the hub can be connected
      // to and the version is compatible with the mobile app version.
      HubUpdateService tempUpdateService = new HubUpdateService(persistenceService);
      tempUpdateService.setHubUrl(hubUrl);
      // The version is checked with a throwaway service first. That way a hub that cannot be
      // reached or is not compatible never replaces the working updateService.
      String hubVersion = tempUpdateService.getHubVersion();
      if (!isHubVersionCompatible(hubVersion)) {
        throw new HubVersionException(hubVersion);
      }
      // Stored only once the version has passed the check.
      setHubVersion(hubVersion);
      // Now we know we have a connection, and the hub is compatible with the
      // mobile version. Now we can set the actual update service
      HubUpdateService currentUpdateService = new HubUpdateService(persistenceService);
      currentUpdateService.setHubUrl(hubUrl);
      this.updateService = currentUpdateService;


      // Launch the external browser webview
      String featureId = AdfmfJavaUtilities.getFeatureId();
      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "externalLogin", new Object[] { mobileLandingUrl, elCallbackFunction });

    } catch (HubVersionException ex) {
      Log.severe(this, ex);
      String hubVersion = ex.getVersion();
      throw new AdfException(MessageFormat.format(bundle.getString("MsgHubFutureVersion"), hubVersion,
          com.oracle.determinations.engine.Version.COMPATIBLE_VERSION), AdfException.ERROR);
    } catch (Exception ex) {
      Log.severe(this, ex);
      throw new AdfException(bundle.getString("MsgFailConnectionCheckCert"), AdfException.ERROR);
    }

  }

  /**
   * A version is accepted when it equals "12.2.16", equals COMPATIBLE_VERSION, or is higher than
   * COMPATIBLE_VERSION.
   */
  private boolean isHubVersionCompatible(String hubVersion) {

    if (VersionUtils.isVersion(hubVersion, "12.2.16")) {
      return true;
    }

    if (VersionUtils.isVersion(hubVersion, com.oracle.determinations.engine.Version.COMPATIBLE_VERSION)) {
      return true;
    }

    if (VersionUtils.isHigherVersion(hubVersion, com.oracle.determinations.engine.Version.COMPATIBLE_VERSION)) {
      return true;
    }

    return false;
  }

  /**
   * Processes a successful login called back from the Android external browser as an EL expression. Stores the tokens, username and hub
   * URL from the login response and starts the synchronization with the hub.
   * 
   * @param hubUrl the hub URL that was logged into
   * @param loginResponseValues the parameters passed in the landing url, this uses the IntegrationBean.LOGIN_SUCCESS_* prefixed constants
   *          to get the required values.
   * 
   * @see #launchExternalLogin(String, String)
   * @see #getHubURL()
   */
  public void processSuccessfulLogin(String hubUrl, JSONObject loginResponseValues) {

    try {

      // getString on a missing key makes this method fail before anything is stored.
      String username = loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_USERNAME);

      // Read before setHubURL overwrites it below, so the comparison uses the previous hub.
      String oldHubUrl = getHubURL();
      String oldUsername = getUsername();

      // If we have just logged into a different user or a different url
      // This includes the case when one url was previously set but no user defined
      if (!isHubInitialized() || !username.equals(oldUsername) || !hubUrl.equals(oldHubUrl)) {
        // Clear the database
        persistenceService.clearDatabase();
      }

      // Expiry is read as a long. The meaning of its units is left to
      // HubUpdateService.setAccessToken.
      String accessToken = loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_ACCESS_TOKEN);
      long accessTokenExpiry = loginResponseValues.getLong(IntegrationBean.LOGIN_SUCCESS_ACCESS_TOKEN_EXPIRY);
      String refreshToken = loginResponseValues.getString(IntegrationBean.LOGIN_SUCCESS_REFRESH_TOKEN);

      // Pass the access & refresh token to the hub update service
      ((HubUpdateService) updateService).setHubUrl(hubUrl);
      ((HubUpdateService) updateService).setAccessToken(accessToken, accessTokenExpiry);
      ((HubUpdateService) updateService).setRefreshToken(refreshToken);
      
      // Store the refresh token in the database for subsequent access token renewal
      setRefreshToken(refreshToken);

      // Store the username of the logged in user
      setUsername(username);

      // Store the hub url we have logged into
      setHubURL(hubUrl);

      // The sync starts only after the URL, user and tokens have been stored, because
      // DownloadRunner reads them again.
      DownloadProgressPage progressPage = (DownloadProgressPage) AdfmfJavaUtilities.getELValue("#{applicationScope.downloadProgressPage}");

      progressPage.doSync();

      AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", new Object[] { "download" });

    } catch (SQLException ex) {

      Log.severe(this, ex);

    }

  }


  protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

  protected transient ProviderChangeSupport providerChangeSupport = new ProviderChangeSupport(this);

  public void addPropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    propertyChangeSupport.removePropertyChangeListener(l);
  }

  public void addProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.addProviderChangeListener(l);
  }

  public void removeProviderChangeListener(ProviderChangeListener l) {
    providerChangeSupport.removeProviderChangeListener(l);
  }

  /**
   * Each call queues a new download thread. The synchronized modifier only serialises the
   * queueing, not the syncs themselves.
   */
  public synchronized void executeHubSync(SyncProgressListener progressListener) {

    Thread opaDownloader = new Thread(new DownloadRunner(progressListener));

    ThreadPoolExecutor threadPool = ThreadPoolExecutor.getInstance();
    threadPool.executeThread(opaDownloader);

  }

  private class DownloadRunner implements Runnable {
    SyncProgressListener progressListener;

    public DownloadRunner(SyncProgressListener progressListener) {
      this.progressListener = progressListener;
    }

    /**
     * Logs in with the stored username and the in-memory password when a password is held, then
     * syncs; after a web-view login the tokens it gave are used. Only a sync with no exception
     * marks the hub as initialized.
     */
    @Override
    public void run() {
      try {


        // Make a basic HTTP login request
        if (getHubPassword() != null) {
          ((HubUpdateService) getUpdateService()).basicLogin(getUsername(), getHubPassword());
        }

        List<AssessmentSubmissionFailure> submissionFailures = new ArrayList<>();

        ((HubUpdateService) getUpdateService()).synchronizeWithHub(progressListener, submissionFailures);

        // Set only after the sync succeeds. A failed first sync keeps isHubInitialized false, so
        // the next login clears the database again.
        setHubInitialized(true);

      } catch (HubPermissionException ex) {

        String errorMessage = bundle.getString("MsgNoHubMobilePermissions");

        progressListener.error(errorMessage);

        Log.severe(this, ex);

      } catch (InvalidAccessTokenException | InvalidRefreshTokenException ex) {

        // We have an invalid refresh token or our stored access token has expired, launch
        // the external login screen to request new access & refresh tokens

        // Clear the access and refresh token stored in the update service
        ((HubUpdateService) getUpdateService()).setAccessToken(null, -1L);
        ((HubUpdateService) getUpdateService()).setRefreshToken(null);

        // Runs on the worker thread. Exceptions thrown by launchExternalLogin are not caught here,
        // and progressListener gets no error call.
        launchExternalLogin(IntegrationBean.getHubURL(), "#{applicationScope.assessmentsPage.processSuccessfulLogin}");

      } catch (Exception ex) {

        String errorMessage = bundle.getString("MsgGenericSyncError");

        progressListener.error(errorMessage);

        Log.severe(this, ex);

      }
    }

  }


  public void setHubPassword (String hubPassword) {
    this.hubPassword = hubPassword;
  }
  
  public String getHubPassword() {
    return hubPassword;
  }
}
