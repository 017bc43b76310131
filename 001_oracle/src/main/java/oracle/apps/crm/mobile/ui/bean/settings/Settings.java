/*
 * Manages settings, sign-in flow, feature routing and sync start-up for a mobile app, mostly by
 * reading and writing values in the applicationScope, preferenceScope and deviceScope EL scopes.
 * It moves between features and shows alerts through the container utilities. Shared state lives
 * in lastKnownFeature (per instance), the static _lastState that drives the offline notification,
 * and isUserChanged, which handleApplicationEntry sets and isFirstLogin reads. The login progress
 * window is expected to be opened by handleApplicationEntry, advanced by loadTypes, and closed by
 * navigateToDefaultFeature, which then starts a sync. Tablet routing computes the tabletAccess
 * flag lazily from profile options and caches it in applicationScope.
 */
package oracle.apps.crm.mobile.ui.bean.settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.el.ELContext;
import javax.el.MethodExpression;
import javax.el.ValueExpression;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.amx.event.ValueChangeEvent;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.java.beans.PropertyChangeListener;
import oracle.adfmf.java.beans.PropertyChangeSupport;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.crm.mobile.model.connection.ConfigServiceProxy;
import oracle.apps.crm.mobile.model.connection.ConnectionOverride;
import oracle.apps.crm.mobile.model.connection.ConnectionSettings;
import oracle.apps.crm.mobile.ui.bean.voice.VoiceUtil;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.persistence.offline.sync.ITraversalListener;
import oracle.apps.mobile.persistence.offline.sync.Synchronize;
import oracle.apps.mobile.persistence.offline.sync.TraversalCallback;
import oracle.apps.mobile.ui.bean.ApplicationConfiguration;
import oracle.apps.mobile.ui.bean.SavedSearchBean;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.apps.mobile.util.Utility;
import oracle.maf.api.authentication.AuthenticationPlatform;
import oracle.maf.api.authentication.AuthenticationUtility;

/**
 * Most getters re-read their EL or service value on every call and store it in the matching public
 * field, so a field only holds whatever the last getter call saw.
 */
public class Settings {

    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(Settings.class);
    
    /**
     * Cache of the last getDidEverLogin read. It holds null until that getter runs.
     */
    public String didEverLogin;

    public String didAcceptEULA;

    public String didServerURLChange;
    
    public String isHostPopulated;

    public String isUserLoggedIn;

    public String isUserEverLoggedIn;
    
    public String isNetworkAvailable;
    
    public String isConfigurationServiceEnabled;
    
    /**
     * Overwritten by getIsThereAnyNewConfigurationChange each time that getter asks a new
     * ConfigServiceProxy.
     */
    public boolean isThereAnyNewConfigurationChange;
    
    /**
     * Overwritten by getAvailableSandboxes on each call, so the setter's value lasts only until
     * the next get.
     */
    public List<String> availableSandboxes;
    
    /**
     * A mutable public static map shared by every instance, filled once by the static block below.
     */
    public static HashMap<String, String> FeaturesMap = new HashMap<String, String>();
    
    /**
     * Set by handleApplicationEntry when the stored user name differs from the signed-in one.
     * isFirstLogin then treats that change as a first login, so the login progress steps run again
     * for the new user.
     */
    public boolean isUserChanged = false;
    
    /**
     * Key under which handleApplicationEntry stores the device language in the database
     * properties, so a language change between launches can be detected.
     */
    private static String DEVICE_LANGUAGE_PREFERENCE = "device_language";
    
    static {
        // Calendar, Task, CallReport and Appointment all map to the same activities value, so
        // lookups for any of those four give one result.
        FeaturesMap.put("Opportunity", "opportunities");
        FeaturesMap.put("Organization", "accounts");
        FeaturesMap.put("Person", "contacts");
        FeaturesMap.put("Calendar", "activities");
        FeaturesMap.put("Lead", "leads");
        FeaturesMap.put("Task", "activities");
        FeaturesMap.put("CallReport", "activities");
        FeaturesMap.put("Appointment", "activities");
        FeaturesMap.put("Deal", "deals");
        FeaturesMap.put("PartnerProfile", "partners");
        FeaturesMap.put("ServiceRequest", "serviceRequests");
    }
    
    /**
     * Loaded once when the class initialises. Its getString throws MissingResourceException for an
     * absent key, which callers below either catch or let propagate.
     */
    private static ResourceBundle resourceBundle =
                              XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

    /**
     * Passes both the target feature and the feature that is current right now, so the helper can
     * enable the new one and disable the old one in one step.
     */
    public void routeToFeature(String featureId) {
       AppUtilBean.resetNewFeatureAndDisableOldFeature(featureId, AdfmfJavaUtilities.getFeatureId());
    }

    public Settings() {
        super();
    }

