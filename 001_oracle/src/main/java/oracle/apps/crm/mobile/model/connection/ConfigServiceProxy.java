/*
 * Wraps a ConfigurationService pointed at the endpoint of the secured config-server connection, to
 * query versions and sandboxes and to stage and activate configuration on background threads. A
 * customization check queries sandboxes: when the query returns an array the UI navigates to a
 * selection page, whose value change sets the chosen sandbox; otherwise staging starts with no
 * sandbox. Staging runs in ConfigurationStager on a fresh ConfigurationService, showing and
 * closing a popup through container JavaScript, clearing TypeLibrary caches on completion and
 * alerting on error codes. A static flag keeps checkForCustomization from starting a second stager
 * while one runs.
 */
package oracle.apps.crm.mobile.model.connection;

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
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

/**
 * A utility class to provide application config service functionality
 */

public class ConfigServiceProxy {
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ConfigServiceProxy.class);

    // Active version in the application data
    private String _activeVersion = null;
    // Current status
    private String _status = "Getting Version Information";
    // Active version in the config service
    private String _configServiceActiveVersion = null;

    // connection name for getting the endpoint url from the application resource
    private static final String _SECURED_CS_CONNECTION= "ADFMFSecuredConfigServer";
    private static final String _DTRTWS ="dtrtws";
    private static final String _ROOT = "root";
    /**
     * Static and set only here, so the constructor and every stager share the one secured
     * connection name.
     */
    private static String _connectionName = _SECURED_CS_CONNECTION;
    /**
     * Shared across instances: set and cleared by ConfigurationStager.run and read by
     * checkForCustomization.
     */
    private static boolean _bgStageIsRunning = false;

    /**
     * Static, so every instance sees the last sandbox list fetched; selectedSandBox indexes into
     * it.
     */
    private static String[] _availableSandboxes;
    /**
     * An empty string means no sandbox; the stager only sends a sandbox when this is non-blank.
     */
    private String _selectedSandbox="";
    private String _latestVersion;
    /**
     * Fires "status" change events from setStatus.
     */
    private PropertyChangeSupport _propertyChangeSupport =
        new PropertyChangeSupport(this);
    
    // Config service proxy class
    private ConfigurationService configService = null;

    /**
     * Creates a new instance of config service
     */
    public ConfigServiceProxy() {
        configService = new ConfigurationService();
        // The connection URL is overridden with the endpoint looked up for that same connection;
        // if the lookup fails, the empty string is used.
        AdfmfJavaUtilities.overrideConnectionProperty(_connectionName,
                                                      "urlconnection", "url",
                                                      _getEndpointPreference());
        configService.setDeliveryMechanism(_DTRTWS);
        configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);
        configService.setDeliveryMechanismConfiguration(_ROOT, _getEndpointPreference());
        // Starts with no sandbox; a stager's own service sets one when a sandbox has been
        // selected.
        configService.setDeliveryMechanismConfiguration("sandbox", "");
    }

    public String getLatestVersion(){
        // Queries the service on every call and caches the answer in the field.
        _latestVersion = configService.getLatestVersion();
        return _latestVersion;
    }

    /**
     * Compares the current application id and version with the service; any AdfException makes the
     * answer false.
     */
    public boolean isThereAnyNewConfigurationChange() {
        boolean isChanged=false;
        ApplicationInformation appInfo = AdfmfContainerUtilities.getApplicationInformation();
        try {
            isChanged = configService.isThereAnyNewConfigurationChanges(appInfo.getId(), appInfo.getVersion());
        } catch (AdfException e) {
            //return false if there is a problem in accessing the isThereAnyNewConfigurationChanges
        }
        logger.info("DEV : isThereAnyNewConfigurationChange : AppId : "+appInfo.getId()+" AppVersion "+appInfo.getVersion()+" : isChanged "+isChanged);
        return isChanged;
    }

    /**
     * Also publishes whether sandboxes can be offered, as a preference, written on every call
     * including after an exception.
     */
    public String[] getAvailableSandBoxes(){
        boolean enableSandboxOption=false;
        try {
            _availableSandboxes = configService.getSandboxes();

            // The flag is true only for a non-empty array whose first entry is not the literal
            // text "null"; for example ["null"] leaves it false, yet that array is still returned.
            if(_availableSandboxes != null && _availableSandboxes.length > 0 && !("null".equals(_availableSandboxes[0]))) {
                enableSandboxOption=true;
            } 
        } catch (AdfException e) {
            enableSandboxOption=false;
            e.printStackTrace();
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.configurationService.enableSandboxes}",enableSandboxOption);
        return _availableSandboxes;
    }

    /**
     * The result is visible only through the static field and the preference, since the thread's
     * return value is discarded.
     */
    public void queryAvailableSandBoxesAsync(){
        SandboxInfoThread sInfoQuery = new SandboxInfoThread();
        sInfoQuery.start();
    }

    /**
     * Runs on the caller's thread; any failure is swallowed, so neither navigation nor staging
     * happens.
     */
    private void querySandBox() {
        try {
            _availableSandboxes = this.configService.getSandboxes();
            // Any non-null result, whatever its length, navigates to the sandbox selection page; a
            // null result clears the selection and goes straight to the customization check.
            if (_availableSandboxes != null) {
              AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(), "adf.mf.api.amx.doNavigation", new Object[]{"SelectSandBox"});
            } else {
                this._selectedSandbox = "";
                checkForCustomization(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts a stager directly, without checking the running flag that checkForCustomization
     * honours.
     */
    public void stageAndActivateVersion(String version) {
        String sandbox = _selectedSandbox;
        ConfigurationStager stager = new ConfigurationStager(this._getEndpointPreference(), version, sandbox);
        stager.start();
    }

    public void revertSandbox(ActionEvent actionEvent) {
      // Deactivates the current version first, then deletes every available version, and asks the
      // user to restart.
      configService.deactivateVersion();
      String[] versions = this.configService.getAvailableVersions();
      for (String version : versions){
          configService.deleteVersion(version);
      }
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "navigator.notification.alert", new Object[] {"Reverting the sandbox is complete now. Please restart the application.", null, "Revert Complete", "OK" });
    }

    public void initiateCustomizationCheck(ActionEvent actionEvent) {
        querySandBox();
    }

    public void checkForCustomization(ActionEvent actionEvent) {
        try {
            // The two version lookups are kept for their side effects: they refresh the cached
            // latest version and, on first use, the active version and its pageFlowScope value.
            String latestVersion = getLatestVersion();
            String activeVersion = getActiveVersion();
            String endpointUrl = this._getEndpointPreference();
            String sandbox = this._selectedSandbox;
            ApplicationInformation ai = AdfmfContainerUtilities.getApplicationInformation();
            String appVersion = ai.getVersion();
            
            // Staging starts only when an endpoint was found and no stager is running; the stager
            // receives the application version, not the latest configuration version.
            if ((endpointUrl != null) && (!endpointUrl.trim().isEmpty()) && (!this._bgStageIsRunning)) {
                ConfigurationStager stager = new ConfigurationStager(_getEndpointPreference(), appVersion, sandbox);
                stager.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * This method retrieves the endpoint url from the mobile application
     * resource file.
     * @return String representing url endpoint
     */


    private String _getEndpointPreference() {
        String configServiceEndpoint = "";
        try {
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            // Reads the endpoint configured for the secured connection through a REST service
            // adapter; on any failure the method returns the empty string.
            configServiceEndpoint = restServiceAdapter.getConnectionEndPoint(_SECURED_CS_CONNECTION);
            } catch (Exception e) {
            }
        return configServiceEndpoint;
    }

    private void setStatus(String status) {
        String oldStatus = _status;
        _status = status;
        // Notifies listeners of the "status" property with the old and new values.
        _propertyChangeSupport.firePropertyChange("status", oldStatus, status);
    }

    private String getStatus() {
        return _status;
    }

    private void setActiveVersion(String activeVersion) {
        _activeVersion = activeVersion;
    }

    public String getActiveVersion() {
        // Lazy: once a non-null version is cached it is reused, but a null answer from the service
        // is fetched again on the next call.
        if (_activeVersion == null) {
            _activeVersion = getConfigServiceActiveVersion();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeVersion}",_activeVersion );
        }
        return _activeVersion;
    }

    private String getConfigServiceActiveVersion() {
        // Also keeps the latest service answer in its own field, separate from the cached active
        // version.
        _configServiceActiveVersion = this.configService.getActiveVersion();
        return _configServiceActiveVersion;
    }
    
    public String[] getAvailableVersions(){
        return this.configService.getAvailableVersions();
    }

    /**
     * A thread for staging version and updating the
     * status. Currently only staging the latest version
     */
    private final class ConfigurationStager extends Thread implements ProgressListener {
        /**
         * The server URL this stager points its own service at.
         */
        private String _sourceLocation = null;
        private ConfigurationService _configService = null;
        private String _sandbox="";
        private String _version = "";
        private boolean _showVersionInfo = true;

        public ConfigurationStager(String serverURL, String version, String sandbox) {
            this._sourceLocation = serverURL;
            this._version = version;
            this._sandbox = sandbox;
        }

        public void updateProgress(String taskName, String message,
                        float percentage) {
                try {

                    // Completion is detected when the rounded percentage is 100 and the task name
                    // is blank; 99.5 rounds to 100 and counts, 99.4 rounds to 99 and does not.
                    if ((Math.round(percentage) == 100) && (taskName.trim().isEmpty())) {

                        // Caches are cleared before the popup closes, and then the app moves to
                        // the Initialize feature and asks for a restart.
                        resetTypelibInstance();
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                  "popupUtilsShowPopup",
                                                                                  new Object[]{"closePopUp"});
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.downloadComplete}","YES");

                    AdfmfContainerUtilities.gotoFeature("Initialize");
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), "navigator.notification.alert", new Object[] {"Restart Application To Apply Customizations.", null, "Update Complete", "OK" });
                    }

                } catch (Exception f) {
                }
        }

        @Override
        public void run() {
            // Captured before staging so alerts target the feature that was current when staging
            // began.
            String currentFeatureId = FeatureContext.getCurrentFeatureId();
            int errCode = 0;
            
            try {
                // Set first so checkForCustomization will not start another stager; the finally
                // block clears it.
                _bgStageIsRunning = true;
                AdfmfJavaUtilities.flushDataChangeEvent();
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                              "popupUtilsShowPopup",
                                                                              new Object[]{"showPopUp"});
                this._configService = new ConfigurationService();
                // Rewrites the shared connection URL again with this stager's URL before
                // configuring its own service.
                AdfmfJavaUtilities.overrideConnectionProperty(_connectionName, "urlconnection", "url", this._sourceLocation);
                this._configService.addProgressListener(this);
                this._configService.setDeliveryMechanism(_DTRTWS);
                this._configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);
                this._configService.setDeliveryMechanismConfiguration(_ROOT, this._sourceLocation);
                // A sandbox is sent only when one is selected and non-blank.
                if ((_sandbox != null) && (!_sandbox.trim().isEmpty())) {
                    this._configService.setDeliveryMechanismConfiguration("sandbox", _sandbox);
                }

                this._configService.stageAndActivateVersion(null);
                this._configService.removeProgressListener(this);

            } catch (Throwable t) {
                // Any failure becomes the status text before it is classified.
                ConfigServiceProxy.this.setStatus(t.getLocalizedMessage());
                // Only AdfInvocationRuntimeException closes the popup and alerts: code 204 is
                // silent, 426 asks the user to update the app, and any other code is shown as an
                // error.
                if(t instanceof AdfInvocationRuntimeException) {
                    errCode= ((AdfInvocationRuntimeException)t).getErrorCode();
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                              "popupUtilsShowPopup",
                                                                                              new Object[]{"closePopUp"});
                    switch (errCode) {
                    case 204:
                        //Do nothing
                        break;
                    case 426:
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(currentFeatureId, "navigator.notification.alert", new Object[] {"Newer Application Available on AppStore. ", null, "Please Update", "OK" });
                        break;
                    default:
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(currentFeatureId, "navigator.notification.alert", new Object[] {"Unexpected Error: "+errCode, null, "Error", "OK" });

                    }
                }
                t.printStackTrace();
                // Every failure except 426, including non-ADF exceptions whose code stays 0,
                // resets the Initialize feature.
                if (errCode !=426){
                    AdfmfContainerUtilities.resetFeature("Initialize");                    
                }
            } finally {
                // Runs on success and failure alike, so the flag never stays set and the UI sees
                // the change.
                _bgStageIsRunning = false;
                AdfmfJavaUtilities.flushDataChangeEvent();
            }
        }

        /**
         * Clears the type cache, removes the TypeLibrary instance and clears the general cache; a
         * failure is logged as a warning so completion handling continues.
         */
        private void resetTypelibInstance() {
        try {

            TypeLibrary.clearTypeCache();
            TypeLibrary.removeInstance();
            TypeLibrary.clearCache();
        } catch (Exception e) {
            logger.warning("$$$$$ resetTypelibInstance Exception : " + e.getMessage());
            e.printStackTrace();
        }
    }
    }
    /**
     * Runs getAvailableSandBoxes off the caller's thread.
     */
    private final class SandboxInfoThread extends Thread {
        @Override
        public void run() {
            getAvailableSandBoxes();
        }
    }

    /**
     * The new value is a position in the sandbox list; for example "1" with ["a", "b"] selects
     * "b".
     */
    public void selectedSandBox(ValueChangeEvent valueChangeEvent) {
        String newValue = valueChangeEvent.getNewValue().toString();
        try {
            if (newValue != null) {
                // parseUnsignedInt rejects "-1" and non-numeric text, and an index past the end or
                // a null list throws too; each case resets the selection to empty.
                int index = Integer.parseUnsignedInt(newValue);
                _selectedSandbox = _availableSandboxes[index];
            }

        } catch (Exception e) {
            _selectedSandbox = "";
        }
        // The selection is published even when reset to empty.
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.userSelectedSandbox}",
                                      _selectedSandbox);
    }
}
