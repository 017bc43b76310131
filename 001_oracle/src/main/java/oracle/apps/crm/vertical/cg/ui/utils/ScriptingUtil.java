/*
 * Helpers for scripting outcomes: collecting event-outcome messages into one text and showing
 * non-empty text as a native alert with a localized title and button. They also turn off
 * auto-commit on the offline database connection and dump the stack trace when the application
 * logger is at FINE. The static LOG_LEVEL is refreshed from the logger by the constructor and by
 * each two-argument showAlert that receives a non-empty message, so alert tracing follows the
 * current logger level. The other showAlert overloads reach the two-argument one after their own
 * emptiness checks.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.sql.Connection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.XliffResourceBundle;
import oracle.apps.mobile.persistence.offline.DBConnectionFactory;
import oracle.apps.mobile.scripts.api.EventOutcome;
import oracle.apps.mobile.scripts.api.Message;

public class ScriptingUtil {

    /**
     * Supplies the alert title and the OK button label.
     */
    public static final ResourceBundle resourceBundle =
                XliffResourceBundle.getXliffResourceBundle("oracle.apps.crm.vertical.cg.resource.ConsumerGoodsMobileGenBundle");
    /**
     * Static, so it is shared by all instances. It is written by the constructor and by showAlert,
     * and read only by showAlert.
     */
    private static Level LOG_LEVEL;

    private static final Class LOG_CLASS = ScriptingUtil.class;

    public ScriptingUtil() {
        super();
        LOG_LEVEL = getLogLevel();
    }

    /**
     * Appends ".\n" after each non-null message, for example ["Saved","Check"] gives
     * "Saved.\nCheck.\n". An empty list gives "".
     */
    public static String getMsgsFromScriptOutcome (EventOutcome outcome) {
        String concatenatedMsges = "";
        List<Message> msges = outcome.getMessages();
        for (Message msg:msges) {
            if (msg !=  null) {
                String msgString =  msg.getMessage();
                concatenatedMsges = concatenatedMsges.concat(msgString).concat(".\n");
            }
        }
        return concatenatedMsges;
    }

    public static void showAlert(String message) {
        // Invoking the overloaded method if input message is not empty
        if( null != message && !message.isEmpty()){
            showAlert(AdfmfJavaUtilities.getFeatureId(), message);
        }
    }

    /**
     * Null or empty messages produce no alert and no logging.
     */
    public static void showAlert(String featureId, String message) {
        // Generating the alert if input message is not empty
        if(null != message && !message.isEmpty()){
            LOG_LEVEL = getLogLevel();
            CommonLoggingUtils.logFine(LOG_CLASS, "Show Alert", "Input feature id is" + featureId);
            // The argument is replaced by the current feature id, so the alert always targets the
            // current feature. The argument appears only in the log line above.
            featureId = AdfmfJavaUtilities.getFeatureId();

        // This is an identity check, so only exactly FINE dumps the trace. FINER, FINEST or an
        // unset (null) level do not.
        if (LOG_LEVEL == Level.FINE) {
            CommonLoggingUtils.logFine(LOG_CLASS, "Show Alert", "Stack trace for: " + featureId +  " with message: " + message);
            dumpTrace();
        }
            // The arguments are the message, a null callback, the localized title and the button
            // label.
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(featureId, "navigator.notification.alert",
                                                                      new Object[] { message, null,
                                                                                     resourceBundle.getString("OLabel.Alerts4"),
                                                                                     resourceBundle.getString("Action.OK3") });
        }
    }

    /*
     * Turns off auto-commit on the database connection.
     */
    public static void setAutoCommitFalse(){
        final String LOG_METHOD = "setAutoCommitFalse";
        CommonLoggingUtils.logMethodEntry(LOG_CLASS, LOG_METHOD);
        // Failure to obtain or configure the connection is only logged, so the caller cannot tell
        // whether auto-commit was actually turned off.
        try {
                Connection connection = DBConnectionFactory.getConnection();
                connection.setAutoCommit(false);
            }  catch (Exception e) {
                    CommonLoggingUtils.logException(LOG_CLASS,LOG_METHOD ,e);
            }
        CommonLoggingUtils.logMethodExit(LOG_CLASS, LOG_METHOD);
    }

    /**
     * A null builder throws NullPointerException, and an empty builder shows nothing.
     */
    public static void showAlert(StringBuilder scriptOutcomeMsgs) {
        if (scriptOutcomeMsgs.length() > 0) {
            String messages = scriptOutcomeMsgs.toString();
            showAlert(messages);
        }
    }

    /**
     * Call this for logging the JVM stack trace
     */
    public static void dumpTrace() {
        // Thread.dumpStack prints the current thread's stack to standard error.
        Thread.dumpStack();
    }

   public static Level getLogLevel() {
   /* Gets the level of the logger named by Utility.ApplicationLogger
    */
    Logger myLogger = LogManager.getLogManager().getLogger(Utility.ApplicationLogger.getName());
    // Returns only the level set directly on this logger, which is null when the logger inherits
    // its level from a parent. If no logger is registered under that name, this line throws
    // NullPointerException.
    return myLogger.getLevel();
    }
}
