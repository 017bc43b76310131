/*
 * Reports the largest chunk of data the database server accepts in one packet. For Oracle it
 * returns Integer.MAX_VALUE without running a query. For every other type it reads the server's
 * global max_allowed_packet variable, either on a fresh connection from the factory or through an
 * SQLContext the caller supplies.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DbServerDAOImpl implements DbServerDAO {
  
  private final ConnectionFactory connectionFactory;
  private final DBType type;
  
  public DbServerDAOImpl(ConnectionFactory connectionFactory, DBType type) {
    this.connectionFactory = connectionFactory;
    this.type = type;
  }

  @Override
  public int getMaxChunkSize() throws HubStorageException {
    if ( type == DBType.ORACLE ) {
      return Integer.MAX_VALUE;
    }

    Connection connection = connectionFactory.getConnection();
    Statement selectStatement = null;
    ResultSet rs = null;
    try {
      selectStatement = connection.createStatement();

      String sql = "SELECT @@global.max_allowed_packet AS max_allowed_packet";

      rs = selectStatement.executeQuery( sql );

      if ( rs.next() ) {
        return rs.getInt( "max_allowed_packet" );
      }

      // An empty result is treated as an error, not replaced by a default value.
      throw new HubStorageException( "max_allowed_packet value not returned" );
    } catch ( SQLException ex ) {
      throw new HubStorageException( "SQL error occurred: " + ex.getMessage(), ex );
    } finally {
      DataSourceUtil.close( rs, selectStatement, connection );
    }
  }

  /**
   * This overload leaves the connection to the caller's context, and a SQLException propagates
   * without being wrapped.
   */
  public int getMaxChunkSize( SQLContext ctx ) throws SQLException {
    if ( type == DBType.ORACLE ) {
      return Integer.MAX_VALUE;
    }

    ResultSet rs = ctx.select( "SELECT @@global.max_allowed_packet AS max_allowed_packet" );
    rs.next();
    return rs.getInt( "max_allowed_packet" );
  }
}
