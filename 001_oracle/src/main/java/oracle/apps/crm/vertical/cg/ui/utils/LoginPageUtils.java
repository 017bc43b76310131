/*
 * Supports the login page: it switches the app into demo mode by saving and then overwriting
 * preference-scope flags, and it looks up translated strings from two resource bundles, falling
 * back from the general bundle to the view-controller bundle. getTranslatedText builds a map of
 * fixed login-page labels by calling the single-key getTranslatedString once per id.
 * validateUserSwitch both reads and clears the pending login error, so a second call returns an
 * empty string. lastLoginTimeCheck keeps a millisecond timestamp in preference scope and rewrites
 * it only when more than a day has passed since a stored, parseable value.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.persistence.demo.DemoAction;
import oracle.apps.mobile.util.Utility;

public class LoginPageUtils {

    /**
     * Runtime class used for logging, and only by proceedToDemoMode; the static methods log
     * against LoginPageUtils.class instead.
     */
    private final Class LOG_CLASS = getClass();

    /**
     * Primary bundle for every lookup. It is static, so it is loaded once and shared by all the
     * static methods.
     */
    private static ResourceBundle genresourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");

    /**
     * Fallback bundle, consulted only by the single-key getTranslatedString when the primary
     * lookup yields nothing.
     */
    private static ResourceBundle resourceBundle =
        XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.mobile.ui.resourcebundle.ViewControllerBundle");

    public LoginPageUtils() {
        super();
    }

    /**
     * Clears the transaction state and signals the mode change before any preference is rewritten,
     * and resets the Demo_Initialize feature only after all the flags are set. Flags are stored as
     * the strings "true" and "false", not as Boolean values.
     */
    public void proceedToDemoMode() {
        final String LOG_METHOD = "navigateToDemoMode() From Login Page";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        //Cleanup transaction status before Entering Demo mode
        DemoAction.getInstance().cleanup();

        //Notify that the demo mode has changed
        Utility.demoModeChanged();

        String origRouteStatus =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.DownloadedRouteStatus}");
        // A missing status becomes "", so application scope always receives a String.
        if (null == origRouteStatus) {
            origRouteStatus = "";
        }
        AdfmfJavaUtilities.setELValue("#{applicationScope.OrigDownloadedRouteStatus}", origRouteStatus);
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.DownloadedRouteStatus}", "INPROGRESS");
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.isInDemoMode}", "true");

        //Skip Demo Intro On login page while switching to Demo mode
        AdfmfJavaUtilities.setELValue("#{preferenceScope.application.applicationSettings.isShowDemoIntroEnabled}",
                                      "false");

        // Reset the feature
        AdfmfContainerUtilities.resetFeature("Demo_Initialize");
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * Translates the message string and replaces the pre configured {index} placeholders by the input strings.
     *
     */
    public static String getTranslatedString(String key, ArrayList<String> values) {
        // Fills indexed placeholders, for example text "Visit {0} of {1}" with values ["2","5"]
        // gives "Visit 2 of 5". A null list or a null element throws.
        final String LOG_METHOD = "getTranslatedString()";
        CommonLoggingUtils.logMethodEntry(LoginPageUtils.class, LOG_METHOD);
        // Only the primary bundle is searched, and a missing key throws MissingResourceException
        // to the caller, unlike the single-key overload.
        String resourceBundleStr = genresourceBundle.getString(key);
        for (int i = 0; i < values.size(); i++) {
            String replaceStr = "{" + i + "}";
            // String.replace substitutes every occurrence, so a placeholder repeated in the text
            // gets the same value each time.
            resourceBundleStr = resourceBundleStr.replace(replaceStr, values.get(i));
        }

        CommonLoggingUtils.logMethodExit(LoginPageUtils.class, LOG_METHOD);
        return resourceBundleStr;
    }


    /**
     * Returns null when neither bundle has the key. Lookup exceptions, including those for a null
     * key, are swallowed.
     */
    public static String getTranslatedString(String key) {
        final String LOG_METHOD = "getTranslatedString()";
        CommonLoggingUtils.logMethodEntry(LoginPageUtils.class, LOG_METHOD);
        String resourceBundleStr = null;
        try {
            resourceBundleStr = genresourceBundle.getString(key);
        } catch (Exception e) {
        }
        // The fallback runs only when the primary lookup threw and left the value null.
        if (null == resourceBundleStr) {
            try {
                resourceBundleStr = resourceBundle.getString(key);
            } catch (Exception e) {
            }
        }

        CommonLoggingUtils.logMethodExit(LoginPageUtils.class, LOG_METHOD);
        return resourceBundleStr;
    }

    public static HashMap<String, String> getTranslatedText() {
        final String LOG_METHOD = "getTranslatedText()";
        CommonLoggingUtils.logMethodEntry(LoginPageUtils.class, LOG_METHOD);

        // Splitting on commas yields eight bundle keys, which become the keys of the returned map.
        String[] messageBundleIds =
            "Header.CXRetailExecution,OLabel.UserName5,OLabel.Password6,Action.SignIn2,Header.Demo.DemoMode,OLabel.RememberUserName,OLabel.RememberPassword1,ConfigDownloadComplete".split(",");
        HashMap<String, String> translatedStrings = new HashMap<String, String>();
        for (String messageBundleId : messageBundleIds) {
            try {
                // A key that is absent from both bundles is stored as null, because the overload
                // catches its own lookup failures. "not_available" is recorded only if something
                // else in that call throws.
                translatedStrings.put(messageBundleId, getTranslatedString(messageBundleId));
            } catch (Exception e) {
                translatedStrings.put(messageBundleId, "not_available");
                CommonLoggingUtils.logSevere(LoginPageUtils.class, LOG_METHOD,
                                             "Failed to translate message bundle id " + messageBundleId + " Error :: " +
                                             e.getMessage());
                CommonLoggingUtils.logException(LoginPageUtils.class, LOG_METHOD, e);
            }
        }
        CommonLoggingUtils.logMethodExit(LoginPageUtils.class, LOG_METHOD);
        return translatedStrings;
    }

    /**
     * Case-insensitive: a stored "y" or "Y" gives "Y", and null or any other value gives "N".
     */
    public static String isLoginDisabled() {
        String disableLogin =
            (String) AdfmfJavaUtilities.getELValue("#{preferenceScope.application.IsDisableLoginPage}");
        if (null != disableLogin && "Y".equalsIgnoreCase(disableLogin))
            return "Y";
        return "N";
    }

    /**
     *
     * Returns the pending user login error message, or an empty string, and clears it.
     *
     */
    public static String validateUserSwitch() {
        // The finally block runs after the return value has been evaluated, so the caller gets the
        // error read before it is cleared. The entry is reset even when reading it throws.
        try {
            try {
                String userLoginError = (String) AdfmfJavaUtilities.getELValue("#{applicationScope.userLoginError}");
                if (userLoginError == null) {
                    userLoginError = "";
                }
                return userLoginError;
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } finally {
            AdfmfJavaUtilities.setELValue("#{applicationScope.userLoginError}", "");
        }
    }


    /**
     * Returns true if there is no previous check time or more than 24hrs have passed since it,
     * in which case the check time is updated to now.
     *
     */
    public static boolean lastLoginTimeCheck() {
        // The window is 1000*60*60*24 = 86,400,000 ms. For example, stored 1,000 and now
        // 86,401,001 give a diff of 86,400,001, so it stores now and returns true. A diff of
        // exactly 86,400,000 returns false.
        final String LOG_METHOD = "lastLoginTimeCheck()";
        CommonLoggingUtils.logMethodEntry(LoginPageUtils.class, LOG_METHOD);

        Date now = new Date();
        try {
            Object dateVar = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.lastCustomCheck}");
            // No timestamp is written on this path, so the next call also returns true.
            if (dateVar == null)
                return true;

            // String.valueOf accepts the stored value whether it is held as a Long or as a String.
            String checkTimeString = String.valueOf(dateVar);

            Long customCheckTime = null;
            // An empty string leaves customCheckTime null and returns true. A non-numeric value
            // throws NumberFormatException, which the catch logs before returning true without
            // storing.
            if (null != checkTimeString && !checkTimeString.isEmpty())
                customCheckTime = Long.parseLong(checkTimeString);

            if (customCheckTime == null)
                return true;

            long diff = (now.getTime() - customCheckTime);
            // A negative diff, when the clock is earlier than the stored time, also falls inside
            // the window and returns false.
            if (diff <= 1000 * 60 * 60 * 24) // 1 day
                return false;
            // The value is stored as a long, which the next call reads back through
            // String.valueOf.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.lastCustomCheck}", now.getTime());
        } catch (Exception e) {
            CommonLoggingUtils.logException(LoginPageUtils.class, LOG_METHOD, e);
        }
        return true;
    }

}
