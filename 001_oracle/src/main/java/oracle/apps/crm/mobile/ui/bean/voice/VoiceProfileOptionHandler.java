/*
 * Turns the user's server-side profile options into application-scope flags for the voice features
 * after a successful MAF login. loginSuccessful clears isVoicePoSet and defaults the playback
 * preference. It records first login from a cache marker file, then reads the "ProfileOptions"
 * string from a reset UserSettingsBean and parses it with parseProfileOptions. From that it sets
 * voiceSupportEnabled and, when access is disabled, isClientAccessEnabled. It then sets
 * isVoicePoSet to true, flushes data change events and calls LoginHandler.loginSuccess.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.api.MafExecutorService;
import oracle.apps.crm.mobile.model.connection.LoginHandler;
import oracle.apps.mobile.persistence.TypeLibrary;
import oracle.apps.mobile.ui.bean.UserSettingsBean;
import oracle.apps.mobile.util.ADFMobileLogger;
import oracle.maf.api.authentication.AuthenticationPlatform;
import oracle.maf.api.authentication.LoginCallback;

public class VoiceProfileOptionHandler implements LoginCallback {
  private static final String VOICE_PROFILE_OPTION_NAME = "ZMS_MOBILE_VOICE";
  private static ADFMobileLogger logger = ADFMobileLogger.createLogger(VoiceProfileOptionHandler.class);

  public VoiceProfileOptionHandler() {
    super();
  }

  @Override
  public void loginSuccessful(AuthenticationPlatform authPlatform, long authMode, int listenerIndex,
                              int listenerCount) {
    try {
      // isVoicePoSet stays false while the options are evaluated and becomes true again near the
      // end. If anything throws in between, it stays false and LoginHandler.loginSuccess is not
      // called.
      setELValue("#{applicationScope.isVoicePoSet}", false);
      Object enablePlayBack = AdfmfJavaUtilities.getELValue("#{preferenceScope.application.enablePlayBack}");
      if (enablePlayBack == null) {
        // Only an unset preference gets the default of true, so an existing choice is left alone.
        setELValue("#{preferenceScope.application.enablePlayBack}" , true);
      }
      
      /**
       * Flag to indicate first time login
       */
      String isFirstLogin = isDescribeCacheLoaded() ? "false" : "true";
      // Stored as the string "true" or "false", not a Boolean; "true" means the marker file
      // checked by isDescribeCacheLoaded is absent.
      AdfmfJavaUtilities.setELValue("#{applicationScope.isFirstLogin}", isFirstLogin);
      
      UserSettingsBean.reset();
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String voiceProfileOptionValue = "PO_NOT_CONFIGURED";
      String clientAccessProfileOptionValue = "ENABLE";
      String profileOptions = (String)userSettingsBean.get("ProfileOptions");
      Map<String, String> profileOptionsMap = parseProfileOptions(profileOptions);
      // Parse the retrieved profile options and check if voice profile option is set to 'Y' or not
      if (profileOptionsMap.get(VOICE_PROFILE_OPTION_NAME) !=  null) {
         // An option name listed without a colon maps to null and is treated like a missing one,
         // so the value stays "PO_NOT_CONFIGURED".
         voiceProfileOptionValue = profileOptionsMap.get(VOICE_PROFILE_OPTION_NAME);
      }
      if (logger.isLoggable(Level.INFO)) {
        logger.info(new StringBuilder().append("Voice Profile Option Value (").append(VOICE_PROFILE_OPTION_NAME).append(") - ").append(voiceProfileOptionValue).toString());
      }
      // Only "Y" or "yes", in any case, enables voice; "N", "PO_NOT_CONFIGURED" and every other
      // value disable it.
      if ("Y".equalsIgnoreCase(voiceProfileOptionValue) || "yes".equalsIgnoreCase(voiceProfileOptionValue)) {
        setELValue("#{applicationScope.voiceSupportEnabled}" , true);
      } else {
        setELValue("#{applicationScope.voiceSupportEnabled}" , false);
      }
      
      //Check EMA client access profile options start
      if (profileOptionsMap.get("ZMS_DISABLE_EMA_CLIENT_ACCESS") !=  null) {
         clientAccessProfileOptionValue = profileOptionsMap.get("ZMS_DISABLE_EMA_CLIENT_ACCESS");
          // isClientAccessEnabled is only ever written as "false" here; any other value, or a
          // missing option, leaves its current value.
          if("DISABLE".equalsIgnoreCase(clientAccessProfileOptionValue)) {
            AdfmfJavaUtilities.setELValue("#{applicationScope.isClientAccessEnabled}",  "false");
            
          }       
      }
      //Check EMA client access profile options End
            setELValue("#{applicationScope.isVoicePoSet}" , true);
            AdfmfJavaUtilities.flushDataChangeEvent();
            
        LoginHandler.loginSuccess();
    } catch (Exception e) {
      if (logger.isLoggable(Level.WARNING)) {
        logger.warning(e.getStackTrace().toString());
      }
    }
  }

  /**
   * Parse the entire profile options string sent in userSettings, and extract a key-value map of all the name:value pairs.
   * @param profileOptions
   */
  public static Map<String, String> parseProfileOptions(String profileOptions) {
    // Input is "NAME:value" pairs joined by ';' and split at the first colon, so values may
    // contain colons. For example, "ZMS_MOBILE_VOICE:Y;A:b:c;FLAG" gives ZMS_MOBILE_VOICE=Y, A=b:c
    // and FLAG=null. A null input gives an empty map, and a repeated name keeps its last value.
    Map<String, String> profileOptionsMap = new HashMap<String, String>();
    if (profileOptions != null) {
      String[] profileOptionPairs = profileOptions.split(";");
      for (String profileOptionPair : profileOptionPairs) {
        try {
          int profileOptionPairSplitPoint = profileOptionPair.indexOf(':');
          if (profileOptionPairSplitPoint >= 0) {
            String profileOptionName = profileOptionPair.substring(0, profileOptionPairSplitPoint);
            String profileOptionValue = profileOptionPair.substring(profileOptionPairSplitPoint + 1);
            profileOptionsMap.put(profileOptionName, profileOptionValue);
          } else {
            profileOptionsMap.put(profileOptionPair, null);
          }
        } catch (Exception e) {
          if (logger.isLoggable(Level.WARNING)) {
            logger.warning(e.getStackTrace().toString());
          }
        }
      }
    }
    return profileOptionsMap;
  }

  public void setELValue(final String expression, final Object value) {
      try {
          // The write is queued on MafExecutorService and the method returns without waiting for
          // it; a failure to queue is only printed.
          MafExecutorService.execute(new Thread() {
                public void run() {
                  AdfmfJavaUtilities.setELValue(expression, value);
                }             
              
            });
      } catch (Exception e) {
          e.printStackTrace();
      } 
  }


  public boolean isDescribeCacheLoaded() {
      try {
          // First login is judged only by whether this marker file exists in the TypeLibrary cache
          // directory; any exception counts as not loaded.
          File cacheLoadedFile =
              new File(TypeLibrary.getCacheDirName() + '/' + TypeLibrary.INITIAL_CACHE_LOAD_COMPLETE_FILE);
          if (!cacheLoadedFile.exists()) {
              return false;
          } else {
              return true;
          }
      } catch (Exception e) {
          e.printStackTrace();
          return false;
      }
  }

} // Class ends
