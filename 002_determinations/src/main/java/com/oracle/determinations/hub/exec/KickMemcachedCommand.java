/*
 * Connects with the deployment's database settings and builds the memcached DAO from the config
 * property DAO. When memcached is enabled, it notifies clients of updates and then clears every
 * entry.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * <p>
 * Notifies memcached clients of updates and clears the memcached entries.
 * </p>
 */
public class KickMemcachedCommand extends HubExecCommand {
	private static final Logger log = Logger
			.getLogger(KickMemcachedCommand.class);

	public static final String CMD = "kick_memcached";

	private String connectionURL;

	public KickMemcachedCommand(Properties p, String args[]) throws HubRuntimeException {
		super(p, args);

		// The first token must be the command name, otherwise construction fails with an unchecked
		// exception; args must hold at least one element.
		if (! CMD.equals(args[0])) {
			throw new RuntimeException("expected " + CMD + " as first argument");
		}

		connectionURL = getArgument("dbconn");
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		log.debug("kick_memcached called");

		if (connectionURL == null) {
			setErrorMessage("Database connection must be specified");
			return;
		}

		try {

			JDBCConnectionFactory connectionFactory = HubExecUtil
					.getConnectionFactory(this);

			ConfigPropertyDAO dao = StorageLocator.createJDBCStrategy(
					connectionFactory).getConfigPropertyDAO();

			// clear any memcached entries
			MemcachedDAO memcachedDAO;
			memcachedDAO = HubExecUtil.getMemcached(dao);
			// Failures to send or clear are only logged, so the command still prints its message
			// and reports success; a disabled memcached skips both calls and also succeeds.
			if (memcachedDAO.isEnabled()) {
				try {
					memcachedDAO.sendAll();
					memcachedDAO.clearAll();
				} catch (Exception e) {
					log.error(
							"Unable to notify clients of updates using memcached - "
									+ e.getMessage(), e);
				}
			}
			printlnAndLogInfo("Memcached kicked.");
			// Shutdown runs whether or not memcached was enabled and whether or not the notify
			// step failed.
			memcachedDAO.shutdown();

			setSuccess(true);

		} catch (HubRuntimeException e) {
			log.error("error trying to reset memcached", e);
			setErrorMessage("error trying to reset memcached. " + e.getMessage());
		}
	}
}
