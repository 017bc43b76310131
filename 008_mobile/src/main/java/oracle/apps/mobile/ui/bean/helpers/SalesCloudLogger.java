/*
 * Shows error messages in a popup through the current feature's restErrorPopUp JavaScript
 * function, and writes log records through the framework application logger with an OSCM:: prefix.
 */
package oracle.apps.mobile.ui.bean.helpers;

import java.util.logging.Level;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.util.Utility;

public class SalesCloudLogger {
  public static void showError(String message) {
    AdfmfContainerUtilities.invokeContainerJavaScriptFunction(FeatureContext.getCurrentFeatureId(), 
                                                            "restErrorPopUp", new Object[] { message });
  }

  public static void log( Level level, Class className, String methodName, String message )
  {
    // The level check avoids building the prefixed string for filtered levels; logp records the
    // given class and method names as the source.
    if( Utility.ApplicationLogger.isLoggable( level ) ) {
      Utility.ApplicationLogger.logp( level, className.getName(), methodName,
                                      " OSCM::" + message );
    }
  }
}
