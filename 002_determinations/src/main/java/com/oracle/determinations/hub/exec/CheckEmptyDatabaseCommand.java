/*
 * Command-line check that a deployment's database holds nothing yet, setting success only when no
 * existing objects are found. It normalises the deployment name, builds a JDBC strategy from the
 * admin connection factory and asks its database DAO one of two questions: with the nodb switch,
 * whether the schema exists; otherwise, whether tables exist for the given database user. A
 * positive answer throws an exception instead of returning.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;
import com.oracle.determinations.hub.storage.jdbc.JDBCStrategy;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * A wrapper for the check empty database command.
 */
public class CheckEmptyDatabaseCommand extends HubExecCommand {

    public static final String CMD = "check_empty_database";
    
    private static final Logger log = Logger.getLogger(CheckEmptyDatabaseCommand.class);

    /**
     * Field initialisers run after the superclass constructor, so the arguments parsed there are
     * available when these calls read the name, dbuser and nodb values.
     */
    private String deployName = getArgument("name");
    private String dbUser = getArgument("dbuser");
    private boolean noDatabase = hasSwitch("nodb");
    
    public CheckEmptyDatabaseCommand(Properties p, String[] args) throws HubRuntimeException {
    	super(p, args);
    }
    
    protected Logger getLog() {
    	return log;
    }

    public void exec() throws HubRuntimeException {
        log.debug("CheckEmptyDatabase exec called");
        
        // don't need to worry about failing on the first deployment error because there is not a loop
        deployName = HubExecUtil.normaliseAndCheckDeploymentName(deployName);
        
        JDBCConnectionFactory factory = HubExecUtil.getAdminConnectionFactory(this);
        JDBCStrategy strategy = StorageLocator.createJDBCStrategy(factory);
        DatabaseDAO dbDAO = strategy.getDatabaseDAO();

        if (noDatabase)
        {
            if (dbDAO.checkSchemaExists(deployName))
            {
                throw new HubRuntimeException("Database for deployment " + deployName + " already exists.");
            }
        }
        else
        {
            if(dbDAO.checkTablesExist(deployName, dbUser))
            {
                throw new HubRuntimeException("Database for deployment " + deployName + " has an existing ROLE table in it");
            }
        }
        // Reached only when the chosen check found nothing; each failure leaves by exception.
        setSuccess(true);
    }
}
