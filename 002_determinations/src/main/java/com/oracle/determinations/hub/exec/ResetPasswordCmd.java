/*
 * Resets the password of one stored user in a deployment's database and reports the new password.
 * Arguments come either from a command line or from an argument map and switch set, and init
 * copies them into fields. setArgument and setSwitch call init again, so later changes take effect
 * before exec. exec validates the inputs, looks the user up through the JDBC storage strategy,
 * stores an encoded password, re-enables the account and sets the change-password flag.
 * printResult then prints the outcome, as JSON or text, from the fields exec left behind.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.hub.util.PasswordGenerator;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class ResetPasswordCmd extends HubExecCommand implements SettableExecCommand {

	private static final Logger log = Logger.getLogger(ResetPasswordCmd.class);

	public static final String CMD = "reset_password";
	private static final String DEFAULT_RESET_USER = "admin";

	private String connectionURL;
	private String deployName;
	private Encoder encoder = EncoderFactory.getStandardEncoder();
	private String resetUser;
	private String resetPassword;
	private boolean forceChangePassword;
	/**
	 * Chooses the output form used by printResult. It defaults to true, so output is JSON unless
	 * setJsonOutput(false) is called first.
	 */
	private boolean jsonOutput = true;

	/**
	 * Plain-text password that exec chose and printResult prints; it stays null until exec reaches
	 * password selection.
	 */
	private String newPassword;


	public ResetPasswordCmd(final Properties p, Map<String, String> argumentMap, Set<String> switchSet) {
		super(p, argumentMap, switchSet);
		init();
	}

	public ResetPasswordCmd(final Properties p, String[] argArray) throws HubRuntimeException {
		super(p, argArray);
		// The command word itself must be argArray[0]; any other value fails construction with
		// HubRuntimeException.
		if (!CMD.equals(argArray[0])) {
			throw new HubRuntimeException("expected " + CMD + " as first argument");
		}
		init();
	}

	public void setArgument(String name, String value) {
		getArgumentMap().put(name, value);
		init();
	}

	public void setSwitch(String name, boolean value) {
		if (value) {
			getSwitchSet().add(name);
		} else {
			getSwitchSet().remove(name);
		}
		init();
	}

	public void setJsonOutput(boolean jsonOutput) {
		this.jsonOutput = jsonOutput;
	}

	/**
	 * Re-reads every field derived from arguments and switches, so values given later through
	 * setArgument or setSwitch replace those from construction.
	 */
	private void init() {
		this.connectionURL = getArgument("dbconn");
		this.deployName = getArgument("name");
		this.resetPassword = getArgument("resetpass");
		this.forceChangePassword = hasSwitch("force-change-password");
		this.resetUser = getArgument("resetuser");

	}

	@Override
	protected Logger getLog() { return log; }

	public void exec() throws HubRuntimeException {

		log.debug("exec called");

		try {

			if (HubExecUtil.isBlank(deployName)) {
				this.setErrorMessage("Deploy name cannot connection must be specified");
				return;
			}

			if (HubExecUtil.isBlank(connectionURL)) {
				this.setErrorMessage("Database connection must be specified");
				return;
			}

			// A blank resetpass means generate one. Setting it to null here later makes the
			// change-password flag 1 and makes printResult show the generated password.
			if (HubExecUtil.isBlank(this.resetPassword)) {
				log.debug("Blank password treated as none");
				this.resetPassword = null;
			}

			// A blank or absent resetuser falls back to the admin account name.
			if (HubExecUtil.isBlank(this.resetUser)) {
				log.debug("Blank user treated as 'admin'");
				this.resetUser = DEFAULT_RESET_USER;
			}

			JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);

			AuthenticationPasswordDAO passwordDAO = strategy.getAuthenticationPasswordDAO();
			UserDAO userDao = strategy.getUserDAO();

			//confirm reset user matches existing user
			AuthenticationEntity user = userDao.getUserByName(resetUser);
			if (user == null) {
				this.setErrorMessage("user '" + resetUser + "' could not be found.");
				return;
			}

			PasswordGenerator gen = new PasswordGenerator();

			//check if user specified password being used
			String passwordEncoded = null;
			if (this.resetPassword == null) {
				log.debug("generating new password");
				this.newPassword = gen.generate();
			} else {
				log.debug("using password provided");
				this.newPassword = this.resetPassword;
			}

			try {
				passwordEncoded = this.encoder.encodeToString(this.newPassword);
			} catch (HubEncodingException hee) {
				log.error("Error encoding password." , hee);
				this.setErrorMessage("Error encoding password: " + hee.getMessage());
				return;
			}

			// Only the encoder's string form of the password is passed to the DAO, keyed by the
			// user's id.
			passwordDAO.addUserPassword(user.getId(), passwordEncoded);

			// make sure user is enabled
			userDao.changeUserStatus(user.getId(), 0);
			// Also resets the invalid-login value to 0, alongside the status write above.
			userDao.setInvalidLogin(user.getId(), 0);

			//change password property according to input
			int changePassword = ((this.resetPassword != null) && !this.forceChangePassword) ? 0 : 1;
			// The flag is 0 only when a password was supplied and force-change-password is off.
			// For example, no resetpass gives 1, resetpass with the switch gives 1, and resetpass
			// without it gives 0.
			userDao.setChangePassword(user.getId(), changePassword);

 			this.setSuccess(true);

 		} catch (HubRuntimeException e) {
 			// Storage failures after validation end here with the user name in the message, and
 			// setSuccess(true) is never reached.
 			this.setErrorMessage("Error setting password for user " + resetUser + ". " + e.getMessage());
 		}

	}

	/**
	 * JSON output prints one object with user and password whether the password was generated or
	 * supplied. Text output shows the password only when it was generated, and it notes a forced
	 * change under the same condition that set the flag to 1.
	 */
	public void printResult() {
		if( this.isSuccess() ) {
			if( this.jsonOutput ) {

				System.out.println( "{ \"user\" :\"" + this.resetUser + "\", \"password\" : \"" + this.newPassword + "\" }");

			} else {

				this.printlnAndLogInfo("** Password successfully Reset **");

				if( this.resetPassword == null ) {
					System.out.println("User " + resetUser + " password reset to " + this.newPassword);
				} else {
					System.out.println("User " + resetUser + " password reset");
				}

				if( ( this.resetPassword == null ) || this.forceChangePassword ) {
					System.out.println("User will be forced to change password at next login");
				}
			}
		} else {
			super.printResult();
		}
	}

	public static void printHelp() {
		System.out.println("Reset Admin Password:");
		System.out.println("reset_password -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> [-resetpass=<new password>]");
	}
}
