/*
 * Implements the undeploy command, which removes a deployment's web applications and data sources
 * from a WebLogic domain by running a WLST script. Settings are resolved in layers: explicit
 * arguments first, then WeblogicEnv defaults in init, then an opahub_wlst.properties file read in
 * exec for any value still null. exec then requires all four WebLogic settings, builds the
 * script's argument list and sets success from the script's exit code. printResult reports that
 * outcome and, on failure, points to manual removal through the WebLogic Console.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.WeblogicEnv;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class UndeployWebappsWLSTCommand extends HubExecCommand {

	private static final Logger log = Logger.getLogger(UndeployWebappsWLSTCommand.class);
	private static final String WLST_SCRIPT = "/opahub_wlst_undeploy.py";

	public static final String CMD = "undeploy";

	private String deployName;
	private String wlstDir;
	private String wlDomainDir;
	private String wlAdminUrl;
	private String wlAdminServer;
	/**
	 * Directory of the existing deployment; its opahub_wlst.properties is looked for here before
	 * the working directory is used.
	 */
	private String exstingDeployDir;

    private boolean keepDataSource;

	private String workingDir;

	private WeblogicEnv weblogic;

	/**
	 * init runs here, so arguments and WeblogicEnv defaults are resolved at construction, before
	 * exec.
	 */
	public UndeployWebappsWLSTCommand(Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	private void init() {
		weblogic = new WeblogicEnv(isWindowsOS());
		wlstDir = getArgument("wlstdir");
		wlDomainDir = getArgument("wldomain");
		wlAdminUrl = getArgument("wladminurl");
		wlAdminServer = getArgument("wladmin");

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

		deployName = getArgument("name");
		exstingDeployDir = getArgument("out");

		if (exstingDeployDir == null) {
			// When -out is absent, the directory is derived from the deployment name.
			exstingDeployDir = HubExecUtil.getDefaultDeploymentDir(deployName);
		}
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {
		log.debug("Undeploy execute");

		keepDataSource = hasSwitch("keepds");

		// Both the WLST script path and the fallback properties file are built from the process's
		// working directory.
		workingDir = System.getProperty("user.dir");

		// Do the wlst undeployment...
		String wlstFileFull = workingDir + WLST_SCRIPT;

		// Load the wlst properties file of the existing deployment, falling back to the working directory.
		File propertiesFile = new File(exstingDeployDir, "opahub_wlst.properties");

		try {
			// If the deployment's file is unreadable, the working-directory file is only passed to
			// the script, not read, so it fills no null settings. An IOException while reading
			// ends the command with an error message and no success.
			if (!getExistingDeploymentProperties(propertiesFile)) {
				propertiesFile = new File(workingDir, "opahub_wlst.properties");
			}
		} catch (IOException e) {
			log.error("Error loading properties file", e);
			setErrorMessage("Error loading properties file");
			return;
		}

		// These checks stop the command when arguments, WeblogicEnv defaults and the properties
		// file all left a setting null.
		if (wlstDir == null) {
			setErrorMessage("wlst directory cannot be null");
			return;
		}

		if (wlDomainDir == null) {
			setErrorMessage("WebLogic domain directory cannot be null");
			return;
		}

		if (wlAdminUrl == null) {
			setErrorMessage("WebLogic admin URL cannot be null");
			return;
		}

		if (wlAdminServer == null) {
			setErrorMessage("WebLogic admin server name cannot be null");
			return;
		}

		ArrayList<String> wlstArgs = new ArrayList<>();
		wlstArgs.add("-scriptdir=" + workingDir);
		wlstArgs.add("-propfile=" + propertiesFile.getAbsolutePath());
		wlstArgs.add("-name=" + deployName);

		// Admin server and URL are wrapped in literal double quotes, for example
		// -adminserver="AdminServer".
		if (wlAdminServer != null)
			wlstArgs.add("-adminserver=\"" + wlAdminServer + "\"");
		if (wlAdminUrl != null)
			wlstArgs.add("-adminurl=\"" + wlAdminUrl + "\"");

        if(keepDataSource) wlstArgs.add("-keepds");

		// Do the apps undeployment with wlst
		printlnAndLogInfo("Undeploying web applications using wlst");
		try {
			// Only an exit value of 0 counts as success; a nonzero exit sets no error message, so
			// printResult shows just the general failure text and the console hint.
			int exitValue = weblogic.executeWLST(wlstFileFull, wlstDir, wlDomainDir, wlstArgs.toArray(new String[wlstArgs.size()]), null);
			setSuccess(exitValue == 0);
		} catch (Exception e) {
			log.error("Error executing undeployment wlst script", e);
			setErrorMessage("Error executing undeployment wlst script");
		}
	}

	@Override
	public void printResult() {
		if (isSuccess()) {
			printlnAndLogInfo("Undeployment of web applications and data sources from the Weblogic domain completed.");
		} else {
			printlnAndLogInfo("** There were problems undeploying and removing web applications and data sources. **");
			if (getErrorMessage() != null) {
				printlnAndLogInfo("Error: " + getErrorMessage());
			}
			printlnAndLogInfo("You can remove the OPA runtime web applications and datasource from Weblogic manually using the Weblogic Console");
		}
	}

	private boolean getExistingDeploymentProperties(File wlstPropsFile) throws IOException {

		Properties wlstProperties;

		// A missing or unreadable file returns false and changes no field; a readable one fills
		// only settings that are still null, so arguments and defaults take precedence over it.
		if (wlstPropsFile.canRead()) {
			wlstProperties = new Properties();
			wlstProperties.load(new FileReader(wlstPropsFile));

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

			return true;
		}
		return false;
	}

}
