/*
 * Opens JDBC connections through DriverManager from a driver class name and a URL, with an
 * optional user name and password set after construction. Credentials are passed only when
 * userName is non-null; otherwise the URL alone is used. Each call loads the driver class and
 * returns a new connection, which the caller must close. Failures to load the driver and SQL
 * failures become HubStorageException, and the TimesTen states IM002 and S1000 are given clearer
 * messages. getConnectionFactory builds an instance from a DatabaseDescriptor, and
 * getDatabaseDescriptor turns the current settings back into one.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DatabaseDescriptor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class JDBCConnectionFactory implements ConnectionFactory {

    private static final Logger log = Logger.getLogger(JDBCConnectionFactory.class);

    /**
     * The two SQL states below are checked only when driverClass is exactly this TimesTen driver
     * name.
     */
    private static final String TIMESTEN_DRIVER_CLASS = "com.timesten.jdbc.TimesTenDriver";
    private static final String TIMESTEN_STATE_DATASOURCE_NOT_FOUND = "IM002";
    private static final String TIMESTEN_STATE_AUTHENTICATION_FAIL = "S1000";

    private String driverClass;
    private String connectionUrl;

    private String userName;
    private String password; 
    
    /**
     * Constructor
     * @param driverClass - the driver class name
     * @param connectionUrl - the connection URL (including the database name), e.g. jdbc:postgresql://127.0.0.1:5432/<database-name>
     */
    public JDBCConnectionFactory(String driverClass, String connectionUrl) {
        this.driverClass = driverClass;
        this.connectionUrl = connectionUrl;
    }
    
    @Override
    public boolean hasConnection() {
        // Reports only whether a driver and a URL are configured; no connection is opened.
        return driverClass != null && connectionUrl != null;
    }

    @Override
    public Connection getConnection() throws HubStorageException {
        return getConnection(WaitForConnection.NORMAL);
    }
    
    @Override
    public Connection getConnection(WaitForConnection wait) throws HubStorageException {
        log.info("getConnection called with wait " + wait);
        
        try {
            // Loading the class lets drivers that register themselves on class load become known
            // to DriverManager before the lookup.
            Class.forName( driverClass );
            Connection conn;
            if( userName != null ) {
              // userName and password are defined
              conn = DriverManager.getConnection( connectionUrl, userName, password );
            }
            else {
              conn = DriverManager.getConnection( connectionUrl );
            }
            return conn;
           
        } catch (ClassNotFoundException e) {
            throw new HubStorageException("Connection failure. Driver class not found: " + driverClass, e);
            
        } catch (SQLException e) {
            // TimesTen-specific error handling
            if(this.isTimesTenConnection() && TIMESTEN_STATE_DATASOURCE_NOT_FOUND.equals(e.getSQLState())) {
                // These two messages replace the driver's text and do not carry the SQLException
                // as their cause.
                throw new HubStorageException("Connection failure. The data source name '" + connectionUrl + "' was not found.");
            }
            if(this.isTimesTenConnection() && TIMESTEN_STATE_AUTHENTICATION_FAIL.equals(e.getSQLState())) {
                throw new HubStorageException("Connection failure. User authentication failed.");
            }
            throw new HubStorageException("Connection failure. SQL error occurred: " + e.getMessage(), e);
            
        }
    }
    
    public Connection getConnectionWithProperties() throws HubStorageException {
        log.info("getConnectionWithProperties called");

        // Unlike getConnection, this passes a Properties object; useInformationSchema is added
        // only together with the user and password.
        Properties p = new Properties() ;
        if( userName != null ) {
            // userName and password are defined
            p.setProperty( "user", userName );
            p.setProperty( "password", password );
            p.setProperty( "useInformationSchema","true" );
        } 
 
        try {
            Class.forName( driverClass );
            return DriverManager.getConnection( connectionUrl, p);
                   
        } catch ( ClassNotFoundException e ) {
            throw new HubStorageException( "Connection failure. Driver class not found: " + driverClass, e );
            
        } catch ( SQLException e ) {
            throw new HubStorageException( "Connection failure. SQL error occurred: " + e.getMessage(), e );
            
        } 
    }
    
    @Override
    public DatabaseDescriptor getDatabaseDescriptor(){
    	// Builds a new descriptor on each call from the current fields, so later setter calls show
    	// up in later descriptors.
    	return new DatabaseDescriptor( connectionUrl , driverClass, userName, password );
    }
    
    public void setUserName( String userName ){
        this.userName = userName;
    }
    
    public void setPassword( String password ) {
        this.password = password;
    }
    
    /**
     * Check whether this provider is for a TimesTen connection.
     * @return true if this provider is used for a TimesTen connection, false otherwise.
     */
    private boolean isTimesTenConnection() {
        // Matches on the exact driver class name.
        return driverClass != null && TIMESTEN_DRIVER_CLASS.equals(driverClass);
    }
    
    public static final JDBCConnectionFactory getConnectionFactory( DatabaseDescriptor dbDescriptor ) {
    	JDBCConnectionFactory cf = new JDBCConnectionFactory( dbDescriptor.getDriverClass(), dbDescriptor.getConnectionUrl() );
    	final String dbUser = dbDescriptor.getDbUser();
        // The password is copied only when a user is set, matching getConnection, which ignores
        // the password when no user is set.
        if( dbUser != null ) {
          cf.setUserName( dbUser );
          cf.setPassword( dbDescriptor.getDbPassword() );
        }
        return cf;
    }

}
