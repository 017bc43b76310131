/*
 * Performs a full redeploy by running four sub-commands in order: database upgrade, EAR build, web
 * application redeploy, then encoding key update. Each sub-command is built from this command's
 * properties, argument map and switch set. The build's output directory is handed to the redeploy
 * step. The first failure stops the chain and its error message becomes this command's error.
 * After success the built war files are deleted unless the keep-deployed-webapps switch is set,
 * and printResult reports the outcome and where the files are.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.SettableExecCommand;
import com.oracle.determinations.hub.exec.UpdateEncodingKeyCommand;
import com.oracle.determinations.hub.exec.UpgradeDatabaseCommand;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

public class BuildInstallAndRedeployCommand extends HubExecCommand implements SettableExecCommand
{
    private static final Logger log = Logger.getLogger(BuildInstallAndRedeployCommand.class);

    /**
     * Command word that selects this redeploy sequence.
     */
    public static final String CMD = "redeploy";

    private BuildPrivateCloudEarCommand buildCommand;
    private RedeployWebappsWLSTCommand redeployCommand;
    private UpdateEncodingKeyCommand updateEncodingKeyCommand;
    private UpgradeDatabaseCommand upgradeDatabaseCommand;

    /**
     * Build output directory, passed on to the redeploy step.
     */
    private String deployDir;
    private boolean keepBuiltWebapps;

    public BuildInstallAndRedeployCommand(Properties p, HashMap<String, String> argumentMap, HashSet<String> switchSet)
    {
        super(p, argumentMap, switchSet);
    }

    /**
     * Writes into the map that exec passes to every sub-command, so it must be called before exec
     * to take effect.
     */
    @Override
    public void setArgument(String name, String value)
    {
        getArgumentMap().put(name, value);
    }

    /**
     * Adds the name to the switch set for true and removes it for false. Like setArgument, it only
     * matters before exec.
     */
    @Override
    public void setSwitch(String name, boolean value)
    {
        if (value)
            getSwitchSet().add(name);
        else
            getSwitchSet().remove(name);

    }

    @Override
    protected Logger getLog()
    {
        return log;
    }

    @Override
    public void exec() throws HubRuntimeException
    {
        // Read at the start of exec, so both the deletion step and printResult follow the switch
        // as it was at that moment.
        keepBuiltWebapps = hasSwitch("keep-deployed-webapps");

        // Runs first; if the upgrade fails, nothing is built or deployed.
        upgradeDatabaseCommand = new UpgradeDatabaseCommand(getProperties(), getArgumentMap(), getSwitchSet());
        upgradeDatabaseCommand.exec();

        if (!upgradeDatabaseCommand.isSuccess())
        {
            setErrorMessage(upgradeDatabaseCommand.getErrorMessage());
            return;
        }

        // Created here but executed only after a successful redeploy.
        updateEncodingKeyCommand = new UpdateEncodingKeyCommand(getProperties(), getArgumentMap(), getSwitchSet());

        buildCommand = new BuildPrivateCloudEarCommand(getProperties(), getArgumentMap(), getSwitchSet());
        // The build is told not to generate an encryption key.
        buildCommand.setNoEncryptionKeyGeneration(true);
        buildCommand.exec();

        if (!buildCommand.isSuccess())
        {
            setErrorMessage(buildCommand.getErrorMessage());
            return;
        }

        // The same directory is used later for the deletion step and for the printed location.
        deployDir = buildCommand.getOutputDir();

        redeployCommand = new RedeployWebappsWLSTCommand(getProperties(), getArgumentMap(), getSwitchSet());
        redeployCommand.setOutputDir(deployDir); // to pass the deployDir to redeployCommand
        redeployCommand.exec();

        if (!redeployCommand.isSuccess())
        {
            setErrorMessage(redeployCommand.getErrorMessage());
            return;
        }

        // update encoding key required
        updateEncodingKeyCommand.exec();
        // Reaching here means the upgrade, build and redeploy all succeeded.
        if (!updateEncodingKeyCommand.isSuccess())
        {
            setErrorMessage(updateEncodingKeyCommand.getErrorMessage());
            return;
        }

        setSuccess(true);

        if (keepBuiltWebapps)
            log.info("Keep built web applications .war files");
        else
            if (isSuccess())
            {
                try
                {
                    // Deletes the built web applications for the build's deploy name from its
                    // output directory.
                    HubExecUtil.deleteWebapps(buildCommand.getDeployName(), buildCommand.getOutputDir());
                }
                catch (Exception e)
                {
                    // A deletion failure is only logged without its exception, and the command
                    // still counts as successful.
                    log.error("There were errors deleting the web application war files");
                }
            }
    }

    /**
     * Can run after exec stopped early, so sub-commands that were never created are checked for
     * null before use.
     */
    @Override
    public void printResult()
    {
        if (isSuccess())
            printlnAndLogInfo("Redeployment was successful.");
        else
        {
            printlnAndLogInfo("** There were errors redeploying. **");
            if (getErrorMessage() != null)
                printlnAndLogInfo(getErrorMessage());
        }

        if (buildCommand != null && buildCommand.isSuccess())
        {
            if (!HubExecUtil.isBlank(buildCommand.getEncryptionKey()))
            {
                // The key is written with System.out only, unlike the result messages that go
                // through printlnAndLogInfo.
                System.out.println("Encryption key: " + buildCommand.getEncryptionKey());
                System.out.println("Please take note of the Encryption key. This will be needed"
                               + " if you need to redeploy the web applications");
                System.out.println();
            }

            // The location is shown when the war files were kept: either the switch was set, or
            // the redeploy did not run or failed, so no deletion happened.
            if (keepBuiltWebapps || ((redeployCommand == null) || !redeployCommand.isSuccess()))
                printlnAndLogInfo("Web applications available for manual deployment at: " + Paths.get(buildCommand.getOutputDir())
                                                                                                .normalize());
        }
    }

}
