/*
 * Updates public configuration properties from a JSON object given on the command line, and
 * notifies cache clients of the change. exec parses the jsonprops argument and loads all the named
 * properties in one lookup. It rejects the whole batch if any name is unknown or not public, so
 * nothing is written unless every key is valid. Each value is rebuilt as an integer or string
 * Property according to its stored type, and the batch is written with updateProperties. When
 * memcached is enabled, a change message is then sent and awaited. The JSON string "NULL" stands
 * for a null value, the same marker the list command prints.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONTokener;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public class SetPublicConfigPropertiesCommand extends HubExecCommand {
	private static final Logger log = Logger.getLogger(SetPublicConfigPropertiesCommand.class);
    public static final String CMD = "set_properties";
	private String connectionURL;
	private String propertiesArg;
	
	
	/**
	 * Throws a plain RuntimeException when args[0] is not set_properties, before any argument is
	 * read.
	 */
	public SetPublicConfigPropertiesCommand(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		// sanity check
		if (!CMD.equals(args[0]))
			throw new RuntimeException("expected " + CMD + " as first argument");
		init();
	}

	
	
	private void init() {
		connectionURL = getArgument("dbconn");
		propertiesArg = getArgument("jsonprops");		
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		log.debug("set_properties called");
		if (connectionURL == null) {
			setErrorMessage("Database connection must be specified");
			return;
		}
		
		// The JSON is parsed before the try block, so any error raised while parsing is not
		// handled by the HubRuntimeException catch below.
		JSONObject propertiesJson = new JSONObject(new JSONTokener(propertiesArg));
		
		try {
			JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
			ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();
			MemcachedDAO memcachedDAO = HubExecUtil.getMemcached(configDao);

            // The key set is copied into a String array sized to the object; toArray(T[]) returns
            // an array of the same runtime type, so the cast holds.
            String[] propKeys = new String[propertiesJson.length()];
			propKeys = (String[])propertiesJson.keySet().toArray(propKeys);
			// A single lookup fetches every named property; a name missing from the returned map
			// is treated as not existing.
			Map<String, Property> existing = configDao.getPropertySet(propKeys);
			HashSet<Property> updates = new HashSet<Property>(propKeys.length);
			for (String propertyName : propKeys) {
				Property property = existing.get(propertyName);
                // These checks return before any write, so one bad name cancels the whole request:
                // for {"a":1,"b":2} where b is not public, neither property is updated.
                if (property == null){
                    setErrorMessage("Property '" + propertyName + "' does not exist");
                    return;
                }
                else if (!property.isPublic()){
                    setErrorMessage("Property '" + propertyName + "' cannot be set from an external call.");
                    return;
                }
				
				// type 1 is an integer property, type 0 a string property
				if (property.isInteger()){
					// The stored type, not the JSON value, decides the conversion; getInt reads
					// the value, "NULL" gives a null Integer, and the new Property has type 1.
					Integer intValue = isNullValue(propertiesJson, propertyName)?null:Integer.valueOf(propertiesJson.getInt(propertyName));
					Property prop = new Property(propertyName, intValue, 1, true);
					updates.add(prop);
				}
				else {
					String strValue = isNullValue(propertiesJson, propertyName)?null:propertiesJson.getString(propertyName);
					Property prop = new Property(propertyName, strValue, 0, true);
					updates.add(prop);
				}
			}
			
			// An empty JSON object skips both the update and the notification, but still prints a
			// count of 0 and reports success.
			if (!updates.isEmpty()) {
				configDao.updateProperties(updates);
				
				if (memcachedDAO.isEnabled()) {
					// get blocks until the send completes; a failure is only logged, and the
					// properties already written are not reverted here.
					Future<Boolean> b = memcachedDAO.sendRuntimePropertyChangeMessageAsync();
					try {
						b.get();
					} catch (Exception e) {
						log.error("Unable to notify clients of property updates using memcached", e);
					}
				}
			}
			memcachedDAO.shutdown();
			System.out.println("Number of properties updated: " + updates.size());
			setSuccess(true);
							
		} catch (HubRuntimeException e) {
            log.error("Error seting properties", e);
            setErrorMessage("Error seting properties: " + e.getMessage() );			
		}
	}

	/**
	 * Compares the raw JSON value with the string "NULL"; any other value, including a JSON null,
	 * is treated as a real value.
	 */
	private static boolean isNullValue(JSONObject propertiesJson, String propertyName) {
		return "NULL".equals(propertiesJson.get(propertyName));
	}
	
	/**
	 * Static usage text for this command, listing the arguments it expects.
	 */
	public static void printHelp()
    {
		System.out.println("Set Public Config Properties:");
        System.out.println("set_properties -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass> -jsonprops=<properties as json string>");
    }
	
}
