package com.oracle.determinations.hub.model;

/**
 * Represents all connection information required to connect to a database.
 */
public class DatabaseDescriptor
{
  
  /**
   * The default JDBC driver class.
   */
  public static final String DEFAULT_DRIVER_CLASS = "com.timesten.jdbc.TimesTenDriver";

  /**
   * All fields are final and unchecked, so nulls are kept exactly as passed in.
   */
  private final String connectionUrl;
  private final String driverClass;
  private final String dbUser;
  private final String dbPassword;
  
  /**
   * Creates a database descriptor.
   * @param connectionUrl The connection URL for the database.
   * @param driverClass The JDBC driver class to connect to the database with.
   * @param dbUser The user name to connect to the database with.
   * @param dbPassword The password to connect to the database with.
   */
  public DatabaseDescriptor(final String connectionUrl, final String driverClass, final String dbUser, final String dbPassword)
  {
    // No values are validated here. The driver class is not loaded, and DEFAULT_DRIVER_CLASS is
    // not filled in for a null driver class.
    this.connectionUrl = connectionUrl;
    this.driverClass = driverClass;
    this.dbUser = dbUser;
    this.dbPassword = dbPassword;
  }
  
  /**
   * Gets the CONNECTURL.
   * @return the CONNECTURL.
   */
  public String getConnectionUrl()
  {
    return connectionUrl;
  }
  
  /**
   * Gets the JDBC driver class to connect to the database with.
   * @return the JDBC driver class.
   */
  public String getDriverClass()
  {
    return driverClass;
  }

  /**
   * Gets the DBUSER.
   * @return the DBUSER.
   */
  public String getDbUser()
  {
    return dbUser;
  }
  
  /**
   * Gets the DBPASS.
   * @return the DBPASS.
   */
  public String getDbPassword()
  {
    // Returns the password as stored; no decoding happens here.
    return dbPassword;
  }
  
}
