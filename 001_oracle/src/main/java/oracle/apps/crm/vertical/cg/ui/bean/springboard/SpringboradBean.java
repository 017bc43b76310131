/*
 * Handles two springboard actions in the mobile app: switching to the feature the user picked, and
 * logging the user out. Both read and write shared EL scopes (view, application and preference)
 * that other parts of the app also use. `resetFeatureFromSpringboard` records the chosen feature
 * in `SpringBoardCurrentFeature` so the next switch can compare against it. `launchLogout` clears
 * session and demo state and then logs out. It waits, hides the springboard and routes to the
 * `DownloadConfig` feature. Failures in either action are logged rather than thrown, so the
 * navigation steps after them still run.
 */
package oracle.apps.crm.vertical.cg.ui.bean.springboard;

import oracle.adfmf.amx.event.ActionEvent;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.crm.mobile.ui.bean.analytics.AnalyticsSoapServiceClient;
import oracle.apps.crm.vertical.cg.ui.utils.AppUtilBean;
import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.Utility;

import org.json.JSONObject;

public class SpringboradBean {

    /**
     * Holds the runtime class, so a subclass would log under its own name.
     */
    private final Class LOG_CLASS = getClass();

    /**
     * Returns the feature id held in `viewScope.activeFeature`, or null when it is unset. The
     * value is cast to `String` only when it is present.
     */
    private String evaluateFeatureName() {
        final String LOG_METHOD = "evaluateFeatureName()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        String mActiveFeature = null;
        Object mActiveFeatureObj = AdfmfJavaUtilities.getELValue("#{viewScope.activeFeature}");
        if (mActiveFeatureObj != null) {
            mActiveFeature = (String)mActiveFeatureObj;
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
        return mActiveFeature;
    }

    /**
     * Switches to the feature in `viewScope.activeFeature`. If that id is null, nothing happens
     * except entry and exit logging.
     */
    public void resetFeatureFromSpringboard(ActionEvent actionEvent) {
        final String LOG_METHOD = "resetFeatureFromSpringboard()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);

        String featureId = evaluateFeatureName();
        String demoMode =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.isInDemoMode}");

        // Demo mode is stored as the string "true", not a boolean. In demo mode a view value of
        // "Visits" becomes "Demo_Visits". A prefixed id never equals "Social", so the social
        // branch is only taken outside demo mode.
        if (null != demoMode && demoMode.equals("true")) {
            featureId = "Demo_"+featureId;
        }
        if (featureId != null) {
            try {
                if ("Social".equals(featureId)) {
                    //If social feature then don't reset other features. 
                    //Also need to use 
                    //AdfmfContainerUtilities.invokeContainerJavaScriptFunction instead of
                    //AdfmfContainerUtilities.gotoFeature as launchSocialWithoutPrompt
                    //is a javascript function
                    AdfmfContainerUtilities.invokeContainerJavaScriptFunction("Springboard",
                        "launchSocialWithoutPrompt", new Object[] { });
                } else {
                    // This is the feature recorded by the previous switch. It is null before the
                    // first switch.
                    String mCurrentSpringBoardFeature =
                        (String)AdfmfJavaUtilities.getELValue("#{applicationScope.SpringBoardCurrentFeature}");

                    AdfmfContainerUtilities.hideSpringboard(); //hides the springboard

                    // The comparison ignores case. With "Orders" recorded, choosing "orders" again
                    // only hides the springboard. Choosing "Visits" records "Visits" and passes
                    // both the new and old ids to the reset helper.
                    if(null != featureId && !featureId.equalsIgnoreCase(mCurrentSpringBoardFeature))
                    {
                    //Set the new active feature to application scope which can be later used to
                    //reset the feature's method
                    AdfmfJavaUtilities.setELValue("#{applicationScope.SpringBoardCurrentFeature}",
                                                  featureId);
                    // The new id is written to application scope before this call. A failure here
                    // is logged, but the new feature stays recorded.
                    AppUtilBean.resetNewFeatureAndDisableOldFeature(featureId,mCurrentSpringBoardFeature);
                    }
                }
            } catch (Exception ex) {
                // Any failure in the switch is logged and swallowed, so the method still reaches
                // its exit log.
                CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
            }
        }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Tears down the user's session. Every step inside the try block shares one catch, so a
     * failure stops only the remaining cleanup steps. Logout, the pause and the navigation to
     * `DownloadConfig` run in every case.
     */
    public void launchLogout(ActionEvent actionEvent) {
        final String LOG_METHOD = "launchLogout()";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        try {
            //Set isUserSettingsRestLoaded to false
            AdfmfJavaUtilities.setELValue("#{applicationScope.isUserSettingsRestLoaded}", "false");
            //Set the enableDebugDate profile to null
            AdfmfJavaUtilities.setELValue("#{applicationScope.enableDebugDate}", null);
             // restore the demo mode route status and required quantities
             boolean isInDemoMode = Utility.isDemoMode();
             // This block runs only in demo mode. It puts back the route status saved earlier and
             // empties the cached required-quantity map.
             if (isInDemoMode) {
             String origRouteStatus =
                 (String)AdfmfJavaUtilities.getELValue("#{applicationScope.OrigDownloadedRouteStatus}");
             // A missing saved status is stored as an empty string, so the preference always
             // receives a string.
             if (null == origRouteStatus) {
                 origRouteStatus = "";
             }
             AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}",
                                           origRouteStatus);
             //Reset the downloaded required qty map to an empty map
             OfflineCache offCache = new OfflineCache();
             // A new empty `JSONObject` serializes to "{}". That is the text stored under the
             // `RequiredQty` offline preference.
             JSONObject shipmentLineProductMap =
                 new JSONObject(); //Previous map downloaded is reset
             offCache.addPreference("RequiredQty", shipmentLineProductMap.toString());
             }
            // These flags are set after the demo block, so they are turned off whether or not demo
            // mode was on.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}", "false");
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}", "false");

            // Clears the cached per-user values before the logged-in flag is set to "N".
            cleanApplicationScopeVariables();
            // Set the isCGUserLoggedIn to N
            AdfmfJavaUtilities.setELValue("#{applicationScope.isCGUserLoggedIn}",
                                          "N");
            AdfmfJavaUtilities.setELValue("#{applicationScope.Logout}", "TRUE"); 
            AdfmfJavaUtilities.setELValue("#{applicationScope.showDownloadingText}",
                                          Boolean.FALSE);
            // Ends the analytics session as the last cleanup step. Any earlier exception skips it.
            AnalyticsSoapServiceClient.invalidateBISession();
        } catch (Exception ex) {
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, ex);
        }
        // Runs outside the try block, so logout happens even if the cleanup failed.
        AdfmfJavaUtilities.logout();
        try {
            // Pauses 2000 ms after logout before the springboard is hidden and navigation starts.
            Thread.sleep(2000); // will be waiting for 2 sec
        } catch (InterruptedException e) {
            // An interrupt only gets logged, and the method goes on to navigate.
            CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
        }

        AdfmfContainerUtilities.hideSpringboard();

        AdfmfContainerUtilities.gotoFeature("DownloadConfig");

        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }
    //This method is used to clean all the application scoped variables on logout
    private void cleanApplicationScopeVariables() {
        // Each value is set to null, except the login-page flag, which is reset to "N".
        AdfmfJavaUtilities.setELValue("#{applicationScope.inventoryAccountId}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.ShoppingCartCount}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.OrderFilterValue}",null);
        AdfmfJavaUtilities.setELValue("#{applicationScope.visitHistoryCount}",null);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.IsDisableLoginPage}","N");
        
    }

}
