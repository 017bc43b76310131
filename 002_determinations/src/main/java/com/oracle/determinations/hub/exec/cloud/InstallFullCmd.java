/*
 * Runs a full installation as a chain of sub-commands built from this command's properties,
 * argument map and switches. The steps run in this order: database install, logging install,
 * memcached update, password reset, GSE password update and EAR build. The constructor creates
 * them through init, skipping logging when the noacs switch is set and the GSE step when gsepass
 * is blank; those fields then stay null and the matching flags guard their use. exec stops at the
 * first step whose isSuccess is false and copies its error message, setting success only after the
 * last step.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.exec.InstallDatabaseCommand;
import com.oracle.determinations.hub.exec.ResetPasswordCmd;
import com.oracle.determinations.hub.exec.UpdateMemcachedCommand;

import java.util.Properties;

import org.apache.log4j.Logger;

public class InstallFullCmd extends HubExecCommand {

	private static final Logger log = Logger
			.getLogger(InstallFullCmd.class);

	public static final String CMD = "install_full";

	BuildEarCommand buildEar;
	InstallDatabaseCommand installDb;
	InstallLoggingCommand installLog;
	UpdateMemcachedCommand updateMemcached;
	ResetPasswordCmd resetPwd;
	UpdateGSEPasswordCmd updateGse;

	/**
	 * Decided once in init; exec reads them to skip the logging and GSE steps, whose command
	 * objects are only created when the flag is true.
	 */
	private boolean includeACSLogger, updateGsePassword;

	public InstallFullCmd(Properties p, String[] args)
			throws HubRuntimeException {
		super(p, args);
		init();
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	/**
	 * Inits our command objects. 
	 */
	private void init() {
		includeACSLogger = !hasSwitch("noacs");
		if (includeACSLogger) {
			installLog = new InstallLoggingCommand(getProperties(),
					getArgumentMap(), getSwitchSet());
		}
		// The raw salt and its encoded form are both taken from EncoderFactory and given to the
		// database install command.
		byte[] appSalt = EncoderFactory.getRawApplicationSalt();

		installDb = new InstallDatabaseCommand(getProperties(),
				getArgumentMap(), getSwitchSet());
		installDb.setAppSaltEncoded(EncoderFactory.getEncodedApplicationSalt());
		installDb.setAppSalt(appSalt);

		buildEar = new BuildEarCommand(getProperties(), getArgumentMap(),
				getSwitchSet());
		updateMemcached = new UpdateMemcachedCommand(getProperties(),
				getArgumentMap(), getSwitchSet());
		resetPwd = new ResetPasswordCmd(getProperties(),
				getArgumentMap(), getSwitchSet());
		
		updateGsePassword = !HubExecUtil.isBlank(getArgument("gsepass"));
		if (updateGsePassword){
		    log.debug("Updating Gse password command");
		    updateGse = new UpdateGSEPasswordCmd(getProperties(),
                    getArgumentMap(), getSwitchSet());
		}
		
		
	}


	public void exec() throws HubRuntimeException {
		// Database install runs first; each later step runs only if every earlier one succeeded.
		installDb.exec();
		log.debug("installDb executed, success = " + installDb.isSuccess());
		if (!installDb.isSuccess()) {
			setErrorMessage(installDb.getErrorMessage());
			return;
		}
		if (includeACSLogger) {
			installLog.exec();
			log.debug("installLog executed, success = "
					+ installLog.isSuccess());
			if (!installLog.isSuccess()) {
				setErrorMessage(installLog.getErrorMessage());
				return;
			}
		}

		updateMemcached.exec();
		log.debug("updateMemcached executed, success = "
				+ updateMemcached.isSuccess());
		if (!updateMemcached.isSuccess()) {
			setErrorMessage(updateMemcached.getErrorMessage());
			return;
		}

		resetPwd.exec();
		log.debug("resetPwd executed, success = "
				+ resetPwd.isSuccess());
		if (!resetPwd.isSuccess()) {
			setErrorMessage(resetPwd.getErrorMessage());
			return;
		}
		
		if (updateGsePassword){
		    updateGse.exec();
		    log.debug("updateGse executed, success = "
		            + updateGse.isSuccess());
		    if (!updateGse.isSuccess()) {
		        setErrorMessage(updateGse.getErrorMessage());
		        return;
		    }
		}

		// EAR build is last, so it runs only after the database, memcached and password steps have
		// succeeded.
		buildEar.exec();
		log.debug("buildEar executed, success = " + buildEar.isSuccess());
		if (!buildEar.isSuccess()) {
			setErrorMessage(buildEar.getErrorMessage());
			return;
		}

		setSuccess(true);
	}

	/**
	 * On success the password reset command prints its result before the base class output; on
	 * failure only the base output is printed.
	 */
	public void printResult() {
		log.debug("print result called");
		if (isSuccess()){
			resetPwd.printResult();
		}
		super.printResult();
	}	
}
