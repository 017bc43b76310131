/*
 * Redeploys the web applications, and with the datasource switch also the data source, by running
 * a WLST script through WeblogicEnv. Arguments are read once in the constructor, and missing
 * domain and admin settings are filled from environment defaults. exec then merges them with an
 * opahub_wlst.properties file in the deployment directory. If that file exists and differs from
 * the values in use, it is rewritten; if it does not exist, a template from the working directory
 * is copied there with the values applied. The script gets the script, properties and deployment
 * paths as arguments, and the database password on standard input when the data source is
 * redeployed.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command to redeploy the web applications (and optionally the data source) to a WebLogic domain using WLST
 *
 */
public class RedeployWebappsWLSTCommand extends HubExecCommand {

    private static final Logger log = Logger.getLogger(RedeployWebappsWLSTCommand.class);

    /**
     * Resolved against the process working directory ("user.dir") in exec.
     */
    private static final String WLST_SCRIPT = "/opahub_wlst_redeploy.py";

    /** deploy CMD name*/
    public static final String CMD = "redeploy_webapps";

    private String deployName;
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    private String dbType;
    private String wlstDir;
    private String wlDomainDir;
    private String wlAdminUrl;
    private String wlAdminServer;

    /**
     * Taken from the "datasource" switch. It decides whether the database settings are needed,
     * written to the properties file and passed to the script.
     */
    private boolean redeployDS;
    private String workingDir;

    private String deployDir;

    /**
     * Built with the OS flag from the constructor and used to find defaults and to run WLST.
     */
    private WeblogicEnv weblogic;

    public RedeployWebappsWLSTCommand(Properties p, Map<String, String> valueMap, Set<String> switchSet) {
        super(p, valueMap, switchSet);
        init();
    }

    /**
     * Updates both the argument map and the field. init has already run in the constructor, so
     * this overrides the directory init chose.
     */
    public void setOutputDir(String outDir) {
        getArgumentMap().put("out", outDir);
        deployDir = outDir;
    }

