/*
 * Removes a deployment's hub tables from a MySQL database and, when the dropdb switch is present,
 * drops the deployment's schema as well. exec reads all its arguments itself, normalises the
 * deployment name and derives the schema name from it, then opens one connection from a MySQL
 * connection factory. The tables are dropped by running the SQL file at DROP_TABLES_SQL, before
 * the optional DROP SCHEMA. The statement and the connection are each closed in a finally block
 * that keeps the first error and attaches any close failure to it as a suppressed exception. Any
 * exception from the work inside the try is logged and turned into an error message.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.hub.storage.jdbc.JDBCConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import org.apache.log4j.Logger;

public class UninstallDatabaseCommandCloud extends HubExecCommand {
    public static final String CMD = "uninstall_database_cloud";
    private static final Logger log = Logger.getLogger(UninstallDatabaseCommandCloud.class);
    /**
     * Path of the SQL script that HubExecUtil.executeSQLFile runs against the open connection.
     */
    private static final String DROP_TABLES_SQL = "sql/opahub_drop_tables.sql";
    private String deployName;
    private String connectionURL;
    private String dbUser;
    private String dbPassword;
    private String databaseName;
    /**
     * True when the dropdb switch is present; the switch takes no value.
     */
    private boolean dropDB;

    /**
     * No argument parsing happens here, so every field stays unset until exec runs.
     */
    public UninstallDatabaseCommandCloud(Properties p, String[] args) {
        super(p, args);
    }

    @Override
    public void exec() throws HubRuntimeException {
        log.debug("UninstallDatabase exec called");
        this.deployName = getArgument("name");
        this.dbUser = getArgument("dbuser");
        this.dbPassword = getArgument("dbpass");
        this.dropDB = hasSwitch("dropdb");
        this.connectionURL = getArgument("dbconn");
        // The schema name on the next line is derived from the normalised name, so this step must
        // run first; it sits outside the try, so anything it throws leaves exec directly.
        this.deployName =
                HubExecUtil.normaliseAndCheckDeploymentName(this.deployName);
        this.databaseName = StorageUtil.getMySQLDeploymentDatabase(this.deployName);
        // The factory is also built outside the try; only getConnection and the later steps are
        // covered by the catch.
        JDBCConnectionFactory factory =
                HubExecUtil.getConnectionFactoryMySQL(getProperties(), this.connectionURL, this.dbUser,
                this.dbPassword, this.deployName);
        try {
            Connection conn = factory.getConnection();
            Throwable connError = null;
            try {
                // Tables are dropped before the schema so that this step still runs when dropdb is
                // not set.
                HubExecUtil.executeSQLFile(conn, DROP_TABLES_SQL);
                if (this.dropDB) {
                    // The schema name is concatenated into the statement text, because an
                    // identifier in DDL cannot be bound as a JDBC parameter.
                    PreparedStatement ps = conn.prepareStatement("DROP SCHEMA " + this.databaseName);
                    // Records whether execute failed, so that a failing close is added as
                    // suppressed instead of replacing the original error.
                    Throwable statementError = null;
                    try {
                        ps.execute();
                    } catch (Throwable executeError) {
                        statementError = executeError;
                        throw executeError;
                    } finally {
                        if (ps != null) {
                            if (statementError != null) {
                                try {
                                    ps.close();
                                } catch (Throwable closeError) {
                                    statementError.addSuppressed(closeError);
                                }
                            } else {
                                ps.close();
                            }
                        }
                    }
                }

                // Success is set only after the SQL file and the optional schema drop have both
                // completed.
                setSuccess(true);
            } catch (Throwable uninstallError) {
                // The error is kept for the finally block and then rethrown, so the outer catch
                // logs it and sets the error message.
                connError = uninstallError;
                throw uninstallError;
            } finally {
                if (conn != null) {
                    if (connError != null) {
                        try {
                            conn.close();
                        } catch (Throwable closeError) {
                            connError.addSuppressed(closeError);
                        }
                    } else {
                        conn.close();
                    }
                }
            }
        } catch (Exception e) {
            // The log entry and the error message both name the derived schema, not the raw
            // deployment name.
            log.error("error uninstalling schema '" + this.databaseName + "'", e);
            setErrorMessage("error uninstalling schema '" + this.databaseName + "'. " + e.getMessage());
        }
    }

    @Override
    protected Logger getLog() {
        return log;
    }
}
