package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * An object that receives user input to be used as command line parameters.
 * 
 */
public final class HubExecConsoleUI {

	public static final int FULL_INSTALL_ACTION = 1;
	public static final int INSTALL_DATABASE_ACTION = 2;
	public static final int BUILD_WEBAPP_ACTION = 3;
	public static final int RESET_ADMIN_USER_ACTION = 4;
	private static final String ACTION_ARG_NAME = "action";

	private final HubExecConsolePrompter out;

	public HubExecConsoleUI() {
		this.out = new HubExecConsolePrompter();
	}

	public HubExecConsoleUI(final HubExecConsolePrompter prompter) {
		this.out = prompter;
	}

	/**
	 * Collects the action parameter by printing the possible actions and
	 * prompting them to user to select one.
	 * 
	 * @param argMap
	 *            the command line arguments (not used).
	 * @return the selected action number.
	 * @throws HubRuntimeException
	 *             if the user enters an invalid action number.
	 */
	public int getAction(final Map<String, String> argMap) throws HubRuntimeException {

		// print the action menu
		final String title = "OPA runtime installer\n" + "=====================";
		final String description = "Select an action:\n" + "  1. Full Install\n"
				+ "  2. Create OPA Hub Database\n"
				+ "  3. Create OPA web applications (for manual deployment)\n" + "\n"
				+ "  Type 'quit'<enter> to exit this installer.";

		// prompt user to select an action
		final Map<String, String> argumentMap = out.collectArgument(title, description, getActionArgumentPrompt());

		// convert the selected action to a number
		int action = Integer.parseInt(argumentMap.get(ACTION_ARG_NAME));

		// verify the selected action.
		switch (action) {
		// RESET_ADMIN_USER_ACTION is not accepted here, so this menu can only return 1, 2 or 3.
		// Any other number throws, even if the prompt allowed it.
		case FULL_INSTALL_ACTION:
		case INSTALL_DATABASE_ACTION:
		case BUILD_WEBAPP_ACTION:
			return action;
		default:
			throw new HubRuntimeException("Invalid action selected " + action);
		}
	}

	/**
	 * Prompts for any undeployment parameters
	 */
	public void collectUndeploymentParams(final SettableExecCommand cmd) {

		// This stays null unless the name has to be prompted for.
		Map<String, String> values = null;

		// check on whether any undeployment parameters have been provided
		String deployName = cmd.getArgument("name");

		// When the name was given on the command line, only its prompt is skipped; the out
		// argument and any WebLogic parameters are still resolved below.
		if (deployName == null) {

			// print the deployname key menu
			final String title = "OPA runtime undeployment\n" + "========================";
			final String description = "The deployment name, is used to identify the OPA runtime web applications, \n "
					+ "and datasource that will be undeployed.\n\n"
					+ "Type 'quit'<enter> to exit this installer.";
			values = out.collectArgument(title, description, HubExecCommonPrompts.getDeployNamePrompt("name"));

			deployName = values.get("name");
			cmd.setArgument("name", deployName);
		}

		// resolve the out argument if it was not given
		final String deploymentDir = cmd.getArgument("out");
		if (deploymentDir == null) {

			// look for a wlst properties file at the default location
			String defaultDir = HubExecUtil.getDefaultDeploymentDir(deployName);
			// If opahub_wlst.properties in the default deployment directory can be read, that
			// directory becomes the out argument and no WebLogic questions are asked. For
			// example, if a deployment named "prod" already has that file, the user is only
			// asked for the name.
			final File wlstProps = new File(defaultDir, "opahub_wlst.properties");
			if (wlstProps.canRead()) {
				cmd.setArgument("out", defaultDir);
			}

			else
			/* still unresolved, so prompt for weblogic container arguments */{
				// The WebLogic prompts share this console's prompter, so they read from and
				// write to the same place.
				WeblogicArgumentPrompts waps = new WeblogicArgumentPrompts(out);
				waps.collectWebContainerParams(cmd);
			}
		}

	}