    /**
     * Runs once from the constructor. Any value that is still null after its environment default
     * is retried in exec and may be filled from an existing properties file.
     */
    private void init() {

        weblogic = new WeblogicEnv(isWindowsOS());

        deployName = getArgument("name");
        dbUrl = getArgument("dbconn");
        dbUser = getArgument("dbuser");
        dbPassword = getArgument("dbpass");
        dbType = HubExecUtil.getDBType(getArgumentMap());
        wlstDir = getArgument("wlstdir");
        wlDomainDir = getArgument("wldomain");
        wlAdminUrl = getArgument("wladminurl");
        wlAdminServer = getArgument("wladmin");
        deployDir = getArgument("out");

        redeployDS = hasSwitch("datasource");

        if (wlstDir == null) {
            wlstDir = weblogic.getDefaultWeblogicWLSTDir();
        }
        if (wlDomainDir == null) {
            wlDomainDir = weblogic.getDefaultWeblogicDomain();
        }
        if (wlAdminUrl == null) {
            wlAdminUrl = weblogic.getDefaultAdminServerURL();
        }
        if (wlAdminServer == null) {
            wlAdminServer = weblogic.getDefaultAdminServer();
        }

        if (deployDir == null) {
            deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }

    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {

        log.debug("Install OPA runtime execute");

        // The name is required. It is written to the properties file as deploy.name and is
        // compared against the stored one.
        if (deployName == null) {
            setErrorMessage("deployName must be provided");
            return;
        }

        workingDir = System.getProperty("user.dir");

        String wlstFileFull = workingDir + WLST_SCRIPT;
        File propertiesFile = new File(deployDir, "opahub_wlst.properties");

        // The existing file is read before validation, so it can supply settings still missing.
        // Because init already applied the defaults, a file value is used only when both the
        // argument and its default were null.
        boolean hasExistingProperties = readAndUpdateWlstProperties(propertiesFile);

        // These database values are needed only for a data source redeploy, since the script then
        // configures the data source.
        if (redeployDS) {
            if (dbUrl == null) {
                setErrorMessage("database connection url must be provided");
                return;
            }
            if (dbUser == null) {
                setErrorMessage("database user name must be provided");
                return;
            }
            if (dbPassword == null) {
                setErrorMessage("database password must be provided");
                return;
            }
        }

        // A second chance at each default, after the properties file. A value that is still null
        // stops exec with an error naming the missing setting.
        if (wlstDir == null) {
            log.info("trying to get default WLST directory");

            wlstDir = weblogic.getDefaultWeblogicWLSTDir();
            if (wlstDir == null) {
                setErrorMessage("Weblogic wlst directory must be provided");
                return;
            }
        }

        if (wlDomainDir == null) {
            log.info("trying to get default WebLogic domain directory");
            wlDomainDir = weblogic.getDefaultWeblogicDomain();

            if (wlDomainDir == null) {
                setErrorMessage("Weblogic domain directory must be provided");
                return;
            }
        }

        if (wlAdminUrl == null) {
            log.info("trying to get default WebLogic admin server URL");
            wlAdminUrl = weblogic.getDefaultAdminServerURL();

            if (wlAdminUrl == null) {
                setErrorMessage("Weblogic admin URL must be provided");
                return;
            }
        }

        if (wlAdminServer == null) {
            log.info("trying to get default WebLogic admin server name");
            wlAdminServer = weblogic.getDefaultAdminServer();

            if (wlAdminServer == null) {
                setErrorMessage("Weblogic admin server name must be provided");
                return;
            }
        }

        // Only when no file existed in the deployment directory is the template copied from the
        // working directory, with the current values written into it.
        if (!hasExistingProperties) {
            copyWsltProperties(workingDir, deployDir);
        }

        ArrayList<String> wlstArgs = new ArrayList<>();

        // Each path is wrapped in double quotes so paths containing spaces stay a single argument.
        wlstArgs.add("-scriptdir=\"" + workingDir + "\"");
        wlstArgs.add("-propfile=\"" + propertiesFile + "\"");
        wlstArgs.add("-deploydir=\"" + deployDir + "\"");

        InputStream wlstStdIn = null;

        if (redeployDS) {
            // the database password is passed to the script on standard input
            wlstStdIn = new ByteArrayInputStream(dbPassword.getBytes());
            // "all" redeploys the applications and the data source. "webapps" redeploys only the
            // applications.
            wlstArgs.add("-action=all");

        } else {
            wlstArgs.add("-action=webapps");
        }

        printlnAndLogInfo("Redeploying web applications using wlst");

        try {
            // An exit code of 0 is success. An exception is logged and success is not set, so the
            // failure messages below are printed.
            int exitValue = weblogic.executeWLST(wlstFileFull, wlstDir, wlDomainDir, wlstArgs.toArray(new String[wlstArgs.size()]), wlstStdIn);
            setSuccess(exitValue == 0);
        } catch (Exception e) {
            log.error("Error executing redeploy wlst script", e);
        }

        if (isSuccess()) {
            printlnAndLogInfo("Web applications redeployed to weblogic domain.");
            if (redeployDS) {
                printlnAndLogInfo("Data source redeployed to weblogic domain.");
            }
        } else {
            printlnAndLogInfo("There was some problems executing the redeployment action.");
            printlnAndLogInfo("You should check to see if the web applications were redeployed.");
        }

    }

    /**
     * Loads the template from the working directory and overlays the current values. It writes the
     * result to the deployment directory, replacing any file already there.
     */
    private void copyWsltProperties(String workingDir, String deployDir) throws HubRuntimeException {

        File wlstProperties = new File(workingDir, "opahub_wlst.properties");
        File destination = new File(deployDir, "opahub_wlst.properties");

        if (destination.exists()) {
            destination.delete();
        }

        try {
            destination.createNewFile();
        } catch (IOException e) {
            throw new HubRuntimeException("Error copying properties file", e);
        }

        try (FileReader reader = new FileReader(wlstProperties); FileOutputStream out = new FileOutputStream(destination);) {

            Properties copyProps = new Properties();
            copyProps.load(reader);

            copyProps.setProperty("admin.url", wlAdminUrl);
            copyProps.setProperty("admin.server", wlAdminServer);
            copyProps.setProperty("deploy.name", deployName);
            copyProps.setProperty("wlst.dir", wlstDir);
            copyProps.setProperty("domain.dir", wlDomainDir);

            // The data source entries are written only for a data source redeploy, so a
            // webapps-only copy carries no database settings.
            if (redeployDS) {
                copyProps.setProperty("ds.url", dbUrl);
                copyProps.setProperty("ds.user", dbUser);
                copyProps.setProperty("ds.dbtype", dbType);
            }

            copyProps.store(out, "Created by Redeploy Command");

        } catch (IOException e) {
            throw new HubRuntimeException("Error copying properties file", e);
        }

    }

    /**
     * read the properties file and update the WSLT properties if needed.
     *
     * @param wlstPropsFile
     * @return true if there was an existing properties file or false if there was none.
     * @throws HubRuntimeException if there was an error reading or updating the properties file.
     */
    private boolean readAndUpdateWlstProperties(File wlstPropsFile) throws HubRuntimeException {
        // An unreadable or missing file returns false, and exec then copies the template instead.
        if (wlstPropsFile.canRead()) {
            try {

                Properties wlstProperties = new Properties();
                try (FileReader reader = new FileReader(wlstPropsFile)) {
                    wlstProperties.load(reader);
                }

                // File values fill only fields that are still null. Values from arguments or
                // defaults always take priority.
                if (wlstDir == null) {
                    wlstDir = wlstProperties.getProperty("wlst.dir");
                }

                if (wlDomainDir == null) {
                    wlDomainDir = wlstProperties.getProperty("domain.dir");
                }

                if (wlAdminServer == null) {
                    wlAdminServer = wlstProperties.getProperty("admin.server");
                }
                if (wlAdminUrl == null) {
                    wlAdminUrl = wlstProperties.getProperty("admin.url");
                }

                // Any difference between a value in use and the file triggers a rewrite. For
                // example, an admin.server argument different from the stored one rewrites the
                // file. The database values are compared only for a data source redeploy.
                boolean updateNeeded = !wlAdminUrl.equals(wlstProperties.getProperty("admin.url"))
                        || !wlAdminServer.equals(wlstProperties.getProperty("admin.server"))
                        || !deployName.equals(wlstProperties.getProperty("deploy.name"))
                        || (wlstDir != null && !wlstDir.equals(wlstProperties.getProperty("wlst.dir")))
                        || (wlDomainDir != null && !wlDomainDir.equals(wlstProperties.getProperty("domain.dir")))
                        || (redeployDS && dbUrl != null && !dbUrl.equals(wlstProperties.getProperty("ds.url")))
                        || (redeployDS && dbUser != null && !dbUser.equals(wlstProperties.getProperty("ds.user")))
                        || (redeployDS && !dbType.equals(wlstProperties.getProperty("ds.dbtype")));

                if (updateNeeded) {
                    // The file is deleted and recreated, then the whole loaded set is written back
                    // with the overlay. Keys this command does not manage are kept.
                    wlstPropsFile.delete();
                    try {
                        wlstPropsFile.createNewFile();
                    } catch (IOException e) {
                        throw new HubRuntimeException("Error updating properties file", e);
                    }

                    try (Writer w = new FileWriter(wlstPropsFile)) {

                        // A null value leaves the entry already loaded from the file unchanged
                        // instead of removing it.
                        copyIfNotNull(wlstProperties, "admin.url", wlAdminUrl);
                        copyIfNotNull(wlstProperties, "admin.server", wlAdminServer);
                        copyIfNotNull(wlstProperties, "deploy.name", deployName);
                        copyIfNotNull(wlstProperties, "wlst.dir", wlstDir);
                        copyIfNotNull(wlstProperties, "domain.dir", wlDomainDir);

                        if (redeployDS) {
                            copyIfNotNull(wlstProperties, "ds.url", dbUrl);
                            copyIfNotNull(wlstProperties, "ds.user", dbUser);
                            copyIfNotNull(wlstProperties, "ds.dbtype", dbType);
                        }

                        wlstProperties.store(w, "Updated by Redeploy Command");

                    } catch (IOException e) {
                        throw new HubRuntimeException("Error updating properties file", e);
                    }

                }
            } catch (IOException e) {
                // I/O errors while reading are wrapped with the file's absolute path added to the
                // message.
                throw new HubRuntimeException("error reading properties file" + wlstPropsFile.getAbsolutePath(), e);
            }
            return true;

        } else {
            // no existing properties file
            return false;
        }

    }

    /**
     * Logs each key it skips at debug level, so a missing entry in the written file can be traced.
     */
    private static void copyIfNotNull(Properties copyProps, String propName, String propValue) {
        if (propValue != null) {
            copyProps.setProperty(propName, propValue);
        } else {
            log.debug("Not copying property " + propName + " because it was null");
        }
    }
}
