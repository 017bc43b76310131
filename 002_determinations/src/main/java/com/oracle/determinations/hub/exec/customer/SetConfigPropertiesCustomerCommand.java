/*
 * Implements the set_property command, which changes the value of one existing, public
 * configuration property stored in a deployment's database. exec reads its arguments, loads the
 * current property through a ConfigPropertyDAO, rejects unknown or non-public names, and rebuilds
 * the property with the new value typed like the stored one. It then writes the property back and,
 * when memcached is enabled, waits for a change notification to be sent. printResult reports from
 * the fields exec filled in, so it is meant to run after exec.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class SetConfigPropertiesCustomerCommand extends HubExecCommand {

	private static final Logger log = Logger.getLogger(SetConfigPropertiesCustomerCommand.class);

	public static final String CMD = "set_property";

	private String connectionURL;
	private String deployName;
	private String propertyName;
    private String propertyValue;
	
	/**
	 * Built from a raw argument array whose first entry must equal CMD, otherwise construction
	 * fails with a RuntimeException.
	 */
	public SetConfigPropertiesCustomerCommand(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		if (!CMD.equals(args[0]))
			throw new RuntimeException("expected " + CMD + " as first argument");
	}

	/**
	 * Built from arguments and switches that are already parsed; unlike the array form, this
	 * constructor does not check the command name.
	 */
	public SetConfigPropertiesCustomerCommand(Properties p, Map<String, String> valueMap, Set<String> switchSet) throws HubRuntimeException {
		super(p, valueMap, switchSet);
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {
		log.debug("set_properties called");
		connectionURL = getArgument("dbconn");
		deployName = getArgument("name");
		propertyName = getArgument("propname");
        propertyValue = getArgument("propval");

		// A missing property name is only reported through the error message, and no success is
		// set, whereas a missing connection or deployment name below throws instead.
		if (propertyName == null) {
			this.setErrorMessage("Property Name must be provided with the  \"propname\" argument" );
			return;
		}

		if (connectionURL == null) throw new HubRuntimeException("Database connection must be specified");
		if (deployName == null) throw new HubRuntimeException("Deployment name must be specified");

		// Get the properties from the database and update them...
		JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
		JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
		ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();
		
		MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(configDao);
		// The lookup uses only the requested name; an unknown name gives no entry and is reported
		// just below.
		Map<String,Property> existing = configDao.getPropertySet(new String[]{propertyName});
		
		Property existingProp = existing.get(propertyName);
		if (existingProp == null) {
		    setErrorMessage("Property '"+propertyName+"' does not exist");
		    return;
		}
		if (!existingProp.isPublic()) {
		    setErrorMessage("Property '"+propertyName+"' cannot be set from an external call.");
		    return;
		}
		Property newProp;
		// The new value keeps the stored property's type. With propval=42, an integer property
		// stores Integer 42 and a string property stores the text "42". A non-numeric value for an
		// integer property makes parseInt throw NumberFormatException. An absent propval stores
		// null for either type.
		if (existingProp.isInteger()) {
		    Integer intValue = propertyValue== null?null:Integer.parseInt(propertyValue);
		    newProp = new Property(propertyName, intValue, 1, true);
		} else {
            String strValue = propertyValue;
            newProp = new Property(propertyName, strValue, 0, true);   
		}
		
		configDao.updateProperties(Collections.singleton(newProp));
		// Tell Hub application that the property has been updated, if Memcached is being used...
		if (memcachedDAO.isEnabled()) {
			Future<Boolean> b = memcachedDAO.sendRuntimePropertyChangeMessageAsync();

			try {
				// Blocking on the future makes the command wait for the notification; a failure is
				// only logged and does not stop success being set.
				b.get();
			} catch (Exception e) {
				log.error("Unable to notify clients of property updates using memcached", e);
			}
		}
		memcachedDAO.shutdown();
		setSuccess(true);
	}

	@Override
	public void printResult() {
		if (this.isSuccess()) {
			// With propname=timeout and propval=30 this prints "Property updated: timeout value
			// set to 30".
			System.out.println("Property updated: " + propertyName + " value set to " + propertyValue);
		} else {
			System.out.println("Error updating property " + propertyName + ". Error was " + this.getErrorMessage());
		}
	}
	
	public static void printHelp() {
		
		System.out.println("Set Public Config Properties:");
		System.out.println("set_property -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> -propname=<propertyname> -propval=<propertyvalue>");
	}

}
