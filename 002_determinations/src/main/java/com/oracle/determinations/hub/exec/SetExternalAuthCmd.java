/*
 * Switches a deployment between externally managed identities and locally stored users by writing
 * the externally_managed_identity config property, optionally creating or disabling one named
 * admin account. init fills the fields from arguments and switches at construction. exec validates
 * name and dbconn and puts the config, user and role DAOs from the JDBC strategy into fields. It
 * then runs the on path or the off path depending on the external-off switch. Both paths record
 * externalAdminUserDone, which printResult uses together with externalOff to pick its summary
 * lines.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.text.StringUtils;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Executable command to switch a deployment of the Determinations Hub between external and local authentication
 * <p>Hub storage is JDBC based so implementation specific
 */
public class SetExternalAuthCmd extends HubExecCommand implements SettableExecCommand {

	private static final Logger log = Logger.getLogger(SetExternalAuthCmd.class);

	//command line args
	public static final String CMD = "external_auth";

	private String connectionURL;
	private String deployName;
	/**
	 * Set from the external-off switch; true selects the local-authentication path in both exec
	 * and printResult.
	 */
	private boolean externalOff;
	private String externalAdminUserName;
	/**
	 * Becomes true only when the on path created the admin user or the off path changed that
	 * user's status. A caught failure on either path sets it back to false.
	 */
	private boolean externalAdminUserDone = false;
	/**
	 * These stay null until exec assigns them, and only then does exec call the private path
	 * methods that use them.
	 */
	private JDBCConnectionFactory connectionFactory = null;
	private UserDAO userDao = null;
	private ConfigPropertyDAO configDAO = null;
	private RoleDAO roleDao = null;

