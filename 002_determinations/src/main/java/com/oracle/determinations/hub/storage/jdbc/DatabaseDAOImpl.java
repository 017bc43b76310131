/*
 * Creates, checks and drops the database storage for a deployment, using Oracle or MySQL SQL
 * according to the DBType given at construction. Each public method switches on that type: ORACLE
 * goes to the Oracle helpers, and every other value falls through to the MySQL helpers. On MySQL a
 * deployment is a schema, named by StorageUtil, plus a user granted all rights on it; on Oracle it
 * is a tablespace plus a user whose default tablespace it is, so that tablespace must exist before
 * createUser names it. Each helper takes its own connection from the shared ConnectionFactory and
 * closes it in finally. Names are quoted by the helpers at the bottom and joined into DDL, because
 * identifiers cannot be bind parameters.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public final class DatabaseDAOImpl implements DatabaseDAO {
  
  private static final Logger log = Logger.getLogger( DatabaseDAOImpl.class );
  
  private final ConnectionFactory connectionFactory;
  /**
   * Selects the SQL dialect for every call; any value other than ORACLE is handled as MySQL.
   */
  private final DBType type;
  
  public DatabaseDAOImpl(ConnectionFactory connectionFactory, DBType type) {
    this.connectionFactory = connectionFactory;
    this.type = type;
  }
  
  @Override
  public void createSchema(String deployName, String location ) throws HubStorageException {
    switch( type ) {
      case ORACLE:
        createSchemaOracle( deployName, location );
        break;
      default:
        createSchemaMysql( deployName, location );
    }
  }

  @Override
  public void createUser(String userName, String identifiedBy, String deployName, String tempSpace) throws HubStorageException {
    switch( type ) {
      case ORACLE:
        createUserOracle( userName, identifiedBy, deployName, tempSpace );
        break;
      default:
        createUserMysql( userName, identifiedBy, deployName, tempSpace );
    }
  }

  @Override
  public boolean checkSchemaExists(String deployName) throws HubStorageException {
    switch( type ) {
      case ORACLE:
        return checkSchemaExistsOracle( deployName );
      default:
        return checkSchemaExistsMysql( deployName );
    }
  }

  /**
   * A deployment counts as installed when a table named ROLE is found, in the deployment schema on
   * MySQL and among the user's tables on Oracle.
   */
  @Override
  public boolean checkTablesExist(String deployName, String userName) throws HubStorageException {
    switch( type ) {
      case ORACLE:
        return checkTablesExistOracle( deployName, userName );
      default:
        return checkTablesExistMysql( deployName, userName );
    }
  }

  @Override
  public void dropDatabase(String deployName, String userName) throws HubStorageException {
    switch( type ) {
      case ORACLE:
        dropDatabaseOracle( deployName, userName );
        break;
      default:
        dropDatabaseMysql( deployName, userName );
    }
  }

  /***********************************************
   *   MySQL specific database creation methods  
   ***********************************************/
  
  private void createSchemaMysql(String deployName, String location ) throws HubStorageException {
    // The connection is taken before the try, so if getConnection throws there is nothing to
    // close.
    Connection conn =  connectionFactory.getConnection();
    
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    try {
      // The schema name is backtick-quoted, and the schema is created with utf8 and
      // utf8_general_ci as defaults for the tables made in it.
      ps = conn.prepareStatement( "CREATE SCHEMA " + mysqlIdentifier( schemaName ) + " DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci" );
      ps.execute();
      
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error creating schema '" + schemaName + '\'', e );
      
    } finally { 
      DataSourceUtil.close( ps, conn );
    }
  }

  private void createUserMysql(String userName, String identifiedBy, String deployName, String tempSpace) throws HubStorageException {
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    final Connection conn =  connectionFactory.getConnection();
    try {
      PreparedStatement ps = null;
      try {
        // MySQL takes the account name and password as string literals, not identifiers; for
        // example, O'Neil is sent as 'O''Neil'.
        ps = conn.prepareStatement( "CREATE USER " + mysqlLiteral( userName ) + " IDENTIFIED BY " + mysqlLiteral( identifiedBy ) );
        ps.execute();
      }      
      finally {
        DataSourceUtil.close( ps );
        // Set to null so that the next finally does not close this statement again if preparing
        // the GRANT throws.
        ps = null;
      }
      
      try {
        // schema.* grants every privilege on all tables of the deployment schema to the new
        // account.
        ps = conn.prepareStatement( "GRANT ALL ON " + mysqlIdentifier( schemaName ) + ".* TO " + mysqlLiteral( userName ) );
        ps.execute();
      }
      finally {
        DataSourceUtil.close( ps );
      }
    } catch ( SQLException e ) {
      // Wraps a SQLException from either statement; if the GRANT fails, the user has already been
      // created.
      throw new HubStorageException( "Error creating user '" + userName + '\'', e );
      
    } finally { 
      DataSourceUtil.close( conn );
    }    
  }

  private boolean checkSchemaExistsMysql(String deployName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // The name is compared as a value here, so it can be a bind parameter rather than quoted
      // text.
      ps = conn.prepareStatement( "SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?" );
      ps.setString( 1, schemaName );
      rs = ps.executeQuery();
      // Returns true when at least one row matches, that is, when the schema exists.
      return rs.next();
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error checking to see if " + schemaName + " already exists.", e );
    } finally {
      DataSourceUtil.close( rs, ps, conn );
    }
  }
  
  private boolean checkTablesExistMysql(String deployName, String userName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // With no wildcard, LIKE 'ROLE' matches only a table named ROLE, which is the marker that
      // the tables exist.
      ps = conn.prepareStatement( "SHOW TABLES FROM " + mysqlIdentifier( schemaName ) + " LIKE 'ROLE'" );
      rs = ps.executeQuery();
      return rs.next();
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error checking " + schemaName, e );
    } finally {
      DataSourceUtil.close( rs, ps, conn );
    }
  }
  
  private void dropDatabaseMysql(String deployName, String userName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    
    // drop schema
    PreparedStatement ps = null;
    String schemaName = StorageUtil.getMySQLDeploymentDatabase( deployName );
    try {
      ps = conn.prepareStatement( "DROP SCHEMA " + mysqlIdentifier( schemaName ) );
      ps.execute();
      // Closed and set to null right after the DROP SCHEMA so that ps can be reused and finally
      // does not close it twice.
      DataSourceUtil.close( ps );
      ps = null;
      // The user this connection runs as (no separate admin user given) is kept.
      if( userName != null && !userName.equals( connectionFactory.getDatabaseDescriptor().getDbUser() ) ) {
        ps = conn.prepareStatement( "DROP USER " + mysqlLiteral( userName ) );
        ps.execute();
      }
    } catch ( Exception e ) {
      log.error( "error uninstalling schema '" + schemaName + '\'', e );
      throw new HubStorageException( "error uninstalling schema '" + schemaName + '\'', e );
    } finally {
      DataSourceUtil.close( ps, conn );
    }
  }

  /***********************************************
   *   Oracle specific database creation methods  
   ***********************************************/
  
  private void createSchemaOracle(String tablespace, String location) throws HubStorageException {
    // A tablespace needs a data file, so a null location stops before any connection is opened.
    if( location == null )  {
      throw new HubStorageException( "No tablespace data file specified - tablespace *not* created." );
    
    } else if( location.indexOf( '$' ) < 0 ) {
      // location contains no '$' - create the data file's parent
      // directories if needed.
      
      try {
        Path dataFile = Paths.get( location );
        Path dataDir = dataFile.getParent();
        // getParent() is null for a bare file name, in which case no directories are created.
        if( dataDir != null && !Files.isDirectory( dataDir ) )  {
          log.debug( "Creating directories for tablespace: " + dataDir.toString() );
          Files.createDirectories( dataDir );
        }
      } catch( IOException e ) {
        throw new HubStorageException( "Error creating location for tablespace '" + location + '\'', e );
      }
    }
    
    // Actually create the tablespace
    final Connection conn =  connectionFactory.getConnection();
    PreparedStatement ps = null;
    
    try {
      // The path is embedded as a quoted SQL string, so it is escaped first; the file starts at
      // 500M and can grow without limit.
      final String escLocation = DataSourceUtil.sqlEscape( location );
      ps = conn.prepareStatement( "CREATE TABLESPACE " + oracleIdentifier( tablespace ) + " DATAFILE '" + escLocation + "' SIZE 500M AUTOEXTEND ON MAXSIZE UNLIMITED" );
      ps.execute();
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error creating tablespace '" + tablespace + '\'', e );
      
    } finally {
      DataSourceUtil.close( ps, conn );
    }
  }
  
  private void createUserOracle(String userName, String identifiedBy, String tablespace, String tempSpace) throws HubStorageException
  {
    final String quotedUser = oracleIdentifier( userName );
    final String quotedPassword = oracleQuoted( identifiedBy );
    // A null tablespace or temp space leaves its clause out of CREATE USER, so the database's
    // defaults apply.
    final String quotedTablespace = tablespace == null ? null : oracleIdentifier( tablespace );
    final String quotedTempSpace = tempSpace == null ? null : oracleIdentifier( tempSpace );
    final Connection conn = connectionFactory.getConnection();
    try {
      PreparedStatement ps = null;
      try {
        ps = conn.prepareStatement( "CREATE USER " + quotedUser + " IDENTIFIED BY " + quotedPassword
                + (quotedTablespace == null ? "" : " DEFAULT TABLESPACE " + quotedTablespace)
                + (quotedTempSpace == null ? "" : " TEMPORARY TABLESPACE " + quotedTempSpace)
        );
        ps.execute();
      } finally {
        DataSourceUtil.close( ps );
        ps = null;
      }
      
      // {0} is replaced by the quoted user name; for example, user hub gives GRANT create session
      // TO "HUB".
      final String[] grants = {
        "GRANT create session TO {0}",
        "GRANT create table TO {0}",
        "GRANT create view TO {0}",
        "GRANT create any trigger TO {0}",
        "GRANT create any procedure TO {0}",
        "GRANT create sequence TO {0}",
        "GRANT create synonym TO {0}",
      };
      
      for( String grant : grants ) {
        try {
          // A failing grant stops the loop, and the error names the grant text that failed.
          ps = conn.prepareStatement( MessageFormat.format( grant, quotedUser, quotedTablespace ) );
          ps.execute();
        } catch ( SQLException e ) {
          throw new HubStorageException( "Error grant permissions on user '" + userName + "' - " + grant, e );
        } finally {
          DataSourceUtil.close( ps );
        }
      }
      
      // Reads the user's actual default tablespace from the database on a separate connection, so
      // the quota is set even when tablespace was null; if no row is found, the quota step is
      // skipped.
      final String actualTablespace = getOracleTablespaceForUser( userName );
      if( actualTablespace != null ) {
        try {
          // An unlimited quota lets the new user create tables in its default tablespace.
          ps = conn.prepareStatement( MessageFormat.format( "ALTER USER {0} quota unlimited on {1}", quotedUser, oracleIdentifier( actualTablespace ) ) );
          ps.execute();
        } catch ( SQLException e ) {
          throw new HubStorageException( "Error altering quota on user '" + userName + "', tablespace '" + actualTablespace + '\'', e );
        } finally {
          DataSourceUtil.close( ps );
        }
      }
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error creating user '" + userName + '\'', e );
    } finally { 
      DataSourceUtil.close( conn );
    }
  }
    
  private boolean checkSchemaExistsOracle(String tablespace) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // Compares in lower case because oracleIdentifier upper-cases names at creation; for
      // example, hub finds the tablespace HUB.
      ps = conn.prepareStatement( "SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE LOWER(TABLESPACE_NAME)=?" );
      ps.setString( 1, tablespace.toLowerCase() );
      rs = ps.executeQuery();
      return rs.next();
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error checking to see if " + tablespace + " already exists.", e );
    } finally {
      DataSourceUtil.close( rs, ps, conn );
    }
  }

  private boolean checkTablesExistOracle(String deployName, String userName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // Looks for a ROLE table owned by the given user, comparing both names in lower case.
      ps = conn.prepareStatement( "SELECT owner, table_name FROM all_tables WHERE LOWER(owner) = ? AND LOWER(table_name) = 'role'" );
      ps.setString( 1, userName.toLowerCase() );
      rs = ps.executeQuery();
      return rs.next();
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error checking to see if tables already exist.", e );
    } finally {
      DataSourceUtil.close( rs, ps, conn );
    }
  }
  
  private String getOracleTablespaceForUser(String userName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // Only the first column, default_tablespace, is returned; reading dba_users needs the
      // connecting account to have access to that view.
      ps = conn.prepareStatement( "SELECT default_tablespace, temporary_tablespace FROM dba_users WHERE LOWER(username) = ?" );
      ps.setString( 1, userName.toLowerCase() );
      rs = ps.executeQuery();
      if( rs.next() ) {
        return rs.getString( 1 );
      } else {
        log.info( "Unable to determine tablespace for user " + userName );
        return null;
      }
    } catch ( SQLException e ) {
      throw new HubStorageException( "Error checking tablespaces for the user.", e );
    } finally {
      DataSourceUtil.close( rs, ps, conn );
    }
  }
  
  private void dropDatabaseOracle(String tablespace, String userName) throws HubStorageException {
    final Connection conn =  connectionFactory.getConnection();
    
    // drop user
    PreparedStatement ps = null;
    try {
      try {
        // CASCADE also drops every object the user owns; if this fails, the tablespace drop is not
        // attempted.
        ps = conn.prepareStatement( "DROP USER " + oracleIdentifier( userName ) + " CASCADE" );
        ps.execute();
      }
      finally {
        DataSourceUtil.close( ps );
      }
      
      // drop tablespace
      try {
        // Also deletes the tablespace's data files and drops constraints in other tablespaces that
        // reference its tables.
        ps = conn.prepareStatement( "DROP TABLESPACE " + oracleIdentifier( tablespace ) + " INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS" );
        ps.execute();
      }
      finally {
        DataSourceUtil.close( ps );
      }
    } catch ( Exception e ) {
      log.error( "error uninstalling schema '" + tablespace + '\'', e );
      throw new HubStorageException( "error uninstalling schema '" + tablespace + '\'', e );
    } finally {
      DataSourceUtil.close( conn );
    }
  }

  /**
   * Wraps a MySQL identifier in backticks and doubles any backtick inside it; for example, a`b
   * becomes `a``b`.
   */
  private static String mysqlIdentifier(String name) {
    return '`' + name.replace( "`", "``" ) + '`';
  }

  /**
   * Builds a single-quoted MySQL string literal, doubling backslashes and then single quotes; for
   * example, it's becomes 'it''s'.
   */
  private static String mysqlLiteral(String value) {
    return '\'' + value.replace( "\\", "\\\\" ).replace( "'", "''" ) + '\'';
  }

  /**
   * Upper-cases with Locale.ROOT so that the quoted name matches unquoted references, which Oracle
   * stores in upper case, whatever the JVM locale; for example, hub becomes "HUB".
   */
  private static String oracleIdentifier(String name) throws HubStorageException {
    return oracleQuoted( name.toUpperCase( Locale.ROOT ) );
  }

  /**
   * A double-quoted Oracle name cannot contain a double quote or NUL, so such values are rejected.
   * Passwords are quoted too, so they keep their case.
   */
  private static String oracleQuoted(String value) throws HubStorageException {
    if( value.indexOf( '"' ) >= 0 || value.indexOf( '\0' ) >= 0 ) {
      throw new HubStorageException( "Invalid name or password: contains unsupported characters." );
    }
    return '"' + value + '"';
  }
}
