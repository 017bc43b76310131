// Stand-in for the mobile container's SQLite JDBC driver "SQLite.JDBCDriver": hands on to sqlite-jdbc.
// Connections are wrapped so that commit() and rollback() on an auto-commit connection do nothing, query
// results can be scrolled and executeQuery runs a statement that gives no rows.
package SQLite;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class JDBCDriver implements Driver {
  private static final org.sqlite.JDBC delegate = new org.sqlite.JDBC();

  static {
    try {
      // sqlite-jdbc registers itself too; it is taken out so that "jdbc:sqlite:" URLs reach this wrapper.
      for (Driver driver : java.util.Collections.list(DriverManager.getDrivers())) {
        if (driver instanceof org.sqlite.JDBC) {
          DriverManager.deregisterDriver(driver);
        }
      }
      DriverManager.registerDriver(new JDBCDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * A connection on which commit() and rollback() do nothing while auto-commit is on, and whose
   * query results can be scrolled (first, last, beforeFirst), as the container's driver allows:
   * each result is read into memory.
   */
  static Connection wrap(final Connection connection) {
    final Connection[] outer = new Connection[1];
    InvocationHandler handler = (proxy, method, args) -> {
        String name = method.getName();
        if ((name.equals("commit") || name.equals("rollback")) && (args == null || args.length == 0) &&
            connection.getAutoCommit()) {
          return null;
        }
        Object result = invoke(connection, method, args);
        if (result instanceof Statement) {
          return wrapStatement((Statement) result, method.getReturnType(), outer[0]);
        }
        return result;
      };
    outer[0] = (Connection) Proxy.newProxyInstance(JDBCDriver.class.getClassLoader(), new Class<?>[] { Connection.class },
                                                   handler);
    return outer[0];
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }

  private static Statement wrapStatement(final Statement statement, Class<?> type, final Connection connection) {
    InvocationHandler handler = (proxy, method, args) -> {
        String name = method.getName();
        if (name.equals("getConnection")) {
          return connection;
        }
        Object result;
        try {
          result = invoke(statement, method, args);
        } catch (SQLException e) {
          // the container's driver also runs a statement that gives no rows (an INSERT) through executeQuery
          if (!name.equals("executeQuery") || !"Query does not return results".equals(e.getMessage())) {
            throw e;
          }
          if (args == null || args.length == 0) {
            ((PreparedStatement) statement).execute();
          } else {
            statement.execute((String) args[0]);
          }
          return RowSetProvider.newFactory().createCachedRowSet();
        }
        if (result instanceof ResultSet && (name.equals("executeQuery") || name.equals("getResultSet"))) {
          return scrollable((ResultSet) result);
        }
        return result;
      };
    return (Statement) Proxy.newProxyInstance(JDBCDriver.class.getClassLoader(), new Class<?>[] { type }, handler);
  }

  private static ResultSet scrollable(ResultSet resultSet) throws SQLException {
    try {
      CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
      rows.populate(resultSet);
      return rows;
    } finally {
      resultSet.close();
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Properties properties = new Properties();
    if (info != null) {
      for (String key : info.stringPropertyNames()) {
        if (!key.equals("password") && !key.equals("user")) {
          properties.setProperty(key, info.getProperty(key));
        }
      }
    }
    return wrap(delegate.connect(url, properties));
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith("jdbc:sqlite:");
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return delegate.getPropertyInfo(url, info);
  }

  @Override
  public int getMajorVersion() {
    return delegate.getMajorVersion();
  }

  @Override
  public int getMinorVersion() {
    return delegate.getMinorVersion();
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
