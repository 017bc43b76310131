/*
 * Clears the encoded data held in a deployment's database as a hub command. The constructor reads
 * the name and dbconn arguments. exec checks both, builds a JDBC connection factory from this
 * command, and gets the data service DAO through the JDBC storage strategy. It then asks that DAO
 * to clear encoded data and records either success or an error message in the inherited result
 * state.
 */
package com.oracle.determinations.hub.exec;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Executable command to clear the encoded data of a deployment of the Determinations Hub
 * <p>Hub storage is JDBC based so implementation specific
 */
public class ResetEncodedData extends HubExecCommand {

    private static final Logger log = Logger.getLogger(ResetEncodedData.class);

    //command line args
    public static final String CMD = "reset_encoded";

    /**
     * Null when no dbconn argument was given, and exec refuses to run in that case.
     */
    private String connectionURL;
    private String deployName;

    public ResetEncodedData(Properties p, String[] args) throws HubRuntimeException {
        super(p, args);
        this.connectionURL = getArgument("dbconn");
        this.deployName = getArgument("name");
    }

    @Override
    protected Logger getLog() { return log; }

    public void exec() {

        // Problems are reported through setErrorMessage rather than thrown. The name is checked
        // before dbconn, so with both missing only the name message is set.
        if (deployName == null) {
            this.setErrorMessage("The 'name' parameter must be provided");
        } else if (connectionURL == null) {
            this.setErrorMessage("The 'dbconn' parameter must be provided");
        } else {
            JDBCConnectionFactory connectionFactory;
            try {
                connectionFactory = HubExecUtil.getConnectionFactory(this);
                DataServiceDAO dao = StorageLocator.createJDBCStrategy(connectionFactory).getDataServiceDAO();
                dao.clearEncoded();
                this.setSuccess(true);
            } catch (HubRuntimeException hre) {
                log.error("Error reseting encoded data", hre);
                this.setErrorMessage("Error reseting encoded data. " +hre.getMessage());
            }
        }
    }
 }
