/*
 * Prints the deployment's public configuration properties to standard output as a JSON fragment.
 * The constructor checks that the first argument is the command name and reads the dbconn
 * argument. exec reads the public properties through a JDBC-backed ConfigPropertyDAO, builds one
 * JSON object per property, and prints them all under a "properties" key.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ListPublicConfigPropertiesCommand extends HubExecCommand {
    private static final Logger log = Logger.getLogger(ListPublicConfigPropertiesCommand.class);
	public static final String CMD = "list_properties";
	
	private String connectionURL;

	/**
	 * A plain RuntimeException is thrown when args[0] is not list_properties; an empty array
	 * instead fails with ArrayIndexOutOfBoundsException at that same check.
	 */
	public ListPublicConfigPropertiesCommand(Properties p, String[] args) throws HubRuntimeException {
		super(p, args);
		if (!CMD.equals(args[0]))
			throw new RuntimeException("expected " + CMD + " as first argument");		
		connectionURL = getArgument("dbconn");
	}

	@Override
	protected Logger getLog() {
		return log;
	}

	@Override
	public void exec() {
		// Only null is rejected here, because the connection factory itself is built from the
		// command object.
		if (connectionURL == null) {
			setErrorMessage("Database connection must be specified");
			return;
		}
		
		try {
			JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
			JDBCStrategy strategy = StorageLocator.createJDBCStrategy(connectionFactory);
			ConfigPropertyDAO configDao = strategy.getConfigPropertyDAO();
			
			Map<String, Property> properties = configDao.getPublicProperties();
			JSONObject publicProps = new JSONObject();
			
			// Each property becomes {"value": ..., "description": ...} keyed by its name; a null
			// value is written as the string "NULL", and description is left out when the property
			// has none.
			for (Object o : properties.values()) {
				Property p = (Property)o;
				JSONObject jsonProp = new JSONObject();
                Object val;
				// type 1 is an integer property
				if (p.getType() == 1){
					val = p.isValueNull()?"NULL":p.getIntegerValue();
					jsonProp.put("value", val);
				}
				else {
					val = p.isValueNull()?"NULL":p.getStringValue();
					jsonProp.put("value", val);
				}
				
				if (p.hasDescription()){
					jsonProp.put("description", p.getDescription());
				}
				// finally put it in properties
				publicProps.put(p.getName(), jsonProp);
			}
			
			// The printed text is "properties":{...} with no enclosing braces, so on its own it is
			// not a complete JSON document.
			System.out.println("\"properties\":" + publicProps.toString());
			setSuccess(true);
		}	catch (HubRuntimeException e) {
			log.error("Errot list configuration properties ", e);		
		}
	}

	// the result is already written to standard output by exec
	@Override
	public void printResult() {
	}
	
	
}
