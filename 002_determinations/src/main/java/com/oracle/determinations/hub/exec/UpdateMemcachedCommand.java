/*
 * Writes three Hub config properties that control memcached use: the server list, the key prefix
 * and the enabled flag. init captures the arguments, the key-prefix template from the command
 * properties and a noParams flag. exec validates these, works out the enabled value and the
 * concrete key prefix, and then opens the database. Depending on noParams and the clearmc switch,
 * it clears the three properties, leaves them alone, or writes the new values.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateMemcachedCommand extends HubExecCommand {

	private static final Logger log = Logger.getLogger(UpdateMemcachedCommand.class);
	public static final String CMD = "update_memcached";
	/**
	 * The only literal values accepted for an explicit memcached.enabled argument.
	 */
	private static final String[] BOOLEAN_INT_VALUES = new String[] { "0", "1" };

	private String deployName;

	private String memcachedEnabled;
	private String memcachedServerListParam;
	private String memcachedKeyPrefixTemplate;
	private String siteId;
	private boolean clearIfNoParams;
	/**
	 * True only when siteid, the server list and the enabled flag are all blank. It is computed in
	 * init, before exec replaces a blank siteId with the deployment name, so that fallback never
	 * changes it.
	 */
	private boolean noParams;
	/**
	 * Chooses which placeholder substitution builds the key prefix in exec.
	 */
	private boolean customer;
	private ConfigPropertyDAO configPropertyDAO;

	public UpdateMemcachedCommand(Properties properties, String[] args) throws HubRuntimeException {
		super(properties, args);
		init();
	}

	public UpdateMemcachedCommand(Properties properties, Map<String, String> argumentMap, Set<String> switchSet) {
		super(properties, argumentMap, switchSet);
		init();
	}

	private void init() {
		deployName = getArgument("name");
		clearIfNoParams = hasSwitch("clearmc");
		// Read from the command properties rather than the arguments; exec stops when it is blank.
		memcachedKeyPrefixTemplate = getProperties().getProperty("memcached.keyPrefix.template");
		memcachedEnabled = getArgument("memcached.enabled");
		memcachedServerListParam = getArgument("memcached.serverList");
		siteId = getArgument("siteid");
		customer = hasSwitch("privatecloud");
		noParams = HubExecUtil.isBlank(siteId) && HubExecUtil.isBlank(memcachedServerListParam)
			&& HubExecUtil.isBlank(memcachedEnabled);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {
		// The name is normalised first, so a blank siteId falls back to the normalised deployment
		// name.
		deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);

		/*
		 * Default value of memcached enabled is worked out below.
		 */
		int enabledValue = 0;

		log.debug("Validating properties");

		// A missing template ends the command with an error message before any database connection
		// is made.
		if (HubExecUtil.isBlank(memcachedKeyPrefixTemplate)) {
			setErrorMessage("The 'memcached.keyPrefix.template' property not found");
			return;
		}
		if (HubExecUtil.isBlank(siteId)) {
			printlnAndLogInfo("Using deployment name " + deployName + " for Memcached id");
			siteId = deployName;
		}

		// Example: with enabled blank and a server list of "h:11211" the value is 1; with both
		// blank it is 0.
		if (HubExecUtil.isBlank(memcachedEnabled)) {
			enabledValue = (HubExecUtil.isBlank(memcachedServerListParam) ? 0 : 1);
		} else {

			if (!HubExecUtil.isOneOf(memcachedEnabled, BOOLEAN_INT_VALUES)) {
				throw new HubRuntimeException("The 'memcached.enabled' property must be set to 1 or 0");
			}
			// Safe to parse here because isOneOf has already restricted the text to "0" or "1".
			enabledValue = Integer.valueOf(memcachedEnabled);
		}

		String memcachedKeyPrefixValue;
		// Example: template "p:siteid:deployname:x", siteId s1, name d1. With privatecloud this
		// gives "p:s1:x". Otherwise the first replace gives "p:s1:deployname:x", whose colon after
		// s1 lets the second replace produce "p:s1:d1:x".
		if (customer) {
			memcachedKeyPrefixValue = memcachedKeyPrefixTemplate.replace(":siteid:deployname:", ':' + siteId + ':');
		} else {
			memcachedKeyPrefixValue = memcachedKeyPrefixTemplate.replace(":siteid:", ':' + siteId + ':').replace(
				":deployname:", ':' + deployName + ':');
		}

		// A blank server list is turned into null so that null, not whitespace, is what gets
		// stored.
		String memcachedServerListValue = HubExecUtil.isBlank(memcachedServerListParam) ? null
			: memcachedServerListParam;

		// Only an explicit "1" can reach this with a null list, since an inferred value of 1
		// requires a non-blank list.
		if (enabledValue == 1 && memcachedServerListValue == null) {
			throw new HubRuntimeException("cannot set memcached_enabled to 1 (enabled) if memcachedServerList is null");

		}

		log.debug("clearIfNoParams=" + clearIfNoParams + " siteId='" + siteId + "' memcached_serverList='"
			+ memcachedServerListValue + "' memcached_keyPrefix='" + memcachedKeyPrefixValue + "' memcached_enabled="
			+ enabledValue);
		ConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
		configPropertyDAO = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();

		// Clearing stores a null server list, a null prefix and enabled 0. Without clearmc nothing
		// is written, yet the command still reports success below.
		if (noParams) {
			if (clearIfNoParams) {
				log.debug("Clearing memcached properties for deployment '" + deployName + "'");

				configPropertyDAO.insertStringProperty("memcached_serverList", null, true);
				configPropertyDAO.insertStringProperty("memcached_keyPrefix", null, true);
				configPropertyDAO.insertIntProperty("memcached_enabled", 0, true);

				System.out.println("Memcached parameters cleared.");
			} else {
				System.out.println("Memcached parameters not updated.");
			}
		} else {
			log.debug("Inserting memcached properties for deployment '" + deployName + "'");

			printlnAndLogInfo("Update the following memcached details");
			printlnAndLogInfo("memcached_keyPrefix = " + memcachedKeyPrefixValue);
			printlnAndLogInfo("memcached_enabled = " + enabledValue);
			configPropertyDAO.insertStringProperty("memcached_serverList", memcachedServerListValue, true);
			configPropertyDAO.insertStringProperty("memcached_keyPrefix", memcachedKeyPrefixValue, true);
			configPropertyDAO.insertIntProperty("memcached_enabled", enabledValue, true);

			System.out.println("Memcached parameters updated.");
		}
		// Reached on every path that does not throw, including the one that writes nothing.
		setSuccess( true );
	}
}
