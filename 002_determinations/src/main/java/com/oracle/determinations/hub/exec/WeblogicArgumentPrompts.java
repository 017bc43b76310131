/*
 * Fills in missing WebLogic arguments on a command by prompting on the console. Each constructor
 * creates a WeblogicEnv told whether the JVM's os.name contains "Windows", and the prompts use it
 * for their defaults and checks. collectWebContainerParams builds prompts only for arguments the
 * command lacks, runs them as one titled group through the prompter, and copies the answers back
 * onto the command. Each private factory method returns an anonymous BaseArgumentPromp that checks
 * input and may supply a default.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exec.customer.UndeployWebappsWLSTCommand;

import java.util.ArrayList;
import java.util.Map;

/**
 * Groups together the WebLogic argument prompts
 */
public final class WeblogicArgumentPrompts {
	private final HubExecConsolePrompter out;
	private final WeblogicEnv weblogic;
	
	public WeblogicArgumentPrompts() {
		this.out = new HubExecConsolePrompter();
		String os = System.getProperty("os.name");
		boolean windowsOS = os.contains("Windows");
		weblogic = new WeblogicEnv(windowsOS);
	}

	
	/**
	 * Takes the prompter from the caller instead of creating a new HubExecConsolePrompter; the
	 * WebLogic setup is the same as in the other constructor.
	 */
	public WeblogicArgumentPrompts(HubExecConsolePrompter out) {
		this.out = out;
		String os = System.getProperty("os.name");
		boolean windowsOS = os.contains("Windows");
		weblogic = new WeblogicEnv(windowsOS);
	}

	/**
	 * A set of prompts to let users fill in Web container params for WebLogic
	 * @param cmd
	 */
	public void collectWebContainerParams(SettableExecCommand cmd){
		ArrayList<ArgumentPrompt> prompts = new ArrayList<>();
		Map<String, String> values = null;

		// An undeploy command is never asked for a deployment target, even if none was given.
		boolean includeTarget = true;
		if(cmd instanceof UndeployWebappsWLSTCommand){
			includeTarget = false;
		}

		// Only prompt for the params that were not already given
		boolean collectWlDomainDir = cmd.getArgument("wldomain") == null;
		boolean collectWlstDir = cmd.getArgument("wlstdir") == null;
		boolean collectWlAdminUrl = cmd.getArgument("wladminurl") == null;
		boolean collectWlAdminServer = cmd.getArgument("wladmin") == null;
		boolean collectWlTarget = includeTarget && cmd.getArgument("target") == null;

		if (collectWlDomainDir)
			prompts.add(getWeblogicDomainDirPrompt("wldomain"));
		if (collectWlstDir)
			prompts.add(getWLSTDirPrompt("wlstdir"));
		if (collectWlAdminUrl)
			prompts.add(getWebLogicAdminUrlPrompt("wladminurl"));
		if (collectWlAdminServer)
			prompts.add(getWebLogicAdminServerPrompt("wladmin"));
		if(collectWlTarget)
			prompts.add(getTargetPrompt("target"));

		// When every argument was already supplied, the prompter is not called and the command is
		// left unchanged.
		if (prompts.size() > 0) {
			String title = "Weblogic Details";
			title += "\n================";
			
			String description = "Enter the weblogic details. You should ensure that the WebLogic Admin server \n";
			description += "for the Domain is running and contactable.\n";
			description+= "\nType 'quit'<enter> to exit this installer.\n";
			
			// The answers are keyed by the argName given to each prompt factory, so those names
			// must match the keys used in the lookups below.
			values = out.collectArgument(title, description, prompts.toArray(new ArgumentPrompt[prompts.size()]));

			if (collectWlDomainDir)
				cmd.setArgument("wldomain", values.get("wldomain"));

			if (collectWlstDir)
				cmd.setArgument("wlstdir", values.get("wlstdir"));

			if (collectWlAdminUrl)
				cmd.setArgument("wladminurl", values.get("wladminurl"));

			if (collectWlAdminServer)
				cmd.setArgument("wladmin", values.get("wladmin"));

			if (collectWlTarget)
				cmd.setArgument("target", values.get("target"));
		}

	}

	/*
	 * ArgumentPrompt methods
	 */

	private ArgumentPrompt getWeblogicDomainDirPrompt(String argName) {
		return new BaseArgumentPromp(argName, "Enter the WebLogic Domain Directory") {
			// The default domain is looked up once, when the prompt is created, and reused for
			// every getDefault call.
			String defaultDomain = weblogic.getDefaultWeblogicDomain();
	
			@Override
			public void validate(String value) throws Exception {
				if (!weblogic.validateWLDomainDir(value)) {
					throw new Exception("Does not seem to be a valid WebLogic Domain directory");
				}
			}
	
			@Override
			public String getDefault() {
				return defaultDomain;
			}
		};
	}

	private ArgumentPrompt getWLSTDirPrompt(String argName) {
		return new BaseArgumentPromp(argName, "Enter the WebLogic wlst directory") {
			// As with the domain prompt, the default WLST directory is fixed when the prompt is
			// built.
			private String wlstDir = weblogic.getDefaultWeblogicWLSTDir();
	
			@Override
			public void validate(String value) throws Exception {
				if (!weblogic.validateWLSTDir(value)) {
					throw new Exception("Does not seem to be the WebLogic WLST dir. Could not detect wlst.sh");
				}
			}
	
			@Override
			public String getDefault() {
				return wlstDir;
			}
		};
	}

	private ArgumentPrompt getTargetPrompt(String argName) {
		return new BaseArgumentPromp(argName, "Enter the deployment target (cluster or server) on the WebLogic domain") {
			// There is no getDefault override, so the default is whatever BaseArgumentPromp
			// provides. Input that is empty after trimming, such as "  ", is rejected.
			@Override
			public void validate(String value) throws Exception {
				if(value == null || value.trim().length() < 1){
					throw new Exception("Empty target is not valid");
				}
			}
		};
	}

	private ArgumentPrompt getWebLogicAdminUrlPrompt(String argName) {
		return new BaseArgumentPromp(argName, "Enter WebLogic admin URL") {
			@Override
			public void validate(String value) throws Exception {
				// Blank input is rejected after trimming.
				if(value == null || value.trim().length() < 1){
					throw new Exception("Empty admin url is not valid");
				}
			}
	
			@Override
			public String getDefault() {
				// Unlike the domain and WLST prompts, the default admin URL is fetched again on
				// each getDefault call.
				return weblogic.getDefaultAdminServerURL();
			}
		};
	}

	private ArgumentPrompt getWebLogicAdminServerPrompt(String argName) {
		return new BaseArgumentPromp(argName, "Enter WebLogic admin server name") {
			@Override
			public void validate(String value) throws Exception {
				if(value == null || value.trim().length() < 1){
					throw new Exception("Empty admin url is not valid");
				}
			}
	
			@Override
			public String getDefault() {
				
				// The default admin server name is also looked up on each call rather than cached.
				return weblogic.getDefaultAdminServer();
			}
		};
	}

}
