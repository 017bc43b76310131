/*
 * Records the result of a successful login in preferences and application scope, and decides
 * whether the remember-password field should be shown. loginSuccess sets the ever-logged-in flag
 * the first time only, and derives the remember-password preference from the user's profile
 * options. On every success it also marks the user logged in and clears the connection-changed
 * flag. showHideRememberPasswordField reads those same values back. updatePersistetServerParams
 * writes the host, port and SSL preferences that ConnectionSettings reads.
 */
package oracle.apps.crm.mobile.model.connection;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;

/**
 * Handle the post login configurations
 */
public class LoginHandler {
    private static ADFMobileLogger logger=ADFMobileLogger.createLogger(LoginHandler.class);
    public LoginHandler() {
        super();
    }
    
    public static void loginSuccess() {
        //Was the user ever logged in before
        String loginSucceededOnce =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.didEverLogin}");
        // The profile check runs only on the first successful login, while didEverLogin is still
        // unset. Later logins keep the rememberPasswordField chosen then.
        if (null == loginSucceededOnce) {
            //set the flag as the user has logged in once.
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.didEverLogin}",
                                              "Y");
            //check the profile options for ZMS_SAVE_LOGIN_PASSWORD
            UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
            String userProfileOptions =
                (String)userSettingsBean.get("ProfileOptions");
            String ZMS_SAVE_LOGIN_PASSWORD = "ZMS_SAVE_LOGIN_PASSWORD";
            // The character one position past the end of the option name is tested. The name is 23
            // characters long, so with it at index 0 the character at index 24 must be 'Y'. A
            // missing name gives "N".
            if ((userProfileOptions.indexOf(ZMS_SAVE_LOGIN_PASSWORD) >=
                 0) &&
                ((userProfileOptions.charAt(userProfileOptions.indexOf(ZMS_SAVE_LOGIN_PASSWORD) +
                                                    ZMS_SAVE_LOGIN_PASSWORD.length() +
                                                    1) ==
                  'Y'))) {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.rememberPasswordField}",
                                              "Y");
            } else {
                AdfmfJavaUtilities.setELValue("#{preferenceScope.application.rememberPasswordField}",
                                              "N");
            }

        } //end if
        // Runs on every successful login, not just the first.
        AdfmfJavaUtilities.setELValue("#{applicationScope.isUserLoggedIn}",
                                      "Y");  
        // Stored as the string "false", which showHideRememberPasswordField compares against
        // "true".
        AdfmfJavaUtilities.setELValue("#{applicationScope.connectionChanged}",
                                      "false");            
        
    } 
    

  
    
    
    /**
     * Shows the remember password field options in only in certain cases
     * @return "Y" to show the field, otherwise "N"
     */
    public static String showHideRememberPasswordField() {
        String loginSucceededOnce =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.didEverLogin}");
        String rememberPasswordField =
            (String)AdfmfJavaUtilities.getELValue("#{preferenceScope.application.rememberPasswordField}");      
        String connectionChanged =
            (String)AdfmfJavaUtilities.getELValue("#{applicationScope.connectionChanged}");
        // "Y" only after a first login has happened, the profile-derived preference is "Y", and
        // the connection has not been flagged as changed in this application scope.
        if ((null != loginSucceededOnce && "Y".equals(rememberPasswordField))&&(!("true".equals(connectionChanged)))) {
            return "Y";
        } else {
            return "N";
        }
    }
    /**
     * Updates the connection parameters
     * @param host
     * @param port
     * @param useSSL
     */
    private static void updatePersistetServerParams(String host, String port,
                                                    boolean useSSL) {
        // Exceptions from the writes are ignored, so a failure can leave some of the three
        // preferences updated and others not.
        try {
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.host}",
                                          host);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.port}",
                                          port);
            AdfmfJavaUtilities.setELValue("#{preferenceScope.application.useSSL}",
                                          new Boolean(useSSL));
        } catch (Exception e) {

        }
    }
}
