/*
 * Backs a settings screen of the mobile app: AMX action and value-change listeners edit
 * preference-scope and application-scope EL values, and the action methods then decide which
 * feature to reset next. saveSettingChanges and revertSettingChanges pick a feature from the
 * applicationScope isUserLoggedIn flag ("Y" or "N"), the SuperUser flag and demo mode. When logged
 * out, saving also checks the server and may rebuild the type caches and connection endpoints.
 * shareLogs copies the framework log file and its .bak companion to a shareable directory, then
 * hands the copies either to shareLogsForDiagnosis for an upload or to sendEmail, based on the
 * same login flag. The remaining listeners change logging levels at runtime and mirror script, SSO
 * and SSL switches into preference scope.
 */
package oracle.apps.crm.vertical.cg.ui.bean.setting;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.el.ValueExpression;

import oracle.adf.model.datacontrols.device.DeviceManager;
import oracle.adf.model.datacontrols.device.DeviceManagerFactory;
import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.apps.crm.mobile.ui.bean.attachment.AttachmentUtil;
import oracle.apps.crm.vertical.cg.connection.ConfigServiceProxy;
import oracle.apps.crm.vertical.cg.connection.ConnectionOverrideUtils;
import oracle.apps.crm.vertical.cg.datacontrol.CGBaseDataControl;
import oracle.apps.crm.vertical.cg.ui.bean.initialize.ProcessPendingTransactionsCallback;
import oracle.apps.crm.vertical.cg.ui.bean.initialize.UploadPackageCallback;
import oracle.apps.crm.vertical.cg.ui.bean.setup.SetupBean;
import oracle.apps.crm.vertical.cg.ui.datacontrol.AppointmentDataControl;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.DeviceInfo;
import oracle.apps.mobile.persistence.TypeDefinition;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.Utility;

public class SettingBean {
    /**
     * Holds the runtime class rather than SettingBean.class, so a subclass instance logs under its
     * own class name.
     */
    private final Class LOG_CLASS = this.getClass();
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(
        this);


