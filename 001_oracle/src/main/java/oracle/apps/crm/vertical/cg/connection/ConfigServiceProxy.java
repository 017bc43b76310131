/*
 * Drives the download and activation of remote app configuration through the framework's
 * ConfigurationService, pointing it at the endpoint of a connection chosen by whether SSO is on.
 * Page actions call initiateCustomizationCheck, which queries sandboxes and then either navigates
 * to a sandbox picker or goes straight to checkForCustomization. selectedSandBox records the pick
 * in _selectedSandbox, and checkForCustomization and stageAndActivateVersion hand it to a
 * ConfigurationStager thread. The stager stages and activates a version on its own
 * ConfigurationService and reports progress through setStatus, then resets the type library and
 * connection endpoints. The static _bgStageIsRunning flag is shared by all instances, and
 * revertSandbox undoes an active sandbox and resets the app.
 */
package oracle.apps.crm.vertical.cg.connection;

import java.util.ResourceBundle;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.config.client.ConfigurationService;
import oracle.adfmf.config.client.ProgressListener;
import oracle.adfmf.framework.ApplicationInformation;
import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.framework.exception.AdfInvocationRuntimeException;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * This is harness class to initiate the configuration staging and active version determination
 */

public class ConfigServiceProxy {
    /**
     * Cached copy of the last value read by getActiveVersion; setActiveVersion also writes it.
     */
    private String _activeVersion = null;
    /**
     * Progress text shown while staging, starting from this initial text; setStatus replaces it
     * and fires a "status" change that carries the old value.
     */
    private String _status = "Getting Version Information";

    // Map the connection name which must match an entry in connections.xml
    private static final String _SECURED_CS_CONNECTION = "ADFMFSecuredConfigServer";
    private static final String _SECURED_CS_CONNECTION_SSO = "ADFMFSecuredConfigServerSSO";
    private static final String _DTRTWS = "dtrtws";
    private static final String _ROOT = "root";
    /**
     * Static, so every instance and every stager thread reads the same name. It is set here from
     * the SSO setting and set again in each constructor call, so the latest instance decides which
     * connection all of them use.
     */
    private static String _connectionName =
        Utility.isSSOEnabled() ? _SECURED_CS_CONNECTION_SSO : _SECURED_CS_CONNECTION;
    /**
     * Set true inside ConfigurationStager.run and cleared in its finally block.
     * checkForCustomization skips starting a stager while it is true, and because it is static the
     * guard spans all instances.
     */
    private static boolean _bgStageIsRunning = false;

    /**
     * Static and overwritten by every sandbox query, including the background one, so the last
     * query wins for all instances; may be null when the service returns none.
     */
    private static String[] _availableSandboxes;
    /**
     * Sandbox name handed to each new stager; empty means no sandbox key is set on the stager's
     * service. Written by selectedSandBox and cleared when new configuration changes are found or
     * when no sandboxes come back.
     */
    private String _selectedSandbox = "";
    private String _latestVersion;

    /** Report on property changes. */
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
    /**
     * Service used here for version and sandbox queries and for deactivation; staging itself runs
     * on a separate service built inside each stager.
     */
    private ConfigurationService configService;
    
