/*
 * Thin wrappers that send a message for a given class and method to the framework's application
 * logger at a fixed java.util.logging level, one method per level. Entry and exit tracing use FINE
 * with fixed text, so those records appear only when the logger is set to FINE or finer.
 */
package oracle.apps.crm.vertical.cg.ui.utils;

import java.util.logging.Level;

import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * Util methods for logging
 */
public class CommonLoggingUtils {
    
    public static void logMethodEntry(Class callingClass, String callingMethod) {
        String methodEntry = "Entering Method...";
        Trace.log(Utility.ApplicationLogger, Level.FINE, callingClass, callingMethod, 
                  methodEntry);
    }
    
    public static void logMethodExit(Class callingClass, String callingMethod) {
        String methodExit = "Exit Method...";
        Trace.log(Utility.ApplicationLogger, Level.FINE, callingClass, callingMethod, methodExit);
    }

    /**
     * Each wrapper passes the object as the log message, and the wrappers differ only in level,
     * from FINEST up to SEVERE.
     */
    public static void logFinest(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.FINEST, 
                  callingClass, callingMethod, obj);
    }
    public static void logFiner(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.FINER, 
                  callingClass, callingMethod, obj);
    }
    public static void logFine(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.FINE, 
                  callingClass, callingMethod, obj);
    }
    public static void logConfig(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.CONFIG, 
                  callingClass, callingMethod, obj);
    }
    public static void logInfo(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.INFO, 
                  callingClass, callingMethod, obj);
    }
    public static void logWarning(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.WARNING, 
                  callingClass, callingMethod, obj);
    }
    public static void logSevere(Class callingClass, String callingMethod, Object obj) {
        Trace.log(Utility.ApplicationLogger, Level.SEVERE, 
                  callingClass, callingMethod, obj);
    }
    /**
     * Logs the exception object itself at SEVERE, the same level as logSevere, so caught failures
     * are recorded at the highest level.
     */
    public static void logException(Class callingClass, String callingMethod, Exception ex) {
        Trace.log(Utility.ApplicationLogger, Level.SEVERE, 
                  callingClass, callingMethod, ex);
    }    
}
