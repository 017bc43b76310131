/*
 * Reads the configuration properties marked public from the database and prints each one to
 * standard output. exec checks that a name and a connection are given, builds a JDBC connection
 * factory from this command's arguments, and gets a ConfigPropertyDAO through StorageLocator. Each
 * property is printed as a quoted name = value line, with its description tab-indented below it.
 */
package com.oracle.determinations.hub.exec.customer;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command will input all the public configuration properties and write them to standard out. 
 */
public class ListConfigPropertiesCustomerCommand extends HubExecCommand {

    private static final Logger log = Logger.getLogger(ListConfigPropertiesCustomerCommand.class);

    /** Script CMD name*/
    public static final String CMD = "list_properties";

    private String connectionURL;
    private String deployName;

    /**
     * The string-array form requires "list_properties" as the first token. Otherwise it throws a
     * plain RuntimeException, not a HubRuntimeException.
     */
    public ListConfigPropertiesCustomerCommand(Properties p, String[] arguments) throws HubRuntimeException {
        super(p, arguments);
        if (!CMD.equals(arguments[0])) {
            throw new RuntimeException("expected " + CMD + " as first argument");
        }
    }

    public ListConfigPropertiesCustomerCommand(Properties p, Map<String, String> valueMap, Set<String> switchSet) {
        super(p, valueMap, switchSet);
    }

    @Override
    protected Logger getLog() {
        return log;
    }

    @Override
    public void exec() {

        // Both the name and the connection are required. A missing one sets the error message and
        // returns before any database work.
        connectionURL = getArgument("dbconn");
        deployName = getArgument("name");

        if (deployName == null) {
            setErrorMessage("Deployment name must be specified");
            return;
        }
        if (connectionURL == null) {
            setErrorMessage("Database connection must be specified");
            return;
        }
        
        try {
            
            // The connection factory is built from this command's own arguments, so the database
            // type, user and password come from the same argument set.
            JDBCConnectionFactory cf = HubExecUtil.getConnectionFactory(this);
            ConfigPropertyDAO configDao = StorageLocator.createJDBCStrategy(cf).getConfigPropertyDAO();
            
            Map<String, Property> properties = configDao.getPublicProperties();
           
            // The header is printed only when there is at least one property. An empty result
            // prints nothing and still counts as success.
            if (!properties.isEmpty()) {
                System.out.println("Configuration properties");
                System.out.println("========================");
                System.out.println();
            }
            
            for (Object p : properties.values()) {
                Property property = (Property) p;
                
                StringBuilder sb = new StringBuilder();
                sb.append(property.getName()).append(" = ");
                
                // A null value prints as an unquoted NULL. Type 1 is read as an integer, and any
                // other type as a string. For example, an integer property "limit" with value 5
                // prints as limit = "5".
                if (property.isValueNull()) {
                    sb.append("NULL");
                } else if (property.getType() == 1) {
                    // integer typed property
                    sb.append('"').append(property.getIntegerValue()).append('"');
                } else {
                    sb.append('"').append(property.getStringValue()).append('"');
                }
                
                System.out.println(sb.toString());
                if (property.hasDescription()) {
                    System.out.println("\t"+property.getDescription());
                }
                
                System.out.println();
            }
            
            setSuccess(true);
        }
        catch (HubRuntimeException e) {
            // Storage failures are reported both as the error message and on the console, and
            // success stays unset.
            setErrorMessage("Error getting properties: " + e.getMessage());
            printlnAndLogInfo("Error getting properties: " + e.getMessage());
        }
    }

    @Override
    public void printResult() {
        // Only failures are printed here, because a successful exec has already written its
        // output.
        if (!isSuccess()) {
            System.out.println("Error listing properties. Error was " + getErrorMessage());
        }
    }

    public static void printHelp() {
        System.out.println("List Public Config Properties:");
        System.out.println(CMD + " -name=<deployment name> -dbtype=[mysql|oracle] -dbconn=<database url> -dbuser=<dbuser> -dbpass=<dbpass>");

    }
}