    /**
     * Loaded once for the class; supplies the localized OK button label and the
     * customization-download alert text.
     */
    private static ResourceBundle resourceBundle= XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    private final Class LOG_CLASS = getClass();
    /**
     * Configures the shared service for the delivery mechanism. _connectionName is recomputed
     * first because _getEndpointPreference reads the endpoint of that connection. The same
     * endpoint is then written back as the connection url and as the root. The sandbox key is set
     * to empty here; only a stager sets a non-empty one, and only on its own service.
     */
    public ConfigServiceProxy() {
        this.configService = new ConfigurationService();
        _connectionName =
                Utility.isSSOEnabled() ? _SECURED_CS_CONNECTION_SSO : _SECURED_CS_CONNECTION;
        AdfmfJavaUtilities.overrideConnectionProperty(_connectionName,
                                                      "urlconnection", "url",_getEndpointPreference());
        configService.setDeliveryMechanism(_DTRTWS);
        configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);
        configService.setDeliveryMechanismConfiguration(_ROOT, _getEndpointPreference());
        configService.setDeliveryMechanismConfiguration("sandbox", "");
    }
    
    /**
     * Asks the service for the newest version, caches it in _latestVersion and returns it; errors
     * from the service are not caught here.
     */
    public String getLatestVersion(){
        final String LOG_METHOD = "getLatestVersion()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        _latestVersion = this.configService.getLatestVersion();
        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"GetlatestVersion: "+_latestVersion);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return _latestVersion;
        }
    

    /**
     * Compares the running app's id and version against the server, and an AdfException leaves the
     * result false. When a change is found, the sandbox selection is cleared, so the next stager
     * built from _selectedSandbox gets an empty sandbox.
     */
    public boolean isThereAnyNewConfigurationChange(){
        final String LOG_METHOD = "isThereAnyNewConfigurationChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean isChanged = false;
        ApplicationInformation appInfo =AdfmfContainerUtilities.getApplicationInformation();
        try {
            isChanged = this.configService.isThereAnyNewConfigurationChanges(appInfo.getId(), appInfo.getVersion());
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"AppId :: "+appInfo.getId()+" AppVersion :: "+appInfo.getVersion()+" : isChanged :: "+isChanged);
        } catch (AdfException e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        if(isChanged){
            _selectedSandbox = "";
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"_selectedSandbox: "+_selectedSandbox);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return isChanged;
    }
    
    /**
     * Fetches sandbox names into the static cache and returns that array unchanged, even when it
     * is null or empty. enableSandboxOption is true only when the first entry is neither null, the
     * text "null" nor empty. For example, {"dev"} gives true and {""} gives false, but the flag is
     * only logged. On AdfException the previously cached array is returned.
     */
    public String[] getAvailableSandBoxes() {
        final String LOG_METHOD = "getAvailableSandBoxes()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean enableSandboxOption = false;
        try {
            _availableSandboxes = this.configService.getSandboxes();
            if (_availableSandboxes != null && _availableSandboxes.length > 0 && !"null".equals(_availableSandboxes[0]) && !"".equals(_availableSandboxes[0])) {              
                enableSandboxOption = true;
            }
        } catch (AdfException e) {
            enableSandboxOption = false;
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"enableSandboxOption :: "+enableSandboxOption);
        return _availableSandboxes;
    }
    
    /**
     * Runs getAvailableSandBoxes on a new thread and returns at once; the result lands only in the
     * static _availableSandboxes field.
     */
    public void queryAvailableSandBoxesAsync(){
        final String LOG_METHOD = "queryAvailableSandBoxesAsync()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        new SandboxInfoThread().start();
    }
    
    /**
     * Thread body that only refreshes the sandbox cache, using the outer instance's service.
     */
    private final class SandboxInfoThread extends Thread {
        @Override
        public void run() {
            getAvailableSandBoxes();
        }
    }
    
    /**
     * A non-null sandbox array, even an empty one, sends the user to the SelectSandBox page
     * through a container JavaScript call. A null array clears the selection and starts staging at
     * once via checkForCustomization. Any exception is logged and the method returns normally.
     */
    private void querySandBox(){
        final String LOG_METHOD = "querySandBox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            _availableSandboxes = this.configService.getSandboxes();
             if (_availableSandboxes != null) {
            CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"_availableSandboxes :: "+_availableSandboxes.length);
             AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                     "adf.mf.api.amx.doNavigation",
                                                                     new Object[] { "SelectSandBox" });
                 } else {
                _selectedSandbox = "";
                checkForCustomization(null);
                 }
                 } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    
    /**
     * Starts a stager with the given version and the current sandbox selection. Unlike
     * checkForCustomization, it does not consult _bgStageIsRunning or the endpoint before
     * starting.
     */
    public void stageAndActivateVersion(String version){
        final String LOG_METHOD = "stageAndActivateVersion()";
           CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
           {
            String sandbox = _selectedSandbox;
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"stageAndActivateVersion :: "+sandbox);

               ConfigurationStager stager =
                   new ConfigurationStager(_getEndpointPreference(), version, sandbox);
               stager.start();
             }
           CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    
    /**
     * Undoes an active sandbox in a fixed order. It blocks the login page, clears the stored
     * sandbox name and drops cached type and user data. It then deactivates the version, resets
     * the app and refreshes connection endpoints. Finally it tells the user to restart and moves
     * to DownloadConfig. A failed deactivation is logged and the remaining steps still run; any
     * other exception ends the sequence and is only logged.
     */
    public void revertSandbox(ActionEvent actionEvent){
        final String LOG_METHOD = "revertSandbox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {                        
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Disable Login Page");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}", "Y");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.activeSandBox}", "");
            resetTypelibAndLogout();
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Deactivating Sandbox");
            try {
                configService.deactivateVersion();
            } catch (AdfException ae) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ae);
            }
                    
            // Runs after deactivation is attempted; the endpoint refresh, alert and feature change
            // below still execute within this same call.
            AdfmfContainerUtilities.resetApplication("");
            ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
            mConnectionOverrideUtils.updateConnectionsEndpoints(true);
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Resetting Application after deactivating version");
            // A non-null event marks a call from the sandbox page; per the log text, a null event
            // comes from the settings bean, and each gets a different alert message.
            if (actionEvent != null) {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Action Event is Not Null, called from Sandbox page");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                          "navigator.notification.alert",
                                                                          new Object[] {
                                                                                        "Reverting the sandbox is complete now. Please Restart the application.",
                                                                                        null,
                                                                                        "Revert Complete",
                            resourceBundle.getString("Action.OK3") });

            } else {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Action Event is Null, Called from SettingBean");
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "navigator.notification.alert",
                                                  new Object[] {  "Your connection settings are updated. Please restart the application.",
                                                                                                      null,
                                                                  "Restart Required", resourceBundle.getString("Action.OK3") });
            }
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Goto Download Config feature");
            AdfmfContainerUtilities.gotoFeature("DownloadConfig");
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
     /**
      * Action entry point that only delegates to querySandBox; the event is ignored.
      */
     public void initiateCustomizationCheck(ActionEvent actionEvent){
        final String LOG_METHOD = "initiateCustomizationCheck()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        querySandBox();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
         }
    
    /**
     * Stages the running app's version with the current sandbox selection. An empty endpoint,
     * which is what _getEndpointPreference returns when its lookup fails, skips staging silently.
     * The event argument is unused, which lets querySandBox pass null.
     */
    public void checkForCustomization(ActionEvent actionEvent) {
        final String LOG_METHOD = "checkForCustomization()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            String endpointUrl = _getEndpointPreference();
            CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"endpoint: " + endpointUrl);
            String sandbox = _selectedSandbox;
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Sandbox :: "+sandbox);
            ApplicationInformation ai = AdfmfContainerUtilities.getApplicationInformation();
             String appVersion = ai.getVersion();
            // Only stage when an endpoint is configured and no staging is already running
            if (endpointUrl != null && !endpointUrl.trim().isEmpty() && !_bgStageIsRunning) {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"---- Begining ConfigurationStager ----");
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Sandbox :: "+sandbox+" :: Application Version :: "+appVersion);
                // The endpoint is looked up again for the stager rather than reusing endpointUrl.
                ConfigurationStager stager =new ConfigurationStager(_getEndpointPreference(), appVersion, sandbox);
                stager.start();  
            }
        } catch (Exception ae) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ae);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    
    /**
     * Reads the endpoint of the connection named by _connectionName through a REST adapter. Any
     * exception is logged and the empty string is returned, which checkForCustomization treats as
     * no endpoint.
     */
    private String _getEndpointPreference() {
        final String LOG_METHOD = "_getEndpointPreference()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Connection Endpoint used :: "+_connectionName);
        String configServiceEndpoint="";
        try {
            RestServiceAdapterFactory factory;
            factory = RestServiceAdapterFactory.newFactory();
            final RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            configServiceEndpoint = restServiceAdapter.getConnectionEndPoint(_connectionName);
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"_getEndpointPreference :: "+configServiceEndpoint);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Config Service End Point :: "+configServiceEndpoint);
        return configServiceEndpoint;
    }
    

    // Allow thread to report status of task
    private void setStatus(String status) {
        // This is running in a bg thread
        String oldStatus = _status;
        // The old text is captured before the field changes, so the fired event carries both
        // values. Callers run on the stager thread, and the new text is also written to
        // viewScope.status.
        this._status = status;
        AdfmfJavaUtilities.setELValue("#{viewScope.status}", status);
        this._propertyChangeSupport.firePropertyChange("status", oldStatus, status);
    }

    private String getStatus() {
        return this._status;
    }

    private void setActiveVersion(String activeVersion) {
        _activeVersion = activeVersion;
    }

    /**
     * Reads the active version from the service, caches it and publishes it to
     * pageFlowScope.activeVersion before returning it.
     */
    public String getActiveVersion() {
        final String LOG_METHOD = "getActiveVersion()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        _activeVersion = this.configService.getActiveVersion();
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeVersion}", _activeVersion);
        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"_activeVersion :" + _activeVersion);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Active Version :: "+_activeVersion);
        return _activeVersion;
    }
    
    public String[] getAvailableVersions() {
        return this.configService.getAvailableVersions();
    }
    
    /**
     * Stores the picked sandbox and mirrors it into pageFlowScope.userSelectedSandbox. A null new
     * value keeps the previous selection. A non-null one is stored through toString, so picking
     * "dev" replaces an earlier "test".
     */
    public void selectedSandBox(ValueChangeEvent valueChangeEvent ){
        final String LOG_METHOD = "selectedSandBox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        Object newObject = valueChangeEvent.getNewValue();
        String newValue =  newObject != null ? newObject.toString() : null;
        CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"New Value :"+newValue);
        try {
            if (newValue != null){
            _selectedSandbox = newValue;
            }
        } catch (Exception e) {
            _selectedSandbox = "";
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.userSelectedSandbox}", _selectedSandbox);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Worker thread to stage configuration.
     */
    private final class ConfigurationStager extends Thread implements ProgressListener {
        /**
         * Endpoint URL used both as the connection url override and as the delivery root.
         */
        private String _sourceLocation = null;
        /**
         * Created in run, so each staging gets a fresh service with this stager as its progress
         * listener; it stays null if run fails before that point.
         */
        private ConfigurationService _configService = null;
        /**
         * Sandbox to stage into; when null or blank, run sets no sandbox key and stores no
         * activeSandBox preference.
         */
        private String _sandbox = "";
        private String _version = "";
        private boolean _showVersionInfo = true;
        private final Class LOG_CLASS = this.getClass();

        /**
         * Only captures its arguments; no work happens until start runs the thread.
         */
        public ConfigurationStager(String serverURL, String version, String sandbox) {
            _sourceLocation = serverURL;
            _version = version;
            _sandbox = sandbox;
        }

        /**
         * Update status of process on completion.
         *
         * @param name
         * @param message
         * @param percentage
         */
        public void updateProgress(String name, String message, float percentage) {
            final String LOG_METHOD = "updateProgress()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
            // Custom format
            String pMessage = ("" + percentage + "00000000").substring(0, 6);
            // pMessage is the percentage text padded with zeros and cut to six characters: 45.5f
            // becomes "45.500" and 100.0f becomes "100.00". It is pushed to status and flushed so
            // pending data changes reach the page during staging.
            setStatus(pMessage);
            AdfmfJavaUtilities.flushDataChangeEvent();
            // Completion needs both a rounded value of 100, so anything from 99.5 up counts, and a
            // blank name. It then sets downloadComplete to YES and shows the customization alert
            // only when SSO is on.
            if (100 == Math.round(percentage) && name.trim().isEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Progress is 100 percent");
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.downloadComplete}", "YES");
                    if(Utility.isSSOEnabled()){
                    String msgTxt= resourceBundle.getString("ACO_CUSTOMIZATION_DOWNLOD");
                           AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                "navigator.notification.alert",
                                                                                new Object[] {
                                                                                              msgTxt,
                                                                                              null,
                                                                                              "",
                                                                                              resourceBundle.getString("Action.OK3") });
                    }
                }
        }

        @Override
        public void run() {
            // Order matters here. The login page is blocked and the running flag set before the
            // popup opens. The service is fully configured before staging, and type caches and
            // endpoints are reset only after staging returns. Failures are sorted by error code in
            // the catch, and the finally block always detaches the listener and clears the flag.
            final String LOG_METHOD = "run()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"Configuration stager running..");
            Throwable t;
            int errCode=0;
            try {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}", "Y");
                _bgStageIsRunning = true;
                AdfmfJavaUtilities.flushDataChangeEvent();
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                            "popupUtilsShowPopup",
                                                         new Object[] { "showPopUp" });
                                                                          
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Connection Endpoint used :: "+_connectionName);
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"Source Location used :: "+_sourceLocation);
                // A new service per run keeps this stager's listener and sandbox setting apart
                // from the outer configService.
                this._configService = new ConfigurationService();
                this._configService.addProgressListener(this);

                // Override Connection DynamicValues and Set ConfigService deliverymech info.
                AdfmfJavaUtilities.overrideConnectionProperty(_connectionName, "urlconnection",
                                                              "url", this._sourceLocation);
                _configService.setDeliveryMechanism(_DTRTWS);
                _configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);
                _configService.setDeliveryMechanismConfiguration(_ROOT, this._sourceLocation);
                // Only a non-blank sandbox is written to the activeSandBox preference and to the
                // delivery configuration.
                if (_sandbox != null && !_sandbox.trim().isEmpty()) {
                    CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,
                                               "Setting sandbox delivery mech and setting active version.");
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.activeSandBox}",
                                                  _sandbox);
                    _configService.setDeliveryMechanismConfiguration("sandbox", _sandbox);
                        }

                CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,"Calling stageAndActivateVersion(null)");
                // The version argument passed here is null, and the returned restart flag is only
                // logged.
                boolean restartRequiredStatus = _configService.stageAndActivateVersion(null);
                CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,
                                           "StageAndActivateVersion complete : restartRequiredStatus " +
                                           restartRequiredStatus);


                // After a successful stage, cached type data is dropped and connection endpoints
                // are refreshed before DownloadConfig is reset.
                resetTypelibAndLogout();
                ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
                mConnectionOverrideUtils.updateConnectionsEndpoints(true);
                AdfmfContainerUtilities.resetFeature("DownloadConfig");
            } catch (Throwable throwable) {
                // The status shows the localized message of any failure. Only
                // AdfInvocationRuntimeException supplies an error code, so for any other throwable
                // errCode stays 0.
                t = throwable;
                setStatus(t.getLocalizedMessage());
                CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,
                                           "ConfigService: error msg: " + t.getMessage());
                CommonLoggingUtils.logFine(LOG_CLASS,LOG_METHOD,
                                           "ConfigService: error local msg: " +
                                           t.getLocalizedMessage());
                if (t instanceof AdfInvocationRuntimeException) {
                    AdfInvocationRuntimeException artExc = (AdfInvocationRuntimeException)t;
                    errCode = artExc.getErrorCode();
                    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                               "ConfigService: error local msg: " +
                                               errCode);
                    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                               "ConfigService: error local msg: " +
                                               artExc.getErrorCategory());

                    // The popup close call is made only on this branch, when the failure carries
                    // an error code.
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                               new Object[] { "closePopUp" });

                    if (errCode == 204) {
                        // 204 error thrown if there is no updated config
                        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                                   "$$$$$ configService: No New customization - Proceeding as usual");

                    } else if (errCode == 426) {
                        // For this code, applySandbox is stored as false, an alert is shown and
                        // the user is logged out. It is the only outcome that skips the Initialize
                        // navigation below.
                        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}",
                                                      Boolean.FALSE);
                        //Assume appUpdate required
                        CommonLoggingUtils.logFine(LOG_CLASS,
                                                   LOG_METHOD,
                                                   "ConfigService: Newer Application Available on AppStore. errorCode: " +
                                                           errCode);
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "navigator.notification.alert",
                                                                                  new Object[] {
                                                                                                "You can check out the app in demonstration mode by clicking on the demo link on Log In page.",
                                                                                                null,
                                                                                                "Your Sales Cloud version does not yet support the new mobile app.",
                            resourceBundle.getString("Action.OK3") });
                                AdfmfJavaUtilities.logout();
                    }
                }
                t.printStackTrace();
                // Every other outcome ends on the Initialize feature, including code 204 and code
                // 0 from other throwables.
                if (errCode != 426) {
                    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                               "ConfigService: Navigating to default Initialize feature ... errorCode: " +
                                               errCode);
                    AdfmfContainerUtilities.gotoFeature("Initialize");
                }
            } finally {
                        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                                   "Executing Finally Block in Run Method");

                // The null check covers failures thrown before the service was created. Clearing
                // _bgStageIsRunning here lets later checkForCustomization calls start a stager
                // again, even after an error.
                if (_configService != null) {
                    _configService.removeProgressListener(this);
                }
                _bgStageIsRunning = false;
                AdfmfJavaUtilities.flushDataChangeEvent();
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }
    
    /**
     * Clears the type library's caches and instance and resets UserSettingsBean. Any exception is
     * logged and swallowed, so revertSandbox and the stager go on with their next steps.
     */
    private void resetTypelibAndLogout() {
        final String LOG_METHOD = "resetTypelibInstance()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,
                                       "Resetting Type Library");
            TypeLibrary.clearTypeCache();
            TypeLibrary.removeInstance();
            TypeLibrary.clearCache(); 
            UserSettingsBean.reset();
            } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
}