	/**
	 * Prompts for the database type
	 * 
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectDatabaseTypeParameter(final SettableExecCommand cmd) throws HubRuntimeException {

		// check on whether the database type has been provided
		if (cmd.getArgument("dbtype") == null) {
			// print the DB type menu
			final String title = "Database Type\n" + "=============";
			final String description = "Enter the type of database to which the schema will be installed:\n"
					+ "  1. MySQL 5.1 or later\n" + "  2. Oracle 11g or later";
			// Pressing enter with no input selects 1, which is MySQL.
			ArgumentPrompt prompt = new NumberArgumentPrompt("dbtype", "Choose an option 1-2", 1, 2) {

				@Override
				public String getDefault() {
					return "1";
				}

			};

			final Map<String, String> values = out.collectArgument(title, description, prompt);
			// The number prompt is limited to 1-2. The two cases map it to the dbtype values
			// "mysql" and "oracle", and collectDataSourceParams compares against "oracle".
			switch (Integer.parseInt(values.get("dbtype"))) {
			case 1:
				cmd.setArgument("dbtype", "mysql");
				break;
			case 2:
				cmd.setArgument("dbtype", "oracle");
				break;
			}
		}
	}

	/**
	 * Prompts for any datasource parameters.
	 * 
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectDataSourceParams(final SettableExecCommand cmd) throws HubRuntimeException {

		// Holds up to three prompts: connection, user and password.
		final ArrayList<ArgumentPrompt> prompts = new ArrayList<ArgumentPrompt>(5);
		Map<String, String> values = null;

		// Only the values missing from the command are prompted for. Values given on the command
		// line are never overwritten.
		boolean collectDbURL = cmd.getArgument("dbconn") == null;
		boolean collectDbUser = cmd.getArgument("dbuser") == null;
		boolean collectDbPassword = cmd.getArgument("dbpass") == null;

		// if the DB is Oracle then use different set of prompts
		boolean isOracleDB = "oracle".equals(HubExecUtil.getDBType(cmd));

		if (collectDbURL) {
			if (isOracleDB) {
				prompts.add(HubExecCommonPrompts.getOracleDBConnectionPrompt("dbconn"));
			} else {
				prompts.add(HubExecCommonPrompts.getDBConnectionPrompt("dbconn"));
			}
		}
		if (collectDbUser)
			prompts.add(HubExecCommonPrompts.getDBUserPrompt("dbuser"));
		if (collectDbPassword)
			prompts.add(HubExecCommonPrompts.getDBPasswordPrompt("dbpass"));

		// Admin credentials and the createdb switch are handled only when at least one datasource
		// value had to be prompted for. If dbconn, dbuser and dbpass were all supplied, neither
		// happens here.
		if (prompts.size() > 0) {
			// print the DB connection menu
			final String title = "Datasource Details\n" + "==================";
			final String description = "Enter the Data source details.\n\nType 'quit'<enter> to exit this installer.";

			values = out.collectArgument(title, description, prompts.toArray(new ArgumentPrompt[prompts.size()]));

			for (Map.Entry<String, String> entry : values.entrySet()) {
				cmd.setArgument(entry.getKey(), entry.getValue());
			}

			// If the DB is MySQL then automatically create a new MySQL DB schema
			// Else if the DB is Oracle then collect administrator credentials
			if (!isOracleDB) {
				// For MySQL the schema is always created, with no admin questions.
				cmd.setSwitch("createdb", true);
			} else {
				// The dbnoadmin switch skips the admin and tablespace questions for Oracle.
				if (!cmd.hasSwitch("dbnoadmin"))
					collectAdminDatabasePrompts(cmd);
			}
		}
	}

	/**
	 * Prompts for user and database creation.
	 * 
	 * @param cmd
	 *            the command, after this method is called it will have the
	 *            createdb and createuser switches set, and when a new user is
	 *            to be created, the database admin user, password and
	 *            tablespace path arguments
	 * @throws HubRuntimeException
	 */
	public void collectAdminDatabasePrompts(final SettableExecCommand cmd) throws HubRuntimeException {

		// only prompt if no database admin user has been provided
		if (cmd.getArgument("dbadminuser") == null) {

			// print the database administration menu
			final String title = "Database Administration\n" + "=======================";
			final String description = "Do you want to create a new database user and tablespace?\n"
					+ "  1. Yes, create a new tablespace and user\n" + "  2. No, I'm installing to an existing user account";
			// Pressing enter with no input selects creating a new user and tablespace.
			final ArgumentPrompt prompt = new NumberArgumentPrompt("createdb", "Choose an option 1-2", 1, 2) {

				@Override
				public String getDefault() {
					return "1";
				}
			};

			Map<String, String> values = out.collectArgument(title, description, prompt);

			// Option 1 turns on both the createdb and createuser switches, and option 2 turns both
			// off. The admin user, password and tablespace path are asked for only when a new user
			// will be created.
			boolean createUser = new Integer(1).equals(Integer.parseInt(values.get("createdb")));
			cmd.setSwitch("createdb", createUser);
			cmd.setSwitch("createuser", createUser);

			if (createUser) {
				final ArrayList<ArgumentPrompt> prompts = new ArrayList<ArgumentPrompt>(3);

				prompts.add(HubExecCommonPrompts.getDBAdminUserPrompt("dbadminuser"));
				prompts.add(HubExecCommonPrompts.getDBAdminPasswordPrompt("dbadminpass"));
				prompts.add(HubExecCommonPrompts.getTablespacePathPrompt("tblspacepath"));

				// Null title and description mean this follow-up prompt prints no menu of its own,
				// as it carries on from the yes/no choice above.
				values = out.collectArgument(null, null, prompts.toArray(new ArgumentPrompt[prompts.size()]));

				for (Map.Entry<String, String> entry : values.entrySet()) {
					cmd.setArgument(entry.getKey(), entry.getValue());
				}
			}

		}

	}