	public SetExternalAuthCmd(final Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	public SetExternalAuthCmd(final Properties p, String[] argArray) throws HubRuntimeException {
		super(p, argArray);
		if (!CMD.equals(argArray[0])) {
			throw new HubRuntimeException("expected " + CMD + " as first argument");
		}
		init();
	}

	public void setArgument(String name, String value) {
		getArgumentMap().put(name, value);
	}

	public void setSwitch(String name, boolean value) {
		if (value) {
			getSwitchSet().add(name);
		} else {
			getSwitchSet().remove(name);
		}
	}

	/**
	 * Runs once per constructor. An absent external-admin argument leaves externalAdminUserName
	 * null, and both paths treat that as no admin work.
	 */
	private void init() {
		this.connectionURL = getArgument("dbconn");
		this.deployName = getArgument("name");
		this.externalOff = hasSwitch("external-off");
		this.externalAdminUserName = getArgument("external-admin");
	}

	@Override
	protected Logger getLog() { return log; }

	public void exec() throws HubRuntimeException {
		log.debug("exec called");

		if (HubExecUtil.isBlank(deployName)) {
			this.setErrorMessage("Deploy name cannot connection must be specified");
			return;
		}

		if (HubExecUtil.isBlank(connectionURL)) {
			this.setErrorMessage("Database connection must be specified");
			return;
		}
		// Failures from building the connection factory or strategy, and any thrown by
		// turnExternalAuthenticationOff, are not caught in exec and propagate to the caller.
		this.connectionFactory = HubExecUtil.getConnectionFactory(this);
		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

		this.configDAO = strategy.getConfigPropertyDAO();
		this.userDao = strategy.getUserDAO();
		this.roleDao = strategy.getRoleDAO();

		if (this.externalOff) {
			this.turnExternalAuthenticationOff();
		} else {
			this.turnExternalAuthenticationOn();
		}
	}

	/**
	 * Each step has its own catch, so a failure in one is reported and the later steps still run,
	 * except that a failure setting the external identity property ends the command without success.
	 */
	private void turnExternalAuthenticationOn() {

		 try
		 {
			 this.printlnAndLogInfo("\nClearing API access for all non-integration users");
			 // Removes the role named Web Service API for user type 0. A failure here is only
			 // logged and printed, with no error message set.
			 roleDao.deleteRoleForUserType("Web Service API", 0);

		 } catch (HubRuntimeException e) {
			 log.info("Error setting hub to use external user authentication ", e);
			 this.printlnAndLogInfo("Error setting hub to use external user authentication" + e.getMessage(), true);
		 }

		 try
		 {
			 log.debug("Making sure change password is unset for all users");
			 // Clears the change-password flag for every user first, so the identity property is
			 // written only if this call succeeds.
			 this.userDao.setChangePasswordAllUsers(0);

			 this.printlnAndLogInfo("Setting OPA to expect external identities");
			 // Writes value 1 to mark identities as external; the off path writes 0 with the same
			 // final argument.
			 configDAO.insertIntProperty("externally_managed_identity", 1, true);

		 } catch (HubRuntimeException e) {
			 log.info("Error setting hub to user external user authentication ", e);
			 this.printlnAndLogInfo("Error setting hub to user external user authentication" + e.getMessage(), true);
			 this.setErrorMessage("Error setting hub to use external user authentication " + e.getMessage());
			 return;
		 }

		 // Admin work happens only when a name was given. An existing user of that name is left
		 // untouched, and externalAdminUserDone stays false.
		 if (!StringUtils.isEmpty(this.externalAdminUserName))
			{
				try
				{
					User externalAdmin = this.userDao.getUserByName(this.externalAdminUserName);
					if (externalAdmin != null)
					{
						this.printlnAndLogInfo("User '" + this.externalAdminUserName + "' already exists, not creating");
					} else {
						//create a new admin user
						printlnAndLogInfo("Creating new admin user '" + this.externalAdminUserName + "'");

						// The new user gets only a user name and the hub-admin flag before
						// creation.
						externalAdmin = new User();
						externalAdmin.setUserName(this.externalAdminUserName);
						externalAdmin.setHubAdmin(true);

						this.userDao.create(externalAdmin);

						this.externalAdminUserDone = true;
					}
				} catch (Exception e) {
					// Any exception while looking up or creating the admin is reported without
					// ending the command, and success is still set below.
					this.externalAdminUserDone = false;
					log.info("Error creating external admin user "+this.externalAdminUserName, e);
					this.printlnAndLogInfo("Error creating external admin user "+this.externalAdminUserName+" " + e.getMessage());
				}
			}
		setSuccess(true);
	}


	/**
	 * Writes 0 to the identity property before touching the admin account. A failure in that write
	 * leaves the method by exception without setting success, while admin lookup or status errors
	 * are only printed.
	 */
	private void turnExternalAuthenticationOff() throws HubRuntimeException, HubStorageException {

		this.printlnAndLogInfo("...\nSetting OPA to expect locally defined users");

		configDAO.insertIntProperty("externally_managed_identity", 0, true);

		//disable external admin user
		if (!StringUtils.isEmpty(this.externalAdminUserName))
		{
			this.printlnAndLogInfo("Disabling external Admin user " + this.externalAdminUserName);
			try
			{
				AuthenticationEntity externalAdmin = this.userDao.getUserByName(this.externalAdminUserName);
				if ( externalAdmin != null )
				{
					// Status 1 is the value this path writes to disable the account, whereas the
					// password reset command writes 0 to enable a user.
					this.userDao.changeUserStatus(externalAdmin.getId(), 1);

					this.externalAdminUserDone = true;

				} else {
					this.printlnAndLogInfo("Could not find user " + this.externalAdminUserName);
				}
			} catch (Exception e) {
				this.externalAdminUserDone = false;
				log.info("Error creating external admin user "+this.externalAdminUserName, e);
				this.printlnAndLogInfo("Error creating external admin user "+this.externalAdminUserName+" " + e.getMessage());
			}
		}

		this.setSuccess(true);
	}

	/**
	 * On success, prints a boxed summary whose middle lines depend on externalOff. The creation
	 * line appears only on the on path, and only when externalAdminUserDone is true.
	 */
	public void printResult() {
		if( this.isSuccess() ) {
			this.printlnAndLogInfo("======================================================================");
			if (this.externalOff)
			{
				this.printlnAndLogInfo("  OPA Hub now using local (database) authentication");
			} else {
				this.printlnAndLogInfo("  OPA Hub now expecting externally managed users");
				if (this.externalAdminUserDone)
					this.printlnAndLogInfo("\n  External Admin User '"+ this.externalAdminUserName+"' created");
			}
			this.printlnAndLogInfo("\n  You should restart the OPA web applications for this to take effect");
			this.printlnAndLogInfo("======================================================================");

		} else {
			super.printResult();
		}
	}

	public static void printHelp() {
		System.out.println("Set External Authentication:");
		System.out.println("external_auth -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url>  -dbuser=<dbuser> -dbpass=<dbpass> [-external-admin=<external admin username>] [-external-off]");
	}
}