    public SettingBean() {
        super();
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Only works through asynchronous callbacks: it queues the work and returns, and any exception
     * raised while starting is printed and swallowed, so the page gets no error.
     */
    public void syncActionListener(ActionEvent actionEvent) {
        try {          
            // Retry the transactions left in the pending queue before syncing.
            CommonLoggingUtils.logSevere(getClass(), "Starting Upload Package ...", "=================== START ======================");
            // A fresh OfflineCache is used only to retry queued transactions before the upload
            // begins; it is not kept.
            OfflineCache cache = new OfflineCache();
            cache.retryPendingTransactions();
            
            // get the party id from the user settings and set it in the scope
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            // PartyId and the route id are pushed into pageFlowScope before synchronization
            // starts, so they are already in place when the pending transactions and the package
            // upload run.
            Object partyId = userSettingsBean.get("PartyId");
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.LoggedInUserId}",
                                          partyId);
            AppointmentDataControl apptDataControl =
                new AppointmentDataControl("ResourceMaster", "Master");
            String routeId = apptDataControl.getRouteId();
            AdfmfJavaUtilities.setELValue("#{pageFlowScope.RouteId}",
                                          routeId);
            
            /* Access the Synchronize object to manipulate the synchronization. */
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.SyncRestComplete}",false);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.UploadPkgComplete}",false);
            Synchronize sync = Synchronize.getInstance();
            // The pending-transaction processing is requested before the package upload; the two
            // calls are made back to back on the same Synchronize singleton and neither waits for
            // the other here.
            sync.processPendingTransactions(new ProcessPendingTransactionsCallback());
            /* Start the package upload with an UploadPackageCallback instance. */
            UploadPackageCallback uploadCallback = new UploadPackageCallback();
            sync.startPackageUpload(uploadCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the settings page without saving and chooses the next feature. The order of checks
     * matters: the "came from Setup" flag wins over the login state, then "Y" and then "N" are
     * handled; any other login value, including null, only clears the flag.
     */
    public void revertSettingChanges(ActionEvent actionEvent) {
        final String LOG_METHOD = "revertSettingChanges()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "revertSettingChanges()");
        ValueExpression ve =
            AdfmfJavaUtilities.getValueExpression("#{applicationScope.navigateFrmSetupToSetting}",
                                                  Boolean.class);
        // Both this variable and navigatedFromSetup read the same expression, and both are
        // evaluated before the flag is cleared below, so each holds the value that was there on
        // entry.
        Boolean navigateFrmSetupToSetting =
            (Boolean)ve.getValue(AdfmfJavaUtilities.getELContext());
        String isUserLoggedIn =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.isUserLoggedIn}");
        Boolean navigatedFromSetup =
            (Boolean)ve.getValue(AdfmfJavaUtilities.getELContext());

        ConnectionOverrideUtils mConnectionOverrideUtils =
            new ConnectionOverrideUtils();
        //reset the EL value for "#{applicationScope.navigateFrmSetupToSetting}"
        AdfmfJavaUtilities.setELValue("#{applicationScope.navigateFrmSetupToSetting}",
                                      null);
        if (navigatedFromSetup != null && navigatedFromSetup) {
            AppUtilBean.resetNewFeatureAndDisableOldFeature("Setup",
                                                            AdfmfJavaUtilities.getFeatureId());
        } else if ("Y".equals(isUserLoggedIn)) {
            // For a logged-in user the connection values are first restored through
            // ConnectionOverrideUtils, and only then is the next feature chosen.
            mConnectionOverrideUtils.copyDevicePrefValsToUserPrefVals();
            if(Utility.isDemoMode()) {
                AppUtilBean.resetNewFeatureAndDisableOldFeature("Demo_Activity",
                                                                AdfmfJavaUtilities.getFeatureId());
            } else {
                Object superUser =
                    AdfmfJavaUtilities.getELValue("#{applicationScope.SuperUser}");
                // Only a real Boolean true in applicationScope.SuperUser selects RouteDownload; a
                // missing value, or one of another type such as the String "true", falls back to
                // Activity.
                Boolean superUserBool = Boolean.FALSE;
                if (superUser != null && superUser instanceof Boolean)
                    superUserBool = (Boolean)superUser;
                if (superUserBool)
                    AppUtilBean.resetNewFeatureAndDisableOldFeature("RouteDownload",
                                                                    AdfmfJavaUtilities.getFeatureId());
                else
                    AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                                    AdfmfJavaUtilities.getFeatureId());
            } 
        } else if ("N".equals(isUserLoggedIn)) {
            // A logged-out user also gets the connection values restored; they go back to Setup
            // when that flag is TRUE, and otherwise to DownloadConfig.
            mConnectionOverrideUtils.copyDevicePrefValsToUserPrefVals();
            if (Boolean.TRUE.equals(navigateFrmSetupToSetting)) {
                AppUtilBean.resetNewFeatureAndDisableOldFeature("Setup",
                                                                AdfmfJavaUtilities.getFeatureId());
            } else {
                AppUtilBean.resetNewFeatureAndDisableOldFeature("DownloadConfig",
                                                                AdfmfJavaUtilities.getFeatureId());
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "revertSettingChanges()");
    }

    
    /**
     * Commits the settings. Logged-in users only trigger a feature reset. Logged-out users must
     * pass two server checks, and an AdfException is thrown when either fails, so the page shows
     * the message and nothing is copied. Any value other than "Y" or "N" does nothing besides
     * logging.
     */
    public void saveSettingChanges(ActionEvent actionEvent) {
        final String LOG_METHOD = "saveSettingChanges()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "saveSettingChanges()");
        String isUserLoggedIn =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.isUserLoggedIn}");
        CommonLoggingUtils.logFine(LOG_CLASS, "saveSettingChanges()",
                                           "isUserLoggedIn ::" +
                                           isUserLoggedIn);
        if ("Y".equals(isUserLoggedIn)) {
            Object debug =
                AdfmfJavaUtilities.getELValue("#{preferenceScope.application.loginsetting.debug}");
            // The feature reset happens only when the debug preference holds a Boolean; if it is
            // null or of another type, the save has no visible effect for a logged-in user.
            if (debug != null && debug instanceof Boolean) {               
                if(Utility.isDemoMode()){
                    AdfmfContainerUtilities.resetFeature("Demo_Activity");
                } else {
                    
                    Object superUser =
                        AdfmfJavaUtilities.getELValue("#{applicationScope.SuperUser}");
                    Boolean superUserBool = Boolean.FALSE;
                    if (superUser != null && superUser instanceof Boolean)
                        superUserBool = (Boolean)superUser;
                    if (superUserBool)
                        AppUtilBean.resetNewFeatureAndDisableOldFeature("RouteDownload",
                                                                        AdfmfJavaUtilities.getFeatureId());
                    else
                        AppUtilBean.resetNewFeatureAndDisableOldFeature("Activity",
                                                                        AdfmfJavaUtilities.getFeatureId());
                }
            }

        } else if ("N".equals(isUserLoggedIn)) {
            ConnectionOverrideUtils mConnectionOverrideUtils =
                new ConnectionOverrideUtils();
            // The empty-host check comes before the reachability check, so an unset host reports
            // the same "server unreachable" message without trying a connection.
            if (mConnectionOverrideUtils.IsServerHostEmpty()) {
                CommonLoggingUtils.logSevere(LOG_CLASS,
                                                        "saveSettingChanges()",
                                                        AppUtilBean.getMessageFailSafe("ACO_LOGIN_SERVER_UNREACHABLE"));
                CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                                            "saveSettingChanges()");
                // The second argument is the AdfException severity; exit is logged before the
                // throw because the final logMethodExit below is skipped.
                throw new AdfException(AppUtilBean.getMessageFailSafe("ACO_LOGIN_SERVER_UNREACHABLE"),
                                       "ERROR");
            } 
            else if(!mConnectionOverrideUtils.isServerReachable()) {
                CommonLoggingUtils.logSevere(LOG_CLASS,
                                                        "saveSettingChanges()",
                                                        AppUtilBean.getMessageFailSafe("ACO_LOGIN_SERVER_UNREACHABLE"));
                CommonLoggingUtils.logMethodExit(LOG_CLASS,
                                                            "saveSettingChanges()");
                throw new AdfException(AppUtilBean.getMessageFailSafe("ACO_LOGIN_SERVER_UNREACHABLE"),
                                       "ERROR");
            }
            else {
                // The user's values are copied to device preferences in both branches, and it
                // happens before ConfigServiceProxy is created and before the endpoints are
                // updated.
                if (mConnectionOverrideUtils.hasServerHostandPortChanged()) {
                    //Copy user input values to Device Preferences
                    mConnectionOverrideUtils.copyUserPrefValsTODevicePrefVals();
                    ConfigServiceProxy mConfigServiceProxy = new ConfigServiceProxy();
                    // If the config service reports an active version, the sandbox is reverted and
                    // the method returns at once. The type caches, UserSettingsBean, endpoints,
                    // the isREHostPopulated flag and the DownloadConfig reset are all skipped on
                    // that path.
                    if (null != mConfigServiceProxy.getActiveVersion()) {
                        mConfigServiceProxy.revertSandbox(null);
                        return;
                    }
                    //clear TypeLibrarys type cache, cache, and instance
                    TypeLibrary.clearTypeCache();
                    TypeLibrary.clearCache();
                    TypeLibrary.removeInstance();
                    //reset UserSettingsBean
                    UserSettingsBean.reset();
                    //update connection endpoints -- a flag is passed to indicate that
                    //hostname has changed
                    mConnectionOverrideUtils.updateConnectionsEndpoints(true);
                } else {
                    //Copy user input values to Device Preferences
                    mConnectionOverrideUtils.copyUserPrefValsTODevicePrefVals();
                    // The host and port are unchanged, so the caches are kept and only the
                    // endpoints are refreshed, with the flag false.
                    mConnectionOverrideUtils.updateConnectionsEndpoints(false);
                }
                // Marks the host as filled in and restarts DownloadConfig; both steps run only
                // after a successful validation, on either the changed or the unchanged path.
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isREHostPopulated}",
                                              "Y");
                AdfmfContainerUtilities.resetFeature("DownloadConfig");
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "saveSettingChanges()");
    }


    /**
     * Needs the server to be reachable before anything else; otherwise only a "network
     * unavailable" alert is shown. The log is first copied to a shared location, because the
     * framework log path itself is not handed to the upload or mail step.
     */
    public void shareLogs(ActionEvent actionEvent) {
        final String LOG_METHOD = "shareLogs()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "shareLogs()");
        String targetFileNameAndPath = null;
        ConnectionOverrideUtils mConnectionOverrideUtils = new ConnectionOverrideUtils();
        boolean serverReachable = mConnectionOverrideUtils.isServerReachable();
        if(serverReachable) {
            try {
                DeviceInfo.dumpDeviceDetails();
                // Device details are dumped before the log path is read, so they are part of the
                // copied log.
                String logFilePath = getPathToLogFile().toString();
                String mailAccessiblePath = null;
                DeviceManager deviceManager = DeviceManagerFactory.getDeviceManager();
                // On UWP the copy goes under directory root 1 with a backslash separator. Other
                // platforms use directory root 2 with a trailing forward slash added only when it
                // is missing.
                if ("UWP".equalsIgnoreCase(deviceManager.getOs())) {
                    mailAccessiblePath = AdfmfJavaUtilities.getDirectoryPathRoot(1) + "\\";
                } else {
                    mailAccessiblePath = oracle.adfmf.util.Utility.ensureTrailingForwardSlash(AdfmfJavaUtilities.getDirectoryPathRoot(2));
                }
                targetFileNameAndPath = mailAccessiblePath + "Retail Execution" + ".log";
                try {
                    // Stale copies from an earlier share are deleted first. Without this, a stale
                    // .bak could be attached even when the current log has no .bak companion.
                    removeCachedLogFiles(targetFileNameAndPath);
                    CommonLoggingUtils.logSevere(LOG_CLASS, "shareLogs()",
                                                 "Trying to copy " + logFilePath + " to " + targetFileNameAndPath);
                    oracle.adfmf.util.Utility.copy(new File(logFilePath), new File(targetFileNameAndPath));
                    File bakFile = new File(logFilePath + ".bak");
                    if (bakFile.exists()) {
                        oracle.adfmf.util.Utility.copy(bakFile,
                                                       new File(targetFileNameAndPath + ".bak"));
                    }
                } catch (IOException e) {
                    CommonLoggingUtils.logSevere(LOG_CLASS, "shareLogs()",
                                                 "Could not copy file " + logFilePath + " to " +
                                                 targetFileNameAndPath);
                    CommonLoggingUtils.logException(LOG_CLASS, "shareLogs()", e);
                }
                String subject = "Retail Execution Mobile Application Log - " + " " + getCurrentTimeStamp();
                String isUserLoggedIn =
                    (String)AdfmfJavaUtilities.getELValue("#{applicationScope.isUserLoggedIn}");
                // Logged-in users upload the files as a diagnostic attachment, which takes the
                // list split on commas; anyone else gets a mail draft that takes the
                // comma-separated string as is.
                if ("Y".equalsIgnoreCase(isUserLoggedIn)) {
                    shareLogsForDiagnosis(getLogFileList(targetFileNameAndPath).split(","));
                } else {
                    sendEmail(getLogFileList(targetFileNameAndPath), subject);
                }
            }
            catch (Exception e) {
                CommonLoggingUtils.logException(LOG_CLASS, "shareLogs", e);
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                      "navigator.notification.alert",
                                                                                                      new Object[] { "Error occured. Please contact your administrator",
                                                                                                                     null,
                                                                                                                     "Error occured",
                                                                                                                     "OK" });
            }
        } else {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                  "navigator.notification.alert",
                                                                                                  new Object[] { "Please check your network connection.",
                                                                                                                 null,
                                                                                                                 "Network unavailable",
                                                                                                                 "OK" });
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "shareLogs");
    }
    
    /**
     * Zips the given files under the key "shareLogs", builds a payload from the zip paths, and
     * creates a record of the composed type name through the TypeLibrary. The temporary trace for
     * that key is always deleted afterwards. The success alert is shown only when no exception was
     * caught.
     */
    public void shareLogsForDiagnosis(String[] logFiles) {
        final String LOG_METHOD = "shareLogsForDiagnosis()";
        String typeName = "__ORACO__" + "MobileLog" + "_c";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "shareLogsForDiagnosis()");
        //get log
        HashMap<String, List<String>> logGenMap = new HashMap<String, List<String>>(1);
        logGenMap.put("shareLogs", Arrays.asList(logFiles));
        List<String> logZipPath = AttachmentUtil.generateDiagnosticZips(logGenMap);
        // The TypeLibrary lookups run outside the try, so a failure there reaches the caller
        // without the "try again" alert and without the trace cleanup.
        TypeLibrary tlib = TypeLibrary.getInstance();
        TypeDefinition def = tlib.getTypeDefinition(typeName);
        boolean sendSucc = true;
        try {
            CGBaseDataControl baseDataControl = new CGBaseDataControl();
            String payload = baseDataControl.getLogPayLoad(logZipPath, "Debug Log");
            CommonLoggingUtils.logInfo(LOG_CLASS, "shareLogsForDiagnosis()",
                                       payload);
            tlib._invokeCreateForLogUpload(def, payload);
        } catch (Exception e) {
            sendSucc = false;
            CommonLoggingUtils.logException(LOG_CLASS, "shareLogsForDiagnosis()",
                                            e);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                  "navigator.notification.alert",
                                                                                                  new Object[] {  "Please try again later",
                                                                                                                          null,
                                                                                                                         "Share Logs Failed",
                                                                                                                         "OK" });
        } finally {
            // Runs on both success and failure, so the diagnostic zip trace for "shareLogs" does
            // not outlive this call.
            AttachmentUtil.deleteLogTrace("shareLogs");
        }

        if (sendSucc) {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                                                  "navigator.notification.alert",
                                                                                                  new Object[] { "Data was successfully exported",
                                                                                                                 null,
                                                                                                                 "Success",
                                                                                                                 "OK" });
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "shareLogsForDiagnosis()");
    }

    /**
     * Converts the framework's log file location string into a Path on the default file system;
     * callers use only its string form.
     */
    public static Path getPathToLogFile() {
        String pathStr = oracle.adfmf.util.Utility.getStorageLocations().getLogFileLocation();
        return FileSystems.getDefault().getPath(pathStr);
    }
    
    /**
     * Builds the comma-separated attachment list from the target copy and its .bak companion,
     * adding only files that exist. For example, when both exist the result is "X.log,X.log.bak",
     * and when neither exists it is "".
     */
    public String getLogFileList(String targetFileNameAndPath) {
        StringBuffer filesToAttach = new StringBuffer();
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "getLogFileList()");
        try {
            File tmpFile = new File(targetFileNameAndPath);
            if (tmpFile.exists()) {
                filesToAttach.append(targetFileNameAndPath);
            }
            tmpFile = new File(targetFileNameAndPath+".bak");
            if (tmpFile.exists()) {
                filesToAttach.append(",").append(targetFileNameAndPath+".bak");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }        
        CommonLoggingUtils.logSevere(LOG_CLASS, "getLogFileList() --> filesToAttach", filesToAttach);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "getLogFileList()");
        return filesToAttach.toString();
    }
    
    /**
     * Deletes the target copy and its .bak companion if they exist; the boolean results of delete
     * are ignored.
     */
    public void removeCachedLogFiles(String targetFileNameAndPath) {
        File tmpFile = new File(targetFileNameAndPath);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
                tmpFile = new File(targetFileNameAndPath+".bak");
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
    }    
    
    private String getCurrentTimeStamp() {
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "getCurrentTimeStamp");
        // A new SimpleDateFormat per call, with a 24-hour clock and milliseconds, in the default
        // time zone; it is used only to make the mail subject unique.
        String currentTimeStamp  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "getCurrentTimeStamp");
        return currentTimeStamp;
        }
   
    /**
     * Opens the device mail composer with no recipients or body, so the user fills those in; only
     * the subject and the comma-separated attachment paths are supplied. A missing DeviceManager
     * is reported as an exception, which shareLogs turns into an alert.
     */
    private void sendEmail(String filePath, String subject) throws Exception{
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "sendEmail");
        DeviceManager dm =  DeviceManagerFactory.getDeviceManager();
        if (dm == null) {
            throw new Exception("Email Service unavailable");
        }
        dm.sendEmail(null, null, subject, null, null, filePath , null);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "sendEmail");
    }
    
    /**
     * Applies a log level picked at runtime. The level is stored in applicationScope.logLevelVal
     * first, so the stored value changes even when the name matches no case below. A null new
     * value changes nothing.
     */
    public void runtimeLoggerChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "runtimeLoggerChange() -- ValueChangeEvent";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "runtimeLoggerChange() -- ValueChangeEvent"); 
        Object mObj = valueChangeEvent.getNewValue();
        try{                  
           if( mObj != null){
               String mLevel = mObj.toString();  
               CommonLoggingUtils.logFinest(LOG_CLASS, "runtimeLoggerChange() -- ValueChangeEvent", " New Log Level Value is -- " + mLevel);            
           AdfmfJavaUtilities.setELValue("#{applicationScope.logLevelVal}", mLevel);
           // The application logger is looked up by name through LogManager, so the change affects
           // the logger the framework writes to.
           Logger myLogger = LogManager.getLogManager().getLogger(oracle.adfmf.util.Utility.ApplicationLogger.getName());
            // Matching is case-sensitive: "fine" or an unknown name falls through with the logger
            // unchanged. Each case also sets the first handler, because a handler's own level
            // filters records too, and raising only the logger would not let FINE records through.
            switch(mLevel){
                case "ALL":
                    myLogger.setLevel(Level.ALL);
                    myLogger.getHandlers()[0].setLevel(Level.ALL);
                    break;
                case "SEVERE":
                    myLogger.setLevel(Level.SEVERE);
                    myLogger.getHandlers()[0].setLevel(Level.SEVERE);
                    break;
                case "WARNING":
                    myLogger.setLevel(Level.WARNING);
                    myLogger.getHandlers()[0].setLevel(Level.WARNING);
                    break;                    
                case "INFO":
                    myLogger.setLevel(Level.INFO);
                    myLogger.getHandlers()[0].setLevel(Level.INFO);
                    break;
                case "CONFIG":
                    myLogger.setLevel(Level.CONFIG);
                    myLogger.getHandlers()[0].setLevel(Level.CONFIG);
                    break;
                case "FINE":
                    myLogger.setLevel(Level.FINE);     
                    myLogger.getHandlers()[0].setLevel(Level.FINE);
                    break;
                case "FINER":
                    myLogger.setLevel(Level.FINER);
                    myLogger.getHandlers()[0].setLevel(Level.FINER);
                    break;
                case "FINEST":
                    myLogger.setLevel(Level.FINEST);
                    myLogger.getHandlers()[0].setLevel(Level.FINEST);
                    break;
            }
            }
        }catch (SecurityException se){
            CommonLoggingUtils.logException(LOG_CLASS, "runtimeLoggerChange() -- ValueChangeEvent", se);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "runtimeLoggerChange() -- ValueChangeEvent");
    }

    /**
     * Acts only when debug is switched off: the level is forced back to SEVERE on both the logger
     * and its first handler, and the stored value is updated to match. Switching debug on leaves
     * the current level as it is.
     */
    public void debugModeChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "debugModeChange()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "debugModeChange()"); 
        try{           
            Object debug = valueChangeEvent.getNewValue();
            if (debug != null && debug instanceof Boolean) {
                Boolean debugBool= (Boolean) debug;
                if(!debugBool){
                    Logger myLogger = LogManager.getLogManager().getLogger(oracle.adfmf.util.Utility.ApplicationLogger.getName());
                    AdfmfJavaUtilities.setELValue("#{applicationScope.logLevelVal}", "SEVERE");
                    myLogger.setLevel(Level.SEVERE);
                    myLogger.getHandlers()[0].setLevel(Level.SEVERE);                    
                }
            }
        }catch (SecurityException se){
            CommonLoggingUtils.logException(LOG_CLASS, "debugModeChange()", se);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "debugModeChange()");
    }
    
    /**
     * Seeds applicationScope.logLevelVal from the logger's current level, but only if nothing was
     * stored yet, so a level chosen earlier by the user is kept. For example, a logger at INFO
     * stores "INFO". If the logger has no level of its own, getLevel returns null and the
     * resulting exception is only logged.
     */
    public void defaultValue() {
        final String LOG_METHOD = "defaultValue()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "defaultValue()");
        try {
            Object mLogLevel =
                AdfmfJavaUtilities.getELValue("#{applicationScope.logLevelVal}");
            if (mLogLevel == null) {
                Logger myLogger =
                    LogManager.getLogManager().getLogger(oracle.adfmf.util.Utility.ApplicationLogger.getName());
                Level level = myLogger.getLevel();
                String currentLevel = level.getName();
                AdfmfJavaUtilities.setELValue("#{applicationScope.logLevelVal}",
                                              currentLevel);
            }
        } catch (Exception e) {
            CommonLoggingUtils.logException(LOG_CLASS, "defaultValue()", e);
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "defaultValue()");
    }
    
    /**
     * A null new value stores the default "1". Any other value must be a String, because it is
     * cast directly; it also raises a viewScope flag so the page shows a warning.
     */
    public void numberOfAppointmentsChange(ValueChangeEvent valueChangeEvent) {
        final String LOG_METHOD = "numberOfAppointmentsChange";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, "numberOfAppointmentsChange"); 
        Object mNewValue = valueChangeEvent.getNewValue();
        String mNumberOfAppointments = "1";
        if (null != mNewValue) {
            mNumberOfAppointments = (String)mNewValue;
            AdfmfJavaUtilities.setELValue("#{viewScope.showWarningForNumOfAppt}",
                                          "Y");
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.apptNumOfDays}",
                                      mNumberOfAppointments);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, "numberOfAppointmentsChange");
    }
    
    /**
     * Parsing with the Boolean String constructor yields true only for "true" in any letter case;
     * "TRUE" gives true, while "yes" or "1" give false.
     */
    public void executeScriptsValueChanged(ValueChangeEvent valueChangeEvent) {
        
        Boolean executeScripts = Boolean.FALSE; //default
        Object newValue = valueChangeEvent.getNewValue();
        
        if (newValue != null) {
            executeScripts = new Boolean(newValue.toString());      
        }
        // Set the value in preference scope
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.enableScripts}",
                                      executeScripts);
        // Also update the static config map value 
        ApplicationConfiguration.getInstance(); // force config to load
        ApplicationConfiguration.settings.put("enableScripts",executeScripts); // cache it within config
        
        // initialize the scripting engine based on changed new value       
        if(executeScripts.equals(Boolean.TRUE)) {
           // The scripting engine is initialised only when scripts are turned on; turning them off
           // does not tear it down here.
           new SetupBean().initScriptEngine();
        }
    }
    
    /**
     * Reads the flag from the loaded configuration map rather than from preference scope, and then
     * writes the result back to preference scope, so the two agree after each call. If the key is
     * absent the result is false. A stored Boolean.TRUE or String "true" gives true.
     */
    public boolean isScriptsExecutionEnabled(){
        
       boolean scriptsExecutionEnabled = false; // default value
       
       ApplicationConfiguration.getInstance();
       
       if (ApplicationConfiguration.settings.containsKey("enableScripts")) {
           Object val = ApplicationConfiguration.settings.get("enableScripts");
            scriptsExecutionEnabled = "true".equalsIgnoreCase(val.toString());
        }
        
        // Also set the value in preference scope
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.enableScripts}",scriptsExecutionEnabled);
        
      return scriptsExecutionEnabled;
        
    }
    
    /**
     * Stores the SSO switch as a Boolean in the login settings preference; null gives false, and
     * any text gives true only if it equals "true" ignoring case.
     */
    public void useSSOValueChanged(ValueChangeEvent valueChangeEvent) {
        
        Boolean useSSO = Boolean.FALSE; //default
        Object newValue = valueChangeEvent.getNewValue();
        
        if (newValue != null) {
            useSSO = new Boolean(newValue.toString());      
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.enableSSO}",
                                      useSSO);
    }

    /**
     * Same parsing rule as useSSOValueChanged, applied to the login settings SSL preference: null
     * or text other than "true" gives false.
     */
    public void useSSLValueChanged(ValueChangeEvent valueChangeEvent) {
        
        Boolean useSSL = Boolean.FALSE; //default
        Object newValue = valueChangeEvent.getNewValue();
        
        if (newValue != null) {
            useSSL = new Boolean(newValue.toString());      
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loginsetting.usessl}",
                                      useSSL);
    }
}