	/**
	 * Prompts for the deploy name key and add it to the given command.
	 * 
	 * @param cmd
	 *            the command, after this method is called it will have a value
	 *            for the name argument
	 * @throws HubRuntimeException
	 */
	public void collectDeployName(final SettableExecCommand cmd) throws HubRuntimeException {

		String deployName = cmd.getArgument("name");
		if (deployName == null) {

			// print the deployname key menu
			final String title = "OPA runtime details\n" + "===================";
			final String description = "The deployment name, is used to identify the OPA runtime web applications, \n"
					+ "datasource, and database schema.\n\n" + "Type 'quit'<enter> to exit this installer.";
			final Map<String, String> values = out.collectArgument(title, description, HubExecCommonPrompts.getDeployNamePrompt("name"));

			deployName = values.get("name");
			cmd.setArgument("name", deployName);
		}
	}

	/**
	 * Prompts for the encryption key and add it to the given command. If blank
	 * input is received, the key argument is left unset.
	 * 
	 * @param cmd
	 *            the command to which the key argument is added
	 * @throws HubRuntimeException
	 */
	public void collectEncryptionDetails(final SettableExecCommand cmd) throws HubRuntimeException {

		// return if the no-encryption-key switch has been set
		if (cmd.hasSwitch("no-encryption-key"))
			return;

		String deployKey = cmd.getArgument("key");
		if (deployKey == null) {

			// print the encryption key menu
			final String title = "OPA Encryption details\n" + "===================";
			final String description = "The encryption key is used to encrypt sensitive data within the \n"
					+ "OPA runtime database.\n\n"
					+ "IMPORTANT: You must take note of this encryption key, as you will \n"
					+ "be required to enter it again if you redeploy or update your \n"
					+ "web applications. You should keep this encryption key secure.\n\n"
					+ "Hit enter to generate new encryption key.\n\n" + "Type 'quit'<enter> to exit this installer.";
			final Map<String, String> values = out.collectArgument(title, description,
					HubExecCommonPrompts.getEncryptionKeyPrompt("key"));

			deployKey = values.get("key");
			// A blank entry leaves the key argument unset. That blank entry is the path where a
			// new key is generated.
			if (!HubExecUtil.isBlank(deployKey)) {
				cmd.setArgument("key", deployKey);
			}
		}
	}
	
