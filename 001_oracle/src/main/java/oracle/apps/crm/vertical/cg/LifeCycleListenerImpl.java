/*
 * Runs the app's startup, shutdown and foreground/background callbacks for the mobile framework,
 * mostly by writing EL preference and application-scope values. start() resets the EULA, demo,
 * offline and platform flags, registers an OpenURL listener and launches a shared background
 * thread running HubUpdateMonitor; stop() interrupts that thread. activate() repeats the EULA and
 * platform mapping whenever the app returns to the foreground and starts the upsync service unless
 * a flag turns it off, while deactivate() only logs. isAppStoreUpgrade reads
 * applicationScope.platform, so start() must map the platform before calling it.
 */
package oracle.apps.crm.vertical.cg;

import com.oracle.determinations.mobile.platform.app.PropertiesUtils;
import com.oracle.determinations.mobile.platform.net.HubUpdateMonitor;

import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.event.EventSource;
import oracle.adfmf.framework.event.EventSourceFactory;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.crm.vertical.cg.ui.utils.CustomURLEventListener;
import oracle.apps.crm.vertical.cg.ui.utils.UpsyncScheduledExeServiceUtil;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class LifeCycleListenerImpl implements LifeCycleListener {
    private final Class LOG_CLASS = getClass();
    /** The background hub sync started with the app. */
    private static Thread hubUpdateMonitor;

    public void start() {
        final String LOG_METHOD = "start()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** START ********************");
        //Re-enable the login page
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}", "N");
        //Custom URL handling
        EventSource openURLEventSource =
            EventSourceFactory.getEventSource("OpenURL");
        // Each call to start() adds another CustomURLEventListener to the OpenURL source; nothing
        // in this class removes it.
        openURLEventSource.addListener(new CustomURLEventListener());
        Utility.ACS_ENABLED = false;
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.offlineStorageLimit}",
                                      "1024");
        // Sets the JVM-wide https.protocols property, which HttpsURLConnection reads, so later
        // HTTPS connections in this process offer only TLS 1.0 to 1.2.
        System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");
        String showEulaStr =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.eulaflg}");
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "showEulaStr :: " + showEulaStr);

        // Any value other than exactly "Y", including null when the preference was never set,
        // counts as not accepted and resets the onboarding preferences below. A fresh install
        // therefore starts with offline enabled, demo mode and customizations off, sandboxes on
        // and REHost marked unpopulated.
        if ("Y".equals(showEulaStr)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.didAcceptEULA}",
                                          "Y");
        } else {
            AdfmfJavaUtilities.setELValue("#{applicationScope.didAcceptEULA}",
                                          "N");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.eulaflg}",
                                          "N");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isREHostPopulated}",
                                          "N");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOfflineEnabled}",
                                          true);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                          false);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isDemoMode}",
                                          false);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.configurationService.enableCustomizations}",
                                          false);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.configurationService.enableSandboxes}",
                                          true);
        }

        // The demo flag is read before it is forced to "false" just below, so this saved value
        // alone decides the demo cache setup; the next launch will see "false".
        String isDemoMode =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "isDemoMode :: " +
                                   isDemoMode);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}",
                                      "false");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}",
                                      "false");

        // The null check comes first so a missing flag skips demo setup; in demo mode an empty
        // JSON object, serialised as "{}", is stored under the RequiredQty offline-cache
        // preference.
        if (isDemoMode != null && isDemoMode.equals("true")) {
            OfflineCache offCache = new OfflineCache();
            JSONObject shipmentLineProductMap = new JSONObject();
            //placing the shipment line map in offline cache for demo mode
            offCache.addPreference("RequiredQty",
                                   shipmentLineProductMap.toString());
        }

        //setting offline notification to false
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOfflineNotificationEnabled}",
                                      Boolean.FALSE);
        AdfmfJavaUtilities.setELValue("#{applicationScope.showOfflineNotification}",
                                      Boolean.FALSE);

        String platform =
            (String)AdfmfJavaUtilities.getELValue("#{deviceScope.device.os}");
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "platform :: " +
                                   platform);

        // Maps the device OS to applicationScope.platform: "iOS" must match exactly, "UWP" matches
        // in any case, and anything else, including null, becomes "android". isAppStoreUpgrade
        // reads this value, so this block must run before it.
        if ("iOS".equals(platform)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "iOS");
        } else if ("UWP".equalsIgnoreCase(platform))
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "UWP");
        else {
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "android");
        }

        // When an upgrade is detected, isREHostPopulated goes back to "N" even if the EULA branch
        // above left it untouched.
        if (isAppStoreUpgrade()) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                         "Application Upgrade is TRUE");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isREHostPopulated}",
                                          "N");
        }
        
        // A failure while styling the status bar is logged and swallowed so the rest of startup
        // still runs.
        try {
            AdfmfContainerUtilities.setStatusBarStyle(AdfmfContainerUtilities.STATUS_BAR_STYLE.LIGHT);
        } catch (Exception e) {
            CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD, e);
        }

        // Clears any foreground-upsync marker left over from an earlier run of the app.
        AdfmfJavaUtilities.setELValue("#{applicationScope.ForegroundUpsyncInProgress}",
                                          "N");

        // The background hub sync, every app.deployment.update.interval milliseconds (deployment.properties).
        hubUpdateMonitor = new Thread(new HubUpdateMonitor(Long.parseLong(PropertiesUtils.loadDeploymentProperties()
                                          .getProperty(PropertiesUtils.UPDATE_INTERVAL).trim())));
        // The interval is trimmed and parsed with Long.parseLong, so "60000 " becomes 60000. A
        // missing property throws NullPointerException at trim and a non-numeric one throws
        // NumberFormatException, and either escapes start(). The thread field is static and
        // replaced on each start(), so stop() reaches only the latest thread.
        hubUpdateMonitor.start();

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void stop() {
        final String LOG_METHOD = "stop()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** STOP ********************");
        // The null check covers stop() arriving before start() ever created the thread.
        // Interrupting only signals the monitor; how it reacts is up to HubUpdateMonitor.
        if (hubUpdateMonitor != null) {
            hubUpdateMonitor.interrupt();
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void activate() {
        final String LOG_METHOD = "activate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** ACTIVATE ********************");
        String showEulaStr =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.eulaflg}");
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "showEulaStr :: " +
                                   showEulaStr);

        // Unlike start(), a non-"Y" value here resets only didAcceptEULA and eulaflg and leaves
        // the other onboarding preferences as they are.
        if ("Y".equals(showEulaStr)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.didAcceptEULA}",
                                          "Y");
        } else {
            AdfmfJavaUtilities.setELValue("#{applicationScope.didAcceptEULA}",
                                          "N");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.eulaflg}",
                                          "N");
        }

        String platform =
            (String)AdfmfJavaUtilities.getELValue("#{deviceScope.device.os}");
        CommonLoggingUtils.logFine(LOG_CLASS, LOG_METHOD, "platform :: " +
                                   platform);

        // Same mapping rules as in start(), applied again because the scope value is refreshed on
        // every foreground return.
        if ("iOS".equals(platform)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "iOS");
        } else if ("UWP".equalsIgnoreCase(platform))
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "UWP");
        else {
            AdfmfJavaUtilities.setELValue("#{applicationScope.platform}",
                                          "android");
        }

        // When the app is moving to foreground, start the upsync service to sync the data.
        Boolean incrementalSyncWriteWhenNetworkAvailable =
            (Boolean)AdfmfJavaUtilities.getELValue("#{applicationScope.incrementalSyncWriteWhenNetworkAvailable}");
        // A null flag counts as true, so upsync starts on every return to the foreground unless
        // the flag was explicitly set to false. The null test comes first so that auto-unboxing
        // never sees null.
        if (null == incrementalSyncWriteWhenNetworkAvailable ||
            incrementalSyncWriteWhenNetworkAvailable) {
            UpsyncScheduledExeServiceUtil mUpsyncScheduledExeServiceUtil =
                UpsyncScheduledExeServiceUtil.getInstance();
            mUpsyncScheduledExeServiceUtil.start();
        }
        
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    public void deactivate() {
        final String LOG_METHOD = "deactivate()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "******************** DEACTIVATE ********************");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Method to check if application has been upgraded by downloading it again from the App Store.
     * @return Boolean value indicating if the application has been upgraded or not.
     */
    private boolean isAppStoreUpgrade() {
        final String LOG_METHOD = "isAppStoreUpgrade()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        boolean isAppStoreUpgrade = false;
        String currentAppActiveDirectory =
            oracle.adfmf.util.Utility.getStorageLocations().getActiveDirectory();
        // A null active directory leaves the result false without looking at the platform.
        if (currentAppActiveDirectory != null) {
            String platform =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.platform}");
            // Examples: an iOS path ending in ".app" gives true; an Android path containing
            // "/files/" gives false; a UWP path without "\AppData\" gives true. Any other platform
            // value, including null, gives false.
            if ("iOS".equals(platform)) {
                isAppStoreUpgrade = currentAppActiveDirectory.endsWith(".app");
            } else if ("android".equals(platform)) {
                // If not in the files folder, then it is a fresh install.
                isAppStoreUpgrade =
                        !currentAppActiveDirectory.contains("/files/");
            } else if ("UWP".equals(platform)) {
                isAppStoreUpgrade =
                        !currentAppActiveDirectory.contains("\\AppData\\");
            }
        }
        CommonLoggingUtils.logSevere(LOG_CLASS, LOG_METHOD,
                                     "XXX: LCL isAppStoreUpgrade/freshInstall " +
                                     isAppStoreUpgrade +
                                     " : currentAppActiveDirectory " +
                                     currentAppActiveDirectory);
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return isAppStoreUpgrade;
    }
}
