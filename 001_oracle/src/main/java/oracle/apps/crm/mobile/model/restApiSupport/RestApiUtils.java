package oracle.apps.crm.mobile.model.restApiSupport;

import oracle.apps.crm.vertical.cg.ui.utils.CommonLoggingUtils;
import oracle.apps.mobile.ui.bean.UserSettingsBean;

/**
 * Util class for the rest API support
 **/
public class RestApiUtils {
  
  private static final Class LOG_CLASS = RestApiUtils.class;
  
  /**
   * <code>isRestApiLessThanR13</code> method return whether or not the
   * rest api is less than R13 version.
   * 
   */

  public static boolean isRestApiLessThanR13() {
    // A failure anywhere in the lookup is logged and swallowed, so callers always get a boolean.
    final String LOG_METHOD = "isRestApiLessThanR13()";
    // Defaults to true, so a failed or missing version lookup is treated as older than R13.
    boolean restApiLessThanR13 = true;
    try {
      UserSettingsBean userSettingsBean = UserSettingsBean.getInstance();
      String restApiVersion = RestApiVersionHandler.fetchRestApiVersion(userSettingsBean);
      CommonLoggingUtils.logInfo(LOG_CLASS, LOG_METHOD, "restApiVersion is " + restApiVersion);
      restApiLessThanR13 = RestApiVersionHandler.isRestApiLessThanR13(restApiVersion);
    } catch (Exception e) {
      CommonLoggingUtils.logException(LOG_CLASS, LOG_METHOD, e);
    }
    return restApiLessThanR13;

  }

}
