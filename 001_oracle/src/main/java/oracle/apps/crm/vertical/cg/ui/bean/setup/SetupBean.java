/*
 * Drives the first-run setup flow: it checks and stores the server connection settings, then hands
 * control to the DownloadConfig, Setting, Initialize or Demo_Initialize feature by resetting it
 * from the Setup feature. letsGetStarted and checkNetworkError both test server reachability
 * through ConnectionOverrideUtils; the first throws an AdfException on failure, the second shows a
 * native alert and returns true. Shared state lives in preference and application EL scopes, such
 * as isREHostPopulated, DownloadedRouteStatus and isUserLoggedIn. initScriptEngine starts a
 * background thread that resets and re-initializes the script engine and does not wait for it.
 */
package oracle.apps.crm.vertical.cg.ui.bean.setup;

import java.util.logging.Level;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.apps.crm.vertical.cg.connection.ConnectionOverrideUtils;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CommonUtilBean;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.scripts.CXScriptEngineManager;
import oracle.apps.mobile.scripts.exception.EventHandlerException;
import oracle.apps.mobile.util.Utility;

public class SetupBean {
    private final Class LOG_CLASS = getClass();
    /**
     * Holds "true" or "false" as text, recomputed by its getter from the offline state on each
     * call.
     */
    public String isConfigurationServiceEnabled;

    public SetupBean() {
        super();
    }