    /**
     * Reads the preference on every call and does not convert it, so the value is null if the
     * preference was never written.
     */
    public String getDidEverLogin() {
        didEverLogin =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.didEverLogin}");
        return didEverLogin;
    }

    public String getDidAcceptEULA() {
        didAcceptEULA =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.eulaAccepted}");
        return didAcceptEULA;
    }

    /**
     * A null scope value becomes "N", so the usual results are "Y"/"N"-style strings. If the EL
     * read throws, the field keeps its previous value and that is returned. The debug line goes to
     * standard output on every call.
     */
    public String getIsUserLoggedIn() {
        try {
        isUserLoggedIn =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.isUserLoggedIn}");
        
            if (isUserLoggedIn == null)
                isUserLoggedIn = "N";
        }
        catch (Exception e) {
            //do nothing.
        }
        System.out.print("DBG : getIsUserLoggedIn :" +  isUserLoggedIn);
        return isUserLoggedIn;
    }

    /**
     * Derived from ConnectionSettings rather than a scope value, and always mapped to exactly "Y"
     * or "N".
     */
    public String getIsUserEverLoggedIn() {
        isUserEverLoggedIn =
                ConnectionSettings.didUserEverLoggedin() ? "Y" : "N";
        return isUserEverLoggedIn;
    }
    
    /**
     * True only for an exact, case-sensitive "Y". A null or an "N" produced by the getter gives
     * false.
     */
    public boolean didUserLoggedIn() {
        return "Y".equals(getIsUserLoggedIn());
    }
    
    /**
     * Clears both the field and the applicationScope flag. It empties tabletAccess so that
     * handleTabletAccessProfile recomputes it for the next user. It also fires
     * calAndCardSyncAvailable so bound UI re-evaluates isCalAndCardSyncAvailable, which now
     * returns false because the user is no longer logged in.
     */
    public void resetIsUserLoggedIn() {
        isUserLoggedIn = "N";
        //reset the applicationScope.isUserLoggedIn to N
        AdfmfJavaUtilities.setELValue("#{applicationScope.isUserLoggedIn}", "N");
        AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "");
        propertyChangeSupport.firePropertyChange("calAndCardSyncAvailable", "true", "false");
    }

    public String getDidServerURLChange() {
        didServerURLChange =
                (String)AdfmfJavaUtilities.getELValue("#{applicationScope.serverURLChanged}");
        return didServerURLChange;
    }
    
    public String getIsHostPopulated(){
        isHostPopulated =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isHostPopulated}");
        
        return isHostPopulated;
    }
    
    /**
     * Recomputed on each call: "false" only while Utility reports offline, otherwise "true".
     */
    public String getIsConfigurationServiceEnabled() {
        isConfigurationServiceEnabled = "true";
        if (Utility.isOffline())
            isConfigurationServiceEnabled = "false";
        return  isConfigurationServiceEnabled;    
    }

    /**
     * Per-instance memory of the feature last routed to. It starts empty, so the first
     * routeToFeature(ActionEvent) seeds it with the configured default feature.
     */
    private String lastKnownFeature = "";
    
    public void signOut(ActionEvent actionEvent) {
        signOut();
    }

    /**
     * The order matters here. Login-related flags are cleared first. Then either demo mode is torn
     * down and Setup is shown, or Initialize is shown. Only after the navigation are the login
     * flag and the framework session reset.
     */
    public void signOut() {
        //Reset Contact Cache before logging out.
        AdfmfJavaUtilities.setELValue("#{applicationScope.contactDNCMap}", null);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.disableLogin}", "n");
        AdfmfJavaUtilities.setELValue("#{applicationScope.isFirstLogin}", "false");
        //Clean up demo mode
        boolean isInDemoMode = Utility.isDemoMode();
        // In demo mode the voice demo and the type-library caches are torn down, and the demo
        // preference is switched off, before the demo-change notification goes out. Listeners
        // therefore see the mode already off.
        if( isInDemoMode ){
            VoiceUtil.exitVoiceDemo(); // for Voice Demo
            resetTypelibInstance();
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}", "false");
            //Notify that Demo Mode has changed
            Utility.demoModeChanged();
            AdfmfContainerUtilities.gotoFeature("Setup");
        } else {
            // A normal sign-out returns to Initialize and marks firstLaunch false, so the next
            // entry is not treated as a fresh install.
            AdfmfContainerUtilities.gotoFeature("Initialize");
            //Reset the first Launch indicator to match the post-signout state
            AdfmfJavaUtilities.setELValue("#{applicationScope.firstLaunch}", "false");
        }
        
        resetIsUserLoggedIn(); // reset since the user has logged out.
        AdfmfJavaUtilities.logout();
    }
    
    /**
     * Reads the target from applicationScope.routerDestination. The demo prefix is stripped only
     * for the comparison against the two external apps, while the unstripped name is used for
     * reset and remembering. For example, "Demo_ZEH_Commissions" compares as "Commissions" and
     * launches that app through JavaScript without touching lastKnownFeature. Any exception is
     * swallowed, which leaves lastKnownFeature unchanged.
     */
    public void routeToFeature(ActionEvent actionEvent) {
        try {
            if (lastKnownFeature == null || lastKnownFeature.length() == 0)
                lastKnownFeature =
                        ApplicationConfiguration.getInstance().getDefaultFeature();
    
            String featureName = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.routerDestination}");
    
            String tempFeatureId = featureName;
            if(tempFeatureId!=null && tempFeatureId.contains("Demo_ZEH_")){
                tempFeatureId=tempFeatureId.substring("Demo_ZEH_".length());
            }
            //launch other apps separately... we don't want to reset their state or navigate to their 
            //default feature
            if ("Commissions".equals(tempFeatureId)){
                //fire JS to launch App
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Navigator", "launchCommissionsAppWithoutPrompt", new Object[0]);
            }
            else if ("Social".equals(tempFeatureId)){
                //fire JS to launch App
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Navigator", "launchSocialWithoutPrompt", new Object[0]);
            }
            else{
                AdfmfContainerUtilities.resetFeature(featureName);
                
                // The previous feature is reset (with false as the second argument) only when it
                // differs from the new one and is not Settings or Navigator. For example, going
                // from Lead to Opportunity resets Lead, but going from Settings to Lead resets
                // only Lead.
                if (lastKnownFeature != null && lastKnownFeature.length() > 0 &&
                    !featureName.equals(lastKnownFeature) && 
                    !"Settings".equals(lastKnownFeature) &&
                    !"Navigator".equals(lastKnownFeature))
                    AdfmfContainerUtilities.resetFeature(lastKnownFeature,
                                                         false);
                // Remembered so the next call knows which feature to reset. External app launches
                // never reach this line.
                lastKnownFeature = featureName;

            }
        }
        catch (Exception e) { }
    }

    /**
     * Ends the JVM immediately with status 0, so no sign-out or state saving runs first.
     */
    public void SystemExit(ActionEvent actionEvent) {
        System.exit(0);
    }

    /**
     * The new value is converted through its string form. Only "true", in any case, gives TRUE;
     * null or any other text gives FALSE. The result is stored as a Boolean object in
     * applicationScope.
     */
    public void useSSLValueChanged(ValueChangeEvent valueChangeEvent) {
        Boolean useSSL = Boolean.FALSE;
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null) {
            useSSL = new Boolean(newValue.toString());
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.useSSL}",
                                      useSSL);
    }


    /**
     * Same conversion as useSSLValueChanged, but the result is persisted in preferenceScope under
     * applicationSettings, so it outlives the session.
     */
    public void isOfflineEnabled(ValueChangeEvent valueChangeEvent) {
        Boolean isEnabled = Boolean.FALSE;
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null)
        {
            isEnabled = new Boolean(newValue.toString());
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOfflineEnabled}",
                                      isEnabled);
     }
    
    /**
     * Stores the demo-mode setting from the toggle. isDemoModeEnabled reads this same preference
     * back, whereas isInDemoMode asks Utility instead.
     */
    public void isDemoMode(ValueChangeEvent valueChangeEvent) {
        Boolean isEnabled = Boolean.FALSE;
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null)
        {
            isEnabled = new Boolean(newValue.toString());
        }
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isDemoMode}",
                                      isEnabled);
     }

    public boolean isInDemoMode() {
        return Utility.isDemoMode();
     }

    /**
     * Same string-to-Boolean conversion, stored in applicationScope. The stored value is then read
     * back and printed to standard output.
     */
    public void useConnectionOverrideValueChanged(ValueChangeEvent valueChangeEvent) {
        Boolean useConnectionOverride = Boolean.FALSE;
        Object newValue = valueChangeEvent.getNewValue();
        if (newValue != null) {
            useConnectionOverride = new Boolean(newValue.toString());
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.useConnectionOverride}",
                                      useConnectionOverride);
        System.out.print("\n DBG : useConnectionOverride : " + "#{applicationScope.useConnectionOverride} : " +  AdfmfJavaUtilities.getELValue("#{applicationScope.useConnectionOverride}"));
    }

    /**
     * The popup message is two resource lines separated by a blank line, and the next argument is
     * null. The Logout and Close labels name the two buttons. Failures, including missing resource
     * keys, are ignored, and an empty string is returned either way.
     */
    public String showEulaDisagreementAlert() {
        try {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "handleAlertPopup",
                                                                      new Object[] {
                                                                          resourceBundle.getString("EULADisagreeLine1") +
                                                                          " \n \n" +
                                                                          resourceBundle.getString("EULADisagreeLine2"), null,
                                                                          resourceBundle.getString("Logout"),
                                                                          resourceBundle.getString("Close") });
        } catch( Exception e ){
            //do nothing.
        }
        
        return "";    }

    /**
     * Each call creates a new ConnectionOverride, so no handler state carries over between calls.
     */
    public void proceedToLogin() {
        new ConnectionOverride().proceedToLogin();
    }

    public void proceedToDemoMode() {
        ConnectionOverride connectionOverrideHandler = new ConnectionOverride();
        connectionOverrideHandler.proceedToDemoMode();
    }

    /**
     * Asks a fresh handler to update the endpoints, passing true. Any exception is dropped
     * silently.
     */
    public void updateConnectionEndPoints() {
        try {
            ConnectionOverride connectionOverrideHandler = new ConnectionOverride();
            connectionOverrideHandler.updateConnectionEndPoints(true);
        } catch (Exception e) {

        }
    }

    /**
     * The destination is chosen by priority. A user who ever logged in goes to the configured
     * default feature. Otherwise a user who came from Setup goes back to Setup. Otherwise the user
     * goes to Initialize, prefixed with "Demo_ZEH_" in demo mode. navigatedFromSetup is unboxed
     * only in the never-logged-in case, so it must hold a Boolean there.
     */
    public void revertUpdatingConnectionEndPoint() {
        //reset the flag on cancel
        Utility.resetStorageLimitInteger();
        ValueExpression ve = AdfmfJavaUtilities.getValueExpression("#{applicationScope.navigatedFromSetup}", Boolean.class);
        Boolean navigatedFromSetup = (Boolean) ve.getValue(AdfmfJavaUtilities.getELContext());
        String featureName = "";
        //if user cancels tab we revert to the feature the user was invoking
        if (ConnectionSettings.didUserEverLoggedin()) {
            featureName = ApplicationConfiguration.getInstance().getDefaultFeature(); 
        } else if(navigatedFromSetup){
            featureName = "Setup"; 
        } else {
            String deafultEntryFeatureId = "Initialize";
            if( Utility.isDemoMode() ){
                deafultEntryFeatureId = "Demo_ZEH_" + deafultEntryFeatureId;
            }
            featureName = deafultEntryFeatureId;
        }
        AdfmfContainerUtilities.gotoFeature(featureName);
        // Cleared after navigating so the next cancel does not route back to Setup again.
        AdfmfJavaUtilities.setELValue("#{applicationScope.navigatedFromSetup}", "false");
    }

    /**
     * In demo mode the connection is left alone and the cancel path is taken instead. Otherwise
     * nothing happens beyond the storage-limit reset unless the host is reachable.
     */
    public void proceedToLoginFromSettings() {

        //check if demo mode, skip updating the connection paramaters. 
        if (Utility.isDemoMode()) {
            revertUpdatingConnectionEndPoint();
            return;
        }
        //reset the flag on ok
        Utility.resetStorageLimitInteger();
        
        boolean isHostReachable = ConnectionSettings.isHostReachable();
        if (isHostReachable) {
            ConnectionOverride connectionOverrideHandler = new ConnectionOverride();
            boolean isModified = ConnectionSettings.isConnectionChanged();


            // A changed connection invalidates the current login. If the config service reports an
            // active version, the sandbox is reverted and the method returns early, skipping both
            // the endpoint update and the parameter backup below.
            if (isModified) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.connectionChanged}",
                                              "true");
                ConnectionSettings.resetUserLoggedIn();
                ConfigServiceProxy csProxy = new ConfigServiceProxy();
                if (csProxy.getActiveVersion() != null) {
                    csProxy.revertSandbox(null);
                    return;
                } else {
                    connectionOverrideHandler.updateConnectionEndPoints(true);
                }
            }

            // Copies the now-current connection values into the temporary backup, which is later
            // used to detect the next change.
            ConnectionSettings.updateTempConnectionParameters();
        }
    }

    public void backUpConnectionParameters() {

       ConnectionSettings.updateTempConnectionParameters();
    }

    private String getCardOrCalDavURL(boolean isCalendar) {
        StringBuffer url = new StringBuffer();
        try {
            String host = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.host}").toString();
            String port = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.port}").toString();
            Object ssl = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.useSSL}");
            Boolean useSSL = Boolean.FALSE;
            if (ssl != null) {
                useSSL = new Boolean(ssl.toString());
            }
            String userId = AdfmfJavaUtilities.getELValue("#{applicationScope.CustomMethodBean.loggedInUser}").toString();
            url.append(useSSL ? "https" : "http").append("://").append(host).append(":").append(port).append("/").append(isCalendar ? "sales/faces/iPhoneCalDavProfile?" : "sales/faces/iPhoneCardDavProfile?").append("host=").append(host).append("&").append("port=").append(port).append("&").append("ssl=").append(useSSL).append("&").append("userid=").append(userId);
        } catch (Exception e) {
            //do nothing
        }
        return url.toString();
    }
    
    /**
     * Opens the contacts profile URL in a window through the current feature's JavaScript. An
     * empty URL is passed along as is.
     */
    public void getCardSyncURL(ActionEvent event) {
        try {
            String url = getCardOrCalDavURL(false);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "openWindow", new Object[] { url.toString() });
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Same as getCardSyncURL but builds the calendar profile URL.
     */
    public void getCalendarSyncURL(ActionEvent event) {
        try {
            String url = getCardOrCalDavURL(true);
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                    "openWindow", new Object[] { url.toString() });
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * Initialised before the constructor body runs, so resetIsUserLoggedIn can fire events on any
     * instance. Listeners are registered through the two methods below.
     */
    private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    public void addPropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.addPropertyChangeListener(l);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
        propertyChangeSupport.removePropertyChangeListener(l);
    }
    
    /**
     * True only on iOS while the user is logged in. A null OS, another OS, or any exception gives
     * false.
     */
    public boolean isCalAndCardSyncAvailable() {
        try {
            String deviceOS = (String) AdfmfJavaUtilities.getELValue("#{deviceScope.device.os}");
            if (deviceOS != null && "iOS".equals(deviceOS))
                return "Y".equals(getIsUserLoggedIn());
        }
        catch (Exception e) { 
            /** do nothing**/ 
        }
        return false;
    }

    public void setAvailableSandboxes(List<String> availableSandboxes) {
        this.availableSandboxes = availableSandboxes;
    }

    /**
     * Queries the active version first, discarding the result, and then lists the sandboxes.
     * Arrays.asList returns a fixed-size list backed by that array, so callers cannot add or
     * remove entries.
     */
    public List<String> getAvailableSandboxes() {
        ConfigServiceProxy csProxy = new ConfigServiceProxy();
        csProxy.getActiveVersion();
        String[] sandBoxes = csProxy.getAvailableSandBoxes();
        List<String> sandBoxList = Arrays.asList(sandBoxes);
        availableSandboxes = sandBoxList;
        return sandBoxList;
    }


    public void routeToFeatureInitialize() {
        routeToFeature("Initialize");        
    }

    /**
     * Uses a new proxy on each call, so the answer reflects the service at call time and is not
     * cached.
     */
    public boolean getIsThereAnyNewConfigurationChange() {
        ConfigServiceProxy csProxy = new ConfigServiceProxy();
        isThereAnyNewConfigurationChange = csProxy.isThereAnyNewConfigurationChange();
        return isThereAnyNewConfigurationChange;
    }
    
    /**
     * Reads the stored demo-mode setting rather than Utility's runtime state. A missing preference
     * gives false, and text other than "true" also gives false.
     */
    public boolean isDemoModeEnabled() {
		Object obj = AdfmfJavaUtilities
				.getELValue("#{preferenceScope.application.applicationSettings.isDemoMode}");
		Boolean isDemoModeEnabled = Boolean.FALSE;

		if (obj != null)
			isDemoModeEnabled = new Boolean(obj.toString());

		return isDemoModeEnabled;
	}

    /**
     * The status counts as unavailable only for "NotReachable" or "unknown", in any case. A null
     * status therefore yields "true". Every call that finds no network also shows an alert popup,
     * so repeated evaluation shows repeated alerts.
     */
    public String getIsNetworkAvailable() {    
        String networkStatus = (String) AdfmfJavaUtilities.getELValue("#{deviceScope.hardware.networkStatus}");
        isNetworkAvailable = "NotReachable".equalsIgnoreCase(networkStatus) || "unknown".equalsIgnoreCase(networkStatus) ? "false" : "true";
        if ("false".equals(isNetworkAvailable))
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),
                                                                      "handleAlertPopup",
                                                                      new Object[] {
                                                                          resourceBundle.getString("CheckNetworkConnection"), null,
                                                                          resourceBundle.getString("NetworkUnavailable"),
                                                                          resourceBundle.getString("OK") });
        return isNetworkAvailable;
    }
    

    /**
     * Asks the container to show a confirmation with localized message, title and button labels,
     * and returns whatever confirmDBReset returned, converted to text.
     */
    public String clearOfflineData() {        
        String message = resourceBundle.getString("OfflineDataClear");
        String header = resourceBundle.getString("Warning");
        String buttons = resourceBundle.getString("ClearDataButtons");
        
        Object result = AdfmfContainerUtilities.invokeContainerJavaScriptFunction(AdfmfJavaUtilities.getFeatureId(),"confirmDBReset",new Object[]{message,header,buttons});
        return result.toString();
    }

    /**
     * Resets the local database and then queries its size, discarding the result. The returned
     * strings are fixed English text, not resource-bundle values.
     */
    public String InvokeClearOfflineCache() {
        try {
            DBConnectionFactory.resetDatabase();
            DBConnectionFactory.getDBSize();
            return "Cache Cleared."; 
        } catch (Exception ex) {
            ex.printStackTrace();
            return "Clear cache failed.";
        }
    }
    
    /**
     * Setting the flag to FALSE marks the notice as dismissed. isRenderOfflineNotification shows
     * it again only after the connection status changes.
     */
    public String disableOfflineNotification() {
        AdfmfJavaUtilities.setELValue("#{applicationScope.showOfflineNotification}",Boolean.FALSE);
        return "";
    }
    
    /**
     * Returns false whenever notifications are disabled. With no flag set yet, it shows the notice
     * only if currently offline. With the flag dismissed ("false"), it shows again only when the
     * status differs from _lastState. For example, dismissed while OFF_LINE and now ON_LINE, it
     * records ON_LINE, sets the flag TRUE and returns true. With the flag TRUE it keeps showing
     * and records the current status.
     */
    public boolean isRenderOfflineNotification() {
        Object showing = AdfmfJavaUtilities.getELValue("#{applicationScope.showOfflineNotification}");
        if (Utility.isOfflineNotificationEnabled()) {
            Utility.ConnectionStatus currentStatus = Utility.updateConnectionStatus();
            
            if (showing != null) {
                if ("false".equalsIgnoreCase(showing.toString())) {
                    //check if there is a change from last state, if so update to TRUE and show message                        
                    if (_lastState != currentStatus) {
                        _lastState = currentStatus;
                        AdfmfJavaUtilities.setELValue("#{applicationScope.showOfflineNotification}",Boolean.TRUE);
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    _lastState = currentStatus;
                    AdfmfJavaUtilities.setELValue("#{applicationScope.showOfflineNotification}",Boolean.TRUE);
                    //always update the state
                    return true;
                }
            } else {
                if (currentStatus == Utility.ConnectionStatus.OFF_LINE) {
                    _lastState = currentStatus;
                    AdfmfJavaUtilities.setELValue("#{applicationScope.showOfflineNotification}",Boolean.TRUE);
                    return true;
                } else {
                    return false;                
                }                
            }
        } else {
            return false;
        }              
    } 
    /**
     * Static, so every Settings instance shares one last-seen status. It starts as ON_LINE, and
     * only isRenderOfflineNotification updates it.
     */
    private static Utility.ConnectionStatus _lastState = Utility.ConnectionStatus.ON_LINE;
    /**
     * When Utility has no status text, the status is computed fresh. Its untranslated text is
     * stored in applicationScope.networkStatus and the translated label is returned. Otherwise
     * Utility's existing status text is returned unchanged.
     */
    public String getOfflineNotification() {
        if( Utility.getStatus().equalsIgnoreCase("") ){
            Utility.ConnectionStatus currentStatus = Utility.updateConnectionStatus();
            String NetworkStatus;
            if (currentStatus == Utility.ConnectionStatus.ON_LINE) {
                AdfmfJavaUtilities.setELValue("#{applicationScope.networkStatus}",Utility.ConnectionStatus.ON_LINE.getText());
                NetworkStatus = Utility.ConnectionStatus.ON_LINE.TranslatedStatus( "on_line" );
            } else {
                AdfmfJavaUtilities.setELValue("#{applicationScope.networkStatus}",Utility.ConnectionStatus.OFF_LINE.getText());
                NetworkStatus = Utility.ConnectionStatus.OFF_LINE.TranslatedStatus( "off_line" );
            }
            return NetworkStatus;
        }
       return Utility.getStatus();    
    }


    public void handleApplicationEntry() {
        try {
        ELContext context = AdfmfJavaUtilities.getELContext();
        boolean inDemoMode = Utility.isDemoMode();
        //Enable the first Login info and the progressive feedback windows
        //first, but only if this is the first login
        String showLoginProgress = String.valueOf( isAvailable( "LoginProgress" ) );
        AdfmfJavaUtilities.setELValue("#{applicationScope.showLoginProgress}",showLoginProgress);
        //Discover the current user name, to determine if the user has
        //changed. That is a clear cache indicator
        AuthenticationPlatform ap =
                           AuthenticationUtility.getInstance().lookupByCredentialStoreKey("init");
           String currentUser = ap.getUserName();
        //User name from the app props/ preference scope
           String lastUserName =
                   (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.userName}");
           // A change is detected only when an earlier name was saved. For example, stored "a" and
           // current "b" gives true, while a first run with no stored name gives false even though
           // the cache is empty.
           isUserChanged = ( lastUserName != null ) && !lastUserName.equals(currentUser);
        // Opens the login progress window only outside demo mode, when that feature exists, and on
        // a first or changed-user login. The one-second pause runs after the toggle. Failures here
        // are logged and do not stop the rest of the entry.
        if( !inDemoMode && isAvailable( "LoginProgress") && isFirstLogin() ) {
            //Guard the opening of the login info window with a try/catch.
            try {
            MethodExpression toggleLoginInfoWindow = AdfmfJavaUtilities.getMethodExpression( "#{LoginProgress.toggleWindow}", null,new Class[] {} );
            toggleLoginInfoWindow.invoke( context, null );
            //Wait one second after toggling the window.
            Thread.sleep( 1000 );
            }catch (Exception e) {
                logger.warning("XXX: Exception while creating Login Info Window");
                logger.stackTrace(e);
            }
        }
        
        //Clear cache if new user is different from previous user OR
        //in demo mode
        boolean cacheCleared = false;
        // Demo mode always clears user state, so demo data never mixes with a real user's cached
        // data.
        if( isUserChanged || inDemoMode ) {
            if (logger.isLoggable(Level.SEVERE))
                logger.severe( "XXXX HandleApplicationEntry : Clearing User cache for "+ currentUser+" | inDemoMode ? "  + inDemoMode);
            //This will also clear the TypeLibrary cache
            if( !getSuperUser() ){
              resetTypelibInstance();
              cacheCleared = true;
            }
            //Remove the SavedSearches
            SavedSearchBean.reset();
            
            UserSettingsBean.getInstance();
            
            AdfmfContainerUtilities.resetFeature("Navigator");
            
            // Demo sessions store the fixed name "DemoUser", so the next real sign-in sees a
            // different name and clears the cache again.
            currentUser = inDemoMode ? "DemoUser" : currentUser;
            
            //Reset the user image URI to force loading of the first 
            //image.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.loggedinUserImageURI}",
                                          "");
            //Reset the Last app open time stamp
            AdfmfJavaUtilities.setELValue("#{applicationScope.lastOpenTimeStamp}",
                                          "");
        }
        //Query the available sandboxes in the background
        if( !inDemoMode ){
	          // Starts the sandbox query in the background and does not wait for it. It is skipped
	          // in demo mode.
	          ConfigServiceProxy csProxy = new ConfigServiceProxy();
	          csProxy.queryAvailableSandBoxesAsync();
        }
        //Now reset the preference scope user name for later reference
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.userName}", currentUser );
        
        //Check if device language has changed 
        DBConnectionFactory.getConnection();
        String persistedDeviceLanguage = DBConnectionFactory.getProperty( DEVICE_LANGUAGE_PREFERENCE );
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Skips the language reset when the caches were already cleared above, to avoid a second
        // reset. For example, a stored "en" with device "fr" resets the type library and saved
        // searches. A missing stored language is treated as a change.
        if( !cacheCleared && ( ( persistedDeviceLanguage == null) || !persistedDeviceLanguage.equalsIgnoreCase( deviceLanguage) ) ) {
        	resetTypelibInstance();
            SavedSearchBean.reset();
        }
        //Persist device language
        DBConnectionFactory.setProperty(DEVICE_LANGUAGE_PREFERENCE, deviceLanguage);
        
        }
        catch( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Returns the string "true" or "false", not a Boolean. Demo mode shows every feature.
     * Otherwise only PartnerProfile can be hidden, when the comma-joined role string contains the
     * partner administrator role as a case-insensitive substring.
     */
    public Object getFeatureRenderCond(Object featureId) {
        String role = "ORA_ZPM_PARTNER_ADMINISTRATOR_JOB";
        String condition = "false";
        String feature = featureId.toString();
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String userRolesSet = (String)userSettingsBean.get("UserRoles");
        String demoMode =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        if (demoMode != null && "true".equals(demoMode))
            condition = "true";
        else {
        //Partner profile feature is hidden from users with role ORA_ZPM_PARTNER_ADMINISTRATOR_JOB
        if (feature.equals("PartnerProfile") && userRolesSet != null &&
            userRolesSet.toLowerCase().contains(role.toLowerCase()))
            condition = "false";
        else
            condition = "true";
    }
        return condition;
    }

    /**
     * An anonymous map whose get forwards the key to the method above, so an EL expression can
     * pass a feature id as a map key. Only get is overridden, so other map methods act on an empty
     * map.
     */
    public Map<Object, Object> getFeatureRenderCond() {
        return new HashMap<Object, Object>() {
            public Object get(Object input) {
                return getFeatureRenderCond(input);
            }
        };
    }
    
    /**
     * Splits the UserRoles setting on commas without trimming and intersects the result with the
     * privileged role list. For example, "A,ZEM_ALLOW_PRIVILEGED_ACCESS" matches, but "A,
     * ZEM_ALLOW_PRIVILEGED_ACCESS" does not, because of the leading space. A missing or empty
     * setting keeps the built-in default array. Any exception gives false.
     */
    private Boolean getSuperUser() {
        String superUserRoles[] = { "ZEM_ALLOW_PRIVILEGED_ACCESS" };
        String userRoles[] = { "Dana", "Morgan" };
      try {

        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        if (userSettingsBean != null &&
                  userSettingsBean.containsKey("UserRoles")) {
            String userRolesSet = (String)userSettingsBean.get("UserRoles");
             if (userRolesSet != null && userRolesSet.length() > 0)
                    userRoles = userRolesSet.split(",");

                HashSet<String> set1 = new HashSet<String>(Arrays.asList(userRoles));
                HashSet<String> set2 = new HashSet<String>(Arrays.asList(superUserRoles));
                set1.retainAll(set2);

                if (set1.size() > 0)
                    return true;
            }
      } catch (Exception e) {
          return false;
      }
        return false;
    }
    

    /**
     * Returns false as soon as any of the three partner role names appears, case-insensitively, as
     * a substring of the role string. A null role string gives true.
     */
    public Boolean getUserRoleForPartner() {
        Boolean showSocial = true;
        //Social is hidden from users with any of the partner roles below
        String role[] = {"ORA_ZPM_PARTNER_SALES_MANAGER_JOB", "ORA_ZPM_PARTNER_SALES_REPRESENTATIVE_JOB", "ORA_ZPM_PARTNER_ADMINISTRATOR_JOB"};
       
        UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
        String userRolesSet = (String) userSettingsBean.get("UserRoles");
        
        for (int i = 0; i < role.length; i++) { 
            if (userRolesSet != null && userRolesSet.toLowerCase().contains(role[i].toLowerCase())) {
                showSocial = false;
                return showSocial;
            }
        }
        
        return showSocial;
    }

    /**
     * Three display names containing spaces are mapped to resource keys without spaces. Any other
     * name is used directly as the key, and getString throws if that key is absent.
     */
    Object getTranslatedFeatureName(Object featureName) {
        if (featureName.toString().equals("Call Reports"))
            return resourceBundle.getString("CallReport");
        else if (featureName.toString().equals("Deal Registrations"))
            return resourceBundle.getString("DealRegistrations");
        else if (featureName.toString().equals("Service Requests"))
            return resourceBundle.getString("ServiceRequests");
        return resourceBundle.getString(featureName.toString());
    }

    /**
     * Same forwarding-map pattern as getFeatureRenderCond, letting EL look up a translated name by
     * feature name.
     */
    public Map<Object, Object> getTranslatedFeatureName() {
        return new HashMap<Object, Object>() {
            public Object get(Object input) {
                return getTranslatedFeatureName(input);
            }
        };
    }
        
    /**
     * Marks sync as running before starting. Of the listener callbacks, only
     * finishLoadingAttachments does anything: it records the finish time, clears the in-progress
     * flag and resets PendingSync. The listener supplies no executors and ignores any offered to
     * it.
     */
    public void startTraversal() {
       AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}",
                                                            "y");
        Synchronize sync = Synchronize.getInstance();
        sync.startSynchronization( new ITraversalListener() {
            @Override
            public void addTraversalCallback(TraversalCallback traversalCallback) {
                 //Do nothing
            }
    
            @Override
            public void removeTraversalCallback(TraversalCallback traversalCallback) {
                //Do nothing
            }
    
            @Override
            public void startLoadingEntity() {
                //Do nothing
            }
    
            @Override
            public void finishLoadingEntity() {
                //Do nothing
                }

            @Override
            public void startLoadingAttachments() {
                //Do nothing
            }
    
            @Override
            public void finishLoadingAttachments() {
                // Stored under "ttl" as epoch milliseconds in text form, for example
                // "1700000000000".
                DBConnectionFactory.setProperty("ttl", Long.toString(( new Date()).getTime() ));
                AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}", "n");
                AdfmfContainerUtilities.resetFeature("PendingSync",false);            }


            @Override
            public void addExecutor(ExecutorService executorService) {
                          return;                
            }

            @Override
            public List<ExecutorService> getAllExecutors() {
                            return Collections.emptyList();
            }        
        });
    }    


    /**
     * Starts synchronization with the same listener behaviour as startTraversal, passing 45000 as
     * the extra argument. Unlike startTraversal, it does not set synchronizationInProgress to "y"
     * first, yet its completion callback still sets it to "n".
     */
    public void startDelayedTraversal() {
         Synchronize sync = Synchronize.getInstance();
         sync.startSynchronization( new ITraversalListener() {
            @Override
            public void addTraversalCallback(TraversalCallback traversalCallback) {
                //Do nothing
            }

            @Override
            public void removeTraversalCallback(TraversalCallback traversalCallback) {
                //Do nothing
            }

            @Override
            public void startLoadingEntity() {
                //Do nothing
            }

            @Override
            public void finishLoadingEntity() {
                //Do nothing
            }

            @Override
            public void startLoadingAttachments() {
                //Do nothing
            }
            @Override
            public void finishLoadingAttachments() {
                DBConnectionFactory.setProperty("ttl", Long.toString(( new Date()).getTime() ));
                AdfmfJavaUtilities.setELValue("#{applicationScope.synchronizationInProgress}", "n");
                AdfmfContainerUtilities.resetFeature("PendingSync",false);            }

            @Override
            public void addExecutor(ExecutorService executorService) {
                return;
            }

            @Override
            public List<ExecutorService> getAllExecutors() {
                return Collections.emptyList();
            }        
         }, 45000);
    }
    
    

    public void isOffline(ValueChangeEvent valueChangeEvent) {
          Boolean isEnabled = Boolean.FALSE;
          Object newValue = valueChangeEvent.getNewValue();
          if (newValue != null) {
              isEnabled = new Boolean(newValue.toString());
          }
          AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isOffline}",
                                        isEnabled);
      }

    /**
     * The steps run in order: clear the type cache, clear the general cache, drop the TypeLibrary
     * instance, then reset user settings. An exception stops the remaining steps and is only
     * logged and printed.
     */
    private void resetTypelibInstance() {
        try {
            TypeLibrary.clearTypeCache();
            TypeLibrary.clearCache();
            TypeLibrary.removeInstance();
            UserSettingsBean.reset();
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
            logger.warning("$$$$$ resetTypelibInstance Exception : " + e.getMessage());
            e.printStackTrace();

        }
    }
    

    /**
     * On a first login outside demo mode, with the progress window available, it marks step 2,
     * pauses 100 ms, then invokes RouterBean.loadTypes. loadTypes is invoked in every case, and
     * exceptions from it propagate to the caller.
     */
    public void loadTypes() {
            ELContext context = AdfmfJavaUtilities.getELContext();
            MethodExpression loadTypes = AdfmfJavaUtilities.getMethodExpression("#{RouterBean.loadTypes}", null, new Class[] { } );
            String isFirstLogin = (String)AdfmfJavaUtilities.getELValue( "#{applicationScope.isFirstLogin}" );
            boolean inDemoMode = Utility.isDemoMode();
            
            if( !inDemoMode && isAvailable( "LoginProgress") && isFirstLogin() ) {
                    try {
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction( "LoginProgress", "popupUtilsShowPopup",
                                         new Object[] { "step2" } );
                    Thread.sleep(100);
                    } catch (Exception e) {
                            logger.warning("XXX: Exception while marking progress in Login Info Window - Step 2");
                            logger.stackTrace(e);
                    }
            }
            loadTypes.invoke(context, null);

    }
    
	/**
	 * Closes out the login progress that handleApplicationEntry opened. On a first login, step 3
	 * is shown only when the scope flag says first login; a user change alone skips it. Then the
	 * method navigates, shows step 4, waits one second, resets the progress state and toggles the
	 * window closed. An exception before the invoke skips navigation in that path.
	 */
	public void navigateToDefaultFeature(ActionEvent actionEvent) {
		ELContext context = AdfmfJavaUtilities.getELContext();
        boolean isInDemoMode = Utility.isDemoMode();
		MethodExpression navigateToDefaultFeature = AdfmfJavaUtilities
				.getMethodExpression(
						"#{RouterBean.navigateToDefaultFeature}", null,
						new Class[] { ActionEvent.class });
		
        //Accommodate Demo mode
		if (!isInDemoMode && isAvailable("LoginProgress") && isFirstLogin()) {
			try {
                String isFirstLogin = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.isFirstLogin}");
				MethodExpression toggleLoginInfoWindow = AdfmfJavaUtilities
						.getMethodExpression(
								"#{LoginProgress.toggleWindow}", null,
								new Class[] {});
                if( "true".equalsIgnoreCase(isFirstLogin) ) {
                AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
						"LoginProgress", "popupUtilsShowPopup",
						new Object[] { "step3" });
                    Thread.sleep(100);
                }
				navigateToDefaultFeature.invoke(context,new Object[] { actionEvent });
				AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
						"LoginProgress", "popupUtilsShowPopup",
						new Object[] { "step4" });
				Thread.sleep(1000);
                //Reset the login progress state
				AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
						"LoginProgress", "resetLoginProgress",
                        new Object[] {});
                //Hide the login info window
				toggleLoginInfoWindow.invoke(context, null);
			} catch (Exception e) {
				logger.warning("XXX: Exception while marking progress in the Login Info Window - Step 4");
				logger.stackTrace(e);
			}
		} else {
			navigateToDefaultFeature.invoke(context, new Object[] { actionEvent });
		}
        // Runs after navigation in both branches, so the first screen appears before the sync work
        // begins.
        startDelayedTraversal();
    }

    /**
     * A missing feature or any lookup failure gives false after printing the stack trace.
     */
    public boolean isAvailable( String featureId ){
        try {
        FeatureInformation fi = AdfmfContainerUtilities.getFeatureById( featureId );
        return fi.isAvailable();
        } catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the scope flag is "true" in any case, or when handleApplicationEntry has marked a
     * changed user. Errors are logged and give false.
     */
    public boolean isFirstLogin(){
        try {
            String isFirstLogin = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.isFirstLogin}");
            return "true".equalsIgnoreCase(isFirstLogin) || isUserChanged;
        } catch(Exception e){
                    if (logger.isLoggable(Level.WARNING))
            logger.warning( e.getStackTrace().toString());
        }
        return false;
    }

	// Raise an alert to indicate that a user is disabled for client access.
	public void clientAccessDisabled() {
		try {
			String message = resourceBundle.getString("ClientAccessDisabledAlert");
			String title = resourceBundle.getString("Alert");
			String button = resourceBundle.getString("OK");
			// Shows the alert and then, in the same try block, clears the client access flag and
			// logs out. An alert failure, such as a missing resource key, therefore skips the
			// logout.
			AdfmfContainerUtilities.invokeContainerJavaScriptFunction(
					AdfmfJavaUtilities.getFeatureId(), "handleAlertPopup",
					new Object[] { message, null, title, button });
            //Clear the client access flag and log out.
            AdfmfJavaUtilities.setELValue("#{applicationScope.isClientAccessEnabled}","");
            AdfmfJavaUtilities.logout();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Devices with a diagonal strictly greater than 6.0 count as tablets. For example, 7.9 gives
     * TRUE, while 6.0 or a null size gives FALSE.
     */
    public static Boolean isTabletSize() {
        //check device size, that is if tablet or mobile
        Double diagonalSize = (Double)AdfmfJavaUtilities.getELValue("#{deviceScope.hardware.screen.diagonalSize}");
        logger.info("getTabletEnabled() diagonalSize :" + diagonalSize);

        if (diagonalSize != null && diagonalSize > 6.0 ) 
            return Boolean.TRUE;
        else
            return Boolean.FALSE;
    }
    
    
    /**
     * Computes tabletAccess only when it is empty, so the profile check runs once per session
     * until resetIsUserLoggedIn clears it. Three feature ids are renamed, and "Tab" is appended
     * when access is "Y". For example, Dashboard with access "Y" returns "AnalyticsTab".
     */
    public String handleTabletAccessProfile(){

        String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");

        if (tabletAccess == null || tabletAccess.length() == 0)
          setTabletAccessProfileOption();
        
        tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
     if (logger.isLoggable(Level.INFO)){
      logger.info("--------------------------------------");
      logger.info("tablet access :" + tabletAccess);
      logger.info("featureId :" + AdfmfJavaUtilities.getFeatureId());
      logger.info("--------------------------------------");
     }
     String featureId = AdfmfJavaUtilities.getFeatureId();
     
     //return translate some feature names
     if ("Activity".equalsIgnoreCase(featureId)){
        featureId = "__ORACO__Route_c";
    }
     else if ("RouteDownload".equalsIgnoreCase(featureId)){
     featureId = "__ORACO__Route_cDownload";
    } else if ("Dashboard".equalsIgnoreCase(featureId)){
        featureId = "Analytics";
    }

      if ("Y".equals(tabletAccess))
        return featureId + "Tab";
      else
        return featureId;
    }
    
    /**
     * Ignores profile options and decides by screen size alone, appending "Tab" on a tablet.
     */
    public String handleTabletEntryNoAccessProfile(){
       if (isTabletSize())
           return AdfmfJavaUtilities.getFeatureId() + "Tab";
        else
            return AdfmfJavaUtilities.getFeatureId();
    }
    
    /**
     * Demo mode always grants access. Otherwise, a null profile string leaves tabletAccess
     * unchanged. With options present, access defaults to "N". The option disables access, so a
     * value of "N" or "NO", in any case, grants access ("Y"), and any other value denies it. For
     * example, "ACO_DISABLE_CG_TABLET_ACCESS:N;X:1" sets "Y".
     */
    public void setTabletAccessProfileOption() {
        logger.info ("In setTabletAccessProfileOption() ");
        
        // If user is in demo mode, enable tablet access everytime
        String  demoMode =
                (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");
        if (demoMode != null && "true".equals(demoMode)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "Y");
        } else {
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance(); 
            String userProfileOptions = (String) userSettingsBean.get("ProfileOptions");
            System.out.println("Profile Values :: " + userProfileOptions);
            String ACO_DISABLE_CG_TABLET_ACCESS ="ACO_DISABLE_CG_TABLET_ACCESS";
                if (userProfileOptions != null){
                    if (logger.isLoggable(Level.INFO)) {
                        logger.info (userProfileOptions);
                    }
                    //if profile option is missing, treat it as NO            
                    AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "N");
                    
                    if (userProfileOptions != null) {
                        Map<String, String> loggedInUserProfileOptions = parseProfileOptions(userProfileOptions);
                        if ( null != loggedInUserProfileOptions && 
                            loggedInUserProfileOptions.containsKey(ACO_DISABLE_CG_TABLET_ACCESS) &&
                            loggedInUserProfileOptions.get(ACO_DISABLE_CG_TABLET_ACCESS) != null) {
                            String tabletAccess = loggedInUserProfileOptions.get(ACO_DISABLE_CG_TABLET_ACCESS);
                            System.out.println("Profile Value of ACO_DISABLE_CG_TABLET_ACCESS :: " + tabletAccess);
                            logger.info("Profile option ACO_DISABLE_CG_TABLET_ACCESS - " + tabletAccess);
                            if ("N".equalsIgnoreCase(tabletAccess) || "NO".equalsIgnoreCase(tabletAccess))
                                AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "Y");
                            else
                                AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "N");
                        } else {
                            logger.info(">> " + ACO_DISABLE_CG_TABLET_ACCESS + " profile option missing");
                            AdfmfJavaUtilities.setELValue("#{applicationScope.tabletAccess}", "N");
                        }
                    }
                }
        }
    }
    
    /**
     * Splits on ';' and then at the first ':' in each entry, so values may contain colons. For
     * example, "A:1;B:x:y;C" gives A=1, B=x:y and C=null. A later entry with the same name
     * overwrites the earlier one. A null input returns an empty map.
     */
    public Map<String, String> parseProfileOptions(String profileOptions) {
        Map<String, String> profileOptionsMap = new HashMap<String, String>();
        if(profileOptions!=null){
            String[] profileOptionPairs = profileOptions.split(";");
            for (String profileOptionPair : profileOptionPairs) {
                try {
                int profileOptionPairSplitPoint = profileOptionPair.indexOf(':');
                if(profileOptionPairSplitPoint>=0){
                    String profileOptionName = profileOptionPair.substring(0, profileOptionPairSplitPoint);
                    String profileOptionValue =
                        profileOptionPair.substring(profileOptionPairSplitPoint + 1);
                    profileOptionsMap.put(profileOptionName, profileOptionValue);
                }
                else
                    //each one should be a name:value pair . However there might be cases where only
                    //the name is present in the pair.
                    profileOptionsMap.put(profileOptionPair, null);
                }
                catch (Exception e) {
                    if (logger.isLoggable(Level.WARNING))
                    logger.warning(e
                            .getStackTrace().toString());
                }
            }
        }
        return profileOptionsMap;
    }
    
 /**
  * True only on a tablet-sized screen when tabletAccess is exactly "Y" or demo mode is active.
  * Unlike handleTabletAccessProfile, it does not compute tabletAccess when the value is missing.
  */
 public Boolean getTabletEnabled() {
      if (logger.isLoggable(Level.INFO)) {
          logger.info ("In getTabletEnabled() ");
      }
     String tabletAccess = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.tabletAccess}");
     if (logger.isLoggable(Level.INFO)) {
      logger.info("--------------------------------------");
      logger.info("tablet access :" + tabletAccess);
      logger.info("featureId :" + AdfmfJavaUtilities.getFeatureId());
      logger.info("--------------------------------------");
     }
     return (Settings.isTabletSize() && ("Y".equals(tabletAccess) || Utility.isDemoMode())) ; 
    }
    

    /**
     * Navigates back to the feature recorded in callerFeature. The value is then set to null so a
     * later call cannot return to a stale caller.
     */
    public void routeToFeatureAndClearCaller(ActionEvent actionEvent) {
        final String LOG_METHOD = "routeToFeatureAndClearCaller()";
        CommonLoggingUtils.logMethodEntry(Settings.class, "routeToFeatureAndClearCaller()");
        String callerFeature = (String)AdfmfJavaUtilities.getELValue("#{applicationScope.callerFeature}");
        AdfmfContainerUtilities.gotoFeature(callerFeature);
        //Clear this for safety
        AdfmfJavaUtilities.setELValue("#{applicationScope.callerFeature}", null);
        CommonLoggingUtils.logMethodExit(Settings.class, "routeToFeatureAndClearCaller()");

        }
   
}
