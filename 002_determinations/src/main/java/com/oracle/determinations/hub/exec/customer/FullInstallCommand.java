/*
 * Runs a full install as three sub-commands in a fixed order: database, then building the web
 * applications, then deploying them. Each step starts only if the previous one reported success,
 * so the first failure stops the chain. Every sub-command gets this command's properties, argument
 * map and switch set, so options given once reach all of them. The sub-command instances stay in
 * fields after exec, and printResult uses them to report on each step that ran. printActionSummary
 * only echoes the options and can be called before exec.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.InstallDatabaseCommand;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.UpdateEncodingKeyCommand;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is the full installation command. This will do the database creation/validation, build the web applications and deploy them.
 */
public class FullInstallCommand extends HubExecCommand implements SettableExecCommand {

    private static final Logger log = Logger.getLogger(FullInstallCommand.class);

    /** Full Install CMD name*/
    public static final String CMD = "install";

    /**
     * The sub-commands stay null until exec reaches their step, so printResult can tell a step
     * that never ran from one that failed.
     */
    private BuildPrivateCloudEarCommand buildCommand;
    private InstallDatabaseCommand installDBCommand;
    private UpdateEncodingKeyCommand updateEncodingKeyCommand;
    private DeployWebappsWLSTCommand deployCommand;

    //Switches
    private boolean existingDatabase = false;
    /**
     * Set from the switch in exec and read again in printResult to decide whether to print the
     * path of the built applications.
     */
    private boolean keepBuiltWebapps = false;

    // Arguments
    private String deployDir = null;
    private String deployName = null;

    public FullInstallCommand(Properties p, Map<String, String> valueMap, Set<String> switchSet) {
        super(p, valueMap, switchSet);
    }

    /**
     * Writes into the argument map this command shares with its sub-commands, so a value set here
     * reaches every step that exec creates afterwards.
     */
    @Override
    public void setArgument(String name, String value) {
        getArgumentMap().put(name, value);
    }

