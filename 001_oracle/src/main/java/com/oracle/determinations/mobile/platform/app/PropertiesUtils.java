/*
 * Reads and writes a key/value properties file in the application's directory root, and loads a
 * deployment properties resource from the classpath. The string constants are keys for the
 * Properties objects passed in and out; this class supplies only the file location and the I/O.
 * Loading creates an empty file when none exists, so a first launch yields empty Properties.
 * Writing replaces the whole file with the Properties given, so changing one key needs the full
 * set loaded first or the other keys are lost.
 */
package com.oracle.determinations.mobile.platform.app;

import com.oracle.determinations.mobile.platform.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import oracle.adfmf.framework.api.AdfmfJavaUtilities;
import oracle.adfmf.framework.exception.AdfException;

public class PropertiesUtils {

    public static final String EULA_ACCEPTED = "eulaAccepted";
    public static final String HUB_INITIALIZED = "hubInitialized";
    public static final String VERSION = "version";
    public static final String HUB_LAST_SYNCED = "hubLastSynced";
    public static final String LOGIN_PROMPTED_FIRST_LAUNCH = "loginPromptedFirstLaunch";

    public static final String UPDATE_INTERVAL = "app.deployment.update.interval";
    public static final String SAMPLE_NAMES = "app.deployment.sample.names";

    private static final String PROPS_FILE = "mobile-determinations.properties";

    private PropertiesUtils() { }

    public static Properties loadApplicationProperties() {
        Properties props = new Properties();
        InputStream is = null;

        // Uses the same root argument as writeApplicationProperties; the two must agree or written
        // values would not be read back.
        String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);

        try {
            File f = new File(appDir + File.separator + PROPS_FILE);

            //create file if we can't find it
            if (!f.exists()) {
                boolean success = f.createNewFile();

                // A false result is only logged; if the file is really absent, opening it below
                // throws and the catch returns empty Properties.
                if (!success) {
                    Log.severe(PropertiesUtils.class, "Could not create properties file: " + PROPS_FILE);
                }
            }

            is = new FileInputStream(f);
            props.load(is);
        }
        catch(Exception e) {
            is = null;

            // Any failure is logged and swallowed, so the caller gets empty or partly loaded
            // Properties rather than an exception.
            Log.severe(PropertiesUtils.class, e);
        }

        return props;
    }

    /**
     * Synchronized on the class so two concurrent stores cannot interleave in the file; loading is
     * not synchronized.
     */
    public static synchronized void writeApplicationProperties(Properties props) {
        String appDir = AdfmfJavaUtilities.getDirectoryPathRoot(1);

        try {
            File f = new File(appDir + File.separator + PROPS_FILE);

            // FileOutputStream truncates an existing file, so the stored Properties replace all
            // previous content.
            OutputStream out = new FileOutputStream(f);
            props.store(out, null);
        }
        catch(Exception e) {
            Log.severe(PropertiesUtils.class, e);

            // Unlike loading, a write failure reaches the caller, as an AdfException raised after
            // logging.
            throw new AdfException("Error writing application properties", "ERROR");
        }
    }

    /**
     * Retrieve the deployment properties
     * @return deployment properties
     */
    public static Properties loadDeploymentProperties() {
        Properties props = new Properties();

        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The resource is looked up at a fixed path through the current thread's context class
        // loader.
        InputStream is = cl.getResourceAsStream(".adf/META-INF/opa/deployment.properties");

        try {
            props.load(is);

            return props;
        } catch (IOException ex) {
            // An IOException while reading becomes an unchecked RuntimeException carrying only a
            // fixed message.
            throw new RuntimeException("Error reading deployment.properties");
        }
    }
}
