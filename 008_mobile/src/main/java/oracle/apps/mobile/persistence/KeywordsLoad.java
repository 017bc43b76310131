/*
 * Loads job-title keywords from a bundled resource into the offline database when an instance is
 * built. The constructor finds the resource through the thread's context class loader and, if it
 * exists, passes the stream to a new OfflineCache. A missing resource is skipped silently, and any
 * exception is only logged as a warning.
 */
package oracle.apps.mobile.persistence;

import java.io.InputStream;
import java.util.logging.Level;

import oracle.apps.mobile.persistence.offline.cache.OfflineCache;
import oracle.apps.mobile.util.ADFMobileLogger;

public class KeywordsLoad {

    private static KeywordsLoad s_keywordsLoad = null;
    private static ADFMobileLogger logger = ADFMobileLogger.createLogger(KeywordsLoad.class);

    private KeywordsLoad() {
        try {
            InputStream keywordsInputStream = 
                Thread.currentThread().getContextClassLoader().getResourceAsStream(".adf/META-INF/testData/Keywords_JobTitle");
            if (keywordsInputStream != null) {
                OfflineCache cache = new OfflineCache();
                cache.storeKeywordsInDatabase(keywordsInputStream, "JobTitle");
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.WARNING))
                logger.warning("Unable to load keywords");
        }

    }

    public static KeywordsLoad getInstance() {
        // Each call builds a new instance, so the keyword load runs again on every call; the
        // static field holds only the latest instance.
        s_keywordsLoad = new KeywordsLoad();
        return s_keywordsLoad;
    }

}