	/**
	 * Prompts for the secure session cookie option and adds it to the given
	 * command.
	 * 
	 * @param cmd
	 * @throws HubRuntimeException
	 */
	public void collectSecureCookieOption(final SettableExecCommand cmd) throws HubRuntimeException {

		// Any value already present, whether "true" or "false", skips the prompt.
		if (cmd.getArgument("non-secure-cookie") == null) {
			// print the secure session cookie menu
			final String title = "Secure Session Cookie\n" + "=====================";
			final String description= "By default OPA web applications are deployed with a secure session cookie.\n"
			 + "  1. Leave secure session cookies on\n"
			 + "  2. Turn off secure session cookies";
			
			// Pressing enter with no input keeps secure session cookies on.
			final ArgumentPrompt prompt = new NumberArgumentPrompt("non-secure-cookie", "Choose an option 1-2", 1, 2) {

				@Override
				public String getDefault() {
					return "1";
				}
				
			};
			
			final Map<String, String> values = out.collectArgument(title, description, prompt);
			
			// Only option 2 turns secure cookies off. The stored value is the text "true" or
			// "false", not a switch.
			String nonSecureCookie = Integer.parseInt(values.get("non-secure-cookie")) == 2 ? "true" : "false";
			
			cmd.setArgument("non-secure-cookie", nonSecureCookie);
		}
	}



	/**
	 * Prompts for the Admin password and add it to the given command.
	 * 
	 * @param cmd
	 *            the command, after this method is called it will have a value
	 *            for the resetpass argument
	 * @throws HubRuntimeException
	 */
	public void collectAdminPasswordParams(final SettableExecCommand cmd) throws HubRuntimeException {

		// Only a missing argument triggers the prompt. An empty resetpass given on the command
		// line is kept as it is.
		final boolean blankPwd = (cmd.getArgument("resetpass") == null);
		if (blankPwd) {

			// create an argument prompt
			final ArgumentPrompt prompt = getAdminPasswordPrompt("resetpass");

			// print the OPA Hub admin password menu
			final String title = "Admin password\n" + "==============";
			final String description = "An password is required to configure services provided by the Hub. \n"
					+ "This password corresponds to the user \"admin\".\n\n"
					+ "Hit enter to generate a random password.\n\n" + "Type 'quit'<enter> to exit this installer.";
			final Map<String, String> values = out.collectArgument(title, description, prompt);

			final String pwd = values.get("resetpass");
			// The entry is stored even when blank. The description tells the user that pressing
			// enter generates a random password.
			cmd.setArgument("resetpass", pwd);
		}
	}

	/**
	 * Prompts for the Admin password and add it to the given command.
	 * 
	 * @param cmd
	 *            the command, after this method is called it will have a value
	 *            for the resetpass argument
	 */
	public void collectResetAdminPasswordParams(final SettableExecCommand cmd) {

		// This does the same work as collectAdminPasswordParams but without the quit or
		// random-password hints, and it declares no checked exception.
		final boolean blankPwd = (cmd.getArgument("resetpass") == null);
		if (blankPwd) {

			// create an argument prompt
			final ArgumentPrompt prompt = getAdminPasswordPrompt("resetpass");

			// print the OPA Hub admin password menu
			final String title = "Admin password\n" + "==============";
			final String description = "An password is required to configure services provided by the Hub.\n"
					+ "  This password corresponds to the user \"admin\".";
			final Map<String, String> values = out.collectArgument(title, description, prompt);

			final String pwd = values.get("resetpass");
			cmd.setArgument("resetpass", pwd);
		}
	}

	/**
	 * Gets a prompt for the admin password.
	 * 
	 * @param name
	 *            the argument name
	 * @return a protected prompt that asks for confirmation
	 */
	private ArgumentPrompt getAdminPasswordPrompt(final String name) {
		// Input is hidden and must be entered a second time to confirm it.
		return new BaseArgumentPromp(name, "Enter an admin password for the Hub") {

			@Override
			public boolean isProtected() {
				return true;
			}

			@Override
			public boolean isConfirm() {
				return true;
			}

			@Override
			public String getConfirmPrompt() {
				return "Confirm the admin password";
			}

		};
	}

	/**
	 * Gets a prompt for the action argument.
	 * 
	 * @return the prompt
	 */
	private ArgumentPrompt getActionArgumentPrompt() {
		// The range 1-3 must match the numbered menu in getAction and the accepted cases in its
		// switch. Widening one without the others either rejects a listed option or lets a number
		// through to the exception.
		return new NumberArgumentPrompt(ACTION_ARG_NAME, "Enter an action (1-3)", 1, 3);
	}
}
