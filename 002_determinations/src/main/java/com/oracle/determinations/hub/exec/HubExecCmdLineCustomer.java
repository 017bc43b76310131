/*
 * Runs the customer command-line tool. It first checks the running Java version and loads the
 * properties file. It then parses the arguments into a name/value map and a switch set, and always
 * adds the privatecloud switch. With no arguments, or with a leading option, it runs
 * interactively: the user picks one of three actions, HubExecConsoleUI prompts fill the command,
 * and a final confirmation is shown. Otherwise the first argument names the command and more
 * arguments are read from standard input. Each command copies the map and set when it is built,
 * then runs, and its result sets the exit status: 0 on success, 1 on failure or any thrown error.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.customer.BuildInstallAndRedeployCommand;
import com.oracle.determinations.hub.exec.customer.BuildPrivateCloudEarCommand;
import com.oracle.determinations.hub.exec.customer.FullInstallCommand;
import com.oracle.determinations.hub.exec.customer.UndeployWebappsWLSTCommand;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HubExecCmdLineCustomer {

    
	private static final Logger log = Logger.getLogger(HubExecCmdLineCustomer.class);
	
    public static final String HUB_EXEC_PROP_FILE = "opahub_exec.properties";
    
    
    public static void main(String[] args) {
        try {
            String version = System.getProperty("java.version");
            if (!HubExecUtil.validateJavaVersion(version)) {
                System.out.printf("This program requires Java version 7 as a minimum. Cannot run with the java version %s\n", version);
                System.exit(1);
            }
            

            final Properties props = new Properties();
            // The path is relative, so the file is looked up in the current working directory; a
            // missing file throws and ends the run with status 1 through the catch at the bottom.
            FileInputStream propFileInput = new FileInputStream(HUB_EXEC_PROP_FILE);
            props.load(propFileInput);
            
            String cmdArg = null;
            HubExecCommand command = null;
            boolean interactive = isInteractive(args);

            // add command line arguments & switches to a map for processing
            HashMap<String, String> argumentMap = new HashMap<>();
            HashSet<String> switchSet = new HashSet<>();
            // Command-line arguments are parsed first; in non-interactive mode arguments from
            // standard input are parsed into the same map and set later.
            HubExecUtil.setArguments(argumentMap, switchSet, args);
            
            // add the privatecloud switch
            switchSet.add("privatecloud");
            
            int action;
            
            if (interactive) {
            	HubExecConsolePrompter prompt = new HubExecConsolePrompter();
            	HubExecConsoleUI ui = new HubExecConsoleUI(prompt);
            	
                // The number returned selects a case below; any value other than 1, 2 or 3 throws,
                // which the outer catch turns into a stack trace and exit status 1.
                action = ui.getAction(argumentMap);
                
                switch(action) {

                case 1: {
                	log.debug("Build and deploy OPA runtime webapps");
                	
                	// Built on the same prompter as the UI, so the web container questions use the
                	// same console.
                	WeblogicArgumentPrompts waps = new WeblogicArgumentPrompts(prompt);
                    
                    // The command must exist before the prompts because each collect call fills
                    // values into it; it takes its own copy of argumentMap and switchSet here,
                    // including privatecloud.
                    FullInstallCommand fullInstallCommand = new FullInstallCommand(props, argumentMap, switchSet);
                    ui.collectDeployName(fullInstallCommand);
                    ui.collectDatabaseTypeParameter(fullInstallCommand);
                    
                    // setup datasource
                    ui.collectDataSourceParams(fullInstallCommand);

                    // setup admin password
                    if (!fullInstallCommand.hasSwitch("existing-database")) {
                        // Skipped when the command has the existing-database switch, so no
                        // administrator password is asked for an existing database.
                        ui.collectAdminPasswordParams(fullInstallCommand);
                    }

                    // setup deployment encrytion
                    ui.collectEncryptionDetails(fullInstallCommand);

                    // secure cookie
                    ui.collectSecureCookieOption(fullInstallCommand);

                    // weblogic
                    waps.collectWebContainerParams(fullInstallCommand);

                    command = fullInstallCommand;
                    
            	} break;

                case 2: {
                    // Both flags are set on the command before any prompt runs; this action asks
                    // no encryption, cookie or web container questions.
                    InstallDatabaseCommand installDBCommand = new InstallDatabaseCommand(props, argumentMap, switchSet);
                    installDBCommand.setCreateSqlOnFail(true);
                    installDBCommand.setResetAdminPassword(true);

                    // get params
                    ui.collectDeployName(installDBCommand);
                    ui.collectDatabaseTypeParameter(installDBCommand);

                    // setup datasource
                    ui.collectDataSourceParams(installDBCommand);

                    // get passwords
                    ui.collectAdminPasswordParams(installDBCommand);

                    command = installDBCommand;
            	} break;
                    
                case 3:
                        
                    // build command
                    BuildPrivateCloudEarCommand buildInstallCommand = new BuildPrivateCloudEarCommand(props, argumentMap, switchSet);
                    // dbnoadmin is forced on for this action, and unlike action 1 no administrator
                    // password or web container parameters are collected.
                    buildInstallCommand.setSwitch("dbnoadmin", true);
                    

                    // get installation name
                    ui.collectDeployName(buildInstallCommand);
                    ui.collectDatabaseTypeParameter(buildInstallCommand);

                    // setup datasource
                    ui.collectDataSourceParams(buildInstallCommand);

                    // setup deployment encrytion
                    ui.collectEncryptionDetails(buildInstallCommand);

                    // secure cookie
                    ui.collectSecureCookieOption(buildInstallCommand);
                    
                    command = buildInstallCommand;
            		break;
            		
                default:
                	throw new HubRuntimeException("Unknown Action " + action);
                
                } // switch - action
                
            	// Printed only after every prompt for the chosen action has completed.
            	System.out.println("\n\nSummary\n=====");
                printActionSummary(action, command);
                // Whatever the user types is handed to HubExecUtil.exitOnArgument; the command
                // runs only if that call returns.
                prompt.confirmPrompt("Ready to Install\n================", "All the information for this installation has been collected.",
                		"Press <enter> to proceed, or type quit<enter> to exit: ");
                
            } // if - interactive
            else {
            	// add standard in arguments
                StdinTimedReader reader = new StdinTimedReader(20, 1);
                // Arguments from standard input are parsed after the command-line ones, into the
                // same map and set.
                String[] stdInArgs = reader.getStdinArgs();
                HubExecUtil.setArguments(argumentMap, switchSet, stdInArgs);

                // set defaults for optional arguments
                HubExecUtil.setNoUIDefaults(HubExecUtil.isWindowsOS(), argumentMap, switchSet);

                // get the first argument which is the command
                cmdArg = args[0];

                // args[0] exists here because non-interactive mode needs at least one argument
                // that does not start with '-'; an unknown name matches no case and leaves command
                // null, so only the help heading is printed and main returns without System.exit.
                switch (cmdArg) {
                    case "install_database":
                        InstallDatabaseCommand installCommand = new InstallDatabaseCommand(props, argumentMap, switchSet);
                        // Only the non-interactive install_database path sets the application
                        // salt; interactive action 2 does not.
                        installCommand.setAppSalt(EncoderFactory.getRawApplicationSalt());
                        command = installCommand;
                        break;
                    case "install":
                        command = new FullInstallCommand(props, argumentMap, switchSet);
                        break;
                    case "redeploy":
                        command = new BuildInstallAndRedeployCommand(props, argumentMap, switchSet);
                        break;
                    case "undeploy":
                        command = new UndeployWebappsWLSTCommand(props, argumentMap, switchSet);
                        break;
                    case "build_webapps":
                        command = new BuildWebappsCommand(props, argumentMap, switchSet);
                        break;
                    case "reset_password":
                        // The cast is needed because command is declared as HubExecCommand, which
                        // has no setJsonOutput.
                        command = new ResetPasswordCmd(props, argumentMap, switchSet);
                        ((ResetPasswordCmd) command).setJsonOutput(false);
                        break;
                    case "update_memcached":
                        command = new UpdateMemcachedCommand(props, argumentMap, switchSet) ;
                        break;
                    case "upgrade_database":
                        command = new UpgradeDatabaseCommand(props, argumentMap, switchSet);
                        break;
                        
                } // switch - cmdArg
            } // if - else

            
            // execute and process the command result
            if (command != null) {
                // Any exception thrown by exec skips the result printing and reaches the outer
                // catch, giving status 1.
                command.exec();
                System.out.println();
                command.printResult();
                if (command.isSuccess()) {
                    System.exit(0);
                } else {
                    System.out.println("Check the install log file for details");
                    System.exit(1);
                }
            } else {
                printHelp();
            }
                
        } catch (Throwable t) {
            // Catching Throwable means errors as well as exceptions end the run with status 1.
            t.printStackTrace();
            System.exit(1);
        }



    }
    
    // interactive mode when no arguments are given or the first argument is an option (starts with -),
    // otherwise the first argument is the command to run
    private static boolean isInteractive(String[] args) {
        // For example, "-name x" starts interactive mode, while "install -name x" runs the install
        // command.
        return (args.length < 1 ||  args[0].startsWith("-"));
    }
    

    /**
     * Prints two blank lines, then the command's own summary; the base HubExecCommand version
     * prints nothing, so a command that doesn't override it shows only the blank lines.
     */
    private static void printActionSummary(int action, HubExecCommand cmd) {

    	System.out.println("");
    	System.out.println("");
		cmd.printActionSummary();

    }
    
    /**
     * Prints only a heading line; it is reached when no command was built, such as for an unknown
     * command name.
     */
    private static void printHelp() {
        System.out.println("OPA Hub Command Line (Customer)\n");
    }

}
