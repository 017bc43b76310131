/*
 * Downloads configuration customizations from a configuration server for a mobile feature,
 * optionally from a chosen sandbox, and reverts a sandbox version. The constructor points a
 * ConfigurationService at the endpoint of the secured connection and builds the transport exclude
 * list. Page actions call initiateCustomizationCheck, which either navigates to sandbox selection
 * or calls checkForCustomization directly, and that starts a ConfigurationStager thread. The
 * stager builds its own ConfigurationService, stages and activates the configuration, reports
 * progress through updateProgress, and maps failure codes to alerts and navigation. State passes
 * through preference, page-flow and application EL scopes and a static running flag, which stops
 * checkForCustomization from starting a second stager while one runs.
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
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.maf.api.dc.ws.rest.RestServiceAdapter;
import oracle.maf.api.dc.ws.rest.RestServiceAdapterFactory;

public class ConfigServiceProxyTab {

    /**
     * Static, so all instances share it; getAvailableSandBoxes and the stager's cache reset write
     * to it.
     */
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(ConfigServiceProxy.class);

    /**
     * Cached active version; null means not fetched yet, and getActiveVersion fills it on first
     * use. The stager reads it in updateProgress.
     */
    private String _activeVersion =
        null;
    /**
     * Initial status text; setStatus replaces it and notifies bound listeners when the stager
     * fails.
     */
    private String _status = "Getting Version Information";
    private String _configServiceActiveVersion = null;

    private static final String _SECURED_CS_CONNECTION =
        "ADFMFSecuredConfigServer";
    private static final String _DTRTWS = "dtrtws";
    private static final String _ROOT = "root";

    /**
     * Connection whose url is overridden before each service setup; both the constructor and the
     * stager configure their services with this name.
     */
    private static String _connectionName = _SECURED_CS_CONNECTION;
    /**
     * Static, so it spans all instances; run sets it true while staging and clears it in finally,
     * and checkForCustomization starts no stager while it is true.
     */
    private static boolean _bgStageIsRunning = false;
    /**
     * Static, so each sandbox query overwrites the list seen by every instance.
     */
    private static String [] _availableSandboxes;
    /**
     * Empty string means no sandbox; selectedSandBox sets it, and new stagers receive it as their
     * sandbox.
     */
    private String _selectedSandbox ="";

    private String _latestVersion;
    
    /*
       Use PropertyChangeSupport to support binding with the Java bean 
    */
    private PropertyChangeSupport _propertyChangeSupport =
        new PropertyChangeSupport(this);    
    
    /**
     * Serves queries made from page actions (versions, sandboxes, deactivate, delete); the stager
     * creates its own instance instead of sharing this one.
     */
    private ConfigurationService configService = null;
    private final Class LOG_CLASS = this.getClass();
    /**
     * Comma-separated regex list that run publishes as the maf.dtrt.transport.exclude system
     * property before staging, so matching paths are left out of the transfer. The constructor
     * appends one territory pattern to it.
     */
    private String MAF_DTRT_EXCLUDE_ARGS = "/resources/.*," +
                                            "/cordova/.*," +
                                            "/adf/META-INF/testData/.*," +
                                            "/Projects/ViewController/META-INF/.*," +
                                            "/Projects/ViewController/model/.*," +
                                            ".*/tablet/.*," +
                                            "/Projects/.*/resources/.*," +
                                            ".*\\.css," +
                                            ".*\\.html";
    
    /**
     * Order matters: the connection url is overridden and application information refreshed first,
     * then the delivery mechanism is told to read from that connection, with the same endpoint as
     * root and an empty sandbox.
     */
    public ConfigServiceProxyTab() {        
        configService = new ConfigurationService();   
        
        AdfmfJavaUtilities.overrideConnectionProperty(_connectionName, "urlconnection", "url", _getEndpointPreference());
        AdfmfJavaUtilities.updateApplicationInformation(false);

        configService.setDeliveryMechanism(_DTRTWS);
        configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);  
        configService.setDeliveryMechanismConfiguration(_ROOT, _getEndpointPreference());
        configService.setDeliveryMechanismConfiguration("sandbox", "");        
        
        //Get user Territory and exclude the mobile scripts of all other territories
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String territory = (String)userSettingsBean.get("Territory");
        // The negative lookahead excludes script folders of other territories; with territory
        // EMEA, .../mobile/scripts/v1/APAC/a/b.js matches and is excluded, while
        // .../mobile/scripts/v1/EMEA/a/b.js fails the lookahead and is kept.
        MAF_DTRT_EXCLUDE_ARGS += ",.*/mobile/scripts/[^/]*/(?!"+territory+"/).*/.*";
    }
    
    /**
     * Queries the service on every call and caches the result in _latestVersion. It catches
     * nothing itself; when called from checkForCustomization, any exception lands in that method's
     * catch.
     */
    public String getLatestVersion() {
        final String LOG_METHOD = "getLatestVersion()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        _latestVersion=configService.getLatestVersion();
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$$ getlatestVersion: "+ _latestVersion);

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return _latestVersion;
        
    }
    
    /**
     * Asks the service whether changes exist for the app id and version reported by the container.
     * An AdfException is logged and false is returned, so false means either no change or a failed
     * check.
     */
    public boolean isThereAnyNewConfigurationChange() {
        final String LOG_METHOD = "isThereAnyNewConfigurationChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
 
        boolean isChanged =false;
        ApplicationInformation appInfo = AdfmfContainerUtilities.getApplicationInformation();
        try{                            
            isChanged=configService.isThereAnyNewConfigurationChanges(appInfo.getId(), appInfo.getVersion());
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$$ isThereAnyNewConfigurationChange : AppId : "+ appInfo.getId() +" AppVersion " +appInfo.getVersion()+ " : isChanged " + isChanged );
        } 
        catch(AdfException e)
        {
         e.printStackTrace();   
         CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,e.getStackTrace());
        }

        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

        return isChanged;
    }
    
    /**
     * Sets the enableSandboxes preference to true only when the list is non-null and its first
     * entry is not the literal string "null". On AdfException the preference becomes false and the
     * field keeps its previous list, which is what gets returned.
     */
    public String[] getAvailableSandBoxes(){
        boolean enableSandboxOption = false;
        try {                           
            _availableSandboxes = configService.getSandboxes();
            if(_availableSandboxes != null && !"null".equals(_availableSandboxes[0])){
                enableSandboxOption =true;
            }
            logger.info("DEV : enableSandboxOption : " + enableSandboxOption);
        } 
        catch(AdfException e)
        {
           enableSandboxOption =false;
           e.printStackTrace();
         
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.configurationService.enableSandboxes}", enableSandboxOption);
        return _availableSandboxes;        
    }

    /**
     * A non-null sandbox list sends the user to SelectSandBox, and the choice comes back through
     * selectedSandBox. A null list clears the selection and runs checkForCustomization at once
     * with no sandbox. Any exception is logged and nothing navigates.
     */
    private void querySandBox() {
        final String LOG_METHOD = "querySandBox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        try {   
            _availableSandboxes = configService.getSandboxes();                        
            if(_availableSandboxes != null){
                CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$$ _availableSandboxes :"+ _availableSandboxes.length);
                
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                "adf.mf.api.amx.doNavigation", new Object[]{"SelectSandBox".toString()});
            }
            else{ _selectedSandbox = "";
                checkForCustomization(null);
            }
        } 
        catch(Exception e) {         
         e.printStackTrace();   
         CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,e.getStackTrace());
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Starts a stager with the current sandbox selection and returns at once; the staging runs on
     * the new thread. This path does not consult the running flag.
     */
    public void stageAndActivateVersion(String version ) {
        final String LOG_METHOD = "stageAndActivateVersion()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String sandbox = _selectedSandbox;
        ConfigurationStager stager = new ConfigurationStager(_getEndpointPreference(), version, sandbox);
        stager.start();        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Reverts a sandbox by deactivating the active version, deleting the stored copy that equals
     * it, and then resetting the application and logging the user out.
     */
    public void revertSandbox(ActionEvent actionEvent) {        
        
        final String LOG_METHOD = "revertSandbox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
                
        // Null becomes the empty string, so the equals test below matches no real version instead
        // of throwing.
        String _activeSandboxVersion = getActiveVersion();
        if(null ==_activeSandboxVersion){
            _activeSandboxVersion = "";
        }
        // Reset the applicationScope(backing) activeVersion value
        AdfmfJavaUtilities.setELValue("#{applicationScope.activeVersion}", null);
        try {
            // A failed deactivate is logged, and the revert still continues to the deletions.
            configService.deactivateVersion();
        } catch (AdfException ae) {
            CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ae);
            ae.printStackTrace();
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}", "Y");

        // Deleting the versions
        for(String version : configService.getAvailableVersions()) {
            try {
                //Check the active sandbox version against each available version
                // if it matches, then delete that version for reverting back from the sandbox
                if(_activeSandboxVersion.equals(version)) {
                    configService.deleteVersion(version);
                    //empty value signifies that sandbox is reverted
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.activeSandBox}", "");
                    CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$$ revertSandbox : deletedVersion :"+ version );
                }
            } catch(Exception e) {            
                CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,e);
            }
        }
        // Set whether or not any version matched above.
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}",  Boolean.TRUE);
        AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Sandbox", "navigator.notification.alert",
                                                                  new Object[]{"Reverting the sandbox is complete now. Please Restart the application.", null, "Revert Complete",
                                                                  "OK"});
        String deviceActiveVersion = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.deviceActiveVersion}" );
        // Reset the application and log out
        AdfmfContainerUtilities.resetApplication("");
        AdfmfJavaUtilities.logout();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Entry action for the customization check; all the work happens in querySandBox.
     */
    public void initiateCustomizationCheck(ActionEvent actionEvent) {
        final String LOG_METHOD = "initiateCustomizationCheck()";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        querySandBox();
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Runs either directly from querySandBox when there are no sandboxes, or as a page action
     * after a sandbox was picked. It records the device version, then hands staging of the app's
     * own version to a background stager.
     */
    public void checkForCustomization(ActionEvent actionEvent) {
        final String LOG_METHOD = "checkForCustomization()";        
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        try {
                // Refreshes _latestVersion; the returned value is not used here.
                getLatestVersion();
                // Local variable filled through getActiveVersion, which may also set the cached
                // field; turning null into an empty string below affects only the stored
                // preference.
                String _activeVersion = getActiveVersion();
                String endpointUrl = _getEndpointPreference();
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ endpoint: "+endpointUrl);      
                String sandbox = _selectedSandbox;
                //Store the device active version if a sandbox is selected
                if(null !=sandbox  && sandbox.length()!=0){
                    if(null == _activeVersion)
                        _activeVersion="";
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.deviceActiveVersion}", _activeVersion);
                }        
                ApplicationInformation ai = AdfmfContainerUtilities.getApplicationInformation();      
                String appVersion=ai.getVersion();
                // Staging starts only when the endpoint is non-blank and no stager is running;
                // otherwise the call returns without a message.
                if(endpointUrl!=null && !endpointUrl.trim().isEmpty() && !_bgStageIsRunning)
                {                    
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}",  Boolean.TRUE);
                    ConfigurationStager stager = new ConfigurationStager(_getEndpointPreference(), appVersion,sandbox);
                    stager.start();  

                }        
         } catch(Exception ae) {
            ae.printStackTrace(); 
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,ae.getStackTrace());         
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    
    /**
     * Builds a new REST adapter on each call to read the secured connection's endpoint. Any
     * exception is swallowed and the empty string is returned, which checkForCustomization treats
     * as having no endpoint.
     */
    private String _getEndpointPreference() {
        final String LOG_METHOD = "_getEndpointPreference()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        String configServiceEndpoint ="";
        try {
            RestServiceAdapterFactory factory = RestServiceAdapterFactory.newFactory();
            RestServiceAdapter restServiceAdapter = factory.createRestServiceAdapter();
            configServiceEndpoint =restServiceAdapter.getConnectionEndPoint(_SECURED_CS_CONNECTION);
        } catch(Exception e) {
        }
        
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ ConfigServiceproxy : _getEndpointPreference :"+ configServiceEndpoint);
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return configServiceEndpoint;
    }
    
    /* 
     * Updates the status and notifies the bound listeners
     */
    private void setStatus(String status) {
        // The old value is captured before the overwrite so listeners receive both old and new
        // values; the stager's error path calls this from its own thread.
        String oldStatus = _status;
        _status = status;
        _propertyChangeSupport.firePropertyChange("status", oldStatus, status);
    }
    
    private String getStatus() {
        return _status;
    }
    
    private void setActiveVersion(String activeVersion) {
        this._activeVersion=activeVersion;
    }
    
    /**
     * Fetches from the service only while the field is null, and mirrors a fetched value into
     * pageFlowScope.activeVersion. A null answer from the service leaves the field null, so the
     * next call queries again.
     */
    public String getActiveVersion() {
        final String LOG_METHOD = "getActiveVersion()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        
        if(_activeVersion == null ) {
        //if not set yet, get the configservice active version
            _activeVersion = getConfigServiceActiveVersion();            
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.activeVersion}", _activeVersion);
        }        
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ _activeVersion :"+_activeVersion );
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return _activeVersion;
    }
    
    /**
     * Queries the service on every call, unlike getActiveVersion, and keeps the last answer in
     * _configServiceActiveVersion.
     */
    private String getConfigServiceActiveVersion(){
     final String LOG_METHOD = "getConfigServiceActiveVersion()";
     CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
     _configServiceActiveVersion = configService.getActiveVersion();    
     CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ _configServiceActiveVersion :"+_configServiceActiveVersion);
     CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
     return _configServiceActiveVersion;
    }

    /**
     * Passes the service result straight through, with no caching.
     */
    public String[] getAvailableVersions() {
        return configService.getAvailableVersions();
    }
    
    /**
     * A null new value keeps the previous selection. The result, or an empty string after an
     * exception, is mirrored into pageFlowScope.userSelectedSandbox.
     */
    public void selectedSandBox(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "selectedSandBox()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
        Object newSandboxValue = valueChangeEvent.getNewValue();
        String newValue = newSandboxValue != null ? newSandboxValue.toString() : null;
        CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ New Value :"+newValue);
        try{
            if(newValue !=null)
                this._selectedSandbox = newValue; 
             CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ Sandbox Selected :" + _selectedSandbox );
        }catch(Exception e){
            e.printStackTrace();
            _selectedSandbox ="";
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ Exception: Sandbox Selected :" + _selectedSandbox );
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,e.getStackTrace());
        } 
        // Store the selected sandbox in page flow scope
        AdfmfJavaUtilities.setELValue("#{pageFlowScope.userSelectedSandbox}", _selectedSandbox);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD); 
    }
    
    /**
     * Background thread that stages configuration and listens to its own progress. As a non-static
     * inner class it reads and writes outer state: _activeVersion, the exclude list, the status
     * and the static running flag.
     */
    private final class ConfigurationStager extends Thread implements ProgressListener {
        private String _sourceLocation = null;
        private ConfigurationService _configService = null;
        private String _sandbox = "";
        private String _version = ""; 
        /**
         * Starts true and turns false at the first progress report whose rounded percentage is
         * non-zero.
         */
        private boolean _showVersionInfo = true;
        private final Class LOG_CLASS = this.getClass();
        public ConfigurationStager(String serverURL, String version,String sandbox) {
            super();   
            _sourceLocation = serverURL;            
            _version = version;
            _sandbox = sandbox;
        }

        /**
         * Receives progress because run registers this object as a listener before staging.
         */
        public void updateProgress(String name, String message, 
                                   float percentage) {
            ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle( "oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle" );
            try{
            // Percentages are rounded; 0.4 rounds to 0 and leaves _showVersionInfo true, 0.6
            // rounds to 1 and clears it, and 99.5 rounds to 100, which with a blank name triggers
            // the completion branch.
            String activeVersion = _activeVersion !=null? "ActiveVersion : "+ _activeVersion : "";
            //set the _showVersionInfo to false once progress has started
            if(_showVersionInfo && 0 != Math.round(percentage))
                _showVersionInfo =false;
            // download finished
            if(100 == Math.round(percentage) && name.trim().isEmpty())
            {  
                 // Caches are cleared before downloadComplete is set and the Initialize feature is
                 // opened, so later type lookups start from empty caches.
                 resetTypelibInstance();
                 AdfmfJavaUtilities.setELValue("#{preferenceScope.application.downloadComplete}", "YES");
                 AdfmfContainerUtilities.gotoFeature("Initialize");
                 String msgTxt =resourceBundle.getString("ACO_CUSTOMIZATION_DOWNLOD");
                 AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(),
                                                           "navigator.notification.alert",
                                                           new Object[]{msgTxt, null, "", resourceBundle.getString("Action.OK3")});                                              
            }
            }
            catch(Exception ae){
                // A failure while handling completion is only printed and does not stop the
                // staging.
                ae.printStackTrace();
                }
         } // updateProgress     

        @Override
        public void run() {
            final String LOG_METHOD = "run()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS,LOG_METHOD);
            CommonLoggingUtils.logSevere(LOG_CLASS,LOG_METHOD,"$$$$$ configuration stager running..");
            ResourceBundle resourceBundle = XliffResourceBundle.getXliffResourceBundle( "oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle" );                                                           
            String currentFeatureId = FeatureContext.getCurrentFeatureId();
            int errCode =0;
            // The inner catch logs and swallows ordinary exceptions but rethrows
            // AdfInvocationRuntimeException. The outer catch therefore handles that type, with its
            // error code, plus any non-Exception throwable.
            try { try {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}", "Y");
                // The flag is set before the flush, so bound UI sees staging as running.
                _bgStageIsRunning = true;                
                AdfmfJavaUtilities.flushDataChangeEvent();  
                //Store the sandbox value in preference and show the progress popup
                if (_sandbox != null && !_sandbox.trim().isEmpty()) {  
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.activeSandBox}", _sandbox);
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                            "popupUtilsShowPopup", new Object[]{"showPopUp"});                      
                }
                // A new service instance per run keeps this thread's listener and settings apart
                // from the outer service.
                _configService = new ConfigurationService();
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: "+_configService);
                // Overrides the connection url with the server URL captured when the stager was
                // built, then refreshes application information before configuring delivery.
                AdfmfJavaUtilities.overrideConnectionProperty(_connectionName, "urlconnection", "url", _sourceLocation);
                AdfmfJavaUtilities.updateApplicationInformation(false);

                // Registered before staging starts, so every progress report reaches
                // updateProgress.
                _configService.addProgressListener(this);
                _configService.setDeliveryMechanism(_DTRTWS);
                _configService.setDeliveryMechanismConfiguration("connectionName", _connectionName);    
                _configService.setDeliveryMechanismConfiguration(_ROOT, _sourceLocation);                               
                // The sandbox key is set only for a non-blank sandbox; otherwise this new instance
                // carries no sandbox setting.
                if(null != _sandbox && !_sandbox.trim().isEmpty()){
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ setting sandbox delivery mech");
                    _configService.setDeliveryMechanismConfiguration("sandbox", _sandbox);
                }
                // Published on every run right before staging, using the list the constructor
                // built.
                System.setProperty("maf.dtrt.transport.exclude", MAF_DTRT_EXCLUDE_ARGS);
                CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "Calling stageAndActivateVersion(null) with excludes : "+MAF_DTRT_EXCLUDE_ARGS);
                // The version argument is null here; the stager's own _version field is not
                // passed.
                _configService.stageAndActivateVersion(null);
                _configService.removeProgressListener(this);
            } 
            catch(Exception ex) {
                // Rethrown so the outer catch can read its error code.
                if(ex instanceof AdfInvocationRuntimeException)
                    throw (AdfInvocationRuntimeException)ex;
                CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD,ex);
                ex.printStackTrace();

            } } catch(Throwable t) {
                // Notifies listeners bound to the status property with the failure's localized
                // message.
                setStatus(t.getLocalizedMessage());
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: error msg: "+t.getMessage() );
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: error local msg: "+t.getLocalizedMessage() );
                // Only this type carries an error code; for any other throwable errCode stays 0.
                if(t instanceof AdfInvocationRuntimeException) {
                    errCode = ((AdfInvocationRuntimeException)t).getErrorCode();
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: error local msg: "+errCode );
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: error local msg: "+((AdfInvocationRuntimeException)t).getErrorCategory() );
                    //if error comes while staging down changes then close the popup
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"popupUtilsShowPopup", new Object[]{"closePopUp"});
                    // No new changes to download from the sandbox
                    if(errCode == 204) {
                        // Per the comment above, 204 means nothing new, so applySandbox is turned
                        // off and the download is marked complete before the alert.
                        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}",  Boolean.FALSE);
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: No new customizations available. errorCode: "+errCode );
                        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.downloadComplete}", "YES");
                        
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(currentFeatureId,
                                                                  "navigator.notification.alert",
                                                                  new Object[]{resourceBundle.getString("ACO_CUSTOMIZATION_DOWNLOAD"), null, "", resourceBundle.getString("Action.OK3")});
                    } // Newer Application Available on App Store
                    else if(errCode == 426) { 
                        // For 426, applySandbox is turned off and no download flag is set; the
                        // Initialize reset below is also skipped.
                        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applySandbox}",  Boolean.FALSE);
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: Newer Application Available on AppStore. errorCode: "+errCode );                        
                        AdfmfContainerUtilities.invokeContainerJavaScriptFunction(currentFeatureId,
                                                                                  "navigator.notification.alert",
                                                                                  new Object[]{"Newer Application Available on AppStore. ", null, "Please Update", resourceBundle.getString("Action.OK3")});
                    } else {
                       // Any other code shows a generic alert that includes the code number.
                       CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: Unexpected error. errorCode: "+errCode );                       
                       AdfmfContainerUtilities.invokeContainerJavaScriptFunction(currentFeatureId,
                                                                                 "navigator.notification.alert",
                                                                                 new Object[]{"Unexpected Error: " + errCode, null, "Error", resourceBundle.getString("Action.OK3")});
                    }
                }
                t.printStackTrace();
                // unless a newer application is available (426), go back to the "Initialize" feature
                if(errCode != 426) {
                    // errCode 0 from a non-invocation throwable also leads here, resetting the
                    // Initialize feature.
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "$$$$$ configService: Navigating to default Initialize feature ... errorCode: "+errCode );
                    AdfmfContainerUtilities.resetFeature("Initialize");
                }    
            } finally {
                // Runs on success and on every failure path, so the flag never stays set after the
                // thread ends.
                _bgStageIsRunning = false;
                AdfmfJavaUtilities.flushDataChangeEvent();
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        } // run
        
        /*
         * Reset the cache again once the customization download is completed
         */
        private void resetTypelibInstance() {
            try
            {   
                // All three calls share one try; if an earlier call throws, the later ones are
                // skipped and only a warning is logged.
                TypeLibrary.clearTypeCache();
                TypeLibrary.removeInstance();
                
            TypeLibrary.clearCache();
            } catch(Exception e) {
                logger.warning("$$$$$ resetTypelibInstance Exception : " + e.getMessage());
                e.printStackTrace();
                }
            
        }
    }
    
}
