/*
 * Command-line action that deletes every stored user email address through the JDBC UserDAO. The
 * constructor requires the command name as the first raw argument and captures the dbconn
 * argument. exec() refuses to run without it, builds a connection factory through HubExecUtil from
 * this command, clears the addresses and marks success.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Removes stored email addresses from database.
 */
public class ClearUserEmailCommand extends HubExecCommand {
    private static final Logger log = Logger.getLogger(ClearUserEmailCommand.class);

    public static final String CMD = "clear_user_email";
    private String connectionURL;

    public ClearUserEmailCommand(Properties props, String[] args) throws HubRuntimeException {
        super(props, args);
        // The first raw argument must equal clear_user_email, otherwise construction fails.
        if (!CMD.equals(args[0])) {
            throw new RuntimeException("expected " + CMD + " as first argument");
        }
        // Only checked for null here; HubExecUtil.getConnectionFactory receives the command
        // itself.
        connectionURL = getArgument("dbconn");
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {
        if (connectionURL == null) {
            setErrorMessage("Database connection must be specified");
            return;
        }
        try {
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);

            UserDAO userDao = StorageLocator.createJDBCStrategy(connectionFactory).getUserDAO();
            userDao.clearAllUserEmail();
            System.out.println("Email addresses removed.");
            setSuccess(true);
        } catch (HubRuntimeException e) {
            log.error("Error clearing email addresses", e);
            setErrorMessage("Error clearing email addresses. " + e.getMessage());
        }
    }
}