    /**
     * Runs only when a server host is set: it defaults connection variables, resolves the
     * analytics URL, then tests reachability. If host or port changed, user preference values are
     * copied to device values and endpoints are updated with true. If unchanged, endpoints are
     * updated with true only when isREHostPopulated is "N", else with false. Both paths then mark
     * the host populated. An empty host and an unreachable server both throw the same
     * unreachable-server AdfException.
     */
    public void letsGetStarted(ActionEvent ae) {
        String LOG_METHOD = "letsGetStarted()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
        if (!mConnectionOverrideUtils.IsServerHostEmpty()) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Server Host is not Empty.");
            mConnectionOverrideUtils.defaultConnectionVariable();
            mConnectionOverrideUtils.getConfiguredConnectionURLForAnalytics();

            if (mConnectionOverrideUtils.isServerReachable()) {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Server Host is reachable.");

                if (mConnectionOverrideUtils.hasServerHostandPortChanged()) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Server Host and Port has been changed.");
                    mConnectionOverrideUtils.copyUserPrefValsTODevicePrefVals();
                    mConnectionOverrideUtils.updateConnectionsEndpoints(true);
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isREHostPopulated}", "Y");
                } 
                else {
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Server Host and Port is unchanged.");

                    mConnectionOverrideUtils.copyUserPrefValsTODevicePrefVals();
                    String mIsHostPopulated = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isREHostPopulated}");
                    CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "mIsHostPopulated Flag :: " + mIsHostPopulated);
                    if("N".equals(mIsHostPopulated)){
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Updating Connection Info with True");
                        mConnectionOverrideUtils.updateConnectionsEndpoints(true);
                    }else{
                        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Updating Connection Info with False");
                        mConnectionOverrideUtils.updateConnectionsEndpoints(false);
                    }
                    AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isREHostPopulated}", "Y");
                }
                
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Resetting feature - DownloadConfig");
                // Records that DownloadConfig was opened from setup; it is set before the feature
                // switch so it is present when DownloadConfig starts.
                AdfmfJavaUtilities.setELValue("#{applicationScope.activatingDonwloadConfigFromSetup}", "SETUP");
                AppUtilBean.resetNewFeatureAndDisableOldFeature("DownloadConfig", "Setup");
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                return;
            } 
            else {
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
                CommonUtilBean.getMessage("ACO_LOGIN_SERVER_UNREACHABLE"));
                CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
                throw new AdfException(CommonUtilBean.getMessage("ACO_LOGIN_SERVER_UNREACHABLE"), AdfException.ERROR);
            }
        } 
        else {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, 
            CommonUtilBean.getMessage("ACO_LOGIN_SERVER_UNREACHABLE"));
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
            throw new AdfException(CommonUtilBean.getMessage("ACO_LOGIN_SERVER_UNREACHABLE"), AdfException.ERROR);
        }
    }    


    /**
     * Connection defaults are filled in only when application scope does not already hold "Y" for
     * didDefaultSettingValue; a missing value counts as not done. The user is marked as not logged
     * in before moving from Setup to Setting.
     */
    public void navigateToSettingFeature(ActionEvent ae) {
        String LOG_METHOD = "navigateToSettingFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        
        ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
        
         // Only populate the RE-ENDPOINT for below condition
         String didDefaultSettingValue = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.didDefaultSettingValue}");
         if (!"Y".equalsIgnoreCase(didDefaultSettingValue)) {
             mConnectionOverrideUtils.defaultConnectionVariable();
             mConnectionOverrideUtils.getConfiguredConnectionURLForAnalytics();
         }
        AdfmfJavaUtilities.setELValue("#{applicationScope.isUserLoggedIn}", "N");
        AppUtilBean.resetNewFeatureAndDisableOldFeature("Setting", "Setup");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    /**
     * Stays on the current feature when the server cannot be reached; checkNetworkError has
     * already shown the alert in that case.
     */
    public void navigateToDownloadConfigFeature() {
        String LOG_METHOD = "navigateToDownloadConfigFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
      if(checkNetworkError()){
        return;
      }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Resetting feature - DownloadConfig");
        AppUtilBean.resetNewFeatureAndDisableOldFeature("DownloadConfig", "Setup");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void navigateToInitializeFeature() {
        String LOG_METHOD = "navigateToAppointmentFeature()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, "Resetting feature - Initialize");
        AppUtilBean.resetNewFeatureAndDisableOldFeature("Initialize", "Setup");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);

    }

    
    /**
     * Clears earlier demo data and signals the demo-mode change first. The current route download
     * status is saved to application scope, with null stored as an empty string, before it is
     * overwritten with INPROGRESS. Demo mode is then turned on and the demo intro turned off
     * before Demo_Initialize is reset.
     */
    public void navigateToDemoMode(ActionEvent ae) {
        String LOG_METHOD = "navigateToDemoMode() from Get Started Page";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        DemoAction.getInstance().cleanup();
        Utility.demoModeChanged();

        String origRouteStatus = (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");

        if (null ==  origRouteStatus) {
           origRouteStatus = "";
        }

        AdfmfJavaUtilities.setELValue("#{applicationScope.OrigDownloadedRouteStatus}", origRouteStatus);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "INPROGRESS");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}", "true");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}", "false");
        AdfmfContainerUtilities.resetFeature("Demo_Initialize");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    public String getIsConfigurationServiceEnabled() {
        isConfigurationServiceEnabled="true";

        if (Utility.isOffline())
            isConfigurationServiceEnabled="false";
            
        return isConfigurationServiceEnabled;
    }
        
    /**
     * A performance monitor is created only when the performance logger allows INFO. The
     * observation is added right after the loader thread is started, without waiting for the
     * engine to finish initializing, so this method returns at once.
     */
    public void initScriptEngine(){
        String LOG_METHOD = "initScriptEngine()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, ":: Begining of Initialize Feature :: ");
        Monitor m = null;
        if (oracle.adfmf.util.Utility.PerformanceMonitorCaptured.isLoggable(Level.INFO)) {
            m = MonitorFactory.getInstance().getMonitor("ScriptEngineManagement", "", Level.INFO, "ScriptEngineManagement");
            m.start();
        }
        // Initialize the script engine on a separate thread
        ScriptEngineLoader loader = new ScriptEngineLoader();
        loader.start();

        if (m != null && "ScriptEngineManagement".equalsIgnoreCase(m.getId().getId())) {
            m.addObservation();
        }        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Inner class to initialize the scripting engine.
     * 
     */
    class ScriptEngineLoader extends Thread {
        @Override
        public synchronized void run() {
            final String LOG_METHOD = "run()";
            CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
            CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "ScriptEngineLoader running..");
        
            if (!Utility.isScriptsEnabled()) {
                // Return if the script engine is not enabled
                return;
            }
        
            try {
        
                // Initialize the scripting engine 
                CXScriptEngineManager.reset();
                CXScriptEngineManager.init();
        
            } catch (EventHandlerException e) {
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
            }
            CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        }
    }
   
    /**
     * Returns true when the server is unreachable, after setting pageFlowScope.networkError to "Y"
     * and showing a native alert in the current feature with the error message, no callback, the
     * error title and an "OK" button. A reachable server sets the flag to "N" and returns false.
     */
    public boolean checkNetworkError(){
        String LOG_METHOD = "checkNetworkError()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean networkError=false;
        ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
        if (!mConnectionOverrideUtils.isServerReachable()) {
                String msg;
                msg = CommonUtilBean.getMessage("ACO_NET_ERR_MESG");
                String title = CommonUtilBean.getMessage("Header.Error1");
                CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, msg);
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.networkError}", "Y");
                networkError = true;
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                  "navigator.notification.alert",
                                                                  new Object[] { msg, null, title, "OK" });
            }
            else {
                AdfmfJavaUtilities.setELValue("#{pageFlowScope.networkError}", "N");
            }
    return networkError;        
    }


}