    @Override
    public void setSwitch(String name, boolean value) {
        // Passing false removes the name, so a later hasSwitch on it returns false even if the
        // command line had set it.
        if (value) {
            getSwitchSet().add(name);
        } else {
            getSwitchSet().remove(name);
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException {
        // Steps run in a fixed order: database, build, deploy, then cleanup. Any failing step
        // returns before the next one, leaving success unset.
        log.debug("FullInstallAndDeployCommand exec");

        // validate command
        keepBuiltWebapps = hasSwitch("keep-deployed-webapps");
        existingDatabase = hasSwitch("existing-database");

        deployDir = getArgument("out");
        deployName = getArgument("name");

        // The name is required because the default output directory below is derived from it.
        if (deployName == null) {
            setErrorMessage("Deployment name must be provided");
            return;
        }

        if (deployDir == null) {
            deployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
        }

        // With an existing database, only the encoding key is updated and no schema is installed.
        // On failure the message is printed and exec returns, leaving success unset.
        if (existingDatabase) {
            updateEncodingKeyCommand = new UpdateEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());
            updateEncodingKeyCommand.exec();

            if (!updateEncodingKeyCommand.isSuccess()) {
                printlnAndLogInfo("Could not update OPA database. " + updateEncodingKeyCommand.getErrorMessage());
                return;
            }

        } else {
            installDBCommand = new InstallDatabaseCommand(getProperties(), getArgumentMap(), getSwitchSet());

            // createDb is turned on for every database type except the one this string matches.
            // For that type the InstallDatabaseCommand default is left as it is.
            if (!"oracle".equals(HubExecUtil.getDBType(this))) {
                installDBCommand.setCreateDb(true);
            }
            // The database step is given the same output directory as the build step that follows.
            installDBCommand.setResetAdminPassword(true);
            installDBCommand.setCreateSqlOnFail(true);
            installDBCommand.setOutputDir(deployDir);

            installDBCommand.exec();

            if (!installDBCommand.isSuccess()) {
                printlnAndLogInfo("Error creating OPA database. " + installDBCommand.getErrorMessage());
                setErrorMessage("Error creating OPA database. " + installDBCommand.getErrorMessage());
                return;
            }
        }

        buildCommand = new BuildPrivateCloudEarCommand(getProperties(), getArgumentMap(), getSwitchSet());
        buildCommand.setOutputDir(deployDir);
        buildCommand.exec();
        if (!buildCommand.isSuccess()) {
            printlnAndLogInfo("Error creating OPA Enterprise Application. " + buildCommand.getErrorMessage());
            setErrorMessage("Error creating OPA Enterprise Application. " + buildCommand.getErrorMessage());
            return;
        }

        // This local hides the field. The deploy step uses the directory the build command
        // reports, not the value worked out above.
        String deployDir = buildCommand.getOutputDir();

        deployCommand = new DeployWebappsWLSTCommand(getProperties(), getArgumentMap(), getSwitchSet());
        deployCommand.setOutputDir(deployDir);
        deployCommand.exec();

        if (!deployCommand.isSuccess()) {
            printlnAndLogInfo("Error Deploying OPA Web applications. " + deployCommand.getErrorMessage());
            setErrorMessage("Error Deploying OPA Web applications. " + deployCommand.getErrorMessage());
            return;
        }

        // Deployment has succeeded by now, so the .war files are deleted unless the switch asks to
        // keep them.
        if (hasSwitch("keep-deployed-webapps")) {
            log.info("Keep built web applications .war files");
        } else {
            try {
                HubExecUtil.deleteWebapps(buildCommand.getDeployName(), buildCommand.getOutputDir());
            } catch (Exception e) {
                // A failed deletion is only logged. The install still counts as successful because
                // the applications are already deployed.
                log.error("There were errors deleting the web application war files");
            }
        }

        // Only reached once every step has succeeded.
        setSuccess(true);
    }

    @Override
    public void printResult() {
        // The overall result comes first, then one section for each step in the same order exec
        // ran them.
        if (isSuccess()) {
            printlnAndLogInfo("Installation successful");
        } else {
            printlnAndLogInfo("** Installation was not successful **");
            if (getErrorMessage() != null) {
                printlnAndLogInfo(getErrorMessage());
            }
        }

        // The database section appears only when a new database was installed and that step was
        // reached. The existing-database path prints nothing here.
        if (!existingDatabase && installDBCommand != null) {

            printlnAndLogInfo("\nDatabase Creation: ");

            if (installDBCommand != null) {
                installDBCommand.printResult();
            } else {
                printlnAndLogInfo("Database was not created");
            }
        }

        printlnAndLogInfo("\nWeb Application Creation: ");

        // A null sub-command means an earlier step failed before this one was created.
        if (buildCommand != null) {
            buildCommand.printResult();
        } else {
            printlnAndLogInfo("Web applications were not created");
        }

        printlnAndLogInfo("\nWeb Application Deployment: ");

        if (deployCommand != null) {
            deployCommand.printResult();
        } else {
            printlnAndLogInfo("Web applications were not deployed");
        }

        // The key, generated or given, was printed by the build's result above.
        if ((buildCommand != null) && buildCommand.isSuccess()) {
            // if the webapps were not deployed or keep-webapps switch supplied,
            // print path to webapps
            if (keepBuiltWebapps || (deployCommand == null) || !deployCommand.isSuccess()) {
                // normalize() removes redundant "." and ".." parts from the path, so
                // "out/./x/../app" prints as "out/app".
                printlnAndLogInfo("Web applications available for manual deployment at: " + Paths.get(buildCommand.getOutputDir()).normalize());
            }
        }
    }

    @Override
    public void printActionSummary() {
        // Echoes the options exactly as given, before any defaults are filled in. An argument that
        // was never supplied prints as "null".
        System.out.println("Action: Full Install");

        String dbType = getArgument("dbtype");
        System.out.println("Deployment Name: " + getArgument("name"));
        System.out.println("Database Type: " + dbType);
        System.out.println("Database connection server, port and identifier: " + getArgument("dbconn"));
        System.out.println("Database connection user: " + getArgument("dbuser"));

        if (hasSwitch("createuser")) {
            System.out.println("Database user: will be created");
        }

        if (hasSwitch("createdb")) {
            System.out.println("Database tablespace: " + getArgument("tblspacepath"));
        }

        if (getArgument("dbadminuser") != null) {
            System.out.println("Database admin user:" + getArgument("dbadminuser"));
        }

        // existing-database takes priority over resetpass. A blank or missing resetpass means a
        // password will be generated.
        if (hasSwitch("existing-database")) {
            System.out.println("OPA Hub Admin user password: use existing");
        } else if (HubExecUtil.isBlank(getArgument("resetpass"))) {
            System.out.println("OPA Hub Admin user password: will be generated");
        } else {
            System.out.println("OPA Hub Admin user password: specified");
        }

        // no-encryption-key takes priority over any key argument. A blank or missing key means one
        // will be generated.
        if (hasSwitch("no-encryption-key")) {
            System.out.println("Encryption Key: none");
        } else if (HubExecUtil.isBlank(getArgument("key"))) {
            System.out.println("Encryption Key: will be generated");
        } else {
            System.out.println("Encryption Key: specified");
        }

        // The cookie is off only when the argument equals "true", ignoring case. "TRUE" gives off,
        // while "yes" or a missing argument gives on.
        String secureCookie = "true".equalsIgnoreCase(getArgument("non-secure-cookie")) ? "off" : "on";
        System.out.println("Secure session cookie: " + secureCookie);
        
        System.out.println("Weblogic Domain Dir: " + getArgument("wldomain"));
        System.out.println("Weblogic WSLT Dir: " + getArgument("wlstdir"));
        System.out.println("Weblogic Admin URL: " + getArgument("wladminurl"));
        System.out.println("Weblogic Admin Server: " + getArgument("wladmin"));
        System.out.println("Deployment Target: " + getArgument("target"));
    }

}
