/*
 * Installs usage-logging settings for a deployment. Billing, instance and tracking-host values
 * come from command-line arguments, and the logging options come from configuration properties;
 * init reads all of them into fields once, when the object is built. exec checks every value in a
 * fixed order and stops at the first failure with an error message. If all checks pass, it writes
 * eleven values as config properties through a JDBC-backed ConfigPropertyDAO and then marks
 * success. All values are held as strings, and the four numeric ones are converted with
 * Integer.valueOf only at insert time.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class InstallLoggingCommand extends HubExecCommand {
    public static final String CMD = "install_logging";
    /**
     * Allowed text for the flag-style properties: isOneOf compares against these, so a non-blank
     * value such as "true" or "yes" is still rejected.
     */
    private static final String[] BOOLEAN_INT_VALUES = { "0", "1" };
    private static final Logger LOGGER = Logger.getLogger(InstallLoggingCommand.class);
    // PARAMETERS
    private String databaseName;
    /**
     * Command-line arguments read by init; exec requires each one to be non-blank.
     */
    private String billingId;
    private String instanceId;
    private String trackingHost;

    // PROPERTIES
    private String loggingEnabled;
    /**
     * Raw property strings read by init; exec checks only that they are present, or for the two
     * flags, that they are 0 or 1.
     */
    private String loggingOutputDir;
    private String loggingRolloverInterval;
    private String loggingLinesPerFile;
    private String loggingProductFamily;
    private String loggingEngagementRequestSecure;
    private String loggingIpForwarderPropertyFile;
    private String loggingIpForwarderPropertyKey;

    /**
     * Constructor for callers that have already parsed the arguments into a map and a switch set;
     * init runs after super so that getArgument and getProperty see the parsed input.
     */
    public InstallLoggingCommand( Properties p, Map<String,String> argumentMap, Set<String> switchSet )
    {
        super( p, argumentMap, switchSet );
        init();
    }

    /**
     * Constructor taking the raw argument array; unlike the other array constructors in this
     * package, it does not check args[0] against CMD.
     */
    public InstallLoggingCommand( Properties p, String[] args )
    {
        super( p, args );
        init();
    }

    /**
     * Copies the arguments and properties into fields at construction, so exec works on these
     * captured strings rather than reading the Properties again.
     */
    private void init()
    {
        billingId = getArgument("billingid");
        instanceId = getArgument("instanceid");
        trackingHost = getArgument("trackinghost");

        loggingEnabled = getProperty( "logging.enabled" );
        loggingOutputDir = getProperty( "logging.output.dir" );
        loggingLinesPerFile = getProperty( "logging.output.lines.per.file" );
        loggingRolloverInterval = getProperty( "logging.output.rollover.interval" );
        loggingProductFamily = getProperty( "logging.product.family" );
        loggingEngagementRequestSecure = getProperty( "logging.engagement.request.secure" );
        loggingIpForwarderPropertyFile = getProperty( "logging.ip.forwarder.file" );
        loggingIpForwarderPropertyKey = getProperty( "logging.ip.forwarder.key" );

    }


    @Override
    protected Logger getLog()
    {
        return LOGGER;
    }

    /**
     * When any check fails, exec only sets an error message and returns, so success stays unset
     * and nothing is written; parameters are checked first, then properties in the order they are
     * later inserted.
     */
    @Override
    public void exec()
    {
        LOGGER.debug( "Validating parameters" );
        if ( HubExecUtil.isBlank( billingId ) ){
            setErrorMessage( "The 'billingid' parameter must be provided" );
            return;
        }
        if ( HubExecUtil.isBlank( instanceId ) ){
            setErrorMessage( "The 'instanceid' parameter must be provided" );
            return;
        }
        if ( HubExecUtil.isBlank( trackingHost ) ){
            setErrorMessage( "The 'trackinghost' parameter must be provided" );
            return;
        }

        LOGGER.debug( "Validating properties" );
        // Blank is tested first, then membership: "1" and "0" pass, while "true" fails with the
        // 1-or-0 message.
        if ( HubExecUtil.isBlank( loggingEnabled ) || !HubExecUtil.isOneOf( loggingEnabled, BOOLEAN_INT_VALUES ) ){
            setErrorMessage( "The 'logging.enabled' property must be set to 1 or 0" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingOutputDir ) ){
            setErrorMessage( "The 'logging.output.dir' property must be set" );
            return;
        }

        // Only presence is checked for this value and the rollover interval; their numeric form is
        // parsed later with Integer.valueOf at insert time.
        if ( HubExecUtil.isBlank( loggingLinesPerFile ) ){
            setErrorMessage( "The 'logging.output.lines.per.file' property must be set" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingRolloverInterval ) ){
            setErrorMessage( "The 'logging.output.rollover.interval' property must be set" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingProductFamily ) ){
            setErrorMessage( "The 'logging.product.family' property must be set" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingEngagementRequestSecure ) || !HubExecUtil.isOneOf( loggingEngagementRequestSecure, BOOLEAN_INT_VALUES ) ){
            setErrorMessage( "The 'logging.engagement.request.secure' property must be set to 1 or 0" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingIpForwarderPropertyFile ) ){
            setErrorMessage( "The 'logging.ip.forwarder.file' property must be set" );
            return;
        }

        if ( HubExecUtil.isBlank( loggingIpForwarderPropertyKey ) ){
            setErrorMessage( "The 'logging.ip.forwarder.key' property must be set" );
            return;
        }

        LOGGER.debug( "Inserting logging properties into database '" + databaseName + "'" );
        try
        {
            // The factory is built from this command object by HubExecUtil, and the DAO comes from
            // a JDBC storage strategy created on that factory.
            JDBCConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
            ConfigPropertyDAO configPropertyDAO = StorageLocator.createJDBCStrategy(connectionFactory).getConfigPropertyDAO();
            // Each value is stored under a log_-prefixed key, and true is passed as the third
            // argument on every insert.
            configPropertyDAO.insertStringProperty( "log_billingId", billingId, true);
            configPropertyDAO.insertStringProperty( "log_instanceId", instanceId, true);
            configPropertyDAO.insertStringProperty( "log_trackingHost", trackingHost, true);
            // Integer.valueOf("1") gives 1, stored as an int property; the isOneOf check above
            // limits this value to 0 or 1.
            configPropertyDAO.insertIntProperty( "log_enabled", Integer.valueOf( loggingEnabled ), true);
            configPropertyDAO.insertStringProperty( "log_outputDirectory", loggingOutputDir, true);
            configPropertyDAO.insertIntProperty( "log_outputRecordPerFile", Integer.valueOf( loggingLinesPerFile ), true);
            configPropertyDAO.insertIntProperty( "log_outputRolloverInterval", Integer.valueOf( loggingRolloverInterval ), true);
            configPropertyDAO.insertStringProperty( "log_productFamily", loggingProductFamily, true);
            configPropertyDAO.insertIntProperty( "log_engagementRequestSecure", Integer.valueOf( loggingEngagementRequestSecure ), true);
            configPropertyDAO.insertStringProperty( "log_ipForwarderPropertyFile", loggingIpForwarderPropertyFile, true);
            configPropertyDAO.insertStringProperty( "log_ipForwarderPropertyKey", loggingIpForwarderPropertyKey, true);
            LOGGER.debug( "Logging parameters inserted." );

            // Success is set only after all eleven inserts return without throwing.
            setSuccess(true);
        }
        catch( HubRuntimeException e ){
            // A storage failure is logged with its stack trace and reported through the error
            // message, with the exception text appended straight after the period.
            LOGGER.error( "Error inserting logging properties", e );
            setErrorMessage("Error inserting logging properties." + e.getMessage() );
        }
    }
}
